package net.rim.interpreter;

class A9Closure30 extends DateBuiltins.Getter
{
	final private DateBuiltins outer;

	A9Closure30(DateBuiltins outer, String clsname)
	{
		super(clsname);
		this.outer = outer;
	}

	long value()
		throws ScriptException
	{
		// Difference between UTC and local time in minutes
		return ValueOps.fromInt(
			(int) ((time - DateBuiltins.localTime(time)) / 60000));
	}
}
