/*
 * Returns the weekday of the inherited time value, with no local time conversion.
 */
package net.rim.interpreter;

class A9Closure21 extends DateBuiltins.Getter
{
	final private DateBuiltins outer;

	A9Closure21(DateBuiltins outer, String clsname)
	{
		super(clsname);
		this.outer = outer;
	}

	long value()
		throws ScriptException
	{
		return ValueOps.fromInt(DateBuiltins.weekDay(time));
	}
}
