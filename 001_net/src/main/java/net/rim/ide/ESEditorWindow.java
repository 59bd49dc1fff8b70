/*
 * Registers editor functions under the group "editor" on a script object wrapping an editor's
 * contents. Each function converts its script arguments, calls the EditorContents held in
 * sourceContents, and returns a script value. Line numbers given by scripts are reduced by one
 * before they reach the editor.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import net.rim.interpreter.ScriptException;
import net.rim.interpreter.HostFunction;
import net.rim.interpreter.ValueOps;

/**
 * Scripting view of an editor: a source window, or an output tab (ESOutputWindow.OutputPaneWindow).
 * gotoColumn and hilite need a source window (SourceContents), or the cast throws.
 */
class ESEditorWindow extends ESWindow
{
    EditorContents sourceContents;

    public ESEditorWindow(final IDE ide, WindowContents wc)
    {
        super(ide, wc);
        group = "editor";
        // The cast fails at construction unless the contents are an EditorContents.
        sourceContents = (EditorContents)wc;

        addFunction(new HostFunction(group, "gotoColumn") {
            public long call() throws ScriptException {
                int x = ValueOps.asInt(argument(0));
                // A negative column is clamped to 0; the column moved to is returned, or -1 if the
                // editor raised an IDEError, which is shown to the user.
                if (x < 0) {
                    x = 0;
                }
                
                try {
                    ((SourceContents) sourceContents).gotoColumn(x);
                    sourceContents.showCaret();
                } catch (IDEError e) {
                    x = -1;
                    ESEditorWindow.this.ide.showError(e);
                }
                return ValueOps.valueOf(x);
            }
        });
        addFunction(new HostFunction(group, "gotoLine") {
            public long call() throws ScriptException {
                
                int ln = ValueOps.asInt(argument(0)) - 1;
                if (ln < 0) {
                    ln = 0;
                }
                try {
                    sourceContents.gotoLine(ln);
                    sourceContents.showCaret();
                } catch (IDEError e) {
                    ln = -1; 
                    ESEditorWindow.this.ide.showError(e);
                }
                return ValueOps.valueOf(ln);
            }
        });
        addFunction(new HostFunction(group, "lineAt") {
            public long call() throws ScriptException {
                int ln = ValueOps.asInt(argument(0));
                if (--ln < 0) {
                    ln = 0;
                }
                String line = sourceContents.getLineText(ln);
                return ValueOps.valueOf(line);
            }
        });
        addFunction(new HostFunction(group, "hilite") {
            public long call() throws ScriptException {
                final int start = ValueOps.asInt(argument(0));
                final int size = ValueOps.asInt(argument(1));
                ((SourceContents) sourceContents).highlight((short) 1, start, size);
                // Returning the window itself lets script calls be chained.
                return ValueOps.valueOf(ESEditorWindow.this);
            }
        });
        addFunction(new HostFunction(group, "addText") {
            public long call() throws ScriptException {
                // A read-only editor is left untouched and undefined is returned instead of the
                // window.
                if (!sourceContents.isEditable()) {
                    return ValueOps.UNDEFINED;
                }
                final String text = ValueOps.asString(argument(0));
                sourceContents.paste(text);
                return ValueOps.valueOf(ESEditorWindow.this);
            }
        });
        addFunction(new HostFunction(group, "getCurrentLine") {
            public long call() throws ScriptException {
                // The caret line is returned as the editor gives it, without the offset that
                // gotoLine and lineAt subtract.
                return ValueOps.valueOf(sourceContents.getCaretLine());
            }
        });
    }
}
