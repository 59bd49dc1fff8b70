/*
 * Drives the IDE's debugger windows end to end in child JVMs. Each test compiles a two-class
 * fixture with rapc.Rapc into a sim folder of a fresh temporary folder. It then runs IDE.main
 * -test with a check class and asserts on the text that check prints, using the whole output as
 * the failure message. The main test matches fragments from many windows at a breakpoint, after a
 * step over and after a return, then parses the heap dump the session leaves, using readHprof. The
 * other tests attach over a serial link or to an already running simulator, push a Remote Control
 * key, and reconcile native profile sample counts.
 */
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

import net.rim.test.ChildJvm;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The debugger windows against the simulator stand-in, run inside the IDE (needs a display: xvfb-run). */
public class DebugWindowsTest {
    /**
     * A fresh folder for each test: it holds Hello.java, the compiled sim folder and heap.hprof,
     * and it is handed to every ChildJvm call as its first argument.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds module "hello" with the rapc stand-in into the simulator folder sim: demo.Hello (static synchronized main:
     * lines 5-9, calling Counter.add at 7) and demo.Counter (statics total, limit; static synchronized add: lines 17-20).
     * The source stays where the IDE looks first (else it asks for it in a dialog): its working directory.
     */
    private File deploy() throws Exception {
        String src = "package demo;\n\nclass Hello {\n    public static synchronized void main(String[] args) {\n        int count = 0;\n"
                + "        count++;\n        Counter.add(count);\n        count++;\n    }\n}\n\nclass Counter {\n    static int total;\n"
                + "    static int limit;\n\n    static synchronized void add(int n) {\n        int sum = n + total;\n        int next = sum + 1;\n"
                + "        total = next;\n    }\n}\n";
        // The file is written and closed before rapc runs, so the child JVM reads it complete.
        OutputStream out = new FileOutputStream(new File(tmp.getRoot(), "Hello.java"));
        out.write(src.getBytes("UTF-8"));
        out.close();
        // "codename=sim/hello" puts module hello in the sim subfolder, the one deploy returns and
        // every session points the IDE at.
        ChildJvm rapc = ChildJvm.run(tmp.getRoot(), null, "rapc.Rapc", "codename=sim/hello", "Hello.java");
        // If the exit code is not zero, the failure message is rapc's captured output.
        assertEquals(rapc.output, 0, rapc.exitCode);
        return new File(tmp.getRoot(), "sim");
    }

    private ChildJvm session(File dir, String comm, Map<String, String> env) throws Exception {
        // DebugWindowsCheck gets one '|'-joined argument: the sim folder, this JVM's class path,
        // and the connection kind ("socket", "COM9" or "attach" in these tests). The empty png
        // leaves the screenshot name as the DEBUGWIN_SHOT value alone.
        return check("DebugWindowsCheck", dir.getPath() + "|" + System.getProperty("java.class.path") + "|" + comm, "", env);
    }

    /** IDE.main -test name "arg" in a child JVM (needs a display); with DEBUGWIN_SHOT set, "|<DEBUGWIN_SHOT><png>" is added. */
    private ChildJvm check(String name, String arg, String png, Map<String, String> env) throws Exception {
        // Skips rather than fails the test on a headless JVM, since the IDE opens windows; deploy
        // may already have run by then.
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        String shot = System.getenv("DEBUGWIN_SHOT");
        // The screenshot path is appended only when DEBUGWIN_SHOT is set, adding one more '|'
        // field. For example, png "-keys.png" with DEBUGWIN_SHOT=/tmp/a adds "|/tmp/a-keys.png".
        return ChildJvm.run(tmp.getRoot(), env, "net.rim.ide.IDE", "-test", name, arg + (shot != null ? "|" + shot + png : ""));
    }

    @Test
    public void windowsShowTheStandInsStateAndFollowAStep() throws Exception {
        ChildJvm r = session(deploy(), "socket", null);
        // When screenshots are taken, the child output is echoed too, so it can be read beside
        // them.
        if (System.getenv("DEBUGWIN_SHOT") != null) System.out.println(r.output);
        assertEquals(r.output, 0, r.exitCode);
        String[] shown = { "break: 133 line 19", "Calls| Counter.add | 19", "Calls| Hello.main | 7", "Stack: 2 rows",
                "Stack| 0x00000016", "MachineLocals: 3 rows", "MachineLocals| 2 | 0x000000CB", "ByteCode: 15 rows",
                "Breakpoints: 2 rows", "Breakpoints| Counter.add 19", "Breakpoints| Hello.main 5", "Breakpoints popup shown: true",
                "Delete key: Breakpoints: 1 rows", "Delete key: Breakpoints| Counter.add 19",
                "Calls row 1 clicked: Locals| args |", "Calls row 1 clicked: Locals| count |",
                "Calls row 0 clicked: Locals| n | 3 | int",
                "Profile icon clicked: Profile|     demo.Counter.add |",
                "Threads popup: Watch '@ref'|Save table contents to file|Make thread current|", "thread made current: true, frames 0",
                "thread made current: true, frames 2",
                "MemStats| Code modules (flash) | 1 | 56 | 56 | 0", "MemStats| RAM | 4 | 32 | 32 | 0",
                "EventLog|     VM started, 1 modules", "EventLog|     Module hello loaded", "Threads: 2 rows", "Processes: 2 rows",
                "Processes| @00001001", "Processes| @00001002", "Locks: 2 rows", "Locks| @00002001", "Locks| @00002002",
                "Objects: 4 rows", "Objects| hello(1): RAM", "Objects| Root process(0): RAM",
                "Coverage| 54.5% Totals (6/11)", "Coverage| 75.0% add (3/4)", "Coverage| 60.0% main (3/5)",
                "ObjectStats| void | 4 | 32", "Profile| Code Execution | 100.00% | 23 | 2", "Profile| hello | 100.00% | 23 | 2",
                "Locals: 3 rows", "Locals| n | 3 | int", "Locals| sum | 103 | int", "Locals| next | 203 | int", "Statics| total | 0 | int",
                "Statics| limit | 0 | int", "RemoteControl| image 320x240",
                "copy Locals| n       3       int/sum     103     int/next    203     int/",
                "file Locals| n       3       int/sum     103     int/next    203     int/", "found in Locals: next\t203\tint",
                "watched: [sum | 103 | int,", "dragged to Watch: [sum | 103 | int, n | 3 | int,",
                "mistake Stack: [Expecting a hexadecimal constant.]", "mistake MachineLocals: [Expecting a hexadecimal constant.]",
                "mistake Breakpoints: [Breakpoint count must be an integer.]",
                "mistake ByteCode: [No executable code at the selected line.]", "mistake Objects: [No path found.]",
                "step over: line 20", "after step Calls| Counter.add | 20", "after step Stack| 0x00000017",
                "after step MachineLocals| 2 | 0x000000CC", "after step Locals| n | 4 | int", "after step Locals| sum | 104 | int",
                "after step Locals| next | 204 | int",
                "after step Profile| Code Execution | 100.00% | 24 | 2", "after step ProcessStats| cpu 100%",
                "after step Coverage| 63.6% Totals (7/11)", "after step Processes: 2 rows", "after step Locks: 2 rows",
                "step over: line 7", "after return Calls: 1 rows", "after return Locks: 1 rows", "after return Locks| @00002002",
                "line broken: refreshed" };
        // The failure message names the missing fragment and then gives the full output.
        for (int i = 0; i < shown.length; i++) assertTrue(shown[i] + "\n" + r.output, r.output.contains(shown[i]));
        // Remote Control started the screen proxy the shipped settings name (SimulatorProxyCommand).
        assertTrue(r.output, r.output.contains(new File(System.getProperty("java.home"), "bin/java").getPath() + " -cp "
                + System.getProperty("java.class.path") + " simulator.ScreenProxy"));
        // Debug > Heap dump wrote an HPROF file a reader takes in: every record and heap entry parses.
        Map<String, Integer> heap = readHprof(new File(tmp.getRoot(), "heap.hprof"));
        // readHprof has already asserted that every record and heap entry parses and that instance
        // sizes match their class chains. This adds that demo/Hello was loaded exactly once,
        // spelled with a slash as the name string is stored in the file.
        assertEquals(heap.toString(), Integer.valueOf(1), heap.get("class demo/Hello"));
    }

    /**
     * Reads an HPROF 1.0.1 file: the header, then each record; heap dump records are read entry by
     * entry (roots, class dumps, instances, arrays) and an instance's field bytes must match its
     * class's fields. Returns the count of each record/entry kind and of each loaded class name.
     */
    static Map<String, Integer> readHprof(File f) throws Exception {
        // DataInputStream reads big-endian numbers, the byte order HPROF uses.
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.BufferedInputStream(new java.io.FileInputStream(f)));
        // A TreeMap, so the toString used as a failure message lists the keys in sorted order.
        Map<String, Integer> n = new java.util.TreeMap<String, Integer>();
        try {
            StringBuffer head = new StringBuffer();
            // The header is a zero-terminated ASCII string.
            for (int c; (c = in.read()) != 0;) head.append((char) c);
            assertEquals("JAVA PROFILE 1.0.1", head.toString());
            // Every ID below is read as a 4-byte int, which holds only because this size is
            // asserted to be 4.
            int id = in.readInt();
            assertEquals(4, id);
            // Skips the 8-byte timestamp.
            in.readLong();
            // strings maps string IDs to text for class names; the next three maps, keyed by class
            // object ID, feed the instance-size check after the loop.
            Map<Integer, String> strings = new java.util.HashMap<Integer, String>();
            Map<Integer, Integer> instanceSize = new java.util.HashMap<Integer, Integer>();
            Map<Integer, Integer> superOf = new java.util.HashMap<Integer, Integer>();
            Map<Integer, Integer> instanceBytes = new java.util.HashMap<Integer, Integer>();
            int tag;
            // read() returns -1 at end of file, which ends the loop. Each record is a tag, a
            // 4-byte time offset and a 4-byte body length.
            while ((tag = in.read()) >= 0) {
                in.readInt();
                int len = in.readInt();
                count(n, "record " + tag);
                // The body is read whole and parsed from its own stream. A wrong entry size inside
                // it therefore shows up as an EOFException or an unknown entry, not as a shifted
                // outer record.
                byte[] body = new byte[len];
                in.readFully(body);
                java.io.DataInputStream b = new java.io.DataInputStream(new java.io.ByteArrayInputStream(body));
                if (tag == 0x01) {
                    int sid = b.readInt();
                    // A string record is its ID followed by UTF-8 bytes filling the rest of the
                    // body, hence len - 4 bytes from offset 4.
                    strings.put(sid, new String(body, 4, len - 4, "UTF-8"));
                } else if (tag == 0x02) {
                    // Skips the class serial number, class object ID and stack trace serial
                    // number. The fourth int is the name's string ID; if no earlier string record
                    // carried it, the key reads "class null".
                    b.readInt();
                    b.readInt();
                    b.readInt();
                    count(n, "class " + strings.get(b.readInt()));
                } else if (tag == 0x0C || tag == 0x1C) {
                    // available() on a byte-array stream is exactly the bytes left, so entries are
                    // read until the body is used up.
                    while (b.available() > 0) {
                        int sub = b.read();
                        count(n, "entry " + sub);
                        switch (sub) {
                        // Root entries with one, two or three 4-byte fields, grouped here by size
                        // only.
                        case 0xFF: case 0x05: case 0x07: b.readInt(); break;
                        case 0x01: case 0x04: case 0x06: b.readInt(); b.readInt(); break;
                        case 0x02: case 0x03: case 0x08: b.readInt(); b.readInt(); b.readInt(); break;
                        // Class dump: keeps the superclass ID and the summed size of the declared
                        // instance fields. It skips five further IDs, the declared instance size,
                        // the constant pool, and the static fields with their values.
                        case 0x20: {
                            int cls = b.readInt();
                            b.readInt();
                            superOf.put(cls, b.readInt());
                            for (int i = 0; i < 5; i++) b.readInt();
                            // The declared instance size is skipped; the check after the loop
                            // recomputes it from the field lists instead.
                            b.readInt();
                            for (int i = b.readUnsignedShort(); i > 0; i--) { b.readUnsignedShort(); skip(b, b.read()); }
                            for (int i = b.readUnsignedShort(); i > 0; i--) { b.readInt(); skip(b, b.read()); }
                            int size = 0;
                            // Instance field entries carry a name ID and a type but no value, so
                            // skip gets null and only returns the type's size. For example, one
                            // field of type 10 and one of type 2 sum to 8.
                            for (int i = b.readUnsignedShort(); i > 0; i--) { b.readInt(); size += skip(null, b.read()); }
                            instanceSize.put(cls, size);
                            break;
                        }
                        // Instance dump: object ID, stack serial, class ID, then that many field
                        // bytes. Only the last byte count seen per class is kept.
                        case 0x21: {
                            b.readInt();
                            b.readInt();
                            int cls = b.readInt();
                            int bytes = b.readInt();
                            b.skipBytes(bytes);
                            instanceBytes.put(cls, bytes);
                            break;
                        }
                        // Object array: ID, serial, element count k, array class ID, then k 4-byte
                        // IDs.
                        case 0x22: { b.readInt(); b.readInt(); int k = b.readInt(); b.readInt(); b.skipBytes(4 * k); break; }
                        // Primitive array: ID, serial, count, element type, then count values of
                        // that type, each passed over by skip.
                        case 0x23: { b.readInt(); b.readInt(); int k = b.readInt(); int t = b.read(); for (int i = 0; i < k; i++) skip(b, t); break; }
                        // Any other sub-tag fails the test, since its size cannot be known.
                        default: throw new AssertionError("unknown heap entry " + sub);
                        }
                    }
                }
            }
            // For each class with instances, the field bytes must equal the sum over the class and
            // its superclasses. For example, a class with 8 bytes of fields whose superclass has
            // no dumped fields must show 8.
            for (Map.Entry<Integer, Integer> e : instanceBytes.entrySet()) {
                int size = 0;
                // Walks up through superOf until the ID 0 that ends the chain; each class on the
                // way must have its own class dump.
                for (Integer c = e.getKey(); c != null && c != 0; c = superOf.get(c)) {
                    assertTrue("no class dump for " + c, instanceSize.containsKey(c));
                    size += instanceSize.get(c);
                }
                assertEquals("field bytes of an instance of " + e.getKey(), size, (int) e.getValue());
            }
        } finally {
            // Closed in finally, so an assertion failure mid-file still releases the file.
            in.close();
        }
        return n;
    }

    /**
     * Adds 1 to the key's count, starting it at 1 when the key is absent.
     */
    private static void count(Map<String, Integer> n, String key) {
        n.put(key, n.containsKey(key) ? n.get(key) + 1 : 1);
    }

    /** Skips (when in is given) one value of an HPROF basic type; returns its size. */
    private static int skip(java.io.DataInputStream in, int type) throws java.io.IOException {
        int size;
        switch (type) {
        // Sizes by HPROF basic type code; type 2 is an object ID, sized 4 to match the asserted ID
        // size.
        case 2: case 6: case 10: size = 4; break;
        case 4: case 8: size = 1; break;
        case 5: case 9: size = 2; break;
        case 7: case 11: size = 8; break;
        default: throw new AssertionError("unknown basic type " + type);
        }
        // With null nothing is consumed, which is how instance field declarations are sized.
        if (in != null) in.skipBytes(size);
        return size;
    }

    @Test
    public void serialAttachThroughAPortReachesTheBreakpoint() throws Exception {
        final File dir = deploy();
        // Binding to port 0 picks an unused port; the socket is closed so SerialLink can listen on
        // that number.
        ServerSocket free = new ServerSocket(0);
        final int port = free.getLocalPort();
        free.close();
        // The device end of the line: the stand-in VM behind a serial handshake, on the port COM9 names.
        Thread device = new Thread() {
            public void run() {
                try {
                    // SerialLink runs inside this test JVM, listening on the port and serving the
                    // VM from the deployed folder.
                    simulator.SerialLink.main(new String[] { "-dir", dir.getPath(), "-listen", "" + port });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // A daemon thread, so a thread still listening does not keep the test JVM alive.
        device.setDaemon(true);
        device.start();
        // The child JVM reads JAVA_TOOL_OPTIONS at start, so the IDE sees a javax.comm.ports
        // property naming COM9 as this localhost port.
        ChildJvm r = session(dir, "COM9",
                Collections.singletonMap("JAVA_TOOL_OPTIONS", "-Djavax.comm.ports=COM9=127.0.0.1:" + port));
        assertEquals(r.output, 0, r.exitCode);
        assertTrue(r.output, r.output.contains("break: 133 line 19"));
        // Over the serial line, the IDE reaches the breakpoint and reports that it launched no
        // simulator.
        assertTrue(r.output, r.output.contains("simulator launch: false"));
    }

    /** Debug > Attach to > Simulator with a stand-in already running: it attaches and runs no simulator command. */
    @Test
    public void attachToARunningSimulatorLaunchesNone() throws Exception {
        final File dir = deploy();
        Thread sim = new Thread() {
            public void run() {
                try {
                    // Started in this test JVM before the session, so the IDE finds the simulator
                    // already running.
                    simulator.Simulator.main(new String[] { "-dir", dir.getPath() });
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        sim.setDaemon(true);
        sim.start();
        ChildJvm r = session(dir, "attach", null);
        assertEquals(r.output, 0, r.exitCode);
        assertTrue(r.output, r.output.contains("break: 133 line 19"));
        // The IDE must attach to the running simulator and not run its simulator command.
        assertTrue(r.output, r.output.contains("simulator command ran: false"));
    }

    /** Remote Control (shipped proxy command with a key) while the program runs: the key reaches the stand-in VM's input queue. */
    @Test
    public void remoteControlPushesAProxyKeyIntoTheRunningVM() throws Exception {
        // RemoteControlCheck gets the sim folder and the key data "1,2,3,4,5" as a second '|'
        // field; "-keys.png" names its screenshot.
        ChildJvm r = check("RemoteControlCheck", deploy().getPath() + "|1,2,3,4,5", "-keys.png", null);
        assertEquals(r.output, 0, r.exitCode);
        // The simulator's own line in the child output shows the event queued.
        assertTrue(r.output, r.output.contains("[simulator] input event 1,2,3,4,5 (1 queued)"));
    }

    /**
     * Profile in RIM mode against the stand-in at protocol 1.41: Options > the sampling type shows the sampled profile (also
     * after a step), and Native writes the stand-in's samples; the text NativeProfile makes of them with the stand-in's map
     * counts its routines: one sample per line entry run (as many as the sampled profile) and one per request answered.
     */
    @Test
    public void nativeProfileCountsTheStandInsRoutines() throws Exception {
        // NativeProfileCheck gets the sim folder and this JVM's class path.
        ChildJvm r = check("NativeProfileCheck", deploy().getPath() + "|" + System.getProperty("java.class.path"), "-native.png", null);
        if (System.getenv("DEBUGWIN_SHOT") != null) System.out.println(r.output);
        assertEquals(r.output, 0, r.exitCode);
        // Only the prefix is checked, so any stopping line passes.
        assertTrue(r.output, r.output.contains("break: 133 line "));
        assertTrue(r.output, r.output.contains("Profile| Code Execution | 100.00% | "));
        // Before the step, the sampled profile counts 3.
        assertTrue(r.output, r.output.contains("Sampled| Code Execution | 100.00% | 3 | "));
        assertTrue(r.output, r.output.contains("step: 134 line "));
        // the sampled profile and the native samples both count the line entries the stand-in ran
        int lines = samples(r.output, "Stepped\\| Code Execution \\| 100.00% \\| (\\d+) \\| ");
        // More than 3 means the step added line entries to the profile.
        assertTrue(r.output, lines > 3);
        assertTrue(r.output, r.output.contains("editor: native.txt"));
        assertTrue(r.output, r.output.contains("native| unmappable samples: 0\n"));
        int total = samples(r.output, "native\\| Total samples: (\\d+)\n");
        // These counts are the sample columns of the routines mapped to 10000:10fff, 11000:11fff
        // and 12000:12001 in simulator.map.
        int requests = samples(r.output, "native\\| +[0-9.]+% simulator\\.Simulator\\.handle +\\S+simulator\\.map +10000:10fff +(\\d+)\n");
        int later = samples(r.output, "native\\| +[0-9.]+% simulator\\.LaterRequests\\.handle +\\S+simulator\\.map +12000:12001 +(\\d+)\n");
        // Native samples of simulator.Simulator.nextLine must equal the sampled profile's line
        // entries.
        assertEquals(lines, samples(r.output, "native\\| +[0-9.]+% simulator\\.Simulator\\.nextLine +\\S+simulator\\.map +11000:11fff +(\\d+)\n"));
        // The total must split exactly into requests answered, lines run and later requests, so no
        // other routine may hold samples; e.g. 20 + 5 + 1 = 26.
        assertEquals(total, requests + lines + later);
        // The dump holds 4 bytes per sample, so 26 samples make 104 bytes.
        assertTrue(r.output, r.output.contains("native dump: " + 4 * total + " bytes"));
    }

    private static int samples(String output, String regex) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile(regex).matcher(output);
        // A missing match fails with the regex and the whole output.
        assertTrue(regex + "\n" + output, m.find());
        // Group 1 holds the count.
        return Integer.parseInt(m.group(1));
    }
}
