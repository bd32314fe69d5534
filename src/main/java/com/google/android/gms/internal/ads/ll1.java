/*
 * Keeps the ym it was built with and hands it to the given tn's x().
 */
package com.google.android.gms.internal.ads;

public final class ll1 implements cm {
    public final ym a;

    @Override // com.google.android.gms.internal.ads.cm
    public final void a(tn writer) {
        writer.x(a);
    }

    public ll1(ym item) {
        this.a = item;
    }
}
