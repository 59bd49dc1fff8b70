/*
 * Keeps a list of watch expression strings and shows each one as a row of a variable table,
 * evaluated whenever the debugger is stopped at a break. The expressions change through the popup
 * actions, in-place edits of column 0, text selected in the active source, and dropped text. Each
 * of these paths appends to, edits or removes from the expressions vector and then asks for a
 * refresh. refresh turns each string into a DebugExpression line, or an error line, and ends with
 * a blank line for typing a new expression. The list is saved and restored under a settings key
 * that includes this pane's suffix.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.Container;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JPopupMenu;

class WatchContentsPane extends VarContents {
   private Vector expressions = new Vector();
   private String suffix;

   WatchContentsPane(Container frame, IDE ide, String suffix) {
      super(frame, ide);
      this.suffix = suffix;
   }

   JPopupMenu createPopupMenu(int row, int col) throws IDEError {
      stopCellEditing();
      JPopupMenu popup = super.createPopupMenu(row, col);
      if (popup == null) {
         return null;
      }
      // Keys are popup resource names; fillPopupMenu under "Watch" attaches these actions to the
      // matching menu items after the separator.
      Hashtable popupMap = new Hashtable();
      popupMap.put("PopupWatchAdd", new WindowContents.PopupAction() {
         void execute() throws IDEError {
            promptAdd();
         }
      });
      popupMap.put("PopupWatchDelete", new WindowContents.PopupAction() {
         void execute() throws IDEError {
            deleteSelected();
         }
      });
      popupMap.put("PopupWatchDeleteAll", new WindowContents.PopupAction() {
         void execute() throws IDEError {
            deleteAll();
         }
      });
      popup.addSeparator();
      return ide.getMenu().fillPopupMenu(popup, "Watch", popupMap);
   }

   boolean promptAdd() throws IDEError {
      stopCellEditing();
      String expr = ide.askStringResource("TitleEvalDialog");
      // A null answer from the dialog leaves the list unchanged, but the call still reports true.
      if (expr == null) {
         return true;
      }
      appendExpression(expr);
      requestRefresh();
      onChanged();
      return true;
   }

   void deleteRow(int row) throws IDEError {
      stopCellEditing();
      // A -1 root index means the row is not an expression's top line, so there is nothing to
      // delete.
      int index = getRootIndex(row);
      if (index == -1) {
         return;
      }
      // The trailing blank row that refresh adds has index expressions.size(), so deleting it
      // changes nothing.
      if (index >= expressions.size()) {
         return;
      }
      expressions.removeElementAt(index);
      requestRefresh();
   }

   boolean deleteAll() throws IDEError {
      expressions.removeAllElements();
      requestRefresh();
      return true;
   }

   boolean isCellEditable(int row, int col) {
      // Column 0 of a root line holds the expression text, so it is editable here; other cells
      // follow the parent table's rules.
      if (col == 0 && isRootLine(row)) {
         return true;
      }
      return super.isCellEditable(row, col);
   }

   void setValueAt(Object newValue, int row, int col) {
      try {
         stopCellEditing();
         if (col == 0) {
            int index = getRootIndex(row);
            String newExpr = newValue.toString().trim();
            // An index at or past the end is the trailing blank row, so the text is appended.
            // Blank text on an existing row removes that expression, and any other text replaces
            // it.
            if (index >= expressions.size()) {
               expressions.addElement(newExpr);
            } else if (newExpr.length() == 0) {
               expressions.removeElementAt(index);
            } else {
               expressions.setElementAt(newExpr, index);
            }
         } else {
            super.setValueAt(newValue, row, col);
         }
         // All debug windows are refreshed, not only this one, after any edit.
         ide.getWindowManager().refreshDebugWindows();
      } catch (IDEError e) {
         ide.reportError(e);
      }
   }

   void appendExpression(String x) {
      expressions.addElement(x);
   }

   void onStep() throws IDEError {
      refresh();
   }

   void refresh() throws IDEError {
      // Nothing is evaluated unless the debugger is stopped at a break.
      if (!ide.getDebugAPI().isStoppedAtBreak()) {
         return;
      }
      beginUpdate();
      Vector pending = new Vector();
      for (int i = 0; i < expressions.size(); i++) {
         String expr = (String) expressions.elementAt(i);
         // Each expression is evaluated on its own, so one that fails becomes a line showing the
         // error text and the rest still appear; i is the row's index into expressions.
         try {
            DebugExpression x = new DebugExpression(ide, expr, null);
            DebugValue value = x.getValue();
            pending.addElement(new PendingVariableLine(
                  3,
                  true,
                  i,
                  0,
                  0,
                  0,
                  null,
                  0,
                  expr,
                  expr,
                  x.getType(),
                  value));
         } catch (IDEError e) {
            pending.addElement(new PendingVariableLine(
                  5,
                  false,
                  i,
                  0,
                  0,
                  0,
                  null,
                  0,
                  expr,
                  expr,
                  null,
                  e.toString()));
         }
      }
      addPendingLines(pending);
      // This blank row at index expressions.size() is where a new expression is typed; setValueAt
      // appends it.
      addVariableLine(
         5,
         false,
         false,
         expressions.size(),
         0,
         0,
         0,
         null,
         0,
         "",
         "",
         null,
         "");
      endUpdate();
   }

   void saveState(String name) {
      // The suffix separates the panes; with name "Watch" and suffix "2", the expressions go under
      // "Watch2Expressions".
      name = name + suffix;
      ide.getSettings().putVector(name + "Expressions", expressions);
      super.saveState(name);
   }

   void restoreState(String name) {
      name = name + suffix;
      super.restoreState(name);
      // The whole vector is replaced by the stored one after the superclass restores its own state
      // under the same suffixed name.
      expressions = ide.getSettings().getVector(name + "Expressions");
   }

   boolean canClose() {
      return true;
   }
   void onEdit() throws IDEError {
      // With no active source the text is empty; empty text calls Util.reloadEditor and adds
      // nothing.
      String str = ide.getWindowManager().getActiveSource() == null ? "" : ide.getWindowManager().getActiveSource().getSelectedText();
      if (str.length() == 0) {
         Util.reloadEditor();
         return;
      }
      appendExpression(str);
      requestRefresh();
      onChanged();
   }

   void onInsert(String s) {
      // WindowContents.drop hands dropped text here; acceptsDrop returning true is what makes
      // enableDragAndDrop create the drop target.
      appendExpression(s);
      requestRefresh();
   }

   boolean acceptsDrop() {
      return true;
   }

}
