package net.rim.ide.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;
import net.rim.debug.vm.model.DebugClass;
import net.rim.debug.vm.model.DebugField;
import net.rim.debug.vm.model.DebugMethod;
import net.rim.debug.vm.model.DebugModule;
import net.rim.debug.vm.model.MethodSignature;

/**
 * Debugger API that caches as much of the VM information as possible and
 * provides high-level access to the debugger.
 */
public class BaseDebugAPI implements VMConst
{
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
            // Paired with ObjectCounter.remove in finalize().
            ObjectCounter.add(this);
            thread = thread_;
            address = where;
            method = getDebugMethod( address );

            // Line 0 stands for "unknown": it is used when no method is found or getLine returns
            // -1. line is never -1.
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
            // Either argument may be a DebugMethod or a bare MethodSignature, so a sorted method
            // list can be compared against a signature key. Any other type throws
            // ClassCastException.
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
            // Orders by ascending signature ordinal. Equal ordinals compare as 0.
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
        modificationAllowed();
        // Called only for its effect before the write; the returned count is discarded.
        getNumLocals();
        if( v.isTwoWords() )
        {
            // Two-word values (long or double) use the long form of the command; others use the
            // int form.
            cmd( 21, _frame, i, v.getRawLong() );
            noReply();
        }
        else
        {
            cmd( 20, _frame, i, v.getRawInt() );
            noReply();
        }
        // The whole cache is reloaded rather than one entry evicted.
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
        // The module fills the high 32 bits and i is added to the low bits. Module 3 and i 5 give
        // 0x0000000300000005.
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
        Long key = longKey( module, i );
        // getStatic and getLongStatic share this map and key. An entry stored by either one is
        // returned by the other for the same module and index.
        Long cached = ( Long )_cache.staticValues.get( key );
        if( cached == null )
        {
            cmd( 38, module, i );
            cached = new Long( intReply() );
            _cache.staticValues.put( key, cached );
        }
        // The int reply was widened into a Long for storage; narrowing back here returns the same
        // int.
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
        // Checked before any cache entry is dropped or any command is sent.
        modificationAllowed();
        Long key = longKey( module, i );
        // The cached entry is dropped before the write is sent, so the next getStatic or
        // getLongStatic asks the VM again.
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
        // Evicting this key makes the next read of this object field go to the VM.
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
        // Evicts only this element. The value is always sent through getRawLong, with no one-word
        // or two-word split.
        _cache.arrayElements.remove( key );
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
        // A null slot means this frame's stack has not been sized yet. The array length is the
        // stack depth reported by the VM, and its elements stay null until each one is fetched.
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
        // getNumStack has allocated the frame array by this point. An index outside the reported
        // depth throws ArrayIndexOutOfBoundsException.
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
        // The cache is updated with the written value instead of being evicted, so a later
        // getStack returns v without asking the VM.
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
        // On VMs older than 1.22 the request is ignored without error.
        if( !versionCheck( 1, 22 ) ) 
        {
            return;
        }
        DebugClass ct = getClassType( f );
        int fieldNum = fieldOffset( f );
        // The booleans travel as 1 or 0.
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

    protected long[] longArrayReply( boolean escaped ) throws IDEError
    {
        return longArray(intReply(), escaped );
    }

    protected long[] longArray(int n, boolean escaped) throws IDEError {
        return longArray(n, escaped, false);
    }
    
    protected long[] longArray(int n, boolean escaped, boolean special2) throws IDEError
    {
        try
        {
            // n must be non-negative; a negative count throws NegativeArraySizeException, which is
            // not caught here. Running out of memory instead reports a fatal error to the host and
            // returns null, so callers can receive null.
            long[] la = new long[n];

            for(int i=0; i < n; ++i)
            {
                long value = getLong();
                // With escaped set, Long.MAX_VALUE on the wire means the real value follows as a
                // separate long reply.
                if (value == Long.MAX_VALUE && escaped) {
                    value = longReply();
                }
                la[i] = value;

                // With special2 set, Long.MAX_VALUE - 1 is a marker followed by one more value,
                // itself subject to the same escape. A following 0 stores Long.MAX_VALUE and
                // anything else stores Long.MAX_VALUE - 1. This lets the two top values be sent as
                // the marker pair.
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

    protected int[] intArray(int n, boolean escaped, boolean special2) throws IDEError
    {
        try
        {
            int[] ia = new int[n];

            for ( int i = 0; i < n; ++i )
            {
                int value = getInt();
                // Same escape and marker scheme as longArray, using Integer.MAX_VALUE and
                // Integer.MAX_VALUE - 1.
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
    
    protected char[] charArray(int n, boolean escaped, boolean special2) throws IDEError
    {
        try
        {
            char[] ca = new char[n];

            for ( int i = 0; i < n; ++i )
            {
                // The value is held in an int and compared against Character.MAX_VALUE (65535) as
                // the escape and 65534 as the marker, before narrowing to char.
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
    
    protected short[] shortArray(int n, boolean escaped, boolean special2) throws IDEError
    {
        try
        {
            short[] sa = new short[n];
    
            for ( int i = 0; i < n; ++i )
            {
                // Short.MAX_VALUE (32767) is the escape and 32766 the marker. The value is
                // narrowed to short only when stored.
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
    
    protected byte[] byteArray(int n, boolean escaped, boolean special2) throws IDEError
    {
        byte[] ba = new byte[n];

        for ( int i = 0; i < n; ++i )
        {
            // Byte values are compared as 0..255. 255 is the escape and 254 the marker, so a
            // marker pair stores -1 (0xFF) or -2 (0xFE) as signed bytes. For example, 254 followed
            // by 0 stores -1. Unlike the other array readers, this one catches no
            // OutOfMemoryError.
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

    protected byte[] getByteArray( boolean escaped ) throws IDEError
    {
        // The element count comes from getInt rather than intReply, unlike byteArrayReply.
        return byteArray( getInt(), escaped );
    }

    protected String unnamedProcessName( int n )
    {
        // Processes 0 and 1 use the named format with the "ProcessRoot" resource as their name.
        // Every other id uses the unnamed format with only the number.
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
        // Older VMs get an empty array, never null.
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
        // VMs from 1.40 on use the escaped array reply. Older ones use a different command and a
        // plain reply.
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
                    // The name is requested by the position in the id array, not by the process
                    // id.
                    cmd( 86, i );
                    pName = stringReply();
                }
                // An empty name falls back to the unnamed format; otherwise the name and id are
                // filled into the named format.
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
        // processObjects is parallel to processIds. getProcessId and getProcessObject read both
        // arrays with the same index.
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
        // A copy is returned so callers cannot alter the cached ids.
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

        // Ids with no recorded name still get a generated name, not null.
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
        // Heap sizes are indexed by process position, parallel to processIds. An unknown process
        // yields 0.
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
        // Both CPU arrays are fetched at most once per cache; a null field means not loaded.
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
        // The last slot holds the total across all processes.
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
        // The last slot holds the recent total across all processes.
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
        if ( _cache.processHeapHighWater == null )
        {
            // On older VMs the field stays null, so this check runs again on every call and 0 is
            // returned.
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
            // Same as the high-water check: older VMs always yield 0, and nothing is cached.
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
        // Loads the thread cache if needed. threadProcesses is read at the index found in
        // threadIds, and 0 is returned for unknown threads.
        getThreads(); // force cache load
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
            // All thread arrays below are parallel to threadIds and use the same index. getProcess
            // and getThreadDeadlocked look up the index in threadIds and read the other arrays
            // with it.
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
                // The wait object is read as the second part of the same status reply, right after
                // the state byte. 0 means the thread is not waiting on an object.
                int statusInfo = getInt();
                _cache.threadWaitObjects[i] = statusInfo;
                // -1 means no dependency. This holds when the thread waits on nothing, the object
                // has no owner, or the owner is not in this thread list.
                threadDependsOn[i] = -1;
                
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
                
                // Before 1.25, CPU figures are recorded as 0 rather than queried.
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
            // The walk below follows each thread to the thread that owns the object it waits on.
            // With 3 threads, maxCount is 7, and a walk stops after at most 9 steps. That is
            // enough to pass every member of any cycle at least twice.
            int maxCount = l.length * 2 + 1; // bounds the walk along a circular chain
 
            // a thread reached more than once along a dependency chain lies on a cycle
            for ( int i = 0; i < l.length; i++ )
            {
                final int[] reachCount = new int[l.length];
                
                int count = 0;
                reachCount[i] ++; 
                
                // Each step moves to the index of the owning thread. A chain with no cycle ends at
                // -1. A chain that enters a cycle goes around until the count limit breaks it, so
                // cycle members reach a count of 2 or more. Threads that only lead into the cycle
                // are reached once and stay unmarked.
                for ( int nextDepends = threadDependsOn[i]; nextDepends != -1; nextDepends = threadDependsOn[nextDepends] )
                {
                    reachCount[nextDepends] ++;
                    
                    // stop following a circular chain
                    if ( count++ > maxCount )
                    {
                        break;
                    }
                }
                
                // Only threads reached more than once are flagged, and flags are never cleared
                // here. A thread waiting on a monitor it owns itself counts as a cycle of one.
                for ( int j = 0; j < l.length; j++ )
                {
                    if ( reachCount[j] > 1 )
                    {
                        _cache.threadDeadlocked[j] = true;
                    }
                }
            }
        }
        // A copy is returned so callers cannot alter the cached ids.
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
        // Lock lists are cached per thread id, with 0 meaning all threads. Callers get the cached
        // array itself, so changes they make persist in the cache.
        int[] monitors = ( int[] )_cache.threadLocks.get( key );
        if ( monitors != null )
        {
            return monitors;
        }

        Vector v = new Vector();

        int obj = 0;
        while ( true )
        {
            // Each call continues from the previous object, starting from 0. A reply of 0 ends the
            // list.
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
        // Loads the thread cache if needed. Unknown threads report false.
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

}
