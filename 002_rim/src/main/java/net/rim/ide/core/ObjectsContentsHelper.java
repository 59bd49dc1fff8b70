/*
 * Backs an objects view of a paused debug target. reload asks the debug API for a list of
 * references: all objects, references to or from one object, or a path between two objects. It
 * stores each entry's status bits, type and allocating process id in parallel arrays, and with the
 * Compare snapshot filter it turns that list into a diff against a saved snapshot. updateContents
 * filters those arrays by location, process and type, builds a display line for each entry that
 * passes, and writes the count, size, added and deleted texts through the Callback. applyQuery
 * pushes each query onto a navigable history list, and its busy flag stops filterChanged and
 * updateContents from reacting while it drives the callback's setters.
 */
package net.rim.ide.core;

import net.rim.ide.DebugAddress;
import net.rim.ide.DebugValue;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

import net.rim.dwarf.DebugClass;
import net.rim.dwarf.DebugField;
import net.rim.dwarf.DebugVariable;
import net.rim.dwarf.DebugMethod;
import net.rim.dwarf.Type;

public class ObjectsContentsHelper extends VarContentsHelper {
	private static final int SORT_BY_NAME = 0;
	private static final int SORT_BY_TYPE = 1;
	private static final int SORT_BY_COUNT = 2;
	private static final int SORT_BY_SIZE = 3;
	private static final int SORT_BY_REFERENCES = 4;
	private static final int SORT_BY_ADDRESS = 5;
	private static final int SORT_BY_PID = 6;
	private static final int SORT_BY_STATUS = 7;

	
	/*
	 * BEGIN CALLBACK
	 */
	
	public interface Callback extends VarContentsHelper.Callback {
		/**
		 * Getters and setters for the filter controls. applyQuery and restoreHistoryEntry drive
		 * the setters, and filterChanged compares the getters against the current history entry.
		 */
		public void setProcessFilterText(String text);
		public String getProcessFilterText();
		public void setTypeFilterText(String text);
		public String getTypeFilterText();
		public void setIncludeAllInstances(boolean selected);
		public boolean getIncludeAllInstances();
		public void setLocationFilterIndex(int index);
		public int getLocationFilterIndex();
		public void setSnapshotFilterIndex(int index);
		public int getSnapshotFilterIndex();
		
		/**
		 * Enabled states of the history navigation buttons, kept in step with historyIndex by
		 * applyQuery and the four history methods.
		 */
		public void setForwardButtonEnabled(boolean enabled);
		public void setEndButtonEnabled(boolean enabled);
		public void setStartButtonEnabled(boolean enabled);
		public void setBackButtonEnabled(boolean enabled);

		/**
		 * Summary labels written at the end of updateContents; the added and deleted texts receive
		 * null when their count is zero.
		 */
		public void setDeletedText(String text);
		public void setAddedText(String text);
		public void setStatusText(String text);
		public void setSizeText(String text);
		/**
		 * Used by findPath to obtain the start reference of a path; a return of zero makes
		 * findPath give up.
		 */
		public int askForPathFrom(String message);
	}
	
	/**
	 * The callback object.
	 */
	private Callback callback;
		
	/**
	 * Keeps a typed copy so the extended interface's methods can be called, and hands the same
	 * object to the base class.
	 */
	public void setCallBack(Callback callback) {
		this.callback = callback;
		super.setCallBack(callback);
	}
	
	/*
	 * END CALLBACK
	 */

	public static final int COL_SIZE = 3;
	/**
	 * One more than the size column's index, so the size column at index 3 is the last of four.
	 */
	public static final int NUM_COLUMNS = COL_SIZE+1;
	
	/**
	 * Spare slots added beyond the loaded reference count in reload, leaving room for code
	 * references appended after the objects and for deleted entries written by mergeSnapshot.
	 */
	private static final int INITIAL_CAPACITY = 100 * 1024;

	/**
	 * Parallel arrays, valid for indexes 0 to loadedCount-1: the reference, status bits, type and
	 * allocating process id of each loaded entry. reload replaces them with larger ones.
	 */
	private int[] objectRefs = new int[1];
	private int[] objectStatus = new int[1];
	private Type[] objectTypes = new Type[1];
	private int[] objectPids = new int[1];
	private int[] sortedIndexes;

	private int loadedCount = 0;

	/**
	 * Copy of the loaded list taken by setSnapshot. mergeSnapshot walks it alongside the current
	 * list, and the merge relies on both being in ascending reference order.
	 */
	private int[] snapshotRefs;
	private int[] snapshotPids;
	private Type[] snapshotTypes;
	private int snapshotCount;
		
	/**
	 * Current query parameters. referencesToRef, referencesFromRef and referencePathFrom are zero
	 * when unused, and a refLayer of Integer.MAX_VALUE marks the unlimited recursive query.
	 */
	private int referencesToRef;
	private boolean referencesToRecursive;
	private int referencesFromRef;
	private int referencePathFrom;
	private int refLayer;

	/**
	 * The two low bits of objectStatus form the added/deleted kind, read by masking with
	 * KIND_ADDED | KIND_DELETED; the higher values are independent flags that combine by OR.
	 */
	private static final int KIND_NONE = 0;
	private static final int KIND_ADDED = 1;
	private static final int KIND_DELETED = 2;
	private static final int KIND_UNCHANGED = 3;
	private static final int KIND_MASK_UNUSED = 4;
	private static final int FLAG_PERSISTENT = 8;
	private static final int FLAG_STATIC_REFERENCED = 16;
	private static final int FLAG_LOCAL_REFERENCED = 32;
	private static final int FLAG_CODE_REFERENCE = 64;
	private static final int FLAG_STATIC = 128;
	private static final int FLAG_RAM = 256;
	private static final int FLAG_TRANSIENT = 512;
	private static final int FLAG_ROOT = 1024;
	private static final int FLAG_LOCATION_MASK = 
		KIND_MASK_UNUSED | FLAG_PERSISTENT | FLAG_RAM | FLAG_TRANSIENT | FLAG_ROOT;
	private static final int FLAG_ARRAY_PIECE = 2048;
	private static final int FLAG_CODE = 4096;

	/**
	 * Stack of History entries. historyIndex points at the entry being shown and is -1 while the
	 * stack is empty; applyQuery drops every entry after historyIndex before appending a new one.
	 */
	private Vector history = new Vector();
	private int historyIndex = -1;
	
	/**
	 * Set while applyQuery or restoreHistoryEntry push values into the callback. While it is set,
	 * filterChanged, updateContents and nested applyQuery calls return at once instead of starting
	 * another query.
	 */
	private boolean busy = false;
	/**
	 * Popup keys, index-aligned with menuActions; an empty key has a null action and
	 * getPopupActions does not register it.
	 */
	private String[] MENU_KEYS = {
			"",
			"PopupObjectsShowReferencesTo",
			"PopupObjectsShowReferencesToNextLayer",
			"PopupObjectsShowReferencesToRecursive",
			"PopupObjectsShowReferencesFrom",
			"",
			"PopupObjectsShowCodeOrStatic",
			"PopupObjectsShowReferencePath",
		};
		
	/**
	 * Handlers for MENU_KEYS at the same index; each delegates to the matching query method below.
	 */
	private MenuAction[] menuActions = {
		null,
		// PopupObjectsShowReferencesTo
		new MenuAction() {
			public void invoked() throws IDEError {
				showReferencesTo();
			}
		},
		// PopupObjectsShowReferencesToNextLayer
		new MenuAction() {
			public void invoked() throws IDEError {
				showReferencesNextLayer();
			}
		},
		// PopupObjectsShowReferencesToRecursive
		new MenuAction() {
			public void invoked() throws IDEError {
				showReferencesRecursive();
			}
		},
		// PopupObjectsShowReferencesFrom
		new MenuAction() {
			public void invoked() throws IDEError {
				showReferencesFrom();
			}
		},
		null,
		// PopupObjectsShowCodeOrStatic
		new MenuAction() {
			public void invoked() throws IDEError {
				showReferenceSource();
			}
		},
		// PopupObjectsShowReferencePath
		new MenuAction() {
			public void invoked() throws IDEError {
				findPath();
			}
		},
	};

	public ObjectsContentsHelper(DebugAPIHost ide, BaseDebugAPI debugAPI) {
		super(ide, debugAPI);
	}

	/**
	 * When sorting by the size column, puts the largest items first
	 */
	protected void addPendingLines(Vector v) throws IDEError {
		// The comparator subtracts o1's size from o2's, giving descending order: sizes 10 and 40
		// compare as 30 > 0, so the 40 line comes first. The vector is sorted before being passed
		// to the base class.
		if (isSortable() && getSortBy()==COL_SIZE) {
			Util.vectorSort(v, new Comparator() {
				public int compare(Object o1, Object o2) {
					return ((PendingVariableLine)o2).getSize(ObjectsContentsHelper.this) -
					       ((PendingVariableLine)o1).getSize(ObjectsContentsHelper.this);
				}
			});
		}
		super.addPendingLines(v);
	}

	/**
	 * Re-runs the current reference query with the live filter values from the callback, which
	 * pushes a fresh history entry and reloads.
	 */
	private void reloadQuery() throws IDEError {
		applyQuery(
			getSortBy(),
			referencesToRef,
			referencesToRecursive,
			refLayer,
			referencesFromRef,
			referencePathFrom,
			callback.getProcessFilterText(),
			callback.getTypeFilterText(),
			callback.getIncludeAllInstances(),
			callback.getLocationFilterIndex(),
			callback.getSnapshotFilterIndex()
		);
	}
	
	/**
	 * Copies the query fields of the entry at historyIndex back into this helper and the callback,
	 * then reloads and moves the cursor to the row and column saved by saveWindowPosition. It adds
	 * no history, so callers set historyIndex and the navigation buttons first.
	 */
	private void restoreHistoryEntry() {
		History h = (History)history.elementAt(historyIndex);
		referencesToRef = h.getReferencesTo();
		referencesToRecursive = h.getReferencesToRecursive();
		refLayer = h.getRefLayer();
		referencesFromRef = h.getReferencesFrom();
		referencePathFrom = h.getReferencePathFrom();
		// busy keeps the setters' filterChanged from taking the restored filters for a new query.
		busy = true;
		callback.setProcessFilterText(h.getProcessFilterText());
		callback.setTypeFilterText(h.getTypeFilterText());
		callback.setIncludeAllInstances(h.getIncludeAllInstances());
		callback.setLocationFilterIndex(h.getLocationFilterIndex());
		callback.setSnapshotFilterIndex(h.getSnapshotFilterIndex());
		busy = false;
		// The sort is applied after busy is cleared, and column headers and a reload follow so the
		// view matches the restored query.
		setSortBy(h.getSortBy());
		setSortDescending(h.getSortDescending());
		callback.columnHeadersChanged();
		callback.reload();
		callback.moveCursorTo(h.getRow(),h.getColumn());
	}
		
	/**
	 * Records cursor and sort state into an entry so that returning to it can restore them.
	 */
	private void saveWindowPosition(History h) {
		h.setWindowPosition(
			callback.getSelectedRow(),
			callback.getSelectedColumn(),
			getSortBy(),
			isSortDescending()
		);
	}

	/**
	 * Makes the given parameters the current query. It stores them, pushes them into the filter
	 * controls, truncates forward history, saves the position of the entry being left, appends a
	 * new History entry and reloads. The snapshot filter control is not set here; callers set it
	 * before calling.
	 */
	private void applyQuery(
		int sortBy,
		int referencesTo,
		boolean referencesToRecursive,
		int refLayer,
		int referencesFrom,
		int referencePathFrom,
		String processFilterText,
		String typeFilterText,
		boolean includeAllInstances,
		int locationFilterIndex,
		int snapshotFilterIndex
	) throws IDEError {
		// Ignores calls made while another applyQuery or a restore is pushing values into the
		// controls.
		if (busy) {
			return;
		}
		// Location index 1 (roots) is refused when versionCheck(1, 38) fails: the error is shown
		// and the filter falls back to index 0 before anything is stored.
		if (locationFilterIndex==1 && !_debugAPI.versionCheck(1, 38)) {
			_ide.error("ErrorObjectRootsNotSupported");
			callback.setLocationFilterIndex(0);
			locationFilterIndex = 0;
		}
		// busy stays set through the history bookkeeping, so the control setters below cannot
		// trigger filterChanged into a second applyQuery.
		busy = true;
		this.referencesToRef = referencesTo;
		this.referencesToRecursive = referencesToRecursive;
		this.refLayer = refLayer;
		this.referencesFromRef = referencesFrom;
		this.referencePathFrom = referencePathFrom;
		callback.setProcessFilterText(processFilterText);
		callback.setTypeFilterText(typeFilterText);
		callback.setIncludeAllInstances(includeAllInstances);
		callback.setLocationFilterIndex(locationFilterIndex);
		
		// Moves past the current entry and drops forward entries. With 5 entries and historyIndex
		// 1, the index becomes 2 and entries 2 to 4 are removed, so the new entry lands at index
		// 2. From an empty history the index goes from -1 to 0.
		historyIndex++;
		while (historyIndex < history.size()) {
			history.remove(historyIndex);
		}
		// The last remaining entry is the one being left, so its cursor and sort are saved before
		// the new entry is appended.
		if (history.size() > 0) {
			saveWindowPosition((History)history.elementAt(history.size()-1));
		}
		history.addElement(new History(
			referencesTo, 
			referencesToRecursive, 
			refLayer, 
			referencesFrom, 
			referencePathFrom, 
			processFilterText,
			typeFilterText,
			includeAllInstances,
			locationFilterIndex,
			snapshotFilterIndex
		));
		
		// The new entry is now the last one, so forward and end are off; back and start are
		// enabled only when an earlier entry exists.
		callback.setForwardButtonEnabled(false);
		callback.setEndButtonEnabled(false);
		callback.setStartButtonEnabled(historyIndex != 0);
		callback.setBackButtonEnabled(historyIndex != 0);
		busy = false;
		// setSortBy runs after busy is cleared and before the reload, so the requested sort
		// applies to the new data.
		setSortBy(sortBy);
		callback.reload();
	}
	
	/**
	 * Starts a new query only when a control differs from the current history entry, so setter
	 * echoes and unchanged edits add no history. With no history yet it just reloads.
	 */
	public void filterChanged() throws IDEError {
		if (busy) {
			return;
		}
		_debugAPI.mustBePaused();
		if (history.size() > 0) {
			History h = (History)history.elementAt(historyIndex);
			if (
				!callback.getProcessFilterText().equals(h.getProcessFilterText())
				||
				!callback.getTypeFilterText().equals(h.getTypeFilterText())
				||
				callback.getIncludeAllInstances()!=h.getIncludeAllInstances()
				||
				callback.getSnapshotFilterIndex()!=h.getSnapshotFilterIndex()
				||
				callback.getLocationFilterIndex()!=h.getLocationFilterIndex()
			) {
				reloadQuery();
			}
		} else {
			callback.reload();
		}
	}
	
	/**
	 * Entries appended from nextCodeReference carry one of these flags; their objectRefs slot
	 * holds a code-reference handle rather than an object reference.
	 */
	private boolean isCodeReference(int index) {
		return (objectStatus[index] & (FLAG_STATIC | FLAG_CODE_REFERENCE)) != 0;
	}
	
	/**
	 * Builds a comma-separated list starting from null: null, then A, then B gives "A, B".
	 */
	private String appendStatus(String status, String addThis) {
		if (status == null) {
			return addThis;
		}
		return status + ", " + addThis;
	}
	
	/**
	 * Resolves a static code reference to its field by matching the module id and static offset
	 * across every class. It returns null when nothing matches, and callers then show the unknown
	 * text or raise an error.
	 */
	private DebugField findStaticField(int ref) throws IDEError {
		int staticOffset = _debugAPI.getCodeReferenceOffset(referencesToRef, referencesToRecursive, ref);
		int module = _debugAPI.getCodeReferenceModule(referencesToRef, referencesToRecursive, ref);
		Vector classes = _debugAPI.getClasses();
		for (int classIndex=0; classIndex<classes.size(); classIndex++) {
			DebugClass ct = (DebugClass)(classes.elementAt(classIndex));
			if (ct.getModuleId() == module) {
				for (int staticIndex=0; staticIndex<ct.getNumStatics(); staticIndex++) {
					DebugField f = ct.getStatic(staticIndex);
					if (f.getOffset() == staticOffset) {
						return f;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Builds the display lines from the loaded arrays using the current filters, then writes the
	 * summary texts. It does nothing while the target is running or while busy is set.
	 */
	public void updateContents() throws IDEError {
		if (!_debugAPI.isPaused()) {
			return;
		}
		if (busy) {
			return;
		}
		if (!_debugAPI.isPaused()) {
			return;
		}

		// startUpdateContents and endUpdateContents bracket the line building; the early returns
		// above happen before the bracket is opened.
		startUpdateContents();

		String unknown = Resources.get("ObjectsUnknown");
		String resAdd = Resources.get("ObjectsAdd");
		String resDelete = Resources.get("ObjectsDelete");
		String resObjectsReferencedByLocal = Resources.get("ObjectsReferencedByLocal");
		String resObjectsReferencedByStatic = Resources.get("ObjectsReferencedByStatic");
		String resObjectsGrouped = Resources.get("ObjectsGrouped");
		String resObjectsPersistent = Resources.get("ObjectsPersistent");
		String resObjectsRAM = Resources.get("ObjectsRAM");
		String resObjectsCode = Resources.get("ObjectsCode");
		String resObjectsArrayPiece = Resources.get("ObjectsArrayPiece");
		String resObjectsOutOfScopeLocalOrTemp = Resources.get("ObjectsOutOfScopeLocalOrTemp");
		String resObjectsLocalReference = Resources.get("ObjectsLocalReference");
		String resObjectsStaticReference = Resources.get("ObjectsStaticReference");
		String resObjectsDeleted = Resources.get("ObjectsDeleted");
		String resObjectsAdded = Resources.get("ObjectsAdded");
		String resObjectsNumObjects = Resources.get("ObjectsNumObjects");
		String resObjectsSizeLabel = Resources.get("ObjectsTotalSize");
		String resObjectsReferencesFrom = Resources.get("ObjectsReferencesFrom");
		String resObjectsReferencesTo = Resources.get("ObjectsReferencesTo");
		
		String displayName;
		String typeFilterString = callback.getTypeFilterText();
		// A null class filter means there is no type filter text; otherwise it holds the names of
		// the matching classes.
		Hashtable classFilter = getClassFilter(_debugAPI, typeFilterString, callback.getIncludeAllInstances());
		int processFilter;
		// Blank or non-numeric process filter text becomes -1, which turns process filtering off.
		try {
			processFilter = Integer.parseInt(
				callback.getProcessFilterText().trim()
			);
		}
		catch (Throwable t) {
			processFilter=-1;
		}
		int added = 0;
		int deleted = 0;
		int total = 0;
		int totalSize = 0;
		int locationAnd;
		int locationEqu;
		// Each location choice becomes a mask and an expected value for (status & locationAnd) ==
		// locationEqu. Transient keeps entries with neither the RAM nor the persistent bit,
		// Non-code keeps entries without FLAG_CODE, and the default 0/0 keeps everything.
		switch (callback.getLocationFilterIndex()) {
			case 1:	// "Roots"
				locationAnd = FLAG_ROOT;
				locationEqu = FLAG_ROOT;
				break;
			case 2:	// "Grouped"
				locationAnd = KIND_MASK_UNUSED;
				locationEqu = KIND_MASK_UNUSED;
				break;
			case 3:	// "Persistent"
				locationAnd = FLAG_PERSISTENT;
				locationEqu = FLAG_PERSISTENT;
				break;
			case 4: // "RAM"
				locationAnd = FLAG_RAM;
				locationEqu = FLAG_RAM;
				break;
			case 5: // "Transient"
				locationAnd = FLAG_RAM | FLAG_PERSISTENT;
				locationEqu = 0;
				break;
			case 6: // "Plaintext"
				locationAnd = FLAG_TRANSIENT;
				locationEqu = FLAG_TRANSIENT;
				break;
			case 7:	// "Non-code"
				locationAnd = FLAG_CODE;
				locationEqu = 0;
				break;
			default:
				locationAnd = 0;
				locationEqu = 0;
				break;
		}
		Vector pendingLines = new Vector();
		for (int i=0; i<loadedCount; i++) {
			Type type;
			int ref = objectRefs[i];
			int iStat = objectStatus[i];
			if (
				(iStat & locationAnd) != locationEqu
			) {
				continue;
			}
			// Code-reference entries have no process id, so they count as pid 0 and are dropped by
			// any process filter other than 0.
			int pid = 0;
			if (!isCodeReference(i)) {
				pid = objectPids[i];
			}
			if (
				(processFilter != -1 && pid != processFilter)
			) {
				continue;
			}
			type = objectTypes[i];
			// Class types must appear in the class filter, and other non-null types must contain
			// the filter text. Null types pass, and empty filter text passes everything because
			// indexOf of "" is 0.
			if (
				(type instanceof DebugClass) ? classFilter != null && classFilter.get(type.toString())==null :
				typeFilterString != null && type!=null && type.toString().indexOf(typeFilterString) < 0
			) {
				continue;
			}
			// The count and total size include every entry that passes the filters, including code
			// references and deleted entries; the size is getObjectSize of the stored ref.
			total++;
			totalSize += _debugAPI.getObjectSize(ref); 
			String status = null;
			// KIND_UNCHANGED has both bits set and matches neither case, so its status stays null.
			switch (iStat & (KIND_ADDED | KIND_DELETED)) {
				case KIND_ADDED:
					status = resAdd;
					added++;
					break;
				case KIND_DELETED:
					status = resDelete;
					deleted++;
					break;
			}
			if ((iStat & FLAG_LOCAL_REFERENCED ) != 0) {
				status = appendStatus(status, resObjectsReferencedByLocal);
			}
			if ((iStat & FLAG_STATIC_REFERENCED ) != 0) {
				status = appendStatus(status, resObjectsReferencedByStatic);
			}
			if ((iStat & KIND_MASK_UNUSED) != 0) {
				status = appendStatus(status, resObjectsGrouped);
			}
			if ((iStat & FLAG_PERSISTENT) != 0) {
				status = appendStatus(status, resObjectsPersistent);
			}
			if ((iStat & FLAG_RAM) != 0) {
				status = appendStatus(status, resObjectsRAM);
			}
			if ((iStat & FLAG_CODE) != 0) {
				status = appendStatus(status, resObjectsCode);
			}
			if ((iStat & FLAG_ARRAY_PIECE) != 0) {
				status = appendStatus(status, resObjectsArrayPiece);
			}
			// A local code reference becomes a line naming the referenced object, the local and
			// the method. The local's name is found by matching its local number in the method's
			// local info at the reference's IP; otherwise the out-of-scope text is used.
			if ((iStat & FLAG_CODE_REFERENCE) != 0) {
				DebugAddress where = _debugAPI.getCodeReferenceWhere(referencesToRef, referencesToRecursive, ref);
				DebugMethod method = _debugAPI.getDebugMethod(where);
				int local = _debugAPI.getCodeReferenceLocal(referencesToRef, referencesToRecursive, ref);
				String methodName = unknown;
				String localName = resObjectsOutOfScopeLocalOrTemp;
				if (method != null) {
					methodName = method.getFullName();
					Vector li = _debugAPI.getLocalInfo(method, where.getIP());
					// The loop has no break, so a later match with the same local number
					// overwrites an earlier one.
					for (int j=0; j<li.size(); j++) {
						DebugVariable dl = (DebugVariable)li.elementAt(j);
						if (dl.getLocalNum() == local) {
							localName = dl.getName();
						}
					}
				}
				String refToString = Util.hexRef(
					_debugAPI.getCodeReferenceRef(referencesToRef, referencesToRecursive, ref)
				);
				// Code-reference lines carry no type or value, only the label and the referenced
				// object's hex string.
				pendingLines.addElement(new PendingVariableLine(
					5,
					false,
					i,
					0, // indent
					0,
					0,
					null, // key
					0,
					Util.subst(
						resObjectsLocalReference,
						refToString,
						localName,
						methodName
					),
					refToString, // refString
					null, // type
					""
				));
			} else if ((iStat & FLAG_STATIC) != 0) {
				// Static references are labelled with the field from findStaticField, or with the
				// unknown text when no field matches.
				DebugField f = findStaticField(ref);
				String fieldName = unknown;
				if (f != null) {
					fieldName = f.getFullName();
				}
				String refToString = Util.hexRef(
					_debugAPI.getCodeReferenceRef(referencesToRef, referencesToRecursive, ref)
				);
				displayName = Util.subst(
					resObjectsStaticReference,
					refToString,
					fieldName
				);
				pendingLines.addElement(new PendingVariableLine(
					5,
					false,// editable
					i,
					0, // indent
					0,
					0,
					null, // key
					0,
					displayName, // displayName
					refToString, // refString
					null, // type
					""
				));
			} else {	// not a code reference
				// For object lines the status list follows the process name after ": "; with no
				// status the label is just the process name.
				if (status==null) {
					status = "";
				} else {
					status = ": "+status;
				}
				status = _debugAPI.getProcessName(pid) + status;
				// Interned, so rows with the same label share one string instance.
				displayName = status.intern();
				// Deleted entries are built from snapshot data, so their line is not editable and
				// shows only the hex reference.
				if ((iStat & KIND_DELETED ) != 0) {
					// is deleted...don't have a real value
					pendingLines.addElement(new PendingVariableLine(
						5,
						false,// editable
						i,
						0, // indent
						0,
						0,
						null, // key
						0,
						displayName, // displayName
						Util.hexRef(ref), // refString
						type,
						""
					));
				} else {
					// Live objects get an editable line backed by a DebugValue of the object's
					// type and reference.
					pendingLines.addElement(new PendingVariableLine(
						3,
						true,
						i,
						0, // indent
						0,
						objectRefs[i],
						null, // key
						0,
						displayName, // displayName
						null, // refString
						type,
						new DebugValue(_ide, type, ref)
					));
				}
			}
		}
		// Sorting by the size column happens inside addPendingLines before the lines reach the
		// base class.
		addPendingLines(pendingLines);
		String numObjStr = ""+total;
		String numObjSize=""+totalSize;
		// The status text names the query target when there is one; references-to takes precedence
		// over references-from.
		if (referencesToRef != 0) {
			callback.setStatusText(
				"  " +
				Util.subst(
					resObjectsReferencesTo,
					numObjStr,
					Util.hexRef(referencesToRef)
				)
			);
		} else if (referencesFromRef != 0) {
			callback.setStatusText(
				"  " +
				Util.subst(
					resObjectsReferencesFrom,
					numObjStr,
					Util.hexRef(referencesFromRef)
				)
			);
		} else {
			callback.setStatusText(
				Util.subst(
					resObjectsNumObjects,
					numObjStr
				)
			);
		}
		callback.setSizeText(
			Util.subst(
				resObjectsSizeLabel,
				numObjSize
			)
		);
		// A zero count clears the added or deleted text by passing null.
		if (added == 0) {
			callback.setAddedText(null);
		} else {
			callback.setAddedText(
				Util.subst(
					resObjectsAdded,
					Integer.toString(added)
				)
			);
		}
		if (deleted == 0) {
			callback.setDeletedText(null);
		} else {
			callback.setDeletedText(
				Util.subst(
					resObjectsDeleted,
					Integer.toString(deleted)
				)
			);
		}

		endUpdateContents();
	}
	/**
	 * With no history yet, reloadQuery creates the first entry from the current controls; after
	 * that, the current query is reloaded without adding history.
	 */
	public void refresh() throws IDEError {
		_debugAPI.mustBePaused();
		if (history.size() == 0) {
			reloadQuery();
		} else {
			callback.reload();
		}
	}
	/**
	 * Runs garbage collection on the target before reloading, so objects it frees drop out of the
	 * list.
	 */
	public void gc() throws IDEError {
		_debugAPI.mustBePaused();
		_debugAPI.GC();
		if (history.size() == 0) {
			reloadQuery();
		} else {
			callback.reload();
		}
	}
	/**
	 * Sums recursiveObjectSize over the top-level rows (indent 0); a negative size aborts with an
	 * IDEError naming the row. Totals above 1024000 are divided by 1024 and suffixed with K, so
	 * 2048000 is shown as 2000 formatted by _commaFormat followed by K.
	 */
	public void totalReachableSize() throws IDEError {
		_debugAPI.mustBePaused();
		int lines = getRowCount();
		long total = 0;
		for (int i=0; i<lines; i++) {
			Line line = getLine(i);
			if (line.getIndent() == 0) {
				int size = _debugAPI.recursiveObjectSize(line.getRefValue());
				if (size < 0) {
					throw new IDEError(
						"Error: size for "+line.getDisplayName()+" "+
						line.getType()+" is "+size
					);
				}
				total += size;
			}
		}
		if (total > 1024000) {
			callback.displayLineAttribute(_commaFormat.format(total/1024)+"K");
		} else {
			callback.displayLineAttribute(_commaFormat.format(total));
		}
	}

	/**
	 * Saves the cursor of the entry being left, steps back one entry and restores it. At entry 0
	 * or with no history, it disables back and start and beeps instead.
	 */
	public void backHistory() throws IDEError {
		_debugAPI.mustBePaused();
		if (historyIndex <= 0) {
			callback.setBackButtonEnabled(false);
			callback.setStartButtonEnabled(false);
			callback.beep();
			return;
		}
		saveWindowPosition((History)history.elementAt(historyIndex));
		historyIndex--;
		if (historyIndex == 0) {
			callback.setBackButtonEnabled(false);
			callback.setStartButtonEnabled(false);
		}
		callback.setForwardButtonEnabled(true);
		callback.setEndButtonEnabled(true);
		restoreHistoryEntry();
	}

	/**
	 * Jumps to entry 0; unlike backHistory it does not save the cursor of the entry being left.
	 */
	public void startOfHistory() throws IDEError {
		_debugAPI.mustBePaused();
		if (historyIndex <= 0) {
			callback.setBackButtonEnabled(false);
			callback.setStartButtonEnabled(false);
			callback.beep();
			return;
		}
		historyIndex = 0;
		callback.setBackButtonEnabled(false);
		callback.setStartButtonEnabled(false);
		callback.setForwardButtonEnabled(true);
		callback.setEndButtonEnabled(true);
		restoreHistoryEntry();
	}

	/**
	 * Steps forward one entry and disables forward and end once the new index is the last. At the
	 * last entry it beeps instead.
	 */
	public void forwardHistory() throws IDEError {
		_debugAPI.mustBePaused();
		if (historyIndex + 1 >= history.size()) {
			callback.setForwardButtonEnabled(false);
			callback.setEndButtonEnabled(false);
			callback.beep();
			return;
		}
		historyIndex++;
		if (historyIndex + 1 >= history.size()) {
			callback.setForwardButtonEnabled(false);
			callback.setEndButtonEnabled(false);
		}
		callback.setBackButtonEnabled(true);
		callback.setStartButtonEnabled(true);
		restoreHistoryEntry();
	}

	/**
	 * Jumps to the last entry; like forwardHistory, it does not save the position of the entry
	 * being left.
	 */
	public void endOfHistory() throws IDEError {
		_debugAPI.mustBePaused();
		if (historyIndex + 1 >= history.size()) {
			callback.setForwardButtonEnabled(false);
			callback.setEndButtonEnabled(false);
			callback.beep();
			return;
		}
		historyIndex = history.size() - 1;
		callback.setForwardButtonEnabled(false);
		callback.setEndButtonEnabled(false);
		callback.setBackButtonEnabled(true);
		callback.setStartButtonEnabled(true);
		restoreHistoryEntry();
	}

	/**
	 * Maps a table row to the object reference it stands for. A top-level row uses its loaded
	 * entry; for code and static references the target object is fetched and codeRef keeps the
	 * handle. A nested row uses its own positive ref value. Row -1, or anything that cannot be
	 * resolved, yields ref 0, which callers treat as no selection.
	 */
	private ReferenceInfo getReferenceInfo(int row) throws IDEError {
		int codeRef = -1;
		int iStat = 0;
		int ref = 0;
		if (row != -1) {
			Line line = getLine(row);
			Line root = getRoot(line);
			if (root == line) {
				int index = root.getIndex();
				if (index >=0 && index < loadedCount) {
					iStat = objectStatus[index];
					ref = objectRefs[index];
					if ((iStat & (FLAG_STATIC | FLAG_CODE_REFERENCE)) != 0) {
						codeRef = ref;
						ref = _debugAPI.getCodeReferenceRef(
							referencesToRef,
							referencesToRecursive,
							ref
						);
					}
				}
			} else if (line.getRefValue() > 0) {
				ref = line.getRefValue();
			}
		}
		return new ReferenceInfo(ref, codeRef, iStat);
	}
	
	/**
	 * Resets the loaded data, query fields and history to empty and clears the summary texts;
	 * reload calls it when loading is stopped. The arrays are zeroed in place rather than
	 * reallocated.
	 */
	void cleanUp() {
		Arrays.fill(objectRefs, 0);
		Arrays.fill(objectStatus, 0);
		Arrays.fill(objectPids, 0);
		Arrays.fill(objectTypes, null);
		loadedCount = 0;
		referencesToRef = 0;
		refLayer = 0;
		referencesFromRef = 0;
		referencePathFrom = 0;
		referencesToRecursive = false;
		history.clear();
		historyIndex = -1;
		callback.setEndButtonEnabled(false);
		callback.setForwardButtonEnabled(false);
		callback.setBackButtonEnabled(false);
		callback.setStartButtonEnabled(false);
		callback.setAddedText(null);
		callback.setDeletedText(null);
		callback.setSizeText("");
		callback.setStatusText(Util.subst(Resources.get("ObjectsNumObjects"), "0"));
	}
	
	/**
	 * Starts an unfiltered query with every control reset to its first or blank value.
	 */
	private void resetQuery() throws IDEError {
		callback.setSnapshotFilterIndex(0);
		applyQuery(getSortBy(), 0, false, 0, 0, 0, "", "", false, 0, 0);
	}

	/**
	 * Starts a query listing only the objects of one process, with sort column index 2.
	 */
	public void showPid(int pid) throws IDEError {
		callback.setSnapshotFilterIndex(0);
		applyQuery(2, 0, false, 0, 0, 0, Integer.toString(pid), "", false, 0, 0);
	}
	
	/**
	 * Starts a query filtered by type name, optionally matching subclasses and implementers
	 * through getClassFilter.
	 */
	public void showAllInstances(String name, boolean includeAllInstances) throws IDEError {
		callback.setSnapshotFilterIndex(0);
		applyQuery(2, 0, false, 0, 0, 0, "", name, includeAllInstances, 0, 0);
	}

	/**
	 * Resets to an unfiltered query, then copies the loaded references, including any
	 * code-reference entries, as the comparison base. It records each reference's process id and
	 * type so that deleted objects can still be shown later.
	 */
	public void setSnapshot() throws IDEError {
		_debugAPI.mustBePaused();
		resetQuery();
		snapshotRefs = new int[objectRefs.length];
		snapshotPids = new int[objectRefs.length];
		snapshotTypes = new Type[objectRefs.length];
		snapshotCount = loadedCount;
		System.arraycopy(objectRefs, 0, snapshotRefs, 0, loadedCount);
		for (int i=0; i<snapshotCount; i++) {
			snapshotPids[i] = _debugAPI.getRefAllocPid(snapshotRefs[i]);
			snapshotTypes[i] = _debugAPI.getObjectType(snapshotRefs[i]);
		}
	}
	
	/**
	 * Writes one slot of the parallel arrays. A pid of 0 is looked up from the target, and a
	 * failed lookup leaves it 0.
	 */
	private void setObjectEntry(int index, int status, int pid, int ref, Type type) {
		objectStatus[index] = status;
		objectRefs[index] = ref;
		objectTypes[index] = type;
		if (pid == 0) {
			try {
				pid = _debugAPI.getRefAllocPid(ref);
			} catch (IDEError e) {
			}
		}
		objectPids[index] = pid;
	}
	
	/**
	 * Replaces the loaded list with its difference from the snapshot. A two-pointer merge over
	 * both ascending lists emits added entries (only in the current list) and deleted entries
	 * (only in the snapshot) and skips references present in both. Snapshot [10, 20, 30] and
	 * current [20, 40] give deleted 10, deleted 30, added 40.
	 */
	private void mergeSnapshot() throws IDEError {
		// Copies are needed because results are written back into objectRefs from index 0 while
		// the current list is still being read.
		int[] newSnapshot = new int[loadedCount];
		int[] newStatus = new int[loadedCount];
		Type[] newTypes = new Type[loadedCount];
		int numNewSnapshot = loadedCount;
		System.arraycopy(objectRefs, 0, newSnapshot, 0, loadedCount);		
		System.arraycopy(objectStatus, 0, newStatus, 0, loadedCount);		
		System.arraycopy(objectTypes, 0, newTypes, 0, loadedCount);
		
		int xSnapshot = 0; // index for snapshot
		int xNewSnapshot = 0; // index for new snapshot
		loadedCount = 0; // index for results
		while (xSnapshot < snapshotCount && xNewSnapshot < numNewSnapshot) {
			if (snapshotRefs[xSnapshot] == newSnapshot[xNewSnapshot]) {
				xSnapshot++;
				xNewSnapshot++; // unchanged
			} else if (snapshotRefs[xSnapshot] > newSnapshot[xNewSnapshot]) {
				// Added entries keep their loaded status bits plus KIND_ADDED; deleted entries get
				// only KIND_DELETED with the snapshot's pid and type.
				setObjectEntry(
					loadedCount++,
					KIND_ADDED | newStatus[xNewSnapshot],
					0,
					newSnapshot[xNewSnapshot],
					newTypes[xNewSnapshot]
				);
				xNewSnapshot++; // added
			} else if (snapshotRefs[xSnapshot] < newSnapshot[xNewSnapshot]) {
				setObjectEntry(
					loadedCount++,
					KIND_DELETED,
					snapshotPids[xSnapshot],
					snapshotRefs[xSnapshot],
					snapshotTypes[xSnapshot]
				);
				xSnapshot++; // deleted
			}
		}
		// Once one list runs out, the rest of the other list is all added or all deleted.
		while (xNewSnapshot < numNewSnapshot) {
			setObjectEntry(
				loadedCount++,
				KIND_ADDED | newStatus[xNewSnapshot],
				0,
				newSnapshot[xNewSnapshot],
				newTypes[xNewSnapshot]
			);
			xNewSnapshot++; // added
		}
		while (xSnapshot < snapshotCount) {
			setObjectEntry(
				loadedCount++,
				KIND_DELETED,
				snapshotPids[xSnapshot],
				snapshotRefs[xSnapshot],
				snapshotTypes[xSnapshot]
			);
			xSnapshot++; // deleted
		}
	}
	
	/**
	 * Finds a reference path and shows it as a new query. Without a references-to query, the
	 * selection is the destination and the user is asked for the start; inside one, the selection
	 * is the start and the current target is the end. A null path is reported through
	 * Util.throwError.
	 */
	private void findPath() throws IDEError {
		ReferenceInfo refInfo = getReferenceInfo(callback.getSelectedRow());
		if (refInfo.ref == 0) {
			return;
		}
		int pathTo = 0;
		int pathFrom;
		if (referencesToRef == 0) { // ask for "from"
			String title = Util.subst(
				Resources.get("TitleObjectsFindPath"),
				Util.hexRef(refInfo.ref)
			);
			pathFrom = callback.askForPathFrom(title);
			if (pathFrom == 0) {
				return;
			}
			pathTo = refInfo.ref;
		} else {
			pathFrom = refInfo.ref;
			pathTo = referencesToRef;
		}
		int[] path = _debugAPI.findPath(pathFrom, pathTo);
		if (path == null) {
			Util.throwError("ErrorNoPathFound");
		}
		// reload recomputes the path from referencePathFrom and referencesToRef.
		applyQuery(-1, pathTo, false, 0, 0, pathFrom, "", "", false, 0, 0);
	}
	
	/**
	 * Shared by the references-to actions. It targets the selected object, or the current target
	 * when useSelection is false, and clears every other filter.
	 */
	private void showReferencesInternal(boolean recursive, boolean useSelection, int refLayer) throws IDEError {
		this.refLayer = refLayer;
		int ref;
		if (useSelection) {
			ReferenceInfo refInfo = getReferenceInfo(callback.getSelectedRow());
			if (refInfo.ref == 0) {
				return;
			}
			ref = refInfo.ref;
		} else {
			ref = referencesToRef;
		}
		callback.setSnapshotFilterIndex(0);
		applyQuery(
			getSortBy(),
			ref,
			recursive,
			refLayer,
			0,
			0,
			"",
			"",
			false,
			0,
			0
		);
	}
	
	/**
	 * Shows the objects the selected object refers to, clearing all other filters.
	 */
	private void showReferencesFrom() throws IDEError {
		ReferenceInfo refInfo = getReferenceInfo(callback.getSelectedRow());
		if (refInfo.ref == 0) {
			return;
		}
		callback.setSnapshotFilterIndex(0);
		applyQuery(
			getSortBy(),
			0,
			false,
			0,
			refInfo.ref,
			0,
			"",
			"",
			false,
			0,
			0
		);
	}

	public void showReferencesTo() throws IDEError {
		showReferencesInternal(false, true, 0);
	}

	/**
	 * Keeps the current target and asks for one more layer, so layer 0 becomes 1.
	 */
	private void showReferencesNextLayer() throws IDEError {
		showReferencesInternal(true, false, refLayer+1);
	}

	/**
	 * Integer.MAX_VALUE as the layer means unlimited depth; reload then includes code references,
	 * and getMenuParms stops offering the next-layer item.
	 */
	private void showReferencesRecursive() throws IDEError {
		showReferencesInternal(true, true, Integer.MAX_VALUE);
	}

	/**
	 * For a local code reference, switches the debugger to its thread and to the frame given by
	 * getCodeReferenceOffset, then refreshes all windows. For a static reference, switches to its
	 * thread and adds a watch on the field.
	 */
	private void showReferenceSource() throws IDEError {
		ReferenceInfo refInfo = getReferenceInfo(callback.getSelectedRow());
		if (refInfo.ref == 0) {
			return;
		}
		if ((refInfo.iStat & FLAG_CODE_REFERENCE) != 0) {
			_debugAPI.setThread(
				_debugAPI.getCodeReferenceThread(referencesToRef, referencesToRecursive, refInfo.codeRef)
			);
			_debugAPI.setFrame(
				_debugAPI.getCodeReferenceOffset(referencesToRef, referencesToRecursive, refInfo.codeRef)
			);
			callback.updateAllDebugWindows();
		} else if ((refInfo.iStat & FLAG_STATIC) != 0) {
			DebugField f = findStaticField(refInfo.codeRef);
			if (f != null) {
				_debugAPI.setThread(
					_debugAPI.getCodeReferenceThread(referencesToRef, referencesToRecursive, refInfo.codeRef)
				);
				callback.addWatchExpression(f.getFullName());
			} else {
				Util.throwError("ErrorCantFindStatic");
			}
		}
	}
		
	/**
	 * Fills the popup labels for this row, showing the reference in hex; items that do not apply
	 * receive an empty string.
	 */
	public void getMenuParms(
		int row, 
		VarContentsHelper.Line line,
		Hashtable menuParms,
		Hashtable alternateMenuItems
		) throws IDEError {
		super.getMenuParms(row, line, menuParms, alternateMenuItems);
		ReferenceInfo refInfo = getReferenceInfo(row);
		String refString = refInfo.ref == 0 ? "" : Util.hexRef(refInfo.ref);
		if ((refInfo.iStat & FLAG_CODE_REFERENCE) != 0) {
			menuParms.put("PopupObjectsShowCodeOrStatic", Resources.get("PopupObjectsShowReferenceCode"));
		} else if ((refInfo.iStat & FLAG_STATIC) != 0) {
			menuParms.put("PopupObjectsShowCodeOrStatic", Resources.get("PopupObjectsShowReferenceStatic"));
		} else {
			menuParms.put("PopupObjectsShowCodeOrStatic", "");
		}
		menuParms.put("PopupObjectsShowReferencesTo", refString);
		// Next layer is offered only with ref-layer support, an active references-to query and a
		// finite layer.
		if (
			_debugAPI.hasRefLayerSupport() &&
			referencesToRef != 0 &&
			refLayer != Integer.MAX_VALUE
		) {
			menuParms.put("PopupObjectsShowReferencesToNextLayer", refString);
		} else {
			menuParms.put("PopupObjectsShowReferencesToNextLayer", "");
		}
		menuParms.put("PopupObjectsShowReferencesToRecursive", refString);
		menuParms.put("PopupObjectsShowReferencesFrom", refString);
		String fromTo;
		// Inside a references-to query the path runs from the selection to the target; otherwise a
		// path to the selection is offered when versionCheck(1, 33) passes.
		if (referencesToRef != 0) {
			fromTo = Util.subst(
				Resources.get("PopupObjectsShowReferencePathFromTo"),
				refString,
				Util.hexRef(referencesToRef)
			);
		} else if (refInfo.ref != 0 && _debugAPI.versionCheck(1, 33)) {
			fromTo = Util.subst(
				Resources.get("PopupObjectsShowReferencePathTo"),
				refString
			);
		} else {
			fromTo = "";
		}
		menuParms.put("PopupObjectsShowReferencePath", fromTo);
	}
	/**
	 * Group members are shown and recursive sizes are not, whatever value the setters receive.
	 */
	public boolean getShowGroupMembers() {
		return true;
	}
	public void setShowGroupMembers(boolean b) {
	}
	public boolean getShowRecursiveSizes() {
		return false;
	}
	public void setShowRecursiveSizes(boolean b) {
	}
	/**
	 * Loads the current query's references from the target into the parallel arrays, reporting
	 * progress and honouring stop requests, which clear everything through cleanUp. Path queries
	 * load the path itself; other queries use the bulk load calls followed by batched loading.
	 */
	public void reload(LoadProgressCallback progressCallback) throws IDEError {
		getShowGroupMembers();
		if (!_debugAPI.isPaused()) {
			return;
		}
		int[] loadedObjects;
		loadedCount = 0;
		int numLoadedObjects = 0;
		int ref = 0;
		boolean includeCodeRefs = true;
		// Code references are skipped for layered recursive queries with a finite layer and for
		// path queries.
		if (referencesToRecursive && refLayer != Integer.MAX_VALUE) {
			includeCodeRefs = false;
		}
		if (referencePathFrom != 0) {
			includeCodeRefs = false;
		}


		if (referencePathFrom != 0) {
			loadedObjects = _debugAPI.findPath(
				referencePathFrom,
				referencesToRef
			);
			if (loadedObjects == null) {
				loadedObjects = new int[0];
			}
		} else {
			loadedObjects = _debugAPI.bulkObjectLoad(
				referencesToRef,
				referencesFromRef,
				refLayer,
				referencesToRecursive
			);
			if (includeCodeRefs) {
				_debugAPI.bulkObjectLoadCodeReferences(referencesToRef, referencesToRecursive);
			}
			// bulkObjectLoadBatch returns the index to continue from, or -1 when finished;
			// bulkObjectLoadDone is called on both the stop path and the finished path.
			for (int index=0;;) {
				progressCallback.setProgress(index, loadedObjects.length);
				index = _debugAPI.bulkObjectLoadBatch(loadedObjects, index);
				if (index == -1) {
					break;
				}
				if (progressCallback.stopRequested()) {
					_debugAPI.bulkObjectLoadDone();
					cleanUp();
					progressCallback.stopped();
					return;
				}
			}
			_debugAPI.bulkObjectLoadDone();
		}
		// The arrays are reallocated with spare room for appended code references and snapshot
		// merging.
		objectRefs = new int[loadedObjects.length + INITIAL_CAPACITY];
		objectStatus = new int[loadedObjects.length + INITIAL_CAPACITY];
		objectTypes = new Type[loadedObjects.length + INITIAL_CAPACITY];
		objectPids = new int[loadedObjects.length + INITIAL_CAPACITY];
		
		int referencesTo = referencesToRef;
		int recursiveIndex = 0;
		int loadedIndex = 0;
		while (true) {	// for each reference
			if (progressCallback.stopRequested()) {
				cleanUp();
				progressCallback.stopped();
				return;
			}
			progressCallback.setProgress(numLoadedObjects, loadedObjects.length);
			// The loop ends at the end of the array or at the first zero reference.
			try {
				ref = loadedObjects[loadedIndex++];
			} catch (ArrayIndexOutOfBoundsException aioobe) {
				ref = 0;
				break;	// done with list objects
			}
			if (ref == 0) {
				break;
			}
			numLoadedObjects++;

			// Bits of getRefInfo are translated one by one into this class's status flags.
			int info = _debugAPI.getRefInfo(ref);
			int status = KIND_NONE;
			if ((info & 0x2)!=0) {
				status |= KIND_MASK_UNUSED;
			}
			if ((info & 0x10)!=0) {
				status |= FLAG_PERSISTENT;
			}
			if ((info & 0x20)!=0) {
				status |= FLAG_RAM;
			}
			if ((info & 0x800)!=0) {
				status |= FLAG_CODE;
			}
			if ((info & 0x400)!=0) {
				status |= FLAG_TRANSIENT;
			}
			if ((info & 0x4)!=0) {
				status |= FLAG_STATIC_REFERENCED;
			}
			if ((info & 0x8)!=0) {
				status |= FLAG_LOCAL_REFERENCED;
			}
			if ((info & 0x40)!=0) {
				status |= FLAG_ARRAY_PIECE;
			}
			Type type = _debugAPI.getObjectType(ref);
			int pid = _debugAPI.getRefAllocPid(ref);
			if (_debugAPI.getIsRootObject(ref)) {
				status |= FLAG_ROOT;
			}
			objectStatus[loadedCount] = status;
			objectRefs[loadedCount] = ref;
			objectPids[loadedCount] = pid;
			objectTypes[loadedCount] = type;
			loadedCount++;
		}
		// Code references are appended after the objects, each as a root flagged as a local code
		// reference when bit 0x8 of its info is set and as a static one otherwise. Their pid and
		// type slots are not written. An IDEError ends the scan after printing its stack trace.
		if (includeCodeRefs) {
			int codeRef = 0;
			referencesTo = referencesToRef;
			recursiveIndex = 0;
			int numActualObjects = loadedCount;
			for (;;) {	// for each code reference
				if (progressCallback.stopRequested()) {
					cleanUp();
					progressCallback.stopped();
					return;
				}
				progressCallback.setProgress(numLoadedObjects, loadedObjects.length);
				try {
					codeRef = _debugAPI.nextCodeReference(codeRef, referencesTo, referencesToRecursive);
				} catch (IDEError e) {
					codeRef = 0;
					e.printStackTrace();
					break;
				}
				if (codeRef == 0) {
					break;
				}
				int info = _debugAPI.getCodeReferenceInfo(referencesToRef, referencesToRecursive, codeRef);
				int status = (info & 0x8)!=0 ? FLAG_CODE_REFERENCE : FLAG_STATIC;
				status |= FLAG_ROOT;
				objectStatus[loadedCount] = status;
				objectRefs[loadedCount] = codeRef;
				loadedCount++;
				numLoadedObjects++;
			}
		}
		// With the Compare snapshot filter, the list is replaced by its diff against the snapshot.
		if (callback.getSnapshotFilterIndex()==1) { // "Compare"
			mergeSnapshot();
		}
	}
	public boolean allowExpensiveOperations() {
		return false;
	}
	
	/**
	 * The order matches the location cases in updateContents: index 0 is all, 1 is roots, and so
	 * on through 7, which is non-code.
	 */
	public static String[] getLocationFilterStrings() {
		return new String[] {
			Resources.get("ObjectsLocationAll"),
			Resources.get("ObjectsLocationRoots"),
			Resources.get("ObjectsLocationGrouped"),
			Resources.get("ObjectsLocationPersistent"),
			Resources.get("ObjectsLocationRAM"),
			Resources.get("ObjectsLocationTransient"),
			Resources.get("ObjectsLocationPlaintext"),
			Resources.get("ObjectsLocationNonCode"),
		};
	}
	
	/**
	 * Index 1 is the Compare choice that reload checks.
	 */
	public static String[] getSnapshotFilterStrings() {
		return new String[] {
			Resources.get("ObjectsShowAll"),
			Resources.get("ObjectsCompare"),
		};
	}

	/**
	 * Sizes of zero or below are shown as blank.
	 */
	public Object getValue(
		Line line, 
		int col
		) {
		if (col==COL_SIZE) {
			if (line.getSize() <= 0) {
				return "";
			} else {
				return Integer.toString(line.getSize());
			}
		} else {
			return super.getValue(line, col);
		}
	}
	/**
	 * The current references-to target, or 0 when there is none.
	 */
	int getHiliteRef() {
		return referencesToRef;
	}
	/**
	 * Menu keys are appended after the base class keys, empty keys included.
	 */
	Vector getMenuKeys() {
		Vector menuKeys = super.getMenuKeys();
		for (int i=0; i<MENU_KEYS.length; i++) {
			menuKeys.addElement(MENU_KEYS[i]);
		}
		return menuKeys;
	}
	/**
	 * Actions are registered by key, skipping the empty keys whose menuActions slots are null.
	 */
	public Hashtable getPopupActions() {
		Hashtable popupActions = super.getPopupActions();
		for (int i=0; i<MENU_KEYS.length; i++) {
			if (MENU_KEYS[i].length() != 0) {
				popupActions.put(MENU_KEYS[i], menuActions[i]);
			}
		}
		return popupActions;
	}

	public static String getColumnName(int col) {
		if (col==COL_SIZE) {
			return Resources.get("VarSize");
		} else {
			return VarContentsHelper.getColumnName(col);
		}
	}

	/**
	 * Builds a set of class names (each stored as both key and value) that match the filter text,
	 * returning null for null or empty text. A trailing space requests an exact match of the
	 * trimmed text, so "Vector " matches only a class named Vector; otherwise any name containing
	 * the text matches. With includeAllInstances a class also matches when any class in its
	 * superclass chain, or an interface declared by one of them, matches.
	 */
	static Hashtable getClassFilter(BaseDebugAPI debugAPI, String typeFilterString, boolean includeAllInstances) {
		if (typeFilterString == null || typeFilterString.length() == 0) {
			return null;
		}
		Hashtable classFilter = new Hashtable();
		Vector allClasses = debugAPI.getClasses(); 
		boolean exactMatch = false;
		if (typeFilterString.endsWith(" ")) {
			exactMatch = true;
			typeFilterString = typeFilterString.trim();
		}
		for (int i=0; i<allClasses.size(); i++) {
			DebugClass otherCls = (DebugClass)allClasses.elementAt(i);
			DebugClass superCls = otherCls;
			String name = otherCls.getFullName();
			if (exactMatch) {
				if (name.equals(typeFilterString)) {
					classFilter.put(name, name);
				}
			} else if (name.indexOf(typeFilterString) >= 0) {
				classFilter.put(name, name);
			}
			if (includeAllInstances) {
				do {
					String superName = superCls.getFullName();
					if (exactMatch) {
						if (superName.equals(typeFilterString)) {
							classFilter.put(name, name);
						}
					} else if (superName.indexOf(typeFilterString) >= 0) {
						classFilter.put(name, name);
					}
					for (int j=superCls.getNumInterfaces()-1; j>=0; j--) {
						DebugClass iface = superCls.getInterface(j);
						if (exactMatch) {
							if (iface.getFullName().equals(typeFilterString)) {
								classFilter.put(name, name);
								break;
							}
						} else if (iface.getFullName().indexOf(typeFilterString) >= 0) {
							classFilter.put(name, name);
							break;
						}
					}
					superCls = debugAPI.getSuperClass(superCls);
				} while (superCls != null);
			}
		}
		return classFilter;
	}

	/**
	 * ref is the object to act on, codeRef the code-reference handle or -1, and iStat the status
	 * bits or 0.
	 */
	private static class ReferenceInfo {
		int ref;
		int codeRef;
		int iStat;
		ReferenceInfo(int pRef, int pCodeRef, int pStat) {
			ref = pRef;
			iStat = pStat;
			codeRef = pCodeRef;
		}
	}
	
	/**
	 * One query in the navigation history. The query fields are fixed at construction, while the
	 * cursor and sort are filled in later by setWindowPosition.
	 */
	private static class History {
		private int referencesTo;
		private boolean referencesToRecursive;
		private int referencesFrom;
		private int referencePathFrom;
		private int refLayer;
		private String processFilterText;
		private String typeFilterText;
		private boolean includeAllInstances;
		private int locationFilterIndex;
		private int snapshotFilterIndex;

		private int row;
		private int column;
		private int sortBy;
		private boolean sortDescending;
		
		History(
			int referencesTo,
			boolean referencesToRecursive,
			int refLayer,
			int referencesFrom,
			int referencePathFrom,
			String processFilterText,
			String typeFilterText,
			boolean includeAllInstances,
			int locationFilterIndex,
			int snapshotFilterIndex
		) {
			this.referencesTo = referencesTo;
			this.referencesToRecursive = referencesToRecursive;
			this.refLayer = refLayer;
			this.referencesFrom = referencesFrom;
			this.referencePathFrom = referencePathFrom;
			this.processFilterText = processFilterText;
			this.typeFilterText = typeFilterText;
			this.includeAllInstances = includeAllInstances;
			this.locationFilterIndex = locationFilterIndex;
			this.snapshotFilterIndex = snapshotFilterIndex;
		}
		
		String getProcessFilterText() {
			return processFilterText;
		}
		String getTypeFilterText() {
			return typeFilterText;
		}
		boolean getIncludeAllInstances() {
			return includeAllInstances;
		}
		int getSnapshotFilterIndex() {
			return snapshotFilterIndex;
		}
		
		int getLocationFilterIndex() {
			return locationFilterIndex;
		}
		
		int getReferencesTo() {
			return referencesTo;
		}
		boolean getReferencesToRecursive() {
			return referencesToRecursive;
		}
		int getReferencesFrom() {
			return referencesFrom;
		}
		int getReferencePathFrom() {
			return referencePathFrom;
		}
		int getRefLayer() {
			return refLayer;
		}
		int getRow() {
			return row;
		}
		int getColumn() {
			return column;
		}
		int getSortBy() {
			return sortBy;
		}
		boolean getSortDescending() {
			return sortDescending;
		}
		void setWindowPosition(int row, int col, int sortBy, boolean sortDescending) {
			this.row = row;
			this.column = col;
			this.sortBy = sortBy;
			this.sortDescending = sortDescending;
		}
	}
	
	/**
	 * reload reports progress as a count out of a total, polls stopRequested between steps, and
	 * calls stopped after cleaning up.
	 */
	public interface LoadProgressCallback {
		public void setProgress(int count, int total);
		public boolean stopRequested();
		public void stopped();
	}
}
