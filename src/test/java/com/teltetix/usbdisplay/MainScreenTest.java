/*
 * Checks that MainActivity's main screen follows the MirrorState set on DeviceManager. publish
 * sets a state and runs the main looper so the view changes land before the assertions. Each test
 * gets a fresh activity from setUp, and tearDown destroys it and resets the shared devices. The
 * cases cover idle, waiting, a waiting timeout, missing pairing info, mirroring with the hostname,
 * and mirroring off with a tap that starts mirroring again.
 */
package com.teltetix.usbdisplay;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.gson.Gson;
import com.teltetix.usbdisplay.device.DeviceInfo;
import com.teltetix.usbdisplay.device.DeviceManager;
import com.teltetix.usbdisplay.service.UsbAccessoryMirrorService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import app.res.IdRes;
import app.res.StringIds;
import state.MirrorState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen follows the mirroring state DeviceManager publishes.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        TestSupport.pointAtThisMachine("http://127.0.0.1:9", true);
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        activity = controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        TestSupport.resetDevices();
    }

    private void publish(MirrorState state) {
        DeviceManager.getInstance().setConnectionState(state);
        // Without running the looper, view updates posted to it would still be pending when the
        // test reads the views.
        ShadowLooper.idleMainLooper();
    }

    private boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void idleThenWaitingThenFailWhenWaitingTimesOut() {
        // Before any state is published, the screen shows the idle image and idle text.
        assertTrue(shown(IdRes.idleImage));
        assertEquals(activity.getString(StringIds.idleText), text(IdRes.statusText));

        publish(MirrorState.WAITING);
        assertTrue(shown(IdRes.waitingGif));
        assertTrue(!shown(IdRes.idleImage));
        assertEquals(activity.getString(StringIds.waitingText), text(IdRes.statusText));

        // Ten seconds of looper time lets the waiting state time out. The fail view appears, and
        // the idle image returns alongside it.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(shown(IdRes.failView));
        assertTrue(shown(IdRes.idleImage));
        assertEquals(activity.getString(StringIds.mirrorFailText), text(IdRes.statusText));

        // A later state still changes the text while the fail view stays shown.
        publish(MirrorState.NO_PAIRING_INFO);
        assertTrue(shown(IdRes.failView));
        assertEquals(activity.getString(StringIds.noPairingText), text(IdRes.statusText));
    }

    @Test
    public void mirrorOnShowsTheDisplaysHostname() {
        // Only hostname is set. The info text is the prefix string, a newline, then the hostname.
        DeviceManager.getInstance().setDeviceInfo(new Gson().fromJson("{\"hostname\":\"Living room\"}", DeviceInfo.class));
        publish(MirrorState.MIRROR_ON);
        assertTrue(shown(IdRes.mirrorImage));
        assertTrue(!shown(IdRes.statusText));
        assertEquals(activity.getString(StringIds.hostnamePrefix) + "\nLiving room", text(IdRes.infoText));
        // Mirroring going on is no reason to time out.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertTrue(shown(IdRes.mirrorImage));
    }

    @Test
    public void mirrorOffAsksToTapAndTheTapMirrorsAgain() {
        publish(MirrorState.MIRROR_OFF);
        assertTrue(shown(IdRes.offImage));
        assertEquals(activity.getString(StringIds.mirrorOffText), text(IdRes.infoText));

        // Clearing first ensures the service checked below is the one the tap started, not one
        // started during setup.
        shadowOf(activity.getApplication()).clearStartedServices();
        activity.findViewById(IdRes.fragmentContainer).performClick();
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        // The tap must start UsbAccessoryMirrorService with the initaccessorymirror action.
        assertEquals(UsbAccessoryMirrorService.class.getName(), started.getComponent().getClassName());
        assertEquals("com.teltetix.ezdisplay.service.initaccessorymirror", started.getAction());
    }
}
