/*
 * Returns the day of the month of the inherited time, converted to local time.
 */
package net.rim.interpreter;

class A9Closure18 extends DateBuiltins.Getter
{
	final private DateBuiltins outer;

	A9Closure18(DateBuiltins outer, String clsname)
	{
		super(clsname);
		this.outer = outer;
	}

	long value()
		throws ScriptException
	{
		return ValueOps.fromInt(DateBuiltins.dateFromTime(DateBuiltins.localTime(time)));
	}
}
