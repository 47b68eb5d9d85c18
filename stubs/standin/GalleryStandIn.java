// Stands in for the device's gallery (MediaStore images, authority "media") under Robolectric: each image a JPEG file with its place and time.
package standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.ImageColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class GalleryStandIn extends ContentProvider {
    final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    /** Rows newest first, or the one row the uri names; a row whose file was deleted is gone, as on a device. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        // Selection, its arguments and the sort order are ignored here, unlike MediaStore, which
        // filters and sorts by them.
        MatrixCursor c = new MatrixCursor(projection);
        for (int i = rows.size() - 1; i >= 0; i--) {
            ContentValues v = rows.get(i);
            if (!new File(v.getAsString(ImageColumns.DATA)).exists()) continue;
            if (uri.getPathSegments().size() > 3 && ContentUris.parseId(uri) != i + 1) continue;
            Object[] row = new Object[projection.length];
            for (int k = 0; k < projection.length; k++) row[k] = v.get(projection[k]);
            c.addRow(row);
        }
        return c;
    }

    /** A new image: an empty file the caller then writes through openOutputStream. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        File f = new File(getContext().getCacheDir(), "gallery-" + (rows.size() + 1) + ".jpg");
        try {
            f.createNewFile();
        } catch (IOException e) {
            return null;
        }
        return add(values, f);
    }

    Uri add(ContentValues values, File f) {
        ContentValues v = new ContentValues(values);
        v.put(ImageColumns._ID, (long) rows.size() + 1);
        v.put(ImageColumns.DATA, f.getAbsolutePath());
        if (!v.containsKey(ImageColumns.DATE_TAKEN)) v.put(ImageColumns.DATE_TAKEN, System.currentTimeMillis());
        rows.add(v);
        return ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, rows.size());
    }

    /** MediaStore.scanFile, with which the platform turns a camera's file:// output into a gallery row. */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"scan_file".equals(method)) return null;
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, add(new ContentValues(), new File(arg)));
        return out;
    }

    /** The image's file, also for a sized open (a thumbnail): the platform scales it down. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        File f = new File(rows.get((int) ContentUris.parseId(uri) - 1).getAsString(ImageColumns.DATA));
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode));
    }

    @Override
    public String getType(Uri uri) {
        return "image/jpeg";
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
        // Nothing is deleted and 0 is returned, unlike MediaStore, which removes the matching
        // rows.
        return 0;
    }
}
