/*
 * Error instance named RangeError with a message, linked to the current global's
 * rangeErrorPrototype.
 */
package net.rim.interpreter;

public class RangeErrorObject extends NativeError
{
	public RangeErrorObject(String message)
	{
		super("RangeError", message, ScriptGlobal.current().rangeErrorPrototype);
	}
}
