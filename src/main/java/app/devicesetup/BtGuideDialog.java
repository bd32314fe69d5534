/*
 * Shows a dialog that lists bonded and discovered Bluetooth devices and connects to the one the
 * user picks, or to the saved audio device as soon as the view is built. onCreate fetches the
 * default adapter and registers with EventBus. onCreateView fills the list and starts a scan, and
 * onResume and onPause add and remove the broadcast receiver that feeds scan results and
 * connection changes back in. A connect attempt opens a progress dialog with a 20-second timeout.
 * The timeout is cancelled when an AppConfig event reports a connection, which also switches the
 * view to the connected panel.
 */
package app.devicesetup;

import android.app.Dialog;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import app.util.Logger;

import com.teltetix.usbdisplay.Application;
import com.teltetix.usbdisplay.device.DeviceInfo;
import com.teltetix.usbdisplay.device.DeviceManager;

import config.AppConfig;
import app.res.ColorRes;
import app.res.IdRes;
import app.res.LayoutIds;
import app.res.StringIds;

import app.common.BluetoothHelper;
import app.common.DialogFactory;

import bluetooth.OnDeviceSelectedListener;
import bluetooth.DeviceListAdapter;
import bluetooth.BluetoothDevice2;

import decoration.ListDivider;

import java.util.Set;

public class BtGuideDialog extends DialogFragment implements OnDeviceSelectedListener {
	private View rootView;
	private View connectingPanel;
	private View connectedPanel;
	private RecyclerView deviceList;
	private DeviceListAdapter deviceAdapter;
	private Handler mainHandler = new Handler(Looper.getMainLooper());
	private BluetoothHelper btConnector = new BluetoothHelper();
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Set when startDiscovery has to cancel a scan that is still running, and cleared when the
	 * receiver sees ACTION_DISCOVERY_FINISHED.
	 */
	private boolean discoveryPending;
	private DeviceInfo accessoryDevice;
	private BluetoothDevice2 btAudioDevice;
	private AlertDialog progressDialog;
	private Handler timeoutHandler = new Handler(Looper.getMainLooper());
	/**
	 * Gates the diagnostic toasts for ACL and A2DP changes in the receiver; it starts false.
	 */
	private boolean showToasts = false;
	private boolean autoConnect;
	/**
	 * Runs 20000 ms after the latest showConnectingDialog unless hideConnectingDialog removes it
	 * first. It reports the failure and closes the progress dialog.
	 */
	private Runnable timeoutTask = () -> {
		Toast.makeText(getActivity(), "Bluetooth connect fail..", Toast.LENGTH_SHORT).show();
		hideConnectingDialog();
    };

	/**
	 * Registered only between onResume and onPause, so it never touches the list while the
	 * fragment is in the background.
	 */
	private final BroadcastReceiver bluetoothReceiver = new BroadcastReceiver() {
		public void onReceive(android.content.Context context, android.content.Intent intent) {
			String action = intent.getAction();
			Logger.debug("BtGuideDialog", "Receive action " + action);
			// During a scan, each device found arrives here one at a time. startDiscovery has
			// already cleared the list and refilled it with the bonded devices.
			if (BluetoothDevice.ACTION_FOUND.equals(action)) {
				// discovery in progress, add the device to the list
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
				//skip devices without name
				if (device.getName() != null) {
					deviceAdapter.addDevice(device);
				}
			} else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
				if (discoveryPending) {
					discoveryPending = false;
				}
			} else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
				//Device is now connected
				if(showToasts){
					Toast.makeText(Application.getContext(), "BT Connected", Toast.LENGTH_SHORT).show();
				}
			} else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
				//Done disconnecting
				if(showToasts) {
					Toast.makeText(Application.getContext(), "BT Disconnected", Toast.LENGTH_SHORT).show();
				}
			} else if(action.equals(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED)){
				//disconnect initiated
				if(showToasts) {
					Toast.makeText(Application.getContext(), "BT Disconnect requested", Toast.LENGTH_SHORT).show();
				}
			} else if(action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)){
				// A missing extra reads as STATE_DISCONNECTED. The state is logged, shown as a toast
				// when showToasts is set, and published as AppConfig through refreshStatus.
				int connectState = intent.getIntExtra(BluetoothA2dp.EXTRA_STATE,
						BluetoothProfile.STATE_DISCONNECTED);
				Logger.debug("BtGuideDialog","connect state="+connectState);
				btConnector.refreshStatus(getActivity());
				if(showToasts) {
					Toast.makeText(Application.getContext(), "BT Connect status " + connectState, Toast.LENGTH_SHORT).show();
				}
			}
		}
	};

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflated before the adapter check, so a bare view can still be returned and
		// onViewCreated can show the error and dismiss.
		rootView = inflater.inflate(LayoutIds.layout_dialog_bluetooth_guide, container, false);
		if (bluetoothAdapter == null) {
			// onViewCreated reports it and dismisses the dialog.
			return rootView;
		}
		connectingPanel = rootView.findViewById(IdRes.connecting_panel);
		connectedPanel = rootView.findViewById(IdRes.connected_panel);

		rootView.findViewById(IdRes.btn_done).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startDiscovery();
			}
		});

		rootView.findViewById(IdRes.btn_turn_off_bt).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				disableBluetooth();
				dismiss();
			}
		});

		// May be null. updateConnectionState ignores a null config and leaves both panels as
		// inflated.
		AppConfig config = DeviceManager.getInstance().getConfig();

		deviceList = (RecyclerView) rootView.findViewById(IdRes.listview_devices);
		accessoryDevice = DeviceManager.getInstance().getDeviceInfo();
		btAudioDevice = accessoryDevice != null ? accessoryDevice.getBtAudioDevice() : null;
		deviceList.setLayoutManager(new LinearLayoutManager(rootView.getContext()));
		ListDivider listDivider = new ListDivider(getActivity(), DividerItemDecoration.VERTICAL);
		listDivider.setColor(getResources().getColor(ColorRes.device_list_divider));
		deviceList.addItemDecoration(listDivider);
		// The first scan runs only while Bluetooth is on. The saved audio device passed in may be
		// null.
		deviceAdapter = new DeviceListAdapter(BtGuideDialog.this, getSavedBtDevice());
		deviceList.setAdapter(deviceAdapter);
		// When Bluetooth is off, the list starts empty until the user presses the done button,
		// which runs startDiscovery.
		if(bluetoothAdapter.isEnabled()) {
			startDiscovery();
		}

		updateConnectionState(config);
		// The saved audio device is connected right away only while autoConnect is false;
		// setAutoConnect must be called before the view is created to affect this.
		if(!autoConnect) {
		    connectToAudioDevice();
        }
		return rootView;
	}

	private void unregisterBluetoothReceiver(){
		getActivity().unregisterReceiver(bluetoothReceiver);
	}

	/**
	 * EventBus delivers on the posting thread by default, so the handler below hands the work to
	 * the main looper before any view is touched.
	 */
	@Subscribe
	public void onEventMainThread(AppConfig appConfig) {
		updateConnectionState(appConfig);
	}

	/**
	 * Any non-null config switches to the connected panel and redraws the list. Only a config that
	 * reports a connection also closes the progress dialog and cancels its timeout.
	 */
	private void updateConnectionState(AppConfig appConfig) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				if (appConfig != null) {
					if(appConfig.isConnected()){
						hideConnectingDialog();
					}
					refreshList(appConfig);
					connectingPanel.setVisibility(View.GONE);
					connectedPanel.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Rebinds every row from the adapter's own data; the config argument is not read.
	 */
	private void refreshList(AppConfig appConfig) {
		deviceAdapter.notifyDataSetChanged();
	}

	/**
	 * Returns without a message when no device info or audio device is stored. An empty address
	 * gets a toast instead of being passed to getRemoteDevice.
	 */
	private void connectToAudioDevice(){
		DeviceInfo deviceInfo = DeviceManager.getInstance().getDeviceInfo();
		if(deviceInfo == null || deviceInfo.getBtAudioDevice() == null)
			return;
		if(deviceInfo.getBtAudioDevice().getBd_addr().isEmpty()){
			Toast.makeText(getActivity(), "BlueToothDevice addr is Empty!!", Toast.LENGTH_SHORT).show();
			return;
		}
		BluetoothDevice device = bluetoothAdapter.getRemoteDevice(deviceInfo.getBtAudioDevice().getBd_addr());
		connectToDevice(device);
	}

	/**
	 * The progress dialog and its timeout start first. Any device the config reports as connected
	 * is then disconnected before the new connection is requested, so only one link is attempted
	 * at a time.
	 */
	private void connectToDevice(BluetoothDevice device){
		showConnectingDialog();
		Logger.debug("BtGuideDialog"," connect to device "+device.getName()+" address "+device.getAddress());

		AppConfig config =  DeviceManager.getInstance().getConfig();
		if (config != null) {
			if(config.isConnected()){
				Logger.debug("BtGuideDialog","disconnect "+config.getDevice().getName());
				// disable active connection
				btConnector.disconnectDevice(config.getDevice());
			}
		}
		// connect to the new device
		btConnector.connectDevice(device);
	}
	@Override
	public void onDeviceSelected(BluetoothDevice device) {
		connectToDevice(device);
	}
	private void disableBluetooth(){
		if(bluetoothAdapter!=null && bluetoothAdapter.isEnabled()){
			bluetoothAdapter.disable();
		}
	}
	/**
	 * Returns null when no audio device is saved or its address is empty. The adapter uses this
	 * device to mark the saved entry.
	 */
	private BluetoothDevice getSavedBtDevice(){
		if(btAudioDevice!= null && !btAudioDevice.getBd_addr().isEmpty()){
			return bluetoothAdapter.getRemoteDevice(btAudioDevice.getBd_addr());
		}else{
			return null;
		}
	}

	/**
	 * A running scan is cancelled so a fresh one can start. The list is rebuilt from the bonded
	 * devices, and devices found by the new scan reach it through the receiver.
	 */
	private void startDiscovery(){
		if (bluetoothAdapter.isDiscovering()) {
			bluetoothAdapter.cancelDiscovery();
			discoveryPending = true;
		}
		deviceAdapter.clear();
		// add paired devices to device list
		Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
		for (BluetoothDevice device : pairedDevices) {
			deviceAdapter.addDevice(device);
		}
		// start discovery
		bluetoothAdapter.startDiscovery();
	}

	/**
	 * These six actions are the ones the receiver handles. Register and unregister are paired
	 * through onResume and onPause, so each registration is removed exactly once.
	 */
	private void registerBluetoothReceiver(){
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_FOUND);
		filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
		filter.addAction(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED);
		filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

		getActivity().registerReceiver(bluetoothReceiver, filter);
	}

	@Override
	public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
		Dialog dialog = super.onCreateDialog(savedInstanceState);
		Window window = dialog.getWindow();
		// A window feature has to be requested before the dialog's content is set, so it is done
		// here, right after the dialog is created.
		window.requestFeature(Window.FEATURE_NO_TITLE);
		return dialog;
	}

	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs after the activity exists, because the helper needs it as a context.
		btConnector.initAdapter(getActivity());
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Paired with unregister in onDestroy, so AppConfig events arrive for the fragment's whole
		// lifetime.
		EventBus.getDefault().register(this);

		bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
		// Without an adapter, the later view callbacks take their early paths and never
		// dereference it.
		if (bluetoothAdapter == null) {
			// Bluetooth is not supported
			dismiss();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
		// Closes any open progress dialog and cancels its pending timeout, so neither outlives the
		// fragment.
		hideConnectingDialog();
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (bluetoothAdapter == null) {
			// device does not have a Bluetooth adapter
			Toast.makeText(getActivity(), "Bluetooth is not available", Toast.LENGTH_SHORT).show();
			dismiss();
		}
	}

	/**
	 * Removing the callback first stops a pending timeout from firing after a successful connect.
	 * The progress dialog is kept and reused by the next showConnectingDialog.
	 */
	public void hideConnectingDialog() {
		timeoutHandler.removeCallbacks(timeoutTask);
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
	}

	public void setAutoConnect(boolean autoConnect) {
		this.autoConnect = autoConnect;
	}

	/**
	 * Posted to the main looper, so it is safe to call from any thread. Each call restarts the
	 * timer: two calls 5 s apart make the timeout fire 20 s after the second one, at 25 s.
	 */
	public void showConnectingDialog() {
		timeoutHandler.post(new Runnable() {
			@Override
			public void run() {
				if (progressDialog == null) {
					progressDialog = DialogFactory.createProgressDialog(getActivity(), StringIds.action_connecting);
				}
				progressDialog.show();
				timeoutHandler.removeCallbacks(timeoutTask);
				timeoutHandler.postDelayed(timeoutTask, 20000);
			}
		});
	}

	@Override
	public void onPause() {
		super.onPause();
		unregisterBluetoothReceiver();
	}

	@Override
	public void onResume() {
		super.onResume();
		registerBluetoothReceiver();
	}
}
