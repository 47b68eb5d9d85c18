/*
 * Lets the user pick up to ten images from the device's image store, shown newest first in a grid,
 * or take a new photo with the camera. The chosen images go to PhotoEditActivity as a "photos"
 * list of Media. Without storage read permission the grid starts with no cursor;
 * onRequestPermissionsResult queries the store and hands the adapter its cursor once the user
 * grants it. Grid clicks flip the adapter's checked state and keep selectedCount in step, which
 * turns the next-step button on or off. The camera path runs dispatchTakePictureIntent, then
 * createImageFile, then onActivityResult, which copies the shot into the gallery and opens the
 * editor on it.
 */
package com.telrarix.telrarix;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.telrarix.telrarix.Object.Media;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TabShareFragment extends Fragment
        implements AdapterView.OnItemClickListener {

    /**
     * Argument keys written by newInstance and read back in onCreate; the values are only stored
     * in mParam1 and mParam2.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * Holds the gallery cursor and the checked flag of each grid position; onItemClick, the
     * next-step button and onRequestPermissionsResult all work through it.
     */
    private GalleryImageCursorAdapter galleryImageCursorAdapter;
    private OnFragmentInteractionListener mListener;
    private TextView nextStep;
    /**
     * Number of checked cells, changed only in onItemClick; it has to match the adapter's checked
     * flags for the ten-photo limit and the next-step button to behave. Starts at zero.
     */
    private int selectedCount = 0;
    /**
     * Request codes for startActivityForResult and requestPermissions, matched in onActivityResult
     * and onRequestPermissionsResult.
     */
    private static final int TAKE_PHOTO_CODE = 1000;
    private static final int SELECT_PICTURE_GALLERY = 2000;
    private static final int PHOTO_SHARE_CODE = 3000;
    private static final int PERMISSION_REQUEST_CODE = 1;
    /**
     * Absolute path of the file the camera writes to. It is set by createImageFile, read in
     * onActivityResult, and saved and restored under the "photo_path" key.
     */
    private String mCurrentPhotoPath;
    private View progressView;
    private int windowFlags;

    public TabShareFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment TabShareFragment.
     */
    public static TabShareFragment newInstance(String param1, String param2) {
        TabShareFragment fragment = new TabShareFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        // The values travel in the arguments bundle so they are still there when the framework
        // re-creates the fragment through the empty constructor.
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
        // Restores the camera file path saved in onSaveInstanceState, so a camera result that
        // arrives after re-creation still finds its file.
        if (savedInstanceState != null) {
            mCurrentPhotoPath = savedInstanceState.getString("photo_path");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("photo_path", mCurrentPhotoPath);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Passes true here; onDetach passes false, undoing this while the tab is closed.
        MainTabFragmentActivity.hideMessageBadge(true);
        View view = inflater.inflate(R.layout.fragment_tab_share, container, false);
        // The overlay is added on top of the inflated root, which this cast requires to be a
        // FrameLayout.
        progressView = Utils.createProgressView(getContext());
        ((FrameLayout)view).addView(progressView);

        Cursor cursor = null;
        // Without read permission the cursor stays null and the grid starts empty; the same query
        // runs again in onRequestPermissionsResult after a grant.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            progressView.setVisibility(View.INVISIBLE);
            requestPermissions(new String[] {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, PERMISSION_REQUEST_CODE);
        } else {
            progressView.setVisibility(View.VISIBLE);
            // Only the id and location columns are read, and rows come back newest first by
            // DATE_TAKEN.
            String[] projection = {
                    MediaStore.Images.Media._ID,
                    MediaStore.Images.ImageColumns.LATITUDE,
                    MediaStore.Images.ImageColumns.LONGITUDE
            };
            cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,  MediaStore.Images.Media.DATE_TAKEN + " DESC");
        }
        GridView gridview = (GridView) view.findViewById(R.id.tab_share_gallery_photo_grid);
        galleryImageCursorAdapter = new GalleryImageCursorAdapter(getContext(), cursor);
        galleryImageCursorAdapter.setProgressView(progressView);
        gridview.setAdapter(galleryImageCursorAdapter);
        gridview.setOnItemClickListener(this);

        view.findViewById(R.id.tab_share_go_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().onBackPressed();
            }
        });

        nextStep = (TextView) view.findViewById(R.id.tab_share_next_step);
        // Disabled and gray until onItemClick counts at least one checked photo.
        nextStep.setEnabled(false);
        nextStep.setTextColor(getContext().getResources().getColor(R.color.colorDarkGray));
        nextStep.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), PhotoEditActivity.class);
                // The checked photos go to the editor under the "photos" key, the same key
                // onActivityResult uses for a camera shot.
                ArrayList<Media> mediaArrayList = galleryImageCursorAdapter.getCheckedPhotoURIs();
                intent.putParcelableArrayListExtra("photos", mediaArrayList);
                startActivity(intent);
            }
        });


        TextView takePhoto = (TextView) view.findViewById(R.id.photo_share_take_photo);
        takePhoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dispatchTakePictureIntent();
            }
        });
        Log.d("xxx", "onCreateView");
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Closes the gallery cursor; onCreateView queries a new one
        galleryImageCursorAdapter.changeCursor(null);
    }

    /**
     * Forwards a URI to the host activity only while it is attached; mListener is null after
     * onDetach.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement OnFragmentInteractionListener; otherwise attaching
        // fails with a ClassCastException naming the activity.
        try {
            mListener = (OnFragmentInteractionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Reverses the badge call made in onCreateView and clears full-screen mode on the host
        // window.
        MainTabFragmentActivity.hideMessageBadge(false);
        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Cells that lack this image view are ignored.
        ImageView imageView = (ImageView) view.findViewById(R.id.tab_share_photo_grid_cell_imageview);
        if (imageView != null) {
            // at most 10 photos can be selected
            if (selectedCount >= 10 && !galleryImageCursorAdapter.getChecked(position)) {
                Toast.makeText(getContext(), R.string.photo_exceed_max_error, Toast.LENGTH_SHORT).show();
            } else {
                // The limit only blocks new checks. With ten checked, clicking a checked cell
                // still reaches here and unchecks it, while clicking an unchecked cell shows the
                // toast. flipChecked returns the new state, which drives both the cell colors and
                // the count.
                Boolean checked = galleryImageCursorAdapter.flipChecked(position);

                View overlay = view.findViewById(R.id.tab_share_photo_grid_cell_overlay);
                if (checked) {
                    imageView.setBackgroundColor(getResources().getColor(android.R.color.holo_blue_dark));
                    overlay.setBackgroundColor(getResources().getColor(android.R.color.black));
                    overlay.setAlpha(0.4f);
                    selectedCount++;
                } else {
                    imageView.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    // The alpha set on check stays, but a transparent overlay makes it invisible.
                    overlay.setBackgroundColor(getResources().getColor(android.R.color.transparent));
                    selectedCount--;
                }

                // Enabled for one to ten checked photos, and disabled again when the count returns
                // to zero.
                if (selectedCount >= 1) {
                    nextStep.setEnabled(true);
                    nextStep.setTextColor(getContext().getResources().getColor(android.R.color.white));
                } else if (selectedCount == 0) {
                    nextStep.setEnabled(false);
                    nextStep.setTextColor(getContext().getResources().getColor(R.color.colorDarkGray));
                }
            }
        }
    }

    /**
     * Starts the camera only when some app handles ACTION_IMAGE_CAPTURE and the target file could
     * be created. Otherwise the tap does nothing apart from the printed stack trace.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getActivity().getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                ex.printStackTrace();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The camera writes the full-size image to this file URI, so onActivityResult
                // reads the file at mCurrentPhotoPath and ignores the returned intent.
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                        Uri.fromFile(photoFile));
                startActivityForResult(takePictureIntent, TAKE_PHOTO_CODE);
            }
        }
    }

    /**
     * Creates an empty, uniquely named .jpg in the public Pictures directory. Its name is JPEG_,
     * the local time as yyyyMMdd_HHmmss and an underscore, followed by a random part added by
     * createTempFile.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Kept in a field because the camera result intent carries no path; the field is saved
        // with the fragment's state, so it outlives a recreation while the camera is open.
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }



    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Runs for any result code. Files under 100 bytes, such as the empty temp file left when
        // the capture is cancelled, are deleted and nothing else happens.
        if (requestCode == TAKE_PHOTO_CODE) {
            File localFile = new File(mCurrentPhotoPath);
            if (localFile.exists()) {
                if (localFile.length() < 100) {
                    localFile.delete();
                } else {
                    // The shot is copied to the gallery, and dest is a URI string that is read
                    // back below through the content resolver. The temp file is deleted whether or
                    // not the copy worked.
                    String dest = Utils.saveImageToGallery(getContext().getContentResolver(), localFile, "", "");
                    if (dest == null) {
                        Toast.makeText(getContext(), R.string.failed_save_to_gallery, Toast.LENGTH_SHORT).show();
                        localFile.delete();
                    } else {
                        localFile.delete();
                        Media media = new Media();
                        media.url = dest;

                        try {
                            // inJustDecodeBounds makes the decoder read only the image header,
                            // filling outWidth and outHeight without allocating pixels.
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            AssetFileDescriptor fileDescriptor = getContext().getContentResolver().openAssetFileDescriptor(Uri.parse(dest), "r");
                            BitmapFactory.decodeFileDescriptor(fileDescriptor.getFileDescriptor(), null, options);
                            fileDescriptor.close();
                            media.imgWidth = options.outWidth;
                            media.imgHeight = options.outHeight;
                        } catch (IOException e) {
                            Toast.makeText(getContext(), R.string.failed_save_to_gallery, Toast.LENGTH_SHORT).show();
                            // Opening or reading the new URI failed, so the editor is not started.
                            return;
                        }

                        // A one-item list under "photos", the same shape the next-step button
                        // sends.
                        ArrayList<Media> mediaList = new ArrayList<>();
                        mediaList.add(media);

                        Intent intent = new Intent(getContext(), PhotoEditActivity.class);
                        intent.putParcelableArrayListExtra("photos", mediaList);
                        startActivity(intent);
                    }
                }
            }
        } else if (requestCode == PHOTO_SHARE_CODE) {
            // Pops back-stack entries above the one whose id is 0; because the flags are 0, that
            // entry itself stays.
            getActivity().getFragmentManager().popBackStack(0, 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Only the first grant result is checked, which is READ_EXTERNAL_STORAGE by the order of
        // the request; the write permission's answer is not looked at.
        if (requestCode == PERMISSION_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                progressView.setVisibility(View.VISIBLE);
                String[] projection = {
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.ImageColumns.LATITUDE,
                        MediaStore.Images.ImageColumns.LONGITUDE
                };
                Cursor cursor = getContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null, null,  MediaStore.Images.Media.DATE_TAKEN + " DESC");
                // Gives the adapter the cursor that onCreateView could not query.
                galleryImageCursorAdapter.setCursor(cursor);
            } else {
                Toast.makeText(getContext(), R.string.share_grant_permission, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
