package t1;

import android.os.Parcelable;

/**
 * Base of the parcelables written field by field with c_2; none carries file descriptors
 * in its contents flags.
 */
public abstract class a_2 implements Parcelable {
    @Override
    public final int describeContents() {
        return 0;
    }
}
