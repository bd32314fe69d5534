/*
 * Drives one USB accessory from plugging in to H.264 frames reaching the adapter, using helpers
 * inherited from Phone. The first test follows the handshake, video format, consent and screen
 * steps, then checks the first frame, the stored hostname and the main screen's info text. The
 * second makes the settings answer large so it has to be reassembled from several transfers.
 */
package com.teltetix.usbdisplay.jobs;

import displaydevice.Phone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import java.util.Map;

import com.teltetix.usbdisplay.MainActivity;
import com.teltetix.usbdisplay.api.jrpc.AccessoryClient;
import com.teltetix.usbdisplay.device.DeviceManager;

import net.minidev.json.JSONObject;
import org.junit.Test;

import app.res.IdRes;
import state.MirrorState;

/** Job 3: mirroring through a USB accessory, from the accessory's activity to frames on the adapter. */
public class AccessoryMirrorTest extends Phone {
    @Test
    public void accessoryMirrorsTheScreen() {
        adapter.hostname = "Living room";
        attach(adapter.plugAccessory(true));
        adapter.await("handshake", 1);
        // The first registered client has the accessory type, showing the accessory path was taken
        // rather than the HID or bulk ones.
        assertTrue(DeviceManager.getInstance().getClients().values().iterator().next() instanceof AccessoryClient);

        adapter.await("videoformat", 1);
        consent();
        screen();
        // Two frames are required so the first can be inspected below while mirroring is known to
        // be on.
        await("mirroring", () -> state() == MirrorState.MIRROR_ON && adapter.count("h264") >= 2);

        // Byte 4 of the first frame's head must be 0x67, the H.264 SPS header byte after a
        // four-byte start code.
        assertEquals(0x67, adapter.received("h264").get(0).head[4]);
        assertEquals("Living room", DeviceManager.getInstance().getDeviceInfo().getHostname());
        // A fresh MainActivity ends its info text with the hostname from the stored device info.
        TextView info = show(MainActivity.class, new Intent()).findViewById(IdRes.infoText);
        assertTrue(info.getText().toString().endsWith("Living room"));
    }

    @Test
    public void answerLongerThanOneTransferIsReadWhole() {
        // Each title is about 300 characters (an 18-character prefix plus 47 × 6), so 60 of them
        // make an answer of roughly 18,000 characters.
        for (int i = 0; i < 60; i++) {
            adapter.settings.add(new JSONObject(Map.of("id", "preset" + i, "title",
                    "Picture preset " + i + ": " + "brightness, contrast and colour for this room. ".repeat(6))));
        }
        mirrorOn('a');
        // Receiving all 60 shows the answer was read whole rather than cut at a transfer boundary.
        assertEquals(60, DeviceManager.getInstance().getDeviceInfo().getSetting().size());
    }
}
