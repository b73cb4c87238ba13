package com.zaltator.app;

import com.shirajo.ctfit.R;
import com.zaltator.AppTestBase;
import com.zaltator.protocol.BHUserPreference;
import com.zaltator.protocol.core.BHCommands;
import com.zaltator.protocol.extension.BHDeviceInfoExtension;
import com.zaltator.standin.AppLauncher;
import com.zaltator.standin.FakeWatch;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FirmwareCheckTest extends AppTestBase {
    private static final String ADDRESS = "C0:11:22:33:44:01";

    @Test
    public void currentFirmwareIsNewest() {
        MainActivity2 main = connect(watch(ADDRESS, 3));
        waitUntil("the check", () -> AppLauncher.toasted(R.string.device_upgrade_newest));
        assertNull(main.findViewById(R.id.upgrade_state));
    }

    @Test
    public void modelTheServerDoesNotHoldIsNewest() {
        FakeWatch watch = new FakeWatch(ADDRESS, "ZT-W1", "W7", 1);
        watch.advertise(-50);
        MainActivity2 main = connect(watch);
        waitUntil("the check", () -> AppLauncher.toasted(R.string.device_upgrade_newest));
        assertNull(main.findViewById(R.id.upgrade_state));
        waitUntil("unconnected", () -> states.contains(21));
    }

    @Test
    public void serverDownFailsAndDisconnects() throws Exception {
        ota.stop();
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        connect(watch(ADDRESS, 2));
        waitUntil("the failure", () -> AppLauncher.toasted(R.string.device_upgrade_checking_failed));
        waitUntil("unconnected", () -> states.contains(21));
        assertFalse(ShadowToast.showedToast(app.getString(R.string.device_upgrade_newest)));
    }

    @Test
    public void failedInfoReadKeepsTheSavedInfoAndAsksForASync() {
        FakeWatch watch = watch(ADDRESS, 2);
        watch.refuse(BHCommands.OperationID_DeviceInfo_READ);
        connect(watch);
        waitUntil("the flag", () -> BHUserPreference.isNeedSyncUserinfo(app));
        assertEquals(0, BHDeviceInfoExtension.newInstance(app).getDeviceVersion());
    }

    @Test
    public void tappedDfuModeWatchIsCheckedUnderItsDfuName() {
        new FakeWatch(ADDRESS, "DFU_W1", "W1", 1).advertise(-50);
        MainActivity2 main = AppLauncher.startApp();
        waitUntil("the list", () -> AppLauncher.rows().size() == 1);
        AppLauncher.tap(ADDRESS);
        waitUntil("the upgrade screen", () -> main.findViewById(R.id.upgrade_state) != null);
        assertTrue(AppLauncher.rows().isEmpty());
    }
}
