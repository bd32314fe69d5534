/*
 * Holds the Gson-mapped "post-action" value, with constants for three known values; getPostAction
 * returns null when the key is absent.
 */
package com.teltetix.usbdisplay.device;

import com.google.gson.annotations.SerializedName;

public class PostActionConfig
{
    @SerializedName("post-action")
    private String postAction;
    public static final String POST_ACTION_NONE = "none";
    public static final String POST_ACTION_RELOAD = "re-load";
    public static final String POST_ACTION_REPLUG = "re-plug";

    public String getPostAction() {
        return postAction;
    }
}
