/*
 * Builds a new array from this followed by each argument, in order.
 */
package net.rim.interpreter;

class ArrayConcatFunction extends HostFunction {
	private final ArrayPrototype outer;

	ArrayConcatFunction(ArrayPrototype  outer, String className, String methodName,
		int arity) {
		super(className, methodName, arity);
		this.outer = outer;
	}

	public long invoke() throws ScriptException {
		int parm = 0;
		int nParms = argCount();
		NativeArray a = new NativeArray();
		// The loop starts with this and then advances through the arguments. It returns once parm
		// equals nParms, so with no arguments only this is copied. A NativeArray contributes only
		// its present elements, so holes are dropped; any other value is appended whole. For
		// example, [1,2] with arguments 3 and [4] gives [1,2,3,4].
		for (long e = ValueOps.wrap(thisObject()); true; e = getArg(parm++)) {
			NativeArray eArray = ValueOps.toNativeArray(e);
			if (eArray != null) {
				long eLength = eArray.getArrayLength();
				for (long k = 0; k < eLength; k++) {
					if (eArray.hasIndex(k)) {
						a.append(eArray.getIndex(k));
					}
				}
			} else {
				a.append(e);
			}
			if (parm == nParms) return ValueOps.wrap(a);
		}
	}
}
