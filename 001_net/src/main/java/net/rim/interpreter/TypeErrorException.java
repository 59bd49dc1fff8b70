package net.rim.interpreter;

/**
 * A TypeError exception.
 */
public class TypeErrorException extends NativeError {
    /**
     * Creates a TypeError exception.
     *
     * @param message  a message associated with the exception.
     */
    public TypeErrorException( String message ) {
        // Looks up the TypeError prototype from the current script global, so one must be active
        // on this thread.
        super( "TypeError", message, ScriptGlobal.current().typeErrorPrototype );
    }
}
