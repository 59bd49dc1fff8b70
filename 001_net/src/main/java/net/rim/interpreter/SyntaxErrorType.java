package net.rim.interpreter;

/** 
 * Error type registered under the name "SyntaxError".
 */
class SyntaxErrorType extends NativeErrorType
{
    /**
     * Subtype built on the syntaxErrorBase of the current global.
     */
    static class SyntaxErrorSubtype extends NativeErrorType.Subtype
    {
        SyntaxErrorSubtype()
        {
            super("SyntaxError", ScriptGlobal.current().syntaxErrorBase);
        }
    }

    SyntaxErrorType()
    {
        // Takes nativeErrorBase from the global current at construction time.
        super("SyntaxError", ScriptGlobal.current().nativeErrorBase);
    }

    void throwError() 
    {
        // Raises the shared SyntaxError object of the current global.
        raise(ScriptGlobal.current().syntaxErrorObject);
    }
}
