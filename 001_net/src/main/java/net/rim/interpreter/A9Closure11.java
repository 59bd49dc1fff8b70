/*
 * Returns the inherited time value as a number, with no local time conversion.
 */
package net.rim.interpreter;

class A9Closure11 extends DateBuiltins.Getter
{
	final private DateBuiltins outer;

	A9Closure11(DateBuiltins outer, String clsname)
	{
		super(clsname);
		this.outer = outer;
	}

	long value()
		throws ScriptException
	{
		return ValueOps.fromNumber((double) time);
	}
}
