package net.rim.ide;

import net.rim.codegen.interpreter.ScriptException;
import net.rim.codegen.interpreter.ScriptFunction;
import net.rim.interpreter.ValueOps;

/**
 * Scripting view of a list; it only adds moveTo, which passes the index through without range
 * checks.
 */
class ESListWindow extends ESWindow
{
    IDE ide;
    ListContents listContents;

    static final String windowName = "list";

    public ESListWindow(final IDE ide, ListContents lc)
    {
        super(ide, lc);
        this.ide = ide;
        listContents = lc;

        addFunction(new ScriptFunction(windowName, "moveTo") {
            public long call() throws ScriptException {
                int index = ValueOps.asInt(argument(0));
                listContents.moveTo(index);
                return ValueOps.TRUE;
            }
        });
    }
}
