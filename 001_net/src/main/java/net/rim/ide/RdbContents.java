/*
 * Shows the lines of a resource database in a five-column Swing table, with a toolbar whose
 * buttons load, save and clear that database. While no database is set (resourceDB is null), the
 * row and column counts are zero and most methods return at once. setDatabase installs the cell
 * editor and renderer, and updateContents copies the database lines into _data, which the table
 * model methods read. An edit can start only after commonKeyEvent has judged the last key and
 * ensureResourceEditable has made the database writable. updateDatabase queues a load and then a
 * save on the event thread, and wakes threads waiting on this object's monitor when both are done.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;

public class RdbContents extends TableContents
{

    /**
     * The database being shown; null means none, and resourceDBExists() tests exactly this.
     */
    private ResourceDB resourceDB;

    /**
     * Snapshot of the database lines in model order, rebuilt by updateContents; model row numbers
     * index it.
     */
    RdbLine[] _data = new RdbLine[0];

    /**
     * Frame name from the window manager, used as the prefix of the sort-column property key and
     * passed to saveSettings.
     */
    String _rcName;

    /**
     * Set by commonKeyEvent; false means the last key must not start an edit. The editor's
     * isCellEditable resets it to true when it refuses, so each rejection applies only once.
     */
    boolean _isValidKey = true;

    /**
     * Guards ensureResourceEditable while it runs; a nested editor request during that time gets
     * editable false and therefore no editor.
     */
    boolean _checkOutInProgress;

    /**
     * Five columns, matching cases 0 to 4 in getColumnName and getValueAt.
     */
    int COLUMNS = 5;

    JToolBar _toolBar;

    /**
     * True only while loadResourceDB runs; the finally block clears it even when loading throws.
     */
    boolean _isLoading;

    /**
     * Object's Class, resolved on first use through classForName and cached; it is the key for the
     * default editor and renderer.
     */
    static Class objectClass;

    public void finalize() throws Throwable
    {
        super.finalize();
    }

    void setColors()
    {
        _scroll.getViewport().setBackground( _ide.getBackgroundColor() );
        _table.setBackground( _ide.getBackgroundColor() );
        _table.setForeground( _ide.getPlainColor() );
    }

    RdbContents( Container frame, IDE ide )
    {
        super( frame, ide, true, true );
        _ide = ide;
        // replacePanel hands back the table's original panel, which goes in the centre below the
        // toolbar.
        JPanel oldPanel = replacePanel();
        _panel.setLayout( new BorderLayout() );
        JButton loadButton = _ide.makeButton( "ResourceDBLoad" );
        loadButton.setToolTipText( _ide.getResource( "ResourceDBLoadHint" ) );
        loadButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                loadResourceDB( true );
            }
        } );

        JButton saveButton = _ide.makeButton( "ResourceDBSave" );
        saveButton.setToolTipText( _ide.getResource( "ResourceDBSaveHint" ) );
        saveButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                saveResourceDB( true );
            }
        } );

        JButton clearButton = _ide.makeButton( "ResourceDBClear" );
        clearButton.setToolTipText( _ide.getResource( "ResourceDBClearHint" ) );
        clearButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                clearResourceDB( true );
            }
        } );

        _toolBar = new JToolBar();
        _toolBar.setFloatable( false );
        _toolBar.add( loadButton );
        _toolBar.add( saveButton );
        _toolBar.add( clearButton );

        _panel.add( _toolBar, BorderLayout.NORTH );
        _panel.add( oldPanel, BorderLayout.CENTER );
        // With single selection, the renderer only has to compare each row with one selected row.
        getTable().getSelectionModel().setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        // Forces setValueIsAdjusting to be true which makes screen update faster.
        getTable().getSelectionModel().setValueIsAdjusting( true );
        // Rows and columns can be selected on this table.
        getTable().setRowSelectionAllowed( true );
        getTable().setColumnSelectionAllowed( true );

        getTable().setSelectionBackground( _ide.getResourceSelectionColor() );

        // _rcName must be set before updateContents, because sortTable builds its property key
        // from it.
        _rcName = _ide.getWindowManager().getFrameName( this );
        // With no database yet, the editor, renderer and contents are set up later by setDatabase.
        if( !resourceDBExists() )
        {
            return;
        }
        initCellEditorAndRenderer();
        updateContents();
    }

    /**
     * With ask true, the user confirms first in a dialog that defaults to No, and afterwards sees
     * the added, not-added and updated counts. Errors are shown and logged, never rethrown.
     */
    void loadResourceDB( boolean ask )
    {
        if( ask && ( !_ide.confirmDefaultNoWithArg( "ResourceDBAskLoad", null ) ) )
        {
            return;
        }
        try
        {
            _isLoading = true;
            ResourceDB rdb = getResourceDB();
            rdb.loadResourceDB();
            // _data is rebuilt from the reloaded lines before the counts are shown.
            updateContents();
            if( ask )
            {
                _ide.infoDialog( Util.format3( _ide.getResource( "ResourceDBAddedInfo" ),
                        "" + rdb.getAdded(),
                        "" + rdb.getNotAdded(),
                        "" + rdb.getUpdated() ) );
            }
        }
        catch( Throwable t )
        {
            _ide.error( t.toString() );
            _ide.logError( t );
        }
        finally
        {
            _isLoading = false;
        }
    }

    boolean isLoading()
    {
        return _isLoading;
    }

    /**
     * Asks like loadResourceDB, then saves and clears the modified flag. Errors are shown and
     * logged.
     */
    void saveResourceDB( boolean ask )
    {
        if( ask && ( !_ide.confirmDefaultNoWithArg( "ResourceDBAskSave", null ) ) )
        {
            return;
        }
        try
        {
            getResourceDB().saveResourceDB();
            // The write leaves the database marked modified, with its backup; saved, it is clean.
            setDirty( false );
        }
        catch( Throwable t )
        {
            _ide.error( t.toString() );
            _ide.logError( t );
        }
        // notifyAll needs the monitor, hence the block. It runs whether or not the save worked, so
        // waiting threads are always woken; inside updateDatabase the monitor is already held and
        // is simply re-entered.
        synchronized( this )
        {
            notifyAll();
        }
    }

    /**
     * Unlike load and save, a failure here is only shown, not logged.
     */
    void clearResourceDB( boolean ask )
    {
        if( ask && ( !_ide.confirmDefaultNoWithArg( "ResourceDBAskClear", "" ) ) )
        {
            return;
        }
        try
        {
            getResourceDB().clearResourceDB();
            updateContents();
        }
        catch( Throwable t )
        {
            _ide.error( t.toString() );
        }
    }

    void setResourceDB( ResourceDB resourceDB )
    {
        this.resourceDB = resourceDB;
    }

    ResourceDB getResourceDB()
    {
        return resourceDB;
    }

    /**
     * Negative columns and columns above the column count are ignored. The chosen column is stored
     * under _rcName + "ResourceEditorSortColumn", and both structure and data events make the
     * table redraw.
     */
    void sortTable( int col )
    {
        if( col < 0 || col > getColumnCount() )
        {
            return;
        }
        super.sortTable( col );
        // Save sort column for next use.
        _ide.getProperties().putIntProperty( _rcName + "ResourceEditorSortColumn", col );
        _model.fireTableStructureChanged();
        _model.fireTableDataChanged();
    }

    void createNewEditLine()
    {

    }

    /**
     * Stops an edit in progress on the selected cell so the editor's value reaches the model
     * before a save; with no edit or no selected cell it does nothing.
     */
    void prepareForSave()
    {
        if( !getTable().isEditing() )
        {
            return;
        }
        int row = getSelectedRow();
        int col = getTable().getSelectedColumn();
        if( ( row < 0 ) || ( col < 0 ) )
        {
            return;
        }
        TableCellEditor tce = getTable().getCellEditor( row, col );
        boolean stop = false;
        if( tce != null )
        {
            stop = tce.stopCellEditing();
        }
    }

    /**
     * The col argument is not used. Returns false without a database; a read-only database gets
     * one checkout attempt, then its canEdit() is checked again.
     */
    boolean ensureResourceEditable( int col )
    {
        if( !resourceDBExists() )
        {
            return false;
        }
        if( resourceDB.canEdit() )
        {
            return true;
        }
        triggerCheckout( resourceDB );
        return resourceDB.canEdit();
    }

    void setFont( Font f )
    {
        if( f == null )
        {
            return;
        }
        super.setFont( f );
    }

    /**
     * Returns null for an index outside 0..count-1 instead of letting the column model throw.
     */
    TableColumn getColumn( int i )
    {
        int count = getTableColumnCount();
        if( ( i < 0 ) || ( i > count - 1 ) )
        {
            return null;
        }
        return getTable().getColumnModel()
                         .getColumn( i );
    }

    int getTableColumnCount()
    {
        return getTable().getColumnModel()
                         .getColumnCount();
    }

    /**
     * The editor and renderer are registered as the table's defaults for Object.
     */
    private void initCellEditorAndRenderer()
    {
        if( !resourceDBExists() )
        {
            return;
        }
        // :REVIEW: If these editors are set at the column level, then there will need to be a data validation for each
        // type.
        // Also, then a different editor would be needed for each data type. Otherwise, any data type can have the
        // initial input
        // of any other type and be confused once entry is fixed.
        final JTextField textField = new JTextField();
        DefaultCellEditor charEditor = new DefaultCellEditor( textField )
        {
            // Text typed in resource-file escaped form is turned into Unicode through
            // ResourceLine.escapedToUnicode before it reaches the model.
            public Object getCellEditorValue()
            {
                String text = textField.getText();
                // Convert the String which should exist in Resource file format to what should be displayed properly.
                text = ResourceLine.escapedToUnicode( text );
                return (Object)text;
            }

            // Returns null, so no editor opens, when the database cannot be made writable.
            // Otherwise it seeds the field from the line: column 0 with getKey(false), the other
            // columns with the single value or the multiple values, also with the false flag.
            public Component getTableCellEditorComponent( JTable table, Object value, boolean isSelected, int row, int col )
            {
                boolean editable = false;
                if( !_checkOutInProgress )
                {
                    _checkOutInProgress = true;
                    editable = ensureResourceEditable( col );
                    _checkOutInProgress = false;
                }
                if( !editable )
                {
                    return null;
                }
                if( col == 0 )
                {
                    // The table passes a view row; it is converted so that it indexes _data, which
                    // is in model order.
                    RdbLine headerdbLine = _data[convertViewToModelRow( row )];
                    value = headerdbLine.getKey( false );
                }
                else
                {

                    RdbLine rdbLine = _data[convertViewToModelRow( row )];
                    if( rdbLine == null )
                    {
                        value = "";
                    }
                    else if( rdbLine.hasSingleValue() )
                    {
                        value = rdbLine.getSingleValue( false );
                    }
                    else
                    {
                        value = rdbLine.getMultipleValues( false );
                    }
                }

                return super.getTableCellEditorComponent( table, value, isSelected, convertViewToModelRow( row ), col );
            }

            // A mouse event needs at least two clicks, and a key that commonKeyEvent rejected
            // blocks the edit once. After that, only a null line or a line with a single value is
            // editable. For example, a double-click on a line with multiple values returns false.
            public boolean isCellEditable( EventObject eo )
            {
                if( eo instanceof MouseEvent )
                {
                    MouseEvent me = (MouseEvent)eo;
                    if( me.getClickCount() < 2 )
                    {
                        return false;
                    }
                }
                if( !_isValidKey )
                {
                    _isValidKey = true;
                    return false;
                }
                int row = getSelectedRow();
                int col = getTable().getSelectedColumn();
                if( ( row < 0 ) || ( col < 0 ) )
                {
                    return false;
                }
                RdbLine rdbLine = _data[row];
                if( rdbLine == null || rdbLine.hasSingleValue() )
                {
                    return true;
                }
                return false;
            }
        };
        // Object's Class is looked up only the first time and reused after that.
        getTable().setDefaultEditor( objectClass == null ? (objectClass = classForName( "java.lang.Object" )) : objectClass, charEditor );
        // Paints the selected row in the resource selection colour and every other row in the
        // colour from getBackground; both this renderer and the returned component get the colour.
        DefaultTableCellRenderer cellRenderer = new DefaultTableCellRenderer()
        {
            
            @Override
            public Component getTableCellRendererComponent( JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column )
            {
                final Component c = super.getTableCellRendererComponent( table, value, isSelected, hasFocus, row, column );
                final int modelRow = convertViewToModelRow( row );
                // Both rows are converted to model rows so that the comparison still holds after
                // sorting.
                final int selectedRow = convertViewToModelRow( getSelectedRow() );
                if( modelRow == selectedRow )
                {
                    setBackground( _ide.getResourceSelectionColor() );
                    c.setBackground( _ide.getResourceSelectionColor() );
                }
                else
                {
                    setBackground( RdbContents.this.getBackground( modelRow, column ) );
                    c.setBackground( RdbContents.this.getBackground( modelRow, column ) );
                }
                
                return c;
            }
            
        };
        getTable().setDefaultRenderer( objectClass == null ? (objectClass = classForName( "java.lang.Object" )) : objectClass, cellRenderer );
    }

    /**
     * Starts from true and runs the base handler first; a key it consumed is left alone. Among
     * action keys only the arrows and keypad arrows keep the key valid, so F2, for example, sets
     * false. Other keys are invalid with Ctrl or Alt held, or when they are Shift, Control, Alt,
     * Escape or undefined. Typing 'a' stays valid, while Ctrl+C does not.
     */
    void commonKeyEvent( KeyEvent e )
    {
        _isValidKey = true;
        super.commonKeyEvent( e );
        if( e.isConsumed() )
        {
            return;
        }
        int keyCode = e.getKeyCode();
        int modifiers = e.getModifiers();
        // Determine if the key should start an edit operation
        if( e.isActionKey() )
        {
            switch( keyCode )
            {
                case KeyEvent.VK_LEFT:
                case KeyEvent.VK_UP:
                case KeyEvent.VK_RIGHT:
                case KeyEvent.VK_DOWN:
                case KeyEvent.VK_KP_UP:
                case KeyEvent.VK_KP_DOWN:
                case KeyEvent.VK_KP_LEFT:
                case KeyEvent.VK_KP_RIGHT:
                    break;
                default:
                    _isValidKey = false;
                    break;
            }
        }
        else
        {
            // not a function key
            if( ( modifiers & KeyEvent.CTRL_MASK ) != 0 )
            {
                _isValidKey = false;
            }
            else if( ( modifiers & KeyEvent.ALT_MASK ) != 0 )
            {
                _isValidKey = false;
            }
            switch( keyCode )
            {
                case KeyEvent.VK_UNDEFINED:
                case KeyEvent.VK_SHIFT:
                case KeyEvent.VK_CONTROL:
                case KeyEvent.VK_ALT:
                case KeyEvent.VK_ESCAPE:
                    _isValidKey = false;
                    break;
            }
        }
    }

    /**
     * The writability work is done by ResourceEditorContents.ensureWritable; the result is
     * whatever canEdit() reports afterwards.
     */
    boolean triggerCheckout( ResourceDB rdb )
    {
        // If file can be checked out, trigger a checkout and reset editor appropriately.
        ResourceEditorContents.ensureWritable( rdb );
        return rdb.canEdit();
    }

    /**
     * Matches by identity (==), not equals; returns -1 for null or for a line not in _data.
     */
    int getIndexOf( RdbLine rdbLine )
    {
        if( rdbLine == null )
        {
            return -1;
        }
        for( int i = 0; i < _data.length; i++ )
        {
            if( _data[i] == rdbLine )
            {
                return i;
            }
        }
        return -1;
    }

    void doubleClick( int row ) throws IDEError
    {
        RdbLine rdbLine = _data[row];
        if( row < getRowCount() - 1 )
        {
            return;
        }
        if( rdbLine == null )
        {
            return;
        }
    }

    /**
     * Zero columns without a database, so the table shows no columns at all.
     */
    int getColumnCount()
    {
        if( !resourceDBExists() )
        {
            return 0;
        }
        return COLUMNS;
    }

    int getRowCount()
    {
        if( !resourceDBExists() )
        {
            return 0;
        }
        return _data.length;
    }

    /**
     * Titles follow the same column order as getValueAt; any other index gets an empty name.
     */
    String getColumnName( int col )
    {
        switch( col )
        {
            case 0:
                return _ide.getResource( "RdbContentsTitleBundle" );
            case 1:
                return _ide.getResource( "RdbContentsTitleHeader" );
            case 2:
                return _ide.getResource( "RdbContentsTitleValues" );
            case 3:
                return _ide.getResource( "RdbContentsTitleLocale" );
            case 4:
                return _ide.getResource( "RdbContentsTitleVersion" );
        }
        return "";
    }

    /**
     * Returns null without a database or outside the table's bounds, and an empty string for a
     * null line. Column 1 shows getKey(true), while the editor starts from getKey(false).
     */
    Object getValueAt( int row, int col )
    {
        if( !resourceDBExists() )
        {
            return null;
        }
        if( ( row > getRowCount() - 1 ) || ( col > getColumnCount() - 1 ) )
        {
            return null;
        }
        RdbLine rdbLine = _data[row];
        if( rdbLine == null )
        {
            return "";
        }

        switch( col )
        {
            case 0:
                return rdbLine.getBundleString();
            case 1:
                return rdbLine.getKey( true );
            case 2:
                return rdbLine.getValue();
            case 3:
                return rdbLine.getLocaleString();
            case 4:
                return rdbLine.getVersionString();
            default:
                return null;
        }
    }
    
    /**
     * col is not used; row indexes _data directly, as a model row.
     */
    RdbLine getLineAt( int row, int col )
    {
        return _data[row];
    }

    /**
     * Copies the database lines into a new array, adjusts the sortable index, fires table events,
     * applies the ResourceEditor font (falling back to the IDE default) and repaints. Nothing
     * happens without a database.
     */
    void updateContents()
    {
        if( !resourceDBExists() )
        {
            return;
        }
        // Vector.clone gives a shallow copy, so the loop reads a list whose size cannot change
        // while it copies.
        Vector lines = (Vector)getResourceDB().getLines().clone();
        int rows = lines.size();
        _data = new RdbLine[rows];
        for( int atRow = 0; atRow < rows; atRow++ )
        {
            _data[atRow] = (RdbLine)lines.elementAt( atRow );
        }

        // For example, with sortedRows() at 0 and 3 lines, 0 < 3 holds and the index is resized to
        // 3 without sorting.
        if( ( sortedRows() > 0 ) || ( sortedRows() < _data.length ) )
        {
            resizeSortableTableButDoNotSort( _data.length );
        }
        // doSort() returns false in this class, so this branch does not run here.
        if( doSort() )
        {
            _model.fireTableStructureChanged();
            sortTable( 0 );
        }
        _model.fireTableDataChanged();
        _model.fireTableStructureChanged();
        Font font = _ide.getProperties().getFontProperty( "ResourceEditor" );
        if( font == null )
        {
            font = _ide.getDefaultFont( "ResourceEditor" );
        }
        setFont( font );

        refresh();
    }

    /**
     * When the base resize succeeds, canSort(false) is called; that method does nothing in this
     * class.
     */
    boolean resizeSortableTableButDoNotSort( int rows )
    {
        if( super.resizeSortableTableButDoNotSort( rows ) )
        {
            canSort( false );
            return true;
        }
        return false;
    }

    boolean doSort()
    {
        return false;
    }

    void canSort( boolean value )
    {

    }

    boolean isCellEditable( int row, int col )
    {
        return false;
    }

    /**
     * Runs later on the event thread. col is only checked for being negative, because editing
     * always starts in column 1 of the row. Settings are then saved under _rcName and the row is
     * selected.
     */
    private void editCellLater( final int row, final int col )
    {
        if( ( row < 0 ) || ( col < 0 ) )
        {
            return;
        }
        SwingUtilities.invokeLater( new Runnable()
        {
            public void run()
            {
                // Put getTable() in edit change mode for column 1.
                getTable().editCellAt( row, 1 );
                int editingRow = getTable().getEditingRow();
                int editingColumn = getTable().getEditingColumn();
                // Now persist changes so user does not loose them.
                saveSettings( _rcName );
                // Set the selected table row.
                getTable().setRowSelectionInterval( row, row );
            }
        } );
    }

    void setValueAt( Object passedInValue, int row, int col )
    {
        if( !resourceDBExists() )
        {
            return;
        }
        if( passedInValue == null )
        {
            return;
        }
        updateContents();
    }

    /**
     * col is not used. The selected row gets the selection colour and every other row the
     * should-exist colour; without a database the table's own background is used.
     */
    Color getBackground( int row, int col )
    {
        if( !resourceDBExists() )
        {
            return getTable().getBackground();
        }
        if( row == getSelectedRow() )
        {
            return _ide.getResourceSelectionColor();
        }
        else
        {
            return _ide.getResourceShouldExistColor();
        }
    }

    boolean resourceDBExists()
    {
        return resourceDB != null;
    }

    void refresh()
    {
        if( !resourceDBExists() )
        {
            return;
        }
        getTable().repaint();
    }

    /**
     * Turns the checked ClassNotFoundException into NoClassDefFoundError, so callers need no try
     * block.
     */
    static Class classForName( String s )
    {
        try
        {
            return Class.forName( s );
        }
        catch( ClassNotFoundException ex )
        {
            throw new NoClassDefFoundError( ex.getMessage() );
        }
    }

    // ---- the IDE's Rdb window ----

    /**
     * Shows the given database; the constructor ran without one, so the editor and renderer are
     * installed here.
     */
    void setDatabase( ResourceDB rdb )
    {
        setResourceDB( rdb );
        if( !resourceDBExists() )
        {
            return;
        }
        // Each call installs a new editor and renderer, replacing the previous defaults for
        // Object.
        initCellEditorAndRenderer();
        updateContents();
    }

    /**
     * Selects cell (0, 0) only when the table has rows; an empty table keeps no selection.
     */
    void showFirstRow()
    {
        if( getTable().getRowCount() > 0 )
        {
            getTable().changeSelection( 0, 0, false, false );
        }
    }

    // ---- the command line's -createdb ----

    /**
     * True from updateDatabase() until the database has been filled and saved.
     */
    private boolean _updating;

    /**
     * False for a run without questions or result dialogs (the command line).
     */
    private boolean _showDialogs = true;

    /**
     * Read by the task that updateDatabase queues, so it has to be set before that task runs.
     */
    void setShowDialogs( boolean show )
    {
        _showDialogs = show;
    }

    boolean isUpdating()
    {
        return _updating;
    }

    /**
     * Does nothing without a database.
     */
    void setDirty( boolean dirty )
    {
        if( resourceDBExists() )
        {
            resourceDB.setModified( dirty );
        }
    }

    /**
     * Fills the database from the open resource bundles and saves it (update() only redraws the
     * table). Both run on the event thread, where their tasks are queued in order; isUpdating()
     * stays true, and waiting threads are woken, once both have run.
     */
    void updateDatabase()
    {
        // Set before anything is queued, so isUpdating() is already true when this method returns.
        _updating = true;
        SwingUtilities.invokeLater( new Runnable()
        {
            public void run()
            {
                // The caller may still be setting up (setShowDialogs) while it holds this monitor;
                // it lets go when it waits for the update.
                synchronized( RdbContents.this )
                {
                    // With _showDialogs false there is no confirmation dialog and no result
                    // dialog, and the load and save run straight away.
                    loadResourceDB( _showDialogs );
                    saveResourceDB( _showDialogs );
                }
                // Queued only after load and save have returned, so any events they queued are
                // handled before _updating is cleared.
                SwingUtilities.invokeLater( new Runnable()
                {
                    public void run()
                    {
                        synchronized( RdbContents.this )
                        {
                            // Cleared and signalled under the monitor, so a thread that checks
                            // isUpdating() and then waits cannot miss the wake-up.
                            _updating = false;
                            RdbContents.this.notifyAll();
                        }
                    }
                } );
            }
        } );
    }
}
