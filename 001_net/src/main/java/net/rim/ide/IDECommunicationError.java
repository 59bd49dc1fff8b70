package net.rim.ide;

import net.rim.ide.core.IDEError;

/**
 * The error raised when the connection to the debug target fails.
 */
public class IDECommunicationError extends IDEError
{
    public IDECommunicationError( Throwable x )
    {
        // x is the connection failure, passed on to IDEError.
        super( x );
    }
}
