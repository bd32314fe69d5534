// Stand-in for the Taboola SDK, which is not served: pages build plain units that show nothing,
// since no Taboola server can be reached here.
package com.taboola.android;

public class Taboola {
    /**
     * Works without any Taboola.init call first, unlike the SDK.
     */
    public static TBLClassicPage getClassicPage(String pageUrl, String pageType) {
        return new TBLClassicPage(pageUrl, pageType);
    }
}
