/*
 * Builds a time value from year and month, plus optional date (default 1) and hours, minutes,
 * seconds and milliseconds (default 0), with no local time adjustment. The result is clipped with
 * timeClip before it is returned.
 */
package net.rim.interpreter;

class A9Closure extends HostFunction
{
	private final DateBuiltins.Constructor outer;
	
	A9Closure(
		DateBuiltins.Constructor outer, 
		String _name, String _clsname, int _length)
	{
		super(_name, _clsname, _length);
		
		this.outer = outer;
	}
	
	public long call()
		throws ScriptException
	{
		double year = Conversions.toNumber(argument(0));
		double month = Conversions.toNumber(argument(1));
		double date = Conversions.toNumber(
			argumentOr(2, ValueOps.ONE));
		double hours = Conversions.toNumber(
			argumentOr(3, ValueOps.ZERO));
		double min = Conversions.toNumber(
			argumentOr(4, ValueOps.ZERO));
		double sec = Conversions.toNumber(
			argumentOr(5, ValueOps.ZERO));
		double ms = Conversions.toNumber(
			argumentOr(6, ValueOps.ZERO));
		
		// Two digit years (not NaN) are taken as 1900 + year
		if(year == year)
		{
			int iYear = (int) year;
			
			if(iYear >= 0
				&& iYear <= 99)
			{
				year += 1900;
			}
		}
		
		// Day number and time within the day are computed separately, then combined by makeDate.
		double day = DateBuiltins.makeDay(year, month, date);
		double time = DateBuiltins.makeTime(hours, min, sec, ms);

		time = DateBuiltins.makeDate(day, time);

		return ValueOps.fromNumber(DateBuiltins.timeClip(time));
	}
}
