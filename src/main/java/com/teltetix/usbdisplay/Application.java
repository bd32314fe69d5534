/*
 * Keeps a static reference to the single application object, set in onCreate, so static accessors
 * can hand out a Context. It also follows activity lifecycles to remember the activity resumed
 * last. The static getters return null if called before onCreate has run.
 */
package com.teltetix.usbdisplay;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

/**
 * Gives the app's context to code that has none, and tracks the activity in the foreground.
 */
public class Application extends android.app.Application {
    /**
     * Assigned in onCreate, and until then every static getter sees null.
     */
    private static Application instance;

    private Activity currentActivity;

    public static Application getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance;
    }

    public static Context getAppContext() {
        // Returns null rather than throwing when there is no instance yet.
        return instance == null ? null : instance.getApplicationContext();
    }

    /**
     * The activity resumed last, kept while it is paused behind another app's screen (such as the
     * capture consent dialog) and dropped when it is destroyed.
     */
    public Activity getCurrentActivity() {
        return currentActivity;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Only resume and destroy change state. The other callbacks are empty.
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
                // Each resume overwrites the field, so it always names the activity resumed most
                // recently.
                currentActivity = activity;
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                // Compared by identity, so destroying an older activity does not clear a newer one
                // that has resumed since.
                if (currentActivity == activity) {
                    currentActivity = null;
                }
            }
        });
    }
}
