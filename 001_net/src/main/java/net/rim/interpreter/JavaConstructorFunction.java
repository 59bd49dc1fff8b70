package net.rim.interpreter;

/**
 * A JavaConstructorFunction represents an overloaded java
 * constructor.
 */
class JavaConstructorFunction extends JavaOverloadedFunction {

    ////////////////////////////////////////////////////////////////
    // constructors
    ////////////////////////////////////////////////////////////////

    JavaConstructorFunction( ScriptContext context, String className ) {
        super( "JavaOverloadedConstructor", context, className, true );
    }

    ////////////////////////////////////////////////////////////////
    // public method
    ////////////////////////////////////////////////////////////////

    public long call()
    throws ScriptException {
        // The owner must be a JavaClassObject; any other owner makes this cast throw
        // ClassCastException.
        JavaClassObject thisObj = (JavaClassObject) getOwner();
        // Overload resolution and construction happen in the global, which receives the arguments
        // of this call unchanged.
        return ScriptGlobal.current().constructJavaObject(
                thisObj, null, callScope, callArgs, callArgCount );
    }
}
