package net.rim.ide.core;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;

/**
 * The link to a simulator on another machine ("remote<host>[:port]"): the roles of TransportSocket
 * reversed, this side connects to the simulator's host twice, data first, then interrupt. The
 * byte traffic, interrupt and close are TransportSocket's.
 */
public class TransportRemote extends TransportSocket
{
  private final String host;
  private final int port;

  public TransportRemote(String address) {
    // lastIndexOf, so only the text after the final colon is the port; without a colon 3563 is
    // used. A non-numeric port throws NumberFormatException.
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
      // Order matters: the simulator takes the first connection as data and the second as
      // interrupt.
      dataSocket = new Socket(host, port);
      // No Nagle delay, so small debug messages go out at once.
      dataSocket.setTcpNoDelay(true);
      interruptSocket = new Socket(host, port);
      interruptSocket.setTcpNoDelay(true);
      input = new BufferedInputStream(dataSocket.getInputStream());
      output = new BufferedOutputStream(dataSocket.getOutputStream());
    } catch (IOException e) {
      // Closes whichever sockets were opened before the failure.
      fini();
      throw new IDEError(e);
    }
  }
}
