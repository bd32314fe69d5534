/*
 * Checks that ll keeps its booleans, its long and an optional ParcelFileDescriptor across a Parcel
 * round trip. It also checks that o hands its stream out only once, and that ll1.a passes its own
 * item to the tn it is given. Every check reads values back through the accessors, so what is
 * pinned down is their behaviour, not how the values are stored.
 */
package com.google.android.gms.internal.ads;

import android.os.Parcel;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class llTest {
    /**
     * Writes into a pooled Parcel, rewinds to position 0 and rebuilds through CREATOR. Without the
     * rewind, reading would start past the written data. The finally block returns the parcel to
     * the pool even if reading throws.
     */
    private static ll roundTrip(ll value) {
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            parcel.setDataPosition(0);
            return ll.CREATOR.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void parcelRoundTripKeepsEveryField() throws IOException {
        // With a null descriptor, q must come back false. The constructor's true, false,
        // 1234567890123L and true are expected back from p, r, l and s.
        ll copy = roundTrip(new ll(null, true, false, 1234567890123L, true));
        assertTrue(copy.p());
        assertFalse(copy.r());
        assertEquals(1234567890123L, copy.l());
        assertTrue(copy.s());
        assertFalse(copy.q());

        // A real pipe supplies a descriptor to write, so q is expected true after the trip.
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        ll withStream = roundTrip(new ll(pipe[0], false, true, 7L, false));
        assertTrue(withStream.q());
        assertTrue(withStream.r());
        assertEquals(7L, withStream.l());
        pipe[1].close();
    }

    @Test
    public void handsTheStreamOverOnce() throws IOException {
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        ll value = new ll(pipe[0], false, false, 0L, false);
        // AutoCloseOutputStream closes pipe[1] when the try block ends, so the reader hits end of
        // stream after the two bytes.
        try (OutputStream out = new ParcelFileDescriptor.AutoCloseOutputStream(pipe[1])) {
            out.write(new byte[]{4, 2});
        }

        InputStream in = value.o();
        assertNotNull(in);
        assertEquals(4, in.read());
        assertEquals(2, in.read());
        in.close();
        // Once o has handed the stream out, q turns false and a second call to o returns null.
        assertFalse(value.q());
        assertNull(value.o());
        // Once handed over, the descriptor is no longer written.
        assertFalse(roundTrip(value).q());
    }

    @Test
    public void ll1WritesItsItem() {
        // Records whatever a passes to x, so the test can require exactly one call with the very
        // item given to ll1.
        final List<ym> written = new ArrayList<>();
        ym item = new ym();
        new ll1(item).a(new tn() {
            @Override
            public void x(ym value) {
                written.add(value);
            }
        });
        assertEquals(1, written.size());
        assertSame(item, written.get(0));
    }
}
