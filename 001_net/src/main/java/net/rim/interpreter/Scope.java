package net.rim.interpreter;

/**
 * One link of a scope chain: the object whose properties are the names in scope, and the object
 * used as this for a function found there (the with object).
 */
class Scope
{
    /** The enclosing scope; null for the global scope. */
    Scope parent;
    ScriptObject object;
    /**
     * In a filter, both object and with are the node being tested.
     */
    ScriptObject with;

    Scope(Scope parent, ScriptObject object, ScriptObject with)
    {
        this.parent = parent;
        this.object = object;
        this.with = with;
    }
}
