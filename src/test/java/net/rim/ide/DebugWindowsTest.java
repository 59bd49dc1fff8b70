package net.rim.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.Map;

import net.rim.dwarf.AddressRange;
import net.rim.dwarf.DebugClass;
import net.rim.dwarf.DebugField;
import net.rim.dwarf.DebugMethod;
import net.rim.dwarf.DebugVariable;
import net.rim.dwarf.LineNumber;
import net.rim.dwarf.PrimitiveType;
import net.rim.dwarf.Type;
import net.rim.test.ChildJvm;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The debugger windows against the simulator stand-in, run inside the IDE (needs a display: xvfb-run). */
public class DebugWindowsTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Deploys module "hello" (a 100-byte .cod): demo.Hello (statics total, limit), main: lines 10-13 at 0x10, 0x14, 0x18, 0x1c. */
    private File deploy() throws Exception {
        File dir = tmp.newFolder("sim");
        DebugClass c = new DebugClass("demo", "Hello", 100, "Hello.java", 0, null, 1);
        DebugMethod main = new DebugMethod("main", 9, new PrimitiveType("void", 10, 0), new DebugVariable[0],
                new AddressRange(0x10, 0x20), new LineNumber[] { new LineNumber(0x10, 10), new LineNumber(0x14, 11),
                        new LineNumber(0x18, 12), new LineNumber(0x1c, 13) },
                new DebugVariable[] { new DebugVariable("count", new PrimitiveType("int", 5, 4), 0, new AddressRange(0x10, 0x20)) });
        c.setMembers(new Type[0], new DebugField[0], new DebugField[] { new DebugField("total", new PrimitiveType("int", 5, 4), 8, 0),
                new DebugField("limit", new PrimitiveType("int", 5, 4), 8, 4) }, new DebugMethod[] { main }, new Type[0]);
        net.rim.dwarf.Module m = new net.rim.dwarf.Module("hello", 1000000);
        m.addType(c);
        OutputStream out = new FileOutputStream(new File(dir, "hello.debug"));
        m.write(out);
        out.close();
        // The source, where the IDE looks first (else it asks for it in a dialog): its working directory.
        StringBuffer src = new StringBuffer("package demo;\n");
        for (int i = 2; i < 10; i++) src.append("\n");
        src.append("class Hello { static void main() {\n int count = 0;\n count++;\n count++;\n} }\n");
        out = new FileOutputStream(new File(tmp.getRoot(), "Hello.java"));
        out.write(src.toString().getBytes("UTF-8"));
        out.close();
        File cod = new File(dir, "hello.cod");
        out = new FileOutputStream(cod);
        out.write(new byte[100]);
        out.close();
        cod.setLastModified(1000000 * 1000L);
        return dir;
    }

    private ChildJvm session(File dir, String comm, Map<String, String> env) throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        String shot = System.getenv("DEBUGWIN_SHOT");
        return ChildJvm.run(tmp.getRoot(), env, "net.rim.ide.IDE", "-test", "DebugWindowsCheck",
                dir.getPath() + "|" + System.getProperty("java.class.path") + "|" + comm + (shot != null ? "|" + shot : ""));
    }

    @Test
    public void windowsShowTheStandInsStateAndFollowAStep() throws Exception {
        ChildJvm r = session(deploy(), "socket", null);
        if (System.getenv("DEBUGWIN_SHOT") != null) System.out.println(r.output);
        assertEquals(r.output, 0, r.exitCode);
        String[] shown = { "break: 133 line 12", "Calls| Hello.main | 11", "Stack: 2 rows", "Stack| 0x00000013",
                "MachineLocals| 0 | 0x00000003", "ByteCode: 16 rows", "Breakpoints| Hello.main 12",
                "MemStats| Code modules (flash) | 1 | 100 | 100 | 0", "EventLog|     VM started, 1 modules",
                "EventLog|     Module hello loaded", "Threads: 2 rows", "Processes: 1 rows", "Objects: 2 rows",
                "Coverage| 75.0% Totals (3/4)", "Coverage| 75.0% main (3/4)", "ObjectStats| void | 2 | 16",
                "Profile| Code Execution | 100.00% | 12 | 1", "Profile| hello | 100.00% | 12 | 1", "Locals| count | 3 | int",
                "Statics| total | 0 | int", "Statics| limit | 0 | int", "RemoteControl| image 320x240",
                "mistake Stack: [Expecting a hexadecimal constant.]", "mistake MachineLocals: [Expecting a hexadecimal constant.]",
                "mistake Breakpoints: [Breakpoint count must be an integer.]",
                "mistake ByteCode: [No executable code at the selected line.]", "mistake Objects: [No path found.]",
                "step over: line 13", "after step Calls| Hello.main | 12", "after step Stack| 0x00000014",
                "after step MachineLocals| 0 | 0x00000004", "after step Locals| count | 4 | int",
                "after step Profile| Code Execution | 100.00% | 16 | 1", "after step ProcessStats| cpu 100%",
                "after step Coverage| 100.0% Totals (4/4)", "line broken: refreshed" };
        for (int i = 0; i < shown.length; i++) assertTrue(shown[i] + "\n" + r.output, r.output.contains(shown[i]));
        // Remote Control started the screen proxy the shipped settings name (SimulatorProxyCommand).
        assertTrue(r.output, r.output.contains(new File(System.getProperty("java.home"), "bin/java").getPath() + " -cp "
                + System.getProperty("java.class.path") + " simulator.ScreenProxy"));
        // Debug > Heap dump wrote an HPROF file a reader takes in: every record and heap entry parses.
        Map<String, Integer> heap = readHprof(new File(tmp.getRoot(), "heap.hprof"));
        assertEquals(heap.toString(), Integer.valueOf(1), heap.get("class demo/Hello"));
    }

    /**
     * Reads an HPROF 1.0.1 file: the header, then each record; heap dump records are read entry by
     * entry (roots, class dumps, instances, arrays) and an instance's field bytes must match its
     * class's fields. Returns the count of each record/entry kind and of each loaded class name.
     */
    static Map<String, Integer> readHprof(File f) throws Exception {
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.BufferedInputStream(new java.io.FileInputStream(f)));
        Map<String, Integer> n = new java.util.TreeMap<String, Integer>();
        try {
            StringBuffer head = new StringBuffer();
            for (int c; (c = in.read()) != 0;) head.append((char) c);
            assertEquals("JAVA PROFILE 1.0.1", head.toString());
            int id = in.readInt();
            assertEquals(4, id);
            in.readLong();
            Map<Integer, String> strings = new java.util.HashMap<Integer, String>();
            Map<Integer, Integer> instanceSize = new java.util.HashMap<Integer, Integer>();
            Map<Integer, Integer> superOf = new java.util.HashMap<Integer, Integer>();
            Map<Integer, Integer> instanceBytes = new java.util.HashMap<Integer, Integer>();
            int tag;
            while ((tag = in.read()) >= 0) {
                in.readInt();
                int len = in.readInt();
                count(n, "record " + tag);
                byte[] body = new byte[len];
                in.readFully(body);
                java.io.DataInputStream b = new java.io.DataInputStream(new java.io.ByteArrayInputStream(body));
                if (tag == 0x01) {
                    int sid = b.readInt();
                    strings.put(sid, new String(body, 4, len - 4, "UTF-8"));
                } else if (tag == 0x02) {
                    b.readInt();
                    b.readInt();
                    b.readInt();
                    count(n, "class " + strings.get(b.readInt()));
                } else if (tag == 0x0C || tag == 0x1C) {
                    while (b.available() > 0) {
                        int sub = b.read();
                        count(n, "entry " + sub);
                        switch (sub) {
                        case 0xFF: case 0x05: case 0x07: b.readInt(); break;
                        case 0x01: case 0x04: case 0x06: b.readInt(); b.readInt(); break;
                        case 0x02: case 0x03: case 0x08: b.readInt(); b.readInt(); b.readInt(); break;
                        case 0x20: {
                            int cls = b.readInt();
                            b.readInt();
                            superOf.put(cls, b.readInt());
                            for (int i = 0; i < 5; i++) b.readInt();
                            b.readInt();
                            for (int i = b.readUnsignedShort(); i > 0; i--) { b.readUnsignedShort(); skip(b, b.read()); }
                            for (int i = b.readUnsignedShort(); i > 0; i--) { b.readInt(); skip(b, b.read()); }
                            int size = 0;
                            for (int i = b.readUnsignedShort(); i > 0; i--) { b.readInt(); size += skip(null, b.read()); }
                            instanceSize.put(cls, size);
                            break;
                        }
                        case 0x21: {
                            b.readInt();
                            b.readInt();
                            int cls = b.readInt();
                            int bytes = b.readInt();
                            b.skipBytes(bytes);
                            instanceBytes.put(cls, bytes);
                            break;
                        }
                        case 0x22: { b.readInt(); b.readInt(); int k = b.readInt(); b.readInt(); b.skipBytes(4 * k); break; }
                        case 0x23: { b.readInt(); b.readInt(); int k = b.readInt(); int t = b.read(); for (int i = 0; i < k; i++) skip(b, t); break; }
                        default: throw new AssertionError("unknown heap entry " + sub);
                        }
                    }
                }
            }
            for (Map.Entry<Integer, Integer> e : instanceBytes.entrySet()) {
                int size = 0;
                for (Integer c = e.getKey(); c != null && c != 0; c = superOf.get(c)) {
                    assertTrue("no class dump for " + c, instanceSize.containsKey(c));
                    size += instanceSize.get(c);
                }
                assertEquals("field bytes of an instance of " + e.getKey(), size, (int) e.getValue());
            }
        } finally {
            in.close();
        }
        return n;
    }

    private static void count(Map<String, Integer> n, String key) {
        n.put(key, n.containsKey(key) ? n.get(key) + 1 : 1);
    }

    /** Skips (when in is given) one value of an HPROF basic type; returns its size. */
    private static int skip(java.io.DataInputStream in, int type) throws java.io.IOException {
        int size;
        switch (type) {
        case 2: case 6: case 10: size = 4; break;
        case 4: case 8: size = 1; break;
        case 5: case 9: size = 2; break;
        case 7: case 11: size = 8; break;
        default: throw new AssertionError("unknown basic type " + type);
        }
        if (in != null) in.skipBytes(size);
        return size;
    }

    @Test
    public void serialAttachThroughAPortReachesTheBreakpoint() throws Exception {
        final File dir = deploy();
        ServerSocket free = new ServerSocket(0);
        final int port = free.getLocalPort();
        free.close();
        // The device end of the line: the stand-in VM behind a serial handshake, on the port COM9 names.
        Thread device = new Thread() {
            public void run() {
                try {
                    simulator.SerialLink.main(new String[] { "-dir", dir.getPath(), "-listen", "" + port });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        device.setDaemon(true);
        device.start();
        ChildJvm r = session(dir, "COM9",
                Collections.singletonMap("JAVA_TOOL_OPTIONS", "-Djavax.comm.ports=COM9=127.0.0.1:" + port));
        assertEquals(r.output, 0, r.exitCode);
        assertTrue(r.output, r.output.contains("break: 133 line 12"));
    }
}
