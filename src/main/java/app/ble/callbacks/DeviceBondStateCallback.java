/*
 * Listener receiving a Bluetooth device together with its new bond state value.
 */
package app.ble.callbacks;

import android.bluetooth.BluetoothDevice;

public interface DeviceBondStateCallback {
    void onBondStateChanged(BluetoothDevice device, int bondState);
}
