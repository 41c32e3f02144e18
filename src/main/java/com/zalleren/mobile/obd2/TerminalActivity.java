/*
 * Turns a paired ELM327 OBD-II adapter into a manual command terminal over a Bluetooth serial
 * socket. onCreate applies the stored language and theme, then opens the socket on a background
 * thread and sends the adapter's AT setup commands. The submit button sends the typed command
 * through executePID, which writes it and polls the input stream until the '>' prompt or a
 * timeout. The DTC, RPM, speed and coolant helpers all call executePID and slice its text at fixed
 * offsets from the end. The shared socket field links connection, command sending and shutdown.
 */
package com.zalleren.mobile.obd2;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;

/**
 * The activity owns the single adapter connection; every request goes through executePID, and
 * results or errors reach the screen through display and debug.
 */
public class TerminalActivity extends AppCompatActivity {

    private SharedPreferences sharedPreferences;
    /**
     * Written by the connection thread and read by the UI thread and helpers; it stays null until
     * the background thread creates the RFCOMM socket.
     */
    volatile BluetoothSocket socket = null;

    /**
     * Request code passed with the runtime permission request so its result can be told apart from
     * others.
     */
    private static final int REQUEST_BLUETOOTH_PERMISSION = 1;

    /**
     * Closes the adapter connection when the screen goes away; the broad catch also absorbs the
     * case where no socket was ever created and the field is still null.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            socket.close();
        }
        catch (Exception ignored) {}
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terminal);

        // Language and theme are read from the same private preferences file, with an empty
        // default so neither branch below matches when nothing was saved.
        sharedPreferences = getSharedPreferences("MyPreferences", MODE_PRIVATE);

        String selectedLanguage = sharedPreferences.getString("selected_language", "");
        String selectedTheme = sharedPreferences.getString("selected_theme", "");

        ScrollView mainTerminalId = findViewById(R.id.mainTerminalId);
        LinearLayout mainTerminalIdLayout = findViewById(R.id.mainTerminalIdLayout);
        TextView commandTempTextView = findViewById(R.id.commandTempTextView);
        TextView labelEditText1 = findViewById(R.id.labelEditText1);
        TextView labelEditText2 = findViewById(R.id.labelEditText2);
        Button submitButton = findViewById(R.id.submitButton);

        // Only the Thai setting relabels the views; any other value keeps the layout's default
        // texts.
        if (selectedLanguage.equals("ภาษาไทย")) {
            commandTempTextView.setText("ป้อนคำสั่งด้วยตัวเอง");
            labelEditText1.setText("คำสั่ง : ");
            submitButton.setText("ส่งคำสั่ง");
        }

        // The light theme inverts the command field (dark background, light text) relative to the
        // duration field, so the two inputs look different.
        if (selectedTheme.equals("Light")) {
            TextView helloTextView  = findViewById(R.id.helloTextView);
            TextView resultTextView  = findViewById(R.id.resultTextView);

            mainTerminalId.setBackgroundColor(getResources().getColor(R.color.light_background_color));
            mainTerminalIdLayout.setBackgroundColor(getResources().getColor(R.color.light_background_color));
            helloTextView.setTextColor(getResources().getColor(R.color.light_text_color));
            commandTempTextView.setTextColor(getResources().getColor(R.color.light_text_color));
            labelEditText1.setTextColor(getResources().getColor(R.color.light_text_color));
            labelEditText2.setTextColor(getResources().getColor(R.color.light_text_color));
            resultTextView.setTextColor(getResources().getColor(R.color.light_text_color));
            submitButton.setTextColor(getResources().getColor(R.color.light_background_color));
            submitButton.setBackgroundColor(getResources().getColor(R.color.light_text_color));

            // Define editText and editText2
            EditText editText = findViewById(R.id.editText);
            EditText editText2 = findViewById(R.id.editText2);

            editText.setTextColor(getResources().getColor(R.color.light_background_color));
            editText2.setTextColor(getResources().getColor(R.color.light_text_color));
            editText.setBackgroundColor(getResources().getColor(R.color.light_text_color));
            editText2.setBackgroundColor(getResources().getColor(R.color.light_background_color));
        }

        // Get the default Bluetooth adapter
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            // Device doesn't support Bluetooth
            Toast.makeText(this, "Bluetooth not supported on this device", Toast.LENGTH_SHORT).show();
        } else {
            // Bluetooth is off: ask the user to enable it and close this screen
            if (!bluetoothAdapter.isEnabled()) {
                // finish() only schedules the close, so execution continues and the submit
                // listener below is still attached.
                if (selectedLanguage.equals("ภาษาไทย")) Toast.makeText(this, "กรุณาเปิด Bluetooth และทำการจับคู่อุปกรณ์ OBD2", Toast.LENGTH_SHORT).show();
                else Toast.makeText(this, "Please enable Bluetooth and pair with the OBDII device", Toast.LENGTH_SHORT).show();
                finish();
            } else {
                // Check for permission
                if (hasBluetoothPermission()) {
                    try {
                        // Get the paired devices
                        Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                        // With no bonded devices nothing connects and socket stays null, so later
                        // commands fail inside executePID and return an error message as text.
                        if (!pairedDevices.isEmpty()) {
                            // The OBDII device is the first paired device that offers the serial
                            // port service, or else the first paired device
                            BluetoothDevice obdDevice = pairedDevices.iterator().next();
                            for (BluetoothDevice paired : pairedDevices) {
                                if (paired.getUuids() != null && Arrays.asList(paired.getUuids()).contains(ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB"))) {
                                    obdDevice = paired;
                                    break;
                                }
                            }
                            String deviceName = obdDevice.getName();
                            String deviceAddress = obdDevice.getAddress();

                            // connect() blocks until the link is up or fails, so the connection
                            // and the AT setup run off the UI thread.
                            Thread thread = new Thread(()  -> {
                                try {
                                    // SPP UUID is used for serial communication over Bluetooth
                                    UUID SERIAL_PORT_SERVICE_CLASS_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

                                    BluetoothSocket tmpSocket = bluetoothAdapter.getRemoteDevice(deviceAddress).createRfcommSocketToServiceRecord(SERIAL_PORT_SERVICE_CLASS_UUID);
                                    // Stored before connect() so onDestroy already has a handle to
                                    // close while the connection attempt is still running.
                                    socket = tmpSocket;

                                    if (tmpSocket != null) {
                                        try {
                                            tmpSocket.connect();
                                            debug(socket + "");
                                            // Runs only after a successful connect, so the adapter
                                            // is configured before any command from the submit
                                            // button is expected to work.
                                            initializeELM();
                                            Thread.sleep(1000);
                                        } catch (Exception e) {
                                            debug(e.getMessage());
                                        }
                                    }

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            });

                            thread.start();
                        }
                    } catch (SecurityException e) {
                        // Thrown when the Bluetooth connect permission is revoked between the
                        // check and the device query.
                        Toast.makeText(this, "SecurityException: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                    catch(Exception e) {
                        debug(e.getMessage());
                    }
                } else {
                    // Request for permission
                    requestBluetoothPermission();
                }
            }
        }

        // Add OnClickListener to the Submit button
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSubmitButtonClick(view);
            }
        });

    }

    /**
     * Reads the command and a "wait,poll" duration pair from the two fields and shows the raw
     * adapter reply; empty fields fall back to the defaults inside executePID.
     */
    private void onSubmitButtonClick(View view) {
        EditText editText = findViewById(R.id.editText);
        EditText editText2 = findViewById(R.id.editText2);

        String command = editText.getText().toString();
        String duration = editText2.getText().toString();

        try {
            // The wait and poll take seconds, so the request runs on a thread of its own
            new Thread(() -> display(executePID(command, duration))).start();
        }
        catch (Exception e) {
            debug(e.getMessage());
        }
    }

    /**
     * Queries three diagnostic modes (03, 07, 0A), each with a 2000 ms initial wait, and joins the
     * decoded codes under the labels S, P and C. Each displayDTCs call may also show its raw reply
     * first, but the combined line is posted last and replaces it.
     */
    private void onDTCsButtonClick(View view) {
        try {
            display("(S) " + displayDTCs(executePID("03", "2000,1000")) + " (P) " +  displayDTCs(executePID("07", "2000,1000")) + " (C) " +  displayDTCs(executePID("0A", "2000,1000")));
        }
        catch (Exception e) {
            debug(e.getMessage());
        }
    }

    /**
     * Replies of 8 characters or fewer, such as a bare prompt or an empty timeout result, are
     * treated as having no codes and give an empty string.
     */
    private String displayDTCs(String hex) {
        try {

            if (hex.length() > 8) {
                display(hex);
                return calculateDTCs(hex);
            }

        }
        catch (Exception e) {
            debug(e.getMessage());
        }
        return "";
    }

    /**
     * Decodes up to three trouble codes from fixed positions near the end of the reply. After
     * spaces are removed, code one comes from characters 18-21, code two from 14-17 and code three
     * from 10-13. Example: the pair "0133" gives category bits 00 (P), the next two bits 00 (0)
     * and the tail "133", so the result is P0133.
     */
    private String calculateDTCs(String value) {
        // Only the last 35 characters are kept so the offsets below count from the end of the
        // reply, whatever echo or header text comes before.
        String reply =  getLastNCharacters(value, 35);
        debug(value);
        reply = reply.replaceAll("\\s+", "");

        // Each tail starts one character into its two-byte code, skipping the first hex digit,
        // whose bits are split into the letter and the second digit.
        String tail1 = reply.substring(19, 22);
        String category1 = reply.substring(18, 20);
        category1 = decodeCategory(category1);
        String tail2 = reply.substring(15, 18);
        String category2 = reply.substring(14, 16);
        category2 = decodeCategory(category2);
        String tail3 = reply.substring(11, 14);
        String category3 = reply.substring(10, 12);
        category3 = decodeCategory(category3);

        // Bits 2-3 of the first byte form the code's second digit; for "D1", binary 11010001 gives
        // "01", which is 1.
        category1 += binaryToHex(hexToBinary(reply.substring(18, 20)).substring(2, 4));
        category2 += binaryToHex(hexToBinary(reply.substring(14, 16)).substring(2, 4));
        category3 += binaryToHex(hexToBinary(reply.substring(10, 12)).substring(2, 4));
        String msg = " ";

        // A code is dropped when its three-digit tail is 000; the letter and second digit are not
        // checked. The message keeps a leading space even when all three are dropped.
        if (!tail1.equals("000")) {
            msg = " " + category1 + tail1;
        }
        if (!tail2.equals("000")) {
            msg += " " + category2  + tail2;
        }
        if (!tail3.equals("000")) {
            msg += " " + category3 + tail3;
        }

        return msg;
    }

    /**
     * Maps the two high bits of a one-byte hex string to the code family: 00 P, 01 C, 10 B, 11 U.
     */
    private String decodeCategory(String value) {
        String data = hexToBinary(value);
        data = data.substring(0, 2);

        String msg = "";
        switch (data) {
            case "00":
                msg = "P";
                break;

            case "01":
                msg = "C";
                break;

            case "10":
                msg = "B";
                break;

            case "11":
                msg = "U";
                break;

            default:
                msg = "_";
                break;
        }
        return msg;
    }

    /**
     * BigInteger accepts any length of binary input; the output has no leading zeros, so "00"
     * gives "0" and "11" gives "3".
     */
    public static String binaryToHex(String binary) {
        BigInteger bigInt = new BigInteger(binary, 2);
        String hex = bigInt.toString(16);   // Convert to hexadecimal string
        return hex.toUpperCase();  // Return uppercase hex string
    }

    /**
     * Parses the hex text as an int and left-pads the binary form to 8 digits, so "05" becomes
     * "00000101". Values above FF produce longer strings that are not trimmed.
     */
    public static String hexToBinary(String hex) {
        int decimal = Integer.parseInt(hex, 16);
        String binary = Integer.toBinaryString(decimal);

        // Pad with leading zeros to get a 8-bit binary string
        int padLength = 8 - binary.length();
        // Callers slice fixed bit positions from this result, so the padding keeps bit 0 as the
        // byte's most significant bit.
        for (int i = 0; i < padLength; i++) {
            binary = "0" + binary;
        }

        return binary;
    }

    /**
     * Gives upper-case hex without padding, so 10 becomes "A" and 31 becomes "1F".
     */
    public static String decimalToHex(int value) {
        String hex = Integer.toHexString(value).toUpperCase();
        if (hex.length() == 0)
            hex = "0" + hex;
        return hex;
    }

    /**
     * Sends one command terminated by a carriage return and returns the reply text up to the
     * adapter's '>' prompt. The calling thread is blocked for at least the initial wait. Any
     * failure, including a null socket or a bad duration, returns the exception's message in place
     * of a reply.
     */
    private synchronized String executePID(String cmd, String duration) {
        try {
            OutputStream obdOutputStream = socket.getOutputStream();
            // An empty command becomes "0100", the supported-PIDs request.
            String command = cmd.isEmpty() ? "0100\r" : cmd + "\r";
            obdOutputStream.write(command.getBytes());
            obdOutputStream.flush();

            // The duration must be "wait,poll" in milliseconds; without a comma args[1] does not
            // exist and the exception message is returned.
            duration = duration.isEmpty() ? "1000,1000" : duration;
            String[] args = duration.split(",");

            String wait = args[0].trim();
            String poll = args[1].trim();

            // Gives the adapter time to answer before the first read.
            Thread.sleep(Integer.parseInt(wait));

            InputStream obdInputStream = socket.getInputStream();
            String reply = "";
            byte[] buffer = new byte[1024];

            // Spin loop to obtain the response with timeout.
            int maxAttempt = 0;
            // isResponseOK accepts everything, so this outer loop exits after its first pass; the
            // 50-attempt cap only matters if that check ever rejects a reply.
            while (true) {

                reply = "";
                int bytesRead = 0;
                StringBuilder result = new StringBuilder();

                long startTime = System.currentTimeMillis(); // Capture the start time
                // The read window lasts poll + 1 ms. When no bytes are waiting, the loop sleeps a
                // full poll interval, so with "1000,1000" it usually checks once or twice before
                // the window closes.
                while ((System.currentTimeMillis() - startTime) < (Float.parseFloat(poll) + 1)) {

                    if (obdInputStream.available() > 0) {
                        bytesRead = obdInputStream.read(buffer);
                        result.append(new String(buffer, 0, bytesRead));
                        // The prompt marks the end of a reply; if it never arrives, reply stays
                        // empty and an empty string is returned.
                        if (result.toString().contains(">")) {
                            reply = result.toString().trim();
                            break;
                        }
                    } else {
                        Thread.sleep(Integer.parseInt(poll));
                    }
                }

                if (isResponseOK(cmd, reply)) break;
                if (maxAttempt++ >= 50) {
                    break; // Give up after too many attempts
                }
            }

            return reply;
        } catch (Exception e) {
            return e.getMessage();
        }
    }

    private boolean isResponseOK(String cmd, String response) {
        // Every response is currently accepted
        return true;
    }

    private boolean hasBluetoothPermission_BAK() {
        return checkSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The BLUETOOTH_CONNECT runtime permission exists only from Android 12 (API 31), so older
     * versions are treated as granted.
     */
    private boolean hasBluetoothPermission() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for BLUETOOTH_CONNECT only; when it is granted, onRequestPermissionsResult creates the
     * screen again, so that onCreate connects.
     */
    private void requestBluetoothPermission() {
        requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_BLUETOOTH_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_BLUETOOTH_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            recreate();
        }
    }

    /**
     * Writes the AT setup commands in order, 200 ms apart, then drops their echoes and prompts, so
     * that the first command reads its own reply alone. A failed write stops the sequence at that
     * command.
     */
    private synchronized void initializeELM() {
        try {
            String[] commands = {"ATZ", "ATD", "ATD0", "ATE0", "ATL0", "ATH1", "ATSP0", "ATM0", "ATS0", "ATAT1", "ATAL", "ATST64", "ATDPN"};
            OutputStream obdOutputStream = socket.getOutputStream();

            // Send each command to the ELM327
            for (String command : commands) {
                try {
                    obdOutputStream.write((command + "\r").getBytes());
                    obdOutputStream.flush();
                    Thread.sleep(200);
                } catch (Exception e) {
                    debug(e.getMessage());
                    break;
                }
            }
            InputStream obdInputStream = socket.getInputStream();
            obdInputStream.skip(obdInputStream.available());
        }
        catch (Exception e) {
            debug(e.getMessage());
        }
    }

    /**
     * Sends 0100 and turns the 32-bit support mask into labels, bit i (most significant first)
     * giving PID i + 1. Example: a first byte of "BE", which is 10111110, adds "01", "03", "04",
     * "05", "06" and "07".
     */
    private void listSupportedPID() {
        try {
            String data = executePID("0100", "1000,1000");

            if (data.length() > 14) {
                debug(data);

                // Cuts off anything after the first prompt so the reply ends at the last slice
                // position.
                int endIndex = data.indexOf('>');
                if (endIndex != -1) {
                    data = data.substring(0, endIndex + 1).trim();
                }

                String[] strArray = new String[0];
                List<String> list = new ArrayList<>(Arrays.asList(strArray));

                // The last 20 characters are expected to hold "41 00 AA BB CC DD" with spaces,
                // which sets the offsets used below.
                data = getLastNCharacters(data, 20);
                String symbol = data.substring(0, 2);
                String   cmd    = data.substring(3, 5);

                if (symbol.equals("41") && cmd.equals("00")) {
                    data = data.substring(6, 17);
                    String binary = hexToBinary(data.substring(0, 2));
                    // Labels 1-8 get a literal "0" prefix, while labels 9-32 come from
                    // decimalToHex, so 9-15 are single characters.
                    for (int i = 0; i < 8; i++) { if (binary.substring(i, i+1).equals("1")) {list.add("0" + (i + 1));} }

                    binary = hexToBinary(data.substring(3, 5));
                    for (int i = 8; i < 16; i++) { if (binary.substring(i-8, (i-8)+1).equals("1")) {list.add(decimalToHex(i + 1));} }

                    binary = hexToBinary(data.substring(6, 8));
                    for (int i = 16; i < 24; i++) { if (binary.substring(i-16, (i-16)+1).equals("1")) {list.add(decimalToHex(i + 1));} }

                    binary = hexToBinary(data.substring(9, 11));
                    for (int i = 24; i < 32; i++) { if (binary.substring(i-24, (i-24)+1).equals("1")) {list.add(decimalToHex(i + 1));} }
                }

                String[] result = list.toArray(new String[0]);

            }
        }
        catch(Exception e) {
            debug(e.getMessage());
        }
    }

    private void initSupportedPID() {
    }

    /**
     * Parses an 010C reply as (256*A + B) / 4 using integer division. Example: A = 1A (26) and B =
     * F8 (248) give (6656 + 248) / 4 = 1726.
     */
    private void displayEngineSpeed(String cmd, String duration) {
        try {

            // 010C
            String data = executePID(cmd, duration);
            debug(data);
            // Find the index of ">"
            int endIndex = data.indexOf('>');
            // More than 13 characters plus a prompt are required before the fixed slicing below is
            // attempted.
            if (data.length() > 13 && endIndex != -1)
            {
                // Get the substring up to and including ">"
                data = data.substring(0, endIndex + 1).trim();

                // Expected form: 41 followed by the PID
                data = getLastNCharacters(data, 17);
                // Spaces are removed, so "41 0C 1A F8" becomes "410C1AF8" and the header and data
                // sit at fixed even offsets.
                String str = data.replaceAll("\\s+", "");
                String syn = str.substring(0, 2);
                String id = str.substring(2, 4);

                if (syn.equals("41") && id.equals("0C")) {
                    String hex1 = str.substring(4, 6);
                    String hex2 = str.substring(6, 8);

                    // Formula:  [256 * "A" + "B"] / 4

                    int decimal1 = Integer.parseInt(hex1, 16);
                    int decimal2 = Integer.parseInt(hex2, 16);

                    // Left shift operation to simulate multiplication and addition
                    int result = ((decimal1 << 8) + decimal2) / 4;

                    String strResult = String.valueOf(Math.round(result));
                }
            }
        }
        catch (Exception e) {
            debug(e.getMessage());
        }
    }

    /**
     * Parses an 010D reply, whose single data byte is the speed directly; for "41 0D 3C" that is
     * 60.
     */
    private void displaySpeed(String cmd, String duration) {
        try {

            // 010D
            String data = executePID(cmd, duration);
            if (data.length() > 11) {

                int endIndex = data.indexOf('>');
                if (endIndex != -1) {
                    data = data.substring(0, endIndex + 1).trim();
                    String lastChars = getLastNCharacters(data, 14);
                    debug(data);
                    String str = lastChars.replaceAll("\\s+", "");
                    // Offsets assume the last 14 characters, with spaces removed, start with the
                    // 41 0D header.
                    String syn = str.substring(0, 2);
                    String id = str.substring(2, 4);
                    if (syn.equals("41") && id.equals("0D")) {
                        String temp1 = str.substring(4, 6);

                        String strResult = Integer.toString(Integer.parseInt(temp1, 16));
                        Integer val = Integer.parseInt(strResult);
                    }
                }
            }

        }
        catch (Exception e) {
            debug(e.getMessage());
        }
    }

    /**
     * Shows the coolant reading from a 0105 reply in helloTextView; the UI update goes through
     * runOnUiThread so this can be called from any thread.
     */
    private void displayCoolantTemperature(String cmd, String duration) {
        try {
            // 0105
            String data = executePID(cmd, duration);

            TextView helloTextView  = findViewById(R.id.helloTextView);

            if (data.length() > 14) {
                String temperature = calculateCoolantTemperature(data);
                // A zero result, whether from the fallback or from a raw byte of 28 hex, leaves
                // the text unchanged.
                if (Integer.parseInt(temperature) != 0) {
                    runOnUiThread(() -> helloTextView.setText(temperature + " " + "\u00B0C"));
                }

            }
        }
        catch(Exception e) {
            debug(e.getMessage());
        }
    }

    /**
     * Returns the coolant value as text, or "0" when the socket is closed, no prompt is present or
     * the header does not match.
     */
    private String calculateCoolantTemperature(String data) {
        debug(data);
        if (data.trim().equals("socket closed")) return "0";

        // Find the index of ">"
        int endIndex = data.indexOf('>');
        if (endIndex != -1)
        {
            // Get the substring up to and including ">"
            data = data.substring(0, endIndex + 1).trim();

            // Expected form: "41 05 XX"
            data = getLastNCharacters(data, 14);

            // Here spaces are kept, so the header and data are read at positions 0, 3 and 6 of "41
            // 05 XX".
            String syn = data.substring(0, 2);
            String id = data.substring(3, 5);

            if (syn.equals("41") && id.equals("05")) {
                String temp1 = data.substring(6, 8);
                // The raw byte is offset by 40; for example 7B (123) gives 83.
                return Integer.toString((Integer.parseInt(temp1, 16)) - 40);
            }
        }
        return "0";
    }

    // Returns the last n characters of the input
    private static String getLastNCharacters(String input, int n) {
        // When n is larger than the input, the whole string is returned, so "abc" with n = 5 gives
        // "abc".
        int length = input.length();
        n = Math.min(n, length);
        return input.substring(length - n);
    }

    /**
     * Formats the current local time as year-month-day followed by a 24-hour clock time.
     */
    private String getSystemDateTime() {
        // Get the current date and time
        LocalDateTime currentDateTime = LocalDateTime.now();

        // Define a DateTimeFormatter to specify the desired format
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

        // Format the current date and time using the formatter
        String formattedDateTime = currentDateTime.format(formatter);

        return formattedDateTime;
    }

    /**
     * Shows short messages as toasts; posting through runOnUiThread lets the connection thread and
     * the command helpers call it directly.
     */
    private void debug(String msg) {
        runOnUiThread( ()-> Toast.makeText(this, msg, Toast.LENGTH_SHORT).show() );
    }

    /**
     * Replaces the result view's whole text, so only the last posted message stays visible.
     */
    private void display(String msg) {
        TextView resultTextView  = findViewById(R.id.resultTextView);
        runOnUiThread( ()-> resultTextView.setText(msg) );
    }

}
