/*
 * Shows the debugger's breakpoints as a four-column table of description, condition, iteration
 * threshold and hit count, with a toolbar and a popup menu that act on one break or on all of
 * them. loadRows rebuilds the rows array from the debug API's break list and its break results. It
 * marks rows whose break was hit and adds read-only rows for results that match no listed break.
 * Changes to breaks go through the debug API, after which the window manager is asked to refresh
 * the debug windows. Cell edits take two calls: beginEdit records the cell, then commitEdit writes
 * the text into it.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JToolBar;

class BreakpointsContents extends TableContents
{
  /**
   * Sized in loadRows to the break count plus the result count, so it can be longer than rowCount;
   * slots at or past rowCount stay null.
   */
  BreakpointRow[] rows;
  int rowCount;

  private ImageIcon enabledIcon;
  private ImageIcon disabledIcon;
  private ImageIcon invalidIcon;
  
  private static final int DESCRIPTION_COLUMN = 0;
  private static final int CONDITION_COLUMN = DESCRIPTION_COLUMN + 1;
  private static final int ITERATION_COLUMN = CONDITION_COLUMN + 1;
  private static final int HITS_COLUMN = ITERATION_COLUMN + 1;
  private static final int COLUMN_COUNT = HITS_COLUMN + 1;
  
  /**
   * One table row. hit is set when the break appears in the break results; hitOnly marks a result
   * with no matching break in the list, which can't be edited, toggled or deleted.
   */
  class BreakpointRow
  {
    Break breakpoint;
    boolean hit;
    boolean hitOnly;
  }

  /**
   * Cell saved by beginEdit and written by commitEdit.
   */
  int editRow;
  int editColumn;

  public void finalize() throws Throwable
  {
    super.finalize();
  }

  public BreakpointsContents(Container frame, IDE ide)
  {
    super(frame, ide, true);

    // The panel returned by createPanel goes in the center under the toolbar once panel has a
    // BorderLayout.
    JPanel oldPanel = createPanel();
    panel.setLayout(new BorderLayout());

    // Each button catches IDEError and shows it, so a failing action is reported to the user
    // instead of leaving the Swing listener.
    JButton deleteAllButton = ide.createButton("DeleteAll");
    deleteAllButton.setToolTipText(ide.getResourceString("MenuDebugBreakDeleteAllHint"));
    deleteAllButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        try
        {
          deleteAll();
        }
        catch (IDEError ie)
        {
          ide.showIdeError(ie);
        }
      }
    });

    JButton enableAllButton = ide.createButton("EnableAll");
    enableAllButton.setToolTipText(ide.getResourceString("MenuDebugBreakEnableAllHint"));
    enableAllButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        try
        {
          setAllEnabled(true);
        }
        catch (IDEError ie)
        {
          ide.showIdeError(ie);
        }
      }
    });

    JButton disableAllButton = ide.createButton("DisableAll");
    disableAllButton.setToolTipText(ide.getResourceString("MenuDebugBreakDisableAllHint"));
    disableAllButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        try
        {
          setAllEnabled(false);
        }
        catch (IDEError ie)
        {
          ide.showIdeError(ie);
        }
      }
    });

    JToolBar buttons = new JToolBar();
    buttons.setFloatable(false);
    buttons.add(enableAllButton);
    buttons.add(disableAllButton);
    buttons.add(deleteAllButton);

    panel.add(buttons, BorderLayout.NORTH);
    panel.add(oldPanel, BorderLayout.CENTER);

    // Used by getRowIcon to show hit-only, enabled and disabled rows.
    disabledIcon = ide.loadImage("disabled.gif");
    enabledIcon = ide.loadImage("enabled.gif");
    invalidIcon = ide.loadImage("invalid.gif");
  }

  /**
   * Returns null for negative or too-large indexes; an index inside the array but past rowCount
   * also yields null, because those slots are never filled.
   */
  BreakpointRow rowAt(int row)
  {
    if (row < 0)
      return null;

    if (row >= rows.length)
      return null;

    return rows[row];
  }

  JPopupMenu createPopupMenu(int row, int col) throws IDEError
  {
    // Row -1 means the click hit no row, so no menu is shown.
    if (row == -1)
      return null;

    // Keys are "PopupBreakpoints" plus an item name; createPopup is handed the map to bind items
    // to actions.
    Hashtable popupMap = new Hashtable();
    popupMap.put("PopupBreakpointsDelete", new WindowContents.PopupAction()
    {
      void execute() throws IDEError
      {
        deleteSelectedRow();
      }
    });

    popupMap.put("PopupBreakpointsDeleteAll", new WindowContents.PopupAction()
    {
      void execute() throws IDEError
      {
        deleteAll();
      }
    });

    popupMap.put("PopupBreakpointsShowSource", new WindowContents.PopupAction()
    {
      void execute() throws IDEError
      {
        showSource(getSelectedRowIndex());
      }
    });

    // The break options are the Debug>Break items of the same names: a check is toggled, as a
    // click on it does, and the item's action runs.
    StringTokenizer items = new StringTokenizer(ide.getResourceString("PopupBreakpoints"));
    while (items.hasMoreTokens())
    {
      String token = items.nextToken();
      // Final so that the anonymous action below can capture it.
      final String menuName = "MenuDebugBreak" + token;
      // "-" tokens are separators, and names already in the map (Delete, DeleteAll, ShowSource)
      // keep their own actions. Any other token X becomes key PopupBreakpointsX running menu item
      // MenuDebugBreakX.
      if (token.equals("-") || popupMap.get("PopupBreakpoints" + token) != null)
        continue;
      popupMap.put("PopupBreakpoints" + token, new WindowContents.PopupAction()
      {
        void execute()
        {
          ide.getMenu().setChecked(menuName, !ide.getMenu().isChecked(menuName));
          ide.getMenu().runAction(menuName);
        }
      });
    }

    return ide.getMenu().createPopup("Breakpoints", popupMap);
  }

  /**
   * Enables or disables every break in one debug API call, then refreshes so the row icons change.
   */
  void setAllEnabled(boolean enabled) throws IDEError
  {
    ide.getDebugAPI().setBreaksEnabled(enabled);
    ide.getWindowManager().refreshDebugWindows();
  }

  /**
   * Always returns true when clearAllBreaks doesn't throw.
   */
  boolean deleteAll() throws IDEError
  {
    ide.getDebugAPI().clearAllBreaks();
    ide.getWindowManager().refreshDebugWindows();
    return true;
  }

  /**
   * Only a click in the description column jumps to source; clicks in the other columns are left
   * for editing.
   */
  void selectRow(int row) throws IDEError
  {
    if (table.getSelectedColumn() == DESCRIPTION_COLUMN)
      showSource(row);
  }

  /**
   * A source break has its moved flag cleared, which stops getCellColor painting it red, before
   * its line opens. A watch break has the identity string of its reference evaluated in the
   * debugger. Other break kinds and invalid rows do nothing.
   */
  private void showSource(int row) throws IDEError
  {
    BreakpointRow line = rowAt(row);

    if (line == null)
      return;

    Break brk = line.breakpoint;

    if (brk instanceof SourceBreak)
    {
      SourceBreak sb = (SourceBreak)brk;
      sb.setMoved(false);
      ide.openSourceLine(sb.getLine());
    }
    else if (brk instanceof WatchBreak)
    {
      ide.getDebugger().evaluateExpression(Util.identityString(((WatchBreak)brk).getRef()));
    }
  }

  void deleteRow(int row) throws IDEError
  {
    BreakpointRow brk = rowAt(row);

    // A hit-only row has no break in the list to remove.
    if (brk == null || brk.hitOnly)
      return;

    ide.getDebugAPI().removeBreak(brk.breakpoint);
    ide.getWindowManager().refreshDebugWindows();
  }

  int getColumnCount()
  {
    return COLUMN_COUNT;
  }

  int getRowCount()
  {
    return rowCount;
  }

  String getColumnName(int col)
  {
    switch (col)
    {
      case DESCRIPTION_COLUMN:
        return ide.getResourceString("BreakpointsDescription");
      case CONDITION_COLUMN:
        return ide.getResourceString("BreakpointsCondition");
      case ITERATION_COLUMN:
        return ide.getResourceString("BreakpointsIteration");
      case HITS_COLUMN:
        return ide.getResourceString("BreakpointsHits");
      default:
        return "";
    }
  }

  /**
   * Every value is a string: a null condition shows as empty, and threshold and hit count are
   * shown as decimal numbers.
   */
  Object getValueAt(int row, int col)
  {
    BreakpointRow line = rowAt(row);
    Break brk = line.breakpoint;

    switch (col)
    {
      case DESCRIPTION_COLUMN:
        return brk.getStatusText(ide.getDebugAPI());
      case CONDITION_COLUMN:
        return brk.getCondition() == null ? "" : brk.getCondition();
      case ITERATION_COLUMN:
        return Integer.toString(brk.getThreshold());
      case HITS_COLUMN:
        return Integer.toString(brk.getHitCount());
      default:
        return "";
    }
  }

  String getDisplayValue(int row, int col)
  {
    // The description column shows the break's tooltip text, longer than the status text in
    // getValueAt.
    if (col == DESCRIPTION_COLUMN)
    {
      BreakpointRow brk = rowAt(row);
      return brk.breakpoint.getTooltip(ide.getDebugAPI());
    }
    else
    {
      return getValueAt(row, col).toString();
    }
  }

  boolean isCellEditable(int row, int col)
  {
    BreakpointRow brk = rowAt(row);
    // Only the condition and iteration cells of real breaks are editable; hit-only rows are
    // read-only.
    return brk != null && !brk.hitOnly && (col == ITERATION_COLUMN || col == CONDITION_COLUMN);
  }

  ImageIcon getRowIcon(int row)
  {
    BreakpointRow brk = rowAt(row);

    // Hit-only rows get the invalid icon whatever their enabled state.
    if (brk.hitOnly)
      return invalidIcon;

    return brk.breakpoint.isEnabled() ? enabledIcon : disabledIcon;
  }

  void setValueAt(Object newValue, int row, int col)
  {
    BreakpointRow line = rowAt(row);

    if (line == null)
      return;

    if (line.hitOnly)
      return;

    Break brk = line.breakpoint;
    // Empty text clears the condition to null and the threshold to 0. "5" in the iteration column
    // sets threshold 5, while "abc" leaves the threshold as it was and shows an error.
    String str = newValue.toString();

    switch (col)
    {
      case CONDITION_COLUMN:
        brk.setCondition(str.length() == 0 ? null : str);
        break;

      case ITERATION_COLUMN:
        try
        {
          brk.setThreshold(str.length() == 0 ? 0 : Integer.parseInt(str));
        }
        catch (NumberFormatException e)
        {
          ide.showErrorResource("ErrorBreakDialogIterationNotInt");
        }
        break;
    }
  }

  void toggleBreak(int row) throws IDEError
  {
    BreakpointRow line = rowAt(row);

    // Hit-only rows have no listed break to toggle.
    if (line == null || line.hitOnly)
      return;

    Break brk = line.breakpoint;

    ide.getDebugAPI().toggleBreak(brk);
    ide.getWindowManager().refreshDebugWindows();
  }

  Color getCellColor(int row, int col)
  {
    BreakpointRow line = rowAt(row);

    if (line != null)
    {
      // Hit is tested first, so a hit break that has also moved shows yellow, not red.
      if (line.hit)
        return Color.yellow;

      if (line.breakpoint instanceof SourceBreak && ((SourceBreak)line.breakpoint).isMoved())
        return Color.red;
    }

    return super.getCellColor(row, col);
  }

  void refresh() throws IDEError
  {
    loadRows();
  }

  void loadRows() throws IDEError
  {
    DebugAPI debugApi = ide.getDebugAPI();

    Vector breaks = debugApi.getBreakList();
    Vector hitBreaks = debugApi.getBreakResults();

    // Room for every break plus every result, for the case where no result matches a listed break.
    rows = new BreakpointRow[breaks.size() + hitBreaks.size()];
    rowCount = 0;

    int idx;

    for (int i = 0; i < breaks.size(); i++)
    {
      idx = rowCount++;
      rows[idx] = new BreakpointRow();
      rows[idx].breakpoint = (Break)breaks.elementAt(i);
    }

    // Hits on breaks that are no longer in the list get rows of their own
    for (int i = 0; i < hitBreaks.size(); i++)
    {
      // indexOf matches by equals, and a result that matches a break reuses that break's row
      // index, so the existing row is marked hit. Example: breaks [A, B] and results [B, C] give
      // rows A, B (hit), C (hit, hitOnly), with rowCount 3 in an array of length 4.
      idx = breaks.indexOf(hitBreaks.elementAt(i));

      if (idx == -1)
      {
        idx = rowCount++;
        rows[idx] = new BreakpointRow();
        rows[idx].breakpoint = (Break)hitBreaks.elementAt(i);
        rows[idx].hitOnly = true;
      }

      rows[idx].hit = true;
    }

    // Called only after rows and rowCount are filled in.
    super.loadRows();
  }

  boolean isRowSelectable()
  {
    return true;
  }

  String getSelectedText()
  {
    int col = table.getSelectedColumn();

    // Hits column text comes from getValueAt; other columns use the base class's text.
    if (col != HITS_COLUMN)
      return super.getSelectedText();

    int row = table.getSelectedRow();
    return getValueAt(row, col).toString();
  }

  /**
   * Returning true starts an edit; no row, or a column other than condition or iteration, refuses
   * it.
   */
  boolean beginEdit(int row, int col)
  {
    if (row == -1)
      return false;

    if (col != ITERATION_COLUMN && col != CONDITION_COLUMN)
      return false;

    editColumn = col;
    editRow = row;
    return true;
  }

  void commitEdit(String s)
  {
    setValueAt(s, editRow, editColumn);
    // Refresh is requested after the write so the table shows the stored value.
    requestRefresh();
  }

  boolean isEditable()
  {
    return true;
  }
}
