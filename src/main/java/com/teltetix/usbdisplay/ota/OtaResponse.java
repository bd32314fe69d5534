/*
 * Gson maps a server reply's version, status and data keys onto these fields; absent keys leave
 * them null or false.
 */
package com.teltetix.usbdisplay.ota;

import com.google.gson.annotations.SerializedName;

public class OtaResponse {
    @SerializedName("version")
    private String version;

    @SerializedName("status")
    private boolean status;

    @SerializedName("data")
    private OtaSessionData data;

    public OtaSessionData getData() {
        return data;
    }

    public String getVersion() {
        return version;
    }

    public boolean isStatus() {
        return status;
    }

}
