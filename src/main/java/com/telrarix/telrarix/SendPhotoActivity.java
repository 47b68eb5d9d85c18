/*
 * Lets the user pick up to three photos from the device gallery and returns them to the calling
 * screen. onCreate queries the media store for image ids and coordinates and hands the cursor to a
 * grid adapter along with a visible progress overlay. It then listens for taps on the grid. Each
 * tap toggles that cell's checked state in the adapter, and selectedCount tracks how many are
 * checked. sendMedia returns the checked photos under the "photos" extra; goBack and the back key
 * return RESULT_OK with no photos.
 */
package com.telrarix.telrarix;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.telrarix.telrarix.Object.Media;

import java.util.ArrayList;

public class SendPhotoActivity extends AppCompatActivity implements AdapterView.OnItemClickListener{
    private GalleryImageCursorAdapter galleryImageCursorAdapter;
    private View progressView;
    /**
     * Mirrors the number of cells checked in the adapter; onItemClick keeps it in step, and it
     * drives both the limit of three and the empty check in sendMedia.
     */
    private int selectedCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_photo);
        Utils.setupStatusBar(this);
        // This local overlay is made visible and handed to the adapter through setProgressView.
        final RelativeLayout progressView = Utils.createProgressView(getApplicationContext());
        ViewGroup viewGroup = (ViewGroup)((ViewGroup)findViewById(android.R.id.content)).getChildAt(0);
        viewGroup.addView(progressView);
        // Only the id, latitude and longitude columns are fetched; with no selection, arguments or
        // sort order, every external image comes back in the provider's default order.
        String[] imageColumns = {MediaStore.Images.Media._ID, MediaStore.Images.Media.LATITUDE, MediaStore.Images.Media.LONGITUDE};
        // Image ids and locations are read from external storage; the cursor is handed to the adapter.
        Cursor imageCursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                imageColumns, null, null, null);
        GridView gridView = (GridView)findViewById(R.id.send_photo_grid);
        galleryImageCursorAdapter = new GalleryImageCursorAdapter(this, imageCursor);
        progressView.setVisibility(View.VISIBLE);
        galleryImageCursorAdapter.setProgressView(progressView);
        gridView.setAdapter(galleryImageCursorAdapter);
        gridView.setOnItemClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closes the gallery cursor
        galleryImageCursorAdapter.changeCursor(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only cells holding the photo image view are handled; a tap on any other cell does
        // nothing.
        ImageView imageView = (ImageView)view.findViewById(R.id.tab_share_photo_grid_cell_imageview);
        if (imageView != null) {
            // At most 3 photos may be selected; already selected ones can still be unselected
            if (selectedCount < 3 || galleryImageCursorAdapter.getChecked(position)) {
                // flipChecked toggles the adapter's flag for this position and returns the new
                // state. Example: with two photos checked, a new tap checks a third (count 3); a
                // fourth new photo then gets the toast, while tapping a checked one drops the
                // count back to 2.
                Boolean isSelected = galleryImageCursorAdapter.flipChecked(position);
                View overlay = view.findViewById(R.id.tab_share_photo_grid_cell_overlay);
                if (isSelected) {
                    // A checked cell gets a dark blue background and a black overlay at 40%
                    // opacity. Unchecking sets both colours to transparent, so the overlay no
                    // longer shows even though its alpha stays at 0.4.
                    imageView.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_dark));
                    overlay.setBackgroundColor(getResources().getColor(android.R.color.black));
                    overlay.setAlpha(0.4f);
                    ++selectedCount;
                } else {
                    imageView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    overlay.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    --selectedCount;
                }
            } else {
                Toast.makeText(getApplicationContext(), R.string.photo_exceed_sendmax_error, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Returns RESULT_OK with an empty intent, so the caller sees success but no "photos" extra.
     * When this activity is embedded in a parent activity, the result is set on the parent
     * instead.
     */
    public void goBack(View v) {
        Intent result = new Intent();
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, result);
        } else {
            getParent().setResult(Activity.RESULT_OK, result);
        }
        finish();
    }

    /**
     * The back key goes through goBack, so the same empty result is set.
     */
    public void onBackPressed() {
        goBack(null);
    }

    public void sendMedia(View v) {
        // Sending with nothing checked shows an error toast and keeps the screen open.
        if (selectedCount <= 0) {
            Toast.makeText(getApplicationContext(), R.string.empty_photo_error, Toast.LENGTH_SHORT).show();
        } else {
            // The adapter builds this list from its checked positions, and it is put under the
            // "photos" key as a parcelable list.
            ArrayList<Media> selectedPhotoURIs = galleryImageCursorAdapter.getCheckedPhotoURIs();
            Intent result = new Intent();
            result.putParcelableArrayListExtra("photos", selectedPhotoURIs);
            if (getParent() == null) {
                setResult(Activity.RESULT_OK, result);
            } else {
                getParent().setResult(Activity.RESULT_OK, result);
            }
            finish();
        }
    }
}
