package com.google.android.gms.internal.ads;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;
import android.os.Parcelable;

/**
 * Reads an ll back from the block t1.c_2 wrote: descriptor (2), primary (3), done (4),
 * timestamp (5), enabled (6); unknown fields are skipped.
 */
public final class ml implements Parcelable.Creator<ll> {
    @Override
    public ll createFromParcel(Parcel in) {
        int end = in.readInt();
        end += in.dataPosition();
        ParcelFileDescriptor descriptor = null;
        boolean primary = false;
        boolean done = false;
        long timestamp = 0L;
        boolean enabled = false;
        while (in.dataPosition() < end) {
            int id = in.readInt();
            int length = in.readInt();
            int next = in.dataPosition() + length;
            switch (id) {
                case 2:
                    descriptor = length == 0 ? null : ParcelFileDescriptor.CREATOR.createFromParcel(in);
                    break;
                case 3:
                    primary = in.readInt() != 0;
                    break;
                case 4:
                    done = in.readInt() != 0;
                    break;
                case 5:
                    timestamp = in.readLong();
                    break;
                case 6:
                    enabled = in.readInt() != 0;
                    break;
                default:
                    break;
            }
            in.setDataPosition(next);
        }
        return new ll(descriptor, primary, done, timestamp, enabled);
    }

    @Override
    public ll[] newArray(int size) {
        return new ll[size];
    }
}
