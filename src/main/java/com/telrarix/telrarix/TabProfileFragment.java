/*
 * Shows the signed-in user's profile: a header with their details and a grid or list of their
 * posts, fetched in pages of 50. onCreate reads a cached post list from a private file into
 * Globals.mediaList and then starts refreshProfile. A successful refresh replaces that global
 * list, hands it to the adapter and writes a copy back to the cache on a background task.
 * onCreateView builds the header and grid and binds the adapter to whatever list Globals holds at
 * that moment. Taps on header and cell buttons all arrive in onClick, and results from the
 * comment, edit and setting screens come back through onActivityResult, keyed by the request
 * codes. An upward fling at the end of the grid calls loadMore, which shares the loadingInProgress
 * flag with refreshProfile, so only one fetch runs at a time.
 */
package com.telrarix.telrarix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.telrarix.telrarix.Object.Media;
import com.telrarix.telrarix.externals.HeaderGridView;
import com.telrarix.telrarix.setting.SettingActivity;
import com.telrarix.telrarix.task.DeleteMediaTask;
import com.telrarix.telrarix.task.FetchMediaTask;
import com.telrarix.telrarix.task.LikeMediaTask;
import com.telrarix.telrarix.task.RemoteFetchTask;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link TabProfileFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link TabProfileFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TabProfileFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, GestureDetector.OnGestureListener {
    /**
     * Receives the grid's touch events from the listener set in onCreateView and calls this
     * fragment's gesture callbacks; of these, only onFling does anything.
     */
    private GestureDetectorCompat gestureDetector;
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    /**
     * Keys under which newInstance stores its two strings in the argument bundle; onCreate reads
     * them back into mParam1 and mParam2.
     */
    private static final String ARG_PARAM2 = "param2";

    private float lastOffset = 0;
    /**
     * Offset of the next page. Each successful fetch sets it from the position the task reports,
     * and loadMore passes it as the start.
     */
    private int media_position = 0;

    /**
     * Created once in onCreate and kept across view re-creations. It is shown while a fetch or a
     * delete runs.
     */
    private RelativeLayout progressView = null;
    private SwipeRefreshLayout refreshLayout = null;
    /**
     * True while a refresh or load-more fetch is outstanding. Both refreshProfile and loadMore
     * return early while it is set.
     */
    private boolean loadingInProgress = false;
    private boolean savingInProgress = false;
    /**
     * Time in milliseconds at which the last load-more ended, whether it succeeded or failed.
     * refreshProfile never updates it.
     */
    private long lastLoadTime = 0;


    private String mParam1;
    private String mParam2;

    private OnFragmentInteractionListener mListener;
    private HeaderGridView gridView;
    private ProfilePostImageAdapter profilePostImageAdapter;
    private View headerView;

    /**
     * Request codes passed to startActivityForResult. onActivityResult compares against them to
     * decide which extras to read.
     */
    public static final int COMMENT_ACTIVITY_CODE = 3000;
    public final static int PHOTOEDIT_ACTIVITY_CODE = 4000;
    public final static int SETTING_ACTIVITY_CODE = 5000;

    /**
     * The framework re-creates fragments through this no-argument constructor, so any parameters
     * travel in the argument bundle set by newInstance.
     */
    public TabProfileFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment TabProfileFragment.
     */
    public static TabProfileFragment newInstance(String param1, String param2) {
        // The strings go into the argument bundle rather than fields, so they survive the fragment
        // being re-created.
        TabProfileFragment fragment = new TabProfileFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

        // The overlay is created here, before any view exists, because refreshProfile below
        // already shows it. onCreateView attaches it to the layout later.
        progressView = Utils.createProgressView(getContext());


        // read cached feed
        FileInputStream fis = null;
        try {
            // The cache file name comes from CONFIG.getCacheKey with the same key the save task
            // uses. Any failure, including a missing file on first start, is only logged, and
            // Globals.mediaList keeps its earlier value.
            fis = getContext().openFileInput(CONFIG.getCacheKey("profilefeed_v1"));
            ObjectInputStream is = new ObjectInputStream(fis);

            // Unchecked cast: the file holds whatever the save task in refreshProfile wrote, which
            // is a copy of the fetched media list.
            Globals.mediaList = (ArrayList<Media>)is.readObject();

            is.close();
            fis.close();

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("xxx", "Read profile feed failed.");
        } finally {
            if (fis != null) {
                try { fis.close(); } catch (IOException e) { }
            }
        }

        // The fetch starts in onCreate, so the cached list can be shown first and then replaced.
        // Its success callback uses profilePostImageAdapter, which is only created in
        // onCreateView.
        refreshProfile();
    }

    /**
     * Fetches the first page (start 0, count 50) and replaces the whole list. If a fetch is
     * already running, it only stops the pull-to-refresh spinner so the spinner does not stay on,
     * and then returns.
     */
    private void refreshProfile() {
        if (loadingInProgress) {
            if (refreshLayout != null && refreshLayout.isRefreshing()) {
                refreshLayout.setRefreshing(false);
            }
            return;
        }

        loadingInProgress = true;

        // A pull-to-refresh already shows its own spinner, so the overlay is shown only for other
        // callers, such as the first load from onCreate.
        if (refreshLayout != null && refreshLayout.isRefreshing()) {

        } else {
            progressView.setVisibility(View.VISIBLE);
        }

        FetchMediaTask fetchMediaTask = new FetchMediaTask(getContext());
        fetchMediaTask.setUser(Globals.USER);

        fetchMediaTask.setStart(0);
        fetchMediaTask.setCount(50);
        fetchMediaTask.setListener(new FetchMediaTask.TaskListener() {
            @Override
            public void onSuccess(final List<Media> mediaList, int position) {
                // The position the task reports becomes the start for the next loadMore.
                media_position = position;
                // The fetched page becomes the shared global list. A later onCreateView binds its
                // new adapter to this same list.
                Globals.mediaList = mediaList;

                loadingInProgress = false;

                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }

                if (progressView != null) {
                    progressView.setVisibility(View.INVISIBLE);
                }

                // A null list leaves the adapter showing its previous data, and the cache is not
                // written.
                if (mediaList != null) {
                    profilePostImageAdapter.setData(mediaList);
                }

                // At most one cache write runs at a time. The flag is cleared once a write ends,
                // whether it succeeded or failed.
                if (savingInProgress == false && mediaList != null) {

                    // save to cache
                    savingInProgress = true;
                    // A copy of the list this callback received is written, since load-more and
                    // delete change the adapter's list, which is Globals.mediaList, in place.
                    final ArrayList<Media> cacheList = new ArrayList<Media>(mediaList);
                    AsyncTask<Void, Void, Boolean> saveDataTask = new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Void... params) {
                            // save

                            FileOutputStream fos = null;
                            try {

                                // MODE_PRIVATE overwrites the earlier file, so the cache holds
                                // only the latest first page.
                                fos = getContext().openFileOutput(CONFIG.getCacheKey("profilefeed_v1"), Context.MODE_PRIVATE);
                                ObjectOutputStream os = new ObjectOutputStream(fos);
                                os.writeObject(cacheList);
                                os.close();
                                fos.close();

                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.d("xxx", "Failed to save to profile feed.");
                            } finally {
                                if (fos != null) {
                                    try { fos.close(); } catch (IOException e) { }
                                }
                                savingInProgress = false;
                            }

                            // The task returns true in every case, and nothing reads the result.
                            return true;
                        }
                    };
                    saveDataTask.execute();
                }
            }

            @Override
            public void onFailure() {
                // On failure the previous list stays shown, and media_position keeps its old
                // value.
                loadingInProgress = false;

                if (refreshLayout != null) {
                    refreshLayout.setRefreshing(false);
                }

                if (progressView != null) {
                    progressView.setVisibility(View.INVISIBLE);
                }
            }
        });
        fetchMediaTask.execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_tab_profile, container, false);

        gridView = (HeaderGridView)view.findViewById(R.id.profile_grid_view);
        // The header is inflated with no parent and added to the grid, so it scrolls with the
        // posts. It must be added before setAdapter is called further down.
        headerView = inflater.inflate(R.layout.activity_profile_view_header, null);
        gridView.addHeaderView(headerView);
        setupHeaderAction(headerView);

        // Besides the context and the grid, the adapter receives this fragment, whose onClick
        // handles the home_post_cell_* button IDs.
        profilePostImageAdapter = new ProfilePostImageAdapter(getContext(), this, gridView);
        profilePostImageAdapter.setHideEdit(false);

        // The list may already have been filled by the cache read in onCreate or by an earlier
        // fetch, so the adapter shows it at once.
        if (Globals.mediaList != null) {
            profilePostImageAdapter.setData(Globals.mediaList);
        }

        // A view can have only one parent, so the overlay is added only if it is not attached yet.
        // The cast relies on the root of fragment_tab_profile being a FrameLayout.
        if (progressView != null && progressView.getParent() == null) {
            ((FrameLayout)view).addView(progressView);
        }

        gridView.setAdapter(profilePostImageAdapter);
        setupLabels(headerView);

        // 下拉刷新
        refreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.tab_profile_refresh_layout);
        refreshLayout.setOnRefreshListener(this);

        gestureDetector = new GestureDetectorCompat(getContext(), this);
        // The listener returns false, so the grid still handles scrolling and item taps itself;
        // the detector only observes.
        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        // List mode starts out marked as selected. The list and grid click cases in onClick each
        // select their own button and clear the other.
        ImageButton button = (ImageButton)headerView.findViewById(R.id.profile_view_header_grid);
        button.setSelected(false);
        button = (ImageButton)headerView.findViewById(R.id.profile_view_header_list);
        button.setSelected(true);

        return view;
    }

    /**
     * Fills the header from Globals.USER. The follow counts are formatted by Utils.formatCount
     * with their unit strings. Picasso loads the avatar and cover only when their URLs are
     * non-empty; otherwise the layout's images stay.
     */
    private void setupLabels(View header) {
        TextView textView = (TextView)header.findViewById(R.id.profile_view_header_displayname);
        textView.setText(Globals.USER.displayName);
        textView = (TextView)header.findViewById(R.id.profile_view_header_handle);
        textView.setText("@" + Globals.USER.username);

        textView = (TextView)header.findViewById(R.id.profile_view_header_following);
        textView.setText(Utils.formatCount(Globals.USER.followingCount, getString(R.string.following_unit), getResources()));
        textView = (TextView)header.findViewById(R.id.profile_view_header_follower);
        textView.setText(Utils.formatCount(Globals.USER.followedCount, getString(R.string.follower_unit), getResources()));

        textView = (TextView)header.findViewById(R.id.profile_view_header_bio);
        textView.setText(Globals.USER.bio);

        if (Globals.USER.profileImageUrl.isEmpty() == false) {
            ImageView imageView = (ImageView)header.findViewById(R.id.profile_view_header_avatarimage);
            Picasso.with(getContext()).load(Globals.USER.profileImageUrl).into(imageView);
        }

        if (Globals.USER.coverImageUrl.isEmpty() == false) {
            ImageView imageView = (ImageView)header.findViewById(R.id.profile_view_header_coverimage);
            Picasso.with(getContext()).load(Globals.USER.coverImageUrl).into(imageView);
        }
    }

    /**
     * Sends header taps to onClick. The back and follow buttons are hidden, since this header
     * always shows Globals.USER.
     */
    private void setupHeaderAction(View header) {
        ImageButton button = (ImageButton) header.findViewById(R.id.profile_view_header_grid);
        button.setOnClickListener(this);
        button = (ImageButton) header.findViewById(R.id.profile_view_header_list);
        button.setOnClickListener(this);

        TextView textView = (TextView) header.findViewById(R.id.profile_view_header_following);
        textView.setOnClickListener(this);
        textView = (TextView) header.findViewById(R.id.profile_view_header_follower);
        textView.setOnClickListener(this);

        button = (ImageButton)header.findViewById(R.id.profile_view_header_setting);
        button.setOnClickListener(this);

        button = (ImageButton) header.findViewById(R.id.profile_view_header_back);
        button.setVisibility(View.INVISIBLE);
        Button followButton = (Button)header.findViewById(R.id.profile_view_header_follow);
        followButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Passes a Uri to the host activity. It does nothing after onDetach, which clears the
     * listener.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        try {
            // The host activity must implement OnFragmentInteractionListener; otherwise attaching
            // fails with a ClassCastException that names the activity.
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onRefresh() {
        // 下拉刷新
        refreshProfile();
    }


    @Override
    public void onClick(View v) {
        // Header buttons are told apart by their IDs. The home_post_cell_* buttons carry their
        // cell index as an Integer tag, which each handler passes to getItem.
        switch (v.getId()) {
            case R.id.profile_view_header_setting: {
                Intent intent = new Intent(getContext(), SettingActivity.class);
                startActivityForResult(intent, SETTING_ACTIVITY_CODE);
                break;
            }
            case R.id.profile_view_header_following: {
                Intent followingIntent = new Intent(getContext(), UserManageActivity.class);
                // UserManageActivity receives user_type 2 from the following label and 3 from the
                // follower label.
                followingIntent.putExtra("user_type", 2);
                startActivity(followingIntent);

                break;
            }

            case R.id.profile_view_header_follower: {
                Intent followerIntent = new Intent(getContext(), UserManageActivity.class);
                followerIntent.putExtra("user_type", 3);
                startActivity(followerIntent);

                break;
            }

            // The adapter is told the new mode and then set on the grid again, so the grid
            // rebuilds every cell with the new layout. The background is light gray in list mode
            // and white in grid mode.
            case R.id.profile_view_header_list: {
                ImageButton button = (ImageButton) headerView.findViewById(R.id.profile_view_header_grid);
                button.setSelected(false);
                button = (ImageButton) v;
                button.setSelected(true);
                profilePostImageAdapter.setGridView(false);
                gridView.setBackgroundColor(getResources().getColor(R.color.colorLightGray));
                gridView.setAdapter(profilePostImageAdapter);
                gridView.invalidate();
                gridView.invalidateViews();
                profilePostImageAdapter.notifyDataSetChanged();
                break;
            }

            case R.id.profile_view_header_grid: {
                ImageButton button = (ImageButton) headerView.findViewById(R.id.profile_view_header_list);
                button.setSelected(false);
                button = (ImageButton) v;
                button.setSelected(true);
                profilePostImageAdapter.setGridView(true);
                gridView.setBackgroundColor(getResources().getColor(android.R.color.white));
                gridView.setAdapter(profilePostImageAdapter);
                gridView.invalidate();
                gridView.invalidateViews();
                profilePostImageAdapter.notifyDataSetChanged();
                break;
            }

            case R.id.home_post_cell_like: {
                likeClick(v);
                break;
            }

            case R.id.home_post_cell_comment: {
                commentClick(v);
                break;
            }

            case R.id.home_post_cell_forward: {
                forwardPhoto(v);
                break;
            }

            case R.id.home_post_cell_more: {
                moreClick(v);
                break;
            }

            case R.id.home_post_cell_delete: {
                deletePhoto(v);
                break;
            }

            case R.id.home_post_cell_edit: {
                editPhoto(v);
                break;
            }

            // The view-comment link opens the same comment screen as the comment button.
            case R.id.home_post_cell_view_comment: {
                commentClick(v);
                break;
            }

            case R.id.home_post_cell_view_liker: {
                viewLiker(v);
                break;
            }

            default:
                break;
        }
    }

    /**
     * Sends the post followed by its sub-media (media.mediaList) as a single list. The cell index
     * goes to PhotoEditActivity and comes back in onActivityResult, which updates that cell's
     * caption.
     */
    private void editPhoto(View v) {
        Media media = (Media)profilePostImageAdapter.getItem((int)v.getTag());
        ArrayList<Media> viewList = new ArrayList<Media>();
        viewList.add(media);
        if (media.mediaList != null) {
            for (Media m : media.mediaList) {
                viewList.add(m);
            }
        }

        Intent intent = new Intent(getContext(), PhotoEditActivity.class);
        intent.putParcelableArrayListExtra("photos", viewList);
        intent.putExtra("for_edit", true);
        intent.putExtra("cell_index", (int)v.getTag());
        startActivityForResult(intent, PHOTOEDIT_ACTIVITY_CODE);
    }

    private void deletePhoto(View v) {
        // The post is taken when the dialog opens. The list can change before the user confirms,
        // for example after a refresh, so its row is found again by id once it is deleted.
        final Media media = (Media)profilePostImageAdapter.getItem((int)v.getTag());
        new AlertDialog.Builder(getContext())
                .setTitle(R.string.delete_photo_confirm)
                .setNegativeButton(R.string.confirm_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .setPositiveButton(R.string.confirm_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        progressView.setVisibility(View.VISIBLE);

                        DeleteMediaTask deleteMediaTask = new DeleteMediaTask(getContext(), media.id);
                        deleteMediaTask.setBasicTaskListener(new RemoteFetchTask.BasicTaskListener() {
                            @Override
                            public void onSuccess(int errcode) {
                                progressView.setVisibility(View.INVISIBLE);
                                // Only errcode 0 removes the row; any other code shows the error
                                // toast and leaves the list unchanged.
                                if (errcode != 0) {
                                    Toast.makeText(getContext(), R.string.media_delete_error, Toast.LENGTH_SHORT).show();
                                } else {
                                    // Finds the row by id. For example, if a refresh moved the
                                    // post from index 5 to index 3 while the dialog was open, the
                                    // loop removes index 3. If no row matches, nothing is removed.
                                    for (int i = 0; i < profilePostImageAdapter.getCount(); i++) {
                                        if (((Media)profilePostImageAdapter.getItem(i)).id == media.id) {
                                            profilePostImageAdapter.removeMedia(i);
                                            break;
                                        }
                                    }
                                }
                            }

                            @Override
                            public void onFailure(int errcode) {
                                progressView.setVisibility(View.INVISIBLE);
                                Toast.makeText(getContext(), R.string.media_delete_error, Toast.LENGTH_SHORT).show();
                            }
                        });
                        deleteMediaTask.execute();


                    }
                })
                .create().show();
    }

    private void viewLiker(View v) {
        Intent intent = new Intent(getContext(), UserViewActivity.class);
        // The liker screen needs only the post id and the liker list type.
        intent.putExtra("media_id", ((Media)profilePostImageAdapter.getItem((int)v.getTag())).id);
        intent.putExtra("user_type", UserViewActivity.USER_TYPE_MEDIA_LIKE); // liker
        intent.putExtra("title", getContext().getResources().getString(R.string.liker_view_title));
        startActivity(intent);


    }

    private void forwardPhoto(View view) {
        Media media = (Media)profilePostImageAdapter.getItem((int)view.getTag());
        Intent intent = new Intent(getContext(), PhotoForwardActivity.class);
        // The cast picks the Parcelable overload of putExtra.
        intent.putExtra("media", (Parcelable) media);
        startActivity(intent);
    }

    private void commentClick(View view) {
        Media media = (Media)profilePostImageAdapter.getItem((int)view.getTag());
        // The comment screen gets the post id and owner id. The cell index comes back with
        // comment_delta_count so the right cell's count can be adjusted.
        Intent intent = new Intent(getContext(), CommentViewActivity.class);
        intent.putExtra("media_id", media.id);
        intent.putExtra("media_userid", media.user.userid);
        intent.putExtra("cell_index", (int)view.getTag());
        startActivityForResult(intent, COMMENT_ACTIVITY_CODE);
    }

    private void moreClick(View view) {
        // The post is passed to the dialog as a Parcelable argument, and the activity's fragment
        // manager shows it.
        MoreDialogFragment moreDialogFragment = new MoreDialogFragment();
        Bundle args = new Bundle();
        Media media = (Media)profilePostImageAdapter.getItem((int)view.getTag());
        args.putParcelable("media", media);
        moreDialogFragment.setArguments(args);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        moreDialogFragment.show(fm, "more_popup_diaglog");
    }

    /**
     * The like request is sent first, while the post still holds its old state. The local state is
     * then flipped without waiting for the server: a post with liked false and likeCount 4 becomes
     * liked true and 5, with the pressed icon, and the adapter refreshes that cell's count.
     */
    private void likeClick(View view) {
        ImageButton likeBtn = (ImageButton)view;
        Media media = (Media)profilePostImageAdapter.getItem((int)view.getTag());

        LikeMediaTask.likeMedia(media, getContext());

        media.liked = !media.liked;
        if (media.liked) {
            likeBtn.setImageResource(R.drawable.feed_like_icon_pressed);
            media.likeCount++;
        } else {
            likeBtn.setImageResource(R.drawable.feed_like_icon);
            media.likeCount--;
        }
        profilePostImageAdapter.updateLikeCount((int)view.getTag());
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // cancel all image request
        if (profilePostImageAdapter != null) {
            profilePostImageAdapter.cancelAllImageRequests();
        }
        // The progress view outlives this view, so it is taken off it; onCreateView adds it to the
        // next one.
        if (progressView != null && progressView.getParent() != null) {
            ((ViewGroup) progressView.getParent()).removeView(progressView);
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                 Intent data) {
        // A comment result adds the delta to the cell's comment count, with cell index defaulting
        // to -1. An edit result changes the caption only if a photo list and an index of 0 or more
        // came back. A settings result reloads the images only when photo_changed is true, but
        // always resets the bio, taking it from Globals.USERATTR rather than Globals.USER.
        if (requestCode == COMMENT_ACTIVITY_CODE) {
            int commentDeltaCount = data.getIntExtra("comment_delta_count", 0);
            int cellIndex = data.getIntExtra("cell_index", -1);
            profilePostImageAdapter.updateCommentCount(cellIndex, commentDeltaCount);
        } else if (requestCode == PHOTOEDIT_ACTIVITY_CODE) {
            ArrayList<Media> editMediaList = data.getParcelableArrayListExtra("photos");
            int cellIndex = data.getIntExtra("cell_index", -1);
            if (editMediaList != null && cellIndex >= 0) {
                profilePostImageAdapter.updateCaption(cellIndex, editMediaList);
            }
        } else if (requestCode == SETTING_ACTIVITY_CODE) {
            boolean photoChanged = data.getBooleanExtra("photo_changed", false);

            if (photoChanged) {
                if (Globals.USER.profileImageUrl.isEmpty() == false) {
                    ImageView imageView = (ImageView) headerView.findViewById(R.id.profile_view_header_avatarimage);
                    Picasso.with(getContext()).load(Globals.USER.profileImageUrl).into(imageView);
                }

                if (Globals.USER.coverImageUrl.isEmpty() == false) {
                    ImageView imageView = (ImageView) headerView.findViewById(R.id.profile_view_header_coverimage);
                    Picasso.with(getContext()).load(Globals.USER.coverImageUrl).into(imageView);
                }
            }

            TextView textView = (TextView)headerView.findViewById(R.id.profile_view_header_bio);
            textView.setText(Globals.USERATTR.bio);

        }
    }

    /**
     * Appends the next page, starting at media_position. It returns at once while any fetch runs,
     * or within CONFIG.MaxTimeBetweenLoad milliseconds of the last load-more ending. For example,
     * with a limit of 2000 ms and a load that ended at 10000, a call at 11500 is ignored.
     */
    private void loadMore() {
        if (loadingInProgress) {
            return;
        }

        long t0 = System.currentTimeMillis();
        if (t0 - lastLoadTime <= CONFIG.MaxTimeBetweenLoad) {
            return; // too close to last load
        }

        loadingInProgress = true;
        progressView.setVisibility(View.VISIBLE);

        FetchMediaTask fetchMediaTask = new FetchMediaTask(getContext());
        fetchMediaTask.setUser(Globals.USER);

        fetchMediaTask.setStart(media_position);
        fetchMediaTask.setCount(50);
        fetchMediaTask.setListener(new FetchMediaTask.TaskListener() {
            @Override
            public void onSuccess(List<Media> mediaList, int position) {
                media_position = position;
                if (progressView != null) {
                    progressView.setVisibility(View.INVISIBLE);
                }
                if (mediaList != null && mediaList.size() > 0) {
                    // updateData with true adds the page to the existing list. An empty page
                    // changes nothing in the adapter, though media_position is still updated.
                    profilePostImageAdapter.updateData(mediaList, true);
                }
                loadingInProgress = false;
                lastLoadTime = System.currentTimeMillis();
            }

            @Override
            public void onFailure() {
                loadingInProgress = false;
                progressView.setVisibility(View.INVISIBLE);
                // Setting the time on failure as well means a failed load is not retried until the
                // interval has passed.
                lastLoadTime = System.currentTimeMillis();

            }
        });
        fetchMediaTask.execute();
    }

    /**
     * This callback and the others up to onFling do nothing. Their return values only feed the
     * detector, whose result onTouch ignores.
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
     * An upward fling (negative velocityY) faster than 1000 pixels per second calls loadMore when
     * the grid's last visible position equals the adapter's count. Any fast upward fling returns
     * true, but the touch listener ignores the result.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean result = false;

        final int SWIPE_VELOCITY_THRESHOLD = 1000;
        // If either motion event is missing, no fling is handled.
        if (e1 == null || e2 == null) {
            return result;
        }

        float diffY = e2.getY() - e1.getY();
        float diffX = e2.getX() - e1.getX();

        // 向上滑动
        if (velocityY < 0 &&
                Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {

            int firstvis = gridView.getFirstVisiblePosition();
            int lastvis = gridView.getLastVisiblePosition();
            int total = profilePostImageAdapter.getCount();

            // reached the bottom, trigger load more
            if (gridView.getLastVisiblePosition() == profilePostImageAdapter.getCount()) {
                loadMore();
            }

            result = true;
        }

        return result;
    }


    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called by onButtonPressed with the Uri it was given.
         */
        void onFragmentInteraction(Uri uri);
    }
}
