/*
 * Sits between the app and BleProfileService. It binds the service, forwards connect, disconnect
 * and commands to it, and publishes the connection state to observers. The service reports state
 * back through onServiceStateChanged once onServiceConnected has set its mBinderHelper. Subclasses
 * name the service class and extract it from the binder. A command is accepted only while the
 * published state is STATE_CONNECTED and the service is bound.
 */
package com.zaltator.protocol.core;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.zaltator.protocol.Logger;
import com.zaltator.protocol.jkvo.JKVObservable;
import com.zaltator.protocol.jkvo.JKVObserver;

/**
 * Binds the UART service for the main activity's lifetime, connects it to a watch and publishes
 * the connection state (var VARNAME_CONNECTIONSTATE) to its observers on the main thread.
 */
public abstract class UartBinderHelper extends JKVObservable {
    public static final String VARNAME_CONNECTIONSTATE = "VARNAME_CONNECTIONSTATE";
    public static final int STATE_CONNECTED = 20;
    public static final int STATE_UNCONNECTED = 21;
    public static final int STATE_CONNECTING = 22;
    public static final int STATE_CONNECT_FAILED = 23;

    /** addCommand's results. */
    public static final int RESULT_QUEUED = 0;
    public static final int RESULT_NOT_CONNECTED = -1;
    public static final int RESULT_SYNCING = -2;

    /**
     * addCommand's type: 0 a data read (part of syncing), 3 a data read that is refused while
     * syncing; other types (1 a setting or control command, 2 unbond) are not syncing.
     */
    static boolean isSyncType(int type) {
        return type == 0 || type == 3;
    }

    protected BleProfileService mUartService;
    /**
     * Starts unconnected; each change goes through setConnectionState so observers hear it.
     */
    private int mConnectionState = STATE_UNCONNECTED;
    private boolean mAutoConnect;
    private boolean mBound;

    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // initializeUartService must set mUartService first, because the next line uses it to
            // hand the service this helper.
            initializeUartService(service);
            mUartService.mBinderHelper = UartBinderHelper.this;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            mUartService = null;
        }
    };

    protected abstract Class<? extends BleProfileService> getBindServiceClazz();

    protected abstract void initializeUartService(IBinder service);

    protected void onProfileConnected(String name, String address) {
    }

    public void onMainActivityCreated(Context context) {
        // mBound keeps bindService's result, so checkUartConnection binds again after a failed
        // binding or one ended by onMainActivityDestroy.
        mBound = context.bindService(new Intent(context, getBindServiceClazz()), mServiceConnection, Context.BIND_AUTO_CREATE);
    }

    public void onMainActivityStart(Context context) {
        if (mAutoConnect) {
            checkUartConnection(context);
        }
    }

    public void onMainActivityStop(Context context) {
        Logger.d("onMainActivityStop: state = %d", mConnectionState);
    }

    public void onMainActivityDestroy(Context context) {
        if (mBound) {
            context.unbindService(mServiceConnection);
            mBound = false;
        }
        mUartService = null;
        // Published only when it differs, so observers do not get a repeated unconnected state.
        if (mConnectionState != STATE_UNCONNECTED) {
            setConnectionState(STATE_UNCONNECTED);
        }
    }

    /** Makes sure the service is bound; subclasses reconnect to the recorded watch. */
    public void checkUartConnection(Context context) {
        if (!mBound) {
            onMainActivityCreated(context);
        }
    }

    public boolean isConnected() {
        return mConnectionState == STATE_CONNECTED;
    }

    public boolean isConnecting() {
        return mConnectionState == STATE_CONNECTING;
    }

    public void connect(String address) {
        if (mUartService == null) {
            Logger.w("connect: the UART service is not bound");
            // Without a bound service the attempt is reported at once as failed.
            setConnectionState(STATE_CONNECT_FAILED);
            return;
        }
        mUartService.connect(address);
    }

    public void disconnect() {
        if (mUartService != null) {
            mUartService.disconnect();
        }
    }

    public int addCommand(int type, BHCommand command) {
        // Example: while CONNECTING this returns RESULT_NOT_CONNECTED without touching the queue.
        if (!isConnected() || mUartService == null) {
            return RESULT_NOT_CONNECTED;
        }
        // Type 3 is refused while any sync command is queued or in flight, but type 0 is still
        // queued behind them.
        if (type == 3 && isSyncingData()) {
            return RESULT_SYNCING;
        }
        return mUartService.addCommand(type, command);
    }

    public boolean isSyncingData() {
        return mUartService != null && mUartService.hasSyncCommands();
    }

    public void stopSynchronizeData() {
        if (mUartService != null) {
            // Only unsent sync commands are dropped; one already written still gets its reply.
            mUartService.clearSyncCommands();
        }
    }

    public void setAutoConnect(boolean autoConnect) {
        mAutoConnect = autoConnect;
    }

    public void observeConnectionState(JKVObserver observer) {
        addObserverForKey(observer, VARNAME_CONNECTIONSTATE);
    }

    public void cancelObserveConnectionState(JKVObserver observer) {
        removeObserver(observer, VARNAME_CONNECTIONSTATE);
    }

    void onServiceStateChanged(int state, BluetoothDevice device) {
        if (state == STATE_CONNECTED) {
            // The subclass hook runs before observers hear CONNECTED; the name passed may be null,
            // as BluetoothDevice.getName allows.
            onProfileConnected(device.getName(), device.getAddress());
        }
        setConnectionState(state);
    }

    private void setConnectionState(int state) {
        // No check against the old value is made here, so every call is published.
        mConnectionState = state;
        didSetKVO(VARNAME_CONNECTIONSTATE, state);
    }
}
