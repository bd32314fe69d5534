/*
 * Checks the display helpers under Robolectric. getFittedSize is given a screen resolution set
 * through the default display's shadow, and must return a size that keeps the screen's aspect
 * inside the target. isLargeScreen and isValidSize are checked against screens chosen by resource
 * qualifiers.
 */
package app.util;

import android.content.Context;
import android.util.Size;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DisplayUtilsTest {
    @Test
    public void fitsThisScreensAspectIntoTheTargetAlignedForTheEncoder() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowDisplay display = org.robolectric.Shadows.shadowOf(ShadowDisplay.getDefaultDisplay());
        // 1080 by 2400 is a 20:9 screen. In landscape, 1920 × 1080 / 2400 = 864, which is already
        // a multiple of 16. In portrait, the expected 1072 and 480 are both multiples of 16, and
        // 480 is about 1080 × 1080 / 2400 = 486 rounded down.
        display.setRealWidth(1080);
        display.setRealHeight(2400);

        // Landscape: the width fills 1920, the height follows the 20:9 screen.
        assertEquals(new Size(1920, 864), DisplayUtils.getFittedSize(context, 1920, 1080, 2));
        // Portrait: the height fills 1080 (aligned down to 1072), the width follows.
        assertEquals(new Size(480, 1072), DisplayUtils.getFittedSize(context, 1920, 1080, 1));
        // A 4:3 screen is narrower than 16:9, so in landscape the height fills the target.
        display.setRealWidth(1536);
        // On a 1536 by 2048 screen, the expected width 1440 is 1080 × 2048 / 1536. So the width
        // follows the unrounded target height; from 1072 it would be 1429 and round down to 1424.
        display.setRealHeight(2048);
        assertEquals(new Size(1440, 1072), DisplayUtils.getFittedSize(context, 1920, 1080, 2));
    }

    @Test
    @Config(qualifiers = "w411dp-h914dp-xxhdpi")
    public void fullHdScreensAreLarge() {
        // At xxhdpi, three pixels per dp, 411 by 914 dp is about 1233 by 2742 pixels.
        assertTrue(DisplayUtils.isLargeScreen());
    }

    @Test
    @Config(qualifiers = "w320dp-h480dp-mdpi")
    public void smallScreensAreNot() {
        assertFalse(DisplayUtils.isLargeScreen());
        // A positive width and height pass, and zero or a negative value on either side fails.
        assertTrue(DisplayUtils.isValidSize(1280, 720));
        assertFalse(DisplayUtils.isValidSize(0, 720));
        assertFalse(DisplayUtils.isValidSize(1280, -1));
    }
}
