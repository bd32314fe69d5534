/*
 * DialogFragment that callers check with shouldShow before showing it. The OK button, the
 * never-again button and cancelling all lead to done, which tells the listener once. The
 * never-again choice is stored as a false flag in the app's private preferences, the same flag
 * that shouldShow reads with a default of true.
 */
package guide;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.res.StringIds;
import app.res.ThemeIds;

/**
 * Explains the screen capture consent that follows, before each mirroring, until the user asks
 * not to see it again. The listener hears when the user is done with it.
 */
public class ScreenCastGuideDialog extends DialogFragment {
    public interface Listener {
        void onDismissed();
    }

    private Listener listener;

    public static ScreenCastGuideDialog newInstance(Listener listener) {
        ScreenCastGuideDialog dialog = new ScreenCastGuideDialog();
        // The listener lives only in this field and not in the fragment's arguments. A fragment
        // recreated by the system after a configuration change therefore has none, and done then
        // reports nothing.
        dialog.listener = listener;
        return dialog;
    }

    public static boolean shouldShow(Context context) {
        return context.getSharedPreferences("usbdisplay.preference", Context.MODE_PRIVATE)
                .getBoolean("show_cast_guide", true);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(requireContext(), ThemeIds.dialogTheme)
                .setTitle(StringIds.cast_guide_title)
                .setMessage(StringIds.cast_guide_message)
                .setPositiveButton(StringIds.okText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        done();
                    }
                })
                .setNegativeButton(StringIds.cast_guide_never, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // commit writes synchronously, so shouldShow already sees false before
                        // done runs.
                        requireContext().getSharedPreferences("usbdisplay.preference", Context.MODE_PRIVATE)
                                .edit().putBoolean("show_cast_guide", false).commit();
                        done();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        super.onCancel(dialog);
        // Back or a touch outside also counts as done, so the listener hears once however the
        // dialog ends.
        done();
    }

    private void done() {
        if (listener != null) {
            listener.onDismissed();
            // Cleared after the first call, so a button click followed by any later cancel cannot
            // notify twice.
            listener = null;
        }
    }
}
