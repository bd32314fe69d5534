/*
 * Backs a RecyclerView of Bluetooth devices. Callers push devices in with addDevice and empty the
 * list with clear, and RecyclerView then asks onCreateViewHolder and onBindViewHolder for the
 * rows. Each bind reads the current AppConfig from DeviceManager, so the connected marker reflects
 * the config at bind time, not at the time the device was added. Row taps go to the single
 * OnDeviceSelectedListener given at construction.
 */
package bluetooth;

import android.bluetooth.BluetoothDevice;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.teltetix.usbdisplay.device.DeviceManager;

import java.util.ArrayList;
import java.util.List;

import app.res.IdRes;
import app.res.LayoutIds;
import app.res.StringIds;
import config.AppConfig;

/**
 * Lists Bluetooth devices by name, marking the display's saved audio device and the one connected
 * over A2DP (as DeviceManager's AppConfig last reported it). Tapping a row selects its device.
 */
public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceHolder> {
    private final OnDeviceSelectedListener listener;
    private final BluetoothDevice savedDevice;
    /**
     * Kept in insertion order, and a row's position is its index here, which the notify calls
     * below rely on.
     */
    private final List<BluetoothDevice> devices = new ArrayList<>();

    public DeviceListAdapter(OnDeviceSelectedListener listener, BluetoothDevice savedDevice) {
        this.listener = listener;
        this.savedDevice = savedDevice;
    }

    /**
     * A device already listed, bonded and then discovered say, is not added twice.
     */
    public void addDevice(BluetoothDevice device) {
        // A duplicate, by BluetoothDevice.equals, leaves the list and the rows unchanged. A new
        // device goes at the end, so its position is size - 1: for example, the third device added
        // lands at index 2.
        if (!devices.contains(device)) {
            devices.add(device);
            notifyItemInserted(devices.size() - 1);
        }
    }

    public void clear() {
        devices.clear();
        // Every row is gone, so the whole set is invalidated rather than a range.
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public DeviceHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new DeviceHolder(LayoutInflater.from(parent.getContext()).inflate(LayoutIds.item_bt_device, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceHolder holder, int position) {
        final BluetoothDevice device = devices.get(position);
        // A device without a readable name falls back to its address, so no row is left blank.
        holder.name.setText(device.getName() != null ? device.getName() : device.getAddress());

        AppConfig config = DeviceManager.getInstance().getConfig();
        // A null config counts as not connected for every row.
        boolean connected = config != null && device.equals(config.getDevice());
        StringBuilder status = new StringBuilder();
        // A null savedDevice never matches, so then no row is marked saved.
        if (device.equals(savedDevice)) {
            status.append(holder.itemView.getContext().getString(StringIds.bt_saved));
        }
        if (connected) {
            // The comma goes in only when the saved label came first, so a device that is both
            // saved and connected shows the two labels joined by a comma, and a device that is
            // only connected shows the connected label alone.
            status.append(status.length() > 0 ? ", " : "").append(holder.itemView.getContext().getString(StringIds.bt_connected));
        }
        holder.status.setText(status);

        // A fresh listener is set on each bind and captures this row's device, so a recycled view
        // never selects the device it showed before.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDeviceSelected(device);
            }
        });
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    /**
     * Looks up the two text views once per inflated row, so each bind only sets text.
     */
    static class DeviceHolder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView status;

        DeviceHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(IdRes.deviceName);
            status = itemView.findViewById(IdRes.deviceStatus);
        }
    }
}
