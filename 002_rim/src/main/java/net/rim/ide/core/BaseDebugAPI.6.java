package net.rim.ide.core;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import net.rim.tools.compiler.debug.DebugArrayType;
import net.rim.tools.compiler.debug.DebugBaseType;
import net.rim.tools.compiler.debug.DebugClassType;
import net.rim.tools.compiler.debug.DebugField;
import net.rim.tools.compiler.debug.DebugMethod;
import net.rim.tools.compiler.debug.DebugModule;
import net.rim.tools.compiler.debug.DebugType;

/**
 * Client side of the debug protocol. Each query sends a numbered command to the target and caches
 * the reply in _cache, so a repeated query costs no round trip until the cache is replaced.
 */
public class BaseDebugAPI implements VMConst {
	protected int _status = 136;
	private DebugAPIHost host;
	protected Hashtable _indexedClasses = new Hashtable(); // maps modules to arrays of classes, indexed by ID
	protected DebugBaseType[] _baseTypes = new DebugBaseType[14]; // cache of base types
	private ProfileData profileData;
	private String name;
	private int counter = 0;
	private Hashtable debugInfoCache = new Hashtable(); // unknown types keyed by module and class index
	private Vector pendingUnknownTypes = new Vector(); // unknown types still to be filled in
	protected CachedInfo _cache;

	/**
	 * Integer.MAX_VALUE from noValue() marks an int field not yet fetched, and a null type means
	 * the same. Zero is a real reply value, so it cannot serve as the marker.
	 */
	static class ObjectInfo {
		public int objectSize = noValue();
		public DebugType objectType;
		public DebugType stringType;
		int refInfo, refInfoEx, module = noValue(), ip;
		int pid;

		public static int noValue() {
			return Integer.MAX_VALUE;
		}

		public ObjectInfo() {
			refInfo = noValue();
			refInfoEx = noValue();
		}
	}

	/**
	 * The reply is cached per object, including the empty array given to targets older than 1.1.
	 * Targets at 1.40 or later use command 155 and an extended reply, and older ones use 87.
	 */
	synchronized int[] getObjectWaiters(int object) throws IDEError {
		Integer key = new Integer(object);
		int[] i = (int[]) _cache.objectWaiters.get(key);
		if (i == null) {
			if (!versionCheck(1, 1)) {
				i = new int[0];
			} else {
				if (versionCheck(1, 40)) {
					cmd(155, object);
					i = intArrayReply(true);
				} else {
					cmd(87, object);
					i = intArrayReply(false);
				}
			}
			_cache.objectWaiters.put(key, i);
		}
		return i;
	}

	synchronized int[] getObjectSynchers(int object) throws IDEError {
		Integer key = new Integer(object);
		int[] i = (int[]) _cache.objectSynchers.get(key);
		if (i == null) {
			if (!versionCheck(1, 1)) {
				i = new int[0];
			} else {
				if (versionCheck(1, 40)) {
					cmd(156, object);
					i = intArrayReply(true);
				} else {
					cmd(88, object);
					i = intArrayReply(false);
				}
			}
			_cache.objectSynchers.put(key, i);
		}
		return i;
	}

	/**
	 * Replaces all per-frame arrays with new ones of the new length, so they always match
	 * numFrames and drop any stale frame data.
	 */
	protected void readNumFrames(int frames) {
		_cache.numFrames = frames;
		_cache.frameLocals = new Integer[frames][];
		_cache.frameStack = new Integer[frames][];
		_cache.frameIP = new int[frames];
		_cache.frameModule = new int[frames];
	}

	/**
	 * number of frames on the current thread's stack
	 */

	public synchronized int getNumFrames() throws IDEError {
		// -1 means the frame count has not been fetched for the current cache.
		if (_cache.numFrames == -1) {
			cmd(12);
			readNumFrames(intReply());
		}
		return _cache.numFrames;
	}

	/**
	 * set the current thread. This is the default thread for all commands dealing
	 * with current frame, and the default thread passed to commands such as
	 * getThreadState
	 */

	synchronized void setThread(int thread) throws IDEError {
		// Returning early keeps the current cache, including its frame data.
		if (_cache.currentThread == thread) {
			return;
		}

		cmd(11, thread);
		noReply();
		// loadCache replaces _cache. Only entries that do not depend on the current thread are
		// carried over from the old cache, and frame data is fetched again for the new thread.
		CachedInfo oldCache = _cache;
		loadCache();

		// copy relevant parts of old cache

		_cache.modules = oldCache.modules;
		_cache.moduleNames = oldCache.moduleNames;
		_cache.moduleTimes = oldCache.moduleTimes;

		_cache.fields = oldCache.fields;
		_cache.arrays = oldCache.arrays;
		_cache.recursiveObjectSizes = oldCache.recursiveObjectSizes;
		_cache.objectInfo = oldCache.objectInfo;
		_cache.arrayAsString = oldCache.arrayAsString;
		_cache.arrayAsBytes = oldCache.arrayAsBytes;

		_cache.nextLock = oldCache.nextLock;
		_cache.monitors = oldCache.monitors;

		_cache.objectOwners = oldCache.objectOwners;
		_cache.objectOwnCount = oldCache.objectOwnCount;
		_cache.objectWaiters = oldCache.objectWaiters;
		_cache.objectSynchers = oldCache.objectSynchers;

		_cache.classObjectType = oldCache.classObjectType;
		_cache.classObject = oldCache.classObject;

		_cache.eventLogInfo = oldCache.eventLogInfo;

		_cache.validRefs = oldCache.validRefs;
		_cache.nextRefInGroup = oldCache.nextRefInGroup;
		_cache.numValidRefs = oldCache.numValidRefs;
		_cache.rootInfo = oldCache.rootInfo;

		_cache.fullStringValues = oldCache.fullStringValues;
		_cache.cheapStringValues = oldCache.cheapStringValues;
		_cache.bulkLoadedObjects = oldCache.bulkLoadedObjects;

		_cache.codeReferences = oldCache.codeReferences;
		_cache.opcodes = oldCache.opcodes;
		_cache.profileData = oldCache.profileData;

	}

	/**
	 * Module names encode characters as $xx, where xx is hex; decode them here.
	 * A '$' followed by an unparsable pair is kept as is; a '$' with fewer than
	 * two characters after it is dropped.
	 */
	String mapModuleNameToFileName(String name) {
		StringBuffer buff = new StringBuffer();
		int length = name.length();
		for (int i = 0; i < length; i++) {
			char ch = name.charAt(i);
			if (ch != '$') {
				buff.append(ch);
			} else {
				// Decodes only when two characters follow the '$'. For example, "a$41b" becomes
				// "aAb".
				if ( (i + 3) <= length) {
					try {
						buff.append( (char) Integer.parseInt(name.substring(i + 1, i + 3), 16));
						// Skips the two hex digits; the loop's i++ then moves past them.
						i += 2;
					} catch (NumberFormatException nfe) {
						buff.append(ch);
					}
				}
			}
		}

		return buff.toString();
	}

	/**
	 * returns all currently loaded modules
	 */

	public synchronized int[] getModules() throws IDEError {
		if (_cache.modules == null) {
			if (versionCheck(1, 31)) {
				int startIndex = 0;
				Vector modHandles = new Vector();
				Vector modNames = new Vector();
				Vector modTimes = new Vector();
				// Paged reply: a count, then count entries of handle, time and name, then the
				// start index of the next page. A start index of 0 ends the list.
				do {
					cmd(141, startIndex);
					int count = intReply();
					for (int i = 0; i < count; i++) {
						modHandles.addElement(new Integer(getInt()));
						modTimes.addElement(new Integer(getInt()));
						modNames.addElement(getString());
					}
					startIndex = getInt();
				} while (startIndex != 0);
				int size = modHandles.size();
				_cache.modules = new int[size];
				_cache.moduleTimes = new int[size];
				_cache.moduleNames = new String[size];
				for (int i = 0; i < size; i++) {
					_cache.modules[i] = ( (Integer) modHandles.elementAt(i)).intValue();
					_cache.moduleTimes[i] = ( (Integer) modTimes.elementAt(i)).intValue();
					_cache.moduleNames[i] = (String) modNames.elementAt(i);
				}
			} else {
				// Targets older than 1.31 return only handles here and need one command 25 per
				// module for its name and time.
				int[] modules;
				if (versionCheck(1, 15)) {
					int startIndex = 0;
					Vector pieces = new Vector();
					while (true) {
						cmd(109, startIndex);
						pieces.add(intArrayReply());
						startIndex = getInt();
						if (startIndex == 0) {
							int numModules = 0;
							for (int i = 0; i < pieces.size(); i++) {
								numModules += ( (int[]) pieces.elementAt(i)).length;
							}
							modules = new int[numModules];
							int index = 0;
							for (int i = 0; i < pieces.size(); i++) {
								int[] piece = (int[]) pieces.elementAt(i);
								System.arraycopy(piece, 0, modules, index, piece.length);
								index += piece.length;
							}
							break;
						}
						startIndex--; // the next request starts one entry back
					}
				} else {
					cmd(9);
					modules = intArrayReply();
				}
				_cache.modules = modules;
				_cache.moduleNames = new String[modules.length];
				_cache.moduleTimes = new int[modules.length];
				for (int i = 0; i < modules.length; i++) {
					cmd(25, modules[i]);
					_cache.moduleNames[i] = stringReply();
					_cache.moduleTimes[i] = getInt();
				}
			}
			// Names are decoded once, when the list is fetched. setThread carries the decoded
			// arrays over, so they are never decoded twice.
			String[] names = _cache.moduleNames;
			if (names != null) {
				for (int i = 0; i < names.length; i++) {
					names[i] = mapModuleNameToFileName(names[i]);
				}
			}
		}
		return _cache.modules;
	}

	/**
	 * return the DebugClassType for the given module and class index
	 */

	public DebugClassType getClassType(int module, int clsIndex) throws IDEError {
		DebugModule dm = getDebugModule(module);
		if (dm == null) {
			return null;
		}
		try {
			// Any failure, such as a module with no class array or an index out of range, yields
			// null.
			return ( (DebugClassType[]) _indexedClasses.get(dm))[clsIndex];
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Placeholders are queued while a reply is still being read, as readClassType does. They are
	 * filled in afterwards, for example by getObjectType once readObjectType has returned.
	 */
	void fillInUnknownTypes() throws IDEError {
		for (int i = 0; i < pendingUnknownTypes.size(); i++) {
			( (DebugUnknownType) pendingUnknownTypes.elementAt(i)).fillInType();
		}
		pendingUnknownTypes.clear();
	}

	DebugUnknownType getUnknownType(int module, int classIndex) throws IDEError {
		DebugUnknownType dut = getUnknownTypeNoDebugRequest(module, classIndex);
		fillInUnknownTypes();
		return dut;
	}

	DebugUnknownType getUnknownTypeNoDebugRequest(int module, int classIndex) throws IDEError {
		// Module 0 with class 0 denotes a null type.
		if (module == 0 && classIndex == 0) { // null
			return null;
		}
		// Module in the high 32 bits and class index in the low 32. For example, module 3 and
		// class 5 give 0x0000000300000005.
		Long key = new Long( (long) module << 32 | classIndex);
		DebugUnknownType dut = (DebugUnknownType) debugInfoCache.get(key);
		if (dut == null) {
			dut = new DebugUnknownType(module, classIndex);
			// One placeholder per pair. It is queued only when first created.
			debugInfoCache.put(key, dut);
			pendingUnknownTypes.addElement(dut);
		}
		return dut;
	}

	private DebugType readClassType() throws IDEError {
		int module = getInt();
		int clsIndex = getInt();
		DebugType dt = getClassType(module, clsIndex);
		if (dt != null) {
			return dt;
		} else {
			return getUnknownTypeNoDebugRequest(module, clsIndex);
		}
	}

	/**
	 * get an array type from the input stream
	 */

	protected DebugArrayType getArrayType() throws IDEError {
		// The stream holds the length as an int, the dimension count as a byte, and the element
		// type as a byte. Type 7 is followed by a module and class index.
		int size = getInt();
		int dims = getByte();
		int type = getByte();
		DebugType baseType;
		if (type == 7) {
			baseType = readClassType();
		} else {
			baseType = getBaseType(type);
		}
		if (baseType == null) {
			return null;
		}
		String name = baseType.getName();
		name = name + "[" + size + "]";
		// Only the first dimension shows its size. For example, base "int", size 4 and 2 dims give
		// "int[4][]".
		for (int i = 1; i < dims; i++) {
			name += "[]";
		}
		return new DebugArrayType(name, 8, size, baseType, dims);
	}

	/**
	 * get a base type from the input stream
	 */

	protected DebugBaseType getBaseType() throws IDEError {
		int type = getByte();
		return getBaseType(type);
	}

	/**
	 * get a value from the input stream
	 */

	protected DebugValue getValue(int type) throws IDEError {
		// Codes 1 and 2 are read as one byte, 5 and 11 as an int, 6 and 12 as a long. References
		// (7, 8) read an int and then look up its type. Unknown codes give type 10 with value 0.
		switch (type) {
			case 1:
			case 2:
				return new DebugValue(host, _baseTypes[type], (byte) getByte());
			case 3:
				return new DebugValue(host, _baseTypes[type], (char) getChar());
			case 4:
				return new DebugValue(host, _baseTypes[type], (short) getShort());
			case 5:
			case 11:
				return new DebugValue(host, _baseTypes[type], getInt());
			case 6:
			case 12:
				return new DebugValue(host, _baseTypes[type], getLong());
			case 7:
			case 8: {
				int ref = getInt();
				return new DebugValue(host, getObjectType(ref), ref);
			}
			case 10:
			default:
				return new DebugValue(host, _baseTypes[10], (long) 0);
		}

	}

	/**
	 * Never returns null. An unresolved type falls back to base type 10.
	 */
	DebugType readObjectType(int type) throws IDEError {
		DebugType o;
		switch (type) {
			case 7:
				o = readClassType();
				break;
			case 8:
				o = getArrayType();
				break;
			default:
				o = getBaseType(10);
				break;
		}
		if (o == null) {
			o = getBaseType(10);
		}
		return o;
	}

	/**
	 * Creates the entry on demand, so callers always get a non-null ObjectInfo that lives in the
	 * cache.
	 */
	ObjectInfo getObjectInfo(Integer key) {
		ObjectInfo oi = (ObjectInfo) _cache.objectInfo.get(key);
		if (oi == null) {
			oi = new ObjectInfo();
			_cache.objectInfo.put(key, oi);
		}
		return oi;
	}

	/**
	 * Only types are reset; sizes and string types stay cached.
	 */
	protected synchronized void clearObjectTypeCache() {
		Enumeration e = _cache.objectInfo.elements();
		while (e.hasMoreElements()) {
			ObjectInfo oi = (ObjectInfo) e.nextElement();
			oi.objectType = null;
		}
	}

	void setObjectType(Integer key, DebugType type) {
		ObjectInfo oi = getObjectInfo(key);
		oi.objectType = type;
	}

	/**
	 * retrieve the requested object's DebugType.
	 */

	public synchronized DebugType getObjectType(int object) throws IDEError {
		Integer key = new Integer(object);

		DebugType o = getObjectInfo(key).objectType;

		if (o == null) {
			cmd(26, object);
			o = readObjectType(byteReply());
			getObjectInfo(key).objectType = o;
		}
		fillInUnknownTypes();
		return o;
	}

	/**
	 * retrieve the requested object's size
	 */

	synchronized int getObjectSize(int object) throws IDEError {
		Integer key = new Integer(object);
		int size = getObjectInfo(key).objectSize;
		if (size == ObjectInfo.noValue()) {
			cmd(94, object);
			size = unsignedShortReply();
			getObjectInfo(key).objectSize = size;
		}
		// A size of 0 is the target's answer for arrays: length times element size, so 10 elements
		// of size 2 give 20. For non-arrays, 0 is returned unchanged.
		if (size == 0) { // for arrays, compute the size from the element type
			DebugType type = getObjectType(object);
			if (type instanceof DebugArrayType) {
				DebugArrayType at = (DebugArrayType) type;
				size = at.getSize() * at.getBaseType().getSize();
				getObjectInfo(key).objectSize = size;
			}
		}
		return size;
	}

	/**
	 * get the type info for a string
	 */

	synchronized DebugType getStringType(int object) throws IDEError {
		// Targets older than 1.3 return null.
		if (!versionCheck(1, 3)) {
			return null;
		}
		Integer key = new Integer(object);
		DebugType o = getObjectInfo(key).stringType;
		if (o == null) {
			cmd(89, object);
			o = readObjectType(byteReply());
			getObjectInfo(key).stringType = o;
		}
		fillInUnknownTypes();
		return o;
	}

	/**
	 * Returns display text only for java.lang.String objects, and null on any IDEError.
	 */
	String stringDisplay(DebugClassType type, int ref) {
		try {
			if (!type.getFullName().equals("java.lang.String")) {
				return null;
			}
			DebugType fieldType = getStringType(ref);
			if (fieldType == null) {
				return null;
			}
			if (! (fieldType instanceof DebugArrayType)) {
				return null;
			} else {
				return arrayToString(fieldType, ref, 0, -1, true);
			}
		} catch (IDEError idee) {
			return null;
		}
	}

	synchronized char[] getCharArrayElements(int ref, int offset, int count)
			throws IDEError {
		if (versionCheck(1, 8)) {
			cmd(102, ref, offset, count);
			return charArrayReply();
		}
		return null;
	}

	synchronized String arrayToString(DebugType fieldType, int ref, int offset,
			int count, boolean useCharEscapes) throws IDEError {
		// ref in the high 32 bits, then offset and count masked to 16 bits each. Offsets or counts
		// above 0xFFFF can share a key. The key uses the count as passed, so -1 stays distinct
		// from an explicit length.
		Long key = new Long( ( ( (long) ref) << 32) + ( (offset & 0xFFFF) << 16) +
				(count & 0xFFFF));
		// Escaped and raw text are cached separately for the same key.
		Hashtable cache = useCharEscapes ? _cache.arrayAsString : _cache.arrayAsBytes;
		String arrayAsString = (String) cache.get(key);
		if (arrayAsString != null) {
			return arrayAsString;
		}
		DebugArrayType at = (DebugArrayType) fieldType;
		DebugType baseType = getBaseType(at);
		// Only one-dimensional arrays of base types 2 or 3 are converted; anything else gives
		// null.
		if (baseType.getId() != 2 && baseType.getId() != 3) {
			return null;
		}
		if (at.getNesting() != 1) {
			return null;
		}
		char[] ca;

		int size = at.getSize();
		// -1 means up to the end of the array.
		if (count == -1) {
			count = size;
		}
		if (offset + count > size) {
			return null;
		}
		boolean wantWholeString = host.getShowWholeStrings();
		if (wantWholeString) {
			if (versionCheck(1, 8)) {
				Vector v = new Vector();
				// A reply may carry fewer characters than requested, so the command repeats from
				// the advanced offset until count is used up.
				while (count > 0) {
					cmd(102, ref, offset, count);
					char[] ca1 = charArrayReply();
					count -= ca1.length;
					offset += ca1.length;
					v.addElement(ca1);
				}
				size = 0;
				for (int i = 0; i < v.size(); i++) {
					size += ( (char[]) v.elementAt(i)).length;
				}
				ca = new char[size];
				offset = 0;
				for (int i = 0; i < v.size(); i++) {
					char[] a = (char[]) v.elementAt(i);
					System.arraycopy(a, 0, ca, offset, a.length);
					offset += a.length;
				}
			} else {
				ca = new char[count];
				for (int i = 0; i < count; i++) {
					DebugValue v = getArrayElement(ref, offset + i);
					ca[i] = (char) v.getRawInt();
				}
			}
		} else {
			if (versionCheck(1, 8)) {
				cmd(102, ref, offset, count);
				ca = charArrayReply();
			} else {
				// Without whole strings, targets older than 1.8 fetch at most 100 elements, one
				// command each.
				if (count > 100) {
					count = 100;
				}
				ca = new char[count];
				for (int i = 0; i < count; i++) {
					DebugValue v = getArrayElement(ref, offset + i);
					ca[i] = (char) v.getRawInt();
				}
			}
		}
		String str;
		if (useCharEscapes) {
			StringBuffer sb = new StringBuffer();
			for (int i = 0; i < ca.length; i++) {
				Util.escapeChar(ca[i], sb);
			}
			str = sb.toString();
		} else {
			str = new String(ca);
		}
		cache.put(key, str);
		return str;
	}

	/**
	 * Ignores non-arrays and refs already cached. The raw text is also stored as the cheap value,
	 * so getCheapStringValue then returns it.
	 */
	synchronized void getFullStringValue(DebugType type, int ref)
			throws IDEError {
		if (! (type instanceof DebugArrayType)) {
			return;
		}
		Integer key = new Integer(ref);
		if ( (String) _cache.fullStringValues.get(key) != null) {
			return;
		}

		DebugArrayType at = (DebugArrayType) type;
		String str = arrayToString(at, ref, 0, -1, false);
		_cache.fullStringValues.put(key, str);
		_cache.cheapStringValues.put(key, str);
	}

	/**
	 * Never sends a command. It returns null until getFullStringValue has run for ref.
	 */
	synchronized String getCheapStringValue(int ref) {
		Integer key = new Integer(ref);
		return (String) _cache.cheapStringValues.get(key);
	}

	synchronized int getObjectOwner(int object) throws IDEError {
		Integer key = new Integer(object);
		Integer i = (Integer) _cache.objectOwners.get(key);
		if (i == null) {
			cmd(80, object);
			i = new Integer(intReply());
			_cache.objectOwners.put(key, i);
		}
		return i.intValue();
	}

	synchronized int getObjectOwnCount(int object) throws IDEError {
		if (!versionCheck(1, 20)) {
			return 1; // older targets: report a single lock
		}
		Integer key = new Integer(object);
		Integer i = (Integer) _cache.objectOwnCount.get(key);
		if (i == null) {
			cmd(115, object);
			i = new Integer(intReply());
			_cache.objectOwnCount.put(key, i);
		}
		return i.intValue();
	}

	/**
	 * return the array element for the specified object
	 */

	public synchronized DebugValue getArrayElement(int array, int index) throws IDEError {
		Long key = longKey(array, index);
		DebugValue v = (DebugValue) _cache.arrays.get(key);
		if (v == null) {
			cmd(31, array, index);
			int type = byteReply();
			v = getValue(type);
			_cache.arrays.put(key, v);
		}
		return v;
	}

	/**
	 * return the field with the given index for the specified object
	 */

	protected synchronized DebugValue objectField(int req, int object,
			int index) throws IDEError {
		Long key = longKey(object, index);
		DebugValue v = (DebugValue) _cache.fields.get(key);
		if (v == null) {
			cmd(req, object, index);
			int type = byteReply();
			v = getValue(type);
			_cache.fields.put(key, v);
		}
		return v;
	}

	/**
	 * Adds the sizes of all superclasses to the field's own offset. For example, offset 2 with
	 * superclass sizes 4 and 8 gives 14.
	 */
	int fieldOffset(DebugField f) throws IDEError {
		int offset = f.getOffset();
		for (DebugClassType svper = getSuperClass(getClassType(f)); svper != null;
				svper = getSuperClass(svper)) {
			offset += svper.getSize();
		}
		return offset;
	}

	/**
	 * return the field with the given DebugField for the specified object
	 */

	public DebugValue getObjectField(int object, DebugField f)
			throws IDEError {
		int offset = fieldOffset(f);
		// 8-byte fields are read with command 28; all others use 27.
		if (f.getType().getSize() == 8) {
			return objectField(28, object, offset);
		} else {
			return objectField(27, object, offset);
		}
	}

	/**
	 * return the field with the given index for the specified object
	 */

	DebugValue getObjectField(int object, int index) throws IDEError {
		return objectField(27, object, index);
	}

	/**
	 * return the name of the specified module
	 */

	synchronized String getModuleName(int module) throws IDEError {
		// Loads the module list if needed. An unknown module gives null, and getModuleTime gives
		// 0.
		getModules();
		int[] modules = _cache.modules;
		for (int i = 0; i < modules.length; i++) {
			if (modules[i] == module) {
				return _cache.moduleNames[i];
			}
		}
		return null;
	}

	/**
	 * return the timestamp of the specified module
	 */

	synchronized int getModuleTime(int module) throws IDEError {
		getModules();
		int[] modules = _cache.modules;
		for (int i = 0; i < _cache.modules.length; i++) {
			if (modules[i] == module) {
				return _cache.moduleTimes[i];
			}
		}
		return 0;
	}

	/**
	 * create the specified string
	 */

	synchronized int newString(String str) throws IDEError {
		cmd(42, str);
		return intReply();
	}

	/**
	 * return the address of the first instruction in the given class' start function
	 */

	public DebugAddress startAddress(DebugClassType cls) throws IDEError {
		int module = cls.getModuleId();
		// Method 0 is taken as the start function. A class with no methods has no start address.
		if (cls.getNumMethods() == 0) {
			return null;
		}
		int ip = cls.getMethod(0).getOffset();
		return new DebugAddress(module, ip);
	}

	/**
	 * return the address of the first instruction in the given method
	 */

	public DebugAddress methodAddress(DebugMethod method) throws IDEError {
		return new DebugAddress(getClassType(method).getModuleId(),
				method.getScope().getStart());
	}

	/**
	 * Run the garbage collector.
	 */

	public synchronized void GC() throws IDEError {
		// Refused while the status is 142. Afterwards the whole cache is reloaded.
		if (_status == 142) {
			Util.throwError("ErrorGCNotAllowedBeforeGC");
		}
		cmd(47);
		noReply();
		loadCache();
	}

	/**
	 * clear the running GC high water mark
	 */

	public synchronized void clearHeapHighWater() throws IDEError {
		// Clearing the cached figure makes the next read fetch it again. Targets older than 1.44
		// do nothing.
		if (versionCheck(1, 44)) {
			cmd(162);
			noReply();
			_cache.processHeapHighWater = null;
		}
	}

	public synchronized void clearTotalAllocations() throws IDEError {
		if (versionCheck(1, 44)) {
			cmd(163);
			noReply();
			_cache.processTotalAllocations = null;
		}
	}

	public synchronized void clearTotalCPU() throws IDEError {
		if (versionCheck(1, 44)) {
			cmd(164);
			noReply();
			_cache.processTotalCPU = null;
		}
	}

	/**
	 * find a path from the first ref to the second one, returning null if no path found
	 */

	synchronized int[] findPath(int from, int to) throws IDEError {
		// Null both for targets older than 1.7 and when the target reports a path of length 0.
		if (!versionCheck(1, 7)) {
			return null;
		} else {
			int i;
			cmd(99, from, to);
			int length = intReply();
			if (length == 0) {
				return null;
			}
			int path[] = new int[length];
			for (i = 0; i < length; i++) {
				path[i] = getInt();
			}
			return path;
		}
	}

	/**
	 * get the next valid reference in the heap after the given ref
	 */

	synchronized int nextValidRef(int ref, int referencesTo, int referencesFrom)
			throws IDEError {
		// From 1.6 a deprecation is logged, but the command is still sent.
		if (versionCheck(1, 6)) {
			host.logError(new IDEError("Deprecated"));
		}
		// ref in the high 32 bits, then referencesFrom and referencesTo masked to 16 bits each.
		Long l = new Long( ( ( (long) ref) << 32) +
				( (referencesFrom & 0xFFFF) << 16) + (referencesTo & 0xFFFF));
		Integer i = (Integer) _cache.validRefs.get(l);
		if (i == null) {
			cmd(53, ref, referencesTo, referencesFrom);
			i = new Integer(intReply());
			_cache.validRefs.put(l, i);
		}
		return i.intValue();
	}

	/**
	 * get the next ref that is in the same group
	 */

	synchronized int nextRefInGroup(int ref) throws IDEError {
		if (versionCheck(1, 6)) {
			host.logError(new IDEError("Deprecated"));
		}
		Integer iRef = new Integer(ref);
		Integer i = (Integer) _cache.nextRefInGroup.get(iRef);
		if (i == null) {
			cmd(58, ref);
			i = new Integer(intReply());
			_cache.nextRefInGroup.put(iRef, i);
		}
		return i.intValue();
	}
}
