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
    WorkspaceBatchTest batch = new WorkspaceBatchTest();
    batch.tmp = tmp;
    batch.setUp();
    install = batch.install;
    ws = batch.ws;
    scripts = tmp.newFolder("scripts");
    WorkspaceBatchTest.write(new File(install, "DefaultBuild.rc"),
        "RapcCommand=" + new File("stubs/rapc/rapc").getAbsolutePath(), "[RuntimeLibraries", "]",
        "SimulatorDirectory=" + new File(tmp.getRoot(), "sim").getPath(), "ECMAScriptDir=" + scripts.getPath());
  }

  private String runIDE() throws Exception {
    ChildJvm r = ChildJvm.runIde(tmp.getRoot(), null, install, "-test", "ECMAScriptCheck", "-");
    assertEquals(r.output, 0, r.exitCode);
    assertTrue(r.output, r.output.contains("done"));
    return r.output;
  }

  @Test
  public void userScriptRunsAtStart() throws Exception {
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
    assertTrue(s, s.matches("(?s).*build pane: cleared[^\n]*hi\\|.*"));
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
    assertTrue(s, s.matches("(?s).*build pane: [^\n]*TypeError[^\n]*user\\.js:2: .*"));
  }

  @Test
  public void titleSetsTheWindowTitle() throws Exception {
    WorkspaceBatchTest.write(new File(scripts, "user.js"), "ide.openWindow('Breakpoints').title('Scripted title');");
    String s = runIDE();
    assertTrue(s, s.contains("Breakpoints title: Scripted title\n"));
  }
}
