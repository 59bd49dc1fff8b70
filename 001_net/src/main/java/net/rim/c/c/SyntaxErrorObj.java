/*
 * SyntaxError variant of bh, wiring fields of g.D() into its constructors and if__7.
 */
package net.rim.c.c;

class SyntaxErrorObj extends bh
{

	static class Specific extends bh.a_2
	{
		Specific()
		{
			super("SyntaxError", g.D().aS);
		}
	}

	SyntaxErrorObj()
	{
		super("SyntaxError", g.D().aI);
	}

	void g()
	{
		if__7(g.D().bd);
	}
}
