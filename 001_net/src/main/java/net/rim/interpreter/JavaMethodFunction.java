/*
 * Exposes one reflected Java method to scripts. call unwraps the receiver when the this object is
 * a JavaObjectWrapper, invokes the method with the arguments from getJavaArguments, and maps the
 * Java result to a script value by the type code of the declared return class. Reflection failures
 * are rethrown as ScriptExceptions carrying the exception's text.
 */
package net.rim.interpreter;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import net.rim.runtime.RuntimeHelper;

/**
 * A JavaMethodFunction represents a single java method.
 */
class JavaMethodFunction extends OverloadMember {

    ////////////////////////////////////////////////////////////////
    // instance fields
    ////////////////////////////////////////////////////////////////

    private Method method;
    private Class declaringClass;
    private String shortName;
    /**
     * Declared return class; its RuntimeHelper.typeCode selects the conversion in call.
     */
    private Class r;

    ////////////////////////////////////////////////////////////////
    // constructor
    ////////////////////////////////////////////////////////////////

    JavaMethodFunction( JavaClassWrapper context,
            String key, String className, Class kind,
            Method m, Class r, Class[] parms ) {
        super( "JavaMethod", context, className, r, parms, false );
        this.method = m;
        this.declaringClass = kind;
        // Lets invoke reach the method even where Java access checks would otherwise refuse it.
        this.method.setAccessible( true );
        this.r = r;
        this.shortName = key;
    }

    /**
     * Gets the short name.
     *
     * @return The short name for the method.
     * This is just the name of the method, with no signature.
     */
    public String getShortName() { return shortName; }

    ////////////////////////////////////////////////////////////////
    // public method
    ////////////////////////////////////////////////////////////////
    
    public long call()
    throws ScriptException {
        try {
            Object obj = null;
            // Any other this value leaves the receiver null, which Method.invoke accepts only for
            // static methods.
            if( getThisObject() instanceof JavaObjectWrapper )
                obj = ((JavaObjectWrapper)getThisObject()).unwrap();
            Object result = method.invoke( obj, getJavaArguments() );
            // convert the result according to the return type's code
            switch( RuntimeHelper.typeCode( r ) ) {
            case 7: 
                return ValueOps.fromBoolean(
                        ((Boolean)result).booleanValue() );
            case 0:
                return ValueOps.fromByte(
                        ((Byte)result).byteValue() );
            case 1:
                return ValueOps.fromChar(
                        ((Character)result).charValue() );
            case 2:
                return ValueOps.fromDouble(
                        ((Double)result).doubleValue() );
            case 3:
                return ValueOps.fromFloat(
                        ((Float)result).floatValue() );
            case 4:
                return ValueOps.fromInt(
                        ((Integer)result).intValue() );
            case 5:
                return ValueOps.fromLong(
                        (Long)result );
            case 6:
                return ValueOps.fromShort(
                        ((Short)result).shortValue() );
            case 10:
                return ValueOps.fromString(
                        (String)result );
            case 8:
                // fall through
            case 9:
                return result == null
                    ? ValueOps.NULL
                    : ValueOps.fromObject( JavaObjectWrapper.wrap( result ) );
            }
        }
        catch( InvocationTargetException ite ) {
            // The target's own exception is not rethrown; only its toString text reaches the
            // script.
            throw ScriptException.create( ite.toString() );
        }
        catch( IllegalAccessException iae ) {
            throw ScriptException.create( iae.toString() );
        }
        catch( IllegalArgumentException ie ) {
            throw ScriptException.create( ie.toString() );
        }
        // Reached for any type code without a case, so such calls yield undefined.
        return ValueOps.UNDEFINED;
    }
}
