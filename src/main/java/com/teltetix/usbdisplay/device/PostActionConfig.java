package com.teltetix.usbdisplay.device;

public class PostActionConfig
{
    @n4.c_2("post-action")
    private String postAction;
    public static final String POST_ACTION_NONE = "none";
    public static final String POST_ACTION_RELOAD = "re-load";
    public static final String POST_ACTION_REPLUG = "re-plug";

    public String getPostAction() {
        return postAction;
    }
}
