package net.rim.ide;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JViewport;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

import net.rim.ide.core.IDEError;
import net.rim.ide.core.Resources;
import net.rim.ide.core.Util;

public class KeyMapContents extends TableContents implements ChangeListener {
  
  
  // Prefix of the status names that belong to symbol groups.
  public static final String SYMBOL_STATUS_PREFIX = "SYMBOL_GROUP_"; 
  public static final int SYMBOL_STATUS_MASK = 32768;  

  private KeyMapFile keyMapFile;
  
  private KeyMapEditorContents editorContents;
  
  private boolean showSymbols;
  
  Object[][] _data = new Object[0][0];

  static final int KEY_COLUMN = 0;
  
  String _kmcName = null;
  

  boolean _isColumnWidthAdjusting = false;
  boolean _isValidKey = true;
  
  boolean _checkOutInProgress = false;
  
  private static final String[] keywords = {"boolean", "byte", "char", "class",
    "double", "false", "final", "float", "int", "long", "new", "null",
    "short", "true", "void"};
    
    public static final Object COPY_FLAG = new Object();
    public static final Integer CELLS_COPY = new Integer(0);
    public static final Integer ROW_COPY = new Integer(1);
    public static final Integer COLUMN_COPY = new Integer(2);
    
      
      private final int limit = 100;
      
      static JTable _defaultTable = new JTable();
      
    boolean _isRestoringCell = false;
    

    public final static char SPACE = ' ';
    public final static char DELETE  = '\u0080';
    public final static char BACKSPACE = '\b';
    public final static char ESCAPE = '\u001b';
    public final static char NEWLINE = '\n';
    public final static char TAB = '\t';
    public final static char RETURN = '\r';
    public final static char FORM_FEED = '\f';
    public final static char BLANK = '\0';
    
    /**
     * Applies the resource colours to the table and its viewport.
     */
    void setColors ( ) {
      _scroll.getViewport ( ).setBackground ( _ide.getBackgroundColor ( ) );
      _table.setBackground (_ide.getBackgroundColor ( ) );
      _table.setForeground ( _ide.getPlainColor ( ) );
      // The default Swing selection colours are kept only for the black-on-white scheme; any other
      // scheme inverts the resource colours for selection.
      if ( _ide.getBackgroundColor ( ).equals ( Color.white ) && _ide.getPlainColor ( ).equals ( Color.black ) ) {
        _table.setSelectionForeground ( _defaultTable.getSelectionForeground ( ) );
        _table.setSelectionBackground ( _defaultTable.getSelectionBackground ( ) );
      }
      else {
        _table.setSelectionForeground ( _ide.getBackgroundColor ( ) );
        _table.setSelectionBackground ( _ide.getPlainColor ( ) );  
      }
    }

    
    /**
    * Constructor.
    *
    * @param frame The parent of this object to be wrapped, the KMEC.
    * @param ide The IDE instance.
    * @param keyMapFile The KeyMapFile associated with this keyMapContents
    * @param kmEd The KEMC parent of *this* KeyMapContents.
    */
    KeyMapContents( Container frame, IDE ide, KeyMapFile keyMapFile, KeyMapEditorContents kmEd ) {
      super ( frame, ide, true, true   );
      _ide = ide;
      editorContents = kmEd;
      this.keyMapFile = keyMapFile;
      // When there is no key map file, construction stops here and the editor has already been
      // closed, so none of the listeners below are installed.
      if (!keyMapFileExists ( ) ) return;
      installCellEditorAndRenderer ( );
      getScrollPane ( ).getViewport ( ).addChangeListener ( this );
      getTable ( ).getSelectionModel ( ).addListSelectionListener ( new ListSelectionListener () {
        public void valueChanged ( ListSelectionEvent e ) {
          if ( e.getValueIsAdjusting ( ) ) return;
          saveSelectedCell (  );
          getTable ( ).repaint (  );
        }
      } );
      getTable ( ).getColumnModel ( ).addColumnModelListener ( new TableColumnModelListener () {
        public void columnMarginChanged ( ChangeEvent e ) {}
        public void columnMoved ( TableColumnModelEvent e ) {}
        public void columnSelectionChanged ( ListSelectionEvent e ) {
          saveSelectedCell (  );
        }
        public void columnAdded ( TableColumnModelEvent e ) {
          restoreColumnWidths (  );
        }
        public void columnRemoved ( TableColumnModelEvent e ) {}
      } );
      getTable ( ).getSelectionModel (  ).setSelectionMode ( ListSelectionModel.SINGLE_SELECTION );
      // Setting valueIsAdjusting at start-up means the selection listener ignores events until
      // adjusting is switched off.
      getTable ( ).getSelectionModel (  ).setValueIsAdjusting ( true );
      getTable ( ).setRowSelectionAllowed ( true );
      getTable ( ).setColumnSelectionAllowed ( true );
        getTable().setSelectionBackground( _ide.getResourceSelectionColor() );
      update ( );
      _kmcName = _ide.getWindowManager ( ).getFrameName ( this );
      
    }

    /**
     * @see net.rim.ide.TableContents#sortTable(int)
     * 
     * Besides sorting, this re-enables sorting in the editor and stores the sort column in the IDE properties.
     */
    void sortTable(int col) {
      // col == getColumnCount() is let through; only values beyond it are rejected.
      if (col < 0 || col > getColumnCount()) {
        return;
      }
      super.sortTable(col);
      editorContents.canSort(true);
      // The sort column is stored under a key prefixed with the window name, so each key map
      // window remembers its own sort.
      _ide.getProperties().putIntProperty( _kmcName + "KeyMapEditorSortColumn", col);
      _model.fireTableStructureChanged();
      _model.fireTableDataChanged();
    }
    
    /**
    * Stops any cell editing in progress.
    */
    void prepareForSave ( ) {
      if ( !getTable (  ).isEditing (  ) ) return;
      int row = getSelectedRow ();
      int col = getTable (  ).getSelectedColumn (  );
      if ( row < 0 || col < 0 ) return;
      TableCellEditor tce = getTable (  ).getCellEditor ( row , col );
      boolean stop = false;
      if ( tce != null ) {
        stop = tce.stopCellEditing (  );
      }
    }
    
    /**
     * A call to {@link #ensureKeyMapEditable(int)} with parameter 1.
     * @return Returns true if Editable, false if not.
     */
    boolean ensureKeyMapEditable ( ) {
      return ensureKeyMapEditable ( 1 );
    }
    
    /**
    * Is the file behind this column an editable {@link KeyMapFile}? Triggers a checkout if it is not.
    * @param col The column (key) to check. 
    * @return <code>true</code> is editable, <code>false</code> if not.
    */
    boolean ensureKeyMapEditable ( int col ) {
      if ( !keyMapFileExists (  ) ) return false;
      if ( col > getColumnCount (  ) - 1 ) return false;
      switch ( col ) {
        case KEY_COLUMN : {
          if ( getHeader ( ).canEdit ( ) ) return true;
          triggerCheckout ( getHeader ( ) );
          return getHeader ( ).canEdit ( );
        }
        default : {
          if ( getKeyMapResourceFile ( ).canEdit ( ) ) return true;
          triggerCheckout ( getKeyMapResourceFile ( ) );
          return getKeyMapResourceFile ( ).canEdit ( );
        }
      }
    }
    
    /**
     * Returns the keyMapFile (if it is a KMRF).
     * @return the KeyMapResourceFile associated with this contents.
     */
    KeyMapResourceFile getKeyMapResourceFile ( ) {
      return ( keyMapFile.isResource (  ) ? (KeyMapResourceFile)keyMapFile : null );
    }
    
    /**
     * Returns the keyMapFile (if it is a KMHF).
     * @return the KeyMapHeaderFile associated with this contents.
     */
    KeyMapHeaderFile getKeyMapHeaderFile ( ) {
      return ( keyMapFile.isHeader (  ) ? (KeyMapHeaderFile)keyMapFile : null );
    }
    
    /**
     * Accessor.
     * @return The keyMapFile associated with this object.
     */
    KeyMapFile getKeyMapFile ( ) { return keyMapFile; } 
    
    /**
     * A wrapper to same-named method in the parent object.
     * @return a <code>KeyMapBundle</code>
     * 
     */
    IDEKeyMapBundle getKeyMapBundle ( ) { return editorContents.getKeyMapBundle (  ); }
    
    /**
     * Adds a width listener to every column. Does nothing
     * if there are fewer than two columns.
     */
    void addColumnListeners ( ) {
      int cols = getTableColumnCount (  );
      if ( cols < 2 ) return;
      for ( int i = 0; i < cols; i++ ) {
        getTable (  ).getColumnModel (  ).getColumn ( i ).addPropertyChangeListener ( new ColumnWidthListener ( i , this ) );
      }
    }
    
    /**
     * @see net.rim.ide.TableContents#gainingFocus()
     */
    void gainingFocus ( ) { 
      grabFocus (  ); 
      restoreColumnWidths (  );
      restoreSelectedPoint (  );
      restoreSelectedCell (  );
    }
    
    void losingFocus ( ) { 
      super.losingFocus (  );
      saveSelectedCell (  ); 
    }

    /**
     * Sets each column's preferred width from the width stored in the IDE properties.
     *
     */
    void restoreColumnWidths ( ) {
      // Listeners are added on every call and never removed, so each restore adds one more
      // listener per column; they all write the same values, so the result is unchanged but the
      // work repeats.
      addColumnListeners ( );
      int size = getTableColumnCount ( );
      // The flag stops ColumnWidthListener from saving widths while they are being restored, so a
      // half-restored layout is never persisted.
      _isColumnWidthAdjusting = true;
      for ( int i = 0; i < size; i++ ) {
        TableColumn column = getColumn ( i );
        if ( column == null ) continue;
        String columnName = getTable (  ).getColumnName ( i );
        int width = _ide.getProperties(  ).getIntProperty ( _kmcName + "Column" + columnName );
        column.setPreferredWidth ( width );
        getTable ( ).doLayout (  );
        getTable (  ).repaint (  );
      }
      _isColumnWidthAdjusting = false;
    }
    
    void setFont ( Font f ) {
      if ( f == null ) return;
      super.setFont ( f  );
    }
    
    /**
     * No-op.
    */
    void saveSettings ( String name ) { }
    
    /**
    * Restores the selected cell and the scroll position.
    */
    void restoreSettings ( String name ) {
      restoreSelectedCell (  );
      restoreSelectedPoint (  );
    }
    
    /**
    * Accessor for an individual column, given an index.
    * @param i Index of the column to return.
    * @return If the Column exists, the <code>TableColumn</code> at the given index, otherwise, return <code>null</code>.
    */
    TableColumn getColumn ( int i ) {
      int count = getTableColumnCount ( );
      if ( i < 0 || i > count - 1 ) return null;
      return getTable (  ).getColumnModel (  ).getColumn ( i );
    }
    
    /**
     * Returns the number of TableColumns in our internal TableColumnModel.
     * @return the int count, or in other words, the number of TableColumns in our TableColumnModel.
     */
    int getTableColumnCount ( ) {
      return getTable (  ).getColumnModel (  ).getColumnCount (  );
    }

    /**
     * Sets the row and column as recorded in the {@link KeyMapEditorContents} class.
     */
    void restoreSelectedCell ( ) {
      int row = editorContents.getSelectedRow (  );
      int col = editorContents.getSelectedColumn (  );
      // An out-of-range stored cell is ignored rather than clamped, so restoring into a table that
      // has shrunk leaves the selection unchanged.
      if ( row < 0 || col < 0 ||row > getTable (  ).getRowCount (  ) - 1 ||  col > getTable (  ).getColumnCount (  ) - 1) return; 
      if ( col < 0 ) col = 0;
      _isRestoringCell = true;
      getTable ( ).clearSelection ( );
      getTable (  ).setRowSelectionInterval ( row , row );
      // Only the stored column is selected, so the selection is the single stored cell.
      getTable (  ).setColumnSelectionInterval ( col , col );
      _isRestoringCell = false;
    }
    
    /**
     * Stores the selected cell in the {@link KeyMapEditorContents}, so that it can
     * be restored later.
     */
    void saveSelectedCell ( ) {
      // Changing the selection in restoreSelectedCell fires selection events; without this guard,
      // those events would save the partly restored selection back over the stored one.
      if ( _isRestoringCell ) return;
      int col = getTable (  ).getSelectedColumn (  );
      int row  = getTable (  ).getSelectedRow (  );
      if ( row < 0 || col < 0 ) return;
      editorContents.setSelectedCell ( this , row, col );
    }
    
    /**
     * A wrapper method.
     * @return The header file associated with this object.
     */
    KeyMapHeaderFile getHeader ( ) { return getKeyMapBundle (  ).getHeader (  ); }   
    
    /*
    * Accessor for the parent editor.
    * @return a <code>KeyMapEditorContents</code>.
    */
    KeyMapEditorContents getKeyMapEditor ( ) { return editorContents; }

    /**
     * The {@link ChangeListener} interface method override.
     * @param e EventObject that triggers this.
     */
    public void stateChanged ( ChangeEvent e ) {
      if ( !( e.getSource (  ) instanceof JViewport ) ) return;
      JViewport vp = (JViewport)e.getSource (  );
      editorContents.setPointScrolledTo( vp.getViewPosition (  )  );
    }
    
    /**
     * Uses the value saved in the {@link KeyMapEditorContents#setPointScrolledTo(java.awt.Point)} to allow the 
     * ScrollPane to return to that position.
     */
    void restoreSelectedPoint ( ) {
      if ( editorContents.getPointScrolledTo (  ) != null ) getScrollPane ( ).getViewport ( ).setViewPosition ( editorContents.getPointScrolledTo (  ) );
    }
    
    /**
     * Calls {@link TableContents#convertViewToModelRow(int)} on the <code>row</code>. 
     * @param row The row to convert from view space to model space, as int. 
     * @return The row returned by TableContents#convertViewToModelRow(int).
     */
    int convertRow ( int row ) {
      return convertViewToModelRow ( row );
    }
    
    /**
     * Installs the table's default cell editor and cell renderer. The editor shows the
     * raw value of the cell and converts escaped text back to unicode; the renderer
     * colours the cells.
     */
    private void installCellEditorAndRenderer ( ) {
      if ( !keyMapFileExists (  ) ) return;
      JTextField textField = new JTextField (  );
      DefaultCellEditor charEditor = new DefaultCellEditor ( textField ) {
        public Object getCellEditorValue ( ) {
          String text = textField.getText (  );
          text = KeyMapUtil.escapedToUnicode ( text );
          return text;
        }
        public Component getTableCellEditorComponent ( JTable table, Object value, boolean isSelected, int row, int col ) {
            boolean editable = false;
            // Guards against re-entry: a checkout can open dialogs that ask for this editor again,
            // and without the flag the checkout would start a second time.
            if (!_checkOutInProgress) {
                _checkOutInProgress = true;
                editable = ensureKeyMapEditable(col);
                _checkOutInProgress = false;
            }

            // A null component makes the table fall back to not editing, so an uncheckoutable file
            // never opens an editor.
            if (!editable) {
                return null;
            }

          if ( col == KEY_COLUMN ) {
            KeyLine headerLine = ( KeyLine ) _data [convertRow ( row )][KEY_COLUMN];
            value = headerLine.getKeyCode ( false );
          } else {
            KeyCell kCell = ( KeyCell ) _data [convertRow ( row )][col];
            if ( kCell == null ) value = ""; else value = kCell.getValue ( false );
          }
          // The row passed on is converted to model space, while the other overrides receive view
          // rows; the text field does not use the row itself.
          return super.getTableCellEditorComponent ( table , value , isSelected , convertRow ( row ), col );
        }
        // Mouse edits need a double click. The key column can never be edited in place; it is
        // changed through doubleClick instead.
        public boolean isCellEditable ( EventObject eo ) {
          if ( eo instanceof MouseEvent) {
            MouseEvent me = ( MouseEvent ) eo;
            if(me.getClickCount(  ) < 2 )
              return false;
          }
          // commonKeyEvent clears _isValidKey for keys that must not start an edit. The flag is
          // reset here so that exactly one edit attempt is refused per rejected key.
          if ( !_isValidKey ) {
            _isValidKey = true;
            return false;
          }
          int row = getSelectedRow(  );
          int col = getTable (  ).getSelectedColumn (  );
          if ( row < 0 || col < 0) return false;
          if ( col == KEY_COLUMN ) return false;
          return true;
        }
      };
      getTable (  ).setDefaultEditor ( Object.class , charEditor );
      
      
      DefaultTableCellRenderer cellRenderer = new DefaultTableCellRenderer () {
        public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
          Component c = super.getTableCellRendererComponent ( table, value, isSelected, hasFocus, row, column );
          int modelRow = convertRow (row);
          // The stored selected row is converted in the same way, so highlighting follows the row
          // even after sorting.
          int selectedRow = convertRow ( editorContents.getSelectedRow ( ) );
            if ( modelRow == selectedRow ) {
              setBackground ( _ide.getResourceSelectionColor ( ) );
              c.setBackground ( _ide.getResourceSelectionColor ( ) );
            }
            else {
              // setBackground is applied to both the renderer and the returned component, so the
              // colour holds even if the superclass returns another component.
              setBackground ( KeyMapContents.this.getBackground ( modelRow , column ) );
              c.setBackground ( KeyMapContents.this.getBackground ( modelRow , column ) );
            }
            return c;
        }
      };
      getTable ( ).setDefaultRenderer ( Object.class , cellRenderer );
    }
    
    /**
    * Common handling of key events; decides whether the key may start editing a cell.
    * @param e KeyEvent that triggered this.
    */
    void commonKeyEvent ( KeyEvent e ) {
      
      // The flag is reset on every key event, so only the key that is being processed can veto
      // editing.
      _isValidKey = true;
      
      super.commonKeyEvent ( e );
      
      if ( !e.isConsumed (  ) ) {
        
        int keyCode = e.getKeyCode (  );
        int modifiers = e.getModifiers (  );
        
        if ( e.isActionKey ( ) ) {
          switch ( keyCode ){
            case KeyEvent.VK_LEFT : case KeyEvent.VK_UP  : case KeyEvent.VK_RIGHT: case KeyEvent.VK_DOWN : 
            // Arrow keys return with the flag still true, so the table keeps its normal
            // navigation.
            case KeyEvent.VK_KP_UP : case KeyEvent.VK_KP_DOWN : case KeyEvent.VK_KP_LEFT : case KeyEvent.VK_KP_RIGHT: return;
            default : _isValidKey = false;
          }
        } 
        else {
          // Ctrl and Alt combinations are treated as shortcuts rather than text input. Because the
          // switch below still runs, bare modifier keys are rejected as well.
          if ( ( modifiers & KeyEvent.CTRL_MASK ) != 0 ) _isValidKey = false;
          else if ( ( modifiers & KeyEvent.ALT_MASK )  != 0 ) _isValidKey = false;
          switch ( keyCode ){
            case KeyEvent.VK_UNDEFINED : case KeyEvent.VK_SHIFT : case KeyEvent.VK_CONTROL : case KeyEvent.VK_ALT : case KeyEvent.VK_ESCAPE : {
              _isValidKey = false;
              break;
            }
            default: break;
          }
        }
      }
    }
    
    /**
     * Triggers a checkout of the given file and updates the editor's title.
     * @param rFile The header or resource file to check out.
     * @return true if the file can be edited afterwards.
     */
    boolean triggerCheckout ( KeyMapFile rFile ) {
      KeyMapEditorContents.triggerCheckout ( rFile );
      editorContents.updateTitle ( );
      return rFile.canEdit ( );
    }

    /**
     * Gets the editable status of a file. 
     * @param rFile The ResourceFile specified by rFile. Either a header or resource file.
     * @return true if the file in question can be edited. false if not.
     */
    static boolean canEdit ( KeyMapFile rFile ) {
      if ( rFile == null ) return false;
      return rFile.canEdit ( );
    }
    
    /**
     * Sets up the <code>JPopupMenu</code> for this object's use, based on <code>JMenuItems</code>.
     * @param row The row in <code>_data</code>.
     * @param column The column in <code>_data</code>.
     * @return JPopupMenu containing specific <code>JMenuItems</code>, or <code>null</code> for an empty cell.
     * @throws IDEError if the popup cannot be created.
     */
    JPopupMenu popupMenu ( final int row, final int column  ) throws IDEError {
      if ( !keyMapFileExists (  ) ) return null;
      // row and column are model indexes into _data; a view index taken from a sorted table would
      // select the wrong line.
      final KeyLine headerLine = ( KeyLine ) _data [row][KEY_COLUMN];
      KeyCell myCell = null;
      if ( column != KEY_COLUMN ) myCell = ( KeyCell ) _data [row][column];
      final boolean isEmptyLine = myCell == null && column != KEY_COLUMN;
      // There is no menu for an empty status cell, so the cell-based actions below never run with
      // a null kCell.
      if ( isEmptyLine ) return null;
      final KeyCell kCell = myCell;
      Hashtable popupMap = new Hashtable (  );
      // create <String,PopupAction> pairs
      popupMap.put ( "PopupKeyMapDeleteRowFromAll" , new WindowContents.PopupAction (  ) { void perform (  ) throws IDEError { deleteItem ( headerLine, true  ); } } );
      popupMap.put ( "PopupKeyMapClearRow" , new WindowContents.PopupAction (  ) { void perform (  ) throws IDEError { deleteItem ( headerLine , false ); } } );
      popupMap.put ( "PopupKeyMapDeleteCellFromAll" , new WindowContents.PopupAction (  ) { void perform (  ) throws IDEError { deleteItem ( kCell, true ); } } );
      popupMap.put ( "PopupKeyMapDeleteCell" , new WindowContents.PopupAction (  ) { void perform (  ) throws IDEError { deleteItem ( kCell , false ); } } );
      popupMap.put ( "PopupKeyMapDeleteColumnFromAll" , new WindowContents.PopupAction (  ) { void perform (  ) throws IDEError { deleteItem ( kCell.getStatus ( ) , true ); } } );
      popupMap.put ( "PopupKeyMapClearColumn" , new WindowContents.PopupAction (  ) { void perform (  ) throws IDEError { deleteItem ( kCell.getStatus ( ) , false  ); } } );
      popupMap.put ( "PopupKeyMapCopyValue" , new WindowContents.PopupAction (  ) { void perform (  ) throws IDEError { copy (  ); } } );
      popupMap.put ( "PopupKeyMapCopyRow" , new WindowContents.PopupAction (  ) { void perform (  ) throws IDEError { copyRow (  ); } } );
      popupMap.put ( "PopupKeyMapCopyCol" , new WindowContents.PopupAction (  ) { void perform (  ) throws IDEError { copyColumn (  ); } } );
      popupMap.put ( "PopupKeyMapPasteValue" , new WindowContents.PopupAction (  ) { void perform (  ) throws IDEError { paste (  ); } } );
      popupMap.put ( "PopupKeyMapPasteRow" , new WindowContents.PopupAction (  ) { void perform (  ) throws IDEError { pasteRow (  ); } } );
      popupMap.put ( "PopupKeyMapPasteCol" , new WindowContents.PopupAction (  ) { void perform (  ) throws IDEError { pasteColumn (  ); } } );
      popupMap.put ( "PopupKeyMapCopyAllCells" , new WindowContents.PopupAction (  ) { void perform (  ) throws IDEError { copyAll (  ); } } );
      popupMap.put ( "PopupKeyMapPasteAllCells" , new WindowContents.PopupAction (  ) { void perform (  ) throws IDEError { pasteAll (  ); } } );
      Hashtable menuParms = new Hashtable (  );
      // Each entry in menuParms hides or disables that menu item. The key column cannot use cell
      // or column actions.
      if ( column == KEY_COLUMN ) {
        menuParms.put ( "PopupKeyMapDeleteCell", "" );
        menuParms.put ( "PopupKeyMapDeleteCellFromAll", "" );
        menuParms.put ( "PopupKeyMapDeleteColumnFromAll", "" );
        menuParms.put ( "PopupKeyMapClearColumn", "" );
        menuParms.put ( "PopupKeyMapCopyValue", "" );
        menuParms.put ( "PopupKeyMapCopyCol" , "" );
        menuParms.put ( "PopupKeyMapCopyAllCells", "" );
        menuParms.put ( "PopupKeyMapPasteValue", "" );
        menuParms.put ( "PopupKeyMapPasteCol" , "" );
        menuParms.put ( "PopupKeyMapPasteAllCells", "" );
      }
      // Only a Hashtable on the internal clipboard can be pasted as row, column or all; a single
      // KeyCell allows only a value paste.
      boolean isCopyAll = ( editorContents.getFromClipboard (  ) instanceof Hashtable );
      // An empty system clipboard turns off value paste. Both checks read clipboards, so pasting
      // depends on both being kept in step.
      if ( _ide.getClipboardText (  ).length (  ) == 0 ) {
        menuParms.put ( "PopupKeyMapPasteValue", "" );
      }
      if ( !isCopyAll ) {
        menuParms.put ( "PopupKeyMapPasteAllCells", "" );
        menuParms.put ( "PopupKeyMapPasteRow" , "" );
        menuParms.put ( "PopupKeyMapPasteCol" , "" );
      }
      else {
        menuParms.put ( "PopupKeyMapPasteValue", "" );
        Hashtable ht = (Hashtable)editorContents.getFromClipboard ( );
        Object type = ht.get ( KeyMapContents.COPY_FLAG );
        if ( type == null ) {
          menuParms.put ( "PopupKeyMapPasteAllCells", "" );
          menuParms.put ( "PopupKeyMapPasteRow" , "" );
          menuParms.put ( "PopupKeyMapPasteCol" , "" );
        }
        else {
          // The COPY_FLAG entry leaves exactly one bulk-paste item that matches how the data was
          // copied.
          if ( !type.equals ( KeyMapContents.CELLS_COPY)) {
            menuParms.put ( "PopupKeyMapPasteAllCells", "" );
          }
          if ( !type.equals ( KeyMapContents.ROW_COPY) ) {
            menuParms.put ( "PopupKeyMapPasteRow" , "" );
          }
          if ( !type.equals ( KeyMapContents.COLUMN_COPY) ) {
            menuParms.put ( "PopupKeyMapPasteCol" , "" );
          }
        }
      }
       
      // Header files have no status columns, so column, row and bulk clipboard actions are removed
      // no matter what was chosen above.
      if ( keyMapFile != null && keyMapFile.isHeader (  ) ) {
        menuParms.put ( "PopupResourceDeleteRowFromAll" , "" );
        menuParms.put ( "PopupResourceDeleteCellFromAll" , "" );
        menuParms.put ( "PopupKeyMapDeleteColumnFromAll", "" );
        menuParms.put ( "PopupKeyMapClearColumn", "" );
        menuParms.put ( "PopupKeyMapPasteAllCells", "" );
        menuParms.put ( "PopupKeyMapPasteRow" , "" );
        menuParms.put ( "PopupKeyMapPasteCol" , "" );
        menuParms.put ( "PopupKeyMapCopyAllCells", "" );
        menuParms.put ( "PopupKeyMapCopyRow" , "" );
        menuParms.put ( "PopupKeyMapCopyCol" , "" );
      }
      return _ide.getMenu ( ).createPopup ( "KeyMap" , popupMap , menuParms );
    }
    
    /**
     * Deletes a KeyLine from all the files in the bundle, or clears it in this file only.
     * @param kLine the KeyLine to delete.
     * @param deleteFromAll whether to delete from all files or only clear it in this file.
     */
    void deleteItem ( KeyLine kLine, boolean deleteFromAll ) {
      if ( !keyMapFileExists (  ) ) return;
      if ( kLine == null && !keyMapFile.isHeader (  ) ) return;
      // In a header file every delete removes the row from the whole bundle, without asking for
      // confirmation.
      if ( keyMapFile.isHeader (  ) ) {
        getKeyMapBundle (  ).deleteRowFromAll( kLine.getKeyCode (  ) );
        editorContents.update (  );
      } else if ( deleteFromAll ){
        if ( _ide.confirm ( "KeyMapEditorPopupConfirmDeleteKeyCodeAll" , kLine.getKeyCode (  ) ) ) {
          // The index is taken before the bundle changes, so the view row removed matches the line
          // that was deleted.
          int idx = getIndexOf( kLine );
          getKeyMapBundle (  ).deleteRowFromAll( kLine.getKeyCode (  ) );
          removeRowButDoNotSort ( idx );
          editorContents.update (  );
        }
      } else {
        if ( _ide.confirm ( "KeyMapEditorPopupConfirmDeleteKeyCode" , kLine.getKeyCode (  ) ) ) { 
          // A checkout is attempted first; if the file is still not editable afterwards, nothing
          // is changed.
          triggerCheckout ( getKeyMapResourceFile ( ) );
          if ( !canEdit( getKeyMapResourceFile ( ) ) ) return;
          getKeyMapResourceFile ( ).clearKeyLine ( kLine.getKeyCode (  ) );
          getKeyMapResourceFile ( ).setChanged ( true );
          update (  );
        }
      }
    }
    
    /**
     * Deletes an entire column (ie, a <em>status</em>).
     * @param status The status (column name) to remove.
     * @param deleteFromAll true or false, remove just that column or do it throughout the bundle, respectively.
     */
    void deleteItem ( String status, boolean deleteFromAll ) {
      if ( !keyMapFileExists (  ) ) return;
      if ( status == null ) return;
      // Only statuses that are in the bundle can be deleted; an unknown status is silently
      // ignored.
      if( !editorContents.getKeyMapBundle (  ).getAllStatuses (  ).contains(status) ) return;
      if ( deleteFromAll ) {
        if ( _ide.confirm ("KeyMapEditorPopupConfirmDeleteColumnAll" , status) ) {
          getKeyMapBundle (  ).deleteColumnFromAll( status );
          editorContents.update (  );
        }
      } else {
        if ( _ide.confirm ("KeyMapEditorPopupConfirmDeleteKeyCode" , status ) ) {
          triggerCheckout ( getKeyMapResourceFile ( ) );
          if ( !canEdit( getKeyMapResourceFile ( ) ) ) return;
          getKeyMapResourceFile ( ).removeStatus( status );
          getKeyMapResourceFile ( ).setChanged ( true );
          update (  );
        }
      }
    }
    
    /**
     * Deletes a cell's value.
     * @param kCell the cell to delete.
     * @param deleteFromAll delete from all files in the bundle.
     */
    void deleteItem ( KeyCell kCell, boolean deleteFromAll ) {
      if ( !keyMapFileExists (  ) ) return;
      if ( kCell == null ) return;
      // Cells that carry an error cannot be deleted; the user gets an error message instead.
      if ( kCell.getError (  ) != null ) {
        _ide.error( "KeyMapEditorPopupNoDeleteErrorLines" );
      } else if ( deleteFromAll ) {
          if ( _ide.confirm("KeyMapEditorPopupConfirmDeleteCellAll", kCell.getKey ( ) ) ) {
              int rowIdx = getRowIndexOf ( kCell );
              int colIdx = getColIndexOf ( kCell );
              getKeyMapBundle (  ).deleteCellFromAll ( kCell.getKey ( ) );
              editorContents.update (  );
          }
      } else { // just clear the cell from the file.
        // The cell is cleared only when this file has its own value for it; values inherited from
        // elsewhere are left alone.
        if ( getKeyMapResourceFile ( ).containsKey ( kCell.getKey ( ) ) ) {
          if ( _ide.confirm( "KeyMapEditorPopupConfirmDeleteCell", kCell.getKey (  ) )) {
            triggerCheckout (getKeyMapResourceFile (  ));
            if (!canEdit( getKeyMapResourceFile (  ) ) ) return;
            getKeyMapResourceFile ( ).removeKeyCell( kCell.getKey (  ) );
            getKeyMapResourceFile ( ).setChanged( true );
            update (  );
          }
        } else {
          return;
        }
      }
    }
    
    /**
     * Gets the row index of a KeyLine in the {@link #_data} array.
     * @param kLine the KeyLine to search for.
     * @return the index of the row, or -1 if not found
     */
    int getIndexOf ( KeyLine kLine ) {
      if ( kLine == null ) return -1;
      for ( int i = 0; i < _data.length; i++ ) {
        if ( _data[i][0].equals ( kLine ) ) return i;
      }
      return -1;
    }
    
    /**
     * Gets the row index of a KeyCell's KeyLine in the {@link #_data} array.
     * @param kCell the KeyCell to search for.
     * @return the index of the row, or -1 if not found
     */
    int getRowIndexOf ( KeyCell kCell ) {
      if ( kCell == null ) return -1;
      for ( int i = 0; i < _data.length; i++ ) {
        if ( _data[i][0].equals ( kCell.getKeyLine ( ) ) ) return i;
      }
      return -1;
    }
    
    /**
     * Gets the column index of a KeyCell
     * @param kCell the KeyCell to search for.
     * @return the index of the column, or -1 if not found
     */
    int getColIndexOf ( KeyCell kCell ) {
      if ( kCell == null ) return -1;
      int row = getRowIndexOf ( kCell );
      if ( row == -1 ) return -1;
      for ( int i = 1; i < _data[row].length; i++ ) {
        if ( _data[row][i].equals ( kCell ) ) return i;
      }
      return -1;
    }
    
    /**
     * @see net.rim.ide.TableContents#getToolTip(int, int)
     */
    String getToolTip ( int row, int col ) {
      if ( row < 0 || row > getRowCount ( ) - 1  ) return "";
      if ( keyMapFile.isHeader (  ) ) {
        // In a header file the key column holds plain String key codes, not KeyLine objects.
        String keyCode = (String)_data [row][KEY_COLUMN];
        String idStr = "";
        int idInt = getKeyMapBundle ( ).getKeyCodeId ( keyCode );
        // A missing id shows as "null"; otherwise the id is shown in hex, so id 255 displays as
        // "0xff".
        if ( idInt == -1 ) idStr = "null"; else idStr  = "0x" + Integer.toHexString ( idInt );
        return keyCode + " (" + idStr + ")";
      } else {
        if ( col == KEY_COLUMN ) {
          KeyLine headerLine = ( KeyLine ) _data [row][KEY_COLUMN];
          String keyCode = headerLine.getKeyCode (  );
          String idStr = "";
          int idInt = getKeyMapBundle ( ).getKeyCodeId ( keyCode );
          if ( idInt == -1 ) idStr = "null"; else idStr  = "0x" + Integer.toHexString ( idInt );
          return keyCode + " (" + idStr + ")";
        }
        KeyCell keyCell = (KeyCell)_data[row][col];
        return keyCell.getValue ( false );
      }
    }
    
    /**
     * Convenience method to determine whether we want single mouse clicks to cause Cell editing.
     * @param i KeyEvent button that triggers this.
     * @return True or False, whether we want single mouse clicks to cause Cell editing. (Hint, we don't).
     */
    boolean wantSingleClickToEdit ( int i ) { return false; }
    
    /**
     * Opens the dialog to change the row when the key code column is double-clicked.
     * @param row The row that was double-clicked.
     * @throws IDEError if the dialog fails.
     */
    void doubleClick ( int row ) throws IDEError {
      int col = getSelectedColumn ( );
      if ( col == KEY_COLUMN ) {
        NewKeyMapItemDialog panel = new NewKeyMapItemDialog ( _ide, "ChangeRow", this, getKeyMapBundle ( ) );
        panel.setFont( getTable (  ).getFont (  ) );
        panel.show (  );
        getTable ( ).editingCanceled ( new ChangeEvent ( getTable ( ) ) );
      }
    }

    /**
     * @return The number of columns in this particular object, or 0 if the key map file no longer exists.
     */
    int getColumnCount ( ) { 
      if ( !keyMapFileExists (  ) ) return 0;
      // A header file always shows just the key code column, even though updateContents may have
      // filled more.
      if ( keyMapFile.isHeader (  ) ) return 1;
      // Non-header width comes from the first row, which is the key column plus one column per
      // shown status.
      return _data[0].length; 
    }
    
    /**
     * RowCount
     * @return The number of rows in this particular object, or 0 if the key map file no longer exists.
     */
    int getRowCount ( ) {
      if ( !keyMapFileExists (  ) ) return 0;
      return _data.length; 
    }
    
    /**
     *
     * Column Name Accessor. Symbol group columns are named by their group number.
     * @param col The int that is the index of this column, in _data space. 
     * @return The printable column name.
     */
    String getColumnName ( int col ) {
      if ( col == KEY_COLUMN ) return Resources.get ( "KeyMapContentsTitleHeader" );
      // The name is read from row 0, so every column is assumed to hold a KeyCell for its status
      // in the first row.
      KeyCell kc = (KeyCell)_data [0][col];
      String result = kc.getStatus (  );
      if(result.startsWith ( SYMBOL_STATUS_PREFIX ) ) {
          int lastDelimiterIndex = result.lastIndexOf ( '_' );
          // A symbol status such as "SYMBOL_GROUP_12" is shown as "12". The text after the last
          // '_' must parse as an int, otherwise NumberFormatException is thrown.
          int groupNumber = Integer.parseInt(result.substring ( lastDelimiterIndex+1 ));  
              result = String.valueOf(groupNumber);
      }
      return result; 
    }
    
    /**
     * Value Accessor to the _data array.
     * @param row The row to get data from.
     * @param col The column to get data from.
     * @return The data stored at (row, col) in display form, "" if there is none, or <code>null</code> if the key map file no longer exists.
     */
    Object getValueAt ( int row, int col ) {
      if ( !keyMapFileExists (  ) ) return null;
      
      if ( col == KEY_COLUMN ) {
        // could be a getKeyCode or a getData (from the header)
        if (  getKeyMapFile (  ).isHeader (  ) ) {
          if ( getKeyMapBundle (  ) == null ) {
            return "";
          }
          // Header rows are read straight from the bundle's key code list, not from _data, so they
          // come out in the bundle's order.
          Object val = getKeyMapBundle (  ).getAllKeyCodes (  ).elementAt ( row );
          if ( val == null ) {
            return "";
          }
          return val;
        } else {
          KeyLine kLine = getKeyLine ( row );
          if ( kLine == null ) return "";
          return kLine.getKeyCode (  );
        }
        
      } else {
        KeyCell kCell = getKeyCell ( row, col );
        if ( kCell == null ) return "";
        // Control characters are replaced with readable names for display: a value of " \t" shows
        // as "'SPACE''TAB'". Newline is the exception and shows as the two-character escape "\n".
        String value = kCell.getValue ( ); // for display and edit purposes.
        StringBuffer sb = new StringBuffer( );
        for ( int i = 0; i < value.length ( ); i++ ) {
          char c = value.charAt ( i );
          sb.append ( getCharacter ( c ) );
        }
        return sb.toString ( );
      }
    }
    
    /**
     * Helper method for getting character values.
     * @param c the char to be converted.
     * @return the display form of the char.
     */
    String getCharacter ( char c ) {
      switch ( c ) {
        case SPACE: return "\'SPACE\'";
        case DELETE: return "\'DELETE\'";
        case BACKSPACE: return "\'BACKSPACE\'";
        case ESCAPE: return "\'ESCAPE\'";
        case NEWLINE: return "\\n";
        case TAB: return "\'TAB\'";
        case RETURN: return "\'RETURN\'";
        case FORM_FEED: return "\'FORM_FEED\'";
        case BLANK: return "\'BLANK\'";
        default: return String.valueOf ( c );
      }
    }
    
    /**
     * Accesses the contents of a particular row
     * @param row The row to access.
     * @return KeyLine at <code>row</code> if <code>row</code> is valid, or <code>null</code> if not. 
     */
    KeyLine getKeyLine ( int row ) {
      if ( row < 0 || row > getRowCount ( ) - 1 ) return null;
      return ( KeyLine ) _data [row][KEY_COLUMN]; 
    }
    
    /**
     * Accesses the contents of a particular cell
     * @param row The row to access.
     * @param col The column to access.
     * @return KeyCell at <code>row, col</code> if both are valid, or <code>null</code> if not. 
     */
    KeyCell getKeyCell ( int row, int col ) {
      if ( row < 0 || row > getRowCount ( ) - 1 || col < 0 || col > getColumnCount ( ) - 1 ) return null;
      return (KeyCell)_data [row][col];
    }
  
    /**
     * {@inheritDoc}
     */
    boolean allowsDelayedUpdates ( ) { return false; }
    
    private static Vector filterStatuses(Vector statuses, boolean showSymbols) {
        Vector result = new Vector(statuses.size());
        // Symbol and ordinary statuses are never shown together: showSymbols picks exactly one of
        // the two groups.
        for (int i=0; i < statuses.size(); i++) {
            String status = (String) statuses.elementAt ( i );
            if (showSymbols && status.startsWith(SYMBOL_STATUS_PREFIX)) {
                result.add(status);
            }
            else if (!showSymbols && !status.startsWith(SYMBOL_STATUS_PREFIX)) {
                result.add(status);
            }
        }
        
        return result;
    }
    
    /** Use the KeyLines and KeyCells to fill the <code>_data</code> array.
     * 
     */
    void updateContents ( ) {
      if ( !keyMapFileExists (  ) ) return;
      editorContents.updateTitle ( );
      Vector keyCodes = editorContents.getKeyMapBundle (  ).getAllKeyCodes (  );
      Vector statusesTemp = editorContents.getKeyMapBundle (  ).getAllStatuses (  );
      Vector statuses = filterStatuses(statusesTemp, showSymbols);
      
      int rows = keyCodes.size (  );
      // With no key codes the table keeps one null cell instead of zero rows. Code that reads
      // _data[0] (getColumnCount, getColumnName) depends on there always being a first row.
      if ( rows == 0 ) _data = new Object [1][1];
      else {
        int cols = statuses.size ( ) + 1;
        // The array is reused when its shape matches, so stale objects are overwritten cell by
        // cell rather than reallocated.
        if (_data.length != rows ||_data[0].length != cols ) _data = new Object [rows][cols];
        // Columns are filled in order from outer to inner, so every row's KeyLine in column 0
        // exists before later columns call setCell on it.
        for ( int atCol = 0; atCol < cols; atCol++ ) {
          for ( int atRow = 0; atRow < rows; atRow++ ) {
            if ( atCol == KEY_COLUMN ) {
              if ( keyMapFile.isHeader (  ) ) {
                _data[atRow][atCol] = keyCodes.elementAt ( atRow );
              } else {
                KeyLine kl = getKeyMapResourceFile ( ).getKeyLine ( (String)keyCodes.elementAt ( atRow ) );
                // Missing KeyLines and cells are created in the resource file itself. Displaying a
                // file therefore also adds empty entries for every key code and status in the
                // bundle.
                if ( kl == null ) getKeyMapResourceFile ( ).addKeyLine ( (String)keyCodes.elementAt ( atRow ) );
                _data[atRow][atCol] = getKeyMapResourceFile ( ).getKeyLine ( (String)keyCodes.elementAt ( atRow ) );
              }
            } else {
              if ( !keyMapFile.isHeader (  ) ) {
                KeyCell newCell = getKeyMapResourceFile ( ).getCell ( (String)keyCodes.elementAt(atRow), (String)statuses.elementAt(atCol - 1) );
                // Empty cells are created through the KeyLine under the status name, and then read
                // back from the file. This read-back relies on setCell registering the cell with
                // the file.
                if ( newCell == null ) ((KeyLine)_data[atRow][KEY_COLUMN]).setCell ( (String)statuses.elementAt(atCol - 1), "" );
                _data[atRow][atCol] = getKeyMapResourceFile ( ).getCell ( (String)keyCodes.elementAt(atRow), (String)statuses.elementAt(atCol - 1) ); 
              }
            }

          }
        }
      }
      // This condition holds whenever the table has at least one sorted row or the sort count
      // differs from the data length, so the table is resized on almost every update.
      if ( sortedRows ( ) > 0 || sortedRows ( ) < _data.length ) {
        resizeSortableTableButDoNotSort ( _data.length ); 
      }
      // The structure is announced before sortTable so that the sorter sees the new column layout;
      // sortTable then fires its own structure and data events.
      if( doSort ( ) ){
        _model.fireTableStructureChanged ( );
        sortTable ( KEY_COLUMN );
      } 
      // Both events fire again after sorting, because the data array may have been rebuilt even
      // when no sort took place.
      _model.fireTableDataChanged ( );
      _model.fireTableStructureChanged ( );
      Font font = _ide.getProperties ( ).getFontProperty ( "ResourceEditor"  );
      if ( font == null ) {
        font = _ide.getDefaultFont ( "ResourceEditor" );
      }
      setFont ( font );
      refresh ( );
    }

    
    boolean resizeSortableTableButDoNotSort ( int rows ) {
      if ( super.resizeSortableTableButDoNotSort (  rows ) ) {
        canSort ( false );
        return true;
      }
      return false;
    }
    
    /**
     * @see net.rim.ide.TableContents#doSort()
     * Asks the parent editor whether to sort.
     */
    boolean doSort ( ) {
      return editorContents.doSort ( );
    }
    
    /**
     * Passes the flag on to the parent editor's canSort() function.
     */
    void canSort ( boolean flag ) {
      editorContents.canSort ( flag );
    }

    /**
     * Cells are editable only if the bundle has at least one key code.
     *
     * @param row the row of the cell
     * @param col the column of the cell
     * @return true if the cell can be edited
     */
    boolean isCellEditable ( int row, int col ) {
        if ( getKeyMapBundle ( ).getAllKeyCodes ( ).size ( ) == 0 ) return false;
        return true;
    }
    
    /**
    * Starts editing the given cell later on the Swing thread and restores the selection.
    */
    private void scheduleCellEdit ( final int row, final int col ) {
      if ( row < 0 || col < 0 ) return;
        // Editing is started later so that selection and focus changes already queued run first
        // and cannot cancel the edit.
        SwingUtilities.invokeLater ( new Runnable() {
            public void run () {
                getTable (  ).editCellAt ( row , col  );
                getTable (  ).getEditingRow (  );
                getTable (  ).getEditingColumn (  );
                saveSettings ( _kmcName );
                restoreSelectedPoint (  );
                restoreSelectedCell (  );
                getTable ( ).setRowSelectionInterval ( row, row );
            }
        } );
    }
    
    /**
     * Set the value in the actual file.
     * @param passedInValue The passed in value to set this position to.
     * @param row The row from _data.
     * @param col The column from _data.
     */
    void setValueAt ( Object passedInValue, int row, int col ) {
      if ( !keyMapFileExists (  ) ) return;
      if ( passedInValue == null ) return;
      if ( !( passedInValue instanceof String ) ) return;
      Object val =  getValueAt ( row, col );
      // Editing a value to the same display text does nothing. Values are compared in the display
      // form that getValueAt produces, such as 'SPACE'.
      if ( passedInValue.equals ( val ) ) return;
      KeyLine headerLine = null;
      if ( !keyMapFile.isHeader (  ) ) headerLine = (KeyLine)_data[row][KEY_COLUMN];
      if ( col == KEY_COLUMN ) {
        String sValue = passedInValue.toString (  );
        // Checks for a key-column rename are made in this order: duplicate, bad characters,
        // reserved word, then empty. An empty name is checked last but passes the character and
        // keyword checks, so it reaches the delete branch.
        if ( getKeyMapBundle (  ).containsKeyCode ( sValue ) ) {
          _ide.error( "KeyMapEditorKeyAlreadyExistsError" );
          return;
        } else if ( containsInvalidChars ( sValue ) ) {
          _ide.error( "KeyMapEditorKeyContainsForbiddenError" );
          return;
        } else if ( isReservedWord ( sValue ) ) {
          _ide.error( "KeyMapEditorKeyContainsReservedError" );
          return;
        } else if ( "".equals ( sValue ) ) {
          // Clearing the key code deletes the row from every file. In a header file there is no
          // KeyLine, so the row is deleted by its current key code.
          if ( headerLine == null ) {
            getKeyMapBundle (  ).deleteRowFromAll ( val.toString (  ) );
            editorContents.update (  );
          } else {
            deleteItem ( headerLine, true );
          }
          return;
        } else {
          // A rename returns without an editor update, unlike cell edits, which refresh through
          // editorContents.update.
          getKeyMapBundle (  ).renameRowInAll ( val.toString (  ), sValue );
          return;
        }
      }
      KeyCell kCell = (KeyCell)_data [row][col];
      if ( kCell == null ) {
        // getColumnName returns only the group number for symbol columns, so a cell created here
        // is keyed by that number, not by the full SYMBOL_GROUP_ status.
        headerLine.setCell ( getColumnName ( col ), "" );
        kCell = headerLine.getCell ( getColumnName ( col )  );
      }
      String uniValue = KeyMapUtil.escapedToUnicode ( passedInValue.toString (  ) );
      getKeyMapBundle (  ).setCell ( kCell.getKey (  ), uniValue, getKeyMapResourceFile (  ) );    
      // A successful set clears any earlier error on the cell so that it no longer shows as an
      // error line.
      if ( kCell != null && kCell.getValue (  ) != null ) kCell.setError ( null );
      try {
        editorContents.checkIfStale ( );
        editorContents.update (  );
      } catch ( IDEError e ) {
        _ide.error ( e );
      }
    }
    
    
    /**
    * Adds a new column name.
        *
    * @param status the status (column name) to add
    */
    void addNewColumn ( String status ) {
        if ( !validateKey ( status, false ) ) return;
      getKeyMapBundle ( ).addColumnInAll ( status );
      finishAdd ( );
    }
    
    /**
     * Add a column with explicit id and addToDefault setting.
     * @param status
     * @param id
     * @param addToDefault
     */
    void addNewColumn (String status, int id, boolean addToDefault ) {
        if ( !validateKey ( status, false ) ) return;
      getKeyMapBundle ( ).addColumnInAll ( status, id, addToDefault );
      finishAdd ( );
    }
    
    /**
    * Adds a new row.
    *
    * @param keyCode the key code of the new row
    */
    void addNewRow ( String keyCode ) {
        if ( !validateKey ( keyCode, false ) ) return;
      getKeyMapBundle ( ).addRowInAll ( keyCode );
      finishAdd ( );
    }
    
    /**
     * Adds a row with explicit id and addToDefault setting.
     * @param keyCode
     * @param id
     * @param addToDefault
     */
    void addNewRow ( String keyCode, int id, boolean addToDefault ) {
        if ( !validateKey ( keyCode, false ) ) return;
      getKeyMapBundle ( ).addRowInAll ( keyCode, id, addToDefault );
      finishAdd ( );
    }
    
    /**
     * Renames a row
     * @param oldKeyCode
     * @param keyCode
     */
    void renameRow ( String oldKeyCode, String keyCode ) {
        if ( !validateKey ( keyCode, false ) ) return;
        try {
      getKeyMapBundle ( ).renameRowInAll ( oldKeyCode, keyCode );
        } catch (Exception e) {
            _ide.errorDialog ( e.toString(  ) );
        }
      finishAdd ( );
    }
    
    /**
     * renames a row with explicit id and addToDefault setting.
     * @param oldKeyCode
     * @param keyCode
     * @param id
     * @param addToDefault
     */
    void renameRow ( String oldKeyCode, String keyCode, int id, boolean addToDefault ) {
        if ( !validateKey ( keyCode, false ) ) return;
        getKeyMapBundle ( ).renameRowInAll ( oldKeyCode, keyCode, id, addToDefault );
        finishAdd ( );
    }
    
    void finishAdd ( ) {
        try {
            editorContents.checkIfStale ( );
            editorContents.update (  );
        } catch ( IDEError e ) {
            _ide.error ( e );
        }
    }
    
    /**
     * Checks validity of the chosen key
     * @param key
     * @param checkInHeader     whether to also check that the header does not contain the key yet
     * @return true or false
     */
    boolean validateKey ( String key, boolean checkInHeader ) {
        // An empty key is reported before the other checks. A null key throws here, because
        // nothing guards against it.
        if ( key.length ( ) == 0 ) { // can't add blank keycode
            _ide.error ("KeyMapEditorEditLineBlankError");
            return false;
        }
        else if ( containsInvalidChars ( key ) ){
            _ide.error ("KeyMapEditorKeyContainsForbiddenError");
            return false;
        }
        else if ( isReservedWord ( key ) ) {
            _ide.error ( "KeyMapEditorKeyContainsReservedError" );
            return false;
        }
        else if ( checkInHeader && getHeader ( ).containsKey ( key ) ) {
            _ide.error ("KeyMapEditorKeyAlreadyExistsError"); // cant add duplicate keycodes
            return false;
        }
        return true;
    }
    
    /** Called from validateKey()
     * Checks if typed keyCode contains invalid characters (ie anything that is not isLetter(), isDigit() and '_'),
     * or starts with a digit.
     * @param test
     * @return true or false depending on validity of String
     */
    private static boolean containsInvalidChars ( String test ) {
        // Characters are checked after escaping, so any non-ASCII letter that gets escaped turns
        // into a backslash form and is rejected.
        String escaped = KeyMapUtil.unicodeToEscaped(test);
        int len = escaped.length(  );
        for ( int i=0; i<len; i++ ) {
          char c = escaped.charAt(i);
          // A leading digit is rejected, so names like "9abc" fail while "abc9" passes.
          if ( i == 0 && Character.isDigit(c) ) return true;
          if ( !Character.isLetter(c) && !Character.isDigit(c) && c != '_' ) return true;
        }
        return false;
    }
    
    /**
     * Checks if typed key is a reserved keyword or not.
     * @param test
     * @return true or false, depending on whether the string was a reserved keyword of the language
     */
    private static boolean isReservedWord ( String test ) {
      // Matching is exact and case-sensitive: "Int" is accepted, "int" is rejected.
      for ( int i=0; i<keywords.length; i++ ) {
        if ( test.equals ( keywords[i] ) ) return true;
      }
      return false;
    }
    
    /**
     * Helper function to determine if this is in the header table.
     * @param value
     * @return true if the header contains the key
     */
    private boolean headerContainsKey ( String value ) { return getHeader (  ).containsKey ( value ); }

    
    /**
    * Determines the background colour of a cell: the selection colour for the selected row,
    * the key code colour for the key code column, the unused colour for keys the bundle does not use,
    * and otherwise the empty or should-exist colours depending on this file and its parents.
    *
    * @param row
    * @param col
    * @return the background colour of the cell
    */
    Color getBackground ( int row , int col ) {
      if ( !keyMapFileExists (  ) || keyMapFile.isHeader (  ) ) return getTable (  ).getBackground (  );
      KeyLine headerLine = ( KeyLine ) _data [row][KEY_COLUMN];
      KeyCell kCell = null;
      if ( col != KEY_COLUMN ) kCell = ( KeyCell ) _data [row][col];
      // if the rows are currently selected
      if ( row == getSelectedRow ( ) ) return _ide.getResourceSelectionColor (  );
      // if it's the keyCode column, sorted or not
      if ( col == KEY_COLUMN ) return _ide.getColorKeyMapKeyCode (  );
      
      // Get the keycode/status below the header.
      String key = null;
      // The key column returned above, so kCell belongs to a status column here; a null cell in
      // _data would throw at this point.
      key =  kCell.getKey( true );
    
      // If the bundle doesn't have that key.
      if ( !editorContents.getKeyMapBundle (  ).usesKey ( key ) ) return _ide.getColorKeyMapUnused (  );
    
      // If this RFile has that key.
      if ( getKeyMapResourceFile ( ).validate ( key ) ) {
        return validateCellExists ( row , col );
      }
      if ( getKeyMapResourceFile ( ).isRoot (  ) ) return _ide.getResourceShouldExistColor (  );
    
    // Parents.
    Vector p = getKeyMapResourceFile ( ).getParentKeyMaps (  );
    for ( int pcount = 0; pcount < p.size ( ); pcount++ ) {
      KeyMapResourceFile kmrFile = (KeyMapResourceFile)p.elementAt (pcount );
      if ( kmrFile.validate ( key ) ) return validateCellExists ( row , col );
    }

    return _ide.getResourceShouldExistColor (  );
    
    }
    
    /**
     * Returns the table background if the cell has a value, else the empty colour.
     * @param row
     * @param col
     * @return the background colour of the cell
     */
    Color validateCellExists ( int row, int col ) {
        // col <= 0 excludes the key column, which never counts as an empty cell.
        if ( row < 0 || row > getRowCount ( ) - 1 || col <= 0 || col > getColumnCount ( )-1 ) return getTable (  ).getBackground ( );
        KeyCell kCell = (KeyCell)_data [row][col];
        // A cell with no value, or an empty value, gets the empty colour; any other value keeps
        // the normal table background.
        if ( kCell == null || kCell.getValue (  ).equals ( "" ) ) {
            return _ide.getResourceEmptyColor ( );
        }
      return getTable (  ).getBackground ( );
    }
    
    boolean containsKeyCell ( KeyCell kCell, KeyMapResourceFile kmrFile ) {
      return kmrFile.containsValueForKey ( kCell.getKey (  ) );
    } 
    
    /**
     * Closes the parent editor.
     */
    void close ( ) {
      if ( editorContents != null ) editorContents.close ( );
    }
    
    /**
     * returns whether the associated keyMap still exists; closes the editor if not.
     * @return True or false.
     */
    boolean keyMapFileExists ( ) {
      // Every caller uses this as its entry check; a false result closes the whole editor as a
      // side effect, not only this table.
      if ( keyMapFile != null && getHeader ( ) != null ) return true;
      close (  );
      return false;
    }
    
    /**
     * Restores the scroll position and selection and repaints the table.
     */
    void refresh ( ) {
        if ( !keyMapFileExists (  ) ) return;
      restoreSelectedPoint (  );
      restoreSelectedCell (  );
      addColumnListeners (  );
      getTable (  ).repaint (  );
    }
    
    int _dropRow, _dropCol;
        
    /**
     * Drag and Drop functionality.
     * @see net.rim.ide.WindowContents#itemDropped(String)
     */
    void itemDropped ( final String s ) {
      // The drop position is read when the task runs, not when the drop happens, so a later
      // canDropAt would change the target.
      SwingUtilities.invokeLater ( new Runnable (  ) {
        public void run (  ) {
            setValueAt ( s, _dropRow, _dropCol );
        }
      } );

    }
    
    boolean isDropTarget ( ) {
      return true;
    }
    
    /**
     * Sets the showSymbols field to true or false, which controls whether the symbol group
     * columns appear or not.
     * @param showSymbols The value to set the showSymbols field to.
     */
    void setShowSymbols ( boolean showSymbols ) {
        this.showSymbols = showSymbols;
    }
    
    /**
     * Drag and Drop Drag Functionality.
     * @return always true.
     */
    boolean isDragSource ( ) {
          return true;
        }

          boolean canFilterDNDContents ( ) {
      return true;
    }

          /**
           * Use this for the Drag and Drop Filter implementation.
           * {@inheritDoc}
           */
          String filterDNDContents ( WindowContents destination, String key ) {
              // When dropped into a source file, the key is inserted according to the template string.
              if (destination instanceof SourceContents) {
                  // An empty key gets no template. The first "$key" in the template is replaced
                  // with the key when dropping into source files.
                  if (key == null || key.length() == 0) {
                      return key;
                  }
                  String tmp = editorContents.getDNDTemplateString ( );
                  if (tmp == null || tmp.length ( ) == 0) return key;
                  return Util.replace(tmp, "$key", key);
              }
              return key;
          }
          
          
      boolean canDropAt ( int row, int col ) {
          if (row == -1) {
              return false;
          }
      if ( col < 0 || row < 0 || col > getColumnCount ( ) - 1 ) return false;
      // canDropAt stores the candidate cell as a side effect; itemDropped writes into the last
      // cell that was accepted.
      _dropCol = col;
      _dropRow = row;
      return true;
    }
      
   void cut ( ) throws IDEError {
   }
      
  void copy ( ) throws IDEError {
    // from the current selected range.
      int row = getSelectedRow (  );
      int col = getTable (  ).getSelectedColumn (  );
      if ( row < 0 || col < 0 ) return;
      copyCell ( row, col );
  }
  
  void copyRow ( ) throws IDEError {
    // from the current selected range.
      int row = getSelectedRow (  );
      // The upper bound allows row == getRowCount(); a selected row always lies inside the table,
      // so that value never actually reaches this point.
      if ( row < 0 || row > getRowCount (  ) ) return;
      Hashtable ht = new Hashtable (  );
      ht.put ( COPY_FLAG, ROW_COPY );
      int cols = getColumnCount (  );
      for ( int i = 1; i < cols; i ++ ) {
        String name = getColumnName ( i );
        KeyCell kCell = getKeyCell ( row, i );
        // Row copies are keyed by column display name, and pasteRow looks them up by the same
        // names, so rows only paste into tables whose columns are named the same.
        ht.put ( name, kCell );
      }
      editorContents.setInClipboard ( ht );
  }
  
  void copyColumn ( ) throws IDEError {
    // from the current selected range.
      int col = getSelectedColumn (  );
      if ( col < 0 || col > getColumnCount (  ) ) return;
      Hashtable ht = new Hashtable (  );
      ht.put ( COPY_FLAG, COLUMN_COPY );
      int rows = getRowCount (  );
      for ( int i = 0; i < rows; i ++ ) {
        KeyLine kLine = getKeyLine ( i );
        KeyCell kCell = getKeyCell ( i, col );
        // Column copies are keyed by key code, so pasting matches rows by name rather than by
        // position.
        ht.put ( kLine.getKeyCode (  ), kCell );
      }
      editorContents.setInClipboard ( ht );
  }
  
  void copyAll ( ) throws IDEError {
    // The system clipboard is emptied so that a plain value paste cannot apply old text during a
    // copy-all.
    _ide.setClipboardText ( "" );
    getKeyMapEditor (  ).copyAll (  );
  }
 
  boolean canCopyAll ( ) {
      return getKeyMapEditor (  ).canCopyAll (  );
  }
  
  private void copyCell ( int row, int col ) {
    if ( col == KEY_COLUMN ) return;
      Object o = getValueAt ( row, col );
      // getValueAt returns null only when the file is gone; an empty cell still copies "".
      if ( o == null) return;
      KeyCell kCell = getKeyCell ( row, col );
        editorContents.setInClipboard( kCell );
        _ide.setClipboardText ( (o != null) ? o.toString() : "" );
  }
  
  void paste (final KeyCell kCell, final int row, final int col ) {
    String clip = _ide.getClipboardText();
    if ( clip == null ) {
      editorContents.setInClipboard ( null );
      return;
    }
    if ( kCell == null  ) {
        // With no internal cell, the system clipboard text is pasted. Otherwise the raw value of
        // the copied cell is used, not the display text.
        setValueAt ( clip , row, col );
    }
    else {
        setValueAt ( kCell.getValue ( false ) , row, col );
    }
  }
     
  void paste ( ) throws IDEError {
    doPaste ( );
   }
  
  void pasteRow ( ) throws IDEError {
     doPaste ( );
   }
  
  void pasteColumn ( ) throws IDEError {
    doPaste ( );
  }
  
  void pasteAll ( ) throws IDEError {
      getKeyMapEditor (  ).pasteAll (  );
      
  }
  
  void doPaste ( ) throws IDEError {
      // Pasting is delayed until after the popup has closed, so the selection is read after the
      // menu goes away.
      SwingUtilities.invokeLater ( new Runnable (  ) {
	public void run (  ) {
          int row = getSelectedRow (  );
          int col = getSelectedColumn (  );
          if ( row < 0 || col < 0 ) return;
          Object obj = editorContents.getFromClipboard ( );
          if ( obj instanceof Hashtable ) {
            Hashtable ht = (Hashtable)obj;
            Integer type = (Integer)ht.get ( KeyMapContents.COPY_FLAG );
            if ( type == null ) return;
            if ( type.equals ( KeyMapContents.CELLS_COPY ) ) {
              // A cells copy is keyed by the abbreviation of the file it came from; a table whose
              // file has no entry gets a null cell and throws.
              String key = KeyMapEditorContents.getFriendlyAbbreviation ( getKeyMapResourceFile ( ) );
              KeyCell kCell = (KeyCell)ht.get ( key );
              setValueAt ( kCell.getValue ( false ), row, col );
            } 
            else if ( type.equals ( KeyMapContents.ROW_COPY ) ) {
              int cols = getColumnCount (  );
              for ( int i = 1; i < cols; i++ ) {
                KeyCell kCell = (KeyCell)ht.get ( getColumnName ( i ) );
                // A missing entry stops the whole paste; cells already pasted stay, and no editor
                // update follows for them.
                if ( kCell == null ) return;
                setValueAt ( kCell.getValue ( false ), row, i );
              }
            } 
            else if ( type.equals ( KeyMapContents.COLUMN_COPY ) ) {
              
              int rows = getRowCount (  );
              for ( int i = 0; i < rows; i++ ) {
                KeyLine kLine = getKeyLine ( i );
                KeyCell kCell = (KeyCell)ht.get ( kLine.getKeyCode (  ));
                if ( kCell == null ) return;
                setValueAt ( kCell.getValue ( false ), i, col );
              }
            }  
            try {
                editorContents.checkIfStale ( );
                editorContents.update (  );
            } catch ( IDEError e ) {
                _ide.error ( e );
            }
          } 
          else if ( obj instanceof KeyCell ) {
            paste ( (KeyCell) obj, row, col );
          }
          // update runs after every paste, including the Hashtable paths that have already updated
          // the editor.
          update (  );
	}
      } );
  }
  
   boolean canCopy ( ) {
    return true;
  }
   boolean canPaste ( ) {
    return true;
  }
    
    class ColumnWidthListener implements PropertyChangeListener {
      
      int columnIndex;
      KeyMapContents owner;
    
      ColumnWidthListener ( int index, KeyMapContents rc ) { 
        columnIndex = index; 
        owner = rc;
      }
      
      public void propertyChange ( PropertyChangeEvent evt ) {
  
        if ( !getTable().isVisible() ) return;
        // Widths set by restoreColumnWidths raise these events too; without this guard, restoring
        // would write the partly restored widths straight back into the properties.
        if ( _isColumnWidthAdjusting ) return;
        if ( !evt.getPropertyName().equals ( "preferredWidth" ) ) return;
        // The property values arrive boxed; unboxing relies on "preferredWidth" events always
        // carrying non-null Integer old and new values.
        int oldVal = ( Integer ) evt.getOldValue();
        int newVal = ( Integer ) evt.getNewValue();
        if ( oldVal == newVal ) return;
        // Store the current width of every column in the IDE properties.
        int cols = getTable (  ).getColumnModel (  ).getColumnCount (  );
        for ( int i = 0; i < cols; i++ ) {
          TableColumn column = getTable (  ).getColumnModel (  ).getColumn ( i );
          String columnName = getTable (  ).getColumnName ( i );
          _ide.getProperties ( ).putIntProperty ( _kmcName + "Column" + columnName, column.getWidth ( ) );
        } 
      }
    }
  }
