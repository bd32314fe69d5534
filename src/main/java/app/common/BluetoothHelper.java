/*
 * Manages an A2DP connection to the Bluetooth audio device saved in DeviceManager's DeviceInfo.
 * initAdapter must run first: it fetches the default adapter and asks for the A2DP proxy, which
 * serviceListener later stores in a2dpProfile. Until the proxy arrives, connectDevice and
 * disconnectDevice return false and refreshStatus returns without publishing. startConnection
 * posts a ConnectTask to the main thread. The task gets BLUETOOTH_CONNECT through Dexter on API 31
 * and up, asks the user to enable Bluetooth when it is off, then connects the saved device.
 * connect and disconnect are looked up on the proxy by reflection.
 */
package app.common;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.teltetix.usbdisplay.device.DeviceInfo;
import com.teltetix.usbdisplay.device.DeviceManager;
import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import app.util.Logger;
import config.AppConfig;
import bluetooth.BluetoothDevice2;

public class BluetoothHelper {
    /**
     * Null until initAdapter runs, and it stays null on hardware without Bluetooth.
     */
    private BluetoothAdapter bluetoothAdapter;

    /**
     * Set by serviceListener when the A2DP proxy connects. Every proxy-based call checks it first.
     */
    private BluetoothA2dp a2dpProfile;

    private BluetoothProfile.ServiceListener serviceListener = new BluetoothProfile.ServiceListener() {
        public void onServiceConnected(int profileId, BluetoothProfile proxy) {
            Logger.debug("BtAudioHelper", "connected profile " + profileId);
            if (profileId == BluetoothProfile.A2DP) {
                a2dpProfile = (BluetoothA2dp) proxy;
            }
        }

        public void onServiceDisconnected(int profileId) {
            Logger.debug("BtAudioHelper", "disconnected profile " + profileId);
        }
    };

    /**
     * Returns true only when the reflective call completes without throwing. The value disconnect
     * itself returns is not used.
     */
    private boolean disconnectProfile(BluetoothProfile profile, BluetoothDevice device) {
        try {
            Method m = profile.getClass().getMethod("disconnect", BluetoothDevice.class);
            m.invoke(profile, device);

            // No exception, so all good.
            return true;
        } catch (NoSuchMethodException e) {
            // The disconnect method does not exist on this platform.
            Logger.debug("BtAudioHelper", "No disconnect method in the " + profile.getClass().getName() + " class, ignoring request.");
        } catch (InvocationTargetException | IllegalAccessException e) {
            // The reflective call failed or the disconnect itself threw
            Logger.errorWithThrowable("BtAudioHelper", "Could not execute method 'disconnect' in profile " + profile.getClass().getName() + ", ignoring request.", e);
        }
        // No success
        return false;
    }

    /**
     * Returns null when DeviceManager has no DeviceInfo yet. Otherwise it returns the audio device
     * that info holds, which may itself be null.
     */
    final BluetoothDevice2 getActiveBtDevice()
    {
        DeviceInfo deviceInfo = DeviceManager.getInstance().getDeviceInfo();

        if(deviceInfo == null)
        {
            return null;
        }

        return deviceInfo.getBtAudioDevice();
    }

    /**
     * A bonded device is connected through the proxy's connect method, and the result is that
     * call's boolean. An unbonded device only starts pairing, so true then means createBond began,
     * not that audio is connected. Any reflection failure leaves the result false.
     */
    public boolean connectDevice(BluetoothDevice d) {
        boolean connected = false;
        if (a2dpProfile != null && d != null) {

            // bluetoothAdapter is non-null here, because a2dpProfile can only be set through the
            // getProfileProxy call that connectProfile makes on the adapter.
            if (bluetoothAdapter.getBondedDevices().contains(d)) {
                try {
                    // connect() is not public API, so it is called via reflection
                    Method connect = BluetoothA2dp.class.getMethod("connect", BluetoothDevice.class);
                    connected = (Boolean) connect.invoke(a2dpProfile, d);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                connected = d.createBond();
            }
        }

        return connected;
    }

    public boolean connectToDevice(BluetoothDevice2 d)
    {
        if(bluetoothAdapter == null || d == null)
        {
            return false;
        }

        // getRemoteDevice builds the device from the stored address string and throws
        // IllegalArgumentException if the address is not a valid Bluetooth address.
        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(d.getBd_addr());

        return connectDevice(bluetoothDevice);
    }

    public boolean disconnectDevice(BluetoothDevice d) {
        if (a2dpProfile != null && d != null) {
            return disconnectProfile(a2dpProfile, d);
        }

        return false;
    }

    public void startConnection(Activity activity)
    {
        // Posting to the main looper defers run until the current main-thread work finishes, even
        // when the caller is already on the main thread.
        Handler handler = new Handler(Looper.getMainLooper());

        handler.post(new ConnectTask(this, activity));
    }

    public void connectProfile(Activity activity){

        // The proxy is delivered later through serviceListener, not before this call returns.
        bluetoothAdapter.getProfileProxy(activity, serviceListener, BluetoothProfile.A2DP);
    }

    public boolean initAdapter(Activity activity)
    {
        // getDefaultAdapter returns null when the device has no Bluetooth hardware.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if(bluetoothAdapter == null)
        {
            return false;
        }
        else
        {
            connectProfile(activity);
            return true;
        }
    }

    /**
     * Publishes the A2DP state through DeviceManager.setConfig: the connected device, and whether
     * it is the display's saved audio device. Nothing is published before the proxy arrives, or
     * from API 31 without BLUETOOTH_CONNECT.
     */
    public void refreshStatus(Activity activity) {
        if (a2dpProfile == null || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                && ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }
        // Only the first connected device is compared. The address match ignores letter case.
        List<BluetoothDevice> connectedDevices = a2dpProfile.getConnectedDevices();
        BluetoothDevice device = connectedDevices.isEmpty() ? null : connectedDevices.get(0);
        BluetoothDevice2 savedDevice = getActiveBtDevice();
        boolean voiceActive = device != null && savedDevice != null
                && device.getAddress().equalsIgnoreCase(savedDevice.getBd_addr());
        // The state is published even when nothing is connected: the device is then null and
        // voiceActive is false.
        DeviceManager.getInstance().setConfig(new AppConfig(device, voiceActive));
    }

    public boolean isBluetoothEnabled() {
        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    /**
     * Reads the saved device when run executes, not when the task is posted.
     */
    class ConnectTask implements Runnable {
        final Activity activity;
        final BluetoothHelper helper;

        ConnectTask(BluetoothHelper helper, Activity activity)
        {
            this.helper = helper;

            this.activity = activity;
        }

        /**
         * If Bluetooth is on, this connects at once. If it is off, it launches the enable request
         * through VoiceRequest and connects only when the result is RESULT_OK. With Bluetooth off
         * and a null activity, nothing happens.
         */
        void tryConnect(final BluetoothDevice2 device, Activity activity)
        {
            if(helper.isBluetoothEnabled()){
                helper.connectToDevice(device);
            }
            else if(activity != null)
            {
                Intent intent = BluetoothProvider.createEnableIntent(activity);

                VoiceRequest voiceRequest = new VoiceRequest(activity);

                voiceRequest.startForResult(intent, new BluetoothResultCallback(this, device));
            }
        }

        @Override
        public void run() {

            final BluetoothDevice2 device = helper.getActiveBtDevice();



            // From API 31, connecting needs the BLUETOOTH_CONNECT runtime permission. Below that
            // level, tryConnect runs directly.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                // Dexter shows the system prompt if needed, and PermissionCallback continues to
                // tryConnect only when the permission is granted.
                Dexter.withActivity(activity)
                        .withPermission(Manifest.permission.BLUETOOTH_CONNECT)
                        .withListener(new PermissionCallback(this, device))
                        .check();
            }
            else
            {
                tryConnect(device, activity);
            }
        }

        class BluetoothResultCallback implements VoiceRequest.VoiceResultListener
        {

            final BluetoothDevice2 device;
            final ConnectTask connectTask;

            BluetoothResultCallback(ConnectTask task, BluetoothDevice2 device)
            {
                this.connectTask = task;

                this.device = device;
            }

            @Override
            public void onResult(int resultCode, Intent data) {

                // Any other result code, such as the user declining, leaves the device
                // unconnected.
                if(resultCode == Activity.RESULT_OK)
                {
                    connectTask.helper.connectToDevice(device);
                }
            }
        }

        class PermissionCallback implements PermissionListener
        {
            final ConnectTask connectTask;

            final BluetoothDevice2 device;

            PermissionCallback(ConnectTask connectTask, BluetoothDevice2 device)
            {
                this.connectTask = connectTask;

                this.device = device;
            }

            boolean rationaleShown;

            @Override
            public void onPermissionGranted(PermissionGrantedResponse response) {

                connectTask.tryConnect(device, connectTask.activity);
            }

            /**
             * A denial makes no connection attempt and reports nothing.
             */
            @Override
            public void onPermissionDenied(PermissionDeniedResponse response) {

            }

            @Override
            public void onPermissionRationaleShouldBeShown(PermissionRequest permission, PermissionToken token) {

                // rationaleShown starts false, so the request goes straight on to the system
                // prompt without a rationale.
                if(!rationaleShown)
                {
                    token.continuePermissionRequest();
                }
            }
        }
    }
}
