package com.telrarix.telrarix;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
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
        // setCircular only affects drawing through the drawable, so the circle is drawn into a
        // new square bitmap and the source is recycled, as Picasso asks of a new result.
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        img.setBounds(0, 0, size, size);
        img.draw(new Canvas(output));
        source.recycle();
        return output;
    }

    @Override
    public String key() {
        // Picasso caches results under this key, so it includes width to keep different sizes
        // apart.
        return "round "+width;
    }
}
