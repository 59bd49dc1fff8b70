/*
 * Creates a SyntaxError native error using the current global's SyntaxError prototype.
 */
package net.rim.interpreter;

public class SyntaxErrorException extends NativeError
{
    public SyntaxErrorException(String message)
    {
        super("SyntaxError", message, ScriptGlobal.current().syntaxErrorPrototype);
    }
}
