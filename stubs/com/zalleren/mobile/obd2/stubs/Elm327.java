/*
 * Stand-in for the ELM327 OBD-II Bluetooth adapter, a device that cannot be had here. It keeps a
 * vehicle state that its user sets and answers each command, ended by "\r", computed from that
 * state; every reply ends "\r\r>", with upper-case hex bytes separated by spaces. Mode 01 replies
 * carry the 7E8 header, a length byte and the data bytes, each followed by a space; mode 03, 07
 * and 0A replies hold the count of codes and three 2-byte code slots on one line. These are the
 * layouts that the app's parsers read, whatever the replies to its setup commands left queued
 * before them. With the ignition off the car's computer is silent, and every request but the
 * adapter's own AT commands gets "NO DATA".
 */
package com.zalleren.mobile.obd2.stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.shadow.api.Shadow;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Elm327 {
    public volatile int coolantCelsius = 83;
    public volatile int rpm = 1726;
    public volatile int speedKmh = 60;
    public volatile double batteryVolts = 12.4;
    public volatile boolean ignitionOn = true;
    public final List<String> storedCodes = new ArrayList<>(Arrays.asList("P0133", "C0300"));
    public final List<String> pendingCodes = new ArrayList<>(Arrays.asList("P0171"));
    public final List<String> permanentCodes = new ArrayList<>();

    /** Answers one command, without its "\r". */
    public synchronized String answer(String command) {
        String cmd = command.replace(" ", "").toUpperCase(Locale.ROOT);
        String reply;
        if (cmd.equals("ATZ")) {
            reply = "ELM327 v1.5";
        } else if (cmd.equals("ATRV")) {
            reply = String.format(Locale.ROOT, "%.1fV", batteryVolts);
        } else if (cmd.startsWith("AT")) {
            reply = "OK";
        } else if (!ignitionOn) {
            reply = "NO DATA";
        } else if (cmd.startsWith("01") && cmd.length() == 4) {
            reply = currentData(cmd.substring(2));
        } else if (cmd.equals("03")) {
            reply = codes(0x43, storedCodes);
        } else if (cmd.equals("07")) {
            reply = codes(0x47, pendingCodes);
        } else if (cmd.equals("0A")) {
            reply = codes(0x4A, permanentCodes);
        } else if (cmd.equals("04")) {
            storedCodes.clear();
            pendingCodes.clear();
            reply = frame(0x44);
        } else {
            reply = "NO DATA";
        }
        return reply + "\r\r>";
    }

    private String currentData(String pid) {
        switch (pid) {
            case "00": // PIDs 05, 0C and 0D supported: bit 32 - n of the mask stands for PID n
                return frame(0x41, 0x00, 0x08, 0x18, 0x00, 0x00);
            case "05":
                return frame(0x41, 0x05, coolantCelsius + 40);
            case "0C":
                return frame(0x41, 0x0C, rpm * 4 / 256, rpm * 4 % 256);
            case "0D":
                return frame(0x41, 0x0D, speedKmh);
            default:
                return "NO DATA";
        }
    }

    private static String frame(int... data) {
        StringBuilder text = new StringBuilder(String.format("7E8 %02X ", data.length));
        for (int b : data) {
            text.append(String.format("%02X ", b));
        }
        return text.toString();
    }

    /** "P0133" is 01 33: the letter in the top two bits, then the four digits. */
    private static String codes(int mode, List<String> codes) {
        StringBuilder text = new StringBuilder(String.format("7E8 10 08 %02X %02X", mode, codes.size()));
        for (int slot = 0; slot < 3; slot++) {
            int value = 0;
            if (slot < codes.size()) {
                String code = codes.get(slot);
                value = "PCBU".indexOf(code.charAt(0)) << 14 | Integer.parseInt(code.substring(1), 16);
            }
            text.append(String.format(" %02X %02X", value >> 8, value & 0xFF));
        }
        return text.toString();
    }

    /**
     * Serves a socket on a thread of its own: reads what the app writes and feeds the replies to
     * what the app reads, until the socket is closed after having been connected.
     */
    public void attach(BluetoothSocket socket) {
        Obd2Socket shadow = Shadow.extract(socket);
        InputStream commands = shadow.getOutputStreamSink();
        OutputStream replies = shadow.replies;
        Thread thread = new Thread(() -> {
            StringBuilder line = new StringBuilder();
            boolean connected = false;
            try {
                while (!connected || socket.isConnected()) {
                    connected |= socket.isConnected();
                    // available() never throws, unlike read() once the app's writing thread ended
                    if (commands.available() == 0) {
                        Thread.sleep(10);
                        continue;
                    }
                    int c = commands.read();
                    if (c != '\r') {
                        line.append((char) c);
                        continue;
                    }
                    replies.write(answer(line.toString()).getBytes());
                    replies.flush();
                    line.setLength(0);
                }
            } catch (IOException | InterruptedException e) {
                // nobody writes to this socket any more
            }
        }, "ELM327 stand-in");
        thread.setDaemon(true);
        thread.start();
    }
}
