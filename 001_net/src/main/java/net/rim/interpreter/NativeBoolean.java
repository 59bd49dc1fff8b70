/*
 * Boolean constructor and prototype: the constructor turns its first argument into a boolean, and
 * the prototype gets constructor, toString and valueOf, which read the boolean from a
 * BooleanObject this.
 */
package net.rim.interpreter;

import net.rim.runtime.MessageLookup;

class NativeBoolean extends BooleanObject 
{

	static class BooleanCtor extends FunctionBase {

		BooleanCtor()                        
		{
			super
			(NativeNames.BOOLEAN_CLASS
					,ScriptGlobal.current().booleanPrototype
			);
		}

		
		public long call() 
		{
			boolean value = Conversions.toBoolean(getArg(0));      	
			// With new the boolean is wrapped in a fresh BooleanObject; a plain call returns the
			// primitive boolean itself.
			if (isConstructCall()) {
			return ValueOps.toValue(new BooleanObject(value)); 
			} else {
				return ValueOps.toValue(value);
			}
		}
	}

	NativeBoolean() 
	{
		// The second argument goes to BooleanObject; its prototype is set afterwards from the
		// global objectPrototype.
		super(false, true);
		setPrototype(ScriptGlobal.current().objectPrototype);        
	}

	void initPrototype() {
		
		// Attribute 2 is the don't-enum bit that propertyIsEnumerable tests, so constructor stays
		// out of enumeration.
		addProperty(NativeNames.CONSTRUCTOR, 2, ValueOps.toValue(ScriptGlobal.current().booleanConstructor));
		
		defineFunction (
				new HostFunction(NativeNames.BOOLEAN_CLASS, NativeNames.TO_STRING, 0) {

					// Returns the shared TRUE or FALSE name string rather than building a new one.
					public long call() throws ScriptException 
					{
						try { 
							// A this that is not a BooleanObject raises the cast exception, which
							// becomes a script error naming the method.
							return ValueOps.toValue
							(((BooleanObject)getThisObject()).booleanValue()?
									NativeNames.TRUE : NativeNames.FALSE); 
						} catch (ClassCastException cce) {
							throw ScriptException.withMessage
							(MessageLookup.lookupMessage(50)
									,NativeNames.TO_STRING);
						}
					}
				});
		
		defineFunction (
				new HostFunction(NativeNames.BOOLEAN_CLASS, NativeNames.VALUE_OF, 0) 
		{
			public long call() throws ScriptException 
			{
				// Same cast rule as toString, with message 50 naming valueOf; the result is the
				// primitive boolean.
				try { 
					return ValueOps.toValue(((BooleanObject)getThisObject()).booleanValue());
				} catch (ClassCastException cce) {
					throw ScriptException.withMessage
					(MessageLookup.lookupMessage(50)
							,NativeNames.VALUE_OF);
				}
			}
		});

	}
}
