/*
 * Shows the device's images in a grid, newest first, and hands the tapped image to
 * SettingPhotoCropActivity along with whether it is for an avatar. The MediaStore cursor is
 * queried in onCreate when read permission is already granted, or otherwise after
 * onRequestPermissionsResult grants it. The adapter receives that cursor either at construction or
 * through setCursor. When the crop screen reports a sent photo, its result intent becomes this
 * activity's result and the screen closes. Back and goBack instead close it with RESULT_OK and an
 * empty intent.
 */
package com.telrarix.telrarix.setting;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.Toast;

import com.telrarix.telrarix.GalleryImageCursorAdapter;
import com.telrarix.telrarix.Object.Media;
import com.telrarix.telrarix.R;
import com.telrarix.telrarix.Utils;

import java.util.ArrayList;

public class SettingPhotoActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    private View progressView;
    private GalleryImageCursorAdapter galleryImageCursorAdapter;
    /**
     * Read from the "avatar" extra and forwarded unchanged to the crop screen.
     */
    private boolean forAvatar = false;
    private final static int PHOTO_CROP_CODE = 1000;
    /**
     * Must match the check in onRequestPermissionsResult, just as PHOTO_CROP_CODE must match the
     * one in onActivityResult.
     */
    private final static int PERMISSION_REQUEST_CODE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_photo);
        Utils.setupStatusBar(this);

        progressView = Utils.createProgressView(getApplicationContext());

        ViewGroup rootView = (ViewGroup)((ViewGroup)(findViewById(android.R.id.content))).getChildAt(0);
        rootView.addView(progressView);

        Intent intent = getIntent();
        forAvatar = intent.getBooleanExtra("avatar", false);

        Cursor cursor = null;
        int permissionCheck = ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // Only the id, latitude and longitude columns are read, and rows are sorted by
            // DATE_TAKEN descending so the newest photos come first.
            final String[] mediaProject = new String[]{MediaStore.Images.ImageColumns._ID,
                    MediaStore.Images.ImageColumns.LATITUDE, MediaStore.Images.ImageColumns.LONGITUDE};
            progressView.setVisibility(View.VISIBLE);
            cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    mediaProject, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
        } else {
            // Without permission the adapter below is built with a null cursor, and a real one
            // arrives only through onRequestPermissionsResult.
            progressView.setVisibility(View.INVISIBLE);
            // Read is the first permission requested, so its result is grantResults[0], the only
            // entry that onRequestPermissionsResult checks.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    PERMISSION_REQUEST_CODE);
        }

        GridView grid = (GridView)findViewById(R.id.setting_photo_grid);
        galleryImageCursorAdapter = new GalleryImageCursorAdapter(this, cursor);
        galleryImageCursorAdapter.setProgressView(progressView);
        grid.setAdapter(galleryImageCursorAdapter);
        grid.setOnItemClickListener(this);
    }

    public void goBack(View v) {
        Intent intent = new Intent();
        // When this activity is embedded in a parent activity, the result must be set on the
        // parent for the caller to receive it.
        if (getParent() == null) {
            setResult(Activity.RESULT_OK, intent);
        } else {
            getParent().setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        goBack(null);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // flipChecked is called on the tapped position before and after the checked photos are
        // read, so the list comes from the adapter while that position is flipped.
        galleryImageCursorAdapter.flipChecked(position);
        ArrayList<Media> mediaArrayList = galleryImageCursorAdapter.getCheckedPhotoURIs();
        galleryImageCursorAdapter.flipChecked(position);

        Intent intent = new Intent(this, SettingPhotoCropActivity.class);
        intent.putParcelableArrayListExtra("media", mediaArrayList);
        intent.putExtra("avatar", forAvatar);
        // The crop screen receives the Media list under "media" together with the avatar flag.
        startActivityForResult(intent, PHOTO_CROP_CODE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is ignored; only a true "photo_sent" extra closes this screen, and the crop
        // screen's intent is forwarded unchanged as the result. Otherwise the grid stays open for
        // another pick.
        if (requestCode == PHOTO_CROP_CODE) {
            boolean postSucceed = data.getBooleanExtra("photo_sent", false);
            if (postSucceed) {
                if (getParent() == null) {
                    setResult(Activity.RESULT_OK, data);
                } else {
                    getParent().setResult(Activity.RESULT_OK, data);
                }
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        if (requestCode == PERMISSION_REQUEST_CODE) {
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0 &&
                    grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Runs the same query as onCreate and swaps the cursor into the adapter that was
                // built with null.
                progressView.setVisibility(View.VISIBLE);
                final String[] mediaProject = new String[]{MediaStore.Images.ImageColumns._ID,
                        MediaStore.Images.ImageColumns.LATITUDE, MediaStore.Images.ImageColumns.LONGITUDE};
                Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        mediaProject, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
                galleryImageCursorAdapter.setCursor(cursor);
            } else {
                // permission denied
                Toast.makeText(this, R.string.share_grant_permission, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
