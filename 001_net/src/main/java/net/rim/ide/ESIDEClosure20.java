/*
 * Lets a script pause the debugged program. It returns FAILURE when canPause refuses, without
 * pausing, and SUCCESS after a successful pause.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import net.rim.interpreter.ScriptException;
import net.rim.interpreter.ValueOps;
import net.rim.interpreter.HostFunction;

class ESIDEClosure20 extends HostFunction
{
	private final ES_IDE owner;
ESIDEClosure20(ES_IDE owner, String name, String signature){
	super(name, signature);
	this.owner=owner;}
public long invoke() throws ScriptException
{
	try
	{
		if (!owner.ide.canPause())
			return ValueOps.FAILURE;
		owner.ide.pause();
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
