/*
 * Feeds a grid of feed posts, one Media per row, showing the image sized to the screen width, the
 * author, caption, place, counts and like state. Each bind tags the image and the action buttons
 * with the row position: the buttons share one weakly held click listener, and touches on the
 * image go to a gesture detector whose callbacks read the position saved by the touch listener. A
 * single tap opens a detail screen with the post and its grouped media; a double tap toggles the
 * like and updates the visible row in place. The grid, also held weakly, is used to find a row's
 * on-screen view for count updates and to cancel pending image loads.
 */
package com.telrarix.telrarix;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.view.GestureDetectorCompat;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telrarix.telrarix.Object.Media;
import com.telrarix.telrarix.externals.HeaderGridView;
import com.telrarix.telrarix.task.LikeMediaTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class HomePostImageAdapter extends BaseAdapter
                                  implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener  {

    private Context mContext;
    /**
     * Weak references keep the adapter from holding the listener or the grid alive; each use
     * checks for null.
     */
    private WeakReference<View.OnClickListener> listenerRef;
    private WeakReference<HeaderGridView> gridViewRef;
    private List<Media> mediaList;

    /**
     * Row of the latest touch on a post image, set by the touch listener before the gesture
     * callbacks run; -1 until the first touch.
     */
    private int currentTouchPosition = -1;

    private GestureDetectorCompat tapDetector;

    public HomePostImageAdapter(Context c,
                                View.OnClickListener listener,
                                HeaderGridView gridView) {
        listenerRef = new WeakReference<View.OnClickListener>(listener);
        mContext = c;

        gridViewRef = new WeakReference<HeaderGridView>(gridView);
        mediaList = new ArrayList<>();

        // The adapter is both the gesture and the double-tap listener, so taps on any row image
        // land in the callbacks below.
        tapDetector = new GestureDetectorCompat(mContext, this);
        tapDetector.setOnDoubleTapListener(this);
    }

    /**
     * Replaces the list without notifying the view, unlike updateData.
     */
    public void setData(List<Media> data) {
        mediaList = data;
    }

    public void updateData(List<Media> data) {
        mediaList = data;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mediaList.size();
    }

    @Override
    public Object getItem(int position) {
        if (position >= 0 && position < mediaList.size()) {
            return mediaList.get(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View v = view;

        Media media = (Media) getItem(position);

        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        // Row height keeps the image's aspect ratio at full screen width, e.g. 1200x800 gives a
        // ratio of 1.5 and, on a 1080-pixel screen, a height of 720; a zero imgHeight yields a
        // height of 0.
        float ratio = (float) media.imgWidth / media.imgHeight;
        int screenWidth = dm.widthPixels;
        int calculatedHeight = (int) (screenWidth / ratio);

        if (view == null) {
            v = inflater.inflate(R.layout.home_post_cell, null);
        }

        // Hide buttons for edit and delete for post.
        ImageButton btn = (ImageButton) v.findViewById(R.id.home_post_cell_delete);
        btn.setVisibility(View.INVISIBLE);

        btn = (ImageButton) v.findViewById(R.id.home_post_cell_edit);
        btn.setVisibility(View.INVISIBLE);

        // The like icon is set from the post's liked flag on every bind, since a recycled row may
        // still show another post's icon.
        btn = (ImageButton) v.findViewById(R.id.home_post_cell_like);
        if (media.liked) {
            btn.setImageResource(R.drawable.feed_like_icon_pressed);
        } else {
            btn.setImageResource(R.drawable.feed_like_icon);
        }

        // Runs after inflation; it tags each action view with this position so the shared listener
        // can tell rows apart.
        setupButtonClickListener(v, position);

        ImageView imageView = (ImageView) v.findViewById(R.id.home_post_cell_image_view);
        imageView.getLayoutParams().height = calculatedHeight;
        imageView.getLayoutParams().width = screenWidth;
        imageView.requestLayout();

        TextView caption = (TextView) v.findViewById(R.id.home_post_cell_caption);
        // Caption text is filled in by TabHomeFragment.makeTextViewResizable from the media.
        TabHomeFragment.makeTextViewResizable(caption, media, mContext);

        TextView placeName = (TextView) v.findViewById(R.id.home_post_cell_placename);
        // Hidden by default and shown only for a non-empty place name, so a recycled row never
        // keeps an old name.
        placeName.setVisibility(View.GONE);
        if (media.placeName != null && !media.placeName.isEmpty()) {
            placeName.setVisibility(View.VISIBLE);
            placeName.setText(media.placeName);
        }

        View commentView = v.findViewById(R.id.home_post_cell_view_liker);
        // GONE for a zero count removes the liker and comment links from the layout, while the
        // count labels below use INVISIBLE and keep their space.
        commentView.setVisibility(media.likeCount > 0 ? View.VISIBLE : View.GONE);

        commentView = v.findViewById(R.id.home_post_cell_view_comment);
        commentView.setVisibility(media.commentCount > 0 ? View.VISIBLE : View.GONE);

        TextView textView = (TextView) v.findViewById(R.id.home_post_cell_when);
        textView.setText(Utils.prettyTime(media.created, mContext.getResources()));

        textView = (TextView) v.findViewById(R.id.home_post_cell_comment_count);
        if (media.commentCount > 0) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(Utils.formatCount(media.commentCount, "", mContext.getResources()));
        } else {
            textView.setVisibility(View.INVISIBLE);
        }

        textView = (TextView) v.findViewById(R.id.home_post_cell_like_count);
        if (media.likeCount > 0) {
            textView.setVisibility(View.VISIBLE);
            textView.setText(Utils.formatCount(media.likeCount, "", mContext.getResources()));
        } else {
            textView.setVisibility(View.INVISIBLE);
        }


        textView = (TextView) v.findViewById(R.id.home_post_cell_displayname);
        textView.setText(media.user.displayName);

        ImageView profile = (ImageView) v.findViewById(R.id.home_post_cell_profile);
        // A recycled row may still be loading the previous user's avatar.
        Picasso.with(mContext).cancelRequest(profile);
        profile.setImageResource(R.drawable.user_default_profile);
        if(!media.user.profileImageUrl.isEmpty()) {
            Picasso.with(mContext).load(media.user.profileImageUrl).into(profile);
        }

        ImageView access_lock = (ImageView) v.findViewById(R.id.home_post_cell_access_lock);
        // The lock shows only on the viewer's own posts whose access value is above zero.
        if (media.access > 0 && media.user.userid == Globals.USER.userid) {
            access_lock.setVisibility(View.VISIBLE);
        } else {
            access_lock.setVisibility(View.INVISIBLE);
        }

        ImageView multi_image = (ImageView) v.findViewById(R.id.home_post_cell_multi_image);
        multi_image.setVisibility(media.isGroup() ? View.VISIBLE : View.INVISIBLE);

        // Clears the old bitmap and cancels any pending load on this view before starting the new
        // one, so a recycled row does not show the previous post's image; the tag is the position
        // read back by the touch listener.
        imageView.setImageBitmap(null);
        imageView.setTag(position);
        Picasso.with(mContext).cancelRequest(imageView);
        Picasso.with(mContext).load(media.url)
                .into(imageView);

        imageView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // Gesture callbacks receive only the MotionEvent, so the row is taken from the tag
                // set during getView.
                currentTouchPosition = (int) view.getTag();
                return !tapDetector.onTouchEvent(motionEvent);
            }
        });

        return v;
    }

    /**
     * Attaches the shared listener to each action view and tags each with the row position; if the
     * listener has been collected, no listener is set on this bind.
     */
    private void setupButtonClickListener(View v, int position) {

        int[] btnIDs = {
            R.id.home_post_cell_comment,
            R.id.home_post_cell_like,
            R.id.home_post_cell_more,
            R.id.home_post_cell_profile,
            R.id.home_post_cell_forward,
            R.id.home_post_cell_view_comment,
            R.id.home_post_cell_view_liker,
        };

        // The profile avatar is among these IDs, so tapping it also reaches the shared listener.
        for (int i = 0; i < btnIDs.length; i ++) {
            View btn = v.findViewById(btnIDs[i]);
            View.OnClickListener listener = listenerRef.get();
            if (listener != null) {
                btn.setOnClickListener(listener);
            }

            btn.setTag(position);
        }
    }

    /**
     * Cancels Picasso loads on the post images of rows currently attached to the grid; does
     * nothing once the grid has been collected.
     */
    public void cancelAllImageRequests() {
        HeaderGridView gridView = gridViewRef.get();
        if (gridView != null) {
            for (int i = 0; i < gridView.getChildCount(); i++) {
                View v = gridView.getChildAt(i);
                if (v != null) {
                    ImageView imageView = (ImageView) v.findViewById(R.id.home_post_cell_image_view);
                    if (imageView != null && imageView.getVisibility() == View.VISIBLE) {
                        Picasso.with(mContext).cancelRequest(imageView);
                    }
                }
            }
        }
    }

    /**
     * Maps a data position to its on-screen child, or null when the row is scrolled out or the
     * grid is gone.
     */
    private View getViewAt(int position) {
        View v = null;
        HeaderGridView gridView = gridViewRef.get();
        if (gridView != null) {

            int firstListItemPosition = gridView.getFirstVisiblePosition();
            int lastListItemPosition = gridView.getLastVisiblePosition();

            // Grid positions count header views first, e.g. with 1 header, data position 3 is grid
            // position 4; if the first visible grid position is 2, the child index is 2.
            int checkPosition = position + gridView.getHeaderViewCount();
            if (checkPosition >= firstListItemPosition && checkPosition <= lastListItemPosition) {
                final int childIndex = checkPosition - firstListItemPosition;
                v = gridView.getChildAt(childIndex);
            }
        }

        return v;
    }


    /**
     * Adds count, which may be negative, to the stored comment total and refreshes the label if
     * the row is on screen; a zero count does nothing.
     */
    public void updateCommentCount(int position, int count) {
        if (count != 0) {
            Media media = (Media) getItem(position);
            if (media != null) {
                media.commentCount += count;
                View v = getViewAt(position);
                if (v != null) {
                    TextView textView = (TextView) v.findViewById(R.id.home_post_cell_comment_count);
                    if (textView != null) {
                        if (media.commentCount > 0) {
                            textView.setVisibility(View.VISIBLE);
                            textView.setText(Utils.formatCount(media.commentCount, "", mContext.getResources()));
                        } else {
                            textView.setVisibility(View.INVISIBLE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Only redraws the like label from the stored likeCount, so the caller changes the count
     * first.
     */
    public void updateLikeCount(int position) {
        View v = getViewAt(position);
        if (v != null) {
            TextView textView = (TextView) v.findViewById(R.id.home_post_cell_like_count);
            Media media = (Media) getItem(position);

            if (textView != null) {
                if (media.likeCount > 0) {
                    textView.setVisibility(View.VISIBLE);
                    textView.setText(Utils.formatCount(media.likeCount, "", mContext.getResources()));
                } else {
                    textView.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * Builds the detail list with the tapped post first, then its grouped media, overwriting each
     * child's user with the parent's user before adding it.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        Media originMedia = (Media) getItem(currentTouchPosition);
        ArrayList<Media> mediaList = new ArrayList<>();
        mediaList.add(originMedia);

        if (originMedia.mediaList != null) {
            for (Media m : originMedia.mediaList) {
                m.user = originMedia.user;
                mediaList.add(m);
            }
        }

        // The list is passed as a parcelable array extra under "media_list".
        Intent intent = new Intent(mContext, PhotoDetailViewActivity.class);
        intent.putParcelableArrayListExtra("media_list", mediaList);
        mContext.startActivity(intent);

        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {

        // The like request is sent before liked is flipped, so LikeMediaTask receives the media as
        // it was before the tap.
        Media media = (Media) getItem(currentTouchPosition);
        LikeMediaTask.likeMedia(media, mContext);
        media.liked = !media.liked;

        View v = getViewAt(currentTouchPosition);
        if (v != null) {
            ImageButton likeBtn = (ImageButton) v.findViewById(R.id.home_post_cell_like);
            if (likeBtn != null) {
                Utils.animateLikeAction(mContext,
                        v.findViewById(R.id.home_post_cell_imageview_container),
                        media.liked);

                // likeCount is changed only inside this branch, that is, while the row's view and
                // like button are found on screen.
                if (media.liked) {
                    likeBtn.setImageResource(R.drawable.feed_like_icon_pressed);
                    media.likeCount ++;
                } else {
                    likeBtn.setImageResource(R.drawable.feed_like_icon);
                    media.likeCount --;
                }
                updateLikeCount(currentTouchPosition);
            }
        }

        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        // Returning true consumes every event within the double-tap sequence.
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
}
