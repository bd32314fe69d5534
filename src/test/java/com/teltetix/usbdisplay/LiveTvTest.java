/*
 * Checks the live TV button on MainActivity. mirror sets the display's details in DeviceManager,
 * builds the activity and publishes MIRROR_ON. The test then waits for the button to appear and
 * inspects the link that a click opens. tearDown destroys the activity and resets the devices,
 * because DeviceManager's shared instance would otherwise carry this state into the next test.
 */
package com.teltetix.usbdisplay;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.google.gson.Gson;
import com.teltetix.usbdisplay.device.DeviceInfo;
import com.teltetix.usbdisplay.device.DeviceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.common.ServerUrls;
import app.res.IdRes;
import state.MirrorState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Live TV: shown while mirroring once the internet check answers, and opened with the display's
 * and this phone's details.
 */
@RunWith(RobolectricTestRunner.class)
public class LiveTvTest {
    private ActivityController<MainActivity> controller;

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        TestSupport.resetDevices();
    }

    private MainActivity mirror() {
        TestSupport.pointAtThisMachine("http://127.0.0.1:9", true);
        // hostname, deviceid and ota_vendor set here are the values the opened link must carry as
        // query parameters.
        DeviceManager.getInstance().setDeviceInfo(new Gson().fromJson("{\"hostname\":\"Den TV\",\"deviceid\":\"ab:cd\","
                + "\"firmware_version\":\"1.0\",\"ota_vendor\":\"vendorx\"}", DeviceInfo.class));
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        // MIRROR_ON is published after setup, so the activity is already resumed when the state
        // changes.
        DeviceManager.getInstance().setConnectionState(MirrorState.MIRROR_ON);
        return controller.get();
    }

    @Test
    public void buttonShownWhileMirroringOpensTheLinkWithTheDetails() {
        final MainActivity activity = mirror();
        final View button = activity.findViewById(IdRes.liveTvButton);
        // The button shows only after the internet check answers, so the test polls instead of
        // asserting at once.
        TestSupport.awaitUntil("the internet check", () -> button.getVisibility() == View.VISIBLE);

        button.performClick();
        Uri opened = shadowOf(activity).getNextStartedActivity().getData();
        // getNextStartedActivity gives the intent the click started. Its link must be the redirect
        // URL followed by a query that begins with os_type=android.
        assertTrue(opened.toString().startsWith(ServerUrls.getRedirectUrl(activity) + "?os_type=android&"));
        assertEquals("Den TV", opened.getQueryParameter("hostname"));
        assertEquals("ab:cd", opened.getQueryParameter("deviceid"));
        assertEquals("vendorx", opened.getQueryParameter("ota_vendor"));
        assertEquals("com.teltetix.usbdisplay", opened.getQueryParameter("app_id"));
    }
}
