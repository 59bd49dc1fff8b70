package net.rim.ide;

import static org.junit.Assert.*;

import java.awt.GraphicsEnvironment;
import java.io.File;

import net.rim.test.ChildJvm;
import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The debugger against the simulator stand-in, run inside the IDE (needs a display: xvfb-run; run from
 * the repository root, as WorkspaceGuiTest, for the rapc stand-in stubs/rapc/rapc).
 */
public class DebuggerTest {
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File install;

    /**
     * The test workspace (ws.jdw: project hello, active, holding Hello.java; main: lines 10-14, calling
     * twice: lines 5-6) and an install folder whose settings name the rapc stand-in, the simulator
     * folder sim and the simulator stand-in, which the IDE launches and stops at startup.
     */
    private File workspace() throws Exception {
        // Reuses WorkspaceBatchTest's setup on this test's temporary folder, so the install folder
        // lives under the same root and is kept for runIde.
        WorkspaceBatchTest batch = new WorkspaceBatchTest();
        batch.tmp = tmp;
        batch.setUp();
        install = batch.install;
        // The rapc path is made absolute from the current directory, which is why the tests must
        // run from the repository root. SimulatorLaunch and MenuDebugBreakOnStartupCheck make the
        // IDE launch the simulator and stop at startup.
        WorkspaceBatchTest.write(new File(install, "DefaultBuild.rc"), "RapcCommand=" + new File("stubs/rapc/rapc").getAbsolutePath(),
                "[RuntimeLibraries", "]", "SimulatorDirectory=" + new File(tmp.getRoot(), "sim").getPath(), "SimulatorLaunch=1",
                "DefaultSimulatorCommand=$(java.home)/bin/java -cp $(java.class.path) simulator.Simulator", "MenuDebugBreakOnStartupCheck=1");
        // Expected stops name these lines: twice at 5-6, main at 10-14. Reordering them changes
        // every expected line.
        WorkspaceBatchTest.write(new File(tmp.getRoot(), "Hello.java"), "package demo;", "", "class Hello {",
                "    static int twice(int n) {", "        int r = n * 2;", "        return r;", "    }", "",
                "    public static void main(String[] args) {", "        int count = 1;", "        count = twice(count);",
                "        count++;", "        count = twice(count);", "    }", "}");
        WorkspaceBatchTest.write(new File(tmp.getRoot(), "hello.jdp"), "[Files", "Hello.java", "]", "OutputFileName=hello", "Type=0");
        File jdw = new File(tmp.getRoot(), "ws.jdw");
        WorkspaceBatchTest.write(jdw, "[Projects", "hello.jdp", "]", "[ReleaseActiveProjects", "hello.jdp", "]");
        return jdw;
    }

    /** Builds module hello with the rapc stand-in into the simulator folder; a .cod time other than the build's when mismatch. */
    private File deploy(boolean mismatch) throws Exception {
        workspace();
        ChildJvm rapc = ChildJvm.run(tmp.getRoot(), null, "rapc.Rapc", "codename=sim/hello", "Hello.java");
        assertEquals(rapc.output, 0, rapc.exitCode);
        // A fixed modification time that differs from the build's makes the .cod disagree with its
        // debug file.
        if (mismatch) new File(tmp.getRoot(), "sim/hello.cod").setLastModified(1000000000L);
        return new File(tmp.getRoot(), "sim");
    }

    /** The check in an IDE whose working directory is dir. */
    private String session(File dir, File path, String mode) throws Exception {
        Assume.assumeFalse(GraphicsEnvironment.isHeadless());
        // runIde takes the install folder set up by workspace(), so workspace() or deploy() must
        // run first.
        ChildJvm r = ChildJvm.runIde(dir, null, install, "-test", "DebugSessionCheck", path.getPath() + "|" + mode);
        assertEquals(r.output, 0, r.exitCode);
        return r.output;
    }

    /** The breakpoint is set before Debug > Go, which runs to it (also after Stop), and the IDE idles there. */
    @Test
    public void breakpointsSteppingContinueAndStop() throws Exception {
        String out = session(tmp.getRoot(), workspace(), "run");
        assertTrue(out, out.contains("first stop: 133 demo.Hello.main line 11 frames 1"));
        assertTrue(out, out.contains("idle at the stop: true"));
        assertTrue(out, out.contains("break: 133 main line 11 frames 1"));
        assertTrue(out, out.contains("editor line 11: brkip.gif"));
        assertTrue(out, out.contains("break state at the caret: 2"));
        assertTrue(out, out.contains("local count = "));
        assertTrue(out, out.contains("step into: 134 twice line 5 frames 2"));
        assertTrue(out, out.contains("other thread: callee frame false"));
        assertTrue(out, out.contains("step over: 134 twice line 6 frames 2"));
        assertTrue(out, out.contains("step out: 134 main line 11 frames 1"));
        assertTrue(out, out.contains("continue: 133 main line 13 frames 1"));
        assertTrue(out, out.contains("threads: 2"));
        assertTrue(out, out.contains("stop: true, session running false, new api true"));
        assertTrue(out, out.contains("breakpoints after stop: Hello.java 11, Hello.java 13"));
        assertTrue(out, out.contains("breakpoints after Delete All: 0"));
        assertTrue(out, out.contains("second session: 133 main line 11 frames 1"));
    }

    /** Hello throws a caught Other (line 6) and Oops (line 10), then makes an Other (13) and an Oops (14). */
    @Test
    public void buildAndRunStopsOnTheThrowsAndNewObjectsAskedFor() throws Exception {
        File jdw = workspace();
        WorkspaceBatchTest.write(new File(tmp.getRoot(), "Hello.java"), "package demo;", "", "class Hello {",
                "    public static void main(String[] args) {", "        try {", "            throw new Other();",
                "        } catch (Exception e) {", "        }", "        try {", "            throw new Oops();",
                "        } catch (Exception e) {", "        }", "        Object o = new Other();", "        o = new Oops();",
                "    }", "}", "class Oops extends Exception {", "}", "class Other extends Exception {", "}");
        // Four empty dump files; the check expects only two of them listed.
        String[] dumps = { "8800-sdcard01.dmp", "8800-MMC.dmp", "8800-fs01.dmp", "9000-sdcard01.dmp" };
        for (int i = 0; i < dumps.length; i++) WorkspaceBatchTest.write(new File(tmp.getRoot(), "sim/" + dumps[i]));
        String out = session(tmp.getRoot(), jdw, "throws");
        assertTrue(out, out.contains("dumps: [8800-fs01.dmp, 9000-sdcard01.dmp]"));
        assertTrue(out, out.contains("first stop: 134 demo.Hello.main line 6 frames 1"));
        assertTrue(out, out.contains("popup item When objects are created...: true"));
        assertTrue(out, out.contains("popup item Clear: true") && out.contains("popup item Filter...: false"));
        assertTrue(out, out.contains("stop 0: 131 Other line 6"));
        assertTrue(out, out.contains("MenuDebugBreakOnException: [demo.Oops, demo.Other]"));
        assertTrue(out, out.contains("stop 1: 131 Oops line 10"));
        assertTrue(out, out.contains("packages popup: Break when Oops thrown true true"));
        assertTrue(out, out.contains("break on throw demo.Oops false"));
        assertTrue(out, out.contains("stop 2: 135 Oops line 14"));
        assertTrue(out, out.contains("total CPU: true, cleared 0"));
    }

    @Test
    public void watchShowsTheValueOfAnExpressionOverALocal() throws Exception {
        String out = session(tmp.getRoot(), deploy(false), "watch");
        assertTrue(out, out.contains("break: 133 main line 12 frames 1"));
        // The local's value is taken from the output, so the watch is checked against twice that
        // value rather than a fixed number.
        int local = Integer.parseInt(out.replaceAll("(?s).*local count = (\\d+).*", "$1"));
        assertTrue(out, out.contains("watch: count * 2 = " + local * 2));
        assertTrue(out, out.contains("watch at the end: Cannot resolve symbol 'count'."));
    }

    @Test
    public void aDebugFileOfAnotherBuildIsRejected() throws Exception {
        String out = session(tmp.getRoot(), deploy(true), "mismatch");
        assertTrue(out, out.contains("error: Bad debug information"));
    }

    @Test
    public void withNoStandInTheIdeReportsItAndStaysUsable() throws Exception {
        String out = session(tmp.getRoot(), deploy(false), "nostandin");
        assertTrue(out, out.contains("no stand-in: java.net.SocketException"));
        assertTrue(out, out.contains("first stop: 134 demo.Hello.main line 10"));
    }

    /** The IDE runs in another folder than the project's: the startup stop shows the project's file, which no editor had open. */
    @Test
    public void theStopShowsAProjectFileThatIsNotOpen() throws Exception {
        File jdw = workspace();
        // The working directory holds no source, so the file must be found through the project.
        String out = session(tmp.newFolder("elsewhere"), jdw, "lookup");
        // Compared canonically so the path matches however the temporary root is spelled.
        assertTrue(out, out.contains("source: " + new File(tmp.getRoot(), "Hello.java").getCanonicalPath()));
    }

    /** With no module in the simulator folder the stand-in's VM stops at startup with no frame, and Stop ends the session. */
    @Test
    public void withNoProgramTheSessionStopsAtStartup() throws Exception {
        // Called only for the install folder and its settings. The session gets the empty sim
        // folder instead of the workspace file.
        workspace();
        File sim = new File(tmp.getRoot(), "sim");
        sim.mkdirs();
        String out = session(tmp.getRoot(), sim, "noprogram");
        assertTrue(out, out.contains("first stop: 134 line 0 frames 0"));
        assertTrue(out, out.contains("stop: true, session running false"));
    }
}
