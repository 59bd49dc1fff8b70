/*
 * Object constructor and Object.prototype methods. The constructor makes a fresh object for two
 * value tags and converts anything else with toObject; the prototype gets constructor, toString,
 * toLocaleString, valueOf, hasOwnProperty, isPrototypeOf and propertyIsEnumerable.
 */
package net.rim.interpreter;

import java.util.Vector;

class NativeObject extends ScriptObject
{
	static class ObjectCtor extends FunctionBase 
	{
		ObjectCtor()                        				
		{
			super
			(NativeNames.OBJECT_CLASS
			,ScriptGlobal.current().objectPrototype);
		}

		public long call()
		throws ScriptException
		
		{
			long value = getArg(0);
			ScriptObject obj;
			
			switch (ValueOps.getTag(value))
			{
			// Tags 2 and 3 both get a new empty ScriptObject rather than a conversion.
			case 2:            // Create a new empty object.
			case 3:
			{
				obj = new ScriptObject();
				break;
			}

			default:
				obj = Conversions.toObject(value);         
				break;

			} //End switch		
			return ValueOps.toValue(obj); // Here's our new object.
		} // End ObjectCtor.call()		
	} // End class ObjectCtor
	

	NativeObject() {
		// The Object prototype itself is built with a null prototype, passed along with the true
		// flag.
		super(NativeNames.OBJECT_CLASS, null, true);
	}
	
	private static class ObjectToString extends HostFunction
	{
		ObjectToString(String name)
		{
			super(NativeNames.OBJECT_CLASS, name);
		}

		public long call()
		throws ScriptException
		{
			ScriptObject thiz = getThisObject();
			
			// Outside call mode 120 the result is "[object " plus the class name plus "]", such as
			// "[object Object]" for an object whose class name is Object.
			if ( getCallMode() != 120 )
				return ValueOps.toValue( "[object " + thiz.getClassName() + "]");

			// In call mode 120 the keys are listed as key:source pairs, so keys a and b give
			// {a:<source of a>, b:<source of b>}; with no keys the result is {}.
			StringBuffer buffer = new StringBuffer();
			buffer.append("{");
			Vector keys = new Vector();
			thiz.collectKeys(keys, false);
			
			int count = keys.size();
			if (count != 0)
			{
				String key = (String)keys.elementAt(0);

				buffer.append(key);
				buffer.append(":");
				buffer.append(Conversions.toSource(thiz.get(key), false));
				// The first pair is written before the loop so the comma separator only goes
				// between pairs.
				for (int i = 1; i < count; i++)
				{
					key = (String)keys.elementAt(i);
					
					buffer.append(", ");
					buffer.append(key);
					buffer.append(":");
					buffer.append(Conversions.toSource(thiz.get(key), false));
				}
			}
			buffer.append ("}");
			
			return ValueOps.toValue(buffer.toString());
		}
	}
	
	void initPrototype() {
		addProperty(NativeNames.CONSTRUCTOR, 2, ValueOps.toValue(ScriptGlobal.current().objectConstructor));
		defineFunction (new ObjectToString(NativeNames.TO_STRING));

		// toLocaleString shares the toString implementation, differing only in its name.
		defineFunction (new ObjectToString(NativeNames.TO_LOCALE_STRING));


		defineFunction (
				new HostFunction(NativeNames.OBJECT_CLASS, NativeNames.VALUE_OF)
		{
			public long call() {
				return ValueOps.toValue(getThisObject());
			}
		});
		
		defineFunction (
				new HostFunction(NativeNames.OBJECT_CLASS, NativeNames.HAS_OWN_PROPERTY, 1) 
		{
			public long call()
			throws ScriptException 
			{
				// The argument is converted to a string before the key lookup, so the key checked
				// is the string form of the argument.
				return ValueOps.toValue(getThisObject().hasKey
						(Conversions.toStr(getArg(0))));
			}
		});

		defineFunction (
				new HostFunction(NativeNames.OBJECT_CLASS, NativeNames.IS_PROTOTYPEOF, 1) 
		{
			public long call() {
				boolean rc = false;
				ScriptObject v = ValueOps.asObject(getArg(0));
				
				// Every prototype in the argument's chain is compared, from the direct one upward.
				if (v != null) {
					ScriptObject thiz = getThisObject();
					// The walk starts at the argument's prototype, so an object is not its own
					// prototype; a non-object argument leaves rc false.
					for (ScriptObject p = v.getPrototype(); p != null; p = p.getPrototype()) {
						if (p == thiz) {
							rc = true;
							break;
						}
					}
				}
				
				return ValueOps.toValue( rc);
			}
		});

		defineFunction (
	      new HostFunction(NativeNames.OBJECT_CLASS, NativeNames.PROPERTY_IS_ENUMERABLE, 1) 
	  
	{
			public long call()
			throws ScriptException 
			{
				boolean rc = false;
				// The argument goes unconverted to hasElement and getAttributes; both checks must
				// pass for a true result.
				long value = getArg(0);
				
				// enumerable unless the don't-enum attribute (2) is set
				if ( getThisObject().hasElement(value)
				 &&(getThisObject().getAttributes(value) & 2) == 0 )
				{
					rc = true;
				}

				return ValueOps.toValue( rc );
			}
		});

	} // end initPrototype
}
