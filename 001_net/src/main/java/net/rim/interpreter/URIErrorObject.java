/*
 * Error instance named URIError with a message, linked to the current global's uriErrorPrototype.
 */
package net.rim.interpreter;

public class URIErrorObject extends NativeError
{
	public URIErrorObject(String message)
	{
		super("URIError", message, ScriptGlobal.current().uriErrorPrototype);
	}
}
