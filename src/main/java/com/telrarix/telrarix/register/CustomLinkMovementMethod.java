/*
 * Routes taps on URLSpan links in a TextView. When the finger lifts, it turns the touch point into
 * a character offset and looks for a URLSpan there. For the two marker URLs "link_tc" and
 * "link_privacy" it opens WebViewActivity with a page picked by device language and a localized
 * title. Every caller of getInstance shares one instance, and each call replaces the stored
 * Context that builds and starts those intents, so getInstance must run before any tap.
 * onTouchEvent never calls the superclass and always returns true, so other spans and other touch
 * actions are consumed without effect.
 */
package com.telrarix.telrarix.register;

import android.content.Context;
import android.content.Intent;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import com.telrarix.telrarix.R;
import com.telrarix.telrarix.WebViewActivity;

import java.util.Locale;

/**
 * Custom link click handling for html <a> link support
 */
public class CustomLinkMovementMethod extends LinkMovementMethod {

    /**
     * The single shared instance; every getInstance call returns this same object.
     */
    private static CustomLinkMovementMethod linkMovementMethod = new CustomLinkMovementMethod();
    /**
     * Static, so the Context from the latest getInstance call is the one every tap uses; it is
     * null until getInstance has run.
     */
    private static Context movementContext;
    /**
     * Read once when the shared instance is created, so a later locale change does not alter which
     * page is chosen.
     */
    private String lang = Locale.getDefault().getLanguage();

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // Only finger lift acts; down and move events fall through to the final return true and
        // are consumed.
        if(event.getAction() == MotionEvent.ACTION_UP) {
            int x = (int)event.getX();
            int y = (int)event.getY();
            // Converts view coordinates to layout coordinates by removing padding and adding
            // scroll, e.g. touch x 120, left padding 20, scrollX 0 gives layout x 100.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();
            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            // Start and end both equal off, so this finds spans covering that character; when
            // several overlap, only the first is checked.
            URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);
            if(link != null && link.length != 0) {
                // terms and conditions
                if(link[0].getURL().toString().equalsIgnoreCase("link_tc")) {
                    Intent intent = new Intent(movementContext, WebViewActivity.class);
                    // NEW_TASK is needed because movementContext may not be an Activity, and
                    // Android needs this flag to start an activity from a non-Activity context.
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // different link for different language
                    if(lang != null && lang.startsWith("zh")) {
                        intent.putExtra("url", "http://www.appmaker.example/ios/support/tmc_cn.html");
                    }
                    else {
                        intent.putExtra("url", "http://www.appmaker.example/ios/support/tmc.html");
                    }
                    intent.putExtra("title", movementContext.getResources().getString(R.string.terms_and_conditions));
                    movementContext.startActivity(intent);
                }
                // privacy policy
                else if(link[0].getURL().toString().equalsIgnoreCase("link_privacy")) {
                    Intent intent = new Intent(movementContext, WebViewActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    // different link for different language
                    if(lang != null && lang.startsWith("zh")) {
                        intent.putExtra("url", "http://www.appmaker.example/ios/support/privacy_cn.html");
                    }
                    else {
                        intent.putExtra("url", "http://www.appmaker.example/ios/support/privacy.html");
                    }
                    intent.putExtra("title", movementContext.getResources().getString(R.string.privacy_policy));
                    movementContext.startActivity(intent);
                }
            }
        }
        // Returning true for every event keeps LinkMovementMethod's own handling from running,
        // including opening the span URL itself.
        return true;
    }

    public static MovementMethod getInstance(Context context) {
        CustomLinkMovementMethod.movementContext = context;
        return linkMovementMethod;
    }

}
