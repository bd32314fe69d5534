/*
 * Connects to a USB accessory and exchanges length-prefixed messages with it over the accessory's
 * single file descriptor. connect must run first: it opens the accessory, starts a Looper-backed
 * writer thread and waits until that thread's handler exists, then wraps the descriptor in input
 * and output channels. A reader thread then loops: it reads a header into the inherited header
 * buffer, takes an int length, reads that many body bytes and passes the decoded string to
 * process. disconnect closes the descriptor and nulls the accessory, which the reader loop checks.
 * It then quits the writer looper and waits up to 3 s for it.
 */
package com.teltetix.usbdisplay.api.jrpc;

import android.content.Context;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import app.util.Logger;

public class AccessoryClient extends Client {

    /**
     * Message code that the writer handler acts on; it ignores messages with any other code.
     */
    private int dataWhat = 1001;
    private UsbAccessory accessory;
    private ParcelFileDescriptor accessoryFd;
    private FileChannel inputChannel, outputChannel;
    private AccessoryWriterThread writerThread;

    /**
     * If openAccessory returns null, this only logs; no thread or channel is created. A writer
     * thread left from an earlier call is reused.
     */
    private void openAccessoryAndStart() {
        UsbManager usbMgr = (UsbManager)mContext.getSystemService(Context.USB_SERVICE);

        accessoryFd = usbMgr.openAccessory(accessory);
        if (accessoryFd != null) {

            if (writerThread == null) {
                writerThread = new AccessoryWriterThread();
                writerThread.start();
            }
            try {
                // The writer thread's run() publishes handler and then calls notifyAll on the same
                // object, so this loop wakes and rechecks. If the wait is interrupted, setup
                // continues even though handler may still be null.
                synchronized (writerThread) {
                    while (writerThread.handler == null) writerThread.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            FileDescriptor fileDescriptor = accessoryFd.getFileDescriptor();
            // Both channels wrap the same descriptor, so closing accessoryFd in disconnect affects
            // reading and writing together.
            inputChannel= new FileInputStream(fileDescriptor).getChannel();
            outputChannel = new FileOutputStream(fileDescriptor).getChannel();
            Logger.debug("Pigeon", "accessory opened");

            // Runs only after both channels are assigned.
            pingServer();

            Thread io = new Thread() {
                private boolean failed = false;
                @Override
                public void run() {
                    int ret = 0;
                    // Stops when the stream ends, when disconnect has nulled accessory (checked
                    // between messages), or after an IOException sets failed.
                    while (ret >= 0 && accessory != null && failed == false) {
                        try {
                            mRespHeaderBuffer.clear();

                            ret = inputChannel.read(mRespHeaderBuffer);
                            if (ret < 0) {
                                break;
                            }
                            mRespHeaderBuffer.rewind();
                            int dataLength = mRespHeaderBuffer.getInt();
                            Logger.debug("Pigeon", "dataLength " + dataLength);
                            // A negative length is logged and skipped, and the next header is read
                            // without consuming any body.
                            if (dataLength < 0) {
                                Logger.error("Pigeon", "invalid dataLength " + dataLength);
                                continue;
                            }

                            // Allocates at least 512 bytes, so a zero or small length still gets a
                            // usable buffer. For example, dataLength 100 gets 512 bytes and
                            // dataLength 2000 gets 2000 bytes.
                            ByteBuffer bodyBuffer = ByteBuffer.allocate(Math.max(512, dataLength));
                            int bodyRead = inputChannel.read(bodyBuffer);
                            // A body longer than one transfer comes in more reads.
                            while (bodyRead >= 0 && bodyBuffer.position() < dataLength) {
                                bodyRead = inputChannel.read(bodyBuffer);
                            }
                            Logger.debug("Pigeon", "bodyLength " + bodyBuffer.position());
                            if (bodyRead < 0) {
                                break;
                            }
                            // Decodes exactly dataLength bytes with the default charset. With the
                            // 512-byte minimum, any bytes read past dataLength are dropped from
                            // this message.
                            String s = new String(bodyBuffer.array(), 0, dataLength);
                            Logger.debug("Pigeon", "message " + s);
                            process(s);

                        } catch (IOException e) {
                            // After an exception the loop ends, and handleException runs once for
                            // this reader thread.
                            failed = true;
                            handleException(e);
                            Logger.errorWithThrowable("Pigeon", "read fail", e);
                        }
                    }
                }
            };

            io.start();
        } else {
            Logger.debug("Pigeon", "accessory open fail");
        }
    }


    public AccessoryClient(Context context, ConfigListener listener, UsbAccessory accessory) {
        super(context, listener);
        this.accessory = accessory;
    }

    @Override
    public void connect() {
        openAccessoryAndStart();
    }

    @Override
    public void disconnect() {

        // A close error is ignored, and the finally block resets every field whether or not close
        // threw.
        try {
            if (accessoryFd != null) accessoryFd.close();
        } catch(IOException e) {}
        finally {
            accessoryFd = null;
            accessory = null;
            // Clears the inherited flags, so the next connect starts from the unpinged state.
            mIsPinged = false;
            mIsVideoFormatSent = false;
            inputChannel = null;
            outputChannel = null;

        }

        if (writerThread != null) {
            writerThread.stopLooper();
            try {
                // Waits at most 3000 ms, then drops the reference whether or not the thread has
                // finished.
                writerThread.join(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            writerThread = null;
        }
    }

    @Override
    protected boolean isConnected() {
        return accessoryFd != null;
    }

    @Override
    protected void sendDataToServer(ByteBuffer buffer) throws IOException {
        while(buffer.hasRemaining()) {
            if (outputChannel != null) {
                outputChannel.write(buffer);
            }
        }
    }

    private class AccessoryWriterThread extends Thread {
        private Handler handler;
        private Looper looper;

        public void stopLooper() {
            if (looper != null)
                looper.quit();
        }

        @Override
        public void run() {
            Looper.prepare();
            // The writer thread runs at urgent-display priority.
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
            looper = Looper.myLooper();

            handler = new Handler(looper) {


                public void writeBuffer(ByteBuffer buffer) throws IOException {
                    while(buffer.hasRemaining()) {
                        if (outputChannel != null) {
                            outputChannel.write(buffer);
                        }
                    }
                }

                @Override
                public void handleMessage(Message msg) {
                    // Writes the ByteBuffer from msg.obj until it is fully consumed. An
                    // IOException is logged and that message is lost.
                    if (msg.what == dataWhat) {
                        long timenow = System.currentTimeMillis();

                        ByteBuffer buffer = (ByteBuffer) msg.obj;
                        int sendTotal = buffer.remaining();
                        try {
                            writeBuffer(buffer);
                        } catch (IOException e) {
                            Logger.errorWithThrowable("Pigeon", "Transfer fail ", e);
                            e.printStackTrace();
                        }
                    }
                }
            };
            // Wakes openAccessoryAndStart, which waits on this thread object until handler is set.
            synchronized (this) {
                notifyAll();
            }
            // Dispatches messages until stopLooper quits this looper.
            Looper.loop();
        }
    }
}
