/*
 * Shows suggested users to follow and lets the user search for others by name. onCreate fills the
 * list from FetchUserToFollowTask and keeps those suggestions in recommendList. Submitting a query
 * replaces the list with SearchUserTask results. Focusing the search view clears the list and
 * losing focus restores the suggestions. Tapping a user opens ProfileViewActivity for a result,
 * and the returned follow state updates that row's followed indicator.
 */
package com.telrarix.telrarix;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import com.telrarix.telrarix.Object.UserProfile;
import com.telrarix.telrarix.task.FetchUserToFollowTask;
import com.telrarix.telrarix.task.SearchUserTask;

import java.util.ArrayList;
import java.util.List;

public class FriendSearchActivity extends AppCompatActivity implements
        AdapterView.OnItemClickListener,
        View.OnClickListener,
        View.OnFocusChangeListener,
        SearchView.OnQueryTextListener {

    /**
     * Request code matched in onActivityResult for the profile screen's result.
     */
    public static final int PROFILE_VIEW_CODE = 1000;

    private FriendSearchAdapter friendSearchAdapter;
    private ListView userTable;
    /**
     * Kept so the suggestions can be shown again when the search view loses focus.
     */
    private List<UserProfile> recommendList = new ArrayList<>();
    private RelativeLayout progressView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_friend_search);
        Utils.setupStatusBar(this);

        userTable = (ListView)findViewById(R.id.friend_search_result_list);
        friendSearchAdapter = new FriendSearchAdapter(getApplicationContext());
        userTable.setAdapter(friendSearchAdapter);
        userTable.setOnItemClickListener(this);

        // The spinner sits on top of the list and stays until the suggestions fetch ends either
        // way.
        progressView = Utils.createProgressView(getApplicationContext());
        ViewGroup viewGrp = (ViewGroup) ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);
        viewGrp.addView(progressView);
        viewGrp.bringChildToFront(progressView);

        SearchView searchView = (SearchView)findViewById(R.id.friend_search_searchview);
        searchView.setOnQueryTextFocusChangeListener(this);
        searchView.setOnClickListener(this);
        searchView.setOnSearchClickListener(this);
        searchView.setOnQueryTextListener(this);

        FetchUserToFollowTask fetchUserToFollowTask = new FetchUserToFollowTask(getApplicationContext());
        fetchUserToFollowTask.setListener(new FetchUserToFollowTask.TaskListener() {
            @Override
            public void onSuccess(List<UserProfile> userProfileList) {
                progressView.setVisibility(View.INVISIBLE);
                if (userProfileList != null) {
                    // A null result keeps the existing suggestions and list.
                    recommendList = userProfileList;
                    friendSearchAdapter.updateData(userProfileList);
                }
            }

            @Override
            public void onFailure() {
                progressView.setVisibility(View.INVISIBLE);
            }
        });
        fetchUserToFollowTask.execute((Void)null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UserProfile selectedUser = (UserProfile)friendSearchAdapter.getItem(position);

        Intent intent = new Intent(getApplicationContext(), ProfileViewActivity.class);
        intent.putExtra("userid", selectedUser.userid);
        intent.putExtra("hideEdit", true);
        // The position is sent out and returned as "user_index" so the result can be matched to
        // the same row.
        intent.putExtra("user_index", position);
        intent.putExtra("return_result", true);
        intent.putExtra("user", (Parcelable)selectedUser);

        startActivityForResult(intent, PROFILE_VIEW_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PROFILE_VIEW_CODE) {
            int index = data.getIntExtra("user_index", -1);
            UserProfile u = (UserProfile) friendSearchAdapter.getItem(index);
            if (u != null) {
                boolean old = u.followed;
                // Without a "followed" extra the current value is kept, so nothing changes.
                u.followed = data.getBooleanExtra("followed", u.followed);

                if (old != u.followed) {
                    View cell;
                    int firstIndex = userTable.getFirstVisiblePosition();
                    int lastIndex = userTable.getLastVisiblePosition();
                    // Only a row on screen has a child view to update; the child index is relative
                    // to the first visible row, e.g. row 12 with first visible 10 is child 2.
                    if (index >= firstIndex && index <= lastIndex) {
                        cell = userTable.getChildAt(index - firstIndex);
                        if (cell != null) {
                            ImageView followedIndicator = (ImageView) cell.findViewById(R.id.friend_search_list_cell_followed_indicator);
                            int visibility = u.followed ? View.VISIBLE : View.INVISIBLE;
                            followedIndicator.setVisibility(visibility);
                        }
                    }
                }
            }
        }
    }

    public void goBack(View v) {
        finish();
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Nothing is searched while typing; searches run only on submit.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        SearchUserTask searchUserTask = new SearchUserTask(getApplicationContext());
        // The query is trimmed before it is sent.
        searchUserTask.setQuery(query.trim());

        progressView.setVisibility(View.VISIBLE);

        searchUserTask.setListener(new SearchUserTask.TaskListener() {
            @Override
            public void onSuccess(List<UserProfile> userProfileList) {
                if (userProfileList != null) {
                    friendSearchAdapter.updateData(userProfileList);
                }

                progressView.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onFailure() {
                progressView.setVisibility(View.INVISIBLE);
            }
        });

        searchUserTask.execute((Void)null);
        // Returning false lets the SearchView do its default submit handling.
        return false;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus empties the list so suggestions do not mix with upcoming results; losing
        // focus puts the suggestions back.
        if (hasFocus) {
            List<UserProfile> emptyList = new ArrayList<>();
            friendSearchAdapter.updateData(emptyList);
        } else {
            friendSearchAdapter.updateData(recommendList);
        }
    }

    @Override
    public void onClick(View v) {
    }
}
