/*
 * Subclass of IDEError whose two constructors pass a message or a cause straight to IDEError.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

/**
 * A variant of IDEError.
 */
public class IDESilentError extends IDEError
{

    public IDESilentError( String msg )
    {
        super( msg );
    }

    /**
     * Package-private, so only code in net.rim.ide can build one from a Throwable.
     */
    IDESilentError( Throwable x )
    {
        super( x );
    }

}
