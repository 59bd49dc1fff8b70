/*
 * Groups the Java methods sharing one name; invoke passes the first overload and the whole group,
 * with the call's arguments and this object, to the current global to select and run an overload,
 * and simplify collapses groups of zero or one.
 */
package net.rim.interpreter;

/**
 * This object is for collecting the overloads of Java methods.
 */
class OverloadedJavaMethod
    extends OverloadedMember
{

    OverloadedJavaMethod(JavaClassWrapper classWrapper, String baseName)
    {
        super("JavaOverloadedMethod", classWrapper, baseName, false);
    }

    public long invoke() throws ScriptException
    {
        JavaMethodFunction m = (JavaMethodFunction)firstMethod();
        return ScriptGlobal.current().invokeOverload(m, this, arguments, argOffset, argCount, thisObject);
    }

    HostFunction simplify()
    {
        switch (overloadCount()) {
        case 0:
            return null;
        case 1:
            return getOverloadAt(0);
        default:
            return this;
        }
    }

}
