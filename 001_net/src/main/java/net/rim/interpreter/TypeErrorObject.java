/*
 * TypeError prototype object built on the global errorPrototype, with a nested constructor bound
 * to typeErrorPrototype. linkConstructor reads typeErrorConstructor from the current global when
 * it is called, so it only links once that field is set.
 */
package net.rim.interpreter;

class TypeErrorObject extends ErrorPrototype
{
	static class TypeErrorSubtype extends ErrorPrototype.ErrorConstructor
	{
		TypeErrorSubtype()
		{
			super("TypeError", ScriptGlobal.current().typeErrorPrototype);
		}
	}

	TypeErrorObject()
	{
		super("TypeError", ScriptGlobal.current().errorPrototype);
	}

	void linkConstructor()
	{
		setConstructor(ScriptGlobal.current().typeErrorConstructor);
	}
}
