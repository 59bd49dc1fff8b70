package net.rim.interpreter;

import java.lang.reflect.Field;

class NativeByteField extends ObjectProperty
{
  NativeByteField(Field javaField)
  {
    this.javaField = javaField;
  }
  
  // Get the value of the javaField
  protected long readValue(Object self) throws IllegalAccessException, ScriptException
  {
    // Reads the byte as signed, so values fall between -128 and 127.
    return ValueOps.fromInt(javaField.getByte(self));
  }

  // Set the given value in the javaField;
  protected void writeValue(Object self, long value) 
  throws IllegalAccessException, ScriptException
  {
    // Only the low 8 bits of the int32 value are kept. For example, 300 is stored as 44.
    javaField.setByte(self, (byte)Conversions.toInt32(value));
  }

}
