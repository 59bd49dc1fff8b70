/*
 * Lets a script start a full rebuild. It returns FAILURE when canRebuildAll refuses, without
 * attempting the rebuild, and SUCCESS once the rebuild completes.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import net.rim.interpreter.ScriptException;
import net.rim.interpreter.ValueOps;
import net.rim.interpreter.HostFunction;

class ESIDEClosure10 extends HostFunction
{
	private final ES_IDE owner;
ESIDEClosure10(ES_IDE owner, String name, String signature){
	super(name, signature);
	this.owner=owner;}
public long invoke() throws ScriptException
{
	try
	{
		if (!owner.ide.canRebuildAll())
			return ValueOps.FAILURE;
		owner.ide.rebuildAll();
	}
	catch (IDEError e)
	{
		// The IDE shows the error itself. The script receives only FAILURE, with no error detail.
		owner.ide.reportError(e);
		return ValueOps.FAILURE;
	}
	return ValueOps.SUCCESS;
}

}
