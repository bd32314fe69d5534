package app.common;

import android.content.Context;

/**
 * Every getter ignores context and returns a fixed string. Only the firmware check URL is built
 * from another getter, so it follows getApiBaseUrl.
 */
public abstract class ServerUrls {
    public static String getAdUrl(Context context) {
        return "https://api.vendor.example/api/ads";
    }

    public static String getPrivacyUrl(Context context) {
        return "https://service.brand.example/privacy";
    }

    public static String getApiBaseUrl(Context context) {
        return "https://api.vendor.example";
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
        return "https://api.vendor.example/api/ota_log/set";
    }

    public static String getTermsUrl(Context context) {
        return "https://service.brand.example/terms";
    }
}
