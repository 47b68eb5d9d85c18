/*
 * Shows a grid of media items, starting with a discover feed that is restored from a private cache
 * file in onCreate and then replaced by a fresh first page of 50 items from the server, which is
 * cached again. An upward fling past the end of the grid pages in the next 50 through
 * loadMoreDiscoverFeed. Both loaders check and set the shared loadingInProgress flag, so only one
 * feed fetch runs at a time. Focusing the search box hides the friend-search button and empties
 * the grid, submitting a query fills it with results, and losing focus restores the discover feed.
 * The progress view lives as long as the fragment and is moved onto each new view hierarchy.
 */
package com.telrarix.telrarix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.SearchView;

import com.telrarix.telrarix.Object.Media;
import com.telrarix.telrarix.externals.HeaderGridView;
import com.telrarix.telrarix.task.DiscoverFeedTask;
import com.telrarix.telrarix.task.SearchMediaTask;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

public class TabExploreFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener, SearchView.OnQueryTextListener, GestureDetector.OnGestureListener, SwipeRefreshLayout.OnRefreshListener {
    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;

    private SearchView searchView;
    private ImageButton friendSearch;
    private ProfilePostImageAdapter profilePostImageAdapter;
    /**
     * Layout width read from the inflated button in onCreateView, kept so onFocusChange can
     * restore it after collapsing the button to zero width.
     */
    private int friendSearchButtonWidth = 0;
    /**
     * Built in onCreate rather than onCreateView, so it outlives any one view; onCreateView
     * attaches it and onDestroyView detaches it.
     */
    private RelativeLayout progressView = null;
    private SwipeRefreshLayout refreshLayout = null;
    /**
     * Set before a feed fetch starts and cleared in both its success and failure callbacks; while
     * set, refreshes and load-more requests are dropped.
     */
    private boolean loadingInProgress = false;
    private GestureDetectorCompat gestureDetector;
    /**
     * Null until the cache read or a fetch succeeds; the first-page load replaces it, while
     * load-more appends to it in place.
     */
    private List<Media> discoverFeed = null;
    /**
     * Set on the main thread when a cache write starts and cleared in the background task's
     * finally block; a first-page result that arrives during a write is shown but not cached.
     */
    private boolean savingInProgress = false;
    /**
     * Completion time of the last load-more, success or failure, compared with
     * CONFIG.MaxTimeBetweenLoad before another one may start.
     */
    private long lastLoadTime = 0;

    private OnFragmentInteractionListener mListener;

    public TabExploreFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment TabExploreFragment.
     */
    public static TabExploreFragment newInstance(String param1, String param2) {
        // Arguments go into a Bundle rather than fields, so the system can rebuild the fragment
        // with them through the empty constructor.
        TabExploreFragment fragment = new TabExploreFragment();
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

        //read from cache here
        FileInputStream fis = null;
        try {
            // Uses the same cache key that the save task in loadDiscoverFeed writes, so the last
            // feed shows before the network answers. Any failure, including a missing file on
            // first run, is only logged and leaves discoverFeed null.
            fis = getContext().openFileInput(CONFIG.getCacheKey("discoverfeed_v1"));
            ObjectInputStream is = new ObjectInputStream(fis);
            // Unchecked cast; the file is expected to hold the ArrayList serialized by the save
            // task.
            discoverFeed = (ArrayList<Media>) is.readObject();
            is.close();
            fis.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("xxx", "Read discover failed.");
        } finally {
            if (fis != null) {
                // Closes the stream when reading failed partway; after a successful read it is
                // already closed, and closing a FileInputStream again does nothing.
                try { fis.close(); } catch (IOException e) { }
            }
        }

        progressView = Utils.createProgressView(getContext());
        // The first page is requested on every creation, even when the cache supplied data, so
        // cached items get replaced by current ones.
        loadDiscoverFeed();
    }

    //reload the first page of the discover feed and cache it
    private void loadDiscoverFeed()
    {
        if(loadingInProgress)
        {
            // A refresh requested while another fetch runs is dropped, and the spinner is stopped
            // so the pull gesture does not keep showing a refresh that will not happen.
            if(refreshLayout != null && refreshLayout.isRefreshing())
            {
                refreshLayout.setRefreshing(false);
            }
            return;
        }
        loadingInProgress = true;
        DiscoverFeedTask discoverFeedTask = new DiscoverFeedTask(getContext());
        discoverFeedTask.setUserid(Globals.USER.userid);
        // Always starts at offset 0, because this load replaces the feed rather than extending it.
        discoverFeedTask.setStart(0);
        discoverFeedTask.setCount(50);

        discoverFeedTask.setListener(new DiscoverFeedTask.TaskListener() {
            @Override
            public void onSuccess(List<Media> mediaList) {
                progressView.setVisibility(View.INVISIBLE);
                loadingInProgress = false;
                refreshLayout.setRefreshing(false);
                // The new page replaces discoverFeed outright, so items added by earlier load-more
                // calls are dropped on refresh.
                discoverFeed = mediaList;
                profilePostImageAdapter.setData(mediaList);

                // Only one cache write runs at a time; the file always holds a single first page,
                // never the appended pages.
                if(savingInProgress == false) {
                    savingInProgress = true;
                    // A copy is written, since load-more appends to discoverFeed in place while
                    // the background thread may still be writing it.
                    final ArrayList<Media> cacheFeed = new ArrayList<Media>(mediaList);
                    AsyncTask<Void, Void, Boolean> saveDataTask = new AsyncTask<Void, Void, Boolean>() {
                        @Override
                        protected Boolean doInBackground(Void... params) {
                            FileOutputStream fos = null;
                            try {
                                fos = getContext().openFileOutput(CONFIG.getCacheKey("discoverfeed_v1"), Context.MODE_PRIVATE);
                                ObjectOutputStream os = new ObjectOutputStream(fos);
                                os.writeObject(cacheFeed);
                                os.close();
                                fos.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                                Log.d("xxx", "Failed to save to discover.");
                            } finally {
                                if (fos != null) {
                                    try { fos.close(); } catch (IOException e) { }
                                }
                                savingInProgress = false;
                            }
                            return true;
                        }
                    };
                    saveDataTask.execute((Void) null);
                }
            }

            @Override
            public void onFailure() {
                progressView.setVisibility(View.INVISIBLE);
                loadingInProgress = false;
                refreshLayout.setRefreshing(false);
            }
        });
        discoverFeedTask.execute((Void) null);
    }

    //load more of the discover feed
    private void loadMoreDiscoverFeed()
    {
        if(loadingInProgress)
        {
            return;
        }

        long t0 = System.currentTimeMillis();
        // Throttle: if the last load-more finished at time T, any fling up to and including T plus
        // CONFIG.MaxTimeBetweenLoad returns here without fetching.
        if(t0 - lastLoadTime <= CONFIG.MaxTimeBetweenLoad)
        {
            //we wait for 10 seconds before another load of more happens
            return;
        }

        loadingInProgress = true;
        progressView.setVisibility(View.VISIBLE);
        DiscoverFeedTask discoverFeedTask = new DiscoverFeedTask(getContext());
        discoverFeedTask.setUserid(Globals.USER.userid);
        // The offset is the current item count. For example, after one page of 50, the request
        // asks for 50 items starting at 50; with no feed it starts at 0.
        discoverFeedTask.setStart((discoverFeed == null) ? 0 : discoverFeed.size());
        discoverFeedTask.setCount(50);

        discoverFeedTask.setListener(new DiscoverFeedTask.TaskListener() {
            @Override
            public void onSuccess(List<Media> mediaList) {
                progressView.setVisibility(View.INVISIBLE);
                loadingInProgress = false;
                if(discoverFeed != null)
                {
                    // Appends in place to the list last given to the adapter, then passes it again
                    // below so the adapter takes up the new items.
                    discoverFeed.addAll(mediaList);
                    //there was previous media feed
                }
                else
                {
                    discoverFeed = mediaList;
                }

                profilePostImageAdapter.setData(discoverFeed);
                // The throttle clock restarts when results arrive, not when the request was sent,
                // so slow responses still get the full gap afterwards.
                lastLoadTime = System.currentTimeMillis();
            }

            @Override
            public void onFailure() {
                progressView.setVisibility(View.INVISIBLE);
                loadingInProgress = false;
                lastLoadTime = System.currentTimeMillis();
            }
        });
        discoverFeedTask.execute((Void) null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_tab_explore, container, false);

        //layout components
        searchView = (SearchView)v.findViewById(R.id.media_search);
        searchView.setQueryHint(getString(R.string.photo_search_hint));
        // Focus changes on the query field drive the switch between discover mode and search mode
        // in onFocusChange.
        searchView.setOnQueryTextFocusChangeListener(this);
        searchView.setOnClickListener(this);
        searchView.setOnSearchClickListener(this);
        searchView.setOnQueryTextListener(this);

        friendSearch = (ImageButton)v.findViewById(R.id.explore_friend_search);
        // Captured before any collapse, since onFocusChange later overwrites this same width with
        // 0.
        friendSearchButtonWidth = friendSearch.getLayoutParams().width;
        friendSearch.setOnClickListener(this);

        if(progressView != null)
        {
            // Added only when detached, because adding a view that already has a parent throws
            // IllegalStateException. The layout's root must be a RelativeLayout for this cast.
            if(progressView.getParent() == null) {
                ((RelativeLayout) v).addView(progressView);
            }
        }
        HeaderGridView mediaSearchResult = (HeaderGridView) v.findViewById(R.id.media_search_result_grid);
        profilePostImageAdapter = new ProfilePostImageAdapter(getContext(), this, mediaSearchResult);
        profilePostImageAdapter.setGridView(true);
        mediaSearchResult.setAdapter(profilePostImageAdapter);

        //touch gestures
        gestureDetector = new GestureDetectorCompat(getContext(), this);
        mediaSearchResult.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The detector only observes touches; returning false lets the grid still scroll
                // and handle item taps itself.
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        //refresh
        refreshLayout = (SwipeRefreshLayout)v.findViewById(R.id.tab_explore_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        // A cached or previously fetched feed is shown at once whenever the view is created again.
        if(discoverFeed != null)
        {
            profilePostImageAdapter.setData(discoverFeed);
        }
        return v;
    }

    @Override
    public void onClick(View v)
    {
        if(v.getId() == R.id.explore_friend_search)
        {
            //show the friend search screen
            Intent intent = new Intent(getContext(), FriendSearchActivity.class);
            startActivity(intent);
            return;
        }
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus)
    {
        if(hasFocus)
        {
            friendSearch.setVisibility(View.INVISIBLE);
            //collapse the space of the button while it is hidden
            friendSearch.getLayoutParams().width = 0;
            friendSearch.requestLayout();
            List<Media> emptyList = new ArrayList<Media>();
            // The grid stays empty while searching until a submitted query's results arrive.
            profilePostImageAdapter.setData(emptyList);
        }
        else
        {
            friendSearch.setVisibility(View.VISIBLE);
            friendSearch.getLayoutParams().width = friendSearchButtonWidth;
            friendSearch.requestLayout();
            // Leaving search restores the discover feed, or an empty grid if nothing has loaded
            // yet.
            profilePostImageAdapter.setData(discoverFeed != null ? discoverFeed : new ArrayList<Media>());
        }
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Returning false keeps the SearchView's default handling of typed text; nothing is
        // searched until submit.
        return false;
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        progressView.setVisibility(View.VISIBLE);
        SearchMediaTask searchMediaTask = new SearchMediaTask(getContext());
        searchMediaTask.setUserid(Globals.USER.userid);
        // Surrounding whitespace is trimmed, and only the first 50 results are requested; search
        // results are never paged.
        searchMediaTask.setQuery(query.trim());
        searchMediaTask.setStart(0);
        searchMediaTask.setCount(50);
        searchMediaTask.setListener(new SearchMediaTask.TaskListener() {
            @Override
            public void onSuccess(List<Media> mediaList) {
                progressView.setVisibility(View.INVISIBLE);
                // Results replace only the grid content, not discoverFeed, so losing focus brings
                // the discover feed back.
                profilePostImageAdapter.setData(mediaList);
            }

            @Override
            public void onFailure() {
                progressView.setVisibility(View.INVISIBLE);
            }
        });
        searchMediaTask.execute((Void)null);

        // Returning false lets the SearchView also carry out its default submit action.
        return false;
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
            // The host activity must implement the listener; otherwise attaching fails with a
            // ClassCastException that names the activity.
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped on detach so no callback reaches an activity the fragment has left.
        mListener = null;
    }

    @Override
    public void onRefresh()
    {
        // Pull-to-refresh reloads only the first page, under the same in-progress guard as the
        // initial load.
        loadDiscoverFeed();
    }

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

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean result = false;
        // GestureDetector reports velocity in pixels per second, so slower vertical flings never
        // trigger loading.
        final int SWIPE_VELOCITY_THRESHOLD = 1000;
        // Either event may be null, in which case the fling is ignored.
        if(e1 == null || e2 == null)
        {
            return false;
        }
        float diffY = e2.getY() - e1.getY();
        float diffX = e2.getX() - e1.getX();
        // Negative velocityY means the finger moved upward, scrolling the grid toward its end.
        if (velocityY < 0)
        {
            if (Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                result = true;
                //swipe up while the discover feed is showing
                if (friendSearch.getVisibility() == View.VISIBLE) {
                    if (profilePostImageAdapter.getMediaCursor() >= profilePostImageAdapter.getCount()) {
                        //do server fetch for discover stuff here
                        loadMoreDiscoverFeed();
                    }
                }
            }
        }
        return result;
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        if(profilePostImageAdapter != null)
        {
            // Cancels pending image loads for the grid being torn down.
            profilePostImageAdapter.cancelAllImageRequests();
        }
        // The progress view outlives this view, so it is taken off it; onCreateView adds it to the
        // next one.
        if(progressView != null && progressView.getParent() != null)
        {
            ((ViewGroup) progressView.getParent()).removeView(progressView);
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        // TODO: Update argument type and name
        void onFragmentInteraction(Uri uri);
    }
}
