package com.zaltator.app.managers;

import android.content.Context;

import com.google.gson.Gson;
import com.shirajo.ctfit.R;
import com.zaltator.protocol.Logger;
import com.zaltator.protocol.ProtocolUtils;
import com.zaltator.protocol.manager.NetUrlConnection;
import com.zaltator.protocol.scanner.BHFilterModel;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Scanner;

/**
 * Tells which advertised names are the app's watches or their DFU bootloaders, from the filter
 * that ships with the app (res/raw/filter.json).
 */
public class BHFilterManager {
    private static final BHFilterManager ourInstance = new BHFilterManager();

    public static BHFilterManager getInstance() {
        return ourInstance;
    }

    private BHFilterModel mFilter;

    private BHFilterManager() {
    }

    public void init(Context context) {
        try (InputStream in = context.getResources().openRawResource(R.raw.filter)) {
            mFilter = NetUrlConnection.jsonToFilterModel(new Scanner(in, "UTF-8").useDelimiter("\\A").next());
        } catch (IOException e) {
            Logger.e("filter not loaded: %s", e);
        }
    }

    public void debugLog() {
        Logger.d("filter: %s", new Gson().toJson(mFilter));
    }

    public boolean isDeviceMatched(String name) {
        return findByName(name) != null;
    }

    /** True for a DFU bootloader's name, which is then kept in ProtocolUtils.dfu_name. */
    public boolean isDfuDeviceMatched(String name) {
        if (name == null) return false;
        for (BHFilterModel.Item item : items()) {
            if (name.startsWith("DFU_" + item.Model)) {
                ProtocolUtils.dfu_name = name;
                return true;
            }
        }
        return false;
    }

    /** The name that the watch's bootloader advertises in DFU mode; null for an unknown watch. */
    public String getDfuTargetName(String name, String address) {
        BHFilterModel.Item item = findByName(name);
        return item != null ? "DFU_" + item.Model : null;
    }

    private BHFilterModel.Item findByName(String name) {
        if (name == null) return null;
        for (BHFilterModel.Item item : items()) {
            if (name.startsWith(item.Name)) return item;
        }
        return null;
    }

    private List<BHFilterModel.Item> items() {
        return mFilter != null && mFilter.Devices != null ? mFilter.Devices : Collections.<BHFilterModel.Item>emptyList();
    }
}
