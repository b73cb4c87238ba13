package com.zaltator.protocol.data;

import java.util.List;

/** The server's upgrade table (Gson). */
public class BHUpgrateInfo {
    public List<BHUpgradeItem> UpgradeTable;

    public static class BHUpgradeItem {
        public String DeviceType;
    }
}
