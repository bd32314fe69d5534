/*
 * Checks which bottom banner MainActivity shows for the ads config a local VendorServer returns.
 * start can write a home_bottom entry into a temporary JSON file and have the server serve it,
 * then points the app at the server and builds the activity. The fetch and its answer do not
 * settle at once, so each test waits on the views' visibility. The server's default config or a
 * failed fetch must give adView; the taboola provider must give taboolaContainer; anything else
 * gives neither.
 */
package com.teltetix.usbdisplay;

import android.content.Intent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import app.res.IdRes;
import vendorserver.VendorServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The bottom ad slot: the vendor's ad config decides between AdMob, Taboola and nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class AdSlotTest {
    /**
     * JUnit deletes the files made here after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private VendorServer server;
    /**
     * Set by start and read by tearDown, which takes the activity through pause, stop and destroy.
     */
    private ActivityController<MainActivity> controller;

    @Before
    public void setUp() throws IOException {
        server = new VendorServer();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        server.close();
    }

    private MainActivity start(String homeBottom) throws IOException {
        // A null slot leaves the server's default config in place.
        if (homeBottom != null) {
            Path config = folder.newFile().toPath();
            // For example, the taboola case serves
            // {"ads":{"home_bottom":{"need":true,"provider":"taboola"}}}.
            Files.write(config, ("{\"ads\":{\"home_bottom\":" + homeBottom + "}}").getBytes(StandardCharsets.UTF_8));
            server.setAdsConfig(config);
        }
        TestSupport.pointAtThisMachine(server.baseUrl(), true);
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        return controller.get();
    }

    private static int visibility(MainActivity activity, int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void admobFromTheVendorsConfigAskedWithThisAppsDetails() throws IOException {
        final MainActivity activity = start(null);
        TestSupport.awaitUntil("the AdMob banner", () -> visibility(activity, IdRes.adView) == View.VISIBLE);
        assertEquals(View.GONE, visibility(activity, IdRes.taboolaContainer));
        // The first logged request must be the ads query with os, app_id, app_version and the
        // device id in that order. The request path doubles as the failure message.
        String request = server.requests().get(0);
        assertTrue(request, request.startsWith("/api/ads?os=android&app_id=com.teltetix.usbdisplay&app_version=1.0&device_unique_id="));
    }

    @Test
    public void taboolaWhenTheConfigNamesIt() throws IOException {
        final MainActivity activity = start("{\"need\":true,\"provider\":\"taboola\"}");
        TestSupport.awaitUntil("the Taboola unit", () -> visibility(activity, IdRes.taboolaContainer) == View.VISIBLE);
        assertEquals(View.GONE, visibility(activity, IdRes.adView));
    }

    @Test
    public void nothingWhenNoAdIsNeededOrTheProviderIsUnknown() throws Exception {
        String[] slots = {"{\"need\":false,\"provider\":\"admob\"}", "{\"need\":true,\"provider\":\"other\"}"};
        for (int i = 0; i < slots.length; i++) {
            // One server serves both rounds, so the previous activity is taken down before the
            // next is built.
            if (controller != null) {
                controller.pause().stop().destroy();
            }
            final MainActivity activity = start(slots[i]);
            // The server's request log keeps growing across rounds, so round i waits for i + 1
            // fetches in total.
            final int fetches = i + 1;
            TestSupport.awaitUntil("the config fetched", () -> server.requests().size() == fetches);
            // The answer is handled off the main thread; give it time to post anything it would.
            Thread.sleep(300);
            TestSupport.awaitUntil("the main looper idle", () -> true);
            // Both need false and an unknown provider must leave both ad views gone.
            assertEquals(View.GONE, visibility(activity, IdRes.adView));
            assertEquals(View.GONE, visibility(activity, IdRes.taboolaContainer));
        }
    }

    @Test
    public void aFailedFetchFallsBackToAdmob() throws IOException {
        // The file was never created, so the fetch fails and adView is expected as the fallback.
        server.setAdsConfig(folder.getRoot().toPath().resolve("missing.json"));
        final MainActivity activity = start(null);
        TestSupport.awaitUntil("the AdMob banner", () -> visibility(activity, IdRes.adView) == View.VISIBLE);
        assertEquals(View.GONE, visibility(activity, IdRes.taboolaContainer));
    }
}
