/*
 * On click, replaces the TextView's text with the media's full caption, lets
 * TabHomeFragment.makeEntityLinks add its entity spans, and sets media.fullMode to true.
 */
package com.telrarix.telrarix.externals;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.telrarix.telrarix.Object.Media;
import com.telrarix.telrarix.TabHomeFragment;

/**
 * Expands the caption shown in the {@link TextView} specified by the textView
 * argument to the full text with entity links.
 */

public class MyClickableSpan extends ClickableSpan {

    private final TextView textView;
    private final Media media;
    private final Context context;

    public MyClickableSpan(TextView textView, Media media, Context ctx) {
        this.textView = textView;
        this.media = media;
        this.context = ctx;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false);
    }

    @Override
    public void onClick(View widget) {
        // Setting the view's own layout params again triggers requestLayout, so the view can
        // resize for the longer text.
        textView.setLayoutParams(textView.getLayoutParams());

        SpannableStringBuilder sbb = new SpannableStringBuilder(media.caption);
        TabHomeFragment.makeEntityLinks(sbb, context);
        // LinkMovementMethod routes touches to the new clickable spans; without it they would not
        // respond to clicks.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        // The SPANNABLE buffer type keeps the entity spans attached to the displayed text.
        textView.setText(sbb, TextView.BufferType.SPANNABLE);
        textView.invalidate();
        media.fullMode = true;
    }
}
