/*
 * Turns the first argument into a File and returns what the owner's getFileInfo reports for that
 * path, converted to a script value.
 */
package net.rim.ide;

import java.io.File;

import net.rim.interpreter.ScriptException;
import net.rim.interpreter.ValueOps;
import net.rim.interpreter.HostFunction;

class ESIDEClosure27 extends HostFunction
{
	private final ES_IDE owner;
ESIDEClosure27(ES_IDE owner, String name, String signature){
	super(name, signature);
	this.owner=owner;}
public long invoke() throws ScriptException
{
	String s = ValueOps.toJavaString(argument(0));

	return ValueOps.toValue(owner.getFileInfo(new File(s)));
}

}
