/*
 * Turns a parsed QR map into the quoted strings that Android's Wi-Fi classes compare against, and
 * looks up the phone's current and saved networks through the application context's WifiManager.
 * Callers quote the SSID with getSsid, then compare it with getCurrentSsid or pass it to
 * findNetworkId, so both sides use the same quoted form.
 */
package support;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;
import java.util.Map;

/**
 * Reads a map from QrPayloadParser in the forms WifiConfiguration and WifiInfo use.
 */
public final class WifiQrHelper {
    // What WifiInfo.getSSID gives when no network is connected (WifiManager.UNKNOWN_SSID, API 30+).
    private static final String UNKNOWN_SSID = "<unknown ssid>";

    private WifiQrHelper() {
    }

    /**
     * The SSID in double quotes, as WifiConfiguration.SSID and WifiInfo.getSSID hold it.
     */
    public static String getSsid(Map data) {
        return "\"" + getDisplayName(data) + "\"";
    }

    public static String getDisplayName(Map data) {
        return (String) data.get("S");
    }

    /**
     * The password in double quotes (WifiConfiguration.preSharedKey form), or null for an open
     * network.
     */
    public static String getPassword(Map data) {
        String password = (String) data.get("P");
        // Any of three conditions means an open network: T is nopass in any letter case, P is
        // absent, or P is empty. For example, T:WPA with an empty P still returns null.
        if ("nopass".equalsIgnoreCase((String) data.get("T")) || password == null || password.isEmpty()) {
            return null;
        }
        return "\"" + password + "\"";
    }

    /**
     * The quoted SSID of the current network, or null when none is connected.
     */
    public static String getCurrentSsid(Context context) {
        WifiInfo info = wifiManager(context).getConnectionInfo();
        if (info == null) {
            return null;
        }
        String ssid = info.getSSID();
        // Null info, an empty SSID and the unknown marker are all read as no connection, so
        // callers have a single null case.
        if (ssid == null || ssid.isEmpty() || UNKNOWN_SSID.equals(ssid)) {
            return null;
        }
        return ssid;
    }

    /**
     * The networkId of the configured network whose SSID is quotedSsid, or -1.
     */
    public static int findNetworkId(Context context, String quotedSsid) {
        List<WifiConfiguration> networks = wifiManager(context).getConfiguredNetworks();
        // A null list from getConfiguredNetworks is treated like no match.
        if (networks == null) {
            return -1;
        }
        for (WifiConfiguration network : networks) {
            // The comparison is exact, so quotedSsid must carry the same double quotes that
            // WifiConfiguration.SSID stores.
            if (quotedSsid.equals(network.SSID)) {
                return network.networkId;
            }
        }
        return -1;
    }

    private static WifiManager wifiManager(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
