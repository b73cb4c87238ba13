package com.zaltator.app.utils;

import android.Manifest;

/** The runtime permissions the app asks for: BLE scanning needs location. */
public class PermissionHelper {
    public static final String[] Needs_Permissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };
}
