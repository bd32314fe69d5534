/*
 * Mirrors over an accessory with audio, then turns the accessory's audio off from the main
 * screen's AOA info dialog. The test checks that the adapter is told, and that the next consent
 * asks for video only. A second SPS shows the mirror started over.
 */
package com.teltetix.usbdisplay.jobs;

import displaydevice.Phone;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import com.teltetix.usbdisplay.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 11: turning off the accessory's AAC-ELD audio from the main screen, then mirroring again. */
public class AoaAudioTest extends Phone {
    @Test
    public void disablingAccessoryAudioRestartsMirroringWithoutAudio() {
        attach(adapter.plugAccessory(true));
        // consent() returns the capture intent; its extra tells whether audio capture is
        // requested.
        assertTrue(consent().getBooleanExtra("support audio capture", false));
        screen();
        await("the first SPS", () -> spsReceived() == 1);

        MainActivity main = show(MainActivity.class, new Intent());
        // The null view is passed straight to the click handler; the dialog's negative button
        // turns accessory audio off.
        main.onAOAInfoClick(null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        adapter.await("request-disable-aoa-audio", 1);

        // The default of true makes the check fail if the extra is missing, so it must be
        // explicitly false.
        assertFalse(consent().getBooleanExtra("support audio capture", true));
        screen();
        // A second SPS means mirroring restarted instead of carrying on with the old session.
        await("a new mirror start", () -> spsReceived() == 2);
    }
}
