/*
 * Defines the URIError prototype, chained to the current global's Error prototype, and a
 * constructor bound to that prototype.
 */
package net.rim.interpreter;

class UriErrorPrototype extends ErrorPrototype
{
    static class UriErrorConstructor extends ErrorPrototype.ErrorConstructor
    {
        UriErrorConstructor()
        {
            // The global's uriErrorPrototype must be built first, and ScriptGlobal creates it
            // before this constructor.
            super("URIError", ScriptGlobal.current().uriErrorPrototype);
        }
    }

    UriErrorPrototype()
    {
        super("URIError", ScriptGlobal.current().errorPrototype);
    }

    void linkConstructor()
    {
        setConstructor(ScriptGlobal.current().uriErrorConstructor);
    }
}
