/*
 * Empty abstract base type that declares no members and holds no state.
 */
package com.teltetix.usbdisplay.api.jrpc;

public abstract class JsonRpcTransport {
}
