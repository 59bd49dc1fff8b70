/*
 * Appends each argument to this at successive indices starting at the current length, then writes
 * the new length.
 */
package net.rim.interpreter;

class ArrayPushFunction extends HostFunction {
	private final ArrayPrototype outer;

	ArrayPushFunction(ArrayPrototype outer, String className, String methodName,
		int arity) {
		super(className, methodName, arity);
		this.outer = outer;
	}

	public long invoke() throws ScriptException {
		ScriptObject thiz = thisObject();
		long length = Conversions.toLength(thiz.get("length"));
		int nParms = argCount();
		long lastPushed = ValueOps.UNDEFINED;
		for (int i = 0; i < nParms; i++) {
			lastPushed = getArg(i);
			thiz.setIndex(length, lastPushed);
			length++;
		}
		long value = ValueOps.fromNumber(length);
		thiz.put("length", value);
		// Call type 120 returns the last pushed value, which is UNDEFINED when there are no
		// arguments. Otherwise the new length is returned; for example, length 2 plus two
		// arguments gives 4.
		if (getCallType() == 120) {
			return lastPushed;
		}
		return value;
	}
}
