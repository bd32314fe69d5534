package com.google.android.gms.internal.ads;

/**
 * An item a cm hands to a tn.
 */
public class ym {
}
