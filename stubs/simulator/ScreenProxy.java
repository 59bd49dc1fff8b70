/*
 * Part of the simulator stand-in (see Simulator.java): the remote-control proxy that the IDE's
 * Remote Control window starts (setting SimulatorProxyCommand). It is not the simulator. It
 * connects to the window on 127.0.0.1:<port>, first the key line, then the screen line; sends
 * each key event given with -key as one record of five ints; and keeps the screen frames it
 * receives (length, offset, bytes) in its frame buffer until the window closes the line.
 *
 * Usage: java -cp <classes> simulator.ScreenProxy [-port 3567] [-key device,event,sub,data0,data1]...
 */
package simulator;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class ScreenProxy {
  public static void main(String[] args) throws Exception {
    int port = 3567;
    List keys = new ArrayList();
    for (int i = 0; i < args.length; i++) {
      if (args[i].equals("-port")) port = Integer.parseInt(args[++i]);
      else if (args[i].equals("-key")) keys.add(args[++i]);
    }
    Socket key = connect(port);
    Socket screen = connect(port);
    DataOutputStream k = new DataOutputStream(key.getOutputStream());
    for (int i = 0; i < keys.size(); i++) {
      StringTokenizer t = new StringTokenizer((String) keys.get(i), ",");
      for (int j = 0; j < 5; j++)
        k.writeInt(Integer.parseInt(t.nextToken().trim()));
    }
    k.flush();
    DataInputStream in = new DataInputStream(screen.getInputStream());
    byte[] frame = new byte[0];
    try {
      while (true) {
        int len = in.readInt();
        int offset = in.readInt();
        if (offset + len > frame.length) {
          byte[] bigger = new byte[offset + len];
          System.arraycopy(frame, 0, bigger, 0, frame.length);
          frame = bigger;
        }
        in.readFully(frame, offset, len);
      }
    } catch (EOFException e) {
      // the window closed the line
    }
    key.close();
    screen.close();
  }

  /** The window listens once it is open; tries for ten seconds. */
  static Socket connect(int port) throws IOException, InterruptedException {
    for (int i = 0;; i++) {
      try {
        return new Socket("127.0.0.1", port);
      } catch (IOException e) {
        if (i == 100) throw e;
        Thread.sleep(100);
      }
    }
  }
}
