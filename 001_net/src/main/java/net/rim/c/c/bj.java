/*
 * Wraps an array object with a stored length: g answers only "length", byte__4 returns false for
 * every name, and enumeration adds the index strings 0 to length - 1. toIndexBounded converts a
 * value to an int index and throws a7 when it is -1 or not below the limit.
 */
package net.rim.c.c;

import java.util.Vector;

class bj extends n
{
	protected int arrayLength;

	bj(Object array, int length) throws a7
	{
		super(array);
		this.arrayLength = length;
	}

	static int toIndex(long value) throws a7
	{
		return toIndexBounded(value, Integer.MAX_VALUE);
	}

	static int toIndexBounded(long value, int max) throws a7
	{
		long index;
		if (ah.else_(value) == 5)
		{
			index = p.do__3(ah.null_(value));
		}
		else
		{
			index = p.if__2(value);
		}
		if (index == -1L || index >= max)
		{
			// The unbounded call from toIndex throws a different a7 than a bounded one.
			if (max == Integer.MAX_VALUE)
			{
				throw a7.new_(af.k(value));
			}

			throw a7.do__3(net.rim.c.a.d.a(32), Long.toString(index));
		}

		return (int) index;
	}

	@Override
	public long g(String s)
	{
		if (s == "length")
		{
			return ah.if_(this.arrayLength);
		}
		return ah.e_2;
	}

	@Override
	public boolean byte__4(String s, long value) throws a7
	{
		return false;
	}

	@Override
	public void a(Vector v, boolean showHidden)
	{
		for (int i = 0; i < this.arrayLength; i++)
		{
			v.addElement(net.rim.c.a.c.a(Integer.toString(i)));
		}
	}
}
