/*
 * Returns the day of the month of the inherited time value, with no local conversion.
 */
package net.rim.interpreter;

class A9Closure19 extends DateBuiltins.Getter
{
	final private DateBuiltins outer;

	A9Closure19(DateBuiltins outer, String clsname)
	{
		super(clsname);
		this.outer = outer;
	}

	long value()
		throws ScriptException
	{
		return ValueOps.fromInt(DateBuiltins.dateFromTime(time));
	}
}
