package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ConcurrentModificationException;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeMap;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Abstracts the notion of a ResourceFile together with its
 * visual representation of a table, and GUI mechanisms.
 *
 */
class ResourceEditorContents extends TabbedContents
{
    private IDEResourceBundle bundle;

    private static final String INTRO_TAB_KEY = "LanguageResourceIntroTab";

    private static final String PACKAGE_PREFIX = "package ";
    
    static final String HEADER_MARKER = "!!HEADER!!";

    protected IDE ide;
    protected Container frame;
    protected JTabbedPane tabbedPane;
    protected Vector contents;

    private String editorName;

    private String bundleName;

    /**
     * Static, so one saved object is shared by every resource editor instance. collectLinesAtRow
     * fills it with a table keyed by tab name, or null when no writable tab had a line.
     */
    static Object savedObject;

    /**
     * Remembered dialog location.
     */
    private Point location;

    /** Last cursor row. */
    private int lastRow;
    /** Last cursor column. */
    private int lastCol;

    private JButton resourceOptionButton = null;
    private JButton markAllButton = null;
    private JButton validateButton = null;
    private JButton updateButton = null;

    private JPanel toolBarPanel = null;

    /**
     * Re-entrance guard for refreshFiles. The finally block always resets it, including on the
     * early returns.
     */
    private boolean refreshing;
    /**
     * Set by flushFiles so a second flush is ignored. activated() resets it when the editor is shown
     * again.
     */
    private boolean cleaning = false;
    private boolean sortEnabled = true;

    /**
     * Resource file count from the last compile or check. Zero means nothing has been recorded
     * yet, so checkFileCountChanged makes no comparison.
     */
    private int lastFileCount;

    /**
     * Collection of ResourceFile objects.
     */
    private Vector resourceFiles = new Vector();

    public void finalize() throws Throwable
    {
        super.finalize();
    }

    /**
     * Public CTOR
     *
     * @param frame the main IDE frame.
     * @param ide the main IDE instance.
     */
    public ResourceEditorContents(Container frame, IDE ide)
    {
        super(frame, ide);

        this.ide = ide;
        // the tab pane and tab contents of TabbedContents, under the names this class uses
        this.tabbedPane = _tabbedPane;
        this.contents = _contents;
        this.createToolbar(ide);

        this.frame = frame;

        // Add the LanguageResourceIntroTab tab.
        super.addTab(INTRO_TAB_KEY,
            new PlaceholderContents(this, frame, ide));
    }

    /**
     * @return the bundle being edited.
     */
    IDEResourceBundle getBundle()
    {
        return this.bundle;
    }

    /**
     * An access method to retrieve the resource files.
     *
     * @return a vector of ResourceFile's
     */
    Vector getResourceFiles()
    {
        return this.resourceFiles;
    }

    /**
     * Pushes the column to every ResourceContents tab and skips other tab types. It then reloads
     * so the new order shows.
     */
    void setSortColumn(int column)
    {
        Vector v = this.contents;
        int size = v.size();
        WindowContents wc = null;
        ResourceContents rc = null;
        for (int i = 0; i < size; i++)
        {
            wc = (WindowContents) v.elementAt(i);
            if (wc instanceof ResourceContents)
            {
                rc = (ResourceContents) wc;
                rc.setSortColumn(column);
            }
        }
        this.update();
    }

    boolean isSortEnabled()
    {
        return this.sortEnabled;
    }

    void setSortEnabled(boolean canSort)
    {
        this.sortEnabled = canSort;
    }

    /**
     * This method uses the given message
     * bundle and tries to load it into the editor.
     *
     * @param bundle to attempt to load into the editor.
     * @exception IDEError thrown if there are compile
     *                     errors in the bundle.
     */
    void loadBundle(IDEResourceBundle bundle) throws IDEError
    {
        // The bundle must be set before reloadBundle runs, because compileBundle and refreshTabs
        // both read this.bundle.
        this.bundle = bundle;
        this.bundleName = bundle.getPath();

        // The bundle is compiled first so resourceFiles is filled. refreshFiles then checks those
        // files for external changes.
        this.reloadBundle();
        this.refreshFiles();
    }

    /**
     * Create the toolbar to be displayed according to whether we
     * are in user or translator mode.
     */
    private void createToolbar(IDE ide)
    {
        // Set up the options button.
        this.resourceOptionButton = ide.createButton("ResourceOption");
        this.resourceOptionButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                WindowContents wc = getSelectedContents();
                // Options only apply to a resource tab. The placeholder or intro tab gets no
                // panel.
                if (!(wc instanceof ResourceContents))
                {
                    return;
                }

                ResourceOptionsPanel optionsPanel =
                    new ResourceOptionsPanel(
                        ResourceEditorContents.this, ide, true);
                optionsPanel.showPanel();
            }
        });

        // Set up the "mark all" button.
        this.markAllButton = ide.createButton("ResourceMarkAll");
        this.markAllButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (ide.confirmYes("QuestionUpdateAllVersionHashes"))
                {
                    getSelectedResourceContents().updateAllVersions();
                }
            }
        });

        // Set up the "Validate Keys" button.
        this.validateButton = ide.createButton("ResourceValidate");
        this.validateButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (ide.confirmYes("QuestionValidateResourceKeys"))
                {
                    validateKeys();
                }
            }
        });

        // Set up the "Update Keys" button.
        this.updateButton = ide.createButton("ResourceUpdate");
        this.updateButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent e)
            {
                if (ide.confirmYes("QuestionUpdateResourceKeys"))
                {
                    updateResources();
                }
            }
        });

        FlowLayout flow = new FlowLayout(FlowLayout.LEFT);
        flow.setHgap(0);
        flow.setVgap(0);
        JPanel bar = new JPanel(flow);

        JToolBar toolbar = new JToolBar(SwingConstants.HORIZONTAL);
        toolbar.setFloatable(false);
        toolbar.add(this.resourceOptionButton);

        // Check the translator mode property and add the
        // appropriate button.
        if (this.isTranslatorMode())
        {
            toolbar.add(this.markAllButton);
        }
        else
        {
            toolbar.add(this.validateButton);
        }

        // Add the toolbar to the panel.
        bar.add(toolbar);

        // Grab a reference to the panel for future reference.
        this.toolBarPanel = bar;

        // Add the panel to the contents layout.
        this.panel.add(bar, BorderLayout.NORTH);
    }

    /**
     * Updates the selected resource file from the bundle's
     * original-locale file. Does nothing if the selected file
     * can't be made writable.
     */
    void updateResources()
    {
        // Nothing is updated unless the selected file is writable, or can be made writable.
        ResourceFile file = getSelectedResourceContents().getResourceFile();
        if (!ensureWritable(file))
        {
            return;
        }

        ResourceFile bundleFile = null;
        if (this.bundle != null)
        {
            bundleFile = this.bundle.getOriginalLocaleFile();
        }
        // With no bundle, or a bundle without an original-locale file, there is no source to
        // update from.
        if (bundleFile == null)
        {
            return;
        }

        // Then update the resource file.
        this.ide.updateResourceFile(file, bundleFile);
        // Marked modified so the save pass picks the file up. The view is then refreshed to show
        // the merged keys.
        file.setModified(true);
        this.getSelectedResourceContents().refreshView();
    }

    /**
     * Checks the use of the bundle's keys across the workspace.
     */
    void validateKeys()
    {
        // A null key means every key of the bundle is checked across all workspace projects, not
        // just one key.
        findResources(null);
    }

    /**
     * Convenience method that calls searchResources
     * without searching comments.
     * @param key the key to look for, or null for all keys
     */
    void findResources(String key)
    {
        searchResources(key, false);
    }

    /**
     * Search across all code for use of the specified resource.
     *
     * @param key
     * @param searchIncludesComments if true, comments are searched as well
     */
    void searchResources(String key, boolean searchIncludesComments)
    {
        WorkspaceFilesContents wfc = WorkspaceContents.getFilesContents();
        Vector projectList = wfc.getProjects();

        // The finder reads bundle.getHeaderFile() in its constructor, so a bundle must already be
        // loaded.
        ResourceFinder finder = new ResourceFinder(wfc, projectList, searchIncludesComments);
        finder.setSearchKey(key);
        try
        {
            new Progress(
                this.ide,
                Util.format1(
                    this.ide.getString("ResourceFinderTitle"), finder.getSearchTitle()),
                finder,
                true).execute();
        }
        catch (IDEError ide)
        {
            this.ide.reportError(ide);
        }
    }

    /**
     * Looks across all code for use of the specified resource.
     */
    class ResourceFinder implements ProgressRunnable
    {
        boolean cancelled;
        Vector projects;
        WorkspaceFilesContents filesContents;
        String searchTitle;
        String searchKey;
        ResourceExaminer examiner;
        Vector results;
        OutputMessages output;
        boolean includeComments;

        /** Searches without comments. */
        ResourceFinder(WorkspaceFilesContents wfc, Vector projectList)
        {
            this(wfc, projectList, false);
        }

        /**
         * Larger constructor.
         * @param searchIncludesComments if true, comments are searched as well
         */
        ResourceFinder(WorkspaceFilesContents wfc, Vector projectList, boolean searchIncludesComments)
        {
            super();
            this.filesContents = wfc;
            this.projects = projectList;
            // The search title is the bundle name taken from the header file. Results and messages
            // are reported under it.
            ResourceFile rrhFile = bundle.getHeaderFile();
            this.examiner = new ResourceExaminer(ide);
            this.searchTitle = this.examiner.getBaseName(rrhFile);
            this.includeComments = searchIncludesComments;
        }

        void setSearchKey(String key)
        {
            this.searchKey = key;
        }

        public void run(Progress progress) throws IDEError
        {
            boolean strictSearching =
                ide.getPreferences().getFlag("GeneralPropertiesCheckStrictSearchingMode");

            // A single-key search takes this short path. It never prepares the output pad or fills
            // results.
            if (this.searchKey != null)
            {
                // A single step is reported with no known total.
                progress.setProgress(1, -1);
                if (strictSearching)
                {
                    // In strict mode the key is qualified with the bundle name, so only references
                    // to this bundle's key match.
                    this.searchKey =
                        ResourceExaminer.resourceKey(this.searchTitle, this.searchKey);
                }
                this.examiner.searchForKeyWithComments(this.searchKey, this.includeComments);
                progress.finish();
                return;
            }

            this.prepareOutput();

            int size = this.projects.size();
            WorkspaceProjectNode pn = null;
            for (int i = 0; i < size; i++)
            {
                pn = (WorkspaceProjectNode) this.projects.elementAt(i);
                // stop() only sets this flag. Cancellation therefore takes effect between
                // projects, never in the middle of a project. The partial results are still
                // collected and reported.
                if (this.cancelled)
                {
                    break;
                }
                // Progress is reported as project index out of project count, before each project
                // is examined. For 4 projects it shows 0, 1, 2 and 3 of 4.
                progress.setProgress(i, size);
                this.examiner.searchBundleKeysWithComments(
                    this.filesContents, pn, this.searchTitle, strictSearching,
                    this.includeComments);
            }
            // complete() is called before collectKeys so the examiner has finished with every
            // project before keys are gathered.
            this.examiner.complete();
            this.results = this.examiner.getUnusedKeys(this.searchTitle);

            this.reportResults();
            progress.finish();
        }

        public void stop()
        {
            this.cancelled = true;
        }

        Vector getResults()
        {
            return this.results;
        }

        String getSearchTitle()
        {
            return this.searchTitle;
        }

        /**
         * Show the results in the output panel.
         */
        void reportResults()
        {
            int size = this.results.size();
            String searchStr = null;

            // An empty result means every key is in use, and a single message says so.
            if (size < 1)
            {
                this.output.addLine(
                    Util.format1(
                        ide.getString("ResourceFindAllInUse"), this.searchTitle));
                return;
            }
            this.output.addLine(
                Util.format1(
                    ide.getString("ResourceFindBundle"), this.searchTitle));

            // sort the results
            Util.sortVector(this.results);

            for (int i = 0; i < size; i++)
            {
                searchStr = (String) this.results.elementAt(i);
                // Null entries are skipped, and so are these two keys, so they are never listed in
                // the report.
                if (searchStr != null &&
                    !searchStr.equals("APPLICATION_DESCRIPTION") &&
                    !searchStr.equals("APPLICATION_TITLE"))
                {
                    this.output.addLine((String) this.results.elementAt(i));
                }
            }
        }

        /**
         * Brings up the output pad with the default handler.
         */
        public void prepareOutput()
        {
            int index = ide.getOutputIndex();
            // Only output panes 2 to 4 are accepted. Any other current index falls back to 2.
            if (index < 2 || index > 4)
            {
                index = 2;
            }
            
            this.output = ide.getOutput(index);

            // A final copy is needed so the anonymous Runnable can capture the index.
            final int fi = index;
            try
            {
                // Runs on the Swing event thread and blocks the progress thread until the pane is
                // shown and activated. Messages therefore go to a visible, active output.
                SwingUtilities.invokeAndWait(new Runnable()
                {
                    public void run()
                    {
                        ide.getWindowManager().showContents("Output");
                        ide.setOutputIndex(fi);

                        output.refreshOutputContents();
                    }
                });
            }
            catch (Throwable oops)
            {
                // A failure while showing the output is reported, and the search still goes on.
                Util.reportException(oops);
            }
        }
    }

    /**
     * Rebuild the toolbar.  This is called when changes
     * are made to options which can modify the display
     * of the toolbar.
     */
    void rebuildToolbar()
    {
        // Remove the existing toolbar.
        this.panel.remove(this.toolBarPanel);

        // Rebuild the toolbar.
        this.createToolbar(this.ide);

        // Refresh the container.
        this.frame.doLayout();
        this.frame.validate();

        // Make the tab change visible.
        this.refreshTabs(false);
    }

    /**
     * Attempts to make the given file writable w/o
     * forcing the user to explicitly perform a change.
     *
     * @param rFile is the file to make writable
     * @return true if the file is writable after the call.
     */
    static boolean ensureWritable(ResourceFile rFile)
    {
        // Sanity check...
        if (rFile == null)
        {
            return false; // Can't operate.
        }

        // Status is refreshed before it is read, so a change made outside the editor is seen.
        rFile.refreshStatus();

        if (rFile.isWritable())
        {
            return true; // Not truly read-only.
        }

        // If we're trying to change a read-only file, change it.
        rFile.makeWritable();

        // makeWritable's effect is only trusted after a fresh status read. The return value
        // reflects that re-read state.
        rFile.refreshStatus();
        return rFile.isWritable();
    }

    /**
     * Check the current translation mode in the preferences.
     *
     * @return true if we are in translator mode.
     */
    boolean isTranslatorMode()
    {
        return this.ide.getPreferences().getBooleanOrDefault(
            "GeneralPropertiesCheckTranslatorMode", false);
    }

    /**
     * Returns the remembered dialog location.
     */
    Point getLocation()
    {
        return this.location;
    }

    /**
     * Set locally remembered location of dialog
     *
     * @param p Dialog location to remember
     */
    void setLocation(Point p)
    {
        this.location = p;
    }

    boolean updatingCursor = false;

    /**
     * Call from the editor panel: save last cursor position.
     */
    void rememberCursor(ResourceContents rc, int row, int col)
    {
        // Negative row or column values are ignored, so the remembered position only ever holds
        // non-negative values.
        if (row < 0 || col < 0)
        {
            return;
        }
        
        ResourceContents selected = this.getSelectedResourceContents();
        if (rc == null ||
            selected == null ||
            !rc.equals(selected))
        {
            // Only the selected tab's cursor is remembered.
            return;
        }

        // Re-entrance guard around the two assignments. The flag is set and cleared on the same
        // thread in the same call.
        if (this.updatingCursor)
        {
            return;
        }

        this.updatingCursor = true;
        this.lastRow = row;
        this.lastCol = col;
        this.updatingCursor = false;
    }

    /**
     * @return the last remembered cursor row.
     */
    int getLastRow()
    {
        return this.lastRow;
    }

    /**
     * @return the last remembered cursor column.
     */
    int getLastCol()
    {
        return this.lastCol;
    }

    /**
     * Bring up the resource editor tab for the given file.
     */
    void selectTabForFile(File file)
    {
        this.selectTab(tabNameForFile(this.ide, file));
    }

    /**
     * Select the given tab.
     */
    void selectTab(String tabName)
    {
        if (tabName == null)
        {
            return;
        }

        int index = this.tabbedPane.indexOfTab(tabName);
        if (index == -1)
        {
            return;
        }
        this.tabbedPane.setSelectedIndex(index);
    }

    Object getSavedObject()
    {
        return savedObject;
    }

    /**
     * Set the saved object.
     *
     * @param o
     */
    void setSavedObject(Object o)
    {
        savedObject = o;
    }

    /**
     * Checks the modified indicator of the ResourceBundle.
     *
     * @return true if modified, false otherwise
     */
    boolean isBundleModified()
    {
        if (this.bundle == null)
        {
            return false;
        }

        return this.bundle.isModified();
    }

    /**
     * Update the title bar based on which editor tab is selected.
     */
    void updateTitle()
    {
        ResourceContents rc = this.getSelectedResourceContents();
        if (rc == null)
        {
            return;
        }

        ResourceFile rf = rc.getResourceFile();
        if (rf == null)
        {
            return;
        }

        String fileName = rf.getFileName();
        String changed = (rf.isModified()) ? this.ide.getString("TitleModifiedIndicator") : "";
        if (!ResourceContents.isWritable(rf))
        {
            changed = this.ide.getString("TitleReadOnlyIndicator");
        }

        String title = Util.format2(
                this.ide.getString("TitleResourceEditor"), fileName, changed);

        this.ide.getWindowManager().setBaseTitle(title);
        this.ide.getWindowManager().setContentsTitle(this, title);
    }

    /**
     * Set the editor name.
     */
    void setEditorName(String name)
    {
        if (name == null)
        {
            return;
        }
        this.editorName = name;

        this.updateTitle();
    }

    /**
     * Return the bundle name.
     */
    String getBundleName()
    {
        return this.bundleName;
    }

    /**
     * Called when this contents is displayed.
     */
    void activated()
    {
        super.activated();
        
        this.updateTitle();

        // Reset the cleaning flag.
        this.cleaning = false;
    }

    /**
     * The title names the file of the tab selected (TabbedContents.stateChanged).
     */
    void tabSelected(int index)
    {
        this.updateTitle();
    }

    /**
     * Return a reference to the currently selected WindowContents.
     * If the selection is out of range, a
     * PlaceholderContents instance is returned, never null.
     *
     * @return a WindowContents instance.
     */
    protected WindowContents getSelectedContents()
    {
        // Never returns null. When nothing is selected, a fresh placeholder is returned, so
        // callers must not compare it by identity.
        int selected = this.tabbedPane.getSelectedIndex();
        int numContents = this.contents.size();
        if (selected < 0 || // Nothing selected
            selected > numContents)
        {
            return new PlaceholderContents(this, this.frame, this.ide);
        }
        else
        {
            return (WindowContents)
                this.contents.elementAt(this.tabbedPane.getSelectedIndex());
        }
    }

    /**
     * Return a reference to the currently selected ResourceContents,
     * so that we can get at the ResourceFile references inside.
     *
     * @return the selected ResourceContents, or null.
     */
    ResourceContents getSelectedResourceContents()
    {
        WindowContents wc = this.getSelectedContents();
        // Placeholder or intro tabs yield null, so callers must handle null.
        if (!(wc instanceof ResourceContents))
        {
            return null;
        }

        return (ResourceContents) wc;
    }

    /**
     * This method iterates through the ResourceContents of the
     * resource files and applies their colors.
     * @exception IDEError if the contents ever failed.
     */
    void reloadAll() throws IDEError
    {
        Vector rcList = collectResourceContents();
        int size = rcList.size();
        for (int i = 0; i < size; i++)
        {
            ((ResourceContents) rcList.elementAt(i)).applyColors();
        }
    }

    /**
     * This method iterates through the vector of contents to find the
     * ResourceContents.
     * @return a vector of ResourceContents
     */
    Vector collectResourceContents()
    {
        // Walks resourceFiles rather than the tabs, so the result follows file order. Files
        // without an open tab are left out.
        int size = this.resourceFiles.size();
        Vector rcList = new Vector(size);
        String tabName = null;
        ResourceContents rc = null;
        for (int i = 0; i < size; i++)
        {
            tabName = tabNameFor(
                this.ide, (ResourceFile) this.resourceFiles.elementAt(i));

            // Find the ResourceContents associated with this tab.
            rc = this.findResourceContents(tabName);
            if (rc != null)
            {
                rcList.add(rc);
            }
        }

        return rcList;
    }

    /**
     * Empty contents used as a placeholder tab.
     */
    static class PlaceholderContents extends WindowContents
    {
        private final ResourceEditorContents owner;

        /**
         * @param owner the owning resource editor.
         * @param frame the main application frame.
         * @param ide the main IDE instance.
         */
        PlaceholderContents(ResourceEditorContents owner, Container frame, IDE ide)
        {
            super(frame, ide);
            this.owner = owner;
        }

        /**
         * Nothing to do when shown.
         */
        void onShow()
        {
            // No-op.
        }
    }

// BEGIN Resource-editor specific extensions to support tab removal:

    /**
     * Overriden to use our own alternative.
     */
    protected void addTab(String name, WindowContents wc)
    {
        // Adds to contents and tabbedPane together, keeping the rule that tab index i shows
        // contents element i. removeTab and findResourceContents depend on that rule.
        this.contents.add(wc);
        this.tabbedPane.add(name, wc.getPanel());

        // Check state after adding.
        this.checkTabCount();
    }

    /**
     * Check that tab count and contents vectors are in sync.
     * Note that in some temporary states (between adding/removing and vector
     * addition/removeal, they may not be in sync, so this method should
     * only be called after updates to both vectors.
     */
    void checkTabCount()
    {
        // Only reports a mismatch and never repairs it. Call it only after both collections have
        // been updated.
        if (this.tabbedPane.getTabCount() != this.contents.size())
        {
            String errMsg = "Error: Tabbed pane != contents size:" +
                this.tabbedPane.getTabCount() + "!=" + this.contents.size();
            Util.reportException(new Exception(errMsg));
        }
    }

    /**
     * Rebuilds all tabs from the sorted map, root tab first.
     */
    protected void rebuildTabs(java.util.TreeMap sortedTabs)
    {
        if (sortedTabs == null)
        {
            return;
        }
        
        String tabName = null;
        ResourceContents rc = null;

        // Save the selected tab title in a safe place.
        int selected = this.tabbedPane.getSelectedIndex();
        String tabTitle = null;
        // Only a non-zero selection is remembered. If the first tab was selected, the rebuild
        // leaves the selection wherever selectTabAt and addTab put it.
        if (selected > 0)
        {
            tabTitle = this.tabbedPane.getTitleAt(selected);
        }

        // Selection state is saved through selectTabAt before every tab and content is dropped.
        this.selectTabAt(0);
        this.tabbedPane.removeAll();
        this.contents.clear();

        int tabs = sortedTabs.size();

        // Re-add the root item first
        String rootTab = this.ide.getString("ResourceEditorContentsTabRoot");
        // The root tab is removed from the caller's map so it is added first and not added again
        // by the loop. The map passed in loses that entry.
        rc = (ResourceContents) sortedTabs.remove(rootTab);
        if (rc != null)
        {
            this.addTab(rootTab, rc);
        }

        // Add any remaining tabs
        Iterator iter = sortedTabs.keySet().iterator();
        // The remaining tabs follow TreeMap key order, so they appear sorted by tab name.
        while (iter.hasNext())
        {
            tabName = (String) iter.next();
            rc = (ResourceContents) sortedTabs.get(tabName);
            this.addTab(tabName, rc);
        }

        // Select the previous tab title.
        if (tabTitle != null)
        {
            // The old selection is found again by title, because indexes change after the rebuild.
            int index = this.tabbedPane.indexOfTab(tabTitle);
            if (index != -1)
            {
                this.selectTabAt(index);
            }
        }
    }

// END

    /**
     * Specialized method that activates the tab at the specified index
     * and performs general updates for house-keeping.
     */
    void selectTabAt(int index)
    {
        String name = this.ide.getWindowManager().getFrameName((Object) this);
        // State is saved and restored under the editor's stack name before the range check, so
        // this happens even for an out-of-range index.
        this.saveState(name);
        this.restoreState(name);
        this.update();
        int tabs = this.tabbedPane.getTabCount();
        // An out-of-range index leaves the selection as restoreState set it.
        if (index > tabs - 1 || index < 0)
        {
            return;
        }

        // Set the *expected* index
        this.tabbedPane.setSelectedIndex(index);

        // The "currently selected" contents now has a chance to
        // be marked as such:
        ResourceContents rc = this.getSelectedResourceContents();
        if (rc == null)
        {
            return;
        }

        if (this.isSortEnabled())
        {
            String rcName = this.ide.getWindowManager().getFrameName((Object) rc);
            // The sort column is stored in preferences per ResourceContents name, so each tab
            // keeps its own sort.
            int col = this.ide.getPreferences().getInt(rcName + "ResourceEditorSortColumn");
            rc.setSortColumn(col);
        }
        this.updateTitle();
        rc.refresh();
    }

    void restoreState(String name)
    {
        for (int i = 0; i < this.contents.size(); i++)
        {
            ((WindowContents) this.contents.elementAt(i)).restoreState(name);
        }
        
        // The stored selection is only applied when it is below the tab count.
        int index = this.ide.getPreferences().getInt(name + "Selection");
        if (index < this.tabbedPane.getTabCount())
        {
            this.tabbedPane.setSelectedIndex(index);
        }
    }

    /**
     * Check all files and compiled resource files and save as necessary.
     * Users are asked before each save.
     *
     * @return true if all files were saved.
     */
    boolean canSave(boolean multiSave)
    {
        return this.save(true, multiSave);
    }

    /**
     * Check all files and compiled resource files and save as necessary.
     * Users are not asked before saving (implied Yes).
     *
     * @return true if all files were saved.
     */
    boolean saveQuietly(boolean explicitSave)
    {
        return this.save(false, explicitSave);
    }

    /**
     * Do save operations.
     *
     * @return true if all files were saved.
     */
    boolean save(boolean doPrompt, boolean explicit)
    {
        // Errors are collected rather than thrown, so one failed file does not stop the remaining
        // files from being saved.
        Vector saveErrors = new Vector();
        boolean retVal = true;

        // Always save the bundle (rrh) file first:
        ResourceFile rrhFile = this.bundle.getHeaderFile();

        // Now save any resource files
        Vector rFiles = (Vector) this.getResourceFiles().clone();
        rFiles.insertElementAt(rrhFile, 0);

        // Check if we need to save the current editor first:
        if (explicit)
        {
            // For an explicit save the cell being edited is committed first, so its value is part
            // of what gets saved.
            this.saveCurrentContents();
        }

        ResourceFile rFile = null;
        int size = rFiles.size();
        for (int i = 0; i < size; i++)
        {
            rFile = (ResourceFile) rFiles.elementAt(i);
            // Missing, unloaded, invalid or unmodified files are skipped, so a clean bundle writes
            // nothing.
            if (rFile == null ||
                !rFile.isLoaded() ||
                !rFile.isValid() ||
                !rFile.isModified())
            {
                continue; // Nothing to save.
            }

            try
            {
                if (doPrompt)
                {
                    // A declined or failed prompt makes the whole call return false. The remaining
                    // files are still processed.
                    if (rFile.saveWithPrompt(explicit))
                    {
                        rFile.setActive(false);
                        rFile.setModified(false);
                        this.saveCurrentContents();
                    }
                    else
                    {
                        retVal = false;
                    }
                }
                else
                {
                    rFile.save(explicit);
                }

                // Ensure we've switched the dirty bit appropriately
                if (explicit && retVal)
                {
                    rFile.setModified(false);
                }
            }
            catch (IDEError e)
            {
                saveErrors.add(e);
            }
        }
        // The title's modified mark follows the files just saved.
        this.updateTitle();

        // Finally, if save errors occurred, we'll
        // tell the user:
        size = saveErrors.size();
        // Every error is reported only after all files have been tried.
        for (int i = 0; i < size; i++)
        {
            this.ide.reportError((IDEError) saveErrors.elementAt(i));
        }

        return retVal;
    }

    /**
     * Stops the editor of the currently selected tab and
     * saves the value.
     */
    void saveCurrentContents()
    {
        ResourceContents rc = this.getSelectedResourceContents();
        if (rc == null)
        {
            return;
        }
        rc.stopEditing();
    }

    /**
     * Checks to see if the resource files have
     * been modified externally.
     *
     * @exception IDEError
     */
    void refreshFiles() throws IDEError
    {
        // Break re-entrance...
        if (this.refreshing)
        {
            return;
        }

        try
        {
            this.refreshing = true;

            Vector modifiedReferences = new Vector();
            ResourceFile rFile = null;

            // Refresh the bundle file resource file first:
            ResourceFile rrhFile = this.bundle.getHeaderFile();

            // Now also process any resource files
            Vector rFiles = (Vector) this.getResourceFiles().clone();
            rFiles.insertElementAt(rrhFile, 0);

            int size = rFiles.size();
            for (int i = 0; i < size; i++)
            {
                rFile = (ResourceFile) rFiles.elementAt(i);
                if (rFile == null)
                {
                    continue;
                }

                if (rFile.isStale())
                {
                    // First update file internals:
                    rFile.reload();

                    // Then update the tables:
                    this.refreshTabsFor(rFile);

                    // The stale flag is cleared only for a file that is still valid. An invalid
                    // file closes the editor, and the remaining files are not checked.
                    if (rFile.isValid())
                    {
                        rFile.clearStale();
                    }
                    else
                    {
                        // The file is no longer valid: close the editor.
                        this.flushFiles();
                        return;
                    }
                }

                // Now check whether the file is now read-only.
                if (rFile.isReadOnlyChanged())
                {
                    // Clear out the readonly flag...
                    rFile.setReadOnlyChanged(false);

                    // Now, we'll be nice and re-open the bundle file:
                    this.openBundleFile();
                    return;
                }
            }

            this.refreshTabs(false);
            // Runs after refreshTabs. A changed file count reopens the bundle.
            this.checkFileCountChanged();
        }
        catch (ConcurrentModificationException cme)
        {
            // Concurrent changes to the vectors are shown to the user instead of being thrown. The
            // finally block still clears the guard.
            this.ide.showMessage(cme.toString());
        }
        finally
        {
            this.refreshing = false;
        }
    }

    /**
     * Removes this editor from the IDE and flushes the
     * bundle's files.
     *
     */
    void flushFiles()
    {
        if (this.cleaning)
        {
            return;
        }

        // Set before the editor is removed, so calls that removeContents triggers do not flush a
        // second time.
        this.cleaning = true;
        // Remove the tab of the editor.
        this.ide.getWindowManager().requestClose(this);

        ResourceFile rFile = null;

        // Flush the Resource header file (.rrh)
        ResourceFile rrhFile = this.bundle.getHeaderFile();
        // Assumes a loaded bundle with a header file. Only the .rrc files in resourceFiles are
        // flushed after it.
        rrhFile.flush();

        // Also process any resource files (.rrc)
        Vector rrcFiles = this.getResourceFiles();
        int count = rrcFiles.size();
        for (int i = 0; i < count; i++)
        {
            rFile = (ResourceFile) rrcFiles.elementAt(i);
            rFile.flush();
        }
    }

    /**
     * Override to make the title go away.
     */
    void closing()
    {
        // The frame title is cleared so it does not keep showing this bundle's file after the
        // editor closes.
        this.ide.getWindowManager().setBaseTitle(this.ide.getFrameTitle());
        super.closing();
    }

    /**
     * Compiles the bundle into its resource files and
     * rebuilds the tabs.
     *
     * @exception IDEError
     */
    private void reloadBundle() throws IDEError
    {
        ResourceFile rrhFile = null;

        // Recompile the strings:
        this.getResourceFiles().clear();
        rrhFile = IDEResourceCompiler.compileBundle(
            this.ide, this.bundle, this.getResourceFiles());

        // The count is recorded right after compiling, so the next checkFileCountChanged compares
        // against this compile.
        this.recordFileCount();
        this.refreshTabs(true);

        // Reselect the current tab, or the first one.
        int index = this.tabbedPane.getSelectedIndex();
        // A selection left from before is reused. With no selection (-1), the first tab is
        // selected.
        if (index <= this.tabbedPane.getTabCount() && index >= 0)
        {
            this.selectTabAt(index);
        }
        else
        {
            this.selectTabAt(0);
        }
    }

    /**
     * This method opens up the IDE to start editing
     * the bundle again.
     */
    private void openBundleFile()
    {
        // Last option is to flush the file and open a new one:
        try
        {
            // Flush contents, close down.
            this.flushFiles();
            // Everything is flushed and closed before openFile, so the reopened editor starts from
            // the files on disk.
            this.removeAll();

            // Reopen the bundle file.
            String path = this.bundle.getPath();
            this.ide.getWindowManager().openFileOrResource(new File(path));
        }
        catch (IDEError e)
        {
            this.ide.reportError(e);
        }
    }

    /**
     * Checks whether the number of resource files has changed.
     * If yes, reopen the bundle.
     */
    private void checkFileCountChanged()
    {
        // Nothing is compared until a count has been recorded (zero), which avoids a reopen on the
        // first check.
        if (this.lastFileCount > 0 &&
            this.getResourceFiles().size() != this.lastFileCount)
        {
            this.openBundleFile();
        }

        this.recordFileCount();
    }

    /**
     * Remember the number of resource files.
     */
    private void recordFileCount()
    {
        this.lastFileCount = this.getResourceFiles().size();
    }

    /**
     * Reloads the tabs showing the given file.
     *
     * @param rFile ResourceFile being displayed by active ResourceContents.
     */
    void refreshTabsFor(ResourceFile rFile)
    {
        String tabName = null;
        ResourceContents rc = null;
        ResourceFile rrcFile = null;

        // Sanity check...
        if (rFile == null)
        {
            return;
        }

        // A header change affects every resource tab.
        if (rFile.isHeader())
        {
            Vector files = this.getResourceFiles();
            int size = files.size();
            for (int i = 0; i < size; i++)
            {
                rrcFile = (ResourceFile) files.elementAt(i);
                tabName = tabNameFor(this.ide, rrcFile);
                rc = this.findResourceContents(tabName);
                if (rc != null)
                {
                    rc.reload();
                }
            }
        }
        tabName = tabNameFor(this.ide, rFile);
        rc = this.findResourceContents(tabName);

        if (rc == null)
        {
            // A file without an open tab has nothing to reload.
            return; // Can't do anything.
        }

        rc.reload();
    }

    /**
     * This method reloads all existing tabs, adds tabs for new
     * resource files and removes tabs without a resource file.
     *
     * @param doRefreshLineCache do we need to refresh the line caches for each
     *                           editor (usually for changes to files)
     */
    void refreshTabs(boolean doRefreshLineCache)
    {
        // Remove the intro tab if present:
        this.removeTab(this.ide.getString(INTRO_TAB_KEY));

        // And get the root tab name.
        String rootTab = this.ide.getString("ResourceEditorContentsTabRoot");

        // Create a sorted list of tabs.
        TreeMap tabMap = new TreeMap();

        // Iterate through these files and reload their tabs.
        Vector rrcFiles = this.getResourceFiles();
        int numFiles = rrcFiles.size();
        boolean doAddTabs = false;
        ResourceContents rc = null;
        ResourceFile rrcFile = null;
        String tabName = null;

        ResourceFile rrhFile = this.bundle.getHeaderFile();
        if (rrhFile != null)
        {
            // The header is always marked active, even when it gets no tab of its own.
            rrhFile.setActive(true);
        }

        // Deal with the header tab first:
        if (rrhFile != null && numFiles == 0)
        {
            tabName = tabNameFor(this.ide, rrhFile);
            rc = this.findResourceContents(tabName);
            if (rc == null)
            {
                rc = new ResourceContents(this.frame, this.ide, rrhFile, this);
            }
            // With true, each tab re-reads its file's lines before the view is refreshed. With
            // false, only the view is refreshed.
            if (doRefreshLineCache)
            {
                rc.reload();
            }
            rc.refreshView();
            tabMap.put(tabName, rc);

            // Any file without a tab causes a full rebuild from the sorted map, so new tabs land
            // in name order and not at the end.
            if (this.tabbedPane.indexOfTab(tabName) == -1)
            {
                doAddTabs = true;
            }
        }

        for (int i = 0; i < numFiles; i++)
        {
            rrcFile = (ResourceFile) rrcFiles.elementAt(i);
            if (rrcFile == null)
            {
                continue;
            }
            rrcFile.setActive(true);

            tabName = tabNameFor(this.ide, rrcFile);

            // Find the ResourceContents associated with this tab.
            rc = this.findResourceContents(tabName);

            // If there is no old ResourceContents then we
            // have to make a new one.
            if (rc == null)
            {
                // Tabs that already exist keep their ResourceContents and its state, and a new one
                // is made only for a new file.
                rc = new ResourceContents(
                    this.frame, this.ide, rrcFile, this);
            }

            if (doRefreshLineCache)
            {
                rc.reload();
            }
            rc.refreshView();
            tabMap.put(tabName, rc);

            if (this.tabbedPane.indexOfTab(tabName) == -1)
            {
                doAddTabs = true;
            }
        }

        // If our table doesn't have tabs yet then we need to rebuild
        // the tabs.
        if (doAddTabs)
        {
            this.rebuildTabs(tabMap);
        }

        // Find out which of the existing tabs to remove:
        int size = this.tabbedPane.getTabCount();
        // Titles are collected first and removed afterwards, because removing a tab while
        // iterating would shift the indexes.
        Vector tabsToRemove = new Vector();
        String currentTab = null;
        for (int i = 0; i < size; i++)
        {
            currentTab = this.tabbedPane.getTitleAt(i);
            // The root tab is never removed here
            if (!tabMap.containsKey(currentTab) &&
                !rootTab.equals(currentTab))
            {
                tabsToRemove.add(currentTab);
            }
        }

        // Now remove them from the actual tab contents:
        size = tabsToRemove.size();
        for (int i = 0; i < size; i++)
        {
            this.removeTab((String) tabsToRemove.elementAt(i));
        }
    }

    /**
     * Method to remove specified tab by name.
     *
     * @param tabName we would like to remove.
     */
    void removeTab(String tabName)
    {
        if (tabName == null)
        {
            return;
        }

        int index = this.tabbedPane.indexOfTab(tabName);
        if (index == -1)
        {
            return;
        }

        // Remove the tab from the tabbed pane and the contents:
        this.tabbedPane.remove(index);
        // The same index is removed from both, keeping tab i paired with contents element i.
        this.contents.removeElementAt(index);
    }

    /**
     * Searches for the specific ResourceContents of a tab.
     *
     * @param tabName - name of the tab we are looking for.
     * @return ResourceContents find in the resource editor.
     */
    ResourceContents findResourceContents(String tabName)
    {
        int index = this.tabbedPane.indexOfTab(tabName);
        if (index == -1)
        {
            return null;
        }

        // Ensure we have a valid ResourceContents.
        WindowContents wc = (WindowContents) this.contents.elementAt(index);
        if (!(wc instanceof ResourceContents))
        {
            return null;
        }

        // Otherwise return the one found
        return (ResourceContents) wc;
    }

    /**
     * Determines the tab name for the given resource file.
     *
     * @param ide the IDE instance
     * @param resourceFile the file with the associated name
     * @return a string usable as the name of a visual tab, or null
     *         if no file is given.
     */
    static String tabNameFor(IDE ide, ResourceFile resourceFile)
    {
        if (resourceFile == null)
        {
            return null;
        }
        
        String tabName;
        // Any .rrh file maps to the single header tab name, whatever its base name.
        if (resourceFile.getFileName().endsWith(".rrh"))
        {
            tabName = ide.getString("ResourceEditorContentsTabHeader");
        }
        else
        {
            tabName = resourceFile.toString();
            // A file whose string form is empty is the root locale and gets the root tab name.
            if ("".equals(tabName))
            {
                // If there is still no file name then use the fully default
                // string.
                tabName = ide.getString("ResourceEditorContentsTabRoot");
            }
        }
        return tabName;
    }

    /**
     * Overloaded to use a File instead.
     */
    static String tabNameForFile(IDE ide, File file)
    {
        if (file == null)
        {
            return null;
        }
        String fileName = file.getName();
        if (fileName == null)
        {
            return null;
        }

        String tabName = null;
        if (fileName.endsWith(".rrh"))
        {
            tabName = ide.getString("ResourceEditorContentsTabHeader");
        }
        else
        {
            // The locale is worked out from the file name. A null or empty locale name maps to the
            // root tab, matching tabNameFor.
            Locale locale = ResourceFile.getLocale(file);
            tabName = ResourceFile.getLocaleName(ide, locale);

            // If there is still no file name then use the fully default string.
            if (tabName == null)
            {
                tabName = "";
            }

            if ("".equals(tabName))
            {
                tabName = ide.getString("ResourceEditorContentsTabRoot");
            }
        }

        return tabName;
    }

    void collectLinesAtRow() throws IDEError
    {
        // Get current row position.
        int row = this.getSelectedResourceContents().getSelectedRow();

        // Stop editing so the current cell value is committed.
        this.getSelectedResourceContents().stopEditing();

        Hashtable ht = new Hashtable();
        ResourceContents rc = null;
        ResourceLine rLine = null;
        String key = null;

        int count = this.getTabCount();
        for (int i = 0; i < count; i++)
        {
            // Assumes every tab here is a ResourceContents. Tabs that cannot be written are
            // skipped.
            rc = (ResourceContents) this.getContentsAt(i);
            if (!rc.canWrite())
            {
                continue;
            }

            // The line is read from the last value column of that row.
            rLine = rc.getLineAt(row, rc.getValueColumnCount() - 1);
            if (rLine == null)
            {
                continue;
            }

            // Keyed by tab name, so each locale adds at most one line.
            key = tabNameFor(this.ide, rc.getResourceFile());
            ht.put(key, rLine);
        }

        // An empty table is stored as null, so holders of the saved object only have to test for
        // null.
        if (ht.size() == 0)
        {
            ht = null;
        }

        this.setSavedObject(ht);
    }

    void saveModified() throws IDEError
    {
        int count = this.getTabCount();

        for (int i = 0; i < count; i++)
        {
            ResourceContents rc = (ResourceContents) this.getContentsAt(i);
            // Only tabs that can import or edit values take part in the paste.
            if (rc.canImport() || rc.canEditValue())
            {
                rc.pasteFromClipboard();
            }
        }
    }

    /**
     * Determines if the contents can be written.
     *
     * @return true if the contents is writable.
     */
    boolean isWritable()
    {
        return this.canWrite();
    }

    /**
     * Returns the DnD text of the bundle's header file.
     * 
     * @return the text, or null if there is no header file.
     */
    String getHeaderName()
    {
        if (this.bundle == null)
            return null;
        ResourceFile rrhFile = this.bundle.getHeaderFile();
        if (rrhFile == null)
            return null;
        return rrhFile.getDndText();
    }

// ---- members the resource tables, the IDE and the options dialog call ----

    int getCursorRow()
    {
        return this.getLastRow();
    }

    int getCursorColumn()
    {
        return this.getLastCol();
    }

    /**
     * The tables remember their scroll position through setLocation.
     */
    Point getScrollLocation()
    {
        return this.getLocation();
    }

    /**
     * The drag and drop template of the header.
     */
    String getKeyTemplate()
    {
        return this.getHeaderName();
    }

    boolean hasPendingChanges()
    {
        return this.isBundleModified();
    }

    /**
     * Versions are kept once the header names an original locale.
     */
    boolean isVersioningEnabled()
    {
        String loc = this.bundle.getHeaderFile().getOriginalLocale();
        return loc != null && loc.length() != 0;
    }

    /**
     * The modified mark in the title comes from the files, so the title is shown again.
     */
    void setModified(boolean state)
    {
        this.updateTitle();
    }

    void refreshAll() throws IDEError
    {
        this.reloadAll();
    }

    /**
     * Shows a changed line in the tables of the other locales too.
     */
    void syncColumns()
    {
        this.refreshTabs(true);
    }

    /**
     * The bundle's file is gone: the editor closes.
     */
    void showNoFile()
    {
        this.flushFiles();
    }

    /**
     * True if the selected tab's file can be written.
     */
    boolean canWrite()
    {
        ResourceContents rc = this.getSelectedResourceContents();
        return rc != null && rc.canWrite();
    }

    void setEditorFont(Font f)
    {
        this.setFont(f);
    }

    void setResourceFont(Font f)
    {
        this.setFont(f);
    }

// BEGIN options handling class (inner):

    /**
     * Quick options panel.
     */
    static class ResourceOptionsPanel extends OptionsPanel
    {
        private JTextField packageField;

        private boolean editable;
        private boolean originalVersioning;
        private ResourceFile resourceFile;
        private String originalPackage;
        JCheckBox versioningBox;
        private JCheckBox translatorBox;
        private JCheckBox strictSearchBox;
        JComboBox localeCombo;
        String originalLocale;
        private String originalDnd;
        JCheckBox dndBox;
        private boolean originalDndEnabled;
        JTextField dndField;
        private final ResourceEditorContents owner;

        protected ResourceOptionsPanel(
            ResourceEditorContents owner, IDE ide, boolean doEdit)
        {
            super();
            this.owner = owner;
            // All options act on the bundle's header file, so a loaded bundle is required.
            this.resourceFile = this.owner.getBundle().getHeaderFile();
            this.originalPackage = "";
            this.originalLocale = "";
            this.originalDnd = "";

            // Simply decides to edit certain fields or not.
            this.editable = doEdit;

            JLabel packageLabel = new JLabel(
                ide.getString("GeneralPropertiesPackageLabel"));

            // The package text is trimmed, and a leading "package " is dropped along with the last
            // character. For example, "package com.foo;" becomes "com.foo".
            this.originalPackage = this.resourceFile.getPackage();

            // Remove trailing and leading spaces
            this.originalPackage = this.originalPackage.trim();

            // Remove the package and ; from the package
            if (this.originalPackage.startsWith(PACKAGE_PREFIX))
            {
                this.originalPackage = this.originalPackage.substring(
                    PACKAGE_PREFIX.length(),
                    this.originalPackage.length() - 1);
            }

            this.packageField = new JTextField(this.originalPackage);
            this.packageField.setEditable(this.editable);

            // Now populate the localeCombo:
            Vector res = owner.getBundle().getResourceFiles();
            Vector labels = new Vector();
            int count = res.size();
            String tabName = null;
            ResourceFile rf = null;

            for (int i = 0; i < count; i++)
            {
                rf = (ResourceFile) res.elementAt(i);
                if (rf == null)
                {
                    continue;
                }

                tabName = tabNameFor(ide, rf);
                labels.add(tabName);
            }

            // Add an empty label, so that no locale can be chosen.
            labels.insertElementAt("", 0);

            this.localeCombo = new JComboBox(labels);

            // Set the localeCombo to its current value:
            String loc = owner.getBundle().getHeaderFile().getOriginalLocale();
            this.versioningBox = ide.createCheckBox(
                "GeneralPropertiesCheckUseVersioning");
            this.versioningBox.addChangeListener(
                new ResourceEditorContentsClosure6(this, loc));

            // Versioning starts checked only when the header already names an original locale.
            // That locale is then preselected.
            if (loc == null || loc.length() == 0)
            {
                this.versioningBox.setSelected(false);
            }
            else
            {
                this.versioningBox.setSelected(true);
                this.localeCombo.setEnabled(true);
                this.localeCombo.setSelectedItem(loc);
                this.originalLocale = loc;
            }
            this.originalVersioning = this.versioningBox.isSelected();

            this.translatorBox = ide.createCheckBox(
                "GeneralPropertiesCheckUseTranslatorMode");
            this.translatorBox.setSelected(
                ide.getPreferences().getFlag("GeneralPropertiesCheckTranslatorMode"));

            this.strictSearchBox = ide.createCheckBox(
                "StrictSearching");
            this.strictSearchBox.setSelected(
                ide.getPreferences().getFlag("GeneralPropertiesCheckStrictSearchingMode"));

            String dnd = owner.getHeaderName();
            this.originalDnd = dnd;
            // The DnD text field is active only when the header already has non-blank DnD text.
            // The check box is set to match.
            boolean enable = (dnd != null && dnd.trim().length() != 0);
            this.dndField = new JTextField(dnd);
            this.dndField.setEnabled(enable);
            this.dndField.setEditable(enable);

            this.dndBox = ide.createCheckBox("GeneralPropertiesDNDText");
            this.dndBox.addChangeListener(
                new ResourceEditorContentsClosure7(this));
            this.dndBox.setSelected(enable);

            this.originalDndEnabled = enable;

            // Add the components to the panel and start using it.
            JComponent[] comp = new JComponent[]
                {
                    packageLabel,
                    this.packageField,
                    this.versioningBox,
                    this.localeCombo,
                    this.translatorBox,
                    this.strictSearchBox,
                    this.dndBox,
                    this.dndField
                };
            JComponent[][] contents = new JComponent[][]
                {
                    comp
                };

            boolean[] addFiller = new boolean[]
                {
                    true
                };
            String[] titles =
                {
                    "GeneralProperties"
                };

            this.initDialogWithFiller(
                ide, "GeneralResourceName",
                ide.getString("GeneralPropertiesDialogTitle"),
                "GeneralPropertiesPanel",
                titles, contents, addFiller);
        }

        /**
         * Tries to make the file writable; closes the panel
         * if it is still read-only.
         */
        void prepareFile(ResourceFile rFile)
        {
            ensureWritable(rFile);

            // If it's still not writeable, silently fail:
            if (!ResourceContents.isWritable(rFile))
            {
                this.closePanel();
            }

            this.owner.updateTitle();
        }

        /**
         * Applies the package, DnD text, translator mode,
         * strict searching and original locale settings.
         */
        protected void confirm()
        {
            boolean useVersioning;
            // Test the package:
            if (!this.originalPackage.equals(this.packageField.getText()))
            {
                // Only a changed package checks out the header. An unchanged field leaves the file
                // alone.
                this.prepareFile(this.resourceFile);

                // Get the text in the field and append the ; (in case the user
                // forgot or omitted it)
                String pack = this.packageField.getText();
                // Adds whatever part is missing. For example, "com.foo" becomes "package
                // com.foo;", and text that already has both parts is kept as it is.
                if (!pack.endsWith(";"))
                {
                    pack = pack + ";";
                }
                if (!pack.startsWith(PACKAGE_PREFIX))
                {
                    pack = PACKAGE_PREFIX + pack;
                }

                this.resourceFile.setPackage(pack);
                this.resourceFile.setModified(true);
            }

            // DnD:
            boolean checked = this.dndBox.isSelected();
            String dnd = this.dndField.getText();
            // skip when the text is not blank and neither text nor check box changed
            if (
                this.originalDnd != null &&
                dnd.trim().length() != 0 &&
                this.originalDnd.equals(dnd) &&
                this.originalDndEnabled == checked)
            {
                // do nothing
            }
            else if (checked)
            {
                this.setDndText(this.dndField.getText());
            }
            else
            {
                this.setDndText(null);
            }

            // Translator mode:
            boolean isTransMode = this.translatorBox.isSelected();
            this.owner.ide.getPreferences().getFlag("GeneralPropertiesCheckTranslatorMode");
            this.owner.ide.getPreferences().setFlag("GeneralPropertiesCheckTranslatorMode", isTransMode);

            // Strict searching mode:
            boolean isStrictSearching = this.strictSearchBox.isSelected();
            // Preferences are written before the toolbars are rebuilt, so the rebuild sees the new
            // translator mode.
            this.owner.ide.getPreferences().setFlag("GeneralPropertiesCheckStrictSearchingMode", isStrictSearching);

            // Refresh the Toolbar to match possibly new options:
            this.owner.ide.refreshResourceEditors();
            this.owner.rebuildToolbar();

            useVersioning = this.versioningBox.isSelected();

            // get new value from localeCombo
            String chosenOrigLocale = (String) this.localeCombo.getSelectedItem();

            // if nothing has changed, do nothing
            if (chosenOrigLocale.equals(this.originalLocale) &&
                this.originalVersioning == useVersioning)
            {
                this.closePanel();
                return;
            }

            // Turning versioning off, or picking the empty entry, clears the original locale, but
            // only after the user confirms.
            if (!useVersioning || chosenOrigLocale.length() == 0)
            {
                // not using versioning: ask before removing the original locale
                if (!this.owner.ide.confirm("QuestionRemoveOriginalLocale", this.originalLocale))
                {
                    this.closePanel();
                    return;
                }
                this.saveLocale("");
            }
            else
            {
                if (chosenOrigLocale.length() != 0)
                {
                    // Replacing a locale that is already set needs confirmation. Declining closes
                    // the panel without a change.
                    if (this.originalLocale.length() != 0)
                    {
                        // if replacing an old localeCombo, confirm it first
                        if (!this.owner.ide.confirm("QuestionReplaceOriginalLocale", this.originalLocale))
                        {
                            this.closePanel();
                            return;
                        }
                        this.saveLocale(chosenOrigLocale);
                    }
                    this.saveLocale(chosenOrigLocale);
                }
            }

            this.closePanel();
        }

        void closePanel()
        {
            cancel();
        }

        void showPanel()
        {
            showCentered();
        }

        private void saveLocale(String newSetting)
        {
            // The header is checked out first. The bundle is then refreshed so it sees the new
            // original locale.
            this.prepareFile(this.resourceFile);

            this.resourceFile.setOriginalLocale(newSetting);
            this.resourceFile.setModified(true);

            // Have to update the bundle, too.
            this.owner.bundle.refresh();
        }

        /**
         * Sets the dnd text.
         * @param txt string dnd
         */
        void setDndText(String txt)
        {
            // Checkout file if necessary:
            this.prepareFile(this.resourceFile);

            // Change value.
            this.resourceFile.setDndText(txt, false);

            // And mark this resource file so it gets saved:
            this.resourceFile.setModified(true);
        }
    }
}
