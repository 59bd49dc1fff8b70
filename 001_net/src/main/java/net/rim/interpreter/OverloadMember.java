/*
 * Represents a single Java method or constructor overload as a HostFunction and links script
 * values to its Java parameter types. The static cost scores one value against one type, and the
 * instance cost sums those scores over a range of arguments, giving NO_MATCH when the count
 * differs or any one argument cannot be passed; lower totals mean a closer fit. Once an overload
 * is chosen, buildArguments converts each argument of the running call with the static toJava.
 * toJava is also used by NativeObjectArray when an element is written.
 */
package net.rim.interpreter;

import net.rim.runtime.MessageLookup;
import net.rim.runtime.RuntimeHelper;

/**
 * One Java method or constructor with its parameter types: it converts the script arguments of
 * a call to Java values, and rates how well given arguments fit its parameters so that an
 * overloaded member can pick the best overload.
 */
abstract class OverloadMember extends HostFunction
{
    /** A value that cannot be passed as the parameter type. */
    static final int NO_MATCH = Integer.MAX_VALUE;

    private JavaClassWrapper owner;
    private Class returnType;
    private Class[] parameterTypes;

    OverloadMember(String type, JavaClassWrapper owner, String name, Class returnType,
            Class[] parameterTypes, boolean isConstructor)
    {
        // The function's declared arity is the number of Java parameters.
        super(type, RuntimeHelper.intern(name), parameterTypes.length, isConstructor);
        this.owner = owner;
        this.returnType = returnType;
        this.parameterTypes = parameterTypes;
    }

    JavaClassWrapper getOwner()
    {
        return owner;
    }

    /** The name with the parameter types, "name(int,java.lang.String)": one per overload. */
    String signature()
    {
        return getName();
    }

    int parameterCount()
    {
        return parameterTypes.length;
    }

    /** How well the arguments fit the parameters: lower is better, NO_MATCH if they cannot. */
    int cost(long[] args, int offset, int count)
    {
        // The count must match exactly, so a call with two arguments never picks a three-parameter
        // overload.
        if (count != parameterTypes.length)
            return NO_MATCH;
        int total = 0;
        for (int i = 0; i < count; i++)
        {
            int c = cost(args[offset + i], parameterTypes[i]);
            // One unusable argument rules out the whole overload; returning before the add also
            // keeps total from overflowing, since NO_MATCH is Integer.MAX_VALUE.
            if (c == NO_MATCH)
                return NO_MATCH;
            total += c;
        }
        // For (5, "a") against (long, String) the total is 1 + 0 = 1, which beats (double, Object)
        // at 2 + 2 = 4.
        return total;
    }

    /** The arguments of the running call, as Java values of the parameter types. */
    Object[] buildArguments() throws ScriptException
    {
        Object[] result = new Object[parameterTypes.length];
        for (int i = 0; i < result.length; i++)
            result[i] = toJava(argument(i), parameterTypes[i]);
        return result;
    }

    Object[] getJavaArguments() throws ScriptException
    {
        return buildArguments();
    }

    private static boolean isNumeric(Class t)
    {
        return t == Integer.TYPE || t == Long.TYPE || t == Double.TYPE || t == Float.TYPE
                || t == Short.TYPE || t == Byte.TYPE || t == Character.TYPE;
    }

    /** How well the value fits the Java type t. */
    static int cost(long v, Class t)
    {
        // Integer-tagged values rank int best and double-tagged values rank double best, so an int
        // argument prefers an int overload to a long or double one.
        switch (ValueOps.getTag(v))
        {
        case ValueOps.TAG_NUMBER:
            if (t == Integer.TYPE || t == Integer.class)
                return 0;
            if (t == Long.TYPE || t == Long.class)
                return 1;
            if (t == Double.TYPE || t == Double.class)
                return 2;
            if (t == Float.TYPE || t == Float.class)
                return 3;
            if (t == Short.TYPE || t == Byte.TYPE || t == Character.TYPE)
                return 4;
            // Any other type that accepts an Integer, such as Number or Object, is a last resort
            // at 5.
            return t.isAssignableFrom(Integer.class) ? 5 : NO_MATCH;
        case ValueOps.TAG_DOUBLE:
            if (t == Double.TYPE || t == Double.class)
                return 0;
            if (t == Float.TYPE || t == Float.class)
                return 1;
            // A double can still go to an integer or char parameter at cost 3, and toJava narrows
            // it.
            if (isNumeric(t))
                return 3;
            return t.isAssignableFrom(Double.class) ? 5 : NO_MATCH;
        case ValueOps.TAG_BOOLEAN:
            if (t == Boolean.TYPE || t == Boolean.class)
                return 0;
            return t.isAssignableFrom(Boolean.class) ? 5 : NO_MATCH;
        case ValueOps.TAG_STRING:
            if (t == String.class)
                return 0;
            // A one-character string fits a char parameter, ranked just below String itself.
            if (t == Character.TYPE && ValueOps.getString(v).length() == 1)
                return 1;
            return t.isAssignableFrom(String.class) ? 2 : NO_MATCH;
        case ValueOps.TAG_NULL:
        case ValueOps.TAG_UNDEFINED:
            // null and undefined fit any reference type at cost 1 and no primitive type.
            return t.isPrimitive() ? NO_MATCH : 1;
        default:
        {
            ScriptObject o = ValueOps.getObject(v);
            if (o instanceof JavaObjectWrapper)
            {
                Object java = ((JavaObjectWrapper) o).unwrap();
                if (t.isInstance(java))
                {
                    // A closer type is a better fit.
                    int distance = 0;
                    // The distance counts superclass steps from the object's class to t; for an
                    // interface t the walk ends at null, so an ArrayList passed as List scores 4:
                    // ArrayList, AbstractList, AbstractCollection, Object.
                    for (Class c = java.getClass(); c != null && c != t; c = c.getSuperclass())
                        distance++;
                    return distance;
                }
                return NO_MATCH;
            }
            // A wrapped Java class is accepted only by a Class parameter.
            if (o instanceof JavaClassWrapper && t == Class.class)
                return 0;
            return NO_MATCH;
        }
        }
    }

    /** The value as a Java value of type t. */
    static Object toJava(long v, Class t) throws ScriptException
    {
        // null and undefined become Java null for every t.
        switch (ValueOps.getTag(v))
        {
        case ValueOps.TAG_NULL:
        case ValueOps.TAG_UNDEFINED:
            return null;
        case ValueOps.TAG_OBJECT:
        {
            ScriptObject o = ValueOps.getObject(v);
            // Wrappers give back their Java object or class without checking it against t.
            if (o instanceof JavaObjectWrapper)
                return ((JavaObjectWrapper) o).unwrap();
            if (o instanceof JavaClassWrapper)
                return ((JavaClassWrapper) o).getJavaClass();
            // Any other script object is accepted only for a String parameter, through string
            // conversion; otherwise a ScriptException is raised.
            if (t == String.class)
                return Conversions.toStringValue(v);
            throw ScriptException.create(MessageLookup.lookupMessage(40));
        }
        default:
            break;
        }
        if (t == Boolean.TYPE || t == Boolean.class)
            return Boolean.valueOf(Conversions.toBoolean(v));
        if (t == String.class)
            return Conversions.toStringValue(v);
        // A one-character string becomes that character; anything else is read as a UTF-16 code
        // unit, so 65 becomes 'A'.
        if (t == Character.TYPE || t == Character.class)
        {
            if (ValueOps.getTag(v) == ValueOps.TAG_STRING && ValueOps.getString(v).length() == 1)
                return new Character(ValueOps.getString(v).charAt(0));
            return new Character((char) Conversions.toUint16(v));
        }
        double d = Conversions.toNumber(v);
        // Integer, Short and Byte go through toInt32 and then a cast that wraps, so 300 becomes 44
        // as a byte; long and float are cast from the double.
        if (t == Integer.TYPE || t == Integer.class)
            return new Integer(Conversions.toInt32(v));
        if (t == Long.TYPE || t == Long.class)
            return new Long((long) d);
        if (t == Double.TYPE || t == Double.class)
            return new Double(d);
        if (t == Float.TYPE || t == Float.class)
            return new Float((float) d);
        if (t == Short.TYPE || t == Short.class)
            return new Short((short) Conversions.toInt32(v));
        if (t == Byte.TYPE || t == Byte.class)
            return new Byte((byte) Conversions.toInt32(v));
        // Other reference types (Object, Number, CharSequence...)
        switch (ValueOps.getTag(v))
        {
        // For Object-like parameters the script type picks the Java type: strings stay String,
        // booleans become Boolean, int-tagged numbers Integer, and every other value a Double.
        case ValueOps.TAG_STRING:
            return ValueOps.getString(v);
        case ValueOps.TAG_BOOLEAN:
            return Boolean.valueOf(ValueOps.getBoolean(v));
        case ValueOps.TAG_NUMBER:
            return new Integer(ValueOps.getInt(v));
        default:
            return new Double(d);
        }
    }
}
