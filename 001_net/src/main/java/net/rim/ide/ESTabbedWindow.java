/*
 * Gives scripts access to a tabbed window under the "tabbed" group. They can read the selected
 * index and tab count, wrap the selected contents and switch tabs by index. All four functions
 * read or change the selection held by the TabbedContents given at construction.
 */
package net.rim.ide;

import net.rim.interpreter.HostFunction;
import net.rim.interpreter.ScriptException;
import net.rim.interpreter.ValueOps;

/**
 *  A tabbed window holds several contents, each of which is accessible
 *  via a tab.
 */

public class ESTabbedWindow extends ESWindow {

  TabbedContents tabbedContents;
  IDE ide;


  public ESTabbedWindow(IDE ide, TabbedContents tc) {
    super(ide, tc);
    // Replaces the group set by the superclass, so the functions below register under "tabbed".
    group = "tabbed";
    this.ide = ide;
    tabbedContents = tc;

    addFunction(new HostFunction(group, "getCurrentTab") {
      public long call() throws ScriptException {
        return ValueOps.toValue(tabbedContents.getSelectedIndex());
      }
    });

    addFunction(new HostFunction(group, "getCurrentWindow") {
      public long call() throws ScriptException {
        // Each call builds a fresh generic ESWindow, so two calls give distinct wrappers for the
        // same tab.
        return ValueOps.toValue(new ESWindow(ESTabbedWindow.this.ide, tabbedContents.getSelectedContents()));
      }
    });

    addFunction(new HostFunction(group, "selectTab") {
      public long call() throws ScriptException {
        int index = ValueOps.toInt(argument(0));
        // The index goes to getContentsAt without a range check; the result is what openWindow
        // returns for the newly selected contents.
        tabbedContents.setSelectedContents(tabbedContents.getContentsAt(index));
        return ES_IDE.openWindow(ESTabbedWindow.this.ide, tabbedContents.getSelectedContents());
      }
    });

    addFunction(new HostFunction(group, "getTabCount") {
      public long call() throws ScriptException {
        return ValueOps.toValue(tabbedContents.getTabCount());
      }
    });

  }
}
