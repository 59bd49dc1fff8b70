/*
 * Gives scripts a list object whose single function, moveTo, selects the item at the given index,
 * scrolls it into view and returns true.
 */
package net.rim.ide;

import net.rim.interpreter.ScriptException;
import net.rim.interpreter.HostFunction;
import net.rim.interpreter.ValueOps;

class ESListWindow extends ESWindow
{
    IDE ide;
    ListContents listContents;

    /**
     * Used as the function group name.
     */
    static final String windowName = "list";

    public ESListWindow(final IDE ide, ListContents lc)
    {
        super(ide, lc);
        this.ide = ide;
        listContents = lc;

        addFunction(new HostFunction(windowName, "moveTo") {
            public long call() throws ScriptException {
                int index = ValueOps.asInt(argument(0));
                listContents.selectAndScroll(index);
                return ValueOps.TRUE;
            }
        });
    }
}
