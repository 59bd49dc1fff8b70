/*
 * Shows the call stack while stopped, one row per frame with "class.method" and its line. loadRows
 * reads each frame by selecting it in the debug API, then restores the frame that was current and
 * selects its row. Picking a row makes that frame current and clears the debug view.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.Container;

import javax.swing.JPopupMenu;

import net.rim.dwarf.DebugClass;
import net.rim.dwarf.DebugMethod;

class CallsContents extends TableContents
{
  /**
   * Parallel arrays indexed by frame number, which is also the row number.
   */
  String[] frameNames;
  String[] frameLines;

  private static final int METHOD_COLUMN = 0;
  private static final int LINE_COLUMN = METHOD_COLUMN + 1;
  private static final int COLUMN_COUNT = LINE_COLUMN + 1;

  public void finalize() throws Throwable
  {
    super.finalize();
  }

  public CallsContents(Container frame, IDE ide)
  {
    super(frame, ide, false);
  }

  JPopupMenu createPopupMenu(int row, int col) throws IDEError
  {
    // The popup is only built while the debugger is stopped.
    ide.getDebugger().ensureStopped();
    return createNamedPopupMenu("Calls", "ShowSource", row, col);
  }

  int getColumnCount()
  {
    return COLUMN_COUNT;
  }

  int getRowCount()
  {
    return frameNames == null ? 0 : frameNames.length;
  }

  String getColumnName(int col)
  {
    switch (col)
    {
      case METHOD_COLUMN:
        return ide.getResourceString("CallsMethod");
      case LINE_COLUMN:
        return ide.getResourceString("CallsLine");
      default:
        return "";
    }
  }

  Object getValueAt(int row, int col)
  {
    switch (col)
    {
      case METHOD_COLUMN:
        return frameNames[row];
      case LINE_COLUMN:
        return frameLines[row];
      default:
        return "";
    }
  }

  /**
   * The row index is used as the frame index passed to selectFrame.
   */
  void selectRow(int index) throws IDEError
  {
    ide.getDebugger().ensureStopped();

    if (index < 0)
      return;

    if (index > ide.getDebugAPI().getFrameCount())
      return;

    ide.getDebugAPI().selectFrame(index);
    ide.clearDebugView();
  }

  void refresh() throws IDEError
  {
    frameNames = null;
    frameLines = null;
    loadRows();
  }

  void loadRows() throws IDEError
  {
    DebugAPI debugApi = ide.getDebugAPI();

    if (!debugApi.isStoppedAtBreak())
      return;

    int frame = debugApi.getCurrentFrame();
    int numFrames = debugApi.getFrameCount();

    frameNames = new String[numFrames];
    frameLines = new String[numFrames];

    for (int i = 0; i < numFrames; i++)
    {
      // selectFrame changes the debug API's current frame, so the original frame is put back after
      // the loop.
      debugApi.selectFrame(i);
      DebugMethod method = debugApi.getCurrentMethod();

      if (method == null)
      {
        // Frames without method information show their position address and an empty line.
        frameNames[i] = debugApi.getPositionAddress().toString();
        frameLines[i] = "";
      }
      else
      {
        DebugClass cls = debugApi.canonicalClass(method.getOwner());
        int line = debugApi.getCurrentLine();
        frameNames[i] = cls.getName() + "." + method.getName();
        frameLines[i] = Integer.toString(line);
      }
    }

    debugApi.selectFrame(frame);
    super.loadRows();
    // Selected after super.loadRows so the row for the current frame exists.
    selectCell(frame, 0);
  }
}
