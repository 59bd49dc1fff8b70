package net.rim.interpreter;

/** 
 * Error type registered under the name "ReferenceError".
 */
class ReferenceErrorType extends ErrorPrototype
{
    /**
     * Subtype built on the referenceErrorPrototype of the current global.
     */
    static class ReferenceErrorSubtype extends ErrorPrototype.ErrorConstructor
    {
        ReferenceErrorSubtype()
        {
            super("ReferenceError", ScriptGlobal.current().referenceErrorPrototype);
        }
    }

    ReferenceErrorType()
    {
        // Built on the errorPrototype of the script global current at construction time.
        super("ReferenceError", ScriptGlobal.current().errorPrototype);
    }

    void linkConstructor()
    {
        // Sets the constructor property to the ReferenceError constructor of the current global.
        setConstructor(ScriptGlobal.current().referenceErrorConstructor);
    }
}
