/*
 * Returns the display name of the project node held by the owning ESProject, converted to a script
 * string.
 */
package net.rim.ide;

import net.rim.interpreter.ScriptException;
import net.rim.interpreter.ValueOps;
import net.rim.interpreter.HostFunction;

class ESIDEClosure30 extends HostFunction
{
	private final ES_IDE.ESProject owner;
ESIDEClosure30(ES_IDE.ESProject owner, String name, String signature)
{
	super (name, signature);
	this.owner=owner;
}
public long invoke() throws ScriptException
{
	return ValueOps.toValue(owner.projectNode.getDisplayName());
}

}
