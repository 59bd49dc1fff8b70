package net.rim.ide;

import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JInternalFrame;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import net.rim.dwarf.DebugClass;
import net.rim.dwarf.DebugMethod;

/**
 * Run inside the IDE by DebugWindowsTest (IDE.main -test DebugWindowsCheck "dir|classpath|comm|png"):
 * the Debugger starts a session against the simulator stand-in in dir (launched, over TCP; or, with
 * comm "COM9", a stand-in already listening behind a javax.comm port, and no simulator launched; or, with comm
 * "attach", Debug > Attach to > Simulator to a stand-in already running; the comm type
 * is set as Edit > Preferences sets it), Debug > Continue runs to a
 * breakpoint on the third line of demo.Counter.add (its last method, called by main; then one on the
 * first line of main, already run, so no step lands on it), and the check
 * opens the debugger windows through View and prints the rows each shows (and Locals as Window > Copy
 * Window to Clipboard and Print Window to File give it, the row Edit > Find selects, the Watch window
 * after the editor popup's Watch), before and after Debug >
 * Step Over (and the frames and locks after one more, the return to main), whether a right click on a
 * Breakpoints row shows its popup, the messages of harmless
 * mistakes, and runs Debug > Heap dump.
 * The session runs on a worker thread and window work on the Swing thread, as the menus do it.
 */
class DebugWindowsCheck implements IDETest {
    static final String[] WINDOWS = { "Calls", "Stack", "MachineLocals", "ByteCode", "Breakpoints", "MemStats",
            "EventLog", "Threads", "Processes", "Locks", "Objects", "Coverage", "ObjectStats", "Profile", "Locals",
            "Statics", "RemoteControl", "ProcessStats" };

    final String[] args;
    IDE ide;

    DebugWindowsCheck(String arg) {
        args = arg.split("\\|");
    }

    public void setIDE(IDE ide) {
        this.ide = ide;
    }

    public void setUp() {
    }

    public void tearDown() {
    }

    interface Job {
        void run() throws Throwable;
    }

    /**
     * Runs job on the Swing thread and waits for it -- once no dialog is open: while a progress
     * dialog shows, its load owns the debugger line, and the user cannot reach the windows either.
     */
    static void edt(final Job job) throws Throwable {
        final boolean[] ran = new boolean[1];
        for (long end = System.currentTimeMillis() + 20000; !ran[0];) {
            final boolean evenWithDialog = System.currentTimeMillis() > end;
            edtNow(new Job() {
                public void run() throws Throwable {
                    if (dialog() != null && !evenWithDialog) return;
                    ran[0] = true;
                    job.run();
                }
            });
            if (!ran[0]) Thread.sleep(100);
        }
    }

    /** Runs job on the Swing thread now and waits for it (to answer a dialog). */
    static void edtNow(final Job job) throws Throwable {
        final Throwable[] failure = new Throwable[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    job.run();
                } catch (Throwable t) {
                    failure[0] = t;
                }
            }
        });
        if (failure[0] != null) throw failure[0];
    }

    /** Lets the Swing thread handle the stop and paint the windows (they refresh when painted). */
    static void settle() throws Throwable {
        for (long end = System.currentTimeMillis() + 10000; dialog() != null && System.currentTimeMillis() < end;)
            Thread.sleep(100);
        final Window left = dialog();
        if (left != null) { // a message no step expected
            List text = new ArrayList();
            labels(left, text);
            System.out.println("dialog: " + text);
            edtNow(new Job() {
                public void run() {
                    left.dispose();
                }
            });
        }
        for (int i = 0; i < 4; i++) {
            edt(new Job() {
                public void run() {
                }
            });
            Thread.sleep(150);
        }
    }

    /** The dialog showing (an error, a progress bar), or null. */
    static Window dialog() {
        Window[] w = Window.getWindows();
        for (int i = 0; i < w.length; i++)
            if (w[i] instanceof JDialog && w[i].isShowing()) return w[i];
        return null;
    }

    void waitStop() throws Throwable {
        long end = System.currentTimeMillis() + 20000;
        while (!ide.getDebugAPI().isPaused()) {
            if (System.currentTimeMillis() > end) throw new IllegalStateException("no stop");
            Thread.sleep(50);
        }
        settle();
    }

    public void runTest() throws Throwable {
        onWorker(new Job() {
            public void run() throws Throwable {
                session();
            }
        }, 120000);
    }

    /** Runs job on a worker thread and waits up to millis for it; if it hangs, prints every thread's stack. */
    static void onWorker(final Job job, long millis) throws Throwable {
        final Throwable[] failure = new Throwable[1];
        Thread t = new Thread() {
            public void run() {
                try {
                    job.run();
                } catch (Throwable x) {
                    failure[0] = x;
                }
            }
        };
        t.start();
        t.join(millis);
        if (t.isAlive()) {
            java.util.Map stacks = Thread.getAllStackTraces();
            for (java.util.Iterator i = stacks.keySet().iterator(); i.hasNext();) {
                Thread th = (Thread) i.next();
                System.out.println("thread " + th.getName());
                StackTraceElement[] st = (StackTraceElement[]) stacks.get(th);
                for (int j = 0; j < st.length && j < 25; j++) System.out.println("    " + st[j]);
            }
            throw new IllegalStateException("session did not end");
        }
        if (failure[0] != null) throw failure[0];
    }

    void session() throws Throwable {
        String dir = args[0];
        boolean serial = !args[2].equals("socket");
        boolean attach = args[2].equals("attach");
        IDEProperties s = ide.getSettings();
        s.setString("SimulatorDirectory", dir);
        s.setString("CommunicationType", attach ? "tcp/ip" : args[2]);
        s.setBoolean("SimulatorLaunch", true); // a serial type ("COM9", as Attach stores it) launches no simulator
        ide.setMenuItem("MenuDebugBreakOnStartup", true);
        // "attach": a stand-in already runs, so the simulator command (one that leaves a file) must not run
        s.setString("SimulatorCommand", attach ? "touch launched" : s.getString("DefaultSimulatorCommand"));
        final Debugger d = ide.getDebugger();
        d.reloadSettings(); // as Edit > Preferences does: the next session connects with the type set
        try {
            if (attach) ide.getMenu().runAction("MenuDebugAttachSimulator");
            else d.launchSimulator();
            System.out.println("simulator launch: " + d.isSimulatorLaunch());
            if (attach) System.out.println("simulator command ran: " + new File(dir, "launched").exists());
            DebugAPI api = d.getApi();
            DebugMethod main = api.getCurrentMethod();
            DebugClass counter = api.lookupClass("demo.Counter");
            DebugMethod m = counter.getMethod(counter.getMethodCount() - 1);
            api.addCodeBreak(new DebugAddress(api.getCurrentAddress().getModule(), m.getLine(2).getOffset()));
            edt(new Job() {
                public void run() throws Throwable {
                    d.continueRun();
                }
            });
            waitStop();
            System.out.println("break: " + api.getEventCode() + " line " + api.getCurrentLine());
            if (serial) return;
            api.addCodeBreak(new DebugAddress(api.getCurrentAddress().getModule(), main.getLine(0).getOffset()));

            final WindowManager wm = ide.getWindowManager();
            edt(new Job() {
                public void run() {
                    ide.getMainFrame().setBounds(0, 0, 1000, 700);
                }
            });
            for (int i = 0; i < WINDOWS.length; i++) {
                final String name = WINDOWS[i];
                edt(new Job() {
                    public void run() {
                        wm.openWindow(name);
                    }
                });
                settle();
            }
            print("", WINDOWS);

            // Window > Copy Window to Clipboard and Print Window to File on Locals, Edit > Find of a
            // local's name, and the editor popup's Watch (shown without a step).
            edt(new Job() {
                public void run() throws Throwable {
                    TabbedContents locals = (TabbedContents) wm.getContentsByName("Locals");
                    wm.activate(locals);
                    ide.getMenu().runAction("MenuWindowToClipboard");
                    System.out.println("copy Locals| " + ide.getClipboardText().replace('\n', '/'));
                    File f = new File("locals.txt").getAbsoluteFile();
                    ide.dumpWindowToFile(locals, f);
                    System.out.println("file Locals| " + new String(java.nio.file.Files.readAllBytes(f.toPath())).replace('\n', '/'));
                    ide.setSearchText("next");
                    ide.searchNext();
                    System.out.println("found in Locals: " + ((TableContents) locals.getActivePane()).getSelectedText());
                    ((WatchContents) wm.showContents("Watch")).addWatchExpression("sum");
                    List shown = new ArrayList();
                    rows(wm.getContentsByName("Watch").getPanel(), shown);
                    System.out.println("watched: " + shown);
                }
            });

            // The mouse (java.awt.Robot) drags the first Locals name onto the empty area below the Watch row,
            // the Watch frame set beside the Locals frame.
            final java.awt.Point[] ends = new java.awt.Point[2];
            edt(new Job() {
                public void run() {
                    WindowContents locals = wm.getContentsByName("Locals"), watch = wm.getContentsByName("Watch");
                    JInternalFrame from = (JInternalFrame) locals.getFrame(), to = (JInternalFrame) watch.getFrame();
                    to.setLocation(from.getX() + from.getWidth() + 10, from.getY());
                    from.moveToFront();
                    to.moveToFront();
                    JTable t = ((TableContents) ((TabbedContents) locals).getActivePane()).getTable();
                    java.awt.Rectangle r = t.getCellRect(0, 0, true);
                    ends[0] = new java.awt.Point(t.getLocationOnScreen().x + r.x + 5, t.getLocationOnScreen().y + r.y + r.height / 2);
                    JScrollPane s = ((TableContents) ((TabbedContents) watch).getActivePane()).getScrollPane();
                    ends[1] = new java.awt.Point(s.getLocationOnScreen().x + s.getWidth() / 2, s.getLocationOnScreen().y + s.getHeight() - 20);
                }
            });
            settle();
            java.awt.Robot robot = new java.awt.Robot();
            robot.setAutoDelay(40);
            robot.mouseMove(ends[0].x, ends[0].y);
            robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
            // along the row first, so the drag starts before the table's selection follows the mouse to another row
            for (int i = 1; i <= 5; i++) robot.mouseMove(ends[0].x + 3 * i, ends[0].y);
            for (int i = 1; i <= 10; i++)
                robot.mouseMove(ends[0].x + (ends[1].x - ends[0].x) * i / 10, ends[0].y + (ends[1].y - ends[0].y) * i / 10);
            robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
            settle();
            edt(new Job() {
                public void run() {
                    List shown = new ArrayList();
                    rows(wm.getContentsByName("Watch").getPanel(), shown);
                    System.out.println("dragged to Watch: " + shown);
                }
            });

            // A right click on a Breakpoints row, its release coming after the press is handled, as a
            // user's does: the popup shows (a press in a docked window hides the active popup).
            final JTable rows = ((TableContents) wm.getContentsByName("Breakpoints")).getTable();
            for (int id = MouseEvent.MOUSE_PRESSED; id <= MouseEvent.MOUSE_RELEASED; id++) {
                final int press = id == MouseEvent.MOUSE_PRESSED ? 1 : 0;
                final int kind = id;
                edt(new Job() {
                    public void run() {
                        rows.dispatchEvent(new MouseEvent(rows, kind, 0, press * InputEvent.BUTTON3_DOWN_MASK, 5, 5, 1,
                                press == 1, MouseEvent.BUTTON3));
                    }
                });
                settle();
            }
            edt(new Job() {
                public void run() {
                    System.out.println("Breakpoints popup shown: " + wm.hideActivePopup());
                }
            });

            // The Delete key on the second Breakpoints row (Hello.main, already passed) removes that breakpoint.
            edt(new Job() {
                public void run() {
                    rows.changeSelection(1, 0, false, false);
                    rows.dispatchEvent(new KeyEvent(rows, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
                }
            });
            print("Delete key: ", new String[] { "Breakpoints" });

            // A click on a Calls row makes that frame current (Locals shows its locals), then back to the top frame.
            final JTable calls = ((TableContents) wm.getContentsByName("Calls")).getTable();
            for (int row = 1; row >= 0; row--) {
                click(calls, calls.getCellRect(row, 1, true));
                settle();
                print("Calls row " + row + " clicked: ", new String[] { "Locals" });
            }

            // A click on the icon of Profile's module row (hello) expands it.
            TabbedContents tabs = (TabbedContents) wm.getContentsByName("Profile");
            JTable table = null;
            int row = -1;
            for (int t = 0; t < tabs.getTabCount() && row == -1; t++) {
                table = ((TableContents) tabs.getContentsAt(t)).getTable();
                for (int r = 0; r < table.getRowCount(); r++) if ("hello".equals(String.valueOf(table.getValueAt(r, 0)).trim())) row = r;
            }
            click(table, table.getCellRect(row, 0, true));
            print("Profile icon clicked: ", new String[] { "Profile" });

            // The Threads popup on each row (the other thread's first): its items as enabled, Make thread
            // current on that row, and the frames the thread made current has.
            final ThreadsContents threads = (ThreadsContents) wm.getContentsByName("Threads");
            final int current = api.getCurrentThread();
            for (int i = 0; i < 2; i++) {
                final boolean other = i == 0;
                edt(new Job() {
                    public void run() throws Throwable {
                        int row = threads.getRowRef(0) == current == other ? 1 : 0;
                        Component[] items = threads.popupMenu(row, 0).getComponents();
                        String shown = "";
                        for (int j = 0; j < items.length; j++)
                            if (items[j] instanceof AbstractButton && items[j].isEnabled()) shown += ((AbstractButton) items[j]).getText() + "|";
                        System.out.println("Threads popup: " + shown.replaceAll("@[0-9A-F]+", "@ref"));
                        ((AbstractButton) items[items.length - 1]).doClick();
                        System.out.println("thread made current: " + (api.getThreadState(threads.getRowRef(row)) != 0) + ", frames "
                                + api.getFrameCount());
                    }
                });
            }

            // Harmless mistakes: text that is not hex typed into a Stack or MachineLocals cell, a hit
            // count that is not a number; Debug > Breakpoint at cursor in ByteCode with no instruction selected; a
            // reference path asked for an object no code refers to.
            mistake(new Job() {
                public void run() {
                    ((StackContents) wm.getContentsByName("Stack")).setValueAt("xyz", 0, 0);
                }
            }, "Stack");
            mistake(new Job() {
                public void run() {
                    ((MachineLocalsContents) wm.getContentsByName("MachineLocals")).setValueAt("0x", 0, 1);
                }
            }, "MachineLocals");
            mistake(new Job() {
                public void run() {
                    ((BreakpointsContents) wm.getContentsByName("Breakpoints")).setValueAt("twice", 0, 2);
                }
            }, "Breakpoints");
            mistake(new Job() {
                public void run() {
                    ByteCodeContents b = (ByteCodeContents) wm.getContentsByName("ByteCode");
                    wm.activate(b);
                    b.getTable().clearSelection();
                    ide.getMenu().runAction("MenuDebugBreakAtCursor");
                }
            }, "ByteCode");
            mistake(new Job() {
                public void run() throws Throwable {
                    ObjectsContents o = (ObjectsContents) wm.getContentsByName("Objects");
                    o.selectCell(0, 0);
                    o.showReferencePath();
                }
            }, "Objects");

            heapDump(new File("heap.hprof").getAbsoluteFile());

            for (int i = 0; i < 2; i++) {
                edt(new Job() {
                    public void run() throws Throwable {
                        d.stepOver();
                    }
                });
                waitStop();
                System.out.println("step over: line " + api.getCurrentLine());
                print(i == 0 ? "after step " : "after return ", i == 0 ? WINDOWS : new String[] { "Calls", "Locks" });
            }

            // The line breaks while Remote Control is open: the reset gives the debugger a new api (no session) before it
            // closes the debug windows; a screen refresh in between has nothing to ask.
            edt(new Job() {
                public void run() {
                    d.applyCommType();
                }
            });
            press("RemoteControl", "Refresh");
            settle();
            System.out.println("line broken: refreshed");
        } catch (Throwable t) {
            t.printStackTrace(System.out);
            throw t;
        } finally {
            if (d.getApi() != null) d.getApi().shutdown();
            d.stopSimulator();
        }
    }

    /** A left click near the top left corner of the cell: press, release and click, as a user's. */
    private static void click(final JTable t, final java.awt.Rectangle cell) throws Throwable {
        int[] kinds = { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED };
        for (int k = 0; k < kinds.length; k++) {
            final int kind = kinds[k];
            edt(new Job() {
                public void run() {
                    t.dispatchEvent(new MouseEvent(t, kind, 0, kind == MouseEvent.MOUSE_PRESSED ? InputEvent.BUTTON1_DOWN_MASK : 0,
                            cell.x + 2, cell.y + 2, 1, false, MouseEvent.BUTTON1));
                }
            });
        }
    }

    /** The windows whose values are loaded by their Refresh button (the others when painted). */
    static final String REFRESHED = " MemStats Objects Coverage ObjectStats Profile RemoteControl ";

    /**
     * Brings each window to the front (a window refreshes when it is painted; some by their Refresh
     * button) and prints every row of its tables, trees and lists, as they show them.
     */
    private void print(final String prefix, String[] windows) throws Throwable {
        for (int i = 0; i < windows.length; i++) {
            final String name = windows[i];
            edt(new Job() {
                public void run() {
                    // View > name, and a click on its title bar (a floating frame may still be behind the source).
                    WindowContents c = ide.getWindowManager().showContents(name);
                    ide.getWindowManager().activate(c);
                    if (c.getFrame() instanceof JInternalFrame) ((JInternalFrame) c.getFrame()).moveToFront();
                    c.getPanel().paintImmediately(c.getPanel().getVisibleRect());
                }
            });
            if (REFRESHED.indexOf(" " + name + " ") >= 0) press(name, "Refresh");
            if (name.equals("ProcessStats") && prefix.length() == 0) press(name, "Periodic update");
            settle();
            if (args.length > 3 && prefix.length() == 0) shot(name, args[3] + "-" + name + ".png");
            edt(new Job() {
                public void run() {
                    WindowContents c = ide.getWindowManager().getContentsByName(name);
                    List rows = new ArrayList();
                    if (c != null) rows(c.getPanel(), rows);
                    if (c instanceof ProcessStatsContents) // the graph's sample of process 1
                        rows.add("cpu " + ((ProcessStatsContents) c).getCPUHistory(new Integer(1))[((ProcessStatsContents) c)._historyIndex] + "%");
                    System.out.println(prefix + name + ": " + rows.size() + " rows");
                    for (int r = 0; r < rows.size(); r++) System.out.println(prefix + name + "| " + rows.get(r));
                }
            });
        }
    }

    static void rows(Component c, List out) {
        if (c instanceof JTable) {
            JTable t = (JTable) c;
            for (int r = 0; r < t.getRowCount(); r++) {
                StringBuffer sb = new StringBuffer();
                for (int col = 0; col < t.getColumnCount(); col++) sb.append(col == 0 ? "" : " | ").append(t.getValueAt(r, col));
                out.add(sb.toString());
            }
        } else if (c instanceof JTree) {
            JTree t = (JTree) c;
            for (int r = 0; r < t.getRowCount(); r++) t.expandRow(r);
            for (int r = 0; r < t.getRowCount(); r++) out.add(String.valueOf(t.getPathForRow(r).getLastPathComponent()));
        } else if (c instanceof JLabel && ((JLabel) c).getIcon() != null && ((JLabel) c).getIcon().getIconWidth() > 16) {
            out.add("image " + ((JLabel) c).getIcon().getIconWidth() + "x" + ((JLabel) c).getIcon().getIconHeight());
        } else if (c instanceof JList) {
            JList l = (JList) c;
            for (int r = 0; r < l.getModel().getSize(); r++) out.add(String.valueOf(l.getModel().getElementAt(r)));
        } else if (c instanceof Container) {
            Component[] cs = ((Container) c).getComponents();
            for (int i = 0; i < cs.length; i++) rows(cs[i], out);
        }
    }

    /** Clicks the button of window name whose text is label, once it is enabled (buttons follow the IDE's timer). */
    private void press(final String name, final String label) throws Throwable {
        final AbstractButton[] b = new AbstractButton[1];
        edt(new Job() {
            public void run() {
                WindowContents c = ide.getWindowManager().getContentsByName(name);
                // after the line broke, the reset may already have closed the debug windows
                b[0] = c == null ? null : find(c.getPanel(), label);
                if (c == null) System.out.println(name + " closed");
            }
        });
        if (b[0] == null && ide.getWindowManager().getContentsByName(name) == null) return;
        if (b[0] == null) throw new IllegalStateException("no button " + label + " in " + name);
        for (long end = System.currentTimeMillis() + 5000; !b[0].isEnabled() && System.currentTimeMillis() < end;)
            Thread.sleep(100);
        if (!b[0].isEnabled()) System.out.println(name + " " + label + " stays disabled");
        edt(new Job() {
            public void run() {
                b[0].doClick();
            }
        });
    }

    static AbstractButton find(Component c, String label) {
        if (c instanceof AbstractButton && (label.equals(((AbstractButton) c).getText())
                || label.equals(((AbstractButton) c).getActionCommand()))) return (AbstractButton) c;
        if (c instanceof Container) {
            Component[] cs = ((Container) c).getComponents();
            for (int i = 0; i < cs.length; i++) {
                AbstractButton b = find(cs[i], label);
                if (b != null) return b;
            }
        }
        return null;
    }

    /** Runs job on the Swing thread, waits for the error dialog it opens, prints its text and closes it. */
    private void mistake(final Job job, String name) throws Throwable {
        settle();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    job.run();
                } catch (Throwable t) {
                    System.out.println("mistake " + t);
                    t.printStackTrace(System.out);
                }
            }
        });
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            final Window dlg = dialog();
            if (dlg != null) {
                List text = new ArrayList();
                labels(dlg, text);
                System.out.println("mistake " + name + ": " + text);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        dlg.dispose();
                    }
                });
                settle();
                return;
            }
            Thread.sleep(100);
        }
        System.out.println("mistake " + name + ": no dialog");
    }

    static void labels(Component c, List out) {
        if (c instanceof JLabel && ((JLabel) c).getText() != null) out.add(((JLabel) c).getText());
        if (c instanceof javax.swing.text.JTextComponent) out.add(((javax.swing.text.JTextComponent) c).getText());
        if (c instanceof Container) {
            Component[] cs = ((Container) c).getComponents();
            for (int i = 0; i < cs.length; i++) labels(cs[i], out);
        }
    }

    /** Debug > Heap dump, saved as file: answers the file dialog, then prints what the dump reports. */
    private void heapDump(final File file) throws Throwable {
        settle();
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ide.getMenu().runAction("MenuDebugHeapDump");
            }
        });
        long end = System.currentTimeMillis() + 10000;
        JFileChooser chooser = null;
        while (chooser == null && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            if (dialog() != null) chooser = (JFileChooser) find(dialog(), JFileChooser.class);
        }
        if (chooser == null) throw new IllegalStateException("no file dialog");
        final JFileChooser c = chooser;
        edtNow(new Job() {
            public void run() {
                c.setSelectedFile(file);
                c.approveSelection();
            }
        });
        Thread.sleep(500);
        Window w = dialog();
        if (w != null && find(w, JFileChooser.class) == null && w.getClass() == JDialog.class) {
            List text = new ArrayList();
            labels(w, text);
            System.out.println("heap dump dialog: " + text);
        }
        settle();
        System.out.println("heap dump: " + file.length() + " bytes");
    }

    static Component find(Component c, Class type) {
        if (type.isInstance(c)) return c;
        if (c instanceof Container) {
            Component[] cs = ((Container) c).getComponents();
            for (int i = 0; i < cs.length; i++) {
                Component f = find(cs[i], type);
                if (f != null) return f;
            }
        }
        return null;
    }

    /** Draws window name (its frame, as on screen) into the file png. */
    private void shot(final String name, final String png) throws Throwable {
        edt(new Job() {
            public void run() throws Throwable {
                Component f = (Component) ide.getWindowManager().getContentsByName(name).getFrame();
                BufferedImage img = new BufferedImage(f.getWidth(), f.getHeight(), BufferedImage.TYPE_INT_RGB);
                Graphics2D g = img.createGraphics();
                f.paint(g);
                g.dispose();
                ImageIO.write(img, "png", new File(png));
            }
        });
    }
}
