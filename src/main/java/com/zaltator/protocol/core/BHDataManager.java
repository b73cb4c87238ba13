/*
 * Keeps the app's device data in one lazily created, observable instance. init must run first
 * because every load and save uses the stored application context. onMainActivityCreated starts a
 * background load of the stored device-info extension. A profile connection reported by
 * BHUartBinder also loads it, then records the device name and address. readDeviceInfo sends a
 * read command through BHUartBinder, and the inner callback parses a successful reply into the
 * extension. It then saves the extension and notifies observers registered under VAR_DEVICE_INFO.
 */
package com.zaltator.protocol.core;

import android.content.Context;

import com.zaltator.protocol.BHUserPreference;
import com.zaltator.protocol.Logger;
import com.zaltator.protocol.core.interfaces.ICommandCallback;
import com.zaltator.protocol.extension.BHDeviceInfoExtension;
import com.zaltator.protocol.jkvo.JKVObservable;
import com.zaltator.protocol.jkvo.JKVObserver;

/**
 * 数据管理器，负责获取并管理蓝牙设备中的数据。
 */
public class BHDataManager extends JKVObservable {

    //-- Singleton ------------------------------------------------------------------------
    private static final Object sSync = new Object();
    private static BHDataManager ourInstance = null;
    /**
     * The lock on sSync makes concurrent first calls share one instance instead of each creating
     * its own.
     */
    public static BHDataManager getInstance() {
        synchronized (sSync) {
            if (ourInstance == null) {
                ourInstance = new BHDataManager();
            }
            return ourInstance;
        }
    }

    public Context mContext;
    public void init(Context context){
        // The application context is stored so that the long-lived singleton does not keep the
        // caller's Activity alive.
        mContext = context.getApplicationContext();
    }

    private BHDataManager(){

    }

    //-- lifecycle ------------------------------------------------------------------------
    public void onMainActivityCreated(){
        // 恢复本地数据
        resumeData();
    }

    public void onMainActivityStart(){
        Logger.d("onMainActivityStart: YES.");
    }

    public void onMainActivityStop(){
        Logger.d("onMainActivityStop: YES.");
    }

    public void onMainActivityDestroy(){
        Logger.d("onMainActivityDestroy: YES");
    }

    //-- about device ------------------------------------------------------------------------
    void onConnectDevice(String name, String address){
        // A connect that comes before resumeData()'s thread has loaded the extension loads it here.
        loadDeviceInfoExtension();
        // This uses the extension loaded just above, so a connect that arrives early still records
        // the device.
        deviceInfoExtension.onDeviceConnected(mContext, name, address);
    }

    //0-- In-Memory Data ------------------------------------------------------------------------
    public volatile BHDeviceInfoExtension deviceInfoExtension;

    /**
     * Loads the stored device info on a new thread. An extension that already exists (also one that
     * onConnectDevice() loaded first) is kept, so calling this again does not replace it.
     */
    private void resumeData(){
        new Thread(new Runnable(){
            @Override
            public void run() {
                loadDeviceInfoExtension();
            }

        }).start();
    }

    /**
     * This is synchronized so the resumeData thread and a connect cannot both see null and create
     * two extensions. The volatile field makes the result visible to unsynchronized readers such
     * as BHUartBinder.checkUartConnection.
     */
    private synchronized void loadDeviceInfoExtension(){
        if( deviceInfoExtension==null ){
            deviceInfoExtension = BHDeviceInfoExtension.newInstance(mContext);
        }
    }

    //1-- Device Infomation (设备信息) ------------------------------------------------------------------------
    public static final String VAR_DEVICE_INFO = "DeviceInfo";
    /**
     * One callback instance serves every device-info read.
     */
    private final ReadingCallback mReadingCallback = new ReadingCallback();

    public void readDeviceInfo(){
        BHUartBinder.getInstance().readDeviceInfo(mReadingCallback);
    }

    private void updateDeviceInfo(byte[] data){
        // This requires deviceInfoExtension to be loaded already, by resumeData or
        // onConnectDevice.
        deviceInfoExtension.getDeviceInfo().parseWithBytes(data);
        deviceInfoExtension.saveToPreference(mContext);
        // Observers receive the whole extension, and only after it has been saved.
        didSetKVO(VAR_DEVICE_INFO, deviceInfoExtension);
    }

    public void addObserverForDeviceInfo(JKVObserver observer){
        addObserverForKey(observer, VAR_DEVICE_INFO);
    }

    public void removeObserverForDeviceInfo(JKVObserver observer){
        removeObserver(observer, VAR_DEVICE_INFO);
    }

    private class ReadingCallback implements ICommandCallback{
        @Override
        public void onCommandCallBack(BHMessage message) {
            int opt = message.what;
            byte result = (byte) message.arg3;
            byte[] data = (byte[]) message.obj;

            // A reply with no payload returns here before its operation or result is checked, so
            // even a failed read is only logged.
            if( data==null ){
                Logger.d("onCommandCallBack: data is null !");
                return;
            }

            // Replies for any other operation fall through and are ignored.
            if( opt==BHCommands.OperationID_DeviceInfo_READ ){
                if(result!= 0){
                    Logger.d("读取设备信息失败：cmd_result = %d", result);
                    // On a nonzero result, the stored device info is left as it was and the
                    // user-info sync flag is set instead.
                    BHUserPreference.setNeedSyncUserinfo(mContext, true);
                    return;
                }

                updateDeviceInfo(data);
                return;
            }
        }

    }
}
