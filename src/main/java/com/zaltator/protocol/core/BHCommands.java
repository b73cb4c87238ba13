/*
 * Lists the operation ids, 1 to 25, that BHCommandsFactory puts into commands. Each id goes out as
 * the packet's second byte. BleProfileService then matches a reply to the waiting command by
 * comparing the reply's id with that command's id.
 */
package com.zaltator.protocol.core;

/**
 * Operation ids of the watch protocol; a reply carries the id of the command it answers.
 */
public class BHCommands {
    /**
     * Connect has id 1, and its packet without payload is 0xAB 0x01 0x00.
     */
    public static final int OperationID_Connect = 1;
    /**
     * Data that is only read has a single READ id; date, alarm, user info and drink info have a
     * READ and a WRITE id side by side.
     */
    public static final int OperationID_Date_READ = 2;
    public static final int OperationID_Date_WRITE = 3;
    public static final int OperationID_Alarm_READ = 4;
    public static final int OperationID_Alarm_WRITE = 5;
    public static final int OperationID_UserInfo_READ = 6;
    public static final int OperationID_UserInfo_WRITE = 7;
    public static final int OperationID_DrinkInfo_READ = 8;
    public static final int OperationID_DrinkInfo_WRITE = 9;
    /**
     * Id 10 goes out as byte 0x0A.
     */
    public static final int OperationID_DeviceInfo_READ = 10;
    public static final int OperationID_RecordDate_READ = 11;
    public static final int OperationID_SportTotal_READ = 12;
    public static final int OperationID_SportWalk_READ = 13;
    public static final int OperationID_SportHeart_READ = 14;
    public static final int OperationID_SportSleep_READ = 15;
    public static final int OperationID_Exercise_READ = 16;
    public static final int OperationID_Unbond = 17;
    public static final int OperationID_OpenDFU = 18;
    public static final int OperationID_CallingNotify = 19;
    public static final int OperationID_MessageNotify = 20;
    public static final int OperationID_OpenGps = 21;
    public static final int OperationID_StopGps = 22;
    public static final int OperationID_FindDevice = 23;
    public static final int OperationID_Photograph = 24;
    public static final int OperationID_RestoreFactory = 25;
}
