package net.rim.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Socket;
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

    /** Deploys module "hello": demo.Hello.main, lines 10-13 at 0x10, 0x14, 0x18, 0x1c. */
    private File deploy() throws Exception {
        File dir = tmp.newFolder("sim");
        DebugClass c = new DebugClass("demo", "Hello", 100, "Hello.java", 0, null, 1);
        DebugMethod main = new DebugMethod("main", 9, new PrimitiveType("void", 10, 0), new DebugVariable[0],
                new AddressRange(0x10, 0x20), new LineNumber[] { new LineNumber(0x10, 10), new LineNumber(0x14, 11),
                        new LineNumber(0x18, 12), new LineNumber(0x1c, 13) },
                new DebugVariable[] { new DebugVariable("count", new PrimitiveType("int", 5, 4), 0, new AddressRange(0x10, 0x20)) });
        c.setMembers(new Type[0], new DebugField[0], new DebugField[0], new DebugMethod[] { main }, new Type[0]);
        net.rim.dwarf.Module m = new net.rim.dwarf.Module("hello", 1000000);
        m.addType(c);
        OutputStream out = new FileOutputStream(new File(dir, "hello.debug"));
        m.write(out);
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
        return ChildJvm.run(tmp.getRoot(), env, "net.rim.ide.IDE", "-test", "DebugWindowsCheck",
                dir.getPath() + "|" + System.getProperty("java.class.path") + "|" + comm);
    }

    @Test
    public void windowsShowTheStandInsStateAndFollowAStep() throws Exception {
        ChildJvm r = session(deploy(), "socket", null);
        assertEquals(r.output, 0, r.exitCode);
        assertTrue(r.output, r.output.contains("break: 133 line 12"));
        assertTrue(r.output, r.output.contains("memstats: Code modules (flash) 1 100 100 0")); // one 100-byte module
        assertTrue(r.output, r.output.contains("stack: 0x00000013")); // 0x10 + 3 lines run
        assertTrue(r.output, r.output.contains("calls: Hello.main"));
        assertTrue(r.output, r.output.contains("Module hello loaded"));
        assertTrue(r.output, r.output.contains("coverage: 75.0% Totals (3/4)"));
        assertTrue(r.output, r.output.contains("step over: line 13"));
        assertTrue(r.output, r.output.contains("stack: 0x00000014"));
    }

    @Test
    public void serialAttachThroughAPortReachesTheBreakpoint() throws Exception {
        File dir = deploy();
        Process link = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
                System.getProperty("java.class.path"), "simulator.SerialLink", "-dir", dir.getPath(), "-listen", "3575")
                .redirectErrorStream(true).start();
        try {
            for (int i = 0; i < 100; i++) {
                try {
                    new Socket("127.0.0.1", 3575).close();
                    break;
                } catch (java.io.IOException e) {
                    Thread.sleep(100);
                }
            }
            ChildJvm r = session(dir, "COM9",
                    Collections.singletonMap("JAVA_TOOL_OPTIONS", "-Djavax.comm.ports=COM9=127.0.0.1:3575"));
            assertEquals(r.output, 0, r.exitCode);
            assertTrue(r.output, r.output.contains("break: 133 line 12"));
        } finally {
            link.destroy();
        }
    }
}
