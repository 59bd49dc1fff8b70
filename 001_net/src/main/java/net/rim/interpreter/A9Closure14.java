/*
 * Returns the local year minus 1900, with a rule that depends on the language version.
 */
package net.rim.interpreter;

class A9Closure14 extends DateBuiltins.Getter
{
	final private DateBuiltins outer;

	A9Closure14(DateBuiltins outer, String clsname)
	{
		super(clsname);
		this.outer = outer;
	}

	long value()
		throws ScriptException
	{
		int year = DateBuiltins.yearFromTime(DateBuiltins.localTime(time));
		
		// For these versions only years in the 1900s are made relative
		switch(languageVersion())
		{
			case 0:
			case 100:
			case 110:
			case 120:
			
				// For versions 0, 100, 110 and 120, 1985 gives 85 but 2005 stays 2005; any other
				// version gives 105.
				if(year >= 1900 && year < 2000)
				{
					year -= 1900;
				}

				break;
			
			default:
			
				year -= 1900;
				
				break;
		}

		return ValueOps.fromInt(year);
	}
}
