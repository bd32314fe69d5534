/*
 * Configures TLS for an AsyncHttpClient's SSL socket middleware. It uses a TLS context built on
 * the platform's default trust managers and a hostname verifier tied to the requested URL. Only
 * the passed client is changed, and the settings stay on it for later requests.
 */
package app.common;

import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import com.koushikdutta.async.http.AsyncHttpClient;

public abstract class HttpsSupport {
    public static void configureSsl(AsyncHttpClient httpClient, final URL url) {
        SSLContext sContext = null;
        TrustManager[] tm_array = null;

        try {
            // Trust managers backed by the platform's CA store
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);

            sContext = SSLContext.getInstance("TLS");

            tm_array = trustManagerFactory.getTrustManagers();

            // Null key managers mean no client certificate is offered. A null SecureRandom uses
            // the default source.
            sContext.init((KeyManager[]) null, tm_array, (SecureRandom) null);
        } catch (NoSuchAlgorithmException noSuchAlgorithmException) {
            noSuchAlgorithmException.printStackTrace();
        } catch (KeyStoreException keyStoreException) {
            keyStoreException.printStackTrace();
        } catch (KeyManagementException keyManagementException) {
            keyManagementException.printStackTrace();
        }

        // If any step above threw, sContext and tm_array are still null when they reach the
        // middleware.
        httpClient.getSSLSocketMiddleware().setSSLContext(sContext);
        httpClient.getSSLSocketMiddleware().setTrustManagers(tm_array);
        httpClient.getSSLSocketMiddleware().setHostnameVerifier(new HostnameVerifier() {
            // Only the requested host is accepted, and its certificate must match the host name
            public boolean verify(String hostname, SSLSession session) {
                boolean ok = true;

                // This is a substring test on url.getHost(). A handshake name found inside it goes
                // on to the platform verifier, which checks it against the certificate. Any other
                // name is rejected.
                if (url.getHost().contains(hostname)) {
                    ok = HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                } else {
                    ok = false;
                }

                return ok;
            }
        });
    }
}
