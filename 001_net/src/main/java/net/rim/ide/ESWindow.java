/*
 * Exposes a WindowContents to the script interpreter as an object whose functions are all
 * registered in the constructor as HostFunction instances under one group name. Each function
 * converts its script arguments through ValueOps, acts on the contents, the IDE or the IDE's
 * window manager, and returns a script value; several return the window object itself so script
 * calls can be chained. In update, help, saveWindow and clear, an IDEError is caught and passed to
 * ide.reportError instead of reaching the script. getButtons gathers every JButton under the
 * contents' panel into a ButtonList, a script array of button labels that can click a button by
 * its label.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;

import net.rim.interpreter.HostFunction;
import net.rim.interpreter.NativeArray;
import net.rim.interpreter.ScriptException;
import net.rim.interpreter.ScriptObject;
import net.rim.interpreter.ValueOps;

/**
 * Represents a window in a script.
 */
public class ESWindow extends ScriptObject {
    /** Owning ide */
    IDE ide;

    /** Window contents */
    WindowContents contents;
    /**
     * Group name under which every function of this object is registered; the "name" function also
     * returns it.
     */
    String group = "window";

    /**
     * Constructor
     *
     * @param ide The owning ide
     * @param wc the contents of the window
     */
    public ESWindow(IDE ide, WindowContents wc) {
        this.ide = ide;
        contents = wc;

        // Returns the group string, so every window answers "window" here rather than its own
        // title.
        defineFunction(new HostFunction(group, "name") {
            public long invoke() throws ScriptException {
                return ValueOps.fromString(group);
            }
        });

        defineFunction(new HostFunction(group, "toFront") {
            public long invoke() throws ScriptException {
                // The window manager activates the contents first, and only then are the contents
                // notified directly.
                ide.getWindowManager().activate(contents);

                // Issue an activate message.
                contents.onActivate();

                return ValueOps.fromObject(ESWindow.this);
            }
        });

        defineFunction(new HostFunction(group, "hilite") {
            public long invoke() throws ScriptException {
                // Argument 0 is the start index and argument 1 the length, while the first
                // argument to onSelectRange is fixed; for example hilite(10, 5) calls
                // onSelectRange(1, 10, 5) and the script always gets TRUE.
                int index = ValueOps.toInt(argument(0));
                int length = ValueOps.toInt(argument(1));
                contents.onSelectRange(1, index, length);
                return ValueOps.TRUE;
            }
        });

        defineFunction(new HostFunction(group, "update") {
            public long invoke() throws ScriptException {
                // A refresh failure is reported to the IDE, and the window is still returned so
                // the script keeps running.
                try {
                    contents.refresh();
                } catch (IDEError idee) {
                    ide.reportError(idee);
                }
                return ValueOps.fromObject(ESWindow.this);
            }
        });

        defineFunction(new HostFunction(group, "close") {
            public long invoke() throws ScriptException {
                // canSave(true) is called before the close request goes to the window manager, and
                // the window object is returned even though a close was requested.
                contents.canSave(true);
                ide.getWindowManager().requestClose(contents);
                return ValueOps.fromObject(ESWindow.this);
            }
        });

        defineFunction(new HostFunction(group, "setVisible") {
            public long invoke() throws ScriptException {
                // The argument is converted to a boolean and passed to the contents, which handle
                // the visibility change themselves.
                boolean b = ValueOps.toBoolean(argument(0));
                contents.onVisibilityChange(b);
                return ValueOps.fromObject(ESWindow.this);
            }
        });

        defineFunction(new HostFunction(group, "isVisible") {
            public long invoke() throws ScriptException {
                // Reports the Swing panel's own visibility flag, read fresh on each call.
                return ValueOps.fromBoolean(contents.getPanel().isVisible());
            }
        });

        defineFunction(new HostFunction(group, "title") {
            public long invoke() throws ScriptException {
                String title = ValueOps.asString(argument(0));
                // The title is set through the window manager, given the contents and the string
                // from argument 0.
                ide.getWindowManager().setContentsTitle(contents, title);
                return ValueOps.fromObject(ESWindow.this);
            }
        });

        defineFunction(new HostFunction(group, "help") {
            public long invoke() throws ScriptException {
                try {
                    ide.showContextHelp();
                } catch (IDEError idee) {
                    ide.reportError(idee);
                }
                return ValueOps.fromObject(ESWindow.this);
            }
        });

        defineFunction(new HostFunction(group, "getItem") {
            public long invoke() throws ScriptException {
                // Asks the contents for the label tied to the fixed value 1 and returns it as a
                // script string.
                String txt = contents.getDirectionLabel(1);
                return ValueOps.fromString(txt);
            }
        });

        defineFunction(new HostFunction(group, "nextItem") {
            public long invoke() throws ScriptException {
                // Have the window activate the next item
                boolean moved = contents.canAdvance(1);
                // The script gets whatever canAdvance reports, so FALSE means the contents did not
                // move to another item.
                return ValueOps.fromBoolean(moved);
            }
        });

        defineFunction(new HostFunction(group, "getType") {
            // The checks run in order and the first match wins, so if one contents class extends
            // another, the earlier name is the one reported; contents of any other kind yield
            // UNDEFINED.
            public long invoke() throws ScriptException {
                // Return the kind of contents as a string.
                if (contents instanceof TableContents) {
                    return ValueOps.fromString("table");
                }
                if (contents instanceof SourceContents) {
                    return ValueOps.fromString("source");
                }
                if (contents instanceof ResourceEditorContents) {
                    return ValueOps.fromString("resource");
                }
                if (contents instanceof TabbedContents) {
                    return ValueOps.fromString("tabbed");
                }
                if (contents instanceof TreeContents) {
                    return ValueOps.fromString("tree");
                }
                if (contents instanceof ListContents) {
                    return ValueOps.fromString("list");
                }
                return ValueOps.UNDEFINED;  // unknown
            }
        });

        defineFunction(new HostFunction(group, "getSourceWindow") {
            public long invoke() throws ScriptException {
                // Return the source window object
                if (!(contents instanceof SourceContents)) {
                    return ValueOps.UNDEFINED;  // not a source file
                }
                // An object that is already an ESSourceWindow returns itself; otherwise each call
                // makes a new ESSourceWindow over the same contents, so repeated calls give
                // distinct objects.
                if (ESWindow.this instanceof ESSourceWindow) {
                    return ValueOps.fromObject((ESSourceWindow) ESWindow.this);
                }
                return ValueOps.fromObject(new ESSourceWindow(ide, contents));
            }
        });

        defineFunction(new HostFunction(group, "getButtons") {
            public long invoke() throws ScriptException {
                // Return a list of buttons that can be manipulated.
                WindowContents wc = getContents();
                // The button list is a snapshot taken when this is called; buttons added to the
                // panel later are not in it.
                JPanel panel = wc.getPanel();
                Vector buttonList = collectButtons(panel);
                return ValueOps.fromObject(new ButtonList(ESWindow.this, buttonList));
            }
        });

        defineFunction(new HostFunction(group, "saveWindow") {
            public long invoke() throws ScriptException {
                // Save the contents to the given filename.
                String fileName = ValueOps.asString(argument(0));
                WindowContents wc = getContents();
                // Returns FALSE when there is no file name or no contents, FALSE after reporting a
                // failed save, and TRUE only when saveContents returns normally.
                if (fileName != null && wc != null) {
                    try {
                        ES_IDE.saveContents(wc, new File(fileName));
                    } catch (IDEError idee) {
                        ide.reportError(idee);
                        return ValueOps.FALSE;
                    }
                    return ValueOps.TRUE;
                }
                return ValueOps.FALSE;
            }
        });

        defineFunction(new HostFunction(group, "errorMsg") {
            public long invoke() throws ScriptException {
                String msg = ValueOps.asString(argument(0));
                // The message goes to the IDE's error display, and the script always gets TRUE.
                ide.showError(msg);
                return ValueOps.TRUE;
            }
        });

        defineFunction(new HostFunction(group, "clear") {
            public long invoke() throws ScriptException {
                try {
                    // Any IDEError from onStep is reported, and the script gets TRUE either way.
                    contents.onStep();
                } catch (IDEError idee) {
                    ide.reportError(idee);
                }
                return ValueOps.TRUE;
            }
        });

        defineFunction(new HostFunction(group, "closing") {
            public long invoke() throws ScriptException {
                // Activates the contents' window and always returns TRUE.
                contents.activateWindow();
                return ValueOps.TRUE;
            }
        });
    }

    /**
     * @return content of the window
     */
    WindowContents getContents() {
        return contents;
    }

    /**
     * @param c the component that we want to collect the buttons from, if there are any
     * @return vector of the buttons collected
     */
    Vector collectButtons(Container c) {
        // Walks the component tree depth first, keeping component order: a panel holding button A
        // and then a panel with button B gives [A, B]. A child container's buttons are added
        // before the child itself is checked.
        int count = c.getComponentCount();
        Vector v = new Vector();
        for (int i = 0; i < count; i++) {
            Component comp = c.getComponent(i);
            if (comp instanceof Container) {
                Vector list = collectButtons((Container) comp);
                v.addAll(list);
            }
            if (comp != null && comp instanceof JButton) {
                v.add(comp);
            }
        }
        return v;
    }

    /**
     * Script array of button labels, paired with a table from label to button that pressButton
     * uses.
     */
    static class ButtonList extends NativeArray {
        Hashtable buttons;
        static final String LIST_NAME = "buttonlist";
        private final ESWindow owner;

        ButtonList(ESWindow owner, final Vector v) {
            this.owner = owner;
            // Buttons with null or empty text are skipped. A label seen twice is appended twice,
            // but the table keeps only the later button, so pressButton clicks that one.
            buttons = new Hashtable(v.size());
            for (int i = 0; i < v.size(); i++) {
                JButton button = (JButton) v.elementAt(i);
                String label = button.getText();
                if (label != null && !label.equals("")) {
                    try {
                        // If appending fails, the error is shown and the button is still put in
                        // the table, so it can be pressed even though its label is missing from
                        // the array.
                        append(ValueOps.fromString(label));
                    } catch (Throwable t) {
                        owner.ide.showError(t.toString());
                    }
                    buttons.put(label, button);
                }
            }

            // Add method for pressing the button named in the argument.
            defineFunction(new HostFunction(LIST_NAME, "pressButton") {
                public long invoke() throws ScriptException {
                    String label = ValueOps.asString(argument(0));
                    // Lookup is by exact label text; an unknown label returns FALSE without
                    // clicking anything.
                    JButton button = (JButton) buttons.get(label);
                    if (button == null) {
                        return ValueOps.FALSE;
                    }
                    // doClick presses the button in code, which fires its action listeners just as
                    // a user click would.
                    button.doClick(); // presses button
                    return ValueOps.TRUE;
                }

            });
        }

    }

}
