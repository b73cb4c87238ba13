/*
 * Turns the binder's integer connection state into three listener calls. onStart registers with
 * the binder and then reports the current state straight away, so the listener starts in step with
 * the binder. After that, each published change arrives through observeValue until onStop
 * unregisters. onStart and onStop must be paired: onStart without onStop leaves this object
 * registered.
 */
package com.zaltator.app.managers;

import com.zaltator.protocol.core.BHUartBinder;
import com.zaltator.protocol.core.UartBinderHelper;
import com.zaltator.protocol.jkvo.JKVObservable;
import com.zaltator.protocol.jkvo.JKVObserver;

/** Tells a listener the device connection state while started: at once, then on each change. */
public class ConnectionDelegate implements JKVObserver {

    public interface OnConnectionChangedListener {
        void onConnected();

        void onDisconnected();

        void onConnecting();
    }

    private final OnConnectionChangedListener mListener;

    public ConnectionDelegate(OnConnectionChangedListener listener) {
        mListener = listener;
    }

    public void onStart() {
        BHUartBinder binder = BHUartBinder.getInstance();
        // Registering before reading the state means a change between the two is still delivered,
        // at worst as a repeat.
        binder.observeConnectionState(this);
        if (binder.isConnected()) {
            mListener.onConnected();
        } else if (binder.isConnecting()) {
            mListener.onConnecting();
        } else {
            mListener.onDisconnected();
        }
    }

    public void onStop() {
        BHUartBinder.getInstance().cancelObserveConnectionState(this);
    }

    @Override
    public void observeValue(Object newValue, String varName, String eventName) {
        if (!JKVObservable.EVENT_DID_CHANGE.equals(eventName) || !UartBinderHelper.VARNAME_CONNECTIONSTATE.equals(varName)) return;
        // The state is published as a boxed int, so this cast unboxes it; values outside the four
        // cases are ignored.
        switch ((int) newValue) {
            case UartBinderHelper.STATE_CONNECTED:
                mListener.onConnected();
                break;
            case UartBinderHelper.STATE_CONNECTING:
                mListener.onConnecting();
                break;
            case UartBinderHelper.STATE_UNCONNECTED:
            // The listener hears a failed connect the same way as a plain disconnection.
            case UartBinderHelper.STATE_CONNECT_FAILED:
                mListener.onDisconnected();
                break;
        }
    }
}
