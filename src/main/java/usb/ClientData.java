/*
 * Pairs a transfer's kind with the buffer it used; both fields are final, so one instance
 * describes exactly one queued request.
 */
package usb;

import java.nio.ByteBuffer;

/**
 * Attached to each queued UsbRequest so the reader knows, when the request completes, what the
 * transfer was and where its bytes went.
 */
public class ClientData {
    public enum TransferType {
        SEND,
        HEAD,
        BODY
    }

    public final TransferType transferType;
    public final ByteBuffer buffer;

    public ClientData(TransferType transferType, ByteBuffer buffer) {
        this.transferType = transferType;
        this.buffer = buffer;
    }
}
