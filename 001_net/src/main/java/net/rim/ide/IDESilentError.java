package net.rim.ide;

import net.rim.ide.core.IDEError;

/**
 * A variant of IDEError.
 */
class IDESilentError extends IDEError
{

    /**
     * Adds no state or behaviour; only its type sets it apart from IDEError.
     */
    IDESilentError( String msg )
    {
        super( msg );
    }

    IDESilentError( Throwable x )
    {
        super( x );
    }

}
