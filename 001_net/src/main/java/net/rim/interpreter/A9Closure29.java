/*
 * Returns the millisecond of the inherited time value, with no local time conversion.
 */
package net.rim.interpreter;

class A9Closure29 extends DateBuiltins.Getter
{
	final private DateBuiltins outer;

	A9Closure29(DateBuiltins outer, String clsname)
	{
		super(clsname);
		this.outer = outer;
	}

	long value()
		throws ScriptException
	{
		return ValueOps.fromInt(DateBuiltins.msFromTime(time));
	}
}
