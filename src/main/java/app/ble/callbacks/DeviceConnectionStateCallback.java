/*
 * Listener receiving a Bluetooth device with a status code and its new connection state.
 */
package app.ble.callbacks;

import android.bluetooth.BluetoothDevice;

public interface DeviceConnectionStateCallback {
    void onConnectionStateChanged(BluetoothDevice device, int status, int newState);
}
