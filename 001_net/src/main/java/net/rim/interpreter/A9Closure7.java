/*
 * Formats a time value with DateBuiltins.format in style 1, without the context.
 */
package net.rim.interpreter;

class A9Closure7 extends DateBuiltins.Formatter
{
	final private DateBuiltins outer;

	A9Closure7(DateBuiltins outer, String clsname)
	{
		super(clsname);
		this.outer = outer;
	}

	String format(long tv)
	{
		return DateBuiltins.format(tv, 1);
	}
}
