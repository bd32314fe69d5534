// Stand-in for the USB display adapter, used by tests and the start command: the USB plumbing
// between the app and DisplayAdapter. Robolectric's own UsbManager/UsbDeviceConnection/UsbRequest
// shadows read every request from one pipe whatever its endpoint and open accessories as files,
// so these route each queued request by endpoint and give accessories a socket. Robolectric also
// leaves UsbDevice's native id lookup unimplemented (every id 0), so Device gives the phone's id.
package displaydevice;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.shadows.ShadowUsbManager;
import org.robolectric.shadows.ShadowUsbRequest;

import java.nio.ByteBuffer;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class UsbShadows {
    public static final Class<?>[] ALL = {Manager.class, Connection.class, Request.class, Device.class};

    private UsbShadows() {
    }

    /** A phone numbers a device by its node /dev/bus/usb/BBB/DDD: BBB * 1000 + DDD. */
    @Implements(UsbDevice.class)
    public static class Device {
        @Implementation
        protected static int native_get_device_id(String name) {
            String[] parts = name.split("/");
            return Integer.parseInt(parts[4]) * 1000 + Integer.parseInt(parts[5]);
        }
    }

    @Implements(UsbManager.class)
    public static class Manager extends ShadowUsbManager {
        private static UsbDevice asked;
        private static PendingIntent askedWith;

        @Implementation
        protected ParcelFileDescriptor openAccessory(UsbAccessory accessory) {
            DisplayAdapter adapter = DisplayAdapter.plugged.get(accessory.getSerial());
            return adapter == null ? null : adapter.openAccessory();
        }

        @Implementation
        protected UsbDeviceConnection openDevice(UsbDevice device) {
            DisplayAdapter adapter = DisplayAdapter.plugged.get(device.getDeviceName());
            if (adapter == null) {
                return null;
            }
            UsbDeviceConnection connection = super.openDevice(device);
            ((Connection) Shadow.extract(connection)).link = adapter.openDevice();
            return connection;
        }

        /** Kept until the test answers it, as the system's permission dialog would. */
        @Implementation
        protected void requestPermission(UsbDevice device, PendingIntent intent) {
            asked = device;
            askedWith = intent;
        }

        public static UsbDevice permissionAsked() {
            return asked;
        }

        /** The user's answer: grants (or not) and sends the caller's PendingIntent with the result. */
        public static void answerPermission(boolean granted) throws PendingIntent.CanceledException {
            Context context = RuntimeEnvironment.getApplication();
            if (granted) {
                ((Manager) Shadow.extract(context.getSystemService(UsbManager.class))).grantPermission(asked);
            }
            PendingIntent intent = askedWith;
            askedWith = null;
            intent.send(context, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, asked)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        }

        public static void forget() {
            asked = null;
            askedWith = null;
            ShadowUsbManager.reset();
        }
    }

    @Implements(UsbDeviceConnection.class)
    public static class Connection extends ShadowUsbDeviceConnection {
        DisplayAdapter.UsbLink link;
        final LinkedBlockingQueue<UsbRequest> done = new LinkedBlockingQueue<>();
        volatile boolean closed;

        /**
         * Grants any interface and ignores force as long as an adapter link is attached and the
         * connection is open, whereas on a phone the kernel decides whether the claim succeeds.
         */
        @Implementation
        protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
            return link != null && !closed;
        }

        @Implementation
        protected UsbRequest requestWait() {
            try {
                while (!closed) {
                    UsbRequest request = done.poll(20, TimeUnit.MILLISECONDS);
                    if (request != null) {
                        return request;
                    }
                }
                // Once the connection is closed, this waits 100 ms and then returns null, a pause
                // that a phone's requestWait does not have.
                Thread.sleep(100);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            return null;
        }

        @Implementation
        protected void close() {
            closed = true;
        }
    }

    @Implements(UsbRequest.class)
    public static class Request extends ShadowUsbRequest {
        @RealObject private UsbRequest self;
        private Connection connection;
        private UsbEndpoint endpoint;
        private ByteBuffer buffer;
        private int length;
        private boolean legacy;

        @Implementation
        protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
            this.connection = Shadow.extract(connection);
            this.endpoint = endpoint;
            return this.connection.link != null;
        }

        @Implementation
        protected boolean queue(ByteBuffer buffer, int length) {
            return queue(buffer, length, true);
        }

        @Implementation
        protected boolean queue(ByteBuffer buffer) {
            return queue(buffer, buffer.remaining(), false);
        }

        /**
         * Does nothing here, whereas UsbRequest.close on a phone frees the native request.
         */
        @Implementation
        protected void close() {
        }

        /** The old queue(buffer, length) uses the buffer from its start; the new one from position. */
        private boolean queue(ByteBuffer buffer, int length, boolean legacy) {
            if (connection == null || connection.closed) {
                return false;
            }
            this.buffer = buffer;
            this.length = length;
            this.legacy = legacy;
            if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                connection.link.waitFor(this);
                return true;
            }
            ByteBuffer out = buffer.duplicate();
            if (legacy) {
                out.clear().limit(Math.min(length, out.capacity()));
            } else {
                buffer.position(buffer.limit());
            }
            byte[] bytes = new byte[out.remaining()];
            out.get(bytes);
            connection.link.out(endpoint.getAddress(), bytes);
            connection.done.add(self);
            return true;
        }

        /** Completes this IN request with (the start of) data; returns how many bytes it took. */
        int fill(byte[] data) {
            int n = Math.min(data.length, length);
            if (legacy) {
                ByteBuffer into = buffer.duplicate();
                into.clear();
                into.put(data, 0, n);
                buffer.position(n);
            } else {
                buffer.put(data, 0, n);
            }
            connection.done.add(self);
            return n;
        }
    }
}
