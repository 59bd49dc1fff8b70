/*
 * TypeError variant of bh, wiring fields of g.D() into its constructors and if__7.
 */
package net.rim.c.c;

class TypeErrorObj extends bh
{
	static class Specific extends bh.a_2
	{
		Specific()
		{
			super("TypeError", g.D().bi);
		}
	}

	TypeErrorObj()
	{
		super("TypeError", g.D().aI);
	}

	void g()
	{
		if__7(g.D().a2);
	}
}
