/*
 * Tracks whether any of the app's activities is visible by counting activity starts minus stops.
 * The step from zero to one started activity calls onBecameForeground. The step back to zero
 * stores the time in the static lastBackground and then calls onBecameBackground. The listener is
 * read from AppApplication at each event, so it can be set or replaced later, and a null listener
 * is skipped.
 */
package com.talbeto.common.utils;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.talbeto.common.AppApplication;

/**
 * Counts started activities: the first start after none means the app came to the foreground,
 * the last stop means it went to the background (and when, in lastBackground).
 */
public class ForegroundCallbacks implements Application.ActivityLifecycleCallbacks {
    public interface Listener {
        void onBecameForeground();

        void onBecameBackground();
    }

    public static Long lastBackground = null;
    private int started = 0;

    @Override
    public void onActivityStarted(Activity activity) {
        // Post-increment compares the old count, so only the start that lifts it from 0 fires.
        // When the app switches screens, the new activity starts before the old one stops, so the
        // count goes 1, 2, 1 and no event fires.
        if (started++ == 0 && AppApplication.foregroundCallbacksListener != null) {
            AppApplication.foregroundCallbacksListener.onBecameForeground();
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (--started == 0) {
            // Recorded before the listener runs, so the listener already sees the new background
            // time.
            lastBackground = System.currentTimeMillis();
            if (AppApplication.foregroundCallbacksListener != null) {
                AppApplication.foregroundCallbacksListener.onBecameBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
