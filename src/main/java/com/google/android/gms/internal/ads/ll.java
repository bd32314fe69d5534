package com.google.android.gms.internal.ads;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import java.io.InputStream;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class ll extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ll> CREATOR = new ml();
    private ParcelFileDescriptor j;
    private final boolean k;
    private final boolean l;
    private final long m;
    private final boolean n;

    /**
     * No descriptor, all flags false and timestamp 0.
     */
    public ll() {
        this(null, false, false, 0L, false);
    }

    /**
     * Every accessor of j is synchronized, so the handoff in o() cannot interleave with a read.
     */
    public final synchronized long l() {
        return this.m;
    }

    final synchronized ParcelFileDescriptor n() {
        return this.j;
    }

    /**
     * Hands the descriptor over once. After this j is null, later calls return null and q()
     * becomes false. Closing the returned stream closes the descriptor.
     */
    public final synchronized InputStream o() {
        if ( j == null ) {
            return null;
        }

        ParcelFileDescriptor.AutoCloseInputStream autoCloseInputStream =
                new ParcelFileDescriptor.AutoCloseInputStream(this.j);
        this.j = null;
        return autoCloseInputStream;
    }

    public final synchronized boolean p() {
        return this.k;
    }

    /**
     * Not synchronized itself, but reads j through the synchronized n().
     */
    public final boolean q() {
        return this.n() != null;
    }

    public final synchronized boolean r() {
        return this.l;
    }

    public final synchronized boolean s() {
        return this.n;
    }

    public ll(ParcelFileDescriptor fileDescriptor, boolean primary, boolean done, long timestamp, boolean enabled) {
        this.j = fileDescriptor;
        this.k = primary;
        this.l = done;
        this.m = timestamp;
        this.n = enabled;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel out, int flags) {
        int i = SafeParcelWriter.beginObjectHeader(out);
        // Reads j through n(), so a descriptor already taken by o() is written as null.
        SafeParcelWriter.writeParcelable(out, 2, this.n(), flags, false);
        SafeParcelWriter.writeBoolean(out, 3, this.p());
        SafeParcelWriter.writeBoolean(out, 4, this.r());
        SafeParcelWriter.writeLong(out, 5, this.l());
        SafeParcelWriter.writeBoolean(out, 6, this.s());
        SafeParcelWriter.finishObjectHeader(out, i);
    }
}
