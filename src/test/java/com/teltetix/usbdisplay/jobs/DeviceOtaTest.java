/*
 * Runs a firmware update end to end over bulk and HID adapters. update() serves a known file from
 * VendorServer and points the app's API base URL at it. It then opens FirmwareUpdateDialog on a
 * plain activity and waits for the success icon. Finally it checks that the adapter received
 * exactly the file and that progress reached 100. The server created by update() is closed after
 * each test.
 */
package com.teltetix.usbdisplay.jobs;

import displaydevice.Phone;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.google.gson.Gson;
import com.teltetix.usbdisplay.device.DeviceManager;
import com.teltetix.usbdisplay.ota.OtaVersion;

import org.junit.After;
import org.junit.Test;

import java.io.IOException;
import java.util.Random;

import app.ota.FirmwareUpdateDialog;
import app.res.IdRes;
import vendorserver.VendorServer;

/** Job 9, the device half: the firmware update dialog feeds the adapter the downloaded file. */
public class DeviceOtaTest extends Phone {
    /**
     * 10,000 bytes of firmware, filled in update() with seeded random data so every run sends the
     * same content.
     */
    private final byte[] file = new byte[10000];
    private VendorServer server;

    @After
    public void stopServer() {
        server.close();
    }

    @Test
    public void bulkAdapterGetsTheFirmwareAsBase64() throws IOException {
        attach(adapter.plugBulk(true));
        adapter.await("handshake", 1);
        update();
        // paddings counts padding transfers seen by the adapter; a bulk adapter must receive none.
        assertEquals(0, adapter.paddings);
    }

    /** The HID stream interface only carries data after an SPS went through, so it mirrors first. */
    @Test
    public void hidAdapterGetsTheFirmwareRawThenThePadding() throws IOException {
        mirrorOn('h');
        update();
        // Over HID the padding follows the raw data, so it is awaited after success rather than
        // checked at once.
        await("the padding", () -> adapter.paddings == 1);
    }

    /** Serves the file from the vendor server stand-in, opens the dialog as the firmware screen does, and waits for success. */
    private void update() throws IOException {
        // Seed 7 makes the bytes repeatable, and random content shows up any byte that is lost or
        // reordered.
        new Random(7).nextBytes(file);
        server = new VendorServer();
        // The vendor comes from the stored device info, so the adapter must have handshaken or
        // mirrored before update() runs.
        String vendor = DeviceManager.getInstance().getDeviceInfo().getOta_vendor();
        server.addFirmware(vendor, "2.0.0", file);
        // commit() stores the base URL at once, before the dialog starts fetching.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("api_base_url", server.baseUrl()).commit();
        // The OtaVersion is parsed from JSON as the app would receive it, with the file URL
        // pointing at this server.
        OtaVersion version = new Gson().fromJson("{\"latest_version\":\"2.0.0\",\"ota_info\":{\"ota_fw_file\":\""
                + server.firmwareUrl(vendor) + "\"}}", OtaVersion.class);
        AppCompatActivity host = show(AppCompatActivity.class, new Intent());
        DialogFragment dialog = FirmwareUpdateDialog.newInstance(DeviceManager.getInstance().getDeviceInfo(), version);
        dialog.show(host.getSupportFragmentManager(), "ota");
        // Pumping lets the fragment attach and create its view before the wait below reads it.
        pump();

        await("the success screen", () -> dialog.getView().findViewById(IdRes.success_icon).getVisibility() == View.VISIBLE);
        adapter.await("request-ota", 1);
        assertArrayEquals(file, adapter.firmware.toByteArray());
        // Progress at 100 together with the byte-for-byte match shows the whole image was sent.
        assertEquals(100, ((ProgressBar) dialog.getView().findViewById(IdRes.progress_bar)).getProgress());
    }
}
