package net.rim.ide;

import java.io.File;
import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Run inside the IDE by ECMAScriptTest (IDE.main -test ECMAScriptCheck): after the start, which
 * ran the user.js of the ECMAScriptDir setting, it prints the setting the script made, the Build
 * pane's lines and the workspace's projects, then ends the IDE.
 */
class ECMAScriptCheck implements IDETest {
  private IDE ide;
  private final String arg;

  ECMAScriptCheck(String arg) {
    this.arg = arg;
  }

  public void setIDE(IDE ide) {
    this.ide = ide;
  }

  public void setUp() {
  }

  public void tearDown() {
  }

  public void runTest() throws Throwable {
    if (!arg.equals("-")) DebugWindowsCheck.onWorker(new DebugWindowsCheck.Job() {
      public void run() throws Throwable {
        scriptWhilePaused();
      }
    }, 120000);
    // Let the output panes take the text queued on the event thread.
    SwingUtilities.invokeAndWait(new Runnable() {
      public void run() {
      }
    });
    System.out.println("setting k=" + ide.getSettings().getString("k"));
    Vector lines = ide.getPrimaryOutput().getLines();
    StringBuffer b = new StringBuffer();
    for (int i = 0; i < lines.size(); i++) {
      b.append(lines.elementAt(i)).append('|');
    }
    System.out.println("build pane: " + b);
    Vector projects = ide.getProjects();
    System.out.println("workspace projects: " + (projects == null ? "none" : "" + projects.size()));
    WindowContents breakpoints = ide.getWindowManager().getContentsByName("Breakpoints");
    if (breakpoints != null) System.out.println("Breakpoints title: " + ((IDEWindowContentHolder) breakpoints.getFrame()).getTitle());
    System.out.println("done");
    System.out.flush();
    System.exit(0);
  }

  /**
   * A session on the simulator stand-in in folder arg, stopped after one step over its first line,
   * runs paused.js of the ECMAScriptDir folder.
   */
  private void scriptWhilePaused() throws Throwable {
    final IDEProperties s = ide.getSettings();
    s.setString("SimulatorDirectory", arg);
    s.setBoolean("SimulatorLaunch", true);
    s.setString("SimulatorCommand", "$(java.home)/bin/java -cp $(java.class.path) simulator.Simulator");
    ide.setMenuItem("MenuDebugBreakOnStartup", true);
    final Debugger d = ide.getDebugger();
    d.reloadSettings();
    try {
      d.launchSimulator();
      DebugWindowsCheck.edt(new DebugWindowsCheck.Job() {
        public void run() throws Throwable {
          d.stepOver();
        }
      });
      while (!ide.getDebugAPI().isPaused()) Thread.sleep(50);
      DebugWindowsCheck.settle();
      DebugWindowsCheck.edt(new DebugWindowsCheck.Job() {
        public void run() {
          ide.runScript(new File(s.getString("ECMAScriptDir"), "paused.js"));
        }
      });
    } finally {
      if (d.getApi() != null) d.getApi().shutdown();
      d.stopSimulator();
    }
  }
}
