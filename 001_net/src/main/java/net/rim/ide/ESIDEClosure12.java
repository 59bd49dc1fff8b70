/*
 * Lets a script run or continue the program. It returns FAILURE when canRun refuses, without
 * calling runOrContinue, and SUCCESS otherwise.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import net.rim.interpreter.ScriptException;
import net.rim.interpreter.ValueOps;
import net.rim.interpreter.HostFunction;

class ESIDEClosure12 extends HostFunction
{
	private final ES_IDE owner;
ESIDEClosure12(ES_IDE owner, String name, String signature){
	super(name, signature);
	this.owner=owner;}
public long invoke() throws ScriptException
{
	try
	{
		if (!owner.ide.canRun())
			return ValueOps.FAILURE;
		owner.ide.runOrContinue();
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
