/*
 * Abstract service that owns the GATT link to one watch and runs a strict request-reply protocol
 * over a UART-style GATT service. connect closes any old link, then moves through connection,
 * service discovery and notification setup. Commands can be queued only after the notification
 * descriptor write succeeds, and they go out one at a time. All GATT callbacks are reposted to the
 * main thread, and each checks that it comes from the current BluetoothGatt.
 */
package com.zaltator.protocol.core;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.os.Binder;
import android.os.Handler;
import android.os.Looper;

import com.zaltator.protocol.Logger;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.UUID;

/**
 * Keeps the GATT link to one watch: connects, finds the UART service, enables its notifications,
 * then writes queued commands one at a time and hands each reply to its command's callback.
 * Connection changes go to the binder helper that bound this service.
 */
public abstract class BleProfileService extends Service {
    /**
     * Commands are written to the RX characteristic, and replies arrive as notifications on TX;
     * both live inside this service.
     */
    public static final UUID UART_SERVICE_UUID = UUID.fromString("6E400001-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID UART_RX_UUID = UUID.fromString("6E400002-B5A3-F393-E0A9-E50E24DCCA9E");
    public static final UUID UART_TX_UUID = UUID.fromString("6E400003-B5A3-F393-E0A9-E50E24DCCA9E");
    /**
     * The standard client characteristic configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it turns TX notifications on.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public class LocalBinder extends Binder {
    }

    protected BluetoothDevice mBluetoothDevice;
    /**
     * Set by UartBinderHelper once it binds; while null, report drops state changes.
     */
    UartBinderHelper mBinderHelper;

    // GATT callbacks and disconnect() may come on other threads: everything below runs on the main thread.
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Null whenever there is no link; the callbacks compare against it to ignore a closed link's
     * events.
     */
    private BluetoothGatt mGatt;
    /**
     * Non-null only after notifications are enabled; addCommand refuses commands until then.
     */
    private BluetoothGattCharacteristic mRxCharacteristic;
    private boolean mReady;
    private final LinkedList<BHCommand> mQueue = new LinkedList<>();
    /**
     * At most one written command waits for its reply; null lets writeNext send the next.
     */
    private BHCommand mWaitingReply;

    public void connect(String address) {
        // Closing first drops the old queue and clears mGatt, so the old link's late callbacks are
        // ignored.
        closeLink();
        mBluetoothDevice = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        report(UartBinderHelper.STATE_CONNECTING);
        mGatt = mBluetoothDevice.connectGatt(this, false, mGattCallback);
    }

    public void disconnect() {
        // When called off the main thread, disconnect reposts itself, so link and queue state are
        // only touched there.
        if (Looper.myLooper() != mHandler.getLooper()) {
            mHandler.post(this::disconnect);
            return;
        }
        // Without a link there is nothing to report, so a second disconnect does not publish
        // UNCONNECTED again.
        if (mGatt == null) return;
        closeLink();
        report(UartBinderHelper.STATE_UNCONNECTED);
    }

    /** Ends the link, if any, and drops what was queued on it. */
    private void closeLink() {
        BluetoothGatt gatt = mGatt;
        // mGatt is cleared before gatt.disconnect, so the callback this triggers fails the gatt !=
        // mGatt check and reports nothing more.
        mGatt = null;
        mRxCharacteristic = null;
        mReady = false;
        // Dropped commands never get a callback.
        mQueue.clear();
        mWaitingReply = null;
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        disconnect();
    }

    public void onNotificationEnabled(BluetoothDevice device) {
        Logger.d("onNotificationEnabled: %s", device.getAddress());
    }

    protected void onDeviceReady(BluetoothDevice device) {
        // Reporting CONNECTED is what lets UartBinderHelper.addCommand accept commands.
        mReady = true;
        report(UartBinderHelper.STATE_CONNECTED);
    }

    protected void onDeviceNotSupported(BluetoothDevice device) {
        Logger.w("onDeviceNotSupported: %s", device.getAddress());
        closeLink();
        report(UartBinderHelper.STATE_CONNECT_FAILED);
    }

    /** Queues a command; it is written once every command before it has its reply. */
    public int addCommand(int type, BHCommand command) {
        if (mRxCharacteristic == null) {
            return UartBinderHelper.RESULT_NOT_CONNECTED;
        }
        command.type = type;
        mQueue.add(command);
        writeNext();
        return UartBinderHelper.RESULT_QUEUED;
    }

    boolean hasSyncCommands() {
        // The command in flight counts, so syncing stays true until its reply arrives even when
        // the queue is empty.
        if (mWaitingReply != null && UartBinderHelper.isSyncType(mWaitingReply.type)) return true;
        for (BHCommand command : mQueue) {
            if (UartBinderHelper.isSyncType(command.type)) return true;
        }
        return false;
    }

    /** Drops the sync commands that are not written yet; the one awaiting its reply stays. */
    void clearSyncCommands() {
        for (Iterator<BHCommand> it = mQueue.iterator(); it.hasNext(); ) {
            if (UartBinderHelper.isSyncType(it.next().type)) it.remove();
        }
    }

    private void writeNext() {
        // Example: with A waiting and B queued, B is written only after A's reply clears
        // mWaitingReply.
        if (mWaitingReply != null || mQueue.isEmpty() || mGatt == null) return;
        mWaitingReply = mQueue.poll();
        mRxCharacteristic.setValue(mWaitingReply.toPacket());
        mGatt.writeCharacteristic(mRxCharacteristic);
    }

    private void onReply(byte[] packet) {
        BHMessage message = BHMessage.parse(packet);
        // A reply that cannot be parsed, or whose id differs from the waiting command's, is
        // dropped, and the command keeps waiting.
        if (message == null || mWaitingReply == null || message.what != mWaitingReply.operationId) {
            Logger.w("onReply: no command waits for this reply");
            return;
        }
        BHCommand command = mWaitingReply;
        // Cleared before the callback, so a command queued from inside the callback is written at
        // once; the writeNext below then finds a command waiting and does nothing.
        mWaitingReply = null;
        if (command.callback != null) {
            command.callback.onCommandCallBack(message);
        }
        writeNext();
    }

    private void report(int state) {
        if (mBinderHelper != null) {
            mBinderHelper.onServiceStateChanged(state, mBluetoothDevice);
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mHandler.post(() -> {
                if (gatt != mGatt) return;
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    gatt.discoverServices();
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // A link lost after the watch was ready is a drop, before that a failed connect.
                    boolean wasReady = mReady;
                    // closeLink resets mReady, which is why it was read first.
                    closeLink();
                    report(wasReady ? UartBinderHelper.STATE_UNCONNECTED : UartBinderHelper.STATE_CONNECT_FAILED);
                }
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mHandler.post(() -> {
                if (gatt != mGatt) return;
                BluetoothGattService service = gatt.getService(UART_SERVICE_UUID);
                // A failed discovery, or a device without the UART service, ends the link as
                // CONNECT_FAILED.
                if (status != BluetoothGatt.GATT_SUCCESS || service == null) {
                    onDeviceNotSupported(mBluetoothDevice);
                    return;
                }
                BluetoothGattCharacteristic tx = service.getCharacteristic(UART_TX_UUID);
                // Notifications need both the local switch and the descriptor write on the watch;
                // the write's outcome arrives in onDescriptorWrite.
                gatt.setCharacteristicNotification(tx, true);
                BluetoothGattDescriptor cccd = tx.getDescriptor(CCCD_UUID);
                cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                gatt.writeDescriptor(cccd);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mHandler.post(() -> {
                // If the descriptor write fails nothing further happens: mRxCharacteristic stays
                // null and commands are refused.
                if (gatt != mGatt || status != BluetoothGatt.GATT_SUCCESS) return;
                // Set only now, so no command is written before its reply could be received.
                mRxCharacteristic = gatt.getService(UART_SERVICE_UUID).getCharacteristic(UART_RX_UUID);
                onNotificationEnabled(mBluetoothDevice);
            });
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            // Read on the callback thread, so a later notification on the same characteristic
            // cannot change the bytes this task parses.
            final byte[] value = characteristic.getValue();
            mHandler.post(() -> {
                if (gatt == mGatt && UART_TX_UUID.equals(characteristic.getUuid())) {
                    onReply(value);
                }
            });
        }
    };
}
