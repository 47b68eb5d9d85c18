/*
 * Shows a dialog with no title bar and two rows, read and delete. The tapped row is reported to
 * the target fragment by calling its onActivityResult with the target request code, and then the
 * dialog closes.
 */
package com.telrarix.telrarix;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Dialog offering read and delete for the long-pressed message. The choice goes back to the
 * target fragment as the result code: 1 marks read, 2 deletes.
 */
public class MessageActionDialog extends DialogFragment implements View.OnClickListener {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.message_action_dialog, container);

        mView.findViewById(R.id.message_action_popup_read_row).setOnClickListener(this);
        mView.findViewById(R.id.message_action_popup_delete_row).setOnClickListener(this);

        // requestFeature only takes effect before the dialog gets its content view; the dialog
        // already exists here, but its content is set after onCreateView returns.
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return mView;
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.message_action_popup_read_row:
                // The caller provides the target fragment and request code through
                // setTargetFragment. The data is null, so the receiver acts on the result code
                // alone.
                getTargetFragment().onActivityResult(getTargetRequestCode(), 1, null);
                break;
            case R.id.message_action_popup_delete_row:
                getTargetFragment().onActivityResult(getTargetRequestCode(), 2, null);
                break;
        }
        // Closes the dialog after either row, once the target has handled the choice.
        dismiss();
    }
}
