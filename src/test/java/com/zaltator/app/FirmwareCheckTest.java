/*
 * Robolectric tests of the firmware check that runs after the app connects to a watch. Results are
 * read from toasts, the presence of the upgrade_state view and the connection states. Failing
 * network cases redirect HttpURLConnection through the http.proxyHost and http.proxyPort system
 * properties, either to a closed port or to a local server answering 500. The last test seeds an
 * old image in the app's firmware directory and taps a watch that advertises its bootloader name,
 * expecting the newer image to be downloaded and the upload to fail.
 */
package com.zaltator.app;

import com.shirajo.ctfit.R;
import com.sun.net.httpserver.HttpServer;
import com.zaltator.AppTestBase;
import com.zaltator.protocol.BHUserPreference;
import com.zaltator.protocol.core.BHCommands;
import com.zaltator.protocol.core.BHUartBinder;
import com.zaltator.protocol.extension.BHDeviceInfoExtension;
import com.zaltator.standin.AppLauncher;
import com.zaltator.standin.FakeWatch;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class FirmwareCheckTest extends AppTestBase {
    private static final String ADDRESS = "C0:11:22:33:44:01";

    @Test
    public void currentFirmwareIsNewest() {
        // With version 3 the check ends in the newest toast, and no upgrade screen is opened.
        MainActivity2 main = connect(watch(ADDRESS, 3));
        waitUntil("the check", () -> AppLauncher.toasted(R.string.device_upgrade_newest));
        assertNull(main.findViewById(R.id.upgrade_state));
    }

    @Test
    public void modelTheServerDoesNotHoldIsNewest() {
        // A model the server catalogue does not list is treated as up to date.
        FakeWatch watch = new FakeWatch(ADDRESS, "ZT-W1", "W7", 1);
        watch.advertise(-50);
        MainActivity2 main = connect(watch);
        waitUntil("the check", () -> AppLauncher.toasted(R.string.device_upgrade_newest));
        assertNull(main.findViewById(R.id.upgrade_state));
        // Even with no update, the link is expected to fall to state 21 after the check.
        waitUntil("unconnected", () -> states.contains(21));
    }

    @Test
    public void serverDownAfterASuccessfulCheckFailsAndDisconnects() throws Exception {
        connect(watch(ADDRESS, 3));
        waitUntil("the first check", () -> AppLauncher.toasted(R.string.device_upgrade_newest));
        BHUartBinder.getInstance().disconnect();
        waitUntil("unconnected", () -> states.contains(21));
        ShadowToast.reset();
        ota.stop();
        // Binding to port 0 picks a free port. The socket closes at the end of the block, so the
        // proxy points at a port with nothing listening and the request cannot connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(closed.getLocalPort()));
        }
        BHUartBinder.getInstance().checkUartConnection(app);
        waitUntil("the failure", () -> AppLauncher.toasted(R.string.device_upgrade_checking_failed));
        // A second 21, after the one from the manual disconnect.
        waitUntil("unconnected again", () -> states.lastIndexOf(21) > states.indexOf(21));
        // The failed check must not also report the newest firmware.
        assertFalse(ShadowToast.showedToast(app.getString(R.string.device_upgrade_newest)));
    }

    @Test
    public void serverErrorFailsAndDisconnects() throws Exception {
        ota.stop();
        // A local server on a free port that answers every path with 500 and an empty body.
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        failing.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failing.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(failing.getAddress().getPort()));
        try {
            connect(watch(ADDRESS, 2));
            waitUntil("the failure", () -> AppLauncher.toasted(R.string.device_upgrade_checking_failed));
            waitUntil("unconnected", () -> states.contains(21));
        } finally {
            failing.stop(0);
        }
    }

    @Test
    public void failedInfoReadKeepsTheSavedInfoAndAsksForASync() {
        FakeWatch watch = watch(ADDRESS, 2);
        // The watch rejects the device-info read, so no version reaches the app.
        watch.refuse(BHCommands.OperationID_DeviceInfo_READ);
        connect(watch);
        waitUntil("the flag", () -> BHUserPreference.isNeedSyncUserinfo(app));
        // 0 is the default newInstance uses when no version was ever saved, so nothing was
        // written.
        assertEquals(0, BHDeviceInfoExtension.newInstance(app).getDeviceVersion());
    }

    @Test
    public void tappedDfuModeWatchIsCheckedUnderItsDfuNameAndGetsThatUpdatesImage() throws Exception {
        // Seeds W1_2.bin, an image matching the watch's model and version 2, in the app's firmware
        // directory.
        File firmware = new File(app.getFilesDir(), "firmware");
        firmware.mkdirs();
        Files.write(new File(firmware, "W1_2.bin").toPath(), "ZTFW W1 2".getBytes());
        MainActivity2 main = tapDfuModeWatch(ADDRESS);
        // Tapping a bootloader-named watch goes straight to the upgrade screen, and the list is
        // cleared.
        waitUntil("the upgrade screen", () -> main.findViewById(R.id.upgrade_state) != null);
        assertTrue(AppLauncher.rows().isEmpty());
        // That watch holds no DFU service: the upload fails, and the app goes back to the list.
        waitUntil("the failure, then the list", () -> AppLauncher.toasted(R.string.dfu_status_failed)
                && main.findViewById(R.id.upgrade_state) == null);
        // The newer image, W1_3.bin, was downloaded next to the old one even though the upload
        // failed.
        assertTrue(new File(firmware, "W1_3.bin").isFile());
    }
}
