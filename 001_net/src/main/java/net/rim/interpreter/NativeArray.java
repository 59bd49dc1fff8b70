/*
 * Script-visible Array object: a ScriptObject built with the ARRAY class name whose element
 * operations all forward to the inherited indexed storage.
 */
package net.rim.interpreter;

// javascript visible Array class
public class NativeArray 
extends ScriptObject
{
	
	public NativeArray() {
		this(0);
	}
	
	public NativeArray(long length) {
		super(NativeNames.ARRAY, ScriptGlobal.current().functionPrototype, length);
	}
	
	// This message is a convenience for other native objects that have to 
	// build arrays.
	void setLength(long length) {
		super.resetToLength(length);
	}
	
	public void reset() {
		super.resetToLength(0);		
	}
	
	/**
	 * Appends by writing at the current length, so a three-element array receives the value at
	 * index 3.
	 */
	public boolean append(long value) throws ScriptException {
		return setIndex(getArrayLength(), value);
	}
	
	public boolean setIndex(long index , long value) throws ScriptException {
		return setIndexed(index, value);
	} 

	
	public boolean putElement(long name, long value) throws ScriptException {
		return putIndexed(name, value);
	}
	
	public boolean put(String name, long value) throws ScriptException {
		return putValue(name, value);
	}
	
  public long getDefaultNumber()
  throws ScriptException
  {
    // When the current global's scriptLine is 120, the default number is the array length as a
    // number value; otherwise the ScriptObject rule applies.
    if (ScriptGlobal.current().scriptLine == 120)
      return ValueOps.fromLong(getArrayLength());
    else
      return super.getDefaultNumber();
  }
}
