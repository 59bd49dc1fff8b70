/*
 * Returns the month of the inherited time after it has been converted to local time.
 */
package net.rim.interpreter;

class A9Closure16 extends DateBuiltins.Getter
{
	final private DateBuiltins outer;

	A9Closure16(DateBuiltins outer, String clsname)
	{
		super(clsname);
		this.outer = outer;
	}

	long value()
		throws ScriptException
	{
		return ValueOps.fromInt(DateBuiltins.monthFromTime(DateBuiltins.localTime(time)));
	}
}
