package net.rim.ide;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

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

/** The debugger against the simulator stand-in, run inside the IDE (needs a display: xvfb-run). */
public class DebuggerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Deploys module "hello" (demo.Hello.main, lines 10-13 at 0, 4, 8, 12, local count) to dir. */
    private File deploy(int debugTime, int codTime) throws Exception {
        File dir = tmp.newFolder("sim");
        DebugClass c = new DebugClass("demo", "Hello", 100, "Hello.java", 0, null, 1);
        DebugMethod main = new DebugMethod("main", 9, new PrimitiveType("void", 10, 0), new DebugVariable[0],
                new AddressRange(0, 16), new LineNumber[] { new LineNumber(0, 10), new LineNumber(4, 11),
                        new LineNumber(8, 12), new LineNumber(12, 13) },
                new DebugVariable[] { new DebugVariable("count", new PrimitiveType("int", 5, 4), 0, new AddressRange(0, 16)) });
        c.setMembers(new Type[0], new DebugField[0], new DebugField[0], new DebugMethod[] { main }, new Type[0]);
        net.rim.dwarf.Module m = new net.rim.dwarf.Module("hello", debugTime);
        m.addType(c);
        OutputStream out = new FileOutputStream(new File(dir, "hello.debug"));
        m.write(out);
        out.close();
        // The source, where the IDE looks first: in its working directory under the name the .debug gives.
        StringBuffer src = new StringBuffer("package demo;\n");
        for (int i = 2; i < 10; i++) src.append("\n");
        src.append("class Hello { static void main() {\n int count = 0;\n count++;\n count++;\n} }\n");
        OutputStream java = new FileOutputStream(new File(tmp.getRoot(), "Hello.java"));
        java.write(src.toString().getBytes("UTF-8"));
        java.close();
        File cod = new File(dir, "hello.cod");
        new FileOutputStream(cod).close();
        cod.setLastModified(codTime * 1000L);
        return dir;
    }

    private ChildJvm session(File dir, String mode) throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        return ChildJvm.run(tmp.getRoot(), null, "net.rim.ide.IDE", "-test", "DebugSessionCheck",
                dir.getPath() + "|" + System.getProperty("java.class.path") + "|" + mode);
    }

    @Test
    public void launchStopsAtStartupThenAtTheBreakpointAndStepsOver() throws Exception {
        ChildJvm r = session(deploy(1000000, 1000000), "run");
        assertEquals(r.output, 0, r.exitCode);
        assertTrue(r.output, r.output.contains("startup: 134 demo.Hello.main line 10"));
        assertTrue(r.output, r.output.contains("break: 133 main line 12 frames 1"));
        assertTrue(r.output, r.output.contains("local count = 3"));
        assertTrue(r.output, r.output.contains("step over: line 13"));
        assertTrue(r.output, r.output.contains("threads: 2"));
    }

    @Test
    public void aDebugFileOfAnotherBuildIsRejected() throws Exception {
        ChildJvm r = session(deploy(1000000, 2000000), "mismatch");
        assertEquals(r.output, 0, r.exitCode);
        assertTrue(r.output, r.output.contains("error: Bad debug information"));
    }
}
