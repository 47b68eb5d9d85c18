/*
 * Feeds a HeaderGridView with media posts in one of two modes chosen by setGridView. In grid mode
 * each row shows one or two images scaled to share the screen width. Rows are paired lazily:
 * displayIndex maps a row to its media indices, and mediaCursor marks the next unpaired item. In
 * list mode each position is a full post cell with buttons, counts and caption. Touches on images
 * go to one shared gesture detector through currentTouchPosition, so a single tap opens the detail
 * screen and a double tap toggles the like. The update methods change Media fields and then redraw
 * only the visible cell that getViewAt finds.
 */
package com.telrarix.telrarix;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.view.GestureDetectorCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.telrarix.telrarix.Object.Media;
import com.telrarix.telrarix.externals.HeaderGridView;
import com.telrarix.telrarix.task.LikeMediaTask;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ProfilePostImageAdapter extends BaseAdapter implements GestureDetector.OnGestureListener, GestureDetector.OnDoubleTapListener {

    /**
     * Used for inflating cells, Picasso loads, resource lookups and starting the detail activity.
     */
    private Context context;
    private List<Media> mediaList;
    /**
     * A weak reference, so the adapter does not keep the grid from being collected; every use
     * checks get() for null.
     */
    private WeakReference<HeaderGridView> gridViewRef;
    /**
     * One listener is shared by the grid images and all list-cell buttons, and it tells views
     * apart by the Integer position tag each one carries.
     */
    private View.OnClickListener listener;
    /**
     * Row position to media pair; an entry, once added, is reused whenever that row is drawn
     * again.
     */
    private List<MediaDisplayGroup> displayIndex;
    /**
     * Next media index not yet placed in a grid row. It only moves forward while rows are added;
     * setData and removeMedia reset it to 0.
     */
    private int mediaCursor = 0;
    private boolean isGridView = false;
    private boolean isMyself = false;
    private boolean hideEdit = false;
    /**
     * Fed by the image touch listeners; it calls back into this adapter's gesture methods.
     */
    private GestureDetectorCompat tapDetector;
    /**
     * Media index of the image last touched, read by the tap callbacks; it is -1 until a touch
     * happens.
     */
    private int currentTouchPosition = -1;
    /**
     * Compared with raw pixel distance in onFling.
     */
    private static final int SWIPE_THRESHOLD = 100;
    /**
     * Compared with fling velocity, which GestureDetector reports in pixels per second.
     */
    private static final int SWIPE_VELOCITY_THRESHOLD = 100;

    /**
     * One grid row: index0 is the left media, and index1 is the right media or -1 when the row
     * shows a single full-width image.
     */
    private class MediaDisplayGroup {
        int index0 = -1;
        int index1 = -1;
    }

    public ProfilePostImageAdapter(Context context, View.OnClickListener listener, HeaderGridView gridView) {
        this.context = context;
        this.listener = listener;
        mediaList = new ArrayList<>();
        displayIndex = new ArrayList<>();
        gridViewRef = new WeakReference<HeaderGridView>(gridView);
        // The detector reports to this adapter, and registering it as double-tap listener makes
        // single taps arrive through onSingleTapConfirmed.
        tapDetector = new GestureDetectorCompat(context, this);
        tapDetector.setOnDoubleTapListener(this);
    }

    public void setGridView(boolean flag) {
        isGridView = flag;
    }

    public void setHideEdit(boolean flag) {
        hideEdit = flag;
    }

    public int getMediaCursor() {
        return mediaCursor;
    }

    public void removeMedia(int index) {
        if (index >= 0 && index < mediaList.size()) {
            mediaList.remove(index);
            // The indices after the removed one shift down, so the grid rows are paired again.
            mediaCursor = 0;
            displayIndex.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Keeps a reference to the caller's list rather than a copy, so later appends through
     * updateData also change that list.
     */
    public void setData(List<Media> dataList) {
        mediaList = dataList;
        mediaCursor = 0;
        displayIndex.clear();
        notifyDataSetChanged();
    }

    /**
     * Appends without resetting displayIndex or mediaCursor, so rows already built keep their
     * pairing, and a row already built with one item stays single; new items are paired as later
     * rows are drawn.
     */
    public void updateData(List<Media> dataList, boolean append) {
        mediaList.addAll(dataList);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // This is the media count in both modes, so in grid mode positions past the last row that
        // can be filled get the empty placeholder.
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

    /**
     * Returns one grid row: it looks up or builds the row's media pair, then sizes and loads both
     * images.
     */
    private View displayGridView(int position, View view, ViewGroup parent) {
        MediaDisplayGroup mdg = null;

        // There are two types of grid post:
        // 1. Single photo post, appears on whole width of the grid view
        // 2. Double side by side photo post
        // Each grid post cell subview has a right photo view which may be visible or not
        // We maintain a list of photo index based on the above logic
        // If a cell subview is re-display,
        // we just display the old index,
        // if a cell subview is new, which means we display a new row,
        // we need to apply the logic above to generate the index of photo of each cell subview
        if (position < displayIndex.size()) {
            mdg = displayIndex.get(position);
        } else {
            if (mediaCursor < mediaList.size()) {
                mdg = new MediaDisplayGroup();
                // The cursor is consumed two at a time; with 5 media the rows become (0,1), (2,3)
                // and (4,-1).
                mdg.index0 = mediaCursor;
                mediaCursor++;
                if (mediaCursor < mediaList.size()) {
                    mdg.index1 = mediaCursor;
                    mediaCursor++;
                }
                displayIndex.add(mdg);
            }
        }
        if (mdg == null) {
            // A recycled view without the left image is already a placeholder, so it is returned
            // unchanged.
            if (view != null) {
                ImageView iv = (ImageView)view.findViewById(R.id.profile_view_post_image_left);
                if (iv == null) {
                    return view;
                }
            }
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.grid_empty_view, null);
        }
        else {
            if (view != null) {
                ImageView iv = (ImageView)view.findViewById(R.id.profile_view_post_image_left);
                if (iv == null) {
                    // Because we are re-using the concept of list view in home post, it is possible to encounter the above case, which may rarely happen
                    view = null;
                }
            }
            if (view == null) {
                LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.profile_view_post_cell, null);
            }

            int imgWidth;
            int imgHeight;

            // The width used is that of the whole screen, not of the parent view.
            DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;
            int margin = 10;
            int rightImageWidth = 0;

            if (mdg.index1 == -1) {
                // single post item
                imgWidth = screenWidth - margin;
                Media leftMedia = (Media)getItem(mdg.index0);
                float r0 = (float)leftMedia.imgHeight/leftMedia.imgWidth;
                imgHeight = (int)(imgWidth * r0);
            }
            else {
                // two post item
                Media leftMedia = (Media)getItem(mdg.index0);
                Media rightMedia = (Media)getItem(mdg.index1);
                // Both images share one height, and their widths follow their aspect ratios; 5
                // extra pixels are kept as the gap between them.
                float r0 = (float)leftMedia.imgWidth/leftMedia.imgHeight;
                float r1 = (float)rightMedia.imgWidth/rightMedia.imgHeight;
                float rr = r0 + r1;
                // Example: screen 1080, left 400x300 (r0 = 1.333), right 300x300 (r1 = 1); height
                // = 1065 / 2.333 = 456, left width 608, right width 456.
                imgHeight = (int)((screenWidth - margin - 5.0)/ rr);
                imgWidth = (int)(imgHeight * r0);
                rightImageWidth = (int)(imgHeight * r1);
            }

            view.setVisibility(View.VISIBLE);

            ImageView leftImage = (ImageView)view.findViewById(R.id.profile_view_post_image_left);
            displayMedia(mdg.index0, imgWidth, imgHeight, leftImage, parent.getResources());

            Media leftMedia = (Media)getItem(mdg.index0);
            ImageView leftMultiImage = (ImageView)view.findViewById(R.id.profile_view_post_multi_image_left);
            // The multi-image badge marks a post that is a group.
            leftMultiImage.setVisibility(leftMedia.isGroup() ? View.VISIBLE : View.INVISIBLE);

            ImageView leftAccessLock = (ImageView)view.findViewById(R.id.profile_view_post_access_lock_left);
            // The lock icon appears only on the current user's own posts whose access value is
            // above 0.
            if (leftMedia.access > 0 && leftMedia.user.userid == Globals.USER.userid) {
                leftAccessLock.setVisibility(View.VISIBLE);
            }
            else {
                leftAccessLock.setVisibility(View.INVISIBLE);
            }

            ImageView rightImage = (ImageView)view.findViewById(R.id.profile_view_post_image_right);

            // index1 follows index0, so it is at least 1 whenever it is set; this test therefore
            // picks paired rows.
            if (mdg.index1 > 0) {
                rightImage.setVisibility(View.VISIBLE);
                displayMedia(mdg.index1, rightImageWidth, imgHeight, rightImage, parent.getResources());

                Media rightMedia = (Media)getItem(mdg.index1);
                ImageView rightMultiImage = (ImageView)view.findViewById(R.id.profile_view_post_multi_image_right);
                rightMultiImage.setVisibility(rightMedia.isGroup() ? View.VISIBLE : View.INVISIBLE);

                ImageView rightAccessLock = (ImageView)view.findViewById(R.id.profile_view_post_access_lock_right);
                if (rightMedia.access > 0 && rightMedia.user.userid == Globals.USER.userid) {
                    rightAccessLock.setVisibility(View.VISIBLE);
                }
                else {
                    rightAccessLock.setVisibility(View.INVISIBLE);
                }
            }
            else {
                // INVISIBLE keeps the view's space, and cancelAllImageRequests skips such an
                // image.
                rightImage.setVisibility(View.INVISIBLE);
            }

            leftImage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The tag was set by displayMedia to the media index, so the tap callbacks
                    // know which item was touched.
                    currentTouchPosition = (int)v.getTag();
                    // The result is inverted, so the view's own touch handling, including the
                    // click listener, runs only for events the detector reports as handled.
                    return !tapDetector.onTouchEvent(event);
                }
            });

            rightImage.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    currentTouchPosition = (int)v.getTag();
                    return !tapDetector.onTouchEvent(event);
                }
            });
        }
        return view;
    }

    /**
     * Every id must exist in the inflated cell, because the found view is used without a null
     * check; the position tag lets the shared listener find the media.
     */
    private void setupButtonClickListener(View view, int position) {
        int[] subviewIds = { R.id.home_post_cell_comment, R.id.home_post_cell_like,
                R.id.home_post_cell_more,
                R.id.home_post_cell_profile,
                R.id.home_post_cell_view_comment,
                R.id.home_post_cell_delete,
                R.id.home_post_cell_forward,
                R.id.home_post_cell_edit,
                R.id.home_post_cell_view_liker};

        for (int i = 0; i < subviewIds.length; i++) {
            View subview = view.findViewById(subviewIds[i]);
            subview.setOnClickListener(listener);
            subview.setTag(Integer.valueOf(position));
        }
    }

    /**
     * Builds a full post cell; the image fills the screen width with a height taken from the
     * aspect ratio, for example 1080 wide at 400x300 gives 810.
     */
    private View displayListView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        Media media = (Media)getItem(position);
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        float ratio = (float)media.imgWidth/media.imgHeight;
        int width = dm.widthPixels;
        int height = (int)(dm.widthPixels / ratio);

        // A recycled grid row or placeholder has no like button, so a fresh cell is inflated.
        if (view == null || view.findViewById(R.id.home_post_cell_like) == null) {
            view = inflater.inflate(R.layout.home_post_cell, null);
        }

        ImageButton imgButton = (ImageButton)view.findViewById(R.id.home_post_cell_like);
        if (media.liked) {
            imgButton.setImageResource(R.drawable.feed_like_icon_pressed);
        }
        else {
            imgButton.setImageResource(R.drawable.feed_like_icon);
        }

        // The more button shows only when hideEdit is set, and delete and edit show only when it
        // is not.
        View button = view.findViewById(R.id.home_post_cell_more);
        button.setVisibility(!hideEdit ? View.INVISIBLE : View.VISIBLE);

        button = view.findViewById(R.id.home_post_cell_delete);
        button.setVisibility(hideEdit ? View.INVISIBLE : View.VISIBLE);

        button = view.findViewById(R.id.home_post_cell_edit);
        button.setVisibility(hideEdit ? View.INVISIBLE : View.VISIBLE);

        // setup click listener
        setupButtonClickListener(view, position);

        ImageView iv = (ImageView)view.findViewById(R.id.home_post_cell_image_view);
        iv.getLayoutParams().height = height;
        iv.getLayoutParams().width = width;
        iv.requestLayout();

        TextView caption = (TextView)view.findViewById(R.id.home_post_cell_caption);
        TabHomeFragment.makeTextViewResizable(caption, media, context);

        TextView placeName = (TextView)view.findViewById(R.id.home_post_cell_placename);
        // Reset to GONE first so a recycled cell does not keep the previous post's place name.
        placeName.setVisibility(View.GONE);
        if (media.placeName != null && !media.placeName.isEmpty()) {
            placeName.setVisibility(View.VISIBLE);
            placeName.setText(media.placeName);
        }

        View likerView = view.findViewById(R.id.home_post_cell_view_liker);
        // The liker link is removed from the layout when nobody has liked the post.
        if (media.likeCount == 0) {
            likerView.setVisibility(View.GONE);
        }
        else {
            likerView.setVisibility(View.VISIBLE);
        }

        View commentView = view.findViewById(R.id.home_post_cell_view_comment);
        commentView.setVisibility(media.commentCount > 0 ? View.VISIBLE : View.GONE);

        TextView when = (TextView)view.findViewById(R.id.home_post_cell_when);
        when.setText(Utils.prettyTime(media.created, context.getResources()));

        TextView commentCountView = (TextView)view.findViewById(R.id.home_post_cell_comment_count);

        if (media.commentCount > 0) {
            commentCountView.setVisibility(View.VISIBLE);
            commentCountView.setText(Utils.formatCount(media.commentCount, "", context.getResources()));
        }
        else {
            // INVISIBLE rather than GONE keeps the row layout steady whether or not there are
            // comments.
            commentCountView.setVisibility(View.INVISIBLE);
        }

        TextView likeCountView = (TextView)view.findViewById(R.id.home_post_cell_like_count);
        if (media.likeCount > 0) {
            likeCountView.setVisibility(View.VISIBLE);
            likeCountView.setText(Utils.formatCount(media.likeCount, "", context.getResources()));
        }
        else {
            likeCountView.setVisibility(View.INVISIBLE);
        }

        TextView displayName = (TextView)view.findViewById(R.id.home_post_cell_displayname);
        displayName.setText(media.user.displayName);

        ImageView profile = (ImageView)view.findViewById(R.id.home_post_cell_profile);
        // The default avatar is set first so a recycled cell never shows the previous user's
        // picture while the load runs; profileImageUrl must be non-null here.
        profile.setImageResource(R.drawable.user_default_profile);
        if (!media.user.profileImageUrl.isEmpty()) {
            Picasso.with(context).load(media.user.profileImageUrl).into(profile);
        }

        ImageView accessLock = (ImageView)view.findViewById(R.id.home_post_cell_access_lock);
        if (media.access > 0 && media.user.userid == Globals.USER.userid) {
            accessLock.setVisibility(View.VISIBLE);
        }
        else {
            accessLock.setVisibility(View.INVISIBLE);
        }

        ImageView multiImage = (ImageView)view.findViewById(R.id.home_post_cell_multi_image);
        multiImage.setVisibility(media.isGroup() ? View.VISIBLE : View.INVISIBLE);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(width, height);
        iv.setLayoutParams(lp);
        iv.setAdjustViewBounds(true);

        // Clears the recycled bitmap so the old post's image does not show while the new one
        // loads.
        iv.setImageBitmap(null);
        // In list mode the tag is the position, which equals the media index that the touch
        // listener reads.
        iv.setTag(position);
        Picasso.with(context).load(media.url).into(iv);

        iv.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                currentTouchPosition = (int)v.getTag();
                return !tapDetector.onTouchEvent(event);
            }
        });
        return view;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (isGridView) {
            return displayGridView(position, view, parent);
        }
        else {
            return displayListView(position, view, parent);
        }
    }

    /**
     * Sizes the ImageView to the computed box and starts loading the media's image into it.
     */
    private void displayMedia(int mediaIndex, int width, int height, ImageView iv, Resources res) {
        Media media = (Media)getItem(mediaIndex);

        iv.getLayoutParams().height = height;
        iv.getLayoutParams().width = width;
        iv.requestLayout();
        iv.setImageBitmap(null);
        // The media index in the tag is read by the touch listener and by the shared click
        // listener.
        iv.setTag(mediaIndex);
        iv.setOnClickListener(listener);
        // Cancels any pending load on this recycled view so that a late result for earlier media
        // cannot land on it.
        Picasso.with(context).cancelRequest(iv);
        Picasso.with(context).load(media.url).into(iv);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // The tapped post comes first in the list, followed by its group members, each given the
        // parent's user.
        Media media = (Media)getItem(currentTouchPosition);
        ArrayList<Media> viewList = new ArrayList<>();
        viewList.add(media);
        if (media.mediaList != null) {
            for (Media member : media.mediaList) {
                member.user = media.user;
                viewList.add(member);
            }
        }
        Intent intent = new Intent(context, PhotoDetailViewActivity.class);
        intent.putParcelableArrayListExtra("media_list", viewList);
        // Needed because the context may not be an Activity, and starting an activity from a
        // non-Activity context requires a new task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        return true;
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        // The like task is started before the local flag flips, so its outcome is not waited for.
        Media media = (Media)getItem(currentTouchPosition);
        // just like button click
        LikeMediaTask.likeMedia(media, context);
        media.liked = !media.liked;
        View cellView = getViewAt(currentTouchPosition);
        if (cellView != null) {
            // this cell is visible
            ImageButton imgButton = (ImageButton) cellView.findViewById(R.id.home_post_cell_like);
            if (imgButton != null) {
                // this cell is in list view mode
                // animate the like action on the image
                Utils.animateLikeAction(context, cellView.findViewById(R.id.home_post_cell_imageview_container), media.liked);
                // The like count changes only here, when the visible cell has a like button; in
                // grid mode, or when the cell is off-screen, only the liked flag flips.
                if (media.liked) {
                    imgButton.setImageResource(R.drawable.feed_like_icon_pressed);
                    media.likeCount++;
                } else {
                    imgButton.setImageResource(R.drawable.feed_like_icon);
                    media.likeCount--;
                }
            }
            // In grid mode the cell has no like count view, so updateLikeCount finds nothing to
            // change.
            updateLikeCount(currentTouchPosition);
        }
        return true;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // Returning false here means a first down on its own is not reported as handled by the
        // detector.
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return true;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    /**
     * Only logs the swipe direction; the dominant axis decides which threshold applies. Example:
     * diffX 150 and diffY 40 is horizontal, 150 > 100, so it logs a swipe right.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        boolean result = false;
        Log.d("xxx", "onFling");
        try {
            float diffY = e2.getY() - e1.getY();
            float diffX = e2.getX() - e1.getX();
            if (Math.abs(diffX) > Math.abs(diffY)) {
                if (Math.abs(diffX) > SWIPE_THRESHOLD || Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffX > 0) {
                        Log.d("xxx", "swipe right");
                    } else {
                        Log.d("xxx", "swipe left");
                    }
                }
            } else {
                if (Math.abs(diffY) > SWIPE_THRESHOLD || Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD) {
                    if (diffY > 0) {
                        Log.d("xxx", "swipe bottom");
                    } else {
                        Log.d("xxx", "swipe top");
                    }
                }
            }
            result = true;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return result;
    }

    /**
     * Cancels the pending Picasso loads for every attached child, using the image ids of the
     * current mode.
     */
    public void cancelAllImageRequests() {
        HeaderGridView gridView = gridViewRef.get();
        if (gridView != null) {
            for (int i = 0; i < gridView.getChildCount(); i++) {
                View view = gridView.getChildAt(i);
                // The null checks skip children, such as headers or placeholders, that lack the
                // image view.
                if (view != null) {
                    if (isGridView) {
                        ImageView iv = (ImageView) view.findViewById(R.id.profile_view_post_image_left);
                        if (iv != null) {
                            if (iv.getVisibility() == View.VISIBLE) {
                                Picasso.with(context).cancelRequest(iv);
                            }
                        }
                        iv = (ImageView) view.findViewById(R.id.profile_view_post_image_right);
                        if (iv != null) {
                            if (iv.getVisibility() == View.VISIBLE) {
                                Picasso.with(context).cancelRequest(iv);
                            }
                        }
                    } else {
                        ImageView iv = (ImageView) view.findViewById(R.id.home_post_cell_image_view);
                        if (iv != null) {
                            if (iv.getVisibility() == View.VISIBLE) {
                                Picasso.with(context).cancelRequest(iv);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Maps an adapter position to an attached child by adding the header count; with one header,
     * first visible 3 and position 4, reqPosition is 5 and the child index is 2.
     */
    private View getViewAt(int position) {
        View v = null;
        HeaderGridView gridView = gridViewRef.get();
        if (gridView != null) {
            int firstListItemPosition = gridView.getFirstVisiblePosition();
            int lastListItemPosition = gridView.getLastVisiblePosition();
            int reqPosition = position + gridView.getHeaderViewCount();
            if (reqPosition >= firstListItemPosition && reqPosition <= lastListItemPosition) {
                int childIndex = reqPosition - firstListItemPosition;
                v = gridView.getChildAt(childIndex);
            }
        }
        return v;
    }

    /**
     * Changes the stored count first, then redraws only a visible cell; a zero delta or an
     * out-of-range position changes nothing.
     */
    public void updateCommentCount(int position, int countDelta) {
        if (countDelta == 0) {
            return;
        }
        Media media = (Media)getItem(position);
        if (media == null) {
            return;
        }
        media.commentCount += countDelta;
        View v = getViewAt(position);
        if (v != null) {
            TextView tv = (TextView)v.findViewById(R.id.home_post_cell_comment_count);
            if (tv != null) {
                // Example: a count of 1 with delta -1 becomes 0, and the text is hidden.
                if (media.commentCount > 0) {
                    tv.setVisibility(View.VISIBLE);
                    tv.setText(Utils.formatCount(media.commentCount, "", context.getResources()));
                }
                else {
                    tv.setVisibility(View.INVISIBLE);
                }
            }
        }
    }

    /**
     * A linear search that returns the first Media with a matching id, or null if none matches.
     */
    private Media findMedia(int id, List<Media> list) {
        for (Media m : list) {
            if (m.id == id) {
                return m;
            }
        }
        return null;
    }

    /**
     * Copies captions from the given list by id onto the post and each group member; any item with
     * no match keeps its caption.
     */
    public void updateCaption(int position, List<Media> list) {
        Media media = (Media)getItem(position);
        if (media == null) {
            return;
        }
        Media m = findMedia(media.id, list);
        if (m != null) {
            media.caption = m.caption;
        }
        if (media.mediaList != null) {
            for (Media member : media.mediaList) {
                m = findMedia(member.id, list);
                if (m != null) {
                    member.caption = m.caption;
                }
            }
        }
        View v = getViewAt(position);
        if (v != null) {
            TextView tv = (TextView)v.findViewById(R.id.home_post_cell_caption);
            // Grid rows have no caption view.
            if (tv != null) {
                tv.setText(media.caption);
            }
        }
    }

    /**
     * Reads a likeCount the caller has already changed, and shows it only when it is above 0.
     */
    public void updateLikeCount(int position) {
        View v = getViewAt(position);
        if (v != null) {
            TextView tv = (TextView) v.findViewById(R.id.home_post_cell_like_count);
            Media m = (Media)getItem(position);
            if (tv != null) {
                if (m.likeCount > 0) {
                    tv.setVisibility(View.VISIBLE);
                    tv.setText(Utils.formatCount(m.likeCount, "", context.getResources()));
                }
                else {
                    tv.setVisibility(View.INVISIBLE);
                }
            }
        }
    }
}
