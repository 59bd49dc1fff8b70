/*
 * Removes index 0 and moves every later element down one slot, then writes the shorter length.
 */
package net.rim.interpreter;

class ArrayShiftFunction extends HostFunction {
	private final ArrayPrototype outer;

	ArrayShiftFunction(ArrayPrototype outer, String className,
		String methodName) {
		super(className, methodName);
		this.outer = outer;
	}

	public long invoke() throws ScriptException {
		ScriptObject thiz = thisObject();
		long length = Conversions.toLength(thiz.get("length"));
		// An empty receiver gets length ZERO written and yields UNDEFINED.
		if (length == 0) {
			thiz.put("length", ValueOps.ZERO);
			return ValueOps.UNDEFINED;
		} else {
			long firstElement = thiz.getIndex(0);
			for (int k = 1; k < length; k++) {
				// A hole at k is copied down as a deletion at k-1, so holes keep their relative
				// place. The last slot is deleted afterwards because its value now sits one lower.
				if (thiz.hasArrayElement(k)) {
					thiz.setIndex(k-1, thiz.getIndex(k));
				} else {
					thiz.deleteIndex(k-1);
				}
			}
			length--;
			thiz.deleteIndex(length);
			thiz.put("length", length);
			return firstElement;
		}
	}
}
