// Stand-in for the USB display adapter, used by tests and the start command: it speaks the app's
// JSON-RPC 2.0 over an accessory link, HID reports or bulk transfers (see UsbShadows), answers from
// what it receives and records it, and sends its own notifications when asked.
package displaydevice;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Message;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Notification;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;

import net.minidev.json.JSONObject;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowUsbManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Field;
import java.net.StandardProtocolFamily;
import java.net.UnixDomainSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.Channels;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class DisplayAdapter {
    /** One message the adapter received: its method, its params, and the first bytes of a payload. */
    public static final class Received {
        public final String method;
        public final JSONObject params;
        public final byte[] head;
        public final long time = System.currentTimeMillis();

        Received(String method, Map<String, Object> params, byte[] head) {
            this.method = method;
            this.params = params == null ? new JSONObject() : new JSONObject(params);
            this.head = head;
        }
    }

    /** Adapters plugged in now, by device name or accessory serial; the USB shadows look them up. */
    static final Map<String, DisplayAdapter> plugged = new ConcurrentHashMap<>();
    /** Run while a test waits on the main thread, so the app's looper and started services move on. */
    public static volatile Runnable whileWaiting = () -> { };
    public static final int PADDING = 16 * 1275;

    // What it tells the app; tests may change these.
    public String product = "Display adapter", deviceId = "0A:1B:2C:3D:4E:5F", version = "1.0.0";
    public String otaVendor = "vendor-a", hostname = "Adapter-1", btAddr = null;
    public boolean aacEld = true;
    public String resWidth = "1920", resHeight = "1080";
    public Map<String, Object> landscapeLimit, portraitLimit;
    public Object projectionAnswer = "isAllowed";
    public int otaChunk = 4096;
    public final List<JSONObject> settings = new CopyOnWriteArrayList<>();
    public final Map<String, String> postActions = new ConcurrentHashMap<>();

    // What it received.
    public final List<Received> log = new CopyOnWriteArrayList<>();
    public volatile String sessionId;
    public volatile int videoWidth, videoHeight, paddings;
    public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();

    final String name;
    private Link link;
    private UsbDevice device;
    private UsbAccessory accessory;
    private long otaSize, nextId;
    private int rawExpected;
    private final Map<Object, String> asked = new HashMap<>();

    public DisplayAdapter(String name) {
        this.name = name;
    }

    // ---- plugging in, as the system shows the adapter to the app ----

    public UsbAccessory plugAccessory(boolean permitted) {
        // Only the shadow's attached accessory is set; the system would also start activities for
        // ACTION_USB_ACCESSORY_ATTACHED, which this does not do.
        accessory = new UsbAccessory("Maker", "Display adapter", "USB display adapter", "1.0", "", name);
        plugged.put(name, this);
        ShadowUsbManager usb = Shadow.extract(usbManager());
        usb.setAttachedUsbAccessory(accessory);
        if (permitted) {
            usb.grantPermission(accessory);
        }
        return accessory;
    }

    public UsbDevice plugHid(boolean permitted) {
        return plugDevice(Descriptors.hidAdapter(name), permitted);
    }

    public UsbDevice plugBulk(boolean permitted) {
        return plugDevice(Descriptors.bulkAdapter(name), permitted);
    }

    /**
     * The device is only registered with the shadow UsbManager; the system sends
     * ACTION_USB_DEVICE_ATTACHED on attach, but nothing is broadcast here, so tests send that
     * intent themselves.
     */
    private UsbDevice plugDevice(UsbDevice device, boolean permitted) {
        this.device = device;
        plugged.put(name, this);
        ((ShadowUsbManager) Shadow.extract(usbManager())).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    public boolean isHid() {
        return device != null && device.getInterfaceCount() == 2;
    }

    /** Pulled out: gone from UsbManager, the system's detach broadcast sent, the link cut. */
    public void unplug() {
        ShadowUsbManager usb = Shadow.extract(usbManager());
        Intent detached;
        if (device != null) {
            usb.removeUsbDevice(device);
            detached = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device);
        } else {
            usb.setAttachedUsbAccessory(null);
            detached = new Intent(UsbManager.ACTION_USB_ACCESSORY_DETACHED).putExtra(UsbManager.EXTRA_ACCESSORY, accessory);
        }
        RuntimeEnvironment.getApplication().sendBroadcast(detached);
        close();
    }

    public void close() {
        plugged.remove(name);
        if (link != null) {
            link.close();
        }
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /**
     * The app gets a descriptor for one end of a UNIX-domain socket rather than the accessory
     * device the system opens, so its reads see a byte stream; AccessoryLink.write paces its
     * writes to keep one transfer per read.
     */
    ParcelFileDescriptor openAccessory() {
        try {
            AccessoryLink aoa = new AccessoryLink();
            link = aoa;
            return new ParcelFileDescriptor(aoa.appFd);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    UsbLink openDevice() {
        UsbLink usb = new UsbLink(isHid());
        link = usb;
        return usb;
    }

    // ---- what it says on its own ----

    public JSONObject info() {
        JSONObject capability = new JSONObject();
        capability.put("audio_decoders", aacEld ? List.of("airplay_aac_eld") : List.of());
        if (btAddr != null) {
            capability.put("bluetooth_device", new JSONObject(Map.of("bd_addr", btAddr)));
        }
        JSONObject info = new JSONObject();
        info.put("product", product);
        info.put("deviceid", deviceId);
        info.put("firmware_version", version);
        info.put("ota_vendor", otaVendor);
        info.put("hostname", hostname);
        info.put("capability", capability);
        info.put("setting", new ArrayList<>(settings));
        return info;
    }

    public void notify(String method, Map<String, Object> params) {
        send(params == null ? new JSONRPC2Notification(method) : new JSONRPC2Notification(method, params));
    }

    public void notifyAccessoriesReady() {
        notify("notify-app-accessories-are-ready", info());
    }

    /** A raw transfer on the IN endpoint: a HID report (e.g. a corrupt one), or bulk bytes. */
    public void sendReport(byte[] report) {
        ((UsbLink) link).push(report);
    }

    private synchronized void request(String method, Map<String, Object> params) {
        Long id = ++nextId;
        asked.put(id, method);
        send(new JSONRPC2Request(method, params, id));
    }

    private void send(JSONRPC2Message message) {
        if (link != null) {
            link.send(message.toString().getBytes());
        }
    }

    // ---- what it does with what it receives ----

    synchronized void onMessage(JSONRPC2Message message, byte[] payload) {
        if (message instanceof JSONRPC2Request) {
            JSONRPC2Request request = (JSONRPC2Request) message;
            Map<String, Object> params = request.getNamedParams();
            record(request.getMethod(), params, null);
            Object result = answer(request.getMethod(), params);
            send(result == null ? new JSONRPC2Response(JSONRPC2Error.METHOD_NOT_FOUND, request.getID())
                    : new JSONRPC2Response(result, request.getID()));
            if (request.getMethod().equals("request-ota")) {
                notify("notify-ota-started", null);
                askForFirmware();
            }
        } else if (message instanceof JSONRPC2Notification) {
            JSONRPC2Notification notification = (JSONRPC2Notification) message;
            Map<String, Object> params = notification.getNamedParams();
            record(notification.getMethod(), params, payload);
            if (notification.getMethod().equals("heartbeat")) {
                sessionId = (String) params.get("session-id");
            }
        } else if (message instanceof JSONRPC2Response) {
            JSONRPC2Response response = (JSONRPC2Response) message;
            Object result = response.getResult();
            if ("request-ota-data".equals(asked.remove(response.getID())) && result instanceof Map) {
                firmwareChunk(Base64.getDecoder().decode((String) ((Map<?, ?>) result).get("new-fw-binary-base64")));
            }
        }
    }

    private Object answer(String method, Map<String, Object> params) {
        switch (method) {
            case "handshake":
            case "get-handshake":
                return info();
            case "app-launched":
                JSONObject resolution = new JSONObject(Map.of("res-width", resWidth, "res-height", resHeight));
                if (landscapeLimit != null) resolution.put("landscape-bitstream-limit", landscapeLimit);
                if (portraitLimit != null) resolution.put("portrait-bitstream-limit", portraitLimit);
                return resolution;
            case "notify-projection-started":
                return projectionAnswer;
            case "videoformat":
                videoWidth = ((Number) params.get("width")).intValue();
                videoHeight = ((Number) params.get("height")).intValue();
                return "ok";
            case "request-disable-aoa-audio":
                aacEld = false;
                return "ok";
            case "request-ota":
                otaSize = ((Number) params.get("binary-size")).longValue();
                firmware.reset();
                return "ok";
            case "set-setting":
                Map<?, ?> change = (Map<?, ?>) params.get("setting");
                for (JSONObject setting : settings) {
                    if (Objects.equals(setting.get("id"), change.get("id"))) {
                        setting.put("selected", change.get("selected"));
                        setting.put("state", change.get("state"));
                    }
                }
                return new JSONObject(Map.of("post-action", postActions.getOrDefault(String.valueOf(change.get("id")), "none")));
            default:
                return null;
        }
    }

    private void askForFirmware() {
        int length = (int) Math.min(otaChunk, otaSize - firmware.size());
        rawExpected = isHid() ? length : 0;
        request("request-ota-data", Map.of("data-offset", firmware.size(), "data-length", length));
    }

    private void firmwareChunk(byte[] data) {
        firmware.write(data, 0, data.length);
        notify("notify-ota-progress", Map.of("percentage", (int) (firmware.size() * 100 / otaSize)));
        if (firmware.size() >= otaSize) {
            notify("notify-ota-complete", null);
        } else {
            askForFirmware();
        }
    }

    /** One stream frame from the HID stream interface: video, firmware asked for, or the padding. */
    synchronized void onStream(byte[] frame, int width, int height) {
        if (rawExpected > 0 && frame.length == rawExpected) {
            rawExpected = 0;
            firmwareChunk(frame);
        } else if (frame.length == PADDING && frame[0] == (byte) 0x95 && frame[PADDING - 1] == (byte) 0x95) {
            paddings++;
        } else {
            videoWidth = width;
            videoHeight = height;
            record("h264", Map.of("data-length", frame.length, "width", width, "height", height), frame);
        }
    }

    private void record(String method, Map<String, Object> params, byte[] payload) {
        log.add(new Received(method, params, payload == null ? null : Arrays.copyOf(payload, Math.min(32, payload.length))));
    }

    // ---- reading what it received, for tests ----

    public int count(String method) {
        return (int) log.stream().filter(r -> r.method.equals(method)).count();
    }

    public List<Received> received(String method) {
        List<Received> found = new ArrayList<>();
        log.forEach(r -> { if (r.method.equals(method)) found.add(r); });
        return found;
    }

    public JSONObject last(String method) {
        List<Received> found = received(method);
        return found.isEmpty() ? null : found.get(found.size() - 1).params;
    }

    /** Waits (running whileWaiting on the main thread) until method arrived at least times times. */
    public void await(String method, int times) {
        long end = System.currentTimeMillis() + 10000;
        while (count(method) < times) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("adapter got " + count(method) + " " + method + ", expected " + times);
            }
            if (Looper.myLooper() == Looper.getMainLooper()) {
                whileWaiting.run();
            }
            sleep(5);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // ---- links ----

    interface Link {
        void send(byte[] json);

        void close();
    }

    /** Reads the app's messages off a stream: 4-byte little-endian length, JSON, raw payload. */
    void readFramed(InputStream stream) {
        DataInputStream in = new DataInputStream(stream);
        try {
            while (true) {
                readFrame(in);
            }
        } catch (Exception e) {
            if (!(e instanceof IOException)) {
                e.printStackTrace(); // not the end of the link: something the adapter could not take
            }
        }
    }

    /** One framed message, with the payload its data-length announces; returns the bytes it took. */
    private int readFrame(DataInputStream in) throws Exception {
        int length = littleEndian(readN(in, 4), 0);
        JSONRPC2Message message = JSONRPC2Message.parse(new String(readN(in, length)));
        byte[] payload = null;
        if (message instanceof JSONRPC2Notification && ((JSONRPC2Notification) message).getNamedParams() != null) {
            Object dataLength = ((JSONRPC2Notification) message).getNamedParams().get("data-length");
            payload = dataLength == null ? null : readN(in, ((Number) dataLength).intValue());
        }
        onMessage(message, payload);
        return 4 + length + (payload == null ? 0 : payload.length);
    }

    /**
     * Reads the app's 4096-byte HID reports: id 0x01, big-endian length at 1, JSON from 16. Audio
     * comes framed as on the other links instead, in transfers whose last one is padded with zeros.
     */
    void readReports(InputStream stream) {
        DataInputStream in = new DataInputStream(stream);
        try {
            while (true) {
                byte[] report = readN(in, 4096);
                int length = ByteBuffer.wrap(report, 1, 4).getInt();
                if (report[0] != 1 && report[4] == '{') {
                    int size = readFrame(new DataInputStream(new SequenceInputStream(new ByteArrayInputStream(report), in)));
                    readN(in, (4096 - Math.max(size, 4096) % 4096) % 4096);
                    continue;
                }
                if (report[0] != 1 || length <= 0) {
                    continue;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                body.write(report, 16, Math.min(length, 4080));
                while (body.size() < length) {
                    body.write(readN(in, 4096), 0, Math.min(4096, length - body.size()));
                }
                onMessage(JSONRPC2Message.parse(body.toString()), null);
            }
        } catch (Exception e) {
            if (!(e instanceof IOException)) {
                e.printStackTrace(); // not the end of the link: something the adapter could not take
            }
        }
    }

    private static byte[] readN(DataInputStream in, int n) throws IOException {
        byte[] bytes = new byte[n];
        in.readFully(bytes);
        return bytes;
    }

    static int littleEndian(byte[] bytes, int at) {
        return ByteBuffer.wrap(bytes, at, 4).order(ByteOrder.LITTLE_ENDIAN).getInt();
    }

    static byte[] withLength(byte[] json) {
        return ByteBuffer.allocate(4 + json.length).order(ByteOrder.LITTLE_ENDIAN).putInt(json.length).put(json).array();
    }

    private void startReader(String what, Runnable reader) {
        Thread thread = new Thread(reader, "adapter-" + what + "-" + name);
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * The accessory: one UNIX-domain socket, the app's end handed over as the accessory's file
     * descriptor. An AOA read returns one USB transfer, so the length and each body transfer wait
     * until the app has read what came before (FIONREAD through available()).
     */
    final class AccessoryLink implements Link {
        final FileDescriptor appFd;
        private final SocketChannel mine;
        private final FileInputStream appSide;
        private final ExecutorService writer = Executors.newSingleThreadExecutor();

        AccessoryLink() throws IOException {
            Path dir = Files.createTempDirectory("adapter");
            UnixDomainSocketAddress address = UnixDomainSocketAddress.of(dir.resolve("aoa"));
            SocketChannel app;
            try (ServerSocketChannel server = ServerSocketChannel.open(StandardProtocolFamily.UNIX)) {
                server.bind(address);
                app = SocketChannel.open(address);
                mine = server.accept();
            }
            Files.delete(address.getPath());
            Files.delete(dir);
            try {
                Field fd = app.getClass().getDeclaredField("fd");
                fd.setAccessible(true);
                appFd = (FileDescriptor) fd.get(app);
            } catch (ReflectiveOperationException e) {
                throw new IOException(e);
            }
            appSide = new FileInputStream(appFd);
            startReader("aoa", () -> readFramed(Channels.newInputStream(mine)));
        }

        @Override
        public void send(byte[] json) {
            writer.execute(() -> {
                try {
                    write(withLength(json), 0, 4);
                    // An accessory's bulk transfers carry at most 16 KB each.
                    for (int from = 0; from < json.length; from += 16384) {
                        write(json, from, Math.min(16384, json.length - from));
                    }
                } catch (IOException e) {
                    // link gone
                }
            });
        }

        private void write(byte[] bytes, int from, int length) throws IOException {
            ByteBuffer buffer = ByteBuffer.wrap(bytes, from, length);
            while (buffer.hasRemaining()) {
                mine.write(buffer);
            }
            // If the app has not read within 3 seconds, the next write goes ahead anyway, and the
            // socket can then hand two transfers to a single read, which an accessory read would
            // not.
            long end = System.currentTimeMillis() + 3000;
            while (appSide.available() > 0 && System.currentTimeMillis() < end) {
                sleep(1);
            }
        }

        @Override
        public void close() {
            writer.shutdownNow();
            try {
                mine.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * HID or bulk: the shadows hand each queued request here. OUT transfers go to the readers,
     * IN requests wait for what the adapter sends, one transfer (or what is left of it) each.
     */
    final class UsbLink implements Link {
        final boolean hid;
        private final Pipe json = new Pipe();
        private final LinkedBlockingQueue<byte[]> in = new LinkedBlockingQueue<>();
        private final List<UsbShadows.Request> waiting = new ArrayList<>();
        private byte[] leftover;
        private ByteArrayOutputStream frame;
        private int frameLeft, frameWidth, frameHeight;

        UsbLink(boolean hid) {
            this.hid = hid;
            startReader(hid ? "hid" : "bulk", () -> {
                if (hid) readReports(json);
                else readFramed(json);
            });
        }

        @Override
        public void send(byte[] message) {
            if (hid) {
                byte[] report = new byte[4096];
                ByteBuffer.wrap(report).put((byte) 1).putInt(message.length).position(16).put(message);
                push(report);
            } else {
                push(withLength(message));
            }
        }

        synchronized void push(byte[] transfer) {
            in.add(transfer);
            match();
        }

        synchronized void waitFor(UsbShadows.Request request) {
            waiting.add(request);
            match();
        }

        private void match() {
            while (!waiting.isEmpty() && (leftover != null || !in.isEmpty())) {
                byte[] data = leftover != null ? leftover : in.poll();
                UsbShadows.Request request = waiting.remove(0);
                int n = request.fill(data);
                leftover = n < data.length ? Arrays.copyOfRange(data, n, data.length) : null;
            }
        }

        /** An OUT transfer: JSON-RPC reports or bulk bytes to the reader, stream reports reassembled. */
        void out(int endpoint, byte[] data) {
            if (!hid || endpoint == 0x01) {
                json.put(data);
                return;
            }
            ByteBuffer report = ByteBuffer.wrap(data);
            if (frameLeft == 0) {
                frameLeft = report.getInt(1);
                frameWidth = report.getInt(8);
                frameHeight = report.getInt(12);
                frame = new ByteArrayOutputStream();
            }
            int n = Math.min(frameLeft, data.length - 16);
            frame.write(data, 16, n);
            frameLeft -= n;
            if (frameLeft == 0) {
                onStream(frame.toByteArray(), frameWidth, frameHeight);
            }
        }

        @Override
        public void close() {
            json.put(new byte[0]);
        }
    }

    /** A blocking byte stream fed with whole transfers; an empty one ends it. */
    static final class Pipe extends InputStream {
        private final LinkedBlockingQueue<byte[]> chunks = new LinkedBlockingQueue<>();
        private byte[] current = new byte[0];
        private int at;

        void put(byte[] chunk) {
            chunks.add(chunk);
        }

        @Override
        public int read() throws IOException {
            byte[] one = new byte[1];
            return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
        }

        @Override
        public int read(byte[] into, int offset, int length) throws IOException {
            while (at == current.length) {
                try {
                    current = chunks.poll(1, TimeUnit.DAYS);
                } catch (InterruptedException e) {
                    return -1;
                }
                at = 0;
                if (current == null || current.length == 0) {
                    current = new byte[0];
                    chunks.add(current);
                    return -1;
                }
            }
            int n = Math.min(length, current.length - at);
            System.arraycopy(current, at, into, offset, n);
            at += n;
            return n;
        }
    }
}
