package net.rim.ide.core;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.DecimalFormat;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import net.rim.d.a.a.j;
import net.rim.d.a.a.k;
import net.rim.d.a.a.n;
import net.rim.d.a.a.p;
import net.rim.d.a.a.r;

public class VarContentsHelper 
{
	public abstract class Action
	{
		public abstract void perform() throws IDEError;
	}

	/** 
	 * Model for a displayed line in a VarContentsHelper.
	 */
	public static class ContentsLine {
		public static final int KIND_LOCAL = 0;
		public static final int KIND_FIELD = 1;  //instance field
		public static final int KIND_ARRAY_ELEMENT = 2;	//element in java array
		public static final int KIND_PENDING_REF = 3;
		public static final int KIND_STATIC = 4;	//class var
		public static final int KIND_OTHER = 5;
		public static final int KIND_ARRAY_RANGE = 6;
		
		public static final int EXPAND_NONE = 0;
		public static final int EXPAND_COLLAPSED = 1;
		public static final int EXPAND_EXPANDED = 2;

		private int index;
		private int size;
		private ContentsLine parent;
		private boolean current;
		private int offset;
		private net.rim.d.a.a.e type;
		private Vector children;

		private int indent;
		private int expandState;
		private int kind; 
		private String text;
		private String parseableExpr;

		private int objectRef;
		private boolean isThread;
		private boolean isProcess;
		private boolean isSuper;
		private long recentCPU;
		private long totalCPU;
		private long heapSize;
		private long heapHighWater;
		private long totalAllocations;
		private int ownerRef;
		private int endOffset;
		private Object value;

		private boolean isTruncated;
		private boolean isStringArray;
		private boolean isString;

		public int getIndex()
		{
			return index;
		}

		/** Returns whether this line is highlighted (value changed, or the hilite ref) */
		public boolean isThreadCurrent()
		{
			return current;
		}

		public ContentsLine getParent() {
			return parent;
		}

		static ContentsLine[] EMPTY_CHILDREN = new ContentsLine[] {};

		public ContentsLine[] getChildren() {
			if (children == null) {
				return EMPTY_CHILDREN;
			}
			ContentsLine [] lines = new ContentsLine[children.size()];
			for (int i = children.size() - 1; i >= 0; i--) {
				lines[i] = (ContentsLine) children.elementAt(i);
			}
			return lines;
		}

		void addChild(ContentsLine child) {
			if (children == null) {
				children = new Vector();
			}
			children.addElement(child);
		}

		public int getIndent() {
			return indent;
		}

		public int getExpandState() {
			return expandState;
		}

		public String getName2() {
			return text;
		}

		public String getParseableExpr() {
			return parseableExpr;
		}

		int getRef() {
			return objectRef;
		}

		/** Returns the size, for size-related lines */
		int getSize() {
			return size;
		}

		public net.rim.d.a.a.e getType() {
			return type;
		}

		/** Returns the recent CPU, for thread size-related lines */
		long getRecentCPU() {
			return recentCPU;
		}
		/** Returns the total CPU, for thread size-related lines */
		long getTotalCPU() {
			return totalCPU;
		}

		/** Returns the heap size, for thread size-related lines */
		long getHeapSize() {
			return heapSize;
		}

		/** Returns the heap high water, for thread size-related lines */
		long getHeapHighWater() {
			return heapHighWater;
		}
		/** Returns the total allocations, for thread size-related lines */
		long getTotalAllocations() {
			return totalAllocations;
		}

		private String getFullExpr(VarContentsHelper vc) {
			return vc.makeKey(parseableExpr, indent);
		}
	}

	/** Keep track of what names have been expanded */
	private Hashtable expandedNames;

	private Hashtable fullStringNames;

	/** Keep track of what values have changed */
	private Hashtable previousValues;
	private Hashtable currentValues;

	/** Generation counter, used to tell when we step past a line. */
	private int runGeneration;

	/** Last method visited */
	private String lastMethodKey;

	/** Just stepped */
	private boolean hasStepped;

	/** Placeholder for unchanged values */
	private Object unchangedMarker;

	private boolean expensiveOperationsAllowed;

	private boolean hasRefInfo;
	//some stored preferences
	/** Show superclasses of objects?  Set during startUpdateContents() */
	private boolean showSuper;

	/** Expand arrays?  Set during startUpdateContents() */
	private boolean expandArrays;

	/** Show whole strings, no matter how long they may be?
	 *  Set during startUpdateContents() */
	private boolean showWholeStrings;

	/** Display arrays as Strings? */
	private boolean displayArrayAsString = true;

	/** Sort descending instead of ascending */
	private boolean sortDescending;

	/** Column index to sort by;   0=name, 1=value, 2=type */
	private int sortBy;

	/** Can rows be sorted? */
	private boolean sortable;

	/** Make the name column width auto-fit? */
	private boolean autoSizeColumnName;

	/**
	 * Line display is made up of plain text of the line information.
	 */
	private class LineDisplay
	{
		String name;
		String extra;
		String processName;
		int indent;
		int size;
		long recentCPU;
		long totalCPU;
		long heapSize;
		long heapHighWater;
		long totalAllocations;

		LineDisplay(String text)
		{
			indent = 0;
			size = 0;
			recentCPU = 0;
			totalCPU = 0;
			heapSize = 0;
			heapHighWater = 0;
			totalAllocations = 0;
			name = text;

			extra = null;
			processName = null;
		}

		/**
		 * Set indent level
		 * @param ind indent level
		 */
		void setIndent(int ind)
		{
			indent = ind;
		}

		/**
		 * Set Size
		 * @param siz size
		 */
		void setSize(int siz)
		{
			size = siz;
		}

		/**
		 * Compute Reference bits
		 * @param addExtras also collect process info and the thread status text
		 * @param ref reference
		 * @return bit vector
		 * @exception IDEError thrown if unable to compute
		 */
		int computeRefBits(boolean addExtras, int ref) throws IDEError
		{
			int refBits = 0;
			BaseDebugAPI debugAPI = _debugAPI;
			int status = 0;

			if (!addExtras || !expensiveOperationsAllowed) 
			{
			}
			else if (hasRefInfo && 0==(debugAPI.getRefInfoEx(ref) & 0x200))
			{
			}
			else
			{
				int process = debugAPI.getProcessId(ref);
				// getProcessId returns -1 when the ref is not a process.
				if (process != -1) { //is a process id
					refBits |= 0x200;
					processName = debugAPI.getProcessName(process);
					totalCPU = debugAPI.getProcessTotalCPU(process);
					recentCPU = debugAPI.getProcessRecentCPU(process);
					heapSize = debugAPI.getProcessHeapSize(process);
					heapHighWater = debugAPI.getProcessHeapHighWater(process);
					totalAllocations = debugAPI.getProcessTotalAllocations(process);
				}
			}

			if (!expensiveOperationsAllowed) 
			{
			}
			else if (hasRefInfo && 0==(debugAPI.getRefInfoEx(ref) & 0x100))
			{
				//Already disqualified for thread display.
			}
			else
			{
				status = debugAPI.getThreadStatus(ref);
				// Status 0 means the ref is not a thread.
				if (status != 0) {
					refBits |= 0x100;
					totalCPU = debugAPI.getThreadTotalCPU(ref);
					recentCPU = debugAPI.getThreadRecentCPU(ref);
				}
			}

			// extra text is built only for threads and only when extras are requested. Status 0
			// also stands for the case where expensive operations are off.
			if (addExtras && status != 0) {
				StringBuffer threadExtra = new StringBuffer();
				debugAPI.getThreadStatusInfo(ref);
				// Status codes 144 to 150 map to labels. Any other code adds no status text.
				switch (debugAPI.getThreadStatus(ref)) {
				case 144:
					threadExtra.append(runningLabel);
					break;

				case 145:
					threadExtra.append(sleepingLabel);
					break;

				case 146:
					threadExtra.append(waitingLabel);
					break;

				case 147:
					threadExtra.append(deadLabel);
					break;

				case 148:
					threadExtra.append(waitingToEnterLabel);
					break;

				case 149:
					threadExtra.append(interruptedLabel);
					break;

				case 150:
					threadExtra.append(pendingInterruptLabel);
					break;
				}
				int processId = debugAPI.getProcess(ref);
				// Process id 0 means the thread has no process to name.
				if (processId != 0) {
					processName = debugAPI.getProcessName(processId);
				}

				if(debugAPI.getThreadDeadlocked(ref)){
					threadExtra.append(" " + deadlockedLabel);  
				}

				extra = threadExtra.toString();
			}

			return refBits;
		}



		String getDisplayText()
		{
			// Thread and process views show only process and status text when there is any,
			// falling back to the plain name. The objects view puts the name last, and all other
			// views put it first.
			if(name == null)
			{
				return null;
			}
			else if ((VarContentsHelper.this instanceof ThreadsContentsHelper) || (VarContentsHelper.this instanceof ProcessesContentsHelper))
			{
				String dName = joinText(processName, extra);

				if (dName == null)
				{
					return name;
				}
				else
				{
					return dName;
				}
			}
			else
			{
				if(VarContentsHelper.this instanceof ObjectsContentsHelper)
				{
					return joinText(processName, extra, name);
				}
				return joinText(name, processName, extra);	
			}



		}


		/** Returns the size, for thread size-related lines */
		int getSize()
		{
			return size;
		}

		/** Returns the total CPU, for thread size-related lines */
		long getTotalCPU()
		{
			return totalCPU;
		}

		/** Returns the heap size, for thread size-related lines */
		long getHeapSize()
		{
			return heapSize;
		}

		/** Returns the heap high water, for thread size-related lines */
		long getHeapHighWater()
		{
			return heapHighWater;
		}
		/** Returns the total allocations, for thread size-related lines */
		long getTotalAllocations()
		{
			return totalAllocations;
		}

		/** Returns the recent CPU, for thread size-related lines */
		long getRecentCPU()
		{
			return recentCPU;
		}

		/**
		 * Join two sub-strings with the separator; a null sub-string is left out
		 * @param str1 First sub-string
		 * @param str2 Second sub-string
		 * @return return a string joining first and second sub-strings
		 */
		String joinText(String str1, String str2)
		{
			// A null part is dropped along with its separator. For example, ("a", null) gives "a",
			// and ("a", "b") gives "a: b".
			if(str1 == null)
				return str2;
			if(str2 == null)
				return str1;
			StringBuffer sb = new StringBuffer();
			sb.append(str1);
			sb.append(SEPARATOR_STRING);
			sb.append(str2);
			return sb.toString();
		}

		/**
		 * Join three sub-strings with the separator; null sub-strings are left out
		 * @param str1 First sub-string
		 * @param str2 Second sub-string
		 * @param str3 Third sub-string
		 * @return return a string joining the three sub-strings
		 */
		String joinText(String str1, String str2, String str3)
		{
			String txt=joinText(str1,str2);
			return joinText(txt, str3);
		}
	}

	/**
	 *  Add info from a class and its superclass chain
	 * @param fieldList list of fields
	 * @param ref reference
	 * @param ct class type
	 * @param index index
	 * @param parseableExpr Parsable expression
	 * @param indent indent index
	 * @param line Content line
	 * @exception IDEError thrown if unable to add field lines
	 */
	private void addFieldLines(Vector fieldList, int ref, k ct,
			int index,
			String parseableExpr,
			int indent,
			ContentsLine line)
	throws IDEError
	{
		BaseDebugAPI debugAPI = _debugAPI;
		// Superclass fields come first: they are either listed inline recursively, which adds "
		// (ClassName)" to each name, or hidden behind one "super" pseudo row.
		k svper = debugAPI.getSuperClass(ct);
		String addClassName = "";
		if (showSuper) {
			addClassName = " (" + ct.int_() + ")";
		}

		if(svper != null) {
			if (showSuper) {
				addFieldLines(fieldList, ref, svper, index, parseableExpr, indent, line);
			} else {
				//add a pseudo field "super"
				addLine(line.kind, false, false, index, line.offset, line.endOffset, line.ownerRef,line, indent+1,
						"super", parseableExpr + ".super", svper, line.value);
			}
		}

		for(int i = 0, max = ct.G(); i < max; i++) {
			p field = ct.g(i);
			DebugValue v = debugAPI.getObjectField(ref, field);
			v.setType(field.void_());
			StringBuffer sb = new StringBuffer();
			sb.append(parseableExpr);
			sb.append(".");
			sb.append(field.int_());
			// With KIND_FIELD, the row's offset is the field offset, which setValueAt and
			// breakOnWrite use.
			fieldList.addElement(new PendingLine(ContentsLine.KIND_FIELD, true, index,
					debugAPI.fieldOffset(field), 0,
					ref, line, indent + 1,
					field.int_() + addClassName,
					sb.toString(),
					debugAPI.getType(field), v));
		}


	}


	public VarContentsHelper(DebugAPIHost ide,BaseDebugAPI api, boolean isSortable)
	{

		expandedNames=new Hashtable();
		unchangedMarker=new Object();

		fullStringNames=new Hashtable();
		sortBy=0;
		sortDescending=false;
		// ObjectCounter tracks live instances. finalize removes this one again.
		ObjectCounter.add(this);
		this._ide=ide;
		this._debugAPI=api;
		this.sortable=isSortable;
		previousValues=new Hashtable();
		currentValues=new Hashtable();
		runningLabel=Resources.get("VarThreadRunning");
		sleepingLabel=Resources.get("VarThreadSleeping");
		deadlockedLabel=Resources.get("VarThreadDeadlocked");
		waitingLabel=Resources.get("VarThreadWaiting");
		deadLabel=Resources.get("VarThreadDead");
		waitingToEnterLabel=Resources.get("VarThreadWaitingToEnter");
		waitingToEnterObjectLabel=Resources.get("VarThreadWaitingToEnterObject");
		waitingObjectLabel=Resources.get("VarThreadWaitingObject");
		processThreadLabel=Resources.get("VarThreadProcessThread");
		ownsObjectLabel=Resources.get("VarThreadOwnsObject");
		ownedByLabel=Resources.get("VarThreadOwnedBy");
		waitingThreadLabel=Resources.get("VarThreadWaitingThread");
		synchingThreadLabel=Resources.get("VarThreadSynchingThread");	
		pendingInterruptLabel=Resources.get("VarThreadPendingInterrupt");
		interruptedLabel=Resources.get("VarThreadInterrupted");
		// Evaluated once here, so a subclass override of allowExpensiveOperations must not depend
		// on subclass fields, because those are not yet initialized at this point.
		expensiveOperationsAllowed=allowExpensiveOperations();
		hasRefInfo=_debugAPI.hasRefInfoEx();
	}

	public VarContentsHelper(DebugAPIHost ide, BaseDebugAPI api) {
		this(ide, api, true);
	}


	private Callback callback;
	protected DebugAPIHost _ide;
	protected BaseDebugAPI _debugAPI;

	public void setCallBack(Callback cb)
	{
		callback=cb;
	}

	public void finalize() throws Throwable
	{
		ObjectCounter.remove(this);
		super.finalize();
	}


	/** 
	 * Override to return false to skip the expensive thread, process and
	 * lock queries.  True by default.
	 * @return True
	 */
	public boolean allowExpensiveOperations()
	{
		return true;
	}

	private String makeKey(String name)
	{
		return makeKey(name, 0);
	}

	/** Constructs a key for the expandedNames table */
	private String makeKey(String name, int indent)
	{
		// The key is the name, then ">>", then the indent. For example, ("x.y", 2) gives "x.y>>2".
		// saveSettings and restoreSettings persist keys in this form.
		StringBuffer sb = new StringBuffer(name);
		sb.append(">>");
		sb.append(indent);
		return sb.toString();
	}

	/**
	 * Load a string
	 * 
	 * @param line
	 *          ContentLine
	 * @exception IDEError
	 *              thrown if fails to load string
	 */
	private void loadFullString(ContentsLine line) throws IDEError 
	{
		net.rim.d.a.a.n stringType = getStringType(line);
		if(stringType == null) 
		{
			return;
		}
		_debugAPI.getFullStringValue(stringType, line.objectRef);
		String str = line.getFullExpr(this);
		// Records that this line's full string was loaded. addLine checks this key before loading
		// the string again when the line is rebuilt.
		fullStringNames.put(str, str);
	}

	/**
	 * Checks if the line is full string
	 * 
	 * @param line
	 *          ContentLine
	 */
	private boolean hasFullString(ContentsLine line) 
	{
		String str = line.getFullExpr(this);
		if (fullStringNames.get(str) != null)
		{
			return true;
		}
		return false;
	}

	/**
	 * Toggles Array As String option
	 * 
	 * @exception IDEError
	 *              thrown if fails to toggle
	 */
	private void toggleArrayAsString() throws IDEError 
	{
		_ide.getProperties().putBoolProperty("DebugDontDisplayArrayAsString",
				!_ide.getProperties().getBoolProperty("DebugDontDisplayArrayAsString"));
		callback.reload();
	}

	private static DecimalFormat decimalFormat = new DecimalFormat("###,###,###,###");

	/**
	 * Show size of currently selected line.
	 * @exception IDEError thrown if fails for any reason
	 */
	private void showLineSize() throws IDEError
	{
		ContentsLine line = getLine(callback.getSelectedRow());
		if (line == null) {
			return;
		}

		callback.displayLineAttribute(decimalFormat.format(recursiveSize(line)));
	}

	private void loadFullStringAndReload() throws IDEError 
	{
		_debugAPI.mustBePaused();
		ContentsLine selectedLine = getLine( callback.getSelectedRow());
		if(selectedLine == null)
		{
			return;
		}
		loadFullString(selectedLine);
		callback.reload();
	}

	private int recursiveSize(ContentsLine line) throws IDEError 
	{
		return _debugAPI.recursiveObjectSize(line.objectRef);
	}

	/**
	 * Get the result of invoking toString method on the object.
	 * 
	 * @param line
	 *          ContentLine
	 * @return The toString value as a String.
	 * @exception IDEError
	 *              thrown if fails
	 */
	private String invokeToString(ContentsLine line) throws IDEError {
		return _debugAPI.invokeToString(line.objectRef);

	}

	private void toggleDefaultHex() throws IDEError 
	{
		_ide.getProperties().putBoolProperty("DebugDefaultHex", !_ide.getDefaultHex());
		callback.reload();
	}

	private void toggleExpandArrays() throws IDEError
	{
		_ide.getProperties().putBoolProperty("DebugExpandArrays",
				!_ide.getProperties().getBoolProperty("DebugExpandArrays"));
		callback.reload();
	}

	private void toggleShowSuper() throws IDEError 
	{
		_ide.getProperties().putBoolProperty("DebugShowSuper", !_ide.getProperties().getBoolProperty("DebugShowSuper"));
		callback.reload();
	}

	/**
	 * Show the output of invoking toString on the currently selected object instance.
	 */
	private void showToStringSelected() {

		ContentsLine line = getLine( callback.getSelectedRow());
		String toStringValue;
		try
		{
			toStringValue = invokeToString(line);
		}
		catch(IDEError idee)
		{
			toStringValue = idee.toString();
		}
		callback.displayLineAttribute(toStringValue);
	}


	/**
	 * Handle Expressions with super (remove) and continuous array expressions with missing fields
	 *
	 * @param line
	 *            parsed line
	 * @return name
	 */
	public String getName(ContentsLine line)
	{
		if(line == null)
		{
			return "";
		}

		String name = line.parseableExpr;

		// Removes every ".super", so "a.super.f" becomes "a.f".
		for(;;) {
			int dotSuper = name.indexOf(".super");
			if (dotSuper == -1) {
				break;
			}
			name = name.substring(0,dotSuper) + name.substring(dotSuper + 6);
		}

		// Removes each bracketed range holding "..". For example, "a[0..99][5]" becomes "a[5]",
		// giving an expression the evaluator can parse.
		while(true)
		{

			int dotDot=name.indexOf("..");
			if(dotDot==-1)
			{
				return name;
			}

			int rb=name.indexOf(']',dotDot);
			if(rb==-1)
			{
				return name;
			}

			int lb=name.lastIndexOf('[',dotDot);
			if(lb==-1)
			{
				return name;
			}
			name=name.substring(0,lb)+name.substring(rb+1);
		}
	}



	/** Returns the displayed line with the given index 
	 * @param i Line/row number
	 */
	public ContentsLine getLine(int i)
	{
		if(lines==null)
			return null;
		if (i < 0 || i >= lines.size())
		{
			return null;
		}
		return (ContentsLine)(lines.elementAt(i));
	}

	private Vector lines;
	private static final int MAX_LINES = 1000;	
	protected static final String SEPARATOR_STRING= ": ";

	private String runningLabel;
	private String sleepingLabel;
	private String deadlockedLabel;
	private String waitingLabel;
	private String deadLabel;
	private String waitingToEnterLabel;
	private String waitingToEnterObjectLabel;
	private String waitingObjectLabel;
	private String processThreadLabel;
	private String ownsObjectLabel;
	private String ownedByLabel;
	private String waitingThreadLabel;
	private String synchingThreadLabel;
	private String pendingInterruptLabel;
	private String interruptedLabel;



	/**
	 * Get the array type holding the string data: the type itself for byte or char
	 * arrays, or the backing array type of a java.lang.String; null otherwise.
	 * @param line 
	 */
	private n getStringType(ContentsLine line) throws IDEError 
	{
		// Resets both flags on every call, so stale values do not carry over when the type
		// changes.
		net.rim.d.a.a.e type = line.type;
		int ref = line.objectRef;
		line.isString = false;
		line.isStringArray = false;

		if (type instanceof net.rim.d.a.a.n) 
		{		

			net.rim.d.a.a.e baseType =
				_debugAPI.getBaseType((net.rim.d.a.a.n) type);

			//byte or char elements
			if (baseType.t() == 2
					|| baseType.t() == 3) {

				line.isStringArray = true;
				return (net.rim.d.a.a.n) type;
			}
		}
		else if (type instanceof net.rim.d.a.a.k
				&& ((net.rim.d.a.a.k) type).x().equals("java.lang.String"))
		{

			try {
				// A ClassCastException means the String has no array backing, so null is returned
				// and the line is treated as a normal object.
				net.rim.d.a.a.n at =
					(net.rim.d.a.a.n) _debugAPI.getStringType(ref);
				line.isString = true;
				return at;
			} catch (ClassCastException cce) {

			}
		}
		return null;

	}

	/**
     * Gets row count
	 */
	public int getRowCount() 
	{
		return lines == null ? 0 : lines.size();
	}



	public static final int COL_NONE = -1;
	public static final int COL_NAME = 0;
	public static final int COL_VALUE = 1;
	public static final int COL_TYPE = 2;
	public static final int NUM_COLUMNS = 3; 

	/**
	 * @return Column name in a table.
	 * @param col
	 *          Column index.
	 */
	public static String getColumnName(int col) 
	{
		switch (col) {
		case COL_NAME:
			return getVarName();
		case COL_VALUE:
			return Resources.get("VarValue");
		case COL_TYPE:
			return Resources.get("VarType");
		}
		return "";
	}

	/**
	 * @return Character variable name.
	 */
	public static String getVarName()
	{
		return Resources.get("VarName");
	}



	public class IndentedName {
		IndentedName(int indent, String s) {
			text = Util.blanks(indent*4) + s;
		}

		public String toString() {
			return text;
		}

		String text;
	}


	/**
	 * This method will return the cell value for the specified line and column.
	 *
	 * @param line the line of the cell
	 * @param col  column index of the cell
	 * @return an IndentedName for COL_NAME, the value text for COL_VALUE,
	 *         the type (or "") for COL_TYPE
	 */
	public Object getValue(ContentsLine line, int col) 
	{
		switch (col) {
		case COL_NAME:
			return new IndentedName(line.indent, line.text);

		case COL_VALUE:
			if (line.value instanceof DebugValue) {
				return ((DebugValue) (line.value)).toString(_ide
						.getDefaultHex());
			}
			return line.value.toString();

		case COL_TYPE:
			if (line.type == null) {
				return "";
			} else {
				return line.type;
			}
		}
		return "";
	}

	/** Expand a line.  Returns false if no action needed for some reason */
	private boolean expandLine(ContentsLine line)
	{
		String str = line.getFullExpr(this);
		if (expandedNames.get(str) == null) {
			expandedNames.put(str, str);
			return true;
		}
		return false;
	}

	/** Collapse a line.  Returns false if no action needed for some reason */
	private boolean collapseLine(ContentsLine line)
	{
		String str = line.getFullExpr(this);
		if (expandedNames.get(str) != null) {
			expandedNames.remove(str);
			return true;
		}
		return false;
	}

	public void toggleExpansion(ContentsLine line)
	{
		String str =line.getFullExpr(this);
		if(expandedNames.get(str)!=null)
			expandedNames.remove(str);
		else
			expandedNames.put(str,str);
	}

	/**
	 * Set the expansion for certain object name
	 * @param name Object name to expand
	 */
	public void expandName(String name)
	{
		String str =makeKey(name);
		expandedNames.put(str,str);
	}


	/** A pending line of information */
	public static class PendingLine
	{
		int lineType;
		boolean addExtras;	//True if process/thread extra info should be added
		int index;
		int offset;
		int endOffset;
		int ref;
		ContentsLine parent;
		int indent;
		String displayName;
		String savedDisplayName;
		String parseableExpr;
		net.rim.d.a.a.e type;
		Object value;
		String valueText;
		String typeText;
		int size;
		long recentCPU;
		long totalCPU;
		long heapSize;
		long heapHighWater;
		long totalAllocations;

		/** Construct a pending line, with data to be set later */
		public PendingLine (int lineType, boolean addExtras, int index, int offset, int endOffset, int ref,
				ContentsLine parent, int indent, String displayName, String parseableExpr,
				net.rim.d.a.a.e type, Object value) 
		{
			init(lineType, addExtras, index, offset, endOffset, ref, parent, indent, displayName, parseableExpr,
					type, value, -1, -1, 0, 0, 0);
		}

		/** Construct a pending line with CPU and heap statistics */
		PendingLine (int lineType, boolean addExtras, int index, int offset, int endOffset, int ref,
				ContentsLine parent, int indent, String displayName, String parseableExpr,
				net.rim.d.a.a.e type, Object value, 
				long recentCPU, long totalCPU, long heapSize, long heapHighWater, long totalAllocations)
		{
			init(lineType, addExtras, index, offset, endOffset, ref, parent, indent, displayName, parseableExpr,
					type, value, recentCPU, totalCPU, heapSize, heapHighWater, totalAllocations);
		}

		private void init(int lineType, boolean addExtras, int index, int offset, int endOffset, int ref,
				ContentsLine parent, int indent, String displayName, String parseableExpr,
				net.rim.d.a.a.e type, Object value, 
				long recentCPU, long totalCPU, long heapSize, long heapHighWater, long totalAllocations)
		{
			this.lineType = lineType;
			this.addExtras = addExtras;
			this.index = index;
			this.offset = offset;
			this.endOffset = endOffset;
			this.ref = ref;
			this.parent = parent;
			this.indent = indent;
			this.displayName = displayName;
			this.parseableExpr = parseableExpr;
			this.type = type;
			this.value = value;
			// size is computed lazily by getSize. -1 means not yet computed.
			this.size = -1;
			this.recentCPU = recentCPU;
			this.totalCPU = totalCPU;
			this.heapSize = heapSize;
			this.heapHighWater = heapHighWater;
			this.totalAllocations = totalAllocations;
		}

		/** Add this as a normal line to VarContentsHelper's contents */
		void addTo(VarContentsHelper vc) throws IDEError
		{
			vc.addLine(lineType, addExtras, true, index, offset, endOffset, ref, parent,
					indent, displayName, parseableExpr, type, value);
		}

		/** Save the display name so it can be restored after sorting */
		void backupDisplayName()
		{
			savedDisplayName = displayName;
		}

		/** Undo backupDisplayName */
		void restoreDisplayName()
		{
			displayName = savedDisplayName;
		}

		String getDisplayName()
		{
			return displayName;
		}

		String getValueText()
		{
			if (valueText == null) {
				if (value instanceof DebugValue) {
					valueText = ((DebugValue) value).toString(false);
				} else {
					valueText = value.toString();
				}
			}
			return valueText;
		}

		String getTypeText()
		{
			if (typeText == null) {
				typeText = (type == null ? "" : type.toString());
			}
			return typeText;
		}

		/** Returns the recent CPU, for thread size-related lines */
		long getRecentCPU()
		{
			return recentCPU;
		}

		/** Returns the total CPU, for thread size-related lines */
		long getTotalCPU()
		{
			return totalCPU;
		}

		/** Returns the heap size, for thread size-related lines */
		long getHeapSize()
		{
			return heapSize;
		}

		/** Returns the heap high water, for thread size-related lines */
		long getHeapHighWater()
		{
			return heapHighWater;
		}
		/** Returns the total allocations, for thread size-related lines */
		long getTotalAllocations()
		{
			return totalAllocations;
		}

		/** Get object size */
		int getSize(VarContentsHelper vc)
		{
			// Computed once and cached. A size of -1 from getSizeForType would be computed again
			// on every call.
			if (size == -1) {
				size = vc.getSizeForType(type, value);
			}
			return size;
		}

		void setDisplayName(String name)
		{
			displayName = name;
		}

		boolean isAddExtras()
		{
			return addExtras;
		}

		int getRef()
		{
			return ref;
		}

		public String toString()
		{
			return getDisplayName();
		}
	}

	/**
	 * Create a pending line for the specified information.
	 * @param addExtras True if process/thread extra info should be added
	 * @param indent Indent level
	 * @param index Index of this variable
	 * @param displayName Displayed text for the variable
	 * @param ref Reference number
	 * @param parent Parent line
	 */
	PendingLine pendingRefExpression(boolean addExtras, int indent, int index, 
			String displayName, int ref, ContentsLine parent)
	throws IDEError
	{
		return pendingRefExpression(addExtras, indent, index, displayName, ref, parent,
				-1, -1, 0, 0, 0);
	}

	/**
	 * Create a pending line for the specified information.
	 * @param addExtras True if process/thread extra info should be added
	 * @param indent Indent level
	 * @param index Index of this variable
	 * @param displayName Displayed text for the variable
	 * @param ref Reference number
	 * @param parent Parent line
	 */
	PendingLine pendingRefExpression(boolean addExtras, int indent, int index, String displayName,
			int ref, ContentsLine parent,
			long recentCPU, long totalCPU, long heapSize, long heapHighWater, long totalAllocations)
	throws IDEError
	{
		net.rim.d.a.a.e type = _debugAPI.getObjectType(ref);
		// The expression is the hex form of the ref, so expansion state for such rows follows the
		// object, not a variable name.
		return new PendingLine(ContentsLine.KIND_PENDING_REF, addExtras, index, 0, 0, ref, parent,
				indent, displayName,
				Util.hexRef(ref),
				type, new DebugValue(_ide, type, ref),
				recentCPU, totalCPU, heapSize, heapHighWater, totalAllocations);
	}

	private void addPendingRefLine(boolean addExtras, int indent, int index, String displayName,
			int ref, ContentsLine parent)
	throws IDEError
	{
		pendingRefExpression(addExtras, indent, index, displayName,
				ref, parent).addTo(this); 
	}    

	private void addOwnerWaiterSyncLines(int ref, int indent, int index, ContentsLine line) 
	throws IDEError
	{
		if(!expensiveOperationsAllowed) {
			return;
		}

		int owner;
		BaseDebugAPI debugAPI = _debugAPI;
		if((owner = debugAPI.getObjectOwner(ref)) != 0) {
			addPendingRefLine(false, indent + 1, index,
					Util.subst(ownedByLabel, Util.hexRef(owner)), owner, line);
		}

		// The object's owner, its waiting threads and its syncing threads each become a child row.
		int[] waiters = debugAPI.getObjectWaiters(ref);
		for(int i = 0; i < waiters.length; i++) {
			addPendingRefLine(false, indent + 1, index,
					Util.subst(waitingThreadLabel,
							Util.hexRef(waiters[i])), waiters[i], line);
		}
		int[] synchers = debugAPI.getObjectSynchers(ref);
		for(int i = 0; i < synchers.length; i++) {
			addPendingRefLine(false, indent + 1, index,
					Util.subst(synchingThreadLabel,
							Util.hexRef(synchers[i])), synchers[i], line);
		}

	}

	/** True if recursive object sizes should be shown.  False by default. */
	public boolean getShowRecursiveSizes()
	{
		return false;
	}

	/** Return a size for this object */
	private int getSizeForType(net.rim.d.a.a.e type, Object value)
	{
		// For r types the size comes from u(). A null reference counts as 4. Any error gives 0, so
		// a failed size query never breaks sorting.
		if (type instanceof r)
		{
			return ((r) type).u();            
		}
		else if (value != null && value instanceof DebugValue)
		{            
			try{
				int ref=((DebugValue) value).getRef();
				if(ref==0)
					return 4; 
				if (getShowRecursiveSizes())
				{                  
					return _debugAPI.recursiveObjectSize(ref);
				}
				else
				{
					return _debugAPI.getObjectSize(ref);                 	
				}
			}
			catch(IDEError idee)
			{
				return 0;
			}           

		}

		return 0;
	}

	public int getSort(int column)
	{
		if(sortable==false){
			return 0;
		}
		if(sortBy != column) {
			return 0;
		}
		return (sortDescending? -1: 1);
	}

	public void sortRows(int column) throws IDEError
	{
		if (sortable == false) {
			return;
		}
		// Clicking the sort column again reverses the order. Choosing another column sorts it
		// ascending.
		if(sortBy == column) {
			//Just change order
			sortDescending = ! sortDescending;
		} else {
			sortBy = column;
			sortDescending = false;
		}
		callback.columnHeadersChanged();
		callback.reload();
	}

	public boolean isSortable()
	{
		return sortable;
	}

	void setSortBy(int sortBy)
	{
		this.sortBy = sortBy;
	}

	int getSortBy()
	{
		return sortBy;
	}

	boolean isSortDescending()
	{
		return sortDescending;
	}

	void setSortDescending(boolean descending)
	{
		sortDescending = descending;
	}

	/** Sort a vector of pending lines as appropriate */
	protected void addPendingLines(Vector v) throws IDEError 
	{
		int i;
		int count;

		if(sortable)
		{
			//Insert extra info
			switch (sortBy) {
			case COL_NAME:
				// Name sorting uses the full display text, including process and thread status.
				// The plain name is restored afterwards, because addLine computes that text again.
				for (i = v.size() - 1; i >= 0; i--) {
					PendingLine pl = (PendingLine) v.elementAt(i);
					pl.backupDisplayName();
					LineDisplay dl = new LineDisplay(pl.getDisplayName());
					dl.computeRefBits(pl.isAddExtras(), pl.getRef());
					pl.setDisplayName(dl.getDisplayText());
				}
				Util.vectorSort(v, new Comparator() {
					public int compare(Object obj1, Object obj2) {
						return ((PendingLine) obj1).getDisplayName().compareToIgnoreCase(
								((PendingLine) obj2).getDisplayName());
					}
				});
				//Undo extra info
				for (i = v.size() - 1; i >= 0; i--) {
					PendingLine pl = (PendingLine) v.elementAt(i);
					pl.restoreDisplayName();
				}
				break;
			case COL_VALUE:
				Util.vectorSort(v, new Comparator() {
					public int compare(Object obj1, Object obj2) {
						return ((PendingLine) obj1).getValueText().compareToIgnoreCase(
								((PendingLine) obj2).getValueText());
					}
				});
				break;
			case COL_TYPE:
				Util.vectorSort(v, new Comparator() {
					public int compare(Object obj1, Object obj2) {
						return ((PendingLine) obj1).getTypeText().compareToIgnoreCase(
								((PendingLine) obj2).getTypeText());
					}
				});
				break;
			default:

			}
		}

		// Descending order adds the ascending list backwards, so no comparator is reversed.
		if (sortDescending&&sortable) {
			for (i = v.size() - 1; i >= 0; i--) {
				((PendingLine) v.elementAt(i)).addTo(this);
			}
		} else {
			for(i = 0, count = v.size(); i < count; ++i) {
				((PendingLine) v.elementAt(i)).addTo(this);
			}
		}
	}

	/** Check if this has any real owner/waiter/sync info */
	private boolean hasOwnerWaiterSync(int ref) throws IDEError
	{
		if (!expensiveOperationsAllowed) {
			return false;	//can't afford the calls
		}

		BaseDebugAPI debugAPI = _debugAPI;
		if(debugAPI.getObjectOwner(ref) != 0) {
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

	/** Return a ref to hilite, if any.  Return 0 if there is none */
	int getHiliteRef()
	{
		return 0;
	}
	/**
	 * Appends one display row and, when the key of this line is in expandedNames, recursively
	 * appends its children right after it. The row is added to lines before any child, so rows
	 * come out in depth-first order and a parent always sits above its children.
	 */
	protected void addLine(int lineType, boolean addExtras, boolean showSize, int index, int offset, int endOffset, int ref,
			ContentsLine parent,
			int indent,
			String expr,
			String parseableExpr,
			net.rim.d.a.a.e type,
			Object value)
	throws IDEError
	{


		String originalName = parseableExpr;
		BaseDebugAPI debugAPI = _debugAPI;
		ContentsLine line = new ContentsLine();
		line.index = index;
		line.indent = indent; 
		// The line is added before anything that can return or throw, so an early return still
		// leaves a row; the finally block fills in its text, size and CPU and heap figures on
		// every path.
		lines.addElement(line);
		line.kind = lineType;
		line.offset = offset;
		line.endOffset = endOffset;
		line.ownerRef = ref;
		LineDisplay dl=new LineDisplay(expr);
		dl.setIndent(indent);
		line.parseableExpr = parseableExpr;
		line.value = value;
		line.parent = parent;
		if (parent != null)
		{
			parent.addChild(line);
		}
		line.expandState = ContentsLine.EXPAND_NONE;
		line.type = type;
		line.isTruncated = false;

		//Compute whether the value has changed
		Object oldValue = previousValues.get(parseableExpr);
		// While a hilite ref is set, the change check is skipped, and current is set further below
		// only for the line whose object is that ref.
		if(getHiliteRef() != 0) {
			//Hilite lines are marked further below
		} else if (oldValue == unchangedMarker) {
			line.current = true;
		} else if (oldValue == null) {
			// An expression with no earlier value counts as changed only right after a step inside
			// the same method. It is then marked so later refreshes in the same generation keep it
			// highlighted.
			line.current = hasStepped;
			if(hasStepped) {
				previousValues.put(parseableExpr, unchangedMarker);
			}
		} else {
			// Values are compared by their toString text, so a different object with the same text
			// does not count as a change.
			line.current = ! oldValue.toString().equals(value.toString());
		}
		// currentValues becomes previousValues the next time startUpdateContents sees a new run
		// generation.
		currentValues.put(parseableExpr, value);
		// A size of -1 means the size column stays blank for this row.
		dl.setSize(showSize?getSizeForType(type,value):-1);


		try{

			if (value instanceof DebugValue)
			{
				ref = ((DebugValue)value).getRef();
			}    
			// Rows typed as r get no children.
			if (type instanceof r)
			{
				return;
			}  
			// A null reference has nothing to expand.
			if(ref == 0) 
			{
				return;
			}

			// A pseudo "super" row keeps the superclass type it was given. Any other row takes the
			// runtime type of the object, so fields of the real subclass are shown.
			line.isSuper = expr.equals("super");
			if (! line.isSuper)
			{
				type = debugAPI.getObjectType(ref);
			}
			line.type = type;


			line.objectRef = ref;

			// This also sets line.isString and line.isStringArray, which decide below how the
			// value text is built. For strings and byte or char arrays, type becomes the backing
			// array type, so they take the array path.
			net.rim.d.a.a.e stringtype = getStringType(line);
			if (stringtype != null)
			{
				type = stringtype;
			}

			if (getHiliteRef() != 0)
			{
				if(debugAPI.sameRef(line.objectRef, getHiliteRef()))
				{
					line.current = true;
				}
			}  
			if((type instanceof net.rim.d.a.a.k )) //Field is of classType
			{
				int threadStatus = 0;

				// Bit 0x100 marks a thread and 0x200 marks a process. With expensive operations
				// turned off, both stay clear.
				int refBits = dl.computeRefBits(addExtras, ref);

				if((refBits & 0x100) != 0) {
					threadStatus = debugAPI.getThreadStatus(ref);
					line.isThread = true;
				}
				if((refBits & 0x200) != 0) {
					line.isProcess = true;
				}



				net.rim.d.a.a.k ct = (net.rim.d.a.a.k) type;
				boolean hasFields;
				// Without showSuper, every class except java.lang.Object has at least the "super"
				// pseudo field, so it counts as expandable without looking at its fields.
				if (! showSuper) {
					hasFields = !ct.x().equals("java.lang.Object");
				} else if(expensiveOperationsAllowed) {
					net.rim.d.a.a.k svper = ct;
					// With showSuper, fields of all superclasses are listed inline, so the line is
					// expandable if any class in the chain declares a field.
					for(;;) {
						if (svper.G() != 0) {
							hasFields = true;
							break;
						}
						svper = debugAPI.getSuperClass(svper);
						if (svper == null) {
							hasFields = false;
							break;
						}
					}
				} else {
					// Without the expensive calls, the chain is not walked and the line is assumed
					// to have fields.
					hasFields = true;
				}

				// Nothing to show under this line, so it gets no expand toggle.
				if (! hasFields && ! hasOwnerWaiterSync(ref)) {
					line.expandState = ContentsLine.EXPAND_NONE;
					return;
				}

				//Not required to be expanded right now?
				String str = line.getFullExpr(this);
				// Expansion state is keyed by parseableExpr plus indent (see makeKey), so the same
				// expression at another depth is expanded on its own.
				if(expandedNames.get(str) == null) {
					line.expandState = ContentsLine.EXPAND_COLLAPSED;
					return;
				}
				line.expandState = ContentsLine.EXPAND_EXPANDED;

				String status = null;
				// The "super" pseudo row would repeat the thread, process and lock rows of its own
				// object, so it skips them.
				if (! line.isSuper) {
					switch(threadStatus) {
					case 146: //waiting
						status = waitingObjectLabel;
						break;

					case 148: //waiting to enter
						status = waitingToEnterObjectLabel;
						break;
					default:
					}
					if (status != null) {
						int lock = debugAPI.getThreadStatusInfo(ref);
						addPendingRefLine(false, indent + 1, index,
								Util.subst(status, Util.hexRef(lock)), lock, line);
					}

					if (threadStatus != 0) {
						// nextLock is called with the last lock returned, starting from 0, and
						// returns 0 after the last lock.
						for(int ref_of = 0; ;) {
							ref_of = debugAPI.nextLock(ref, ref_of);
							if (ref_of == 0) {
								break;
							}
							addPendingRefLine(false, indent + 1, index,
									Util.subst(ownsObjectLabel, Util.hexRef(ref_of)), ref_of, line);
						}
					} else if ((refBits & 0x200) != 0) {//is a process
						int pid = debugAPI.getProcessId(ref);
						int[] threads = debugAPI.getThreads();
						for (int pos = 0; pos < threads.length; pos++) {
							int thread = threads[pos];
							// Lists every thread whose process id matches this process. This means
							// one query per thread the debugger knows of.
							if (debugAPI.getProcess(thread) == pid) {
								LineDisplay tdl = new LineDisplay(Util.hexRef(thread));
								tdl.computeRefBits(true, thread);

								addPendingRefLine(false, indent + 1, index,
										Util.subst(processThreadLabel, tdl.getDisplayText()), thread, line);
							}    
						}
					}


					addOwnerWaiterSyncLines(ref, indent, index, line);
				}

				Vector v = new Vector();
				addFieldLines(v, ref, ct, index, parseableExpr, indent, line);

				// Field rows are sorted before they are added, so fields show in sorted order, not
				// declaration order. addFieldLines puts them in a vector only for this purpose.
				Util.stringSort(v);
				for (int pos = 0; pos < v.size(); pos++) {
					((PendingLine) v.elementAt(pos)).addTo(this);
				}

				return;
			}

			if (!(type instanceof net.rim.d.a.a.n)) 
			{
				return;
			}


			int start;
			int len;

			net.rim.d.a.a.n at = (net.rim.d.a.a.n) type;

			//Add array lines, either subranges or individual lines
			if (lineType == ContentsLine.KIND_ARRAY_RANGE) {
				// A range row shows elements offset to endOffset inclusive. For example, offset
				// 100 and endOffset 199 give len 100.
				start = offset;
				len = endOffset - offset + 1;
			} else {
				start = 0;
				// A whole array is shown as one range covering indices 0 to length-1.
				len = at.u();
				offset = 0;
				endOffset = len - 1;
			}

			//Full string already loaded?
			if (fullStringNames.get(line.getFullExpr(this)) != null) {
				// The string was loaded in full before, so it is loaded again here.
				debugAPI.getFullStringValue(type, ref);

			}
			line.value = Util.hexRef(ref);
			String str = null;
			// The value text is always the hex ref, plus a quoted or unquoted text form for
			// strings and byte or char arrays.
			if(line.isString || line.isStringArray) {
				if (expensiveOperationsAllowed || showWholeStrings) {
					// An array shown as an array, not as a string, is left unquoted and is not
					// escaped by arrayToString.
					if(!line.isString && ! displayArrayAsString) {
						str = debugAPI.arrayToString(type, ref, offset, len, false);
						if(str != null) {
							line.value = line.value + " " + str;
						}
					} else { //Normal path
						str = debugAPI.arrayToString(type, ref, offset, len, true);
						if(str != null) {
							line.value = line.value + " \"" + str + "\"";
						}
					}
				} else if ((str = debugAPI.getCheapStringValue(ref)) != null
				    && str.length() > offset) {
                    //Show just the first few characters of the string, and "..."
					str = str.substring(offset);
					// The cached text is shorter than the requested range, so it is marked
					// truncated and the menu offers "show more".
					if (str.length() < len) {
						line.isTruncated = true;
					} else {
						str = str.substring(0, len);
					}
					//escape the characters of strings, or of arrays shown as strings

					if(line.isString || displayArrayAsString)
					{
						StringBuffer sb = new StringBuffer();
						for (int pos = 0; pos < str.length(); pos++) {
							char c = str.charAt(pos);
							Util.escapeChar(c, sb);
						}
						str = sb.toString();
					}
					if(line.isTruncated) {
						str = str + " ...";
					}
					line.value = line.value + " \"" + str + "\" ";

				}
			}
			int count;
			// An empty array with no owner, waiter or syncher rows has nothing to expand.
			if (len == 0 && ! hasOwnerWaiterSync(ref)) {
				line.expandState = ContentsLine.EXPAND_NONE;
				return;
			}

			str = line.getFullExpr(this) ;
			if (expandedNames.get(str) == null) {
				line.expandState = ContentsLine.EXPAND_COLLAPSED;
				return;
			}

			addOwnerWaiterSyncLines(ref, indent, index, line);
			line.expandState = ContentsLine.EXPAND_EXPANDED;
			net.rim.d.a.a.e elementType;

			//get element type
			if (at.K() == 1) {
				elementType = debugAPI.getBaseType(at);
			} else {
				elementType = BaseDebugAPI.arrayElementType(at);
			}
			// Arrays of at most 20 elements, or any array when expandArrays is on, list every
			// element. Larger arrays are split into ranges by powers of ten.
			if (len <= 20 || expandArrays) {
				for (int pos = start; pos < start + len; pos++) {
					str = "[" + pos + "]";
					expr = str;
					parseableExpr = str;
					// The child key joins the parent expression with the index, for example "a" +
					// "[3]" gives "a[3]".
					str = originalName + str;
					DebugValue v = debugAPI.getArrayElement(ref, pos);
					if (at.K() == 1) {
						v.setType(elementType);
					}

					addLine(ContentsLine.KIND_ARRAY_ELEMENT, true, true, index, pos, 0, ref, line, indent + 1,
							expr, str, elementType, v);
				}
			} else {
				int mag;
				// mag becomes the largest power of ten with mag*10 >= len. For len 250, mag is
				// 100, which gives ranges [0..99], [100..199], [200..249].
				for(mag = 1; mag * 10 < len; mag *= 10) {
				}
				count = (len / mag) + 1;
				// If that gives only one or two buckets, the next smaller power is used. For len
				// 150, mag 100 would give 2 buckets, so mag 10 gives 15 ranges of 10.
				if (count <= 2) {
					mag /= 10;
					count = (len / mag) + 1;
				}
				for (int pos = start; pos < start + len; pos += mag) {
					int floor = pos;
					int ceiling = pos+mag-1;
					// The last range is cut off at the final element.
					if (ceiling > start + len - 1) {
						ceiling = start + len - 1;
					}
					str = "[" + floor + ".." + ceiling + "]";
					expr = str;
					parseableExpr = str;
					str = originalName + str;

					// Range rows reuse the array's own type and value. Expanding one runs this
					// same method again with lineType KIND_ARRAY_RANGE.
					addLine(ContentsLine.KIND_ARRAY_RANGE, false, false, index, floor, ceiling, line.ownerRef,
							line, indent + 1, expr, str, line.type, value);

				}
			}

		} finally
		{
			// These are copied in finally, so rows that return early or throw still get their
			// display text and statistics.
			line.text = dl.getDisplayText();
			line.size = dl.getSize();
			line.totalCPU = dl.getTotalCPU();
			line.recentCPU = dl.getRecentCPU();
			line.heapSize = dl.getHeapSize();
			line.heapHighWater = dl.getHeapHighWater();
			line.totalAllocations = dl.getTotalAllocations();

		}		
	}

	/**
	 * Starts to update contents. Reads the display preferences and, when the
	 * run generation has changed, rolls the current values over to the previous
	 * ones and checks whether the where method is still the same.
	 */
	protected void startUpdateContents()
	{

		lines=new Vector();
		expandArrays = _ide.getProperties().getBoolProperty("DebugExpandArrays");
		showSuper = _ide.getProperties().getBoolProperty("DebugShowSuper"); 
		showWholeStrings = _ide.getProperties().getBoolProperty("DebugShowWholeStrings");
		displayArrayAsString=!_ide.getProperties().getBoolProperty("DebugDontDisplayArrayAsString");
		BaseDebugAPI debugAPI=_debugAPI;
		// Values roll over only when the target has run since the last update. Refreshing without
		// running keeps the old comparison and does not count as a step.
		if(runGeneration!=debugAPI.getRunGeneration())
		{
			runGeneration=debugAPI.getRunGeneration();
			previousValues=currentValues;
			currentValues=new Hashtable();

			j method=debugAPI.getWhereMethod();
			String methodKey=null;
			if(method==null)
			{
				lastMethodKey=null;
			}
			else
			{
				methodKey=method.toString()+method.q();
			}
			// A step counts only if the target stops again in the same method, and a null method
			// never counts. Changes are not highlighted on the first stop in a new method.
			hasStepped=true;
			if(lastMethodKey==null || !methodKey.equals(lastMethodKey))
				{
					hasStepped=false;
					lastMethodKey=methodKey;
				}
		}
		else
		{
			hasStepped=false;
		}
	}

	public void updateContents() throws IDEError
	{
		startUpdateContents();
		endUpdateContents();
	}

	/**
	 * End update contents
	 */
	protected void endUpdateContents()
	{

		autoSizeColumnName=false;

	}

	/** Returns  true when the contents have updated and stepped to a line */
	protected boolean hasStepped()
	{
		return hasStepped;
	}

	/**
	 * Save expansion settings
	 * @param prefix prefix
	 */
	public void saveSettings(String prefix)
	{
		Vector v = new Vector();
		Enumeration e = expandedNames.keys();
		while(e.hasMoreElements())
		{
			v.addElement(e.nextElement());
		}
		_ide.getProperties().putStringVectorProperty(prefix+"Expansions",v);   
	}

	/**
	 * Restore expansion settings
	 * @param prefix
	 */
	public void restoreSettings(String prefix)
	{
		Vector v = _ide.getProperties().getStringVectorProperty(prefix+"Expansions");
		for(int i = 0; i < v.size(); i++)
		{
			expandedNames.put(v.elementAt(i),v.elementAt(i));
		}   

	}

	/**
	 * Set whether this wants to do auto-sizing of column 0
	 * @param ascn True to enable auto-sizing
	 */
	public void setAutoSizeColumnName(boolean ascn)
	{
		autoSizeColumnName = ascn;
	}

	/** Returns true if this wants to do auto-sizing of column 0 */
	public boolean getAutoSizeColumnName()
	{
		return autoSizeColumnName;
	}





	public void getMenuParms(int row, ContentsLine line, Hashtable menuParms, Hashtable alternateMenuItems) 
	throws IDEError 
	{
		String tempName = line == null ? "" : getName(line);
		menuParms.put("PopupVarWatch", tempName);
		menuParms.put("PopupVarBreakWrite", "");
		// This line reads line.parent without checking line first, so a null line throws here. The
		// later null checks never help.
		ContentsLine parent = line.parent;
		// Break-on-write needs a concrete field or element slot with an owning object, so range
		// rows and roots are excluded. This matches breakOnWrite.
		if (parent != null
		    && line.kind != ContentsLine.KIND_ARRAY_RANGE
			&& line.ownerRef != 0 
			&& (parent.type instanceof net.rim.d.a.a.k 
			|| parent.type instanceof net.rim.d.a.a.n)
		)
		{
			menuParms.put("PopupVarBreakWrite", tempName);
		}

		boolean toFile = false;
		if(line != null)
		{
			if(line.type instanceof net.rim.d.a.a.n)
			{
				toFile = true;
			}
			else if(line.type instanceof net.rim.d.a.a.k)
			{
				if(((net.rim.d.a.a.k)line.type).x().equals("java.lang.String"))
				{
					toFile = true;
				}
			}
		}
		if(toFile)
		{
			menuParms.put("PopupVarSaveArrayAsFile", Util.hexRef(line.objectRef));
		}
		else
		{
			menuParms.put("PopupVarSaveArrayAsFile", "");
		}
		if(line != null && line.type instanceof net.rim.d.a.a.k)
		{
			menuParms.put("PopupVarShowSource", ((net.rim.d.a.a.k)line.type).x());
		}
		else
		{
			menuParms.put("PopupVarShowSource", "");
		}
		if (line != null && line.expandState == ContentsLine.EXPAND_COLLAPSED)
		{
			menuParms.put("PopupVarExpand", tempName);
		}
		else
		{
			menuParms.put("PopupVarExpand", "");
		}
		if (line != null && line.expandState == ContentsLine.EXPAND_EXPANDED)
		{
			menuParms.put("PopupVarCollapse", tempName);
		}
		else
		{
			menuParms.put("PopupVarCollapse", "");
		}
		// With expensive operations on, the string menu item toggles array-as-string. Without
		// them, it loads more of the string for the selected line.
		if(allowExpensiveOperations())
		{
			//now reverse the value
			_ide.getProperties().putBoolProperty("PopupVarDisplayArraysAsStringCheck",!_ide.getProperties().getBoolProperty("DebugDontDisplayArrayAsString"));

			alternateMenuItems.put("PopupVarShowAsString", "PopupVarDisplayArraysAsString");
			menuParms.put("PopupVarShowAsString", "");
		}
		else
		{
			try
			{
				net.rim.d.a.a.e stringType = getStringType(line);
				if (hasFullString(line)) {
					menuParms.put("PopupVarShowAsString", "");
				} else if (line.isTruncated) {
					alternateMenuItems.put("PopupVarShowAsString", "PopupVarShowMoreString");
					menuParms.put("PopupVarShowAsString", tempName);
				} else if (stringType == null) {
					menuParms.put("PopupVarShowAsString", "");

				} else {
					menuParms.put("PopupVarShowAsString", tempName);
				}
			}
			catch (IDEError idee)
			{
				menuParms.put("PopupVarShowAsString", "");
			}
		}

		_ide.getProperties().putBoolProperty("PopupVarHexCheck", _ide.getDefaultHex());
		_ide.getProperties().putBoolProperty("PopupVarExpandArraysCheck",_ide.getProperties().getBoolProperty("DebugExpandArrays"));
		_ide.getProperties().putBoolProperty("PopupVarShowSuperCheck", _ide.getProperties().getBoolProperty("DebugShowSuper"));
		menuParms.put("PopupVarShowSize", new Boolean(line.objectRef != 0));
		menuParms.put("PopupVarShowToString", new Boolean(line.objectRef != 0));
		menuParms.put("PopupVarMakeThreadCurrent", new Boolean(line.isThread));

		//By default, say no
		menuParms.put("PopupVarShowAllocationSource", "");
		//See if it's okay
		try {
			if(showAllocationSource(false))
			{
				menuParms.put("PopupVarShowAllocationSource", line == null ? "" : getName(line));
			}
		} catch (IDEError idee) 
		{
			//remain with the safe default
		}
	}

	private void makeThreadCurrentAction() throws IDEError
	{
		makeThreadCurrent(getLine(callback.getSelectedRow()));
	}

	/** Make the given line's thread the "current" thread */
	public void makeThreadCurrent(ContentsLine line) throws IDEError
	{
		if (line == null) {
			return;
		}
		_debugAPI.mustBePaused();
		if (!line.isThread) {
			return;
		}
		_debugAPI.setThread(line.objectRef);

		callback.updateAllDebugWindows();
	}

	/** Can throw an IDEError if the source is not immediately available */
	private void showAllocationSource() throws IDEError
	{
		showAllocationSource(true);
	}

	/**
	 * @param show do actual show?  (Or just say whether this thing is clickable.)
	 * @return true if the 'show' is allowable (even if, at the moment, we can't
	 * show it)
	 */
	private boolean showAllocationSource(boolean show) throws IDEError
	{
		BaseDebugAPI api = _debugAPI;
		ContentsLine line = getLine(callback.getSelectedRow());
		if(line == null)
		{
			return false;
		}

		// Refs that are zero or negative have no allocation site.
		if (line.objectRef <= 0) {
			return false;
		}
		DebugAddress where = api.getRefWhereAlloc(line.objectRef);
		// The item stays enabled when the site is unknown. Only an actual show reports the error.
		if (where.isNull()) {
			if (show) {
				Util.throwError("ErrorNoAllocPersistent");
			}
			return true;
		}
		j method = api.getDebugMethod(where);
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

	private boolean expandSelected() throws IDEError
	{
		_debugAPI.mustBePaused();
		ContentsLine line = getLine(callback.getSelectedRow());
		if(line == null)
		{
			return false;
		}
		if (expandLine(line)) {
			callback.reload();
			return true;
		}
		return false;
	}

	private boolean collapseSelected() throws IDEError
	{
		_debugAPI.mustBePaused();
		ContentsLine selectedLine = getLine(callback.getSelectedRow());
		if (selectedLine == null) {
			return true;
		}
		if (collapseLine(selectedLine)) {
			callback.reload();
			return true;
		}
		return false;
	}

	/**
	 * Show the source of the selected line's class
	 * @exception IDEError
	 *              thrown if fails to show the code
	 */
	private void showSelectedCode() throws IDEError 
	{
		_debugAPI.mustBePaused();
		ContentsLine line = getLine(callback.getSelectedRow());
		if(line == null) {
			return;
		}
		DebugAddress addr;
		j method;
		if(!(line.type instanceof net.rim.d.a.a.k)) {
			return;
		}
		if((addr = _debugAPI.startAddress((net.rim.d.a.a.k)line.type)) == null 
				|| (method = _debugAPI.getDebugMethod(addr)) == null) {
			return;
		}

		showCode(method, addr);
	}

	private void addWatchSelected() throws IDEError 
	{
		_debugAPI.mustBePaused();
		ContentsLine line = getLine(callback.getSelectedRow());
		if(line == null) 
		{
			return;
		}

		callback.addWatchExpression(getName(line));
	}

	private void saveArrayAsFile() throws IDEError 
	{
		ContentsLine line = getLine(callback.getSelectedRow());
		if(line == null) {
			return;
		}
		PrintStream out;
		File f = callback.promptAndCreateFile("*.txt", Resources.get("TitleSaveAs"));
		if (f == null) {
			return;
		}

		try 
		{
			out = new PrintStream(new FileOutputStream(f));
		} catch (FileNotFoundException fnfe)
		{
			return;
		}
		int ref = line.objectRef;
		if (line.type instanceof net.rim.d.a.a.n) 
		{
			net.rim.d.a.a.n at = (net.rim.d.a.a.n) line.type;
			int total = at.u();

			for (int pos = 0; pos < total; pos++) {
				DebugValue v = _debugAPI.getArrayElement(ref, pos);
				out.println(v.toString());
			}
		} 
		else 
		{
			net.rim.d.a.a.n at = (net.rim.d.a.a.n) _debugAPI.getStringType(ref);
			int total = at.u();

			// Characters are read in chunks until total reaches 0 or a read returns null. Each
			// character goes on its own line.
			for (int pos = 0; total != 0;) 
			{
				char[] ca =
					_debugAPI.getCharArrayElements(ref, pos, total);
				if (ca == null) 
				{
					break;
				}
				int count = ca.length;
				total -= count;
				pos += count;
				for (int pos2 = 0; pos2 < count; pos2++) 
				{					
					    out.println(DebugValue.toCharString(ca[pos2], _ide.getDefaultHex()));
				}
			}

		}

		out.flush();
		out.close();

	}

	/**
	 * Pop-up menu item keys, looked up in Resources.  Empty strings are separators.
	 */
	private String[] menuKeys = new String[] {
			"PopupVarExpand",
			"PopupVarCollapse",

			"",

			"PopupVarShowSource",
			"PopupVarShowAllocationSource",
			"PopupVarWatch",

			"",

			"PopupVarSaveArrayAsFile",
			"PopupVarHex",
			"PopupVarExpandArrays",
			"PopupVarShowSuper",

			"",

			"PopupVarShowSize",
			"PopupVarShowAsString",
			"PopupVarShowToString",

			"",

			"PopupVarMakeThreadCurrent"
	};

	/** The actions that correspond to the above */
	private Action[] menuActions = new Action[] {
			new Action() {
				public void perform() throws IDEError {
					expandSelected();
				}
			},

			new Action() {
				public void perform() throws IDEError {
					collapseSelected();
				}
			},

			null,

			new Action() {
				public void perform() throws IDEError {
					showSelectedCode();
				}
			},

			new Action() {
				public void perform() throws IDEError {
					showAllocationSource();
				}
			},

			new Action() {
				public void perform() throws IDEError {
					addWatchSelected();
				}
			},

			null,

			new Action() {
				public void perform() throws IDEError {
					saveArrayAsFile();
				}
			},

			new Action() {
				public void perform() throws IDEError {
					toggleDefaultHex();
				}
			},

			new Action() {
				public void perform() throws IDEError {
					toggleExpandArrays();
				}
			},

			new Action() {
				public void perform() throws IDEError {
					toggleShowSuper();
				}
			},

			null,

			new Action() {
				public void perform() throws IDEError {
					showLineSize();
				}
			},

			new Action() {
				public void perform() throws IDEError {
					loadFullStringAndReload();
				}
			},

			new Action() {
				public void perform() throws IDEError {
					showToStringSelected();
				}
			},

			null,

			new Action() {
				public void perform() throws IDEError {
					makeThreadCurrentAction();
				}
			}
	};

	/** Type of thread for getThreadLineType() call */
	/** Default -- not deadlocked, not current thread */
	public static final int THREAD_TYPE_DEFAULT = 0;
	/** Deadlocked */
	public static final int THREAD_TYPE_DEADLOCK = 1;

	/** Current thread */
	public static final int THREAD_TYPE_CURRENT = 2;

	/** Type of process for getProcessLineType() */
	/** Default - not current process, not owning the current thread */
	public static final int PROCESS_TYPE_DEFAULT = 0;
	/** The owning process or thread */
	public static final int PROCESS_TYPE_CURRENT = 1;



	/**
	 * Get all popup actions.
	 */
	public Hashtable getPopupActions()
	{
		Hashtable popupActions = new Hashtable();
		for (int i = 0; i < menuKeys.length; i++) {
			// Separators, shown by an empty key, get no action.
			if(menuKeys[i].length() != 0) {
				popupActions.put(menuKeys[i], menuActions[i]);
			}
		}
		popupActions.put("PopupVarDisplayArraysAsString", new Action() {
			public void perform() throws IDEError {
				toggleArrayAsString();
			}
		});
		popupActions.put("PopupVarShowMoreString", new Action() {
			public void perform() throws IDEError {
				loadFullStringAndReload();
			}
		});

		return popupActions;
	}

	/**
	 * @return Vector of all menu keys.
	 */
	Vector getMenuKeys() {
		Vector v = new Vector();
		for (int i = 0; i < menuKeys.length; i++) {
			v.addElement(menuKeys[i]);
		}
		return v;
	}

	/** A pop-up menu item, as built by 'getMenu()' */
	public class MenuItem
	{
		public String label;
		public boolean enabled;
		public Action action;
		public char mnemonic;
		/** True if this item can be checked */
		public boolean checkable;
		/** True if this item is checked */
		public boolean checked;
		public boolean separator;
	}  

	/** Get the actions that go into a pop-up menu */
	public Vector getMenu() throws IDEError
	{
		BaseDebugAPI api = _debugAPI;

		api.mustBePaused();

		int row = callback.getSelectedRow();
		ContentsLine line = getLine(row);
		if(line == null)
		{
			return null;
		}

		Vector menu = new Vector();
		Vector keys = getMenuKeys();
		Hashtable actions = getPopupActions();
		Hashtable menuParms = new Hashtable();
		Hashtable alternateMenuItems = new Hashtable();
		getMenuParms(row, line, menuParms, alternateMenuItems);
		for (int i = 0; i < keys.size(); i++) {
			String key = (String)keys.elementAt(i);
			// The watch entry is left out of this menu, but its parameter is still set by
			// getMenuParms.
			if (key.equals("PopupVarWatch"))
			{
				continue;
			}
			MenuItem mi = new MenuItem();
			if (key.length() == 0) 
			{
				mi.separator = true;
				mi.label = "---------";
				mi.action = new Action() {
					public void perform() throws IDEError {
					}
				};
			} 
			else 
			{
				String newKey = (String)alternateMenuItems.get(key);
				if(newKey != null)
				{
					key = newKey;
				}
				mi.action = (Action)actions.get(key);

				String name = Resources.get(key);
				mi.mnemonic = Util.getMnemonic(name);
				name = Util.stripMnemonic(name);
				String extra = null;
				String extra2 = null;

				mi.enabled =  true;
				Object o = menuParms.get(key);
				if(o != null)
				{
					if(o instanceof Boolean)
					{
						mi.enabled = ((Boolean)o).booleanValue();
					}
					else if(o instanceof String[])
					{
						String[] s = (String[])o;
						extra = s[0];
						mi.enabled = extra.length() != 0;
						extra2 = s[1];
					}
					else
					{
						extra = o.toString();
						mi.enabled = extra.length() != 0;
					}
				}


				if (extra2 != null)
				{
					name = Util.subst(name, extra, extra2);
				}
				else if (extra != null)
				{
					name = Util.subst(name, extra);
				}
				mi.label = name;

				String checkMethodName = key + "IsCheck";
				String checkBox = Resources.get(checkMethodName);
				if(checkBox != null)
				{
					mi.checkable = true;
					mi.checked = _ide.getProperties().getBoolProperty(key +"Check");
				}

			}
			menu.addElement(mi);
		}

		return menu;
	}    

	public ContentsLine getRoot(ContentsLine line) {
		if(line == null) {
			return null;
		}
		while(line.parent != null) {
			line = line.parent;
		}
		return line;
	}
	public ContentsLine getRoot(int row) {
		ContentsLine line = getLine(row);
		if(line == null) {
			return null;
		}
		return getRoot(line);
	}

	public int getRootIndex(int row) {
		ContentsLine line = getRoot(row);
		if(line == null) {
			return -1;
		}
		return line.getIndex();
	}
	int getRootIndex(ContentsLine line) {
		line = getRoot(line);
		if(line == null) {
			return -1;
		}
		return line.index;
	}

	public int getThreadLineType(int row) 
	{
		try 
		{
			_debugAPI.mustBePaused();

			ContentsLine line = getLine(row);
			if(line == null)
				return THREAD_TYPE_DEFAULT;
			int index = getRootIndex(line);
			if (index < 0) {
				return THREAD_TYPE_DEFAULT;
			}

			// Only the first row of each root gets thread colouring. Child rows share the root
			// index of the row above them.
			if (row > 0 && getRootIndex(getLine(row - 1)) == index) {
				return THREAD_TYPE_DEFAULT;
			}

			//Now we know that we're on a thread line
			if (_debugAPI.getThreadDeadlocked(line.objectRef)) {
				return THREAD_TYPE_DEADLOCK;

			}
			if(line.objectRef != _debugAPI.getThread()) {
				return THREAD_TYPE_DEFAULT;
			}

			return THREAD_TYPE_CURRENT;
		} catch (IDEError idee) {

		}
		return THREAD_TYPE_DEFAULT;
	}

	public int getProcessLineType(int row) 
	{
		try 
		{
			_debugAPI.mustBePaused();

			ContentsLine line = getLine(row);
			if(line == null) 
			{
				return PROCESS_TYPE_DEFAULT;
			}
			BaseDebugAPI api = _debugAPI;

			int currentThread = api.getThread();
			if (line == null) {
			} else if (line.isSuper) {
			} else {
				if (line.isThread && line.objectRef == currentThread) {
					return PROCESS_TYPE_CURRENT;
				} else if(line.isProcess && api.getProcessId(line.objectRef) == api.getProcess(currentThread)) {
					return PROCESS_TYPE_CURRENT;
				}
			}
		} catch (IDEError idee) {

		}
		return PROCESS_TYPE_DEFAULT;
	}


	/**
	 * Set watch break point
	 * 
	 * @exception IDEError
	 *              thrown if fails
	 */
	public void breakOnWrite() throws IDEError {
		_debugAPI.mustBePaused();
		ContentsLine line = getLine(callback.getSelectedRow());
		if (line == null) {
			return;
		}
		ContentsLine parent = line.parent;
		if (parent == null) {

			return;
		}
		if (line.kind == ContentsLine.KIND_ARRAY_RANGE
				|| line.ownerRef == 0
				|| ( !(parent.type instanceof net.rim.d.a.a.k) 
				&&   !(parent.type instanceof net.rim.d.a.a.n))
		) {
			return;
		}
		int length = 4;
		//byte count of the value type
		switch (line.type.t()) {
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
		_debugAPI.setWatchBreak(line.ownerRef, line.offset,
				length);

	}

	/**
	 * Set the value of a line
	 * @param line Line to set
	 * @param value Value to set
	 * @return false if the line's value can't be set
	 * @exception IDEError thrown if fails
	 */
	public boolean setValueAt(ContentsLine line,DebugValue value) throws IDEError
	{
		// set new value for the selected line
		if (line.kind==ContentsLine.KIND_PENDING_REF)
		{
			return false;
		}
		else if (line.kind == ContentsLine.KIND_LOCAL)
		{
			_debugAPI.setLocal(line.offset, value);
		}
		else if (line.kind == ContentsLine.KIND_FIELD)
		{
			_debugAPI.setObjectField(line.ownerRef, line.offset, value);
		}
		else if (line.kind == ContentsLine.KIND_ARRAY_ELEMENT)
		{
			_debugAPI.setArrayElement(line.ownerRef, line.offset, value);
		}
		else if (line.kind == ContentsLine.KIND_STATIC)
		{
			_debugAPI.setStatic(line.ownerRef, line.offset, value);
		}
		return true;

	}

	/**
	 * Signifies that the line's value is editable.
	 */
	public boolean isEditable(ContentsLine line) 
	{
		switch (line.kind)
		{
		case ContentsLine.KIND_LOCAL:
		case ContentsLine.KIND_FIELD:
		case ContentsLine.KIND_ARRAY_ELEMENT:
			return true;
		}
		return false;
	}

	/**
	 * Return whether the value might be edited.  Used only to tell whether to
	 * ask the user if she wants to edit before filling in the actual value.
	 */
	public boolean maybeEditable(ContentsLine line) 
	{
		switch (line.kind)
		{
		case ContentsLine.KIND_PENDING_REF:
		case ContentsLine.KIND_STATIC:
			return true;
		}
		return false;
	}

	public BaseDebugAPI getDebugAPI()
	{
		return _debugAPI;
	}

	/**
	 * Show the given method+address in the source section of the IDE.
	 */
	public void showCode(j method, DebugAddress addr)
	{
		int line = _debugAPI.getLine(method, addr.getIP());
		if(line == -1) {
			return;
		}
		net.rim.d.a.a.k ct = _debugAPI.getClassType(method);
		String fileName = ct.A();
		if (_debugAPI.getInRIMMode() && _debugAPI.haveSourceJars()) {
			File jarFile = _debugAPI.findInJar(ct);
			if (jarFile != null && jarFile.exists()) {
				fileName = jarFile.getPath();
			}
		}

		callback.showSource(fileName, line);

		if(_debugAPI.setDisplayLocation(addr)) {
			callback.updateAllDebugWindows();
		}
	}

	public static interface Callback
	{

		public int getSelectedRow();
		public int getSelectedColumn();
		public void beep();
		public void showSource(String s, int index);
		public void updateAllDebugWindows();
		public void addWatchExpression(String expr) throws IDEError;    
		public void columnHeadersChanged();
		public void moveCursorTo(int row, int column);
		public void reload();
		public File promptAndCreateFile(String filter, String dialogTitle);
		public void displayLineAttribute(String value);
	}



}
