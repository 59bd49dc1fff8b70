package net.rim.ide.core;

import java.io.IOException;

/**
 * Raised when a settings, workspace or project file does not start with the header line.
 */
public class InvalidPropertyFileException extends IOException
{
    /**
     * An IOException, so readers that catch IOException also catch this.
     */
    public InvalidPropertyFileException( String msg )
    {
        super( msg );
    }
}
