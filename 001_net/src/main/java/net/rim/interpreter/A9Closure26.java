/*
 * Returns the second of the inherited time after it has been converted to local time.
 */
package net.rim.interpreter;

class A9Closure26 extends DateBuiltins.Getter
{
	final private DateBuiltins outer;

	A9Closure26(DateBuiltins outer, String clsname)
	{
		super(clsname);
		this.outer = outer;
	}

	long value()
		throws ScriptException
	{
		return ValueOps.fromInt(DateBuiltins.secFromTime(DateBuiltins.localTime(time)));
	}
}
