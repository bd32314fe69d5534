/*
 * Mirrors to a bulk adapter and checks its handshake, the stored hostname, the negotiated size and
 * the first frame. It also feeds the link an empty message and confirms that reading continues
 * afterwards.
 */
package com.teltetix.usbdisplay.jobs;

import displaydevice.Phone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.teltetix.usbdisplay.api.jrpc.UsbDeviceClient;
import com.teltetix.usbdisplay.device.DeviceManager;

import org.junit.Test;

import state.MirrorState;

/** Job 5: a bulk adapter, spoken to with 4-byte length framing, mirrored to. */
public class BulkLinkTest extends Phone {
    @Test
    public void bulkAdapterHandshakesAndMirrors() {
        mirrorOn('b');

        assertTrue(DeviceManager.getInstance().getClients().values().iterator().next() instanceof UsbDeviceClient);
        // The handshake identifies the app by its package name in app_id.
        assertEquals(app.getPackageName(), adapter.last("handshake").get("app_id"));
        assertEquals(adapter.hostname, DeviceManager.getInstance().getDeviceInfo().getHostname());
        // Any positive size passes, since the adapter picks the video dimensions.
        assertTrue(adapter.videoWidth > 0 && adapter.videoHeight > 0);
        assertEquals(0x67, adapter.received("h264").get(0).head[4]);
    }

    @Test
    public void emptyMessageLeavesTheLinkReading() {
        mirrorOn('b');
        // Four zero bytes make a frame whose length prefix is zero; the later button press still
        // turning mirroring off shows the read loop kept going.
        adapter.sendReport(new byte[4]);
        adapter.notify("notify-button-pressed", null);
        await("mirroring off", () -> state() == MirrorState.MIRROR_OFF);
    }
}
