package com.zaltator.standin;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.shirajo.ctfit.R;
import com.zaltator.app.MainActivity2;
import com.zaltator.app.SplashActivity;
import com.zaltator.app.utils.PermissionHelper;
import com.zaltator.protocol.core.BHDataManager;
import com.zaltator.protocol.core.BHUartBinder;
import com.zaltator.protocol.core.BHUartService;
import com.zaltator.protocol.manager.VersionCheckHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.davee.assistant.widget.NavigationBar;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, under Robolectric, which does not play the Android host by itself: this does only the
 * host's part (Bluetooth on, the permission answered as a user would, BHUartService bound, each
 * activity the app starts created, the DFU service it starts run), starts the stand-in OTA server and
 * watches, and prints what the screen shows. The tests use its host part too.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {
    /** The activity on screen. */
    public static Activity current;
    static boolean printing;
    private static String shown = "";

    @Test
    public void run() throws Exception {
        printing = true;
        newProcess();
        OtaServer ota = OtaServer.start(new File("stubs/ota-catalogue"));
        FakeWatch current = new FakeWatch("C0:11:22:33:44:01", "ZT-W1", "W1", 3);
        FakeWatch older = new FakeWatch("C0:11:22:33:44:02", "ZT-W1", "W1", 2);
        FakeWatch band = new FakeWatch("C0:11:22:33:44:03", "Fitband", "F2", 1);
        current.advertise(-48);
        older.advertise(-75);
        band.advertise(-60);
        startApp();
        waitUntil("the watches are listed", () -> rows().size() == 2);

        say("tap the watch at " + current.address + " (firmware " + current.getVersion() + ")");
        tap(current.address);
        waitUntil("the firmware check", () -> toasted(R.string.device_upgrade_newest));
        BHUartBinder.getInstance().disconnect();

        say("tap the watch at " + older.address + " (firmware " + older.getVersion() + ")");
        ShadowToast.reset();
        tap(older.address);
        waitUntil("the upgrade", () -> toasted(R.string.device_upgrade_newest));
        say("the watch at " + older.address + " now runs firmware " + older.getVersion());
        ota.stop();
    }

    /** What a new process has: Robolectric keeps static fields from one run to the next. */
    public static void newProcess() throws Exception {
        for (Class<?> c : new Class<?>[]{BHUartBinder.class, BHDataManager.class, VersionCheckHelper.class}) {
            Field instance = c.getDeclaredField("ourInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        Application app = RuntimeEnvironment.getApplication();
        BHDataManager.getInstance().init(app);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BHUartService service = Robolectric.buildService(BHUartService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BHUartService.class), service.onBind(null));
        shown = "";
    }

    /** Launches SplashActivity as the launcher icon does. */
    public static SplashActivity startSplash() {
        current = Robolectric.buildActivity(SplashActivity.class).setup().get();
        show();
        return (SplashActivity) current;
    }

    /** The user answers the app's permission request. */
    public static void answerPermissions(boolean grant, boolean askAgain) {
        String[] permissions = PermissionHelper.Needs_Permissions;
        int[] results = new int[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            results[i] = grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            shadowOf(current.getPackageManager()).setShouldShowRequestPermissionRationale(permissions[i], askAgain);
        }
        if (grant) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
        }
        say("user " + (grant ? "grants" : "denies") + " the permission");
        // The answer goes straight to onRequestPermissionsResult with one result for every
        // permission; Android would show its own dialog and could return a different result for
        // each.
        current.onRequestPermissionsResult(shadowOf(current).getLastRequestedPermission().requestCode, permissions, results);
    }

    /** Splash, the permission granted, the main screen. */
    public static MainActivity2 startApp() {
        startSplash();
        waitUntil("the permission request", () -> shadowOf(current).getLastRequestedPermission() != null);
        answerPermissions(true, true);
        waitUntil("the main screen", () -> current instanceof MainActivity2);
        return (MainActivity2) current;
    }

    /** Runs the app (main looper and its clock) and the host's part until the condition holds. */
    public static void waitUntil(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            hostPart();
            show();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void hostPart() {
        Application app = RuntimeEnvironment.getApplication();
        // Only a start of MainActivity2 is turned into a created activity; any other started
        // activity, such as the settings dialog holder, is left in the queue unlaunched, whereas
        // Android would launch it.
        Intent next = shadowOf(app).peekNextStartedActivity();
        if (next != null && next.getComponent() != null
                && MainActivity2.class.getName().equals(next.getComponent().getClassName())) {
            shadowOf(app).getNextStartedActivity();
            current = Robolectric.buildActivity(MainActivity2.class, next).setup().get();
        }
        FakeWatch.runStartedDfuService(app);
    }

    /** The scan list's rows: name, address and signal icon. */
    public static List<String> rows() {
        List<String> rows = new ArrayList<>();
        ListView list = find(current.getWindow().getDecorView(), ListView.class);
        if (list == null || !list.isShown()) return rows;
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.add(text(row, R.id.item_deviceNameTextView) + "  " + text(row, R.id.item_addressTextView) + "  "
                    + resName(((ImageView) row.findViewById(R.id.item_rssiImageView)).getDrawable()));
        }
        return rows;
    }

    /** Taps the scan list's row of that address. */
    public static void tap(String address) {
        ListView list = find(current.getWindow().getDecorView(), ListView.class);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (address.equals(text(row, R.id.item_addressTextView))) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError("no row for " + address);
    }

    /** Whether that toast was shown (since the last ShadowToast.reset): later toasts do not hide it. */
    public static boolean toasted(int resId) {
        return ShadowToast.showedToast(current.getString(resId));
    }

    static void say(String line) {
        if (printing) System.out.println("> " + line);
    }

    /** Prints the screen when it changed. */
    private static void show() {
        StringBuilder screen = new StringBuilder("[" + current.getClass().getSimpleName() + "]");
        NavigationBar bar = find(current.getWindow().getDecorView(), NavigationBar.class);
        if (bar != null && bar.isShown()) {
            screen.append("\n  bar: ").append(bar.getCenterTitle()).append(" | right: ").append(resName(bar.getRightButtonDrawable()));
        }
        for (String row : rows()) screen.append("\n  row: ").append(row);
        TextView state = current.findViewById(R.id.upgrade_state);
        if (state != null && state.isShown()) screen.append("\n  upgrade: ").append(state.getText());
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            screen.append("\n  dialog: ").append(shadowOf((AlertDialog) dialog).getMessage());
        }
        if (ShadowToast.getTextOfLatestToast() != null) screen.append("\n  toast: ").append(ShadowToast.getTextOfLatestToast());
        if (printing && !screen.toString().equals(shown)) System.out.println(screen);
        shown = screen.toString();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static String resName(Drawable drawable) {
        if (drawable == null) return "none";
        int id = shadowOf(drawable).getCreatedFromResId();
        return id > 0 ? current.getResources().getResourceEntryName(id) : drawable.getClass().getSimpleName();
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
