/*
 * Covers the HID link: the permission request, heartbeats carrying the session id, the launch
 * notice and a reset after corrupt reports. It also checks the AAC-ELD audio sent beside the
 * video, and the case where audio recording is refused and only video goes out.
 */
package com.teltetix.usbdisplay.jobs;

import displaydevice.Phone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;

import com.teltetix.usbdisplay.api.jrpc.HidUsbClient;
import com.teltetix.usbdisplay.device.DeviceManager;

import org.junit.Test;

import java.nio.ByteBuffer;

import state.MirrorState;

import displaydevice.UsbShadows;

/**
 * Job 4: a HID adapter, asked permission for, then spoken to in 16-byte-header reports; job 8 over
 * HID: the AAC-ELD audio reaches it beside the video, and without RECORD_AUDIO only the video does.
 */
public class HidLinkTest extends Phone {
    @Test
    public void permittedHidAdapterTalksInReportsAndResetsOnACorruptOne() throws Exception {
        UsbDevice hid = adapter.plugHid(false);
        attach(hid);
        // plugHid(false) leaves the device without permission, so attaching must first ask;
        // answering yes lets the heartbeats start.
        assertEquals(hid, UsbShadows.Manager.permissionAsked());
        UsbShadows.Manager.answerPermission(true);

        adapter.await("heartbeat", 2);
        assertTrue(DeviceManager.getInstance().getClients().values().iterator().next() instanceof HidUsbClient);
        // The heartbeat carries the session id the adapter handed out.
        assertEquals(adapter.received("heartbeat").get(0).params.get("session-id"), adapter.sessionId);

        adapter.notifyAccessoriesReady();
        adapter.await("app-launched", 1);
        // The launch notice names the platform as android.
        assertEquals("android", adapter.last("app-launched").get("platform"));

        byte[] corrupt = new byte[4096];
        // Puts 1 in the first byte and Integer.MAX_VALUE in the next four, a length no 4096-byte
        // report can hold; two such reports lead the app to send reset.
        ByteBuffer.wrap(corrupt).put((byte) 1).putInt(Integer.MAX_VALUE);
        adapter.sendReport(corrupt);
        adapter.sendReport(corrupt);
        adapter.await("reset", 1);
        adapter.notify("notify-re-load", null);
        adapter.await("get-handshake", 1);
        // The reload after the reset re-handshakes without causing a second reset.
        assertEquals(1, adapter.count("reset"));
    }

    @Test
    public void mirroredHidAdapterWithAacEldGetsAudioFrames() {
        mirrorOn('h');

        adapter.await("audio", 2);
        // Two audio frames confirm audio keeps flowing and is typed airplay_aac_eld, with video
        // alongside.
        assertEquals("airplay_aac_eld", adapter.last("audio").get("type"));
        assertTrue(adapter.count("h264") >= 2);
    }

    @Test
    public void refusedRecordAudioMirrorsVideoWithoutAudio() {
        // Refuses RECORD_AUDIO for this test, so only the audio path should be dropped.
        allowAudio = false;
        mirrorOn('h');
        // With the grant, audio frames are there by now; give them half a second more.
        sleep(500);
        screen();
        // Four frames give audio ample time to appear if it were sent, while the state shows
        // mirroring stayed on.
        await("more video", () -> adapter.count("h264") >= 4);
        assertEquals(0, adapter.count("audio"));
        assertEquals(MirrorState.MIRROR_ON, state());
    }
}
