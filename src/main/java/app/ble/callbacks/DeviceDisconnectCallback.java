/*
 * Listener notified with the Bluetooth device after it has been disconnected.
 */
package app.ble.callbacks;

import android.bluetooth.BluetoothDevice;

public interface DeviceDisconnectCallback {
    void onDisconnected(BluetoothDevice device);
}
