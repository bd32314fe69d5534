/*
 * Parcelable creator for ll. createFromParcel walks a SafeParcel object field by field and keeps
 * the defaults (null, false, 0) for any field that is absent, then builds the ll from the five
 * values. Field order in the parcel does not matter, since each header names its own field.
 */
package com.google.android.gms.internal.ads;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads an ll back from what its writeToParcel wrote: descriptor (2), primary (3), done (4),
 * timestamp (5), enabled (6); unknown fields are skipped.
 */
public final class ml implements Parcelable.Creator<ll> {
    @Override
    public ll createFromParcel(Parcel in) {
        // Gives the end position of this object's payload, and the loop stops there so that fields
        // of whatever follows in the parcel are not consumed.
        int end = SafeParcelReader.validateObjectHeader(in);
        ParcelFileDescriptor descriptor = null;
        boolean primary = false;
        boolean done = false;
        long timestamp = 0L;
        boolean enabled = false;
        // Each pass reads one header carrying the field id and size, then dispatches on the id. A
        // repeated id overwrites the earlier value.
        while (in.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(in);
            switch (SafeParcelReader.getFieldId(header)) {
                case 2:
                    descriptor = SafeParcelReader.createParcelable(in, header, ParcelFileDescriptor.CREATOR);
                    break;
                case 3:
                    primary = SafeParcelReader.readBoolean(in, header);
                    break;
                case 4:
                    done = SafeParcelReader.readBoolean(in, header);
                    break;
                case 5:
                    timestamp = SafeParcelReader.readLong(in, header);
                    break;
                case 6:
                    enabled = SafeParcelReader.readBoolean(in, header);
                    break;
                default:
                    // Skipping by the size in the header keeps the position aligned for the next
                    // field.
                    SafeParcelReader.skipUnknownField(in, header);
                    break;
            }
        }
        // Checks that reading landed exactly on end and fails otherwise, so a payload that overran
        // its own length is not accepted.
        SafeParcelReader.ensureAtEnd(in, end);
        return new ll(descriptor, primary, done, timestamp, enabled);
    }

    @Override
    public ll[] newArray(int size) {
        return new ll[size];
    }
}
