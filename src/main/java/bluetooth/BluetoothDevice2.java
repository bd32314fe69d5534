/*
 * Wraps one address string, bd_addr, readable through getBd_addr; nothing in the class assigns it.
 */
package bluetooth;

/**
 * The display's saved Bluetooth audio device, as DeviceInfo's capability.bluetooth_device gives it.
 */
public class BluetoothDevice2 {
    private String bd_addr;

    public String getBd_addr() {
        return bd_addr;
    }
}
