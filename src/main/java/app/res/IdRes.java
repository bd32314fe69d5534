/*
 * Each field copies the R.id value of the same or a similar resource name, so view lookups can go
 * through one class. A name used here must be declared as an id in a layout or ids resource, or
 * its line does not compile. Renaming a field does not rename the view id, and renaming the id
 * means changing the right-hand side here as well.
 */
package app.res;

import com.teltetix.usbdisplay.R;

/**
 * R.id values under the names the screens use.
 */
public final class IdRes {
    public static final int adBackup = R.id.adBackup;
    public static final int adContainer = R.id.adContainer;
    public static final int adView = R.id.adView;
    public static final int audioImage = R.id.audioImage;
    public static final int btn_done = R.id.btn_done;
    public static final int btn_turn_off_bt = R.id.btn_turn_off_bt;
    public static final int btn_upgrade = R.id.btn_upgrade;
    public static final int check_not_show_again = R.id.check_not_show_again;
    public static final int close_button = R.id.close_button;
    public static final int close_icon = R.id.close_icon;
    public static final int connected_panel = R.id.connected_panel;
    public static final int connecting_panel = R.id.connecting_panel;
    public static final int device_id_text = R.id.device_id_text;
    public static final int error_icon = R.id.error_icon;
    public static final int failView = R.id.failView;
    public static final int firmware_version_text = R.id.firmware_version_text;
    public static final int fragmentContainer = R.id.fragmentContainer;
    public static final int idleImage = R.id.idleImage;
    public static final int infoText = R.id.infoText;
    public static final int latest_version_text = R.id.latest_version_text;
    public static final int listview_devices = R.id.listview_devices;
    public static final int liveTvButton = R.id.liveTvButton;
    public static final int loading_gif = R.id.loading_gif;
    public static final int mirrorGif = R.id.mirrorGif;
    public static final int mirrorImage = R.id.mirrorImage;
    public static final int offImage = R.id.offImage;
    public static final int progress_bar = R.id.progress_bar;
    public static final int progress_layout = R.id.progress_layout;
    /**
     * statusText and status_text are two distinct R.id names, so a lookup with one finds only a
     * view declared with that exact id, never the other.
     */
    public static final int statusText = R.id.statusText;
    public static final int status_text = R.id.status_text;
    public static final int success_icon = R.id.success_icon;
    public static final int taboolaContainer = R.id.taboolaContainer;
    public static final int text_version = R.id.text_version;
    public static final int title_text = R.id.title_text;
    public static final int waitingGif = R.id.waitingGif;
    public static final int actionButton = R.id.actionButton;
    public static final int barcodeScanner = R.id.barcodeScanner;
    public static final int connectLayout = R.id.connectLayout;
    public static final int failedImage = R.id.failedImage;
    public static final int failedLayout = R.id.failedLayout;
    public static final int gifImage = R.id.gifImage;
    public static final int messageText = R.id.messageText;
    public static final int scanLayout = R.id.scanLayout;
    public static final int ssidText = R.id.ssidText;
    /**
     * statusImage and gifImage are plain ids; ScanAnimationController takes views that have
     * already been looked up and does not read these fields itself.
     */
    public static final int statusImage = R.id.statusImage;
    public static final int deviceName = R.id.deviceName;
    public static final int deviceStatus = R.id.deviceStatus;
}
