/*
 * Static helpers shared by the app's Robolectric tests: the application context, preference values
 * written before an activity starts, a polling wait that drives the main looper, and a
 * pass-through to Phone.resetDevices, in a class with no instances.
 */
package com.teltetix.usbdisplay;

import android.content.Context;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import displaydevice.Phone;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the app's tests share: the settings that keep runs on this machine, waiting for work
 * done on other threads, and resetting the process-wide DeviceManager (as the phone stand-in does).
 */
public final class TestSupport {
    private TestSupport() {
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Points the fetched vendor URLs at apiBaseUrl and the internet check at 127.0.0.1, and
     * answers the first-run privacy notice unless the test is about it.
     */
    public static void pointAtThisMachine(String apiBaseUrl, boolean privacyAnswered) {
        // commit() writes synchronously, so the values are in place before the caller launches an
        // activity that reads them; need_show_privacy stores the inverse of privacyAnswered.
        PreferenceManager.getDefaultSharedPreferences(context()).edit()
                .putString("api_base_url", apiBaseUrl)
                .putString("ping_host", "127.0.0.1")
                .putBoolean("need_show_privacy", !privacyAnswered)
                .commit();
    }

    /**
     * Runs the main looper until the condition holds, for up to ten seconds.
     */
    public static void awaitUntil(String what, BooleanSupplier condition) {
        // The deadline is wall-clock time, so background threads keep running meanwhile; each pass
        // first runs the main thread's posted work, then checks the condition.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                // The 10 ms pause keeps the loop from spinning while other threads make progress.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // The interrupt flag is restored and the wait stops, which falls through to the
                // failure below.
                Thread.currentThread().interrupt();
                break;
            }
        }
        fail("timed out waiting for " + what);
    }

    public static void resetDevices() {
        Phone.resetDevices();
    }
}
