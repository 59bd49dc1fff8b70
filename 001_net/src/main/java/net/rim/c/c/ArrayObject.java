/*
 * Provides the script Array prototype and its native methods. ArrayObject is itself an empty ak,
 * and f() installs a constructor property and one ba subclass per array method. Each method's W()
 * gets its receiver from V() and its arguments from Y(), char__4 and a(...). It then reads and
 * writes elements by index and stores "length" itself. Several methods change their result when
 * ab() returns 120. Sorting runs through the inner Sorter, which calls the script compare function
 * using the two-slot args buffer owned by the enclosing ArrayObject.
 */
package net.rim.c.c;

import java.util.Comparator;

/**
 * ECMA Array
 * 
 */
class ArrayObject extends ak
{

	/**
	 * Native Array constructor; W() chooses between a list of elements and a length by the number
	 * and type of its arguments.
	 */
	static class ArrayConstructor extends a8
	{
		ArrayConstructor()
		{
			super("Array", g.D().aB);
		}

		/**
		 * There are three cases. One argument while ab() returns 120 gives a one-element array,
		 * and two or more give an array holding each argument at its index. Otherwise the first
		 * argument (ah.null_ when missing) is taken either as a length or as the sole element.
		 */
		public long W() throws ScriptException
		{
			ak array;

			int nParms = Y();

			if (nParms == 1 && ab() == 120)
			{
				// the single argument becomes the only element
				array = new ak(1L);
				array.new__4(0L, char__4(0));
			}
			else if (nParms > 1)
			{
				array = new ak(nParms);
				for (int i = 0; i < nParms; i++)
				{
					array.new__4(i, char__4(i));
				}
			}
			else
			{
				long parm = a(0, ah.null_);
				// Type codes 0 and 7 are read as a length through p.if__2; any other type becomes
				// element 0 of a one-element array.
				switch (ah.else_(parm))
				{
					case 0:
					case 7:
						long size = p.if__2(parm);
						// p.if__2 answers -1 for a value it cannot use as a length, which is
						// reported through ScriptException.new_ with the argument's string form.
						if (size == -1)
						{
							throw ScriptException.new_(af.k(parm));
						}
						array = new ak(size);
						break;
					default:
						array = new ak(1L);
						array.new__4(0L, parm);
						break;
				}
			}
			return ah.a(array);
		}
	}

	/*
	 * Helpers
	 */
	/* clamps a possibly negative index into the range 0..length */
	static long clampIndex(long start, final long length)
	{
		// Negative starts count back from the end and large ones are capped. For length 5: -2
		// becomes 3, -7 becomes 0, 9 becomes 5 and 2 is kept, so slice and splice always get an
		// index within 0..length.
		if (start < 0)
		{
			if (start + length < 0)
			{
				start = 0;
			}
			else
			{
				start += length;
			}
		}
		else if (start > length)
		{
			start = length;
		}
		return start;
	}


	/**
	 * Unchecked signal thrown from the comparator to escape Arrays.sort; the real ScriptException
	 * is kept in Sorter.error and rethrown by ArraySort.
	 */
	static class SortAbort extends RuntimeException
	{
    };

	/**
	 * Here because we need to call functions while sorting
	 */
	class Sorter implements Comparator
	{
		/**
		 * Used to invoke compareFn for each comparison.
		 */
		private g global;
		/**
		 * Script compare function; null means elements are ordered by comparing their string
		 * forms.
		 */
		private bm compareFn;
        

		/* the original array */
		private long[] values;
		/* boxed values to sort */
		private Long[] boxed;
		/* any error during sorting */
		private ScriptException error;

		/**
		 * values is the array that ends up reordered; boxValues must run before sorting and
		 * writeBack.
		 */
		Sorter(final g global, final bm compareFn,
				final long[] values)
		{
			this.global = global;
			this.values = values;
			this.compareFn = compareFn;
		}

		/**
		 * Fills boxed from values, and writeBack reads boxed, so this has to run first.
		 */
		Long[] boxValues()
		{
			boxed = new Long[values.length];

			for (int i = values.length - 1; i >= 0; i--)
				boxed[i] = new Long(values[i]);

			return boxed;
		}


		/**
		 * compare two values in script terms
		 * 
		 * @see java.util.Comparator
		 */
		public int compare(Object o1, Object o2)
		{
			// Unboxes the Longs produced by boxValues and defers to compareValues.
			return compareValues(((Long) o1).longValue(), ((Long) o2)
					.longValue());
		}

		/**
		 * compare two values in script terms
		 */
		int compareValues(long x, long y)
		{
			// ah.e_2 values sort after all others but are equal to
			// each other
			if (x == ah.e_2)
			{
				// Two ah.e_2 values compare equal, and Arrays.sort on objects is stable, so they
				// keep their relative order at the end.
				return (y == ah.e_2 ? 0 : 1);
			}
			else if (y == ah.e_2)
			{
				return -1;
			}
			else if (ah.else_(x) == 2)
			{
				// values of type 2 are equal to each other but sort after
				// all remaining others
				return (ah.else_(y) == 2 ? 0 : 1);
			}
			else if (ah.else_(y) == 2)
			{
				return -1;
			}
			// Only the string conversion and the script call can fail; the ordering rules above
			// never throw.
			try
			{
				if (compareFn == null)
				{
					// no compare function -- just compare string vals
					return af.k(x).compareTo(af.k(y));
				}
				// args belongs to the enclosing ArrayObject and is reused for every comparison;
				// af.n turns the call's result into an int whose sign orders x and y.
				args[0] = x;
				args[1] = y;
				return af.n(global.if__9(compareFn, args));
			}
			catch (ScriptException th)
			{
				// Storing the error before throwing SortAbort lets ArraySort recover it after
				// Arrays.sort unwinds; the first failure ends the sort.
				error = th;
				throw new SortAbort();
			}
		}

		/**
		 * any error thrown by the comparator
		 */
		ScriptException getError()
		{
			// Null unless a comparison failed.
			return error;
		}

		/**
		 * write the values back into an array and return it
		 */
		long[] writeBack()
		{
			// Copies the sorted order back into the same array given to the constructor and
			// returns that array.
			for (int i = boxed.length - 1; i >= 0; i--)
				values[i] = boxed[i].longValue();

			return values;
		}
	}


	/*
	 * argument storage for compare function calls
	 */
	private long[] args = net.rim.c.a.c.if__2(2);

	/**
	 * Passes the args buffer to net.rim.c.a.c.a when this object is collected, pairing with the
	 * if__2(2) call that supplied it.
	 */
	public void finalize()
	{
		net.rim.c.a.c.a(args);
	}


	ArrayObject()
	{
		super(0L);
		for_(20);

		a(g.D().aW);
	}

	private static class ArrayJoin extends ba
	{
		ArrayJoin(final int length)
		{
			super("Array", "join", length);
		}

		ArrayJoin()
		{
			this(1);
		}

		/**
		 * Appends each element's string form with the separator between them: length 3, separator
		 * "-" and elements a, b, c give "a-b-c", and length 0 gives "". The locale flag is set
		 * only when aa() is the very string instance "toLocaleString".
		 */
		public long W() throws ScriptException
		{
			boolean locale = aa() == "toLocaleString";
			long length = af.g(V().int__4("length"));
			long parm = char__4(0);
			String separator;
			// An argument of type code 2 falls back to the "," separator.
			if (ah.else_(parm) == 2)
			{
				separator = ",";
			}
			else
			{
				separator = af.k(parm);
			}

			StringBuffer result = new StringBuffer();

			if (length != 0)
			{
				result.append(af.a(V().try__3(0), locale));

				for (long k = 1; k < length; k++)
				{
					result.append(separator);
					result.append(af.a(V().try__3(k), locale));
				}
			}
			return ah.a(result.toString());
		}
	}

	private static class ArrayToString extends ArrayJoin
	{
		/**
		 * Serves both toString and toLocaleString; the name is stored in b6, and the join length
		 * is 0.
		 */
		ArrayToString(final String name)
		{
			super(0);
			b6 = name;
		}

		public long W() throws ScriptException
		{
			// A receiver that is not an ak is rejected with a ScriptException naming toString.
			if (!(V() instanceof ak)){
				throw ScriptException.for__2(
						net.rim.c.a.d.a(50),
						"toString");
			}
			// When ab() returns 120 the result is a bracketed, comma-and-space list; otherwise the
			// join behaviour with its default "," applies.
			if (ab() == 120)
			{
				ak a = (ak) V();
				long length = af.g(V().int__4("length"));
				StringBuffer b = new StringBuffer();

				b.append("[");
				boolean missingFinalElement = false;
				for (long l = 0; l < length; l++)
				{
					if (l > 0)
					{
						// comma if we aren't the first entry
						b.append(", ");
					}
					// Absent indices and values of type code 2 leave an empty slot between commas.
					if (!a.e(l))
					{
						missingFinalElement = true;
					}
					else
					{
						long value = a.try__3(l);
						if (ah.else_(value) == 2)
						{
							missingFinalElement = true;
						}
						else
						{
							missingFinalElement = false;
							b.append(af.a(a.try__3(l), false));
						}
					}
				}
				// A trailing empty slot gets an extra ", " so it stays visible. With length 2 and
				// only element 0 set to 1: "1", then ", " marks a missing element, then ", " and
				// "]" give "[1, , ]".
				if (missingFinalElement)
				{
					b.append(", ");
				}
				b.append("]");
				return ah.a(b.toString());
			}
			else
			{
				return super.W();
			}
		}
	}

	private static class ArrayPop extends ba
	{
		private final ArrayObject outer;

		ArrayPop(final ArrayObject outer, final String className,
				final String methodName) throws ScriptException
		{
			super(className, methodName);
			this.outer = outer;
		}

		/**
		 * Removes and returns the last element, then stores the shortened length. An empty
		 * receiver gets length ah.null_ and returns ah.m.
		 */
		public long W() throws ScriptException
		{
			p thiz = V();
			long length = af.g(thiz.int__4("length"));
			if (length == 0)
			{
				thiz.for__5("length", ah.null_);
				return ah.m;
			}
			else
			{
				// The decremented length, converted by ah.long_, serves as the index read and
				// deleted and as the new length.
				length--;
				length = ah.long_(length);
				long value = thiz.null__3(length);
				thiz.byte__3(length);
				thiz.for__5("length", length);
				return value;
			}
		}
	}

	private static class ArrayPush extends ba
	{
		private final ArrayObject outer;

		ArrayPush(final ArrayObject outer, final String className,
				final String methodName, final int paramCount)
				throws ScriptException
		{
			super(className, methodName, paramCount);
			this.outer = outer;
		}

		/**
		 * Writes each argument at the current end and then stores the new length. With length 3
		 * and two arguments they land at 3 and 4, and length becomes 5.
		 */
		public long W() throws ScriptException
		{
			p thiz = V();
			long length = af.g(thiz.int__4("length"));
			int nParms = Y();
			long lastPushed = ah.m;
			for (int i = 0; i < nParms; i++)
			{
				lastPushed = char__4(i);
				thiz.new__4(length, lastPushed);
				length++;
			}
			long value = ah.long_(length);
			thiz.for__5("length", value);
			// Under ab() 120 the last argument pushed is returned (ah.m when there were none);
			// otherwise the new length is returned.
			if (ab() == 120)
			{
				// in this mode the last value pushed is returned
				return lastPushed;
			}
			else
			{
				return value;
			}
		}
	}

	private static class ArrayConcat extends ba
	{
		private final ArrayObject outer;

		ArrayConcat(final ArrayObject outer, final String className,
				final String methodName, final int paramCount)
				throws ScriptException
		{
			super(className, methodName, paramCount);
			this.outer = outer;
		}

		/**
		 * Starts with the receiver, then takes each argument in turn. Values ah.try_ recognises as
		 * arrays contribute their present elements in order, and other values are appended whole.
		 */
		public long W() throws ScriptException
		{
			int parm = 0;
			int nParms = Y();
			ak joined = new ak();
			long element = ah.a(V());
			while (true)
			{
				ak elementArray = ah.try_(element);
				if (elementArray != null)
				{
					long eLength = elementArray.new_();
					for (long k = 0; k < eLength; k++)
					{
						// Indices where e(k) is false are skipped rather than kept as holes, so
						// joined can be shorter than the summed lengths.
						if (elementArray.e(k))
						{
							joined.g(elementArray.try__3(k));
						}
					}
				}
				else
				{
					joined.g(element);
				}
				// Checked after processing, so with no arguments only the receiver is copied.
				if (parm == nParms)
				{
					return ah.a(joined);
				}
				element = char__4(parm++);
			}
		}
	}

	private static class ArrayReverse extends ba
	{
		private final ArrayObject outer;

		ArrayReverse(final ArrayObject outer, final String className,
				final String methodName) throws ScriptException
		{
			super(className, methodName);
			this.outer = outer;
		}

		/**
		 * Swaps elements pairwise from both ends inward until indexLower equals bi.char__4(length,
		 * 2).
		 */
		public long W() throws ScriptException
		{
			p thiz = V();
			long length = af.g(thiz.int__4("length"));
			long indexHalf = bi.char__4(length, 2);
			long indexLower = 0;
			long indexUpper = length - 1;
			while (indexLower != indexHalf)
			{
				// When only one index of a pair holds a value, the value moves across and the
				// other index is deleted with goto__3, so holes are mirrored rather than filled.
				if (thiz.new__5(indexLower))
				{
					long vLower = thiz.try__3(indexLower);
					if (thiz.new__5(indexUpper))
					{
						thiz
								.new__4(indexLower, thiz
										.try__3(indexUpper));
					}
					else
					{
						thiz.goto__3(indexLower);
					}
					thiz.new__4(indexUpper, vLower);
				}
				else
				{
					if (thiz.new__5(indexUpper))
					{
						thiz
								.new__4(indexLower, thiz
										.try__3(indexUpper));
						thiz.goto__3(indexUpper);
					}
				}
				indexLower++;
				indexUpper--;
			}
			return ah.a(thiz);
		}
	}

	private static class ArrayShift extends ba
	{
		private final ArrayObject outer;

		ArrayShift(final ArrayObject outer, final String className,
				final String methodName) throws ScriptException
		{
			super(className, methodName);
			this.outer = outer;
		}

		/**
		 * Returns element 0 and moves each later index down by one, deleting targets whose source
		 * is absent. It then deletes the old last index and stores length-1. An empty receiver
		 * gets length ah.null_ and returns ah.m.
		 */
		public long W() throws ScriptException
		{
			p thiz = V();
			long length = af.g(thiz.int__4("length"));
			if (length == 0)
			{
				thiz.for__5("length", ah.null_);
				return ah.m;
			}
			// Read before the loop overwrites index 0.
			long firstElement = thiz.try__3(0);
			for (int k = 1; k < length; k++)
			{
				if (thiz.new__5(k))
				{
					thiz.new__4(k - 1, thiz.try__3(k));
				}
				else
				{
					thiz.goto__3(k - 1);
				}
			}
			length--;
			thiz.goto__3(length);
			thiz.for__5("length", length);
			return firstElement;
		}
	}

	private static class ArraySort extends ba
	{
		private final ArrayObject outer;

		ArraySort(final ArrayObject outer, final String className,
				final String methodName, final int paramCount)
				throws ScriptException
		{
			super(className, methodName, paramCount);
			this.outer = outer;
		}

		/**
		 * The state from X() is restored by int__7 on every exit, including a rethrown compare
		 * error.
		 */
		public long W() throws ScriptException
		{
			Object savedState = X();
			try
			{
				g global = U();
				p thiz = V();

				// Fewer than two elements need no ordering, so the receiver is returned untouched.
				long[] values = thiz.do__4();
				if (values.length >= 2)
				{
					// A null result from ah.case_ makes Sorter fall back to string ordering.
					bm compareFn = ah.case_(char__4(0));
					// Created through the outer ArrayObject because Sorter uses that object's args
					// buffer.
					Sorter comparator = outer.new Sorter(global, compareFn,
							values);
					try
					{
						java.util.Arrays.sort(comparator.boxValues(), comparator);
					}
					catch (SortAbort ex)
					{
						// error trying to call the comparator, rethrow it to
						// abort!
						throw comparator.getError();
					}
					// writeBack returns the array taken from do__4, now in sorted order, which is
					// handed to thiz.a.
					thiz.a(comparator.writeBack());
				}
				return ah.a(thiz);
			}
			finally
			{
				int__7(savedState);
			}
		}
	}

	private static class ArraySlice extends ba
	{
		private final ArrayObject outer;

		ArraySlice(final ArrayObject outer, final String className,
				final String methodName, final int paramCount)
				throws ScriptException
		{
			super(className, methodName, paramCount);
			this.outer = outer;
		}

		/**
		 * start defaults from ah.null_ and end defaults to the length, and both are clamped, so
		 * slice(-3) on length 5 copies indices 2..4. count advances over holes too, and length is
		 * set explicitly so trailing holes still count.
		 */
		public long W() throws ScriptException
		{
			p thiz = V();
			long length = af.g(thiz.int__4("length"));
			ak sliced = new ak();
			long start = clampIndex(af.c(a(0,
					ah.null_)), length);
			long end = clampIndex(af.c(a(1,
					ah.long_(length))), length);
			long count = 0;
			for (; start < end; start++)
			{
				if (thiz.new__5(start))
				{
					sliced.new__4(count, thiz.try__3(start));
				}
				count++;
			}
			sliced.for__5("length", count);
			return ah.a(sliced);
		}
	}

	private static class ArraySplice extends ba
	{
		private final ArrayObject outer;

		ArraySplice(final ArrayObject outer, final String className,
				final String methodName, final int paramCount)
				throws ScriptException
		{
			super(className, methodName, paramCount);
			this.outer = outer;
		}

		/**
		 * Copies deleteCount items from start into a new array and shifts the tail to make room or
		 * close the gap. It then writes the arguments after the first two at start and sets length
		 * to length - deleteCount + inserted.
		 */
		public long W() throws ScriptException
		{
			ak removed = new ak();
			long result = ah.a(removed);
			p thiz = V();
			long length = af.g(thiz.int__4("length"));
			long start = clampIndex(af.c(char__4(0)), length);
			long deleteCount = af.c(char__4(1));
			// deleteCount is kept within 0..length-start; with length 5 and start 3, a count of 9
			// becomes 2.
			if (deleteCount < 0)
			{
				deleteCount = 0;
			}
			else if (deleteCount > length - start)
			{
				deleteCount = length - start;
			}
			// Under ab() 120 the result is ah.m for no deletions, or the single removed value read
			// here before the shifting below overwrites it. Larger counts still return the array.
			if (ab() == 120)
			{
				// in this mode nothing or the single removed value is
				// returned instead of the array
				if (deleteCount == 0)
				{
					// return undefined
					result = ah.m;
				}
				else if (deleteCount == 1)
				{
					// return the removed item
					result = thiz.try__3(start);
				}
			}
			for (int k = 0; k < deleteCount; k++)
			{
				if (thiz.new__5(start + k ))
				{
					removed.new__4(k, thiz
							.try__3(start + k ));
				}
			}
			removed.for__5("length", ah.long_(deleteCount));
			int nParms = Y() - 2;
			if (nParms < 0)
			{
				nParms = 0;
			}
			// Growing case: the tail moves upward from its last element so nothing is overwritten
			// before being copied. For length 5, start 1, one deleted and three inserted: k=4,
			// from=4, to=6, and indices 4, 3 and 2 move to 6, 5 and 4.
			if (nParms > deleteCount)
			{
				long k = length - deleteCount;
				long from = k + deleteCount - 1;
				long to = k + nParms - 1;
				while (k > start)
				{
					if (thiz.new__5(from))
					{
						thiz.new__4(to, thiz.try__3(from));
					}
					else
					{
						thiz.goto__3(to);
					}
					k--;
					from--;
					to--;
				}
			}
			else if (nParms < deleteCount)
			{
				// Shrinking case: the tail moves downward from the front, then the now-unused top
				// indices are deleted. For length 5, start 1, three deleted and one inserted:
				// index 4 moves to 2, then indices 4 and 3 are deleted.
				long k = start;
				long from = k + deleteCount;
				long to = k + nParms;
				long end = length - deleteCount;
				while (k < end)
				{
					if (thiz.new__5(from))
					{
						thiz.new__4(to, thiz.try__3(from));
					}
					else
					{
						thiz.goto__3(to);
					}
					k++;
					from++;
					to++;
				}
				k = length - 1;
				end = k - deleteCount + nParms;
				while (k > end)
				{
					thiz.goto__3(k);
					k--;
				}
			}
			long k = start;
			for (int i = 0; i < nParms; i++)
			{
				thiz.new__4(k, char__4(i + 2));
				k++;
			}
			thiz.for__5("length", length - deleteCount + nParms);
			return result;
		}
	}

	private static class ArrayUnshift extends ba
	{
		private final ArrayObject outer;

		ArrayUnshift(final ArrayObject outer, final String className,
				final String methodName) throws ScriptException
		{
			super(className, methodName);
			this.outer = outer;
		}

		/**
		 * Moves each element up by the argument count, starting from the top so sources are read
		 * before being overwritten. It then writes the arguments at 0..n-1 and returns the new
		 * length. For length 2 and three arguments, indices 1 and 0 move to 4 and 3.
		 */
		public long W() throws ScriptException
		{
			p thiz = V();
			long length = af.g(thiz.int__4("length"));
			int nParms = Y();
			long k = length - 1;
			long to = k + nParms;
			while (k >= 0)
			{
				if (thiz.new__5(k))
				{
					thiz.new__4(to, thiz.try__3(k));
				}
				else
				{
					thiz.goto__3(to);
				}
				k--;
				to--;
			}
			for (int i = 0; i < nParms; i++)
			{
				thiz.new__4(i, char__4(i));
			}
			length = length + nParms;
			thiz.for__5("length", ah.long_(length));
			return ah.long_(length);
		}
	}

	void f()
	{
		try
		{
		// The constructor property is stored with attribute value 2, and every method object is
		// built with this as its outer ArrayObject.
		for__2("constructor", 2, ah.a(g.D().bk));

		a(new ArrayToString("toString"));

		a(new ArrayToString("toLocaleString"));

		a(new ArrayJoin());

		a(new ArrayPop(this, "Array", "pop"));

		a(new ArrayPush(this, "Array", "push", 1));

		a(new ArrayConcat(this, "Array", "concat", 1));

		a(new ArrayReverse(this, "Array", "reverse"));

		a(new ArrayShift(this, "Array", "shift"));

		a(new ArraySort(this, "Array", "sort", 1));

		a(new ArraySlice(this, "Array", "slice", 2));

		a(new ArraySplice(this, "Array", "splice", 2));

		a(new ArrayUnshift(this, "Array", "unshift"));
		}
		catch (Throwable t)
		{
			// Any Throwable, including a checked ScriptException from the method constructors,
			// leaves unwrapped through rethrow.
			throw rethrow(t);
		}
	}

	/* rethrows any throwable without declaring it */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		// The cast to T is erased, so the original throwable is thrown unchanged; the return type
		// only lets callers write throw rethrow(t).
		throw (T) thrown;
	}
}
