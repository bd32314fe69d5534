package com.teltetix.usbdisplay.device;

import androidx.annotation.NonNull;

public class BitstreamLimit {
    @n4.c_2("bitrate-limit")
    private int bitrateLimit = 0;
    @n4.c_2("fps-limit")
    private int fpsLimit = 0;

    public int getBitrateLimit() {
        return bitrateLimit;
    }

    public int getFpsLimit() {
        return fpsLimit;
    }

    @NonNull
    @Override
    public String toString() {
        return "bitrate-limit = " + bitrateLimit + ", fps-limit = " + fpsLimit;
    }
}
