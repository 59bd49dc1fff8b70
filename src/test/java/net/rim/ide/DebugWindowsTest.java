package net.rim.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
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

    /** Deploys module "hello" (a 100-byte .cod): demo.Hello.main, lines 10-13 at 0x10, 0x14, 0x18, 0x1c. */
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
        System.out.println(r.output);
        assertEquals(r.output, 0, r.exitCode);
    }
}
