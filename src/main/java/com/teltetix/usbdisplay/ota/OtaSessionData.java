/*
 * Gson target for the nested data object, holding its ota_session string.
 */
package com.teltetix.usbdisplay.ota;

import com.google.gson.annotations.SerializedName;

public class OtaSessionData {
    @SerializedName("ota_session")
    private String otaSession;

    public String getOtaSession() {
        return otaSession;
    }
}
