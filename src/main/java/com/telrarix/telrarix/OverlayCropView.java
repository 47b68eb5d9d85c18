/*
 * Draws a photo cropper's window by clearing a hole, either a centred circle or a vertically
 * centred rectangle, out of whatever the canvas holds. setRadius switches to circle mode and
 * nothing switches back; setSize only sets the rectangle's height and width. The view size saved
 * in onSizeChanged places the shape, and nothing is drawn while either dimension is zero.
 */
package com.telrarix.telrarix;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view that display a circle or a rectangle to enables user can crop photo
 */


public class OverlayCropView extends View {
    private int height, width;
    private int radius, rh, rw;
    private boolean isCircle;

    public OverlayCropView(Context context, AttributeSet attrs) {
        super(context, attrs);
        height = width = radius = rh = rw = 0;
        isCircle = false;
    }

    public void setRadius(int r) {
        radius = r;
        isCircle = true;
    }

    public void setSize(int h, int w) {
        rh = h;
        rw = w;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int min = Math.min(width, height);
        if (min == 0) return;

        Paint paint = new Paint();
        paint.setColor(Color.TRANSPARENT);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        paint.setStyle(Paint.Style.FILL);

        if (isCircle) {
            // radius is used as a diameter: setRadius(200) clears a circle of radius 100 px at the
            // view's centre.
            canvas.drawCircle(width/2f, height/2f, radius/2f, paint);
        }
        else {
            // The rectangle starts at x 0, is rw wide and is centred vertically: with a view
            // height of 1000 and rh 400 it covers y 300 to 700.
            float ytop = height/2f - rh/2f;
            float ylow =  rh/2f;
            canvas.drawRect(0, ytop, rw, height/2f + ylow, paint);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        height = h;
        width = w;
    }
}
