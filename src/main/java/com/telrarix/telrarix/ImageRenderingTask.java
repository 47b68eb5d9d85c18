/*
 * Decodes a drawable resource off the UI thread, sampled for the given size, and sets the result
 * on an ImageView when done.
 */
package com.telrarix.telrarix;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

public class ImageRenderingTask extends AsyncTask<Integer, Integer, Bitmap> {

    private ImageView mImageView;
    private Resources mResources;
    private int mWidth;
    private int mHeight;

    public ImageRenderingTask(ImageView imageView, Resources resources, int width, int height) {
        super();
        mImageView = imageView;
        mResources = resources;
        mWidth = width;
        mHeight = height;
    }

    @Override
    protected Bitmap doInBackground(Integer... integers) {
        // The first argument is the resource ID; the stored width and height go to the sampling
        // helper as the target size.
        return Utils.decodeSampledBitmapFromResource(mResources, integers[0], mWidth, mHeight);
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        mImageView.setImageBitmap(bitmap);
    }
}
