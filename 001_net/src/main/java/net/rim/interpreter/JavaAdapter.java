/*
 * Makes a script object usable as a Java implementation of an interface. create checks the wrapped
 * class and builds a java.lang.reflect.Proxy whose handler holds the global and the script object.
 * Each interface call then reaches invoke. invoke binds the global to the calling thread, looks up
 * the adapter's function of the same name, converts the Java arguments to script values, calls it
 * with the adapter as this, and converts the result to the method's return type.
 */
package net.rim.interpreter;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import net.rim.runtime.MessageLookup;

/**
 * The Java object made by the adapter syntax new Interface() { method: function(...) {...} }:
 * a proxy of the interface whose methods call the script functions of the same names on the
 * adapter object, in the global that made it.
 */
class JavaAdapter implements InvocationHandler
{
    private ScriptGlobal global;
    private ScriptObject adapter;

    private JavaAdapter(ScriptGlobal global, ScriptObject adapter)
    {
        this.global = global;
        this.adapter = adapter;
    }

    static long create(ScriptGlobal global, JavaClassWrapper owner, ScriptObject adapter, int argCount)
        throws ScriptException
    {
        Class c = owner.getJavaClass();
        // Only an interface can be proxied, and the adapter takes no constructor arguments.
        // Breaking either rule raises a script TypeError.
        if (!c.isInterface())
            throw ScriptException.newTypeError(MessageLookup.lookupMessage(66));
        if (argCount != 0)
            throw ScriptException.newTypeError(MessageLookup.lookupMessage(65));
        Object proxy = Proxy.newProxyInstance(c.getClassLoader(), new Class[] { c },
                new JavaAdapter(global, adapter));
        return ValueOps.fromObject(JavaObjectWrapper.wrap(proxy));
    }

    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
    {
        String name = method.getName();
        // Methods declared by Object are answered without calling script code: equals is identity,
        // hashCode is the identity hash, and any other method returns a fixed description string.
        if (method.getDeclaringClass() == Object.class)
        {
            if (name.equals("equals"))
                return Boolean.valueOf(proxy == args[0]);
            if (name.equals("hashCode"))
                return new Integer(System.identityHashCode(proxy));
            return "[JavaAdapter " + method.getDeclaringClass().getName() + "]";
        }
        global.bindThread();
        FunctionObject f = ValueOps.asFunction(adapter.get(name));
        if (f == null)
            throw new UnsupportedOperationException(
                    net.rim.runtime.RuntimeHelper.formatTwo(MessageLookup.lookupMessage(67), name, name));
        int n = args == null ? 0 : args.length;
        long[] values = new long[n];
        for (int i = 0; i < n; i++)
            values[i] = toScript(args[i]);
        long result = global.callFunction(f, adapter, values);
        Class r = method.getReturnType();
        if (r == Void.TYPE)
            return null;
        return OverloadMember.toJava(result, r);
    }

    private static long toScript(Object o) throws ScriptException
    {
        if (o == null)
            return ValueOps.NULL;
        if (o instanceof String)
            return ValueOps.fromString((String) o);
        if (o instanceof Boolean)
            return ValueOps.fromBoolean(((Boolean) o).booleanValue());
        // A Long is wrapped as a Java object rather than turned into a double. Other Number types
        // become script numbers.
        if (o instanceof Number && !(o instanceof Long))
            return ValueOps.fromDouble(((Number) o).doubleValue());
        return ValueOps.fromObject(JavaObjectWrapper.wrap(o));
    }
}
