/*
 * Listener receiving a Bluetooth device and a DataPacket of characteristics read from it.
 */
package app.ble.callbacks;

import android.bluetooth.BluetoothDevice;

import data.DataPacket;

public interface DeviceCharacteristicsCallback {
    void onCharacteristicsRead(BluetoothDevice device, DataPacket service);
}
