/*
 * Checks the trouble-code screen end to end against the Elm327 returned by Obd2Device.pair(), and
 * reads that Elm327's code lists back after a clear. Each test grants BLUETOOTH_CONNECT and pairs
 * the Elm327. It opens the screen, then lets seconds of real time pass while the main looper runs,
 * so the screen's connection thread can finish the adapter setup. Taps are timed to show that the
 * waiting on the adapter happens off the main thread. The last test runs the same Bluetooth checks
 * on the dashboard and terminal screens too.
 */
package com.zalleren.mobile.obd2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalleren.mobile.obd2.stubs.Elm327;
import com.zalleren.mobile.obd2.stubs.Obd2Device;
import com.zalleren.mobile.obd2.stubs.Obd2Socket;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Obd2Device.class, Obd2Socket.class})
public class DTCsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    // The Elm327 paired before each test; the clear test checks its storedCodes list directly.
    private Elm327 car;

    @Before
    public void pairTheAdapter() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        car = Obd2Device.pair();
    }

    /** Opens the screen and lets its connection thread send the adapter's setup. */
    private DTCsActivity connect() throws InterruptedException {
        DTCsActivity screen = Robolectric.buildActivity(DTCsActivity.class).setup().get();
        // The condition never holds, so this always waits the full 4.5 seconds, running the main
        // looper's posts every 20 ms.
        Wait.until(() -> false, 4.5);
        return screen;
    }

    private static String result(DTCsActivity screen) {
        return ((TextView) screen.findViewById(R.id.resultTextView)).getText().toString();
    }

    /** Taps a view, which hands the adapter's seconds of waiting to a thread and returns at once. */
    private static void tap(View view) {
        long start = System.currentTimeMillis();
        view.performClick();
        Wait.idle();
        // Fails if the click blocked for a second or more, so any wait for the adapter must happen
        // off the main thread.
        assertTrue(System.currentTimeMillis() - start < 1000);
    }

    private static void answer(int button) {
        tap(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button));
    }

    private static String scan(DTCsActivity screen) throws InterruptedException {
        tap(screen.findViewById(R.id.dtcsButton));
        // The wait ends at once if the text already starts with "(S)". A new list is only seen
        // when the text before the tap was something else, as in the clear test, where the scan
        // follows the clear reply.
        Wait.until(() -> result(screen).startsWith("(S)"), 10);
        return result(screen);
    }

    @Test
    public void scanShowsStoredPendingAndPermanentCodesOnceConnectingIsGranted() throws InterruptedException {
        DTCsActivity screen = FirstLaunch.grantingConnect(DTCsActivity.class).get();
        Wait.until(() -> false, 4.5);
        // With the Elm327 defaults, the stored codes P0133 and C0300 follow "(S)" in the reverse
        // of their list order, and P0171 follows "(P)". The empty permanent list leaves "(C)"
        // bare.
        assertEquals("(S)   C0300 P0133 (P)   P0171 (C)  ", scan(screen));
    }

    @Test
    public void scanWithoutAConnectionShowsTheErrorAndNoEmptyCodeList() throws InterruptedException {
        // With no bonded devices the screen has no OBDII device to open a socket to.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBondedDevices(Collections.emptySet());
        DTCsActivity screen = Robolectric.buildActivity(DTCsActivity.class).setup().get();
        tap(screen.findViewById(R.id.dtcsButton));
        Wait.until(() -> ShadowToast.getTextOfLatestToast() != null, 5);
        // The failure shows only as a toast, and the result text stays empty rather than showing
        // empty "(S)" lists.
        assertEquals("", result(screen));
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().contains("socket"));
    }

    @Test
    public void clearCodesAsksFirstAndOnlyYesClearsThem() throws InterruptedException {
        DTCsActivity screen = connect();
        screen.findViewById(R.id.submitButton).performClick();
        // No leaves both the result text and the car's stored list unchanged, still in the
        // Elm327's own order.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("", result(screen));
        assertEquals(Arrays.asList("P0133", "C0300"), car.storedCodes);

        screen.findViewById(R.id.submitButton).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        Wait.until(() -> !result(screen).isEmpty(), 5);
        // The Elm327 answers 04 with frame(0x44): header 7E8, length byte 01, byte 44, then
        // "\r\r>". It also empties the stored and pending lists.
        assertEquals("7E8 01 44 \r\r>", result(screen));
        // After the clear, all three headings show with no codes; the permanent list was empty
        // from the start.
        assertEquals("(S)   (P)   (C)  ", scan(screen));
    }

    @Test
    public void everyAdapterScreenHandlesMissingOffOrForbiddenBluetooth() {
        for (Class<? extends Activity> type : Arrays.asList(DTCsActivity.class, DashboardActivity.class, TerminalActivity.class)) {
            // Under Robolectric, unsupported Bluetooth makes BluetoothAdapter.getDefaultAdapter()
            // return null.
            ShadowBluetoothAdapter.setIsBluetoothSupported(false);
            Activity missing = Robolectric.buildActivity(type).setup().get();
            assertEquals("Bluetooth not supported on this device", ShadowToast.getTextOfLatestToast());
            ShadowBluetoothAdapter.setIsBluetoothSupported(true);

            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
            Activity off = Robolectric.buildActivity(type).setup().get();
            assertEquals("Please enable Bluetooth and pair with the OBDII device", ShadowToast.getTextOfLatestToast());
            assertTrue(off.isFinishing());
            // Each case restores its setting before the next one, so only one thing is wrong at a
            // time and the next screen type starts supported, enabled and granted.
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

            shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
            Activity forbidden = Robolectric.buildActivity(type).setup().get();
            // With BLUETOOTH_CONNECT denied, the screen is expected to request exactly that one
            // permission.
            assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, shadowOf(forbidden).getLastRequestedPermission().requestedPermissions);
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        }
    }
}
