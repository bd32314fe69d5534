package app.common;

import android.content.Context;

import androidx.preference.PreferenceManager;

/**
 * The pages the app opens are fixed. The URLs it fetches (ads, firmware check, OTA log) are built
 * from getApiBaseUrl, which the "api_base_url" setting can replace.
 */
public abstract class ServerUrls {
    public static String getAdUrl(Context context) {
        return getApiBaseUrl(context) + "/api/ads";
    }

    public static String getPrivacyUrl(Context context) {
        return "https://service.brand.example/privacy";
    }

    public static String getApiBaseUrl(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getString("api_base_url", "https://api.vendor.example");
    }

    public static String getQaUrl(Context context) {
        return "https://www.vendor.example/service/brand/qamessenger?p=brandplug";
    }

    public static String getFirmwareCheckUrl(Context context) {
        return getApiBaseUrl(context) + "/api/firmware/check/info";
    }

    public static String getRedirectUrl(Context context) {
        return "https://www.vendor.example/service/wire/redirect";
    }

    public static String getOtaLogUrl(Context context) {
        return getApiBaseUrl(context) + "/api/ota_log/set";
    }

    public static String getTermsUrl(Context context) {
        return "https://service.brand.example/terms";
    }
}
