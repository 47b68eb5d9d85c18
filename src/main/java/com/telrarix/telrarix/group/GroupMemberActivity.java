/*
 * Shows one member of a group, passed in with the group as the "user" and "group" parcelable
 * extras, and lets the viewer open that member's profile or remove them from the group. onCreate
 * fills in the image and name and wires both table rows to onClick, which either starts
 * ProfileViewActivity or calls removeGroupUser. Removal runs GroupRemoveUserTask behind a progress
 * overlay. On a zero result code it finishes with RESULT_OK and a "deleted" extra set to true.
 * Back navigation finishes with RESULT_OK and no extras, so the caller tells the two apart by that
 * extra.
 */
package com.telrarix.telrarix.group;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.telrarix.telrarix.Globals;
import com.telrarix.telrarix.Object.GroupProfile;
import com.telrarix.telrarix.Object.GroupUserProfile;
import com.telrarix.telrarix.ProfileViewActivity;
import com.telrarix.telrarix.R;
import com.telrarix.telrarix.Utils;
import com.telrarix.telrarix.task.GroupRemoveUserTask;
import com.telrarix.telrarix.task.RemoteFetchTask;

public class GroupMemberActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Progress overlay added over the layout in onCreate; it stays null when either extra is
     * missing.
     */
    private RelativeLayout progressView;
    private GroupUserProfile user;
    private GroupProfile group;

    public GroupMemberActivity() {
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_group_member);

        this.user = this.getIntent().getParcelableExtra("user");
        this.group = this.getIntent().getParcelableExtra("group");

        // The rows get their click listeners only inside this branch, so removeGroupUser and the
        // profile intent run only when user, group and progressView are all set.
        if (this.user != null && this.group != null) {
            this.progressView = Utils.createProgressView(this.getApplicationContext());
            // The progress overlay goes into the first child of the content view so it draws over the
            // layout.
            ViewGroup contentView = (ViewGroup)this.findViewById(android.R.id.content);
            ViewGroup rootView = (ViewGroup)contentView.getChildAt(0);
            rootView.addView(this.progressView);
            this.progressView.setVisibility(View.INVISIBLE);
            ImageView profileImage = (ImageView)this.findViewById(R.id.group_member_profile_image);
            // An empty URL falls back to the bundled default picture.
            if (!this.user.profileImageUrl.isEmpty()) {
                Picasso.with(this).load(this.user.profileImageUrl).into(profileImage);
            } else {
                Picasso.with(this).load(R.drawable.user_default_profile).into(profileImage);
            }

            TextView displayName = (TextView)this.findViewById(R.id.group_member_displayname);
            displayName.setText(this.user.displayName);
            TableRow userRow = (TableRow)this.findViewById(R.id.group_member_row);
            userRow.setOnClickListener(this);
            TableRow deleteRow = (TableRow)this.findViewById(R.id.group_member_delete_row);
            deleteRow.setOnClickListener(this);
            // The viewer's own entry cannot be removed here: the delete row is disabled and grayed
            // when the member's id matches the signed-in user's id.
            if (this.user.userid == Globals.USER.userid) {
                deleteRow.setEnabled(false);
                deleteRow.setBackgroundColor(this.getResources().getColor(R.color.colorLightGray));
            }
        }

    }


    public void goBack(View v) {
        Intent data = new Intent();
        // getParent is non-null when this activity is embedded in a parent activity; the result is
        // then set on the parent so it reaches the launcher.
        if (this.getParent() == null) {
            // RESULT_OK is sent even when nothing changed, and without the "deleted" extra.
            this.setResult(RESULT_OK, data);
        } else {
            this.getParent().setResult(RESULT_OK, data);
        }

        this.finish();
    }

    public void onBackPressed() {
        this.goBack(null);
    }

    /**
     * Dispatches by view id between the delete row and the member row; other views are ignored.
     */
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.group_member_delete_row:
                this.removeGroupUser();
                break;
            case R.id.group_member_row:
                Intent intent = new Intent(this, ProfileViewActivity.class);
                // The profile screen receives only the numeric user id, not the whole profile
                // parcel.
                intent.putExtra("userid", this.user.userid);
                this.startActivity(intent);
        }

    }

    private void removeGroupUser() {
        GroupRemoveUserTask removeUserTask = new GroupRemoveUserTask(this.getApplicationContext(), this.group.id);
        removeUserTask.setUserid(this.user.userid);
        // The overlay stays visible until either callback fires.
        this.progressView.setVisibility(View.VISIBLE);
        removeUserTask.setBasicTaskListener(new RemoteFetchTask.BasicTaskListener() {
            public void onSuccess(int code) {
                GroupMemberActivity.this.progressView.setVisibility(View.INVISIBLE);
                // A result code of 0 means the member was removed; any other code keeps the screen
                // open with an error toast so the user can retry.
                if (code != 0) {
                    Toast.makeText(GroupMemberActivity.this.getApplicationContext(), R.string.group_remove_user_error, Toast.LENGTH_SHORT).show();
                } else {
                    Intent data = new Intent();
                    data.putExtra("deleted", true);
                    if (GroupMemberActivity.this.getParent() == null) {
                        GroupMemberActivity.this.setResult(RESULT_OK, data);
                    } else {
                        GroupMemberActivity.this.getParent().setResult(RESULT_OK, data);
                    }

                    GroupMemberActivity.this.finish();
                }
            }

            // A failed task is handled like a nonzero code: the overlay is hidden, a toast is
            // shown, and the screen stays open.
            public void onFailure(int errorCode) {
                GroupMemberActivity.this.progressView.setVisibility(View.INVISIBLE);
                Toast.makeText(GroupMemberActivity.this.getApplicationContext(), R.string.group_remove_user_error, Toast.LENGTH_SHORT).show();
            }
        });
        // Starts the request; the outcome arrives through the listener set above.
        removeUserTask.execute((Void)null);
    }
}
