/*
 * Formats a time value with formatLocale in style 2, using the current context.
 */
package net.rim.interpreter;

class A9Closure8 extends DateBuiltins.Formatter
{
	final private DateBuiltins outer;

	A9Closure8(DateBuiltins outer, String clsname)
	{
		super(clsname);
		this.outer = outer;
	}

	String format(long tv)
	{
		return DateBuiltins.formatLocale(context(), tv, 2);
	}
}
