package net.rim.interpreter;

import java.lang.reflect.Field;

class NativeByteField extends FieldAccessor
{
  NativeByteField(Field field)
  {
    this.field = field;
  }
  
  // Get the value of the field
  protected long getValue(Object self) throws IllegalAccessException, ScriptException
  {
    // Reads the byte as signed, so values fall between -128 and 127.
    return ValueOps.toValue(field.getByte(self));
  }

  // Set the given value in the field;
  protected void setValue(Object self, long value) 
  throws IllegalAccessException, ScriptException
  {
    // Only the low 8 bits of the int32 value are kept. For example, 300 is stored as 44.
    field.setByte(self, (byte)Conversions.toInt32(value));
  }

}
