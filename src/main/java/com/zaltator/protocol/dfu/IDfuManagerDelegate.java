package com.zaltator.protocol.dfu;

/**
 * Progress of a DfuManager. Open DFU: 0 opening, 1 opened, 4 failed, 5 not connected, 6 syncing.
 * Scanner: 0 searching, 2 target found, 3 target not found.
 */
public interface IDfuManagerDelegate {
    void onOpenDfuStateChanged(int state);

    void onScannerStateChanged(int state);
}
