/*
 * Lets a script stop debugging. It returns FAILURE when canStop refuses, without calling
 * stopDebugging, and SUCCESS after a successful stop.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import net.rim.interpreter.ScriptException;
import net.rim.interpreter.ValueOps;
import net.rim.interpreter.HostFunction;

class ESIDEClosure15 extends HostFunction
{
	private final ES_IDE owner;
ESIDEClosure15(ES_IDE owner, String name, String signature){
	super(name, signature);
	this.owner=owner;}
public long invoke() throws ScriptException
{
	try
	{
		if (!owner.ide.canStop())
			return ValueOps.FAILURE;
		owner.ide.stopDebugging();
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
