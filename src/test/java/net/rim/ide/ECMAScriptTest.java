/*
 * Checks the IDE's start-up scripting. setUp reuses WorkspaceBatchTest to build an install and a
 * two-project workspace in the shared temporary folder, then points DefaultBuild.rc at the rapc
 * tool, a sim folder and a scripts folder. Each test writes user.js (and, for the paused case,
 * paused.js) there, runs IDE.main -test ECMAScriptCheck in a child JVM, and matches the lines the
 * check prints. All tests are skipped on a headless JVM.
 */
package net.rim.ide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.GraphicsEnvironment;
import java.io.File;

import net.rim.test.ChildJvm;
import org.junit.Assume;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The IDE runs the user.js of its ECMAScriptDir setting at start (IDE.main -test ECMAScriptCheck
 * in a child JVM, on WorkspaceBatchTest's workspace with the rapc stand-in). Needs a display.
 */
public class ECMAScriptTest {
  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File install, ws, scripts;

  @Before
  public void setUp() throws Exception {
    Assume.assumeFalse(GraphicsEnvironment.isHeadless());
    // The tmp field must be set before setUp, which builds install and ws inside it.
    WorkspaceBatchTest batch = new WorkspaceBatchTest();
    batch.tmp = tmp;
    batch.setUp();
    install = batch.install;
    ws = batch.ws;
    scripts = tmp.newFolder("scripts");
    // RapcCommand is resolved from the current working directory; ECMAScriptDir pointing at
    // scripts makes the IDE pick up the scripts written by each test.
    WorkspaceBatchTest.write(new File(install, "DefaultBuild.rc"),
        "RapcCommand=" + new File("stubs/rapc/rapc").getAbsolutePath(), "[RuntimeLibraries", "]",
        "SimulatorDirectory=" + new File(tmp.getRoot(), "sim").getPath(), "ECMAScriptDir=" + scripts.getPath());
  }

  private String runIDE() throws Exception {
    // "-" makes ECMAScriptCheck skip the paused session and only print its results.
    return runIDE("-");
  }

  private String runIDE(String arg) throws Exception {
    ChildJvm r = ChildJvm.runIde(tmp.getRoot(), null, install, "-test", "ECMAScriptCheck", arg);
    assertEquals(r.output, 0, r.exitCode);
    // The check prints "done" last, so its absence means it stopped early.
    assertTrue(r.output, r.output.contains("done"));
    return r.output;
  }

  @Test
  public void userScriptRunsAtStart() throws Exception {
    // Backslashes are doubled so a Windows path survives inside the single-quoted script string.
    String jdw = new File(ws, "ws.jdw").getPath().replace("\\", "\\\\");
    WorkspaceBatchTest.write(new File(scripts, "user.js"),
        "user_pref('k', 'v');",
        "ide.open('" + jdw + "');",
        "printOut('projects: ' + ide.projectNames().join(','));",
        "printOut('build: ' + ide.buildAll());",
        "var output = ide.openWindow('Output');",
        "printOut('output tabs: ' + output.getTabCount());",
        "var pane = output.getBuild();",
        "printOut('line 1: ' + pane.lineAt(1) + ', debug: ' + typeof output.getDebug());",
        "pane.clear();",
        "pane.print('cleared');",
        "print('hi');");
    String s = runIDE();
    assertTrue(s, s.contains("setting k=v"));
    // After pane.clear, the pane starts with "cleared", and the entry that "hi" ends is followed
    // by the '|' separator the check adds.
    assertTrue(s, s.matches("(?s).*build pane: cleared[^\n]*hi\\|.*"));
    // Either order is accepted, as both come from the workspace.
    assertTrue(s, s.contains("projects: hello,mylib") || s.contains("projects: mylib,hello"));
    assertTrue(s, s.contains("build: true"));
    assertTrue(s, s.contains("workspace projects: 2"));
    assertTrue(s, s.contains("output tabs: 5"));
    assertTrue(s, s.matches("(?s).*line 1: [^\n]+, debug: object.*"));
  }

  @Test
  public void scriptErrorIsReportedAndTheIdeCarriesOn() throws Exception {
    WorkspaceBatchTest.write(new File(scripts, "user.js"), "var a = 1;", "null.x;");
    String s = runIDE();
    // The error reaches the build pane with its type and user.js:2 location. runIDE still demands
    // exit 0 and "done", which shows the IDE carried on.
    assertTrue(s, s.matches("(?s).*build pane: [^\n]*TypeError[^\n]*user\\.js:2: .*"));
  }

  @Test
  public void titleSetsTheWindowTitle() throws Exception {
    WorkspaceBatchTest.write(new File(scripts, "user.js"), "ide.openWindow('Breakpoints').title('Scripted title');");
    String s = runIDE();
    assertTrue(s, s.contains("Breakpoints title: Scripted title\n"));
  }

  @Test
  public void expandAndCollapseLeaveARowInTheStateAsked() throws Exception {
    WorkspaceBatchTest.write(new File(tmp.getRoot(), "Hello.java"), "package demo;", "class Hello {",
        "    public static void main(String[] args) {", "        int x = 1;", "        x++;", "    }", "}");
    ChildJvm rapc = ChildJvm.run(tmp.getRoot(), null, "rapc.Rapc", "codename=sim/hello", "Hello.java");
    assertEquals(rapc.output, 0, rapc.exitCode);
    // An empty user.js, so only paused.js acts.
    WorkspaceBatchTest.write(new File(scripts, "user.js"), "");
    // Profile's second tab: the rows All and hello, which expands to one more row
    WorkspaceBatchTest.write(new File(scripts, "paused.js"),
        "var profile = ide.openWindow('Profile');",
        "profile.getButtons().pressButton('Refresh');",
        "var t = profile.selectTab(1);",
        "t.collapse(1);",
        "var collapsed = t.rowCount();",
        "t.expand(1);",
        "t.expand(1);",
        "printOut('collapse: ' + collapsed + ' rows, expand twice: ' + t.rowCount() + ' rows');");
    // A folder instead of "-" makes the check step once in the simulator and then run paused.js.
    String s = runIDE(new File(tmp.getRoot(), "sim").getPath());
    // Expanding an already expanded row adds nothing: the first expand brings 2 rows to 3, and the
    // second keeps 3.
    assertTrue(s, s.contains("collapse: 2 rows, expand twice: 3 rows"));
  }
}
