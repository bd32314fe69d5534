package com.teltetix.usbdisplay.service;

import android.app.Notification;
import android.app.NotificationManager;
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
 * A push message with a url posts a notice; tapping it opens the app, which opens the url.
 */
@RunWith(RobolectricTestRunner.class)
public class FCMServiceTest {
    private static Intent message(String url) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT")
                .putExtra("from", "sender")
                .putExtra("gcm.notification.title", "New firmware")
                .putExtra("gcm.notification.body", "Update your display");
        return url == null ? intent : intent.putExtra("url", url);
    }

    @Test
    public void messageWithAUrlPostsANoticeThatOpensIt() {
        TestSupport.pointAtThisMachine("http://127.0.0.1:9", true);
        Robolectric.buildService(FCMService.class, message(null)).create().startCommand(0, 1);
        Robolectric.buildService(FCMService.class, message("https://example.com/news")).create().startCommand(0, 2);

        NotificationManager manager = (NotificationManager) TestSupport.context().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        Notification notice = posted.get(0);
        assertEquals("New firmware", shadowOf(notice).getContentTitle().toString());
        assertEquals("Update your display", shadowOf(notice).getContentText().toString());

        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class, tap).setup();
        Intent opened = shadowOf(app.get()).getNextStartedActivity();
        assertEquals("https://example.com/news", opened.getDataString());
        assertTrue(shadowOf(notice.contentIntent).isActivityIntent());
        app.pause().stop().destroy();
    }
}
