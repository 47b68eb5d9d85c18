/*
 * Lists the signed-in user's contacts so they can be picked as group members, in one of two modes
 * set by the "select_only" extra. Contacts come from FetchContactTask, and any contact whose id is
 * in the incoming "selected_users" list starts ticked and locked. In select-only mode the add
 * action is hidden, and goBack returns the ticked contacts as "selected_users" without contacting
 * the server. Otherwise addMember sends the newly ticked contacts' ids to GroupAddUserTask for the
 * group in the "group" extra. On a zero result code it finishes and returns those contacts.
 * Tapping a row flips its checked state in the adapter, except for the user's own entry.
 */
package com.telrarix.telrarix.group;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrarix.telrarix.CONFIG;
import com.telrarix.telrarix.Globals;
import com.telrarix.telrarix.Object.GroupProfile;
import com.telrarix.telrarix.Object.ShareContact;
import com.telrarix.telrarix.Object.UserProfile;
import com.telrarix.telrarix.R;
import com.telrarix.telrarix.ShareContactAdapter;
import com.telrarix.telrarix.Utils;
import com.telrarix.telrarix.task.FetchContactTask;
import com.telrarix.telrarix.task.GroupAddUserTask;
import com.telrarix.telrarix.task.RemoteFetchTask;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GroupMemberAddActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    /**
     * Contacts already chosen or already members, read from the "selected_users" extra. This is
     * null when the extra is absent, which isChecked treats as an empty list.
     */
    private ArrayList<ShareContact> selectedUsers = null;
    private RelativeLayout progressView = null;
    /**
     * True in picker mode, where the screen returns the selection instead of adding members
     * itself.
     */
    private boolean forSelectionOnly = false;
    private GroupProfile group = null;
    /**
     * Set while an add request is pending so that repeated taps on the add action send nothing. It
     * is cleared by either callback, or at once when the selection is empty.
     */
    private boolean updateInProgress = false;
    private ShareContactAdapter shareContactAdpater;

    public GroupMemberAddActivity() {
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_group_member_add);
        this.progressView = Utils.createProgressView(this.getApplicationContext());
        // The progress overlay is added over the first child. It starts visible and is hidden when
        // contacts arrive.
        ViewGroup contentView = (ViewGroup)this.findViewById(android.R.id.content);
        ViewGroup rootView = (ViewGroup)contentView.getChildAt(0);
        rootView.addView(this.progressView);
        this.selectedUsers = this.getIntent().getParcelableArrayListExtra("selected_users");
        this.forSelectionOnly = this.getIntent().getBooleanExtra("select_only", false);
        this.group = this.getIntent().getParcelableExtra("group");

        if (this.forSelectionOnly) {
            TextView addActionView = (TextView) this.findViewById(R.id.group_member_add);
            addActionView.setVisibility(View.GONE);
        }

        ListView listView = (ListView)this.findViewById(R.id.group_member_add_table);
        listView.setOnItemClickListener(this);
        this.shareContactAdpater = new ShareContactAdapter(this);
        listView.setAdapter(this.shareContactAdpater);
        // The adapter locks pre-selected rows only in add mode; in select-only mode they stay
        // toggleable.
        shareContactAdpater.setDisableSelected(!this.forSelectionOnly);
        FetchContactTask fetchContactTask = new FetchContactTask(this.getApplicationContext());
        fetchContactTask.setUserid(Globals.USER.userid);
        // Asks for at most the configured maximum number of items in one fetch.
        fetchContactTask.setCount(CONFIG.MaxRemoteFetchItemCount);
        fetchContactTask.setListener(new FetchContactTask.TaskListener() {
            // Converts each fetched profile into a ShareContact; the group list passed alongside
            // is not used here.
            public void onSuccess(List<UserProfile> users, List<GroupProfile> groups) {
                if (GroupMemberAddActivity.this.progressView != null) {
                    GroupMemberAddActivity.this.progressView.setVisibility(View.INVISIBLE);
                }

                ArrayList contacts = new ArrayList();
                Iterator userIterator = users.iterator();

                while(userIterator.hasNext()) {
                    UserProfile user = (UserProfile) userIterator.next();
                    ShareContact sc = new ShareContact();
                    sc.userid = user.userid;
                    sc.name = user.displayName;
                    // For example, if "selected_users" holds a contact with id 7, the fetched
                    // contact 7 arrives ticked with disableSelect set, so addMember later drops
                    // it.
                    sc.checked = GroupMemberAddActivity.this.isChecked(sc.userid);
                    sc.disableSelect = sc.checked;
                    sc.profileImageUrl = user.profileImageUrl;
                    contacts.add(sc);
                }

                // Replaces the adapter's rows in one call once all contacts are built.
                GroupMemberAddActivity.this.shareContactAdpater.updateData(contacts);
            }

            // On failure the overlay is hidden and the list stays empty.
            public void onFailure() {
                if (GroupMemberAddActivity.this.progressView != null) {
                    GroupMemberAddActivity.this.progressView.setVisibility(View.INVISIBLE);
                }
            }
        });
        fetchContactTask.execute((Void)null);
    }

    /**
     * Scans selectedUsers in order for a matching user id; returns false when the list is null or
     * has no match.
     */
    private Boolean isChecked(int userid) {
        if (this.selectedUsers != null) {
            Iterator selectedIterator = this.selectedUsers.iterator();

            while(selectedIterator.hasNext()) {
                ShareContact sc = (ShareContact) selectedIterator.next();
                if (sc.userid == userid) {
                    return true;
                }
            }
        }

        return false;
    }

    public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
        ShareContact sc = (ShareContact)this.shareContactAdpater.getItem(position);
        // The signed-in user's own row never toggles; a toast is shown instead.
        if (sc.userid == Globals.USER.userid) {
            Toast.makeText(this.getApplicationContext(), R.string.group_member_remove_itself_error, Toast.LENGTH_SHORT).show();
        } else {
            // flipChecked returns the new state. Only the tapped cell's checkmark image is
            // swapped, and the other rows are left as drawn.
            boolean checked = this.shareContactAdpater.flipChecked(position);
            ImageView checkImageView = (ImageView)view.findViewById(R.id.share_contact_cell_check);
            if(checkImageView != null) {
                checkImageView.setImageResource(checked?R.drawable.icon_checkmark_on:R.drawable.icon_checkmark_off);
            }
        }

    }

    public void goBack(View v) {
        Intent data = new Intent();
        // Only picker mode returns a selection from back navigation; in add mode the result
        // carries no extras.
        if (this.forSelectionOnly) {
            ArrayList users = this.shareContactAdpater.getSelectedUsers();
            // When the adapter reports no selection, the result is sent without the extra.
            if (users != null) {
                data.putParcelableArrayListExtra("selected_users", users);
            }
        }

        if (this.getParent() == null) {
            this.setResult(RESULT_OK, data);
        } else {
            this.getParent().setResult(RESULT_OK, data);
        }

        this.finish();
    }


    public void onBackPressed() {
        this.goBack(null);
    }

    public void addMember(View v) {
        if (!this.updateInProgress) {
            this.updateInProgress = true;
            final ArrayList users = this.shareContactAdpater.getSelectedUsers();
            // Members already in the group are ticked and locked; only the contacts picked here
            // are added.
            Iterator it = users.iterator();
            while(it.hasNext()) {
                if (((ShareContact) it.next()).disableSelect) {
                    it.remove();
                }
            }
            // Example: ticked contacts 3 (locked), 5 and 9 leave 5 and 9 here, which are sent as
            // the list "5,9". If only locked rows are ticked, nothing remains and the
            // empty-selection toast is shown.
            if (users != null && users.size() != 0) {
                GroupAddUserTask addUserTask = new GroupAddUserTask(this.getApplicationContext(), this.group.id);
                StringBuilder userlist = new StringBuilder();
                Iterator userIterator = users.iterator();

                while(userIterator.hasNext()) {
                    ShareContact sc = (ShareContact) userIterator.next();
                    // A comma goes before every id except the first.
                    if (userlist.length() > 0) {
                        userlist.append(",");
                    }

                    userlist.append(sc.userid);
                }

                addUserTask.setUserlist(userlist.toString());
                // The overlay covers the screen until either callback hides it.
                this.progressView.setVisibility(View.VISIBLE);
                addUserTask.setBasicTaskListener(new RemoteFetchTask.BasicTaskListener() {
                    public void onSuccess(int code) {
                        GroupMemberAddActivity.this.progressView.setVisibility(View.INVISIBLE);
                        GroupMemberAddActivity.this.updateInProgress = false;
                        // A nonzero code leaves the selection on screen and allows another try,
                        // since updateInProgress was just cleared.
                        if (code != 0) {
                            Toast.makeText(GroupMemberAddActivity.this.getApplicationContext(), R.string.group_add_user_error, Toast.LENGTH_SHORT).show();
                        } else {
                            Intent data = new Intent();
                            // The result holds only the contacts added by this request, not the
                            // locked ones.
                            data.putParcelableArrayListExtra("selected_users", users);
                            if (GroupMemberAddActivity.this.getParent() == null) {
                                GroupMemberAddActivity.this.setResult(RESULT_OK, data);
                            } else {
                                GroupMemberAddActivity.this.getParent().setResult(RESULT_OK, data);
                            }

                            GroupMemberAddActivity.this.finish();
                        }

                    }

                    public void onFailure(int errorCode) {
                        GroupMemberAddActivity.this.progressView.setVisibility(View.INVISIBLE);
                        GroupMemberAddActivity.this.updateInProgress = false;
                        Toast.makeText(GroupMemberAddActivity.this.getApplicationContext(), R.string.group_add_user_error, Toast.LENGTH_SHORT).show();
                    }
                });
                addUserTask.execute((Void)null);
            } else {
                Toast.makeText(this.getApplicationContext(), R.string.group_add_user_empty_error, Toast.LENGTH_SHORT).show();
                this.updateInProgress = false;
            }
        }
    }

}
