/*
 * Mirrors to a HID adapter with AAC-ELD turned off on the adapter side, then opens the main screen
 * twice. The first launch shows an audio question, and answering it clears the stored need for the
 * disclosure. The second launch must show no new dialog and start no further processdevices work.
 */
package com.teltetix.usbdisplay.jobs;

import displaydevice.Phone;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.teltetix.usbdisplay.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import app.common.CaptureDebug;

/** Job 12: mirroring to a HID adapter without RECORD_AUDIO, the main screen explains audio once. */
public class HidAudioDisclosureTest extends Phone {
    @Test
    public void mainScreenAsksAboutAudioOnlyOnce() {
        // Turned off before mirroring, so the adapter offers no AAC-ELD and the main screen has
        // audio to explain.
        adapter.aacEld = false;
        mirrorOn('h');

        show(MainActivity.class, new Intent());
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(ask.isShowing());
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        pump();
        // Answering with the negative button still counts, so the disclosure is not needed again.
        assertFalse(CaptureDebug.needsHidAudioDisclosure(app));

        show(MainActivity.class, new Intent());
        // The latest dialog is still the first one and it is closed, so the second launch opened
        // nothing new.
        assertSame(ask, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(ask.isShowing());
        // processdevices was started once across both launches.
        assertEquals(1, started("processdevices"));
    }
}
