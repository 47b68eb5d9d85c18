package com.telrarix.telrarix;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

/**
 * Lifecycle handler for catch user from background -> forground (app was not visible when user in another app)
 * This event will be used to trigger logic like refresh data, account status...
 * notification was broadcast to all activities that have registered the "application-wakeup-notification"
 */

public class MyLifecycleHandler implements Application.ActivityLifecycleCallbacks {
    // application same in background when it was not visible and waiting to wakeup notification
    private static boolean wasInBackground = false;
    /**
     * Times are kept in whole seconds since the epoch.
     */
    private static long lastActiveTime = System.currentTimeMillis() / 1000L;
    /**
     * This must be set through setContext before a wake-up broadcast is sent, since
     * LocalBroadcastManager needs a context.
     */
    private static Context context = null;

    /**
     * These are process-wide counters; the app is treated as in the foreground while resumed is
     * greater than paused.
     */
    private static int resumed;
    private static int paused;
    private static int started;
    private static int stopped;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        ++started;
    }

    @Override
    public void onActivityResumed(Activity activity) {
        ++resumed;

        // When switching between two activities, the next activity resumes after the previous one
        // pauses. That pause briefly makes the app look backgrounded, so the wake-up check also
        // runs on in-app navigation.
        if (isApplicationInForeground() && MyLifecycleHandler.wasInBackground) {
            // application was in background, so it was not visible.
            MyLifecycleHandler.wasInBackground = false;
            long timeNow = System.currentTimeMillis() / 1000L;
            // The broadcast is sent only if the app was away for more than 120 seconds; a shorter
            // absence just clears the flag.
            if (timeNow - MyLifecycleHandler.lastActiveTime > 2 * 60) {
                Log.d("xxx", "broadcast wakeup notification");
                // broadcast to all activities was register "application-wakeup-notification"
                Intent intentWakeup = new Intent("application-wakeup-notification");
                LocalBroadcastManager.getInstance(MyLifecycleHandler.context).sendBroadcast(intentWakeup);
            }
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        ++paused;

        // The time is recorded when the last resumed activity pauses, and it is used as the start
        // of the background period.
        if (!isApplicationInForeground()) {
            wasInBackground = true;
            lastActiveTime = System.currentTimeMillis() / 1000L;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        ++stopped;
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    public static void setContext(Context mContext) {
        MyLifecycleHandler.context = mContext;
    }

    public static boolean isApplicationVisible() {
        // True while more activities have started than stopped.
        return started > stopped;
    }

    public static boolean isApplicationInForeground() {
        return resumed > paused;
    }
}
