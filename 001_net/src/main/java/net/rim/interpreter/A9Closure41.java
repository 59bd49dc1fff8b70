/*
 * Sets the day of the month from the first argument on the unconverted time through setUtcDate.
 * Year, month and time within the day are kept.
 */
package net.rim.interpreter;

class A9Closure41 extends DateBuiltins.Setter
{
	final private DateBuiltins outer;

	A9Closure41(DateBuiltins outer, String clsname, int flags)
	{
		super(clsname, flags);
		this.outer = outer;
	}

	void apply()
		throws ScriptException
	{
		setUtcDate(
			DateBuiltins.yearFromTime(time),
			DateBuiltins.monthFromTime(time),
			firstArg,
			DateBuiltins.timeWithinDay(time));
	}
}
