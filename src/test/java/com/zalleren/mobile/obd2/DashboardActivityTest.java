package com.zalleren.mobile.obd2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Color;
import android.widget.TextView;

import com.zalleren.mobile.obd2.stubs.Elm327;
import com.zalleren.mobile.obd2.stubs.Obd2Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Obd2Device.class)
public class DashboardActivityTest {

    private static String text(DashboardActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsLiveValuesColouredByCoolantAndLeavingClosesTheSocket() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Elm327 car = Obd2Device.pair();
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity screen = controller.get();
        TextView coolant = screen.findViewById(R.id.helloTextView);

        Wait.until(() -> coolant.getText().toString().equals("83 °C"), 25);
        assertEquals("83 °C", coolant.getText().toString());
        assertEquals(Color.GREEN, coolant.getCurrentTextColor());
        assertEquals("1726", text(screen, R.id.rpmValueTextView));
        assertEquals("60", text(screen, R.id.speedValueTextView));
        assertEquals("12.4V", text(screen, R.id.batteryValueTextView));

        car.coolantCelsius = 95;
        Wait.until(() -> coolant.getText().toString().equals("95 °C"), 15);
        assertEquals(Color.YELLOW, coolant.getCurrentTextColor());
        car.coolantCelsius = 101;
        Wait.until(() -> coolant.getText().toString().equals("101 °C"), 15);
        assertEquals(Color.RED, coolant.getCurrentTextColor());

        controller.pause().stop().destroy();
        assertFalse(screen.socket.isConnected());
    }

    @Test
    public void parseObdResponseReadsModeOneRepliesWithOrWithoutHeaderAndSpaces() {
        assertEquals(1726, DashboardActivity.parseObdResponse("7E8 04 41 0C 1A F8 \r\r>").get("RPM"));
        assertEquals(60, DashboardActivity.parseObdResponse("41 0D 3C").get("Speed"));
        assertEquals(83, DashboardActivity.parseObdResponse("41057B").get("CoolantTemp"));
    }
}
