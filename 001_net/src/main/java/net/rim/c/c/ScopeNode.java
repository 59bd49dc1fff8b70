package net.rim.c.c;

/* linked node holding an object and its this value */
class ScopeNode
{
	/**
	 * next links to the next node in the chain; thiz holds the this value used with object.
	 */
	ScopeNode next;
	p object;
	p thiz;

	ScopeNode(final ScopeNode next, final p object, final p thiz)
	{
		this.next = next;
		this.object = object;
		this.thiz = thiz;
	}
}
