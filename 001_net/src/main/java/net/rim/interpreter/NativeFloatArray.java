/*
 * Script view of a Java float array; writes narrow numbers to float and reads widen them back to
 * double.
 */
package net.rim.interpreter;

class NativeFloatArray extends TypedArrayBase
{
  NativeFloatArray(float[] array) throws ScriptException
  {
    // The length comes from the array, and toIndex checks each access against it.
    super(array, array.length);
  }
  
  NativeFloatArray(int length) throws ScriptException
  { 
    this(new float[length]);
  }
  
  /**
   * Converts to a double first, then casts, so precision beyond float is lost; 0.1 reads back as a
   * slightly different double.
   */
  public boolean setElement(long index, long value) 
  throws ScriptException
  {
    ((float[]) wrapped)[toIndex(index, arrayLength)] 
	                  = (float)Conversions.toNumber(value);
    return true;
  }

  public long getElement(long index) 
  throws ScriptException
  {
    return 
    ValueOps.fromDouble( ((float[])wrapped)[toIndex(index, arrayLength)] );
  }

}
