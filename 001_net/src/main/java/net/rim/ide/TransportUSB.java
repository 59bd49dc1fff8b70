/*
 * Carries the debugger byte stream over a USB channel to one attached device. Outgoing bytes pile
 * up in a shared buffer under its lock and go out as a single packet on flush, while readByte
 * drains incoming packets one byte at a time. A ConnectThread opens the channel and then calls
 * awaitConnectDialog. When the device asks for a password, it posts a PasswordHelper to the Swing
 * thread and blocks until the helper notifies, then passes the hash to the debug API.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import net.rim.usb.USBConnection;
import net.rim.usb.USBConnectionListener;

/**
 * A device transport via USB
 */
class TransportUSB extends TransportDeviceBase implements Transport {
     private static final String channelName = "RIM_JVMDebug";

     /**
      * Sized by the connection's MRU; bufferLength counts valid bytes and readPos is the next one,
      * so equal values mean nothing is left to read.
      */
     private byte[] readBuffer = new byte[USBConnection.getMRU()];
     private int bufferLength = 0, readPos = 0;
     private boolean closed;

     private ByteArrayOutputStream outBuffer = new ByteArrayOutputStream();
     private int deviceNumber;
     private USBConnection connection;
     private DebugAPI debugAPI;

  TransportUSB(String shortDesc, DebugAPI debugAPI) {
       try {
         // Takes the text from two characters after the first '(' to two before the last ')' and
         // parses it as hex, e.g. "Dev ( 1f )" gives 0x1f = 31; non-hex text gives -1.
         deviceNumber = Integer.parseInt(shortDesc.substring(shortDesc.indexOf('(') + 2,
          shortDesc.lastIndexOf(')') - 1), 16);
       }
       catch (NumberFormatException nfe) {
         deviceNumber = -1;
       }
       this.debugAPI = debugAPI;
       outBuffer.reset();
  }

  public Class getExceptionClass() {
    return IOException.class;
  }

  static Vector getAttachedDevices(IDE ide) {
    try {
      int[] devices = USBConnection.getAttachedDevices();
      Vector v = new Vector(devices.length);
      for (int i = 0; i < devices.length; i++) {
        // Zero ids are skipped; each other id is put into the label in hex, which the constructor
        // parses back.
        if (devices[i] != 0) {
          v.addElement(Util.format1(Util.stripMnemonic(ide.getResourceString
            ("MenuDebugAttachDeviceUSB")),
            (Object) Integer.toHexString(devices[i])));
        }
      }
      return v;
    }
    catch (UnsatisfiedLinkError e) {
      // USB support is not available
      return new Vector();
    }
  }

  void startConnectThread() {
    new ConnectThread(this).start();
  }

  public void fini() {
    closed = true;
    if (connection != null)
      connection.closeChannel();
  }

  void writeByteImpl(int nextByte) throws java.io.IOException {
    synchronized(outBuffer) {
      outBuffer.write(nextByte);
    }
  }

  void writeByteImpl(byte[] byteArray) throws java.io.IOException {
    synchronized(outBuffer) {
      outBuffer.write(byteArray);
    }
  }

  public void flush() throws java.io.IOException {
    synchronized(outBuffer) {
      byte[] packet = outBuffer.toByteArray();
      // An empty buffer sends no packet but is still reset.
      if (packet.length > 0)
         connection.sendPacket(packet, 0, packet.length);
       outBuffer.reset();
    }
  }

  public int readByte() throws java.io.IOException {
    byte nextByte;
    // Refill only once every buffered byte has been handed out.
    if (readPos == bufferLength) {
      fillBuffer();
    }

    if (readPos < bufferLength) {
      nextByte = readBuffer[readPos++];

      if (DebugLog.isCommEnabled()) {
        DebugLog.log("<<" + Util.toPrefixedHex(nextByte, 2));
      }
      // Masking maps bytes 0x80..0xFF to 128..255, so -1 can only mean end of input.
      return nextByte & 0xff;
    }
    else {
      // Reached only when receivePacket reported a negative length.
      return -1;
    }
  }

  private void fillBuffer() throws java.io.IOException {
    // Loops past zero-length packets; any nonzero result, including a negative one, ends the wait.
    while (true) {
      bufferLength = connection.receivePacket(readBuffer);
      if (bufferLength != 0) break;
    }
    readPos = 0;
  }

  static class ConnectThread extends Thread implements USBConnectionListener {
       private final TransportUSB owner;

    ConnectThread(TransportUSB owner) {
       this.owner = owner;
    }

    public void run() {
      try {
        owner.connection = new USBConnection();
        owner.connection.openChannel(channelName, owner.deviceNumber, this);
      }
      catch (Throwable e) {
        owner.fini();
        owner.connectError = new IDEError(e);
      }
      owner.awaitConnectDialog();
    }

    public byte[] getPasswordHash(int attemptsRemain) {
      byte[] result = null;
      Object waitObject = new Object();
      // Try number is 10 - attemptsRemain: 5 left gives try 5 with a masked field, 4 left gives
      // try 6 with plain text, 0 left gives try 10 with two confirmations.
      PasswordHelper helper = owner.new PasswordHelper(waitObject, 10 - attemptsRemain);
      try {
        synchronized (waitObject) {
          // Posting inside the lock is needed because the helper's run takes the same lock, so it
          // cannot notify before wait releases it.
          SwingUtilities.invokeLater(helper);
          waitObject.wait();
        }
      }
      catch (InterruptedException e) {}

      // A refusal or cancel leaves the hash null, which is set on the debug API and returned.
      if (helper._error == null) {
        result = helper._pwdHash;
      }

      owner.debugAPI.setPassword(result);
      return result;
    }
  }

  class PasswordHelper implements Runnable {
    Object _waitObject;
    int _tryNumber;
    String _error;
    byte[] _pwdHash;

    public PasswordHelper(Object waitObject, int tryNumber) {
      _waitObject = waitObject;
      _tryNumber = tryNumber;
    }

    public void run() {
      synchronized(_waitObject) {
        if (_tryNumber == 10) {
          // Get confirmation for last attempt
          if (!ide.confirm("QuestionLastPasswordAttempt")) {
            _error = "ErrorCantConnectBadPassword";
            _waitObject.notify();
            return;
          }
          if (!ide.confirm("QuestionLastPasswordAreYouSure")) {
            _error = "ErrorCantConnectBadPassword";
            _waitObject.notify();
            return;
          }
        }

        String title = null;
        JTextField edit = null;
        if (_tryNumber <= 5) {
          title = ide.getResourceString("TitleEnterPassword");
          edit = new JPasswordField();
        }
        else {
          title = Util.format1(ide.getResourceString("TitleEnterPasswordAttempt"),
            (Object) Integer.toString(_tryNumber));
          edit = new JTextField();
        }

        if (!ide.askWithHelp("PasswordDialog", edit, title)) {
          _error = "ErrorCantConnectBadPassword";
          _waitObject.notify();
          return;
        }

        _pwdHash = DebugAPI.hashPassword(edit.getText());
        _waitObject.notify();
      }
    }
  }
}
