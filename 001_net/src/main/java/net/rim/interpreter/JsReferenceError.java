package net.rim.interpreter;

/**
 * A specific error implementation for a reference error
 * 
 */
public class JsReferenceError extends NativeError {
    /**
     * create a reference error type error to the given message<p/>
     */
    public JsReferenceError(String message) {
        // Uses the reference error prototype of the current global, so it must be built while a
        // global is active.
        super("ReferenceError", message, ScriptGlobal.current().referenceErrorPrototype);
    }
}
