package net.rim.ide;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

import net.rim.ide.core.IDEError;
import net.rim.ide.core.ObjectStatsContentsHelper;
import net.rim.ide.core.ProgressCallback;
import net.rim.ide.core.ProgressRunnable;
import net.rim.ide.core.Resources;

/**
 * Swing window that lists object statistics from the paused debugger; the helper holds the data
 * and reads filter state back through the FilterCallback getters below.
 */
class ObjectStatsContents extends TableContents implements TimedEditListener, ObjectStatsContentsHelper.FilterCallback {
  private ObjectStatsContentsHelper helper;

  /**
   * Static, so the guard is shared by every instance of this window; it stops a repaint or reload
   * from starting while another is running.
   */
  private static boolean updating = false;

  private TimedEditField typeFilterField;
  private JCheckBox includeInstancesBox;
  private JCheckBox byProcessBox;

  /*
   * Implementation of ObjectStatsContentsHelper.FilterCallback
   */

  public String getTypeFilterText() {
    return typeFilterField.getText();
  }

  public boolean getIncludeInstances() {
    return includeInstancesBox.isSelected();
  }

  public boolean getByProcess() {
    return byProcessBox.isSelected();
  }

  /*
   * Implementation of interface TimedEditListener
   */

  public void timedEditFired() {
    try {
      getHelper().filterChanged();
    } catch (IDEError e) {
      _ide.error(e);
    }
  }

  /**
   * Sorter comparator for columns that sorts numerically (if both values are Integers)
   * or alphabetically (if either is not)
   */
  static class ColumnComparator implements TableSorter.RowComparator {
    public int compareValues(Object o1, Object o2, boolean ascending) {
      int rc;
      if (o1 instanceof Integer && o2 instanceof Integer) {
        // Subtraction can overflow when the values have opposite signs and large magnitudes, which
        // would flip the order; counts and sizes are assumed to stay well inside int range.
        rc = ((Integer)o1).intValue() - ((Integer)o2).intValue();
      } else {
        // Mixed or non-Integer cells fall back to case-insensitive text order, so a number
        // compared with a string sorts by its digits.
        rc = o1.toString().compareToIgnoreCase(o2.toString());
      }
      if (!ascending) {
        rc = -rc;
      }
      return rc;
    }
  } // ColumnComparator

  /**
   * Drop the current table contents
   */
  void clear() throws IDEError {
    // With helper null, getRowCount returns 0 and getValueAt returns "", so the table redraws
    // empty.
    helper = null;
    super.updateContents();
  }

  private ObjectStatsContentsHelper getHelper() {
    if (helper == null) {
      helper = new ObjectStatsContentsHelper(_ide, _ide.getBaseDebugAPI());
      helper.setCallBack(this);
    }
    return helper;
  }

  public ObjectStatsContents(Container frame, IDE ide) {
    super(frame, ide, true, true);
    setTableCellComparator(new ColumnComparator());

    // Filter edits fire after the 1000 value passed here, so a round of typing triggers one
    // filterChanged rather than one per keystroke.
    typeFilterField = new TimedEditField(ide, this, 1000);
    includeInstancesBox = new JCheckBox(Resources.get("ObjectsIncludeInstances"));
    byProcessBox = new JCheckBox(Resources.get("ObjectsListByProcess"));

    _ide.addWindowComponent(this, typeFilterField);

    // The helper is made before any listener below can fire; after clear() the listeners make
    // it anew through getHelper.
    getHelper();

    // The table panel built by the base class is taken out here and nested below the filter
    // toolbars.
    JPanel oldPanel = replacePanel();
    _panel.setLayout(new BorderLayout());

    JButton refreshButton = _ide.makeButton("Refresh");
    _ide.addWindowComponent(this, refreshButton);
    refreshButton.setToolTipText(Resources.get("ObjectsRefreshTip"));
    refreshButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try {
          getHelper().refresh();
        } catch (IDEError ie) {
          _ide.error(ie);
        }
      }
    });

    JButton gcButton = _ide.makeButton("GC");
    _ide.addWindowComponent(this, gcButton);
    gcButton.setToolTipText(Resources.get("ObjectsGCTip"));
    gcButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try {
          getHelper().gc();
          _ide.getWindowManager().refreshMemStats();
        } catch (IDEError ie) {
          _ide.error(ie);
        }
      }
    });

    JToolBar buttons = new JToolBar();
    buttons.setFloatable(false);
    buttons.add(refreshButton);
    buttons.addSeparator();
    buttons.add(gcButton);
    buttons.addSeparator();
    buttons.add(new JLabel(" " + Resources.get("ObjectsType") + " "));
    buttons.add(typeFilterField);

    JToolBar checks = new JToolBar();
    checks.add(includeInstancesBox);
    checks.add(byProcessBox);

    // Either check box changes the filter
    ActionListener filterChanged = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try {
          getHelper().filterChanged();
        } catch (IDEError ie) {
          _ide.error(ie);
        }
      }
    };
    includeInstancesBox.addActionListener(filterChanged);
    byProcessBox.addActionListener(filterChanged);

    // Instances/Process panel
    JPanel anotherPanel = new JPanel();
    anotherPanel.setLayout(new BorderLayout());
    anotherPanel.add(checks, BorderLayout.NORTH);
    anotherPanel.add(oldPanel, BorderLayout.CENTER);

    _panel.add(buttons, BorderLayout.NORTH);
    _panel.add(anotherPanel, BorderLayout.CENTER);
  }

  /**
   * called when the window is closing
   */
  void closing() {
    typeFilterField.stop();
    super.closing();
  }

  /*
   * TableContents overrides
   */

  int getColumnCount() { return 3; }

  int getRowCount() {
    // Null after clear(); treat as an empty table.
    if (helper == null) { return 0; }
    return helper.getRowCount();
  }

  String getColumnName(int col) { return ObjectStatsContentsHelper.getColumnName(col); }

  Object getValueAt(int row, int col) {
    if (helper == null) { return ""; }
    return helper.getValueAt(row, col);
  }

  /**
   * update the contents of the window
   *   noop since this window is updated as a result of reload
   */
  void updateContents() throws IDEError { }

  /**
   * repaint but make sure we are paused (blow up if not)
   */
  void refresh() throws IDEError {
    // Throws if the debugger is running, so a refresh cannot read target state that is changing.
    _ide.getDebugger().mustBePaused();
    super.updateContents();
  }

  /**
   * reload object list
   */
  public void reload() {
    DebugAPI api = _ide.getDebugAPI();
    // Object data can only be read while the target is paused; otherwise the call quietly does
    // nothing.
    if (!api.isPaused()) return;
    try {
      // The reload runs under a cancellable progress dialog; a failure or cancel ends in the empty
      // catch, so the table keeps its old rows.
      new Progress(_ide, Resources.get("TitleObjectsLoadObjects"), new ReloadTask(), true).run();
      update();
      repaint();
    } catch (IDEError idee) {
    }
  }

  private void abortUpdate() throws IDEError {
    updating = false;
    // Clears the guard before throwing, so a stopped update does not leave the window locked
    // against later repaints.
    throw new IDESilentError(Resources.get("ErrorObjectUpdateStopped"));
  }

  /**
   * repaint the window with current contents
   * Sorts contents after updates.
   */
  void repaint() throws IDEError {
    // The guard is cleared even if helper.updateContents throws, so later repaints and reloads
    // still run.
    if (!_noPaint && !updating) {
      updating = true;
      try {
        getHelper().updateContents();
      } finally {
        updating = false;
      }
      super.updateContents();
      reSort();
    }
  }

  /**
   * Reload from the remote debugger
   */
  class ReloadTask implements ProgressRunnable {
    boolean stopRequested;
    public void stop() {
      stopRequested = true;
    }

    public void run(final ProgressCallback progress) throws IDEError {
      // A reload already in progress makes this call a no-op instead of queuing a second one.
      if (updating) { return; }
      updating = true;

      try {
        getHelper().reload(new ObjectStatsContentsHelper.ReloadCallback() {
          public void reportProgress(int n, int m) {
            progress.setProgress(n, m);
          }

          public boolean isCancelled() {
            return stopRequested;
          }

          public void finish() {
            progress.done();
          }
        });
      } finally {
        updating = false;
      }
    }
  }

  /**
   * Open up Objects window with the settings matching this row.
   * The Objects list will show either the selected process or the instances of the selected type
   */
  void toObjectWindow(int row) throws IDEError {
    ObjectsContents objects = (ObjectsContents)_ide.getWindowManager().openWindow("Objects");
    if (objects == null) { return; }

    // With rows grouped by process the target window filters by the row's pid; otherwise column 0
    // is used as a type name.
    if (getByProcess()) {
      objects.showPid(helper.getPidAt(row));
    } else {
      objects.showAllInstances(getValueAt(row, 0).toString(), false);
    }
  }

  /**
   * Construct the popup menu for a row of the stats display
   */
  JPopupMenu popupMenu(final int row, int col) throws IDEError {
    // A click below the last row gets no menu.
    if (row >= getRowCount()) { return null; }

    Hashtable popupMap = new Hashtable();
    popupMap.put("PopupObjectStatsToObjectWindow", new WindowContents.PopupAction() {
      void execute() throws IDEError {
        // row is final so this inner action can capture it.
        toObjectWindow(row);
      }
    });
    return _ide.getMenu().createPopup("ObjectStats", popupMap);
  }
}
