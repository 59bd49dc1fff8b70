/*
 * Drives a running IDE from inside its own process and prints one line of findings per step for
 * the JUnit side to match. The argument "mode|workspace file" picks the script: runTest opens the
 * workspace on the event thread, then runs edit for "edit" and build for any other mode, and
 * prints "done" only when the script completes. Every step that touches Swing or the workspace
 * model goes through onEdt, while waiting (sleeps, polls, the lock in runBuild) happens on the
 * calling thread, so the event thread stays free to show dialogs and finish builds. Steps that
 * open a dialog are queued with invokeLater and then answered by click from the calling thread.
 */
package net.rim.ide;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Vector;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeNode;

/**
 * Run inside the IDE by WorkspaceGuiTest (IDE.main -test WorkspaceCheck "mode|workspace file"),
 * printing what it sees. Mode "edit": open the workspace, list the Workspace and Packages views, copy
 * the Workspace window, hello's Dependencies and Properties, create a project, add a Java file to it
 * from the template, set a dependency and options, make a configuration's active set, save, and read
 * the files back. Mode "build": Project > Package/Class Protection on a key file added to hello (All
 * Packages, OK) and the saved .jdp, then Build All twice (the Output window copied), touch a source, a
 * compile error, Clean, Generate makefile, Generate ALX, the three Request signatures items, Build (active
 * projects), Stop Build, Build Selected.
 */
class WorkspaceCheck implements IDETest {
    private final String mode;
    /**
     * jdw is the workspace file; ws, its folder, is the base that every project, source and output
     * path in the script is resolved against.
     */
    private final File jdw, ws;
    private IDE ide;
    /**
     * Set first in runTest; the workspace model that the script edits, builds and saves through.
     */
    private WorkspaceFilesContents wfc;
    private final PrintStream out = System.out;

    WorkspaceCheck(String arg) {
        // Splits at the first '|', so "edit|/w/ws.jdw" gives mode "edit" and that file; an
        // argument without '|' makes substring throw here.
        mode = arg.substring(0, arg.indexOf('|'));
        jdw = new File(arg.substring(arg.indexOf('|') + 1));
        ws = jdw.getParentFile();
    }

    public void setIDE(IDE ide) {
        this.ide = ide;
    }

    /**
     * Nothing to prepare here; WorkspaceGuiTest makes the workspace before it starts the IDE.
     */
    public void setUp() {
    }

    public void tearDown() {
    }

    interface Step {
        void run() throws Exception;
    }

    /** Runs a step on the event thread, as the menus and dialogs would. */
    static void onEdt(final Step step) throws Exception {
        // A one-slot holder carries the exception from the event thread back to the caller,
        // runtime exceptions included; errors come out of invokeAndWait wrapped in
        // InvocationTargetException instead. Like invokeAndWait, this must not be called on the
        // event thread.
        final Exception[] failed = new Exception[1];
        SwingUtilities.invokeAndWait(new Runnable() {
            public void run() {
                try {
                    step.run();
                } catch (Exception e) {
                    failed[0] = e;
                }
            }
        });
        // Rethrown on the calling thread so a failing step ends runTest with its own trace.
        if (failed[0] != null) throw failed[0];
    }

    public void runTest() throws Throwable {
        try {
            wfc = WorkspaceContents.getFilesContents();
            onEdt(new Step() {
                public void run() throws Exception {
                    ide.getWindowManager().restoreLayout(); // the Workspace and Output windows
                    wfc.openWorkspace(jdw);
                }
            });
            // Any mode other than "edit" runs the build script.
            if (mode.equals("edit")) edit(); else build();
            // WorkspaceGuiTest passes a run only if this line appears and the exit code is 0.
            out.println("done");
        } catch (Throwable t) {
            // The trace goes to the output the JUnit side captures before the throwable is
            // rethrown to the caller.
            t.printStackTrace(out);
            throw t;
        } finally {
            out.flush();
        }
    }

    /**
     * Linear search by display name; the first match wins, and a missing name throws instead of
     * returning null, so a wrong name fails at the step that used it.
     */
    WorkspaceProjectNode project(String name) {
        for (int i = 0; i < wfc.getProjectCount(); i++)
            if (wfc.getProject(i).getDisplayName().equals(name)) return wfc.getProject(i);
        throw new IllegalStateException("no project " + name);
    }

    /**
     * Renders a subtree on one line: siblings joined by commas, each node that has children
     * followed by them in brackets, as in "hello/hello.jdp[src,...]". Java file nodes are never
     * descended into, so the classes under them stay out of the Workspace listing.
     */
    static String children(TreeNode n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n.getChildCount(); i++) {
            TreeNode c = n.getChildAt(i);
            sb.append(i == 0 ? "" : ",").append(c.toString());
            if (c.getChildCount() > 0 && !(c instanceof WorkspaceFileNode)) sb.append("[").append(children(c)).append("]");
        }
        return sb.toString();
    }

    /** Window > Copy Window to Clipboard on the named window. */
    String copy(final String window) throws Exception {
        final String[] text = new String[1];
        onEdt(new Step() {
            public void run() {
                // The window is activated by name before the copy action runs, so the copy is of
                // that window.
                ide.getWindowManager().activate(ide.getWindowManager().getContentsByName(window));
                ide.getMenu().runAction("MenuWindowToClipboard");
                // Newlines become '|' so the whole copy fits on one output line, where the JUnit
                // side matches "copied: ws.jdw|    hello|...".
                text[0] = ide.getClipboardText().replace('\n', '|');
            }
        });
        return text[0];
    }

    void edit() throws Exception {
        // The JUnit side cuts the text from "tree: " to "packages: ", so the order of these prints
        // matters.
        out.println("tree: " + children((TreeNode) wfc.model.getRoot()));
        out.println("copied: " + copy("Workspace"));
        // Project Dependencies and Project Properties on hello (the workspace holds no version or
        // vendor override); tier 6 chosen, OK
        onEdt(new Step() {
            public void run() {
                out.println("dependencies tab: " + new DependenciesDialog(ide, wfc, project("hello"), false, false).tabbedPane.getTitleAt(0));
                ProjectOptionsDialog d = new ProjectOptionsDialog(project("hello"), ide, wfc);
                // Items 0 and 7 are the ends of the tier list; choosing index 6 and reading back
                // tier 6 shows that index and tier agree.
                out.println("tiers: " + d.startupTierCombo.getItemAt(0) + ", " + d.startupTierCombo.getItemAt(7));
                d.startupTierCombo.setSelectedIndex(6);
                // getStartupTier is read after confirm to see that the choice reached the project
                // itself.
                d.confirm();
                out.println("tier: " + project("hello").getStartupTier());
            }
        });
        // Opening a source file's node in the Workspace view has the browser parse it; its classes
        // then show in the Packages view.
        onEdt(new Step() {
            public void run() {
                // Every Java source of every project is expanded, not only hello's, so each gets
                // parsed.
                for (int i = 0; i < wfc.getProjectCount(); i++)
                    for (int j = 0; j < wfc.getProject(i).getNumFiles(); j++)
                        if (wfc.getProject(i).getFileNode(j).isJavaSource()) wfc.expandFileNode(wfc.getProject(i).getFileNode(j));
            }
        });
        final WorkspacePackagesContents packages = WorkspaceContents.getPackagesContents();
        String seen = "";
        // Polls every 200 ms for up to 100 rounds (20 s) until the package shows, since the view
        // may still be empty right after the step; on timeout the last listing, possibly empty, is
        // printed for the JUnit assertion to reject.
        for (int i = 0; i < 100 && seen.indexOf("com.acme") == -1; i++) {
            Thread.sleep(200);
            seen = packages.model == null ? "" : children((TreeNode) packages.model.getRoot());
        }
        out.println("packages: " + seen);
        // Edit>Toggle View (F2) on a class under its file in the Workspace view shows it in the Packages view.
        onEdt(new Step() {
            public void run() throws Exception {
                WorkspaceFileNode file = null;
                // Scans project 0's files from index 0 until a Java source turns up; that file's
                // first child is the node selected.
                for (int j = 0; file == null || !file.isJavaSource(); j++) file = wfc.getProject(0).getFileNode(j);
                wfc.tree.setSelectionPath(new javax.swing.tree.TreePath(((javax.swing.tree.DefaultMutableTreeNode) file.getChildAt(0)).getPath()));
                // The Workspace window is made active before the action, as when a user presses F2
                // there.
                ide.getWindowManager().activate(ide.requireWorkspace());
                ide.getMenu().runAction("MenuEditToggleView");
                // Prints the class of the view now selected and the Packages node selected; the
                // JUnit side expects the Packages view with Hello.
                out.println("toggle view: " + ide.requireWorkspace().getSelectedView().getClass().getSimpleName() + " "
                    + packages.tree.getSelectionPath().getLastPathComponent());
            }
        });

        final File jdp = new File(ws, "newp/newp.jdp");
        // Folders are created first because createProject and addNewFile are given paths inside
        // them.
        jdp.getParentFile().mkdirs();
        final File java = new File(ws, "newp/com/acme/newp/Greeter.java");
        java.getParentFile().mkdirs();
        onEdt(new Step() {
            public void run() throws Exception {
                WorkspaceProjectNode np = wfc.createProject(jdp, WorkspaceProjectNode.TYPE_PLAIN);
                wfc.addNewFile(np, java);
                np.setDependency(project("mylib"), true, true);
                np.setTitle("New Project");
                np.setVersion("2.0");
                np.setOptions("-quiet -nowarn");
                // Debug is applied before newp is made active, so the saved active set is Debug's;
                // the read-back expects newp under DebugActiveProjects.
                ide.applyBuildConfiguration("Debug");
                wfc.addActiveProject(np);
                // saveActiveProjects runs before save(true), the same order used again after newp
                // is removed.
                wfc.saveActiveProjects();
                wfc.save(true);
            }
        });
        // The file made from the template is read from disk, newlines turned to spaces for one
        // output line.
        out.println("java: " + new String(Files.readAllBytes(java.toPath()), "UTF-8").replace('\n', ' '));
        // File>New (IDE.createFile) in the new project's package folder and in its root folder.
        final File fresh = new File(java.getParentFile(), "Fresh.java"), top = new File(jdp.getParentFile(), "Top.java");
        onEdt(new Step() {
            public void run() throws Exception {
                // The package folder yields a source with a package line and the project root one
                // without, as the JUnit side checks.
                ide.createFile(fresh.getParent(), fresh.getName());
                ide.createFile(top.getParent(), top.getName());
            }
        });
        out.println("file>new: " + new String(Files.readAllBytes(fresh.toPath()), "UTF-8").replace('\n', ' ')
            + "| top: " + new String(Files.readAllBytes(top.toPath()), "UTF-8").replace('\n', ' '));
        // New IDEProperties objects read the saved files from disk, so these lines show what was
        // written, not the in-memory model.
        IDEProperties p = new IDEProperties(ide);
        p.load(jdp);
        out.println("jdp: Files=" + p.getVector("Files") + " DependsOn=" + p.getVector("DependsOn") + " Title="
            + p.getString("Title") + " Version=" + p.getString("Version") + " Options=" + p.getString("Options"));
        IDEProperties w = new IDEProperties(ide);
        w.load(new File(ws, "ws.jdw"));
        out.println("jdw: Projects=" + w.getVector("Projects") + " DebugActiveProjects=" + w.getVector("DebugActiveProjects"));
        // ALX info for newp with a title bundle file that is in neither folder; then removing the
        // active project newp also drops it from the active set.
        onEdt(new Step() {
            public void run() throws Exception {
                WorkspaceProjectNode np = project("newp");
                np.setTitleResourceBundle("com.acme.newp.Titles");
                np.setTitleResourceBundlePath("Titles.rrh");
                np.setTitleResourceBundleKey("TITLE");
                // buildAlxInfo still returns an object here; its class name is printed and the
                // JUnit side expects Application.
                out.println("alx without title file: " + np.buildAlxInfo(null).getClass().getSimpleName());
                // Both saves follow removeProject so the workspace file read back shows newp gone
                // from Projects and from the Debug active set.
                wfc.removeProject(np);
                wfc.saveActiveProjects();
                wfc.save(true);
            }
        });
        IDEProperties r = new IDEProperties(ide);
        r.load(new File(ws, "ws.jdw"));
        out.println("removed: Projects=" + r.getVector("Projects") + " DebugActiveProjects=" + r.getVector("DebugActiveProjects"));
        // File>New, Projects, Library: Cancel in the project wizard takes the new project away again.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    ide.createProject(ws.getPath(), "wiz.jdp", 2, true);
                } catch (Exception e) {
                    e.printStackTrace(out);
                }
            }
        });
        click("Cancel");
        // Gives the cancel time to take the project away before counting; two projects means the
        // wizard left nothing behind.
        Thread.sleep(500);
        onEdt(new Step() { public void run() { out.println("wizard cancelled: projects=" + wfc.getProjectCount()); } });
    }

    /** Queues the commands of Build All or Build (active projects) and waits for the build thread. */
    void runBuild(final boolean all) throws Exception {
        // Queuing and waiting both happen under done's monitor: a thread notifying done must take
        // that monitor, held here until wait releases it, so the end of the build cannot be
        // signalled before this thread waits.
        final Object done = new Object();
        synchronized (done) {
            onEdt(new Step() {
                public void run() throws Exception {
                    ide.getBuildMessages().resetOutput();
                    wfc.buildProjects(all);
                    wfc.runBuildCommands(done);
                }
            });
            // Waits at most 120 s; on timeout the script carries on and the printed output shows
            // how far the build got.
            done.wait(120000);
        }
        Thread.sleep(500); // the closures that report the end run on the event thread
        // An empty step returns only after the events queued before it have run, so output then
        // sees the final messages.
        onEdt(new Step() { public void run() { } });
    }

    /** Clicks the button labelled text in the dialog showing, once there is one (within 20 s). */
    static void click(final String text) throws Exception {
        final AbstractButton[] b = new AbstractButton[1];
        // Up to 100 tries 200 ms apart; lookup and click run in one event-thread step, so the
        // button found is the one clicked.
        for (int i = 0; i < 100 && b[0] == null; i++) {
            Thread.sleep(200);
            onEdt(new Step() {
                public void run() {
                    Window w = DebugWindowsCheck.dialog();
                    b[0] = w == null ? null : button(w, text);
                    if (b[0] != null) b[0].doClick();
                }
            });
        }
        // Throwing ends the script with a trace naming the missing button.
        if (b[0] == null) throw new IllegalStateException("no button " + text);
    }

    /**
     * Depth-first search by exact label: a matching component is returned before any match inside
     * it, and earlier components win over later ones. Swing buttons are Containers, so they are
     * searched too; a button with no text never matches, as text.equals(null) is false.
     */
    static AbstractButton button(Container c, String text) {
        for (int i = 0; i < c.getComponentCount(); i++) {
            Component x = c.getComponent(i);
            AbstractButton b = x instanceof Container ? button((Container) x, text) : null;
            if (x instanceof AbstractButton && text.equals(((AbstractButton) x).getText())) return (AbstractButton) x;
            if (b != null) return b;
        }
        return null;
    }

    String output() {
        // Joins the build message lines, each ended by '\n'; no lines give an empty string.
        Vector v = ide.getBuildMessages().getLines();
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < v.size(); i++) sb.append(v.elementAt(i)).append('\n');
        return sb.toString();
    }

    /** Runs a Build menu item and returns what the signing stand-in reported. */
    String sign(final String item) throws Exception {
        // The report path comes from SIGTOOL_REPORT, set by WorkspaceGuiTest for the child JVM;
        // without it getenv returns null and new File throws NullPointerException.
        File report = new File(System.getenv("SIGTOOL_REPORT"));
        // The previous item's report is deleted so the poll below cannot read it.
        report.delete();
        // runAction runs synchronously on the event thread, so the item must not wait for an
        // answer from a dialog.
        onEdt(new Step() { public void run() { ide.getMenu().runAction(item); } });
        String s = "";
        // Polls every 200 ms, up to 20 s, until the report holds "Nothing was signed"; returns the
        // last reading with newlines turned to spaces, or an empty string if no report appeared.
        for (int i = 0; i < 100 && s.indexOf("Nothing was signed") == -1; i++) {
            Thread.sleep(200);
            s = report.exists() ? new String(Files.readAllBytes(report.toPath()), "UTF-8").replace('\n', ' ') : "";
        }
        return s;
    }

    void build() throws Exception {
        // Build 1 deploys into the simulator directory, checked by file name below.
        File sim = new File(ide.getSimulatorDirectory());
        final File key = new File(ws, "hello/keys/acme.key");
        key.getParentFile().mkdirs();
        // The saved protection table maps the package to this file's workspace-relative path, as
        // the JUnit side checks.
        Files.write(key.toPath(), "Name=Acme\n".getBytes("UTF-8"));
        // revealNode is given the node addFiles returns, so the new key file is revealed in the
        // tree before the protection item runs.
        onEdt(new Step() { public void run() throws Exception { wfc.revealNode(wfc.addFiles(project("hello"), new File[] { key })); } });
        // invokeLater, since the protection dialog stays open until the two clicks below, made
        // from this thread, answer it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ide.getMenu().runAction("MenuProjectPackageClassProtection");
            }
        });
        click("All Packages");
        click("OK");
        // Saved so the read of hello.jdp sees the protection setting.
        onEdt(new Step() { public void run() throws Exception { wfc.save(true); } });
        IDEProperties p = new IDEProperties(ide);
        p.load(new File(ws, "hello/hello.jdp"));
        out.println("protection: " + p.getHashtable("PackageProtection"));
        runBuild(true);
        out.println("build 1:\n" + output());
        out.println("copied: " + copy("Output"));
        out.println("deployed: hello.cod=" + new File(sim, "hello.cod").exists() + " mylib.cod=" + new File(sim, "mylib.cod").exists()
            + " hello.debug=" + new File(sim, "hello.debug").exists());
        File helloCod = new File(ws, "hello/hello.cod");
        File mylibCod = new File(ws, "mylib/mylib.cod");
        // Timestamps after build 1, compared after build 3 to tell which output files were
        // rewritten.
        long hello1 = helloCod.lastModified(), mylib1 = mylibCod.lastModified();

        // Nothing changed since build 1, so both projects should report up to date.
        runBuild(true);
        out.println("build 2:\n" + output());

        // Sleeping over a second before touching Hello.java keeps it newer than hello.cod despite
        // the rounding; only hello should rebuild while mylib.cod keeps its first timestamp.
        Thread.sleep(1100);
        File hello = new File(ws, "hello/src/com/acme/Hello.java");
        hello.setLastModified(System.currentTimeMillis());
        runBuild(true);
        out.println("build 3:\n" + output());
        out.println("rebuilt: hello=" + (helloCod.lastModified() != hello1) + " mylib=" + (mylibCod.lastModified() != mylib1));

        File other = new File(ws, "hello/src/com/acme/Other.java");
        // The good source is kept to restore after the failing build.
        byte[] good = Files.readAllBytes(other.toPath());
        Thread.sleep(1100); // the .cod's time is rounded up to the next second
        // The error sits on the third line of Other.java, so the compiler output carries
        // "Other.java:3:".
        Files.write(other.toPath(), "package com.acme;\nclass Other {\n    void run(String s) { int x = ; }\n}\n".getBytes("UTF-8"));
        runBuild(true);
        out.println("build 4:\n" + output());
        onEdt(new Step() {
            public void run() throws Exception {
                OutputMessages messages = ide.getBuildMessages();
                Vector lines = messages.getLines();
                // Selects the first message naming that place, as choosing an error in the Output
                // window would; break keeps later messages from moving the selection.
                for (int i = 0; i < lines.size(); i++)
                    if (lines.elementAt(i).toString().indexOf("Other.java:3:") != -1) {
                        messages.selectErrorAt(i);
                        break;
                    }
            }
        });
        // Leaves time for the editor to open before asking which source is on top.
        Thread.sleep(500);
        onEdt(new Step() {
            public void run() throws Exception {
                SourceContents w = ide.getWindowManager().getTopMostSource();
                // The +1 turns getCurrentLine into the 1-based line that the JUnit side expects to
                // be 3.
                out.println("opened: " + (w == null ? "none" : w.getFileSource().getFileName() + " line " + (w.getCurrentLine() + 1)));
            }
        });
        // Restored before Clean so the later builds compile again.
        Files.write(other.toPath(), good);

        // Clean should delete both projects' .cod files, as printed next.
        onEdt(new Step() { public void run() throws Exception { wfc.cleanAll(); } });
        out.println("cleaned: hello.cod=" + helloCod.exists() + " mylib.cod=" + mylibCod.exists());

        onEdt(new Step() { public void run() throws Exception { wfc.writeMakefile(); } });
        out.println("makefile: " + new File(ws, "ws.mak").exists());

        // A full build runs first so the ALX written for the revealed hello can name hello.cod.
        runBuild(true);
        onEdt(new Step() {
            public void run() throws Exception {
                wfc.revealNode(project("hello"));
                wfc.generateAlx();
            }
        });
        out.println("alx: " + new String(Files.readAllBytes(new File(ws, "hello/hello.alx").toPath()), "UTF-8").replace('\n', ' '));
        // The three signing items in turn: all projects, the revealed mylib alone, then the active
        // set once hello is active; the JUnit side expects 2, 1 and 2 files.
        out.println("signing all: " + sign("MenuBuildSigToolAll"));
        onEdt(new Step() { public void run() { wfc.revealNode(project("mylib")); } });
        out.println("signing selected: " + sign("MenuBuildSigToolSelected"));
        onEdt(new Step() { public void run() { wfc.addActiveProject(project("hello")); } });
        out.println("signing: " + sign("MenuBuildSigTool"));

        // Builds only the active projects; after the full build above both are up to date.
        runBuild(false);
        out.println("build active:\n" + output());
        // Clean, start and stop share one event-thread step, so stopBuild runs before anything
        // else can; a new Object is passed because nothing waits on it here.
        onEdt(new Step() {
            public void run() throws Exception {
                wfc.cleanAll();
                ide.getBuildMessages().resetOutput();
                wfc.buildProjects(true);
                wfc.runBuildCommands(new Object());
                ide.stopBuild();
            }
        });
        // Polls up to 60 s for the build to end, then flushes the event queue so the stop message
        // is in the output; a missing hello.cod shows the build stopped before hello.
        for (int i = 0; i < 600 && wfc.isBuilding(); i++) Thread.sleep(100);
        Thread.sleep(500);
        onEdt(new Step() { public void run() { } });
        out.println("stopped:\n" + output() + "built after stop: hello.cod=" + helloCod.exists());
        // Build > Build Selected with mylib selected and hello active builds mylib alone.
        onEdt(new Step() {
            public void run() {
                // Cleaned first so an existing mylib.cod proves this build made it, and a missing
                // hello.cod that the active hello was left out.
                wfc.cleanAll();
                wfc.revealNode(project("mylib"));
                ide.getMenu().runAction("MenuBuildBuildSelected");
            }
        });
        // Waits up to 60 s for the build to end before checking the files.
        for (int i = 0; i < 600 && wfc.isBuilding(); i++) Thread.sleep(100);
        out.println("build selected: mylib.cod=" + mylibCod.exists() + " hello.cod=" + helloCod.exists());
    }
}
