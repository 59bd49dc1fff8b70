package net.rim.interpreter;

class NativeShortArray extends TypedArrayBase
{
  NativeShortArray(short[] array) throws ScriptException
  {
    // The length is taken from the array, so both constructors rely on checkedIndex against it.
    super(array, array.length);
  }
  
  NativeShortArray(int length) throws ScriptException
  { 
    this(new short[length]);
  }
  
  public boolean put(long index, long value) 
  throws ScriptException
  {
    ((short[])array)[checkedIndex(index, length)] 
	                      = (short) Conversions.toInt32(value);
    return true;
  }

  public long get(long index) 
  throws ScriptException, ScriptIndexException, ScriptAccessException
  {
    return 
    ValueOps.toValue( ((short[])array)[checkedIndex(index, length)] );
  }

}
