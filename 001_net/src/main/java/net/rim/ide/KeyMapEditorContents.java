package net.rim.ide;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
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
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.rim.ide.core.IDEError;
import net.rim.ide.core.Resources;
import net.rim.ide.core.Util;

/**
 * Presents a tabbed interface for editing all of the key maps
 * of a key map bundle at once.
 */
class KeyMapEditorContents extends TabbedContents
{
    /**
     * Acquire the IDEKeyMapBundle for this editing session.
     * @return The current {@link IDEKeyMapBundle} instance
     */
    IDEKeyMapBundle getKeyMapBundle()
    {
        return keyMapBundle;
    }

    /**
     * The current {@link IDEKeyMapBundle} for this editing session.
     */
    private IDEKeyMapBundle keyMapBundle;

    /**
     * Name of a special tab for introducing new users to the
     * editor.  If no resource bundle is currently loaded, this
     * tab is displayed with some initial information.
     */
    private final static String introTabName = "KeyMapIntroTab";

    /**
     * Prefix to indicate if there is already a package added.
     */
    private final static String packagePrefix = "package ";

    /**
     * The unique name for the Header File.
     */
    final static String HEADER_KEY = "!!HEADER!!";

    /**
     * The parent GUI manager.
     */
    protected IDE _ide;

    /**
     * The editor window frame.
     */
    protected Container _frame;

    /**
     * The title of the editor.
     */
    private String title;

    /**
     * The fully qualified path to the header file.
     */
    private String headerPath;

    /**
     * Stores the last copied contents.
     */
    static Object _clip;

    /**
     * Last remembered point which the option bar has scrolled to.
     */
    private Point pointScrolledTo;

    /**
     * The row currently selected in this editor.
     */
    private int selectedRow;

    /**
     * The column currently selected in this editor.
     */
    private int selectedColumn;

    /**
     * The button selected to open the key map options.
     */
    private JButton optionButton = null;

    /**
     * The button selected to add a new column.
     */
    private JButton columnButton = null;

    /**
     * The button selected to add a new row of key combinations.
     */
    private JButton rowButton = null;

    /**
     * The button selected to sync the current keymaps.
     */
    private JButton syncButton = null;

    /**
     * The button selected to show symbols in the tables.
     */
    private JButton showSymbolsButton = null;

    /**
     * The button selected to show keys in the tables.
     */
    private JButton showKeysButton = null;

    /**
     * The button selected to convert symbols to symbol groups.
     */
    private JButton convertSymbolsButton = null;

    /**
     * The panel holding the option toolbar.
     */
    private JPanel optionBar = null;

    /**
     * Flag indicating whether we're already checking for staleness.
     */
    private boolean checkingStale;

    /**
     * State indicator for this editor.
     */
    private boolean closed = false;

    /**
     * Flag indicating whether the list entries can be sorted.
     */
    private boolean sortEnabled = true;

    /**
     * The number of files at the last check.
     */
    private int lastFileCount;

    /**
     * Create a new registry for holding all of the
     * KeyMaps.
     */
    private Vector rcmapFiles = new Vector();

    /**
     * Whether symbols are showing, or just key combinations.
     */
    private boolean showSymbols;

    /**
     * Create a new KeyMapEditorContents component for editing all
     * resource bundles currently associated with this key map
     * editing session.
     */
    public KeyMapEditorContents(Container frame, IDE ide)
    {
        super(frame, ide);
        _ide = ide;
        createOptionBar(ide, this);

        _frame = frame;
        super.addTab(introTabName, new PlaceholderContents(frame, ide));
    }

    /**
     * Creates the toolbar to be used when multiple languages
     * are selected and deselected.
     * @param ide The IDE corresponding to the KeyMapEditorContents instance to which we are adding it
     * @param kmec The KeyMapEditorContents instance to which we are adding the option bar
     */
    private void createOptionBar(final IDE ide, final KeyMapEditorContents kmec)
    {
        // options
        optionButton = ide.makeButton("KeyMapOption");
        optionButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent e)
            {
                // Each option bar action does nothing unless a key map tab is selected, such as
                // while only the intro placeholder is shown.
                WindowContents wc = getSelectedContents();
                if (!(wc instanceof KeyMapContents))
                {
                    return;
                }
                PackagePropertiesDialog gp = new PackagePropertiesDialog(ide, true);
                gp.showDialog();
            }
        });

        // add new column
        columnButton = ide.makeButton(showSymbols ? "KeyMapGroup" : "KeyMapColumn");
        columnButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent e)
            {
                WindowContents wc = getSelectedContents();
                if (!(wc instanceof KeyMapContents))
                {
                    return;
                }


                if (showSymbols)
                {
                    // create a new symbol group by hand
                    if (_ide.confirm("QuestionKeyMapConfirmNewSymbolGroup"))
                    {
                        KeyMapContents kmc = (KeyMapContents) wc;

                        // get next available group number
                        int highestGroup = getKeyMapBundle().getHighestSymbolGroupNumber();
                        // The next group is one past the highest the bundle already uses, so
                        // repeated clicks never reuse a group number.
                        int symbolGroup = highestGroup + 1;

                        kmc.addNewColumn("SYMBOL_GROUP_" + symbolGroup, 0x8000 | symbolGroup, false);
                    }
                }
                else
                {
                    NewKeyMapItemDialog ncd = new NewKeyMapItemDialog(ide, "NewColumn", (KeyMapContents) wc, getKeyMapBundle());
                    ncd.setFont(((KeyMapContents) wc).getTable().getFont());
                    ncd.show();
                }
            }
        });


        // add new row
        rowButton = ide.makeButton("KeyMapRow");
        rowButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent e)
            {
                WindowContents wc = getSelectedContents();
                if (!(wc instanceof KeyMapContents))
                {
                    return;
                }

                NewKeyMapItemDialog ncd = new NewKeyMapItemDialog(ide, "NewRow", (KeyMapContents) wc, getKeyMapBundle());
                ncd.setFont(((KeyMapContents) wc).getTable().getFont());
                ncd.show();
            }
        });

        // sync keymaps
        syncButton = ide.makeButton("KeyMapSync");
        syncButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent e)
            {
                WindowContents wc = getSelectedContents();
                if (!(wc instanceof KeyMapContents))
                {
                    return;
                }
                keyMapBundle.syncWithDefaults();
            }
        });

        // show symbols
        showSymbolsButton = ide.makeButton("KeyMapShowSymbols");
        showSymbolsButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent e)
            {
                WindowContents wc = getSelectedContents();
                if (!(wc instanceof KeyMapContents))
                {
                    return;
                }

                // The flag must be set before updateOptionBar, because the rebuilt buttons read it
                // for their labels and enabled states.
                showSymbols = true;
                updateOptionBar();

                // go through the tabs, and set each KeyMapContents to have symbols set
                for (int i = 0; i < _contents.size(); i++)
                {
                    Object content = _contents.elementAt(i);
                    if (content instanceof KeyMapContents)
                    {
                        KeyMapContents kmc = (KeyMapContents) content;
                        kmc.setShowSymbols(showSymbols);
                        kmc.updateContents();
                    }
                }
            }
        });
        // Only the mode that is not currently shown can be picked; the show keys button below is
        // enabled the opposite way.
        showSymbolsButton.setEnabled(!showSymbols);

        // show keys
        showKeysButton = ide.makeButton("KeyMapShowKeys");
        showKeysButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent e)
            {
                WindowContents wc = getSelectedContents();
                if (!(wc instanceof KeyMapContents))
                {
                    return;
                }

                showSymbols = false;
                updateOptionBar();

                // go through the tabs, and set each KeyMapContents to have symbols unset
                for (int i = 0; i < _contents.size(); i++)
                {
                    Object content = _contents.elementAt(i);
                    if (content instanceof KeyMapContents)
                    {
                        KeyMapContents kmc = (KeyMapContents) content;
                        kmc.setShowSymbols(showSymbols);
                        kmc.updateContents();
                    }
                }
            }
        });
        showKeysButton.setEnabled(showSymbols);

        // convert symbols to symbol groups
        convertSymbolsButton = ide.makeButton("KeyMapConvertSymbols");
        convertSymbolsButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(final ActionEvent e)
            {
                WindowContents wc = getSelectedContents();
                if (!(wc instanceof KeyMapContents))
                {
                    return;
                }

                if (_ide.confirm("QuestionKeyMapEditorConfirmConvertSymbols"))
                {
                    keyMapBundle.convertSymbolsToGroups();
                    updateAllContents();
                    _ide.showInfoResource("KeyMapEditorSymbolsConversionCompleteInfo");
                }
            }
        });

        FlowLayout flow = new FlowLayout(FlowLayout.LEFT);
        flow.setHgap(0);
        flow.setVgap(0);
        JPanel bar = new JPanel(flow);

        JToolBar toolbar = new JToolBar(JToolBar.HORIZONTAL);
        toolbar.setFloatable(false);

        toolbar.add(showKeysButton);
        toolbar.add(showSymbolsButton);
        toolbar.add(optionButton);
        toolbar.add(rowButton);
        // When this runs from the constructor no bundle is set yet, so the column button is left
        // out until setIDEKeyMapBundle rebuilds the bar through updateOptionBar.
        if (getKeyMapBundle() != null &&
            getKeyMapBundle().getAllKeyMaps().size() != 0)
        {
            toolbar.add(columnButton);
        }
        toolbar.add(syncButton);
        toolbar.add(convertSymbolsButton);
        bar.add(toolbar);

        // keep a reference to the optionBar so we can remove it later
        optionBar = bar;

        _panel.add(bar, BorderLayout.NORTH);
    }

    /**
     * This is called when the show symbols state changes, so we need to update the toolbar
     * and the contents of all tables.
     */
    void updateOptionBar()
    {
        // createOptionBar makes a new panel with new buttons each time, so the old panel has to
        // come off first and optionBar then points at the new one.
        _panel.remove(optionBar);
        createOptionBar(_ide, this);
        _frame.doLayout();
        _frame.validate();
        refreshAllTables(false);
    }

    /**
     * Sets and initializes the {@link IDEKeyMapBundle} associated
     * with this editor.
     * @param bundle The {@link IDEKeyMapBundle} instance to use for the current editing session
     */
    void setIDEKeyMapBundle(IDEKeyMapBundle bundle) throws IDEError
    {
        // rcmapFiles must be set before reselectTab, because refreshAllTables builds one tab per
        // file from it.
        this.keyMapBundle = bundle;
        headerPath = bundle.getHeaderPath();
        rcmapFiles = bundle.getAllKeyMaps();
        // Recording the count now keeps the checkIfStale call below from treating the first load
        // as a change in the number of files.
        lastFileCount = rcmapFiles.size();

        reselectTab();

        checkIfStale();

        // The bar is rebuilt last so the column button appears now that the bundle has key maps.
        updateOptionBar();
    }

    /**
     * Refresh the view so we're always looking at a valid tab.
     * @throws IDEError
     */
    private void reselectTab() throws IDEError
    {
        // Passing true makes every tab reload its source lines while the tabs are rebuilt.
        refreshAllTables(true);

        // Re-select the tab so that one of the real tabs is
        // shown.  If this is not done, the intro tab may still
        // be displayed until the user manually selects a tab.
        int index = _tabbedPane.getSelectedIndex();
        if (index <= (_tabbedPane.getTabCount()) &&
            index >= 0)
        {
            tabSelected(index);
        }
        else
        {
            tabSelected(0);
        }
    }

    /**
     * Acquire the rcmapFiles Vector, containing all of the
     * KeyMaps in this editing session.
     * @return A {@link Vector} containing all of the KeyMaps in this editing session
     */
    Vector getRCMAPFiles()
    {
        return rcmapFiles;
    }

    /**
     * (Re)-sort the table data for all of the resource bundles
     * according to {@link TableSorter}'s current sort mode, and
     * using the specified column as the pivot.
     * @param column The column to use as the pivot for the table sort
     */
    void sortTables(int column)
    {
        Vector v = _contents;
        int size = v.size();
        for (int i = 0; i < size; i++)
        {
            WindowContents wc = (WindowContents) v.elementAt(i);
            if (wc instanceof KeyMapContents)
            {
                KeyMapContents rc = (KeyMapContents) wc;
                rc.sortTable(column);
            }
        }
        update();
    }

    /**
     * Acquire the sort-enabled state of this editor.
     * @return true if editor list columns are sortable, false otherwise
     */
    boolean doSort()
    {
        return sortEnabled;
    }

    /**
     * Change the sort-enabled state of this editor.
     * @param canSort A flag indicating whether list columns are sortable
     */
    void canSort(boolean canSort)
    {
        sortEnabled = canSort;
    }

    /**
     * Attempts to check out a file from version control.
     * @param kmFile The {@link KeyMapFile} instance to check out
     * @return true if the KeyMapFile can be edited, false otherwise
     */
    static boolean triggerCheckout(KeyMapFile kmFile)
    {
        if (kmFile == null)
        {
            return false;
        }

        // Editability is checked first, so a checkout is only attempted on a file that cannot be
        // edited yet, and then checked again afterwards.
        kmFile.setEditability();
        if (kmFile.canEdit())
        {
            return true;
        }

        kmFile.autoCheckout();
        kmFile.setEditability();
        return kmFile.canEdit();
    }

    /**
     * The point which the option bar has last scrolled to before
     * a table edit.
     * @return The {@link Point} specifying the last scrolled-to point
     */
    Point getPointScrolledTo()
    {
        return pointScrolledTo;
    }

    /**
     * Ask the KeyMap Editor to remember what point (x,y) it 
     * is currently scrolled to.
     * @param p The {@link Point} to which the KeyMap Editor is currently scrolled
     */
    void setPointScrolledTo(Point p)
    {
        pointScrolledTo = p;
    }

    boolean _isSavingCell = false;

    /**
     * Sets the current cell being edited.
     * @param kmc The KeyMapContents instance containing the currently-edited cell
     * @param row the row of the cell being edited
     * @param col the column of the cell being edited
     */
    void setSelectedCell(KeyMapContents kmc, int row, int col)
    {
        // A negative row or column means no cell is selected, and the previous selection is kept.
        if (row < 0 || col < 0)
        {
            return;
        }

        KeyMapContents selected = getSelectedKeyMapContents();
        // Only a cell in the selected tab is recorded; calls from other tabs are ignored.
        if (kmc == null || selected == null || !kmc.equals(selected))
        {
            return;
        }

        // A call that comes in while a selection is being stored returns without changing it.
        if (_isSavingCell)
        {
            return;
        }

        _isSavingCell = true;

        selectedRow = row;
        selectedColumn = col;

        _isSavingCell = false;

    }

    /**
     * Acquires the row of the cell that is currently selected.
     * @return the row of the selected cell
     */
    int getSelectedRow()
    {
        return selectedRow;
    }

    /**
     * Acquires the column of the cell that is currently selected.
     * @return the column of the selected cell
     */
    int getSelectedColumn()
    {
        return selectedColumn;
    }

    /**
     * Changes to the specified file tab.
     * @param f The {@link File} instance referencing our resource file
     */
    void setActiveTab(File f)
    {
        setActiveTab(getFriendlyAbbreviation(f), false);
    }


    /**
     * Changes to the specified file tab.
     * @param f The {@link File} instance referencing our resource file
     * @param tryNew A flag indicating whether to attempt to open the file again, or to return if the tab is not found
     */
    void setActiveTab(File f, boolean tryNew)
    {
        setActiveTab(getFriendlyAbbreviation(f), tryNew);
    }

    /**
     * Changes to the specified file tab.
     * @param tabName the display name for the tab we are activating
     * @param tryNew Retry opening the tab if it was not found using the specified parameters
     */
    void setActiveTab(String tabName, boolean tryNew)
    {
        if (tabName == null)
        {
            return;
        }

        int index = _tabbedPane.indexOfTab(tabName);
        if (index == -1)
        {
            // With tryNew false a missing tab is left alone.
            if (!tryNew)
            {
                return;
            }

            // try reopening bundle, and then recall setActiveTab()
            reopenHeaderFile();

            setActiveTab(tabName, false);
        }

        _tabbedPane.setSelectedIndex(index);
    }

    /**
     * Acquire the last copied contents.
     * @return The last copied {@link Object} instance
     */
    Object getFromClipboard()
    {
        return _clip;
    }

    /**
     * Responsible for adding an instance of a KeyCell to the
     * KeyMapEditor's Clipboard.
     * @param o The {@link Object} to add to the KeyMapEditor's Clipboard (assumed to be a KeyCell instance)
     */
    void setInClipboard(Object o)
    {
        _clip = o;
    }

    /**
     * Change the window title.
     */
    void updateTitle()
    {
        KeyMapContents kmc = getSelectedKeyMapContents();
        if (kmc == null)
        {
            return;
        }

        KeyMapFile kmf = kmc.getKeyMapFile();
        if (kmf == null)
        {
            return;
        }
        String fileName = kmf.getFilePath();
        String changed = kmf.hasChanged() ? Resources.get("TitleModifiedIndicator") : "";
        if (!KeyMapContents.canEdit(kmf))
        {
            // The read-only indicator replaces the modified indicator, so a file that cannot be
            // edited never shows as modified.
            changed = Resources.get("TitleReadOnlyIndicator");
        }
        String title = Util.subst(Resources.get("TitleKeyMapEditor"), fileName, changed);

        _ide.getWindowManager().setBaseTitle(title);
        _ide.getWindowManager().setContentsTitle(this, title);
    }

    /**
     * Convenience method for updating all contents in this 
     * editing session.
     */
    void updateAllContents()
    {
        // Every tab is expected to hold a KeyMapContents here, so this belongs after the intro
        // placeholder has been replaced.
        for (int i = 0; i < _contents.size(); i++)
        {
            KeyMapContents kmc = (KeyMapContents) _contents.elementAt(i);
            kmc.updateContents();
        }
    }

    /**
     * Set the title for this editor window.
     * @param name the name of the new title
     */
    void setTitle(String name)
    {
        if (name == null)
        {
            return;
        }
        title = name;
        updateTitle();
    }

    /**
     * Returns the name of this Contents object.
     * @return A java.lang.String representing the name of this Contents object
     */
    String getName()
    {
        return headerPath;
    }

    /**
     * Called when this KeyMapEditor instance has currently gained focus.
     */
    void activated()
    {
        super.activated();
        updateTitle();
        closed = false;
    }

    /**
     * Acquire the WindowContents instance which is currently
     * selected by the contained tab-view.
     * @return The current {@link WindowContents} instance
     */
    protected WindowContents getSelectedContents()
    {
        int selected = _tabbedPane.getSelectedIndex();
        int numContents = _contents.size();
        if (selected >= 0 && selected <= numContents)
        {
            return (WindowContents) _contents.elementAt(_tabbedPane.getSelectedIndex());
        }
        // A fresh placeholder is returned instead of null, so callers only need the instanceof
        // check.
        return new PlaceholderContents(_frame, _ide);
    }

    /**
     * Acquire the KeyMapContents instance which is currently
     * selected by the contained tab-view.
     * @return The current {@link KeyMapContents} instance
     */
    KeyMapContents getSelectedKeyMapContents()
    {
        WindowContents wc = getSelectedContents();

        if (!(wc instanceof KeyMapContents))
        {
            return null;
        }
        return (KeyMapContents) wc;
    }

    void repaint() throws IDEError
    {
        Vector kmcList = getKeyMapContents();
        int size = kmcList.size();

        for (int i = 0; i < size; i++)
        {
            ((KeyMapContents) kmcList.elementAt(i)).repaintPanel();
        }
    }

    Vector getKeyMapContents()
    {
        int size = rcmapFiles.size();
        Vector kmcList = new Vector(size);
        String tabName;
        KeyMapContents kmc = null;

        // The list follows the order of rcmapFiles, not the tab order, and files without a tab are
        // skipped; the header tab is never included.
        for (int i = 0; i < size; i++)
        {
            tabName = getFriendlyAbbreviation((KeyMapFile) rcmapFiles.elementAt(i));
            kmc = getTabContents(tabName);
            if (kmc != null)
            {
                kmcList.add(kmc);
            }
        }
        return kmcList;
    }

    /*
     * The class for the contents of the placeholder tab.
     */
    class PlaceholderContents extends WindowContents
    {
        /**
         * Constructor for creating the PlaceholderContents instance
         * @param frame  The {@link Container} frame to default to    
         * @param ide The parent IDE instance
         */
        PlaceholderContents(Container frame, IDE ide)
        {
            super(frame, ide);
        }

        /**
         * Convenience method, does nothing.
         */
        void activated()
        {}
    }

    /**
     * Create a new tab to be used by the editor.
     *
     * @param name The name of the tab
     * @param wc The WindowContents comprising the UI for the tab
     */
    protected void addTab(String name, WindowContents wc)
    {
        // _contents and the tabbed pane must stay index-aligned, since getTabContents and
        // removeTab use a tab index to reach _contents.
        _contents.add(wc);
        _tabbedPane.add(name, wc.getPanel());

        assertInSync();
    }

    /**
     * Assert that the number of tabs and amount of content is
     * synchronized.
     */
    void assertInSync()
    {
        if (_tabbedPane.getTabCount() !=
            _contents.size())
        {
            String errMsg = "Error: Tabbed pane != contents size:" + 
                            _tabbedPane.getTabCount() + "!=" + 
                            _contents.size();
            // A mismatch is logged and execution continues.
            _ide.logError(new Exception(errMsg));
        }
    }

    /**
     * Add the specified tabs into the tabbed view.  Makes sure
     * the root tab is the first tab, and all of the rest
     * appear alphabetically sorted by their names.
     *
     * @param sortedTabs A TreeMap instance mapping the KeyMapContents instances managed by this editor to their sort keys
     */
    protected void addTabsInOrder(TreeMap sortedTabs)
    {
        if (sortedTabs == null)
        {
            return;
        }

        String tabName = null;
        KeyMapContents kmc = null;

        int selected = _tabbedPane.getSelectedIndex();
        String tabTitle = null;
        // Only a selection past the first tab is remembered; with index 0 or nothing selected the
        // first tab added below ends up selected.
        if (selected > 0)
        {
            tabTitle = _tabbedPane.getTitleAt(selected);
        }

        // Selecting tab 0 first saves the current settings before every tab and its contents are
        // cleared.
        tabSelected(0);
        _tabbedPane.removeAll();
        _contents.clear();

        sortedTabs.size();

        // put the root tab first
        String rootTab = Resources.get("KeyMapEditorContentsTabRoot");

        // The root tab is taken out of the map so it comes first and is not added again by the
        // loop below.
        kmc = (KeyMapContents) sortedTabs.remove(rootTab);
        if (kmc != null)
        {
            addTab(rootTab, kmc);
        }

        // now add all the rest in alphabetical order
        Iterator iter = sortedTabs.keySet().iterator();
        while (iter.hasNext())
        {
            tabName = (String) iter.next();
            kmc = (KeyMapContents) sortedTabs.get(tabName);
            addTab(tabName, kmc);
        }
        if (tabTitle != null)
        {
            int index = _tabbedPane.indexOfTab(tabTitle);
            if (index != -1)
            {
                tabSelected(index);
            }
        }
    }

    /**
     * @see TabbedContents#tabSelected(int)
     */
    void tabSelected(int index)
    {
        // Settings are saved and then restored under this window's name, so every tab sees the
        // same stored state.
        String name = _ide.getWindowManager().getFrameName(this);
        saveSettings(name);
        restoreSettings(name);

        getSelectedIndex();
        int tabs = _tabbedPane.getTabCount();

        // Out-of-range indexes are ignored, so an empty pane or a stale index changes nothing.
        if (index <= (tabs - 1) &&
            index >= 0)
        {
            _tabbedPane.setSelectedIndex(index);

            KeyMapContents kmc = getSelectedKeyMapContents();
            if (kmc == null)
            {
                return;
            }

            // sort the table
            if (doSort())
            {
                String kmcName = _ide.getWindowManager().getFrameName(kmc);
                // The sort column is stored per tab, under the tab window's name followed by
                // "KeyMapEditorSortColumn".
                int col = (_ide.getProperties().getIntProperty(kmcName + "KeyMapEditorSortColumn"));
                kmc.sortTable(col);
            }

            // set the title according to the state of this tabbed view
            updateTitle();
            kmc.gainingFocus();
        }
    }

    void restoreSettings(String name)
    {
        for (int i = 0; i < _contents.size(); i++)
        {
            ((WindowContents) _contents.elementAt(i)).restoreSettings(name);
        }

        int index = _ide.getProperties().getIntProperty(name + "Selection");
        // A stored selection is applied only while it is below the tab count, so a smaller bundle
        // does not fail on an old index.
        if (index < _tabbedPane.getTabCount())
        {
            _tabbedPane.setSelectedIndex(index);
        }
    }

    /**
     * Prompt to save the changed keymap files before the editor closes.
     * 
     * @return false if any prompted save was declined, true otherwise
     */
    boolean prepareForClosing(boolean multiSave)
    {
        // Closing always prompts for each changed file; the result is false if any prompt was
        // declined.
        return save(true, multiSave);
    }

    /**
     * Saves all of the keymap files in the current editing session, along with the header.
     * 
     * @param explicit   Whether the save was done explicitly
     */
    boolean save(boolean explicit)
    {
        // A plain save never prompts.
        return save(false, explicit);
    }

    /**
     * Saves all of the keymap files in the current editing session, along with the header.
     * 
     * @param explicit   Whether the save was done explicitly
     * @param doPrompt   Whether to prompt before saving files
     */
    boolean save(boolean doPrompt, boolean explicit)
    {
        Vector saveErrors = new Vector();
        int size;
        boolean retVal = true;

        KeyMapHeaderFile rhmapFile = keyMapBundle.getHeader();
        // The copy keeps the header from being inserted into rcmapFiles itself; the header is
        // always handled first.
        Vector kmFiles = (Vector) getRCMAPFiles().clone();
        kmFiles.insertElementAt(rhmapFile, 0);

        if (explicit)
        {
            // Edits pending in the visible table are committed first so they are part of what gets
            // written.
            prepareDisplayedKeyMapContentsForSave();
        }

        size = kmFiles.size();
        for (int i = 0; i < size; i++)
        {
            KeyMapFile kmFile = (KeyMapFile) kmFiles.elementAt(i);
            if (kmFile == null)
            {
                continue;
            }
            // Files that do not exist on disk or are not real files are skipped, as are unchanged
            // ones.
            if (kmFile.exists() && kmFile.getIsRealFile())
            {
                if (!kmFile.hasChanged())
                {
                    continue;
                }

                try
                {
                    if (doPrompt)
                    {
                        if (kmFile.promptForSave(explicit))
                        {
                            // An accepted prompt leaves the file closed and unchanged; a declined
                            // one only sets the result to false, and the loop still goes on to the
                            // other files.
                            kmFile.setIsOpen(false);
                            kmFile.setChanged(false);
                            prepareDisplayedKeyMapContentsForSave();
                        }
                        else
                        {
                            retVal = false;
                        }
                    }
                    else
                    {
                        kmFile.save(explicit);
                    }

                    if (explicit && !doPrompt)
                    {
                        // Ensure that this is set when explicitly saving
                        kmFile.setChanged(false);
                    }
                }
                catch (IDEError e)
                {
                    // Errors are gathered and reported after the loop, so one failed file does not
                    // stop the others from being saved.
                    saveErrors.add(e);
                }
            }
        }

        size = saveErrors.size();
        for (int i = 0; i < size; i++)
        {
            _ide.error((IDEError) saveErrors.elementAt(i));
        }

        updateTitle();
        return retVal;
    }

    /**
     * Prepare the currently selected KeyMapContents instance
     * for save by committing its edits.
     *
     */
    void prepareDisplayedKeyMapContentsForSave()
    {
        KeyMapContents kmc = getSelectedKeyMapContents();
        if (kmc != null)
        {
            kmc.prepareForSave();
        }
    }

    /**
     * Ensure that all files being edited are current w/r/t/ the
     * files on disk.
     *
     */
    void checkIfStale() throws IDEError
    {
        // The flag stops nested checks, and the finally block clears it on every exit, including
        // the early returns.
        if (checkingStale)
        {
            return;
        }

        try
        {
            checkingStale = true;
            // The header goes first in a copied list, so rcmapFiles itself is not changed.
            Vector kmFiles = new Vector();
            KeyMapFile rhmapFile = keyMapBundle.getHeader();
            kmFiles = (Vector) getRCMAPFiles().clone();
            kmFiles.insertElementAt(rhmapFile, 0);

            int size = kmFiles.size();
            for (int i = 0; i < size; i++)
            {
                KeyMapFile kmf = (KeyMapFile) kmFiles.elementAt(i);
                if (kmf == null)
                {
                    continue;
                }

                boolean isStale = kmf.checkIfStale();
                if (isStale)
                {
                    // Source lines are reloaded before refreshLineCache so the tables read the new
                    // lines.
                    kmf.reloadSourceLines();

                    // scan the current bundle open in the editor
                    // to make sure it is OK w/r/t the stale file
                    refreshLineCache(kmf);

                    // exit early
                    if (!kmf.getIsRealFile())
                    {
                        close();
                        return;
                    }
                    kmf.clearDirty();
                }

                if (kmf.needsReloading())
                {
                    // The flag is cleared before reopening so the reopened editor does not reload
                    // again; the return is needed because this editor has been closed.
                    kmf.needsReloading(false);
                    reopenHeaderFile();
                    return;
                }
            }

            // make sure all of the tables that need to be updated
            // get done so.
            refreshAllTables(false);

            // finally, make sure no KeyMaps were added/removed
            reopenIfFileCountChanged();
        }
        catch (ConcurrentModificationException e)
        {
            // A concurrent change to the file lists is reported and ends the check; it is not
            // rethrown.
            _ide.error(e.toString());
            return;
        }
        finally
        {
            checkingStale = false;
        }
    }

    /**
     * Close all of the KeyMaps that are currently open.
     */
    void close()
    {
        // Closing happens at most once until activated() clears the flag again.
        if (closed)
        {
            return;
        }

        closed = true;

        WindowManager wm = _ide.getWindowManager();
        wm.requestClose(this);

        // The header is removed from the IDE first, then every key map file.
        KeyMapFile rhmapFile = keyMapBundle.getHeader();

        rhmapFile.removeFromIDE();

        Vector rcmapFiles = getRCMAPFiles();
        int count = rcmapFiles.size();

        for (int i = 0; i < count; i++)
        {
            ((KeyMapFile) rcmapFiles.elementAt(i)).removeFromIDE();
        }
    }

    /**
     * Called at the close of the KeyMapEditor
     */
    void closing()
    {
        _ide.getWindowManager().setBaseTitle(_ide.getFrameTitle());
        super.closing();
    }

    /**
     * Close this editor and reopen the currently loaded
     * header file to reload everything.
     */
    private void reopenHeaderFile()
    {
        try
        {
            close();
            removeAll();
            // keyMapBundle is still set after close(), so the header path is read from it to
            // reopen the same bundle.
            String path = keyMapBundle.getHeaderPath();
            _ide.getWindowManager().openFile(new File(path));
        }
        catch (IDEError e)
        {
            _ide.error(e);
        }
    }

    /**
     * If the number of KeyMap files was updated by a registry
     * check, reopen the current header to sync everything up.
     * 
     */
    private void reopenIfFileCountChanged()
    {
        // A count of zero never triggers a reopen, but the stored count is always brought up to
        // date afterwards.
        if (lastFileCount > 0 &&
            getRCMAPFiles().size() != lastFileCount)
        {
            reopenHeaderFile();
        }

        updateFileCount();
    }

    /**
     * Remember the current number of KeyMap files.
     */
    private void updateFileCount()
    {
        lastFileCount = getRCMAPFiles().size();
    }

    /**
     * Ask the KeyMapContents tables affected by the specified
     * KeyMapFile instance to reload their source line information.
     */
    void refreshLineCache(KeyMapFile kmFile)
    {
        String tabName = null;
        KeyMapContents kmc = null;
        KeyMapFile rcmapFile = null;

        if (kmFile == null)
        {
            return;
        }

        // A header change touches every key map, so all their tabs are updated; the header's own
        // tab, if any, is updated after that.
        if (kmFile.isHeader())
        {
            Vector files = getRCMAPFiles();
            int size = files.size();

            for (int i = 0; i < size; i++)
            {
                rcmapFile = (KeyMapFile) files.elementAt(i);
                tabName = getFriendlyAbbreviation(rcmapFile);
                kmc = getTabContents(tabName);
                if (kmc != null)
                {
                    kmc.update();
                }
            }
        }
        tabName = getFriendlyAbbreviation(kmFile);
        kmc = getTabContents(tabName);

        if (kmc == null)
        {
            return;
        }

        kmc.update();
    }

    /**
     * Refresh all of the tables that are currently being displayed.
     * 
     * @param doRefreshLineCache Refresh the line cache information before this operation is run
     */
    void refreshAllTables(boolean doRefreshLineCache)
    {
        removeTab(Resources.get(introTabName));

        String rootTab = Resources.get("KeyMapEditorContentsTabRoot");
        TreeMap tabMap = new TreeMap();

        Vector rcmapFiles = getRCMAPFiles();
        int numFiles = rcmapFiles.size();

        boolean doAddTabs = false;
        KeyMapFile rcmapFile = null;
        KeyMapContents kmc = null;
        String tabName = null;

        KeyMapFile rhmapFile = keyMapBundle.getHeader();
        if (rhmapFile != null)
        {
            rhmapFile.setIsOpen(true);
        }

        // The header gets a tab of its own only when the bundle has no key map files.
        if (rhmapFile != null &&
            numFiles == 0)
        {
            tabName = getFriendlyAbbreviation(rhmapFile);
            kmc = getTabContents(tabName);
            if (kmc == null)
            {
                kmc = new KeyMapContents(_frame, _ide, rhmapFile, this);
            }
            if (doRefreshLineCache)
            {
                kmc.update();
            }
            kmc.refresh();

            tabMap.put(tabName, kmc);

            if (_tabbedPane.indexOfTab(tabName) == -1)
            {
                doAddTabs = true;
            }
        }
        
        for (int i = 0; i < numFiles; i++)
        {
            // Every entry of rcmapFiles is expected to be a KeyMapResourceFile.
            rcmapFile = (KeyMapResourceFile) rcmapFiles.elementAt(i);
            if (rcmapFile != null)
            {
                rcmapFile.setIsOpen(true);
                tabName = getFriendlyAbbreviation(rcmapFile);
                kmc = getTabContents(tabName);

                if (kmc == null)
                {
                    kmc = new KeyMapContents(_frame, _ide, (KeyMapResourceFile)rcmapFile, this);
                }
                if (doRefreshLineCache)
                {
                    kmc.update();
                }
                kmc.refresh();

                tabMap.put(tabName, kmc);

                if (_tabbedPane.indexOfTab(tabName) == -1)
                {
                    doAddTabs = true;
                }
            }
        }
        // The tabs are only rebuilt and re-sorted when some file has no tab yet; otherwise the
        // existing order is kept.
        if (doAddTabs)
        {
            addTabsInOrder(tabMap);
        }

        int size = _tabbedPane.getTabCount();

        String currentTab;
        Vector tabsToRemove = new Vector();
        // Names are collected first and removed afterwards, so removing tabs does not shift the
        // indexes still being scanned; the root tab is always kept.
        for (int i = 0; i < size; i++)
        {
            currentTab = _tabbedPane.getTitleAt(i);
            if (!tabMap.containsKey(currentTab))
            {
                if (!rootTab.equals(currentTab))
                {
                    tabsToRemove.add(currentTab);
                }
            }
        }

        size = tabsToRemove.size();
        for (int i = 0; i < size; i++)
        {
            removeTab((String) tabsToRemove.elementAt(i));
        }
    }

    /**
     * Remove the tab with tabName from the display.
     * 
     * @param tabName  The tab's name
     */
    void removeTab(String tabName)
    {
        if (tabName == null)
        {
            return;
        }

        int index = _tabbedPane.indexOfTab(tabName);
        if (index == -1)
        {
            return;
        }

        // The tab and its contents are removed at the same index to keep both lists aligned.
        _tabbedPane.remove(index);
        _contents.removeElementAt(index);
    }

    /**
     * Retrieve the KeyMapContents associated with some tab
     * in the editor.
     *
     * @param tabName The name of the tab being handled
     * @return The {@link KeyMapContents} instance references by the specified tab
     */
    KeyMapContents getTabContents(String tabName)
    {
        int index = _tabbedPane.indexOfTab(tabName);
        if (index == -1)
        {
            return null;
        }

        // The tab index is also the index into _contents.
        WindowContents wc = (WindowContents) _contents.elementAt(index);
        if (!(wc instanceof KeyMapContents))
        {
            return null;
        }
        return (KeyMapContents) wc;
    }

    /**
     * Given the specified KeyMapFile, return a tab abbreviation
     * which is intended for user-display.
     * @param keyMapFile  The KeyMapFile instance for which to retrieve a display name
     */
    static String getFriendlyAbbreviation(KeyMapFile keyMapFile)
    {
        if (keyMapFile == null)
        {
            return null;
        }

        String tabName;

        // Any ".rhmap" file gets the fixed header tab name; other files use their toString, and an
        // empty one maps to the root tab name.
        if (keyMapFile.getFilePath().endsWith(".rhmap"))
        {
            tabName = Resources.get("KeyMapEditorContentsTabHeader");
        }
        else
        {
            tabName = keyMapFile.toString();
            if ("".equals(tabName))
            {
                tabName = Resources.get("KeyMapEditorContentsTabRoot");
            }
        }
        return tabName;
    }

    /**
     *  Given the specified File, return a tab abbreviation
     *  which is intended for user-display.
     *  
     *  @param f A {@link File} instance containing the file of which to return the friendly name
     */
    static String getFriendlyAbbreviation(File f)
    {
        if (f == null)
        {
            return null;
        }
        String fileName = f.getName();
        
        if (fileName == null)
        {
            return null;
        }
        String tabName;
        
        if (fileName.endsWith(".rhmap"))
        {
            tabName = Resources.get("KeyMapEditorContentsTabHeader");
        }
        else
        {
            // The tab name is the locale's string form, so a French file gives "fr" and a US
            // English one "en_US"; the root locale gives "" and maps to the root tab name.
            Locale locale = KeyMapResourceFile.getLocale(f);
            tabName = locale.toString();
            if (tabName == null)
            {
                tabName = "";
            }
            if ("".equals(tabName))
            {
                tabName = Resources.get("KeyMapEditorContentsTabRoot");
            }
        }

        return tabName;
    }

    /**
     * Copy the selected cell of every KeyMapContents instance
     * that can be copied from into the clipboard.
     *
     */
    void copyAll() throws IDEError
    {
        // A key map tab must be selected; its row and column are then used to pick the cell on
        // every tab.
        int row = getSelectedKeyMapContents().getSelectedRow();
        int col = getSelectedKeyMapContents().getSelectedColumn();
        
        Hashtable ht = new Hashtable();

        // The clipboard table holds this flag entry plus one cell per tab, keyed by the tab's
        // display name.
        ht.put(KeyMapContents.COPY_FLAG, KeyMapContents.CELLS_COPY);

        int count = getTabCount();
        for (int i = 0; i < count; i++)
        {
            KeyMapContents kmc = (KeyMapContents) getContentsAt(i);

            if (kmc.canCopy())
            {
                KeyCell kCell = kmc.getKeyCell(row, col);
                if (kCell != null)
                {
                    String key = getFriendlyAbbreviation(kmc.getKeyMapResourceFile());
                    ht.put(key, kCell);
                }
            }
        }

        if (ht.size() == 0)
        {
            ht = null;
        }

        setInClipboard(ht);
    }

    /**
     * Ask all of the KeyMapContents instances to paste in their
     * contents after having ensured that it is OK to paste.
     *
     */
    void pasteAll() throws IDEError
    {
        int count = getTabCount();
        for (int i = 0; i < count; i++)
        {
            KeyMapContents kmc = (KeyMapContents) getContentsAt(i);
            // A tab is pasted into if it can paste already, or otherwise once ensureKeyMapEditable
            // succeeds for it.
            if (kmc.canPaste() || kmc.ensureKeyMapEditable())
            {
                kmc.doPaste();
            }
        }
    }

    /**
     * Determine if we can copy from the tabs.
     */
    boolean canCopyAll()
    {
        return canCopy();
    }

    /**
     * Acquire the drag-and-drop template string of the current
     * bundle, or null if no bundle is loaded.
     *
     * @return The drag-and-drop template {@link String}
     */
    String getDNDTemplateString()
    {
        if (keyMapBundle == null)
        {
            return null;
        }
        return keyMapBundle.getDNDTemplateString();
    }

    class PackagePropertiesDialog extends OptionsPanel
    {

        private JTextField packageField;
        private boolean editable;
        /**
         * These initializers run before the constructor body, so the dialog works on the bundle
         * that was set when it was opened.
         */
        private KeyMapFile headerFile = getKeyMapBundle().getHeader();
        private IDEKeyMapBundle bundle = getKeyMapBundle();
        private String packageName = "";
        private String dndTemplate = "";
        private JCheckBox dndCheckBox;
        private boolean wasDndEnabled;
        private JTextField dndField;

        protected PackagePropertiesDialog(IDE ide, boolean isEditable)
        {
            editable = isEditable;
            JLabel packageLabel = new JLabel(Resources.get("KeyMapPropertiesPackageLabel"));

            packageName = keyMapBundle.getPackage();
            packageName = packageName.trim();
            // The stored form has the prefix and a closing semicolon, so "package com.x;" is shown
            // as "com.x".
            if (packageName.startsWith(packagePrefix))
            {
                packageName = packageName.substring(packagePrefix.length(), packageName.length() - 1);
            }

            packageField = new JTextField(packageName);
            packageField.setEditable(editable);

            String dnd = getDNDTemplateString();
            dndTemplate = dnd;

            // The template counts as enabled only when it is present and not blank.
            boolean enable = dnd != null && dnd.trim().length() != 0;

            dndField = new JTextField(dnd);
            dndField.setEnabled(enable);
            dndField.setEditable(enable);

            dndCheckBox = ide.makeCheckBox("KeyMapPropertiesDNDText");
            // The checkbox decides whether the template field can be used.
            dndCheckBox.addChangeListener(new ChangeListener()
            {
                public void stateChanged(ChangeEvent e)
                {
                    boolean selected = dndCheckBox.isSelected();
                    dndField.setEnabled(selected);
                    dndField.setEditable(selected);
                }
            });

            dndCheckBox.setSelected(enable);
            // The initial state is kept so confirm() can tell when the checkbox was toggled.
            wasDndEnabled = enable;

            JComponent[] comp =
            {
                packageLabel,
                packageField,
                dndCheckBox,
                dndField
            };

            JComponent[][] contents =
            {
                comp
            };

            boolean[] addFiller =
            {
                true
            };
            String[] titles =
            {
                "KeyMapProperties"
            };

            initDialogWithFiller(ide,
                "GeneralResourceName",
                Resources.get("KeyMapPropertiesDialogTitle"),
                "KeyMapPropertiesPanel",
                titles,
                contents,
                addFiller);
        }

        /**
         * Make sure the file that we are going to edit is checked out.
         * If it cannot be checked out, cancel this dialog.
         */
        void ensureEditable(KeyMapFile kmFile)
        {
            // If the file still cannot be edited after a checkout attempt, the dialog is
            // cancelled; the title is then refreshed so it shows the read-only state.
            triggerCheckout(kmFile);
            if (!KeyMapContents.canEdit(kmFile))
            {
                cancel();
            }
            updateTitle();
        }

        /**
         * Applies the edited settings and closes the dialog.
         */
        protected void confirm()
        {
            // The header is touched only when the package text was changed.
            if (!packageName.equals(packageField.getText()))
            {
                ensureEditable(headerFile);
                String pack = packageField.getText();

                // it has to end with ;
                if (!pack.endsWith(";"))
                {
                    pack += ";";
                }

                // and must hold the package prefix
                if (!pack.startsWith(packagePrefix))
                {
                    pack = packagePrefix + pack;
                }

                bundle.setPackage(pack);
                // Marking the header changed makes the next save write it.
                headerFile.setChanged(true);
            }

            boolean checked = dndCheckBox.isSelected();
            String dnd = dndField.getText();

            // The template is written or cleared when it was missing, the field is blank, the text
            // differs, or the checkbox was toggled.
            if ((dndTemplate == null ||
                 dnd.trim().length() == 0 ||
                 !dndTemplate.equals(dnd) ||
                 wasDndEnabled != checked))
            {
                if (checked)
                {
                    setDNDTemplate(dndField.getText());
                }
                else
                {
                    // remove the template
                    setDNDTemplate((String) null);
                }
            }
            cancel();
        }

        void setDNDTemplate(String txt)
        {
            // Each template change checks out the header and marks it changed so the next save
            // writes it.
            ensureEditable(headerFile);
            bundle.setDNDTemplateString(txt, false);
            headerFile.setChanged(true);
        }
    }
}
