/*
 * Main screen for mirroring to a USB-connected display, and the control point for that mirroring.
 * MirrorState and AppConfig events arrive through EventBus. applyState redraws the views on the UI
 * thread and, depending on the state, starts a wait timeout, Bluetooth status polling, an audio
 * permission prompt or the rating prompt. Startup runs from onCreate through
 * showNotificationPrompt, waits for the user's answer (and on newer Android the notification
 * permission result), then reaches continueStartup, which hands an already-permitted USB accessory
 * to UsbAccessoryMirrorService and opens any url extra. The service is driven only by intent
 * actions (init, process devices, stop), and a remote ad config picks the bottom banner source.
 */
package com.teltetix.usbdisplay;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.teltetix.usbdisplay.api.jrpc.Client;
import com.teltetix.usbdisplay.device.DeviceInfo;
import com.teltetix.usbdisplay.device.DeviceManager;
import com.teltetix.usbdisplay.ota.OtaVersion;
import com.teltetix.usbdisplay.service.UsbAccessoryMirrorService;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.LoadAdError;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.karumi.dexter.listener.single.PermissionListener;
import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpResponse;
import com.taboola.android.TBLClassicUnit;
import com.taboola.android.Taboola;
import com.taboola.android.listeners.TBLClassicListener;

import model.AdSlot;
import model.AdsConfig;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import config.AppConfig;
import app.res.AppResources;
import app.res.IdRes;
import app.res.LayoutIds;
import app.res.StringIds;
import app.res.ThemeIds;

import state.MirrorState;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

import app.common.AdConfigLoader;
import app.common.BluetoothHelper;
import app.common.BluetoothProvider;
import app.common.CaptureDebug;
import app.common.DialogFactory;
import app.common.DialogHelper;
import app.common.HttpsSupport;
import app.common.LiveTvHelper;
import app.common.ServerUrls;
import app.common.UrlLauncher;
import app.common.VoiceRequest;

import analytics.Analytics;
import analytics.AnalyticsEvent;

import app.util.AppRater;
import app.util.Logger;
import app.util.SystemInfo;
import app.util.UrlEncoder;

import app.devicesetup.BtGuideDialog;
import app.devicesetup.FirmwareInfoFragment;

import app.ota.SettingsFragment;

public class MainActivity extends AppCompatActivity {

    private ImageView idleImage;

    private GifImageView waitingGif;

    private TextView statusText;

    private ImageView mirrorImage;

    private View liveTvButton;

    private ImageView offImage;

    private View failView;

    private GifImageView mirrorGif;

    private ImageView audioImage;

    private TextView infoText;

    /**
     * Created lazily by showWaitDialog and reused; it is only touched inside uiHandler posts, so
     * it is always read and written on the main thread.
     */
    private AlertDialog waitDialog;

    /**
     * Nested intent taken from the launch intent's extras in onCreate; IntentCheckTask reads it
     * and sets it back to null once handled.
     */
    private Intent webUrlIntent = null;
    /**
     * Registered as a field initializer so registration happens before the activity is started, as
     * the activity result API requires; whatever the user answers, onPermissionResult continues
     * startup.
     */
    private final ActivityResultLauncher<String> permissionLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(),
                    isGranted -> onPermissionResult(isGranted));

    /**
     * Copy of AppConfig.isVoiceActive set by updateAudioStatus; while true, schedulePoll stops
     * polling, and it becomes the auto-connect flag of the Bluetooth guide.
     */
    private boolean voiceActive;

    /**
     * Main-looper handler that owns waitingTimeout and pollTask; removeCallbacks only cancels
     * runnables posted through this same handler, so both must stay on it.
     */
    private Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * True between onResume and onPause; showRatingDialog checks it to decide whether to bring the
     * app forward first.
     */
    private boolean resumed = false;
    /**
     * Built on the first granted showBtGuide and reused by later calls.
     */
    private BtGuideDialog btGuideFragment;
    private BluetoothHelper bluetoothController = new BluetoothHelper();

    private FrameLayout taboolaContainer;
    private AdView adView;
    private TBLClassicUnit taboolaUnit;
    /**
     * Second main-looper handler used for the wait dialog and ad views; it runs on the same thread
     * as mainHandler but keeps its own pending callbacks.
     */
    private Handler uiHandler = new Handler(Looper.getMainLooper());

    /**
     * Posted 10 s after WAITING is applied; if the screen is still WAITING it switches to
     * MIRROR_FAIL, otherwise it only clears itself. MIRROR_OFF, MIRROR_ON and the shared tail of
     * applyState also remove it.
     */
    private Runnable waitingTimeout = new Runnable() {
        @Override
        public void run() {
            if (state == MirrorState.WAITING) {
                applyState(MirrorState.MIRROR_FAIL);
            } else {
                mainHandler.removeCallbacks(waitingTimeout);
            }
        }
    };
    /**
     * Last state applied on the UI thread; the container click, the wait timeout, the poll and the
     * live TV hint all read it to see whether their moment has passed.
     */
    private MirrorState state = MirrorState.IDLE;
    /**
     * Marks that the current session reached MIRROR_ON, so the next IDLE can be recognised as the
     * end of a mirrored session.
     */
    private boolean sessionMirrored;
    /**
     * Set when the user cancels the AOA dialog; resumeAoaIfPending consumes it, so whichever of
     * the status callback or the 3 s wait timer comes first restarts the init service, and only
     * once.
     */
    private boolean aoaPending = false;
    /**
     * With pollIntervalMs at 7000, polling refreshes the Bluetooth status for counts 0 to 19, that
     * is 20 refreshes at 0, 7, … 133 s, and stops on the run that passes 20.
     */
    private final int retryLimit = 20;
    private int pollIntervalMs = 7000;
    /**
     * Reset to 0 each time MIRROR_ON starts a new Bluetooth connection, so every session gets the
     * full retry budget.
     */
    private int pollCount = 0;
    /**
     * A single reused instance, so stopPolling can remove every pending run with one
     * removeCallbacks call.
     */
    private PollRunnable pollTask = new PollRunnable();

    /**
     * Layout click handler, hence the View parameter. It does nothing while a USB client is
     * connected; otherwise it logs the tap and offers to turn off AOA audio.
     */
    public void onAOAInfoClick(View view) {
        if (DeviceManager.getInstance().hasUsbClient()) {
            return;
        }
        Analytics.logEvent(AnalyticsEvent.EVENT_VOICE_BUTTON.getName(), "voice_aoa");
        showAoaDialog();
    }

    /**
     * Ignored while an AOA client is connected. If any needed location or Bluetooth permission is
     * missing, all of them are asked for through Dexter: a full grant goes on to the Bluetooth
     * enable request, and any denial opens this app's system settings page so the user can grant
     * them by hand.
     */
    public void onBTClick(View view) {
        if (DeviceManager.getInstance().hasAoaClient()) {
            return;
        }
        if (needsLocationPermission()) {
            Dexter.withActivity(this).withPermissions(getBluetoothPermissions())
                    .withListener(new MultiplePermissionsListener() {
                        @Override
                        public void onPermissionsChecked(MultiplePermissionsReport report) {
                            if (report.areAllPermissionsGranted()) {
                                startVoiceRequest(BluetoothProvider.createEnableIntent(getApplicationContext()), MainActivity.this);
                            } else {
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                intent.setData(Uri.fromParts("package", getPackageName(), null));
                                startActivity(intent);
                            }
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                            // Continues straight to the system dialog without showing a rationale
                            // of its own.
                            token.continuePermissionRequest();
                        }
                    }).check();
        } else {
            // Every permission is already granted, so the Bluetooth enable request starts at once.
            startVoiceRequest(BluetoothProvider.createEnableIntent(this), this);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only the task root instance runs; a second instance launched into an existing task
        // finishes immediately. Returning keeps it from inflating views, registering with EventBus
        // or starting services.
        if (!isTaskRoot()) {
            finish();
            return;
        }

        setContentView(LayoutIds.mainLayout);

        // Tapping the fragment container restarts mirroring, but only while the screen shows
        // MIRROR_OFF; in every other state the tap is ignored.
        View mChildLayout = findViewById(IdRes.fragmentContainer);
        mChildLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (state == MirrorState.MIRROR_OFF) {
                    startInitService();
                    Analytics.logEvent(AnalyticsEvent.EVENT_REMIRROR.getName(), "remirror_click");
                }
            }
        });

        idleImage = findViewById(IdRes.idleImage);
        idleImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
        waitingGif = findViewById(IdRes.waitingGif);
        statusText = findViewById(IdRes.statusText);
        mirrorImage = findViewById(IdRes.mirrorImage);
        liveTvButton = findViewById(IdRes.liveTvButton);
        offImage = findViewById(IdRes.offImage);
        failView = findViewById(IdRes.failView);
        mirrorGif = findViewById(IdRes.mirrorGif);
        infoText = findViewById(IdRes.infoText);
        audioImage = findViewById(IdRes.audioImage);

        // The first draw follows the state DeviceManager already holds, so a recreated activity
        // shows the ongoing session rather than IDLE.
        applyState(DeviceManager.getInstance().getConnectionState());

        // The key, spaces included, must match the one the sender used to put the nested intent in
        // the extras.
        webUrlIntent = getIntent().getParcelableExtra("web url bundle");
        if (webUrlIntent != null) {
            (new IntentCheckTask()).execute();
        }
        // Registration comes after the views are bound and the first state is drawn, because
        // incoming events call applyState, which touches those views.
        EventBus.getDefault().register(this);
        bluetoothController.initAdapter(this);
        // Runs on every create of the root instance; if the service is already running,
        // startService only delivers another start command.
        startService(new Intent(this, UsbMonitorService.class));

        // Either shows the privacy dialog or calls continueStartup directly, so connecting an
        // accessory waits on the user's answer.
        showNotificationPrompt();
        adView = findViewById(IdRes.adView);
        taboolaContainer = findViewById(IdRes.taboolaContainer);
        // The unit is built and attached to its container once here; loadTaboolaAd later adds this
        // same unit to a page and fetches its content.
        taboolaUnit = Taboola.getClassicPage("https://play.google.com/store/apps/details?id=com.teltetix.usbdisplay", "article")
                .build(this, "Textlink - 320x50", "thumbnails-a-1x1-textlink-dfp", 1, new TBLClassicListener(){
                    @Override
                    public boolean onItemClick(String itemId, String clickUrl, String publisher, boolean isOrganic, String placement) {
                        return super.onItemClick(itemId, clickUrl, publisher, isOrganic, placement);
                    }
                });
        taboolaContainer.addView(taboolaUnit);

        // Looked up asynchronously; the callback chooses between the AdMob banner and the Taboola
        // unit.
        loadHomeBottomAd();
    }

    /**
     * Each pass refreshes the Bluetooth status and posts pollTask again after pollIntervalMs.
     * Polling ends when device info is gone, the activity is finishing, the state has left
     * MIRROR_ON, voice is active, or retryCount has reached retryLimit. The check uses == rather
     * than >=, so it relies on pollCount counting up from 0 one step at a time.
     */
    private void schedulePoll(int retryCount) {
        if (DeviceManager.getInstance().getDeviceInfo() == null
                || isFinishing()
                || state != MirrorState.MIRROR_ON
                || voiceActive
                || retryCount == retryLimit) {
            stopPolling();
            return;
        }

        bluetoothController.refreshStatus(this);
        mainHandler.postDelayed(pollTask, pollIntervalMs);
    }

    /**
     * Passes the current count and only then increments it, so the first run checks 0 and the run
     * that checks 20 is the one that stops.
     */
    private class PollRunnable implements Runnable {
        @Override
        public void run() {
            schedulePoll(pollCount);
            pollCount++;
        }
    }

    /**
     * Removes any run that is waiting; a run already in progress still finishes, and it stops by
     * itself on its next check if the state changed.
     */
    private void stopPolling() {
        mainHandler.removeCallbacks(pollTask);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the register call in onCreate, so destroyed instances no longer receive state
        // events.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Opens the live TV redirect URL. Device and app details are appended as an encoded query only
     * when device info exists, and each optional device field only when it is non-null. With no
     * device, the bare redirect URL is opened. item_variant carries the day index, for example 1
     * on a Monday.
     */
    public void onLiveTVClick(View view) {
        String url = ServerUrls.getRedirectUrl(this);
        DeviceInfo device = DeviceManager.getInstance().getDeviceInfo();
        if (device != null) {
            url += "?os_type=" + UrlEncoder.encode(SystemInfo.getOsType())
                    + "&os_version=" + UrlEncoder.encode(SystemInfo.getOsVersion())
                    + "&manufacturer=" + UrlEncoder.encode(SystemInfo.getManufacturer())
                    + "&model=" + UrlEncoder.encode(SystemInfo.getModel())
                    + "&app_id=" + UrlEncoder.encode(SystemInfo.getAppId(this))
                    + "&app_version=" + UrlEncoder.encode(SystemInfo.getAppVersion(this));

            if (device.getFirmware_version() != null)
                url += "&firmware_version=" + UrlEncoder.encode(device.getFirmware_version());
            if (device.getOta_vendor() != null)
                url += "&ota_vendor=" + UrlEncoder.encode(device.getOta_vendor());
            if (device.getDeviceid() != null)
                url += "&deviceid=" + UrlEncoder.encode(device.getDeviceid());
            if (device.getHostname() != null)
                url += "&hostname=" + UrlEncoder.encode(device.getHostname());
        }
        Bundle params = new Bundle();
        params.putString("item_category", "livetv_button");
        params.putString("item_name", "click");
        params.putString("item_variant", String.valueOf(getDayOfWeekIndex()));
        Analytics.logEventWithParams(AnalyticsEvent.EVENT_LIVE_TV.getName(), params);
        UrlLauncher.launch(this, Uri.parse(url));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent replaces the stored intent, so handleWebUrlIntent reads the url extra of this
        // new intent and not the original launch intent.
        setIntent(intent);

        handleWebUrlIntent();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }

    /**
     * May be called from any thread, since the work is posted to the UI thread. A null config
     * counts as voice off, and the on/off icon is drawn into mirrorGif.
     */
    private void updateAudioStatus(final AppConfig config) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                voiceActive = config != null && config.isVoiceActive();
                mirrorGif.setImageResource(voiceActive ? AppResources.iconOn : AppResources.iconOff);
            }
        });
    }
    /**
     * Safe to call from any thread. The log line runs on the caller's thread, but the write to
     * state and every view change run on the UI thread, so state is only ever written there.
     */
    private void applyState(final MirrorState newState) {
        Logger.debug("UsbDisplay", "State = " + newState);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // A mirrored session ends through MIRROR_OFF on its way back to IDLE.
                if (newState == MirrorState.MIRROR_ON) {
                    sessionMirrored = true;
                } else if (sessionMirrored && newState == MirrorState.IDLE) {
                    sessionMirrored = false;
                    // Runs once per mirrored session, when the first IDLE after a MIRROR_ON
                    // arrives.
                    showRatingDialog();
                }
                state = newState;

                Analytics.logScreen(MainActivity.this.getClass().getSimpleName(), state.toString());

                // Cases that break fall through to the shared tail at the end, which hides the
                // mirroring views and cancels the wait timeout. Cases that return set those views
                // themselves.
                switch (newState) {
                    case IDLE:
                        idleImage.setVisibility(View.VISIBLE);
                        waitingGif.setVisibility(View.INVISIBLE);
                        statusText.setVisibility(View.VISIBLE);
                        statusText.setText(getText(StringIds.idleText));
                        failView.setVisibility(View.INVISIBLE);
                        break;
                    case WAITING:
                        idleImage.setVisibility(View.INVISIBLE);
                        waitingGif.setVisibility(View.VISIBLE);
                        statusText.setVisibility(View.VISIBLE);
                        statusText.setText(getText(StringIds.waitingText));
                        failView.setVisibility(View.INVISIBLE);

                        mirrorImage.setVisibility(View.INVISIBLE);
                        liveTvButton.setVisibility(View.INVISIBLE);
                        mirrorGif.setVisibility(View.INVISIBLE);
                        audioImage.setVisibility(View.INVISIBLE);
                        infoText.setVisibility(View.INVISIBLE);
                        offImage.setVisibility(View.INVISIBLE);

                        // WAITING returns before the shared tail, so the timeout just posted is
                        // not removed again; after 10 s waitingTimeout decides between staying and
                        // MIRROR_FAIL.
                        mainHandler.postDelayed(waitingTimeout, 10000);
                        return;
                    case MIRROR_FAIL:
                        idleImage.setVisibility(View.VISIBLE);
                        waitingGif.setVisibility(View.INVISIBLE);
                        statusText.setVisibility(View.VISIBLE);
                        statusText.setText(getText(StringIds.mirrorFailText));
                        failView.setVisibility(View.VISIBLE);
                        break;
                    case MIRROR_OFF:
                        idleImage.setVisibility(View.INVISIBLE);
                        waitingGif.setVisibility(View.INVISIBLE);
                        statusText.setVisibility(View.INVISIBLE);
                        failView.setVisibility(View.INVISIBLE);
                        mirrorImage.setVisibility(View.INVISIBLE);
                        liveTvButton.setVisibility(View.INVISIBLE);
                        mirrorGif.setVisibility(View.INVISIBLE);
                        audioImage.setVisibility(View.INVISIBLE);
                        infoText.setVisibility(View.VISIBLE);
                        infoText.setText(StringIds.mirrorOffText);
                        offImage.setVisibility(View.VISIBLE);
                        // Leaving WAITING for MIRROR_OFF cancels the pending wait timeout, since
                        // this case skips the shared tail.
                        mainHandler.removeCallbacks(waitingTimeout);
                        Analytics.logEvent(AnalyticsEvent.EVENT_REMIRROR.getName(), "remirror_show");
                        return;
                    case MIRROR_ON:
                        // May be null; every use below checks it or falls back.
                        final DeviceInfo device = DeviceManager.getInstance().getDeviceInfo();

                        idleImage.setVisibility(View.INVISIBLE);
                        waitingGif.setVisibility(View.INVISIBLE);
                        statusText.setVisibility(View.INVISIBLE);
                        failView.setVisibility(View.INVISIBLE);
                        mirrorImage.setVisibility(View.VISIBLE);
                        // Asynchronous: the live TV button appears later, and only if the state is
                        // still MIRROR_ON when the connectivity check answers.
                        showLiveTvHint();
                        AppConfig config = DeviceManager.getInstance().getConfig();
                        // updateAudioStatus posts a further runnable, so the icon is set after
                        // this whole block has run.
                        updateAudioStatus(config);

                        audioImage.setVisibility(View.INVISIBLE);
                        mirrorGif.setVisibility(View.VISIBLE);
                        // A device that supports AAC-ELD, or a USB client, gets the audio icon and
                        // no Bluetooth work. Otherwise a Bluetooth audio device with a non-empty
                        // address starts a connection and polling, and an empty address only
                        // raises a toast.
                        if ((device != null && device.supportAACELD()) || DeviceManager.getInstance().hasUsbClient()) {
                            mirrorGif.setVisibility(View.INVISIBLE);
                            audioImage.setVisibility(View.VISIBLE);
                        } else {
                            if (device != null && device.getBtAudioDevice() != null) {
                                if (!device.getBtAudioDevice().getBd_addr().isEmpty()) {
                                    bluetoothController.startConnection(MainActivity.this);
                                    pollCount = 0;
                                    // post rather than postDelayed runs pollTask right away, so
                                    // the first status refresh happens immediately and later ones
                                    // every pollIntervalMs.
                                    mainHandler.post(pollTask);
                                } else {
                                    Toast.makeText(MainActivity.this, "BlueToothDevice addr is Empty!!", Toast.LENGTH_SHORT).show();
                                }
                            }
                        }


                        // Without an AOA client the screen shows the hostname and stops here; the
                        // audio permission prompt and processDevices only apply to AOA clients.
                        if (!DeviceManager.getInstance().hasAoaClient()) {
                            infoText.setVisibility(View.VISIBLE);
                            infoText.setText(getText(StringIds.hostnamePrefix) +
                                    "\n" +
                                    (device != null ? device.getHostname() : "EZWire "));

                            offImage.setVisibility(View.INVISIBLE);
                            mainHandler.removeCallbacks(waitingTimeout);
                            return;
                        }
                        infoText.setVisibility(View.INVISIBLE);
                        // On Android 11 and later, when RECORD_AUDIO is not granted and the
                        // disclosure is still due, an explanation dialog comes first. Agreeing
                        // runs the Dexter request, and grant and denial both clear the prompt flag
                        // and process the devices, so the service goes ahead either way. Declining
                        // only clears the flag.
                        if (ContextCompat.checkSelfPermission(MainActivity.this,
                                Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED
                                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                                && CaptureDebug.needsHidAudioDisclosure(MainActivity.this)) {
                            DialogHelper.showMessageDialog(MainActivity.this,
                                    StringIds.audioPermissionMessage,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            Dexter.withActivity(MainActivity.this)
                                                    .withPermission(Manifest.permission.RECORD_AUDIO)
                                                    .withListener(new PermissionListener() {
                                                        boolean rationaleShown = false;
                                                        @Override
                                                        public void onPermissionGranted(PermissionGrantedResponse response) {
                                                            CaptureDebug.clearAudioPrompt(MainActivity.this);
                                                            processDevices();
                                                        }
                                                        @Override
                                                        public void onPermissionDenied(PermissionDeniedResponse response) {
                                                            CaptureDebug.clearAudioPrompt(MainActivity.this);
                                                            processDevices();
                                                        }

                                                        @Override
                                                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                                                            if (!rationaleShown) {
                                                                token.continuePermissionRequest();
                                                            }
                                                        }
                                                    }).check();
                                        }
                                    },
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog,
                                                            int which) {
                                            CaptureDebug.clearAudioPrompt(MainActivity.this);
                                        }
                                    });
                            // processDevices is deferred to the permission callbacks, so this
                            // branch returns without calling it.
                            offImage.setVisibility(View.INVISIBLE);
                            mainHandler.removeCallbacks(waitingTimeout);
                            return;
                        }
                        // No prompt is needed, so the service is asked to process the connected
                        // devices right away.
                        processDevices();
                        offImage.setVisibility(View.INVISIBLE);
                        mainHandler.removeCallbacks(waitingTimeout);
                        return;
                    // Same layout as MIRROR_FAIL, including the fail view, with the text that says
                    // pairing information is missing.
                    case NO_PAIRING_INFO:
                        idleImage.setVisibility(View.VISIBLE);
                        waitingGif.setVisibility(View.INVISIBLE);
                        statusText.setVisibility(View.VISIBLE);
                        statusText.setText(getText(StringIds.noPairingText));
                        failView.setVisibility(View.VISIBLE);
                        break;
                    // Returns before the shared tail, so any state not listed leaves the views as
                    // they were.
                    default:
                        Logger.debug("UsbDisplay", "Unhandled state " + newState);
                        return;
                }

                // Shared tail for IDLE, MIRROR_FAIL and NO_PAIRING_INFO: it hides everything that
                // belongs to an active mirror and cancels the wait timeout.
                mirrorImage.setVisibility(View.INVISIBLE);
                liveTvButton.setVisibility(View.INVISIBLE);
                mirrorGif.setVisibility(View.INVISIBLE);
                audioImage.setVisibility(View.INVISIBLE);
                infoText.setVisibility(View.INVISIBLE);
                offImage.setVisibility(View.INVISIBLE);
                mainHandler.removeCallbacks(waitingTimeout);
            }
        });
    }

    /**
     * Runs only when device info exists, DeviceManager reports the device as unsupported, and
     * either exactly one USB device is listed or there is no AOA client. It builds the firmware
     * check URL from vendor, firmware version and device id, configures SSL on the shared client
     * for HTTPS, and fetches the result as JSON.
     */
    private void checkOtaUpdate() {
        final DeviceInfo deviceInfo = DeviceManager.getInstance().getDeviceInfo();
        UsbManager mUsbManager = (UsbManager) this.getSystemService(Context.USB_SERVICE);
        HashMap<String, UsbDevice> connectedUsbDevices = mUsbManager.getDeviceList();

        if (deviceInfo != null && !DeviceManager.getInstance().isDeviceSupported() &&
                (connectedUsbDevices.size() == 1 || !DeviceManager.getInstance().hasAoaClient())) {

            String url = ServerUrls.getFirmwareCheckUrl(this) + "?vendor=" + deviceInfo.getOta_vendor() +
                    "&firmware_version=" + deviceInfo.getFirmware_version() + "&device_id=" + deviceInfo.getDeviceid();

            AsyncHttpClient httpClient = AsyncHttpClient.getDefaultInstance();
            try {
                URL cloudUrl = new URL(url);
                // Upper-casing makes the protocol check case-insensitive.
                if( cloudUrl.getProtocol().toUpperCase().equals("HTTPS") ) {
                    HttpsSupport.configureSsl(httpClient, cloudUrl);
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }

            AsyncHttpGet request = new AsyncHttpGet(url);
            AsyncHttpClient.getDefaultInstance().executeJSONObject(request, new AsyncHttpClient.JSONObjectCallback() {
                @Override
                public void onCompleted(Exception e, AsyncHttpResponse response, JSONObject raw) {
                    parseOtaResult(e, response, raw);
                }

                public void parseOtaResult(Exception e, AsyncHttpResponse response, JSONObject json) {
                    // A null body, from a transport error or a response that isn't JSON, is logged
                    // and otherwise ignored, so no fragment is shown.
                    if (json == null) {
                        Logger.error("UsbDisplay", "No valid OTA result!!");
                        return;
                    }

                    Gson gson = new Gson();
                    // Gson maps the JSON fields onto OtaVersion by name; fields it doesn't
                    // recognise are skipped.
                    OtaVersion versionInfo = gson.fromJson(json.toString(), OtaVersion.class);
                    showOtaFragment(deviceInfo, versionInfo);
                }

            });
        }
    }

    /**
     * The logged label says whether device info was present at the time of the tap, then the
     * settings fragment is added.
     */
    public void onSettingClick(View view) {
        DeviceInfo device = DeviceManager.getInstance().getDeviceInfo();
        Analytics.logEvent(AnalyticsEvent.EVENT_SETTING.getName(), (device == null) ? "disconnecting" : "connecting");
        showSettingsFragment();
    }

    /**
     * Callable from any thread, because the work is posted to uiHandler; it does nothing once the
     * activity is gone or when the dialog was never created or isn't showing.
     */
    public void dismissWaitDialog() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isActivityGone()) {
                    return;
                }

                if (waitDialog != null) {
                    if (waitDialog.isShowing()) {
                        waitDialog.dismiss();
                    }
                }
            }
        });
    }

    /**
     * EventBus's default thread mode delivers on the posting thread, which is why
     * updateAudioStatus moves the work onto the UI thread.
     */
    @Subscribe
    public void onEventMainThread(AppConfig config) {
        updateAudioStatus(config);
    }

    /**
     * Creates the dialog on first use, shows it, and schedules its own dismissal 3 s later, which
     * also restarts a pending AOA init. Because of that timer, the restart does not depend on the
     * status callback ever arriving.
     */
    public void showWaitDialog() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                if (isActivityGone()) {
                    return;
                }
                if (waitDialog == null) {
                    waitDialog = DialogFactory.createProgressDialog(MainActivity.this, StringIds.waitingMessage);
                }
                waitDialog.show();

                uiHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        dismissWaitDialog();
                        resumeAoaIfPending();
                    }
                }, 3000);
            }
        });
    }

    /**
     * Delivered on whichever thread posted the state; applyState moves the work to the UI thread.
     */
    @Subscribe
    public void onEventMainThread(MirrorState newState) {
        applyState(newState);
    }

    /**
     * Calendar numbers days from Sunday = 1 to Saturday = 7, and this remaps them to Monday = 1
     * through Sunday = 7. For example, Monday (2) becomes 1, Saturday (7) becomes 6, and Sunday
     * (1) becomes 7.
     */
    private int getDayOfWeekIndex() {
        java.util.Date date = new Date();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int day = calendar.get(Calendar.DAY_OF_WEEK);
        if (day == Calendar.SUNDAY) {
            day = 7;
        } else {
            day = day - 1;
        }
        return day;
    }

    /**
     * The dialog can't be cancelled, so one of its buttons is the only way on. Enable records the
     * choice, dismisses the notice, turns on Firebase Messaging auto-init and, on Android 13 and
     * later, requests POST_NOTIFICATIONS, whose result continues startup. Disable records the
     * choice and turns auto-init off, but does not call dismissPrivacyNotice.
     */
    private void showNotificationPrompt() {
        if (CaptureDebug.needsPrivacyNotice(this)) {
            String message = getString(StringIds.notificationMessage);
            Dialog dialog = new android.app.AlertDialog.Builder(this,
                    android.R.style.Theme_DeviceDefault_Light_Dialog)
                    .setCancelable(false)
                    .setTitle(StringIds.notificationTitle)
                    .setMessage(Html.fromHtml(message))
                    .setPositiveButton(StringIds.enableText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CaptureDebug.setNotificationEnabled(MainActivity.this, true);
                            CaptureDebug.dismissPrivacyNotice(MainActivity.this);
                            FirebaseMessaging.getInstance().setAutoInitEnabled(true);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                permissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                            } else {
                                continueStartup();
                            }
                        }
                    })
                    .setNegativeButton(StringIds.disableText, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            CaptureDebug.setNotificationEnabled(MainActivity.this, false);
                            FirebaseMessaging.getInstance().setAutoInitEnabled(false);
                            continueStartup();
                        }
                    })
                    .create();
            // The message view is looked up after show(), once the dialog's views exist.
            dialog.show();

            // Make links in the HTML message clickable
            final TextView messageText = dialog.findViewById(android.R.id.message);
            messageText.setMovementMethod(LinkMovementMethod.getInstance());

            // Wraps the window to its content and centres it, instead of keeping the theme's
            // default dialog size.
            if (dialog.getWindow() != null) {
                Window window = dialog.getWindow();
                window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT,
                        WindowManager.LayoutParams.WRAP_CONTENT);
                window.setGravity(Gravity.CENTER);
            }
        } else {
            continueStartup();
        }
    }

    /**
     * Logs the current voice state, then starts the Bluetooth enable intent for a result. Only
     * RESULT_OK goes on to the Bluetooth guide; any other result is just logged.
     */
    private void startVoiceRequest(Intent intent, MainActivity activity) {
        Analytics.logEvent(AnalyticsEvent.EVENT_VOICE_BUTTON.getName(), voiceActive ? "voice_bt_on" : "voice_bt_off");
        new VoiceRequest(activity).startForResult(intent, new VoiceRequest.VoiceResultListener() {
            @Override
            public void onResult(int resultCode, Intent data) {
                if (resultCode == Activity.RESULT_OK) {
                    showBtGuide();
                } else {
                    Logger.debug("UsbDisplay", "BT permission denied");
                }
            }
        });
    }

    /**
     * Location permissions are always included, and Android 12 and later add BLUETOOTH_CONNECT and
     * BLUETOOTH_SCAN. needsLocationPermission checks exactly this set, so the two must change
     * together.
     */
    private String[] getBluetoothPermissions() {
        List<String> permissionList = new LinkedList<>(Arrays.asList(
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionList.add(Manifest.permission.BLUETOOTH_CONNECT);
            permissionList.add(Manifest.permission.BLUETOOTH_SCAN);
        }
        return permissionList.toArray(new String[0]);
    }

    /**
     * Same action as startMirrorWithAccessory but without an accessory extra; used to re-mirror
     * from MIRROR_OFF and after AOA audio is turned off.
     */
    private void startInitService() {
        Intent intent = new Intent(this, UsbAccessoryMirrorService.class);
        intent.setAction("com.teltetix.ezdisplay.service.initaccessorymirror");
        startService(intent);
    }

    private boolean isActivityGone() {
        return isDestroyed() || isFinishing();
    }

    /**
     * The grant result is ignored: startup continues whether or not notifications were allowed.
     */
    private void onPermissionResult(Boolean isGranted) {
        continueStartup();
    }

    /**
     * Adds the firmware info fragment on top of the container and puts it on the back stack, so
     * Back removes it. commitAllowingStateLoss lets the commit go through after state was saved,
     * at the cost of losing the fragment if the activity is restored.
     */
    private void showOtaFragment(DeviceInfo deviceInfo, OtaVersion versionInfo) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction mFragmentTransaction = fragmentManager.beginTransaction();
        FirmwareInfoFragment fragment = FirmwareInfoFragment.newInstance(deviceInfo, versionInfo);
        mFragmentTransaction.add(IdRes.fragmentContainer, fragment, "OTA");
        mFragmentTransaction.addToBackStack(null);
        mFragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * A new fragment is added on every call, so repeated taps stack several settings screens on
     * the back stack.
     */
    private void showSettingsFragment() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction mFragmentTransaction = fragmentManager.beginTransaction();
        SettingsFragment fragment = new SettingsFragment();
        mFragmentTransaction.add(IdRes.fragmentContainer, fragment, "Settings");
        mFragmentTransaction.addToBackStack(null);
        mFragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Launches the url extra of the current intent when one exists and returns true; callers
     * currently ignore the result.
     */
    private boolean handleWebUrlIntent() {
        if (getIntent() != null && getIntent().getExtras() != null) {
            Bundle bundle = getIntent().getExtras();
            String url = (String) bundle.get("url");
            if (url != null) {
                UrlLauncher.launch(this, Uri.parse(url));
                return true;
            }
        }

        return false;
    }

    /**
     * True if any permission in the set that getBluetoothPermissions requests is missing, for the
     * same Android versions.
     */
    private boolean needsLocationPermission() {

        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return (ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(getApplicationContext(),
                            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(getApplicationContext(),
                            Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(getApplicationContext(),
                            Manifest.permission.BLUETOOTH_SCAN) != PackageManager.PERMISSION_GRANTED);
        } else {
            return (ContextCompat.checkSelfPermission(getApplicationContext(),
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ||
                    ContextCompat.checkSelfPermission(getApplicationContext(),
                            Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED);
        }
    }

    /**
     * Reached from each exit of the notification prompt: no prompt needed, enable on older
     * Android, disable, and after the notification permission result.
     */
    private void continueStartup() {
        connectAccessory();

        // Open a url passed in the launch intent
        handleWebUrlIntent();
    }

    /**
     * doInBackground always returns true, so onPostExecute on the UI thread runs the OTA check
     * when the ad config allows it, and then clears webUrlIntent so it is handled once.
     */
    private class IntentCheckTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPostExecute(Boolean result) {
            boolean db_status = result;

            if (db_status && webUrlIntent != null) {
                webUrlIntent.getStringExtra(Intent.EXTRA_TEXT);
                if (AdConfigLoader.shouldShowAd(MainActivity.this)) {
                    checkOtaUpdate();
                }
                webUrlIntent = null;
            }
        }

        @Override
        protected Boolean doInBackground(Void... voids) {
            return true;
        }
    }

    /**
     * Asks the mirror service to process the connected devices; startService delivers the action
     * whether or not the service is already running.
     */
    private void processDevices() {
        Intent intent = new Intent(this, UsbAccessoryMirrorService.class);
        intent.setAction("com.teltetix.ezdisplay.service.processdevices");
        startService(intent);
    }

    /**
     * The flag is cleared before the service starts, so the second of the two callers (status
     * callback or 3 s timer) finds nothing to do.
     */
    private void resumeAoaIfPending() {
        if (aoaPending) {
            aoaPending = false;
            startInitService();
        }
    }

    /**
     * Posted to the UI thread because it is called from the ad config callback. It hides the
     * Taboola container, shows the banner and loads a default request; the listener only logs.
     */
    private void loadAdmobAd() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                taboolaContainer.setVisibility(View.GONE);
                adView.setVisibility(View.VISIBLE);
                AdRequest adRequest = new AdRequest.Builder().build();
                adView.loadAd(adRequest);
                adView.setAdListener(new AdListener() {
                    @Override
                    public void onAdClicked() {
                        Logger.debug("UsbDisplay", "onAdClicked: ");
                    }

                    @Override
                    public void onAdClosed() {
                        Logger.debug("UsbDisplay", "onAdClosed: ");
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError adError) {
                        adError.getDomain();
                        Logger.debug("UsbDisplay", "errorCode : " + adError.getCode());
                        Logger.debug("UsbDisplay", "errorMessage : " + adError.getMessage());
                        Logger.debug("UsbDisplay", "responseInfo : " + adError.getResponseInfo().toString());
                        Logger.debug("UsbDisplay", "cause : " + adError.getCause());
                        Logger.debug("UsbDisplay", adError.toString());
                    }

                    @Override
                    public void onAdLoaded() {
                        Logger.debug("UsbDisplay", "onAdLoaded: ");
                    }

                    @Override
                    public void onAdOpened() {
                        Logger.debug("UsbDisplay", "onAdOpened: ");
                    }
                });
            }
        });
    }

    /**
     * Skipped while finishing. OK just closes. Cancel stops the mirror service, marks AOA as
     * pending, asks the device to disable AOA audio and shows the wait dialog, and the init
     * service restarts when the status callback or the wait timer comes first.
     */
    private void showAoaDialog() {
        if (!isFinishing()) {
            new AlertDialog.Builder(MainActivity.this, ThemeIds.dialogTheme)
                    .setCancelable(false)
                    .setTitle(StringIds.aoaTitle)
                    .setMessage(StringIds.aoaMessage)
                    .setPositiveButton(StringIds.okText,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    dialog.dismiss();
                                }
                            })
                    .setNegativeButton(StringIds.cancelText,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    stopMirrorService();
                                    aoaPending = true;
                                    DeviceManager.getInstance().disableAOAAudio(new Client.AOAStatusListener() {
                                        @Override
                                        public void onUpdateAOAStatus(String status) {
                                            dismissWaitDialog();
                                            // Only an "ok" status marks the device info as
                                            // AOA-disabled; any other status still goes on to the
                                            // pending restart.
                                            if (status.equals("ok")) {
                                                DeviceManager.getInstance().getDeviceInfo().disableAOA();
                                            }
                                            resumeAoaIfPending();
                                        }
                                    });

                                    dialog.dismiss();
                                    showWaitDialog();
                                }
                            })
                    .show();
        }
    }

    /**
     * Decision: a missing home_bottom slot or a failed config load uses AdMob, a slot with
     * need=false shows nothing, provider "taboola" uses Taboola, "admob" uses AdMob, and any other
     * provider shows nothing. For example, a slot with need=true and provider "admob" reaches
     * loadAdmobAd.
     */
    private void loadHomeBottomAd() {
        AdConfigLoader.load(this, new AdConfigLoader.AdConfigCallback() {
            @Override
            public void onAdLoaded(AdsConfig config) {
                AdSlot slot = config.getAds().getHome_bottom();
                // Without a home_bottom slot the AdMob banner is used
                if (slot != null) {
                    if (!slot.isNeed()) {
                        return;
                    }
                    String provider = slot.getProvider();
                    if (provider.equals("taboola")) {
                        loadTaboolaAd();
                        return;
                    }
                    if (!provider.equals("admob")) {
                        return;
                    }
                }
                loadAdmobAd();
            }

            @Override
            public void onAdFailed() {
                loadAdmobAd();
            }
        });
    }

    /**
     * Asks only for the two location permissions. On grant it reuses or creates the guide, passes
     * voiceActive as its auto-connect flag, and adds it as a container-less fragment with a fade;
     * any denial opens this app's system settings page.
     */
    private void showBtGuide() {
        Dexter.withActivity(MainActivity.this).withPermissions(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION)
            .withListener(new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    if (report.areAllPermissionsGranted()) {
                        if (btGuideFragment == null) {
                            btGuideFragment = new BtGuideDialog();
                        }
                        btGuideFragment.setAutoConnect(voiceActive);

                        final FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        fragmentTransaction.add(btGuideFragment, "BtGuideDialog");
                        fragmentTransaction.commitAllowingStateLoss();
                    } else {
                        Intent intent = new Intent();
                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.fromParts("package", getPackageName(), null));
                        startActivity(intent);
                    }
                }

                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    token.continuePermissionRequest();
                }
            })
            .check();
    }

    /**
     * The connectivity answer can arrive after the state has changed, so the button and its "show"
     * event appear only if the screen is still MIRROR_ON and not finishing. When offline the
     * button stays hidden, as applyState left it.
     */
    private void showLiveTvHint() {
        LiveTvHelper.checkInternet(new LiveTvHelper.LiveTvListener() {
            @Override
            public void onOnline() {
                if (state == MirrorState.MIRROR_ON && !isFinishing()) {
                    liveTvButton.setVisibility(View.VISIBLE);
                    Bundle params = new Bundle();
                    params.putString("item_category", "livetv_button");
                    params.putString("item_name", "show");
                    params.putString("item_variant", String.valueOf(getDayOfWeekIndex()));
                    Analytics.logEventWithParams(AnalyticsEvent.EVENT_LIVE_TV.getName(), params);
                }
            }

            @Override
            public void onOffline() {

            }
        });
    }

    /**
     * Gated by the stored rating preferences. When the activity isn't in the foreground, the
     * package's launch intent, with flags and package cleared, is started to bring the app forward
     * before the dialog. Rate opens the Play Store page and records the app as rated; Later
     * records the current time in milliseconds.
     */
    private void showRatingDialog() {
        if (!CaptureDebug.shouldShowRatePrompt(this)) {
            return;
        }
        if (!isFinishing()) {
            if (resumed == false) {
                Intent i = getPackageManager().getLaunchIntentForPackage( getPackageName() );
                i.setFlags(0);
                i.setPackage(null);
                startActivity(i);
            }
            Analytics.logEvent(AnalyticsEvent.EVENT_RATING.getName(), "rating_show");
            new AlertDialog.Builder(MainActivity.this, ThemeIds.dialogTheme)
                    .setCancelable(false)
                    .setTitle(StringIds.ratingTitle)
                    .setMessage(StringIds.ratingMessage)
                    .setPositiveButton(StringIds.rateText,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    Analytics.logEvent(AnalyticsEvent.EVENT_RATING.getName(), "rating_yes");
                                    dialog.dismiss();
                                    AppRater.openPlayStore(MainActivity.this, getPackageName());
                                    CaptureDebug.setAppRated(MainActivity.this, true);
                                }
                            })
                    .setNegativeButton(StringIds.laterText,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    Analytics.logEvent(AnalyticsEvent.EVENT_RATING.getName(), "rating_no");
                                    CaptureDebug.setLastRateCancelTime(MainActivity.this,
                                            new java.util.Date().getTime());
                                    dialog.dismiss();
                                }
                            })
                    .show();
        }
    }

    /**
     * Posted to the UI thread because it is called from the ad config callback. It swaps the AdMob
     * view for the Taboola container, adds the unit built in onCreate to a page and fetches its
     * content.
     */
    private void loadTaboolaAd() {
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                adView.setVisibility(View.GONE);
                taboolaContainer.setVisibility(View.VISIBLE);

                Taboola.getClassicPage("https://play.google.com/store/apps/details?id=com.teltetix.usbdisplay", "article")
                        .addUnitToPage(taboolaUnit, "Textlink - 320x50", "thumbnails-a-1x1-textlink-dfp", 1, new TBLClassicListener() {

                            @Override
                            public boolean onItemClick(String placementName, String itemId, String organicType, boolean clsOnly, String itemType) {
                                return super.onItemClick(placementName, itemId, organicType, clsOnly, itemType);
                            }

                        });

                taboolaUnit.fetchContent();
            }
        });
    }

    /**
     * Runs only before any device is known. It takes the first accessory UsbManager lists; with
     * permission it hands that accessory to the mirror service and sets DeviceManager's state to
     * WAITING, and without permission it only shows a toast. A null list is just logged.
     */
    private void connectAccessory() {
        if (DeviceManager.getInstance().getDeviceInfo() == null) {
            UsbManager usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
            UsbAccessory[] accessories = usbManager.getAccessoryList();
            UsbAccessory accessory = (accessories == null ? null : accessories[0]);
            if (accessory != null) {
                if (usbManager.hasPermission(accessory)) {
                    startMirrorWithAccessory(accessory);
                    DeviceManager.getInstance().setConnectionState(MirrorState.WAITING);
                } else {
                    Toast.makeText(this, "No " + accessory.getDescription() + "'s permission", Toast.LENGTH_SHORT).show();
                }
            } else {
                Logger.debug("UsbDisplay", "mAccessory is null");
            }
        }
    }

    private void startMirrorWithAccessory(UsbAccessory accessory) {
        Intent intent = new Intent(this, UsbAccessoryMirrorService.class);
        intent.setAction("com.teltetix.ezdisplay.service.initaccessorymirror");
        Bundle bundle = new Bundle();
        // The accessory travels as a parcelable extra under this key, which the service must read
        // back with the same key.
        bundle.putParcelable("com.teltetix.ezdisplay.service.usb_accessory", accessory);
        intent.putExtras(bundle);
        this.startService(intent);
    }

    /**
     * Stopping is sent as a start command with the stop action, so the running service receives it
     * through the same intent path as the other actions.
     */
    private void stopMirrorService() {
        Intent intent = new Intent(this, UsbAccessoryMirrorService.class);
        intent.setAction("com.teltetix.ezdisplay.service.stopmirror");
        this.startService(intent);
    }
}
