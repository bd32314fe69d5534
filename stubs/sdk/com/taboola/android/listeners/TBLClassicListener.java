// Stand-in for the Taboola SDK's unit listener (see Taboola).
package com.taboola.android.listeners;

/**
 * Has only onItemClick, while the SDK's listener also has onAdReceiveSuccess and onAdReceiveFail.
 */
public abstract class TBLClassicListener {
    /**
     * True lets the SDK open the clicked item itself.
     */
    public boolean onItemClick(String placementName, String itemId, String clickUrl, boolean isOrganic, String customData) {
        return true;
    }
}
