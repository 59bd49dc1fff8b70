/*
 * Exposes a source editor window to the scripting interpreter by registering one host function per
 * editor action, each tagged with the "source" kind. Every function works on the SourceContents
 * given at construction. IDEError failures go to the IDE's reportError instead of reaching the
 * script. Editing and saving functions return the window itself so scripts can chain calls.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.io.File;

import net.rim.interpreter.HostFunction;
import net.rim.interpreter.ScriptException;
import net.rim.interpreter.ValueOps;

/**
 *  A source window is an editor window used to display source.
 */

class ESSourceWindow extends ESEditorWindow {

  /**
   * Kind string passed as the first argument of every HostFunction below.
   */
  final static String windowKind = "source";
  SourceContents contents3;

  public ESSourceWindow(IDE ide, WindowContents wc) {
    super(ide, wc);
    // The cast requires wc to be a SourceContents; any other type fails here before any function
    // is registered.
    contents3 = (SourceContents)wc;

    addFunction(new HostFunction(windowKind, "checkout") {
      public long call() throws ScriptException {
        return ValueOps.toValue(contents3.checkout());
      }
    });

    addFunction(new HostFunction(windowKind, "setBreak") {
      public long call() throws ScriptException {
        try {
          // FALSE means either that the IDE refused the toggle or that the toggle threw and the
          // error was reported; TRUE comes only after a normal return.
          if (ESSourceWindow.this.ide.canToggleBreakpoint() == false) return ValueOps.FALSE;
          ESSourceWindow.this.ide.toggleBreakpoint();
        }
        catch (IDEError idee) {
          ESSourceWindow.this.ide.reportError(idee);
          return ValueOps.FALSE;
        }
        return ValueOps.TRUE;
      }
    });

    addFunction(new HostFunction(windowKind, "undo") {
      public long call() throws ScriptException {
        // A read-only buffer gives FALSE; an editable one returns the window even if undo threw,
        // since the error is only reported.
        if (contents3.isEditable() == false) return ValueOps.FALSE;
        try {
          contents3.undo();
        }
        catch (IDEError idee) {
          ESSourceWindow.this.ide.reportError(idee);
        }
        return ValueOps.toValue(ESSourceWindow.this);
      }
    });

    addFunction(new HostFunction(windowKind, "redo") {
      public long call() throws ScriptException {
        if (contents3.isEditable() == false) return ValueOps.FALSE;
        try {
          contents3.redo();
        }
        catch (IDEError idee) {
          ESSourceWindow.this.ide.reportError(idee);
        }
        return ValueOps.toValue(ESSourceWindow.this);
      }
    });

    addFunction(new HostFunction(windowKind, "save") {
      public long call() throws ScriptException {
        try {
          // The window is returned whether or not the save succeeded.
          contents3.save(true);
        }
        catch (IDEError idee) {
          ESSourceWindow.this.ide.reportError(idee);
        }
        return ValueOps.toValue(ESSourceWindow.this);
      }
    });

    addFunction(new HostFunction(windowKind, "saveAs") {
      public long call() throws ScriptException {
        String fileName = ValueOps.toJavaString(argument(0));
        try {
          contents3.saveAs(new File(fileName));
        }
        catch (IDEError idee) {
          ESSourceWindow.this.ide.reportError(idee);
        }
        return ValueOps.toValue(ESSourceWindow.this);
      }
    });

    addFunction(new HostFunction(windowKind, "update") {
      public long call() throws ScriptException {
        try {
          // refresh runs only if updateSource returns normally; otherwise the view is not
          // refreshed and the error is reported.
          contents3.updateSource();
          contents3.refresh();
        }
        catch (IDEError idee) {
          ESSourceWindow.this.ide.reportError(idee);
        }
        return ValueOps.toValue(ESSourceWindow.this);
      }
    });
  }
}
