/*
 * Returns the display name of the file node held by the owning ESFile, converted to a script
 * string.
 */
package net.rim.ide;

import net.rim.interpreter.ScriptException;
import net.rim.interpreter.ValueOps;
import net.rim.interpreter.HostFunction;

class ESIDEClosure36 extends HostFunction
{
	private final ES_IDE.ESFile owner;
ESIDEClosure36(ES_IDE.ESFile owner, String name, String signature){
	super(name, signature);
	this.owner=owner;
}
public long invoke() throws ScriptException
{
	return ValueOps.toValue(owner.fileNode.getFullName());
}

}
