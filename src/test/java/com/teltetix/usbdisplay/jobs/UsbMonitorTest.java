package com.teltetix.usbdisplay.jobs;

import displaydevice.Phone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.teltetix.usbdisplay.UsbMonitorService;
import com.teltetix.usbdisplay.api.jrpc.HidUsbClient;
import com.teltetix.usbdisplay.device.DeviceManager;

import org.junit.Test;

import displaydevice.UsbShadows;

/** Job 6: the USB monitor sees a HID adapter attach; the mirror service asks permission, then connects. */
public class UsbMonitorTest extends Phone {
    @Test
    public void attachedAdapterIsQueuedForPermissionThenConnected() throws Exception {
        app.startService(new Intent(app, UsbMonitorService.class));
        pump();
        UsbDevice hid = adapter.plugHid(false);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, hid));
        pump();

        assertEquals(1, started("processdevices"));
        assertEquals(hid, UsbShadows.Manager.permissionAsked());
        assertTrue(DeviceManager.getInstance().getClients().isEmpty());

        UsbShadows.Manager.answerPermission(true);
        pump();
        assertTrue(DeviceManager.getInstance().getClients().values().iterator().next() instanceof HidUsbClient);
        adapter.await("heartbeat", 1);
    }
}
