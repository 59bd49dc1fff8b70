/*
 * Runs the command string from the first argument through the IDE, collects its captured output in
 * a fresh Vector, and returns that output wrapped in an ESCommandOutput script object.
 */
package net.rim.ide;

import java.util.Vector;

import net.rim.interpreter.ScriptException;
import net.rim.interpreter.ValueOps;
import net.rim.interpreter.HostFunction;

class ESIDEClosure26 extends HostFunction
{
	private final ES_IDE owner;
ESIDEClosure26(ES_IDE owner, String name, String signature){
	super(name, signature);
	this.owner=owner;}
public long invoke() throws ScriptException
{
	String cmd = ValueOps.toJavaString(argument(0));
	Vector v = new Vector();
	owner.ide.runCommandCapture(cmd, v);
	return ValueOps.toValue(owner.new ESCommandOutput(v));
}

}
