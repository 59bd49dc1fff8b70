/*
 * Date object holding its time as a double in timeValue, read and written through the accessors.
 */
package net.rim.interpreter;

public class NativeDate extends ScriptObject 
{
	protected double timeValue;
	
	NativeDate(double value, boolean nullPrototypeOK) {
		super(NativeNames.DATE, ScriptGlobal.current().datePrototype, true);
		timeValue = value;
	}
	
	public NativeDate(double value) {
		super(NativeNames.DATE, ScriptGlobal.current().datePrototype);
		timeValue = value;
	}

  public double getTimeValue() {
    return timeValue;
  }

  public void setTimeValue(double v) {
    timeValue = v;
  }
  
  /**
   * The default value is always the string form from defaultToString.
   */
  public long getDefaultValue()
	throws ScriptException
  {
    return defaultToString();
  }

}
