package net.rim.interpreter;

import java.lang.reflect.Field;
import net.rim.runtime.MessageLookup;
import net.rim.runtime.RuntimeHelper;

/**
 * Base class for a script object that reads and writes a Java field by
 * reflection. Values cross the boundary in their packed long form.
 */

abstract class ObjectProperty extends ScriptObject {
  /**
   * The field that backs the property.
   */

  protected Field javaField;

  /**
   * The field's host class. Used to report access errors.
   */

  protected Class javaClass;

  /**
   * Create the accessor that matches the type code of the field's type.
   */

  static ObjectProperty of( Class clas, Field f ) {
    // The accessor class is chosen by RuntimeHelper.typeCode of the field's declared type. Codes 0
    // to 6 each get their own class; every other code falls to JavaFieldSlot.
    Class type = f.getType();

    switch ( RuntimeHelper.typeCode( type ) ) {
      case RuntimeHelper.KIND_BYTE:
        return new NativeByteField( f );

      case RuntimeHelper.KIND_CHAR:
        return new NativeCharField( f );

      case RuntimeHelper.KIND_SHORT:
        return new ShortFieldSlot( f );

      case RuntimeHelper.KIND_INT:
        return new IntFieldAccessor( f );

      case RuntimeHelper.KIND_FLOAT:
        return new FloatFieldSlot( f );

      case RuntimeHelper.KIND_LONG:
        return new JavaFieldSlot2( f );

      case RuntimeHelper.KIND_BOOLEAN:
        return new BooleanFieldAccessor( f );

      case RuntimeHelper.KIND_DOUBLE:
        return new JavaFieldSlot( f );
      default:
        return new FieldProperty( f );
    }
  }

  /**
   * Construct an exception for an object access error.
   */

  private ScriptException memberError() {
    // The error names both the host class and the field, so javaClass and javaField must be set
    // before any read or write can fail.
    return
      ScriptException.accessError(
        MessageLookup.lookupMessage( 60 ),
        javaField.getDeclaringClass().getName(),
        javaField.getName()
        );
  }

  /**
   * Read the value of the object property. Access failures are reported
   * as a ScriptException.
   */

  long getValue( Object receiver ) throws ScriptException {
    try {
      // Only IllegalAccessException is translated here; a ScriptException from readValue passes
      // through unchanged.
      return readValue( receiver );
    }
    catch ( IllegalAccessException iae ) {
      throw memberError();
    }
  }

  /**
   * Set the property to 'value'. Access failures are reported as a
   * ScriptException.
   */

  boolean setValue( Object receiver, long value )
    throws ScriptException {

    try {
      writeValue( receiver, value );

      // Success always reports true; a failed write throws instead of returning false.
      return true;
    }
    catch ( IllegalAccessException iae ) {
      throw memberError();
    }
  }

  /**
   * Read the value of the field. Must be overridden. Shall return a
   * scripting value.
   */

  protected abstract long readValue( Object o ) throws ScriptException,
    IllegalAccessException;

  /**
   * Write the value of the field. Must be overridden.
   */

  protected abstract void writeValue( Object o, long value )
    throws ScriptException, IllegalAccessException;
}
