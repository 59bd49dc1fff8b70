/*
 * Exposes the overloaded constructors of a Java class as one callable script function; call passes
 * the owning JavaClassWrapper and the current argument window to ScriptGlobal.constructJavaObject.
 */
package net.rim.interpreter;

/**
 * A JavaConstructorFunction represents an overloaded java
 * constructor.
 */
class JavaConstructorFunction extends OverloadedMember {

    ////////////////////////////////////////////////////////////////
    // constructors
    ////////////////////////////////////////////////////////////////

    JavaConstructorFunction( JavaClassWrapper context, String className ) {
        super( "JavaOverloadedConstructor", context, className, true );
    }

    ////////////////////////////////////////////////////////////////
    // public method
    ////////////////////////////////////////////////////////////////

    public long call()
    throws ScriptException {
        JavaClassWrapper thisObj = getOwner();
        // arguments, argOffset and argCount are the inherited call frame; the second argument is
        // passed as null and the result is returned unchanged.
        return ScriptGlobal.current().constructJavaObject(
                thisObj, null, arguments, argOffset, argCount );
    }
}
