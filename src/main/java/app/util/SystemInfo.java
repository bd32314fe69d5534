/*
 * Each getter reads the platform fields, the default locale or the package manager afresh on every
 * call, so the locale values follow a change of system language while the app runs.
 */
package app.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

/**
 * What the app tells the display and the vendor's servers about this phone and itself.
 */
public abstract class SystemInfo {
    public static String getOsType() {
        return "android";
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    public static String getManufacturer() {
        return Build.MANUFACTURER;
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getCountryCode() {
        // Empty when the locale has no country part, such as a plain language-only locale.
        return Locale.getDefault().getCountry();
    }

    public static String getLanguage() {
        return Locale.getDefault().getLanguage();
    }

    public static String getAppId(Context context) {
        return context.getPackageName();
    }

    /**
     * The version name, or an empty string when the package cannot be read.
     */
    public static String getAppVersion(Context context) {
        try {
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            // versionName is null when the package declares none; callers always get a string.
            return version == null ? "" : version;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }
}
