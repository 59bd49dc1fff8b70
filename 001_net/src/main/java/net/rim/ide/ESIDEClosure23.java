/*
 * Script function bound at construction to one fixed item name. Each call forwards that name to
 * the owner's invokeItem and returns its result.
 */
package net.rim.ide;

import net.rim.interpreter.ScriptException;
import net.rim.interpreter.HostFunction;

class ESIDEClosure23 extends HostFunction
{
	private final String item;
	private final ES_IDE owner;
ESIDEClosure23(ES_IDE owner, String item, String name, String signature)
{
	super(name, signature);
	this.owner=owner;
	this.item = item;
}
public long invoke() throws ScriptException
{
	return owner.invokeItem(item);
}

}
