package net.rim.ide.core;

/**
 * The error the IDE reports to the user; its text is what is shown.
 */
public class IDEError extends Exception
{
    public IDEError( String msg )
    {
        super( msg );
    }

    public IDEError( Throwable x )
    {
        super( x.toString(), x );
    }

    public String toString()
    {
        return getMessage();
    }
}
