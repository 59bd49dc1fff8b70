/*
 * ReferenceError variant of bh, wiring fields of g.D() into its constructors and if__7.
 */
package net.rim.c.c;

class ReferenceErrorObj extends bh
{
	static class Specific extends bh.a_2
	{
		Specific()
		{
			super("ReferenceError", g.D().br);
		}
	}

	ReferenceErrorObj()
	{
		super("ReferenceError", g.D().aI);
	}

	void g()
	{
		if__7(g.D().aN);
	}
}
