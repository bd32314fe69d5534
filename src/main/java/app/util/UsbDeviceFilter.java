/*
 * Classifies a UsbDevice from its interface and endpoint descriptors alone, without opening it.
 * isMirrorDevice combines the two shape tests with the endpoint check, and isNotActionsMac passes
 * straight through to it. The HID pair is tested first, so a device that has both shapes is judged
 * only by its HID interfaces and is rejected if they lack interrupt OUT endpoints.
 */
package app.util;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

/**
 * Tells the display adapters apart by their USB descriptors: a HID adapter exposes two HID
 * interfaces (HidUsbClient), a bulk adapter a vendor-specific interface (UsbDeviceClient).
 */
public abstract class UsbDeviceFilter {
    /**
     * One shared instance; Matcher holds no state, so any caller and thread can use it.
     */
    public static final Matcher matcher = new Matcher();

    public static class Matcher {
        /**
         * Interfaces 0 and 1 are both HID, the pair HidUsbClient claims.
         */
        public boolean isPrimaryDevice(UsbDevice device) {
            // The count test runs first, so interfaces 0 and 1 are never requested from a device
            // with fewer interfaces. Only those two indices are examined, whatever the device has
            // beyond them.
            return device.getInterfaceCount() >= 2
                    && device.getInterface(0).getInterfaceClass() == UsbConstants.USB_CLASS_HID
                    && device.getInterface(1).getInterfaceClass() == UsbConstants.USB_CLASS_HID;
        }

        /**
         * Has the vendor-specific interface (subclass 255, protocol 0) UsbDeviceClient claims.
         */
        public boolean isSecondaryDevice(UsbDevice device) {
            return findVendorInterface(device) != null;
        }

        /**
         * A primary or secondary device whose claimed interfaces also have the OUT endpoints its
         * client sends on: interrupt OUT on both HID interfaces, bulk OUT on the vendor one.
         */
        public boolean isMirrorDevice(UsbDevice device) {
            if (isPrimaryDevice(device)) {
                return hasOutEndpoint(device.getInterface(0), UsbConstants.USB_ENDPOINT_XFER_INT)
                        && hasOutEndpoint(device.getInterface(1), UsbConstants.USB_ENDPOINT_XFER_INT);
            }
            UsbInterface vendorInterface = findVendorInterface(device);
            // With no vendor interface this is false, so a device that fits neither shape is
            // rejected.
            return vendorInterface != null && hasOutEndpoint(vendorInterface, UsbConstants.USB_ENDPOINT_XFER_BULK);
        }

        /**
         * True for a display adapter of ours; other devices, such as a keyboard with two HID
         * interfaces, are left alone.
         */
        public boolean isNotActionsMac(UsbDevice device) {
            return isMirrorDevice(device);
        }

        private UsbInterface findVendorInterface(UsbDevice device) {
            for (int i = 0; i < device.getInterfaceCount(); i++) {
                UsbInterface usbInterface = device.getInterface(i);
                // The first matching interface is returned and any later one is ignored.
                if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC
                        && usbInterface.getInterfaceSubclass() == 255
                        && usbInterface.getInterfaceProtocol() == 0) {
                    return usbInterface;
                }
            }
            return null;
        }

        private boolean hasOutEndpoint(UsbInterface usbInterface, int type) {
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                // Only OUT endpoints count, so an interface whose only endpoint of the requested
                // type is IN fails.
                if (usbInterface.getEndpoint(i).getType() == type
                        && usbInterface.getEndpoint(i).getDirection() == UsbConstants.USB_DIR_OUT) {
                    return true;
                }
            }
            return false;
        }
    }
}
