/*
 * Drives a firmware update in steps the caller runs in order. attemptOpenDfuMode asks the
 * connected watch, through BHUartBinder, to restart into its bootloader. searchDfuTarget then
 * scans until a device advertising targetName or dfuName appears, or setDfuTarg supplies one
 * directly. onUpload hands that device and a firmware file to Nordic's DFU library. The manager is
 * its own scanner delegate, and target is the state shared between the scan callbacks and the
 * upload; every outcome reaches the IDfuManagerDelegate as an int state.
 */
package com.zaltator.protocol.dfu;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;

import com.zaltator.protocol.core.BHUartBinder;
import com.zaltator.protocol.scanner.BluetoothScanner;
import com.zaltator.protocol.scanner.IBluetoothScannerDelegate;

import no.nordicsemi.android.dfu.DfuBaseService;
import no.nordicsemi.android.dfu.DfuServiceInitiator;
import no.nordicsemi.android.support.v18.scanner.ScanResult;

/**
 * Takes the connected watch into its DFU bootloader, finds the bootloader by name (targetName or
 * dfuName) and uploads a firmware file to it through Nordic's DFU service.
 */
public class DfuManager implements IBluetoothScannerDelegate {

    private final String targetName;
    private final String dfuName;
    private final IDfuManagerDelegate delegate;
    /**
     * Cleared by searchDfuTarget, then set by the first matching scan result or by setDfuTarg, and
     * read by onUpload.
     */
    private BluetoothDevice target;

    private DfuManager(String targetName, IDfuManagerDelegate delegate, String dfuName) {
        this.targetName = targetName;
        this.delegate = delegate;
        this.dfuName = dfuName;
    }

    public static DfuManager create(String targetName, IDfuManagerDelegate delegate, String dfuName) {
        return new DfuManager(targetName, delegate, dfuName);
    }

    public void attemptOpenDfuMode() {
        BHUartBinder binder = BHUartBinder.getInstance();
        if (!binder.isConnected()) {
            delegate.onOpenDfuStateChanged(5);
        } else if (binder.isSyncingData()) {
            delegate.onOpenDfuStateChanged(6);
        } else {
            delegate.onOpenDfuStateChanged(0);
            // State 0 is reported before the send, so a refused send gives 0 and then 4. When the
            // command is queued, the watch's reply gives 1 if its arg3 is 0 and 4 otherwise.
            if (binder.openDFU(message -> delegate.onOpenDfuStateChanged(message.arg3 == 0 ? 1 : 4)) != BHUartBinder.RESULT_QUEUED) {
                delegate.onOpenDfuStateChanged(4);
            }
        }
    }

    public void searchDfuTarget() {
        // Clearing target lets onScanResult accept the first match of this new scan.
        target = null;
        BluetoothScanner.create(this).startScan();
    }

    public void setDfuTarg(BluetoothDevice device) {
        target = device;
        delegate.onScannerStateChanged(2);
    }

    public void onUpload(Context context, String path) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            DfuServiceInitiator.createDfuNotificationChannel(context);
        }
        // Needs target set by a scan match or by setDfuTarg before this call. The bond is not
        // kept.
        DfuServiceInitiator starter = new DfuServiceInitiator(target.getAddress())
                .setDeviceName(target.getName())
                .setKeepBond(false);
        // A path ending in .zip is sent as a DFU package. Any other path is sent as a plain
        // application image.
        if (path.endsWith(".zip")) {
            starter.setZip(path);
        } else {
            starter.setBinOrHex(DfuBaseService.TYPE_APPLICATION, path);
        }
        starter.start(context, DfuService.class);
    }

    @Override
    public void onScanStateChanged(BluetoothScanner scanner, int state) {
        // Scan start maps to 0. A stop maps to 3 if nothing matched and to 1 otherwise. On a
        // match, onScanResult stops the scan before it reports 2, so the delegate sees 1 and then
        // 2.
        delegate.onScannerStateChanged(state == 0 ? 0 : target == null ? 3 : 1);
    }

    @Override
    public void onScanResult(BluetoothScanner scanner, ScanResult result) {
        String name = result.getScanRecord() == null ? null : result.getScanRecord().getDeviceName();
        // Only the first match counts, because target is no longer null after it. A result without
        // a scan record gives a null name and is skipped.
        if (target == null && name != null && (name.equals(targetName) || name.equals(dfuName))) {
            target = result.getDevice();
            scanner.stopScan();
            delegate.onScannerStateChanged(2);
        }
    }
}
