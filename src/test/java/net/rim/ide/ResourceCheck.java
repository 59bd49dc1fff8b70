package net.rim.ide;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Enumeration;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;
import javax.swing.tree.TreePath;

/**
 * Run inside the IDE by ResourceGuiTest (IDE.main -test ResourceCheck "workspace file"), printing
 * what it sees: Hello.rrh double-clicked in the Workspace view opens the resource editor (its tabs);
 * a value typed in the fr table, a key typed on the fr table's blank row, then a blank key (the error
 * shown), File>Save (the title and the files as written); the Root table's popup "Delete Value from
 * All" on HELLO_MENU, answered Yes, and File>Save (the files again); a key added on Root, then a double-click
 * on each value of fr (each opens its editor); Edit>Find on fr, then keys with no click (the table has
 * the focus, and only a letter starts a cell edit); t.rdb double-clicked opens the
 * Rdb window, whose Load fills it from the bundles (Bye.rrh, without originalLocale, reported) and Save
 * writes it.
 * With RESOURCE_CHECK_SHOT set, the screen is saved to that file while the editor shows.
 */
class ResourceCheck implements IDETest {
    /**
     * The workspace file; file() reads the resources from the hello directory beside it.
     */
    private final File jdw;
    private IDE ide;
    private WorkspaceFilesContents wfc;
    private final PrintStream out = System.out;

    ResourceCheck(String arg) {
        jdw = new File(arg);
    }

    public void setIDE(IDE ide) {
        this.ide = ide;
    }

    public void setUp() {
    }

    public void tearDown() {
    }

    /**
     * A failure is printed to the same stdout the parent test reads, then rethrown; "done" is
     * printed only after every step has passed.
     */
    public void runTest() throws Throwable {
        try {
            // IDE.startIDE calls a test before it shows the frame (restoreLayout); this does it first
            WorkspaceCheck.onEdt(new WorkspaceCheck.Step() {
                public void run() throws Exception {
                    ide.getWindowManager().restoreLayout();
                    wfc = WorkspaceContents.getFilesContents();
                    wfc.openWorkspace(jdw);
                }
            });
            run();
            out.println("done");
        } catch (Throwable t) {
            t.printStackTrace(out);
            throw t;
        } finally {
            out.flush();
        }
    }

    /** Double-clicks the file's node in the Workspace view. */
    void doubleClick(String name) throws Exception {
        WorkspaceProjectNode p = wfc.getProject(0);
        for (int i = 0; i < p.getNumFiles(); i++) {
            final WorkspaceFileNode n = p.getFileNode(i);
            if (n.getFile().getName().equals(name)) {
                WorkspaceCheck.onEdt(new WorkspaceCheck.Step() {
                    public void run() throws Exception { wfc.onDoubleClick(new TreePath(n.getPath())); }
                });
                return;
            }
        }
        throw new IllegalStateException("no file " + name);
    }

    /**
     * Returns the first model row whose key cell reads as key. "" finds the blank row used for new
     * keys, and a null cell reads as "null". Throws when no row matches.
     */
    static int rowOf(TableModel m, String key) {
        for (int r = 0; r < m.getRowCount(); r++)
            if (key.equals(String.valueOf(m.getValueAt(r, ResourceContents.KEY_COLUMN)))) return r;
        throw new IllegalStateException("no row " + key);
    }

    /** The button or menu item with this text in c, or null. */
    static Component find(Component c, String text) {
        if (c instanceof AbstractButton && text.equals(((AbstractButton) c).getText())) return c;
        Component[] kids = c instanceof Container ? ((Container) c).getComponents() : new Component[0];
        for (Component k : kids) {
            Component f = find(k, text);
            if (f != null) return f;
        }
        return null;
    }

    /** Waits for a dialog with this button, presses it and returns the dialog's text. */
    static String answer(String button) throws Exception {
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
                if (w instanceof Dialog && w.isShowing() && find(w, button) != null) {
                    final AbstractButton b = (AbstractButton) find(w, button);
                    String text = labels(w);
                    WorkspaceCheck.onEdt(new WorkspaceCheck.Step() {
                        public void run() { b.doClick(); }
                    });
                    return text;
                }
        }
        return "no dialog";
    }

    /**
     * Joins label texts depth-first with no separator.
     */
    static String labels(Component c) {
        String s = c instanceof JLabel && ((JLabel) c).getText() != null ? ((JLabel) c).getText() : "";
        Component[] kids = c instanceof Container ? ((Container) c).getComponents() : new Component[0];
        for (Component k : kids) s += labels(k);
        return s;
    }

    String file(String name) throws Exception {
        // Trimmed, with newlines turned into spaces, so each file prints on one line.
        return new String(Files.readAllBytes(new File(jdw.getParentFile(), "hello/" + name).toPath()), "UTF-8")
            .trim().replace('\n', ' ');
    }

    void run() throws Exception {
        doubleClick("Hello.rrh");
        Enumeration e = ide.getWindowManager().getResourceEditors();
        // The first resource editor; Hello.rrh is the only one opened here.
        final ResourceEditorContents editor = (ResourceEditorContents) e.nextElement();
        final StringBuilder tabs = new StringBuilder();
        // A one-element array, so the step on the event thread can hand the fr tab back.
        final ResourceContents[] fr = new ResourceContents[1];
        WorkspaceCheck.onEdt(new WorkspaceCheck.Step() {
            public void run() {
                for (int i = 0; i < editor.getTabCount(); i++) {
                    tabs.append(i == 0 ? "" : ",").append(editor._tabbedPane.getTitleAt(i));
                    if (editor._tabbedPane.getTitleAt(i).equals("fr")) fr[0] = (ResourceContents) editor.getContentsAt(i);
                }
                editor.selectTab("fr"); // a click on the tab
            }
        });
        out.println("tabs: " + tabs);
        final JTable table = fr[0].getTable();
        out.println("fr title: " + table.getModel().getValueAt(rowOf(table.getModel(), "HELLO_TITLE"), 1));
        String shot = System.getenv("RESOURCE_CHECK_SHOT");
        if (shot != null) {
            // Gives the editor time to paint before the external command captures the whole root
            // window.
            Thread.sleep(1500);
            Runtime.getRuntime().exec(new String[] { "import", "-window", "root", shot }).waitFor();
        }

        // a value typed over the fr translation; a key typed on the blank row, then its value in the
        // cell the editor opens for it
        WorkspaceCheck.onEdt(new WorkspaceCheck.Step() {
            public void run() {
                TableModel m = table.getModel();
                m.setValueAt("Salut", rowOf(m, "HELLO_TITLE"), ResourceContents.VALUE_COLUMN);
                m.setValueAt("HELLO_BYE", rowOf(m, ""), ResourceContents.KEY_COLUMN);
            }
        });
        // A second step, so the cell editor the new key opened exists before its text field is
        // filled.
        WorkspaceCheck.onEdt(new WorkspaceCheck.Step() {
            public void run() {
                ((JTextField) table.getEditorComponent()).setText("Au revoir");
                table.getCellEditor().stopCellEditing();
                // Makes the resource editor the active window for saveActiveFile below.
                ide.getWindowManager().activate(editor);
            }
        });
        // Posted without waiting, because the error dialog holds the event thread until answer()
        // presses OK from this thread.
        SwingUtilities.invokeLater(new Runnable() { // a blank key typed on the blank row; the error waits
            public void run() { table.getModel().setValueAt("", rowOf(table.getModel(), ""), ResourceContents.KEY_COLUMN); }
        });
        out.println("blank key: " + answer("OK"));
        WorkspaceCheck.onEdt(new WorkspaceCheck.Step() {
            public void run() throws Exception {
                ide.saveActiveFile();
                out.println("title: " + ((IDEWindowContentHolder) editor.getFrame()).getTitle());
            }
        });
        out.println("rrh: " + file("Hello.rrh"));
        out.println("rrc: " + file("Hello.rrc"));
        out.println("fr: " + file("Hello_fr.rrc"));

        final ResourceContents root = (ResourceContents) editor.getContentsAt(0);
        WorkspaceCheck.onEdt(new WorkspaceCheck.Step() {
            public void run() throws Exception {
                // The popup is built for HELLO_MENU's row but never shown; its item is clicked
                // directly.
                JPopupMenu popup = root.createPopupMenu(rowOf(root.getTable().getModel(), "HELLO_MENU"), 0);
                SwingUtilities.invokeLater(new Runnable() { // the confirm dialog waits for its answer
                    public void run() { ((AbstractButton) find(popup, "Delete Value from All")).doClick(); }
                });
            }
        });
        answer("Yes");
        WorkspaceCheck.onEdt(new WorkspaceCheck.Step() {
            // Activated again after the dialogs, so the save goes to the resource editor.
            public void run() throws Exception { ide.getWindowManager().activate(editor); ide.saveActiveFile(); }
        });
        out.println("deleted: rrh: " + file("Hello.rrh") + " rrc: " + file("Hello.rrc") + " fr: " + file("Hello_fr.rrc"));

        // a key added on the Root tab (no fr line), then on fr a double-click on each row's value (the new
        // key now amid the others in the view, last in the model): each opens its editor; the selected row
        // shows the selection colour
        WorkspaceCheck.onEdt(new WorkspaceCheck.Step() {
            public void run() {
                editor.selectTab("Root");
                TableModel m = root.getTable().getModel();
                m.setValueAt("HELLO_NEW", rowOf(m, ""), ResourceContents.KEY_COLUMN);
            }
        });
        WorkspaceCheck.onEdt(new WorkspaceCheck.Step() {
            public void run() {
                // Drops the editor the new key opened, so nothing from it is written over the
                // value set below.
                if (root.getTable().isEditing()) root.getTable().getCellEditor().cancelCellEditing();
                TableModel m = root.getTable().getModel();
                m.setValueAt("New", rowOf(m, "HELLO_NEW"), ResourceContents.VALUE_COLUMN);
                editor.selectTab("fr");
                out.print("fr edits after a key on Root:");
                String[] keys = { "HELLO_BYE", "HELLO_NEW", "HELLO_TITLE" };
                for (int i = 0; i < keys.length; i++) {
                    int row = rowOf(table.getModel(), keys[i]);
                    table.changeSelection(row, ResourceContents.VALUE_COLUMN, false, false);
                    // A double-click (click count 2) at 5,5. editCellAt's result shows whether the
                    // edit started, and any edit is cancelled before the next row.
                    MouseEvent click = new MouseEvent(table, MouseEvent.MOUSE_PRESSED, 0, 0, 5, 5, 2, false);
                    out.print(" " + keys[i] + " " + table.editCellAt(row, ResourceContents.VALUE_COLUMN, click));
                    if (table.isEditing()) table.getCellEditor().cancelCellEditing();
                }
                out.print(", rows in the selection colour:");
                for (int r = 0; r < table.getRowCount(); r++) // model rows, as the renderer asks
                    if (ide.getResourceSelectionColor().equals(fr[0].getCellColor(r, ResourceContents.VALUE_COLUMN)))
                        out.print(" " + fr[0].getValueAt(r, ResourceContents.KEY_COLUMN));
                out.println();
            }
        });

        // Edit>Find of HELLO on fr, then keys with no click between: the table has the focus back, and F3
        // or Ctrl+C pressed (the table's key listener, then the one edit request JTable makes for a key
        // with no binding) start no cell edit, while a letter does
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try { ide.showFindDialog(); } catch (net.rim.ide.core.IDEError x) { out.println("error: " + x); }
            }
        });
        final JDialog fd = EditorCheck.waitDialog();
        WorkspaceCheck.onEdt(new WorkspaceCheck.Step() {
            public void run() {
                ((JComboBox) EditorCheck.find(fd, JComboBox.class).elementAt(0)).getEditor().setItem("HELLO");
                ((AbstractButton) EditorCheck.buttons(fd).elementAt(0)).doClick();
            }
        });
        // Time for the search to select the row and hand the focus back to the table.
        Thread.sleep(500);
        WorkspaceCheck.onEdt(new WorkspaceCheck.Step() {
            public void run() {
                int row = table.getSelectedRow();
                out.print("find: " + table.getValueAt(row, ResourceContents.KEY_COLUMN) + " focus " + table.isFocusOwner() + ", edits:");
                int[][] keys = { { KeyEvent.VK_F3, 0 }, { KeyEvent.VK_C, KeyEvent.CTRL_MASK }, { KeyEvent.VK_X, 0 } };
                for (int[] k : keys) {
                    // Each key goes only to the table's own key listeners, and editCellAt with the
                    // same event stands in for JTable's edit request. F3 and Ctrl+C should print
                    // false, X true.
                    KeyEvent press = new KeyEvent(table, KeyEvent.KEY_PRESSED, 0, k[1], k[0], KeyEvent.CHAR_UNDEFINED);
                    for (java.awt.event.KeyListener l : table.getKeyListeners()) l.keyPressed(press);
                    out.print(" " + KeyEvent.getKeyText(k[0]) + " " + table.editCellAt(row, ResourceContents.VALUE_COLUMN, press));
                    if (table.isEditing()) table.getCellEditor().cancelCellEditing();
                }
                out.println();
            }
        });

        // The editor's close with a change not saved (HELLO_NEW) asks to save; Cancel keeps it open.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() { ide.getWindowManager().requestClose(editor); }
        });
        // "open true" means Cancel kept the editor.
        out.println("close asks: " + answer("Cancel") + ", open " + ide.getWindowManager().getResourceEditors().hasMoreElements());

        doubleClick("t.rdb");
        final RdbContents rdb = (RdbContents) ide.getWindowManager().getContentsByName("Rdb");
        WorkspaceCheck.onEdt(new WorkspaceCheck.Step() {
            public void run() { rdb.loadResourceDB(false); } // the Load button, without its question
        });
        WorkspaceCheck.onEdt(new WorkspaceCheck.Step() {
            public void run() {
                TableModel m = rdb.getTable().getModel();
                StringBuilder sb = new StringBuilder();
                // Column names first, then each row after " /", with cells joined by "|".
                for (int c = 0; c < m.getColumnCount(); c++) sb.append(c == 0 ? "" : "|").append(m.getColumnName(c));
                for (int r = 0; r < m.getRowCount(); r++) {
                    sb.append(" /");
                    for (int c = 0; c < m.getColumnCount(); c++) sb.append(c == 0 ? "" : "|").append(m.getValueAt(r, c));
                }
                out.println("rdb: " + sb);
                rdb.saveResourceDB(false); // the Save button, without its question
                out.println("rdb title: " + ((IDEWindowContentHolder) rdb.getFrame()).getTitle() + ", modified: "
                    + rdb.getResourceDB().isModified());
            }
        });
    }
}
