/*
 * Runs one time-limited BLE scan on Nordic's compat scanner, optionally filtered to one exact
 * advertised name. mScanning guards start and stop so the delegate gets state 0 on each start and
 * state 1 on each stop. A main-looper handler holds the timeout runnable that calls stopScan after
 * the given time. The scan callback passes results to the delegate, and a scan failure also ends
 * in stopScan.
 */
package com.zaltator.protocol.scanner;

import android.os.Handler;
import android.os.Looper;

import com.zaltator.protocol.Logger;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;
import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;

/**
 * A time-limited BLE scan on Nordic's compat scanner, for all devices or only those advertising a
 * name. Reports state 0 when started and 1 once when stopped; results and the timeout arrive on
 * the main looper.
 */
public class BluetoothScanner {
    /**
     * Ten seconds, used by startScan().
     */
    private static final long SCAN_DURATION = 10000L;

    /**
     * When null, no filter is added and every device is reported.
     */
    private final String mName;
    private final IBluetoothScannerDelegate mDelegate;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Makes stopScan a no-op when nothing is running, so state 1 is reported once per scan.
     */
    private boolean mScanning;

    public static BluetoothScanner create(IBluetoothScannerDelegate delegate) {
        return new BluetoothScanner(null, delegate);
    }

    public static BluetoothScanner create(String name, IBluetoothScannerDelegate delegate) {
        return new BluetoothScanner(name, delegate);
    }

    private BluetoothScanner(String name, IBluetoothScannerDelegate delegate) {
        mName = name;
        mDelegate = delegate;
    }

    public void startScan() {
        startScan(SCAN_DURATION);
    }

    /** Starts (or restarts) a scan that stops by itself after ms. */
    public void startScan(long ms) {
        // Restarting first ends any running scan, so the delegate sees 1 for the old scan before 0
        // for the new one.
        stopScan();
        List<ScanFilter> filters = new ArrayList<>();
        if (mName != null) {
            filters.add(new ScanFilter.Builder().setDeviceName(mName).build());
        }
        ScanSettings settings = new ScanSettings.Builder()
                .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY)
                .setReportDelay(0)
                .build();
        mScanning = true;
        // Reported before the start attempt. If starting throws, stopScan reports 1, so the
        // delegate sees 0 then 1.
        mDelegate.onScanStateChanged(this, 0);
        try {
            BluetoothLeScannerCompat.getScanner().startScan(filters, settings, mScanCallback);
        } catch (RuntimeException e) {
            Logger.w("startScan failed: %s", e.getMessage());
            stopScan();
            return;
        }
        // Posted only after a successful start; stopScan removes it.
        mHandler.postDelayed(mTimeout, ms);
    }

    public void stopScan() {
        if (!mScanning) return;
        mScanning = false;
        // Removing the pending timeout keeps an old timer from stopping a later scan.
        mHandler.removeCallbacks(mTimeout);
        try {
            BluetoothLeScannerCompat.getScanner().stopScan(mScanCallback);
        } catch (RuntimeException e) {
            Logger.w("stopScan failed: %s", e.getMessage());
        }
        mDelegate.onScanStateChanged(this, 1);
    }

    private final Runnable mTimeout = this::stopScan;

    private final ScanCallback mScanCallback = new ScanCallback() {
        @Override public void onScanResult(int callbackType, ScanResult result) {
            mDelegate.onScanResult(BluetoothScanner.this, result);
        }

        @Override public void onScanFailed(int errorCode) {
            Logger.w("onScanFailed: %d", errorCode);
            // A failed scan is ended through the same path, so the delegate gets state 1.
            stopScan();
        }
    };
}
