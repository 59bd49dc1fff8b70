/*
 * Returns the whole contents of the owning source file's FileSource as a single script value.
 */
package net.rim.ide;

import net.rim.interpreter.ScriptException;
import net.rim.interpreter.ValueOps;
import net.rim.interpreter.HostFunction;

class ESIDEClosure33 extends HostFunction
{
	private final ES_IDE.ESSourceFile owner;
ESIDEClosure33(ES_IDE.ESSourceFile owner, String name, String signature){
	super(name, signature);
	this.owner=owner;
}

public long invoke() throws ScriptException
{
	FileSource fs = owner.getSource();
	return ValueOps.toValue(fs.getContents());
}

}
