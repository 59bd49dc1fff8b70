package net.rim.ide.core;

/**
 * The error raised when an operation would touch something the device keeps secure.
 */
public class IDESecurityError extends IDEError
{
    /**
     * A subclass of IDEError, so any catch of IDEError also catches it.
     */
    public IDESecurityError( String msg )
    {
        super( msg );
    }
}
