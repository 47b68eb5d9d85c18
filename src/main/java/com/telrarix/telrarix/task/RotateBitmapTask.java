/*
 * Rotates one bitmap by a fixed angle on a background thread, then shows the result on the UI
 * thread in an ImageView that is held only weakly. If that view has been collected by the time the
 * rotation ends, the result is skipped.
 */
package com.telrarix.telrarix.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.telrarix.telrarix.Utils;

import java.lang.ref.WeakReference;

public class RotateBitmapTask extends AsyncTask<Bitmap, Void, Bitmap> {

    /**
     * Held weakly so the task does not keep a discarded view alive while rotating; get() may
     * return null by onPostExecute.
     */
    private WeakReference<ImageView> imgInputView;
    private WeakReference<Bitmap> rotateBitmap;
    private int degree = 0;
    private Context context;

    public RotateBitmapTask(Context context, ImageView inputView, int rotateDegree) {
        super();
        imgInputView = new WeakReference<ImageView>(inputView);
        degree = rotateDegree;
        this.context = context;

    }

    @Override
    protected Bitmap doInBackground(Bitmap... bitmaps) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);

        // Only the first bitmap passed to execute is used. With a 90-degree matrix, a 400x300
        // source gives a 300x400 result, and true turns on filtering.
        Bitmap rotated = Bitmap.createBitmap(bitmaps[0], 0, 0, bitmaps[0].getWidth(), bitmaps[0].getHeight(), matrix, true);
        rotateBitmap = new WeakReference<Bitmap>(rotated);
        return rotated;
    }

    @Override
    protected void onPostExecute(Bitmap result) {
        ImageView imgView = imgInputView.get();

        if (result != null && imgView != null) {

            // The rotated dimensions, not the source ones, are passed to the layout helper, and
            // this happens before the bitmap is set.
            Utils.adjustImageViewLayout(context, imgView,
                    result.getWidth(), result.getHeight());
            imgView.setImageBitmap(result);
        }
    }

}
