/*
 * Receiving side of cm.a: its one method, x, accepts each ym item passed in.
 */
package com.google.android.gms.internal.ads;

/**
 * Takes the items a cm writes.
 */
public interface tn {
    void x(ym item);
}
