/*
 * Adapts a serial port to an InputStream by passing each read and available call unchanged to the
 * port it wraps, keeping no buffer or state of its own.
 */
package com.sun.comm;

import java.io.IOException;
import java.io.InputStream;

class Win32SerialInputStream extends InputStream {

    private Win32SerialPort port;

    Win32SerialInputStream(Win32SerialPort port) {
        this.port = port;
    }

    public int read() throws IOException {
        return port.read();
    }

    /**
     * A null array throws NullPointerException at b.length before the port is reached.
     */
    public int read(byte[] b) throws IOException {
        return port.read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len) throws IOException {
        return port.read(b, off, len);
    }

    public int available() throws IOException {
        return port.available();
    }

}
