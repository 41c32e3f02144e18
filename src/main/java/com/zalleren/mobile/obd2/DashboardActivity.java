/*
 * Connects to a paired Bluetooth serial adapter, sends it AT setup commands, then polls coolant
 * temperature, engine speed and vehicle speed in a loop on a background thread, with battery
 * voltage every tenth pass, and writes the decoded values into the dashboard's text views.
 * onCreate applies the stored language and theme, checks the adapter and the runtime permission,
 * and starts that thread. onDestroy clears the shared isMonitoring flag and closes the shared
 * socket to stop it. Every request goes through executePID, which writes a command line, waits,
 * and gathers text up to the '>' prompt. The display methods cut fixed-width slices from that
 * text, parse hex bytes and post UI updates with runOnUiThread, while a second path reads stored,
 * pending and permanent trouble codes and decodes their two-byte form into letter codes.
 */
package com.zalleren.mobile.obd2;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class DashboardActivity extends AppCompatActivity {
    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult; a
     * result with any other code is ignored there.
     */
    private static final int REQUEST_BLUETOOTH_PERMISSION = 1;
    private SharedPreferences sharedPreferences;

    /**
     * Written by the polling thread when it creates the connection and read on the main thread in
     * onDestroy, hence volatile; it stays null if no thread was started, and every executePID call
     * reads it directly.
     */
    volatile BluetoothSocket socket = null;
    /**
     * Stop flag shared with the polling thread: onCreate sets it before starting the thread, the
     * loop runs while it holds, and onDestroy clears it so the loop exits at the top of its next
     * pass.
     */
    private volatile boolean isMonitoring = false;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag is cleared before the socket is closed, so a read or write the polling thread
        // is blocked in fails instead of waiting, and the thread then finds the flag cleared when
        // its pass ends.
        isMonitoring = false;

        try {
            if (socket != null)
                socket.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the screen and starts the polling thread only when Bluetooth exists, is enabled, is
     * permitted and has at least one bonded device; each other case ends with a toast, a closed
     * screen, a permission request or nothing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        // Retrieve language and theme settings from SharedPreferences
        sharedPreferences = getSharedPreferences("MyPreferences", MODE_PRIVATE);
        // Both keys default to an empty string, which matches neither the Thai option nor "Light",
        // so until they are stored the layout's own labels and colors stay in place.
        String selectedLanguageString = sharedPreferences.getString("selected_language", "");
        String selectedTheme = sharedPreferences.getString("selected_theme", "");

        // Declare and initialize UI elements
        ScrollView mainDTCsId = findViewById(R.id.mainDTCsId);
        LinearLayout mainDTCsIdLayout = findViewById(R.id.mainDTCsIdLayout);
        TextView helloTextView = findViewById(R.id.helloTextView);
        TextView rpmTextView = findViewById(R.id.rpmTextView);
        TextView rpmValueTextView = findViewById(R.id.rpmValueTextView);
        TextView speedTextView = findViewById(R.id.speedTextView);
        TextView speedValueTextView = findViewById(R.id.speedValueTextView);
        TextView batteryTextView = findViewById(R.id.batteryTextView);
        TextView batteryValueTextView = findViewById(R.id.batteryValueTextView);
        TextView coolantTempTextView = findViewById(R.id.coolantTempTextView); // Reference to the TextView

        // Set text based on selected language
        if (selectedLanguageString.equals("ภาษาไทย")) {
            // Only the four caption labels change; the value views keep their layout text until
            // the polling thread fills them.
            coolantTempTextView.setText("อุณหภูมิน้ำหล่อเย็น");
            rpmTextView.setText("รอบเครื่อง");
            speedTextView.setText("ความเร็ว");
            batteryTextView.setText("แรงดันแบตเตอรี่");

        }

        // Apply theme based on selected theme
        if (selectedTheme.equals("Light")) {
            // Apply light theme
            mainDTCsId.setBackgroundColor(getResources().getColor(R.color.light_background_color));
            // Only the exact stored value "Light" recolors the views; any other theme value leaves
            // the layout colors untouched.
            mainDTCsIdLayout.setBackgroundColor(getResources().getColor(R.color.light_background_color));
            coolantTempTextView.setTextColor(getResources().getColor(R.color.light_text_color));
            helloTextView.setTextColor(getResources().getColor(R.color.light_text_color));
            rpmTextView.setTextColor(getResources().getColor(R.color.light_text_color));
            rpmValueTextView.setTextColor(getResources().getColor(R.color.light_text_color));
            speedTextView.setTextColor(getResources().getColor(R.color.light_text_color));
            speedValueTextView.setTextColor(getResources().getColor(R.color.light_text_color));
            batteryTextView.setTextColor(getResources().getColor(R.color.light_text_color));
            batteryValueTextView.setTextColor(getResources().getColor(R.color.light_text_color));
        }

        // Null on hardware without Bluetooth; that case only shows a toast and leaves the screen
        // open with no polling, while a disabled adapter closes the screen.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter == null) {
            Toast.makeText(this, "Bluetooth not supported on this device", Toast.LENGTH_SHORT).show();
        } else if (!bluetoothAdapter.isEnabled()) {
            if (selectedLanguageString.equals("ภาษาไทย")) {
                Toast.makeText(this, "กรุณาเปิด Bluetooth และทำการจับคู่อุปกรณ์ OBD2", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Please enable Bluetooth and pair with the OBDII device", Toast.LENGTH_SHORT).show();
            }
            finish(); // Close the activity
        } else if (!hasBluetoothPermission()) {
            // When permission is missing, this requests it and returns. Monitoring does not start
            // in this pass; onRequestPermissionsResult creates the screen again once it is granted.
            requestBluetoothPermission();
        } else {
            try {
                // Only already paired devices are returned, so the adapter has to be paired in the
                // system settings first; an empty set skips polling with no message. A
                // SecurityException from these calls is shown as a toast below.
                Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                // Uses the first bonded device that offers the serial port service, and the first
                // one the set returns only when none does.
                if (!pairedDevices.isEmpty()) {
                    BluetoothDevice device = pairedDevices.iterator().next();
                    for (BluetoothDevice paired : pairedDevices) {
                        // getUuids may return null, which this check treats as no match, so such a
                        // device is only used as the fallback first entry.
                        if (paired.getUuids() != null && Arrays.asList(paired.getUuids()).contains(ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB"))) {
                            device = paired;
                            break;
                        }
                    }
                    device.getName(); // device name
                    // Only the address crosses into the worker thread, where getRemoteDevice
                    // builds the device object again from it.
                    String deviceAddress = device.getAddress(); // MAC address

                    // Guards against a second polling thread on this instance; after recreate, the
                    // new instance has its own flag, and the old one was cleared in onDestroy.
                    if (!isMonitoring) {
                        isMonitoring = true; // Set monitoring flag to true
                        new Thread(() -> {
                            try {
                                // Establish socket connection
                                UUID uuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                                BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);
                                // An RFCOMM socket to the same service; connect on the next line
                                // blocks until the link is up or fails, which is why all of this
                                // runs on the worker thread.
                                socket = bluetoothDevice.createRfcommSocketToServiceRecord(uuid);
                                if (socket != null) {
                                    socket.connect();
                                    // Shows the socket's toString as a toast, as a sign that
                                    // connect returned.
                                    debug(socket + "");

                                    // Has to run before the first executePID, because its final
                                    // skip discards the setup replies so the first poll reads only
                                    // its own reply.
                                    initializeELM(); // Init preparation

                                    // Starting at 10 makes the first pass's increment reach 11, so
                                    // battery voltage is read on pass 1 and then on every tenth
                                    // pass (11, 21, ...) after the reset to 0.
                                    int auxiliary = 10;
                                    while (isMonitoring) {
                                        // Update coolant temperature, RPM and speed on every iteration
                                        displayCoolantTemperature("0105", "1900,200");
                                        Thread.sleep(100); // Delay between updates
                                        displayEngineSpeed("010C", "1900,200");
                                        Thread.sleep(100); // Delay between updates
                                        displaySpeed("010D", "1900,200");
                                        Thread.sleep(100); // Delay between updates

                                        auxiliary++;
                                        if (auxiliary >= 10) {
                                            // Update slower-changing value (battery voltage) only after 10 iterations
                                            displayBattery("ATRV", "1900,200");
                                            Thread.sleep(100); // Delay between updates
                                            auxiliary = 0; // Reset counter
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Only connect and the sleeps can reach this handler, since
                                // initializeELM and the display methods catch their own
                                // exceptions; a failed connect therefore ends polling for this
                                // screen with its message shown as a toast.
                                e.printStackTrace();
                                debug(e.getMessage());
                            }
                        }).start(); // Start the main loop in a separate thread
                    }
                }
            } catch (SecurityException e) {
                // Handle the exception
                Toast.makeText(this, "SecurityException: " + e.getMessage(), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Sends the PID typed in editText with the delay pair typed in editText2, such as "010C" and
     * "1000,200", and shows the raw reply text in resultTextView; an empty PID field sends 0100,
     * and an empty delay field means "0,0".
     */
    private void onSubmitButtonClick(View view) {

        EditText editText = findViewById(R.id.editText);
        EditText editText2 = findViewById(R.id.editText2);
        String pid = editText.getText().toString();
        String delayString = editText2.getText().toString();
        try {
            String pidResponse = executePID(pid, delayString);
            display(pidResponse);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Queries the three trouble-code modes in turn, 03 stored, 07 pending and 0A permanent, each
     * with a 2000 ms wait and 1000 ms polling, and shows them joined as "(S) ... (P) ... (C) ...";
     * a mode without a decodable reply leaves only its label.
     */
    private void onDTCsButtonClick(View view) {

        try {
            String dtcs_s = "(S) "+displayDTCs(executePID("03", "2000,1000"));
            String dtcs_p = " (P) "+displayDTCs(executePID("07", "2000,1000"));
            String dtcs_c = " (C) "+displayDTCs(executePID("0A", "2000,1000"));
            display(dtcs_s + dtcs_p + dtcs_c);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replies of 8 characters or fewer, such as the empty timeout result, give "" without
     * decoding; longer ones are first shown raw in resultTextView and then decoded, and any parse
     * failure inside calculateDTCs also gives "".
     */
    private String displayDTCs(String response) {
        try {
            if (response.length() > 8) {
                display(response);
                return calculateDTCs(response);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Decodes up to three two-byte codes from the end of the reply: the last 35 characters are
     * taken, all whitespace is removed, and the codes are read at fixed offsets in that compact
     * string, so the reply must keep the exact layout these offsets assume.
     */
    private String calculateDTCs(String response) {

        response = getLastNCharacters(response, 35);
        final String regex = "\\s+";
        response = response.replaceAll(regex, "");

        // The first code's bytes are characters 18-21: characters 18-19 form the byte whose top
        // two bits give the letter and next two bits the second digit, and 19-21 are copied as the
        // last three digits; the second code sits at 14-17 and the third at 10-13. A compact
        // string shorter than 22 characters throws here, and displayDTCs turns that into "".
        String dtc_code_1 = response.substring(19, 22);
        String category_code_1 = response.substring(18, 20);
        String category_1 = decodeCategory(category_code_1);

        String dtc_code_2 = response.substring(15, 18);
        String category_code_2 = response.substring(14, 16);
        String category_2 = decodeCategory(category_code_2);

        String dtc_code_3 = response.substring(11, 14);
        String category_code_3 = response.substring(10, 12);
        String category_3 = decodeCategory(category_code_3);

        // Worked example for the bytes "01 33": "01" is 00000001, bits 0-1 "00" give P through
        // decodeCategory, bits 2-3 "00" give the digit 0, and "133" is copied, so the code reads
        // P0133.
        category_code_1 = hexToBinary(category_code_1);
        category_code_1 = category_code_1.substring(2, 4);
        String category_running_1 = binaryToHex(category_code_1);

        category_code_2 = hexToBinary(category_code_2);
        category_code_2 = category_code_2.substring(2, 4);
        String category_running_2 = binaryToHex(category_code_2);

        category_code_3 = hexToBinary(category_code_3);
        category_code_3 = category_code_3.substring(2, 4);
        String category_running_3 = binaryToHex(category_code_3);

        String dtcs;
        // A slot whose last three digits are "000" is treated as empty and left out; when the
        // first slot is empty the result starts with a single space instead.
        if (!dtc_code_1.equals("000"))
            dtcs = " " + category_1 + category_running_1 + dtc_code_1;
        else
            dtcs = " ";
        if (!dtc_code_2.equals("000"))
            dtcs = dtcs + " " + category_2 + category_running_2 + dtc_code_2;
        if (!dtc_code_3.equals("000"))
            dtcs = dtcs + " " + category_3 + category_running_3 + dtc_code_3;

        return dtcs;
    }

    /**
     * Uses only the first two of the eight binary digits, the top two bits of the byte's first hex
     * digit, e.g. "C1" is 11000001 and gives U; for one-byte input the four cases cover every
     * value.
     */
    private String decodeCategory(String category_code) {

        category_code = hexToBinary(category_code);

        String category;
        category_code = category_code.substring(0, 2); // leftmost 2 binary digits
        switch (category_code) {
            case "00":
                category = "P"; // Powertrain (P)
                break;
            case "01":
                category = "C"; // Chassis (C)
                break;
            case "10":
                category = "B"; // Body (B)
                break;
            case "11":
                category = "U"; // Network communication (U)
                break;
            default:
                category = "_"; // Unknown category
                break;

        }
        return category;
    }

    /**
     * Used here on two-bit strings, so the result is a single digit 0-3, e.g. "10" gives "2";
     * leading zeros are dropped, and an empty or non-binary string throws NumberFormatException.
     */
    public static String binaryToHex(String binaryString) {
        // Parse the binary string to a BigInteger with base 2
        BigInteger bigInteger = new BigInteger(binaryString, 2);

        // Convert the BigInteger to a hexadecimal string
        String hexString = bigInteger.toString(16).toUpperCase();

        return hexString;
    }

    /**
     * Pads to at least eight digits, so "0A" becomes "00001010", while values above FF keep their
     * longer form; input that is not hex or exceeds the int range throws NumberFormatException.
     */
    public static String hexToBinary(String hexString) {
        // Parse the hexadecimal string to an int with base 16
        int decimalInteger = Integer.parseInt(hexString, 16);

        // Convert the int to a binary string
        String binaryString = Integer.toBinaryString(decimalInteger);

        // Ensure the binary string has 8 digits by adding leading zeros
        int numZerosToAdd = 8 - binaryString.length();
        for (int i = 0; i < numZerosToAdd; i++) {
            binaryString = "0" + binaryString;
        }

        return binaryString;
    }

    /**
     * Pads only single digits, e.g. 9 gives "09" and 26 gives "1A"; negative input gives the
     * eight-digit two's-complement form.
     */
    public static String decimalToHex(int decimalInteger) {
        // Convert decimal integer to hexadecimal string
        String hexString = Integer.toHexString(decimalInteger).toUpperCase();

        // Ensure hexadecimal string has at least two digits
        if (hexString.length() == 1) {
            hexString = "0" + hexString; // Add leading zero if needed
        }

        return hexString;
    }

    /**
     * Sends one command and returns the reply text up to and including the '>' prompt, trimmed.
     * delayString is "response,poll" in milliseconds: the thread sleeps response ms after writing,
     * then gathers input for poll+1 ms, sleeping poll ms whenever nothing is available.
     */
    private String executePID(String PID, String delayString) {

        String pidResponse = "";

        try {
            OutputStream outputStream = socket.getOutputStream();
            String cmd = PID;
            // The carriage return ends the command line for the adapter; an empty PID is replaced
            // by 0100.
            if (!cmd.isEmpty())
                cmd = cmd + "\r";
            else
                cmd = "0100\r"; // Default request: list of supported PIDs

            outputStream.write(cmd.getBytes());
            outputStream.flush();

            if (delayString.isEmpty())
                delayString = "0,0"; // Default delay

            // A delay value without a comma makes delays[1] throw, and non-numeric parts throw in
            // parseInt or parseFloat; both are caught below, so the caller receives the exception
            // message instead of a reply.
            String[] delays = delayString.split(",");
            String delayResponse = delays[0].trim();
            String delayPolling = delays[1].trim();
            Thread.sleep(Integer.parseInt(delayResponse)); // Response waiting delay

            InputStream inputStream = socket.getInputStream();
            // Bytes are turned into text chunk by chunk with the platform default charset, up to
            // 1024 bytes per read.
            byte[] buffer = new byte[1024];
            int bytesRead;
            StringBuilder responseBuilder;

            int noOfMaxLoop = 0;
            while (true) {
                // Each attempt starts from an empty result, so if the window closes without a '>'
                // the attempt gives "" even when partial text had arrived.
                pidResponse = "";
                responseBuilder = new StringBuilder();
                long startTime = System.currentTimeMillis();
                float timeout = Float.parseFloat(delayPolling) + 1;

                // With a poll of 0, as in the "0,0" default, the window is 1 ms and the
                // empty-input branch sleeps 0 ms, so the loop checks available repeatedly for
                // about a millisecond.
                while ((System.currentTimeMillis() - startTime) < (timeout)) {
                    // Check if there is data available to read
                    if (inputStream.available() > 0) {
                        bytesRead = inputStream.read(buffer);
                        String data = new String(buffer, 0, bytesRead);
                        responseBuilder.append(data);
                        String builderToString = responseBuilder.toString();

                        // Check if we've received the entire response (ending with '>')
                        if (builderToString.contains(">")) {
                            pidResponse = builderToString.trim();
                            break;
                        }
                    } else {
                        // Nothing to read yet, wait before checking again
                        Thread.sleep(Integer.parseInt(delayPolling)); // Polling delay
                    }
                }

                // Further attempts only read again and never resend the command; the counter check
                // sees 0 through 49 without breaking and stops on the 51st rejected reply.
                if (isResponseOK(PID, pidResponse)) {
                    break;
                } else {
                    if (noOfMaxLoop++ >= 50) {
                        break; // Avoid infinite loop
                    }
                }
            }

        } catch (Exception e) {
            // Any failure, including a null or closed socket, returns the exception's message in
            // place of reply text, so the parsing callers have to cope with text that is not a
            // reply.
            pidResponse = e.getMessage();
        }
        return pidResponse;
    }

    private boolean isResponseOK(String txCommand, String originalResponse) {
        return true;
    }

    private boolean hasBluetoothPermission_BAK() {
        return checkSelfPermission(Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasBluetoothPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // On Android 12 and higher, BLUETOOTH_CONNECT must be granted at runtime
            return checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
        } else {
            // Lower versions need no runtime Bluetooth permission
            return true;
        }
    }

    /**
     * Only reached on API 31 and above, because hasBluetoothPermission returns true below that
     * level, where BLUETOOTH_CONNECT is not a runtime permission.
     */
    private void requestBluetoothPermission() {
        requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_BLUETOOTH_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // A denial, or a cancelled dialog with empty grantResults, leaves the screen as it is,
        // without polling.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Once granted, the screen is created again and starts monitoring
        if (requestCode == REQUEST_BLUETOOTH_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // recreate runs onDestroy on this instance, clearing its flag, and onCreate on a new
            // one, which now passes the permission check.
            recreate();
        }
    }

    /**
     * Sends the setup commands, then drops their replies, including the ATZ banner, so that the
     * first executePID read gets its own reply alone. The fixed 200 ms pause is the only pacing.
     * A write failure stops the rest of the sequence.
     */
    private void initializeELM() {
        try {
            // List of AT commands
            String[] commands = {
                    "ATZ",          // Reset the OBD-II adapter to its default settings
                    "ATE0",         // Turn off command echo (reduces data noise)
                    "ATS1",         // Enable spaces in OBD-II response (better readability)
                    "ATH1",         // Enable headers in OBD-II response (identify data source)
                    "ATSP0",        // Set the protocol to auto-detect (finds suitable communication protocol)
                    "ATST64",       // Set the response timeout
                    "ATAT1",        // Enable adaptive timing (mode 1)
                    "ATAL"          // Allow long messages
            };

            // Get the output stream from the socket
            OutputStream outputStream = socket.getOutputStream();
            // Send each command to the ELM device
            for (String command : commands) {
                try {
                    // Send the command with "\r" (carriage return) to indicate the end of the command
                    outputStream.write((command + "\r").getBytes());
                    outputStream.flush(); // Ensure the command is sent immediately

                    // Wait for the device to process the command before sending the next one
                    Thread.sleep(200);
                } catch (Exception e) {
                    e.printStackTrace();
                    break;
                }
            }
            InputStream inputStream = socket.getInputStream();
            inputStream.skip(inputStream.available());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void listSupportedPID() {

        try {
            String pidResponse = executePID("0100", "1000,1000");
            // Expects "41 00 AA BB CC DD" in the last 20 characters. Bit i of the 32-bit mask
            // marks PID i+1 as supported. The result array is not used anywhere.
            if (pidResponse.length() > 14) {
                int promptIndex = pidResponse.indexOf('>');
                if (promptIndex != -1) {
                    pidResponse = pidResponse.substring(0, promptIndex + 1).trim();
                }
                String[] supported_pid = {};
                ArrayList<String> lstPID = new ArrayList<>(Arrays.asList(supported_pid));

                pidResponse = getLastNCharacters(pidResponse, 20);
                if ((pidResponse.substring(0, 2).equals("41")) && (pidResponse.substring(3, 5).equals("00"))) {

                    String hex_41_Binary = hexToBinary(pidResponse.substring(6, 8));

                    for (int i = 0; i < 8; i++) {
                        if (hex_41_Binary.substring(i, i + 1).equals("1")) {
                            lstPID.add("0" + String.valueOf(i + 1));
                        }
                    }

                    hex_41_Binary = hexToBinary(pidResponse.substring(9, 11));
                    for (int i = 8; i < 16; i++) {
                        if (hex_41_Binary.substring(i - 8, ((i - 8) + 1)).equals("1")) {
                            lstPID.add(decimalToHex(i + 1));
                        }
                    }

                    hex_41_Binary = hexToBinary(pidResponse.substring(12, 14));
                    for (int i = 16; i < 24; i++) {
                        if (hex_41_Binary.substring(i - 16, ((i - 16) + 1)).equals("1")) {
                            lstPID.add(decimalToHex(i + 1));
                        }
                    }

                    hex_41_Binary = hexToBinary(pidResponse.substring(15, 17));
                    for (int i = 24; i < 32; i++) {
                        if (hex_41_Binary.substring(i - 24, ((i - 24) + 1)).equals("1")) {
                            lstPID.add(decimalToHex(i + 1));
                        }
                    }
                }

                String[] strArray = lstPID.toArray(new String[0]);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads engine speed: the reply is cut to the text up to '>', its last 17 characters are taken
     * and whitespace removed, and the result must begin with "410C" followed by the two data bytes
     * A and B.
     */
    private void displayEngineSpeed(String PID, String delayString) {
        try {
            String pidResponse = executePID(PID, delayString);
            if (pidResponse != null && pidResponse.length() >= 3) {
                // For a reply starting with the header "7E8", the prefix adds six characters and
                // the "0 " before the prompt shifts the tail window by two: "7E8 04 41 0C 1A
                // F8\r\r>" becomes "... 41 0C 1A F8\r\r0 >", whose last 17 characters compact to
                // "410C1AF80>".
                if (pidResponse.substring(0, 3).equalsIgnoreCase("7E8"))
                    pidResponse = "00 00 " + pidResponse.replace(">", "0 >");
            }
            int promptIndex = pidResponse.indexOf('>');
            // Needs more than 13 characters and a prompt; otherwise, as with a timeout "" or an
            // exception message without '>', the view keeps its previous value.
            if ((pidResponse.length() > 13) && (promptIndex != -1)) {

                // Key element N1 : 0C
                // Tx: PID = 0C Get engine speed
                // Rx: 41 0C A B = Engine speed is ((256*A)+B)/4, units are rpm
                // Example: 41 0C 22 89 -> Engine speed is (0x22*256+0x89)/4 = 8841/4 = 2210 rpm

                String reply = pidResponse.substring(0, promptIndex + 1).trim();
                reply = getLastNCharacters(reply, 17);
                final String regex = "\\s+";
                reply = reply.replaceAll(regex, "");
                if ((reply.substring(0, 2).equals("41")) && (reply.substring(2, 4).equals("0C"))) {
                    String val_N1 = reply.substring(4, 6); // A
                    String val_N2 = reply.substring(6, 8); // B
                    // Convert the valueN1+valueN2 ถึง (256*A)+B)/4 = ((256*n1)+n2)/4
                    int valueN1 = Integer.parseInt(val_N1, 16);  // Convert the hexadecimal calN1 to decimal
                    int valueN2 = Integer.parseInt(val_N2, 16);  // Convert the hexadecimal calN2 to decimal
                    // Integer division truncates: for A=0x1A and B=0xF8, (26*256+248)/4 = 6904/4 =
                    // 1726 rpm.
                    int rpm = ((256 * valueN1) + valueN2) / 4;

                    String text = String.valueOf(rpm);
                    // A zero reading is not shown, so the view keeps its previous value.
                    if (rpm != 0) {

                        TextView rpmValueTextView = findViewById(R.id.rpmValueTextView);
                        // The view is looked up on the worker thread, but setText is posted to the
                        // main thread.
                        runOnUiThread(() -> rpmValueTextView.setText(text));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void displayEngineSpeed_NEW(String PID, String delayString) {

        try {
            String pidResponse = executePID(PID, delayString);
            Map<String, Object> map = parseObdResponse(pidResponse);
            String text = String.valueOf(map.get("RPM"));

            TextView rpmValueTextView = findViewById(R.id.rpmValueTextView);
            runOnUiThread(() -> rpmValueTextView.setText(text));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same slicing as displayEngineSpeed with a 14-character tail and one data byte: "7E8 03 41 0D
     * 3C\r\r>" becomes "... 41 0D 3C\r\r0 >", whose tail compacts to "410D3C0>", giving 0x3C = 60
     * km/h.
     */
    private void displaySpeed(String PID, String delayString) {
        try {
            String pidResponse = executePID(PID, delayString);
            if (pidResponse != null && pidResponse.length() >= 3) {
                if (pidResponse.substring(0, 3).equalsIgnoreCase("7E8"))
                    pidResponse = "00 00 " + pidResponse.replace(">", "0 >");
            }
            // Replies of 11 characters or fewer, or without a prompt, leave the speed view
            // unchanged.
            if (pidResponse.length() > 11) {

                int promptIndex = pidResponse.indexOf('>');
                if (promptIndex != -1) {

                    // Key element N1 : 0D Get vehicle speed
                    // Tx: PID = 0D Get vehicle speed
                    // Rx: 41 0D A = Vehicle speed is A, unit is km/h

                    String reply = pidResponse.substring(0, promptIndex + 1).trim();
                    reply = getLastNCharacters(reply, 14);
                    final String regex = "\\s+";
                    reply = reply.replaceAll(regex, "");

                    if ((reply.substring(0, 2).equals("41")) && (reply.substring(2, 4).equals("0D"))) {
                        // One hex byte gives 0 to 255, and the decimal string is shown as it is,
                        // without a unit.
                        String vehicleSpeed = "" + Integer.parseInt(reply.substring(4, 6), 16);
                        int iVehicleSpeed = Integer.parseInt(vehicleSpeed);
                        if (iVehicleSpeed >= 0) {

                            TextView speedValueTextView = findViewById(R.id.speedValueTextView);
                            runOnUiThread(() -> speedValueTextView.setText(vehicleSpeed));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void displaySpeed_NEW(String PID, String delayString) {
        try {
            String pidResponse = executePID(PID, delayString);
            Map<String, Object> map = parseObdResponse(pidResponse);
            String text = String.valueOf(map.get("Speed"));

            TextView speedValueTextView = findViewById(R.id.speedValueTextView);
            runOnUiThread(() -> speedValueTextView.setText(text));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses two decoders: replies longer than 14 characters are read from their 14-character tail,
     * shorter ones from their first 9 characters, each expecting "41 05 A" with single spaces. A
     * result of "0" means no valid reading and updates nothing, so a real 0 °C (byte 0x28) is not
     * shown either.
     */
    private void displayCoolantTemperature(String PID, String delayString) {

        try {
            String pidResponse = executePID(PID, delayString);
            if (pidResponse != null && pidResponse.length() >= 3) {
                if (pidResponse.substring(0, 3).equalsIgnoreCase("7E8"))
                    pidResponse = "00 00 " + pidResponse.replace(">", "0 >");
            }

            // helloTextView is the view that receives the temperature value and its color.
            final TextView helloTextView = findViewById(R.id.helloTextView);
            final TextView coolantTempTextView = findViewById(R.id.coolantTempTextView); // Reference to the TextView

            if (pidResponse.length() > 14) {
                String text = calculateCoolantTemperature(pidResponse);
                if (Integer.parseInt(text) != 0) {
                    // Trigger ToneGenerator if coolant temperature exceeds 100

                    final int temperature = Integer.parseInt(text);
                    runOnUiThread(() -> {

                        // Update UI elements here
                        String fullText = text + " " + (char) 0x00B0 + "C";
                        helloTextView.setText(fullText);
                        // Bands: above 100 °C red plus a 500 ms alarm tone, repeated on every pass
                        // while the value stays there; 91 to 100 yellow; up to 90 green. E.g. byte
                        // 0x7B gives 123 - 40 = 83, shown as "83 °C" in green.
                        if (temperature > 100) {
                            helloTextView.setTextColor(Color.RED);
                            // A new ToneGenerator is created on each alarm and released once its
                            // tone has played.
                            ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
                            toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 500); // 500 ms duration
                            helloTextView.postDelayed(toneGenerator::release, 500);
                        }
                        else if (temperature > 90)
                            helloTextView.setTextColor(Color.YELLOW);
                        else
                            helloTextView.setTextColor(Color.GREEN);
                    });
                }
            } else {
                // Short replies take this branch, e.g. "41 05 7B\r\r>" of 11 characters, whose
                // first nine characters "41 05 7B\r" give 0x7B - 40 = 83.
                String text = calculateCoolantTemperatureEx(pidResponse);
                if (Integer.parseInt(text) != 0) {
                    // Trigger ToneGenerator if coolant temperature exceeds 100

                    final int temperature = Integer.parseInt(text);
                    runOnUiThread(() -> {

                        // Update UI elements here
                        String fullText = text.trim() + " " + (char) 0x00B0 + "C";
                        helloTextView.setText(fullText);
                        if (temperature > 100) {
                            helloTextView.setTextColor(Color.RED);
                            ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
                            toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 500); // 500 ms duration
                            helloTextView.postDelayed(toneGenerator::release, 500);
                        }
                        else if (temperature > 90)
                            helloTextView.setTextColor(Color.YELLOW);
                        else
                            helloTextView.setTextColor(Color.GREEN);
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void displayCoolantTemperature_NEW(String PID, String delayString) {

        try {
            String pidResponse = executePID(PID, delayString);
            final TextView helloTextView = findViewById(R.id.helloTextView);
            Map<String, Object> map = parseObdResponse(pidResponse);
            String text = String.valueOf(map.get("CoolantTemp"));

            if (Integer.parseInt(text) != 0) {
                // Trigger ToneGenerator if coolant temperature exceeds 100

                final int temperature = Integer.parseInt(text);
                runOnUiThread(() -> {

                    // Update UI elements here
                    String fullText = text + " " + (char) 0x00B0 + "C";
                    helloTextView.setText(fullText);
                    if (temperature > 100) {
                        helloTextView.setTextColor(Color.RED);
                        ToneGenerator toneGenerator = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
                        toneGenerator.startTone(ToneGenerator.TONE_CDMA_ALERT_CALL_GUARD, 500); // 500 ms duration
                        helloTextView.postDelayed(toneGenerator::release, 500);
                    }
                    else if (temperature > 90)
                        helloTextView.setTextColor(Color.YELLOW);
                    else
                        helloTextView.setTextColor(Color.GREEN);
                });
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The 14-character tail keeps its spaces, so "41" must sit at index 0, "05" at 3-4 and the
     * data byte at 6-7, or "0" is returned; a tail shorter than eight characters throws, which
     * displayCoolantTemperature catches. The "socket closed" check turns that exception message
     * into "0" before any parsing.
     */
    private String calculateCoolantTemperature(String pidResponse) {

        if(pidResponse.trim().equals("socket closed"))
            return "0";

        String decTemperature = "0";
        int promptIndex = pidResponse.indexOf('>');
        if (promptIndex != -1) {

            // Key element to the real working answer is '05'
            // Rx: 41 05 A = Coolant temperature is A minus 40 degrees celsius

            String reply = pidResponse.substring(0, promptIndex + 1).trim();
            reply = getLastNCharacters(reply, 14);
            if ((reply.substring(0, 2).equals("41")) && (reply.substring(3, 5).equals("05"))) {
                decTemperature = Integer.toString(Integer.parseInt(reply.substring(6, 8), 16) - 40);
            }
        }
        return decTemperature;
    }

    /**
     * Nine characters cover "41 05 7B" plus one more; anything else at those positions gives "0",
     * and a reply shorter than eight characters makes substring throw, caught by the caller.
     */
    private String calculateCoolantTemperatureEx(String pidResponse) {

        if(pidResponse.trim().equals("socket closed"))
            return "0";

        int promptIndex = pidResponse.indexOf('>');
        if (promptIndex != -1) {

            // Key element to the real working answer is '05'
            // Rx: 41 05 A = Coolant temperature is A minus 40 degrees celsius

            String reply = pidResponse.substring(0, promptIndex + 1).trim();
            reply = getFirstNCharacters(reply, 9);

            if ((reply.substring(0, 2).equals("41")) && (reply.substring(3, 5).equals("05"))) {
                return Integer.toString(Integer.parseInt(reply.substring(6, 8), 16) - 40);
            } else
                return "0";
        }
        return "0";
    }

    /**
     * Returns the whole string when it is shorter than the count, e.g. ("abc", 5) gives "abc",
     * while ("41 0C 1A", 5) gives "0C 1A"; a null string throws.
     */
    private static String getLastNCharacters(String originalString, int numberOfCharacters) {
        int length = originalString.length();
        int startIndex = Math.max(length - numberOfCharacters, 0);

        return originalString.substring(startIndex);
    }

    /**
     * Null or empty input gives "", and a count beyond the length gives the whole string, e.g.
     * ("41 05", 9) gives "41 05".
     */
    private static String getFirstNCharacters(String originalString, int numberOfCharacters) {
        if (originalString == null || originalString.isEmpty()) {
            return "";
        }
        int length = originalString.length();
        int endIndex = Math.min(numberOfCharacters, length);

        return originalString.substring(0, endIndex);
    }

    /**
     * Shows the ATRV reply with the prompt removed, e.g. "12.6V\r\r>" becomes "12.6V"; nothing is
     * parsed, so a timeout empties the view and a failure shows the exception message.
     */
    private void displayBattery(String PID, String delayString) {
        try {
            String pidResponse = executePID(PID, delayString);
            pidResponse = pidResponse.replace(">", "").trim();

            final TextView batteryValueTextView = findViewById(R.id.batteryValueTextView); // Get a reference to the TextView
            String voltageText = pidResponse;
            runOnUiThread(() -> batteryValueTextView.setText(voltageText));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void displayBattery_NEW(String PID, String delayString) {
        try {
            String pidResponse = executePID(PID, delayString);
            pidResponse = pidResponse.replace(">", "");
            pidResponse = pidResponse.trim();

            // Get a reference to the TextView
            final TextView batteryValueTextView = findViewById(R.id.batteryValueTextView);
            double voltage = Double.parseDouble(pidResponse.replace("V", "").trim());

            // Set the text on the UI thread
            String voltageText = pidResponse;
            runOnUiThread(() -> {
                batteryValueTextView.setText(voltageText);
                if (voltage < 11.5) {
                    batteryValueTextView.setTextColor(Color.RED);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private String getSystemDateTime() {
        LocalDateTime now = LocalDateTime.now();

        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        String formattedTime = now.format(formatter);

        return formattedTime;
    }

    /**
     * Posts a short toast from any thread; the polling thread uses it for connection feedback.
     */
    private void debug(String text) {
        runOnUiThread(() -> Toast.makeText(DashboardActivity.this, text, Toast.LENGTH_SHORT).show());
    }

    /**
     * The view is looked up on the calling thread; only setText is posted to the main thread.
     */
    private void display(String text) {
        final TextView textView = findViewById(R.id.resultTextView); // Get a reference to the TextView
        runOnUiThread(() -> textView.setText(text));
    }

    private void initSupportedPID() {
    }

    /**
     * Scans the tokens for a "41" mode 01 marker and decodes the PID after it: 0C as (256A+B)/4
     * from two bytes, 0D as one byte, 05 as one byte minus 40. Later matches overwrite earlier
     * ones, unknown PIDs and parse errors are skipped, and a key is absent when nothing for it
     * decodes.
     */
    public static Map<String, Object> parseObdResponse(String hexResponse) {

        List<String> tokens = tokenize(hexResponse);
        Map<String, Object> data = new HashMap<>();

        // The bound size-2 keeps tokens i+1 and i+2 in range; only 0C checks for a fourth token.
        // E.g. "7E8 03 41 0D 3C >" tokenizes to [03, 41, 0D, 3C] because the three-character
        // header is dropped, and yields Speed=60.
        for (int i = 0; i < tokens.size() - 2; i++) {
            if (tokens.get(i).equals("41")) {  // Mode 1 Response
                String pid = tokens.get(i + 1);
                try {
                    switch (pid) {
                        case "0C":  // Engine RPM
                            if (i + 3 < tokens.size()) {
                                int A = Integer.parseInt(tokens.get(i + 2), 16);
                                int B = Integer.parseInt(tokens.get(i + 3), 16);
                                data.put("RPM", ((256 * A) + B) / 4);
                            }
                            break;

                        case "0D":  // Vehicle Speed
                            data.put("Speed", Integer.parseInt(tokens.get(i + 2), 16) );
                            break;

                        case "05":  // Engine Coolant Temp
                            data.put("CoolantTemp", Integer.parseInt(tokens.get(i + 2), 16) - 40);
                            break;
                    }
                } catch (Exception ignored) {}
            }
        }
        return data;
    }

    /**
     * Removes CR, LF and '>', upper-cases and trims; if any space remains, only two-character
     * tokens are kept, otherwise the text is cut into pairs and a trailing odd character is
     * dropped, e.g. "410c1af8>" gives [41, 0C, 1A, F8].
     */
    private static List<String> tokenize(String hexResponse) {
        String clean = hexResponse
                .replaceAll("[\\r\\n>]", "")
                .toUpperCase()
                .trim();

        List<String> tokens = new ArrayList<>();
        if (clean.contains(" ")) {
            for (String byteStr : clean.split("\\s+")) {
                if (byteStr.length() == 2) tokens.add(byteStr);
            }
        } else {
            for (int i = 0; i < clean.length() - 1; i += 2) {
                tokens.add(clean.substring(i, i + 2));
            }
        }
        return tokens;
    }

}
