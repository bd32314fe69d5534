package com.teltetix.usbdisplay.ota;

import n4.c_2;

/**
 * No field is assigned in this class, so getters return null or false until the object is
 * populated from outside.
 */
public class OtaResponse {
    @c_2("version")
    private String version;

    @c_2("status")
    private boolean status;

    @c_2("data")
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
