/*
 * Builds DeviceInfo and OtaVersion objects with Gson from JSON text, as the app receives them,
 * writes each into a Parcel and reads it back through its CREATOR. The tests then compare every
 * getter on the copy with the input. Robolectric provides the Parcel implementation. The HID-named
 * and bare cases cover fields that are absent or carried under other names.
 */
package com.teltetix.usbdisplay.device;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.teltetix.usbdisplay.ota.OtaVersion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * DeviceInfo and OtaVersion (with its OtaInfo) travel to FirmwareInfoFragment and
 * FirmwareUpdateDialog as fragment arguments, so they must survive a parcel.
 */
@RunWith(RobolectricTestRunner.class)
public class ParcelRoundTripTest {
    private static <T extends Parcelable> T roundTrip(T value, Parcelable.Creator<T> creator) {
        // Parcels come from a pool; the finally block returns this one even when reading it back
        // throws.
        Parcel parcel = Parcel.obtain();
        try {
            value.writeToParcel(parcel, 0);
            // Writing leaves the position at the end of the data; without rewinding to 0 the
            // creator would read from the end rather than the start.
            parcel.setDataPosition(0);
            return creator.createFromParcel(parcel);
        } finally {
            parcel.recycle();
        }
    }

    @Test
    public void deviceInfoKeepsWhatTheScreensShow() {
        DeviceInfo info = new Gson().fromJson("{\"product\":\"CT10\",\"deviceid\":\"00:11:22\","
                + "\"firmware_version\":\"1.2.3\",\"ota_vendor\":\"vendorx\",\"hostname\":\"Living room\"}", DeviceInfo.class);
        // Width and height are set after parsing, so fields that never come from the JSON are
        // covered too.
        info.setWidth(1920);
        info.setHeight(1080);

        DeviceInfo copy = roundTrip(info, DeviceInfo.CREATOR);
        assertEquals("CT10", copy.getProduct());
        assertEquals("00:11:22", copy.getDeviceid());
        assertEquals("1.2.3", copy.getFirmware_version());
        assertEquals("vendorx", copy.getOta_vendor());
        assertEquals("Living room", copy.getHostname());
        assertEquals(1920, copy.getWidth());
        assertEquals(1080, copy.getHeight());
    }

    @Test
    public void hidDeviceFieldsStandInForMissingOnes() {
        // Only the HID field names are present; the getters must return them in place of the
        // missing plain fields.
        DeviceInfo info = new Gson().fromJson("{\"fw-device-id\":\"hid-1\",\"fw-version\":\"9\",\"fw-ota-vendor\":\"v\"}",
                DeviceInfo.class);
        assertEquals("hid-1", info.getDeviceid());
        assertEquals("9", info.getFirmware_version());
        assertEquals("v", info.getOta_vendor());
        // Once parcelled, the HID names have become the plain fields.
        assertEquals("hid-1", roundTrip(info, DeviceInfo.CREATOR).getDeviceid());
    }

    @Test
    public void otaVersionKeepsItsListAndOtaInfo() {
        // ota_info is a nested object, so this covers OtaVersion parcelling its OtaInfo as well as
        // the list in last.
        OtaVersion version = new Gson().fromJson("{\"date\":\"2024-05-01\",\"upgrade\":true,\"last\":[\"1.0\",\"1.1\"],"
                + "\"latest_version\":\"2.0\",\"ota_info\":{\"ota_conf_file\":\"c.conf\",\"ota_fw_file\":\"http://h/fw.bin\","
                + "\"ota_enforce\":true}}", OtaVersion.class);

        OtaVersion copy = roundTrip(version, OtaVersion.CREATOR);
        assertEquals("2024-05-01", copy.getDate());
        assertTrue(copy.getUpgrade());
        assertEquals(Arrays.asList("1.0", "1.1"), copy.getLast());
        assertEquals("2.0", copy.getLatest_version());
        assertEquals("c.conf", copy.getOTAInfo().getOTAConf());
        assertEquals("http://h/fw.bin", copy.getOTAInfo().getOTAFwFile());
        assertTrue(copy.getOTAInfo().isForceOTA());

        // JSON with only upgrade leaves last and ota_info absent; the round trip must keep them
        // null instead of turning them into empty values.
        OtaVersion bare = roundTrip(new Gson().fromJson("{\"upgrade\":false}", OtaVersion.class), OtaVersion.CREATOR);
        assertFalse(bare.getUpgrade());
        assertNull(bare.getLast());
        assertNull(bare.getOTAInfo());
    }
}
