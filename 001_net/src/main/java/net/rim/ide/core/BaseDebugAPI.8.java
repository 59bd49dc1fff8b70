package net.rim.ide.core;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

public class BaseDebugAPI implements VMConst {

    /** Cached replies from the VM. */
    protected ProfileCache _cache;

    private Vector pending = new Vector();

    protected int _status = 136;
    /**
     * Indexed by type id, as getValue does.
     */
    protected net.rim.debug.info.model.BaseType[] _baseTypes = new net.rim.debug.info.model.BaseType[14];
    private DebugAPIHost host;

    /**
     * Thread, address, method and source line of a stack frame.
     */
    protected class FrameInfo {
        protected DebugAddress address;
        protected net.rim.debug.info.model.DebugMethod method;
        protected int line;
        protected int thread;

        public void finalize() throws Throwable {
            ObjectCounter.remove(this);
            super.finalize();
        }

        FrameInfo(int thread, DebugAddress address) {
            ObjectCounter.add(this);
            this.thread = thread;
            this.address = address;
            this.method = getDebugMethod(address);
            // Both a missing method and a line of -1 become 0, so line is never negative.
            if (method == null) {
                this.line = 0;
            } else {
                this.line = getLine(method, address.getIP());
                if (line == -1) {
                    this.line = 0;
                }
            }
        }

        DebugAddress getAddress() {
            return address;
        }

        net.rim.debug.info.model.DebugMethod getMethod() {
            return method;
        }
        int getLineNumber() {
            return line;
        }

        int getThread() {
            return thread;
        }
    }

    /**
     * Orders methods and method signatures by their start address.
     */
    protected static class MethodComparator implements Comparator {
        public void finalize() throws Throwable {
            ObjectCounter.remove(this);
            super.finalize();
        }

        MethodComparator() {
            ObjectCounter.add(this);
        }

        public int compare(Object first, Object second) {
            net.rim.debug.info.model.MethodSignature sig1;
            if (first instanceof net.rim.debug.info.model.DebugMethod) {
                sig1 = ((net.rim.debug.info.model.DebugMethod)first).getSignature();
            } else {
                sig1 = (net.rim.debug.info.model.MethodSignature)first;
            }

            net.rim.debug.info.model.MethodSignature sig2;
            if (second instanceof net.rim.debug.info.model.DebugMethod) {
                sig2 = ((net.rim.debug.info.model.DebugMethod)second).getSignature();
            } else {
                sig2 = (net.rim.debug.info.model.MethodSignature)second;
            }
            return sig1.getStartIP() - sig2.getStartIP();
        }
    }

    /**
     * An unresolved module and class index yields an UnknownClass placeholder, so this never
     * returns null.
     */
    protected net.rim.debug.info.model.ObjectType getClassType() throws IDEError {
        int module = getInt();
        int clsIndex = getInt();
        net.rim.debug.info.model.ObjectType dt = getClassType(module, clsIndex);
        if (dt != null) {
            return dt;
        }
        return new UnknownClass(module, clsIndex);
    }

    /**
     * Reply order is an int size, then a byte dimension count, then a byte element type id. Type 7
     * is followed by a module and class index.
     */
    protected net.rim.debug.info.model.ArrayType getArrayType() throws IDEError {
        int size = getInt();
        int dims = getByte();
        int type = getByte();
        net.rim.debug.info.model.ObjectType baseType;
        if (type == 7) {
            baseType = getClassType();
        } else {
            baseType = getBaseType(type);
        }
        // Callers reading through readObjectType fall back to base type 10 when this is null.
        if (baseType == null) {
            return null;
        }
        // Only the first bracket carries the length, so base name T with size 4 and 2 dims gives
        // "T[4][]". With 0 or 1 dims only "T[4]" is used.
        String name = baseType.getName();
        name += "[" + size + "]";
        for (int i = 1; i < dims; i++) {
            name += "[]";
        }
        return new net.rim.debug.info.model.ArrayType(name, 8, size, baseType, dims);
    }

    protected net.rim.debug.info.model.BaseType getBaseType() throws IDEError {
        int type = getByte();
        return getBaseType(type);
    }

    /**
     * Reads one value from the current reply in the layout for its type id: 1 and 2 as a byte, 3
     * as a char, 4 as a short, 5 and 11 as an int, 6 and 12 as a long. Any other id reads nothing
     * and gives a zero of base type 10.
     */
    protected DebugValue getValue(int type) throws IDEError {
        switch (type) {
            case 1:
            case 2: {
                return new DebugValue(host, _baseTypes[type], (byte)getByte());
            }
            case 3: {
                return new DebugValue(host, _baseTypes[type], (char)getChar());
            }
            case 4: {
                return new DebugValue(host, _baseTypes[type], (short)getShort());
            }
            case 5:
            case 11: {
                return new DebugValue(host, _baseTypes[type], getInt());
            }
            case 6:
            case 12: {
                return new DebugValue(host, _baseTypes[type], getLong());
            }
            case 7:
            case 8: {
                // The reference is read from this reply before getObjectType can send a request of
                // its own.
                int ref = getInt();
                return new DebugValue(host, getObjectType(ref), ref);
            }
        }
        return new DebugValue(host, _baseTypes[10], 0L);
    }

    net.rim.debug.info.model.ObjectType readObjectType(int type) throws IDEError {
        net.rim.debug.info.model.ObjectType objType;
        switch (type) {
            case 7: {
                objType = getClassType();
                break;
            }
            case 8: {
                objType = getArrayType();
                break;
            }
            default: {
                objType = getBaseType(10);
                break;
            }
        }
        if (objType == null) {
            objType = getBaseType(10);
        }
        return objType;
    }

    protected synchronized void clearObjectTypeCache() {
        _cache.objectTypeCache = new Hashtable();
    }

    /**
     * Inspects the type of the specified object.
     * @param object The object ID.
     * @return An ObjectType.
     */
    public synchronized net.rim.debug.info.model.ObjectType getObjectType(int object) throws IDEError {
        Integer key = new Integer(object);
        net.rim.debug.info.model.ObjectType cachedType = (net.rim.debug.info.model.ObjectType)_cache.objectTypeCache.get(key);
        if (cachedType == null) {
            cmd(26, object);
            cachedType = readObjectType(byteReply());
            _cache.objectTypeCache.put(key, cachedType);
        }
        return cachedType;
    }

    synchronized int getObjectSize(int object) throws IDEError {
        Integer key = new Integer(object);
        Integer size = (Integer)_cache.objectSizeCache.get(key);
        if (size == null) {
            cmd(94, object);
            int ret = unsignedShortReply();
            size = new Integer(ret);
            _cache.objectSizeCache.put(key, size);
        }
        if (size == null) {
            return 0;
        }
        // A zero size for an array is replaced by length times element size, for example 10
        // elements of size 2 give 20. The result is cached so later calls skip the type lookup.
        int ret = size.intValue();
        if (ret == 0) {
            net.rim.debug.info.model.ObjectType type = getObjectType(object);
            if (type instanceof net.rim.debug.info.model.ArrayType) {
                net.rim.debug.info.model.ArrayType at = (net.rim.debug.info.model.ArrayType)type;
                ret = at.getSize() * at.getElementType().getSize();
                size = new Integer(ret);
                _cache.objectSizeCache.put(key, size);
            }
        }
        return ret;
    }

    /**
     * Before 1.3 this gives null. Results are cached apart from getObjectType, even for the same
     * id.
     */
    synchronized net.rim.debug.info.model.ObjectType getStringType(int object) throws IDEError {
        if (!versionCheck(1, 3)) {
            return null;
        }
        Integer key = new Integer(object);
        net.rim.debug.info.model.ObjectType cachedType = (net.rim.debug.info.model.ObjectType)_cache.stringTypeCache.get(key);
        if (cachedType == null) {
            cmd(89, object);
            cachedType = readObjectType(byteReply());
            _cache.stringTypeCache.put(key, cachedType);
        }
        return cachedType;
    }

    /**
     * Only java.lang.String objects are shown, whole and escaped. Any IDEError gives null instead
     * of propagating.
     */
    String stringDisplay(net.rim.debug.info.model.DebugClass type, int ref) {
        try {
            if (!type.getFullName().equals("java.lang.String")) {
                return null;
            }
            net.rim.debug.info.model.ObjectType fieldType = getStringType(ref);
            if (fieldType == null) {
                return null;
            }
            if (!(fieldType instanceof net.rim.debug.info.model.ArrayType)) {
                return null;
            }
            return arrayToString(fieldType, ref, 0, -1, true);
        } catch (IDEError idee) {
            return null;
        }
    }

    /**
     * Before 1.8 this gives null.
     */
    synchronized char[] getCharArrayElements(int ref, int offset, int count) throws IDEError {
        if (versionCheck(1, 8)) {
            cmd(102, ref, offset, count);
            return charArrayReply();
        } else {
            return null;
        }
    }

    synchronized String arrayToString(net.rim.debug.info.model.ObjectType fieldType, int ref, int offset, int count, boolean useCharEscapes) throws IDEError {
        String arrayAsString;
        // The key packs ref into the upper 32 bits, the low 16 bits of offset into bits 16 to 31
        // and the low 16 bits of count into bits 0 to 15. It is built before count -1 is resolved,
        // so whole-string requests share one key: ref 5, offset 0, count -1 gives (5 << 32) +
        // 0xffff.
        Long key = new Long
                   ((((long)ref) << 32) +
                    ((char)(offset & 0xffff) << 16) +
                    ((char)(count & 0xffff)));
        // Escaped and plain text for the same range differ, so each has its own table under the
        // same key.
        Hashtable cache = useCharEscapes ? _cache.escapedStringCache : _cache.plainStringCache;
        arrayAsString = (String)cache.get(key);

        if (arrayAsString != null) {
            return arrayAsString;
        }
        char[] ca;

        net.rim.debug.info.model.ArrayType at = (net.rim.debug.info.model.ArrayType)fieldType;
        net.rim.debug.info.model.ObjectType baseType = getBaseType(at);
        // Only one-dimensional arrays whose element type id is 2 or 3 become text; anything else
        // gives null. fieldType must be an ArrayType, or the cast above throws.
        if (baseType.getTypeId() != 2 && baseType.getTypeId() != 3) {
            return null;
        }
        if (at.getDimensions() != 1) {
            return null;
        }

        int size = at.getSize();

        if (count == -1) {
            count = size;
        }

        // A range past the end of the array gives null rather than a partial string.
        if (offset + count > size) {
            return null;
        }

        //the amount of string we'll display is dependent on a setting in the host
        boolean wantWholeString = host.getShowWholeStrings();

        if (wantWholeString) {
            if (versionCheck(1, 8)) { //fetch the characters in chunks until the whole range is read
                Vector v = new Vector();
                // A reply may hold fewer characters than asked for, so offset moves forward and
                // count shrinks by each chunk's length until the range is read.
                while (count > 0) {
                    cmd(102, ref, offset, count);
                    char[] ca1 = charArrayReply();
                    count -= ca1.length;
                    offset += ca1.length;
                    v.addElement(ca1);
                }
                // The chunks are joined into one array. Its size is the total actually received,
                // which need not match the array size read above.
                size = 0;
                for (int i = 0; i < v.size(); i++) {
                    size += ((char[])v.elementAt(i)).length;
                }
                ca = new char[size];
                offset = 0;
                for (int i = 0; i < v.size(); i++) {
                    char[] chars = (char[])v.elementAt(i);
                    System.arraycopy(chars, 0, ca, offset, chars.length);
                    offset += chars.length;
                }
            }
            else { //otherwise, loop through the array - returns ints
                // Each element goes through getArrayElement, so single characters are cached in
                // arrayElementCache as well.
                ca = new char[count];
                for (int i = 0; i < count; i++) {
                    DebugValue v = getArrayElement(ref, offset+i);
                    ca[i] = (char)v.getRawInt();
                }
            }
        }
        else {
            if (versionCheck(1, 8)) {
                cmd(102, ref, offset, count);
                ca = charArrayReply();
            }
            else { //older VMs: read element by element, at most 100 characters
                // Without the whole-string setting, older VMs show at most 100 characters, one
                // element request each.
                if (count > 100) {
                    count = 100;
                }
                ca = new char[count];
                for (int i = 0; i < count; i++) {
                    DebugValue v = getArrayElement(ref, offset+i);
                    ca[i] = (char)v.getRawInt();
                }
            }
        }

        if (useCharEscapes) {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < ca.length; i++) {
                Util.escapeChar(ca[i], sb);
            }
            arrayAsString = sb.toString();
        } else {
            arrayAsString = new String(ca);
        }
        cache.put(key, arrayAsString);
        return arrayAsString;
    }

    /**
     * Both the full and cheap caches are filled. A string already cached, or a non-array type,
     * sends nothing.
     */
    synchronized void getFullStringValue(net.rim.debug.info.model.ObjectType type, int ref) throws IDEError {
        String str;

        if (!(type instanceof net.rim.debug.info.model.ArrayType)) {
            return;
        }
        Integer key = new Integer(ref);
        String cachedString = (String)_cache.fullStringCache.get(key);
        if (cachedString != null) {
            return;
        }
        net.rim.debug.info.model.ArrayType at = (net.rim.debug.info.model.ArrayType)type;

        //must use offset 0, count -1, to get the whole string
        str = arrayToString(at, ref, 0, -1, false);

        _cache.fullStringCache.put(key, str);
        // Put a cheap mirror.
        _cache.cheapStringCache.put(key, str);
    }

    /**
     * This never asks the VM. It gives null until getFullStringValue has loaded the reference.
     */
    synchronized String getCheapStringValue(int ref) {
        final Integer key = new Integer(ref);
        return (String)_cache.cheapStringCache.get(key);
    }

    synchronized int getObjectOwner(int object) throws IDEError {
        Integer key = new Integer(object);
        Integer owner = (Integer)_cache.objectOwnerCache.get(key);
        if (owner == null) {
            cmd(80, object);
            owner = new Integer(intReply());
            _cache.objectOwnerCache.put(key, owner);
        }
        return owner.intValue();
    }

    synchronized int getObjectOwnCount(int object) throws IDEError {
        if (!versionCheck(1, 20)) {
            // older VMs cannot report this; assume one
            return 1;
        }

        Integer key = new Integer(object);
        Integer ownCount = (Integer)_cache.objectOwnCountCache.get(key);
        if (ownCount == null) {
            cmd(115, object);
            ownCount = new Integer(intReply());
            _cache.objectOwnCountCache.put(key, ownCount);
        }
        return ownCount.intValue();
    }

    public synchronized DebugValue getArrayElement(int array, int index) throws IDEError {
        Long key = longKey(array, index);
        DebugValue v = (DebugValue)_cache.arrayElementCache.get(key);
        if (v == null) {
            cmd(31, array, index);
            int type = byteReply();
            v = getValue(type);
            _cache.arrayElementCache.put(key, v);
        }
        return v;
    }

    protected synchronized DebugValue objectField(int req, int object, int index) throws IDEError {
        Long key = longKey(object, index);
        DebugValue v = (DebugValue)_cache.objectFieldCache.get(key);
        if (v == null) {
            cmd(req, object, index);
            int type = byteReply();
            v = getValue(type);
            _cache.objectFieldCache.put(key, v);
        }
        return v;
    }

    /**
     * The field's own offset is shifted by the size of every superclass above its declaring class.
     * Offset 2 with superclasses of size 8 and 4 gives 14.
     */
    int fieldOffset(net.rim.debug.info.model.DebugField f) throws IDEError {
        int offset = f.getOffset();
        for (net.rim.debug.info.model.DebugClass svper = getSuperClass(getClassType(f));
             svper != null; svper = getSuperClass(svper)) {
            offset += svper.getSize();
        }
        return offset;
    }

    public DebugValue getObjectField(int object, net.rim.debug.info.model.DebugField f) throws IDEError {
        int offset = fieldOffset(f);
        // 8-byte fields use request 28, all others 27. Both kinds share objectFieldCache, keyed by
        // object and offset.
        if (f.getType().getSize() == 8) {
            return objectField(28, object, offset);
        }
        return objectField(27, object, offset);
    }

    DebugValue getObjectField(int object, int index) throws IDEError {
        return objectField(27, object, index);
    }

    /**
     * getModules runs first so that modules and moduleNames are current. They are parallel arrays,
     * matched by index. An unknown module gives null.
     */
    synchronized String getModuleName(int module) throws IDEError {
        getModules();
        int[] modules = _cache.modules;
        for (int i = 0; i < modules.length; i++){
            if (modules[i] == module) {
                return _cache.moduleNames[i];
            }
        }
        return null;
    }

    /**
     * moduleTimes is matched by index with modules. An unknown module gives 0.
     */
    synchronized int getModuleTime(int module) throws IDEError {
        getModules();
        int[] modules = _cache.modules;
        for (int i = 0; i < modules.length; i++){
            if (modules[i] == module) {
                return _cache.moduleTimes[i];
            }
        }
        return 0;
    }

    synchronized int newString(String str) throws IDEError {
        cmd(42, str);
        return intReply();
    }

    /**
     * The start address is the offset of method 0. A class with no methods gives null.
     */
    public DebugAddress startAddress(net.rim.debug.info.model.DebugClass cls) throws IDEError {
        int module = cls.getModule();
        if (cls.getMethodCount() == 0) {
            return null;
        }
        int ip = cls.getMethod(0).getOffset();
        return new DebugAddress(module, ip);
    }

    public DebugAddress methodAddress(net.rim.debug.info.model.DebugMethod method) throws IDEError {
        return new DebugAddress(getClassType(method).getModule(), method.getSignature().getStartIP());
    }

    /**
     * GC is refused while _status is 142. The cache is reloaded afterwards so later queries do not
     * reuse replies from before the collection.
     */
    public synchronized void GC() throws IDEError {
        if (_status == 142) Util.throwError("ErrorGCNotAllowedBeforeGC");
        cmd(47);
        noReply();
        loadCache();
    }

    public synchronized void clearHeapHighWater() throws IDEError {
        if (versionCheck(1, 44)) {
            cmd(162);
            noReply();
            // Clearing the cached value makes the next read ask the VM. Before 1.44 nothing is
            // sent and the cache is left alone.
            _cache.heapHighWater = null;
        }
    }

    public synchronized void clearTotalAllocations() throws IDEError {
        if (versionCheck(1, 44)) {
            cmd(163);
            noReply();
            _cache.totalAllocations = null;
        }
    }

    public synchronized void clearTotalCPU() throws IDEError {
        if (versionCheck(1, 44)) {
            cmd(164);
            noReply();
            _cache.totalCpu = null;
        }
    }

    synchronized int[] findPath(int from, int to) throws IDEError {
        if (!versionCheck(1, 7)) {
            return null;
        }
        cmd(99, from, to);
        int length = intReply();
        // A zero length gives null, not an empty array. Otherwise length ints follow in the same
        // reply.
        if (length == 0) {
            return null;
        }
        int[] path = new int[length];
        for (int i = 0; i < length; i++) {
            path[i] = getInt();
        }
        return path;
    }

    synchronized int nextValidRef(int ref,int referencesTo,int referencesFrom) throws IDEError {
        if (versionCheck(1, 6)) {
            host.logError(new IDEError("Deprecated"));
        }

        // Same packing as the string key: ref in the upper 32 bits, then referencesFrom and
        // referencesTo in 16 bits each.
        Long key = new Long(
                           (((long)ref) << 32) +
                           ((char)(referencesFrom & 0xffff) << 16) +
                           ((char)(referencesTo & 0xffff)));
        Integer valid = (Integer)_cache.nextValidRefCache.get(key);
        if (valid == null) {
            cmd(53, ref, referencesTo, referencesFrom);
            valid = new Integer(intReply());
            _cache.nextValidRefCache.put(key, valid);
        }
        return valid.intValue();
    }

    synchronized int nextRefInGroup(int ref) throws IDEError {
        if (versionCheck(1, 6)) {
            host.logError(new IDEError("Deprecated"));
        }
        Integer iRef = new Integer(ref);
        Integer nextRef = (Integer)_cache.nextRefInGroupCache.get(iRef);
        if (nextRef == null) {
            cmd(58, ref);
            nextRef = new Integer(intReply());
            _cache.nextRefInGroupCache.put(iRef, nextRef);
        }
        return nextRef.intValue();
    }

    synchronized int numValidRefs(int referencesTo,int referencesFrom) throws IDEError {
        if (versionCheck(1, 6)) {
            host.logError(new IDEError("Deprecated"));
        }
        // Only the low 16 bits of each count are kept: referencesFrom in bits 16 to 31,
        // referencesTo in bits 0 to 15.
        Integer key = new Integer(((referencesFrom & 0xffff) << 16) +
                                  (referencesTo & 0xffff));
        Integer num = (Integer)_cache.numValidRefsCache.get(key);
        if (num == null) {
            cmd(54, referencesTo, referencesFrom);
            num = new Integer(intReply());
            _cache.numValidRefsCache.put(key, num);
        }
        return num.intValue();
    }

    synchronized int nextCodeReference(int codeRef, int referencesTo, boolean recursive) throws IDEError {
        // The cached value carries referencesTo in its upper half, and only the lower 32 bits are
        // returned.
        Long key = new Long((((long)referencesTo) << 32) + codeRef);
        Hashtable nextCodeRefCache = getCodeRefCache(referencesTo, recursive).nextCodeRefs;
        Long next = (Long)nextCodeRefCache.get(key);
        if (next == null) {
            // From version 1.6 the VM is not asked. The result is 0, and it is cached like a real
            // reply.
            if (versionCheck(1, 6)) {
                host.logError(new IDEError("Deprecated"));
                next = new Long((((long)referencesTo) << 32) + 0L);
            } else {
                cmd(59, codeRef, referencesTo);
                next = new Long((((long)referencesTo << 32)) + intReply());
            }
            nextCodeRefCache.put(key, next);
        }
        return (int)next.longValue();
    }

    synchronized int getCodeReferenceLocal(int refTo, boolean recursive, int codeRef) throws IDEError {
        // Before 1.5 the local is reported as -1.
        if (!versionCheck(1, 5)) {
            return -1;
        }
        Integer key = new Integer(codeRef);
        Hashtable codeReferenceLocal = getCodeRefCache(refTo, recursive).locals;
        Integer local = (Integer)codeReferenceLocal.get(key);
        if (local == null) {
            if (versionCheck(1, 6)) {
                host.logError(new IDEError("Deprecated"));
            }
            cmd(92, codeRef);
            local = new Integer(intReply());
            codeReferenceLocal.put(key, local);
        }
        return local.intValue();
    }

    synchronized DebugAddress getCodeReferenceWhere(int refTo, boolean recursive, int codeRef) throws IDEError {
        if (!versionCheck(1, 5)) {
            return null;
        }

        int module;
        int ip;

        Hashtable codeReferenceWhere = getCodeRefCache(refTo, recursive).addresses;
        Integer key = new Integer(codeRef);
        DebugAddress addr = (DebugAddress)codeReferenceWhere.get(key);
        if (addr == null) {
            if (versionCheck(1, 6)) {
                host.logError(new IDEError("Deprecated"));
            }
            // The module comes from the reply header, and the IP is the next int of the same
            // reply.
            cmd(93, codeRef);
            module = intReply();
            ip = getInt();
            addr = new DebugAddress(module, ip);
            codeReferenceWhere.put(key, addr);
        }
        return addr;
    }

    synchronized int getCodeReferenceThread(int refTo, boolean recursive, int codeRef) throws IDEError {
        Integer key = new Integer(codeRef);
        Hashtable codeReferenceThread = getCodeRefCache(refTo, recursive).threads;
        Integer thread = (Integer)codeReferenceThread.get(key);
        if (thread == null) {
            if (versionCheck(1, 6)) {
                host.logError(new IDEError("Deprecated"));
            }
            cmd(60, codeRef);
            thread = new Integer(intReply());
            codeReferenceThread.put(key, thread);
        }
        return thread.intValue();
    }

    /**
     * Before 1.5 the reference is refTo itself. Otherwise the value comes only from the cache, and
     * no request is ever sent.
     */
    synchronized int getCodeReferenceRef(int refTo, boolean recursive, int codeRef) throws IDEError {
        if (!versionCheck(1, 5)) {
            return refTo;
        }

        Integer key = new Integer(codeRef);
        Hashtable codeReferenceRef = getCodeRefCache(refTo, recursive).refs;
        Integer ref = (Integer)codeReferenceRef.get(key);
        if (ref == null) {
            host.logError(new IDEError("Deprecated"));
        }
        return ref.intValue();
    }

    synchronized int getCodeReferenceOffset(int refTo, boolean recursive, int codeRef) throws IDEError {
        Integer key = new Integer(codeRef);
        Hashtable codeReferenceOffset = getCodeRefCache(refTo, recursive).offsets;
        Integer offset = (Integer)codeReferenceOffset.get(key);
        if (offset == null) {
            if (versionCheck(1, 6)) {
                host.logError(new IDEError("Deprecated"));
            }
            cmd(61, codeRef);
            offset = new Integer(intReply());
            codeReferenceOffset.put(key, offset);
        }
        return offset.intValue();
    }

    synchronized int getCodeReferenceModule(int refTo, boolean recursive, int codeRef) throws IDEError {
        Integer key = new Integer(codeRef);
        Hashtable codeReferenceModule = getCodeRefCache(refTo, recursive).modules;
        Integer module = (Integer)codeReferenceModule.get(key);
        if (module == null) {
            if (versionCheck(1, 6)) {
                host.logError(new IDEError("Deprecated"));
            }
            cmd(62, codeRef);
            module = new Integer(intReply());
            codeReferenceModule.put(key, module);
        }
        return module.intValue();
    }

    synchronized int getCodeReferenceInfo(int refTo, boolean recursive, int codeRef) throws IDEError {
        Integer key = new Integer(codeRef);
        Hashtable codeReferenceInfo = getCodeRefCache(refTo, recursive).infos;
        Integer info = (Integer)codeReferenceInfo.get(key);
        if (info == null) {
            if (versionCheck(1, 6)) {
                host.logError(new IDEError("Deprecated"));
            }
            cmd(63, codeRef);
            info = new Integer(byteReply());
            codeReferenceInfo.put(key, info);
        }
        return info.intValue();
    }

    public synchronized int getNextEventLog(int handle) throws IDEError {
        cmd(71, handle);
        return intReply();
    }

    public synchronized int getNumEventLogEntries() throws IDEError {
        cmd(72);
        return intReply();
    }

    /**
     * emptyRecord caches one record. Consecutive getters on the same handle send a single request,
     * and a different handle replaces it. Every shown caller is synchronized, so this runs under
     * the lock.
     */
    void getEventLogInfo(int handle) throws IDEError {
        if (_cache.emptyRecord.handle == handle) {
            return;
        }

        boolean allowLargeArrays;

        // From 1.49 request 168 is used, and it allows large data arrays.
        if (versionCheck(1, 49)) {
            allowLargeArrays = true;
            cmd(168, handle);
        }
        else {
            allowLargeArrays = false;
            cmd(73, handle);
        }

        // Fields must be read in reply order: GUID, name, event type, time, severity, data.
        _cache.emptyRecord.handle = handle;
        _cache.emptyRecord.guid = longReply();
        _cache.emptyRecord.name = getString();
        _cache.emptyRecord.eventType = getInt();
        _cache.emptyRecord.time = getLong();
        _cache.emptyRecord.severity = getInt();
        _cache.emptyRecord.data = getByteArray(allowLargeArrays);
    }

    public synchronized long getEventLogGUID(int handle) throws IDEError {
        getEventLogInfo(handle);
        return _cache.emptyRecord.guid;
    }

    public synchronized String getEventLogName(int handle) throws IDEError {
        getEventLogInfo(handle);
        return _cache.emptyRecord.name;
    }

    public synchronized int getEventLogEventType(int handle) throws IDEError {
        getEventLogInfo(handle);
        return _cache.emptyRecord.eventType;
    }

    public synchronized long getEventLogTime(int handle) throws IDEError {
        getEventLogInfo(handle);
        return _cache.emptyRecord.time;
    }

    public synchronized int getEventLogSeverity(int handle) throws IDEError {
        getEventLogInfo(handle);
        return _cache.emptyRecord.severity;
    }

    public synchronized byte[] getEventLogData(int handle) throws IDEError {
        getEventLogInfo(handle);
        return _cache.emptyRecord.data;
    }

    public synchronized int getEventLogNumFrames(int handle) throws IDEError {
        cmd(74, handle);
        return intReply();
    }
    public synchronized int getEventLogExceptionModule(int handle) throws IDEError {
        cmd(75, handle);
        return intReply();
    }
    public synchronized int getEventLogExceptionClass(int handle) throws IDEError {
        cmd(76, handle);
        return intReply();
    }
}
