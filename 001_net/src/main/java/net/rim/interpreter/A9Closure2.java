/*
 * Parses the first argument, converted to a Java string, into a time value and returns it as a
 * number.
 */
package net.rim.interpreter;

class A9Closure2 extends HostFunction
{
	private final DateBuiltins.Constructor outer;
	
	A9Closure2(
		DateBuiltins.Constructor outer, 
		String _name, String _clsname, int _length)
	{
		super(_name, _clsname, _length);
		
		this.outer = outer;
	}
	
	public long call()
		throws ScriptException
	{
		try
		{
			return ValueOps.fromNumber(
				DateBuiltins.parse(
					Conversions.toJavaString(argument(0))));
		}
		catch(DateBuiltins.ParseFailure cp)
		{
			return ValueOps.NAN;
		}
	}
}
