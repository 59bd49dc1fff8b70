package net.rim.ide;

import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Renderer that shows the row last edited in the selection colour, and every other cell in its own
 * cell colour.
 */
class ResourceContentsClosure4 extends DefaultTableCellRenderer {
  private final ResourceContents owner;

  ResourceContentsClosure4(ResourceContents owner) {
    this.owner = owner;
  }

  /**
    *
    * Returns the default table cell renderer.
    * <p>
    *
    * During a printing operation, this method will be called with
    * <code>isSelected</code> and <code>hasFocus</code> values of
    * <code>false</code> to prevent selection and focus from appearing
    * in the printed output. To do other customization based on whether
    * or not the table is being printed, check the return value from
    * {@link javax.swing.JComponent#isPaintingForPrint()}.
    *
    * @param table the <code>JTable</code>
    * @param value the value to assign to the cell at
    *                  <code>[row, column]</code>
    * @param isSelected true if cell is selected
    * @param hasFocus true if cell has focus
    * @param row the row of the cell to render
    * @param column the column of the cell to render
    * @return the default table cell renderer
    *
    * @see javax.swing.JComponent#isPaintingForPrint()
    */
  public Component getTableCellRendererComponent(JTable table, Object value,
				 		 boolean isSelected,
						 boolean hasFocus,
						 int row, int column) {
    Component c = super.getTableCellRendererComponent(table, value,
                                                      isSelected, hasFocus, row,
                                                      column);
    int modelRow = owner.toModelRow(row);
    // Rows are compared in model space, so sorting or filtering of the view does not move the
    // highlight to another row.
    int selectedRow = owner.toModelRow(owner.editor.getLastRow());

    if (owner.isNewLine(modelRow)) {
      // the new line always uses its cell colour, even when selected
      setBackground(owner.getCellColor(modelRow, column));
      // The colour is set on both this renderer and the returned component, so it holds even if
      // the superclass returns another component.
      c.setBackground(owner.getCellColor(modelRow, column));
    } else if (modelRow == selectedRow) {
      setBackground(owner.ide.getResourceSelectionColor());      
      c.setBackground(owner.ide.getResourceSelectionColor());
    } else {
      setBackground(owner.getCellColor(modelRow, column));
      c.setBackground(owner.getCellColor(modelRow, column));
    }

    return c;
  }
}
