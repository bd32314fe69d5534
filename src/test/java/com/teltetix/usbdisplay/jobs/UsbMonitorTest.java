/*
 * Runs against the simulated adapter and shadow USB manager that Phone provides. The first test
 * feeds attach broadcasts to a started UsbMonitorService. The second drives UsbDeviceActivity and
 * UsbAccessoryActivity by hand through ActivityController. Results are read from three places: the
 * start counter started(), the permission request held by UsbShadows.Manager, and the client map
 * in DeviceManager. The second test also checks that a cancelled battery-exemption prompt is not
 * shown again on resume and does not hold back the USB permission request.
 */
package com.teltetix.usbdisplay.jobs;

import displaydevice.Descriptors;
import displaydevice.Phone;
import static displaydevice.Descriptors.endpoint;
import static displaydevice.Descriptors.usbInterface;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.PowerManager;
import android.provider.Settings;

import com.teltetix.usbdisplay.UsbMonitorService;
import com.teltetix.usbdisplay.activity.UsbAccessoryActivity;
import com.teltetix.usbdisplay.activity.UsbDeviceActivity;
import com.teltetix.usbdisplay.api.jrpc.HidUsbClient;
import com.teltetix.usbdisplay.device.DeviceManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import displaydevice.UsbShadows;

/**
 * Job 6: the USB monitor sees a HID adapter attach; the mirror service asks permission, then
 * connects. A keyboard plugged in beside it is neither asked for nor taken as connected.
 */
public class UsbMonitorTest extends Phone {
    @Test
    public void attachedAdapterIsQueuedForPermissionThenConnected() throws Exception {
        app.startService(new Intent(app, UsbMonitorService.class));
        pump();
        // Like the adapter, the keyboard has two HID interfaces with interrupt IN endpoints, but
        // its vendor and product ids differ, interface 0 has subclass and protocol 1, and it has
        // no OUT endpoints; the monitor must pass it over.
        UsbDevice keyboard = Descriptors.device("/dev/bus/usb/001/003", 0x046d, 0xc31c,
                usbInterface(0, UsbConstants.USB_CLASS_HID, 1, 1, endpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT)),
                usbInterface(1, UsbConstants.USB_CLASS_HID, 0, 0, endpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_INT)));
        // The keyboard is registered with the shadow UsbManager without permission, so the app can
        // see it but not open it; the attach broadcast is then sent by hand.
        shadowOf(app.getSystemService(UsbManager.class)).addOrUpdateUsbDevice(keyboard, false);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, keyboard));
        pump();
        // No "processdevices" start after the keyboard attaches, so any work the monitor began for
        // a foreign HID device would show up here.
        assertEquals(0, started("processdevices"));

        // plugHid(false) registers the Descriptors.hidAdapter layout without permission, so the
        // service has to ask before it can connect.
        UsbDevice hid = adapter.plugHid(false);
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, hid));
        pump();

        // There is exactly one start, the permission request names the adapter, and there is no
        // client yet: connecting waits on the user's answer.
        assertEquals(1, started("processdevices"));
        assertEquals(hid, UsbShadows.Manager.permissionAsked());
        assertTrue(DeviceManager.getInstance().getClients().isEmpty());

        // Only the grant leads to a connection; after pump() the single client must be a
        // HidUsbClient.
        UsbShadows.Manager.answerPermission(true);
        pump();
        assertTrue(DeviceManager.getInstance().getClients().values().iterator().next() instanceof HidUsbClient);
        // DisplayAdapter.await fails after 10 seconds unless the adapter has received a heartbeat,
        // which proves the new link carries traffic.
        adapter.await("heartbeat", 1);
        // permissionAsked() still names the adapter, so connecting never led to a request for the
        // keyboard.
        assertEquals(hid, UsbShadows.Manager.permissionAsked());
        assertTrue(DeviceManager.getInstance().isConnected(hid));
        assertFalse(DeviceManager.getInstance().isConnected(keyboard));
    }

    @Test
    public void declinedBatteryPromptAndPermissionDialogAreNotAskedAgainOnResume() throws Exception {
        // Battery optimisation is reported as not ignored, so the device screen starts with the
        // exemption prompt, launched for a result.
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), false);
        UsbDevice bulk = adapter.plugBulk(false);
        ActivityController<UsbDeviceActivity> screen = Robolectric.buildActivity(UsbDeviceActivity.class,
                new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, bulk)).setup();
        ShadowActivity shadow = shadowOf(screen.get());
        Intent battery = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, battery.getAction());
        // The result is delivered between pause and resume, as when a settings screen returns;
        // RESULT_CANCELED stands for the user declining.
        screen.pause();
        shadow.receiveResult(battery, Activity.RESULT_CANCELED, null);
        screen.resume();
        // Declining does not end the flow: the USB permission request for the bulk adapter still
        // goes out.
        assertEquals(bulk, UsbShadows.Manager.permissionAsked());
        // The permission dialog covers the screen, then the user grants.
        screen.pause().resume();
        // The extra pause and resume bring no second battery prompt, even though the exemption is
        // still missing.
        assertNull(shadow.getNextStartedActivityForResult());
        UsbShadows.Manager.answerPermission(true);
        pump();
        // Once permission is granted, the device screen finishes itself.
        assertTrue(screen.get().isFinishing());
        screen.pause().stop().destroy();

        // With no accessory it can mirror, the accessory screen stays open after the declined prompt.
        ActivityController<UsbAccessoryActivity> accessoryScreen = Robolectric.buildActivity(UsbAccessoryActivity.class).setup();
        ShadowActivity accessoryShadow = shadowOf(accessoryScreen.get());
        // The accessory screen asks for the exemption too, because the shadow PowerManager still
        // reports it as not ignored.
        battery = accessoryShadow.getNextStartedActivityForResult().intent;
        accessoryScreen.pause();
        accessoryShadow.receiveResult(battery, Activity.RESULT_CANCELED, null);
        accessoryScreen.resume();
        // Resuming after the cancel starts no further activity.
        assertNull(accessoryShadow.getNextStartedActivityForResult());
        accessoryScreen.pause().stop().destroy();
    }
}
