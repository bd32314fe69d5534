/*
 * Checks the settings screen built from the display's handshake. openSettings loads SETTINGS as
 * the DeviceInfo, registers a RecordingClient under "tv" and opens the fragment tagged Settings
 * from MainActivity. Tests change preferences through callChangeListener or clicks, read the
 * set-setting requests the client recorded, and feed JSON-RPC answers back with receive, idling
 * the main looper so the fragment reacts.
 */
package app.ota;

import android.content.Intent;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.gson.Gson;
import com.teltetix.usbdisplay.MainActivity;
import com.teltetix.usbdisplay.TestSupport;
import com.teltetix.usbdisplay.api.jrpc.RecordingClient;
import com.teltetix.usbdisplay.device.DeviceInfo;
import com.teltetix.usbdisplay.device.DeviceManager;
import com.teltetix.usbdisplay.view.preference.HintPreference;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Error;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Request;
import com.thetransactioncompany.jsonrpc2.JSONRPC2Response;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import app.common.CaptureDebug;
import app.common.ServerUrls;
import app.res.StringIds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs under Robolectric so preferences, toasts and started activities can be read through
 * shadows.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsFragmentTest {
    /**
     * Two settings: resolution becomes a list preference from params and selected, hdcp becomes a
     * switch from state, and hdcp's alert adds a hint row after it.
     */
    private static final String SETTINGS = "{\"hostname\":\"TV\",\"setting\":["
            + "{\"id\":\"resolution\",\"title\":\"Resolution\",\"params\":[\"720p\",\"1080p\"],\"selected\":\"1080p\"},"
            + "{\"id\":\"hdcp\",\"title\":\"HDCP\",\"state\":true,\"alert\":\"Re-plug after changing this\"}]}";

    private ActivityController<MainActivity> controller;
    private RecordingClient client;
    private SettingsFragment settings;

    @Before
    public void openSettings() {
        TestSupport.pointAtThisMachine("http://127.0.0.1:9", true);
        client = new RecordingClient(TestSupport.context());
        DeviceManager.getInstance().getClients().put("tv", client);
        DeviceManager.getInstance().setDeviceInfo(new Gson().fromJson(SETTINGS, DeviceInfo.class));

        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        controller.get().onSettingClick(new View(controller.get()));
        // Idling after the click commits the fragment transaction before findFragmentByTag runs.
        ShadowLooper.idleMainLooper();
        settings = (SettingsFragment) controller.get().getSupportFragmentManager().findFragmentByTag("Settings");
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        TestSupport.resetDevices();
    }

    /**
     * Builds a success answer with the ID of the last request for that method, asserting that the
     * request was sent; the result is inserted as raw JSON.
     */
    private String reply(String method, String result) {
        JSONRPC2Request request = client.lastRequest(method);
        assertNotNull(method + " sent", request);
        return "{\"jsonrpc\":\"2.0\",\"id\":" + request.getID() + ",\"result\":" + result + "}";
    }

    @Test
    public void listsTheDisplaysSettingsAndSendsAChange() {
        ListPreference resolution = settings.findPreference("resolution");
        assertEquals("1080p", resolution.getValue());
        SwitchPreferenceCompat hdcp = settings.findPreference("hdcp");
        assertTrue(hdcp.isChecked());
        PreferenceScreen screen = settings.getPreferenceScreen();
        // The hint sits after the two settings, so the alert is its own HintPreference rather than
        // part of the hdcp switch.
        Preference hint = screen.getPreference(2);
        assertTrue(hint instanceof HintPreference);
        assertEquals("Re-plug after changing this", hint.getSummary());

        // The listener accepts the change and sends set-setting with the setting's id and the new
        // selected value.
        assertTrue(resolution.callChangeListener("720p"));
        Map<String, Object> setting = (Map<String, Object>) client.lastRequest("set-setting").getNamedParams().get("setting");
        assertEquals("resolution", setting.get("id"));
        assertEquals("720p", setting.get("selected"));

        // A switch sends its new boolean as state instead of selected.
        hdcp.callChangeListener(false);
        setting = (Map<String, Object>) client.lastRequest("set-setting").getNamedParams().get("setting");
        assertEquals("hdcp", setting.get("id"));
        assertEquals(false, setting.get("state"));
    }

    @Test
    public void alertIsBoundAsAnItalicNoteUnderItsSetting() {
        // Adapter position 2 is the hint row. Its summary is italic, 12 × density px in size,
        // padded left by 24 dp rounded to whole pixels (density 1.5 gives 36), and not limited to
        // one line.
        View row = settings.getListView().findViewHolderForAdapterPosition(2).itemView;
        TextView summary = row.findViewById(android.R.id.summary);
        assertEquals("Re-plug after changing this", summary.getText().toString());
        assertEquals(Typeface.ITALIC, summary.getTypeface().getStyle());
        float density = row.getResources().getDisplayMetrics().density;
        assertEquals(12 * density, summary.getTextSize(), 0.01);
        assertEquals((int) (24 * density + 0.5f), summary.getPaddingLeft());
        assertTrue(summary.getMaxLines() > 1);
    }

    @Test
    public void reloadAsksTheDisplayAgainAndItsAnswerRefreshesTheList() {
        settings.findPreference("resolution").callChangeListener("720p");
        // A re-load post-action makes the fragment send get-handshake. The answer's setting list
        // replaces the old one, so resolution disappears and the new audio switch shows its false
        // state.
        client.receive(reply("set-setting", "{\"post-action\":\"re-load\"}"));
        ShadowLooper.idleMainLooper();

        client.receive(reply("get-handshake", "{\"setting\":[{\"id\":\"audio\",\"title\":\"Audio\",\"state\":false}]}"));
        ShadowLooper.idleMainLooper();
        assertNull(settings.findPreference("resolution"));
        assertFalse(((SwitchPreferenceCompat) settings.findPreference("audio")).isChecked());
    }

    @Test
    public void refusedChangeIsSkippedAndReplugIsToldToTheUser() {
        settings.findPreference("resolution").callChangeListener("720p");
        // The first change is refused with INVALID_PARAMS, yet the next change still goes out, and
        // its re-plug post-action shows the settings_replug toast.
        client.receive(new JSONRPC2Response(JSONRPC2Error.INVALID_PARAMS, client.lastRequest("set-setting").getID()).toString());
        settings.findPreference("hdcp").callChangeListener(false);
        client.receive(reply("set-setting", "{\"post-action\":\"re-plug\"}"));
        ShadowLooper.idleMainLooper();
        assertEquals(controller.get().getString(StringIds.settings_replug), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void notificationsSwitchAndPages() {
        // Notifications start on; one click turns off both the stored flag and Firebase Messaging
        // auto-init.
        SwitchPreferenceCompat notifications = settings.findPreference("key_checkbox_firebase");
        assertTrue(notifications.isChecked());
        notifications.performClick();
        assertFalse(CaptureDebug.isFirebaseEnabled(controller.get()));
        assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled());

        PreferenceScreen screen = settings.getPreferenceScreen();
        // The privacy entry sits third from the end, and clicking it starts an activity whose data
        // is the privacy URL.
        Preference privacy = screen.getPreference(screen.getPreferenceCount() - 3);
        privacy.performClick();
        Intent opened = shadowOf(controller.get().getApplication()).getNextStartedActivity();
        assertEquals(ServerUrls.getPrivacyUrl(controller.get()), opened.getDataString());
    }
}
