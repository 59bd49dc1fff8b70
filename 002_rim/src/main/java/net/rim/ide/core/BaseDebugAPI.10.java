package net.rim.ide.core;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;

import net.rim.tools.compiler.debug.DebugArrayType;
import net.rim.tools.compiler.debug.DebugBaseType;
import net.rim.tools.compiler.debug.DebugClassType;
import net.rim.tools.compiler.debug.DebugField;
import net.rim.tools.compiler.debug.DebugMethod;
import net.rim.tools.compiler.debug.DebugModule;
import net.rim.tools.compiler.debug.DebugScope;
import net.rim.tools.compiler.debug.DebugType;

public class BaseDebugAPI implements VMConst {
    protected DebugNotifier _notifier;
    protected int _running;
    protected int _status = 136;
    private DebugAPIHost host;
    protected Hashtable _classLookup = new Hashtable();
    protected Hashtable _jarsAndSource = new Hashtable();
    protected Vector _allDebugFiles = new Vector();
    protected DebugBaseType[] _baseTypes = new DebugBaseType[14];
    private Vector debugFiles = new Vector();
    private ProfileData profileData;
    private Vector pendingFields = new Vector(); // Pending for cyclic classes
    protected Hashtable _unknownModules = new Hashtable();
    protected CachedInfo _cache;
    protected LocationInfo _where;
    int _indent;
    private static int[] memStatsRowOrder = {3, 0, 5, 1, 2, 4};
    private static int[] columnOrder = {3, 1, 0, 2};
    private static String[] memStatsColumnLabels = {Resources.get("MemStatsAllocated"), Resources.get("MemStatsObjectSize"),
                Resources.get("MemStatsFree"), Resources.get("MemStatsObjectCount")};
    private static String[] memStatsRowLabels = {Resources.get("MemStatsRAM"), Resources.get("MemStatsTransient"),
                Resources.get("MemStatsPersist"), Resources.get("MemStatsObjects"), Resources.get("MemStatsCode"),
                Resources.get("MemStatsFlash")};

    protected void dumpClassType(DebugClassType cls) {
        // The identity hash tells apart distinct type objects that share a full name.
        sayln("Class: " + cls.getFullName() + ":" + System.identityHashCode(cls));
        if (cls.getSuper() != null) {
            sayln("Super: " + cls.getSuper().getFullName());
        }
        sayln("File: " + cls.getFileName());
        if (cls.getNumMethods() != 0) {
            sayln("Methods:");
        }
        _indent++;
        for (int i = 0; i < cls.getNumMethods(); i++) {
            dumpMethod(cls.getMethod(i));
        }
        _indent--;
        if (cls.getNumFields() != 0) {
            sayln("Fields:");
        }
        _indent++;
        for (int i = 0; i < cls.getNumFields(); i++) {
            dumpField(cls.getField(i));
        }
        _indent--;
        if (cls.getNumStatics() != 0) {
            sayln("Statics:");
        }
        _indent++;
        for (int i = 0; i < cls.getNumStatics(); i++) {
            dumpField(cls.getStatic(i));
        }
        _indent--;
    }

    protected void dumpType(DebugType type) {
        if (type instanceof DebugClassType) {
            dumpClassType((DebugClassType)type);
        }
    }

    protected void dumpModule(DebugModule m) {
        sayln("Module: " + m);
        _indent++;
        for (int i = 0; i < m.getNumTypes(); i++) {
            dumpType(m.getType(i));
        }
        _indent--;
    }

    protected void dumpAll() throws IDEError {
        try {
            say("-----");
            int[] modules = getModules();
            for (int i = 0; i < modules.length; i++) {
                DebugModule dm = getDebugModule(modules[i]);
                if (dm != null) {
                    dumpModule(dm);
                }
            }
            say("-----");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public void dump() {
        // dumpAll catches its own Throwables, so a dump runs on its own thread without affecting
        // the caller.
        Dumper d = new Dumper();
        d.start();
    }

    boolean getInRIMMode() {
        return host.getInRIMMode();
    }

    /**
     * col must be 0 to 3 and row must be 0 to 5, using the same permutations as getMemStats.
     */
    public static String GetMemStatsColumnName(int col) {
        return memStatsColumnLabels[columnOrder[col]];
    }

    public static String GetMemStatsRowNameHeading() {
        return Resources.get("MemStatsName");
    }

    public static String GetMemStatsRowName(int row) {
        return memStatsRowLabels[memStatsRowOrder[row]];
    }

    /**
     * Fetched once and kept in _cache.memStats, so later calls return the same figures until that
     * cache is cleared. The method is synchronized so a second caller cannot read the table while
     * rows are still being read or the last row is being filled in.
     */
    public synchronized int[][] getMemStats() throws IDEError {
        if (_cache.memStats == null) {
            // request the memory statistics table from the target
            cmd(46);
            int[][] values = new int[6][4];
            noReply();
            // The target sends only rows 0 to 4 with four columns each, read row by row. Row 5 is
            // never read and is built below.
            for (int i = 0; i < 5; ++i) {
                for (int j = 0; j < 4; ++j) {
                    values[i][j] = getInt();
                }
            }
            _cache.memStats = values;
            //synthesise some values
            values[5][2] = values[1][2];
            values[5][0] = values[1][0] + values[2][0] + values[4][0];
            values[5][3] = values[1][3] + values[2][3] + values[4][3];
            values[5][1] = values[1][1] + values[2][1] + values[4][1];
        }
        //note row and column ordering
        int[][] stats = new int[6][4];
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 4; j++) {
                // The row and column labels go through the same two permutations, so each returned
                // cell lines up with its name. For example, stats[0][0] is memStats[3][3].
                stats[i][j] = _cache.memStats[memStatsRowOrder[i]][columnOrder[j]];
            }
        }
        return stats;
    }

    public void mustBePaused() throws IDEError {
        if (!isPaused()) {
            throw new IDESilentError(Resources.get("ErrorNotPaused"));
        }
    }

    public void mustNotBeRunning() throws IDEError {
        if (isRunning()) {
            throw new IDESilentError(Resources.get("ErrorNotPaused"));
        }
    }

    public void mustBeRunning() throws IDEError {
        if (!isRunning()) {
            Util.throwError("ErrorNotRunning");
        }
    }

    /**
     * Strips one array level. For example, a base named "int" with nesting 3 gives a type named
     * "int[][]" with nesting 2, whose base is the innermost non-array type.
     */
    static DebugType arrayElementType(DebugArrayType at) {
        DebugType baseType = at.getBaseType();
        int dims = at.getNesting();
        if (dims == 1) {
            return baseType;
        } else {
            String name = baseType.getName();
            for (int i = 1; i < dims; ++i) {
                name = name + "[]";
            }
            while (baseType instanceof DebugArrayType) {
                baseType = ((DebugArrayType)baseType).getBaseType();
            }
            return new DebugArrayType(name, 8, 0, baseType, dims - 1);
        }
    }

    protected void setWatchBreak(int ref, int field, int len) throws IDEError {
        throw new IDEError("not supported");
    }

    boolean invokeMethodSetHeapCap(int cap) throws IDEError {
        // A cap of 0 sends nothing and counts as success. Targets older than 1.34 return false
        // without sending.
        if (cap == 0) {
            return true;
        }
        if (!versionCheck(1, 34)) {
            return false;
        }
        cmd(143, cap);
        noReply();
        return true;
    }

    public Hashtable getJarsAndSource() {
        return _jarsAndSource;
    }

    public Vector getAllDebugFiles() {
        return _allDebugFiles;
    }

    public int getInterruptReason() throws IDEError {
        if (!versionCheck(1, 39)) {
            // older targets cannot report the reason
            return 2;
        }
        cmd(147);
        return intReply();
    }

    public String getSampleDumpName() throws IDEError {
        if (versionCheck(1, 45)) {
            cmd(165);
            int size = intReply();
            char[] c = new char[size];
            for (int i = 0; i < size; i++) {
                // Each byte becomes one char with no charset decoding. Targets older than 1.45
                // return null.
                c[i] = (char) getByte();
            }
            return new String(c);
        } else {
            return null;
        }
    }

    public static Transport getTransport(String commType) {
        // Matching ignores case. A "remote" prefix is stripped before the rest is passed on, USB
        // gets the whole lowercased string, and anything else uses a socket. A null commType
        // throws NullPointerException.
        commType = commType.toLowerCase();
        if (commType.startsWith("usb")) {
            return new TransportUSB(commType);
        } else if (commType.startsWith("remote")) {
            return new TransportRemote(commType.substring("remote".length()));
        }
        return new TransportSocket();
    }

    //**************** local classes used by BaseDebugAPI ******************
    protected class Dumper extends Thread {
        public void run() {
            try {
                dumpAll();
            } catch (Throwable t) {
                say("Dumper error:" + t.toString());
                t.printStackTrace();
            }
        }
    }

    static class CallInfo {
        int cs;
        int ip;
        int prevCs;
        int prevIp;
        long ticks;
        int count;

        // packs the low 16 bits of each value into one key
        static Long key(int cs, int ip, int section, int offset) {
            long key = 0;
            key += cs & 0x0000ffff;
            key <<= 16;
            key += ip & 0x0000ffff;
            key <<= 16;
            key += section & 0x0000ffff;
            key <<= 16;
            key += offset & 0x0000ffff;
            return new Long(key);
        }
    }

    static class FlatInfo {
        public int cs;
        public int ip;
        public long ticks;
        public int count;

        static Integer key(int cs, int ip) {
            // ip keeps its low 16 bits, while cs bits above bit 15 are shifted out of the int. For
            // example, cs 2 and ip 5 give 0x20005.
            return new Integer(((cs << 16)) + (ip & 0x0000ffff));
        }
    }

    static class CopyTask implements ProgressRunnable {
        private String sourcePath;
        private String destinationPath;
        private boolean error;
        private boolean stopped;

        public void finalize() throws Throwable {
            ObjectCounter.remove(this);
            super.finalize();
        }

        CopyTask(String src, String dst) {
            ObjectCounter.add(this);
            sourcePath = src;
            destinationPath = dst;
        }

        public void run(ProgressCallback progress) throws IDEError {
            try {
                int bufferSize = 131072;
                byte[] buffer = new byte[bufferSize];
                FileInputStream src = new FileInputStream(sourcePath);
                FileOutputStream dst = new FileOutputStream(destinationPath);
                // maxBlocks is 0 for sources under 128 KiB. Because the final empty read is also
                // counted, blocks can end above maxBlocks.
                int maxBlocks = src.available() / bufferSize;
                int blocks = 0;
                while (!stopped) {
                    int got = src.read(buffer);
                    blocks++;
                    if (got == -1) {
                        break;
                    }
                    dst.write(buffer, 0, got);
                    progress.setProgress(blocks, maxBlocks);
                }
                src.close();
                dst.close();
                // a stopped copy leaves no partial file behind
                if (stopped) {
                    new File(destinationPath).delete();
                    error = true;
                }
            } catch (IOException x) {
                error = true;
            }
        }

        /**
         * failed() reports true after a stop even if the copy had already finished.
         */
        public void stop() {
            stopped = true;
            error = true;
        }

        boolean failed() {
            return error;
        }
    }

    public interface ScreenOutput {
        void write(byte[] buffer, int offset, int length) throws IOException;

        void flush() throws IOException;
    }

    public static class ScreenBuffer {
        public ImageIcon icon;
        public byte[] frontBuffer;
        public int crc;
    }

    public static class MethodReturn {
        boolean _exception;
        long _value;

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

    class DebugUnknownType extends DebugClassType {
        private int moduleId;
        private int classIndex;
        private String fullName;
        private String shortName;
        private String packageName;
        private Vector fields = new Vector();
        private Vector methods = new Vector();
        private DebugClassType superType;
        private int size;

        public void finalize() throws Throwable {
            super.finalize();
        }

        DebugUnknownType(int module, int clsIndex) throws IDEError {
            setId(7);
            moduleId = module;
            classIndex = clsIndex;
        }

        /**
         * The reads below must follow the target's reply order exactly. That order is the name,
         * the field and method counts, each field (type, offset, name), each method (ip, size,
         * attributes, name), the instance size, the base offset, then the superclass module and
         * index.
         */
        void fillInType() throws IDEError {
            // On targets older than 1.54 nothing is filled in, so the names stay null and
            // getFullName falls back to the module and index form.
            if (!versionCheck(1, 54)) {
                return;
            }
            // Full class name
            cmd(175, moduleId, classIndex);
            fullName = stringReply();
            int dot = fullName.lastIndexOf(".");
            if (dot == -1) {
                shortName = fullName;
                packageName = "";
            } else {
                packageName = fullName.substring(0, dot);
                shortName = fullName.substring(dot + 1);
            }
            // add to lookup table
            if (_classLookup.get(fullName) == null) {
                // add to class lookup table
                _classLookup.put(fullName, this);
                // if this was java.lang.Object, fix up fields
                if (fullName.equals("java.lang.Object")) {
                    // Fields that were queued because java.lang.Object was not yet known take this
                    // type now, and the queue is emptied.
                    for (int i = 0; i < pendingFields.size(); ++i) {
                        ((DebugField)pendingFields.elementAt(i)).setType(this);
                    }
                    pendingFields.clear();
                }
            }
            // Individual field types
            int numFields = getInt();
            int numMethods = getInt();
            for (int i = 0; i < numFields; ++i) {
                int type = intReply();
                int offset = getInt();
                String fieldName = getString();
                DebugType fieldType = null;
                switch (type) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 11:
                    // Each code here is used directly as an index, so it must be below the 14
                    // entries of _baseTypes.
                    fieldType = _baseTypes[type];
                    break;
                case 6:
                case 12:
                    fieldType = _baseTypes[type];
                    break;
                case 7:
                case 8:
                case 9:
                case 14:
                    // reference types
                    fieldType = findClass("java.lang.Object");
                    break;
                }
                DebugField field = new DebugField(fieldName, fieldType, 4, offset);
                field.setClassType(this);
                fields.addElement(field);
                // Any field left without a type, including a code outside the switch, waits in
                // pendingFields until java.lang.Object is registered.
                if (fieldType == null) {
                    // Cyclic => its java.lang.Object is not defined yet
                    pendingFields.addElement(field);
                }
            }
            for (int i = 0; i < numMethods; ++i) {
                int ip = intReply();
                int methodSize = getInt();
                int attributes = getInt();
                String methodName = getString();
                // The scope is inclusive: an ip of 100 and a size of 10 give 100 to 109.
                DebugMethod method = new DebugMethod(methodName, _baseTypes[10],
                                attributes, ip, new DebugScope(ip, ip + methodSize - 1));
                method.setClassType(this);
                methods.addElement(method);
            }
            // Instance size
            size = getInt();
            int baseOffset = getInt();
            // Fields offsets must be calulculated from the beginning of the instance
            for (int i = fields.size() - 1; i >= 0; --i) {
                DebugField field = (DebugField)fields.elementAt(i);
                field.setOffset((field.getOffset() - baseOffset));
            }
            int superModule = getInt();
            int superClass = getInt();
            // A module and index of 0 and 0 mean there is no superclass.
            if (superModule == 0 && superClass == 0) {
                superType = null;
            } else {
                // checking ahead of time may prevent unnecesary requests
                superType = getClassType(superModule, superClass);
                if (superType == null) {
                    // Creates a placeholder for the superclass without asking the target for its
                    // details.
                    superType = getUnknownTypeNoDebugRequest(superModule, superClass);
                }
            }
        }

        // Pacakge name
        @Override
        public String getPackageName() {
            if (packageName != null) {
                return packageName;
            }
            return "unknown";
        }

        // not supported
        @Override
        public void addField(DebugField field) {}

        // not supported
        @Override
        public void addStatic(DebugField statyc) {}

        // not supported
        @Override
        public void addMethod(DebugMethod method) {}

        // not supported
        @Override
        public void addInterface(DebugClassType interfase) {}

        // Super class type
        @Override
        public DebugClassType getSuper() {
            return superType;
        }

        // not supported
        @Override
        public int getAttributes() {
            return 0;
        }

        // Module ID the class is loaded from
        @Override
        public int getModuleId() {
            return moduleId;
        }

        // not supported
        @Override
        public void setModuleId(int moduleId) {}

        // not supported
        @Override
        public int getKeyId() {
            return 0;
        }

        // not supported
        @Override
        public void setKeyId(int keyId) {}

        // not supported
        @Override
        public int getOffset() {
            return 0;
        }

        // not supported
        public int setOffset() {
            return 0;
        }

        // not supported
        @Override
        public void setPackageName(String packageName) {}

        // not supported
        @Override
        public String getFileName() {
            return "unknown";
        }

        // not supported
        @Override
        public void setFileName(String fileName) {}

        // Aggregate object type size
        @Override
        public int getSize() {
            return size;
        }

        @Override
        public int getNumFields() {
            return fields.size();
        }

        @Override
        public DebugField getField(int fieldNum) {
            return (DebugField)fields.elementAt(fieldNum);
        }

        // not supported
        @Override
        public DebugField getFieldByOffset(int offset) {
            return null;
        }

        // not supported
        @Override
        public int getNumStatics() {
            return 0;
        }

        // not supported
        @Override
        public DebugField getStatic(int staticNum) {
            return null;
        }

        @Override
        public int getNumMethods() {
            return methods.size();
        }

        @Override
        public DebugMethod getMethod(int methodNum) {
            return (DebugMethod)methods.elementAt(methodNum);
        }

        // not supported
        @Override
        public int getNumInterfaces() {
            return 0;
        }

        // not supported
        @Override
        public DebugClassType getInterface(int interfaceNum) {
            return null;
        }

        @Override
        public String getShortName() {
            if (shortName != null) {
                return shortName;
            }
            return "unknown";
        }

        @Override
        public String getName() {
            return fullName;
        }

        public void dump(PrintStream out, boolean inclusive) {}

        @Override
        public String getFullName() {
            if (fullName != null) {
                return fullName;
            }
            // For example, module 5 with no recorded name and index 3 gives "unknown(5,3)".
            String name = (String)_unknownModules.get(new Integer(moduleId));
            if (name == null) {
                name = Integer.toString(moduleId);
            }
            return "unknown(" + name + "," + classIndex + ")";
        }

        @Override
        public String toString() {
            return getFullName();
        }
    }

    protected class SourceStepThread extends Thread implements Runnable {
        protected DebugNotifier _notifier;
        protected int _mode;
        protected DebugMethod _method;
        protected int _line;
        private Running runningMarker = new Running();

        static final int OVER = 0;
        static final int INTO = 1;
        static final int OUT = 2;

        public void finalize() throws Throwable {
            ObjectCounter.remove(this);
            super.finalize();
        }

        SourceStepThread(DebugNotifier notifier, int mode) throws IDEError {
            ObjectCounter.add(this);
            setDaemon(true);
            // Stepping always starts from the top frame, and the starting method and line are
            // taken from there.
            setFrame(0);
            _mode = mode;
            _notifier = notifier;
            _method = _where.getMethod();
            _line = _where.getLine();
            // Counts this step as running until run() finishes its loop.
            ++_running;
        }

        public void run() {
            try {
                // The marker stays registered with ObjectCounter only while run() is executing.
                ObjectCounter.add(runningMarker);
                long startTime = System.currentTimeMillis();
                StepThreadNotifier stepThreadNotifier = new StepThreadNotifier();
                while (true) {
                    // Once more than 1000 ms have passed, this is called on every pass, but the
                    // notifier forwards it only the first time.
                    if (System.currentTimeMillis() - startTime > 1000) {
                        stepThreadNotifier.programRanForAWhile();
                    }
                    try {
                        // The step is issued while holding the notifier's lock. programStopped
                        // must take the same lock to notify, so a stop that arrives before wait()
                        // is reached is held back rather than lost.
                        synchronized (stepThreadNotifier) {
                            switch (_mode) {
                            case OVER:
                                stepOverByteCode(stepThreadNotifier);
                                break;
                            case INTO:
                                stepIntoByteCode(stepThreadNotifier);
                                break;
                            case OUT:
                                stepOutByteCode(stepThreadNotifier);
                                break;
                            }
                            try {
                                stepThreadNotifier.wait();
                            } catch (InterruptedException ie) {
                                host.logError(ie);
                            }
                        }
                    } catch (IDEError x) {
                        host.error(x);
                        break;
                    }
                    DebugMethod newMethod = getWhereMethod();
                    int newLine = getWhereLine();
                    // It can happen we end up at lineno zero
                    if (newMethod == null || newLine == 0) {
                        continue;
                    }
                    // Ensure the line numbers change and the data word is not an line number
                    switch (_status) {
                    case 133: // breakpoint
                        // At a breakpoint, stepping ends if the method or line changed, or the
                        // mode is INTO. Otherwise the thread steps again.
                        if (_method != newMethod || _line != newLine || _mode == INTO) {
                            break;
                        }
                        continue;

                    case 134: // step
                    	//for version works under 1.9 check for a method enter which is  not a line number
                    	if (_method == newMethod && _line == newLine
                    	  || !versionCheck(1, 9) && currOpcodeIsEnter()) {
                        	continue;
                        }
                        break;
                    }
                    break;
                }
                // Decremented under the caller's notifier lock to pair with the increment in the
                // constructor before the stop is reported.
                synchronized (_notifier) {
                    _running--;
                    _notifier.programStopped();
                }
            } catch (Throwable th) {
                host.logError(th);
            } finally {
                ObjectCounter.remove(runningMarker);
            }
        }

        class StepThreadNotifier implements DebugNotifier {
            protected boolean _programRanForAWhileCalled;

            public void finalize() throws Throwable {
                ObjectCounter.remove(this);
                super.finalize();
            }

            StepThreadNotifier() {
                ObjectCounter.add(this);
            }

            public void programStopped() {
                synchronized (this) {
                    notify();
                }
            }

            public void programRanForAWhile() {
                synchronized (this) {
                    if (_programRanForAWhileCalled) {
                        return;
                    }
                    _notifier.programRanForAWhile();
                    _programRanForAWhileCalled = true;
                }
            }
        }

        class Running {}

    }

    public static class InterlacedSyncInfo {
        public int o1;
        public int o2;
        public DebugAddress a1;
        public DebugAddress a2;
        public DebugAddress a3;
        public DebugAddress a4;
    }

    static private class StepOneNotifier implements DebugNotifier {
        public void finalize() throws Throwable {
            ObjectCounter.remove(this);
            super.finalize();
        }

        StepOneNotifier() {
            ObjectCounter.add(this);
        }

        public void programStopped() {
            synchronized (this) {
                notify();
            }
        }

        /**
         * Long runs are ignored; only a stop wakes the waiter.
         */
        public void programRanForAWhile() {
        }

    }

    static class MyInteger {
        public int i;
    }
}
