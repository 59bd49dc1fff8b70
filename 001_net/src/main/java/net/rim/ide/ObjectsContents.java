/*
 * Drives a debugger window that lists heap objects of a paused target. The list can be filtered by
 * reference, process, type name and location, compared against a captured snapshot, and stepped
 * back and forth through past filter settings. Each filter change pushes a HistoryEntry through
 * addHistoryEntry, which calls refreshView. That runs ObjectLoader to fill the parallel object
 * arrays from DebugAPI, then ObjectRowBuilder to turn those arrays into table rows and summary
 * labels. The two runnables share the static processing flag, so a start requested while either
 * runs returns at once. Most UI actions first call mustBePaused and show any IDEError instead of
 * acting.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;
import net.rim.ide.core.VMConst;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;

import net.rim.dwarf.DebugClass;
import net.rim.dwarf.DebugField;
import net.rim.dwarf.DebugVariable;
import net.rim.dwarf.DebugMethod;
import net.rim.dwarf.Type;

/**
 * Holds the loaded entries in four parallel arrays that share one position, valid from 0 to
 * objectCount - 1, plus a snapshot copy used for comparison. Rows built by ObjectRowBuilder store
 * that position, so getReferenceInfo and isCodeOrStatic can read back status and ref for a table
 * row through it.
 */
class ObjectsContents extends VarContents implements VMConst, TimedEditListener {
    /**
     * Capacity of each object array and of each snapshot array; the number of entries loaded must
     * stay within it.
     */
    private static final int MAX_OBJECTS = 250000;
    /**
     * Reference of each entry. For entries from the code-reference pass it holds the
     * code-reference handle, which codeRefRef turns into the object it points at.
     */
    private int[] objectRefs = new int[MAX_OBJECTS];
    /**
     * Bit set built from the STATUS_ constants: the low two bits mark added or deleted in compare
     * mode, and the other bits are independent flags taken from getRefInfo or set by the
     * code-reference pass.
     */
    private int[] objectStatus = new int[MAX_OBJECTS];
    private Type[] objectTypes = new Type[MAX_OBJECTS];
    /**
     * Owning process id of each entry, read with getRefPid; the row builder ignores it for code or
     * static entries and uses 0 instead.
     */
    private int[] objectPids = new int[MAX_OBJECTS];
    private int[] extraRefs;
    /**
     * Number of valid entries in the four arrays; reset to 0 at the start of each load and rebuilt
     * by mergeBaseline in compare mode.
     */
    private int objectCount = 0;
    /**
     * Snapshot arrays filled by captureBaseline, parallel like the object arrays and valid up to
     * baselineCount; null until a snapshot has been taken.
     */
    private int[] baselineRefs;
    private int[] baselinePids;
    private Type[] baselineTypes;
    private int baselineCount;
    /**
     * Object whose referrers are listed; 0 means no references-to filter. recursiveRefs widens the
     * search to referrers of referrers. refSource is passed to the same DebugAPI calls and picks
     * the references-from label when refTarget is 0.
     */
    private int refTarget;
    private boolean recursiveRefs;
    private int refSource;

    /**
     * Combo box whose setSelectedIndexSilently raises the owner's updatingCombo flag around the
     * change. The listeners installed in the constructor see that flag and return at once, so a
     * programmatic change pushes no history entry and starts no reload.
     */
    static class SelectionCombo extends JComboBox {
        private final ObjectsContents owner;

        SelectionCombo(final ObjectsContents owner, final Object[] objs) {
            super(objs);
            this.owner = owner;
        }

        public void setSelectedIndexSilently(final int i) {
            this.owner.updatingCombo = true;
            this.setSelectedIndex(i);
            this.owner.updatingCombo = false;
        }
    }

    /**
     * Snapshot of every filter that decides what the window shows, kept in history so Back and
     * Forward can restore it. Row and column start at 0. addHistoryEntry fills them with the table
     * selection at the moment the user moves on to a newer entry, so applyHistoryEntry can
     * reselect that cell.
     */
    static class HistoryEntry {
        private int referencesTo;
        private boolean referencesToRecursive;
        private int referencesFrom;
        private String processFilter;
        private String typeFilter;
        private int locationFilter;
        private int baselineFilter;
        private int row, col;

        HistoryEntry(final int referencesTo, final boolean referencesToRecursive,
                     final int referencesFrom, final String processFilterText, final String typeFilterText,
                     final int locationFilterIndex, final int baselineFilterIndex) {
            this.referencesTo = referencesTo;
            this.referencesToRecursive = referencesToRecursive;
            this.referencesFrom = referencesFrom;
            this.processFilter = processFilterText;
            this.typeFilter = typeFilterText;
            this.locationFilter = locationFilterIndex;
            this.baselineFilter = baselineFilterIndex;
        }

        String getProcessFilter() {
            return this.processFilter;
        }

        String getTypeFilter() {
            return this.typeFilter;
        }

        int getBaselineFilter() {
            return this.baselineFilter;
        }

        int getLocationFilter() {
            return this.locationFilter;
        }

        int getReferencesTo() {
            return this.referencesTo;
        }

        boolean isReferencesToRecursive() {
            return this.referencesToRecursive;
        }

        int getReferencesFrom() {
            return this.referencesFrom;
        }

        int getRow() {
            return this.row;
        }

        int getCol() {
            return this.col;
        }

        void setRow(final int row) {
            this.row = row;
        }

        void setCol(final int col) {
            this.col = col;
        }
    }

    /**
     * STATUS_ADDED and STATUS_DELETED share STATUS_MASK and are set only by mergeBaseline. The
     * other flags are copied from getRefInfo bits in ObjectLoader or mark the two kinds of
     * code-reference entry. FLAG_GROUPED has the same value as STATUS_GROUPED.
     */
    private static final int STATUS_GROUPED = 0x04;
    private static final int STATUS_NONE = 0;
    private static final int STATUS_ADDED = 0x01;
    private static final int STATUS_DELETED = 0x02;
    private static final int STATUS_MASK = 0x03;
    private static final int FLAG_GROUPED = 0x04;
    private static final int STATUS_PERSISTENT = 0x08;
    private static final int STATUS_REF_STATIC = 0x10;
    private static final int STATUS_REF_LOCAL = 0x20;
    private static final int STATUS_CODE_REF = 0x40;
    private static final int STATUS_STATIC = 0x80;
    private static final int STATUS_RAM = 0x100;
    private static final int STATUS_TRANSIENT = 0x200;
    private static final int LOCATION_MASK =
            STATUS_GROUPED | STATUS_PERSISTENT | STATUS_RAM | STATUS_TRANSIENT;
    private static final int STATUS_ARRAY_PIECE = 0x400;
    private static final int STATUS_CODE = 0x800;
    /**
     * Past filter states, oldest first. historyIndex points at the shown entry and is -1 while the
     * list is empty; the listeners test history.size() before reading an entry.
     */
    private Vector history = new Vector();
    private int historyIndex = -1;
    private JLabel typeLabel;
    private JLabel sizeLabel;
    private TimedEditField typeFilterField;
    private JLabel processLabel;
    private TimedEditField processFilterField;
    private JLabel locationLabel;
    /**
     * Last location index the listener accepted, used to put the combo back silently when an
     * action fails with IDEError.
     */
    private int locationIndex;
    private SelectionCombo locationCombo;
    private JLabel addedLabel;
    private JLabel deletedLabel;
    private JButton startButton;
    private JButton backButton;
    private JButton forwardButton;
    private JButton endButton;
    private SelectionCombo baselineCombo;
    /**
     * Last snapshot-mode index the listener accepted, restored silently when switching fails.
     */
    private int baselineIndex;
    /**
     * True only inside setSelectedIndexSilently; the combo listeners return early while it is set.
     */
    private boolean updatingCombo;

    protected boolean isRefreshable() {
        return false;
    }

    /**
     * Called by both TimedEditField instances after typing in the type or process filter. When a
     * history entry exists and both texts still match it, nothing happens. Otherwise the new texts
     * become a history entry, which reloads and redraws. Before any entry exists, it only rebuilds
     * rows from what is already loaded.
     */
    public void timedEditFired() {
        try {
            this.ide.getDebugger().mustBePaused();
            if (this.history.size() > 0) {
                final HistoryEntry h =
                        (HistoryEntry) this.history.elementAt(this.historyIndex);
                if (this.processFilterField.getText().equals(h.getProcessFilter())
                        && this.typeFilterField.getText().equals(h.getTypeFilter())) {
                    return;
                }
                this.recordCurrentState();
            } else
                this.refreshRows();
        } catch (final IDEError e) {
            this.ide.showError(e);
        }
    }

    public void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Builds two toolbars around the panel made by the base class. Navigation, snapshot, refresh,
     * GC, options and CSV go on top, and the filter fields and labels go in a second bar above the
     * table. createPanel returns that original panel, which is moved into the CENTER of a new
     * inner panel after this.panel is switched to BorderLayout.
     */
    public ObjectsContents(final Container frame, final IDE ide) {
        super(frame, ide);
        final JPanel oldPanel = this.createPanel();
        this.panel.setLayout(new BorderLayout());
        this.backButton = this.ide.createButton("Back");
        this.backButton.setToolTipText(this.ide.getString("ObjectsBackTip"));
        // This listener and the other command listeners call mustBePaused first, so while the
        // target runs they report an IDEError instead of acting.
        this.backButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                try {
                    ObjectsContents.this.ide.getDebugger().mustBePaused();
                    ObjectsContents.this.goBack();
                } catch (final IDEError ie) {
                    ObjectsContents.this.ide.showError(ie);
                }
            }
        });
        this.startButton = this.ide.createButton("Start");
        this.startButton.setToolTipText(this.ide.getString("ObjectsStartTip"));
        this.startButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                try {
                    ObjectsContents.this.ide.getDebugger().mustBePaused();
                    ObjectsContents.this.goToStart();
                } catch (final IDEError ie) {
                    ObjectsContents.this.ide.showError(ie);
                }
            }
        });
        this.forwardButton = this.ide.createButton("Forward");
        this.forwardButton.setToolTipText(this.ide.getString("ObjectsForwardTip"));
        this.forwardButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                try {
                    ObjectsContents.this.ide.getDebugger().mustBePaused();
                    ObjectsContents.this.goForward();
                } catch (final IDEError ie) {
                    ObjectsContents.this.ide.showError(ie);
                }
            }
        });
        this.forwardButton.setEnabled(false);
        this.endButton = this.ide.createButton("End");
        this.endButton.setToolTipText(this.ide.getString("ObjectsEndTip"));
        this.endButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                try {
                    ObjectsContents.this.ide.getDebugger().mustBePaused();
                    ObjectsContents.this.goToEnd();
                } catch (final IDEError ie) {
                    ObjectsContents.this.ide.showError(ie);
                }
            }
        });
        this.endButton.setEnabled(false);
        final JButton baselineButton = this.ide.createButton("Snapshot");
        this.ide.addWindowComponent(this, baselineButton);
        baselineButton.setToolTipText(this.ide.getString("ObjectsSnapshotTip"));
        baselineButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                try {
                    ObjectsContents.this.ide.getDebugger().mustBePaused();
                    ObjectsContents.this.captureBaseline();
                } catch (final IDEError ie) {
                    ObjectsContents.this.ide.showError(ie);
                }
            }
        });
        // Index 0 shows all loaded objects and index 1 compares them with the snapshot;
        // ObjectLoader runs mergeBaseline only when index 1 is selected.
        this.baselineCombo =
                new SelectionCombo(this,
                        new Object[] { this.ide.getString("ObjectsShowAll"),
                                this.ide.getString("ObjectsCompare") });
        this.ide.addWindowComponent(this, this.baselineCombo);
        this.baselineIndex = this.baselineCombo.getSelectedIndex();
        // On a real change, records a new history entry carrying the new index, which reloads in
        // the chosen mode. Without any history, only the rows are rebuilt, which does not rerun
        // mergeBaseline. On failure the combo is silently put back to the last accepted index.
        this.baselineCombo.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                if (ObjectsContents.this.updatingCombo)
                    return;
                try {
                    ObjectsContents.this.ide.getDebugger().mustBePaused();
                    if (ObjectsContents.this.history.size() > 0) {
                        final HistoryEntry h = (HistoryEntry) ObjectsContents.this.history.elementAt(ObjectsContents.this.historyIndex);
                        if (ObjectsContents.this.baselineCombo.getSelectedIndex() != h.getBaselineFilter()) {
                            ObjectsContents.this.baselineIndex =
                                    ObjectsContents.this.baselineCombo.getSelectedIndex();
                            ObjectsContents.this.recordCurrentState();
                        }
                    } else
                        ObjectsContents.this.refreshRows();
                } catch (final IDEError idee) {
                    ObjectsContents.this.baselineCombo.setSelectedIndexSilently(ObjectsContents.this.baselineIndex);
                    ObjectsContents.this.ide.showError(idee);
                }
            }
        });
        final JButton refreshButton = this.ide.createButton("Refresh");
        this.ide.addWindowComponent(this, refreshButton);
        refreshButton.setToolTipText(this.ide.getString("ObjectsRefreshTip"));
        // Creates a first history entry when none exists, giving Back a starting point.
        // recordCurrentState already reloads through addHistoryEntry, and refreshView then loads
        // again.
        refreshButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                try {
                    ObjectsContents.this.ide.getDebugger().mustBePaused();
                    if (ObjectsContents.this.history.size() == 0)
                        ObjectsContents.this.recordCurrentState();
                    ObjectsContents.this.refreshView();
                } catch (final IDEError ie) {
                    ObjectsContents.this.ide.showError(ie);
                }
            }
        });
        final JButton gcButton = this.ide.createButton("GC");
        this.ide.addWindowComponent(this, gcButton);
        gcButton.setToolTipText(this.ide.getString("ObjectsGCTip"));
        // Asks the target to collect garbage and then reloads, so collected objects drop out of
        // the list.
        gcButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                try {
                    ObjectsContents.this.ide.getDebugger().mustBePaused();
                    ObjectsContents.this.collectGarbage();
                } catch (final IDEError ie) {
                    ObjectsContents.this.ide.showError(ie);
                }
            }
        });
        final JButton optionsButton = this.ide.createButton("Options");
        optionsButton.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                try {
                    ObjectsContents.this.showOptions();
                } catch (final IDEError ie) {
                    ObjectsContents.this.ide.showError(ie);
                }
            }
        });
        final JButton csvButton = this.createCsvButton();
        this.ide.addWindowComponent(this, csvButton);
        this.typeLabel = new JLabel();
        this.typeLabel.setText(Util.format1(this.ide.getString("ObjectsNumObjects"), "0"));
        this.sizeLabel = new JLabel();
        this.sizeLabel.setText(Util.format1(this.ide.getString("ObjectsTotalSize"), "0"));
        // Both filter fields report to timedEditFired. The process field is also checked by
        // IntegerFieldVerifier, and the row builder treats any text that does not parse as an
        // integer as no process filter.
        this.typeFilterField = new TimedEditField(this.ide, this, 1000);
        this.ide.addWindowComponent(this, this.typeFilterField);
        this.processLabel =
                new JLabel(" " + this.ide.getString("ObjectsProcessLabel") + " ");
        // The six entries map to cases 0 to 5 of the location switch in ObjectRowBuilder; index 0
        // applies no location filter.
        this.locationCombo =
                new SelectionCombo(this, new Object[] { this.ide.getString("ObjectsLocationAll"), this.ide.getString("ObjectsLocationGrouped"),
                        this.ide.getString("ObjectsLocationPersistent"), this.ide.getString("ObjectsLocationRAM"), this.ide.getString("ObjectsLocationTransient"),
                        this.ide.getString("ObjectsLocationPlaintext"), });
        this.ide.addWindowComponent(this, this.locationCombo);
        this.locationIndex = this.locationCombo.getSelectedIndex();
        // Unlike the snapshot combo, this listener always rebuilds rows afterwards, so a location
        // change takes effect even before any history entry exists. The location filter only tests
        // flags already stored, so rows can be rebuilt without reloading.
        this.locationCombo.addActionListener(new ActionListener() {
            public void actionPerformed(final ActionEvent e) {
                if (ObjectsContents.this.updatingCombo)
                    return;
                try {
                    ObjectsContents.this.ide.getDebugger().mustBePaused();
                    if (ObjectsContents.this.history.size() > 0) {
                        final HistoryEntry h = (HistoryEntry) ObjectsContents.this.history.elementAt(ObjectsContents.this.historyIndex);
                        if (ObjectsContents.this.locationCombo.getSelectedIndex() != h.getLocationFilter()) {
                            ObjectsContents.this.locationIndex =
                                    ObjectsContents.this.locationCombo.getSelectedIndex();
                            ObjectsContents.this.recordCurrentState();
                        }
                    }
                    ObjectsContents.this.refreshRows();
                } catch (final IDEError idee) {
                    ObjectsContents.this.locationCombo.setSelectedIndexSilently(ObjectsContents.this.locationIndex);
                    ObjectsContents.this.ide.showError(idee);
                }
            }
        });
        this.locationLabel = new JLabel(" " + this.ide.getString("ObjectsLocationLabel") + " ");
        this.processFilterField = new TimedEditField(this.ide, this, 1000);
        this.processFilterField.setInputVerifier(new IntegerFieldVerifier(this));
        this.ide.addWindowComponent(this, this.processFilterField);
        this.addedLabel = new JLabel();
        this.deletedLabel = new JLabel();
        final JToolBar buttons = new JToolBar();
        buttons.setFloatable(false);
        buttons.add(this.startButton);
        buttons.add(this.backButton);
        buttons.add(this.forwardButton);
        buttons.add(this.endButton);
        buttons.addSeparator();
        buttons.add(baselineButton);
        buttons.add(this.baselineCombo);
        buttons.addSeparator();
        buttons.add(refreshButton);
        buttons.addSeparator();
        buttons.add(gcButton);
        buttons.add(optionsButton);
        buttons.add(csvButton);
        buttons.addSeparator();
        buttons.add(this.addedLabel);
        buttons.addSeparator();
        buttons.add(this.deletedLabel);
        final JToolBar edits = new JToolBar();
        edits.setFloatable(false);
        edits.add(this.typeLabel);
        edits.add(this.typeFilterField);
        edits.add(this.processLabel);
        edits.add(this.processFilterField);
        edits.add(this.locationLabel);
        edits.add(this.locationCombo);
        edits.add(this.sizeLabel);
        final JPanel anotherPanel = new JPanel();
        anotherPanel.setLayout(new BorderLayout());
        anotherPanel.add(edits, BorderLayout.NORTH);
        anotherPanel.add(oldPanel, BorderLayout.CENTER);
        this.panel.add(buttons, BorderLayout.NORTH);
        this.panel.add(anotherPanel, BorderLayout.CENTER);
        // No history exists yet, so every navigation button starts disabled; addHistoryEntry
        // enables Start and Back once an earlier entry exists.
        this.startButton.setEnabled(false);
        this.backButton.setEnabled(false);
        this.forwardButton.setEnabled(false);
        this.endButton.setEnabled(false);
    }

    int getWindowType() {
        return 4;
    }

    /**
     * Keeps the loaded data while a debug session is active, so only an idle window drops its
     * arrays and history. The timed filter fields are stopped in either case before the base class
     * disposes.
     */
    void dispose() {
        if (!this.ide.isDebugging()) {
            this.objectRefs = null;
            this.objectStatus = null;
            this.objectTypes = null;
            this.objectPids = null;
            this.objectCount = 0;
            this.baselineRefs = null;
            this.baselinePids = null;
            this.baselineTypes = null;
            this.baselineCount = 0;
            this.history = null;
        }
        this.typeFilterField.stop();
        this.processFilterField.stop();
        super.dispose();
    }

    /**
     * Restores the entry at historyIndex. Reference filters are set directly and the combos are
     * set silently, so their listeners push no new entry. The view is then reloaded and the cell
     * selected when the entry was left is reselected. If a filter field later reports the restored
     * text, timedEditFired finds it equal to this entry and does nothing.
     */
    void applyHistoryEntry() throws IDEError {
        final HistoryEntry h = (HistoryEntry) this.history.elementAt(this.historyIndex);
        this.refTarget = h.getReferencesTo();
        this.recursiveRefs = h.isReferencesToRecursive();
        this.refSource = h.getReferencesFrom();
        this.processFilterField.setText(h.getProcessFilter());
        this.typeFilterField.setText(h.getTypeFilter());
        this.locationCombo.setSelectedIndexSilently(h.getLocationFilter());
        this.baselineCombo.setSelectedIndexSilently(h.getBaselineFilter());
        this.refreshView();
        this.selectCell(h.getRow(), h.getCol());
    }

    /**
     * Pushes the current reference filters, filter texts and combo indexes as a new history entry,
     * which also reloads the view.
     */
    void recordCurrentState() throws IDEError {
        this.addHistoryEntry(this.refTarget, this.recursiveRefs,
                this.refSource, this.processFilterField.getText(),
                this.typeFilterField.getText(),
                this.locationCombo.getSelectedIndex(),
                this.baselineCombo.getSelectedIndex());
    }

    /**
     * Set while addHistoryEntry fills the filter widgets. It blocks nested addHistoryEntry calls
     * and makes refreshRows return early, so filling the fields does not start a reload of its
     * own.
     */
    private boolean loading = false;

    /**
     * Pushes a new state after the current one, drops any forward entries, then reloads. Example:
     * with five entries and historyIndex 2, the index becomes 3, entries 3 and 4 are removed,
     * entry 2 receives the current table selection and the new entry becomes entry 3.
     * baselineFilter is stored but not put into the baseline combo here; callers set that combo
     * first.
     */
    void addHistoryEntry(final int referencesTo,
                         final boolean referencesToRecursive, final int referencesFrom,
                         final String processFilter, final String typeFilter,
                         final int locationFilter, final int baselineFilter) throws IDEError {
        if (this.loading)
            return;
        this.loading = true;
        // The selection is read before the reload changes the table, because it belongs to the
        // entry being left.
        final int row = this.table.getSelectedRow();
        final int col = this.table.getSelectedColumn();
        this.refTarget = referencesTo;
        this.recursiveRefs = referencesToRecursive;
        this.refSource = referencesFrom;
        this.processFilterField.setText(processFilter);
        this.typeFilterField.setText(typeFilter);
        this.locationCombo.setSelectedIndexSilently(locationFilter);
        this.historyIndex++;
        while (this.historyIndex < this.history.size())
            this.history.remove(this.historyIndex);
        // After truncation the last element is the entry that was shown until now, so the
        // selection is saved on it.
        if (this.history.size() > 0) {
            // remember the selection of the entry being left
            final HistoryEntry h =
                    (HistoryEntry) this.history.elementAt(this.history.size() - 1);
            h.setRow(row);
            h.setCol(col);
        }
        this.history.addElement(new HistoryEntry(referencesTo,
                referencesToRecursive, referencesFrom, processFilter,
                typeFilter, locationFilter, baselineFilter));
        this.forwardButton.setEnabled(false);
        this.endButton.setEnabled(false);
        // Only the first entry disables Start and Back; Forward and End are always off because the
        // new entry is now the last.
        this.startButton.setEnabled(this.historyIndex != 0);
        this.backButton.setEnabled(this.historyIndex != 0);
        // Cleared before refreshView so that the refreshRows call inside it is not skipped.
        this.loading = false;
        this.refreshView();
    }

    /**
     * Steps one entry back. At index 0 or below there is nothing to go to, so the buttons are
     * disabled and Util.reloadEditor is called without changing the view. Reaching index 0
     * disables Start and Back, and Forward and End become available because a later entry now
     * exists.
     */
    void goBack() throws IDEError {
        if (this.historyIndex <= 0) {
            this.backButton.setEnabled(false);
            this.startButton.setEnabled(false);
            Util.reloadEditor();
            return;
        } else
            this.historyIndex--;
        if (this.historyIndex == 0) {
            this.backButton.setEnabled(false);
            this.startButton.setEnabled(false);
        }
        this.forwardButton.setEnabled(true);
        this.endButton.setEnabled(true);
        this.applyHistoryEntry();
    }

    /**
     * Jumps to entry 0, with the same boundary handling as goBack when already at or before it.
     */
    void goToStart() throws IDEError {
        if (this.historyIndex <= 0) {
            this.backButton.setEnabled(false);
            this.startButton.setEnabled(false);
            Util.reloadEditor();
            return;
        } else
            this.historyIndex = 0;
        this.backButton.setEnabled(false);
        this.startButton.setEnabled(false);
        this.forwardButton.setEnabled(true);
        this.endButton.setEnabled(true);
        this.applyHistoryEntry();
    }

    /**
     * Steps forward while historyIndex + 1 is still inside the list. Example: with 3 entries and
     * index 1, the index becomes 2, which equals size - 1, so Forward and End are disabled after
     * the move.
     */
    void goForward() throws IDEError {
        if (this.historyIndex + 1 >= this.history.size()) {
            this.forwardButton.setEnabled(false);
            this.endButton.setEnabled(false);
            Util.reloadEditor();
            return;
        } else
            this.historyIndex++;
        if (this.historyIndex + 1 >= this.history.size()) {
            this.forwardButton.setEnabled(false);
            this.endButton.setEnabled(false);
        }
        this.backButton.setEnabled(true);
        this.startButton.setEnabled(true);
        this.applyHistoryEntry();
    }

    /**
     * Jumps to the last entry, or only disables Forward and End when already there.
     */
    void goToEnd() throws IDEError {
        if (this.historyIndex + 1 >= this.history.size()) {
            this.forwardButton.setEnabled(false);
            this.endButton.setEnabled(false);
            Util.reloadEditor();
            return;
        } else
            this.historyIndex = this.history.size() - 1;
        this.forwardButton.setEnabled(false);
        this.endButton.setEnabled(false);
        this.backButton.setEnabled(true);
        this.startButton.setEnabled(true);
        this.applyHistoryEntry();
    }

    /**
     * Result of getReferenceInfo. ref is the object the row stands for (0 when none), codeRef the
     * code-reference handle for code or static rows (-1 otherwise), and status the entry's STATUS_
     * bits (0 when none).
     */
    static class ReferenceInfo {
        int ref;
        int codeRef;
        int status;

        ReferenceInfo(final int pRef, final int pCodeRef, final int pStat) {
            this.ref = pRef;
            this.status = pStat;
            this.codeRef = pCodeRef;
        }
    }

    /**
     * For a top-level row, the entry is found through the line's index into the object arrays. If
     * it is a code or static reference, the stored value is kept as codeRef and ref becomes the
     * object it points at through codeRefRef. For other lines a positive line.ref is used. Row -1,
     * or an index outside 0 to objectCount - 1, gives ref 0, which every caller treats as nothing
     * to act on.
     */
    ReferenceInfo getReferenceInfo(final int row) throws IDEError {
        int codeRef = -1;
        int iStat = 0;
        int ref = 0;
        if (row != -1) {
            final PendingVariableLine root = getRootLine(row);
            final PendingVariableLine line = getRootLine(row);
            if (root == line) {
                final int index = root.index;
                if (index >= 0 && index < this.objectCount) {
                    iStat = this.objectStatus[index];
                    ref = this.objectRefs[index];
                    if ((iStat & (STATUS_CODE_REF | STATUS_STATIC)) != 0) {
                        codeRef = ref;
                        ref =
                                this.ide.getDebugAPI().codeRefRef(this.refTarget, this.recursiveRefs,
                                        ref);
                    }
                }
            } else if (line.ref > 0)
                ref = line.ref;
        }
        return new ReferenceInfo(ref, codeRef, iStat);
    }

    /**
     * Builds on the base popup: a separator is appended and the first three base items are
     * removed. fillPopupMenu then gets the Objects actions and one text argument per item. The
     * code/static item text depends on the row's flags and is empty for ordinary objects. The
     * reference items get the row object's identity string, and the path item gets text only when
     * a references-to target is set.
     */
    JPopupMenu createPopupMenu(final int row, final int col) throws IDEError {
        this.ide.getDebugger().mustBePaused();
        final JPopupMenu popup = super.createPopupMenu(row, col);
        if (popup == null)
            return null;
        {
            Hashtable popupMap = new Hashtable();
            popupMap.put("PopupObjectsShowCodeOrStatic",
                    new WindowContents.PopupAction() {
                        void execute() throws IDEError {
                            ObjectsContents.this.showCodeOrStatic();
                        }
                    });
            popupMap.put("PopupObjectsShowReferencesTo",
                    new WindowContents.PopupAction() {
                        void execute() throws IDEError {
                            ObjectsContents.this.showReferencesTo(false);
                        }
                    });
            popupMap.put("PopupObjectsShowReferencesToRecursive",
                    new WindowContents.PopupAction() {
                        void execute() throws IDEError {
                            ObjectsContents.this.showReferencesTo(true);
                        }
                    });
            popupMap.put("PopupObjectsShowReferencesFrom",
                    new WindowContents.PopupAction() {
                        void execute() throws IDEError {
                            ObjectsContents.this.showReferencesFrom();
                        }
                    });
            popupMap.put("PopupObjectsShowReferencePath",
                    new WindowContents.PopupAction() {
                        void execute() throws IDEError {
                            ObjectsContents.this.showReferencePath();
                        }
                    });
            popup.addSeparator();
            popup.remove(0);
            popup.remove(0);
            popup.remove(0);
            final Hashtable menuParms = new Hashtable();
            final ReferenceInfo refInfo = this.getReferenceInfo(row);
            final String refString =
                    refInfo.ref == 0 ? "" : Util.identityString(refInfo.ref);
            if ((refInfo.status & STATUS_CODE_REF) != 0) {
                menuParms.put("PopupObjectsShowCodeOrStatic",
                        this.ide.getString("PopupObjectsShowReferenceCode"));
            } else if ((refInfo.status & STATUS_STATIC) != 0) {
                menuParms.put("PopupObjectsShowCodeOrStatic",
                        this.ide.getString("PopupObjectsShowReferenceStatic"));
            } else
                menuParms.put("PopupObjectsShowCodeOrStatic", "");
            menuParms.put("PopupObjectsShowReferencesTo", refString);
            menuParms.put("PopupObjectsShowReferencesToRecursive", refString);
            menuParms.put("PopupObjectsShowReferencesFrom", refString);
            String fromTo = "";
            if (this.refTarget != 0)
                fromTo =
                        Util.format2(this.ide.getString("PopupObjectsShowReferencePathFromTo"),
                                refString, Util.identityString(this.refTarget));
            menuParms.put("PopupObjectsShowReferencePath", fromTo);
            return this.ide.getMenu().fillPopupMenu(popup, "Objects", popupMap,
                    menuParms);
        }
    }

    /**
     * Reloads first so the snapshot matches the current list. It then copies objectCount refs and
     * looks up each one's pid and type at capture time, so mergeBaseline can report deleted
     * entries with those values. Ends with resetView, which returns to the unfiltered show-all
     * state.
     */
    void captureBaseline() throws IDEError {
        final DebugAPI debugAPI = this.ide.getDebugAPI();
        this.refreshView();
        this.baselineRefs = new int[MAX_OBJECTS];
        this.baselinePids = new int[MAX_OBJECTS];
        this.baselineTypes = new Type[MAX_OBJECTS];
        this.baselineCount = this.objectCount;
        System.arraycopy(this.objectRefs, 0, this.baselineRefs, 0,
                this.objectCount);
        for (int i = 0; i < this.baselineCount; i++) {
            this.baselinePids[i] = debugAPI.getRefPid(this.baselineRefs[i]);
            this.baselineTypes[i] =
                    debugAPI.getObjectType(this.baselineRefs[i]);
        }
        this.resetView();
    }

    /**
     * Writes one entry at index i. A pid of 0 means it is looked up with getRefPid; if that lookup
     * throws, 0 is kept.
     */
    void storeObject(final int i, final int status, int pid,
                     final int obj, final Type type) {
        final DebugAPI debugAPI = this.ide.getDebugAPI();
        this.objectStatus[i] = status;
        this.objectRefs[i] = obj;
        this.objectTypes[i] = type;
        if (pid == 0)
            try {
                pid = debugAPI.getRefPid(obj);
            } catch (final IDEError e) {
            }
        this.objectPids[i] = pid;
    }

    // Merges the current objects with the baseline, marking added and deleted ones
    void mergeBaseline() throws IDEError {
        // Walks the saved current list and the snapshot in step, which pairs matching refs
        // correctly only when both lists are in ascending order. Refs present in both are dropped,
        // so compare mode lists only the differences. Example: snapshot 10, 20, 30 and current 20,
        // 30, 40 give 10 marked deleted and then 40 marked added.
        final int[] newBaseline = new int[this.objectCount];
        final int[] newStatus = new int[this.objectCount];
        final Type[] newTypes = new Type[this.objectCount];
        final int numNewBaseline = this.objectCount;
        System.arraycopy(this.objectRefs, 0, newBaseline, 0,
                this.objectCount);
        System.arraycopy(this.objectStatus, 0, newStatus, 0,
                this.objectCount);
        System.arraycopy(this.objectTypes, 0, newTypes, 0, this.objectCount);
        // The object arrays are rebuilt in place from index 0, which is why the current data was
        // copied into the local arrays first.
        this.objectCount = 0;
        int xBaseline = 0;
        int xNewBaseline = 0;
        while (true) {
            if (xBaseline >= this.baselineCount) {
                while (xNewBaseline < numNewBaseline) {
                    // Added entries keep their own flags ORed with STATUS_ADDED and pass pid 0, so
                    // storeObject looks the pid up. Deleted entries get only STATUS_DELETED with
                    // the snapshot's pid and type.
                    this.storeObject(this.objectCount++, STATUS_ADDED
                            | newStatus[xNewBaseline], 0, newBaseline[xNewBaseline],
                            newTypes[xNewBaseline]);
                    xNewBaseline++;
                }
                return;
            } else if (xNewBaseline >= numNewBaseline) {
                while (xBaseline < this.baselineCount) {
                    this.storeObject(this.objectCount++, STATUS_DELETED,
                            this.baselinePids[xBaseline], this.baselineRefs[xBaseline],
                            this.baselineTypes[xBaseline]);
                    xBaseline++;
                }
                return;
            } else if (this.baselineRefs[xBaseline] == newBaseline[xNewBaseline]) {
                xBaseline++;
                xNewBaseline++;
                continue;
            } else if (this.baselineRefs[xBaseline] > newBaseline[xNewBaseline]) {
                this.storeObject(this.objectCount++, STATUS_ADDED
                        | newStatus[xNewBaseline], 0, newBaseline[xNewBaseline],
                        newTypes[xNewBaseline]);
                xNewBaseline++;
            } else if (this.baselineRefs[xBaseline] < newBaseline[xNewBaseline]) {
                this.storeObject(this.objectCount++, STATUS_DELETED,
                        this.baselinePids[xBaseline], this.baselineRefs[xBaseline],
                        this.baselineTypes[xBaseline]);
                xBaseline++;
            }
        }
    }

    /**
     * Returns -1 when no row is selected, otherwise the base class's ref for that row.
     */
    int getSelectedRef() {
        final int index = this.table.getSelectedRow();
        if (index == -1)
            return -1;
        return getRowRef(index);
    }

    void collectGarbage() throws IDEError {
        this.ide.getDebugAPI().requestGC();
        this.refreshView();
    }

    /**
     * Both options live in preferences and are read again by the loaders. The recursive-size box
     * is disabled when the DebugAPI reports no support. Cancelling the dialog changes nothing,
     * while confirming stores the choices and reloads.
     */
    void showOptions() throws IDEError {
        final JCheckBox showGroup =
                new JCheckBox(this.ide.getString("ObjectOptionsShowGroup"), this.isShowGroupMembers());
        final JCheckBox showRecursive =
                new JCheckBox(this.ide.getString("ObjectOptionsShowRecursiveSizes"), this.isShowRecursiveSizes());
        if (!this.ide.getDebugAPI().supportsRecursiveSizes())
            showRecursive.setEnabled(false);
        if (!this.ide.showDialog("ObjectsOptions", new Object[] { showGroup,
                showRecursive }, this.ide.getString("TitleObjectOptions")))
            return;
        this.setShowGroupMembers(showGroup.isSelected());
        this.setShowRecursiveSizes(showRecursive.isSelected());
        this.refreshView();
    }

    /**
     * Returns to the unfiltered show-all state as a new history entry, so the previous view stays
     * reachable with Back.
     */
    void resetView() throws IDEError {
        this.baselineCombo.setSelectedIndexSilently(0);
        this.addHistoryEntry(0, false, 0, "", "", 0, 0);
    }

    /**
     * True for entries added by the code-reference pass of ObjectLoader.
     */
    boolean isCodeOrStatic(final int index) {
        return (this.objectStatus[index] & (STATUS_CODE_REF | STATUS_STATIC)) != 0;
    }

    /**
     * Prints the chain of refs that referencePath returns, from the selected object to refTarget,
     * into the primary output between start and end marker lines. Shows an error when null comes
     * back.
     */
    void showReferencePath() throws IDEError {
        final ReferenceInfo refInfo =
                this.getReferenceInfo(this.table.getSelectedRow());
        if (refInfo.ref == 0)
            return;
        final int[] path =
                this.ide.getDebugAPI().referencePath(refInfo.ref, this.refTarget);
        if (path != null) {
            this.ide.getPrimaryOutput().appendText(this.ide.getString("ObjectsReferencePathStart") + "\n");
            for (int i = 0; i < path.length; i++)
                this.ide.getPrimaryOutput().appendText(Util.identityString(path[i]) + "\n");
            this.ide.getPrimaryOutput().appendText(this.ide.getString("ObjectsReferencePathEnd") + "\n");
        } else
            this.ide.showErrorResource("ErrorNoPathFound");
    }

    /**
     * Pushes an entry that lists references from the selected object, clears every other filter
     * and leaves compare mode.
     */
    void showReferencesFrom() throws IDEError {
        final ReferenceInfo refInfo =
                this.getReferenceInfo(this.table.getSelectedRow());
        if (refInfo.ref == 0)
            return;
        this.baselineCombo.setSelectedIndexSilently(0);
        this.addHistoryEntry(0, false, refInfo.ref, "", "", 0, 0);
    }

    /**
     * Finds a static field by the module and offset of a static code reference. Each class of that
     * module is scanned in order, and the first static at that offset is returned, or null when
     * none matches.
     */
    DebugField findStaticField(final int ref) throws IDEError {
        final DebugAPI api = this.ide.getDebugAPI();
        final int staticOffset =
                api.codeRefOffset(this.refTarget, this.recursiveRefs, ref);
        final int module =
                api.codeRefModule(this.refTarget, this.recursiveRefs, ref);
        final Vector classes = api.getClasses();
        for (int classIndex = 0; classIndex < classes.size(); classIndex++) {
            final DebugClass ct = (DebugClass) classes.elementAt(classIndex);
            if (ct.getModule() != module)
                continue;
            for (int staticIndex = 0; staticIndex < ct.getStaticCount(); staticIndex++) {
                final DebugField f = ct.getStatic(staticIndex);
                if (f.getOffset() == staticOffset)
                    return f;
            }
        }
        return null;
    }

    /**
     * Pushes an entry that lists referrers of the selected object, recursively if asked, clears
     * every other filter and leaves compare mode.
     */
    void showReferencesTo(final boolean recursive) throws IDEError {
        final ReferenceInfo refInfo =
                this.getReferenceInfo(this.table.getSelectedRow());
        if (refInfo.ref == 0)
            return;
        this.baselineCombo.setSelectedIndexSilently(0);
        this.addHistoryEntry(refInfo.ref, recursive, 0, "", "", 0, 0);
    }

    /**
     * For code references, opens the source at the module and offset of the reference. For
     * statics, prints the field name and opens the start of its owning class, or reports that the
     * field was not found.
     */
    void showCodeOrStatic() throws IDEError {
        final ReferenceInfo refInfo =
                this.getReferenceInfo(this.table.getSelectedRow());
        if (refInfo.ref == 0)
            return;
        final DebugAPI api = this.ide.getDebugAPI();
        if ((refInfo.status & STATUS_CODE_REF) != 0) {
            this.ide.getDebugger().openSourceAt(new DebugAddress(api.codeRefModule(this.refTarget, this.recursiveRefs,
                    refInfo.codeRef),
                    api.codeRefOffset(this.refTarget, this.recursiveRefs,
                    refInfo.codeRef)));
        } else if ((refInfo.status & STATUS_STATIC) != 0) {
            final DebugField f = this.findStaticField(refInfo.codeRef);
            if (f != null) {
                this.ide.getPrimaryOutput().appendText(f.getName() + "\n");
                this.ide.getDebugger().openSourceAt(api.classStartAddress(f.getOwner()));
            } else
                this.ide.showErrorResource("ErrorCantFindStatic");
        }
    }

    /**
     * Acts on the current table selection through showReferencesTo without recursion.
     */
    void onReferencesToSelected(final int index) throws IDEError {
        this.showReferencesTo(false);
    }

    /**
     * Joins status texts with a comma, and a null start yields the first text alone. Example:
     * starting from null, adding "A" then "B" gives "A, B".
     */
    String appendText(final String str, final String toAdd) {
        if (str == null)
            return toAdd;
        return str + ", " + toAdd;
    }

    /** Shows the objects of process pid. */
    void showPid(final int pid) throws IDEError {
        // Only the process filter text is set; reference filters, type and location are cleared.
        this.addHistoryEntry(0, false, 0, Integer.toString(pid), "", 0, 0);
    }

    /** Shows the instances of the named type. */
    void showAllInstances(final String className, final boolean derived) throws IDEError {
        this.addHistoryEntry(0, false, 0, "", className, 0, 0);
    }

    void setReferenceTarget(final int ref) {
        this.refTarget = ref;
    }

    /**
     * Loads objects for the current reference filters, then rebuilds the rows. The row build
     * applies the text and location filters, so those never change what is loaded.
     */
    void refreshView() throws IDEError {
        this.setReferenceTarget(this.refTarget);
        this.loadObjects();
        this.refreshRows();
    }

    /**
     * Rebuilds every row after the base class handles the selection.
     */
    void onRowSelected(final int row) throws IDEError {
        super.onRowSelected(row);
        this.refreshRows();
    }

    /**
     * Returns false without rebuilding when the base class did not handle the row.
     */
    boolean onRowAction(final int row) throws IDEError {
        if (!super.onRowAction(row))
            return false;
        this.refreshRows();
        return true;
    }

    boolean onRowChange(final int row) throws IDEError {
        if (!super.onRowChange(row))
            return false;
        this.refreshRows();
        return true;
    }

    /**
     * Does nothing without a reader thread; otherwise runs ObjectLoader through Progress.
     */
    void loadObjects() throws IDEError {
        final DebugAPI api = this.ide.getDebugAPI();
        if (!api.hasReaderThread())
            return;
        new Progress(this.ide, this.ide.getString("TitleObjectsLoadObjects"),
                new ObjectLoader(), true).start();
    }

    boolean isShowGroupMembers() {
        return this.ide.getPreferences().getBoolean("ObjectWindowShowGroupMembers");
    }

    void setShowGroupMembers(final boolean show) {
        this.ide.getPreferences().setBoolean("ObjectWindowShowGroupMembers", show);
    }

    boolean isShowRecursiveSizes() {
        return this.ide.getPreferences().getBoolean("ObjectWindowShowRecursiveSizes");
    }

    void setShowRecursiveSizes(final boolean show) {
        this.ide.getPreferences().setBoolean("ObjectWindowShowRecursiveSizes", show);
    }

    /**
     * Empties the object arrays, reference filters and history, and disables navigation. It also
     * releases the shared processing flag so a later load or row build can start.
     */
    private void resetState() {
        Arrays.fill(this.objectRefs, 0);
        Arrays.fill(this.objectStatus, 0);
        Arrays.fill(this.objectPids, 0);
        Arrays.fill(this.objectTypes, null);
        this.objectCount = 0;
        this.refTarget = 0;
        this.refSource = 0;
        this.recursiveRefs = false;
        this.history.clear();
        this.historyIndex = -1;
        this.endButton.setEnabled(false);
        this.forwardButton.setEnabled(false);
        this.backButton.setEnabled(false);
        this.startButton.setEnabled(false);
        this.typeLabel.setText(Util.format1(this.ide.getString("ObjectsNumObjects"), "0"));
        processing = false;
    }

    // Clears everything and aborts the running update
    private void stopUpdate() throws IDEError {
        this.resetState();
        // The table is emptied by an empty beginUpdate/endUpdate pair queued on the Swing event
        // thread. The thrown IDESilentError then ends the calling runnable.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                ObjectsContents.this.objectCount = 0;
                try {
                    ObjectsContents.this.beginUpdate();
                    ObjectsContents.this.endUpdate();
                } catch (final IDEError e) {
                    Util.reportError(e);
                }
            }
        });
        throw new IDESilentError(this.ide.getString("ErrorObjectUpdateStopped"));
    }

    /**
     * Fills the object arrays in two passes: first the objects that match the reference filters,
     * then the code and static references to them. stop sets stopRequested, which each loop checks
     * before its next step and answers with stopUpdate.
     */
    class ObjectLoader implements ProgressRunnable {
        boolean stopRequested;

        public void stop() {
            this.stopRequested = true;
        }

        public void run(final Progress progress) throws IDEError {
            // Read once per load, so a preference change takes effect on the next load.
            final boolean showGroupMembers =
                    ObjectsContents.this.isShowGroupMembers();
            final DebugAPI api = ObjectsContents.this.ide.getDebugAPI();
            if (!api.hasReaderThread())
                return;
            // The static flag is shared with ObjectRowBuilder and with other windows of this
            // class, so a load requested while either runs is skipped. The finally block clears it
            // on every exit from the try.
            if (processing)
                return;
            processing = true;
            try {
            ObjectsContents.this.objectCount = 0;
            int numLoadedObjects = 0;
            int ref = 0;
            int codeRef = 0;
            // getReferences may hand back the full list at once; otherwise it returns null, and
            // refs are fetched one at a time below.
            int[] bulkLoadedObjects =
                    api.getReferences(ObjectsContents.this.refTarget, ObjectsContents.this.refSource,
                            ObjectsContents.this.recursiveRefs);
            int total = -1;
            int info;
            int index;
            if (bulkLoadedObjects != null) {
                api.loadCodeReferences(ObjectsContents.this.refTarget, ObjectsContents.this.recursiveRefs);
                total = bulkLoadedObjects.length;
                index = 0;
                // readReferencesInto continues from the index it returned last time and returns -1
                // to end this loop; the same index drives the progress bar.
                while (true) {
                    progress.setProgress(index, total);
                    index = api.readReferencesInto(bulkLoadedObjects, index);
                    if (index == -1)
                        break;
                    if (this.stopRequested) {
                        api.clearReferencesLoaded();
                        ObjectsContents.this.stopUpdate();
                        progress.close();
                        return;
                    }
                }
                api.clearReferencesLoaded();
            } else if (!ObjectsContents.this.recursiveRefs)
                total =
                        api.countRefs(ObjectsContents.this.refTarget, ObjectsContents.this.refSource);
            // Target of the current search. In recursive mode it moves through objects already
            // found, so objectRefs serves as the work queue and recursiveIndex as its read
            // position.
            int referencesTo = ObjectsContents.this.refTarget;
            int recursiveIndex = 0;
            int bulkLoadedIndex = 0;
            // Find the primary objects
            while (true) {
                if (this.stopRequested) {
                    ObjectsContents.this.stopUpdate();
                    progress.close();
                    return;
                }
                progress.setProgress(numLoadedObjects, total);
                try {
                    if (bulkLoadedObjects != null)
                        try {
                            // Running past the end of the bulk list yields 0, which ends the loop
                            // the same way as the end of the one-at-a-time iteration.
                            ref = bulkLoadedObjects[bulkLoadedIndex++];
                        } catch (final ArrayIndexOutOfBoundsException aioobe) {
                            ref = 0;
                        }
                    else {
                        // Passing the previous ref gets the next referrer of referencesTo, or 0
                        // when none are left. When the recursive branch moves to a new target, ref
                        // is 0, so that search starts from the beginning. Example: referrers A and
                        // B of the target are found; after that search ends, referencesTo becomes
                        // A, then B, and the loop stops when recursiveIndex reaches objectCount.
                        ref =
                                api.countReferences(ref, referencesTo,
                                        ObjectsContents.this.refSource);
                        if (ObjectsContents.this.recursiveRefs) {
                            if (ref == 0) {
                                if (recursiveIndex >= ObjectsContents.this.objectCount)
                                    break;
                                referencesTo = ObjectsContents.this.objectRefs[recursiveIndex++];
                                continue;
                            } else {
                                // Skip references to an object we have already seen,
                                // otherwise the recursion would never end.
                                boolean add = true;
                                // The check is a linear scan over every entry loaded so far.
                                for (int i1 = 0; i1 < ObjectsContents.this.objectCount; i1++) {
                                    if (ref == ObjectsContents.this.objectRefs[i1]) {
                                        add = false;
                                        break;
                                    }
                                }
                                if (!add)
                                    continue;
                            }
                        }
                    }
                    if (ref == 0)
                        break;
                } catch (final IDEError e) {
                    e.printStackTrace();
                    break;
                }
                numLoadedObjects++;
                // Each getRefInfo bit tested below is copied to its STATUS_ flag; other bits are
                // dropped.
                info = api.getRefInfo(ref);
                int status = STATUS_NONE;
                if ((info & 0x02) != 0)
                    status |= STATUS_GROUPED;
                if ((info & 0x10) != 0)
                    status |= STATUS_PERSISTENT;
                if ((info & 0x20) != 0)
                    status |= STATUS_RAM;
                if ((info & 0x800) != 0)
                    status |= STATUS_CODE;
                if ((info & 0x400) != 0)
                    status |= STATUS_TRANSIENT;
                if ((info & 0x04) != 0)
                    status |= STATUS_REF_STATIC;
                if ((info & 0x08) != 0)
                    status |= STATUS_REF_LOCAL;
                if ((info & 0x40) != 0)
                    status |= STATUS_ARRAY_PIECE;
                final int pid;
                final Type type;
                type =
                        api.getObjectType(ref);
                pid = api.getRefPid(ref);
                ObjectsContents.this.objectStatus[ObjectsContents.this.objectCount] = status;
                ObjectsContents.this.objectRefs[ObjectsContents.this.objectCount] = ref;
                ObjectsContents.this.objectPids[ObjectsContents.this.objectCount] = pid;
                ObjectsContents.this.objectTypes[ObjectsContents.this.objectCount] =
                        type;
                ObjectsContents.this.objectCount++;
                // If enabled, store all elements in this object group, starting
                // at the group head
                if (((info & 0x02) != 0) && !showGroupMembers)
                    continue;
                // Group members are walked only on the one-at-a-time path. Each member follows the
                // previous one through referenceCountFor until 0 comes back. Members share the
                // head's status and pid but have their own type, and they are not counted in
                // numLoadedObjects.
                if (bulkLoadedObjects == null && showGroupMembers
                        && (info & 0x02) != 0) {
                    int grpRef = ref;
                    while ((grpRef = api.referenceCountFor(grpRef)) != 0) {
                        ObjectsContents.this.objectRefs[ObjectsContents.this.objectCount] = grpRef;
                        ObjectsContents.this.objectStatus[ObjectsContents.this.objectCount] =
                                status;
                        ObjectsContents.this.objectPids[ObjectsContents.this.objectCount] =
                                pid;
                        ObjectsContents.this.objectTypes[ObjectsContents.this.objectCount] =
                                api.getObjectType(grpRef);
                        ObjectsContents.this.objectCount++;
                    }
                }
            }
            // Find the "static" caller objects
            codeRef = 0;
            // The second pass restarts from the filter target. numActualObjects freezes the count,
            // so the recursive walk below visits only the first-pass objects and not the code
            // references it appends.
            referencesTo = ObjectsContents.this.refTarget;
            recursiveIndex = 0;
            int numActualObjects = ObjectsContents.this.objectCount;
            while (true) {
                if (this.stopRequested) {
                    ObjectsContents.this.stopUpdate();
                    progress.close();
                    return;
                }
                progress.setProgress(numLoadedObjects, total);
                try {
                    // nextCodeRef iterates like countReferences: pass the previous code ref, get
                    // the next one or 0.
                    codeRef =
                            api.nextCodeRef(codeRef, referencesTo,
                                    ObjectsContents.this.recursiveRefs);
                    if (ObjectsContents.this.recursiveRefs && bulkLoadedObjects == null) {
                        if (codeRef == 0) {
                            // Now move onto the next primary object in the
                            // lineage
                            if (recursiveIndex >= numActualObjects)
                                break;
                            referencesTo = ObjectsContents.this.objectRefs[recursiveIndex++];
                            continue;
                        }
                    } else if (codeRef == 0)
                        break;
                } catch (final IDEError e) {
                    e.printStackTrace();
                    break;
                }
                if (codeRef == 0)
                    break;
                info =
                        api.codeRefInfo(ObjectsContents.this.refTarget, ObjectsContents.this.recursiveRefs,
                                codeRef);
                // Info bit 0x08 marks a code reference; otherwise the entry is a static. The byte
                // cast and 0xFF mask give back the same value: 0x80 becomes byte -128 and then 128
                // again. Only status and ref are written for these entries.
                ObjectsContents.this.objectStatus[ObjectsContents.this.objectCount] =
                        (byte) (((info & 0x08) != 0) ? STATUS_CODE_REF
                                : STATUS_STATIC) & 0xFF;
                ObjectsContents.this.objectRefs[ObjectsContents.this.objectCount] = codeRef;
                ObjectsContents.this.objectCount++;
                numLoadedObjects++;
            }
            // Compare mode replaces the loaded list with its differences from the snapshot, so the
            // row builder then sees added and deleted entries only.
            if (ObjectsContents.this.baselineCombo.getSelectedIndex() == 1)
                ObjectsContents.this.mergeBaseline();
            } finally {
                processing = false;
            }
        }
    }

    /**
     * Skipped without a reader thread or while addHistoryEntry is filling the filter widgets;
     * otherwise ObjectRowBuilder runs through Progress.
     */
    void refreshRows() throws IDEError {
        if (!this.ide.getDebugAPI().hasReaderThread())
            return;
        if (this.loading)
            return;
        new Progress(this.ide, this.ide.getString("TitleObjectsProcessObjects"),
                new ObjectRowBuilder(), true).start();
    }

    /**
     * Shared by ObjectLoader and ObjectRowBuilder of every window. It is set while either runs and
     * cleared in their finally blocks and by resetState.
     */
    static boolean processing = false;

    /**
     * Applies the text and location filters to the loaded entries and builds one
     * PendingVariableLine per surviving entry. It then updates the count, size, added and deleted
     * labels. The entry list itself is not reloaded; only sizes, names and locals are looked up
     * per row.
     */
    class ObjectRowBuilder implements ProgressRunnable {
        boolean stopRequested;

        public void stop() {
            this.stopRequested = true;
        }

        public void run(final Progress progress) throws IDEError {
            final DebugAPI debugAPI = ObjectsContents.this.ide.getDebugAPI();
            if (!debugAPI.hasReaderThread())
                return;
            // Also skipped while the window is suspended.
            if (ObjectsContents.this.suspended || processing)
                return;
            processing = true;
            try {
            final String unknown = ObjectsContents.this.ide.getString("ObjectsUnknown");
            final String resAdd = ObjectsContents.this.ide.getString("ObjectsAdd");
            final String resDelete =
                    ObjectsContents.this.ide.getString("ObjectsDelete");
            final String resObjectsReferencedByLocal =
                    ObjectsContents.this.ide.getString("ObjectsReferencedByLocal");
            final String resObjectsReferencedByStatic =
                    ObjectsContents.this.ide.getString("ObjectsReferencedByStatic");
            final String resObjectsGrouped =
                    ObjectsContents.this.ide.getString("ObjectsGrouped");
            final String resObjectsPersistent =
                    ObjectsContents.this.ide.getString("ObjectsPersistent");
            final String resObjectsRAM =
                    ObjectsContents.this.ide.getString("ObjectsRAM");
            final String resObjectsCode =
                    ObjectsContents.this.ide.getString("ObjectsCode");
            final String resObjectsArrayPiece =
                    ObjectsContents.this.ide.getString("ObjectsArrayPiece");
            final String resObjectsOutOfScopeLocalOrTemp =
                    ObjectsContents.this.ide.getString("ObjectsOutOfScopeLocalOrTemp");
            final String resObjectsLocalReference =
                    ObjectsContents.this.ide.getString("ObjectsLocalReference");
            final String resObjectsStaticReference =
                    ObjectsContents.this.ide.getString("ObjectsStaticReference");
            final String resObjectsDeleted =
                    ObjectsContents.this.ide.getString("ObjectsDeleted");
            final String resObjectsAdded =
                    ObjectsContents.this.ide.getString("ObjectsAdded");
            final String resObjectsTypeLabel =
                    ObjectsContents.this.ide.getString("ObjectsNumObjects");
            final String resObjectsSizeLabel =
                    ObjectsContents.this.ide.getString("ObjectsTotalSize");
            final String resObjectsReferencesFrom =
                    ObjectsContents.this.ide.getString("ObjectsReferencesFrom");
            final String resObjectsReferencesTo =
                    ObjectsContents.this.ide.getString("ObjectsReferencesTo");
            // Now display the objects
            ObjectsContents.this.beginUpdate();
            String typeFilter =
                    ObjectsContents.this.typeFilterField.getText();
            // An empty type field means no type filter.
            if (typeFilter.length() == 0)
                typeFilter = null;
            int processFilter;
            try {
                // Any text that does not parse, including an empty field, gives -1, which means no
                // process filter.
                processFilter =
                        Integer.parseInt(ObjectsContents.this.processFilterField.getText().trim());
            } catch (final Throwable t) {
                processFilter = -1;
            }
            DebugAddress where;
            String methodName, localName, refToString;
            DebugMethod method;
            int added = 0, deleted = 0, total = 0, totalSize = 0;
            int locationAnd = 0, locationEqu = 0;
            // Each case sets a mask and the value the masked status must equal. Example: case 4
            // keeps an entry only when neither STATUS_PERSISTENT nor STATUS_RAM is set. Case 0
            // leaves both at 0, so every entry passes.
            switch (ObjectsContents.this.locationCombo.getSelectedIndex()) {
                case 1: // grouped
                    locationAnd = locationEqu = STATUS_GROUPED;
                    break;
                case 2: // persistent
                    locationAnd = locationEqu = STATUS_PERSISTENT;
                    break;
                case 3: // RAM
                    locationAnd = locationEqu = STATUS_RAM;
                    break;
                case 4: // transient: neither persistent nor RAM
                    locationAnd = STATUS_PERSISTENT | STATUS_RAM;
                    locationEqu = 0;
                    break;
                case 5: // plaintext
                    locationAnd = locationEqu = STATUS_TRANSIENT;
                    break;
            }
            final Vector v = new Vector();
            for (int i = 0; i < ObjectsContents.this.objectCount; i++) {
                if (this.stopRequested) {
                    ObjectsContents.this.stopUpdate();
                    progress.close();
                    return;
                }
                progress.setProgress(i, ObjectsContents.this.objectCount);
                final int ref = ObjectsContents.this.objectRefs[i];
                final int iStat = ObjectsContents.this.objectStatus[i];
                if ((iStat & locationAnd) != locationEqu)
                    continue;
                int pid = 0;
                // Code and static entries have no pid stored, so they are treated as pid 0 and
                // pass a process filter only when it is 0.
                if (!ObjectsContents.this.isCodeOrStatic(i))
                    pid = ObjectsContents.this.objectPids[i];
                if (processFilter != -1) {
                    if (pid != processFilter)
                        continue;
                }
                final Type type = ObjectsContents.this.objectTypes[i];
                // The type filter is a case-sensitive substring match on the type's text; entries
                // without a type are dropped while a filter is set.
                if (typeFilter != null)
                    if (type == null
                            || type.toString().indexOf(typeFilter) == -1)
                        continue;
                // The count and total size include only entries that passed every filter.
                total++;
                totalSize += debugAPI.objectSize(ref);
                String status = null;
                // Added or deleted text comes first, then each set flag's text is appended in this
                // fixed order. Example: STATUS_ADDED with STATUS_GROUPED and STATUS_RAM gives the
                // ObjectsAdd, ObjectsGrouped and ObjectsRAM strings joined by commas.
                switch (iStat & STATUS_MASK) {
                    case STATUS_ADDED:
                        status = resAdd;
                        added++;
                        break;
                    case STATUS_DELETED:
                        status = resDelete;
                        deleted++;
                        break;
                }
                if ((iStat & STATUS_REF_LOCAL) != 0)
                    status =
                            ObjectsContents.this.appendText(status,
                                    resObjectsReferencedByLocal);
                if ((iStat & STATUS_REF_STATIC) != 0)
                    status =
                            ObjectsContents.this.appendText(status,
                                    resObjectsReferencedByStatic);
                if ((iStat & STATUS_GROUPED) != 0)
                    status =
                            ObjectsContents.this.appendText(status,
                                    resObjectsGrouped);
                if ((iStat & STATUS_PERSISTENT) != 0)
                    status =
                            ObjectsContents.this.appendText(status,
                                    resObjectsPersistent);
                if ((iStat & STATUS_RAM) != 0)
                    status =
                            ObjectsContents.this.appendText(status,
                                    resObjectsRAM);
                if ((iStat & STATUS_CODE) != 0)
                    status =
                            ObjectsContents.this.appendText(status,
                                    resObjectsCode);
                if ((iStat & STATUS_ARRAY_PIECE) != 0)
                    status =
                            ObjectsContents.this.appendText(status,
                                    resObjectsArrayPiece);
                // A code reference row names the local and the method holding the reference. When
                // the method is unknown, or no local at that offset has the stored index, the
                // unknown and out-of-scope texts remain. If several locals match, the last one
                // wins.
                if ((iStat & STATUS_CODE_REF) != 0) {
                    where =
                            debugAPI.codeRefAddress(ObjectsContents.this.refTarget,
                                    ObjectsContents.this.recursiveRefs, ref);
                    method = debugAPI.methodAt(where);
                    final int local =
                            debugAPI.codeRefLocal(ObjectsContents.this.refTarget,
                                    ObjectsContents.this.recursiveRefs, ref);
                    methodName = unknown;
                    localName = resObjectsOutOfScopeLocalOrTemp;
                    if (method != null) {
                        methodName = method.getName();
                        final Vector li =
                                debugAPI.getLocals(method,
                                        where.getOffset());
                        for (int j = 0; j < li.size(); j++) {
                            final DebugVariable localInfo =
                                    (DebugVariable) li.elementAt(j);
                            if (localInfo.getIndex() == local)
                                localName = localInfo.getName();
                        }
                    }
                    refToString =
                            Util.identityString(debugAPI.codeRefRef(ObjectsContents.this.refTarget,
                                    ObjectsContents.this.recursiveRefs, ref));
                    v.addElement(new PendingVariableLine(5, false, i, 0, 0, 0, null, 0, Util.format3(resObjectsLocalReference,
                            refToString, localName, methodName), refToString, null, ""));
                } else if ((iStat & STATUS_STATIC) != 0) {
                    // A static row names the field found through findStaticField, or shows the
                    // unknown text when none is found.
                    final DebugField f = ObjectsContents.this.findStaticField(ref);
                    String fieldName = unknown;
                    if (f != null)
                        fieldName = f.getName();
                    refToString =
                            Util.identityString(debugAPI.codeRefRef(ObjectsContents.this.refTarget,
                                    ObjectsContents.this.recursiveRefs, ref));
                    final String displayName =
                            Util.format2(resObjectsStaticReference,
                                    refToString, fieldName);
                    v.addElement(new PendingVariableLine(5, false, i, 0, 0, 0, null, 0, displayName, refToString, null, ""));
                } else {
                    // Ordinary rows show the process name, followed by ": " and the status text
                    // when there is one.
                    String displayName = null;
                    if (status == null)
                        status = "";
                    else
                        status = ": " + status;
                    status = debugAPI.getProcessName(pid) + status;
                    displayName = status;
                    // Deleted entries get a text-only line, while live ones also carry a
                    // DebugValue built from their type and ref.
                    if ((iStat & STATUS_DELETED) != 0)
                        v.addElement(new PendingVariableLine(5, false, i, 0, 0, 0, null, 0, displayName, Util.identityString(ref), type, ""));
                    else
                        v.addElement(new PendingVariableLine(3, true, i, 0, 0, ObjectsContents.this.objectRefs[i], null, 0, displayName, Util.identityString(ref), type, new DebugValue(
                                ObjectsContents.this.ide, type, ref)));
                }
            }
            // The rows are handed over in one step after the loop.
            ObjectsContents.this.setPendingLines(v);
            String numObjStr = "" + total;
            String numObjSize = "" + totalSize;
            // The count label names the reference target when one is set, otherwise the reference
            // source, and otherwise shows a plain count.
            if (ObjectsContents.this.refTarget != 0) {
                ObjectsContents.this.typeLabel.setText("  " + Util.format2(resObjectsReferencesTo, numObjStr,
                        Util.identityString(ObjectsContents.this.refTarget)));
            } else if (ObjectsContents.this.refSource != 0) {
                ObjectsContents.this.typeLabel.setText("  " + Util.format2(resObjectsReferencesFrom, numObjStr,
                        Util.identityString(ObjectsContents.this.refSource)));
            } else {
                ObjectsContents.this.typeLabel.setText(Util.format1(resObjectsTypeLabel, numObjStr));
            }
            ObjectsContents.this.sizeLabel.setText(Util.format1(resObjectsSizeLabel, numObjSize));
            // The added and deleted labels are hidden when their count is 0.
            if (added == 0) {
                ObjectsContents.this.addedLabel.setVisible(false);
            } else {
                ObjectsContents.this.addedLabel.setVisible(true);
                ObjectsContents.this.addedLabel.setText(Util.format1(resObjectsAdded, Integer.toString(added)));
            }
            if (deleted == 0) {
                ObjectsContents.this.deletedLabel.setVisible(false);
            } else {
                ObjectsContents.this.deletedLabel.setVisible(true);
                ObjectsContents.this.deletedLabel.setText(Util.format1(resObjectsDeleted, Integer.toString(deleted)));
            }
            ObjectsContents.this.endUpdate();
            } finally {
                processing = false;
            }
        }
    }
}
