/*
 * Listener receiving a Bluetooth device and its freshly read RSSI signal strength value.
 */
package app.ble.callbacks;

import android.bluetooth.BluetoothDevice;

public interface DeviceRssiCallback {
    void onRssiRead(BluetoothDevice device, int rssi);
}
