/*
 * Runs inside the IDE process as its test case: setUp restores the window layout, then runTest
 * drives either the first-start phase or the restart phase. Event-thread work is wrapped in Step
 * objects and passed to onEdt, which waits for it and turns any throwable there into an
 * AssertionError on the calling thread. The first phase never returns normally: it fires File>Exit
 * and expects the IDE to end the process. The layout saved then is what the restart phase checks,
 * and check raises AssertionError with a label naming what failed.
 */
package net.rim.ide;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.io.File;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.StringTokenizer;

import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

/**
 * Run by the IDE itself through "-test ShellStartTest <phase>" after its menus exist. Phase
 * "first" checks the main window, opens the docked windows, floats and docks one, tiles and
 * cascades, has a second IDE forward "-edit" to this one and ends with File>Exit. Phase "again"
 * checks that the layout left by "first" came back.
 */
class ShellStartTest implements IDETest {
  /**
   * Any value other than "first" runs the restart checks.
   */
  private final String phase;
  /**
   * Set through setIDE before setUp; every step reads it.
   */
  private IDE ide;
  /**
   * Written on the event thread inside onEdt and read once invokeAndWait has returned.
   */
  private Throwable failure;

  ShellStartTest(String phase) {
    this.phase = phase;
  }

  public void setIDE(IDE ide) {
    this.ide = ide;
  }

  /** The start continues past the test hook with restoreLayout, which shows the frame. */
  public void setUp() {
    onEdt(new Step() {
      void run() {
        ide.getWindowManager().restoreLayout();
      }
    });
  }

  /** IDE.runTestCase exits 1 without a word, so a failure is printed here first. */
  public void runTest() throws Throwable {
    try {
      run();
    } catch (Throwable t) {
      // Printed before rethrowing.
      t.printStackTrace();
      throw t;
    }
  }

  private void run() throws Throwable {
    if (phase.equals("first")) {
      onEdt(new Step() {
        void run() throws Throwable {
          checkFrame();
          openDockedWindows();
          floatAndDock();
          tileAndCascade();
        }
      });
      // forwardEdit blocks on a child process and sleeps between polls, so it runs on this thread
      // rather than inside a Step.
      forwardEdit();
      // invokeLater rather than onEdt, so this thread does not wait on the action and goes on to
      // the sleep.
      SwingUtilities.invokeLater(new Runnable() {
        public void run() {
          ide.getMenu().runAction("MenuFileExit");
        }
      });
      // File>Exit ends the process with its own exit code.
      Thread.sleep(60000);
      // Reached only if the process is still alive a minute after File>Exit.
      throw new AssertionError("File>Exit did not end the IDE");
    }
    // Restart phase: Output was docked again by floatAndDock and Bookmarks was moved to the
    // desktop by tileAndCascade, and both must come back that way.
    onEdt(new Step() {
      void run() throws Throwable {
        WindowManager wm = ide.getWindowManager();
        check(wm.getContentsByName("Output").getFrame() instanceof IDEDockablePane, "Output docked again");
        check(wm.getContentsByName("Bookmarks").getFrame() instanceof IDEInternalFrame, "Bookmarks on the desktop again");
      }
    });
  }

  public void tearDown() {
  }

  void checkFrame() {
    JFrame frame = ide.getMainFrame();
    check(frame.isShowing(), "main frame showing");
    JMenuBar bar = frame.getJMenuBar();
    // Menu lists the top menu names separated by whitespace; the bar must have exactly that many
    // menus, in that order.
    StringTokenizer menus = new StringTokenizer(ide.getResourceString("Menu"));
    check(bar.getMenuCount() == menus.countTokens(), "menu count " + bar.getMenuCount());
    for (int i = 0; menus.hasMoreTokens(); i++) {
      String name = menus.nextToken();
      JMenu menu = bar.getMenu(i);
      // The menu's text is its resource string with the mnemonic marker stripped.
      check(menu.getText().equals(Util.stripMnemonic(ide.getResourceString("Menu" + name))), "menu " + name);
      int expected = 0;
      // Menu<Name>Items lists item keys: "-" is a separator, and items containing ExtraSettings
      // count only when getExtraSettings is true.
      StringTokenizer items = new StringTokenizer(ide.getResourceString("Menu" + name + "Items"));
      while (items.hasMoreTokens()) {
        String item = items.nextToken();
        if (!item.equals("-") && (ide.getExtraSettings() || item.indexOf("ExtraSettings") == -1)) {
          expected++;
        }
      }
      int actual = 0;
      // getMenuComponents includes separators, so only JMenuItem instances are counted, and a
      // JMenu is one as well.
      Component[] c = menu.getMenuComponents();
      for (int j = 0; j < c.length; j++) {
        if (c[j] instanceof JMenuItem) {
          actual++;
        }
      }
      // Only the Window menu may exceed the listed count; every other menu must match it exactly.
      check(actual == expected || (name.equals("Window") && actual > expected), name + " items " + actual + "/" + expected);
    }
    // find searches the content pane depth-first.
    check(find(frame.getContentPane(), JToolBar.class) != null, "tool bar");
    check(find(frame.getContentPane(), JTextField.class) != null, "status bar");
  }

  void openDockedWindows() {
    String[] names = { "Output", "Workspace", "Breakpoints", "Bookmarks" };
    for (int i = 0; i < names.length; i++) {
      // Each View action must open its window as a showing docked pane.
      ide.getMenu().runAction("MenuView" + names[i]);
      WindowContents c = ide.getWindowManager().getContentsByName(names[i]);
      check(c != null, names[i] + " open");
      check(c.getFrame() instanceof IDEDockablePane, names[i] + " docked");
      check(c.getFrame().isShowing(), names[i] + " showing");
    }
  }

  void floatAndDock() {
    IDEDockablePane pane = (IDEDockablePane) ide.getWindowManager().getContentsByName("Output").getFrame();
    DockablePaneUI ui = (DockablePaneUI) pane.getUI();
    // Floating moves the pane into a window other than the main frame; setFloating(false) must
    // bring it back.
    ui.setFloating(true, null);
    check(pane.isFloating() && SwingUtilities.getWindowAncestor(pane) != ide.getMainFrame(), "Output floats");
    ui.setFloating(false, null);
    check(!pane.isFloating() && SwingUtilities.getWindowAncestor(pane) == ide.getMainFrame(), "Output docked again");
  }

  void tileAndCascade() {
    WindowManager wm = ide.getWindowManager();
    // Undocking puts both windows on the desktop as internal frames, which Tile and Cascade then
    // arrange.
    wm.setDocking("Bookmarks", false);
    wm.setDocking("Breakpoints", false);
    Component a = wm.getContentsByName("Bookmarks").getFrame();
    Component b = wm.getContentsByName("Breakpoints").getFrame();
    check(a instanceof IDEInternalFrame && b instanceof IDEInternalFrame, "desktop frames");
    ide.getMenu().runAction("MenuWindowTile");
    check(!a.getBounds().intersects(b.getBounds()), "tiled apart");
    ide.getMenu().runAction("MenuWindowCascade");
    Rectangle ra = a.getBounds();
    Rectangle rb = b.getBounds();
    // Cascaded frames are offset on both axes yet still overlap.
    check(ra.x != rb.x && ra.y != rb.y && ra.intersects(rb), "cascaded");
  }

  /** A second IDE started with -edit hands the file to this one and ends with exit code 0. */
  void forwardEdit() throws Exception {
    // The file is written into the install folder.
    File file = new File(ide.getInstallDir(), "Forwarded.java");
    FileWriter w = new FileWriter(file);
    w.write("class Forwarded {\n}\n");
    w.close();
    // Uses the same java executable and class path as this process; inheritIO puts the child's
    // output into this one's.
    Process p = new ProcessBuilder(new String[] { System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), "net.rim.ide.IDE", "-edit", file.getPath() }).inheritIO().start();
    check(p.waitFor() == 0, "second start exits 0");
    // Compared with each open source's path, so the canonical form is used.
    final String path = Util.canonicalFile(file).getPath();
    // Polls up to 100 times, 100 ms apart (about ten seconds), until the file is open.
    for (int i = 0; i < 100; i++) {
      // A one-element array lets the anonymous Step hand a result back to this thread.
      final boolean[] open = new boolean[1];
      onEdt(new Step() {
        void run() {
          Enumeration e = ide.getWindowManager().getSourceEnumeration();
          while (e.hasMoreElements()) {
            // |= keeps the flag true once any source matches.
            open[0] |= ((SourceContents) e.nextElement()).getFileSource().getPath().equals(path);
          }
        }
      });
      if (open[0]) {
        return;
      }
      Thread.sleep(100);
    }
    check(false, "forwarded file open");
  }

  /**
   * Returns the first component of the given type in depth-first, component order, or null when
   * none is found.
   */
  private static Component find(Container c, Class type) {
    Component[] children = c.getComponents();
    for (int i = 0; i < children.length; i++) {
      if (type.isInstance(children[i])) {
        return children[i];
      }
      if (children[i] instanceof Container) {
        Component found = find((Container) children[i], type);
        if (found != null) {
          return found;
        }
      }
    }
    return null;
  }

  private static void check(boolean ok, String what) {
    if (!ok) {
      throw new AssertionError(what);
    }
  }

  /**
   * Lets a step throw checked throwables, which Runnable.run cannot.
   */
  abstract static class Step {
    abstract void run() throws Throwable;
  }

  /** Runs a step on the event thread; a failure there is printed and rethrown here. */
  private void onEdt(final Step step) {
    // Reset so a failure from an earlier call is not reported again.
    failure = null;
    try {
      SwingUtilities.invokeAndWait(new Runnable() {
        public void run() {
          try {
            step.run();
          } catch (Throwable t) {
            failure = t;
          }
        }
      });
    } catch (Exception e) {
      // Covers invokeAndWait itself failing, such as being interrupted, since step failures are
      // caught inside.
      failure = e;
    }
    if (failure != null) {
      failure.printStackTrace();
      throw new AssertionError(phase + ": " + failure);
    }
  }
}
