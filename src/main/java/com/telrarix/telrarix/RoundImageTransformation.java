package com.telrarix.telrarix;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.graphics.drawable.RoundedBitmapDrawable;
import android.support.v4.graphics.drawable.RoundedBitmapDrawableFactory;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that crops an image into a circle.
 */
public class RoundImageTransformation implements Transformation {
    private Context context;
    private int width;

    public RoundImageTransformation(Context context, int width) {
        this.context = context;
        this.width = width;
    }
    @Override
    public Bitmap transform(Bitmap source) {

        RoundedBitmapDrawable img = RoundedBitmapDrawableFactory
                .create(context.getResources(), source);
        img.setCircular(true);
        // Returns the source bitmap itself, not a circular copy: setCircular only affects drawing
        // through the drawable.
        return img.getBitmap();
    }

    @Override
    public String key() {
        // Picasso caches results under this key, so it includes width to keep different sizes
        // apart.
        return "round "+width;
    }
}
