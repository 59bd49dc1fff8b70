package net.rim.interpreter;

/**
 * The prototype of an error type (Error, EvalError, RangeError, ReferenceError, SyntaxError,
 * TypeError, URIError). It holds the type's name, an empty default message and toString; its
 * constructor function makes the instances.
 */
class ErrorPrototype extends ScriptObject
{
    /** The constructor function of an error type: Error(message) and new Error(message). */
    static class ErrorConstructor extends FunctionBase
    {
        private String typeName;
        private ScriptObject instancePrototype;

        ErrorConstructor(String name, ScriptObject proto)
        {
            super(name, proto);
            typeName = name;
            instancePrototype = proto;
        }

        public long call() throws ScriptException
        {
            long msg = getArg(0);
            // An undefined message is passed as null rather than as the text "undefined".
            String text = ValueOps.getTag(msg) == ValueOps.TAG_UNDEFINED
                    ? null : Conversions.toJavaString(msg);
            // With or without new, the call makes a new error, and the this object is not used.
            return ValueOps.fromObject(new NativeError(typeName, text, instancePrototype));
        }
    }

    private String typeName;

    /** The prototype of Error itself. */
    ErrorPrototype()
    {
        this(NativeNames.ERROR, ScriptGlobal.current().objectPrototype);
    }

    /** The prototype of the error type name, which inherits from parent. */
    ErrorPrototype(String name, ScriptObject parent)
    {
        // Every error type shares the class name ERROR; the name property carries the type.
        super(NativeNames.ERROR, parent);
        typeName = name;
        addProperty(NativeNames.NAME, DONTENUM, ValueOps.fromString(name));
        addProperty(NativeNames.MESSAGE, DONTENUM, ValueOps.fromString(""));
        // Only the prototype whose parent is Object.prototype defines toString; the other error
        // types inherit it through parent.
        if (parent == ScriptGlobal.current().objectPrototype)
            defineFunction(new HostFunction(NativeNames.ERROR, NativeNames.TO_STRING)
            {
                public long call() throws ScriptException
                {
                    ScriptObject thiz = getThisObject();
                    String msg = Conversions.toJavaString(thiz.get(NativeNames.MESSAGE));
                    String name = Conversions.toJavaString(thiz.get(NativeNames.NAME));
                    // An empty message writes the name alone, otherwise it writes "name: message".
                    return ValueOps.fromString(msg.length() == 0 ? name : name + ": " + msg);
                }
            });
    }

    /** Sets the constructor property once the constructor function exists. */
    void setConstructor(HostFunction constructor)
    {
        addProperty(NativeNames.CONSTRUCTOR, DONTENUM, ValueOps.fromFunction(constructor));
    }

    void linkConstructor()
    {
        // The global's errorConstructor must already be set, or this stores whatever the field
        // holds.
        setConstructor(ScriptGlobal.current().errorConstructor);
    }
}
