/*
 * Plain holder that Gson fills from the update-check JSON, matching keys to these exact field
 * names.
 */
package com.zaltator.protocol.features.update;

public class UpdateData {
    public String DeviceType;
    public String DeviceSubType;
    public String FileName;
    public int Version;
    public String Build;
    public int FileSize;
    public String FileURL;
}
