/*
 * Copies a range of this into a new array. The range is chosen by start and end arguments, each
 * converted with toInt32 and clamped to [0, length]; end defaults to length.
 */
package net.rim.interpreter;

class ArraySliceFunction extends HostFunction {
	private final ArrayPrototype outer;

	ArraySliceFunction(ArrayPrototype outer, String className,
		String methodName, int arity) {
		super(className, methodName, arity);
		this.outer = outer;
	}

	public long invoke() throws ScriptException {
		ScriptObject thiz = thisObject();
		long length = Conversions.toLength(thiz.get("length"));
		NativeArray a = new NativeArray();
		long start = ArrayPrototype.clampIndex(Conversions.toInt32(
			argumentOr(0, ValueOps.ZERO)), length);
		long end = ArrayPrototype.clampIndex(Conversions.toInt32(
			argumentOr(1, ValueOps.fromNumber(length))), length);
		long n = 0;
		// Holes are skipped but still counted, and length is set explicitly so trailing holes
		// count too. For length 5 with start -3, start is 2, end is 5 and n is 3. When start >=
		// end the result is empty.
		for (; start < end; start++) {
			if (thiz.hasArrayElement(start)) {
				a.setIndex(n, thiz.getIndex(start));
			}
			n++;
		}
		a.put("length", n);
		return ValueOps.wrap(a);
	}
}
