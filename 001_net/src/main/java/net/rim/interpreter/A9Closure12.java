/*
 * Returns the date object's stored time value, read through getTimeValue, as a number.
 */
package net.rim.interpreter;

class A9Closure12 extends DateBuiltins.Getter
{
	final private DateBuiltins outer;

	A9Closure12(DateBuiltins outer, String clsname)
	{
		super(clsname);
		this.outer = outer;
	}

	long value()
		throws ScriptException
	{
		return ValueOps.fromNumber(date.getTimeValue());
	}
}
