/*
 * Returns the year of the inherited time after it has been converted to local time.
 */
package net.rim.interpreter;

class A9Closure13 extends DateBuiltins.Getter
{
	final private DateBuiltins outer;

	A9Closure13(DateBuiltins outer, String clsname)
	{
		super(clsname);
		this.outer = outer;
	}

	long value()
		throws ScriptException
	{
		return ValueOps.fromInt(DateBuiltins.yearFromTime(DateBuiltins.localTime(time)));
	}
}
