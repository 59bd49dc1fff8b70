package net.rim.ide.core;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.rim.tools.compiler.debug.DebugArrayType;
import net.rim.tools.compiler.debug.DebugBaseType;
import net.rim.tools.compiler.debug.DebugClassType;
import net.rim.tools.compiler.debug.DebugField;
import net.rim.tools.compiler.debug.DebugLocal;
import net.rim.tools.compiler.debug.DebugMethod;
import net.rim.tools.compiler.debug.DebugType;

public class BaseDebugAPI implements VMConst{
  public static class ScreenBuffer
  {
    public ImageIcon icon;
    public byte[] frontBuffer;
    public int crc;
  }

  /**
   * classes
   */
  protected static class MyDataOutputStream {
    private Transport transport;
    MyDataOutputStream (Transport transport) { 
      this.transport = transport; 
      ObjectCounter.add(this);
    }

    void flush() throws IOException         { transport.flush(); }
    void writeByte(int i) throws IOException  { transport.writeByte(i); }
    /**
     * Big-endian: the high half goes out first, so writeInt(0x12345678) calls writeShort(0x1234)
     * and then writeShort(0x5678).
     */
    void writeInt(int i) throws IOException   { writeShort(i >> 16); writeShort(i); }
    /**
     * The high 32 bits go first, matching the order writeInt uses.
     */
    void writeLong(long l) throws IOException {writeInt((int)(l >> 32)); writeInt((int)l); }
    void writeShort(int i) throws IOException { writeByte(i >> 8); writeByte(i); }
    public void finalize() throws Throwable 
    {
      ObjectCounter.remove(this);
      super.finalize();
    }
  }

  protected static class ClassCompare implements Comparator
  {
    ClassCompare()
    {
      ObjectCounter.add(this);
    }
    
    /**
     * Orders classes by full name using String.compareTo, so the order is case-sensitive.
     */
    public int compare (Object o1, Object o2)
    {
      DebugClassType first = (DebugClassType)o1;
      DebugClassType second = (DebugClassType)o2;

      return first.getFullName().compareTo(second.getFullName());
    }
    public void finalize() throws Throwable 
    {
      ObjectCounter.remove(this);
      super.finalize();
    }

  }
  
  /**
   * fields
   */
  protected MyDataOutputStream _out;
  protected MyDataInputStream _in;
  protected Transport _transport;
  protected DebugNotifier _notifier;
  protected int _running;
  protected NotifyThread _notifyThread;
  protected int _status = 136;
  protected int _frames;
  protected int _opcode;
  protected int _frame;
  protected Vector _tempBreak;
  protected Vector _lastTempBreak;
  private DebugAPIHost host;
  protected boolean _breakLost;
  protected boolean _breakMoved;
  protected javax.swing.Timer _longRunTimer;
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

  protected DebugBaseType[] _baseTypes = new DebugBaseType[14];
  protected boolean _bulkObjectLoadStarted;
  
  private Vector debugJars = new Vector();
  private Vector breakpointList = new Vector();
  private int hwid;
  private Vector debugFiles = new Vector();
  private Vector sourceJars = new Vector();
  private ProfileData currentProfile;
  private ProfileData profileData;
  private String lastSessionName;
  private boolean programStopPending;
  private String baseDir;
  private Hashtable pendingModules = new Hashtable();
  private Hashtable methodCache = new Hashtable();
  private Vector breakpointAddresses = new Vector();
  private Hashtable moduleTimeStamps = new Hashtable();
  private int reportedModuleCount = 0;
  private boolean criticalInfoReported = false;
  private boolean debugStarted;
  private boolean methodCallAllowed;
  private Hashtable debugInfoCache = new Hashtable();
  private Vector pendingUnknownTypes = new Vector();
  private Vector deferredModules = new Vector();
  protected Hashtable _unknownModules = new Hashtable();
  protected CachedInfo _cache;
  protected Hashtable _byteCodeCache = new Hashtable();
  protected LocationInfo _where;
  protected LocationInfo _display;
  protected static final String noDebugInfo = "No_debug_info_available__Possible_cause__duplicate_class_definitions";
  int _indent;

  ScreenBuffer _screenCache = new ScreenBuffer();

  // memory statistics table: row indices
  private static final int MEMSTATS_ROW_RAM = 0;
  private static final int MEMSTATS_ROW_TRANSIENT = 1;
  private static final int MEMSTATS_ROW_PERSIST = 2;
  private static final int MEMSTATS_ROW_OBJECTS = 3;
  private static final int MEMSTATS_ROW_CODE = 4;
  private static final int MEMSTATS_ROW_FLASH = 5;
  public static final int MEMSTATS_NUM_ROWS = 6;
  // memory statistics table: column indices
  private static final int MEMSTATS_COL_ALLOCATED = 0;
  private static final int MEMSTATS_COL_OBJECT_SIZE = 1;
  private static final int MEMSTATS_COL_FREE = 2;
  private static final int MEMSTATS_COL_OBJECT_COUNT = 3;
  public static final int MEMSTATS_NUM_COLUMNS = 4;
  // order in which rows and columns are arranged
  private static int[] memStatsRowOrder = {3, 0, 5, 1, 2, 4};
  /**
   * Column display order: object count, object size, allocated, free.
   */
  private static int[] memStatsColumnOrder = {3, 1, 0, 2};
  /**
   * Indexed by the MEMSTATS_COL_* constants, not by display order.
   */
  private static String[] memStatsColumnNames = {Resources.get("MemStatsAllocated"), Resources.get("MemStatsObjectSize"),
      Resources.get("MemStatsFree"), Resources.get("MemStatsObjectCount")};
  /**
   * Indexed by the MEMSTATS_ROW_* constants, not by display order.
   */
  private static String[] memStatsRowNames = {Resources.get("MemStatsRAM"), Resources.get("MemStatsTransient"),
      Resources.get("MemStatsPersist"), Resources.get("MemStatsObjects"), Resources.get("MemStatsCode"),
      Resources.get("MemStatsFlash")};
  
  /**
   * Flushes so the buffered request actually goes out before blocking on the reply. The leading
   * short of every reply is read here and dropped by the *Reply helpers.
   */
  protected short turnaround() throws IDEError {
    try {
      _out.flush();
      return _in.readShort();
    }
    catch (Throwable x) {
      // On a link failure the host is told, and 0 is returned. The get* readers below do the same,
      // so a failed read looks like a zero (or null) reply.
      host.comError(x);
      return 0;
    }
  }
  
  public void alwaysAllowMethodCall(boolean allowed)
  {
    methodCallAllowed = allowed;
  }

  protected void noReply() throws IDEError {
    turnaround();
  }

  protected int getByte() throws IDEError {
    try {
      // Masked to the unsigned range 0..255.
      int result = _in.readByte() & 0xff;
      if (DebugLog.want_request())
        DebugLog.log("Reply: byte " + Util.hex(result, 2));
      return result;
    }
    catch (Throwable x) {
      host.comError(x);
      return 0;
    }
  }
  
  protected int getChar() throws IDEError {
    try {
      int result = _in.readChar() & 0xffff;
      if (DebugLog.want_request())
        DebugLog.log("Reply: char " + Util.hex(result, 4));
      return result;
    }
    catch (Throwable x) {
      host.comError(x);
      return 0;
    }
  }
  
  protected int getShort() throws IDEError {
    try {
      // Sign-extended, unlike getUnsignedShort, so 0xFFFF reads as -1.
      int result = _in.readShort();
      if (DebugLog.want_request())
        DebugLog.log("Reply: short " + Util.hex(result, 4));
      return result;
    }
    catch (Throwable x) {
      host.comError(x);
      return 0;
    }
  }

  protected int getUnsignedShort() throws IDEError {
    try {
      // Masked to 0..65535, so 0xFFFF reads as 65535.
      int result = _in.readShort() & 0xffff;
      if (DebugLog.want_request())
        DebugLog.log("Reply: unsigned short " + Util.hex(result, 4));
      return result;
    }
    catch (Throwable x) {
      host.comError(x);
      return 0;
    }
  }

  protected int getInt() throws IDEError {
    try {
      int result = _in.readInt();
      if (DebugLog.want_request())
        DebugLog.log("Reply: int " + Util.hex(result, 8));
      return result;
    }
    catch (Throwable x) {
      host.comError(x);
      return 0;
    }
  }

  protected String getString() throws IDEError {
    try {
      String result = _in.readUTF();
      if (DebugLog.want_request())
        DebugLog.log("Reply: String " + result);
      return result;
    }
    catch (Throwable x) {
      host.comError(x);
      return null;
    }
  }

  protected long getLong() throws IDEError {
    try {
      long result = _in.readLong();
      if (DebugLog.want_request())
        DebugLog.log("Reply: long " + Util.hex(result, 16));
      return result;
    } catch (Throwable x) {
      host.comError(x);
      return 0;
    }
  }

  /**
   * Each *Reply helper sends the pending request and reads the status short, then reads one typed
   * value.
   */
  protected int unsignedShortReply() throws IDEError {
    turnaround();
    return getUnsignedShort();
  }

  protected int byteReply() throws IDEError {
    turnaround();
    return getByte();
  }
  
  protected int charReply() throws IDEError {
    turnaround();
    return getChar();
  }

  protected int shortReply() throws IDEError {
    turnaround();
    return getShort();
  }

  protected int intReply() throws IDEError {
    turnaround();
    return getInt();
  }

  protected long longReply() throws IDEError {
    turnaround();
    return getLong();
  }

  protected String stringReply() throws IDEError {
    turnaround();
    return getString();
  }

  protected void cmd(int cmd) throws IDEError {
    _lastRequest = cmd;
    try {
      // A bare command packet has a length of 1, the cmd byte alone.
      _out.writeShort(1);
      _out.writeByte(cmd);
      if (DebugLog.want_request())
        DebugLog.log(VMDebugData.requestNames[cmd]);
    } catch (Throwable x) {
      host.comError(x);
    }
  }

  // like the above but for sending the final invokeMethod
  protected void invokeCmd(int cmd, int module, int methodIndex, int nParams, int nReturnWords, int nParamWords) throws IDEError {
    // Set before writing, so the last request is recorded even when the write fails.
    _lastRequest = cmd;
    try {
      // The declared length also counts nParams type bytes and nParamWords 4-byte values that this
      // method does not write. Those bytes must follow on _out before the next turnaround, or the
      // framing is off.
      int packetLength = 1 +  // byte cmd
        4 +  // module
        4 +  // methodIndex
        4 +  // nParams
        4 +  // nReturnWords
        nParams +  // 1 byte for each param type
        4 * nParamWords; // values for each param word

      // Every packet starts with a short holding the byte count after it: the cmd byte plus its
      // arguments.
      _out.writeShort(packetLength);
      _out.writeByte(cmd);
      _out.writeInt(module);
      _out.writeInt(methodIndex);
      _out.writeInt(nParams);
      _out.writeInt(nReturnWords);
      if (DebugLog.want_request())
        DebugLog.log(VMDebugData.requestNames[cmd]);

    } catch (Throwable x) {
      host.comError(x);
    } 

    

  }

  protected void cmd(int cmd, int arg) throws IDEError {
    _lastRequest = cmd;
    try {
      // Length is the cmd byte plus one 4-byte argument.
      _out.writeShort(1 + 4);
      _out.writeByte(cmd);
      _out.writeInt(arg);
      if (DebugLog.want_request())
        DebugLog.log(VMDebugData.requestNames[cmd] + " " + Util.hex(arg, 8));
    } catch (Throwable x) {
      host.comError(x);
    }
  }

  /**
   * NO PADDING!
   */
  protected void cmd(int cmd, String s) throws IDEError {
    _lastRequest = cmd;
    try {
      int len = s.length();
      // Caps the payload at 1019 bytes so that 1 + 4 + len is at most 1024. Longer strings are cut
      // off, but the log line still shows the whole string.
      if (len > (1024 - 4 - 1))
        len = 1024 - 4 - 1;
      _out.writeShort(1 + 4 + len);
      _out.writeByte(cmd);
      _out.writeInt(len);
      for (int i = 0; i < len; ++i)
        _out.writeByte((byte)s.charAt(i));
      if (DebugLog.want_request())
        DebugLog.log(VMDebugData.requestNames[cmd] + " " + s);
    } catch (Throwable x) {
      host.comError(x);
    }
  }

  /**
   * sends the length word followed by the raw bytes.
   */
  protected void cmd(int cmd, byte[] buf) throws IDEError {
    _lastRequest = cmd;
    try {
      int len = buf.length;
      // Same 1024-byte cap as the String form; the extra bytes are dropped without notice.
      if (len > (1024 - 4 - 1))
        len = 1024 - 4 - 1;
      _out.writeShort(1 + 4 + len);
      _out.writeByte(cmd);
      _out.writeInt(len);
      for (int i = 0; i < len; ++i)
        _out.writeByte(buf[i]);
      if (DebugLog.want_request())
        DebugLog.log(VMDebugData.requestNames[cmd] + " " + new String(buf));
    } catch (Throwable x) {
      host.comError(x);
    }
  }

  protected void cmd(int cmd, int arg1, int arg2) throws IDEError {
    _lastRequest = cmd;
    try {
      _out.writeShort(1 + 4 * 2);
      _out.writeByte(cmd);
      _out.writeInt(arg1);
      _out.writeInt(arg2);
      if (DebugLog.want_request())
        DebugLog.log(VMDebugData.requestNames[cmd] + " " + Util.hex(arg1, 8) + " " + Util.hex(arg2, 8));
    } catch (Throwable x) {
      host.comError(x);
    }
  }

  protected void cmd(int cmd, long arg) throws IDEError {
    _lastRequest = cmd;
    try {
      // Length is the cmd byte plus one 8-byte argument, sent as two ints with the high word
      // first.
      _out.writeShort(1 + 8);
      _out.writeByte(cmd);
      _out.writeLong(arg);
      if (DebugLog.want_request())
        DebugLog.log(VMDebugData.requestNames[cmd] + " " + Util.hex(arg, 16));
    } catch (Throwable x) {
      host.comError(x);
    }
  }

  protected void cmd(int cmd, int arg1, long arg2) throws IDEError {
    _lastRequest = cmd;
    try {
      _out.writeShort(1 + 4 + 8);
      _out.writeByte(cmd);
      _out.writeInt(arg1);
      _out.writeLong(arg2);
      if (DebugLog.want_request())
        DebugLog.log(VMDebugData.requestNames[cmd] + " " + Util.hex(arg1, 8) + " " + Util.hex(arg2, 16));
    } catch (Throwable x) {
      host.comError(x);
    }
  }

  protected void cmd(int cmd, int arg1, int arg2, int arg3) throws IDEError {
    _lastRequest = cmd;
    try {
      _out.writeShort(1 + 4 * 3);
      _out.writeByte(cmd);
      _out.writeInt(arg1);
      _out.writeInt(arg2);
      _out.writeInt(arg3);
      if (DebugLog.want_request())
        DebugLog.log(VMDebugData.requestNames[cmd] + " " + Util.hex(arg1, 8) + " " + Util.hex(arg2, 8) + " " + Util.hex(arg3, 8));
    } catch (Throwable x) {
      host.comError(x);
    }
  }

  protected void cmd(int cmd, int arg1, int arg2, int arg3, int arg4) throws IDEError {
    _lastRequest = cmd;
    try {
      _out.writeShort(1 + 4 * 4);
      _out.writeByte(cmd);
      _out.writeInt(arg1);
      _out.writeInt(arg2);
      _out.writeInt(arg3);
      _out.writeInt(arg4);
      if (DebugLog.want_request())
        DebugLog.log((VMDebugData.requestNames[cmd] + " " +
                      Util.hex(arg1, 8) + " " + Util.hex(arg2, 8) + " " + Util.hex(arg3, 8) + " " + Util.hex(arg4, 8)));
    } catch (Throwable x) {
      host.comError(x);
    }
  }

  protected void cmd(int cmd, int arg1, int arg2, int arg3, int arg4, int arg5) throws IDEError {
    _lastRequest = cmd;
    try {
      _out.writeShort(1 + 4 * 5);
      _out.writeByte(cmd);
      _out.writeInt(arg1);
      _out.writeInt(arg2);
      _out.writeInt(arg3);
      _out.writeInt(arg4);
      _out.writeInt(arg5);
      if (DebugLog.want_request())
        DebugLog.log((VMDebugData.requestNames[cmd] + " " +
                      Util.hex(arg1, 8) + " " + Util.hex(arg2, 8) + " " + Util.hex(arg3, 8)));
    } catch (Throwable x) {
      host.comError(x);
    }
  }

  protected void cmd(int cmd, int arg1, int arg2, long arg3) throws IDEError {
    _lastRequest = cmd;
    try {
      _out.writeShort(1 + 8 + 4 * 2);
      _out.writeByte(cmd);
      _out.writeInt(arg1);
      _out.writeInt(arg2);
      _out.writeLong(arg3);
      if (DebugLog.want_request())
        DebugLog.log((VMDebugData.requestNames[cmd] + " " +
                      Util.hex(arg1, 8) + " " + Util.hex(arg2, 8) + " " + Util.hex(arg3, 16)));
    } catch (Throwable x) {
      host.comError(x);
    }
  }

  public void clearMemStatsCache(){_cache.memStats=null;}
  /**
   * Swaps in an empty cache and hands back the previous one.
   */
  CachedInfo clearCache() {
    CachedInfo old = _cache;
    _cache = new CachedInfo();
    return old;
  }

  /**
   * Loads the current thread, its frames, opcodes, locals and return
   * value in one request.
   */
  protected void bulkLoadTraceInfo(CachedInfo oldCache) throws IDEError {
    // The combined request needs protocol version 1.8 or later. On older targets nothing is loaded
    // here.
    if (!versionCheck(1, 8))
      return;
    // Any value other than -1 means this cache has already been filled since it was last cleared.
    if (_cache.currentThread != -1)
      return;                        // already all loaded

    cmd(100);
    int oldFrame = _frame;
    try {
      // Frame-indexed reads below, such as readNumLocals and frameLocals[_frame], apply to frame 0
      // here. The finally block restores the caller's frame even if a read fails.
      _frame = 0;
      // The reply fields must be read in this exact order: thread, frame count, module/IP/bytecode
      // for each frame, local count, locals, return location, kind byte, value.
      _cache.currentThread = intReply();
      readNumFrames(getInt());
      int n = _cache.numFrames;
      // At most 32 frames are read and cached.
      if (n > 32)
        n = 32;
      for (int i = 0; i < n; ++i) {
        // cache opcode for each frame
        int module = getInt();
        _cache.frameModule[i] = module;
        int ip = getInt();
        _cache.frameIP[i] = ip;
        readOpcode(module, ip, getByteArray());
      }
      n = getInt();           // number of locals
      // The local count is always consumed, but the locals are only read when at least one frame
      // was reported.
      if (_cache.numFrames != 0) { // did we get any so far?
        readNumLocals(n);
        // At most 32 locals are read and cached.
        if (n > 32)    // get all of 'em?
          n = 32;      // just cache a few!!
        for (int i = 0; i < n; ++i) {
          Integer iv = new Integer(getInt());
          _cache.frameLocals[_frame][i] = iv;
        }
      }

      readReturnLocation(getInt());

      // now get the return value...
      int kind = getByte();
      _cache.returnValue = getValue(kind);
    } finally {
      _frame = oldFrame;
    }
  }

  protected void loadCache() throws IDEError {
    CachedInfo old = clearCache();

    // While _status still holds its initial value 136, no trace info is fetched and the cache
    // stays empty. Otherwise getNumFrames and setFrame run even when the bulk load was skipped for
    // an older protocol.
    if (_status != 136) {
      bulkLoadTraceInfo(old);
      getNumFrames();
      setFrame(_frame);
    }
  }

  public void finalize() throws Throwable 
  {
    ObjectCounter.remove(this);
    super.finalize();
  }

  private void initLongRunTimer()
  {
    // The lock object is created before the timer exists, because start/stop may be called from
    // other threads before the EDT runs the code below.
    _longRunTimerSync = new Object();
    _longRunTimerListener = new ActionListener()
    {
      public void actionPerformed (ActionEvent e)
      {
        synchronized(_longRunTimerSync)
        {
          if (_longRunTimerStopped)
            return;
          // Ticks are 1000 ms apart and the first tick after a start is ignored. So
          // LongRunTimerFired runs on the second tick, between one and two seconds after
          // startLongRunTimer.
          if (++_longRunTimerCount <= 1)
            return;
          _longRunTimerCount = 0;
          // Fires only once per start; the timer keeps repeating but ignores ticks until
          // startLongRunTimer clears the flag.
          _longRunTimerStopped = true;
          LongRunTimerFired();
        }
      }
    };

    // The Swing Timer is built on the event dispatch thread, so _longRunTimer stays null until
    // that runs.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        synchronized(_longRunTimerSync)
        {
          _longRunTimer = new javax.swing.Timer(1000, _longRunTimerListener);
          _longRunTimer.setRepeats (true);
          _longRunTimer.start();
          startLongRunTimer();
        }
      }
    });
  }

  private void stopLongRunTimer()
  {
    synchronized(_longRunTimerSync)
    {
      // Resetting the count means a later start always waits the full two ticks again.
      _longRunTimerStopped = true;
      _longRunTimerCount = 0;
    }
  }

  private void startLongRunTimer()
  {
    synchronized(_longRunTimerSync)
    {
      _longRunTimerStopped = false;
      _longRunTimerCount = 0;
    }
  }
  
  public BaseDebugAPI(DebugAPIHost host, Transport transport){
    // Paired with ObjectCounter.remove in finalize.
    ObjectCounter.add(this);
    this.host=host;
    this._transport = transport;

     _namedProcess = Resources.get("ProcessNamed");
     _unnamedProcess = Resources.get("ProcessUnnamed");

    // _baseTypes is indexed by type code, and the last argument is the size in bytes. Codes 0, 7,
    // 8, 9 and 13 stay null, so getBaseType returns null for them.
    _baseTypes[10] = new DebugBaseType("void", 10, 0);
    _baseTypes[1] = new DebugBaseType("boolean", 1, 1);
    _baseTypes[2] = new DebugBaseType("byte", 2, 1);
    _baseTypes[3] = new DebugBaseType("char", 3, 2);
    _baseTypes[4] = new DebugBaseType("short", 4, 2);
    _baseTypes[5] = new DebugBaseType("int", 5, 4);
    _baseTypes[6] = new DebugBaseType("long", 6, 8);
    _baseTypes[11] = new DebugBaseType("float", 11, 4);
    _baseTypes[12] = new DebugBaseType("double", 12, 8);

    // Starts with room for 2000 classes and grows by 1000 at a time.
    _sortedClasses = new Vector(2000,1000);

    initLongRunTimer();

    // Starts with an empty cache, so the first loadCache has something to swap out.
    clearCache();

    _printStrings = true;
    _catchExceptions = true;
    _firstRun = true;
  }

  void supressPrintStrings()
  {
    _supressPrintStrings = true;
  }

  /**
   * Class Info functions
   */
  
  /**
   * The super class of this class
   * 
   * @return The parent class
   */
  public DebugClassType getSuperClass(DebugClassType classType)
  {
    return resolveClassType(classType.getSuper());
  }

  /**
   * Returns the class a field is defined in, replaced by the instance
   * registered in the class lookup table when there is one.
   * 
   * @param field the Field to get the class type for.
   * @return The class a field is defined in.
   */
  public DebugClassType getClassType(DebugField field)
  {
    DebugClassType ct = field.getClassType();

    return resolveClassType(ct);
  }

  /**
   * Swaps a class type for the instance registered under the same full name. Null is passed
   * through, and types that are not registered come back unchanged.
   */
  private DebugClassType resolveClassType(DebugClassType ct)
  {
    if (ct == null)
      return ct;
    Object v = _classLookup.get(ct.getFullName());
    if (v != null)
      ct = (DebugClassType)v;
    return ct;
  }

  public DebugType getType(DebugLocal local)
  {
    return resolveType(local.getType());
  }
  
  public DebugType getType(DebugField field)
  {
    return resolveType(field.getType());
  }
  
  DebugType getParameterType(DebugMethod method, int paramIndex)
  {
    return resolveType(method.getParameter(paramIndex));
  }

  public DebugType getBaseType(DebugArrayType dat)
  {
    return resolveType(dat.getBaseType());
  }

  /**
   * Only class types are looked up. Base and array types are returned as they are.
   */
  private DebugType resolveType(DebugType ctype)
  {
    if (ctype instanceof DebugClassType)
      return resolveClassType((DebugClassType) ctype);
    return ctype;
  }
  
  public DebugBaseType getBaseType(int type)
  {
    // Type codes outside 0..13 throw ArrayIndexOutOfBoundsException. Codes with no entry return
    // null.
    return _baseTypes[type];
  }

  protected void sortClasses()
  {
    // Every element must be a DebugClassType, or ClassCompare throws ClassCastException.
    // Arrays.sort on objects is stable, so classes with equal full names keep their previous
    // relative order.
    Object classArray[] = _sortedClasses.toArray();
    Arrays.sort(classArray, new ClassCompare());
    // Rebuilt with the same 1000 growth step the constructor uses.
    _sortedClasses = new Vector(classArray.length, 1000);
    for (int i =0; i<classArray.length;++i)
    {
      _sortedClasses.addElement(classArray[i]);
    }
  }  

  protected void resolveSourceLocations(Vector moduleClasses)
  {
  }
}
