/*
 * Declares one method, a, through which an implementer passes its content to the tn it is given.
 */
package com.google.android.gms.internal.ads;

/**
 * Something that writes itself through a tn.
 */
public interface cm {
    void a(tn writer);
}
