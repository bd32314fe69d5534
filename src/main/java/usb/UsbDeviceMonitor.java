/*
 * Turns system USB attach and detach broadcasts into listener calls. start registers one receiver
 * for both actions. Each broadcast is then routed by its action to onAttach or onDetach, with the
 * device taken from the intent extra.
 */
package usb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;

/**
 * Reports the system's USB device attach and detach broadcasts to its listener.
 */
public class UsbDeviceMonitor {
    public enum UsbConnectionType {
    }

    public interface UsbDeviceListener {
        void onAttach(UsbDevice device);

        void onDetach(UsbDevice device);

        void onConnect(UsbDevice device, UsbConnectionType connectionType, boolean hasPermission);

        void onDisconnect(UsbDevice device, UsbConnectionType connectionType);

        void onCancel(UsbDevice device);
    }

    private final Context context;
    private final UsbDeviceListener listener;

    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            // Any other action is ignored, though the filter admits only these two.
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction())) {
                listener.onAttach(device);
            } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction())) {
                listener.onDetach(device);
            }
        }
    };

    public UsbDeviceMonitor(Context context, UsbDeviceListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void start() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        // From API 33, a receiver registered at runtime must declare whether other apps may send
        // to it. RECEIVER_NOT_EXPORTED keeps app broadcasts out while the system's USB broadcasts
        // still arrive; older versions take no flag, hence the two-argument call.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(usbReceiver, filter);
        }
    }
}
