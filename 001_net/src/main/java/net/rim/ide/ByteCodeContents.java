/*
 * Shows a two-column bytecode listing of addresses and instructions for where the debugger is
 * stopped, and selects the current instruction. loadRows takes the listing for the displayed
 * method, or disassembles from the stopped address when there is no method. For a method it also
 * builds lineIndexByOffset, which maps each byte offset in the method to a row. refresh drops all
 * cached state, so loadRows then rebuilds even when the address is unchanged. Breakpoints are
 * toggled per row through the debug API, then the debug windows are refreshed.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.Container;
import java.util.Vector;

import javax.swing.ImageIcon;

import net.rim.dwarf.AddressRange;
import net.rim.dwarf.DebugMethod;

class ByteCodeContents extends TableContents
{
  /**
   * Address of the last load; loadRows does nothing while the stopped address equals it.
   */
  DebugAddress currentAddress = new DebugAddress(0, 0);
  DebugMethod currentMethod;
  AddressRange lineTable;

  Vector lines;
  /**
   * Indexed by offset minus the method's start; each slot holds the row of the instruction at or
   * before that offset.
   */
  int[] lineIndexByOffset;

  private static final int ADDRESS_COLUMN = 0;
  private static final int INSTRUCTION_COLUMN = ADDRESS_COLUMN + 1;
  private static final int COLUMN_COUNT = INSTRUCTION_COLUMN + 1;

  public void finalize() throws Throwable
  {
    super.finalize();
  }

  public ByteCodeContents(Container frame, IDE ide)
  {
    super(frame, ide);
  }

  DebugByteCodeLine getLine(int row)
  {
    if (row < 0)
      return null;

    if (row >= lines.size())
      return null;

    return (DebugByteCodeLine)lines.elementAt(row);
  }

  void toggleSelectedBreakpoint(boolean addRemove) throws IDEError
  {
    ide.getDebugger().ensureStopped();
    toggleBreakpointAt(table.getSelectedRow());
  }

  void toggleBreak(int row) throws IDEError
  {
    ide.getDebugger().ensureStopped();
    toggleBreakpointAt(row);
  }

  /**
   * Needs the debugger stopped. If an address break exists at the row's address it is removed,
   * otherwise one is added.
   */
  void toggleBreakpointAt(int row) throws IDEError
  {
    ide.getDebugger().ensureStopped();
    DebugByteCodeLine line = getLine(row);

    if (line == null)
      ide.throwError("ErrorNoCodeAtCursor");

    DebugAddress where = line.getAddress();

    if (line == null)
      ide.throwError("ErrorNoCodeAtCursor");

    DebugAPI api = ide.getDebugAPI();

    if (api.hasCodeBreak(where))
    {
      api.removeAddressBreak(where);
    }
    else
    {
      api.addAddressBreak(where);
    }

    ide.getWindowManager().refreshDebugWindows();
  }

  int getColumnCount()
  {
    return COLUMN_COUNT;
  }

  int getRowCount()
  {
    return lines == null ? 0 : lines.size();
  }

  String getColumnName(int col)
  {
    switch (col)
    {
      case ADDRESS_COLUMN:
        return ide.getResourceString("ByteCodeAddress");
      case INSTRUCTION_COLUMN:
        return ide.getResourceString("ByteCodeInstruction");
      default:
        return "";
    }
  }

  Object getValueAt(int row, int col)
  {
    DebugByteCodeLine line = getLine(row);

    switch (col)
    {
      case ADDRESS_COLUMN:
        return line.getAddress();
      case INSTRUCTION_COLUMN:
        return line.getText();
      default:
        return "";
    }
  }

  ImageIcon getRowIcon(int row)
  {
    DebugByteCodeLine line = getLine(row);
    return ide.getDebugger().iconForAddress(line.getAddress());
  }


  void refresh() throws IDEError
  {
    currentAddress = new DebugAddress(0, 0);
    currentMethod = null;
    lineTable = null;
    lines = null;
    lineIndexByOffset = null;
    loadRows();
  }

  void loadRows() throws IDEError
  {
    // While not stopped at a break, the previous listing stays as it is.
    if (!ide.getDebugAPI().isStoppedAtBreak())
      return;

    DebugAddress where = ide.getDebugAPI().getCurrentAddress();

    if (currentAddress.equals(where))
      return;

    currentAddress = where;
    DebugMethod method = ide.getDebugAPI().getDisplayMethod();

    // A null method always enters this block, since the address has already changed.
    if (method != currentMethod || method == null)
    {
      if (method == null)
      {
        // Without a method, keep the current listing if it already contains the address
        boolean found = false;

        for (int i = 0; lines != null && i < lines.size(); i++)
        {
          if (getLine(i).getAddress().equals(where))
          {
            found = true;
            break;
          }
        }

        if (!found)
        {
          // lineIndexByOffset is cleared because a disassembly has no method range, so selection
          // falls back to row 0.
          lines = ide.getDebugAPI().disassemble(where.getModule(), where.getOffset(), 50);
          lineIndexByOffset = null;
        }
      }
      else
      {
        lines = ide.getDebugAPI().getMethodCode(method);
        lineTable = method.getAddressRange();
        // Sized to the method's byte range; every instruction offset must lie inside it.
        lineIndexByOffset = new int[lineTable.getEnd() - lineTable.getStart()];

        for (int i = 0; i < lines.size(); i++)
        {
          DebugByteCodeLine line = getLine(i);
          lineIndexByOffset[line.getAddress().getOffset() - lineTable.getStart()] = i;
        }

        {
          int prev = 0;

          // Offsets with no instruction inherit the previous instruction's row. Example:
          // instructions at offsets 0 and 3 as rows 0 and 1 give [0, 0, 0, 1, 1, ...]. Row 0 looks
          // the same as an empty slot, which works because row 0 has the lowest offset.
          for (int i = 0; i < lineIndexByOffset.length; i++)
          {
            if (lineIndexByOffset[i] == 0)
              lineIndexByOffset[i] = prev;
            else
              prev = lineIndexByOffset[i];
          }
        }
      }


      currentMethod = method;
    }

    // Selection happens after super.loadRows so the table already holds the new rows; column 1 is
    // the instruction column.
    super.loadRows();

    if (lineIndexByOffset != null)
      selectCell(lineIndexByOffset[(where.getOffset() - lineTable.getStart())], 1);
    else
      selectCell(0, 1);
  }

  DebugAddress getCurrentAddress()
  {
    return currentAddress;
  }

  DebugAddress getSelectedAddress() throws IDEError
  {
    // Returns null when no row is selected.
    DebugByteCodeLine line = getLine(table.getSelectedRow());

    if (line == null)
      return null;

    return line.getAddress();
  }
}
