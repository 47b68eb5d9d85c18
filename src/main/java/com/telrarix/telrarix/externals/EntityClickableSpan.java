/*
 * Makes a span of text act as a link for an @mention or #tag. On click it strips the leading sign
 * and opens the profile screen with that username, or the search screen with that query.
 */
package com.telrarix.telrarix.externals;

import android.content.Context;
import android.content.Intent;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;

import com.telrarix.telrarix.ProfileViewActivity;
import com.telrarix.telrarix.SearchActivity;

/**
 * Opens the profile for an @mention or the search for a #tag when clicked.
 */

public class EntityClickableSpan extends ClickableSpan {


    private final String id;
    private final Context context;

    public EntityClickableSpan(Context ctx, String id) {
        this.context = ctx;
        this.id = id;
    }

    /**
     * Not calling super skips ClickableSpan's default link colour and underline, so the span keeps
     * the paint colour of the text around it.
     */
    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setUnderlineText(false);
    }

    @Override
    public void onClick(View widget) {
        Log.d("xxx", "click " + id);
        widget.invalidate();

        // An id that starts with neither sign does nothing beyond the redraw.
        if (id.startsWith("@")) {
            Intent intent = new Intent(context, ProfileViewActivity.class);
            intent.putExtra("username", id.substring(1));
            // NEW_TASK is needed because the stored context may not be an Activity, and starting
            // an activity from a non-Activity context requires this flag.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } else if (id.startsWith("#")) {
            Intent intent = new Intent(context, SearchActivity.class);
            intent.putExtra("query", id.substring(1));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }
}
