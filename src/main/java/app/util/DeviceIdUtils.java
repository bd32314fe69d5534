/*
 * Gives the app one stable random identifier, read from and written to a private preferences file.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

public abstract class DeviceIdUtils {
    /**
     * A random id made on first use and kept in the app's preferences, so it stays the same
     * until the app's data is cleared.
     */
    public static synchronized String getUniqueId(Context context) {
        SharedPreferences sp = context.getSharedPreferences("usbdisplay.preference", Context.MODE_PRIVATE);
        String id = sp.getString("device_unique_id", null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // commit writes before returning, and the method is synchronized, so two first calls
            // in this process cannot each create and save a different id.
            sp.edit().putString("device_unique_id", id).commit();
        }
        return id;
    }
}
