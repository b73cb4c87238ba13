/*
 * Robolectric tests of connecting to a tapped watch. The first checks the recorded state sequence,
 * the toast, the navigation-bar icon and the saved name and address. The second checks that a
 * refused connect command ends in state 23 with no connection. The third checks that a dropped
 * link gives state 21. The fourth checks that checkUartConnection reconnects to the recorded watch
 * after a disconnect. States are the connection states collected by AppTestBase, where 20 is
 * connected and 21 unconnected.
 */
package com.zaltator.app;

import android.graphics.drawable.Drawable;

import com.shirajo.ctfit.R;
import com.zaltator.AppTestBase;
import com.zaltator.protocol.core.BHCommands;
import com.zaltator.protocol.core.BHDataManager;
import com.zaltator.protocol.core.BHUartBinder;
import com.zaltator.protocol.extension.BHDeviceInfoExtension;
import com.zaltator.standin.AppLauncher;
import com.zaltator.standin.FakeWatch;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import app.davee.assistant.widget.NavigationBar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ConnectTest extends AppTestBase {
    private static final String ADDRESS = "C0:11:22:33:44:01";

    @Test
    public void tappedWatchConnectsAndIsRecordedAndShown() {
        MainActivity2 main = tapWatch(watch(ADDRESS, 3));
        // The newest-firmware toast shows that the firmware check after connecting has also
        // finished.
        waitUntil("connected and checked", () -> AppLauncher.toasted(R.string.device_upgrade_newest));
        // Exactly two states, 22 then 20, with nothing in between or after.
        assertEquals(Arrays.asList(22, 20), states);
        assertTrue(ShadowToast.showedToast(main.getString(R.string.device_connected)));
        assertEquals(R.drawable.ic_watch_white_24dp, rightButton(main));
        // A fresh instance read from SharedPreferences proves the name and address were saved, not
        // only held in memory.
        BHDeviceInfoExtension recorded = BHDeviceInfoExtension.newInstance(app);
        assertEquals("ZT-W1", recorded.getDeviceName());
        assertEquals(ADDRESS, recorded.getMacAddress());
        assertEquals(ADDRESS, BHDataManager.getInstance().deviceInfoExtension.getMacAddress());
    }

    @Test
    public void refusedConnectCommandMeansNotSupported() {
        FakeWatch watch = watch(ADDRESS, 3);
        // The watch rejects the connect operation, so the app never reaches state 20.
        watch.refuse(BHCommands.OperationID_Connect);
        MainActivity2 main = tapWatch(watch);
        waitUntil("the answer", () -> states.contains(23));
        assertEquals(Arrays.asList(22, 23), states);
        assertFalse(BHUartBinder.getInstance().isConnected());
        assertEquals(R.drawable.ic_connection_none, rightButton(main));
    }

    @Test
    public void droppedLinkIsUnconnected() {
        FakeWatch watch = watch(ADDRESS, 3);
        MainActivity2 main = connect(watch);
        // Breaks the link from the watch's side, not through the app.
        watch.dropLink();
        waitUntil("the drop", () -> states.contains(21));
        assertFalse(BHUartBinder.getInstance().isConnected());
        assertTrue(ShadowToast.showedToast(main.getString(R.string.device_msg_connection_broken)));
    }

    @Test
    public void checkUartConnectionReconnectsToTheRecordedWatch() {
        FakeWatch watch = watch(ADDRESS, 3);
        connect(watch);
        waitUntil("the firmware check", () -> AppLauncher.toasted(R.string.device_upgrade_newest));
        BHUartBinder.getInstance().disconnect();
        waitUntil("unconnected", () -> states.contains(21));
        // Counts the packets so far, so the first packet of the reconnect can be picked out below.
        int packets = watch.packets().size();
        // Cleared so the newest toast awaited next must come from the second check.
        ShadowToast.reset();
        BHUartBinder.getInstance().checkUartConnection(app);
        // Requires a 20 recorded after the first 21, meaning connected again after the disconnect,
        // plus a fresh firmware-check toast.
        waitUntil("reconnected and checked", () -> states.lastIndexOf(20) > states.indexOf(21)
                && AppLauncher.toasted(R.string.device_upgrade_newest));
        // The first packet the watch gets after reconnecting must have 1 in its second byte.
        assertEquals(1, watch.packets().get(packets)[1]);
    }

    /**
     * Returns the resource id the right navigation button's drawable was created from.
     */
    private static int rightButton(MainActivity2 main) {
        Drawable drawable = ((NavigationBar) main.findViewById(R.id.main_navigationBar)).getRightButtonDrawable();
        return shadowOf(drawable).getCreatedFromResId();
    }
}
