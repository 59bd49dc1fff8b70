package net.rim.interpreter;

import java.lang.reflect.Field;

class NativeCharField extends ObjectProperty
{
  NativeCharField(Field javaField)
  {
    this.javaField = javaField;
  }
  
  // Get the value of the javaField
  protected long readValue(Object self) throws IllegalAccessException, ScriptException
  {

    // Read as an unsigned char code from 0 to 65535.
    return ValueOps.fromInt(javaField.getChar(self));
  }

  // Set the given value in the javaField;
  protected void writeValue(Object self, long value) 
  throws IllegalAccessException, ScriptException
  {
    // Only the low 16 bits are kept. For example, -1 is stored as 65535.
    javaField.setChar(self, (char) Conversions.toInt32(value));
  }

}
