/*
 * Callback that DeviceListAdapter invokes with the device of a tapped row.
 */
package bluetooth;

import android.bluetooth.BluetoothDevice;

public interface OnDeviceSelectedListener {
    void onDeviceSelected(BluetoothDevice device);
}
