/*
 * Wraps one scan result for the device list, keeping a name and signal strength that can change
 * later.
 */
package model;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * One device found by the scanner. dfu marks a device that is already in its bootloader.
 */
public class DeviceItem {
    public final BluetoothDevice device;
    public final String address;
    public String name;
    public int rssi;
    public boolean bonded;
    public final boolean dfu;

    public DeviceItem(ScanResult result, boolean dfu) {
        this.device = result.getDevice();
        this.address = device.getAddress();
        // name is null when the result has no scan record or the record carries no name.
        this.name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
        this.rssi = result.getRssi();
        this.dfu = dfu;
    }

    /**
     * Identity is the Bluetooth address only, so a later result for the same device matches even
     * if its name or RSSI changed.
     */
    public boolean matches(ScanResult result) {
        return address.equals(result.getDevice().getAddress());
    }
}
