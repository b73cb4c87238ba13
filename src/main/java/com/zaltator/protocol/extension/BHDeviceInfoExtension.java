/*
 * Holds the connected watch's name, address, firmware version and model, and saves them to and
 * loads them from one private SharedPreferences file. newInstance rebuilds the object from the
 * saved values. onDeviceConnected and saveToPreference write the current values back.
 * DeviceInfo.parseWithBytes updates the version and model in memory only, so a caller must call
 * saveToPreference afterwards to keep them.
 */
package com.zaltator.protocol.extension;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * The connected watch: its name and address, and the device info it reported, saved in the app's
 * SharedPreferences.
 */
public class BHDeviceInfoExtension {
    /**
     * Name of the SharedPreferences file. Every read and write goes through prefs().
     */
    private static final String PREFS = "BHDeviceInfo";

    private String mDeviceName;
    private String mMacAddress;
    /**
     * Final, and handed out as the same instance by getDeviceInfo, so parsing into it changes what
     * this object reports.
     */
    private final DeviceInfo mDeviceInfo = new DeviceInfo();

    /** Device info reply data: [version high byte, version low byte, model ASCII bytes...]. */
    public static class DeviceInfo {
        private int version;
        public byte[] dev_model = new byte[0];

        public void parseWithBytes(byte[] data) {
            // Big-endian version: bytes 0x01, 0x02 give 258. Data needs at least two bytes;
            // exactly two leaves an empty model.
            version = ((data[0] & 0xff) << 8) | (data[1] & 0xff);
            dev_model = Arrays.copyOfRange(data, 2, data.length);
        }
    }

    /**
     * Defaults when nothing is saved: null name and address, version 0 and an empty model.
     */
    public static BHDeviceInfoExtension newInstance(Context context) {
        SharedPreferences prefs = prefs(context);
        BHDeviceInfoExtension extension = new BHDeviceInfoExtension();
        extension.mDeviceName = prefs.getString("name", null);
        extension.mMacAddress = prefs.getString("address", null);
        extension.mDeviceInfo.version = prefs.getInt("version", 0);
        extension.mDeviceInfo.dev_model = prefs.getString("model", "").getBytes(StandardCharsets.US_ASCII);
        return extension;
    }

    /**
     * Also saves the current version and model together with the new name and address.
     */
    public void onDeviceConnected(Context context, String name, String address) {
        mDeviceName = name;
        mMacAddress = address;
        saveToPreference(context);
    }

    public void saveToPreference(Context context) {
        // apply() writes asynchronously, so the file may lag behind the call briefly.
        prefs(context).edit()
                .putString("name", mDeviceName)
                .putString("address", mMacAddress)
                .putInt("version", mDeviceInfo.version)
                .putString("model", new String(mDeviceInfo.dev_model, StandardCharsets.US_ASCII))
                .apply();
    }

    public DeviceInfo getDeviceInfo() {
        return mDeviceInfo;
    }

    public String getMacAddress() {
        return mMacAddress;
    }

    public String getDeviceName() {
        return mDeviceName;
    }

    public int getDeviceVersion() {
        return mDeviceInfo.version;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
