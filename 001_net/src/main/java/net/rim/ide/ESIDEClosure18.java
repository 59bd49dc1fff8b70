/*
 * Reloads the workspace file contents from disk when the IDE holds any, then returns the owning
 * IDE script object in either case.
 */
package net.rim.ide;

import net.rim.interpreter.ScriptException;
import net.rim.interpreter.ValueOps;
import net.rim.interpreter.HostFunction;

class ESIDEClosure18 extends HostFunction
{
	private final ES_IDE owner;
ESIDEClosure18(ES_IDE owner, String name, String signature){
	super(name, signature);
	this.owner=owner;}
public long invoke() throws ScriptException
{
	// A null contents object skips the reload instead of failing.
	if (owner.ide.getWorkspaceFilesContents() != null) owner.ide.getWorkspaceFilesContents().refreshFromDisk();
	return ValueOps.toValue(owner);
}

}
