package net.rim.ide;

import net.rim.interpreter.ScriptException;
import net.rim.interpreter.ValueOps;
import net.rim.interpreter.HostFunction;

/**
 * File-level binding that returns the display name of the wrapped file node, as opposed to its
 * full name.
 */
class ESIDEClosure35 extends HostFunction
{
	private final ES_IDE.ESFile owner;
ESIDEClosure35(ES_IDE.ESFile owner, String name, String signature){
	super (name, signature);
	this.owner=owner;
}
public long invoke() throws ScriptException
{
	return ValueOps.toValue(owner.fileNode.getDisplayName());
}

}
