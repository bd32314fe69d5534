/*
 * Holds drawable ids copied from R under the names the screens use. smallIcon and notificationIcon
 * are separate fields for the same drawable, so changing one leaves the other unchanged.
 * ScanAnimationController chooses among the three qr_scan images.
 */
package app.res;

import com.teltetix.usbdisplay.R;

/**
 * R.drawable values under the names the screens use.
 */
public final class AppResources {
    public static final int iconOn = R.drawable.ic_voice_on;
    public static final int iconOff = R.drawable.ic_voice_off;
    public static final int smallIcon = R.drawable.ic_notification;
    public static final int ic_launcher = R.drawable.ic_launcher;
    public static final int notificationIcon = R.drawable.ic_notification;
    public static final int qr_scan_idle = R.drawable.qr_scan_idle;
    public static final int qr_scan_connecting = R.drawable.qr_scan_connecting;
    public static final int qr_scan_done = R.drawable.qr_scan_done;
    public static final int qr_failed = R.drawable.qr_failed;
}
