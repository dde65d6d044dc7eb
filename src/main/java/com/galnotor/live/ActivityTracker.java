/*
 * Lifecycle callback that keeps App's shared foreground state and ties device activation to it.
 * App.foregroundCount counts started activities, and App.resumedActivity holds the one currently
 * resumed.
 */
package com.galnotor.live;

import android.app.Activity;
import android.os.Bundle;

import app.core.Activation;

import com.galnotor.live.pcdn.Pcdn;

public final class ActivityTracker implements android.app.Application.ActivityLifecycleCallbacks {

    @Override
    public void onActivityCreated(Activity a, Bundle b) {
    }

    @Override
    public void onActivityStarted(Activity a) {
        int prev = App.foregroundCount;
        App.foregroundCount++;
        // Activation starts only on the 0-to-1 transition, so opening a second activity while one
        // is already visible does not restart it.
        if (prev == 0 && Pcdn.hasApiBase()) {
            Activation.startActivation();
        }
    }

    @Override
    public void onActivityResumed(Activity a) {
        App.resumedActivity = a;
    }

    @Override
    public void onActivityPaused(Activity a) {
        // The identity check keeps a late pause of an older activity from clearing a newer one
        // that has already resumed.
        if (App.resumedActivity == a) {
            App.resumedActivity = null;
        }
    }

    @Override
    public void onActivityStopped(Activity a) {
        // The guard keeps the count from going below zero if a stop arrives without a matching
        // start; activation is cancelled whenever the count is zero.
        if (App.foregroundCount > 0) {
            App.foregroundCount = App.foregroundCount - 1;
        }
        if (App.foregroundCount == 0) {
            Activation.cancelActivation();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity a, Bundle b) {
    }

    @Override
    public void onActivityDestroyed(Activity a) {
        if (App.resumedActivity == a) {
            App.resumedActivity = null;
        }
    }
}
