package com.teltetix.usbdisplay.ota;

import n4.c_2;

/**
 * Nothing in this class assigns otaSession, so getOtaSession returns null until the field is
 * filled from outside.
 */
public class OtaSessionData {
    @c_2("ota_session")
    private String otaSession;

    public String getOtaSession() {
        return otaSession;
    }
}
