/*
 * Adapts a serial port to an OutputStream by passing each write unchanged to the port it wraps.
 */
package com.sun.comm;

import java.io.IOException;
import java.io.OutputStream;

class Win32SerialOutputStream extends OutputStream {

    private Win32SerialPort port;

    Win32SerialOutputStream(Win32SerialPort port) {
        this.port = port;
    }

    /**
     * Synchronizing on this stream makes writes from different threads through the same stream run
     * one at a time.
     */
    public synchronized void write(int b) throws IOException {
        port.write(b);
    }

    public synchronized void write(byte[] b) throws IOException {
        port.write(b, 0, b.length);
    }

    public synchronized void write(byte[] b, int off, int len)
								throws IOException {
        port.write(b, off, len);
    }

}
