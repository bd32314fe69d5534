/*
 * Activity that starts mirroring over the first attached USB accessory. On the first resume it
 * either shows the screen-cast guide or checks battery optimization. Dismissing the guide,
 * returning from the battery settings prompt, or already being exempt all lead to tryStartMirror.
 * With permission for the accessory, tryStartMirror sends UsbAccessoryMirrorService an init intent
 * carrying device type 0 and the accessory, sets the shared connection state to WAITING, and
 * finishes. Without permission it only logs and shows a toast, so the activity stays open.
 */
package com.teltetix.usbdisplay.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.teltetix.usbdisplay.device.DeviceManager;
import com.teltetix.usbdisplay.service.UsbAccessoryMirrorService;

import guide.ScreenCastGuideDialog;

import state.MirrorState;

public class UsbAccessoryActivity extends AppCompatActivity {

    /**
     * Set in onCreate and read in tryStartMirror, which runs only after onResume.
     */
    private UsbManager usbManager;
    private boolean checksStarted;
    /**
     * The result code is ignored, so mirroring is attempted whether or not the user granted the
     * exemption.
     */
    ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            tryStartMirror();
        }
    });

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once per activity: returning from the guide or the battery prompt goes on through their
        // own callbacks.
        if (checksStarted) {
            return;
        }
        checksStarted = true;
        if (ScreenCastGuideDialog.shouldShow(this)) {
            showScreenCastGuide();
        } else {
            checkBatteryOptimization();
        }
    }

    private void checkBatteryOptimization() {
        requestIgnoreBatteryOptimization(this);
    }

    private void showScreenCastGuide() {
        ScreenCastGuideDialog guide = ScreenCastGuideDialog.newInstance(new ScreenCastGuideDialog.Listener() {
            // Dismissing the guide goes straight to the mirror attempt and skips the battery
            // optimization check.
            @Override
            public void onDismissed() {
                tryStartMirror();
            }
        });
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.add(guide, "ScreenCastGuide");
        // Allowing state loss keeps the commit from throwing if the activity state has already
        // been saved.
        ft.commitAllowingStateLoss();
    }

    private void requestIgnoreBatteryOptimization(Activity activity) {
        PowerManager powerManager = (PowerManager) activity.getSystemService(POWER_SERVICE);
        // An app that is already exempt skips the system prompt and goes straight to the mirror
        // attempt.
        if (powerManager.isIgnoringBatteryOptimizations(activity.getPackageName())) {
            tryStartMirror();
        } else {
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            // The package: URI names this app as the one asking for the exemption.
            Uri uri = Uri.parse("package:" + activity.getPackageName());
            intent.setData(uri);
            settingsLauncher.launch(intent);
        }
    }

    private void tryStartMirror() {
        UsbAccessory mAccessory = null;
        // The list is null when no accessory is attached. Only its first entry is used.
        UsbAccessory[] accessoryList = usbManager.getAccessoryList();
        if (accessoryList != null) {
            mAccessory = accessoryList[0];
        }
        if (mAccessory != null) {
            if (usbManager.hasPermission(mAccessory)) {
                startAccessoryMirror(mAccessory);
                DeviceManager.getInstance().setConnectionState(MirrorState.WAITING);
                finish();
                Log.d("UsbAccessoryActivity", "start mirror");
            } else {
                Log.d("UsbAccessoryActivity", "no permission: " + mAccessory.toString());
                Toast.makeText(this, "no permission: " + mAccessory.toString(), Toast.LENGTH_SHORT).show();
            }
        } else {
            Log.d("UsbAccessoryActivity", "mAccessory is null");
        }
    }

    private void startAccessoryMirror(UsbAccessory accessory) {
        Intent accessoryMirror = new Intent(this, UsbAccessoryMirrorService.class);
        accessoryMirror.setAction("com.teltetix.ezdisplay.service.initaccessorymirror");
        Bundle bundle = new Bundle();
        // Type 0 marks an accessory. UsbDeviceActivity sends type 1 with a UsbDevice under the
        // same parcel key.
        bundle.putInt("com.teltetix.ezdisplay.service.device_type", 0);
        bundle.putParcelable("com.teltetix.ezdisplay.service.usb_accessory", accessory);
        accessoryMirror.putExtras(bundle);
        startService(accessoryMirror);
    }

}
