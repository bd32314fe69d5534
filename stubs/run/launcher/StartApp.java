// The start command (see README): runs the app under Robolectric the way Android's launcher
// starts it, with the vendor server stand-in on 127.0.0.1 and the app's settings pointing at it,
// and, given -Dadapter=accessory|hid|bulk, the display adapter stand-in plugged in and mirrored
// to; then prints what the screen shows and saves a screenshot to target/screenshot.png.
package launcher;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.stream.Collectors;

import displaydevice.Phone;

import vendorserver.VendorServer;


@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class StartApp extends Phone {
    @Test
    public void start() throws Exception {
        String plugged = System.getProperty("adapter", "");
        try (VendorServer server = new VendorServer()) {
            // A fresh install shows the privacy notice first; with an adapter it was answered before.
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("api_base_url", server.baseUrl())
                    .putBoolean("need_show_privacy", plugged.isEmpty())
                    .commit();

            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            System.out.println("Launching " + launch);
            @SuppressWarnings("unchecked")
            Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
            Activity activity = show(launcher, launch);
            if (!plugged.isEmpty()) {
                System.out.println("Plugging in the display adapter as " + plugged);
                mirrorOn(plugged.charAt(0));
            }
            for (int i = 0; i < 100; i++) {
                pump();
                sleep(20);
            }

            System.out.println("Screen of " + activity.getClass().getSimpleName() + ":");
            View root = activity.getWindow().getDecorView();
            print(root);
            Dialog dialog = ShadowDialog.getLatestDialog();
            View top = null;
            if (dialog != null && dialog.isShowing()) {
                System.out.println("Dialog on top:");
                top = dialog.getWindow().getDecorView();
                print(top);
            }
            System.out.println("Requests to the vendor server: " + server.requests());
            if (!plugged.isEmpty()) {
                System.out.println("The display adapter received: " + adapter.log.stream().map(r -> r.method).distinct()
                        .collect(Collectors.toList()) + ", " + adapter.count("h264") + " video frames of "
                        + adapter.videoWidth + "x" + adapter.videoHeight);
            }
            saveScreenshot(root, top, "target/screenshot.png");
        }
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    /**
     * The activity's window, and the dialog's window centred over it, dimmed behind, as the
     * phone would show them.
     */
    private static void saveScreenshot(View root, View dialog, String path) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Views shown since the last frame are laid out before drawing, as the next frame would.
        root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
        root.layout(0, 0, root.getWidth(), root.getHeight());
        root.draw(canvas);
        // The dialog is always centred and dimmed by a fixed amount, whatever its window's gravity
        // or dim settings say, while a phone's window manager follows those settings.
        if (dialog != null) {
            canvas.drawColor(0x99000000);
            canvas.translate((root.getWidth() - dialog.getWidth()) / 2f, (root.getHeight() - dialog.getHeight()) / 2f);
            dialog.draw(canvas);
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + path + " (" + bitmap.getWidth() + "x" + bitmap.getHeight() + ")");
    }
}
