/*
 * Clears the primary output pane and then refreshes what it displays. It returns SUCCESS
 * unconditionally, so the script never sees a failure from this call.
 */
package net.rim.ide;

import net.rim.interpreter.ScriptException;
import net.rim.interpreter.ValueOps;
import net.rim.interpreter.HostFunction;

class ESIDEClosure13 extends HostFunction
{
	private final ES_IDE owner;
ESIDEClosure13(ES_IDE owner, String name, String signature){
	super(name, signature);
	this.owner=owner;}
public long invoke() throws ScriptException
{
	owner.ide.getPrimaryOutput().resetOutput();
	owner.ide.getPrimaryOutput().refreshOutputContents();
	return ValueOps.SUCCESS;
}

}
