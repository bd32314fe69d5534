/*
 * Holds a Bluetooth device and audio decoder names; having no setters, it is filled only
 * reflectively, as within DeviceInfo.
 */
package com.teltetix.usbdisplay.device;

import java.util.List;

import bluetooth.BluetoothDevice2;

public class Capability {

	private BluetoothDevice2 bluetooth_device;

	public BluetoothDevice2 getBluetooth_device() {
		return bluetooth_device;
	}

	private List<String> audio_decoders;

	public List<String> getAudio_decoders() {
		return audio_decoders;
	}
}
