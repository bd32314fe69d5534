/*
 * Persists app flags and timestamps in shared preferences and derives prompt decisions from them.
 * Timestamps and the rated flag live in the private "usbdisplay.preference" file, where 0 means
 * unset. The notification, privacy and disclosure flags live in the default preferences and read
 * as true until written. shouldShowRatePrompt combines the rated flag, the last cancel time and
 * the first launch time. Setters write with commit, which blocks until the write finishes.
 */
package app.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Date;

public abstract class CaptureDebug {
    public static boolean isEnabled(Context context) {

        return false;
    }

    public static final long getFirstLaunchTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences("usbdisplay.preference",
                Context.MODE_PRIVATE);

        // Keys must match setFirstLaunchTime character for character, including the leading space,
        // or the stored time is never found.
        long firstLaunchTime = sp.getLong(" first_launch_time", 0);

        // 0 means nothing is stored yet, so the first call records the current time and later
        // calls return that same value.
        if(firstLaunchTime == 0)
        {
            Date now = new Date();

            firstLaunchTime = now.getTime();

            setFirstLaunchTime(context, firstLaunchTime);
        }

        return firstLaunchTime;
    }

    public static void setFirstLaunchTime(Context context, long time) {
        // Each setter stores nothing when the context is null.
        if (context != null) {
            SharedPreferences.Editor editor = context
                    .getSharedPreferences("usbdisplay.preference",
                            Context.MODE_PRIVATE).edit();

            editor.putLong(" first_launch_time", time);
            editor.commit();
        }
    }

    public static final long getLastRateCancelTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences("usbdisplay.preference",
                Context.MODE_PRIVATE);

        long lastRateCancelTime = sp.getLong(" last_rate_cancel_time", 0);

        return lastRateCancelTime;
    }

    public static final long getLastOtaLaunchTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences("usbdisplay.preference",
                Context.MODE_PRIVATE);

        long lastOtaLaunchTime = sp.getLong("last_ota_launch_time", 0);

        return lastOtaLaunchTime;
    }

    public static final long getDontCheckOtaTime(Context context) {
        SharedPreferences sp = context.getSharedPreferences("usbdisplay.preference",
                Context.MODE_PRIVATE);

        long dontCheckOtaTime = sp.getLong("dont_check_ota_time", 0);

        return dontCheckOtaTime;
    }

    /**
     * Returns whole days from first to second, truncated toward zero: a gap of 6.9 days gives 6.
     * When second is earlier than first, the result is zero or negative. The product 1000*60*60*24
     * is 86,400,000, which fits in an int.
     */
    private static int daysBetween(long first, long second)
    {
        return (int)((second - first) / (1000 * 60 * 60 * 24));
    }

    public static void setLastOtaLaunchTime(Context context, long time) {
        if (context != null) {
            SharedPreferences.Editor editor = context
                    .getSharedPreferences("usbdisplay.preference",
                            Context.MODE_PRIVATE).edit();

            editor.putLong("last_ota_launch_time", time);
            editor.commit();
        }
    }

    public static void setDontCheckOtaTime(Context context, long time) {
        if (context != null) {
            SharedPreferences.Editor editor = context
                    .getSharedPreferences("usbdisplay.preference",
                            Context.MODE_PRIVATE).edit();

            editor.putLong("dont_check_ota_time", time);
            editor.commit();
        }
    }

    public static void setLastRateCancelTime(Context context, long time) {
        if (context != null) {
            SharedPreferences.Editor editor = context
                    .getSharedPreferences("usbdisplay.preference",
                            Context.MODE_PRIVATE).edit();

            editor.putLong(" last_rate_cancel_time", time);
            editor.commit();
        }
    }

    public static boolean isAppRated(Context context) {
        SharedPreferences pref = context.getSharedPreferences("usbdisplay.preference", Context.MODE_PRIVATE);

        // A missing key reads as false, so the app counts as unrated until setAppRated(true) runs.
        return pref.getBoolean("is_app_rated", false);

    }

    /**
     * rated must not be null, because putBoolean unboxes it.
     */
    public static void setAppRated(Context context, Boolean rated) {
        if (context != null) {
            SharedPreferences.Editor editor = context
                    .getSharedPreferences("usbdisplay.preference",
                            Context.MODE_PRIVATE).edit();

            editor.putBoolean("is_app_rated", rated);
            editor.commit();
        }
    }

    public static void setNotificationEnabled(Context context, boolean isEnabled) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor edit = pref.edit();

        edit.putBoolean("key_checkbox_firebase", isEnabled);
        edit.commit();
    }

    public static boolean isFirebaseEnabled(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        // True until setNotificationEnabled stores a value.
        return pref.getBoolean("key_checkbox_firebase", true);

    }

    /**
     * Stays true until dismissPrivacyNotice writes false. Nothing here sets it back to true.
     */
    public static boolean needsPrivacyNotice(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        return pref.getBoolean("need_show_privacy", true);
    }

    public static void dismissPrivacyNotice(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = sharedPref.edit();

        editor.putBoolean("need_show_privacy", false);

        editor.commit();
    }

    /**
     * Stays true until clearAudioPrompt stores false.
     */
    public static boolean needsHidAudioDisclosure(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        return pref.getBoolean("need_show_hid_audio_disclosure", true);
    }

    public static void clearAudioPrompt(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = pref.edit();

        editor.putBoolean("need_show_hid_audio_disclosure", false);

        editor.commit();
    }

    /**
     * A rated app never gets the prompt. After a cancel, the prompt returns once 30 whole days
     * have passed since that cancel. With no cancel recorded, it returns once 7 whole days have
     * passed since first launch. Example: a first launch 8 days ago with no cancel gives 8 >= 7,
     * so true. A cancel 29.5 days ago gives 29 < 30, so false.
     */
    public static boolean shouldShowRatePrompt(Context context) {
        if (isAppRated(context)) {
            return false;
        }

        long lastRateCancelTime = getLastRateCancelTime(context);

        if (lastRateCancelTime != 0) {
            Date cDate = new Date();

            return daysBetween(lastRateCancelTime, cDate.getTime()) >= 30;
        } else {
            Date cDate = new Date();

            // On the very first call this stores the current time, so the gap is 0 days and the
            // result is false.
            long fTime = getFirstLaunchTime(context);

            return daysBetween(fTime, cDate.getTime()) >= 7;
        }
    }
}
