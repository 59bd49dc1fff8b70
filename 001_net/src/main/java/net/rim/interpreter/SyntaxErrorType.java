package net.rim.interpreter;

/** 
 * Error type registered under the name "SyntaxError".
 */
class SyntaxErrorType extends ErrorPrototype
{
    /**
     * Subtype built on the syntaxErrorPrototype of the current global.
     */
    static class SyntaxErrorSubtype extends ErrorPrototype.ErrorConstructor
    {
        SyntaxErrorSubtype()
        {
            super("SyntaxError", ScriptGlobal.current().syntaxErrorPrototype);
        }
    }

    SyntaxErrorType()
    {
        // Takes nativeErrorBase from the global current at construction time.
        super("SyntaxError", ScriptGlobal.current().errorPrototype);
    }

    void linkConstructor()
    {
        // Sets the constructor property to the SyntaxError constructor of the current global.
        setConstructor(ScriptGlobal.current().syntaxErrorConstructor);
    }
}
