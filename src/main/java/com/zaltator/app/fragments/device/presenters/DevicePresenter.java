/*
 * Connects a device screen's view to BHDataManager's device info. onStart registers this presenter
 * as an observer and onStop unregisters it. readDeviceInfo asks for a fresh read, and this
 * presenter sees the result only through observeValue while it is registered.
 */
package com.zaltator.app.fragments.device.presenters;

import android.os.Handler;
import android.os.Looper;

import com.zaltator.app.fragments.device.contracts.DeviceContract;
import com.zaltator.protocol.core.BHDataManager;
import com.zaltator.protocol.extension.BHDeviceInfoExtension;
import com.zaltator.protocol.jkvo.JKVObserver;

/** Reads the device info through BHDataManager and hands each update to the view on the main thread. */
public class DevicePresenter implements JKVObserver {
    private final DeviceContract.View mView;
    /**
     * Bound to the main looper, so view updates run on the UI thread whatever thread the observer
     * call comes on.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public DevicePresenter(DeviceContract.View view) {
        mView = view;
    }

    public void onStart() {
        BHDataManager.getInstance().addObserverForDeviceInfo(this);
    }

    public void onStop() {
        BHDataManager.getInstance().removeObserverForDeviceInfo(this);
    }

    public void readDeviceInfo() {
        BHDataManager.getInstance().readDeviceInfo();
    }

    @Override
    public void observeValue(Object newValue, String varName, String eventName) {
        // Only the device-info variable is handled. The event name is not checked, and other
        // variables are ignored.
        if (BHDataManager.VAR_DEVICE_INFO.equals(varName)) {
            mHandler.post(() -> mView.updateDeviceInfo((BHDeviceInfoExtension) newValue));
        }
    }
}
