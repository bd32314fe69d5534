/*
 * Scans a code, reads Wi-Fi details from it, joins that network and reports the outcome to the
 * caller as the activity result. onCreate sets up the scanner, registers a network-state receiver
 * and asks for location and then camera permission before calling startScan. One decoded payload
 * is parsed, stored in scanData and passed to connectToWifi. connectToWifi either shows the
 * connected screen at once, when the device is already on the target SSID, or adds and enables the
 * network; the receiver's listener then ends the flow with showJoinPrompt or showErrorDialog.
 * Every screen-building method reads scanData, so it must be set before any of them runs.
 */
package com.teltetix.amlib.qrconnect;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.journeyapps.barcodescanner.DefaultDecoderFactory;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeCallback;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;

import app.res.LayoutIds;
import support.QrPayloadParser;
import support.ScanStatus;
import app.res.IdRes;
import support.WifiQrHelper;

import anim.ScanAnimationController;

import com.google.zxing.BarcodeFormat;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class QRScannerActivity extends AppCompatActivity {
    private DecoratedBarcodeView barcodeView;

    /**
     * Parsed payload of the last valid scan. It stays null until a scan passes validation, and the
     * listener and every view-building method read it.
     */
    private Map scanData;

    /**
     * Registered in onCreate. Its listener is cleared after the first conclusive event so that
     * later broadcasts are ignored.
     */
    private WifiStateReceiver wifiReceiver = new WifiStateReceiver();

    private ScanAnimationController animator;

    private QrCustomConfig config;

    /**
     * Both codes are compile-time constants, which lets onRequestPermissionsResult use them as
     * switch case labels.
     */
    private final int cameraRequestCode = 1001;
    private final int locationRequestCode = 2008;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activityScanner);

        // Messages, images, button text and the timeout used below all come from this
        // caller-supplied extra through QrCustomConfig.
        QrCustomConfig.CustomObjectBundle customBundle = getIntent().getParcelableExtra("qr.custom.object.bundle.key");

        this.config = new QrCustomConfig(customBundle);

        barcodeView = findViewById(IdRes.barcodeScanner);
        animator = new ScanAnimationController(findViewById(IdRes.gifImage), findViewById(IdRes.statusImage));

        barcodeView.initializeFromIntent(getIntent());
        // Only QR_CODE and CODE_39 are decoded; the scanner ignores other symbologies.
        List<BarcodeFormat> formatList = Arrays.asList(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_39);
        barcodeView.getBarcodeView().setDecoderFactory(new DefaultDecoderFactory(formatList));

        wifiReceiver.setListener(new WifiStateReceiver.WifiStateListener() {
            @Override
            public void onFailed() {
                // The listener is detached first so that a later broadcast cannot show a second
                // dialog.
                wifiReceiver.setListener(null);
                String message = getString(config.getFailedMessage(), WifiQrHelper.getDisplayName(scanData));
                showErrorDialog(message);
            }

            @Override
            public void onConnected(String ssid) {
                // A broadcast can arrive before any scan has succeeded, so nothing is compared
                // until scanData exists.
                if (scanData == null) {
                    return;
                }
                String targetSsid = WifiQrHelper.getSsid(scanData);
                // Connection events for any other SSID leave the listener attached, so the wait
                // goes on.
                if (targetSsid.equals(ssid)) {
                    wifiReceiver.setListener(null);
                    showJoinPrompt();
                }
            }
        });

        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        // The receiver is registered before the permission checks so the early returns below
        // cannot skip it. onDestroy unregisters it unconditionally, and unregistering a receiver
        // that was never registered throws IllegalArgumentException.
        registerReceiver(wifiReceiver, filter);

        // Permissions are chained: location first, then camera. startScan runs only when both are
        // granted. Each request returns here and continues in onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, locationRequestCode);
            return;
        }
        if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, cameraRequestCode);
            return;
        }
        startScan();
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);

        // Locks the orientation to portrait, still following the sensor.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        unregisterReceiver(wifiReceiver);

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The scanner view gets the key first; default handling runs only when the scanner does
        // not consume it.
        return barcodeView.onKeyDown(keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pausing the scanner view releases the camera while the activity is in the background;
        // resume reopens it.
        barcodeView.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        barcodeView.resume();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case locationRequestCode:
                // An empty result array means the request was interrupted. It is treated as a
                // denial, and the activity ends with RESULT_CANCELED.
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    cancelAndFinish();
                    break;
                }
                // Location was granted, so move on to the camera step, or start scanning at once
                // if the camera is already allowed.
                if (ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, cameraRequestCode);
                } else {
                    startScan();
                }
                break;
            case cameraRequestCode:
                if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    cancelAndFinish();
                    break;
                }
                //Permission granted.
                startScan();
        }
    }

    private void startScan() {

        // decodeSingle delivers one result and then stops decoding, so each scan yields at most
        // one payload.
        barcodeView.decodeSingle(new BarcodeCallback() {

            @Override
            public void barcodeResult(BarcodeResult result) {

                Map data = QrPayloadParser.parse(result.getText());
                // An invalid payload does not restart decoding. The failed layout is shown
                // instead, and its image only offers cancelling.
                if (!QrPayloadParser.isValid(data)) {
                    showScanView();
                    return;
                }

                // Stored before connecting because showConnecting and the receiver listener read
                // scanData, not this local map.
                scanData = data;

                connectToWifi(scanData);
            }

            @Override
            public void possibleResultPoints(List resultPoints) {
            }
        });
    }

    /**
     * Hides the scan and connect layouts and shows the failed layout. Tapping its image ends the
     * activity with RESULT_CANCELED. The work is posted to the UI thread because the decoder
     * callback is one of the callers.
     */
    private void showScanView() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(IdRes.scanLayout).setVisibility(View.GONE);
                findViewById(IdRes.failedLayout).setVisibility(View.VISIBLE);
                findViewById(IdRes.connectLayout).setVisibility(View.GONE);

                ImageView cancel = findViewById(IdRes.failedImage);
                cancel.setImageResource(config.getFailedImage());

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        cancelAndFinish();
                    }
                });
            }
        });
    }

    private void cancelAndFinish() {
        setResult(RESULT_CANCELED);
        finish();
    }

    private void connectToWifi(Map data) {
        // If the device already reports the target SSID, nothing is configured and the connected
        // screen is shown at once.
        String ssid = WifiQrHelper.getCurrentSsid(this);
        if (ssid != null && ssid.equals(WifiQrHelper.getSsid(data))) {
            showConnectedState();
            return;
        }
        showConnecting();

        // This local variable shadows the field, so the activity's QrCustomConfig is reached below
        // as this.config.
        WifiConfiguration config = new WifiConfiguration();

        config.SSID = WifiQrHelper.getSsid(data);
        config.preSharedKey = WifiQrHelper.getPassword(data);

        WifiManager wifimanager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        int networkId = wifimanager.addNetwork(config);
        // addNetwork returns -1 when it cannot add the configuration, so the id of an existing
        // configuration with that SSID is looked up instead.
        if (networkId == -1) {
            // fall back to a configured network with the same SSID
            networkId = WifiQrHelper.findNetworkId(getApplicationContext(), config.SSID);
        }

        // Waiting starts before the disconnect so that the state changes caused by the switch fall
        // inside the timeout window.
        wifiReceiver.startWaiting(this.config.getTimeout());

        wifimanager.disconnect();

        // Passing true asks the system to attempt a connection to this network now.
        wifimanager.enableNetwork(networkId, true);
    }

    /**
     * Runs after the receiver confirms the target SSID. The connect layout is already visible from
     * showConnecting, so only the animation, texts and button are updated.
     */
    private void showJoinPrompt() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Passes done and idle, whereas showConnectedState passes done twice.
                animator.play(ScanStatus.done, ScanStatus.idle);

                String text = getString(config.getConnectedMessage(), WifiQrHelper.getSsid(scanData));
                TextView msg = findViewById(IdRes.messageText);
                msg.setText(text);

                TextView ssidView = findViewById(IdRes.ssidText);
                ssidView.setText(WifiQrHelper.getDisplayName(scanData));

                Button button = findViewById(IdRes.actionButton);
                button.setText(config.getButtonText());
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        returnResult();
                    }
                });

            }
        });
    }

    /**
     * The OK button switches to the failed layout, so after a failed or timed-out connection
     * cancelling is the only exit.
     */
    private void showErrorDialog(String msg) {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(msg);
        builder.setTitle(android.R.string.dialog_alert_title);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                showScanView();
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void showConnecting() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(IdRes.scanLayout).setVisibility(View.GONE);
                findViewById(IdRes.connectLayout).setVisibility(View.VISIBLE);

                // The message is formatted with the raw SSID, while the second view shows the
                // display name; both come from scanData.
                String text = getString(config.getConnectingMessage(), WifiQrHelper.getSsid(scanData));
                TextView msg = findViewById(IdRes.messageText);
                msg.setText(text);

                TextView ssidView = findViewById(IdRes.ssidText);
                ssidView.setText(WifiQrHelper.getDisplayName(scanData));

                animator.play(ScanStatus.connecting, ScanStatus.idle);
            }
        });
    }

    /**
     * Used when the device is already on the target network, so the connect layout is shown
     * directly with no connecting stage.
     */
    private void showConnectedState() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                findViewById(IdRes.scanLayout).setVisibility(View.GONE);
                findViewById(IdRes.connectLayout).setVisibility(View.VISIBLE);

                animator.play(ScanStatus.done, ScanStatus.done);

                String text = getString(config.getConnectedMessage(), WifiQrHelper.getSsid(scanData));
                TextView msg = findViewById(IdRes.messageText);
                msg.setText(text);

                TextView ssidView = findViewById(IdRes.ssidText);
                ssidView.setText(WifiQrHelper.getDisplayName(scanData));

                Button button = findViewById(IdRes.actionButton);
                button.setText(config.getButtonText());
                button.setVisibility(View.VISIBLE);
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        returnResult();
                    }
                });
            }
        });
    }

    /**
     * Returns RESULT_OK with the network display name under the extra key qrcode.result.key. This
     * is the only path that reports success.
     */
    private void returnResult() {
        Intent result = new Intent();
        result.putExtra("qrcode.result.key", WifiQrHelper.getDisplayName(scanData));
        setResult(RESULT_OK, result);
        finish();
    }
}
