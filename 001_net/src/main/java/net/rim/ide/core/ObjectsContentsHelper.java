package net.rim.ide.core;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

import net.rim.debugger.model.types.ClassType;
import net.rim.debugger.model.types.DebugType;
import net.rim.debugger.model.types.FieldInfo;
import net.rim.debugger.model.types.LocalInfo;
import net.rim.debugger.model.types.MethodInfo;

public class ObjectsContentsHelper extends VarContentsHelper
{
	public interface FilterCallback extends VarContentsHelper.Callback
	{
		public void setProcessFilterText(String text);

		public String getProcessFilterText();

		public void setTypeFilterText(String text);

		public String getTypeFilterText();

		public void setIncludeAllInstances(boolean includeAll);

		public boolean getIncludeAllInstances();

		public void setLocationFilterIndex(int index);

		public int getLocationFilterIndex();

		public void setSnapshotFilterIndex(int index);

		public int getSnapshotFilterIndex();

		/**
		 * Set whether the forward button is enabled
		 * 
		 * @param tf
		 *            if true, enable forward button, otherwise disable it
		 */
		public void setForwardButtonEnabled(boolean tf);

		/**
		 * Set whether the end button is enabled
		 * 
		 * @param tf
		 *            if true, enable end button, otherwise disable it
		 */
		public void setEndButtonEnabled(boolean tf);

		/**
		 * Set whether the start button is enabled
		 * 
		 * @param tf
		 *            if true, enable start button, otherwise disable it
		 */
		public void setStartButtonEnabled(boolean tf);

		/**
		 * Set whether the back button is enabled
		 * 
		 * @param tf
		 *            if true, enable back button, otherwise disable it
		 */
		public void setBackButtonEnabled(boolean tf);

		/**
		 * Set the deleted text
		 * 
		 * @param deleted
		 *            the new deleted text
		 */
		public void setDeletedText(String deleted);

		/**
		 * Set the added text
		 * 
		 * @param added
		 *            the new added text
		 */
		public void setAddedText(String added);

		/**
		 * Set status label text
		 * 
		 * @param text
		 *            the new label text
		 */
		public void setStatusText(String text);

		/**
		 * Set size label text
		 * 
		 * @param text
		 *            the new label text
		 */
		public void setSizeText(String text);

		/**
		 * Ask the user for the from object in a find path operation.
		 * 
		 * @param title
		 *            the title of the prompt
		 * @return 0 if the user didn't specify an object to search from, other-
		 *         wise the reference to search from
		 */
		public int askForPathFrom(String title);
	}

	public interface ProgressCallback2
	{
		public void reportProgress(int completed, int totalObjects);

		public boolean isCancelled();

		public void finish();

	}

	// Row kinds
	private static final int KIND_NONE = 0;
	private static final int KIND_FIELD = 1;
	private static final int KIND_BUFFER = 2;
	private static final int KIND_ENTRY = 3;
	private static final int KIND_ARRAY_ELEMENT = 4;
	private static final int KIND_HEADER = 5;
	private static final int KIND_CLASS = 6;
	private static final int KIND_OBJECT = 7;

	private FilterCallback callBack;

	public static final int COL_SIZE = 3;
	public static final int NUM_COLUMNS = 4;

	private static final int BATCH_SIZE = 100 * 1024;

	// objects to worry about:
	private int objectRefs[] = new int[1];
	private int objectStatus[] = new int[1];
	private DebugType objectTypes[] = new DebugType[1];
	private int objectPids[] = new int[1];
	private int spareRefs[];
	private int objectCount = 0;

	private int snapshotRefs[];
	private int snapshotPids[];
	private DebugType snapshotTypes[];
	private int snapshotCount;

	// macro info: the required query details.
	private int referencesTo; // show o's that reference this
	private boolean referencesToRecursive;
	private int referencesFrom; // show o's this references
	private int refLayer; // depth of references to return
	private int referencePathFrom; // in a "find path", this is the source

	// The objects statuses
	private static final int STATUS_NONE = 0;
	private static final int STATUS_ADDED = 1; // result only
	private static final int STATUS_DELETED = 2; // snapshot only
	private static final int STATUS_MASK = STATUS_ADDED | STATUS_DELETED;
	private static final int FLAG_GROUPED = 4;
	private static final int FLAG_PERSISTENT = 8;
	private static final int FLAG_REFERENCED_BY_STATIC = 16;
	private static final int FLAG_REFERENCED_BY_LOCAL = 32;
	private static final int FLAG_LOCAL_CODE_REF = 64;
	private static final int FLAG_STATIC_REF = 128;
	private static final int FLAG_RAM = 256;
	private static final int FLAG_ROOT = 512;
	private static final int FLAG_ROOTS_LOCATION = 1024;
	private static final int FLAG_LOCATION_MASK = FLAG_PERSISTENT | FLAG_RAM | FLAG_ROOT | FLAG_ROOTS_LOCATION
			| FLAG_GROUPED;
	private static final int FLAG_ARRAY_PIECE = 2048;
	private static final int FLAG_CODE = 4096;

	private static class HistoryEntry
	{
		private int referencesTo;
		private boolean referencesToRecursive;
		private int referencesFrom;
		private int referencePathFrom;
		private int refLayer;
		private String processFilter;
		private String typeFilter;
		private boolean includeAllInstances;
		private int locationFilter;
		private int snapshotFilter;
		private int selectedRow;
		private int selectedColumn;
		private int sortBy;
		private boolean sortDescending;

		HistoryEntry(int referencesTo, boolean referencesToRecursive, int refLayer, int referencesFrom,
				int referencePathFrom, String processFilter, String typeFilter, boolean includeAllInstances,
				int locationFilter, int snapshotFilter)
		{
			this.referencesTo = referencesTo;
			this.referencesToRecursive = referencesToRecursive;
			this.refLayer = refLayer;
			this.referencesFrom = referencesFrom;
			this.referencePathFrom = referencePathFrom;
			this.processFilter = processFilter;
			this.typeFilter = typeFilter;
			this.includeAllInstances = includeAllInstances;
			this.locationFilter = locationFilter;
			this.snapshotFilter = snapshotFilter;
		}

		String getProcessFilter()
		{
			return processFilter;
		}

		String getTypeFilter()
		{
			return typeFilter;
		}

		boolean isIncludeAllInstances()
		{
			return includeAllInstances;
		}

		int getSnapshotFilter()
		{
			return snapshotFilter;
		}

		int getLocationFilter()
		{
			return locationFilter;
		}

		int getReferencesTo()
		{
			return referencesTo;
		}

		boolean isReferencesToRecursive()
		{
			return referencesToRecursive;
		}

		int getReferencesFrom()
		{
			return referencesFrom;
		}

		int getReferencePathFrom()
		{
			return referencePathFrom;
		}

		int getRefLayer()
		{
			return refLayer;
		}

		int getSelectedRow()
		{
			return selectedRow;
		}

		int getSelectedColumn()
		{
			return selectedColumn;
		}

		int getSortBy2()
		{
			return sortBy;
		}

		boolean isSortDescending2()
		{
			return sortDescending;
		}

		void saveSelection(int selectedRow, int selectedColumn, int sortBy, boolean sortDescending)
		{
			this.selectedRow = selectedRow;
			this.selectedColumn = selectedColumn;
			this.sortBy = sortBy;
			this.sortDescending = sortDescending;
		}
	}

	private Vector history = new Vector();
	private int historyIndex = -1;

	private boolean querying = false;

	public ObjectsContentsHelper(DebugAPIHost ide, BaseDebugAPI debugAPI)
	{
		super(ide, debugAPI);
	}

	public void setCallBack(FilterCallback callBack)
	{
		this.callBack = callBack;
		super.setCallBack(callBack);
	}

	protected void addPendingLines(Vector lines) throws IDEError
	{
		if (isSortable() && getSortBy() == COL_SIZE)
		{
			// Sort descending
			Util.vectorSort(lines, new Comparator()
			{
				public int compare(Object o1, Object o2)
				{
					int size1 = ((PendingLine) o1).getSize(ObjectsContentsHelper.this);
					int size2 = ((PendingLine) o2).getSize(ObjectsContentsHelper.this);
					return size2 - size1;
				}
			});
		}
		super.addPendingLines(lines);
	}

	private void applyCurrentFilters() throws IDEError
	{
		runQuery(getSortBy(), referencesTo, referencesToRecursive, refLayer, referencesFrom, referencePathFrom,
				callBack.getProcessFilterText(), callBack.getTypeFilterText(), callBack.getIncludeAllInstances(),
				callBack.getLocationFilterIndex(), callBack.getSnapshotFilterIndex());
	}

	/**
	 * Restoring the fields and filter controls must come before reload, and the cursor moves last
	 * so it lands on the reloaded rows.
	 */
	private void restoreHistoryEntry()
	{
		HistoryEntry he = (HistoryEntry) history.elementAt(historyIndex);
		referencesTo = he.getReferencesTo();
		referencesToRecursive = he.isReferencesToRecursive();
		refLayer = he.getRefLayer();
		referencesFrom = he.getReferencesFrom();
		referencePathFrom = he.getReferencePathFrom();
		querying = true;
		callBack.setProcessFilterText(he.getProcessFilter());
		callBack.setTypeFilterText(he.getTypeFilter());
		callBack.setIncludeAllInstances(he.isIncludeAllInstances());
		callBack.setLocationFilterIndex(he.getLocationFilter());
		callBack.setSnapshotFilterIndex(he.getSnapshotFilter());
		querying = false;
		setSortBy(he.getSortBy2());
		setSortDescending(he.isSortDescending2());
		callBack.columnHeadersChanged();
		callBack.reload();
		callBack.moveCursorTo(he.getSelectedRow(), he.getSelectedColumn());
	}

	private void captureSelection(HistoryEntry he)
	{
		he.saveSelection(callBack.getSelectedRow(), callBack.getSelectedColumn(), getSortBy(), isSortDescending());
	}

	private void runQuery(int sortBy, int referencesTo, boolean referencesToRecursive, int refLayer,
			int referencesFrom, int referencePathFrom, String processFilter, String typeFilter,
			boolean includeAllInstances, int locationFilter, int snapshotFilter) throws IDEError
	{
		// This guard stops re-entry: the callBack setters below may call filterChanged, and it
		// returns early while querying is true.
		if (querying)
		{
			return;
		}

		// If we are asking for roots but our device doesn't support it we
		// fall back to showing all locations
		if (locationFilter == 1 && !_debugAPI.versionCheck(1, 38))
		{
			_ide.error("ErrorObjectRootsNotSupported");
			callBack.setLocationFilterIndex(0);
			locationFilter = 0;
		}

		querying = true;
		this.referencesTo = referencesTo;
		this.referencesToRecursive = referencesToRecursive;
		this.refLayer = refLayer;
		this.referencesFrom = referencesFrom;
		this.referencePathFrom = referencePathFrom;
		callBack.setProcessFilterText(processFilter);
		callBack.setTypeFilterText(typeFilter);
		callBack.setIncludeAllInstances(includeAllInstances);
		callBack.setLocationFilterIndex(locationFilter);

		// clear forward history
		historyIndex++;
		while (historyIndex < history.size())
		{
			history.removeElementAt(historyIndex);
		}

		// Finish prev history entry
		if (history.size() > 0)
		{
			captureSelection((HistoryEntry) history.elementAt(history.size() - 1));
		}

		// Record current query in history
		history.addElement(new HistoryEntry(referencesTo, referencesToRecursive, refLayer, referencesFrom,
				referencePathFrom, processFilter, typeFilter, includeAllInstances, locationFilter, snapshotFilter));
		callBack.setForwardButtonEnabled(false);
		callBack.setEndButtonEnabled(false);
		callBack.setStartButtonEnabled(historyIndex != 0);
		callBack.setBackButtonEnabled(historyIndex != 0);

		// querying is cleared before setSortBy and reload, so any reload those calls cause is
		// allowed to run.
		querying = false;
		setSortBy(sortBy);
		callBack.reload();
	}

	public void filterChanged() throws IDEError
	{
		if (querying)
		{
			return;
		}

		_debugAPI.mustBePaused();

		// Ensure change to filter causes a new query
		if (history.size() > 0)
		{
			HistoryEntry he = (HistoryEntry) history.elementAt(historyIndex);
			// A new history entry is made only when some filter really differs from the current
			// entry; otherwise nothing is re-queried.
			if (!callBack.getProcessFilterText().equals(he.getProcessFilter())
					|| !callBack.getTypeFilterText().equals(he.getTypeFilter())
					|| callBack.getIncludeAllInstances() != he.isIncludeAllInstances()
					|| callBack.getSnapshotFilterIndex() != he.getSnapshotFilter()
					|| callBack.getLocationFilterIndex() != he.getLocationFilter())
			{
				applyCurrentFilters();
			}
		}
		else
		{
			callBack.reload();
		}
	}

	private boolean isCodeOrStaticRef(int obj)
	{
		return (objectStatus[obj] & (FLAG_LOCAL_CODE_REF | FLAG_STATIC_REF)) != 0;
	}

	private String appendStatus(String a, String b)
	{
		if (a == null)
		{
			return b;
		}

		return a + ", " + b;
	}

	/**
	 * Finds the static field whose module and offset match the code reference; returns null when
	 * none matches.
	 */
	private FieldInfo findStaticField(int codeRef) throws IDEError
	{
		int offset = _debugAPI.getCodeReferenceOffset(referencesTo, referencesToRecursive, codeRef);
		int cid = _debugAPI.getCodeReferenceModule(referencesTo, referencesToRecursive, codeRef);

		Vector v = _debugAPI.getClasses();
		for (int i = 0; i < v.size(); i++)
		{
			ClassType cls = (ClassType) v.elementAt(i);

			if (cls.getModule() == cid)
			{
				for (int j = 0; j < cls.getStaticCount(); j++)
				{
					FieldInfo f = cls.getStatic(j);

					if (f.getOffset() == offset)
					{
						return f;
					}
				}
			}
		}

		return null;
	}

	/**
	 * Updates the pseudo-fields shown by this helper to current values
	 */
	public void updateContents() throws IDEError
	{
		// make sure we're paused.
		if (!_debugAPI.isPaused())
		{
			return;
		}

		if (querying)
		{
			return;
		}

		if (!_debugAPI.isPaused())
		{
			return;
		}

		startUpdateContents();

		// grab the Resources.
		String unknown = Resources.get("ObjectsUnknown");
		String add = Resources.get("ObjectsAdd");
		String delete = Resources.get("ObjectsDelete");
		String referencedByLocal = Resources.get("ObjectsReferencedByLocal");
		String referencedByStatic = Resources.get("ObjectsReferencedByStatic");
		String grouped = Resources.get("ObjectsGrouped");
		String objectPersistent = Resources.get("ObjectsPersistent");
		String objectRAM = Resources.get("ObjectsRAM");
		String objectCode = Resources.get("ObjectsCode");
		String objectArrayPiece = Resources.get("ObjectsArrayPiece");
		String oooLocalTemp = Resources.get("ObjectsOutOfScopeLocalOrTemp");
		String localRef = Resources.get("ObjectsLocalReference");
		String staticRef = Resources.get("ObjectsStaticReference");
		String deleted = Resources.get("ObjectsDeleted");
		String added = Resources.get("ObjectsAdded");
		String sObjects = Resources.get("ObjectsNumObjects");
		String sSize = Resources.get("ObjectsTotalSize");
		String sReferencesFrom = Resources.get("ObjectsReferencesFrom");
		String sReferencesTo = Resources.get("ObjectsReferencesTo");

		// Grab the filter & capture class instances that match a particular
		// name
		String typeFilter = callBack.getTypeFilterText();
		Hashtable classFilter = getClassFilter(_debugAPI, typeFilter, callBack.getIncludeAllInstances());
		int pid;

		try
		{
			// Text that is empty or not a number turns into -1, which turns off the pid filter.
			pid = Integer.parseInt(callBack.getProcessFilterText().trim());
		}
		catch (Throwable t)
		{
			pid = -1;
		}

		int numAdded = 0;
		int numDeleted = 0;
		int num = 0;
		int totalSize = 0;
		Vector vLines = new Vector();

		int flag1 = 0, flag2 = 0;
		switch (callBack.getLocationFilterIndex())
		{
		case 1:
			flag1 = FLAG_ROOTS_LOCATION;
			flag2 = FLAG_ROOTS_LOCATION;
			break;
		case 2:
			flag1 = FLAG_GROUPED;
			flag2 = FLAG_GROUPED;
			break;
		case 3:
			flag1 = FLAG_PERSISTENT;
			flag2 = FLAG_PERSISTENT;
			break;
		case 4:
			flag1 = FLAG_RAM;
			flag2 = FLAG_RAM;
			break;
		case 5:
			flag1 = FLAG_PERSISTENT | FLAG_RAM;
			flag2 = 0;
			break;
		case 6:
			flag1 = FLAG_ROOT;
			flag2 = FLAG_ROOT;
			break;
		case 7:
			flag1 = FLAG_CODE;
			flag2 = 0;
			break;
		default:
			// 0 included as default
			flag1 = 0;
			flag2 = 0;
			break;
		}

		//
		// Now display all the objects
		//
		for (int i = 0; i < objectCount; i++)
		{
			int ref = objectRefs[i];
			int status = objectStatus[i];

			// Filter location
			if ((status & flag1) != flag2)
			{
				continue;
			}

			// Filter on owner pid
			int ownerPid = 0;
			// Static and local code references count as belonging to pid 0, so with a pid filter
			// set they only show when that pid is 0.
			if (!isCodeOrStaticRef(i))
			{
				ownerPid = objectPids[i];
			}

			if (pid == -1 || ownerPid == pid)
			{
				// Filter on appropriate type or class
				DebugType etype = objectTypes[i];
				// Class instances are matched against the class set built by getClassFilter, which
				// can include subclasses. Any other type is matched by a substring of its name.
				if (etype instanceof ClassType)
				{
					ClassType typeC = (ClassType) etype;
					if (classFilter != null)
					{
						// override the filter with the real class-names
						if (classFilter.get(typeC.toString()) == null)
						{
							continue;
						}
					}
				}
				else if (typeFilter != null && etype != null && etype.toString().contains(typeFilter) == false)
				{
					continue;
				}

				// Count objects and sum the sizes
				num++;
				// totalSize is an int sum and has no overflow check.
				totalSize += _debugAPI.getObjectSize(ref);

				String txt = null;
				switch (status & STATUS_MASK)
				{
				case STATUS_ADDED:
					txt = add;
					numAdded++;
					break;

				case STATUS_DELETED:
					txt = delete;
					numDeleted++;
					break;
				}

				if ((status & FLAG_REFERENCED_BY_LOCAL) != 0)
				{
					txt = appendStatus(txt, referencedByLocal);
				}
				if ((status & FLAG_REFERENCED_BY_STATIC) != 0)
				{
					txt = appendStatus(txt, referencedByStatic);
				}
				if ((status & FLAG_GROUPED) != 0)
				{
					txt = appendStatus(txt, grouped);
				}
				if ((status & FLAG_PERSISTENT) != 0)
				{
					txt = appendStatus(txt, objectPersistent);
				}
				if ((status & FLAG_RAM) != 0)
				{
					txt = appendStatus(txt, objectRAM);
				}
				if ((status & FLAG_CODE) != 0)
				{
					txt = appendStatus(txt, objectCode);
				}
				if ((status & FLAG_ARRAY_PIECE) != 0)
				{
					txt = appendStatus(txt, objectArrayPiece);
				}
				if ((status & FLAG_LOCAL_CODE_REF) != 0)
				{
					DebugAddress da = _debugAPI.getCodeReferenceWhere(referencesTo, referencesToRecursive, ref);
					MethodInfo method = _debugAPI.getDebugMethod(da);
					int offset = _debugAPI.getCodeReferenceLocal(referencesTo, referencesToRecursive, ref);

					String methodName = unknown;
					String localName = oooLocalTemp;

					if (method != null)
					{
						methodName = method.getName();
						Vector locals = _debugAPI.getLocalInfo(method, da.getIP());
						for (int y = 0; y < locals.size(); y++)
						{
							LocalInfo info = (LocalInfo) locals.elementAt(y);
							if (info.getIndex() == offset)
							{
								localName = info.getName();
							}
						}
					}

					String sref = Util.hexRef(_debugAPI.getCodeReferenceRef(referencesTo, referencesToRecursive, ref));
					String txt1 = null;
					txt1 = Util.subst(localRef, sref, localName, methodName);
					// Set up an object info for a given line.
					vLines.addElement(new PendingLine(KIND_HEADER, false, i, 0, 0, 0, null, 0, txt1, sref, null, ""));
				}
				else if ((status & FLAG_STATIC_REF) != 0)
				{
					FieldInfo field = findStaticField(ref);
					String sfieldName = field != null ? field.getName() : unknown;

					String sref = Util.hexRef(_debugAPI.getCodeReferenceRef(referencesTo, referencesToRecursive, ref));
					String txt1 = null;
					txt1 = Util.subst(staticRef, sref, sfieldName);

					// Set up an object info for a given line.
					vLines.addElement(new PendingLine(KIND_HEADER, false, i, 0, 0, 0, null, 0, txt1, sref, null, ""));
				}
				else
				{
					// With no status text the row shows only the process name; otherwise the text
					// is joined to it with ": ".
					if (txt == null)
					{
						txt = "";
					}
					else
					{
						txt = ": " + txt;
					}

					// insert PID
					txt = _debugAPI.getProcessName(ownerPid) + txt;
					String txt1 = txt;

					// A deleted object no longer exists, so it is shown as a header without an
					// expandable value.
					if ((status & STATUS_DELETED) != 0)
					{
						vLines.addElement(new PendingLine(KIND_HEADER, false, i, 0, 0, 0, null, 0, txt1, Util.hexRef(ref),
								etype, ""));
					}
					else
					{
						vLines.addElement(new PendingLine(KIND_ENTRY, true, i, 0, 0, objectRefs[i], null, 0, txt1,
								Util.hexRef(ref), etype, new DebugValue(_ide, etype, ref)));
					}
				}
			}
		}

		// Render the changes
		addPendingLines(vLines);

		String so = String.valueOf(num);
		String ss = String.valueOf(totalSize);
		// The status line names the active reference query first (references-to, then
		// references-from) and otherwise gives a plain count.
		if (referencesTo != 0)
		{
			callBack.setStatusText("  " + Util.subst(sReferencesTo, so, Util.hexRef(referencesTo)));
		}
		else if (referencesFrom != 0)
		{
			callBack.setStatusText("  " + Util.subst(sReferencesFrom, so, Util.hexRef(referencesFrom)));
		}
		else
		{
			callBack.setStatusText(Util.subst(sObjects, so));
		}
		callBack.setSizeText(Util.subst(sSize, ss));

		// A count of zero passes null, which clears the added or deleted label.
		String str = numAdded == 0 ? null : Util.subst(added, Integer.toString(numAdded));
		callBack.setAddedText(str);
		str = numDeleted == 0 ? null : Util.subst(deleted, Integer.toString(numDeleted));
		callBack.setDeletedText(str);

		endUpdateContents();
	}

	/**
	 * Re-run the current filters if there is no history yet, otherwise reload.
	 */
	public void refresh() throws IDEError
	{
		_debugAPI.mustBePaused();

		if (history.size() == 0)
		{
			applyCurrentFilters();
		}
		else
		{
			callBack.reload();
		}
	}

	/**
	 * Run a garbage collection, then re-run the current filters if there is no
	 * history yet, otherwise reload.
	 */
	public void gc() throws IDEError
	{
		_debugAPI.mustBePaused();

		_debugAPI.GC();

		if (history.size() == 0)
		{
			applyCurrentFilters();
		}
		else
		{
			callBack.reload();
		}
	}

	public void backHistory() throws IDEError
	{
		_debugAPI.mustBePaused();
		if (historyIndex <= 0)
		{
			callBack.setBackButtonEnabled(false);
			callBack.setStartButtonEnabled(false);
			callBack.beep();
			return;
		}

		// Finish current history entry
		captureSelection((HistoryEntry) history.elementAt(historyIndex));

		// Previous history entry
		historyIndex--;

		if (historyIndex == 0)
		{
			callBack.setBackButtonEnabled(false);
			callBack.setStartButtonEnabled(false);
		}
		callBack.setForwardButtonEnabled(true);
		callBack.setEndButtonEnabled(true);

		restoreHistoryEntry();
	}

	public void startOfHistory() throws IDEError
	{
		_debugAPI.mustBePaused();
		if (historyIndex <= 0)
		{
			callBack.setBackButtonEnabled(false);
			callBack.setStartButtonEnabled(false);
			callBack.beep();
			return;
		}

		// Goto first entry
		historyIndex = 0;

		callBack.setBackButtonEnabled(false);
		callBack.setStartButtonEnabled(false);
		callBack.setForwardButtonEnabled(true);
		callBack.setEndButtonEnabled(true);

		restoreHistoryEntry();
	}

	public void forwardHistory() throws IDEError
	{
		_debugAPI.mustBePaused();
		if (historyIndex + 1 >= history.size())
		{
			callBack.setForwardButtonEnabled(false);
			callBack.setEndButtonEnabled(false);
			callBack.beep();
			return;
		}

		// Next history entry
		historyIndex++;

		if (historyIndex + 1 >= history.size())
		{
			callBack.setForwardButtonEnabled(false);
			callBack.setEndButtonEnabled(false);
		}
		callBack.setBackButtonEnabled(true);
		callBack.setStartButtonEnabled(true);

		restoreHistoryEntry();
	}

	public void endOfHistory() throws IDEError
	{
		_debugAPI.mustBePaused();
		if (historyIndex + 1 >= history.size())
		{
			callBack.setForwardButtonEnabled(false);
			callBack.setEndButtonEnabled(false);
			callBack.beep();
			return;
		}

		// Goto last entry
		historyIndex = history.size() - 1;

		callBack.setForwardButtonEnabled(false);
		callBack.setEndButtonEnabled(false);
		callBack.setBackButtonEnabled(true);
		callBack.setStartButtonEnabled(true);

		restoreHistoryEntry();
	}

	private static class RefInfo
	{
		int ref;
		int referencesTo;
		int status;

		RefInfo(int ref, int codeRef, int status)
		{
			this.ref = ref;
			this.status = status;
			this.referencesTo = codeRef;
		}
	}

	/**
	 * Only top-level rows map to the object arrays by index. Nested rows give their own ref when
	 * it is positive, and otherwise ref 0. For code references, ref becomes the target object and
	 * codeRef keeps the code-reference handle.
	 */
	private RefInfo getRefInfo(int row) throws IDEError
	{
		int codeRef = -1;
		int ref = 0;
		int status = 0;
		// Row -1 means nothing is selected, which gives ref 0; callers treat that as "no action".
		if (row != -1)
		{
			// Grab the current row info
			ContentsLine cl = getLine(row);
			ContentsLine root = getRoot(cl);
			if (root == cl)
			{
				int i = root.getIndex();
				if (i >= 0 && i < objectCount)
				{
					status = objectStatus[i];
					ref = objectRefs[i];
					if ((status & (FLAG_LOCAL_CODE_REF | FLAG_STATIC_REF)) != 0)
					{
						codeRef = ref;
						ref = _debugAPI.getCodeReferenceRef(referencesTo, referencesToRecursive, ref);
					}
				}
			}
			else
			{
				// See if this is a previously displayed ref of an object (user
				// field for example)
				if (cl.getRef() > 0)
				{
					ref = cl.getRef();
				}
			}
		}

		return new RefInfo(ref, codeRef, status);
	}

	void cleanUp()
	{
		// Clearing the arrays keeps their length; only the counts and query state are reset.
		Arrays.fill(objectRefs, 0);
		Arrays.fill(objectStatus, 0);
		Arrays.fill(objectPids, 0);
		Arrays.fill(objectTypes, null);

		objectCount = 0;
		referencesTo = 0;
		refLayer = 0;
		referencesFrom = 0;
		referencePathFrom = 0;
		referencesToRecursive = false;

		// Clear history
		history.removeAllElements();
		historyIndex = -1;
		callBack.setEndButtonEnabled(false);
		callBack.setForwardButtonEnabled(false);
		callBack.setBackButtonEnabled(false);
		callBack.setStartButtonEnabled(false);

		// Reset labels to 0
		callBack.setAddedText(null);
		callBack.setDeletedText(null);
		callBack.setSizeText("");
		callBack.setStatusText(Util.subst(Resources.get("ObjectsNumObjects"), "0"));
	}

	private void resetFilters() throws IDEError
	{
		callBack.setSnapshotFilterIndex(0);
		runQuery(getSortBy(), 0, false, 0, 0, 0, "", "", false, 0, 0);
	}

	public void showPid(int pid) throws IDEError
	{
		callBack.setSnapshotFilterIndex(0);
		runQuery(2, 0, false, 0, 0, 0, Integer.toString(pid), "", false, 0, 0);
	}

	public void showAllInstances(String className, boolean derived) throws IDEError
	{
		callBack.setSnapshotFilterIndex(0);
		runQuery(2, 0, false, 0, 0, 0, "", className, derived, 0, 0);
	}

	public void setSnapshot() throws IDEError
	{
		_debugAPI.mustBePaused();

		// Deal with the scenario where there is an active query,
		// history, etc.
		resetFilters();

		// Grab the current (possibly sorted) list
		snapshotRefs = new int[objectRefs.length];
		snapshotPids = new int[objectRefs.length];
		snapshotTypes = new DebugType[objectRefs.length];
		snapshotCount = objectCount;
		System.arraycopy(objectRefs, 0, snapshotRefs, 0, objectCount);
		for (int i = 0; i < snapshotCount; i++)
		{
			snapshotPids[i] = _debugAPI.getRefAllocPid(snapshotRefs[i]);
			snapshotTypes[i] = _debugAPI.getObjectType(snapshotRefs[i]);
		}
	}

	private void setObjectEntry(int dest, int status, int pid, int obj, DebugType type)
	{
		objectStatus[dest] = status;
		objectRefs[dest] = obj;
		objectTypes[dest] = type;
		// Pid 0 means "look it up". A failed lookup leaves the stored pid at 0.
		if (pid == 0)
		{
			try
			{
				pid = _debugAPI.getRefAllocPid(obj);
			}
			catch (IDEError ex)
			{
			}
		}

		objectPids[dest] = pid;
	}

	private void diffSnapshot() throws IDEError
	{
		// The result can hold up to objectCount + snapshotCount entries; the object arrays were
		// sized with BATCH_SIZE spare slots in reload, which must cover the deleted entries.
		int a_list[] = new int[objectCount];
		int a_status[] = new int[objectCount];
		DebugType[] a_types = new DebugType[objectCount];

		int n1 = objectCount;
		System.arraycopy(objectRefs, 0, a_list, 0, objectCount);
		System.arraycopy(objectStatus, 0, a_status, 0, objectCount);
		System.arraycopy(objectTypes, 0, a_types, 0, objectCount);
		// objectCount is reset here and the arrays are rewritten in place from the copies, so the
		// merged output reuses the same backing arrays.
		objectCount = 0;

		// Scan through the two (sorted) lists, i & j
		int i = 0, j = 0;
		// Two-pointer merge; assumes both snapshotRefs and the fresh a_list are sorted ascending
		// by reference. Equal refs are dropped, so only differences remain in the result.
		for (; i < snapshotCount && j < n1;)
		{
			int item1;

			if (snapshotRefs[i] == a_list[j])
			{
				// no change
				i++;
				j++;
			}
			else if (snapshotRefs[i] > a_list[j])
			{
				// item in the a_list list not in the snapshot list
				item1 = j;
				// A ref below the next snapshot ref cannot appear later in the snapshot, so it is
				// new; its original location flags are kept alongside STATUS_ADDED.
				setObjectEntry(objectCount++, STATUS_ADDED | a_status[item1], 0, a_list[item1], a_types[item1]);
				j++;
			}
			else if (snapshotRefs[i] < a_list[j])
			{
				// item is in the snapshot but not in the a_list
				int ref = snapshotRefs[i];

				// Deleted objects keep the pid and type captured at snapshot time, because the
				// live object may no longer exist to be queried.
				setObjectEntry(objectCount++, STATUS_DELETED, snapshotPids[i], ref, snapshotTypes[i]);
				i++;
			}
		}

		// Whatever is left in either list
		for (; j < n1; j++)
		{
			setObjectEntry(objectCount++, STATUS_ADDED | a_status[j], 0, a_list[j], a_types[j]);
		}

		for (; i < snapshotCount; i++)
		{
			setObjectEntry(objectCount++, STATUS_DELETED, snapshotPids[i], snapshotRefs[i], snapshotTypes[i]);
		}
	}

	private void findPath() throws IDEError
	{
		String title;

		// Get selected row's data
		RefInfo ri = getRefInfo(callBack.getSelectedRow());
		if (ri.ref == 0)
		{
			return;
		}

		int from;
		int to = 0;
		// With no references-to query, the user is asked for the source and the selected object is
		// the target. Inside a references-to query, the selection is the source and the queried
		// object is the target.
		if (referencesTo == 0)
		{
			// Prompt for 'find path from' reference
			title = Util.subst(Resources.get("TitleObjectsFindPath"), Util.hexRef(ri.ref));
			from = callBack.askForPathFrom(title);
			if (from == 0)
			{
				return;
			}
			to = ri.ref;
		}
		else
		{
			// Use selected row as source and current query's reference-to as target
			from = ri.ref;
			to = referencesTo;
		}

		// Do the find path query
		int[] path = _debugAPI.findPath(from, to);
		if (path == null)
		{
			Util.throwError("ErrorNoPathFound");
		}
		// Sort -1 is passed as given to setSortBy.
		runQuery(-1, to, false, 0, 0, from, "", "", false, 0, 0);
	}

	private void showReferences(boolean recursive, boolean start, int refLayer) throws IDEError
	{
		// With start false, the next-layer query keeps the current referencesTo target and only
		// grows the depth.
		int ref = referencesTo;

		// Set layer value
		this.refLayer = refLayer;

		// Grab the selected row as the parent
		if (start)
		{
			RefInfo ri = getRefInfo(callBack.getSelectedRow());
			if (ri.ref == 0)
			{
				return;
			}
			ref = ri.ref;
		}

		callBack.setSnapshotFilterIndex(0);
		runQuery(getSortBy(), ref, recursive, refLayer, 0, 0, "", "", false, 0, 0);
	}

	private void showReferencesFrom() throws IDEError
	{
		// Get selected row's data
		RefInfo ri = getRefInfo(callBack.getSelectedRow());
		if (ri.ref == 0)
		{
			return;
		}

		callBack.setSnapshotFilterIndex(0);
		runQuery(getSortBy(), 0, false, 0, ri.ref, 0, "", "", false, 0, 0);
	}

	public void showReferencesTo() throws IDEError
	{
		showReferences(false, true, 0);
	}

	private void showNextLayerReferences() throws IDEError
	{
		showReferences(true, false, refLayer + 1);
	}

	private void showRecursiveReferences() throws IDEError
	{
		showReferences(true, true, Integer.MAX_VALUE);
	}

	private void goToReference() throws IDEError
	{
		// Get selected row's data
		RefInfo ri = getRefInfo(callBack.getSelectedRow());
		if (ri.ref == 0)
		{
			return;
		}

		if ((ri.status & FLAG_LOCAL_CODE_REF) != 0)
		{
			// Set current thread and step-frame to where it was called.
			_debugAPI.setThread(_debugAPI.getCodeReferenceThread(referencesTo, referencesToRecursive, ri.referencesTo));
			_debugAPI.setFrame(_debugAPI.getCodeReferenceOffset(referencesTo, referencesToRecursive, ri.referencesTo));

			callBack.updateAllDebugWindows();
		}
		else if ((ri.status & FLAG_STATIC_REF) != 0)
		{
			FieldInfo field = findStaticField(ri.referencesTo);
			if (field != null)
			{
				_debugAPI.setThread(_debugAPI.getCodeReferenceThread(referencesTo, referencesToRecursive,
						ri.referencesTo));

				// Add watch expression for static
				callBack.addWatchExpression(field.getName());
			}
			else
			{
				Util.throwError("ErrorCantFindStatic");
			}
		}
	}

	public void getMenuParms(int row, ContentsLine cl, Hashtable menuParms, Hashtable alternateMenuItems)
			throws IDEError
	{
		// Grab the base class's menu parms
		super.getMenuParms(row, cl, menuParms, alternateMenuItems);

		// Show ref if it has one
		RefInfo ri = getRefInfo(row);
		String ref = ri.ref == 0 ? "" : Util.hexRef(ri.ref);

		// Grab status and see if we should add something about code
		// reference
		if ((ri.status & FLAG_LOCAL_CODE_REF) != 0)
		{
			menuParms.put("PopupObjectsShowCodeOrStatic", Resources.get("PopupObjectsShowReferenceCode"));
		}
		else if ((ri.status & FLAG_STATIC_REF) != 0)
		{
			menuParms.put("PopupObjectsShowCodeOrStatic", Resources.get("PopupObjectsShowReferenceStatic"));
		}
		else
		{
			menuParms.put("PopupObjectsShowCodeOrStatic", "");
		}

		menuParms.put("PopupObjectsShowReferencesTo", ref);

		// Next-layer is offered only inside a depth-limited references-to query and when the
		// device supports ref layers.
		if (_debugAPI.hasRefLayerSupport() && referencesTo != 0 && refLayer != Integer.MAX_VALUE)
		{
			menuParms.put("PopupObjectsShowReferencesToNextLayer", ref);
		}
		else
		{
			menuParms.put("PopupObjectsShowReferencesToNextLayer", "");
		}
		menuParms.put("PopupObjectsShowReferencesToRecursive", ref);
		menuParms.put("PopupObjectsShowReferencesFrom", ref);

		String referencePath = "";
		if (referencesTo != 0)
		{
			// We are displaying references to an object
			referencePath = Util.subst(Resources.get("PopupObjectsShowReferencePathFromTo"), ref,
					Util.hexRef(referencesTo));
		}
		else if (ri.ref != 0)
		{
			// Finding a path outside a references-to query needs debug API version 1.33 or later.
			if (_debugAPI.versionCheck(1, 33))
			{
				// Only allow requesting a find when the JVM supports
				// the feature
				referencePath = Util.subst(Resources.get("PopupObjectsShowReferencePathTo"), ref);
			}
		}
		menuParms.put("PopupObjectsShowReferencePath", referencePath);
	}

	public boolean getShowGroupMembers()
	{
		return true;
	}

	public void setShowGroupMembers(boolean val)
	{
		// Forced value.
	}

	public boolean getShowRecursiveSizes()
	{
		return false;
	}

	public void setShowRecursiveSizes(boolean val)
	{
		// Forced value.
	}

	public void reload(ProgressCallback2 progressCallback) throws IDEError
	{
		getShowGroupMembers();

		// make sure we're paused.
		if (!_debugAPI.isPaused())
		{
			return;
		}

		// clear the current list.
		objectCount = 0;

		int ref = 0;
		int i = 0;
		int objectsProcessed = 0;

		// If we are doing a refs-to recursive and we are being specific about
		// how deep to go, don't get static/local references.
		boolean codeRefs = true;
		// A depth-limited recursive query skips static and local code references; only the
		// unlimited Integer.MAX_VALUE depth includes them.
		if (referencesToRecursive && refLayer != Integer.MAX_VALUE)
		{
			codeRefs = false;
		}

		int flattenedObjects[] = null;
		if (referencePathFrom != 0)
		{
			// Displaying results from a find path
			flattenedObjects = _debugAPI.findPath(referencePathFrom, referencesTo);
			if (flattenedObjects == null)
			{
				flattenedObjects = new int[0];
			}
			// A find-path result is an explicit chain of objects, so code references are never
			// mixed in.
			codeRefs = false;
		}
		else
		{
			// grab the flat list of 'em.
			flattenedObjects = _debugAPI.bulkObjectLoad(referencesTo, referencesFrom, refLayer, referencesToRecursive);

			// Load program code and/or local references in batches
			if (codeRefs)
			{
				_debugAPI.bulkObjectLoadCodeReferences(referencesTo, referencesToRecursive);
			}

			int start = 0;
			while (true)
			{
				progressCallback.reportProgress(start, flattenedObjects.length);

				// The batch call returns the next start index, or -1 once every batch is loaded;
				// bulkObjectLoadDone must be called on both the finish and cancel paths.
				start = _debugAPI.bulkObjectLoadBatch(flattenedObjects, start);
				if (start == -1)
				{
					_debugAPI.bulkObjectLoadDone();
					break;
				}

				if (progressCallback.isCancelled())
				{
					_debugAPI.bulkObjectLoadDone();

					// Cancelling wipes the object list and history so no partly loaded state
					// remains visible.
					cleanUp();
					progressCallback.finish();
					return;
				}
			}
		}

		// Arrays get BATCH_SIZE (102400) extra slots beyond the flat list to hold code references
		// and snapshot deletions appended after the object pass. For example, 5000 objects gives
		// arrays of 107400.
		objectRefs = new int[flattenedObjects.length + BATCH_SIZE];
		objectStatus = new int[flattenedObjects.length + BATCH_SIZE];
		objectTypes = new DebugType[flattenedObjects.length + BATCH_SIZE];
		objectPids = new int[flattenedObjects.length + BATCH_SIZE];

		//
		// First get the object references
		//
		ref = referencesTo;
		i = 0;
		while (true)
		{
			if (progressCallback.isCancelled())
			{
				cleanUp();
				progressCallback.finish();
				return;
			}

			progressCallback.reportProgress(objectsProcessed, flattenedObjects.length);
			try
			{
				// The flat list may or may not end with a 0 terminator; the bounds catch ends the
				// loop when it does not.
				ref = flattenedObjects[i++];
			}
			catch (ArrayIndexOutOfBoundsException e)
			{
				// Safety so we can't end up in a loop
				break;
			}
			// A zero ref marks the end of the list.
			if (ref == 0)
			{
				break;
			}

			// Increment number processed
			objectsProcessed++;

			// Grab the info about the object
			int info = _debugAPI.getRefInfo(ref);
			int status = 0;

			// Now convert the status to the attributes we are
			// tracking.
			if ((info & 2) != 0)
			{
				status = status | FLAG_GROUPED;
			}

			if ((info & 0x10) != 0)
			{
				status = status | FLAG_PERSISTENT;
			}

			if ((info & 0x20) != 0)
			{
				status = status | FLAG_RAM;
			}
			if ((info & 0x800) != 0)
			{
				status = status | FLAG_CODE;
			}

			if ((info & 0x400) != 0)
			{
				status = status | FLAG_ROOT;
			}

			if ((info & 8) != 0)
			{
				status = status | FLAG_REFERENCED_BY_LOCAL;
			}
			if ((info & 4) != 0)
			{
				status = status | FLAG_REFERENCED_BY_STATIC;
			}

			if ((info & 0x40) != 0)
			{
				status = status | FLAG_ARRAY_PIECE;
			}

			// Grab type as well (needed for filtering and spider back
			// refs)
			DebugType etype = _debugAPI.getObjectType(ref);
			// and the owner pid
			int pid = _debugAPI.getRefAllocPid(ref);

			if (_debugAPI.getIsRootObject(ref))
			{
				status |= FLAG_ROOTS_LOCATION;
			}

			objectStatus[objectCount] = status;
			objectRefs[objectCount] = ref;
			objectPids[objectCount] = pid;
			objectTypes[objectCount] = etype;
			objectCount++;
		}

		//
		// Next, get all the local or static references
		//
		if (codeRefs)
		{
			ref = referencesTo;
			i = 0;
			int origObjectCount = objectCount;

			ref = 0;
			while (true)
			{
				if (progressCallback.isCancelled())
				{
					cleanUp();
					progressCallback.finish();
					return;
				}

				progressCallback.reportProgress(objectsProcessed, flattenedObjects.length);

				try
				{
					ref = _debugAPI.nextCodeReference(ref, referencesTo, referencesToRecursive);
				}
				catch (IDEError ex)
				{
					ref = 0;
					ex.printStackTrace();
					break;
				}

				if (ref == 0)
				{
					break;
				}

				// Grab info about this
				int info = _debugAPI.getCodeReferenceInfo(referencesTo, referencesToRecursive, ref);

				// For now, take a shot that the code ref is in a roots
				// location (not the same as root, so added
				// FLAG_ROOTS_LOCATION).
				objectStatus[objectCount] = ((info & 8) != 0 ? FLAG_LOCAL_CODE_REF : FLAG_STATIC_REF)
						| FLAG_ROOTS_LOCATION;
				objectRefs[objectCount] = ref;
				objectCount++;

				objectsProcessed++;
			}
		}

		// Filter/merge with snapshot if required
		if (callBack.getSnapshotFilterIndex() == 1)
		{
			diffSnapshot();
		}
	}

	public boolean allowExpensiveOperations()
	{
		return false;
	}

	// Filter definitions
	public static String[] getLocationFilterStrings()
	{
		return new String[] { Resources.get("ObjectsLocationAll"), Resources.get("ObjectsLocationRoots"),
				Resources.get("ObjectsLocationGrouped"), Resources.get("ObjectsLocationPersistent"),
				Resources.get("ObjectsLocationRAM"), Resources.get("ObjectsLocationTransient"),
				Resources.get("ObjectsLocationPlaintext"), Resources.get("ObjectsLocationNonCode") };
	}

	// Filter definitions
	public static String[] getSnapshotFilterStrings()
	{
		return new String[] { Resources.get("ObjectsShowAll"), Resources.get("ObjectsCompare") };
	}

	/**
	 * Returns the value to display for the given column at the current line
	 */
	public Object getValue(ContentsLine cl, int column)
	{
		// Size column
		if (column == COL_SIZE)
		{
			if (cl.getSize() <= 0)
			{
				return "";
			}

			return Integer.toString(cl.getSize());
		}

		return super.getValue(cl, column);
	}

	int getHiliteRef()
	{
		return referencesTo;
	}

	// List of popup menu keys
	private String popupKeys[] = { "", "PopupObjectsShowReferencesTo", "PopupObjectsShowReferencesToNextLayer",
			"PopupObjectsShowReferencesToRecursive", "PopupObjectsShowReferencesFrom", "",
			"PopupObjectsShowCodeOrStatic", "PopupObjectsShowReferencePath" };

	// The matching actions (corresponding to count to 'popupKeys')
	private Action popupActions[] = { null, new Action()
	{
		public void run() throws IDEError
		{
			showReferencesTo();
		}
	}, new Action()
	{
		public void run() throws IDEError
		{
			showNextLayerReferences();
		}
	}, new Action()
	{
		public void run() throws IDEError
		{
			showRecursiveReferences();
		}
	}, new Action()
	{
		public void run() throws IDEError
		{
			showReferencesFrom();
		}
	}, null, new Action()
	{
		public void run() throws IDEError
		{
			goToReference();
		}
	}, new Action()
	{
		public void run() throws IDEError
		{
			findPath();
		}
	} };

	Vector getMenuKeys()
	{
		Vector v = super.getMenuKeys();
		for (int i = 0; i < popupKeys.length; i++)
		{
			v.addElement(popupKeys[i]);
		}
		return v;
	}

	public Hashtable getPopupActions()
	{
		Hashtable popupActions = super.getPopupActions();

		for (int i = 0; i < popupKeys.length; i++)
		{
			if (popupKeys[i].length() != 0)
			{
				popupActions.put(popupKeys[i], this.popupActions[i]);
			}
		}
		return popupActions;
	}

	public static String getColumnName(int i)
	{
		if (i == COL_SIZE)
		{
			return Resources.get("VarSize");
		}

		return VarContentsHelper.getColumnName(i);
	}

	// method to get set of strings including subclasses of baseName
	static Hashtable getClassFilter(BaseDebugAPI _debugAPI, String filter, boolean showSubClasses)
	{
		// A null or empty filter returns null, which turns off class filtering for ClassType
		// objects.
		if (filter == null || filter.length() == 0)
		{
			return null;
		}

		Hashtable classFilter = new Hashtable();
		Vector classes = _debugAPI.getClasses();
		// Populate the classFilter
		for (int j = 0; j < classes.size(); j++)
		{
			// Grab the next class, super-class & interface
			ClassType origC = (ClassType) classes.elementAt(j);
			ClassType superC = origC;
			String className = origC.getClassName();

			if (className.contains(filter))
			{
				classFilter.put(className, className);
			}

			if (showSubClasses)
			{
				// Search back throughout all the inheritance listings
				do
				{
					String name = superC.getClassName();
					if (name.contains(filter))
					{
						classFilter.put(className, className);
					}

					// Check for matches to interface
					for (int i = superC.getInterfaceCount() - 1; i >= 0; i--)
					{
						ClassType inf = superC.getInterface(i);
						String inter = inf.getClassName();
						if (inter.contains(filter))
						{
							classFilter.put(className, className);
							break;
						}
					}

					superC = _debugAPI.getSuperClass(superC);
				}
				while (superC != null);
			}
		}

		return classFilter;
	}
}
