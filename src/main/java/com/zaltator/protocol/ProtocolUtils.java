package com.zaltator.protocol;

public class ProtocolUtils {
    /** The DFU name last accepted by BHFilterManager.isDfuDeviceMatched. */
    public static String dfu_name = "";
}
