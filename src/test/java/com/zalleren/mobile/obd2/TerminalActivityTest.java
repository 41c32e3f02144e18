/*
 * Checks the terminal screen against the Elm327 from Obd2Device.pair(). send types a command and a
 * duration, taps submit, requires the tap to return quickly, and waits for the reply text to
 * change. After the first-launch permission grant and 4.5 seconds for the adapter setup, three
 * sends cover blank fields, a command with two durations and a command with one.
 */
package com.zalleren.mobile.obd2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.zalleren.mobile.obd2.stubs.Obd2Device;
import com.zalleren.mobile.obd2.stubs.Obd2Socket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Obd2Device.class, Obd2Socket.class})
public class TerminalActivityTest {

    /** Sends a command: the tap returns at once, and the reply shows once the adapter answered. */
    private static String send(TerminalActivity screen, String command, String duration) throws InterruptedException {
        TextView result = screen.findViewById(R.id.resultTextView);
        String before = result.getText().toString();
        ((EditText) screen.findViewById(R.id.editText)).setText(command);
        ((EditText) screen.findViewById(R.id.editText2)).setText(duration);
        long start = System.currentTimeMillis();
        screen.findViewById(R.id.submitButton).performClick();
        // Fails if the click blocked for 900 ms or more.
        assertTrue(System.currentTimeMillis() - start < 900);
        // Only a change of text ends the wait, so two sends with the same reply in a row would
        // each take the full 5 seconds.
        Wait.until(() -> !result.getText().toString().equals(before), 5);
        return result.getText().toString();
    }

    @Test
    public void sendsTheTypedCommandAndShowsItsRawReplyOnceConnectingIsGranted() throws InterruptedException {
        Obd2Device.pair();
        TerminalActivity screen = FirstLaunch.grantingConnect(TerminalActivity.class).get();
        Wait.until(() -> false, 4.5);

        // Blank fields get the Elm327's reply to 0100, frame(0x41, 0x00, 0x08, 0x18, 0x00, 0x00):
        // header 7E8, length byte 06, then those bytes.
        assertEquals("7E8 06 41 00 08 18 00 00 \r\r>", send(screen, "", ""));
        assertEquals("12.4V\r\r>", send(screen, "ATRV", "500,100"));
        // A single duration makes the screen show this exception message, which Java gives for
        // index 1 of a one-element array. The duration field is therefore expected to hold two
        // comma-separated numbers.
        assertEquals("Index 1 out of bounds for length 1", send(screen, "ATRV", "500"));
    }
}
