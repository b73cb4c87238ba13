/*
 * Declares the callbacks a device screen's view receives: notifications by key, and fresh device
 * info.
 */
package com.zaltator.app.fragments.device.contracts;

import com.zaltator.protocol.extension.BHDeviceInfoExtension;

public interface DeviceContract {
    interface View {
        void receivedNotification(String key, Object value);

        void updateDeviceInfo(BHDeviceInfoExtension deviceInfo);
    }
}
