package net.rim.ide;

import net.rim.ide.core.IDEError;

import net.rim.interpreter.ScriptException;
import net.rim.interpreter.ValueOps;
import net.rim.interpreter.HostFunction;

/**
 * Lets a script step out of the current call. It returns FAILURE when canStepOut refuses, without
 * stepping, and SUCCESS after a successful step.
 */
class ESIDEClosure19 extends HostFunction
{
	private final ES_IDE owner;
ESIDEClosure19(ES_IDE owner, String name, String signature){
	super(name, signature);
	this.owner=owner;}
public long invoke() throws ScriptException
{
	try
	{
		if (!owner.ide.canStepOut())
			return ValueOps.FAILURE;
		owner.ide.stepOut();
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
