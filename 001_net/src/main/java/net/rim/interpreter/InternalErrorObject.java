package net.rim.interpreter;

/**
 * An InternalError: a fault inside the engine rather than in the script. Unlike the other error
 * types it takes the plain Error prototype.
 */
public class InternalErrorObject extends NativeError {
    /**
     * The name is always "InternalError"; the message is passed on as given.
     */
    public InternalErrorObject(final String message) {
        super("InternalError", message);
    }
}
