/*
 * Fetches an ad configuration over HTTP and decides whether an ad may be shown. load builds a GET
 * URL from the ad endpoint plus the OS, package, app version, device id and locale country. It
 * sets up TLS on the default client when the scheme is HTTPS, then hands the parsed AdsConfig or a
 * failure to the AdConfigCallback. shouldShowAd only reads two timestamps kept by CaptureDebug and
 * does not depend on load.
 */
package app.common;

import android.content.Context;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Locale;

import app.util.SystemInfo;
import app.util.DeviceIdUtils;
import app.util.Logger;
import model.AdsConfig;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;

import org.json.JSONObject;

public abstract class AdConfigLoader {
    private static final String TAG = "b";

    public static void load(Context context, final AdConfigCallback callback) {
        String url = ServerUrls.getAdUrl(context) +
                "?os=android" +
                "&app_id=" + context.getPackageName() +
                "&app_version=" + SystemInfo.getAppVersion(context) +
                "&device_unique_id=" + DeviceIdUtils.getUniqueId(context) +
                "&country_code=" + Locale.getDefault().getCountry();

        AsyncHttpClient httpClient = AsyncHttpClient.getDefaultInstance();

        try {
            URL httpsUrl = new URL(url);

            // toUpperCase lets "https" match in any letter case. If the URL is malformed, the TLS
            // setup is skipped and the code below still runs.
            if (httpsUrl.getProtocol().toUpperCase().equals("HTTPS") ) {
                HttpsSupport.configureSsl(httpClient, httpsUrl);
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        AsyncHttpGet httpRequest = new AsyncHttpGet(url);
        // getDefaultInstance hands back the shared default client, which is the same one passed to
        // configureSsl above.
        AsyncHttpClient.getDefaultInstance()
                .executeJSONObject(httpRequest, new AsyncHttpClient.JSONObjectCallback() {
                    @Override
                    public void onCompleted(Exception e, AsyncHttpResponse httpResponse, JSONObject jsonObject) {
                        // Any completion without a parsed JSON object ends in onAdFailed, whatever
                        // e holds.
                        if (jsonObject == null) {
                            Logger.error(TAG, "No valid AD result!!");
                            callback.onAdFailed();
                            return;
                        }

                        // The org.json object is turned back into text so Gson can map it onto
                        // AdsConfig. Only a JSON syntax error is caught here.
                        try {
                            AdsConfig adsConfig = new Gson().fromJson(jsonObject.toString(), AdsConfig.class);
                            callback.onAdLoaded(adsConfig);
                        } catch (JsonSyntaxException parseException) {
                            Logger.errorWithThrowable(TAG, "Error parsing AD result!!", parseException);

                            callback.onAdFailed();
                        }
                    }
                });
    }

    public static boolean shouldShowAd(Context context) {
        Date now = new Date();
        long lastTime = CaptureDebug.getLastOtaLaunchTime(context);
        long skipTime = CaptureDebug.getDontCheckOtaTime(context);

        // Integer division truncates, so 12h59m counts as 12 and the check needs at least 13 whole
        // hours. Example: a last launch 14 hours ago and a skip time exactly 3 days ago give 14 >
        // 12 and 3 >= 3, so the method returns true. Unset preferences read as 0, so both spans
        // are measured from the epoch and pass.
        int hours = (int) ((now.getTime() - lastTime) / (1000 * 60 * 60));
        int futureDays = (int)((now.getTime() - skipTime)/(1000 * 60 * 60 * 24));

        return hours > 12 && futureDays >= 3;
    }

    /**
     * Once the response is handled, load ends in one of these two calls.
     */
    public interface AdConfigCallback {
        void onAdLoaded(AdsConfig adsConfig);
        void onAdFailed();
    }
}
