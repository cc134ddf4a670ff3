/*
 * Listener notified with the Bluetooth device once a connection is established.
 */
package app.ble.callbacks;

import android.bluetooth.BluetoothDevice;

public interface DeviceConnectCallback {
    void onConnected(BluetoothDevice device);
}
