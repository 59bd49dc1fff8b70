package net.rim.ide;

import net.rim.ide.core.IDEError;
import net.rim.ide.core.VMConst;

import java.awt.Container;
import java.util.Vector;

/**
 * <p>
 * Displays the monitor locks associated with a thread.
 */
class LocksContents extends VarContents implements VMConst
{
    // Monitor object references shown in the list.
    
    int[] monitors;

    public void finalize() throws Throwable
    {
        super.finalize();
    }

    /**
     * Constructs the LocksContents object.
     */
    public LocksContents( Container frame, IDE ide )
    {
        super( frame, ide );
    }

    /**
     * Get the text to use as the header of the name column.
     */
    String getVarName()
    {
        return ide.getResourceString( "LocksVarName" );
    }

    /**
     * Refreshes the displayed list of variables. 
     */
    void refresh()
        throws IDEError
    {
        // executed only if program stopped
        if ( !ide.getDebugAPI().isStoppedAtBreak() )
        {
            return;
        }

        prepareRefresh();

        // Replaced on each refresh. Rows are numbered by array position and labelled with each
        // reference's identity string.
        monitors = ide.getDebugAPI().getObjectRefs();

        Vector lines = new Vector();
        for ( int i = 0; i < monitors.length; i++ )
        {
            int monitor = monitors[ i ];
            lines.addElement( 
                pendingRefExpression( true, 0, i,
                            Util.identityString( monitor ),
                            monitor, null ) );
        }

        sortLines( lines );

        // The title carries the number of monitors, for example "3".
        setTitle( "TitleLocksUpdate", "" + monitors.length );

        refreshValues();
    }

}
