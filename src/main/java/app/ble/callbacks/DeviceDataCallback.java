/*
 * Listener receiving raw bytes from a Bluetooth device together with a channel number.
 */
package app.ble.callbacks;

import android.bluetooth.BluetoothDevice;

public interface DeviceDataCallback {
    void onData(BluetoothDevice device, byte[] data, int channel);
}
