/*
 * Part of the simulator stand-in (see Simulator.java): the device end of a serial line, for the
 * IDE's serial attach through the javax.comm stand-in. It is not the simulator. It accepts the
 * line's TCP connection, plays the device side of the handshake (waits for 7C A7 B6 DE, sends the
 * debug challenge, waits for the confirmation prompt, answers "Yup."), then runs the stand-in VM
 * on the line: host-to-device bytes are unescaped (A5 01 = A5, A5 02 = interrupt), device-to-host
 * bytes pass as they are.
 *
 * Usage: java -cp <classes> simulator.SerialLink [-dir <simulator dir>] [-listen 3565] [-minor 18]
 * with the IDE run with -Djavax.comm.ports=COM9=127.0.0.1:3565 and attached to COM9.
 */
package simulator;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class SerialLink {
  static final byte[] REQUEST = { (byte) 0x7C, (byte) 0xA7, (byte) 0xB6, (byte) 0xDE };
  static final byte[] CHALLENGE = bytes("IWantToBeDebuggedByYouAlo-o-one.BooBoopBeDoo");
  static final byte[] PROMPT = bytes("Are you sure?");
  static final byte[] REPLY = bytes("Yup.");

  public static void main(String[] args) throws Exception {
    String dir = ".";
    int listen = 3565;
    int minor = 18;
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("-dir")) dir = args[++i];
      else if (args[i].equals("-listen")) listen = Integer.parseInt(args[++i]);
      else if (args[i].equals("-minor")) minor = Integer.parseInt(args[++i]);
    }
    Simulator sim = new Simulator(new File(dir).getAbsolutePath());
    sim.minor = minor;
    sim.loadModules();
    ServerSocket server = new ServerSocket(listen, 1, InetAddress.getByName("127.0.0.1"));
    Simulator.log("serial line on 127.0.0.1:" + listen);
    Socket line = server.accept();
    server.close();
    line.setTcpNoDelay(true);
    handshake(line.getInputStream(), line.getOutputStream());
    Simulator.log("serial handshake done");

    // The VM serves a data and an interrupt connection, as over TCP; the line is pumped into them.
    ServerSocket local = new ServerSocket(0, 2, InetAddress.getByName("127.0.0.1"));
    Socket vmData = new Socket("127.0.0.1", local.getLocalPort());
    Socket data = local.accept();
    Socket vmInterrupt = new Socket("127.0.0.1", local.getLocalPort());
    Socket interrupt = local.accept();
    local.close();
    Thread toHost = pump(data.getInputStream(), line.getOutputStream(), null);
    pump(line.getInputStream(), data.getOutputStream(), interrupt.getOutputStream());
    sim.serve(vmData, vmInterrupt);
    toHost.join(2000); // the VM's last replies reach the line before it closes
    line.close();
  }

  static void handshake(InputStream in, OutputStream out) throws IOException {
    expect(in, REQUEST);
    out.write(CHALLENGE);
    out.flush();
    expect(in, PROMPT);
    out.write(REPLY);
    out.flush();
  }

  /** Reads until the bytes of want have arrived in a row. */
  static void expect(InputStream in, byte[] want) throws IOException {
    int matched = 0;
    while (matched < want.length) {
      int b = in.read();
      if (b < 0) throw new IOException("line closed during the handshake");
      matched = (byte) b == want[matched] ? matched + 1 : ((byte) b == want[0] ? 1 : 0);
    }
  }

  /** Copies in to out; with an interrupt stream, A5 01 is A5 and A5 02 an interrupt. */
  static Thread pump(final InputStream in, final OutputStream out, final OutputStream interrupt) {
    Thread t = new Thread() {
      public void run() {
        try {
          int b;
          while ((b = in.read()) >= 0) {
            if (interrupt != null && b == 0xA5) {
              int c = in.read();
              if (c == 0x02) {
                interrupt.write(0);
                interrupt.flush();
                continue;
              }
              b = 0xA5;
            }
            out.write(b);
            if (in.available() == 0) out.flush();
          }
        } catch (IOException e) {
          // a side closed
        }
        try {
          out.close();
        } catch (IOException e) {
          // already closed
        }
      }
    };
    t.setDaemon(true);
    t.start();
    return t;
  }

  static byte[] bytes(String s) {
    try {
      return s.getBytes("ISO-8859-1");
    } catch (java.io.UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }
}
