package net.rim.interpreter;

import java.lang.reflect.Field;

class NativeCharField extends FieldAccessor
{
  NativeCharField(Field field)
  {
    this.field = field;
  }
  
  // Get the value of the field
  protected long getValue(Object self) throws IllegalAccessException, ScriptException
  {

    // Read as an unsigned char code from 0 to 65535.
    return ValueOps.toValue(field.getChar(self));
  }

  // Set the given value in the field;
  protected void setValue(Object self, long value) 
  throws IllegalAccessException, ScriptException
  {
    // Only the low 16 bits are kept. For example, -1 is stored as 65535.
    field.setChar(self, (char) Conversions.toInt32(value));
  }

}
