/*
 * Formats a time value with DateBuiltins.format in style 0, without the context.
 */
package net.rim.interpreter;

class A9Closure6 extends DateBuiltins.Formatter
{
	final private DateBuiltins outer;

	A9Closure6(DateBuiltins outer, String clsname)
	{
		super(clsname);
		this.outer = outer;
	}

	String format(long tv)
	{
		return DateBuiltins.format(tv, 0);
	}
}
