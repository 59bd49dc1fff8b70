/*
 * Sorts this in place and returns it. toArray takes the elements, SortComparator boxes and orders
 * them through Arrays.sort, and fromArray writes the unboxed result back. saveState and
 * restoreState surround the whole call in finally.
 */
package net.rim.interpreter;

import java.util.Arrays;

class ArraySortFunction extends HostFunction {
	private final ArrayPrototype outer;

	ArraySortFunction(ArrayPrototype outer, String className,
			String methodName, int arity) {
		super(className, methodName, arity);
		this.outer = outer;
	}

	public long invoke() throws ScriptException {
		Object savedState = saveState();
		try {
			ScriptGlobal global = getGlobal();
			ScriptObject thiz = thisObject();
			long[] values = thiz.toArray();
			// Zero or one element returns this before the compare argument is read.
			if (values.length <= 1) return ValueOps.wrap(thiz);
			FunctionObject compareFn = ValueOps.toFunction(getArg(0));
			ArrayPrototype.SortComparator comparator = outer.new SortComparator(
				global, compareFn, values);
			try {
				// Arrays.sort on an object array is stable, so elements that compare equal keep
				// their order. A SortAbort is turned back into the ScriptException that the
				// comparator stored.
				Arrays.sort(comparator.boxValues(), comparator);
			} catch (ArrayPrototype.SortAbort rte) {
				throw comparator.getError();
			}
			thiz.fromArray(comparator.unboxValues());
			return ValueOps.wrap(thiz);
		} finally {
			restoreState(savedState);
		}
	}
}
