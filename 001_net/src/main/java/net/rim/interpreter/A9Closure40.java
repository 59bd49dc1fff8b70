/*
 * Sets the day of the month from the first argument. The local year, month and time within the day
 * are kept, through setLocalDate.
 */
package net.rim.interpreter;

class A9Closure40 extends DateBuiltins.Setter
{
	final private DateBuiltins outer;

	A9Closure40(DateBuiltins outer, String clsname, int flags)
	{
		super(clsname, flags);
		this.outer = outer;
	}

	void apply()
		throws ScriptException
	{
		// time is made local first, so year, month and time within the day are read as local
		// values.
		time = DateBuiltins.localTime(time);

		setLocalDate(
			DateBuiltins.yearFromTime(time),
			DateBuiltins.monthFromTime(time),
			firstArg,
			DateBuiltins.timeWithinDay(time));
	}
}
