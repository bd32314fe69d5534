/*
 * Drives QRScannerActivity under Robolectric, which has no camera. start builds the activity and
 * waits for the failed camera open to settle. scan pushes decoded text straight into the scanner's
 * callback. The shadowed WifiManager, a network broadcast and the main looper's clock stand in for
 * the network. The tests follow a code from decoding to a saved network configuration, and then to
 * one of four outcomes: a result on connection, a failure view, a cancel when permission is
 * denied, or an error dialog when the join wait runs out. QrPayloadParser is checked separately
 * against escaped WIFI payloads.
 */
package com.teltetix.amlib.qrconnect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import app.res.IdRes;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import support.QrPayloadParser;

@RunWith(RobolectricTestRunner.class)
public class QRScannerActivityTest {
    private Application app;
    private WifiManager wifiManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        wifiManager = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * When granted is false, neither permission is granted, so setup leads to a permission
     * request.
     */
    private QRScannerActivity start(boolean granted) {
        if (granted) {
            shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.CAMERA);
        }
        Intent intent = new Intent(app, QRScannerActivity.class);
        // setup takes the activity through create, start, resume and on to visible, in that order.
        QRScannerActivity activity = Robolectric.buildActivity(QRScannerActivity.class, intent).setup().get();
        // Robolectric has no camera: onResume's open fails on the scanner's camera thread, which
        // posts the error, and the view pauses itself. Wait for that so it cannot land mid-test.
        BarcodeView view = ((DecoratedBarcodeView) activity.findViewById(IdRes.barcodeScanner)).getBarcodeView();
        // At most 500 rounds of 10 ms, about five seconds of real time. Each round runs the main
        // looper so the posted camera error gets handled, and the assertion below fails if the
        // camera instance never clears.
        for (int i = 0; i < 500 && view.getCameraInstance() != null; i++) {
            SystemClock.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(view.getCameraInstance());
        return activity;
    }

    /**
     * Delivers a decoded code to the callback the activity gave decodeSingle. BarcodeView has no
     * public way to reach it, so its field is read.
     */
    private void scan(Activity activity, String text) {
        DecoratedBarcodeView scanner = activity.findViewById(IdRes.barcodeScanner);
        // The field is read by its name "callback", so a renamed field in BarcodeView makes
        // getField fail before any scan is delivered.
        BarcodeCallback callback = ReflectionHelpers.getField(scanner.getBarcodeView(), "callback");
        callback.barcodeResult(new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null));
        // Running the main looper here lets anything the callback posted finish, so the views can
        // be checked as soon as scan returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void validCodeJoinsNetworkAndReturnsItsName() {
        QRScannerActivity activity = start(true);
        // In this payload, \; and \: escape the separators, so the name is home;net and the key is
        // pa:ss.
        scan(activity, "WIFI:T:WPA;S:home\\;net;P:pa\\:ss;;");

        WifiConfiguration added = wifiManager.getConfiguredNetworks().get(0);
        // WifiConfiguration holds plain-text SSID and preSharedKey values inside double quotes,
        // hence the quoted expectations.
        assertEquals("\"home;net\"", added.SSID);
        assertEquals("\"pa:ss\"", added.preSharedKey);
        // The first element of getLastEnabledNetwork is a network id, so this proves the saved
        // configuration is the one that was enabled.
        assertEquals(added.networkId, (int) shadowOf(wifiManager).getLastEnabledNetwork().first);

        // The connection info carries the unquoted scanned name. The broadcast reports a connected
        // Wi-Fi network, and running the looper lets registered receivers handle it.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("home;net");
        shadowOf(wifiManager).setConnectionInfo(info);
        NetworkInfo connected = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_NETWORK_INFO, connected));
        shadowOf(Looper.getMainLooper()).idle();

        // actionButton returns RESULT_OK with the network name under qrcode.result.key, then
        // finishes the activity.
        activity.findViewById(IdRes.actionButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("home;net", shadowOf(activity).getResultIntent().getStringExtra("qrcode.result.key"));
        assertTrue(activity.isFinishing());

        // Connected in time, so the wait runs out without a failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(new QrCustomConfig(null).getTimeout() + 1));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    /** Decodes a generated code with the decoder the scanner would use on camera frames. */
    private static Result decode(Activity activity, BarcodeFormat format, String text) throws WriterException {
        // The encode is asked for 400 by 200, but width and height are read back from the matrix
        // rather than assumed.
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, 400, 200);
        int width = matrix.getWidth();
        int[] pixels = new int[width * matrix.getHeight()];
        for (int i = 0; i < pixels.length; i++) {
            // Pixels are in row-major order: index i is column i % width of row i / width, with
            // set cells opaque black and the rest opaque white. For example, with width 400, i =
            // 401 is column 1 of row 1.
            pixels[i] = matrix.get(i % width, i / width) ? 0xFF000000 : 0xFFFFFFFF;
        }
        DecoratedBarcodeView scanner = activity.findViewById(IdRes.barcodeScanner);
        // The decoder comes from the scanner's own factory with no extra hints, so the formats it
        // was set up with decide what decodes. A miss gives null rather than an exception, as the
        // CODE_128 case shows.
        return scanner.getBarcodeView().getDecoderFactory().createDecoder(new HashMap<>())
                .decode(new RGBLuminanceSource(width, matrix.getHeight(), pixels));
    }

    @Test
    public void onlyQrAndCode39AreDecoded() throws WriterException {
        QRScannerActivity activity = start(true);
        assertEquals("WIFI:S:home;;", decode(activity, BarcodeFormat.QR_CODE, "WIFI:S:home;;").getText());
        assertEquals("HOME", decode(activity, BarcodeFormat.CODE_39, "HOME").getText());
        // The same text decodes as CODE_39 just above, so the null here comes down to CODE_128 not
        // being among the decoder's formats.
        assertNull(decode(activity, BarcodeFormat.CODE_128, "HOME"));
    }

    @Test
    public void invalidCodeShowsFailureWhoseImageCancels() {
        QRScannerActivity activity = start(true);
        // This is not a WIFI payload, so the failure layout replaces the scan layout and no
        // network is added.
        scan(activity, "https://example.com");

        assertEquals(View.VISIBLE, activity.findViewById(IdRes.failedLayout).getVisibility());
        assertEquals(View.GONE, activity.findViewById(IdRes.scanLayout).getVisibility());
        assertTrue(wifiManager.getConfiguredNetworks().isEmpty());

        // Tapping failedImage ends the activity with RESULT_CANCELED.
        activity.findViewById(IdRes.failedImage).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedPermissionCancels() {
        QRScannerActivity activity = start(false);
        // The code is taken from the activity's own last request, so the result below answers that
        // request.
        int requestCode = shadowOf(activity).getLastRequestedPermission().requestCode;

        // A single denied location permission is enough to cancel, with no result intent.
        activity.onRequestPermissionsResult(requestCode, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_DENIED});

        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void timeoutShowsErrorDialog() {
        QRScannerActivity activity = start(true);
        // No connected broadcast follows in this test, so only the timeout can end the wait.
        scan(activity, "WIFI:S:home;T:WPA;P:secret;;");
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // Advances the main looper's clock 1 ms past the timeout of a QrCustomConfig built with
        // null, so the delayed failure fires.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(new QrCustomConfig(null).getTimeout() + 1));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        // The message names the scanned SSID, and the activity stays open behind the dialog.
        assertEquals("Could not join home", shadowOf(dialog).getMessage().toString());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void parserReadsWifiPayloads() {
        // Each escaped \; \, \: \\ and \" becomes its plain character. S keeps its unescaped
        // colon, so a key is split from its value at the first colon only.
        Map data = QrPayloadParser.parse("WIFI:P:a\\;b\\,c\\:d\\\\e\\\"f;H:true;T:WEP;S:my:net;;");
        assertEquals("a;b,c:d\\e\"f", data.get("P"));
        assertEquals("my:net", data.get("S"));
        assertEquals("WEP", data.get("T"));
        assertEquals("true", data.get("H"));
        assertTrue(QrPayloadParser.isValid(data));

        // isValid rejects a payload with no S, one with an empty S, and one without the WIFI:
        // prefix.
        assertFalse(QrPayloadParser.isValid(QrPayloadParser.parse("WIFI:T:WPA;P:secret;;")));
        assertFalse(QrPayloadParser.isValid(QrPayloadParser.parse("WIFI:S:;T:nopass;;")));
        assertFalse(QrPayloadParser.isValid(QrPayloadParser.parse("S:home;T:WPA;P:secret;;")));
    }
}
