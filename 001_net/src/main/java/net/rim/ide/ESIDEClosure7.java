/*
 * Saves everything in the IDE. Unlike the build and debug functions it has no precondition check,
 * so FAILURE comes only from an IDEError, which the IDE reports.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import net.rim.interpreter.ScriptException;
import net.rim.interpreter.ValueOps;
import net.rim.interpreter.HostFunction;

class ESIDEClosure7 extends HostFunction
{
	private final ES_IDE owner;
ESIDEClosure7(ES_IDE owner, String name, String signature){
	super(name, signature);
	this.owner=owner;}
public long invoke() throws ScriptException
{
	try
	{
		owner.ide.saveAll();
	}
	catch (IDEError e)
	{
		owner.ide.reportError(e);
		return ValueOps.FAILURE;
	}
	return ValueOps.SUCCESS;
}

}
