/*
 * Checks two prompts that MainActivity raises under Robolectric. The first is the first-run
 * privacy notice, whose answer turns Firebase collection and messaging auto-init on or off. The
 * second is the rating dialog, shown when an adapter that was mirroring is unplugged. Every test
 * starts the activity through start(), which writes the preferences TestSupport.pointAtThisMachine
 * keeps before the launch. Tests then click dialog buttons and idle the main looper so the
 * handlers run before the assertions. The rating tests move the stored first-launch and
 * last-cancel times back by whole days, so the time gates open without waiting.
 */
package com.teltetix.usbdisplay;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import app.common.CaptureDebug;
import displaydevice.Phone;
import state.MirrorState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The first-run privacy notice, and the rating prompt after a mirrored session ends.
 */
public class PromptsTest extends Phone {
    /**
     * One day in milliseconds, 86,400,000, multiplied by day counts to backdate stored timestamps.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    /**
     * The preferences must be written before show(), because the activity reads them as it starts;
     * with privacyAnswered false the notice is still pending and appears on launch.
     */
    private MainActivity start(boolean privacyAnswered) {
        TestSupport.pointAtThisMachine("http://127.0.0.1:9", privacyAnswered);
        return show(MainActivity.class, new Intent(Intent.ACTION_MAIN));
    }

    @Test
    public void enablingThePrivacyNoticeContinuesAndAsksToPostNotifications() {
        MainActivity activity = start(false);
        // The monitor service is already started while the notice is open, so its start does not
        // wait for the user's answer.
        assertEquals(UsbMonitorService.class.getName(), services.get(0).getComponent().getClassName());

        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(notice.isShowing());
        notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click posts work to the main looper; idling runs the dialog's handlers before the
        // checks read the stored flags.
        ShadowLooper.idleMainLooper();

        assertFalse(CaptureDebug.needsPrivacyNotice(activity));
        assertTrue(CaptureDebug.isFirebaseEnabled(activity));
        assertTrue(FirebaseMessaging.getInstance().isAutoInitEnabled());
        // Only the most recent permission request is inspected, and only for containing
        // POST_NOTIFICATIONS, so other permissions asked in the same request don't fail the test.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.POST_NOTIFICATIONS));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void disablingThePrivacyNoticeTurnsFirebaseOffAndConnectsTheDisplay() {
        // The accessory is plugged in before launch, so once the notice is declined the app goes
        // straight on to the display and reaches WAITING.
        adapter.plugAccessory(true);
        MainActivity activity = start(false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(activity.isFinishing());
        assertEquals(MirrorState.WAITING, state());
        assertFalse(CaptureDebug.isFirebaseEnabled(activity));
        assertFalse(FirebaseMessaging.getInstance().isAutoInitEnabled());
        // Nothing was agreed, so the notice comes back on the next start.
        assertTrue(CaptureDebug.needsPrivacyNotice(activity));
    }

    /** Plugs the adapter in ('a'ccessory or 'b'ulk), mirrors, unplugs it; returns the dialog shown then. */
    private androidx.appcompat.app.AlertDialog mirrorThenUnplug(char kind) {
        mirrorOn(kind);
        // Clearing the recorded dialogs first means the result is only a dialog raised by the
        // unplug, or null when none was.
        ShadowDialog.reset();
        adapter.unplug();
        pump();
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    private void firstLaunchedDaysAgo(Context context, int days) {
        // days * DAY multiplies an int by a long and so is computed in long; 8 days gives
        // 691,200,000 ms before now with no overflow.
        CaptureDebug.setFirstLaunchTime(context, System.currentTimeMillis() - days * DAY);
    }

    @Test
    public void ratingWaitsAWeekThenRateOpensTheStoreAndStopsAsking() {
        MainActivity activity = start(true);
        // With a fresh first-launch time the wait has not passed, so even a full mirror and unplug
        // shows nothing.
        assertNull(mirrorThenUnplug('a'));

        // Eight days back is past the week the test name gives, so from here only the session's
        // own outcome decides the prompt.
        firstLaunchedDaysAgo(activity, 8);
        // Capture refused: the session never mirrored, so no prompt.
        attach(adapter.plugAccessory(true));
        consent(false);
        ShadowDialog.reset();
        adapter.unplug();
        pump();
        assertEquals(MirrorState.IDLE, state());
        assertNull(ShadowDialog.getLatestDialog());

        // Rate is the positive button; it should open the store listing and stop further prompts,
        // which the final null check confirms.
        mirrorThenUnplug('a').getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent store = shadowOf(activity).getNextStartedActivity();
        // The store link is built from the running package name, so it holds for any application
        // id.
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        assertNull(mirrorThenUnplug('a'));
    }

    @Test
    public void laterAsksAgainAfterThirtyDays() {
        MainActivity activity = start(true);
        firstLaunchedDaysAgo(activity, 8);
        // Later is the negative button; it stores a cancel time, so the session straight after
        // gives no dialog.
        mirrorThenUnplug('b').getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertNull(mirrorThenUnplug('b'));

        // Moving the cancel 31 days back passes the thirty-day wait while the first launch is
        // still eight days old, so the prompt returns.
        CaptureDebug.setLastRateCancelTime(activity, System.currentTimeMillis() - 31 * DAY);
        assertTrue(mirrorThenUnplug('b').isShowing());
    }
}
