package net.rim.runtime;

import net.rim.parser.ErrorMessages;
import net.rim.parser.Token;

/**
 * The source of error messages.
 */
public class MessageLookup implements Token
{
    /**
     * whether initialized.
     */
    private static boolean initialized = false;

    /**
     * Returns the message with given id.
     * 
     * @param id
     *            the given message id
     * @return the message with given id
     */
    public static synchronized String lookupMessage(int id)
    {
        // id must be a valid index into ErrorMessages.messages, or an
        // ArrayIndexOutOfBoundsException is thrown.
        return ErrorMessages.messages[id];
    }
}
