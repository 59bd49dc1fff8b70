/*
 * Shows debugger variables as rows of a three-column table (name, value, type) and works in one of
 * two modes. With a VarContentsHelper, the helper owns the lines, values, expansion, sorting and
 * popup items, and calls back into this window through VarContentsHelper.Callback. Without one,
 * subclasses build PendingVariableLine rows themselves: prepareRefresh or beginUpdate starts a
 * fresh newRows, lines are queued by addVariableLine or applied through sortLines, and
 * refreshValues or setPendingLines publishes them as rows and rebuilds the table. A click on a
 * column header sorts through either mode, and the nested CellRenderer paints the tree connectors
 * and plus/minus boxes of helper lines in the name column.
 */
package net.rim.ide;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.rim.ide.core.DebugExpression;
import net.rim.ide.core.IDEError;
import net.rim.ide.core.Resources;
import net.rim.ide.core.VMConst;
import net.rim.ide.core.VarContentsHelper;

import net.rim.dwarf.DebugClass;
import net.rim.dwarf.Type;

/** 
 * Base class that creates and shows variable information
 * in a table pane
 */
abstract class VarContents extends TableContents 
  implements VMConst, VarContentsHelper.Callback 
{

  /**
   * Null for a window built without helper, and set to null by clear(); every getLine call then
   * returns null and the no-helper branches below take over.
   */
  protected VarContentsHelper _helper;

  /**
   * clear() fails only with IDEError, which is swallowed so the base class still closes.
   */
  void closing() {
    try { clear(); } catch(IDEError idee) {}
    super.closing();
  }

  /**
   * Calls the base updateContents directly, so the table re-reads its row count (now rows.size())
   * without asking a helper to rebuild.
   */
  void clear() throws IDEError {
    _helper = null;
    super.updateContents();
  }

  /**
   * Returns a view index from the table, which is -1 when nothing is selected.
   */
  public int getSelectedRow() {
    return _table.getSelectedRow();
  }

  public int getSelectedColumn() {
    return _table.getSelectedColumn();
  }

  public void beep() {
    Util.beep();
  }

  /**
   * Any IDEError from evaluating the expression reaches the helper, and then no refresh happens.
   */
  public void addWatchExpression( String name ) throws IDEError {
    _ide.getDebugger().evaluateExpression( name );
    _ide.getWindowManager().refreshDebugWindows();
  }

  /**
   * Intentionally does nothing in this window.
   */
  public void showSource(String filename, int line) {
  }

  /**
   * The callback cannot throw, so a failed refresh is reported to the IDE instead.
   */
  public void updateAllDebugWindows() {
    try { _ide.getWindowManager().refreshDebugWindows(); } catch (IDEError e) { _ide.reportError(e); }
  }

  public void columnHeadersChanged() {
    super.columnHeadersChanged();
  }

  public void moveCursorTo( int row, int column ) {
    moveLater( row, column );
  }

  /**
   * Uses update(), which reports errors instead of throwing them.
   */
  public void reload() {
    update();
  }

  /**
   * Returns the file only if the chooser yields one and the IDE reports it created; a false result
   * or any IDEError gives null.
   */
  public File promptAndCreateFile(String wildCard, String title) {
    try {
      final File f = 
        ChooseFiles.getFileChooser().chooseFile(wildCard, title,
                                                "saveAs", null, 
                                                2);
      if( _ide.createNewFile(f))
        return f;
    } catch(IDEError idee) {}
    return null;
  }

  public void displayLineAttribute(String attribute) {
    _ide.showInfoDialog(attribute);
  }

  /**
   * The base constructor creates _table, which the lines below need; the helper learns its
   * callback last, once listener and renderer are in place.
   */
  VarContents( Container frame, IDE ide, VarContentsHelper helper ) {
    super( frame, ide );
    _helper = helper;
    // this should happen after super()
    addColumnListener(this);
    // Only windows with a helper get CellRenderer, since it reads lines from the helper.
    _table.setDefaultRenderer(Object.class, new CellRenderer());
    helper.setCallBack( this );
  }

  /**
   * For the windows that read DebugAPI themselves (Threads, Processes, Locks, the Locals tabs):
   * no helper; they build their rows with prepareRefresh, addVariableLine or the pending lines,
   * sortLines and refreshValues.
   */
  VarContents( Container frame, IDE ide ) {
    // No custom renderer is installed here; cells show the plain strings getValueAt builds with
    // cellText.
    super( frame, ide );
    addColumnListener(this);
  }

  /** Rows of a window without helper (PendingVariableLine), and the ones being built. */
  private Vector rows = new Vector();
  /**
   * Rows under construction; until they are swapped into rows, the table keeps showing the old
   * lines.
   */
  private Vector newRows = new Vector();
  /** Column the rows of a window without helper are sorted by; -1 keeps their order. */
  private int sortColumn = -1;

  /**
   * Drops any open editor before the rows change, then starts an empty newRows while rows still
   * holds the previous lines.
   */
  void prepareRefresh() throws IDEError {
    startUpdate();
    newRows = new Vector();
  }

  void addVariableLine( int lineType, boolean addExtras, boolean showSize, int index, int offset,
                        int endOffset, int ref, VarContentsLine parent, int indent,
                        String displayName, String parseableExpr, Type type, Object value ) {
    // Only queues the line in newRows; it is not shown until rows is pointed at newRows.
    newRows.addElement( new PendingVariableLine( lineType, addExtras, index, offset, endOffset, ref,
                                                 parent, indent, displayName, parseableExpr,
                                                 type, value ) );
  }

  /** A line for the object ref: its type is the object's runtime type. */
  PendingVariableLine pendingRefExpression( boolean addExtras, int indent, int index,
                                            String displayName, int ref,
                                            VarContentsLine parent ) throws IDEError {
    // The type may be null; then the value column shows the reference as hex text instead of a
    // DebugValue.
    Type type = _ide.getDebugAPI().getTypeForObject( ref );
    return new PendingVariableLine( 3, addExtras, index, 0, 0, ref, parent, indent, displayName,
                                    displayName, type,
                                    type == null ? (Object) Util.hexRef( ref )
                                                 : new DebugValue( _ide, type, ref ) );
  }

  /** Adds the lines, in the order of the column last clicked. */
  void sortLines( Vector lines ) throws IDEError {
    // The lines are copied into an array, so sorting never reorders the caller's vector.
    PendingVariableLine[] a = new PendingVariableLine[ lines.size() ];
    lines.copyInto( a );
    if ( sortColumn != -1 ) {
      // Compares cell text ignoring case; in column 0 the indent spaces count, so "    b" (indent
      // 1) sorts before "a" because a space orders below letters. Arrays.sort on objects is
      // stable, so equal texts keep their input order.
      java.util.Arrays.sort( a, new java.util.Comparator() {
          public int compare( Object o1, Object o2 ) {
            return cellText( (PendingVariableLine) o1, sortColumn )
              .compareToIgnoreCase( cellText( (PendingVariableLine) o2, sortColumn ) );
          }
        } );
    }
    // Each line applies itself to this window in the sorted order.
    for ( int i = 0; i < a.length; i++ )
      a[ i ].applyTo( this );
  }

  /**
   * Starts an empty newRows so that only these lines end up in rows; the table is not rebuilt here
   * (setPendingLines adds endUpdate).
   */
  void addPendingLines( Vector lines ) throws IDEError {
    newRows = new Vector();
    sortLines( lines );
    rows = newRows;
  }

  /**
   * Publishes the built rows, then has the base class rebuild the table from them.
   */
  void refreshValues() throws IDEError {
    rows = newRows;
    endUpdate();
  }

  /**
   * The value is ignored; a missing type gives size 0.
   */
  int computeSize( Type type, Object value ) {
    return type == null ? 0 : type.getSize();
  }

  /**
   * Method seen at the previous isMethodChanged call, compared by identity.
   */
  private Object lastMethod;

  /** Whether the program stopped in another method than at the last call. */
  boolean isMethodChanged() {
    // The first call reports a change whenever the current method is non-null; two equal but
    // distinct objects also count as a change.
    Object m = _ide.getDebugAPI().getCurrentMethod();
    boolean changed = m != lastMethod;
    lastMethod = m;
    return changed;
  }

  /** Rows of a window without helper are not expanded. */
  void addExpansion( String name ) {
  }

  /**
   * The resource string for key is formatted with arg to become the window title.
   */
  void setTitle( String key, String arg ) {
    _ide.getWindowManager().setContentsTitle( this,
                                              Util.format1( _ide.getResourceString( key ), arg ) );
  }

  /** The index of the root line of the row. */
  int getRootIndex( int row ) {
    // Without helper each row is its own root, so its own index is returned; a row past the end
    // gives -1.
    if ( _helper != null )
      return _helper.getRootIndex( row );
    return row < rows.size() ? ( (PendingVariableLine) rows.elementAt( row ) ).index : -1;
  }

  /** Ends an edit in progress, keeping the edited value. */
  void stopCellEditing() {
    // Unlike startUpdate, which removes the editor and drops the typed text, this commits the
    // edit.
    if ( _table.isEditing() ) _table.getCellEditor().stopCellEditing();
  }

  /** True while the window is hidden; such a window builds no rows. */
  boolean suspended;

  /**
   * The flag is updated before the base class is told of the change.
   */
  void onVisibilityChange( boolean visible ) {
    suspended = !visible;
    super.onVisibilityChange( visible );
  }

  /** Starts building rows: the table is emptied until they are set. */
  void beginUpdate() throws IDEError {
    // rows and newRows now share one empty vector, so lines queued from here on show up in rows as
    // soon as they are added.
    prepareRefresh();
    rows = newRows;
  }

  /**
   * Replaces the rows with these lines and rebuilds the table.
   */
  void setPendingLines( Vector lines ) throws IDEError {
    addPendingLines( lines );
    endUpdate();
  }

  /** The line of the row; rows of a window without helper are their own root. */
  PendingVariableLine getRootLine( int row ) {
    // Out-of-range rows on either side give null rather than an exception.
    return row >= 0 && row < rows.size() ? (PendingVariableLine) rows.elementAt( row ) : null;
  }

  /**
   * -1 marks a row without a line.
   */
  int getRowRef( int row ) {
    PendingVariableLine p = getRootLine( row );
    return p == null ? -1 : p.ref;
  }

  // Row events of the table, for subclasses.
  void onRowSelected( int row ) throws IDEError {
  }

  /**
   * The base accepts every row action; subclasses override these hooks.
   */
  boolean onRowAction( int row ) throws IDEError {
    return true;
  }

  boolean onRowChange( int row ) throws IDEError {
    return true;
  }

  /** The name indented for its level, as the name column shows it. */
  String markIndent( String name, int level ) {
    // Four spaces per level, e.g. level 2 gives eight spaces before the name; cellText uses the
    // same rule for column 0.
    return Util.spaces( 4 * level ) + name;
  }

  /**
   * Column 0 is the indented name and column 1 the value; every other column index shows the type.
   */
  private static String cellText( PendingVariableLine p, int col ) {
    switch ( col ) {
      case 0: return Util.spaces( 4 * p.indent ) + p.displayName;
      case 1: return p.valueString();
      default: return p.typeString();
    }
  }

  /**
   * Column selection is turned off so that clicks select whole rows.
   */
  void addColumnListener(final TableContents tc) {
    final JTable tableView = tc.getTable();
        
    tableView.setColumnSelectionAllowed(false);
    MouseAdapter listMouseListener = new MouseAdapter() {
      public void mouseClicked(MouseEvent e) {
        TableColumnModel columnModel = tableView.getColumnModel();
        // A click right of the last column gives view index -1, which convertColumnIndexToModel
        // passes through as -1 and the check below skips.
        int viewColumn = columnModel.getColumnIndexAtX(e.getX());
        int column = tableView.convertColumnIndexToModel(viewColumn);
        // Only single clicks sort; the first click of a double-click has already sorted once, and
        // sort errors are ignored.
        if (e.getClickCount() == 1 && column != -1) {
          // shift state is read but not used
          int shiftPressed = e.getModifiers() & InputEvent.SHIFT_MASK;
          try {
            sortRows(column);
          } catch (IDEError idee) {}
        }
      }
    };
    // Listening on the header, not the table body, so only header clicks sort.
    tableView.getTableHeader().addMouseListener(listMouseListener);
  }

  /**
   * Wraps each helper MenuAction as a popup command under the same key; a key already in popupMap
   * is replaced.
   */
  void addMenuActions( Hashtable popupMap, Hashtable menuActions ) {
    final Enumeration e = menuActions.keys();
    while(e.hasMoreElements())
    {
      final String key = (String) e.nextElement();
      final VarContentsHelper.MenuAction menuAction = 
        (VarContentsHelper.MenuAction) menuActions.get(key);
      popupMap.put(key, new WindowContents.ActionCommand() {
          void execute() throws IDEError {
            menuAction.invoked();
          }
        });
    }
  }

  /**
   * The debugger must be paused before any menu is built; with a helper, a row without a line gets
   * no menu (null).
   */
  JPopupMenu popupMenu( int row, int col ) throws IDEError {
    _ide.getDebugger().mustBePaused();
    final VarContentsHelper.Line line = getLine(row);
    if (line == null && _helper != null) return null;

    Hashtable popupMap = new Hashtable(), alternateMenuItems = new Hashtable();

    popupMap.put( "PopupVarSaveToCSV", new WindowContents.ActionCommand() {
        void execute() throws IDEError {
          saveContents();
        }
      } );
    popupMap.put( "PopupVarBreakWrite", new WindowContents.ActionCommand() {
        void execute() throws IDEError {
          breakOnWrite();
        }
      } );
    // Helper actions are added after the two fixed items, so a helper key with the same name
    // replaces them.
    if (_helper != null) addMenuActions( popupMap, _helper.getPopupActions() );

    Hashtable menuParms = new Hashtable();
    // Menu parameters come from the helper's rules, or from addRowActions for a window without
    // helper.
    if (_helper != null) _helper.getMenuParms(row, line, menuParms, alternateMenuItems);
    else addRowActions( row, popupMap, menuParms );
    return _ide.getMenu().createPopup("Var", popupMap, menuParms,alternateMenuItems);
  }

  /**
   * The items a row of a window without helper takes, by the helper's rules (getMenuParms); the
   * others have no action and show disabled. Such a row is no object's field, so it has no break
   * on write.
   */
  private void addRowActions( final int row, Hashtable popupMap, Hashtable menuParms ) throws IDEError {
    // A row past either end adds no parameters and no actions.
    final PendingVariableLine p = getRootLine( row );
    if ( p == null ) return;
    menuParms.put( "PopupVarWatch", p.parseableExpr );
    menuParms.put( "PopupVarBreakWrite", "" );
    menuParms.put( "PopupVarShowAllocationSource", "" );
    // Only a DebugClass type has a source to show; the action below casts the type to DebugClass.
    menuParms.put( "PopupVarShowSource", p.type instanceof DebugClass ? ( (DebugClass) p.type ).getFullName() : "" );
    // The thread item is parameterized by whether the debugger reports a non-zero state for the
    // row's reference.
    menuParms.put( "PopupVarMakeThreadCurrent", new Boolean( _ide.getDebugAPI().getThreadState( p.ref ) != 0 ) );
    popupMap.put( "PopupVarWatch", new WindowContents.ActionCommand() {
        void execute() throws IDEError {
          addWatchExpression( p.parseableExpr );
        }
      } );
    popupMap.put( "PopupVarShowSource", new WindowContents.ActionCommand() {
        void execute() throws IDEError {
          _ide.getDebugger().openSourceAt( _ide.getDebugAPI().classStartAddress( (DebugClass) p.type ) );
        }
      } );
    popupMap.put( "PopupVarMakeThreadCurrent", new WindowContents.ActionCommand() {
        void execute() throws IDEError {
          makeThreadCurrent( row );
        }
      } );
  }

  /**
   * Without helper the row's reference becomes the current thread and every debug window
   * refreshes; index must be a valid row.
   */
  void makeThreadCurrent( int index ) throws IDEError {
    if ( _helper == null ) {
      _ide.getDebugAPI().setThread( ( (PendingVariableLine) rows.elementAt( index ) ).ref );
      _ide.getWindowManager().refreshDebugWindows();
      return;
    }
    _helper.makeThreadCurrent(getLine(index));
  }

  /**
   * Without helper nothing is set, but the debug windows still refresh.
   */
  void breakOnWrite() throws IDEError {
    if (_helper != null) _helper.breakOnWrite();
    _ide.getWindowManager().refreshDebugWindows();
  }

  /**
   * Only the name column has its own tooltip, the helper's name of the line; without helper
   * getLine is null, so there is none.
   */
  String getToolTip(int row, int col ) {
    if (col != 0) return super.getToolTip(row,col);
    final VarContentsHelper.Line line = getLine(row);
    if (line == null)
      return null;
    else
      return _helper.getName(line);
  }

  VarContentsHelper.Line getLine(int i) {
    return _helper == null ? null : _helper.getLine(i);
  }

  /**
   * Without helper every existing row is a root; with one, a line is a root when it is the same
   * object as its row's root.
   */
  protected boolean isRootLine(int row) {
    if (_helper == null)
      return row < rows.size();
    return _helper.getLine(row) == _helper.getRoot(row);
  }

  /**
   * Name, value and type, matching the three cases of cellText.
   */
  int getColumnCount() {
    return 3;
  }

  int getRowCount() {
    return _helper == null ? rows.size() : _helper.getRowCount();
  }

  String getVarName() {
    return _helper.getVarName();
  }

  String getColumnName( int col ) {
    if ( _helper == null && col == 0 ) return getVarName();
    return VarContentsHelper.getColumnName(col);
  }

  /**
   * Without helper, rows past the end and helper rows without a line both show as an empty string.
   */
  Object getValueAt( int row, int col ) {
    final VarContentsHelper.Line line =  getLine(row);
    if ( _helper == null && row < rows.size() )
      return cellText( (PendingVariableLine) rows.elementAt( row ), col );
    if (line == null) return "";
    return _helper.getValue(line, col);
  }

  /**
   * Only the value column can be edited; a line that may be editable also needs expensive
   * operations allowed, a paused debugger and an lvalue expression, and any IDEError counts as not
   * editable.
   */
  boolean isCellEditable( int row, int col ) {
    final VarContentsHelper.Line line = getLine(row);
    if (line == null) return false;
    if( col != 1 ) return false;
    if( _helper.isEditable(line) )
      return true;
    else if( _helper.maybeEditable(line) ) {
      try
        {
          if (!_helper.allowExpensiveOperations()) return false;
          if( !_ide.getDebugAPI().isPaused() ) return false;
          return _ide.getExpression(line.getParseableExpression(), null ).isLValue();
        }
      catch( IDEError idee ) {return false;}
    }
    else // not editable
      return false;
  }

  /**
   * Unchanged text returns early, so no expression is evaluated for it.
   */
  void setValueAt( Object newValue, int row, int col ) {
    if (newValue.equals(getValueAt(row, col))) return;
    DebugAPI debugAPI = _ide.getDebugAPI();
    final VarContentsHelper.Line line = getLine(row);
    if (line == null) return;
    try {
      // The error thrown when the debugger is not paused is caught below and passed to _ide.error
      // like any other failure.
      if( !debugAPI.isPaused() )  
        throw new IDESilentError( Resources.get("ErrorNotPaused") );
      // The new text is evaluated as an expression of the line's type; the helper gets the first
      // chance to store it, otherwise the line's own expression is assigned the value.
      DebugExpression x = _ide.getExpression(newValue.toString(), line.getType());
      if( !_helper.setValueAt(line, x.getValue()) )
        _ide.getExpression(line.getParseableExpression(), null ).setValue( x.getValue() );
      _ide.getWindowManager().refreshDebugWindows();
    }
    catch( IDEError e1 ) {
      _ide.error( e1 );
    }
  }

  /**
   * Highlighted lines are red, but black on a red background so the text stays readable.
   */
  Color getForeground(int row, int column) {
    if (row < getRowCount()) {
      VarContentsHelper.Line line = getLine(row);
        
      if (line != null && line.getHilight()) {
        if (getBackground(row, column) == Color.red)
          return Color.black;
        else
          return Color.red;
      }
      else {
        return super.getForeground(row,column);
      }
    }
    else {
      return super.getForeground(row,column);
    }
  }

  /**
   * The helper toggles the line's expansion and the whole table is rebuilt, so child lines appear
   * or vanish.
   */
  void iconClick( int row ) throws IDEError {
    _ide.getDebugger().mustBePaused();
    final VarContentsHelper.Line line = getLine(row);
    if (line == null) return; 
    _helper.toggleExpansion(line);
    update();
  }

  protected void expand( String key ) {
    _helper.expandName(key);
  }

  /**
   * Without helper the column is stored and the rows rebuilt; sortLines applies it to lines that
   * pass through it.
   */
  void sortRows( final int column ) throws IDEError {
    if ( _helper == null ) {
      sortColumn = column;
      refresh();
      return;
    }
    _helper.sortRows(column);
  }

  /**
   * removeEditor discards an edit in progress, since the edited row may not survive the rebuild.
   */
  void startUpdate() throws IDEError {
    if (_table.isEditing()) _table.removeEditor();
  }

  /**
   * The helper rebuilds its lines between start and end; without helper only the table is
   * refreshed.
   */
  void updateContents() throws IDEError {
    startUpdate();
    if (_helper != null) _helper.updateContents();
    endUpdate();
  }

  /** A refresh or update rebuilds the rows through updateContents. */
  void refresh() throws IDEError {
    updateContents();
  }

  /**
   * Errors are reported instead of thrown, for callers that cannot throw IDEError.
   */
  void update() {
    try {
      updateContents();
    } catch (IDEError e) {
      _ide.reportError(e);
    }
  }

  void endUpdate() throws IDEError {
    super.updateContents();
  }

  /**
   * The helper saves before the base class; restoring runs in the reverse order.
   */
  void saveSettings( String name ) {
    if (_helper != null) _helper.saveSettings(name);
    super.saveSettings(name);
  }

  void restoreSettings( String name ) {
    super.restoreSettings(name);
    if (_helper != null) _helper.restoreSettings(name);
  }

  /**
   * In the name column the drag item is the line's name (for a row without helper, its
   * expression). Other columns use the base class.
   */
  String getDragText() {
    // An editable name cell yields no drag text; a row without a helper line drags its expression.
    final int col = _table.getSelectedColumn();
    if (col != 0)
      return super.getDragText();
    else {
      int row = _table.getSelectedRow();
      final VarContentsHelper.Line line = getLine(row);
      if (line == null) return getRootLine(row) == null ? null : getRootLine(row).parseableExpr;
      if (isCellEditable(row, col)) {
        return null;
      }
      else {
        return _helper.getName(line);
      }
    }
  }

  boolean supportsDrag() {
    return true;
  }

  public void setAutoSizeColumnName() {
    _helper.setAutoSizeColumnName(true);
  }

  /**
   * The icon occupies one row-height slot after the indent: with row height 16 and indent 2, x
   * from 32 to 48 counts, which contains the box paint() centers at 40.
   */
  boolean isMouseOverIcon(int row,int x) {
    final VarContentsHelper.Line line = getLine(row);
    if (line == null) return false;
    int size = _table.getRowHeight();
    int x1 = size * line.getIndent();

    if (x < x1) return false;
    if (x > x1+size) return false;

    return true;
  }

  /**
   * Renders every Object cell of a window with helper; name cells whose value is a ColumnNameValue
   * are drawn as a tree by IconComponent.
   */
  class CellRenderer extends DefaultTableCellRenderer
    implements TableCellRenderer
  {
    /**
     * Set to the row before each paint; draws the connector lines, the expansion box and the name
     * of that row.
     */
    class IconComponent extends JComponent {
      int row;
        
      /**
       * Scans down from row: deeper lines are skipped, a shallower line or the end gives false,
       * and a line at the same indent gives true only if it has a name, i.e. a sibling follows.
       */
      private boolean hasChildAt(int row, int indent) {
        while(true) {
          final VarContentsHelper.Line line = getLine(row);
          if (line == null) return false;
          if (line.getIndent() < indent) return false;
          if (line.getIndent() == indent) return line.getDisplayName().length() != 0;
          row += 1;
        }
      }
        
      /**
       * Each indent level is one row-height wide; with height 16 and indent 2, x is 24, the box
       * centers at 40 and the name starts at 48.
       */
      public void paint(Graphics g) {
        final VarContentsHelper.Line line = getLine(row);
        int size = _table.getRowHeight();
        int halfSize = size/2;
        int boxSize = 8;
        int halfBoxSize = boxSize/2;
        int signSize = 4;
        int halfSignSize = signSize/2;

        int x = size * line.getIndent() - halfSize;
        // The whole name column is cleared first, with the selection color or the row's background
        // falling back to the table's.
        if (row == _table.getSelectedRow())
          g.setColor(_table.getSelectionBackground());
        else
          g.setColor(VarContents.this.getBackground(row,0) != null ? VarContents.this.getBackground(row,0) : _table.getBackground());
        TableColumn column = _table.getColumnModel().getColumn(0);
        g.fillRect(0,0,column.getWidth(),size);

        if (line.getDisplayName().length() != 0) { // nameless lines have no handles
          // draw in all the parents vertical lines
          for(int i=1;i<line.getIndent();i++) {
            if (hasChildAt(row+1,i)) {
              int x1 = i * size - halfSize;
              g.setColor(Color.blue);
              g.drawLine(x1,0,x1,size);
            }
          }

          // Root lines (indent 0) get no elbow connector.
          if (line.getIndent() != 0) { // draw a vertical and a horizontal line
            g.setColor(Color.blue);
            g.drawLine(x,0,x,halfSize);
            g.drawLine(x,halfSize,x+size,halfSize);
          }

          // A non-zero icon draws a box with a minus stroke; icon 1 adds the vertical stroke,
          // making a plus.
          if (line.getIcon() != 0) { // draw a plus or minus sign
            int xc = x + size;
            int yc = halfSize;
            g.setColor(Color.lightGray);
            g.fillRect(xc-halfBoxSize,yc-halfBoxSize,boxSize,boxSize);
            g.setColor(Color.black);
            g.drawRect(xc-halfBoxSize,yc-halfBoxSize,boxSize,boxSize);
            g.drawLine(xc-halfSignSize,yc,xc+halfSignSize,yc);
            if (line.getIcon() == 1) {
              g.drawLine(xc,yc-halfSignSize,xc,yc+halfSignSize);
            }
          }
        
          // The elbow's vertical line continues down only when a sibling follows at this indent.
          if (line.getIndent() != 0 && hasChildAt(row+1,line.getIndent())) {
            // draw part of a vertical line
            g.setColor(Color.blue);
            g.drawLine(x,halfSize,x,size);
          }

          // we've already drawn the plus/minus for the current line
          // now draw the vertical line from the plus/minus we drew to the next line
          VarContentsHelper.Line linePlusOne = getLine(row+1);
          // When the next line is a child, a line runs from the box, or from the middle if there
          // is no box, to the bottom of the row.
          if (linePlusOne != null &&
              linePlusOne.getIndent() > line.getIndent())
          { 
            g.setColor(Color.blue);
            if (line.getIcon() == 0) // no plus/minus sign - line to very bottom
              g.drawLine(x+size,halfSize,x+size,size);
            else
              g.drawLine(x+size,halfSize+halfBoxSize,x+size,size);
          }
        }

        g.setFont(_table.getFont());
        x = x + size + halfSize;
        FontMetrics fm = g.getFontMetrics();
        if (row == _table.getSelectedRow())
          g.setColor(_table.getSelectionForeground());
        else
          g.setColor(VarContents.this.getForeground(row,0) != null ? VarContents.this.getForeground(row,0) : _table.getForeground());
        // The baseline sits the font's maximum descent above the bottom, so descenders stay inside
        // the row.
        g.drawString(line.getDisplayName(), x, size - fm.getMaxDescent());
        // With auto-size on, the name column's preferred width grows to fit the text but never
        // shrinks.
        if (_helper.getAutoSizeColumnName()) {
          x += fm.stringWidth(line.getDisplayName());
          TableColumn col =_table.getColumnModel().getColumn(0);
          if (x > col.getPreferredWidth())
            col.setPreferredWidth(x);
        }
      }
    }

    /**
     * One component serves every cell, since the table paints rendered cells one at a time.
     */
    private IconComponent iconComponent = new IconComponent();;
      
    public Component getTableCellRendererComponent(JTable table, Object value, 
                                                   boolean isSelected, boolean hasFocus,
                                                   int row, int column) 
    {
      // Colors are taken for the model row, and the base label is prepared with them.
      int modelRow = convertViewToModelRow(row);
      Color foreground = VarContents.this.getForeground(modelRow, column);
      Color background = VarContents.this.getBackground(modelRow, column);
      setForeground( foreground );
      setBackground( background );
      Component c =
        super.getTableCellRendererComponent(table, value, isSelected,
                                            hasFocus, convertViewToModelRow(row), column);
      // Rows past the count and the cell being edited keep the plain label.
      if (row >= getRowCount())
        return c;
      if (row == _table.getEditingRow() &&
          column == _table.getEditingColumn())
        {
          return c;
        }
      // Only name cells carrying a ColumnNameValue get the tree drawing, with the same colors as
      // the label.
      if (value instanceof VarContentsHelper.ColumnNameValue) {
        iconComponent.row = row;
        iconComponent.setForeground(foreground);
        iconComponent.setBackground(background);
        return iconComponent;
      }
      else return c;
    }
  }
}
