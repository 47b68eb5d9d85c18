/*
 * Shows a home feed of media posts in a grid with an optional header of recommended users.
 * onCreate reads a cached media list from a private file, then starts HomefeedTask; each
 * successful fetch fills the adapter and rewrites that file on a background AsyncTask. When a
 * fetch returns no posts and recommendations have not been loaded, RecommendFollowTask fills a
 * header of at most three rows, which the user can close; that choice survives instance state.
 * Every click goes through one onClick switch on view ids, and the handlers use the clicked view's
 * Integer tag as a position into the adapter or the recommendation list. Static helpers turn @ and
 * # words into clickable spans and cut captions to three lines with a read more link.
 */
package com.telrarix.telrarix;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.telrarix.telrarix.Object.Media;
import com.telrarix.telrarix.Object.UserProfile;
import com.telrarix.telrarix.externals.EntityClickableSpan;
import com.telrarix.telrarix.externals.HeaderGridView;
import com.telrarix.telrarix.externals.MyClickableSpan;
import com.telrarix.telrarix.task.FollowUserTask;
import com.telrarix.telrarix.task.HomefeedTask;
import com.telrarix.telrarix.task.LikeMediaTask;
import com.telrarix.telrarix.task.RecommendFollowTask;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class TabHomeFragment extends Fragment
                             implements View.OnClickListener,
                                        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Bundle keys that newInstance writes and onCreate reads back into mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;

    /**
     * Request codes passed to startActivityForResult; onActivityResult uses them to tell the three
     * returning screens apart.
     */
    public static final int VIEW_RECOMMEND_USER_CODE = 1000;
    public static final int VIEW_ALL_RECOMMEND_USER_CODE = 2000;
    public static final int COMMENT_ACTIVITY_CODE = 3000;

    private OnFragmentInteractionListener mListener;

    private HeaderGridView gridView;
    private HomePostImageAdapter homePostImageAdapter;
    private List<Media> mediaList = null;

    /**
     * Row i of the header shows recommendUserList.get(i), so the length of three caps how many
     * recommendations appear inline; the follow button ids below use the same index.
     */
    private static int[] user_recommend_rows = {
            R.id.recommend_user_view_r0,
            R.id.recommend_user_view_r1,
            R.id.recommend_user_view_r2
    };

    private static int[] user_recommend_follow_buttons = {
            R.id.user_recommend_r0_follow,
            R.id.user_recommend_r1_follow,
            R.id.user_recommend_r2_follow
    };
    /**
     * Key under which userRecommendClosed is kept in the saved instance state.
     */
    private static String HEADER_VIEW_CLOSED = "user_recommend_view_close";
    /**
     * Stays null until a RecommendFollowTask succeeds; loadHomefeed only asks for recommendations
     * while it is still null.
     */
    private ArrayList<UserProfile> recommendUserList = null;
    private View headerView;
    /**
     * Set by the close button and restored in onCreateView; while true, no header is inflated for
     * a new view.
     */
    private boolean userRecommendClosed = false;
    private UserRecommendAdapter userRecommendAdapter;
    /**
     * Built once in onCreate and attached to each new root frame that it is not already part of.
     */
    private RelativeLayout progressView = null;
    private SwipeRefreshLayout refreshLayout = null;
    /**
     * 1 for a follow request and 0 for an unfollow; -1 until the first tap.
     */
    private int followDirection = -1;

    /**
     * Makes sure only one feed request runs at a time; cleared in both HomefeedTask callbacks.
     */
    private boolean loadingInProgress = false;
    /**
     * Makes sure only one cache write runs at a time; a result that arrives during a write is not
     * saved.
     */
    private boolean savingInProgress = false;

    public TabHomeFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment TabHomeFragment.
     */
    public static TabHomeFragment newInstance(String param1, String param2) {
        TabHomeFragment fragment = new TabHomeFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);

        // Without this, a recreated view would inflate and show the recommendation header again
        // after the user closed it.
        outState.putBoolean(HEADER_VIEW_CLOSED, userRecommendClosed);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // Made here, before any view exists, so loadHomefeed below can already show it;
        // onCreateView adds it to the layout later.
        if (progressView == null) {
            progressView = Utils.createProgressView(getContext());
        }

        // Loads the last saved feed so the grid has content before the network replies; on any
        // exception, such as a missing file on first run, mediaList stays null and the grid starts
        // empty.
        try {
            FileInputStream fis = getContext().openFileInput(CONFIG.getCacheKey("homefeed_v1"));
            ObjectInputStream is = new ObjectInputStream(fis);
            mediaList = (ArrayList<Media>) is.readObject();
            is.close();
            fis.close();
        } catch(Exception e) {
            e.printStackTrace();
            Log.d("xxx", "Read homefeed failed.");
        }

        // Starts the network load in onCreate, before onCreateView has built the adapter;
        // onSuccess checks homePostImageAdapter for null and keeps the list in mediaList, which
        // onCreateView then hands to the adapter.
        loadHomefeed();
    }

    private void loadHomefeed() {

        // A second request while one is running only stops the swipe spinner and returns; the
        // running request's result serves both.
        if (loadingInProgress) {
            if (refreshLayout != null && refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
            return;
        } else {
            loadingInProgress = true;
        }

        if (progressView != null) {
            // The centre spinner is shown only when the user did not pull to refresh, so two
            // loading indicators never show at once.
            if (refreshLayout == null || !refreshLayout.isRefreshing()) {
                progressView.setVisibility(View.VISIBLE);
            }
        }

        HomefeedTask homefeedTask = new HomefeedTask(getContext());
        homefeedTask.setUserId(Globals.USER.userid);
        homefeedTask.setListener(new HomefeedTask.TaskListener() {

            @Override
            public void onSuccess(List<Media> mediaSet) {
                // A null result leaves the grid as it was, but mediaList still becomes null below.
                if (mediaSet != null && homePostImageAdapter != null) {
                    homePostImageAdapter.updateData(mediaSet);
                }
                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }

                // in case we have little or no one user is following, we will display recommendation.
                mediaList = mediaSet;
                // Example: the user follows nobody, the feed returns zero posts, and
                // recommendations were never loaded, so displayRecommendUser runs and progressView
                // stays visible until that task replies.
                if ((mediaList == null || mediaList.size() == 0) && recommendUserList == null) {
                    displayRecommendUser();
                } else {
                    if (progressView != null) {
                        progressView.setVisibility(View.INVISIBLE);
                    }
                }
                // Cleared before the cache write starts, so a refresh can begin while the file is
                // still being written.
                loadingInProgress = false;

                // save this
                if (!savingInProgress) {
                    // If a write is already running, this result is not saved, and the file keeps
                    // an earlier feed until the next successful load.
                    savingInProgress = true;
                    AsyncTask<Void, Void, Boolean> saveDataTask = new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Void... params) {
                            try {
                                // Writes to the same cache key that onCreate reads, replacing the
                                // file's previous contents.
                                FileOutputStream fos = getContext().openFileOutput(CONFIG.getCacheKey("homefeed_v1"), Context.MODE_PRIVATE);
                                ObjectOutputStream os = new ObjectOutputStream(fos);
                                // Reads the mediaList field on the background thread when the
                                // write runs, not when it was scheduled.
                                os.writeObject(mediaList);
                                os.close();
                                fos.close();
                                // Cleared on success and on failure, so a later result can start a
                                // new write.
                                savingInProgress = false;
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.d("xxx", "Failed to save to homefeed.");
                                savingInProgress = false;
                            }
                            // The result is not used; nothing overrides onPostExecute.
                            return true;
                        }
                    };
                    saveDataTask.execute((Void) null);
                }
            }

            @Override
            public void onFailure() {
                if (progressView != null) {
                    progressView.setVisibility(View.INVISIBLE);
                }
                // Always clears the flag so that a later refresh or wake-up can try again.
                refreshLayout.setRefreshing(false);
                loadingInProgress = false;
            }
        });
        homefeedTask.execute((Void)null);
    }

    private void displayRecommendUser() {
        // On failure only the spinner is hidden and recommendUserList stays null, so the next
        // empty feed asks again.
        RecommendFollowTask followTask = new RecommendFollowTask(getContext());
        followTask.setUserid(Globals.USER.userid);
        followTask.setListener(new RecommendFollowTask.TaskListener() {
            @Override
            public void onSuccess(ArrayList<UserProfile> userList) {
                if (progressView != null) {
                    progressView.setVisibility(View.INVISIBLE);
                }
                recommendUserList = userList;
                setupRecommendUserView();
            }

            @Override
            public void onFailure() {
                if (progressView != null) {
                    progressView.setVisibility(View.INVISIBLE);
                }
            }
        });
        followTask.execute((Void)null);
    }

    private void setupRecommendUserView() {
        // With no header, because it was closed or dropped, the list is only stored, where
        // viewAllUsers and followUser can still read it.
        if (headerView != null) {
            // An empty list takes the else branch and removes the header for good.
            if (recommendUserList != null && recommendUserList.size() > 0) {
                int[] avatars = {R.id.user_recommend_r0_profile,
                        R.id.user_recommend_r1_profile,
                        R.id.user_recommend_r2_profile};
                int[] names = {R.id.user_recomment_r0_displayname,
                        R.id.user_recomment_r1_displayname,
                        R.id.user_recomment_r2_displayname};
                // Bound is the smaller of the list size and three. Example: two users fill rows 0
                // and 1 and leave row 2 for the removal loop below.
                for (int i = 0; i < recommendUserList.size() && i < names.length; ++i) {
                    ImageView imageView = (ImageView) headerView.findViewById(avatars[i]);
                    if (imageView != null) {
                        // An empty URL falls back to the bundled default picture.
                        if (!recommendUserList.get(i).profileImageUrl.isEmpty()) {
                            Picasso.with(getContext()).load(recommendUserList.get(i).profileImageUrl).into(imageView);
                        } else {
                            Picasso.with(getContext()).load(R.drawable.user_default_profile).into(imageView);
                        }

                        TextView displayName = (TextView)headerView.findViewById(names[i]);
                        displayName.setText(recommendUserList.get(i).displayName);

                        // set tag for followers
                        View row = headerView.findViewById(user_recommend_rows[i]);
                        if (row != null) {
                            // The row and button tags hold the list index that viewRecommendUser
                            // and followUser read back.
                            row.setTag(Integer.valueOf(i));
                        }

                        // follow or unfollow ?
                        Button followButton = (Button) headerView.findViewById(user_recommend_follow_buttons[i]);
                        if (followButton != null) {
                            followButton.setTag(Integer.valueOf(i));
                        }
                        // The label shows the action a tap will take, so a user who is already
                        // followed shows unfollow.
                        if (recommendUserList.get(i).followed) {
                            followButton.setText(R.string.unfollow);
                        } else {
                            followButton.setText(R.string.follow);
                        }
                    }
                }

                // hide the ones that doesn't show
                TableLayout table = (TableLayout) headerView.findViewById(R.id.user_recommend_table);
                // Example: a list of two users removes only row r2. Because removal is permanent
                // for this header, a later call with more users cannot bring that row back.
                for(int j = recommendUserList.size(); j < user_recommend_rows.length; ++j) {
                    View view = headerView.findViewById(user_recommend_rows[j]);
                    table.removeView(view);
                }
                // Undoes the 1-pixel placeholder height set in onCreateView so the filled rows
                // become visible.
                headerView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
                headerView.requestLayout();
            } else {
                // no recommended users, drop the header
                gridView.removeHeaderView(headerView);
                headerView = null;
            }
        }
    }

    /**
     * Wires all three rows before any data arrives, so a row with no user can still be tapped
     * until it is removed; followUser's size check covers that case.
     */
    private void setupUserRecommendRowAction() {
        for(int i = 0; i < user_recommend_rows.length; ++i) {
            TableRow row = (TableRow) headerView.findViewById(user_recommend_rows[i]);
            row.setClickable(true);
            row.setOnClickListener(this);

            Button button = (Button) headerView.findViewById(user_recommend_follow_buttons[i]);
            button.setClickable(true);
            button.setOnClickListener(this);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tab_home, container, false);
        // Read and cast before anything else because the header, the adapter and the close handler
        // all use it.
        gridView = (HeaderGridView) view.findViewById(R.id.home_post_grid_view);
        if (savedInstanceState != null) {
            userRecommendClosed = savedInstanceState.getBoolean(HEADER_VIEW_CLOSED);
        }
        // A view can have only one parent, so progressView is added only when it is not attached
        // yet.
        if (progressView != null && progressView.getParent() == null) {
            FrameLayout frame = (FrameLayout) view;
            frame.addView(progressView);
        }

        refreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.home_grid_refresh_layout);
        refreshLayout.setOnRefreshListener(this);

        if (!userRecommendClosed) {
            // Inflated for every new view while the header is open, so its rows and buttons are
            // wired again each time.
            headerView = LayoutInflater.from(getContext()).inflate(R.layout.user_recommend_view, null);
            gridView.addHeaderView(headerView);
            headerView.findViewById(R.id.user_recommend_close).setOnClickListener(this);
            headerView.findViewById(R.id.user_recommend_viewall).setOnClickListener(this);
            setupUserRecommendRowAction();
        }

        // Until recommendations arrive, the header is shrunk to 1 pixel. When a recreated view
        // already has a list, the header is filled at once.
        if (recommendUserList == null) {
            // header view will not be displayed until recommendUserList is retrieved.
            if (headerView != null) {
                headerView.getLayoutParams().height = 1;
                headerView.requestLayout();
            }
        } else if (!userRecommendClosed) {
            setupRecommendUserView();
        }

        // A new adapter is created for every view, and the cached or last fetched mediaList is
        // shown right away.
        homePostImageAdapter = new HomePostImageAdapter(getContext(), this, gridView);
        gridView.setAdapter(homePostImageAdapter);

        if (mediaList != null) {
            homePostImageAdapter.updateData(mediaList);
        }

        // listen to wakeup
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(wakeupReceiver);
        // Each call makes a new receiver so that it refers to the current fragment instance.
        wakeupReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("xxx", "wake up - loadHomefeed");
                loadHomefeed();
            }
        };
        // Any local "application-wakeup-notification" broadcast reloads the feed. It is
        // dropped when the next view replaces it (just above) and in onDetach.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(wakeupReceiver,
                new IntentFilter("application-wakeup-notification"));

        return view;
    }

    @Override
    public void onClick(View v) {
        // Feed cell ids come before the header ids. Both the comment icon and the view-comments
        // link open the same comment screen.
        switch (v.getId()) {
            case R.id.home_post_cell_profile:
                viewUser(v);
                break;
            case R.id.home_post_cell_like:
                likeClick(v);
                break;
            case R.id.home_post_cell_comment:
                commentClick(v);
                break;
            case R.id.home_post_cell_forward:
                forwardPhoto(v);
                break;
            case R.id.home_post_cell_more:
                moreClick(v);
                break;
            case R.id.home_post_cell_view_comment:
                commentClick(v);
                break;
            case R.id.home_post_cell_view_liker:
                viewLiker(v);
                break;
            case R.id.user_recommend_close:
                // The flag keeps the header away when the view is recreated; invalidateViews
                // redraws the grid without it.
                userRecommendClosed = true;
                gridView.removeHeaderView(headerView);
                gridView.invalidateViews();
                break;
            case R.id.recommend_user_view_r0:
            case R.id.recommend_user_view_r1:
            case R.id.recommend_user_view_r2:
                viewRecommendUser(v);
                break;
            case R.id.user_recommend_r0_follow:
            case R.id.user_recommend_r1_follow:
            case R.id.user_recommend_r2_follow:
                followUser(v);
                break;
            case R.id.user_recommend_viewall:
                viewAllUsers();
                break;
            default:
                break;
        }
    }

    private void followUser(View v) {
        // The tag is the row's list index. An index past the end of the list, meaning a row with
        // no user, only shows an error toast.
        int index = (Integer) v.getTag();
        if (index >= recommendUserList.size()) {
            Toast.makeText(getContext(), R.string.follow_fail_error, Toast.LENGTH_SHORT).show();
            return;
        }

        Button button = (Button) v;
        final UserProfile user = recommendUserList.get(index);

        FollowUserTask followUserTask = new FollowUserTask(getContext());
        followUserTask.setFromUserid(Globals.USER.userid);
        followUserTask.setToUserid(user.userid);
        // A user who is already followed gets an unfollow request, and one who is not gets a
        // follow request.
        followUserTask.setUnfollow(user.followed);
        // followDirection records the direction: 0 means unfollow, 1 means follow. The field is shared,
        // so a second tap before the reply changes how the first reply is counted.
        followDirection = user.followed == true ? 0 : 1;

        followUserTask.setListener(new FollowUserTask.TaskListener() {
            @Override
            public void onSuccess() {
                // A successful reply changes the global followingCount by one in the recorded
                // direction, then reloads the feed because the set of followed users changed.
                if (followDirection == 0) {
                    Globals.USER.followingCount--;
                } else {
                    Globals.USER.followingCount++;
                }

                loadHomefeed();
            }

            @Override
            public void onFailure() {
                Toast.makeText(getContext(), followDirection == 0?R.string.unfollow_error: R.string.follow_error, Toast.LENGTH_SHORT).show();
            }
        });
        // The task runs asynchronously, so the flag and the label below change before any reply
        // arrives.
        followUserTask.execute((Void)null);

        // The button label switches at once to the next action, without waiting for the server.
        user.followed = !user.followed;
        if(user.followed) {
            button.setText(R.string.unfollow);
        } else {
            button.setText(R.string.follow);
        }
    }

    private void viewRecommendUser(View v) {
        Intent intent = new Intent(getContext(), ProfileViewActivity.class);
        int index = (Integer) v.getTag();
        // user_index and return_result let the profile screen report a follow change, which
        // onActivityResult reads under user_index and followed.
        intent.putExtra("userid", recommendUserList.get(index).userid);
        intent.putExtra("hideEdit", true);
        intent.putExtra("user_index", index);
        intent.putExtra("return_result", true);
        startActivityForResult(intent, VIEW_RECOMMEND_USER_CODE);
    }

    private void viewAllUsers() {
        Intent intent = new Intent(getContext(), UserViewActivity.class);
        intent.putExtra("user_type", UserViewActivity.USER_TYPE_PROVIDED);
        // Passes the whole recommendation list, not just the three rows shown; the reply is read
        // as user_followed.
        intent.putParcelableArrayListExtra("user_list", recommendUserList);
        intent.putExtra("request_code", VIEW_ALL_RECOMMEND_USER_CODE);
        startActivityForResult(intent, VIEW_ALL_RECOMMEND_USER_CODE);
    }

    private void viewUser(View v) {
        Intent intent = new Intent(getContext(), ProfileViewActivity.class);
        int index = (Integer) v.getTag();
        // The tag is the cell's position in homePostImageAdapter, and the post author's id is
        // taken from the Media there.
        intent.putExtra("userid", ((Media) homePostImageAdapter.getItem(index)).user.userid);
        intent.putExtra("hideEdit", true);
        startActivity(intent);
    }

    private void viewLiker(View v) {
        Intent intent = new Intent(getContext(), UserViewActivity.class);
        intent.putExtra("user_type", UserViewActivity.USER_TYPE_MEDIA_LIKE);
        int index = (Integer) v.getTag();
        intent.putExtra("media_id", ((Media) homePostImageAdapter.getItem(index)).id);
        intent.putExtra("title", getContext().getResources().getString(R.string.liker_view_title));
        startActivity(intent);
    }

    private void forwardPhoto(View view) {
        Media media = (Media) homePostImageAdapter.getItem((Integer) view.getTag());
        Intent intent = new Intent(getContext(), PhotoForwardActivity.class);
        intent.putExtra("media", (Parcelable) media);
        startActivity(intent);
    }

    private void commentClick(View view) {
        Media media = (Media) homePostImageAdapter.getItem((Integer) view.getTag());
        Intent intent = new Intent(getContext(), CommentViewActivity.class);
        intent.putExtra("media_id", media.id);
        intent.putExtra("media_userid", media.user.userid);
        // cell_index comes back in the result so onActivityResult can update the comment count of
        // the right cell.
        intent.putExtra("cell_index", ((Integer) view.getTag()).intValue());
        startActivityForResult(intent, COMMENT_ACTIVITY_CODE);
    }

    private void moreClick(View view) {
        MoreDialogFragment moreDialogFragment = new MoreDialogFragment();
        Bundle args = new Bundle();
        // The dialog receives the Media as a Parcelable in its arguments.
        Media media = (Media) homePostImageAdapter.getItem((Integer) view.getTag());
        args.putParcelable("media", media);
        moreDialogFragment.setArguments(args);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        moreDialogFragment.show(fm, "more_popup_diaglog");
    }

    private void likeClick(View view) {
        ImageButton likeButton = (ImageButton) view;
        Media media = (Media) homePostImageAdapter.getItem((Integer) view.getTag());
        // The task is started before liked flips, so it is given the Media in its state from
        // before the tap.
        LikeMediaTask.likeMedia(media, getContext());
        // Updates the UI at once. Example: liked false with likeCount 4 becomes liked true with 5
        // and the pressed icon; a second tap returns it to 4.
        media.liked = !media.liked;
        if (media.liked) {
            media.likeCount++;
            likeButton.setImageResource(R.drawable.feed_like_icon_pressed);
        } else {
            likeButton.setImageResource(R.drawable.feed_like_icon);
            media.likeCount--;
        }
        // Redraws only the count of this cell, using the same tag position.
        homePostImageAdapter.updateLikeCount((Integer) view.getTag());
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The host activity must implement the listener; if it does not, attaching fails with
            // a message naming the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    private BroadcastReceiver wakeupReceiver;

    @Override
    public void onDetach() {
        super.onDetach();
        // Stops wake-up broadcasts from calling loadHomefeed once the fragment has no host.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(wakeupReceiver);
        wakeupReceiver = null;
        mListener = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A screen that returns no data, for example when it was cancelled, changes nothing.
        if (data == null) {
            return;
        }
        if (requestCode == VIEW_RECOMMEND_USER_CODE) {
            int index = data.getIntExtra("user_index", -1);
            // A missing user_index is read as -1 and fails this check, as does any index past the
            // list's end.
            if (index >= 0 && index < recommendUserList.size()) {
                UserProfile user = recommendUserList.get(index);
                // When the extra is missing, the default is the current value, so there is no
                // change and nothing is updated.
                boolean followed = data.getBooleanExtra("followed", user.followed);
                if (followed != user.followed) {
                    user.followed = followed;
                    // Only the first three users have a button in the header, so other indexes
                    // update just the list entry.
                    if (index < 3) {
                        Button button = (Button) headerView.findViewById(user_recommend_follow_buttons[index]);
                        if (button != null) {
                            button.setText(user.followed?R.string.unfollow:R.string.follow);
                        }
                    }

                    // The feed is reloaded only after a new follow; an unfollow from the profile
                    // screen keeps the current feed.
                    if (user.followed) {
                        loadHomefeed();
                    }
                }
            }
        } else if(requestCode == VIEW_ALL_RECOMMEND_USER_CODE) {
            // A missing extra counts as no follow, so the feed is not reloaded.
            boolean userFollowed = data.getBooleanExtra("user_followed", false);
            if (userFollowed) {
                loadHomefeed();
            }
        } else if(requestCode == COMMENT_ACTIVITY_CODE) {
            // Defaults are a change of 0 comments and a cell index of -1, and both are passed to
            // the adapter as they are.
            int commentDeltaCount = data.getIntExtra("comment_delta_count", 0);
            int cellIndex = data.getIntExtra("cell_index", -1);
            homePostImageAdapter.updateCommentCount(cellIndex, commentDeltaCount);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

    @Override
    public void onRefresh() {
        // A pull-to-refresh while a load is running is absorbed by the guard in loadHomefeed.
        loadHomefeed();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if (homePostImageAdapter != null) {
            // Stops pending picture loads for cells whose views are being destroyed.
            homePostImageAdapter.cancelAllImageRequests();
        }
    }

    // turns @mentions and #tags into clickable, colored spans
    public static void makeEntityLinks(SpannableStringBuilder sb, Context context) {
        // Scans a plain copy of the text so the positions match sb while spans are being added.
        String caption = sb.toString();
        for (int i = 0; i < caption.length(); ++i) {
            if (caption.charAt(i) == '@' || caption.charAt(i) == '#') {
                int index = i + 1;
                // A token runs from the @ or # to the next space, semicolon, period, newline,
                // carriage return or slash, or to the end of the text. Another @ or # does not end
                // it, so "#a#b" becomes one span.
                while (index < caption.length() && caption.charAt(index) != ' ' && caption.charAt(index)!= ';' &&
                        caption.charAt(index) !='.' && caption.charAt(index)!='\n' && caption.charAt(index)!='\r'  &&
                        caption.charAt(index)!='/'){
                    index++;
                }
                // A lone @ or # with a terminator right after it, as in "@ ", gets no span.
                if (index != i+1) {
                    // Example: "hi @ann.x" finds @ at 3, stops at the period at 7, and spans
                    // "@ann" over 3 to 7 with a click span and blue text.
                    sb.setSpan(new EntityClickableSpan(context, caption.substring(i, index)), i, index, 0);
                    sb.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.colorBlue)), i, index, 0);
                    // Combined with the loop's ++i, the scan resumes one character past the
                    // terminator, which is never a marker.
                    i = index;
                }
            }
        }
    }

    // truncates the caption to three lines with a "read more" link unless in full mode
    public static void makeTextViewResizable(final TextView tv, final Media media, final Context context) {
        // The full caption is set with entity links first, so that the TextView can measure how
        // many lines it takes.
        SpannableStringBuilder sbb = new SpannableStringBuilder(media.caption);
        makeEntityLinks(sbb, context);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setText(sbb, TextView.BufferType.SPANNABLE);

        // Posts expanded through the read more link keep the full caption.
        if (media.fullMode) {
            return;
        }

        final String expandText = context.getResources().getString(R.string.read_more);
        final int expandTextLen = expandText.getBytes().length;
        // When the view is already laid out and reports three or more lines, the caption is cut at
        // once. Otherwise the else branch waits for layout.
        if (tv.getLineCount() >= 3) {
            int lineEndIndex = tv.getLayout().getLineEnd(2);
            // Keeps text up to the end of the third line, minus room for "..." and the label.
            // Example: line end 120, label byte length 9 gives subSequence(0, 108), then "..." and
            // the label take it to 120 chars. A line end smaller than the label plus three keeps
            // no text before "...".
            String truncatedText = tv.getText().subSequence(0, Math.max(0, lineEndIndex-expandTextLen - "...".length())) + "..." + expandText;
            // Finds the label so that only it gets the expand click span and the blue colour.
            int index = truncatedText.lastIndexOf(expandText);

            MyClickableSpan clickableSpan = new MyClickableSpan(tv, media, context);
            SpannableStringBuilder sb = new SpannableStringBuilder(truncatedText);
            sb.setSpan(clickableSpan, index, expandText.length()+index, 0);
            sb.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.colorBlue)), index,expandText.length()+index, 0);
            // Entity links are applied again because the new builder starts from plain text
            // without spans.
            makeEntityLinks(sb, context);
            // The tag keeps the full caption on the view.
            tv.setTag(media.caption);
            tv.setMovementMethod(LinkMovementMethod.getInstance());
            tv.setText(sb, TextView.BufferType.SPANNABLE);
        } else {
            // The line count may be 0 because the view has not been laid out yet. The listener
            // runs the same cut after the next layout pass.
            ViewTreeObserver vto = tv.getViewTreeObserver();
            vto.addOnGlobalLayoutListener (new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    ViewTreeObserver obs = tv.getViewTreeObserver();
                    // Removed first so that the cut runs once and setText's own relayout does not
                    // start it again.
                    obs.removeGlobalOnLayoutListener(this);
                    // A caption that still takes fewer than three lines after layout stays whole.
                    if (tv.getLineCount() >= 3) {
                        int lineEndIndex = tv.getLayout().getLineEnd(2);
                        String truncatedText = tv.getText().subSequence(0, Math.max(0, lineEndIndex-expandTextLen - "...".length())) + "..." + expandText;
                        int index = truncatedText.lastIndexOf(expandText);
                        MyClickableSpan clickableSpan = new MyClickableSpan(tv, media, context);
                        SpannableStringBuilder sb = new SpannableStringBuilder(truncatedText);
                        sb.setSpan(clickableSpan, index, expandText.length()+index, 0);
                        sb.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.colorBlue)), index,expandText.length()+index, 0);
                        makeEntityLinks(sb, context);
                        tv.setTag(media.caption);
                        tv.setMovementMethod(LinkMovementMethod.getInstance());
                        tv.setText(sb, TextView.BufferType.SPANNABLE);
                    }
                }
            });
        }
    }
}
