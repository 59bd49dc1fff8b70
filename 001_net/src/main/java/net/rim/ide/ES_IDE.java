package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.io.File;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

import net.rim.interpreter.NativeArray;
import net.rim.interpreter.ScriptException;
import net.rim.interpreter.ScriptObject;
import net.rim.interpreter.ValueOps;

/**
 * The script-visible "ide" object: its functions (the ESIDEClosure classes) open files and
 * workspaces, show the IDE, list the projects, run the build and debug commands, clear the panes,
 * report progress and run commands. Projects, source files and files are handed to scripts as
 * the nested ESProject, ESSourceFile and ESFile objects, and windows as the ES*Window objects.
 */
class ES_IDE extends ScriptObject
{
    /**
     * Group name under which every function below is defined.
     */
    static final String GROUP = "ide";

    IDE ide;

    ES_IDE(IDE ide) throws ScriptException
    {
        this.ide = ide;
        // ESIDEClosure23 is not listed here: defineMenuFunction creates one for each menu
        // function.
        defineFunction(new ESIDEClosure(this, GROUP, "version"));
        defineFunction(new ESIDEClosure2(this, GROUP, "open"));
        defineFunction(new ESIDEClosure3(this, GROUP, "show"));
        defineFunction(new ESIDEClosure4(this, GROUP, "hide"));
        defineFunction(new ESIDEClosure5(this, GROUP, "projectNames"));
        defineFunction(new ESIDEClosure6(this, GROUP, "projects"));
        defineFunction(new ESIDEClosure7(this, GROUP, "saveAll"));
        defineFunction(new ESIDEClosure8(this, GROUP, "build"));
        defineFunction(new ESIDEClosure9(this, GROUP, "buildAll"));
        defineFunction(new ESIDEClosure10(this, GROUP, "rebuildAll"));
        defineFunction(new ESIDEClosure11(this, GROUP, "cleanAll"));
        defineFunction(new ESIDEClosure12(this, GROUP, "startDebug"));
        defineFunction(new ESIDEClosure13(this, GROUP, "clearOutput"));
        defineFunction(new ESIDEClosure14(this, GROUP, "clearDebug"));
        defineFunction(new ESIDEClosure15(this, GROUP, "stopDebug"));
        defineFunction(new ESIDEClosure16(this, GROUP, "stepOver"));
        defineFunction(new ESIDEClosure17(this, GROUP, "stepInto"));
        defineFunction(new ESIDEClosure18(this, GROUP, "refresh"));
        defineFunction(new ESIDEClosure19(this, GROUP, "stepOut"));
        defineFunction(new ESIDEClosure20(this, GROUP, "breakNow"));
        defineFunction(new ESIDEClosure21(this, GROUP, "continueDebug"));
        defineFunction(new ESIDEClosure22(this, GROUP, "runToCursor"));
        defineFunction(new ESIDEClosure24(this, GROUP, "setProgress"));
        defineFunction(new ESIDEClosure25(this, GROUP, "resetProgress"));
        defineFunction(new ESIDEClosure26(this, GROUP, "runCommand"));
        defineFunction(new ESIDEClosure27(this, GROUP, "fileInfo"));
        defineFunction(new ESIDEClosure28(this, GROUP, "fileProject"));
        defineFunction(new ESIDEClosure29(this, GROUP, "fileOwner"));
        // openWindow takes one argument, the window's name.
        defineFunction(new net.rim.interpreter.HostFunction(GROUP, "openWindow", 1)
        {
            public long call() throws ScriptException
            {
                // A window by its name ("Output", "Breakpoints" ...), as a window object.
                return openWindow(ide, ide.getWindowManager().openWindow(ValueOps.toJavaString(argument(0))));
            }
        });
    }

    /**
     * Defines a function named name that invokes the menu item item (its action command or its
     * text), as ESIDEClosure23 does.
     */
    void defineMenuFunction(String item, String name)
    {
        defineFunction(new ESIDEClosure23(this, item, GROUP, name));
    }

    /** Clicks the menu item whose action command or text is item; FAILURE if there is none. */
    long invokeItem(String item)
    {
        // With no main frame or no menu bar the call fails.
        JMenuBar bar = ide.getMainFrame() == null ? null : ide.getMainFrame().getJMenuBar();
        if (bar != null)
        {
            // Menus are searched in menu-bar order, and the first match wins.
            for (int i = 0; i < bar.getMenuCount(); i++)
            {
                AbstractButton b = findItem(bar.getMenu(i), item);
                if (b != null)
                {
                    // A disabled match is not clicked, and the search does not go on to later
                    // matches.
                    if (!b.isEnabled())
                        return ValueOps.FAILURE;
                    b.doClick();
                    return ValueOps.SUCCESS;
                }
            }
        }
        return ValueOps.FAILURE;
    }

    private static AbstractButton findItem(JMenu menu, String item)
    {
        // JMenuBar.getMenu gives null for a component that is no JMenu.
        if (menu == null)
            return null;
        for (int i = 0; i < menu.getItemCount(); i++)
        {
            JMenuItem m = menu.getItem(i);
            // JMenu.getItem gives null for separators and for components that are no menu item.
            if (m == null)
                continue;
            // A submenu can match by its own text before its items are searched; the search is
            // depth first.
            if (item.equals(m.getActionCommand()) || item.equals(m.getText()))
                return m;
            if (m instanceof JMenu)
            {
                AbstractButton b = findItem((JMenu) m, item);
                if (b != null)
                    return b;
            }
        }
        return null;
    }

    /** A source file with its text and lines. */
    ScriptObject getFileInfo(File f) throws ScriptException
    {
        return new ESSourceFile(f);
    }

    /** The workspace file node of f, or null if f is in no project. */
    ScriptObject getFileOwner(File f)
    {
        WorkspaceFileNode node = fileNode(f);
        return node == null ? null : new ESFile(node);
    }

    /** The project that holds f, or null. */
    ScriptObject getFileProject(File f) throws ScriptException
    {
        // Walks up from the file node until a project node is found, or the root is passed.
        for (javax.swing.tree.TreeNode n = fileNode(f); n != null; n = n.getParent())
            if (n instanceof WorkspaceProjectNode)
                return new ESProject((WorkspaceProjectNode) n);
        return null;
    }

    private WorkspaceFileNode fileNode(File f)
    {
        WorkspaceFilesContents w = ide.getWorkspaceFilesContents();
        // With no workspace contents, no file has a node.
        return w == null ? null : w.getFileNode(f);
    }

    /** Saves a source window's text or a table window's rows (as CSV) to f; false for other windows. */
    static boolean saveContents(WindowContents wc, File f) throws IDEError
    {
        if (wc instanceof SourceContents)
            ((SourceContents) wc).saveAs(f);
        else if (wc instanceof TableContents)
            ((TableContents) wc).saveContents(f);
        else
            return false;
        return true;
    }

    /** The script object for a window: the kind of wrapper depends on the kind of window. */
    static long openWindow(IDE ide, WindowContents wc)
    {
        // A window name that opened nothing gives the script NULL.
        if (wc == null)
            return ValueOps.NULL;
        ESWindow w;
        // The first matching test picks the wrapper, so a contents class must be tested before any
        // class it extends. ESWindow is the fallback.
        if (wc instanceof OutputContents)
            w = new ESOutputWindow(ide, (OutputContents) wc);
        else if (wc instanceof TabbedContents)
            w = new ESTabbedWindow(ide, (TabbedContents) wc);
        else if (wc instanceof SourceContents)
            w = new ESSourceWindow(ide, wc);
        else if (wc instanceof ListContents)
            w = new ESListWindow(ide, (ListContents) wc);
        else if (wc instanceof TableContents)
            w = new ESTableWindow(ide, wc);
        else
            w = new ESWindow(ide, wc);
        return ValueOps.fromObject(w);
    }

    /** A project of the workspace: its name, full name and the projects it depends on. */
    class ESProject extends ScriptObject
    {
        WorkspaceProjectNode projectNode;
        ES_IDE owner = ES_IDE.this;

        ESProject(WorkspaceProjectNode projectNode) throws ScriptException
        {
            this.projectNode = projectNode;
            defineFunction(new ESIDEClosure30(this, "project", "name"));
            defineFunction(new ESIDEClosure31(this, "project", "fullName"));
            defineFunction(new ESIDEClosure32(this, "project", "dependencies"));
        }
    }

    /** A source file as the array of its lines, with its text. */
    class ESSourceFile extends NativeArray
    {
        private File file;

        ESSourceFile(File file) throws ScriptException
        {
            this.file = file;
            defineFunction(new ESIDEClosure33(this, "source", "contents"));
            defineFunction(new ESIDEClosure34(this, "source", "lines"));
        }

        FileSource getSource() throws ScriptException
        {
            try
            {
                return ide.findFileSource(file);
            }
            catch (IDEError e)
            {
                // An IDEError reaches the script as a script error with the same message.
                throw ScriptException.create(e.getMessage());
            }
        }
    }

    /** A file of a project: its name and full name. */
    class ESFile extends ScriptObject
    {
        WorkspaceFileNode fileNode;

        ESFile(WorkspaceFileNode fileNode)
        {
            this.fileNode = fileNode;
            defineFunction(new ESIDEClosure35(this, "file", "name"));
            defineFunction(new ESIDEClosure36(this, "file", "fullName"));
        }
    }

    /** The output of a command run by runCommand: the array of its lines. */
    class ESCommandOutput extends NativeArray
    {
        ESCommandOutput(Vector lines) throws ScriptException
        {
            for (int i = 0; i < lines.size(); i++)
                append(ValueOps.fromString(String.valueOf(lines.elementAt(i))));
        }
    }
}
