/*
 * Serves as the bound UART service. onBind gives local clients the service instance through
 * BHUartLocalBinder. Once notifications are enabled for a device, it queues a connect command. The
 * reply's result code then decides whether the base class is told the device is ready or not
 * supported.
 */
package com.zaltator.protocol.core;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.IBinder;

import com.zaltator.protocol.Logger;
import com.zaltator.protocol.core.interfaces.ICommandCallback;

public class BHUartService extends BleProfileService {

    private long mLastIncomingMessageTime = 0;

    public class BHUartLocalBinder extends LocalBinder {

        public BHUartService getService() {
            return  BHUartService.this;
        }
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return new BHUartLocalBinder();
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onNotificationEnabled(BluetoothDevice device){
        super.onNotificationEnabled(device);

        // The connect command is queued only after notifications are enabled, so the device's
        // reply can arrive.
        bindAppOSType();
    }

    private String message = "";

    //app和设备匹配。
    protected void bindAppOSType(){
        // This is queued with leading value 1, and bindAppCallback handles the reply.
        addCommand(1, BHCommandsFactory.createConnectCMD(bindAppCallback));
    }

    private ICommandCallback bindAppCallback  = new ICommandCallback() {
        @Override
        public void onCommandCallBack(BHMessage message) {

            int opt = message.what;
            byte result = (byte) message.arg3;



            // Only replies for the connect operation are acted on. Result 0 marks the device ready; any
            // other result marks it not supported.
            if(opt == BHCommands.OperationID_Connect){
                if (result == 0) {
                    Logger.d("onCommandCallBack: 连接方式匹配成功");
                    bindAppResult(true);
                } else {
                    Logger.d("onCommandCallBack: 连接方式匹配失败");
                    bindAppResult(false);
                }
            }
        }
    };

    /**
     * Both outcomes pass the device held in the base class's mBluetoothDevice.
     */
    private void bindAppResult(boolean isSuc){

        if( isSuc ){
            onDeviceReady(mBluetoothDevice);
        }else{
            onDeviceNotSupported(mBluetoothDevice);
        }

    }
}
