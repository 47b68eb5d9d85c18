/*
 * Lets the user pick part of one gallery image by scrolling it under a fixed crop overlay, then
 * crops that part, saves it as a JPEG in the cache directory and uploads it as either the profile
 * picture or the cover photo. onCreate sizes the image canvas, the crop box and the scroll
 * container from the first Media in the "media" extra and the "avatar" flag. sendPhoto reads the
 * scroll offsets, maps them to bitmap pixels and starts a PhotoUploadTask. The task's listener
 * updates Globals.USER and finishes with a "photo_sent" result. While photoUploadTask is non-null,
 * the send button acts as cancel and goBack does nothing.
 */
package com.telrarix.telrarix.setting;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.telrarix.telrarix.Globals;
import com.telrarix.telrarix.Object.Media;
import com.telrarix.telrarix.OverlayCropView;
import com.telrarix.telrarix.R;
import com.telrarix.telrarix.Utils;
import com.telrarix.telrarix.task.FetchingGalleryImageTask;
import com.telrarix.telrarix.task.PhotoUploadTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SettingPhotoCropActivity extends AppCompatActivity implements ViewTreeObserver.OnScrollChangedListener {

    private ScrollView scrollView;
    private HorizontalScrollView horizontalScrollView;

    private Bitmap mask = null;
    /**
     * Crop box size in screen pixels, set in onCreate and reused by sendPhoto; both stay 0 when
     * the intent carries no media.
     */
    private int cropWidth = 0;
    private int cropHeight = 0;

    private View progressView      = null;

    private boolean forAvatar = false;
    /**
     * Non-null only while an upload runs; sendPhoto uses it to choose between send and cancel, and
     * goBack refuses to close while it is set.
     */
    private PhotoUploadTask photoUploadTask = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_photo_crop);

        Utils.setupStatusBar(this);

        progressView = Utils.createProgressView(getApplicationContext());
        ViewGroup rootview = (ViewGroup) ((ViewGroup) this.findViewById(android.R.id.content)).getChildAt(0);
        rootview.addView(progressView);
        progressView.setVisibility(View.INVISIBLE);

        final ImageView   imageView     = (ImageView) findViewById(R.id.setting_photo_crop_imageview);
        final OverlayCropView overlayView = (OverlayCropView) findViewById(R.id.setting_photo_crop_overlayview);

        forAvatar = getIntent().getBooleanExtra("avatar", false);

        ArrayList<Media> media_list = getIntent().getParcelableArrayListExtra("media");
        if (media_list != null && media_list.size() > 0) {
            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            Media media = media_list.get(0);

            // Width over height of the source image, e.g. 4000x3000 gives 1.333.
            float whratio = (float)(media.imgWidth) / media.imgHeight;
            int canvasWidth;
            int canvasHeight;
            if (media.imgWidth > media.imgHeight) {
                // A landscape image fills the screen width first, e.g. 1080 px wide at 1.333 gives
                // a canvas 810 px tall; if that is under 300dp, the canvas grows wider than the
                // screen and must scroll horizontally.
                canvasWidth = metrics.widthPixels;
                canvasHeight = (int)(canvasWidth / whratio);
                // make sure the height of the image is at least 300dp
                int canvasHeightDp = (int) Utils.dpFromPx(this, canvasHeight);
                if (canvasHeightDp<300) {
                    canvasHeight = (int)(Utils.pxFromDp(this, 300));
                    canvasWidth = (int)(canvasHeight * whratio);
                }
            } else {
                // A portrait or square image fills the screen width and is at least as tall as
                // wide, e.g. 1080 px wide at 3:4 gives 1440 px, so only vertical scrolling is
                // needed.
                canvasWidth = metrics.widthPixels;
                canvasHeight = (int)(canvasWidth / whratio);
            }

            // The crop box never extends past the screen width, even when the canvas is wider.
            cropWidth  = Math.min(canvasWidth, metrics.widthPixels);
            if (forAvatar) {
                // Avatars get a square box that must also fit the canvas height; the overlay
                // receives the box width as its radius argument.
                cropWidth = Math.min(cropWidth, canvasHeight);
                overlayView.setRadius(cropWidth);
                cropHeight = cropWidth;
            } else {
                // A cover photo box is 70% as tall as it is wide, e.g. 1080 gives 756, clipped to
                // the canvas height for short images.
                cropHeight = (int)(cropWidth * 0.7f);
                cropHeight = cropHeight > canvasHeight ? canvasHeight: cropHeight;
                overlayView.setSize(cropHeight, cropWidth);
            }


            RelativeLayout container = (RelativeLayout) findViewById(R.id.setting_photo_crop_imageview_container);
            int containerHeight = metrics.heightPixels - (int) Utils.pxFromDp(this, 80); // minus the height of the title bar
            containerHeight = Math.min(containerHeight, canvasHeight);
            // The container is padded beyond the canvas by the visible area minus the crop box on
            // each axis, so every edge of the image can be scrolled under the box.
            container.getLayoutParams().height = containerHeight - cropHeight + canvasHeight;
            container.getLayoutParams().width = metrics.widthPixels - cropWidth + canvasWidth;
            container.requestLayout();

            scrollView = (ScrollView) findViewById(R.id.setting_photo_crop_vscroll);
            // onScrollChanged is empty, so the offsets are only read when the photo is sent.
            scrollView.getViewTreeObserver().addOnScrollChangedListener(this);

            horizontalScrollView = (HorizontalScrollView) findViewById(R.id.setting_photo_crop_hscroll);
            horizontalScrollView.getViewTreeObserver().addOnScrollChangedListener(this);


            RelativeLayout.LayoutParams imageViewLP = (RelativeLayout.LayoutParams)imageView.getLayoutParams();
            imageViewLP.width = canvasWidth;
            imageViewLP.height = canvasHeight;
            // Half of that padding becomes the image margin, which is what lets sendPhoto treat
            // the scroll offsets directly as the canvas coordinates of the crop box's top-left
            // corner.
            imageViewLP.topMargin = (int)((containerHeight - cropHeight)/2.0f);
            imageViewLP.leftMargin = (int)((metrics.widthPixels - cropWidth)/2.0f);
            imageView.requestLayout();

            // The bitmap loads asynchronously into imageView; sendPhoto does nothing until its
            // drawable exists.
            FetchingGalleryImageTask task = new FetchingGalleryImageTask(this, imageView);
            task.execute(media);
        }
    }

    /**
     * Ignored while an upload runs, so back cannot close the screen mid-upload; the result carries
     * no "photo_sent" extra, unlike a successful upload. An embedded activity reports through its
     * parent.
     */
    public void goBack(View v) {
        if (photoUploadTask == null) {
            Intent returnIntent = new Intent();
            if (getParent() == null) {
                setResult(Activity.RESULT_OK, returnIntent);
            } else {
                getParent().setResult(Activity.RESULT_OK, returnIntent);
            }
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        goBack(null);
    }

    /**
     * Acts as a toggle: it cancels a running upload, or else crops, saves and uploads the current
     * selection.
     */
    public void sendPhoto(View v) {
        final TextView  actionView = (TextView) findViewById(R.id.setting_photo_crop_send);
        if (photoUploadTask != null) {
            // Cancelling clears the task so the next tap starts a fresh upload and goBack works
            // again.
            progressView.setVisibility(View.INVISIBLE);
            photoUploadTask.cancel(true);
            photoUploadTask = null;
            actionView.setText(R.string.action_send);
        } else {
            int offsetX = horizontalScrollView.getScrollX();
            int offsetY = scrollView.getScrollY();
            ImageView imageView = (ImageView) findViewById(R.id.setting_photo_crop_imageview);
            BitmapDrawable drawable = (BitmapDrawable) imageView.getDrawable();
            // the image may not be loaded yet
            Bitmap bitmap = drawable != null ? drawable.getBitmap() : null;
            if (bitmap != null) {
                progressView.setVisibility(View.VISIBLE);
                // Bitmap pixels per canvas pixel, e.g. a 4000 px wide bitmap on a 1080 px canvas
                // gives 3.70, so a horizontal scroll of 100 starts the crop at bitmap x 370.
                float yScale = (float) bitmap.getHeight() / imageView.getLayoutParams().height;
                float xScale = (float) bitmap.getWidth()  / imageView.getLayoutParams().width;
                Bitmap croppedBitmap = Bitmap.createBitmap(bitmap, (int) (offsetX * xScale), (int) (offsetY * yScale), (int)(cropWidth*xScale), (int)(cropHeight*yScale));

                // copy croppedBitmap into a temporary media file which will be uploaded to the server
                final Media   media = new Media();
                try {
                    // The temporary file is deleted only after a successful upload.
                    File outputFile = File.createTempFile("telrarix", ".jpg", getCacheDir());
                    FileOutputStream outputStream = new FileOutputStream(outputFile);
                    if (forAvatar) { // scale down a bit because it will only used as avatar
                        // Avatars are written at a fixed 120x120; the crop box is square for
                        // avatars, so the image is not distorted.
                        Bitmap scaledBitmap = Bitmap.createScaledBitmap(croppedBitmap, 120, 120, true);
                        scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                        media.imgWidth = scaledBitmap.getWidth();
                        media.imgHeight = scaledBitmap.getHeight();
                    } else {
                        croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
                        media.imgWidth = croppedBitmap.getWidth();
                        media.imgHeight = croppedBitmap.getHeight();
                    }
                    outputStream.close();
                    media.url = outputFile.getAbsolutePath();
                } catch (IOException e) {
                    // Returning here leaves photoUploadTask null, so the button still reads send.
                    Toast.makeText(getApplicationContext(), forAvatar ? R.string.avatar_update_fail : R.string.cover_photo_update_fail, Toast.LENGTH_SHORT).show();
                    return;
                }

                // From here the next tap on the same button goes to the cancel branch.
                actionView.setText(R.string.action_cancel);

                List<Media> media_list = new ArrayList<Media>();
                media_list.add(media);
                photoUploadTask = new PhotoUploadTask(getApplicationContext(), media_list);
                // The type string tells the upload whether the image is the profile picture or the
                // cover photo.
                photoUploadTask.setType(forAvatar ? "profile" : "cover");
                photoUploadTask.setListener(new PhotoUploadTask.TaskListener() {
                    @Override
                    public void onSuccess(List<PhotoUploadTask.MediaResult> media_list) {
                        progressView.setVisibility(View.INVISIBLE);
                        // Only the first returned URL is used; an empty result leaves Globals.USER
                        // unchanged, but the screen still finishes as sent.
                        if (media_list.size() > 0) {
                            if (forAvatar) {
                                Globals.USER.profileImageUrl = media_list.get(0).url;
                            } else {
                                Globals.USER.coverImageUrl = media_list.get(0).url;
                            }
                        }

                        File deleteFile = new File(media.url);
                        if (deleteFile.exists()) {
                            deleteFile.delete();
                        }

                        Intent returnIntent = new Intent();
                        // The "photo_sent" extra lets the caller tell a completed upload from a
                        // plain back navigation, which also returns RESULT_OK.
                        returnIntent.putExtra("photo_sent", true);
                        if (getParent() == null) {
                            setResult(Activity.RESULT_OK, returnIntent);
                        } else {
                            getParent().setResult(Activity.RESULT_OK, returnIntent);
                        }
                        finish();
                    }

                    @Override
                    public void onFailure() {
                        // Restores the send state so the user can retry.
                        progressView.setVisibility(View.INVISIBLE);
                        actionView.setText(R.string.action_send);
                        photoUploadTask = null;

                        Toast.makeText(getApplicationContext(), forAvatar?R.string.avatar_update_fail : R.string.cover_photo_update_fail, Toast.LENGTH_SHORT).show();
                    }
                });
                photoUploadTask.execute((Void)null);
            }
        }
    }

    @Override
    public void onScrollChanged() {
    }
}
