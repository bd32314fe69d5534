/*
 * Checks how the app reacts to messages the adapter sends on its own: a reload notice, an
 * accessories-ready notice and the HID heartbeat timing. Each test changes the adapter's values
 * before it speaks, so the stored device info can only reflect the new values if the app fetched
 * them again.
 */
package com.teltetix.usbdisplay.jobs;

import displaydevice.Phone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.teltetix.usbdisplay.device.DeviceManager;

import org.junit.Test;

import java.util.List;

import displaydevice.DisplayAdapter;

/** Job 17: what the app does when the adapter speaks up on its own. */
public class DeviceEventsTest extends Phone {
    @Test
    public void reloadFetchesAndStoresTheDeviceInfoAgain() {
        attach(adapter.plugAccessory(true));
        adapter.await("handshake", 1);
        // Waiting for the first info keeps the reload below from racing the initial fetch.
        await("the first info", () -> DeviceManager.getInstance().getDeviceInfo() != null);
        // The hostname changes only on the adapter, so Kitchen can reach the stored info only
        // through the get-handshake the reload triggers.
        adapter.hostname = "Kitchen";
        adapter.notify("notify-re-load", null);
        adapter.await("get-handshake", 1);
        await("the new info", () -> "Kitchen".equals(DeviceManager.getInstance().getDeviceInfo().getHostname()));
    }

    @Test
    public void accessoriesReadyStoresTheInfoAndLaunchesTheApp() {
        attach(adapter.plugAccessory(true));
        adapter.await("handshake", 1);
        adapter.hostname = "Hall";
        // The adapter holds the width as text while the stored width is an int, so 1280 also
        // checks the parse.
        adapter.resWidth = "1280";
        adapter.notifyAccessoriesReady();
        adapter.await("app-launched", 1);
        adapter.await("notify-projection-started", 1);
        assertEquals("Hall", DeviceManager.getInstance().getDeviceInfo().getHostname());
        // Both stored values come from the accessories-ready exchange, since they were set on the
        // adapter only after the handshake.
        assertEquals(1280, DeviceManager.getInstance().getDeviceInfo().getWidth());
    }

    @Test
    public void heartbeatBeatsEverySecond() {
        attach(adapter.plugHid(true));
        adapter.await("heartbeat", 4);
        List<DisplayAdapter.Received> beats = adapter.received("heartbeat");
        // Four beats span three intervals, about 3000 ms at one per second; the 2500 to 3600 ms
        // window allows for scheduling delay.
        long span = beats.get(3).time - beats.get(0).time;
        assertTrue("3 beats in " + span + " ms", span > 2500 && span < 3600);
    }
}
