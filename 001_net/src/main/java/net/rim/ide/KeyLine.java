/*
 * Keeps one key code's cells, one KeyCell per status string, and keeps each cell's key code in
 * step with the line's. The key code is stored in Unicode form, and KeyMapUtil converts it to or
 * from the escaped form at the get and set boundary. Each instance is counted by ObjectCounter
 * from construction until finalization.
 */
package net.rim.ide;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.rim.ide.core.ObjectCounter;

class KeyLine
{
    private KeyMapResourceFile keyMapResourceFile;
    private String keyCode;
    /**
     * Maps each status string to its KeyCell, so a status has at most one cell.
     */
    private Hashtable cells = new Hashtable();

    public void finalize() throws Throwable
    {
        ObjectCounter.remove( this );
        super.finalize();
    }

    KeyLine( KeyMapResourceFile keyMapResourceFile, String keyCode )
    {
        ObjectCounter.add( this );
        this.keyMapResourceFile = keyMapResourceFile;
        this.keyCode            = keyCode;
    }

    void setCell( String status, String value )
    {
        // An existing cell for the status is updated in place, otherwise a new cell is created for
        // this line's key code.
        KeyCell newCell = (KeyCell)cells.get( status );

        if ( newCell == null )
        {
            newCell = new KeyCell( this, keyCode, status, value );
        }
        else
        {
            newCell.setValue( value, true );
        }

        cells.put( status, newCell );
    }

    void clearLine()
    {
        // Existing cells are blanked rather than removed, so containsCell still returns true for
        // their statuses afterwards.
        Enumeration enu = cells.keys();
        while (enu.hasMoreElements())
        {
            String key = (String)enu.nextElement();
            setCell( key, "" );
        }
    }

    boolean containsCell( String status )
    {
        if ( getCell( status ) == null )
        {
            return false;
        }
        return true;
    }

    KeyCell getCell( String status )
    {
        return (KeyCell)cells.get( status );
    }

    Vector getCells()
    {
        // Returns a fresh Vector, in Hashtable enumeration order rather than insertion order.
        Vector cells = new Vector();
        Enumeration enu = this.cells.elements();
        while (enu.hasMoreElements())
        {
            cells.addElement( enu.nextElement() );
        }
        return cells;
    }

    KeyMapResourceFile getKeyMapResourceFile()
    {
        return keyMapResourceFile;
    }

    String getKeyCode( boolean isUnicode )
    {
        if (!isUnicode)
        {
            return KeyMapUtil.unicodeToEscaped( keyCode );
        }
        return keyCode;
    }

    String getKeyCode()
    {
        return getKeyCode( true );
    }

    void setKeyCode( String keyCode, boolean isUnicode )
    {
        if (!isUnicode)
        {
            // Escaped input is converted before storing, so the field always stays in Unicode
            // form.
            keyCode = KeyMapUtil.escapedToUnicode( keyCode );
        }
        this.keyCode = keyCode;
        propagateKeyCode();
    }

    private void propagateKeyCode()
    {
        // Passes true because keyCode is already Unicode here.
        Enumeration enu = cells.elements();
        while (enu.hasMoreElements())
        {
            KeyCell kc = (KeyCell)enu.nextElement();
            kc.setKeyLine( this );
            kc.setKeyCode( keyCode, true );
        }
    }

}
