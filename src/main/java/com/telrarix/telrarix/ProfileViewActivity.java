/*
 * Shows a profile page for either a group or a user, chosen by whether the launching intent
 * carries a "group" extra, with a header above a grid or list of that profile's media. For a user,
 * one ViewUserTask loads the profile and its first media page together; for a group, a
 * FetchMediaTask loads media and a cover image is picked from it. Later pages come through
 * loadMore on a fast upward fling, with next_media_position carrying the offset between requests
 * and loadingInProgress plus a 10-second gap keeping them from overlapping. Header and post-cell
 * clicks all pass through onClick, and on exit the caller can receive the final follow state.
 */
package com.telrarix.telrarix;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.telrarix.telrarix.Object.GroupProfile;
import com.telrarix.telrarix.Object.Media;
import com.telrarix.telrarix.Object.UserProfile;
import com.telrarix.telrarix.externals.HeaderGridView;
import com.telrarix.telrarix.task.FetchMediaTask;
import com.telrarix.telrarix.task.FollowUserTask;
import com.telrarix.telrarix.task.LikeMediaTask;
import com.telrarix.telrarix.task.ViewUserTask;

import java.util.List;

public class ProfileViewActivity extends AppCompatActivity implements View.OnClickListener, GestureDetector.OnGestureListener {

    /**
     * Receives every touch on the grid from the touch listener set in onCreate; of its callbacks
     * only onFling acts.
     */
    private GestureDetectorCompat gestureDetector;
    HeaderGridView gridView;
    View header;
    ProfilePostImageAdapter profilePostImageAdapter;
    /**
     * The profile being shown. It is null until it arrives in the "user" extra or from
     * ViewUserTask, so follow clicks, follower/following clicks and the returned result each check
     * it first.
     */
    private UserProfile remoteUser;
    /**
     * Offset of the next media page to request. Each successful ViewUserTask or FetchMediaTask
     * sets it, and loadMore passes it to setStart; it starts at 0, so a group's first fetch begins
     * at the start.
     */
    private int next_media_position = 0;
    /**
     * Row index the caller passed in, sent back with the result so the caller can update that row;
     * -1 when the extra is absent.
     */
    private int user_index = -1;
    private boolean shouldReturnResult = false;
    static public final int COMMENT_ACTIVITY_CODE = 3000;
    private RelativeLayout progressView = null;
    /**
     * True while a ViewUserTask or FetchMediaTask is outstanding. loadMore does nothing while it
     * is set, and each listener clears it on both success and failure.
     */
    private boolean loadingInProgress = false;
    GroupProfile group;
    /**
     * Toast strings chosen in followUser before its request runs; -1 means none, and the listener
     * shows one only when the value is above 0.
     */
    private int successMessage = -1;
    private int failedMessage = -1;
    /**
     * Time in milliseconds when the last FetchMediaTask finished, on success or failure. Starting
     * at 0 lets the first loadMore pass the 10-second check.
     */
    private long lastLoadTime = 0;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_view);
        Utils.setupStatusBar(this);
        // The loading overlay is added to the first child of the content frame and raised above
        // its siblings, so it covers the grid while a request runs.
        progressView = Utils.createProgressView(getApplicationContext());
        ViewGroup viewGroup = (ViewGroup) ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);
        viewGroup.addView(progressView);
        viewGroup.bringChildToFront(progressView);
        gridView = (HeaderGridView) findViewById(R.id.profile_grid_view);
        header = getLayoutInflater().inflate(R.layout.activity_profile_view_header, null);
        gridView.addHeaderView(header);
        setupHeaderAction(header);
        profilePostImageAdapter = new ProfilePostImageAdapter(getApplicationContext(), this, gridView);
        //hide edit controls
        boolean hideEdit = getIntent().getBooleanExtra("hideEdit", false);
        profilePostImageAdapter.setHideEdit(true);
        gridView.setAdapter(profilePostImageAdapter);
        gestureDetector = new GestureDetectorCompat(getApplicationContext(), this);
        // The listener returns false, so the grid still scrolls normally; the gesture detector
        // only watches the events.
        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });
        //set to list display
        ((ImageButton)header.findViewById(R.id.profile_view_header_grid)).setSelected(false);
        ((ImageButton)header.findViewById(R.id.profile_view_header_list)).setSelected(true);
        // Pages open in list mode, matching the button selection set just above.
        profilePostImageAdapter.setGridView(false);
        //if group
        group = getIntent().getParcelableExtra("group");
        // A "group" extra takes precedence; when one is present, the user extras are never read.
        if (group != null) {
            fetchGroupData();
        } else {
            fetchUserData();
        }
    }

    /**
     * Group pages have no handle, bio, follow counts, follow button or settings, so these are
     * hidden with INVISIBLE and keep their space in the layout. The cover image is not set here;
     * loadMore picks one from the first media page it gets.
     */
    private void fetchGroupData() {
        //disable un-used buttons
        View v = header.findViewById(R.id.profile_view_header_setting);
        v.setVisibility(View.INVISIBLE);
        v = header.findViewById(R.id.profile_view_header_follow);
        v.setVisibility(View.INVISIBLE);
        v = header.findViewById(R.id.profile_view_header_handle);
        v.setVisibility(View.INVISIBLE);
        v = header.findViewById(R.id.profile_view_header_dash);
        v.setVisibility(View.INVISIBLE);
        v = header.findViewById(R.id.profile_view_header_following);
        v.setVisibility(View.INVISIBLE);
        v = header.findViewById(R.id.profile_view_header_follower);
        v.setVisibility(View.INVISIBLE);
        v = header.findViewById(R.id.profile_view_header_bio);
        v.setVisibility(View.INVISIBLE);
        //display group data
        ImageView avatarImage = (ImageView) header.findViewById(R.id.profile_view_header_avatarimage);
        // An empty URL is skipped because Picasso rejects an empty path; the avatar then keeps
        // whatever the layout shows.
        if (!group.profileImageUrl.isEmpty()) {
            Picasso.with(getApplicationContext()).load(group.profileImageUrl).into(avatarImage);
        }
        TextView displayName = (TextView) header.findViewById(R.id.profile_view_header_displayname);
        displayName.setText(group.displayName);
        //load media
        loadMore();
    }

    /**
     * Fills the header from a profile. It can run twice, once with the intent's copy and again
     * with the fetched one; text fields are overwritten each time, while the images and bio keep
     * their earlier values when the new ones are empty or null.
     */
    private void displayUser(UserProfile user) {
        TextView textView = (TextView) header.findViewById(R.id.profile_view_header_following);
        textView.setText(Utils.formatCount(user.followingCount,getString(R.string.following_unit),getResources()));
        textView = (TextView) header.findViewById(R.id.profile_view_header_follower);
        textView.setText(Utils.formatCount(user.followedCount, getString(R.string.follower_unit), getResources()));
        ImageView avatarImage = (ImageView) header.findViewById(R.id.profile_view_header_avatarimage);
        if (!user.profileImageUrl.isEmpty()) {
            Picasso.with(getApplicationContext()).load(user.profileImageUrl).into(avatarImage);
        }
        ImageView imageView = (ImageView) header.findViewById(R.id.profile_view_header_coverimage);
        if (!user.coverImageUrl.isEmpty()) {
            Picasso.with(getApplicationContext()).load(user.coverImageUrl).into(imageView);
        }

        TextView displayName = (TextView) header.findViewById(R.id.profile_view_header_displayname);
        displayName.setText(user.displayName);
        textView = (TextView) header.findViewById(R.id.profile_view_header_handle);
        textView.setText("@" + user.username);
        if (user.bio != null) {
            TextView bioView = (TextView) header.findViewById(R.id.profile_view_header_bio);
            bioView.setText(user.bio);
        }
        //set follow button
        Button followButton = (Button) header.findViewById(R.id.profile_view_header_follow);
        // The label names the action the next tap will take, so a followed user shows "unfollow".
        if (user.followed) {
            followButton.setText(R.string.unfollow);
        } else {
            followButton.setText(R.string.follow);
        }
        // The follow button is hidden on the signed-in user's own profile.
        if (user.userid == Globals.USER.userid) {
            followButton.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Reads the user extras. A full "user" profile is shown at once, while a "userid" above 0 or a
     * non-empty "username" starts a ViewUserTask that fetches the profile with its first media
     * page. When both are set, both go to the task; when neither is set, no request runs.
     */
    private void fetchUserData() {
        user_index = getIntent().getIntExtra("user_index", -1);
        shouldReturnResult = getIntent().getBooleanExtra("return_result", false);
        int userid = getIntent().getIntExtra("userid", -1);
        UserProfile user = getIntent().getParcelableExtra("user");
        if (user != null) {
            remoteUser = user;
            displayUser(user);
        }
        ViewUserTask viewUserTask = new ViewUserTask(getApplicationContext());
        Boolean launchTask = false;
        // The header stays disabled until onSuccess; a failed load leaves it disabled.
        header.setEnabled(false);
        if (userid > 0) {
            viewUserTask.setUserid(userid);
            launchTask = true;
        }
        String username = getIntent().getStringExtra("username");
        if (username != null && !username.isEmpty()) {
            viewUserTask.setUsername(username);
            launchTask = true;
        }
        // Same self check as in displayUser, done here as well because displayUser may not run
        // until the fetch returns.
        if (userid == Globals.USER.userid) {
            final Button followButton = (Button) header.findViewById(R.id.profile_view_header_follow);
            followButton.setVisibility(View.INVISIBLE);
        }
        //only launch the task if userid or username is set
        if (launchTask) {
            loadingInProgress = true;
            // The first media page comes with the profile in one request, and loadMore continues
            // from the next_media_position it returns.
            viewUserTask.setFetchMedia(true);
            viewUserTask.setListener(new ViewUserTask.TaskListener() {

                @Override
                public void onSuccess(UserProfile user, int next_media_position) {
                    if (progressView != null) {
                        progressView.setVisibility(View.INVISIBLE);
                    }
                    remoteUser = user;
                    ProfileViewActivity.this.next_media_position = next_media_position;
                    // A null media list leaves the adapter's contents as they were.
                    if (user.mediaList != null) {
                        profilePostImageAdapter.setData(user.mediaList);
                    }
                    displayUser(user);
                    header.setEnabled(true);
                    loadingInProgress = false;
                }

                @Override
                public void onFailure(int errcode) {
                    if (progressView != null) {
                        progressView.setVisibility(View.INVISIBLE);
                    }
                    // A 403 gets its own permission message; every other code shows the general
                    // error.
                    if (errcode == 403) {
                        Toast.makeText(getApplicationContext(), R.string.view_user_permission_error, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.view_user_error, Toast.LENGTH_SHORT).show();
                    }
                    loadingInProgress = false;
                }
            });
            viewUserTask.execute((Void) null);
        }

    }

    /**
     * Requests the next 50 media items for the group or user, from next_media_position. It has two
     * gates: no request may be running, and more than 10,000 ms must have passed since the last
     * one finished. Example: a fetch ends at t=20,000; a fling at 25,000 gives 5,000 and is
     * skipped, and one at 31,000 gives 11,000 and goes ahead.
     */
    private void loadMore() {
        if (!loadingInProgress) {
            long t0 = System.currentTimeMillis();
            if ((t0-lastLoadTime) > 10000) {
                loadingInProgress = true;
                progressView.setVisibility(View.VISIBLE);
                FetchMediaTask fetchMediaTask = new FetchMediaTask(getApplicationContext());
                if (group != null) {
                    fetchMediaTask.setGroup(group);
                } else {
                    fetchMediaTask.setUser(remoteUser);
                }
                fetchMediaTask.setStart(next_media_position);
                fetchMediaTask.setCount(50);
                fetchMediaTask.setListener(new FetchMediaTask.TaskListener() {
                    @Override
                    public void onSuccess(List<Media> mediaList, int next_position) {
                        // The offset advances before the empty-page check below, so an empty page
                        // still moves it.
                        next_media_position = next_position;
                        if (progressView != null) {
                            progressView.setVisibility(View.INVISIBLE);
                        }
                        if (group != null) {
                            //group
                            ImageView imageView = (ImageView) header.findViewById(R.id.profile_view_header_coverimage);
                            // A group has no cover image of its own, so each page picks one from
                            // its media, and later pages replace the earlier choice.
                            String imageUrl = findCoverImageWithProperRatio(mediaList);
                            if (!imageUrl.isEmpty()) {
                                Picasso.with(getApplicationContext()).load(imageUrl).into(imageView);
                            }

                        }
                        if (mediaList != null && mediaList.size() > 0) {
                            profilePostImageAdapter.updateData(mediaList, true);
                        }
                        loadingInProgress = false;
                        // The timestamp is set on both success and failure, so a failed fetch also
                        // waits 10 seconds before another try.
                        lastLoadTime = System.currentTimeMillis();
                    }

                    @Override
                    public void onFailure() {
                        loadingInProgress = false;
                        progressView.setVisibility(View.INVISIBLE);
                        lastLoadTime = System.currentTimeMillis();
                    }
                });
                fetchMediaTask.execute((Void) null);
            }
        }
    }

    /**
     * Returns the URL of the media whose width/height ratio is nearest 1.5. Example: 1200×800
     * gives 1.5 and distance 0; 800×800 gives 1.0 and distance 0.5; 600×900 gives 0.667 and
     * distance 0.833, so the first wins. The strict comparison keeps the earliest item of any tie.
     * A zero height gives an infinite or NaN ratio, which never compares below minDist, so that
     * item is skipped. An empty list returns "", which the caller treats as no image.
     */
    private String findCoverImageWithProperRatio(List<Media> mediaList) {
        Media bestMedia = null;
        float optimalRatio = 1.5f;
        // Starts far above any real distance, so the first item with a finite ratio always
        // replaces it.
        float minDist = 10000000.0f;
        for (Media media : mediaList) {

            float ratio = (float)media.imgWidth / media.imgHeight;
            float dist = Math.abs(ratio - optimalRatio);
            if (dist < minDist) {
                minDist = dist;
                bestMedia = media;
            }
        }
        if (bestMedia != null) {
            return bestMedia.url;
        }
        return "";
    }

    /**
     * Makes this activity the click handler for the header controls; the settings button is hidden
     * for every profile, and fetchGroupData hides more for groups.
     */
    private void setupHeaderAction(View header) {
        ImageButton imageButton = (ImageButton) header.findViewById(R.id.profile_view_header_grid);
        imageButton.setOnClickListener(this);
        imageButton = (ImageButton) header.findViewById(R.id.profile_view_header_list);
        imageButton.setOnClickListener(this);
        TextView textView = (TextView) header.findViewById(R.id.profile_view_header_following);
        textView.setOnClickListener(this);
        textView = (TextView) header.findViewById(R.id.profile_view_header_follower);
        textView.setOnClickListener(this);
        imageButton = (ImageButton) header.findViewById(R.id.profile_view_header_setting);
        imageButton.setVisibility(View.INVISIBLE);
        imageButton = (ImageButton) header.findViewById(R.id.profile_view_header_back);
        imageButton.setOnClickListener(this);
        final Button followButton = (Button) header.findViewById(R.id.profile_view_header_follow);
        followButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Header controls and post-cell views share this handler. Cell views carry their adapter
        // position as an Integer tag, which the cell handlers below use with getItem.
        switch (v.getId()) {
            case R.id.profile_view_header_back: {
                finishCurrentActivity();

            }
            break;
            case R.id.profile_view_header_following:
            case R.id.profile_view_header_follower: {
                // Disabling the header leaves its children clickable, so the click does nothing
                // until a user has loaded.
                if (remoteUser == null) {
                    break;
                }
                Intent viewIntent = new Intent(getApplicationContext(), UserViewActivity.class);
                // Both lists are for the profile being shown, keyed by its userid, and the clicked
                // view picks the list type and title.
                viewIntent.putExtra("userid", remoteUser.userid);
                if (v.getId() == R.id.profile_view_header_follower) {
                    viewIntent.putExtra("user_type", UserViewActivity.USER_TYPE_FOLLOWER);
                    viewIntent.putExtra("title", getString(R.string.follower_view_tile));
                } else {
                    viewIntent.putExtra("user_type", UserViewActivity.USER_TYPE_FOLLOWING);
                    viewIntent.putExtra("title", getString(R.string.following_view_title));
                }
                startActivity(viewIntent);
            }
            break;
            // Switches the adapter to list mode with a light gray background, then sets the
            // adapter again and invalidates, so the grid rebuilds its cells for the new layout.
            case R.id.profile_view_header_list: {
                ImageButton imageButton = (ImageButton) header.findViewById(R.id.profile_view_header_grid);
                imageButton.setSelected(false);
                imageButton = (ImageButton) header.findViewById(R.id.profile_view_header_list);
                imageButton.setSelected(true);
                profilePostImageAdapter.setGridView(false);
                gridView.setBackgroundColor(getResources().getColor(R.color.colorLightGray));
                gridView.setAdapter(profilePostImageAdapter);
                gridView.invalidate();
                gridView.invalidateViews();
                profilePostImageAdapter.notifyDataSetChanged();

            }
            break;
            // Same as the list case, but in grid mode on a white background.
            case R.id.profile_view_header_grid: {
                ImageButton imageButton = (ImageButton) header.findViewById(R.id.profile_view_header_grid);
                imageButton.setSelected(true);
                imageButton = (ImageButton) header.findViewById(R.id.profile_view_header_list);
                imageButton.setSelected(false);
                profilePostImageAdapter.setGridView(true);
                gridView.setBackgroundColor(getResources().getColor(android.R.color.white));
                gridView.setAdapter(profilePostImageAdapter);
                gridView.invalidate();
                gridView.invalidateViews();
                profilePostImageAdapter.notifyDataSetChanged();
            }
            break;
            case R.id.profile_view_header_follow: {
                followUser(v);
            }
            break;
            // These ids belong to post-cell views whose clicks reach this handler.
            case R.id.home_post_cell_like:
                likeClick(v);
                break;
            case R.id.home_post_cell_comment:
            case R.id.home_post_cell_view_comment:
                commentClick(v);
                break;
            case R.id.home_post_cell_more:
                moreClick(v);
                break;
            case R.id.profile_view_post_image_left:
            case R.id.profile_view_post_image_right: {
                int i = (Integer)v.getTag();

                break;
            }
            case R.id.home_post_cell_view_liker:
                viewLiker(v);
                break;
            case R.id.home_post_cell_forward: {
                forwardPhoto(v);
            }
            break;
            default:
                break;
        }
    }

    private void forwardPhoto(View view) {
        // The Media at the cell's position is passed to PhotoForwardActivity as a Parcelable
        // extra.
        Media media = (Media) profilePostImageAdapter.getItem((Integer)view.getTag());
        Intent intent = new Intent(this, PhotoForwardActivity.class);
        intent.putExtra("media", (Parcelable) media);
        startActivity(intent);
    }

    private void moreClick(View v) {
        MoreDialogFragment moreDialogFragment = new MoreDialogFragment();
        FragmentManager fm = getSupportFragmentManager();
        Bundle args = new Bundle();
        // The dialog receives the tapped Media through its argument bundle under "media".
        Media media = (Media) profilePostImageAdapter.getItem((Integer)v.getTag());
        args.putParcelable("media", media);
        moreDialogFragment.setArguments(args);
        moreDialogFragment.show(fm, "more_popup_diaglog");
    }

    private void viewLiker(View v) {
        // Opens the list of users who liked this media item, keyed by its id.
        Intent intent = new Intent(this,UserViewActivity.class);
        Media media = (Media) profilePostImageAdapter.getItem((Integer) v.getTag());
        intent.putExtra("media_id", media.id);
        intent.putExtra("user_type", UserViewActivity.USER_TYPE_MEDIA_LIKE);
        intent.putExtra("title", getResources().getString(R.string.liker_view_title));
        startActivity(intent);
    }

    /**
     * The cell position goes to CommentViewActivity as "cell_index" and comes back in
     * onActivityResult, which uses it to find the row whose comment count changes.
     */
    private void commentClick(View view) {
        Media media = (Media)profilePostImageAdapter.getItem((Integer) view.getTag());
        Intent commentIntent = new Intent(this, CommentViewActivity.class);
        commentIntent.putExtra("media_id", media.id);
        commentIntent.putExtra("media_userid", media.user.userid);
        commentIntent.putExtra("cell_index", (int) (Integer) view.getTag());
        startActivityForResult(commentIntent, COMMENT_ACTIVITY_CODE);
    }

    /**
     * The icon and count change at once, without waiting for a response. likeMedia is called
     * before the flip, so it sees the state before the click. Example: liked=false and likeCount=4
     * become liked=true and 5, with the pressed icon.
     */
    private void likeClick(View view) {
        ImageButton likeButton = (ImageButton) view;
        Media media = (Media)profilePostImageAdapter.getItem((Integer) view.getTag());
        LikeMediaTask.likeMedia(media, getApplicationContext());
        media.liked = !media.liked;
        if (media.liked) {
            likeButton.setImageResource(R.drawable.feed_like_icon_pressed);
            media.likeCount++;
        } else {
            likeButton.setImageResource(R.drawable.feed_like_icon);
            media.likeCount--;
        }
        profilePostImageAdapter.updateLikeCount((Integer) view.getTag());
    }

    /**
     * The button label flips before the request is sent. remoteUser.followed and the signed-in
     * user's followingCount change only on success. On failure the label is set back to match the
     * stored state.
     */
    private void followUser(View v) {
        // No user has loaded yet, or the load failed: there is no one to follow.
        if (remoteUser == null) {
            return;
        }
        final Button followButton = (Button) header.findViewById(R.id.profile_view_header_follow);
        FollowUserTask followUserTask = new FollowUserTask(getApplicationContext());
        followUserTask.setUnfollow(remoteUser.followed);
        followUserTask.setFromUserid(Globals.USER.userid);
        followUserTask.setToUserid(remoteUser.userid);
        // Both messages are picked from the state before the request, so a user already followed
        // gets the unfollow strings.
        successMessage = remoteUser.followed ? R.string.unfollow_succcess : R.string.follow_success;
        failedMessage = remoteUser.followed ? R.string.unfollow_error : R.string.follow_error;
        if (remoteUser.followed) {
            followButton.setText(R.string.follow);
        } else {
            followButton.setText(R.string.unfollow);
        }
        followUserTask.setListener(new FollowUserTask.TaskListener() {
            @Override
            public void onSuccess() {
                // The stored state flips only here, and the signed-in user's followingCount moves
                // by one in the same direction.
                remoteUser.followed = !remoteUser.followed;
                if (remoteUser.followed) {
                    followButton.setText(R.string.unfollow);
                    Globals.USER.followingCount++;
                } else {
                    followButton.setText(R.string.follow);
                    Globals.USER.followingCount--;
                }
                if (successMessage > 0) {
                    Toast.makeText(getApplicationContext(), successMessage, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onFailure() {
                // remoteUser.followed has not changed, so this puts back the label shown before
                // the tap.
                followButton.setText(remoteUser.followed ? R.string.unfollow : R.string.follow);
                if (failedMessage > 0) {
                    Toast.makeText(getApplicationContext(), failedMessage, Toast.LENGTH_SHORT).show();
                }
            }
        });
        followUserTask.execute((Void) null);

    }

    /**
     * Stops the adapter's outstanding image loads once the window detaches.
     */
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (profilePostImageAdapter != null) {
            profilePostImageAdapter.cancelAllImageRequests();
        }
    }

    @Override
    public void onBackPressed() {
        // Back goes through finishCurrentActivity, so the result is set here too.
        finishCurrentActivity();
    }

    /**
     * When the caller asked for a result, it gets the final follow state, so its list can match.
     * With no user loaded there is no state to give, so the index goes back as -1 and the caller
     * changes no row. The result goes to the parent activity when this one is embedded.
     */
    private void finishCurrentActivity() {
        if (shouldReturnResult) {
            Intent data = new Intent();
            data.putExtra("user_index", (remoteUser != null) ? user_index : -1);
            data.putExtra("followed", (remoteUser != null) ? remoteUser.followed : false);
            if (this.getParent() == null) {
                this.setResult(Activity.RESULT_OK, data);
            } else {
                this.getParent().setResult(Activity.RESULT_OK, data);
            }
        }
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Applies the comment count change that CommentViewActivity returned to the row it names;
        // the defaults are 0 and -1 when the extras are missing.
        if (requestCode == COMMENT_ACTIVITY_CODE) {
            int delta = data.getIntExtra("comment_delta_count", 0);
            int index = data.getIntExtra("cell_index", -1);
            profilePostImageAdapter.updateCommentCount(index, delta);
        }
    }

    /**
     * The gesture callbacks other than onFling do nothing and return false.
     */
    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    /**
     * An upward fling (negative velocityY) faster than 1000 pixels per second loads more, but only
     * when the last visible position equals the adapter's count. Example: velocityY -1500 passes
     * the speed check and -800 does not. It returns true for any fast upward fling, but the touch
     * listener ignores that value.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean ret = false;
        final int SWIPE_VELOCITY_THRESHOLD = 1000;
        if (e1 != null && e2 != null) {
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            if (velocityY < 0) {
                if (Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    int firstPosition = gridView.getFirstVisiblePosition();
                    int lastPosition = gridView.getLastVisiblePosition();
                    int capacity = profilePostImageAdapter.getCount();
                    if (gridView.getLastVisiblePosition() == profilePostImageAdapter.getCount()) {
                        Log.d("xxx","Load more...");
                        loadMore();
                    }
                    ret = true;
                }
            }
        }
        return ret;
    }
}
