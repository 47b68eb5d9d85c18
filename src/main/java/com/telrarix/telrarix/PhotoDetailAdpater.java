/*
 * Pages through a list of media and builds each page's cell with an image view sized to keep the
 * photo's aspect ratio on screen, then loads it with Picasso. All image views share one gesture
 * detector. Each touch records the touched page from the view's tag before the detector runs, so a
 * double tap likes that page's media and a single tap toggles a hide-controls flag. Both results
 * go to a listener held by weak reference, so the caller must keep its own reference. The tap
 * handlers read that reference without a null check, so setListener must be called before any tap.
 */
package com.telrarix.telrarix;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v4.view.GestureDetectorCompat;
import android.support.v4.view.PagerAdapter;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.telrarix.telrarix.Object.Media;
import com.telrarix.telrarix.task.LikeMediaTask;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * Paging adpater for photo detail display
 * Display - multiple edit cell and handles double and single touch event.
 */

public class PhotoDetailAdpater extends PagerAdapter implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {
    private List<Media> mediaList;
    private Context context;
    /**
     * Page index of the last touched image, -1 until the first touch; onDoubleTap uses it to pick
     * the media.
     */
    private int currentTouchPosition = -1;
    /**
     * One flag for the whole pager, not per page; each confirmed single tap flips it.
     */
    private boolean hideControl = false;
    private WeakReference<AdapterListener> listener;
    private GestureDetectorCompat tapDetector;

    public PhotoDetailAdpater(Context context, List<Media> mediaList) {
        this.mediaList = mediaList;
        this.context = context;
        // The adapter is both the gesture and the double-tap listener, so single taps reach
        // onSingleTapConfirmed only when no second tap follows.
        tapDetector = new GestureDetectorCompat(context, this);
        tapDetector.setOnDoubleTapListener(this);
    }

    public void setMediaList(List<Media> mediaList) {
        this.mediaList = mediaList;
        // Stores the given list itself and asks the pager to refresh; getCount then reports the
        // new size.
        notifyDataSetChanged();
    }

    public Media getMedia(int position) {
        return mediaList == null || position < 0 || position >= mediaList.size() ? null : mediaList.get(position);
    }

    @Override
    public int getCount() {
        return mediaList == null ? 0 : mediaList.size();
    }

    public void setListener(AdapterListener listener) {
        this.listener = new WeakReference<>(listener);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The same cell view is added to the container and returned as the page key, which
        // isViewFromObject and destroyItem depend on.
        View cell = LayoutInflater.from(context).inflate(R.layout.activity_photo_edit_cell, null);
        cell.setTag(position);
        ImageView imageView = (ImageView) cell.findViewById(R.id.photo_edit_cell_imageview);

        int width, height;
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        Media media = mediaList.get(position);
        // Float division gives width over height: a 1200x800 photo gives 1.5.
        float ratio = media.imgWidth / (float) media.imgHeight;
        height = dm.heightPixels;
        int maxHeight = dm.heightPixels;
        // For a wide photo, landscape orientation starts from the screen height and scales the
        // width by ratio. Portrait starts from the screen width: on a 1080x1920 screen a 1200x800
        // photo gets 1080x720.
        if (media.imgWidth > media.imgHeight) {
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                width = dm.heightPixels;
                height = width;
                width = (int) (width * ratio);
            } else {
                width = dm.widthPixels;
                height = (int) (width / ratio);
            }
        } else {
            // For a tall or square photo, the height starts at the screen height, or at the screen
            // height minus 40 dp in portrait, which also becomes maxHeight. The width is then
            // height times ratio.
            if (context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                height = dm.heightPixels;
                width = height;
            } else {
                maxHeight = dm.heightPixels - (int) (Utils.pxFromDp(context, 40));
                height = maxHeight;
                width = height;
            }
            width = (int) (height * ratio);
        }

        // Clamped to the screen width first and then to maxHeight, each step rescaling the other
        // side by ratio. Example: a 1920x1080 landscape screen and a 4000x1000 photo (ratio 4)
        // start at 4320x1080 and become 1920x480.
        if (width > dm.widthPixels) {
            width = dm.widthPixels;
            height = (int) (width / ratio);
        }
        if (height > maxHeight) {
            height = maxHeight;
            width = (int) (height * ratio);
        }

        // The tag tells the shared touch listener which page this image belongs to.
        imageView.setTag(position);
        imageView.getLayoutParams().width = width;
        imageView.getLayoutParams().height = height;
        imageView.requestLayout();

        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Recorded before the detector runs, because onDoubleTap is called from inside
                // onTouchEvent and reads this value at once.
                currentTouchPosition = (int) v.getTag();
                return !tapDetector.onTouchEvent(event);
            }
        });

        Picasso.with(context)
                .load(media.url)
                .into(imageView);

        container.addView(cell);
        return cell;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event) {
        hideControl = !hideControl;
        if (listener.get() != null) {
            listener.get().hideControl(hideControl);
        }
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent event) {
        // getMedia returns null if no image has been touched yet, which is a currentTouchPosition
        // of -1, or if the touched page is left over from a longer list; the tap is then ignored.
        Media media = getMedia(currentTouchPosition);
        if (media == null) {
            return true;
        }
        // The media goes to the like task before liked and likeCount change here; the count then
        // moves with the flag, so liking at 10 gives 11 and unliking gives 9.
        LikeMediaTask.likeMedia(media, context);
        media.liked = !media.liked;
        if (media.liked) {
            media.likeCount += 1;
        } else {
            media.likeCount -= 1;
        }
        // The listener gets the touched page index rather than the media, after its like state has
        // already changed.
        if (listener.get() != null) {
            listener.get().likeMedia(currentTouchPosition);
        }
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return true;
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
        return false;
    }

    /**
     * Implemented by the pager's host: hideControl gets the toggled flag after each single tap,
     * and likeMedia gets the index of a page after a double tap changes its like state.
     */
    public interface AdapterListener {
        void hideControl(boolean hide);
        void likeMedia(int currentPosition);
    }
}
