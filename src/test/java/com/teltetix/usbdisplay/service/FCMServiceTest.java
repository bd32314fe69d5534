/*
 * Sends four start intents shaped like Firebase messaging events to fresh FCMService instances and
 * checks which ones become notifications and where each one leads. message() builds them: a title
 * adds the notification title and body keys, and a url adds a "url" extra. Only the two messages
 * that carry both are expected to post. tap() then fires each notice's content intent and follows
 * MainActivity to the url it opens.
 */
package com.teltetix.usbdisplay.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.teltetix.usbdisplay.MainActivity;
import com.teltetix.usbdisplay.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A push message with a url posts a notice; tapping it opens the app, which opens that url.
 */
@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {
    /**
     * Leaving title or url null drops that part alone, so the test can send a url-less notice and
     * a data-only message; the body text is always "Update your display".
     */
    private static Intent message(String url, String title) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "sender");
        if (title != null) {
            intent.putExtra("gcm.notification.title", title).putExtra("gcm.notification.body", "Update your display");
        }
        return url == null ? intent : intent.putExtra("url", url);
    }

    @Test
    public void messagesWithAUrlPostNoticesThatEachOpenTheirOwn() throws PendingIntent.CanceledException {
        TestSupport.pointAtThisMachine("http://127.0.0.1:9", true);
        // Each message gets its own service built, created and started once, so nothing carries
        // over from one message to the next inside a service object.
        Robolectric.buildService(FCMService.class, message(null, "No url")).create().startCommand(0, 1);
        // A data-only message has no title or body to show.
        Robolectric.buildService(FCMService.class, message("https://example.com/data-only", null)).create().startCommand(0, 4);
        Robolectric.buildService(FCMService.class, message("https://example.com/fw-3.3", "Firmware 3.3")).create().startCommand(0, 2);
        Robolectric.buildService(FCMService.class, message("https://example.com/night-sale", "Night sale")).create().startCommand(0, 3);

        NotificationManager manager = (NotificationManager) TestSupport.context().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        // Exactly two notices are posted: the message with no url and the message with no title
        // post nothing.
        assertEquals(2, posted.size());
        Notification firmware = posted.get(0);
        assertEquals("Firmware 3.3", shadowOf(firmware).getContentTitle().toString());
        assertEquals("Update your display", shadowOf(firmware).getContentText().toString());
        // The content intent must start an activity, not a broadcast or a service.
        assertTrue(shadowOf(firmware.contentIntent).isActivityIntent());

        // The later notice is tapped first: if two notices shared or overwrote one content intent,
        // both taps would land on the same url, while each must open its own.
        assertEquals("https://example.com/night-sale", tap(posted.get(1)));
        assertEquals("https://example.com/fw-3.3", tap(firmware));
    }

    /** Taps the notice: its intent opens MainActivity, which opens a url; returns that url. */
    private static String tap(Notification notice) throws PendingIntent.CanceledException {
        // Sending the PendingIntent starts the activity from the application context, which is why
        // the started intent is read from the Application shadow.
        notice.contentIntent.send();
        Intent tap = shadowOf((Application) TestSupport.context()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        // MainActivity is built from the tapped intent; the url it opens is taken from the data
        // string of the next activity it starts.
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, tap).setup();
        Intent opened = shadowOf(app.get()).getNextStartedActivity();
        // The activity is torn down before returning, so the next tap starts a fresh one.
        app.pause().stop().destroy();
        return opened.getDataString();
    }
}
