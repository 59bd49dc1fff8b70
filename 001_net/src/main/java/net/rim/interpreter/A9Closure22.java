/*
 * Returns the hour of the inherited time after it has been converted to local time.
 */
package net.rim.interpreter;

class A9Closure22 extends DateBuiltins.Getter
{
	final private DateBuiltins outer;

	A9Closure22(DateBuiltins outer, String clsname)
	{
		super(clsname);
		this.outer = outer;
	}

	long value()
		throws ScriptException
	{
		return ValueOps.fromInt(DateBuiltins.hourFromTime(DateBuiltins.localTime(time)));
	}
}
