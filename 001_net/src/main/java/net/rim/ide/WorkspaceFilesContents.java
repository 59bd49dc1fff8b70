/*
 * Keeps the workspace tree in a Swing tree model: a root workspace node, one node per project
 * listed in the workspace's property file, directory nodes that group nodes by their folders on
 * disk, and file nodes for project files. openWorkspace resets state through init, loads the
 * properties, adds the listed projects, links their dependencies and loads the active projects of
 * the current build configuration. save writes the project list back only after setDirty has
 * marked a change. Popup, double-click and menu commands act on the selected node according to its
 * kind. Builds first collect commands through the projects into buildCommands, then run them on a
 * BuildThread, which shares that list, stopRequested, buildThread and the browser with the event
 * thread.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import net.rim.sdk.alxbuilder.AlxBuilder;

/**
 * Shows the files in the entire workspace according to their directory
 * structure, as arranged on disk.
 */

class WorkspaceFilesContents extends TreeContents
{
    /**
     * Null while no workspace is open; isOpen, save, needsSave and most commands test it before
     * doing anything.
     */
    private File       workspaceFile;
    /**
     * Last-modified time of the workspace file when it was last read, written or restored;
     * checkIfStale compares the file against it to spot edits made outside the IDE.
     */
    private long       workspaceTimestamp;
    /**
     * Resource files of the workspace, filled through addToResourceSet and read by openHeader;
     * init replaces it with an empty set.
     */
    private ResourceSet resourceSet = new ResourceSet();
    private String     workspaceName;
    private IDEProperties properties;
    /**
     * Root of the current model; openWorkspace and noWorkspace replace it after purging the old
     * root's nodes from the browser.
     */
    private WorkspaceTreeNode rootNode;
    /**
     * Project nodes in the order they were added; builds, saves, makefiles and getProject(i) all
     * follow this order.
     */
    private Vector     projects = new Vector();
    /**
     * Maps each project's display name to its node. containsProject uses it to refuse duplicate
     * names and setDependencies uses it to resolve dependency names, so addProject and
     * removeProject update it together with projects.
     */
    private Hashtable  projectsByName = new Hashtable();
    /**
     * Projects chosen for building in the current configuration. loadActiveProjects also puts
     * every always-build project here and keeps out projects that are an entry for another.
     */
    Vector             activeProjects = new Vector();
    /**
     * activeProjects plus everything they depend on, directly or indirectly;
     * calculateClosedActiveSet rebuilds it after each change to activeProjects, and isDeployed
     * reads it.
     */
    private Vector     closedActiveProjects = new Vector();
    Font               labelFont = new Font("Dialog", Font.BOLD, 12);
    Font               treeFont = new Font("System", Font.PLAIN, 12);
    /**
     * Each element is an Object[] holding a command name and two arguments, appended by
     * addCommand; initBuildCommands replaces the vector and the build thread reads it.
     */
    private Vector     buildCommands;
    /**
     * Set while a build thread runs and cleared by that thread at its end; initBuildCommands,
     * noWorkspace and openWorkspace refuse to start while it is set.
     */
    private BuildThread buildThread;
    /**
     * Set by stopBuild and read by the build thread before each command; initBuildCommands clears
     * it for the next build.
     */
    private boolean    stopRequested;
    /**
     * True once this session has a backup of the workspace file, so setDirty backs the file up at
     * most once; an explicit save deletes the backup and clears the flag.
     */
    private boolean    backupMade;
    /**
     * Marks in-memory changes to the project list or properties; save writes the workspace file
     * only when it is set.
     */
    private boolean    dirty;
    /**
     * Lets setDirty ask the IDE to make the workspace file writable only on the first change.
     */
    private boolean    checkedOut;
    /**
     * True while openWorkspace rebuilds the tree: setDirty then neither backs up nor checks out,
     * and show reveals nothing.
     */
    private boolean    loading;
    ImageIcon          fileReadOnlyIcon;
    ImageIcon          fileIcon;
    ImageIcon          directoryIcon;
    ImageIcon          projectDirectoryIcon;
    ImageIcon          projectReadOnlyIcon;
    ImageIcon          projectIcon;
    /**
     * Maps a folder's File to its directory node so each folder is shown by one node; the
     * placement methods receive it as their directories argument.
     */
    private Hashtable  directoryNodes;
    private TreeCellRenderer cellRenderer;
    private Vector     buildConfigs;
    /**
     * Configuration whose active projects are loaded. "Private" keeps the list in the IDE's own
     * properties rather than in the workspace file; empty means none is loaded yet, and
     * saveActiveProjects then writes nothing.
     */
    private String     buildConfigName = "";
    private JavaBrowser browser;
    /**
     * Set by init; restoreSettings stops after the view settings while it is true.
     */
    private boolean    skipRestore;
    private WorkspacePackagesContents  packagesContents;
    /**
     * Maps a file to its file node; newFileNode adds entries, removeNode drops them and
     * getFileNode reads them.
     */
    private Hashtable  fileNodes;
    private JLabel     statusLabel;
    private Box        statusBox;
    /**
     * Local references to the superclass's tree, panel and scroll pane, copied in the constructor.
     */
    private ContentsTree _tree;
    /**
     * Current model, kept equal to the superclass's by setModel; node insertions, removals and
     * repaints go through it.
     */
    private MyTreeModel _model;
    private javax.swing.JPanel _panel;
    private JScrollPane _scroll;

    /** A popup action under the name the popup table uses. */
    abstract class c extends PopupAction
    {
        /**
         * Each popup entry made in createPopupMenu overrides this with one command; execute
         * forwards to it, so an IDEError it throws passes out of execute as is.
         */
        abstract void a() throws IDEError;
        void execute() throws IDEError { a(); }
    }

    /**
     * Walks one project's file nodes by index and yields each node's File; next returns null past
     * the end instead of throwing.
     */
    static class ProjectFiles implements FileEnumeration
    {
        private WorkspaceProjectNode project;
        private int index;

        ProjectFiles(WorkspaceProjectNode proj)
        {
            project = proj;
        }

        public boolean hasNext()
        {
            return index < project.getNumFiles();
        }

        public File next()
        {
            if (hasNext())
                return project.getFileNode(index++).getFile();
            return null;
        }

    }

    /**
     * Chains a ProjectFiles over each project of the given vector in turn, so callers see one
     * sequence of files for the whole workspace.
     */
    static class AllFiles implements FileEnumeration
    {
        private Vector projects;
        private int projectIndex;
        private ProjectFiles current;

        AllFiles(Vector v)
        {
            projects = v;
        }

        /**
         * Moves on to the next project that still has files and leaves current null when the list
         * runs out; hasNext and next both call it first. Example: with projects holding 0, 2 and 0
         * files, the first call skips the first project and stops on the second; after its two
         * files the next call passes the third and sets current to null.
         */
        private void advance()
        {
            while (current == null || !current.hasNext())
            {
                if (projectIndex >= projects.size())
                {
                    current = null;
                    return;
                }
                current = new ProjectFiles((WorkspaceProjectNode)projects.elementAt(projectIndex++));
            }
        }

        public boolean hasNext()
        {
            advance();
            return current != null && current.hasNext();
        }

        public File next()
        {
            advance();
            if (current != null)
                return current.next();
            return null;
        }

    }

    /**
     * Adds the given project to the set of active projects.
     */
    void addActiveProject(WorkspaceProjectNode p)
    {
        // A project already in the list is left alone; otherwise the closed set is rebuilt so its
        // dependencies become deployable as well.
        if (!activeProjects.contains(p))
        {
            activeProjects.addElement(p);
            calculateClosedActiveSet();
        }
    }

    /**
     * Returns false only when the user cancels. If the workspace file cannot be written, answer 0
     * switches to the Private configuration, kept in the IDE's properties, answer 1 marks the
     * workspace dirty anyway and answer 2 cancels; a writable file is simply marked dirty. Once
     * Private is in use or a backup exists, nothing is asked.
     */
    boolean askIfPrivateConfigWanted()
    {
        if (buildConfigName.equals("Private") || backupMade)
            // already using private, or already considered: go ahead.
            return true;
        if (!workspaceFile.canWrite())
        {
            int rc = _ide.askWithArg("QuestionUsePrivateConfig", buildConfigName);
            switch(rc)
            {
            case 0:
                _ide.setBuildConfiguration("Private");
                buildConfigName = "Private";
                break;
            case 1:
                setDirty();
                break;
            case 2:
                return false;
            default:
                break;
            }
        }
        else
            setDirty();
        return true;
    }

    /*
     * displays a dialog box asking for a list of active projects (checkboxes)
     */
    void setActiveProjects() throws IDEError
    {
        // Shows a checkbox per selectable project with select-all and clear-all buttons, and after
        // OK makes activeProjects match the boxes. Always-build projects and projects that are an
        // entry for another cannot change state, so they get no box. checks and projects are
        // filled in step, one entry each per project.
        Vector checks = new Vector();
        Vector projects = new Vector();

        if (workspaceFile == null)
            _ide.throwError("ErrorNoWorkspace");

        for (int i = 0; i < this.projects.size(); i++)
        {
            WorkspaceProjectNode project = getProject(i);
            if (project.isAlwaysBuild())    // exclude always-build projects, they are always active
                continue;
            if (project.getEntryFor() != null) // ignore library modules
                continue;
            JCheckBox check = new JCheckBox(project.getDisplayName());
            check.setSelected(activeProjects.contains(project));
            checks.addElement(check);
            projects.addElement(project);
        }
        if (checks.size() == 0)
            _ide.throwError("ErrorNoProjectsCanBeActive");
        // Below, the box at position i is paired with projects.elementAt(index[i]), so index maps
        // a box's position after this call to the position of its project.
        int [] index = Util.caseInsensitiveSortIndex(checks);

        // The dependency listener takes a change callback; nothing else has to react here, so this
        // one is empty.
        DependencyChangeListener dummy = new DependencyChangeListener() {
                public void changed() {}
            };
        ActionListener listener =
            new DependencyActionListener(dummy, checks, null, index, projects);
        for (int i = 0; i < checks.size(); i++)
        {
            JCheckBox check = (JCheckBox) checks.elementAt(i);
            check.addActionListener(listener);
        }
        // set enable/disable state
        listener.actionPerformed(new ActionEvent(checks.elementAt(0), 0, ""));
        JButton selectAll = _ide.makeButton("SelectAll");
        JButton clearAll = _ide.makeButton("ClearAll");
        // Sets every box to one state, then refires the dependency listener so the enabled states
        // follow the bulk change.
        class _1ButtonListener implements ActionListener
        {
            private boolean selected;
            _1ButtonListener(boolean on)
            {
                selected = on;
            }

            public void actionPerformed(ActionEvent e)
            {
                for (int i = 0; i < checks.size(); i++)
                    ((JCheckBox) checks.elementAt(i)).setSelected(selected);
                listener.actionPerformed(new ActionEvent(checks.elementAt(0), 0, ""));
            }

        };
        selectAll.addActionListener(new _1ButtonListener(true));
        clearAll.addActionListener(new _1ButtonListener(false));
        Vector content = new Vector(checks);
        content.addElement(selectAll);
        content.addElement(clearAll);
        AskDialog ask = new AskDialog(_ide, "ActiveProject", content.toArray(), _ide.getResource("TitleProjectChooseActive"), 1, null, 0);
        // Only answer 0 applies the choices; any other answer returns with activeProjects
        // unchanged.
        if (ask.showDialog(true) != 0)
            return;

        // The configuration question comes after the dialog, so cancelling it drops the whole
        // selection.
        if (!askIfPrivateConfigWanted())
            // canceled the dialog
            return;
        for (int i = 0; i < checks.size(); i++)
        {
            WorkspaceProjectNode project = (WorkspaceProjectNode)projects.elementAt(index[i]);
            if (((JCheckBox)checks.elementAt(i)).isSelected())
            {
                if (!activeProjects.contains(project))
                {
                    activeProjects.addElement(project);
                    // Only projects whose state changed are repainted.
                    _model.nodeChanged(project);
                }
            }
            else if (activeProjects.contains(project))
            {
                activeProjects.remove(project);
                _model.nodeChanged(project);
            }
        }
        // Rebuilt once after all boxes are applied rather than once per box.
        calculateClosedActiveSet();
    }

    /**
     * If the selected node is a file, execute a platform-dependent external viewer
     * program to view the contents.
     */
    void view() throws IDEError
    {
        // Runs the IDE's launcher on the selected file's canonical path, with variables expanded
        // first. Other selections do nothing, and a nonzero launcher result is reported as no
        // viewer found.
        TreeNode node = getSelectedNode();
        if (node == null)
            return;
        if (!(node instanceof WorkspaceFileNode))
            return;
        WorkspaceFileNode fnode = (WorkspaceFileNode)node;
        if (_ide.runLauncherCommand(makeCanonicalFile(fnode.getFile().getPath()).getPath()) == 0)
            return;
        _ide.throwError("ErrorNoViewer");
    }


    void dependencies() throws IDEError
    {
        dependencies(getSelectedProject());
    }

    /**
     * Shows a chain of dependency dialogs with back and forward history. v holds the projects
     * visited and index counts up to the one shown, so v.elementAt(index-1) is the current one;
     * the two flags passed to each dialog follow whether a later and an earlier entry exist.
     * Picking a project drops every entry after the current one and appends the pick. Example:
     * visiting A, B, C gives v=[A,B,C] and index 3; back twice shows A with index 1; picking D
     * then gives [A,D] and index 2.
     */
    void dependencies(WorkspaceProjectNode project) throws IDEError
    {
        if (project == null) _ide.throwError("ErrorNoProjectSelected");
        Vector v = new Vector();
        v.addElement(project);
        int index = 1;
        DependenciesDialog dd = new DependenciesDialog(_ide, this, project, false, false);
        dd.showCentered();
        // Loops until a dialog closes with no project picked and neither back nor forward asked
        // for.
        while(true)
            if ((project = dd.getSelectedProject()) != null)
            {
                while(v.size() > index)
                    v.removeElementAt(index);
                v.addElement(project);
                index++;
                dd = new DependenciesDialog(_ide, this, project, false, true);
                dd.showCentered();
            }
            else if (dd.isBackRequested())
            {
                if (index > 1)
                {
                    index--;
                    dd = new DependenciesDialog(_ide, this, (WorkspaceProjectNode)v.elementAt(index-1), true, index > 1);
                    dd.showCentered();
                }
            }
            else if (dd.isForwardRequested())
            {
                if (index < v.size())
                {
                    index++;
                    dd = new DependenciesDialog(_ide, this, (WorkspaceProjectNode)v.elementAt(index-1), index < v.size(), true);
                    dd.showCentered();
                }
            }
            else
                break;
    }

    /**
     * The three version-control commands pass the selected node's file to the IDE and ignore
     * selections that are not workspace nodes.
     */
    void rcsCheckOut()
    {
        TreeNode node = getSelectedNode();
        if (!(node instanceof WorkspaceTreeNode))
            return;
        _ide.checkoutFile(((WorkspaceTreeNode)node).getFile());
    }

    void rcsAddFile()
    {
        TreeNode node = getSelectedNode();
        if (!(node instanceof WorkspaceTreeNode))
            return;
        _ide.addFileToRcs(((WorkspaceTreeNode)node).getFile());
    }

    void rcsRevert()
    {
        TreeNode node = getSelectedNode();
        if (!(node instanceof WorkspaceTreeNode))
            return;
        _ide.revertFile(((WorkspaceTreeNode)node).getFile());
    }

    WorkspaceProjectNode getProjectNode(TreeNode node)
    {
        // Climbs parents to the nearest enclosing project. A project returns itself, while the
        // root, a node above every project or null input gives null.
        while(node instanceof WorkspaceProjectNode == false)
        {
            if (node == null)
                return null;
            node = node.getParent();
        }
        return (WorkspaceProjectNode)node;
    }

    void setVersionOverride(String version)
    {
        // Each project's jar is marked stale so the next build does not treat its old output as
        // current.
        properties.putStringProperty("VersionOverride", version);
        for (int i = 0; i < projects.size(); i++)
            getProject(i).markJarStale();
    }

    void setRapcOptions(String options)
    {
        properties.putStringProperty("RapcOptions", options);
    }

    void setOutputDirectory(String outDir)
    {
        // Each project recomputes its output paths at once from the new directory.
        properties.putStringProperty("OutDir", outDir);
        for (int i = 0; i < projects.size(); i++)
        {
            WorkspaceProjectNode project = getProject(i);
            project.updateOutputPaths();
        }
    }

    /**
     * Creates an alx for this project.
     */
    void generateAlx() throws IDEError
    {
        // Writes the alx beside the project file, named after the project's output file with its
        // last extension cut off; any other selection only shows an information message.
        TreeNode node = getSelectedNode();
        if (node == null)
            return;
        if (node instanceof WorkspaceProjectNode)
        {
            WorkspaceProjectNode pn = (WorkspaceProjectNode) node;
            AlxBuilder.Application alx = pn.buildAlxInfo(null);

            String targetDir = pn.getFile().getParent();

           // construct filename without extension from output filename
            String filename = pn.getOutputFileNameOrDefault(true);
            // The last dot decides: "my.app.cod" keeps "my.app", and a name with no dot is used
            // whole.
            int end = (filename.lastIndexOf('.') == -1) ? filename.length() : filename.lastIndexOf('.');
            filename = filename.substring(0, end);
            AlxBuilder.write(targetDir + File.separator + filename, alx);
        }
        else if (node instanceof WorkspaceNode)
            _ide.infoDialog(_ide.getResource("ProjectALXNothingToGenerate"));
        else
            _ide.infoDialog(_ide.getResource("ProjectALXNothingToGenerate"));
    }

    /**
     * Rename the selected file.
     */
    void rename()
    {
        // The prompt starts from the file's relative name, which renameFile resolves against the
        // project's folder; a null answer means cancel.
        TreeNode node = getSelectedNode();
        if (!(node instanceof WorkspaceFileNode))
            return;
        WorkspaceFileNode file = (WorkspaceFileNode)node;
        String newName = _ide.askString("TitleRenameFile", file.getRelativeName());
        if (newName == null)
            return;
        renameFile(file, newName);
    }

    void renameFile(WorkspaceFileNode file, String newName)
    {
        // Renames by copying. Editors are saved, the new name is resolved against the project
        // folder and checked, and the contents are copied; only then is the old node dropped and a
        // node for the new file added, revealed and queued to open. The old file is left on disk.
        // Any error before the copy returns with nothing changed.
        File oldFile = file.getFile();
        WorkspaceProjectNode project = getProjectNode(file);
        File newFile = new File(project.getFile().getParent() + File.separator + newName);
        try
        {
            _ide.saveAllFiles();
            Util.checkFileName(_ide, newFile);
        }
        catch(IDEError e)
        {
            _ide.error(e);
            return;
        }
        // Renaming a file onto itself is refused before anything is copied.
        if (Util.sameFile(oldFile, newFile))
        {
            _ide.error("ErrorCantRenameToSameName");
            return;
        }
        try
        {
            // The project changes only after the copy succeeds, so a failed copy leaves the old
            // node in place.
            Util.copyFileContents(oldFile, newFile);
        }
        catch(IOException x)
        {
            _ide.error(new IDEError(x));
            return;
        }
        project.removeFile(file);
        try
        {
            WorkspaceFileNode node = project.addFile(newFile);
            if (node != null)
            {
                show(node);
                openLater(node); 
            }
            _ide.addFileIfNeeded(newFile);
        }
        catch(IDEError e) {}
    }

    // only file nodes can be renamed
    void onNodeValueChanged(DefaultMutableTreeNode node, String newValue)
    {
        if (node instanceof WorkspaceFileNode)
            renameFile((WorkspaceFileNode)node, newValue);
    }

    /*
     * get the tooltip for a file
     */
    String getPathTooltip(TreePath path)
    {
        // Workspace nodes show their full name. Other nodes belong to the browser, which supplies
        // the text, and with no browser the tooltip is empty.
        TreeNode node = (TreeNode)path.getLastPathComponent();
        if (node instanceof WorkspaceTreeNode)
            return ((WorkspaceTreeNode)node).getFullName();
        if (browser == null)
            return "";
        return browser.getToolTipText(node);
    }

    String getPathCopyText(TreePath path)
    {
        // Same rule as getPathTooltip, for the text copied from a node.
        TreeNode node = (TreeNode)path.getLastPathComponent();
        if (node instanceof WorkspaceTreeNode)
            return ((WorkspaceTreeNode)node).getFullName();
        if (browser == null)
            return "";
        return browser.getCopyText(node);
    }

    WorkspaceProjectNode getSelectedProject()
    {
        return getProjectNode(getSelectedNode());
    }

    JPopupMenu createPopupMenu(TreePath path) throws IDEError
    {
        // Builds the popup for a node. popupMap ties each menu key to one command of this class,
        // menuParms gives each key the words put into its label, and alternateMenuItems swaps one
        // key for another. The name strings start empty, and each node kind fills only those its
        // commands use. Nodes that are not workspace nodes come from the browser and get the
        // packages view's popup, or none without that view.
        if (workspaceFile == null)
            return null;
        TreeNode tn = (path == null ? null : (TreeNode) path.getLastPathComponent());
        if (tn == null)
            return null;
        if (!(tn instanceof WorkspaceTreeNode))
        {
            if (packagesContents == null)
                return null;
            return packagesContents.buildPopupMenu(path, this);
        }
        WorkspaceTreeNode node = (WorkspaceTreeNode)tn;
        String nodeName = node.getDisplayName();
        String entryOrProjName = "";
        String activeProjName = "";
        String projName = "";
        String fileName = "";
        String wrkName = "";
        String wrkOrProjName = "";
        String projOrFileName = "";
        String addToWord = "";
        String addToName = "";
        String removeName = "";
        String findInName = "";
        String findInWord = "";
        Hashtable alternateMenuItems = new Hashtable();

        if (node instanceof WorkspaceNode)
        {
            wrkOrProjName = wrkName = nodeName;
            addToWord = _ide.getResource("PopupWorkspaceWordProject");
            findInName = node.getDisplayName();
            findInWord = _ide.getResource("PopupWorkspaceWordWorkspace");
            addToName = nodeName;
        }
        else if (node instanceof WorkspaceProjectNode)
        {
            findInWord = _ide.getResource("PopupWorkspaceWordProject");
            // For a project, several names get the word for project rather than the display name.
            // projName is cleared for a project that is an entry for another, and activeProjName
            // stays empty for such a project and for an always-build one, so their activation,
            // build, clean and dependency entries get empty parameters.
            projOrFileName = wrkOrProjName = removeName = projName = addToName = findInWord;
            addToWord = _ide.getResource("PopupWorkspaceWordFile");
            findInName = node.getDisplayName();
            // For an active project the set-active entry is swapped for set-inactive; both run
            // activateProject, which toggles.
            if (activeProjects.contains(node))
                alternateMenuItems.put("PopupWorkspaceSetActive", "PopupWorkspaceSetInactive");
            WorkspaceProjectNode project = (WorkspaceProjectNode)node;
            if (project.getEntryFor() != null)
                projName = "";
            if (project.isAlwaysBuild() == false)
                activeProjName = projName;
        }
        else if (node instanceof WorkspaceFileNode)
        {
            projOrFileName = removeName = fileName = nodeName;
            addToWord = _ide.getResource("PopupWorkspaceWordFile");
            findInName = node.getDisplayName();
            findInWord = _ide.getResource("PopupWorkspaceWordFile");
            addToName = getProjectNode(node).getDisplayName();
        }
        else if (node instanceof WorkspaceDirectoryNode)
        {
            // A folder inside a project adds files, and one directly under the workspace adds
            // projects; the loop climbs to whichever comes first. nodeName is then cleared so the
            // version-control and alx entries get an empty parameter.
            findInName = node.getDisplayName();
            findInWord = _ide.getResource("PopupWorkspaceWordFolder");
            // look up the path to decide what to add to
            WorkspaceTreeNode parent = (WorkspaceTreeNode)node.getParent();
            for(; parent != null; parent = (WorkspaceTreeNode)parent.getParent())
            {
                if (parent instanceof WorkspaceProjectNode)
                {
                    addToName = nodeName;
                    addToWord = _ide.getResource("PopupWorkspaceWordFile");
                    break;
                }
                if (parent instanceof WorkspaceNode)
                {
                    addToName = nodeName;
                    addToWord = _ide.getResource("PopupWorkspaceWordProject");
                    break;
                }
            }
            removeName = nodeName;
            nodeName = "";
        }

        Hashtable popupMap = new Hashtable();
        // A fresh set of actions is built for each popup, and each anonymous c calls one method of
        // this class. Set-active and set-inactive share activateProject, and find and stop-find
        // share findInFiles.
        popupMap.put("PopupWorkspaceSetActive", new c() { void a() throws IDEError { WorkspaceFilesContents.this.activateProject(); } });
        popupMap.put("PopupWorkspaceSetInactive", new c() { void a() throws IDEError { WorkspaceFilesContents.this.activateProject(); } });
        popupMap.put("PopupWorkspaceBuild", new c() { void a() throws IDEError { WorkspaceFilesContents.this.buildProject(); } });
        popupMap.put("PopupWorkspaceClean", new c() { void a() throws IDEError { WorkspaceFilesContents.this.cleanProject(); } });
        popupMap.put("PopupWorkspaceAddFile", new c() { void a() throws IDEError { WorkspaceFilesContents.this.addItem(); } });
        popupMap.put("PopupWorkspaceNewFile", new c() { void a() throws IDEError { WorkspaceFilesContents.this.newItem(); } });
        popupMap.put("PopupWorkspaceFindInFiles", new c() { void a() throws IDEError { WorkspaceFilesContents.this.findInFiles(); } });
        popupMap.put("PopupWorkspaceStopFindInFiles", new c() { void a() throws IDEError { WorkspaceFilesContents.this.findInFiles(); } });
        popupMap.put("PopupWorkspaceRemove", new c() { void a() throws IDEError { WorkspaceFilesContents.this.deleteItem(); } });
        popupMap.put("PopupWorkspaceProperties", new c() { void a() throws IDEError { WorkspaceFilesContents.this.properties(); } });
        popupMap.put("PopupWorkspaceRename", new c() { void a() throws IDEError { WorkspaceFilesContents.this.rename(); } });
        popupMap.put("PopupWorkspaceDependencies", new c() { void a() throws IDEError { WorkspaceFilesContents.this.dependencies(); } });
        popupMap.put("PopupWorkspaceView", new c() { void a() throws IDEError { WorkspaceFilesContents.this.view(); } });
        popupMap.put("PopupWorkspaceRCSCheckOut", new c() { void a() throws IDEError { WorkspaceFilesContents.this.rcsCheckOut(); } });
        popupMap.put("PopupWorkspaceRCSAddFile", new c() { void a() throws IDEError { WorkspaceFilesContents.this.rcsAddFile(); } });
        popupMap.put("PopupWorkspaceRCSRevert", new c() { void a() throws IDEError { WorkspaceFilesContents.this.rcsRevert(); } });
        popupMap.put("PopupWorkspaceCollapseAll", new c() { void a() throws IDEError { WorkspaceFilesContents.this._ide.requireWorkspace().refreshOwnTree(); } });
        popupMap.put("PopupWorkspaceGenerateALX", new c() { void a() throws IDEError { WorkspaceFilesContents.this.generateAlx(); } });
        popupMap.put("PopupWorkspacePackageClassProtection", new c() { void a() throws IDEError { WorkspaceFilesContents.this.properties(); } });
        
        Hashtable menuParms = new Hashtable();
        menuParms.put("PopupWorkspaceSetActive", activeProjName);
        menuParms.put("PopupWorkspaceSetInactive", activeProjName);
        // Build and clean entries carry the project word only when the IDE allows building or
        // cleaning at all.
        menuParms.put("PopupWorkspaceBuild", _ide.canBuildSelected() ? projName : "");
        menuParms.put("PopupWorkspaceClean", _ide.canCleanAll() ? projName : "");
        menuParms.put("PopupWorkspaceRemove", removeName);
        menuParms.put("PopupWorkspaceRename", fileName);
        menuParms.put("PopupWorkspaceAddFile", new String [] { addToName, addToWord });
        menuParms.put("PopupWorkspaceNewFile", new String [] { addToName, addToWord });
        menuParms.put("PopupWorkspaceFindInFiles", new String [] { findInName, findInWord });
        menuParms.put("PopupWorkspaceDependencies", projName);
        menuParms.put("PopupWorkspaceView", fileName);
        menuParms.put("PopupWorkspaceRCSCheckOut", _ide.hasRcsCheckoutCommand() ? nodeName : "");
        menuParms.put("PopupWorkspaceRCSAddFile", _ide.hasRcsAddCommand() ? nodeName : "");
        menuParms.put("PopupWorkspaceRCSRevert", _ide.hasRcsRevertCommand() ? nodeName : "");
        menuParms.put("PopupWorkspaceGenerateALX", nodeName);
        // Unlike the others, this parameter is a Boolean: whether the selection is a key file.
        menuParms.put("PopupWorkspacePackageClassProtection", Boolean.valueOf(isKeyFileSelected()));
        // While a search is running, the find entry is swapped for the stop entry.
        if (_ide.isFindInFilesSearching())
            // put a stop find in files item in there.
            alternateMenuItems.put("PopupWorkspaceFindInFiles", "PopupWorkspaceStopFindInFiles");

        return _ide.getMenu().createPopup("Workspace", popupMap, menuParms, alternateMenuItems);
    }

    int getProjectCount()
    {
        return projects.size();
    }

    WorkspaceProjectNode getProject(int i)
    {
        return (WorkspaceProjectNode)projects.elementAt(i);
    }

    Vector getProjects()
    {
        // A new vector with the same nodes, so a caller can change it without touching projects.
        Vector result = new Vector();
        for (int num = projects.size(), i = 0; i < num; ++i)
            result.add(projects.elementAt(i));
        return result;
    }

    FileEnumeration getFileEnumeration(WorkspaceProjectNode project)
    {
        // A null project means the whole workspace; AllFiles walks a copy of the list, so later
        // additions to projects do not change it.
        if (project != null)
            return new ProjectFiles(project);
        else
            return new AllFiles(getProjects());
    }

    void buildOnLoad() throws IDEError
    {
        // Runs each project's on-load command in project order; an IDEError from one stops those
        // after it.
        int count = getProjectCount();
        for (int i = 0 ; i < count; ++i)
        {
            WorkspaceProjectNode project = getProject(i);
            project.runOnLoadCommand();
        }
    }

    void setPackages(WorkspacePackagesContents packages)
    {
        packagesContents = packages;
    }

    void openHeader(String header) throws IDEError
    {
        // header must end in ".rrh": the suffix is cut by length, so "Strings.rrh" gives the key
        // "Strings", used for both the resource paths and the header's path. Nothing opens when no
        // header path is found.
        if (header == null) return;
        header = header.substring(0, header.length() - ".rrh".length());
        TreeSet resPaths = (TreeSet)resourceSet.get(header);
        String rrhPath = resourceSet.findHeaderPath(header);
        if (rrhPath != null) 
            _ide.openResourceEditor(rrhPath, resPaths);
    }

    void setFont(Font f)
    {
        // A null font is ignored, and before the tree exists only the superclass gets the font.
        if (f == null) return;
        super.setFont(f);
        if (_tree == null) return;
        _tree.setFont(f);
        treeFont = f;
        // The label font takes the family, the opposite of the tree font's bold flag, its italic
        // flag and its size minus one, so a 12-point tree font gives 11-point labels. The row
        // height then follows the new font's line height.
        labelFont = _ide.createFont(f.getFamily(), !f.isBold(), f.isItalic(), f.getSize() - 1);
        FontMetrics fm = _tree.getFontMetrics(f);
        _tree.setRowHeight(fm.getHeight());
    }

    public void finalize() throws Throwable
    {
        super.finalize();
    }

    WorkspaceFilesContents(IDE ide)
    {
        // The superclass creates tree, panel and treeScroll, and they are copied into the local
        // fields. With a browser, its renderer wraps the default one so browser nodes get their
        // own look.
        super(null, ide);
        _tree = tree; _panel = panel; _scroll = treeScroll;
        browser = ide.getBrowser();
        DefaultTreeCellRenderer renderer = new WorkspaceFilesContentsClosure(this);

        if (browser == null)
            cellRenderer = renderer;
        else
            cellRenderer = browser.getTreeCellRenderer(renderer);
        _tree.setCellRenderer(cellRenderer);
        // A toggle count of 0 stops clicks from expanding or collapsing nodes; double clicks go to
        // onDoubleClick instead.
        _tree.setToggleClickCount(0);
        _tree.addTreeExpansionListener(browser);
        properties = new IDEProperties(ide);
        fileIcon = ide.createImageIcon("file.gif");
        fileReadOnlyIcon = ide.createImageIcon("file_ro.gif");
        projectIcon = ide.createImageIcon("project.gif");
        projectReadOnlyIcon = ide.createImageIcon("project_ro.gif");
        directoryIcon = ide.createImageIcon("directory.gif");
        projectDirectoryIcon = ide.createImageIcon("project_directory.gif");
        statusBox = new Box(BoxLayout.X_AXIS);
        statusLabel = new JLabel();
        statusBox.add(statusLabel);
        // Sets the status text from the browser's loading state; without a browser the label stays
        // empty.
        updateOnTimer();
        _panel.setLayout(new BorderLayout());
        _panel.add(statusBox, BorderLayout.NORTH);
        _panel.add(_scroll, BorderLayout.CENTER);
    }

    /**
     * Orders siblings: directories before anything else, then by display name ignoring case. Two
     * nodes on the same side with equal names compare as 0, which addNodeTo treats as a duplicate.
     * Example: a directory "src" against a file "A.java" gives -1 whatever the names; "a.java"
     * against "B.java" is negative.
     */
    private int compareNodes(WorkspaceTreeNode node, WorkspaceTreeNode child)
    {
        // Make sure directories always go before files
        if (node instanceof WorkspaceDirectoryNode)
        {
            if (!(child instanceof WorkspaceDirectoryNode))
                return -1;
        }
        else
        {
            if (child instanceof WorkspaceDirectoryNode)
                return 1;
        }
        return node.getDisplayName().compareToIgnoreCase(child.getDisplayName());
    }

    WorkspaceTreeNode mergeNodes(Hashtable directories, WorkspaceTreeNode parent, int index, WorkspaceDirectoryNode node, WorkspaceDirectoryNode child)
    {
        // Tries to fold a new directory node child into an existing sibling directory node, so
        // folders whose display names share leading path parts nest instead of standing side by
        // side. There are three cases: node's name is a whole leading folder of child's, the
        // reverse, or the two share at least one leading folder, in which case a directory for the
        // shared part takes both. Returns the node that now stands for child, or null when nothing
        // is shared and the caller inserts child itself.
        String nodeName = node.getDisplayName();
        String childName = child.getDisplayName();
        int nodeLength = nodeName.length();
        int childLength = childName.length();
        int firstDiff = 0;
        for (;firstDiff < nodeLength && firstDiff < childLength && nodeName.charAt(firstDiff) == childName.charAt(firstDiff); firstDiff++)
            ;
        // Example, with / as the separator: node "src" and child "src/com/app" first differ at 3,
        // which is node's length and a separator in child, so child becomes "com/app" under node.
        // The toString check also requires child's string form to start with node's.
        if (firstDiff == nodeLength && child.toString().startsWith(node.toString()) && childName.charAt(firstDiff) == File.separatorChar)
        {
            // node is a directory whose name is a prefix of child's: nest child under node
            String newName = childName.substring(firstDiff + 1);
            child.setDisplayName(newName);
            return addNodeTo(directories, node, child, false);
        }
        // Mirror case: child "src" and node "src/com". node leaves its parent and becomes "com",
        // child is inserted under parent (or an equal sibling is reused), and node goes under
        // whichever was returned.
        if (firstDiff == childLength && node.toString().startsWith(child.toString()) && nodeName.charAt(firstDiff) == File.separatorChar)
        {
            // child is a directory whose name is a prefix of node's: nest node under child
            String newName = nodeName.substring(firstDiff + 1);
            node.setDisplayName(newName);
            _model.removeNodeFromParent(node);
            child = (WorkspaceDirectoryNode)addNodeTo(directories, parent, child, false);
            addNodeTo(directories, child, node, false);
            return child;
        }
        // back up to the last separator of the common prefix
        for (--firstDiff; firstDiff > 0; firstDiff--)
            if (nodeName.charAt(firstDiff) == File.separatorChar)
                break;
        // Before this check, firstDiff steps back to the last separator of the shared part.
        // Example: "src/a/x" and "src/b" first differ at 4, and stepping back stops on the
        // separator at 3, so the shared folder is "src". For "srcA" and "srcB" no separator lies
        // in the shared part, firstDiff reaches 0 and nothing merges.
        if (firstDiff <= 0)
            return null;

        // find the enclosing project or workspace node
        boolean forProjects;
        // The shared directory's name must be relative to the enclosing project or workspace, so
        // that node is found first; a directory under neither is not merged.
        WorkspaceTreeNode wsOrProj = (WorkspaceTreeNode)node.getParent();
        while(true)
        {
            if (wsOrProj == null) return null;
            if (wsOrProj instanceof WorkspaceProjectNode)
            {
                forProjects = false;
                break;
            }
            if (wsOrProj instanceof WorkspaceNode)
            {
                forProjects = true;
                break;
            }
            wsOrProj = (WorkspaceTreeNode)wsOrProj.getParent();
        }
        // walk up from node's directory to the common parent directory
        File newFile = node.getFile();
        for (int i = nodeName.length() - 1; i >= firstDiff; i--)
        {
            if (nodeName.charAt(i) == File.separatorChar)
                newFile = newFile.getParentFile();
            if (newFile == null)
                return null;
        }

        // node is detached before the shared directory is looked up or created under parent, and
        // goes back below that directory at the end.
        _model.removeNodeFromParent(node);
        WorkspaceDirectoryNode newDir = getDirectoryNode(directories, newFile, parent, wsOrProj, false);
        // after setting these names, we can add both nodes to newDir
        String newDirName = nodeName.substring(0, firstDiff);
        childName = childName.substring(firstDiff + 1);
        nodeName = nodeName.substring(firstDiff + 1);
        newDir.setDisplayName(newDirName);
        child.setDisplayName(childName);
        node.setDisplayName(nodeName);
        addNodeTo(directories, newDir, node, false);
        return addNodeTo(directories, newDir, child, false);
    }

    WorkspaceTreeNode addNodeTo(Hashtable directories, WorkspaceTreeNode parent, WorkspaceTreeNode child, boolean flat)
    {
        // check for duplicates
        int children = parent.getChildCount();
        // Sorted insertion. A sibling comparing equal to child is returned instead, and child is
        // not inserted. Unless flat, a directory child is first offered to mergeNodes with each
        // sibling directory, and the first merge found wins.
        int index;
        for (index = 0; index < children; index++)
        {
            WorkspaceTreeNode node = (WorkspaceTreeNode)parent.getChildAt(index);
            if (compareNodes(node, child) == 0)
                return node;
        }

        WorkspaceTreeNode node = null;
        if (flat == false)
        {
            if (child instanceof WorkspaceDirectoryNode)
                for (index = 0; index < children; index++)
                {
                    node = (WorkspaceTreeNode)parent.getChildAt(index);
                    if (node instanceof WorkspaceDirectoryNode)
                    {
                        // try to merge with an existing directory
                        WorkspaceTreeNode newNode = mergeNodes(directories, parent, index, (WorkspaceDirectoryNode)node, (WorkspaceDirectoryNode)child);
                        if (newNode != null)
                            return newNode;
                    }
                }
        }

        // index stops at the first sibling that sorts after child, or at the end. Example:
        // siblings [directory "lib", "a.java", "c.java"] and child "b.java" give 2, so siblings
        // stay in compareNodes order.
        for (index = 0; index < children; index++)
        {
            node = (WorkspaceTreeNode)parent.getChildAt(index);
            if (compareNodes(node, child) > 0)
                break;
        }
        _model.insertNodeInto(child, parent, index);
        return child;
    }

    void removeNode(WorkspaceTreeNode child)
    {
        // Detaches child and tells the model its former index, read before the removal. File nodes
        // also leave fileNodes; a node without a parent only loses that entry.
        if (child instanceof WorkspaceFileNode)
            fileNodes.remove(((WorkspaceFileNode)child).getFile());
        WorkspaceTreeNode parent = (WorkspaceTreeNode)child.getParent();
        if (parent == null)
            return;
        int index = parent.getIndex(child);
        child.removeFromParent();
        _model.nodesWereRemoved(parent, new int [] { index }, new Object [] { child });
    }


    /**
     * Shows a file which may be in a project.  Returns true if it was found.
     */
    boolean show(File file)
    {
        // The canonical file is compared with every project's file nodes in project order, and the
        // first match is revealed. File.compareTo compares path strings, so a match needs the
        // node's file in the same canonical form.
        file = Util.getCanonicalFile(file);

        for (int i = 0; i < projects.size(); i++)
        {
            WorkspaceProjectNode project = getProject(i);
            for (int j = 0; j < project.getNumFiles(); j++)
            {
                WorkspaceFileNode fileNode = project.getFileNode(j);
                if (fileNode.getFile().compareTo(file) == 0)
                {
                    show(fileNode);
                    return true;
                }
            }
        }
        return false;
    }

    void show(WorkspaceTreeNode node)
    {
        // Nothing is revealed while openWorkspace is loading; restoreTreeState selects the saved
        // row afterwards.
        if (loading) return;
        super.revealNode(node);
    }

    boolean isLoading()
    {
        // Unlike the loading field, this asks the browser and also counts its pending UI updates
        // as loading.
        return browser.isLoadingOrHavePendingUIUpdates();
    }

    private boolean isNodeExpanded(WorkspaceTreeNode node)
    {
        return _tree.isExpanded(getTreePath(node));
    }

    String getProjectName(Object o)
    {
        if (!(o instanceof WorkspaceTreeNode))
            return null;
        return ((WorkspaceTreeNode)o).getDisplayName();
    }

    void putRelativeNameVectorProperty(IDEProperties properties, String name, Vector nodes)
    {
        // Stores each node's relative name, sorted, so the stored list does not depend on project
        // order. It serves both the workspace's project list and the active lists that
        // loadActiveProjects matches by relative name.
        Vector v = new Vector();
        for (int i = 0; i < nodes.size(); i++)
            v.addElement(((WorkspaceTreeNode)nodes.elementAt(i)).getRelativeName());
        Util.sortVector(v);
        properties.putStringVectorProperty(name, v);
    }

    File makeCanonicalFile(String fileName)
    {
        File f = new File(Util.expandVariables(fileName));
        return Util.getCanonicalFile(f);
    }

    String expandBuildStep(String step)
    {
        return Util.expandWildcards(_ide, Util.expandVariables(step));
    }

    JavaBrowser getBrowser()
    {
        return browser;
    }

    void removeActiveProject(WorkspaceProjectNode node)
    {
        // Counterpart of addActiveProject; it also repaints the project's node.
        if (activeProjects.contains(node))
        {
            activeProjects.remove(node);
            calculateClosedActiveSet();
            _model.nodeChanged(node);
        }
    }

    IDEProperties getProperties()
    {
        return properties;
    }

    WorkspaceFileNode newFileNode(WorkspaceProjectNode proj, File f)
    {
        // The map key is f exactly as given, while getFileNode looks up Util.canonicalFile of its
        // argument, so the node is found only when f is already in that form.
        WorkspaceFileNode node = new WorkspaceFileNode(proj, f);
        fileNodes.put(f, node);
        return node;
    }

    /** The node of a file of a project of this workspace, or null. */
    WorkspaceFileNode getFileNode(File f)
    {
        // fileNodes is null until init first runs; until then no file is found.
        return fileNodes == null ? null : (WorkspaceFileNode)fileNodes.get(Util.canonicalFile(f));
    }

    void removeFromResourceSet(WorkspaceFileNode node)
    {
        resourceSet.remove(node);
    }
    
    void addToResourceSet(WorkspaceFileNode node)
    {
        resourceSet.add(node);
    }
    
    ResourceSet getResourceSet()
    {
        return resourceSet;
    }
    
    WorkspaceDirectoryNode getDirectoryNode(Hashtable directories, File f, WorkspaceTreeNode parentNode, WorkspaceTreeNode wsOrProjNode, boolean flat)
    {
        // Returns the node already made for folder f, or makes one named relative to the enclosing
        // workspace or project, passes whether that owner is the workspace, and inserts it. The
        // map keeps what addNodeTo returned, which may be an equal or merged node already in the
        // tree, so later lookups of f reach the node the tree really holds.
        WorkspaceDirectoryNode dir = (WorkspaceDirectoryNode)directories.get(f);
        if (dir != null) return dir;
        dir = new WorkspaceDirectoryNode(f, Util.makeRelative(f, wsOrProjNode.getFile()), wsOrProjNode instanceof WorkspaceNode);
        dir = (WorkspaceDirectoryNode)addNodeTo(directories, parentNode, dir, flat);
        directories.put(f, dir);
        return dir;
    }

    void addNodeToDirectory(Hashtable directories, WorkspaceTreeNode parentNode, WorkspaceTreeNode childNode, File f, boolean flat)
    {
        // Places childNode under the directory node for f's folder, or straight under parentNode
        // when f relative to parentNode has no folder part. Example: a relative path "apps/a.jdp"
        // has the folder "apps", so the node goes under the directory node for f's parent folder;
        // a bare "a.jdp" has none.
        String parentDir = new File(Util.makeRelative(f, parentNode.getFile())).getParent();
        if (parentDir == null)
        {
            // No parent dir relative to parent node, add child to parent node directly
            addNodeTo(directories, parentNode, childNode, flat);
            return;
        }
        File parentFile = new File(f.getParent());
        WorkspaceDirectoryNode dir = getDirectoryNode(directories, parentFile, parentNode, parentNode, flat);
        addNodeTo(directories, dir, childNode, flat);
    }

    /**
     * Opens and displays a file in a project.
     */
    WorkspaceFileNode openFile(WorkspaceProjectNode project, File f) throws IDEError
    {
        WorkspaceFileNode node = project.addFile(f);
        if (node != null)
            show(node);
        return node;
    }

    String nameToPackage(WorkspaceFileNode fileNode)
    {
        // Try to get the package name

        // First, package name relative to project dir
        // Second, package name relative to workspace dir
        // Otherwise give up.
        String displayName = fileNode.getDisplayName();
        // The package comes from the name relative to the project; when that has no folder part,
        // the name relative to the workspace file is tried. Null means the default package.
        String name = nameToPackage(fileNode.getRelativeName(), displayName);
        if (name == null)
            // Try the workspace name.
            name = nameToPackage(Util.makeRelative(fileNode.getFile(), workspaceFile), displayName);
        return name;
    }

    String nameToPackage(String relative, String name)
    {
        // Drops the file name and the separator before it, then turns separators into dots.
        // Example: "com/app/Main.java" with "Main.java" gives "com/app", then "com.app". Equal
        // lengths mean the file sits in the base folder, so there is no package. relative is taken
        // to end with a separator followed by name.
        if (name.length() == relative.length()) return null;
        relative = relative.substring(0, relative.length() - name.length() - 1);
        if (relative.length() == 0)
            return null;
        return Util.replaceAll(relative, File.separator, ".");
    }

    /**
     * The package of a new file that no project holds yet, relative to the innermost project
     * folder that holds it. Null means the default package, or a file outside every project.
     */
    String nameToPackage(File f)
    {
        // The longest project folder that prefixes the path wins, so a project nested in another's
        // folder takes its files. Each folder ends with a separator, so /w/app does not match
        // /w/application/X.java. Example: projects in /w and /w/app and the file /w/app/com/X.java
        // choose /w/app/, leaving "com/X.java" and the package "com".
        String path = f.getAbsolutePath();
        String projectDir = null;
        for (int i = 0; i < getProjectCount(); i++)
        {
            String dir = getProject(i).getFile().getAbsoluteFile().getParent() + File.separator;
            if (path.startsWith(dir) && (projectDir == null || dir.length() > projectDir.length()))
                projectDir = dir;
        }
        return projectDir == null ? null : nameToPackage(path.substring(projectDir.length()), f.getName());
    }

    String nameToClass(WorkspaceFileNode fileNode)
    {
        // The class name is the display name up to its first dot: "Main.java" gives "Main".
        String name = fileNode.getDisplayName();
        return name.substring(0, name.indexOf("."));
    }

    WorkspaceFileNode newFile(WorkspaceProjectNode project, String path) throws IDEError
    {
        String extension = ".java";
        // Prompts for a new .java file for the project, starting in path; the result, null
        // included, goes to addNewFile, which returns null for null.
        File f = _ide.promptNewFile("ProjectSourceName", "ProjectSourceDirectory", "TitleCreateSource", project.getDisplayName(), ".java", path);
        return addNewFile(project, f);
    }

    WorkspaceFileNode addNewFile(WorkspaceProjectNode project, File f) throws IDEError
    {
        // Refuses a file the project already holds and has the IDE create it on disk. It then adds
        // and reveals the node, fills a Java source from the template or asks for a resource name
        // for a resource header, and finally hands the file to the IDE's addFileIfNeeded.
        if (f == null) return null;
        if (project.containsFile(f))
        {
            _ide.error("ErrorFileAlreadyInProject", f.getPath(), project.getDisplayName());
            return null;
        }
        if (!_ide.createNewFile(f))
            return null;
        WorkspaceFileNode fileNode = openFile(project, f);
        if (fileNode.isJavaSource())
        {
            // Set up package and class in the java file
            String packageName = nameToPackage(fileNode);
            String className = nameToClass(fileNode);
            addJavaTemplate(f, packageName, className);
        }
        else if (fileNode.getIsResourceHeader())
        {
           _ide.promptResourceName(f, f.getPath());
        }
        _ide.addFileIfNeeded(f);
        return fileNode;
    }

    /**
     * The template's $package and $class placeholders are replaced. With a null or empty package
     * (the default package) the template's line holding $package is left out. I/O errors are ignored.
     */
    void addJavaTemplate(File f, String packageName, String className)
    {
        try
        {
            PrintStream out = new PrintStream(new FileOutputStream(f));
            packageName = packageName == null ? "" : packageName;
            String template = _ide.getNewJavaFileTemplate();
            // In multiline mode this removes each whole line holding $package, together with the
            // line breaks after it: "package $package;\n\npublic class $class" becomes "public
            // class $class".
            if (packageName.length() == 0)
                template = template.replaceAll("(?m)^.*\\$package.*[\r\n]*", "");
            // Replacing after the removal means an empty package never leaves a bare "package ;"
            // line.
            template = Util.replaceAll(template, "$package", packageName);
            template = Util.replaceAll(template, "$class", className);
            out.println(template);
            out.close();
        }
        catch(IOException iox) {}
    }

    /**
     * Wraps a project for the chooser list: the JList shows toString, which is the display name
     * taken when the choice was made.
     */
    class ProjectChoice
    {
        private String name;
        private WorkspaceProjectNode project;

        public ProjectChoice(WorkspaceProjectNode project)
        {
            name = project.getDisplayName();
            this.project = project;
        }

        public String toString()
        {
            return name;
        }

        public WorkspaceProjectNode getProject()
        {
            return project;
        }

    }

    WorkspaceProjectNode chooseProject(String title)
    {
        // Returns null when the dialog is cancelled or no row is selected.
        ProjectChoice [] choices = new ProjectChoice[projects.size()];
        for (int i = 0; i < projects.size(); i++)
            choices[i] = new ProjectChoice(getProject(i));
        Util.sortArray(choices);
        JList list = new JList(choices);
        if (_ide.askOptions("InsertFileIntoProject", new JScrollPane(list), title) == false)
            return null;
        Object o = list.getSelectedValue();
        if (o == null)
            return null;
        ProjectChoice choice = (ProjectChoice)o;
        return choice.getProject();
    }

    void insertFileIntoProject(String name)
    {
        // name is the file's path and is also substituted into the dialog title; its canonical
        // form is both checked against the project and added.
        WorkspaceProjectNode project = chooseProject(Util.subst(_ide.getResource("TitleInsertFileIntoProject"), name));
        if (project == null) return;
        File [] f = new File[1];
        f[0] = Util.getCanonicalFile(new File(name));
        if (project.containsFile(f[0]))
        {
            _ide.error("ErrorFileAlreadyInProject", f[0].getPath(), project.getDisplayName());
            return;
        }
        addFiles(project, f);
    }

    WorkspaceFileNode addFile(WorkspaceProjectNode project, String path) throws IDEError
    {
        // The chooser offers the listed extensions and starts in path; a null result means cancel.
        File f[] = _ide.getFileChooser().chooseFiles(Util.wildCard(".java") + ";" + Util.wildCard(".png") + ";" + Util.wildCard(".gif") + ";" + Util.wildCard(".jpg") + ";" +
                                                      Util.wildCard(".key") + ";" + Util.wildCard(".rrc") + ";" + Util.wildCard(".rrh"), Util.subst(_ide.getResource("TitleAddFile"), project.getDisplayName()), null, path, 0);
        if (f == null)
            return null;
        return addFiles(project, f);
    }

    WorkspaceFileNode addFiles(WorkspaceProjectNode project, File [] f)
    {
        // Splits the files into ones the project already holds and new ones. If all are held, an
        // error is shown and null returned. If only some are, the user confirms a message listing
        // the files that will be added.
        Vector dups = new Vector();
        Vector toAdd = new Vector();

        for (int i = 0; i < f.length; i++)
            if (project.containsFile(f[i]))
                dups.addElement(f[i].toString());
            else
                toAdd.addElement(f[i]);
        if (toAdd.size() == 0)
        {
            _ide.error("ErrorAllFilesAlreadyInProject");
            return null;
        }
        if (dups.size() != 0)
        {
            String str = Util.subst(
                _ide.getResource("QuestionProjectAddAnyway"), project.getDisplayName());
            for (int i = 0; i < toAdd.size(); i++)
                str +=  "\n" + toAdd.elementAt(i).toString();
            if (!_ide.askDefaultYes(str, null))
                return null;
        }

        // Returns the result of the last openFile call that did not throw, and addItem queues that
        // node to open. A failure for one file is reported and the rest are still added.
        WorkspaceFileNode node = null;
        for (int i = 0; i < toAdd.size(); i++)
            try
            {
                node = openFile(project, (File)toAdd.elementAt(i));
            }
            catch(IDEError e)
            {
                _ide.error(e);
            }
        return node;
    }

    void removeDirectory()
    {
        removeDirectory((WorkspaceDirectoryNode)getSelectedNode());
    }

    void removeEmptyDirectory(WorkspaceTreeNode parent)
    {
        // One level only: a directory left with no children is removed, but its own parent is not
        // checked again.
        if (parent.getChildCount() == 0 && parent instanceof WorkspaceDirectoryNode)
            removeDirectory((WorkspaceDirectoryNode)parent);
    }

    void removeDirectory(WorkspaceDirectoryNode dir)
    {
        // A null argument does nothing. A non-empty folder needs confirmation. Children are
        // removed from last to first so the positions still to visit do not shift, and nested
        // folders are removed the same way.
        if (dir == null)
            return;
        int children = dir.getChildCount();
        if (children != 0 &&
            !_ide.confirmWithArg("QuestionRemoveDirectory", dir.getFullName()))
            return;
        // remove the children in reverse order
        for (int index = children - 1; index >= 0; index--)
        {
            // An error removing a project inside the folder ends the whole removal, leaving the
            // folder and the children not yet removed.
            WorkspaceTreeNode node = (WorkspaceTreeNode)dir.getChildAt(index);
            if (node instanceof WorkspaceFileNode)
                removeFile(node, false);
            else if (node instanceof WorkspaceDirectoryNode)
                removeDirectory((WorkspaceDirectoryNode)node);
            else
                try
                {
                removeProject(node);
                }
                catch(IDEError e)
                {
                    _ide.error(e);
                    return;
                }
        }
        // The owning project is found before removeNode detaches the folder, since getProjectNode
        // climbs through the parent links that removal cuts.
        WorkspaceProjectNode project = getProjectNode(dir);
        removeNode(dir);
        directoryNodes.remove(dir.getFile());
        if (project != null)
            project.removeDirectoryNode(dir);
    }

    void removeFile()
    {
        removeFile((WorkspaceTreeNode)getSelectedNode(), true);
    }

    void removeFile(WorkspaceTreeNode node, boolean moveSelection)
    {
        WorkspaceFileNode file = (WorkspaceFileNode)node;
        if (file == null) return;
        // For a key file the user is asked first. On yes, a file still used by protected packages
        // is not removed, and the error lists those packages. On no, the removal goes ahead
        // without that check.
        if (file.isKeyFile())
        {
            WorkspaceProjectNode project = getProjectNode(file);
            if (_ide.confirmYes("AskRemoveEncryptionKeyMsg") == true)
            {
                Vector usingKey = project.getProtectedPackages(file);
                if (usingKey.size() > 0)
                {
                    StringBuffer sb = new StringBuffer();
                    for (int i = 0; i < usingKey.size(); i++)
                        sb.append("    ").append(usingKey.elementAt(i)).append('\n');
                    _ide.error("AskRemoveEncryptionKeyError", file.getDisplayName(), sb.toString());
                    return;
                }
            }
        }

        WorkspaceProjectNode project = getProjectNode(file);
        WorkspaceTreeNode parent = (WorkspaceTreeNode)file.getParent();
        // The selected row is read before the removal. When the file is its parent's last child,
        // the row moves up one so the selection does not fall past the group. Example: removing
        // the last of three files at row 7 selects row 6.
        int row = 0;
        if (moveSelection)
        {
            row = _tree.getRowForPath(_tree.getSelectionPath());
            // if removing the last child, move to the previous
            if ((WorkspaceTreeNode)parent.getChildAfter(file) == null)
                row--;
        }
        project.removeFile(file);
        if (moveSelection)
            _tree.setSelectionRow(row);

        // parent was read before removing the file; a folder left empty is removed as well.
        removeEmptyDirectory(parent);
    }

    // returns "true" if the project was created
    boolean newProject() throws IDEError
    {
        if (workspaceFile == null) _ide.throwError("ErrorNoWorkspace");
        // New projects start in the workspace file's folder.
        return newProject(rootNode.getFile().getParent());
    }

    void prepareNewProject() throws IDEError
    {
        if (workspaceFile == null) _ide.throwError("ErrorNoWorkspace");
    }

    boolean isOpen()
    {
        return workspaceFile != null;
    }

    File getWorkspaceFile()
    {
        return workspaceFile;
    }

    void addProject() throws IDEError
    {
        if (workspaceFile == null) _ide.throwError("ErrorNoWorkspace");        
        addProject(rootNode.getFile().getPath());
    }

    void openLater(final WorkspaceFileNode node)
    {
        // Only Java sources are opened. The node is not passed on: the queued task runs
        // doubleClick, which opens whatever the tree has selected when it runs.
        if (node == null) return;
        if (!node.isJavaSource()) return;
        SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    try
                    { 
                        WorkspaceFilesContents.this.doubleClick();
                    }
                    catch(IDEError e)
                    {
                        WorkspaceFilesContents.this._ide.error(e);
                    }
                }
            });
    }

    void activateLater()
    {
        // Queued like openLater; when it runs, it activates, without toggling, the project
        // selected at that moment.
        SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        WorkspaceFilesContents.this.activateProject(false);
                    }
                    catch(IDEError e)
                    {
                        WorkspaceFilesContents.this._ide.error(e);
                    }
                }
            });
    }

    void addItem() throws IDEError
    {
        // What is added depends on the node. The workspace adds existing projects; a project or
        // file adds files to that project, starting in its folder; a folder climbs to its owner,
        // adding files to an enclosing project or projects to a folder directly under the
        // workspace. Added projects are activated later, and an added file is opened later.
        TreeNode node = getSelectedNode();
        if (node == null) return;
        if (node instanceof WorkspaceNode)
        {
            // addProject returns false only when the chooser was cancelled.
            if (addProject(((WorkspaceTreeNode)node).getFile().getParent()))
                activateLater();
        }
        else if (node instanceof WorkspaceProjectNode)
            openLater(addFile((WorkspaceProjectNode)node, ((WorkspaceProjectNode)node).getFile().getParent()));
        else if (node instanceof WorkspaceDirectoryNode)
        {
            WorkspaceTreeNode parent = (WorkspaceTreeNode)node.getParent();
            for(; parent != null; parent = (WorkspaceTreeNode)parent.getParent())
            {
                if (parent instanceof WorkspaceProjectNode)
                {
                    openLater(addFile(getProjectNode(node), ((WorkspaceDirectoryNode)node).getFile().getPath()));
                    return;
                }
                if (parent instanceof WorkspaceNode)
                {
                    if (addProject(((WorkspaceTreeNode)node).getFile().getPath()))
                        activateLater();
                    return;
                }
            }
        }
        else if (node instanceof WorkspaceFileNode)
        {
            WorkspaceProjectNode project = getProjectNode(node);
            openLater(addFile(project, ((WorkspaceTreeNode)node).getFile().getPath()));
        }
    }
    
    void findInFiles() throws IDEError
    {
        // Searches the scope of the node: the workspace, the project by its string form, the
        // folder's path, or a single file within its folder.
        WorkspaceTreeNode node = (WorkspaceTreeNode)getSelectedNode();
        if (node == null)
            return;
        if (node instanceof WorkspaceNode)
            _ide.searchWorkspace();
        else if (node instanceof WorkspaceProjectNode)
            _ide.searchProject(node.toString());
        else if (node instanceof WorkspaceDirectoryNode)
            _ide.searchFolder(((WorkspaceDirectoryNode)node).getFile().getPath());
        else if (node instanceof WorkspaceFileNode)
        {
            File f = ((WorkspaceFileNode)node).getFile();
            _ide.searchFileInFolder(f.getParent(), f.getName());
        }
    }

    void newItem() throws IDEError
    {
        // Same dispatch as addItem, but prompts for new files and projects instead of choosing
        // existing ones.
        WorkspaceTreeNode node = (WorkspaceTreeNode)getSelectedNode();
        if (node == null) return;
        // Item is the workspace, a project, a directory or a file.
        if (node instanceof WorkspaceNode)
        {
            if (newProject(node.getFile().getParent()))
                activateLater();
        }
        else if (node instanceof WorkspaceProjectNode)
            openLater(newFile((WorkspaceProjectNode)node, ((WorkspaceProjectNode)node).getFile().getParent()));
        else if (node instanceof WorkspaceDirectoryNode)
        {
            WorkspaceTreeNode parent = (WorkspaceTreeNode)node.getParent();
            for(; parent != null; parent = (WorkspaceTreeNode)parent.getParent())
            {
                if (parent instanceof WorkspaceProjectNode)
                {
                    openLater(newFile(getProjectNode(node), ((WorkspaceDirectoryNode)node).getFile().getPath()));
                    return;
                }
                if (parent instanceof WorkspaceNode)
                {
                    if (newProject(((WorkspaceTreeNode)node).getFile().getPath()))
                        activateLater();
                    return;
                }
            }
        }
        else if (node instanceof WorkspaceFileNode)
        {
            WorkspaceProjectNode project = getProjectNode(node);
            openLater(newFile(project, node.getFile().getParent()));
        }
    }
    
    boolean deleteItem() throws IDEError
    {
        WorkspaceTreeNode node = (WorkspaceTreeNode)getSelectedNode();
        if (node == null) return true;
        // Before removing, records the child index at each level of the path. Afterwards, the
        // first level whose next node is gone is the parent that lost a child, which also covers a
        // folder removed because it became empty. The selection moves to the child now at the old
        // index, to the last child if the index is past the end, or to the parent when it has no
        // children. Example: removing the last of three files selects the new second one.
        TreeNode [] path = getPathToRoot(node);
        int [] indexes = new int[path.length - 1];
        for (int i = 0; i < path.length - 1; i++)
            indexes[i] = path[i].getIndex(path[i+1]);
        
        // Focus is pushed before and popped in the finally, so it is restored even when a removal
        // throws. Every path that does not throw returns true.
        _ide.getWindowManager().pushFocus();
        try 
        {
            if (node instanceof WorkspaceFileNode)
                removeFile();
            else if (node instanceof WorkspaceProjectNode)
                removeProject();
            else if (node instanceof WorkspaceDirectoryNode)
                removeDirectory();            
            
            WorkspaceTreeNode parent = null;
            int index = -1;
            for (int i = 0; i < path.length - 1; i++)
                if (path[i].getIndex(path[i+1]) == -1)
                {
                    parent = (WorkspaceTreeNode)path[i];
                    index = indexes[i];
                    break;
                }
            if (parent != null)
            {
                int childCount = parent.getChildCount();
                if (childCount == 0)
                {
                    selectNode(parent);
                    return true;
                }
                else if (index < childCount)
                {
                    selectNode((WorkspaceTreeNode)parent.getChildAt(index));
                    return true;
                }
                else
                    selectNode((WorkspaceTreeNode)parent.getChildAt(childCount- 1));
            }
            return true;
        }
        finally
        {
            _ide.getWindowManager().popFocus();
        }
    }

    boolean containsProject(File f)
    {
        // The file name minus .jdp is looked up among the display names in projectsByName, so the
        // folder plays no part: /a/x.jdp and /b/x.jdp both check "x".
        String name = f.getName();
        if (name.endsWith(".jdp"))
            name = name.substring(0,name.length() - 4);
        return projectsByName.get(name) != null;
    }

    WorkspaceProjectNode addProject(File f) throws IDEError
    {
        return addProject(f, -1);
    }

    WorkspaceProjectNode addProject(File f, int type) throws IDEError
    {
        // A duplicate name raises an error. The new node is then loaded and placed, registered in
        // projects and projectsByName, marks the workspace dirty and is revealed.
        if (containsProject(f)) 
            _ide.throwError("ErrorDuplicateProject", f.getName());
        Util.checkFileName(_ide, f);
        WorkspaceProjectNode proj = new WorkspaceProjectNode(f, this, _ide);
        // A node equal to one already listed returns null before loading; addProject(String,
        // String) then skips setDependencies.
        if (projects.contains(proj))
            return null;
        proj.loadFromFile(type);
        IDEProperties props = _ide.getProperties();
        // With bare display every project sits directly under the root, and flat mode turns off
        // folder merging. Otherwise the project goes under its folder's node, flat or merged as
        // the IDE setting says.
        if (props.getBoolProperty("WorkspaceDisplayBareProjects"))
            // all projects are placed directly under the workspace node.
            addNodeTo(directoryNodes, rootNode, proj, true);
        else
            addNodeToDirectory(directoryNodes, rootNode, proj, f, props.getBoolProperty("WorkspaceDisplayFlatProjects"));
        projects.add(proj);
        projectsByName.put(proj.getDisplayName(), proj);
        setDirty();
        show(proj);
        return proj;
    }

    boolean newProject(String path) throws IDEError
    {
        // The new .jdp is created in path; the result is false when the prompt gives null or the
        // file cannot be created.
        File f = _ide.promptNewFile("ProjectName", "ProjectDirectory", "TitleCreateProject", workspaceName, ".jdp", path);
        return addNewProjectNode(f, -1) != null;
    }

    WorkspaceProjectNode addNewProjectNode(File f, int type) throws IDEError
    {
        // The duplicate check runs before the file is created, so a clash leaves nothing new on
        // disk.
        if (f == null) return null;
        if (containsProject(f))
            _ide.throwError("ErrorDuplicateProject", f.getName());
        if (!_ide.createNewFile(f))
            return null;
        _ide.addFileIfNeeded(f);
        return addProject(f, type);
    }

    void revertProject(WorkspaceProjectNode node)
    {
        _ide.revertFile(node.getFile());
    }

    void setDirty()
    {
        // While loading, only the flags change. Otherwise the first change backs up the workspace
        // file, and the first change of the session makes it writable through the IDE. The
        // backup's existence is what needsSave reports as unsaved work and what restoreFromBackups
        // reverts to.
        if (!loading)
        {
            if (backupMade == false)
                Util.backup(workspaceFile);
            if (checkedOut == false)
            {
                _ide.ensureWritable(workspaceFile);
                checkedOut = true;
            }
        }

        // backupMade is set even while loading, so later changes in this session make no backup
        // until an explicit save clears the flag.
        backupMade = true;
        dirty = true;
    }

    void removeProject() throws IDEError
    {
        removeProject((WorkspaceProjectNode)getSelectedNode());
    }

    void removeProject(WorkspaceTreeNode node) throws IDEError
    {
        if (node instanceof WorkspaceProjectNode == false)
            return;
        removeProject((WorkspaceProjectNode)node);
    }

    void removeProject(WorkspaceProjectNode project) throws IDEError
    {
        // Every project is checked before anything changes: removal is refused with an error while
        // another project depends on this one or is an entry for it. The project then leaves
        // projects, projectsByName and the active set, the browser drops each of its files, its
        // node goes with its subtree, and a folder left empty goes too.
        WorkspaceTreeNode parent = (WorkspaceTreeNode)project.getParent();
        for (int i = 0; i < projects.size(); i++)
        {
            WorkspaceProjectNode other = getProject(i);
            if (other.dependsOn(project))
                _ide.throwErrorWith2Args("ErrorCantRemoveDependant", project.getDisplayName(), other.getDisplayName());
            if (other.getEntryFor() == project)
                _ide.throwErrorWith2Args("ErrorCantRemoveEntry", project.getDisplayName(), other.getDisplayName());
        }
        // setDirty runs before the change, so the backup holds the workspace file as it was.
        setDirty();
        projects.remove(project);
        projectsByName.remove(project.getDisplayName());
        removeActiveProject(project);
        // Browser must remove all files in this project
        if (browser != null)
        {
            for (int i = 0; i < project.getNumFiles(); i++)
            {
                WorkspaceFileNode node = project.getFileNode(i);
                browser.removeFile(node.getFile(), node);
            }
        }
        // removes all nodes below this as well
        removeNode(project);
        removeEmptyDirectory(parent);
    }

    void calculateClosedActiveSet()
    {
        // The loop runs over a vector that grows as it goes, so each project added is itself
        // scanned for dependencies; the contains check keeps each project once and ends cycles.
        // Example: with A active, A depending on B and B on C, scanning A appends B and scanning B
        // appends C, giving [A, B, C].
        closedActiveProjects = new Vector();
        // copy all of the active projects
        for (int i = 0; i < activeProjects.size(); i++)
            closedActiveProjects.addElement(activeProjects.elementAt(i));
        // add all of their direct and indirect dependencies to this set
        for (int i = 0; i < closedActiveProjects.size(); i++)
        {
            WorkspaceProjectNode proj = (WorkspaceProjectNode)closedActiveProjects.elementAt(i);
            int j = 0;
            for (j = 0; j < projects.size(); j++)
            {
                WorkspaceProjectNode other = getProject(j);
                if (proj.dependsDirectly(other))
                {
                    if (closedActiveProjects.contains(other) == false)
                        closedActiveProjects.addElement(other);
                }
            }
        }

        // Each member of the closed set is logged to the build messages.
        for (int i = 0; i < closedActiveProjects.size(); i++)
        {
            WorkspaceProjectNode project = (WorkspaceProjectNode)closedActiveProjects.elementAt(i);
            _ide.getBuildMessages().logFormattedMessage("InfoProjectActive", project.getDisplayName(), "");
        }
    }

    void activateProject() throws IDEError
    {
        activateProject(true);
    }

    void activateProject(boolean toggle) throws IDEError
    {
        // Only a selected project can change; always-build projects and projects that are an entry
        // for another only play a warning sound. After the configuration question, toggle flips
        // membership; without it the project is only added.
        TreeNode node = getSelectedNode();
        if (node instanceof WorkspaceProjectNode == false)
            return;
        WorkspaceProjectNode project = getSelectedProject();
        if (project.isAlwaysBuild())
        {
            _ide.playExclamationSound();
            return;
        }
        if (project.getEntryFor() != null)
        {
            _ide.playExclamationSound();
            return;
        }
        if (!askIfPrivateConfigWanted())
            return;
        if (toggle)
        {
            if (activeProjects.contains(project))
                activeProjects.remove(project);
            else
                activeProjects.addElement(project);
        }
        else if (!activeProjects.contains(project))
            activeProjects.addElement(project);
        calculateClosedActiveSet();
        _model.nodeChanged(project);
    }

    private void ensureActiveProjectsExist() throws IDEError
    {
        if (activeProjects.size() == 0)
            _ide.throwError("ErrorNoActiveProjects");
    }

    private WorkspaceProjectNode getActiveProjectAt(int i)
    {
        return (WorkspaceProjectNode)activeProjects.elementAt(i);
    }

    /**
     * Cleans all active projects.
     */
    void cleanActiveProjects() throws IDEError
    {
        // Only the active projects are cleaned, not the projects they depend on.
        ensureActiveProjectsExist();

        for (int i = 0; i < activeProjects.size(); i++)
            getActiveProjectAt(i).clean();
    }

    void stopBuild()
    {
        // The thread checks the flag before each command, so a command already started runs to its
        // end.
        stopRequested = true;
    }

    private void clearBuildState()
    {
        _ide.getBuildMessages().resetOutput();
        for (int i = 0; i < projects.size(); i++)
            getProject(i).resetUpToDate();
    }

    /**
     * Generates the build commands for all or only the active projects, then deploys them.
     */
    void buildProjects(boolean all) throws IDEError
    {
        // initBuildCommands runs first, so a build already running or a browser still loading
        // stops this before anything is saved or undeployed. Files are saved so the build sees the
        // editors' text.
        initBuildCommands();
        _ide.getWindowManager().setStatusText("");
        _ide.saveAllFiles();

        clearBuildState();
        clearVisitedFlags();
        
        for (int i = 0; i < projects.size(); i++)
        {
            WorkspaceProjectNode project = getProject(i);
            // Every project that is not active is undeployed first; the deploy pass below may
            // deploy it again when all is true or an active project depends on it.
            if (activeProjects.contains(project) == false)
                project.undeploy();
        }
        for (int i = 0; i < projects.size(); i++)
        {
            // The test below groups as (all and not excluded) or active, so an active project is
            // built even when excluded from Build All. Example: with all true, an excluded project
            // that is not active is skipped.
            WorkspaceProjectNode project = getProject(i);
            // all: build those not excluded from build all; active ones are always built
            if (all && !project.isExcludeFromBuildAll() || activeProjects.contains(project))
                project.build();
        }

        for (int i = 0; i < projects.size(); i++)
        {
            WorkspaceProjectNode project = getProject(i);
            // Deployment uses the closed active set, so with all false a project that is not
            // active but is needed by an active one is still deployed.
            if (isDeployed(project, all))
            {
                _ide.getBuildMessages().logFormattedMessage("InfoProjectDeployed", project.getDisplayName(), "");
                project.deploy();
            }
        }
    }

    /**
     * Whether buildProjects(all) deploys the project: with all, each one not excluded from Build
     * All; always the active projects and the projects they depend on.
     */
    private boolean isDeployed(WorkspaceProjectNode project, boolean all)
    {
        return all && !project.isExcludeFromBuildAll() || closedActiveProjects.contains(project);
    }

    boolean isBuilding()
    {
        return buildThread != null;
    }

    void addCommand(String cmd, Object arg1, Object arg2)
    {
        // Each command is a triple of a name and two arguments; BuildThread reads the name from
        // slot 0 and passes slots 1 and 2 on.
        buildCommands.addElement(new Object [] { cmd, arg1, arg2 });
    }

    /**
     * Runs owner.buildCommands in order on its own thread. Three names are handled here:
     * "notInNeedOfBuild" clears a project's flag, "generateResources" updates the project's jad,
     * and "ECMAScriptSyntaxCheck" parses a script file. Every other name goes to the IDE's
     * dispatchCommand. The first failure stops the loop, and the outcome reaches the event thread
     * through one of four closures.
     */
    static class BuildThread extends Thread
    {
        // notified when the build finishes
        Object notify;
        // whether to launch the program after a successful build
        boolean launch;

        /**
         * The workspace whose command list, stop flag, browser and buildThread field the thread
         * reads and resets.
         */
        final WorkspaceFilesContents owner;

        BuildThread(WorkspaceFilesContents contents, boolean launch)
        {
            this(contents, null, launch);
        }

        BuildThread(WorkspaceFilesContents contents, Object notify, boolean launch)
        {
            owner = contents;
            this.notify = notify;
            this.launch = launch;
        }

        public void run()
        {
            // The browser is paused for the whole run and resumed in the finally block on every
            // exit.
            owner.browser.pause();
            owner._ide.showOutputWindow();
            boolean error = false;
            owner._ide.resetBuildState();
            try
            {
                for (int i = 0; i < owner.buildCommands.size(); i++)
                {
                    // A stop ends the run before the next command. The finally block still runs,
                    // so waiters are woken, but the erase step there is skipped.
                    if (owner.stopRequested)
                    {
                        SwingUtilities.invokeLater(new WorkspaceFilesContentsA2Closure(this));
                        owner.buildThread = null;
                        owner.browser.resume();
                        return;
                    }
                    Object [] cmd = (Object [])owner.buildCommands.elementAt(i);
                    String command = (String)cmd[0];
                    if (command.equals("notInNeedOfBuild"))
                    {
                        WorkspaceProjectNode project = (WorkspaceProjectNode)cmd[1];
                        project.setNeedOfBuild(false);
                    }
                    else if (command.equals("generateResources"))
                    {
                        WorkspaceProjectNode project = (WorkspaceProjectNode)cmd[1];
                        try
                        {
                            project.updateJad();
                        }
                        catch(IDEError e)
                        {
                            // A jad failure counts as a build error and ends the loop like a
                            // failing command.
                            owner._ide.getBuildMessages().logWithWord("InfoGenerateResourceFailed", e.toString());
                            // Treat this as if an error was returned from a build command
                            error = true;
                            break;
                        }
                    }
                    else if (command.equals("ECMAScriptSyntaxCheck"))
                    {
                        // The script is parsed here; an error is reported as file:line: message,
                        // like a compiler's, and fails the build.
                        File script = (File)cmd[1];
                        try
                        {
                            // The script's bytes are read whole, decoded with the platform charset
                            // and compiled; only whether compile throws matters.
                            new net.rim.codegen.nodes.CompilerEnvironment(new String(java.nio.file.Files.readAllBytes(script.toPath()))).compile();
                        }
                        catch (net.rim.codegen.nodes.ParserException e)
                        {
                            owner._ide.getBuildMessages().addLine(script.getPath() + ":" + e.getLineNumber() + ": " + e.getMessage());
                            error = true;
                            break;
                        }
                        catch (IOException e)
                        {
                            owner._ide.getBuildMessages().addLine(script.getPath() + ":1: " + e);
                            error = true;
                            break;
                        }
                    }
                    else
                    if (owner._ide.dispatchCommand(command, cmd[1], cmd[2]) != 0)
                    {
                        // Any other command goes to the IDE; a nonzero result is a failure and
                        // ends the loop.
                        error = true;
                        break;
                    }

                }
                // On error the exclamation sound may play before the failure closure runs. A
                // launch build queues the launch closure with no sound, and a plain success may
                // play the asterisk sound. All three UI steps are queued on the event thread.
                if (error)
                {
                    if (owner._ide.isBeepWhenBuildDone())
                        owner._ide.playExclamationSound();
                    SwingUtilities.invokeLater(new WorkspaceFilesContentsA2Closure2(this));
                }
                else if (launch)
                    SwingUtilities.invokeLater(new WorkspaceFilesContentsA2Closure3(this));
                else
                {
                    if (owner._ide.isBeepWhenBuildDone())
                        owner._ide.playAsteriskSound();
                    SwingUtilities.invokeLater(new WorkspaceFilesContentsA2Closure4(this));
                }
            }
            finally
            {
                // Waiters are woken whatever the outcome, failures and stops included; notifyAll
                // needs the monitor, hence the synchronized block.
                if (notify != null)
                    synchronized(notify)
                    {
                        notify.notifyAll();
                    }
                // Old outputs the build set aside are erased only when every command ran and
                // none failed.
                if (!error && !owner.stopRequested)
                    owner._ide.eraseCondemnedFiles();
                // Clearing the field lets initBuildCommands accept the next build.
                owner.buildThread = null;
                owner.browser.resume();
            }
        }

    }

    /* spawns a thread*/
    void runBuildCommands(Object notify)
    {
        // Runs the commands already collected, without launching; notify, if not null, is woken
        // when the thread ends.
        startBuildThread(notify, false);
    }

    private void startBuild(boolean launch)
    {
        startBuildThread(null, launch);
    }

    private void startBuildThread(Object notify, boolean launch)
    {
        // Clears every project's pending flag before the thread starts. A running build is refused
        // earlier by initBuildCommands, not here.
        for (int i = 0; i < projects.size(); i++)
        {
            WorkspaceProjectNode project = getProject(i);
            project.clearBuildPending();
        }

        buildThread = new BuildThread(this, notify, launch);
        buildThread.start();
    }

    /**
     * A new build is refused while one is running or while the browser is still loading; debug
     * files it has seeded and read are closed first. The command list is replaced, not appended to.
     */
    void initBuildCommands() throws IDEError
    {
        if (buildThread != null)
            _ide.throwError("ErrorBuildInProgress");
        if (browser != null && browser.isSeeding())
        {
            if (browser.isLoading())
                _ide.throwError("ErrorNoBuildWhileLoading");
            browser.finishLoading();
        }
        stopRequested = false;
        buildCommands = new Vector();
    }

    private void clearVisitedFlags() throws IDEError
    {
        // The same per-project reset that startBuildThread performs, done here before projects add
        // their commands.
        for (int i = 0; i < projects.size(); i++)
        {
            WorkspaceProjectNode project = getProject(i);
            project.clearBuildPending();
        }
    }

    // clean everything in the workspace
    void cleanAll()
    {
        // Cleans every project, active or not.
        for (int i = 0; i < projects.size(); i++)
            getProject(i).clean();
    }

    void buildAll() throws IDEError
    {
        // create the build commands into a list
        buildProjects(true);
        // and spawn off a thread to execute it
        startBuild(false);
    }

    void buildAndLaunch(boolean all) throws IDEError
    {
        // The thread launches only after every command ran with no failure and no stop.
        buildProjects(all);
        startBuild(true);
    }

    /**
     * Builds and deploys active projects.
     */
    void buildSelected() throws IDEError
    {
        buildProjects(false);
        startBuild(false);
    }

    void buildProject() throws IDEError
    {
        // Only the selected project is built, with whatever its build adds, and unlike
        // buildProjects nothing is undeployed or deployed. The build checks run before the
        // selection test, so with no project selected the command list is still reset.
        initBuildCommands();
        _ide.saveAllFiles();
        
        WorkspaceTreeNode node = getSelectedProject();
        if (node == null) return;
        WorkspaceProjectNode project = (WorkspaceProjectNode)node;

        clearBuildState();
        clearVisitedFlags();

        project.build();
        startBuild(false);
    }

    void cleanProject() throws IDEError
    {
        WorkspaceTreeNode node = getSelectedProject();
        if (node == null) return;
        ((WorkspaceProjectNode)node).clean();
    }

    boolean addProject(String path) throws IDEError
    {
        return addProject(path, Util.subst(_ide.getResource("TitleAddProject"), workspaceName));
    }

    boolean addProject(String path, String title) throws IDEError
    {
        // Adds each chosen file as a project and links its dependencies at once. Returns false
        // only when the chooser is cancelled; an IDEError for one file stops the files after it.
        File [] files = _ide.getFileChooser().chooseFiles(Util.wildCard(".jdp"), title, null, path, 0);
        if (files == null)
            return false;
        for (int i = 0; i < files.length; i++)
        {
            WorkspaceProjectNode proj = addProject(files[i]);
            // A null result means the project was already listed, so its dependencies are left as
            // they are.
            if (proj != null)
                setDependencies(proj);
        }
        return true;
    }

    void onSingleClick(TreePath path)
    {
    }

    void onDoubleClick(TreePath path) throws IDEError
    {
        // What opening a node does depends on its kind. Key files show their properties. A
        // resource file the launcher opens is done; otherwise only files that are not any kind of
        // resource go on: resource databases open in their window, language resources and headers
        // open in the resource editor when it is enabled and a header is found, and anything else
        // opens as text. Folders go to the launcher, projects and the workspace show their
        // properties, and browser nodes go to the packages view and the browser.
        TreeNode node = (TreeNode)path.getLastPathComponent();
        if (node instanceof WorkspaceFileNode)
        {
            WorkspaceFileNode fnode = (WorkspaceFileNode)node;
            if (fnode.isKeyFile())
            {
                properties();
                return;
            }

            if (fnode.isResourceFile() && _ide.runLauncherCommand(makeCanonicalFile(fnode.getFile().getPath()).getPath()) == 0)
                return;

            // if isBinary, open nothing
            if (!fnode.isAnyResource())
            {
                TreeSet resourcePaths = null;
                WorkspaceProjectNode project = getProjectNode(fnode);
                ResourceSet rs = project.getResourceSet();
                // The header's resource paths come from the project's resource set; only the
                // resource editor uses them.
                String header = rs.getResourceHeaderKey(fnode);
                if (header != null) 
                    resourcePaths = (TreeSet)rs.get(header);
                if (fnode.isRdb())
                    _ide.openResourceDbWindow(fnode.getFile());
                else
                if (fnode.getIsLanguageResource() || fnode.getIsResourceHeader())
                {
                    if (_ide.isResourceEditingEnabled())
                    {
                        // Without a header, the user may add files to the project instead;
                        // declining opens the file as text.
                        String rrhPath = rs.findPathFor(fnode);
                        if (rrhPath != null) 
                            _ide.openResourceEditorAt(rrhPath, resourcePaths, fnode.getFile());
                        else
                        if (_ide.confirmYes("ResourceEditorCannotOpenMsg")) 
                            addFile(project, ((WorkspaceTreeNode)node).getFile().getPath());
                        else
                            // Open the resource file as a text file.
                            _ide.getWindowManager().openFile(new File(fnode.getFullName()), -1);
                    }
                    else
                        // Open the resource file as a text file.
                        _ide.getWindowManager().openFile(new File(fnode.getFullName()), -1);
                }
                else 
                    _ide.getWindowManager().openFile(new File(fnode.getFullName()), -1);
            }
        }
        else if (node instanceof WorkspaceDirectoryNode)
            _ide.runLauncherCommand(((WorkspaceDirectoryNode)node).getFile().getPath());
        else if (node instanceof WorkspaceProjectNode || node instanceof WorkspaceNode)
            properties();
        else
        {
            if (packagesContents != null)
                packagesContents.selectSimilar(node);
            // Let the browser do something with this if it wants
            if (browser != null)
                browser.handleDoubleClick(node);
        }
    }

    void doubleClick() throws IDEError
    {
        // Nothing selected does nothing; openLater and toggleView both end up here.
        TreePath path = _tree.getSelectionPath();
        if (path == null)
            return;
        onDoubleClick(path);
    }

    /** Package/Class Protection works on the selected key file: its properties are that dialog. */
    boolean isKeyFileSelected()
    {
        TreeNode node = getSelectedNode();
        return node instanceof WorkspaceFileNode && ((WorkspaceFileNode)node).isKeyFile();
    }

    void properties()
    {
        // Image-like resource files get an app-icon checkbox, key files run package protection,
        // and other files get the build options panel. Projects and the workspace get their option
        // dialogs, and anything else shows its path.
        TreeNode node = getSelectedNode();
        if (node == null)
            return;
        if (node instanceof WorkspaceFileNode)
        {
            WorkspaceFileNode file = (WorkspaceFileNode)node;
            WorkspaceProjectNode project = getProjectNode(file);
            file.getFile().getName();
            if (file.isResourceFile())
            {
                JCheckBox isAppIcon = new JCheckBox(_ide.getResource("ImageCheckBoxIcon"), project.hasAppIcon(file.getFile().getPath()));
                // The state before the dialog is kept, so the project is changed only on OK and
                // only when the box really changed.
                boolean wasAppIcon = isAppIcon.isSelected();
                if (_ide.askOptions("ImageProperties", new Object [] { isAppIcon }, Util.subst(_ide.getResource("TitleFileProperties"), file.getDisplayName())))
                    if (wasAppIcon != isAppIcon.isSelected())
                        project.setAppIcon(file.getFile().getPath(), isAppIcon.isSelected());
            }
            else if (file.isKeyFile())
            {
                project.protectPackages(file);
            }
            else
            {
                FilePropertiesPanel opts = new FilePropertiesPanel(this, project, file);
                opts.showCentered();
            }
        }
        else if (node instanceof WorkspaceProjectNode)
        {
            ProjectOptionsDialog opts = new ProjectOptionsDialog((WorkspaceProjectNode)node, _ide, this);
            opts.showCentered();
        }
        else if (node instanceof WorkspaceNode)
        {
            WorkspaceOptionsDialog opts = new WorkspaceOptionsDialog((WorkspaceNode)node, _ide, this);
            opts.showCentered();
        }
        else
            _ide.infoDialog(((WorkspaceTreeNode)node).getFile().getPath());
    }

    /**
     * Edits one file's build flags and its custom build step; the output path is shown relative to
     * the file and turned back into an absolute path on confirm.
     */
    private static class FilePropertiesPanel extends OptionsPanel
    {
        private WorkspaceProjectNode project;
        private WorkspaceFileNode file;
        JCheckBox dontBuildCheck;
        JCheckBox dontDependCheck;
        JTextField buildCommandField;
        JTextField buildOutputField;
        private final WorkspaceFilesContents owner;

        FilePropertiesPanel(WorkspaceFilesContents contents, WorkspaceProjectNode project, WorkspaceFileNode file)
        {
            owner = contents;
            this.project = project;
            this.file = file;
            JLabel label = new JLabel(file.getFullName());
            dontBuildCheck = new JCheckBox(contents._ide.getResource("FileCheckBoxDontBuild"), file.isNoBuild());
            dontDependCheck = new JCheckBox(contents._ide.getResource("FileCheckBoxDontDepend"), file.isNoDepend());
            JLabel buildCommandLabel = new JLabel(contents._ide.getResource("FileLabelCustomBuildCommand"));
            buildCommandField = new JTextField();
            JLabel buildOutputLabel = new JLabel(contents._ide.getResource("FileLabelCustomBuildOutput"));
            buildOutputField = new JTextField();

            File customBuildFile = file.getCustomBuildFile();
            if (customBuildFile != null)
                buildOutputField.setText(Util.makeRelative(customBuildFile, file.getFile()));
            String customBuildCommand = file.getCustomBuildCommand();
            if (customBuildCommand != null)
                buildCommandField.setText(customBuildCommand);
            JComponent [] [] contents1 = { { label, dontBuildCheck, dontDependCheck, buildCommandLabel, buildCommandField, buildOutputLabel, buildOutputField } };
            String [] titles = { "FilePropertiesBuild" };

            initDialog(contents._ide, "FilePropertiesDialog",
                   contents._ide.getResource("FileProperties"), "FileProperties",
                   titles, contents1);
        }

        void confirm()
        {
            // Both flags are saved every time. A custom build needs both a command and an output;
            // if either field is empty, the custom build is cleared.
            project.setFileDontBuild(file, dontBuildCheck.isSelected());
            project.setFileDontDepend(file, dontDependCheck.isSelected());
            if (buildCommandField.getText().length() == 0 ||
                buildOutputField.getText().length() == 0)
                project.clearCustomBuild(file);
            else
            {
                String buildOutputFile = Util.absolutePath(buildOutputField.getText(), file.getFile());
                project.setCustomBuild(file, buildOutputFile, buildCommandField.getText());
            }
            cancel();
        }

    }

    /**
     * Paths of listed projects that were missing on disk at the last loadProjects; openWorkspace
     * asks the user about each once loading is done.
     */
    Vector _notFound = new Vector();
    void loadProjects() throws IDEError
    {
        // Two passes: dependencies are resolved by name through projectsByName, so every project
        // must be added before any is linked. The build configuration is loaded last because its
        // active lists name projects too.
        _notFound.clear();
        // these properties are project names relative to the workspace
        Vector projects = properties.getStringVectorProperty("Projects");
        // first add the project names
        int numProjects = projects.size();
        for (int i = 0; i< numProjects; i++)
        {
            String projName = projects.elementAt(i).toString();

            // Names are stored relative to the workspace file; they are made absolute and
            // canonical before the existence check.
            String name = Util.absolutePath(projName, workspaceFile);

            File f = new File(name);
            f = Util.getCanonicalFile(f);

            if (!f.exists())
                _notFound.addElement(name);
            else
                addProject(f);
        }
        // now that all the projects exist, add the dependencies
        for (int i = 0; i< this.projects.size(); i++)
            setDependencies(getProject(i));
        loadBuildConfig();
    }

    void setDependencies(WorkspaceProjectNode project) throws IDEError
    {
        // Dependency names not among the loaded projects are skipped. A dependency whose getType
        // is not 2 invalidates this project instead of being linked. The entry target is also
        // resolved by name and left unset when not found.
        Vector v = project.getDependencies();
        for (int j = 0; j < v.size(); j++)
        {
            WorkspaceProjectNode other = (WorkspaceProjectNode)projectsByName.get((String)v.elementAt(j));
            if (other == null)
                continue;
            if (other.getType() != 2)
                project.invalidate();
            else
                project.setDependency(other, true, false);
        }
        WorkspaceProjectNode entryFor = (WorkspaceProjectNode)projectsByName.get(project.getEntryForName());
        if (entryFor == null) 
            return;
        project.setEntryFor(entryFor);
    }

    void noWorkspace() throws IDEError
    {
        // Refused during a build. init saves the current row and resets all state, the old root's
        // nodes leave the browser, and a placeholder root labelled for no workspace takes over the
        // model.
        if (buildThread != null)
            _ide.throwError("ErrorBuildInProgress");
        _ide.logEvent("Workspace: NONE");
        init();
        browser.purgeNodes(rootNode);
        rootNode = new WorkspaceNode(_ide.getResource("WorkspaceNoWorkspace"));
        setModel(new MyTreeModel(rootNode));
        if (!_ide.inBatchMode())
            _ide.getDebugger().updateTitle(false);
    }

    void saveRow()
    {
        // Stores the selection of both views in the IDE properties, keyed by the workspace path,
        // so restoreTreeState can reselect it when this workspace opens again; the packages view
        // also saves its own state.
        if (workspaceFile != null)
        {
            _ide.getProperties().putStringProperty(workspaceFile + "FilesCurrentLine", getSelectedPathKey());
            if (packagesContents != null) _ide.getProperties().putStringProperty(workspaceFile + "PackagesCurrentLine", packagesContents.getSelectedPathKey());
            if (packagesContents != null) packagesContents.saveState(workspaceFile.getPath());
        }
    }

    void init()
    {
        // saveRow runs first, while workspaceFile still names the old workspace. Everything else
        // returns to the empty state; the root, the model and directoryNodes are left to the
        // callers, which replace them.
        saveRow();
        fileNodes = new Hashtable();
        checkedOut = false;
        activeProjects = new Vector();
        closedActiveProjects = new Vector();
        projectsByName = new Hashtable();
        projects = new Vector();
        properties = new IDEProperties(_ide);
        resourceSet = new ResourceSet();
        backupMade = false;
        dirty = false;
        workspaceFile = null;
        buildConfigName = "";
        buildConfigs = null;
        skipRestore = true;
    }

    void clearDependsOnCaches()
    {
        for (int i = 0; i < projects.size(); i++)
            getProject(i).resetCaches();
    }

    void openWorkspace(File f) throws IDEError
    {
        try
        {
            // Order matters: a running build is refused, a fresh folder map is made, the IDE
            // closes the current workspace, the build check is repeated after closing, and init
            // clears state before the new file is touched.
            if (buildThread != null)
                _ide.throwError("ErrorBuildInProgress");

            directoryNodes = new Hashtable();

            _ide.closeWorkspace();
            _ide.logEvent("Workspace: " + f);
            if (buildThread != null)
                _ide.throwError("ErrorBuildInProgress");
            Util.checkFileName(_ide, f);
            init();

            // A missing file leaves the empty workspace, drops the path from the recent list and
            // raises an error.
            if (!f.exists())
            {
                noWorkspace();
                if (!_ide.inBatchMode()) _ide.getMenu().removeRecentWorkspace(f.getPath());
                _ide.throwError("ErrorWorkspaceNotFound", f.getPath());
            }
            workspaceFile = Util.getCanonicalFile(f);
            workspaceName = workspaceFile.getName();
            if (workspaceName.endsWith(".jdw"))
                workspaceName = workspaceName.substring(0, workspaceName.length() - 4);
            _ide.getWindowManager().setContentsTitle(this, workspaceName);

            System.gc();
            // loading keeps setDirty and show quiet while the tree is rebuilt; the tree is hidden
            // and the browser paused for the same span.
            loading = true;

            try
            {
            _tree.setVisible(false);
            // The packages tree comes back at its saved line once the browser has read the files.
            if (packagesContents != null) packagesContents.hideTreeView();
            if (browser != null)
            {
                browser.pause();
                browser.clearFileNodes();
            }
            try
            {
                // Properties load first because loadProjects reads the project list from them; the
                // old root's nodes leave the browser before the new root and model replace them.
                properties.load(workspaceFile);
                browser.purgeNodes(rootNode);
                rootNode = new WorkspaceNode(workspaceFile, Util.makeRelative(workspaceFile, workspaceFile));
                _tree.setCellRenderer(cellRenderer);
                setModel(new MyTreeModel(rootNode));
                loadProjects();
                buildOnLoad();
                // A backup already on disk means an earlier session left unsaved changes, so
                // setDirty will not back up over it.
                backupMade = Util.hasBackup(workspaceFile);
                dirty = false;
                workspaceTimestamp = workspaceFile.lastModified();
                if (!_ide.inBatchMode()) _ide.getMenu().addRecentWorkspace(workspaceFile.getPath());
            }
            catch(IOException x)
            {
                if (!_ide.inBatchMode()) _ide.getMenu().removeRecentWorkspace(f.getPath());
                throw new IDEError(x);
            }

            _tree.expandPath(getTreePath(rootNode));
            // A workspace with no stored configurations gets Debug and Release.
            buildConfigs = properties.getStringVectorProperty("BuildConfigurations");
            if (buildConfigs.size() == 0)
            {
                buildConfigs = new Vector();
                buildConfigs.addElement("Debug");
                buildConfigs.addElement("Release");
            }
            loading = false;

            clearDependsOnCaches(); 
            if (!_ide.inBatchMode()) _ide.getDebugger().updateTitle(false);
            // Writes the active list just loaded back into the properties, in the sorted form that
            // putRelativeNameVectorProperty uses.
            saveActiveProjects();
            }
            finally
            {
                // Runs even on error, so the tree is shown, the browser resumed and the saved row
                // selected.
                _tree.setVisible(true);
                if (browser != null)
                    browser.resume();
                restoreTreeState();
            }
        }
        catch(IDEError e)
        {
            // An IDEError leaves an empty workspace and is rethrown; any other throwable goes to
            // the IDE's fatal error handler.
            noWorkspace();
            throw e;
        }
        catch(Throwable t)
        {
            _ide.handleFatalError(t);
        }
        finally
        {
            updateOnTimer();
        }
        // Runs after loading ends. In batch mode each missing project is only reported; otherwise
        // a chooser opens in its folder with the error as title, and projects chosen there are
        // added.
        for(int i = 0 ; i < _notFound.size(); i++)
        {
            String name = _notFound.elementAt(i).toString();
            // If batch mode, display error dialog directly
            if (_ide.inBatchMode()) _ide.error("ErrorFileNotFound", name);
            else
                addProject(new File(name).getParent(), Util.subst(_ide.getResource("ErrorFileNotFound"), name));
        }
    }

    void restoreTreeState()
    {
        selectMatchingRow(workspaceFile == null ? "" : _ide.getProperties().getStringProperty(workspaceFile + "FilesCurrentLine"));
    }

    /**
     * if true, this is the final save of the workspace
     * (not a save before a backup[clean] or a build[force recompile]).
     * If false, we want to leave the backups on disk
     */
    void save(boolean explicit) throws IDEError
    {
        // Order: the configuration list goes into the properties, each project saves itself, and
        // only then is the workspace file written, and only when dirty.
        if (workspaceFile == null)
            return;
        
        if (buildConfigs != null)
            properties.putStringVectorProperty("BuildConfigurations", buildConfigs);

        for (int i = 0; i < projects.size(); i++)
        {
            WorkspaceProjectNode project = getProject(i);
            project.save(explicit);
        }                        

        // A read-only dirty file makes a non-explicit save return early, leaving dirty and the
        // timestamp as they were. An explicit save asks the IDE to make the file writable and
        // fails with an error if it still is not.
        if (dirty && workspaceFile.canWrite() == false)
        {
            if (!explicit)
                return;
            _ide.ensureWritable(workspaceFile);
            if (workspaceFile.canWrite() == false)
                _ide.throwError("ErrorCantSave", workspaceFile.getPath());
        }

        if (dirty)
        {
            try
            {
                FileOutputStream out = new FileOutputStream(workspaceFile);
                // The project list is written from projects at save time rather than kept in the
                // properties between saves.
                putRelativeNameVectorProperty(properties, "Projects", projects);
                properties.store(out, "Acme Workspace file");
                out.close();
            }
            catch(IOException e)
            {
                throw new IDEError(e);
            }
        }
        // The timestamp is taken after the write, so checkIfStale does not mistake this save for
        // an outside edit.
        workspaceTimestamp = workspaceFile.lastModified();
        dirty = false;

        if (!explicit)
            return;

        // erase the workspace backup if it's explicit
        Util.deleteBackup(workspaceFile);
        // Only an explicit save drops the backup, which stops needsSave from reporting the
        // workspace.
        backupMade = false;
    }

    boolean needsSave()
    {
        // Unsaved work is judged by backups on disk, not by dirty: setDirty makes a backup on the
        // first change and an explicit save deletes it. A project reporting checkFileExists counts
        // too.
        if (workspaceFile == null)
            return false;
        if (Util.hasBackup(workspaceFile))
            return true;
        for (int i = 0; i < projects.size(); i++)
            // project backup exists
            if (getProject(i).checkFileExists())
                return true;
        return false;
    }

    private boolean restoreFromBackups()
    {
        // Puts the backed-up files back and takes the new timestamp so checkIfStale does not ask
        // about the restored file. The tree is not reloaded here; revertChanges does that with
        // openWorkspace. The result is always false.
        Util.restore(workspaceFile);
        workspaceTimestamp = workspaceFile.lastModified();
        for (int i = 0; i < projects.size(); i++)
        {
            WorkspaceProjectNode project = getProject(i);
            project.restoreFromBackup();
        }
        return false;
    }

    boolean prepareForClosing(boolean multiSave)
    {
        // Active projects go into the properties first, so a save includes them. Answer 0 saves
        // explicitly and an error keeps the workspace open, 1 discards by restoring backups, 2
        // cancels, and any other answer closes without either.
        saveActiveProjects();
        if (needsSave())
            switch(_ide.askWithArg("QuestionSaveWorkspace", workspaceName))
            {
                case 0:
                    try
                    {
                        save(true);
                    }
                    catch(IDEError e)
                    {
                        _ide.error(e);
                        return false;
                    }
                    break;
                case 1:
                    restoreFromBackups();
                    break;
                case 2:
                    return false;
                default:
                    break;
            }
        return true;
    }

    boolean saveNoPrompt()
    {
        // Saves explicitly without asking; an error is reported and gives false.
        saveActiveProjects();
        try
        {
            save(true);
            return true;
        }
        catch(IDEError e)
        {
            _ide.error(e);
        }
        return false;
    }


    /**
     * saves the state of the view in the project
     */
    void saveSettings(String name)
    {
        // With auto-load, the open workspace's path, or an empty string, is recorded so
        // restoreSettings can reopen it.
        saveRow();
        if (workspaceFile != null)
        {
            if (_ide.isAutoLoadEnabled())
                _ide.getProperties().putStringProperty("WorkspaceName", workspaceFile.getPath());
            saveActiveProjects();
        }
        else
        {
            if (_ide.isAutoLoadEnabled())
                _ide.getProperties().putStringProperty("WorkspaceName", "");
        }
        super.saveSettings(name+"Files");
    }

    /**
     * restores the state of the view in the project
     * and loads the workspace if autoLoadEnabled
     */
    void restoreSettings(String name)
    {
        super.restoreSettings(name+"Files");

        // Once init has run, only the view settings are restored; otherwise the last workspace is
        // reopened or an empty one is set up.
        if (skipRestore)
            return;

        String lastWorkspace = "";
        if (_ide.isAutoLoadEnabled())
            lastWorkspace = _ide.getProperties().getStringProperty("WorkspaceName");
        if (lastWorkspace.length() == 0)
        {
            try { noWorkspace(); } catch(IDEError idee) {}
        }
        else
            try
            {
            openWorkspace(new File(lastWorkspace));
            }
            catch(IDEError e)
            {
                _ide.error(e);
            }
    }

    String getName()
    {
        return workspaceFile == null ? _ide.getResource("StatusNoWorkspace") : workspaceName;
    }

    void printConfigName(PrintStream out, String config)
    {
        // Keeps only letters and digits, so the name is usable as a make target: "Debug 2" prints
        // as "Debug2".
        for (int i = 0; i < config.length(); i++)
        {
            char ch = config.charAt(i);
            if (Character.isLetterOrDigit(ch))
                out.print(ch);
        }
    }

    void printTarget(PrintStream out, String config, File makefile)
    {
        // Writes a target named after the configuration listing the .cod paths of its active
        // projects and always-build projects, then a "_files" target echoing the output file of
        // every project in their dependency trees. Entry projects are skipped. v holds relative
        // names, and always-build projects are appended by relative name to match.
        printConfigName(out, config);
        out.println(": \\");
        Vector v = getActiveProjects(config);
        for (int i = 0; i < projects.size(); i++)
        {
            WorkspaceProjectNode project = getProject(i);
            boolean alwaysBuild = project.isAlwaysBuild();
            if (alwaysBuild && !v.contains(project))
                v.addElement(project.getRelativeName());
        }
        for (int i = 0; i < projects.size(); i++)
        {
            WorkspaceProjectNode project = getProject(i);
            if (project.getEntryFor() != null)
                continue;
            if (v.contains(project.getRelativeName()) == true)
            {
                out.println("    " + Util.makeRelative(project.getCodFile(), makefile) + " \\");
            }
        }
        out.println();
        out.println();
        printConfigName(out, config);
        out.println("_files:");
        // generateDependencyTree fills hm with projects as keys; a HashMap's iteration order is
        // not fixed, so the echo lines have no set order.
        HashMap hm = new HashMap();
        for (int i = 0; i < projects.size(); i++)
        {
            WorkspaceProjectNode project = getProject(i);
            if (project.getEntryFor() != null)
                continue;
            if (v.contains(project.getRelativeName()) == true)
                project.generateDependencyTree(hm);
        }
        Iterator i = hm.keySet().iterator();
        while(i.hasNext())
        {
            WorkspaceProjectNode p = (WorkspaceProjectNode)i.next();
            out.println("\t@echo " + p.getCodFile().getParent() + File.separator + p.getOutputFileName());
        }
        out.println();
        out.println();
    }

    void writeDependencyFile() throws IDEError
    {
        if (workspaceFile == null)
            return;
        // Writes the .dep file beside the workspace: a generated-file header, then one line per
        // project making the workspace's .mak depend on that project's relative name.
        File makefile = new File(workspaceFile.getParent() + File.separator + workspaceName + ".dep");
        try
        {
            PrintStream out = new PrintStream(new FileOutputStream(makefile));
            out.println(Util.subst(_ide.getResource("InfoGenerated"), "#"));
            for (int i = 0; i < projects.size(); i++)
            {
                WorkspaceProjectNode project = getProject(i);
                out.println(workspaceName + ".mak:\t" + project.getRelativeName());
            }
            out.flush();
            out.close();
        }
        catch(IOException e)
        {
            _ide.error(new IDEError(e));
        }
    }

    void writeMakefile() throws IDEError
    {
        if (workspaceFile == null)
            return;

        // The makefile name puts the output directory and "_" before the workspace name: OutDir
        // "out" gives out_ws.mak for workspace ws, and an empty one gives ws.mak. An unwritable
        // makefile ends here with nothing written.
        String outDir = properties.getStringProperty("OutDir");
        if (outDir.length() > 0)
            outDir = outDir + "_";
        File makefile = new File(workspaceFile.getParent() + File.separator + outDir + workspaceName + ".mak");
        makefile = Util.getCanonicalFile(makefile);
        if (!_ide.ensureWritable(makefile)) return;
        // The workspace and projects are saved first, without dropping backups, so the files on
        // disk match what the makefile names.
        save(false);
        try
        {
            PrintStream out = new PrintStream(new FileOutputStream(makefile));
            out.println(Util.subst(_ide.getResource("InfoGenerated"), "#"));
           // Create the generate clause
            out.println("all: \\");
            // Targets follow in this order: all (skipping projects excluded from Build All), clean
            // with each project's clean rules and recipe, rebuild, one target per build
            // configuration, then each project's own rules. Entry projects are skipped in each.
            for (int i = 0; i < projects.size(); i++)
            {
                WorkspaceProjectNode project = getProject(i);
                if (project.getEntryFor() != null || project.isExcludeFromBuildAll())
                    continue;
                out.println("     " + Util.quoteIfSpaces(Util.makeRelative(project.getCodFile(), makefile)) + " \\");
            }
            out.println();
            out.println();
            out.println("clean:");
            for (int i = 0; i < projects.size(); i++)
            {
                WorkspaceProjectNode project = getProject(i);
                if (project.getEntryFor() != null)
                    continue;
                project.writeMakeCleanRules(out, makefile);
                project.writeMakeRecipe(out);
            }
            out.println();
            out.println("rebuild: clean all");
            out.println();

            // Generate the targets for the various build configs
            Vector v = getBuildConfigList();
            for (int i = 0; i < v.size(); i++)
            {
                printTarget(out, v.elementAt(i).toString(), makefile);
            }

            for (int i = 0; i < projects.size(); i++)
            {
                WorkspaceProjectNode project = getProject(i);
                if (project.getEntryFor() != null)
                    continue;
                project.writeMakefileRules(makefile, out);
            }
            out.println();
            out.flush();
            out.close();

            _ide.getBuildMessages().logWithWord("InfoGeneratedFile", makefile.getPath());
        }
        catch(IOException e)
        {
            _ide.error(new IDEError(e));
        }
    }

    /**
     * Follows the same naming and save steps as writeMakefile(), but writes a manifest.
     */
    void writeManifest() throws IDEError
    {
        if (workspaceFile == null) return;

        String outDir = properties.getStringProperty("OutDir");
        if (outDir.length() > 0) outDir = outDir + "_";
        File makefile = new File(workspaceFile.getParent() + File.separator + outDir + workspaceName + ".manifest");
        makefile = Util.getCanonicalFile(makefile);
        if (!_ide.ensureWritable(makefile)) return;
        save(false);
        try
        {
            PrintStream out = new PrintStream(new FileOutputStream(makefile));
            // The first line names the workspace file; then every project, entry projects
            // included, writes its files.
            out.println(workspaceFile.getName());
            for (int i = 0; i < projects.size(); i++)
            {
                WorkspaceProjectNode project = getProject(i);
                project.writeMakefileFiles(makefile, out);
            }
            out.println();
            out.flush();
            out.close();

            _ide.getBuildMessages().logWithWord("InfoGeneratedFile", makefile.getPath());

        }
        catch (IOException e)
        {
        _ide.error(new IDEError(e));
        }
    }

    void checkIfStale()
    {
        // skip while the tree is hidden
        if (!_tree.isVisible())
            return;

        // Polls for outside edits by comparing the workspace file and each project file with the
        // last time seen. New times are recorded before asking, so declining does not bring the
        // same question back. This local dirty only picks the wording used when a reload would
        // lose a workspace backup or a dirty project.
        Vector stale = new Vector();
        boolean dirty = false;

        if (workspaceFile == null)
            return;

        long lastModified = workspaceFile.lastModified();
        if (lastModified != workspaceTimestamp)
        {
            workspaceTimestamp = lastModified;
            stale.addElement(workspaceFile);
            if (backupMade)
                dirty = true;
        }

        for (int i = 0; i < projects.size(); i++)
        {
            WorkspaceProjectNode project = getProject(i);
            File projFile = project.getFile();
            lastModified = projFile.lastModified();
            if (project.getLastModified() != lastModified)
            {
                stale.addElement(projFile);
                if (project.getDirty())
                    dirty = true;
                project.setLastModified(lastModified);
            }
        }
        if (stale.size() == 0)
            return;
        String str = _ide.getResource(dirty ? "QuestionProjectModifiedAndDirty" : "QuestionProjectModified");
        for (int i = 0; i < stale.size(); i++)
            str +=  "\n" + stale.elementAt(i).toString();
        if (!_ide.askDefaultYes(str, null)) return;

        try
        {
            // A reload re-runs openWorkspace on the same file, which discards unsaved in-memory changes.
            openWorkspace(workspaceFile);
        }
        catch(IDEError e)
        {
            _ide.error(e);
        }
    }

    Vector getActiveProjects()
    {
        return getActiveProjects(_ide.getBuildConfiguration(workspaceName));
    }

    Vector getActiveProjects(String config)
    {
        // Private lists live in the IDE's properties under the workspace name, and others in the
        // workspace's properties under the configuration name; both hold relative project names.
        if (config.equals("Private"))
            return _ide.getProperties().getStringVectorProperty(workspaceName + "ActiveProjects");
        else
            return properties.getStringVectorProperty(config + "ActiveProjects");
    }

    void saveActiveProjects()
    {
        // Nothing is written until a configuration is loaded and buildConfigName is set.
        if (buildConfigName.length() != 0)
        {
            if (buildConfigName.equals("Private"))
                putRelativeNameVectorProperty(_ide.getProperties(), workspaceName + "ActiveProjects", activeProjects);
            else
                putRelativeNameVectorProperty(properties, buildConfigName + "ActiveProjects", activeProjects);
        }
    }

    void loadBuildConfig() throws IDEError
    {
        // The list is saved under the old configuration before switching, so changes made under it
        // are kept.
        saveActiveProjects();
        buildConfigName = _ide.getBuildConfiguration(workspaceName);
        loadActiveProjects();
    }

    void loadActiveProjects() throws IDEError
    {
        // Rebuilds the list from stored relative names, in project order. Entry projects are
        // skipped, and always-build projects join whether stored or not.
        Vector activeProjects = getActiveProjects();
        this.activeProjects.clear();
        for (int i = 0; i < projects.size(); i++)
        {
            WorkspaceProjectNode project = getProject(i);
            if (project.getEntryFor() != null) continue;
            if (project.isAlwaysBuild() || activeProjects.contains(project.getRelativeName()))
                this.activeProjects.add(project);
        }
        calculateClosedActiveSet();
        redraw();
    }

    Vector getBuildConfigList()
    {
        // With a workspace open, Private comes first, then the workspace's own configurations;
        // with no workspace the list is empty.
        Vector v = new Vector();
        if (workspaceFile == null) return v;
        v.addElement("Private");
        if (buildConfigs == null)
            return v;
        for (int i = 0; i < buildConfigs.size(); i++)
            v.addElement(buildConfigs.elementAt(i));
        return v;
    }

    void addBuildConfig(String name)
    {
        // Adding or removing a configuration marks the workspace dirty so save writes the list; a
        // name already present, or absent for removal, changes nothing.
        if (buildConfigs.contains(name))
            return;
        buildConfigs.addElement(name);
        setDirty();
    }

    void removeBuildConfig(String name)
    {
        if (!buildConfigs.contains(name))
            return;
        buildConfigs.remove(name);
        setDirty();
    }

    void setModel(MyTreeModel model)
    {
        // Every model replacement goes through here, so the superclass, _model and the browser use
        // the same model.
        super.setModel(model);
        _model = model;
        if (browser != null)
            browser.setFileTreeModel(model);
    }

    void updateOnTimer()
    {
        if(browser == null) return;
        statusLabel.setText(_ide.getResource(browser.isLoading() ? "WorkspaceLoading" : "WorkspaceFile"));
        statusBox.doLayout();
    }

    void expandFileNode(TreeNode node)
    {
        if (node instanceof WorkspaceFileNode)
            _tree.expandPath(getTreePath(node));
    }

    boolean isWorkspaceItemSelected()
    {
        // False when another view is selected or requireWorkspace throws; true for any of the four
        // workspace node kinds, and false for browser nodes.
        try {
            if (_ide.requireWorkspace().getSelectedContents() != this)
                return false;
        } catch (Throwable th) {
            return false;
        }

        TreeNode node = getSelectedNode();
        if (node == null)
            return false;
        if (node instanceof WorkspaceNode)
            return true;
        if (node instanceof WorkspaceProjectNode)
            return true;
        if (node instanceof WorkspaceDirectoryNode)
            return true;
        if (node instanceof WorkspaceFileNode)
            return true;
        return false;
    }

    /**
     * Returns the output path with ".cod" appended of each project that buildProjects(all)
     * deploys, or with selected, of the selected project and the projects it depends on.
     */
    String[] getSignableFiles(boolean all, boolean selected) {
        Vector fileList = new Vector();
        WorkspaceProjectNode chosen = getSelectedProject();
        for (int i=0; i<projects.size(); ++i) {
            WorkspaceProjectNode project = getProject(i);
            // With selected and no project selected, the result is empty. Example: a selected A
            // depending on B gives A's and B's output bases with ".cod", in project order.
            if (selected ? chosen != null && (project == chosen || chosen.dependsOn(project))
                    : isDeployed(project, all))
                fileList.addElement(project.getOutputBase() + ".cod");
        }
        String[] array = new String[fileList.size()];
        return (String[])fileList.toArray(array);
    }

    // The names IDE and Debugger call this workspace's jobs by.
    boolean hasFiles() { return isOpen(); }
    boolean hasWorkspace() { return isOpen(); }
    String getTitlePrefix() { return getName(); }
    Vector getProjectList() { return getProjects(); }
    String getDisplayNameOf(Object o) { return getProjectName(o); }
    Vector getConfigurations() { return getBuildConfigList(); }
    boolean isModified() { return needsSave(); }
    void saveWorkspace(boolean explicit) throws IDEError { save(explicit); }
    void saveChanges() { saveNoPrompt(); }
    void refreshFromDisk() { checkIfStale(); }
    void openSelection() throws IDEError { toggleView(); }
    void addFile() throws IDEError { addItem(); }
    void addNewProject() throws IDEError { newProject(); }
    void addExistingProject() throws IDEError { addProject(); }
    WorkspaceProjectNode createProject(File f, int type) throws IDEError { return addNewProjectNode(f, type); }
    void addJavaFile(File f, String packageName, String className) { addJavaTemplate(f, packageName, className); }
    void closeWorkspace() throws IDEError { noWorkspace(); }
    boolean canSave(boolean multiSave) { return prepareForClosing(multiSave); }
    /**
     * Rebuild cleans before building: rebuildAll cleans every project, rebuildSelected only the
     * active ones.
     */
    void rebuildAll() throws IDEError { cleanAll(); buildAll(); }
    void rebuildSelected() throws IDEError { cleanActiveProjects(); buildSelected(); }
    void updateAll() throws IDEError { buildAll(); }

    /** Drops the file of a new project that was not completed. */
    void deleteProject(WorkspaceProjectNode project) { project.getFile().delete(); }

    /** Puts the workspace and project files back as they were loaded, and loads them again. */
    void revertChanges() throws IDEError
    {
        // Backups go back first, so the reload reads the restored files.
        restoreFromBackups();
        openWorkspace(workspaceFile);
    }

    /** Shows the options of the workspace itself, whatever is selected. */
    void showProperties()
    {
        WorkspaceOptionsDialog opts = new WorkspaceOptionsDialog((WorkspaceNode)rootNode, _ide, this);
        opts.showCentered();
    }

    void reloadConfiguration()
    {
        // Saves the current configuration's active list and loads the one the IDE now names; an
        // error is reported rather than thrown.
        try
        {
            loadBuildConfig();
        }
        catch (IDEError e)
        {
            _ide.reportError(e);
        }
    }

    void toggleView() throws IDEError {
        // File nodes open as on a double click; any other node goes to the workspace's
        // transferNode along with this view.
        TreeNode selectedNode = getSelectedNode();
        if (selectedNode == null)
            return;

        if (selectedNode instanceof WorkspaceFileNode)
            doubleClick();
        else
        {
            _ide.requireWorkspace().transferNode(this, selectedNode);
        }
    }
 }
