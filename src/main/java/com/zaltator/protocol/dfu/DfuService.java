package com.zaltator.protocol.dfu;

import android.app.Activity;

import com.zaltator.app.MainActivity2;

import no.nordicsemi.android.dfu.DfuBaseService;

/** Nordic's DFU service for this app; its notification opens the main screen. */
public class DfuService extends DfuBaseService {

    @Override
    protected Class<? extends Activity> getNotificationTarget() {
        return MainActivity2.class;
    }
}
