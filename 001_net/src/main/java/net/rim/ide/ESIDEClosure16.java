/*
 * Lets a script step over the current statement. It returns FAILURE when canStepOver refuses,
 * without stepping, and SUCCESS after a successful step.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import net.rim.interpreter.ScriptException;
import net.rim.interpreter.ValueOps;
import net.rim.interpreter.HostFunction;

class ESIDEClosure16 extends HostFunction
{
	private final ES_IDE owner;
ESIDEClosure16(ES_IDE owner, String name, String signature){
	super(name, signature);
	this.owner=owner;}
public long invoke() throws ScriptException
{
	try
	{
		if (!owner.ide.canStepOver())
			return ValueOps.FAILURE;
		owner.ide.stepOver();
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
