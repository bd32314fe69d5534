/*
 * Replaces the Client's transport for tests. Every outgoing buffer is unframed and parsed back
 * into a JSON-RPC message kept in sent, in send order. Test code plays the device by passing reply
 * text to receive(), which hands it to the inherited process(). isConnected always reports true,
 * and connect and disconnect do nothing.
 */
package com.teltetix.usbdisplay.api.jrpc;

import android.content.Context;

import com.thetransactioncompany.jsonrpc2.JSONRPC2Message;
import com.thetransactioncompany.jsonrpc2.JSONRPC2ParseException;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A Client whose link is the test: it keeps the JSON-RPC messages the app sends, unframed, and
 * takes the device's answers through receive().
 */
public class RecordingClient extends Client {
    /**
     * Public and mutable so tests can inspect or clear what the app sent.
     */
    public final List<JSONRPC2Message> sent = new ArrayList<>();

    public RecordingClient(Context context) {
        super(context, null);
    }

    public void receive(String json) {
        process(json);
    }

    /**
     * The last request sent with this method, or null.
     */
    public JSONRPC2Request lastRequest(String method) {
        // Scans from the newest message backward, so the latest match wins; only requests are
        // compared, so notifications and responses with the same method are passed over.
        for (int i = sent.size() - 1; i >= 0; i--) {
            if (sent.get(i) instanceof JSONRPC2Request && ((JSONRPC2Request) sent.get(i)).getMethod().equals(method)) {
                return (JSONRPC2Request) sent.get(i);
            }
        }
        return null;
    }

    @Override
    protected void sendDataToServer(ByteBuffer out) {
        // duplicate() reads the frame without moving the caller's buffer; the first four bytes are
        // a little-endian length, so 10 00 00 00 means a 16-byte JSON body follows.
        ByteBuffer frame = out.duplicate().order(ByteOrder.LITTLE_ENDIAN);
        byte[] json = new byte[frame.getInt()];
        frame.get(json);
        try {
            sent.add(JSONRPC2Message.parse(new String(json, StandardCharsets.UTF_8)));
        } catch (JSONRPC2ParseException e) {
            // A message that doesn't parse fails the test at the moment it is sent, not later at a
            // lookup.
            throw new AssertionError(e);
        }
    }

    @Override
    protected boolean isConnected() {
        return true;
    }

    @Override
    public void connect() {
    }

    @Override
    public void disconnect() {
    }
}
