/*
 * Lets scripts drive a table window: move the cell selection, read and write the selected cell,
 * save, sort, delete rows and expand or collapse rows. Functions register under the "table" group
 * against the TableContents given at construction. setText, getText and click act on the current
 * selection, so gotoXY normally comes first to target a cell. Most functions report an IDEError to
 * the IDE and return FALSE. Expansion state comes from isExpanded, which reads the row icon
 * differently for VarContents.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;
import net.rim.ide.core.VarContentsHelper;

import java.io.File;

import net.rim.interpreter.HostFunction;
import net.rim.interpreter.ScriptException;
import net.rim.interpreter.ValueOps;

class ESTableWindow extends ESWindow {

  TableContents tableContents;


  public ESTableWindow(IDE ide, WindowContents wc) {
    super(ide, wc);
    group = "table";
    // The cast requires wc to be a TableContents.
    tableContents = (TableContents)wc;

    addFunction(new HostFunction(group, "name") {
      public long call() throws ScriptException {
        return ValueOps.toValue("tablewindow");
      }
    });

    addFunction(new HostFunction(group, "gotoXY") {
      public long call() throws ScriptException {
        int row = ValueOps.toInt(argument(0));
        int col = ValueOps.toInt(argument(1));
        // Negative indexes are clamped to zero, so gotoXY(-3, 2) selects row 0, column 2; indexes
        // past the end reach selectCell unchanged.
        if (row < 0) row = 0;
        if (col < 0) col = 0;
        tableContents.selectCell(row, col);
        return ValueOps.TRUE;
      }
    });

    addFunction(new HostFunction(group, "setText") {
      public long call() throws ScriptException {
        int row = tableContents.getSelectedRowIndex();
        int col = tableContents.getSelectedColumn();
        // For a cell that cannot be edited the result is UNDEFINED and the text argument is never
        // read.
        if (tableContents.isCellEditable(row, col) == false) return ValueOps.UNDEFINED;
        String txt = ValueOps.toJavaString(argument(0));
        tableContents.setValueAt(txt, row, col);
        return ValueOps.toValue(ESTableWindow.this);
      }
    });

    addFunction(new HostFunction(group, "getText") {
      public long call() throws ScriptException {
        int row = tableContents.getSelectedRowIndex();
        int col = tableContents.getSelectedColumn();
        Object o = tableContents.getValueAt(row, col);
        // A null cell gives script NULL; any other value is converted with toString, so numbers
        // and objects come back as text.
        if (o == null) return ValueOps.NULL;
        return ValueOps.toValue(o.toString());
      }
    });

    addFunction(new HostFunction(group, "saveAs") {
      public long call() throws ScriptException {
        String fileName = ValueOps.toJavaString(argument(0));
        try {
          // The window is returned even when the save failed and was reported.
          tableContents.saveContents(new File(fileName));
        }
        catch (IDEError idee) {
          ESTableWindow.this.ide.reportError(idee);
        }
        return ValueOps.toValue(ESTableWindow.this);
      }
    });

    addFunction(new HostFunction(group, "rowCount") {
      public long call() throws ScriptException {
        return ValueOps.toValue(tableContents.getRowCount());
      }
    });

    addFunction(new HostFunction(group, "columnCount") {
      public long call() throws ScriptException {
        return ValueOps.toValue(tableContents.getColumnCount());
      }
    });

    addFunction(new HostFunction(group, "columnName") {
      public long call() throws ScriptException {
        int col = ValueOps.toInt(argument(0));
        return ValueOps.toValue(tableContents.getColumnName(col));
      }
    });

    addFunction(new HostFunction(group, "canEdit") {
      public long call() throws ScriptException {
        int row = ValueOps.toInt(argument(0));
        int col = ValueOps.toInt(argument(1));
        return ValueOps.toValue(tableContents.isCellEditable(row, col));
      }
    });

    addFunction(new HostFunction(group, "deleteCell") {
      public long call() throws ScriptException {
        try {
          // The argument is a row index, and the whole row goes to deleteRow; TRUE only when
          // deleteRow returned normally.
          int row = ValueOps.toInt(argument(0));
          tableContents.deleteRow(row);
          return ValueOps.TRUE;
        }
        catch (IDEError idee) {
          ESTableWindow.this.ide.reportError(idee);
          return ValueOps.FALSE;
        }
      }
    });

    addFunction(new HostFunction(group, "expand") {
      public long call() throws ScriptException {
        try {
          int row = ValueOps.toInt(argument(0));
          // The icon toggles, so only a row that is not expanded is clicked. FALSE means an
          // IDEError was reported.
          if (!isExpanded(row)) tableContents.iconClick(row);
          return ValueOps.TRUE;
        }
        catch (IDEError idee) {
          ESTableWindow.this.ide.reportError(idee);
          return ValueOps.FALSE;
        }
      }
    });

    addFunction(new HostFunction(group, "collapse") {
      public long call() throws ScriptException {
        try {
          int row = ValueOps.toInt(argument(0));
          // This mirrors expand: only an expanded row is clicked, so collapsing a collapsed row
          // does nothing and still returns TRUE.
          if (isExpanded(row)) tableContents.iconClick(row);
          return ValueOps.TRUE;
        }
        catch (IDEError idee) {
          ESTableWindow.this.ide.reportError(idee);
          return ValueOps.FALSE;
        }
      }
    });

    addFunction(new HostFunction(group, "click") {
      public long call() throws ScriptException {
        try {
          // Acts on the selected row rather than on an argument.
          tableContents.doubleClick(tableContents.getSelectedRowIndex());
        }
        catch (IDEError idee) {
          ESTableWindow.this.ide.reportError(idee);
          return ValueOps.FALSE;
        }
        return ValueOps.TRUE;
      }
    });
    
    addFunction(new HostFunction(group, "sort") {
        public long call() throws ScriptException {
          int col = ValueOps.toInt(argument(0));
          // Without a sorter the result is FALSE; the column argument is read before this check.
          if (tableContents.sorter == null) return ValueOps.FALSE;
          tableContents.sortTable(col);
          return ValueOps.TRUE;
        }
      });
    
    addFunction(new HostFunction(group, "row") {
        public long call() throws ScriptException {
          return ValueOps.toValue(tableContents.getSelectedRowIndex());
        }
      });
    
    addFunction(new HostFunction(group, "column") {
        public long call() throws ScriptException {
          return ValueOps.toValue(tableContents.getSelectedColumn());
        }
      });
    
    addFunction(new HostFunction(group, "iconClick") {
        public long call() throws ScriptException {
          int row = ValueOps.toInt(argument(0));
          try {
        	// Unlike expand and collapse, this toggles without checking state and returns TRUE
        	// even after an IDEError was reported.
        	tableContents.iconClick(row);
          }
          catch (IDEError idee) {
        	ESTableWindow.this.ide.reportError(idee);
          }
          
          return ValueOps.TRUE;
        }
      });
  }

  /** Whether the model row shows the minus box of an expanded row. */
  boolean isExpanded(int row) {
    // VarContents rows are judged by the icon of their helper Line; a missing line counts as not
    // expanded.
    if (tableContents instanceof VarContents) {
      VarContentsHelper.Line line = ((VarContents) tableContents).getLine(row);
      return line != null && line.getIcon() == VarContentsHelper.Line.ICON_MINUS;
    }
    // Other tables compare the row icon by reference with the IDE's minus icon. The bounds check
    // comes first, so a negative row gives false, and so does row 5 of a 5-row table.
    return row >= 0 && row < tableContents.getRowCount() && tableContents.getRowIcon(row) == ide.getMinusIcon();
  }
}
