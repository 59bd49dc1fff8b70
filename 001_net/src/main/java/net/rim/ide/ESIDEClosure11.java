/*
 * Lets a script clean everything. It returns FAILURE when canCleanAll refuses, without attempting
 * the clean, and SUCCESS once the clean completes.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import net.rim.interpreter.ScriptException;
import net.rim.interpreter.ValueOps;
import net.rim.interpreter.HostFunction;

class ESIDEClosure11 extends HostFunction
{
	private final ES_IDE owner;
ESIDEClosure11(ES_IDE owner, String name, String signature){
	super(name, signature);
	this.owner=owner;}
public long invoke() throws ScriptException
{
	try
	{
		if (!owner.ide.canCleanAll())
			return ValueOps.FAILURE;
		owner.ide.cleanAll();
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
