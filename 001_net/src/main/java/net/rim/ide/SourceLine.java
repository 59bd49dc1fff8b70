package net.rim.ide;

import java.util.Vector;

import net.rim.dwarf.DebugMethod;

/**
*  Represents the contents of a line of a text file.
*
* 
*/
class SourceLine {
    private String text; // Text of this line of code
    private DebugMethod method; // Associated method, null if none
    private DebugAddress firstAddress; // First address where this line appears in method
    private Vector additionalAddresses; // Additional addresses of this line
    private FileSource file; // FileSource reference
    private SourceBreak breakpoint; // Associated breakpoint, or null if none

    // Track memory allocations
    private static ObjectCounter counter = new ObjectCounter( "SourceLine" );

    /**
     * Track instances for memory allocation tuning.
     */
    public void finalize() throws Throwable
    {
        // Pairs with the increment in the constructor, so the counter tracks live instances.
        counter.add( -1 );
        super.finalize();
    }

    /*  Constructor & methods */
    SourceLine( FileSource source, String line )
    {
        counter.add( 1 );
        file = source;
        text = line;
        method = null;
        firstAddress = null;
        additionalAddresses = null;
    }

    /** Get text of line */
    String getText()
    {
        return text;
    }

    /** Set text of line */
    void setText( String line )
    {
        text = line;
    }

    /** Get method into which line of code was compiled, or null if none */
    DebugMethod getMethod()
    {
        return method;
    }

    /** Get number of address contexts associated with line */
    int getAddressCount()
    {
        // additionalAddresses exists only after an extra address was added, so while it is null
        // the count is 0 or 1.
        if( additionalAddresses == null ) {
            return ( firstAddress == null ) ? 0 : 1;
        }
        return additionalAddresses.size() + 1;
    }

    /** Get DebugAddress object representing address at given index */
    DebugAddress getAddress( int i )
    {
        // Index 0 is firstAddress. Index n ≥ 1 maps to additionalAddresses[n-1], and an index past
        // the end gives null.
        if( i == 0 ) {
            return firstAddress;
        } else if( additionalAddresses == null ) {
            return null;
        }

        i--;
        if( i >= additionalAddresses.size() ) {
            return null;
        }
        return (DebugAddress)additionalAddresses.elementAt( i );
    }

    /** Associate an address context with this line. */
    void addAddress( DebugMethod method, DebugAddress where )
    {
        // The first call fixes both method and firstAddress. Later calls only add addresses not
        // already recorded, even if the method differs.
        if( this.method == null ) {
            this.method = method;
            firstAddress = where;
        } else if( !where.equals( firstAddress ) ) {
            if( additionalAddresses == null ) {
                additionalAddresses = new Vector();
            }
            if( !additionalAddresses.contains( where ) ) {
                additionalAddresses.addElement( where );
            }
        }
    }

    /** Clear all address contexts associated with this line */
    void resetAddresses()
    {
        // Also drops the breakpoint reference.
        firstAddress = null;
        additionalAddresses = null;
        method = null;
        breakpoint = null;
    }

    public String toString()
    {
        return text;
    }

    /**
     * Return the currently associated breakpoint instance (may be null).
     */
    SourceBreak getBreakpoint()
    {
        return breakpoint;
    }

    /**
     * Set the currently associated breakpoint instance.
     */
    void setBreakpoint( SourceBreak brk )
    {
        breakpoint = brk;
    }

    /** Clear breakpoint */
    void clearBreakpoint()
    {
        breakpoint = null;
    }

    /**
     * Return boolean indicating presence of a breakpoint on this line.
     */
    boolean hasBreakpoint()
    {
        return breakpoint != null;
    }

    /** Get line index in source file; first line is 0 */
    int getIndex()
    {
        // Searches the file's line list, so the cost grows with file length. Gives -1 if this line
        // is no longer in the list.
        return file.getLines().indexOf( this );
    }

    /** Set line's associated FileSource reference */
    void setFile( FileSource file )
    {
        this.file = file;
    }

    /** Get line's associated FileSource reference */
    FileSource getFile()
    {
        return file;
    }

    boolean hasBreak()
    {
        return hasBreakpoint();
    }

    /** Get line index in source file; first line is 0 */
    int getLine()
    {
        return getIndex();
    }

    int getLineNumber()
    {
        return getIndex();
    }

    FileSource getSource()
    {
        return getFile();
    }

    FileSource getLocation()
    {
        return getFile();
    }

    DebugAddress getSource( int i )
    {
        return getAddress( i );
    }

    DebugAddress addressAt( int i )
    {
        return getAddress( i );
    }

    SourceBreak getSourceBreak()
    {
        return getBreakpoint();
    }
}
