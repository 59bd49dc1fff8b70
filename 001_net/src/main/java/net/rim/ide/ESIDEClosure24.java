/*
 * Converts the first two script arguments to ints, as a position and a total, and passes them to
 * the shared ECMAScript progress indicator, returning SUCCESS.
 */
package net.rim.ide;

import net.rim.interpreter.ScriptException;
import net.rim.interpreter.ValueOps;
import net.rim.interpreter.HostFunction;

class ESIDEClosure24 extends HostFunction
{
	private final ES_IDE owner;
ESIDEClosure24(ES_IDE owner, String name, String signature){
	super(name, signature);
	this.owner=owner;}
public long invoke() throws ScriptException
{
	int pos = ValueOps.toInt(argument(0));
	int tot = ValueOps.toInt(argument(1));
	
	ECMAScript.updateProgress(pos, tot);
	return ValueOps.SUCCESS;
}

}
