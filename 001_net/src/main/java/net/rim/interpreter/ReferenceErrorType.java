package net.rim.interpreter;

/** 
 * Error type registered under the name "ReferenceError".
 */
class ReferenceErrorType extends NativeErrorType
{
    /**
     * Subtype built on the referenceErrorBase of the current global.
     */
    static class ReferenceErrorSubtype extends NativeErrorType.Subtype
    {
        ReferenceErrorSubtype()
        {
            super("ReferenceError", ScriptGlobal.current().referenceErrorBase);
        }
    }

    ReferenceErrorType()
    {
        // Built on the nativeErrorBase of the script global current at construction time.
        super("ReferenceError", ScriptGlobal.current().nativeErrorBase);
    }

    void throwError() 
    {
        // Raises the shared ReferenceError object of the current global.
        raise(ScriptGlobal.current().referenceErrorObject);
    }
}
