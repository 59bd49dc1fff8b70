/*
 * Formats a time value with formatUtc, without the context.
 */
package net.rim.interpreter;

class A9Closure4 extends DateBuiltins.Formatter
{
	final private DateBuiltins outer;

	A9Closure4(DateBuiltins outer, String clsname)
	{
		super(clsname);
		this.outer = outer;
	}

	String format(long tv)
	{
		return DateBuiltins.formatUtc(tv);
	}
}
