package net.rim.ide;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;

/**
 * Cell editor whose shown text comes from the owner's ResourceLine rows rather than the table's
 * cell value, and whose result is parsed back through ResourceLine.
 */
class ResourceContentsClosure3 extends DefaultCellEditor {
  private final JTextField textField;

  private final ResourceContents owner;

  ResourceContentsClosure3(ResourceContents owner, JTextField textField,
			     JTextField editorField) {
    super(editorField);
    this.owner = owner;
    this.textField = textField;
  }

  public Object getCellEditorValue() {
    // Reads textField, not the field given to the superclass; callers must pass the field being
    // edited as textField.
    String text = textField.getText();
    text = ResourceLine.parseEditedText(text);
    return text;
  }
  /**
    * Sets an initial <code>value</code> for the editor.  This will cause
    * the editor to <code>stopEditing</code> and lose any partially
    * edited value if the editor is editing when this method is called. <p>
    *
    * Returns the component that should be added to the client's
    * <code>Component</code> hierarchy.  Once installed in the client's
    * hierarchy this component will then be able to draw and receive
    * user input.
    *
    * @param table     the <code>JTable</code> that is asking the
    *                  editor to edit; can be <code>null</code>
    * @param value     the value of the cell to be edited; it is
    *                  up to the specific editor to interpret
    *                  and draw the value.  For example, if value is
    *                  the string "true", it could be rendered as a
    *                  string or it could be rendered as a check
    *                  box that is checked.  <code>null</code>
    *                  is a valid value
    * @param isSelected true if the cell is to be rendered with
    *                  highlighting
    * @param row       the row of the cell being edited
    * @param col       the column of the cell being edited
    * @return  the component for editing
    */
  public Component getTableCellEditorComponent(JTable table, Object value,
					       boolean isSelected, int row,
              			       int col) {
    if (owner.isNewLine(owner.toModelRow(row))) {
      // New lines are edited with the value the table supplies; other rows get their text from the
      // ResourceLine objects.
      return super.getTableCellEditorComponent(table, value, isSelected,
                               owner.toModelRow(row), col);
    } else {
      boolean editable = false;
      // raise the flag only while asking whether the column can be edited
      if(!owner.modified) {
          owner.modified = true;
          editable = owner.canEditColumn(col);
          owner.modified = false;
      }

      if(!editable) {
          // Returning null gives the table no editor component for this cell.
          return null;
      }

      if (col == 0) {
        // Column 0 shows the header text; other columns use the value line in slot 1 of the same
        // row.
        ResourceLine headerLine = owner.rows[owner.toModelRow(row)][0];

        value = headerLine.getHeaderText(false);
      } else {
        ResourceLine rLine = owner.rows[owner.toModelRow(row)][1];

        if (rLine == null) {
          value = "";
        } else if (rLine.isEditable()) {
          value = rLine.getEditableText(false);
        } else {
          value = rLine.getValueText(false);
        }
      }

      return super.getTableCellEditorComponent(table, value, isSelected,
                                               owner.toModelRow(row), col);
    }
  }

  /**
    * Returns true to indicate that the editing cell may be selected.
    * <p>
    * Use <code>EventObject</code> to get the location of the event
    * to define how the cell should be selected.
    * <p>
    * See <code>DefaultCellEditor</code> for information on mouse
    * gesture interpretation for editing.
    * <p>
    * The <code>fireEditingStopped</code> method will be called, if
    * the return value for this method is true (indicating that editing is to be started) and if the
    * editor is already editing, in order to complete the current edit.
    * If the editor is already editing, and the row or column has changed,
    * this method must return false in order to prevent an illegal
    * state for the <code>CellEditor</code>.  For example, if the
    * previously edited value is invalid, this method should post
    * an error and return false, so the cell selection doesn't change.
    *
    * @param eo        an event object which specifies the start of cell editing
    * @return          true
				   if the editing cell may be selected; otherwise, return false
    * @see #setClickCountToStart
    * @see #shouldSelectCell
    */
  public boolean isCellEditable(EventObject eo) {
    if (eo instanceof MouseEvent) {
      MouseEvent me = ((MouseEvent)eo);

      // Mouse edits start only on a double click; single clicks just select.
      if (me.getClickCount() < 2) {
	return false;
      }
    }

    // The first non-mouse request only arms typingStarts and is refused; the next one is allowed
    // to edit.
    if (!owner.typingStarts) {
      owner.typingStarts = true;

      return false;
    }

    int row = owner.toModelRow(owner.getSelectedRow());
    int col = owner.getTable().getSelectedColumn();

    if ((row < 0) || (col < 0)) {
      return false;
    }

    ResourceLine rLine = owner.rows[row][1];

    // can edit new lines anywhere
    if (owner.isNewLine(row)) {
      return true;
    }

    // a line that cannot be edited; a row without a line starts blank
    if ((rLine != null) && !rLine.isEditable()) {
      return false;
    }

    return true;
  }
}
