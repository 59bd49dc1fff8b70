/*
 * Stand-in for javax.comm (the Java Communications API), which no package registry serves: only
 * the members the IDE's serial transport calls. It is not the real API. The serial ports are the
 * ones named in the system property javax.comm.ports, e.g. "COM9=127.0.0.1:3565,COM10=...": each
 * is a TCP connection to a program that plays the device end of the line (the simulator
 * stand-in's SerialLink).
 */
package javax.comm;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

public class CommPortIdentifier {
    public static final int PORT_SERIAL = 1;

    private final String name;
    private final String host;
    private final int port;

    private CommPortIdentifier(String name, String host, int port) {
        this.name = name;
        this.host = host;
        this.port = port;
    }

    /** The ports of the javax.comm.ports property; entries that don't parse are skipped. */
    public static Enumeration getPortIdentifiers() {
        Vector v = new Vector();
        StringTokenizer st = new StringTokenizer(System.getProperty("javax.comm.ports", ""), ",");
        while (st.hasMoreTokens()) {
            String entry = st.nextToken().trim();
            int eq = entry.indexOf('=');
            int colon = entry.lastIndexOf(':');
            if (eq <= 0 || colon < eq) {
                continue;
            }
            try {
                v.addElement(new CommPortIdentifier(entry.substring(0, eq), entry.substring(eq + 1, colon),
                        Integer.parseInt(entry.substring(colon + 1))));
            } catch (NumberFormatException e) {
                // not a port entry
            }
        }
        return v.elements();
    }

    public int getPortType() {
        return PORT_SERIAL;
    }

    public String getName() {
        return name;
    }

    /** Connects to the device end within timeout milliseconds. */
    public SerialPort open(String appName, int timeout) throws IOException {
        // appName is ignored here. javax.comm records it as the port's owner and throws
        // PortInUseException while another owner holds the port.
        Socket s = new Socket();
        s.connect(new InetSocketAddress(host, port), timeout);
        s.setTcpNoDelay(true);
        return new SerialPort(name, s);
    }
}
