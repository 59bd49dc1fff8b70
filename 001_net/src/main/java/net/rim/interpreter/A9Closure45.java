/*
 * Sets the year from the first argument and keeps the local month, day of the month and time
 * within the day.
 */
package net.rim.interpreter;

class A9Closure45 extends DateBuiltins.Setter
{
	final private DateBuiltins outer;

	A9Closure45(DateBuiltins outer, String clsname, int flags)
	{
		super(clsname, flags);
		this.outer = outer;
	}

	void apply()
		throws ScriptException
	{
		int y;

		time = DateBuiltins.localTime(time);
		// Month and day are overwritten here whatever the argument count, so only the first
		// argument is used.
		secondArg = DateBuiltins.monthFromTime(time);
		thirdArg = DateBuiltins.dateFromTime(time);

		// Two digit years are taken as 1900 + year
		if(DateBuiltins.isFiniteNumber(firstArg))
		{
			// Truncates to an integer, so 95.7 becomes 95 and then 1995, and 2005.7 becomes 2005.
			y = (int)(long) firstArg;

			if(y >= 0 && y <= 99)
			{
				y += 1900;
			}

			firstArg = y;
		}

		setLocalDate(
			firstArg,
			secondArg,
			thirdArg,
			DateBuiltins.timeWithinDay(time));
	}
}
