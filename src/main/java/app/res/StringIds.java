/*
 * Each field copies one R.string id and never the text. Code passes these ints to calls that look
 * the text up in the current locale, so translations change without touching this class. A name
 * used here must exist in the string resources, or R.string with that name does not compile. Some
 * pairs, such as ota_failed_title and ota_failed_message, are separate strings shown together, not
 * variants of one string.
 */
package app.res;

import com.teltetix.usbdisplay.R;

/**
 * R.string values under the names the screens use.
 */
public final class StringIds {
    public static final int action_connecting = R.string.action_connecting;
    public static final int action_update = R.string.action_update;
    public static final int aoaMessage = R.string.aoaMessage;
    public static final int aoaTitle = R.string.aoaTitle;
    public static final int audioPermissionMessage = R.string.audioPermissionMessage;
    public static final int cancelText = R.string.cancelText;
    public static final int disableText = R.string.disableText;
    public static final int enableText = R.string.enableText;
    public static final int hostnamePrefix = R.string.hostnamePrefix;
    public static final int idleText = R.string.idleText;
    public static final int label_new_version = R.string.label_new_version;
    public static final int laterText = R.string.laterText;
    public static final int mirrorFailText = R.string.mirrorFailText;
    public static final int mirrorOffText = R.string.mirrorOffText;
    public static final int noPairingText = R.string.noPairingText;
    public static final int notificationMessage = R.string.notificationMessage;
    public static final int notificationTitle = R.string.notificationTitle;
    public static final int okText = R.string.okText;
    public static final int ota_failed_button = R.string.ota_failed_button;
    public static final int ota_failed_message = R.string.ota_failed_message;
    public static final int ota_failed_title = R.string.ota_failed_title;
    public static final int ota_ready = R.string.ota_ready;
    public static final int ota_started = R.string.ota_started;
    public static final int ota_success_message = R.string.ota_success_message;
    public static final int ota_success_title = R.string.ota_success_title;
    public static final int rateText = R.string.rateText;
    public static final int ratingMessage = R.string.ratingMessage;
    public static final int ratingTitle = R.string.ratingTitle;
    public static final int version_label = R.string.version_label;
    public static final int waitingMessage = R.string.waitingMessage;
    public static final int waitingText = R.string.waitingText;
    public static final int qr_connecting_message = R.string.qr_connecting_message;
    public static final int qr_connected_message = R.string.qr_connected_message;
    public static final int qr_failed_message = R.string.qr_failed_message;
    public static final int qr_button_text = R.string.qr_button_text;
    public static final int bt_saved = R.string.bt_saved;
    public static final int bt_connected = R.string.bt_connected;
    /**
     * The settings_ strings are passed as ids to Preference.setTitle and, for settings_replug, to
     * Toast.makeText in SettingsFragment, and both resolve them with that fragment's context.
     */
    public static final int settings_notifications = R.string.settings_notifications;
    public static final int settings_privacy = R.string.settings_privacy;
    public static final int settings_terms = R.string.settings_terms;
    public static final int settings_qa = R.string.settings_qa;
    /**
     * Shown as a long toast when a PostActionConfig asks for the display to be re-plugged.
     */
    public static final int settings_replug = R.string.settings_replug;
    /**
     * cast_guide_title, cast_guide_message and cast_guide_never are three independent strings,
     * each edited in the string resources.
     */
    public static final int cast_guide_title = R.string.cast_guide_title;
    public static final int cast_guide_message = R.string.cast_guide_message;
    public static final int cast_guide_never = R.string.cast_guide_never;
}
