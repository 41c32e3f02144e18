/*
 * Checks the live dashboard against the Elm327 from Obd2Device.pair(), changing its fields while
 * the screen polls. The screen's thread posts updates to the main looper, so values are read from
 * the text views only after waiting in real time. Tones shadows ToneGenerator and counts
 * generators that are made and not released, so the test can show that leaving the screen releases
 * every one and disconnects the socket. A second test passes raw mode 01 replies straight to
 * parseObdResponse.
 */
package com.zalleren.mobile.obd2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.media.ToneGenerator;
import android.os.Looper;
import android.widget.TextView;

import com.zalleren.mobile.obd2.stubs.Elm327;
import com.zalleren.mobile.obd2.stubs.Obd2Device;
import com.zalleren.mobile.obd2.stubs.Obd2Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToneGenerator;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Obd2Device.class, Obd2Socket.class, DashboardActivityTest.Tones.class})
public class DashboardActivityTest {

    /** Counts the alarm's tone generators that are made and not released. */
    @Implements(ToneGenerator.class)
    public static class Tones extends ShadowToneGenerator {
        /**
         * Static, so it counts across every ToneGenerator instance. The test sets it to zero first
         * so that earlier constructions don't count.
         */
        static int unreleased;

        @Implementation
        protected void __constructor__(int streamType, int volume) {
            unreleased++;
        }

        @Implementation
        protected void release() {
            unreleased--;
        }
    }

    private static String text(DashboardActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsLiveValuesColouredByCoolantAndLeavingClosesTheSocket() throws InterruptedException {
        Tones.unreleased = 0;
        Elm327 car = Obd2Device.pair();
        ActivityController<DashboardActivity> controller = FirstLaunch.grantingConnect(DashboardActivity.class);
        DashboardActivity screen = controller.get();
        TextView coolant = screen.findViewById(R.id.helloTextView);

        // 12.4V is the ATRV reply for the default batteryVolts, and serves as the sign that a
        // polling round has reached the views.
        Wait.until(() -> text(screen, R.id.batteryValueTextView).equals("12.4V"), 15);
        assertEquals("83 °C", coolant.getText().toString());
        assertEquals(Color.GREEN, coolant.getCurrentTextColor());
        assertEquals("1726", text(screen, R.id.rpmValueTextView));
        assertEquals("60", text(screen, R.id.speedValueTextView));

        // The tests expect the coolant colour to be green at 83, yellow at 95 and red at 101 °C.
        car.coolantCelsius = 95;
        Wait.until(() -> coolant.getText().toString().equals("95 °C"), 15);
        assertEquals(Color.YELLOW, coolant.getCurrentTextColor());
        car.coolantCelsius = 101;
        Wait.until(() -> coolant.getText().toString().equals("101 °C"), 15);
        assertEquals(Color.RED, coolant.getCurrentTextColor());
        // With the ignition off only the adapter answers, and the last reading stays
        car.ignitionOn = false;
        // With the ignition off, the Elm327 answers "NO DATA" to mode 01 requests. This wait
        // expects the text never to change, so it runs the full 10 seconds, and the next line
        // fails if the reading was replaced.
        Wait.until(() -> !coolant.getText().toString().equals("101 °C"), 10);
        assertEquals("101 °C", coolant.getText().toString());

        controller.pause().stop().destroy();
        assertFalse(screen.socket.isConnected());
        Wait.until(() -> {
            // Each try advances the main looper's clock by 500 ms, so delayed posts run before the
            // count is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return Tones.unreleased == 0;
        }, 5);
        assertEquals(0, Tones.unreleased);
    }

    @Test
    public void parseObdResponseReadsModeOneRepliesWithOrWithoutHeaderAndSpaces() {
        // 1726 rpm is sent as 1A F8, because 1726 × 4 = 6904 = 26 × 256 + 248. (0x1A × 256 + 0xF8)
        // / 4 gives 1726 back.
        assertEquals(1726, DashboardActivity.parseObdResponse("7E8 04 41 0C 1A F8 \r\r>").get("RPM"));
        assertEquals(60, DashboardActivity.parseObdResponse("41 0D 3C").get("Speed"));
        // 0x7B is 123, and 123 − 40 = 83 °C, undoing the offset the Elm327 adds to coolantCelsius;
        // this reply has neither header nor spaces.
        assertEquals(83, DashboardActivity.parseObdResponse("41057B").get("CoolantTemp"));
    }
}
