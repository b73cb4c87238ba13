package com.zaltator.protocol.scanner;

import java.util.List;

/**
 * The device filter (res/raw/filter.json): a watch advertises a name starting with an item's Name,
 * its DFU bootloader "DFU_" + the item's Model.
 */
public class BHFilterModel {
    public List<Item> Devices;

    public static class Item {
        public String Name;
        public String Model;
    }
}
