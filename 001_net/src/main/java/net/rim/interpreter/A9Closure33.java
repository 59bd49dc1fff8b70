/*
 * Replaces only the millisecond field with the first argument. The hour, minute, second and day
 * are read from the unconverted time and passed to setUtcTime.
 */
package net.rim.interpreter;

class A9Closure33 extends DateBuiltins.Setter
{
	final private DateBuiltins outer;

	A9Closure33(DateBuiltins outer, String clsname, int flags)
	{
		super(clsname, flags);
		this.outer = outer;
	}

	void apply()
		throws ScriptException
	{
		setUtcTime(
			DateBuiltins.hourFromTime(time),
			DateBuiltins.minFromTime(time),
			DateBuiltins.secFromTime(time),
			firstArg,
			DateBuiltins.day(time));
	}
}
