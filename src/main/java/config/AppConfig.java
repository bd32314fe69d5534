/*
 * Immutable snapshot that pairs the A2DP-connected device with the voice flag. Both values are
 * fixed at construction and only read afterwards.
 */
package config;

import android.bluetooth.BluetoothDevice;

/**
 * The Bluetooth audio state, published on the EventBus by DeviceManager.setConfig.
 */
public class AppConfig {
    private final BluetoothDevice device;
    private final boolean voiceActive;

    /**
     * device is the one connected over A2DP, or null; voiceActive says it is the display's saved
     * audio device.
     */
    public AppConfig(BluetoothDevice device, boolean voiceActive) {
        this.device = device;
        this.voiceActive = voiceActive;
    }

    public boolean isConnected() {
        // Connected means only that a device is present. voiceActive plays no part in it.
        return device != null;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public boolean isVoiceActive() {
        return voiceActive;
    }
}
