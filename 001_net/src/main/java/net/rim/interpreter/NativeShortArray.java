/*
 * Script view of a Java short array, with each index mapped through toIndex against arrayLength.
 */
package net.rim.interpreter;

class NativeShortArray extends TypedArrayBase
{
  NativeShortArray(short[] array) throws ScriptException
  {
    super(array, array.length);
  }
  
  NativeShortArray(int length) throws ScriptException
  { 
    this(new short[length]);
  }
  
  /**
   * The cast keeps the low 16 bits of the int32 value, so 70000 is stored as 4464.
   */
  public boolean setElement(long index, long value) 
  throws ScriptException
  {
    ((short[])wrapped)[toIndex(index, arrayLength)] 
	                      = (short) Conversions.toInt32(value);
    return true;
  }

  public long getElement(long index) 
  throws ScriptException
  {
    // The stored short is sign-extended to int before it becomes a script value.
    return 
    ValueOps.fromInt( ((short[])wrapped)[toIndex(index, arrayLength)] );
  }

}
