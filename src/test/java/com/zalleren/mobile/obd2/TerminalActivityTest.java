package com.zalleren.mobile.obd2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.widget.EditText;
import android.widget.TextView;

import com.zalleren.mobile.obd2.stubs.Obd2Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = Obd2Device.class)
public class TerminalActivityTest {

    private static String send(TerminalActivity screen, String command, String duration) {
        ((EditText) screen.findViewById(R.id.editText)).setText(command);
        ((EditText) screen.findViewById(R.id.editText2)).setText(duration);
        screen.findViewById(R.id.submitButton).performClick();
        return ((TextView) screen.findViewById(R.id.resultTextView)).getText().toString();
    }

    @Test
    public void sendsTheTypedCommandAndShowsTheRawReply() throws InterruptedException {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        Obd2Device.pair();
        TerminalActivity screen = Robolectric.buildActivity(TerminalActivity.class).setup().get();
        Wait.until(() -> false, 4.5);

        String reply = send(screen, "ATRV", "500,100");
        assertTrue(reply, reply.endsWith("\r\r>12.4V\r\r>"));
        assertEquals("7E8 06 41 00 08 18 00 00 \r\r>", send(screen, "", ""));
        assertEquals("Index 1 out of bounds for length 1", send(screen, "ATRV", "500"));
    }
}
