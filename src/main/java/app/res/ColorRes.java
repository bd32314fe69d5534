/*
 * Aliases of R.color ids, giving code one place to redirect a colour to another resource.
 */
package app.res;

import com.teltetix.usbdisplay.R;

/**
 * R.color values under the names the screens use.
 */
public final class ColorRes {
    public static final int PRIMARY = R.color.primary;
    public static final int device_list_divider = R.color.device_list_divider;
    public static final int notificationColor = R.color.notification;
}
