/*
 * Sets up an attached, already-permitted accessory with battery optimisation already ignored, then
 * opens UsbAccessoryActivity and checks that the guide dialog holds back mirroring until it is
 * dismissed with its negative button. That click must turn shouldShow off for later runs and start
 * UsbAccessoryMirrorService with the accessory. After it, DeviceManager is left WAITING and the
 * activity is finishing.
 */
package guide;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.PowerManager;

import androidx.appcompat.app.AlertDialog;

import com.teltetix.usbdisplay.TestSupport;
import com.teltetix.usbdisplay.activity.UsbAccessoryActivity;
import com.teltetix.usbdisplay.device.DeviceManager;
import com.teltetix.usbdisplay.service.UsbAccessoryMirrorService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import state.MirrorState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Before mirroring an accessory, the guide explains the capture consent that follows.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenCastGuideDialogTest {
    @After
    public void tearDown() {
        // DeviceManager state outlives the test, and this test leaves it WAITING, so it is reset
        // for the tests that follow.
        TestSupport.resetDevices();
    }

    @Test
    public void guideComesFirstUntilTheUserSaysNotToShowItAgainThenMirroringStarts() {
        Context context = TestSupport.context();
        // The same accessory object is expected back as the parcelable extra of the mirror intent.
        UsbAccessory accessory = new UsbAccessory("Maker", "Display", "display adapter", "1.0", "", "SN1");
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).setAttachedUsbAccessory(accessory);
        // With permission granted and the exemption on, both other hurdles are out of the way,
        // which leaves the guide as the one step this test observes.
        shadowOf(usbManager).grantPermission(accessory);
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(context.getPackageName(), true);
        // shouldShow is true before anything has been answered.
        assertTrue(ScreenCastGuideDialog.shouldShow(context));

        UsbAccessoryActivity activity = Robolectric.buildActivity(UsbAccessoryActivity.class).setup().get();
        // Idling the main looper runs posted work, so a dialog shown from a posted task exists
        // before it is checked.
        ShadowLooper.idleMainLooper();
        AlertDialog guide = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        assertFalse(activity.isFinishing());
        // No service has started yet: mirroring waits on the guide.
        assertEquals(null, shadowOf(activity.getApplication()).peekNextStartedService());

        // The negative button is the "don't show again" answer: after it, shouldShow is false and
        // mirroring still starts.
        guide.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(ScreenCastGuideDialog.shouldShow(context));
        Intent mirror = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(UsbAccessoryMirrorService.class.getName(), mirror.getComponent().getClassName());
        // The action and the extra key are matched as literal strings, so renaming them in the
        // service breaks this test.
        assertEquals("com.teltetix.ezdisplay.service.initaccessorymirror", mirror.getAction());
        assertEquals(accessory, mirror.getParcelableExtra("com.teltetix.ezdisplay.service.usb_accessory"));
        assertEquals(MirrorState.WAITING, DeviceManager.getInstance().getConnectionState());
        assertTrue(activity.isFinishing());
    }
}
