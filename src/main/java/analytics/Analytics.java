/*
 * Static helpers that turn an event name plus a string, or a screen's class and state, into a
 * Bundle and pass it on through logEventWithParams, the one path every call takes. Nothing is sent
 * while there is no application context or while CaptureDebug reports Firebase off.
 */
package analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.teltetix.usbdisplay.Application;

import app.common.CaptureDebug;

/**
 * Reports to Firebase Analytics, and only while the user has Firebase enabled.
 */
public abstract class Analytics {
    public static void logEvent(String name, String value) {
        Bundle params = new Bundle();
        params.putString("value", value);
        logEventWithParams(name, params);
    }

    public static void logEventWithParams(String name, Bundle params) {
        Context context = Application.getAppContext();
        if (context != null && CaptureDebug.isFirebaseEnabled(context)) {
            FirebaseAnalytics.getInstance(context).logEvent(name, params);
        }
    }

    public static void logScreen(String screenClass, String state) {
        Bundle params = new Bundle();
        params.putString("screen_class", screenClass);
        params.putString("screen_name", state);
        // screen_view with screen_class and screen_name is the standard Firebase Analytics event
        // for reporting a screen.
        logEventWithParams("screen_view", params);
    }
}
