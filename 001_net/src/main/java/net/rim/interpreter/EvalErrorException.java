/*
 * Creates an EvalError native error using the current global's EvalError prototype.
 */
package net.rim.interpreter;

public class EvalErrorException extends NativeError
{
    public EvalErrorException(String message)
    {
        super("EvalError", message, ScriptGlobal.current().evalErrorPrototype);
    }
}
