/*
 * Talks to a USB device through one vendor-specific interface, writing outgoing buffers from a
 * dedicated looper thread and reading length-prefixed messages on a second thread. connect()
 * claims the interface, starts SendThread and waits until its Handler exists, then finds the bulk
 * endpoints, pings the server and starts the reader. The reader queues a 4-byte header read, then
 * a body read of the length that header gives, and hands each body to process() before asking for
 * the next header. Outgoing data goes from sendDataToServer through a Handler message to
 * sendInChunks, and both threads share the connection and endpoint fields that disconnect()
 * clears.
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
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.widget.Toast;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.util.Logger;
import usb.BulkRequest;
import usb.ClientData;

public class UsbDeviceClient extends Client {
	private static final String TAG = "UsbDeviceClient";
	private UsbDevice usbDevice;
	private final UsbManager usbManager;
	private UsbInterface usbInterface;
	private SendThread workerThread;
	/**
	 * Message.what tag shared by sendDataToServer and handleMessage; messages with any other tag
	 * are ignored by the send thread.
	 */
	private int messageWhat = 1001;
	/**
	 * Non-null only after the interface was claimed; isConnected() reports on it, and both threads
	 * queue requests on it.
	 */
	private UsbDeviceConnection connection;
	private UsbEndpoint inputEndpoint;
	private UsbEndpoint outputEndpoint;
	/**
	 * Picks the first interface whose class is vendor-specific with subclass 255 and protocol 0,
	 * then opens it and claims it with force, so a kernel driver holding it is detached. Without
	 * permission it only shows a toast; if open or claim fails, connection stays null and
	 * startCommunication logs the failure.
	 */
	private void claimDevice() {
		if (usbDevice == null) return;
		
		for (int i=0; i<usbDevice.getInterfaceCount(); i++) {
			UsbInterface intf = usbDevice.getInterface(i);
			Logger.debug(TAG, i + " " + intf);
			if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_VENDOR_SPEC &&
					intf.getInterfaceSubclass() == 255 &&
					intf.getInterfaceProtocol() == 0) {
				usbInterface = intf;
				break;
			}
		}
		if (usbInterface != null) {
			if (usbManager.hasPermission(usbDevice)) {
				UsbDeviceConnection tmpConn = usbManager.openDevice(usbDevice);

				if (tmpConn == null) {
					return;
				}

				if (tmpConn.claimInterface(usbInterface, true)) {
					connection = tmpConn;
				} else {
					// A connection whose claim was refused is closed here, so only a claimed
					// connection is ever kept.
					tmpConn.close();
				}
			} else {
				Toast.makeText(mContext, "No permission", Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Keeps the last bulk OUT and the last bulk IN endpoint of the claimed interface and skips
	 * other transfer types; a missing endpoint is only logged, so either field can stay null.
	 */
	private void findEndpoints(UsbInterface intf) {
		for (int i=0; i<usbInterface.getEndpointCount(); i++) {
			UsbEndpoint endpoint = usbInterface.getEndpoint(i);
			if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
				if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
					Logger.debug(TAG, " outputEndPoint " + i);
					outputEndpoint = endpoint;
				} else {
					Logger.debug(TAG, " inputEndPoint " + i);
					inputEndpoint = endpoint;
				}
			}
		}
		if (outputEndpoint == null)
			Logger.debug(TAG, " no outputEndPoint");
		if (inputEndpoint == null) 
			Logger.debug(TAG, " no inputEndPoint");
	}

	/**
	 * Ordering: the send thread's Handler must exist before pingServer runs, so that
	 * sendDataToServer, which posts to that Handler, has a target from then on.
	 */
	private void startCommunication() {
		claimDevice();
		
		// A repeated connect() reuses the running send thread instead of starting another.
		if (workerThread == null) {
			workerThread = new SendThread();
			workerThread.start();
		}

		//wait sender thread started.
		try {
			// The worker calls notifyAll on itself after creating its Handler; looping on
			// getHandler() covers a notify that came before this wait, and spurious wakeups. On
			// interrupt the wait ends and the Handler may still be null.
			synchronized (workerThread) {
				while (workerThread.getHandler() == null) {
					workerThread.wait();
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

		// Reading starts only when claimDevice produced both an interface and a connection.
		if (usbInterface != null && connection != null) {
			findEndpoints(usbInterface);
			Logger.debug(TAG, "usbdevice opened");
			pingServer();
			// Exactly one read (header or body) is queued at a time, and each completion queues
			// the next, so requestWait returns either that read or a finished send request.
			new Thread() {
				// Set on any IOException; the loop then ends after handleException has been told.
				private boolean stopped = false;

				// Queues a read of the 4-byte header that carries the body length.
				private void queryHead() throws IOException {
					Logger.debug(TAG, "queryHead");
					UsbRequest request = new BulkRequest();
					request.initialize(connection, inputEndpoint);
					ByteBuffer buffer = ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN);
					request.setClientData(new ClientData(ClientData.TransferType.HEAD, buffer));
					if (!request.queue(buffer, buffer.remaining())) {
						Logger.error(TAG, "Error queueing request header.");
						throw new IOException("Error queueing request header.");
					}
				}

				private void handleHead(ClientData data) throws IOException {
					String msg;
					// A completed transfer leaves the buffer position at the number of bytes
					// received; zero goes straight to a new header read. Example: bytes 10 00 00
					// 00 read little-endian give datalength 16, so a 16-byte body read is queued.
					int ret = data.buffer.position();
					if (ret == 0) {
						msg = "no valid header data : ret " + ret;
					} else {
						data.buffer.rewind();
						int datalength = data.buffer.getInt();
						if (datalength < 0) {
							Logger.error(TAG, "Invalid body length " + datalength);
							throw new IOException("Invalid body length " + datalength);
						}
						if (datalength != 0) {
							UsbRequest request = new BulkRequest();
							request.initialize(connection, inputEndpoint);
							ByteBuffer buffer = ByteBuffer.allocate(datalength).order(ByteOrder.LITTLE_ENDIAN);
							request.setClientData(new ClientData(ClientData.TransferType.BODY, buffer));
							if (!request.queue(buffer, buffer.remaining())) {
								Logger.error(TAG, "Null response when request");
								throw new IOException("Error queueing request body.");
							}
							// No header read here; the body's completion in run() queues it.
							return;
						} else {
							msg = "no valid data : datalength "+ datalength;
						}
					}
					Logger.debug(TAG,msg);
					// Nothing to read for this message, so the next header is asked for at once.
					queryHead();
				}

				@Override
				public void run() {
					try {
						// If even the first header cannot be queued, the thread ends before
						// entering the loop.
						queryHead();
					} catch (IOException e) {
						stopped = true;
						handleException(e);
						return;
					}
					while(usbDevice != null && !stopped) {
						try {
							// Blocks until any request on this connection completes, including
							// sends queued by SendThread; null is treated as fatal.
							UsbRequest response = connection.requestWait();
							if (response == null) {
								Logger.debug(TAG,"Null response when request");
								throw new IOException("Null response when request");
							}
							ClientData data = (ClientData)response.getClientData();
							// A request without client data is skipped and the loop waits for the
							// next completion.
							if (data == null) {
								Logger.debug(TAG,"msg null, should not happened");
								continue;
							}
							// Send completions only need draining here; their bytes were already
							// handed to the device.
							if (data.transferType == ClientData.TransferType.SEND) {
								// completed outgoing transfers need no handling
							} else if (data.transferType == ClientData.TransferType.HEAD) {
								handleHead(data);
							} else if (data.transferType == ClientData.TransferType.BODY) {
								data.buffer.rewind();
								// After rewind, remaining() spans from index 0 to the limit; the
								// bytes are decoded with the platform default charset.
								String message = new String(data.buffer.array(), 0, data.buffer.remaining());
								Logger.debug(TAG,"message " + message);
								process(message);
								// The next header is queued only after process() returns, so
								// messages are handled one at a time in arrival order.
								queryHead();
							} else {
								Logger.debug(TAG,"unhandled message ");
							}
						} catch (IOException e) {
							stopped = true;
							handleException(e);
							Logger.errorWithThrowable(TAG, "read fail", e);
						}
					}
				}
			}.start();
		} else {
			Logger.error(TAG,"usbdevice open fail");
		}
	}

	/**
	 * Returns null before the send thread exists and after disconnect().
	 */
	protected Handler getWorkerHandler() {
	    if (workerThread != null)
	        return workerThread.getHandler();
	    else
	        return null;
	}

	/**
	 * Only looks up the UsbManager; nothing is opened until connect().
	 */
	public UsbDeviceClient(Context context, ConfigListener configListener, UsbDevice device) {
		super(context, configListener);
		usbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
		usbDevice = device;
	}

	@Override
	public void connect() {
		startCommunication();
	}

	/**
	 * Closes the connection first, then quits the send looper and waits up to 3000 ms for it.
	 * Clearing usbDevice also makes the reader loop's condition false, and the ping and
	 * video-format flags reset so a later session starts over.
	 */
	@Override
	public void disconnect() {
		if (connection != null) {
			connection.close();
		}
		if (workerThread != null) {
			workerThread.stopLooper();
			try {
				workerThread.join(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			workerThread = null;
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
		// A duplicate is posted so the caller's position and limit stay untouched; it shares
		// content with the original.
		getWorkerHandler().obtainMessage(messageWhat, buffer.duplicate().order(ByteOrder.LITTLE_ENDIAN)).sendToTarget();
	}

	/**
	 * Looper thread owning the Handler for outgoing buffers; one Looper handles one message at a
	 * time, so sends never overlap. It runs at urgent-display priority.
	 */
	private class SendThread extends Thread {
        protected Handler getHandler() {
            return handler;
        }

        private Handler handler;
        private Looper looper;

        /**
         * Does nothing if run() has not set looper yet; quit drops messages still waiting.
         */
        public void stopLooper() {
            if (looper != null) {
                looper.quit();
            }
        }

        @Override
        public void run() {
            Looper.prepare();
            Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_DISPLAY);
            looper = Looper.myLooper();
            handler = new Handler(looper) {
                // Counts remaining() from the current position, rewinds, then copies that many
                // bytes from index 0, which is the whole content for a buffer at position 0. With
                // maxPacketSize 512 and 1300 bytes it queues requests of 512, 512 and 276 bytes,
                // each on its own copy, without waiting; their completions surface in the reader's
                // requestWait.
                private void sendInChunks(int maxPacketSize, ByteBuffer buffer) throws IOException {
                    int remaining = buffer.remaining();
                    ClientData.TransferType transferType = ClientData.TransferType.SEND;
                    buffer.rewind();
                    byte[] receivedData = new byte[remaining];
                    buffer.get(receivedData);
                    int offset = 0;
                    while (offset < remaining) {

                        int newSize = remaining - offset;
                        if (newSize >= maxPacketSize)
                            newSize = maxPacketSize;
                        byte[] sendSizeData = new byte[newSize];
                        System.arraycopy(receivedData, offset, sendSizeData, 0, newSize);

                        ByteBuffer msg = ByteBuffer.wrap(sendSizeData).order(ByteOrder.LITTLE_ENDIAN);

                        UsbRequest request = new BulkRequest();
                        // SEND client data with no buffer lets the reader recognise and skip this
                        // completion.
                        request.setClientData(new ClientData(transferType, null));
                        request.initialize(connection, outputEndpoint);
                        if (!request.queue(msg, newSize)) {
                            Logger.debug(TAG, "Queue fail ");
                            // Chunks queued before the failure stay queued.
                            throw new IOException("USBRequest queue fail");
                        }

                        offset += newSize;

                        if (offset >= remaining)
                            break;
                    }
                }

                @Override
                public void handleMessage(Message msg) {
                    // Transfer errors are only logged here and are not passed to handleException.
                    if (msg.what == messageWhat) {
                        System.currentTimeMillis();
                        int maxPacketSize = outputEndpoint.getMaxPacketSize();
                        ByteBuffer data = (ByteBuffer) msg.obj;
                        data.remaining();
                        try {
                            sendInChunks(maxPacketSize, data);
                        } catch (IOException e) {
                            Logger.errorWithThrowable(TAG, "Transfer fail ", e);
                            e.printStackTrace();
                        }
                    }
                }
            };
			// Wakes startCommunication, which waits on this thread object until getHandler() is
			// non-null.
			synchronized (this) {
            	notifyAll();
			}
            // Processes messages until stopLooper quits it.
            Looper.loop();
        }
    }
}
