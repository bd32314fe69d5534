/*
 * Drives a HID-class USB device through interrupt endpoints on interfaces 0 and 1. connect opens
 * and claims both interfaces, picks their endpoints, starts the heartbeat and a reader thread. The
 * reader queues 4096-byte requests on the first input endpoint and parses each report: an id byte,
 * a big-endian length, then a body at offset 16 that goes to process. Outgoing data goes as
 * messages to a Looper writer thread. Messages with dataWhat go out on the first output endpoint
 * in 4096-byte requests. Messages with streamWhat become 4096-byte reports with 16-byte headers on
 * the second output endpoint. spsPpsReceived and the capture size gate video, and setResolution
 * resets both.
 */
package com.teltetix.usbdisplay.api.jrpc;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.util.Logger;
import usb.BulkRequest;
import usb.ClientData;

public class HidUsbClient extends Client {

    private final UsbManager usbManager;
    private UsbDevice usbDevice;
    private UsbDeviceConnection connection;
    private UsbInterface firstInterface;
    private UsbInterface secondInterface;
    private UsbEndpoint inputEndpoint;
    private UsbEndpoint outputEndpoint;
    private UsbEndpoint inputEndpoint2;
    private UsbEndpoint outputEndpoint2;
    private HidWriterThread writerThread;
    private int captureHeight;
    private int captureWidth;
    /**
     * dataWhat and streamWhat tell the writer handler which send path and endpoint to use.
     */
    private int dataWhat = 1001;
    private int streamWhat = 1002;
    /**
     * Set when a frame has 0x67 at index 4, and cleared by a size change in setResolution. While
     * it is false, frames are dropped both on the calling side and in the writer.
     */
    private boolean spsPpsReceived = false;

    /**
     * Records only HID-class interfaces, and only those at index 0 and 1. The connection is kept
     * only if both are claimed with force. Otherwise it is closed and this.connection stays null,
     * and startDeviceIo then logs a failure.
     */
    private void openConnection() {
        if (usbDevice == null)
            return;
        for (int i = 0; i < usbDevice.getInterfaceCount(); i++) {
            UsbInterface usbInterface =  usbDevice.getInterface(i);
            Logger.debug("HIDUsbDeviceClient", "" + i + " " + usbInterface);
            if (usbInterface.getInterfaceClass() == UsbConstants.USB_CLASS_HID) {
                if (i == 0)
                    firstInterface = usbInterface;
                if (i == 1)
                    secondInterface = usbInterface;
            }
        }

        if (firstInterface != null) {
            if (usbManager.hasPermission(usbDevice)) {
                // This local shadows the field, so the field is assigned only after both claims
                // succeed.
                UsbDeviceConnection connection = null;
                try {
                    connection = usbManager.openDevice(usbDevice);
                }catch(IllegalArgumentException e) {
                    Logger.errorWithThrowable("HIDUsbDeviceClient", "openDevice fail", e);
                }
                if (connection == null) return;
                if (connection.claimInterface(firstInterface, true) && secondInterface != null && connection.claimInterface(secondInterface, true)) {
                    this.connection = connection;
                } else {
                    connection.close();
                }
            } else {
                Toast.makeText(mContext, "No permission", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Walks the interrupt endpoints of firstInterface, which is also what the only caller passes.
     * The last OUT endpoint becomes outputEndpoint and the last IN endpoint becomes inputEndpoint.
     * A missing direction is only logged and its field stays null.
     */
    private void setupInputEndpoints(UsbInterface usbInterface) {
        for (int j = 0; j < firstInterface.getEndpointCount(); j++) {
            UsbEndpoint e = firstInterface.getEndpoint(j);
            if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                if (e.getDirection() == UsbConstants.USB_DIR_OUT) {
                    Logger.debug("HIDUsbDeviceClient", " outputEndPoint " + j);
                    outputEndpoint = e;
                } else {
                    Logger.debug("HIDUsbDeviceClient", " inputEndPoint " + j);
                    inputEndpoint = e;
                }
            }
        }
        if (outputEndpoint == null) {
            Logger.debug("HIDUsbDeviceClient", " no outputEndPoint");
        }
        if (inputEndpoint == null) {
            Logger.debug("HIDUsbDeviceClient", " no inputEndPoint");
        }
    }

    /**
     * Does the same for the given interface, filling the *2 fields. outputEndpoint2 is the
     * endpoint sendDataStream writes video reports to.
     */
    private void setupOutputEndpoints(UsbInterface usbInterface) {
        for (int j = 0; j < usbInterface.getEndpointCount(); j++) {
            UsbEndpoint e = usbInterface.getEndpoint(j);
            if (e.getType() == UsbConstants.USB_ENDPOINT_XFER_INT) {
                if (e.getDirection() == UsbConstants.USB_DIR_OUT) {
                    Logger.debug("HIDUsbDeviceClient", " outputEndPoint2 " + j);
                    outputEndpoint2 = e;
                } else {
                    Logger.debug("HIDUsbDeviceClient", " inputEndPoint2 " + j);
                    inputEndpoint2 = e;
                }
            }
        }
        if (outputEndpoint2 == null) {
            Logger.debug("HIDUsbDeviceClient", " no outputEndPoint2");
        }
        if (inputEndpoint2 == null) {
            Logger.debug("HIDUsbDeviceClient", " no inputEndPoint2");
        }
    }

    private void startDeviceIo() {
        openConnection();
        // The writer thread starts even when openConnection failed, so a handler exists for later
        // sends.
        if (writerThread == null) {
            writerThread = new HidWriterThread();
            writerThread.start();
        }
        try {
            // Waits on the thread object until run() has created the handler and called notifyAll.
            // If interrupted, it continues with the handler possibly still null.
            synchronized (writerThread) {
                while (writerThread.getHandler() == null) writerThread.wait();
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // When connection is set, secondInterface is also non-null, because openConnection stores
        // the connection only after claiming that interface.
        if (firstInterface != null && connection != null) {

            setupInputEndpoints(firstInterface);
            setupOutputEndpoints(secondInterface);

            // Runs after the endpoints are chosen.
            startSendHeartBeat();

            Logger.debug("HIDUsbDeviceClient", "usbdevice opened");

            Thread io = new Thread() {
                private boolean failed = false;
                private boolean resetSent = false;
                @Override
                public void run() {
                    // A single request, bound to inputEndpoint, is reused for every read.
                    UsbRequest request = new BulkRequest();
                    request.initialize(connection, inputEndpoint);
                    ByteBuffer buffer = ByteBuffer.allocate(4096);
                    boolean on = false;
                    // Ends once disconnect nulls usbDevice (checked each pass) or after an
                    // IOException sets failed.
                    while(HidUsbClient.this.usbDevice != null && failed == false) {
                        try {
                            if (!on){
                                // From API 26 the request length comes from the buffer's remaining
                                // bytes; older releases pass 4096 explicitly.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                    on = request.queue(buffer);

                                } else {
                                    on = request.queue(buffer, 4096);
                                }
                            }
                            if (on) {
                                // requestWait returns whichever request completes. If it is not
                                // this one, on stays true, so the same request is waited for again
                                // without being requeued.
                                if (connection.requestWait() == request) {
                                    // Resets position and limit so processBuffer reads from index
                                    // 0 over all 4096 bytes, whatever the actual transfer size.
                                    buffer.limit(4096).position(0);
                                    processBuffer(buffer);
                                    on = false;
                                    buffer.clear();
                                }
                            } else {
                                Logger.error("HIDUsbDeviceClient", "Failed to queue UsbRequest");
                                // The throw lands in the catch below, which sets failed and so
                                // ends the loop.
                                throw new IOException("Failed to queue UsbRequest");
                            }
                        } catch (IOException e) {
                            failed = true;
                            handleException(e);
                            Logger.errorWithThrowable("HIDUsbDeviceClient", "read fail", e);
                        }
                    }
                }

                // Report layout: report id, big-endian body length, body from offset 16.
                private void processBuffer(ByteBuffer buffer) throws IOException {
                    byte[] array = buffer.array();

                    String tdata = "";

                    // Logs the first 16 bytes in hex before parsing.
                    for (int i = 0; i < 16; i++) {
                        tdata += String.format("%2x ", array[i]);
                    }

                    Logger.debug("HIDUsbDeviceClient", "buffer data " + tdata + " ID " + this.hashCode());

                    // Header fields are read big-endian. The later switch to little-endian does
                    // not change bulk byte reads.
                    buffer.order(ByteOrder.BIG_ENDIAN);
                    buffer.rewind();

                    byte reportID = buffer.get();
                    int dataLength = buffer.getInt();

                    Logger.debug("HIDUsbDeviceClient", "reportID " + reportID + " dataLength " + dataLength);

                    // Accepts lengths from 1 to capacity minus 16, which is 4080 for the 4096-byte
                    // buffer. Any other value drops the report after searching it for the first
                    // byte equal to 1, the id sendJSONRpc writes.
                    if (dataLength <= 0 || dataLength > buffer.capacity() - 16) {
                        boolean foundDataHeader = false;
                        Logger.debug("HIDUsbDeviceClient", "no valid data : datalength " + dataLength);

                        int i = 0;
                        for (i = 0; i < array.length; i++) {
                            if (array[i] == 1) {
                                foundDataHeader = true;
                                break;
                            }
                        }

                        if (foundDataHeader) {
                            String data = "";
                            for (int j = i; j < Math.min(i + 16, array.length); j++) {
                                data += String.format("%2x ", array[j]);
                            }

                            Logger.debug("HIDUsbDeviceClient", "Data corrupted before, found 0x01 at " + i + " buffer data " + data + " ID " + this.hashCode());
                            // resetSent belongs to this reader thread, so sendReset fires at most
                            // once per connect.
                            if (!resetSent) {
                                sendReset();
                                resetSent = true;
                            }
                        } else {
                            Logger.debug("HIDUsbDeviceClient", "Data corrupted before, not found 0x01 buffer data " + " ID " + this.hashCode());
                        }

                        return;
                    }

                    // The body starts at offset 16, and bytes 5 to 15 of the header are skipped.
                    // For example, dataLength 300 reads bytes 16 through 315.
                    buffer.position(16);
                    buffer.order(ByteOrder.LITTLE_ENDIAN);

                    byte[] bodyBuffer = new byte[dataLength];
                    buffer.get(bodyBuffer);

                    // Decoded with the default charset.
                    String message = new String(bodyBuffer, 0, dataLength);

                    Logger.debug("HIDUsbDeviceClient", "message " + message);

                    HidUsbClient.this.process(message);

                    Logger.debug("HIDUsbDeviceClient", "bodyBuffer info " + buffer + " ID " + this.hashCode());
                }
            };

            io.start();
        } else {
            Logger.error("HIDUsbDeviceClient", "usbdevice open fail");
        }
    }

    /**
     * Returns null when no writer thread exists, for example after disconnect.
     */
    protected Handler getWriterHandler() {
        if (writerThread != null) {
            return writerThread.getHandler();
        }
        return null;
    }

    /**
     * Synchronized with sendH264ImageBytesToServer, so a frame cannot pass the flag check while
     * the size changes. Only a new size clears the H264 queue and requires another 0x67 frame
     * before video resumes; the same size only logs.
     */
    public synchronized void setResolution(int width, int height) {
        String message;
        if (captureWidth != width || captureHeight != height) {
            captureWidth = width;
            captureHeight = height;
            clearH264Queue();
            spsPpsReceived = false;
            message = "setCaptureSize " + captureWidth + " " + captureHeight;

        } else {
            message = "setCaptureSize with same size " + captureWidth + " " + captureHeight;
        }
        Logger.debug("HIDUsbDeviceClient", message);
    }

    public HidUsbClient(Context context, ConfigListener listener, UsbDevice usbDevice) {
        super(context, listener);
        usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        this.usbDevice = usbDevice;
    }
    @Override
    public void connect() {
        startDeviceIo();
    }

    @Override
    public void disconnect() {
        // The connection is closed before the writer stops. Nulling usbDevice later is what the
        // reader loop checks.
        if (connection != null)
            connection.close();

        if (writerThread != null) {
            writerThread.stopLooper();
            try {
                // Waits at most 3000 ms, then drops the reference either way.
                writerThread.join(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            writerThread = null;
        }
        connection = null;
        usbDevice = null;
        mIsPinged = false;
        mIsVideoFormatSent = false;
        inputEndpoint = null;
        outputEndpoint = null;
    }

    @Override
    protected boolean isConnected() {
        return connection != null;
    }

    @Override
    protected void sendDataToServer(ByteBuffer buffer) {
        // The duplicate has its own position and limit, so the writer thread's reads do not move
        // the caller's buffer.
        getWriterHandler().obtainMessage(dataWhat, buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)).sendToTarget();
    }

    @Override
    protected void sendDataToServer2(ByteBuffer buffer) throws IOException {
        // Captures the size when the frame is queued. The writer compares it with the size current
        // at send time and drops the frame if setResolution changed it in between.
        Message message = getWriterHandler().obtainMessage(streamWhat, buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN));
        Bundle bundle = new Bundle();
        bundle.putInt("width", captureWidth);
        bundle.putInt("height", captureHeight);
        message.setData(bundle);
        message.sendToTarget();
    }

    @Override
    public synchronized void sendH264ImageBytesToServer(byte[] data) {
        Logger.debug("HIDUsbDeviceClient","try to sentImageToServer h264" +
                " size = "+data.length);

        // Needs at least 5 bytes. Every frame before the first one with 0x67 at index 4 is
        // discarded.
        if (data.length >= 5 && data[4] == 0x67) {
            spsPpsReceived = true;
        }

        if (!spsPpsReceived){
            Logger.debug("HIDUsbDeviceClient","no sps pps yet, return");
            return;
        }

        try {
            sendDataToServer2(ByteBuffer.wrap(data));
        } catch (IOException e) {
            Logger.errorWithThrowable("HIDUsbDeviceClient","sendH264ImageBytesToServer fail ", e);
            e.printStackTrace();
        }
    }

    @Override
    protected void sendJSONRpc(String data) {
        // Counts bytes of the default-charset encoding, not characters. For example, "{}" gives 2
        // and an 18-byte buffer.
        int infoLength = data.getBytes().length;
        ByteBuffer buffer = ByteBuffer.allocateDirect(infoLength + 16);

        // 16-byte header: report id 0x01 and big-endian payload length
        buffer.put((byte)0x01);
        buffer.putInt(infoLength);
        // Header bytes 5 to 15 stay zero because a newly allocated buffer is zero-filled.
        buffer.position(16);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        buffer.put(data.getBytes());

        // Flip sets the limit to 16 plus the payload length and the position to 0, so the writer
        // sends the header and payload together.
        buffer.flip();
        sendDataToServer(buffer);
    }


    private class HidWriterThread extends Thread {
        private Handler handler;
        private Looper looper;

        protected Handler getHandler() {
            return handler;
        }

        public void stopLooper() {
            if (looper != null)
                looper.quit();
        }

        @Override
        public void run() {
            Looper.prepare();
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
            looper = Looper.myLooper();

            handler = new Handler(looper) {
                // Rewinds and copies the whole buffer, then sends it in 4096-byte requests on
                // outputEndpoint. Each request is zero-padded to a full 4096 bytes. For example,
                // 5000 bytes go as bytes 0 to 4095, then bytes 4096 to 4999 plus 3192 zeros.
                // Queued requests are not waited for here.
                private void sendData(int endPointSize, ByteBuffer buffer) throws IOException {
                    int sendTotal = buffer.remaining();
                    ClientData.TransferType transferType = ClientData.TransferType.SEND;
                    buffer.rewind();
                    byte[] payload = new byte[sendTotal];
                    buffer.get(payload);
                    int sentTotal = 0;

                    while(sentTotal < sendTotal) {
                        int left = sendTotal - sentTotal;
                        byte[] buf = new byte[4096];

                        if (left >= 4096)
                            left = 4096;

                        System.arraycopy(payload, sentTotal, buf, 0, left);
                        ByteBuffer tempBuffer = ByteBuffer.wrap(buf);
                        UsbRequest request = new BulkRequest();
                        request.setClientData(new ClientData(transferType, null));
                        request.initialize(connection, outputEndpoint);
                        Logger.debug("HIDUsbDeviceClient", "mOutEndpoint " + outputEndpoint.getMaxPacketSize());

                        if (!request.queue(tempBuffer, 4096)) {
                            Logger.debug("HIDUsbDeviceClient", "Queue fail ");
                            throw new IOException("USBRequest queue fail");
                        }

                        sentTotal += 4096;

                        if (sentTotal >= sendTotal)
                            break;
                    }
                }

                // Splits a frame into 4096-byte reports on outputEndpoint2. Byte 0 is 0x02, and
                // bytes 1 to 4 hold the total length in the first report and 0 in the rest. The
                // first report also puts width and height big-endian at offsets 8 and 12. Up to
                // 4080 payload bytes follow from offset 16. For example, a 10000-byte frame goes
                // as 4080, 4080 and 1840 bytes.
                private void sendDataStream(int endPointSize, ByteBuffer buffer, int width, int height) throws IOException {
                    int sendTotal = buffer.remaining();
                    ClientData.TransferType transferType = ClientData.TransferType.SEND;
                    int sentTotal = 0;
                    int reportSize = 4096;
                    int dataSize = 4096 - 16;

                    buffer.rewind();
                    byte[] payload = new byte[sendTotal];
                    buffer.get(payload);

                    // Drops the whole frame if the size captured at queue time no longer matches
                    // the current capture size.
                    if (width != captureWidth || height != captureHeight) {
                        Logger.error("HIDUsbDeviceClient", "sendDataAsync2 width or height not match");
                        return;
                    }

                    while(sentTotal < sendTotal) {
                        int left = sendTotal - sentTotal;
                        if (left >= dataSize)
                            left = dataSize;
                        byte[] buf = new byte[left];
                        System.arraycopy(payload, sentTotal, buf, 0, left);
                        ByteBuffer tempBuffer = ByteBuffer.allocateDirect(reportSize);

                        tempBuffer.put((byte)0x02);
                        tempBuffer.putInt(sentTotal == 0 ? sendTotal : 0);

                        if (sentTotal == 0) {
                            tempBuffer.position(8);
                            tempBuffer.putInt(width);
                            tempBuffer.putInt(height);
                        }

                        tempBuffer.position(16);
                        tempBuffer.order(ByteOrder.LITTLE_ENDIAN);
                        tempBuffer.put(buf);

                        UsbRequest request = new BulkRequest();
                        request.setClientData(new ClientData(transferType, null));
                        request.initialize(connection, outputEndpoint2);

                        // A failed queue aborts the remaining reports of this frame; handleMessage
                        // logs the exception.
                        if (!request.queue(tempBuffer, reportSize)) {
                            Logger.debug("HIDUsbDeviceClient", "Queue fail ");
                            throw new IOException("USBRequest queue fail");
                        }

                        sentTotal += left;

                        if (sentTotal >= sendTotal)
                            break;
                    }
                }

                @Override
                public void handleMessage(Message msg) {
                    if (msg.what == dataWhat) {
                        long timenow = System.currentTimeMillis();

                        int endPointSize = outputEndpoint.getMaxPacketSize();
                        ByteBuffer buffer = (ByteBuffer) msg.obj;
                        int sendTotal = buffer.remaining();
                        try {
                            sendData(endPointSize, buffer);
                        } catch (IOException e) {
                            Logger.errorWithThrowable("HIDUsbDeviceClient", "Transfer fail ", e);
                            e.printStackTrace();
                        }
                    } else if (msg.what == streamWhat) {
                        // Stream messages queued before a size change but handled after it are
                        // dropped here, because setResolution has cleared the flag.
                        if (!spsPpsReceived){
                            Logger.debug("HIDUsbDeviceClient","no sps pps yet, return MSG_QUEUEDATA_STREAM");
                            return;
                        }
                        long timenow = System.currentTimeMillis();

                        int endPointSize = outputEndpoint.getMaxPacketSize();
                        ByteBuffer buffer = (ByteBuffer) msg.obj;
                        Bundle data = msg.getData();
                        int width = 0;
                        int height = 0;
                        // Without width and height in the bundle both stay 0, and sendDataStream
                        // drops the frame unless the capture size is also 0×0.
                        if (data != null) {
                            width = data.getInt("width");
                            height = data.getInt("height");
                        }

                        int sendTotal = buffer.remaining();
                        try {
                            sendDataStream(endPointSize, buffer, width, height);
                        } catch (IOException e) {
                            Logger.errorWithThrowable("HIDUsbDeviceClient", "Transfer fail ", e);
                            e.printStackTrace();
                        }
                    }
                }
            };
            // Wakes startDeviceIo, which waits on this thread object until the handler exists.
            synchronized (this) {
                notifyAll();
            }
            Looper.loop();
        }
    }
}
