// Stand-in for the Google Mobile Ads SDK's AdView: no ad server can be reached here, so every
// load ends in a failed load, reported later on the main looper, as the real view reports it.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * loadAd never checks that a unit id and size were set, while the SDK's AdView throws
     * IllegalStateException when they are missing.
     */
    public void setAdUnitId(String adUnitId) {
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdListener(AdListener listener) {
        adListener = listener;
    }

    /**
     * The listener is read when the failure is delivered, so one set right after this call hears it.
     */
    public void loadAd(AdRequest request) {
        mainHandler.post(() -> {
            if (adListener != null) {
                adListener.onAdFailedToLoad(new LoadAdError(AdRequest.ERROR_CODE_NETWORK_ERROR,
                        "No ad server in this build", "com.google.android.gms.ads"));
            }
        });
    }

    public void pause() {
    }

    public void destroy() {
        mainHandler.removeCallbacksAndMessages(null);
        adListener = null;
    }
}
