/*
 * Keeps one BluetoothSocket on the Application instance, shared through getSocket and setSocket;
 * it stays null until set.
 */
package com.zalleren.mobile.obd2;

import android.app.Application;
import android.bluetooth.BluetoothSocket;

public class MyApplication extends Application {
    BluetoothSocket socket;

    public BluetoothSocket getSocket() {
        return socket;
    }

    public void setSocket(BluetoothSocket socket) {
        this.socket = socket;
    }
}
