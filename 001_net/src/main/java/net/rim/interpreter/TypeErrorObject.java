package net.rim.interpreter;

/**
 * TypeError object. The subtype uses a separate prototype from the constructor instance.
 */
class TypeErrorObject extends ErrorBase
{
	static class TypeErrorSubtype extends ErrorBase.ErrorSubtype
	{
		TypeErrorSubtype()
		{
			super("TypeError", ScriptGlobal.current().typeErrorSubPrototype);
		}
	}

	TypeErrorObject()
	{
		super("TypeError", ScriptGlobal.current().typeErrorPrototype);
	}

	/**
	 * Checks against the base errorPrototype, not the TypeError one.
	 */
	void checkInstance()
	{
		checkValue(ScriptGlobal.current().errorPrototype);
	}
}
