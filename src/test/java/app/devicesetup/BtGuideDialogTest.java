/*
 * Drives the Bluetooth guide and the main screen's audio icon under Robolectric. setUp grants
 * location and Bluetooth permissions, fakes an enabled adapter with one bonded speaker and an A2DP
 * proxy, and records that speaker's address as the display's saved device before launching
 * MainActivity. Each test then opens the guide through openGuide or changes DeviceManager's mirror
 * state, idles the main looper so queued work runs, and checks the list, the dialogs,
 * DeviceManager's config and the icon. tearDown destroys the activity and resets DeviceManager so
 * tests do not leak state into one another.
 */
package app.devicesetup;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.teltetix.usbdisplay.MainActivity;
import com.teltetix.usbdisplay.TestSupport;
import com.teltetix.usbdisplay.device.DeviceInfo;
import com.teltetix.usbdisplay.device.DeviceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

import app.res.AppResources;
import app.res.IdRes;
import state.MirrorState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Bluetooth audio: the guide lists bonded and discovered devices and connects the chosen one;
 * the main screen's polling shows whether the display's saved speaker plays.
 */
@RunWith(RobolectricTestRunner.class)
public class BtGuideDialogTest {
    /**
     * This address is used both for the bonded device and inside the DeviceInfo JSON, which is
     * what makes it the saved speaker.
     */
    private static final String SPEAKER = "00:11:22:33:44:55";

    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private BluetoothA2dp a2dp;
    private BluetoothDevice speaker;

    @Before
    public void setUp() {
        TestSupport.pointAtThisMachine("http://127.0.0.1:9", true);
        // Granted up front so the discovery and connect code runs without permission prompts.
        shadowOf((android.app.Application) TestSupport.context()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        speaker = adapter.getRemoteDevice(SPEAKER);
        shadowOf(speaker).setName("Speaker");
        shadowOf(adapter).setBondedDevices(Collections.singleton(speaker));
        // A shadow-created A2DP proxy, handed out as the adapter's profile proxy, lets tests mark
        // the speaker connected with addDevice.
        a2dp = Shadow.newInstanceOf(BluetoothA2dp.class);
        shadowOf(adapter).setProfileProxy(BluetoothProfile.A2DP, a2dp);
        // Only bd_addr is set; the rest of DeviceInfo stays at Gson defaults.
        DeviceManager.getInstance().setDeviceInfo(new Gson().fromJson(
                "{\"capability\":{\"bluetooth_device\":{\"bd_addr\":\"" + SPEAKER + "\"}}}", DeviceInfo.class));

        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        TestSupport.resetDevices();
    }

    private BtGuideDialog openGuide() {
        // The click first asks to enable Bluetooth; answering RESULT_OK and idling the looper lets
        // the guide fragment be committed under its tag.
        activity.onBTClick(new View(activity));
        Intent enable = shadowOf(activity).getNextStartedActivity();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, enable.getAction());
        shadowOf(activity).receiveResult(enable, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        return (BtGuideDialog) activity.getSupportFragmentManager().findFragmentByTag("BtGuideDialog");
    }

    @Test
    public void listsBondedAndDiscoveredDevicesAndConnectsTheChosenOne() {
        BtGuideDialog guide = openGuide();
        RecyclerView list = guide.getView().findViewById(IdRes.listview_devices);

        BluetoothDevice headphones = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(headphones).setName("Headphones");
        Intent found = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, headphones);
        activity.sendBroadcast(found);
        // The same discovery is sent twice, yet the list holds only the speaker and the
        // headphones, so duplicates are not added.
        activity.sendBroadcast(found);
        ShadowLooper.idleMainLooper();
        assertEquals(2, list.getAdapter().getItemCount());

        // Measuring and laying out the RecyclerView creates the view holders that
        // findViewHolderForAdapterPosition needs.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        TextView savedStatus = list.findViewHolderForAdapterPosition(0).itemView.findViewById(IdRes.deviceStatus);
        assertEquals("saved", savedStatus.getText().toString());

        // Makes the fake createBond report success so the headphones leave BOND_NONE.
        shadowOf(headphones).setCreatedBond(true);
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        ShadowLooper.idleMainLooper();
        // Not bonded yet, so choosing it starts pairing, under a progress dialog.
        assertTrue(headphones.getBondState() != BluetoothDevice.BOND_NONE);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());

        // The bonded speaker connects over A2DP, and the system reports the new state (no poll runs).
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        // The proxy is updated before the broadcast so code reacting to it sees the speaker among
        // the connected devices.
        shadowOf(a2dp).addDevice(speaker, BluetoothProfile.STATE_CONNECTED);
        activity.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, speaker));
        ShadowLooper.idleMainLooper();
        // The connection closes the progress dialog and stores the speaker as the configured
        // device. After a fresh layout, the saved row's status and the main screen's voice icon
        // both show it playing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(speaker, DeviceManager.getInstance().getConfig().getDevice());
        list.layout(0, 0, 1000, 1000);
        assertEquals("saved, connected", savedStatus.getText().toString());
        ImageView voice = activity.findViewById(IdRes.mirrorGif);
        assertEquals(AppResources.iconOn, shadowOf(voice.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void guideOpenedWithBluetoothOffAndNoDisplayListsDevicesOnDoneAndClosesMidConnect() {
        // With no display info and Bluetooth off, the guide opens after the enable result, but
        // devices are listed only once Done is pressed with the adapter back on.
        DeviceManager.getInstance().setDeviceInfo(null);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BtGuideDialog guide = openGuide();
        RecyclerView list = guide.getView().findViewById(IdRes.listview_devices);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        guide.getView().findViewById(IdRes.btn_done).performClick();
        ShadowLooper.idleMainLooper();
        // One row: the bonded speaker, since no discovery broadcasts are sent.
        assertEquals(1, list.getAdapter().getItemCount());

        // The user closes the guide while the speaker connects; its 20 s timeout goes with it.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        guide.dismiss();
        // Advancing 21 s of looper time moves past the 20 s timeout, after which the progress
        // dialog is no longer showing.
        ShadowLooper.idleMainLooper(21, TimeUnit.SECONDS);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void speakerConnectQueuedAsTheDisplayLeavesIsDropped() {
        // Turning mirroring on queues a connect to the saved speaker; clearing the display info
        // before the looper runs must leave A2DP with no connected device.
        DeviceManager.getInstance().setConnectionState(MirrorState.MIRROR_ON);
        DeviceManager.getInstance().setDeviceInfo(null);
        ShadowLooper.idleMainLooper();
        assertTrue(a2dp.getConnectedDevices().isEmpty());
    }

    @Test
    public void pollingWhileMirroringShowsTheSavedSpeakerPlaying() {
        // Once mirroring starts, the voice icon is visible and off while the speaker is not
        // connected.
        DeviceManager.getInstance().setConnectionState(MirrorState.MIRROR_ON);
        ShadowLooper.idleMainLooper();
        ImageView voice = activity.findViewById(IdRes.mirrorGif);
        assertEquals(View.VISIBLE, voice.getVisibility());
        assertEquals(AppResources.iconOff, shadowOf(voice.getDrawable()).getCreatedFromResId());

        shadowOf(a2dp).addDevice(speaker, BluetoothProfile.STATE_CONNECTED);
        // Seven seconds of looper time lets the polling run at least once and find the speaker now
        // connected, which makes voice active and switches the icon on.
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        assertTrue(DeviceManager.getInstance().getConfig().isVoiceActive());
        assertEquals(AppResources.iconOn, shadowOf(voice.getDrawable()).getCreatedFromResId());
    }
}
