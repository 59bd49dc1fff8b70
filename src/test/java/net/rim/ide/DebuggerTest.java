package net.rim.ide;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import net.rim.test.ChildJvm;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The debugger against the simulator stand-in, run inside the IDE (needs a display: xvfb-run). */
public class DebuggerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Builds module "hello" from Hello.java with the rapc stand-in into the simulator directory
     * (main: lines 10-14, calling twice: lines 5-6); a .cod time other than the build's when mismatch.
     */
    private File deploy(boolean mismatch) throws Exception {
        File dir = tmp.newFolder("sim");
        String src = "package demo;\n\nclass Hello {\n    static int twice(int n) {\n        int r = n * 2;\n"
                + "        return r;\n    }\n\n    public static void main(String[] args) {\n        int count = 1;\n"
                + "        count = twice(count);\n        count++;\n        count = twice(count);\n    }\n}\n";
        OutputStream out = new FileOutputStream(new File(tmp.getRoot(), "Hello.java"));
        out.write(src.getBytes("UTF-8"));
        out.close();
        ChildJvm rapc = ChildJvm.run(tmp.getRoot(), null, "rapc.Rapc", "codename=sim/hello", "Hello.java");
        assertEquals(rapc.output, 0, rapc.exitCode);
        if (mismatch) new File(dir, "hello.cod").setLastModified(1000000000L);
        return dir;
    }

    private String session(File dir, String mode) throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        ChildJvm r = ChildJvm.run(tmp.getRoot(), null, "net.rim.ide.IDE", "-test", "DebugSessionCheck",
                dir.getPath() + "|" + System.getProperty("java.class.path") + "|" + mode);
        assertEquals(r.output, 0, r.exitCode);
        return r.output;
    }

    @Test
    public void breakpointsSteppingContinueAndStop() throws Exception {
        String out = session(deploy(false), "run");
        assertTrue(out, out.contains("startup: 134 demo.Hello.main line 10"));
        assertTrue(out, out.contains("break: 133 main line 11 frames 1"));
        assertTrue(out, out.contains("local count = "));
        assertTrue(out, out.contains("step into: 134 twice line 5 frames 2"));
        assertTrue(out, out.contains("step over: 134 twice line 6 frames 2"));
        assertTrue(out, out.contains("step out: 134 main line 11 frames 1"));
        assertTrue(out, out.contains("continue: 133 main line 13 frames 1"));
        assertTrue(out, out.contains("threads: 2"));
        assertTrue(out, out.contains("stop: true, session running false, new api true"));
    }

    @Test
    public void watchShowsTheValueOfAnExpressionOverALocal() throws Exception {
        String out = session(deploy(false), "watch");
        assertTrue(out, out.contains("break: 133 main line 12 frames 1"));
        int local = Integer.parseInt(out.replaceAll("(?s).*local count = (\\d+).*", "$1"));
        assertTrue(out, out.contains("watch: count * 2 = " + local * 2));
    }

    @Test
    public void aDebugFileOfAnotherBuildIsRejected() throws Exception {
        String out = session(deploy(true), "mismatch");
        assertTrue(out, out.contains("error: Bad debug information"));
    }

    @Test
    public void withNoStandInTheIdeReportsItAndStaysUsable() throws Exception {
        String out = session(deploy(false), "nostandin");
        assertTrue(out, out.contains("no stand-in: java.net.SocketException"));
        assertTrue(out, out.contains("startup: 134 demo.Hello.main line 10"));
    }
}
