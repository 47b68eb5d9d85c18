/*
 * Shows device gallery images from a MediaStore cursor as a grid of square thumbnails and tracks
 * which rows the user has selected. Selection is kept twice: checkFlags holds one flag per cursor
 * position, checkedList holds the selected positions in the order they were picked, and setChecked
 * updates both. Thumbnails load in background tasks started from bindView, each tied to its
 * ImageView through the view's tag, and the first finished load hides an optional progress view.
 * Checked rows are read back either as image IDs in cursor order or as Media objects in selection
 * order.
 */
package com.telrarix.telrarix;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.support.v4.widget.CursorAdapter;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.telrarix.telrarix.Object.Media;

import java.util.ArrayList;
import java.util.List;

public class GalleryImageCursorAdapter extends CursorAdapter {

    private Context context;
    /**
     * The same cursor given to the base class; the read-back methods move it to the selected
     * positions.
     */
    private Cursor cursor;
    /**
     * Sized to the cursor's row count by setCursor, so only positions in that range are valid
     * here.
     */
    private List<Boolean> checkFlags;
    private List<Integer> checkedList = new ArrayList<>();

    private View progressView = null;

    /**
     * Side of each square cell in pixels, a quarter of the screen width.
     */
    private int width;

    private class FetchingGalleryImageTask extends AsyncTask<Long, Long, Bitmap> {

        private ImageView imageView;

        public FetchingGalleryImageTask(ImageView view) {
            imageView = view;
        }

        @Override
        protected Bitmap doInBackground(Long... longs) {
            long photo_id = longs[0];
            return MediaStore.Images.Thumbnails.getThumbnail(
                    context.getContentResolver(),
                    photo_id,
                    MediaStore.Images.Thumbnails.MICRO_KIND, null);
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A recycled view keeps only the bitmap of its latest bind.
            if (imageView.getTag() == this) {
                imageView.setImageBitmap(bitmap);
            }
            // Hides the progress view the first time any thumbnail load finishes, whether or not
            // that bitmap was shown.
            if (progressView != null && progressView.getVisibility() == View.VISIBLE) {
                progressView.setVisibility(View.INVISIBLE);
            }
        }
    }

    public GalleryImageCursorAdapter(Context c, Cursor cursor) {
        // Flags of 0 leave the base adapter without automatic requery or a content observer, so
        // new cursors come in through setCursor.
        super(c, cursor, 0);
        context = c;
        DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        // E.g. a screen 1080 pixels wide gives cells 270 pixels on a side.
        width = (int) (dm.widthPixels / 4.0);

        setCursor(cursor);
    }

    public void setCursor(Cursor cursor) {
        // A null cursor is ignored, leaving the previous cursor and flags in place.
        if (cursor != null) {
            this.cursor = cursor;
            changeCursor(cursor);
            // Every row starts unchecked; the flag list is rebuilt for each new cursor.
            this.checkFlags = new ArrayList<>(cursor.getCount());
            for (int i = 0; i < cursor.getCount(); i++) {
                checkFlags.add(false);
            }

            notifyDataSetChanged();
        }
    }

    /**
     * Marks each given position checked and appends it to checkedList; each entry must be below
     * the cursor's row count, or setting its flag throws.
     */
    public void setCheckedList(List<Integer> list) {
        if (checkFlags != null && list != null) {
            for (int i = 0; i < list.size(); i++) {
                checkFlags.set(list.get(i),true);
                checkedList.add(list.get(i));
            }
        }
    }

    public List<Integer>getCheckedList() {
        return checkedList;
    }

    public void setProgressView(View view) {
        progressView = view;
        progressView.setVisibility(View.VISIBLE);
    }

    public boolean getChecked(int p) {
        return checkFlags.get(p);
    }

    /**
     * Unchecking removes every occurrence of p from checkedList; the index steps back after each
     * removal so the entry shifted into that slot is not skipped.
     */
    public void setChecked(Boolean flag, int p) {
        if (flag) {
            checkedList.add(p);
        } else {
            for (int i = 0; i < checkedList.size(); i ++) {
                if (checkedList.get(i) == p) {
                    checkedList.remove(i--);
                }
            }
        }
        checkFlags.set(p, flag);
    }

    /**
     * Toggles position p and returns its new state; an out-of-range position changes nothing and
     * returns false.
     */
    public Boolean flipChecked(int p) {
        if (p >= 0 && p < checkFlags.size()) {
            setChecked(!checkFlags.get(p), p);
            return checkFlags.get(p);
        }
        return false;
    }

    /**
     * Walks the flags rather than checkedList, so IDs come back in cursor order, each narrowed
     * from long to int.
     */
    public ArrayList<Integer> getCheckedPhotoIDs() {

        ArrayList<Integer> idList = new ArrayList<>();

        for (int i = 0; i < checkFlags.size(); i ++) {
            if (getChecked(i)) {
                cursor.moveToPosition(i);
                int imageCoulmnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                int image_ID = (int) cursor.getLong(imageCoulmnIndex);
                idList.add(image_ID);
            }
        }
        return idList;
    }

    public ArrayList<Media> getCheckedPhotoURIs() {
        ArrayList<Media> mediaList = new ArrayList<>();

        for (int i = 0; i < checkedList.size(); i ++) {
            // Follows checkedList, so the results keep the order in which rows were selected.
            cursor.moveToPosition(checkedList.get(i));

            int imageCoulmnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            int image_ID = (int) cursor.getLong(imageCoulmnIndex);
            // Builds the item's content URI by appending the ID to the external images URI.
            String uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/" + image_ID;

            Media media = new Media();

            int latitude = cursor.getColumnIndex(MediaStore.Images.Media.LATITUDE);
            media.location.setLatitude(cursor.getDouble(latitude));

            int longitude = cursor.getColumnIndex(MediaStore.Images.Media.LONGITUDE);
            media.location.setLongitude(cursor.getDouble(longitude));


            media.url = uri;
            // Receives the finished URI together with the Media object, after its location and url
            // are set and before it is added to the list.
            Utils.getMediaDimension(context, uri, media);

            mediaList.add(media);
        }
        return mediaList;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.tab_share_photo_grid_cell, null);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        if(cursor != null) {
            int imageCoulmnIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
            long image_ID = cursor.getLong(imageCoulmnIndex);

            ImageView thumbnail = (ImageView) view.findViewById(R.id.tab_share_photo_grid_cell_imageview);
            View overlay = view.findViewById(R.id.tab_share_photo_grid_cell_overlay);

            // Thumbnail and overlay get the same square side so the overlay covers the image
            // exactly.
            thumbnail.getLayoutParams().height = width;
            thumbnail.getLayoutParams().width = width;
            thumbnail.requestLayout();

            overlay.getLayoutParams().height = width;
            overlay.getLayoutParams().width = width;
            overlay.requestLayout();

            // A checked row gets a blue background and a dark overlay at 40% opacity; an unchecked
            // row gets transparent backgrounds.
            if (getChecked(cursor.getPosition())) {
                thumbnail.setBackgroundColor(context.getResources().getColor(android.R.color.holo_blue_dark));
                overlay.setBackgroundColor(context.getResources().getColor(android.R.color.background_dark));
                overlay.setAlpha((float) 0.4);
            } else {
                thumbnail.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
                overlay.setBackgroundColor(context.getResources().getColor(android.R.color.transparent));
            }
            // A new task per bind; the view's tag names the latest, so a late bitmap from an
            // earlier bind is dropped.
            FetchingGalleryImageTask fetchingGalleryImageTask = new FetchingGalleryImageTask(thumbnail);
            thumbnail.setTag(fetchingGalleryImageTask);
            fetchingGalleryImageTask.execute(image_ID);
        }
    }
}
