/*
 * Opens the path given as the first argument. A path ending in .jdw is loaded as a workspace and
 * returns the IDE object. Any other path opens through the window manager and is wrapped as a
 * source or plain window object.
 */
package net.rim.ide;

import java.io.File;

import net.rim.interpreter.ScriptException;
import net.rim.interpreter.ValueOps;
import net.rim.interpreter.HostFunction;

class ESIDEClosure2 extends HostFunction
{
	private final ES_IDE owner;
ESIDEClosure2(ES_IDE owner, String name, String signature){
	super(name, signature);
	this.owner=owner;}
public long invoke() throws ScriptException
{
	String s = ValueOps.toJavaString(argument(0));
	// A null argument yields the script null value before any File is made.
	if (s == null)
		return ValueOps.NULL_VALUE;
	try
	{
		File f = new File(s);
		if (s.endsWith(".jdw"))
		{
			owner.ide.openWorkspaceFile(f);
			return ValueOps.toValue(owner);
		}
		else
		{
			WindowContents fw = owner.ide.getWindowManager().openFile(f);
			if (fw instanceof SourceContents)
				return ValueOps.toValue(new ESSourceWindow(owner.ide, fw));
			else
				return ValueOps.toValue(new ESWindow(owner.ide, fw));
		}
	}
	catch (Throwable t)
	{
		// Any Throwable raised while opening is printed and becomes the script null value.
		t.printStackTrace();
		return ValueOps.NULL_VALUE;
	}
}

}
