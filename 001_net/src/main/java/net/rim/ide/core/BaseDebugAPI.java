package net.rim.ide.core;

import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;
import javax.swing.Timer;
import net.rim.debugger.data.model.DebugClass;
import net.rim.debugger.data.model.DebugMethod;
import net.rim.debugger.data.model.DebugModule;
import net.rim.debugger.data.model.DebugType;
import net.rim.debugger.data.model.MethodSignature;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.util.Arrays;
import java.util.Enumeration;
import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import net.rim.debug.info.types.ArrayType;
import net.rim.debug.info.types.DebugClass;
import net.rim.debug.info.types.DebugField;
import net.rim.debug.info.types.DebugLocal;
import net.rim.debug.info.types.DebugMethod;
import net.rim.debug.info.types.DebugModule;
import net.rim.debug.info.types.MethodSignature;
import net.rim.debug.info.types.ObjectType;
import net.rim.debug.info.types.PrimitiveType;
import net.rim.debug.info.types.SourceLine;
import net.rim.archive.ArchiveEntry;
import net.rim.debug.info.model.ClassType;
import net.rim.debug.info.model.CodeRange;
import net.rim.debug.info.model.ConstantField;
import net.rim.debug.info.model.DebugMethod;
import net.rim.debug.info.model.DebugModule;
import net.rim.debug.info.model.DebugType;
import net.rim.debug.info.model.FieldInfo;
import net.rim.debug.info.model.LineEntry;
import net.rim.debug.info.model.LocalVariable;
import net.rim.debug.info.model.DebugClass;
import net.rim.debug.info.model.DebugField;
import net.rim.debug.info.model.DebugLocal;
import net.rim.debug.info.model.ObjectType;
import net.rim.debug.info.model.SourceLine;
import net.rim.debug.vm.model.DebugClass;
import net.rim.debug.vm.model.DebugField;
import net.rim.debug.vm.model.DebugMethod;
import net.rim.debug.vm.model.DebugModule;
import net.rim.debug.vm.model.MethodSignature;
import java.io.PrintStream;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import net.rim.debug.data.types.ArrayType;
import net.rim.debug.data.types.DebugClass;
import net.rim.debug.data.types.DebugMethod;
import net.rim.debug.data.types.MethodSignature;
import net.rim.debug.data.types.ObjectType;
import java.util.StringTokenizer;
import net.rim.jar.JarArchive;
import net.rim.jar.JarEntryInfo;
import net.rim.debug.file.model.DebugClass;
import net.rim.debug.file.model.DebugMethod;
import net.rim.debug.file.model.DebugModule;

public class BaseDebugAPI implements VMConst
{
    /**
     * Snapshot of one stopped position: the thread, its address, and the method and source line
     * looked up for that address when the object is built. In the shown code the fields are only
     * set in the constructor, so a FrameInfo describes the moment it was made; loadCache and
     * setFrame build new ones rather than updating old ones.
     */
    protected class FrameInfo
    {
        protected int thread;
        protected DebugAddress address;
        protected DebugMethod method;
        protected int line;

        /**
         * Pairs with ObjectCounter.add in the constructor, so every instance is added once when
         * built and removed once when the collector finalizes it.
         */
        public void finalize() throws Throwable
        {
            ObjectCounter.remove( this );
            super.finalize();
        }
        FrameInfo( int thread, DebugAddress address )
        {
            ObjectCounter.add( this );
            this.thread = thread;
            this.address = address;
            this.method = getDebugMethod( this.address );
            if( this.method == null )
            {
                this.line = 0;
            }
            else
            {
                this.line = getLine( this.method, address.getIP() );
                // getLine returns -1 when the method has no line entries; 0 is stored instead so
                // callers such as StepThread can test one value, 0, for "no line here".
                if( this.line == -1 )
                {
                    this.line = 0;
                }
            }
        }
        DebugAddress getAddress()
        {
            return address;
        }
        DebugMethod getMethod()
        {
            return method;
        }
        int getLine4()
        {
            return line;
        }
        int getThread2()
        {
            return thread;
        }
    }

    /**
     * Result record filled by tryDebugFile. stream and module are the open debug file and its
     * parsed module, index is the timestamp read from the file (kept even on a mismatch so the
     * caller can report it), and loaded is set only when that timestamp equals the module's time.
     */
    static class ClassFileEntry
    {
        public InputStream stream;
        public DebugModule module;
        public int index;
        public boolean loaded;

        public void finalize() throws Throwable
        {
            ObjectCounter.remove( this );
            super.finalize();
        }
        ClassFileEntry()
        {
            ObjectCounter.add( this );
        }
    }

    /**
     * Comparator for a sorted array of methods that may be binary-searched with a bare signature
     * as the probe: either argument may be a DebugMethod, whose signature is taken, or a
     * MethodSignature used as it is. Ordering is by signature offset.
     */
    protected static class MethodComparator implements Comparator
    {
        public void finalize() throws Throwable
        {
            ObjectCounter.remove( this );
            super.finalize();
        }
        MethodComparator()
        {
            ObjectCounter.add( this );
        }
        public int compare( Object a, Object b )
        {
            MethodSignature x = ( a instanceof DebugMethod )?((DebugMethod)a).getSignature():(MethodSignature)a;
            MethodSignature y = ( b instanceof DebugMethod )?((DebugMethod)b).getSignature():(MethodSignature)b;
            // The difference gives the sign of the comparison; it is correct as long as two
            // offsets differ by less than 2^31, which holds for code offsets within a module.
            return x.getOffset() - y.getOffset();
        }
    }

    /**
     * Orders classes alphabetically by name; sortClasses uses it to keep _sortedClasses in name
     * order.
     */
    protected static class ClassNameComparator implements Comparator
    {
        public void finalize() throws Throwable
        {
            ObjectCounter.remove( this );
            super.finalize();
        }
        ClassNameComparator()
        {
            ObjectCounter.add( this );
        }
        public int compare( Object a, Object b )
        {
            return ( (DebugClass)a ).getName().compareTo( ( (DebugClass)b ).getName() );
        }
    }

    /**
     * Notifier used to block a caller until the program stops: the caller takes this object's
     * monitor, starts the run, then waits on it, and programStopped wakes it. Long-run reports are
     * ignored.
     */
    private static class StopNotifier implements DebugNotifier
    {
        public void finalize() throws Throwable
        {
            ObjectCounter.remove( this );
            super.finalize();
        }
        StopNotifier()
        {
            ObjectCounter.add( this );
        }
        public void programStopped()
        {
            // notify may only be called while holding this object's monitor, which is why the call
            // is inside a block synchronized on this.
            synchronized( this )
            {
                notify();
            }
        }
        public void programRanForAWhile()
        {
        }
    }

    /**
     * Outcome of invokeMethod. When exception is true, value holds the int read after the
     * exception flag rather than a return value; otherwise it holds the return value, widened to
     * long.
     */
    public static class InvokeResult
    {
        boolean exception;
        long value;

        public void finalize() throws Throwable
        {
            ObjectCounter.remove( this );
            super.finalize();
        }
        InvokeResult( boolean exception, long value )
        {
            ObjectCounter.add( this );
            this.exception = exception;
            this.value = value;
        }
        public long getValue3()
        {
            return value;
        }
        public boolean isException()
        {
            return exception;
        }
    }

    private static final int MEMSTATS_COLUMN_INDEX_3 = 3;

    /**
     * Accumulator for one flat-profile entry: major is the module, minor the ip, longValue the
     * summed ticks and count the call count, keyed in a table by pack(major, minor).
     */
    static class FlatSample
    {
        public int major;
        public int minor;
        public long longValue;
        public int count;

        // Packs major into the high 16 bits and minor into the low 16 bits
        static Integer pack( int major, int minor )
        {
            // Example: pack(3, 0x12345) gives (3 << 16) + 0x2345 = 0x32345. Only the low 16 bits
            // of minor take part, so the key fits an Integer.
            return new Integer( ( major << 16 ) + ( minor & 0xFFFF ) );
        }
    }

    /**
     * Accumulator for one call-graph entry read from raw samples: first and ip are the callee's
     * module and ip, prevModule and fourth the caller's module and ip, hits the number of samples
     * seen for that pair.
     */
    static class CallSample
    {
        int first;
        int ip;
        int prevModule;
        int fourth;
        long hits;
        int count;

        // Packs four 16-bit values into one 64-bit key
        static Long key( int first, int second, int section, int offset )
        {
            // Each part keeps its low 16 bits and the running key is shifted up 16 before the next
            // part is added, so key(1, 2, 3, 4) is 0x0001000200030004 and the first argument ends
            // up in the top 16 bits.
            long key = 0;
            key += first & 0xffff;
            key <<= 16;
            key += second & 0xffff;
            key <<= 16;
            key += section & 0xffff;
            key <<= 16;
            key += offset & 0xffff;
            return new Long( key );
        }
    }

    /**
     * Writer and reader over _transport; init creates both and fini sets them to null. A command
     * issued outside that window throws inside cmd, and the exception reaches host.comError
     * through the catch there.
     */
    protected TransportWriter _out;
    protected InputReader _in;
    protected Transport _transport;
    /**
     * Client told when a run ends. It is set by setNotifier when a run starts and cleared by the
     * event thread when the run stops, so a null value seen by the event thread after being woken
     * means shutdown rather than a new run.
     */
    protected DebugNotifier _notifier;
    /**
     * Number of runs in progress. setNotifier and the StepThread constructor raise it, the event
     * thread and StepThread lower it when a stop is reported, and isRunning, isPaused and
     * getStatus read it.
     */
    protected int _running;
    /**
     * Thread that reads event status bytes while the program runs; init starts it and waits until
     * it is listening.
     */
    protected EventThread _notifyThread;

    /**
     * One entry of a build-bundle file. size holds the entry kind, one of the constants below as
     * set by addBuildBundle; jarName is the file name as written in the bundle, filePath its
     * locally cached path, rootPath the path prefix inside the jar (always with '/'), and isArray
     * whether the entry followed a '! search first' line.
     */
    static class BaseTypeInfo
    {
        public static final int BYTE_TYPE = 0;
        public static final int GOTO_TYPE = 1;
        public static final int CASE_TYPE = 2;
        public static final int CHAR_TYPE = 3;
        public static final int INT_TYPE_4 = 4;
        public static final int ELSE_TYPE = 5;
        public static final int INT_TYPE = 6;

        int size;
        String jarName;
        String filePath;
        String rootPath;
        boolean isArray;

        public void finalize() throws Throwable
        {
            ObjectCounter.remove( this );
            super.finalize();
        }
        BaseTypeInfo()
        {
            ObjectCounter.add( this );
        }
    }

    /**
     * Serialises values most significant byte first by splitting them down to single bytes for
     * Transport.writeByte.
     */
    protected static class TransportWriter
    {
        private Transport transport;

        public void finalize() throws Throwable
        {
            ObjectCounter.remove( this );
            super.finalize();
        }
        TransportWriter( Transport transport )
        {
            this.transport = transport;
            ObjectCounter.add( this );
        }
        void flush() throws IOException
        {
            transport.flush();
        }
        void writeByte( int i ) throws IOException
        {
            transport.writeByte( i );
        }
        void writeInt( int i ) throws IOException
        {
            // Example: writeInt(0x01020304) calls writeShort(0x0102) then writeShort(0x01020304);
            // writeShort passes i >> 8 and i without masking, so the bytes sent are taken from the
            // low 8 bits of 0x01, 0x0102, 0x010203 and 0x01020304, giving 01 02 03 04.
            writeShort( i >> 16 );
            writeShort( i );
        }
        void writeLong( long l ) throws IOException
        {
            // The high word goes first, matching InputReader.readLong, which reads the high int
            // then the low int.
            writeInt( (int)( l >> 32 ) );
            writeInt( (int)l );
        }
        void writeShort( int i ) throws IOException
        {
            writeByte( i >> 8 );
            writeByte( i );
        }
    }

    /**
     * Rebuilds big-endian values from single bytes read off the transport; the reads here never
     * use dataIn.
     */
    protected static class InputReader
    {
        DataInputStream dataIn;
        private Transport transport;

        public void finalize() throws Throwable
        {
            ObjectCounter.remove( this );
            super.finalize();
        }
        InputReader( Transport transport )
        {
            this.transport = transport;
            ObjectCounter.add( this );
        }
        int readUnsignedByte() throws IOException
        {
            int i = transport.readByte();
            // The transport byte may arrive sign-extended; masking turns it into 0..255 so that
            // shifts in the wider reads do not spread sign bits.
            return i & 0xff;
        }
        int readUnsignedShort() throws IOException
        {
            int i = readUnsignedByte();
            i <<= 8;
            i += readUnsignedByte();
            return i & 0xffff;
        }
        int readInt() throws IOException
        {
            // Both halves are unsigned, so 0xFFFF followed by 0xFFFF gives 0xFFFF0000 + 0xFFFF,
            // which is -1 as a signed int once the shift reaches the sign bit.
            int i = readUnsignedShort();
            i <<= 16;
            i += readUnsignedShort();
            return i;
        }
        long readLong() throws IOException
        {
            long l = readInt();
            l <<= 32;
            // The low int is masked to 32 bits before adding; without the mask a low word such as
            // 0x80000000 would be sign-extended and subtract from the high word instead of filling
            // the low half.
            l += readInt() & 0xffffffffL;
            return l;
        }
        short readShort() throws IOException
        {
            // The cast reinterprets 0..65535 as signed, so a wire value of 0xFFFF becomes -1.
            int s = readUnsignedShort();
            return (short)s;
        }

        String readString() throws IOException
        {
            // Strings are a 16-bit length followed by one byte per character, each byte widened to
            // a char in 0..255; a length of 0 gives the empty string, and no multibyte decoding is
            // done.
            int len = readUnsignedShort();
            StringBuffer s = new StringBuffer( len );
            while( --len >= 0 )
            {
                s.append( (char)readUnsignedByte() );
            }
            String str = s.toString();
            return str;
        }
    }

    /**
     * Last status byte read from the target. The start value 0x88 is the same value written 136
     * elsewhere: isPaused treats it as not paused and loadCache treats it as having no frame state
     * to fetch.
     */
    protected int _status = 0x88;
    protected int _frames;
    /**
     * Opcode at the selected frame's ip, set by setFrame; currOpcodeIsEnter tests it.
     */
    protected int _opcode;
    /**
     * Index of the stack frame being inspected. Frame-relative caches (locals, stack, frame module
     * and ip) are arrays indexed by it, and most stop handling resets it to 0, the frame the
     * target stopped in.
     */
    protected int _frame;
    /**
     * Temporary breakpoint addresses; when the host accepts a stop, the event thread clears each
     * one on the target and moves the vector to _lastTempBreak.
     */
    protected Vector _tempBreak;
    protected Vector _lastTempBreak;
    private DebugAPIHost host;
    /**
     * Set through setBreakLost and setBreakMoved, cleared at the start of loadModules and reported
     * to the host at its end. While _breakLost is set, the event thread also stops on events it
     * would otherwise resume past.
     */
    protected boolean _breakLost;
    protected boolean _breakMoved;

    /**
     * Swing timer that reports a long-running program. The stopped flag and tick count are guarded
     * by _longRunTimerSync, which also guards changes to _notifier.
     */
    protected Timer _longRunTimer;
    protected boolean _longRunTimerStopped;
    protected Object _longRunTimerSync;
    ActionListener _longRunTimerListener;
    protected int _longRunTimerCount;
    /**
     * Object and field number from the last exception, allocation or field-watch event, read by
     * the event thread.
     */
    protected int _object;
    protected int _fieldNum;
    /**
     * Whether the last exception will be caught, and where, as read by the event thread; the
     * address stays null unless the target is 1.20 or later and reports the exception as caught.
     */
    protected boolean _exceptionCaught;
    protected DebugAddress _exceptionCatchAddress;
    /**
     * Increased by every go, continue and step request, so callers can tell one run from the next
     * through getRunGeneration.
     */
    protected int _runGeneration;
    protected Vector _streams = new Vector();
    protected Vector _openDebugModules = new Vector();
    /**
     * Protocol version reported by the target during init; versionCheck compares against it to
     * decide which requests may be sent and which reply formats to expect.
     */
    protected int _versionMajor;
    protected int _versionMinor;
    /**
     * Target kind from init: a device, a secure device (which is also a device), or a release
     * simulator; a target that is none of these is a simulator.
     */
    protected boolean _isDevice;
    protected boolean _isSecureDevice;
    protected boolean _isReleaseSimulator;
    protected String _simulatorSessionName = null;
    /**
     * Debug modules stored at the index equal to their module handle; loadDebugModule grows the
     * vector so a handle fits, and empty slots stay null.
     */
    protected Vector _modules = new Vector();
    /**
     * Registered classes by name. resolveClass swaps any class reference for the entry under its
     * name, so references from different modules land on one class.
     */
    protected Hashtable _classLookup = new Hashtable();
    /**
     * Each module's methods sorted by offset, built lazily by getSortedMethods.
     */
    protected Hashtable _sortedMethods = new Hashtable();
    /**
     * Modules already resolved, so resolve registers each module's classes only once.
     */
    protected Hashtable _resolvedModules = new Hashtable();
    /**
     * Each module's classes in an array indexed by class index, used by getClassType(module,
     * index).
     */
    protected Hashtable _indexedClasses = new Hashtable();
    /**
     * The classes taken from each module by resolve, in type order.
     */
    protected Hashtable _moduleClasses = new Hashtable();
    /**
     * Classes grouped by source file name.
     */
    protected Hashtable _fileClasses = new Hashtable();
    /**
     * Disassembled byte code per method, filled by getByteCode.
     */
    protected Hashtable _byteCode = new Hashtable();
    /**
     * Debug module to the file name of the debug jar it was loaded from; findInJar tries that jar
     * first when looking for a class's source.
     */
    protected Hashtable _debugJarAssociations = new Hashtable();
    /**
     * Canonical path of each cached module jar to the directory holding it.
     */
    protected Hashtable _jarsAndSource = new Hashtable();
    /**
     * Canonical paths of every debug file accepted by tryDebugFile.
     */
    protected Vector _allDebugFiles = new Vector();
    /**
     * All registered classes in name order. While _dontSortClasses is set, resolve only appends
     * and sets _classesNeedSort, and loadModules sorts once at the end.
     */
    protected Vector _sortedClasses;
    protected boolean _dontSortClasses;
    protected boolean _classesNeedSort;
    /**
     * Message templates for process names, read from resources in the constructor;
     * unnamedProcessName and getProcessInfo fill them in with Util.subst.
     */
    protected String _namedProcess;
    protected String _unnamedProcess;
    /**
     * Process id to display name, filled by getProcessInfo.
     */
    protected Hashtable _processNames = new Hashtable();
    /**
     * Last value of each option sent to the target; runCmd sends an option again only on the first
     * run or when the host's wish differs from the value here.
     */
    protected boolean _printStrings;
    protected boolean _supressPrintStrings;
    protected boolean _catchExceptions;
    protected boolean _breakOnNew;
    protected boolean _breakOnGC;
    protected int _profileType;
    /**
     * Set until the first runCmd, which therefore sends every option once whatever the stored
     * values say.
     */
    protected boolean _firstRun;
    protected int _lastRequest;
    /**
     * Mask that turns a reference into an object number; 0 means it has not been read yet.
     */
    protected int _objNumberMask;
    /**
     * Primitive types indexed by type code. The constructor fills codes 1 to 6 and 10 to 12; the
     * other slots stay null.
     */
    protected DebugType[] _baseTypes = new DebugType[14];
    /**
     * Set while a bulk object load is open on the target; batch and code-reference reads do
     * nothing unless it is set.
     */
    protected boolean _bulkObjectLoadStarted;
    /**
     * Debug jars built from bundle entries by setJarFiles; loadDebugModule looks in them first for
     * a module's debug file.
     */
    private Vector debugJars = new Vector();
    /**
     * Jar entries searched for a module's jar file when the debug jar that held the debug file
     * does not contain it.
     */
    private Vector pending = new Vector();
    private int debugIndex;
    /**
     * Entries parsed from build-bundle files, in file order.
     */
    private Vector bundleEntries = new Vector();
    /**
     * Source jars from bundle entries, searched by findInJar and listed by getSourcePath.
     */
    private Vector debugUnits = new Vector();
    /**
     * Profile handed out by getProfileData. It is dropped when the program runs for a while or a
     * refresh is asked for, and clearedProfile remembers the one read right after clearProfile.
     */
    private ProfileData currentProfile;
    private ProfileData clearedProfile;
    /**
     * Simulator directory where the last debug file was found; loadDebugModule tries it first next
     * time.
     */
    private String lastSimPackage;
    /**
     * When set, the next runCmd reports an immediate stop instead of running the target;
     * setWhereAndSkipNextRun sets it and runCmd clears it.
     */
    private boolean profilingEnabled;
    /**
     * Path prefix read from the first line of the mirror file; resolveMirror looks for mirrored
     * files below it.
     */
    private String bundleName;
    private Hashtable resolvedNames = new Hashtable();
    /**
     * Original file to its mirror copy; an entry is added only when the mirror copy exists.
     */
    private Hashtable mirrorCache = new Hashtable();
    /**
     * @return the sharedBundleDirectory
     */
    String getSharedBundleDirectory()
    {
        // The property is read once and kept; a missing property leaves the field null, so it is
        // read again on the next call.
        if( sharedBundleDirectory == null )
        {
            sharedBundleDirectory = host.getProperties().getStringProperty( "SharedBundleDirectory" );
        }
        return sharedBundleDirectory;
    }

    private String sharedBundleDirectory;
    private String sharedJarCacheDirectory;
    /**
     * @return the sharedJarCacheDirectory
     */
    String getSharedJarCacheDirectory()
    {
        if( sharedJarCacheDirectory == null )
        {
            sharedJarCacheDirectory = host.getProperties().getStringProperty( "SharedJarCacheDirectory" );
        }
        return sharedJarCacheDirectory;
    }

    /**
     * Names of modules whose debug info could not be found, each once, in the order found;
     * pendingCount is how many of them loadModules has already reported.
     */
    private Vector criticalModules = new Vector();
    /**
     * Module name to the module time looked up for it, for printAllModuleTimes and the
     * missing-info report.
     */
    private Hashtable cachedLookups = new Hashtable();
    private int pendingCount = 0;
    /**
     * criticalMissing is set when one of the two core modules has no debug info; criticalWarned
     * when some missing module was recorded with a warning.
     */
    private boolean criticalMissing;
    private boolean criticalWarned;
    /**
     * Module handle to module name for modules loaded without debug info; UnknownClass uses it to
     * build display names.
     */
    protected Hashtable _unknownModules = new Hashtable();
    protected ProfileCache _cache;

    /**
     * Flush the queue of outgoing commands and read exactly two bytes from the
     * VM.  These two bytes constitute the reply.
     */
    protected short turnaround() throws IDEError
    {
        // Shared by every reply: the two bytes read here are the reply header and must be consumed
        // before the reply's own fields.
        short s = 0;
        try
        {
            // Flushing first is required, because queued commands sit in the transport until
            // flushed and the target cannot answer a command it has not received.
            _out.flush();
            s = (short)_in.readShort();
        }
        catch( Throwable x )
        {
            // Any failure goes to host.comError; if that returns normally, 0 is returned.
            host.comError( x );
        }
        return s;
    }

    /**
     * Flush the queue of outgoing commands and read exactly two bytes from the
     * VM.  The two bytes are discarded.  This will make sure the VM has
     * received the queued commands.
     */
    protected void noReply() throws IDEError
    {
        turnaround();
    }

    /**
     * Read one byte from the VM.
     */
    protected int getByte() throws IDEError
    {
        try
        {
            // Each get method reads the next field of a reply already opened by turnaround.
            // Reading fields in another order or number than the target wrote misaligns every
            // later read on the connection.
            int i = _in.readUnsignedByte() & 0xff;
            if( DebugLog.want_request() )
            {
                DebugLog.log( "Reply: byte " + Util.hex( i, 2 ) );
            }
            return i;
        }
        catch( Throwable e )
        {
            host.comError( e );
        }
        // Reached only when comError returns without throwing; the caller then sees 0.
        return 0;
    }

    protected int getChar() throws IDEError
    {
        try
        {
            // Returns the 16-bit value unsigned, 0..65535, where getShort would give the signed
            // value.
            int i = _in.readUnsignedShort() & 0xffff;
            if( DebugLog.want_request() )
            {
                DebugLog.log( "Reply: char " + Util.hex( i, 4 ) );
            }
            return i;
        }
        catch( Throwable e )
        {
            host.comError( e );
        }
        return 0;
    }

    /**
     * Read 2 bytes from the VM.  Return them as an int.
     */
    protected int getShort() throws IDEError
    {
        try
        {
            // Sign-extended: 0xFFFF on the wire reads as -1.
            int i = (int)_in.readShort();
            if( DebugLog.want_request() )
            {
                DebugLog.log( "Reply: short " + Util.hex( i, 4 ) );
            }
            return i;
        }
        catch( Throwable e )
        {
            host.comError( e );
        }
        return 0;
    }

    protected int getUnsignedShort() throws IDEError
    {
        try
        {
            // Same bits as getChar, reached through the signed read and masked back to 0..65535.
            int i = _in.readShort() & 0xffff;
            if( DebugLog.want_request() )
            {
                DebugLog.log( "Reply: unsigned short " + Util.hex( i, 4 ) );
            }
            return i;
        }
        catch( Throwable e )
        {
            host.comError( e );
        }
        return 0;
    }

    /**
     * Read 4 bytes from the VM.  Return them as an int.
     */
    protected int getInt() throws IDEError
    {
        try
        {
            int i = _in.readInt();
            if( DebugLog.want_request() )
            {
                DebugLog.log( "Reply: int " + Util.hex( i, 8 ) );
            }
            return i;
        }
        catch( Throwable e )
        {
            host.comError( e );
        }
        return 0;
    }

    protected String getString() throws IDEError
    {
        try
        {
            String s = _in.readString();
            if( DebugLog.want_request() )
            {
                DebugLog.log( "Reply: String " + s );
            }
            return s;
        }
        catch( Throwable e )
        {
            host.comError( e );
        }
        // null is returned only on a failure that comError lets through; callers that call
        // length() on the result assume a string came back.
        return null;
    }

    protected long getLong() throws IDEError
    {
        try
        {
            long i = _in.readLong();
            if( DebugLog.want_request() )
            {
                DebugLog.log( "Reply: long " + Util.hex( i, 16 ) );
            }
            return i;
        }
        catch( Throwable e )
        {
            host.comError( e );
        }
        return 0;
    }

    protected int unsignedShortReply() throws IDEError
    {
        // Each *Reply helper sends what is queued, consumes the turnaround header and reads the
        // first field; further fields of the same reply are read with the plain get methods.
        turnaround();
        return getUnsignedShort();
    }

    protected int byteReply() throws IDEError
    {
        turnaround();
        return getByte();
    }

    protected int charReply() throws IDEError
    {
        turnaround();
        return getChar();
    }

    protected int shortReply() throws IDEError
    {
        turnaround();
        return getShort();
    }

    protected int intReply() throws IDEError
    {
        turnaround();
        return getInt();
    }

    protected long longReply() throws IDEError
    {
        turnaround();
        return getLong();
    }

    protected String stringReply() throws IDEError
    {
        turnaround();
        return getString();
    }

    /**
     * Every frame is a 16-bit length counting the request byte and its parameters, then the
     * request byte, then the parameters big-endian. Frames are only buffered here; turnaround
     * sends them.
     */
    protected void cmd( int req ) throws IDEError
    {
        _lastRequest = req;
        try
        {
            // Length 1 counts the request byte alone.
            _out.writeShort( 1 ); // command length
            _out.writeByte( req );
            if( DebugLog.want_request() )
            {
                // requestNames is indexed by request number, so logging needs a name for every
                // request code sent.
                DebugLog.log( VMDebugData.requestNames[req] );
            }
        }
        catch( Throwable x )
        {
            host.comError( x );
        }
    }

    /**
     * Writes only the header of an invoke frame; invokeMethod writes the parameters right after
     * it. The length counts 17 header bytes (request byte plus four ints), one type byte per
     * parameter and four bytes per parameter word.
     */
    protected void invokeCmd( int req, int module, int ip, int nParms, int returnType, int parmWords ) throws IDEError
    {
        _lastRequest = req;
        try
        {
            // Example: two parameters, an int and a long, give parmWords 3 and a length of 17 + 2
            // + 12 = 31.
            _out.writeShort( 17 + 1 * nParms + 4 * parmWords );
            _out.writeByte( req );
            _out.writeInt( module );
            _out.writeInt( ip );
            _out.writeInt( nParms );
            _out.writeInt( returnType );
            if( DebugLog.want_request() )
            {
                DebugLog.log( VMDebugData.requestNames[req] );
            }
        }
        catch( Throwable x )
        {
            host.comError( x );
        }
    }

    protected void cmd( int req, int p0 ) throws IDEError
    {
        _lastRequest = req;
        try
        {
            // Length 5 is the request byte plus one 4-byte int.
            _out.writeShort( 5 ); // command length
            _out.writeByte( req );
            _out.writeInt( p0 );
            if( DebugLog.want_request() )
            {
                DebugLog.log( VMDebugData.requestNames[req] + " " + Util.hex( p0, 8 ) );
            }
        }
        catch( Throwable x )
        {
            host.comError( x );
        }
    }

    protected void cmd( int req, String p0 ) throws IDEError
    {
        _lastRequest = req;
        try
        {
            // The string is sent as a 4-byte length then one byte per character, keeping the low 8
            // bits of each char. Cutting to 1019 characters keeps the frame at 5 + 1019 = 1024
            // bytes at most.
            int len = p0.length();
            if( len > 1019 )
            { // warning, this won't work properly with unicode characters
                len = 1019;
            }

            _out.writeShort( 5 + len ); // command length
            _out.writeByte( req );
            _out.writeInt( len );
            for( int i = 0; i < len; ++i )
            {
                _out.writeByte( (byte)p0.charAt( i ) );
            }
            if( DebugLog.want_request() )
            {
                DebugLog.log( VMDebugData.requestNames[req] + " " + p0 );
            }
        }
        catch( Throwable x )
        {
            host.comError( x );
        }
    }

    protected void cmd( int req, byte[] p0 ) throws IDEError
    {
        _lastRequest = req;
        try
        {
            // Same framing as the string form; bytes beyond 1019 are not sent.
            int len = p0.length;
            if( len > 1019 )
            {
                len = 1019;
            }

            _out.writeShort( 5 + len ); // command length
            _out.writeByte( req );
            _out.writeInt( len );
            for( int i = 0; i < len; ++i )
            {
                _out.writeByte( p0[i] );
            }
            if( DebugLog.want_request() )
            {
                DebugLog.log( VMDebugData.requestNames[req] + " " + new String( p0 ) );
            }
        }
        catch( Throwable x )
        {
            host.comError( x );
        }
    }

    protected void cmd( int req, int p0, int p1 ) throws IDEError
    {
        _lastRequest = req;
        try
        {
            // Length 9 is the request byte plus two ints.
            _out.writeShort( 9 ); // command length
            _out.writeByte( req );
            _out.writeInt( p0 );
            _out.writeInt( p1 );
            if( DebugLog.want_request() )
            {
                DebugLog.log( VMDebugData.requestNames[req] + " " + Util.hex( p0, 8 ) + " " + Util.hex( p1, 8 ) );
            }
        }
        catch( Throwable x )
        {
            host.comError( x );
        }
    }

    protected void cmd( int req, long p0 ) throws IDEError
    {
        _lastRequest = req;
        try
        {
            // Length 9 is the request byte plus one 8-byte long.
            _out.writeShort( 9 ); // command length
            _out.writeByte( req );
            _out.writeLong( p0 );
            if( DebugLog.want_request() )
            {
                DebugLog.log( VMDebugData.requestNames[req] + " " + Util.hex( p0, 16 ) );
            }
        }
        catch( Throwable x )
        {
            host.comError( x );
        }
    }

    protected void cmd( int req, int p0, long p1 ) throws IDEError
    {
        _lastRequest = req;
        try
        {
            // Length 13 is the request byte, one int and one long.
            _out.writeShort( 13 ); // command length
            _out.writeByte( req );
            _out.writeInt( p0 );
            _out.writeLong( p1 );
            if( DebugLog.want_request() )
            {
                DebugLog.log( VMDebugData.requestNames[req] + " " + Util.hex( p0, 8 ) + " " + Util.hex( p1, 16 ) );
            }
        }
        catch( Throwable x )
        {
            host.comError( x );
        }
    }

    protected void cmd( int req, int p0, int p1, int p2 ) throws IDEError
    {
        _lastRequest = req;
        try
        {
            // Length 13 is the request byte plus three ints.
            _out.writeShort( 13 );
            _out.writeByte( req );
            _out.writeInt( p0 );
            _out.writeInt( p1 );
            _out.writeInt( p2 );
            if( DebugLog.want_request() )
            {
                DebugLog.log( VMDebugData.requestNames[req] + " " + Util.hex( p0, 8 ) + " " + Util.hex( p1, 8 )
                        + " " + Util.hex( p2, 8 ) );
            }
        }
        catch( Throwable x )
        {
            host.comError( x );
        }
    }

    protected void cmd( int req, int p0, int p1, int p2, int p3 ) throws IDEError
    {
        _lastRequest = req;
        try
        {
            // Length 17 is the request byte plus four ints.
            _out.writeShort( 17 );
            _out.writeByte( req );
            _out.writeInt( p0 );
            _out.writeInt( p1 );
            _out.writeInt( p2 );
            _out.writeInt( p3 );
            if( DebugLog.want_request() )
            {
                DebugLog.log( VMDebugData.requestNames[req] + " " + Util.hex( p0, 8 ) + " " + Util.hex( p1, 8 )
                        + " " + Util.hex( p2, 8 ) + " " + Util.hex( p3, 8 ) );
            }
        }
        catch( Throwable x )
        {
            host.comError( x );
        }
    }

    protected void cmd( int req, int p0, int p1, int p2, int p3, int p4 ) throws IDEError
    {
        _lastRequest = req;
        try
        {
            // Length 21 is the request byte plus five ints; the log line shows only the first
            // three.
            _out.writeShort( 21 );
            _out.writeByte( req );
            _out.writeInt( p0 );
            _out.writeInt( p1 );
            _out.writeInt( p2 );
            _out.writeInt( p3 );
            _out.writeInt( p4 );
            if( DebugLog.want_request() )
            {
                DebugLog.log( VMDebugData.requestNames[req] + " " + Util.hex( p0, 8 ) + " " + Util.hex( p1, 8 )
                        + " " + Util.hex( p2, 8 ) );
            }
        }
        catch( Throwable x )
        {
            host.comError( x );
        }
    }
    protected void cmd( int req, int p0, int p1, long p2 ) throws IDEError
    {
        _lastRequest = req;
        try
        {
            // Length 17 is the request byte, two ints and one long.
            _out.writeShort( 17 );
            _out.writeByte( req );
            _out.writeInt( p0 );
            _out.writeInt( p1 );
            _out.writeLong( p2 );
            if( DebugLog.want_request() )
            {
                DebugLog.log( VMDebugData.requestNames[req] + " " + Util.hex( p0, 8 ) + " " + Util.hex( p1, 8 )
                        + " " + Util.hex( p2, 16 ) );
            }
        }
        catch( Throwable x )
        {
            host.comError( x );
        }
    }

    /**
     * Cache of target replies for the current stop. clearCache swaps in a new instance, so
     * everything held here is dropped at once whenever the target may have changed.
     */
    protected static class ProfileCache
    {
        /**
         * owner, depth and entries hold the last answer of getLocalInfo: the method, the ip and
         * the locals visible there.
         */
        DebugMethod owner;
        int depth;
        Vector entries;

        public void finalize() throws Throwable
        {
            ObjectCounter.remove( this );
            super.finalize();
        }
        ProfileCache()
        {
            ObjectCounter.add( this );
        }
        /**
         * Used by localValue to cache local values under a key built from the frame and the
         * local's identity.
         */
        Hashtable classesByName = new Hashtable();
        /**
         * Raw memory statistics as read from the target, before reordering; null until getMemStats
         * runs.
         */
        int[][] memStats;
        /**
         * Frame count read from the target; -1 means not read yet.
         */
        int lastIndex = -1;
        int[] slotIndexes;
        int[] slotValues;
        int lastSlotIndex = -1;
        Integer[][] rowKeys;
        Integer[][] columnKeys;
        int[] blockOffsets;
        int[] methodOffsets;
        long[] longKeys;
        long[] longValues;
        int[] primaryIndex;
        boolean[] flags;
        int[] caseIndexes;
        int[] tryCounts;
        long[] frameKeys;
        long[] frameValues;
        int[] longIndexes;
        int[] sizes;
        long[] keyValues;
        int[] lineNumbers;
        int[] counts;
        String[] names;
        int[] nullIndexes;

        Hashtable typeTable = new Hashtable();
        Hashtable fieldTable = new Hashtable();
        Hashtable constTable = new Hashtable();
        Hashtable methodTable = new Hashtable();
        Hashtable classTable = new Hashtable();
        Hashtable arrayTable = new Hashtable();
        Hashtable byteTable = new Hashtable();
        Hashtable keyTable = new Hashtable();

        Hashtable newTable = new Hashtable();
        Hashtable objectTable = new Hashtable();
        Hashtable pointerTable = new Hashtable();
        Hashtable genericTable = new Hashtable();
        Hashtable jumpTable = new Hashtable();
        Hashtable extraTable = new Hashtable();
        Hashtable reverseTable = null;
        Hashtable ownerTable = new Hashtable();
        Hashtable debugTable = new Hashtable();
        Hashtable cacheTable = new Hashtable();
        Hashtable jarTable = new Hashtable();
        Hashtable nameTable = new Hashtable();
        Hashtable sourceTable = new Hashtable();
        Hashtable charTable = new Hashtable();
        Hashtable voidTable = new Hashtable();
        Hashtable typeIndex = new Hashtable();

        Hashtable addressTable = new Hashtable();
        Hashtable hashTable = new Hashtable();

        /**
         * Value returned by the last method, read by returnValue or the bulk load.
         */
        DebugValue debugValue;
        /**
         * Method at the return location, set by readReturnLocation.
         */
        DebugMethod methodRef;
        Object lockObject;
        /**
         * Event-log entry last read; getEventLogInfo refills it only when asked about a different
         * handle.
         */
        CacheEntry emptyRecord = new CacheEntry();
        Hashtable tagTable = new Hashtable();
        Hashtable ifTable = new Hashtable();
    }

    /**
     * The next getMemStats call then asks the target again instead of using the stored table.
     */
    public void clearMemStatsCache()
    {
        _cache.memStats = null;
    }

    /**
     * Tables for the code references to one object; getCodeRefCache keeps one instance per target
     * reference and recursion flag.
     */
    static class CacheTables
    {
        public void finalize() throws Throwable
        {
            ObjectCounter.remove( this );
            super.finalize();
        }
        CacheTables()
        {
            ObjectCounter.add( this );
        }
        Hashtable cacheDo = new Hashtable();
        Hashtable cacheTry = new Hashtable();
        Hashtable addresses2 = new Hashtable();
        Hashtable cacheFor = new Hashtable();
        Hashtable cacheA = new Hashtable();
        Hashtable byteCache = new Hashtable();
        Hashtable cacheNew = new Hashtable();
        Hashtable addresses = new Hashtable();
    }

    protected static class CacheEntry
    {
        int flags2;
        long timestamp;
        String name;
        int flags;
        long address;
        int count;
        byte[] data;

        public void finalize() throws Throwable
        {
            ObjectCounter.remove( this );
            super.finalize();
        }
        CacheEntry()
        {
            ObjectCounter.add( this );
        }
    }

    /**
     * Disassembly cached by a key packing module, ip and length.
     */
    protected Hashtable _byteCodeCache = new Hashtable();
    /**
     * _where is the position of the selected frame and is rebuilt by setFrame. _display is what
     * the user sees; setFrame sets it to the same object, and setDisplayLocation can move it
     * without touching _where.
     */
    protected FrameInfo _where;
    protected FrameInfo _display;



  static class BaseTypeInfo
  {
    public static final int BYTE_TYPE = 0;
    public static final int GOTO_TYPE = 1;
    public static final int CASE_TYPE = 2;
    public static final int CHAR_TYPE = 3;
    public static final int INT_TYPE_4 = 4;
    public static final int ELSE_TYPE = 5;
    public static final int INT_TYPE = 6;

    int size;
    String jarName;
    String filePath;
    String rootPath;
    boolean isArray;

    public void finalize() throws Throwable
    {
      ObjectCounter.remove(this);
      super.finalize();
    }

    BaseTypeInfo()
    {
      ObjectCounter.add(this);
    }
  }


  protected Transport _transport;

  protected int _status = 0x88;
  protected int _frame;

  private DebugAPIHost host;

  protected Timer _longRunTimer;
  protected boolean _longRunTimerStopped;
  protected Object _longRunTimerSync;
  ActionListener _longRunTimerListener;
  protected int _longRunTimerCount;

  protected boolean _isDevice;

  protected Hashtable _classLookup = new Hashtable();
  protected Hashtable _sortedMethods = new Hashtable();
  protected Hashtable _resolvedModules = new Hashtable();
  protected Hashtable _indexedClasses = new Hashtable();
  protected Hashtable _moduleClasses = new Hashtable();
  protected Hashtable _fileClasses = new Hashtable();
  protected Vector _sortedClasses;
  protected boolean _dontSortClasses;
  protected boolean _classesNeedSort;

  protected String _namedProcess;
  protected String _unnamedProcess;

  protected boolean _printStrings;
  protected boolean _supressPrintStrings;
  protected boolean _catchExceptions;

  protected boolean _firstRun;

  protected PrimitiveType[] _baseTypes = new PrimitiveType[14];

  protected ProfileCache _cache;

  protected static class CacheEntry
  {
    public void finalize() throws Throwable
    {
      ObjectCounter.remove(this);
      super.finalize();
    }

    CacheEntry()
    {
      ObjectCounter.add(this);
    }


    int flags2;
    long timestamp;
    String name;
    int flags;
    long address;
    int count;
    byte[] data;
  }

  /**
   * Returns the old cache so a caller can copy over tables that are still valid; setThread does
   * this after a thread switch.
   */
  ProfileCache clearCache()
  {
    ProfileCache oldCache = _cache;
    _cache = new ProfileCache();
    return oldCache;
  }

  // Orders methods (or bare signatures used as search keys) by signature offset.
  protected static class MethodComparator
    implements Comparator
  {
    public void finalize() throws Throwable
    {
      ObjectCounter.remove(this);
      super.finalize();
    }

    MethodComparator()
    {
      ObjectCounter.add(this);
    }


    public int compare(Object o1, Object o2)
    {
      MethodSignature s1;
      if (o1 instanceof DebugMethod) {
        s1 = ((DebugMethod)o1).getSignature();
      }
      else {
        s1 = (MethodSignature)o1;
      }

      MethodSignature s2;
      if (o2 instanceof DebugMethod) {
        s2 = ((DebugMethod)o2).getSignature();
      }
      else {
        s2 = (MethodSignature)o2;
      }

      return s1.getOffset() - 
        s2.getOffset();
    }

  }

  /**
   * Orders line entries by code offset so getLine can binary-search them with a probe entry.
   */
  protected static class LineEntryComparator
    implements Comparator
  {
    public void finalize() throws Throwable
    {
      ObjectCounter.remove(this);
      super.finalize();
    }

    LineEntryComparator()
    {
      ObjectCounter.add(this);
    }

    public int compare(Object o1, Object o2) {
      SourceLine le1 = (SourceLine)o1;
      SourceLine le2 = (SourceLine)o2;
      return le1.getOffset() - le2.getOffset();
    }
  }

  protected static class ClassNameComparator
    implements Comparator
  {
    public void finalize() throws Throwable
    {
      ObjectCounter.remove(this);
      super.finalize();
    }

    ClassNameComparator()
    {
      ObjectCounter.add(this);
    }

    public int compare(Object o1, Object o2) {
      DebugClass ct1 = (DebugClass)o1;
      DebugClass ct2 = (DebugClass)o2;
      return ct1.getName().compareTo(
        ct2.getName());
    }
  }

  /**
   * Screen capture state: the icon built from the last frame, the raw pixel bytes reused between
   * captures, and in size the checksum of the frame the icon shows.
   */
  public static class IconData
  {
    public ImageIcon icon;
    public byte[] data;
    public int size;
  }

  /**
   * Receives raw screen bytes as getScreenBuffer reads them.
   */
  public static abstract interface ByteSink
  {
    public abstract void write(byte[] buffer, int offset, int length)
      throws IOException;

    public abstract void flush()
      throws IOException;
  }

  /**
   * Name sent by doReflection when the class has no debug info.
   */
  protected static final String noDebugInfo = 
    "No_debug_info_available__Possible_cause__duplicate_class_definitions";

  /**
   * Indent level for sayln; each level is four spaces.
   */
  int _indent;

  /**
   * Fetches thread, frame addresses with their code, frame-0 locals, return location and return
   * value in one request 100 instead of many small ones. It runs only on targets of 1.8 or later
   * and only while the cache has no current thread.
   */
  protected void bulkLoadTraceInfo(ProfileCache oldCache) throws IDEError
  {
    if (!versionCheck(1, 8)) {
      return;
    }

    // lastLine holds the current thread here; -1 means the cache is fresh and nothing has been
    // read.
    if (_cache.lastLine != -1)
      return;
    int numLocals;
    int module;
    int ip;
    cmd(100);
    // _frame is forced to 0 while filling the cache, because the locals are stored into the slot
    // of the current frame and belong to frame 0; the finally restores the caller's frame even if
    // a read fails.
    int saveFrame = this._frame;
    try {
      this._frame = 0;
      _cache.lastLine = intReply();

      numLocals = getInt();
      // readNumFrames sizes the frame arrays for the announced count; addresses are then read for
      // at most 32 frames.
      readNumFrames(numLocals);
      numLocals = _cache.lastIndex;
      if (numLocals > 32) numLocals = 32;
      for (int i = 0; i < numLocals; ++i)
      {
        module = getInt();
        _cache.frameModules[i] = module;
        ip = getInt();
        _cache.frameIps[i] = ip;
        // Each frame's module and ip are followed by a byte array of code and its patch list,
        // which readOpcode consumes and turns into the cached opcode.
        readOpcode(module, ip, getByteArray());
      }
      numLocals = getInt();

      // Locals are read only when there is at least one frame.
      if (_cache.lastIndex != 0) {
        readNumLocals(numLocals);
        if (numLocals > 32)
          numLocals = 32;
        for (int i = 0; i < numLocals; ++i) {
          Integer iv = new Integer(getInt());
          _cache.localValues[_frame][i] = iv;
        }
      }
      // The module is read here; readReturnLocation reads the ip that follows it.
      readReturnLocation(getInt());

      // The return value's type byte tells getValue how many bytes follow.
      _cache.debugValue = getValue(
        getByte());
    }
    finally {
      _frame = saveFrame;
    }
  }

  /**
   * Drops every cached reply. When the target has frame state, the cache is refilled from one bulk
   * request, the frame count is read and the current frame is selected again, which rebuilds
   * _where, _display and the current opcode.
   */
  protected void loadCache() throws IDEError
  {
    ProfileCache oldCache = clearCache();
    if (_status != 136) {
      bulkLoadTraceInfo(oldCache);
      getNumFrames();
      setFrame(_frame);
    }
  }

  protected class FrameInfo
  {
    protected int thread;
    protected DebugAddress address;
    protected DebugMethod method;
    protected int line;

    public void finalize() throws Throwable
    {
      ObjectCounter.remove(this);
      super.finalize();
    }

    FrameInfo(int thread, DebugAddress where)
    {
      ObjectCounter.add(this);
      this.thread = thread;
      address = where;
      method = BaseDebugAPI.this.getDebugMethod(address);

      if (method == null)
        line = 0;
      else
      {
        line = BaseDebugAPI.this.getLine(method, where.getIP());
        if (line == -1) {
          line = 0;
        }
      }
    }
    DebugAddress getAddress() {
      return address;
    }

    DebugMethod getMethod() {
      return method;
    }

    int getLine() {
      return line;
    }

    int getThread() {
      return thread;
    }
  }

  public void finalize() throws Throwable
  {
    // Pairs with ObjectCounter.add in the constructor.
    ObjectCounter.remove(this);
    super.finalize();
  }

  // The timer ticks every second; the second tick after a restart reports a long run.
  private void initLongRunTimer()
  {
    _longRunTimerSync = new Object();
    _longRunTimerListener = new ActionListener()
    {
	public void actionPerformed(ActionEvent e) {
		synchronized(_longRunTimerSync) {
			if(_longRunTimerStopped) {
				return;	
			}
			
			// The first tick after a restart only counts, so a report comes between one and two
			// seconds after the run starts, depending on where in the timer's period the restart
			// fell.
			if( ++_longRunTimerCount <= 1) {
				return;
			}
			
			_longRunTimerCount = 0;
			// Marking the timer stopped before reporting gives one report per run;
			// restartLongRunTimer arms it again.
			_longRunTimerStopped = true;
			LongRunTimerFired();
		}
	}
    };
    // The Swing timer is built on the event thread; until that runnable has run, _longRunTimer is
    // null.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        synchronized (_longRunTimerSync) {
          _longRunTimer = new Timer(1000, _longRunTimerListener);
          _longRunTimer.setRepeats(true);
          _longRunTimer.start();

          restartLongRunTimer();
        }
      }
    });
  }

  /**
   * Stops long-run reports without stopping the Swing timer itself; the timer keeps ticking but
   * the listener returns at once.
   */
  private void clearRunState() {
    synchronized (_longRunTimerSync) {
      _longRunTimerStopped = true;
      _longRunTimerCount = 0;
    }
  }

  private void restartLongRunTimer() {
    synchronized (_longRunTimerSync) {
      _longRunTimerStopped = false;
      _longRunTimerCount = 0;
    }
  }

  /**
   * Only records the host and transport and builds local tables; nothing is sent to the target
   * until init.
   */
  public BaseDebugAPI(DebugAPIHost ide, Transport transport) {
    ObjectCounter.add(this);

    host = ide;
    _transport = transport;
    _namedProcess = Resources.get("ProcessNamed");
    _unnamedProcess = Resources.get("ProcessUnnamed");
    // Each primitive type is stored at its type code, the code used in replies; the last argument
    // matches each type's width in bytes: void 0, boolean and byte 1, char and short 2, int and
    // float 4, long and double 8.
    this._baseTypes[10] = new PrimitiveType(
      "void", 10, 0);
    this._baseTypes[1] = new PrimitiveType("boolean", 1, 
      1);
    this._baseTypes[2] = new PrimitiveType("byte", 2, 1);
    this._baseTypes[3] = new PrimitiveType("char", 3, 2);
    this._baseTypes[4] = new PrimitiveType("short", 4, 
      2);
    this._baseTypes[5] = new PrimitiveType("int", 5, 4);
    this._baseTypes[6] = new PrimitiveType("long", 6, 8);
    this._baseTypes[11] = new PrimitiveType("float", 11, 
      4);
    this._baseTypes[12] = new PrimitiveType("double", 12, 
      8);

    // Sized for many classes up front and grown in steps of 1000.
    _sortedClasses = new Vector(2000, 1000);

    initLongRunTimer();

    // Gives _cache a value before any query can read it.
    clearCache();

    // These start true so the first runCmd's comparisons line up with what the target is assumed
    // to begin with; _firstRun makes that run send every option anyway.
    _printStrings = true;
    _catchExceptions = true;

    _firstRun = true;
  }

  void supressPrintStrings()
  {
    // From the next run on, runCmd sends print-strings off whatever the host setting is.
    _supressPrintStrings = true;
  }

  public DebugClass getSuperClass(DebugClass ct)
  {
    // Goes through resolveClass, so the superclass reference from one module lands on the class
    // registered under the same name.
    return resolveClass(ct.getSuperClass());
  }

  public DebugClass getClassType(DebugField field)
  {
    return resolveClass(field.getClassType());
  }

  // Maps a class to the resolved class registered under the same name, if any.
  private DebugClass resolveClass(DebugClass type)
  {
    if (type == null) {
      return type;
    }

    DebugClass otherType = 
      (DebugClass)_classLookup.get(type.getName());
    if (otherType != null) {
      type = otherType;
    }

    return type;
  }

  public ObjectType getType(DebugLocal l)
  {
    return resolveType(l.getType());
  }

  public ObjectType getType(DebugField f)
  {
    return resolveType(f.getType());
  }

  ObjectType getParameterType(DebugMethod m, int i)
  {
    return resolveType(m.getParameterType(i));
  }

  public ObjectType getBaseType(ArrayType a)
  {
    return resolveType(a.getBaseType());
  }

  /**
   * Only class types are remapped; arrays and primitives come back unchanged.
   */
  private ObjectType resolveType(ObjectType type)
  {
    if ((type instanceof DebugClass))
      return resolveClass((DebugClass)type);
      return type;
  }

  public PrimitiveType getBaseType(int id) {
    // No range check: an id outside 0..13 throws, and an unfilled code gives null.
    return this._baseTypes[id];
  }

  protected void sortClasses()
  {
    // Sorting a copy and rebuilding the vector keeps the name order for getClassNames and the
    // class lists.
    Object[] oa = _sortedClasses.toArray();

    Arrays.sort(oa, new ClassNameComparator());

    _sortedClasses = new Vector(oa.length, 1000);

    for (int i = 0; i < oa.length; ++i)
      _sortedClasses.addElement(oa[i]);
  }

  /**
   * Hook called once per resolved module with the classes taken from it; the base version does
   * nothing.
   */
  protected void resolveSourceLocations(Vector moduleClasses)
  {
  }

  /**
   * Registers a module's classes once. Each class without a module is given this handle and kept
   * in the module's list; classes with members are entered in the name lookup, the sorted list and
   * the per-file lists, and every class with a non-negative index gets a slot in an array that
   * getClassType(module, index) reads.
   */
  protected void resolve(DebugModule dm, int module) {
    if (_resolvedModules.get(dm) != null) {
      return;
    }

    Vector moduleClasses = new Vector();

    int maxOffset = 0;
    int numClasses = 0;

    for (int i = 0; i < dm.getTypeCount(); ++i) {
      ObjectType t = dm.getType(i);

      if (!(t instanceof DebugClass)) {
        continue;
      }
      DebugClass ct = (DebugClass)t;

      // A class that already has a module was claimed by an earlier call and is skipped here.
      if (ct.getModule() != 0) {
        continue;
      }
      ct.setModule(module);

      moduleClasses.addElement(ct);
      int offset = ct.getIndex();
      if (offset > maxOffset) {
        maxOffset = offset;
      }
      ++numClasses;
    }

    // Sized to the largest class index seen plus one; a module with no new classes gets a one-slot
    // array.
    DebugClass[] classes = new DebugClass[maxOffset + 
      1];

    for (int i = 0; i < moduleClasses.size(); ++i) {
      DebugClass ct = (DebugClass)moduleClasses
        .elementAt(i);
      // Classes with no fields, statics, methods or interfaces stay out of the lookups but still
      // occupy their index slot.
      if ((ct.getFieldCount() != 0) || 
        (ct.getStaticFieldCount() != 0) || 
        (ct.getMethodCount() != 0) || (ct.getInterfaceCount() != 0))
      {
        _classLookup.put(ct.getName(), ct);
        _sortedClasses.addElement(ct);

        String fileName = ct.getFileName();
        Vector v = (Vector)_fileClasses.get(fileName);
        if (v == null) {
          v = new Vector();
          _fileClasses.put(fileName, v);
        }

        v.addElement(ct);
      }

      if (ct.getIndex() >= 0) {
        classes[ct.getIndex()] = ct;
      }
    }
    // During loadModules sorting waits until every module is in, so the sort runs once instead of
    // once per module.
    if (!_dontSortClasses) {
      sortClasses();
    }
    else
    {
      _classesNeedSort = true;
    }
    // Recording the module marks it done, so a second call returns at the top.
    _resolvedModules.put(dm, dm);
    _indexedClasses.put(dm, classes);
    _moduleClasses.put(dm, moduleClasses);

    resolveSourceLocations(moduleClasses);
  }

  // Renames the class, then renames in turn every class whose name the new one now collides with.
  void renameTo(Hashtable classTable, DebugClass ct, String newName)
  {
    // Attribute bit 0x2000 only suppresses the log line; the rename still happens.
    if (((ct.getAttributes() & 0x2000) == 0) && 
      (DebugLog.want_debug())) {
      DebugLog.log(
        Util.subst(Resources.get("ErrorClassRenamed"), 
        ct.getName(), newName));
    }

    ct.setName(newName);

    // Looks for classes registered under the package name plus the new name. If some exist, each
    // is renamed in turn with its own module suffix, which may cause further collisions; the
    // recursion ends when no entry carries the name.
    Hashtable modulesForClass = (Hashtable)classTable.get(ct.getPackageName() + 
      "." + 
      newName);
    if (modulesForClass == null)
      return;
    Enumeration f = modulesForClass.keys();
    while (f.hasMoreElements()) {
      String moduleName = (String)f.nextElement();
      Vector v = (Vector)modulesForClass.get(moduleName);
      for (int i = 0; i < v.size(); ++i) {
        ct = (DebugClass)v.elementAt(i);
        renameTo(classTable, ct, 
          ct.getSimpleName() + "$" + 
          moduleName);
      }
    }
  }

  // Classes defined in more than one module get the module name appended to their name.
  void resolveDuplicateClasses(DebugModule[] debugModules, int[] modules)
  {
    Hashtable classTable = new Hashtable();

    for (int j = 0; j < debugModules.length; ++j) {
      DebugModule dm = debugModules[j];

      if (dm == null) {
        continue;
      }

      for (int i = 0; i < dm.getTypeCount(); ++i) {
        ObjectType t = dm.getType(i);
        if ((t instanceof DebugClass)) {
          DebugClass ct = (DebugClass)t;
          int attr = ct.getAttributes();
          // Classes with attribute bit 0x400 take no part in duplicate detection.
          if ((attr & 0x400) != 0) {
            continue;
          }
          String className = ct.getName();
          String fileName = ct.getFileName();
          String moduleName = dm.getName();

          // For classes with bit 0x2000 whose file name ends in a parenthesised part, the module
          // name is taken from inside the parentheses: a file name 'A.java(lib)' gives 'lib'.
          if(((attr & 0x2000) != 0)&&(fileName.endsWith(")"))) {
        	  int paren = fileName.lastIndexOf("(");
        	  if(paren != -1) {
        		  moduleName = fileName.substring(paren+1);
        		  moduleName = moduleName.substring(0, moduleName.length()-1);
        	  }
          }
          
          // Then '.cod' and anything from the last '-' are removed, so 'app-1.cod' becomes 'app',
          // letting differently numbered parts of one module count as the same module.
          if(moduleName.endsWith(".cod")) {
        	  moduleName = moduleName.substring(0,moduleName.length()-4);
          }
          int dash = moduleName.lastIndexOf("-");
  		  if(dash != -1) {
  			  moduleName = moduleName.substring(0, dash);
  		  }
          
          Hashtable modulesForClass = (Hashtable)classTable
            .get(className);
          if (modulesForClass == null) {
            modulesForClass = new Hashtable();
            classTable.put(className, 
              modulesForClass);
          }

          Vector v = (Vector)modulesForClass
            .get(moduleName);
          if (v == null) {
            v = new Vector();
            modulesForClass.put(moduleName, v);
          }
          v.addElement(ct);
        }
      }
    }
    Enumeration e = classTable.keys();
    while (e.hasMoreElements()) {
      String className = (String)e.nextElement();

      Hashtable modulesForClass = (Hashtable)classTable
        .get(className);

      // A name found in only one module needs no renaming, even when that module holds it more
      // than once.
      if (modulesForClass.size() <= 1) {
        continue;
      }

      Enumeration f = modulesForClass.keys();

      while (f.hasMoreElements()) {
        String moduleName = (String)f.nextElement();
        Vector v = (Vector)modulesForClass
          .get(moduleName);
        for (int i = 0; i < v.size(); ++i) {
          DebugClass ct = (DebugClass)v.elementAt(i);
          // Example: class a.B defined in modules m1 and m2 becomes B$m1 in one and B$m2 in the
          // other.
          renameTo(classTable, ct, 
            ct.getSimpleName() + "$" + 
            moduleName);
        }
      }
    }
  }

  /**
   * Collects the methods of every class resolve took from the module, sorts them by offset and
   * caches the array. The module must have been resolved first, since its class list is read
   * without a null check.
   */
  protected DebugMethod[] getSortedMethods(DebugModule dm)
  {
    DebugMethod[] ma = (DebugMethod[])_sortedMethods.get(dm);
    if (ma != null) {
      return ma;
    }
    Vector methods = new Vector();

    Vector moduleClasses = (Vector)_moduleClasses.get(dm);
    for (int i = 0; i < moduleClasses.size(); ++i) {
      DebugClass ct = (DebugClass)moduleClasses
        .elementAt(i);
      for (int j = 0; j < ct.getMethodCount(); ++j) {
        methods.addElement(ct.getMethod(j));
      }
    }
    ma = new DebugMethod[methods.size()];
    for (int i = 0; i < ma.length; ++i) {
      ma[i] = (DebugMethod)methods.elementAt(i);
    }

    Arrays.sort(ma, new MethodComparator());
    _sortedMethods.put(dm, ma);
    return ma;
  }

  /**
   * Needs protocol 1.1. A simulator target is asked with request 110 for the directory it loaded
   * the module from, and <module>.debug is looked for there; then, when getInRIMMode is set, in a
   * Debug directory beside the host's home path. null if neither exists.
   */
  File findDebugFileInCodePath(String moduleName)
  {
    File f = null;
    if (!versionCheck(1, 1))
      return null;
    String path = "";

    if (!_isDevice) {
      // A failed query leaves path empty, so the search falls through to the next place.
      try {
        cmd(110, moduleName);
        path = stringReply();
      }
      catch (IDEError idee) {
      }
    }
    if (path.length() != 0) {
      f = new File(path + File.separator + moduleName + 
        ".debug");
      if (f.exists()) {
        return f;
      }
    }
    if (host.getInRIMMode()) {
      f = new File(host.getHomePath() + File.separator +
        ".." + File.separator + "Debug" + 
        File.separator + moduleName + ".debug");
      if (f.exists()) {
        return f;
      }
    }
    return null;
  }

  static class ClassFileEntry
  {
    public void finalize() throws Throwable
    {
      ObjectCounter.remove(this);
      super.finalize();
    }

    ClassFileEntry()
    {
      ObjectCounter.add(this);
    }


    public InputStream stream;
    public DebugModule module;
    public int index;
    public boolean loaded;
  }

  // Reads a whole file into memory; the copy is reused while the file is unchanged
  // and not open, and the cache is dropped when a file from another directory is read.
  static class CachedFileStream extends InputStream
  {
    static Hashtable cache = new Hashtable();
    static String lastDirectory;
    byte[] bytes;
    int position;
    long lastModified;
    boolean open;

    public static CachedFileStream getCachedStream(File file) throws IOException
    {
      // Files are keyed by their File object; equal paths share an entry.
      CachedFileStream cached = 
        (CachedFileStream)cache.get(file);

      // A fresh copy is read when none is cached, the file changed on disk, or the cached copy is
      // still open; otherwise the cached bytes are rewound and the same stream is handed out
      // again.
      if ((cached == null) || 
        (file.lastModified() != cached.lastModified) || 
        (cached.open))
      {
        String path = file.getParent();
        // The cache holds files of one directory at a time; reading from another directory empties
        // it.
        if ((lastDirectory != null) && 
          (!lastDirectory.equals(path)))
        {
          cache.clear();
        }
        lastDirectory = path;

        cached = new CachedFileStream(file);
      }
      else {
        cached.position = 0;
      }
      cache.put(file, cached);
      return cached;
    }

    private CachedFileStream(File file)
      throws IOException
    {
      FileInputStream fin = new FileInputStream(file);
      // available() on a freshly opened file stream gives its length, used as the buffer size; the
      // loop reads until that many bytes are in.
      int avail = fin.available();

      lastModified = file.lastModified();
      bytes = new byte[avail];

      int i = 0;
      do {
        int read = fin.read(bytes, i, avail);
        avail -= read;
        i += read;
      }
      while (avail != 0);

      fin.close();
      // A new copy starts open; close only marks it free for reuse and keeps the bytes.
      open = true;
    }

    public int available()
    {
      return bytes.length - position;
    }

    public void close()
    {
      open = false;
    }

    public void mark(int readlimit)
    {
    }

    public boolean markSupported()
    {
      return false;
    }

    public int read()
    {
      if (position < bytes.length) {
        return bytes[(position++)] & 0xFF;
      }
      return -1;
    }

    public int read(byte[] b)
    {
      return read(b, 0, b.length);
    }

    /**
     * Fewer than len bytes are copied near the end, down to 0; the caller's array must have room
     * for len bytes at off.
     */
    public int read(byte[] b, int off, int len)
    {
      if (len > available())
      {
        len = available();
      }
      System.arraycopy(bytes, position, b, off, len);
      position += len;

      return len;
    }

    public void reset() {
    }

    public long skip(long n) {
      if (n > available()) {
        n = available();
      }
      position += (int)n;
      return n;
    }
  }


  protected   DebugNotifier _notifier;
  protected   int _frame;  // frame we are "looking inside"

  private     DebugAPIHost host;

  protected   DebugCache _cache;

  protected   class FrameInfo
  {
    protected   int thread;
    protected   DebugAddress address;
    protected   DebugMethod method;
    protected   int line;

    public void finalize() throws Throwable {
      ObjectCounter.remove(this);
      super.finalize();
    }

    FrameInfo(int thread, DebugAddress where)
    {
      ObjectCounter.add(this);
      this.thread = thread;
      address = where;
      method = getDebugMethod(address);
      if (method == null)
        line = 0;
      else {
        line = getLine(method, where.getIP());
        if (line==-1)
          line=0;  // no line information for this ip
      }
    }

    DebugAddress getAddress() { return address; }

    DebugMethod getMethod() { return method; }

    int getLineNumber() { return line;}

    int getThread() {
      return thread;
    }
  }

  protected   boolean _breakLost;

  // flag for the case of breaking onto a location but doing a
  // step over, where the IP had to change.
  protected   boolean _breakMoved;

  protected   Object _longRunTimerSync;

  protected   Vector _streams = new Vector();

  static class ClassFileEntry
  {
    public InputStream stream; 
    public DebugModule module;
    public int index;
    public boolean loaded;

    public void finalize() throws Throwable {
      ObjectCounter.remove(this);
      super.finalize();
    }

    ClassFileEntry()
    {
      ObjectCounter.add(this);
    }
  }

  public static class IconData
  {
    public ImageIcon icon;
    public byte[] data;
    public int size;
  }

  protected   Vector _openDebugModules = new Vector();

  protected   Hashtable _classLookup = new Hashtable();
  protected   Hashtable _debugJarAssociations = new Hashtable();
  protected   Hashtable _jarsAndSource = new Hashtable();
  protected   Vector _allDebugFiles = new Vector();

  private     Vector debugJars = new Vector();
  private     Vector pending = new Vector();
  private     String lastSimPackage;
  private     Vector criticalModules = new Vector();
  private     Hashtable cachedLookups = new Hashtable();
  private     boolean criticalMissing;
  private     boolean criticalWarned;

  /**
   * Resets the entry, then accepts the file only if its timestamp equals the module's time. An
   * accepted module and stream stay open, are recorded so fini can close them, and are handed to
   * the entry; anything rejected is closed in the finally block.
   */
  void tryDebugFile(ClassFileEntry entry, File debugFile, int moduleTime, String debugFileName) throws DebugModule.BadDebugFileException, IDEError
  {
    entry.stream = null;
    entry.module = null;
    entry.index = 0;
    entry.loaded = false;

    // A null file leaves the entry reset and not loaded, which lets callers pass the result of a
    // failed lookup straight in.
    if (debugFile == null)
      return;

    InputStream bin = null;
    DebugModule dm = null;

    try {
      if (debugFile.exists()) {
        bin = CachedFileStream.getCachedStream(debugFile);
        dm = new DebugModule(new DataInputStream(bin), debugFileName, Win32Util.getLocker(), false);
        entry.index = dm.getTimestamp();

        if (entry.index == moduleTime) {
          _openDebugModules.addElement(dm);

          _streams.add(bin);

          entry.module = dm;
          entry.stream = bin;
          entry.loaded = true;
          _allDebugFiles.addElement(Util.getCanonicalFile(debugFile));

          // Nulling the locals hands ownership to the entry, so the finally block below does not
          // close what was just accepted.
          bin = null;
          dm = null;

          if (DebugLog.want_debug())
            DebugLog.log("Found: " + debugFile.getPath());
        } 
      }

    } catch(DebugModule.BadDebugFileException ex) {
      // A malformed-file error goes up to loadDebugModule, which treats the module as having no
      // debug info.
      throw ex;
    } catch (Throwable err) {
      // Any other failure is reported as a corrupt file, and the entry stays not loaded so the
      // search goes on.
      if (debugFile != null)
        host.printDebugMessage(Util.subst(Resources.get("ErrorCorruptDebugFile"),debugFile.getPath()) + "\n");
    } finally {
      if (dm != null)
        dm.close();

      try {
        if (bin != null)
          bin.close();
      } catch (IOException ioe) {
      }
    }      
  }

  boolean allowMissingDebugInfo(String name) {
    // Case-insensitive prefix match against the MissingDebugInfoAllowed list, so 'abc' allows
    // 'abc.debug' and 'abcdef.debug'.
    Vector v = host.getProperties().getStringVectorProperty("MissingDebugInfoAllowed");

    for (int i=0;i<v.size();i++) {
      if (name.toLowerCase().startsWith(v.elementAt(i).toString().toLowerCase())) 
        return(true);
    }

    return(false);
  }
  
  protected   boolean _isDevice;
  protected   String _simulatorSessionName = null;
  
  void checkIfCriticalDebugInfo(String name, boolean warn) throws IDEError
  {
    // Only the two core module names raise an error to the host and set criticalMissing; every
    // name is then recorded once for loadModules to list.
    if (name.equals("net_rim_cldc") || name.equals("net_rim_os")) {
      if (host.getInRIMMode()) {
        host.error("ErrorCriticalDebugInfoNotFoundRIMMode", name);
      } else {
        host.error("ErrorCriticalDebugInfoNotFound", name);
      }
        
      criticalMissing = true;
    }

    if (!criticalModules.contains(name))
      criticalModules.addElement(name);

    // warn is false when the module's file was malformed rather than missing, so such modules
    // alone do not trigger the summary warning.
    if (warn)
      criticalWarned = true;
  }
  
  static Vector getSimPackages(DebugAPIHost ide) {
    Vector v = new Vector();
    IDEBaseProperties properties = ide.getProperties();
    
    // Gathers the distinct values of all properties whose names start with SimulatorDirectory, in
    // enumeration order.
    Enumeration e = properties.propertyNames();
    while (e.hasMoreElements()) {
      String name=e.nextElement().toString();
      if (!name.startsWith("SimulatorDirectory"))
        continue;
      
      String simulatorDirectory = properties.getStringProperty(name);
      if (!v.contains(simulatorDirectory))
        v.addElement(simulatorDirectory);
    }
    
    return(v);
  }

  protected   Vector _modules = new Vector();
  /**
   * Returns the cached module for the handle, or searches for a debug file whose timestamp matches
   * the module's: debug jars (when getInRIMMode is set), simulator Debug directories, files
   * offered by the host, the device directory, the code path, the pathdebug property list, and
   * last the user. The first match is stored in _modules; a miss returns null and is recorded.
   */
  DebugModule loadDebugModule(int module) throws IDEError
  {
    if (module==0) {
      host.logError(new Exception("module==0"));
      return(null);
    }

    // Growing ten slots past the handle lets nearby handles fit without another resize.
    if (module >= _modules.size())
      _modules.setSize(module+10);

    DebugModule dm = (DebugModule)_modules.elementAt(module);
    String dmName = (dm==null)?"*none*":dm.toString();

    if (dm != null) {
      return(dm);
    }

    String moduleName = getModuleName(module);

    try {

      if (DebugLog.want_debug())
        DebugLog.log("Debug Lookup: " + moduleName);

      // look for a debug file whose timestamp matches the module's

      String debugFileName = moduleName+".debug";
      
      File debugFile = null;
      int moduleTime = getModuleTime(module);
      // The time is kept per name so printAllModuleTimes and the missing-info report can show it.
      cachedLookups.put(moduleName, new Integer(moduleTime));

      ClassFileEntry entry = new ClassFileEntry();

      if (host.getInRIMMode()) {
        // see if we can find it in a debug jar ..

        for (int i=0;i<debugJars.size();i++) {
        	DebugJar jar = (DebugJar)debugJars.elementAt(i);
        	
        	// use either the cached debug file from zip, or make a temp file for it.
        	File cachedDebug = Util.makeTempFile(host.getTempPath(), jar.getRoot() + File.separator + jar.getFileName(), debugFileName);

        	try {
        		if (!cachedDebug.exists()) {
        			// cache it to disk from zip.

        			ArchiveEntry jarEntry = jar.find(debugFileName);
        			if (jarEntry != null) {
        				Util.copyFile(jar.getInputStream(jarEntry), cachedDebug);
        			}
        		}

        		tryDebugFile(entry, cachedDebug, moduleTime, debugFileName);

        		// Once a debug jar gives a match, its module jar is cached too when the host needs
        		// jar files, and the debug jar is remembered for source lookups.
        		if (entry.loaded) {
        			// also cache the module's jar file and remember its source directory

        			if (host.needsDebugJarFiles()) {
        				String jarFileName = moduleName+".jar";
        				File cachedJar = Util.makeTempFile(host.getTempPath(), jar.getFileName(), jarFileName);

        				ArchiveEntry jarEntry = jar.find(jarFileName);
        				DebugJar jarJar = jar;

        				// When the debug jar lacks the module's jar, the jars in pending are tried
        				// in order.
        				if (jarEntry == null) {
        					// try the other jars ...
        					for (int j=0;j<pending.size();j++) {
        						jarJar = (DebugJar)pending.elementAt(j);

        						jarEntry = jarJar.find(jarFileName);

        						if (jarEntry != null)
        							break;
        					}
        				}

        				if (jarEntry != null) {
        					if (!cachedJar.exists()) {
        						Util.copyFile(jarJar.getInputStream(jarEntry), cachedJar);
        					}

        					_jarsAndSource.put(Util.getCanonicalFile(cachedJar), cachedJar.getParentFile());
        				}
        			}

        			// The break stops the jar search at the first debug jar whose file matched.
        			_debugJarAssociations.put(entry.module, jar.getFileName());
        			break;
        		}
        	} catch(DebugModule.BadDebugFileException ex) {
        		throw ex;
        	} catch (IOException ioe) {
        		// An I/O failure on one jar is logged and the next jar is tried.
        		host.logError(ioe,cachedDebug.getPath());
        	}
        }
      }

      if (!entry.loaded) {
        // see if we can find it in the Debug directory of a simulator
        Vector simPackages = getSimPackages(host);

        // The last directory that worked is tried first.
        if (lastSimPackage != null) 
          simPackages.insertElementAt(lastSimPackage,0);    // try the last successful directory first

        for (int i=0;i<simPackages.size();i++) {
          debugFile = new File(simPackages.elementAt(i)+File.separator+"Debug"+
            File.separator+debugFileName);

          tryDebugFile(entry, debugFile, moduleTime, debugFileName);

          if (entry.loaded) {
            lastSimPackage = simPackages.elementAt(i).toString();
            break;
          }
        }
      }
      
      if (!entry.loaded) {

        // now try and get a debug file from the IDE ..
        int tryNum = 0;

        // The host is asked for candidates by increasing index until it returns null.
        while (true) {
          debugFile = host.findDebugFile(debugFileName,tryNum);

          if (debugFile == null)
            break;

          tryDebugFile(entry, debugFile, moduleTime, debugFileName);

          if (entry.loaded)
            break;

          tryNum++;
        }
      }

      // On a device the host's device directory is also tried.
      if (_isDevice && !entry.loaded) {
         debugFile = new File(host.getDeviceDirectory()+System.getProperty("file.separator")+debugFileName);
         tryDebugFile(entry, debugFile, moduleTime, debugFileName);
      }
      
      if (!entry.loaded) {
        debugFile = findDebugFileInCodePath(moduleName);
        tryDebugFile(entry, debugFile, moduleTime, debugFileName);
      }
      
      if (!entry.loaded) {

        // The property name is 'pathdebug' followed by the current SimulatorDirectory value, so
        // each simulator can have its own list of search directories.
        String searchPath = "pathdebug" + host.getProperties().getStringProperty("SimulatorDirectory");
        Vector v = host.getProperties().getStringVectorProperty(searchPath);

        for (int i=0;i<v.size();i++) {
          debugFile = new File(v.elementAt(i)+File.separator+debugFileName);
          tryDebugFile(entry, debugFile, moduleTime, debugFileName);
          if (entry.loaded)
            break;
        }
      }

      if (!entry.loaded) {
        while (true) {
          // Modules on the allowed list return null without prompting and without being recorded
          // as missing.
          if (allowMissingDebugInfo(debugFileName))
            return(null);
          
          debugFile = host.promptForDebugFile(debugFileName);

          if (debugFile == null)
            break;

          tryDebugFile(entry, debugFile, moduleTime, debugFileName);

          if (entry.loaded)
            break;

          // After a rejected choice the user is shown the file's and the module's timestamps and
          // asked again, until they cancel.
          host.errorBadDebugInfo(debugFile.getPath(), entry.index, getModuleName(module), moduleTime);
        }
      }

      // A module still without debug info is recorded as missing with a warning.
      if (!entry.loaded) {
        checkIfCriticalDebugInfo(moduleName, true);
        return(null);
      }

      _modules.setElementAt(entry.module, module);
      return(entry.module);
      
    } catch (DebugModule.BadDebugFileException ex) {
      // A malformed debug file counts as missing, but without the warning flag.
      checkIfCriticalDebugInfo(moduleName, false);
      return(null);  
    }
  }
  
  /**
   * Asked once with request 111 on 1.1 or later and kept; older targets get the empty name.
   */
  public String getSimulatorSessionName() throws IDEError {
    if (_simulatorSessionName==null) {
      if (versionCheck(1,1)) {
        cmd(111);
        _simulatorSessionName = stringReply();
      } else {
        _simulatorSessionName = "";
      }
    }
    return(_simulatorSessionName);
  }

  /**
   * Returns only modules already loaded; handles outside the vector give null. Handle 0 is logged
   * as an error and gives null.
   */
  public DebugModule getDebugModule(int module) throws IDEError
  {
    if (module==0) {
      host.logError(new Exception("module==0"));
      return(null);
    }

    if ((module < 0) || (module >= _modules.size()))
      return(null);

    return((DebugModule)_modules.elementAt(module));
  }
  

  protected static class MethodComparator implements Comparator
  {
    public void finalize() throws Throwable {
      ObjectCounter.remove(this);
      super.finalize();
    }

    MethodComparator()
    {
      ObjectCounter.add(this);
    }

    public int compare(Object o1, Object o2)
    {
      // Compares by scope start, so a probe range starting at the ip finds a method whose scope
      // starts exactly there.
      CodeRange s1;

      if (o1 instanceof DebugMethod)
        s1 = ((DebugMethod)o1).getScope();
      else
        s1 = (CodeRange)o1;

      CodeRange s2;

      if (o2 instanceof DebugMethod)
        s2 = ((DebugMethod)o2).getScope();
      else
        s2 = (CodeRange)o2;

      return s1.getStart() - s2.getStart();
    }
  }

  protected   Vector _sortedClasses;

  /**
   * Maps an address to the method whose scope holds it, by binary search over the module's methods
   * sorted by scope start. null for a null address, an unloaded module or an ip between methods.
   */
  public DebugMethod getDebugMethod(DebugAddress where)
  {
    if (where == null)
      return(null);

    int ip = where.getIP();

    DebugModule dm;

    try {
      dm = getDebugModule(where.getModule());
    } catch(IDEError e) {
      return(null);
    }

    if (dm == null)
      return(null);
    
    DebugMethod[] methods = getSortedMethods(dm);
    int index = Arrays.binarySearch(methods,
      new CodeRange(ip, ip + 1), new MethodComparator());

    if (index >= 0) 
      return methods[index];

    // On a miss binarySearch returns -(insertion point) - 1, so -index - 2 is the method just
    // before the ip. Example: starts 0x10 and 0x40 with ip 0x30 give -2, and index 0, the method
    // at 0x10.
    index = -index - 2;
    // An ip before the first method has no preceding method.
    if (index < 0)
      return null;

    // the ip must lie inside the preceding method's scope
    DebugMethod method = methods[index];
    CodeRange scope = method.getScope();

    // The preceding method may end before the ip; an ip in such a gap, or past the last method,
    // matches no method.
    if (!scope.contains(ip)) 
      return null;

    return method;
  }

  protected static class LineEntryComparator implements Comparator
  {
    public void finalize() throws Throwable {
      ObjectCounter.remove(this);
      super.finalize();
    }

    LineEntryComparator()
    {
      ObjectCounter.add(this);
    }

    public int compare(Object o1, Object o2)
    {
      return ((LineEntry)o1).getOffset() -
             ((LineEntry)o2).getOffset();
    }
  }

  protected static class ClassNameComparator implements Comparator
  {
    public void finalize() throws Throwable {
      ObjectCounter.remove(this);
      super.finalize();
    }

    ClassNameComparator()
    {
      ObjectCounter.add(this);
    }

    public int compare(Object o1, Object o2)
    {
      return ((ClassType)o1).getName()
        .compareTo(((ClassType)o2).getName());
    }
  }

  Vector getClasses() {
    // The live vector, not a copy; callers must not change it.
    return(_sortedClasses);
  }

  // return array of resolved classes

  ClassType[] getResolvedClasses() {
    // A Hashtable removes duplicates after resolving, so the result is in the table's order, not
    // sorted by name.
    Hashtable ht = new Hashtable();

    for (int i = 0; i < _sortedClasses.size(); i++) {
      DebugType type = (DebugType)_sortedClasses.elementAt(i);

      if (type instanceof ClassType) {
        ClassType ct = (ClassType)type;
        ClassType rc = resolveClass(ct);

        ht.put(rc,rc);
      }
    }

    ClassType[] rc = new ClassType[ht.size()];
    Enumeration e1 = ht.keys();

    for (int i=0;i<rc.length;i++) {
      rc[i] = (ClassType)e1.nextElement();
    }

    return(rc);
  }

  boolean isThrowable(ClassType cls)
  {
    // Walks resolved superclasses until java.lang.Throwable (true), java.lang.Object or a class
    // with no superclass (false).
    if (cls == null)
      return(false);

    if (cls.getName().equals("java.lang.Throwable"))
      return(true);

    if (cls.getName().equals("java.lang.Object"))
      return(false);

    return(isThrowable(getSuperClass(cls)));
  }

  public void getClassNames(boolean justThrowable, Vector v) {
    for (int i = 0; i < _sortedClasses.size(); i++) {
      ClassType cls = (ClassType)_sortedClasses.elementAt(i);

      // With justThrowable set only classes that reach Throwable through their superclasses are
      // listed; names are added in the sorted order.
      if (!justThrowable || isThrowable(cls))
        v.addElement(((ClassType)_sortedClasses.elementAt(i)).getName());
    }
  }

  public int getLine(DebugMethod method, int ip)
  {
    // a method may have no line entries
    Object[] lines = method.getLines();
    // A method with no line entries has no line for any ip.
    if (lines.length == 0) 
      return -1;

    // Finds the last line entry whose offset is at or below the ip, searching with a probe entry
    // at that ip.
    int index = Arrays.binarySearch(lines,
      new LineEntry(ip, 0), new LineEntryComparator());

    LineEntry entry;
    if (index >= 0) 
      entry = method.getLineEntry(index);
    else {
      // Example: entries at offsets 0, 8 and 20 with ip 12 give -3 from binarySearch, so index 1,
      // the entry at 8. An ip before the first entry gives -1 and is clamped to the first entry.
      index = -index - 2;
      if (index < 0) {
        index = 0;
      }

      entry = method.getLineEntry(index);
    }

    return entry.getLine();
  }

  public ClassType findClass(String name)
  {
    return((ClassType)_classLookup.get(name));
  }

  /**
   * Finds the local named 'this' among those visible at the current position; null in a method
   * without one.
   */
  LocalVariable getThis() {
    Vector v = getLocalInfo(getWhereMethod(), getWhere().getIP());

    for (int i=0;i<v.size();i++) {
      LocalVariable local = (LocalVariable)(LocalVariable)v.elementAt(i);

      if (local.getName().equals("this"))
        return(local);
    }

    return(null);
  }

  /**
   * Returns the locals whose range includes the ip, inclusive at both ends. The last answer is
   * kept in the cache's owner, depth and entries fields and reused for the same method and ip.
   */
  Vector getLocalInfo(DebugMethod method, int ip)
  {
    if ((_cache.entries != null) &&
      _cache.owner == method &&
      _cache.depth == ip) {
      return(_cache.entries);
    }

    Vector v = new Vector();

    // A null method gives an empty list that is not cached.
    if (method == null)
      return(v);

    try {
      // If the frame reports no locals, an empty list is returned without being cached; a failed
      // query is logged and also gives an empty list.
      if (getNumLocals() == 0)
        return(v);
    } catch (IDEError e) {
      host.logError(e);
      return(v);
    }

    for (int i = 0; i < method.getLocalCount(); i++) {
      LocalVariable local = method.getLocal(i);

      if (ip >= local.getRange().getStart() &&
          ip <= local.getRange().getEnd()) {
        v.addElement(local);
      }
    }

    _cache.entries = v;
    _cache.depth = ip;
    _cache.owner = method;
    return v;
  }
  
  DebugValue localValue(LocalVariable local) throws IDEError
  {
    // The key puts the frame in the high word and the local's identity hash below, so the same
    // local seen from different frames is cached separately.
    Long key=new Long(((long)_frame<<32)+System.identityHashCode(local));

    DebugValue v = (DebugValue)_cache.classesByName.get(key);
    
    if (v==null) {
      DebugType t = getType(local);

      int i=local.getSlot();

      // Type codes 6 and 12 are two-slot values read through getLongLocal; every other type is one
      // int slot.
      switch(t.getTypeCode()) {
        case 6:
        case 12:
          v = new DebugValue(host, t, (long)getLongLocal(i));
          break;

        default:
          v = new DebugValue(host, t, (int)getLocal(i));
      }
      
      _cache.classesByName.put(key,v);
    }

    return(v);
  }

  DebugValue staticValue(FieldInfo field) throws IDEError
  {
    DebugType t = getType(field);
    DebugValue v;

    int staticIndex = field.getIndex();
    int module = getClassType(field).getModule();

    // Constant fields are answered from the debug info without asking the target for a stored
    // value.
    if (field instanceof ConstantField) {
      // constant field: a String value has to be created on the target

      ConstantField instanceField = (ConstantField)field;
      switch(t.getTypeCode()) {
        case 7:
          {
            int ref=0;
            
            // A String constant is created on the target with newString so it has a reference that
            // can be shown; a null string value gives reference 0.
            if (((ClassType)t).getName().equals("java.lang.String")) {
              String s = instanceField.getStringValue();
              if (s!=null)
                ref = newString(s);
            }
            
            v = new DebugValue(host, t, ref);

            break;
          }

        default:
          v = new DebugValue(host, t, instanceField.getIntValue()); 
      }

    } else {
      switch(t.getTypeCode()) {
        case 6:
        case 12:
          // Other statics are read from the target through the cached getStatic and getLongStatic,
          // 6 and 12 as longs.
          v = new DebugValue(host, t, (long)getLongStatic(module, staticIndex));
          break;

        default:
          v = new DebugValue(host, t, getStatic(module, staticIndex));
      }
    }

    return(v);
  }
  
  DebugValue[] allStaticValues(FieldInfo field) throws IDEError
  {
    // Asks for an array of values of one static with request 171 for two-word types or 170
    // otherwise, reading escaped arrays, and wraps each in a DebugValue of the field's type.
    DebugType t = getType(field);
    int module = getClassType(field).getModule();
    int staticIndex = field.getIndex();

    DebugValue[] values;

    switch(t.getTypeCode()) {
    case 6:
    case 12:
      cmd(171, module, staticIndex);
      long[] statics = longArrayReply(true);
      values = new DebugValue[statics.length];
      
      for (int i=0;i<statics.length;i++)
        values[i] = new DebugValue(host, t, statics[i]);

      break;

    default:
      cmd(170, module, staticIndex);  
        int[] statics2 = intArrayReply(true);
      values = new DebugValue[statics2.length];

      for (int i=0;i<statics2.length;i++)
        values[i] = new DebugValue(host, t, statics2[i]);
        
      break;
    }

    return(values);
  }

  public interface ByteSink
  {
    void write(byte[] data, int offset, int length) throws IOException;
    void flush() throws IOException;
  }

  // tells the notifier that the program has been running for a while

  protected   void LongRunTimerFired() {
    // Called from the timer listener while holding the same lock; the notifier may be null between
    // runs, so nothing is reported then.
    synchronized (_longRunTimerSync) {
      if (_notifier != null)
        _notifier.programRanForAWhile();
    }
  }

  public void setBreakLost()
  {
    // Besides the report at the end of loadModules, a set flag makes the event thread stop on
    // events it would otherwise resume past.
    _breakLost = true;
  }

  public boolean getBreakLost() { return _breakLost; }

  public void setBreakMoved()
  {
    _breakMoved = true;
  }




  static class ClassFileEntry {
    public InputStream stream;
    public net.rim.debug.info.types.DebugModule module;
    public int index;
    public boolean loaded;

    public void finalize() throws Throwable {
      ObjectCounter.remove(this);
      super.finalize();
    }

    ClassFileEntry() {
      ObjectCounter.add(this);
    }
  }

  // The state of the engine.
  protected DebugNotifier _notifier;
  protected int  _running;

  // writes values to the transport, most significant byte first
  protected static class TransportWriter {
    private Transport transport;

    public void finalize() throws Throwable {
      ObjectCounter.remove(this);
      super.finalize();
    }

    TransportWriter(Transport transport) {
      this.transport = transport;
      ObjectCounter.add(this);
    }

    void flush() throws IOException {
      transport.flush();
    }

    void writeByte(int i) throws IOException {
      transport.writeByte(i);
    }

    void writeInt(int i) throws IOException {
      writeShort(i >> 16);
      writeShort(i);
    }

    void writeLong(long l) throws IOException {
      writeInt((int) (l >> 32));
      writeInt((int) l);
    }

    void writeShort(int i) throws IOException {
      writeByte(i >> 8);
      writeByte(i);
    }
  }

  protected int  _status = 136;

  // The current frame detail. What frame is the client working on?
  protected int  _frame;

  // Temporary breakpoints
  protected Vector _tempBreak, _lastTempBreak;

  private DebugAPIHost host;

  protected  boolean _breakLost;  
  protected  boolean _breakMoved; 

  //internal run syncronization
  protected Object _longRunTimerSync;

  // Vars to store data about exceptions.   
  protected int _object;
  protected int _fieldNum;

  protected boolean _exceptionCaught;
    
  // Stored at every "trap" break from VM.
  protected DebugAddress _exceptionCatchAddress;

  protected boolean _dontSortClasses;
  protected boolean _classesNeedSort;

  // set when the next run is to be skipped
  private boolean profilingEnabled;
  
  private Vector criticalModules = new Vector();
  private Hashtable cachedLookups = new Hashtable();
  
  private int pendingCount = 0;
  private boolean criticalMissing, criticalWarned;

  // module numbers with no debug info to go
  // with them.
  protected Hashtable _unknownModules = new Hashtable();

  protected ProfileCache _cache;    

  static class CacheTables {
    public void finalize() throws Throwable {
      ObjectCounter.remove(this);
      super.finalize();
    }

    CacheTables() {
      ObjectCounter.add(this);
    }

    Hashtable cacheDo = new Hashtable();
    Hashtable cacheTry = new Hashtable();
    Hashtable addresses2 = new Hashtable();
    Hashtable cacheFor = new Hashtable();
    Hashtable cacheA = new Hashtable();
    Hashtable byteCache = new Hashtable();
    Hashtable cacheNew = new Hashtable();
    Hashtable addresses = new Hashtable();
  }

  // Frame information
  protected class FrameInfo {
    protected int thread;
    protected DebugAddress address;
    protected net.rim.debug.info.types.DebugMethod method;
    protected int line;

    public void finalize() throws Throwable {
      ObjectCounter.remove(this);
      super.finalize();
    }

    FrameInfo(int thread, DebugAddress where) {
      ObjectCounter.add(this);
      this.thread = thread;
      this.address = where;
      this.method = getDebugMethod(address);

      if (method == null) {
        line = 0;
      } else {
        line = BaseDebugAPI.this.getLine(method, where.getIP());
        if (line == -1) {
          line = 0;
        }
      }
    }

    DebugAddress getAddress() { return address; }
    net.rim.debug.info.types.DebugMethod  getMethod() { return method; }
    int getLine() { return line; }
    int getThread() { return thread; }
  }

  // Special comparator used to sort LineEntries correctly...
  protected static class LineEntryComparator implements Comparator {
    public void finalize() throws Throwable {
      ObjectCounter.remove(this);
      super.finalize();
    }

    LineEntryComparator() {
      ObjectCounter.add(this);
    }

    public int compare(Object o1, Object o2) {
      return ((net.rim.debug.info.types.SourceLine)o1).getOffset() -
             ((net.rim.debug.info.types.SourceLine)o2).getOffset();
    }
  }

  // Holder for the icon
  public static class IconData {
    public ImageIcon icon;
    public byte[] data;
    public int size;
  }  

  // dumps everything on its own thread
  protected class DumperThread extends Thread {
    public void run() {
      try {
        dumpAll();
      } catch (Throwable t) {
        say("Dumper error:" + t.toString());
        t.printStackTrace();
      }
    }
  }

  // reads the notifications the target sends while the program runs
  protected class NotificationThread extends Thread implements Runnable {
    // counted while the thread is alive
    class RunningMarker {}

    private RunningMarker runningMarker = new RunningMarker();

    public void finalize() throws Throwable {
      ObjectCounter.remove(this);
      super.finalize();
    }

    NotificationThread() {
      ObjectCounter.add(this);
      // A daemon thread, so it does not keep the JVM alive.
      setDaemon(true);
    }

    public void run() {
      // init holds this monitor while starting the thread and then waits on it; run blocks here
      // until init's wait releases the monitor, so the notify below wakes init only once this
      // thread is about to wait for a run.
      synchronized (this) {
        try {
          ObjectCounter.add(runningMarker);
          notify();
          try {
            while (true) {
              // Woken by setNotifier once per run start; the notifier it installed tells what to
              // do.
              wait();
              // A null notifier after a wake-up is the shutdown signal from fini, and the thread
              // ends.
              if (_notifier == null) {
                return;
              }
              // The whole event conversation holds the API lock, so no other command can be sent
              // in the middle of it.
              synchronized (BaseDebugAPI.this) {
                readReplies:
                while (true) {
                  // byteReply blocks until the target reports; each pass of this loop handles one
                  // status byte.
                  _status = byteReply();
                  stopProgram: {
                    reportEvent: {
                      switch (_status) {
                      // Status 131. Skipped entirely when the host ignores all exceptions;
                      // otherwise the object and caught flag are read (with the catch address on
                      // 1.20 or later), and an uncaught exception, or any exception when the host
                      // breaks on all, is reported.
                      case 131: {
                        if (host.getIgnoreAllExceptions()) {
                          break;
                        }
                        _exceptionCatchAddress = null;
                        if (versionCheck(1, 20)) {
                          cmd(116);
                          _object = intReply();
                          _exceptionCaught = getByte() != 0;
                          if (_exceptionCaught) {
                            int cs = getInt();
                            int ip = getInt();
                            _exceptionCatchAddress = new DebugAddress(cs, ip);
                          }
                        } else {
                          cmd(43);
                          _object = intReply();
                          _exceptionCaught = getByte() != 0;
                        }
                        if (!_exceptionCaught || host.getBreakOnAnyException()) {
                          break reportEvent;
                        }
                        // The type cache is cleared before asking the object's type, since the
                        // object may be newly created.
                        clearObjectTypeCache();
                        net.rim.debug.info.types.ObjectType t = getObjectType(_object);
                        // A caught exception is reported only if the host asks to break on its
                        // class.
                        if (t instanceof net.rim.debug.info.types.DebugClass
                            && host.getBreakOnException(((net.rim.debug.info.types.DebugClass) t).getClassName())) {
                          break reportEvent;
                        }
                        break;
                      }
                      // Status 135: the new object is read and reported when the host breaks on
                      // every allocation or on this class.
                      case 135: {
                        cmd(44);
                        _object = intReply();
                        if (host.getBreakOnAnyNew()) {
                          break reportEvent;
                        }
                        clearObjectTypeCache();
                        Object type = getObjectType(_object);
                        if (!(type instanceof net.rim.debug.info.types.DebugClass)
                            || !host.getBreakOnNew(((net.rim.debug.info.types.DebugClass) type).getClassName())) {
                          break;
                        }
                        break reportEvent;
                      }
                      // Status 137 skips the host's ignore-all check and goes straight to
                      // stopping.
                      case 137:
                        break stopProgram;
                      // Status 141: debug messages are pulled one at a time until an empty one,
                      // then the target is resumed and the next status is read.
                      case 141:
                        // print the debug messages until an empty one arrives
                        while (true) {
                          cmd(64);
                          String str = stringReply();
                          if (str.length() == 0) {
                            cmd(6);
                            noReply();
                            continue readReplies;
                          }
                          host.printDebugMessage(str);
                        }
                      // Statuses 142 and 143 stop only when the host wants a break before or after
                      // collection; otherwise the target is resumed.
                      case 142:
                        if (host.getBreakBeforeGC()) {
                          break reportEvent;
                        }
                        cmd(6);
                        noReply();
                        continue;
                      case 143:
                        if (host.getBreakAfterGC()) {
                          break reportEvent;
                        }
                        cmd(6);
                        noReply();
                        continue;
                      // Reflection queries are answered from debug info and the target resumed,
                      // without any stop being reported.
                      case 151:
                      case 152:
                      case 153:
                      case 154:
                      case 155:
                      case 156:
                        doReflection();
                        cmd(6);
                        noReply();
                        continue;
                      // Field-watch statuses read the object and field number, then stop.
                      case 157:
                      case 158:
                        cmd(125);
                        _object = intReply();
                        _fieldNum = getInt();
                        break reportEvent;
                      // Any status not listed is reported as a stop.
                      default:
                        break reportEvent;
                      }
                      // the event is not wanted, let the target go on
                      if (!_breakLost) {
                        cmd(6);
                        noReply();
                        continue;
                      }
                    }
                    // The host may ignore every event; the target is then resumed.
                    if (host.getIgnoreAllDebugEvents()) {
                      cmd(6);
                      noReply();
                      continue;
                    }
                  }
                  // A stop rebuilds the cache from frame 0 before the host is asked whether to
                  // continue.
                  _frame = 0;
                  loadCache();
                  // The host can still decline the stop, for example for a conditional break; the
                  // target is then resumed and the loop goes on.
                  if (!host.continueFromBreak(_status)) {
                    // remove the temporary breakpoints
                    _lastTempBreak = _tempBreak;
                    // Temporary breakpoints are cleared on the target once the host accepts the
                    // stop, and the vector is kept in _lastTempBreak.
                    if (_tempBreak != null) {
                      for (int i = 0; i < _tempBreak.size(); i++) {
                        DebugAddress addr = (DebugAddress) _tempBreak.elementAt(i);
                        cmd(34, addr.getModule(), addr.getIP());
                        noReply();
                      }
                      _tempBreak = null;
                    }
                    break;
                  }
                  cmd(6);
                  noReply();
                }
              }
              // The notifier is cleared and the run count dropped before programStopped, so a new
              // run started from that callback installs its own notifier.
              synchronized (_longRunTimerSync) {
                DebugNotifier notifier = _notifier;
                _notifier = null;
                _running--;
                notifier.programStopped();
                afterProgramStopped();
              }
            }
          } catch (IDEError e) {
          } catch (Throwable e) {
            // Failures other than IDEError are logged before the thread ends; an IDEError ends it
            // quietly.
            host.logError(e);
            return;
          }
        } finally {
          // Runs however the thread ends, so the running marker is always removed.
          ObjectCounter.remove(runningMarker);
        }
        return;
      }
    }
  }

  /**
   * Result of getInterlacedSyncInfo: two flag words and four addresses, in the order the target
   * sent them.
   */
  public static class BreakpointInfo {
    public int flags2;
    public int flags;
    public DebugAddress addr1;
    public DebugAddress addr2;
    public DebugAddress addr3;
    public DebugAddress addr4;    
  }

  /**
   * Counts constant fields only, so index is the position among constant fields, not among all
   * fields; null past the last one.
   */
  protected net.rim.debug.info.types.ConstantField getConstantField(net.rim.debug.info.types.DebugClass ct, 
                                      int index) {
    int numFields = 0;
    for (int i1 = 0; i1 < ct.getFieldCount(); i1++) {
      net.rim.debug.info.types.DebugField f = ct.getField(i1);      
      if (f instanceof net.rim.debug.info.types.ConstantField) {
        if (numFields == index) {
          return (net.rim.debug.info.types.ConstantField)f;
        }
        numFields++;
      }
    }
    return null;
  }
      
  /**
   * Answers a reflection query from debug info. Request 105 gives the module, class index and an
   * index; the answer is a name (request 106) or a pair of ints (request 107), chosen by the
   * status that raised the query.
   */
  protected void doReflection() {   
    try {
      cmd(105);

      int module = intReply();
      int clsIndex = getInt();
      int index = getInt();
      // A fourth value is read only to keep the reply aligned.
      getInt(); // never used currentClassType
     
      // find the class first. if for this module the emitter didn't dump
      // out the class type, oops.
      net.rim.debug.info.types.DebugClass ct = getClassType(module, clsIndex);
      // Without debug info for the class the target still gets an answer: the placeholder name, or
      // zeros, or type 14 with a zero, depending on the status.
      if (ct == null) {
        switch(_status) {
        case 151:
        case 152:
        case 155: {
          // Send something reasonable.
          cmd(106,
              "No_debug_info_available__Possible_cause__duplicate_class_definitions");
          noReply();
          return;
        }
        case 153: {
          cmd(107, 0, 0);
          noReply();
          return;
        }
        case 154: {
          cmd(107, 0, 0);
          noReply();
          return;
        }
        case 156: {
          cmd(107, 14, 0);
          noReply();
          return;
        }
        }
        return;  // from if
      }

      switch(_status) {        
      case 151: {    

        // With the top bit set, the index selects a non-constant field by its stored index; clear,
        // it selects an instance field by its computed offset.
        if ((index & 0x80000000) != 0) {
          // fields
          index &= 0x7fffffff;
          for (int i1 = 0; i1 < ct.getFieldCount(); i1++) {
            net.rim.debug.info.types.DebugField f = ct.getField(i1);
            if (!(f instanceof net.rim.debug.info.types.ConstantField)) {
              if (f.getIndex() == index) {
                cmd(106, f.getName());
                noReply();
                break;
              }
            }
          }
        } else {
          for (int i1 = 0; i1 < ct.getInstanceFieldCount(); i1++) {
            net.rim.debug.info.types.DebugField f = ct.getInstanceField(i1);
            if (fieldOffset(f) == index) {
              cmd(106, f.getName());
              noReply();
              break;
            }
          }
        }
        break;        
      }
      case 152: {
        for (int i1 = 0; i1 < ct.getMethodCount(); i1++) {
          net.rim.debug.info.types.DebugMethod f = ct.getMethod(i1);
          if (f.getIndex() == index) {
            cmd(106, f.getName());
            noReply();
            break;
          }
        }
        break;
      }
      case 153: {
        int numFields = 0;
        for (int i1 = 0; i1 < ct.getFieldCount(); i1++) {
          net.rim.debug.info.types.DebugField f = ct.getField(i1);
          if (f instanceof net.rim.debug.info.types.ConstantField) {
            numFields++;
          }
        }
        // The reply is the number of constant fields, with a zero second value.
        cmd(107, numFields, 0);
        noReply();
        break;
      }
      case 154: {    
        net.rim.debug.info.types.ConstantField f = getConstantField(ct, index);        
        String s = f.getStringValue();
        if (s != null) {
          cmd(107, newString(s), 0);
        } else {
          // A non-string constant is sent as its low word then its high word.
          cmd(107, (int)f.getLongValue(), (int)(f.getLongValue() >> 32));
        }
        noReply();
        break; 
      }
      case 155: {
        net.rim.debug.info.types.ConstantField f = getConstantField(ct, index);        
        cmd(106, f.getName());
        noReply();
        break; 
      }
      case 156: {
        net.rim.debug.info.types.ConstantField f = getConstantField(ct, index);        
        // A String constant is answered with type 14; others send the field's own type code.
        if (f.getStringValue() != null) {
          cmd(107, 14, 0);
        } else {
          cmd(107, f.getType().getTypeCode(), 0);
        }
        noReply();
        break;
      }
      }

    } catch (IDEError idee) {
    }
  }
  
  protected void plantSourceBreaks() {
    // nothing by default, subclasses may plant source breaks here.
  }

  void loadAllModulesWithProgress() throws IDEError {
    // Loads debug info for every module, recording those without any, renames duplicated classes
    // across all loaded modules, then resolves them. Renaming must come first because resolve
    // registers classes under their names.
    int[] modules = getModules();
    net.rim.debug.info.types.DebugModule[] debugModules = new net.rim.debug.info.types.DebugModule[modules.length];

    for (int i = 0; i < modules.length; i++) {
      int module = modules[i];
      debugModules[i] = loadDebugModule(module);

      // if we couldnt get a debug module for this one, save the name
      // of it in _unknownModules.
      if (debugModules[i] == null) {
        // UnknownClass later shows these names for objects from such modules.
        _unknownModules.put(new Integer(module), getModuleName(module));
      }
    }

    resolveDuplicateClasses(debugModules, modules);

    // resolve the modules that have debug info.
    for (int i = 0; i < modules.length; i++) {
      if (debugModules[i] != null) {
        resolve(debugModules[i], modules[i]);
      }
    }
  }
  
  void printAllModuleTimes() {
    Enumeration e = cachedLookups.keys();

    while (e.hasMoreElements()) {
      // Prints each looked-up module's name with its time in hex, as 'name:time'.
      String name = e.nextElement().toString();       
      Integer time = (Integer)cachedLookups.get(name);
      host.printDebugMessage(
             Util.subst("%1:%2", name, Integer.toHexString(time.intValue()))+"\n");
    }
  }

  public void loadModules() throws IDEError {
    // clear all the transient flags
    _breakLost = false;
    _breakMoved = false;

    // go get the modules and load them. 
    _dontSortClasses = true;
    _classesNeedSort = false;
    criticalMissing = false;
    
    loadAllModulesWithProgress();

    // Only modules recorded since the last report are listed, because pendingCount advances past
    // them afterwards.
    if (criticalModules.size() > pendingCount) {
      for (int i = pendingCount; i < criticalModules.size(); i++) {
        String name = criticalModules.elementAt(i).toString();
        Integer time = (Integer)cachedLookups.get(name);

        if (time == null) {
          time = new Integer(0);
        }

        host.printDebugMessage(Util.subst(Resources.get("ErrorDebugInfoMissing"), name, Integer.toHexString(time.intValue()))+"\n");
      }

      // The summary warning is shown only when no core module is missing, some module was recorded
      // with a warning, and the host does not ignore debug-info events.
      if (!criticalMissing && criticalWarned && !host.getIgnoreAllDebugInfoEvents()) {
        if (host.getInRIMMode()) {
          host.errorDontTell("DebugDontTellAboutMissingDebugInfo", "ErrorSomeDebugInfoMissingRIMMode");
        } else {
          host.errorDontTell("DebugDontTellAboutMissingDebugInfo", "ErrorSomeDebugInfoMissing");
        }
      }

      pendingCount = criticalModules.size();
    }    
    _dontSortClasses = false;

    if (_classesNeedSort) {
      sortClasses(); 
    }    
    
    // Source breakpoints are planted only after every class is resolved and sorted, then lost or
    // moved breaks are reported.
    plantSourceBreaks();
    
    if (_breakLost) { 
      host.breakLost();
    } else if (_breakMoved) {
      host.breakMoved();
    }    
  }

  // used just to track the max of something.
  static class IntBox {
    public int maxLine;
  }

  /**
   * Uses the highest line number seen in each source file as that file's line count; files with no
   * lines are left out. Each entry is 'count,fileName', followed by 'total,total', e.g.
   * '120,A.java' and '120,total' for a single file.
   */
  public Vector calcLineCounts() { 
    Vector totals = new Vector();
    try {
      // maps each source file name to its highest line number.
      Hashtable fileCounts = new Hashtable();
    
      int[] modules = getModules();
     
      // walk across all modules.
      for (int i = modules.length-1; i >= 0; i--) {
        net.rim.debug.info.types.DebugModule dm = getDebugModule(modules[i]);
        if (dm != null) {
          for (int j1 = dm.getTypeCount()-1; j1 >= 0; j1--) {
            net.rim.debug.info.types.ObjectType type = dm.getType(j1);
            if (type != null && type instanceof net.rim.debug.info.types.DebugClass) {
              net.rim.debug.info.types.DebugClass cls = (net.rim.debug.info.types.DebugClass)type;
              String fileName = cls.getSourceFile();

              IntBox mi = (IntBox)fileCounts.get(fileName);
              if (mi == null) {
                mi = new IntBox();
                fileCounts.put(fileName, mi);
              }

              for (int k1 = cls.getMethodCount()-1; k1 >= 0; k1--) {
                net.rim.debug.info.types.DebugMethod method = cls.getMethod(k1);
              
                if (method != null) {            
                  for (int l = method.getLineCount()-1; l >= 0; l--) {
                    net.rim.debug.info.types.SourceLine line = method.getSourceLine(l);
                    if (line != null) {
                      int lineNum = line.getLineNumber();
                      if (lineNum > mi.maxLine) {
                        mi.maxLine = lineNum;
                      }
                    }
                  }
                }
              }        
            }
          }
        }
      }

      // accumulate the total count.
      Enumeration e = fileCounts.keys();
      int total = 0;      
      while (e.hasMoreElements()) {
        String fileName = e.nextElement().toString();
        IntBox mi = (IntBox)fileCounts.get(fileName);
        if (mi.maxLine == 0) {
          continue;
        }
        total += mi.maxLine;
        totals.addElement(mi.maxLine + "," + fileName);
      }
      totals.addElement(total + ",total");
    } catch (Throwable th) {
      // Any failure is printed and whatever was gathered is returned; if it fails before the end,
      // the total line is missing.
      th.printStackTrace();
    }
    return totals;
  }

  public int getFrame() {
    return _frame;
  }

  // this little class provides the ability to share 
  // in a wait call.
  private static class StopNotifier implements DebugNotifier {
    public void finalize() throws Throwable {
      ObjectCounter.remove(this);
      super.finalize();
    }

    StopNotifier() {
      ObjectCounter.add(this);
    }

    public void programStopped() {
      synchronized(this) {
        this.notify();
      }
    }

    public void programRanForAWhile() {
    }
  }

  // essentially the guts of steping over one bytecode
  void stepOneInstruction() throws IDEError {
    // Runs one bytecode step and blocks until the event thread reports the stop. The monitor is
    // taken before the step starts, so a stop reported before wait begins still wakes it.
    DebugNotifier stepOneNotifier = new StopNotifier();

    synchronized(stepOneNotifier) {
      stepIntoByteCode(stepOneNotifier);
      try {
        stepOneNotifier.wait();
      } catch (InterruptedException ie) {
      }
    }        
  }

  // moves the current debugging location to a new IP
  // provided it can be reached.
  public void setWhereAndSkipNextRun(DebugAddress where) 
       throws IDEError {
    // Only possible while paused, and always on the innermost frame.
    mustBePaused();
    setFrame(0);

    // if the current opcode enters a method, step over it first.
    if (currOpcodeIsEnter()) {
      // If the current opcode enters a method, one bytecode is stepped first so the call completes
      // before the ip moves.
      stepOneInstruction();      
    }

    // After the move, the next run request is answered as an immediate stop through
    // profilingEnabled.
    setWhere(where);
    
    // the next run is to be skipped.
    profilingEnabled = true;
  }
  
  // move to a different byte code. if you think of this in terms of
  // the machine, this sets the IP.
  // must be paused before this operation is possible
  synchronized void setWhere(DebugAddress where) throws IDEError {

    // check that we can change the execution       
    modificationAllowed();

    // and we cant change the method 
    net.rim.debug.info.types.DebugMethod method = getDebugMethod(where);
    // An address in another method is refused; only the ip within the current method can change.
    if (method != getWhereMethod()) {
      Util.throwError("ErrorCantSwitchMethods");
    }

    // perform the actual poke
    cmd(45, where.getIP());
    noReply();

    // the current frame, should always be 0. 
    _frame = 0;
    loadCache();
  }

  //------------------------------------------------------------
  // Level 1 functions read values from the target device.
  //------------------------------------------------------------  
  protected synchronized int getFrameModule() throws IDEError { 
    // The frame arrays exist only once the frame count is known, so getNumFrames runs first. 0 in
    // the array means not read yet.
    getNumFrames();
    if (_cache.frameModules[_frame] == 0) {
      cmd(15, _frame);
      _cache.frameModules[_frame] = intReply();
    }
    return _cache.frameModules[_frame];
  }

  protected synchronized int getFrameIP() throws IDEError {    
    getNumFrames();
    if (_cache.frameIPs[_frame] == 0) {
      cmd(16, _frame);
      _cache.frameIPs[_frame] = intReply();
    }
    return _cache.frameIPs[_frame];
  }

  protected synchronized int getCurrentThread() throws IDEError {    
    // lastLine holds the current thread; -1 means it has not been read.
    if (_cache.lastLine == -1) {
      cmd(10);
      _cache.lastLine = intReply();
    }
    return _cache.lastLine;
  }

  // Reads everything into a structure.
  public synchronized BreakpointInfo getInterlacedSyncInfo() 
    throws IDEError {
    // The reply sends the four ips before the four modules; they are paired by position.
    cmd(81);
    BreakpointInfo info = new BreakpointInfo();
    info.flags2 = intReply();
    info.flags = getInt();
    int ip1 = getInt();
    int ip2 = getInt();
    int ip3 = getInt();
    int ip4 = getInt();
    int mod1 = getInt();
    int mod2 = getInt();
    int mod3 = getInt();
    int mod4 = getInt();
    info.addr1 = new DebugAddress(mod1, ip1);
    info.addr2 = new DebugAddress(mod2, ip2);
    info.addr3 = new DebugAddress(mod3, ip3);
    info.addr4 = new DebugAddress(mod4, ip4);
    return info;
  }
  
  public synchronized boolean canDown() {
    // canDown is true above frame 0; canUp while a higher frame exists. A failed query means no
    // move up.
    return _frame > 0;
  }

  public synchronized boolean canUp() {
    try {
      return (_frame + 1) < getNumFrames();
    } catch (IDEError e) {
      return false;
    }
  }



  protected TransportWriter _out;
  protected InputReader     _in;
  protected Transport       _transport;
  protected DebugNotifier   _notifier;    // an external client object
  protected int             _running;
  protected EventThread     _notifyThread;

  protected static class TransportWriter {
    private Transport transport;

    public void finalize() throws Throwable {
      ObjectCounter.remove(this);
      super.finalize();
    }

    TransportWriter(Transport transport) {
      this.transport = transport;
      ObjectCounter.add(this);
    }

    void flush() throws IOException {
      transport.flush();
    }

    void writeByte(int i) throws IOException {
      transport.writeByte(i);
    }

    void writeInt(int i) throws IOException {
      writeShort(i >> 16);
      writeShort(i);
    }

    void writeLong(long l) throws IOException {
      writeInt((int)(l >> 32));
      writeInt((int)l);
    }

    void writeShort(int i) throws IOException {
      writeByte(i >> 8);
      writeByte(i);
    }
  }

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
  protected int _versionMajor;
  protected int _versionMinor;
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

  private int debugIndex;
        
  private boolean profilingEnabled;

  protected ProfileCache _cache;

 static class CacheTables {

    public void finalize() throws Throwable {
      ObjectCounter.remove(this);
      super.finalize();

    }

    CacheTables() {
      ObjectCounter.add(this);

    }
    Hashtable cacheDo = new Hashtable();
    Hashtable cacheTry = new Hashtable();
    Hashtable addresses2 = new Hashtable();
    Hashtable cacheFor = new Hashtable();
    Hashtable cacheA = new Hashtable();
    Hashtable byteCache = new Hashtable();
    Hashtable cacheNew = new Hashtable();
    Hashtable addresses = new Hashtable();
  }


  protected FrameInfo _where;
  protected FrameInfo _display;

  protected class FrameInfo {
    protected int thread;
    protected DebugAddress address;
    protected DebugMethod method;
    protected int line;

    public void finalize() throws Throwable {
      ObjectCounter.remove(this);
      super.finalize();
    }

    FrameInfo(int thread, DebugAddress where) {
      ObjectCounter.add(this);
      this.thread = thread;
      address = where;
      method = BaseDebugAPI.this.getDebugMethod(address);
      if (method == null) {
        line = 0;
      }
      else {
        line = BaseDebugAPI.this.getLine(method, where.getIP());
        if (line == -1) {
          // apparently no line markers in this area
          line = 0;
        }
      }
  }

  DebugAddress getAddress() {
    return address;
  }

  DebugMethod getMethod() {
    return method;
  }

  int getLine4() {
    return line;
  }

  int getThread2() {
    return thread;
  }
  }

  protected static class LineEntryComparator implements Comparator {
    public void finalize() throws Throwable {
      ObjectCounter.remove(this);
      super.finalize();
    }

    LineEntryComparator() {
      ObjectCounter.add(this);
    }

    public int compare(Object o1, Object o2) {

      return
        ((SourceLine)o1).getPosition() -        ((SourceLine)o2).getPosition();

    }
  }

  public static class IconData {
    public ImageIcon icon;
    public byte[] data;
    public int size;
  }

  protected class DumpThread extends Thread {
    public void run() {
      try {
        dumpAll();
      } catch (Throwable t) {
        say(new StringBuffer().append("Dumper error:").append(t.toString()).toString());
        t.printStackTrace();
      }
    }
  }

  public interface ByteSink {
    void write(byte[] data, int offset, int length) throws IOException;
    void flush() throws IOException;
  }

  /**
   * Returns -1 below the range, 1 at or above the frame count, and 0 after selecting. Selecting
   * rebuilds _where and _display for the frame and reads the opcode at its ip.
   */
  public synchronized int setFrame(int frame) throws IDEError {
    if (frame < 0) {
      return -1;
    } else if (frame >= getNumFrames()) {
      return 1;
    } else {
      _frame = frame;

      int module = getFrameModule();
      int ip = getFrameIP();
      int thread = getCurrentThread();
      _display = _where = new FrameInfo(thread,
                                        new DebugAddress(module, ip));
      _opcode = getOpcode(module, ip);

      return 0;
    }
  }

  int readOpcode(int module, int ip, byte[] hunk) throws IDEError {
    // An empty hunk returns 0 without reading the patch list that would follow it.
    if (hunk.length == 0) return 0;
    // The key puts the module in the high word and the ip below, as longKey does.
    Long key = new Long(((long)module << 32) + ip);

    // code bytes arrive as (byte, index) pairs, ended by a zero byte
    for (;;) {
      byte op = (byte)getByte();
      if (op == 0) break;
      int index = getInt();
      // Patches outside the hunk are read but not applied.
      if (index >= 0 && index < hunk.length) {
        hunk[index] = op;
      }
    }

    // The first byte after patching is the opcode at the ip; it is cached for getOpcode.
    Integer opcd = new Integer(hunk[0] & 0xFF);
    _cache.opcodes.put(key, opcd);

    return opcd;
  }

  int getOpcode(int module, int ip) throws IDEError {
    Long key = new Long(((long)module << 32) + ip);
    // On a miss one byte of code is fetched with request 37 and its patch list applied.
    Integer opcode = (Integer)_cache.opcodes.get(key);
    
    if (opcode == null) {
      cmd(37, module, ip, 1);
      opcode = readOpcode(module, ip, byteArrayReply());
    }
    
    return opcode.intValue();
  }

  /**
   * Moves only the displayed position; an address outside every known method is refused and
   * _display is left as it was.
   */
  public boolean setDisplayLocation(DebugAddress where) {

    DebugMethod method = getDebugMethod(where);

    if (method == null) {
      return false; 
    }
    else {
      _display = new FrameInfo(getThread(), where);

      return true;
    }

  }

  protected Thread getNotifyThread() {
    return _notifyThread;
  }

  /**
   * Counts a run start and wakes the event thread. fini passes null, which counts the same way and
   * wakes the thread so it can exit.
   */
  protected void setNotifier(DebugNotifier notifier) {
    synchronized (_longRunTimerSync) {
      _notifier = notifier;
      synchronized (_notifyThread) {
        _running++;
        _notifyThread.notify();
      }
      // The long-run timer restarts only for a real run.
      if (_notifier != null) {
        restartLongRunTimer();
      }
    }
  }

  public boolean isPaused() {
    // Paused means no run in progress and a status other than the initial 136.
    return _running == 0 && _status != 136;
  }

  public boolean isRunning() {
    return _running != 0;
  }

  boolean initialized() {
    return _notifyThread != null;
  }

  static char nibble(int i) {
    // Hex digit for 0..15; other values throw.
    return "0123456789ABCDEF".charAt(i);
  }

  protected void printArray(String note, byte[] array) {
  }

  /**
   * Repeats request 83 until access is granted or a password reply ends the loop. Login types 3
   * and 2 can grant access without a password; otherwise the user is prompted with the attempt
   * limit and the attempts left, the password is sent with request 82, a nonzero reply ends the
   * loop and 0 asks again.
   */
  protected void login() throws IDEError {
    for (int attempts = 10; ;) {
      cmd(83);
            
      int failureCount = intReply();      
      int loginType = getInt();

      switch (loginType) {
        case 3:
          attempts = getInt();
          if (getInt() == 0) {
            return;
          } else {
            // fall through to password entry
          }
          break;

        case 2:
          switch (getInt()) {
            case 0:
              return;
            case 2:
              cmd(142);
              attempts = intReply();
              break;
          }
          break;

        default:
          // Any other login type is refused.
          Util.throwError("ErrorLoginNotAllowed");
      }

      byte[] password = host.promptForPassword(attempts,
                                               attempts - failureCount);
      printArray("password", password);

      cmd(82, password);

      int i = intReply();
      if (i != 0) {
        break;
      }
    }
  }

  public int getHWID() {
    // Index read during init from 1.29 targets; 0 on older ones.
    return this.debugIndex;
  }

  /* Return true if the debugger version is both the same as or greater
   * than the version passed in.  
   */
  public boolean versionCheck(int major, int minor) {
    // Example: with target version 1.20, versionCheck(1, 8) and versionCheck(1, 20) are true and
    // versionCheck(1, 22) is false; a target major above the asked one always passes.
    if (_versionMajor == major) {
      return (_versionMinor >= minor);
    }
    else return (_versionMajor > major);
  }

  public void init() throws IDEError {

    // Order matters: the transport and streams come first, then the event thread is started and
    // init waits until it is listening, then login, then the version query whose answer gates
    // every later request.
    try {
      _transport.init(host);
      _out = new TransportWriter(_transport);
      _in = new InputReader(_transport);

      _notifyThread = new EventThread();
      synchronized (_notifyThread) {
        _notifyThread.start();
        _notifyThread.wait();
      }
    } catch (Throwable e) {
      host.comError(e);
    }

    // Login runs before any other request.
    login();

    cmd(1);
    
    _versionMajor = intReply();
    _versionMinor = getInt();

    // The third value is the target kind: 2 sets secure and, by falling through, device; 1 device
    // only; 3 release simulator; anything else leaves all flags clear.
    switch (getInt()) {
    case 2:
      _isSecureDevice = true;
    case 1:
      _isDevice = true;
      break;
    case 3:
      _isReleaseSimulator = true;
    default:
    }
  
    // Only major version 1 is accepted.
    if (_versionMajor != 1) {
      Util.throwError("ErrorVersionIncompatible");
    }

    getSimulatorSessionName();

    // Book keeping for hardware IDs.
    if (versionCheck(1, 29)) {
      cmd(138);
      debugIndex = intReply();
    }

    if (versionCheck(1, 36)) {
      cmd(144);
      noReply();
    }
  }

  public void notReleaseSimulator() throws IDEError {
    if (_isReleaseSimulator) {
      // no restriction is enforced here
    }
  }

  public void modificationAllowed() throws IDEError {
    // Refused on secure devices, and while stopped at status 137, 142 or 143.
    if (_isSecureDevice) {
      Util.throwError("ErrorCantModifySecure");
    } else if (_status == 142 | _status == 143
        | _status == 137) {
      Util.throwError("ErrorOperationNotAllowed");
    }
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

    // Each step swallows its own errors so the rest of the shutdown still runs.
    for (int i = 0; i < _streams.size(); i++) {
      try {
        ((InputStream)_streams.elementAt(i)).close();
      } catch (IOException ioe) {
        // shouldn't happen, probably
      }
    }
    // The debug modules opened by tryDebugFile are closed here.
    for (int i = 0; i < _openDebugModules.size(); i++) {
      ((DebugModule)_openDebugModules.elementAt(i)).close();
    }
    try {
      if (_transport != null) _transport.fini();
    } catch (Throwable _e) {
      // not much we can do in fini.
    }
        // The timer is stopped on the Swing thread, where it was created.
        SwingUtilities.invokeLater(new Runnable() {
          public void run() {
            try {
              synchronized (_longRunTimerSync) {
                _longRunTimer.stop();
              }
            } catch (Throwable e) {
              // best effort
            }
            try {
              synchronized (_longRunTimerSync) {
                _longRunTimer.removeActionListener(_longRunTimerListener);
              }
            } catch (Throwable e) {
              // best effort
            }
          }
        });
    // Wakes the event thread with a null notifier so it exits.
    if (_notifyThread != null) {
      setNotifier(null);
    }

        
    // Dropping the streams and the thread makes initialized() false and sends any later command to
    // host.comError.
    _transport = null;
    _cache = new ProfileCache();
    _display = null;
    _where = null;
    _out = null;
    _in = null;
    _notifyThread = null;
  }

  public byte[] getPassword() {
    return _transport.getPassword();
  }

  /**
   * Before the run request, each target option (break on exception, on allocation, on collection,
   * profile type, print strings) is sent only on the first run or when the host's wish changed;
   * then the request is sent and the event thread woken to watch for the stop.
   */
  protected synchronized void runCmd(DebugNotifier notifier, int req) throws IDEError {

    // A skip set by setWhereAndSkipNextRun reports an immediate stop to the notifier without
    // touching the target.
    if(profilingEnabled == true) {
      profilingEnabled = false;
      notifier.programStopped();
      return;
    }

    {
      boolean wantExceptions = host.getBreakOnException()
                               || host.getBreakOnAnyException();

      // suppress the expense of calling into a no-op if the value won't
      // change.
      if (_firstRun || wantExceptions != _catchExceptions) {
        cmd(68, wantExceptions ? 1 : 0);
        noReply();
        _catchExceptions = wantExceptions;
      }
    }

    {
      // suppress the expense of calling into a no-op if the value won't
      // change.
      boolean wantNew = host.getBreakOnNew()
                        || host.getBreakOnAnyNew();
      if (_firstRun || wantNew != _breakOnNew) {
        cmd(69, wantNew ? 1 : 0);
        noReply();
        _breakOnNew = wantNew;
      }
    }

    {
      // suppress the expense of calling into a no-op if the value won't
      // change.
      boolean wantGC = host.getBreakBeforeGC()
                       || host.getBreakAfterGC();
      if (_firstRun || wantGC != _breakOnGC) {
        cmd(84, wantGC ? 1 : 0);
        noReply();
        _breakOnGC = wantGC;
      }
    }
    
    {
      int wantProfileType;
      if(host.getProfileEnabled() == true) {
        wantProfileType = host.getProfileWhat();
      }
      else {
        // Type 9 is what is asked for when the host has profiling off.
        wantProfileType = 9; 
      }
      
      if (_firstRun || wantProfileType != _profileType) {
        boolean profileSettingSuccessful = setProfileType(wantProfileType);
        // On refusal the stored type is kept, so the next run tries again.
        if(profileSettingSuccessful == false) {
          host.error("ErrorProfileCantSample");
        }
        else {
          _profileType = wantProfileType;
        }
        
      }
    }

    {
      // suppress the expense of calling into a no-op if the value won't
      // change.
      boolean wantStrings = _supressPrintStrings ? false
                            : host.getDebugPrintStrings();
      if (_firstRun || wantStrings != _printStrings) {
        cmd(70, wantStrings ? 1 : 0);
        noReply();
        _printStrings = wantStrings;
      }
    }

    cmd(req);
    noReply();

    // The notifier is installed after the run request has been acknowledged, which is when the
    // event thread starts reading statuses.
    setNotifier(notifier);

    _firstRun = false;
  }

  public void go(DebugNotifier notifier) throws IDEError {
    // Request 2 runs the program.
    _runGeneration++;
    runCmd(notifier, 2);
  }

  public boolean enableBork() {
    return isPaused() && versionCheck(1, 47);
  }

  public void bork() throws IDEError {
    // Request 166, sent only on 1.47 or later.
    if (!versionCheck(1, 47)) {
      return;
    }
    cmd(166);

    noReply();
  }

  public Object getEntireArray(int ref) throws IDEError {
    // Reads a whole array in one reply on 1.50 or later. The element type byte selects the width,
    // and elements are read with escaping and the paired marker enabled; unknown types give null.
    if (!versionCheck(1, 50)) {
      return null;
    }
    
    cmd(169, ref);
    
    int eType = byteReply();
    Object retval;
    
    switch (eType) {
      case 1:
      case 2:
        retval = byteArray(getInt(), true, true);
        break;
      case 3:
        retval = charArray(getInt(), true, true);
        break;
      case 4:
        retval = shortArray(getInt(), true, true);
        break;
      case 5:
      case 7:
      case 8:
      case 11:
        retval = intArray(getInt(), true, true);
        break;
      case 6:
      case 12:
        retval = longArray(getInt(), true, true);
        break;
      default:
        retval = null;        
    }
    return retval;
  }

  protected void plantTempBreaks() throws IDEError {}

  public void continUe(DebugNotifier notifier) throws IDEError {
           
    // Temporary breaks are planted before resuming; request 6 continues.
    plantTempBreaks();

    _runGeneration++;
    runCmd(notifier, 6);
  }

  int recursiveObjectSize(int ref) throws IDEError {
    if (!versionCheck(1, 10))
      return 0;

    // Sizes are cached per reference for the cache's lifetime.
    Integer key = new Integer(ref);
    Integer size = (Integer)_cache.sizes.get(key);

    if ((size == null)) {
      // On 1.18 or later the first size query of a cache's lifetime is preceded by request 112.
      if (_cache.sizes.size() == 0 && versionCheck(1, 18)) {
        cmd(112);
        noReply();
      }

      cmd(103, ref);
      int ret = intReply();

      size = new Integer(ret);
      _cache.sizes.put(key, size);
    }

    return size == null ? 0 : size.intValue();
  }

  protected void getObjNumberMask() throws IDEError {
    // Read once; later calls return at once.
    if (_objNumberMask != 0) return;

    if (versionCheck(1, 11)) {
      cmd(104);
      _objNumberMask = intReply();
    } else {
      // magic number
      _objNumberMask = 0xFFFF;
    }
  }

  int refToObjNumber(int ref) throws IDEError {
    getObjNumberMask();
    return ref &        _objNumberMask;
  }

  // returns true if the two object references refer to the same object
  boolean sameRef(int refa, int refb) throws IDEError {
    getObjNumberMask();

    // Compares only the masked object numbers, so two references that differ only outside the mask
    // are the same object.
    return (refa & _objNumberMask) == (refb & _objNumberMask);
  }

  /**
   * Source-level step: repeats bytecode steps on its own thread until the position leaves the
   * starting line, then reports one stop to the caller's notifier.
   */
  protected class StepThread extends Thread implements Runnable {
    protected DebugNotifier notifier;
    protected int mode;
    protected DebugMethod method;
    protected int line;
    
    class CounterToken {}
    private CounterToken token = new CounterToken();

    public void finalize() throws Throwable {
      ObjectCounter.remove(this);
      super.finalize();
    }

    StepThread(DebugNotifier notifier, int mode) throws IDEError {
      ObjectCounter.add(this);
      setDaemon(true);
      // The constructor runs on the caller's thread; selecting frame 0 makes the starting method
      // and line the innermost frame's.
      setFrame(0);
      this.mode = mode;
      this.notifier = notifier;
      method = _where.getMethod();
      line = _where.getLine4();
      // Counted here, before start(), so isRunning is true as soon as the step is requested.
      _running++;
    }

    /**
     * Notifier for each bytecode step; it forwards at most one long-run report to the caller's
     * notifier.
     */
    class StepNotifier implements DebugNotifier {
      protected boolean ranLong;

      public void finalize() throws Throwable {
        ObjectCounter.remove(this);
        super.finalize();
      }
      StepNotifier() {
        ObjectCounter.add(this);
      }

      public void programStopped() {
        synchronized (this) {
          notify();
        }
      }

      public void programRanForAWhile() {
        synchronized (this) {
          if (ranLong) return;

          notifier.programRanForAWhile();
          ranLong = true;
          return;
        }
      }
    }

    public void run() {
      // The token is counted while the thread runs and removed in the finally.
      try      { ObjectCounter.add(token);
      long startTime=System.currentTimeMillis();
      StepNotifier stepThreadNotifier = new StepNotifier();
      for (;;) {

        // Once a second has passed the caller is told the step is taking long; StepNotifier passes
        // that on only once.
        if(System.currentTimeMillis() - startTime > 1000) {
          stepThreadNotifier.programRanForAWhile();
        }

        try {
          // The monitor is held before the step starts, so a stop reported before wait begins
          // still wakes it.
          synchronized (stepThreadNotifier) {
            switch (mode) {
              case StepThread.MODE_OVER:
                stepOverByteCode(stepThreadNotifier);
                break;
              case StepThread.MODE_INTO:
                stepIntoByteCode(stepThreadNotifier);
                break;
              case StepThread.MODE_OUT:
                stepOutByteCode(stepThreadNotifier);
                break;
            }
            try {
              stepThreadNotifier.wait();
            } catch (InterruptedException ie) {
              // don't expect this
              host.logError(ie);
            }
          }
        } catch (IDEError x) {
          // A failed step is reported to the host and ends the loop, which still reports a stop
          // below.
          host.error(x);
          break;
        }

        DebugMethod newMethod = getWhereMethod();
        int newLine = getWhereLine();

        // Positions with no method or no line keep stepping.
        if (newMethod == null || newLine == 0) {
          continue;
        }

        // Status 133 stops when the line or method changed, or always when stepping into. Status
        // 134 keeps going while still on the same line, or on pre-1.9 targets while about to enter
        // a method. Other statuses stop.
        switch (_status) {
          case 133:
            if (!(method == newMethod
                  && line == newLine)
                || mode == MODE_INTO) {
                  // stop
                  break;
                }
            continue;
          case 134:
            if (method == newMethod
                && line == newLine
                || (!versionCheck(1, 9) && currOpcodeIsEnter())) {
                  continue;
                }
            break;
        }

        // step till we get off this line.
        break;
      }

      // The run count drops and the caller is told, under the caller's notifier lock.
      synchronized (notifier) {
        _running--;
        notifier.programStopped();
      } } catch (Throwable th) {
        host.logError(th);
      }   finally {
        ObjectCounter.remove( token);
      }
    }


    static final int MODE_OVER = 0;
    static final int MODE_INTO = 1;
    static final int MODE_OUT = 2;
  }

  boolean currOpcodeIsEnter() {
    // True for the opcodes listed here, as read by setFrame; used before moving the ip and by the
    // pre-1.9 step-out rule.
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

  /**
   * Source steps run on a StepThread; the bytecode steps below send requests 3, 4 and 5 straight
   * through runCmd.
   */
  public void stepIntoSource(DebugNotifier notifier) throws IDEError {
    _runGeneration++;
    new StepThread(notifier, StepThread.MODE_INTO).start();
  }

  public void stepIntoByteCode(DebugNotifier notifier) throws IDEError {
    _runGeneration++;
    runCmd(notifier, 3);
  }

  public void stepOverSource(DebugNotifier notifier) throws IDEError {
    _runGeneration++;
    new StepThread(notifier, StepThread.MODE_OVER).start();
  }

  public void stepOverByteCode(DebugNotifier notifier) throws IDEError {
    _runGeneration++;
    runCmd(notifier, 4);
  }

  public void stepOutSource(DebugNotifier notifier) throws IDEError {
    _runGeneration++;
    new StepThread(notifier, StepThread.MODE_OUT).start();
  }

  public void stepOutByteCode(DebugNotifier notifier) throws IDEError {
    _runGeneration++;
    runCmd(notifier, 5);
  }

  int getRunGeneration() {
    return _runGeneration;
  }

  public String getObjectName() {
    String name;
    try {
      ObjectType t = getObjectType(_object);
      name = t.getName();
    } catch (IDEError e1) {
      // A type that cannot be read gives a fixed placeholder name.
      name = "Unknown Type";
    }
    return name;
  }

  public int getObject() {
    return _object;
  }

  DebugField getFieldWatched() throws IDEError {
    ObjectType t = getObjectType(_object);

    if (!(t instanceof DebugClass)) {
      return null;
    }

    DebugClass ct = (DebugClass)t;

    // Matches the watched field number against each field's computed offset, walking up
    // superclasses; null for non-class objects or no match.
    for ( ; ct != null; ct = getSuperClass(ct)) {
      for (int i = 0; i < ct.getFieldCount(); i++) {
        DebugField field = ct.getField(i);
        int fieldNum = fieldOffset(field);
        if (_fieldNum == fieldNum)
          return field;
      }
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
    // While a run is in progress 132 is reported, whatever the last status was.
    return _running != 0 ? 132
        : _status;
  }

  public int getThread() {
    // 0, null or -1 values below stand for "no position" when nothing is selected.
    return _where == null ? 0
        : _where.getThread2();
  }

  public DebugAddress getWhere() {
    return _where == null ? null
        : _where.getAddress();
  }

  public DebugMethod getWhereMethod() {
    return _where == null ? null
        : _where.getMethod();
  }

  public DebugClass getWhereClass() {
    if (_where == null) {
      return null;
    }
    if (_where.getMethod() == null) {
      return null;
    }
    else {
      return getClassType(_where.getMethod());
    }
  }

  public int getWhereLine() {
    return _where == null ? 0 : _where.getLine4();
  }

  public DebugAddress getDisplayWhere() {
    return _display == null ? null
        : _display.getAddress();
  }

  public DebugMethod getDisplayMethod() {
    return _display == null ? null : _display.getMethod(); 
  }
  
  public DebugClass getDisplayClass() {
    if (_display == null) {
      return null;
    }
    if (_display.getMethod() == null) {
      return null;
    }
    else {
      return getClassType(_display.getMethod());
    }
  }

  public int getDisplayLine() {
    // -1 when nothing is displayed, unlike getWhereLine, which gives 0.
    return _display == null ? -1 : _display.getLine4();
  }

  int readNumLocals(int numLocals) {
    // Creates an empty slot array for the current frame; values are fetched one by one by
    // getLocal.
    _cache.locals[_frame] = new Integer[numLocals];

    return numLocals;
  }

  public synchronized int getNumLocals() throws IDEError {
    Integer locals[] = _cache.locals[_frame];
    // On a miss request 17 gives the count and the slot array is made.
    if (locals == null) {
      cmd(17, _frame);
      return readNumLocals(intReply());
    } else {
      return locals.length;
    }
  }

  public synchronized int getLocal(int i) throws IDEError {
    // Indexes past the frame's locals return 0 without asking the target.
    if (i >= getNumLocals())
      return 0;

    Integer iv = _cache.locals[_frame][i];

    if (iv == null) {
      cmd(18, _frame, i);
      iv = new Integer(intReply());

      _cache.locals[_frame][i] = iv;
    }

    return iv.intValue();
  }

  synchronized long getLongLocal(int i) throws IDEError {
    // Slot i is the low word and i + 1 the high word: slots 0x00000001 and 0x00000002 give
    // 0x0000000200000001.
    return (long)getLocal(i) & 0xFFFFFFFFL | (long)getLocal(i + 1) << 32;
  }

  public synchronized void setLocal(DebugLocal local,
                                    DebugValue value) throws IDEError {
    setLocal(local.getIndex(), value);
  }



/**
 * Debugger API that caches as much of the VM information as possible and
 * provides high-level access to the debugger.
 */
    /**
     * The class FrameInfo caches the method and line number for a thread and
     * address.
     */
    protected class FrameInfo
    {
        /** The thread ID. */
        protected int thread;
        
        /** The DebugAddress. */
        protected DebugAddress address;
        
        /** The DebugMethod. */
        protected DebugMethod method;
        
        /** The line number. */
        protected int line;

        public void finalize() throws Throwable
        {
            ObjectCounter.remove(this);
            super.finalize();
        }

        /**
         * Creates a new FrameInfo for the given thread and address, looking up
         * the method and line number.
         *
         * @param thread_  The thread ID.
         * @param where  The DebugAddress.
         */
        FrameInfo( int thread_, DebugAddress where )
        {
            ObjectCounter.add(this);
            thread = thread_;
            address = where;
            method = getDebugMethod( address );

            if( method == null )
            {
                line = 0;
            }
            else
            {
                line = getLine( method, where.getIP() );
                if( line == -1 )
                {
                    line = 0;
                }
            }
        }

        /**
         * Returns the DebugAddress for this FrameInfo.
         *
         * @return The DebugAddress.
         */
        DebugAddress getAddress()
        {
            return address;
        }
        
        /**
         * Returns the method for this FrameInfo.
         *
         * @return The DebugMethod.
         */
        DebugMethod getMethod()
        {
            return method;
        }
        
        /**
         * Returns the line number for this FrameInfo.
         *
         * @return The line number.
         */
        int getLineNumber()
        {
            return line;
        }
        
        /**
         * Returns the thread ID for this FrameInfo.
         *
         * @return The thread ID.
         */
        int getThreadId()
        {
            return thread;
        }
    }

    /** The host, told of fatal errors. */
    private DebugAPIHost host;

    /** The current frame. */
    protected int _frame;

    /** The named process format. */
    protected String _namedProcess;

    /** The unnamed process format. */
    protected String _unnamedProcess;

    /** Maps process IDs to process names. */
    protected Hashtable _processNames = new Hashtable();
    
    /** The local cache for this API. */
    protected DebugCache _cache;

    /**
     * Represents the stream associated with a class file and the information
     * that goes with it.
     */
    static class ClassFileEntry
    {
        /** The stream. */
        public InputStream stream;
        
        /** The module. */
        public DebugModule module;

        /** The index. */
        public int index;
        
        /** The loaded flag. */
        public boolean loaded;

        public void finalize() throws Throwable
        {
            ObjectCounter.remove(this);
            super.finalize();
        }

        ClassFileEntry()
        {
            ObjectCounter.add(this);
        }
    }

    /**
     * Orders methods and method signatures by their signature ordinal.
     */
    protected static class MethodComparator implements Comparator
    {
        public void finalize() throws Throwable
        {
            ObjectCounter.remove(this);
            super.finalize();
        }

        MethodComparator()
        {
            ObjectCounter.add(this);
        }

        /**
         * {@inheritDoc}
         */
        public int compare( Object o1, Object o2 )
        {
            MethodSignature sig1;
            if( o1 instanceof DebugMethod )
            {
                sig1 = ( (DebugMethod) o1 ).getSignature();
            }
            else
            {
                sig1 = ( MethodSignature )o1;
            }
            MethodSignature sig2;
            if( o2 instanceof DebugMethod )
            {
                sig2 = ( (DebugMethod) o2 ).getSignature();
            }
            else
            {
                sig2 = ( MethodSignature )o2;
            }
            return sig1.getOrdinal() - sig2.getOrdinal();
        }

    }

    /**
     * Represents a callback that knows how to write to a stream and flush it.
     */
    public interface ByteSink
    {
        /**
         * Writes len bytes from the specified array starting at
         * offset off.
         *
         * @param buf The array to read from.
         * @param off The offset into the array.
         * @param len The number of bytes to write from the array.
         *
         * @throws IOException  If writing fails.
         */
        void write(byte[] buf, int off, int len) throws IOException;
        
        /**
         * Flushes the stream.
         *
         * @throws IOException  If flushing fails.
         */
        void flush() throws IOException;
    }

    /**
     * Sets the value of a local variable of a specified index in the current
     * frame, then reloads the cache.
     *
     * @param i The index.
     * @param v The value.
     *
     * @throws IDEError  If an error occurs running this command.
     */
    public synchronized void setLocal( int i, DebugValue v) throws IDEError
    {
        // Two-word values use request 21, others 20; the whole cache is reloaded afterwards.
        modificationAllowed();
        getNumLocals();
        if( v.isTwoWords() )
        {
            cmd( 21, _frame, i, v.getRawLong() );
            noReply();
        }
        else
        {
            cmd( 20, _frame, i, v.getRawInt() );
            noReply();
        }
        loadCache();
    }

    /**
     * Combines two ints into a long to be used as a key to the cache.
     *
     * @param module  A module (stored in the high word).
     * @param i  A second value (added to the low word).
     *
     * @return A long formed of module and i as part of key.
     */
    protected Long longKey( int module, int i )
    {
        // Example: longKey(2, 5) is 0x0000000200000005.
        return new Long( ( ( long )module << 32 ) + i );
    }

    /*
     * Static fields
     */

    /**
     * Returns the value of the specified static field; every static is cached.
     *
     * @param module  The module where the static resides.
     * @param i  The field reference.
     *
     * @return The integer data of that static.
     *
     * @throws IDEError
     */
    synchronized int getStatic( int module, int i ) throws IDEError
    {
        // Stored as Long so int and long statics share one table under one key.
        Long key = longKey( module, i );
        Long cached = ( Long )_cache.staticValues.get( key );
        if( cached == null )
        {
            cmd( 38, module, i );
            cached = new Long( intReply() );
            _cache.staticValues.put( key, cached );
        }
        return ( int )cached.longValue();
    }

    /**
     * Returns the value of the specified long static field.
     *
     * @param module  The module where the static resides.
     * @param i  The field reference.
     *
     * @return The long data of that static.
     *
     * @throws IDEError
     */
    synchronized long getLongStatic( int module, int i ) throws IDEError
    {
        Long key = longKey( module, i );
        Long cached = ( Long )_cache.staticValues.get( key );
        if( cached == null )
        {
            cmd( 39, module, i );
            cached = new Long( longReply() );
            _cache.staticValues.put( key, cached );
        }
        return ( long )cached.longValue();
    }

    /**
     * Sets the value of the specified static field.
     *
     * @param f  The debug field of the static.
     * @param v  The debug value to write.
     *
     * @throws IDEError
     */
    void setStatic( DebugField f, DebugValue v ) throws IDEError
    {
        setStatic( getClassType( f ).getModule(), f.getIndex(), v );
    }

    /**
     * Sets the value of the specified static field.
     *
     * @param module  The module where the static resides.
     * @param i  The field reference.
     * @param v  The debug value to write.
     *
     * @throws IDEError
     */
    synchronized void setStatic( int module, int i, DebugValue v ) throws IDEError
    {
        modificationAllowed();
        Long key = longKey( module, i );
        // The cached value is dropped before the write so the next read asks the target.
        _cache.staticValues.remove( key );
        if( v.isTwoWords() )
        {
            cmd( 41, module, i, v.getRawLong() );
            noReply();
        }
        else
        {
            cmd( 40, module, i, v.getRawInt() );
            noReply();
        }
    }

    /*
     * Object fields
     */

    /**
     * Sets the value of a field in the specified object.
     *
     * @param j  The object where the reference value is.
     * @param f  The debug field interface for the field to set.
     * @param v  The debug value interface to write.
     *
     * @throws IDEError
     */
    synchronized void setObjectField( int j, DebugField f, DebugValue v ) throws IDEError
    {
        // The field is located by its computed offset, which includes superclass sizes.
        setObjectField( j, fieldOffset( f ), v );
    }

    /**
     * Sets the value of a field in the specified object.
     *
     * @param j  The object where the reference value is.
     * @param offset  The offset of the field to set.
     * @param v  The debug value interface to write.
     *
     * @throws IDEError
     */
    synchronized void setObjectField( int j, int offset, DebugValue v ) throws IDEError
    {
        modificationAllowed();
        Long key = longKey( j, offset );
        // The cached field value is dropped before the write.
        _cache.fieldValues.remove( key );
        if( v.isTwoWords() )
        {
            cmd( 30, j, offset, v.getRawLong() );
            noReply();
        }
        else
        {
            cmd( 29, j, offset, v.getRawInt() );
            noReply();
        }
    }

    /*
     * Array element
     */
    /**
     * Sets the value of an array's element at the specified index to the
     * specified value.
     *
     * @param j  The object where the reference value is.
     * @param offset  The offset of the field to set.
     * @param v  The debug value interface to write.
     *
     * @throws IDEError
     */
    synchronized void setArrayElement( int j, int offset, DebugValue v ) throws IDEError
    {
        modificationAllowed();
        Long key = longKey( j, offset );
        _cache.arrayElements.remove( key );
        // Sent as a long with request 32, whatever the element width.
        cmd( 32, j, offset, v.getRawLong() );
        noReply();
    }

    /*
     * Current activation frame (local)
     */

    /**
     * Sets the local at the given frame relative index to the value v, then
     * reloads the cache.
     *
     * @param i  The frame relative index.
     * @param v  The local value.
     *
     * @throws IDEError  If it incurs a VM API error.
     */
    public synchronized void setLocal( int i, int v ) throws IDEError
    {
        modificationAllowed();
        getNumLocals();
        cmd( 20, _frame, i, v );
        noReply();
        loadCache();
    }

    /**
     * Sets the value of the long local variable located by the index in the
     * current frame.
     *
     * @param i  Local number.
     * @param v  New value.
     *
     * @throws IDEError  If any problem occurs.
     */
    synchronized void setLongLocal( int i, long v ) throws IDEError
    {
        modificationAllowed();
        getNumLocals();
        cmd( 21, _frame, i, v );
        noReply();
        loadCache();
    }

    /*
     * Current activation frame (operand stack)
     */

    /**
     * Returns the number of items in the current stack.
     *
     * @return The number of items in the current stack.
     *
     * @throws IDEError  If an error occurs running this command.
     */
    public synchronized int getNumStack() throws IDEError
    {
        // The slot array for the frame's operand stack is made on first use; getStack fills it on
        // demand.
        Integer[] cached = ( Integer[] )_cache.stackFrames[ _frame ];
        if( cached == null )
        {
            cmd( 22, _frame );
            cached = new Integer[ intReply() ];
            _cache.stackFrames[ _frame ] = cached;
        }
        return cached.length;
    }

    /**
     * @param i  Frame relative stack number.
     *
     * @return The stack value at the given frame relative index.
     *
     * @throws IDEError  If an error occurs running this command.
     */
    public synchronized int getStack( int i ) throws IDEError
    {
        // force reload if needed
        getNumStack();
        // getNumStack ran first, so the frame's slot array exists.
        Integer cached = _cache.stackFrames[ _frame ][i];
        if( cached == null )
        {
            cmd( 23, _frame, i );
            cached = new Integer( intReply() );
            _cache.stackFrames[ _frame ][ i ] = cached;
        }
        return cached.intValue();
    }

    /**
     * Sets the data associated with the given frame relative index and assigns
     * it the value of v.
     *
     * @param i  The frame relative index.
     * @param v  The local value.
     *
     * @throws IDEError  If an error occurs running this command.
     */
    public synchronized void setStack( int i, int v ) throws IDEError
    {
        modificationAllowed();
        getNumStack();
        cmd( 24, _frame, i, v );
        noReply();
        // The cache is updated in place instead of being reloaded.
        _cache.stackFrames[ _frame ][ i ] = new Integer( v );
    }

    /**
     * Sets a break point in this module/offset.
     *
     * @param a  The address.
     *
     * @throws IDEError  If an error occurs running this command.
     */
    protected synchronized void rawSetBreak( DebugAddress a ) throws IDEError
    {
        cmd( 33, a.getModule(), a.getIP() );
        noReply();
    }

    /**
     * Clears a break point set at this module/offset.
     *
     * @param a  The address.
     *
     * @throws IDEError  If an error occurs running this command.
     */
    protected synchronized void rawClearBreak( DebugAddress a ) throws IDEError
    {
        cmd( 34, a.getModule(), a.getIP() );
        noReply();
    }

    /**
     * Enables or disables field watches as specified.
     *
     * @param f The field.
     * @param access True to enable access, false to disable.
     * @param modify True to enable modification, false to disable.
     *
     * @throws IDEError If an error occurs running this command.
     */
    synchronized void fieldWatch( DebugField f, boolean access, boolean modify ) throws IDEError
    {
        // Field watches need 1.22; older targets ignore the call.
        if( !versionCheck( 1, 22 ) ) 
        {
            return;
        }
        DebugClass ct = getClassType( f );
        int fieldNum = fieldOffset( f );
        // Access and modify flags are sent as 1 or 0 with the class's module, class index and the
        // field's offset.
        cmd( 124, access ? 1 : 0, modify ? 1 : 0, ct.getModule(), ct.getClassIndex(), fieldNum );
        noReply();
    }

    /**
     * Sets a break point on this object reference/offset/length.
     *
     * @param ref  The object reference.
     * @param off  The offset.
     * @param len  The length.
     *
     * @throws IDEError  If any error occurs.
     */
    protected synchronized void rawSetBreak( int ref, int off, int len ) throws IDEError
    {
        cmd( 35, ref, off, len );
        noReply();
    }

    /**
     * Clears a break point set on this object reference/offset.
     *
     * @param ref  The object reference.
     * @param off  The offset.
     *
     * @throws IDEError  If any error occurs.
     */
    protected synchronized void rawClearBreak( int ref, int off ) throws IDEError
    {
        cmd( 36, ref, off );
        noReply();
    }

    protected long[] longArrayReply() throws IDEError
    {
        return longArrayReply( false );
    }

    /**
     * Arrays arrive as a count in a fresh reply, then the values.
     */
    protected long[] longArrayReply( boolean escaped ) throws IDEError
    {
        return longArray(intReply(), escaped );
    }

    protected long[] longArray(int n, boolean escaped) throws IDEError {
        return longArray(n, escaped, false);
    }
    
    /**
     * With escaped set, a value equal to MAX_VALUE means the real value comes in a new reply after
     * another turnaround. With special2 set, MAX_VALUE - 1 marks a pair: another value follows,
     * and the element becomes MAX_VALUE if that value is 0, else MAX_VALUE - 1.
     */
    protected long[] longArray(int n, boolean escaped, boolean special2) throws IDEError
    {
        try
        {
            long[] la = new long[n];

            for(int i=0; i < n; ++i)
            {
                long value = getLong();
                if (value == Long.MAX_VALUE && escaped) {
                    value = longReply();
                }
                la[i] = value;

                if (special2 && value == Long.MAX_VALUE-1) {
                    value = getLong();
                    if (value == Long.MAX_VALUE && escaped) {
                        value = longReply();
                    }
                    if (value == 0) {
                        la[i] = Long.MAX_VALUE;
                    } else {
                        la[i] = Long.MAX_VALUE-1;
                    }
                }
            }
            return la;
        }
        catch ( OutOfMemoryError oome )
        {
            // On allocation failure the host is told and null is returned if that call returns.
            System.gc();
            host.fatal( new Exception( "Out of memory Tried to allocate array of " + n  ));
            return null;
        }
    }
    
    protected int[] intArrayReply() throws IDEError
    {
        return intArrayReply( false );
    }

    protected int[] intArrayReply( boolean escaped ) throws IDEError
    {
        return intArray( intReply(), escaped );
    }

    protected int[] intArray(int n, boolean escaped) throws IDEError {
        return intArray(n, escaped, false);
    }

    /**
     * Same scheme as the long version with int bounds.
     */
    protected int[] intArray(int n, boolean escaped, boolean special2) throws IDEError
    {
        try
        {
            int[] ia = new int[n];

            for ( int i = 0; i < n; ++i )
            {
                int value = getInt();
                if (value == Integer.MAX_VALUE && escaped) {
                    value = intReply();
                }
                ia[i] = value;

                if (special2 && value == Integer.MAX_VALUE-1) {
                    value = getInt();
                    if (value == Integer.MAX_VALUE && escaped) {
                        value = intReply();
                    }
                    if (value == 0) {
                        ia[i] = Integer.MAX_VALUE;
                    } else {
                        ia[i] = Integer.MAX_VALUE-1;
                    }
                }
            }
            return ia;
        }
        catch ( OutOfMemoryError oome )
        {
            System.gc();
            host.fatal( new Exception( "Out of memory Tried to allocate array of " + n  ));
            
            return null;
        }
    }

    protected char[] charArrayReply() throws IDEError
    {
        return charArrayReply( false );
    }

    protected char[] charArrayReply( boolean escaped ) throws IDEError
    {
        return charArray( intReply(), escaped );
    }

    protected char[] charArray(int n, boolean escaped) throws IDEError {
        return charArray(n, escaped, false);
    }
    
    /**
     * Same scheme with char bounds: 0xFFFF escapes and 0xFFFE marks a pair.
     */
    protected char[] charArray(int n, boolean escaped, boolean special2) throws IDEError
    {
        try
        {
            char[] ca = new char[n];

            for ( int i = 0; i < n; ++i )
            {
                int value = getChar();
                if (value == Character.MAX_VALUE && escaped) {
                    value = charReply();
                }
                ca[i] = (char)value;

                if (special2 && value == Character.MAX_VALUE-1) {
                    value = getChar();
                    if (value == Character.MAX_VALUE && escaped) {
                        value = charReply();
                    }
                    if (value == 0) {
                        ca[i] = Character.MAX_VALUE;
                    } else {
                        ca[i] = Character.MAX_VALUE-1;
                    }
                }
            }
            return ca;
        }
        catch ( OutOfMemoryError oome )
        {
            System.gc();
            host.fatal( new Exception( "Out of memory Tried to allocate array of " + n  ));

            return null;
        }
    }
    
    protected short[] shortArrayReply() throws IDEError
    {
        return shortArrayReply( false );
    }

    protected short[] shortArrayReply( boolean escaped ) throws IDEError
    {
        return shortArray( intReply(), escaped );
    }

    protected short[] shortArray(int n, boolean escaped) throws IDEError {
        return shortArray(n, escaped, false);
    }
    
    /**
     * Same scheme with short bounds, read signed.
     */
    protected short[] shortArray(int n, boolean escaped, boolean special2) throws IDEError
    {
        try
        {
            short[] sa = new short[n];
    
            for ( int i = 0; i < n; ++i )
            {
                int value = getShort();
                if (value == Short.MAX_VALUE && escaped) {
                    value = shortReply();
                }
                sa[i] = (short)value;
                
                if (special2 && value == Short.MAX_VALUE-1) {
                    value = getShort();
                    if (value == Short.MAX_VALUE && escaped) {
                        value = shortReply();
                    }
                    if (value == 0) {
                        sa[i] = Short.MAX_VALUE;
                    } else {
                        sa[i] = Short.MAX_VALUE-1;
                    }
                }
            }
            
            return sa;
        }
        catch ( OutOfMemoryError oome )
        {
            System.gc();
            host.fatal( new Exception( "Out of memory Tried to allocate array of " + n  ));

            return null;
        }
    }
    
    protected byte[] byteArrayReply() throws IDEError
    {
        return byteArrayReply( false );
    }

    protected byte[] byteArrayReply( boolean escaped ) throws IDEError
    {
        return byteArray( intReply(), escaped );
    }

    protected byte[] byteArray(int n, boolean escaped) throws IDEError {
        return byteArray(n, escaped, false);
    }
    
    /**
     * Byte version of the scheme: 255 escapes and 254 marks a pair, and the stored byte becomes -1
     * or -2, which are 255 and 254 read as unsigned.
     */
    protected byte[] byteArray(int n, boolean escaped, boolean special2) throws IDEError
    {
        byte[] ba = new byte[n];

        for ( int i = 0; i < n; ++i )
        {
            int value = getByte();
            if (value == 255 && escaped) {
                value = byteReply();
            }
            ba[i] = (byte)value;
            
            if (special2 && value == 254) {
                value = getByte();
                if (value == 255 && escaped) {
                    value = byteReply();
                }
                if (value == 0) {
                    ba[i] = -1;
                } else {
                    ba[i] = -2;
                }
            }
        }
        
        return ba;
    }
    
    protected byte[] getByteArray() throws IDEError
    {
        return getByteArray( false );
    }

    /**
     * Reads the count with getInt, so it continues a reply already opened, unlike byteArrayReply.
     */
    protected byte[] getByteArray( boolean escaped ) throws IDEError
    {
        return byteArray( getInt(), escaped );
    }

    protected String unnamedProcessName( int n )
    {
        // Processes 0 and 1 get the named template with the root name; others the unnamed template
        // with the number.
        if ( n == 0 || n == 1 )
        {
            return Util.subst( _namedProcess, Resources.get( "ProcessRoot" ), Integer.toString( n ) );
        }

        return Util.subst( _unnamedProcess, Integer.toString( n ) );
    }

    /**
     * Returns information from the native profiler, if any.  This is a version
     * 1.41 operation only; if not supported, an array of length 0 is returned.
     * This data is never cached.
     *
     * @return The last data from the native profiler.
     */
    public synchronized byte[] getNativeProfileInfo() throws IDEError
    {
        if ( !versionCheck( 1, 41 ) )
        {
            return new byte[0];
        }
        cmd( 159 );
        return byteArrayReply( true );
    }

    /**
     * Retrieve the processes, their names and their objects.
     */
    protected void getProcessInfo() throws IDEError
    {
        // Fills ids, names and process objects once per cache; 1.40 or later use the escaped array
        // requests.
        if ( _cache.processIds == null )
        {
            if ( versionCheck( 1, 40 ) )
            {
                cmd( 148 );
                _cache.processIds = intArrayReply( true );
            }
            else
            {
                cmd( 7 );
                _cache.processIds = intArrayReply( false );
            }

            for ( int i = 0; i < _cache.processIds.length; ++i )
            {
                String pName = "";
                if ( versionCheck( 1, 2 ) )
                {
                    // Names are asked for by position i in the id list, not by process id.
                    cmd( 86, i );
                    pName = stringReply();
                }
                // An empty name falls back to the unnamed template; otherwise the name and id fill
                // the named template.
                if ( pName.length() == 0 )
                {
                    pName = unnamedProcessName( _cache.processIds[ i ] );
                }
                else
                {
                    pName = Util.subst( _namedProcess, pName, Integer.toString( _cache.processIds[ i ] ) );
                }
               _processNames.put( new Integer( _cache.processIds[ i ] ), pName );
            }
        }
        if ( _cache.processObjects == null )
        {
            if ( versionCheck( 1, 40 ) )
            {
                cmd( 149 );
                _cache.processObjects = intArrayReply( true );
            }
            else
            {
                cmd( 67 );
                _cache.processObjects = intArrayReply( false );
            }
        }
    }

    /**
     * Retrieve the processes' IDs.
     *
     * @return The processes' IDs.
     */
    public synchronized int[] getProcesses() throws IDEError
    {
        getProcessInfo();
        // A copy, so callers cannot change the cached ids.
        int[] rc = new int[_cache.processIds.length];
        System.arraycopy( _cache.processIds, 0, rc, 0, rc.length );
        return rc;
    }

    /**
     * Finds the index of the given process.
     *
     * @param process The process ID.
     *
     * @return the index into the process ID array if found, -1 if not.
     *
     * @throws IDEError
     */
    protected synchronized int getProcessIndex( int process ) throws IDEError
    {
        getProcessInfo();
        // Linear search; -1 when the id is not listed.
        for ( int i = 0; i < _cache.processIds.length; ++i )
        {
            if ( _cache.processIds[ i ] == process )
            {
                return i;
            }
        }

        return -1;
    }

    /**
     * @param process The process ID.
     *
     * @return True if the process is valid.
     *
     * @throws IDEError
     */
    synchronized boolean getProcessValid( int process ) throws IDEError
    {
        return ( getProcessIndex( process ) != -1 );
    }

    /**
     * Finds the process whose object is the given reference.
     *
     * @param ref  An object reference to look up.
     *
     * @return the process id of that object,
     *         or -1 if the object is not found.
     *
     * @throws IDEError  If retrieving process information fails.
     */
    synchronized int getProcessId( int ref ) throws IDEError
    {
        getProcessInfo();
        // The object and id arrays are parallel: position i in one matches position i in the
        // other.
        for ( int i = 0; i < _cache.processObjects.length; ++i )
        {
            if ( _cache.processObjects[ i ] == ref )
            {
                return _cache.processIds[ i ];
            }
        }

        return -1;
    }

    /**
     * @param process  The process ID.
     *
     * @return The process' name.
     *
     * @throws IDEError
     */
    public synchronized String getProcessName( int process ) throws IDEError
    {
        getProcessInfo();
        String name = ( String )_processNames.get( new Integer( process ) );
        if ( name != null )
        {
            return name;
        }

        return unnamedProcessName( process );
    }

    /**
     * @param process  The process ID.
     *
     * @return The size of the heap in this process.
     *
     * @throws IDEError
     */
    public synchronized int getProcessHeapSize( int process ) throws IDEError
    {
        // Heap sizes are read once per cache; an unknown process gives 0.
        if ( _cache.processHeapSizes == null )
        {
            if ( versionCheck( 1, 40 ) )
            {
                cmd( 152 );
                _cache.processHeapSizes = intArrayReply( true );
            }
            else
            {
                cmd( 65 );
                _cache.processHeapSizes = intArrayReply( false );
            }
        }
        int i = getProcessIndex( process );
        if ( i == -1 )
        {
            return 0;
        }
        return _cache.processHeapSizes[ i ];
    }

    // Loads the total and recent CPU of all processes; false if not supported
    boolean getProcessCPU() throws IDEError
    {
        if ( !versionCheck( 1, 25 ) )
        {
            return false;
        }
        if ( !versionCheck( 1, 25 ) )
        {
            return false;
        }
        if ( _cache.processTotalCpu == null )
        {
            if ( versionCheck( 1, 40 ) )
            {
                cmd( 150 );
                _cache.processTotalCpu = longArrayReply( true );
            }
            else
            {
                cmd( 134 );
                _cache.processTotalCpu = longArrayReply( false );
            }
        }
        if ( _cache.processRecentCpu == null )
        {
            if ( versionCheck( 1, 40 ) )
            {
                cmd( 151 );
                _cache.processRecentCpu = longArrayReply( true );
            }
            else
            {
                cmd( 135 );
                _cache.processRecentCpu = longArrayReply( false );
            }
        }
        return true;
    }

    /**
     * @param process  The process ID.
     *
     * @return The total amount of recent CPU being used in this process.
     *
     * @throws IDEError
     */
    public synchronized long getProcessRecentCPU( int process ) throws IDEError
    {
        if ( !getProcessCPU() )
        {
            return 0;
        }
        int i = getProcessIndex( process );
        if ( i == -1 )
        {
            return 0;
        }
        return _cache.processRecentCpu[ i ];
    }

    /**
     * @param process  The process ID.
     *
     * @return The total amount of CPU being used in this process.
     *
     * @throws IDEError
     */
    public synchronized long getProcessTotalCPU( int process ) throws IDEError
    {
        if ( !getProcessCPU() )
        {
            return 0;
        }
        int i = getProcessIndex( process );
        if ( i == -1 )
        {
            return 0;
        }
        return _cache.processTotalCpu[ i ];
    }

    /**
     * @return The total amount of CPU being used in all processes.
     *
     * @throws IDEError
     */
    public synchronized long getTotalCPU() throws IDEError
    {
        if ( !getProcessCPU() )
        {
            return 0;
        }
        // The overall value is taken from the last element of the array.
        return _cache.processTotalCpu[ _cache.processTotalCpu.length - 1 ];
    }

    /**
     * @return The total amount of recent CPU being used in all processes.
     *
     * @throws IDEError
     */
    public synchronized long getRecentCPU() throws IDEError
    {
        if ( !getProcessCPU() )
        {
            return 0;
        }
        return _cache.processRecentCpu[ _cache.processRecentCpu.length - 1 ];
    }
    
    /**
     * Returns the object associated with a process.
     *
     * @param process  The process id.
     *
     * @return The process object, or 0 if the process is not found.
     *
     * @throws IDEError
     */
    public synchronized int getProcessObject( int process ) throws IDEError
    {
        getProcessInfo();
        int i = getProcessIndex( process );
        if ( i == -1 )
        {
            return 0;
        }
        return _cache.processObjects[ i ];
    }

    synchronized int getProcessHeapHighWater( int process ) throws IDEError
    {
        // Requires 1.42; older targets give 0 without caching.
        if ( _cache.processHeapHighWater == null )
        {
            if ( !versionCheck( 1, 42 ) )
            {
                return 0;
            }
            cmd( 160 );
            _cache.processHeapHighWater = intArrayReply( true );
        }
        int i = getProcessIndex( process );
        if ( i == -1 )
        {
            return 0;
        }
        return _cache.processHeapHighWater[ i ];
    }

    synchronized long getProcessTotalAllocations( int process ) throws IDEError
    {
        if ( _cache.processTotalAllocations == null )
        {
            if ( !versionCheck( 1, 43 ) )
            {
                return 0;
            }
            cmd( 161 );
            _cache.processTotalAllocations = longArrayReply( true );
        }
        int i = getProcessIndex( process );
        if ( i == -1 )
        {
            return 0;
        }
        return _cache.processTotalAllocations[ i ];
    }

    /**
     * Determines which process a given thread belongs to.
     *
     * @param thread  The thread ID.
     *
     * @return The process ID, or 0 if not found.
     *
     * @throws IDEError
     */
    synchronized int getProcess( int thread ) throws IDEError
    {
        getThreads(); // force cache load
        // The thread arrays are parallel, so position i gives the process of thread i; an unknown
        // thread gives 0.
        int[] threads = _cache.threadIds;
        for ( int i = 0; i < threads.length; ++i )
        {
            if ( threads[ i ] == thread )
            {
                return _cache.threadProcesses[ i ];
            }
        }

        return 0;
    }

    /**
     * Retrieves the threads.
     *
     * @return The thread IDs.
     *
     * @throws IDEError
     */
    synchronized int[] getThreads() throws IDEError
    {
        // Loads all thread data once per cache: ids, then per thread its state and wait object,
        // process and CPU times; afterwards threads on a cycle of waits are marked deadlocked.
        if ( _cache.threadIds == null )
        {
            int[] l;
            if ( versionCheck( 1, 40 ) )
            {
                cmd( 154 );
                l = intArrayReply( true );
            }
            else
            {
                cmd( 8 );
                l = intArrayReply( false );
            }
            _cache.threadIds = l;
            _cache.threadStates = new int[l.length];
            _cache.threadTotalCpu = new long[l.length];
            _cache.threadRecentCpu = new long[l.length];
            _cache.threadWaitObjects = new int[l.length];
            int[] threadDependsOn = new int[l.length];
            _cache.threadDeadlocked = new boolean[l.length];
            _cache.threadProcesses = new int[l.length];
            for ( int i = 0; i < l.length; ++i )
            {
                // get thread status
                cmd( 14, l[ i ] );
                _cache.threadStates[i] = byteReply();
                int statusInfo = getInt();
                _cache.threadWaitObjects[i] = statusInfo;
                threadDependsOn[i] = -1;
                
                // A thread waiting on an object depends on that object's owner, found by id among
                // the listed threads; an owner not in the list leaves -1.
                if ( statusInfo != 0 )
                {
                    int ownerThread = getObjectOwner( statusInfo );
                    if ( ownerThread != 0 )
                    {
                        for ( int j = 0; j < l.length; ++j )
                        {
                            if ( l[ j ] == ownerThread )
                            {
                                threadDependsOn[ i ] = j;
                                break;
                            }
                        }
                    }
                }
                
                // get thread process
                cmd( 13, l[ i ] );
                _cache.threadProcesses[i] = intReply();
                
                // CPU times need 1.25; older targets get 0.
                if ( versionCheck( 1, 25 ) )
                {
                    cmd( 133, l[ i ] );
                    _cache.threadRecentCpu[i] = longReply();
                }
                else
                {
                    _cache.threadRecentCpu[i] = 0;
                }
                
                if ( versionCheck( 1, 25 ) )
                {
                    cmd( 132, l[ i ] );
                    _cache.threadTotalCpu[i] = longReply();
                }
                else
                {
                    _cache.threadTotalCpu[i] = 0;
                }
            }
            int maxCount = l.length * 2 + 1; // bounds the walk along a circular chain
 
            // a thread reached more than once along a dependency chain lies on a cycle
            for ( int i = 0; i < l.length; i++ )
            {
                // From each thread the chain of owners is followed and every visit counted; a
                // thread visited more than once lies on a cycle. Example: A waits on B and B on A;
                // from A the visits are A, B, A, B, so both are marked, while a thread C waiting
                // on A is visited once and is not.
                final int[] reachCount = new int[l.length];
                
                int count = 0;
                reachCount[i] ++; 
                
                for ( int nextDepends = threadDependsOn[i]; nextDepends != -1; nextDepends = threadDependsOn[nextDepends] )
                {
                    reachCount[nextDepends] ++;
                    
                    // stop following a circular chain
                    if ( count++ > maxCount )
                    {
                        // The walk stops after 2n + 1 steps, enough to go round any cycle twice.
                        break;
                    }
                }
                
                for ( int j = 0; j < l.length; j++ )
                {
                    if ( reachCount[j] > 1 )
                    {
                        _cache.threadDeadlocked[j] = true;
                    }
                }
            }
        }
        int[] rc = new int[_cache.threadIds.length];
        System.arraycopy( _cache.threadIds, 0, rc, 0, rc.length );
        return rc;
    }

    /**
     * Get all objects that are locked.
     *
     * @return An array of locked object IDs.
     *
     * @throws IDEError
     */
    synchronized int[] getLocks() throws IDEError
    {
        return getLocks( 0 );
    }

    /**
     * Get the objects that are locked for the given thread, or for all threads
     * if the thread is zero. The result is cached per thread.
     *
     * @param thread  The thread ID (or zero if all of them).
     *
     * @return The array of locked objects.
     *
     * @throws IDEError
     */
    synchronized int[] getLocks( int thread ) throws IDEError
    {
        Integer key = new Integer( thread );
        // Walks nextLock from 0 until it returns 0, sorts the objects with Util.stringSort, and
        // caches the array per thread.
        int[] monitors = ( int[] )_cache.threadLocks.get( key );
        if ( monitors != null )
        {
            return monitors;
        }

        Vector v = new Vector();

        int obj = 0;
        while ( true )
        {
            obj = nextLock( thread, obj );
            if ( obj == 0 )
            {
                break;
            } 
            v.addElement( new Integer( obj ) );
        }
        Util.stringSort( v, true );

        monitors = new int[v.size()];
        for ( int i = 0; i < v.size(); ++i )
        {
            monitors[i] = ( ( Integer )v.elementAt( i ) ).intValue();
        }
        _cache.threadLocks.put( key, monitors );
        return monitors;
    }

    /**
     * Asks if the given thread is in a deadlock condition.
     *
     * @param thread  The thread ID.
     *
     * @return True if this is deadlocked.
     *
     * @throws IDEError
     */
    synchronized boolean getThreadDeadlocked( int thread ) throws IDEError
    {
        getThreads(); // force cache load
        int[] threads = _cache.threadIds;
        for ( int i = 0; i < threads.length; ++i )
        {
            if ( threads[ i ] == thread )
            {
                return _cache.threadDeadlocked[ i ];
            }
        }

        return false;
    }



	protected static class CacheEntry
	{
		long timestamp;
		long address;
		String name;
		int flags;
		int flags2;
		int count;
		byte[] data;

		public void finalize()
			throws Throwable
		{
			ObjectCounter.remove(this);
			super.finalize();
		}

		CacheEntry()
		{
			ObjectCounter.add(this);
		}
	}

	static class CacheTables
	{
		public void finalize()
			throws Throwable
		{
			ObjectCounter.remove(this);
			super.finalize();
		}

		CacheTables()
		{
			ObjectCounter.add(this);
		}

		Hashtable nextKeys = new Hashtable();
		Hashtable frameValues = new Hashtable();
		Hashtable addresses2 = new Hashtable();
		Hashtable refValues = new Hashtable();
		Hashtable indexValues = new Hashtable();
		Hashtable extraValues = new Hashtable();
		Hashtable staticValues = new Hashtable();
		Hashtable addresses = new Hashtable();
	}

	protected class FrameInfo
	{
		protected int thread;
		protected DebugAddress address;
		protected net.rim.debug.symbols.model.DebugMethod method;
		protected int line;

		public void finalize()
			throws Throwable
		{
			ObjectCounter.remove(this);
			super.finalize();
		}

		FrameInfo(int thread, DebugAddress where)
		{
			ObjectCounter.add(this);
			this.thread = thread;
			this.address = where;
			this.method = getDebugMethod(address);
			if (method == null)
			{
				line = 0;
			}
			else
			{
				line = getLine(method, where.getIP());
				if (line == -1)
				{
					line = 0;
				}
			}
		}

		DebugAddress getAddress()
		{
			return address;
		}

		net.rim.debug.symbols.model.DebugMethod getMethod()
		{
			return method;
		}
		int getLineNumber()
		{
			return line;
		}
		int getThread()
		{
			return thread;
		}

	}

	static class ClassFileEntry
	{
		public InputStream stream;
		public net.rim.debug.symbols.model.DebugModule module;
		public int index;
		public boolean loaded;

		public void finalize()
			throws Throwable
		{
			ObjectCounter.remove(this);
			super.finalize();
		}

		ClassFileEntry()
		{
			ObjectCounter.add(this);
		}
	}

	protected static class MethodComparator implements Comparator
	{
		public void finalize()
			throws Throwable
		{
			ObjectCounter.remove(this);
			super.finalize();
		}

		MethodComparator()
		{
			ObjectCounter.add(this);
		}

		public int compare(Object o1, Object o2)
		{
			net.rim.debug.symbols.model.MethodSignature s1;
			if (o1 instanceof net.rim.debug.symbols.model.DebugMethod)
			{
				s1 = ((net.rim.debug.symbols.model.DebugMethod) o1).getSignature();
			}
			else
			{
				s1 = (net.rim.debug.symbols.model.MethodSignature) o1;
			}
			net.rim.debug.symbols.model.MethodSignature s2;
			if (o2 instanceof net.rim.debug.symbols.model.DebugMethod)
			{
				s2 = ((net.rim.debug.symbols.model.DebugMethod) o2).getSignature();
			}
			else
			{
				s2 = (net.rim.debug.symbols.model.MethodSignature) o2;
			}
			return s1.getIndex() - s2.getIndex();
		}
	}

	protected static class LineEntryComparator implements Comparator
	{
		public void finalize()
			throws Throwable
		{
			ObjectCounter.remove(this);
			super.finalize();
		}

		LineEntryComparator()
		{
			ObjectCounter.add(this);
		}

		public int compare(Object o1, Object o2)
		{
			return ((net.rim.debug.symbols.model.SourceLine) o1).getLine() - ((net.rim.debug.symbols.model.SourceLine) o2).getLine();
		}
	}

	static class IntBox
	{
		public int maxLine;
	}

	private static class StopNotifier implements DebugNotifier
	{
		public void finalize()
			throws Throwable
		{
			ObjectCounter.remove(this);
			super.finalize();
		}

		StopNotifier()
		{
			ObjectCounter.add(this);
		}

		public void programRanForAWhile(){}
		public void programStopped()
		{
			synchronized (this)
			{
				notify();
			}
		}
	}

	public static class BreakpointInfo
	{
		public int flags;
		public int flags2;
		public DebugAddress addr1;
		public DebugAddress addr2;
		public DebugAddress addr3;
		public DebugAddress addr4;
	}
	/**
	 * Reference information: flag bits, allocation site and allocating process.
	 */
	protected static class BreakpointRecord
	{
		int bits;
		DebugAddress address;
		int pid;
		BreakpointRecord(int pBits, int pModule, int pIp, int pPid)
		{
			bits = pBits;
			address = new DebugAddress(pModule, pIp);
			pid = pPid;
		}
	}

	public interface ByteSink
	{
		void write(byte[] data, int offset, int length) throws IOException;
		void flush()
			throws IOException;
	}
	/**
	 * Same byte order as the writer above: most significant byte first.
	 */
	protected static class TransportWriter
	{
		private Transport transport;

		public void finalize()
			throws Throwable
		{
			ObjectCounter.remove(this);
			super.finalize();
		}

		TransportWriter(Transport transport)
		{
			this.transport = transport;
			ObjectCounter.add(this);
		}

		void flush()
			throws IOException
		{
			transport.flush();
		}

		void writeByte(int i)
			throws IOException
		{
			transport.writeByte(i);
		}

		void writeInt(int i)
			throws IOException
		{
			writeShort(i >> 16);
			writeShort(i);
		}
		void writeLong(long l)
			throws IOException
		{
			writeInt((int) (l >> 32));
			writeInt((int) l);
		}
		void writeShort(int i)
			throws IOException
		{
			writeByte(i >> 8);
			writeByte(i);
		}
	}

	synchronized int getThreadStatus(int ref)
		throws IDEError
	{
		getThreads();
		// Linear search of the cached thread list; unknown threads give 0 or false.
		int threads[] = _cache.threadRefs;
		for (int i = 0; i < threads.length; i++)
		{
			if (threads[i] == ref)
			{
				return _cache.threadStatus[i];
			}
		}
		return 0;
	}

	synchronized long getThreadTotalCPU(int ref)
		throws IDEError
	{
		getThreads();
		int threads[] = _cache.threadRefs;
		for (int i = 0; i < threads.length; i++)
		{
			if (threads[i] == ref)
			{
				return _cache.threadTotalCpu[i];
			}
		}
		return 0L;
	}

	synchronized long getThreadRecentCPU(int ref)
		throws IDEError
	{
		getThreads();
		int threads[] = _cache.threadRefs;
		for (int i = 0; i < threads.length; i++)
		{
			if (threads[i] == ref)
			{
				return _cache.threadRecentCpu[i];
			}
		}
		return 0L;
	}

	synchronized boolean getThreadValid(int ref)
		throws IDEError
	{
		getThreads();
		int threads[] = _cache.threadRefs;
		for (int i = 0; i < threads.length; i++)
		{
			if (threads[i] == ref)
			{
				return true;
			}
		}
		return false;
	}

	synchronized int getThreadStatusInfo(int ref)
		throws IDEError
	{
		getThreads();
		int threads[] = _cache.threadRefs;
		for (int i = 0; i < threads.length; i++)
		{
			if (threads[i] == ref)
			{
				return _cache.threadStatusInfo[i];
			}
		}
		return 0;
	}

	protected void readReturnLocation(int module)
		throws IDEError
	{
		// The ip is read even when module is 0 so the reply stays aligned; only a nonzero module
		// is looked up.
		int ip = getInt();
		if (module != 0)
		{
			_cache.methodRef = getDebugMethod(new DebugAddress(module, ip));
		}
	}

	public synchronized net.rim.debug.symbols.model.DebugMethod returnMethod()
		throws IDEError
	{
		// Before 1.4 there is no return method.
		if (_cache.methodRef == null)
		{
			if (!versionCheck(1, 4))
			{
				return null;
			}
			cmd(91);
			readReturnLocation(intReply());
		}
		return _cache.methodRef;
	}

	synchronized boolean hasRefLayerSupport()
	{
		return versionCheck(1, 30);
	}

	Long bulkObjectLoadKey(int refsTo, int refsFrom, int refLayer, boolean recursive)
	{
		// A from-query is keyed by the source reference alone. A to-query packs the target
		// reference high, a recursion bit (2 or 1) and the layer shifted left 2. Example: refsTo
		// 5, layer 3, recursive gives 0x0000000500000000 | 2 | 12 = 0x000000050000000E. Neither
		// gives 0.
		long l;
		if (refsFrom != 0)
		{
			l = (long) refsFrom << 32;
		}
		else if (refsTo != 0)
		{
			l = (long) refsTo << 32;
			l |= recursive ? 2L : 1L;
			l |= (long) refLayer << 2 & ~0L;
		}
		else
		{
			l = 0L;
		}
		return new Long(l);
	}

	synchronized int[] bulkObjectLoad(int refsTo, int refsFrom, int refLayer, boolean recursive)
		throws IDEError
	{
		// Starts a bulk load on 1.6 or later and returns an array with one slot more than the
		// announced total; bulkObjectLoadBatch fills it batch by batch.
		if (!versionCheck(1, 6))
		{
			return null;
		}
		Long key  = bulkObjectLoadKey(refsTo, refsFrom, refLayer, recursive);
		int objects[] = (int[]) _cache.bulkLoads.get(key);
		if (objects == null)
		{
			if (hasRefLayerSupport())
			{
				// With layer support the layer goes first in request 140; older targets use
				// request 95.
				cmd(140, refLayer, refsTo, refsFrom, ((recursive) ? 1 : 0));
			}
			else
			{
				cmd(95, refsTo, refsFrom, ((recursive) ? 1 : 0));
			}
			_bulkObjectLoadStarted = true;
			int total = intReply();
			objects = new int[total + 1];
			_cache.bulkLoads.put(key, objects);
		}
		return objects;
	}

	synchronized void bulkObjectLoadCancelled(int refsTo, int refsFrom, int refLayer, boolean recursive)
		throws IDEError
	{
		// The target is told the load is over, and the cached array for the query is dropped so it
		// is asked again next time.
		bulkObjectLoadDone();
		_cache.bulkLoads.remove(bulkObjectLoadKey(refsTo, refsFrom, refLayer, recursive));
	}

	void readCheapString(Integer key)
		throws IDEError
	{
		// A one-byte length then one byte per character, so at most 255 characters.
		int strLen = getByte();
		StringBuffer sb = new StringBuffer(strLen);
		for (int i = 0; i < strLen; i++)
		{
			sb.append((char) getByte());
		}
		_cache.cheapStrings.put(key, sb.toString());
	}

	boolean readOneObject(int ref)
		throws IDEError
	{
		// Parses one object record of a batch: size, flags (an int on 1.12 or later, a byte
		// before), type, allocation site on simulators and process. Bit 0x80, or a one-dimensional
		// array of element type 2 or 3, is followed by a short string.
		boolean refInfoEx = versionCheck(1, 12);
		Integer key = new Integer(ref);
		int size = getUnsignedShort();
		int bits = ((refInfoEx) ? getInt() : getByte());
		net.rim.debug.symbols.model.ObjectType type = readObjectType(getByte());
		int module = 0;
		int ip = 0;
		int pid = 0;
		if (_isDevice)
		{
			if (versionCheck(1, 36))
			{
				pid = getInt();
			}
		}
		else
		{
			module = getInt();
			ip = getInt();
			pid = getInt();
		}
		// With bit 0x80 a second type and a string follow before the record ends.
		if ((bits & 0x80) != 0)
		{
			_cache.secondaryTypes.put(key, readObjectType(getByte()));
			readCheapString(key);
		}
		else if (type instanceof net.rim.debug.symbols.model.ArrayType)
		{
			net.rim.debug.symbols.model.ArrayType at = (net.rim.debug.symbols.model.ArrayType) type;
			if (at.getDimensions() == 1)
			{
				switch (at.getElementType().getTypeCode())
				{
					case 2:
					case 3:
						readCheapString(key);
						break;
				}
			}
		}
		_cache.objectTypes.put(key, type);
		_cache.objectRecords.put(key, new BreakpointRecord(bits, module, ip, pid));
		if (refInfoEx)
		{
			_cache.refInfos.put(key, new Integer(bits));
		}
		_cache.objectSizes.put(key, new Integer(size));
		return true;
	}

	boolean hasRefInfoEx()
	{
		return versionCheck(1, 8);
	}

	synchronized int getRefInfoEx(int ref)
		throws IDEError
	{
		Integer key = new Integer(ref);
		Integer refInfo = (Integer) _cache.refInfos.get(key);
		if (refInfo == null)
		{
			cmd(101, ref);
			refInfo = new Integer(intReply());
			_cache.refInfos.put(key, refInfo);
		}
		return refInfo.intValue();
	}

	synchronized int bulkObjectLoadBatch(int objects[], int index)
		throws IDEError
	{
		// -1 when no load is open or nothing more comes; otherwise the next free index. A zero
		// reference ends a batch.
		if (!_bulkObjectLoadStarted)
		{
			return -1;
		}
		if (!versionCheck(1, 6))
		{
			return -1;
		}
		cmd(96);
		int ref = intReply();
		if (ref == 0)
		{
			return -1;
		}
		do
		{
			if (readOneObject(ref))
			{
				objects[index++] = ref;
			}
			ref = getInt();
		}
		while (ref != 0);
		return index;
	}

	CacheTables getCodeRefCache(int refTo, boolean refToRecursive)
	{
		// One table set per target reference and recursion flag; the key packs the reference high
		// and the flag low.
		Long key = new Long(((long) refTo << 32) + (refToRecursive ? 1 : 0));
		CacheTables c = (CacheTables) _cache.codeRefCaches.get(key);
		if (c == null)
		{
				c = new CacheTables();
				_cache.codeRefCaches.put(key, c);
		}
		return c;
	}

	synchronized void bulkObjectLoadCodeReferences(int refTo, boolean refToRecursive)
		throws IDEError
	{
		if (!_bulkObjectLoadStarted)
		{
			return;
		}
		if (!versionCheck(1, 6))
		{
			return;
		}
		// Reads code references to refTo with one request 98 each until type 0, storing each
		// entry's values by kind. The entries are chained: nextKeys maps refTo << 32 to the first
		// entry's key, each key to the next, and the last back to refTo << 32.
		Integer infoStatic = new Integer(4);
		Integer infoFrame = new Integer(8);
		Long prevKey = new Long((long) refTo << 32);
		Long lastKey = prevKey;
		int codeRef = 1;
		CacheTables crCache = getCodeRefCache(refTo, refToRecursive);
		while (true)
		{
			Long nextKey = new Long(((long) refTo << 32) + codeRef);
			Integer key = new Integer(codeRef);
			codeRef++;
			cmd(98);
			switch (byteReply())
			{
				case 0:
					// close the chain of keys back to its first entry
					crCache.nextKeys.put(prevKey, lastKey);
					return;

				case 8:
					crCache.addresses.put(key, infoFrame);
					crCache.refValues.put(key, new Integer(getInt()));
					crCache.indexValues.put(key, new Integer(getInt()));
					crCache.frameValues.put(key, new Integer(getInt()));
					int module = getInt();
					int ip = getInt();
					DebugAddress addr = new DebugAddress(module, ip);
					crCache.extraValues.put(key, new Integer(getInt()));
					crCache.addresses2.put(key, addr);
					break;

				case 4:
					crCache.addresses.put(key, infoStatic);
					crCache.refValues.put(key, new Integer(getInt()));
					crCache.indexValues.put(key, new Integer(getInt()));
					crCache.staticValues.put(key, new Integer(getInt()));
					crCache.extraValues.put(key, new Integer(getInt()));
					break;

				default:
					break;
			}
			crCache.nextKeys.put(prevKey, nextKey);
			prevKey = nextKey;
		}

	}

	synchronized void bulkObjectLoadDone()
		throws IDEError
	{
		// Cleared first, so the flag is off even on targets that get no request.
		_bulkObjectLoadStarted = false;
		if (!versionCheck(1, 6))
		{
			return;
		}
		cmd(97);
		noReply();
	}

	public synchronized DebugValue returnValue()
		throws IDEError
	{
		if (_cache.debugValue == null)
		{
			int type;
			// Before 1.4 type 10 is used, which getValue turns into a void 0 without reading.
			if (!versionCheck(1, 4))
			{
				type = 10;
			}
			else
			{
				cmd(90);
				type = byteReply();
			}
			_cache.debugValue = getValue(type);
		}
		return _cache.debugValue;
	}

	synchronized int nextLock(int ref, int obj)
		throws IDEError
	{
		if (!versionCheck(1, 1))
		{
			return 0;
		}
		// Keyed by thread in the high word and the previous object below, so each step of the walk
		// is cached.
		Long l = new Long(((long) ref << 32) + obj);
		Integer i = (Integer) _cache.nextLocks.get(l);
		if (i == null)
		{
			cmd(85, ref, obj);
			i = new Integer(intReply());
			_cache.nextLocks.put(l, i);
		}
		return i.intValue();
	}

	synchronized int[] getObjectWaiters(int object)
		throws IDEError
	{
		Integer key = new Integer(object);
		int[] i = (int[]) _cache.objectWaiters.get(key);
		if (i == null)
		{
			// Before 1.1 no waiters are reported; 1.40 and later use the escaped array request.
			if (!versionCheck(1, 1))
			{
				i = new int[0];
			}
			else if (versionCheck(1, 40))
			{
				cmd(155, object);
				i = intArrayReply(true);
			}
			else
			{
				cmd(87, object);
				i = intArrayReply(false);
			}
			_cache.objectWaiters.put(key, i);
		}
		return i;
	}

	synchronized int[] getObjectSynchers(int object)
		throws IDEError
	{
		Integer key = new Integer(object);
		int[] i = (int[]) _cache.objectSynchers.get(key);
		if (i == null)
		{
			if (!versionCheck(1, 1))
			{
				i = new int[0];
			}
			else if (versionCheck(1, 40))
			{
				cmd(156, object);
				i = intArrayReply(true);
			}
			else
			{
				cmd(88, object);
				i = intArrayReply(false);
			}
			_cache.objectSynchers.put(key, i);
		}
		return i;
	}

	protected void readNumFrames(int frames)
	{
		// Resets all per-frame arrays to the new count; -1 in lastIndex is the only "unread"
		// marker.
		_cache.lastIndex = frames;
		_cache.frameLocals = new Integer[frames][];
		_cache.frameArgs = new Integer[frames][];
		_cache.frameModules = new int[frames];
		_cache.frameIps = new int[frames];
	}

	public synchronized int getNumFrames()
		throws IDEError
	{
		if (_cache.lastIndex == -1)
		{
			cmd(12);
			readNumFrames(intReply());
		}
		return _cache.lastIndex;
	}

	synchronized void setThread(int thread)
		throws IDEError
	{
		// lastLine holds the current thread; switching to it again does nothing.
		if (_cache.lastLine == thread)
		{
			return;
		}
		cmd(11, thread);
		noReply();
		// Switching threads rebuilds the cache, then copies back the tables that do not depend on
		// the thread, such as modules, object types, statics and bulk loads.
		DebugCache oldCache = _cache;
		loadCache();
		_cache.moduleHandles = oldCache.moduleHandles;
		_cache.moduleNames = oldCache.moduleNames;
		_cache.moduleTimes = oldCache.moduleTimes;
		_cache.debugModules = oldCache.debugModules;
		_cache.classTypes = oldCache.classTypes;
		_cache.objectTypes = oldCache.objectTypes;
		_cache.objectSizes = oldCache.objectSizes;
		_cache.objectFieldValues = oldCache.objectFieldValues;
		_cache.secondaryTypes = oldCache.secondaryTypes;
		_cache.arrayValues = oldCache.arrayValues;
		_cache.staticValues = oldCache.staticValues;
		_cache.nextLocks = oldCache.nextLocks;
		_cache.objectClasses = oldCache.objectClasses;
		_cache.stringValues = oldCache.stringValues;
		_cache.lockOwners = oldCache.lockOwners;
		_cache.objectWaiters = oldCache.objectWaiters;
		_cache.objectSynchers = oldCache.objectSynchers;
		_cache.objectLocks = oldCache.objectLocks;
		_cache.referencesTo = oldCache.referencesTo;
		_cache.referencesFrom = oldCache.referencesFrom;
		_cache.moduleInfo = oldCache.moduleInfo;
		_cache.classIndices = oldCache.classIndices;
		_cache.methodIndices = oldCache.methodIndices;
		_cache.objectRecords = oldCache.objectRecords;
		_cache.refInfos = oldCache.refInfos;
		_cache.refLayers = oldCache.refLayers;
		_cache.objectNames = oldCache.objectNames;
		_cache.cheapStrings = oldCache.cheapStrings;
		_cache.bulkLoads = oldCache.bulkLoads;
		_cache.codeRefCaches = oldCache.codeRefCaches;
		_cache.codeReferences = oldCache.codeReferences;
		_cache.lockObject = oldCache.lockObject;
	}

	// decodes $XX hex escapes in a module name
	String mapModuleNameToFileName(String name)
	{
		StringBuffer buff = new StringBuffer();
		int length = name.length();
		for (int i = 0; i < length; i++)
		{
			char ch = name.charAt(i);
			if (ch != '$')
			{
				buff.append(ch);
			}
			else if (i + 3 <= length)
			{
				try
				{
					buff.append((char) Integer.parseInt(name.substring(i + 1, i + 3), 16));
					i += 2;
				}
				catch (NumberFormatException nfe)
				{
					buff.append(ch);
				}
			}
		}
		return buff.toString();
	}

	public synchronized int[] getModules()
		throws IDEError
	{
		// On 1.31 or later handles, times and names arrive together in pages (request 141) until
		// the continuation index is 0; older targets list the handles, in batches on 1.15 or
		// later, then ask name and time per module. Names are decoded afterwards.
		if (_cache.moduleHandles == null)
		{
			if (versionCheck(1, 31))
			{
				int startIndex = 0;
				Vector modHandles = new Vector();
				Vector modNames = new Vector();
				Vector modTimes = new Vector();
				while (true)
				{
					cmd(141, startIndex);
					int count = intReply();
					for(int i = 0; i < count; i++)
					{
						modHandles.addElement(new Integer(getInt()));
						modTimes.addElement(new Integer(getInt()));
						modNames.addElement(getString());
					}
					startIndex = getInt();
					if(startIndex == 0)
					{
						break;
					}
				}
				int size = modHandles.size();
				_cache.moduleHandles = new int[size];
				_cache.moduleTimes = new int[size];
				_cache.moduleNames = new String[size];
				for (int i = 0; i < size; i++)
				{
					_cache.moduleHandles[i] = ((Integer)modHandles.elementAt(i)).intValue();
					_cache.moduleTimes[i] = ((Integer)modTimes.elementAt(i)).intValue();
					_cache.moduleNames[i] = (String)modNames.elementAt(i);
				}
			}
			else
			{
				int modules[];
				if (versionCheck(1, 15))
				{
					// the module handles arrive in batches; each reply ends with
					// a continuation index, 0 after the last batch
					int startIndex = 0;
					Vector pieces = new Vector();
					while (true)
					{
						cmd(109, startIndex);
						pieces.add(intArrayReply());
						startIndex = getInt();
						if (startIndex != 0)
						{
							// A nonzero continuation index is decremented before it is sent as the
							// next start.
							startIndex--;
						}
						else
						{
							break;
						}
					}
					// convert the partial array of integers into a single array 
					// containing all of the moduleHandles
					int i, numModules;
					// count all of the integers
					for (numModules = i = 0; i < pieces.size(); i++)
					{
						// The pieces are counted, then copied end to end into one array in arrival
						// order.
						numModules += ((int[])pieces.elementAt(i)).length;
					}
					// join all the elements
					modules = new int[numModules];
					int index, l;
					for(index = i = 0; i < pieces.size(); i++)
					{
						int[] piece = (int[]) pieces.elementAt(i);
						System.arraycopy(piece, 0, modules, index, l = piece.length);
						index += l;
					}
				}
				else
				{
					cmd(9);
					modules = intArrayReply();
				}
				_cache.moduleHandles = modules;
				_cache.moduleNames = new String[modules.length];
				_cache.moduleTimes = new int[modules.length];
				for (int i = 0; i < modules.length; i++)
				{
					cmd(25, modules[i]);
					_cache.moduleNames[i] = stringReply();
					_cache.moduleTimes[i] = getInt();
				}
			}

			// Decoding runs once, on the names just stored.
			String[] names = _cache.moduleNames;
			if (names != null)
			{
				for (int i = 0; i < names.length; i++)
				{
					names[i] = mapModuleNameToFileName(names[i]);
				}
			}
		}
		return _cache.moduleHandles;
	}

	public net.rim.debug.symbols.model.DebugClass getClassType(int module, int clsIndex)
		throws IDEError
	{
		// null when the module has no debug info or the index is outside its array.
		net.rim.debug.symbols.model.DebugModule dm = getDebugModule(module);
		if (dm == null)
		{
			return null;
		}
		try
		{
			return ((net.rim.debug.symbols.model.DebugClass[]) _indexedClasses.get(dm))[clsIndex];
		}
		catch (Throwable th)
		{
			return null;
		}
	}

	/**
	 * Placeholder class for a reference whose module has no debug info; it has no members, every
	 * setter does nothing, and it displays as unknown(module name, class index), e.g.
	 * unknown(app,3).
	 */
	class UnknownClass extends net.rim.debug.symbols.model.DebugClass
	{

		private int moduleId;

		private int classIndex;

		public void finalize()
			throws Throwable
		{
			super.finalize();
		}

		public void addMethod(net.rim.debug.symbols.model.DebugMethod method)
		{
		}

		public void addInterface(net.rim.debug.symbols.model.DebugClass interfase)
		{
		}

		public void setPackageName(String s)
		{
		}

		public String getPackageName()
		{
			return "unknown";
		}

		public void setFileName(String s)
		{
		}

		public void addField(net.rim.debug.symbols.model.DebugField field)
		{
		}

		public void addStatic(net.rim.debug.symbols.model.DebugField debugfield)
		{
		}

		public void setKeyId(int i)
		{
		}

		public String getName()
		{
			return "unknown";
		}

		public String getFileName()
		{
			return "unknown";
		}

		public int getMethodCount()
		{
			return 0;
		}

		public net.rim.debug.symbols.model.DebugField getField(int i)
		{
			return null;
		}

		public void setModuleId(int i)
		{
		}

		public void dump(PrintStream printstream, boolean b)
		{
		}

		public int getFieldCount()
		{
			return 0;
		}

		public int getAccessFlags()
		{
			return 0;
		}

		public int getKeyId()
		{
			return 0;
		}

		public int getModuleId()
		{
			return moduleId;
		}

		public int getInstanceSize()
		{
			return 0;
		}

		public int getInterfaceCount()
		{
			return 0;
		}

		public int getAttributes()
		{
			return 0;
		}

		public net.rim.debug.symbols.model.DebugField getStatic(int index)
		{
			return null;
		}

		public net.rim.debug.symbols.model.DebugField getFieldAtOffset(int offset)
		{
			return null;
		}

		public net.rim.debug.symbols.model.DebugMethod getMethod(int index)
		{
			return null;
		}

		public net.rim.debug.symbols.model.DebugClass getSuperClass()
		{
			return null;
		}

		public int getStaticCount()
		{
			return 0;
		}

		public net.rim.debug.symbols.model.DebugClass getInterface(int i)
		{
			return null;
		}

		public String getDisplayName()
		{
			// Falls back to the handle number when the module's name was not recorded.
			String name = (String) _unknownModules.get(new Integer(moduleId));
			if (name == null)
			{
				name = Integer.toString(moduleId);
			}
			return new StringBuffer().append("unknown(").append(name).append(",").append(classIndex).append(")").toString();
		}

		public String toString()
		{
			return getDisplayName();
		}

		UnknownClass(int module, int clsIndex)
		{
			// Type code 7, the code readObjectType uses for classes.
			setTypeCode(7);
			moduleId = module;
			classIndex = clsIndex;
		}
	}

	protected boolean _isDevice;
	protected Hashtable _indexedClasses = new Hashtable();
	protected boolean _bulkObjectLoadStarted;
	private Vector pending = new Vector();
	protected Hashtable _unknownModules = new Hashtable();
	protected DebugCache _cache;



    /** Cached replies from the VM. */
    protected ProfileCache _cache;

    private Vector pending = new Vector();

    protected int _status = 136;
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

    protected net.rim.debug.info.model.ObjectType getClassType() throws IDEError {
        // Reads module and class index from the open reply; a class not in the debug info becomes
        // an UnknownClass.
        int module = getInt();
        int clsIndex = getInt();
        net.rim.debug.info.model.ObjectType dt = getClassType(module, clsIndex);
        if (dt != null) {
            return dt;
        }
        return new UnknownClass(module, clsIndex);
    }

    protected net.rim.debug.info.model.ArrayType getArrayType() throws IDEError {
        // Builds a name like 'int[5][]' for a two-dimensional array of size 5: the first bracket
        // holds the size, later ones are empty.
        int size = getInt();
        int dims = getByte();
        int type = getByte();
        net.rim.debug.info.model.ObjectType baseType;
        if (type == 7) {
            baseType = getClassType();
        } else {
            baseType = getBaseType(type);
        }
        // A base type that cannot be found gives null, which readObjectType turns into void.
        if (baseType == null) {
            return null;
        }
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

    protected DebugValue getValue(int type) throws IDEError {
        // Reads a value of the given type from the open reply; codes not listed read nothing and
        // give a void 0.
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
                int ref = getInt();
                return new DebugValue(host, getObjectType(ref), ref);
            }
        }
        return new DebugValue(host, _baseTypes[10], 0L);
    }

    net.rim.debug.info.model.ObjectType readObjectType(int type) throws IDEError {
        net.rim.debug.info.model.ObjectType objType;
        // 7 reads a class, 8 an array; anything else, or a failed array read, becomes the void
        // type.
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
        // Replaced rather than cleared, so readers of the old table are not affected.
        _cache.objectTypeCache = new Hashtable();
    }

    /**
     * Inspects the type of the specified object.
     * @param object The object ID.
     * @return An ObjectType.
     */
    public synchronized net.rim.debug.info.model.ObjectType getObjectType(int object) throws IDEError {
        Integer key = new Integer(object);
        // Types are cached per object until the cache or this table is replaced.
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
        int ret = size.intValue();
        // A zero size for an array is replaced by element count times element size, and the new
        // value cached.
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

    synchronized net.rim.debug.info.model.ObjectType getStringType(int object) throws IDEError {
        // Needs 1.3; older targets give null and stringDisplay then shows nothing.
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

    String stringDisplay(net.rim.debug.info.model.DebugClass type, int ref) {
        try {
            // Only java.lang.String objects get text; the type of the string's storage is asked
            // and, if it is an array, formatted as text.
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
        // The key puts the reference in the high word and the low 16 bits of offset and count
        // below it; escaped and plain text go to separate caches.
        Long key = new Long
                   ((((long)ref) << 32) +
                    ((char)(offset & 0xffff) << 16) +
                    ((char)(count & 0xffff)));
        Hashtable cache = useCharEscapes ? _cache.escapedStringCache : _cache.plainStringCache;
        arrayAsString = (String)cache.get(key);

        if (arrayAsString != null) {
            return arrayAsString;
        }
        char[] ca;

        net.rim.debug.info.model.ArrayType at = (net.rim.debug.info.model.ArrayType)fieldType;
        net.rim.debug.info.model.ObjectType baseType = getBaseType(at);
        // Only arrays whose base type id is 2 or 3 are turned into text.
        if (baseType.getTypeId() != 2 && baseType.getTypeId() != 3) {
            return null;
        }
        if (at.getDimensions() != 1) {
            return null;
        }

        int size = at.getSize();

        // A count of -1 means the whole array.
        if (count == -1) {
            count = size;
        }

        // A range past the end gives null.
        if (offset + count > size) {
            return null;
        }

        //the amount of string we'll display is dependent on a setting in the host
        boolean wantWholeString = host.getShowWholeStrings();

        if (wantWholeString) {
            // The characters come in chunks; each reply's length moves offset on and count down
            // until count reaches 0.
            if (versionCheck(1, 8)) { //fetch the characters in chunks until the whole range is read
                Vector v = new Vector();
                while (count > 0) {
                    cmd(102, ref, offset, count);
                    char[] ca1 = charArrayReply();
                    count -= ca1.length;
                    offset += ca1.length;
                    v.addElement(ca1);
                }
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

        // With escapes each character goes through Util.escapeChar; otherwise the text is kept
        // raw.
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

        // Offset 0 and count -1 cover the whole string; the result also fills the cheap string
        // table.
        _cache.fullStringCache.put(key, str);
        // Put a cheap mirror.
        _cache.cheapStringCache.put(key, str);
    }

    synchronized String getCheapStringValue(int ref) {
        final Integer key = new Integer(ref);
        return (String)_cache.cheapStringCache.get(key);
    }

    synchronized int getObjectOwner(int object) throws IDEError {
        Integer key = new Integer(object);
        Integer owner = (Integer)_cache.objectOwnerCache.get(key);
        // The owner is cached per object; 0 is cached too.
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
        // Array elements are cached per array and index until the cache is replaced.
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

    int fieldOffset(net.rim.debug.info.model.DebugField f) throws IDEError {
        // Adds the size of every superclass to the field's own offset: a field at 4 in a class
        // whose superclasses are 8 and 12 bytes ends up at 24.
        int offset = f.getOffset();
        for (net.rim.debug.info.model.DebugClass svper = getSuperClass(getClassType(f));
             svper != null; svper = getSuperClass(svper)) {
            offset += svper.getSize();
        }
        return offset;
    }

    public DebugValue getObjectField(int object, net.rim.debug.info.model.DebugField f) throws IDEError {
        int offset = fieldOffset(f);
        // Eight-byte fields use request 28, others 27.
        if (f.getType().getSize() == 8) {
            return objectField(28, object, offset);
        }
        return objectField(27, object, offset);
    }

    DebugValue getObjectField(int object, int index) throws IDEError {
        return objectField(27, object, index);
    }

    synchronized String getModuleName(int module) throws IDEError {
        // Linear search; null for a handle that is not listed.
        getModules();
        int[] modules = _cache.modules;
        for (int i = 0; i < modules.length; i++){
            if (modules[i] == module) {
                return _cache.moduleNames[i];
            }
        }
        return null;
    }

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
        // Request 42 creates the string on the target and returns its reference.
        cmd(42, str);
        return intReply();
    }

    public DebugAddress startAddress(net.rim.debug.info.model.DebugClass cls) throws IDEError {
        // The address of the first method's offset; null for a class without methods.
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

    public synchronized void GC() throws IDEError {
        // Refused at status 142; afterwards the cache is reloaded since the heap changed.
        if (_status == 142) Util.throwError("ErrorGCNotAllowedBeforeGC");
        cmd(47);
        noReply();
        loadCache();
    }

    public synchronized void clearHeapHighWater() throws IDEError {
        // These reset requests need 1.44 and then drop the matching cached value.
        if (versionCheck(1, 44)) {
            cmd(162);
            noReply();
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
        // null when unsupported or when the target reports no path.
        if (!versionCheck(1, 7)) {
            return null;
        }
        cmd(99, from, to);
        int length = intReply();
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
        // On 1.6 or later these per-reference queries are logged as deprecated but still sent.
        if (versionCheck(1, 6)) {
            host.logError(new IDEError("Deprecated"));
        }

        // The key packs the reference high and the low 16 bits of both counts below.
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
        Long key = new Long((((long)referencesTo) << 32) + codeRef);
        Hashtable nextCodeRefCache = getCodeRefCache(referencesTo, recursive).nextCodeRefs;
        Long next = (Long)nextCodeRefCache.get(key);
        if (next == null) {
            // On 1.6 or later no request is sent and the chain ends at once.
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

    synchronized int getCodeReferenceRef(int refTo, boolean recursive, int codeRef) throws IDEError {
        if (!versionCheck(1, 5)) {
            return refTo;
        }

        Integer key = new Integer(codeRef);
        Hashtable codeReferenceRef = getCodeRefCache(refTo, recursive).refs;
        Integer ref = (Integer)codeReferenceRef.get(key);
        // Answers from the cache only; a miss is logged and gives 0.
        if (ref == null) {
            host.logError(new IDEError("Deprecated"));
            return 0;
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

    void getEventLogInfo(int handle) throws IDEError {
        // Reads every field of one log entry in a single request and keeps them until a different
        // handle is asked; 1.49 or later allows large data arrays.
        if (_cache.emptyRecord.handle == handle) {
            return;
        }

        boolean allowLargeArrays;

        if (versionCheck(1, 49)) {
            allowLargeArrays = true;
            cmd(168, handle);
        }
        else {
            allowLargeArrays = false;
            cmd(73, handle);
        }

        _cache.emptyRecord.handle = handle;
        _cache.emptyRecord.guid = longReply();
        _cache.emptyRecord.name = getString();
        _cache.emptyRecord.eventType = getInt();
        _cache.emptyRecord.time = getLong();
        _cache.emptyRecord.severity = getInt();
        _cache.emptyRecord.data = getByteArray(allowLargeArrays);
    }

    /**
     * These getters share the one cached entry, so alternating between two handles fetches each
     * time.
     */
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

    /**
     * Frame, module and class queries are not cached.
     */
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


// Debug API: commands sent to the debugee and decoding of its replies.

  protected BaseDebugAPI.CommandWriter _out;

  private DebugAPIHost host;

  protected boolean _isDevice;

  protected Hashtable _byteCode = new Hashtable();

  private Vector pending = new Vector();

  private String bundleName;
  private Hashtable mirrorMisses = new Hashtable();
  private Hashtable mirrorCache = new Hashtable();

  protected BaseDebugAPI.ProfileCache _cache;

  protected Hashtable _byteCodeCache = new Hashtable();

  //----------------------------------------------------------------------------
  //  Support types
  //----------------------------------------------------------------------------

  // A thread's position: address, method and source line.
  protected class ThreadPosition {
    protected int thread;
    protected DebugAddress address;
    protected DebugMethod method;
    protected int line;

    public void finalize() throws Throwable {
      ObjectCounter.remove( this );
      super.finalize();
    }

    /**
     * Same lookup as FrameInfo: the method first, then its line, with 0 for an unknown line.
     */
    ThreadPosition( int thread, DebugAddress where ) {
      ObjectCounter.add( this );
      this.thread = thread;
      address = where;
      method = BaseDebugAPI.this.getDebugMethod( address );
      if ( method == null ) {
        line = 0;
      } else {
        line = BaseDebugAPI.this.getLine( method, where.getIP() );
        // An unknown line is reported as 0
        if ( line == -1 ) {
          line = 0;
        }
      }
    }

    DebugAddress getAddress() {
      return address;
    }

    DebugMethod getMethod() {
      return method;
    }

    int getLineNumber() {
      return line;
    }

    int getThread() {
      return thread;
    }
  }

  // Orders classes by their full name.
  protected static class ClassNameComparator implements Comparator {
    public void finalize() throws Throwable {
      ObjectCounter.remove( this );
      super.finalize();
    }

    ClassNameComparator() {
      ObjectCounter.add( this );
    }

    /**
     * Orders classes by full name rather than by name.
     */
    public int compare( Object o1, Object o2 ) {
      return ( ( DebugClass ) o1 ).getFullName().compareTo(
       ( ( DebugClass ) o2 ).getFullName() );
    }
  }

  //----------------------------------------------------------------------------
  //  Support methods
  //----------------------------------------------------------------------------

  public synchronized int getEventLogFrameModule( int iLogHandle, int iFrame )
   throws IDEError {
    // Each frame of a log entry is asked for separately.
    cmd( 77, iLogHandle, iFrame );
    return intReply();
  }

  public synchronized int getEventLogFrameIP( int iLogHandle, int iFrame )
   throws IDEError {
    cmd( 78, iLogHandle, iFrame );
    return intReply();
  }

  public synchronized String getEventLogDetailMessage( int iLogHandle )
   throws IDEError {
    cmd( 79, iLogHandle );
    return stringReply();
  }

  // Cached reference information: flag bits, allocation site and allocating
  // process.
  protected static class BreakpointRecord {
    int           bits;
    DebugAddress  address;
    int           pid;

    BreakpointRecord( int pBits, int pModule, int pIp, int pPid ) {
      bits = pBits;
      address = new DebugAddress( pModule, pIp );
      pid = pPid;
    }
  }

  protected BaseDebugAPI.BreakpointRecord getCachedRefInfo( int ref )
                                                            throws IDEError {
    // Bit 0x01 marks a valid reference; only then are the allocation site (simulators) and the
    // allocating process (simulators, or devices on 1.36 or later) asked for.
    Integer i = new Integer( ref );
    BaseDebugAPI.BreakpointRecord info = (BaseDebugAPI.BreakpointRecord)
                                     _cache.refInfoCache.get( i );

    if ( info == null ) {
      cmd( 57, ref );
      int bits = byteReply();

      int module = 0, ip = 0, pid = 0;

      if ( ( bits & 0x01 ) != 0 ) {
        if ( !_isDevice ) {
          cmd( 55, ref );
          module = intReply();
          ip = getInt();
        }

        if ( !_isDevice || versionCheck( 1, 36 ) ) {
          cmd( 56, ref );
          pid = intReply();
        }
      }

      info = new BaseDebugAPI.BreakpointRecord( bits, module, ip, pid );
      // The record is cached even for invalid references, so they are asked once.
      _cache.refInfoCache.put( i, info );
    }

    return info;
  }

  public synchronized void killDebugee() throws IDEError {
    // Needs 1.13; older targets ignore the call.
    if ( !versionCheck( 1, 13 ) ) return;
    cmd( 108 );
    noReply();
  }

  public synchronized boolean isValidRef( int ref )
   throws IDEError {
    return ( getCachedRefInfo( ref ).bits & 0x01 ) != 0;
  }

  synchronized boolean isGroupedRef( int ref )
   throws IDEError {
    return ( getCachedRefInfo( ref ).bits & 0x02 ) != 0;
  }

  synchronized int getRefInfo( int ref )
   throws IDEError {
    return getCachedRefInfo( ref ).bits;
  }

  synchronized DebugAddress getRefWhereAlloc( int ref )
   throws IDEError {
    return getCachedRefInfo( ref ).address;
  }

  synchronized int getRefAllocPid( int ref )
   throws IDEError {
    return getCachedRefInfo( ref ).pid;
  }

  synchronized boolean getIsRootObject( int ref )
   throws IDEError {
    // The root set is read once per cache; targets before 1.38 report no roots.
    if ( _cache.rootCache == null ) {
      _cache.rootCache = new Hashtable();

      if ( versionCheck( 1, 48 ) ) {
        // Return all of them in one bite...
        cmd( 167 );
        int[] roots = intArrayReply( true );
        for ( int i = 0; i < roots.length; i++ ) {
          Integer key = new Integer( roots[ i ] );
          _cache.rootCache.put( key, key );
        }
      } else if ( versionCheck( 1, 38 ) ) {
        cmd( 146 );
        // On 1.38 to 1.47 roots arrive one int at a time until 0.
        for ( int root = intReply(); root != 0; root = getInt() ) {
          Integer key = new Integer( root );
          _cache.rootCache.put( key, key );
        }
      }
    }

    return _cache.rootCache.get( new Integer( ref ) ) != null;
  }

  protected char fetchChar( byte data[], int i ) {
    // Little-endian 16-bit read: bytes 0x34, 0x12 give 0x1234.
    char c = ( char ) ( data[ i ] & 0xff );
    c += data[ i + 1 ] << 8;
    return c;
  }

  // disassemble a method....
  protected Vector disasm( DebugMethod method) throws IDEError {
    // Disassembles the method's scope, from its start to its end.
    MethodSignature scope = method.getScope();
    return disasm( getClassType( method).getModule(),
     scope.getStartIp(), scope.getEndIp() - scope.getStartIp() );
  }

  // disassemble arbitrary ip range....
  protected synchronized Vector disasm( int module, int ip, int len )
                                        throws IDEError {
    // Return cached, if available...
    Long key = longKey( module, ( ip << 16 ) + len );
    // The key puts the module high and (ip << 16) + len below, so ip and len share the low 32
    // bits.
    Vector v = ( Vector ) _byteCodeCache.get( key );
    if ( v != null )
      return v;

    // Create new instance, and cache it...
    v = new Vector();

    byte code[] = null;

    // Fetch the code in hunks; each hunk is followed by (opcode, offset)
    // patches that restore the original bytes, ended by a 0 opcode.
    int got = 0;
    Vector hunks = new Vector();
    byte hunk[];

    // An empty hunk ends the loop before len bytes are in.
    while ( got < len ) {
      // Servers from 1.40 on support the newer call.
      if ( versionCheck( 1, 40 ) ) {
        cmd( 157, module, ip + got, len - got );
        hunk = byteArrayReply( true );
      } else {
        cmd( 37, module, ip + got, len - got );
        hunk = byteArrayReply( false );
      }

      // Patches restore original code bytes at the given indexes within this hunk.
      for (;;) {
        byte op = ( byte ) getByte();
        if ( op == 0 ) break;
        hunk[ getInt() ] = op;
      }

      got += hunk.length;
      if ( hunk.length == 0 ) break;

      hunks.addElement( hunk );
    }

    // The hunks are joined in arrival order.
    code = new byte[ got ];
    got = 0;
    int i;
    for ( i = 0; i < hunks.size(); i++ ) {
      hunk = ( byte[] ) hunks.elementAt( i );
      System.arraycopy( hunk, 0, code, got, hunk.length);
      got += hunk.length;
    }

    i = 0;
    if ( got > 0 && code[ 0 ] == 0x10 ) len = fetchChar( code, 1 ) - 1;

    try {
      while ( i < got ) {
        int insIP = ip + i;
        // insIP is taken before reading the opcode so each line is addressed at its first byte.
        int opcode = code[ i++ ] & 0xff;

        // Prefix 0xd8 selects the extended opcode table.
        if ( opcode == 0xd8 ) {
          opcode = code[ i++ ] & 0xff;
          opcode += 256;
        }

        // The names and sizes tables are indexed by opcode, with extended opcodes from 256 up.
        String line = VMDebugData.opNames[ opcode ];
        int opLen = VMDebugData.opSizes[ opcode ];
        // Variable-length instructions: size follows from the count after
        // the opcode.
        if ( opLen == -1 )
          opLen =
          ( opcode == 47 ) ?
            6 + 2 * fetchChar( code, i )
           :
            2 + ( ( opcode == 163 ) ? 4 : 6 ) * fetchChar( code, i ) + 2;

        // Example: opcode 47 with count 3 has 6 + 2*3 = 12 operand bytes; opcode 163 with count 2
        // has 2 + 4*2 + 2 = 12, and another variable opcode with count 2 has 2 + 6*2 + 2 = 16.
        while ( --opLen >= 0 )
          line += " " + Util.rawHex( code[ i++ ] & 0xff, 2 );

        DebugByteCodeLine dbcl =
         new DebugByteCodeLine( line, opcode, new DebugAddress( module,insIP ) );
        v.addElement( dbcl);
      }
    } catch ( Throwable x ) {}

    // A read past the end stops decoding, and the lines decoded so far are still cached.
    _byteCodeCache.put( key, v );
    return v;
  }

  public Vector getByteCode( DebugMethod method) throws IDEError {
    // Cached per method in addition to the range cache.
    Vector v = ( Vector ) _byteCode.get( method);
    if ( v != null )
      return v;

    v = disasm( method );
    _byteCode.put( method, v );
    return v;
  }

  public Vector getByteCode( int module, int ip, int len )
                             throws IDEError {
    return disasm( module, ip, len );
  }

  //---------------------------------------------------------------
  //  Method invocation
  //---------------------------------------------------------------

  public static class InvokeResult {
    boolean exception = false;
    long value = 0;

    public void finalize() throws Throwable {
      ObjectCounter.remove( this );
      super.finalize();
    }

    InvokeResult( boolean exception, long value ) {
      ObjectCounter.add( this );
      this.exception = exception;
      this.value = value;
    }

    public long getValue() {
      return value;
    }

    public boolean isException() {
      return exception;
    }
  }

  boolean invokeMethodSupported() {
    // 0x14 is minor version 20.
    return versionCheck( 1, 0x14 );
  }

  synchronized String invokeToString( int ref ) throws IDEError {
    // A 0 reference means the call failed or the object was null.
    ref = objectToString( ref );
    if ( ref == 0 ) return null;
    return stringDisplay( ( DebugClass ) getObjectType( ref ), ref );
  }

  synchronized int objectToString( int ref ) {

    // Invokes toString() on the object and returns the reference of the
    // resulting string, or 0 if that fails.

    try {
      // 0 is the reference for a null object...
      if ( ref == 0 ) return 0;

      // Get the type information for the object's class so that it can
      // be inspected.
      ObjectType type = getObjectType( ref );
      if ( type == null ) return 0;
      if ( !( type instanceof DebugClass ) ) return 0;
      DebugClass ct = ( DebugClass ) type;

      // We must have a class to examine. Objects of non-class type
      // have no toString() to look up here.
      DebugMethod method = null;
      DebugClass stringType = null;
      while ( method == null && ct != null ) {
        for ( int i = 0; i < ct.getMethodCount(); i++ ) {
          DebugMethod m = ct.getMethod( i );

          // Look for a non-static toString() taking only the receiver
          // that returns a java.lang.String.
          if ( m.getName().equals( "toString" ) &&
           ( m.getAttributes() & 2 ) == 0 && m.getArgCount() == 1 ) {
            type = getType( m );
            if ( type instanceof DebugClass ) {
              stringType = ( DebugClass ) type;
              if ( stringType.getFullName().equals(
               "java.lang.String" ) ) {
                method = m;
                break;
              }
            }
          }
        }

        // Dynamic dispatch says go to the next superclass.
        ct = getSuperClass( ct );
      }
      if ( method == null ) return 0;

      // We now have the method, so invoke it on the object.
      InvokeResult rc = invokeMethod(
       getClassType( method ).getModule(), method.getScope().getStartIp(),
        7,
        new int[] { 7 },
        new long[] { ref }
      );
      // An exception in toString gives 0.
      if ( rc.isException() ) return 0; else return ( int ) rc.getValue();
    } catch ( Throwable th ) {
      return 0;
    }
  }

  synchronized InvokeResult invokeMethod
                ( int module, int ip, int returnType, int[] parmTypes,
                  long[] parms ) throws IDEError {
    // Two-word parameters are counted twice, as the frame length expects.
    modificationAllowed();

    // Count the parameter words; types 6 and 12 take two words each.
    int parmWords = 0;
    for ( int i = 0; i < parmTypes.length; i++ )
      switch ( parmTypes[ i ] ) {
        case 6:
        case 12:
          parmWords += 2;
          break;
        default:
          parmWords++;
      }

    invokeCmd( 117, module, ip, parmTypes.length, returnType,parmWords);

    try {
      for ( int i = 0; i < parms.length; i++ ) {
        // Each parameter is a type byte then a long for types 6 and 12, else an int.
        _out.writeByte( parmTypes[ i ] );
        switch ( parmTypes[ i ] ) {
          // These are the large types, that take 8 bytes of space
          case 6:
          case 12:
            _out.writeLong( parms[ i ] );
            break;

          default:
            _out.writeInt( ( int ) parms[ i ] );
            break;
        }
      }
    } catch ( Throwable e ) {
      host.comError( e );
    }

    // One flag byte says whether an exception was thrown; then an int for the exception or a
    // 4-byte return, or a long for types 6 and 12.
    boolean exception = byteReply() != 0;
    long value;

    if ( exception )
      value = getInt();
    else
      switch ( returnType ) {
        default:
          value = ( long ) getInt();
          break;
        case 6:
        case 12:
          value = getLong();
          break;
      }

     // Check for debug messages being sent from the device
     if ( versionCheck( 1, 0x17 ) ) {
       // On 1.23 or later debug messages printed during the call are drained until an empty one.
       for (;;) {
        cmd( 126 );
        String str = stringReply();
        if ( str.length() == 0 ) break;
        host.printDebugMessage( str );
      }
     }

    // The cache is reloaded since the call may have changed the target's state.
    loadCache();
    return new InvokeResult( exception, value );
  }

  //---------------------------------------------------------------
  //  Class objects
  //---------------------------------------------------------------

  synchronized ObjectType getClassObjectType( int ref )
   throws IDEError {
    Integer key = new Integer( ref );
    ObjectType type = ( ObjectType ) _cache.classObjectTypeCache.get( key );
    if ( type == null ) {
      // Needs 1.21; only class and array types are cached and returned.
      if ( !versionCheck( 1, 0x15 ) ) return null;
      cmd( 118, ref );
      type = readObjectType( byteReply() );
      if ( !( type instanceof DebugClass ) &&
       !( type instanceof ArrayType ) ) return null;
      _cache.classObjectTypeCache.put( key, type );
    }
    return type;
  }

  synchronized int getClassObject( ObjectType type ) throws IDEError {
    Integer clsObject = ( Integer ) _cache.classObjectCache.get( type );
    if ( clsObject == null ) {
      // Asks for the class object of a class (7 with module and class index), of an array (8 with
      // dimensions and base type) or of anything else (10); targets before 1.21 get 0. Results are
      // cached per type.
      if ( !versionCheck( 1, 0x15 ) ) clsObject = new Integer( 0 );
      else
        if ( type instanceof DebugClass ) {
          DebugClass ct = ( DebugClass ) type;
          cmd( 119, 7, ct.getModule(), ct.getClassIndex() );
          clsObject = new Integer( intReply() );
        }
        else
          if ( type instanceof ArrayType ) {
            ArrayType arrayType = ( ArrayType ) type;
            ObjectType baseType = getBaseType( arrayType );
            if ( baseType instanceof DebugClass ) {
              DebugClass bct = ( DebugClass ) baseType;
              cmd( 119, 8,
               arrayType.getDimensions(), 7, bct.getModule(), bct.getClassIndex() );
              clsObject = new Integer( intReply() );
            }
            else {
              cmd( 119, 8,
               arrayType.getDimensions(), baseType.getTypeCode() );
              clsObject = new Integer( intReply() );
            }
          }

          else {
            cmd( 119, 10 );
            clsObject = new Integer( intReply() );
          }

      _cache.classObjectCache.put( type, clsObject );
    }

    return clsObject;
  }

  // -------------------------------------------------------------
  // Screen I/O
  // -------------------------------------------------------------

  public static interface ByteSink {
    public void write( byte data[], int offset, int len ) throws IOException;
    public void flush() throws IOException;
  }

  public static class IconData {
    public ImageIcon icon;
    public byte[] data;
    public int size;
  }

  /**
   * Kept between captures so an unchanged screen costs only the header exchange.
   */
  IconData _screenCache = new IconData();

  private static final int MEMSTATS_ROW_0 = 0;
  private static final int MEMSTATS_ROW_1 = 1;
  private static final int MEMSTATS_ROW_2 = 2;
  private static final int MEMSTATS_ROW_3 = 3;
  private static final int MEMSTATS_ROW_4 = 4;
  private static final int MEMSTATS_ROW_5 = 5;
  public static final int MEMSTATS_NUM_ROWS = 6;
  private static final int MEMSTATS_COLUMN_0 = 0;
  private static final int MEMSTATS_COLUMN_1 = 1;
  private static final int MEMSTATS_COLUMN_2 = 2;
  private static final int MEMSTATS_COLUMN_3 = 3;
  public static final int MEMSTATS_NUM_COLUMNS = 4;

  public IconData getScreenBuffer( BaseDebugAPI.ByteSink screenOut, boolean
                                   firstUpdate ) throws IDEError, IOException {
    // Polls a screen capture on 1.29 or later. The first reply gives width, height, byte size and
    // a checksum; an unchanged checksum ends the exchange early. Otherwise chunks of (length,
    // offset, bytes) are read until a zero length, passed to screenOut as they come, and converted
    // from 16-bit pixels into an image.
    if ( !versionCheck( 1, 0x1d ) ) return null;

    cmd( 136 );
    intReply();

    int width = getInt();
    int height = getInt();
    getInt();
    int size = getInt();
    int crc = getInt();

    // On a first update the cached image is returned even when unchanged, so a new viewer gets a
    // picture.
    if ( crc == _screenCache.size && _screenCache.icon != null ) {
      // Request 0 ends the exchange.
      cmd( 0 );
      noReply();
      return firstUpdate ? _screenCache : null;
    }

    // The byte buffer is allocated once and reused; its size comes from the first capture.
    if ( _screenCache.data == null )
      _screenCache.data = new byte[ size ];

    byte buffer[] = _screenCache.data;

    int got = 0;
    for (;;) {
      cmd( 136 );
      int len = intReply();

      if ( len == 0 )
        break;

      got += len;

      int offset = getInt();
      for ( int i = 0; i < len; i++ )
        buffer[ offset + i ] = ( byte ) getByte();

      if ( screenOut != null )
        screenOut.write( buffer, offset, len );
    }

    // No chunks means no image.
    if ( got == 0 )
      return null;

    // Convert RGB 565 to ARGB 8888
    int intSize = size / 2;
    int[] rgb = new int[ intSize ];
    int byteIndex = 0;

    for ( int i = 0; i < intSize; i++ ) {
      int rgb565 = 0;

      // Pixels are little-endian: bytes 0x1F, 0xF8 give 0xF81F.
      rgb565 += ( buffer[ byteIndex++ ] & 255 );

      rgb565 += ( buffer[ byteIndex++ ] & 255 ) << 8;

      int alpha = 255;
      // Each channel is widened by shifting up and copying its top bits into the new low bits, so
      // full red 31 becomes 255 (31 << 3 = 248, 248 | 248 >> 5 = 255) and 0 stays 0.
      int red = ( rgb565 & 0xF800 ) >> 11;
      red = red << 3;
      red = red | ( red >> 5 );

      int grn = ( rgb565 & 0x07E0 ) >> 5;
      grn = grn << 2;
      grn = grn | ( grn >> 6 );

      int blu = rgb565 & 0x001F;
      blu = blu << 3;
      blu = blu | ( blu >> 5 );

      rgb[ i ] = ( alpha << 24 ) + ( red << 16 ) + ( grn << 8 ) + ( blu << 0 );
    }

    BufferedImage img = new BufferedImage( width, height,
     BufferedImage.TYPE_USHORT_565_RGB );

    img.setRGB( 0, 0, width, height, rgb, 0, width );

    // Stash in cache...
    _screenCache.icon = new ImageIcon( img );
    // The checksum is kept in size for the next comparison.
    _screenCache.size = crc;

    return _screenCache;
  }

  public void pushEvent( int device, int event, int subMessage, int data0,
                         int data1 ) throws IDEError {
    // Needs 1.29; the five values are sent as they are.
    if ( !versionCheck( 1, 0x1d ) ) return;
    cmd( 137, device, event, subMessage, data0, data1 );

    noReply();
  }

  //----------------------------------------------------------------------------
  //  Output helpers
  //----------------------------------------------------------------------------

    // I/O support...
  protected void sayln( Object x ) {
    // Each indent level adds four blanks.
    Util.sayln( Util.blanks( _indent * 4 ) + ( ( x == null ) ? "null" : x.toString() ) );
  }

  protected void say( Object x ) {
    Util.say( x );
  }

  protected void sayln()    { sayln( "" ); }
  protected void say()      { say( "" ); }

  int _indent = 0;

  protected String attributeText( int attributes ) {
    // Names are added in bit order for each set bit.
    String str = "";
    if ( ( attributes & 0x01 ) != 0 ) str += "NATIVE ";
    if ( ( attributes & 0x02 ) != 0 ) str += "STATIC ";
    if ( ( attributes & 0x04 ) != 0 ) str += "VIRTUAL ";
    if ( ( attributes & 0x04 ) != 0 ) str += "FIELD ";
    if ( ( attributes & 0x08 ) != 0 ) str += "METHOD ";
    if ( ( attributes & 0x10 ) != 0 ) str += "CONSTRUCTOR ";
    if ( ( attributes & 0x20 ) != 0 ) str += "FINAL ";
    if ( ( attributes & 0x40 ) != 0 ) str += "PUBLIC ";
    if ( ( attributes & 0x80 ) != 0 ) str += "PROTECTED ";
    if ( ( attributes & 0x100 ) != 0 ) str += "PRIVATE ";
    if ( ( attributes & 0x200 ) != 0 ) str += "LOCAL ";
    if ( ( attributes & 0x400 ) != 0 ) str += "INTERFACE ";
    if ( ( attributes & 0x800 ) != 0 ) str += "SYNCHRONIZED ";
    if ( ( attributes & 0x4000 ) != 0 ) str += "CLASSINIT ";
    return str;
  }

  // Copies a file with progress reporting; a stopped copy is deleted.
  static class FileCopier implements ProgressRunnable {
    private String source;
    private String destination;

    private boolean failed, stopped;

    public void finalize() throws Throwable {
      ObjectCounter.remove( this );
      super.finalize();
    }

    FileCopier ( String src, String dst ) {
      ObjectCounter.add( this );
      source = src;
      destination = dst;
    }

    public void run( ProgressCallback progress ) throws IDEError {
      try {
        final int blockSize = 128 * 1024;
        byte[] buffer = new byte[ blockSize ];
        FileInputStream src = new FileInputStream( source );
        FileOutputStream dst = new FileOutputStream( destination );

        // Progress counts 128 KB blocks against the length at start divided by the block size.
        int maxBlocks = src.available() / blockSize;

        int blocks = 0;
        while ( !stopped ) {
          int got = src.read( buffer );
          blocks++;

          if ( got == -1 ) break;
          dst.write( buffer, 0, got );

          progress.setProgress( blocks , maxBlocks);
        }

        src.close();
        dst.close();

        // A stopped copy deletes the partial destination and is marked failed.
        if ( stopped ) {
          new File( destination ).delete();
          failed = true;
        }
      } catch ( IOException x ) {
        failed = true;
      }
    }

    public void stop() {
      stopped = true;
      failed = true;
    }

    boolean isFailed() { return failed; }
  }

  // Looks up the mirror copy of a file below the bundle path read from the
  // shared mirror directory.
  private File resolveMirror( File f ) throws IDEError {
    final String mirrorName = host.getDebugMirrorName();
    // With no mirror name configured, files are used as they are.
    if ( mirrorName == null || mirrorName.length() == 0 ) return f;

    // Check cache!!!
    File mirror = ( File ) mirrorCache.get( f );
    // A cached mirror is reused only while it still exists.
    if ( mirror != null && mirror.exists() ) {
      return mirror;
    }

    // The bundle prefix is read once, from the first line of the mirror file in the shared mirror
    // directory.
    if ( bundleName == null ) {

      File mirrorFile = new File(
       host.getProperties().getStringProperty( "SharedMirrorDirectory" ) +
       File.separator + mirrorName );
      mirrorFile = cacheIfNetwork( mirrorFile );
      if ( mirrorFile.exists() ) {
        InputStream in = null;
        BufferedReader rdr = null;
        try {
          in = new FileInputStream( mirrorFile );
          rdr = new BufferedReader( new InputStreamReader( in ),
                                   Math.max (1, in.available() ) );
          // Get bundle name
          String line = rdr.readLine();
          if ( line != null )
            bundleName = line;
        } catch ( IOException ioe ) {
        } finally {
          try {
            if ( rdr != null )
              rdr.close();
          }
          catch ( IOException x ) {
          }

          try {
            if ( in != null )
              in.close();
          }
          catch ( IOException x ) {
          }
        }
      }
    }

    mirror = f;
    String path = f.getPath();
    // Paths under the shared bundle or jar-cache directory map to BundleInfo or JarCache below the
    // prefix; e.g. <bundleDir>/x/y.txt becomes <prefix>/BundleInfo/x/y.txt. Other paths go through
    // Util.makeTempFile.
    if ( path.startsWith( getSharedBundleDirectory() ) ) {
      // Base path whacks from beginning of string, to make relative.
      // Also add BundleInfo prefix!!!
      path = File.separator + "BundleInfo" + path.substring( getSharedBundleDirectory().length() );
    } else if ( path.startsWith( getSharedJarCacheDirectory() ) ) {
      // Base path whacks from beginning of string, to make relative.
      // Also add JarCache prefix!!!
      path = File.separator + "JarCache" + path.substring( getSharedJarCacheDirectory().length() );
    } else {
      path = null;
    }
    File cached;
    if ( path != null ) {
       cached = new File( bundleName + path );
    } else {
         cached = Util.makeTempFile( bundleName, f.getPath() );
    }
    cached = cacheIfNetwork( cached );
    if ( cached.exists() ) {
        mirror = cached;
        mirrorCache.put( f, mirror );
    }

    // A miss is remembered, and when the host enforces mirrors it is an error.
    if ( mirror == f ) {
       if (mirrorName != null) {
          if (mirrorMisses.get(f) == null)
          {
             mirrorMisses.put(f, f);
          }
          if (host.getEnforceMirror())
          {
             throw new IDEError( "No mirror found for " + f );
          }
       }
    }
    return mirror;
  }



/**
 * Provides facilities to support debug model implementation.
 */
  /**
   * Interface for streaming output...
   */
  public interface ByteSink {
    /**
     * Write bytes.
     * @param b The bytes to write.
     * @param n The index of the first byte.
     * @param c The number of bytes to write.
     * @exception IOException on I/O error.
     */
    public void write(byte[] b, int n, int c) throws IOException;

    /**
     * Flush output should there be any.
     * @exception IOException on I/O error.
     */
    public void flush() throws IOException;
  }

  static class BaseTypeInfo {
    int size;
    String jarName;
    String filePath;
    String rootPath;
    boolean isArray;

    public static final int BYTE_TYPE = 0;
    public static final int GOTO_TYPE = 1;
    public static final int CASE_TYPE = 2;
    public static final int CHAR_TYPE = 3;
    public static final int INT_TYPE_4 = 4;
    public static final int ELSE_TYPE = 5;
    public static final int INT_TYPE = 6;

    BaseTypeInfo() {
      ObjectCounter.add(this);
    }

    /**
     * @see java.lang.Object#finalize()
     */
    public void finalize() throws Throwable {
      ObjectCounter.remove(this);
      super.finalize();
    }
  }

  // debug file -> jar file
  protected Hashtable _debugJarAssociations = new Hashtable();
  private DebugAPIHost host;
  private String bundleName;
  private Vector debugJars = new Vector();
  private Vector pending = new Vector();
  private Vector bundleEntries = new Vector();
  private Vector debugUnits = new Vector();
  protected ProfileCache _cache;
  private ProfileData currentProfile; // Profile data taken from the cache

  /**
   * Mirrors are tried first. An unmirrored file is also copied to the local cache when a bundle
   * prefix is known and CacheNonMirroredFiles is set; otherwise only when CacheNetworkFiles is
   * set.
   */
  public File cacheFile(File f) throws IDEError {
    File orig = f;
    f = resolveMirror(f);
    if (
      bundleName != null
      && f.equals(orig)
      && host.getProperties().getBoolProperty("CacheNonMirroredFiles")
    ) {
      return cacheNetworkFile(f);
    }
    return cacheIfNetwork(f);
  }

  public void runWithProgress(DebugAPIHost host, String title, ProgressRunnable copyTask, String path) throws IDEError {
    // Runs the task on the calling thread with a callback that ignores progress.
    ProgressCallback pc = new ProgressCallback() {
      public void setProgress(int complete, int total) {
      }

      public void setTitle(String title) {
      }

      public void done() {
      }
    };
    copyTask.run(pc);
  }

  private File cacheIfNetwork(File f) throws IDEError {
    if (!host.getProperties().getBoolProperty("CacheNetworkFiles")) return f;
    return cacheNetworkFile(f);
  }

  private File cacheNetworkFile(File f) throws IDEError {
    String cachePath = host.getNetworkCachePath();
    // Files already inside the cache are returned as they are.
    if (f.getPath().startsWith(cachePath)) {
      return f;
    }
    File cached = Util.makeTempFile(cachePath, "netcache", f.getPath());
    if (!cached.exists()) {
      // A missing file leaves a '.not_exists' marker so it is not looked for again; the cache path
      // is returned either way.
      File cachedNotExists = Util.makeTempFile(cachePath, "netcache", f.getPath() + ".not_exists");
      try {
        if (!cachedNotExists.exists()) {
          // In test mode any uncached file is an error.
          if (host.getProperties().getBoolProperty("TestCacheNetworkFiles")) {
            throw new IDEError("Not in cache: " + f);
          }
          else if (!f.exists()) {
            // Record that the file is missing so it is not looked up again
            cachedNotExists.createNewFile();
          }
          else {
            /*
             * No cached version, so copy the file from the file system...
             */
            cached.getName();
            FileCopier copyTask = new FileCopier(f.getPath(), cached.getPath());
            runWithProgress(
              host, "Caching file", copyTask, f.getPath()
            );
            // A failed or stopped copy deletes the cache file and is an error.
            if (copyTask.isFailed()) {
              cached.delete();
              throw new IDEError("Caching cancelled");
            }
          }
        }
      }
      catch (IOException ioe) {
      }
    }
    return cached;
  }

  public boolean haveBuildBundle() {
    // Only when getInRIMMode is set and some bundle entry was added.
    return host.getInRIMMode() && bundleEntries.size() != 0;
  }

  public void clearBuildBundle() {
    bundleEntries = new Vector();
  }

  public void initBuildBundle() throws IDEError {
    int[] modules = getModules();
    for (int i = 0; i < modules.length; i++) {
      // A core module whose time is below the fixed constant turns off string printing.
      if (
        getModuleName(modules[i]).equals("net_rim_cldc")
        && getModuleTime(modules[i]) < 1118761518
      ) {
        supressPrintStrings();
      }
    }
    // The list is rebuilt from scratch, then the jar lists are recomputed from it.
    clearBuildBundle();
    addExtraBundleInfo(modules);
    setJarFiles();
  }

  public void extractNativeSource(File path, boolean justCache) throws IDEError {
    extractBundles(path, BaseTypeInfo.ELSE_TYPE, ".natives", "src", justCache);
  }

  private void extractBundles(File path, int type, String dirExt, String dstDir, boolean justCache) throws IDEError {
    try {
      // Only entries of the asked kind are extracted.
      for (int i = 0; i < bundleEntries.size(); ++i) {
        BaseTypeInfo typeInfo = (BaseTypeInfo)bundleEntries.elementAt(i);
        String dstpath = path.getPath();
        if (typeInfo.size == type) {
          extractFromJarInfo(dstpath, typeInfo, dirExt, dstDir, justCache);
        }
      }
    }
    catch (IOException ioe) {
    }
  }

  /**
   * Extracts the files named in the cached listing of a bundle entry.
   * @param typeInfo @see BaseTypeInfo
   * @param dirExt the extension of the cached listing file
   * @param justCache if <code>true</code> it will just cache the files and not extract
   */
  void extractFromJarInfo(String dstPath, BaseTypeInfo typeInfo, String dirExt, String dstDir, boolean justCache) throws IOException, IDEError {
    File jarTempFile
      = cacheFile(Util.makeTempFile(getSharedJarCacheDirectory(), typeInfo.jarName + "." + typeInfo.rootPath + dirExt));
    if (!jarTempFile.exists()) {
      return;
    }
    // With justCache set the listing is cached and nothing is extracted.
    if (justCache) return;
    JarArchive jarArchive = new JarArchive(typeInfo.filePath);
    InputStream in = new FileInputStream(jarTempFile);
    BufferedReader rdr = new BufferedReader(new InputStreamReader(in), Math.max(1, in.available()));
    // the names stored here always uses "/"...
    while (true) {
      String line = rdr.readLine();
      if (line == null) {
        break;
      }
      // Names are compared with '/', as the jar stores them.
      line = Util.replace(line, "\\", "/");
      // Only absolute path names, told apart by a colon, are used;
      // the part up to and including ":/" is stripped
      int colon = line.indexOf(":/");
      if (colon == -1) {
        continue;
      }
      line = line.substring(colon + 2);
      // Names with a '..' segment are skipped.
      if (hasParentSegment(line)) {
        continue;
      }
      JarEntryInfo entry = jarArchive.find(line);
      if (entry == null) {
        continue;
      }
      InputStream entryStream = null;
      try {
        entryStream = jarArchive.open(entry);
      }
      catch (IOException ioe) {
        System.out.println("cannot extract " + line);
      }
      if (entryStream == null) {
        continue;
      }
      // Existing destination files are kept.
      File dstFile = Util.makeTempFile(dstPath, dstDir, line);
      if (!dstFile.exists()) {
        // it does not exist but after this it will...
        Util.copyFile(jarArchive.open(entry), dstFile);
      }
      entryStream.close();
    }
    rdr.close();
    in.close();
  }

  private static boolean hasParentSegment(String name) {
    // Example: 'a/../b' gives true, 'a/..b' false.
    String[] parts = name.split("/");
    for (int i = 0; i < parts.length; i++) {
      if (parts[i].equals("..")) {
        return true;
      }
    }
    return false;
  }

  public boolean extractSimulator(File path) {
    // Copies the simulator executable with its data file and the simulator library with its
    // symbols into path, from loose files when the root is '.' or from the jar otherwise; true
    // only if both kinds were found.
    boolean haveFledge = false;
    boolean haveJVM = false;
    try {
      for (int i = 0; i < bundleEntries.size(); ++i) {
        BaseTypeInfo typeInfo = (BaseTypeInfo)bundleEntries.elementAt(i);
        String dstpath = path.getPath();
        switch (typeInfo.size) {
          case BaseTypeInfo.CASE_TYPE: {
            if (typeInfo.rootPath.equals(".")) {
              // Files not contained in a jar are copied directly.
              String exe = typeInfo.filePath;
              String dat = exe.replace(".exe", ".dat");
              if (DebugLog.want_debug()) {
                DebugLog.log("Copying fledge from: " + exe);
              }
              Util.copyFile(exe, dstpath + File.separator + "fledge.exe");
              Util.copyFile(dat, dstpath + File.separator + "fledge.dat");
            }
            else {
              JarArchive jarArchive = new JarArchive(typeInfo.filePath);
              JarEntryInfo entry = jarArchive.find(typeInfo.rootPath + "fledge.exe");
              if (entry == null) {
                break;
              }
              if (DebugLog.want_debug()) {
                DebugLog.log("Extracting fledge from: " + typeInfo.filePath);
              }
              InputStream entryStream = jarArchive.open(entry);
              try {
                Util.copyFile(jarArchive.open(entry), new File(dstpath + File.separator + "fledge.exe"));
              }
              catch (IOException ioe) {
                break;
              }
              entryStream.close();

              entry = jarArchive.find(typeInfo.rootPath + "fledge.dat");
              if (entry == null) {
                break;
              }
              entryStream = jarArchive.open(entry);
              try {
                Util.copyFile(jarArchive.open(entry), new File(dstpath + File.separator + "fledge.dat"));
              }
              catch (IOException ioe) {
                break;
              }
              entryStream.close();
            }
            // Marked found only when both files were copied; a missing entry or failed copy breaks
            // out first.
            haveFledge = true;
          }
          break;
          case BaseTypeInfo.CHAR_TYPE: {
            if (typeInfo.rootPath.equals(".")) {
              // Files not contained in a jar are copied directly.
              String dll = typeInfo.filePath;
              String pdb = dll.replace(".dll", ".pdb");
              if (DebugLog.want_debug()) {
                DebugLog.log("Copying JVM from: " + dll);
              }
              Util.copyFile(dll, path.getPath() + File.separator + "JvmFledgeSimulator.dll");
              if (DebugLog.want_debug()) {
                DebugLog.log("Copying JVM from: " + pdb);
              }
              Util.copyFile(pdb, path.getPath() + File.separator + "JvmFledgeSimulator.pdb");
            }
            else {
              if (DebugLog.want_debug()) {
                DebugLog.log("Extracting JVM from: " + typeInfo.filePath);
              }
              InputStream entryStream;
              JarArchive jarArchive = new JarArchive(typeInfo.filePath);
              JarEntryInfo entry = jarArchive.find(typeInfo.rootPath + "JvmFledgeSimulator.dll");
              // It is okay if this is missing.
              if (entry != null) {
                entryStream = jarArchive.open(entry);
                Util.copyFile(jarArchive.open(entry), new File(dstpath + File.separator + "JvmFledgeSimulator.dll"));
                entryStream.close();
              }
              // Extract the simulator's .pdb file too if it's available
              entry = jarArchive.find(typeInfo.rootPath + "JvmFledgeSimulator.pdb");
              if (entry != null) {
                entryStream = jarArchive.open(entry);
                Util.copyFile(jarArchive.open(entry), new File(dstpath + File.separator + "JvmFledgeSimulator.pdb"));
                entryStream.close();
              }
            }
            // The library counts as found even if its jar entries are missing.
            haveJVM = true;
          }
          break;
          default:
            break;
        }
      }
    }
    catch (IOException ioe) {
    }
    return haveFledge && haveJVM;
  }

  void addBuildBundle(String fileName) throws IDEError {
    // Each line is 'type,jarFile,rootPath'; '#' lines are comments, a '! search first' line marks
    // the entries after it, and unknown types are skipped.
    if (fileName == null) {
      return;
    }
    File f = cacheFile(new File(fileName));
    if (!f.exists()) {
      host.error("ErrorFileNotFound", f);
      return;
    }
    try {
      FileInputStream in = new FileInputStream(f);
      BufferedReader rdr = new BufferedReader(new InputStreamReader(in), Math.max(1, in.available()));
      boolean searchFirst = false;
      while (true) {
        BaseTypeInfo typeInfo;
        String line = rdr.readLine();
        if (line == null) {
          break;
        }
        // a "! search first" line marks the entries after it
        // to be searched first
        if (line.startsWith("! search first")) {
          searchFirst = true;
          continue;
        }
        if (line.startsWith("#")) {
          continue;
        }
        typeInfo = new BaseTypeInfo();
        typeInfo.isArray = searchFirst;
        // A line with missing parts is reported, after which nextToken throws and the read stops.
        StringTokenizer tok = new StringTokenizer(line, ",");
        if (!tok.hasMoreTokens()) {
          host.error("ErrorCorruptPropertyFile", f);
        }
        String type = tok.nextToken();
        if (!tok.hasMoreTokens()) {
          host.error("ErrorCorruptPropertyFile", f);
        }
        String jarFile = tok.nextToken();
        typeInfo.jarName = jarFile;
        typeInfo.filePath = cacheFile(new File(jarFile)).getPath();
        jarFile = jarFile.toLowerCase();
        if (!tok.hasMoreTokens()) {
          host.error("ErrorCorruptPropertyFile", f);
        }
        // always using /, do not mix or we will not match...
        typeInfo.rootPath = Util.replace(tok.nextToken(), "\\", "/");
        if (type.compareToIgnoreCase("Debug") == 0) {
          typeInfo.size = BaseTypeInfo.BYTE_TYPE;
        }
        else if (type.compareToIgnoreCase("Source") == 0) {
          typeInfo.size = BaseTypeInfo.GOTO_TYPE;
        }
        else if (type.compareToIgnoreCase("Fledge") == 0) {
          // For the two simulator kinds the companion .dat or .pdb beside the file is cached too.
          cacheFile(new File(jarFile.substring(0, jarFile.length() - 4) + ".dat"));
          typeInfo.size = BaseTypeInfo.CASE_TYPE;
        }
        else if (type.compareToIgnoreCase("JvmFledgeSimulator") == 0) {
          cacheFile(new File(jarFile.substring(0, jarFile.length() - 4) + ".pdb"));
          typeInfo.size = BaseTypeInfo.CHAR_TYPE;
        }
        else if (type.compareToIgnoreCase("Special") == 0) {
          typeInfo.size = BaseTypeInfo.INT_TYPE_4;
        }
        else if (type.compareToIgnoreCase("NativeSource") == 0) {
          typeInfo.size = BaseTypeInfo.ELSE_TYPE;
        }
        else if (type.compareToIgnoreCase("Jars") == 0) {
          typeInfo.size = BaseTypeInfo.INT_TYPE;
        }
        else {
          continue;
        }
        File f2 = new File(typeInfo.filePath);
        // A missing file is reported but the entry is still added.
        if (!f2.exists()) {
          host.error("ErrorFileNotFound", f2);
        }
        bundleEntries.add(typeInfo);
      }
    }
    catch (IOException e) {
      host.error(new IDEError(e));
    }
  }

  public void setJarFiles() {
    // Splits entries into debug jars, source jars and module jars; search-first entries go to the
    // front of their list.
    debugJars = new Vector();
    pending = new Vector();
    debugUnits = new Vector();
    for (int i = 0; i < bundleEntries.size(); ++i) {
      BaseTypeInfo typeInfo = (BaseTypeInfo)bundleEntries.elementAt(i);
      Vector addTo = null;
      if (typeInfo.size == BaseTypeInfo.BYTE_TYPE) {
        addTo = debugJars;
      }
      else if (typeInfo.size == BaseTypeInfo.GOTO_TYPE) {
        addTo = debugUnits;
      }
      else if (typeInfo.size == BaseTypeInfo.INT_TYPE) {
        addTo = pending;
      }
      if (addTo != null) {
        DebugJar adj = new DebugJar(typeInfo.filePath, typeInfo.rootPath, typeInfo.jarName);
        if (typeInfo.isArray) {
          addTo.insertElementAt(adj, 0);
        }
        else {
          addTo.addElement(adj);
        }
      }
    }
  }

  int getDebugTime(String name) {
    // 0 when the file cannot be read.
    try {
      FileInputStream fin = new FileInputStream(name);
      DebugModule dm = new DebugModule(new DataInputStream(fin));
      int time = dm.getTimeStamp();
      fin.close();
      return time;
    }
    catch (Throwable th) {
      return 0;
    }
  }

  String readBundleInfo(File f) {
    // The first line, or null on failure.
    try {
      FileInputStream in = new FileInputStream(f);
      BufferedReader rdr = new BufferedReader(new InputStreamReader(in), Math.max(1, in.available()));
      // read first line
      String line = rdr.readLine();
      in.close();
      return line;
    }
    catch (IOException ioe) {
    }
    return null;
  }

  File getBundleFileFromCodFile(File bundleDirectory, String moduleName, int moduleTimeStamp) throws IDEError {
    // Looks up <bundleDir>/ByHash/<hash & 0x3ff>/<module>/<time in hex>.txt, whose first line
    // names the bundle; that bundle's .txt is returned, else its .err if present. Example: time
    // 0x5f3a gives 5f3a.txt.
    if (host.getInRIMMode() && DebugLog.want_modules()) {
      DebugLog.log(moduleName + ":" + Integer.toHexString(moduleTimeStamp));
    }
    // Offline work skips the lookup.
    if (host.isWorkOffline()) return null;
    String hash = "ByHash" + File.separator + (moduleName.hashCode() & 0x3ff);
    File timeStampFile = new File(
      bundleDirectory.getPath()
      + File.separator + hash
      + File.separator + moduleName
      + File.separator + Integer.toHexString(moduleTimeStamp) + ".txt"
    );
    File extraInfo = cacheFile(timeStampFile);
    boolean exists = extraInfo.exists();
    if (!exists) {
      return null;
    }
    String info = readBundleInfo(extraInfo);
    if (info == null) {
      return null;
    }
    File bundleFile = new File(bundleDirectory.getPath() + File.separator + info + ".txt");
    if (cacheFile(bundleFile).exists()) {
      return bundleFile;
    }
    bundleFile = new File(bundleDirectory.getPath() + File.separator + info + ".err");
    if (bundleFile.exists()) {
      return bundleFile;
    }
    return null;
  }

  void addExtraBundleInfo(int[] modules) throws IDEError {
    Vector extra = new Vector();
    File bundleDirectory = new File(getSharedBundleDirectory());
    if (modules != null) {
      for (int j = 0; j < modules.length; j++) {
        String moduleName = getModuleName(modules[j]);
        // Module names with '-' are skipped.
        if (moduleName.indexOf('-') != -1) continue;
        int moduleTimeStamp = getModuleTime(modules[j]);
        File debugFile = findDebugFileInCodePath(moduleName);
        if (debugFile != null) {
          int debugTimeStamp = DebugModule.readTimeStamp(debugFile);
          // A module whose debug file on the code path already matches needs no bundle.
          if (debugTimeStamp == moduleTimeStamp) {
            continue;
          }
        }
        File bundleFile = getBundleFileFromCodFile(bundleDirectory, moduleName, moduleTimeStamp);
        // Each bundle is added once.
        if (bundleFile != null && !extra.contains(bundleFile.getPath())) {
          extra.addElement(bundleFile.getPath());
        }
      }
    }
    for (int j = 0; j < extra.size(); j++) {
      addBuildBundle((String) extra.elementAt(j));
      if (DebugLog.want_debug()) {
        DebugLog.log("Bundle: " + (String) extra.elementAt(j));
      }
      host.printDebugMessage("Bundle: '" + ((String) extra.elementAt(j)) + "'\n");
    }
  }

  public File setBuildBundle(int cldcTime, int osTime) throws IDEError {
    File bundleDirectory = new File(getSharedBundleDirectory());
    File cldcBundle = getBundleFileFromCodFile(
      bundleDirectory,
      "net_rim_cldc",
      cldcTime
    );
    if (cldcBundle == null) {
      return null;
    }
    File osBundle = getBundleFileFromCodFile(
      bundleDirectory,
      "net_rim_os",
      osTime
    );
    if (osBundle == null) {
      return null;
    }
    // Accepted only when both core modules point to the same bundle.
    if (!cldcBundle.equals(osBundle)) {
      return null;
    }
    addBuildBundle(cldcBundle.getPath());
    if (DebugLog.want_debug()) {
      DebugLog.log("Bundle: " + cldcBundle.getPath());
    }
    return cldcBundle;
  }

  public Vector getSourceJars() {
    return debugUnits;
  }

  public boolean haveSourceJars() {
    return debugUnits.size() != 0;
  }

  public boolean isSourceFromJar(File f) {
    // Files under the temp path are taken to come from a jar.
    return Util.getCanonicalFile(f).getPath().startsWith(host.getTempPath());
  }

  public File[] getSourcePath() {
    File[] f = new File[debugUnits.size()];
    for (int i = 0; i < debugUnits.size(); ++i) {
      DebugJar jar = (DebugJar)debugUnits.elementAt(i);
      f[i] = Util.getCanonicalFile(Util.makeTempFile(host.getTempPath(), jar.getFileName()));
    }
    return f;
  }

  public File findInJar(DebugJar jar, String builtFileName) {
    String jarEntryName = Util.replace(builtFileName, "\\", "/");
    // Names with a '..' segment are refused.
    if (hasParentSegment(jarEntryName)) {
      return null;
    }
    File jarFile = new File(jar.getFileName());
    JarEntryInfo entry = jar.find(jarEntryName);
    if (entry == null) {
      return null;
    }
    File outputFile = Util.makeTempFile(host.getTempPath(), jarFile.getPath(), jarEntryName);
    // An extracted copy is reused; a failed copy still returns the path.
    if (outputFile.exists()) {
      return outputFile;
    }
    try {
      Util.copyFile(jar.getInputStream(entry), outputFile);
    }
    catch (IOException ioe) {
    }
    return outputFile;
  }

  File findInPreferredJar(String fileName, String preferredJar) {
    /*
     * Search the source jars in order; for each occurrence of a jar's
     * root in the file name, look up the rest of the name in that jar.
     */
    for (int i = 0; i < debugUnits.size(); ++i) {
      DebugJar jar = (DebugJar)debugUnits.elementAt(i);
      if (preferredJar != null && !preferredJar.equals(jar.getFileName())) {
        continue;
      }
      String root = jar.getRoot();
      // the file name uses \, so the root is matched with \ too
      root = Util.replace(root, "/", "\\");
      int pos = -1;
      while (true) {
        // Every place the root occurs is tried, left to right.
        pos = fileName.indexOf(root, pos + 1);
        if (pos == -1) {
          break;
        }
        String jarEntryName = fileName.substring(pos + root.length());
        File f = findInJar(jar, jarEntryName);
        if (f != null) {
          return f;
        }
      }
    }
    return null;
  }

  public File findInJar(DebugClass cls) {
    String fileName = cls.getSourceName();
    String preferredJar = null;
    try {
      DebugModule dm = getDebugModule(cls.getModule());
      // The jar the module's debug info came from is tried first, then all source jars; with no
      // known jar nothing is searched.
      preferredJar = (String)_debugJarAssociations.get(dm);
    }
    catch (IDEError idee) {
    }
    if (preferredJar == null) {
      return null;
    }
    File f = findInPreferredJar(fileName, preferredJar);
    if (f != null) {
      return f;
    }
    return findInPreferredJar(fileName, null);
  }

  ProfileData cachedProfileData() {
    return (ProfileData) _cache.lockObject;
  }

  public void dumpProfileData(PrintStream out) throws IDEError {
    readProfile(out);
  }

  public ProfileData getProfileData() throws IDEError {
    // The profile is read once and kept until refreshed.
    if (currentProfile == null) {
      if (_cache.lockObject == null) {
        readProfile((PrintStream) null);
      }
      currentProfile = cachedProfileData();
    }
    return currentProfile;
  }

  static class FlatSample {
    public int major;
    public int minor;
    public long longValue;
    public int count;

    // Packs two values into one key: major in the high 16 bits, minor in the low 16 bits.
    static Integer pack(int major, int minor) {
      return new Integer((major << 16) + (minor & 0xFFFF));
    }
  }

  static class CacheTables {
    Hashtable entries = new Hashtable();
    Hashtable mappings = new Hashtable();
    Hashtable addresses2 = new Hashtable();
    Hashtable lookups = new Hashtable();
    Hashtable values = new Hashtable();
    Hashtable references = new Hashtable();
    Hashtable indexes = new Hashtable();
    Hashtable addresses = new Hashtable();

    CacheTables() {
      ObjectCounter.add(this);
    }

    /**
     * @see java.lang.Object#finalize()
     */
    public void finalize() throws Throwable {
      ObjectCounter.remove(this);
      super.finalize();
    }

  }

  /**
   * A thread's position: its address, the method there and the source line.
   */
  protected class ThreadLocation {
    protected int thread;
    protected DebugAddress address;
    protected DebugMethod method;
    protected int line;

    /**
     * @see java.lang.Object#finalize()
     */
    public void finalize() throws Throwable {
      ObjectCounter.remove(this);
      super.finalize();
    }

    ThreadLocation(int thread, DebugAddress where) {
      ObjectCounter.add(this);
      this.thread = thread;
      address = where;
      method = BaseDebugAPI.this.getDebugMethod(address);
      if (method == null) {
        line = 0;
      }
      else {
        line = BaseDebugAPI.this.getLine(method, where.getIP());
        // an unknown line is stored as 0
        if (line == -1) {
          line = 0;
        }
      }
    }

    DebugAddress getAddress() {
      return address;
    }

    DebugMethod getMethod() {
      return method;
    }

    int getLineNumber() {
      return line;
    }

    int getThread() {
      return thread;
    }
  }


  private DebugAPIHost host;
  protected Hashtable _jarsAndSource = new Hashtable();
  protected Vector _allDebugFiles = new Vector();

  private ProfileData currentProfile;
  private ProfileData clearedProfile;

  protected DebugCache _cache;

  int _indent;

  protected class FrameInfo {
    protected int thread;
    protected DebugAddress address;
    protected net.rim.debug.model.types.DebugMethod method;
    protected int line;

    public void finalize() throws Throwable {
      ObjectCounter.remove(this);
      super.finalize();
    }

    FrameInfo(int thread, DebugAddress where) {
      ObjectCounter.add(this);
      this.thread = thread;
      address = where;
      method = BaseDebugAPI.this.getDebugMethod(address);
      if ( method == null ) {
        line = 0;
      } else {
        line = BaseDebugAPI.this.getLine(method, where.getIP());
        if ( line == -1 ) {
          line = 0;
        }
      }
    }

    DebugAddress getAddress() {
      return address;
    }

    net.rim.debug.model.types.DebugMethod getMethod() {
      return method;
    }

    int getLineNumber() {
      return line;
    }

    int getThreadId() {
      return thread;
    }
  }

  protected static class BreakpointRecord {
    int bits;
    DebugAddress address;
    int pid;

    BreakpointRecord(int pBits, int pModule, int pIp, int pPid) {
      bits = pBits;
      address = new DebugAddress(pModule, pIp);
      pid = pPid;
    }
  }

  public static class IconData {
    public ImageIcon icon;
    public byte[] data;
    public int size;
  }

  static class FlatSample {
    public int major;
    public int minor;
    public long longValue;
    public int count;

    static Integer pack(int major, int minor) {
      return new Integer((major << 16) + (minor & 0xffff));
    }

  }

  static class CallSample {
    int first;
    int ip;
    int prevModule;
    int fourth;
    long hits;
    int count;

    static Long key(int module, int ip, int section, int offset) {
      long key = 0L;
      key += module & 0xffff;
      key <<= 16;
      key += ip & 0xffff;
      key <<= 16;
      key += section & 0xffff;
      key <<= 16;
      key += offset & 0xffff;
      return new Long(key);
    }
  }


  String escape (String str) {
    // Only < and > are escaped.
    str = Util.replace(str, "<" , "&lt;");
    return Util.replace(str, ">" , "&gt;");
  }

  private synchronized void readProfile (PrintStream out) throws IDEError {
    try {
      // Reads the profile (request 48) into a new ProfileData in the cache, optionally writing XML
      // to out. Counting types read flat and call entries per module; types 11 and 12 on 1.37 or
      // later read raw samples and build flat and call counts here.
      cmd(48);
      long gcRamTicks = longReply();
      int gcRamCount = getInt();
      long gcFullTicks = getLong();
      int gcFullCount = getInt();
      long idleTicks = getLong();
      int idleCount = getInt();
      _cache.lockObject = new ProfileData (this,
          new ProfileSimpleItem (gcRamTicks, gcRamCount, Resources.get("ProfileGCRam")),
          new ProfileSimpleItem (gcFullTicks, gcFullCount, Resources.get("ProfileGCFull")),
          new ProfileSimpleItem (idleTicks, idleCount, Resources.get("ProfileIdle")));
      int profileWhat = host.getProfileWhat();
      if (out != null) {
        out.println ("<profile" +
            "\n    gcRamTicks=\"" + gcRamTicks + "\"" +
            "\n    gcRamCount=\"" + gcRamCount + "\"" +
            "\n    gcFullTicks=\"" + gcFullTicks + "\"" +
            "\n    gcFullCount=\"" + gcFullCount + "\"" +
            "\n    idleTicks=\"" + idleTicks + "\"" +
            "\n    idleCount=\"" + idleCount + "\"" +
            ">");
      }
      if (profileWhat != 11 && profileWhat != 12) {
        int moduleNum;
        int[] modules = getModules();
        for (int i=0; i < modules.length; i++) {
          moduleNum = modules[i];
          net.rim.debug.model.types.DebugModule module = getDebugModule(moduleNum);
          if (module == null) continue;

          if (!versionCheck (1, 19)) {
            cmd(49, moduleNum);

            int ip;
            long ticks;
            int count;
            // Before 1.19 each list ends at ip 0.
            for (;;) {
              ip = intReply();
              if (ip == 0) { break; }
              ticks = getLong();
              count = getInt();
              cachedProfileData().addFlat (moduleNum, ip, ticks, count);
              }
          } else {
            cmd(113, moduleNum);
            int ip = intReply();
            while (ip != 0) {
              long ticks = getLong();
              int count = getInt();
              cachedProfileData().addFlat (moduleNum, ip, ticks, count);
              /*
               * Dig out the function name so the profile XML is much
               * easier to read
               */
              net.rim.debug.model.types.DebugMethod method = getDebugMethod(new DebugAddress(moduleNum,ip));
              if (method != null && out != null) {
                out.println ("<flat method=\"" + escape (method.getName()) + "\"" +
                    " line=\"" + getLine (method, ip) + "\"" +
                    " ip=\"" + ip + "\"" +
                    " ticks=\"" + ticks + "\"" +
                    " count=\"" + count + "\"" +
                    "/>");
              }
              // On 1.19 or later a zero ip ends one reply; the next reply's first ip continues the
              // list, and a zero there ends it.
              ip = getInt ();
              if (ip == 0) {
                ip = intReply ();
              }
            }
          }
        }

        /*
         * Call/cumulative section.
         */
        for (int i=0; i < modules.length; i++) {
          moduleNum = modules[i];
          net.rim.debug.model.types.DebugModule module = getDebugModule(moduleNum);
          if (module == null) continue;
          if (!versionCheck (1, 19)) {
            cmd(50, moduleNum);
            int ip;
            int calleeModule;
            int calleeIP;
            long ticks;
            int count;
            for (;;) {
              ip = intReply();
              if (ip == 0) { break; }
              calleeModule = getInt();
              calleeIP = getInt();
              ticks = getLong();
              count = getInt();
              // Calls into modules without debug info are dropped; a callee of 0,0 is a cumulative
              // entry.
              if (calleeModule != 0 || calleeIP != 0) {
                module = getDebugModule(calleeModule);
                if (module == null) {
                  continue;
                }
              }
              cachedProfileData().addCall (moduleNum, ip, calleeModule, calleeIP, ticks, count);
            }
          } else {
            cmd(114, moduleNum);
            Hashtable cumulative = new Hashtable ();
            int nextIp = intReply();
            while (nextIp != 0) {
              int ip = nextIp;
              int calleeModule = getInt();
              int calleeIP = getInt();
              long ticks = getLong();
              int count = getInt();
              nextIp = getInt ();
              if (nextIp == 0) {
                nextIp = intReply ();
              }
              if (calleeModule != 0 || calleeIP != 0) {
                module = getDebugModule(calleeModule);
                if (module == null) {
                  continue;
                }
              }
              if (out != null) {
                net.rim.debug.model.types.DebugMethod from = getDebugMethod(new DebugAddress(moduleNum,ip));
                if (from != null) {
                  if (calleeModule != 0 && calleeIP != 0) {
                    net.rim.debug.model.types.DebugMethod to = getDebugMethod(new DebugAddress(calleeModule,calleeIP));
                    if (to != null) {
                      out.println ("<call ticks=\"" + ticks + "\" count = \"" + count + "\">");
                      out.println ("  <from method=\"" + escape (from.getName()) + "\"" +
                          " line=\"" + getLine (from, ip) + "\"" +
                          " ip=\"" + ip + "\"/>");
                      out.println ("  <to method=\"" + escape (to.getName()) + "\"" +
                          " line=\"" + getLine (to, calleeIP) + "\"" +
                          " ip=\"" + calleeIP + "\"/>");
                      out.println ("</call>");
                    }
                  } else {
                    out.println ("<cumulative ticks=\"" + ticks + "\" count = \"" + count + "\"" +
                        " method=\"" + escape (from.getName()) + "\"" +
                        " line=\"" + getLine (from, ip) + "\"" +
                        " ip=\"" + ip + "\"/>");
                  }
                }
              }
              cachedProfileData().addCall (moduleNum, ip, calleeModule, calleeIP, ticks, count);
            }
          }
        }
      } else if (versionCheck(1, 37)) {
        Hashtable recursionCheckHT;

        /*
         * Read raw data.
         */
        cmd (145);
        int totalSamples = intReply ();
        int maxSection = getUnsignedShort();

        int[] sections = new int[totalSamples];
        int[] offsets = new int[totalSamples];

        net.rim.debug.model.types.DebugMethod method;
        int moduleNum, ip, cs, realCS, line;
        boolean trace, first = true;
        int index = 0;

        recursionCheckHT = new Hashtable();

        cs = unsignedShortReply();
        while (cs != 0) {
          // Section values at or below maxSection start a new sample; larger ones are trace frames
          // in the current sample, offset by maxSection.
          if (cs <= maxSection) {
            trace = false;
            // This means it's a sample.
            recursionCheckHT = new Hashtable();
            if (out != null) {
              if (!first) {
                out.println ("</sample>");
              }
              first = false;
            }
          } else {
            trace = true;
          }
          ip = getUnsignedShort();
          realCS = cs;
          if (realCS >= maxSection) {
            realCS -= maxSection;
          }
          method = getDebugMethod(new DebugAddress(realCS,ip));
          // Within a sample a method already seen in its trace is skipped, so recursion counts
          // once.
          if (method == null || recursionCheckHT.get(method) == null) {
            sections[index] = cs;
            offsets[index] = ip;

            if (out != null) {
              out.print (trace ? "  <trace " : "<sample ");
              if (method == null) {
                out.print ("cs=\"" + (cs) + "\" ip=\"" + ip + "\"");
              } else {
                line = getLine (method, ip);
                out.print ("method=\"" + (escape (method.getName())) + "\" line=\"" + line + "\" ip=\"" + (ip) + "\"");
              }
              out.println (trace ? "/>" : ">");
            }

            index++;
            if (method != null && cs >= maxSection) {
              // Ignore null methods, and false recursive calls.
              recursionCheckHT.put(method,method);
            }
          }
          cs = getUnsignedShort();
          if (cs == 0) {
            cs = unsignedShortReply();
          }
        }
        if (out != null) {
          if (!first) {
            out.println ("</sample>");
          }
        }

        Hashtable ht = new Hashtable();
        int prevModuleNum, prevIP;
        int ticks;

        for (int i=0; i< index; i++) {
          moduleNum = sections[i];
          ticks = 1;
          // Only sample heads add a tick to the flat table; trace frames add 0.
          if (moduleNum > maxSection) {
            ticks = 0;
            moduleNum -= maxSection;
          }
          if (getDebugModule(moduleNum) == null) continue;
          ip = offsets[i];

          Integer key = FlatSample.pack (moduleNum, ip);
          FlatSample fi = (FlatSample) ht.get (key);
          if (fi == null) {
            fi = new FlatSample ();
            fi.major = moduleNum;
            fi.minor = ip;
            ht.put (key, fi);
          }
          fi.longValue += ticks;
        }

        Enumeration e = ht.keys ();
        while (e.hasMoreElements()) {
          FlatSample fi = (FlatSample) ht.get (e.nextElement());
          cachedProfileData().addFlat (fi.major, fi.minor, fi.longValue, fi.count);
        }

        ht = new Hashtable ();
        // Each trace frame counts a hit for itself and, when the previous entry is also a trace
        // frame, for the caller-callee pair.
        for (int i=1; i<index; i++) {
          moduleNum = sections[i];
          if (moduleNum >= maxSection) {

            moduleNum -= maxSection;
            if (getDebugModule(moduleNum) == null) continue;
            ip = offsets[i];

            prevIP = offsets[i-1];

            /*
             * Not a complete call graph record, just enough info
             * to keep track of the various incoming calls to a function.
             */

            Long key = CallSample.key(moduleNum, ip, 0, 0);
            CallSample ci = (CallSample) ht.get (key);
            if (ci == null) {
              ci = new CallSample ();
              ci.first = moduleNum;
              ci.ip = ip;
              ht.put (key, ci);
            }
            ci.hits++;

            prevModuleNum = sections[i-1];
            if (prevModuleNum >= maxSection) {
              prevModuleNum -= maxSection;
              if (getDebugModule(prevModuleNum) == null) continue;

              key = CallSample.key(moduleNum, ip, prevModuleNum, prevIP);
              ci = (CallSample) ht.get (key);
              if (ci == null) {
                ci = new CallSample ();
                ci.first = moduleNum;
                ci.ip = ip;
                ci.prevModule = prevModuleNum;
                ci.fourth = prevIP;
                ht.put (key, ci);
              }
              ci.hits++;
            }
          }
        }

        e = ht.keys();
        while (e.hasMoreElements()) {
          CallSample ci = (CallSample) ht.get (e.nextElement());
          cachedProfileData().addCall (ci.first, ci.ip, ci.prevModule, ci.fourth, ci.hits, ci.count);
        }
      }

      // Totals are computed once all entries are in.
      cachedProfileData().summarize();
    } catch (Throwable e) {
      e.printStackTrace ();
    } finally {
      if (out != null) {
        out.println ("</profile>");
      }
    }
  }

  public void refreshProfileData() throws IDEError {
    currentProfile = null;
    getProfileData();
  }

  public void programRanForAWhile() {
    // A run makes the shown profile stale.
    currentProfile = null;
  }

  public boolean canRefreshProfileData() {
    // Refreshing makes sense when nothing is shown or the cache holds newer data.
    return currentProfile == null || currentProfile != _cache.lockObject;
  }

  public boolean canClearProfileData() {
    if (isRunning()) return true;
    return (currentProfile != null && currentProfile != clearedProfile);
  }

  public synchronized void clearProfile() throws IDEError {
    // Request 52 clears the target's counts; the empty profile read back is remembered.
    cmd (52);
    noReply ();
    _cache.lockObject = null;
    currentProfile = null;
    getProfileData ();
    clearedProfile = currentProfile;
  }

  // Falls back to type 0 when the VM version does not support the
  // requested profile type; returns whether the VM accepted it.
  public synchronized boolean  setProfileType(int type) throws IDEError {
    if (type == 8 && !versionCheck(1, 14)) {
      type = 0;
    }
    if (type == 9 && !versionCheck(1, 24)) {
      type = 0;
    }
    if (type == 10 && !versionCheck(1, 35)) {
      type = 0;
    }
    if (type == 11 || type == 12) {
      if (!versionCheck(1, 37)) {
        type = 0;
      }
    }
    // Types 11 and 12 return an accepted flag; on 1.41 or later request 158 follows.
    cmd(51, type);
    boolean ok = true;
    if (type == 11 || type == 12) {
      // Some platforms don't support timeline.
      ok = intReply() != 0;
      if (versionCheck (1, 41))
      {
        final int ensureCommandBufferClear = 1;
        cmd (158, ensureCommandBufferClear);
        noReply ();
      }
    } else {
      noReply ();
    }
    return ok;
  }

  protected void dumpField (net.rim.debug.model.types.DebugField field) {
    sayln (field.getName());
    _indent++;
    sayln ("Offset: " + field.getOffset ());
    sayln ("Attribute: " + attributeText (field.getAttributes ()));
    _indent--;
  }

  protected void dumpLine (net.rim.debug.model.types.SourceLine line) {
    sayln ("offset=" + Util.hex (line.getAddress()) + " line=" + line.getLineNumber ());
  }

  protected void dumpScope (net.rim.debug.model.types.MethodSignature scope) {
    sayln ("Scope: " + Util.hex (scope.getStart()) + ":" + Util.hex (scope.getEnd()));
  }

  protected void dumpLocal (net.rim.debug.model.types.DebugLocal local) {
    sayln (local.getName() + ": " + local + " type=" + local.getType ());
    _indent++;
    dumpScope (local.getScope ());
    _indent--;
  }

  protected void dumpMethod (net.rim.debug.model.types.DebugMethod method) {
    dumpField (method);
    dumpScope (method.getScope ());
    Object[] lines = method.getLines ();
    if (lines.length != 0) {
      sayln ("Lines:");
      _indent++;
      for (int i=0; i < lines.length; i++) {
        dumpLine ((net.rim.debug.model.types.SourceLine) lines[i]);
      }
      _indent--;
    }
    if (method.getLocalCount () != 0) {
      sayln ("Locals:");
      _indent++;
      for (int i=0; i < method.getLocalCount (); i++) {
        dumpLocal (method.getLocal (i));
      }
      _indent--;
    }
  }

  protected void dumpClassType (net.rim.debug.model.types.DebugClass cls) {
    sayln ("Class: " + cls.getName() + ":" + System.identityHashCode(cls));
    if (cls.getSuperClass () != null) {
      sayln ("Super: " + cls.getSuperClass().getName ());
    }
    sayln ("File: " + cls.getFileName ());
    if (cls.getMethodCount() != 0) {
      sayln ("Methods:");
    }
    _indent++;
    int i;
    for (i=0; i < cls.getMethodCount (); i++) {
      dumpMethod (cls.getMethod (i));
    }
    _indent--;
    if (cls.getFieldCount() != 0) {
      sayln ("Fields:");
    }
    _indent++;
    for (i=0; i < cls.getFieldCount (); i++) {
      dumpField (cls.getField (i));
    }
    _indent--;
    if (cls.getStaticCount() != 0) {
      sayln ("Statics:");
    }
    _indent++;
    for (i=0; i < cls.getStaticCount (); i++) {
      dumpField (cls.getStatic (i));
    }
    _indent--;
  }

  protected void dumpType (net.rim.debug.model.types.ObjectType type) {
    if (type instanceof net.rim.debug.model.types.DebugClass) {
      dumpClassType ((net.rim.debug.model.types.DebugClass)type);
    }
  }

  protected void dumpModule (net.rim.debug.model.types.DebugModule module) {
    sayln ("Module: " + module);
    _indent++;
    for (int i=0; i < module.getTypeCount (); i++) {
      dumpType (module.getType (i));
    }
    _indent--;
  }

  protected void dumpAll () throws IDEError {
    try {
      // for debugging...
      say ("-----");
      int moduleNum;
      net.rim.debug.model.types.DebugModule dm;
      int[] modules = getModules();
      for (int i=0; i < modules.length; i++) {
        moduleNum = modules[i];
        dm = getDebugModule(moduleNum);
        if (dm != null) dumpModule (dm);
      }
      say ("-----");
    } catch (Throwable t) {
      t.printStackTrace ();
    }
  }

  public void dump() {
    DumpThread d = new DumpThread();
    d.start();
  }

  protected class DumpThread extends Thread {
    public void run () {
      try {
        dumpAll();
      } catch (Throwable t) {
        say ("Dumper error:" + t.toString());
        t.printStackTrace();
      }
    }
  }

  boolean getInRIMMode() {
    return host.getInRIMMode();
  }


  /**
   * Display row i shows raw row memStatsRowOrder[i] and display column j raw column
   * memStatsColumnOrder[j]; e.g. display row 0 shows raw row 3.
   */
  private static int memStatsRowOrder[] = {3, 0, 5, 1, 2, 4};
  private static int memStatsColumnOrder[] = {3, 1, 0, 2};
  private static String memStatsColumnNames[] = {
    Resources.get("MemStatsAllocated"), Resources.get("MemStatsObjectSize"),
    Resources.get("MemStatsFree"), Resources.get("MemStatsObjectCount")
  };

  public static String GetMemStatsColumnName(int col) {
    return memStatsColumnNames[memStatsColumnOrder[col]];
  }

  public static String GetMemStatsRowNameHeading() {
    return Resources.get("MemStatsName");
  }

  private static String memStatsRowNames[] = {Resources.get("MemStatsRAM"), Resources.get("MemStatsTransient"),
      Resources.get("MemStatsPersist"), Resources.get("MemStatsObjects"), Resources.get("MemStatsCode"), Resources.get("MemStatsFlash")};

  public static String GetMemStatsRowName(int row) {
    return memStatsRowNames[memStatsRowOrder[row]];
  }

  /**
   * get the system memory statistics, rows and columns in display order
   */
  public synchronized int[][] getMemStats() throws IDEError {
    // Reads five raw rows of four values; row 5 is computed: column 2 copies row 1, columns 0, 1
    // and 3 sum rows 1, 2 and 4.
    if (_cache.memStats == null) {
      int values[][];

      cmd (46);
      values = new int[6][4];
        noReply ();
        for (int i=0; i< 5; i++) {
          for (int j=0; j < 4; j++) {
            values[i][j] = getInt();
          }
        }
        _cache.memStats = values;

        // totals
        values[5][2] = values[1][2];
        values[5][0] = values[1][0]
            + values[2][0]
            + values[4][0];
        values[5][3] = values[1][3]
            + values[2][3]
            + values[4][3];
        values[5][1] = values[1][1]
            + values[2][1]
            + values[4][1];
      }

    // A reordered copy is returned, so the cached raw table stays intact.
    int retvals[][] = new int[6][4];
    for (int i=0; i < 6; i++) {
      for (int j=0; j < 4; j++) {
        retvals[i][j] = _cache.memStats[memStatsRowOrder[i]][memStatsColumnOrder[j]];
      }
    }
    return retvals;
  }

  public void mustBePaused() throws IDEError {
    // Throws a silent error, which the host need not show.
    if (!isPaused()) {
      throw new IDESilentError (Resources.get("ErrorNotPaused"));
    }
  }

  public void mustNotBeRunning() throws IDEError {
    if (isRunning()) {
      throw new IDESilentError (Resources.get("ErrorNotPaused"));
    }
  }

  public void mustBeRunning() throws IDEError {
    if  (!isRunning()) {
      Util.throwError("ErrorNotRunning");
    }
  }

  static net.rim.debug.model.types.ObjectType arrayElementType(net.rim.debug.model.types.ArrayType arrayType) {
    // The element type of an n-dimensional array is an (n-1)-dimensional array of the innermost
    // base; e.g. int[][][] gives int[][].
    net.rim.debug.model.types.ObjectType baseType = arrayType.getElementType();
    int dims = arrayType.getDimensions();
    if (dims == 1 ) {
      return baseType;
    }
    String name = baseType.getTypeName();
    for (int i = 1; i<dims; i++) {
      name = name + "[]";
    }
    while (baseType instanceof net.rim.debug.model.types.ArrayType) {
      baseType = ((net.rim.debug.model.types.ArrayType)baseType).getElementType();
    }
    return new net.rim.debug.model.types.ArrayType(name, 8, 0, baseType, dims-1);
  }

  protected void setWatchBreak(int ref, int field, int len) throws IDEError {
    throw new IDEError("not supported");
  }

  boolean invokeMethodSetHeapCap(int cap) throws IDEError {
    // A cap of 0 sends nothing; other caps need 1.34.
    if (cap == 0) {
      return true;
    }
    if (!versionCheck(1,34)) {
      return false;
    }
    cmd(143,cap);
    // No reply.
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
    // Older targets report 2.
    if (!versionCheck(1,39)) {
      return 2;
    }
    cmd(147);
    return intReply();
  }

  public String getSampleDumpName() throws IDEError {
    // A length then one byte per character; older targets give null.
    if (versionCheck(1,45)) {
      cmd(165);
      int size = intReply();
      char c[] = new char[size];
      for (int i=0; i < size; i++) {
        c[i] = (char) getByte();
      }
      return new String(c);
    }
    return null;
  }

  public static Transport getTransport(String commType) {
    // 'usb...' selects USB, 'remote...' a remote transport with the rest of the name, anything
    // else a socket; matching ignores case.
    commType = commType.toLowerCase();
    if (commType.startsWith("usb")) {
      return new TransportUSB(commType);
    }
    if (commType.startsWith("remote")) {
      return new TransportRemote(commType.substring("remote".length()));
    }
    return new TransportSocket ();
  }


  public interface ByteSink {
    public void write (byte[] data, int offset, int len) throws IOException;
    public void flush () throws IOException;
  }

}
