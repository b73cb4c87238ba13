/*
 * Starts firmware update checks on a worker thread and relays their outcome to a delegate.
 * checkingFMUpgrade stores context (mac or device type) on the shared singleton, runs
 * NetUrlConnection.checkAppUpdate in a new thread and at once tells the delegate the check is
 * running. checkAppUpdate posts its result to checkHandler, which routes by the check code in arg1
 * and the result code in what to the matching delegate callback. The delegates, mac and device
 * type are single fields, so a later call replaces them for any check still in flight.
 */
package com.zaltator.protocol.manager;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import com.zaltator.protocol.Logger;
import com.zaltator.protocol.data.BHUpgrateInfo;
import com.zaltator.protocol.util.StringUtils;

public class VersionCheckHelper {

    private static final String TAG = "VersionCheckHelper";

    private static VersionCheckHelper ourInstance;

    /**
     * Created on first call; later calls return the same instance.
     */
    public static VersionCheckHelper getInstance() {
        if (ourInstance == null) {
            ourInstance = new VersionCheckHelper();
        }
        return ourInstance;
    }

    private VersionCheckHelper() {
    }

    private IVersionCheckDelegate mFMCheckDelegate = null;
    private IVersionCheckDelegate mAppCheckDelegate = null;
    private String deviceType;
    private String mac;


    /**
     * Stores mac for the failure report sent from checkHandler; the device type from an earlier
     * call is left unchanged.
     */
    public void checkingFMUpgrade(final String url, final IVersionCheckDelegate delegate, String mac) {
        this.mac = mac;
        setFMCheckDelegate(delegate);
        new Thread(new Runnable() {
            @Override
            public void run() {
                NetUrlConnection.checkAppUpdate(NetUrlConnection.CHECK_CODE_FIRMWARE, url, checkHandler);
            }
        }).start();
        // Called after the thread starts; if this runs on checkHandler's looper thread, no result
        // callback can run before it.
        if (mFMCheckDelegate != null) {
            mFMCheckDelegate.onChecking();
        }
    }


    /**
     * Stores the device type used to pick an app upgrade item; mac keeps its earlier value,
     * possibly null, for any failure report.
     */
    public void checkingFMUpgrade(final String url, @NonNull String deviceType, final IVersionCheckDelegate delegate) {
        this.deviceType = deviceType;
        setFMCheckDelegate(delegate);
        new Thread(new Runnable() {
            @Override
            public void run() {
                NetUrlConnection.checkAppUpdate(NetUrlConnection.CHECK_CODE_FIRMWARE, url, checkHandler);
            }
        }).start();

        if (mFMCheckDelegate != null) {
            mFMCheckDelegate.onChecking();
        }
    }


    private static final String UPGRADE_ERROR_URL = "http://ota.example/ota/ctupgrade/success.php?did=%s&err=%d";

    /**
     * Created without a Looper argument, so it is bound to the looper of the thread that first
     * constructs the singleton, and every delegate callback runs there.
     */
    private Handler checkHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.arg1) {
                case NetUrlConnection.CHECK_CODE_App:
                    if (msg.what == NetUrlConnection.HTTP_GET_FAIL) {
                        Log.w(TAG, "App版本检测失败");
                        if (mAppCheckDelegate != null) {
                            mAppCheckDelegate.onFailed(msg.what);
                        }
                    } else if (msg.what == NetUrlConnection.HTTP_GET_SUCCESS) {
                        Log.i(TAG, "App版本检测成功");
                        BHUpgrateInfo bhUpdateInfo = (BHUpgrateInfo) msg.obj;
                        BHUpgrateInfo.BHUpgradeItem targetItem = null;
                        // The table is searched only when it holds at least two items; with one
                        // item or none the delegate gets onResultNotFound. The first item whose
                        // DeviceType equals deviceType wins.
                        if (bhUpdateInfo != null && bhUpdateInfo.UpgradeTable != null && bhUpdateInfo.UpgradeTable.size() > 1) {
                            for (BHUpgrateInfo.BHUpgradeItem upgradeItem : bhUpdateInfo.UpgradeTable) {
                                if (upgradeItem.DeviceType.equals(deviceType)) {
                                    targetItem = upgradeItem;
                                    break;
                                }
                            }
                        }

                        if (mAppCheckDelegate != null) {
                            if (targetItem == null) {
                                Logger.w("检测新版本App：没有发现upgradeItem！device responseType  = %s", deviceType);
                                mAppCheckDelegate.onResultNotFound();
                            } else {
                                mAppCheckDelegate.onResult(msg.arg1, targetItem);
                            }
                        }
                    }


                    break;
                case NetUrlConnection.CHECK_CODE_FIRMWARE:

                    if (msg.what == NetUrlConnection.HTTP_GET_FAIL) {
                        Log.w(TAG, "FirmWare版本检测失败");
                        // Fills the report address with the stored mac and error code 1, then
                        // requests it on its own thread and ignores the reply.
                        String errorUrl = StringUtils.format(UPGRADE_ERROR_URL, mac, 1);
                        new Thread(() -> NetUrlConnection.readJsonWithHttpUrl(errorUrl)).start();
                        if (mFMCheckDelegate != null) {
                            // msg.what here is HTTP_GET_FAIL, so onFailed receives 2.
                            mFMCheckDelegate.onFailed(msg.what);
                        }
                    } else if (msg.what == NetUrlConnection.HTTP_GET_SUCCESS) {
                        Log.i(TAG, "FirmWare版本检测成功");
                        if (mFMCheckDelegate != null) {
                            // msgCode is the firmware check code, 0x10, and the object is the
                            // parsed UpdateData.
                            mFMCheckDelegate.onResult(msg.arg1, msg.obj);
                        }
                    } else if (msg.what == NetUrlConnection.HTTP_GET_NOT_NEW_VERSION) {
                        Log.w(TAG, "FirmWare版本检测成功没有新版本");
                        if (mFMCheckDelegate != null) {
                            mFMCheckDelegate.onResultNotFound();
                        }
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
    });

    public interface IVersionCheckDelegate {
        void onResultNotFound();

        void onChecking();

        /**
         * msgCode carries the check code from arg1; object is the found item or the parsed data.
         */
        void onResult(int msgCode, Object object);

        void onFailed(int msgCode);
    }

    private void setFMCheckDelegate(IVersionCheckDelegate delegate) {
        mFMCheckDelegate = delegate;
    }

    private void setAppCheckDelegate(IVersionCheckDelegate delegate) {
        mAppCheckDelegate = delegate;
    }
}
