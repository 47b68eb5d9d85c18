/*
 * Edits a group's display name, prefilled from the "group" parcelable extra. For an existing group
 * with a non-negative id, updateGroupName trims the text, rejects an empty name and sends it with
 * GroupUpdateNameTask. It then finishes and returns the new name as "group_name". When there is no
 * group or its id is negative, the update action is hidden, and back navigation returns whatever
 * is in the text box as "group_name". The progress overlay doubles as the busy flag that blocks a
 * second request.
 */
package com.telrarix.telrarix.group;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telrarix.telrarix.Object.GroupProfile;
import com.telrarix.telrarix.R;
import com.telrarix.telrarix.Utils;
import com.telrarix.telrarix.task.GroupUpdateNameTask;
import com.telrarix.telrarix.task.RemoteFetchTask;

public class GroupNameEditActivity extends AppCompatActivity {

    /**
     * Overlay shown during the update request; its visibility is also checked to block repeated
     * taps.
     */
    View progressView;
    private GroupProfile group;

    public GroupNameEditActivity() {
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_group_name_edit);
        this.group = this.getIntent().getParcelableExtra("group");
        if (this.group != null) {
            EditText nameView = (EditText)this.findViewById(R.id.group_name_edit_textbox);
            nameView.setText(this.group.displayName);
        }

        this.progressView = Utils.createProgressView(this.getApplicationContext());
        // The overlay is placed over the layout's first child.
        ViewGroup contentView = (ViewGroup)this.findViewById(android.R.id.content);
        ViewGroup rootView = (ViewGroup)contentView.getChildAt(0);
        rootView.addView(this.progressView);
        this.progressView.setVisibility(View.INVISIBLE);
        TextView updateActionView = (TextView)this.findViewById(R.id.group_name_update);
        // With no group, or a negative id that marks a group not yet created, the update action is
        // hidden.
        if (this.group == null || this.group.id < 0) {
            this.progressView.setVisibility(View.INVISIBLE);
            updateActionView.setVisibility(View.GONE);
        }

    }

    /**
     * Builds the result from the current state. For a stored group no name is returned here,
     * because a saved name comes back through updateGroupName's success path.
     */
    public void goBack(View v) {
        Intent data = new Intent();
        EditText nameView = (EditText)this.findViewById(R.id.group_name_edit_textbox);
        if (this.group == null || this.group.id < 0) {
            // The text is returned as typed, without the trim that updateGroupName applies.
            data.putExtra("group_name", nameView.getText().toString());
        }

        if (this.getParent() == null) {
            this.setResult(RESULT_OK, data);
        } else {
            this.getParent().setResult(RESULT_OK, data);
        }

        this.finish();
    }

    public void updateGroupName(View v) {
        // A visible overlay means a request is already running, so further taps are ignored.
        if (this.progressView.getVisibility() != View.VISIBLE) {
            EditText nameView = (EditText)this.findViewById(R.id.group_name_edit_textbox);
            // Example: "  Team A  " becomes "Team A", while input of only spaces becomes empty and
            // is rejected with a toast.
            final String groupName = nameView.getText().toString().trim();
            if (groupName.isEmpty()) {
                Toast.makeText(this.getApplicationContext(), R.string.group_name_empty_error, Toast.LENGTH_SHORT).show();
            } else {
                this.progressView.setVisibility(View.VISIBLE);
                // The update action is hidden unless group is non-null with a non-negative id, and
                // this call reads group.id.
                GroupUpdateNameTask updateNameTask = new GroupUpdateNameTask(this.getApplicationContext(), groupName, this.group.id);
                updateNameTask.setBasicTaskListener(new RemoteFetchTask.BasicTaskListener() {
                    // The overlay is hidden before finishing, and the trimmed name goes back to
                    // the caller.
                    public void onSuccess(int code) {
                        GroupNameEditActivity.this.progressView.setVisibility(View.INVISIBLE);
                        Intent data = new Intent();
                        data.putExtra("group_name", groupName);
                        if (GroupNameEditActivity.this.getParent() == null) {
                            GroupNameEditActivity.this.setResult(RESULT_OK, data);
                        } else {
                            GroupNameEditActivity.this.getParent().setResult(RESULT_OK, data);
                        }

                        GroupNameEditActivity.this.finish();
                    }

                    // On failure the screen stays open with the typed name so the user can retry.
                    public void onFailure(int errorCode) {
                        GroupNameEditActivity.this.progressView.setVisibility(View.INVISIBLE);
                        Toast.makeText(GroupNameEditActivity.this.getApplicationContext(), R.string.update_group_name_error, Toast.LENGTH_SHORT).show();
                    }
                });
                updateNameTask.execute((Void)null);
            }
        }
    }

    public void onBackPressed() {
        this.goBack(null);
    }

}
