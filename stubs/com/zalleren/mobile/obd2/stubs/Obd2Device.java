/*
 * Stand-in wiring for the paired OBD-II adapter: Robolectric's BluetoothDevice shadow, except
 * that every RFCOMM socket the app opens to a device that offers the serial port service is a new
 * one served by the ELM327 stand-in in adapter.
 */
package com.zalleren.mobile.obd2.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.ParcelUuid;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class Obd2Device extends ShadowBluetoothDevice {
    public static Elm327 adapter = new Elm327();

    /**
     * Turns Bluetooth on with two paired devices, Headphones first and then OBDII, which offers
     * the serial port service and is served by a new stand-in, and returns that stand-in.
     */
    public static Elm327 pair() {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        BluetoothDevice headphones = bluetooth.getRemoteDevice("00:1A:7D:DA:71:13");
        shadowOf(headphones).setName("Headphones");
        BluetoothDevice obd = bluetooth.getRemoteDevice("00:1D:A5:68:98:8B");
        shadowOf(obd).setName("OBDII");
        shadowOf(obd).setUuids(new ParcelUuid[]{ParcelUuid.fromString("00001101-0000-1000-8000-00805F9B34FB")});
        shadowOf(bluetooth).setBondedDevices(new LinkedHashSet<>(Arrays.asList(headphones, obd)));
        return adapter = new Elm327();
    }

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
        // Headphones and the like: Robolectric's socket, which nobody answers
        if (getUuids() == null || !Arrays.asList(getUuids()).contains(new ParcelUuid(uuid))) {
            return super.createRfcommSocketToServiceRecord(uuid);
        }
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        adapter.attach(socket);
        return socket;
    }
}
