package net.rim.interpreter;

import java.lang.reflect.Field;

////////////////////////////////////////////////////////////////
// JavaFieldSlot
// help to get the double javaField value for an object and set a
// value for an object.
////////////////////////////////////////////////////////////////

class JavaFieldSlot extends ObjectProperty {

    /**
     * The javaField is always read and written as a double, so it must be a numeric javaField that widens
     * to or from double.
     */
    JavaFieldSlot( Field fs ) { javaField = fs; }

    protected long readValue( Object obj )
    throws IllegalAccessException, ScriptException {
        return ValueOps.fromDouble( javaField.getDouble( obj ) );
    }

    protected void writeValue( Object obj, long value )
    throws IllegalAccessException, ScriptException {
        // Script values are converted to a double first; a javaField narrower than double makes
        // setDouble throw IllegalArgumentException.
        javaField.setDouble( obj, Conversions.toNumber( value ) );
    }
}
