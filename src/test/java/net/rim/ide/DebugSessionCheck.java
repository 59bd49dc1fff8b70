package net.rim.ide;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import net.rim.dwarf.DebugMethod;
import net.rim.dwarf.LineNumber;
import net.rim.ide.core.DebugNotifier;
import net.rim.ide.core.IDEError;

/**
 * Run inside the IDE by DebuggerTest (IDE.main -test DebugSessionCheck "path|mode"): the IDE
 * launches the simulator stand-in (its settings' command) in the simulator folder (module hello,
 * demo.Hello), attaches over TCP 3563 and stops at startup (in mode "run": at the breakpoint) -- in
 * modes "run" and "lookup" as a user does: open the workspace path, Build > Build All, then Debug >
 * Go, and the event thread must idle at the stop; else through Debugger.launchSimulator, with the
 * module built beforehand. Then, by mode, printing what it sees:
 * "run": a breakpoint set in the editor on line 11 before Go is hit and the editor marks the line, a local,
 * step into (there the caller frame, then the idle thread made current and back), over and out, continue to the break at line 13, threads, Stop (the Breakpoints window lists the kept breaks by
 * line; Debug > Breakpoint > Delete All empties it), and Go to the breakpoint again; "lookup": the file
 * the startup stop shows, and Stop; "watch": at the
 * editor's breakpoint on line 12, the Watch window's value of an expression over a local, then its message after the
 * program's end and Break Now; "mismatch": the session must fail on the .debug file; "nostandin": first a
 * simulator command that never connects (its error stays on the status line), then the stand-in; "noprogram" (no module): the startup stop, and Stop;
 * "throws" (the stand-in at 1.44, model 8800): File > Erase > Erase removable memory, Build > Build and Run
 * instead of Build All and Go, then the stops on a throw and a new (throwsAndNews).
 */
class DebugSessionCheck implements IDETest {
    /**
     * args[0] is the workspace path and args[1] the mode, split from the "path|mode" argument.
     */
    private final String[] args;
    private IDE ide;

    DebugSessionCheck(String arg) {
        // The bar is a regex metacharacter, so it is escaped.
        args = arg.split("\\|");
    }

    public void setIDE(IDE ide) {
        this.ide = ide;
    }

    public void setUp() {
    }

    public void tearDown() {
    }

    /**
     * Set from the debugger's notification and awaited by the session thread.
     */
    static class Stop implements DebugNotifier {
        private boolean stopped;

        public synchronized void programStopped() {
            stopped = true;
            notifyAll();
        }

        public void programRanForAWhile() {
        }

        synchronized void await() throws InterruptedException {
            // Waits at most 20 s. It checks every 0.5 s, so a missed notify or a spurious wakeup
            // cannot hang the test.
            long end = System.currentTimeMillis() + 20000;
            while (!stopped && System.currentTimeMillis() < end) wait(500);
            if (!stopped) throw new IllegalStateException("no stop");
            // Cleared so that the same Stop can wait for the next stop.
            stopped = false;
        }
    }

    /**
     * The session runs on a worker thread: IDE.main's thread counts as a UI thread, where a bad
     * .debug file opens a dialog instead of raising the error.
     */
    public void runTest() throws Throwable {
        DebugWindowsCheck.onWorker(new DebugWindowsCheck.Job() {
            public void run() throws Throwable {
                session();
            }
        }, 90000);
    }

    private void session() throws Throwable {
        final String mode = args[1];
        IDEProperties s = ide.getSettings();
        final Debugger d = ide.getDebugger();
        final int line = mode.equals("watch") ? 12 : 11;
        final SourceContents[] editor = new SourceContents[1];
        final Runnable setBreak = new Runnable() {
            public void run() {
                try {
                    // openFile takes a zero-based line, hence line - 1. The breakpoint goes at the
                    // caret it leaves.
                    editor[0] = ide.getWindowManager().openFile(new File("Hello.java").getAbsoluteFile(), line - 1);
                    d.setBreakpointAtCursor();
                } catch (IDEError e) {
                    // Wrapped as unchecked because Runnable.run cannot throw IDEError.
                    throw new IllegalStateException(e);
                }
            }
        };
        try {
            // Go runs to the breakpoint
            if (mode.equals("run")) ide.setMenuItem("MenuDebugBreakOnStartup", false);
            final boolean throwsMode = mode.equals("throws");
            final boolean user = mode.equals("run") || mode.equals("lookup") || throwsMode;
            if (user) {
                final WorkspaceFilesContents wfc = WorkspaceContents.getFilesContents();
                // Mode "throws" adds version minor 44 and model 8800 to the default command.
                if (throwsMode) s.setString("SimulatorCommand", s.getString("DefaultSimulatorCommand") + " -minor 44 /session=8800");
                WorkspaceCheck.onEdt(new WorkspaceCheck.Step() {
                    public void run() throws Exception {
                        wfc.openWorkspace(new File(args[0]));
                        if (mode.equals("run")) setBreak.run();
                        // In mode "throws" the erase replaces Build All; Build and Run builds
                        // later.
                        ide.getMenu().runAction(throwsMode ? "MenuFileEraseSDCard" : "MenuBuildBuildAll");
                    }
                });
                // Sorted so the printed listing does not depend on file system order.
                String[] dumps = new File(ide.getSimulatorDirectory()).list();
                java.util.Arrays.sort(dumps);
                System.out.println("dumps: " + java.util.Arrays.toString(dumps));
                while (wfc.isBuilding()) Thread.sleep(200);
                // Go starts only once the build has finished.
                go(throwsMode ? "MenuBuildBuildAndRun" : "MenuDebugGo");
            }
            if (mode.equals("nostandin")) {
                // A JVM that prints its version and exits, so it never connects.
                String java = new File(System.getProperty("java.home"), "bin/java").getPath();
                s.setString("SimulatorCommand", java + " -version");
                // The changed command is applied to the debugger before the launch.
                d.applyCommType();
                // Launched on the event thread, as Debug > Go does, so the failure reaches the
                // status line through reportError.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        try {
                            d.launchSimulator(); // as Debug > Go does once the build is done
                        } catch (IDEError e) {
                            ide.reportError(e);
                        }
                    }
                });
                // Waits up to 160 × 250 ms = 40 s for the error text to appear.
                for (int i = 0; i < 160 && statusLine().length() == 0; i++) Thread.sleep(250);
                DebugWindowsCheck.settle(); // the debugger's reset has run: the message stays
                System.out.println("no stand-in: " + statusLine());
                s.setString("SimulatorCommand", s.getString("DefaultSimulatorCommand"));
                d.applyCommType();
            }
            if (user) {
                // Polls up to 20 s and does not fail on a timeout; the prints that follow show the
                // state.
                awaitStop(d);
                System.out.println("idle at the stop: " + eventThreadIdle());
            } else {
                try {
                    d.launchSimulator();
                } catch (IDEError e) {
                    System.out.println("error: " + e.getMessage());
                    // Mode "mismatch" ends here with the message printed. In any other mode the
                    // error fails the test.
                    if (mode.equals("mismatch")) return;
                    throw e;
                }
            }
            DebugAPI api = d.getApi();
            // May be null; the print then leaves out the method name.
            DebugMethod m = api.getCurrentMethod();
            System.out.println("first stop: " + api.getEventCode() + (m == null ? "" : " " + m.getFullName()) + " line "
                    + api.getCurrentLine() + " frames " + api.getFrameCount());
            if (mode.equals("lookup")) {
                WorkspaceCheck.onEdt(new WorkspaceCheck.Step() {
                    public void run() throws Exception {
                        System.out.println("source: " + ide.getViews().findCurrentSource().getFileSource().getPath());
                    }
                });
            }
            Stop stop = new Stop();
            if (throwsMode) {
                throwsAndNews(api, stop);
                return;
            }
            // Modes "lookup", "noprogram" and "nostandin" end here with Stop.
            if (!mode.equals("run") && !mode.equals("watch")) {
                stop(d, api);
                return;
            }
            if (mode.equals("watch")) {
                // invokeAndWait, so the breakpoint is set before the resume.
                SwingUtilities.invokeAndWait(setBreak);
                api.resume(stop);
                stop.await();
            }
            report("break", api);
            final BreakpointsContents[] bp = new BreakpointsContents[1];
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    bp[0] = (BreakpointsContents) ide.getViews().showContents("Breakpoints");
                }
            });
            // The source line is zero-based, as in openFile. Only the icon's file name is printed,
            // so paths do not matter.
            String icon = d.iconForLine(editor[0].getSourceLine(line - 1)).getDescription();
            System.out.println("editor line " + line + ": " + icon.substring(icon.lastIndexOf('/') + 1));
            System.out.println("local " + m.getLocal(0).getName() + " = " + api.localValue(m.getLocal(0)).getIntValue());
            WorkspaceCheck.onEdt(new WorkspaceCheck.Step() {
                public void run() throws Exception {
                    ide.getWindowManager().activate(editor[0]);
                    System.out.println("break state at the caret: " + ide.getBreakpointState()); // as the editor popup asks
                }
            });
            if (mode.equals("watch")) {
                final WatchPaneContents[] pane = new WatchPaneContents[1];
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        WatchContents w = (WatchContents) ide.getViews().showContents("Watch");
                        w.addWatchExpression("count * 2");
                        pane[0] = (WatchPaneContents) w.getActivePane();
                    }
                });
                System.out.println("watch: " + pane[0].getValueAt(0, 0) + " = " + pane[0].getValueAt(0, 1));
                api.resume(stop); // to the program's end, where the stand-in idles; then Debug > Break Now: no frame
                // Gives the program time to reach its end before Break Now.
                Thread.sleep(500);
                d.pause();
                stop.await();
                SwingUtilities.invokeAndWait(new Runnable() {
                    public void run() {
                        // Refreshes the pane so that it shows its message for a stop with no
                        // frame.
                        pane[0].update();
                    }
                });
                System.out.println("watch at the end: " + pane[0].getValueAt(0, 1));
                return;
            }
            api.addCodeBreak(addressOf(api, m, 13));
            api.startStepInto(stop);
            stop.await();
            report("step into", api);
            // the caller frame selected, then the idle thread (no frame) made current, and back
            int main = api.getCurrentThread();
            // Expects at least two threads, main and the idle one.
            int[] ids = api.loadThreads();
            api.selectFrame(1);
            // Takes whichever of the first two ids is not main.
            api.setThread(ids[0] == main ? ids[1] : ids[0]);
            System.out.println("other thread: callee frame " + api.hasCalleeFrame());
            // Back to the thread and frame the steps start from.
            api.setThread(main);
            api.selectFrame(0);
            api.stepOverLine(stop);
            stop.await();
            report("step over", api);
            api.startStepOut(stop);
            stop.await();
            report("step out", api);
            api.resume(stop);
            stop.await();
            report("continue", api);
            System.out.println("threads: " + api.loadThreads().length);
            stop(d, api);
            DebugWindowsCheck.settle(); // the Breakpoints window, open since the break, lists the new api's breaks
            System.out.println("breakpoints after stop: " + bp[0].getValueAt(0, 0) + ", " + bp[0].getValueAt(1, 0));
            WorkspaceCheck.onEdt(new WorkspaceCheck.Step() {
                public void run() {
                    ide.getMenu().runAction("MenuDebugBreakDeleteAll");
                }
            });
            DebugWindowsCheck.settle();
            System.out.println("breakpoints after Delete All: " + bp[0].getRowCount());
            // Set again after Delete All, so the second session has a breakpoint to keep.
            SwingUtilities.invokeAndWait(setBreak);
            // a new session keeps the breakpoints (once the ended stand-in's process watcher has reset the debugger)
            Thread.sleep(1000);
            go("MenuDebugGo");
            awaitStop(d);
            report("second session", d.getApi());
        } catch (Throwable t) {
            // Printed with the rest of the output, then rethrown.
            t.printStackTrace(System.out);
            throw t;
        } finally {
            if (d.getApi() != null) d.getApi().shutdown();
            d.stopSimulator();
        }
    }

    /**
     * Debug > Breakpoint's "When any exception is thrown" through the Breakpoints window's popup, then the
     * exception and new-object class lists (between them the Packages popup), each run to its stop; the Output popup's items; the Debug > Process
     * clears and the program's total CPU before and after them.
     */
    private void throwsAndNews(DebugAPI api, Stop stop) throws Throwable {
        // popups[0] belongs to the Breakpoints window and popups[1] to the Output window's build
        // pane.
        final JPopupMenu[] popups = new JPopupMenu[2];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    popups[0] = ((BreakpointsContents) ide.getViews().showContents("Breakpoints")).createPopupMenu(0, 0);
                    popups[1] = ((OutputContents) ide.getViews().showContents("Output")).getBuild().createPopupMenu();
                } catch (IDEError e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        final JMenuItem[] any = new JMenuItem[1];
        // Prints every menu item of both popups and skips separators.
        for (int i = 0; i < 2; i++)
            for (int j = 0; j < popups[i].getComponentCount(); j++) {
                if (!(popups[i].getComponent(j) instanceof JMenuItem)) continue;
                JMenuItem item = (JMenuItem) popups[i].getComponent(j);
                System.out.println("popup item " + item.getText() + ": " + item.isEnabled());
                if (item.getText().equals("When any exception is thrown")) any[0] = item;
            }
        // Rounds 0 and 1 click the any-exception item. Round 1 also picks demo.Oops in the
        // exception list; round 2 sets the Packages break and picks demo.Oops in the new-object
        // list.
        for (int i = 0; i < 3; i++) {
            if (i < 2) WorkspaceCheck.onEdt(new WorkspaceCheck.Step() {
                public void run() {
                    any[0].doClick();
                }
            });
            if (i == 1) toggleInClassList("MenuDebugBreakOnException", "demo.Oops");
            if (i == 2) {
                breakOnThrowFromPackages();
                toggleInClassList("MenuDebugBreakOnNew", "demo.Oops");
            }
            api.resume(stop);
            stop.await();
            System.out.println("stop " + i + ": " + api.getEventCode() + " " + api.getStatusName() + " line " + api.getCurrentLine());
        }
        // Read before the clears, so the print shows the CPU count and then its cleared value.
        long cpu = api.getProcessTotalCPU(1);
        WorkspaceCheck.onEdt(new WorkspaceCheck.Step() {
            public void run() {
                String[] clears = { "ClearHighWater", "ClearTotalAllocations", "ClearTotalCPU" };
                for (int i = 0; i < clears.length; i++) ide.getMenu().runAction("MenuDebugProcess" + clears[i]);
            }
        });
        System.out.println("total CPU: " + (cpu > 0) + ", cleared " + api.getProcessTotalCPU(1));
    }

    /**
     * The Packages popup's break on throw of demo.Oops (set from the class list: the click clears it), once
     * the browser has read the deployed .debug as the IDE does at start (IDE.openDebugFiles), which a test run skips.
     */
    private void breakOnThrowFromPackages() throws Exception {
        final JavaBrowser b = ide.getJavaBrowser();
        b.loadDebugFile(new File(ide.getSimulatorDirectory(), "hello.debug"));
        // Polls up to 100 × 100 ms = 10 s until loading ends and demo.Oops is found.
        for (int i = 0; i < 100 && (b.isLoading() || b.findPath("demo.Oops") == null); i++) Thread.sleep(100);
        WorkspaceCheck.onEdt(new WorkspaceCheck.Step() {
            public void run() throws Exception {
                JPopupMenu popup = WorkspaceContents.getPackagesContents().createPopupMenu(b.findPath("demo.Oops"));
                AbstractButton item = DebugWindowsCheck.find(popup, "Break when Oops thrown");
                System.out.println("packages popup: " + item.getText() + " " + item.isEnabled() + " " + item.isSelected());
                item.doClick();
                System.out.println("break on throw demo.Oops " + ide.isBreakOnThrow("demo.Oops"));
            }
        });
    }

    /** Opens a Debug > Breakpoint class list, prints the classes it offers and toggles name there, then OK. */
    private void toggleInClassList(final String action, String name) throws Throwable {
        // invokeLater, because the action opens a modal dialog that this thread must then click.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ide.getMenu().runAction(action);
            }
        });
        WorkspaceCheck.click(name);
        WorkspaceCheck.onEdt(new WorkspaceCheck.Step() {
            public void run() {
                // The checkboxes' parent is taken as the list, and each child is read as a button.
                Container list = DebugWindowsCheck.find(DebugWindowsCheck.dialog(), javax.swing.JCheckBox.class).getParent();
                java.util.List names = new java.util.ArrayList();
                for (int i = 0; i < list.getComponentCount(); i++) names.add(((AbstractButton) list.getComponent(i)).getText());
                System.out.println(action + ": " + names);
            }
        });
        WorkspaceCheck.click("OK");
        DebugWindowsCheck.settle(); // the list's settings reach the VM once its dialog has returned
    }

    /** Debug > Go (or Build and Run): it builds, then launches the stand-in and attaches on the event thread. */
    private void go(final String action) throws Exception {
        // invokeLater, so this thread can poll while the event thread builds and attaches.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ide.getMenu().runAction(action);
            }
        });
        final boolean[] running = new boolean[1];
        // Polls up to 240 × 250 ms = 60 s and reads the state on the event thread.
        for (int i = 0; i < 240 && !running[0]; i++) {
            Thread.sleep(250);
            WorkspaceCheck.onEdt(new WorkspaceCheck.Step() {
                public void run() {
                    running[0] = ide.isDebugSessionRunning();
                }
            });
        }
        if (!running[0]) throw new IllegalStateException("Debug>Go did not attach");
    }

    private static void awaitStop(Debugger d) throws InterruptedException {
        // Gives up without an error after 80 × 250 ms = 20 s.
        for (int i = 0; i < 80 && !d.getApi().isStoppedAtBreak(); i++) Thread.sleep(250);
    }

    /** Debug > Stop Debugging, answering its question. */
    private void stop(final Debugger d, DebugAPI api) throws Exception {
        // Started before the stop, whose question would otherwise block invokeAndWait.
        answerDialog();
        final boolean[] stopped = new boolean[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    // Stays false when stop throws; the stack trace is printed instead.
                    stopped[0] = d.stop();
                } catch (IDEError e) {
                    e.printStackTrace(System.out);
                }
            }
        });
        System.out.println("stop: " + stopped[0] + ", session running " + ide.isDebugSessionRunning()
                + ", new api " + (d.getApi() != api));
    }

    /** True when the event thread spends under a tenth of two seconds running (a stop that requeues its handling keeps it busy). */
    private static boolean eventThreadIdle() throws Exception {
        final long[] id = new long[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                // The id of the event thread itself, read on that thread.
                id[0] = Thread.currentThread().getId();
            }
        });
        java.lang.management.ThreadMXBean mx = java.lang.management.ManagementFactory.getThreadMXBean();
        long start = mx.getThreadCpuTime(id[0]);
        Thread.sleep(2000);
        // CPU time is in nanoseconds, so 200000000 is 0.2 s, a tenth of the 2 s slept.
        return mx.getThreadCpuTime(id[0]) - start < 200000000L;
    }

    private static DebugAddress addressOf(DebugAPI api, DebugMethod m, int line) {
        for (int i = 0; i < m.getLineCount(); i++) {
            LineNumber l = m.getLine(i);
            // Uses the current stop's module with the line's offset.
            if (l.getLineNumber() == line) return new DebugAddress(api.getCurrentAddress().getModule(), l.getOffset());
        }
        throw new IllegalArgumentException("no line " + line);
    }

    /** The status line's text when it shows an exception (a communication error), else "". */
    private String statusLine() {
        java.util.List texts = new java.util.ArrayList();
        DebugWindowsCheck.labels(ide.getMainFrame(), texts);
        // Exception texts start with a "java." class name; other labels are passed over.
        for (int i = 0; i < texts.size(); i++)
            if (String.valueOf(texts.get(i)).startsWith("java.")) return (String) texts.get(i);
        return "";
    }

    private static void report(String what, DebugAPI api) throws IDEError {
        System.out.println(what + ": " + api.getEventCode() + " " + api.getCurrentMethod().getName() + " line "
                + api.getCurrentLine() + " frames " + api.getFrameCount());
    }

    /** Answers the next modal dialog (within 20 s) with its first button. */
    private static void answerDialog() {
        Thread t = new Thread() {
            public void run() {
                // 80 tries 250 ms apart: 20 s.
                for (int i = 0; i < 80; i++) {
                    Window[] ws = Window.getWindows();
                    for (int j = 0; j < ws.length; j++) {
                        // Only a showing modal dialog counts, since getWindows also returns hidden
                        // windows.
                        if (ws[j] instanceof JDialog && ws[j].isShowing() && ((JDialog) ws[j]).isModal()) {
                            final AbstractButton button = firstButton(((JDialog) ws[j]).getContentPane());
                            // Clicked on the event thread, as Swing requires.
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    button.doClick();
                                }
                            });
                            return;
                        }
                    }
                    Util.sleep(250);
                }
            }
        };
        // A daemon, so a dialog that never comes does not keep the JVM alive.
        t.setDaemon(true);
        t.start();
    }

    private static AbstractButton firstButton(Container c) {
        Component[] cs = c.getComponents();
        for (int i = 0; i < cs.length; i++) {
            if (cs[i] instanceof javax.swing.JButton) return (AbstractButton) cs[i]; // not the question's "Don't ask again" box
            // Searches depth first, so the first JButton in component order is returned.
            AbstractButton b = cs[i] instanceof Container ? firstButton((Container) cs[i]) : null;
            if (b != null) return b;
        }
        return null;
    }
}
