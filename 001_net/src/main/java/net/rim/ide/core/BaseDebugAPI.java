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

public class BaseDebugAPI implements VMConst
{
    protected class FrameInfo
    {
        protected int thread;
        protected DebugAddress address;
        protected DebugMethod method;
        protected int line;

        public void finalize() throws Throwable
        {
            ObjectCounter.remove( this );
            super.finalize();
        }
        FrameInfo( int thread, DebugAddress address )
        {
            // Each tracked object is added to ObjectCounter in its constructor and removed in
            // finalize. These calls must stay paired for the counts to balance.
            ObjectCounter.add( this );
            this.thread = thread;
            this.address = address;
            this.method = getDebugMethod( this.address );
            // With no method, or no line mapping for the IP (getLine returns -1), the line is
            // stored as 0 rather than -1.
            if( this.method == null )
            {
                this.line = 0;
            }
            else
            {
                this.line = getLine( this.method, address.getIP() );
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
            // Either side may be a DebugMethod or a bare MethodSignature. This lets a list sorted
            // by offset be searched with a signature as the key. Any other type throws
            // ClassCastException.
            MethodSignature x = ( a instanceof DebugMethod )?((DebugMethod)a).getSignature():(MethodSignature)a;
            MethodSignature y = ( b instanceof DebugMethod )?((DebugMethod)b).getSignature():(MethodSignature)b;
            return x.getOffset() - y.getOffset();
        }
    }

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
            // Both arguments must be DebugClass instances, and the order is by name only.
            return ( (DebugClass)a ).getName().compareTo( ( (DebugClass)b ).getName() );
        }
    }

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
            // This wakes one thread waiting on this same notifier object. A waiter must hold this
            // object's monitor while it waits, or the notify can be missed.
            synchronized( this )
            {
                notify();
            }
        }
        /**
         * Deliberately does nothing: only the stop event matters to this notifier.
         */
        public void programRanForAWhile()
        {
        }
    }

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

    static class FlatSample
    {
        public int major;
        public int minor;
        public long longValue;
        public int count;

        // Packs major into the high 16 bits and minor into the low 16 bits
        static Integer pack( int major, int minor )
        {
            // minor is masked so a negative value cannot borrow from major. For example, pack(2,
            // 5) is 0x00020005 = 131077, and pack(1, -1) is 0x0001FFFF. major is not masked, so
            // any bits above bit 15 are shifted out of the int.
            return new Integer( ( major << 16 ) + ( minor & 0xFFFF ) );
        }
    }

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
            // first ends up in bits 48 to 63 and offset in bits 0 to 15. Each value is masked to
            // 16 bits so a negative value cannot spill into its neighbour. For example, key(1, 2,
            // 3, 4) is 0x0001000200030004.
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

    protected TransportWriter _out;
    protected InputReader _in;
    protected Transport _transport;
    protected DebugNotifier _notifier;
    protected int _running;
    protected EventThread _notifyThread;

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
            // Values go out big-endian, high byte first, to match InputReader. writeLong sends the
            // high int first.
            writeShort( i >> 16 );
            writeShort( i );
        }
        void writeLong( long l ) throws IOException
        {
            writeInt( (int)( l >> 32 ) );
            writeInt( (int)l );
        }
        void writeShort( int i ) throws IOException
        {
            writeByte( i >> 8 );
            writeByte( i );
        }
    }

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
            // Reads are big-endian: the high half arrives first. The result is signed, so
            // 0xFFFFFFFF on the wire becomes -1.
            int i = readUnsignedShort();
            i <<= 16;
            i += readUnsignedShort();
            return i;
        }
        long readLong() throws IOException
        {
            long l = readInt();
            l <<= 32;
            // The low word is masked so its sign bit is not extended. Without the mask a low word
            // such as 0x80000000 would subtract from the high half instead of filling the low 32
            // bits.
            l += readInt() & 0xffffffffL;
            return l;
        }
        short readShort() throws IOException
        {
            int s = readUnsignedShort();
            return (short)s;
        }

        String readString() throws IOException
        {
            int len = readUnsignedShort();
            StringBuffer s = new StringBuffer( len );
            // Each byte becomes one char in the range 0 to 255. A zero length gives an empty
            // string, and the longest string is 65535 chars.
            while( --len >= 0 )
            {
                s.append( (char)readUnsignedByte() );
            }
            String str = s.toString();
            return str;
        }
    }

    protected int _status = 0x88;
    protected int _frames;
    protected int _opcode;
    protected int _frame;
    protected Vector _tempBreak;
    protected Vector _lastTempBreak;
    private DebugAPIHost host;
    protected boolean _breakLost;
    protected boolean _breakMoved;

    protected Timer _longRunTimer;
    protected boolean _longRunTimerStopped;
    protected Object _longRunTimerSync;
    ActionListener _longRunTimerListener;
    protected int _longRunTimerCount;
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
    protected String _simulatorSessionName = null;
    protected Vector _modules = new Vector();
    protected Hashtable _classLookup = new Hashtable();
    protected Hashtable _sortedMethods = new Hashtable();
    protected Hashtable _resolvedModules = new Hashtable();
    protected Hashtable _indexedClasses = new Hashtable();
    protected Hashtable _moduleClasses = new Hashtable();
    protected Hashtable _fileClasses = new Hashtable();
    protected Hashtable _byteCode = new Hashtable();
    protected Hashtable _debugJarAssociations = new Hashtable();
    protected Hashtable _jarsAndSource = new Hashtable();
    protected Vector _allDebugFiles = new Vector();
    protected Vector _sortedClasses;
    protected boolean _dontSortClasses;
    protected boolean _classesNeedSort;
    protected String _namedProcess;
    protected String _unnamedProcess;
    protected Hashtable _processNames = new Hashtable();
    protected boolean _printStrings;
    protected boolean _supressPrintStrings;
    protected boolean _catchExceptions;
    protected boolean _breakOnNew;
    protected boolean _breakOnGC;
    protected int _profileType;
    protected boolean _firstRun;
    protected int _lastRequest;
    protected int _objNumberMask;
    protected DebugType[] _baseTypes = new DebugType[14];
    protected boolean _bulkObjectLoadStarted;
    private Vector debugJars = new Vector();
    private Vector pending = new Vector();
    private int debugIndex;
    private Vector bundleEntries = new Vector();
    private Vector debugUnits = new Vector();
    private ProfileData currentProfile;
    private ProfileData clearedProfile;
    private String lastSimPackage;
    private boolean profilingEnabled;
    private String bundleName;
    private Hashtable resolvedNames = new Hashtable();
    private Hashtable mirrorCache = new Hashtable();
    /**
     * @return the sharedBundleDirectory
     */
    String getSharedBundleDirectory()
    {
        // Read from the host properties on first use and cached. A null property is not cached, so
        // it is looked up again on every call.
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

    private Vector criticalModules = new Vector();
    private Hashtable cachedLookups = new Hashtable();
    private int pendingCount = 0;
    private boolean criticalMissing;
    private boolean criticalWarned;
    protected Hashtable _unknownModules = new Hashtable();
    protected ProfileCache _cache;

    /**
     * Flush the queue of outgoing commands and read exactly two bytes from the
     * VM.  These two bytes constitute the reply.
     */
    protected short turnaround() throws IDEError
    {
        short s = 0;
        try
        {
            // The flush must come before the read. Otherwise queued commands may never reach the
            // VM, and the read would block waiting for a reply to them.
            _out.flush();
            s = (short)_in.readShort();
        }
        catch( Throwable x )
        {
            // If comError returns instead of throwing, the reply is reported as 0.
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
        // The 2-byte reply is read only so that the call waits until the VM has consumed the
        // commands.
        turnaround();
    }

    /**
     * Read one byte from the VM.
     */
    protected int getByte() throws IDEError
    {
        try
        {
            // On failure the value is handed to comError and 0 is returned if that call comes
            // back, so callers cannot tell a read error from a real 0. The same holds for the
            // other get methods, and getString returns null.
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
        return 0;
    }

    protected int getChar() throws IDEError
    {
        try
        {
            // Result range is 0 to 65535, the same as getUnsignedShort.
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
            // readShort sign-extends, so the range is -32768 to 32767.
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
            // The mask undoes the sign extension from readShort: 0xFFFF reads as 65535, not -1.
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
        // The 2-byte turnaround reply comes first, then the payload. Both must be read in this
        // order to stay in step with the stream. The same applies to the other reply methods.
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

    protected void cmd( int req ) throws IDEError
    {
        // The request is recorded before anything is written, so it is set even when the write
        // fails and comError is called.
        _lastRequest = req;
        try
        {
            // Every command frame starts with a 2-byte length that counts the request byte and its
            // parameters but not the length field itself. Here there is only the request byte, so
            // the length is 1.
            _out.writeShort( 1 ); // command length
            _out.writeByte( req );
            if( DebugLog.want_request() )
            {
                // Logging indexes requestNames by req, so when request logging is on, req must be
                // a valid index into that table.
                DebugLog.log( VMDebugData.requestNames[req] );
            }
        }
        catch( Throwable x )
        {
            host.comError( x );
        }
    }

    protected void invokeCmd( int req, int module, int ip, int nParms, int returnType, int parmWords ) throws IDEError
    {
        _lastRequest = req;
        try
        {
            // The length counts the request byte plus four 4-byte header ints (17), one byte per
            // parameter and four bytes per parameter word. Only the header is written here, so the
            // caller must send exactly those parameter bytes and words next, or the VM will read
            // the frame wrongly. For example, nParms = 2 and parmWords = 3 gives 17 + 2 + 12 = 31.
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
            int len = p0.length();
            // The cap keeps the frame length at 5 + 1019 = 1024 at most. Longer strings are cut
            // off silently. A 30-character string goes out with length 35 and a length field of
            // 30.
            if( len > 1019 )
            { // warning, this won't work properly with unicode characters
                len = 1019;
            }

            // Five bytes of overhead: the request byte plus the 4-byte count that precedes the
            // characters.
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
            int len = p0.length;
            if( len > 1019 )
            {
                len = 1019;
            }

            // Same framing as the string form: request byte, 4-byte count, then at most 1019 data
            // bytes.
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
            // 1 request byte + 8 for the long = 9.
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
            // 1 request byte + 4 for the int + 8 for the long = 13.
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
            // 1 request byte + three 4-byte ints = 13.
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
            // 1 request byte + five 4-byte ints = 21.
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
            // 1 request byte + 4 + 4 for the ints + 8 for the long = 17.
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

    protected static class ProfileCache
    {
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
        Hashtable classesByName = new Hashtable();
        int[][] memStats;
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

        DebugValue debugValue;
        DebugMethod methodRef;
        Object lockObject;
        CacheEntry emptyRecord = new CacheEntry();
        Hashtable tagTable = new Hashtable();
        Hashtable ifTable = new Hashtable();
    }

    public void clearMemStatsCache()
    {
        // _cache must already be set. Only memStats is dropped, and every other cached table is
        // kept.
        _cache.memStats = null;
    }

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

    protected Hashtable _byteCodeCache = new Hashtable();
    protected FrameInfo _where;
    protected FrameInfo _display;
}
