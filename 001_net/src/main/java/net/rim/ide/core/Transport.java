package net.rim.ide.core;

import java.io.IOException;

/**
 * The byte link from the debugger core to the VM (simulator or device): init connects and returns
 * once the link is up, reads and writes block, interrupt stops the running VM.
 */
public interface Transport
{
  void init(DebugAPIHost host) throws IDEError;

  void fini();

  void interrupt();

  /**
   * Blocks until a byte arrives; the socket and USB links throw IOException on a closed link.
   */
  int readByte() throws IOException;

  void writeByte(int b) throws IOException;

  void flush() throws IOException;

  /** The password hash the link itself obtained from the user (USB), or null. */
  byte[] getPassword();
}
