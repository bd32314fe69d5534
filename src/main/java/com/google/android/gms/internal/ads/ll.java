package com.google.android.gms.internal.ads;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import java.io.InputStream;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class ll extends AbstractSafeParcelable {
    public static final Parcelable.Creator<ll> CREATOR = new ml();
    private ParcelFileDescriptor fileDescriptor;
    private final boolean primary;
    private final boolean done;
    private final long timestamp;
    private final boolean enabled;

    /**
     * No descriptor, all flags false and timestamp 0.
     */
    public ll() {
        this(null, false, false, 0L, false);
    }

    /**
     * Every accessor of fileDescriptor is synchronized, so the handoff in o() cannot interleave
     * with a read.
     */
    public final synchronized long l() {
        return this.timestamp;
    }

    final synchronized ParcelFileDescriptor n() {
        return this.fileDescriptor;
    }

    /**
     * Hands the descriptor over once. After this fileDescriptor is null, later calls return null
     * and q() becomes false. Closing the returned stream closes the descriptor.
     */
    public final synchronized InputStream o() {
        if ( fileDescriptor == null ) {
            return null;
        }

        ParcelFileDescriptor.AutoCloseInputStream autoCloseInputStream =
                new ParcelFileDescriptor.AutoCloseInputStream(this.fileDescriptor);
        this.fileDescriptor = null;
        return autoCloseInputStream;
    }

    public final synchronized boolean p() {
        return this.primary;
    }

    /**
     * Not synchronized itself, but reads fileDescriptor through the synchronized n().
     */
    public final boolean q() {
        return this.n() != null;
    }

    public final synchronized boolean r() {
        return this.done;
    }

    public final synchronized boolean s() {
        return this.enabled;
    }

    public ll(ParcelFileDescriptor fileDescriptor, boolean primary, boolean done, long timestamp, boolean enabled) {
        this.fileDescriptor = fileDescriptor;
        this.primary = primary;
        this.done = done;
        this.timestamp = timestamp;
        this.enabled = enabled;
    }

    @Override // android.os.Parcelable
    public final void writeToParcel(Parcel out, int flags) {
        int i = SafeParcelWriter.beginObjectHeader(out);
        // Reads fileDescriptor through n(), so a descriptor already taken by o() is written as
        // null.
        SafeParcelWriter.writeParcelable(out, 2, this.n(), flags, false);
        SafeParcelWriter.writeBoolean(out, 3, this.p());
        SafeParcelWriter.writeBoolean(out, 4, this.r());
        SafeParcelWriter.writeLong(out, 5, this.l());
        SafeParcelWriter.writeBoolean(out, 6, this.s());
        SafeParcelWriter.finishObjectHeader(out, i);
    }
}
