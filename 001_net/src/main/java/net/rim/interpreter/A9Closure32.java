/*
 * Replaces only the millisecond field with the first argument. Local hour, minute, second and day
 * are kept and passed to setLocalTime.
 */
package net.rim.interpreter;

class A9Closure32 extends DateBuiltins.Setter
{
	final private DateBuiltins outer;

	A9Closure32(DateBuiltins outer, String clsname, int flags)
	{
		super(clsname, flags);
		this.outer = outer;
	}

	void apply()
		throws ScriptException
	{
		// time is made local first, so every field read below is a local field.
		time = DateBuiltins.localTime(time);

		setLocalTime(
			DateBuiltins.hourFromTime(time),
			DateBuiltins.minFromTime(time),
			DateBuiltins.secFromTime(time),
			firstArg,
			DateBuiltins.day(time));
	}
}
