/*
 * Holds one ad slot's two settings: whether it shows an ad, and its provider.
 */
package model;

/**
 * One ad slot: whether it shows an ad, and from which provider ("admob" or "taboola").
 */
public class AdSlot {
    private boolean need;
    private String provider;

    public boolean isNeed() {
        return need;
    }

    public String getProvider() {
        return provider;
    }
}
