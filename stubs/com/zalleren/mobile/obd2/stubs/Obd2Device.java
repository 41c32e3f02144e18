/*
 * Stand-in wiring for the paired OBD-II adapter: Robolectric's BluetoothDevice shadow, except
 * that every RFCOMM socket the app opens is a new one served by the ELM327 stand-in in adapter.
 */
package com.zalleren.mobile.obd2.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothDevice;

import java.util.Collections;
import java.util.UUID;

@Implements(BluetoothDevice.class)
public class Obd2Device extends ShadowBluetoothDevice {
    public static Elm327 adapter = new Elm327();

    /** Turns Bluetooth on with one paired device, OBDII, served by a new stand-in, and returns it. */
    public static Elm327 pair() {
        BluetoothAdapter bluetooth = BluetoothAdapter.getDefaultAdapter();
        shadowOf(bluetooth).setEnabled(true);
        BluetoothDevice obd = ShadowBluetoothDevice.newInstance("00:1D:A5:68:98:8B");
        shadowOf(obd).setName("OBDII");
        shadowOf(bluetooth).setBondedDevices(Collections.singleton(obd));
        return adapter = new Elm327();
    }

    @Implementation
    @Override
    protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) {
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        adapter.attach(socket);
        return socket;
    }
}
