/*
 * Appends each line of the owning source file to the owner itself, one script string per line, and
 * returns the owner.
 */
package net.rim.ide;

import java.util.Vector;

import net.rim.interpreter.ScriptException;
import net.rim.interpreter.ValueOps;
import net.rim.interpreter.HostFunction;

class ESIDEClosure34 extends HostFunction
{
	private final ES_IDE.ESSourceFile owner;
ESIDEClosure34(ES_IDE.ESSourceFile owner, String name, String signature) throws ScriptException{
	super(name, signature);
	this.owner=owner;}

public long invoke() throws ScriptException
{
	FileSource fs = owner.getSource();
	Vector v = fs.getLines();
	String line;
	// The loop count comes from getLines, but each text is read by index through getLineText. The
	// owner is not cleared first, so a repeat call appends the lines again.
	for (int i=0; i<v.size(); i++)
	{
		line = fs.getLineText(i);
		owner.append(ValueOps.toValue(line));
	}
	return ValueOps.toValue(owner);
}

}
