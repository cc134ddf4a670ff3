/*
 * Listener receiving a Bluetooth device and a DataPacket describing its discovered services.
 */
package app.ble.callbacks;

import android.bluetooth.BluetoothDevice;

import data.DataPacket;

public interface DeviceServicesCallback {
    void onServicesDiscovered(BluetoothDevice device, DataPacket services);
}
