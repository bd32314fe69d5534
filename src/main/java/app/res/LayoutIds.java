/*
 * Layout ids for setContentView and inflation. dialog_firmware_update and
 * layout_dialog_firmware_update are two separate layout resources, not aliases of one, and
 * mainLayout points to activity_main.
 */
package app.res;

import com.teltetix.usbdisplay.R;

/**
 * R.layout values under the names the screens use.
 */
public final class LayoutIds {
    public static final int mainLayout = R.layout.activity_main;
    public static final int dialog_firmware_update = R.layout.dialog_firmware_update;
    public static final int layout_dialog_bluetooth_guide = R.layout.layout_dialog_bluetooth_guide;
    public static final int layout_dialog_firmware_update = R.layout.layout_dialog_firmware_update;
    public static final int activityScanner = R.layout.activity_scanner;
    public static final int item_bt_device = R.layout.item_bt_device;
}
