/*
 * Listener receiving notification bytes from a Bluetooth device and the channel id they arrived
 * on.
 */
package app.ble.callbacks;

import android.bluetooth.BluetoothDevice;

public interface DeviceNotifyCallback {
    void onNotify(BluetoothDevice device, byte[] data, int channelId);
}
