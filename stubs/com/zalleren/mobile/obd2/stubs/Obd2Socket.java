/*
 * Stand-in wiring for the adapter's Bluetooth socket: Robolectric's BluetoothSocket shadow, except
 * that what the ELM327 stand-in answers reaches the app through a queue that any thread may read,
 * as a real socket's stream. Robolectric's own pipe takes no more replies once the app's thread
 * that last read it has ended.
 */
package com.zalleren.mobile.obd2.stubs;

import android.bluetooth.BluetoothSocket;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

@Implements(BluetoothSocket.class)
public class Obd2Socket extends ShadowBluetoothSocket {
    private final BlockingQueue<Integer> received = new LinkedBlockingQueue<>();

    /** What is written here, the app reads from the socket. */
    public final OutputStream replies = new OutputStream() {
        @Override
        public void write(int b) {
            received.add(b & 0xFF);
        }
    };

    private final InputStream input = new InputStream() {
        @Override
        public int available() {
            return received.size();
        }

        @Override
        public int read() throws IOException {
            try {
                return received.take();
            } catch (InterruptedException e) {
                throw new InterruptedIOException();
            }
        }

        /** Waits for one byte, then takes those that are already there. */
        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            if (length == 0) {
                return 0;
            }
            buffer[offset] = (byte) read();
            int count = 1;
            Integer next;
            while (count < length && (next = received.poll()) != null) {
                buffer[offset + count++] = (byte) next.intValue();
            }
            return count;
        }
    };

    @Implementation
    @Override
    protected InputStream getInputStream() {
        return input;
    }
}
