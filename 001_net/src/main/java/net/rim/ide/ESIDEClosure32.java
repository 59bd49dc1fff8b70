/*
 * Fills a map with the owning project's dependency tree and returns a script array with one new
 * ESProject wrapper per map key. Order follows the HashMap key iteration, so it is not fixed
 * between runs.
 */
package net.rim.ide;

import java.util.HashMap;
import java.util.Iterator;

import net.rim.interpreter.ScriptException;
import net.rim.interpreter.ValueOps;
import net.rim.interpreter.NativeArray;
import net.rim.interpreter.HostFunction;

class ESIDEClosure32 extends HostFunction
{
	private final ES_IDE.ESProject owner;
ESIDEClosure32(ES_IDE.ESProject owner, String name, String signature) throws ScriptException{
	super(name, signature);
	this.owner=owner;
}
public long invoke() throws ScriptException
{
	HashMap dependencies = new HashMap();
	owner.projectNode.generateDependencyTree(dependencies);
	WorkspaceProjectNode p;
	NativeArray esa = new NativeArray();
	for (Iterator i=dependencies.keySet().iterator(); i.hasNext(); )
	{
		p = (WorkspaceProjectNode)i.next();
		// The owning project is skipped, so the array lists only other projects.
		if (p.equals(owner.projectNode))
			continue;
		esa.append(ValueOps.toValue(owner.owner.new ESProject(p)));
	}
	return ValueOps.toValue(esa);
}

}
