/*
 * Runs the firmware-update flow end to end against a local VendorServer and a RecordingClient on
 * the display link. The @Before method seeds the server with vendorx 2.0 firmware, registers the
 * client under "tv", and sets the display to firmware 1.0 of vendorx. It then launches
 * MainActivity with the reopen intent, which leads to the firmware screen tagged OTA. Tests wait
 * for the screen's ad, press the upgrade button, answer the display's JSON-RPC requests with reply
 * or raw notifications, and check the dialog, the server's request list and its START/DONE log.
 */
package app.ota;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.taboola.android.TBLClassicUnit;
import com.teltetix.usbdisplay.MainActivity;
import com.teltetix.usbdisplay.TestSupport;
import com.teltetix.usbdisplay.api.jrpc.RecordingClient;
import com.teltetix.usbdisplay.device.DeviceInfo;
import com.teltetix.usbdisplay.device.DeviceManager;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import app.common.AdConfigLoader;
import app.common.CaptureDebug;
import app.res.IdRes;
import app.res.StringIds;
import vendorserver.VendorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Firmware update: the check the vendor's server answers, the firmware screen with its ad slot,
 * the download, the update over the display link, and the START/DONE status log.
 */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {
    /**
     * Its length, 10000, is what the update must report as binary-size.
     */
    private final byte[] firmware = new byte[10000];
    private VendorServer server;
    private RecordingClient display;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Intent reopen;

    @Before
    public void checkForAnUpdate() throws IOException {
        // A fixed seed gives the same bytes on every run.
        new Random(1).nextBytes(firmware);
        server = new VendorServer();
        server.addFirmware("vendorx", "2.0", firmware);
        TestSupport.pointAtThisMachine(server.baseUrl(), true);
        display = new RecordingClient(TestSupport.context());
        DeviceManager.getInstance().getClients().put("tv", display);
        DeviceManager.getInstance().setDeviceInfo(new Gson().fromJson(
                "{\"deviceid\":\"ab:cd\",\"firmware_version\":\"1.0\",\"ota_vendor\":\"vendorx\"}", DeviceInfo.class));
        // The check is allowed before the screen opens; the first test shows it blocked
        // afterwards.
        assertTrue(AdConfigLoader.shouldShowAd(TestSupport.context()));

        // Once mirroring shows, the service reopens the app with a "web url bundle".
        reopen = new Intent(TestSupport.context(), MainActivity.class)
                .putExtra("web url bundle", new Intent().putExtra(Intent.EXTRA_TEXT, "https://example.com"));
        openFirmwareScreen();
    }

    private void openFirmwareScreen() {
        controller = Robolectric.buildActivity(MainActivity.class, reopen).setup();
        activity = controller.get();
        // awaitUntil polls until the OTA fragment exists and has a view, rather than relying on a
        // single looper idle.
        TestSupport.awaitUntil("the firmware screen", () -> fragment("OTA") != null && fragment("OTA").getView() != null);
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        server.close();
        TestSupport.resetDevices();
    }

    private Fragment fragment(String tag) {
        return activity.getSupportFragmentManager().findFragmentByTag(tag);
    }

    /**
     * The ota_check slot of the vendor's ad config names Taboola. (Closing the screen before its
     * ad arrives would meet a detached fragment.)
     */
    private static void awaitAdSlot(View screen) {
        final RelativeLayout adSlot = screen.findViewById(IdRes.adContainer);
        // The slot counts as loaded once its last child is a Taboola TBLClassicUnit.
        TestSupport.awaitUntil("the ota_check ad slot", () -> adSlot.getChildAt(adSlot.getChildCount() - 1) instanceof TBLClassicUnit);
    }

    private void reply(String method, Object result) {
        // The response carries the ID of the last request sent for that method, so the client
        // matches it to that call.
        display.receive(new JSONRPC2Response(result, display.lastRequest(method).getID()).toString());
    }

    @Test
    public void upgradeDownloadsUpdatesTheDisplayAndLogsStartAndDone() {
        // The check request carries the vendor, the current firmware version and the device id as
        // query parameters.
        assertTrue(server.requests().contains("/api/firmware/check/info?vendor=vendorx&firmware_version=1.0&device_id=ab:cd"));
        TextView version = fragment("OTA").getView().findViewById(IdRes.text_version);
        // The version label reads the localized label, a colon and the server's 2.0.
        assertEquals(activity.getText(StringIds.label_new_version) + ":2.0", version.getText().toString());
        // The check is not repeated within 12 hours of showing this screen.
        assertFalse(AdConfigLoader.shouldShowAd(activity));
        awaitAdSlot(fragment("OTA").getView());

        // Delays the server's log answers by 300 ms.
        server.otaLogLatencyMs = 300;
        fragment("OTA").getView().findViewById(IdRes.btn_upgrade).performClick();
        TestSupport.awaitUntil("request-ota", () -> display.lastRequest("request-ota") != null);
        // binary-size equals the firmware array's length, as a long.
        assertEquals(10000L, display.lastRequest("request-ota").getNamedParams().get("binary-size"));

        // The display's half (the binary asked for chunk by chunk) is DeviceOtaTest's. Here the
        // update ends right after START is sent, before its answer is back.
        reply("request-ota", "ok");
        // A progress notification with percentage 60 moves the dialog's bar to 60.
        display.receive("{\"jsonrpc\":\"2.0\",\"method\":\"notify-ota-progress\",\"params\":{\"percentage\":60}}");
        ShadowLooper.idleMainLooper();
        View dialog = fragment("OTADialogFragment").getView();
        assertEquals(60, ((ProgressBar) dialog.findViewById(IdRes.progress_bar)).getProgress());

        // Completion switches the dialog title to the success text.
        display.receive("{\"jsonrpc\":\"2.0\",\"method\":\"notify-ota-complete\"}");
        ShadowLooper.idleMainLooper();
        assertEquals(activity.getText(StringIds.ota_success_title), ((TextView) dialog.findViewById(IdRes.title_text)).getText());
        // START and DONE arrive in that order. START carries the vendor, the old and new versions
        // and the device id as device_mac, and both entries share one ota_session.
        TestSupport.awaitUntil("the START and DONE logs", () -> server.otaLog().size() == 2);
        Map<String, String> start = server.otaLog().get(0);
        assertEquals("START", start.get("status_code"));
        assertEquals("vendorx", start.get("vendor"));
        assertEquals("1.0", start.get("old_version"));
        assertEquals("2.0", start.get("new_version"));
        assertEquals("ab:cd", start.get("device_mac"));
        assertEquals("DONE", server.otaLog().get(1).get("status_code"));
        assertEquals(start.get("ota_session"), server.otaLog().get(1).get("ota_session"));
    }

    @Test
    public void rotatingDuringTheUpdateKeepsOneDownloadReportingToTheDialog() {
        awaitAdSlot(fragment("OTA").getView());
        fragment("OTA").getView().findViewById(IdRes.btn_upgrade).performClick();
        TestSupport.awaitUntil("request-ota", () -> display.lastRequest("request-ota") != null);
        // Recreating the activity mid-update must bring the dialog back and keep the running
        // update reporting to it.
        controller.recreate();
        activity = controller.get();
        TestSupport.awaitUntil("the update dialog again", () -> fragment("OTADialogFragment").getView() != null);
        reply("request-ota", "ok");
        display.receive("{\"jsonrpc\":\"2.0\",\"method\":\"notify-ota-complete\"}");
        ShadowLooper.idleMainLooper();
        TextView title = fragment("OTADialogFragment").getView().findViewById(IdRes.title_text);
        assertEquals(activity.getText(StringIds.ota_success_title), title.getText());
        // Exactly one request under /firmware/ proves the rotation did not start a second
        // download.
        assertEquals(1, server.requests().stream().filter(r -> r.startsWith("/firmware/")).count());
    }

    @Test
    public void updateWithNoFirmwareForTheDisplayClosesTheScreen() {
        awaitAdSlot(fragment("OTA").getView());
        // The first screen is destroyed, and the launch time is reset to 0 so the 12-hour hold no
        // longer blocks a new check. The display is then switched to vendory, for which the server
        // has no firmware.
        controller.pause().stop().destroy();
        CaptureDebug.setLastOtaLaunchTime(TestSupport.context(), 0);
        DeviceManager.getInstance().setDeviceInfo(new Gson().fromJson(
                "{\"deviceid\":\"ab:cd\",\"firmware_version\":\"1.0\",\"ota_vendor\":\"vendory\"}", DeviceInfo.class));
        openFirmwareScreen();
        awaitAdSlot(fragment("OTA").getView());
        fragment("OTA").getView().findViewById(IdRes.btn_upgrade).performClick();
        ShadowLooper.idleMainLooper();
        // Upgrading then finds no firmware and removes the OTA fragment.
        assertNull(fragment("OTA"));
    }

    @Test
    public void notShowAgainHoldsTheCheckForThreeDays() {
        View screen = fragment("OTA").getView();
        awaitAdSlot(screen);
        ((CheckBox) screen.findViewById(IdRes.check_not_show_again)).setChecked(true);
        screen.findViewById(IdRes.close_icon).performClick();
        ShadowLooper.idleMainLooper();

        long now = System.currentTimeMillis();
        // Setting the launch 13 hours back clears the 12-hour hold, but the not-show-again hold
        // still blocks. Moving its time 3 days and 1 s back releases both, so shouldShowAd turns
        // true.
        CaptureDebug.setLastOtaLaunchTime(activity, now - TimeUnit.HOURS.toMillis(13));
        assertFalse(AdConfigLoader.shouldShowAd(activity));
        CaptureDebug.setDontCheckOtaTime(activity, now - TimeUnit.DAYS.toMillis(3) - 1000);
        assertTrue(AdConfigLoader.shouldShowAd(activity));
    }
}
