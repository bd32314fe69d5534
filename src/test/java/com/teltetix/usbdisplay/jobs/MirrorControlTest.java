package com.teltetix.usbdisplay.jobs;

import displaydevice.Phone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaCodec;

import com.teltetix.usbdisplay.device.DeviceManager;
import com.teltetix.usbdisplay.service.UsbAccessoryMirrorService;

import org.junit.Test;

import java.util.Map;

import state.MirrorState;

/** Job 7: controlling a running mirror, from the app and from the adapter. */
public class MirrorControlTest extends Phone {
    @Test
    public void stopActionTurnsMirroringOff() {
        mirrorOn('h');
        app.startService(new Intent(app, UsbAccessoryMirrorService.class).setAction(MIRROR + "stopmirror"));
        pump();
        assertEquals(MirrorState.MIRROR_OFF, state());
        adapter.await("notify-projection-stopped", 1);
    }

    @Test
    public void twoButtonPressesWithin500msToggleOnce() {
        mirrorOn('h');
        adapter.notify("notify-button-pressed", null);
        adapter.notify("notify-button-pressed", null);
        adapter.await("notify-projection-stopped", 1);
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
        adapter.notify("notify-streaming-codec-need-change", Map.of("res-width", "1920", "res-height", "1080"));
        adapter.await("videoformat", 2);
        assertNotEquals(width, adapter.videoWidth);
        assertEquals(2, Encoder.codecs.size());
        screen();
        await("a fresh SPS", () -> spsReceived() == 2);
    }

    @Test
    public void resendRequestResendsTheSps() {
        mirrorOn('h');
        adapter.notify("notify-app-resend-stream-iframe-metadata-info", null);
        await("restart", () -> started("restartcapture") == 1);
        frame(KEY_FRAME, MediaCodec.BUFFER_FLAG_KEY_FRAME);
        await("the SPS again", () -> spsReceived() == 2);
        assertEquals(1, Encoder.codecs.size());
    }

    @Test
    public void detachedDeviceIsRemoved() {
        mirrorOn('h');
        adapter.unplug();
        pump();
        assertTrue(DeviceManager.getInstance().getClients().isEmpty());
        assertEquals(MirrorState.IDLE, state());
    }

    @Test
    public void detachedAccessoryIsRemoved() {
        mirrorOn('a');
        adapter.unplug();
        pump();
        assertTrue(DeviceManager.getInstance().getClients().isEmpty());
        assertEquals(MirrorState.IDLE, state());
    }

    @Test
    public void noPairingInfoIsShownAsSuch() {
        attach(adapter.plugHid(true));
        adapter.await("heartbeat", 1);
        adapter.notify("notify-app-no-pairing-info-found", null);
        await("no pairing info", () -> state() == MirrorState.NO_PAIRING_INFO);
    }
}
