package net.rim.ide;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;

/**
 * Run inside the IDE by EditorTest (IDE.main -edit Foo.java -line 10 -regexp cl.ss -test EditorCheck
 * "dir|phase"). Phase "edit" drives the source editor the way the menus and dialogs do and prints
 * what it sees, adds a bookmark and quits through File>Exit; phase "restart" lists the reopened
 * files with their lines and the bookmark, and goes to it; phase "popup" is popup().
 */
class EditorCheck implements IDETest {
    private final String[] args;
    private IDE ide;

    EditorCheck(String arg) {
        // args[0] is the project folder and args[1] the phase. split takes a regex, hence the
        // escaped '|'. The folder path must not itself contain '|'.
        args = arg.split("\\|");
    }

    public void setIDE(IDE ide) {
        this.ide = ide;
    }

    public void setUp() {
    }

    public void tearDown() {
    }

    interface Step {
        void run() throws Throwable;
    }

    /** Runs the step on the event thread and waits for it. */
    private void now(final Step s) throws Throwable {
        // The array carries a failure out of the Runnable so it can be rethrown on the test
        // thread.
        final Throwable[] failure = new Throwable[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    s.run();
                } catch (Throwable t) {
                    failure[0] = t;
                }
            }
        });
        if (failure[0] != null) throw failure[0];
    }

    /** Starts the step on the event thread (it may open a modal dialog) without waiting. */
    private void later(final Step s) {
        // invokeLater is used because the step may open a modal dialog; invokeAndWait would block
        // until that dialog closed, and the dialog could never be driven.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    s.run();
                } catch (Throwable t) {
                    // A failure here can't reach the test thread; it shows up only as an "error:"
                    // line in the output.
                    System.out.println("error: " + t);
                }
            }
        });
    }

    private static void say(String s) {
        System.out.println(s);
    }

    /**
     * Polls for up to 20 s (200 x 100 ms) and returns the first showing modal JDialog found.
     */
    static JDialog waitDialog() throws Exception {
        for (int i = 0; i < 200; i++) {
            Window[] all = Window.getWindows();
            for (int j = 0; j < all.length; j++)
                if (all[j] instanceof JDialog && all[j].isShowing() && ((JDialog) all[j]).isModal()) return (JDialog) all[j];
            Thread.sleep(100);
        }
        throw new IllegalStateException("no dialog");
    }

    private static void collect(Component c, Class type, Vector into) {
        if (type.isInstance(c)) into.addElement(c);
        if (c instanceof Container) {
            Component[] kids = ((Container) c).getComponents();
            for (int i = 0; i < kids.length; i++) collect(kids[i], type, into);
        }
    }

    static Vector find(Component root, Class type) {
        Vector v = new Vector();
        collect(root, type, v);
        return v;
    }

    /** The dialog's buttons that have a label (the "►" pattern menus left out), in order. */
    static Vector buttons(JDialog d) {
        Vector all = find(d, AbstractButton.class), named = new Vector();
        for (int i = 0; i < all.size(); i++) {
            AbstractButton b = (AbstractButton) all.elementAt(i);
            // Only plain JButtons with more than one character of text count, so the indexes the
            // test uses (0 = first action button) skip one-character buttons and subclasses.
            if (b.getText() != null && b.getText().length() > 1 && b.getClass() == javax.swing.JButton.class) named.addElement(b);
        }
        return named;
    }

    /** The texts a dialog shows (labels and text areas), its buttons left out. */
    private String messageOf(JDialog d) {
        StringBuffer sb = new StringBuffer();
        Vector labels = find(d, JLabel.class);
        for (int i = 0; i < labels.size(); i++) sb.append(((JLabel) labels.elementAt(i)).getText()).append(' ');
        Vector texts = find(d, JTextComponent.class);
        for (int i = 0; i < texts.size(); i++) sb.append(((JTextComponent) texts.elementAt(i)).getText()).append(' ');
        return sb.toString().trim();
    }

    /** The first node of the Outline tab whose text starts with prefix, or null. */
    private static DefaultMutableTreeNode outlineNode(String prefix) {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) WorkspaceContents.getOutlineContents().model.getRoot();
        for (java.util.Enumeration e = root.depthFirstEnumeration(); e.hasMoreElements(); ) {
            DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
            // The root itself is skipped; its text may also match the prefix.
            if (n != root && n.toString().startsWith(prefix)) return n;
        }
        return null;
    }

    private SourceContents waitSource(String name) throws Exception {
        // Polls the active window for up to 30 s; the file is matched by name only.
        for (int i = 0; i < 300; i++) {
            WindowContents c = ide.getWindowManager().getActiveContents();
            if (c instanceof SourceContents && ((SourceContents) c).getFileSource() != null
                    && ((SourceContents) c).getFileSource().getFile().getName().equals(name)) return (SourceContents) c;
            Thread.sleep(100);
        }
        throw new IllegalStateException("no source window for " + name);
    }

    private static String read(File f) throws Exception {
        FileInputStream in = new FileInputStream(f);
        // Reads the whole file at once. The loop is needed because read may return fewer bytes
        // than asked for.
        byte[] b = new byte[(int) f.length()];
        int n = 0;
        while (n < b.length) n += in.read(b, n, b.length - n);
        in.close();
        return new String(b, "UTF-8");
    }

    public void runTest() throws Throwable {
        try {
            run();
        } catch (Throwable t) {
            // runTestCase only exits with 1; the test shows what failed.
            t.printStackTrace(System.out);
            // Rethrown so runTestCase exits with 1 and the test's exit-code check fails.
            throw t;
        }
    }

    private void run() throws Throwable {
        final File dir = new File(args[0]);
        final File foo = new File(dir, "Foo.java");
        // IDE.startIDE calls a test before it lays out and shows the windows; this does it, as a
        // normal start does next (File>Exit saves that layout).
        now(new Step() { public void run() { ide.getWindowManager().restoreLayout(); } });
        if (args[1].equals("restart")) {
            restart(foo);
            return;
        }
        if (args[1].equals("popup")) {
            popup(dir);
            return;
        }
        final SourceContents sc = waitSource("Foo.java");
        final JTextComponent ed = sc.editor;
        // The command-line line jump and search run on the event thread after startup.
        for (int i = 0; i < 100 && ed.getSelectedText() == null; i++) Thread.sleep(100);
        now(new Step() { public void run() {
            say("opened " + sc.getFileSource().getFile().getName() + " ui " + ed.getUI().getClass().getName());
            say("caret line " + sc.getCaretLine() + " selected '" + sc.getSelectedText() + "'");
        } });

        // Typing, File>Save, Undo and Redo
        now(new Step() { public void run() throws Throwable {
            ed.setCaretPosition(0);
            ed.replaceSelection("// typed\n");
            ide.saveActiveFile();
        } });
        say("saved " + read(foo).startsWith("// typed\npackage demo;"));
        now(new Step() { public void run() throws Throwable {
            ide.undo();
            say("after undo '" + sc.getLine(0) + "'");
            ide.redo();
            say("after redo '" + sc.getLine(0) + "'");
            // The second undo returns Foo.java to FOO's text before it is saved, so the line
            // numbers used below match FOO.
            ide.undo();
            ide.saveActiveFile();
        } });
        say("saved again " + read(foo).startsWith("package demo;"));

        // Goto Line: the question, answered with 3
        later(new Step() { public void run() throws Throwable { ide.gotoLine(); } });
        final JDialog ask = waitDialog();
        now(new Step() { public void run() {
            ((JTextField) find(ask, JTextField.class).elementAt(0)).setText("3");
            ((AbstractButton) buttons(ask).elementAt(0)).doClick();
        } });
        Thread.sleep(300);
        now(new Step() { public void run() { say("goto line " + sc.getCaretLine() + " focus " + ed.isFocusOwner()); } });

        // Edit>Find with a regular expression
        later(new Step() { public void run() throws Throwable { ide.showFindDialog(); } });
        final JDialog fd = waitDialog();
        now(new Step() { public void run() {
            ((JComboBox) find(fd, JComboBox.class).elementAt(0)).getEditor().setItem("cou?nt;");
            ((AbstractButton) find(fd, javax.swing.JCheckBox.class).elementAt(2)).setSelected(true);
            ((AbstractButton) buttons(fd).elementAt(0)).doClick();
        } });
        Thread.sleep(300);
        now(new Step() { public void run() {
            say("find line " + sc.getCaretLine() + " selected '" + sc.getSelectedText() + "' focus " + ed.isFocusOwner());
        } });

        // Find Next
        now(new Step() { public void run() throws Throwable {
            ide.setSearchText("needle");
            ide.searchNext();
            say("find next line " + sc.getCaretLine() + " selected '" + sc.getSelectedText() + "'");
            ide.searchNext();
            say("find next line " + sc.getCaretLine());
        } });

        // Replace All through the Replace dialog
        later(new Step() { public void run() throws Throwable { ide.showReplaceDialog(); } });
        final JDialog replace = waitDialog();
        now(new Step() { public void run() {
            Vector combos = find(replace, JComboBox.class);
            ((JComboBox) combos.elementAt(0)).getEditor().setItem("needle");
            ((JComboBox) combos.elementAt(1)).getEditor().setItem("pin");
            ((AbstractButton) buttons(replace).elementAt(2)).doClick();
        } });
        Thread.sleep(500);
        now(new Step() { public void run() throws Throwable {
            // A limit of -1 keeps trailing empty strings, so the piece count minus one is the
            // number of occurrences, even at the end of the text.
            say("replace all: needle " + ed.getText().indexOf("needle") + " pins " + (ed.getText().split("pin", -1).length - 1));
            ide.saveActiveFile();
        } });

        // Find in Files over the folder; the results go to Output, and a double-click on one opens it
        File other = new File(dir, "Other.java");
        later(new Step() { public void run() throws Throwable { ide.searchFolder(dir.getPath()); } });
        final JDialog fif = waitDialog();
        // The X server may still report the packed size before the set one (with no window manager,
        // now and then for good), so the check is that the dialog is sized, not 1x1.
        for (int i = 0; i < 20 && fif.getWidth() != 450; i++)
            Thread.sleep(100);
        now(new Step() { public void run() {
            say("find in files dialog sized " + (fif.getWidth() > 300));
            ((JComboBox) find(fif, JComboBox.class).elementAt(0)).getEditor().setItem("pin");
            ((AbstractButton) buttons(fif).elementAt(0)).doClick();
        } });
        // The search runs on its own thread; its last line is the summary.
        for (int i = 0; i < 100 && String.valueOf(ide.getOutput(ide.getOutputIndex()).getLines()).indexOf("2 occurrences") == -1; i++)
            Thread.sleep(100);
        now(new Step() { public void run() throws Throwable {
            int index = ide.getOutputIndex();
            Vector lines = ide.getOutput(index).getLines();
            for (int i = 0; i < lines.size(); i++) say("output: " + lines.elementAt(i));
            OutputContents oc = (OutputContents) ide.getWindowManager().getContentsByName("Output");
            OutputContentsPane pane = oc.getOutput(index);
            pane.refresh(); // what its next paint does: show the new lines
            for (int i = 0; i < lines.size(); i++) {
                if (String.valueOf(lines.elementAt(i)).indexOf("Other.java") != -1) {
                    // Each line naming Other.java is selected and opened the way a double-click
                    // does.
                    pane.setCaretLine(i);
                    pane.onPopupSelect();
                }
            }
        } });
        final SourceContents otherSource = waitSource("Other.java");
        now(new Step() { public void run() {
            say("output opened " + otherSource.getFileSource().getFile().getName() + " line " + otherSource.getCaretLine()
                    + " selected '" + otherSource.getSelectedText() + "'");
        } });

        // Back to Foo: the Outline, auto-complete and a bookmark
        later(new Step() { public void run() throws Throwable { ide.getWindowManager().openFile(foo, 4); } });
        waitSource("Foo.java");
        // The IDE's timer fills the Outline tab from the active source
        for (int i = 0; i < 100 && outlineNode("sum(") == null; i++) Thread.sleep(100);
        now(new Step() { public void run() throws Throwable {
            DefaultMutableTreeNode root = (DefaultMutableTreeNode) WorkspaceContents.getOutlineContents().model.getRoot();
            for (java.util.Enumeration e = root.depthFirstEnumeration(); e.hasMoreElements(); ) {
                DefaultMutableTreeNode n = (DefaultMutableTreeNode) e.nextElement();
                // Nodes get no indent at level 1 and two spaces deeper down. Math.min keeps the
                // substring within "  ".
                if (n != root) say("outline: " + "  ".substring(0, Math.min(2, n.getLevel() - 1)) + n);
            }
            WorkspaceContents.getOutlineContents().onDoubleClick(new javax.swing.tree.TreePath(outlineNode("sum(").getPath()));
            say("outline went to line " + ((SourceContents) ide.getWindowManager().getActiveContents()).getCaretLine());
        } });

        now(new Step() { public void run() throws Throwable {
            SourceContents s = (SourceContents) ide.getWindowManager().getActiveContents();
            s.gotoLine(15);
            s.editor.setCaretPosition(s.editor.getLineEndOffset(15) - 1);
            s.editor.replaceSelection("\n        this.");
            s.showAutoComplete();
            Vector items = new Vector();
            for (int i = 0; i < s.getCompletionList().getModel().getSize(); i++) items.addElement(String.valueOf(s.getCompletionList().getModel().getElementAt(i)));
            say("auto-complete: " + items);
            s.getCompletionList().setSelectedValue(s.getCompletionList().getModel().getElementAt(items.indexOf("count")), false);
            s.activateSelection();
            say("completed '" + s.getLine(16).trim() + "'");
            // Two undos take back the completion and the typed line, so the saved file is FOO
            // again (apart from the replace).
            s.undo();
            s.undo();
            ide.saveActiveFile();
            s.editor.setCaretPosition(s.editor.getLineStartOffset(17));
            s.editor.replaceSelection("    void added() {}\n");
            ide.saveActiveFile();
        } });
        for (int i = 0; i < 100 && outlineNode("added(") == null; i++) Thread.sleep(100);
        say("outline after save " + outlineNode("added("));

        // The auto save's minute tick: it writes an unsaved edit and leaves the keys in the editor.
        now(new Step() { public void run() { ide.getWindowManager().activate(sc); } });
        Thread.sleep(300);
        now(new Step() { public void run() throws Throwable {
            ed.replaceSelection("// auto\n");
            // The private timer is reached by reflection, and its first listener is fired directly
            // instead of waiting a minute.
            java.lang.reflect.Field timer = IDE.class.getDeclaredField("autoSaveTimer");
            timer.setAccessible(true);
            ((javax.swing.Timer) timer.get(ide)).getActionListeners()[0].actionPerformed(null);
        } });
        Thread.sleep(500);
        now(new Step() { public void run() throws Throwable {
            say("auto saved " + read(foo).contains("// auto") + " focus " + ed.isFocusOwner());
            // Undo removes "// auto" and the save restores the file.
            ide.undo();
            ide.saveActiveFile();
        } });

        now(new Step() { public void run() throws Throwable {
            SourceContents s = (SourceContents) ide.getWindowManager().getActiveContents();
            s.gotoLine(5);
            ide.getBookmarks().toggleBookmark();
            say("bookmarks " + ide.getBookmarks().getNumBookmarks() + ": " + ide.getBookmarks().getBookmark(0));
            ide.getMenu().runAction("MenuEditBookmarks");
            JComboBox list = (JComboBox) find(ide.getMainFrame(), Bookmarks.BookmarkComboBox.class).elementAt(0);
            say("bookmark list shown " + list.isPopupVisible() + ": " + list.getItemAt(1));
            list.hidePopup();
        } });

        // A bad regular expression
        later(new Step() { public void run() throws Throwable { ide.searchFor("cl(ass", true); } });
        final JDialog bad = waitDialog();
        now(new Step() { public void run() {
            say("bad regexp: " + messageOf(bad));
            bad.dispose();
        } });

        // A search without comments: a line comment holding "/*" opens no block comment
        now(new Step() { public void run() throws Throwable {
            java.lang.reflect.Field f = IDE.class.getDeclaredField("findReplace");
            f.setAccessible(true);
            // Only stripComments is used, so the constructor gets nulls.
            FindReplace.SearchThread t = ((FindReplace) f.get(ide)).new SearchThread(null, null);
            t.stripComments("int x; // see /* here");
            say("after a line comment '" + t.stripComments("int pin;") + "'");
        } });

        // File>Exit
        later(new Step() { public void run() throws Throwable { ide.quitIDE(); } });
        // quitIDE is expected to end the JVM; if it is still alive after 20 s, "still running" is
        // printed and the test fails.
        Thread.sleep(20000);
        say("still running");
    }

    private void restart(final File foo) throws Throwable {
        // Waits up to 10 s for the saved bookmark to be loaded.
        for (int i = 0; i < 100 && ide.getBookmarks().getNumBookmarks() == 0; i++) Thread.sleep(100);
        now(new Step() { public void run() throws Throwable {
            for (Enumeration e = ide.getWindowManager().getSourceEnumeration(); e.hasMoreElements(); ) {
                SourceContents s = (SourceContents) e.nextElement();
                say("reopened " + s.getFileName() + " line " + s.getCaretLine());
            }
            Bookmarks b = ide.getBookmarks();
            say("restart bookmarks " + b.getNumBookmarks() + ": " + b.getBookmark(0));
            b.getBookmark(0).navigate();
        } });
        final SourceContents sc = waitSource("Foo.java");
        now(new Step() { public void run() { say("bookmark line " + sc.getCaretLine()); } });
    }

    /** Presses a key in the editor, at the start of the given word of the given line. */
    private void press(final SourceContents sc, final int line, final String word, final int modifiers, final int key)
            throws Throwable {
        now(new Step() { public void run() throws Throwable {
            sc.gotoLine(line);
            // The caret goes to the word's first character on that line.
            sc.editor.setCaretPosition(sc.editor.getLineStartOffset(line) + sc.getLine(line).indexOf(word));
        } });
        // The key goes straight to the editor through later, since it may open a modal dialog. The
        // 500 ms sleep lets it be handled.
        later(new Step() { public void run() {
            sc.editor.dispatchEvent(new KeyEvent(sc.editor, KeyEvent.KEY_PRESSED,
                    System.currentTimeMillis(), modifiers, key, KeyEvent.CHAR_UNDEFINED));
        } });
        Thread.sleep(500);
    }

    /**
     * Phase "popup" (IDE -edit Bar.java): the editor's accelerators go to the symbol under the caret,
     * and the Packages popup sets a break on throw; then, with a failing check-out command, typing
     * into a read-only Bar.java asks to make it writable and it is saved.
     */
    private void popup(File dir) throws Throwable {
        final SourceContents sc = waitSource("Bar.java");
        // Throwable.java is opened behind Bar.java so ctrl+D on "Throwable" has a window to bring
        // forward.
        final SourceContents th = ide.getWindowManager().openFile(new File(dir, "java/lang/Throwable.java"), 0);
        // Waits up to 10 s for the browser to know demo.Bar; the Packages popup needs its path.
        for (int i = 0; i < 100 && ide.getJavaBrowser().findPath("demo.Bar") == null; i++) Thread.sleep(100);
        now(new Step() { public void run() { ide.getWindowManager().activate(sc); } });
        int ctrl = InputEvent.CTRL_DOWN_MASK;
        press(sc, 6, "total", ctrl, KeyEvent.VK_D);
        now(new Step() { public void run() { say("ctrl+D went to line " + sc.getCaretLine()); } });
        // To the file open behind, whose frame is titled by its name; after a message the keys go back to it.
        press(sc, 2, "Throwable", ctrl, KeyEvent.VK_D);
        now(new Step() { public void run() { say("ctrl+D to " + ((IDEWindowContentHolder) th.getFrame()).getTitle()); } });
        // "nothing" is declared nowhere, so a message dialog appears.
        press(sc, 6, "nothing", ctrl, KeyEvent.VK_D);
        final JDialog none = waitDialog();
        now(new Step() { public void run() {
            say("no symbol: " + messageOf(none));
            none.dispose();
        } });
        Thread.sleep(500);
        now(new Step() { public void run() { say("focus after the message " + th.editor.isFocusOwner()); } });
        press(sc, 6, "total", InputEvent.SHIFT_DOWN_MASK, KeyEvent.VK_F12);
        final WorkspacePackagesContents pc = WorkspaceContents.getPackagesContents();
        now(new Step() { public void run() throws Throwable {
            say("shift+F12 selected " + pc.tree.getSelectionPath().getLastPathComponent());
            Vector items = find(pc.createPopupMenu(ide.getJavaBrowser().findPath("demo.Bar")), AbstractButton.class);
            // The popup's last item is the break-on-throw entry.
            AbstractButton item = (AbstractButton) items.lastElement();
            say("packages popup: " + item.getText());
            item.doClick();
            say("break on throw demo.Bar " + ide.isBreakOnThrow("demo.Bar"));
        } });
        press(sc, 6, "total", 0, KeyEvent.VK_F12);
        now(new Step() { public void run() throws Throwable {
            say("F12 shows " + ide.requireWorkspace().getSelectedView().getClass().getName());
        } });
        final File bar = new File(dir, "Bar.java");
        // When the user can still write Bar.java (as root), the check-out part is skipped; the
        // test allows for that.
        if (bar.canWrite()) return;
        now(new Step() { public void run() {
            ide.getSettings().setBoolean("RCSEnable", true);
            ide.getSettings().setBoolean("RCSQuietCheckout", true);
            ide.getSettings().setBoolean("RCSMakeWritableIfCheckoutFails", false);
            // The check-out command always fails, and the file is not made writable on its own, so
            // the IDE has to ask.
            ide.getSettings().setString("RCSCheckOutCommand", "false %1");
        } });
        later(new Step() { public void run() throws Throwable {
            ide.getWindowManager().activate(sc);
            sc.editor.setCaretPosition(0);
            sc.editor.replaceSelection("// typed\n");
        } });
        final JDialog failed = waitDialog();
        now(new Step() { public void run() {
            say("check-out: " + messageOf(failed));
            ((AbstractButton) buttons(failed).elementAt(0)).doClick();
        } });
        Thread.sleep(500);
        now(new Step() { public void run() throws Throwable { ide.saveActiveFile(); } });
        say("saved " + bar.canWrite() + " " + read(bar).startsWith("// typed"));
    }
}
