/*
 * Shows a dialog with no title bar and a single delete row. A tap calls onDeleteClick on the
 * hosting activity and then closes the dialog. The host activity must implement OnDeleteClick, or
 * the cast in onClick throws.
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
 * Dialog offering to remove the long-pressed follower; the activity keeps which one it was.
 */
public class UserActionDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Callback that the host activity implements; it takes no arguments.
     */
    public interface OnDeleteClick {
        void onDeleteClick();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.user_action_dialog, container);

        mView.findViewById(R.id.user_action_popup_delete_row).setOnClickListener(this);

        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        return mView;
    }

    /**
     * Only the delete row has this listener, so every call means delete.
     */
    public void onClick(View v) {
        ((OnDeleteClick) getActivity()).onDeleteClick();
        dismiss();
    }
}
