// Stand-in for the Taboola SDK's classic unit (see Taboola): a view that stays empty.
package com.taboola.android;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class TBLClassicUnit extends FrameLayout {
    private String placement;

    public TBLClassicUnit(Context context) {
        super(context);
    }

    void setPlacement(String placement) {
        this.placement = placement;
    }

    public void fetchContent() {
        Log.d("TBLClassicUnit", "no Taboola server here, nothing fetched for " + placement);
    }
}
