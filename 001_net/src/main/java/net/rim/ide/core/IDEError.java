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
        // The message is the cause's toString, which also names the cause's class.
        super( x.toString(), x );
    }

    /**
     * Puts the text in front of the message.
     */
    public void addMessage( String text )
    {
        // Each call goes in front of the earlier ones, so the text added last is read first.
        prefix = text + prefix;
    }

    public String getMessage()
    {
        return prefix.length() == 0 ? super.getMessage() : prefix + super.getMessage();
    }

    public String toString()
    {
        return getMessage();
    }

    private String prefix = "";
}
