// Stand-in for the Taboola SDK's classic page (see Taboola).
package com.taboola.android;

import android.content.Context;

import com.taboola.android.listeners.TBLClassicListener;

public class TBLClassicPage {
    private final String pageUrl;
    private final String pageType;

    TBLClassicPage(String pageUrl, String pageType) {
        this.pageUrl = pageUrl;
        this.pageType = pageType;
    }

    public TBLClassicUnit build(Context context, String placement, String mode, int placementType, TBLClassicListener listener) {
        TBLClassicUnit unit = new TBLClassicUnit(context);
        addUnitToPage(unit, placement, mode, placementType, listener);
        return unit;
    }

    /**
     * The listener is never stored or called, while the SDK reports fetch results through it.
     */
    public void addUnitToPage(TBLClassicUnit unit, String placement, String mode, int placementType, TBLClassicListener listener) {
        unit.setPlacement(pageUrl + "#" + pageType + "/" + placement + "/" + mode);
    }
}
