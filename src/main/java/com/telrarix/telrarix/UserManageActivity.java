/*
 * Shows the signed-in user's followers or followed users in a list whose first two rows are a
 * group-management entry and a section header. The "user_type" extra chooses the list, 3 for
 * followers and 2 for following; any other value shows just the two fixed rows and fetches
 * nothing. The list is loaded once by FetchFollowTask while a progress overlay covers the screen.
 * Long-pressing a follower opens UserActionDialog, whose delete callback removes that follower on
 * the server and then from the list. Tapping a user opens ProfileViewActivity, and its result
 * updates that row's follow flag.
 */
package com.telrarix.telrarix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.telrarix.telrarix.Object.UserProfile;
import com.telrarix.telrarix.group.GroupManageActivity;
import com.telrarix.telrarix.task.DeleteContactTask;
import com.telrarix.telrarix.task.FetchFollowTask;
import com.telrarix.telrarix.task.RemoteFetchTask;

import java.util.List;

public class UserManageActivity extends AppCompatActivity
        implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener,
        UserActionDialog.OnDeleteClick
{

    private ListView userTableView;
    private UserManageTableAdapter userManageTableAdapter;
    /**
     * Value of the "user_type" extra, or -1 when it is absent.
     */
    private int displayUserType;
    private RelativeLayout progressView;
    private static final int PROFILE_VIEW_CODE = 1000;
    private static final int ADD_CONTACT_CODE = 2000;
    private static final int USER_ACTION_CODE = 3000;
    /**
     * Adapter position of the last long-pressed row, carried from onItemLongClick to
     * onDeleteClick; it counts the two fixed rows.
     */
    private int currentUserIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_manage);
        Utils.setupStatusBar(this);

        userTableView = (ListView)findViewById(R.id.user_manage_table);
        userManageTableAdapter = new UserManageTableAdapter(getApplicationContext());
        userTableView.setAdapter(userManageTableAdapter);
        userTableView.setOnItemClickListener(this);

        progressView = Utils.createProgressView(getApplicationContext());
        ViewGroup contentView = (ViewGroup) findViewById(android.R.id.content);
        ViewGroup rootViewGroup = (ViewGroup) contentView.getChildAt(0);
        rootViewGroup.addView(progressView);
        // Brought to the front so the overlay draws over the list.
        rootViewGroup.bringChildToFront(progressView);

        displayUserType = getIntent().getIntExtra("user_type", -1);

        // 3: followers, 2: following
        if (displayUserType == 3 || displayUserType == 2) {

            // Only the followers list offers long-press removal.
            if (displayUserType == 3) {
                userTableView.setOnItemLongClickListener(this);
            }

            TextView titleView = (TextView) findViewById(R.id.user_manage_title);
            if (displayUserType == 3) {
                titleView.setText(R.string.follower_view_tile);
                userManageTableAdapter.setSectionTitle(getResources().getString(R.string.follower_view_tile));
            } else {
                userManageTableAdapter.setSectionTitle(getResources().getString(R.string.following_view_title));
                titleView.setText(R.string.following_view_title);
            }

            progressView.setVisibility(View.VISIBLE);
            FetchFollowTask fetchFollowTask = new FetchFollowTask(getApplicationContext());
            fetchFollowTask.setUserid(Globals.USER.userid);
            fetchFollowTask.setFetchFollowing(displayUserType == 2);
            // Asks for up to 1000 users in a single fetch.
            fetchFollowTask.setCount(1000);
            fetchFollowTask.setListener(new FetchFollowTask.TaskListener() {
                @Override
                public void onSuccess(List<UserProfile> userList) {

                    // A null list leaves the adapter as it was; the overlay is hidden either way.
                    if (userList != null) {
                        userManageTableAdapter.updateData(userList);
                    }

                    if (progressView != null) {
                        progressView.setVisibility(View.INVISIBLE);
                    }

                }

                @Override
                public void onFailure() {
                    if (progressView != null) {
                        progressView.setVisibility(View.INVISIBLE);
                    }
                }
            });
            fetchFollowTask.execute((Void) null);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

        // Positions 0 and 1 are the group row and the header, so the long press is left unconsumed
        // there.
        if (position < 2) return false;

        currentUserIndex = position;

        UserActionDialog userActionDialog = new UserActionDialog();
        FragmentManager fm = getSupportFragmentManager();
        userActionDialog.show(fm, "user_action_dialog");

        return true;
    }

    @Override
    public void onDeleteClick() {
        DeleteContactTask deleteContactTask = new DeleteContactTask(this);
        // Read before the request starts, so the id belongs to the row that was pressed.
        UserProfile user = (UserProfile)userManageTableAdapter.getItem(currentUserIndex);
        // The progress view covers the list until the server replies, so the row stays where it is.
        final int userIndex = currentUserIndex;
        progressView.setVisibility(View.VISIBLE);
        deleteContactTask.setUserId(user.userid);
        deleteContactTask.setBasicTaskListener(new RemoteFetchTask.BasicTaskListener() {
            @Override
            public void onSuccess(int errcode) {
                progressView.setVisibility(View.INVISIBLE);
                // The row is removed only once the server has removed the follower.
                userManageTableAdapter.removeUser(userIndex);
                // Lowered only while positive, so the global count never drops below zero.
                if (Globals.USER.followedCount > 0) {
                    Globals.USER.followedCount--;
                }
            }

            @Override
            public void onFailure(int errcode) {
                progressView.setVisibility(View.INVISIBLE);
                Toast.makeText(getApplicationContext(), R.string.remove_follower_error, Toast.LENGTH_SHORT).show();
            }
        });
        deleteContactTask.execute((Void) null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Row 0 opens group management, row 1, the header, does nothing, and every other row opens
        // that user's profile.
        if (position == 0) {
            startActivity(new Intent(this, GroupManageActivity.class));
        }
        else if (position != 1) {
            Intent intent = new Intent(this, ProfileViewActivity.class);
            intent.putExtra("userid", ((UserProfile)userManageTableAdapter.getItem(position)).userid);
            // The position is sent with return_result set and comes back under the same key in
            // onActivityResult, which uses it to find the row again.
            intent.putExtra("user_index", position);
            intent.putExtra("return_result", true);
            startActivityForResult(intent, PROFILE_VIEW_CODE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == PROFILE_VIEW_CODE) {
            // Runs for any result code. When the follow state changed and the user is now
            // unfollowed in the following list, the row is removed; for example, unfollowing at
            // position 4 removes list entry 2.
            boolean followed = data.getBooleanExtra("followed", false);
            int user_index = data.getIntExtra("user_index", -1);

            if (user_index >= 0) {
                UserProfile user = (UserProfile)userManageTableAdapter.getItem(user_index);

                if (user.followed != followed) {
                    user.followed = followed;

                    if (!user.followed && displayUserType == 2) {
                        userManageTableAdapter.removeUser(user_index);
                    }
                }
            }
        }
    }

    /**
     * Takes a View so it can serve as a click handler; it simply closes the screen.
     */
    public void goBack(View view) {
        finish();
    }

    public void addContact(View view) {
        Intent intent = new Intent(this, FriendSearchActivity.class);
        startActivity(intent);
    }
}
