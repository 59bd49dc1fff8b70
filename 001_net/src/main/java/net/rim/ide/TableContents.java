package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableModel;

/**
 * A WindowContents which shows its rows in a JTable. The table model calls are forwarded to the
 * row and column methods of the TableContents, which subclasses override. With sorting on, a
 * TableSorter sits between the two and a click on a column header sorts by that column; the
 * methods here take view rows unless they say otherwise.
 */
abstract class TableContents extends WindowContents {
  /**
   * Both names refer to the same JTable.
   */
  protected JTable table, _table;
  protected JScrollPane _scroll;
  protected ContentsModel _model;
  protected AbstractTableModel tableModel;
  protected TableSorter sorter;
  protected JPanel contentPanel;
  protected boolean _noPaint;
  private boolean hasHeader;

  TableContents(Container frame, IDE ide) {
    this(frame, ide, true, false);
  }

  TableContents(Container frame, IDE ide, boolean hasHeader) {
    this(frame, ide, hasHeader, false);
  }

  /**
   * @param hasHeader whether the column header shows
   * @param sortable whether a click on a column header sorts the rows by that column
   */
  TableContents(Container frame, IDE ide, boolean hasHeader, boolean sortable) {
    super(frame, ide);
    this.hasHeader = hasHeader;
    _model = new ContentsModel(this);
    // With sorting on, the JTable's model is the sorter, not these, so the row methods always get
    // model rows.
    tableModel = _model;
    TableModel viewModel = _model;
    if (sortable) {
      sorter = new TableSorter(_model, ide);
      viewModel = sorter;
    }
    table = _table = new JTable(viewModel);
    table.setShowGrid(false);
    // ContentsModel leaves getColumnClass at Object, so this renderer draws every column.
    table.setDefaultRenderer(Object.class, new IconCellRenderer());
    table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    table.addMouseListener(new MouseHandler(this));
    // Enter and Delete act on the key press; keyReleased passes every key on to handleKeyEvent.
    table.addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
        commonKeyEvent(e);
      }

      public void keyReleased(KeyEvent e) {
        handleKeyEvent(e);
      }
    });
    _scroll = new JScrollPane(table);
    // This keeps the area below the last row the same colour as the table.
    _scroll.getViewport().setBackground(table.getBackground());
    if (!hasHeader) {
      // The header is taken off both the table and the scroll pane's header slot.
      table.setTableHeader(null);
      _scroll.setColumnHeaderView(null);
    }
    if (sortable) {
      sorter.addMouseListenerToHeaderInTable(this);
    }
    // contentPanel starts as the panel holding the scroll pane; replacePanel moves it to the new
    // panel.
    contentPanel = _panel;
    _panel.setLayout(new BorderLayout());
    _panel.add(_scroll, BorderLayout.CENTER);
    enableDragAndDrop(table);
    // Below the last row (all of an empty table) the viewport shows; it takes the drops too.
    if (acceptsDrop()) new java.awt.dnd.DropTarget(_scroll.getViewport(), this);
  }

  // Rows and columns: subclasses override these.

  int getColumnCount() {
    // By default the table is empty and has no columns.
    return 0;
  }

  int getRowCount() {
    return 0;
  }

  String getColumnName(int col) {
    return "";
  }

  /** The value of a model row. */
  Object getValueAt(int row, int col) {
    return null;
  }

  boolean isCellEditable(int row, int col) {
    return false;
  }

  void setValueAt(Object value, int row, int col) {
  }

  /** The icon shown in the first column of a model row, or null. */
  ImageIcon getRowIcon(int row) {
    return null;
  }

  String getToolTip(int row, int col) {
    // The tip defaults to the cell's text; a null value gives no tip.
    Object value = getValueAt(row, col);
    return value == null ? null : value.toString();
  }

  /** Colours of a model row's cell; null keeps the table's own. */
  Color getBackground(int row, int col) {
    return getCellColor(row, col);
  }

  Color getForeground(int row, int col) {
    return null;
  }

  Color getCellColor(int row, int col) {
    return null;
  }

  JPopupMenu createPopupMenu(int row, int col) throws IDEError {
    return popupMenu(row, col);
  }

  JPopupMenu popupMenu(int row, int col) throws IDEError {
    return null;
  }

  /** A double click or Enter on a model row. */
  void doubleClick(int row) throws IDEError {
    onRowActivated(row);
  }

  void onRowActivated(int row) throws IDEError {
  }

  /** A click on a model row, off its icon (Calls selects the frame, Breakpoints shows the source). */
  void selectRow(int row) throws IDEError {
  }

  /** A click on the icon of a model row. */
  void iconClick(int row) throws IDEError {
  }

  /** Whether x, from the left edge of the first cell, is on the icon of a model row. */
  boolean isMouseOverIcon(int row, int x) {
    // The icon zone is the icon's width plus 2 pixels, e.g. a 16-pixel icon covers x from 0 to 17.
    return getRowIcon(row) != null && x < getRowIcon(row).getIconWidth() + 2;
  }

  /** Deletes the given model row; called for the Delete key and the popup's delete items. */
  void deleteRow(int row) throws IDEError {
  }

  String getDragText() {
    return getSelectedText();
  }

  // The table

  JTable getTable() {
    return table;
  }

  JScrollPane getScrollPane() {
    return _scroll;
  }

  /**
   * Puts a new empty panel in place of the one holding the table and returns the old one, so a
   * subclass can nest the table below controls of its own.
   */
  JPanel replacePanel() {
    // createPanel has just replaced _panel, and contentPanel follows it; the old panel still holds
    // the scroll pane.
    JPanel old = createPanel();
    contentPanel = _panel;
    return old;
  }

  JPanel getTablePanel() {
    return replacePanel();
  }

  void setFont(Font f) {
    if (f == null) {
      return;
    }
    super.setFont(f);
    if (table != null) {
      table.setFont(f);
      // Rows are the font's height plus 2 pixels, e.g. a 15-pixel font gives 17-pixel rows.
      table.setRowHeight(table.getFontMetrics(f).getHeight() + 2);
    }
  }

  int convertViewToModelRow(int row) {
    // Without a sorter, view rows and model rows are the same.
    return sorter == null ? row : sorter.convertViewToModelRow(row);
  }

  int convertModelToViewRow(int row) {
    return sorter == null ? row : sorter.convertModelToViewRow(row);
  }

  int sortedRows() {
    return sorter == null ? getRowCount() : sorter.sortedRows();
  }

  /** The selected view row, or -1. */
  int getSelectedRow() {
    return table.getSelectedRow();
  }

  /** The selected model row, or -1. */
  int getSelectedRowIndex() {
    int row = getSelectedRow();
    // -1 is passed through without being converted.
    return row == -1 ? -1 : convertViewToModelRow(row);
  }

  int getSelectedColumn() {
    return table.getSelectedColumn();
  }

  void selectCell(int row, int col) {
    int viewRow = convertModelToViewRow(row);
    // A row the view doesn't have leaves the selection unchanged.
    if (viewRow < 0 || viewRow >= table.getRowCount()) {
      return;
    }
    table.changeSelection(viewRow, col, false, false);
  }

  void moveLater(final int row, final int col) {
    // The selection is made after the events already queued have run.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        selectCell(row, col);
      }
    });
  }

  void editCell(int row, int col) {
    int viewRow = convertModelToViewRow(row);
    // editCellAt returns false for a cell that can't be edited, and focus then stays where it is.
    if (viewRow >= 0 && table.editCellAt(viewRow, col)) {
      table.getEditorComponent().requestFocus();
    }
  }

  void hideWindow() {
    getFrame().setVisible(false);
  }

  void deleteSelectedRow() throws IDEError {
    int row = getSelectedRowIndex();
    if (row != -1) {
      // The row is reloaded afterwards, so the view and its sort follow the deletion.
      deleteRow(row);
      loadRows();
    }
  }

  void deleteSelected() throws IDEError {
    deleteSelectedRow();
  }

  // Telling the table of changes

  /** The rows changed: the table reads them again, sorted as before. */
  void loadRows() throws IDEError {
    // The sorter is brought up to date before the table is told, so the table reads the rows in
    // their new order.
    if (sorter != null) {
      sorter.reallocateIndexes();
      if (doSort()) {
        sorter.sort(this);
      }
    }
    _model.fireTableDataChanged();
  }

  void refreshRows() throws IDEError {
    // All of these come down to loadRows.
    loadRows();
  }

  void updateContents() throws IDEError {
    loadRows();
  }

  void updateTable() throws IDEError {
    loadRows();
  }

  void reSort() throws IDEError {
    loadRows();
  }

  void update() {
    try {
      // update and reset report errors instead of throwing them.
      updateContents();
    } catch (IDEError idee) {
      ide.reportError(idee);
    }
  }

  /** The columns changed: the table builds its columns again. */
  void columnHeadersChanged() {
    _model.fireTableStructureChanged();
  }

  void refresh() throws IDEError {
    loadRows();
  }

  void clear() throws IDEError {
    loadRows();
  }

  void reset() {
    try {
      loadRows();
    } catch (IDEError idee) {
      ide.reportError(idee);
    }
  }

  // Sorting

  /** Whether loadRows sorts the rows again. */
  boolean doSort() {
    // Subclasses return false to skip the sort in loadRows.
    return true;
  }

  void sortTable(int col) {
    if (sorter == null) {
      return;
    }
    sorter.sortByColumn(col);
  }

  void setTableCellComparator(TableSorter.RowComparator comparator) {
    if (sorter != null) {
      sorter.setComparator(comparator);
    }
  }

  /**
   * The model grew to rows rows: the new rows go at the end of the view, unsorted. Returns true
   * when rows were added.
   */
  boolean resizeSortableTableButDoNotSort(int rows) {
    // With no sorter nothing is indexed and false is returned, but the table is still told.
    boolean added = sorter != null && sorter.addNewEntriesToIndex(rows);
    _model.fireTableDataChanged();
    return added;
  }

  /** Model row row was removed: the other rows keep their order. */
  void removeRowButDoNotSort(int row) {
    if (sorter != null) {
      sorter.removeEntryFromIndex(row);
    }
    _model.fireTableDataChanged();
  }

  // Keys: Enter activates the selected row, Delete deletes it.
  void commonKeyEvent(KeyEvent e) {
    try {
      int row = getSelectedRowIndex();
      // Keys are ignored while nothing is selected or a cell is being edited, so Enter and Delete
      // reach the editor.
      if (row == -1 || table.isEditing()) {
        return;
      }
      // The key only counts when no modifier such as Shift, Ctrl or Alt is held.
      if (e.getKeyCode() == KeyEvent.VK_ENTER && e.getModifiers() == 0) {
        doubleClick(row);
        e.consume();
      } else if (e.getKeyCode() == KeyEvent.VK_DELETE && e.getModifiers() == 0) {
        deleteSelectedRow();
        e.consume();
      } else {
        handleKeyEvent(e);
      }
    } catch (IDEError idee) {
      ide.reportError(idee);
    }
  }

  // WindowContents hooks (copy is onFocusGained, canCopy canRename, showPopup onFocusLost)

  JPopupMenu getPopupMenu() throws IDEError {
    int row = getSelectedRowIndex();
    if (row == -1) {
      return null;
    }
    // With no column selected (-1), column 0 is used.
    return createPopupMenu(row, Math.max(getSelectedColumn(), 0));
  }

  void onFocusLost() throws IDEError {
    int viewRow = table.getSelectedRow();
    if (viewRow == -1) {
      return;
    }
    // The menu opens at the lower left corner of the selected row's first cell.
    Rectangle r = table.getCellRect(viewRow, 0, true);
    ide.getWindowManager().showPopup(getPopupMenu(), this, table, r.x, r.y + r.height);
  }

  boolean canRename() {
    return table.getSelectedRow() != -1;
  }

  void onFocusGained() {
    String text = getSelectedText();
    // With no row selected, the clipboard is left as it is.
    if (text != null) {
      ide.setClipboardText(text);
    }
  }

  /** The cells of the selected row, separated by tabs. */
  String getSelectedText() {
    int row = getSelectedRowIndex();
    if (row == -1) {
      return null;
    }
    return getRowText(row);
  }

  /**
   * Cells come in model column order and null is written as empty, e.g. "main\t12".
   */
  private String getRowText(int row) {
    StringBuffer sb = new StringBuffer();
    for (int col = 0; col < getColumnCount(); col++) {
      if (col > 0) {
        sb.append('\t');
      }
      Object value = getValueAt(row, col);
      sb.append(value == null ? "" : value.toString());
    }
    return sb.toString();
  }

  void onActivate() {
    ide.getWindowManager().focusLater(this, table);
  }

  // Edit>Find, Print Window to File and Copy Window to Clipboard walk the rows, a row a line.

  /** The view row the walk is on; canScroll puts it on the selected row, -1 with none. */
  private int cursor;

  boolean canScroll(int direction) {
    // This always returns false; it only moves the cursor to the selected row.
    cursor = table.getSelectedRow();
    return false;
  }

  boolean canSearch(int direction) {
    // A walk forward starts at the first row and a walk backward at the last; an empty table gives
    // false.
    cursor = direction > 0 ? 0 : table.getRowCount() - 1;
    return table.getRowCount() > 0;
  }

  boolean canAdvance(int direction) {
    int next = cursor + direction;
    // The walk stops at either end and does not wrap.
    if (next < 0 || next >= table.getRowCount()) {
      return false;
    }
    cursor = next;
    return true;
  }

  /** The cells of the row at the cursor as the table shows them, separated by tabs. */
  String getDirectionLabel(int direction) {
    StringBuffer sb = new StringBuffer();
    for (int col = 0; col < table.getColumnCount(); col++) {
      if (col > 0) {
        sb.append('\t');
      }
      // Text comes from the renderer, so it matches what the cell shows; a renderer that isn't a
      // JLabel falls back to the value.
      Component c = table.prepareRenderer(table.getCellRenderer(cursor, col), cursor, col);
      sb.append(c instanceof JLabel ? ((JLabel) c).getText() : String.valueOf(table.getValueAt(cursor, col)));
    }
    return sb.toString();
  }

  boolean hasLineEnd(int direction) {
    return true;
  }

  /** Selects the row the walk found. */
  void onSelectRange(int direction, int index, int length) {
    // Keeps the selected column, or column 0 when none is selected.
    table.changeSelection(cursor, Math.max(table.getSelectedColumn(), 0), false, false);
  }

  // Saving the rows as text

  /** Asks for a file and writes the rows to it. */
  void saveContents() throws IDEError {
    File f = ide.getFileChooser().chooseFile("*.csv", ide.getResourceString("TitleSaveAs"), "tableContents", null, 2);
    // When no file is chosen (null), nothing is written.
    if (f != null) {
      saveContents(f);
    }
  }

  /** Writes the column names and then every row, in view order, one line each, cells comma separated. */
  void saveContents(File f) throws IDEError {
    try {
      PrintWriter out = new PrintWriter(new FileWriter(f));
      StringBuffer sb = new StringBuffer();
      for (int col = 0; col < getColumnCount(); col++) {
        sb.append(col > 0 ? "," : "").append(getColumnName(col));
      }
      out.println(sb.toString());
      for (int i = 0; i < table.getRowCount(); i++) {
        // Rows are written in view order, so the file keeps the table's sort.
        int row = convertViewToModelRow(i);
        sb.setLength(0);
        for (int col = 0; col < getColumnCount(); col++) {
          Object value = getValueAt(row, col);
          sb.append(col > 0 ? "," : "").append(csvField(value == null ? "" : value.toString()));
        }
        out.println(sb.toString());
      }
      out.close();
    } catch (IOException x) {
      throw new IDEError(x);
    }
  }

  /** A cell as a CSV field: quoted, with its quotes doubled, when it holds a comma, quote or line break. */
  private static String csvField(String s) {
    // E.g. a,b is written as "a,b" and He said "hi" as "He said ""hi""".
    if (s.indexOf(',') < 0 && s.indexOf('"') < 0 && s.indexOf('\n') < 0 && s.indexOf('\r') < 0) {
      return s;
    }
    StringBuffer q = new StringBuffer("\"");
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      q.append(c == '"' ? "\"\"" : String.valueOf(c));
    }
    return q.append('"').toString();
  }

  JButton createCsvButton() {
    JButton button = ide.createButton("CSVSave");
    button.addActionListener(new PopupAction() {
      void execute() throws IDEError {
        saveContents();
      }
    });
    return button;
  }

  /** Forwards the table model calls to the owner, translating nothing. */
  static class ContentsModel extends AbstractTableModel {
    private final TableContents owner;

    ContentsModel(TableContents owner) {
      this.owner = owner;
    }

    public int getRowCount() {
      return owner.getRowCount();
    }

    public int getColumnCount() {
      return owner.getColumnCount();
    }

    public String getColumnName(int col) {
      return owner.getColumnName(col);
    }

    public Object getValueAt(int row, int col) {
      return owner.getValueAt(row, col);
    }

    public boolean isCellEditable(int row, int col) {
      return owner.isCellEditable(row, col);
    }

    public void setValueAt(Object value, int row, int col) {
      owner.setValueAt(value, row, col);
    }
  }

  /** Shows a row's icon in its first cell and the owner's colours and tool tips. */
  class IconCellRenderer extends DefaultTableCellRenderer {
    private final TableContents owner = TableContents.this;

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
        boolean hasFocus, int row, int column) {
      JLabel label = (JLabel) super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
      // JTable passes view rows and columns; the owner's methods take model ones, so columns the
      // user has moved still match.
      int modelRow = owner.convertViewToModelRow(row);
      int modelColumn = table.convertColumnIndexToModel(column);
      // The label is reused for every cell, so the icon is set on every call, to null as well.
      Icon icon = modelColumn == 0 ? owner.getRowIcon(modelRow) : null;
      label.setIcon(icon);
      // Selected cells keep the selection colours set by the superclass.
      if (!isSelected) {
        Color bg = owner.getBackground(modelRow, modelColumn);
        Color fg = owner.getForeground(modelRow, modelColumn);
        label.setBackground(bg != null ? bg : table.getBackground());
        label.setForeground(fg != null ? fg : table.getForeground());
      }
      label.setToolTipText(owner.getToolTip(modelRow, modelColumn));
      return label;
    }
  }

  /**
   * A press selects the row under the pointer and activates the window; a double click
   * activates the row, a click on a row's icon or elsewhere on the row is passed on, and a
   * right-button release shows the row's popup menu (a press would hide it again: DockablePane's
   * press hides the active popup).
   */
  static class MouseHandler extends MouseAdapter {
    private final TableContents owner;

    MouseHandler(TableContents owner) {
      this.owner = owner;
    }

    public void mousePressed(MouseEvent e) {
      // The row is only reselected when it isn't selected already, so a press on the selected row
      // keeps the selected column.
      owner.activateWindow();
      Point p = e.getPoint();
      int viewRow = owner.table.rowAtPoint(p);
      if (viewRow != -1 && !owner.table.isRowSelected(viewRow)) {
        owner.table.changeSelection(viewRow, owner.table.columnAtPoint(p), false, false);
      }
    }

    public void mouseReleased(MouseEvent e) {
      maybePopup(e);
    }

    public void mouseClicked(MouseEvent e) {
      Point p = e.getPoint();
      int viewRow = owner.table.rowAtPoint(p);
      // Only the left button is handled here; the right button opens the menu on release.
      if (viewRow == -1 || !SwingUtilities.isLeftMouseButton(e)) {
        return;
      }
      int row = owner.convertViewToModelRow(viewRow);
      try {
        // Swing delivers the first click of a double click with a count of 1, so that click has
        // already gone to iconClick or selectRow.
        if (e.getClickCount() == 2) {
          owner.doubleClick(row);
        } else if (owner.table.columnAtPoint(p) == 0
            && owner.isMouseOverIcon(row, p.x - owner.table.getCellRect(viewRow, 0, true).x)) {
          owner.iconClick(row);
        } else {
          owner.selectRow(row);
        }
      } catch (IDEError idee) {
        owner.ide.reportError(idee);
      }
    }

    private void maybePopup(MouseEvent e) {
      if (!SwingUtilities.isRightMouseButton(e)) {
        return;
      }
      int viewRow = owner.table.rowAtPoint(e.getPoint());
      if (viewRow == -1) {
        return;
      }
      try {
        // The menu is for the row under the pointer, which mousePressed has already selected.
        JPopupMenu popup = owner.createPopupMenu(owner.convertViewToModelRow(viewRow), owner.table.columnAtPoint(e.getPoint()));
        owner.ide.getWindowManager().showPopup(popup, owner, owner.table, e.getX(), e.getY());
      } catch (IDEError idee) {
        owner.ide.reportError(idee);
      }
    }
  }
}
