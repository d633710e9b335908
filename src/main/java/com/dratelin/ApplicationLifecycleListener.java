package com.dratelin;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;

import com.dratelin.cache.CacheManager;
import com.dratelin.utils.Utils;

import java.lang.ref.WeakReference;

/**
 * Tracks the activity last resumed and a background flag, and starts the service when the launcher
 * activity is created while no activity is tracked. All these callbacks arrive on the main thread.
 */
public class ApplicationLifecycleListener implements Application.ActivityLifecycleCallbacks, ComponentCallbacks2 {

    private static final String TAG = ApplicationLifecycleListener.class.getSimpleName();

    private static ApplicationLifecycleListener instance;
    /**
     * Weak, so a tracked activity can still be collected; get() may return null at any time.
     */
    private WeakReference<Activity> currentActivity;
    /**
     * Starts true, so the app counts as background until an activity resumes while the SDK is
     * enabled.
     */
    private boolean isInBackground = true;
    private Context applicationContext;

    private ApplicationLifecycleListener() {
    }

    public static ApplicationLifecycleListener getInstance() {
        if (instance == null) {
            instance = new ApplicationLifecycleListener();
        }

        return instance;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle inState) {
        // With the SDK disabled, nothing is recorded and nothing is started.
        if (CacheManager.isSDKEnabled(activity.getApplicationContext())) {
            Class<?> launcherActivity = Utils.getMainActivityClass(activity.getApplicationContext());
            applicationContext = activity.getApplicationContext();

            // Only the launcher activity can start the service. Other activities never do.
            if (launcherActivity != null && launcherActivity.isInstance(activity)) {
                // main activity is created while no current activity is set, start the service
                if (currentActivity == null || currentActivity.get() == null) {
                    MNManager
                            .getInstance(applicationContext)
                            .startService();
                }
            }
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (CacheManager.isSDKEnabled(activity.getApplicationContext())) {
            applicationContext = activity.getApplicationContext();
            isInBackground = false;
        }

        // Always set our currentActivity to be the activity in resume state
        currentActivity = new WeakReference<>(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (currentActivity != null) {
            if (activity != null && currentActivity.get() != null) {
                // Matched by identity, so a second instance of the same class that resumed
                // before this one stops stays tracked.
                if (currentActivity.get() == activity) {
                    // The activity that is being stopped is the current activity, set it to null.
                    currentActivity = null;
                }
            }
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onTrimMemory(int level) {
        // Only the hidden-UI level is handled; every other trim level is ignored.
        if (level == TRIM_MEMORY_UI_HIDDEN) {
            // applicationContext is null until a create or resume has been seen with the SDK
            // enabled.
            if (applicationContext != null && CacheManager.isSDKEnabled(applicationContext)) {
                // We are in a hidden state, lets set the boolean to true.
                isInBackground = true;
            }

            // clean up our current activity.
            if (currentActivity != null && currentActivity.get() != null) {
                currentActivity = null;
            }
        }
    }

    /**
     * Returns false only when an activity is still tracked and the flag is false; otherwise it
     * returns true. With no tracked activity, the flag is also forced back to true.
     */
    public boolean isAppInBackground() {
        boolean isInBkg = true;

        if (currentActivity == null || currentActivity.get() == null) {
            // if the current activity is null, lets ensure that the app is actually in a background state
            if (!isInBackground) {
                isInBackground = true;
            }
        }

        if (currentActivity != null && currentActivity.get() != null) {
            isInBkg = true;

            if (!isInBackground) {
                isInBkg = false;
            }
        }
        return isInBkg;
    }
}
