package net.rim.ide;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * A table model that passes every call on to the model it wraps, and the wrapped model's change
 * events on to its own listeners. Subclasses such as TableSorter change the row order.
 */
public class TableMap extends AbstractTableModel implements TableModelListener {
  protected TableModel model;

  public TableModel getModel() {
    return model;
  }

  /**
   * model must not be null; from now on this map hears its changes.
   */
  public void setModel(TableModel model) {
    this.model = model;
    model.addTableModelListener(this);
  }

  public Object getValueAt(int row, int column) {
    return model.getValueAt(row, column);
  }

  public void setValueAt(Object value, int row, int column) {
    model.setValueAt(value, row, column);
  }

  public int getRowCount() {
    // A null model gives zero rows and columns, but every other call needs a model.
    return model == null ? 0 : model.getRowCount();
  }

  public int getColumnCount() {
    return model == null ? 0 : model.getColumnCount();
  }

  public String getColumnName(int column) {
    return model.getColumnName(column);
  }

  public Class getColumnClass(int column) {
    return model.getColumnClass(column);
  }

  public boolean isCellEditable(int row, int column) {
    return model.isCellEditable(row, column);
  }

  public void tableChanged(TableModelEvent e) {
    // The event is passed on unchanged, so its row numbers are those of the wrapped model.
    fireTableChanged(e);
  }
}
