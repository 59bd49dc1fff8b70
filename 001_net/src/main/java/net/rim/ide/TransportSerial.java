/*
 * Connects to a device over a serial port through javax.comm. The connect thread opens the port at
 * 9600 baud, sends a handshake request once DSR is raised, and waits for a fixed challenge string.
 * It then answers with a prompt and, on a reply of the expected length, switches to 115200 baud
 * and installs the buffered streams that readByte and the inherited writeByte use. Reads poll the
 * available byte count with a growing sleep, and fini raises the closed flag that makes those
 * polls fail.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.comm.CommPortIdentifier;
import javax.comm.SerialPort;

class TransportSerial extends TransportDeviceBase implements Transport
{
    private SerialPort port;
    private String portName;
    private static byte handshakeRequest[] = {(byte)0x7C, (byte)0xA7, (byte)0xB6, (byte)0xDE};
    private static byte debugChallenge[] = "IWantToBeDebuggedByYouAlo-o-one.BooBoopBeDoo".getBytes();
    private static byte confirmPrompt[] = "Are you sure?".getBytes();
    private static byte confirmReply[] = "Yup.".getBytes();
    private static byte interruptMessage[] = "interrupt!".getBytes();
    /**
     * Set by fini; waitForBytes checks it after each sleep and gives up with IOException.
     */
    private boolean closed;
    /**
     * Current backoff sleep in milliseconds, carried across calls and reset once bytes arrive.
     */
    int retryDelay = 0;

    TransportSerial(final String serialPortName) {
        portName = serialPortName;
    }

    /**
     * Returns the first serial port whose name matches ignoring case, or null.
     */
    static CommPortIdentifier findPort(final String name) {
        final Enumeration portList = CommPortIdentifier.getPortIdentifiers();
        CommPortIdentifier portId = null;

        while (portList.hasMoreElements()) {
            portId = (CommPortIdentifier)portList.nextElement();
            if ((portId.getPortType() == CommPortIdentifier.PORT_SERIAL) &&
                    portId.getName().equalsIgnoreCase(name)) {
                return portId;
            }
        }
        return null;
    }

    static boolean canOpenPort(final String name) {
        final CommPortIdentifier portId = findPort(name);
        SerialPort port = null;

        // A name with no matching port leaves portId null, and the resulting exception lands in
        // the catch below, giving false.
        try {
            // Waits up to 2000 ms for ownership of the port.
            port = (SerialPort)portId.open("JavaIDE", 2000);
            port.close();
            return true;
        }
        catch (final Throwable t) {
            try {
                // port is still null when open failed, so this close may throw too and is ignored.
                port.close();
            }
            catch (final Throwable t2) {
            }
            return false;
        }
    }

    static Vector listPortNames() {
        Vector v = new Vector();
        Enumeration portList = CommPortIdentifier.getPortIdentifiers();
        CommPortIdentifier portId = null;

        while (portList.hasMoreElements()) {
            portId = (CommPortIdentifier)portList.nextElement();
            if (portId.getPortType() != CommPortIdentifier.PORT_SERIAL) {
                continue;
            }
            v.addElement(portId.getName());
        }
        return v;
    }

    void startConnectThread() {
        new SerialConnectThread(this).start();
    }

    public void fini() {
        //Try to get the device to stop spewing data.
        resetLines();
        closed = true;

        try {
            port.setDTR(false);
            port.close();
        }
        catch (final Throwable x) {
            // We don't care about this failure
        }
    }

    private void resetLines() {
        port.setDTR(false);
        port.setRTS(false);
        try {
            Thread.sleep(100);
        }
        catch (final InterruptedException ie) {
        }
        port.setDTR(true);
        port.setRTS(true);
    }

    void writeByteImpl(final int b) throws IOException {
        output.write(b);
    }

    /**
     * Does not log data.
     */
    void writeByteImpl(final byte[] bytes) throws IOException {
        output.write(bytes);
    }

    public void flush() throws IOException {
        output.flush();
    }

    void waitForBytes(final int needed) throws IOException {
        while (input.available() < needed) {
            try {
                // Each round adds 1 and doubles, so the sleeps run 0, 2, 6, 14, 30, 62, 126, 254
                // ms and are then capped at 500 ms.
                if (retryDelay > 500)
                    retryDelay = 500;

                // Interruptions are swallowed and the loop simply checks again.
                Thread.sleep(retryDelay);
                if (closed) {
                    throw new IOException();
                }
                ++retryDelay;
                retryDelay *= 2;
            }
            catch (final InterruptedException ie) {
            }
        }
        retryDelay = 0;
    }

    public int readByte() throws IOException {
        waitForBytes(1);
        final int i = input.read();
        if (DebugLog.isCommEnabled()) {
            DebugLog.log("<<" + Util.toPrefixedHex(i, 2));
        }
        return i;
    }

    public Class getExceptionClass() {
        // Loaded on the first call and cached in the static field.
        return ioExceptionClass == null ? (ioExceptionClass = classForName("java.io.IOException")) : ioExceptionClass;
    }

    static Class ioExceptionClass;

    static Class classForName(final String x0) {
        try {
            return Class.forName(x0);
        }
        catch (final ClassNotFoundException x1) {
            // Turns the checked exception into an error, so callers need no throws clause.
            throw new NoClassDefFoundError(x1.getMessage());
        }
    }

    static class SerialConnectThread extends Thread
    {
        private final TransportSerial owner;

        SerialConnectThread(final TransportSerial owner) {
            this.owner = owner;
        }

        public void run() {
            try {
                final CommPortIdentifier portId = TransportSerial.findPort(owner.portName);

                if (portId == null) {
                    throw new IDEError(owner.portName + " is not available");
                }
                // Uses a 2000 ms open timeout. A failure here or in any later step ends in the
                // catch at the bottom.
                owner.port = (SerialPort)portId.open("JavaIDE", 2000);
                owner.port.setDTR(true);
                {
                    final int baud = 9600;
                    final int data = 8;
                    final int stop = SerialPort.STOPBITS_1;
                    final int parity = SerialPort.PARITY_NONE;
                    owner.port.setSerialPortParams(baud, data, stop, parity);
                }
                final InputStream in = owner.port.getInputStream();
                final OutputStream out = owner.port.getOutputStream();
                {
                    int i = 0;

                    // Polls DSR 20 times, 100 ms apart, for about 2 seconds. If DSR never rises,
                    // no request is written and the thread still goes on to read.
                    for (i = 0; i < 20; ++i) {
                        if (owner.port.isDSR()) {
                            out.write(TransportSerial.handshakeRequest);
                            out.flush();
                            break;
                        }
                        try {
                            Thread.sleep(100);
                        }
                        catch (final InterruptedException ie) {
                        }
                    }
                }

                byte[] buffer = new byte[64];
                int len = 0;

                // A single read must deliver the whole challenge in one chunk of exactly its
                // length. Shorter, longer or split reads are discarded and reading continues.
                while (true) {
                    len = in.read(buffer);
                    if (len == TransportSerial.debugChallenge.length) {
                        int i = 0;

                        for (i = 0; i < len && buffer[i] == TransportSerial.debugChallenge[i]; ++i) {
                        }
                        if (i == len) {
                            break;
                        }
                    }
                }

                if (len == TransportSerial.debugChallenge.length) {
                    out.write(TransportSerial.confirmPrompt);
                    len = in.read(buffer);
                    // Only the reply length is compared, not its bytes.
                    if (len == TransportSerial.confirmReply.length) {
                        // The buffered streams are installed before the speed change so later
                        // traffic goes through them.
                        owner.input = new BufferedInputStream(owner.port.getInputStream());
                        owner.output = new BufferedOutputStream(owner.port.getOutputStream());
                        owner.port.setSerialPortParams(
                                115200,
                                SerialPort.DATABITS_8,
                                SerialPort.STOPBITS_1,
                                SerialPort.PARITY_NONE);
                        // Waits one second after the speed change before releasing init.
                        Thread.sleep(1000);
                        // On success the dialog is disposed directly rather than through
                        // awaitConnectDialog.
                        owner.connectDialog.dispose(); //get rid of ide-blocking dialog
                        return;
                    }
                }
                throw new IDEError("Invalid device handshake");
            }
            catch (final Throwable e) {
                // Any failure, including an IDEError raised above, is wrapped and left for init to
                // throw.
                owner.connectError = new IDEError(e);
                owner.awaitConnectDialog();
                return;
            }
        }
    }
}
