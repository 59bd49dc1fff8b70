/*
 * Serves the connection over TCP. The connect thread listens on port 3563 and accepts two
 * connections in order: the first carries data through buffered streams, and the second is used
 * only to send interrupts. fini does the closing, and the thread also calls it on failure before
 * recording the error for init.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

class TransportSocket extends TransportBase implements Transport
{
    private ServerSocket serverSocket;
    private Socket dataSocket;
    /**
     * Second accepted connection; interrupt writes a single zero byte to it.
     */
    private Socket interruptSocket;
    /**
     * input2 and output2, not the inherited input and output, hold the data socket's buffered
     * streams.
     */
    private InputStream input2;
    private OutputStream output2;

    void startConnectThread() {
        new SocketConnectThread(this).start();
    }

    public void fini() {
        try {
            // Each close is separate, so one failure or a socket never opened does not skip the
            // rest.
            dataSocket.close();
        }
        catch (final Throwable x) {
            // We don't care about this failure
        }
        try {
            interruptSocket.close();
        }
        catch (final Throwable x) {
            // We don't care about this failure
        }
        try {
            serverSocket.close();
        }
        catch (final Throwable x) {
            // We don't care about this failure
        }
        serverSocket = null;
        dataSocket = null;
        interruptSocket = null;
    }

    public void interrupt() {
        try {
            interruptSocket.getOutputStream().write(new byte[1]);
        }
        catch (final Throwable e) {
        }
    }

    public void writeByte(final int b) throws IOException {
        output2.write(b);
    }

    public void flush() throws IOException {
        output2.flush();
    }

    public int readByte() throws IOException {
        // Returns -1 once the peer closes the data connection.
        return input2.read();
    }

    public Class getExceptionClass() {
        // Cached after the first lookup.
        return socketExceptionClass == null ? (socketExceptionClass = classForName("java.net.SocketException")) : socketExceptionClass;
    }

    static Class socketExceptionClass;

    static Class classForName(final String x0) {
        try {
            return Class.forName(x0);
        }
        catch (final ClassNotFoundException x1) {
            throw new NoClassDefFoundError(x1.getMessage());
        }
    }

    static class SocketConnectThread extends Thread
    {
        private final TransportSocket owner;

        SocketConnectThread(final TransportSocket owner) {
            this.owner = owner;
        }

        public void run() {
            try {
                owner.serverSocket = new ServerSocket(3563);
                owner.dataSocket = owner.serverSocket.accept();
                // Disables Nagle buffering so single bytes are sent without delay.
                owner.dataSocket.setTcpNoDelay(true);
                // Order matters: the first client to connect becomes the data link and the second
                // the interrupt link.
                owner.interruptSocket = owner.serverSocket.accept();
                owner.interruptSocket.setTcpNoDelay(true);
                owner.output2 = new BufferedOutputStream(owner.dataSocket.getOutputStream());
                owner.input2 = new BufferedInputStream(owner.dataSocket.getInputStream());
            }
            catch (final Throwable e) {
                owner.fini();
                owner.connectError = new IDEError(e);
            }
            // Runs on success and failure alike, so init always gets past its dialog.
            owner.awaitConnectDialog();
        }
    }
}
