package usb;

import android.hardware.usb.UsbRequest;

/**
 * An asynchronous transfer on a bulk or interrupt endpoint; its client data is a ClientData.
 */
public class BulkRequest extends UsbRequest {
}
