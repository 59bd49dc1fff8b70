/*
 * Lets a script build everything. It returns FAILURE when canBuildAll refuses, without building,
 * and SUCCESS after the build completes.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import net.rim.interpreter.ScriptException;
import net.rim.interpreter.ValueOps;
import net.rim.interpreter.HostFunction;

class ESIDEClosure9 extends HostFunction
{
	private final ES_IDE owner;
ESIDEClosure9(ES_IDE owner, String name, String signature){
	super(name, signature);
	this.owner=owner;}
public long invoke() throws ScriptException
{
	try
	{
		if (!owner.ide.canBuildAll())
			return ValueOps.FAILURE;
		owner.ide.buildAll();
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
