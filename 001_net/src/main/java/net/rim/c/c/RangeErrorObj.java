/*
 * RangeError object carrying the given message, passing g.D().a5 on to am.
 */
package net.rim.c.c;

public class RangeErrorObj extends am
{
	public RangeErrorObj(String message)
	{
		super("RangeError", message, g.D().a5);
	}
}
