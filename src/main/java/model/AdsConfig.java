/*
 * Mirrors the ad-config answer's nesting: the outer object holds one Ads, whose two AdSlot fields
 * carry the JSON key names as they are.
 */
package model;

/**
 * The ad-config endpoint's answer: {"ads": {"home_bottom": {...}, "ota_check": {...}}}.
 */
public class AdsConfig {
    private Ads ads;

    public Ads getAds() {
        return ads;
    }

    public static class Ads {
        private AdSlot home_bottom;
        private AdSlot ota_check;

        public AdSlot getHome_bottom() {
            return home_bottom;
        }

        public AdSlot getOta_check() {
            return ota_check;
        }
    }
}
