/*
 * Stores the first argument, as a number passed through timeClip, as this date's time value, then
 * returns the stored value.
 */
package net.rim.interpreter;

import net.rim.runtime.MessageLookup;

class A9Closure31 extends DateBuiltins.Method
{
	final private DateBuiltins outer;

	A9Closure31(DateBuiltins outer, String clsname, int reflen)
	{
		super(clsname, reflen);
		this.outer = outer;
	}

	public long call()
		throws ScriptException
	{
		try
		{
			// The cast fails for any this object that is not a NativeDate.
			NativeDate date = (NativeDate) thisObject();

			date.setTimeValue(
				DateBuiltins.timeClip(
					Conversions.toNumber(argument(0))));

			return ValueOps.fromNumber(date.getTimeValue());
		}
		catch(ClassCastException cce)
		{
			// The cast failure becomes a script TypeError built from message 50 and this
			// function's name.
			throw ScriptException.newTypeErrorWithParm(
				MessageLookup.lookupMessage(50), functionName());
		}
	}
}
