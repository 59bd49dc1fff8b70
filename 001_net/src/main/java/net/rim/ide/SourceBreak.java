/*
 * Breakpoint bound to a source line that can be detached, keeping the file and line index, and
 * later reattached to whatever line then sits at that index. Equality compares the file by
 * reference and the line index, taken from the live line when attached and from the saved values
 * when detached. toString and restoreFromString persist a breakpoint as five semicolon-separated
 * fields: path, zero-based index, enabled flag, threshold and condition.
 */
package net.rim.ide;

import java.io.File;
import java.util.StringTokenizer;

/**
*  Breakpoint which is associated with a SourceLine.
* 
*/
class SourceBreak extends Break {
    private SourceLine line;
    private int lineIndex;
    private FileSource savedFile;
    private boolean moved;

    static final String NONE_CONDITION = "<none>";
    /**
     * Written in place of a null condition; on restore both this and NONE_CONDITION become null.
     */
    static final String NULL_CONDITION = "%none%";
    static final String FIELD_SEPARATOR = ";";

    SourceBreak( SourceLine _line )
    {
        line = _line;
    }

    void setMoved( boolean moved )
    {
        this.moved = moved;
    }

    boolean isMoved()
    {
        return moved;
    }

    void detach()
    {
        if( line == null ) {
            return;
        }
        // The index is the line's current position in its file, so reattaching after lines are
        // inserted above it lands on a different line.
        lineIndex = line.getIndex();
        savedFile = line.getFile();
        line = null;
    }

    void reattach()
    {
        // Only a detached breakpoint is reattached, using the file and index saved by the last
        // detach.
        if( line != null ) {
            return;
        }
        line = savedFile.getLine( lineIndex );
    }

    SourceLine getLine()
    {
        return line;
    }

    void setLine( SourceLine line )
    {
        this.line = line;
    }

    /**
     * Returns the status bar text for this breakpoint.
     */
    String getStatusText( DebugAPI debug )
    {
        // Needs an attached line; the stored index is zero-based, so one is added for display.
        return line.getFile().getDisplayName() + " " + ( line.getIndex() + 1 );
    }

    String getTooltip( DebugAPI debug )
    {
        return line.getFile().getPath() + " " + ( line.getIndex() + 1 );
    }

    public boolean equals( Object o )
    {
        if( !( o instanceof SourceBreak ) ) {
            return false;
        }
        SourceBreak other = (SourceBreak)o;
        int index;
        FileSource file;
        if( line != null ) {
            index = line.getIndex();
            file = line.getFile();
        } else {
            index = lineIndex;
            file = savedFile;
        }
        int otherIndex;
        FileSource otherFile;
        if( other.line != null ) {
            otherIndex = other.line.getIndex();
            otherFile = other.line.getFile();
        } else {
            otherIndex = other.lineIndex;
            otherFile = other.savedFile;
        }
        return ( otherFile == file && otherIndex == index );
    }

    public String toString()
    {
        String condition = getCondition();
        if( line != null ) {
            // For example, an enabled breakpoint on the eleventh line of /src/A.java with
            // threshold 0 and no condition gives /src/A.java;10;true;0;%none%.
            String str = line.getFile().getPath() + FIELD_SEPARATOR + line.getIndex()
                    + FIELD_SEPARATOR + isEnabled() + FIELD_SEPARATOR + getThreshold()
                    + FIELD_SEPARATOR;
            if( condition != null ) {
                str += condition;
            } else {
                str += NULL_CONDITION;
            }
            return str;
        }
        // A detached breakpoint is written as an empty string, which restoreFromString ignores
        // because its first nextToken call throws.
        return "";
    }

    static void restoreFromString( IDE ide, String str )
    {
        StringTokenizer t = new StringTokenizer( str, FIELD_SEPARATOR, false );
        try {
            String sFile = t.nextToken();
            String sIndex = t.nextToken();
            String sEnabled = t.nextToken();
            String sCount = t.nextToken();
            String condition = t.nextToken();

            // Any failure, such as fewer than five fields or a non-numeric index, ends the restore
            // silently. The breakpoint is added before its settings are applied, so a later
            // failure leaves it without the saved settings.
            FileSource fileSource = ide.getFileSource( new File( sFile ) );
            int index = Integer.parseInt( sIndex );
            boolean enabled = sEnabled.equals( "true" );
            int count = Integer.parseInt( sCount );
            if( condition.equals( NONE_CONDITION ) ) {
                condition = null;
            } else if( condition.equals( NULL_CONDITION ) ) {
                condition = null;
            }
            SourceLine line = fileSource.getLine( index );
            ide.getDebugAPI().addBreakpoint( line );

            // addBreakpoint creates the breakpoint object, so it is looked up again to apply the
            // saved state.
            SourceBreak brk = ide.getDebugAPI().findSourceBreak( line );
            brk.setEnabled( enabled );
            brk.setThreshold( count );
            brk.setCondition( condition );
        } catch( Throwable e ) {
            // Ignore any error in reading the string representation
        }
    }

    private boolean changed;

    /** The line the breakpoint stands on (after reattach), or null while detached. */
    SourceLine getLocation()
    {
        return line;
    }

    /** The line's text changed under the breakpoint when the file was reloaded. */
    void setChanged( boolean on )
    {
        changed = on;
    }

    boolean isChanged()
    {
        return changed;
    }
}
