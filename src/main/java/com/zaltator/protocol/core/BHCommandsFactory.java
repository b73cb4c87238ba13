/*
 * Creates each command the app sends to the watch, one static method per operation. Each method
 * pairs a fixed operation id with its payload and the caller's callback; a null payload becomes an
 * empty one inside BHCommand. Commands are only built here. Sending one means passing it to the
 * binder's addCommand, and its callback runs when a reply carrying the same id arrives.
 */
package com.zaltator.protocol.core;

import com.zaltator.protocol.core.interfaces.ICommandCallback;

import static com.zaltator.protocol.core.BHCommands.*;

/**
 * Builds the watch's commands: each its own operation id, its payload and its reply callback.
 */
public class BHCommandsFactory {

    /**
     * No payload, so the packet is the three bytes 0xAB 0x01 0x00.
     */
    public static BHCommand createConnectCMD(ICommandCallback callback) {
        return new BHCommand(OperationID_Connect, null, callback);
    }

    public static BHCommand createReadDateCMD(ICommandCallback callback) {
        return new BHCommand(OperationID_Date_READ, null, callback);
    }

    /**
     * The date bytes go out unchanged, so the caller must already lay them out for the watch;
     * their count becomes the length byte.
     */
    public static BHCommand createWriteDateCMD(byte[] dateTime, ICommandCallback callback) {
        return new BHCommand(OperationID_Date_WRITE, dateTime, callback);
    }

    public static BHCommand createReadAlarmCMD(ICommandCallback callback) {
        return new BHCommand(OperationID_Alarm_READ, null, callback);
    }

    public static BHCommand createWriteAlarmCMD(byte[] alarms, ICommandCallback callback) {
        return new BHCommand(OperationID_Alarm_WRITE, alarms, callback);
    }

    public static BHCommand createReadUserInfoCMD(ICommandCallback callback) {
        return new BHCommand(OperationID_UserInfo_READ, null, callback);
    }

    public static BHCommand createWriteUserInfoCMD(byte[] userInfo, ICommandCallback callback) {
        return new BHCommand(OperationID_UserInfo_WRITE, userInfo, callback);
    }

    public static BHCommand createReadDrinkInfoCMD(ICommandCallback callback) {
        return new BHCommand(OperationID_DrinkInfo_READ, null, callback);
    }

    public static BHCommand createWriteDrinkInfoCMD(byte[] drinkInfo, ICommandCallback callback) {
        return new BHCommand(OperationID_DrinkInfo_WRITE, drinkInfo, callback);
    }

    public static BHCommand createReadDeviceInfoCMD(ICommandCallback callback) {
        return new BHCommand(OperationID_DeviceInfo_READ, null, callback);
    }

    public static BHCommand createReadRecordDateCMD(ICommandCallback callback) {
        return new BHCommand(OperationID_RecordDate_READ, null, callback);
    }

    /**
     * The timestamp is a single payload byte: for 0x05 the packet is 0xAB 0x0C 0x01 0x05.
     */
    public static BHCommand createReadSportTotalInfoCMD(byte timestamp, ICommandCallback callback) {
        return new BHCommand(OperationID_SportTotal_READ, new byte[]{timestamp}, callback);
    }

    /**
     * Same one-byte timestamp layout as the total read, with this operation's own id; the heart,
     * sleep and exercise reads below follow it too.
     */
    public static BHCommand createReadSportWalkInfoCMD(byte timestamp, ICommandCallback callback) {
        return new BHCommand(OperationID_SportWalk_READ, new byte[]{timestamp}, callback);
    }

    public static BHCommand createReadSportHeartInfoCMD(byte timestamp, ICommandCallback callback) {
        return new BHCommand(OperationID_SportHeart_READ, new byte[]{timestamp}, callback);
    }

    public static BHCommand createReadSportSleepInfoCMD(byte timestamp, ICommandCallback callback) {
        return new BHCommand(OperationID_SportSleep_READ, new byte[]{timestamp}, callback);
    }

    public static BHCommand createReadExerciseInfoCMD(byte timestamp, ICommandCallback callback) {
        return new BHCommand(OperationID_Exercise_READ, new byte[]{timestamp}, callback);
    }

    public static BHCommand createUnbondDeviceCMD(ICommandCallback callback) {
        return new BHCommand(OperationID_Unbond, null, callback);
    }

    public static BHCommand createOpenDFUCMD(ICommandCallback callback) {
        return new BHCommand(OperationID_OpenDFU, null, callback);
    }

    /**
     * Call data is passed through as is, and its size becomes the length byte.
     */
    public static BHCommand createCallingNotifyCMD(byte[] callData, ICommandCallback callback) {
        return new BHCommand(OperationID_CallingNotify, callData, callback);
    }

    public static BHCommand createMessageNotifyCMD(byte[] messageData, ICommandCallback callback) {
        return new BHCommand(OperationID_MessageNotify, messageData, callback);
    }

    /**
     * No callback: the reply is still awaited and matched by id before the next queued command is
     * written, but no caller is told of it.
     */
    public static BHCommand createOpenGpsCmd() {
        return new BHCommand(OperationID_OpenGps, null, null);
    }

    public static BHCommand createStopGpsCmd() {
        return new BHCommand(OperationID_StopGps, null, null);
    }

    public static BHCommand createFindDeviceCmd() {
        return new BHCommand(OperationID_FindDevice, null, null);
    }

    /**
     * enable is sent as one byte, 1 or 0, so enabling gives 0xAB 0x18 0x01 0x01.
     */
    public static BHCommand createPhotographCMD(ICommandCallback callback, boolean enable) {
        return new BHCommand(OperationID_Photograph, new byte[]{(byte) (enable ? 1 : 0)}, callback);
    }

    public static BHCommand createRestoreFactoryCMD() {
        return new BHCommand(OperationID_RestoreFactory, null, null);
    }
}
