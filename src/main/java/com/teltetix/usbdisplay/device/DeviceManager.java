/*
 * Process-wide registry of connected clients, keyed by USB device id as a string or by accessory
 * serial, with a reverse map from client to key. connectDevice and connectAccessory choose the
 * client type, connect it and register it; the broadcast methods forward video, audio, settings,
 * OTA and handshake calls to every registered client. disconnect removes one client and clears the
 * device info once none remain. Connection state and config changes are posted on the default
 * EventBus, and no method synchronizes on the maps.
 */
package com.teltetix.usbdisplay.device;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbAccessory;
import android.hardware.usb.UsbDevice;
import android.os.Build;

import androidx.core.content.ContextCompat;

import org.greenrobot.eventbus.EventBus;

import com.teltetix.usbdisplay.api.jrpc.AccessoryClient;
import com.teltetix.usbdisplay.api.jrpc.Client;
import com.teltetix.usbdisplay.api.jrpc.HidUsbClient;
import com.teltetix.usbdisplay.api.jrpc.UsbDeviceClient;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import app.util.UsbDeviceFilter;
import config.AppConfig;
import state.MirrorState;

public class DeviceManager {
	/**
	 * Created on the first getInstance() call and kept for the process.
	 */
	private static DeviceManager instance;
	/**
	 * Raw map from String key to Client; clientKeys holds the reverse, and both are updated
	 * together on connect and disconnect.
	 */
	private Map clients = new HashMap();
	private Map clientKeys = new HashMap();
	/**
	 * Last device passed to connectDevice; isDeviceSupported reads it, and it is cleared once no
	 * clients remain.
	 */
	private UsbDevice usbDevice;
	private AppConfig config;
	private DeviceInfo deviceInfo;
	private MirrorState connectionState = MirrorState.IDLE;

	public static DeviceManager getInstance() {
		if (instance == null) {
			instance = new DeviceManager();
		}
		return instance;
	}

	/**
	 * Turns Bluetooth off, returns the state to IDLE and empties clients; the clients are not
	 * disconnected here and clientKeys keeps its entries.
	 */
	private void reset() {
		disableBluetooth();


		setConnectionState(MirrorState.IDLE);
		clients.clear();
	}

	public void disableAOAAudio(Client.AOAStatusListener listener) {
		Iterator iterator = clients.values().iterator();
		while (iterator.hasNext()) {
			Client client = (Client) iterator.next();
			client.disableAOAAudio(listener);
		}
	}

	public DeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	public void setDeviceInfo(DeviceInfo deviceInfo) {
		this.deviceInfo = deviceInfo;
	}

	public AppConfig getConfig() {
		return config;
	}

	public void setConfig(AppConfig config) {
		this.config = config;
		// Posts every time, even for an unchanged config, unlike setConnectionState.
		EventBus.getDefault().post(this.config);
	}

	public Client getClient(String key) {
		return (Client)clients.get(key);
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map getClients() {
		return clients;
	}

	public MirrorState getConnectionState() {
		return connectionState;
	}

	public boolean hasUsbClient() {
		for (Object value : clients.values()) {
			if (value instanceof UsbDeviceClient) {
				return true;
			}
		}
		return false;
	}

	public boolean hasAoaClient() {
		Iterator iterator = clients.values().iterator();
		while (iterator.hasNext()) {
			Client client = (Client) iterator.next();
			if (client instanceof HidUsbClient) {
				return true;
			}
		}
		return false;
	}

	public boolean isAllVideoFormatSent() {
		Iterator iterator = clients.values().iterator();
		while (iterator.hasNext()) {
			Client client = (Client) iterator.next();
			if (!client.isVideoFormatSent()) {
				return false;
			}
		}
		// With no clients this is false, so "all sent" needs at least one client; with one client
		// sent and another not, the loop returns false.
		return !clients.isEmpty();
	}

	public boolean isConnected(Object obj) {
		if (obj instanceof UsbDevice) {
			UsbDevice device = (UsbDevice) obj;
			// Uses the same key form as connectDevice, the device id as a string.
			return clients.containsKey(String.valueOf(device.getDeviceId()));
		} else if (obj instanceof UsbAccessory) {
			UsbAccessory accessory = (UsbAccessory) obj;
			// getSerial can throw SecurityException without permission, and the accessory then
			// counts as not connected.
			try {
				String key = accessory.getSerial();
				return clients.containsKey(key);
			} catch (SecurityException e) {
			}
		}
		return false;
	}

	/**
	 * Before Android S it disables Bluetooth directly; from S on only when a context was stored by
	 * an earlier connect call and BLUETOOTH_CONNECT is granted, otherwise Bluetooth stays on.
	 */
	private void disableBluetooth() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter != null && adapter.isEnabled()) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S)
				adapter.disable();
			else if ((context != null) && (ContextCompat.checkSelfPermission(context, "android.permission.BLUETOOTH_CONNECT") == PackageManager.PERMISSION_GRANTED))
				adapter.disable();
		}
	}

	/**
	 * Accepts a Client, UsbDevice or UsbAccessory; any other object only runs the final empty
	 * check. A Client is found by scanning values with equals, since the map is keyed by strings.
	 */
	public void disconnect(Object obj) {
		if (obj instanceof Client) {
			Client target = (Client) obj;
			clientKeys.remove(target);
			target.setProjectionListener(null);
			target.disconnect();
			for (Iterator it = clients.entrySet().iterator(); it.hasNext(); ) {
				Map.Entry entry = (Map.Entry) it.next();
				Client client = (Client) entry.getValue();
				if (client.equals(target)) {
					it.remove();
					break;
				}
			}
		} else if (obj instanceof UsbDevice) {
			UsbDevice usbDevice = (UsbDevice) obj;
			Client client = (Client) clients.get(String.valueOf(usbDevice.getDeviceId()));
			if (client != null) {
				client.setProjectionListener(null);
				client.disconnect();
				clients.remove(String.valueOf(usbDevice.getDeviceId()));
				clientKeys.remove(client);
			}
		} else if (obj instanceof UsbAccessory) {
			UsbAccessory accessory = (UsbAccessory) obj;
			Client client = (Client) clients.get(accessory.getSerial());
			if (client != null) {
				client.setProjectionListener(null);
				client.disconnect();
				clients.remove(accessory.getSerial());
				clientKeys.remove(client);
			}
		}
		// Once the last client is gone, deviceInfo and usbDevice are reset so the next connection
		// starts fresh.
		if (clients.isEmpty()) {
			if (deviceInfo != null)
				deviceInfo = null;
			if (usbDevice != null)
				usbDevice = null;
		}
	}

	public void dequeueH264Data() {
		Iterator iterator = clients.values().iterator();
		while (iterator.hasNext()) {
			Client client = (Client) iterator.next();
			client.dequeueH264Data();
		}
	}

	public void enqueueH264Data(byte[] data) {
		Iterator iterator = clients.values().iterator();
		while (iterator.hasNext()) {
			Client client = (Client) iterator.next();
			client.enqueueH264Data(data);
		}
	}

	public void sendOta(long fileSize, Client.OTAStatusListener listener) {
		Iterator iterator = clients.values().iterator();
		while (iterator.hasNext()) {
			Client client = (Client) iterator.next();
			client.sendRequestOta(fileSize, listener);
		}
	}

	public void sendSetting(DeviceSetting deviceSetting) {
		Iterator iterator = clients.values().iterator();
		while (iterator.hasNext()) {
			Client client = (Client) iterator.next();
			client.sendSetSettingToServer(deviceSetting);
		}
	}

	public boolean isDeviceSupported() {
		if (usbDevice == null) {
			return false;
		} else {
			return UsbDeviceFilter.matcher.isSecondaryDevice(usbDevice);
		}
	}

	public void sendAudio(ByteBuffer audioData, int sampleSize) {
		Iterator iterator = clients.values().iterator();
		while (iterator.hasNext()) {
			Client client = (Client) iterator.next();
			client.sendAudioToServer(audioData, sampleSize);
		}
	}

	public void sendHandshake() {
		Iterator iterator = clients.values().iterator();
		while (iterator.hasNext()) {
			Client client = (Client) iterator.next();
			client.sendGetHandShake();
		}
	}

	/**
	 * The client connects before it is stored under its serial; an existing entry with the same
	 * serial is replaced in clients.
	 */
	public Client connectAccessory(Context context, Client.ConfigListener configListener, UsbAccessory accessory) {
		Client client;
		disableBluetooth();
		client = new AccessoryClient(context, configListener, accessory);
		client.connect();
		this.context = context;
		clients.put(accessory.getSerial(), client);
		clientKeys.put(client, accessory.getSerial());
		return client;
	}

	/**
	 * Primary devices, per UsbDeviceFilter, get a HidUsbClient and leave Bluetooth on; all others
	 * turn Bluetooth off and get a UsbDeviceClient. usbDevice records the latest device either
	 * way.
	 */
	public Client connectDevice(Context context, Client.ConfigListener configListener, UsbDevice device) {
		Client client;
		if (!UsbDeviceFilter.matcher.isPrimaryDevice(device)) {
			disableBluetooth();
		}
		usbDevice = device;
		if (UsbDeviceFilter.matcher.isPrimaryDevice(device)) {
			client = new HidUsbClient(context, configListener, device);
		} else {
			client = new UsbDeviceClient(context, configListener, device);
		}
		client.connect();
		this.context = context;
		clients.put(String.valueOf(device.getDeviceId()), client);
		clientKeys.put(client, String.valueOf(device.getDeviceId()));
		return client;
	}

	/**
	 * Posts only on a real change, so setting the same state twice posts once.
	 */
	public void setConnectionState(MirrorState mirrorState) {
		if (connectionState == mirrorState) return;
		connectionState = mirrorState;
		EventBus.getDefault().post(connectionState);
	}

	/**
	 * Stored by the connect methods; disableBluetooth needs it on Android S and later.
	 */
	private Context context = null;

    /**
     * Resets the whole manager on any client exception, whichever client raised it.
     */
    private Client.OnExceptionListener exceptionListener = new Client.OnExceptionListener() {
        @Override
        public void onException(Client client, Exception e) {
            reset();
        }
    };
}
