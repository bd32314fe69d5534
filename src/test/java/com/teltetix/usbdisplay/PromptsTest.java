package com.teltetix.usbdisplay;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;
import com.teltetix.usbdisplay.device.DeviceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import app.common.CaptureDebug;
import state.MirrorState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The first-run privacy notice, and the rating prompt after mirroring ends.
 */
@RunWith(RobolectricTestRunner.class)
public class PromptsTest {
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    private ActivityController<MainActivity> controller;

    private MainActivity start(boolean privacyAnswered) {
        TestSupport.pointAtThisMachine("http://127.0.0.1:9", privacyAnswered);
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        return controller.get();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        TestSupport.resetDevices();
    }

    @Test
    public void enablingThePrivacyNoticeContinuesAndAsksToPostNotifications() {
        MainActivity activity = start(false);
        assertEquals(UsbMonitorService.class.getName(),
                shadowOf(activity.getApplication()).getNextStartedService().getComponent().getClassName());

        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(CaptureDebug.needsPrivacyNotice(activity));
        assertTrue(CaptureDebug.isFirebaseEnabled(activity));
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void disablingThePrivacyNoticeClosesTheApp() {
        MainActivity activity = start(false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertTrue(activity.isFinishing());
        assertFalse(CaptureDebug.isFirebaseEnabled(activity));
        assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled());
        // Nothing was agreed, so the notice comes back on the next start.
        assertTrue(CaptureDebug.needsPrivacyNotice(activity));
    }

    private androidx.appcompat.app.AlertDialog mirrorThenStop(MainActivity activity) {
        DeviceManager.getInstance().setConnectionState(MirrorState.MIRROR_ON);
        ShadowLooper.idleMainLooper();
        ShadowDialog.reset();
        DeviceManager.getInstance().setConnectionState(MirrorState.IDLE);
        ShadowLooper.idleMainLooper();
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void firstLaunchedDaysAgo(Context context, int days) {
        CaptureDebug.setFirstLaunchTime(context, System.currentTimeMillis() - days * DAY);
    }

    @Test
    public void ratingWaitsAWeekThenRateOpensTheStoreAndStopsAsking() {
        MainActivity activity = start(true);
        assertNull(mirrorThenStop(activity));

        firstLaunchedDaysAgo(activity, 8);
        mirrorThenStop(activity).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        assertNull(mirrorThenStop(activity));
    }

    @Test
    public void laterAsksAgainAfterThirtyDays() {
        MainActivity activity = start(true);
        firstLaunchedDaysAgo(activity, 8);
        mirrorThenStop(activity).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(mirrorThenStop(activity));

        CaptureDebug.setLastRateCancelTime(activity, System.currentTimeMillis() - 31 * DAY);
        assertTrue(mirrorThenStop(activity).isShowing());
    }
}
