/*
 * Shows an OK/Cancel message dialog with an empty title over the given activity, using the
 * device-default dialog theme.
 */
package app.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public final class DialogHelper {
    public static final DialogHelper INSTANCE = new DialogHelper();

    private DialogHelper() {
    }

    /**
     * Back and outside taps do not close the dialog, so the two buttons are the only exits. Either
     * button also closes the dialog after its listener runs.
     */
    public static final void showMessageDialog(Activity activity, int stringId, DialogInterface.OnClickListener positiveClickListener, DialogInterface.OnClickListener negativeClickListener) {
        (new AlertDialog.Builder(activity, android.R.style.Theme_DeviceDefault_Dialog))
                .setTitle("")
                .setMessage(stringId)
                .setPositiveButton(android.R.string.ok, positiveClickListener)
                .setNegativeButton(android.R.string.cancel, negativeClickListener)
                .setCancelable(false)
                .create().show();
    }
}
