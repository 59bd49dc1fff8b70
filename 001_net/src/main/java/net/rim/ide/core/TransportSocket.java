package net.rim.ide.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * The simulator link of the debugger core: the host listens on TCP 3563 and the simulator connects
 * twice, first the data connection, then the interrupt connection (one byte 0 interrupts the VM).
 */
public class TransportSocket implements Transport
{
  public static final int PORT = 3563;

  private ServerSocket serverSocket;
  Socket dataSocket;
  Socket interruptSocket;
  InputStream input;
  OutputStream output;

  public void init(DebugAPIHost host) throws IDEError {
    try {
      // Binds the fixed port on each init; fini closes it, so a later init can bind again.
      serverSocket = new ServerSocket(PORT);
      dataSocket = serverSocket.accept();
      // No Nagle delay, so small debug messages go out at once.
      dataSocket.setTcpNoDelay(true);
      // The second accept is the interrupt connection; swapping the order mixes data and
      // interrupts.
      interruptSocket = serverSocket.accept();
      interruptSocket.setTcpNoDelay(true);
      input = new BufferedInputStream(dataSocket.getInputStream());
      output = new BufferedOutputStream(dataSocket.getOutputStream());
    } catch (IOException e) {
      // Closes whichever sockets were opened before the failure.
      fini();
      throw new IDEError(e);
    }
  }

  public void fini() {
    close(dataSocket);
    close(interruptSocket);
    try {
      if (serverSocket != null) serverSocket.close();
    } catch (IOException e) {
      // closing
    }
    // Nulled so that a second fini does nothing.
    serverSocket = null;
    dataSocket = null;
    interruptSocket = null;
  }

  private static void close(Socket s) {
    try {
      if (s != null) s.close();
    } catch (IOException e) {
      // closing
    }
  }

  public void interrupt() {
    try {
      // Written straight to the interrupt socket, so it never waits behind buffered data.
      interruptSocket.getOutputStream().write(0);
      interruptSocket.getOutputStream().flush();
    } catch (Throwable e) {
      // the VM is gone: the next read reports it
    }
  }

  public int readByte() throws IOException {
    int b = input.read();
    // End of stream becomes an IOException instead of -1.
    if (b < 0) throw new IOException("connection closed");
    return b;
  }

  public void writeByte(int b) throws IOException {
    // Buffered; nothing is sent until flush.
    output.write(b);
  }

  public void flush() throws IOException {
    output.flush();
  }

  public byte[] getPassword() {
    return null;
  }
}
