/*
 * Asks the user for screen-capture consent and reports the outcome to UsbAccessoryMirrorService.
 * onCreate first requests RECORD_AUDIO through Dexter when the launching intent sets the "support
 * audio capture" extra, and in every case goes on to startCapture. startCapture opens the system
 * consent dialog with request code 1. onActivityResult then sends the start-mirror action with the
 * result code and data when the user agrees, or the cancel-mirror action otherwise. The activity
 * finishes in both cases.
 */
package com.teltetix.usbdisplay.service;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.Intent;
import android.media.projection.MediaProjectionConfig;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Display;
import android.widget.Toast;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import app.util.Logger;

public class ProjectionActivity extends Activity {

    /**
     * Sends the cancel-mirror action to the service, shows a short toast and finishes the
     * activity.
     */
    private void cancelCapture() {
        Logger.info("ProjectionActivity", "User cancelled");
        Toast.makeText(ProjectionActivity.this, "user cancel", Toast.LENGTH_SHORT).show();
        Intent intent = new Intent(this, UsbAccessoryMirrorService.class);
        intent.setAction("com.teltetix.ezdisplay.service.cancelmirror");
        startService(intent);
        finish();
    }

    private void startCapture() {
        MediaProjectionManager manager = (MediaProjectionManager) getSystemService(MEDIA_PROJECTION_SERVICE);
        Intent intent;
        // On Android 14 and later this config limits the user to capturing the whole default
        // display.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            intent = manager.createScreenCaptureIntent(MediaProjectionConfig.createConfigForDefaultDisplay());
        } else {
            intent = manager.createScreenCaptureIntent();
        }

        // Pins the consent dialog to the default display, whichever display this activity is
        // running on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ActivityOptions options = ActivityOptions.makeBasic();
            options.setLaunchDisplayId(Display.DEFAULT_DISPLAY);
            startActivityForResult(intent, 1, options.toBundle());
        } else {
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any other request code skips straight to finish().
        if (requestCode == 1) {
            // Anything but RESULT_OK, for example RESULT_CANCELED when the user denies or backs
            // out of the dialog, counts as a cancel.
            if (resultCode != RESULT_OK) {
                cancelCapture();
                return;
            }

            Logger.info("ProjectionActivity", "Starting screen capture");
            Intent intent = new Intent(this, UsbAccessoryMirrorService.class);
            intent.setAction("com.teltetix.ezdisplay.service.startmirror");
            // The result code and data intent are the two values
            // MediaProjectionManager.getMediaProjection takes to build the projection.
            intent.putExtra("actions.service.result.code.key", resultCode);
            intent.putExtra("actions.service.result.intent.key", data);
            startService(intent);
        }
        // Reached on approval and for other request codes; the cancel path already finishes inside
        // cancelCapture.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Stays false when the intent or the extra is absent, which skips the permission request
        // entirely.
        boolean support_audio_capture = false;
        Intent intent = getIntent();
        if (intent != null) {
            support_audio_capture = intent.getBooleanExtra("support audio capture", false);
        }
        if (support_audio_capture) {
            Dexter.withActivity(this)
                    .withPermission(Manifest.permission.RECORD_AUDIO)
                    .withListener(new PermissionListener() {
                        boolean rationaleShown;

                        @Override
                        public void onPermissionGranted(PermissionGrantedResponse response) {
                            startCapture();
                        }

                        @Override
                        public void onPermissionDenied(PermissionDeniedResponse response) {
                            // Capture starts even when audio permission is denied, so a refusal
                            // does not block screen capture.
                            startCapture();
                        }

                        @Override
                        public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {
                            // Continuing the token lets the system permission dialog appear
                            // without any rationale being shown first.
                            if (!rationaleShown) {
                                token.continuePermissionRequest();
                            }
                        }
                    }).check();
        } else
            startCapture();
    }
}
