/*
 * Tests the app's start under Robolectric, driven through AppLauncher: the splash screen, the
 * user's answer to the permission request, then MainActivity2. Each test launches, polls with
 * waitUntil (which runs the main looper and the host's part until a condition holds), then checks
 * the screen, toasts, finishing state or activities started for a result.
 */
package com.zaltator.app;

import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

import com.shirajo.ctfit.R;
import com.zaltator.AppTestBase;
import com.zaltator.standin.AppLauncher;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import pub.devrel.easypermissions.AppSettingsDialogHolderActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestBase {

    @Test
    public void splashGoesToTheMainScreenWithTheSearchScreenAsRoot() {
        MainActivity2 main = AppLauncher.startApp();
        assertTrue(AppLauncher.current instanceof MainActivity2);
        // The search screen is recognised by the navigation bar's centre title, so this is polled
        // rather than asserted, as the title is set only once the looper has run.
        AppLauncher.waitUntil("the search screen", () -> "Search watch".equals(bar(main)));
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        // The GPS notification channel has to exist once the main screen is up.
        assertNotNull(notifications.getNotificationChannel("CTFIT: GPS Request"));
    }

    @Test
    public void deniedPermissionStillReachesTheMainScreen() {
        AppLauncher.startSplash();
        AppLauncher.waitUntil("the request", () -> shadowOf(AppLauncher.current).getLastRequestedPermission() != null);
        // Denied, but with the rationale still allowed (not "don't ask again"), and the app must
        // still move on to the main screen.
        AppLauncher.answerPermissions(false, true);
        AppLauncher.waitUntil("the main screen", () -> AppLauncher.current instanceof MainActivity2);
    }

    @Test
    public void permanentlyDeniedShowsTheSettingsDialogAndComesBackToMain() {
        Activity splash = AppLauncher.startSplash();
        AppLauncher.waitUntil("the request", () -> shadowOf(splash).getLastRequestedPermission() != null);
        // Denied with the rationale turned off, as after "don't ask again", which makes the splash
        // start the settings dialog for a result instead of going on.
        AppLauncher.answerPermissions(false, false);
        ShadowActivity.IntentForResult settings = shadowOf(splash).getNextStartedActivityForResult();
        assertEquals(AppSettingsDialogHolderActivity.class.getName(), settings.intent.getComponent().getClassName());
        // One pass of the looper and host part shows that nothing moves the splash on by itself:
        // only a start of MainActivity2 is ever turned into a new current activity.
        AppLauncher.waitUntil("a moment", () -> true);
        assertTrue(AppLauncher.current == splash);

        // Cancelling the settings dialog is handed back to the splash as its result, and only then
        // does the main screen follow.
        shadowOf(splash).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        AppLauncher.waitUntil("the main screen", () -> AppLauncher.current instanceof MainActivity2);
    }

    @Test
    public void backPressedOnceToastsAndTwiceFinishes() {
        MainActivity2 main = AppLauncher.startApp();
        // No looper time passes between the two presses, so the second lands within the
        // double-press interval: the first press only toasts, the second finishes.
        main.onBackPressed();
        assertEquals(main.getString(R.string.all_confirm_to_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void bluetoothOffAsksToEnableItAndRefusedExits() {
        // Bluetooth is off before the start, so the main screen asks to enable it and toasts the
        // Bluetooth-off message.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        MainActivity2 main = AppLauncher.startApp();
        AppLauncher.waitUntil("the search screen", () -> AppLauncher.toasted(R.string.all_msg_ble_off));
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // Refusing the enable request has to finish the main screen.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_CANCELED, new Intent());
        assertTrue(main.isFinishing());
    }

    /**
     * String.valueOf turns a null title into "null", so the comparison with the search title fails
     * and waitUntil keeps polling instead of throwing.
     */
    private static String bar(MainActivity2 main) {
        app.davee.assistant.widget.NavigationBar bar = main.findViewById(R.id.main_navigationBar);
        return String.valueOf(bar.getCenterTitle());
    }
}
