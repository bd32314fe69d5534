// Stand-in for the USB display adapter, used by tests and the start command (see DisplayAdapter):
// the USB descriptors such an adapter shows the phone, built with the framework's own classes.
package displaydevice;

import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.IUsbSerialReader;

public final class Descriptors {
    private Descriptors() {
    }

    /**
     * Two HID interfaces, each with an interrupt IN and OUT endpoint: the JSON-RPC reports go
     * through interface 0, the video stream out through interface 1.
     */
    public static UsbDevice hidAdapter(String name) {
        return device(name, 0x1234, 0x0001,
                usbInterface(0, UsbConstants.USB_CLASS_HID, 0, 0,
                        endpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT), endpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT)),
                usbInterface(1, UsbConstants.USB_CLASS_HID, 0, 0,
                        endpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_INT), endpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_INT)));
    }

    /**
     * One vendor-specific interface (subclass 255, protocol 0) with a bulk IN and OUT endpoint.
     */
    public static UsbDevice bulkAdapter(String name) {
        return device(name, 0x1234, 0x0002,
                usbInterface(0, UsbConstants.USB_CLASS_VENDOR_SPEC, 255, 0,
                        endpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK), endpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_BULK)));
    }

    public static UsbDevice device(final String name, int vendorId, int productId, UsbInterface... interfaces) {
        UsbConfiguration configuration = new UsbConfiguration(1, "config", 0x80, 50);
        configuration.setInterfaces(interfaces);
        return new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, "Maker", "Display adapter", "1.0",
                new UsbConfiguration[]{configuration}, name, false, false, false, false, false).build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return name;
                    }
                });
    }

    public static UsbInterface usbInterface(int id, int usbClass, int subclass, int protocol, UsbEndpoint... endpoints) {
        UsbInterface usbInterface = new UsbInterface(id, 0, "if" + id, usbClass, subclass, protocol);
        usbInterface.setEndpoints(endpoints);
        return usbInterface;
    }

    public static UsbEndpoint endpoint(int address, int type) {
        return new UsbEndpoint(address, type, 512, 1);
    }
}
