/*
 * Runs once at process start, giving the lifecycle handler the application context before
 * registering it for every activity's callbacks.
 */
package com.telrarix.telrarix;

import android.app.Application;

/**
 * Application that registers the lifecycle handler
 */

public class MyApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        MyLifecycleHandler.setContext(this);
        registerActivityLifecycleCallbacks(new MyLifecycleHandler());
    }
}
