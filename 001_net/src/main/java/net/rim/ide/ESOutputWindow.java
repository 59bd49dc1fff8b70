/*
 * Exposes the IDE output window to scripts under the group "output". getBuild, getDebug and
 * getOutputPane each look up the pane of the selected tab and wrap it in a new OutputPaneWindow,
 * which adds clear and print to the editor functions it inherits. update refreshes the window and
 * getTabCount reports the tab count.
 */
package net.rim.ide;

import net.rim.interpreter.ScriptException;
import net.rim.interpreter.HostFunction;
import net.rim.interpreter.ValueOps;

public class ESOutputWindow extends ESTabbedWindow
{
    IDE ide;
    OutputContents outputContents;

    public ESOutputWindow(final IDE ide, OutputContents oc)
    {
        super(ide, oc);
        group = "output";
        this.ide = ide;
        outputContents = oc;

        addFunction(new HostFunction(group, "update") {
            public long call() throws ScriptException {
                outputContents.update();
                return ValueOps.TRUE;
            }
        });

        addFunction(new HostFunction(group, "getBuild") {
            public long call() throws ScriptException {
                // The selected tab's pane may be null; then undefined is returned and no wrapper
                // is built.
                WindowContents pane = outputContents.getOutput(outputContents.getOutputIndex());
                if (pane == null) {
                    return ValueOps.UNDEFINED;
                }
                int tabIndex = outputContents.getOutputIndex();
                // The tab index goes to the wrapper so its clear and print act on that tab's
                // messages.
                return ValueOps.valueOf(new OutputPaneWindow(ESOutputWindow.this, ide, (OutputContentsPane) pane, tabIndex));
            }
        });

        addFunction(new HostFunction(group, "getDebug") {
            public long call() throws ScriptException {
                WindowContents pane = outputContents.getOutput(outputContents.getOutputIndex());
                if (pane == null) {
                    return ValueOps.UNDEFINED;
                }
                int tabIndex = outputContents.getOutputIndex();
                return ValueOps.valueOf(new OutputPaneWindow(ESOutputWindow.this, ide, (OutputContentsPane) pane, tabIndex));
            }
        });

        addFunction(new HostFunction(group, "getOutputPane") {
            public long call() throws ScriptException {
                WindowContents pane = outputContents.getOutput(outputContents.getOutputIndex());
                if (pane == null) { 
                    return ValueOps.UNDEFINED;
                }
                int tabIndex = outputContents.getOutputIndex();
                return ValueOps.valueOf(new OutputPaneWindow(ESOutputWindow.this, ide, (OutputContentsPane) pane, tabIndex));
            }
        });

        addFunction(new HostFunction(group, "getTabCount") {
            public long call() throws ScriptException {
                WindowContents pane = outputContents.getOutput(outputContents.getOutputIndex());
                // The count is returned only when the selected tab has a pane; otherwise
                // undefined.
                if (pane == null) {
                    return ValueOps.UNDEFINED;
                }
                return ValueOps.valueOf(outputContents.getTabCount());
            }
        });
    }

    /**
     * Script view of one output tab: the pane is treated as editor contents, so the inherited
     * editor functions work on its text, while messages holds the OutputMessages of the same tab
     * index.
     */
    static class OutputPaneWindow extends ESEditorWindow
    {
        IDE ide;
        OutputContentsPane pane;
        OutputContents contents2;
        OutputMessages messages;

        OutputPaneWindow(final ESOutputWindow outer, IDE ide, OutputContentsPane op, int tab)
        {
            super(ide, op);
            pane = op;
            messages = ide.getOutput(tab);

            addFunction(new HostFunction(group, "clear") {
                public long call() throws ScriptException {
                    // clear resets that tab's messages; print writes the text and flushes so it
                    // appears at once, and both return true.
                    messages.resetOutput();
                    return ValueOps.TRUE;
                }
            });

            addFunction(new HostFunction(group, "print") {
                public long call() throws ScriptException {
                    String text = ValueOps.asString(argument(0));
                    messages.print(text);
                    messages.flush();
                    return ValueOps.TRUE;
                }
            });
        }
    }
}
