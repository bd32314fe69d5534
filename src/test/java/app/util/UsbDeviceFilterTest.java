/*
 * Checks how UsbDeviceFilter's matcher sorts USB devices built by Descriptors. An adapter with a
 * pair of HID interfaces counts as primary, and one with a vendor-specific interface counts as
 * secondary. Either one is a mirror device only when it also carries an OUT endpoint of the
 * transfer type its clients send on. Lookalikes such as a keyboard, a mouse or a vendor interface
 * with another protocol must fail isMirrorDevice.
 */
package app.util;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import displaydevice.Descriptors;

import static displaydevice.Descriptors.endpoint;
import static displaydevice.Descriptors.usbInterface;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UsbDeviceFilterTest {
    private final UsbDeviceFilter.Matcher matcher = UsbDeviceFilter.matcher;

    @Test
    public void hidAdapterIsAPrimaryMirrorDevice() {
        UsbDevice hid = Descriptors.hidAdapter("/dev/bus/usb/001/002");
        assertTrue(matcher.isPrimaryDevice(hid));
        assertFalse(matcher.isSecondaryDevice(hid));
        // A device can be primary and a mirror device at once. isNotActionsMac is true here but
        // false for the keyboard below, which also has two HID interfaces.
        assertTrue(matcher.isMirrorDevice(hid));
        assertTrue(matcher.isNotActionsMac(hid));
    }

    @Test
    public void bulkAdapterIsASecondaryMirrorDevice() {
        UsbDevice bulk = Descriptors.bulkAdapter("/dev/bus/usb/001/003");
        assertFalse(matcher.isPrimaryDevice(bulk));
        assertTrue(matcher.isSecondaryDevice(bulk));
        assertTrue(matcher.isMirrorDevice(bulk));
    }

    @Test
    public void devicesWithoutTheEndpointsTheClientsSendOnAreLeftAlone() {
        // A keyboard: two HID interfaces with IN endpoints only.
        UsbDevice keyboard = Descriptors.device("kbd", 1, 1,
                usbInterface(0, UsbConstants.USB_CLASS_HID, 1, 1, endpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT)),
                usbInterface(1, UsbConstants.USB_CLASS_HID, 0, 0, endpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_INT)));
        // Addresses 0x81 and 0x82 have the top bit set, which the USB standard uses to mark an IN
        // endpoint. With no OUT endpoint, the keyboard still passes isPrimaryDevice but not
        // isMirrorDevice.
        assertTrue(matcher.isPrimaryDevice(keyboard));
        assertFalse(matcher.isMirrorDevice(keyboard));
        assertFalse(matcher.isNotActionsMac(keyboard));

        // Vendor interface with the wrong protocol, or with an interrupt OUT instead of bulk.
        UsbDevice otherProtocol = Descriptors.device("x", 1, 2, usbInterface(0, UsbConstants.USB_CLASS_VENDOR_SPEC, 255, 1,
                endpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK)));
        // Only the protocol value differs from noBulkOut's interface, 1 here against 0 there, and
        // that alone makes isSecondaryDevice false.
        assertFalse(matcher.isSecondaryDevice(otherProtocol));
        assertFalse(matcher.isMirrorDevice(otherProtocol));
        UsbDevice noBulkOut = Descriptors.device("y", 1, 3, usbInterface(0, UsbConstants.USB_CLASS_VENDOR_SPEC, 255, 0,
                endpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK), endpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT)));
        // The interface shape is accepted as secondary, but its OUT endpoint 0x01 uses interrupt
        // rather than bulk transfer, so it is not a mirror device.
        assertTrue(matcher.isSecondaryDevice(noBulkOut));
        assertFalse(matcher.isMirrorDevice(noBulkOut));

        // A single HID interface is not the pair HidUsbClient claims.
        UsbDevice mouse = Descriptors.device("mouse", 1, 4, usbInterface(0, UsbConstants.USB_CLASS_HID, 1, 2,
                endpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT), endpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT)));
        // Even with both an IN and an OUT interrupt endpoint, a single HID interface fails
        // isPrimaryDevice, which needs two.
        assertFalse(matcher.isPrimaryDevice(mouse));
        assertFalse(matcher.isMirrorDevice(mouse));
    }
}
