package com.telrarix.telrarix.externals;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A count badge drawn over a target view. The target is moved into a new FrameLayout that takes
 * its place and layout params in the parent, and the badge sits in that frame, hidden until shown.
 */
public class BadgeView extends TextView {

    public static final int POSITION_TOP_RIGHT = Gravity.TOP | Gravity.RIGHT;

    private final FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, POSITION_TOP_RIGHT);

    public BadgeView(Context context, View target) {
        super(context);
        setTextColor(Color.WHITE);
        setTextSize(TypedValue.COMPLEX_UNIT_SP, 11);
        setGravity(Gravity.CENTER);
        // 4 dp in pixels, e.g. 12 px at density 3.0. This gives a 48 px minimum width and a 24 px
        // corner radius.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, getResources().getDisplayMetrics());
        setPadding(padding, 0, padding, 0);
        setMinWidth(padding * 4);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.RED);
        background.setCornerRadius(padding * 2);
        setBackground(background);
        setVisibility(View.GONE);

        // The target must already have a parent. The frame takes the target's index and layout
        // params there, so the parent lays it out in the target's place.
        ViewGroup parent = (ViewGroup) target.getParent();
        int index = parent.indexOfChild(target);
        ViewGroup.LayoutParams targetParams = target.getLayoutParams();
        parent.removeView(target);

        FrameLayout frame = new FrameLayout(context);
        parent.addView(frame, index, targetParams);
        // Inside the frame the target fills it. The badge is added after the target, so it draws
        // on top.
        frame.addView(target, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        frame.addView(this, badgeParams);
    }

    /**
     * Margins in pixels from the side and the top or bottom of the target.
     */
    public void setBadgeMargin(int horizontal, int vertical) {
        // Both setters reuse one params object, so setting margins keeps the position and setting
        // the position keeps the margins.
        badgeParams.setMargins(horizontal, vertical, horizontal, vertical);
        setLayoutParams(badgeParams);
    }

    public void setBadgePosition(int position) {
        badgeParams.gravity = position;
        setLayoutParams(badgeParams);
    }

    public void show() {
        setVisibility(View.VISIBLE);
    }

    public void hide() {
        setVisibility(View.GONE);
    }
}
