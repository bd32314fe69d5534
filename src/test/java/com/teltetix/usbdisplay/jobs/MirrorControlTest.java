/*
 * Drives a running mirror from three sides: the service's stop action, the adapter's button, codec
 * and resend notices, and unplugging. It also drives the capture notification's switch action,
 * which moves the most recently used launcher app to the secondary display and back. Each test
 * starts from mirrorOn, then checks the state, what the adapter received and the encoders created.
 * takeAction and captureNotification read the posted notification and play its pending intent
 * through the service.
 */
package com.teltetix.usbdisplay.jobs;

import displaydevice.Phone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityOptions;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.display.DisplayManager;
import android.media.MediaCodec;
import android.view.Display;

import com.teltetix.usbdisplay.device.DeviceManager;
import com.teltetix.usbdisplay.service.UsbAccessoryMirrorService;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder;

import java.util.Map;

import state.MirrorState;

/** Job 7: controlling a running mirror, from the app, its notification and the adapter. */
public class MirrorControlTest extends Phone {
    @Test
    public void stopActionTurnsMirroringOff() {
        mirrorOn('h');
        // Sending stopmirror straight to the service turns mirroring off while the adapter stays
        // attached.
        app.startService(new Intent(app, UsbAccessoryMirrorService.class).setAction(MIRROR + "stopmirror"));
        pump();
        assertEquals(MirrorState.MIRROR_OFF, state());
        adapter.await("notify-projection-stopped", 1);
        // The display stays plugged in, and the CPU may sleep again.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void twoButtonPressesWithin500msToggleOnce() {
        mirrorOn('h');
        // Two presses back to back; togglemirror must start only once, so the second press doesn't
        // turn mirroring on again.
        adapter.notify("notify-button-pressed", null);
        adapter.notify("notify-button-pressed", null);
        adapter.await("notify-projection-stopped", 1);
        // The 200 ms pause gives a second toggle, if one were scheduled, time to start before
        // counting.
        sleep(200);
        pump();
        assertEquals(1, started("togglemirror"));
        assertEquals(1, adapter.count("notify-projection-stopped"));
        assertEquals(MirrorState.MIRROR_OFF, state());
    }

    @Test
    public void codecChangeRestartsCaptureAtTheNewSize() {
        mirrorOn('b');
        int width = adapter.videoWidth;
        // The adapter asks for 1920x1080; the app answers with a second videoformat of a different
        // width.
        adapter.notify("notify-streaming-codec-need-change", Map.of("res-width", "1920", "res-height", "1080"));
        adapter.await("videoformat", 2);
        assertNotEquals(width, adapter.videoWidth);
        // Encoder.codecs counts encoders created, so 2 means capture was rebuilt at the new size.
        assertEquals(2, Encoder.codecs.size());
        screen();
        await("a fresh SPS", () -> spsReceived() == 2);
    }

    @Test
    public void resendRequestResendsTheSps() {
        mirrorOn('h');
        adapter.notify("notify-app-resend-stream-iframe-metadata-info", null);
        // The resend request restarts capture; the key frame fed after it makes the SPS go out
        // again.
        await("restart", () -> started("restartcapture") == 1);
        frame(KEY_FRAME, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        await("the SPS again", () -> spsReceived() == 2);
        // The codec count staying at 1 shows the restart reused the encoder rather than building a
        // new one.
        assertEquals(1, Encoder.codecs.size());
    }

    @Test
    public void detachedDeviceIsRemoved() {
        mirrorOn('h');
        adapter.unplug();
        pump();
        // Unplugging a HID adapter removes its client and returns the state to IDLE.
        assertTrue(DeviceManager.getInstance().getClients().isEmpty());
        assertEquals(MirrorState.IDLE, state());
    }

    @Test
    public void detachedAccessoryIsRemoved() {
        // The same detach check on the accessory path, which is handled separately from USB
        // devices.
        mirrorOn('a');
        adapter.unplug();
        pump();
        assertTrue(DeviceManager.getInstance().getClients().isEmpty());
        assertEquals(MirrorState.IDLE, state());
    }

    @Test
    public void captureNotificationSwitchesTheForegroundAppToTheDisplayAndBack() throws Exception {
        // A video app, used a moment ago, before the user opened the notification.
        ComponentName player = new ComponentName("com.example.video", "com.example.video.Player");
        // The player is registered as a launcher activity with usage stats stamped now, so it is
        // the most recent app the switch can pick.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(player);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(player, launcher);
        long now = System.currentTimeMillis();
        shadowOf(app.getSystemService(UsageStatsManager.class)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                UsageStatsBuilder.newBuilder().setPackageName(player.getPackageName())
                        .setFirstTimeStamp(now).setLastTimeStamp(now).setLastTimeUsed(now).build());
        mirrorOn('a');

        // Switch ON opens the player on a display other than the default one.
        int display = takeAction("Switch ON", player);
        assertNotEquals(Display.DEFAULT_DISPLAY, display);
        // The chosen display must exist in DisplayManager, not just be a non-default id.
        assertNotNull(app.getSystemService(DisplayManager.class).getDisplay(display));
        // Switch Back reopens the player on the default display, and the action reverts to Switch
        // ON.
        assertEquals(Display.DEFAULT_DISPLAY, takeAction("Switch Back", player));
        assertEquals("Switch ON", captureNotification().actions[0].title.toString());
    }

    private Notification captureNotification() {
        // Picks the notification titled Screen casting; get() throws if it isn't posted, failing
        // the test.
        return shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> "Screen casting".equals(shadowOf(n).getContentTitle().toString())).findFirst().get();
    }

    /** Takes the capture notification's action with this title; returns the display the app opened on. */
    private int takeAction(String title, ComponentName opened) throws Exception {
        // Only the first action is used; its title is checked first, so the wrong switch state
        // fails here.
        Notification.Action action = captureNotification().actions[0];
        assertEquals(title, action.title.toString());
        // Sending the pending intent records a service start; deliver hands that start to the
        // service so it acts on it.
        action.actionIntent.send();
        deliver(shadowOf(app).getNextStartedService());
        // The activity is started for a result, and its options bundle carries the launch display
        // id.
        ShadowActivity.IntentForResult launched = shadowOf(app).getNextStartedActivityForResult();
        assertEquals(opened, launched.intent.getComponent());
        return ActivityOptions.fromBundle(launched.options).getLaunchDisplayId();
    }

    @Test
    public void noPairingInfoIsShownAsSuch() {
        attach(adapter.plugHid(true));
        adapter.await("heartbeat", 1);
        adapter.notify("notify-app-no-pairing-info-found", null);
        // A no-pairing notice from the adapter must put the app in NO_PAIRING_INFO, not leave it
        // waiting.
        await("no pairing info", () -> state() == MirrorState.NO_PAIRING_INFO);
    }
}
