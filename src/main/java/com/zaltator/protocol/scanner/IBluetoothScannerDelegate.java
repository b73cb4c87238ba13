/*
 * Receives a BluetoothScanner's state changes, 0 and 1, and each result it reports.
 */
package com.zaltator.protocol.scanner;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public interface IBluetoothScannerDelegate {
    /** 0: scan started, 1: scan stopped. */
    void onScanStateChanged(BluetoothScanner scanner, int state);

    void onScanResult(BluetoothScanner scanner, ScanResult result);
}
