/*
 * Gson-mapped pair of bitrate and frame-rate limits read from "bitrate-limit" and "fps-limit";
 * each field stays 0 when its key is missing.
 */
package com.teltetix.usbdisplay.device;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

public class BitstreamLimit {
    @SerializedName("bitrate-limit")
    private int bitrateLimit = 0;
    @SerializedName("fps-limit")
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
