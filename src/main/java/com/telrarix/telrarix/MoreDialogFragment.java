/*
 * Shows a small popup for one media item with two actions: report, which opens a report screen and
 * closes the popup when that screen returns, and share, which downloads the item's photo and any
 * nested photos, turns the local files into content URIs and hands them to a share chooser. The
 * media is read from the "media" parcelable argument, so the fragment must be created with that
 * argument set. The progress overlay and the downloadInProgress flag are shared by both download
 * paths. The flag blocks a second download while one runs and is cleared only on failure, because
 * success closes the dialog.
 */
package com.telrarix.telrarix;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.telrarix.telrarix.Object.Media;
import com.telrarix.telrarix.task.DownloadPhotoTask;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MoreDialogFragment extends DialogFragment implements View.OnClickListener {
    private Media media;
    private RelativeLayout progressView;
    /**
     * Set when a download starts and cleared only in the failure callbacks, so repeated taps on
     * share start at most one task.
     */
    private boolean downloadInProgress = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup container, Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.post_more_dialog, container);

        mView.findViewById(R.id.post_more_popup_report_row).setOnClickListener(this);
        mView.findViewById(R.id.post_more_popup_share_row).setOnClickListener(this);

        // Window features can only be requested before the dialog installs its content, so this is
        // done while the view is being built.
        this.getDialog().getWindow().requestFeature( Window.FEATURE_NO_TITLE );

        this.media = this.getArguments().getParcelable("media");

        // The overlay is added last to the root RelativeLayout so it draws above the rows; the
        // cast needs the layout's root to be a RelativeLayout.
        this.progressView = Utils.createProgressView(getContext());
        this.progressView.setVisibility(View.INVISIBLE);
        ((RelativeLayout)mView).addView(this.progressView);

        return mView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // The popup's fixed pixel size comes from dimension resources and is applied again each
        // time the fragment resumes.
        int width = getResources().getDimensionPixelSize(R.dimen.more_popup_width);
        int height = getResources().getDimensionPixelSize(R.dimen.more_popup_height);
        getDialog().getWindow().setLayout(width, height);
    }

    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.post_more_popup_report_row: {
                Intent reportActivity = new Intent(getContext(), ReportPhotoActivity.class);
                reportActivity.putExtra("media_id", media.id);
                // Request code 1000 is not checked in onActivityResult, so any result from the
                // report screen, cancelled or not, closes the popup.
                startActivityForResult(reportActivity, 1000);
                break;
            }
            case R.id.post_more_popup_share_row:
                sharePhoto();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.getDialog().dismiss();
    }

    private void sharePhoto() {
        if (!this.downloadInProgress) {
            this.downloadInProgress = true;

            // The main photo is first, then each nested item's url in mediaList order; a media
            // with a null mediaList gives a one-element list.
            List<String> photos = new ArrayList<>();
            photos.add(media.url);
            if (media.mediaList != null) {
                for (Media item : media.mediaList) {
                    photos.add(item.url);
                }
            }
            progressView.setVisibility(View.VISIBLE);
            DownloadPhotoTask task = new DownloadPhotoTask(getContext(), photos);
            // Files go to the "download" cache location; getUriForFile below throws if that
            // location is not covered by the provider's configured paths.
            task.setCacheLocation("download");
            task.setListener(new DownloadPhotoTask.TaskListener() {
                @Override
                public void onSuccess(List<String> photos) {
                    // The dialog may have been closed while the download ran.
                    if (!isAdded()) return;
                    progressView.setVisibility(View.INVISIBLE);

                    ArrayList<Uri> photoUris = new ArrayList<>();
                    for (String photo : photos) {
                        // Each downloaded file path becomes a content URI under this authority,
                        // which the receiving app reads instead of a raw file path.
                        Uri photoURI = FileProvider.getUriForFile(getContext(),
                                "com.telrarix.fileprovider",
                                new File(photo));
                        photoUris.add(photoURI);
                    }

                    // The dialog is closed before the chooser starts, and downloadInProgress is
                    // left set.
                    getDialog().dismiss();

                    //share photo
                    Intent shareIntent = new Intent();
                    // One URI uses ACTION_SEND with a single stream; more use ACTION_SEND_MULTIPLE
                    // with a list. Example: a media with two nested items gives three URIs and the
                    // multiple form.
                    if (photoUris.size() == 1) {
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.putExtra(Intent.EXTRA_STREAM, photoUris.get(0));
                    } else {
                        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, photoUris);
                    }


                    // The generic image type lets any app that accepts images appear in the
                    // chooser.
                    shareIntent.setType("image/*");
                    startActivity(Intent.createChooser(shareIntent, getString(R.string.share_photo_to)));
                }

                @Override
                public void onFailure() {
                    if (!isAdded()) return;
                    progressView.setVisibility(View.INVISIBLE);
                    downloadInProgress = false;
                    Toast.makeText(getContext(), R.string.download_error, Toast.LENGTH_SHORT).show();
                    getDialog().dismiss();
                }
            });
            task.execute((Void) null);
        }
    }

    /**
     * Same download as sharePhoto but with the task's default location and no sharing: success
     * only shows a toast and closes the dialog.
     */
    private void downloadPhoto() {
        if (!this.downloadInProgress) {
            this.downloadInProgress = true;

            List<String> photos = new ArrayList<>();
            photos.add(media.url);
            if (media.mediaList != null) {
                for (Media item : media.mediaList) {
                    photos.add(item.url);
                }
            }
            this.progressView.setVisibility(View.VISIBLE);
            DownloadPhotoTask task = new DownloadPhotoTask(this.getContext(), photos);
            task.setListener(new DownloadPhotoTask.TaskListener() {
                @Override
                public void onSuccess(List<String> photos) {
                    if (!isAdded()) return;
                    progressView.setVisibility(View.INVISIBLE);
                    Toast.makeText(getContext(), R.string.download_success, Toast.LENGTH_SHORT).show();
                    getDialog().dismiss();
                }

                @Override
                public void onFailure() {
                    if (!isAdded()) return;
                    progressView.setVisibility(View.INVISIBLE);
                    downloadInProgress = false;
                    Toast.makeText(getContext(), R.string.download_error, Toast.LENGTH_SHORT).show();
                    getDialog().dismiss();
                }
            });
            task.execute((Void) null);
        }
    }
}
