/*
 * Screen that lists users and lets the viewer open or follow them. The intent's user_type picks
 * the source: a media item's likers via FetchMediaLikeTask, a user's followers or following via
 * FetchFollowTask, or a ready list passed in the intent. A progress overlay covers the list until
 * a load ends. Tapping a row opens ProfileViewActivity for a result whose follow state is written
 * back into the row. Leaving through goBack may report whether any listed user is followed.
 */
package com.telrarix.telrarix;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telrarix.telrarix.Object.UserProfile;
import com.telrarix.telrarix.task.FetchFollowTask;
import com.telrarix.telrarix.task.FetchMediaLikeTask;

import java.util.ArrayList;
import java.util.List;

public class UserViewActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    public static final int USER_TYPE_MEDIA_LIKE = 1;
    public static final int USER_TYPE_FOLLOWING = 2;
    public static final int USER_TYPE_FOLLOWER = 3;
    public static final int USER_TYPE_PROVIDED = 4;

    private UserViewAdapter userViewAdapter;
    private RelativeLayout progressView;
    /**
     * Set only in goBack, as the OR of every row's followed flag; once true it stays true.
     */
    private boolean userFollowed = false;
    /**
     * The caller's request_code extra, or -1 when absent; only goBack compares it.
     */
    private int requestCode = 0;
    private static final int PROFILE_VIEW_CODE = 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_view);

        Utils.setupStatusBar(this);

        // The overlay is added to the root of the content view and brought to the front, so it
        // sits over the list until a load finishes.
        progressView = Utils.createProgressView(getApplicationContext());
        ViewGroup vg = (ViewGroup) findViewById(android.R.id.content);
        ViewGroup vgChild = (ViewGroup) vg.getChildAt(0);
        vgChild.addView(progressView);
        vgChild.bringChildToFront(progressView);

        ListView listView = (ListView)findViewById(R.id.user_view_table);
        userViewAdapter = new UserViewAdapter(getApplicationContext(), listView);
        listView.setAdapter(userViewAdapter);
        listView.setOnItemClickListener(this);

        // A missing extra falls back to the following list. Any value outside the four constants
        // loads nothing and leaves the overlay shown.
        int type = getIntent().getIntExtra("user_type", USER_TYPE_FOLLOWING);
        requestCode = getIntent().getIntExtra("request_code", -1);
        if(type == USER_TYPE_MEDIA_LIKE){
            int mediaId = getIntent().getIntExtra("media_id", -1);
            FetchMediaLikeTask task = new FetchMediaLikeTask(getApplicationContext());
            task.setListener(new FetchMediaLikeTask.TaskListener() {
                @Override
                public void onSuccess(List<UserProfile> userList) {
                    if(progressView != null){
                        progressView.setVisibility(View.INVISIBLE);
                    }
                    userViewAdapter.updateData(userList);
                }

                @Override
                public void onFailure() {
                    if(progressView != null){
                        progressView.setVisibility(View.INVISIBLE);
                    }
                }
            });
            task.setMediaId(mediaId);
            task.execute((Void)null);
        }else if(type == USER_TYPE_FOLLOWER || type == USER_TYPE_FOLLOWING){
            int userid = getIntent().getIntExtra("userid", -1);
            FetchFollowTask task = new FetchFollowTask(getApplicationContext());
            task.setUserid(userid);
            task.setFetchFollowing(type == USER_TYPE_FOLLOWING);
            // A count of 1000 goes to the task; this screen makes a single request and loads no
            // more.
            task.setCount(1000);
            task.setListener(new FetchFollowTask.TaskListener() {
                @Override
                public void onSuccess(List<UserProfile> userList) {
                    // A null list keeps the empty adapter, and the overlay is hidden either way.
                    if(userList != null){
                        userViewAdapter.updateData(userList);
                    }
                    if(progressView != null){
                        progressView.setVisibility(View.INVISIBLE);
                    }
                }

                @Override
                public void onFailure() {
                    if(progressView != null){
                        progressView.setVisibility(View.INVISIBLE);
                    }
                }
            });
            task.execute((Void)null);
        }else if(type == USER_TYPE_PROVIDED){
            // Nothing is fetched here, so the overlay is hidden at once. The users arrive as
            // parcelled UserProfile objects under user_list.
            progressView.setVisibility(View.INVISIBLE);
            ArrayList<UserProfile> userList = getIntent().getParcelableArrayListExtra("user_list");
            if(userList != null){
                userViewAdapter.updateData(userList);
            }
        }

        setupTitle(type);
    }

    /**
     * A non-empty title extra wins. Without one, only USER_TYPE_MEDIA_LIKE gets a default title,
     * and other types keep the layout's text.
     */
    private void setupTitle(int type){
        String title = getIntent().getStringExtra("title");
        TextView titleView = (TextView) findViewById(R.id.user_view_title);
        if(title == null || title.isEmpty()){
            switch (type){
                case USER_TYPE_MEDIA_LIKE:
                    titleView.setText(getText(R.string.media_like_title));
                    break;
                default:
                    break;
            }
        }else {
            if(titleView != null) {
                titleView.setText(title);
            }
        }
    }

    @Override
    public void onDetachedFromWindow(){
        super.onDetachedFromWindow();
        if(userViewAdapter != null){
            userViewAdapter.cancelAllImageRequests();
        }
    }

    /**
     * A result is set only when the caller used the recommended-users code. Then user_followed is
     * true if any row is followed when leaving, e.g. rows false, true, false give true. Other
     * callers set no result, which Android reports as RESULT_CANCELED.
     */
    public void goBack(View view){
        if(requestCode == TabHomeFragment.VIEW_ALL_RECOMMEND_USER_CODE){
            for (int i = 0; i < userViewAdapter.getCount(); i++) {
                userFollowed |= ((UserProfile) userViewAdapter.getItem(i)).followed;
            }
            Intent returnData = new Intent();
            returnData.putExtra("user_followed", userFollowed);
            // When this activity is embedded in a parent activity, the result has to go on the
            // parent instead.
            if(getParent() == null) {
                setResult(AppCompatActivity.RESULT_OK, returnData);
            }else {
                getParent().setResult(AppCompatActivity.RESULT_OK, returnData);
            }
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        goBack(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        UserProfile userProfile = (UserProfile) userViewAdapter.getItem(position);
        Intent intent = new Intent(getApplicationContext(), ProfileViewActivity.class);
        intent.putExtra("userid", userProfile.userid);
        // The profile hands back its follow state, so a follow made there shows in the row and
        // in goBack's result.
        intent.putExtra("user_index", position);
        intent.putExtra("return_result", true);
        // PROFILE_VIEW_CODE lets onActivityResult tell this reply apart from others.
        startActivityForResult(intent, PROFILE_VIEW_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PROFILE_VIEW_CODE && data != null) {
            int index = data.getIntExtra("user_index", -1);
            if (index >= 0 && index < userViewAdapter.getCount()) {
                ((UserProfile) userViewAdapter.getItem(index)).followed = data.getBooleanExtra("followed", false);
                userViewAdapter.notifyDataSetChanged();
            }
        }
    }
}
