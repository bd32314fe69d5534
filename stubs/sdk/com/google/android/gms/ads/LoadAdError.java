// Stand-in for the Google Mobile Ads SDK's LoadAdError (see AdView).
package com.google.android.gms.ads;

/**
 * Does not extend AdError as the SDK's LoadAdError does, so it cannot be passed where an AdError
 * is expected.
 */
public class LoadAdError {
    private final int code;
    private final String message;
    private final String domain;
    private final ResponseInfo responseInfo = new ResponseInfo();

    public LoadAdError(int code, String message, String domain) {
        this.code = code;
        this.message = message;
        this.domain = domain;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getDomain() {
        return domain;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    /**
     * No underlying error: the load failed before any request was made.
     */
    public LoadAdError getCause() {
        return null;
    }

    @Override
    public String toString() {
        return "{ \"Code\": " + code + ", \"Message\": \"" + message + "\", \"Domain\": \"" + domain + "\" }";
    }
}
