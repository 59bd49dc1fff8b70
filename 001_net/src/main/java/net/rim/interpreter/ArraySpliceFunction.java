/*
 * Removes deleteCount elements starting at the clamped start and returns them in a new array.
 * Later elements move to fit the inserted arguments, and the length is rewritten as
 * length-deleteCount+inserted.
 */
package net.rim.interpreter;

class ArraySpliceFunction extends HostFunction {
	private final ArrayPrototype outer;

	ArraySpliceFunction(ArrayPrototype outer, String className,
		String methodName, int arity) {
		super(className, methodName, arity);
		this.outer = outer;
	}

	public long invoke() throws ScriptException {
		NativeArray a = new NativeArray();
		long result = ValueOps.wrap(a);
		ScriptObject thiz = thisObject();
		long length = Conversions.toLength(thiz.get("length"));
		long start = ArrayPrototype.clampIndex(Conversions.toInt32(getArg(0)),
			length);
		// deleteCount is clamped to [0, length-start]; with length 5, start 3 and a request of 9,
		// it becomes 2.
		long deleteCount = Conversions.toInt32(getArg(1));
		if (deleteCount < 0) {
			deleteCount = 0;
		} else if (deleteCount > length-start) {
			deleteCount = length-start;
		}
		// Under call type 120, deleting none returns UNDEFINED and deleting one returns that
		// element instead of the array.
		if (getCallType() == 120) {
			if (deleteCount == 0) {
				result = ValueOps.UNDEFINED;
			} else if (deleteCount == 1) {
				result = thiz.getIndex(start);
			}
		}
		for (int k = 0; k < deleteCount; k++) {
			if (thiz.hasArrayElement(start+k)) {
				a.setIndex(k, thiz.getIndex(start+k));
			}
		}
		a.put("length", ValueOps.fromNumber(deleteCount));

		int nParms = argCount() - 2;
		if (nParms < 0) nParms = 0;
		long k;
		// More inserts than deletes: elements move upward, starting from the top so no source is
		// overwritten before it is read. With length 5, start 1, deleting 2 and inserting 3,
		// indices 4 and 3 move to 5 and 4.
		if (nParms > deleteCount) {
			k = length-deleteCount;
			long x1 = k+deleteCount-1;
			long x2 = k+nParms-1;
			while (k > start) {
				if (thiz.hasArrayElement(x1)) {
					thiz.setIndex(x2, thiz.getIndex(x1));
				} else {
					thiz.deleteIndex(x2);
				}
				k--;
				x1--;
				x2--;
			}
		} else if (nParms < deleteCount) {
			k = start;
			long x1 = k+deleteCount;
			long x2 = k+nParms;
			long end = length-deleteCount;
			while (k < end) {
				if (thiz.hasArrayElement(x1)) {
					thiz.setIndex(x2, thiz.getIndex(x1));
				} else {
					thiz.deleteIndex(x2);
				}
				k++;
				x1++;
				x2++;
			}
			k = length-1;
			end = k-deleteCount+nParms;
			while (k > end) {
				thiz.deleteIndex(k);
				k--;
			}
		}
		k = start;
		for (int i = 0; i < nParms; i++) {
			thiz.setIndex(k, getArg(i+2));
			k++;
		}
		thiz.put("length", length-deleteCount+nParms);
		return result;
	}
}
