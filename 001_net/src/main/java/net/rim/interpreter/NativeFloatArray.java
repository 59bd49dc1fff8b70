package net.rim.interpreter;

class NativeFloatArray extends TypedArrayBase
{
  NativeFloatArray(float[] array) throws ScriptException
  {
    // The length comes from the array, and checkedIndex checks each access against it.
    super(array, array.length);
  }
  
  NativeFloatArray(int length) throws ScriptException
  { 
    this(new float[length]);
  }
  
  public boolean put(long index, long value) 
  throws ScriptException
  {
    ((float[]) array)[checkedIndex(index, length)] 
	                  = (float)Conversions.toNumber(value);
    return true;
  }

  public long get(long index) 
  throws ScriptException, ScriptIndexException, ScriptAccessException
  {
    return 
    ValueOps.toValue( ((float[])array)[checkedIndex(index, length)] );
  }

}
