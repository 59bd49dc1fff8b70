/*
 * Removes and returns the last element of this and writes the shorter length back.
 */
package net.rim.interpreter;

class ArrayPopFunction extends HostFunction {
	private final ArrayPrototype outer;

	ArrayPopFunction(ArrayPrototype outer, String className, String methodName)
		{
		super(className, methodName);
		this.outer = outer;
	}

	public long invoke() throws ScriptException {
		ScriptObject thiz = thisObject();
		long length = Conversions.toLength(thiz.get("length"));
		// An empty receiver still gets its length written as ZERO and yields UNDEFINED.
		if (length == 0) {
			thiz.put("length", ValueOps.ZERO);
			return ValueOps.UNDEFINED;
		}
		// For length 3 the decremented value 2, after fromNumber, is used both to read and delete
		// the element and as the new length.
		length--;
		length = ValueOps.fromNumber(length);
		long value = thiz.getIndexed(length);
		thiz.deleteElement(length);
		thiz.put("length", length);
		return value;
	}
}
