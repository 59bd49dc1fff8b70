/*
 * Resets the shared ECMAScript progress indicator and always returns SUCCESS. It pairs with the
 * function that updates the progress position.
 */
package net.rim.ide;

import net.rim.interpreter.ScriptException;
import net.rim.interpreter.ValueOps;
import net.rim.interpreter.HostFunction;

class ESIDEClosure25 extends HostFunction
{
	private final ES_IDE owner;
ESIDEClosure25(ES_IDE owner, String name, String signature){
	super(name, signature);
	this.owner=owner;}
public long invoke() throws ScriptException
{
	ECMAScript.resetProgress();
	return ValueOps.SUCCESS;
}

}
