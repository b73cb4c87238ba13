/*
 * Tests the firmware upgrade (DFU) path with FakeWatch devices and the OTA catalogue server. A
 * watch on an older firmware is connected, the app saves its device info, downloads the newer file
 * into its files directory, flashes it and reconnects. The other tests cover a watch with no known
 * name, a pause and resume during the upload, a catalogue entry whose file is missing, and
 * DfuManager's state reports when opening DFU mode or scanning for the DFU target. The order of
 * those state reports is recorded in two lists through the delegate.
 */
package com.zaltator.app;

import android.bluetooth.BluetoothAdapter;
import android.widget.TextView;

import com.shirajo.ctfit.R;
import com.zaltator.AppTestBase;
import com.zaltator.protocol.core.BHCommands;
import com.zaltator.protocol.core.BHDataManager;
import com.zaltator.protocol.core.BHUartBinder;
import com.zaltator.protocol.dfu.DfuManager;
import com.zaltator.protocol.dfu.IDfuManagerDelegate;
import com.zaltator.protocol.extension.BHDeviceInfoExtension;
import com.zaltator.standin.AppLauncher;
import com.zaltator.standin.FakeWatch;
import com.zaltator.standin.OtaServer;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class UpgradeTest extends AppTestBase {
    /**
     * Every test here uses this one address.
     */
    private static final String ADDRESS = "C0:11:22:33:44:02";
    /**
     * State codes from onOpenDfuStateChanged, in the order they are reported; the tests compare
     * the whole sequence.
     */
    private final List<Integer> open = new ArrayList<>();
    /**
     * State codes from onScannerStateChanged, in the order they are reported.
     */
    private final List<Integer> search = new ArrayList<>();
    private final IDfuManagerDelegate delegate = new IDfuManagerDelegate() {
        @Override
        public void onOpenDfuStateChanged(int state) {
            open.add(state);
        }

        @Override
        public void onScannerStateChanged(int state) {
            search.add(state);
        }
    };

    @Test
    public void olderFirmwareIsSavedThenFlashedAndTheWatchReconnected() {
        FakeWatch watch = watch(ADDRESS, 2);
        MainActivity2 main = connect(watch);
        waitUntil("the upgrade screen", () -> main.findViewById(R.id.upgrade_state) != null);
        // Read while the upgrade screen is up: the saved info still shows firmware 2 and model W1,
        // which is what the download is chosen from.
        BHDeviceInfoExtension saved = BHDeviceInfoExtension.newInstance(app);
        assertEquals(2, saved.getDeviceVersion());
        assertEquals("W1", new String(saved.getDeviceInfo().dev_model));
        // All three must hold together: the upgrade screen gone, the binder connected again and
        // the "newest firmware" toast shown.
        waitUntil("the root again, reconnected", () -> main.findViewById(R.id.upgrade_state) == null
                && BHUartBinder.getInstance().isConnected() && AppLauncher.toasted(R.string.device_upgrade_newest));
        assertEquals(3, watch.getVersion());
        assertEquals(3, BHDataManager.getInstance().deviceInfoExtension.getDeviceVersion());
        // The downloaded file stays in the files directory under firmware/, named model_version.
        assertTrue(new File(app.getFilesDir(), "firmware/W1_3.bin").isFile());
    }

    @Test
    public void watchWhoseNameThePhoneDoesNotKnowIsFlashedToo() {
        FakeWatch watch = watch(ADDRESS, 2);
        // With the remote device's name cleared, the app cannot go by the Bluetooth name, yet the
        // watch must still reach version 3.
        shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(ADDRESS)).setName(null);
        MainActivity2 main = connect(watch);
        waitUntil("the new firmware, then the root", () -> watch.getVersion() == 3
                && main.findViewById(R.id.upgrade_state) == null);
    }

    @Test
    public void pauseAndResumeDuringTheUploadStartsNoSecondUpload() throws Exception {
        // The firmware file is placed in the files directory beforehand, so the upgrade can go
        // straight to the upload.
        File firmware = new File(app.getFilesDir(), "firmware");
        firmware.mkdirs();
        Files.copy(new File("stubs/ota-catalogue/W1_3.bin").toPath(), new File(firmware, "W1_3.bin").toPath());
        MainActivity2 main = tapDfuModeWatch(ADDRESS);
        waitUntil("the upgrade screen", () -> main.findViewById(R.id.upgrade_state) != null);
        // The activity controller is a private field of ShadowActivity, read by reflection so the
        // activity can be paused and resumed in place.
        ActivityController<?> controller = ReflectionHelpers.getField(shadowOf(main), "controller");
        controller.pause().resume();
        // After the pause and resume, runStartedDfuService is expected to report false, and the
        // upload must then end with the failure toast and the return to the list.
        assertFalse(FakeWatch.runStartedDfuService(app));
        waitUntil("the failure, then the list", () -> AppLauncher.toasted(R.string.dfu_status_failed)
                && main.findViewById(R.id.upgrade_state) == null);
    }

    @Test
    public void missingFirmwareFileFailsTheDownload() throws Exception {
        // This catalogue offers W1 version 9 as W1_9.bin, but no such file is written next to it,
        // so the download has to fail.
        File catalogue = Files.createTempDirectory("catalogue").toFile();
        Files.write(new File(catalogue, "catalogue.properties").toPath(),
                Arrays.asList("W1.FileName=W1_9.bin", "W1.Version=9", "W1.Build=9"));
        ota.stop();
        // The server from AppTestBase is stopped first, then replaced by one serving this
        // catalogue.
        ota = OtaServer.start(catalogue);
        MainActivity2 main = connect(watch(ADDRESS, 2));
        String failed = main.getString(R.string.dfu_status_download_failed);
        waitUntil("the download", () -> main.findViewById(R.id.upgrade_state) != null
                && failed.equals(((TextView) main.findViewById(R.id.upgrade_state)).getText().toString()));
    }

    @Test
    public void openingDfuWithoutAWatchIsRefused() {
        DfuManager.create("DFU_W1", delegate, "DFU_W1").attemptOpenDfuMode();
        // With no watch connected, opening DFU mode reports only state 5.
        assertEquals(Arrays.asList(5), open);
    }

    @Test
    public void watchRefusingDfuFailsTheOpening() {
        FakeWatch watch = watch(ADDRESS, 3);
        // The watch already runs version 3, so no upgrade starts on connect, and it refuses the
        // open-DFU command.
        watch.refuse(BHCommands.OperationID_OpenDFU);
        connect(watch);
        // Waiting for the firmware check keeps the connect-time traffic apart from the open
        // attempt below.
        waitUntil("the firmware check", () -> AppLauncher.toasted(R.string.device_upgrade_newest));
        DfuManager.create("DFU_W1", delegate, "DFU_W1").attemptOpenDfuMode();
        waitUntil("the answer", () -> open.size() == 2);
        // The refused open reports 0 and then 4.
        assertEquals(Arrays.asList(0, 4), open);
    }

    @Test
    public void bootloaderNotAdvertisingIsNotFound() {
        watch(ADDRESS, 3);
        DfuManager.create("DFU_W1", delegate, "DFU_W1").searchDfuTarget();
        // The scan started by searchDfuTarget reports two states; the test waits for both before
        // comparing them with 0 and 3.
        waitUntil("the scan's end", () -> search.size() == 2);
        assertEquals(Arrays.asList(0, 3), search);
    }
}
