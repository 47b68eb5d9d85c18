/*
 * Shows the user's favorited media in a grid, loading 50 items at a time from FetchFavMediaTask.
 * Each page starts at the adapter's current count, so results are appended in order. An upward
 * fling while the last item is visible asks for the next page. loadMedia is guarded by
 * loadInProgress and by a 10 second gap since the last load finished, whether it succeeded or
 * failed.
 */
package com.telrarix.telrarix;

import android.os.Bundle;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import com.telrarix.telrarix.Object.Media;
import com.telrarix.telrarix.externals.HeaderGridView;
import com.telrarix.telrarix.task.FetchFavMediaTask;

import java.util.List;

public class FavoriteMediaViewActivity extends AppCompatActivity implements View.OnClickListener, GestureDetector.OnGestureListener {

    private static final int COMMENT_ACTIVITY_CODE = 1000;

    private GestureDetectorCompat gestureDetector;
    private HeaderGridView gridView;
    private ProfilePostImageAdapter profilePostImageAdapter;
    private View progressView;
    /**
     * Set while a fetch runs so a second fling cannot start an overlapping request.
     */
    private boolean loadInProgress = false;
    /**
     * Finish time of the last fetch; starting at 0 lets the first load pass the 10 second check.
     */
    private long lastLoadTime = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_favorite_media_view);

        Utils.setupStatusBar(this);

        gridView = (HeaderGridView)findViewById(R.id.favorite_media_grid_view);
        profilePostImageAdapter = new ProfilePostImageAdapter(getApplicationContext(), this, gridView);
        profilePostImageAdapter.setGridView(true);
        gridView.setAdapter(profilePostImageAdapter);

        progressView = Utils.createProgressView(getApplicationContext());
        ViewGroup viewGrp = (ViewGroup) ((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);
        viewGrp.addView(progressView);

        gestureDetector = new GestureDetectorCompat(getApplicationContext(), this);
        // The gesture detector only watches; returning false lets the grid keep its own scrolling
        // and clicks.
        gridView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        loadMedia();
    }

    private void loadMedia() {
        if (loadInProgress) {
            return;
        }

        loadInProgress = true;

        long curr = System.currentTimeMillis();
        // A new page is fetched only if more than 10000 ms have passed since the last fetch ended;
        // e.g. a fling 4 seconds after a load does nothing.
        if (curr - lastLoadTime > 10000) {
            progressView.setVisibility(View.VISIBLE);
        } else {
            loadInProgress = false;
            return;
        }

        FetchFavMediaTask favMediaTask = new FetchFavMediaTask(getApplicationContext());
        // The start offset is the number of items already shown, e.g. 50 after the first page.
        favMediaTask.setStart(profilePostImageAdapter.getCount());
        favMediaTask.setCount(50);
        favMediaTask.setListener(new FetchFavMediaTask.TaskListener() {
            @Override
            public void onSuccess(List<Media> medias) {
                if (medias != null) {
                    profilePostImageAdapter.updateData(medias, true);
                }
                progressView.setVisibility(View.INVISIBLE);
                loadInProgress = false;
                lastLoadTime = System.currentTimeMillis();
            }

            @Override
            public void onFailure() {
                progressView.setVisibility(View.INVISIBLE);
                loadInProgress = false;

                Toast.makeText(
                        getApplicationContext(),
                        R.string.failed_to_fetch_media,
                        Toast.LENGTH_SHORT
                ).show();

                // Failures also restart the 10 second wait, so repeated flings do not retry at
                // once.
                lastLoadTime = System.currentTimeMillis();
            }
        });

        favMediaTask.execute((Void)null);
    }

    public void goBack(View view) {
        finish();
    }


    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Stops pending image loads for the grid when the window goes away.
        if (profilePostImageAdapter != null) {
            profilePostImageAdapter.cancelAllImageRequests();
        }
    }

    @Override
    public void onClick(View v) {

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
        boolean res = false;

        final int SWIPE_VELOCITY_THRESHOLD = 1000;

        // Either event can be null, and then the fling is ignored.
        if (e1 == null || e2 == null) {
            return res;
        }

        final float distanceY = e2.getY() - e1.getY();
        final float distanceX = e2.getX() - e1.getX();

        // Negative Y velocity means the finger moved up; only flings faster than 1000 pixels per
        // second count.
        if (velocityY < 0 && Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) { /* up */
            int firstItemIndex = gridView.getFirstVisiblePosition();
            int lastItemIndex = gridView.getLastVisiblePosition();
            int count = profilePostImageAdapter.getCount();

            // Loads only at the end of the grid; e.g. with 50 items, last visible position 49
            // triggers a load starting at 50.
            if (gridView.getLastVisiblePosition() == profilePostImageAdapter.getCount() - 1) {
                loadMedia();
            }

            res = true;
        }

        return res;
    }
}
