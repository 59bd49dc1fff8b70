/*
 * Stand-in for javax.comm.SerialPort (see CommPortIdentifier): a serial line carried over a TCP
 * connection. The data streams are the connection's; the control lines and line parameters are
 * kept here (DSR is on while the connection is open). It is not the real API.
 */
package javax.comm;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SerialPort extends CommPort {
    public static final int DATABITS_8 = 8;
    public static final int STOPBITS_1 = 1;
    public static final int PARITY_NONE = 0;

    private final String name;
    private final Socket socket;
    private boolean dtr;
    private boolean rts;
    private int baud;

    SerialPort(String name, Socket socket) {
        this.name = name;
        this.socket = socket;
    }

    /**
     * Only the baud rate is kept here and nothing sets a line, whereas javax.comm applies all four
     * parameters to the port.
     */
    public void setSerialPortParams(int baud, int dataBits, int stopBits, int parity) {
        this.baud = baud;
    }

    public void setDTR(boolean on) {
        dtr = on;
    }

    public void setRTS(boolean on) {
        rts = on;
    }

    public boolean isDSR() {
        return !socket.isClosed() && socket.isConnected();
    }

    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    public void close() {
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    public String toString() {
        return name + " " + baud + " baud" + (dtr ? " DTR" : "") + (rts ? " RTS" : "");
    }
}
