/*
 * Connects to the first bonded Bluetooth device that offers the serial port over RFCOMM, sends a
 * setup sequence of AT commands, and then lets the user read or clear diagnostic trouble codes
 * with OBD-II mode requests. onCreate applies the saved language and theme, then starts a
 * background thread that opens the socket and runs initializeELM. Later, the buttons reuse that
 * shared socket from threads of their own through executePID, which writes one request and
 * collects reply text until the '>' prompt shows up. The scan path passes each raw reply through
 * displayDTCs and calculateDTCs, which slice fixed character offsets and turn category bits into
 * letter-prefixed codes. display and debug post the results back to the UI thread, so either
 * thread can call them.
 */
package com.zalleren.mobile.obd2;

import android.Manifest;
import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.ParcelUuid;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Set;
import java.util.UUID;

@SuppressLint("MissingPermission")
@RequiresApi(api = Build.VERSION_CODES.O)
public class DTCsActivity extends AppCompatActivity {
    /**
     * Shared between the connection thread, which assigns it, and the button threads that write
     * and read through it. It stays null until that assignment runs, so a button pressed
     * earlier reaches executePID without a socket and gets the caught exception's message back as
     * its result.
     */
    volatile BluetoothSocket socket = null;
    private SharedPreferences sharedPreferences;
    /**
     * Request code passed to requestPermissions, so a permission result for this request carries
     * the value 1.
     */
    private static final int REQUEST_BLUETOOTH_PERMISSION = 1;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Closing the socket ends the RFCOMM link; any exception here, including a null socket
        // when no connection was started, is swallowed so teardown continues.
        try {
            socket.close();
        } catch (Exception e) {}
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dtcs);
        // When no language or theme has been stored, neither the Thai branch nor the Light branch
        // below runs, so the layout's own texts and colours stay.
        sharedPreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE);
        String selectedLanguage = sharedPreferences.getString("selected_language", "");
        String selectedTheme = sharedPreferences.getString("selected_theme", "");


        final ScrollView mainDTCsIdScrollView = findViewById(R.id.mainDTCsId);
        final LinearLayout mainDTCsIdLinearLayout = findViewById(R.id.mainDTCsIdLayout);
        final Button submitButton = findViewById(R.id.submitButton);
        final Button dtcsButton = findViewById(R.id.dtcsButton);
        final TextView helloTextView = findViewById(R.id.helloTextView);
        // Only this exact language value switches the title and both buttons to Thai text; any
        // other value leaves the layout's text.
        if (selectedLanguage.equals("ภาษาไทย")) {
            helloTextView.setText("วิเคราะห์ปัญหารถยนต์");
            submitButton.setText("ลบโค้ด");
            dtcsButton.setText("สแกน");
        }

        // The Light theme sets light background and text colours, and inverts them for the two
        // buttons so their text uses the background colour on a text-coloured fill.
        if (selectedTheme.equals("Light")) {
            final TextView resultTextView = findViewById(R.id.resultTextView);
            mainDTCsIdScrollView.setBackgroundColor(getResources().getColor(R.color.light_background_color));
            mainDTCsIdLinearLayout.setBackgroundColor(getResources().getColor(R.color.light_background_color));
            helloTextView.setTextColor(getResources().getColor(R.color.light_text_color));
            resultTextView.setTextColor(getResources().getColor(R.color.light_text_color));

            submitButton.setTextColor(getResources().getColor(R.color.light_background_color));
            submitButton.setBackgroundColor(getResources().getColor(R.color.light_text_color));

            dtcsButton.setTextColor(getResources().getColor(R.color.light_background_color));
            dtcsButton.setBackgroundColor(getResources().getColor(R.color.light_text_color));
        }

        final BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // A missing adapter only shows a toast; the activity stays open, the button listeners
        // below are still attached, and no socket is ever created.
        if (bluetoothAdapter == null) {
            // ถ้าไม่พบอุปกรณ์ Bluetooth
            Toast.makeText(this, "Bluetooth not supported on this device", Toast.LENGTH_SHORT).show();
        } else if (!bluetoothAdapter.isEnabled()) {
            // ถ้า Bluetooth ยังไม่ถูกเปิดใช้งาน
            if (selectedLanguage.equals("ภาษาไทย")) {
                Toast.makeText(this, "กรุณาเปิด Bluetooth และทำการจับคู่อุปกรณ์ OBD2", Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, "Please enable Bluetooth and pair with the OBDII device", Toast.LENGTH_SHORT).show();
            }
            // finish() closes the screen, but onCreate still runs to the end and attaches the
            // listeners.
            finish();
        } else {
            // Bluetooth ถูกเปิดใช้งานแล้ว

            // ตรวจสอบว่ามีการให้สิทธิ์การใช้งาน Bluetooth หรือยัง
            if (hasBluetoothPermission()) {
                try {
                    // ใช้อุปกรณ์ Bluetooth ตัวแรกที่จับคู่ไว้
                    Set<BluetoothDevice> pairedDevices = bluetoothAdapter.getBondedDevices();
                    // With no bonded devices nothing is connected and no message is shown.
                    if (!pairedDevices.isEmpty()) {
                        // The set promises no order, so the first device that offers the serial
                        // port service is used, and the first one yielded only when none does.
                        BluetoothDevice device = pairedDevices.iterator().next();
                        for (BluetoothDevice paired : pairedDevices) {
                            if (paired.getUuids() != null && Arrays.asList(paired.getUuids()).contains(ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB"))) {
                                device = paired;
                                break;
                            }
                        }
                        String deviceName = device.getName();
                        String macAddress = device.getAddress(); // MAC address
                        // connect() blocks, so the whole connection runs on a new thread; its
                        // failures are only printed, leaving socket null or unconnected.
                        new Thread(() -> {
                            try {

                                // Fixed service UUID used to look up the RFCOMM service record on
                                // the remote device.
                                UUID MY_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
                                BluetoothDevice obdii = bluetoothAdapter.getRemoteDevice(macAddress);
                                // The field is assigned before connect, so a button's thread may
                                // see a socket that is not yet connected.
                                socket = obdii.createRfcommSocketToServiceRecord(MY_UUID);
                                if (socket != null) {
                                    try {
                                        socket.connect();
                                        // Shows the socket's string form as a toast; debug posts
                                        // it to the UI thread.
                                        debug(socket+"");
                                        // The setup commands are written on this same background
                                        // thread and take at least 2.6 s (13 commands × 200 ms).
                                        initializeELM();
                                        Thread.sleep(1000);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }).start();
                    }
                } catch (SecurityException e) {
                    // Only getBondedDevices and starting the thread run inside this try, so
                    // exceptions thrown inside the thread never reach these catches.
                    Toast.makeText(this, "SecurityException: " + e.getMessage(), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else {
                // ถ้ายังไม่มีสิทธิ์ ร้องขอสิทธิ์
                requestBluetoothPermission();
            }
        }

        // Clearing codes goes through a confirmation dialog first; only its positive button
        // reaches onSubmitButtonClick.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                showConfirmationDialog(view);
            }
        }); // End submitButton

        // onDTCsButtonClick runs on a thread of its own, so the UI thread is free while its three
        // executePID calls sleep and read.
        dtcsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                new Thread(() -> onDTCsButtonClick(view)).start();
            }
        }); // End dtcsButton
    }

    private void showConfirmationDialog(View view) {
        // Preferences are reloaded and the field reassigned, so a language saved since onCreate is
        // used for the dialog texts.
        String selectedLanguage = (sharedPreferences = getSharedPreferences("MyPreferences", Context.MODE_PRIVATE)).getString("selected_language", "");
        String buttonName = selectedLanguage.equals("ภาษาไทย") ? "ยืนยัน" : "Yes";
        String negBtn = selectedLanguage.equals("ภาษาไทย") ? "ยกเลิก" : "No";
        String title = selectedLanguage.equals("ภาษาไทย") ? "การยืนยัน" : "Confirmation";
        String explan = selectedLanguage.equals("ภาษาไทย") ? "กรุณายืนยันการลบโค้ด?" : "Are you sure you want to submit?";

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title);
        builder.setMessage(explan);
        builder.setPositiveButton(buttonName, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                new Thread(() -> onSubmitButtonClick(view)).start();
            }
        });
        // The negative button does nothing beyond the dialog's own dismissal.
        builder.setNegativeButton(negBtn, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // ผู้ใช้ต้องการยกเลิก
            }
        });
        builder.show();
    }



    private void onSubmitButtonClick(View view) {
        try {
            // In OBD-II, mode 04 asks the ECU to clear stored trouble codes; whatever string
            // executePID returns is shown as it is.
            final String txCommand = "04";
            final String timeOut = "2000,1000";
            display(executePID(txCommand,timeOut));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes each AT command ending in a carriage return and waits 200 ms between them, then drops
     * the adapter's replies, so that the first request reads its own reply alone.
     */
    private synchronized void initializeELM() {
        try {
            String[] elmCommands = {
                    "ATZ" //reset
                    ,"ATD"
                    ,"ATD0"
                    , "ATE0"
                    , "ATL0"
                    ,"ATH1" //Headers H:0 Off H:1 On
                    ,"ATSP0"
                    ,"ATM0" //Memory Off
                    ,"ATS0" //Printing of spaces Off
                    ,"ATAT1" //Adaptive timing 0:off 1:on 2:aggressive
                    ,"ATAL"
                    , "ATST64"
                    , "ATDPN"
            };




            try {
                // A null or unconnected socket throws here, and the catch below only prints it, so
                // the sequence stops early.
                OutputStream outputStream = socket.getOutputStream();
                for (String command : elmCommands) {
                    outputStream.write((command+"\r").getBytes());
                    outputStream.flush();
                    Thread.sleep(200);
                }
                InputStream inputStream = socket.getInputStream();
                inputStream.skip(inputStream.available());
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Requests mode 03, 07 and 0A codes one after another, each waiting 2000 ms before reading and
     * then reading for up to 1001 ms, so a scan takes at least 6 s. The three results are joined
     * with the prefixes (S), (P) and (C).
     */
    private void onDTCsButtonClick(View view) {
        try {
            String dtcs = "(S) " + displayDTCs(executePID("03", "2000,1000")) +
                    " (P) " + displayDTCs(executePID("07", "2000,1000")) +
                    " (C) " + displayDTCs(executePID("0A", "2000,1000"));
            // Replaces the raw replies that displayDTCs showed along the way with the combined
            // string.
            display(dtcs);
        } catch (Exception e) {
            debug(e.getMessage());
        }
    }

    /**
     * Text without the '>' prompt is no reply but executePID's error message, and is thrown so
     * that onDTCsButtonClick shows it. Replies of 8 characters or fewer count as holding no codes
     * and give an empty string. Longer replies are first shown raw on resultTextView and then
     * parsed. Any exception during parsing is printed and also gives an empty string.
     */
    private String displayDTCs(String reply) {
        if (!reply.contains(">")) {
            throw new IllegalStateException(reply);
        }
        try {

            if (reply.length() > 8) {
                display(reply);
                return calculateDTCs(reply);
            } else {
                return "";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return "";
    }

    /**
     * Parses up to three codes from fixed positions near the end of a reply. It keeps the last 35
     * characters and removes all whitespace. Each code is then read from a two-character category
     * byte and a three-character tail that overlap by one character, working backwards from offset
     * 18. If the stripped text has fewer than 22 characters, substring throws and displayDTCs
     * returns an empty string.
     */
    private String calculateDTCs(String reply) {
        String output = "";

        reply = getLastNCharacters(reply, 35);

        reply = reply.replaceAll("\\s+", "");

        String b1, b2, b3;
        // Example: if characters 18–21 are "0133", b1Hex is "01" (binary 00000001). Its top
        // bits 00 give P and bits 2–3 give "0", so the slot becomes P0133.
        b1 = reply.substring(19, 22);
        String b1Hex = reply.substring(18, 20);
        String dtc1 = decodeCategory(b1Hex);

        b2 = reply.substring(15, 18);
        String b2Hex = reply.substring(14, 16);
        String dtc2 = decodeCategory(b2Hex);

        b3 = reply.substring(11, 14);
        String b3Hex = reply.substring(10, 12);
        String dtc3 = decodeCategory(b3Hex);


        // Bits 2–3 of the category byte become the code's second character, from 0 to 3.
        String b1Deci = binaryToHex(hexToBinary(b1Hex).substring(2, 4));
        String b2Deci = binaryToHex(hexToBinary(b2Hex).substring(2, 4));
        String b3Deci = binaryToHex(hexToBinary(b3Hex).substring(2, 4));

        // A tail of "000" marks an empty slot. The first slot always sets output, to a single
        // space when it is empty, so the result always starts with a space.
        if (!b1.equals("000")) {
            output = " " + dtc1 + b1Deci + b1;
        } else {
            output = " ";
        }
        if (!b2.equals("000")) {
            output = output + " " + dtc2 + b2Deci + b2;
        }
        if (!b3.equals("000")) {
            output = output + " " + dtc3 + b3Deci + b3;
        }

        return output;
    }


    /**
     * Looks only at the top two bits of the 8-bit pattern: 00 gives P, 01 gives C, 10 gives B and
     * 11 gives U. For example, "41" becomes 01000001, giving C. Non-hex input throws, and the
     * caller's catch turns that into an empty result.
     */
    private String decodeCategory(String binaryCode) {
        String dtcLetter = "_";
        String bits = hexToBinary(binaryCode).substring(0, 2);

        switch (bits) {
            case "00":
                dtcLetter = "P";
                break;
            case "01":
                dtcLetter = "C";
                break;
            case "10":
                dtcLetter = "B";
                break;
            case "11":
                dtcLetter = "U";
                break;
        }
        return dtcLetter;
    }


    /**
     * Parses base 2 and prints base 16 in upper case without padding, so "1011" gives "B" and "00"
     * gives "0". Digits other than 0 and 1 throw NumberFormatException.
     */
    public static String binaryToHex(String binaryString) {
        // ใช้ BigInteger เพื่อให้รองรับการแปลง binary string ที่ยาวมากขึ้น
        BigInteger decimalValue = new BigInteger(binaryString, 2);
        return decimalValue.toString(16).toUpperCase();
    }

    /**
     * Left-pads to at least 8 bits, so "0C" becomes 12, then "1100", then "00001100". Values above
     * FF come out longer than 8 characters. Non-hex input, or input beyond the int range, throws
     * NumberFormatException.
     */
    public static String hexToBinary(String hexString) {
        // Convert hex to binary
        int decimal = Integer.parseInt(hexString, 16);
        String binary = Integer.toBinaryString(decimal);

        // Padding with leading zeros if needed
        int length = 8 - binary.length();
        for (int i = 0; i < length; i++) {
            binary = "0" + binary;
        }
        return binary;
    }

    /**
     * Upper-case hex with no padding, so 11 gives "B" and 24 gives "18"; listSupportedPID uses
     * this for the PIDs of bit positions from 8 up.
     */
    public static String decimalToHex(int decimal) {
        // แปลงค่าจาก decimal เป็น hexadecimal
        String hexValue = Integer.toHexString(decimal).toUpperCase();
        if (hexValue.length() == 0) {
            hexValue = "0" + hexValue;
        }
        return hexValue;
    }

    /**
     * Writes one request (an empty command becomes "0100") and returns the trimmed text gathered
     * until a chunk containing '>' arrives, or "" if none arrives within the window. timeOut must
     * be "verifyMs,idleMs": the method sleeps verifyMs, then polls for idleMs + 1 ms, sleeping
     * idleMs whenever nothing is available. Any exception, including a timeOut with no second
     * part, is returned as its message instead of being thrown.
     */
    private synchronized String executePID(String commandsLine, String timeOut) {
        try {
            OutputStream outputStream = socket.getOutputStream();

            outputStream.write((!commandsLine.isEmpty() ? commandsLine + "\r" : "0100\r").getBytes());
            outputStream.flush();

            String[] timeParts = timeOut.isEmpty() ? "1000,1000".split(",") : timeOut.split(",");
            String verifyTime = timeParts[0].trim();
            String idleTimeOut = timeParts[1].trim();

            // With "2000,1000" the read window is 1001 ms; an idle value of 0 still gives a 1 ms
            // window.
            float readTimeOut = Float.parseFloat(idleTimeOut) + 1;

            // Wait for the device to answer before reading
            Thread.sleep(Integer.parseInt(verifyTime));

            InputStream inputStream = socket.getInputStream();

            int maxAttempts = 50; // จำนวนครั้งสูงสุดที่จะพยายามรับข้อมูล
            int attemptCount = 0;

            while (true) {
                String tempResult = "";
                StringBuilder bufferTempResult = new StringBuilder();
                byte[] buffer = new byte[1024];
                int bytesRead;
                long startTime = System.currentTimeMillis();

                // Because each idle sleep lasts almost as long as the whole window, a silent
                // adapter is checked only about twice before the window closes.
                while ((System.currentTimeMillis() - startTime) < (readTimeOut)) {
                    if (inputStream.available() > 0) {
                        bytesRead = inputStream.read(buffer);
                        // Only the bytesRead bytes of the reused buffer are decoded, using the
                        // platform default charset, and appended.
                        bufferTempResult.append(new String(buffer, 0, bytesRead));
                        // ตรวจสอบการทำงานของ buffer String ด้วยข้อมูล
                        if (bufferTempResult.toString().contains(">")) {
                            tempResult =  bufferTempResult.toString().trim();
                            break;
                        }
                    } else {
                        Thread.sleep(Integer.parseInt(idleTimeOut));
                    }
                }

                // Returns when isResponseOK accepts the text or once 50 retries have passed; each
                // retry starts a fresh buffer, so earlier partial text is dropped.
                if (isResponseOK(commandsLine, tempResult) || attemptCount >= maxAttempts) {
                    return tempResult; // ค่าที่ได้รับ
                }
                attemptCount++;
            }

        } catch (Exception e) {
            return e.getMessage(); // แสดงข้อผิดพลาด
        }

    }

    private boolean isResponseOK(String commandsLine, String text) {
        return true;
    }

    private boolean hasBluetoothPermission_BAK() {
        return checkSelfPermission(android.Manifest.permission.BLUETOOTH) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Below API 31 (S) this returns true without any check; from S on, only BLUETOOTH_CONNECT is
     * checked.
     */
    private boolean hasBluetoothPermission() {
        // ตรวจสอบสิทธิ์สำหรับ Bluetooth ใน Android 12 ขึ้นไป
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Reached only from API S on, because hasBluetoothPermission is always true below it.
     */
    private void requestBluetoothPermission() {
        // ร้องขอสิทธิ์การใช้งาน Bluetooth จากผู้ใช้
        requestPermissions(new String[]{Manifest.permission.BLUETOOTH_CONNECT}, REQUEST_BLUETOOTH_PERMISSION);
    }

    /**
     * Once the user grants the permission, the screen is created again, and connects this time.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_BLUETOOTH_PERMISSION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            recreate();
        }
    }


    /**
     * Sends mode 01 PID 00 and reads its 32-bit support mask from the last 20 characters of the
     * spaced reply. "41" sits at offsets 0–1, "00" at 3–4, and the four data bytes at 6, 9, 12 and
     * 15. Each 1 bit, scanned from the most significant bit of the first byte, adds a label for
     * the PID it stands for, its position plus 1, from 1 to 32.
     */
    private void listSupportedPID() {
        try {
            String reply = executePID("0100", "1000,1000");
            if (reply.length() > 14) {
                int index = reply.indexOf('>') + 1;
                if (index != -1) {
                    reply = reply.substring(0, index).trim();
                }

                String[] items = new String[0];
                ArrayList<String> arrayList = new ArrayList<>(Arrays.asList(items));
                reply = getLastNCharacters(reply, 20);

                // Each set bit of the four data bytes marks a supported PID
                String flag = reply.substring(0, 2);
                String responsePID = reply.substring(3, 5);
                if (flag.equals("41") && responsePID.equals("00")) {
                    String AEByte = reply.substring(6, 8);
                    String BFByte = reply.substring(9, 11);
                    String CGByte = reply.substring(12, 14);
                    String DHByte = reply.substring(15, 17);

                    String AE = hexToBinary(AEByte);
                    String BF = hexToBinary(BFByte);
                    String CG = hexToBinary(CGByte);
                    String DH = hexToBinary(DHByte);
                    String status = "";

                    for (int index2 = 0; index2 < 8; index2++) {
                        // check a values
                        int nextIndex = index2 + 1;
                        status = AE.substring(index2, nextIndex);
                        if (status.equals("1")) {
                            arrayList.add("0" + (index2 + 1));
                        }
                    }

                    // Example: a second byte of "1F" is 00011111, so positions 11–15 add "C", "D",
                    // "E", "F" and "10".
                    for (int index2 = 8; index2 < 16; index2++) {
                        int nextIndex = index2 + 1;
                        status = BF.substring(index2 - 8, nextIndex - 8);
                        if (status.equals("1")) {
                            arrayList.add(decimalToHex(index2 + 1));
                        }
                    }

                    for (int index2 = 16; index2 < 24; index2++) {
                        int nextIndex = index2 + 1;
                        status = CG.substring(index2 - 16, nextIndex - 16);
                        if (status.equals("1")) {
                            arrayList.add(decimalToHex(index2 + 1));
                        }
                    }

                    for (int index2 = 24; index2 < 32; index2++) {
                        int nextIndex = index2 + 1;
                        status = DH.substring(index2 - 24, nextIndex - 24);
                        if (status.equals("1")) {
                            arrayList.add(decimalToHex(index2 + 1));
                        }
                    }

                }

                items = arrayList.toArray(new String[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    private void displayEngineSpeed(String command, String timeOut) {

        try {
            String remove_result;

            String data = executePID(command, timeOut);

            int index = data.indexOf('>') + 1;
            if (data.length() > 13 && index != -1) {
                data = data.substring(0, index).trim();
                remove_result = getLastNCharacters(data, 17);
                remove_result = remove_result.replaceAll("\\s+", "");
                if (remove_result.substring(0, 2).equals("41") && remove_result.substring(2, 4).equals("0C")) {
                    String HexA = remove_result.substring(4, 6);
                    String HexB = remove_result.substring(6, 8);
                    // Mode 01 PID 0C value from bytes A and B: (A×256+B)/4. For example, A=1A and
                    // B=F8 give (26×256+248)/4 = 6904/4 = 1726.
                    float result = (Integer.parseInt(HexA, 16) * 256 + Integer.parseInt(HexB, 16)) / 4;
                    data = String.valueOf(Math.round(result));
                }
            }


        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void displaySpeed(String command, String timeOut) {
        try {
            String data = executePID(command, timeOut);

            Integer result;
            if (data.length() > 11) {

                int index = data.indexOf('>') + 1;
                if (index != -1) {
                    data = data.substring(0, index).trim();
                    // The last 14 characters are kept and their spaces removed, so "41", "0D" and
                    // byte A sit at 0, 2 and 4.
                    String remove_result = getLastNCharacters(data, 14);
                    remove_result = remove_result.replaceAll("\\s+", "");

                    if (remove_result.substring(0, 2).equals("41") && remove_result.substring(2, 4).equals("0D")) {
                        String HexA = remove_result.substring(4, 6);
                        // Byte A is read as an unsigned value, so "3C" gives 60.
                        result = Integer.parseInt(HexA, 16);
                        String Current_Speed = Integer.toString(result);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void displayCoolantTemperature(String command, String timeOut) {
        try {
            String data = executePID(command, timeOut);
            final TextView helloTextView = findViewById(R.id.helloTextView);

            String coolantData;
            if (data.length() > 14) {
                coolantData = calculateCoolantTemperature(data);
                int temperature = Integer.parseInt(coolantData);
                if (temperature != 0) {
                    // Posted to the UI thread so this method can also be called from a background
                    // thread.
                    runOnUiThread(() -> helloTextView.setText(coolantData+" °C"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return;
    }

    /**
     * Reads the spaced form without stripping whitespace: "41" at 0–1, "05" at 3–4 and byte A at
     * 6–7 of the last 14 characters, then subtracts 40. For example, "41 05 7B" gives 0x7B = 123,
     * and 123 − 40 = 83. The exact message "socket closed" maps to "0".
     */
    private String calculateCoolantTemperature(String data) {
        if (data.trim().equals("socket closed")) {
            return "0";
        }
        String coolant = "0";
        String remove_result;
        int index = data.indexOf('>') + 1;
        if (index != -1) {
            data = data.substring(0, index).trim();
            remove_result = getLastNCharacters(data, 14);
            if (remove_result.substring(0, 2).equals("41")&& remove_result.substring(3, 5).equals("05") ) {
                coolant = Integer.toString((Integer.parseInt(remove_result.substring(6, 8), 16) - 40));
            }
        }
        return coolant;

    }


    /**
     * Returns the whole input when it is shorter than n, so ("ABCDE", 3) gives "CDE" and ("AB", 3)
     * gives "AB".
     */
    private static String getLastNCharacters(String input, int n) {
        int length = input.length();
        int startIndex = Math.max(0, length - Math.min(n, length));
        return input.substring(startIndex);
    }


    private void initSupportedPID() {
    }

    private void debug(String data) {
        // Both debug and display post to the UI thread, so the connection thread may call them.
        // display looks the view up again on every call.
        runOnUiThread(() -> Toast.makeText(this, data, Toast.LENGTH_SHORT).show());
    }

    private void display(String data) {
        final TextView resultTextView = findViewById(R.id.resultTextView);
        runOnUiThread(() -> resultTextView.setText(data));
    }

    private String getSystemDateTime() {
        LocalDateTime myDateObj = LocalDateTime.now();
        // 24-hour local time in the device's default zone, without any offset.
        DateTimeFormatter myFormatObj = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        return myDateObj.format(myFormatObj);
    }

}
