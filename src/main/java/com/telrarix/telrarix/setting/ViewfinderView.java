package com.telrarix.telrarix.setting;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

/**
 * A view over the camera preview that dims everything outside the scan frame and outlines it.
 */
public class ViewfinderView extends View {
    private Rect frame;
    private Paint paint = new Paint();

    public ViewfinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The frame is in view coordinates; nothing is drawn until it is set.
     */
    public void setCameraPreviewFrame(Rect frame) {
        this.frame = frame;
    }

    public void drawViewfinder() {
        // setCameraPreviewFrame does not redraw by itself, so call this after changing the frame.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (frame == null) return;

        int width = getWidth();
        int height = getHeight();

        paint.setStyle(Paint.Style.FILL);
        // Black at alpha 0x80, about half opacity.
        paint.setColor(0x80000000);
        // Full-width bands above and below the frame, plus side strips only between its top and
        // bottom, so no area is dimmed twice.
        canvas.drawRect(0, 0, width, frame.top, paint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, paint);
        canvas.drawRect(frame.right, frame.top, width, frame.bottom, paint);
        canvas.drawRect(0, frame.bottom, width, height, paint);

        paint.setStyle(Paint.Style.STROKE);
        // The stroke is centred on the frame edges, so 2 of its 4 px fall inside the frame.
        paint.setStrokeWidth(4);
        paint.setColor(Color.WHITE);
        canvas.drawRect(frame, paint);
    }
}
