/*
 * Wraps a scan result's device with its advertised name, or null when the result has no scan
 * record, and its RSSI. matches compares addresses only, so a later result from the same device
 * matches even if its name or RSSI changed.
 */
package com.zaltator.protocol.scanner;

import android.bluetooth.BluetoothDevice;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

/** A scanned device with the name it advertises and its last RSSI. */
public class ExtendedBluetoothDevice {
    public BluetoothDevice device;
    public String name;
    public int rssi;

    public ExtendedBluetoothDevice(ScanResult result) {
        device = result.getDevice();
        name = result.getScanRecord() != null ? result.getScanRecord().getDeviceName() : null;
        rssi = result.getRssi();
    }

    public boolean matches(ScanResult result) {
        return device.getAddress().equals(result.getDevice().getAddress());
    }
}
