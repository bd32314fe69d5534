/*
 * Sets the two views of the QR scan screen from ScanStatus values: play maps each status to a
 * drawable through imageFor. The two statuses are independent, so the views can show different
 * stages.
 */
package anim;

import android.widget.ImageView;

import app.res.AppResources;

import pl.droidsonroids.gif.GifImageView;

import support.ScanStatus;

public class ScanAnimationController {
    private final GifImageView gif;
    private final ImageView statusImage;

    public ScanAnimationController(GifImageView gif, ImageView statusImage) {
        this.gif = gif;
        this.statusImage = statusImage;
    }

    public void play(ScanStatus gifStatus, ScanStatus imageStatus) {
        gif.setImageResource(imageFor(gifStatus));
        statusImage.setImageResource(imageFor(imageStatus));
    }

    private static int imageFor(ScanStatus status) {
        switch (status) {
            case connecting:
                return AppResources.qr_scan_connecting;
            case done:
                return AppResources.qr_scan_done;
            // Any status other than connecting or done, and any value added to the enum later,
            // shows the idle image; a null status throws before reaching a case.
            default:
                return AppResources.qr_scan_idle;
        }
    }
}
