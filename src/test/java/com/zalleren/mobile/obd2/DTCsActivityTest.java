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
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zalleren.mobile.obd2.stubs.Elm327;
import com.zalleren.mobile.obd2.stubs.Obd2Device;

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

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Obd2Device.class)
public class DTCsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Elm327 car;

    @Before
    public void pairTheAdapter() {
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        car = Obd2Device.pair();
    }

    /** Opens the screen and lets its connection thread send the adapter's setup. */
    private DTCsActivity connect() throws InterruptedException {
        DTCsActivity screen = Robolectric.buildActivity(DTCsActivity.class).setup().get();
        Wait.until(() -> false, 4.5);
        return screen;
    }

    private static String result(DTCsActivity screen) {
        return ((TextView) screen.findViewById(R.id.resultTextView)).getText().toString();
    }

    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        Wait.idle();
    }

    @Test
    public void scanShowsStoredPendingAndPermanentCodes() throws InterruptedException {
        DTCsActivity screen = connect();
        screen.findViewById(R.id.dtcsButton).performClick();
        assertEquals("(S)   C0300 P0133 (P)   P0171 (C)  ", result(screen));
    }

    @Test
    public void clearCodesAsksFirstAndOnlyYesClearsThem() throws InterruptedException {
        DTCsActivity screen = connect();
        screen.findViewById(R.id.submitButton).performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("", result(screen));
        assertEquals(Arrays.asList("P0133", "C0300"), car.storedCodes);

        screen.findViewById(R.id.submitButton).performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertTrue(result(screen), result(screen).endsWith("7E8 01 44 \r\r>"));
        screen.findViewById(R.id.dtcsButton).performClick();
        assertEquals("(S)   (P)   (C)  ", result(screen));
    }

    @Test
    public void everyAdapterScreenHandlesMissingOffOrForbiddenBluetooth() {
        for (Class<? extends Activity> type : Arrays.asList(DTCsActivity.class, DashboardActivity.class, TerminalActivity.class)) {
            ShadowBluetoothAdapter.setIsBluetoothSupported(false);
            Activity missing = Robolectric.buildActivity(type).setup().get();
            assertEquals("Bluetooth not supported on this device", ShadowToast.getTextOfLatestToast());
            ShadowBluetoothAdapter.setIsBluetoothSupported(true);

            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
            Activity off = Robolectric.buildActivity(type).setup().get();
            assertEquals("Please enable Bluetooth and pair with the OBDII device", ShadowToast.getTextOfLatestToast());
            assertTrue(off.isFinishing());
            shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);

            shadowOf(app).denyPermissions(Manifest.permission.BLUETOOTH_CONNECT);
            Activity forbidden = Robolectric.buildActivity(type).setup().get();
            assertArrayEquals(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, shadowOf(forbidden).getLastRequestedPermission().requestedPermissions);
            shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        }
    }
}
