package net.rim.ide.core;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import net.rim.usb.USBConnection;
import net.rim.usb.USBConnectionListener;

/**
 * The device link of the debugger core over USB (channel RIM_JVMDebug of net.rim.usb, Windows
 * native library): one packet per flush. Data bytes 0xA5 go out as 0xA5 0x01, an interrupt is
 * 0xA5 0x02, as on the IDE's device transports. The device asks for its password through the
 * listener; the host prompts the user.
 */
public class TransportUSB implements Transport, USBConnectionListener
{
  private static final String channelName = "RIM_JVMDebug";

  private int deviceNumber;
  private USBConnection connection;
  private DebugAPIHost host;
  private byte[] readBuffer;
  private int bufferLength;
  private int readPos;
  private ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
  private byte[] password;

  /** commType is "usb" or "usb(<hex device number>)"; without a number the first device is used. */
  public TransportUSB(String commType) {
    try {
      // One character is skipped after '(' and one before ')'; for example "usb([1F])" gives 0x1F
      // = 31. Any failure, as with plain "usb", gives -1.
      deviceNumber = Integer.parseInt(commType.substring(commType.indexOf('(') + 2,
          commType.lastIndexOf(')') - 1), 16);
    } catch (RuntimeException e) {
      deviceNumber = -1;
    }
  }

  public void init(DebugAPIHost host) throws IDEError {
    this.host = host;
    try {
      connection = new USBConnection();
      readBuffer = new byte[USBConnection.getMRU()];
      if (!connection.openChannel(channelName, deviceNumber, this))
        throw new IDEError("USB channel " + channelName + " not opened");
    } catch (IOException e) {
      throw new IDEError(e);
    } catch (LinkageError e) {
      throw new IDEError(e);
    }
  }

  /**
   * Called when the device asks for its password; a failed prompt stores and returns null.
   */
  public byte[] getPasswordHash(int attemptsRemain) {
    try {
      // Kept so that getPassword can hand the same hash to the debugger.
      password = host.promptForPassword(10, attemptsRemain);
    } catch (IDEError e) {
      password = null;
    }
    return password;
  }

  public byte[] getPassword() {
    return password;
  }

  public void fini() {
    // Safe before init and when called twice.
    if (connection != null) connection.closeChannel();
    connection = null;
  }

  public void interrupt() {
    try {
      // Any data still buffered goes out in the same packet, ahead of the interrupt; writeByte
      // never sends 0xA5 0x02, since data 0xA5 is always followed by 0x01.
      outBuffer.write(0xA5);
      outBuffer.write(0x02);
      flush();
    } catch (IOException e) {
      // the device is gone: the next read reports it
    }
  }

  public void writeByte(int b) throws IOException {
    outBuffer.write(b);
    // Example: data A5 07 goes out as A5 01 07.
    if ((b & 0xff) == 0xA5) outBuffer.write(0x01);
  }

  public synchronized void flush() throws IOException {
    // Takes and clears the buffer under the lock; an empty buffer sends nothing.
    byte[] packet = outBuffer.toByteArray();
    outBuffer.reset();
    if (packet.length != 0) connection.sendPacket(packet, 0, packet.length);
  }

  public int readByte() throws IOException {
    // Loops past empty packets; a negative length means the channel closed.
    while (readPos >= bufferLength) {
      bufferLength = connection.receivePacket(readBuffer);
      readPos = 0;
      if (bufferLength < 0) throw new IOException("USB channel closed");
    }
    // Masked to 0..255, as InputStream.read returns it.
    return readBuffer[readPos++] & 0xff;
  }
}
