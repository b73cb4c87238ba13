/*
 * Robolectric tests of device discovery. One advertises four ZT-W1 watches at rising signal
 * strength, an unrelated Fitband and a DFU_W1 bootloader, then expects exactly five list rows with
 * signal icons from 0 to 3. The other checks BHFilterManager directly: which names count as
 * watches or bootloaders, and which DFU name a watch maps to.
 */
package com.zaltator.app;

import com.zaltator.AppTestBase;
import com.zaltator.app.managers.BHFilterManager;
import com.zaltator.protocol.ProtocolUtils;
import com.zaltator.standin.AppLauncher;
import com.zaltator.standin.FakeWatch;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ScanTest extends AppTestBase {

    @Test
    public void acceptedWatchesAreListedWithTheirSignalAndOthersAreNot() {
        // Each RSSI is expected to give its own icon: -95 gives ic_signal_0, up to -40 giving
        // ic_signal_3.
        int[] rssi = {-95, -80, -60, -40};
        for (int i = 0; i < rssi.length; i++) {
            new FakeWatch("C0:00:00:00:00:0" + i, "ZT-W1", "W1", 3).advertise(rssi[i]);
        }
        // The strongest signal, but its name is not accepted, so it must not appear.
        new FakeWatch("C0:00:00:00:00:09", "Fitband", "F2", 1).advertise(-30);
        // Bootloaders are listed too, and -60 gives ic_signal_2, the same as the watch at -60.
        new FakeWatch("C0:00:00:00:00:08", "DFU_W1", "W1", 1).advertise(-60);
        AppLauncher.startApp();
        AppLauncher.waitUntil("the list", () -> AppLauncher.rows().size() == 5);
        List<String> rows = new ArrayList<>(AppLauncher.rows());
        // Row order depends on arrival, so rows are sorted by the text from the address on.
        rows.sort(Comparator.comparing(row -> row.substring(row.indexOf("C0:"))));
        assertEquals(Arrays.asList(
                "ZT-W1  C0:00:00:00:00:00  ic_signal_0",
                "ZT-W1  C0:00:00:00:00:01  ic_signal_1",
                "ZT-W1  C0:00:00:00:00:02  ic_signal_2",
                "ZT-W1  C0:00:00:00:00:03  ic_signal_3",
                "DFU_W1  C0:00:00:00:00:08  ic_signal_2"), rows);
    }

    @Test
    public void filterTellsWatchesAndTheirBootloadersApart() {
        BHFilterManager filter = BHFilterManager.getInstance();
        assertTrue(filter.isDeviceMatched("ZT-W1"));
        assertFalse(filter.isDeviceMatched("Fitband"));
        assertFalse(filter.isDeviceMatched(null));
        // A watch's own name does not count as a bootloader name.
        assertFalse(filter.isDfuDeviceMatched("ZT-W1"));
        assertFalse(filter.isDfuDeviceMatched(null));
        assertTrue(filter.isDfuDeviceMatched("DFU_W1"));
        assertEquals("DFU_W1", ProtocolUtils.dfu_name);
        // Maps a listed watch's name to its bootloader name. An unlisted name gives null.
        assertEquals("DFU_W1", filter.getDfuTargetName("ZT-W1", "C0:00:00:00:00:01"));
        assertNull(filter.getDfuTargetName("Fitband", "C0:00:00:00:00:09"));
    }
}
