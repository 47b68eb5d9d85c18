/*
 * Shows a swipeable pager of media items with the author header, caption, page number, like and
 * comment counts and action buttons for the current page, and sends clicks on those controls to
 * other screens or to a like update. The pages come from the intent's "media_list" extra, but a
 * positive "media_id" extra starts a fetch whose result replaces them. currentItem, updated from
 * onPageScrolled, is the shared index that displayMediaDetail and the click handlers read to pick
 * the media. The adapter calls back into likeMedia and hideControl. Orientation changes show or
 * hide the controls, set the hideControl flag and resize the attached page images through
 * refreshPages.
 */
package com.telrarix.telrarix;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.telrarix.telrarix.Object.Media;
import com.telrarix.telrarix.task.FetchOneMediaTask;
import com.telrarix.telrarix.task.LikeMediaTask;

import java.util.ArrayList;
import java.util.List;

public class PhotoDetailViewActivity extends AppCompatActivity implements ViewPager.OnPageChangeListener, View.OnClickListener, PhotoDetailAdpater.AdapterListener {
    /**
     * Request code for the comment screen; onActivityResult only forwards to super, so the result
     * is not read here.
     */
    private static final int COMMENT_ACTIVITY_CODE = 1000;
    private ViewPager viewPager;
    private PhotoDetailAdpater photoDetailAdpater;
    /**
     * Index of the page in view, -1 until the first onPageScrolled; viewUser, viewLiker,
     * commentClick, moreClick and likeClick do nothing while it is negative.
     */
    private int currentItem = -1;
    /**
     * Set to true on a switch to landscape and false on a switch to portrait; while true,
     * displayMediaDetail does not turn the small count icons back on.
     */
    private boolean hideControl = false;

    /**
     * Overlay shown only while the single-media fetch runs.
     */
    private RelativeLayout progressView = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_detail_view);
        Utils.setupStatusBar(this);

        progressView = Utils.createProgressView(getApplicationContext());
        // The overlay is added to the first child of the content frame, the root of the inflated
        // layout, so it draws above that layout's other children.
        ViewGroup contentView = (ViewGroup)((ViewGroup)this.findViewById(android.R.id.content)).getChildAt(0);
        contentView.addView(progressView);
        progressView.setVisibility(View.INVISIBLE);

        // Null when the extra is missing; the else branch below reports that case if no media id
        // is given either.
        ArrayList<Media> mediaList = getIntent().getParcelableArrayListExtra("media_list");
        viewPager = (ViewPager)findViewById(R.id.photo_detail_view_grid);
        photoDetailAdpater = new PhotoDetailAdpater(getApplicationContext(), mediaList);
        viewPager.setAdapter(photoDetailAdpater);
        viewPager.addOnPageChangeListener(this);
        // Click listeners are registered before the adapter listener, so every control works
        // before any page callback arrives.
        setupAction();
        photoDetailAdpater.setListener(this);

        // Fills the header from the first passed item right away; displayMediaUserInfo ignores a
        // null media.
        Media media = photoDetailAdpater.getMedia(0);
        displayMediaUserInfo(media);

        // The default of -1, or 0, skips the fetch and keeps the passed list.
        int media_id = getIntent().getIntExtra("media_id", -1);
        if (media_id > 0) {
            progressView.setVisibility(View.VISIBLE);
            FetchOneMediaTask oneMediaTask = new FetchOneMediaTask(getApplicationContext(), media_id);
            oneMediaTask.setListener(new FetchOneMediaTask.TaskListener() {
                @Override
                public void onSuccess(Media media) {
                    progressView.setVisibility(View.INVISIBLE);

                    // The fetched media becomes page 1, followed by its own nested mediaList if it
                    // has one; a null result is reported the same way as a failure.
                    if (media != null) {
                        List<Media> mediaList = new ArrayList<Media>();
                        mediaList.add(media);
                        if (media.mediaList != null) {
                            mediaList.addAll(media.mediaList);
                        }
                        displayMediaUserInfo(media);
                        // setMediaList runs before displayMediaDetail, so its page count reflects
                        // the new list.
                        photoDetailAdpater.setMediaList(mediaList);
                        displayMediaDetail(media);
                    } else {
                        Toast.makeText(getApplicationContext(), R.string.media_not_exist_error, Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onFailure() {
                    progressView.setVisibility(View.INVISIBLE);
                    Toast.makeText(getApplicationContext(), R.string.media_not_exist_error, Toast.LENGTH_SHORT).show();
                }
            });

            oneMediaTask.execute((Void)null);
        } else {
            if (mediaList == null){
                Toast.makeText(getApplicationContext(), R.string.media_not_exist_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Fills the header from the media's user and place; the user and its profileImageUrl are read
     * without null checks, so both must be set.
     */
    private void displayMediaUserInfo(Media media){
        if (media != null) {
            ImageView profileImageView = (ImageView) findViewById(R.id.photo_detail_view_profile_image);
            // An empty URL loads the bundled default profile drawable instead.
            if (!media.user.profileImageUrl.isEmpty()) {
                Picasso.with(this).load(media.user.profileImageUrl).into(profileImageView);
            } else {
                Picasso.with(this).load(R.drawable.user_default_profile).into(profileImageView);
            }

            TextView displayName = (TextView) findViewById(R.id.photo_detail_view_displayname);
            displayName.setText(media.user.displayName);
            TextView whenView = (TextView) findViewById(R.id.photo_detail_view_when);
            whenView.setText(Utils.prettyTime(media.created, getResources()));
            TextView placeName = (TextView) findViewById(R.id.photo_detail_view_placename);
            // GONE by default, so the header leaves no gap unless placeName is non-null and
            // non-empty.
            placeName.setVisibility(View.GONE);
            if (media.placeName != null && !media.placeName.isEmpty()){
                placeName.setVisibility(View.VISIBLE);
                placeName.setText(media.placeName);
            }
        }
    }

    public void setupAction(){
        // Every id listed here must exist in the layout, since findViewById's result is used
        // without a null check; onClick then dispatches by id.
        int[] rows = new int[]{
                R.id.photo_detail_more, R.id.photo_detail_comment_count, R.id.photo_detail_like_count,
                R.id.photo_detail_view_profile_image, R.id.photo_detail_like, R.id.photo_detail_like_small,
                R.id.photo_detail_comment, R.id.photo_detail_comment_small, R.id.photo_detail_forward
        };
        for (int r : rows){
            View view = findViewById(r);
            view.setOnClickListener(this);
        }
    }

    public void goBack(View view){
        finish();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // This callback fires many times while a page moves, so details are refreshed only when
        // the reported position differs from the stored one.
        if (position != currentItem) {
            currentItem = position;
            if (currentItem < 0) return;

            Media media = photoDetailAdpater.getMedia(currentItem);
            if (media != null) {
                displayMediaDetail(media);
            }
        }
    }

    @Override
    public void onPageSelected(int position) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Shows the given media's caption, page number, counts and like state; the page number uses
     * currentItem, not the media, so currentItem must already point at it.
     */
    private void displayMediaDetail(Media media){
        TextView captionView = (TextView)findViewById(R.id.photo_detail_caption);
        captionView.setText(media.caption);

        TextView pageNum = (TextView)findViewById(R.id.photo_detail_page_num);
        // The number is 1-based: with currentItem 2 and 5 pages it reads "3/5"; a single page
        // hides it.
        if (photoDetailAdpater.getCount() > 1) {
            int first = currentItem+1;
            String page = first + "/" + photoDetailAdpater.getCount();
            pageNum.setVisibility(View.VISIBLE);
            pageNum.setText(page);
        } else {
            pageNum.setVisibility(View.INVISIBLE);
        }

        ImageView commentSmall = (ImageView)findViewById(R.id.photo_detail_comment_small);
        TextView commentCount = (TextView)findViewById(R.id.photo_detail_comment_count);
        if (media.commentCount > 0) {
            // Count texts are always updated, but while hideControl is set the views are not
            // turned back on, so landscape stays free of controls.
            if (!hideControl) {
                commentSmall.setVisibility(View.VISIBLE);
                commentCount.setVisibility(View.VISIBLE);
            }
            commentCount.setText(Utils.formatCount(media.commentCount, "", getResources()) + getString(R.string.comment_after_number));
        } else {
            // A zero count hides both views even in portrait.
            commentSmall.setVisibility(View.INVISIBLE);
            commentCount.setVisibility(View.INVISIBLE);
        }

        ImageView likeSmall = (ImageView)findViewById(R.id.photo_detail_like_small);
        TextView likeCount = (TextView)findViewById(R.id.photo_detail_like_count);
        if (media.likeCount > 0) {
            if (!hideControl) {
                likeSmall.setVisibility(View.VISIBLE);
                likeCount.setVisibility(View.VISIBLE);
            }
            likeCount.setText(Utils.formatCount(media.likeCount, "", getResources()) + getString(R.string.like_after_number));
        } else {
            likeSmall.setVisibility(View.INVISIBLE);
            likeCount.setVisibility(View.INVISIBLE);
        }

        ImageView likeButton = (ImageView)findViewById(R.id.photo_detail_like);
        if (media.liked){
            likeButton.setImageResource(R.drawable.feed_like_icon_pressed);
        } else {
            likeButton.setImageResource(R.drawable.icon_heart_white);
        }
    }

    @Override
    public void onClick(View v) {
        // The comment button, small comment icon and comment count all open comments, while the
        // small like icon and like count open the liker list rather than liking.
        switch (v.getId()){
            case R.id.photo_detail_view_profile_image:
                viewUser(v);
                break;
            case R.id.photo_detail_like:
                likeClick(v);
                break;
            case R.id.photo_detail_comment:
            case R.id.photo_detail_comment_small:
            case R.id.photo_detail_comment_count:
                commentClick(v);
                break;
            case R.id.photo_detail_forward:
                forwardPhoto(v);
                break;
            case R.id.photo_detail_more:
                moreClick(v);
                break;
            case R.id.photo_detail_like_small:
            case R.id.photo_detail_like_count:
                viewLiker(v);
                break;
            default:
                break;
        }
    }

    private void forwardPhoto(View view){
        // Unlike the other handlers, this one reads currentItem with no negative check.
        Media media = photoDetailAdpater.getMedia(currentItem);
        Intent intent  = new Intent(this, PhotoForwardActivity.class);
        intent.putExtra("media", (Parcelable) media);
        startActivity(intent);
    }

    private void viewUser(View v){
        if (currentItem >= 0) {
            Intent intent = new Intent(this, ProfileViewActivity.class);
            intent.putExtra("userid", photoDetailAdpater.getMedia(currentItem).user.userid);
            // Tells the profile screen to hide its edit option.
            intent.putExtra("hideEdit", true);
            startActivity(intent);
        }
    }

    private void viewLiker(View v){
        if (currentItem >= 0) {
            Intent intent = new Intent(this, UserViewActivity.class);
            intent.putExtra("user_type", UserViewActivity.USER_TYPE_MEDIA_LIKE);
            Media media = photoDetailAdpater.getMedia(currentItem);
            // A null media leaves the intent unsent.
            if (media != null) {
                intent.putExtra("media_id", media.id);
                intent.putExtra("title", getResources().getString(R.string.liker_view_title));
                startActivity(intent);
            }
        }
    }

    private void commentClick(View view){
        if (currentItem >= 0) {
            Media media = photoDetailAdpater.getMedia(currentItem);

            Intent intent = new Intent(this, CommentViewActivity.class);
            intent.putExtra("media_id", media.id);
            intent.putExtra("media_userid", media.user.userid);
            intent.putExtra("cell_index", 0); // Always first row.
            startActivityForResult(intent, COMMENT_ACTIVITY_CODE);
        }
    }

    private void moreClick(View view){
        if (currentItem >= 0) {
            MoreDialogFragment moreDialogFragment = new MoreDialogFragment();
            Bundle args = new Bundle();

            Media media = photoDetailAdpater.getMedia(currentItem);

            // The media travels to the dialog in its arguments bundle.
            args.putParcelable("media", media);
            moreDialogFragment.setArguments(args);

            FragmentManager fm = getSupportFragmentManager();
            moreDialogFragment.show(fm, "more_popup_diaglog");
        }
    }

    /**
     * Sends the like task, then flips liked and adjusts likeCount locally: liked false with 3
     * likes becomes liked true with 4 and the pressed icon; the task receives the media before the
     * flag is flipped here.
     */
    private void likeClick(View view){
        if (currentItem >= 0){
            ImageView likeButton = (ImageView)view;
            Media media = photoDetailAdpater.getMedia(currentItem);
            LikeMediaTask.likeMedia(media, this);

            media.liked = !media.liked;
            if (media.liked){
                media.likeCount++;
                likeButton.setImageResource(R.drawable.feed_like_icon_pressed);
            } else {
                likeButton.setImageResource(R.drawable.feed_like_icon);
                media.likeCount--;
            }

            // Only the count text follows the new count here; the small like icon keeps its
            // previous visibility.
            TextView likeCount = (TextView)findViewById(R.id.photo_detail_like_count);
            if (media.likeCount > 0) {
                likeCount.setVisibility(View.VISIBLE);
                likeCount.setText(Utils.formatCount(media.likeCount, "", getResources()) + getString(R.string.like_after_number));
            } else {
                likeCount.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Adapter callback for a like made on a page; it reads liked and likeCount as they stand and
     * redraws the button and counts without changing them.
     */
    @Override
    public void likeMedia(int position) {
        Media media = photoDetailAdpater.getMedia(position);

        ImageView likeButton = (ImageView)findViewById(R.id.photo_detail_like);
        if (media.liked){
            likeButton.setImageResource(R.drawable.feed_like_icon_pressed);
        } else {
            likeButton.setImageResource(R.drawable.feed_like_icon);
        }

        // Pages are found by a tag equal to their position; a page not currently attached yields
        // null and gets no animation.
        View view = viewPager.findViewWithTag(position);
        if (view != null) {
            Utils.animateLikeAction(getApplicationContext(), view, media.liked);
        }

        ImageView likeSmall = (ImageView)findViewById(R.id.photo_detail_like_small);
        TextView likeCount = (TextView)findViewById(R.id.photo_detail_like_count);
        // Unlike displayMediaDetail, this shows the count views whenever the count is positive,
        // without checking hideControl.
        if (media.likeCount > 0) {
            likeSmall.setVisibility(View.VISIBLE);
            likeCount.setVisibility(View.VISIBLE);
            likeCount.setText(Utils.formatCount(media.likeCount, "", getResources()) + getString(R.string.like_after_number));
        }else {
            likeCount.setVisibility(View.INVISIBLE);
            likeSmall.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void hideControl(boolean hide){
        // In landscape the adapter's request is ignored, so the controls stay as
        // onConfigurationChanged left them.
        if (getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE) {
            setControlVisibility(!hide);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The parameter means "visible", not "hide". The count views follow the same flag only when
     * their count is positive and are otherwise always hidden, as they are when there is no
     * current item.
     */
    private void setControlVisibility(boolean visible){
        int[] rows = new int[]{
                R.id.photo_detail_more, R.id.photo_detail_view_displayname, R.id.photo_detail_view_placename,
                R.id.photo_detail_view_when, R.id.photo_detail_close, R.id.photo_detail_toolbar_divider,
                R.id.photo_detail_caption, R.id.photo_detail_view_profile_image, R.id.photo_detail_like,
                R.id.photo_detail_comment, R.id.photo_detail_forward
        };

        for (int r : rows){
            View view = findViewById(r);
            view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }

        // currentItem may still be -1 here; a null media hides both count pairs.
        Media media = photoDetailAdpater.getMedia(currentItem);
        if (media != null && media.likeCount > 0){
            findViewById(R.id.photo_detail_like_count).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            findViewById(R.id.photo_detail_like_small).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }else {
            findViewById(R.id.photo_detail_like_count).setVisibility(View.INVISIBLE);
            findViewById(R.id.photo_detail_like_small).setVisibility(View.INVISIBLE);
        }

        if (media != null && media.commentCount > 0){
            findViewById(R.id.photo_detail_comment_count).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
            findViewById(R.id.photo_detail_comment_small).setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }else {
            findViewById(R.id.photo_detail_comment_count).setVisibility(View.INVISIBLE);
            findViewById(R.id.photo_detail_comment_small).setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        ViewPager viewPager = (ViewPager)findViewById(R.id.photo_detail_view_grid);
        // Landscape removes the top toolbar, hides the controls and sets hideControl before
        // resizing; portrait undoes each step. Other orientation values change nothing.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE){
            findViewById(R.id.photo_detail_top_toolbar).setVisibility(View.GONE);
            setControlVisibility(false);
            hideControl = true;
            refreshPages();
        }else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT){
            findViewById(R.id.photo_detail_top_toolbar).setVisibility(View.VISIBLE);
            setControlVisibility(true);
            hideControl = false;
            refreshPages();
        }
    }

    /**
     * Resizes each attached page's image to fit the screen at its own aspect ratio, using the
     * system display metrics.
     */
    private void refreshPages(){
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        ViewPager viewPager = (ViewPager)findViewById(R.id.photo_detail_view_grid);
        for (int idx=0; idx<viewPager.getChildCount(); idx++){
            View page = viewPager.getChildAt(idx);
            if (page != null){
                ImageView imageView = (ImageView)page.findViewById(R.id.photo_edit_cell_imageview);
                // The image's tag holds its page index in the adapter; images without a tag are
                // skipped.
                if (imageView != null && imageView.getTag() != null){
                    Media media = photoDetailAdpater.getMedia((Integer)imageView.getTag());

                    float ratio = (float)media.imgWidth / media.imgHeight; //width / height;
                    int width, maxHeight, height;
                    maxHeight = dm.heightPixels;
                    // Wider images fill the height in landscape and the width in portrait: a
                    // 4000x3000 image on a 1080x1920 portrait screen has ratio 1.333 and gets
                    // 1080x810.
                    if (media.imgWidth > media.imgHeight){
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                            height = dm.heightPixels;
                            width = (int)(height * ratio);
                        }else {
                            width = dm.widthPixels;
                            height = (int)(width / ratio);
                        }
                    } else{
                        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
                            height = dm.heightPixels;
                        } else {
                            // Portrait images in portrait leave 40dp of height free, and maxHeight
                            // drops with them.
                            height = maxHeight = dm.heightPixels - (int)Utils.pxFromDp(this, 40.0f);
                        }
                        width = (int)(height * ratio);
                    }

                    // Too wide is clamped first, then too tall, each time recomputing the other
                    // side to keep the ratio: 3000x4000 on 1080x1920 at density 3 gives height
                    // 1800 and width 1350, clamped to 1080x1440.
                    if (width > dm.widthPixels) {
                        width = dm.widthPixels;
                        height = (int) (width / ratio);
                    }

                    if (height > maxHeight){
                        height = maxHeight;
                        width = (int)(height * ratio);
                    }

                    imageView.getLayoutParams().width = width;
                    imageView.getLayoutParams().height = height;
                    // Changing the layout params alone does not trigger a new layout pass, so one
                    // is requested.
                    imageView.requestLayout();
                }
            }
        }
    }
}
