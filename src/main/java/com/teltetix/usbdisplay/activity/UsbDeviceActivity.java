/*
 * Activity that starts mirroring for the UsbDevice carried in its launch intent. On the first
 * resume it finishes at once for devices the filter counts as primary but not as mirror devices.
 * Otherwise it goes through the same guide or battery-optimization chain that ends in
 * tryStartMirror. If the device already has permission, it sends UsbAccessoryMirrorService an init
 * intent with device type 1, sets the connection state to WAITING, and finishes. If not, it asks
 * UsbManager for permission through a broadcast PendingIntent. The receiver registered in onCreate
 * and removed in onDestroy then starts the mirror when the request is granted.
 */
package com.teltetix.usbdisplay.activity;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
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

import app.util.UsbDeviceFilter;

public class UsbDeviceActivity extends AppCompatActivity {

    private UsbManager usbManager;
    /**
     * Built during construction from this instance's hash code. The PendingIntent and the receiver
     * filter both use this string, so the permission result comes back to this instance's
     * receiver.
     */
    private final String permissionAction = "com.serenegiant.USB_PERMISSION." + hashCode();
    private PendingIntent permissionIntent;
    private boolean checksStarted;
    /**
     * The result code is ignored, so the mirror attempt runs whatever the user chose in the
     * battery settings prompt.
     */
    ActivityResultLauncher<Intent> settingsLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            tryStartMirror();
        }
    });

    /**
     * Handles the answer to usbManager.requestPermission. On a grant with a non-null device it
     * starts the mirror, sets WAITING and finishes. On a denial it only logs and leaves the
     * activity open.
     */
    private final BroadcastReceiver permissionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (permissionAction.equals(action)) {
                // The device comes from the broadcast extras that UsbManager adds, not from the
                // activity's launch intent.
                final UsbDevice usbDevice = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                    final UsbDevice device = usbDevice;
                    if (device != null) {
                        Log.d("gggg", "get permission success in mUsbReceiver");
                        Toast.makeText(UsbDeviceActivity.this, "has permission", Toast.LENGTH_SHORT).show();
                        startAccessoryMirror(device);
                        DeviceManager.getInstance().setConnectionState(MirrorState.WAITING);
                        finish();
                        Log.d("UsbDeviceActivity", "start mirror");
                    }
                } else {
                    Log.d("gggg", "get permission failed in mUsbReceiver");
                }
            }
        }
    };

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        usbManager = (UsbManager) getSystemService(Context.USB_SERVICE);
        // From Android S on, a PendingIntent must state its mutability. FLAG_MUTABLE lets
        // UsbManager fill in the device and granted extras. setPackage keeps the broadcast inside
        // this app.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            Intent permissionIntent = new Intent(permissionAction);
            permissionIntent.setPackage(getPackageName());
            this.permissionIntent = PendingIntent.getBroadcast(this, 0, permissionIntent, PendingIntent.FLAG_MUTABLE);
        } else {
            this.permissionIntent = PendingIntent.getBroadcast(this, 0, new Intent(permissionAction), 0);
        }
        final IntentFilter filter = new IntentFilter(permissionAction);
        // On API 33 and above, a receiver registered at runtime must declare whether it is
        // exported. The result is sent through this app's own PendingIntent, so a not-exported
        // receiver still gets it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(permissionReceiver, filter, RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(permissionReceiver, filter);
        }
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver lives only as long as this
        // activity.
        unregisterReceiver(permissionReceiver);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Once per activity: returning from the guide, the battery prompt or the permission dialog
        // goes on through their own callbacks.
        if (checksStarted) {
            return;
        }
        checksStarted = true;
        UsbDevice device = getIntent().getParcelableExtra(UsbManager.EXTRA_DEVICE);
        // A missing device falls through to the normal checks. tryStartMirror then only logs, and
        // the activity stays open.
        if (device != null && UsbDeviceFilter.matcher.isPrimaryDevice(device) && !UsbDeviceFilter.matcher.isMirrorDevice(device)) {
            finish();
        } else if (ScreenCastGuideDialog.shouldShow(this)) {
            // Dismissing the guide goes straight to tryStartMirror and skips the battery
            // optimization check.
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
            @Override
            public void onDismissed() {
                tryStartMirror();
            }
        });
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.add(guide, "ScreenCastGuide");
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
            Uri uri = Uri.parse("package:" + activity.getPackageName());
            intent.setData(uri);
            settingsLauncher.launch(intent);
        }
    }

    private void tryStartMirror() {
        // Read again from the launch intent on each attempt, whichever callback triggered it.
        UsbDevice targetDevice = getIntent().getParcelableExtra(UsbManager.EXTRA_DEVICE);
        if (targetDevice != null) {
            if (usbManager.hasPermission(targetDevice)) {
                startAccessoryMirror(targetDevice);
                DeviceManager.getInstance().setConnectionState(MirrorState.WAITING);
                finish();
                Log.d("UsbDeviceActivity", "start mirror");
            }else {
                Toast.makeText(this, "Request permission", Toast.LENGTH_SHORT).show();
                // The answer arrives later at permissionReceiver. The activity stays open until
                // then.
                usbManager.requestPermission(targetDevice, permissionIntent);

            }
        } else {
            Log.d("UsbDeviceActivity", "Device is null");
        }
    }

    private void startAccessoryMirror(UsbDevice device) {
        Intent accessoryMirror = new Intent(this, UsbAccessoryMirrorService.class);
        accessoryMirror.setAction("com.teltetix.ezdisplay.service.initaccessorymirror");
        Bundle bundle = new Bundle();
        // Type 1 marks a UsbDevice, stored under the same key that UsbAccessoryActivity uses for
        // an accessory with type 0.
        bundle.putInt("com.teltetix.ezdisplay.service.device_type", 1);
        bundle.putParcelable("com.teltetix.ezdisplay.service.usb_accessory", device);
        accessoryMirror.putExtras(bundle);
        startService(accessoryMirror);
    }

}
