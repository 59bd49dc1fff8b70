package net.rim.interpreter;

import java.lang.reflect.Field;

////////////////////////////////////////////////////////////////
// JavaFieldSlot
// help to get the double field value for an object and set a
// value for an object.
////////////////////////////////////////////////////////////////

class JavaFieldSlot extends ObjectProperty {

    /**
     * The field is always read and written as a double, so it must be a numeric field that widens
     * to or from double.
     */
    JavaFieldSlot( Field fs ) { field = fs; }

    protected long getValue( Object obj )
    throws IllegalAccessException, ScriptException {
        return ValueOps.fromDouble( field.getDouble( obj ) );
    }

    protected void setValue( Object obj, long value )
    throws IllegalAccessException, ScriptException {
        // Script values are converted to a double first; a field narrower than double makes
        // setDouble throw IllegalArgumentException.
        field.setDouble( obj, Conversions.toDouble( value ) );
    }
}
