package net.rim.ide;

import java.util.Vector;

import javax.swing.SwingUtilities;

/**
 * Run inside the IDE by ECMAScriptTest (IDE.main -test ECMAScriptCheck): after the start, which
 * ran the user.js of the ECMAScriptDir setting, it prints the setting the script made, the Build
 * pane's lines and the workspace's projects, then ends the IDE.
 */
class ECMAScriptCheck implements IDETest {
  private IDE ide;

  ECMAScriptCheck(String arg) {
  }

  public void setIDE(IDE ide) {
    this.ide = ide;
  }

  public void setUp() {
  }

  public void tearDown() {
  }

  public void runTest() throws Throwable {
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
}
