/*
 * DIALOG_THEME and dialogTheme alias the same DialogTheme style; TEXT_APPEARANCE and
 * firmware_dialog name two other styles.
 */
package app.res;

import com.teltetix.usbdisplay.R;

/**
 * R.style values under the names the screens use.
 */
public final class ThemeIds {
    public static final int DIALOG_THEME = R.style.DialogTheme;
    public static final int dialogTheme = R.style.DialogTheme;
    public static final int TEXT_APPEARANCE = R.style.DialogText;
    public static final int firmware_dialog = R.style.FirmwareDialog;
}
