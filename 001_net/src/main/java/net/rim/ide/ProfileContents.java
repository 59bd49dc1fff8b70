/*
 * Builds the profiler window as three table tabs (summary, methods and source) under a toolbar,
 * and lets the user refresh, clear, browse and export profile data taken from the debug API. Most
 * reads of the data need the debugger paused, so most actions first call mustBePaused, and the
 * toolbar state is recomputed on a timer from the paused state. The outer class holds state that
 * every tab reads: the chosen profile type (profileWhat), sort order, method-time mode and row
 * colours, which the options dialog changes and saveSettings/restoreSettings persist. Each tab
 * keeps its rows in parallel vectors and its expand/collapse state in a hashtable keyed by item
 * handles. Double-clicking an item moves to the source tab, which keeps a back/forward history of
 * the methods shown.
 */
package net.rim.ide;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.MutableComboBoxModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeListener;

import net.rim.dwarf.DebugMethod;
import net.rim.ide.core.IDEError;
import net.rim.ide.core.ProfileAddress;
import net.rim.ide.core.ProfileByteCode;
import net.rim.ide.core.ProfileData;
import net.rim.ide.core.ProfileItem;
import net.rim.ide.core.ProfileItemSource;
import net.rim.ide.core.ProfileLine;
import net.rim.ide.core.ProfileMethod;
import net.rim.ide.core.ProfileModule;
import net.rim.ide.core.ProfileSimpleItem;
import net.rim.ide.core.ProfileSourceLine;
import net.rim.ide.core.Resources;
import net.rim.ide.core.Util;
import net.rim.ide.core.VMConst;

/**
 * Contents of the profiler window: summary, methods and source tabs
 */
class ProfileContents extends TabbedContents implements ChangeListener, VMConst {
    /**
     * The three tabs, indexed by SUMMARY_TAB, METHODS_TAB and SOURCE_TAB; the toolbar's back and
     * forward buttons act on whichever entry matches the selected tab index, so the array order
     * must match the order the tabs were added in.
     */
    private ProfileTab[] _contents;
    private JButton backButton;
    private JButton forwardButton;
    private JButton refreshButton;
    private JButton clearButton;
    private JButton saveButton;
    private JButton optionsButton;
    private JButton nativeButton;
    private JButton saveXmlButton;
    private JButton saveRawXmlButton;

    private Color sourceColor;
    private Color bytecodeColor;
    /**
     * Index chosen in the options sort combo: SORT_BY_TIME (0) sorts by the profile value,
     * SORT_BY_COUNT (1) by count; the combo's entries are built in the same order so the index can
     * be stored as is.
     */
    private int sortBy;
    /**
     * TIME_CUMULATIVE or TIME_METHOD_ONLY, matching the entry order of the method-time combo; it
     * decides which tick mode ProfileItem is switched to before rows are built.
     */
    private int methodTimeType;
    /**
     * Id of the selected ProfileChoice, not its index in profileNames; getProfileIndex converts it
     * to a combo position.
     */
    private int profileWhat;
    /**
     * ProfileChoice entries in the order they appear in the options combo; rebuilt by
     * initProfileNames each time the options dialog opens.
     */
    private Vector profileNames;
    /**
     * Set only at the end of the constructor, after createToolBar has assigned the buttons; the
     * update methods return early until then, so calls that arrive earlier do nothing.
     */
    private boolean initialized;

    private static final int SUMMARY_TAB = 0;
    private static final int METHODS_TAB = 1;
    private static final int SOURCE_TAB = 2;
    private static final int TAB_COUNT = 3;
    private static final int SORT_BY_TIME = 0;
    private static final int SORT_BY_COUNT = 1;
    private static final int TIME_CUMULATIVE = 0;
    private static final int TIME_METHOD_ONLY = 1;

    /**
     * Prefixes stored per row in the indents vector and put in front of the detail text; each
     * nested level adds one INDENT of four spaces.
     */
    private static String NO_INDENT = "";
    private static String INDENT = "    ";

    /**
     * Linear search of profileNames by id; returns the label of the first match, or an empty
     * string when the id is not in the list (for example an id only offered in the simulator while
     * connected elsewhere).
     */
    String getProfileName(int what) {
        for (int i = 0; i < profileNames.size(); i++) {
            ProfileChoice pn = (ProfileChoice) profileNames.elementAt(i);
            if (pn.getId() == what) {
                return pn.toString();
            }
        }
        return "";
    }

    /**
     * Returns the list position of the choice with this id, or -1 when it is absent; the options
     * dialog uses the -1 case to fall back to the "nothing" choice.
     */
    int getProfileIndex(int what) {
        for (int i = 0; i < profileNames.size(); i++) {
            ProfileChoice pn = (ProfileChoice) profileNames.elementAt(i);
            if (pn.getId() == what) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Inverse of getProfileIndex: maps a combo selection back to its id; an index outside
     * profileNames makes elementAt throw.
     */
    int getProfileId(int selectedIndex) {
        return ((ProfileChoice) profileNames.elementAt(selectedIndex)).getId();
    }

    /**
     * Rebuilds the list of profile types from scratch, so calling it again drops stale entries;
     * the insertion order is the order shown in the combo, and ids are not in order (8 comes right
     * after 0).
     */
    void initProfileNames() {
        profileNames = new Vector();
        // The time, allocation, commit, move-to-RAM and user-count types are offered only when the
        // debug API reports the simulator.
        if (_ide.getDebugAPI().inSimulator()) {
            profileNames.addElement(new ProfileChoice(0, Resources.get("ProfileTime")));
            profileNames.addElement(new ProfileChoice(8, Resources
                                            .get("ProfileTimeWithNative")));
            profileNames.addElement(new ProfileChoice(1, Resources
                                            .get("ProfileNumberOfAllocations")));
            profileNames.addElement(new ProfileChoice(2, Resources
                                            .get("ProfileSizeOfAllocations")));
            profileNames.addElement(new ProfileChoice(3, Resources
                                            .get("ProfileNumberOfCommits")));
            profileNames.addElement(new ProfileChoice(4, Resources
                                            .get("ProfileSizeOfCommits")));
            profileNames.addElement(new ProfileChoice(5, Resources
                                            .get("ProfileNumberOfMovesToRAM")));
            profileNames.addElement(new ProfileChoice(6, Resources
                                            .get("ProfileSizeOfMovesToRAM")));
            profileNames.addElement(new ProfileChoice(7, Resources.get("ProfileUserCount")));
            // Page faults (id 10) are added only in the IDE mode that also creates the native and
            // XML toolbar buttons, and only inside the simulator branch.
            if (_ide.getInRIMMode()) {
                profileNames.addElement(new ProfileChoice(10, Resources.get("ProfilePageFaults")));
            }
        }
        // The two sampling types (ids 11 and 12) depend on the debug API version check; they are
        // the only types supported() accepts outside the simulator.
        if (_ide.getDebugAPI().versionCheck(1, 37)) {
            profileNames.addElement(new ProfileChoice(11, Resources.get("ProfileSample")));
            profileNames.addElement(new ProfileChoice(12, Resources.get("ProfileSampleAccurate")));
        }
        // The "nothing" choice (id 9) is added whatever the connection, so getProfileIndex(9)
        // never returns -1; the options dialog relies on this for its fallback.
        profileNames.addElement(new ProfileChoice(9, Resources.get("ProfileNothing")));
    }

    /**
     * Order matters here: profileNames must exist before the tabs are given their profile column
     * name, and the toolbar must exist before initialized is set and the first toolbar update
     * runs.
     */
    ProfileContents(Container frame, IDE ide) {
        super(frame, ide);
        initProfileNames();
        _contents = new ProfileTab[TAB_COUNT];
        _contents[SUMMARY_TAB] = new SummaryTab(frame, _ide);
        _contents[METHODS_TAB] = new MethodsTab(frame, _ide);
        _contents[SOURCE_TAB] = new SourceTab(frame, _ide);
        // Reads the profile type straight from the IDE rather than the field, which
        // restoreSettings fills in only later.
        int profileWhat = _ide.getProfileWhat();
        for (int i = 0; i < _contents.length; i++) {
            addTab("Profile" + _contents[i].getTabName(), _contents[i]);
            _contents[i].setProfileColumnName(profileWhat);
        }
        // The toolbar goes at the top of the panel shared by all tabs, not inside each tab.
        _panel.add(createToolBar(), "North");
        // This call reaches updateToolbar while initialized is still false, so it returns without
        // touching the buttons.
        tabSelected(_tabbedPane.getSelectedIndex());
        // From here on the update methods touch the buttons, all of which createToolBar has
        // assigned except the three optional ones.
        initialized = true;
    }

    /**
     * Called when the user switches tabs; back and forward only make sense per tab, so they are
     * recomputed for the new one.
     */
    void tabSelected(int index) {
        updateToolbar(index);
    }

    private void updateToolbarForSelectedTab() {
        updateToolbar(_tabbedPane.getSelectedIndex());
    }

    /**
     * Back and forward are enabled only while the target is paused, and then only if the given tab
     * reports history in that direction; only SourceTab can report true.
     */
    private void updateToolbar(int index) {
        if (!initialized) {
            return;
        }
        // Tabs outside the history-keeping source tab always answer false from
        // canGoBack/canGoForward, so both buttons stay disabled for them.
        if (_ide.getDebugAPI().isPaused()) {
            ProfileTab ptc = _contents[index];
            backButton.setEnabled(ptc.canGoBack());
            forwardButton.setEnabled(ptc.canGoForward());
        } else {
            backButton.setEnabled(false);
            forwardButton.setEnabled(false);
        }
    }

    /**
     * Refresh needs both a paused target and the API's permission, while clear depends only on the
     * API, since the clear button can interrupt a running target itself.
     */
    private void updateRefreshClearButtons() {
        if (!initialized) {
            return;
        }
        DebugAPI api = _ide.getDebugAPI();
        refreshButton.setEnabled(api.isPaused() && api.canRefreshProfileData());
        clearButton.setEnabled(api.canClearProfileData());
    }

    /**
     * Runs from updateOnTimer; the save, options and (in the extended mode) native and XML buttons
     * follow the paused state, and the nested calls then update back/forward and refresh/clear.
     */
    private void updateProfileButtons() {
        if (!initialized) {
            return;
        }
        DebugAPI api = _ide.getDebugAPI();

        // The optional buttons are touched only when the same mode check that created them in
        // createToolBar holds, since otherwise those fields stay null.
        if (!api.isPaused()) {
            saveButton.setEnabled(false);
            if (_ide.getInRIMMode()) {
                saveXmlButton.setEnabled(false);
                saveRawXmlButton.setEnabled(false);
            }
            optionsButton.setEnabled(false);
            if (_ide.getInRIMMode()) {
                nativeButton.setEnabled(false);
            }
        } else {
            saveButton.setEnabled(true);
            if (_ide.getInRIMMode()) {
                saveXmlButton.setEnabled(true);
                saveRawXmlButton.setEnabled(true);
            }

            optionsButton.setEnabled(true);
            if (_ide.getInRIMMode()) {
                nativeButton.setEnabled(true);
            }
        }
        updateToolbarForSelectedTab();
        updateRefreshClearButtons();
    }

    /**
     * Maps any row item (line, bytecode or method) to its enclosing method item, shows that method
     * on the source tab and switches to it; items with no method item or no method handle leave
     * the view unchanged.
     */
    private void openMethodSource(ProfileItem item) throws IDEError {
        _ide.getDebugger().mustBePaused();
        // findMethodItem may return null, for example for summary rows that belong to no method.
        item = ProfileData.findMethodItem(item);
        if (item != null) {
            Object methodHandle = item.getMethodHandle();
            if (methodHandle != null) {
                ((SourceTab) _contents[SOURCE_TAB]).showMethod(methodHandle);
                // Switching tabs only when needed avoids firing the tab change again when the
                // source tab is already shown.
                if (_tabbedPane.getSelectedIndex() != SOURCE_TAB) {
                    _tabbedPane.setSelectedIndex(SOURCE_TAB);
                }
            }
        }
        // The history of the source tab may have grown, so back/forward must be recomputed even
        // when nothing was shown.
        updateToolbarForSelectedTab();
    }

    /**
     * Saves the profiler settings to the IDE properties
     */
    void saveSettings(String name) {
        // The base class saves its own settings first; the keys below are global, not per tab, so
        // every profiler window shares them.
        super.saveSettings(name);
        IDEProperties properties = _ide.getProperties();
        properties.putIntProperty("ProfilerProfileWhat", profileWhat);
        properties.putIntProperty("ProfilerSortMethodsBy", sortBy);
        properties.putIntProperty("ProfilerMethodTimeType", methodTimeType);
        properties.putColorProperty("ColorProfileSource", getSourceColor());
        properties.putColorProperty("ColorProfileBytecode", getBytecodeColor());
    }

    /**
     * Returns the stored colour, or the given default when the property has no value yet, such as
     * on first use.
     */
    private Color colorOrDefault(IDEProperties properties, String name, Color defaultC) {
        Color result = properties.getColorProperty(name);
        if (result == null) {
            result = defaultC;
        }
        return result;
    }

    /**
     * Restores the profiler settings from the IDE properties
     */
    void restoreSettings(String name) {
        super.restoreSettings(name);
        IDEProperties properties = _ide.getProperties();

        // Never start on the source tab
        if (_tabbedPane.getSelectedIndex() == SOURCE_TAB) {
            _tabbedPane.setSelectedIndex(METHODS_TAB);
        }
        // Every value below is read back from the keys written by saveSettings; the colours fall
        // back to yellow for source lines and cyan for bytecode.
        profileWhat = properties.getIntProperty("ProfilerProfileWhat");
        sortBy = properties.getIntProperty("ProfilerSortMethodsBy");
        methodTimeType = properties.getIntProperty("ProfilerMethodTimeType");
        sourceColor = colorOrDefault(properties, "ColorProfileSource", Color.yellow);
        bytecodeColor = colorOrDefault(properties, "ColorProfileBytecode", Color.cyan);
    }

    /**
     * Timer hook; button state is polled this way because the paused state can change without any
     * event reaching this window.
     */
    void updateOnTimer() {
        updateProfileButtons();
    }
    
    
    /**
     * Fetches fresh data from the target, rebuilds the tables through update() and then recomputes
     * refresh/clear; an IDEError, including the one from mustBePaused, is reported instead of
     * thrown.
     */
    void refreshProfile() {
        try {
            _ide.getDebugger().mustBePaused();
            _ide.getDebugAPI().refreshProfileData();
            update();
            updateRefreshClearButtons();
        } catch (IDEError e) {
            _ide.error(e);
        }
    }

    /**
     * Clears on the target first; only if that succeeds are the tabs reset (expansions and source
     * history dropped) and redrawn at once. Not guarded by mustBePaused, since the clear button
     * may run it from a breakpoint hook.
     */
    private void clearProfileData() {
        try {
            _ide.getDebugAPI().clearProfile();
            clearAllContents();
            updateImmediately();
            updateRefreshClearButtons();
        } catch (IDEError e) {
            _ide.error(e);
        }
    }

    /**
     * Exports the methods tab as CSV no matter which tab is shown; a cancelled chooser (null) or a
     * refused createNewFile ends silently.
     */
    private void saveCsv() {
        try {
            _ide.getDebugger().mustBePaused();
            File f = ChooseFiles.getFileChooser().chooseFile("*.csv",
                                                             Resources.get("TitleSaveAs"),
                                                             "saveAs",
                                                             null,
                                                             2);
            if (f == null) {
                return;
            }

            if (!_ide.createNewFile(f)) {
                return;
            }
            // Only the methods tab is exported; ProfileTab.saveContents writes the module/method
            // table from the profile data, not the rows on screen.
            _contents[METHODS_TAB].saveContents(f);
        } catch (IDEError e) {
            _ide.error(e);
        }
    }

    /**
     * Switches to the profile type with id 12, stores it as the property, refreshes and then
     * writes three files named from fileName: ".xml", ".raw.xml" and, when the API returns
     * non-empty native data, ".dmp"; I/O failures become IDEError.
     */
    public void dumpSamples(String fileName) throws IDEError
    {
        try {
            // Only the field and the property are set here; the options dialog's confirm is the
            // place that also calls setProfileType on the API.
            setProfileWhat(12);
            _ide.getProperties().putIntProperty("ProfilerProfileWhat", getProfileWhat());
            // refreshProfile reports its own IDEError and does not rethrow, so the XML files are
            // written even when the refresh fails.
            refreshProfile();
            _contents[METHODS_TAB].saveXml(new File(fileName+".xml"));

            // The raw dump is whatever dumpProfileData prints to the stream; the stream is closed
            // only on the normal path.
            java.io.PrintStream pout = new java.io.PrintStream(new java.io.FileOutputStream(new File(fileName+".raw.xml")));
            _ide.getDebugAPI().dumpProfileData( pout );
            pout.close();

            // A null or zero-length native buffer means there is nothing to write, so no ".dmp"
            // file is created in that case.
            byte[] profileData = _ide.getDebugAPI().getNativeProfileInfo();
            if( profileData != null && profileData.length != 0 ) {
                java.io.FileOutputStream fout = new java.io.FileOutputStream(new File(fileName + ".dmp"));
                fout.write( profileData );
                fout.close();
            }
        } catch (IOException ioe) {
            throw new IDEError( ioe );
        }
    }


    /**
     * Same flow as saveCsv but with an unfiltered chooser, writing the nested XML report of the
     * methods tab.
     */
    private void saveXml() {
        try {
            _ide.getDebugger().mustBePaused();
            File f = ChooseFiles.getFileChooser().chooseFile("*",
                                                             Resources.get("TitleSaveAs"),
                                                             "saveAs",
                                                             null,
                                                             2);
            if (f == null) {
                return;
            }

            if (!_ide.createNewFile(f)) {
                return;
            }
            _contents[METHODS_TAB].saveXml(f);
        } catch (IDEError e) {
            _ide.error(e);
        }
    }

    /**
     * Writes the native profile buffer to the chosen ".dmp" file, runs NativeProfile over it with
     * the map and optional ELF file, sends its text output to the ".txt" file and opens that file
     * in a source window. Paths come from properties that NativeProfileDialog stores when
     * confirmed.
     */
    private void saveNativeProfile() throws IDEError
    {
        // Fetched before mustBePaused runs; a failure here propagates out of the method as
        // IDEError to the button handler.
        byte[] profileData = _ide.getDebugAPI().getNativeProfileInfo();
        try {
            _ide.getDebugger().mustBePaused();
            NativeProfileDialog dlg = new NativeProfileDialog();
            dlg.setVisible(true);
            if( !dlg.wasConfirmed() ) {
                return;
            }

            IDEProperties properties = _ide.getProperties();

            // The dialog saved these values just before; an empty ELF path means no ELF file is
            // passed to NativeProfile.
            String dmp = properties.getStringProperty("ProfilerNativeDmp");
            File dmpFile = new File(dmp);
            String txt = properties.getStringProperty("ProfilerNativeTxt");
            File txtFile = new File(txt);
            String map = properties.getStringProperty("ProfilerNativeMap");
            File mapFile = new File(map);
            String elf = properties.getStringProperty("ProfilerNativeElf");
            File elfFile = new File(elf);

            java.io.FileOutputStream out = null;
            // A failed write of the dump file is reported and ends the operation.
            try {
                // Written, flushed and closed in sequence; any failure goes to the catch below,
                // which closes the stream and stops before the checks.
                out = new java.io.FileOutputStream(dmpFile);
                out.write(profileData);
                out.flush();
                out.close();
            } catch (Throwable th) {
                // Writing the dump failed: close, report and give up
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException ioe) {
                    // Ignore
                }
                _ide.error(new IDEError(th));
                return;
            }

            // The checks run after the dump is written, so a missing map or text directory still
            // leaves the new dump file on disk; the text file only needs an existing parent
            // directory because it is created below.
            if( !dmpFile.exists() ) {
                throw new IDEError("Cannot open " + dmp);
            }
            if( !mapFile.exists() ) {
                throw new IDEError("Cannot open " + map);
            }
            if( !txtFile.getParentFile().exists() ) {
                throw new IDEError("Cannot open " + txt);
            }
            // The ELF file is checked only when a path was given, matching the optional argument
            // below.
            if( elf.length() != 0 && !elfFile.exists() ) {
                throw new IDEError("Cannot open " + elf);
            }

            // The sink is final so the anonymous OutputSink can capture it; each emitted object
            // becomes one line, with null printed as "null".
            final java.io.PrintStream p = new java.io.PrintStream(new java.io.FileOutputStream(txtFile));
            NativeProfile.OutputSink iOut = new NativeProfile.OutputSink() { public void emit(Object o) { p.println(o == null ? "null" : o.toString());}; };

            try {
                // Arguments are the optional GC filter, then dump, map and, if set, ELF. Example:
                // GC-only selected and empty ELF gives {"-onlygc", dmp, map}; "show all" adds no
                // flag. The GC flag wins if both booleans are somehow true.
                Vector v = new Vector();
                if( properties.getBoolProperty("ProfilerNativeGC") ) {
                    v.addElement("-onlygc");
                } else if( properties.getBoolProperty("ProfilerNativeNoGC") ) {
                    v.addElement("-nogc");
                }
                v.addElement(dmp);
                v.addElement(map);
                if( elf.length() != 0 ) {
                    v.addElement(elf);
                }

                String[] args = new String[v.size()];
                for( int i = 0; i < args.length; i++ ) {
                    args[i] = (String)v.elementAt(i);
                }

                // The output stream is flushed and closed only after profile returns, so the text
                // file is complete before it is opened.
                NativeProfile.profile(iOut, args);
                p.flush();
                p.close();

                // Opening the text file returns its window, or null; checkIfStale is called on it
                // so a window already showing an older copy of the file can notice the new
                // contents.
                SourceContents src = _ide.getWindowManager().openSourceFile(txtFile, -1);
                if( src != null ) {
                    src.checkIfStale();
                }
            } catch (IOException ioe) {
                p.close();
                throw new IDEError( ioe );
            }

        } catch (Throwable e) {
            _ide.error( new IDEError(e) );
        }
    }

    /**
     * Streams the API's raw profile dump to the chosen file; any Throwable during writing closes
     * the stream and is reported, without rethrowing.
     */
    private void saveRawXml() {
        try {
            _ide.getDebugger().mustBePaused();
            File f = ChooseFiles.getFileChooser().chooseFile("*",
                                                             Resources.get("TitleSaveAs"),
                                                             "saveAs",
                                                             null,
                                                             2);
            if (f == null) {
                return;
            }

            if (!_ide.createNewFile(f)) {
                return;
            }
            java.io.PrintStream out = null;
            try {
                out = new java.io.PrintStream(new java.io.FileOutputStream(f));
                _ide.getDebugAPI().dumpProfileData(out);
                out.close();
            } catch (Throwable th) {
                if (out != null) {
                    out.close();
                }
                _ide.error(new IDEError(th));
            }
        } catch (IDEError e) {
            _ide.error(e);
        }
    }

    /**
     * Only expansion and history state is reset here; the row vectors are replaced on the next
     * update.
     */
    private void clearAllContents() {
        for (int i = 0; i < _contents.length; i++) {
            _contents[i].reset();
        }
    }

    /**
     * Creates the named button, wires its listener, sets the localised tooltip and appends it;
     * toolbar order is the call order in createToolBar.
     */
    private JButton addToolButton(JToolBar bar, String name, String tip, ActionListener listener) {
        JButton button = _ide.makeButton(name);
        button.addActionListener(listener);
        button.setToolTipText(Resources.get(tip));
        bar.add(button);
        return button;
    }

    /**
     * Builds a fixed toolbar: refresh and clear, back and forward, options, save, and in one IDE
     * mode three more export buttons. The returned fields are read by the update methods, so this
     * must run before initialized is set.
     */
    Component createToolBar() {
        JToolBar bar = new JToolBar("Profile");
        bar.setFloatable(false);
        // mustBePaused is checked here and again inside refreshProfile; the first failure goes to
        // the error handler.
        refreshButton = addToolButton(bar, "ProfileRefresh", "ToolTipProfileRefresh", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    _ide.getDebugger().mustBePaused();
                    refreshProfile();
                } catch (IDEError idee) {
                    _ide.error(idee);
                }
            }
        });
        // Clearing works while running: the target is interrupted and clearProfileData runs from
        // the breakpoint hook instead of requiring the user to pause first.
        clearButton = addToolButton(bar, "ProfileClear", "ToolTipProfileClear", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                DebugAPI api = _ide.getDebugAPI();
                if (api.isPaused()) {
                    clearProfileData();
                } else {
                    api.interruptAndRunHook(new OnBreakpointHook() {
                        public void onBreakpoint() {
                            clearProfileData();
                        }
                    });
                }
            }
        });
        bar.addSeparator();
        // Back and forward go to the tab currently selected; only SourceTab keeps history, the
        // others have empty goBack/goForward.
        backButton = addToolButton(bar, "Back", "ToolTipProfileBack", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    _ide.getDebugger().mustBePaused();
                    _contents[_tabbedPane.getSelectedIndex()].goBack();
                } catch (IDEError idee) {
                    _ide.error(idee);
                }
            }
        });
        forwardButton = addToolButton(bar, "Forward", "ToolTipProfileForward", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    _ide.getDebugger().mustBePaused();
                    _contents[_tabbedPane.getSelectedIndex()].goForward();
                } catch (IDEError idee) {
                    _ide.error(idee);
                }
            }
        });
        bar.addSeparator();
        // The options dialog builds and shows itself; its confirm applies the settings and
        // redraws.
        optionsButton = addToolButton(bar, "ProfileOptions", "ToolTipProfileOptions", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    _ide.getDebugger().mustBePaused();
                    (new ProfileOptionsPanel()).showDialog();
                } catch (IDEError idee) {
                    _ide.error(idee);
                }
            }
        });
        bar.addSeparator();
        saveButton = addToolButton(bar, "ProfileSave", "ToolTipProfileSave", new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                try {
                    _ide.getDebugger().mustBePaused();
                    saveCsv();
                } catch (IDEError idee) {
                    _ide.error(idee);
                }
            }
        });
        // The native, XML and raw XML buttons exist only in this mode; outside it the fields stay
        // null, which is why updateProfileButtons repeats the same check.
        if (_ide.getInRIMMode()) {
            nativeButton = addToolButton(bar, "ProfileNative", "ToolTipProfileNative", new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        _ide.getDebugger().mustBePaused();
                        saveNativeProfile();
                    } catch (IDEError idee) {
                        _ide.error(idee);
                    }
                }
            });
            saveXmlButton = addToolButton(bar, "ProfileSaveXml", "ToolTipProfileSaveXml", new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        _ide.getDebugger().mustBePaused();
                        saveXml();
                    } catch (IDEError idee) {
                        _ide.error(idee);
                    }
                }
            });
            saveRawXmlButton = addToolButton(bar, "ProfileSaveRawXml", "ToolTipProfileSaveRawXml", new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        _ide.getDebugger().mustBePaused();
                        saveRawXml();
                    } catch (IDEError idee) {
                        _ide.error(idee);
                    }
                }
            });
        }
        return bar;
    }

    private void setSortBy(int type) {
        sortBy = type;
    }

    private int getSortBy() {
        return sortBy;
    }

    private void setProfileWhat(int type) {
        profileWhat = type;
    }

    private int getProfileWhat() {
        return profileWhat;
    }

    private void setMethodTimeType(int type) {
        methodTimeType = type;
    }

    private int getMethodTimeType() {
        return methodTimeType;
    }

    private void setSourceColor(Color c) {
        sourceColor = c;
    }

    private Color getSourceColor() {
        return sourceColor;
    }

    private void setBytecodeColor(Color c) {
        bytecodeColor = c;
    }

    private Color getBytecodeColor() {
        return bytecodeColor;
    }

    /**
     * Returns the source text for an item that has a line handle, fetching it from the debug API
     * on first use and caching it in the handle via setLine; null when there is no line handle or
     * no text.
     */
    String resolveSourceLine(ProfileItem item) {
        ProfileSourceLine psl = item.getLineHandle();
        if (psl == null) {
            return null;
        }
        // A cached line skips the API call, so repeated table paints do not query the target for
        // each cell.
        Object line = psl.getLine();
        if (line == null) {
            line = _ide.getDebugAPI().getSourceLine(psl.getDebugAddress());
            psl.setLine(line);
        }
        if (line == null) {
            return null;
        }
        return line.toString();
    }

    /**
     * Decides whether the tabs show data at all: in the simulator every type is accepted;
     * elsewhere only the two sampling types (ids 11 and 12), and only if the API passes the same
     * version check that offered them.
     */
    boolean supported() {
        if (_ide.getDebugAPI().inSimulator()) {
            return true;
        }
        switch (getProfileWhat()) {
        case 11:
        case 12:
            return _ide.getDebugAPI().versionCheck(1, 37);
        default:
            return false;
        }
    }

    /**
     * Table of all profiled modules and their methods, with an "all methods" row on top.
     */
    class MethodsTab extends ProfileTab {
        /**
         * Created lazily on the first paused update; its ticks and count are -1, so addRow leaves
         * its numeric columns blank.
         */
        private ProfileItem allItem;
        
        MethodsTab(Container frame, IDE ide) {
            super(frame, ide, "Methods");
        }

        void saveContents(File f) throws IDEError {
            super.saveContents(f);
        }

        /**
         * Rebuilds the rows only while paused; when the type is not supported the table ends up
         * empty, because rows are cleared before the check.
         */
        void updateContents() throws IDEError {
            DebugAPI debugAPI = _ide.getDebugAPI();
            if (!debugAPI.isPaused()) {
                return;
            }

            // Created once and reused, so its expanded state in the hashtable survives across
            // updates.
            if (allItem == null) {
                allItem = new ProfileSimpleItem(-1, -1, Resources.get("ProfileAll"));
            }
            
            resetItems();

            if (supported()) {
                ProfileData profileData;
                try {
                    profileData = debugAPI.getProfileData();
                } catch (IDEError e) {
                    _ide.error(e);
                    return;
                }

                // The tick mode is a static switch on ProfileItem, so it must be set before any
                // row reads ticks; it also affects the other tabs.
                switch (getMethodTimeType()) {
                case TIME_CUMULATIVE:
                    ProfileItem.setTickMode(true);
                    break;
                case TIME_METHOD_ONLY:
                    ProfileItem.setTickMode(false);
                    break;
                }

                // Percentages on this tab are relative to execution ticks, unlike the summary tab,
                // which uses total ticks including idle and GC.
                setTotalTicks(profileData.getTotalExecutionTicks());
                // When the "all" row is expanded, every method is listed flat under it before the
                // per-module tree that follows.
                if (isExpanded(allItem)) {
                    addRow(minusIcon, allItem, NO_INDENT);
                    addChildRows(profileData.getAllMethods(), INDENT, 1);
                } else {
                    addRow(plusIcon, allItem, NO_INDENT);
                }
                // The profile data itself is the root source, so its children (the modules) become
                // the top rows.
                addChildRows(profileData, NO_INDENT, 1);
            }

            super.updateContents();
        }
    }

    /**
     * Shows one method at a time with its callers and its per-line breakdown, and keeps a
     * browser-style history of methods shown.
     */
    class SourceTab extends ProfileTab {
        /**
         * Method being shown; null until showMethod runs, in which case the tab stays empty.
         */
        private Object currentHandle;
        private ProfileItem callersItem;

        /**
         * Methods visited in order; entries beyond historyIndex are the forward history.
         */
        private Vector history = new Vector();
        /**
         * One-based position of the current method in history: 0 means empty, and the shown method
         * is element historyIndex - 1.
         */
        private int historyIndex;

        SourceTab(Container frame, IDE ide) {
            super(frame, ide, "Source");
        }

        /**
         * The percent column of rows that are methods gets a tooltip about call percentages; other
         * cells use the base tooltips.
         */
        String getToolTip(int row, int col) {
            switch (col) {
            case COL_PERCENT:
                if (itemAt(row).getMethodHandle() != null) {
                    return Resources.get("ProfileToolTipPercentCall");
                }
                break;
            default:
                // Ignore
            }
            return super.getToolTip(row, col);
        }

        /**
         * Pushing a new method truncates forward history first. Example: history [A,B,C] with
         * index 2 (showing B), then showMethod(D) gives [A,B,D] and index 3. Showing the current
         * handle again or null adds nothing but still refreshes.
         */
        void showMethod(Object methodHandle) {
            if (methodHandle != currentHandle && methodHandle != null) {
                // setSize cuts off every entry after the current one, the usual behaviour of a
                // browser history when a new page is visited.
                history.setSize(historyIndex);
                history.addElement(methodHandle);
                historyIndex++;
                expandHandle(methodHandle);
            }
            // Runs even when no history entry was added, so the tab redraws for the current
            // handle.
            setCurrentMethod(methodHandle);
        }

        /**
         * Update errors are swallowed here; updateContents already reports data-fetch errors
         * itself.
         */
        private void setCurrentMethod(Object methodHandle) {
            currentHandle = methodHandle;
            try {
                updateContents();
            } catch (IDEError ex) {
                // Ignore
            }
        }

        void saveContents(File f) throws IDEError {
            super.saveContents(f);    
        }

        /**
         * Rows are cleared even when nothing is shown, so an unsupported type or null handle gives
         * an empty table.
         */
        void updateContents() throws IDEError {
            DebugAPI debugAPI = _ide.getDebugAPI();
            if (!debugAPI.isPaused()) {
                return;
            }
            resetItems();
            if (supported() && currentHandle != null) {
                ProfileData profileData;
                try {
                    profileData = debugAPI.getProfileData();
                } catch (IDEError e) {
                    _ide.error(e);
                    return;
                }
                // A method absent from the profile data, for example after a clear, leaves the
                // table empty but still redrawn.
                ProfileMethod method = profileData.getProfileMethod(currentHandle);
                if (method == null) {
                    super.updateContents();
                    return;
                }
                switch (getMethodTimeType()) {
                case TIME_CUMULATIVE:
                    ProfileItem.setTickMode(true);
                    break;
                case TIME_METHOD_ONLY:
                    ProfileItem.setTickMode(false);
                    break;
                }

                // The callers row is created once and starts expanded; reset marks it expanded
                // again so a cleared profile starts open.
                if (callersItem == null) {
                    callersItem = new ProfileSimpleItem(-1, -1, Resources.get("ProfileCallers"));
                    markExpanded(callersItem);
                }
                setTotalTicks(profileData.getTotalExecutionTicks());
                // Callers come first, then the method row whose children are its source lines or
                // bytecodes.
                if (isExpanded(callersItem)) {
                    addRow(minusIcon, callersItem, NO_INDENT);
                    addChildRows(method.getCallers(), INDENT, -1);
                } else {
                    addRow(plusIcon, callersItem, NO_INDENT);
                }
                if (isExpanded(method)) {
                    addRow(minusIcon, method, NO_INDENT);
                    addChildRows(method, INDENT, -1);
                } else {
                    addRow(plusIcon, method, NO_INDENT);
                }
            }
            super.updateContents();
        }

        /**
         * Back needs at least one entry before the current one, hence greater than 1 and not
         * greater than 0.
         */
        boolean canGoBack() {
            return historyIndex > 1;
        }

        /**
         * Forward is possible while entries remain past the current position, for example index 2
         * in a history of size 3.
         */
        boolean canGoForward() {
            return historyIndex < history.size();
        }

        /**
         * Moves the position first and then shows element historyIndex - 1, keeping the one-based
         * convention; the toolbar is refreshed because the new position changes both buttons.
         */
        void goForward() {
            if (historyIndex < history.size()) {
                historyIndex++;
                setCurrentMethod(history.elementAt(historyIndex - 1));
                updateToolbarForSelectedTab();
            }
        }

        void goBack() {
            if (historyIndex > 1) {
                historyIndex--;
                setCurrentMethod(history.elementAt(historyIndex - 1));
                updateToolbarForSelectedTab();
            }
        }

        /**
         * Clears the expansion table through the base reset, then drops the history and current
         * method; the callers row is re-marked expanded so it reopens after a clear.
         */
        void reset() {
            super.reset();
            history.removeAllElements();
            historyIndex = 0;
            currentHandle = null;
            if (callersItem != null) {
                markExpanded(callersItem);
            }
        }
    }

    /**
     * Shows the overall split of ticks: idle, code execution and a garbage-collection row that can
     * expand to its RAM and full parts.
     */
    class SummaryTab extends ProfileTab {
        /**
         * Recreated on each update from the current GC figures, so its totals follow the latest
         * data.
         */
        private ProfileItem gcSummary;
        
        SummaryTab(Container frame, IDE ide) {
            super(frame, ide, "Summary");
        }

        String getToolTip(int row, int col) {
            switch (col) {
            case COL_PERCENT:
                return Resources.get("ProfileToolTipPercentSummary");
            default:
                // ignore
            }
            return super.getToolTip(row, col);
        }

        void saveContents(File f) throws IDEError {
            super.saveContents(f);
        }

        /**
         * Each update collapses and drops the old GC summary, builds a new one from the RAM and
         * full GC items and marks it expanded before deciding how to draw it.
         */
        void updateContents() throws IDEError {
            DebugAPI debugAPI = _ide.getDebugAPI();
            if (!debugAPI.isPaused()) {
                return;
            }

            if (gcSummary != null) {
                markCollapsed(gcSummary);
                gcSummary = null;
            }
            
            resetItems();

            if (supported()) {

                ProfileData profileData;
                try {
                    profileData = debugAPI.getProfileData();
                } catch (IDEError e) {
                    _ide.error(e);
                    return;
                }

                ProfileItem gcRam = profileData.getGCRam();
                ProfileItem gcFull = profileData.getGCFull();
                ProfileItem idle = profileData.getIdle();
                long total = profileData.getTotalTicks();
                profileData.getTotalExecutionTicks();

                // Sums both GC items. Example: RAM 300 ticks over 4 runs and full 700 ticks over 1
                // run give a row of 1000 ticks and count 5.
                gcSummary = new ProfileSimpleItem(gcRam.getTicks() + gcFull.getTicks(),
                                                  gcRam.getCount() + gcFull.getCount(),
                                                  Resources.get("ProfileGC"));
                markExpanded(gcSummary);
                setTotalTicks(total);

                // Percentages here use total ticks, so the idle, code-execution and GC rows split
                // the whole profile between them.
                addRow(noIcon, idle, NO_INDENT);

                addRow(noIcon, profileData.getCodeExecution(), NO_INDENT);

                if (isExpanded(gcSummary)) {
                    addRow(minusIcon, gcSummary, NO_INDENT);
                    addRow(noIcon, gcRam, INDENT);
                    addRow(noIcon, gcFull, INDENT);
                } else {
                    addRow(plusIcon, gcSummary, NO_INDENT);
                }

            }
            super.updateContents();
        }

        void reset() {
            super.reset();
            if (gcSummary != null) {
                markExpanded(gcSummary);
            }
        }
    }

    /**
     * Base table tab: rows live in parallel vectors (icon, item, indent and preformatted percent,
     * tick and count text) that share an index per row, plus a hashtable of expanded item handles.
     * Subclasses fill rows in updateContents and then call the base updateContents.
     */
    class ProfileTab extends TableContents {
        protected ImageIcon noIcon;
        protected ImageIcon plusIcon;
        protected ImageIcon minusIcon;
        /**
         * Maps an item's handle to itself; only key presence matters, so a handle is expanded
         * exactly when it is a key.
         */
        protected Hashtable expandedItems = new Hashtable();

        /**
         * Looks up the item's handle, not the item, so a fresh item object with the same handle
         * keeps the expanded state of an earlier one.
         */
        boolean isExpanded(ProfileItem o) {
            return expandedItems.get(o.getHandle()) != null;
        }
        void markExpanded(ProfileItem item) {
            Object o = item.getHandle();
            expandedItems.put(o, o);
        }
        void markCollapsed(ProfileItem item) {
            expandedItems.remove(item.getHandle());
        }
        /**
         * Marks the given method handle as expanded
         */
        void expandHandle(Object methodHandle) {
            // Stores a raw method handle rather than an item; SourceTab.showMethod uses it to mark
            // a method without having its item at hand.
            expandedItems.put(methodHandle, methodHandle);
        }
        void clearExpanded() {
            expandedItems.clear();
        }

        /**
         * The percent pattern multiplies by 100 and adds the sign, so 0.25 becomes "25.00%".
         */
        private DecimalFormat percentFormat = new DecimalFormat("####0.00%");
        private String tabName;
        protected Vector icons = new Vector();
        protected Vector indents = new Vector();
        /**
         * All six row vectors must stay the same length; addRow appends to each and resetItems
         * replaces all of them together.
         */
        protected Vector items = new Vector();
        protected Vector percentTexts = new Vector();
        protected Vector tickTexts = new Vector();
        protected Vector countTexts = new Vector();
        private String[] columnNames;
        private DecimalFormat decimalFormat = new DecimalFormat("####0.00");
        /**
         * Divisor for the percent column; stays 0 until setTotalTicks runs, and a 0 total leaves
         * the column blank rather than dividing.
         */
        private double totalTicks;
        /**
         * Column order of the table, used both for headers and for getValueAt; COL_PROFILE shows
         * the value of the chosen profile type.
         */
        protected static final int COL_DETAIL = 0;
        protected static final int COL_PERCENT = 1;
        protected static final int COL_PROFILE = 2;
        protected static final int COL_COUNT = 3;
        protected static final int NO_VALUE = -1;
        private static final int TYPE_OTHER = 0;
        private static final int TYPE_BYTECODE = 1;
        private static final int TYPE_LINE = 2;

        
        int getColumnCount() {
            return 4;
        }

        /**
         * Row count follows the icons vector, which addRow fills alongside the others.
         */
        int getRowCount() {
            if (icons != null) {
                return icons.size();
            }
            return 0;
        }

        ImageIcon getRowIcon(int i) {
            return (ImageIcon) icons.elementAt(i);
        }

        /**
         * Headers are built on first request; the profile column starts empty and is named later
         * by setProfileColumnName.
         */
        String getColumnName(int col) {
            if (columnNames == null) {
                columnNames = new String[getColumnCount()];
                columnNames[COL_DETAIL] = Resources.get("ProfileDetail");
                columnNames[COL_PERCENT] = Resources.get("ProfilePercent");
                columnNames[COL_PROFILE] = "";
                columnNames[COL_COUNT] = Resources.get("ProfileCount");
            }
            return columnNames[col];
        }

        /**
         * Names the value column after the chosen profile type, for example the label of the time
         * choice, and tells the table to repaint its headers.
         */
        void setProfileColumnName(int what) {
            columnNames[COL_PROFILE] = getProfileName(what);
            columnHeadersChanged();
        }
        
        /**
         * The detail column shows the indent followed by the source text when the item has a line,
         * otherwise the item's own text; the numeric columns return text formatted once in addRow.
         */
        Object getValueAt(int row, int col) {
            switch (col) {
            case COL_DETAIL:
                ProfileItem item = (ProfileItem) itemAt(row);
                String line = resolveSourceLine(item);
                if (line != null) {
                    return ((String) indents.elementAt(row)) + line;
                }
                return ((String) indents.elementAt(row)) + item.toString();
            case COL_PERCENT:
                return (String) percentTexts.elementAt(row);
            case COL_PROFILE:
                return (String) tickTexts.elementAt(row);
            case COL_COUNT:
                return (String) countTexts.elementAt(row);
            default:
                return "";
            }
        }

        /**
         * Detail cells show the method handle's text when there is one; percent cells explain what
         * the percentage is relative to, by item kind and time mode; other columns fall back to
         * the cell value.
         */
        String getToolTip(int row, int col) {
            ProfileItem item;
            switch (col) {
            case COL_DETAIL:
                item = (ProfileItem) itemAt(row);
                Object handle = item.getMethodHandle();
                if (handle != null) {
                    return handle.toString();
                }
                return (String) getValueAt(row, col);
            case COL_PERCENT:
                item = (ProfileItem) itemAt(row);
                // Module is tested before method, so an item that were both would get the module
                // text.
                if (item instanceof ProfileModule) {
                    return Resources.get("ProfileToolTipPercentDebugModule");
                }
                if (item instanceof ProfileMethod) {
                    switch (getMethodTimeType()) {
                    case TIME_CUMULATIVE:
                        return Resources.get("ProfileToolTipPercentDebugMethod");
                    case TIME_METHOD_ONLY:
                        return Resources.get("ProfileToolTipPercentDebugMethodOnly");
                    default:
                        return (String)getValueAt(row, col);
                    }
                }
                return Resources.get("ProfileToolTipPercentItem");
            default:
                // Ignore
            }
            return (String) getValueAt(row, col);
        }

        void setTotalTicks(long total) {
            totalTicks = total;
        }
        
        /**
         * Appends one row and formats its columns at once. Ticks of -1 mean "no value", so all
         * three numeric cells are blank; otherwise a count of -1 blanks only the count cell.
         * Example: 250 ticks of 1000 total with count 7 gives "25.00%", "250", "7".
         */
        void addRow(ImageIcon icon, ProfileItem item, String indent) {
            icons.add(icon);
            items.add(item);
            indents.add(indent);
            long clocks = item.getTicks();
            int count = item.getCount();
            if (clocks == -1) {
                percentTexts.add("");
                tickTexts.add("");
                countTexts.add("");
            } else {
                // totalTicks must be set before rows are added, since the percent text is fixed
                // here and not recomputed on paint.
                if (totalTicks == 0) {
                    percentTexts.add("");
                } else {
                    percentTexts.add(percentFormat.format(((double) clocks) / totalTicks));
                }
                tickTexts.add(Long.toString(clocks));
                if (count == NO_VALUE) {
                    countTexts.add("");
                } else {
                    countTexts.add(Integer.toString(count));
                }
            }
        }

        /**
         * New vectors rather than cleared ones, so any reference to the old ones keeps the
         * previous rows.
         */
        void resetItems() {
            icons = new Vector();
            indents = new Vector();
            items = new Vector();
            percentTexts = new Vector();
            tickTexts = new Vector();
            countTexts = new Vector();
        }

        /**
         * Classifies a row by its item's type so both colour methods pick the same case; the
         * column is not used.
         */
        private int itemType(int row, int col) {
            ProfileItem item = itemAt(row);
            if (item instanceof ProfileByteCode) {
                return TYPE_BYTECODE;
            } else if (item instanceof ProfileLine) {
                return TYPE_LINE;
            }
            return TYPE_OTHER;
        }
        
        /**
         * Bytecode and source line rows use the configurable colours; everything else uses the
         * table default.
         */
        Color getBackground(int row, int col) {
            switch (itemType(row, col)) {
            case TYPE_BYTECODE:
                return getBytecodeColor();
            case TYPE_LINE:
                return getSourceColor();
            default:
                return super.getBackground(row, col);
            }
        }

        /**
         * Text on coloured rows is forced to black, since the row colour can be set to anything.
         */
        Color getForeground(int row, int col) {
            switch (itemType(row, col)) {
            case TYPE_BYTECODE:
            case TYPE_LINE:
                return Color.black;
            default:
                return super.getForeground(row, col);
            }
        }

        /**
         * Left-aligns the detail text and right-aligns the numeric columns; non-label components
         * pass through unchanged.
         */
        class AlignedCellRenderer extends IconCellRenderer {
            public Component getTableCellRendererComponent(JTable table, Object value,
                                                           boolean isSelected, boolean hasFocus,
                                                           int row, int column) {
                Component c = super.getTableCellRendererComponent(table, value, isSelected,
                                                                  hasFocus, row, column);
                if (!(c instanceof JLabel)) {
                    return c;
                }
                if (column == COL_DETAIL) {
                    ((JLabel) c).setHorizontalAlignment(SwingConstants.LEFT);
                } else {
                    ((JLabel) c).setHorizontalAlignment(SwingConstants.RIGHT);
                }
                return c;
            }
        }

        /**
         * Icons come from the IDE, and iconClick compares row icons by identity against noIcon, so
         * the same instances must be used in addRow.
         */
        ProfileTab(Container frame, IDE ide, String name) {
            super(frame, ide);
            noIcon = _ide.getNoneIcon();
            plusIcon = _ide.getPlusIcon();
            minusIcon = _ide.getMinusIcon();
            // One renderer for all Object cells, which covers every column since getValueAt
            // returns strings.
            _table.setDefaultRenderer(Object.class, new AlignedCellRenderer());
            _table.setColumnSelectionAllowed(false);
            tabName = name;
        }

        /**
         * Default: no history. SourceTab is the tab that overrides this pair along with goBack and
         * goForward.
         */
        boolean canGoBack() {
            return false;
        }

        boolean canGoForward() {
            return false;
        }

        void goForward() {
            // Do nothing
        }

        void goBack() {
            // Do nothing
        }

        /**
         * Toggles the clicked row's expansion and rebuilds; out-of-range rows and rows drawn with
         * noIcon (leaves) are ignored.
         */
        void iconClick(int row) throws IDEError {
            _ide.getDebugger().mustBePaused();
            if (row < 0 || row >= icons.size()) {
                return;
            }
            // Identity comparison with the shared noIcon instance is how a leaf row is recognised.
            if (icons.elementAt(row) == noIcon) {
                return;
            }
            ProfileItem item = itemAt(row);
            if (isExpanded(item)) {
                markCollapsed(item);
            } else {
                markExpanded(item);
            }
            // update() rebuilds every row from the profile data; rows are never inserted or
            // removed in place.
            update();
        }

        /**
         * The tab name is appended to the key so each tab stores its own table settings.
         */
        void saveSettings(String name) {
            super.saveSettings(name + tabName);
        }

        void restoreSettings(String name) {
            super.restoreSettings(name + tabName);
        }

        String getTabName() {
            return tabName;
        }

        /**
         * Orders items by count from highest to lowest by subtracting the first count from the
         * second.
         */
        private Comparator countComparator = new Comparator() {
            public int compare(Object o1, Object o2) {
                return ((ProfileItem)o2).getCount() - ((ProfileItem)o1).getCount();
            }
        };

        /**
         * Chooses the sort for a list of children: if any child is a method or address, the user's
         * sort setting decides; other lists, and empty ones, use the default sortedChildren order.
         */
        protected ProfileItem[] sortedItems(ProfileItemSource source) {
            // Sorting by count applies only to lists holding methods or addresses
            for (Enumeration e = source.getChildrenKeys(); e.hasMoreElements();) {
                ProfileItem item = source.getChild(e.nextElement());
                // The loop returns at the first method or address, so the remaining children are
                // not inspected.
                if (item instanceof ProfileMethod || item instanceof ProfileAddress) {
                    switch (getSortBy()) {
                    case SORT_BY_COUNT:
                        return source.sortedChildren(countComparator);
                    default:
                        return source.sortedChildren();
                    }
                }
            }
            return source.sortedChildren();
        }

        /**
         * Appends one row per child in sorted order: leaves get noIcon, expanded items get
         * minusIcon plus their children one INDENT deeper, collapsed ones plusIcon. Recursion
         * stops at collapsed items or leaves.
         */
        void addChildRows(ProfileItemSource itemSource, String indent, int maxDepth) {
            ProfileItem[] children = sortedItems(itemSource);
            for (int i = 0; i < children.length; i++) {
                ProfileItem item = children[i];
                // An item with no children cannot be expanded, so it is drawn with noIcon, which
                // iconClick ignores.
                if (item.getChildCount() == 0) {
                    addRow(noIcon, item, indent);
                } else if (isExpanded(item)) {
                    addRow(minusIcon, item, indent);
                    // Children of a source line keep that line's leading whitespace
                    String line = resolveSourceLine(item);
                    String extraIndent = "";
                    if (line != null) {
                        int j;
                        for (j = 0; j < line.length()
                             && Character.isWhitespace(line.charAt(j)); j++);
                        extraIndent = line.substring(0, j);
                    }
                    // Example: a source line "    x = 1;" at indent "" gives children the indent "
                    // " + "" + INDENT, eight spaces, so bytecodes line up under the code text.
                    addChildRows(item, extraIndent + indent + INDENT, maxDepth);
                } else {
                    addRow(plusIcon, item, indent);
                }
            }
        }

        /**
         * Writes a CSV with a header naming the profile type, then one line per method of each
         * module: module, method name with commas removed, ticks, count. Returns silently when not
         * paused.
         */
        void saveContents(File f) throws IDEError {
            DebugAPI debugAPI = _ide.getDebugAPI();
            if (!debugAPI.isPaused()) {
                return;
            }
            ProfileData profileData;
            try {
                profileData = debugAPI.getProfileData();
            } catch (IDEError e) {
                _ide.error(e);
                return;
            }
            try {
                // Only IOException becomes IDEError; the stream is closed on the normal path.
                PrintStream out = new PrintStream(new FileOutputStream(f));
                out.print(Resources.get("ProfileCSVFileHeader1"));
                out.print(getProfileName(getProfileWhat()));
                out.print(Resources.get("ProfileCSVFileHeader2"));
                out.println();
                // Modules and their methods use the same sort as the tables, so the file order
                // matches the view.
                ProfileItem[] modules = sortedItems(profileData);
                for (int i = 0; i < modules.length; i++) {
                    ProfileItem module = modules[i];
                    Object moduleName =  module;
                    ProfileItem[] methods = sortedItems((ProfileItemSource) module);
                    for (int j = 0; j < methods.length; j++) {
                        ProfileItem method = methods[j];
                        out.print(moduleName);
                        out.print(", ");
                        String methodStr = method.toString();
                        Object handle = method.getMethodHandle();
                        // The full method name is used when the handle is a DebugMethod; otherwise
                        // the item's own text.
                        if (handle != null && handle instanceof DebugMethod) {
                            methodStr = ((DebugMethod) handle).getFullName();
                        }
                        // Commas are removed so a name such as one with a parameter list cannot
                        // split the CSV columns.
                        out.print(Util.replace(methodStr, ",", ""));
                        out.print(", ");
                        out.print(method.getTicks());
                        out.print(", ");
                        out.print(method.getCount());
                        out.println();
                    }
                }
                out.close();
            } catch (IOException e) {
                throw new IDEError(e);
            }
        }

        /**
         * Turns angle brackets into square brackets so a tag name cannot break the XML markup;
         * null passes through.
         */
        private String escapeName(String str)
        {
            if (str == null) {
                return str;
            }
            str = Util.replace(str, "<", "[");
            str = Util.replace(str, ">", "]");
            return str;
        }
        
        /**
         * Writes a single element with its content wrapped in CDATA, so characters such as '<' or
         * '&' in the text need no escaping.
         */
        private void writeElement(PrintStream out, String tagName, Object content)
        {
            String elementName = escapeName(tagName);
            out.print("<");
            out.print(elementName);
            out.print(">");
            out.print("<![CDATA[");
            out.print(content);
            out.print("]]>");
            out.print("</");
            out.print(elementName);
            out.print(">");
        }
        private void writeElement(PrintStream out, String tagName, String content)
        {
            String elementName = escapeName(tagName);
            out.print("<");
            out.print(elementName);
            out.print(">");
            out.print("<![CDATA[");
            out.print(content);
            out.print("]]>");
            out.print("</");
            out.print(elementName);
            out.print(">");
        }
        /**
         * The numeric overloads print the value without CDATA, since numbers contain no markup
         * characters.
         */
        private void writeElement(PrintStream out, String tagName, double value)
        {
            String elementName = escapeName(tagName);
            out.print("<");
            out.print(elementName);
            out.print(">");
            out.print(value);
            out.print("</");
            out.print(elementName);
            out.print(">");
        }
        private void writeElement(PrintStream out, String tagName, long value)
        {
            String elementName = escapeName(tagName);
            out.print("<");
            out.print(elementName);
            out.print(">");
            out.print(value);
            out.print("</");
            out.print(elementName);
            out.print(">");
        }
        private void writeElement(PrintStream out, String tagName, int value)
        {
            String elementName = escapeName(tagName);
            out.print("<");
            out.print(elementName);
            out.print(">");
            out.print(value);
            out.print("</");
            out.print(elementName);
            out.print(">");
        }
        
        /**
         * Writes method_name only when the handle is a DebugMethod; a null handle or stream writes
         * nothing.
         */
        private void writeMethodName(PrintStream out, Object handle)
        {
            if (handle == null || out == null) {
                return;
            }
            if (handle != null && handle instanceof DebugMethod) {
                String methodStr = ((DebugMethod) handle).getName();
                this.writeElement(out, "method_name", methodStr);
            }
        }
        private void writeFullMethodName(PrintStream out, Object handle)
        {
            if (handle == null || out == null) {
                return;
            }
            if (handle != null && handle instanceof DebugMethod) {
                String methodStr = ((DebugMethod) handle).getFullName();
                this.writeElement(out, "full_method_name", methodStr);
            }
        }
        
        /**
         * Writes a callers element listing each caller with its names, ticks, count and, when
         * execution ticks are positive, a percentage of them.
         */
        private void writeCallers(PrintStream out, ProfileItem method, long executionTotal)
        {
            if (method == null || out == null) {
                return;
            }
            
            out.print("<callers>");
            // The item must be a ProfileMethod; getCallers gives a source of caller items, sorted
            // like the tables.
            ProfileItem[] items = sortedItems(((ProfileMethod) method).getCallers());
            for (int i = 0; i < items.length; i++) {
                ProfileItem item = items[i];
                out.print("<caller>");
                this.writeFullMethodName(out, item.getMethodHandle());
                this.writeMethodName(out, item.getMethodHandle());
                this.writeElement(out, "name", item.toString());
                // Percent here is a plain number, not a percent format. Example: 37 ticks of 200
                // execution ticks gives "18.50". It is left out when the total is 0 to avoid
                // dividing by zero.
                if( executionTotal > 0 ) {
                    this.writeElement(out, "percent", decimalFormat.format((double) item.getTicks() / executionTotal * 100.0));
                }
                this.writeElement(out, "value", item.getTicks());
                this.writeElement(out, "count", item.getCount());
                out.print("</caller>");
            }
            out.print("</callers>");
        }
        /**
         * Writes every child of the item as a source_line element and recurses into each child's
         * own children, so nested lines and bytecodes appear as flat siblings inside the one
         * source_lines element.
         */
        private void writeSourceLines(PrintStream out, ProfileItem method, ProfileData profileData, boolean outputSourceLinesTag, long executionTotal)
        {
            if (method == null || out == null) {
                return;
            }
            // Only the outermost call opens and closes source_lines; recursive calls pass false.
            if (outputSourceLinesTag) {
                out.print("<source_lines>");
            }
            ProfileItem[] items = sortedItems((ProfileItemSource) method);
            for (int i = 0; i < items.length; i++) {
                ProfileItem item = items[i];
                out.print("<source_line>");
                // Each line is tagged with its enclosing method's names, found through
                // findMethodItem.
                ProfileItem sourceMethod = ProfileData.findMethodItem(item);
                if (sourceMethod != null) {
                    Object methodHandle = sourceMethod.getMethodHandle();
                    this.writeFullMethodName(out, methodHandle);
                    this.writeMethodName(out, methodHandle);
                }
                this.writeElement(out, "name", resolveSourceLine(item));
                if( executionTotal > 0 ) {
                    this.writeElement(out, "percent", decimalFormat.format((double) item.getTicks() / executionTotal * 100.0));
                }
                this.writeElement(out, "value", item.getTicks());
                this.writeElement(out, "count", item.getCount());
                out.print("</source_line>");
                // Recurses after closing this source_line, so children come out as the following
                // siblings rather than nested inside it.
                this.writeSourceLines(out, item, profileData, false, executionTotal);
            }
            if (outputSourceLinesTag) {
                out.print("</source_lines>");
            }
        }
        
        /**
         * Writes the XML report: profile type, totals (overall, execution, GC and its two parts,
         * idle), then each module with its methods, their callers and their source lines. Returns
         * silently when not paused.
         */
        void saveXml(File f) throws IDEError {
            DebugAPI debugAPI = _ide.getDebugAPI();
            if (!debugAPI.isPaused()) {
                return;
            }
            ProfileData profileData;
            try {
                profileData = debugAPI.getProfileData();
            } catch (IDEError e) {
                _ide.error(e);
                return;
            }
            try {
                PrintStream out = new PrintStream(new FileOutputStream(f));
                
                out.print("<profile_data>");
                out.println();
                this.writeElement(out, "type_name", getProfileName(getProfileWhat()));
                out.println();
                ProfileItem gcRamItem = profileData.getGCRam();
                ProfileItem gcFullItem = profileData.getGCFull();
                // The total is summed here from execution, GC and idle ticks. Example: 600 + 300 +
                // 100 gives 1000.
                long total = 0;
                long executionTotal = profileData.getCodeExecution().getTicks();
                long gcTotal =  gcRamItem.getTicks() + gcFullItem.getTicks();
                long idleTotal = profileData.getIdle().getTicks();
                total = executionTotal + gcTotal + idleTotal;
                    
                this.writeElement(out, "total", total);
                out.println();
                this.writeElement(out, "code_execution", executionTotal);
                out.println();
                this.writeElement(out, "gc", gcTotal);
                out.println();
                this.writeElement(out, "gc_ram", gcRamItem.getTicks());
                out.println();
                this.writeElement(out, "gc_full", gcFullItem.getTicks());
                out.println();
                this.writeElement(out, "idle", idleTotal);
                out.println();
                out.print("<modules>");
                out.println();
                // Modules are sorted like the table; each method also repeats its module name for
                // readers that process methods on their own.
                ProfileItem[] modules = sortedItems(profileData);
                for (int i = 0; i < modules.length; i++) {
                    ProfileItem module = modules[i];
                    Object moduleName = module;
                    out.print("<module>");
                    out.println();
                    this.writeElement(out, "module_name", moduleName);
                    out.println();
                    this.writeElement(out, "name", moduleName);
                    out.println();
                    out.print("<methods>");
                    out.println();
                    ProfileItem[] methods = sortedItems((ProfileItemSource) module);
                    for (int j = 0; j < methods.length; j++) {
                        ProfileItem method = methods[j];
                        out.print("<method>");
                        this.writeElement(out, "module_name", moduleName);
                        this.writeFullMethodName(out, method.getMethodHandle());
                        this.writeMethodName(out, method.getMethodHandle());
                        this.writeElement(out, "name", method.toString());
                        if( executionTotal > 0 ) {
                            this.writeElement(out, "percent", decimalFormat.format((double) method.getTicks() / executionTotal * 100.0));
                        }
                        this.writeElement(out, "value", method.getTicks());
                        this.writeElement(out, "count", method.getCount());
                        // Every method in the list is cast to ProfileMethod inside writeCallers.
                        this.writeCallers(out, method, executionTotal);
                        // true makes this outer call write the enclosing source_lines element.
                        this.writeSourceLines(out, method, profileData, true, executionTotal);
                        out.print("</method>");
                        out.println();
                    }
                    out.print("</methods>");
                    out.println();
                    out.print("</module>");
                    out.println();
                }
                out.print("</modules>");
                out.println();
                out.print("</profile_data>");
                out.println();
                out.close();
            } catch (IOException e) {
                throw new IDEError(e);
            }
        }

        /**
         * With no selection the table returns -1, which itemAt turns into null.
         */
        ProfileItem selectedItem() {
            return itemAt(_table.getSelectedRow());
        }

        /**
         * Returns null for any row outside the vectors, so callers can pass -1 or a stale index.
         */
        ProfileItem itemAt(int row) {
            if (row < 0 || row >= items.size()) {
                return null;
            }
            return (ProfileItem) items.elementAt(row); 
        }

        /**
         * Opens the double-clicked item's method on the source tab; itemAt returns null for
         * indexes it cannot resolve.
         */
        void doubleClick(int row) throws IDEError {
            _ide.getDebugger().mustBePaused();
            if (row < 0 || row > items.size()) {
                return;
            }
            ProfileItem item = itemAt(row);
            if (item != null) {
                openMethodSource(item);
            }
        }

        /**
         * Forgets every expansion; subclasses extend this to set their default expanded rows
         * again.
         */
        void reset() {
            clearExpanded();
        }

        /**
         * Jumps the code view to the selected item, trying the method handle first, then the
         * source line, then the raw address; an item with none of these does nothing.
         */
        void showSelectedCode() throws IDEError {
            ProfileItem item = selectedItem();
            if (item == null) {
                return;
            }
            Object handle = item.getMethodHandle();
            // A method handle is cast to DebugMethod here, and methodAddress turns it into an
            // address the debugger can show.
            if (handle != null) {
                _ide.getDebugger().showCodeAt(_ide.getDebugAPI().methodAddress((DebugMethod) handle));
                return;
            }
            ProfileSourceLine psl = item.getLineHandle();
            if (psl != null) {
                _ide.getDebugger().showCodeAt(psl.getDebugAddress());
                return;
            }
            ProfileAddress addr = item.getAddressHandle();
            if (addr != null) {
                _ide.getDebugger().showCodeAt(addr.getDebugAddress());
            }
        }

        /**
         * Builds the context menu from a table of menu keys to actions; createPopup decides which
         * keys appear and where.
         */
        JPopupMenu popupMenu(int row, int col) throws IDEError {
            _ide.getDebugger().mustBePaused();
            Hashtable menu = new Hashtable();
            menu.put("PopupProfileProfileSource", new WindowContents.MenuAction() {
                void perform() throws IDEError {
                    openMethodSource(selectedItem());
                }
            });
            menu.put("PopupProfileShowSource", new WindowContents.MenuAction() {
                void perform() throws IDEError {
                    showSelectedCode();
                }
            });
            menu.put("PopupProfileRefresh", new WindowContents.MenuAction() {
                void perform() {
                    refreshProfile();
                }
            });
            menu.put("PopupProfileClear", new WindowContents.MenuAction() {
                void perform() {
                    clearProfileData();
                }
            });
            // The "Profile" argument names the menu definition; the actions above are looked up by
            // key.
            return (JPopupMenu) _ide.getMenu().createPopup("Profile", menu);
        }
        
        /**
         * Empties the table and redraws through the base class without fetching data.
         */
        void clear() throws IDEError { 
            resetItems();
            super.updateContents();
        }
    }

    /**
     * Pairs a profile type id with its label; toString returns the label so a JComboBox built on
     * these shows the text.
     */
    class ProfileChoice {
        private int id;
        private String label;

        ProfileChoice(int id, String name) {
            this.id = id;
            label = name;
        }

        public String toString() {
            return label;
        }

        public int getId() {
            return id;
        }
    }
    
    /**
     * Options dialog with a general page (time mode, sort order, profile type) and a colours page;
     * confirm applies the choices to the outer fields.
     */
    private class ProfileOptionsPanel extends OptionsPanel {
        private JLabel sortLabel;
        private JLabel timeLabel;
        private JLabel profileLabel;
        private JButton sourceColorButton;
        private JButton bytecodeColorButton;
        private JComboBox sortCombo;
        private JComboBox methodTimeCombo;
        private JComboBox profileCombo;
        private MutableComboBoxModel sortModel;
        private MutableComboBoxModel charModel;

        ProfileOptionsPanel() {
            // Rebuilds the list so the combo reflects the current connection and version checks.
            initProfileNames();

            timeLabel = new JLabel(Resources.get("OptionsProfilerMethodTime"));
            methodTimeCombo = new JComboBox(new Object[] {Resources.get("OptionsProfilerMethodTimeCumulative"),
                                                          Resources.get("OptionsProfilerMethodTimeMethodOnly")});
            // The combo's order matches TIME_CUMULATIVE = 0 and TIME_METHOD_ONLY = 1, so the
            // stored value can be used as the index.
            methodTimeCombo.setSelectedIndex(getMethodTimeType());

            profileLabel = new JLabel(Resources.get("OptionsProfilerProfileWhat"));
            profileCombo = new JComboBox(profileNames);

            // A stored id that is not offered now, for example a simulator-only type, falls back
            // to the "nothing" choice, id 9, which initProfileNames always adds.
            int index = getProfileIndex(getProfileWhat());
            if (index == -1) {
                setProfileWhat(9);
                index = getProfileIndex(getProfileWhat());
            }
            profileCombo.setSelectedIndex(index);
            // When the profile type changes, the first sort entry is relabelled with the new
            // type's name while the selected sort index is kept. sortCombo and sortModel are
            // assigned below, before the dialog can fire this listener.
            profileCombo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        _ide.getDebugger().mustBePaused();
                        int selection = sortCombo.getSelectedIndex();
                        // The model has no set method, so the entry at index 0 is removed and a
                        // new label inserted there.
                        sortModel.removeElementAt(0);
                        int what = getProfileId(profileCombo.getSelectedIndex());
        
                        sortModel.insertElementAt(getProfileName(what), 0);
                        sortCombo.setSelectedIndex(selection);
                    } catch (IDEError idee) {
                        _ide.error(idee);
                    }
                }
            });
            
            // Entry 0 is the sort by the profile value, labelled with the type's name, and entry 1
            // is by count, matching SORT_BY_TIME and SORT_BY_COUNT.
            sortModel = new DefaultComboBoxModel();
            sortModel.addElement(getProfileName(getProfileWhat()));
            sortModel.addElement(Resources.get("ProfileCount"));
            sortLabel = new JLabel(Resources.get("OptionsProfilerSortBy"));
            sortCombo = new JComboBox(sortModel);
            sortCombo.setSelectedIndex(getSortBy());

            sourceColorButton = new JButton(Resources.get("OptionsButtonSource"));
            sourceColorButton.setBackground(getSourceColor());
            // One listener class shared by both colour buttons; the chosen colour is kept as the
            // button's background until confirm copies it.
            class ColorButtonListener implements ActionListener {
                public void actionPerformed(ActionEvent e) {
                    try {        
                        _ide.getDebugger().mustBePaused();
                        JButton button = (JButton) e.getSource();
                        Color c = JColorChooser.showDialog(getFrame(),
                                                           Resources.get("OptionsPickColor"),
                                                           button.getBackground());
                        // A cancelled colour chooser returns null, which leaves the colour
                        // unchanged.
                        if (c != null) {
                            button.setBackground(c);
                        }
                    } catch (IDEError idee) {
                        _ide.error(idee);
                    }
                }
            }
            sourceColorButton.addActionListener(new ColorButtonListener());
            bytecodeColorButton = new JButton(Resources.get("OptionsButtonBytecode"));
            bytecodeColorButton.setBackground(getBytecodeColor());
            bytecodeColorButton.addActionListener(new ColorButtonListener());
            
            String[] titles = new String[] {"OptionsProfilerGeneral",
                                            "OptionsProfilerColors"};
            // Each row of the array fills one page, in the order of titles.
            JComponent[][] contents = new JComponent[][] { {
                timeLabel, methodTimeCombo, sortLabel, sortCombo, profileLabel, profileCombo
            },
            {
                sourceColorButton,
                bytecodeColorButton,
            }
            };
            initDialog(_ide, "ProfileOptionsDialog", Resources.get("TitleProfileOptions"), "ProfileOptions", 
                   titles, contents);
        }

        /**
         * Applies the dialog: colours and sort order at once; a changed profile type is stored,
         * sent to the API, the old data cleared and every tab's value column renamed. Then the
         * time mode is set, the tables redrawn and cancel() called.
         */
        void confirm() {
            setSourceColor(sourceColorButton.getBackground());
            setBytecodeColor(bytecodeColorButton.getBackground());
            setSortBy(sortCombo.getSelectedIndex());
            int what = getProfileId(profileCombo.getSelectedIndex());
            // Only a real change clears the profile, so confirming with the same type keeps the
            // collected data.
            if (getProfileWhat() != what) {
                setProfileWhat(what);
                _ide.getProperties().putIntProperty("ProfilerProfileWhat", getProfileWhat());
                try {
                    // setProfileType runs before clearProfile; if either fails the error is
                    // reported and the remaining steps, including renaming the columns, are
                    // skipped.
                    _ide.getDebugAPI().setProfileType(getProfileWhat());
                    _ide.getDebugAPI().clearProfile();
                    for (int i = 0; i < _contents.length; i++) {
                        _contents[i].setProfileColumnName(getProfileWhat());
                    }
                } catch (IDEError e) {
                    _ide.error(e);
                }
            }
            
            // Set after the type change and before update(), so the redraw uses the new tick mode.
            setMethodTimeType(methodTimeCombo.getSelectedIndex());
            update();
            cancel();
        }
    }

    /**
     * Asks for the four paths used by saveNativeProfile and a GC filter; choices are stored in
     * properties only when the user confirms with OK or Enter.
     */
    private class NativeProfileDialog extends IDEDialog
    {
        private JLabel outputBinaryLabel = new JLabel("Profile output (binary)");
        private JLabel txtLabel = new JLabel("Profile output (txt)");
        private JLabel mapLabel = new JLabel("VM map file");
        private JLabel elfLabel = new JLabel("OS elf file");
        private JTextField dmpField;
        private JTextField txtField;
        private JTextField mapField;
        private JTextField elfField;
        private JButton dmpBrowse;
        private JButton txtBrowse;
        private JButton mapBrowse;
        private JButton elfBrowse;
        private JRadioButton showAllButton;
        private JRadioButton nonGcButton;
        private JRadioButton gcButton;

        /**
         * Set only by saveProperties; Escape and Cancel close the dialog without it, so
         * saveNativeProfile stops.
         */
        boolean confirmed;

        /**
         * Fields and radio buttons start from the properties saved last time.
         */
        NativeProfileDialog()
        {
            super("NativeProfileDialog", _ide, _ide.getFrame(), "Select Profile Files", true);
            IDEProperties properties = _ide.getProperties();
            dmpField = new JTextField(properties.getStringProperty("ProfilerNativeDmp"));
            txtField = new JTextField(properties.getStringProperty("ProfilerNativeTxt"));
            mapField = new JTextField(properties.getStringProperty("ProfilerNativeMap"));
            elfField = new JTextField(properties.getStringProperty("ProfilerNativeElf"));
            showAllButton = new JRadioButton("Show all samples");
            nonGcButton = new JRadioButton("Show only non-GC samples");
            gcButton = new JRadioButton("Show only GC samples");

            // The group lets only one filter be selected; if the stored booleans disagree, the
            // group decides which stays selected.
            showAllButton.setSelected(properties.getBoolProperty("ProfilerNativeBoth"));
            gcButton.setSelected(properties.getBoolProperty("ProfilerNativeGC"));
            nonGcButton.setSelected(properties.getBoolProperty("ProfilerNativeNoGC"));

            // Adding the buttons to one ButtonGroup makes the filters mutually exclusive.
            ButtonGroup group = new ButtonGroup();
            group.add(showAllButton);
            group.add(nonGcButton);
            group.add(gcButton);

            // Each browse button fills its text field from a file chooser; a cancelled chooser or
            // a chooser error leaves the field as it was.
            dmpBrowse = _ide.makeButton("Browse");
            dmpBrowse.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        File chosen = ChooseFiles.getFileChooser().chooseFile("*.dmp",
                                                                              Resources.get("TitleSaveAs"),
                                                                              "saveAs", null, 2);
                        if (chosen == null) { return; }
                        dmpField.setText(chosen.getPath());
                    } catch (IDEError idee) {
                        // Ignore
                    }
                }
            });
            txtBrowse = _ide.makeButton("Browse");
            txtBrowse.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        File chosen = ChooseFiles.getFileChooser().chooseFile("*.txt",
                                                                              Resources.get("TitleSaveAs"),
                                                                              "saveAs", null, 2);
                        if (chosen == null) { return; }
                        txtField.setText(chosen.getPath());
                    } catch (IDEError idee) {
                        // Ignore
                    }
                }
            });
            // The map and ELF choosers pass 0 where the dump and text choosers pass 2 as their
            // last argument.
            mapBrowse = _ide.makeButton("Browse");
            mapBrowse.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        File chosen = ChooseFiles.getFileChooser().chooseFile("*.map",
                                                                              Resources.get("TitleSaveAs"),
                                                                              "saveAs", null, 0);
                        if (chosen == null) { return; }
                        mapField.setText(chosen.getPath());
                    } catch (IDEError idee) {
                        // Ignore
                    }
                }
            });
            elfBrowse = _ide.makeButton("Browse");
            elfBrowse.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    try {
                        File chosen = ChooseFiles.getFileChooser().chooseFile("*.elf",
                                                                              Resources.get("TitleSaveAs"),
                                                                              "saveAs", null, 0);
                        if (chosen == null) { return; }
                        elfField.setText(chosen.getPath());
                    } catch (IDEError idee) {
                        // Ignore
                    }
                }
            });
            JPanel dmp = OptionsPanel.createHorizontalPanel();
            dmp.add(dmpField);
            dmp.add(dmpBrowse);
            
            JPanel txt = OptionsPanel.createHorizontalPanel();
            txt.add(txtField);
            txt.add(txtBrowse);
            
            JPanel map = OptionsPanel.createHorizontalPanel();
            map.add(mapField);
            map.add(mapBrowse);
            
            JPanel elf = OptionsPanel.createHorizontalPanel();
            elf.add(elfField);
            elf.add(elfBrowse);

            JComponent[] components =
            {
                outputBinaryLabel,
                dmp,
                txtLabel,
                txt,
                mapLabel,
                map,
                elfLabel,
                elf,
                showAllButton,
                gcButton,
                nonGcButton
            };
            // Shared by the buttons, the panel and the dialog: Escape closes without saving, Enter
            // saves and closes; a consumed event is skipped so one key press is not handled twice.
            KeyListener listener = new KeyAdapter() {
                public void keyPressed(KeyEvent e) {
                    if (e.isConsumed()) {
                        return;
                    }
                    switch (e.getKeyCode()) {
                    case KeyEvent.VK_ESCAPE:
                        dispose();
                        e.consume();
                        break;
                    default:
                    } 
                } 
                public void keyTyped(KeyEvent e) {
                    if (e.isConsumed()) {
                        return;
                    }
                    // Enter arrives as a typed '\n' character, so it is handled in keyTyped rather
                    // than keyPressed.
                    if (e.getKeyChar() == '\n') {
                        saveProperties();
                        dispose();
                        e.consume();
                    } 
                } 
            };
            // buildPanel lays out the labels and rows and is given the key listener for its
            // components.
            JPanel content = (JPanel) OptionsPanel.buildPanel(components, true, listener);
            JPanel buttons = new JPanel();
            buttons.setLayout(new FlowLayout());
            JButton ok = _ide.makeButton("OK");
            // OK stores the fields before closing, which also sets confirmed; Cancel only closes.
            ok.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    saveProperties();
                    dispose();
                }
            });
            JButton cancel = _ide.makeButton("Cancel");
            cancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    dispose();
                }
            });
            ok.addKeyListener(listener);
            cancel.addKeyListener(listener);
            buttons.add(ok);
            buttons.add(cancel);
            
            JPanel panel = new JPanel();
            panel.setLayout(new BorderLayout());
            panel.add(content, BorderLayout.CENTER);
            panel.add(buttons, BorderLayout.SOUTH);
            
            // The listener is also added to the dialog itself, so the keys still work when focus
            // is on no child component.
            addKeyListener(listener);
            getContentPane().add(panel);
        }
        
        /**
         * Copies every field and radio state into the properties read by saveNativeProfile, then
         * marks the dialog confirmed.
         */
        void saveProperties()
        {
            IDEProperties properties = _ide.getProperties();
            properties.putStringProperty("ProfilerNativeDmp", dmpField.getText());
            properties.putStringProperty("ProfilerNativeTxt", txtField.getText());
            properties.putStringProperty("ProfilerNativeMap", mapField.getText());
            properties.putStringProperty("ProfilerNativeElf", elfField.getText());

            properties.putBoolProperty("ProfilerNativeBoth", showAllButton.isSelected());
            properties.putBoolProperty("ProfilerNativeGC", gcButton.isSelected());
            properties.putBoolProperty("ProfilerNativeNoGC", nonGcButton.isSelected());

            // Set last, after all properties are stored, so a confirmed dialog always has its
            // paths saved.
            confirmed = true;
        }

        /**
         * Read by saveNativeProfile right after setVisible(true) returns, to decide whether to go
         * on.
         */
        boolean wasConfirmed()
        {
            return confirmed;
        }
    }
}
