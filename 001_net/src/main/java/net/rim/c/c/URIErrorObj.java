/*
 * URIError object carrying the given message, passing g.D().aJ on to am.
 */
package net.rim.c.c;

public class URIErrorObj extends am
{
	public URIErrorObj(String message)
	{
		super("URIError", message, g.D().aJ);
	}
}
