// Stand-in for the Google Mobile Ads SDK's ResponseInfo (see AdView): no ad network answered.
package com.google.android.gms.ads;

public class ResponseInfo {
    @Override
    public String toString() {
        // Always the same fixed text, unlike the SDK's, which describes the response received.
        return "{ \"Response ID\": \"null\", \"Mediation Adapter Class Name\": \"\" }";
    }
}
