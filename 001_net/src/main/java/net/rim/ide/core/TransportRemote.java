package net.rim.ide.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The link to a simulator on another machine ("remote<host>[:port]"): the roles of TransportSocket
 * reversed, this side connects to the simulator's host twice, data first, then interrupt.
 */
public class TransportRemote implements Transport
{
  private final String host;
  private final int port;
  private Socket dataSocket;
  private Socket interruptSocket;
  private InputStream input;
  private OutputStream output;

  public TransportRemote(String address) {
    int colon = address.lastIndexOf(':');
    if (colon == -1) {
      host = address;
      port = TransportSocket.PORT;
    } else {
      host = address.substring(0, colon);
      port = Integer.parseInt(address.substring(colon + 1));
    }
  }

  public void init(DebugAPIHost h) throws IDEError {
    try {
      dataSocket = new Socket(host, port);
      dataSocket.setTcpNoDelay(true);
      interruptSocket = new Socket(host, port);
      interruptSocket.setTcpNoDelay(true);
      input = new BufferedInputStream(dataSocket.getInputStream());
      output = new BufferedOutputStream(dataSocket.getOutputStream());
    } catch (IOException e) {
      fini();
      throw new IDEError(e);
    }
  }

  public void fini() {
    try {
      if (dataSocket != null) dataSocket.close();
      if (interruptSocket != null) interruptSocket.close();
    } catch (IOException e) {
      // closing
    }
    dataSocket = null;
    interruptSocket = null;
  }

  public void interrupt() {
    try {
      interruptSocket.getOutputStream().write(0);
    } catch (Throwable e) {
      // the simulator is gone: the next read reports it
    }
  }

  public int readByte() throws IOException {
    int b = input.read();
    if (b < 0) throw new IOException("connection closed");
    return b;
  }

  public void writeByte(int b) throws IOException {
    output.write(b);
  }

  public void flush() throws IOException {
    output.flush();
  }

  public byte[] getPassword() {
    return null;
  }
}
