/*
 * Returns a script array of the IDE's project names, in the order getProjects lists them. An empty
 * list gives an empty array. A null list gives the script null value.
 */
package net.rim.ide;

import java.util.Vector;

import net.rim.interpreter.ScriptException;
import net.rim.interpreter.ValueOps;
import net.rim.interpreter.NativeArray;
import net.rim.interpreter.HostFunction;

class ESIDEClosure5 extends HostFunction
{
	private final ES_IDE owner;
ESIDEClosure5(ES_IDE owner, String name, String signature) throws ScriptException{
	super(name, signature);
	this.owner=owner;
}
public long invoke() throws ScriptException
{
	Vector v = owner.ide.getProjects();
	if (v == null)
		return ValueOps.NULL_VALUE;
	Vector s = new Vector();
	NativeArray esa = new NativeArray();
	String name;
	for (int i=0; i<v.size(); i++) {
		// Each element is passed unconverted to getProjectName, which resolves the name.
		name = owner.ide.getProjectName(v.elementAt(i));
		esa.append(ValueOps.toValue(name));
	}
	return ValueOps.toValue(esa);
}

}
