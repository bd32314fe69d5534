package t1;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Writes a parcelable as a block of fields: the block starts with its byte length, and each field
 * is its id, its byte length and its value, so a reader can skip fields it does not know. A null
 * parcelable written with writeNull is a field of length 0.
 */
public abstract class c_2 {
    /**
     * Begins a block and returns the position that b() needs to end it.
     */
    public static int a(Parcel out) {
        int start = out.dataPosition();
        out.writeInt(0);
        return start;
    }

    /**
     * Ends the block begun at start by writing its length.
     */
    public static void b(Parcel out, int start) {
        patchLength(out, start);
    }

    public static void c(Parcel out, int id, boolean value) {
        out.writeInt(id);
        out.writeInt(4);
        out.writeInt(value ? 1 : 0);
    }

    public static void n(Parcel out, int id, long value) {
        out.writeInt(id);
        out.writeInt(8);
        out.writeLong(value);
    }

    public static void p(Parcel out, int id, Parcelable value, int flags, boolean writeNull) {
        if (value == null) {
            if (writeNull) {
                out.writeInt(id);
                out.writeInt(0);
            }
            return;
        }
        out.writeInt(id);
        int start = out.dataPosition();
        out.writeInt(0);
        value.writeToParcel(out, flags);
        patchLength(out, start);
    }

    private static void patchLength(Parcel out, int start) {
        int end = out.dataPosition();
        out.setDataPosition(start);
        out.writeInt(end - start - 4);
        out.setDataPosition(end);
    }
}
