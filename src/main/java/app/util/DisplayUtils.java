/*
 * Size helpers for screen capture. getFittedSize reads the real screen size, scales it into a
 * target box and aligns both sides to the encoder's block size. The other two methods are plain
 * checks on the screen or on a size.
 */
package app.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.WindowManager;

import math.StepRange;

public abstract class DisplayUtils {
    /**
     * The H.264 encoder works on 16x16 macroblocks, so capture sizes are multiples of 16.
     */
    private static final int ENCODER_ALIGNMENT = 16;

    /**
     * Scales this phone's screen, held in landscape (mode 2) or portrait (mode 1), to the largest
     * size that fits in width x height, keeping its aspect ratio. A 2400x1080 screen fitted into
     * 1920x1080 gives 1920x864 in landscape and 480x1072 in portrait.
     */
    public static Size getFittedSize(Context context, int width, int height, int mode) {
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealMetrics(metrics);
        // Real metrics include the system bars, and taking max and min makes the result
        // independent of how the phone is rotated at the moment.
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        // Any mode other than 1 is treated as landscape.
        int screenWidth = (mode == 1) ? shortSide : longSide;
        int screenHeight = (mode == 1) ? longSide : shortSide;

        // The smaller ratio fits both sides. In the portrait example, min(1920/1080, 1080/2400) =
        // 0.45 gives 486x1080, which the alignment turns into 480x1072; the cast truncates before
        // aligning.
        double scale = Math.min((double) width / screenWidth, (double) height / screenHeight);
        return new Size(StepRange.alignEnd(0, (int) (screenWidth * scale), ENCODER_ALIGNMENT),
                StepRange.alignEnd(0, (int) (screenHeight * scale), ENCODER_ALIGNMENT));
    }

    /**
     * A screen of full HD or more: its short side has at least 1080 pixels.
     */
    public static boolean isLargeScreen() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // Uses the system resources' metrics, so no Context is needed.
        return Math.min(metrics.widthPixels, metrics.heightPixels) >= 1080;
    }

    /**
     * A size the device reported, usable as a capture size.
     */
    public static boolean isValidSize(int width, int height) {
        return width > 0 && height > 0;
    }
}
