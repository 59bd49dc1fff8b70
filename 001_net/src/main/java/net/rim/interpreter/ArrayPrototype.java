/*
 * Array prototype object. installMethods binds constructor, toString, toLocaleString, join and the
 * separate Array* host functions, each given this prototype as outer. The file also holds the
 * constructor, join and toString implementations, and the comparator and SortAbort that sort uses.
 * clampIndex is shared by slice and splice. argBuffer is a two-slot array reused by every
 * compare-function call; finalize releases it.
 */
package net.rim.interpreter;

import java.util.Comparator;

import net.rim.runtime.MessageLookup;
import net.rim.runtime.RuntimeHelper;

class ArrayPrototype extends NativeArray {

	static class ArrayConstructor extends FunctionBase {
		ArrayConstructor() {
			super("Array", ScriptGlobal.current().functionPrototype);
		}

		/**
		 * One argument under call type 120 is always stored as a single element. Two or more
		 * arguments fill an array in order. Otherwise the first argument, or ZERO when there is
		 * none, is inspected.
		 */
		public long invoke() throws ScriptException {
			NativeArray array;
			int nParms = argCount();
			if (nParms == 1 && getCallType() == 120) {
				array = new NativeArray(1L);
				array.setIndex(0, getArg(0));
			} else if (nParms > 1) {
				array = new NativeArray(nParms);
				for (int i = 0; i < nParms; i++) {
					array.setIndex(i, getArg(i));
				}
			} else {
				long parm = argumentOr(0, ValueOps.ZERO);
				// Values with tag 0 or 7 become a size through valueToIndex. A result of -1 throws
				// a ScriptException carrying the value's text. Any other tag is stored as the
				// single element.
				switch (ValueOps.getTag(parm)) {
					case 0:
					case 7:
						{
							long size = NativeArray.valueToIndex(parm);
							if (size == -1) {
								throw ScriptException.create(
									Conversions.toText(parm));
							}
							array = new NativeArray(size);
						}
						break;
					default:
						array = new NativeArray(1L);
						array.setIndex(0, parm);
						break;
				}
			}
			return ValueOps.wrap(array);
		}
	}

	private static class ArrayJoin extends HostFunction {
		ArrayJoin(int length) {
			super("Array", "join", length);
		}

		ArrayJoin() {
			this(1);
		}

		/**
		 * Reads length once and converts each element with toDisplay, passing locale when the
		 * method name is toLocaleString. An argument with tag 2 selects ","; any other argument is
		 * converted to text. Length 0 yields an empty string.
		 */
		public long invoke() throws ScriptException {
			boolean locale = getMethodName() == "toLocaleString";
			long length = Conversions.toLength(thisObject().get("length"));
			long parm = getArg(0);
			String separator;
			if (ValueOps.getTag(parm) == 2) {
				separator = ",";
			} else {
				separator = Conversions.toText(parm);
			}
			StringBuffer result = new StringBuffer();
			// An element may be an array itself, whose conversion enters this function again.
			ScriptObject thiz = thisObject();
			Object state = saveState();
			try {
			if (length != 0) {
				result.append(Conversions.toDisplay(thiz.getIndex(0),
					locale));
				for (long k = 1; k < length; k++) {
					result.append(separator);
					result.append(Conversions.toDisplay(
						thiz.getIndex(k), locale));
				}
			}
			} finally {
				// Restoring in finally resets the saved state even when an element's conversion
				// throws.
				restoreState(state);
			}
			return ValueOps.wrap(result.toString());
		}
	}

	/**
	 * One class serves toString and toLocaleString: methodName is overwritten after construction,
	 * and ArrayJoin reads it to pick locale display.
	 */
	private static class ArrayToString extends ArrayJoin {
		ArrayToString(String name) {
			super(0);
			methodName = name;
		}

		public long invoke() throws ScriptException {
			if (!(thisObject() instanceof NativeArray)) {
				throw ScriptException.create(MessageLookup.lookupMessage(0x32), "toString");
			}
			// Under call type 120, builds a bracketed list with ", " between slots. Missing or
			// tag-2 slots add nothing but their separator. A missing last slot adds one more ", ".
			// For example, length 2 with only index 0 holding 1 gives "[1, , ]". Other call types
			// fall through to join.
			if (getCallType() == 120) {
				NativeArray a = (NativeArray)thisObject();
				long length = Conversions.toLength(thisObject().get("length"));
				StringBuffer b = new StringBuffer();
				b.append("[");
				boolean missingFinalElement = false;
				for (long l = 0; l < length; l++) {
					if (l > 0) b.append(", ");
					if (!a.hasIndex(l)) {
						missingFinalElement = true;
					} else {
						long value = a.getIndex(l);
						if (ValueOps.getTag(value) == 2) {
							missingFinalElement = true;
						} else {
							missingFinalElement = false;
							b.append(Conversions.toDisplay(a.getIndex(l),
								false));
						}
					}
				}
				if (missingFinalElement) b.append(", ");
				b.append("]");
				return ValueOps.wrap(b.toString());
			}
			return super.invoke();
		}
	}

	/**
	 * Non-static so compareValues can share the enclosing prototype's argBuffer; ArraySortFunction
	 * creates it with outer.new.
	 */
	class SortComparator implements Comparator {
		private ScriptGlobal global;
		private FunctionObject compareFn;
		private long[] values;
		private ScriptException error;
		private Long[] sortedBoxes;

		SortComparator(ScriptGlobal global, FunctionObject compareFn,
			long[] values) {
			this.global = global;
			this.values = values;
			this.compareFn = compareFn;
		}

		/**
		 * Arrays.sort with a Comparator needs objects, so each raw value is wrapped in a Long and
		 * kept for unboxValues.
		 */
		Long[] boxValues() {
			sortedBoxes = new Long[values.length];
			for (int i = values.length-1; i >= 0; i--) {
				sortedBoxes[i] = new Long(values[i]);
			}
			return sortedBoxes;
		}

		public int compare(Object o1, Object o2) {
			return compareValues(((Long)o1).longValue(),
				((Long)o2).longValue());
		}

		/**
		 * NAN sorts after everything. Tag-2 values sort after all others except NAN. Two NANs or
		 * two tag-2 values compare equal, and neither case reaches compareFn.
		 */
		int compareValues(long x, long y) {
			if (x == ValueOps.NAN) {
				return y == ValueOps.NAN ? 0 : 1;
			}
			if (y == ValueOps.NAN) {
				return -1;
			}
			if (ValueOps.getTag(x) == 2) {
				return ValueOps.getTag(y) == 2 ? 0 : 1;
			} else if (ValueOps.getTag(y) == 2) {
				return -1;
			}
			try {
				// Without a compare function, text forms are compared with String.compareTo, so 10
				// sorts before 9 because "10" < "9".
				if (compareFn == null) {
					return Conversions.toText(x).compareTo(Conversions.toText(y));
				} else {
					// Both operands go through the shared two-slot argBuffer, and the result is
					// narrowed with toInt.
					argBuffer[0] = x;
					argBuffer[1] = y;
					return Conversions.toInt(global.callFunction(compareFn,
						argBuffer));
				}
			} catch (ScriptException th) {
				// Comparator.compare cannot throw a checked exception, so the error is stored and
				// an unchecked SortAbort unwinds Arrays.sort.
				error = th;
				throw new SortAbort();
			}
		}

		ScriptException getError() {
			return error;
		}

		/**
		 * Writes the sorted order back into the caller's original values array and returns that
		 * same array.
		 */
		long[] unboxValues() {
			for (int i = sortedBoxes.length-1; i >= 0; i--) {
				values[i] = sortedBoxes[i].longValue();
			}
			return values;
		}
	}

	static class SortAbort extends RuntimeException {}

	ArrayPrototype() {
		super(0L);
		setGrowthStep(20);
		setPrototype(ScriptGlobal.current().objectPrototype);
	}

	/**
	 * Negative starts count from the end and are floored at 0; starts past the end are capped at
	 * length. With length 5: -2 gives 3, -7 gives 0, 9 gives 5.
	 */
	static long clampIndex(long start, long length) {
		if (start < 0) {
			if (start+length < 0) {
				return 0;
			}
			return start+length;
		} else if (start > length) {
			return length;
		}
		return start;
	}

	private long[] argBuffer = RuntimeHelper.allocateArray(2);

	public void finalize() {
		RuntimeHelper.releaseArray(argBuffer);
	}

	/**
	 * The constructor property comes from the global arrayConstructor. Arities passed are 1 for
	 * push, concat and sort and 2 for slice and splice.
	 */
	void installMethods() {
		addProperty("constructor", 2,
			ValueOps.wrap(ScriptGlobal.current().arrayConstructor));
		defineFunction(new ArrayToString("toString"));
		defineFunction(new ArrayToString("toLocaleString"));

		defineFunction(new ArrayJoin());
		defineFunction(new ArrayPopFunction(this, "Array", "pop"));
		defineFunction(new ArrayPushFunction(this, "Array", "push", 1));
		defineFunction(new ArrayConcatFunction(this, "Array", "concat", 1));
		defineFunction(new ArrayReverseFunction(this, "Array", "reverse"));
		defineFunction(new ArrayShiftFunction(this, "Array", "shift"));
		defineFunction(new ArraySortFunction(this, "Array", "sort", 1));
		defineFunction(new ArraySliceFunction(this, "Array", "slice", 2));
		defineFunction(new ArraySpliceFunction(this, "Array", "splice", 2));
		defineFunction(new ArrayUnshiftFunction(this, "Array", "unshift"));
	}
}
