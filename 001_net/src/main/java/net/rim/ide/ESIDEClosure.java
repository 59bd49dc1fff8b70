/*
 * Script-callable function that ignores its arguments and the IDE, and always returns one fixed
 * identifying string as a script value.
 */
package net.rim.ide;

import net.rim.interpreter.ScriptException;
import net.rim.interpreter.ValueOps;
import net.rim.interpreter.HostFunction;

class ESIDEClosure extends HostFunction
{
	private final ES_IDE owner;
ESIDEClosure(ES_IDE owner, String name, String signature){
	super(name, signature);
	this.owner=owner;}
public long invoke() throws ScriptException
{
	return ValueOps.toValue("Examplesoft JDE JavaScript");
}

}
