/*
 * A fixed set of event kinds, each carrying the lowercase string that getName returns, which
 * differs from the constant's own name().
 */
package analytics;

public enum AnalyticsEvent {
    EVENT_VOICE_BUTTON("voice_button"),
    EVENT_REMIRROR("remirror"),
    EVENT_LIVE_TV("live_tv"),
    EVENT_RATING("rating"),
    EVENT_SETTING("setting"),
    EVENT_OTAVENDOR("ota_vendor");

    private final String name;

    AnalyticsEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
