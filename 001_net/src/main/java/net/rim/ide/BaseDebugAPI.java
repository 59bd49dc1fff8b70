/*
 * Implements the IDE side of a request/reply debug protocol spoken with a VM over a Transport.
 * Each cmd overload frames a request as a 16-bit length, a request byte and big-endian arguments.
 * Each reply is read after turnaround flushes the output and consumes a leading short. Most VM
 * state read while stopped (frames, locals, statics, fields, threads, processes, modules) is
 * memoized in a Cache object that loadCache replaces whenever the target may have changed; parsed
 * debug modules, class lookups and sorted methods live in longer-lived tables. A daemon
 * NotifyThread, woken by setNotifier after each run request, reads status bytes, resumes the VM
 * for unwanted events and reports real stops, while StepThread builds source steps from repeated
 * byte-code steps.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;
import java.util.jar.JarEntry;

import javax.swing.Timer;

import net.rim.b.a.a.p;
import net.rim.b.a.a.r;

class BaseDebugAPI
  implements VMConst
{
  /**
   * Serializes values most significant byte first onto the shared transport; each wider write is
   * built from two calls to the next narrower one, so writeLong ends as eight writeByte calls.
   */
  protected class Output
  {
    void flush()
      throws IOException
    {
      _transport.flush ();
    }

    void writeByte( int i )
      throws IOException
    {
      _transport.writeByte( i );
    }

    void writeInt( int i )
      throws IOException
    {
      // High half first: 0x12345678 is passed on as writeShort(0x1234) and then
      // writeShort(0x5678), matching the order Input.readInt reassembles.
      writeShort( i >> 16 );
      writeShort( i );
    }

    void writeLong( long l )
      throws IOException
    {
      // The cast keeps the low 32 bits, so the long goes out as its high word and then its low
      // word, mirroring Input.readLong.
      writeInt( (int)( l >> 32 ) );
      writeInt( (int)l );
    }

    void writeShort( int i )
      throws IOException
    {
      writeByte( i >> 8 );
      writeByte( i );
    }
  }

  /**
   * Rebuilds multi-byte reply values from single transport bytes in the same
   * most-significant-first order that Output writes them.
   */
  protected class Input
  {
    DataInputStream stream;

    int readUnsignedByte()
      throws IOException
    {
      int i = _transport.readByte ();
      // Masking keeps only the low eight bits of whatever the transport returns, so the result is
      // always 0 to 255 and can be shifted and added safely.
      return i & 0xFF;
    }

    int readUnsignedShort()
      throws IOException
    {
      // Bytes 0x12 then 0x34 give (0x12 << 8) + 0x34 = 0x1234; the final mask keeps the result
      // within 0 to 65535.
      int i = readUnsignedByte ();
      i <<= 8;
      i += readUnsignedByte ();
      return i & 0xFFFF;
    }

    int readInt()
      throws IOException
    {
      // A high half of 0x8000 or more shifts into the sign bit, so the result is the
      // two's-complement int that Output.writeInt split, e.g. 0xFFFF and 0xFFFE give -2.
      int i = readUnsignedShort ();
      i <<= 16;
      i += readUnsignedShort ();
      return i;
    }

    long readLong()
      throws IOException
    {
      // The high word may come back negative from readInt, which is harmless after the 32-bit
      // shift; the low word is masked so 0xFFFFFFFF adds 4294967295 instead of subtracting 1.
      long value = readInt ();
      value <<= 32;
      value += (long)readInt () & 0xFFFFFFFFl;
      return value;
    }

    short readShort()
      throws IOException
    { int s = readUnsignedShort (); 
      return (short)s; 
    }

    String readString()
      throws IOException
    { int len = readUnsignedShort (); 
      StringBuffer buf = new StringBuffer( len );
      while ( --len >= 0 ) 
        buf.append( (char)readUnsignedByte () ); 
      String str = buf.toString();
      return str; 
    }
  }

  protected Output _out;
  protected Input _in;
  protected Transport _transport;
  protected DebugNotifier _notifier;
  /**
   * Count of runs in progress: setNotifier and the StepThread constructor add one, and the stop
   * path in NotifyThread and the end of a step take one away; getStatus reports 132 while it is
   * nonzero.
   */
  protected int _running;
  protected NotifyThread _notifyThread;
  /**
   * Last status byte read by NotifyThread; 136 is set by the constructor and treated by loadCache
   * and isPaused as no stop received yet.
   */
  protected int _status;
  protected int _frames;
  protected int _opcode;
  /**
   * Index of the selected stack frame; it selects the row in the per-frame cache arrays and is
   * sent with frame-specific requests.
   */
  protected int _frame;
  /**
   * Addresses that NotifyThread clears from the VM with request 34 on a real stop; the list then
   * moves to _lastTempBreak and this field becomes null.
   */
  protected Vector _tempBreak;
  protected Vector _lastTempBreak;
  private DebugAPIHost host;
  protected boolean _breakLost;
  protected boolean _breakMoved;
  protected Timer _programRanForAWhileTimer;
  protected int _object;
  protected int _fieldNum;
  protected boolean _exceptionCaught;
  protected DebugAddress _exceptionCatchAddress;
  protected Hashtable _noDebugInfo;
  /**
   * Incremented by go, continUe and every step method; getRunGeneration exposes it so a change
   * shows that a new run has started.
   */
  protected int _runGeneration;
  protected Vector _streams;
  protected int _versionMajor;
  protected int _versionMinor;
  protected boolean _isDevice;
  protected boolean _isSecureDevice;
  protected boolean _isReleaseSimulator;
  protected String _simulatorSessionName;
  /**
   * Parsed debug modules indexed directly by module handle; loadDebugModule grows it as needed and
   * a null slot means not loaded.
   */
  protected Vector _modules;
  /**
   * Maps the t() key of each registered class to its k instance; resolve fills it and resolveClass
   * and findClass read it.
   */
  protected Hashtable _classLookup;
  protected Hashtable _sortedMethods;
  protected Hashtable _resolvedModules;
  /**
   * Per debug module, an array of its classes indexed by s(), used by getClassType(module, index).
   */
  protected Hashtable _indexedClasses;
  protected Hashtable _moduleClasses;
  protected Hashtable _fileClasses;
  protected Hashtable _byteCode;
  protected Hashtable _debugJarAssociations;
  protected Vector _sortedClasses;
  /**
   * While set by loadModules, resolve only flags _classesNeedSort instead of sorting after every
   * module.
   */
  protected boolean _dontSortClasses;
  protected boolean _classesNeedSort;
  protected String _namedProcess;
  protected String _unnamedProcess;
  protected Hashtable _processNames;
  protected boolean _printStrings;
  protected boolean _supressPrintStrings;
  protected boolean _catchExceptions;
  protected boolean _breakOnNew;
  protected boolean _breakOnGC;
  protected int _profileType;
  /**
   * Forces runCmd to send every VM setting on the first run, whatever the remembered values are.
   */
  protected boolean _firstRun;
  /**
   * Request byte of the most recent cmd or invokeCmd call.
   */
  protected int _lastRequest;
  /**
   * Mask applied to refs by refToObjNumber and sameRef; 0 means it has not been fetched yet.
   */
  protected int _objNumberMask;

  /**
   * Type entries indexed by type code, filled in the constructor; getValue and getBaseType look
   * codes up here directly.
   */
  protected r[] _baseTypes;
  protected boolean _bulkObjectLoadStarted;
  private Vector debugJars;
  /**
   * Current memo of VM state; replaced by clearCache, so code holding an old Cache reference sees
   * stale data.
   */
  protected Cache _cache;

/**
 * Ends a request and starts reading its reply: buffered output is flushed, then the 16-bit value
 * leading each reply is read. Every caller in this class discards that value. A transport failure
 * goes to host.comError, and 0 is returned only if comError returns instead of throwing.
 */
protected short turnaround()
  throws IDEError
{
  try
  { _out.flush ();
    return _in.readShort (); }
  catch ( Throwable x )
  { host.comError( x ); return 0; }
}

/**
 * Used after requests whose reply has no payload; the leading short must still be consumed so the
 * next reply is read from the right position.
 */
protected void noReply() 
  throws IDEError
{
  turnaround(); 
}

/**
 * Reads one field with no turnaround, so it must follow an xxxReply call that already consumed the
 * reply header; intReply followed by getInt, for example, reads two successive fields of one
 * reply.
 */
protected int getByte()
  throws IDEError
{
  try
  { int i = (_in.readUnsignedByte() & 0xFF);
    if ( DebugLog.want_request() )
      DebugLog.log( "Reply: byte " + Util.hex( i, 2 ) );
    return i; }
  catch ( Throwable e )
  { host.comError( e ); return 0; }
}

protected int getChar()
  throws IDEError
{
  try
  { int i = (_in.readUnsignedShort() & 0xFFFF);
    if ( DebugLog.want_request() )
      DebugLog.log( "Reply: char " + Util.hex( i, 4 ) );
    return i; }
  catch ( Throwable e ) 
  { host.comError( e ); return 0; }
}

protected int getShort() 
  throws IDEError
{
  // Returns the signed value, so 0xFFFF comes back as -1; getUnsignedShort below masks the same
  // bits back to 65535.
  try
  { int i = _in.readShort();
    if ( DebugLog.want_request() )
      DebugLog.log( "Reply: short " + Util.hex( i, 4 ) );
    return i; }
  catch ( Throwable e ) 
  { host.comError( e ); return 0; }
}

protected int getUnsignedShort()
  throws IDEError
{
  try
  { int i = (_in.readShort() & 0xFFFF);
    if ( DebugLog.want_request() )
      DebugLog.log( "Reply: unsigned short " + Util.hex( i, 4 ) );
    return i; }
  catch ( Throwable e ) 
  { host.comError( e ); return 0; }
}

protected int getInt() 
  throws IDEError
{
  try
  { int i = _in.readInt();
    if ( DebugLog.want_request() )
      DebugLog.log( "Reply: int " + Util.hex( i, 8 ) );
    return i; }
  catch ( Throwable e ) 
  { host.comError( e ); return 0; }
}

protected String getString()
  throws IDEError
{
  try
  { String str = _in.readString();
    if ( DebugLog.want_request() )
      DebugLog.log( "Reply: String " + str );
    return str; }
  catch ( Throwable e ) 
  { host.comError( e ); return null; }
}

protected long getLong()
  throws IDEError
{
  try
  { long l = _in.readLong();
    if ( DebugLog.want_request() )
      DebugLog.log( "Reply: long " + Util.hex( l, 16 ) );
    return l; }
  catch ( Throwable e ) 
  { host.comError( e ); return 0; }
}

/**
 * These xxxReply helpers pair a turnaround with the first field of a reply; the remaining fields
 * of the same reply are read with the plain get methods.
 */
protected int unsignedShortReply()
  throws IDEError
{
  turnaround();
  return getUnsignedShort();
}

protected int byteReply() 
  throws IDEError
{
  turnaround();
  return getByte();
}

protected int intReply()
  throws IDEError
{
  turnaround();
  return getInt();
}

protected long longReply()
  throws IDEError
{
  turnaround();
  return getLong();
}

protected String stringReply()
  throws IDEError
{
  turnaround();
  return getString();
}

/**
 * Frame layout: 16-bit payload length, request byte, then arguments; with no arguments the length
 * is 1. The request name table is indexed by req only when request logging is on.
 */
protected void cmd( int req )
	throws IDEError
{
  _lastRequest = req;
  try
  { _out.writeShort(1);
    _out.writeByte(req);
    if ( DebugLog.want_request() )
      DebugLog.log( VMDebugData.requestNames[req] ); }
  catch ( Throwable e )
  { host.comError( e ); }
}

/**
 * Writes only the header of an invoke request, but the declared length already counts one type
 * byte per parameter and four bytes per parameter word, which invokeMethod writes next.
 */
protected void invokeCmd( int req, int module, int ip, int nParms, int returnType, int parmWords )
	throws IDEError
{
  _lastRequest = req;
  try
  { 
    // For two int parameters this is 1 + 16 + 2 + 8 = 27 bytes; a long adds two words, so one int
    // and one long give 1 + 16 + 2 + 12 = 31.
    _out.writeShort( 1 + 4 + 4 + 4 + 4 + 1 * nParms + 4 * parmWords );
    _out.writeByte(req);
    _out.writeInt(module);            	// runtime module handle
    _out.writeInt(ip);            	 		// code offset
    _out.writeInt(nParms);            	// Number of arguments
    _out.writeInt(returnType);           	// return kind
    if ( DebugLog.want_request() )
      DebugLog.log( VMDebugData.requestNames[req] ); }
  catch ( Throwable e ) 
  { host.comError( e ); }
}
protected void cmd( int req, int i )
  throws IDEError
{ 
  _lastRequest = req;
  try
  { _out.writeShort(5);
    _out.writeByte(req);
    _out.writeInt( i );
    if ( DebugLog.want_request() )
      DebugLog.log( VMDebugData.requestNames[req] + " " + Util.hex( i, 8 ) ); }
  catch ( Throwable e ) 
  { host.comError( e ); }
}

/**
 * Sends a 4-byte length and then one byte per character.
 */
protected void cmd( int req, String str )
  throws IDEError
{ 
  _lastRequest = req;
  try
  { int len = str.length();
    // The cap keeps the frame length 1 + 4 + len at no more than 1024 bytes; longer text is cut to
    // its first 1019 characters, and each char is cast to byte, keeping only its low eight bits.
    if ( len > 1019 ) 
      len = 1019;
    _out.writeShort( 1 + 4 + len );
    _out.writeByte(req);
    _out.writeInt(len);
    for ( int i = 0; i < len; i++ ) 
      _out.writeByte( (byte)str.charAt(i) );
    if ( DebugLog.want_request() )
      DebugLog.log( VMDebugData.requestNames[req] + " " + str ); }
  catch ( Throwable e ) 
  { host.comError( e ); }
}

/**
 * Same framing as the String overload; an array longer than 1019 bytes is cut to its first 1019.
 */
protected void cmd( int req, byte[] str )
  throws IDEError
{ 
  _lastRequest = req;
  try
  { int len = str.length;
    if ( len > 1019 ) 
      len = 1019;
    _out.writeShort( 1 + 4 + len );
    _out.writeByte(req);
    _out.writeInt(len);
    for ( int i = 0; i < len; i++ ) 
      _out.writeByte( str[i] );
    if ( DebugLog.want_request() )
      DebugLog.log( VMDebugData.requestNames[req] + " " + new String( str ) ); }
  catch ( Throwable e ) 
  { host.comError( e ); }
}

/**
 * Two int arguments give a payload length of 1 + 4 + 4 = 9.
 */
protected void cmd( int req, int i, int j )
  throws IDEError
{
  _lastRequest = req;
  try
  { _out.writeShort( 1 + 4 + 4 );
    _out.writeByte( req );
    _out.writeInt( i );
    _out.writeInt( j );
    if ( DebugLog.want_request() )
      DebugLog.log( VMDebugData.requestNames[req] + " " + Util.hex( i, 8 ) +
      " " + Util.hex( j, 8 ) ); }
  catch ( Throwable e ) 
  { host.comError( e ); }
}

/**
 * A long argument goes out as eight bytes, high word first, for a length of 9.
 */
protected void cmd( int req, long l )
  throws IDEError
{ 
  _lastRequest = req;
  try
  { _out.writeShort( 1 + 8 );
    _out.writeByte( req );
    _out.writeLong( l );
    if ( DebugLog.want_request() )
      DebugLog.log( VMDebugData.requestNames[req] + " " + Util.hex( l, 16 ) ); }
  catch ( Throwable e ) 
  { host.comError( e ); }
}

protected void cmd( int req, int i, long j )
  throws IDEError
{
  _lastRequest = req;
  try
  { _out.writeShort( 1 + 4 + 8 );
    _out.writeByte( req );
    _out.writeInt( i );
    _out.writeLong( j );
    if ( DebugLog.want_request() )
      DebugLog.log( VMDebugData.requestNames[req] + " " + Util.hex( i, 8 ) +
      " " + Util.hex( j, 16 ) ); }
  catch ( Throwable e ) 
  { host.comError( e ); }
}

protected void cmd( int req, int i, int j, int k ) 
  throws IDEError
{ 
  _lastRequest = req;
  try
  { _out.writeShort( 1 + 4 + 4 + 4 );
    _out.writeByte( req );
    _out.writeInt( i );
    _out.writeInt( j );
    _out.writeInt( k );
    if ( DebugLog.want_request() )
      DebugLog.log( VMDebugData.requestNames[req] + " " + 
      Util.hex( i, 8 ) + " " +  Util.hex( j, 8 ) + " " + Util.hex( k, 8 ) ); }
  catch ( Throwable e ) 
  { host.comError( e ); }
}

/**
 * Five int arguments give a payload length of 21.
 */
protected void cmd( int req, int i, int j, int k, int l, int m )
  throws IDEError
{ 
  _lastRequest = req;
  try
  { _out.writeShort( 1 + 4 + 4 + 4 + 4 + 4 );
    _out.writeByte( req );
    _out.writeInt( i );
    _out.writeInt( j );
    _out.writeInt( k );
    _out.writeInt( l );
    _out.writeInt( m );
    if ( DebugLog.want_request() )
      DebugLog.log( VMDebugData.requestNames[req] + " " + 
      Util.hex( i, 8 ) + " " +  Util.hex( j, 8 ) + " " + Util.hex( k, 8 ) ); }
  catch ( Throwable e ) 
  { host.comError( e ); }
}

/**
 * Two ints and a long give a payload length of 1 + 4 + 4 + 8 = 17.
 */
protected void cmd( int req, int i, int j, long k ) 
  throws IDEError
{
  _lastRequest = req;
  try
  { _out.writeShort( 1 + 4 + 4 + 8 );
    _out.writeByte( req );
    _out.writeInt( i );
    _out.writeInt( j );
    _out.writeLong( k );
    if ( DebugLog.want_request() )
      DebugLog.log( VMDebugData.requestNames[req] + " " + Util.hex( i, 8 ) +
      " " + Util.hex( j, 8 ) + " " + Util.hex( k, 16 ) ); }
  catch ( Throwable e ) 
  { host.comError( e ); }
}

/**
 * Holds one event-log entry as read by getEventLogInfo; handle records which entry the other
 * fields belong to, so repeated getters for that handle need no round trip.
 */
protected class EventLogInfo
{
  int handle;
  long guid;
  String name;
  int eventType;
  long time;
  int severity;
  byte[] data;
}

/**
 * Holds what has been fetched from the VM since the last clearCache; replacing the whole object
 * drops every entry at once. Per-frame arrays are sized by readNumFrames and indexed by _frame,
 * and most tables map a ref Integer or a packed (a << 32) + b Long key to a fetched value.
 */
protected class Cache
{
  net.rim.b.a.a.j cachedMethod;
  int cachedIp;
  Vector cachedLocals;
  Hashtable localValues;
  int[] spareInts;
  int numFrames;
  int[] frameModules;
  int[] frameIps;
  int currentThread;
  Integer[][] frameLocals;
  Integer[][] frameStack;
  int[] threadIds;
  int[] threadStatuses;
  long[] threadRecentCpu;
  long[] threadTotalCpu;
  int[] threadStatusInfos;
  boolean[] threadDeadlocked;
  int[] threadProcesses;
  int[] processIds;
  long[] processRecentCpu;
  long[] processTotalCpu;
  int[] processHeapSizes;
  int[] processHeapQuotas;
  int[] processObjects;
  int[] modules;
  String[] moduleNames;
  int[] moduleTimes;
  Hashtable locksByThread;
  Hashtable statics;
  Hashtable objectFields;
  Hashtable arrayElements;
  Hashtable nextLocks;
  Hashtable objectTypes;
  Hashtable objectSizes;
  Hashtable recursiveSizes;
  Hashtable stringTypes;
  Hashtable nextValidRefs;
  Hashtable nextRefInGroups;
  Hashtable numValidRefs;
  Hashtable refInfos;
  Hashtable refInfoEx;
  Hashtable objectOwners;
  Hashtable objectOwnCounts;
  Hashtable objectWaiters;
  Hashtable objectSynchers;
  Hashtable classObjectTypes;
  Hashtable classObjects;
  Hashtable bulkObjects;
  Hashtable codeRefCaches;
  Hashtable opcodes;
  EventLogInfo eventLog;
  Hashtable escapedStrings;
  Hashtable rawStrings;
  DebugValue returnValue;
  net.rim.b.a.a.j returnMethod;
  Object spareObject;
  Hashtable fullStrings;
  Hashtable cheapStrings;

  Cache()
  { localValues = new Hashtable();
    // -1 marks the frame count and current thread as unknown; getNumFrames and getCurrentThread
    // ask the VM only then, and bulkLoadTraceInfo returns early once currentThread is set.
    numFrames = -1;
    currentThread = -1;
    locksByThread = new Hashtable();
    statics = new Hashtable();
    objectFields = new Hashtable();
    arrayElements = new Hashtable();
    nextLocks = new Hashtable();
    objectTypes = new Hashtable();
    objectSizes = new Hashtable();
    recursiveSizes = new Hashtable();
    stringTypes = new Hashtable();
    nextValidRefs = new Hashtable();
    nextRefInGroups = new Hashtable();
    numValidRefs = new Hashtable();
    refInfos = new Hashtable();
    refInfoEx = new Hashtable(); 
    objectOwners = new Hashtable();
    objectOwnCounts= new Hashtable();
    objectWaiters = new Hashtable();
    objectSynchers = new Hashtable();
    classObjectTypes = new Hashtable();
    classObjects = new Hashtable();
    bulkObjects = new Hashtable();
    codeRefCaches = new Hashtable();
    opcodes = new Hashtable();
    eventLog  = new EventLogInfo();
    escapedStrings = new Hashtable();
    rawStrings = new Hashtable(); 
    fullStrings = new Hashtable();
    cheapStrings = new Hashtable();
  }
}

/**
 * Code-reference tables for one (refTo, recursive) pair, created by getCodeRefCache. All are keyed
 * by the codeRef Integer except nextCodeRefs, which links Long keys (refTo << 32) + codeRef.
 */
static class CodeRefCache
{
  Hashtable nextCodeRefs;
  Hashtable localInfos;
  Hashtable codeReferenceWhere;
  Hashtable codeReferenceRef;
  Hashtable codeReferenceThread;
  Hashtable codeReferenceOffset;
  Hashtable codeReferenceModule;
  Hashtable codeReferenceInfo;

  CodeRefCache()
  { nextCodeRefs = new Hashtable();
    localInfos = new Hashtable();
    codeReferenceWhere = new Hashtable();
    codeReferenceRef = new Hashtable();
    codeReferenceThread = new Hashtable();
    codeReferenceOffset = new Hashtable();
    codeReferenceModule = new Hashtable();
    codeReferenceInfo = new Hashtable();
  }
}

protected Hashtable _byteCodeCache;
protected Location _where;
protected Location _display;
/**
 * Sent back by doReflection as the name when the class is not found in the loaded debug modules.
 */
protected static final String noDebugInfo = 
          "No_debug_info_available__Possible_cause__duplicate_class_definitions";
/**
 * Nesting depth for dump output; sayln indents by four blanks per level.
 */
int _indent;


/**
 * Returns the previous cache so callers such as setThread can copy back the tables that stay
 * valid.
 */
Cache clearCache()
{
  Cache oldCache = _cache;
  _cache = new Cache();
  return oldCache;
}

/**
 * Fetches the stop context with one request: current thread, frame count, each frame's module, ip
 * and code hunk, the locals of frame 0, the return location and the return value. It runs only
 * from protocol 1.8 and only while the current cache has no thread, so at most once per fresh
 * cache.
 */
protected void bulkLoadTraceInfo( Cache oldCache )
  throws IDEError
{ if ( !versionCheck( 1, 8 ) ) return;
  if ( _cache.currentThread != -1 ) return;

  cmd( 100 );

  // _frame is forced to 0 so readNumLocals and the frameLocals writes land in the top frame; the
  // finally restores the caller's selection even when a read fails.
  int saveFrame = _frame;
  try
  { _frame = 0;
    _cache.currentThread = intReply();
    readNumFrames( getInt() );

    // At most 32 frames are read here; deeper frames keep 0 in frameModules and frameIps, which
    // getFrameModule and getFrameIP treat as not cached and fetch on demand.
    int numFrames = _cache.numFrames;
    if ( numFrames > 32 ) numFrames = 32;
    for ( int i = 0; i < numFrames; i++ )
    { int module = getInt();
      _cache.frameModules[i] = module;
      int ip = getInt();
      _cache.frameIps[i] = ip;
      readOpcode( module, ip, getByteArray() ); }

    // The local count is always read to keep the reply in step, but it is stored only when frames
    // exist, since readNumFrames(0) leaves frameLocals with no row.
    int numLocals = getInt();
    if ( _cache.numFrames != 0 )
    { readNumLocals( numLocals );
      // Only the first 32 locals are filled; the row still has numLocals slots and the rest stay
      // null for getLocal to fetch one at a time.
      if ( numLocals > 32 ) numLocals = 32;
      for ( int i = 0; i < numLocals; i++ )
      { Integer iv = new Integer( getInt() );
        _cache.frameLocals[_frame][i] = iv; } }
    
    readReturnLocation( getInt() );

    // getByte supplies the return value's type code, which getValue then uses to decide how many
    // bytes to read.
    _cache.returnValue = getValue( getByte() ); }
   
  finally
  { _frame = saveFrame; }
}

/**
 * Drops all cached VM state and, unless the status is still the initial 136, reloads the stop
 * context and reselects _frame so _where, _display and _opcode match the VM. It is called after
 * anything that can change VM state: a stop, writing locals, GC, invoking a method or switching
 * threads.
 */
protected void loadCache() 
  throws IDEError
{ Cache oldCache = clearCache();

  if ( _status != 136 )
  { bulkLoadTraceInfo( oldCache );
    // A no-op when the bulk load already set numFrames; before protocol 1.8 this is where the
    // frame count is fetched.
    getNumFrames();
    setFrame( _frame ); }
}

/**
 * Snapshot of a stopping place: thread, address, the method whose scope holds the address, and a
 * source line that is 0 both when no method covers it and when getLine reports -1 for a method
 * without line entries.
 */
protected class Location
{
  protected int thread;
  protected DebugAddress address;
  protected net.rim.b.a.a.j method;
  protected int line;

  Location( int thread, DebugAddress where )
  { this.thread = thread;
    address = where;
    method = getDebugMethod( address );
    if ( method == null )
      line = 0;
    else
    { line = BaseDebugAPI.this.getLine( method, where.getIP() );
      if (line == -1)
        line = 0;
    }
  }

  DebugAddress getAddress() { return address; }

  net.rim.b.a.a.j getMethod() { return method; }

  int getLine() { return line; }

  int getThread() { return thread; }
}

/**
 * Sets up tables and state only; no traffic happens until init connects the transport and logs in.
 */
BaseDebugAPI( DebugAPIHost ide, Transport t )
{
  _noDebugInfo = new Hashtable();
  _streams = new Vector();
  _simulatorSessionName = null;
  _modules = new Vector();
  _classLookup = new Hashtable();
  _sortedMethods = new Hashtable();
  _resolvedModules = new Hashtable();
  _indexedClasses = new Hashtable();
  _moduleClasses = new Hashtable();
  _fileClasses = new Hashtable();
  _byteCode = new Hashtable();
  _debugJarAssociations = new Hashtable();
  _processNames = new Hashtable();
  _baseTypes = new r[14];
  debugJars = new Vector();
  _byteCodeCache = new Hashtable();

  _status = 136;
  host = ide;
  _transport = t;
  
  _namedProcess = ((DebugAPIHost)host).getResource(
    "ProcessNamed" );
  _unnamedProcess = ((DebugAPIHost)host).getResource(
    "ProcessUnnamed" );
  
  // Codes 1 to 6 and 10 to 12 get entries so getValue can index by code; codes 0, 7, 8, 9 and 13
  // stay null.
  _baseTypes[ 10 ] = new r( "void", 10, 0 );
  _baseTypes[ 1 ] = new r( "boolean", 1, 1 );
  _baseTypes[ 2 ] = new r( "byte", 2, 1 );
  _baseTypes[ 3 ] = new r( "char", 3, 2 );
  _baseTypes[ 4 ] = new r( "short", 4, 2 );
  _baseTypes[ 5 ] = new r( "int", 5, 4 );
  _baseTypes[ 6 ] = new r( "long", 6, 8 );
  _baseTypes[ 11 ] = new r( "float", 11, 4 );
  _baseTypes[ 12 ] = new r( "double", 12, 8 );
  
  _sortedClasses = new Vector( 2000, 1000 );
  
  // One-shot timer: setNotifier starts it when a run begins, after one second it calls
  // programRanForAWhileTimerFired, and NotifyThread stops it when the program stops.
  _programRanForAWhileTimer = new Timer( 1000,
    new ActionListener()
    {
      public void actionPerformed( ActionEvent e )
      { programRanForAWhileTimerFired();
      }
    } );
  _programRanForAWhileTimer.setRepeats( false );
  
  // Gives _cache an empty instance before any method can read it.
  clearCache();

  // _firstRun makes runCmd send every setting on the first run, whatever these remembered values
  // are.
  _printStrings = true; 
  _catchExceptions = true;
  _firstRun = true;
}

void supressPrintStrings()
{ _supressPrintStrings = true; }

void clearDebugJars()
  { debugJars = new Vector(); }

/**
 * searchFirst puts the jar at the front of debugJars so loadDebugModule tries it before jars added
 * earlier.
 */
void addDebugJar( String name, String root, boolean searchFirst )
{ if (searchFirst)
    debugJars.insertElementAt( new DebugJar( name, root ), 0 );
  else
    debugJars.addElement( new DebugJar( name, root ) );
}

/* Return the superclass of cls.
   If cls has no superclass, this method will return null;
*/

net.rim.b.a.a.k getSuperClass( net.rim.b.a.a.k cls )
{
  // A null z() stays null; otherwise resolveClass may swap in the instance registered under the
  // same t() key.
  return resolveClass(cls.z() );
}

/* Return the class type for a given field.
*/

net.rim.b.a.a.k getClassType( p field )
{
  // resolveClass swaps in the registered class with the same t() key, if any.
  return resolveClass(field.c() );
}

/**
 * Returns the class registered in _classLookup under the type's t() key, or the type itself when
 * none is registered, so one module's references land on the class that resolve registered,
 * possibly from another module.
 */
private net.rim.b.a.a.k resolveClass( net.rim.b.a.a.k type )
{
  if ( type == null ) return type;
  net.rim.b.a.a.k otherType = 
    (net.rim.b.a.a.k)_classLookup.get( type.t() );
  if ( otherType != null )
    type = otherType;
  return type;
}

/* Return the type for a given variable.
*/

net.rim.b.a.a.e getType( net.rim.b.a.a.h local )
{
  return resolveType( local.goto_() );
}

/* Return the type for a given field.
*/

net.rim.b.a.a.e getType( p field )
{
  return resolveType( field.goto_() );
}

/* Return the Nth parameter of a method.
*/

net.rim.b.a.a.e getParameterType( net.rim.b.a.a.j method, int i )
{
  return resolveType( method.b( i ) );
}

/* Get the base type of an array. 
*/

net.rim.b.a.a.e getBaseType( net.rim.b.a.a.n arrayType )
{
  return resolveType( arrayType.G() );
}

/**
 * Only k instances are remapped; every other type passes through unchanged.
 */
private net.rim.b.a.a.e resolveType( net.rim.b.a.a.e type )
{
  if ( type instanceof net.rim.b.a.a.k )
    return resolveClass( (net.rim.b.a.a.k)type );
  return type;
}

/* Get a base type by its type id.
*/

r getBaseType( int id )
{
  // Returns null for codes without an entry, such as 7 or 8; getArrayType checks for that.
  return _baseTypes[id];
}

/**
 * Rebuilds _sortedClasses ordered by t(); the new Vector grows by 1000 like the one made in the
 * constructor.
 */
protected void sortClasses()
{
  Object[] oa = _sortedClasses.toArray();
  Arrays.sort( oa, new ClassNameComparator() );
  _sortedClasses = new Vector( oa.length, 1000 );
  for ( int i = 0; i < oa.length; i++ )
    _sortedClasses.addElement( oa[i] );
}

void resolveSourceLocations( Vector moduleClasses )
{
}

/**
 * Registers a freshly parsed debug module under the given handle. A class with nonzero C(), B(),
 * v() or D() claims its t() key unless a registered class with nonzero values already holds it.
 * Classes with y() of 0 are bound to this handle and indexed by s(). A module already in
 * _resolvedModules is skipped, so repeated calls do nothing.
 */
protected void resolve( net.rim.b.a.a.f debugModule, int module )
{
  
  if ( _resolvedModules.get( debugModule ) != null ) return;
  
  Vector moduleClasses = new Vector();
  int maxOffset = 0;
  int numClasses = 0;
  for ( int i = 0; i < debugModule.case__2(); i++ )
  { 
 
    net.rim.b.a.a.e type = debugModule.char__2( i );
    
    if ( type instanceof net.rim.b.a.a.k )
    { 
      net.rim.b.a.a.k cls = (net.rim.b.a.a.k)type;
      
      // A class whose four values are all zero skips the duplicate check and never enters
      // _classLookup, though it can still be bound and indexed below.
      if ( (cls.C() != 0) || (cls.B() != 0) || (cls.v() != 0) || (cls.D() != 0 ) )
      {
        net.rim.b.a.a.k otherClass = 
            (net.rim.b.a.a.k)_classLookup.get( cls.t() );
        if ( otherClass != null )
        {
          if ( (otherClass.C() != 0) || (otherClass.B() != 0) ||
            (otherClass.v() != 0) || (otherClass.D() != 0 ) )
          {
            // Either way the new class is dropped: it is neither bound to this module nor indexed,
            // and the earlier definition keeps the key.
            if ( host.getIgnoreDuplicateClass() )
              continue;
            // Errors raised while printing the warning are swallowed so one duplicate cannot stop
            // the module from loading.
            try
            { host.printDebugMessage(
                Util.subst( ((DebugAPIHost)host).getResource(
                "ErrorDuplicateClass" ),
                cls.t(), otherClass.w(),
                getModuleName(otherClass.y()),
                cls.w(),
                getModuleName( module ) ) + "\n" ); }
            catch ( IDEError idee ) { }
            continue;
          }
        }
      }
      // Only classes not yet bound (y() == 0) are taken. maxOffset tracks the largest s() so the
      // index array can be sized; offsets 0, 3 and 5 need six slots.
      if ( cls.y() == 0 )
      { cls.l( module );
        moduleClasses.addElement( cls );
        int offset = cls.s();
        if ( offset > maxOffset ) maxOffset = offset;
        numClasses++; }
    }   // end if ( type instance of k
    
  }  // end for (int i...

  // Slots with no class stay null, so getClassType(module, index) returns null for them.
  net.rim.b.a.a.k[] classes = new net.rim.b.a.a.k[maxOffset + 1];
  for ( int i = 0; i < moduleClasses.size(); i++ )
  { net.rim.b.a.a.k cls = (net.rim.b.a.a.k)moduleClasses.elementAt( i );
    if ( (cls.C() != 0)
      || (cls.B() != 0)
      || (cls.v() != 0)
      || (cls.D() != 0 ))
    {
      _classLookup.put( cls.t(), cls );
      _sortedClasses.addElement( cls );
      String fileName = cls.w();
      Vector files = (Vector)_fileClasses.get( fileName );
      if ( files == null )
      { files = new Vector();
        _fileClasses.put( fileName, files ); }
      files.addElement( cls ); }
    // A negative s() leaves the class in moduleClasses but out of the index array.
    if (cls.s() >= 0)
      classes[cls.s()] = cls; }

  if (!_dontSortClasses)
    sortClasses();
  else
    _classesNeedSort = true;

  // All three tables are keyed by the debug module object; getSortedMethods and getClassType
  // depend on _moduleClasses and _indexedClasses being filled here.
  _resolvedModules.put( debugModule, debugModule );
  _indexedClasses.put( debugModule, classes );
  _moduleClasses.put( debugModule, moduleClasses );
  
  resolveSourceLocations( moduleClasses );
}

/**
 * Builds, once per module, an array of every method of the module's classes ordered by
 * MethodScopeComparator, and memoizes it for getDebugMethod's binary search. resolve must already
 * have run, since moduleClasses comes from _moduleClasses.
 */
protected net.rim.b.a.a.j[] getSortedMethods( net.rim.b.a.a.f debugModule )
{
  net.rim.b.a.a.j[] ma = (net.rim.b.a.a.j[])_sortedMethods.get( debugModule );
  if ( ma != null ) 
    return ma;

  Vector methods = new Vector();
  Vector moduleClasses = (Vector)_moduleClasses.get( debugModule );
  for ( int i = 0; i < moduleClasses.size(); i++ )
  { net.rim.b.a.a.k cls = (net.rim.b.a.a.k)moduleClasses.elementAt( i );
    for ( int j = 0; j < cls.v(); j++ )
      methods.addElement( cls.k( j ) ); }

  ma = new net.rim.b.a.a.j[methods.size()];
  for ( int i = 0; i < ma.length; i++ )
    ma[i] = (net.rim.b.a.a.j)methods.elementAt( i );
  Arrays.sort( ma, new MethodScopeComparator() );
  _sortedMethods.put( debugModule, ma );
  return ma;
}

/**
 * Finds, parses and registers the debug file for a module handle, memoized in _modules. Candidates
 * come in turn from the device directory (devices only), a directory the VM reports (protocol
 * 1.1+), the host's search, then the debug jars when the host flag tested below is set. A
 * candidate is kept only if its try_() equals getModuleTime(module); otherwise the host is asked
 * for another file until one matches, it returns null, or bad debug info is ignored.
 */
net.rim.b.a.a.f loadDebugModule( int module )
  throws IDEError
{
  if ( module == 0 ) 
  { host.logError( new Exception( "module==0" ) );
    return null;
  }
    
  // Grows the vector so the handle can be used directly as an index; new slots are null, meaning
  // not loaded.
  if ( module >= _modules.size() )
    _modules.setSize( module + 10 );
  net.rim.b.a.a.f debugModule = (net.rim.b.a.a.f)_modules.elementAt( module );
  String dmName = (debugModule == null) ? "*none*" : debugModule.toString();
  if ( debugModule != null )
    return debugModule;

  String moduleName = getModuleName( module );
  String debugFileName = moduleName + ".debug";
  // A debug file name already recorded in _noDebugInfo is not searched again.
  if ( _noDebugInfo.get( debugFileName ) != null )
    return null;
  File debugFile = null;
  if ( _isDevice )
  { String path = host.getDeviceDirectory () +
      System.getProperty( "file.separator" ) + debugFileName;
    debugFile = new File( path );
    if ( !debugFile.exists() ) 
      debugFile = null;
  }
  // Asked only when the device directory gave nothing; an empty reply path means there is no
  // directory to try.
  if (( debugFile == null ) && versionCheck( 1, 1 ))
  { cmd( 110, moduleName );
    String path = stringReply();
    if ( path.length() != 0 )
    { debugFile = new File( path + File.separator + debugFileName );
      if ( !debugFile.exists() )
      { debugFile = null; }
    }
  }
  if ( debugFile == null )
    debugFile = host.findDebugFile( debugFileName, false );

  BufferedInputStream bin = null;

  try 
  { if ( debugFile != null )
    { try
      { bin = new BufferedInputStream( 
          new FileInputStream( debugFile ), 1024 );
        debugModule = new net.rim.b.a.a.f( 
          new DataInputStream( bin ) ); }
      catch ( IOException e ) 
      { host.logError( e ); 
        return null; }
    }
    // The jars are searched when no file was found or the file's try_() differs from the module
    // time. The first entry that matches is kept and its jar recorded in _debugJarAssociations; if
    // none matches, the last entry parsed stays in debugModule and the check below repeats.
    if ( (( debugFile == null ) || 
          ( debugModule.try_() != getModuleTime( module ) )) &&
         host.getInRIMMode() )
    { for ( int i = 0; i < debugJars.size(); i++ )
      { try
        { DebugJar adj = (DebugJar)debugJars.elementAt( i );
          JarEntry jarEntry = adj.find( debugFileName );
          if ( jarEntry != null )
          { bin = new BufferedInputStream(
              adj.getInputStream( jarEntry ),
              1024 );
            debugModule =
                new net.rim.b.a.a.f( new DataInputStream( bin ) );
            // Setting debugFile to the jar means the check below no longer sees null and compares
            // times instead.
            debugFile = new File( adj.getFileName() );
            if ( debugModule.try_() ==
              getModuleTime( module ) )
            { _debugJarAssociations.put( debugModule, adj.getFileName() );
              break;
            } } }
        catch ( IOException e ) 
        { host.logError( e ); 
          return null; }
      }
    }
    // This loop leaves only by a return or by finding a file whose try_() equals the module time;
    // each mismatch is reported through errorBadDebugInfo before asking again.
    if (( debugFile == null ) || 
      ( debugModule.try_() != getModuleTime( module ) ))
    { for ( ;; )
      { if ( host.getIgnoreBadDebugInfo() )
          return null;
        debugFile = host.findDebugFile( debugFileName, true );
        if ( debugFile == null ) return null;
        try
        { bin = new BufferedInputStream(
            new FileInputStream( debugFile ),
            1024 );
          debugModule = new net.rim.b.a.a.f(
            new DataInputStream( bin ) ); }
        catch ( IOException e ) 
        { host.logError( e ); 
          return null; }
        int debugTimestamp = debugModule.try_();
        int moduleTimestamp = getModuleTime( module );
        if ( debugTimestamp == moduleTimestamp )
          break; 
        host.errorBadDebugInfo( debugFile.getPath(), 
        debugTimestamp, getModuleName( module ), moduleTimestamp ); 
      }
    }

    // The stream stays open and is recorded for fini to close; clearing bin stops the finally
    // block from closing it.
    _streams.add( bin );
    bin = null;
   
    // Stored by handle first, then its classes are registered by resolve.
    _modules.setElementAt( debugModule, module );
    resolve( debugModule, module );
    return debugModule; }
  finally
  { if ( bin != null )
    { try { bin.close(); }
    catch ( IOException e ) { host.logError( e ); }
    }
  }
}

/**
 * Fetched once with request 111; before protocol 1.1 the name is empty, which is kept too since it
 * is not null.
 */
String getSimulatorSessionName()
  throws IDEError
{ 
  if ( _simulatorSessionName == null )
  { if ( versionCheck( 1, 1 ) )
    { cmd( 111 ); 
      _simulatorSessionName = stringReply(); }
    else
      _simulatorSessionName = "";
  }
  return( _simulatorSessionName );
}

/**
 * Unlike loadDebugModule this never loads anything; it returns null for handles out of range or
 * not yet loaded, and handle 0 is also logged as an error.
 */
net.rim.b.a.a.f getDebugModule( int module )
  throws IDEError
{ if ( module == 0 ) 
  { host.logError( new Exception( "module==0" ) );
    return null;
  }
  if ( ( module >= 0 ) && ( module < _modules.size() ) ) 
    return (net.rim.b.a.a.f)_modules.elementAt( module );
  else 
    return null;
}

/**
 * Compares methods and bare scopes by their scope's do__2(), so getDebugMethod can search the
 * sorted method array using a scope built from an ip as the key.
 */
protected class MethodScopeComparator
  implements Comparator
{
  public int compare( Object first, Object second )
  {
    net.rim.b.a.a.o scope1;
    if ( first instanceof net.rim.b.a.a.j ) 
      scope1 = ((net.rim.b.a.a.j)first).h();
    else 
      scope1 = (net.rim.b.a.a.o)first;
    net.rim.b.a.a.o scope2;
    if ( second instanceof net.rim.b.a.a.j ) 
      scope2 = ((net.rim.b.a.a.j)second).h();
    else 
      scope2 = (net.rim.b.a.a.o)second;
    return scope1.do__2() - scope2.do__2();
  }
}

/**
 * Finds the method whose h() scope holds the address's ip. An exact match on a method's do__2() is
 * returned directly; otherwise the method just before the insertion point is checked with
 * try_(ip). Returns null when the module has no loaded debug info or ip lies before the first
 * method.
 */
net.rim.b.a.a.j getDebugMethod( DebugAddress where )
{ if (where == null) return null;
  int ip = where.getIP();
  net.rim.b.a.a.f debugModule;
  try { debugModule = getDebugModule( where.getModule() ); }
  catch ( IDEError e ) { return null; }
  if ( debugModule == null ) return null;
  net.rim.b.a.a.j[] ma = getSortedMethods( debugModule );
  int index = Arrays.binarySearch( ma, new net.rim.b.a.a.o( ip, ip+1 ),
    new MethodScopeComparator() );
  if ( index >= 0 ) return ma[index];
  // binarySearch returns -(insertion point) - 1, so -index - 2 is the entry just before the
  // insertion point: methods at 0, 40 and 90 with ip 55 give -3, then index 1, the method at 40.
  index = -index - 2;
  if ( index < 0 ) return null;
  net.rim.b.a.a.j method = ma[index];
  net.rim.b.a.a.o scope = method.h();
  if ( !scope.try_( ip ) )
    return null;
  return method;
}

/**
 * Orders line entries by a(), the value getLine searches on.
 */
protected class LineComparator
  implements Comparator
{
  public int compare( Object first, Object second )
  { return ((net.rim.b.a.a.m)first).a() -
      ((net.rim.b.a.a.m)second).a(); }
}

/**
 * Orders classes by their t() strings for sortClasses.
 */
protected class ClassNameComparator
  implements Comparator
{
  public int compare( Object first, Object second )
  { return ((net.rim.b.a.a.k)first).t().compareTo(
      ((net.rim.b.a.a.k)second).t() ); }
}

Vector getClasses() { return _sortedClasses; }

/**
 * Walks the superclass chain until the t() key java.lang.Throwable (true), java.lang.Object or a
 * null superclass (false).
 */
boolean isThrowable( net.rim.b.a.a.k cls )
{
  if ( cls == null ) return false;
  if ( cls.t().equals( "java.lang.Throwable" ) ) return true;
  if ( cls.t().equals( "java.lang.Object" ) ) return false;
  return isThrowable( getSuperClass( cls ) );
}

/**
 * Appends t() of each class in _sortedClasses order, optionally only those isThrowable accepts; v
 * is not cleared first.
 */
void getClassNames( boolean justThrowable, Vector v )
{ for ( int i = 0; i < _sortedClasses.size(); i++ )
  { net.rim.b.a.a.k cls = (net.rim.b.a.a.k)_sortedClasses.elementAt( i );
    if ( !justThrowable || isThrowable( cls ) ) 
      v.addElement( ((net.rim.b.a.a.k)_sortedClasses.elementAt( i )).t() ); }
}

/**
 * Maps an ip to the line entry covering it: an entry whose a() equals ip, else the nearest entry
 * below it. Entries at 0, 12 and 30 with ip 20 give -3 from the search, so index 1, the entry at
 * 12. Returns -1 when the method has no line entries.
 */
int getLine( net.rim.b.a.a.j method, int ip )
{
  Object[] lines = method.i();

  if ( lines.length == 0 ) return -1;
  int index = Arrays.binarySearch( 
    lines, new net.rim.b.a.a.m( ip, 0 ), 
    new LineComparator() );
  net.rim.b.a.a.m line;
  if ( index >= 0 ) 
    line = method.c( index );
  else
  { index = -index-2;
    // An ip before the first entry falls back to entry 0 rather than failing.
    if (index < 0) index = 0;
    line = method.c( index ); }
  return line.if__3();
}

net.rim.b.a.a.k findClass( String name )
{
  return (net.rim.b.a.a.k)_classLookup.get( name );
}

/**
 * Looks among the locals in scope at the current location for one whose int_() is this; null when
 * none matches.
 */
net.rim.b.a.a.h getThis()
{ Vector v = getLocalInfo( getWhereMethod(), getWhere().getIP() );
  for ( int i = 0; i < v.size(); i++ )
  { net.rim.b.a.a.h local = (net.rim.b.a.a.h)(net.rim.b.a.a.h)v.elementAt( i );
    if ( local.int_().equals( "this" ) ) return local; }
  return null;
}

/**
 * Returns the locals of method whose long_() range holds ip, inclusive at both ends, memoized for
 * the last (method, ip) pair. An empty vector is returned without caching when method is null, the
 * current frame reports no locals, or the count cannot be read.
 */
Vector getLocalInfo( net.rim.b.a.a.j method, int ip )
{ if ( (_cache.cachedLocals != null)
    && (_cache.cachedMethod == method)
    && (_cache.cachedIp == ip) )
    return _cache.cachedLocals;
  
  Vector v = new Vector();

  if ( method == null ) return v;
  
  try 
  {  if ( getNumLocals() == 0 ) return v; }
  catch ( IDEError e ) 
  { host.logError( e ); return v; }

  for ( int i = 0; i < method.k(); i++ )
  { net.rim.b.a.a.h local = method.void__2( i );
    if ( (ip >= local.long_().do__2()) &&
      (ip <= local.long_().for_()) )
      { v.addElement( local ); } }

  _cache.cachedLocals = v;
  _cache.cachedIp = ip;
  _cache.cachedMethod = method;
  
return v;
}

/**
 * Cached per frame: _frame fills the high 32 bits of the key and the local's identity hash the low
 * bits, so one local read in frames 0 and 1 keeps separate values. Long and double (codes 6 and
 * 12) read two slots through getLongLocal.
 */
DebugValue localValue( net.rim.b.a.a.h local )
  throws IDEError
{
  Long key = new Long( ( (long)_frame << 32 ) + System.identityHashCode( local ) );
  DebugValue v = (DebugValue)_cache.localValues.get( key );
  if ( v == null ) 
  { net.rim.b.a.a.e type = getType( local );
    int i = local.null_();
    switch ( type.p() )
    { case 6: // LONG_TYPE:
      case 12: // DOUBLE_TYPE:
        v = new DebugValue( host, type, getLongLocal( i ) );
        break;
      default:
        v = new DebugValue( host, type, getLocal( i ) ); }
    _cache.localValues.put( key, v ); }
  return v;
}

/**
 * Fields that are instances of class i are valued from the field object itself: a String field
 * gets a VM string made with newString (ref 0 when g() is null) and other types use f(). Other
 * statics are read from the VM by module and b(), as two words for codes 6 and 12.
 */
DebugValue staticValue( p field )
  throws IDEError
{ 
  DebugValue v;
  net.rim.b.a.a.e type = getType( field );
  int i1 = field.b();
  int module = getClassType( field ).y();
  
  if ( field instanceof net.rim.b.a.a.i )
  { net.rim.b.a.a.i fc = (net.rim.b.a.a.i)field;
    switch ( type.p() )
    { case 7:
        int ref = 0;
        if ( ((net.rim.b.a.a.k)type).t().equals( "java.lang.String" ) )
        { String s = fc.g();
          if ( s != null ) 
            ref = newString( s ); }
        v = new DebugValue( this.host, type, ref );
        break;
      default:
        v = new DebugValue( this.host, type, fc.f() ); }
  }

  else
    switch ( type.p() )
      { case 6: // LONG_TYPE:
        case 12: // DOUBLE_TYPE:
          v = new DebugValue( this.host, type, getLongStatic( module, i1 ) );
          break;
        default:
          v = new DebugValue( this.host, type, getStatic( module, i1 ) ); }

return v;
}

/**
 * Runs on the Swing timer thread; locking the timer serializes this with setNotifier and the stop
 * path in NotifyThread, which change _notifier under the same lock.
 */
protected void programRanForAWhileTimerFired()
{ synchronized ( _programRanForAWhileTimer )
  { if ( _notifier != null )
     _notifier.programRanForAWhile();
  }
}

void setBreakLost() { _breakLost = true; }

void setBreakMoved() { _breakMoved = true; }

/**
 * Daemon thread that turns VM status replies into stop notifications. It waits on itself;
 * setNotifier wakes it after each run request, and a null notifier at wake-up ends the thread.
 * While holding the api lock it reads status bytes, resumes with request 6 for events the host
 * does not want, and on a real stop reloads the cache and clears temporary breakpoints, then
 * reports programStopped.
 */
protected static class NotifyThread
  extends Thread
  implements Runnable
{
  private final BaseDebugAPI api;

  NotifyThread( BaseDebugAPI _api )
    { super();
      api = _api;
      setDaemon( true ); }

  public void run()
  { synchronized ( this ) 
    { notify();
      // An IDEError ends the thread quietly; any other throwable is logged first and also ends it.
      try 
      { for ( ;; ) 
        { wait();
          if ( api._notifier == null ) 
            return;
          // Holding the api monitor keeps the synchronized API methods of other threads off the
          // wire while events are read and answered.
          synchronized ( api ) 
          { event_loop:
            for ( ;;) 
            { api._status = api.byteReply();
              // Leaving "stop" halts the program; leaving "check_ignore"
              // halts it unless all debug events are ignored.
              stop:
              { check_ignore:
                { switch ( api._status ) 
                  { case 131:
                      api._exceptionCatchAddress = null;
                      if ( api.versionCheck( 1, 20 ) )
                      { api.cmd( 116 );
                        api._object = api.intReply();
                        api._exceptionCaught =  
                          ( api.getByte() != 0 );
                        if ( api._exceptionCaught )
                        { int cs = api.getInt();
                          int ip = api.getInt();
                          api._exceptionCatchAddress = new DebugAddress( cs, ip );
                        }
                      }
                      else
                      { api.cmd( 43 );
                        api._object = api.intReply();
                        api._exceptionCaught = 
                          ( api.getByte() != 0 ); }
                      if ( !api._exceptionCaught || api.host.getBreakOnThrow() )
                        break check_ignore;
                      // The object type is asked afresh instead of taken from an entry cached
                      // earlier for the same ref.
                      api.clearObjectTypeCache();
                      net.rim.b.a.a.k t = 
                        (net.rim.b.a.a.k)api.getObjectType( api._object );
                      if ( api.host.getBreakOnThrow( t.t() ) )
                        break check_ignore;
                      break;

                    // Stops if the host breaks on every new object, or on new objects of this
                    // object's class; a type that is not a k instance never stops here.
                    case 135:
                      api.cmd(  44 );
                      api._object = api.intReply();
                      if ( api.host.getBreakOnNew() )
                        break check_ignore;
                      api.clearObjectTypeCache();
                      Object type = api.getObjectType( api._object );
                      if ( !( type instanceof net.rim.b.a.a.k )
                        || !api.host.getBreakOnNew(
                        ((net.rim.b.a.a.k)type).t() ))
                        break;
                      break check_ignore;

                    // Leaves all filtering behind, so status 137 stops even when the host ignores
                    // all debug events.
                    case 137:
                      break stop;

                    // Drains text with request 64 until an empty string, printing each piece, then
                    // resumes and reads the next status; this status never stops the program.
                    case 141:
                      while ( true )
                      { api.cmd( 64 );
                        String str = api.stringReply();
                        if ( str.length() == 0 )
                        { api.cmd( 6 );
                          api.noReply();
                          continue event_loop; }
                        api.host.printDebugMessage( str ); }

                    // Statuses 142 and 143 resume at once unless the host asked to break before or
                    // after GC respectively.
                    case 142:
                      if ( api.host.getBreakBeforeGC() )
                        break check_ignore;
                      api.cmd( 6 );
                      api.noReply();
                      continue;

                    case 143:
                      if ( api.host.getBreakAfterGC() )
                        break check_ignore;
                      api.cmd( 6 );
                      api.noReply();
                      continue;

                    // These statuses are answered by doReflection and then resumed, so they never
                    // reach the host as stops.
                    case 151:
                    case 152:
                    case 153:
                    case 154:
                    case 155:
                    case 156:
                      api.doReflection();
                      api.cmd( 6 );
                      api.noReply();
                      continue;

                    // Reads the object and field number for getFieldWatched with request 125 and
                    // always stops.
                    case 157:
                    case 158:
                      api.cmd( 125 );
                      api._object = api.intReply();
                      api._fieldNum = api.getInt();
                      break check_ignore;

                    default:
                      break check_ignore; }

                  // Unwanted event: resume unless a breakpoint was lost.
                  if ( !api._breakLost )
                  { api.cmd( 6 );
                    api.noReply();
                    continue; } }

                // Reached for wanted events and for unwanted ones while _breakLost is set; the
                // host can still ask to ignore everything, which resumes the VM.
                if ( api.host.getIgnoreAllDebugEvents() )
                { api.cmd( 6 );
                  api.noReply();
                  continue; } }

              // Selecting frame 0 before loadCache makes setFrame rebuild _where and _display from
              // the top frame.
              api._frame = 0;
              api.loadCache();
              
              // Status 133 may be resumed on the host's request through continueFromBreak; any
              // other stop clears the temporary breakpoints with request 34, keeps the list in
              // _lastTempBreak and leaves the event loop.
              if ( ( api._status != 133 ) ||
                !api.host.continueFromBreak() )
              { api._lastTempBreak = api._tempBreak;
                if ( api._tempBreak != null )
                { for ( int i = 0; i < api._tempBreak.size(); i++ )
                  { DebugAddress addr = 
                      (DebugAddress)api._tempBreak.elementAt( i );
                    api.cmd( 34, addr.getModule(),
                      addr.getIP() );
                    api.noReply(); }
                  api._tempBreak = null; }
                break; }

              api.cmd( 6 );
              api.noReply();
            } }
              
          // The notifier is cleared and the timer stopped under the timer lock, so
          // programRanForAWhileTimerFired never runs against a half-finished stop.
          synchronized ( api._programRanForAWhileTimer )
          { DebugNotifier notifier = api._notifier;
            api._notifier = null; 
            // Undoes setNotifier's increment, so getStatus stops reporting 132.
            api._running--;
            notifier.programStopped();
            api._programRanForAWhileTimer.stop(); }

        } }
      catch ( IDEError e ) { return; }
      catch ( Throwable e ) { api.host.logError( e ); return; } }
      }
  }

/**
 * Returns the index-th entry among the cls.j entries that are instances of class i, skipping the
 * rest; for entries [i, other, i], index 1 gives the third. null when there are fewer than index +
 * 1.
 */
protected net.rim.b.a.a.i getConstantField( net.rim.b.a.a.k cls, int index )
{
  int numFields = 0;
  for ( int i1 = 0; i1 < cls.B(); i1++ )
  { p field = cls.j( i1 );
    if ( !(field instanceof net.rim.b.a.a.i) )
      continue;
    if ( numFields == index )
      return (net.rim.b.a.a.i)field;
    numFields++; }
  return null;
}

/**
 * Answers a query the VM raised with status 151 to 156: request 105 yields module, class index and
 * an index, and the answer goes back as a string (106) or two ints (107). When the class is
 * unknown, each status gets a fixed fallback answer. IDEErrors are swallowed.
 */
protected void doReflection()
{ 
  try
  { 
    cmd( 105 );
    int module = intReply();
    int clsIndex = getInt();
    int index = getInt();
    // The fourth reply field is read only to consume it.
    getInt();
    net.rim.b.a.a.k cls = getClassType( module, clsIndex );
    if ( cls == null )
    { switch ( _status )
      { case 151:
        case 152:
        case 155:
          cmd( 106, noDebugInfo );
          noReply();
          return;
        
        case 153:
          cmd( 107, 0, 0 );
          noReply();
          return;

        case 154:
          cmd( 107, 0, 0 );
          noReply();
          return;
          
        case 156:
          cmd( 107, 14, 0 );
          noReply();
          return; }
      return; }
    
    // For 151, a set top bit selects the statics that are not instances of i, matched on b() with
    // the bit removed; otherwise the C() fields are matched on fieldOffset, which includes
    // superclass sizes. The first match's int_() is sent.
    switch ( _status )
    { case 151:
      { if ( ( index & 0x80000000 ) != 0 )
      { index &= 0x7FFFFFFF;
      for ( int i1 = 0; i1 < cls.B(); i1++ )
      { p field = cls.j( i1 );
      if ( field instanceof net.rim.b.a.a.i )
        continue;
      if ( field.b() != index )
        continue;
      cmd( 106, field.int_() );
      noReply();
      break; } }
      else
      { for ( int i = 0; i < cls.C(); i++ )
          { p field = cls.g( i );
            int fieldNum = fieldOffset( field );
            if ( fieldNum == index )
            { cmd( 106, field.int_() );
              noReply();
              break; } } }
      break; }

      case 152:
        // Matches index against b() of each method and sends back its int_().
        for ( int i = 0; i < cls.v(); i++ )
        { net.rim.b.a.a.j method = cls.k( i );
          if ( method.b() != index ) continue;
          cmd( 106, method.int_() );
          noReply();
          break; } 
        break;

        case 153:
        // Replies with the number of statics that are instances of i, the range of indexes that
        // statuses 154 to 156 pass to getConstantField.
        int numFields = 0;
        for ( int i1 = 0; i1 < cls.B(); i1++ )
        { p field = cls.j( i1 );
        if ( field instanceof net.rim.b.a.a.i )
          numFields++; }
        cmd( 107, numFields, 0 );
        noReply(); 
        break;
        
        case 154:
        { net.rim.b.a.a.i field = getConstantField( cls, index );
          String s1 = field.g();
          if ( s1 != null )
            cmd( 107, newString( s1 ), 0 );
          else
            cmd( 107,
              (int)field.f(), (int)(field.f() >> 32) );
          noReply(); 
          break; }
          
        case 155:
        { net.rim.b.a.a.i field = getConstantField( cls, index );
          cmd( 106, field.int_() );
          noReply(); 
          break; }
          
        case 156:
        { net.rim.b.a.a.i field = getConstantField( cls, index );
          // Type code 14 is sent when g() is non-null, the same code the unknown-class path uses;
          // otherwise the code from goto_().p().
          if ( field.g() != null )
            cmd( 107, 14, 0 );
          else
            cmd( 107,
               field.goto_().p(), 0 );
          noReply(); 
          break; } }
  }
  catch ( IDEError idee ) { }
}

void plantSourceBreaks() { }

/**
 * Loads debug info for every module the VM lists, sorting classes once at the end instead of per
 * module, then replants source breakpoints. The flags are reset first so only this load's outcome
 * is reported, and a lost breakpoint is reported in preference to a moved one.
 */
void loadModules()
  throws IDEError
{ _breakLost = false;
  _breakMoved = false;
  _dontSortClasses = true;
  _classesNeedSort = false;
  int[] modules = getModules();
  for ( int i = 0; i < modules.length; i++ )
    loadDebugModule( modules[i] );
  _dontSortClasses = false;
  if ( _classesNeedSort )
    sortClasses();
  plantSourceBreaks();
  if ( _breakLost )
    host.breakLost();
  else if ( _breakMoved )
    host.breakMoved(); }
    

int getFrame() 
{ return( _frame ); 
}

/**
 * Moves the top frame's execution point to another ip within the current method; another method
 * raises ErrorCantSwitchMethods and secure devices refuse. The cache is reloaded so frame data
 * match the new ip.
 */
synchronized void setWhere( DebugAddress where )
  throws IDEError
{ notSecure();
  net.rim.b.a.a.j method = getDebugMethod( where );
  if ( method != getWhereMethod() )
    host.throwError( "ErrorCantSwitchMethods" );
  cmd( 45, where.getIP() );
  noReply();
  _frame = 0;
  loadCache(); }

/**
 * 0 in frameModules means not yet fetched; getNumFrames first makes sure the per-frame arrays
 * exist, and _frame must be below the frame count.
 */
protected synchronized int getFrameModule()
  throws IDEError
{ getNumFrames();
  if ( _cache.frameModules[_frame] == 0 ) 
  { cmd( 15, _frame );
    _cache.frameModules[_frame] = intReply(); }
  return _cache.frameModules[_frame]; }

protected synchronized int getFrameIP()
  throws IDEError
{ getNumFrames();
  if (_cache.frameIps[ _frame ] == 0) 
  { cmd( 16, _frame );
    _cache.frameIps[_frame] = intReply(); }
  return _cache.frameIps[_frame]; }

/**
 * -1 marks the thread unknown; bulkLoadTraceInfo usually fills it, otherwise request 10 does.
 */
protected synchronized int getCurrentThread()
  throws IDEError
{ if (_cache.currentThread == -1)
    { cmd( 10 );
      _cache.currentThread = intReply(); }
      return _cache.currentThread;}


/**
 * Reply of request 81: a status, a detail value and four addresses.
 */
static class InterlacedSyncInfo
{
  int status;
  int detail;
  DebugAddress address1;
  DebugAddress address2;
  DebugAddress address3;
  DebugAddress address4;
}

/**
 * The reply lists the four ips before the four modules, so they are paired by position when the
 * addresses are built.
 */
synchronized InterlacedSyncInfo getInterlacedSyncInfo()
  throws IDEError
{ cmd( 81 );
  InterlacedSyncInfo info = new InterlacedSyncInfo();
  info.status = intReply();
  info.detail = getInt();
  int ip1 = getInt();
  int ip2 = getInt();
  int ip3 = getInt();
  int ip4 = getInt();
  int mod1 = getInt();
  int mod2 = getInt();
  int mod3 = getInt();
  int mod4 = getInt();
  info.address1 = new DebugAddress( mod1, ip1 );
  info.address2 = new DebugAddress( mod2, ip2 );
  info.address3 = new DebugAddress( mod3, ip3 );
  info.address4 = new DebugAddress( mod4, ip4 );
  return info;
}

/**
 * Frame 0 is the top; moving down means toward it.
 */
synchronized boolean canDown()
{ return _frame > 0; }

/**
 * A communication error reads as unable to move up.
 */
synchronized boolean canUp()
{ 
  try { return _frame+1 < getNumFrames(); }
  catch ( IDEError e ) { return false; }
}

/**
 * Returns -1 for a negative frame and 1 for one past the end, leaving everything unchanged; on 0
 * it selects the frame and points both _where and _display at it, so a display moved by
 * setDisplayLocation snaps back.
 */
synchronized int setFrame( int frame )
  throws IDEError
{ if ( frame < 0 ) return -1;
  if ( frame >= getNumFrames() ) return 1;
  _frame = frame;
  int module = getFrameModule();
  int ip = getFrameIP();
  int thread = getCurrentThread();
  _display = _where = new Location( thread, new DebugAddress( module, ip ) );
  _opcode = getOpcode( module, ip );
  return 0; }

/**
 * The hunk arrives with a list of byte and index pairs ending at a zero byte; each nonzero byte is
 * stored at hunk[index]. The opcode is the first byte afterwards, cached under (module << 32) +
 * ip. An empty hunk returns 0 without reading the list or caching.
 */
int readOpcode( int module, int ip, byte[] hunk )
  throws IDEError
{
  if ( hunk.length == 0 ) return 0;
  Long key = new Long( ( (long)module << 32 ) + ip );
  for (;;)
  { byte op = (byte)getByte();
    if ( op == 0 )
    { Integer opcode = new Integer( hunk[0] & 0xFF ); 
      _cache.opcodes.put( key, opcode );
      return opcode; }
    hunk[getInt()] = op; }
}

/**
 * On a cache miss, request 37 fetches one byte of code at module and ip, and readOpcode reads the
 * rest of that reply.
 */
int getOpcode( int module, int ip )
  throws IDEError
{ Long key = new Long( ( (long)module << 32 ) + ip );
  Integer opcode = (Integer)_cache.opcodes.get( key );
  if ( opcode == null )
  { cmd( 37, module, ip, 1 );
    return readOpcode( module, ip, byteArrayReply() ); }
  return opcode; }

/**
 * Moves only _display, so getWhere still reports the execution point while another place is shown;
 * returns false, changing nothing, when no method covers the address.
 */
boolean setDisplayLocation( DebugAddress where )
{
  net.rim.b.a.a.j method = getDebugMethod( where );
  if ( method == null ) return false;
  _display = new Location( getThread(), where );
  return true;
}

protected Thread getNotifyThread() 
{ return( _notifyThread ); }

/**
 * Called with a notifier after a run request and with null from fini. Either way _running goes up
 * and NotifyThread is woken; it then reads the status for a real notifier or exits for null. The
 * timer starts only for a real notifier.
 */
protected void setNotifier( DebugNotifier notifier )
{
  synchronized ( _programRanForAWhileTimer )
  { _notifier = notifier;
    synchronized ( _notifyThread ) 
    { _running++;
      _notifyThread.notify(); }
    if ( _notifier != null )
      _programRanForAWhileTimer.start(); }
}
    
/**
 * Paused means nothing is running and at least one status has been received.
 */
boolean isPaused()
{ return( _running == 0 && _status != 136 ); }

boolean isRunning()
{ return( _running != 0 ); }

boolean initialized()
{ return( _notifyThread != null ); }
        
/**
 * Maps 0 to 15 to an uppercase hex digit; any other value throws StringIndexOutOfBoundsException.
 */
static char nibble( int i )
{
  return( "0123456789ABCDEF".charAt(i) ); }

protected void printArray( String note, byte[] array )
  {
  }

/**
 * Loops until no credentials are needed or the VM accepts them. Request 83 gives a failure count
 * and a login type: type 0 raises ErrorLoginNotAllowed, and type 1 with an empty challenge or type
 * 2 with a zero flag return at once. Otherwise the host prompts for a password, sent raw for type
 * 2 or as an HMAC-SHA1 of the challenge keyed by it for type 1.
 */
protected void login()
  throws IDEError
{ 
  byte[] challenge = null;
  for ( ;; )
  { cmd( 83 );
    int failureCount = intReply();
    int loginType = getInt();

    switch ( loginType )
    { 
      case 0:
        host.throwError("ErrorLoginNotAllowed");
        break;
      
      case 1:
        challenge = getByteArray();
        printArray( "challenge", challenge );
        if ( challenge.length == 0 ) 
          return;
        break;
      
      case 2:
        if ( getInt() == 0 ) 
          return;
        break;
      
      default:
      break;
    }
    
    byte[] password = host.promptForPassword( failureCount );
    printArray( "password", password );
    try
    { 
      switch ( loginType )
      { 
        case 2:
          cmd( 82, password );
          break;
        case 1:
          HMAC_SHA1 hmac = new HMAC_SHA1( password );
          hmac.update( challenge );
          byte[] mac = hmac.getMAC();
          printArray( "mac", mac );
          cmd( 82, mac );
          break;
        default:
          break;
      }

      // A nonzero reply to request 82 ends login; zero starts another round with a fresh request
      // 83.
      if ( intReply() != 0 ) return;
      continue;
    }
    catch ( NoSuchAlgorithmException nsae ) { }
  }
}

/**
 * True when the VM protocol version is at least major.minor: with 1.20, checks for 1.8 and 1.20
 * pass and 1.21 fails. Before init stores the version both parts are 0, so every check with major
 * 1 fails.
 */
protected boolean versionCheck(int major, int minor)
{ if (_versionMajor == major)
    return _versionMinor >= minor;
  return _versionMajor > major;
}

/**
 * Order matters: the transport is initialised and NotifyThread is started, with init blocking
 * until it signals, before login. Login precedes request 1, which stores the protocol version that
 * later versionCheck calls depend on.
 */
void init()
  throws IDEError
{
  try
  { _transport.init( host );
    _out = new Output();
    _in = new Input();
    _notifyThread = new NotifyThread( this );
    synchronized ( _notifyThread ) 
    { _notifyThread.start();
      // Wait until NotifyThread has started.
      _notifyThread.wait(); }

  }
  catch ( Throwable e ) { host.comError( e ); }
  
  login();
  
  cmd( 1 );
  _versionMajor = intReply();
  _versionMinor = getInt();
  int devCode = getInt();
  // Code 2 falls through to 1, so a secure device is also marked as a device; code 3 marks a
  // release simulator.
  switch (devCode)
  {
  case 2:
  _isSecureDevice = true;
  case 1:
  _isDevice = true;
  break;
  case 3:
  _isReleaseSimulator = true; }

  // Only major version 1 is accepted; the version is stored before the check.
  if ( _versionMajor != 1 )
    host.throwError( "ErrorVersionIncompatible" );

  getSimulatorSessionName();
  } 

/**
 * These guards throw their host error only in the matching mode and return quietly otherwise.
 */
void notReleaseSimulator()
throws IDEError
{ if ( !_isReleaseSimulator ) return;
  host.throwError( "ErrorCantDebugRelease" );
}

void notSecure()
throws IDEError
{ if ( !_isSecureDevice ) return;
  host.throwError( "ErrorCantModifySecure" );
}

boolean inSimulator()
{ return ( !_isDevice );
}

boolean isSecureDevice()
{ return _isSecureDevice;
}

void mustBeSimulator()
throws IDEError
{ if ( !_isDevice ) return;
  host.throwError( "ErrorOnlyInSimulator" );
}


/**
 * Closes every stream recorded by loadDebugModule, shuts the transport down ignoring errors, then
 * passes a null notifier so NotifyThread wakes and exits.
 */
void fini()
{
  for ( int i = 0; i < _streams.size(); i++ )
  { try
  { ((InputStream)_streams.elementAt( i )).close(); }
  catch ( IOException ioe ) { } }
  
  try { if ( _transport != null ) _transport.fini(); }
  catch ( Throwable e ) { }
  
  if (_notifyThread != null)
  {
  setNotifier (null);
  }
  if ( !initialized() ) return;
}

synchronized void setProfileType( int type )
  throws IDEError
{
} 
	
/**
 * Before a run or step request, sends only the settings that changed since the last run, or all on
 * the first: exception catching (68), break on new (69), break on GC (84), profile type and debug
 * print strings (70). It then sends req and hands the notifier to NotifyThread, which reports the
 * resulting stop.
 */
protected synchronized void runCmd( DebugNotifier notifier, int req )
  throws IDEError
{ 
  boolean wantExceptions = host.getHaveBreakOnThrow() ||
    host.getBreakOnThrow();
  if ( _firstRun || ( wantExceptions != _catchExceptions ) )
  { cmd( 68, 
      wantExceptions ? 1 : 0 );
    noReply();
    _catchExceptions = wantExceptions; }

  boolean wantNew = host.getHaveBreakOnNew() ||
  host.getBreakOnNew();

  if ( _firstRun || ( wantNew != _breakOnNew ) )
  { cmd( 69, 
      wantNew ? 1 : 0 );
    noReply();
    _breakOnNew = wantNew; }

  boolean wantGC = host.getBreakBeforeGC() || host.getBreakAfterGC();
  if ( _firstRun || ( wantGC != _breakOnGC ) )
  { cmd( 84,
      wantGC ? 1 : 0);
    noReply();
    _breakOnGC = wantGC; }
  
  // Disabled profiling maps to type 0x09; setProfileType has an empty body in this class.
  int wantProfileType;
  if ( host.getProfileDisabled() )
    wantProfileType = 0x09;
  else
    wantProfileType =
      host.getProfileWhat();

  if ( _firstRun || ( wantProfileType != _profileType ) )
  { setProfileType( wantProfileType );
    _profileType = wantProfileType; }

  boolean wantStrings = !_supressPrintStrings && host.getDebugPrintStrings();
  if (_firstRun || (wantStrings != _printStrings))
  { cmd( 70,
      wantStrings ? 1 : 0 );
    noReply();
    _printStrings = wantStrings; }
  
  // Sent last, after the settings, so they are in force when the run starts.
  cmd( req );

  noReply();
  setNotifier( notifier );
  _firstRun = false;
}

/**
 * Each run and step bumps _runGeneration before its request is sent.
 */
void go( DebugNotifier notifier )
  throws IDEError
{
  _runGeneration++;
  runCmd(notifier, 2 );
}

void plantTempBreaks()
  throws IDEError
{
 
}

/**
 * plantTempBreaks runs first, then the run request goes out through runCmd.
 */
void continUe( DebugNotifier notifier ) 
  throws IDEError
{
  plantTempBreaks();
  _runGeneration++;
  runCmd(notifier, 6 );
}

/**
 * Before protocol 1.10 this returns 0. On a cache with no sizes yet, protocol 1.18+ also sends
 * request 112 before the first size request; results per ref stay until the cache is replaced.
 */
int recursiveObjectSize( int ref )
  throws IDEError
{ if ( !versionCheck( 1, 10 ) )
    return 0;
  Integer key = new Integer( ref );
  Integer size = (Integer)_cache.recursiveSizes.get( key );
  if ( size == null )
  { if ( (_cache.recursiveSizes.size() == 0) &&
      versionCheck( 1, 18 ) )
    { cmd( 112 );
      noReply(); }
    cmd( 103, ref );
    int ret = intReply();
    size = new Integer( ret );
    _cache.recursiveSizes.put( key, size ); }
  if ( size == null ) return 0;
  return size.intValue(); }

/**
 * 0 doubles as not fetched; protocols before 1.11 use 0xFFFF.
 */
protected void getObjNumberMask()
  throws IDEError
{ if ( _objNumberMask != 0 ) return;
  if ( versionCheck( 1, 11 ) )
  { cmd( 104 );
    _objNumberMask =  intReply(); }
  else
    _objNumberMask = 0xFFFF;
}

/**
 * Keeps only the masked bits: with mask 0xFFFF, ref 0x00120034 gives 0x0034.
 */
int refToObjNumber( int ref )
  throws IDEError
{ getObjNumberMask();
  return ref & _objNumberMask;
}

/**
 * Refs match when their masked bits agree, so 0x10005 and 0x20005 are the same object under mask
 * 0xFFFF.
 */
boolean sameRef( int refa, int refb )
  throws IDEError
{ getObjNumberMask();
  return ( refa & _objNumberMask ) == ( refb & _objNumberMask );
}

/**
 * Implements a source-level step by repeating byte-code steps on its own daemon thread until the
 * location leaves the starting line.
 */
protected static class StepThread
  extends Thread
  implements Runnable
{
protected DebugNotifier notifier;
protected int mode;
protected net.rim.b.a.a.j method;
protected int line;
private final BaseDebugAPI api;

final static int STEP_OVER = 0;
final static int STEP_INTO = 1;
final static int STEP_OUT = 2;

/**
 * Selects frame 0, records the starting method and line, and counts itself in _running so
 * getStatus reports running for the whole step.
 */
StepThread( BaseDebugAPI _api, DebugNotifier notifier, int mode ) throws IDEError
{ super();
  api = _api;
  setDaemon( true );
  api.setFrame( 0 );
  this.mode = mode;
  this.notifier = notifier;
  method = api._where.getMethod();
  line = api._where.getLine();
  api._running++;
}

/**
 * Goes between each byte-code step and the caller's notifier: programStopped wakes the step loop,
 * and programRanForAWhile is forwarded at most once per step sequence.
 */
class StepNotifier
  implements DebugNotifier
{
protected boolean ranForAWhile;

public void programStopped()
{

  synchronized ( this ) 
    { notify(); }
  
}

public void programRanForAWhile()
{ 
  synchronized ( this )
  { if ( ranForAWhile ) return;
    notifier.programRanForAWhile();
    ranForAWhile = true;
    }
}
} 

/**
 * Each pass starts one byte-code step and waits on the step notifier. Its monitor is held from the
 * step request until wait, so the stop signal from NotifyThread cannot arrive before the wait
 * begins.
 */
public void run()
{ try // thread top level handler
  { 
    long startTime = System.currentTimeMillis();
    StepNotifier stepThreadNotifier = new StepNotifier();

    for ( ;; )
    { 
      // After one second of stepping the caller is told, once, that the program ran for a while.
      if (( System.currentTimeMillis() - startTime ) > 1000 )
        stepThreadNotifier.programRanForAWhile();
      try
      { synchronized ( stepThreadNotifier ) 
        { switch ( mode )
          { case STEP_OVER: api.stepOverByteCode( stepThreadNotifier );
              break;
            case STEP_INTO: api.stepIntoByteCode( stepThreadNotifier );
              break;
            case STEP_OUT: api.stepOutByteCode( stepThreadNotifier );
              break; }
          try
          { stepThreadNotifier.wait();
          }
          catch ( InterruptedException ie )
          { api.host.logError( ie ); }        
        }
      }
      
      catch ( IDEError x )
      { 
        api.host.error( x );
        break;
      }
      // A position without a method or line keeps stepping, so code lacking line data is stepped
      // through.
      net.rim.b.a.a.j newMethod = api.getWhereMethod();
      int newLine = api.getWhereLine();
      if ( newMethod == null || newLine == 0 )
        continue;
      // Keep stepping while still on the starting source line.
      switch ( api._status )
      { case 133:
          if ( ( method == newMethod && line == newLine ) &&
            ( mode != STEP_INTO ) ) 
            continue;
          // Reached under status 133 when the line changed or the step is a step into; the step
          // ends.
          break;
        // Under status 134 stepping continues on the same line, and before protocol 1.9 also while
        // currOpcodeIsEnter is true.
        case 134:
          if ( ( method == newMethod && line == newLine )
            || (!api.versionCheck(1, 9) && api.currOpcodeIsEnter()))
            continue;
          break; }
      // Any other status ends the step at once.
      break;
    }
    // The caller's notifier is told last, after _running drops under its lock.
    synchronized ( notifier )
    { api._running--;
      notifier.programStopped(); }
  } 
  catch ( Throwable th )
  { api.host.logError( th ); }
}

}

/**
 * True for opcodes 0x0E to 0x11 and 0xDD; _opcode is refreshed by setFrame.
 */
boolean currOpcodeIsEnter() 
{
  switch( _opcode )
  { case 0x0E:
    case 0x0F:
    case 0x10:
    case 0x11:
    case 0xDD:
      return true;
    }
  return false;
}

/**
 * Returns at once; the StepThread reports completion through notifier.
 */
void stepIntoSource( DebugNotifier notifier )
  throws IDEError
{
  _runGeneration++;
  (new StepThread( this, notifier, StepThread.STEP_INTO )).start();
}


/**
 * Byte-code steps go straight through runCmd, so NotifyThread reports their completion.
 */
void stepIntoByteCode( DebugNotifier notifier ) 
  throws IDEError
{
  _runGeneration++;
  runCmd( notifier, 3 );
}

void stepOverSource( DebugNotifier notifier )
  throws IDEError
{
  _runGeneration++;
  (new StepThread( this, notifier, StepThread.STEP_OVER )).start();
}

void stepOverByteCode( DebugNotifier notifier ) 
  throws IDEError
{
  _runGeneration++;
  runCmd( notifier, 4 );
}

void stepOutSource( DebugNotifier notifier )
  throws IDEError
{
  _runGeneration++;
  (new StepThread( this, notifier, StepThread.STEP_OUT )).start();
}

void stepOutByteCode( DebugNotifier notifier ) 
  throws IDEError
{
  _runGeneration++;
  runCmd( notifier, 5 );
}

int getRunGeneration() { return _runGeneration; }

/**
 * Returns the int_() text of _object's type, or the fixed text on a communication error.
 */
String getObjectName()
{
  try
  { 
    net.rim.b.a.a.e type = getObjectType( _object );
    return type.int_();
  }
  catch (IDEError e)
  { return "Unknown Type"; }
}

int getObject() { return _object; }

/**
 * Finds the field whose fieldOffset equals _fieldNum, searching the object's class and then each
 * superclass; a type that is not a k instance gives null.
 */
p getFieldWatched()
  throws IDEError
{
  net.rim.b.a.a.e type = getObjectType( _object );
  if ( !(type instanceof net.rim.b.a.a.k) ) return null;
  for ( net.rim.b.a.a.k cls = (net.rim.b.a.a.k)type;
    cls != null;
    cls = getSuperClass( cls ) )
  { for ( int i = 0; i < cls.C(); i++ )
    { p field = cls.g( i );
      int fieldNum = fieldOffset( field );
      if ( _fieldNum == fieldNum ) 
        return field; } }
  return null;
}

boolean getExceptionCaught() { return _exceptionCaught; }

DebugAddress getExceptionCatchAddress() { return _exceptionCatchAddress; }

/**
 * While anything runs, 132 is returned instead of the last stop status.
 */
int getStatus() 
{ if ( _running != 0 ) return 132; 
  return( _status ); 
}

int getThread()
{ if ( _where == null ) return 0;
  return( _where.getThread() );
}

DebugAddress getWhere() 
{ if ( _where == null ) return null;
  return( _where.getAddress() ); 
}

net.rim.b.a.a.j getWhereMethod()
{ if ( _where == null ) return null;
  return( _where.getMethod() ); 
}

net.rim.b.a.a.k getWhereClass() 
{ if ( _where == null ) return null;
  if ( _where.getMethod() == null ) return null;
  return getClassType( _where.getMethod() );  
}

int getWhereLine() 
{ if ( _where == null ) return 0;
  return( _where.getLine() ); 
}

DebugAddress getDisplayWhere()
{ if ( _display == null ) return null;
  return( _display.getAddress() ); 
}

net.rim.b.a.a.j getDisplayMethod()
{ if ( _display == null ) return null;
  return( _display.getMethod() ); 
}

net.rim.b.a.a.k getDisplayClass() 
{ if ( _display == null ) return null;
  if ( _display.getMethod() == null ) return null;
  return getClassType( _display.getMethod() );  
}

/**
 * Returns -1 when there is no display location, where getWhereLine returns 0.
 */
int getDisplayLine()
{ if ( _display == null ) return -1;
  return( _display.getLine() ); 
}

/**
 * Allocates an empty row for the current frame; getLocal fills it lazily and bulkLoadTraceInfo in
 * bulk.
 */
int readNumLocals( int numLocals )
{ _cache.frameLocals[_frame] = new Integer[numLocals];
  return numLocals; }

/**
 * frameLocals must already exist, which readNumFrames ensures through getNumFrames or the bulk
 * load.
 */
synchronized int getNumLocals()
  throws IDEError
{ 
  Integer[] locals = _cache.frameLocals[_frame];
  if ( locals == null )
  { cmd( 17, _frame );
    return readNumLocals( intReply() ); }
  return locals.length;
}

synchronized int getLocal( int i )
  throws IDEError
{ getNumLocals();
  Integer iv = _cache.frameLocals[_frame][i];
  if ( iv == null )    
  { cmd( 18, _frame, i );
    iv = new Integer( intReply() );
    _cache.frameLocals[_frame][i] = iv; }
  return iv; }

/**
 * Slot i holds the low word and slot i + 1 the high word: 0x00000001 and 0x00000002 give
 * 0x0000000200000001. The low word is masked so a negative int cannot set the upper bits.
 */
synchronized long getLongLocal( int i )
  throws IDEError
{ return ( (long)getLocal( i ) & 0xFFFFFFFFL ) | ((long)getLocal( i + 1 ) << 32);
}

synchronized void setLocal( net.rim.b.a.a.h local, DebugValue value )
  throws IDEError
{ 
  setLocal( local.null_(), value );
}

/**
 * Two-word values go as a long with request 21, others as an int with 20; the whole cache is
 * reloaded so every view of the frame is refetched.
 */
synchronized void setLocal( int i, DebugValue value )
  throws IDEError
{ 
  notSecure();
  getNumLocals();
  if ( value.isTwoWords() )
  { cmd( 21, _frame, i, value.getRawLong() );
    noReply(); }
  else
  { cmd( 20, _frame, i, value.getRawInt() );
    noReply(); }
  loadCache(); }

/**
 * Packs two ints into one Long: module 3, index 5 gives 0x0000000300000005.
 */
protected Long longKey( int module, int i )
{ return new Long( ( (long)module << 32 ) + i ); 
}

/**
 * Int and long statics share the statics table and key; the stored Long is narrowed back to int
 * here.
 */
synchronized int getStatic( int module, int i )
  throws IDEError
{ Long key = longKey( module, i );
  Long value = (Long)_cache.statics.get( key );
  if ( value == null )
  { cmd( 38, module, i );
    value = new Long( intReply() );
    _cache.statics.put( key, value ); }
  return (int)value.longValue(); 
}

synchronized long getLongStatic( int module, int i )
  throws IDEError
{
  Long key = longKey( module, i );
  Long value = (Long)_cache.statics.get( key );
  if ( value == null )
  { cmd( 39, module, i );
    value = new Long( longReply() );
    _cache.statics.put( key, value ); }
  return value.longValue(); 
}

void setStatic( p field, DebugValue value )
throws IDEError 
{
  setStatic( getClassType( field ).y(), field.b(), value ); }

/**
 * Drops the cached entry so the next read asks the VM; unlike setLocal the rest of the cache is
 * kept.
 */
synchronized void setStatic( int module, int i, DebugValue value )
  throws IDEError
{
  
  notSecure();
  Long key = longKey( module, i );
  _cache.statics.remove( key );
  if ( value.isTwoWords() )
  { cmd( 41, module, i, value.getRawLong() );
    noReply(); }
  else
  { cmd( 40, module, i, value.getRawInt() );
    noReply(); }
}

synchronized void setObjectField( int ref, p field, DebugValue value )
  throws IDEError
{
  setObjectField( ref, fieldOffset( field ), value ); 
}

/**
 * Like setStatic: only the one cached field entry is dropped.
 */
synchronized void setObjectField( int ref, int offset, DebugValue value )
  throws IDEError
{
  
  notSecure();
  Long key = longKey( ref, offset );
  _cache.objectFields.remove( key );
  if ( value.isTwoWords() )
  { cmd( 30, ref, offset, value.getRawLong() );
    noReply(); }
  else
  { cmd( 29, ref, offset, value.getRawInt() );
    noReply(); }
  return;
}

/**
 * The value always goes as a long via getRawLong, whatever the element width.
 */
synchronized void setArrayElement( int ref, int offset, DebugValue value )
  throws IDEError
{ 
  notSecure();
  Long key = longKey( ref, offset );
  _cache.arrayElements.remove( key );
  cmd( 32,
    ref, offset, value.getRawLong() );
  noReply(); }

synchronized void setLocal( int i, int value )
  throws IDEError
{ 
  notSecure();
  getNumLocals();
  cmd( 20,
    _frame, i, value );
  noReply();
  loadCache();
}

synchronized void setLongLocal( int i, long value )
  throws IDEError
{ 
  notSecure();
  getNumLocals();
  cmd( 21,
        _frame, i, value );
  noReply();
  loadCache();
}

/**
 * Same lazy pattern as getNumLocals: the row is allocated on first use with the count request 22
 * returns.
 */
synchronized int getNumStack()
  throws IDEError
{
  Integer[] stack = _cache.frameStack[_frame];
  if ( stack == null )
  { cmd( 22, _frame );
    _cache.frameStack[_frame] = stack = new Integer[intReply()]; }
  return stack.length;
}


synchronized int getStack( int i )
  throws IDEError
{ getNumStack();
  Integer value = _cache.frameStack[_frame][i];
  if ( value == null )
  { cmd( 23, _frame, i );
    value = new Integer( intReply() );
    _cache.frameStack[_frame][i] = value; }
  return value.intValue(); }

/**
 * The written value is stored in the cache directly, so getStack returns it without another
 * request.
 */
synchronized void setStack( int i, int value )
  throws IDEError
{
  notSecure();
  getNumStack();
  cmd( 24,
    _frame, i, value );
  noReply();
  _cache.frameStack[_frame][i] = new Integer( value ); }

protected synchronized void rawSetBreak( DebugAddress where )
  throws IDEError
{ cmd( 33,
    where.getModule(),
    where.getIP() );
  noReply(); 
}

protected synchronized void rawClearBreak( DebugAddress where )
  throws IDEError
{ cmd( 34,
    where.getModule(),
    where.getIP() );
  noReply();
}

/**
 * Identifies the field by its class's y() and s() and its fieldOffset, with set and modify sent as
 * 0 or 1; nothing happens before protocol 1.22.
 */
synchronized void fieldWatch( p field, boolean set, boolean modify )
  throws IDEError
{ if ( !versionCheck( 1, 22 ) ) return;
  net.rim.b.a.a.k cls = getClassType( field );
  int fieldNum = fieldOffset( field );
  cmd( 124, set ? 1 : 0, modify ? 1 : 0,
    cls.y(), cls.s(), fieldNum );
  noReply();
}

protected synchronized void rawSetBreak( int ref, int off, int len )
  throws IDEError
{ cmd( 35,
    ref, off, len );
  noReply();
}

protected synchronized void rawClearBreak( int ref, int off )
  throws IDEError
{ cmd( 36, ref, off );
  noReply();
}

/**
 * An OutOfMemoryError while allocating the size the VM sent triggers a GC and a fatal host error;
 * if fatal returns, null comes back.
 */
protected long[] longArrayReply()
  throws IDEError
{ int size = intReply();
  try
  { long[] la = new long[size];
    for ( int i = 0; i < size; i++ )
      la[i] = getLong();
    return la; }
  catch ( OutOfMemoryError e )
  { System.gc();
    host.fatal(
      new Exception( "Out of memory Tried to allocate array of " + size ) );
  }
  return null;
}
  
protected int[] intArrayReply()
  throws IDEError
{ int size = intReply();
  try
  { int[] ia = new int[size];
    for ( int i = 0; i < size; i++ )
      ia[i] = getInt();
    return ia; }
  catch ( OutOfMemoryError e )
  { System.gc();
    host.fatal(
      new Exception( "Out of memory Tried to allocate array of " + size ) );
  }
  return null;
}
  
/**
 * Reads the count and then one 16-bit char per element from the same reply.
 */
protected char[] charArrayReply()
  throws IDEError
{ int size = intReply();
  char[] ca = new char[size];
  for ( int i = 0; i < size; i++ )
    ca[i] = (char)getChar();
  return ca;
}
  
protected byte[] byteArrayReply()
  throws IDEError
{ int size = intReply();
  byte[] ba = new byte[size];
  for ( int i = 0; i < size; i++ )
    ba[i] = (byte)getByte();
  return ba;
}

/**
 * Same as byteArrayReply but without a turnaround, for arrays inside a reply already begun.
 */
protected byte[] getByteArray()
  throws IDEError
{ int size = getInt();
  byte[] ba = new byte[size];
  for ( int i = 0; i < size; i++ )
    ba[i] = (byte)getByte();
  return ba;
}

/**
 * Processes 0 and 1 use the named template with the ProcessRoot resource as their name; others use
 * the unnamed template with only the id.
 */
protected String unnamedProcessName( int pid ) 
{ if ((pid == 0) || (pid == 1))
  return Util.subst( _namedProcess,
    host.getResource( "ProcessRoot" ), Integer.toString( pid ) );
  return Util.subst( _unnamedProcess, Integer.toString( pid ) );
}

/**
 * Process ids and objects are fetched once per cache; names come per position from request 86
 * (protocol 1.2+), and an empty name falls back to unnamedProcessName. Names go into
 * _processNames, which outlives the cache.
 */
protected void getProcessInfo()
  throws IDEError
{ if ( _cache.processIds == null )
  { cmd( 7 );
    _cache.processIds = intArrayReply();
    for (int i = 0; i < _cache.processIds.length; i++)
    { String pName = "";
      if (versionCheck(1, 2))
      { cmd( 86, i );
        pName = stringReply(); }
      if ( pName.length() == 0 )
        pName = unnamedProcessName( _cache.processIds[i] );
      else
        pName = Util.subst(_namedProcess, pName,
          Integer.toString( _cache.processIds[i] ) );
      _processNames.put( new Integer( _cache.processIds[i] ), pName );
    }
  }
  if ( _cache.processObjects == null )
  { cmd( 67 );
    _cache.processObjects = intArrayReply(); }
}

/**
 * Returns a copy so callers cannot alter the cached ids.
 */
synchronized int[] getProcesses()
    throws IDEError
{ getProcessInfo();
  int[] rc = new int[_cache.processIds.length];
  System.arraycopy( _cache.processIds, 0, rc, 0, rc.length );
  return rc;
}

/**
 * Position of the id in processIds, used to index the parallel heap, quota, object and CPU arrays;
 * -1 when absent.
 */
protected synchronized int getProcessIndex( int process )
  throws IDEError
{ getProcessInfo();
  for ( int i = 0; i < _cache.processIds.length; i++ )
    if ( _cache.processIds[i] == process ) return i;
  return -1;
}

synchronized boolean getProcessValid( int process )
  throws IDEError
{ return ( getProcessIndex( process ) != -1 );
}

/**
 * Reverse lookup from a process object ref to its id through the parallel arrays; -1 when no
 * process has that object.
 */
synchronized int getProcessId( int ref )
  throws IDEError
{ getProcessInfo();
  for ( int i = 0; i < _cache.processObjects.length; i++ )
    if ( _cache.processObjects[i] == ref )
      return _cache.processIds[i];
  return -1;
}

synchronized String getProcessName( int process )
  throws IDEError
{ getProcessInfo();
  String name = (String)_processNames.get( new Integer( process ) );
  if ( name != null ) return name;
  return unnamedProcessName( process );
}

/**
 * Returns 0 for an unknown process; the sizes array is fetched once per cache.
 */
synchronized int getProcessHeapSize( int process )
  throws IDEError
{ if ( _cache.processHeapSizes == null )
  { cmd( 65 );
    _cache.processHeapSizes = intArrayReply(); }      
  int i = getProcessIndex( process );
  if ( i == -1 ) return 0;
  return _cache.processHeapSizes[i];
}

/**
 * Fetches the total and recent CPU arrays once per cache; false before protocol 1.25, which makes
 * every CPU getter return 0.
 */
boolean getProcessCPU()
	throws IDEError
{ if ( !versionCheck( 1, 25 ) )
  return false;
  if ( !versionCheck( 1, 25 ) )
  return false;
  if ( _cache.processTotalCpu == null )
  { cmd( 134 );
    _cache.processTotalCpu = longArrayReply(); }
  if ( _cache.processRecentCpu == null )
  { cmd( 135 );
    _cache.processRecentCpu = longArrayReply(); }
	    
  return true;
  }

synchronized long getProcessRecentCPU( int process )
  throws IDEError
{
if ( !getProcessCPU() ) return 0;
int i = getProcessIndex( process );
if ( i == -1 ) return 0;
return _cache.processRecentCpu[i];
}

synchronized long getProcessTotalCPU( int process )
  throws IDEError
{
if ( !getProcessCPU() ) return 0;
int i = getProcessIndex( process );
if ( i == -1 ) return 0;
return _cache.processTotalCpu[i];
}

/**
 * The last element of the total CPU array is returned as the overall figure.
 */
synchronized long getTotalCPU()
  throws IDEError
{
if ( !getProcessCPU() ) return 0;
return _cache.processTotalCpu[_cache.processTotalCpu.length -1];
}

synchronized long getRecentCPU()
  throws IDEError
{
if ( !getProcessCPU() ) return 0;
return _cache.processRecentCpu[_cache.processRecentCpu.length -1];
}

synchronized int getProcessObject( int process )
  throws IDEError
{ getProcessInfo();
  int i = getProcessIndex( process );
  if ( i == -1 ) return 0;
  return _cache.processObjects[i];
}

synchronized int getProcessHeapQuota( int process )
  throws IDEError
{ if ( _cache.processHeapQuotas == null )
  { cmd( 66 );
    _cache.processHeapQuotas = intArrayReply(); }     
  int i = getProcessIndex( process );
  if ( i == -1 ) return 0;
  return _cache.processHeapQuotas[i];
}

/**
 * Returns 0 when the thread is not in the thread list.
 */
synchronized int getProcess( int thread )
  throws IDEError
{ getThreads();
  int[] threads = _cache.threadIds;
  for ( int i = 0; i < threads.length; i++ )
    if ( threads[i] == thread ) 
      return _cache.threadProcesses[i];
  return 0;
}

/**
 * Fetches the thread list once per cache and, per thread, its status, status info, process and,
 * from protocol 1.25, CPU times. A nonzero status info is looked up with getObjectOwner, and
 * threadDependsOn[i] becomes the index of the owning thread, or -1.
 */
synchronized int[] getThreads()
  throws IDEError
{ if ( _cache.threadIds == null )
  { cmd( 8 );
    int[] threads = intArrayReply(); 
    _cache.threadIds = threads;
    _cache.threadStatuses = new int[threads.length];
    _cache.threadTotalCpu = new long[threads.length];
    _cache.threadRecentCpu = new long[threads.length];
    _cache.threadStatusInfos = new int[threads.length];
    int[] threadDependsOn = new int[threads.length];
    _cache.threadDeadlocked = new boolean[threads.length];
    _cache.threadProcesses = new int[threads.length];
    for ( int i = 0; i < threads.length; i++ )
    { cmd( 14,
        threads[i] );
      _cache.threadStatuses[i] = byteReply();
      int statusInfo = getInt();
      _cache.threadStatusInfos[i] = statusInfo;
      threadDependsOn[i] = -1;
      if ( statusInfo != 0 )
      { int ownerThread = getObjectOwner( statusInfo );
        if ( ownerThread != 0 )
          for ( int j = 0; j < threads.length; j++ )
            if ( threads[j] == ownerThread )
            { threadDependsOn[i] = j;
              break; } }
      cmd( 13, threads[i] );
      _cache.threadProcesses[i] = intReply();
      if ( versionCheck( 1, 25 ) )
      { cmd( 133, threads[i] );
        _cache.threadRecentCpu[i] = longReply(); }
      else
      {  _cache.threadRecentCpu[i] = 0; }
      if ( versionCheck( 1, 25 ) )
      { cmd( 132, threads[i] );
        _cache.threadTotalCpu[i] = longReply(); }
      else
        _cache.threadTotalCpu[i] = 0;
      }
    
    // A thread reached more than once along a wait chain is in a cycle.
    int maxCount = threads.length * 2 + 1;
    // From each thread the dependency chain is followed while counting visits; maxCount bounds the
    // walk because a cycle never reaches -1. With 0 waiting on 1 and 1 on 0, both are reached
    // twice and marked, while a thread 2 waiting on 0 is reached once and stays unmarked.
    for ( int i = 0; i < threads.length; i++ )
    { int[] reachCount = new int[threads.length];
      int count = 0;
      reachCount[i]++;
      for ( int j = threadDependsOn[i];
        j != -1;
        j = threadDependsOn[j] )
      { reachCount[j]++;
        if ( count++ > maxCount ) break; }
      for ( int k = 0; k < threads.length; k++ )
        if ( reachCount[k] > 1 )
          _cache.threadDeadlocked[k] = true; }
    }
  // Returns a copy of the cached ids.
  int[] rc = new int[_cache.threadIds.length];
    System.arraycopy( _cache.threadIds, 0, rc, 0, rc.length );
    return rc;
}

synchronized int[] getLocks()
  throws IDEError
{ return getLocks( 0 ); }

/**
 * Collects the objects the thread locks by calling nextLock from 0 until it returns 0, orders them
 * with Util.stringSort and caches the array per thread; getLocks() uses thread 0.
 */
synchronized int[] getLocks( int thread )
  throws IDEError
{	Integer key = new Integer( thread );	
  int[] monitors = (int[])_cache.locksByThread.get( key );
  if ( monitors == null )
  {	Vector v = new Vector();
    int obj = 0;
for (;;)
{	obj = nextLock( thread, obj );
  if ( obj == 0 ) break;
  v.addElement( new Integer( obj ) ); }
  Util.stringSort( v, true );
  monitors = new int[v.size()];
  for ( int i = 0; i < v.size(); i++ )
    monitors[i] = ( ( Integer ) v.elementAt( i ) ).intValue();
  _cache.locksByThread.put( key, monitors ); }
  return monitors; }

/**
 * Each per-thread getter below finds ref in threadIds and reads the parallel array; an unknown ref
 * gives false or 0.
 */
synchronized boolean getThreadDeadlocked( int ref )
  throws IDEError
{ getThreads();
  int[] threads = _cache.threadIds;
  for ( int i = 0; i < threads.length; i++ )
    if ( threads[i] == ref ) 
      return _cache.threadDeadlocked[i];
  return false;
}

synchronized int getThreadStatus( int ref )
  throws IDEError
{ getThreads();
  int[] threads = _cache.threadIds;
  for ( int i = 0; i < threads.length; i++ )
    if ( threads[i] == ref ) 
      return _cache.threadStatuses[i];
  return 0;
}

synchronized long getThreadTotalCPU( int ref )
  throws IDEError
{ getThreads();
  int[] threads = _cache.threadIds;
  for ( int i = 0; i < threads.length; i++ )
    if ( threads[i] == ref ) 
      return _cache.threadTotalCpu[i];
  return 0;
}

synchronized long getThreadRecentCPU( int ref )
  throws IDEError
{ getThreads();
  int[] threads = _cache.threadIds;
  for ( int i = 0; i < threads.length; i++ )
    if ( threads[i] == ref ) 
      return _cache.threadRecentCpu[i];
  return 0;
}

synchronized boolean getThreadValid( int ref )
  throws IDEError
{ getThreads();
  int[] threads = _cache.threadIds;
  for ( int i = 0; i < threads.length; i++ )
    if ( threads[i] == ref )
      return true;
  return false;
}

synchronized int getThreadStatusInfo( int ref )
  throws IDEError
{ getThreads();
  int[] threads = _cache.threadIds;
  for ( int i = 0; i < threads.length; i++ )
    if ( threads[i] == ref ) 
      return _cache.threadStatusInfos[i];
  return 0;
}


/**
 * The ip is always read to keep the reply in step; module 0 leaves returnMethod null.
 */
protected void readReturnLocation( int module )
  throws IDEError
{ int ip = getInt(); 
  if ( module != 0 )
    _cache.returnMethod = getDebugMethod( new DebugAddress( module, ip ) );
}

/**
 * Before protocol 1.4 this gives null.
 */
synchronized net.rim.b.a.a.j returnMethod()
  throws IDEError
{ if ( _cache.returnMethod == null )
  { if ( !versionCheck( 1, 4 ) ) return null;
    cmd( 91 );
    readReturnLocation( intReply() ); }
return _cache.returnMethod; }

/**
 * Starts a bulk enumeration and returns an array of total + 1 slots for bulkObjectLoadBatch to
 * fill, cached under a key built from the filter.
 */
synchronized int[] bulkObjectLoad( int refsTo, int refsFrom, boolean recursive )
  throws IDEError
{ if ( !versionCheck( 1, 6 ) ) return null;

  long l;
  
  // refsFrom wins over refsTo; for refsTo the low bits add 1 or 2 for non-recursive or recursive,
  // so refsTo 5 recursive gives (5 << 32) | 2.
  if ( refsFrom != 0 )
    l = (long)refsFrom << 32;
  else if ( refsTo != 0 )
  { l = (long)refsTo << 32;
    l |= recursive ? 2l : 1l; }
  else
    l = 0;
  
  Long key = new Long( l );
  int[] objects = (int[])_cache.bulkObjects.get( key );

  if ( objects == null )
  { cmd( 95, refsTo, refsFrom,
      recursive ? 1 : 0 );
    _bulkObjectLoadStarted = true;
    int total = intReply();
    objects = new int[total + 1];
    _cache.bulkObjects.put( key, objects ); }

  return objects;
}

/**
 * A one-byte length caps the text at 255 bytes, decoded with the platform default charset.
 */
void readCheapString( Integer key )
  throws IDEError
{ int strLen = getByte();
  byte[] b = new byte[strLen];
  for ( int i = 0; i < strLen; i++ )
    b[i] = (byte)getByte();
  _cache.cheapStrings.put( key, new String( b ) );
}

/**
 * Reads one bulk record: size, info bits (an int from protocol 1.12, a byte before), type and, on
 * simulators, allocation module, ip and pid. All parts are cached under the ref; the method always
 * returns true.
 */
boolean readOneObject( int ref )
  throws IDEError
{
  boolean refInfoEx = versionCheck( 1, 12 );
  
  Integer key = new Integer( ref );
  int size = getUnsignedShort();	
  int bits = refInfoEx ? getInt() : getByte();
  net.rim.b.a.a.e type = readObjectType( getByte() );
  int module = 0;
  int ip = 0;
  int pid = 0;

  if ( !_isDevice )
  { module = getInt();
    ip = getInt();
    pid = getInt(); }
  
  // With bit 0x80 the record continues with a type for stringTypes and cheap text.
  if ( ( bits & 0x80 ) != 0 )
  { _cache.stringTypes.put( key, readObjectType( getByte() ) );
    readCheapString( key ); }

  else if ( type instanceof net.rim.b.a.a.n )
  { net.rim.b.a.a.n at = (net.rim.b.a.a.n)type;
    // A one-dimensional array of base code 2 or 3 is followed by its cheap text.
    if ( at.F() == 1 )
      switch ( at.G().p() )
      { case 2: // BYTE_TYPE:
        case 3: // CHAR_TYPE:
          readCheapString( key );
          break; 
      }
    }
    
  _cache.objectTypes.put( key, type );
  _cache.refInfos.put( key, new RefInfo( bits, module, ip, pid ) );
  if ( refInfoEx )
    _cache.refInfoEx.put( key, new Integer( bits ) ); 
  _cache.objectSizes.put( key, new Integer( size ) );

  return true;
}

boolean hasRefInfoEx()
{ return versionCheck( 1, 8 ); }

synchronized int getRefInfoEx( int ref )
  throws IDEError
{ Integer key = new Integer( ref );
  Integer refInfo = (Integer)_cache.refInfoEx.get( key );

  if ( refInfo == null )
  { cmd( 101, ref );
    refInfo =  new Integer( intReply() ); 
    _cache.refInfoEx.put( key, refInfo ); }

  return refInfo.intValue();
}

/**
 * Reads refs and their records until a 0 ref, storing each from objects[index] on, and returns the
 * next free index; -1 when no bulk load is active, the protocol is older or the batch is empty.
 */
synchronized int bulkObjectLoadBatch( int[] objects, int index )
  throws IDEError
{ if ( !_bulkObjectLoadStarted ) return -1;
  if ( !versionCheck( 1, 6 ) ) return -1;
  cmd( 96 );
  int ref = intReply();
  if ( ref == 0 ) return -1;

  for (;;)
  { if ( readOneObject( ref ) )
      objects[index++] = ref;
    ref = getInt();
    if ( ref == 0 ) break; }
  
  return index; }

/**
 * The key adds 1 for recursive and 0 otherwise to refTo << 32.
 */
CodeRefCache getCodeRefCache( int refTo, boolean refToRecursive )
{ Long key = new Long( ( (long)refTo << 32 ) + ( refToRecursive ? 1 : 0 ) );
  CodeRefCache cache = (CodeRefCache)_cache.codeRefCaches.get( key );
  if ( cache == null )
  { cache = new CodeRefCache();
    _cache.codeRefCaches.put( key, cache ); }
  return cache; }
    

/**
 * Pulls every code reference with request 98 until kind 0, numbering them from 1. Kind 8 records
 * ref, thread, local, address and offset; kind 4 records ref, thread, module and offset.
 */
synchronized void bulkObjectLoadCodeReferences( int refTo,
  boolean refToRecursive )
  throws IDEError
{
  if ( !_bulkObjectLoadStarted ) return;
  if ( !versionCheck( 1, 6 ) ) return;
  
  Integer infoStatic = new Integer( 4 );
  Integer infoFrame = new Integer( 8 );
  Long prevKey;

  Long lastKey = prevKey = new Long( (long)refTo << 32 );

  int codeRef = 1;
  
  CodeRefCache crCache = getCodeRefCache( refTo, refToRecursive );
  
  for ( ;; )
  { Long nextKey = new Long(
      ( (long)refTo << 32 ) + codeRef );
    Integer key = new Integer( codeRef );
    codeRef++;
    cmd( 98 );
    switch ( byteReply() )
    { case 8:
    { crCache.codeReferenceInfo.put( key, infoFrame );
    crCache.codeReferenceRef.put( key,
      new Integer( getInt() ) );
    crCache.codeReferenceThread.put( key,
      new Integer( getInt() ) );
    crCache.localInfos.put( key,
      new Integer( getInt() ) );

    int module = getInt();
    int ip = getInt();
    DebugAddress addr = new DebugAddress( module, ip );

    crCache.codeReferenceOffset.put( key,
      new Integer( getInt() ) );

    crCache.codeReferenceWhere.put( key, addr );
    } break;

    case 4:
    { crCache.codeReferenceInfo.put(
      key, infoStatic );
    crCache.codeReferenceRef.put( key,
      new Integer( getInt() ) );
    crCache.codeReferenceThread.put( key,
      new Integer( getInt() ) );
    crCache.codeReferenceModule.put( key,
      new Integer( getInt() ) );
    crCache.codeReferenceOffset.put( key,
      new Integer( getInt() ) );
    } break;

    // Closes the chain back to the start key: with two references the links run 0 to 1, 1 to 2 and
    // 2 to 0, so nextCodeReference from 0 yields 1, 2 and then 0.
    case 0:
      crCache.nextCodeRefs.put( prevKey, lastKey );
      return;
    }

    // Kinds other than 0, 4 and 8 read no fields but are still linked.
    crCache.nextCodeRefs.put( prevKey, nextKey );
    prevKey = nextKey;
  }
}

/**
 * The started flag is cleared before the version check, so batches stop even on old protocols.
 */
synchronized void bulkObjectLoadDone()
  throws IDEError
{
  _bulkObjectLoadStarted = false;
  if ( !versionCheck( 1, 6 ) ) return;
  cmd( 97 );
  noReply(); 
}

/**
 * Before protocol 1.4 the type is 10, and getValue's default branch gives zero without any
 * request.
 */
synchronized DebugValue returnValue()
  throws IDEError
{ if ( _cache.returnValue == null )
  { int type;
    if ( !versionCheck( 1, 4 ) )
      type = 10;
    else
    { cmd( 90 );
      type = byteReply(); } 
    _cache.returnValue = getValue( type ); }
return _cache.returnValue; }

/**
 * Iterator step: from the previous lock obj, 0 to start, returns the next one, 0 at the end; each
 * step is cached under (ref << 32) + obj.
 */
synchronized int nextLock( int ref, int obj )
  throws IDEError
{ if ( !versionCheck( 1, 1 ) ) return 0;
  Long l = new Long( ( (long)ref << 32 ) + obj );
  Integer i = (Integer)_cache.nextLocks.get( l );
  if ( i == null ) 
  { cmd( 85, ref, obj );
    i = new Integer( intReply() );
    _cache.nextLocks.put( l, i ); }
  return i.intValue(); }

/**
 * Empty before protocol 1.1, otherwise fetched once per object per cache.
 */
synchronized int[] getObjectWaiters( int object )
  throws IDEError
{ Integer key = new Integer( object );
  int[] waiters = (int[])_cache.objectWaiters.get( key );
  if ( waiters == null )
  { if ( !versionCheck( 1, 1 ) )
      waiters = new int[0];
    else
    { cmd( 87, object );
      waiters = intArrayReply(); }
    _cache.objectWaiters.put( key, waiters ); }
  return waiters; }

synchronized int[] getObjectSynchers( int object )
  throws IDEError
{ Integer key = new Integer( object );
  int[] synchers = (int[])_cache.objectSynchers.get( key );
  if ( synchers == null )
  { if ( !versionCheck( 1, 1 ) )
      synchers = new int[0];
    else
    { cmd( 88, object );
      synchers = intArrayReply(); }
    _cache.objectSynchers.put( key, synchers ); }
  return synchers; }

/**
 * Allocates all per-frame arrays together; a later call discards previously cached frame data.
 */
protected void readNumFrames( int frames )
{ _cache.numFrames = frames;
  _cache.frameLocals = new Integer[frames][];
  _cache.frameStack = new Integer[frames][];
  _cache.frameIps = new int[frames];
  _cache.frameModules = new int[frames]; }

synchronized int getNumFrames()
  throws IDEError
{ if ( _cache.numFrames == -1 )
  { cmd( 12 );
    readNumFrames( intReply() ); }
  return _cache.numFrames; }

/**
 * Switches the VM's current thread and reloads the frame data.
 */
synchronized void setThread( int thread )
  throws IDEError
{ cmd( 11, thread );
  noReply();
  Cache oldCache = _cache;
  loadCache();
  // Tables not tied to a thread or frame, such as module, object, string and reference data, are
  // carried over from the old cache so they are not fetched again.
  _cache.modules = oldCache.modules;
  _cache.moduleNames = oldCache.moduleNames;
  _cache.moduleTimes = oldCache.moduleTimes;
  _cache.objectFields = oldCache.objectFields;
  _cache.arrayElements = oldCache.arrayElements;
  _cache.objectTypes = oldCache.objectTypes;
  _cache.objectSizes = oldCache.objectSizes;
  _cache.recursiveSizes = oldCache.recursiveSizes;
  _cache.stringTypes = oldCache.stringTypes;
  _cache.escapedStrings = oldCache.escapedStrings;
  _cache.rawStrings = oldCache.rawStrings;
  _cache.nextLocks = oldCache.nextLocks;
  _cache.locksByThread = oldCache.locksByThread;
  _cache.objectOwners = oldCache.objectOwners;
  _cache.objectOwnCounts = oldCache.objectOwnCounts;
  _cache.objectWaiters = oldCache.objectWaiters;
  _cache.objectSynchers = oldCache.objectSynchers;
  _cache.classObjectTypes = oldCache.classObjectTypes;
  _cache.classObjects = oldCache.classObjects;
  _cache.eventLog = oldCache.eventLog;
  _cache.nextValidRefs = oldCache.nextValidRefs;
  _cache.nextRefInGroups = oldCache.nextRefInGroups;
  _cache.numValidRefs = oldCache.numValidRefs;
  _cache.refInfos = oldCache.refInfos;
  _cache.refInfoEx = oldCache.refInfoEx;
  _cache.fullStrings = oldCache.fullStrings;
  _cache.cheapStrings = oldCache.cheapStrings;
  _cache.bulkObjects = oldCache.bulkObjects;
  _cache.codeRefCaches = oldCache.codeRefCaches;
  _cache.opcodes = oldCache.opcodes;
  _cache.spareObject = oldCache.spareObject;
  // A frame deeper than the new thread's stack moves to its top frame.
  if ( _frame >= getNumFrames() )
    setFrame( 0 ); }

/**
 * From protocol 1.15 the list comes in pieces: each request 109 returns an array and a next start
 * index, where 0 ends and anything else is decremented first, so 6 continues at index 5. Names and
 * times are then fetched per module.
 */
synchronized int[] getModules()
  throws IDEError
{
  if ( _cache.modules == null )
  { int[] modules;
    if ( versionCheck( 1, 15 ) )
    { int startIndex = 0;
      Vector pieces = new Vector();
      for ( ;; )
      { cmd( 109, startIndex );
        pieces.add( intArrayReply() );
        startIndex = getInt();
        if ( startIndex == 0 ) break;
        startIndex--; }
      int numModules = 0;
      for ( int i = 0; i < pieces.size(); i++ )
        numModules += ((int[])pieces.elementAt( i )).length;
      modules = new int[numModules];
      int index = 0;
      for ( int i = 0; i < pieces.size(); i++ )
      { int[] piece = (int[])pieces.elementAt( i );
        System.arraycopy( piece, 0, modules, index, piece.length );
        index += piece.length; } }
    else
    { cmd( 9 );
      modules = intArrayReply(); }
    _cache.modules = modules;
    _cache.moduleNames = new String[modules.length];
    _cache.moduleTimes = new int[modules.length];
    for ( int i = 0; i < modules.length; i++ )
    { cmd( 25, modules[i] );
      _cache.moduleNames[i] = stringReply();
      _cache.moduleTimes[i] = getInt(); }  }
  return _cache.modules; }

/**
 * Consults only modules already loaded; an empty slot returns null and an index past the array
 * throws.
 */
net.rim.b.a.a.k getClassType( int module, int clsIndex )
  throws IDEError
{ net.rim.b.a.a.f debugModule = getDebugModule( module );
  if ( debugModule == null ) return null;
  return ((net.rim.b.a.a.k[])_indexedClasses.get( debugModule ))[clsIndex]; }

protected net.rim.b.a.a.k getClassType()
  throws IDEError
{ int module = getInt();
  int clsIndex = getInt();
  return getClassType( module, clsIndex); }

/**
 * Reads size, dimension count and base code, plus module and index when the code is 7; null when
 * the base type is unknown.
 */
protected net.rim.b.a.a.n getArrayType()
  throws IDEError
{ 
  int size = getInt();
  int dims = getByte();
  int type = getByte();
  net.rim.b.a.a.e baseType;
  if ( type == 7 /*CLASS_TYPE*/ )
    baseType = getClassType();
  else
    baseType = getBaseType( type);    
  if ( baseType == null ) return null;  
  String name = baseType.int_();
  // With base text int, size 4 and two dimensions the name becomes int[4][].
  name  = name + "[" + size + "]";
  for ( int i = 1; i < dims; i++ )
    name += "[]";
  return new net.rim.b.a.a.n( name, 0, size, baseType, dims);
  }

protected r getBaseType()
  throws IDEError
{ int type = getByte();    
  return getBaseType(type);
  }

/**
 * Reads a value sized by its type code: one byte for 1 and 2, a char for 3, a short for 4, four
 * bytes for 5 and 11, eight for 6 and 12, and a ref for 7 and 8 whose type is then looked up.
 */
protected DebugValue getValue( int type )
  throws IDEError
{ switch ( type )
  { case 1: // Types.BOOLEAN_TYPE:
    case 2: // Types.BYTE_TYPE:	
    	return new DebugValue( host, _baseTypes[type], (byte)getByte() );
    case 3: // Types.CHAR_TYPE:	
    	return new DebugValue( host, _baseTypes[type], (char)getChar() );
    case 4: //Types.SHORT_TYPE:
    	return new DebugValue( host, _baseTypes[type], (short)getShort() );	
    case 5: //Types.INT_TYPE:
    case 11: //Types.FLOAT_TYPE:
    	return new DebugValue( host, _baseTypes[type], getInt() );
    case 6: // Types.LONG_TYPE:
    case 12: //Types.DOUBLE_TYPE:
    	return new DebugValue( host, _baseTypes[type], getLong() );
    case 7: // Types.CLASS_TYPE:
    case 8: // Types.ARRAY_TYPE:
    { int ref = getInt();
      return new DebugValue( host, getObjectType( ref ), ref ); }
    // Other codes read nothing and give zero, so the reply stream is not advanced.
    default:           // Return zero for unrecognized data
    	return new DebugValue( host, _baseTypes[type], 0l ); }
}

/**
 * Any code other than 7 or 8, and any failed lookup, gives the void entry at code 10.
 */
net.rim.b.a.a.e readObjectType( int type )
  throws IDEError
{ net.rim.b.a.a.e o;
  switch ( type )
  { case 7: // Types.CLASS_TYPE:
      o = getClassType();
      break;
    case 8: // Types.ARRAY_TYPE:
      o = getArrayType();
      break;
    default:
      o = getBaseType( 10 ); }
  if ( o == null ) 
    o = getBaseType( 10 );
  return o; }

protected synchronized void clearObjectTypeCache()
{ _cache.objectTypes = new Hashtable(); }

/**
 * Cached per ref; NotifyThread clears this table before asking for a new event's object type.
 */
synchronized net.rim.b.a.a.e getObjectType( int object )
  throws IDEError
{ Integer key = new Integer( object );
  net.rim.b.a.a.e type = (net.rim.b.a.a.e)_cache.objectTypes.get( key );
  if ( type == null )
  { cmd( 26, object );
    type = readObjectType( byteReply() );
    _cache.objectTypes.put( key, type ); }
  return type; }

/**
 * Sizes come back as 16-bit unsigned values, 0 to 65535.
 */
synchronized int getObjectSize( int object )
  throws IDEError
{ Integer key = new Integer( object );
  Integer size = (Integer)_cache.objectSizes.get( key );
  if ( size == null )
  { cmd( 94, object );
    int ret = unsignedShortReply();
    size = new Integer( ret );
    _cache.objectSizes.put( key, size ); }
  if ( size == null ) return 0;
  return size.intValue(); }

/**
 * null before protocol 1.3.
 */
synchronized net.rim.b.a.a.e getStringType( int object )
  throws IDEError
{ if ( !versionCheck( 1, 3 ) ) return null;
  Integer key = new Integer( object );
  net.rim.b.a.a.e type = (net.rim.b.a.a.e)_cache.stringTypes.get( key );
  if ( type == null )
  { cmd( 89, object );
    type = readObjectType( byteReply() );
    _cache.stringTypes.put( key, type ); }
  return type; }

/**
 * Only for a class whose t() is java.lang.String and whose string type is an array; text comes
 * from arrayToString over the whole array, and communication errors give null.
 */
String stringDisplay( net.rim.b.a.a.k type, int ref )
{ 
  try
  { if ( !type.t().equals( "java.lang.String" ) ) return null;
    net.rim.b.a.a.e fieldType = getStringType( ref );
    if ( fieldType == null ) return null;
    if ( !(fieldType instanceof net.rim.b.a.a.n) ) return null;
    return arrayToString(fieldType, ref, 0, -1);
  }
  catch ( IDEError idee ) { return null; }
}

String arrayToString( net.rim.b.a.a.e fieldType, int ref, int offset, int count)
  throws IDEError
{ return arrayText( fieldType, ref, offset, count, true );
}

String arrayToBytes( net.rim.b.a.a.e fieldType, int ref, int offset, int count)
  throws IDEError
{ return arrayText( fieldType, ref, offset, count, false );
}

/**
 * The key packs ref into the high 32 bits, offset into bits 16 to 31 and count into bits 0 to 15,
 * so ref 7, offset 2, count 3 gives 0x0000000700020003 and count -1 is stored as 0xFFFF. Escaped
 * and raw results have separate tables.
 */
private synchronized String arrayText( net.rim.b.a.a.e fieldType, int ref, int offset, int count, boolean useCharEscapes )
  throws IDEError
{ Long key = new Long( ( (long)ref << 32 ) + 
  ( ( offset & 0xFFFF ) << 16 ) + ( count & 0xFFFF ) );
  Hashtable cache = useCharEscapes ? _cache.escapedStrings : _cache.rawStrings;
  String arrayAsString = (String)cache.get( key );
  if ( arrayAsString != null ) return arrayAsString;
  net.rim.b.a.a.n at = (net.rim.b.a.a.n)fieldType;	  
  net.rim.b.a.a.e baseType = getBaseType( at );
  // Only one-dimensional arrays of base code 2 or 3 qualify; count -1 means the whole array, and a
  // range past the end gives null.
  if ( ( baseType.p() != 2 ) && ( baseType.p() != 3 ) ) return null;
  if (at.F() != 1) return null;
  int size = at.q();
    
  if ( count == -1 ) 
    count = size;
  if ( ( offset + count ) > size ) 
    return null;
  
  // For whole strings, protocol 1.8+ fetches chunks with request 102 until count reaches 0,
  // advancing offset by each chunk's length, then joins them; older protocols read elements one at
  // a time. Otherwise one request is made on 1.8+, and older protocols read at most 100 elements.
  boolean wantWholeString = host.getShowWholeStrings();
  char[] ca;
  if ( wantWholeString )
    { if ( versionCheck( 1, 8 ) )
      { Vector parts = new Vector();
        while ( count > 0 )
        { cmd( 102, ref, offset, count );
          char[] ca1 = charArrayReply();
          count -= ca1.length;
          offset += ca1.length;
          parts.addElement( ca1 ); }
        size = 0;
        for ( int i = 0; i < parts.size(); i++ )
          size += ((char[])parts.elementAt( i )).length;
        ca = new char[size];
	      offset = 0; 
        for ( int i = 0; i < parts.size(); i++ )
        { char[] part = (char[])parts.elementAt( i );
          System.arraycopy( part, 0, ca, offset, part.length );
          offset += part.length; } }
      else
      { ca = new char[count];
        for ( int i = 0; i < count; i++ )
        { DebugValue element = getArrayElement( ref, offset + i );
          ca[i] = (char)element.getRawInt(); }}}
    else
    { if ( versionCheck( 1, 8 ) )
      { cmd( 102, ref, offset, count );
        ca = charArrayReply(); }
      else
      { if ( count > 100 ) 
          count = 100;
        ca = new char[count];
        for ( int i = 0; i < count; i++ )
        { DebugValue element = getArrayElement( ref, offset + i );
          ca[i] = (char)element.getRawInt(); }}}
  String str;
  // Backspace, tab, newline, form feed and carriage return get Java-style two-character escapes;
  // other control characters become a backslash, the letter u and four hex digits; everything else
  // is copied.
  if ( useCharEscapes )
  { StringBuffer sb = new StringBuffer();
    for ( int i = 0; i < ca.length; i++ )
    { char ch = ca[i];
      switch ( ch )
      { case '\b':
          sb.append( "\\b" );
          break;
        case '\t':
          sb.append( "\\t" );
          break;
        case '\n':
          sb.append( "\\n" );
          break;
        case '\f':
          sb.append( "\\f" );
          break;
        case '\r':
          sb.append( "\\r" );
          break;
        default:
          if ( Character.isISOControl( ch ) )
          { sb.append( "\\u" );
            sb.append( Util.rawHex( ch, 4 ) ); }
          else
            sb.append( ch ); } }
    str = sb.toString(); }
  else
    str = new String( ca );
  cache.put( key, str );
  return str;
}

/**
 * Only array types are handled; the whole text goes into both tables, so getCheapStringValue then
 * returns full text.
 */
synchronized void getFullStringValue( net.rim.b.a.a.e type, int ref )
throws IDEError
{
  if ( !( type instanceof net.rim.b.a.a.n ) ) return;
  
  Integer key = new Integer( ref );
  if ( _cache.fullStrings.get( key ) != null ) return;
  net.rim.b.a.a.n at = (net.rim.b.a.a.n)type;
  String str = arrayToString( at, ref, 0, -1 );
  _cache.fullStrings.put( key, str );
  _cache.cheapStrings.put( key, str );
  }

/**
 * null when no text for the ref was read by a bulk load or getFullStringValue.
 */
synchronized String getCheapStringValue( int ref ) 
{ Integer key = new Integer( ref );
  return (String)_cache.cheapStrings.get( key ); 
}

/**
 * getThreads treats a 0 owner as no owning thread.
 */
synchronized int getObjectOwner( int object )
  throws IDEError
{ Integer key = new Integer( object );
  Integer owner = (Integer)_cache.objectOwners.get( key );
  if ( owner == null )
  { cmd( 80, object );
    owner = new Integer( intReply() );
    _cache.objectOwners.put( key, owner ); }
  return owner.intValue(); }

/**
 * Assumes one before protocol 1.20.
 */
synchronized int getObjectOwnCount( int object )
  throws IDEError
{ if ( !versionCheck( 1, 20 ) ) return 1;
  Integer key = new Integer( object );
  Integer count = (Integer)_cache.objectOwnCounts.get( key );
  if ( count == null )
  { cmd( 115, object );
    count = new Integer( intReply() );
    _cache.objectOwnCounts.put( key, count ); }
return count.intValue(); }

synchronized DebugValue getArrayElement( int array, int index )
  throws IDEError
{ Long key = longKey( array, index );
  DebugValue v = (DebugValue)_cache.arrayElements.get( key );
  if ( v == null )
  { cmd( 31,
      array, index );
    int type = byteReply();
    v = getValue( type );
    _cache.arrayElements.put( key, v );
  }
  return v;
}

/**
 * req picks request 27 or 28; the cache key is (object << 32) + index whichever is used.
 */
protected synchronized DebugValue objectField( int req, int object, int index )
  throws IDEError
{ Long key = longKey( object, index );
  DebugValue v = (DebugValue)_cache.objectFields.get( key );
  if ( v == null )
  { cmd( req,object, index  );
    int type = byteReply();
    v = getValue( type );
    _cache.objectFields.put( key, v ); }
  return v; }

/**
 * Adds q() of every superclass to the field's own b(): b() of 1 under superclasses with q() 3 and
 * 2 gives 6.
 */
int fieldOffset( p field )
  throws IDEError
{ int offset = field.b();
  for ( net.rim.b.a.a.k svper = getSuperClass( getClassType( field ) );
    svper != null;
    svper = getSuperClass( svper ) )
      offset += svper.q();
return offset;
}

/**
 * A field whose type q() is 8 is read with request 28, others with 27.
 */
DebugValue getObjectField( int object, p field )
throws IDEError 
{ int offset = fieldOffset( field );
if ( field.goto_().q() == 8 )
return objectField( 28, object, offset );
return objectField( 27, object, offset ); }

DebugValue getObjectField( int object, int index )
  throws IDEError
{ return objectField( 27, object, index ); 
}

/**
 * Linear search of the cached module list; null for a handle that is not listed.
 */
synchronized String getModuleName( int module )
  throws IDEError
{ getModules();
  int[] modules = _cache.modules;
  for ( int i = 0; i < modules.length; i++ )
    if ( modules[i] == module ) 
      return _cache.moduleNames[i];
  return null;
}

synchronized int getModuleTime( int module )
  throws IDEError
{ getModules();
  int[] modules = _cache.modules;
  for ( int i = 0; i < modules.length; i++ )
    if ( modules[i] == module ) 
      return( _cache.moduleTimes[i] );
  return 0;
}

synchronized int newString( String str )
  throws IDEError
{ cmd( 42, str );
  return intReply(); }

/**
 * Address of the first method's b() in the class's module; null when v() is 0.
 */
DebugAddress startAddress( net.rim.b.a.a.k cls )
  throws IDEError
{ int module = cls.y();
  if ( cls.v() == 0 ) return null;
  int ip = cls.k( 0 ).b();
  return new DebugAddress( module, ip ); }

DebugAddress methodAddress( net.rim.b.a.a.j method )
  throws IDEError
{ return new DebugAddress(
    getClassType( method ).y(), method.h().do__2() ); }

/**
 * Refused while stopped with status 142; the cache is reloaded so no object data from before the
 * collection is reused.
 */
synchronized void GC()
  throws IDEError
{ if ( _status == 142 )
    host.throwError( "ErrorGCNotAllowedBeforeGC" );
    cmd( 47 );
  noReply();
  loadCache();
}

/**
 * null before protocol 1.7 or for an empty path.
 */
synchronized int[] findPath( int from, int to )
  throws IDEError
{
  if ( !versionCheck( 1, 7 ) ) return null;
  cmd( 99, from, to );
  int length = intReply(); 
  if ( length == 0 ) return null;
  int[] path = new int[length];
  for ( int i = 0; i < length; i++ )
    path[i] = getInt();
  return path; 
}

/**
 * Logs a deprecation error from protocol 1.6 but still answers; the key holds ref in the high word
 * and the two filters as 16-bit halves below it.
 */
synchronized int nextValidRef( int ref, int referencesTo, int referencesFrom )
  throws IDEError
{ if ( versionCheck( 1, 6 ) )
    host.logError( new IDEError( "Deprecated" ) );
  Long l = new Long( ( (long)ref << 32 ) + 
  ( ( referencesFrom & 0xFFFF ) << 16 ) + ( referencesTo & 0xFFFF ) );
  Integer i = (Integer)_cache.nextValidRefs.get( l );
  if ( i == null ) 
  { cmd( 53, ref, referencesTo, referencesFrom );
    i = new Integer( intReply() );
    _cache.nextValidRefs.put( l, i ); }
  return i.intValue(); }

synchronized int nextRefInGroup( int ref )
  throws IDEError
{ if ( versionCheck( 1, 6 ) )
    host.logError( new IDEError( "Deprecated" ) );
  Integer iRef = new Integer( ref );
  Integer i = (Integer)_cache.nextRefInGroups.get( iRef );
  if ( i == null )
  { cmd( 58, ref );
    i = new Integer( intReply() );
    _cache.nextRefInGroups.put( iRef, i ); }
  return i.intValue(); }
  
synchronized int numValidRefs( int referencesTo, int referencesFrom )
  throws IDEError
{ if ( versionCheck( 1, 6 ) )
    host.logError( new IDEError( "Deprecated" ) );
  Integer key = new Integer( ( ( referencesFrom & 0xFFFF ) << 16 ) + 
  ( referencesTo & 0xFFFF ) );
  Integer i = (Integer)_cache.numValidRefs.get( key );
  if ( i == null )
  { cmd( 54, referencesTo, referencesFrom );
    i = new Integer( intReply() );
    _cache.numValidRefs.put( key, i ); }
  return i.intValue(); }

/**
 * Uses links stored by bulkObjectLoadCodeReferences when present, otherwise request 59; the low 32
 * bits of the stored Long are the next code ref.
 */
synchronized int nextCodeReference( int codeRef, int referencesTo,
  boolean recursive )
  throws IDEError
{ Long key = new Long( ( (long)referencesTo << 32 ) + codeRef );
  Hashtable nextCodeRefCache = getCodeRefCache( referencesTo, recursive ).nextCodeRefs;
  Long l = (Long)nextCodeRefCache.get( key );
  if ( l == null )
  { if ( versionCheck( 1, 6 ) )
      host.logError( new IDEError( "Deprecated" ) );
    cmd( 59, codeRef, referencesTo );
    l = new Long( ( (long)referencesTo << 32 ) + intReply() );
    nextCodeRefCache.put( key, l ); }
  return (int)l.longValue(); }

synchronized int getCodeReferenceLocal( int refTo, boolean recursive,
  int codeRef )
  throws IDEError
{ if ( !versionCheck( 1, 5 ) )
    return -1;
  Integer key = new Integer( codeRef );
  Hashtable codeReferenceLocal = getCodeRefCache( refTo, recursive ).localInfos;
  Integer i = (Integer)codeReferenceLocal.get( key );
  if ( i == null )
  { if ( versionCheck( 1, 6 ) )
      host.logError( new IDEError( "Deprecated" ) );
    cmd( 92, codeRef );
    i = new Integer( intReply() );
    codeReferenceLocal.put( key, i ); }
  return i.intValue(); }

synchronized DebugAddress getCodeReferenceWhere( int refTo, boolean recursive,
  int codeRef )
  throws IDEError
{ if ( !versionCheck( 1, 5 ) )
    return null;
  Hashtable codeReferenceWhere = getCodeRefCache( refTo, recursive ).codeReferenceWhere;
  Integer key = new Integer( codeRef );
  DebugAddress addr = (DebugAddress)codeReferenceWhere.get( key );
  if ( addr == null )
  { if ( versionCheck( 1, 6 ) )
      host.logError( new IDEError( "Deprecated" ) );
    cmd( 93, codeRef );
    int module = intReply();
    int ip = getInt();
    addr = new DebugAddress( module, ip );
    codeReferenceWhere.put( key, addr ); }
  return addr; }

synchronized int getCodeReferenceThread( int refTo, boolean recursive, 
  int codeRef )
  throws IDEError
{
  Integer key = new Integer( codeRef );
  Hashtable codeReferenceThread = getCodeRefCache( refTo, recursive ).codeReferenceThread;
  Integer i = (Integer)codeReferenceThread.get( key );
  if ( i == null )
  { if ( versionCheck( 1, 6 ) )
      host.logError( new IDEError( "Deprecated" ) );
    cmd( 60, codeRef );
    i = new Integer( intReply() );
    codeReferenceThread.put( key, i ); }
  return i.intValue(); }

/**
 * Before protocol 1.5 the target itself is returned.
 */
synchronized int getCodeReferenceRef( int refTo, boolean recursive,
  int codeRef )
  throws IDEError
{ if ( !versionCheck( 1, 5 ) ) 
    return refTo;
  Integer key = new Integer( codeRef );
  Hashtable codeReferenceRef = getCodeRefCache( refTo, recursive ).codeReferenceRef;
  Integer i = (Integer)codeReferenceRef.get( key );
  // With no cached entry this logs and returns 0; only entries filled by
  // bulkObjectLoadCodeReferences can be returned.
  if ( i == null )
    { host.logError( new IDEError( "Deprecated" ) );
      return 0;
    }
  return i.intValue(); }

synchronized int getCodeReferenceOffset( int refTo, boolean recursive, int codeRef )
  throws IDEError
{ Integer key = new Integer( codeRef );
  Hashtable codeReferenceOffset = getCodeRefCache( refTo, recursive ).codeReferenceOffset;
  Integer i = (Integer)codeReferenceOffset.get( key );
  if ( i == null )
  { if ( versionCheck( 1, 6 ) )
      host.logError( new IDEError( "Deprecated" ) );
    cmd( 61, codeRef );
    i = new Integer( intReply() );
    codeReferenceOffset.put( key, i ); }
  return i.intValue(); }

synchronized int getCodeReferenceModule( int refTo, boolean recursive, int codeRef )
  throws IDEError
{ Integer key = new Integer( codeRef );
  Hashtable codeReferenceModule = getCodeRefCache( refTo, recursive ).codeReferenceModule;
  Integer i = (Integer)codeReferenceModule.get( key );
  if ( i == null )
  { if ( versionCheck( 1, 6 ) )
      host.logError( new IDEError( "Deprecated" ) );
    cmd( 62, codeRef );
    i = new Integer( intReply() ); 
    codeReferenceModule.put( key, i ); }
  return i.intValue();
}

/**
 * Values 4 and 8 match what the bulk load stores for its two record kinds.
 */
synchronized int getCodeReferenceInfo( int refTo, boolean recursive,
  int codeRef )
  throws IDEError
{ Integer key = new Integer( codeRef );
  Hashtable codeReferenceInfo = getCodeRefCache( refTo, recursive ).codeReferenceInfo;
  Integer i = (Integer)codeReferenceInfo.get( key );
  if ( i == null )
  { if ( versionCheck( 1, 6 ) )
      host.logError( new IDEError( "Deprecated" ) );
    cmd( 63, codeRef );
    i = new Integer( byteReply() );
    codeReferenceInfo.put( key, i ); }
  return i.intValue();
}

synchronized int getNextEventLog( int handle ) 
  throws IDEError
{ cmd( 71, handle );
  return intReply();
}

synchronized int getNumEventLogEntries() 
  throws IDEError
{ cmd( 72 );
  return intReply();
}
  
/**
 * Reads every field of an entry in one reply; asking again for the handle already held returns at
 * once.
 */
void getEventLogInfo( int handle )  
    throws IDEError
{ if ( _cache.eventLog.handle == handle ) return;
  cmd( 73, handle );
  _cache.eventLog.handle = handle;
  _cache.eventLog.guid = longReply();
  _cache.eventLog.name = getString();
  _cache.eventLog.eventType = getInt();
  _cache.eventLog.time = getLong();
  _cache.eventLog.severity = getInt();
  _cache.eventLog.data = getByteArray();
}
  
synchronized long getEventLogGUID( int handle ) 
  throws IDEError
{ getEventLogInfo( handle );
  return _cache.eventLog.guid;
}

synchronized String getEventLogName( int handle ) 
  throws IDEError
{ getEventLogInfo( handle );
  return _cache.eventLog.name;
}

synchronized int getEventLogEventType( int handle ) 
  throws IDEError
{ getEventLogInfo( handle );
  return _cache.eventLog.eventType;
}

synchronized long getEventLogTime( int handle ) 
  throws IDEError
{ getEventLogInfo( handle );
  return _cache.eventLog.time;
}

synchronized int getEventLogSeverity( int handle ) 
  throws IDEError
{ getEventLogInfo( handle );
  return _cache.eventLog.severity;
}

synchronized byte[] getEventLogData( int handle ) 
  throws IDEError
{ getEventLogInfo( handle );
  return _cache.eventLog.data;
}
  
synchronized int getEventLogNumFrames( int handle )
  throws IDEError
{ cmd( 74, handle );
  return intReply();
}

synchronized int getEventLogExceptionModule( int handle )
  throws IDEError
{ cmd( 75, handle );
  return intReply();
}

synchronized int getEventLogExceptionClass( int handle )
  throws IDEError
{ cmd( 76, handle );
  return intReply();
}

synchronized int getEventLogFrameModule( int handle, int frame )
  throws IDEError
{ cmd( 77, handle, frame );
  return intReply();
}

synchronized int getEventLogFrameIP( int handle, int frame )
    throws IDEError
{ cmd( 78, handle, frame );
  return intReply();
}

synchronized String getEventLogDetailMessage( int handle ) 
  throws IDEError
{ cmd( 79, handle );
  return stringReply();
}

/**
 * Allocation details decoded for one ref; bits holds the info bits, with bit 1 as isValidRef's
 * test and bit 2 as isGroupedRef's.
 */
protected static class RefInfo
{
  int bits;
  DebugAddress whereAlloc;
  int allocPid;
  
  RefInfo( int pBits, int pModule, int pIp, int pPid )
    { bits = pBits;
      whereAlloc = new DebugAddress( pModule, pIp );
    allocPid = pPid; }
}
    
/**
 * Request 57 gives the info bits; only with bit 1 set are the allocation address (55) and pid (56)
 * fetched, otherwise both stay 0.
 */
protected RefInfo getCachedRefInfo( int ref )
  throws IDEError
{
  Integer i = new Integer( ref );
  RefInfo info = (RefInfo)_cache.refInfos.get( i );
  if (info == null)
  { cmd( 57, ref );
      int bits = byteReply();
    int module = 0;
    int ip = 0;
      int pid = 0;
    if (( bits & 1 ) != 0)
    { cmd( 55, ref );
      module = intReply();
      ip = getInt();
      cmd( 56, ref );
      pid = intReply(); }
    info = new RefInfo( bits, module, ip, pid );
      _cache.refInfos.put( i, info ); }
  return info; }

synchronized void killDebugee()
  throws IDEError
{ if ( !versionCheck( 1, 13 ) ) return;
  cmd( 108 );
  noReply(); }

synchronized boolean isValidRef( int ref )
	throws IDEError 
{ return ( getCachedRefInfo( ref ).bits & 1 ) != 0; }

synchronized boolean isGroupedRef( int ref ) 
throws IDEError { 
    return ( getCachedRefInfo( ref ).bits & 2 ) != 0;}

synchronized int getRefInfo( int ref )
	throws IDEError 
{ return getCachedRefInfo( ref ).bits; }

synchronized DebugAddress getRefWhereAlloc( int ref )
	throws IDEError 
{ return getCachedRefInfo( ref ).whereAlloc; }

/**
 * Devices give 0 without any request.
 */
synchronized int getRefAllocPid( int ref )
	throws IDEError 
{ if (_isDevice) return 0;
    return getCachedRefInfo( ref ).allocPid;}

/**
 * Reads a 16-bit value low byte first: 0x34 and 0x12 give 0x1234; the compound addition casts back
 * to char, keeping only 16 bits.
 */
protected char fetchChar( byte[] b, int i )
  { char c = (char)(b[i] & 0xFF); c += b[i+1] << 8; return c; }

/**
 * Disassembles the whole h() range of the method in its class's module.
 */
protected Vector disasm( net.rim.b.a.a.j method )
		throws IDEError
{
  net.rim.b.a.a.o scope = method.h();
  return disasm( getClassType( method ).y(),
    scope.do__2(), scope.for_() - scope.do__2() ); }

/**
 * Fetches code with request 37, applying the same byte and index pairs as readOpcode, then decodes
 * it into lines of opcode name and hex operand bytes; the result is cached by module and (ip <<
 * 16) + len.
 */
protected synchronized Vector disasm( int module, int ip, int len ) 
  throws IDEError
{ Long key = longKey( module, ( ip << 16 ) + len );
  Vector v = (Vector)_byteCodeCache.get( key );
  if ( v != null ) return v;
  v = new Vector();
  int got = 0;
  Vector hunks = new Vector();
  // Stops when len bytes have arrived or the VM sends an empty hunk.
  while ( got < len )
  { cmd( 37, module, ip + got, len - got );
    byte[] hunk = byteArrayReply(); 
    for (;;)
    { byte op = (byte)getByte();
      if ( op == 0 ) break;
      hunk[getInt()] = op; }
    got += hunk.length;
    if ( hunk.length == 0 ) break;
    hunks.addElement( hunk); }
  byte[] code = new byte[got];
  got = 0;
  for ( int i = 0; i < hunks.size(); i++ )
  { byte[] hunk = (byte[])hunks.elementAt( i );
    System.arraycopy( hunk, 0, code, got, hunk.length );
    got += hunk.length; }
  int i = 0;
  if ( ( got > 0 ) && ( code[0] == 0x10 ) )
		len = fetchChar( code, 1 ) - 1;
  // A decoding error, such as an operand reading past the fetched bytes, ends the listing with the
  // lines decoded so far.
  try
  { while ( i < got )
      { int insIP = ip + i;
        int opcode = code[i++] & 0xFF;
        String line = VMDebugData.opNames[opcode];
        int opLen = VMDebugData.opSizes[opcode];
        // Size -1 marks variable length: for 0x2F it is 6 plus twice the 16-bit count after the
        // opcode, otherwise 4 plus 4 bytes per entry for 0xA3 or 6 for the rest. For 0x2F with
        // count 3 that is 12 operand bytes.
        if ( opLen == -1 )
        { if ( opcode == 0x2F )
            opLen = 6 + 2 * fetchChar( code, i );
          else 
            opLen = 2
              + ( ( opcode == 0xA3 ) ? 4 : 6 ) * fetchChar( code, i )
              + 2; }
        while ( --opLen >= 0 )
          line += " " + Util.rawHex( code[i++] & 0xFF, 2 );
					DebugByteCodeLine dbcl = new DebugByteCodeLine( line, opcode, new DebugAddress( module, insIP ) ); 
          v.addElement( dbcl ); }
      } catch (Throwable x) { }
  
  _byteCodeCache.put(key,v);
  return v;
}

/**
 * Memoized per method on top of disasm's own cache.
 */
Vector getByteCode( net.rim.b.a.a.j method )
	throws IDEError
{
  Vector v = (Vector)_byteCode.get( method );
  if ( v != null ) return v;
  v = disasm( method );
  _byteCode.put( method, v );
  return v;
}

Vector getByteCode( int module, int ip, int len )
		throws IDEError
{ return disasm( module, ip, len ); }


public class InvokeResult
{
  boolean exception;
  long value;
  
  InvokeResult( boolean exception, long value )
    { this.exception = exception;
    this.value = value; }
  
    public long value() { return value; }
  public boolean exception() { return exception; }
}

boolean invokeMethodSupported()
{ return versionCheck( 1, 20 ); }

/**
 * Calls the object's toString in the VM and renders the string it returns; null when no call was
 * made or it returned ref 0.
 */
synchronized String invokeToString( int ref )
  throws IDEError
{ ref = objectToString( ref );
  if ( ref == 0 ) return null;
  return stringDisplay( (net.rim.b.a.a.k)getObjectType( ref ), ref ); }
  
/**
 * Searches the class and its superclasses for a method whose int_() is toString, with bit 2 of e()
 * clear, j() of 1 and a type whose t() is java.lang.String. It is invoked with ref as the only
 * argument, typed 7. A missing method, an exception in the VM or any failure gives 0.
 */
synchronized int objectToString( int ref )
 { 
  try
  { if ( ref == 0 ) return 0;
    net.rim.b.a.a.e type = getObjectType( ref );
    if ( type == null ) return 0;
    if ( !( type instanceof net.rim.b.a.a.k ) ) return 0;
    net.rim.b.a.a.k cls = (net.rim.b.a.a.k)type;
    net.rim.b.a.a.j method = null;
    net.rim.b.a.a.k stringType = null;
    for ( ; method == null && cls != null; cls = getSuperClass( cls ) ) 
    { for ( int i = 0; i < cls.v(); i++ )
      { net.rim.b.a.a.j m = cls.k( i );
        if ( !m.int_().equals( "toString" ) ) continue;
        if ( ( m.e() & 2 )
          != 0 ) continue;
        if ( m.j() != 1 ) continue;
        net.rim.b.a.a.e returnType = getType( m );
        if ( !( returnType instanceof net.rim.b.a.a.k ) ) continue;
        stringType = (net.rim.b.a.a.k)returnType;
        if ( !stringType.t().equals( "java.lang.String" ) ) continue;
        method = m;
        break; } }
    if ( method == null )
      return 0;
    InvokeResult rc = 
      invokeMethod( getClassType( method ).y(),
        method.h().do__2(), 7,
        new int[] { 7 }, new long[] { ref } );
    if ( rc.exception() ) return 0;
    return (int)rc.value(); }
  catch ( Throwable th ) {}
  return 0; }

/**
 * Counts parameter words, two for codes 6 and 12, writes the header through invokeCmd, then each
 * parameter as its type byte and 4 or 8 bytes.
 */
synchronized InvokeResult invokeMethod(
    int module, int ip, int returnType, int[] parmTypes, long[] parms )
  throws IDEError 
{ notSecure();
  int parmWords = 0;
  for ( int i = 0; i < parmTypes.length; i++ )
    switch ( parmTypes[i] )
  { case 6:
    case 12:
      parmWords += 2; break;
    default:
      parmWords++; }
  invokeCmd( 117,
       module, ip, parmTypes.length, returnType, parmWords );
  try
  { for ( int i = 0; i < parms.length; i++ )
      { _out.writeByte( parmTypes[i] );
      switch ( parmTypes[i] )
        { case 6:
        case 12:
          _out.writeLong( parms[i] ); break;
        default:
          _out.writeInt( (int)parms[i] ); } } }
  catch ( Throwable e )
  { host.comError( e ); }
	// When the flag is set a four-byte value follows; otherwise the width follows returnType.
	boolean exception = ( byteReply() != 0 );
    long value;
  if ( exception )
    value = getInt();
      else if ( returnType == 6 ||
        returnType == 12 )
          value = getLong();
        else 
          value = getInt();
          // From protocol 1.23 queued text is drained with request 126 and printed.
          if ( versionCheck( 1, 23 ) )
        for (;;)
          { cmd( 126 );
            String str = stringReply();
            if ( str.length() == 0 ) break;
      host.printDebugMessage( str ); }
	// The call may have changed VM state, so every cached value is dropped.
	loadCache();
  return new InvokeResult( exception, value );
}

/**
 * Only class or array results are cached; anything else gives null uncached, as does a protocol
 * before 1.21.
 */
synchronized net.rim.b.a.a.e getClassObjectType( int ref )
  throws IDEError
{ Integer key = new Integer( ref );
  net.rim.b.a.a.e type = (net.rim.b.a.a.e)_cache.classObjectTypes.get( key );
  if ( type == null )
  { if ( !versionCheck( 1, 21 ) ) return null;
  cmd( 118, ref );
  type = readObjectType( byteReply() );
    if ( !(type instanceof net.rim.b.a.a.k) &&
          !(type instanceof net.rim.b.a.a.n) )
          return null;
    _cache.classObjectTypes.put( key, type ); }
  
  return type; }

/**
 * Request 119 gets the VM object for a type: 7 with module and index for a class, 8 with
 * dimensions and either 7 plus the base class or the base code for an array, and 10 otherwise.
 * Cached per type; 0 before protocol 1.21.
 */
synchronized int getClassObject( net.rim.b.a.a.e type )
  throws IDEError
{ Integer clsObject = (Integer)_cache.classObjects.get( type );
  if ( clsObject == null )
  { if ( !versionCheck( 1, 21 ) )
      clsObject = new Integer( 0 );
    else if ( type instanceof net.rim.b.a.a.k )
      { net.rim.b.a.a.k cls = (net.rim.b.a.a.k)type;
        cmd( 119, 7, cls.y(), cls.s() );
        clsObject = new Integer ( intReply() ); }
    else if ( type instanceof net.rim.b.a.a.n )
      { net.rim.b.a.a.n at = (net.rim.b.a.a.n)type;
        net.rim.b.a.a.e baseType = getBaseType( at );
        if ( baseType instanceof net.rim.b.a.a.k )
        { net.rim.b.a.a.k bct = (net.rim.b.a.a.k)baseType;
          cmd( 119, 8, at.F(), 7, bct.y(), bct.s() ); 
          clsObject = new Integer( intReply() ); }
        else
        { cmd( 119, 8, at.F(), baseType.p() ); 
          clsObject = new Integer( intReply() ); } }
    else
    { cmd( 119, 10 );
      clsObject = new Integer( intReply() ); }
    _cache.classObjects.put( type, clsObject ); }
  
  return clsObject.intValue(); }

/**
 * Prefixes four blanks per _indent level; null prints as the word null.
 */
protected void sayln( Object x )
{ Util.sayln( Util.blanks( _indent * 4 ) + (( x == null ) ? "null" : x.toString() ) ); }

protected void say( Object x )
{ Util.say( x ); }
  
protected void sayln() 
{ sayln( "" ); }
  
protected void say() 
{ say( "" ); }
  
/**
 * Builds a space-separated list of names for the set bits, checked from low to high; bits not
 * tested add nothing.
 */
protected String attributeText( int attributes )
{ String str = "";
    if ( ( attributes & 0x1 ) != 0 ) str += "NATIVE ";
    if ( ( attributes & 0x2 ) != 0 ) str += "STATIC ";
    if ( ( attributes & 0x4 ) != 0 ) str += "VIRTUAL ";
    if ( ( attributes & 0x4 ) != 0 ) str += "FIELD ";
    if ( ( attributes & 0x8 ) != 0 ) str += "METHOD ";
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
  
protected void dumpField( p field )
{ sayln( field.d() );
  _indent++;
  sayln( "Offset: " + field.b() );
  sayln( "Attribute: " + attributeText( field.e() ) );
  _indent--; }
  
protected void dumpLine( net.rim.b.a.a.m line )
{ sayln( "offset=" + Util.hex( line.a() ) + " line=" + line.if__3() ); }
  
protected void dumpScope( net.rim.b.a.a.o scope )
{ sayln( "Scope: " + Util.hex( scope.do__2() ) + ":" +
             Util.hex( scope.for_() ) ); }

protected void dumpLocal( net.rim.b.a.a.h local )
{ sayln( local.null_() + ": " + local + " type=" + local.goto_() );
  _indent++;
  dumpScope( local.long_() );
  _indent--; }
  
protected void dumpMethod( net.rim.b.a.a.j method )
{ dumpField( method );
  dumpScope( method.h() );
  Object[] lines = method.i();
  if ( lines.length != 0 )
  { sayln( "Lines:" );
  _indent++;
  for ( int i = 0; i < lines.length; i++ )
    dumpLine( (net.rim.b.a.a.m)lines[i] );
  _indent--; }
  if ( method.k() != 0 )
  { sayln( "Locals:" );
  _indent++;
  for ( int i = 0; i < method.k(); i++ )
    dumpLocal( method.void__2( i ) );
  _indent--; }
}
  
/**
 * Prints the class with its identity hash, its z() class, file, then methods, fields and statics
 * one level deeper.
 */
protected void dumpClassType( net.rim.b.a.a.k cls )
{ sayln( "Class: " + cls.t() + ":" +
             System.identityHashCode( cls ) );
  if (cls.z() != null)
  { sayln( "Super: " + cls.z().t() ); }
  sayln( "File: " + cls.w() );
  if ( cls.v() != 0 )
  { sayln( "Methods:" ); }
  _indent++;
  for ( int i = 0; i < cls.v(); i++ )
    dumpMethod( cls.k( i ) );
  _indent--;
  if ( cls.C() != 0 )
  { sayln( "Fields:" ); }
  _indent++;
  for ( int i = 0; i < cls.C(); i++ )
    dumpField( cls.g( i ) );
  _indent--;
  if ( cls.B() != 0 )
  { sayln( "Statics:" ); }
  _indent++;
  for ( int i = 0; i < cls.B(); i++ )
    dumpField( cls.j( i ) );
  _indent--; }
  
protected void dumpType( net.rim.b.a.a.e type )
{ if ( type instanceof net.rim.b.a.a.k )
     dumpClassType( (net.rim.b.a.a.k)type );
}
  
protected void dumpModule( net.rim.b.a.a.f debugModule )
{ sayln( "Module: " + debugModule );
  _indent++;
  for ( int i = 0; i < debugModule.case__2(); i++ )
    dumpType( debugModule.char__2( i ) );
  _indent--; }
  
/**
 * Dumps only modules already loaded; errors are printed rather than thrown.
 */
protected void dumpAll()
  throws IDEError
{ 
  try
  { 
    say( "-----" );
    int[] modules = getModules();
    for ( int i = 0; i < modules.length; i++ )
    { net.rim.b.a.a.f debugModule = getDebugModule( modules[i] );
      if ( debugModule != null )
        dumpModule( debugModule );}
    say( "-----" ); 
  } // end try
  catch ( Throwable t )
  {
    t.printStackTrace();
  } // end catch 

}
  
/**
 * Runs dumpAll on a new thread so the caller is not held up by module requests.
 */
void dump()
{
  DumpThread dumper = new DumpThread( this );
  dumper.start(); }

protected static class DumpThread
  extends Thread
{
  private final BaseDebugAPI api;
  
  protected DumpThread( BaseDebugAPI _api ) { api = _api; }
  
  public void run()
  {
    try
    { api.dumpAll(); }
    catch ( Throwable t )
    {
      api.say( "Dumper error:" + t.toString() );
      t.printStackTrace();
    }
  }
  }
  
protected void dumpProfile()
  throws IDEError
{  if ( _cache.spareObject == null ) return;
  
}
}
