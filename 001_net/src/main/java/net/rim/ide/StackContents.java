/*
 * One-column table of stack words shown in hexadecimal. refresh copies every value from the debug
 * API while execution is stopped at a breakpoint, and clear empties the table. Editing a cell
 * parses the typed hex and writes it to the same stack slot, then clears the debug view.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.Container;

/**
*  Table contents for stack view.
*/
class StackContents extends TableContents {
    int[] values;

    private static final int COLUMN_NAME = 0;
    private static final int COLUMN_VALUE = 1;

    public void finalize() throws Throwable
    {
        super.finalize();
    }

    public StackContents( Container frame, IDE ide )
    {
        super( frame, ide, true );
    }

    /*  TableContents overrides */
    int getColumnCount()
    {
        return 1;
    }

    int getRowCount()
    {
        return ( values == null ) ? 0 : values.length;
    }

    String getColumnName( int col )
    {
        return ide.getResourceString( "StackValue" );
    }

    Object getValueAt( int row, int col )
    {
        return Util.toHexWord( values[ row ] );
    }

    boolean isCellEditable( int row, int col )
    {
        // Only the single column is editable, and only for rows that exist.
        return row < getRowCount() && col == 0;
    }

    void setValueAt( Object value, int row, int col )
    {
        try {
            ide.getDebugger().mustBePaused();
            ide.getDebugAPI().setStackValue( row, Util.parseHex( value.toString() ) );
            ide.clearDebugView();
        } catch( IDEError e ) {
            ide.showIdeError( e );
        } catch( NumberFormatException e ) {
            // parseHex runs before setStackValue is called, so rejected text reports
            // ErrorNotHexInt and leaves the stack unchanged.
            ide.showErrorResource( "ErrorNotHexInt" );
        }
    }

    void clear() throws IDEError
    {
        values = null;
        super.refresh();
    }

    /** Transfer values from DebugAPI object */
    void refresh() throws IDEError
    {
        // When not stopped at a breakpoint, the previous values stay and the table is not redrawn.
        if( !ide.getDebugAPI().isStoppedAtBreak() ) {
            return;
        }

        int num = ide.getDebugAPI().getStackCount();
        // A negative count is treated as an empty stack.
        if( num < 0 ) {
            num = 0;
        }
        values = new int[ num ];
        for( int i = 0; i < num; i++ ) {
            values[ i ] = ide.getDebugAPI().getStackValue( i );
        }
        super.refresh();
    }
}
