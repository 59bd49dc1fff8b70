package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.Container;

import net.rim.dwarf.DebugClass;
import net.rim.dwarf.DebugField;
import net.rim.dwarf.DebugMethod;

/**
 * The Statics window: the static fields of the class of the method the program is stopped in,
 * with their values, as the Locals window shows local variables.
 */
class StaticsContents extends VarContents {
  StaticsContents(Container frame, IDE ide) {
    super(frame, ide);
  }

  void restoreState(String file) {
    // The state is stored under the file name with "Statics" appended, e.g. "layout" becomes
    // "layoutStatics".
    super.restoreState(file + "Statics");
  }

  void saveState(String file) {
    super.saveState(file + "Statics");
  }

  /**
   * When not stopped at a break, the previous rows are left as they are.
   */
  void refresh() throws IDEError {
    DebugAPI debug = ide.getDebugAPI();
    if (!debug.isStoppedAtBreak()) {
      return;
    }
    prepareRefresh();
    DebugMethod method = debug.getCurrentMethod();
    // With no current method no rows are added, but refreshValues still runs.
    if (method != null) {
      DebugClass cls = method.getOwner();
      for (int i = 0; i < cls.getStaticCount(); i++) {
        DebugField f = cls.getStatic(i);
        // The second name qualifies the field with its class name, e.g. "Foo.count" for the field
        // count of class Foo.
        addVariableLine(0, true, true, i, f.getOffset(), 0, 0, null, 0, f.getName(),
                        cls.getClassName() + "." + f.getName(), debug.canonicalType(f.getType()),
                        debug.fieldValue(f));
      }
    }
    refreshValues();
  }
}
