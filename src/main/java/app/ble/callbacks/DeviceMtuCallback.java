/*
 * Listener receiving a Bluetooth device and the new MTU size agreed for it.
 */
package app.ble.callbacks;

import android.bluetooth.BluetoothDevice;

public interface DeviceMtuCallback {
    void onMtuChanged(BluetoothDevice device, int mtu);
}
