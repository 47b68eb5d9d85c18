/*
 * Screen for creating a new group or managing an existing one, with the mode set in onCreate from
 * the "group" extra: a null group or a negative id means creation, otherwise the group already
 * exists. Row taps go through onClick to handlers that open the name editor, the group chat, the
 * group photo, or run the main action (create, delete or leave). Grid taps either open the member
 * picker from the last cell or open one member. Each sub-activity's result comes back through
 * onActivityResult, keyed by request code, and updates the grid adapter or the name. Finishing
 * sends a "group" or "deleted" extra back to the caller.
 */
package com.telrarix.telrarix.group;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.telrarix.telrarix.ChatActivity;
import com.telrarix.telrarix.Globals;
import com.telrarix.telrarix.Object.GroupProfile;
import com.telrarix.telrarix.Object.GroupUserProfile;
import com.telrarix.telrarix.Object.ShareContact;
import com.telrarix.telrarix.Object.UserMessage;
import com.telrarix.telrarix.ProfileViewActivity;
import com.telrarix.telrarix.R;
import com.telrarix.telrarix.Utils;
import com.telrarix.telrarix.task.CreateGroupTask;
import com.telrarix.telrarix.task.DeleteGroupTask;
import com.telrarix.telrarix.task.FetchGroupUserTask;
import com.telrarix.telrarix.task.LeaveGroupTask;
import com.telrarix.telrarix.task.RemoteFetchTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class GroupEditActivity extends AppCompatActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener{
    /**
     * Profile from the "group" extra. It is null when the screen was opened to create a group, and
     * its displayName is kept in step with name edits.
     */
    private GroupProfile group;
    /**
     * Set once in onCreate. It decides the default member, the picker's select_only flag, what the
     * action row does, and whether picked members replace or extend the grid.
     */
    private boolean forCreation = false;
    /**
     * Request codes that onActivityResult uses to tell apart which sub-activity returned.
     */
    private static final int MEMBER_SELECT_CODE = 1000, MEMBER_ACTION_CODE = 2000, GROUP_NAME_CODE = 3000,
            VIEW_USER_CODE = 4000, GROUP_CHAT_CODE = 5000;
    private GroupUserTableAdapter groupUserTableAdapter;
    /**
     * Grid position of the member last opened in GroupMemberActivity, so that a "deleted" result
     * removes that same entry. It stays -1 until a member is opened.
     */
    private int currentIndex = -1;

    private RelativeLayout progressView;
    /**
     * Re-entry guard for handleEditAction. Every exit path and every task callback clears it so
     * the action row can be used again.
     */
    private boolean updateInProgress = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_group_edit);

        //update action
        TextView actionView = (TextView)findViewById(R.id.group_edit_action);
        TableRow actionRow = (TableRow)findViewById(R.id.group_edit_action_row);
        group = getIntent().getParcelableExtra("group");
        // An id of 0 already counts as an existing group here, but the member fetch below needs an
        // id above 0.
        if (group != null && group.id >= 0) {
            // The signed-in user owns the group when the user ids match, and only the owner is
            // offered delete.
            if (group.userid == Globals.USER.userid) {
                actionView.setText(getText(R.string.group_action_delete));
            } else {
                actionView.setText(getText(R.string.group_action_leave));
            }
            actionRow.setBackgroundColor(getResources().getColor(R.color.colorRed));
        } else {
            actionView.setText(getText(R.string.group_action_create));
            actionRow.setBackgroundColor(getResources().getColor(R.color.colorGreen));

            // In creation mode the photo and chat options are greyed and their rows disabled, so
            // their clicks do not reach onClick.
            TextView optionView = (TextView)findViewById(R.id.group_edit_photo_set);
            optionView.setTextColor(getResources().getColor(R.color.colorLightGray));
            optionView = (TextView)findViewById(R.id.group_edit_chat_history);
            optionView.setTextColor(getResources().getColor(R.color.colorLightGray));
            ((TableRow)findViewById(R.id.group_edit_chat_row)).setEnabled(false);
            ((TableRow)findViewById(R.id.group_edit_photo_row)).setEnabled(false);

            forCreation = true;
        }

        // Must run after the mode is decided, because it only wires listeners. The enabled state
        // set above is what stops clicks on disabled rows.
        setupRowAction();

        GridView grid = (GridView)findViewById(R.id.group_edit_user_grid);
        groupUserTableAdapter = new GroupUserTableAdapter(this);
        grid.setAdapter(groupUserTableAdapter);
        grid.setOnItemClickListener(this);
        // A new group starts with the creator already in the grid.
        if (forCreation) {     //add myself as default
            GroupUserProfile userProfile = new GroupUserProfile();
            userProfile.userid = Globals.USER.userid;
            userProfile.displayName = Globals.USER.displayName;
            userProfile.profileImageUrl = Globals.USER.profileImageUrl;
            groupUserTableAdapter.addUser(userProfile);
        }

        // The progress overlay is added on top of the layout's root view and stays hidden until a
        // task runs.
        progressView = Utils.createProgressView(getApplicationContext());
        ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
        ViewGroup mainLayout = (ViewGroup) contentView.getChildAt(0);
        mainLayout.addView(progressView);
        progressView.setVisibility(View.INVISIBLE);

        // Only a positive id is fetched. On success the fetched list replaces the grid data, and
        // on failure the grid keeps whatever it had.
        if (group != null && group.id > 0) {    //fetch group member list
            TextView textView = (TextView)findViewById(R.id.group_edit_name);
            textView.setText(group.displayName);
            progressView.setVisibility(View.VISIBLE);

            FetchGroupUserTask fetchGroupUserTask = new FetchGroupUserTask(this);
            fetchGroupUserTask.setGroupId(group.id);
            fetchGroupUserTask.setListener(new FetchGroupUserTask.TaskListener() {
                @Override
                public void onSuccess(ArrayList<GroupUserProfile> userList) {
                    progressView.setVisibility(View.INVISIBLE);
                    groupUserTableAdapter.updateData(userList);
                    TextView countView = (TextView)findViewById(R.id.group_edit_member_count);
                    // The count is joined directly to the string resource; for example, 3 members
                    // gives "3" followed by the group_member text.
                    countView.setText(userList.size() + getResources().getString(R.string.group_member));
                }

                @Override
                public void onFailure() {
                    progressView.setVisibility(View.INVISIBLE);
                }
            });
            fetchGroupUserTask.execute((Void) null);
        }
    }

    /**
     * Routes the action, chat, photo and name rows to onClick.
     */
    private void setupRowAction() {
        int []viewIds = {R.id.group_edit_action_row, R.id.group_edit_chat_row, R.id.group_edit_photo_row, R.id.group_edit_name_row};
        for (int ind = 0; ind < viewIds.length; ind++) {
            TableRow row = (TableRow)findViewById(viewIds[ind]);
            row.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.group_edit_name_row:
                handleNameEdit();
                break;
            case R.id.group_edit_chat_row:  //check conversation
                handleGroupChat();
                break;
            case R.id.group_edit_photo_row: //photo activity
                handleGroupPhoto();
                break;
            case R.id.group_edit_action_row:
                handleEditAction();
                break;
        }
    }

    /**
     * Shows the group in ProfileViewActivity; no result is read back.
     */
    private void handleGroupPhoto() {
        Intent intent = new Intent(this, ProfileViewActivity.class);
        intent.putExtra("group", (Parcelable) group);
        startActivity(intent);
    }

    /**
     * Opens ChatActivity with a group-type UserMessage whose id and referId are -1 and which
     * carries this group.
     */
    private void handleGroupChat() {
        UserMessage message = new UserMessage();
        message.id = -1;
        message.type = UserMessage.MessageType.Group;
        message.referId = -1;
        message.group = group;

        Intent intent = new Intent(this, ChatActivity.class);
        intent.putExtra("message", (Parcelable) message);
        startActivityForResult(intent, GROUP_CHAT_CODE);
    }

    /**
     * If no group exists yet, the current name text is wrapped in a fresh GroupProfile so the
     * editor starts from it. The new name returns as "group_name" under GROUP_NAME_CODE.
     */
    private void handleNameEdit() {
        GroupProfile profile = group;
        if (group == null) {
            profile = new GroupProfile();
            TextView textView = (TextView)findViewById(R.id.group_edit_name);
            profile.displayName = textView.getText().toString();
        }

        Intent intent = new Intent(this, GroupNameEditActivity.class);
        intent.putExtra("group", (Parcelable) profile);
        startActivityForResult(intent, GROUP_NAME_CODE);
    }

    /**
     * Runs one of three actions: create (creation mode), delete (owner of an existing group) or
     * leave (any other member).
     */
    private void handleEditAction() {
        if (!updateInProgress) {
            updateInProgress = true;
            if (forCreation) {  //create group
                TextView groupNameView = (TextView)findViewById(R.id.group_edit_name);
                // The name is trimmed, so a name made only of spaces is rejected as empty.
                final String groupName = groupNameView.getText().toString().trim();
                if (groupName.isEmpty()) {
                    Toast.makeText(getApplicationContext(), R.string.group_name_empty_error, Toast.LENGTH_SHORT).show();
                    updateInProgress = false;
                } else {
                    // Collects up to four real avatars from the grid's current child views, so
                    // only cells that are laid out are looked at. Each image view's tag holds its
                    // adapter position.
                    GridView grid = (GridView)findViewById(R.id.group_edit_user_grid);
                    List<Bitmap> bitmapList = new ArrayList<Bitmap>();
                    for (int ind = 0; ind < grid.getChildCount() && bitmapList.size() < 4; ind++) {
                        View view = grid.getChildAt(ind);
                        if (view != null) {
                            ImageView imageView = (ImageView)view.findViewById(R.id.group_edit_grid_cell_profile_image);
                            if (imageView != null && imageView.getTag() != null) {
                                GroupUserProfile userProfile = (GroupUserProfile)groupUserTableAdapter.getItem((Integer)imageView.getTag());
                                // A photo still loading (no drawable yet) is left to the
                                // default avatar below.
                                if (userProfile != null && userProfile.profileImageUrl != null && !userProfile.profileImageUrl.isEmpty()
                                        && imageView.getDrawable() != null) {
                                    // The loaded photo is cropped into a circle using white.
                                    Bitmap bitmap = ((BitmapDrawable)imageView.getDrawable()).getBitmap();
                                    bitmapList.add(Utils.getCircleBitmap(getResources().getColor(android.R.color.white), bitmap));
                                }
                            }
                        }
                    }
                    // Members without a usable photo get the default avatar, cropped the same way.
                    Bitmap defaultBitmap = Utils.getCircleBitmap(getResources().getColor(android.R.color.white),
                            BitmapFactory.decodeResource(getResources(), R.drawable.user_default_profile));
                    // getCount() - 1 leaves out the last cell, which is the add-member button.
                    // Example: 3 members give a count of 4; with 1 real photo, ind runs from 1 to
                    // 2 and adds 2 defaults, so 3 images in all. With 6 members the cap of 4 stops
                    // the padding.
                    for (int ind = bitmapList.size(); ind < groupUserTableAdapter.getCount() - 1 && ind < 4; ind++) {
                        bitmapList.add(defaultBitmap);
                    }

                    // The up-to-four circles are combined into one group image.
                    final Bitmap groupBitmap = Utils.createGroupImage(bitmapList);

                    updateInProgress = false;
                    // The composite image goes to a temporary file for upload. It is deleted once
                    // the task ends or cannot start.
                    final String file = Utils.saveBitmap(getApplicationContext(), groupBitmap);
                    // A null image or a failed save ends the create with an error toast.
                    if (groupBitmap == null || file == null) {
                        Toast.makeText(getApplicationContext(), R.string.group_create_error, Toast.LENGTH_SHORT).show();
                        updateInProgress = false;
                    } else {
                        CreateGroupTask createGroupTask = new CreateGroupTask(getApplicationContext());
                        createGroupTask.setGroupName(groupName);
                        // If the adapter yields an empty member string, the temporary file is
                        // removed and the create stops with an error.
                        String userlist = groupUserTableAdapter.getUserlist();

                        if (userlist.isEmpty()) {
                            new File(file).delete();
                            Toast.makeText(getApplicationContext(), R.string.group_create_error, Toast.LENGTH_SHORT).show();
                            updateInProgress = false;
                        } else {
                            createGroupTask.setUserlist(userlist);
                            createGroupTask.setProfileImage(file);
                            // The overlay is shown and the controls are disabled until a callback
                            // re-enables them.
                            progressView.setVisibility(View.VISIBLE);
                            setControl(false);
                            createGroupTask.setListener(new CreateGroupTask.TaskListener() {
                                @Override
                                public void onSuccess(GroupProfile group) {
                                    progressView.setVisibility(View.INVISIBLE);
                                    updateInProgress = false;

                                    File fd = new File(file);
                                    if (fd.exists()) {
                                        fd.delete();
                                    }

                                    // The new group goes back as "group", to the parent activity
                                    // when this screen is embedded in one.
                                    Intent data = new Intent();
                                    data.putExtra("group", (Parcelable) group);
                                    if (getParent() == null) {
                                        setResult(RESULT_OK, data);
                                    } else {
                                        getParent().setResult(RESULT_OK, data);
                                    }
                                    finish();
                                }

                                @Override
                                public void onFailure() {
                                    // setControl(true) also enables the chat and photo rows, so
                                    // the next two lines disable them again.
                                    setControl(true);
                                    // still no group to chat in or show photos of
                                    findViewById(R.id.group_edit_chat_row).setEnabled(false);
                                    findViewById(R.id.group_edit_photo_row).setEnabled(false);
                                    updateInProgress = false;
                                    progressView.setVisibility(View.INVISIBLE);
                                    new File(file).delete();
                                    Toast.makeText(getApplicationContext(), R.string.group_create_error, Toast.LENGTH_SHORT).show();
                                }
                            });
                            createGroupTask.execute((Void)null);
                        }
                    }
                }
            } else {    //leave group or delete group
                // Only the owner deletes, and only when no one else is left in the group.
                if (group.userid == Globals.USER.userid) {   //delete empty group
                    // Example: the owner plus one member gives 2, so the delete is refused.
                    if (groupUserTableAdapter.getUserCount() > 1) {
                        Toast.makeText(getApplicationContext(), R.string.group_delete_not_empty, Toast.LENGTH_SHORT).show();
                        updateInProgress = false;
                    } else {
                        setControl(false);
                        progressView.setVisibility(View.VISIBLE);
                        DeleteGroupTask deleteGroupTask = new DeleteGroupTask(getApplicationContext(), group.id);
                        deleteGroupTask.setBasicTaskListener(new RemoteFetchTask.BasicTaskListener() {
                            @Override
                            public void onSuccess(int errcode) {
                                setControl(true);
                                progressView.setVisibility(View.INVISIBLE);
                                updateInProgress = false;
                                // An error code of 0 is the only success. Any other code shows the
                                // delete error and keeps the screen open.
                                if (errcode == 0) {
                                    Intent data = new Intent();
                                    // "deleted" tells the caller to drop this group from its list.
                                    data.putExtra("deleted", true);
                                    if (getParent() == null) {
                                        setResult(RESULT_OK, data);
                                    } else {
                                        getParent().setResult(RESULT_OK, data);
                                    }
                                    finish();
                                } else {
                                    Toast.makeText(getApplicationContext(), R.string.group_delete_error, Toast.LENGTH_SHORT).show();
                                }
                            }

                            @Override
                            public void onFailure(int errcode) {
                                setControl(true);
                                updateInProgress = false;
                                progressView.setVisibility(View.INVISIBLE);
                                Toast.makeText(getApplicationContext(), R.string.group_delete_error, Toast.LENGTH_SHORT).show();
                            }
                        });
                        deleteGroupTask.execute((Void)null);
                    }
                } else {        //leave group
                    // Leaving has no member-count check, unlike delete.
                    progressView.setVisibility(View.VISIBLE);
                    setControl(false);
                    LeaveGroupTask leaveGroupTask = new LeaveGroupTask(getApplicationContext(), group.id);
                    leaveGroupTask.setBasicTaskListener(new RemoteFetchTask.BasicTaskListener() {
                        @Override
                        public void onSuccess(int errcode) {
                            progressView.setVisibility(View.INVISIBLE);
                            setControl(true);
                            updateInProgress = false;
                            if (errcode == 0) {
                                Intent data = new Intent();
                                // Leaving also reports "deleted", so the caller removes the group
                                // from its list in the same way.
                                data.putExtra("deleted", true);
                                if (getParent() == null) {
                                    setResult(RESULT_OK, data);
                                } else {
                                    getParent().setResult(RESULT_OK, data);
                                }
                                finish();
                            } else {
                                Toast.makeText(getApplicationContext(), R.string.group_leave_error, Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(int errcode) {
                            setControl(true);
                            updateInProgress = false;
                            progressView.setVisibility(View.INVISIBLE);
                            Toast.makeText(getApplicationContext(), R.string.group_leave_error, Toast.LENGTH_SHORT).show();
                        }
                    });
                    leaveGroupTask.execute((Void)null);
                }

            }
        }
    }

    /**
     * Turns the rows, the grid and the back view on or off together. Ids that have no view in the
     * layout are skipped.
     */
    private void setControl(boolean flag) {
        int []ids = {R.id.group_edit_action_row, R.id.group_edit_photo_row, R.id.group_edit_chat_row,
            R.id.group_edit_name_row, R.id.group_edit_user_grid, R.id.group_edit_back, R.id.group_edit_action_row};
        for (int id : ids) {
            View view = findViewById(id);
            if (view != null) {
                view.setEnabled(flag);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
        // The last cell opens the member picker with the current members pre-selected as
        // ShareContacts. The picker is select-only while creating.
        if (position == groupUserTableAdapter.getCount() - 1) {     //share more button
            Intent intent = new Intent(this, GroupMemberAddActivity.class);
            intent.putExtra("select_only", forCreation);
            ArrayList<ShareContact> selectedUsers = new ArrayList<ShareContact>();
            ArrayList<GroupUserProfile> userList = groupUserTableAdapter.getUserList();
            for (GroupUserProfile user : userList) {
                ShareContact shareContact = new ShareContact();
                shareContact.userid = user.userid;
                shareContact.profileImageUrl = user.profileImageUrl;
                shareContact.name = user.displayName;
                selectedUsers.add(shareContact);
            }
            intent.putParcelableArrayListExtra("selected_users", selectedUsers);
            // The group is passed only when it has a positive id.
            if (group != null && group.id > 0) {    //group exists
                intent.putExtra("group", (Parcelable) group);
            }
            startActivityForResult(intent, MEMBER_SELECT_CODE);
        } else {
            GroupUserProfile userProfile = (GroupUserProfile) groupUserTableAdapter.getItem(position);
            // The owner of an existing group gets member actions, and the tapped position is saved
            // for the result. Anyone else just sees the member's profile.
            if (group != null && group.id >= 0 && group.userid == Globals.USER.userid) {
                Intent intent = new Intent(this, GroupMemberActivity.class);
                intent.putExtra("user", userProfile);
                intent.putExtra("group", (Parcelable) group);
                currentIndex = position;
                startActivityForResult(intent, MEMBER_ACTION_CODE);
            } else {
                Intent intent = new Intent(this, ProfileViewActivity.class);
                intent.putExtra("userid", userProfile.userid);
                startActivityForResult(intent, VIEW_USER_CODE);
            }
        }
    }

    /**
     * Returns RESULT_OK with an empty intent, so the caller finds neither "group" nor "deleted"
     * and changes nothing. The back button takes this same path.
     */
    public void goBack(View view) {
        Intent data = new Intent();
        if (getParent() == null) {
            setResult(RESULT_OK, data);
        } else {
            getParent().setResult(RESULT_OK, data);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        goBack(null);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == MEMBER_SELECT_CODE) {
            // The picker returns its full selection, which includes the members pre-selected from
            // this grid.
            ArrayList<ShareContact> selectedUsers = data.getParcelableArrayListExtra("selected_users");
            if (selectedUsers != null && selectedUsers.size() > 0) {
                ArrayList<GroupUserProfile> userList = new ArrayList<>();
                boolean foundMe = false;
                for (ShareContact sc : selectedUsers) {
                    GroupUserProfile userProfile = new GroupUserProfile();
                    userProfile.userid = sc.userid;
                    userProfile.displayName = sc.name;
                    userProfile.profileImageUrl = sc.profileImageUrl;
                    if (sc.userid == Globals.USER.userid) {
                        foundMe = true;
                    }
                    userList.add(userProfile);
                }
                // While creating, the selection replaces the grid, and the creator is put back at
                // index 0 if they were deselected. For an existing group the picked users are
                // handed to addUsers instead.
                if (forCreation) {
                    if (!foundMe) {
                        GroupUserProfile userProfile = new GroupUserProfile();
                        userProfile.userid = Globals.USER.userid;
                        userProfile.displayName = Globals.USER.displayName;
                        userProfile.profileImageUrl = Globals.USER.profileImageUrl;
                        userList.add(0, userProfile);
                    }
                    groupUserTableAdapter.updateData(userList);
                } else {
                    groupUserTableAdapter.addUsers(userList);
                }
            }
        } else if (requestCode == MEMBER_ACTION_CODE) {
            // When a member was removed in GroupMemberActivity, the entry at the saved position is
            // dropped from the grid.
            boolean deleted = data.getBooleanExtra("deleted", false);
            if (deleted && currentIndex >= 0) {
                groupUserTableAdapter.removeUser(currentIndex);
            }
        } else if (requestCode == GROUP_NAME_CODE) {
            // The new name updates the label and, when a group exists, its in-memory profile. In
            // creation mode the label is what handleEditAction reads.
            String groupName = data.getStringExtra("group_name");
            if (groupName != null) {
                TextView textView = (TextView)findViewById(R.id.group_edit_name);
                textView.setText(groupName);
                if (group != null) {
                    group.displayName = groupName;
                }
            }
        }
    }
}
