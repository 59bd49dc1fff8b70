/*
 * Reverses this in place by swapping index pairs from the outside inward and returns this.
 */
package net.rim.interpreter;

class ArrayReverseFunction extends HostFunction {
	private final ArrayPrototype outer;

	ArrayReverseFunction(ArrayPrototype outer, String className,
		String methodName) {
		super(className, methodName);
		this.outer = outer;
	}

	public long invoke() throws ScriptException {
		ScriptObject thiz = thisObject();
		long length = Conversions.toLength(thiz.get("length"));
		long indexHalf = length / 2L;
		long indexLower = 0;
		long indexUpper = length-1;
		// Runs length/2 times. For length 5 the pairs are (0,4) and (1,3), and index 2 stays put;
		// length 0 skips the loop. When only one slot of a pair holds a value, that value moves
		// and the other slot is deleted, so holes move too. When both slots are missing, neither
		// is touched.
		while (indexLower != indexHalf) {
			if (thiz.hasArrayElement(indexLower)) {
				long vLower = thiz.getIndex(indexLower);
				if (thiz.hasArrayElement(indexUpper)) {
					thiz.setIndex(indexLower, thiz.getIndex(indexUpper));
				} else {
					thiz.deleteIndex(indexLower);
				}
				thiz.setIndex(indexUpper, vLower);
			} else if (thiz.hasArrayElement(indexUpper)) {
				thiz.setIndex(indexLower, thiz.getIndex(indexUpper));
				thiz.deleteIndex(indexUpper);
			}
			indexLower++;
			indexUpper--;
		}
		return ValueOps.wrap(thiz);
	}
}
