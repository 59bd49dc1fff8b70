/*
 * Turns debugger values into a flat, indented list of table rows (Line objects), where expanded
 * rows are followed by rows for their fields, array elements or index ranges, and for thread,
 * process and monitor details. A refresh calls startUpdateContents first, which resets the row
 * list and parent/child maps and, when the run generation has changed, moves the current values
 * into previousValues. Rows are then added through addLine, directly or via addPendingLines.
 * addLine records parent links and offsets, highlights values that differ from the previous
 * generation, and recurses into rows whose expansion key is in expandedKeys. Popup menu actions
 * act on the row the Callback reports as selected, usually by changing expansion keys or IDE
 * properties and asking the callback to reload.
 */
package net.rim.ide.core;

import net.rim.ide.DebugAddress;
import net.rim.ide.DebugValue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.rim.dwarf.DerivedType;
import net.rim.dwarf.PrimitiveType;
import net.rim.dwarf.DebugClass;
import net.rim.dwarf.DebugField;
import net.rim.dwarf.DebugMethod;
import net.rim.dwarf.Type;

/**
 * Helper for displaying variables, their fields and array elements as rows of a table.
 */
public class VarContentsHelper {
  /**
   * Supplies the IDE properties that hold the display settings and the hex default; read on every
   * update and by the menu code.
   */
  protected DebugAPIHost _ide;
  protected BaseDebugAPI _debugAPI;
  /**
   * Rows in display order, so a row number is a position in this vector; null before the first
   * update, which getLine and getRowCount treat as an empty table.
   */
  private Vector lines;

  private static final int maxLines = 1000;

  /**
   * Joins display-name parts in DisplayLine.separate, so "t", "P" and "Running" become "t: P:
   * Running".
   */
  protected static final String SEPARATOR_STRING = ": ";

  /**
   * Holds only lines created with a nonzero offset or end offset; getOffset returns 0 for any line
   * without an entry, so an offset of 0 never needs storing.
   */
  private Hashtable lineOffsets;

  /**
   * Maps each line to its parent line.
   */
  private Hashtable parentMap;

  /**
   * Maps each parent line to the Vector of its children. See parentMap.
   */
  private Hashtable childMap;

  /**
   * Message templates resolved from Resources in the constructor; several are later filled by
   * Util.subst with a hex reference, such as the owner of a monitor.
   */
  private String threadRunningText;
  private String threadSleepingText;
  private String threadDeadlockedText;
  private String threadWaitingText;
  private String threadDeadText;
  private String threadEnterWaitText;
  private String threadEnterObjectWaitText;
  private String threadObjectWaitText;
  private String threadProcessText;
  private String threadOwnsText;
  private String threadOwnedByText;
  private String threadWaitingOnText;
  private String threadSyncingText;
  private String threadInterruptPendingText;
  private String threadInterruptedText;

  /**
   * COL_NONE sits outside 0..NUM_COLUMNS-1, so getColumnName and getValue answer it with an empty
   * string.
   */
  public static final int COL_NONE = -1;
  public static final int COL_NAME = 0;
  public static final int COL_VALUE = 1;

  public static final int COL_TYPE = 2;

  /*
   * This is just the number of consecutive columns starting from zero.
   */
  public static final int NUM_COLUMNS = 3;

  /**
   * Set of keys for expanded subelements.
   */
  private Hashtable expandedKeys = new Hashtable();
  /**
   * Expansion keys of lines whose full string has been loaded, stored with key equal to value like
   * expandedKeys; startUpdateContents does not clear it, so a loaded string is fetched again on
   * every later update of that line.
   */
  private Hashtable fullStringKeys = new Hashtable();

  /**
   * Values from the previous run generation, indexed by parseableExpr.
   */
  private Hashtable previousValues;

  /**
   * Values of the current run generation.
   */
  private Hashtable newValues;

  /**
   * Run generation of the debug API at the last update, used to tell when execution has moved on.
   */
  private int runGeneration;

  /**
   * Key of the method where execution stopped at the last new run generation.
   */
  private String lastMethodKey;

  /**
   * True if execution stopped again in the same method as before.
   */
  private boolean stepped;

  /**
   * Marker object
   */
  private Object unchangedMarker = new Object();

  /*
   * Whether slow debug API calls (thread, process and monitor info) may be made.
   */
  private boolean expensiveAllowed;

  /*
   * Whether the debug API supports getRefInfoEx.
   */
  private boolean refInfoAvailable;

  /**
   * When false, arrays longer than 20 elements expand into index-range rows instead of one row per
   * element; refreshed from the DebugExpandArrays property on each update.
   */
  private boolean expandArrays;

  /**
   * When neither this nor expensiveAllowed is set, strings are read with the cheaper
   * getCheapStringValue, which can leave them truncated.
   */
  private boolean wholeStrings;

  /**
   * Starts true, and startUpdateContents then sets it to the inverse of
   * DebugDontDisplayArrayAsString; when true, byte and char arrays are shown as escaped quoted
   * text.
   */
  private boolean arraysAsStrings = true;

  /**
   * When true, superclass fields are merged into the object's field rows with a class-name suffix;
   * when false, the object gets one "super" child row instead.
   */
  private boolean showSuper;

  /**
   * Together with sortColumn, toggled by sortRows and read by getSort and addPendingLines.
   */
  private boolean sortDescending = false;

  /** Sort by this column */
  private int sortColumn = COL_NAME;

  /** Indicate if we allow the table to be sorted at all */
  private boolean sortable = true;

  /**
   * Set through setAutoSizeColumnName and cleared at the end of every update by endUpdateContents.
   */
  private boolean autoSizeName = false;

  /*
   * This is where we talk to the user interface.
   */
  private Callback callback;

  /**
   * Groups digits in threes with the default locale's separator, so a size of 1234567 shows as
   * 1,234,567 where that separator is a comma.
   */
  protected static DecimalFormat _commaFormat = new DecimalFormat("###,###,###,###");

  /**
   * Shared result of getChildren for lines without children; having zero length, it cannot be
   * changed by a caller.
   */
  static Line[] _noChildren = new Line[0];

  /**
   * Popup menu order; an empty string is a separator. Entries must line up index by index with
   * menuActions, since getPopupActions pairs them by position (17 entries each).
   */
  private String popupKeys[] = { "PopupVarExpand", "PopupVarCollapse", "", "PopupVarShowSource", "PopupVarShowAllocationSource", "PopupVarWatch", "",
    "PopupVarSaveArrayAsFile", "PopupVarHex", "PopupVarExpandArrays", "PopupVarShowSuper", "", "PopupVarShowSize", "PopupVarShowAsString",
    "PopupVarShowToString", "", "PopupVarMakeThreadCurrent" };

  /**
   * Actions for the entries of popupKeys, at the same positions; null for separators.
   */
  private MenuAction[] menuActions = {
      new MenuAction() {
        @Override
        public void invoked() throws IDEError {
          expandSelected();
        }
      },
      new MenuAction() {
        @Override
        public void invoked() throws IDEError {
          collapseSelected();
        }
      },
      null,
      new MenuAction() {
        @Override
        public void invoked() throws IDEError {
          showClassSource();
        }
      },
      new MenuAction() {
        @Override
        public void invoked() throws IDEError {
          showAllocationSelected();
        }
      },
      new MenuAction() {
        @Override
        public void invoked() throws IDEError {
          addWatchSelected();
        }
      },
      null,
      new MenuAction() {
        @Override
        public void invoked() throws IDEError {
          saveSelectedToFile();
        }
      },
      new MenuAction() {
        @Override
        public void invoked() throws IDEError {
          toggleDefaultHex();
        }
      },
      new MenuAction() {
        @Override
        public void invoked() throws IDEError {
          toggleExpandArrays();
        }
      },
      new MenuAction() {
        @Override
        public void invoked() throws IDEError {
          toggleShowSuper();
        }
      },
      null,
      new MenuAction() {
        @Override
        public void invoked() throws IDEError {
          showSizeAttribute();
        }
      },
      new MenuAction() {
        // Sits at the PopupVarShowAsString position; getMenuParms may replace that menu item with
        // PopupVarDisplayArraysAsString or PopupVarShowMoreString, which getPopupActions adds
        // separately.
        @Override
        public void invoked() throws IDEError {
          loadFullString();
        }
      },
      new MenuAction() {
        @Override
        public void invoked() throws IDEError {
          displayToStringSelected();
        }
      },
      null,
      new MenuAction() {
        @Override
        public void invoked() throws IDEError {
          makeSelectedThreadCurrent();
        }
      },
  };

  // This is to help us update threads in Variables cleanly.
  public static final int THREAD_TYPE_DEFAULT = 0;
  /**
   * Values returned by getThreadLineType; only the first row of a tree can be given something
   * other than THREAD_TYPE_DEFAULT.
   */
  public static final int THREAD_TYPE_DEADLOCK = 1;
  public static final int THREAD_TYPE_CURRENT = 2;
  /**
   * Values returned by getProcessLineType, which also returns the literal 1 (the value of
   * PROCESS_TYPE_CURRENT) for the current thread's row.
   */
  public static final int PROCESS_TYPE_DEFAULT = 0;
  public static final int PROCESS_TYPE_CURRENT = 1;

  public VarContentsHelper(DebugAPIHost ide, BaseDebugAPI api) {
    // Tables built this way can be sorted by clicking a column.
    this(ide, api, true);
  }

  /**
   *
   * Set the callback handler
   *
   * @param cb
   *          the callback handler to set
   */
  public void setCallBack(Callback cb) {
    // Must be set before any menu action, sortRows or getMenu runs, because each of those calls
    // into the callback without a null check.
    callback = cb;
  }

  @Override
  public void finalize() throws Throwable {
    // Undoes the ObjectCounter.add made in the constructor.
    ObjectCounter.remove(this);
    super.finalize();
  }

  public VarContentsHelper(DebugAPIHost ide, BaseDebugAPI api, boolean sortable) {
    // Registers the instance; finalize removes it again.
    ObjectCounter.add(this);
    _ide = ide;
    _debugAPI = api;
    this.sortable = sortable;
    previousValues = new Hashtable();
    newValues = new Hashtable();

    // Texts are looked up once here; later changes to Resources do not reach an existing helper.
    threadRunningText = Resources.get("VarThreadRunning");
    threadSleepingText = Resources.get("VarThreadSleeping");
    threadDeadlockedText = Resources.get("VarThreadDeadlocked");
    threadWaitingText = Resources.get("VarThreadWaiting");
    threadDeadText = Resources.get("VarThreadDead");
    threadEnterWaitText = Resources.get("VarThreadWaitingToEnter");
    threadEnterObjectWaitText = Resources.get("VarThreadWaitingToEnterObject");
    threadObjectWaitText = Resources.get("VarThreadWaitingObject");
    threadProcessText = Resources.get("VarThreadProcessThread");
    threadOwnsText = Resources.get("VarThreadOwnsObject");
    threadOwnedByText = Resources.get("VarThreadOwnedBy");
    threadWaitingOnText = Resources.get("VarThreadWaitingThread");
    threadSyncingText = Resources.get("VarThreadSynchingThread");
    threadInterruptPendingText = Resources.get("VarThreadPendingInterrupt");
    threadInterruptedText = Resources.get("VarThreadInterrupted");

    // Captured once; the many checks of expensiveAllowed do not see later changes to what
    // allowExpensiveOperations returns, but getMenuParms calls the method directly.
    expensiveAllowed = allowExpensiveOperations();

    // When true, DisplayLine first checks bits of getRefInfoEx before asking for process or thread
    // details of a reference.
    refInfoAvailable = _debugAPI.hasRefInfoEx();

  }

  public boolean allowExpensiveOperations() {
    // Public and non-final, so a subclass can return false to turn off thread, process and monitor
    // queries.
    return true;
  }

  private String expansionKey(String name) {
    // Matches only a line whose parseable expression is name and whose indent is 0, which is what
    // expandName relies on.
    return indentedKey(name, 0);
  }

  private String indentedKey(String name, int indent) {
    // Builds "name>>indent", so "this.count" at indent 2 becomes "this.count>>2"; the indent keeps
    // the same expression shown at different depths from sharing one expanded state.
    StringBuffer sb = new StringBuffer(name);
    sb.append(">>");
    sb.append(indent);
    return sb.toString();
  }

  /**
   * Display the full string for the indicated array
   */
  private void cacheFullString(Line line) throws IDEError {
    // Only byte arrays, char arrays and java.lang.String values yield a type; anything else
    // returns before touching the debug API or fullStringKeys.
    DerivedType stringType = stringArrayType(line);
    if (stringType == null) {
      return;
    }
    // The returned value is not used here; addLine makes the same call again for any line whose
    // key is recorded below.
    _debugAPI.getFullStringValue(stringType, line.getRefValue());

    String str = line.expansionKey(this);
    // Recording the key is what makes hasFullString true and makes later updates load the full
    // string for this line.
    fullStringKeys.put(str, str);
  }

  /**
   * @param line
   * @return true if the full string of this line has been loaded
   */
  private boolean hasFullString(Line line) {
    return fullStringKeys.get(line.expansionKey(this)) != null;
  }

  private void toggleArrayAsString() throws IDEError {
    // Only flips the stored property; the new setting takes effect when reload leads to
    // startUpdateContents reading it again.
    _ide.getProperties().putBoolProperty("DebugDontDisplayArrayAsString", !_ide.getProperties().getBoolProperty("DebugDontDisplayArrayAsString"));
    callback.reload();
  }

  private void showSizeAttribute() throws IDEError {
    // Does nothing when no row is selected.
    Line line = getLine(callback.getSelectedRow());
    if (line == null) {
      return;
    }
    // The size comes from recursiveObjectSize on the row's reference, so it counts what the object
    // refers to as well.
    callback.displayLineAttribute(_commaFormat.format(recursiveSize(line)));
  }

  private void loadFullString() throws IDEError {
    _debugAPI.mustBePaused();

    Line line = getLine(callback.getSelectedRow());
    if (line == null) {
      return;
    }

    // Records the line before reload so the rebuilt row shows the whole string.
    cacheFullString(line);

    callback.reload();

  }

  private int recursiveSize(Line line) throws IDEError {
    // The reference comes from getRefValue, so it falls back to the line's own ref when the value
    // is not a DebugValue.
    return _debugAPI.recursiveObjectSize(line.getRefValue());
  }

  private String toStringValue(Line line) throws IDEError {
    // Runs toString in the debugged program on the row's object; failures arrive as IDEError.
    return _debugAPI.invokeToString(line.getRefValue());
  }

  private void toggleDefaultHex() throws IDEError {
    // Reads the current state through getDefaultHex rather than the property, then writes the
    // inverse to DebugDefaultHex.
    _ide.getProperties().putBoolProperty("DebugDefaultHex", !_ide.getDefaultHex());
    callback.reload();
  }

  private void toggleExpandArrays() throws IDEError {
    // Same pattern as toggleDefaultHex, for the DebugExpandArrays property that
    // startUpdateContents reads into expandArrays.
    _ide.getProperties().putBoolProperty("DebugExpandArrays", !_ide.getProperties().getBoolProperty("DebugExpandArrays"));
    callback.reload();
  }

  private void toggleShowSuper() throws IDEError {
    // Flips DebugShowSuper, which startUpdateContents copies into showSuper on reload.
    _ide.getProperties().putBoolProperty("DebugShowSuper", !_ide.getProperties().getBoolProperty("DebugShowSuper"));
    callback.reload();
  }

  private void displayToStringSelected() {
    String toStringValue;
    Line line = getLine(callback.getSelectedRow());
    try {
      // A failure is shown in place of the value, through the same displayLineAttribute call.
      toStringValue = toStringValue(line);
    } catch (IDEError idee) {
      toStringValue = idee.toString();
    }

    callback.displayLineAttribute(toStringValue);
  }

  /**
   * Get the name of this item, with ".super" parts and array ranges removed.
   */
  public String getName(Line line) {
    // A missing line gives an empty name, which getMenuParms then uses to disable name-based
    // items.
    if (line == null) {
      return "";
    }
    // Falls back to the hex reference when the line has no stored expression.
    String name = line.getParseableExpression();

    int dotSuper;
    // Removes every ".super" (6 characters): "a.super.super.b" becomes "a.b".
    while ((dotSuper = name.indexOf(".super")) != -1) {
      name = name.substring(0, dotSuper) + name.substring(dotSuper + 6);
    }

    int dotDot;
    // Removes each bracketed range: "arr[100..199][150]" loses "[100..199]" and becomes
    // "arr[150]".
    while ((dotDot = name.indexOf("..")) != -1) {
      int rb = name.indexOf(']', dotDot);
      // No closing bracket after the "..": the name is returned with only the changes made so far.
      if (rb == -1) {
        return name;
      }
      int lb = name.lastIndexOf('[', dotDot);
      if (lb == -1) {
        return name;
      }
      name = name.substring(0, lb) + name.substring(rb + 1);
    }

    return name;
  }

  /**
   * Get the line corresponding to this row.
   */
  public Line getLine(int i) {
    // Negative, too large, or called before any update: null, which callers treat as no selection.
    if (lines == null || i < 0 || i >= lines.size()) {
      return null;
    }
    return (Line) lines.elementAt(i);
  }

  /**
   * Get the string type if relevant.
   *
   * @param line A Line with basic info already present
   * @return The type if it is a string, else null
   */
  private DerivedType stringArrayType(Line line) throws IDEError {
    // Both flags are cleared first, so a line that was a string before is not left flagged when
    // its type has changed.
    Type type = line.debugType;
    int ref = line.getRefValue();
    line.setIsJavaLangString(false);
    line.setIsByteOrCharArray(false);
    if (type instanceof DerivedType) {
      Type baseType = _debugAPI.getBaseType((DerivedType) type);
      // byte or char elements
      if (baseType.getId() == 2 || baseType.getId() == 3) {
        line.setIsByteOrCharArray(true);
        return (DerivedType) type;
      }
    } else if (type instanceof DebugClass && ((DebugClass) type).getFullName().equals("java.lang.String")) {
      try {
        // A String whose backing storage does not come back as a DerivedType gives null and stays
        // unflagged.
        DerivedType at = (DerivedType) _debugAPI.getStringType(ref);
        line.setIsJavaLangString(true);
        return at;
      } catch (ClassCastException cce) {
        return null;
      }
    }
    return null;
  }

  public int getRowCount() {
    // Zero before the first update because lines is still null.
    return lines == null ? 0 : lines.size();
  }

  public static String getColumnName(int col) {
    // Headings come from Resources; unknown columns get an empty heading.
    switch (col) {
    case COL_NAME:
      return getVarName();
    case COL_VALUE:
      return Resources.get("VarValue");
    case COL_TYPE:
      return Resources.get("VarType");
    default:
      return "";
    }
  }

  public static String getVarName() {
    return Resources.get("VarName");
  }

  /**
   * Carries the name column text with four spaces per indent level, so "count" at indent 2 becomes
   * eight spaces followed by "count".
   */
  public class ColumnNameValue {

    String _s;

    ColumnNameValue(int indent, String s) {
      _s = Util.blanks(4 * indent) + s;
    }

    @Override
    public String toString() {
      return _s;
    }

  };

  /**
   * Determine the value to be displayed for the line at this column. Note these are an Object,
   * to aid in formatting (e.g. of []'s).
   */
  public Object getValue(Line line, int col) {
    switch (col) {
    case COL_NAME:
      // The name column is built from the stored display name, which includes any thread or
      // process text added by DisplayLine.
      return new ColumnNameValue(line.getIndent(), line.displayName);
    case COL_VALUE:
      if (line.value instanceof DebugValue) {
        // The hex choice is read at display time, so toggling hex changes the text without
        // rebuilding the DebugValue.
        return ((DebugValue) line.value).toString(_ide.getDefaultHex());
      } else {
        // Array and string rows store a plain String here (hex reference plus text), set near the
        // end of addLine.
        return line.value.toString();
      }
    case COL_TYPE:
      // Rows without a type show an empty type column.
      if (line.debugType == null) {
        return "";
      } else {
        // The type column returns the Type itself, not a string.
        return line.debugType;
      }

    default:
      return "";
    }
  }

  private boolean expandLine(Line line) {
    // Returns true only when the key is newly added, which is the only case in which
    // expandSelected reloads.
    String str = line.expansionKey(this);
    if (expandedKeys.get(str) == null) {
      expandedKeys.put(str, str);
      return true;
    } else {
      return false;
    }
  }

  private boolean collapseLine(Line line) {
    // Removes only this line's key; keys of expanded descendants remain, so they reopen expanded
    // when this line is expanded again.
    String str = line.expansionKey(this);
    if (expandedKeys.get(str) != null) {
      expandedKeys.remove(str);
      return true;
    }
    return false;
  }

  public void toggleExpansion(Line line) {
    // Does not reload; the caller must rebuild the rows for the change to show.
    String str = line.expansionKey(this);

    if (expandedKeys.get(str) != null) {
      expandedKeys.remove(str);
    } else {
      expandedKeys.put(str, str);
    }
  }

  public void expandName(String key) {
    // Expands a top-level expression before its row exists; the row must then be added at indent 0
    // with exactly this expression.
    key = indentedKey(key, 0);
    expandedKeys.put(key, key);
  }

  /**
   * Creates a pending expression line for the object at ref, to be added later.
   */
  @SuppressWarnings("unchecked")
  PendingVariableLine pendingRefExpression(boolean addExtras, int indent, int index, String displayName, int ref, Line parent) throws IDEError {
    // Uses the object's runtime type, not any declared type.
    Type type = _debugAPI.getObjectType(ref);
    // Zero offsets mean no LineOffsets entry, and a null parseable expression makes addLine fall
    // back to the hex reference; EXPRESSION rows cannot be edited.
    return new PendingVariableLine(Line.EXPRESSION, addExtras, index, 0, 0, ref, parent, indent, displayName, null, type, new DebugValue(_ide, type, ref));
  }
  
  private void addReferenceLine(boolean addExtras, int indent, int index, String displayName, int ref, Line parent) throws IDEError {
    // Added at once, without the sorting that addPendingLines applies.
    pendingRefExpression(addExtras, indent, index, displayName, ref, parent).add(this);
  }

  private void addMonitorLines(int ref, int indent, int index, Line line) throws IDEError {
    // Skipped entirely when expensive queries are off, so monitor rows never appear then.
    if (!expensiveAllowed) {
      return;
    }
    BaseDebugAPI debugAPI = _debugAPI;
    // An owner of 0 means none; each related thread becomes an EXPRESSION child one level deeper,
    // its text filled with the thread's hex reference.
    int owner = debugAPI.getObjectOwner(ref);
    if (owner != 0) {
      addReferenceLine(false, indent + 1, index, Util.subst(threadOwnedByText, Util.hexRef(owner)), owner, line);
    }
    // Rows appear in this order: owner, then waiting threads, then syncing threads.
    int[] waiters = debugAPI.getObjectWaiters(ref);
    for (int i = 0; i < waiters.length; i++) {
      addReferenceLine(false, indent + 1, index, Util.subst(threadWaitingOnText, Util.hexRef(waiters[i])), waiters[i], line);
    }
    int[] synchers = debugAPI.getObjectSynchers(ref);
    for (int i = 0; i < synchers.length; i++) {
      addReferenceLine(false, indent + 1, index, Util.subst(threadSyncingText, Util.hexRef(synchers[i])), synchers[i], line);
    }
  }

  /**
   * Are sizes computed recursively?
   *
   * @return boolean
   */
  public boolean getShowRecursiveSizes() {
    // When a subclass returns true, sizeOf uses recursiveObjectSize instead of getObjectSize.
    return false;
  }

  /**
   * Get the size of this value: the base type's size, or the size of the referenced object.
   */
  private int sizeOf(Type type, Object value) {
    if (type instanceof PrimitiveType) {
      // Primitive values use the type's own size, whatever the value holds.
      return ((PrimitiveType) type).getSize();
    } else {
      if (value != null && value instanceof DebugValue) {
        try {
          int ref = ((DebugValue) value).getRef();
          if (ref == 0) {
            // A null reference counts as 4.
            return 4;
          } else {
            if (getShowRecursiveSizes()) {
              return _debugAPI.recursiveObjectSize(ref);
            } else {
              return _debugAPI.getObjectSize(ref);
            }
          }
        } catch (IDEError idee) {
          // A failed size lookup reports 0 rather than stopping the row from being added.
          return 0;
        }
      }
    }
    return 0;
  }

  /**
   * Add lines for the fields for the indicated object.
   */
  @SuppressWarnings("unchecked")
  private void addFieldLines(Vector fieldList, int ref, DebugClass ct, int index, String parseableExpr, int indent, Line line) throws IDEError {
    // Fields are collected as pending lines for the caller to sort and add; only the "super" row
    // is added directly, so it comes before every field row.
    BaseDebugAPI debugAPI = _debugAPI;
    DebugClass svper = debugAPI.getSuperClass(ct);
    String addClassName = "";
    if (showSuper) {
      // With showSuper, each field name gets its declaring class appended, giving "count (" +
      // class name + ")".
      addClassName = " (" + ct.getName() + ")";
    }
    if (svper != null) {
      if (showSuper) {
        // Recursion collects the superclass fields into the same list before this class's own
        // fields.
        addFieldLines(fieldList, ref, svper, index, parseableExpr, indent, line);
      } else {
        // The "super" row reuses the object's ref, value and offsets; because its display name is
        // "super", addLine keeps svper as its type instead of the runtime type.
        addLine(line.getLineType(), false, false, index, getOffset(line), getOffset(line), line.ref, line, indent + 1, "super", parseableExpr + ".super", svper,
            line.value);
      }
    }
    int numFields = ct.getNumFields();
    for (int i = 0; i < numFields; i++) {
      DebugField f = ct.getField(i);
      // The value is retyped with the field's declared type before being shown.
      DebugValue v = debugAPI.getObjectField(ref, f);
      v.setType(f.getType());
      StringBuffer sb = new StringBuffer();
      sb.append(parseableExpr);
      sb.append(".");
      sb.append(f.getName());
      // The field offset from fieldOffset is what getOffset later returns to setValueAt and
      // breakOnWrite; line.ref is the containing object, and the expression is parent plus
      // ".name", such as "obj.count".
      fieldList.addElement(new PendingVariableLine(Line.OBJECT_FIELD, true, index, debugAPI.fieldOffset(f), 0, ref, line, indent + 1, f.getName() + addClassName, sb
          .toString(), debugAPI.getType(f), v));

    }
  }

  public int getSort(int column) {
    // 0 means the column is not sorted, 1 ascending, -1 descending.
    if (!sortable) {
      return 0;
    }

    if (sortColumn != column) {
      return 0;
    }
    return (sortDescending ? -1 : 1);
  }

  /**
   * Sorts by the given column; sorting by the same column again reverses the order.
   *
   * @param column The given column
   * @throws IDEError
   */
  public void sortRows(final int column) throws IDEError {
    if (!sortable) {
      return;
    }

    if (sortColumn == column) {
      // A second click on the same column reverses the order; a new column always starts
      // ascending.
      sortDescending = !sortDescending;
    } else {
      sortColumn = column;
      sortDescending = false;
    }

    // Headers are refreshed first, then reload rebuilds the rows in the new order.
    callback.columnHeadersChanged();
    callback.reload();
  }

  /**
   * @return true if this is sortable
   */
  public boolean isSortable() {
    return sortable;
  }

  void setSortBy(int sortBy) {
    // Sets the column without touching the direction or notifying the callback.
    sortColumn = sortBy;
  }

  int getSortBy() {
    return sortColumn;
  }

  boolean isSortDescending() {
    return sortDescending;
  }

  void setSortDescending(boolean descending) {
    sortDescending = descending;
  }

  /**
   * Sorts the pending lines by the current sort column and adds them.
   */
  protected void addPendingLines(Vector v) throws IDEError {
    if (sortable) {
      // Pending lines are ordered here before any of them becomes a row, because rows are appended
      // in the order they are added.
      switch (sortColumn) {
      case COL_NAME:
        // Display names are temporarily replaced with the text actually shown (with thread and
        // process details), so the sort matches what the user sees; this can query the debug API
        // for each line.
        for (int i = v.size() - 1; i >= 0; i--) {
          PendingVariableLine pl = (PendingVariableLine) v.elementAt(i);
          pl.saveDisplayName();
          DisplayLine dl = new DisplayLine(pl.nameString());
          dl.addThreadProcessInfo(pl.getAddExtras(), pl.getRef());
          pl.setDisplayName(dl.getDisplayName());
        }
        Util.vectorSort(v, new Comparator() {
          public int compare(Object o1, Object o2) {
            return ((PendingVariableLine) o1).nameString().compareToIgnoreCase(((PendingVariableLine) o2).nameString());
          }
        });
        // Original names are restored, because addLine builds the thread and process text again
        // itself.
        for (int i = v.size() - 1; i >= 0; i--) {
          PendingVariableLine pl = (PendingVariableLine) v.elementAt(i);
          pl.restoreDisplayName();
        }

        break;
      case COL_VALUE:
        // valueString formats without hex, so the order does not depend on the hex setting.
        Util.vectorSort(v, new Comparator() {
          public int compare(Object o1, Object o2) {
            return ((PendingVariableLine) o1).valueString().compareToIgnoreCase(((PendingVariableLine) o2).valueString());
          }
        });
        break;
      case COL_TYPE:
        Util.vectorSort(v, new Comparator() {
          public int compare(Object o1, Object o2) {
            return ((PendingVariableLine) o1).typeString().compareToIgnoreCase(((PendingVariableLine) o2).typeString());
          }
        });
        break;
      default:
      }
    }

    // Descending order is produced by adding from the end. Each slot is set to null after its line
    // is added, so the vector cannot be reused afterwards.
    if (sortDescending && sortable) {
      for (int i = v.size() - 1; i >= 0; i--) {
        ((PendingVariableLine) v.elementAt(i)).add(this);
        v.setElementAt(null, i);
      }
    } else {
      for (int i = 0; i < v.size(); i++) {
        ((PendingVariableLine) v.elementAt(i)).add(this);
        v.setElementAt(null, i);
      }
    }
  }

  private boolean hasMonitorInfo(int ref) throws IDEError {
    // Returns at the first kind of monitor information found; always false when expensive queries
    // are off.
    if (!expensiveAllowed) {
      return false;
    }
    BaseDebugAPI debugAPI = _debugAPI;
    if (debugAPI.getObjectOwner(ref) != 0) {
      return true;
    }
    if (debugAPI.getObjectWaiters(ref).length != 0) {
      return true;
    }
    if (debugAPI.getObjectSynchers(ref).length != 0) {
      return true;
    }
    return false;
  }

  /**
   * Ref to hilight, or 0 for none.
   */
  int getHiliteRef() {
    // When a subclass returns a nonzero ref, addLine stops highlighting changed values and
    // highlights rows that refer to that ref.
    return 0;
  }

  void addAsChild(Line parent, Line line) {
    // Maps use Line identity, since Line does not override equals or hashCode; children keep the
    // order in which they were added.
    parentMap.put(line, parent);
    Vector v = (Vector) childMap.get(parent);
    if (v == null) {
      v = new Vector();
      childMap.put(parent, v);
    }
    v.addElement(line);
  }

  public Line getParent(Line line) {
    return (Line) parentMap.get(line);
  }

  int getOffset(Line line) {
    // Returns the field offset, local offset, element index or range start of the line, or 0 when
    // none was stored.
    LineOffsets lo = (LineOffsets) lineOffsets.get(line);
    if (lo == null) {
      return 0;
    } else {
      return lo.start;
    }
  }

  public Line[] getChildren(Line line) {
    final Vector children = (Vector) childMap.get(line);
    if (children == null) {
      return _noChildren;
    }
    // A new array for each call, in the order the children were added.
    final Line[] result = new Line[children.size()];
    for (int i = children.size() - 1; i >= 0; i--) {
      result[i] = (Line) children.elementAt(i);
    }
    return result;
  }

  /**
   * Adds a line and, if it is expanded, the lines for its contents.
   */
  protected void addLine(final int lineType, boolean addExtras, boolean showSize, int index, int offset, int endOffset, int ref, Line parent, int indent,
      String displayName, String parseableExpr, Type type, Object value) throws IDEError {
    DisplayLine dl;

    BaseDebugAPI debugAPI = _debugAPI;

    // Appended before any children are added, so a parent's row always comes before the rows of
    // its contents.
    Line line = new Line();
    line.index = index;
    line.setIndent(indent);

    lines.addElement(line);

    line.setLineType(lineType);

    /* Offsets are only stored when present. */
    if (offset != 0 || endOffset != 0) {
      // end is only meaningful for ARRAY_RANGE rows, where it holds the last index of the range.
      LineOffsets offsets = new LineOffsets();
      offsets.start = offset;
      offsets.end = endOffset;
      lineOffsets.put(line, offsets);
    }
    // For fields and elements this is the containing object or array, used with the offset when
    // writing values or setting watch breaks.
    line.ref = ref;

    // Collects the display name and size; the finally block copies them to the line on every
    // return path, including exceptions.
    dl = new DisplayLine(displayName);

    dl.setIndent(indent);

    line.parseableExpr = parseableExpr;
    // A missing expression is replaced by the hex reference for the value history and child names,
    // while line.parseableExpr stays null and getParseableExpression rebuilds the same text.
    if (parseableExpr == null) {
      parseableExpr = Util.hexRef(((DebugValue) value).getRef());
    }

    line.value = value;

    if (parent != null) {
      addAsChild(parent, line);
    }

    line.setIcon(Line.ICON_NONE);
    line.debugType = type;
    line.setStringTruncated(false);

    // Compared against the previous run generation. Since previousValues only changes when the
    // generation changes, repeated reloads during one stop keep highlighting the same changed
    // values.
    Object oldValue = previousValues.get(parseableExpr);
    if (getHiliteRef() == 0) {
      // Marker set earlier in this generation: the expression first appeared after a step, so it
      // stays highlighted.
      if (oldValue == unchangedMarker) {
        line.setHilight(true);
      } else if (oldValue == null) {
        // A new expression is highlighted only after a step within the same method, and it is then
        // marked so later reloads keep the highlight.
        line.setHilight(stepped);
        if (stepped) {
          previousValues.put(parseableExpr, unchangedMarker);
        }
      } else {
        // Values are compared as text, so 5 becoming 6 highlights the row while an equal string
        // does not.
        line.setHilight(!oldValue.toString().equals(value.toString()));
      }
    }

    /* always put the most recent value in */
    newValues.put(parseableExpr, value);

    // -1 means no size is shown; PendingVariableLine.add always asks for a size.
    dl.setSize(showSize ? sizeOf(type, value) : -1);

    /*
     * Base types and null refs have no contents; objects and arrays get their children added when expanded.
     */
    try {
      if (value instanceof DebugValue) {
        // From here on, ref is the value's own object, while line.ref still holds the container
        // set above.
        ref = ((DebugValue) value).getRef();
      }
      if (type instanceof PrimitiveType || ref == 0) {
        // Primitive values and null references have no contents, so they get no expand icon.
        return;
      }

      line.setIsSuper(displayName.equals("super"));
      // Non-super rows switch to the object's runtime type; a "super" row keeps the static
      // superclass it was given.
      if (!line.getIsSuper()) {
        type = debugAPI.getObjectType(ref);
      }
      line.debugType = type;

      Type stringType = stringArrayType(line);
      if (stringType != null) {
        // Strings and byte or char arrays continue as their array type, so a String is shown and
        // expanded as an array of characters.
        type = stringType;
      }

      if (getHiliteRef() != 0 && debugAPI.sameRef(line.getRefValue(), getHiliteRef())) {
        // This highlight is added on top of the change highlight computed earlier, which is
        // skipped whenever getHiliteRef is nonzero.
        line.setHilight(true);
      }

      if (type instanceof DebugClass) {
        int threadStatus = 0;
        // 0x100 is set when the thread status is nonzero and 0x200 when a process id is found, as
        // DisplayLine.addThreadProcessInfo computes them.
        int refBits = dl.addThreadProcessInfo(addExtras, ref);
        if ((refBits & 0x100) != 0) {
          threadStatus = debugAPI.getThreadStatus(ref);
          line.setIsThread(true);
        }
        if ((refBits & 0x200) != 0) {
          line.setIsProcess(true);
        }

        DebugClass ct = (DebugClass) type;
        boolean hasFields = false;
        if (!showSuper) {
          // Without showSuper, any class except java.lang.Object is expandable, even with no
          // fields, because expanding it shows at least a "super" row.
          hasFields = !ct.getFullName().equals("java.lang.Object");
        } else {
          // With showSuper, the class chain is searched for any field only if expensive queries
          // are allowed; otherwise fields are assumed.
          if (expensiveAllowed) {
            DebugClass svper = ct;
            do {
              if (svper.getNumFields() != 0) {
                hasFields = true;
                break;
              }
              svper = debugAPI.getSuperClass(svper);
            } while (svper != null);
          } else {
            hasFields = true;
          }
        }

        // No fields and no monitor details: nothing to expand, so no icon.
        if (!hasFields && !hasMonitorInfo(ref)) {
          line.setIcon(Line.ICON_NONE);
          return;
        }

        // Collapsed lines stop here with a plus icon; children are built only for expanded lines.
        if (expandedKeys.get(line.expansionKey(this)) == null) {
          line.setIcon(Line.ICON_PLUS);
          return;
        }
        line.setIcon(Line.ICON_MINUS);

        String status = null;
        if (!line.getIsSuper()) {
          // These details should only be listed once, not per-super.
          if (threadStatus != 0) {
            // Status values 146 and 148 select a template filled with getThreadStatusInfo's
            // reference; other statuses add no row here.
            switch (threadStatus) {
            case 146:
              status = threadObjectWaitText;
              break;
            case 148:
              status = threadEnterObjectWaitText;
              break;
            }
            if (status != null) {
              int statusInfo = debugAPI.getThreadStatusInfo(ref);
              addReferenceLine(false, indent + 1, index, Util.subst(status, Util.hexRef(statusInfo)), statusInfo, line);
            }
            if (threadStatus != 0) {
              int owns = 0;
              // nextLock starts from 0 and returns the lock after the one given until it returns
              // 0; each owned lock gets its own row.
              while ((owns = debugAPI.nextLock(ref, owns)) != 0) {
                addReferenceLine(false, indent + 1, index, Util.subst(threadOwnsText, Util.hexRef(owns)), owns, line);
              }
            }
          } else if ((refBits & 0x200) != 0) {
            // List the threads of this process.
            int pid = debugAPI.getProcessId(ref);
            // Every thread is checked, and those whose process equals this process id are listed,
            // each name carrying that thread's own status text.
            int[] threads = debugAPI.getThreads();
            for (int k = 0; k < threads.length; k++) {
              int thread = threads[k];
              if (debugAPI.getProcess(thread) == pid) {
                DisplayLine tdl = new DisplayLine(Util.hexRef(thread));
                tdl.addThreadProcessInfo(true, thread);
                addReferenceLine(false, indent + 1, index, Util.subst(threadProcessText, tdl.getDisplayName()), thread, line);
              }
            }
          }
          // Monitor rows follow the thread or process rows and come before the fields.
          addMonitorLines(ref, indent, index, line);
        }

        // Fields are sorted with Util.stringSort, and PendingVariableLine.toString returns the
        // display name; the column sort chosen by the user is not applied here.
        Vector v = new Vector();
        addFieldLines(v, ref, ct, index, parseableExpr, indent, line);
        Util.stringSort(v);
        for (int k = 0; k < v.size(); k++) {
          ((PendingVariableLine) v.elementAt(k)).add(this);
        }
        return;
      }

      if (!(type instanceof DerivedType)) {
        return;
      }

      DerivedType at = (DerivedType) type;
      int numElements;
      // A range row counts from its own bounds, so [100..199] gives 100 elements; a whole array
      // runs from 0 to size minus 1.
      if (lineType == Line.ARRAY_RANGE) {
        numElements = endOffset - offset + 1;
      } else {
        numElements = at.getSize();
        offset = 0;
        endOffset = numElements - 1;
      }
      // A full string loaded earlier for this line is fetched again on every update.
      if (fullStringKeys.get(line.expansionKey(this)) != null) {
        debugAPI.getFullStringValue(type, ref);
      }

      // The row's own expression becomes the hex reference, while the local parseableExpr keeps
      // the original name for the child rows built below.
      line.parseableExpr = Util.hexRef(ref);
      line.value = line.parseableExpr;

      String s = null;
      if (line.getIsJavaLangString() || line.getIsByteOrCharArray()) {
        if (!expensiveAllowed && !wholeStrings) {
          // Cheap path: the text is cut to the visible part. With "hello", offset 0 and 10
          // elements, 5 < 10 marks it truncated and adds " ..."; with 12 characters it is cut to
          // 10. If the text is no longer than offset, nothing is appended.
          s = debugAPI.getCheapStringValue(ref);
          if (s != null && s.length() > offset) {
            s = s.substring(offset);
            if (s.length() < numElements) {
              line.setStringTruncated(true);
            } else {
              s = s.substring(0, numElements);
            }
            // Characters are escaped for Strings, and for arrays only when they are shown as
            // strings.
            if (line.getIsJavaLangString() || arraysAsStrings) {
              StringBuffer sb = new StringBuffer();
              for (int k = 0; k < s.length(); k++) {
                Util.escapeChar(s.charAt(k), sb);
              }
              s = sb.toString();
            }
            if (line.getStringTruncated()) {
              s = s + " ...";
            }
            line.value = line.value + " \"" + s + "\" ";
          }
        } else {
          if (line.getIsJavaLangString() || arraysAsStrings) {
            // The last argument selects text form (shown in quotes) or element-list form (shown
            // without quotes).
            s = debugAPI.arrayToString(type, ref, offset, numElements, true);
            if (s != null) {
              line.value += " \"" + s + "\"";
            }
          } else {
            s = debugAPI.arrayToString(type, ref, offset, numElements, false);
            if (s != null) {
              line.value += " " + s;
            }
          }
        }
      }

      // An empty array with no monitor details gets no icon.
      if (numElements == 0 && !hasMonitorInfo(ref)) {
        line.setIcon(Line.ICON_NONE);
        return;
      } else {
        if (expandedKeys.get(line.expansionKey(this)) != null) {
          addMonitorLines(ref, indent, index, line);
          line.setIcon(Line.ICON_MINUS);
          Type elementType;
          // One level of nesting uses the base type; deeper arrays take their element type from
          // arrayElementType.
          if (at.getNesting() == 1) {
            elementType = debugAPI.getBaseType(at);
          } else {
            elementType = BaseDebugAPI.arrayElementType(at);
          }
          // With 25 elements the loop gives range 10 and rows [0..9], [10..19], [20..24]. With 150
          // it first gives 100, but 150/100+1 = 2 would be too few rows, so it drops to 10 and
          // gives 15 rows.
          if (numElements > 20 && !expandArrays) {
            // Group the elements into ranges of a power of ten.
            int range;
            for (range = 1; range * 10 < numElements; range *= 10) {
            }
            int numFields = numElements / range + 1;
            if (numFields <= 2) {
              range = range / 10;
              numFields = numElements / range + 1;
            }
            for (int k = offset; k <= endOffset; k += range) {
              int end = k + range - 1;
              if (end > endOffset) {
                end = endOffset;
              }
              StringBuffer sb = new StringBuffer("[");
              sb.append(k);
              sb.append("..");
              sb.append(end);
              sb.append("]");
              displayName = sb.toString();
              sb.insert(0, parseableExpr);
              // Range rows share the array's ref, type and value; being ARRAY_RANGE, their own
              // count comes from k and end, so expanding [100..199] splits it into ten rows of
              // ten.
              addLine(Line.ARRAY_RANGE, false, false, index, k, end, line.ref, line, indent + 1, displayName, sb.toString(), line.debugType, value);
            }
            return;
          }

          for (int k = offset; k <= endOffset; k++) {
            StringBuffer sb;
            sb = new StringBuffer("[");
            sb.append(k);
            sb.append("]");
            displayName = sb.toString();
            sb.insert(0, parseableExpr);
            // Each element is read separately; its index k becomes the row offset (index 0 needs
            // no LineOffsets entry), and line.ref is the array, which setValueAt uses to write the
            // element.
            DebugValue v = debugAPI.getArrayElement(ref, k);
            if (at.getNesting() == 1) {
              v.setType(elementType);
            }
            addLine(Line.ARRAY_ELEMENT, true, true, index, k, 0, ref, line, indent + 1, displayName, sb.toString(), elementType, v);
          }
        } else {
          line.setIcon(Line.ICON_PLUS);
        }
      }
    } finally {
      // Runs even after early returns and errors, so every row gets a display name and size.
      line.displayName = dl.getDisplayName();
      line.size = dl.getSize();
    }
  }

  /**
   * Starts a new update: clears the lines, reads the display settings and
   * tracks whether execution has moved on since the last update.
   */
  protected void startUpdateContents() {
    // Rows and maps are rebuilt on every update, while expandedKeys and fullStringKeys carry over.
    lines = new Vector();
    lineOffsets = new Hashtable();
    parentMap = new Hashtable();
    childMap = new Hashtable();
    expandArrays = _ide.getProperties().getBoolProperty("DebugExpandArrays");
    showSuper = _ide.getProperties().getBoolProperty("DebugShowSuper");
    wholeStrings = _ide.getProperties().getBoolProperty("DebugShowWholeStrings");
    arraysAsStrings = !_ide.getProperties().getBoolProperty("DebugDontDisplayArrayAsString");
    BaseDebugAPI debugAPI = _debugAPI;
    // Values move to previousValues only when execution has run since the last update; reloads
    // during the same stop keep comparing against the same values.
    if (runGeneration != debugAPI.getRunGeneration()) {
      runGeneration = debugAPI.getRunGeneration();
      previousValues = newValues;
      newValues = new Hashtable();
      DebugMethod method = debugAPI.getWhereMethod();
      String methodKey = null;
      if (method == null) {
        lastMethodKey = null;
      } else {
        // The key combines toString and the display name, so overloads with the same display name
        // still differ.
        methodKey = method.toString() + method.getDisplayName();
      }
      stepped = true;
      // stepped is true only when execution stopped again in the method it stopped in last time,
      // such as after a single step; a new method records its key and clears stepped.
      if (lastMethodKey == null || !methodKey.equals(lastMethodKey)) {
        stepped = false;
        lastMethodKey = methodKey;
      }
    } else {
      // Reloading without a new run never counts as a step.
      stepped = false;
    }
  }

  public void updateContents() throws IDEError {
    // Only resets state; no rows are added here.
    startUpdateContents();
    endUpdateContents();
  }

  protected void endUpdateContents() {
    // Runs after the rows are built, so an auto-size request applies to one update only.
    autoSizeName = false;
  }

  protected boolean hasStepped() {
    // Lets subclasses tell whether this update follows a step within the same method.
    return stepped;
  }

  public void saveSettings(String name) {
    // Stores the raw keys, each of the form "expression>>indent", under the name plus
    // "Expansions".
    Vector v = new Vector();
    Enumeration keys = expandedKeys.keys();
    while (keys.hasMoreElements()) {
      v.addElement(keys.nextElement());
    }
    _ide.getProperties().putStringVectorProperty(name + "Expansions", v);
  }

  public void restoreSettings(String name) {
    Vector v = _ide.getProperties().getStringVectorProperty(name + "Expansions");
    // Adds to the current keys without clearing any already expanded.
    for (int i = 0; i < v.size(); i++) {
      expandedKeys.put(v.elementAt(i), v.elementAt(i));
    }
  }

  public void setAutoSizeColumnName(boolean autoSize) {
    autoSizeName = autoSize;
  }

  public boolean getAutoSizeColumnName() {
    return autoSizeName;
  }

  /**
   * Builds the display name of a line, with thread and process details.
   */
  private class DisplayLine {
    /**
     * The base text; the getDisplayName method combines it with _processName and _threadExtra
     * depending on which helper subclass owns it.
     */
    String _displayName;
    String _threadExtra;
    String _processName;
    int _indent = 0;
    int _size = 0;

    DisplayLine(String text) {
      _displayName = text;
      _threadExtra = null;
      _processName = null;
    }

    int addThreadProcessInfo(boolean addExtras, int ref) throws IDEError {
      // Bit 0x200 marks a process and bit 0x100 a thread, as set below; addLine reads both.
      int refBits = 0;
      BaseDebugAPI debugAPI = _debugAPI;

      if (addExtras && expensiveAllowed) {
        // Process details need addExtras and expensive queries; when getRefInfoEx is available,
        // its 0x200 bit must also be set, otherwise getProcessId is asked directly, with -1
        // meaning not a process.
        if (!refInfoAvailable || (debugAPI.getRefInfoEx(ref) & 0x200) != 0) {
          int process = debugAPI.getProcessId(ref);
          if (process != -1) {
            refBits |= 0x200;
            _processName = debugAPI.getProcessName(process);
          }
        }
      }

      int threadStatus = 0;
      // The thread check ignores addExtras, so refBits can mark a thread even when no status text
      // is built.
      if (expensiveAllowed && (!refInfoAvailable || (debugAPI.getRefInfoEx(ref) & 0x100) != 0)) {
        threadStatus = debugAPI.getThreadStatus(ref);
        if (threadStatus != 0) {
          refBits |= 0x100;
        }
      }

      if (addExtras && threadStatus != 0) {
        StringBuffer threadExtra = new StringBuffer();

        debugAPI.getThreadStatusInfo(ref);
        // Each listed status value selects one resource text; any other value adds no status word.
        switch (debugAPI.getThreadStatus(ref)) {
        case 144:
          threadExtra.append(threadRunningText);
          break;
        case 145:
          threadExtra.append(threadSleepingText);
          break;
        case 146:
          threadExtra.append(threadWaitingText);
          break;
        case 147:
          threadExtra.append(threadDeadText);
          break;
        case 148:
          threadExtra.append(threadEnterWaitText);
          break;
        case 149:
          threadExtra.append(threadInterruptedText);
          break;
        case 150:
          threadExtra.append(threadInterruptPendingText);
          break;
        default:
          break;
        }

        int processId = debugAPI.getProcess(ref);
        // A thread's process name replaces any found by the process check above.
        if (processId != 0) {
          _processName = debugAPI.getProcessName(processId);
        }
        if (debugAPI.getThreadDeadlocked(ref)) {
          threadExtra.append(" ");
          threadExtra.append(threadDeadlockedText);
        }
        int flags = debugAPI.getThreadFlags(ref);
        // Only bit 1 of the thread flags is shown, as "; boosted".
        if ((flags & 1) != 0) {
          threadExtra.append("; boosted");
        }

        _threadExtra = threadExtra.toString();
      }

      return refBits;
    }

    void setIndent(int indent) {
      _indent = indent;
    }

    void setSize(int size) {
      _size = size;
    }

    int getSize() {
      return _size;
    }

    String getDisplayName() {
      if (_displayName == null) {
        return null;
      }
      // Thread and process views show process and status text, and fall back to the plain name
      // only when both are null.
      if (VarContentsHelper.this instanceof ThreadsContentsHelper || VarContentsHelper.this instanceof ProcessesContentsHelper) {
        String dName = separate(_processName, _threadExtra);
        if (dName == null) {
          return _displayName;

        }
        return dName;
      }
      if (VarContentsHelper.this instanceof ObjectsContentsHelper) {
        // The objects view puts the name last: process, status, then name.
        return separate(_processName, _threadExtra, _displayName);
      }

      // Other views put the name first, so "t" with process "P" and no status gives "t: P".
      return separate(_displayName, _processName, _threadExtra);
    }

    String separate(String str1, String str2) {
      // Null parts are skipped, so no separator is left dangling.
      if (str1 == null) {
        return str2;
      }
      if (str2 == null) {
        return str1;
      }
      StringBuffer sb = new StringBuffer();
      sb.append(str1);
      sb.append(SEPARATOR_STRING);
      sb.append(str2);
      return sb.toString();
    }

    String separate(String str1, String str2, String str3) {
      String txt = separate(str1, str2);
      return separate(txt, str3);
    }
  }

  /**
   * Holds addLine's arguments so sibling rows can be ordered before any of them is added; add
   * always asks for a size.
   */
  public static class PendingVariableLine {

    int _lineType;
    boolean _addExtras;
    int _index;
    int _offset;
    int _endOffset;
    int _ref;
    Line _parent;
    int _indent;
    String _displayName, _savedDisplayName;
    String _parseableExpr;
    Type _type;
    Object _value;
    String _valueString, _typeString;
    int _size;

    public PendingVariableLine(int lineType, boolean addExtras, int index, int offset, int endOffset, int ref, Line parent, int indent, String displayName,
        String parseableExpr, Type type, Object value) {
      init(lineType, addExtras, index, offset, endOffset, ref, parent, indent, displayName, parseableExpr, type, value);
    }

    private void init(int lineType, boolean addExtras, int index, int offset, int endOffset, int ref, Line parent, int indent, String displayName, String parseableExpr,
        Type type, Object value) {
      _lineType = lineType;
      _addExtras = addExtras;
      _index = index;
      _offset = offset;
      _endOffset = endOffset;
      _ref = ref;
      _parent = parent;
      _indent = indent;
      _displayName = displayName;
      _parseableExpr = parseableExpr;
      _type = type;
      _value = value;
      // -1 marks the size as not yet computed for getSize.
      _size = -1;
    }

    void add(VarContentsHelper vc) throws IDEError {
      // Passes its own fields straight to addLine, so a pending line can be added only once it is
      // in its final position.
      vc.addLine(_lineType, _addExtras, true, _index, _offset, _endOffset, _ref, _parent, _indent, _displayName, _parseableExpr, _type, _value);
    }

    void saveDisplayName() {
      // Used around sorting by name so that the sort can use the full displayed text and then
      // restore the original name.
      _savedDisplayName = _displayName;
    }

    void restoreDisplayName() {
      _displayName = _savedDisplayName;
    }

    String nameString() {
      return _displayName;
    }

    String valueString() {
      // Computed once and kept, without hex, so sorting compares the same text each time.
      if (_valueString == null) {
        if (_value instanceof DebugValue) {
          _valueString = ((DebugValue) _value).toString(false);
        } else {
          _valueString = _value.toString();
        }
      }
      return _valueString;
    }

    String typeString() {
      if (_typeString == null) {
        // A missing type sorts as an empty string.
        _typeString = _type == null ? "" : _type.toString();
      }
      return _typeString;
    }

    int getSize(VarContentsHelper vc) {
      if (_size == -1) {
        // Computed on first request only, using the helper's sizeOf rules.
        _size = vc.sizeOf(_type, _value);
      }
      return _size;
    }

    void setDisplayName(String displayName) {
      _displayName = displayName;
    }

    boolean getAddExtras() {
      return _addExtras;
    }

    int getRef() {
      return _ref;
    }

    @Override
    public String toString() {
      // Returns the name so Util.stringSort in addLine orders fields by display name.
      return nameString();
    }
  }

  /**
   *
   * Callback interface for communication with the user interface.
   */
  public interface Callback {

    /**
     * Any value is allowed; getLine turns an out-of-range row, such as -1, into null and the
     * actions then do nothing.
     */
    int getSelectedRow();

    int getSelectedColumn();

    void beep();

    /**
     * Receives a file name and a source line, with the line already checked not to be -1 by
     * showCode.
     */
    void showSource(String fileName, int line);

    void updateAllDebugWindows();

    /**
     * @throws IDEError
     */
    void addWatchExpression(String expression) throws IDEError;

    void columnHeadersChanged();

    void moveCursorTo(int row, int column);

    /**
     * To toggle hex display &c
     */
    void reload();

    /**
     * Ask the user for a file to save to and create it.
     *
     * @param filter
     * @param title
     * @return the file, or null
     */
    File promptAndCreateFile(String filter, String title);

    /**
     * Shows text about the selected row, such as its formatted size or its toString result.
     */
    void displayLineAttribute(String toStringValue);

  }

  /**
   * A row of the table.
   */
  public static class Line {

    /* Short names for different line types */
    public static final int LOCAL = 0;
    /**
     * setValueAt, isEditable and maybeEditable switch on these values; ARRAY_RANGE rows group
     * elements and hold no value of their own.
     */
    public static final int OBJECT_FIELD = 1;
    public static final int ARRAY_ELEMENT = 2;
    public static final int EXPRESSION = 3;
    public static final int STATIC = 4;
    public static final int ERROR = 5;
    public static final int ARRAY_RANGE = 6;

    /**
     * Shown by the table: none means not expandable, plus collapsed, minus expanded.
     */
    public static final int ICON_NONE = 0;
    public static final int ICON_PLUS = 1;
    public static final int ICON_MINUS = 2;

    /**
     * Starts as the declared type and may be replaced by the runtime type inside addLine.
     */
    private Type debugType;
    private int index;
    private int size;
    private String displayName;
    private String parseableExpr;
    private int ref;
    private Object value;

    /**
     * Packs everything into one int: boolean flags in bits 0-6, indent in bits 12-23, line type in
     * bits 24-27 and icon in bits 28-31. Indent 2, ARRAY_ELEMENT and ICON_MINUS give 0x22002000.
     */
    private int flags;

    public static final int fIsSuper = 1;

    public static final int fIsProcess = 2;

    public static final int fIsThread = 4;

    public static final int fIsHilight = 8;

    public static final int fIsJavaLangString = 16;

    public static final int fIsByteOrCharArray = 32;

    public static final int fStringTruncated = 64;

    public static final int lineTypeShift = 24;

    public static final int lineTypeMask = 0xf;

    public static final int iconShift = 28;

    public static final int iconMask = 0xf;

    public static final int indentShift = 12;

    public static final int indentMask = 0xfff;

    // ~~~~~~~~set/is~~~~~~~~

    boolean getIsSuper() {
      // Set only for rows named "super"; addLine skips thread details for them and
      // getProcessLineType returns 0.
      return (flags & fIsSuper) != 0;
    }

    void setIsSuper(boolean on) {
      if (on) {
        flags |= fIsSuper;
      } else {
        flags &= ~fIsSuper;
      }
    }

    boolean getIsProcess() {
      return (flags & fIsProcess) != 0;
    }

    void setIsProcess(boolean on) {
      if (on) {
        flags |= fIsProcess;
      } else {
        flags &= ~fIsProcess;
      }
    }

    boolean getIsThread() {
      return (flags & fIsThread) != 0;
    }

    void setIsThread(boolean on) {
      if (on) {
        flags |= fIsThread;
      } else {
        flags &= ~fIsThread;
      }
    }

    public boolean getHilight() {
      // Public so the table can show changed values differently.
      return (flags & fIsHilight) != 0;
    }

    void setHilight(boolean on) {
      if (on) {
        flags |= fIsHilight;
      } else {
        flags &= ~fIsHilight;
      }
    }

    boolean getIsJavaLangString() {
      return (flags & fIsJavaLangString) != 0;
    }

    void setIsJavaLangString(boolean on) {
      if (on) {
        flags |= fIsJavaLangString;
      } else {
        flags &= ~fIsJavaLangString;
      }
    }

    boolean getIsByteOrCharArray() {
      return (flags & fIsByteOrCharArray) != 0;
    }

    void setIsByteOrCharArray(boolean on) {
      if (on) {
        flags |= fIsByteOrCharArray;
      } else {
        flags &= ~fIsByteOrCharArray;
      }
    }

    boolean getStringTruncated() {
      return (flags & fStringTruncated) != 0;
    }

    void setStringTruncated(boolean on) {
      if (on) {
        flags |= fStringTruncated;
      } else {
        flags &= ~fStringTruncated;
      }
    }

    int getLineType() {
      // The 4-bit mask also drops the copies of bit 31 that the signed shift brings in.
      return (flags >> lineTypeShift) & 0xf;
    }

    void setLineType(int tipe) {
      // Values above 15 are masked to 4 bits, so they would wrap.
      flags = (flags & ~(0xf << lineTypeShift)) | ((tipe & 0xf) << lineTypeShift);
    }

    public int getIcon() {
      return (flags >> iconShift) & 0xf;
    }

    void setIcon(int tipe) {
      // Writes bits 28-31, which include the sign bit, so flags can become negative with no effect
      // on the other fields.
      flags = (flags & ~(0xf << iconShift)) | ((tipe & 0xf) << iconShift);
    }

    public int getIndent() {
      return (flags >> indentShift) & 0xfff;
    }

    void setIndent(int indent) {
      // Indents above 4095 wrap, because only 12 bits are kept.
      flags = (flags & ~(0xfff << indentShift)) | ((indent & 0xfff) << indentShift);
    }

    // ~~~~~~ end set/is ~~~~~

    public int getIndex() {
      return index;
    }

    public String getDisplayName() {
      return displayName;
    }

    public String getParseableExpression() {
      if (parseableExpr == null) {
        // Rows added without an expression are named by the hex reference of their DebugValue.
        return Util.hexRef(((DebugValue) value).getRef());
      }
      return parseableExpr;
    }

    int getRefValue() {
      // Array and string rows store a String as their value, so they fall back to the ref kept on
      // the line.
      return (value instanceof DebugValue) ? ((DebugValue) value).getRef() : ref;
    }

    int getSize() {
      return size;
    }

    public Type getType() {
      return debugType;
    }

    private String expansionKey(VarContentsHelper vc) {
      // Keyed by expression and depth, in the same form expandName and saveSettings use.
      return vc.indentedKey(getParseableExpression(), getIndent());
    }
  }

  /**
   * start holds a field offset, local offset, element index or range start; end is used only by
   * range rows.
   */
  static class LineOffsets {

    public int start;
    public int end;
  }

  /**
   * Plain data for the UI, filled by getMenu; separators carry a no-op action.
   */
  public class MenuItem {

    public String text;
    public boolean enabled;
    public MenuAction action;
    public char mnemonic;
    public boolean isCheck;
    public boolean isSelected;
    public boolean isSeparator;
  }

  /**
   * Inner class, so each action can call the helper's private methods on the selected row.
   */
  public abstract class MenuAction {

    public abstract void invoked() throws IDEError;
  }

  public Hashtable getPopupActions() {
    // A new table on every call; separators are left out because their key is empty.
    Hashtable popupActions = new Hashtable();
    for (int i = 0; i < popupKeys.length; i++) {
      if (popupKeys[i].length() != 0) {
        popupActions.put(popupKeys[i], menuActions[i]);
      }
    }

    // These two actions are reached only through the alternate names set by getMenuParms.
    popupActions.put("PopupVarDisplayArraysAsString", new MenuAction() {
      @Override
      public void invoked() throws IDEError {
        toggleArrayAsString();
      }
    });

    popupActions.put("PopupVarShowMoreString", new MenuAction() {
      @Override
      public void invoked() throws IDEError {
        loadFullString();
      }
    });

    return popupActions;
  }

  /**
   * The popup menu keys in menu order; empty keys are separators.
   */
  Vector getMenuKeys() {
    Vector v = new Vector();
    // A copy, so callers cannot change popupKeys.
    for (int i = 0; i < popupKeys.length; i++) {
      v.addElement(popupKeys[i]);
    }
    return v;
  }

  /**
   * Get the popup menu.
   */
  public Vector getMenu() throws IDEError {
    _debugAPI.mustBePaused();

    // Returns null when nothing is selected, so no menu is shown.
    int row = callback.getSelectedRow();
    Line line = getLine(row);
    if (line == null) {
      return null;
    }

    Vector menu = new Vector();

    Vector keys = getMenuKeys();
    Hashtable actions = getPopupActions();

    /* Define additional parms that are dependent on the name, so that enable state defaults properly. */
    Hashtable menuParms = new Hashtable();

    Hashtable alternateMenuItems = new Hashtable();

    // Fills in which items are enabled, the text to substitute, and any replacement items for this
    // row.
    getMenuParms(row, line, menuParms, alternateMenuItems);

    for (int i = 0; i < keys.size(); i++) {
      String itemName = (String) keys.elementAt(i);

      // Watch is left out of the menu even though getMenuParms supplies a name for it.
      if (itemName.equals("PopupVarWatch")) {
        continue;
      }

      MenuItem menuItem = new MenuItem();

      // Separators get a no-op action so the UI can call invoked on any item.
      if (itemName.length() == 0) {
        menuItem.isSeparator = true;
        menuItem.text = "---------";
        menuItem.action = new MenuAction() {
          @Override
          public void invoked() throws IDEError {
          }
        };
      } else {
        // An alternate name from getMenuParms changes the action, text, enable state and check
        // state.
        String newName = (String) alternateMenuItems.get(itemName);
        if (newName != null) {
          itemName = newName;
        }
        // The action, text and parameters are all looked up under the alternate name when one is
        // set.
        menuItem.action = (MenuAction) actions.get(itemName);
        String itemText = Resources.get(itemName);

        // The mnemonic is taken from the resource text before its marker is removed.
        menuItem.mnemonic = Util.getMnemonic(itemText);
        itemText = Util.stripMnemonic(itemText);
        String extra = null;
        String extra2 = null;

        menuItem.enabled = true; // Default
        // A Boolean only sets enabled; a String[] supplies two substitutions, enabled if the first
        // is non-empty; any other value is one substitution, enabled if non-empty. "a.b" for
        // PopupVarExpand enables it, "" disables it.
        Object o = menuParms.get(itemName);
        if (o != null) {
          if (o instanceof Boolean) {
            menuItem.enabled = ((Boolean) o).booleanValue();
          } else if (o instanceof String[]) {
            String[] s = (String[]) o;
            extra = s[0];
            menuItem.enabled = extra.length() != 0;
            extra2 = s[1];
          } else {
            extra = o.toString();
            menuItem.enabled = (extra.length() != 0);
          }
        }
        if (extra2 != null) {
          itemText = Util.subst(itemText, extra, extra2);
        } else if (extra != null) {
          itemText = Util.subst(itemText, extra);
        }

        menuItem.text = itemText;

        // An item is a check item when the resource itemName + "IsCheck" exists; its state is read
        // from itemName + "Check", which getMenuParms has just written.
        if (Resources.get(itemName + "IsCheck") != null) {
          menuItem.isCheck = true;
          menuItem.isSelected = _ide.getProperties().getBoolProperty(itemName + "Check");
        }
      }
      menu.addElement(menuItem);
    }
    return menu;
  }

  /**
   * Fill in the parameters and alternate items of the popup menu for this line.
   */
  public void getMenuParms(int row, Line line, Hashtable menuParms, Hashtable alternateMenuItems) throws IDEError {
    String name = (line == null) ? "" : getName(line);

    // Watch uses getName, so ".super" parts and ranges are removed from the expression.
    menuParms.put("PopupVarWatch", name);

    menuParms.put("PopupVarBreakWrite", "");
    Line parent = getParent(line);
    // Same conditions as breakOnWrite: a child row that is not a range, with a container ref,
    // under a class or array row.
    if (parent != null && line.getLineType() != Line.ARRAY_RANGE && line.ref != 0 && (parent.debugType instanceof DebugClass || parent.debugType instanceof DerivedType)) {
      menuParms.put("PopupVarBreakWrite", name);
    }

    // Only arrays and Strings can be saved; the hex reference is the text substituted into the
    // item.
    boolean toFile = false;
    if (line != null) {
      if (line.debugType instanceof DerivedType) {
        toFile = true;
      } else {
        if (line.debugType instanceof DebugClass && ((DebugClass) line.debugType).getFullName().equals("java.lang.String")) {
          toFile = true;
        }
      }
    }
    if (toFile) {
      menuParms.put("PopupVarSaveArrayAsFile", Util.hexRef(line.getRefValue()));
    } else {
      menuParms.put("PopupVarSaveArrayAsFile", "");
    }

    // Source can be shown only for class-typed rows, named by their full class name.
    if (line != null && line.debugType instanceof DebugClass) {
      menuParms.put("PopupVarShowSource", ((DebugClass) line.debugType).getFullName());
    } else {
      menuParms.put("PopupVarShowSource", "");
    }

    // Expand and collapse follow the icon set by addLine, so only one of them is enabled for an
    // expandable row.
    if (line != null && line.getIcon() == Line.ICON_PLUS) {
      menuParms.put("PopupVarExpand", name);
    } else {
      menuParms.put("PopupVarExpand", "");
    }
    if (line != null && line.getIcon() == Line.ICON_MINUS) {
      menuParms.put("PopupVarCollapse", name);
    } else {
      menuParms.put("PopupVarCollapse", "");
    }
    if (allowExpensiveOperations()) {
      // With expensive queries allowed, the show-as-string item becomes a check item that toggles
      // DebugDontDisplayArrayAsString, its check state being the inverse of that property.
      _ide.getProperties().putBoolProperty("PopupVarDisplayArraysAsStringCheck", !_ide.getProperties().getBoolProperty("DebugDontDisplayArrayAsString"));
      alternateMenuItems.put("PopupVarShowAsString", "PopupVarDisplayArraysAsString");
      menuParms.put("PopupVarShowAsString", "");
    } else {
      try {
        Type stringType = stringArrayType(line);
        if (hasFullString(line)) {
          menuParms.put("PopupVarShowAsString", "");
        } else if (line.getStringTruncated()) {
          alternateMenuItems.put("PopupVarShowAsString", "PopupVarShowMoreString");
          menuParms.put("PopupVarShowAsString", name);
        } else if (stringType == null) {
          menuParms.put("PopupVarShowAsString", "");
        } else {
          menuParms.put("PopupVarShowAsString", name);
        }
      } catch (IDEError idee) {
        menuParms.put("PopupVarShowAsString", "");
      }
    }

    // Copies the current settings into the "Check" properties that getMenu reads for check items.
    _ide.getProperties().putBoolProperty("PopupVarHexCheck", _ide.getDefaultHex());
    _ide.getProperties().putBoolProperty("PopupVarExpandArraysCheck", _ide.getProperties().getBoolProperty("DebugExpandArrays"));
    _ide.getProperties().putBoolProperty("PopupVarShowSuperCheck", _ide.getProperties().getBoolProperty("DebugShowSuper"));

    // Size and toString need a nonzero reference; making a thread current needs a row marked as a
    // thread.
    menuParms.put("PopupVarShowSize", new Boolean(line.getRefValue() != 0));
    menuParms.put("PopupVarShowToString", new Boolean(line.getRefValue() != 0));
    menuParms.put("PopupVarMakeThreadCurrent", new Boolean(line.getIsThread()));

    menuParms.put("PopupVarShowAllocationSource", "");
    try {
      // Called with false, it only checks whether a usable object is selected, without opening
      // anything.
      if (showAllocationSource(false)) {
        menuParms.put("PopupVarShowAllocationSource", (line == null) ? "" : getName(line));
      }
    } catch (IDEError idee) {
      // Do nothing.
    }
  }

  private void makeSelectedThreadCurrent() throws IDEError {
    makeThreadCurrent(getLine(callback.getSelectedRow()));
  }

  /**
   * Make the thread of this line the current thread.
   *
   * @throws IDEError
   */
  public void makeThreadCurrent(Line line) throws IDEError {
    if (line == null) {
      return;
    }
    _debugAPI.mustBePaused();
    // Rows that are not threads are ignored.
    if (!line.getIsThread()) {
      return;
    }

    _debugAPI.setThread(line.getRefValue());

    // Every debug window is refreshed, since changing the current thread changes what they show.
    callback.updateAllDebugWindows();
  }

  /**
   * @throws IDEError
   */
  private void showAllocationSelected() throws IDEError {
    showAllocationSource(true);
  }

  /**
   * Show (open on screen) the allocation source for the selected object.
   *
   * @return true if an object is selected.
   * @throws IDEError
   */
  private boolean showAllocationSource(boolean show) throws IDEError {
    BaseDebugAPI api = _debugAPI;

    Line line = getLine(callback.getSelectedRow());
    if (line == null) {
      return false;
    }
    // A reference of 0 or below counts as no object, which also disables the menu item.
    if (line.getRefValue() <= 0) {
      return false;
    }

    DebugAddress where = api.getRefWhereAlloc(line.getRefValue());
    // No allocation address: an error only when showing; true is still returned so the item stays
    // enabled.
    if (where.isNull()) {
      if (show) {
        Util.throwError("ErrorNoAllocPersistent");
      }
      return true;
    }

    DebugMethod method = api.getDebugMethod(where);
    if (method == null) {
      if (show) {
        Util.throwError("ErrorNoAllocNative");
      }
      return true;
    }

    if (show) {
      showCode(method, where);
    }
    return true;
  }

  private boolean expandSelected() throws IDEError {
    _debugAPI.mustBePaused();

    Line line = getLine(callback.getSelectedRow());
    if (line == null) {
      return false;
    }

    // Reloads only when the line was not already expanded.
    if (expandLine(line)) {
      callback.reload();
      return true;
    }
    return false;
  }

  private boolean collapseSelected() throws IDEError {
    _debugAPI.mustBePaused();

    Line selectedLine = getLine(callback.getSelectedRow());
    if (selectedLine == null) {
      return true;
    }

    // Reloads only when the line was actually expanded.
    if (collapseLine(selectedLine)) {
      callback.reload();
      return true;
    }
    return false;
  }

  private void showClassSource() throws IDEError {
    _debugAPI.mustBePaused();

    Line line = getLine(callback.getSelectedRow());

    if (line == null) {
      return;
    }
    if (!(line.debugType instanceof DebugClass)) {
      return;
    }

    // Opens the class at its start address; a class with no address or method shows nothing.
    DebugAddress addr = _debugAPI.startAddress((DebugClass) line.debugType);
    if (addr == null) {
      return;
    }

    DebugMethod method = _debugAPI.getDebugMethod(addr);
    if (method == null) {
      return;
    }
    showCode(method, addr);
  }

  private void addWatchSelected() throws IDEError {
    _debugAPI.mustBePaused();
    Line line = getLine(callback.getSelectedRow());
    if (line == null) {
      return;
    }
    // The watch uses getName, so ".super" parts and range brackets are removed from the
    // expression.
    callback.addWatchExpression(getName(line));
  }

  private void saveSelectedToFile() throws IDEError {
    Line line = getLine(callback.getSelectedRow());
    if (line == null) {
      return;
    }

    // The user picks the file; cancelling returns null and nothing is written.
    File f = callback.promptAndCreateFile("*.txt", Resources.get("TitleSaveAs"));
    if (f == null) {
      return;
    }

    PrintStream out;
    try {
      out = new PrintStream(new FileOutputStream(f));
    } catch (FileNotFoundException fnfe) {
      // A file that cannot be opened is skipped without a message.
      return;
    }

    int ref = line.getRefValue();
    // A non-array row is read as a String: its characters are fetched in chunks from the backing
    // array until size reaches 0 or a fetch returns null, one character per output line in the
    // current hex setting.
    if (!(line.debugType instanceof DerivedType)) {
      DerivedType at = (DerivedType) _debugAPI.getStringType(ref);
      int size = at.getSize();
      int offset = 0;

      while (size != 0) {
        char[] ca = _debugAPI.getCharArrayElements(ref, offset, size);
        if (ca == null) {
          break;
        }
        int got = ca.length;
        size -= got;
        offset += got;
        for (int i = 0; i < got; i++) {
          out.println(DebugValue.toCharString(ca[i], _ide.getDefaultHex()));
        }
      }
    } else {
      DerivedType at = (DerivedType) line.debugType;
      int size = at.getSize();
      // Arrays are written one element per line, each read separately.
      for (int i = 0; i < size; i++) {
        DebugValue v = _debugAPI.getArrayElement(ref, i);
        out.println(v.toString());
      }
    }

    out.flush();
    out.close();
  }

  public Line getRoot(Line line) {
    if (line == null) {
      return null;
    }
    // Follows parentMap upwards; rows from the current update always reach a top-level row.
    while (getParent(line) != null) {
      line = getParent(line);
    }
    return line;
  }

  /**
   * Get the top-level line of a row.
   */
  public Line getRoot(int row) {
    Line line = getLine(row);
    if (line == null) {
      return null;
    }
    return getRoot(line);
  }

  public int getRootIndex(final int row) {
    // -1 when the row does not exist.
    final Line line = getRoot(row);
    if (line == null) {
      return -1;
    }
    return line.getIndex();
  }

  int getRootIndex(Line line) {
    // Package-private variant for a Line already in hand.
    line = getRoot(line);
    if (line == null) {
      return -1;
    }
    return line.index;
  }

  /**
   * Find out what type of thread row this is. Only the first row of a tree gets a type other than the default.
   */
  public int getThreadLineType(int row) {
    try {
      _debugAPI.mustBePaused();
      Line line = getLine(row);
      if (line == null) {
        return VarContentsHelper.THREAD_TYPE_DEFAULT;
      }
      // The root's index is what tells the rows of one tree apart from the next.
      int index = getRootIndex(line);
      if (index < 0) {
        return THREAD_TYPE_DEFAULT;
      }
      // See if this is the first element in the tree, which is a thread.
      if (row > 0 && getRootIndex(getLine(row - 1)) == index) {
        return THREAD_TYPE_DEFAULT;
      }

      // A deadlocked thread takes priority over being the current one.
      if (_debugAPI.getThreadDeadlocked(line.getRefValue())) {
        return THREAD_TYPE_DEADLOCK;
      }
      if (line.getRefValue() != _debugAPI.getThread()) {
        return THREAD_TYPE_DEFAULT;
      }
      return THREAD_TYPE_CURRENT;

    } catch (IDEError idee) {
      // Any debugger error shows the row as a default thread.
      return THREAD_TYPE_DEFAULT;
    }
  }

  /**
   * For the Processes view, figure out what kind of icon should display for the row.
   */
  public int getProcessLineType(int row) {
    try {
      _debugAPI.mustBePaused();

      Line line = getLine(row);
      if (line == null) {
        return 0;
      }

      BaseDebugAPI api = _debugAPI;
      // The current thread is read once and compared with both thread and process rows.
      int currentThread = api.getThread();
      if (line == null || line.getIsSuper()) {
        return 0;
      } else if (line.getIsThread() && line.getRefValue() == currentThread) {
        return 1;
      } else if (line.getIsProcess() && api.getProcessId(line.getRefValue()) == api.getProcess(currentThread)) {
        return PROCESS_TYPE_CURRENT;
      } else {
        return 0;
      }

    } catch (IDEError idee) {
      // Errors fall back to the default icon.
      return 0;
    }
  }

  /**
   * Sets a watch breakpoint on writes to the selected field or array element.
   */
  public void breakOnWrite() throws IDEError {
    _debugAPI.mustBePaused();

    Line line = getLine(callback.getSelectedRow());
    if (line == null) {
      return;
    }

    Line parent = getParent(line);
    if (parent == null) {
      return;
    }

    // Ranges and rows without a container cannot be watched.
    if (line.getLineType() == Line.ARRAY_RANGE || line.ref == 0) {
      return;
    }

    if (parent.debugType instanceof DebugClass || parent.debugType instanceof DerivedType) {
      // Watch length in bytes by type id
      int length = 4;
      // Watch length by type id: ids 1 and 2 watch 1 byte, 3 and 4 watch 2, 6 and 12 watch 8, and
      // every other id 4.
      switch (line.debugType.getId()) {
      case 1:
      case 2:
        length = 1;
        break;
      case 3:
      case 4:
        length = 2;
        break;
      case 6:
      case 12:
        length = 8;
        break;
      default:
      }
      // The container ref and the row's offset (field offset or element index) identify what is
      // watched.
      _debugAPI.setWatchBreak(line.ref, getOffset(line), length);
    }
  }

  /**
   * Commit a value edit.
   *
   * @param line The line to set.
   * @param value The value to set. Generally, you will have validated it yourself.
   * @return false if this line type cannot be set.
   * @throws IDEError
   */
  public boolean setValueAt(Line line, DebugValue value) throws IDEError {
    switch (line.getLineType()) {
    // The row's offset has a different meaning for each type: local slot, field offset, element
    // index or static field offset.
    case Line.LOCAL:
      _debugAPI.setLocal(getOffset(line), value);
      return true;
    case Line.OBJECT_FIELD:
      _debugAPI.setObjectField(line.ref, getOffset(line), value);
      return true;
    case Line.ARRAY_ELEMENT:
      _debugAPI.setArrayElement(line.ref, getOffset(line), value);
      return true;
    case Line.EXPRESSION:
      // Expression rows have no storage location, so they report false.
      return false;
    case Line.STATIC:
      _debugAPI.setStatic(line.ref, getOffset(line), value);
      return true;
    default:
      return true;
    }
  }

  /**
   * Can this line be edited? Not all line types can be edited.
   *
   * @param line Line to examine. Should be legal.
   * @return true if the value can in principle be edited.
   */
  public boolean isEditable(Line line) {
    switch (line.getLineType()) {
    // Locals, fields and elements can be edited directly.
    case Line.LOCAL:
      return true;
    case Line.OBJECT_FIELD:
      return true;
    case Line.ARRAY_ELEMENT:
      return true;
    case Line.EXPRESSION:
    case Line.STATIC:
      return false;
    default:
      return false;
    }
  }

  /**
   * Can this line be edited? Not all line types can be edited. This version
   * asks the question whether it's possible they could be editable.
   *
   * @param line Line to examine. Should be legal.
   * @return true if the value could possibly be edited.
   */
  public boolean maybeEditable(Line line) {
    // The opposite of isEditable for these five types: only EXPRESSION and STATIC rows answer
    // true.
    switch (line.getLineType()) {
    case Line.LOCAL:
    case Line.OBJECT_FIELD:
    case Line.ARRAY_ELEMENT:
      return false;
    case Line.EXPRESSION:
    case Line.STATIC:
      return true;
    default:
      return false;
    }
  }

  /**
   * Returns the corresponding _debugAPI.
   */
  public BaseDebugAPI getDebugAPI() {
    // Lets callers use the same debug API this helper reads from.
    return _debugAPI;
  }

  /**
   * Show the source line of the given address in the given method.
   */
  public void showCode(final DebugMethod method, final DebugAddress addr) {
    final int line = _debugAPI.getLine(method, addr.getIP());

    // -1 means no source line is known, so nothing is shown.
    if (line == -1) {
      return;
    }

    DebugClass ct = _debugAPI.getClassType(method);
    String fileName = ct.getFileName();

    // When both debug API checks pass and a source jar for the class exists, its path replaces the
    // class's own file name.
    if (_debugAPI.getInRIMMode() && _debugAPI.haveSourceJars()) {
      File jarFile = _debugAPI.findInJar(ct);
      if (jarFile != null && jarFile.exists()) {
        fileName = jarFile.getPath();
      }
    }

    callback.showSource(fileName, line);

    // Windows are refreshed only when the display location actually changed.
    if (_debugAPI.setDisplayLocation(addr)) {
      callback.updateAllDebugWindows();
    }
  }
}
