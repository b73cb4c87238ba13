package com.zaltator;

import android.app.Application;

import com.zaltator.app.MainActivity2;
import com.zaltator.protocol.core.BHUartBinder;
import com.zaltator.standin.AppLauncher;
import com.zaltator.standin.FakeWatch;
import com.zaltator.standin.OtaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** A new app process with Bluetooth on and the OTA stand-in up; helpers to reach a connected watch. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected final Application app = RuntimeEnvironment.getApplication();
    protected final List<Integer> states = new ArrayList<>();
    protected OtaServer ota;

    @Before
    public void newProcess() throws Exception {
        AppLauncher.newProcess();
        ota = OtaServer.start(new File("stubs/ota-catalogue"));
    }

    @After
    public void stopServer() {
        ota.stop();
    }

    protected static void waitUntil(String what, BooleanSupplier condition) {
        AppLauncher.waitUntil(what, condition);
    }

    /** A W1 watch with that firmware, advertising. */
    protected FakeWatch watch(String address, int version) {
        FakeWatch watch = new FakeWatch(address, "ZT-W1", "W1", version);
        watch.advertise(-50);
        return watch;
    }

    /** The app on its main screen with the watch listed, then the watch tapped; states are recorded. */
    protected MainActivity2 tapWatch(FakeWatch watch) {
        MainActivity2 main = AppLauncher.startApp();
        BHUartBinder.getInstance().observeConnectionState((value, var, event) -> states.add((Integer) value));
        waitUntil("the watch listed", () -> AppLauncher.rows().size() == 1);
        AppLauncher.tap(watch.address);
        return main;
    }

    /** A watch that advertises its bootloader's name but holds no DFU service, tapped in the list. */
    protected MainActivity2 tapDfuModeWatch(String address) {
        FakeWatch watch = new FakeWatch(address, "DFU_W1", "W1", 2);
        watch.advertise(-50);
        return tapWatch(watch);
    }

    protected MainActivity2 connect(FakeWatch watch) {
        MainActivity2 main = tapWatch(watch);
        waitUntil("connected", () -> states.contains(20));
        return main;
    }
}
