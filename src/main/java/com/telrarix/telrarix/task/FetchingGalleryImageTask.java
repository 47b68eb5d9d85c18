/*
 * Decodes the first Media's URI into a bitmap scaled toward the screen width, optionally rotates
 * it, and shows it in the given ImageView. The decoding happens in doInBackground. onPostExecute,
 * on the UI thread, adjusts the view's layout for rotated images and sets the bitmap. setRotate
 * must be called before execute for the rotation to apply.
 */
package com.telrarix.telrarix.task;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.widget.ImageView;

import com.telrarix.telrarix.Object.Media;
import com.telrarix.telrarix.Utils;

public class FetchingGalleryImageTask extends AsyncTask<Media, Long, Bitmap> {

    private Bitmap mask = null;
    private int rotate = 0;

    private ImageView imageView;
    private Context context;

    public FetchingGalleryImageTask(Context ctx, ImageView img) {
        imageView = img;
        context = ctx;
    }

    public void setMask(Bitmap bm) {
        mask = bm;
    }

    public void setRotate(int degrees) {
        rotate = degrees;
    }

    @Override
    protected Bitmap doInBackground(Media... mm) {
        Bitmap bm = null;

        try {
            Uri uri = Uri.parse(mm[0].url);

            BitmapFactory.Options opts = new BitmapFactory.Options();
            // The bounds come from the media's stored width and height instead of a bounds-only
            // decode, so calculateInSampleSize works from those values.
            opts.inJustDecodeBounds = true;

            opts.outWidth = mm[0].imgWidth;
            opts.outHeight = mm[0].imgHeight;

            DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
            // Cast to float before dividing so the ratio keeps its fraction. For example, a
            // 4000x3000 image on a 1080-pixel-wide screen gives a ratio of 1.333 and a reqHeight
            // of (int)(1080/1.333) = 810; a stored height of 0 ends with reqHeight 0.
            float ratio = (float)mm[0].imgWidth/mm[0].imgHeight;
            int reqWidth = metrics.widthPixels;
            int reqHeight = (int)(reqWidth/ratio);
            opts.inSampleSize = Utils.calculateInSampleSize(opts, reqWidth, reqHeight);
            // Switched off so the next decode produces pixels at the chosen sample size.
            opts.inJustDecodeBounds = false;

            AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
            bm = BitmapFactory.decodeFileDescriptor(fd.getFileDescriptor(), null, opts);
            fd.close();

            // Any multiple of 360, including 0, skips rotation; values such as 90 or 450 rotate.
            if (rotate%360 != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotate);
                // createBitmap with filtering returns a new rotated bitmap; for 90 or 270 degrees
                // its width and height are swapped.
                bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, true);
            }

        } catch (Exception ee) {
            // Any failure ends here, including a null decode result reaching getWidth, and the
            // method returns bm as it stood, possibly null.
            ee.printStackTrace();
        }

        return bm;
    }

    @Override
    protected void onPostExecute(Bitmap bm) {

        // Only a rotated bitmap resizes the view, since its dimensions can differ from the stored
        // ones.
        if (bm != null && rotate%360 != 0) {
            Utils.adjustImageViewLayout(context, imageView, bm.getWidth(), bm.getHeight());
        }
        // A null bitmap clears the view's image.
        imageView.setImageBitmap(bm);
    }


}
