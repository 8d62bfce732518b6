/*
 * Tracks whether the app is in the foreground: ON_START clears and ON_STOP sets one static flag
 * that any code can read, and each change is logged.
 */
package com.velriria.mobileclient.lifecycle;

import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

public class AppLifecycleListener implements LifecycleObserver {
    /**
     * Static, so it can be read without a listener instance; it is false until the first ON_STOP.
     */
    public static boolean AppIsInBackground;

    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onMoveToForeground() {
        AppIsInBackground = false;
        Log.i("LIFECYCLE", "APP IS NOT IN BACKGROUND");
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    public void onMoveToBackground() {
        AppIsInBackground = true;
        Log.i("LIFECYCLE", "APP IS IN BACKGROUND");
    }
}
