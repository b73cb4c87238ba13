/*
 * Holds the single UART binder. It names BHUartService as the service to bind and takes the
 * service instance from its local binder. Each command method builds a command with
 * BHCommandsFactory and queues it through addCommand, passing a leading int from 0 to 3 and
 * returning addCommand's int result. When checkUartConnection finds no connection, it reads the
 * recorded name and address from BHDataManager's extension, scans for up to ten seconds, then
 * connects. Each profile connection is passed on to BHDataManager.onConnectDevice. The lifecycle
 * overrides only delegate to the base class.
 */
package com.zaltator.protocol.core;

import android.content.Context;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.zaltator.protocol.Logger;
import com.zaltator.protocol.core.interfaces.ICommandCallback;
import com.zaltator.protocol.extension.BHDeviceInfoExtension;
import com.zaltator.protocol.scanner.BluetoothScanner;
import com.zaltator.protocol.scanner.IBluetoothScannerDelegate;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

public class BHUartBinder extends UartBinderHelper {

    private static BHUartBinder ourInstance;

    /**
     * The instance is created on first call and then returned every time.
     */
    public static BHUartBinder getInstance() {
        if( ourInstance == null ) {
            ourInstance = new BHUartBinder();
        }
        return ourInstance;
    }

    private BHUartBinder() {}

    @Override
    public void onMainActivityCreated(Context context){
        super.onMainActivityCreated(context);
    }

    @Override
    public void onMainActivityStart(Context context){
        super.onMainActivityStart(context);
    }

    @Override
    public void onMainActivityStop(Context context){
        super.onMainActivityStop(context);
    }

    @Override
    public void onMainActivityDestroy(Context context){
        super.onMainActivityDestroy(context);
    }

    @Override
    protected Class<? extends BleProfileService> getBindServiceClazz() {
        // This tells the base class which service class to bind.
        return BHUartService.class;
    }

    @Override
    protected void initializeUartService(IBinder service) {
        // The cast holds because BHUartService.onBind returns a BHUartLocalBinder, whose
        // getService gives back the service object itself.
        final BHUartService.BHUartLocalBinder binder = (BHUartService.BHUartLocalBinder) service;
        mUartService = binder.getService();
    }

    @Override
    public void checkUartConnection(Context context){
        // The base check runs first, and the reconnect below is tried only if the binder is still
        // not connected.
        super.checkUartConnection(context);

        // Reconnects to the device recorded earlier; a missing name or address counts as none
        // recorded.
        if( !isConnected() ){
            // The extension is null while resumeData's thread has not finished loading; in that
            // case no reconnect is attempted.
            BHDeviceInfoExtension deviceInfoExtension = BHDataManager.getInstance().deviceInfoExtension;
            if( deviceInfoExtension!=null ){
                String address = deviceInfoExtension.getMacAddress();
                String name = deviceInfoExtension.getDeviceName();
                if( TextUtils.isEmpty(address) ||  TextUtils.isEmpty(name) ){
                    Logger.d("没有发现已记录的设备。");
                }else{
                    Logger.d("发现已记录设备：%s-%s", name, address);
                    reconnectWithScanning(name, address);
                }
            }
        }
    }

    @Override
    protected void onProfileConnected(String name, String address){
        // The data manager loads the extension if needed, then records this name and address.
        BHDataManager.getInstance().onConnectDevice(name, address);
    }

    //-----------------------------------------------
    private void reconnectWithScanning(@NonNull final String name, @NonNull final String address){
        // hasResult belongs to this one scan. It tells the end-of-scan handler whether
        // onScanResult has already connected.
        BluetoothScanner scanner = BluetoothScanner.create(name, new IBluetoothScannerDelegate() {
            boolean hasResult = false;

            @Override
            public void onScanStateChanged(@NonNull BluetoothScanner scanner, int state){
                // 扫描结束且未找到设备时，直接连接
                if( state==1 ){
                    // When a result already arrived, connect ran in onScanResult and is not
                    // repeated here.
                    if( !hasResult ){
                        connect(address);
                    }
                }
            }

            @Override
            public void onScanResult(@NonNull BluetoothScanner scanner, @NonNull ScanResult result){
                // The flag is set before stopScan, so a state change raised by stopping does not
                // connect a second time.
                hasResult = true;
                scanner.stopScan();
                // This connects to the recorded address, not to an address taken from the scan
                // result.
                connect(address);
            }

        });
        // 10000 ms is ten seconds. A connect to the recorded address is tried whether the device
        // is seen within that time or the scan ends without it.
        scanner.startScan(10000L);

    }

    int readDeviceTime(ICommandCallback cmd){
        // Read commands here pass 0 as the leading value, and most writes pass 1.
        return addCommand(0, BHCommandsFactory.createReadDateCMD(cmd));
    }

    int writeDeviceTime(byte[] dateTime, ICommandCallback cmd){
        return addCommand(1, BHCommandsFactory.createWriteDateCMD(dateTime, cmd));
    }

    int readAlarmsInfo(ICommandCallback cmd){
        return addCommand(0, BHCommandsFactory.createReadAlarmCMD(cmd));        
    }

    int readAlarmsInfoWithSyncingCheck(ICommandCallback cmd){
        // This differs from readAlarmsInfo only by the leading value 3, the one use of 3 in this
        // file.
        return addCommand(3, BHCommandsFactory.createReadAlarmCMD(cmd));        
    }

    int writeAlarmsInfo(byte[] dateTime, ICommandCallback cmd){
        return addCommand(1, BHCommandsFactory.createWriteAlarmCMD(dateTime, cmd));
    }

    int readUserInfo(ICommandCallback cmd) {
        return addCommand(0, BHCommandsFactory.createReadUserInfoCMD(cmd));
    }

    int writeUserInfo(byte[] data, ICommandCallback cmd){
        return addCommand(1, BHCommandsFactory.createWriteUserInfoCMD(data, cmd));
    }

    int readDrinkInfo(ICommandCallback cmd){
        return addCommand(0, BHCommandsFactory.createReadDrinkInfoCMD(cmd));        
    }

    int writeDrinkInfo(byte[] data, ICommandCallback cmd){
        return addCommand(1, BHCommandsFactory.createWriteDrinkInfoCMD(data, cmd));
    }

    int readDeviceInfo( ICommandCallback cmd){
        return addCommand(0, BHCommandsFactory.createReadDeviceInfoCMD(cmd));
    }

    int readFlashRecordDate(ICommandCallback cmd){
        return addCommand(0, BHCommandsFactory.createReadRecordDateCMD(cmd));
    }

    /**
     * The one-byte timestamp is handed unchanged to the factory; the four reads below do the same.
     */
    int readSportTotalInfo(byte timestamp, ICommandCallback cmd){
        return addCommand(0, BHCommandsFactory.createReadSportTotalInfoCMD(timestamp, cmd));
    }

    int readStepsInfo(byte timestamp, ICommandCallback cmd){
        return addCommand(0, BHCommandsFactory.createReadSportWalkInfoCMD(timestamp, cmd));
    }

    int readHeartRateInfo(byte timestamp, ICommandCallback cmd){
        return addCommand(0, BHCommandsFactory.createReadSportHeartInfoCMD(timestamp, cmd));
    }

    int readSleepInfo(byte timestamp, ICommandCallback cmd){
        return addCommand(0, BHCommandsFactory.createReadSportSleepInfoCMD(timestamp, cmd));
    }

    int readExerciseInfo(byte timestamp, ICommandCallback cmd){
        return addCommand(0, BHCommandsFactory.createReadExerciseInfoCMD(timestamp, cmd));
    }

    int unbondDevice(ICommandCallback cmdCallback){
        // This is the one command in this file queued with leading value 2.
        return addCommand(2, BHCommandsFactory.createUnbondDeviceCMD(cmdCallback));
    }

    public int openDFU(ICommandCallback callback){
        return addCommand(0, BHCommandsFactory.createOpenDFUCMD(callback));
    }

    public int sendCallNotification(byte[] callData,ICommandCallback callback){
        return addCommand(0, BHCommandsFactory.createCallingNotifyCMD(callData,callback));
    }

    public int sendMessageNotification(byte[] messageData,ICommandCallback callback){
        return addCommand(0, BHCommandsFactory.createMessageNotifyCMD(messageData,callback));
    }

    public int openGps(){
        // The GPS, find-device and factory-reset commands are built without a callback, so no
        // reply is delivered to the caller.
        return addCommand(1,BHCommandsFactory.createOpenGpsCmd());
    }

    public int stopGps(){
        return addCommand(1,BHCommandsFactory.createStopGpsCmd());
    }

    public int findDevice(){
        return addCommand(1,BHCommandsFactory.createFindDeviceCmd());
    }

    /**
     * 切换遥控拍照
     * @param callback
     * @param enable
     */
    public int sendPhotograph(final ICommandCallback callback , boolean enable) {
        // The enable flag goes to the factory, which builds the switch-on or switch-off command.
        return addCommand(0,BHCommandsFactory.createPhotographCMD(callback,enable));
    }

    /**
     * 恢复出厂设置
     */
    public int sendRestoreFactory() {
        return addCommand(1, BHCommandsFactory.createRestoreFactoryCMD());
    }

}
