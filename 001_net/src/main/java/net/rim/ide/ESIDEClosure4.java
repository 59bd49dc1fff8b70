/*
 * Hides the IDE main window and returns the owning IDE script object, which allows further calls
 * on it.
 */
package net.rim.ide;

import net.rim.interpreter.ScriptException;
import net.rim.interpreter.ValueOps;
import net.rim.interpreter.HostFunction;

class ESIDEClosure4 extends HostFunction
{
	private final ES_IDE owner;
ESIDEClosure4(ES_IDE owner, String name, String signature){
	super(name, signature);
	this.owner=owner;
}
public long invoke() throws ScriptException
{
	owner.ide.getMainFrame().setVisible(false);
	return ValueOps.toValue(owner);
}

}
