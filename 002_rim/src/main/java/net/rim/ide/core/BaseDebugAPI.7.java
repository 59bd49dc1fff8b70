package net.rim.ide.core;
import java.util.Hashtable;
import java.util.Vector;
import net.rim.tools.compiler.debug.DebugArrayType;
import net.rim.tools.compiler.debug.DebugClassType;
import net.rim.tools.compiler.debug.DebugMethod;
import net.rim.tools.compiler.debug.DebugScope;
import net.rim.tools.compiler.debug.DebugType;

/**
 * Debugger-side view of the target VM. Each query sends a numbered command and then reads its
 * reply fields in a fixed order. The synchronized methods keep one command and its reply together.
 * Replies are cached in _cache so repeated queries avoid a round trip.
 */
public class BaseDebugAPI implements VMConst {
    static class ObjectInfo {
        public DebugType objectType;
        /**
         * Integer.MAX_VALUE marks a field not yet fetched. getCachedRefInfo tests refInfo against
         * it to decide whether to ask the target.
         */
        public int       objectSize = noValue();
        public DebugType stringType;
        int              refInfo    = noValue();
        int              refInfoEx  = noValue();
        int              module     = noValue();
        int              ip;
        int              pid;

        public static int noValue() {
            return Integer.MAX_VALUE;
        }
    }

    private static final int            FLAG_NONE          = 0;
    private static final int            DEBUG_STATE_SECOND = 2;

    protected MyDataOutputStream        _out;
    protected Hashtable                 _byteCode          = new Hashtable();
    protected boolean                   _isDevice;

    private DebugAPIHost                host;
    private ProfileData                 profileData;

    private boolean                     methodCallAllowed;

    protected CachedInfo _cache;
    protected Hashtable  _byteCodeCache = new Hashtable();

    public static class MethodReturn {
        boolean _exception;
        long    _value;

        /**
         * Pairs with the ObjectCounter.add in the constructor, so each instance is counted from
         * construction until finalization.
         */
        public void finalize() throws Throwable {
            ObjectCounter.remove(this);
            super.finalize();
        }

        MethodReturn(boolean exception, long value) {
            ObjectCounter.add(this);
            _exception = exception;
            _value = value;
        }

        public long getValue() {
            return _value;
        }

        public boolean exceptionThrown() {
            return _exception;
        }

    }

    synchronized int numValidRefs(int referencesTo, int referencesFrom) throws IDEError {
        if (versionCheck(1, 6)) {
            host.logError(new IDEError("Deprecated"));
        }
        // Packs the low 16 bits of each argument into one key, "from" high and "to" low. For
        // example, from=3 and to=5 give 0x00030005. Arguments that differ only above bit 15 share
        // a cache entry.
        Integer key = new Integer(((referencesFrom & 0xffff) << 16) + (referencesTo & 0xffff));
        Integer i = (Integer) this._cache.numValidRefs.get(key);
        if (i == null) {
            cmd(54, referencesTo, referencesFrom);
            i = new Integer(intReply());
            this._cache.numValidRefs.put(key, i);
        }
        return i.intValue();
    }

    synchronized int nextCodeReference(int codeRef, int referencesTo, boolean recursive) throws IDEError {
        // Puts referencesTo in the high 32 bits and adds codeRef. For example, 2 and 7 give
        // 0x0000000200000007. The stored value has the same high half, so the int cast at the
        // return yields only the reply, or 0.
        Long key = new Long(((long) referencesTo << 32) + codeRef);
        Hashtable nextCodeRefCache = getCodeRefCache(referencesTo, recursive).nextCodeReference;
        Long l = (Long) nextCodeRefCache.get(key);
        if (l == null) {
            if (versionCheck(1, 6)) {
                host.logError(new IDEError("Deprecated"));
                // From 1.6 on no command is sent, and 0 is cached as the next reference.
                l = new Long(((long) referencesTo << 32) + 0);
            } else {
                cmd(59, codeRef, referencesTo);
                l = new Long(((long) referencesTo << 32) + intReply());
            }
            nextCodeRefCache.put(key, l);
        }
        return (int) l.longValue();
    }

    synchronized int getCodeReferenceLocal(int refTo, boolean recursive, int codeRef) throws IDEError {
        // Before 1.5 this answers -1 without contacting the target.
        if (!versionCheck(1, 5)) { return -1; }
        Integer key = new Integer(codeRef);
        Hashtable codeReferenceLocal = getCodeRefCache(refTo, recursive).codeReferenceLocal;
        Integer i = (Integer) codeReferenceLocal.get(key);
        if (i == null) {
            if (versionCheck(1, 6)) {
                host.logError(new IDEError("Deprecated"));
            }
            cmd(92, codeRef);
            i = new Integer(intReply());
            codeReferenceLocal.put(key, i);
        }
        return i.intValue();
    }

    synchronized DebugAddress getCodeReferenceWhere(int refTo, boolean recursive, int codeRef) throws IDEError {
        if (!versionCheck(1, 5)) { return null; }
        Hashtable codeReferenceWhere = getCodeRefCache(refTo, recursive).codeReferenceWhere;
        Integer key = new Integer(codeRef);
        DebugAddress addr = (DebugAddress) codeReferenceWhere.get(key);
        if (addr == null) {
            if (versionCheck(1, 6)) {
                host.logError(new IDEError("Deprecated"));
            }
            cmd(93, codeRef);
            int module = intReply();
            int ip = getInt();
            addr = new DebugAddress(module, ip);
            codeReferenceWhere.put(key, addr);
        }
        return addr;
    }

    synchronized int getCodeReferenceThread(int refTo, boolean recursive, int codeRef) throws IDEError {
        Integer key = new Integer(codeRef);
        Hashtable codeReferenceThread = getCodeRefCache(refTo, recursive).codeReferenceThread;
        Integer i = (Integer) codeReferenceThread.get(key);
        if (i == null) {
            if (versionCheck(1, 6)) {
                host.logError(new IDEError("Deprecated"));
            }
            cmd(60, codeRef);
            i = new Integer(intReply());
            codeReferenceThread.put(key, i);
        }
        return i.intValue();
    }

    synchronized int getCodeReferenceRef(int refTo, boolean recursive, int codeRef) throws IDEError {
        // Before 1.5 the reference itself is returned. From 1.5 on only the cache is read, and no
        // command is sent.
        if (!versionCheck(1, 5)) { return refTo; }
        Integer key = new Integer(codeRef);
        Hashtable codeReferenceRef = getCodeRefCache(refTo, recursive).codeReferenceRef;
        Integer i = (Integer) codeReferenceRef.get(key);
        if (i == null) {
            host.logError(new IDEError("Deprecated"));
        }
        return i.intValue();
    }

    synchronized int getCodeReferenceOffset(int refTo, boolean recursive, int codeRef) throws IDEError {
        Integer key = new Integer(codeRef);
        Hashtable codeReferenceOffset = getCodeRefCache(refTo, recursive).codeReferenceOffset;
        Integer i = (Integer) codeReferenceOffset.get(key);
        if (i == null) {
            if (versionCheck(1, 6)) {
                host.logError(new IDEError("Deprecated"));
            }
            cmd(61, codeRef);
            i = new Integer(intReply());
            codeReferenceOffset.put(key, i);
        }
        return i.intValue();
    }

    synchronized int getCodeReferenceModule(int refTo, boolean recursive, int codeRef) throws IDEError {
        Integer key = new Integer(codeRef);
        Hashtable codeReferenceModule = getCodeRefCache(refTo, recursive).codeReferenceModule;
        Integer i = (Integer) codeReferenceModule.get(key);
        if (i == null) {
            if (versionCheck(1, 6)) {
                host.logError(new IDEError("Deprecated"));
            }
            cmd(62, codeRef);
            i = new Integer(intReply());
            codeReferenceModule.put(key, i);
        }
        return i.intValue();
    }

    synchronized int getCodeReferenceInfo(int refTo, boolean recursive, int codeRef) throws IDEError {
        Integer key = new Integer(codeRef);
        Hashtable codeReferenceInfo = getCodeRefCache(refTo, recursive).codeReferenceInfo;
        Integer i = (Integer) codeReferenceInfo.get(key);
        if (i == null) {
            if (versionCheck(1, 6)) {
                host.logError(new IDEError("Deprecated"));
            }
            cmd(63, codeRef);
            // This field is a single byte, unlike the int replies of the neighbouring queries.
            i = new Integer(byteReply());
            codeReferenceInfo.put(key, i);
        }
        return i.intValue();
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
     * Single-entry cache keyed by handle, so the six getters below send one command per handle.
     * Asking about another handle replaces the entry. The fields must be read in exactly this
     * order. This method is not synchronized itself and relies on its synchronized callers.
     */
    void getEventLogInfo(int handle) throws IDEError {
        if (this._cache.eventLogInfo.handle == handle) { return; }
        boolean allowLargeArrays;
        // Command 168 allows large byte arrays for Data; older targets use 73.
        if (versionCheck(1, 49)) {
            cmd(168, handle);
            allowLargeArrays = true;
        } else {
            cmd(73, handle);
            allowLargeArrays = false;
        }
        this._cache.eventLogInfo.handle = handle;
        this._cache.eventLogInfo.GUID = longReply();
        this._cache.eventLogInfo.Name = getString();
        this._cache.eventLogInfo.EventType = getInt();
        this._cache.eventLogInfo.Time = getLong();
        this._cache.eventLogInfo.Severity = getInt();
        this._cache.eventLogInfo.Data = getByteArray(allowLargeArrays);
    }

    public synchronized long getEventLogGUID(int handle) throws IDEError {
        getEventLogInfo(handle);
        return this._cache.eventLogInfo.GUID;
    }

    public synchronized String getEventLogName(int handle) throws IDEError {
        getEventLogInfo(handle);
        return this._cache.eventLogInfo.Name;
    }

    public synchronized int getEventLogEventType(int handle) throws IDEError {
        getEventLogInfo(handle);
        return this._cache.eventLogInfo.EventType;
    }

    public synchronized long getEventLogTime(int handle) throws IDEError {
        getEventLogInfo(handle);
        return this._cache.eventLogInfo.Time;
    }

    public synchronized int getEventLogSeverity(int handle) throws IDEError {
        getEventLogInfo(handle);
        return this._cache.eventLogInfo.Severity;
    }

    public synchronized byte[] getEventLogData(int handle) throws IDEError {
        getEventLogInfo(handle);
        return this._cache.eventLogInfo.Data;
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

    public synchronized int getEventLogFrameModule(int handle, int frame) throws IDEError {
        cmd(77, handle, frame);
        return intReply();
    }

    public synchronized int getEventLogFrameIP(int handle, int frame) throws IDEError {
        cmd(78, handle);
        return intReply();
    }

    public synchronized String getEventLogDetailMessage(int handle) throws IDEError {
        cmd(79, handle);
        return stringReply();
    }

    protected ObjectInfo getCachedRefInfo(int ref) throws IDEError {
        Integer i = new Integer(ref);
        ObjectInfo oi = getObjectInfo(i);
        if (oi.refInfo == ObjectInfo.noValue()) {
            cmd(57, ref);
            int bits = byteReply();
            int module = 0;
            int ip = 0;
            int pid = 0;

            // Bit 0 means the reference is valid, and only then is the allocation site asked for.
            // On a device, module and ip stay 0. The allocating pid is asked for on a device only
            // from 1.36 on, and otherwise stays 0.
            if ((bits & 0x01) != 0) {
                if (!this._isDevice) {
                    cmd(55, ref);
                    module = intReply();
                    ip = getInt();
                }

                if (!this._isDevice || this.versionCheck(1, 36)) {
                    cmd(56, ref);
                    pid = intReply();
                }
            }
            oi.refInfo = bits;
            oi.module = module;
            oi.ip = ip;
            oi.pid = pid;
        }
        return oi;
    }

    public synchronized void killDebugee() throws IDEError {
        if (!versionCheck(1, 13)) { return; }
        cmd(108);
        noReply();
    }

    public synchronized boolean isValidRef(int ref) throws IDEError {
        return (getCachedRefInfo(ref).refInfo & 1) != 0;
    }

    synchronized boolean isGroupedRef(int ref) throws IDEError {
        return (getCachedRefInfo(ref).refInfo & 2) != 0;
    }

    synchronized int getRefInfo(int ref) throws IDEError {
        return getCachedRefInfo(ref).refInfo;
    }

    synchronized DebugAddress getRefWhereAlloc(int ref) throws IDEError {
        ObjectInfo oi = getCachedRefInfo(ref);
        return new DebugAddress(oi.module, oi.ip);
    }

    synchronized int getRefAllocPid(int ref) throws IDEError {
        return getCachedRefInfo(ref).pid;
    }

    synchronized boolean getIsRootObject(int ref) throws IDEError {
        // The root set is built once per cache. From 1.48 it comes as one array. From 1.38 it is a
        // list ended by 0. Older targets leave the table empty, so every reference reports false.
        if (this._cache.rootInfo == null) {
            this._cache.rootInfo = new Hashtable();
            if (versionCheck(1, 48)) {
                cmd(167);
                int roots[] = intArrayReply(true);
                for (int i = 0; i < roots.length; i++) {
                    Integer key = new Integer(roots[i]);
                    this._cache.rootInfo.put(key, key);
                }
            } else if (versionCheck(1, 38)) {
                cmd(146);
                int root = intReply();
                while (root != 0) {
                    Integer key = new Integer(root);
                    this._cache.rootInfo.put(key, key);
                    root = getInt();
                }
            }
        }

        return this._cache.rootInfo.get(new Integer(ref)) != null;
    }

    /**
     * Little-endian 16-bit read. For example, bytes 0x34,0x12 give 0x1234. The compound assignment
     * narrows back to char, so a negative high byte cannot spill past 16 bits.
     */
    protected char fetchChar(byte[] b, int i) {
        char c = (char) (b[i] & 0xff);
        c += b[i + 1] << 8;
        return c;
    }

    protected Vector disasm(DebugMethod method) throws IDEError {
        DebugScope scope = method.getScope();
        return disasm(getClassType(method).getModuleId(), scope.getStart(), scope.getEnd() - scope.getStart());
    }

    protected synchronized Vector disasm(int module, int ip, int len) throws IDEError {
        // The cache key covers module, ip and length, so the same range is fetched and decoded
        // once.
        Long key = longKey(module, (ip << 16) + len);
        Vector v = (Vector) this._byteCodeCache.get(key);
        if (v != null) { return v; }
        v = new Vector();
        int got = 0;
        Vector hunks = new Vector();
        // Requests the bytes still missing and appends each hunk. An empty hunk stops the loop
        // early, so got can end up smaller than len.
        finish: while (got < len) {
            byte[] hunk;
            if (versionCheck(1, 40)) {
                cmd(157, module, ip + got, len - got);
                hunk = byteArrayReply(true);
            } else {
                cmd(37, module, ip + got, len - got);
                hunk = byteArrayReply(false);
            }
            // patch the reported bytes at their offsets until a zero byte ends the list
            for (;;) {
                byte op = (byte) getByte();
                if (op == 0) {
                    got += hunk.length;
                    if (hunk.length == 0) {
                        break finish;
                    }
                    hunks.addElement(hunk);
                    break;
                }
                hunk[getInt()] = op;
            }
        }
        // Joins the hunks into one contiguous buffer for decoding.
        byte[] code = new byte[got];
        got = 0;
        for (int i = 0; i < hunks.size(); i++) {
            byte[] hunk = (byte[]) hunks.elementAt(i);
            System.arraycopy(hunk, 0, code, got, hunk.length);
            got += hunk.length;
        }

        int i = 0;
        if (got > 0) {
            if (code[0] == (byte) 0x10) {
                len = fetchChar(code, 1) - 1;
            }
        }
        try {
            while (i < got) {
                int insIP = ip + i;
                int opcode = code[i++] & 0xff;
                // 216 prefixes an extended opcode held in the next byte
                if (opcode == 216) {
                    opcode = code[i++] & 0xff;
                    opcode += 256;
                }
                String line = VMDebugData.opNames[opcode];
                // opSizes gives the operand bytes after the opcode, and -1 means the length
                // depends on a count read at i. For opcode 47 with count 3 that is 6+2*3=12. For
                // opcode 163 with count 2 it is 2+4*2+2=12. For other opcodes with count 2 it is
                // 2+6*2+2=16.
                int opLen = VMDebugData.opSizes[opcode];
                if (opLen == -1) {
                    if (opcode == 47) {
                        opLen = 6 + 2 * fetchChar(code, i);
                    } else {
                        opLen = 2 + (opcode == 163 ? 4 : 6) * fetchChar(code, i) + 2;
                    }
                }
                while (--opLen >= 0) {
                    line = line + " " + Util.rawHex(code[i++] & 0xff, 2);
                }
                DebugByteCodeLine dbcl = new DebugByteCodeLine(line, opcode, new DebugAddress(module, insIP));
                v.addElement(dbcl);
            }
        } catch (Throwable x) {}
        this._byteCodeCache.put(key, v);
        return v;
    }

    /**
     * Per-method cache, kept alongside the range cache in disasm.
     */
    public Vector getByteCode(DebugMethod method) throws IDEError {
        Vector v = (Vector) this._byteCode.get(method);
        if (v != null) { return v; }
        v = disasm(method);
        this._byteCode.put(method, v);
        return v;
    }

    public Vector getByteCode(int module, int ip, int len) throws IDEError {
        return disasm(module, ip, len);
    }

    boolean invokeMethodSupported() {
        return versionCheck(1, 20);
    }

    synchronized String invokeToString(int ref) throws IDEError {
        ref = objectToString(ref);
        if (ref == 0) { return null; }
        return stringDisplay((DebugClassType) getObjectType(ref), ref);
    }

    /**
     * Returns the string reference produced by toString, or 0. The result is 0 for a null
     * reference, a non-class type, no matching method, a thrown exception, or any error. The
     * search walks up the superclasses, so the nearest class's method wins. A method qualifies
     * only when attribute bit 0x2 is clear, it has one parameter and it returns java.lang.String.
     */
    synchronized int objectToString(int ref) {
        try {
            if (ref == 0) { return 0; }
            DebugType type = getObjectType(ref);
            if (type == null) { return 0; }
            if (!(type instanceof DebugClassType)) { return 0; }
            DebugClassType ct = (DebugClassType) type;

            DebugMethod method = null;
            DebugClassType stringType = null;
            while (method == null && ct != null) {
                for (int i = 0; i < ct.getNumMethods(); i++) {
                    DebugMethod m = ct.getMethod(i);
                    if (m.getName().equals("toString")) {
                        if ((m.getAttributes() & 2) == 0 && m.getNumParameters() == 1) {
                            DebugType returnType = getType(m);
                            if (returnType instanceof DebugClassType) {
                                stringType = (DebugClassType) returnType;
                                if (stringType.getFullName().equals("java.lang.String")) {
                                    method = m;
                                    break;
                                }
                            }
                        }
                    }
                }
                ct = getSuperClass(ct);
            }
            if (method == null) { return 0; }

            // Return type 7 and a single type-7 argument carry the object reference; the returned
            // value is the string's reference.
            MethodReturn rc = invokeMethod(getClassType(method).getModuleId(), method.getScope().getStart(), 7,
                    new int[] { 7 }, new long[] { ref });
            if (rc.exceptionThrown() == true) { return 0; }
            return (int) rc.getValue();
        } catch (Throwable th) {
            return 0;
        }
    }

    synchronized MethodReturn invokeMethod(int module, int ip, int returnType, int[] parmTypes, long[] parms) throws IDEError {
        if (!this.methodCallAllowed) {
            modificationAllowed();
        }
        // Types 6 and 12 take two words, and every other type takes one. For example, {7, 6} gives
        // 3 words.
        int parmWords = 0;
        for (int i = 0; i < parmTypes.length; i++) {
            switch (parmTypes[i]) {
            case 6:
            case 12:
                parmWords += 2;
                break;
            default:
                parmWords += 1;
            }
        }
        // The header goes first. Each argument then follows as a type byte plus a long for types 6
        // and 12, or an int otherwise.
        invokeCmd(117, module, ip, parmTypes.length, returnType, parmWords);
        try {
            for (int i = 0; i < parms.length; i++) {
                this._out.writeByte(parmTypes[i]);
                switch (parmTypes[i]) {
                case 6:
                case 12:
                    this._out.writeLong(parms[i]);
                    break;
                default:
                    this._out.writeInt((int) parms[i]);
                    continue;
                }
            }
        } catch (Throwable e) {
            this.host.comError(e);
        }

        // When an exception was thrown, the value is read as an int whatever returnType says.
        boolean exception = (byteReply() != 0);
        long value;
        if (exception) {
            value = getInt();
        } else if (returnType == 6 || returnType == 12) {
            value = getLong();
        } else {
            value = getInt();
        }
        // From 1.23 on, debug output produced during the call is drained until an empty string
        // arrives. From 1.51 on, each message also carries a time.
        if (versionCheck(1, 23)) {
            int stringCmd = (versionCheck(1, 51)) ? 173 : 126;
            for (;;) {
                cmd(stringCmd);
                String str = stringReply();
                long time = 0;
                if (stringCmd == 173) {
                    time = getLong();
                }
                if (str.length() == 0) {
                    break;
                }
                this.host.printDebugMessage(str, time);
            }
        }
        // Reloaded after every invocation, so later queries do not reuse values cached before the
        // method ran.
        loadCache();
        return new MethodReturn(exception, value);
    }

    synchronized DebugType getClassObjectType(int ref) throws IDEError {
        Integer key = new Integer(ref);
        DebugType type = (DebugType) this._cache.classObjectType.get(key);
        if (type == null) {
            // Before 1.21 this gives null without caching. Results other than class or array types
            // are not cached either, so they are asked for again on every call.
            if (!versionCheck(1, 21)) { return null; }
            cmd(118, ref);
            type = readObjectType(byteReply());
            if (!(type instanceof DebugClassType) && !(type instanceof DebugArrayType)) { return null; }
            this._cache.classObjectType.put(key, type);
        }
        fillInUnknownTypes();
        return type;
    }

    synchronized int getClassObject(DebugType type) throws IDEError {
        Integer clsObject = (Integer) this._cache.classObject.get(type);
        if (clsObject == null) {
            // Before 1.21 the result 0 is cached for the type.
            if (!versionCheck(1, 21)) {
                clsObject = new Integer(0);
            } else if (type instanceof DebugClassType) {
                DebugClassType ct = (DebugClassType) type;
                // The leading argument picks the form: 7 names a class by module and offset, 8 an
                // array by nesting and base type, and 10 any other type.
                cmd(119, 7, ct.getModuleId(), ct.getOffset());
                clsObject = new Integer(intReply());
            } else if (type instanceof DebugArrayType) {
                DebugArrayType at = (DebugArrayType) type;
                DebugType baseType = getBaseType(at);
                if (baseType instanceof DebugClassType) {
                    DebugClassType bct = (DebugClassType) baseType;
                    cmd(119, 8, at.getNesting(), 7, bct.getModuleId(), bct.getOffset());
                    clsObject = new Integer(intReply());
                } else {
                    cmd(119, 8, at.getNesting(), baseType.getId());
                    clsObject = new Integer(intReply());
                }
            } else {
                cmd(119, 10);
                clsObject = new Integer(intReply());
            }
            this._cache.classObject.put(type, clsObject);
        }
        return clsObject.intValue();
    }
}
