/*
 * Returns a script array with one ESProject wrapper per project the IDE lists. An empty list gives
 * an empty array, and a null list gives the script null value.
 */
package net.rim.ide;

import java.util.Vector;

import net.rim.interpreter.ScriptException;
import net.rim.interpreter.ValueOps;
import net.rim.interpreter.NativeArray;
import net.rim.interpreter.HostFunction;

class ESIDEClosure6 extends HostFunction
{
	private final ES_IDE owner;
ESIDEClosure6(ES_IDE owner, String name, String signature){
	super(name, signature);
	this.owner=owner;
}
public long invoke() throws ScriptException
{
	Vector v = owner.ide.getProjects();
	if (v == null)
		return ValueOps.NULL_VALUE;
	NativeArray esa = new NativeArray();
	for (int i=0; i<v.size(); i++)
	{
		try
		{
			// An element that is not a WorkspaceProjectNode, or whose wrapper cannot be built, is
			// skipped silently. The array can therefore be shorter than the list.
			WorkspaceProjectNode pn = (WorkspaceProjectNode)v.elementAt(i);
			esa.append(ValueOps.toValue(owner.new ESProject(pn)));
		}
		catch (Throwable t) {}
	}
	return ValueOps.toValue(esa);
}

}
