package net.rim.ide.core;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import net.rim.tools.compiler.debug.DebugClassType;
import net.rim.tools.compiler.debug.DebugField;
import net.rim.tools.compiler.debug.DebugLocal;
import net.rim.tools.compiler.debug.DebugMethod;
import net.rim.tools.compiler.debug.DebugModule;
import net.rim.tools.compiler.debug.DebugType;

public class BaseDebugAPI implements VMConst {
    protected MyDataOutputStream _out;
    protected MyDataInputStream _in;
    protected Transport _transport;
    protected int _running;
    protected NotifyThread _notifyThread;

    protected int _status = 136;
    protected int _opcode;
    protected int _frame;
    private DebugAPIHost host;
    protected Timer _longRunTimer;
    protected Object _longRunTimerSync;
    ActionListener _longRunTimerListener;

    protected int _object;
    protected int _fieldNum;
    protected boolean _exceptionCaught;
    protected DebugAddress _exceptionCatchAddress;
    protected int _runGeneration;
    protected Vector _streams = new Vector();
    protected Vector _openDebugModules = new Vector();

    protected boolean _isDevice;
    protected boolean _isSecureDevice;
    protected boolean _isReleaseSimulator;
    protected boolean _printStrings;
    protected boolean _supressPrintStrings;
    protected boolean _catchExceptions;
    protected boolean _breakOnNew;
    protected boolean _breakOnGC;
    protected int _profileType;
    protected boolean _firstRun;
    protected int _objNumberMask;
    private Vector itemList = new Vector();
    private ProfileData profileData;
    private boolean programStopPending;

    // caches of the program state
    protected CachedInfo _cache;
    protected LocationInfo _where;
    protected LocationInfo _display;

    public void notReleaseSimulator() throws IDEError {
        if (!_isReleaseSimulator)
            return;
    }

    // throws an IDE error if we are in a paused state where
    // modification of the program is not allowed.
    public void modificationAllowed() throws IDEError {
        if (_isSecureDevice) {
            throw new IDESecurityError(Resources.get("ErrorCantModifySecure"));
        }

        // In statuses 142, 143 and 137 the program may not be modified. On a secure device,
        // modification is refused in every status.
        if ((_status == 142) || (_status == 143) || (_status == 137)) { Util.throwError("ErrorOperationNotAllowed"); }
    }

    public boolean inSimulator() {
        return !_isDevice;
    }

    public boolean isSecureDevice() {
        return _isSecureDevice;
    }

    public void mustBeSimulator() throws IDEError {
        if (_isDevice) {
            Util.throwError("ErrorOnlyInSimulator");
        }
    }

    public void fini() {
        // close all open streams
        for (int i = 0; i < _streams.size(); i++) {
            // A failed close is ignored so that the remaining streams still get closed.
            try {
                InputStream is = (InputStream) _streams.elementAt(i);
                is.close();
            } catch (IOException ioe) {}
        }

        // close all debug modules
        for (int i = 0; i < _openDebugModules.size(); i++)
            ((DebugModule) _openDebugModules.elementAt(i)).close();

        // close connection
        try{
            // Transport failures of any kind are swallowed, so that timer and notifier cleanup
            // still run.
            if(_transport!=null)
                _transport.fini();
        }catch(Throwable e) {}
        // The Swing Timer is stopped and detached on the event dispatch thread. Each step has its
        // own try, so the listener is still removed if stop throws.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                try {
                    synchronized (_longRunTimerSync) {
                        _longRunTimer.stop();
                    }
                } catch (Throwable t) {}
                try {
                    synchronized (_longRunTimerSync) {
                        _longRunTimer.removeActionListener(_longRunTimerListener);
                    }
                } catch (Throwable t) {}
            }
        });
        // stop notify thread
        if (_notifyThread != null)
            setNotifier(null);

        // Connection state is cleared, and a fresh cache means no value read before fini survives.
        _transport = null;
        _cache = new CachedInfo();
        _display = null;
        _where = null;
        _out = null;
        _in = null;
        _notifyThread = null;
    }

    public byte[] getPassword() {
        return _transport.getPassword();
    }

    protected synchronized void runCmd(DebugNotifier notifier, int req) throws IDEError {
        // A pending stop is reported to the notifier instead of running. No settings and no run
        // command are sent in this case.
        if (programStopPending) {
            // a stop is pending: report it instead of running
            programStopPending = false;
            notifier.programStopped();
            return;
        }

        // see if option settings have changed since last run command
        // and send any appropriate new settings to device

        boolean bx = host.getBreakOnException() || host.getBreakOnAnyException();
        // Each option is sent on the first run, and afterwards only when it differs from what was
        // last sent. The cached flag is updated only after cmd and noReply return, so a failed
        // send is retried on the next run.
        if (_firstRun || bx != _catchExceptions) {
            cmd(68, bx ? 1 : 0);
            noReply();
            _catchExceptions = bx;
        }

        bx = host.getBreakOnNew() || host.getBreakOnAnyNew();
        if (_firstRun || bx != _breakOnNew) {
            cmd(69, bx ? 1 : 0);
            noReply();
            _breakOnNew = bx;
        }

        bx = host.getBreakBeforeGC() || host.getBreakAfterGC();
        if (_firstRun || bx != _breakOnGC) {
            cmd(84, bx ? 1 : 0);
            noReply();
            _breakOnGC = bx;
        }

        int ptype;
        if (host.getProfileEnabled()) {
            ptype = host.getProfileWhat();
        } else {
            // Without profiling enabled, type 9 is sent.
            ptype = 9;
        }

        if (_firstRun || ptype != _profileType) {
            // _profileType is kept only when the device accepts the new type. A rejected type is
            // therefore tried again, and reported again, on every run.
            boolean success = setProfileType(ptype);

            if (!success) {
                host.error("ErrorProfileCantSample");
            } else {
                _profileType = ptype;
            }
        }

        bx = !_supressPrintStrings && host.getDebugPrintStrings();
        if (_firstRun || bx != _printStrings) {
            cmd(70, bx ? 1 : 0);
            noReply();
            _printStrings = bx;
        }

        // send run command and wait for notification
        cmd(req);

        noReply();

        setNotifier(notifier);
        _firstRun = false;
    }

    public void go(DebugNotifier notifier) throws IDEError {
        // Every run and step bumps the generation first. Holders of an older getRunGeneration
        // value can then tell that the program state has moved on.
        _runGeneration++;
        runCmd(notifier, 2);
    }

    public boolean enableBork() {
        // True only while paused on a VM of at least 1.47. bork itself silently does nothing on
        // older VMs.
        return isPaused() && versionCheck(1, 47);
    }

    public void bork() throws IDEError {
        // requires vm version 1.47
        if (!versionCheck(1, 47))
            return;

        cmd(166);
        noReply();
    }

    public Object getEntireArray(int ref) throws IDEError {
        if (! versionCheck(1, 50))
            return null;

        cmd(169, ref);
        int eType = byteReply();

        // the element type code selects the width of the values read
        switch(eType) {
        case 1:
        case 2:
            return byteArray(getInt(), true, true);
        case 3:
            return charArray(getInt(), true, true);
        case 4:
            return shortArray(getInt(), true, true);
        case 5:
        case 7:
        case 8:
        case 11:
            return intArray(getInt(), true, true);
        case 6:
        case 12:
            return longArray(getInt(), true, true);
        default:
            return null;
        }
    }

    protected void plantTempBreaks() throws IDEError {
        // no-op by default
    }

    public void continUe(DebugNotifier notifier) throws IDEError {
        plantTempBreaks();
        _runGeneration++;
        runCmd(notifier, 6);
    }

    int recursiveObjectSize(int ref) throws IDEError {
        if (!versionCheck(1, 10)) return 0;

        Integer key = new Integer(ref);
        Integer size = (Integer)_cache.recursiveObjectSizes.get(key);

        if (size == null) {
            // if version is known to support indiv calls, check to see if
            // bulk call needs to be done.
            if (_cache.recursiveObjectSizes.size() == 0 &&
                versionCheck(1, 18))
            {
                cmd(112);
                noReply();
            }

            cmd(103, ref);
            int ret = intReply();

            size = new Integer(ret);
            _cache.recursiveObjectSizes.put(key, size);
        }

        if (size == null) return 0;
        return size.intValue();
    }

    // vm version 1.11 and later report the object number mask;
    // older ones use the low 16 bits
    protected void getObjNumberMask() throws IDEError {
        // A mask of 0 means not yet read. If the VM replies 0, it is asked again on every call.
        if (_objNumberMask != 0) return;

        if (versionCheck(1, 11)) {
            cmd(104);
            _objNumberMask = intReply();
        } else {
            _objNumberMask = 0xFFFF;
        }
    }

    // compares refs by object number only
    boolean sameRef(int refa, int refb) throws IDEError {
        // Refs compare equal when their object-number bits match. For example, with mask 0xFFFF,
        // 0x00010005 and 0x00020005 are the same object.
        getObjNumberMask();
        int amask = refa & _objNumberMask;
        int bmask = refb & _objNumberMask;

            return amask == bmask;
    }

    int refToObjNumber(int ref) throws IDEError {
        getObjNumberMask();
        return ref & _objNumberMask;
    }

    boolean currOpcodeIsEnter() {
        switch (_opcode) {
          case 14:
          case 15:
          case 16:
          case 17:
          case 221:
            return true;
          default:
            return false;
        }
    }

    public void stepIntoSource(DebugNotifier notifier) throws IDEError {
        _runGeneration++;
        // Source-level steps run on their own thread, whereas bytecode steps go straight through
        // runCmd on the caller's thread.
        SourceStepThread ssThread =
            new SourceStepThread(notifier, 1);
        ssThread.start();
    }

    public void stepIntoByteCode(DebugNotifier notifier) throws IDEError {
        _runGeneration++;
        runCmd(notifier, 3);
    }

    public void stepOverSource(DebugNotifier notifier) throws IDEError {
        _runGeneration++;
        SourceStepThread ssThread =
            new SourceStepThread(notifier, 0);
        ssThread.start();
    }

    public void stepOverByteCode(DebugNotifier notifier) throws IDEError {
        _runGeneration++;
        runCmd(notifier, 4);
    }

    public void stepOutSource(DebugNotifier notifier) throws IDEError {
        _runGeneration++;
        SourceStepThread ssThread =
            new SourceStepThread(notifier, 2);
        ssThread.start();
    }

    public void stepOutByteCode(DebugNotifier notifier) throws IDEError {
        _runGeneration++;
        runCmd(notifier, 5);
    }

    int getRunGeneration() {
        return _runGeneration;
    }

    // returns the type name of the current object
    public String getObjectName() {
        try{
            DebugType t = getObjectType(_object);
            return t.getName();
        }catch(IDEError e){
            return "Unknown Type";
        }
    }

    public int getObject() {
        return _object;
    }

    // returns the field of the current object whose offset matches the watched field number
    DebugField getFieldWatched() throws IDEError {
        DebugType t = getObjectType(_object);
        if (!(t instanceof DebugClassType)) return null;

        DebugClassType ct = (DebugClassType)t;
        // Walks from the object's class up through its superclasses. The first field whose offset
        // equals _fieldNum wins, so a field in a subclass shadows one higher up.
        while (ct != null) {
            for (int i = 0; i < ct.getNumFields(); i++) {
                DebugField f = ct.getField(i);
                int fieldNum = fieldOffset(f);
                if (_fieldNum == fieldNum) {
                    return f;
                }
            }

            ct = getSuperClass(ct);
        }

        return null;
    }

    public boolean getExceptionCaught() {
        return _exceptionCaught;
    }

    DebugAddress getExceptionCatchAddress() {
        return _exceptionCatchAddress;
    }

    public int getStatus() {
        // While _running is nonzero, status 132 is reported whatever _status holds.
        return _running != 0 ? 132 : _status;
    }

    public int getThread() {
        if (_where == null)
            return 0;
        return _where.getThread();
    }

    public DebugAddress getWhere() {
        if (_where == null)
            return null;
        return _where.getWhere();
    }

    public DebugMethod getWhereMethod() {
        if (_where == null)
            return null;
        return _where.getMethod();
    }

    public DebugClassType getWhereClass() {
        if (_where == null)
            return null;
        if (_where.getMethod() == null)
            return null;
        return getClassType(_where.getMethod());
    }

    public int getWhereLine() {
        if (_where == null)
            return 0;
        return _where.getLine();
    }

    public DebugAddress getDisplayWhere() {
        if (_display == null)
            return null;
        return _display.getWhere();
    }

    public DebugMethod getDisplayMethod() {
        if (_display == null)
            return null;
        return _display.getMethod();
    }

    public DebugClassType getDisplayClass() {
        if (_display == null)
            return null;
        if (_display.getMethod() == null)
            return null;
        return getClassType(_display.getMethod());
    }

    public int getDisplayLine() {
        // Without a display location this returns -1, whereas getWhereLine returns 0.
        if (_display == null)
            return -1;
        return _display.getLine();
    }

    // helpers to cache info about a program state
    int readNumLocals(int numLocals) {
        // Replaces the current frame's slot array with empty entries. Each value is then fetched
        // lazily by getLocal.
        _cache.frameLocals[_frame] = new Integer[numLocals];
        return numLocals;
    }

    public synchronized int getNumLocals() throws IDEError {
        Integer[] locals = _cache.frameLocals[_frame];

        if (locals == null) {
            cmd(17, _frame);
            return readNumLocals(intReply());
        } else {
            return locals.length;
        }
    }

    public synchronized int getLocal(int i) throws IDEError {
        // An index at or beyond the local count returns 0 without querying the VM.
        if (i >= getNumLocals()) return 0;

        Integer iv = _cache.frameLocals[_frame][i];
        if(iv==null) {
            cmd(18, _frame, i);
            iv = new Integer(intReply());
            _cache.frameLocals[_frame][i] = iv;
        }
        return iv.intValue();
    }

    // returns value of 2 entry long local at index i
    synchronized long getLongLocal(int i) throws IDEError {
        // The low word is at index i and the high word at i + 1. The mask stops a negative low
        // word from sign-extending into the high half. For example, low 0xFFFFFFFF and high 1 give
        // 0x1FFFFFFFF.
        return(getLocal(i) & 0xffffffffL) | (((long)getLocal(i + 1)) << 32);
    }

    public synchronized void setLocal(DebugLocal l, DebugValue value) throws IDEError {
        setLocal(l.getLocalNum(), value);
    }

    public synchronized void setLocal(int i, DebugValue value) throws IDEError {
        modificationAllowed();
        getNumLocals();

        if (value.isTwoWords()) {
            cmd(21, _frame, i, value.getRawLong());
            noReply();
        } else {
            cmd(20, _frame, i, value.getRawInt());
            noReply();
        }
        // Reloads the cache so that reads after the write see the VM's values rather than stale
        // ones.
        loadCache();
    }

    protected Long longKey(int module, int i) {
        // The first argument fills the upper 32 bits and i is added, not OR-ed. For example,
        // module 3 and i 5 give 0x0000000300000005. Keys stay distinct per pair only while i is
        // nonnegative. The fields and arrays caches pass an object ref in place of the module.
        return new Long((((long)module) << 32) + i);
    }

    synchronized int getStatic(int module, int i) throws IDEError {
        Long key = longKey(module, i);
        Long l = (Long)_cache.statics.get(key);

        if (l == null) {
            cmd(38, module, i);
            l = new Long(intReply());
            _cache.statics.put(key, l);
        }
        // Single-word statics share the Long cache with long statics. The int reply is widened
        // when stored and narrowed back here.
        return (int)l.longValue();
    }

    synchronized long getLongStatic(int module, int i) throws IDEError {
        Long key = longKey(module, i);
        Long l = (Long)_cache.statics.get(key);

        if (l == null) {
            cmd(39, module, i);
            l = new Long(longReply());
            _cache.statics.put(key, l);
        }

        return l.longValue();
    }

    void setStatic(DebugField f, DebugValue value) throws IDEError {
        setStatic(getClassType(f).getModuleId(), f.getOffset(), value);
    }

    synchronized void setStatic(int module, int i, DebugValue value) throws IDEError {
        modificationAllowed();
        Long key = longKey(module, i);
        // The cached value is dropped before the write, so the next getStatic or getLongStatic
        // asks the VM again.
        _cache.statics.remove(key);

        if (value.isTwoWords()) {
            cmd(41, module, i, value.getRawLong());
            noReply();
        } else {
            cmd(40, module, i, value.getRawInt());
            noReply();
        }
    }

    synchronized void setObjectField(int ref, DebugField f, DebugValue value) throws IDEError {
        setObjectField(ref, fieldOffset(f), value);
    }


    synchronized void setObjectField(int ref, int offset, DebugValue value) throws IDEError {
        modificationAllowed();
        Long key = longKey(ref, offset);

        // The cached field is invalidated, so the next read refetches it.
        _cache.fields.remove(key);

        if (value.isTwoWords()) {
            cmd(30, ref, offset, value.getRawLong());
            noReply();
        } else {
            cmd(29, ref, offset, value.getRawInt());
            noReply();
        }
    }

    synchronized void setArrayElement(int ref, int offset, DebugValue value) throws IDEError {
        modificationAllowed();
        Long key = longKey(ref, offset);

        _cache.arrays.remove(key);
        cmd(32, ref, offset, value.getRawLong());
        noReply();
    }

    public synchronized void setLocal(int i, int value) throws IDEError {
        modificationAllowed();
        getNumLocals();

        cmd(20, _frame, i, value);
        noReply();
        loadCache();
    }

    // sets value of 2 entry long local at index i
    synchronized void setLongLocal(int i, long value) throws IDEError {
        modificationAllowed();
        getNumLocals();

        cmd(21, _frame, i, value);
        noReply();
        loadCache();
    }

    // returns number of words on item stack
    public synchronized int getNumStack() throws IDEError {
        Integer[] o = _cache.frameStack[_frame];

        if (o == null) {
            cmd(22, _frame);
            _cache.frameStack[_frame] = o = new Integer[intReply()];
        }
        return o.length;
    }

    // returns stack frame value at index i
    public synchronized int getStack(int i) throws IDEError {
        getNumStack();
        Integer o = _cache.frameStack[_frame][i];

        if (o == null) {
            cmd(23, _frame, i);
            o = new Integer(intReply());
            _cache.frameStack[_frame][i] = o;
        }
        return o.intValue();
    }

    // set stack frame value at index i
    public synchronized void setStack(int i, int value) throws IDEError {
        modificationAllowed();
        getNumStack();

        cmd(24, _frame, i, value);
        noReply();
        // Unlike setLocal, the cache here is updated in place with the written value instead of
        // being reloaded. getNumStack above guarantees the frame's array exists.
        _cache.frameStack[_frame][i] = new Integer(value);
    }

    protected synchronized void rawSetBreak(DebugAddress where) throws IDEError {
        cmd(33, where.getModule(), where.getIP());
        noReply();
    }

    protected synchronized void rawClearBreak(DebugAddress where) throws IDEError {
        cmd(34, where.getModule(), where.getIP());
        noReply();
    }

    // read and write field watching
    synchronized void fieldWatch(DebugField f, boolean set, boolean modify) throws IDEError {
        // On VMs before 1.22 the request is silently ignored. The watch is identified by class
        // module, class offset and field offset.
        if (!versionCheck(1, 22)) return;

        DebugClassType ct = getClassType(f);
        int fieldNum = fieldOffset(f);
        cmd(124, set ? 1 : 0,
                 modify ? 1 : 0,
                 ct.getModuleId(),
                 ct.getOffset(),
                 fieldNum);
        noReply();
    }

    protected synchronized void rawSetBreak(int ref, int off, int len) throws IDEError {
        cmd(35, ref, off, len);
        noReply();
    }

    protected synchronized void rawClearBreak(int ref, int off) throws IDEError {
        cmd(36, ref, off);
        noReply();
    }

    // helpers to read arrays from replies
    protected long[] longArrayReply() throws IDEError {
        return longArrayReply(false);
    }

    protected long[] longArrayReply(boolean maxMeansOverflow) throws IDEError {
        return longArray(intReply(), maxMeansOverflow);
    }

    protected long[] longArray(int size, boolean maxMeansOverflow) throws IDEError {
        return longArray(size, maxMeansOverflow, false);
    }

    /**
     * Decodes size values from the reply stream. With maxMeansOverflow, a Long.MAX_VALUE read is
     * replaced by a following longReply. With maxEscaped, Long.MAX_VALUE - 1 acts as an escape and
     * the next value picks the result. For size 3, the stream 5, MAX-1, 0, MAX-1, 7 decodes to 5,
     * Long.MAX_VALUE, Long.MAX_VALUE - 1.
     */
    protected long[] longArray(int size, boolean maxMeansOverflow, boolean maxEscaped) throws IDEError {
        try {
            long[] la = new long[size];
            long value;

            for (int i = 0; i < size; i++) {
                value = getLong();

                if (value == Long.MAX_VALUE && maxMeansOverflow) {
                    value = longReply();
                }

                la[i] = value;

                if (maxEscaped &&
                    value == (Long.MAX_VALUE - 1))
                {
                    value = getLong();

                    if (value == Long.MAX_VALUE && maxMeansOverflow) {
                        value = longReply();
                    }

                    // a zero after the escape means Long.MAX_VALUE,
                    // anything else means (Long.MAX_VALUE - 1)

                    if (value == 0) {
                        la[i] = Long.MAX_VALUE;
                    } else {
                        la[i] = (Long.MAX_VALUE - 1);
                    }
                }
            }

            return la;

        } catch (OutOfMemoryError e) {
            System.gc();
            host.fatal(new Exception(
                "Out of memory Tried to allocate array of " + size));
        }

        return null;
    }

    protected int[] intArrayReply() throws IDEError {
        return intArrayReply(false);
    }

    protected int[] intArrayReply(boolean maxMeansOverflow) throws IDEError {
        return intArray(intReply(), maxMeansOverflow);
    }

    protected int[] intArray(int size, boolean maxMeansOverflow) throws IDEError {
        return intArray(size, maxMeansOverflow, false);
    }

    /**
     * Uses the same overflow and escape rules as longArray, with Integer bounds. For example,
     * MAX-1 then 0 gives Integer.MAX_VALUE.
     */
    protected int[] intArray(int size, boolean maxMeansOverflow, boolean maxEscaped) throws IDEError {
        try {
            int[] ia = new int[size];
            int value;

            for (int i = 0; i < size; i++) {

                value = getInt();

                if (value == Integer.MAX_VALUE && maxMeansOverflow) {
                    value = intReply();
                }

                ia[i] = value;

                if (maxEscaped && value == (Integer.MAX_VALUE - 1)) {

                    value = getInt();

                    if (value == Integer.MAX_VALUE && maxMeansOverflow) {
                        value = intReply();
                    }

                    // a zero after the escape means Integer.MAX_VALUE,
                    // anything else means (Integer.MAX_VALUE - 1)

                    if (value == 0) {
                        ia[i] = Integer.MAX_VALUE;
                    } else {
                        ia[i] = (Integer.MAX_VALUE - 1);
                    }
                }
            }

            return ia;

        } catch (OutOfMemoryError e) {
            System.gc();
            host.fatal(new Exception(
                "Out of memory Tried to allocate array of " + size));
        }

        return null;
    }

    protected char[] charArrayReply() throws IDEError {
        return charArrayReply(false);
    }

    protected char[] charArrayReply(boolean maxMeansOverflow) throws IDEError {
        return charArray(intReply(), maxMeansOverflow);
    }

    protected char[] charArray(int size, boolean maxMeansOverflow) throws IDEError {
        return charArray(size, maxMeansOverflow, false);
    }

    /**
     * Same scheme with Character bounds. value is an int, so the comparisons with
     * Character.MAX_VALUE are numeric.
     */
    protected char[] charArray(int size, boolean maxMeansOverflow, boolean maxEscaped) throws IDEError {
        try {
            char[] ca = new char[size];
            int value;

            for (int i = 0; i < size; i++) {
                value = getChar();

                if (value == Character.MAX_VALUE && maxMeansOverflow) {
                    value = charReply();
                }

                ca[i] = (char)value;

                if (maxEscaped && value == (Character.MAX_VALUE - 1)) {

                    value = getChar();

                    if (value == Character.MAX_VALUE && maxMeansOverflow) {
                        value = charReply();
                    }

                    // a zero after the escape means Character.MAX_VALUE,
                    // anything else means (Character.MAX_VALUE - 1)

                    if (value == 0) {
                        ca[i] = Character.MAX_VALUE;
                    } else {
                        ca[i] = (Character.MAX_VALUE - 1);
                    }
                }
            }

            return ca;
        } catch (OutOfMemoryError e) {
            System.gc();
            host.fatal(new Exception(
                "Out of memory Tried to allocate array of " + size));
        }

        return null;
    }

    protected short[] shortArrayReply() throws IDEError {
        return shortArrayReply(false);
    }

    protected short[] shortArrayReply(boolean maxMeansOverflow) throws IDEError {
        return shortArray(intReply(), maxMeansOverflow);
    }

    protected short[] shortArray(int size, boolean maxMeansOverflow) throws IDEError {
        return shortArray(size, maxMeansOverflow, false);
    }

    /**
     * Same scheme with Short bounds. The read value is narrowed to short only when stored.
     */
    protected short[] shortArray(int size, boolean maxMeansOverflow, boolean maxEscaped) throws IDEError {
        try {
            short[] sa = new short[size];
            int value;

            for (int i = 0; i < size; i++) {
                value = getShort();

                if (value == Short.MAX_VALUE && maxMeansOverflow) {
                    value = shortReply();
                }

                sa[i] = (short)value;

                if (maxEscaped && value == (Short.MAX_VALUE - 1)) {

                    value = getShort();

                    if (value == Short.MAX_VALUE && maxMeansOverflow) {
                        value = shortReply();
                    }

                    // a zero after the escape means Short.MAX_VALUE,
                    // anything else means (Short.MAX_VALUE - 1)

                    if (value == 0) {
                        sa[i] = Short.MAX_VALUE;
                    } else {
                        sa[i] = (Short.MAX_VALUE - 1);
                    }
                }
            }

            return sa;

        } catch (OutOfMemoryError e) {
            System.gc();
            host.fatal(new Exception(
                "Out of memory Tried to allocate array of " + size));
        }

        return null;
    }

    protected byte[] byteArrayReply() throws IDEError {
        return byteArrayReply(false);
    }

    protected byte[] byteArrayReply(boolean maxMeansOverflow) throws IDEError {
        return byteArray(intReply(), maxMeansOverflow);
    }

    protected byte[] byteArray(int size, boolean maxMeansOverflow) throws IDEError {
        return byteArray(size, maxMeansOverflow, false);
    }

}
