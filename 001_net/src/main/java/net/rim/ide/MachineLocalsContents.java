/*
 * Shows the current frame's local slots as a two-column table of slot index and hex word, and lets
 * the value column be edited. The refresh method fills the values array from the debug API, but
 * only while stopped at a break. An edit parses the text as hex and writes it to that slot. The
 * reload method empties the cache, leaving zero rows.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.Container;

class MachineLocalsContents extends TableContents
{
    // Local data.
    
    int values[];

    public void finalize() throws Throwable
    {
        super.finalize();
    }

    // Constructor.
    
	public MachineLocalsContents( Container frame, IDE ide )
	{
		super( frame, ide, true );
	}
    
    private static final int COL_LOCAL = 0;
    private static final int COL_VALUE = 1;
    private static final int COL_COUNT = 2;

    int getColumnCount()
	{
		return COL_COUNT;
	}

	int getRowCount()
	{
		return values == null ? 0:values.length;
	}

	String getColumnName( int col )
	{
		switch( col )
		{
			case COL_LOCAL:
				return ide.getResourceString( "MachineLocalsLocal" );
			case COL_VALUE:
				return ide.getResourceString( "MachineLocalsValue" );
		}
		return "";
	}

	Object getValueAt( int row, int col )
	{
		switch( col )
		{
			case COL_LOCAL:
				return Integer.toString( row );
		
			case COL_VALUE:
				return Util.toHexWord(values[row]);
		}
		return "";
	}

	boolean isCellEditable ( int row, int col )
	{
		// Only the value column of an existing row is editable; the row number is the slot passed
		// to setLocalInt.
		return ( row < getRowCount() && col == COL_VALUE );
	}

	void setValueAt( Object aValue, int row, int col )
    {
        try
        {
            ide.getDebugger().mustBePaused();
            // An IDEError from mustBePaused or setLocalInt is logged, and text that Util.parseHex
            // rejects shows an error; either way clearDebugView is skipped.
            ide.getDebugAPI().setLocalInt( row, Util.parseHex(aValue.toString()) );
            ide.clearDebugView();
        }
        catch ( IDEError e )
        {
            ide.logError( e );
        }
        catch ( NumberFormatException e )
        {
            ide.showErrorResource( "ErrorNotHexInt" );
        }
    }

	void reload()
	    throws IDEError
	{
		// clear	
		values = null;
		super.refresh();	
	}
	
	void refresh()
		throws IDEError
	{
		// only works when we're stopped
		if ( !ide.getDebugAPI().isStoppedAtBreak() )
		{
			// While not stopped, values keeps its previous contents and the table is not
			// refreshed.
			return;
		}
		
		// get the local count
		int num = ide.getDebugAPI().getLocalCount();
		// Rebuilt on each refresh to the current local count, so 3 locals give rows 0 to 2.
		values = new int[num];

		// fill the array
		for ( int i = 0; i < num; i++ )
		{
			values[i] = ide.getDebugAPI().getLocalInt(i);
		}

		// call super
		super.refresh();
	}
}
