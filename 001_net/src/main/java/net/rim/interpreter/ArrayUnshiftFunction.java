/*
 * Moves every element of this up by the argument count, writes the arguments at indices 0 onward,
 * and returns the new length.
 */
package net.rim.interpreter;

class ArrayUnshiftFunction extends HostFunction {
	private final ArrayPrototype outer;

	ArrayUnshiftFunction(ArrayPrototype outer, String className,
	                     String methodName) {
		super(className, methodName);
		this.outer = outer;
	}

	public long invoke() throws ScriptException {
		ScriptObject thiz = thisObject();
		long length = Conversions.toLength(thiz.get("length"));
		int nParms = argCount();
		long k = length-1;
		long l = k+nParms;
		// Moves run from the top index down so each source is read before it is overwritten. A
		// hole becomes a deletion at the target. With length 2 and one argument, 1 moves to 2 and
		// 0 moves to 1, then index 0 gets the argument and the length becomes 3.
		while (k >= 0) {
			if (thiz.hasArrayElement(k)) {
				thiz.setIndex(l, thiz.getIndex(k));
			} else {
				thiz.deleteIndex(l);
			}
			k--;
			l--;
		}
		for (int i = 0; i < nParms; i++) {
			thiz.setIndex(i, getArg(i));
		}
		length += nParms;
		thiz.put("length", ValueOps.fromNumber(length));
		return ValueOps.fromNumber(length);
	}
}
