/*
 * Debugger client that drives a VM over a Transport with a length-prefixed request and reply
 * protocol. It loads matching .debug modules to map code addresses to classes, methods and lines.
 * Every answer about the paused program is cached in a CachedInfo until the program state changes.
 * Requests go out through the cmd overloads; turnaround flushes the request and starts the reply,
 * and the getX readers then consume the rest of that reply in order. A NotifyThread, woken by
 * setNotifier after each run command, reads events, filters them against host settings and reports
 * stops. Bundle, mirror and cache helpers find debug files, jars and simulator binaries on disk.
 */
package net.rim.ide.core;

import net.rim.ide.DebugAddress;
import net.rim.ide.DebugByteCodeLine;
import net.rim.ide.DebugValue;
import net.rim.ide.IDEProperties;
import net.rim.ide.IDESilentError;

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

import net.rim.dwarf.DerivedType;
import net.rim.dwarf.PrimitiveType;
import net.rim.dwarf.DebugClass;
import net.rim.dwarf.DebugField;
import net.rim.dwarf.DebugVariable;
import net.rim.dwarf.DebugMethod;
import net.rim.dwarf.Type;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Enumeration;
import net.rim.bigjar.BigJarEntry;
import net.rim.dwarf.Module;
import net.rim.dwarf.AddressRange;
import net.rim.dwarf.DebugStaticField;
import net.rim.dwarf.LineNumber;
import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.StringTokenizer;
import net.rim.bigjar.BigJar;
import java.io.PrintStream;
import java.io.FileOutputStream;

/**
 * Callers construct it with a host and a transport, call init to connect, log in and read the VM
 * version, then call loadModules before asking about classes or addresses. Most requests are gated
 * on versionCheck against the version init stored, and fall back to a default result on older VMs.
 */
public class BaseDebugAPI implements VMConst{
  /**
   * Screen capture state kept between calls to getScreenBuffer. frontBuffer holds the raw 16-bit
   * pixels, crc is the checksum the VM reported for them, and icon is the image built from them.
   * An unchanged crc lets the next capture skip the pixel transfer.
   */
  public static class IconData
  {
    public ImageIcon icon;
    public byte[] frontBuffer;
    public int crc;
  }

  /**
   * classes
   */

  protected static class ClassCompare implements Comparator
  {
    /**
     * Registers the instance with ObjectCounter; finalize removes it again. Most helper classes in
     * this file follow the same pairing.
     */
    ClassCompare()
    {
      ObjectCounter.add(this);
    }
    
    /**
     * Compares full names with String.compareTo, so the order is by char code: uppercase letters
     * sort before lowercase ones, and 'a.B' sorts before 'a.b'.
     */
    public int compare (Object o1, Object o2)
    {
      DebugClass first = (DebugClass)o1;
      DebugClass second = (DebugClass)o2;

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
  /**
   * Reply stream; it and _out are created by init from the transport and set to null by fini.
   */
  protected MyDataInputStream _in;
  protected Transport _transport;
  protected DebugNotifier _notifier;
  /**
   * Count of outstanding run requests. setNotifier and the SourceStepThread constructor increment
   * it; NotifyThread and SourceStepThread.run decrement it when the program stops. isRunning is
   * true while it is nonzero.
   */
  protected int _running;
  protected NotifyThread _notifyThread;
  /**
   * Last event code read by NotifyThread. 136 is the starting value; isPaused and loadCache treat
   * 136 as meaning no stopped program to inspect.
   */
  protected int _status = 136;
  protected int _frames;
  protected int _opcode;
  /**
   * Selected stack frame, 0 being the top. The frame-indexed cache arrays (frameLocals,
   * frameStack, frameModule, frameIP) are read and written at this index.
   */
  protected int _frame;
  /**
   * Addresses cleared with request 34 when NotifyThread reports a stop; _lastTempBreak keeps the
   * list that was cleared last.
   */
  protected Vector _tempBreak;
  protected Vector _lastTempBreak;
  /**
   * Environment for this session; the same object is also kept in _host, which NotifyThread reads.
   */
  private DebugAPIHost host;
  /**
   * Set during module loading through setBreakLost and setBreakMoved, reset at the start of
   * loadModules and reported to the host at its end, lost taking priority over moved. A set
   * _breakLost also keeps NotifyThread from silently resuming unwanted events.
   */
  protected boolean _breakLost;
  protected boolean _breakMoved;
  /**
   * Swing timer created on the event thread by initLongRunTimer; stopped and detached from its
   * listener by fini.
   */
  protected javax.swing.Timer _longRunTimer;
  protected boolean _longRunTimerStopped;
  /**
   * Lock for the timer flags and for _notifier: setNotifier, LongRunTimerFired and the end of each
   * NotifyThread stop all take it.
   */
  protected Object _longRunTimerSync;
  ActionListener _longRunTimerListener;
  /**
   * Ticks seen since the last start or stop; the listener fires on the second tick.
   */
  protected int _longRunTimerCount;

  /**
   * Object named by the last exception, new-object or field watch event; _fieldNum is the watched
   * field number from the watch event.
   */
  protected int _object;
  protected int _fieldNum;
  /**
   * Whether the last exception event was caught, and from VM 1.20 the address of the catch site.
   */
  protected boolean _exceptionCaught;
  protected DebugAddress _exceptionCatchAddress;
  /**
   * Incremented by every run and step request, so callers can compare getRunGeneration values to
   * tell whether the program moved in between.
   */
  protected int _runGeneration;
  /**
   * Debug file streams and Modules kept open by tryDebugFile; fini closes them all.
   */
  protected Vector _streams = new Vector();
  protected Vector _openDebugModules = new Vector();
  /**
   * VM protocol version from request 1 in init; versionCheck compares against it.
   */
  protected int _versionMajor;
  protected int _versionMinor;
  /**
   * Set from the device code in init: code 1 marks a device, 2 a secure device (which also marks a
   * device), 3 a release simulator.
   */
  protected boolean _isDevice;
  protected boolean _isSecureDevice;
  protected boolean _isReleaseSimulator;
  protected String _simulatorSessionName = null;
  /**
   * Loaded Module per VM module handle. loadDebugModule grows it with setSize, so unloaded handles
   * hold null.
   */
  protected Vector _modules = new Vector();
  /**
   * Class by full name. resolve registers classes with content; DebugUnknownType.fillInType adds
   * placeholders only for names not already present.
   */
  protected Hashtable _classLookup = new Hashtable();
  /**
   * Per Module, its methods sorted by scope start, built lazily by getSortedMethods.
   */
  protected Hashtable _sortedMethods = new Hashtable();
  /**
   * Modules already processed by resolve, used as a set.
   */
  protected Hashtable _resolvedModules = new Hashtable();

  /**
   * Per Module, an array of its classes indexed by class offset, read by getClassType(module,
   * clsIndex).
   */
  protected Hashtable _indexedClasses = new Hashtable();
  /**
   * Per Module, the classes resolve claimed for it; getSortedMethods reads these.
   */
  protected Hashtable _moduleClasses = new Hashtable();
  /**
   * Source file name to the classes compiled from it.
   */
  protected Hashtable _fileClasses = new Hashtable();
  /**
   * Disassembly per DebugMethod, layered over the address-keyed _byteCodeCache.
   */
  protected Hashtable _byteCode = new Hashtable();
  /**
   * Module to the file name of the debug jar it was extracted from; findInJar uses it to prefer
   * that jar's source.
   */
  protected Hashtable _debugJarAssociations = new Hashtable();
  /**
   * Canonical path of each module jar extracted to temp, mapped to the folder holding it.
   */
  protected Hashtable _jarsAndSource = new Hashtable();
  /**
   * Canonical path of every debug file accepted this session.
   */
  protected Vector _allDebugFiles = new Vector();
  /**
   * Every registered class, kept sorted by full name by sortClasses unless sorting is deferred.
   */
  protected Vector _sortedClasses;
  /**
   * loadModules sets _dontSortClasses while loading, and resolve then sets _classesNeedSort
   * instead of sorting, so all classes are sorted once at the end.
   */
  protected boolean _dontSortClasses;
  protected boolean _classesNeedSort;
  /**
   * Format patterns for process names; unnamedProcessName and getProcessInfo fill them with a name
   * and process id.
   */
  protected String _namedProcess;
  protected String _unnamedProcess;
  /**
   * Process id to display name; it lives outside the cache, so names survive cache reloads.
   */
  protected Hashtable _processNames = new Hashtable();
  /**
   * Last values sent for the run options; runCmd sends an option again only when the host setting
   * differs from these or on the first run.
   */
  protected boolean _printStrings;
  /**
   * Set by supressPrintStrings; forces the print-strings option off in runCmd.
   */
  protected boolean _supressPrintStrings;
  protected boolean _catchExceptions;
  protected boolean _breakOnNew;
  protected boolean _breakOnGC;
  protected int _profileType;
  /**
   * True until the first runCmd completes, forcing every option to be sent once.
   */
  protected boolean _firstRun;
  /**
   * Command byte of the last request written by any cmd overload.
   */
  protected int _lastRequest;
  /**
   * Mask applied to refs to get object numbers; 0 until getObjNumberMask fills it.
   */
  protected int _objNumberMask;

  /**
   * Primitive types indexed by protocol type id. The constructor fills ids 1 to 6 and 10 to 12, so
   * every other slot stays null.
   */
  protected PrimitiveType[] _baseTypes = new PrimitiveType[14];
  /**
   * True between a bulkObjectLoad request that started a load and bulkObjectLoadDone; the batch
   * readers refuse to run otherwise.
   */
  protected boolean _bulkObjectLoadStarted;
  
  /**
   * DebugJars built from bundle lines of type Debug by setJarFiles; loadDebugModule extracts
   * .debug files from them.
   */
  private Vector debugJars = new Vector();
  /**
   * DebugJars built from bundle lines of type Jars by setJarFiles; loadDebugModule searches them
   * for module jar files.
   */
  private Vector breakpointList = new Vector();
  private int hwid;
  /**
   * JarInfo entries parsed from build bundles by addBuildBundle; setJarFiles and the extract
   * methods read them.
   */
  private Vector debugFiles = new Vector();
  /**
   * DebugJars built from bundle lines of type Source, searched by the findInJar methods.
   */
  private Vector sourceJars = new Vector();
  /**
   * Profile shown to the user; null means stale. profileData is the snapshot taken by the last
   * clearProfile, used by canClearProfileData.
   */
  private ProfileData currentProfile;
  private ProfileData profileData;
  /**
   * Simulator directory where a debug file was last found; loadDebugModule tries it first next
   * time.
   */
  private String lastSessionName;
  /**
   * Set by setWhereAndSkipNextRun; the next runCmd reports a stop instead of running.
   */
  private boolean programStopPending;
  /**
   * Mirror base directory read from the first line of the mirror file; null until resolveMirror
   * reads it or when mirroring is off.
   */
  private String baseDir;
  /**
   * Files already warned about as having no mirror, used as a set so each warning is printed once.
   */
  private Hashtable pendingModules = new Hashtable();
  /**
   * Original file to mirror file cache filled by resolveMirror.
   */
  private Hashtable methodCache = new Hashtable();
  /**
   * Names of modules whose debug info was not found, in the order found, without duplicates;
   * loadModules prints those added since its last call.
   */
  private Vector breakpointAddresses = new Vector();
  /**
   * Module name to timestamp for every module loadDebugModule looked up, used by the missing-info
   * messages.
   */
  private Hashtable moduleTimeStamps = new Hashtable();
  /**
   * Number of entries of breakpointAddresses already reported by loadModules.
   */
  private int reportedModuleCount = 0;
  /**
   * Set once the critical-module error has been shown, so it appears once per session and
   * suppresses the general missing-info dialog.
   */
  private boolean criticalInfoReported = false;
  /**
   * Set when a module was missing outright rather than rejected as Bogus; required before
   * loadModules shows the missing-info dialog.
   */
  private boolean debugStarted;
  /**
   * When true, invokeMethod skips the modificationAllowed check.
   */
  private boolean methodCallAllowed;
  /**
   * Placeholder classes by (module << 32 | class index), so each unknown class has one
   * DebugUnknownType per session.
   */
  private Hashtable debugInfoCache = new Hashtable();
  /**
   * Placeholders created while parsing replies and not yet filled; fillInUnknownTypes empties it.
   */
  private Vector pendingUnknownTypes = new Vector();
  /**
   * Module handle to module name for modules without debug info, used by
   * DebugUnknownType.getFullName.
   */
  private Vector deferredModules = new Vector();
  protected Hashtable _unknownModules = new Hashtable();
  /**
   * Per-stop cache of program state; replaced by clearCache.
   */
  protected CachedInfo _cache;
  /**
   * Disassembly by longKey(module, (ip << 16) + len).
   */
  protected Hashtable _byteCodeCache = new Hashtable();
  /**
   * Location of the selected frame; _display may point elsewhere after setDisplayLocation.
   * setFrame sets both.
   */
  protected LocationInfo _where;
  protected LocationInfo _display;
  protected static final String noDebugInfo = "No_debug_info_available__Possible_cause__duplicate_class_definitions";
  /**
   * Indentation level for sayln, four blanks per level.
   */
  int _indent;

  IconData _screenCache = new IconData();

  // memory statistics table: row indices
  private static final int MEMSTATS_ROW_RAM = 0;
  /**
   * Row indices into the raw memory statistics table as read by getMemStats; row 5 (Flash) is
   * computed rather than read.
   */
  private static final int MEMSTATS_ROW_TRANSIENT = 1;
  private static final int MEMSTATS_ROW_PERSIST = 2;
  private static final int MEMSTATS_ROW_OBJECTS = 3;
  private static final int MEMSTATS_ROW_CODE = 4;
  private static final int MEMSTATS_ROW_FLASH = 5;
  public static final int MEMSTATS_NUM_ROWS = 6;
  // memory statistics table: column indices
  private static final int MEMSTATS_COL_ALLOCATED = 0;
  /**
   * Column indices into the raw memory statistics table.
   */
  private static final int MEMSTATS_COL_OBJECT_SIZE = 1;
  private static final int MEMSTATS_COL_FREE = 2;
  private static final int MEMSTATS_COL_OBJECT_COUNT = 3;
  public static final int MEMSTATS_NUM_COLUMNS = 4;
  // order in which rows and columns are arranged
  private static int[] memStatsRowOrder = {3, 0, 5, 1, 2, 4};
  /**
   * Display order over the raw table: display row i shows raw row memStatsRowOrder[i], giving
   * Objects, RAM, Flash, Transient, Persist, Code; this column order gives ObjectCount,
   * ObjectSize, Allocated, Free.
   */
  private static int[] memStatsColumnOrder = {3, 1, 0, 2};
  /**
   * Labels indexed by raw column and raw row; both arrays are filled from Resources when the class
   * is initialized.
   */
  private static String[] memStatsColumnNames = {Resources.get("MemStatsAllocated"), Resources.get("MemStatsObjectSize"),
      Resources.get("MemStatsFree"), Resources.get("MemStatsObjectCount")};
  private static String[] memStatsRowNames = {Resources.get("MemStatsRAM"), Resources.get("MemStatsTransient"),
      Resources.get("MemStatsPersist"), Resources.get("MemStatsObjects"), Resources.get("MemStatsCode"),
      Resources.get("MemStatsFlash")};
  
  /**
   * Every reply reader starts here, so the buffered request is sent before any reply byte is read.
   * The leading short it reads is returned, but the reply helpers in this file discard it. On
   * failure host.comError is called and 0 is returned if it returns.
   */
  protected short turnaround() throws IDEError {
    try {
      _out.flush();
      return _in.readShort();
    }
    catch (Throwable x) {
      host.comError(x);
      return 0;
    }
  }
  
  /**
   * Lets method invocation run even in states where modificationAllowed would refuse it.
   */
  public void alwaysAllowMethodCall(boolean allowed)
  {
    methodCallAllowed = allowed;
  }

  /**
   * For requests whose reply carries nothing beyond the leading short.
   */
  protected void noReply() throws IDEError {
    turnaround();
  }

  /**
   * Reads one byte of the current reply as 0..255. Like every getX reader, it does not flush or
   * call turnaround, so it only continues a reply already started. Errors go to host.comError, and
   * 0 is returned if that returns.
   */
  protected int getByte() throws IDEError {
    try {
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
  
  /**
   * Reads two bytes as an unsigned value 0..65535.
   */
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
  
  /**
   * Reads two bytes sign-extended, so 0xFFFF yields -1; getUnsignedShort below yields 65535 for
   * the same bytes.
   */
  protected int getShort() throws IDEError {
    try {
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

  /**
   * Unsigned 16-bit read, used for object sizes and the profiler's section and ip values.
   */
  protected int getUnsignedShort() throws IDEError {
    try {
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

  /**
   * Reads four bytes big-endian.
   */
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

  /**
   * Reads a 16-bit length and that many one-byte chars. Unlike the numeric readers, a failure
   * yields null.
   */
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

  /**
   * Reads eight bytes big-endian, high word first.
   */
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
   * Reply helpers: each flushes the request, skips the leading short through turnaround and reads
   * the first value; further values of the same reply are read with the getX readers.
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

  /**
   * Every request is a 16-bit length counting the command byte and its arguments, then the command
   * byte. Here the length is 1.
   */
  protected void cmd(int cmd) throws IDEError {
    _lastRequest = cmd;
    try {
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
    // Writes only the header. packetLength already counts the type byte and value words that
    // invokeMethod writes next, so both must agree. invokeMethod passes the return type id in the
    // nReturnWords slot. Example: two int parameters give 1+4+4+4+4+2+4*2 = 27.
    _lastRequest = cmd;
    try {
      int packetLength = 1 +  // byte cmd
        4 +  // module
        4 +  // methodIndex
        4 +  // nParams
        4 +  // nReturnWords
        nParams +  // 1 byte for each param type
        4 * nParamWords; // values for each param word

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

  /**
   * Length 5: the command byte plus one int.
   */
  protected void cmd(int cmd, int arg) throws IDEError {
    _lastRequest = cmd;
    try {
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
    // Sends one byte per char, keeping only each char's low byte, and truncates to 1019 chars so
    // the length field never exceeds 1024 (1 command byte, 4 length bytes, 1019 chars). The logged
    // text is the whole string even when it was truncated.
    _lastRequest = cmd;
    try {
      int len = s.length();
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
    // Same layout as the String form, but sends raw bytes; buffers over 1019 bytes are cut.
    _lastRequest = cmd;
    try {
      int len = buf.length;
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

  /**
   * Length 9: the command byte plus two ints.
   */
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

  /**
   * Length 9: the command byte plus one long.
   */
  protected void cmd(int cmd, long arg) throws IDEError {
    _lastRequest = cmd;
    try {
      _out.writeShort(1 + 8);
      _out.writeByte(cmd);
      _out.writeLong(arg);
      if (DebugLog.want_request())
        DebugLog.log(VMDebugData.requestNames[cmd] + " " + Util.hex(arg, 16));
    } catch (Throwable x) {
      host.comError(x);
    }
  }

  /**
   * Length 13: an int followed by a long.
   */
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

  /**
   * Length 13: three ints.
   */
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

  /**
   * Length 17: four ints.
   */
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

  /**
   * Length 21: five ints, as used by fieldWatch, pushEvent and getClassObject.
   */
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

  /**
   * Length 17: two ints followed by a long, as used to set two-word locals, statics and fields.
   */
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

  /**
   * The next getMemStats sends request 46 again.
   */
  public void clearMemStatsCache(){_cache.memStats=null;}
  /**
   * Swaps in an empty CachedInfo and returns the old one, so a caller such as setThread can carry
   * selected tables across.
   */
  protected CachedInfo clearCache() {
    CachedInfo old = _cache;
    _cache = new CachedInfo();
    return old;
  }

  /**
   * Loads the current thread, its frames, opcodes, locals and return
   * value in one request.
   */
  protected void bulkLoadTraceInfo(CachedInfo oldCache) throws IDEError {
    // Needs VM 1.8, and is skipped when currentThread is already known. Reply order: thread, frame
    // count, then module, ip and opcode patch data for up to 32 frames, then the local count and
    // up to 32 locals of frame 0, the return location, and the kind and value of the return value.
    // Anything past the first 32 stays unset and is fetched later on demand.
    if (!versionCheck(1, 8))
      return;
    if (_cache.currentThread != -1)
      return;                        // already all loaded

    cmd(100);
    int oldFrame = _frame;
    try {
      // _frame is forced to 0 so readNumLocals and the local slots below land on frame 0; the
      // finally block restores the caller's frame.
      _frame = 0;
      _cache.currentThread = intReply();
      readNumFrames(getInt());
      int n = _cache.numFrames;
      if (n > 32)
        n = 32;
      for (int i = 0; i < n; ++i) {
        // cache opcode for each frame
        int module = getInt();
        // Storing module and ip here means getFrameModule and getFrameIP need no request for these
        // frames, since they fetch only when the slot is 0.
        _cache.frameModule[i] = module;
        int ip = getInt();
        _cache.frameIP[i] = ip;
        readOpcode(module, ip, getByteArray());
      }
      // The local count is always present in the reply and must be read even when it is not
      // stored.
      n = getInt();           // number of locals
      // frameLocals has no slot when there are no frames, so the locals are stored only when at
      // least one frame exists.
      if (_cache.numFrames != 0) { // did we get any so far?
        // readNumLocals sizes the slot array for every local, so with 40 locals the first 32 are
        // stored here and getLocal fetches the rest one by one.
        readNumLocals(n);
        if (n > 32)    // get all of 'em?
          n = 32;      // just cache a few!!
        for (int i = 0; i < n; ++i) {
          Integer iv = new Integer(getInt());
          _cache.frameLocals[_frame][i] = iv;
        }
      }

      // The return location follows the locals; readReturnLocation always reads its ip and
      // resolves a method only for a nonzero module.
      readReturnLocation(getInt());

      // now get the return value...
      int kind = getByte();
      // The return value is read last because reference values look up their object type, which
      // may send a new request.
      _cache.returnValue = getValue(kind);
    } finally {
      _frame = oldFrame;
    }
  }

  /**
   * Drops every cached fact. Unless _status is still the initial 136, it bulk loads the stop
   * state, makes sure the frame count is known and reselects _frame, which rebuilds _where,
   * _display and _opcode. Called after anything that changes program state.
   */
  protected void loadCache() throws IDEError {
    CachedInfo old = clearCache();

    // Before the first event there is no stopped program to read.
    if (_status != 136) {
      bulkLoadTraceInfo(old);
      getNumFrames();
      setFrame(_frame);
    }
  }

  /**
   * Pairs with the ObjectCounter.add in the constructor.
   */
  public void finalize() throws Throwable 
  {
    ObjectCounter.remove(this);
    super.finalize();
  }

  /**
   * Creates the one-second repeating timer. Ticks are ignored while stopped; the second tick after
   * a reset marks the timer stopped and calls LongRunTimerFired once, so the report comes 1 to 2
   * seconds after a run starts, depending on the timer's phase.
   */
  private void initLongRunTimer()
  {
    _longRunTimerSync = new Object();
    _longRunTimerListener = new ActionListener()
    {
      public void actionPerformed (ActionEvent e)
      {
        synchronized(_longRunTimerSync)
        {
          if (_longRunTimerStopped)
            return;
          // The first tick after a reset only counts.
          if (++_longRunTimerCount <= 1)
            return;
          _longRunTimerCount = 0;
          _longRunTimerStopped = true;
          LongRunTimerFired();
        }
      }
    };

    // The timer is created on the Swing thread, so _longRunTimer stays null until this runnable
    // has run.
    SwingUtilities.invokeLater(new Runnable()
    {
      public void run()
      {
        synchronized(_longRunTimerSync)
        {
          _longRunTimer = new javax.swing.Timer(1000, _longRunTimerListener);
          _longRunTimer.setRepeats (true);
          _longRunTimer.start();
          // Starting counts as a reset; LongRunTimerFired does nothing while no notifier is set.
          startLongRunTimer();
        }
      }
    });
  }

  /**
   * Disarms the long-run report; NotifyThread calls this when a run ends.
   */
  private void stopLongRunTimer()
  {
    synchronized(_longRunTimerSync)
    {
      _longRunTimerStopped = true;
      _longRunTimerCount = 0;
    }
  }

  /**
   * Arms the long-run report; setNotifier calls this whenever a run begins.
   */
  private void startLongRunTimer()
  {
    synchronized(_longRunTimerSync)
    {
      _longRunTimerStopped = false;
      _longRunTimerCount = 0;
    }
  }
  
  /**
   * Sets up the host fields, the primitive type table, the class vector, the timer and an empty
   * cache. It does not open the transport; init does that.
   */
  public BaseDebugAPI(DebugAPIHost host, Transport transport){
    ObjectCounter.add(this);
    this.host=host;
    this._host = host;
    this._transport = transport;

     _namedProcess = Resources.get("ProcessNamed");
     _unnamedProcess = Resources.get("ProcessUnnamed");

    // Array index is the protocol type id; the third argument is the size in bytes, so long and
    // double (ids 6 and 12) are 8 and boolean and byte are 1.
    _baseTypes[10] = new PrimitiveType("void", 10, 0);
    _baseTypes[1] = new PrimitiveType("boolean", 1, 1);
    _baseTypes[2] = new PrimitiveType("byte", 2, 1);
    _baseTypes[3] = new PrimitiveType("char", 3, 2);
    _baseTypes[4] = new PrimitiveType("short", 4, 2);
    _baseTypes[5] = new PrimitiveType("int", 5, 4);
    _baseTypes[6] = new PrimitiveType("long", 6, 8);
    _baseTypes[11] = new PrimitiveType("float", 11, 4);
    _baseTypes[12] = new PrimitiveType("double", 12, 8);

    // Initial capacity 2000, growing by 1000.
    _sortedClasses = new Vector(2000,1000);

    initLongRunTimer();

    clearCache();

    // runCmd compares host settings against these, and _firstRun makes it send every option on the
    // first run anyway.
    _printStrings = true;
    _catchExceptions = true;
    _firstRun = true;
  }

  /**
   * Once set, runCmd keeps the print-strings option off; initBuildBundle sets it for old builds of
   * the core module.
   */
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
  public DebugClass getSuperClass(DebugClass classType)
  {
    // The super class as the instance registered in _classLookup, or null at the top of the chain.
    return resolveClassType(classType.getSuper());
  }

  /**
   * Returns the class a field is defined in, replaced by the instance
   * registered in the class lookup table when there is one.
   * 
   * @param field the Field to get the class type for.
   * @return The class a field is defined in.
   */
  public DebugClass getClassType(DebugField field)
  {
    // Replaced by the registered instance when there is one, so fields from different modules
    // agree on one class object.
    DebugClass ct = field.getClassType();

    return resolveClassType(ct);
  }

  /**
   * Maps a class to the instance registered under its full name, so types parsed from different
   * modules collapse to one object. Unregistered classes are returned unchanged, and null stays
   * null.
   */
  private DebugClass resolveClassType(DebugClass ct)
  {
    if (ct == null)
      return ct;
    Object v = _classLookup.get(ct.getFullName());
    if (v != null)
      ct = (DebugClass)v;
    return ct;
  }

  /**
   * Variable, field, parameter and array base types all pass through resolveType, so class types
   * come back as the registered instances.
   */
  public Type getType(DebugVariable local)
  {
    return resolveType(local.getType());
  }
  
  public Type getType(DebugField field)
  {
    return resolveType(field.getType());
  }
  
  Type getParameterType(DebugMethod method, int paramIndex)
  {
    return resolveType(method.getParameter(paramIndex));
  }

  public Type getBaseType(DerivedType dat)
  {
    return resolveType(dat.getBaseType());
  }

  /**
   * Only class types are remapped; primitive and array types are returned as they are.
   */
  private Type resolveType(Type ctype)
  {
    if (ctype instanceof DebugClass)
      return resolveClassType((DebugClass) ctype);
    return ctype;
  }
  
  /**
   * Returns null for ids without a PrimitiveType (for example 0, 7, 8 or 13) and throws for ids
   * outside 0..13.
   */
  public PrimitiveType getBaseType(int type)
  {
    return _baseTypes[type];
  }

  /**
   * Called directly by resolve, or once by loadModules after a deferred load.
   */
  protected void sortClasses()
  {
    // Every element must be a DebugClass, or ClassCompare throws ClassCastException.
    // Arrays.sort on objects is stable, so classes with equal full names keep their previous
    // relative order.
    Object classArray[] = _sortedClasses.toArray();
    Arrays.sort(classArray, new ClassCompare());
    // The sorted array is copied into a new Vector whose capacity equals the class count and which
    // grows by 1000.
    _sortedClasses = new Vector(classArray.length, 1000);
    for (int i =0; i<classArray.length;++i)
    {
      _sortedClasses.addElement(classArray[i]);
    }
  }  

  /**
   * Hook called by resolve with each module's newly claimed classes; it does nothing here.
   */
  protected void resolveSourceLocations(Vector moduleClasses)
  {
  }


    
    // Streams opened for Debug Files.
    // Debug Modules opened.

    /** true if the debugged process is running on the device. */

    /** the name of the simulator session */

    /** cache of debug modules, indexed by module ID **/


    /** fast lookup for classes, indexed by full name **/
    /** class methods sorted by scope, ready for address lookup **/
    /** Debug Modules that have been resolved **/
    /** class arrays indexed by offset **/
    /** classes of each Debug Module **/
    /** Mappings of filenames to class type vectors **/
    /** Mappings between Debug Modules and Debug Jars that contain them **/
    /** extracted JAR Files mapped to the folders that hold them **/
    /** all debug files found by this Debug API in this session **/

    /** the loaded classes, kept sorted. */

    /** true if we should not sort classes... when a large quantity
     * of debuginfo is being loaded, it is better just to load it, and then
     * sort it all at the end.
     */

    /** true if sorting was skipped while _dontSortClasses was set */

    /** DebugJars searched for debug files in RIM mode. */
    
    /** Other DebugJars searched for module jar files. */
    /** Simulator directory in which a debug file was last found. */

    // Names of modules for which debug info was not found.
    // Set when missing debug info should be warned about.
    private Hashtable entryTable = new Hashtable();
    /**
     * Unused by the code in this file.
     */
    private static final int TYPE_2 = 2;
    private static final int TYPE_3 = 3;

    /**
     * Sorts methods on code address
     */

    protected void resolve(Module dm, int module) {
        // skip modules we have already loaded.
        if (_resolvedModules.get(dm) != null) {
            return;
        }

        // resolve claims only classes whose module id is still 0 and stamps them with this handle,
        // so a class already claimed through another module is not added twice. The index array is
        // sized by the largest offset seen: offsets 0, 3 and 7 give an array of 8 with the gaps
        // left null.
        Vector moduleClasses = new Vector();
        int maxOffset = 0;
        int numClasses = 0;
        for (int i = 0; i < dm.getNumTypes(); i++) {
            Type t = dm.getType(i);
            if (t instanceof DebugClass) {
                DebugClass ct = (DebugClass) t;
                if (ct.getModuleId() == 0) {
                    ct.setModuleId(module);
                    moduleClasses.addElement(ct);
                    int offset = ct.getOffset();
                    if (offset > maxOffset) {
                        maxOffset = offset;
                    }
                    numClasses++;
                }
            }
        }
        DebugClass classes[] = new DebugClass[maxOffset + 1];

        for (int i = 0; i < moduleClasses.size(); i++) {
            DebugClass ct = (DebugClass) moduleClasses.elementAt(i);
            // Classes with no fields, statics, methods or interfaces still get their offset slot,
            // but are not registered for name lookup, sorting or source file lists.
            if (ct.getNumFields() != 0 || ct.getNumStatics() != 0 || ct.getNumMethods() != 0 || ct.getNumInterfaces() != 0) {
                _classLookup.put(ct.getFullName(), ct);
                _sortedClasses.addElement(ct);

                final String fileName = ct.getFileName();
                Vector v = (Vector) _fileClasses.get(fileName);
                if (v == null) {
                    v = new Vector();
                    _fileClasses.put(fileName, v);
                }
                v.addElement(ct);
            }
            // Negative offsets are left out of the index array.
            if (ct.getOffset() >= 0) {
                classes[ct.getOffset()] = ct;
            }
        }

        // During loadModules, sorting is deferred to one pass after every module is in.
        if (!_dontSortClasses) {
            sortClasses();
        } else {
            // sorting was disabled, we still need to do it later,
            // mark this point, so caller can decide when to sort.
            _classesNeedSort = true;
        }

        // Recording the module here makes the check at the top return early for any later call
        // with the same Module.
        _resolvedModules.put(dm, dm);
        _indexedClasses.put(dm, classes);
        _moduleClasses.put(dm, moduleClasses);
        // Runs after the module's classes are registered.
        resolveSourceLocations(moduleClasses);
    }

    /**
     * Renames a class to newName. If classes were recorded in classTable under the new full name,
     * they are renamed in turn by appending '$' and their module name, recursively, so a rename
     * that causes a new collision pushes the other class to a further suffix.
     */
    void renameTo(Hashtable classTable, DebugClass ct, String newName) {
        // The rename is logged only when attribute bit 0x2000 is clear and debug logging is on.
        if ((ct.getAttributes() & 0x2000) == 0 && DebugLog.want_debug()) {
            DebugLog.log(Util.subst(Resources.get("ErrorClassRenamed"), ct.getFullName(), newName));
        }

        ct.setName(newName);
        // The key joins package and new name with a dot, matching the full-name keys built by
        // resolveDuplicateClasses.
        Hashtable modulesForClass = (Hashtable) classTable.get(ct.getPackageName() + "." + newName);
        if (modulesForClass == null) {
            return;
        }

        // Go through all the classes whose name collided
        for (Enumeration f = modulesForClass.keys(); f.hasMoreElements();) {
            // Each colliding class is renamed with its own module name, so two modules' copies end
            // up with different suffixes.
            String moduleName = (String) f.nextElement();
            Vector v = (Vector) modulesForClass.get(moduleName);
            for (int i = 0; i < v.size(); i++) {
                ct = (DebugClass) v.elementAt(i);
                renameTo(classTable, ct, ct.getName() + "$" + moduleName);
            }
        }
    }

    /**
     * Builds class name, then module name, then the classes, for every loaded class except those
     * with attribute 0x400 (shown as INTERFACE by attributeText). Every class name found in more
     * than one module then has each copy renamed to Name$module, so full names become distinct
     * before resolve registers them.
     */
    void resolveDuplicateClasses(Module[] debugModules, int[] modules) {
        // Class table
        Hashtable classTable = new Hashtable();

        // Null entries are modules without debug info.
        for (int j = 0; j < debugModules.length; j++) {
            Module dm = debugModules[j];
            if (dm == null) {
                continue;
            }
            for (int i = 0; i < dm.getNumTypes(); i++) {
                Type t = dm.getType(i);
                if (!(t instanceof DebugClass)) {
                    continue;
                }

                // Build a hash table that has classes with collided names, so we can remap names.
                DebugClass ct = (DebugClass) t;
                final int attr = ct.getAttributes();
                if ((attr & 0x400) != 0) {
                    continue;
                }
                final String className = ct.getFullName();
                final String fileName = ct.getFileName();
                String moduleName = dm.getName();

                // Old style: filename.java(modulename)
                if ((attr & 0x2000) != 0 && fileName.endsWith(")")) {
                    // Example: attribute 0x2000 with file name 'Foo.java(mymod)' gives module name
                    // 'mymod'.
                    int paren = fileName.lastIndexOf("(");
                    if (paren != -1) {
                        moduleName = fileName.substring(paren + 1);
                        moduleName = moduleName.substring(0, moduleName.length() - 1);
                    }
                }
                // A .cod suffix is stripped, then everything from the last dash: 'app-1.cod'
                // becomes 'app-1' and then 'app'.
                if (moduleName.endsWith(".cod")) {
                    moduleName = moduleName.substring(0, moduleName.length() - 4);
                }
                int dash = moduleName.lastIndexOf("-");
                if (dash != -1) {
                    moduleName = moduleName.substring(0, dash);
                }

                Hashtable modulesForClass = (Hashtable) classTable.get(className);
                if (modulesForClass == null) {
                    modulesForClass = new Hashtable();
                    classTable.put(className, modulesForClass);
                }
                Vector v = (Vector) modulesForClass.get(moduleName);
                if (v == null) {
                    v = new Vector();
                    modulesForClass.put(moduleName, v);
                }
                v.addElement(ct);
            }
        }

        // Go through our class table.
        for (Enumeration e = classTable.keys(); e.hasMoreElements();) {
            String className = (String) e.nextElement();
            Hashtable modulesForClass = (Hashtable) classTable.get(className);
            // A name seen in only one module is left alone, even when that module holds several
            // classes with it.
            if (modulesForClass.size() <= 1) {
                continue; // no collisions.  Go to next class.
            }

            // Go through all the classes whose name collided
            for (Enumeration f = modulesForClass.keys(); f.hasMoreElements();) {
                String moduleName = (String) f.nextElement();
                Vector v = (Vector) modulesForClass.get(moduleName);

                for (int i = 0; i < v.size(); i++) {
                    DebugClass ct = (DebugClass) v.elementAt(i);
                    renameTo(classTable, ct, ct.getName() + '$' + moduleName);
                }
            }
        }
    }

    /**
     * Builds, once per Module, every method of the module's classes sorted by scope start, for the
     * binary search in getDebugMethod. It reads _moduleClasses, so resolve must have run for the
     * module first.
     */
    protected DebugMethod[] getSortedMethods(Module dm) {
        DebugMethod[] ma = (DebugMethod[]) _sortedMethods.get(dm);
        if (ma != null) {
            return ma;
        }

        // Collect the methods of all classes in the module
        Vector methods = new Vector();
        Vector moduleClasses = (Vector) _moduleClasses.get(dm);
        for (int i = 0; i < moduleClasses.size(); i++) {
            DebugClass ct = (DebugClass) moduleClasses.elementAt(i);
            for (int j = 0; j < ct.getNumMethods(); j++) {
                methods.addElement(ct.getMethod(j));
            }
        }
        ma = new DebugMethod[methods.size()];
        for (int i = 0; i < ma.length; i++) {
            ma[i] = (DebugMethod) methods.elementAt(i);
        }
        Arrays.sort(ma, new MethodCompare());
        _sortedMethods.put(dm, ma);
        return ma;
    }

    // Debug file can be in code path.
    File findDebugFileInCodePath(String moduleName) {
        // Tries <module>.debug in the directory the VM returns for request 110, which is skipped
        // on a device and on VMs before 1.1; a failed request leaves the path empty. When the
        // host's getInRIMMode flag is set, it then tries a Debug folder beside the home path.
        // Returns null when neither exists; the timestamp is not checked here.
        File f = null;

        // no point trying if we don't have the debugger package.
        if (!versionCheck(1, 1)) {
            return null;
        }

        // Try getting debug file from CODE_PATH directory
        String path = "";
        if (!_isDevice) {
            try {
                cmd(110, moduleName); // no point even trying if we are on the device
                path = stringReply();
            } catch (IDEError idee) {
            }
        }
        if (path.length() != 0) {
            f = new File(path + File.separator + moduleName + ".debug");
            if (f.exists()) {
                return f;
            }
        }

        // If still nothing, try the Debug folder beside the home path.
        if (host.getInRIMMode()) {
            f = new File(host.getHomePath()  + File.separator + ".." + File.separator + "Debug" + File.separator + moduleName + ".debug");
            if (f.exists()) {
                return f;
            }
        }

        return null;
    }

    /**
     * Tries to open a Debug File.
     *
     * @param  f  the Debug File
     */
    void tryDebugFile(DebugModuleInfo dmi, File f, int moduleTime, String debugFileName)
        throws Module.Bogus, IDEError {

        // Resets dmi so a failed attempt reports not found. A Module is kept only when its
        // timestamp equals moduleTime; then the stream and Module are registered for fini to
        // close, and the locals are set to null so the finally block leaves them open. On a
        // mismatch or a parse failure both are closed.
        dmi.bin = null;
        dmi.dm = null;
        dmi.timeStamp = 0;
        dmi.found = false;

        // A null file counts as not found.
        if (f == null) {
            return;
        }

        InputStream bin = null;
        Module dm = null;
        try {
            try {
                if (f.exists()) {
                    // Without a build bundle the file goes through CachedInputStream, which keeps
                    // its bytes in memory across lookups; with one, a plain buffered stream is
                    // used.
                    if (!haveBuildBundle()) {
                        bin = CachedInputStream.get(f);
                    } else {
                        bin = new BufferedInputStream(new FileInputStream(f));
                    }
                    dm = new Module(new DataInputStream(bin), debugFileName, Win32Util.getLocker(), false);
                    dmi.timeStamp = dm.getTimeStamp();
                    // On a mismatch dmi.timeStamp keeps the file's stamp, which loadDebugModule
                    // passes to errorBadDebugInfo.
                    if (dmi.timeStamp == moduleTime) {
                        _openDebugModules.addElement(dm);
                        _streams.add(bin);
                        dmi.dm = dm;
                        dmi.bin = bin;
                        dmi.found = true;
                        _allDebugFiles.addElement(Util.getCanonicalFile(f));
                        bin = null;
                        dm = null;
                        if (DebugLog.want_debug()) {
                            DebugLog.log("Found: " + f.getPath());
                        }
                    }
                }
            } catch (Module.Bogus b) {
                // Bogus is rethrown for loadDebugModule to handle; any other failure prints a
                // corrupt-file message and counts as not found.
                throw b;
            } catch (Throwable t) {
                if (f != null) {
                    host.printDebugMessage(Util.subst(Resources.get("ErrorCorruptDebugFile"), f.getPath()) + "\n");
                }
            }
        } finally {
            if (dm != null) {
                dm.close();
            }
            try {
                if (bin != null) {
                    bin.close();
                }
            } catch (IOException ioe) {
            }
        }
    }

    /**
     * Case-insensitive prefix match against the MissingDebugInfoAllowed list; an entry 'app'
     * matches 'App_ui.debug'.
     */
    boolean allowMissingDebugInfo(String name) {
        Vector v = host.getProperties().getStringVectorProperty("MissingDebugInfoAllowed");
        for (int i = 0; i < v.size(); i++) {
            if (name.toLowerCase().startsWith(v.elementAt(i).toString().toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows an error once per session when the missing module is one of the two core modules named
     * in the test. It then records the name for loadModules' missing-info list. warn is false on
     * the Bogus path, so only modules that were missing outright set debugStarted.
     */
    void checkIfCriticalDebugInfo(String name, boolean warn) throws IDEError {
        if ((name.equals("net_rim_cldc") || name.equals("net_rim_os")) && !criticalInfoReported) {
            if (host.getInRIMMode()) {
                host.error("ErrorCriticalDebugInfoNotFoundRIMMode", name);
            } else {
                host.error("ErrorCriticalDebugInfoNotFound", name);
            }
            criticalInfoReported = true;
        }

        // Remember the module name
        if (!breakpointAddresses.contains(name)) {
            // Kept in insertion order without duplicates, because loadModules reports the entries
            // from reportedModuleCount onward.
            breakpointAddresses.addElement(name);
        }

        if (warn) {
            debugStarted = true;
        }
    }

    /**
     * Collects the distinct values of every property whose name starts with SimulatorDirectory,
     * with backslashes turned into the platform separator, in the order the property names
     * enumerate.
     */
    static Vector getSimPackages(DebugAPIHost ide) {
        Vector v = new Vector();
        IDEProperties properties = ide.getProperties();
        for (Enumeration e = properties.propertyNames(); e.hasMoreElements();) {
            String name = e.nextElement().toString();
            if (!name.startsWith("SimulatorDirectory")) {
                continue;
            }
            String simulatorDirectory = properties.getStringProperty(name);
            simulatorDirectory = simulatorDirectory.replace('\\', File.separatorChar);
            if (!v.contains(simulatorDirectory)) {
                v.addElement(simulatorDirectory);
            }
        }
        return v;
    }


    /*
    * Ensures that the Module is loaded and ready for use.
    *
    * @param      module  the index of the module to load
    * @return             the Module or null on error
    */
    Module loadDebugModule(int module) throws IDEError {
        // Returns the cached Module for a handle, or searches for <name>.debug with a matching
        // timestamp. The search order is: debug jars (when the host's getInRIMMode flag is set),
        // simulator directories, host search paths, the device cache, the code path, the pathdebug
        // property list, then prompts to the user. Handle 0 is rejected. Misses are not cached, so
        // a later call searches again.
        if (module == 0) {
            host.logError(new Exception("module==0"));
            return null;
        }

        // Grows the table with 10 spare slots: handle 25 on an empty table gives size 35, with the
        // new slots null.
        if (module >= _modules.size()) {
            _modules.setSize(module + 10);
        }
        Module dm = (Module) _modules.elementAt(module);
        final String dmName = dm == null ? "*none*" : dm.toString();
        if (dm != null) {
            return dm;
        }

        final String moduleName = getModuleName(module);

        try {
            if (DebugLog.want_debug()) {
                DebugLog.log("Debug Lookup: " + moduleName);
            }
            // The file name is the decoded module name from getModules plus .debug.
            final String debugFileName = moduleName + ".debug";
            File f = null;
            final int moduleTime = getModuleTime(module);
            // Recorded even if the lookup fails, so the missing-info messages can show the
            // expected timestamp.
            moduleTimeStamps.put(moduleName, new Integer(moduleTime));
            
            final DebugModuleInfo dmi = new DebugModuleInfo();

            if (host.getInRIMMode()) {
                // Check all the debug jars
                for (int i = 0; i < debugJars.size(); ++i) {
                    // Jars are tried in list order; setJarFiles put search-first jars at the
                    // front.
                    final DebugJar adj = (DebugJar) debugJars.elementAt(i);

                    // Extract the file to the temp dir
                    final File cachedDebug = Util.makeTempFile(host.getTempPath(), adj.getRoot() + File.separator + adj.getFileName(), debugFileName);
                    // The .debug entry is extracted into a temp path built from the jar root and
                    // name only when it is not there yet, so later sessions reuse the copy.
                    try {
                        if (!cachedDebug.exists()) {
                            BigJarEntry je = adj.find(debugFileName);
                            if (je != null) {
                                Util.copyFile(adj.getInputStream(je), cachedDebug);
                            }
                        }
                        tryDebugFile(dmi, cachedDebug, moduleTime, debugFileName);

                        if (dmi.found) {
                            // When the host wants module jars, the jar entry is looked for in the
                            // same DebugJar first, then in each Jars-type DebugJar, taking the
                            // first hit. It is extracted to temp once, and its canonical path and
                            // folder go into _jarsAndSource.
                            if (host.needsDebugJarFiles()) {
                                // Try to find the module's jar through the debug jars
                                final String jarFileName = moduleName + ".jar";
                                BigJarEntry je = adj.find(jarFileName);     // First check current DebugJar
                                DebugJar jarJar = adj;
                                if (je == null) {                           // Now check the other DebugJars
                                    for (int j = 0; j < breakpointList.size(); ++j) {
                                        jarJar = (DebugJar) breakpointList.elementAt(j);
                                        je = jarJar.find(jarFileName);
                                        if (je != null) {                   // Exit when we first find a matching DebugJar
                                            break;
                                        }
                                    }
                                }
                                if (je != null) {                           // Extract the jar to the temp dir unless already there
                                    final File cachedJar = Util.makeTempFile(host.getTempPath(), adj.getFileName(), jarFileName);
                                    if (!cachedJar.exists()) {
                                        Util.copyFile(jarJar.getInputStream(je), cachedJar);
                                    }
                                    _jarsAndSource.put(Util.getCanonicalFile(cachedJar), cachedJar.getParentFile());    // Remember for folder lookups
                                }
                            }
                            // Remember that this Debug Module can be found in this DebugJar
                            _debugJarAssociations.put(dmi.dm, adj.getFileName());
                            // The first jar with a matching debug file ends the jar search.
                            break;
                        }
                    } catch (Module.Bogus b) {
                        throw b;
                    } catch (IOException ioe) {
                        // An IO error on one jar is logged and the next jar is tried.
                        host.logError(ioe, cachedDebug.getPath());
                    }
                }
            }

            if (!dmi.found) {
                final Vector simPackages = getSimPackages(host);
                // The directory that held the previous hit is tried first; it may be tried again
                // later at its own place in the list.
                if (lastSessionName != null) {
                    simPackages.insertElementAt(lastSessionName, 0);
                }
                for (int i = 0; i < simPackages.size(); ++i) {
                    f = new File(simPackages.elementAt(i + 0) + File.separator + "Debug" + File.separator + debugFileName);
                    tryDebugFile(dmi, f, moduleTime, debugFileName);
                    if (dmi.found) {
                        // Remembers the winning directory for the next lookup.
                        lastSessionName = simPackages.elementAt(i + 0).toString();
                        break;
                    }
                }
            }
            
            // 2.) Search in the directories offered by the host
            if (!dmi.found) {
                // host.findDebugFile is asked for candidates by increasing index until it returns
                // null.
                int tryNum = 0;
                for (;;) {
                    f = host.findDebugFile(debugFileName, tryNum);
                    if (f == null) {
                        break;
                    }
                    tryDebugFile(dmi, f, moduleTime, debugFileName);
                    if (dmi.found) {
                        break;
                    }
                    ++tryNum;
                }
            }

            // 3.) Device development, try the device cache directory.
            if (_isDevice && !dmi.found) {
                // Only on a device: the host's device directory.
                f = new File(host.getDeviceDirectory() + System.getProperty("file.separator") + debugFileName);
                tryDebugFile(dmi, f, moduleTime, debugFileName);
            }

            // 4.) Try code path and with the exe / project we are debugging.
            if (!dmi.found) {
                // A null result makes tryDebugFile report not found.
                f = findDebugFileInCodePath(moduleName);
                tryDebugFile(dmi, f, moduleTime, debugFileName);
            }

            // 5.) Search the directories listed in the "pathdebug" property for the simulator directory
            if (!dmi.found) {
                // The property key is 'pathdebug' followed by the current SimulatorDirectory value
                // with backslashes normalized; its value is a list of directories.
                String searchPath =
                    "pathdebug" + host.getProperties().getStringProperty("SimulatorDirectory");
                searchPath = searchPath.replace('\\', File.separatorChar);
                Vector v = host.getProperties().getStringVectorProperty(searchPath);

                for (int i = 0; i < v.size(); i++) {
                    f = new File(v.elementAt(i) + File.separator + debugFileName);
                    tryDebugFile(dmi, f, moduleTime, debugFileName);
                    if (dmi.found) {
                        break;
                    }
                }
            }

            // 6.) Last option, ask the user.
            if (!dmi.found) {
                // Names allowed to lack debug info return null at once, without a prompt and
                // without being recorded as missing. Otherwise the user is asked until a matching
                // file is chosen or the prompt is cancelled; each wrong file is reported with both
                // timestamps.
                for (;;) {
                    if (allowMissingDebugInfo(debugFileName)) {
                        return null;
                    }

                    f = host.promptForDebugFile(debugFileName);
                    if (f == null) {
                        break;
                    }

                    tryDebugFile(dmi, f, moduleTime, debugFileName);
                    if (dmi.found) {
                        break;
                    }

                    host.errorBadDebugInfo(f.getPath(), dmi.timeStamp, getModuleName(module), moduleTime);
                }
            }

            if (!dmi.found) {
                // Recorded as missing with warn set, so the summary dialog may follow.
                checkIfCriticalDebugInfo(moduleName, true);
                return null;
            }

            // everything is ok with the timestamp, set the element in the vector.
            _modules.setElementAt(dmi.dm, module);
            // Only a timestamp-matched Module is stored, so a cached entry is always the right
            // version.
            return dmi.dm;
        } catch (Module.Bogus b) {
            // A Bogus file is recorded as missing without setting debugStarted.
            checkIfCriticalDebugInfo(moduleName, false);
            return null;
        }
    }

    /**
     * Returns the name of the simulator session, queried once and then cached.
     */
    public String getSimulatorSessionName() throws IDEError {
        // Asked once with request 111 and cached; VMs before 1.1 get an empty name, which is
        // cached the same way.
        if (_simulatorSessionName == null) {
            if (versionCheck(1, 1)) {
                cmd(111);
                _simulatorSessionName = stringReply();
            } else {
                _simulatorSessionName = "";
            }
        }
        return _simulatorSessionName;
    }

    /**
     * Cache lookup only. Unlike loadDebugModule it never searches, so modules not yet loaded and
     * handles past the table give null; handle 0 is also logged as an error.
     */
    public Module getDebugModule(int module) throws IDEError {
        if (module == 0) {
            host.logError(new Exception("module==0"));
            return null;
        }
        if (module >= 0 && module < _modules.size()) {
            return (Module) _modules.elementAt(module);
        }
        return null;
    }

    public DebugMethod getDebugMethod(DebugAddress where) {
        if (where == null) {
            return null;
        }
        // Finds the method whose scope holds the address, using the module's methods sorted by
        // scope start.
        final int ip = where.getIP();

        // get the module, get the debug method.
        Module dm;
        try {
            dm = getDebugModule(where.getModule());
        } catch (IDEError e) {
            return null;
        }
        if (dm == null) {
            return null;
        }
        DebugMethod[] ma = getSortedMethods(dm);
        // The key is a range starting at ip, compared by start. An exact hit means a method starts
        // at ip. Otherwise binarySearch returns -(p+1) for insertion point p, and -index-2 gives
        // p-1, the last method starting before ip. Example: starts 10, 40, 90 and ip 55 give -3,
        // then index 1, the method at 40, kept only if its scope covers 55.
        int index = Arrays.binarySearch(ma,
            new AddressRange(ip, ip + 1), new MethodCompare());
        if (index >= 0) {
            return ma[index];
        }
        index = -index - 2;
        // An ip before the first method's start has no candidate.
        if (index < 0) {
            return null;
        }
        DebugMethod method = ma[index];
        AddressRange scope = method.getScope();
        if (!scope.inScope(ip)) {
            return null;
        }
        return method;
    }

    /**
     * Returns the live vector, not a copy.
     */
    Vector getClasses() {
        return _sortedClasses;
    }

    /**
     * Deduplicates through a Hashtable keyed by the resolved instance, so each class appears once
     * but the result is in table order, not sorted.
     */
    DebugClass[] getResolvedClasses() {
        Hashtable ht = new Hashtable();

        for (int i = 0; i < _sortedClasses.size(); i++) {
            Type type = (Type) _sortedClasses.elementAt(i);
            if (type instanceof DebugClass) {
                DebugClass ct = resolveClassType((DebugClass) type);
                ht.put(ct, ct);
            }
        }
        DebugClass[] rc = new DebugClass[ht.size()];
        Enumeration e = ht.keys();
        for (int i = 0; i < rc.length; i++) {
            rc[i] = (DebugClass) e.nextElement();
        }
        return rc;
    }

    /**
     * Walks resolved superclasses until java.lang.Throwable (true), java.lang.Object (false), or a
     * missing super (false).
     */
    boolean isThrowable(DebugClass cls) {
        if (cls == null) {
            return false;
        }
        if (cls.getFullName().equals("java.lang.Throwable")) {
            return true;
        } else if (cls.getFullName().equals("java.lang.Object")) {
            return false;
        }
        return isThrowable(getSuperClass(cls));
    }

    /**
     * Appends full names in sorted order; with justThrowable, only classes that isThrowable
     * accepts.
     */
    public void getClassNames(boolean justThrowable, Vector v) {
        for (int i = 0; i < _sortedClasses.size(); ++i) {
            DebugClass cls = (DebugClass) _sortedClasses.elementAt(i);
            if (!justThrowable || isThrowable(cls)) {
                v.addElement(((DebugClass) _sortedClasses.elementAt(i)).getFullName());
            }
        }
    }


//----------------------------------------------------------------------------
//  API which encapsulates interaction with VM.
//----------------------------------------------------------------------------
	private static final int DEBUG_STATE_SECOND = 2;
	//----------------------------------------------------------------------------
	public static class InterlacedSyncInfo	{
		/**
		 * Filled by getInterlacedSyncInfo: o1 and o2 are the first two ints of the reply, and a1
		 * to a4 pair the four ips with the four modules that follow them.
		 */
		public int o1;
		public int o2;
		public DebugAddress a1;
		public DebugAddress a2;
		public DebugAddress a3;
		public DebugAddress a4;
	};
	

	/**
	 * Mutable int box that lets calcLineCounts keep a per-file maximum in a Hashtable without
	 * replacing entries.
	 */
	static class MyInteger {
		public int i;
	}

	//----------------------------------------------------------------------------

	//----------------------------------------------------------------------------
	//----------------------------------------------------------------------------







	//---------------------------------------------------------------------------
	//---------------------------------------------------------------------------
	public int getLine( DebugMethod method, int ip )	{

		// Finds the line entry with the largest offset not above ip by binary search on offsets.
		// An ip before the first entry uses the first entry, and a method with no lines gives -1.
		// Example: entries at offsets 0, 6 and 14 with ip 9 give insertion point 2, index 1, the
		// line at offset 6.
		Object[] la = method.getLines();
		if( la.length == 0 ) return -1;

		int index = Arrays.binarySearch( la, new LineNumber( ip, 0 ), new LineCompare() );
		LineNumber dl;
		if( index >= 0 ) {
			dl = method.getLine( index );
		}
		else {
			index = -index -2;
			if( index < 0 ) index = 0;
			dl = method.getLine( index );
		}
		return dl.getLine();
	}
	//---------------------------------------------------------------------------
	public DebugClass findClass( String name )	{

		// Exact full-name lookup; it also finds placeholders registered by
		// DebugUnknownType.fillInType.
		return (DebugClass)_classLookup.get( name );
	}
	//----------------------------------------------------------------------------
	DebugVariable getThis()	{

		// Searches the locals visible at the selected frame's location for one named 'this'; null
		// when none is named that.
		Vector v = getLocalInfo( getWhereMethod(), getWhere().getIP() );
		for( int i = 0; i < v.size(); i++ )	{
			DebugVariable l = (DebugVariable)v.elementAt( i );
			if( l.getName().equals( "this" ) )
				return l;		}
		return null;
	}
	//----------------------------------------------------------------------------
	Vector getLocalInfo( DebugMethod m, int ip )	{

		// Cached for one (method, ip) pair at a time.
		if( _cache.localInfo != null )		{
			if( _cache.localInfoMethod == m )
				if( _cache.localInfoIP == ip )
					return _cache.localInfo;		}

		Vector v = new Vector();

		// Empty results for a null method or a frame without locals are returned without being
		// cached.
		if( m == null ) return v;

		try {
			if( getNumLocals() == 0 ) return v;
		}
		catch (IDEError e) {
			host.logError( e );
			return v;
		}

		// Parameters come first, then every local whose scope includes ip, both ends inclusive.
		for( int i = 0; i < m.getNumParameters(); i++ )
			v.addElement( m.getParameterField( i ) );
		for( int i = 0; i < m.getNumLocals(); i++ )		{
			DebugVariable l = m.getLocal( i );

			if( ip >= l.getScope().getStart() && ip <= l.getScope().getEnd() ) v.addElement( l );		}
		_cache.localInfo = v;
		_cache.localInfoIP = ip;
		_cache.localInfoMethod = m;

		return v;
	}
	//----------------------------------------------------------------------------
	DebugValue localValue( DebugVariable l ) throws IDEError {

		// The key puts the frame in the high 32 bits and the variable's identity hash in the low
		// bits, so the same variable is cached separately for each frame.
		Long key =  new Long( (((long)_frame) << 32) + System.identityHashCode( l ) );
		DebugValue v = (DebugValue)_cache.localValues.get( key );
		if( v == null ) {
			Type t = getType( l );
			int i = l.getLocalNum();
			// Long and double (ids 6 and 12) span two local slots and are read with getLongLocal.
			switch( t.getId() ) {
			case 6:
			case 12:
				v = new DebugValue( host, t, getLongLocal( i ) );
				break;
			default:
				v = new DebugValue( host, t, getLocal( i ) );
			}
			_cache.localValues.put( key, v );
		}
		return v;
	}
	//----------------------------------------------------------------------------
	DebugValue staticValue( DebugField f ) throws IDEError {

		// Constant statics (DebugStaticField) come from debug info without asking the VM. Other
		// statics are read from the VM by module id and static offset, with long and double
		// fetched as one long.
		Type t = getType( f );
		int i = f.getOffset();
		int module = getClassType( f ).getModuleId();
		DebugValue v;
		if( f instanceof DebugStaticField ) {
			DebugStaticField fc = (DebugStaticField)f;
			switch( t.getId() ) {
			case 7:
				{
					// string constants are handed over as a new string id
					int stringId = 0;
					// A String constant is created on the target with newString so the value is a
					// real reference; a null string gives reference 0.
					if( ((DebugClass)t).getFullName().equals( "java.lang.String" ) ) {
						String s = fc.getString();
						if( s != null ) {
							stringId = newString( s );
						}
					}
					v = new DebugValue( host, t, stringId );
				}
				break;
			default:
				v = new DebugValue( host, t, fc.getValue() );
			}
		}
		else {
			switch( t.getId() ) {
			case 6:
			case 12:
				v = new DebugValue( host, t, getLongStatic( module, i ) );
				break;
			default:
				v = new DebugValue( host, t, getStatic( module, i ) );
			}
		}
		return v;
	}
	//----------------------------------------------------------------------------
	DebugValue[] allStaticValues( DebugField f ) throws IDEError {

		// Requests an array of values for the static slot: 171 for long and double, 170 for
		// everything else. Both replies may use the overflow escape (maxMeansOverflow).
		Type t = getType( f );

		int module = getClassType( f ).getModuleId();

		int staticIndex = f.getOffset();

		DebugValue[] values;
		switch( t.getId() ) {
		case 6:
		case 12:
			cmd( 171, module, staticIndex );

			long[] statics = longArrayReply( true );
			values = new DebugValue[statics.length];

			for( int i = 0; i < statics.length; i++ ) {
				values[i] = new DebugValue( host, t, statics[i] );
			}
			break;
		default:
			cmd( 170, module, staticIndex );

			int[] ints = intArrayReply( true );
			values = new DebugValue[ints.length];

			for( int i = 0; i < ints.length; i++ ) {
				values[i] = new DebugValue( host, t, ints[i] );
			}
		}
		return values;
	}
	//----------------------------------------------------------------------------
	protected void LongRunTimerFired() {

		// Runs on the Swing thread under the timer lock, so it cannot interleave with setNotifier
		// or the end of a stop in NotifyThread.
		synchronized( _longRunTimerSync ) {
			if( _notifier != null ) {
				_notifier.programRanForAWhile();
			}
		}
	}

	/**
	 * loadModules clears this flag before loading and reports it to the host afterwards.
	 */
	public void setBreakLost() {

		_breakLost = true;
	}

	public boolean getBreakLost() {

		return _breakLost;
	}

	public void setBreakMoved() {

		_breakMoved = true;
	}

	/**
	 * index counts only DebugStaticField entries among the statics. Example: statics [plain,
	 * constA, plain, constB] with index 1 give constB.
	 */
	protected DebugStaticField getConstantField( DebugClass ct, int index ) {

		int numFields = 0;
		for( int i = 0; i < ct.getNumStatics(); ++i ) {
			DebugField f = ct.getStatic( i );
			if( f instanceof DebugStaticField ) {
				if( numFields == index ) {
					return (DebugStaticField)f;
				}
				++numFields;
			}
		}

		return null;
	}

	/**
	 * Called by NotifyThread for events 151 to 156. It reads the module, class index, a resource
	 * index and one more int, which is discarded. It answers with 106 (a string) or 107 (two
	 * ints), depending on _status. When nothing matches in 151 or 152, no answer is sent.
	 * IDEErrors are swallowed so NotifyThread resumes either way.
	 */
	protected void doReflection() {
		// answers a reflection request of the VM; _status tells what is asked for
		try {
			cmd( 105 );
			// get module
			int module = intReply();
			// get class index
			int clsIndex = getInt();
			// get resource index
			int index = getInt();
			getInt();
			DebugClass ct = null;
			// Without debug info for the class, name questions get a fixed placeholder string, and
			// count, value and type questions get zeros; 156 gets 14, the id also sent for string
			// constants.
			if( ( ct = getClassType( module, clsIndex ) ) == null ) {
				switch( _status ) {
				case 151:
				case 152:
				case 155:
					cmd( 106, "No_debug_info_available__Possible_cause__duplicate_class_definitions" );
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
					return;
				}
			}
			switch( _status ) {
			case 151:
				{
					// A set high bit selects a static slot: 0x80000003 asks for the non-constant
					// static with offset 3. Otherwise the index is an instance field offset,
					// matched against fieldOffset, which includes superclass sizes.
					if( ( index & 0x80000000 ) != 0 ) {
						index &= 0x7fffffff;
						for( int i = 0; i < ct.getNumStatics(); ++i ) {
							DebugField f = ct.getStatic( i );
							if( !( f instanceof DebugStaticField )
									&& f.getOffset() == index ) {
								cmd( 106, f.getName() );
								noReply();
								break;
							}
						}
					}
					else {
						for( int i = 0; i < ct.getNumFields(); ++i ) {
							DebugField f = ct.getField( i );
							if( fieldOffset( f ) == index ) {
								cmd( 106, f.getName() );
								noReply();
								break;
							}
						}
					}
				}
				break;
			case 152:
				{
					// Methods are matched by their offset in debug info.
					for( int i = 0; i < ct.getNumMethods(); ++i ) {
						DebugMethod f = ct.getMethod( i );
						if( f.getOffset() == index ) {
							cmd( 106, f.getName() );
							noReply();
							break;
						}
					}
				}
				break;
			case 153:
				{
					// Answers with the number of constant statics.
					int numFields = 0;
					for( int i = 0; i < ct.getNumStatics(); ++i ) {
						DebugField f = ct.getStatic( i );
						if( f instanceof DebugStaticField ) {
							++numFields;
						}
					}
					cmd( 107, numFields, 0 );
					noReply();
				}
				break;
			case 154:
				{
					// getConstantField counts only constant statics, so index is a constant
					// number, not a static slot.
					DebugStaticField f = getConstantField( ct, index );
					String s = f.getString();
					if( s != null ) {
						// String constants are answered with the ref of a new string on the
						// target; other constants with the low word, then the high word, so
						// 0x100000002 is sent as 2 and 1.
						cmd( 107, newString( s ), 0 );
					}
					else {
						// send long value
						cmd( 107, (int)f.getValue(), (int)( f.getValue() >> 32 ) );
					}
					noReply();
				}
				break;
			case 155:
				{
					DebugStaticField f = getConstantField( ct, index );
					cmd( 106, f.getName() );
					noReply();
				}
				break;
			case 156:
				{
					// Answers with the constant's type id, or 14 for string constants.
					DebugStaticField f = getConstantField( ct, index );
					if( f.getString() != null ) {
						cmd( 107, 14, 0 );
					}
					else {
						cmd( 107, f.getType().getId(), 0 );
					}
					noReply();
				}
				break;
			}
		}
		catch( IDEError idee ) {
		}
	}
	//----------------------------------------------------------------------------
	protected void plantSourceBreaks() {
		// Hook for subclasses, called at the end of loadModules after classes are sorted.
		;
	}
	//----------------------------------------------------------------------------
	void loadAllModulesWithProgress() throws IDEError {

		// Loads debug info for every VM module. Handles without info go into _unknownModules so
		// placeholder classes can be named. Duplicate class names are then renamed across all
		// loaded modules, and finally each module is resolved. Renaming must come before resolve,
		// because resolve keys _classLookup and _fileClasses by full name.
		int[] modules = getModules();

		Module[] debugModules = new Module[modules.length];

		for( int i = 0; i < modules.length; i++ ) {
			int module = modules[i];
			debugModules[i] = loadDebugModule( module );
			if( debugModules[i] == null ) {
				_unknownModules.put( new Integer( module ), this.getModuleName( module ) );
			}
		}
		resolveDuplicateClasses( debugModules, modules );
		for( int i = 0; i < modules.length; i++ ) {
			if( debugModules[i] != null ) {
				resolve( debugModules[i], modules[i] );
			}
		}
	}

	/**
	 * Prints every looked-up module name with its hex timestamp, in Hashtable order.
	 */
	void printAllModuleTimes() {

		Enumeration e = moduleTimeStamps.keys();

		while( e.hasMoreElements() ) {
			String name = e.nextElement().toString();
			Integer time = (Integer)moduleTimeStamps.get( name );
			host.printDebugMessage(
				Util.subst( "%1:%2", name, Integer.toHexString( time.intValue() ) ) + "\n" );
		}
	}

	/**
	 * Loads all modules with class sorting deferred, reports newly missing modules, then sorts
	 * once and lets subclasses plant source breakpoints. The missing-info dialog appears only when
	 * no critical error was shown, some module was missing outright, and the host is not ignoring
	 * debug info events.
	 */
	public void loadModules() throws IDEError {

		_breakLost = false;
		_breakMoved = false;
		_dontSortClasses = true;
		_classesNeedSort = false;

		loadAllModulesWithProgress();

		// reportedModuleCount makes each missing module reported once across calls.
		if( breakpointAddresses.size() > reportedModuleCount ) {
			for( int i = reportedModuleCount; i < breakpointAddresses.size(); ++i ) {
				String name = breakpointAddresses.elementAt( i ).toString();
				Integer time = (Integer)moduleTimeStamps.get( name );
				if( time == null ) time = new Integer( 0 );
				host.printDebugMessage( Util.subst(
						Resources.get( "ErrorDebugInfoMissing" ), name,
							Integer.toHexString( time.intValue() ) ) + "\n" );
			}
			if( criticalInfoReported == false && debugStarted && host.getIgnoreAllDebugInfoEvents() == false ) {
				if( host.getInRIMMode() == true ) {
					host.errorDontTell( "DebugDontTellAboutMissingDebugInfo",
						"ErrorSomeDebugInfoMissingRIMMode" );
				}
				else {
					host.errorDontTell( "DebugDontTellAboutMissingDebugInfo",
						"ErrorSomeDebugInfoMissing" );
				}
			}
			reportedModuleCount = breakpointAddresses.size();
		}

		_dontSortClasses = false;
		if( _classesNeedSort ) sortClasses();
		plantSourceBreaks();

		// A lost break takes priority over a moved one; only one is reported.
		if( _breakLost ) {
			host.breakLost();
		}
		else if( _breakMoved ) {
			host.breakMoved();
		}
	}

	/**
	 * Estimates lines per source file as the highest line number recorded by any method of that
	 * file's classes in loaded modules; files with no lines are dropped. Entries read
	 * 'count,file', and a final entry holds the sum: files at 120 and 80 give '200,total'. Errors
	 * print a trace and return what was added so far.
	 */
	public Vector calcLineCounts() {

		Vector totals = new Vector();
		try {
			Hashtable fileCounts = new Hashtable();

			int[] modules = getModules();

			for( int i = modules.length - 1; i >= 0; --i ) {
				Module dm = getDebugModule( modules[i] );
				if( dm != null ) {
					for( int j = dm.getNumTypes() - 1; j >= 0; --j ) {
						Type type = dm.getType( j );
						if( type != null && type instanceof DebugClass ) {
							DebugClass cls = (DebugClass)type;
							String fileName = cls.getFileName();
							MyInteger mi = (MyInteger)fileCounts.get( fileName );
							if( mi == null ) {
								mi = new MyInteger();
								fileCounts.put( fileName, mi );
							}
							for( int k = cls.getNumMethods() - 1; k >= 0; --k ) {
								DebugMethod method = cls.getMethod( k );
								if( method != null ) {
									for( int l = method.getNumLines() - 1; l >= 0; --l ) {
										LineNumber line = method.getLine( l );
										if( line != null ) {
											int lineNum = line.getLine();
											if( lineNum > mi.i ) {
												mi.i = lineNum;
											}
										}
									}
								}
							}
						}
					}
				}
			}

			// copy totals to output vector in form: "lineCount,fileName"

			Enumeration e = fileCounts.keys();
			int total = 0;
			while( e.hasMoreElements() ) {
				String fileName = e.nextElement().toString();
				MyInteger mi = (MyInteger)fileCounts.get( fileName );
				// Files whose classes record no lines are left out of both the list and the total.
				if( mi.i == 0 ) continue;
				total += mi.i;
				totals.addElement( mi.i + "," + fileName );
			}
			totals.addElement( total + "," + "total" );
		}
		catch( Throwable th ) {
			th.printStackTrace();
		}
		return totals;
	}

	public int getFrame() {

		return _frame;
	}

	/**
	 * Runs a single bytecode step and blocks until StepOneNotifier.programStopped notifies. The
	 * lock is taken before the step is started, so the notify cannot come before wait releases it.
	 * Interrupts are swallowed.
	 */
	void stepOneInstruction() throws IDEError {

		DebugNotifier stepOneNotifier = new StepOneNotifier();
		synchronized( stepOneNotifier ) {
			stepIntoByteCode( stepOneNotifier );
			try {
				stepOneNotifier.wait();
			}
			catch( InterruptedException ie ) {
			}
		}
	}

	/**
	 * Moves the top frame's ip. When the current opcode is one currOpcodeIsEnter lists, one
	 * instruction is stepped first. programStopPending then makes the next run command report a
	 * stop at once instead of running.
	 */
	public void setWhereAndSkipNextRun( DebugAddress where ) throws IDEError {

		mustBePaused();
		setFrame( 0 );
		if( currOpcodeIsEnter() ) {
			stepOneInstruction();
		}
		setWhere( where );
		programStopPending = true;
	}

	/**
	 * The new address must lie in the method of the selected frame, else ErrorCantSwitchMethods is
	 * thrown. Request 45 sets the ip; then frame 0 is selected and all caches are reloaded.
	 */
	synchronized void setWhere( DebugAddress where ) throws IDEError {

		modificationAllowed();
		DebugMethod method = getDebugMethod( where );
		if( method != getWhereMethod() ) {
			Util.throwError( "ErrorCantSwitchMethods" );
		}
		cmd( 45, where.getIP() );
		noReply();
		_frame = 0;
		loadCache();
	}

	/**
	 * A 0 in frameModule means not yet fetched; getNumFrames makes sure the frame arrays exist
	 * first.
	 */
	protected synchronized int getFrameModule() throws IDEError {

		getNumFrames();
		if( _cache.frameModule[_frame] == 0 ) {
			cmd( 15, _frame );
			_cache.frameModule[_frame] = intReply();
		}
		return _cache.frameModule[_frame];
	}

	/**
	 * Same lazy scheme as getFrameModule, with request 16.
	 */
	protected synchronized int getFrameIP() throws IDEError {

		getNumFrames();
		if( _cache.frameIP[_frame] == 0 ) {
			cmd( 16, _frame );
			_cache.frameIP[_frame] = intReply();
		}
		return _cache.frameIP[_frame];
	}

	/**
	 * -1 means not yet fetched.
	 */
	protected synchronized int getCurrentThread() throws IDEError {

		if( _cache.currentThread == -1 ) {
			cmd( 10 );
			_cache.currentThread = intReply();
		}
		return _cache.currentThread;
	}

	/**
	 * Reply order: two ints, four ips, then four modules.
	 */
	public synchronized InterlacedSyncInfo getInterlacedSyncInfo() throws IDEError {

		cmd( 81 );
		InterlacedSyncInfo info = new InterlacedSyncInfo();
		info.o1 = intReply();
		info.o2 = getInt();
		int ip1 = getInt();
		int ip2 = getInt();
		int ip3 = getInt();
		int ip4 = getInt();
		int mod1 = getInt();
		int mod2 = getInt();
		int mod3 = getInt();
		int mod4 = getInt();
		info.a1 = new DebugAddress( mod1, ip1 );
		info.a2 = new DebugAddress( mod2, ip2 );
		info.a3 = new DebugAddress( mod3, ip3 );
		info.a4 = new DebugAddress( mod4, ip4 );
		return info;
	}

	/**
	 * Frame 0 is the top, so 'down' moves towards it and 'up' towards the callers.
	 */
	public synchronized boolean canDown() {

		return _frame > 0;
	}

	public synchronized boolean canUp() {

		try {
			return _frame + 1 < getNumFrames();
		}
		catch( IDEError e ) {
			return false;
		}
	}

	/**
	 * Returns -1 below 0, 1 past the last frame and 0 on success. On success _where and _display
	 * both move to the frame, and the opcode there is cached in _opcode.
	 */
	public synchronized int setFrame( int frame ) throws IDEError {

		if( frame < 0 ) return -1;
		if( frame >= getNumFrames() ) return 1;
		_frame = frame;

		int module = getFrameModule();
		int ip = getFrameIP();
		int thread = getCurrentThread();
		_display = _where = new LocationInfo( thread, new DebugAddress( module, ip ) );
		_opcode = getOpcode( module, ip );
		return 0;
	}

	/**
	 * Reads patch records from the reply: each nonzero byte is followed by an int offset into hunk
	 * and overwrites that byte, until a zero byte ends the list. The patched first byte is cached
	 * as the opcode for (module, ip). An empty hunk returns 0 and reads no records.
	 */
	int readOpcode( int module, int ip, byte[] hunk ) throws IDEError {

		if( hunk.length == 0 ) return 0;
		Long key = new Long( (((long)module) << 32) + ip );
		while( true ) {
			byte op = (byte)getByte();
			if( op == 0 ) {
				Integer opcode = new Integer( hunk[0] & 0xFF );
				_cache.opcodes.put( key, opcode );
				return opcode.intValue();
			}
			hunk[ getInt() ] = op;
		}
	}

	/**
	 * Asks for one code byte with request 37 when the opcode is not cached.
	 */
	int getOpcode( int module, int ip ) throws IDEError {

		Long key = new Long( (((long)module) << 32) + ip );
		Integer opcode = (Integer)_cache.opcodes.get( key );
		if( opcode == null ) {
			cmd( 37, module, ip, 1 );
			return readOpcode( module, ip, byteArrayReply() );
		}
		return opcode.intValue();
	}
	//----------------------------------------------------------------------------
	public boolean setDisplayLocation( DebugAddress where )	{

		// Only the display location changes; _where stays on the selected frame. An address with
		// no known method is refused.
		DebugMethod method = getDebugMethod( where );
		if( method == null ) return false;

		_display = new LocationInfo( getThread(), where );
		return true;
	}

	protected Thread getNotifyThread() {

		return _notifyThread;
	}

	/**
	 * Takes the timer lock, then the NotifyThread monitor, counts a run and wakes the thread so it
	 * reads the next event. A null notifier instead makes the thread return, which is how fini
	 * stops it.
	 */
	protected void setNotifier( DebugNotifier notifier ) {

		synchronized( _longRunTimerSync ) {
			_notifier = notifier;
			synchronized( _notifyThread ) {
				_running++;
				_notifyThread.notify();
			}
			if( _notifier != null ) startLongRunTimer();
		}
	}

	/**
	 * Paused means no run outstanding and at least one event received.
	 */
	public boolean isPaused() {

		return _running == 0 && _status != 136;
	}

	public boolean isRunning() {

		return _running != 0;
	}

	boolean initialized() {

		return _notifyThread != null;
	}

	/**
	 * Hex digit for 0..15; other values throw.
	 */
	static char nibble( int index ) {

		return "0123456789ABCDEF".charAt( index );
	}

	/**
	 * Hook for logging raw buffers such as the password; it does nothing here.
	 */
	protected void printArray( String note, byte[] array ) {
	}

	/**
	 * Loops until the VM accepts a password. Request 83 returns a failure count and a mode. Mode 2
	 * with 0 returns at once, and mode 2 with 2 fetches the attempt limit with 142. Mode 3 carries
	 * the limit and a flag where 0 returns at once. Any other mode throws. The host is told the
	 * limit and the attempts left: limit 10 with 3 failures gives 7.
	 */
	protected void login() throws IDEError {

		int maxAttempts = 10;
		do {
			cmd( 83 );

			int failureCount = intReply();

			switch( getInt() ) {
			case 2:
				switch( getInt() ) {
				case 0:
					return;
				case 2:
					cmd( 142 );
					maxAttempts = intReply();
					break;
				}
				break;
			case 3:
				maxAttempts = getInt();
				if( getInt() == 0 ) {
					return;
				}
				break;
			default:
				Util.throwError( "ErrorLoginNotAllowed" );
			}

			byte[] password;
			password = host.promptForPassword( maxAttempts, maxAttempts - failureCount );
			printArray( "password", password );

			// The reply to 82 is read by the loop condition; zero repeats the whole exchange from
			// request 83.
			cmd( 82, password );
		}
		while( intReply() == 0 );
	}

	public int getHWID() {

		return hwid;
	}

	/**
	 * True when the VM version is at least major.minor. Minors compare as integers, so 1.20 passes
	 * versionCheck(1, 8), and 2.0 passes any 1.x check.
	 */
	public boolean versionCheck( int major, int minor ) {

		if( _versionMajor == major ) {
			return _versionMinor >= minor;
		}
		return _versionMajor > major;
	}

	/**
	 * The streams exist before the NotifyThread starts, and init waits until the thread signals
	 * from inside its monitor, so a later setNotifier notify cannot be lost. Then come login,
	 * version and device kind, rejection of major versions other than 1, the session name, the
	 * hardware id from 1.29 and request 144 from 1.36. Transport failures go to host.comError.
	 */
	public void init() throws IDEError {

		try {
			_transport.init( host );
			_out = new MyDataOutputStream( _transport );
			_in = new MyDataInputStream( _transport );
			_notifyThread = new NotifyThread();
			synchronized( _notifyThread ) {
				_notifyThread.start();
				_notifyThread.wait();
			}
		}
		catch( Throwable e ) {
			host.comError( e );
		}

		login();

		cmd( 1 );
		_versionMajor = intReply();
		_versionMinor = getInt();

		// Device kind sent after the version.
		int devCode = getInt();

		switch( devCode ) {
		case 2:
			_isSecureDevice = true;
			//no break; always set if set deeper
		case 1:
			_isDevice = true;
			break;
		case 3:
			_isReleaseSimulator = true;
			break;
		default:
			break;
		}			
		
		// The version is checked only after it has been read, so login and request 1 run on any
		// VM.
		if( _versionMajor != 1 ) {
			Util.throwError( "ErrorVersionIncompatible" );
		}

		getSimulatorSessionName();

		if( versionCheck( 1, 29 ) ) {
			cmd( 138 );
			hwid = intReply();
		}

		if( versionCheck( 1, 36 ) ) {
			cmd( 144 );
			noReply();
		}
	}





    private Vector itemList = new Vector();

    // caches of the program state

    public void notReleaseSimulator() throws IDEError {
        if (!_isReleaseSimulator)
            return;
    }

    // throws an IDE error if we are in a paused state where
    // modification of the program is not allowed.
    public void modificationAllowed() throws IDEError {
        // Secure devices refuse all changes with IDESecurityError. So do the stops with status
        // 137, 142 and 143, the latter two being the before-GC and after-GC stops that
        // NotifyThread matches to getBreakBeforeGC and getBreakAfterGC.
        if (_isSecureDevice) {
            throw new IDESecurityError(Resources.get("ErrorCantModifySecure"));
        }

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

    /**
     * Closes every debug file stream and Module, shuts the transport (errors ignored) and detaches
     * the timer on the Swing thread. A null notifier is then set so the NotifyThread wakes and
     * returns. Connection fields and per-stop state are cleared; loaded classes and modules stay.
     */
    public void fini() {
        // close all open streams
        for (int i = 0; i < _streams.size(); i++) {
            try {
                InputStream is = (InputStream) _streams.elementAt(i);
                is.close();
            } catch (IOException ioe) {}
        }

        // close all debug modules
        for (int i = 0; i < _openDebugModules.size(); i++)
            ((Module) _openDebugModules.elementAt(i)).close();

        // close connection
        try{
            if(_transport!=null)
                _transport.fini();
        }catch(Throwable e) {}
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

    /**
     * A pending stop from setWhereAndSkipNextRun is reported at once without contacting the VM.
     * Otherwise the option requests (68, 69, 84, the profile type and 70) are sent, each only when
     * the host's setting differs from the last value sent or on the first run. Then the run
     * request is sent and the notifier installed, which wakes NotifyThread to wait for the stop.
     */
    protected synchronized void runCmd(DebugNotifier notifier, int req) throws IDEError {
        if (programStopPending) {
            // a stop is pending: report it instead of running
            programStopPending = false;
            notifier.programStopped();
            return;
        }

        // see if option settings have changed since last run command
        // and send any appropriate new settings to device

        boolean bx = host.getBreakOnException() || host.getBreakOnAnyException();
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
            // 9 is sent when profiling is off; setProfileType turns it into 0 on VMs before 1.24.
            ptype = 9;
        }

        if (_firstRun || ptype != _profileType) {
            boolean success = setProfileType(ptype);

            // On failure _profileType keeps its old value, so the next run tries the type again.
            if (!success) {
                host.error("ErrorProfileCantSample");
            } else {
                _profileType = ptype;
            }
        }

        // Forced off after supressPrintStrings, whatever the host says.
        bx = !_supressPrintStrings && host.getDebugPrintStrings();
        if (_firstRun || bx != _printStrings) {
            cmd(70, bx ? 1 : 0);
            noReply();
            _printStrings = bx;
        }

        // send run command and wait for notification
        cmd(req);

        noReply();

        // Installed only after the run request is acknowledged.
        setNotifier(notifier);
        _firstRun = false;
    }

    /**
     * Run request 2; every run and step bumps _runGeneration first.
     */
    public void go(DebugNotifier notifier) throws IDEError {
        _runGeneration++;
        runCmd(notifier, 2);
    }

    /**
     * Needs a paused program and VM 1.47.
     */
    public boolean enableBork() {
        return isPaused() && versionCheck(1, 47);
    }

    /**
     * Sends request 166; older VMs get nothing.
     */
    public void bork() throws IDEError {
        // requires vm version 1.47
        if (!versionCheck(1, 47))
            return;

        cmd(166);
        noReply();
    }

    /**
     * On VM 1.50+ reads a whole array in one request: a type byte picks the reader, and the
     * element count follows. Types 1 and 2 come back as byte[], 3 as char[], 4 as short[], 5, 7, 8
     * and 11 as int[] (references and floats as raw ints), 6 and 12 as long[]; any other type
     * gives null. The readers apply both escapes.
     */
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

    /**
     * Hook for subclasses, called by continUe before the run request.
     */
    protected void plantTempBreaks() throws IDEError {
        // no-op by default
    }

    /**
     * Run request 6, after temporary breaks are planted.
     */
    public void continUe(DebugNotifier notifier) throws IDEError {
        plantTempBreaks();
        _runGeneration++;
        runCmd(notifier, 6);
    }

    /**
     * Needs VM 1.10, and caches one size per ref. On 1.18+ the first lookup after a cache reset
     * sends request 112 before the individual request 103.
     */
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
        // Asked once with request 104 on 1.11+; older VMs use 0xFFFF.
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
        // With mask 0xFFFF, refs 0x00021234 and 0x00051234 compare equal.
        getObjNumberMask();
        int amask = refa & _objNumberMask;
        int bmask = refb & _objNumberMask;

            return amask == bmask;
    }

    int refToObjNumber(int ref) throws IDEError {
        getObjNumberMask();
        return ref & _objNumberMask;
    }

    /**
     * Opcodes 14 to 17 and 221 count; setWhereAndSkipNextRun steps past them, and source stepping
     * on VMs before 1.9 keeps stepping while on them.
     */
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

    /**
     * Source steps run on a SourceStepThread, which repeats bytecode steps until the line changes.
     * Its constructor selects frame 0 and counts the step in _running on the caller's thread.
     */
    public void stepIntoSource(DebugNotifier notifier) throws IDEError {
        _runGeneration++;
        SourceStepThread ssThread =
            new SourceStepThread(notifier, 1);
        ssThread.start();
    }

    /**
     * Request 3 steps one bytecode into calls; stepOverByteCode uses 4 and stepOutByteCode 5.
     */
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
        // Name of the type of _object; an IDEError gives 'Unknown Type'.
        try{
            Type t = getObjectType(_object);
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
        // Walks the object's class and then its superclasses for the field whose fieldOffset
        // equals _fieldNum; null for non-class objects or no match.
        Type t = getObjectType(_object);
        if (!(t instanceof DebugClass)) return null;

        DebugClass ct = (DebugClass)t;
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

    /**
     * Reports 132 while a run is outstanding, otherwise the last event code.
     */
    public int getStatus() {
        return _running != 0 ? 132 : _status;
    }

    /**
     * These getters return 0, null or -1 before any location is known; getDisplayLine uses -1
     * where getWhereLine uses 0.
     */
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

    public DebugClass getWhereClass() {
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

    public DebugClass getDisplayClass() {
        if (_display == null)
            return null;
        if (_display.getMethod() == null)
            return null;
        return getClassType(_display.getMethod());
    }

    public int getDisplayLine() {
        if (_display == null)
            return -1;
        return _display.getLine();
    }

    // helpers to cache info about a program state
    int readNumLocals(int numLocals) {
        // Allocates one null slot per local for the selected frame; getLocal fills them on demand.
        _cache.frameLocals[_frame] = new Integer[numLocals];
        return numLocals;
    }

    /**
     * Request 17 gives the local count of the selected frame.
     */
    public synchronized int getNumLocals() throws IDEError {
        Integer[] locals = _cache.frameLocals[_frame];

        if (locals == null) {
            cmd(17, _frame);
            return readNumLocals(intReply());
        } else {
            return locals.length;
        }
    }

    /**
     * Indices at or past the count return 0 without a request; null slots are fetched with request
     * 18 and cached.
     */
    public synchronized int getLocal(int i) throws IDEError {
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
        // Slot i is the low word and slot i+1 the high word: slots 0x00000001 and 0x00000002 give
        // 0x0000000200000001.
        return(getLocal(i) & 0xffffffffL) | (((long)getLocal(i + 1)) << 32);
    }

    public synchronized void setLocal(DebugVariable l, DebugValue value) throws IDEError {
        setLocal(l.getLocalNum(), value);
    }

    /**
     * Two-word values go out as one long with request 21, others with 20. The cache is reloaded
     * afterwards, because changing a local changes what the frame shows.
     */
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
        loadCache();
    }

    /**
     * module in the high word plus i; used as the cache key for statics, fields and array
     * elements.
     */
    protected Long longKey(int module, int i) {
        return new Long((((long)module) << 32) + i);
    }

    /**
     * Statics are cached as Long; int reads truncate the stored value.
     */
    synchronized int getStatic(int module, int i) throws IDEError {
        Long key = longKey(module, i);
        Long l = (Long)_cache.statics.get(key);

        if (l == null) {
            cmd(38, module, i);
            l = new Long(intReply());
            _cache.statics.put(key, l);
        }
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

    /**
     * The cached entry is dropped before writing; other caches are not reloaded.
     */
    synchronized void setStatic(int module, int i, DebugValue value) throws IDEError {
        modificationAllowed();
        Long key = longKey(module, i);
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


    /**
     * The cached field is dropped before the write so the next read asks the VM.
     */
    synchronized void setObjectField(int ref, int offset, DebugValue value) throws IDEError {
        modificationAllowed();
        Long key = longKey(ref, offset);

        _cache.fields.remove(key);

        if (value.isTwoWords()) {
            cmd(30, ref, offset, value.getRawLong());
            noReply();
        } else {
            cmd(29, ref, offset, value.getRawInt());
            noReply();
        }
    }

    /**
     * Always sends the value as a long with request 32, whatever the element width.
     */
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
        // Checks as setLocal does, writes with request 21 and reloads the cache.
        modificationAllowed();
        getNumLocals();

        cmd(21, _frame, i, value);
        noReply();
        loadCache();
    }

    // returns number of words on item stack
    public synchronized int getNumStack() throws IDEError {
        // Request 22 gives the stack word count of the selected frame; the slots start as null.
        Integer[] o = _cache.frameStack[_frame];

        if (o == null) {
            cmd(22, _frame);
            _cache.frameStack[_frame] = o = new Integer[intReply()];
        }
        return o.length;
    }

    // returns stack frame value at index i
    public synchronized int getStack(int i) throws IDEError {
        // Entries are fetched on demand with request 23; no range check is made beyond the cache
        // array's own.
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
        // The cache is updated in place instead of reloaded.
        _cache.frameStack[_frame][i] = new Integer(value);
    }

    /**
     * Breakpoints by code address: 33 sets and 34 clears. NotifyThread also sends 34 directly to
     * remove temporary breaks.
     */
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
        // Needs 1.22. Sends set or clear, read or modify, the class's module and offset, and the
        // field's object offset.
        if (!versionCheck(1, 22)) return;

        DebugClass ct = getClassType(f);
        int fieldNum = fieldOffset(f);
        cmd(124, set ? 1 : 0,
                 modify ? 1 : 0,
                 ct.getModuleId(),
                 ct.getOffset(),
                 fieldNum);
        noReply();
    }

    /**
     * Breakpoint on an object range by ref, offset and length (35); cleared with 36.
     */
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

    /**
     * The element count comes first in the reply, then the elements.
     */
    protected long[] longArrayReply(boolean maxMeansOverflow) throws IDEError {
        return longArray(intReply(), maxMeansOverflow);
    }

    protected long[] longArray(int size, boolean maxMeansOverflow) throws IDEError {
        return longArray(size, maxMeansOverflow, false);
    }

    /**
     * maxMeansOverflow: a Long.MAX_VALUE word means the data continues in a following reply, so
     * turnaround runs and the real value is read. maxEscaped: MAX_VALUE-1 is followed by a marker,
     * 0 meaning the element is MAX_VALUE and anything else MAX_VALUE-1. Example: words MAX-1 and 0
     * decode to one element equal to MAX_VALUE.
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
            // A count too large to allocate is reported through host.fatal; null is returned if
            // that returns.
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
     * Same escapes as longArray, with Integer.MAX_VALUE and MAX_VALUE-1 as the markers.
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
     * Same escapes with Character.MAX_VALUE (0xFFFF) and 0xFFFE as the markers.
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
     * Same escapes with Short.MAX_VALUE. getShort sign-extends, so only 0x7FFF triggers the
     * overflow and only 0x7FFE the escape.
     */
    protected short[] shortArray(int size, boolean maxMeansOverflow, boolean maxEscaped) throws IDEError {
        try {
            short[] sa = new short[size];
            int value;

            for (int i = 0; i < size; i++) {
                value = getShort();

                // The overflow continuation is read with shortReply, which flushes and starts a
                // new reply.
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

    /**
     * Without the escape flag, 254 is stored as a plain byte.
     */
    protected byte[] byteArray(int size, boolean maxMeansOverflow) throws IDEError {
        return byteArray(size, maxMeansOverflow, false);
    }



  // Before we go on the network, we see if the information is already
  // in our cache.

  static class CodeReferenceCache {
    // Everything is indexed by the code reference
    Hashtable nextCodeReference = new Hashtable();
    /**
     * Filled by bulkObjectLoadCodeReferences and read by the getCodeReference methods. Every table
     * except nextCodeReference is keyed by the code reference number as an Integer;
     * nextCodeReference uses Long keys of (target ref << 32) + number.
     */
    Hashtable codeReferenceLocal = new Hashtable();
    Hashtable codeReferenceWhere = new Hashtable();
    Hashtable codeReferenceRef = new Hashtable();
    Hashtable codeReferenceThread = new Hashtable();
    Hashtable codeReferenceOffset = new Hashtable();
    Hashtable codeReferenceModule = new Hashtable();
    Hashtable codeReferenceInfo = new Hashtable();

    public void finalize() throws Throwable {
      ObjectCounter.remove(this);
      super.finalize();
    }

    CodeReferenceCache() {
      ObjectCounter.add(this);
    }
  }


  protected byte[] byteArray(int size,
                             boolean maxMeansOverflow,
                             boolean maxEscaped) throws IDEError {
    // Unlike the other array readers, allocation failures are not caught here.
    byte[] ba = new byte[size];
    for (int i = 0; i < size; ++i) {
      int value = getByte();
      // With maxMeansOverflow, 255 means the byte continues in a following reply.
      if (value == 255 && maxMeansOverflow) {
        value = byteReply();
      }
      ba[i] = (byte)value;
      // 254 escapes the next byte: 0 stands for -1, anything else for -2
      if (maxEscaped && value == 254) {
        value = getByte();
        if (value == 255 && maxMeansOverflow) {
          value = byteReply();
        }
        if (value == 0) {
          ba[i] = -1;
        }
        else {
          ba[i] = -2;
        }
      }
    }
    return ba;
  }

  /**
   * The length is read with getInt, without turnaround, so this continues a reply already started.
   */
  protected byte[] getByteArray() throws IDEError {
    return getByteArray(false);
  }

  protected byte[] getByteArray(boolean maxMeansOverflow) throws IDEError {
    int size = getInt();
    return byteArray(size, maxMeansOverflow);
  }

  /**
   * Process ids 0 and 1 use the named pattern with the ProcessRoot label; others use the unnamed
   * pattern with just the id.
   */
  protected String unnamedProcessName(int pid) {
    if (pid == 0 || pid == 1) {
      return Util.subst(_namedProcess, Resources.get("ProcessRoot"),
                        Integer.toString(pid));
    }
    else {
      return Util.subst(_unnamedProcess, Integer.toString(pid));
    }
  }

  /**
   * Older than 1.41 gives an empty array; otherwise request 159, read with overflow escapes.
   */
  public synchronized byte[] getNativeProfileInfo() throws IDEError {
    if (!versionCheck(1, 41)) {
      return new byte[0];
    }
    cmd(159);
    return byteArrayReply(true);
  }

  ///////// Process information /////////
  protected void getProcessInfo() throws IDEError {
    // Loads process ids (148 with overflow escapes from 1.40, 7 before) and, from 1.2, one name
    // per process, asked by index with 86. An empty name falls back to unnamedProcessName. Then
    // the process object refs are loaded (149 or 67). processes and processObjects are parallel
    // arrays by index.
    if (_cache.processes == null) {
      if (versionCheck(1, 40)) {
        cmd(148);
        _cache.processes = intArrayReply(true);
      }
      else {
        cmd(7);
        _cache.processes = intArrayReply(false);
      }
      for (int i = 0; i < _cache.processes.length; ++i) {
        String pName = "";
        if (versionCheck(1, 2)) {
          cmd(86, i);
          pName = stringReply();
        }
        if (pName.length() == 0) {
          pName = unnamedProcessName(_cache.processes[i]);
        }
        else {
          pName = Util.subst(_namedProcess, pName,
                             Integer.toString(_cache.processes[i]));
        }
        // Names are kept outside the cache, so they survive reloads.
        _processNames.put(new Integer(_cache.processes[i]), pName);
      }
    }
    if (_cache.processObjects == null) {
      if (versionCheck(1, 40)) {
        cmd(149);
        _cache.processObjects = intArrayReply(true);
      }
      else {
        cmd(67);
        _cache.processObjects = intArrayReply(false);
      }
    }
  }

  /**
   * Get the identification numbers for the running processes. These identification numbers (i.e. 0, 1, 2) are specific
   * to the Java execution environment.
   *
   * @return All process identifications numbers which exist
   */
  public synchronized int[] getProcesses() throws IDEError {
    // Returns a copy, so callers cannot alter the cached array.
    getProcessInfo();
    int[] rc = new int[_cache.processes.length];
    System.arraycopy(_cache.processes, 0, rc, 0, rc.length);
    return rc;
  }

  /**
   * Find a process in the cache of processes.
   *
   * @param process Process identification to find
   * @return Index of that process identification into our member variables or -1 if not found.
   */
  protected synchronized int getProcessIndex(int process) throws IDEError {
    // Linear search; -1 when the id is not a current process.
    getProcessInfo();
    for (int i = 0; i < _cache.processes.length; ++i) {
      if (_cache.processes[i] == process) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Check whether a process exists and is currently valid in the Java Virtual Machine.
   *
   * @param process Process identification number to check
   * @return true if the process identification number refers to a currently running process, false otherwise
   */
  synchronized boolean getProcessValid(int process) throws IDEError {
    if (getProcessIndex(process) == -1) {
      return false;
    }
    else {
      return true;
    }
  }

  /**
   * Get the process associated with a specified object ID.
   *
   * @param ref Object identifier to check
   * @return Identifier of the process that the object belongs to
   */
  synchronized int getProcessId(int ref) throws IDEError {
    // Maps an object ref back to its process through the parallel arrays; -1 when the ref is not a
    // process object.
    getProcessInfo();
    for (int i = 0; i < _cache.processObjects.length; ++i) {
      if (_cache.processObjects[i] == ref) {
        return _cache.processes[i];
      }
    }
    return -1;
  }

  /**
   * Obtain the name associated with a specified process identifier.
   *
   * @param process Process identification number to check
   * @return Name associated with the process, or the unnamed process name for that identifier
   */
  public synchronized String getProcessName(int process) throws IDEError {
    getProcessInfo();
    String name = (String)_processNames.get(new Integer(process));
    if (name != null) {
      return name;
    }
    else {
      return unnamedProcessName(process);
    }
  }

  /**
   * Obtain the amount of memory allocated to a specified process.
   *
   * @param process Process identification number to check
   * @return Amount of memory allocated to the process, or 0 if unknown
   */
  public synchronized int getProcessHeapSize(int process) throws IDEError {
    // Sizes are cached once per cache, indexed like processes; unknown processes give 0.
    if (_cache.processHeapSize == null) {
      if (versionCheck(1, 40)) {
        cmd(152);
        _cache.processHeapSize = intArrayReply(true);
      }
      else {
        cmd(65);
        _cache.processHeapSize = intArrayReply(false);
      }
    }
    int i = getProcessIndex(process);
    if (i == -1) {
      return 0;
    }
    else {
      return _cache.processHeapSize[i];
    }
  }

  /**
   * Obtain processor usage information.
   *
   * @return True if the virtual machine supports CPU information. When true is returned, both
   * cached data structures are filled.
   */
  boolean getProcessCPU() throws IDEError {
    // Needs 1.25. Fills both the total and recent CPU arrays (150 and 151 with escapes from 1.40,
    // 134 and 135 before) and reports whether they are available.
    if (!versionCheck(1, 25)) {
      return false;
    }
    else {
      if (!versionCheck(1, 25)) {
        return false;
      }
      else {
        if (_cache.processTotalCPU == null) {
          if (versionCheck(1, 40)) {
            cmd(150);
            _cache.processTotalCPU = longArrayReply(true);
          }
          else {
            cmd(134);
            _cache.processTotalCPU = longArrayReply(false);
          }
        }
        if (_cache.processRecentCPU == null) {
          if (versionCheck(1, 40)) {
            cmd(151);
            _cache.processRecentCPU = longArrayReply(true);
          }
          else {
            cmd(135);
            _cache.processRecentCPU = longArrayReply(false);
          }
        }
        return true;
      }
    }
  }

  /**
   * The amount of processor reported as being used recently for a specified process.
   *
   * @param process Process identification number to check
   * @return Processor time used recently (0 if not supported).
   */
  public synchronized long getProcessRecentCPU(int process) throws
      IDEError {
    // 0 when CPU data is unsupported or the process is unknown.
    if (!getProcessCPU()) {
      return 0;
    }
    int i = getProcessIndex(process);
    if (i == -1) {
      return 0;
    }
    else {
      return _cache.processRecentCPU[i];
    }
  }

  /**
   * The amount of processor used by a process since its creation.
   *
   * @param process Process identification number to check
   * @return Processor time spent executing the process (0 if not supported).
   */
  public synchronized long getProcessTotalCPU(int process) throws
      IDEError {
    if (!getProcessCPU()) {
      return 0;
    }
    int i = getProcessIndex(process);
    if (i == -1) {
      return 0;
    }
    else {
      return _cache.processTotalCPU[i];
    }
  }

  public synchronized long getTotalCPU() throws IDEError {
    if (!getProcessCPU()) {
      return 0;
    }
    else {
      // Reads the last entry of the total CPU array.
      return _cache.processTotalCPU[_cache.processTotalCPU.length - 1];
    }
  }

  public synchronized long getRecentCPU() throws IDEError {
    if (!getProcessCPU()) {
      return 0;
    }
    else {
      // Reads the last entry of the recent CPU array.
      return _cache.processRecentCPU[_cache.processRecentCPU.length - 1];
    }
  }

  /**
   * Find the data object associated with a specified process.
   *
   * @param process Process identification number to check
   * @return Object reference for the process's data object, or 0 if unknown
   */
  public synchronized int getProcessObject(int process) throws IDEError {
    // 0 for unknown processes.
    getProcessInfo();
    int i = getProcessIndex(process);
    if (i == -1) {
      return 0;
    }
    else {
      return _cache.processObjects[i];
    }
  }

  /**
   * Find out the high-water mark for the amount of heap memory used by a specified process.
   *
   * @param process Process identification to check
   * @return Maximum heap allocated during the life of this process or 0 if unknown
   */
  synchronized int getProcessHeapHighWater(int process) throws IDEError {
    // Needs 1.42 (request 160); older VMs give 0 without caching.
    if (_cache.processHeapHighWater == null) {
      if (!versionCheck(1, 42)) {
        return 0;
      }
      else {
        cmd(160);
        _cache.processHeapHighWater = intArrayReply(true);
      }
    }
    int i = getProcessIndex(process);
    if (i == -1) {
      return 0;
    }
    else {
      return _cache.processHeapHighWater[i];
    }
  }

  /**
   * Find out the lifetime total amount of heap allocated by a specified process as returned by the VM
   *
   * @param process Process identification to check
   * @return Total amount allocated to the heap during the life of this process or 0 if unknown
   */
  synchronized long getProcessTotalAllocations(int process) throws IDEError {
    // Needs 1.43 (request 161); older VMs give 0 without caching.
    if (_cache.processTotalAllocations == null) {
      if (!versionCheck(1, 43)) {
        return 0;
      }
      else {
        cmd(161);
        _cache.processTotalAllocations = longArrayReply(true);
      }
    }
    int i = getProcessIndex(process);
    if (i == -1) {
      return 0;
    }
    else {
      return _cache.processTotalAllocations[i];
    }
  }

  ///////// Thread information /////////
  /** Figure out which process a thread belongs to */
  synchronized int getProcess(int thread) throws IDEError {
    // 0 when the thread is not in the list.
    getThreads();
    int[] threads = _cache.threads;
    for (int i = 0; i < threads.length; ++i) {
      if (threads[i] == thread) {
        return _cache.threadProcess[i];
      }
    }
    return 0;
  }

  /**
   * Loads the thread list and, per thread, the state byte and state info (request 14), the process
   * (13), recent and total CPU (133 and 132 from 1.25) and flags (174 from 1.52). A nonzero state
   * info is treated as an object whose owner thread is looked up, giving threadDependsOn: the
   * index of the thread this one waits on, or -1.
   */
  synchronized int[] getThreads() throws IDEError {
    if (_cache.threads == null) {
      int[] threads;
      if (versionCheck(1, 40)) {
        cmd(154);
        threads = intArrayReply(true);
      }
      else {
        cmd(8);
        threads = intArrayReply(false);
      }
      _cache.threads = threads;
      _cache.threadState = new int[threads.length];
      _cache.threadFlags = new int[threads.length];
      _cache.threadTotalCPU = new long[threads.length];
      _cache.threadRecentCPU = new long[threads.length];
      _cache.threadStateInfo = new int[threads.length];
      int[] threadDependsOn = new int[threads.length];
      _cache.threadDeadlocked = new boolean[threads.length];
      _cache.threadProcess = new int[threads.length];
      for (int i = 0; i < threads.length; ++i) {
        // Get the state
        cmd(14, threads[i]);
        _cache.threadState[i] = byteReply();
        int statusInfo = getInt();
        _cache.threadStateInfo[i] = statusInfo;
        threadDependsOn[i] = -1;
        if (statusInfo != 0) {
          int ownerThread = getObjectOwner(statusInfo);
          if (ownerThread != 0) {
            // Find which thread has that owner
            for (int j = 0; j < threads.length; ++j) {
              // An owner that is not in the thread list leaves -1.
              if (threads[j] == ownerThread) {
                threadDependsOn[i] = j;
                break;
              }
            }
          }
        }
        // Get the process
        cmd(13, threads[i]);
        _cache.threadProcess[i] = intReply();
        // Get the CPU usage
        if (versionCheck(1, 25)) {
          cmd(133, threads[i]);
          _cache.threadRecentCPU[i] = longReply();
        }
        else {
          _cache.threadRecentCPU[i] = 0;
        }
        if (versionCheck(1, 25)) {
          cmd(132, threads[i]);
          _cache.threadTotalCPU[i] = longReply();
        }
        else {
          _cache.threadTotalCPU[i] = 0;
        }
        // Get the flags
        if (versionCheck(1, 52)) {
          cmd(174, threads[i]);
          _cache.threadFlags[i] = intReply();
        }
        else {
          _cache.threadFlags[i] = 0;
        }
      }
      // Now, chase which threads form a deadlock.
      int maxCount = threads.length * 2 + 1;
      // Any that you can find a cycle for is deadlocked.
      for (int i = 0; i < threads.length; ++i) {
        // Follow the chain of owners; stop at -1 (not part of a loop) or after maxCount steps.
        // Every node reached twice is in a loop.
        int[] reachCount = new int[threads.length];
        // Follows the wait chain from thread i for at most 2n+1 steps, enough to go round any
        // cycle twice. Every thread reached more than once is in a cycle and marked deadlocked.
        // Example: A waits on B, B on A, C on A; walking from C marks A and B but leaves C, which
        // is reached once.
        int count = 0;
        reachCount[i]++;
        int j = threadDependsOn[i];
        while (j != -1) {
          reachCount[j]++;
          if (count++ > maxCount) {
            break;
          }
          j = threadDependsOn[j];
        }
        for (int k = 0; k < threads.length; ++k) {
          if (reachCount[k] > 1) {
            _cache.threadDeadlocked[k] = true;
          }
        }
      }
    }
    // Returns a copy, so callers cannot alter the cached list.
    int[] rc = new int[_cache.threads.length];
    System.arraycopy(_cache.threads, 0, rc, 0, rc.length);
    return rc;
  }

  /** Get the locks for thread 0 */
  synchronized int[] getLocks() throws IDEError {
    // Locks of thread 0.
    return getLocks(0);
  }

  /** Get the list of locks a particular thread holds. */
  synchronized int[] getLocks(int thread) throws IDEError {
    // Walks nextLock from 0 until it returns 0, sorts the refs with Util.stringSort and caches the
    // array per thread.
    Integer key = new Integer(thread);
    int[] monitors = (int[])_cache.monitors.get(key);
    if (monitors == null) {
      Vector v = new Vector();
      int obj = 0;
      for (; ; ) {
        obj = nextLock(thread, obj);
        if (obj == 0) {
          break;
        }
        v.addElement(new Integer(obj));
      }
      Util.stringSort(v, true);
      monitors = new int[v.size()];
      for (int i = 0; i < v.size(); ++i) {
        monitors[i] = ( (Integer)v.elementAt(i)).intValue();
      }
      _cache.monitors.put(key, monitors);
    }
    return monitors;
  }

  /**
   * These getters search the cached thread list; an unknown thread gives false or 0.
   */
  synchronized boolean getThreadDeadlocked(int ref) throws IDEError {
    getThreads();
    int[] threads = _cache.threads;
    for (int i = 0; i < threads.length; ++i) {
      if (threads[i] == ref) {
        return _cache.threadDeadlocked[i];
      }
    }
    return false;
  }

  synchronized int getThreadStatus(int ref) throws IDEError {
    getThreads();
    int[] threads = _cache.threads;
    for (int i = 0; i < threads.length; ++i) {
      if (threads[i] == ref) {
        return _cache.threadState[i];
      }
    }
    return 0;
  }

  synchronized long getThreadTotalCPU(int ref) throws IDEError {
    getThreads();
    int[] threads = _cache.threads;
    for (int i = 0; i < threads.length; ++i) {
      if (threads[i] == ref) {
        return _cache.threadTotalCPU[i];
      }
    }
    return 0;
  }

  synchronized long getThreadRecentCPU(int ref) throws IDEError {
    getThreads();
    int[] threads = _cache.threads;
    for (int i = 0; i < threads.length; ++i) {
      if (threads[i] == ref) {
        return _cache.threadRecentCPU[i];
      }
    }
    return 0;
  }

  synchronized boolean getThreadValid(int ref) throws IDEError {
    getThreads();
    int[] threads = _cache.threads;
    for (int i = 0; i < threads.length; ++i) {
      if (threads[i] == ref) {
        return true;
      }
    }
    return false;
  }

  synchronized int getThreadStatusInfo(int ref) throws IDEError {
    getThreads();
    int[] threads = _cache.threads;
    for (int i = 0; i < threads.length; ++i) {
      if (threads[i] == ref) {
        return _cache.threadStateInfo[i];
      }
    }
    return 0;
  }

  synchronized int getThreadFlags(int ref) throws IDEError {
    getThreads();
    int[] threads = _cache.threads;
    for (int i = 0; i < threads.length; ++i) {
      if (threads[i] == ref) {
        return _cache.threadFlags[i];
      }
    }
    return 0;
  }

  ///////// Methods /////////
  protected void readReturnLocation(int module) throws IDEError {
    // The ip is always read so the reply stays aligned; a zero module leaves returnMethod null.
    int ip = getInt();
    if (module != 0) {
      _cache.returnMethod = getDebugMethod(new DebugAddress(module, ip));
    }
  }

  /**
   * Needs 1.4; request 91 gives the module and ip of the return location.
   */
  public synchronized DebugMethod returnMethod() throws IDEError {
    if (_cache.returnMethod == null) {
      if (!versionCheck(1, 4)) {
        return null;
      }
      cmd(91);
      readReturnLocation(intReply());
    }
    return _cache.returnMethod;
  }

  ///////// Code References /////////
  synchronized boolean hasRefLayerSupport() {
    // Ref layers in bulk loads need 1.30.
    return versionCheck(1, 30);
  }

  /**
   * Packs a bulk query into a Long. refsFrom takes priority and keeps only its ref. refsTo also
   * folds in recursion (2 recursive, 1 not) and refLayer shifted left by 2. Neither gives 0.
   * Example: refsTo 5, layer 3, recursive gives (5 << 32) | 2 | 12 = 0x50000000E.
   */
  Long bulkObjectLoadKey(int refsTo,
                         int refsFrom,
                         int refLayer,
                         boolean recursive) {
    long l;
    if (refsFrom != 0) {
      l = ( (long)refsFrom) << 32;
    }
    else if (refsTo != 0) {
      l = ( (long)refsTo) << 32;
      l |= (recursive ? 2 : 1);
      l |= ( (long)refLayer) << 2 & ~0L;
    }
    else {
      l = 0;
    }
    return new Long(l);
  }

  /**
   * Starts a bulk load with 140 (ref layers, 1.30+) or 95 (1.6+) and returns an int array one
   * larger than the reported total, cached per query; bulkObjectLoadBatch fills it. A cached query
   * sends nothing and does not set _bulkObjectLoadStarted.
   */
  synchronized int[] bulkObjectLoad(int refsTo,
                                    int refsFrom,
                                    int refLayer,
                                    boolean recursive) throws IDEError {
    if (!versionCheck(1, 6)) {
      return null;
    }
    Long key = bulkObjectLoadKey(refsTo, refsFrom, refLayer, recursive);
    int[] objects = (int[])_cache.bulkLoadedObjects.get(key);
    if (objects == null) {
      if (hasRefLayerSupport()) {
        cmd(140, refLayer, refsTo, refsFrom,
            recursive ? 1 : 0);
      }
      else {
        cmd(95, refsTo, refsFrom, recursive ? 1 : 0);
      }
      // The batch, code reference and done requests check this flag.
      _bulkObjectLoadStarted = true;
      int total = intReply();
      objects = new int[total + 1];
      _cache.bulkLoadedObjects.put(key, objects);
    }
    return objects;
  }

  synchronized void bulkObjectLoadCancelled(int refsTo,
                                            int refsFrom,
                                            int refLayer,
                                            boolean recursive) throws
      IDEError {
    // Ends the load and forgets the cached array, so repeating the query starts a fresh load.
    bulkObjectLoadDone();
    _cache.bulkLoadedObjects.remove(bulkObjectLoadKey(refsTo,
        refsFrom, refLayer, recursive));
  }

  /**
   * A byte length, so at most 255 chars, then one byte per char, stored as the object's cheap
   * string.
   */
  void readCheapString(Integer key) throws IDEError {
    int strLen = getByte();
    StringBuffer sb = new StringBuffer(strLen);
    for (int i = 0; i < strLen; ++i) {
      sb.append( (char)getByte());
    }
    _cache.cheapStringValues.put(key, sb.toString());
  }

  /**
   * Reads one object record from a batch: unsigned size; reference bits (an int from 1.12, a byte
   * before); the type; then allocation module, ip and pid on a simulator, or only the pid on a
   * device from 1.36. A short string preview follows for objects with bit 0x80, and for
   * one-dimensional byte or char arrays. refInfo keeps the low 8 bits. The order must match the
   * VM's record exactly. Always returns true.
   */
  boolean readOneObject(int ref) throws IDEError {
    boolean refInfoEx = versionCheck(1, 12);
    int module = 0, ip = 0, pid = 0;
    Integer key = new Integer(ref);
    int size = getUnsignedShort();
    int bits = refInfoEx ? getInt() : getByte();
    Type type = readObjectType(getByte());
    // On a device there is no allocation site, so module and ip stay 0.
    if (_isDevice) {
      if (versionCheck(1, 36)) {
        pid = getInt();
      }
    }
    else {
      module = getInt();
      ip = getInt();
      pid = getInt();
    }
    if ( (bits & 0x80) != 0) {
      getObjectInfo(key).stringType = readObjectType(getByte());
      readCheapString(key);
    }
    else if (type instanceof DerivedType) {
      DerivedType at = (DerivedType)type;
      if (at.getNesting() == 1) {
        // Only handle single dimensional arrays
        switch (at.getBaseType().getId()) {
          case 2:
          case 3:
            readCheapString(key);
            break;
          default:
            break;
        }
      }
    }
    // The type came from readObjectType, which queues placeholders instead of sending requests,
    // because this record sits inside a batch reply.
    setObjectType(key, type);
    ObjectInfo oi = getObjectInfo(key);
    if (refInfoEx) {
      oi.refInfoEx = bits;
    }
    oi.refInfo = bits & 0xFF;
    oi.module = module;
    oi.ip = ip;
    oi.pid = pid;
    oi.objectSize = size;
    return true;
  }

  /**
   * True from 1.8.
   */
  boolean hasRefInfoEx() {
    return versionCheck(1, 8);
  }

  /**
   * noValue (Integer.MAX_VALUE) marks the field unfetched; request 101 then fills it.
   */
  synchronized int getRefInfoEx(int ref) throws IDEError {
    Integer key = new Integer(ref);
    int refInfo = getObjectInfo(key).refInfoEx;
    if (refInfo == ObjectInfo.noValue()) {
      cmd(101, ref);
      refInfo = intReply();
      getObjectInfo(key).refInfoEx = refInfo;
    }
    return refInfo;
  }

  /**
   * Request 96 returns a zero-terminated run of object records; each ref is stored at
   * objects[index++], and the next free index is returned. It returns -1 when no load is active,
   * the VM is before 1.6, or the batch is empty, so callers loop until -1. The array from
   * bulkObjectLoad has total+1 slots.
   */
  synchronized int bulkObjectLoadBatch(int[] objects, int index) throws
      IDEError {
    if (!_bulkObjectLoadStarted) {
      return -1;
    }
    if (!versionCheck(1, 6)) {
      return -1;
    }
    cmd(96);
    int ref = intReply();
    if (ref == 0) {
      return -1;
    }
    while (true) {
      if (readOneObject(ref)) {
        objects[index++] = ref;
      }
      ref = getInt();
      if (ref == 0) {
        break;
      }
    }
    return index;
  }

  /**
   * Key: target ref in the high word plus 1 when recursive.
   */
  CodeReferenceCache getCodeRefCache(int refTo, boolean refToRecursive) {
    Long key = new Long( ( (long)refTo << 32) +
                        (refToRecursive ? 1 : 0));
    CodeReferenceCache c = (CodeReferenceCache)_cache.codeReferences.get(
        key);
    if (c == null) {
      c = new CodeReferenceCache();
      _cache.codeReferences.put(key, c);
    }
    return c;
  }

  /**
   * Pulls code references one at a time with request 98 until type 0. Type 4 carries ref, thread,
   * module and offset; type 8 carries ref, thread, local, module, ip and offset. Numbers start at
   * 1, and each number is linked to the next under (refTo << 32) + n. The last one links back to
   * number 0, so nextCodeReference returns 0 there. Example with two references: 0 to 1, 1 to 2, 2
   * to 0.
   */
  synchronized void bulkObjectLoadCodeReferences(int refTo,
                                                 boolean refToRecursive) throws
      IDEError {
    if (!_bulkObjectLoadStarted) {
      return;
    }
    if (!versionCheck(1, 6)) {
      return;
    }
    // These type values are stored as the info of each reference, so getCodeReferenceInfo reports
    // 4 or 8.
    Integer infoStatic = new Integer(4);
    Integer infoFrame = new Integer(8);
    Long prevKey = new Long( ( (long)refTo << 32));
    Long lastKey = prevKey;
    int codeRef = 1;
    CodeReferenceCache crCache = getCodeRefCache(refTo, refToRecursive);
    for (; ; ) {
      Long nextKey = new Long( ( (long)refTo << 32) + codeRef);
      Integer key = new Integer(codeRef++);
      cmd(98);
      switch (byteReply()) {
        case 0:
          crCache.nextCodeReference.put(prevKey, lastKey);
          return;
        case 4:
          crCache.codeReferenceInfo.put(key, infoStatic);
          crCache.codeReferenceRef.put(key, new Integer(getInt()));
          crCache.codeReferenceThread.put(key, new Integer(getInt()));
          crCache.codeReferenceModule.put(key, new Integer(getInt()));
          crCache.codeReferenceOffset.put(key, new Integer(getInt()));
          break;
        case 8:
          crCache.codeReferenceInfo.put(key, infoFrame);
          crCache.codeReferenceRef.put(key, new Integer(getInt()));
          crCache.codeReferenceThread.put(key, new Integer(getInt()));
          crCache.codeReferenceLocal.put(key, new Integer(getInt()));
          int module = getInt();
          int ip = getInt();
          DebugAddress addr = new DebugAddress(module, ip);
          crCache.codeReferenceOffset.put(key, new Integer(getInt()));
          crCache.codeReferenceWhere.put(key, addr);
          break;
        default:
          break;
      }
      // Unknown types still advance the chain, but store no data.
      crCache.nextCodeReference.put(prevKey, nextKey);
      prevKey = nextKey;
    }
  }

  /**
   * Clears the flag even on old VMs. It sends 97 and only then fills placeholder types, because
   * fillInType issues its own requests, which must not fall inside a batch reply.
   */
  synchronized void bulkObjectLoadDone() throws IDEError {
    _bulkObjectLoadStarted = false;
    if (!versionCheck(1, 6)) {
      return;
    }
    cmd(97);
    noReply();
    fillInUnknownTypes();
  }

  ///////// Return value /////////
  public synchronized DebugValue returnValue() throws IDEError {
    // Before 1.4 the value is void; otherwise request 90 gives the type, then the value.
    if (_cache.returnValue == null) {
      int type;
      if (!versionCheck(1, 4)) {
        type = 10;
      }
      else {
        cmd(90);
        type = byteReply();
      }
      _cache.returnValue = getValue(type);
    }
    return _cache.returnValue;
  }

  ///////// Locks /////////
  synchronized int nextLock(int ref,
                            int obj) throws IDEError {
    // Replies are cached by thread and previous lock object
    if (!versionCheck(1, 1)) {
      // Older than 1.1 gives 0, which ends getLocks' walk at once.
      return 0;
    }
    // Key: thread in the high word plus the previous lock object.
    Long l = new Long( ( (long)ref << 32) + obj);
    Integer i = (Integer)_cache.nextLock.get(l);
    if (i == null) {
      cmd(85, ref, obj);
      i = new Integer(intReply());
      _cache.nextLock.put(l, i);
    }
    return i.intValue();
  }


	private String name;
	private int counter = 0;


	/**
	 * Refs waiting on the object: 155 with escapes from 1.40, 87 before, and an empty array before
	 * 1.1; cached per object.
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

	/**
	 * Refs synchronizing on the object, fetched and cached like getObjectWaiters (156 or 88).
	 */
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
	 * Allocating fresh arrays clears every per-frame entry: 0 in frameModule and frameIP and null
	 * in frameLocals and frameStack mean not fetched.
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
		// -1 means not fetched; request 12 gives the count.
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
		// Switching threads invalidates frame data, so the cache is rebuilt with loadCache. Tables
		// about modules, the heap, locks, strings, the event log, profile and opcodes do not
		// depend on the thread and are copied over from the old cache after the reload.
		if (_cache.currentThread == thread) {
			return;
		}

		// 11 selects the thread on the VM before the reload, so the reload reads that thread's
		// frames.
		cmd(11, thread);
		noReply();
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

		// A frame deeper than the new thread's stack moves to its top frame.
		if (_frame >= getNumFrames()) {
			// Keeps the frame index valid for the new thread's shorter stack.
			setFrame(0);
		}
	}

	/**
	 * Module names encode characters as $xx, where xx is hex; decode them here.
	 * A '$' followed by an unparsable pair is kept as is; a '$' with fewer than
	 * two characters after it is dropped.
	 */
	String mapModuleNameToFileName(String name) {
		// Example: 'my$2Dapp' decodes to 'my-app'. A '$' followed by 'zz' keeps the '$' and then
		// appends 'zz' as ordinary chars.
		StringBuffer buff = new StringBuffer();
		int length = name.length();
		for (int i = 0; i < length; i++) {
			char ch = name.charAt(i);
			if (ch != '$') {
				buff.append(ch);
			} else {
				// A '$' with fewer than two chars after it appends nothing.
				if ( (i + 3) <= length) {
					try {
						buff.append( (char) Integer.parseInt(name.substring(i + 1, i + 3), 16));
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
		// Fetched once per cache. From 1.31 it pages with 141: a count, handle-time-name triples,
		// then the next start index, 0 ending. From 1.15 it pages handles with 109 and asks for
		// each module's name and time with 25. Before 1.15 one request 9 gives all handles. Names
		// are decoded afterwards.
		if (_cache.modules == null) {
			if (versionCheck(1, 31)) {
				int startIndex = 0;
				Vector modHandles = new Vector();
				Vector modNames = new Vector();
				Vector modTimes = new Vector();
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
						// The existing comment explains the one-back start of each page.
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
	 * return the DebugClass for the given module and class index
	 */

	public DebugClass getClassType(int module, int clsIndex) throws IDEError {
		// Null when the module is not loaded, the index is out of range (the exception is caught)
		// or the slot is a gap.
		Module dm = getDebugModule(module);
		if (dm == null) {
			return null;
		}
		try {
			return ( (DebugClass[]) _indexedClasses.get(dm))[clsIndex];
		} catch (Throwable t) {
			return null;
		}
	}

	/**
	 * Each fillInType sends its own requests; size() is checked on every pass, so placeholders
	 * added while filling (such as superclasses) are filled in the same loop.
	 */
	void fillInUnknownTypes() throws IDEError {
		for (int i = 0; i < pendingUnknownTypes.size(); i++) {
			( (DebugUnknownType) pendingUnknownTypes.elementAt(i)).fillInType();
		}
		pendingUnknownTypes.clear();
	}

	/**
	 * Creates or finds a placeholder and fills all pending ones at once.
	 */
	DebugUnknownType getUnknownType(int module, int classIndex) throws IDEError {
		DebugUnknownType dut = getUnknownTypeNoDebugRequest(module, classIndex);
		fillInUnknownTypes();
		return dut;
	}

	/**
	 * Returns a placeholder for a class without loaded debug info, one per (module, index) for the
	 * session, queued to be filled later; (0, 0) stands for null. It sends nothing, so it is safe
	 * to use in the middle of a reply.
	 */
	DebugUnknownType getUnknownTypeNoDebugRequest(int module, int classIndex) throws IDEError {
		if (module == 0 && classIndex == 0) { // null
			return null;
		}
		Long key = new Long( (long) module << 32 | classIndex);
		DebugUnknownType dut = (DebugUnknownType) debugInfoCache.get(key);
		if (dut == null) {
			dut = new DebugUnknownType(module, classIndex);
			debugInfoCache.put(key, dut);
			pendingUnknownTypes.addElement(dut);
		}
		return dut;
	}

	/**
	 * Reads module and class index; classes without debug info become placeholders.
	 */
	private Type readClassType() throws IDEError {
		int module = getInt();
		int clsIndex = getInt();
		Type dt = getClassType(module, clsIndex);
		if (dt != null) {
			return dt;
		} else {
			return getUnknownTypeNoDebugRequest(module, clsIndex);
		}
	}

	/**
	 * get an array type from the input stream
	 */

	protected DerivedType getArrayType() throws IDEError {
		// Reads the element count, dimension count and element type; class element types read
		// module and index as well. Example: int elements, size 5 and 2 dimensions give
		// 'int[5][]'. A missing element type gives null.
		int size = getInt();
		int dims = getByte();
		int type = getByte();
		Type baseType;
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
		for (int i = 1; i < dims; i++) {
			name += "[]";
		}
		return new DerivedType(name, 8, size, baseType, dims);
	}

	/**
	 * get a base type from the input stream
	 */

	protected PrimitiveType getBaseType() throws IDEError {
		// Reads a type id byte from the reply.
		int type = getByte();
		return getBaseType(type);
	}

	/**
	 * get a value from the input stream
	 */

	protected DebugValue getValue(int type) throws IDEError {
		// Reads a value of the given type from the current reply: boolean and byte one byte, char
		// and short two, int and float four, long and double eight. References read four bytes and
		// then look up the object type, which may send request 26, so callers read them last.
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
			// Void and unknown ids read nothing and give a void value of 0.
			case 10:
			default:
				return new DebugValue(host, _baseTypes[10], (long) 0);
		}

	}

	/**
	 * 7 reads a class, 8 an array type; anything else, and any lookup that gives null, becomes
	 * void.
	 */
	Type readObjectType(int type) throws IDEError {
		Type o;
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
	 * Creates entries on demand, so callers never see null.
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
	 * Forces fresh type lookups; NotifyThread calls it before reading the type of a thrown or new
	 * object.
	 */
	protected synchronized void clearObjectTypeCache() {
		Enumeration e = _cache.objectInfo.elements();
		while (e.hasMoreElements()) {
			ObjectInfo oi = (ObjectInfo) e.nextElement();
			oi.objectType = null;
		}
	}

	void setObjectType(Integer key, Type type) {
		ObjectInfo oi = getObjectInfo(key);
		oi.objectType = type;
	}

	/**
	 * retrieve the requested object's Type.
	 */

	public synchronized Type getObjectType(int object) throws IDEError {
		// Request 26 gives the type of an uncached object; placeholders queued while reading it
		// are filled afterwards.
		Integer key = new Integer(object);

		Type o = getObjectInfo(key).objectType;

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
		// noValue marks the size unfetched; request 94 fills it. A size of 0 is recomputed from
		// the array type as element count times element size: char[10] gives 10 x 2 = 20.
		Integer key = new Integer(object);
		int size = getObjectInfo(key).objectSize;
		if (size == ObjectInfo.noValue()) {
			cmd(94, object);
			size = unsignedShortReply();
			getObjectInfo(key).objectSize = size;
		}
		if (size == 0) { // for arrays, compute the size from the element type
			Type type = getObjectType(object);
			if (type instanceof DerivedType) {
				DerivedType at = (DerivedType) type;
				size = at.getSize() * at.getBaseType().getSize();
				getObjectInfo(key).objectSize = size;
			}
		}
		return size;
	}

	/**
	 * get the type info for a string
	 */

	synchronized Type getStringType(int object) throws IDEError {
		// Needs 1.3; request 89 gives the type of the string's backing array.
		if (!versionCheck(1, 3)) {
			return null;
		}
		Integer key = new Integer(object);
		Type o = getObjectInfo(key).stringType;
		if (o == null) {
			cmd(89, object);
			o = readObjectType(byteReply());
			getObjectInfo(key).stringType = o;
		}
		fillInUnknownTypes();
		return o;
	}

	/**
	 * Only for java.lang.String: renders the backing char or byte array with escapes. Any other
	 * type, a missing array type or an IDEError gives null.
	 */
	String stringDisplay(DebugClass type, int ref) {
		try {
			if (!type.getFullName().equals("java.lang.String")) {
				return null;
			}
			Type fieldType = getStringType(ref);
			if (fieldType == null) {
				return null;
			}
			if (! (fieldType instanceof DerivedType)) {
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
		// One request 102 for a char range on 1.8+; null before.
		if (versionCheck(1, 8)) {
			cmd(102, ref, offset, count);
			return charArrayReply();
		}
		return null;
	}

	synchronized String arrayToString(Type fieldType, int ref, int offset,
			int count, boolean useCharEscapes) throws IDEError {
		// Key: ref in the high word, offset and count in 16 bits each. A count of -1 means to the
		// end of the array.
		Long key = new Long( ( ( (long) ref) << 32) + ( (offset & 0xFFFF) << 16) +
				(count & 0xFFFF));
		Hashtable cache = useCharEscapes ? _cache.arrayAsString : _cache.arrayAsBytes;
		String arrayAsString = (String) cache.get(key);
		if (arrayAsString != null) {
			return arrayAsString;
		}
		DerivedType at = (DerivedType) fieldType;
		Type baseType = getBaseType(at);
		// Only one-dimensional byte or char arrays are rendered; anything else gives null.
		if (baseType.getId() != 2 && baseType.getId() != 3) {
			return null;
		}
		if (at.getNesting() != 1) {
			return null;
		}
		char[] ca;

		int size = at.getSize();
		if (count == -1) {
			count = size;
		}
		// The range must fit: size 10, offset 4 and count 7 give null.
		if (offset + count > size) {
			return null;
		}
		// With whole strings on 1.8+, chunks are requested with 102 until the count is used up.
		// Without them, one 102 request takes whatever the VM returns. Before 1.8 elements are
		// fetched one by one, capped at 100 when whole strings are off.
		boolean wantWholeString = host.getShowWholeStrings();
		if (wantWholeString) {
			if (versionCheck(1, 8)) {
				Vector v = new Vector();
				// A reply may carry fewer chars than asked for; offset and count advance by what
				// arrived.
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
		// Escaped text is cached in arrayAsString and raw text in arrayAsBytes, so both forms can
		// be kept for the same range.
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
	 * Stores the raw string in both tables, so the short cheap preview is replaced by the full
	 * value.
	 */
	synchronized void getFullStringValue(Type type, int ref)
			throws IDEError {
		if (! (type instanceof DerivedType)) {
			return;
		}
		Integer key = new Integer(ref);
		if ( (String) _cache.fullStringValues.get(key) != null) {
			return;
		}

		DerivedType at = (DerivedType) type;
		String str = arrayToString(at, ref, 0, -1, false);
		_cache.fullStringValues.put(key, str);
		_cache.cheapStringValues.put(key, str);
	}

	/**
	 * Cache only, no request; null when no preview or full value has been read.
	 */
	synchronized String getCheapStringValue(int ref) {
		Integer key = new Integer(ref);
		return (String) _cache.cheapStringValues.get(key);
	}

	/**
	 * Request 80; getThreads uses it to find which thread holds the object a thread waits on.
	 */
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

	/**
	 * Before 1.20 it reports a single lock without asking; otherwise request 115.
	 */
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
		// Request 31 returns a type byte and the value, cached per (array, index).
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
		// The cache key ignores req, so reads through 27 and 28 share one slot per offset.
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
	 * Instance field offsets in debug info are relative to their class, so the sizes of all
	 * superclasses are added. Example: a field at 4 in C, where C's superclass has size 8 and that
	 * one's superclass size 4, gives 16.
	 */
	int fieldOffset(DebugField f) throws IDEError {
		int offset = f.getOffset();
		for (DebugClass svper = getSuperClass(getClassType(f)); svper != null;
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
		// Fields whose type is 8 bytes wide use request 28; others 27.
		int offset = fieldOffset(f);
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
		// Linear search over the cached module table; null for an unknown handle.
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
		// 0 for an unknown handle.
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
		// Creates the string on the target and returns its ref; cmd truncates text past 1019
		// chars.
		cmd(42, str);
		return intReply();
	}

	/**
	 * return the address of the first instruction in the given class' start function
	 */

	public DebugAddress startAddress(DebugClass cls) throws IDEError {
		// Address of the class's first method; null when the class has none.
		int module = cls.getModuleId();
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
		// The method's module comes from its resolved class, and the ip from the start of its
		// scope.
		return new DebugAddress(getClassType(method).getModuleId(),
				method.getScope().getStart());
	}

	/**
	 * Run the garbage collector.
	 */

	public synchronized void GC() throws IDEError {
		// Refused during a before-GC stop (142); afterwards every cached fact is reloaded.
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
		// These three requests (162, 163, 164) need 1.44, and each drops the matching cached array
		// so it is fetched again.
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
		// Needs 1.7; request 99 returns a length and then that many refs, and a length of 0 gives
		// null.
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
		// Logged as deprecated on 1.6+ but still sent.
		if (versionCheck(1, 6)) {
			host.logError(new IDEError("Deprecated"));
		}
		// Key: ref in the high word, and 16 bits each of the two filter refs.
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
		// Logged as deprecated on 1.6+, still sent, and cached per ref.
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



    /**
     * Unused by the code in this file.
     */
    private static final int            FLAG_NONE          = 0;





    /**
     * Result of invokeMethod.
     */
    public static class InvokeResult {
        /**
         * _value is the raw return value (two words for long and double) or, with _exception, the
         * ref of the thrown object.
         */
        boolean _exception;
        long    _value;

        public void finalize() throws Throwable {
            ObjectCounter.remove(this);
            super.finalize();
        }

        InvokeResult(boolean exception, long value) {
            ObjectCounter.add(this);
            _exception = exception;
            _value = value;
        }

        /**
         * Set for exceptions and for reference return types 7 and 8.
         */
        boolean _object;

        InvokeResult(boolean exception, long value, boolean object) {
            this(exception, value);
            _object = object;
        }

        /**
         * getResult and getValue return the same field.
         */
        public long getResult() {
            return _value;
        }

        /** The result names an object: the thrown exception or an object the method returned. */
        public boolean isObject() {
            return _object;
        }

        public boolean isException() {
            return _exception;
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
        // Key: 16 bits each of the two filter refs.
        Integer key = new Integer(((referencesFrom & 0xffff) << 16) + (referencesTo & 0xffff));
        Integer i = (Integer) this._cache.numValidRefs.get(key);
        if (i == null) {
            cmd(54, referencesTo, referencesFrom);
            i = new Integer(intReply());
            this._cache.numValidRefs.put(key, i);
        }
        return i.intValue();
    }

    /**
     * Answers from the links bulkObjectLoadCodeReferences stored. On 1.6+ a missing link is logged
     * and treated as the end (0); only older VMs are asked with 59. The low word of the stored
     * Long is the next number.
     */
    synchronized int nextCodeReference(int codeRef, int referencesTo, boolean recursive) throws IDEError {
        Long key = new Long(((long) referencesTo << 32) + codeRef);
        Hashtable nextCodeRefCache = getCodeRefCache(referencesTo, recursive).nextCodeReference;
        Long l = (Long) nextCodeRefCache.get(key);
        if (l == null) {
            if (versionCheck(1, 6)) {
                host.logError(new IDEError("Deprecated"));
                l = new Long(((long) referencesTo << 32) + 0);
            } else {
                cmd(59, codeRef, referencesTo);
                l = new Long(((long) referencesTo << 32) + intReply());
            }
            nextCodeRefCache.put(key, l);
        }
        return (int) l.longValue();
    }

    /**
     * -1 before 1.5; otherwise cached, or request 92.
     */
    synchronized int getCodeReferenceLocal(int refTo, boolean recursive, int codeRef) throws IDEError {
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

    /**
     * null before 1.5; otherwise cached, or request 93 for module and ip.
     */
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

    /**
     * Before 1.5 the target ref itself is returned. A ref that was not cached is logged and gives
     * 0, with no request.
     */
    synchronized int getCodeReferenceRef(int refTo, boolean recursive, int codeRef) throws IDEError {
        if (!versionCheck(1, 5)) { return refTo; }
        Integer key = new Integer(codeRef);
        Hashtable codeReferenceRef = getCodeRefCache(refTo, recursive).codeReferenceRef;
        Integer i = (Integer) codeReferenceRef.get(key);
        if (i == null) {
            host.logError(new IDEError("Deprecated"));
            return 0;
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

    /**
     * Request 63 gives the info as a byte; bulk loads store 4 or 8 here.
     */
    synchronized int getCodeReferenceInfo(int refTo, boolean recursive, int codeRef) throws IDEError {
        Integer key = new Integer(codeRef);
        Hashtable codeReferenceInfo = getCodeRefCache(refTo, recursive).codeReferenceInfo;
        Integer i = (Integer) codeReferenceInfo.get(key);
        if (i == null) {
            if (versionCheck(1, 6)) {
                host.logError(new IDEError("Deprecated"));
            }
            cmd(63, codeRef);
            i = new Integer(byteReply());
            codeReferenceInfo.put(key, i);
        }
        return i.intValue();
    }

    /**
     * Request 71 gives the handle after the given one.
     */
    public synchronized int getNextEventLog(int handle) throws IDEError {
        cmd(71, handle);
        return intReply();
    }

    public synchronized int getNumEventLogEntries() throws IDEError {
        cmd(72);
        return intReply();
    }

    /**
     * Caches one entry at a time by handle. Fields arrive as GUID, name, event type, time,
     * severity, data. Only request 168 (1.49+) reads the data with overflow escapes.
     */
    void getEventLogInfo(int handle) throws IDEError {
        if (this._cache.eventLogInfo.handle == handle) { return; }
        boolean allowLargeArrays;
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
        cmd(78, handle, frame);
        return intReply();
    }

    public synchronized String getEventLogDetailMessage(int handle) throws IDEError {
        cmd(79, handle);
        return stringReply();
    }

    /**
     * Request 57 gives the reference bits. When bit 0 is set, which isValidRef treats as valid,
     * the allocation site comes from 55 (simulator only) and the pid from 56 (simulator, or device
     * from 1.36). noValue marks refInfo unfetched.
     */
    protected ObjectInfo getCachedRefInfo(int ref) throws IDEError {
        Integer i = new Integer(ref);
        ObjectInfo oi = getObjectInfo(i);
        if (oi.refInfo == ObjectInfo.noValue()) {
            cmd(57, ref);
            int bits = byteReply();
            int module = 0;
            int ip = 0;
            int pid = 0;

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

    /**
     * Request 108, from 1.13.
     */
    public synchronized void killDebugee() throws IDEError {
        if (!versionCheck(1, 13)) { return; }
        cmd(108);
        noReply();
    }

    public synchronized boolean isValidRef(int ref) throws IDEError {
        return (getCachedRefInfo(ref).refInfo & 1) != 0;
    }

    synchronized boolean isGroupedRef(int ref) throws IDEError {
        // Bit 1 of the reference bits.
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

    /**
     * Builds the root set once per cache: one array from 1.48 (167), a zero-terminated list from
     * 1.38 (146). Older VMs get an empty set, so every query is false.
     */
    synchronized boolean getIsRootObject(int ref) throws IDEError {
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
     * Little-endian: bytes 0x34 and 0x12 give 0x1234.
     */
    protected char fetchChar(byte[] b, int i) {
        char c = (char) (b[i] & 0xff);
        c += b[i + 1] << 8;
        return c;
    }

    /**
     * Disassembles the whole scope, from start to end.
     */
    protected Vector disasm(DebugMethod method) throws IDEError {
        AddressRange scope = method.getScope();
        return disasm(getClassType(method).getModuleId(), scope.getStart(), scope.getEnd() - scope.getStart());
    }

    /**
     * Cached by longKey(module, (ip << 16) + len). Code is fetched in hunks (157 with escapes from
     * 1.40, 37 before), and each hunk is patched with the zero-terminated records that readOpcode
     * also reads. Fetching continues until len bytes arrived or an empty hunk returns; then the
     * hunks are joined and decoded into DebugByteCodeLines.
     */
    protected synchronized Vector disasm(int module, int ip, int len) throws IDEError {
        Long key = longKey(module, (ip << 16) + len);
        Vector v = (Vector) this._byteCodeCache.get(key);
        if (v != null) { return v; }
        v = new Vector();
        int got = 0;
        Vector hunks = new Vector();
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
        // The joined buffer holds only the bytes that actually arrived.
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
                // Names and fixed operand sizes come from VMDebugData, indexed by opcode (0 to 511
                // with the 216 prefix).
                String line = VMDebugData.opNames[opcode];
                int opLen = VMDebugData.opSizes[opcode];
                // Size -1 marks variable-length instructions sized from a little-endian count at
                // the operand start. Opcode 47 takes 6 + 2 x count bytes, opcode 163 takes 4 + 4 x
                // count, and others 4 + 6 x count. Example: opcode 47 with count 3 takes 12
                // operand bytes.
                if (opLen == -1) {
                    if (opcode == 47) {
                        opLen = 6 + 2 * fetchChar(code, i);
                    } else {
                        opLen = 2 + (opcode == 163 ? 4 : 6) * fetchChar(code, i) + 2;
                    }
                }
                // Operand bytes are appended in hex; a decode that runs past the end throws, and
                // the catch keeps the lines decoded so far.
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
     * Cached per method on top of the address-keyed cache.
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

    /**
     * Method invocation needs 1.20.
     */
    boolean invokeMethodSupported() {
        return versionCheck(1, 20);
    }

    /**
     * Calls toString on the target and renders the resulting String; null when no String ref comes
     * back.
     */
    synchronized String invokeToString(int ref) throws IDEError {
        ref = objectToString(ref);
        if (ref == 0) { return null; }
        return stringDisplay((DebugClass) getObjectType(ref), ref);
    }

    /**
     * Finds the first toString in the class chain that lacks attribute 0x2 (STATIC in
     * attributeText), has one parameter, which receives the object ref in the call below, and
     * returns java.lang.String. It invokes it and returns the String ref, or 0 on any failure or
     * thrown exception.
     */
    synchronized int objectToString(int ref) {
        try {
            if (ref == 0) { return 0; }
            Type type = getObjectType(ref);
            if (type == null) { return 0; }
            if (!(type instanceof DebugClass)) { return 0; }
            DebugClass ct = (DebugClass) type;

            DebugMethod method = null;
            DebugClass stringType = null;
            while (method == null && ct != null) {
                for (int i = 0; i < ct.getNumMethods(); i++) {
                    DebugMethod m = ct.getMethod(i);
                    if (m.getName().equals("toString")) {
                        if ((m.getAttributes() & 2) == 0 && m.getNumParameters() == 1) {
                            Type returnType = getType(m);
                            if (returnType instanceof DebugClass) {
                                stringType = (DebugClass) returnType;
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

            // Invoked with return type 7 and the object ref as its only argument.
            InvokeResult rc = invokeMethod(getClassType(method).getModuleId(), method.getScope().getStart(), 7,
                    new int[] { 7 }, new long[] { ref });
            if (rc.exceptionThrown() == true) { return 0; }
            return (int) rc.getValue();
        } catch (Throwable th) {
            return 0;
        }
    }

    /**
     * Sends request 117 with the method's module and start ip, the parameter count and the return
     * type, then a type byte and a value per parameter: 8 bytes for long and double, 4 for others.
     * The reply is an exception flag, then the exception ref or the return value. Unless
     * methodCallAllowed is set, modificationAllowed must pass first.
     */
    synchronized InvokeResult invokeMethod(int module, int ip, int returnType, int[] parmTypes, long[] parms) throws IDEError {
        if (!this.methodCallAllowed) {
            modificationAllowed();
        }
        // Counts 32-bit words for the packet length: longs and doubles take two.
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

        boolean exception = (byteReply() != 0);
        long value;
        if (exception) {
            value = getInt();
        } else if (returnType == 6 || returnType == 12) {
            value = getLong();
        } else {
            value = getInt();
        }
        // From 1.23, output printed during the call is drained with 126 (173 with timestamps from
        // 1.51) until an empty string.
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
        // The call may have changed program state, so every cached fact is reloaded.
        loadCache();
        return new InvokeResult(exception, value, exception || returnType == 7 || returnType == 8);
    }

    /**
     * Needs 1.21; request 118. Only class and array types are cached and returned; anything else
     * gives null.
     */
    synchronized Type getClassObjectType(int ref) throws IDEError {
        Integer key = new Integer(ref);
        Type type = (Type) this._cache.classObjectType.get(key);
        if (type == null) {
            if (!versionCheck(1, 21)) { return null; }
            cmd(118, ref);
            type = readObjectType(byteReply());
            if (!(type instanceof DebugClass) && !(type instanceof DerivedType)) { return null; }
            this._cache.classObjectType.put(key, type);
        }
        fillInUnknownTypes();
        return type;
    }

    /**
     * Class object ref for a type, cached per Type instance. Classes are identified by module and
     * offset, and arrays by nesting plus either the element class's module and offset or a
     * primitive id. Anything else is asked as void (10). Before 1.21 the answer is 0.
     */
    synchronized int getClassObject(Type type) throws IDEError {
        Integer clsObject = (Integer) this._cache.classObject.get(type);
        if (clsObject == null) {
            if (!versionCheck(1, 21)) {
                clsObject = new Integer(0);
            } else if (type instanceof DebugClass) {
                DebugClass ct = (DebugClass) type;
                cmd(119, 7, ct.getModuleId(), ct.getOffset());
                clsObject = new Integer(intReply());
            } else if (type instanceof DerivedType) {
                DerivedType at = (DerivedType) type;
                Type baseType = getBaseType(at);
                if (baseType instanceof DebugClass) {
                    DebugClass bct = (DebugClass) baseType;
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


/**
 * BaseDebugAPI provides low-level device debugging.
 *
 * @see VMConst
 */
	/**
	 * DebugJar entries built from "Debug" bundle lines.
	 */
	/**
	 * DebugJar entries built from "Jars" bundle lines.
	 */
	/**
	 * JarInfo entries read from the build bundle.
	 */
	/**
	 * DebugJar entries built from "Source" bundle lines.
	 */

	// mirror base directory, read from the first line of the mirror file
	// files already warned about as having no mirror
	// file to mirror file cache
	private static final int VALUE_TWO = 2;
	/**
	 * Unused by the code in this file.
	 */
	private static final int VALUE_THREE = 3;

	
	//--------------------------- screen io
	/**
	 * Interface used to grab screen output from device.
	 */
	public interface ByteSink {
		/**
		 * Receives each chunk of raw screen bytes as getScreenBuffer reads it.
		 */
		public void write(byte b[], int off, int len) throws IOException;
		public void flush()throws IOException;
	}


	static class JarInfo {
		/**
		 * Bundle line types; addBuildBundle sets them from the first column of each line.
		 */
		public static final int DEBUG = 0;
		public static final int SOURCE = 1;
		public static final int FLEDGE = 2;
		public static final int JVM = 3;
		public static final int SPECIAL = 4;
		public static final int NATIVESOURCE = 5;
		public static final int JARS = 6;
		/**
		 * originalName is the path as written in the bundle, jar the local path after cacheFile,
		 * and root the entry prefix with forward slashes. searchFirst is set for lines after a '!
		 * search first' marker.
		 */
		int type;
		String originalName;
		String jar;
		String root;
		boolean searchFirst;

		public void finalize() throws Throwable {
			ObjectCounter.remove(this);
			super.finalize();
		}

		JarInfo() {
			ObjectCounter.add(this);
		}
	}

	/**
	 * capture screen output from VM.
	 * @param screenOut  optional output stream
	 * @param firstUpdate if false, don't return unchanged cache.
	 * @return cached screen, or null if unchanged or unavailable
	 */
	public IconData getScreenBuffer(ByteSink screenOut, boolean firstUpdate) 
					throws IDEError, IOException {
		// Needs 1.29. The first 136 reply gives an int, width, height, an unused int, the byte
		// size and the crc. A matching crc with an image already built sends 0 and returns the
		// cache only on firstUpdate. Otherwise 136 is repeated to pull (length, offset, bytes)
		// chunks into frontBuffer until a zero length, and the RGB565 pixels are converted into a
		// new image.
		if( !versionCheck(1, 29)) {
			// screen capture not supported
			return null;
		}
		// get width, height, bits per pixel (unused), size and crc
		cmd(136);
		intReply();
		int width = getInt();
		int height = getInt();
		getInt();
		int size = getInt();
		int crc = getInt();
		// The 0 request acknowledges the capture that will not be transferred.
		if( crc == _screenCache.crc && _screenCache.icon != null) {
			cmd(0);
			noReply();
			if( !firstUpdate) {
				// avoid needless updates
				return null;
			}
			return _screenCache;
		}
		// The buffer is allocated once, with the first size seen.
		if( _screenCache.frontBuffer == null) {
			_screenCache.frontBuffer = new byte[ size];
		}

		byte[]  frontBuffer = _screenCache.frontBuffer;
		int got = 0;
		while(true) {
			// get all of it.
			cmd(136);
			int len = intReply();
			if( len == 0) {
				break;
			}
			got += len;
			// Chunks carry their own offset, so they may arrive in any order.
			int offset = getInt();
			// get bytes from buffer
			for(int i = 0; i < len; i++) {
				frontBuffer[ offset + i] = (byte) getByte();
			}
			if( screenOut != null) {
				screenOut.write(frontBuffer, offset, len);
			}
		}

		// No bytes means no new image; the cache is left unchanged.
		if( got == 0) {
			// nothing was read
			return null;
		}
		// each pair of bytes in frontBuffer represents a 5/6/5 R,G,B value.
		int intSize = size / 2;
		int[] rgb = new int[ intSize];
		int alpha = 0xff;
		// Pixels are little-endian 16-bit RGB565 values.
		for(int i = 0, byteIndex = 0; i < intSize; i++) {
			int rgb565 = 0;
			rgb565 += (frontBuffer[ byteIndex++] &0xff);
			rgb565 += (frontBuffer[ byteIndex++] &0xff) <<8;
			// Each 5 or 6-bit channel is widened to 8 bits by shifting left and copying its top
			// bits into the new low bits, so full scale stays full scale: red 0x1F becomes 0xF8 |
			// 0x07 = 0xFF, and green 0x3F becomes 0xFC | 0x03 = 0xFF.
			int r = (rgb565 & 0xf800) >> 11;
			r <<= 3;	// make it match 8 bit
			r |= (r >> 5);
			int g = (rgb565 & 0x07e0) >> 5;
			g <<= 2;	// make it match 8 bit
			g |= (g >> 6);
			int b = (rgb565 & 0x001f);
			b <<= 3;	// make it match 8 bit
			b |= (b >> 5);
			rgb[ i] =  (alpha << 24) + (r << 16) + (g<<8) + (b<<0);
		}

		// The image itself stores RGB565, so setRGB converts the ARGB values back.
		BufferedImage img = new BufferedImage( width, height, BufferedImage.TYPE_USHORT_565_RGB);
		img.setRGB(0, 0, width, height, rgb, 0, width);
		_screenCache.icon = new ImageIcon( img);
		_screenCache.crc = crc;

		return _screenCache;
	}

	/**
	 * pass single input event to VM
	 * @param device
	 * @param event
	 * @param subMessage
	 * @param data0
	 * @param data1
	 */
	public void pushEvent(int device, int event, int subMessage, int data0, int data1) throws IDEError {
		// Needs 1.29; request 137 with the five event ints.
		if( !versionCheck(1, 29)) {
			// no event services.
			return;
		}
		cmd(137, device, event, subMessage, data0, data1);
		noReply();
	}
	//-----------------------------------------------------
	protected void sayln(Object x) {
		// Indents by four blanks per _indent level.
		Util.sayln(Util.blanks(_indent * 4) + (x == null ? "null" : x.toString()));
	}

	protected void say(Object x) {
		Util.say(x);
	}

	protected void sayln() {
		sayln("");
	}

	protected void say() {
		say("");
	}

	/**
	 * Builds space-separated flag names in bit order. Bits without a name here, such as 0x1000 and
	 * 0x2000, are left out.
	 */
	protected String attributeText(int attributes) {
		String str = "";
		if( ( attributes & 0x1) != 0) {
			str += "NATIVE ";
		}
		if( ( attributes & 0x2) != 0) {
			str += "STATIC ";
		}
		if( ( attributes & 0x4) != 0) {
			str += "VIRTUAL ";
		}
		if( ( attributes & 0x4) != 0) {
			str += "FIELD ";
		}
		if( ( attributes & 0x8) != 0) {
			str += "METHOD ";
		}
		if( ( attributes & 0x10) != 0) {
			str += "CONSTRUCTOR ";
		}
		if( ( attributes & 0x20) != 0) {
			str += "FINAL ";
		}
		if( ( attributes & 0x40) != 0) {
			str += "PUBLIC ";
		}
		if( ( attributes & 0x80) != 0) {
			str += "PROTECTED ";
		}
		if( ( attributes & 0x100) != 0) {
			str += "PRIVATE ";
		}
		if( ( attributes & 0x200) != 0) {
			str += "LOCAL ";
		}
		if( ( attributes & 0x400) != 0) {
			str += "INTERFACE ";
		}
		if( ( attributes & 0x800) != 0) {
			str += "SYNCHRONIZED ";
		}
		if( ( attributes & 0x4000) != 0) {
			str += "CLASSINIT ";
		}
		return str;
	}
	/**
	 * return File to use for local mirroring, or f itself if no mirror is configured.
	 * @param f
	 * @return File file
	 * @throws IDEError
	 */
	private File resolveMirror(File f) throws IDEError {
		// Returns f when no mirror name is configured. A remembered mirror that still exists is
		// returned at once. Otherwise f is mapped under baseDir, and a mirror that exists is
		// remembered. When none exists and getEnforceMirror is set, an IDEError is thrown.
		String mirrorName = host.getDebugMirrorName();
		if( mirrorName == null || mirrorName.length() == 0) {
			return f;
		}

		File mirror = (File)methodCache.get(f);
		if( mirror != null && mirror.exists()) {
			// already known to us, quick exit
			return mirror;
		}

		// first, build a baseDir that includes mirror dir.
		if( baseDir == null) {
			// baseDir is read once, from the first line of the mirror file in
			// SharedMirrorDirectory.
			File mirrorFile = cacheIfNetworkFile( 
								new File( 
									host.getProperties().getStringProperty("SharedMirrorDirectory") + 
									File.separator + 
									mirrorName));
			if( mirrorFile.exists()) {
				InputStream in = null;
				BufferedReader rdr = null;
				try {
					in = new FileInputStream(mirrorFile);
					// The buffer size is at least 1, because BufferedReader rejects 0 and
					// available() may return 0.
					rdr = new BufferedReader(new InputStreamReader(in), Math.max(1, in.available()));
					String line;
					if( ( line = rdr.readLine()) != null) {
						// use this, XXX assumes its a local drive, not \\foo
						baseDir =  line;
					}
				} catch( IOException ioe) {
				} finally {
					try {
						if( rdr != null) {
							rdr.close();
						}
					} catch( IOException ioe) { }
					try {
						if( in != null) {
							in.close();
						}
					} catch( IOException ioe) { }
				}
			}
		}

		// look for the file under the mirror base directory
		mirror = f;
		String path = f.getPath();
		String subMirror;
		// Only each first shared directory is mapped: files under the bundle directory go to
		// baseDir/BundleInfo/..., files under the jar cache to baseDir/JarCache/....
		if( path.startsWith( host.getSharedBundleDirectories()[0])) {
			subMirror = File.separator + "BundleInfo" + 
						path.substring( host.getSharedBundleDirectories()[0].length());
		} else if( path.startsWith( host.getSharedJarCacheDirectories()[0])) {
			subMirror = File.separator + "JarCache" + 
						path.substring( host.getSharedJarCacheDirectories()[0].length());
		} else {
			// we don't mirrior from this source
			subMirror = null;
		}
		File cached;
		if( subMirror != null) {
			// Other files are looked for under baseDir at a path built from their full original
			// path.
			cached = new File( baseDir + subMirror);
		} else {
			// use mirror that includes the full original path
			cached = Util.makeTempFile( baseDir, f.getPath());
		}
		// The mirror candidate itself may be copied to the network cache.
		cached = cacheIfNetworkFile( cached);
		if( cached.exists()) {
			mirror = cached;
			methodCache.put( f, mirror);
		}


		if( mirror == f && mirrorName != null	&& host.getEnforceMirror()) {
			throw new IDEError("No mirror found for " + f);
		}

		return mirror;
	}
	
	

	/**
	 * Returns the mirrored or cached copy of a file, or null if only
	 * mirrored files are allowed and none exists.
	 *
	 * @param f
	 */
	public File cacheFile(File f) throws IDEError {
		// With mirroring active and no mirror found, it warns once per file. It then returns null
		// when OnlyMirroredFiles is set, or a forced cache copy when CacheNonMirroredFiles is set.
		// Every other case goes through the CacheNetworkFiles handling.
		File orig = f;
		f = resolveMirror(f);

		if( baseDir != null && f.equals( orig)) {
			if( pendingModules.get( f) == null) {
				// allow warning only once per file
				host.printDebugMessage( "Warning: no mirror for " + f + "\n");
				pendingModules.put( f, f);
			}
			if( host.getProperties().getBoolProperty("OnlyMirroredFiles")) {
				return null;
			}
			if( host.getProperties().getBoolProperty("CacheNonMirroredFiles")) {
				return forceCacheFile( f);
			}
		}

		return cacheIfNetworkFile( f);
	}

	/**
	 * Runs the task with a progress callback that ignores progress.
	 */
	public void runWithProgress(DebugAPIHost _ide, String title, ProgressRunnable r,
										String target) throws IDEError {
		// Runs the task on the caller's thread with a callback that ignores progress.
		ProgressCallback pc = new ProgressCallback() {
			public void setProgress(int complete, int total) {}
			public void setTitle(String title) {}
			public void done() {}
		};
		r.run(pc);
	}
	/** 
	 * copy file to the local cache if network files are to be cached.
	 * @param f
	 * @throws IDEError
	 */
	private File cacheIfNetworkFile(File f) throws IDEError {
		// Copies only when CacheNetworkFiles is set; otherwise f is returned.
		if( ! host.getProperties().getBoolProperty("CacheNetworkFiles")) {
			return f;
		}
		return forceCacheFile( f);
	}

	/**
	 * copy file to cache dir
	 * @param f
	 * @throws IDEError
	 */
	public File forceCacheFile(File f) throws IDEError {
		// put this in a virtual cache
		String cachePath = host.getNetworkCachePath();
		// Copies f into the netcache folder under the network cache path, once; paths already
		// inside the cache are returned as they are.
		if( f.getPath().startsWith( cachePath)) {
			// already cached guy
			return f;
		}
		File cached = Util.makeTempFile( cachePath, "netcache", f.getPath());
		if( !cached.exists()) {
			File cachedNotExists = Util.makeTempFile( 
										cachePath, "netcache", 
										f.getPath() + ".not_exists");
			try {
				// A '.not_exists' marker from an earlier miss makes the call return the cache path
				// without looking at the source again.
				if( cachedNotExists.exists()) {
					// we've tried already and failed
					return cached;
				}
				// With TestCacheNetworkFiles, every cache miss becomes an error.
				if( host.getProperties().getBoolProperty("TestCacheNetworkFiles")) {
					throw new IDEError("Not in cache: "+f);
				}
				// A missing source leaves the marker; the returned cache path does not exist.
				if( !f.exists()) {
					cachedNotExists.createNewFile();
					return cached;
				}
				// copy guy to cache
				cached.getName();
				CopyTask copyTask = new CopyTask( f.getPath(), cached.getPath());
				runWithProgress( host, "Caching file", copyTask, f.getPath());
				// A failed or stopped copy deletes the partial file and throws; IOExceptions from
				// creating the marker are ignored.
				if( copyTask.failed()) {
					cached.delete();
					throw new IDEError("Caching cancelled");
				}
			} catch( IOException ioe) {
			}
		}
		return cached;
	}

	/**
	 * True in RIM mode when the build bundle has entries.
	 */
	public boolean haveBuildBundle() {		
		// Bundles are used only when the host's getInRIMMode flag is set and bundle entries exist.
		return host.getInRIMMode() && debugFiles.size() != 0;
	}
	//-----------------------------------------------------
	/**
	 *  clear build bundle
	 */
	public void clearBuildBundle() {
		// Only the JarInfo list is cleared; setJarFiles rebuilds the jar lists from it.
		debugFiles = new Vector();
	}
	//---------------------------------------------------------------
	public void initBuildBundle() throws IDEError {
		// suppress print strings for old net_rim_cldc modules
		int[] modules = getModules();
		// The core module named in the test gets print strings suppressed when its timestamp is
		// below the fixed cutoff.
		for(int i = 0; i < modules.length; i++) {
			if( getModuleName(modules[i]).equals("net_rim_cldc")) {
				int moduleTime = getModuleTime(modules[i]);
				if(moduleTime < 1118761518) {
					supressPrintStrings();
				}
			}
		}
		// Rebuilds the bundle list from bundles matching the loaded modules, then the jar lists.
		clearBuildBundle();
		addExtraBundleInfo(modules);
		setJarFiles();
	}
	
	//---------------------------------------------------------------
	/**
	 * extractNativeSource
	 * @param file destination directory
	 * @throws IDEError
	 */
	public void extractNativeSource(File file, boolean justCache) throws IDEError {
		// Extracts native sources listed by NativeSource bundle entries, using the '.natives' list
		// file, into the 'src' folder.
		extractJarsOfType(file, JarInfo.NATIVESOURCE, ".natives", "src", justCache);
	}
	//-----------------------------------------------------
	/**
	 * extractJarsOfType
	 * @param file base destination top-level directory
	 * @param type  as per JarInfo
	 * @param dirExt extension to use on directory name
	 * @param dstDir append to base destination to obtain dstpath
	 * @throws IDEError
	 */
	private void extractJarsOfType(File file, int type, String dirExt, String dstDir, boolean justCache)throws IDEError {
		// An IO error stops the loop silently.
		try {
			for(int i = 0; i < debugFiles.size(); i++) {
				JarInfo ji = (JarInfo)debugFiles.elementAt(i);
				String dstpath = file.getPath();
				if( ji.type == type) {
					extractFromJarInfo(dstpath, ji, dirExt, dstDir, justCache);
				}
			}
		} catch( IOException ieo) {
		}
	}
	//-----------------------------------------------------
	/**
	 * extractFromJarInfo get natives from JarInfo
	 * @param dstPath
	 * @param ji
	 * @param dirExt
	 * @throws IOException
	 * @throws IDEError
	 */
	void extractFromJarInfo(String dstPath, JarInfo ji, String dirExt, String dstDir, boolean justCache)
		throws IOException, IDEError {
		// find the file list in the jar cache directories.
		String[] dirs = host.getSharedJarCacheDirectories();
		// Looks for a list file named <originalName>.<root><dirExt> in the shared jar cache
		// directories. With justCache, finding (and so caching) it is all that happens. Each list
		// line is a path with a volume prefix: backslashes become slashes and everything up to
		// ':/' is dropped. Example: 'C:\src\a\b.c' becomes the entry 'src/a/b.c'.
		File jarTempFile = null;
		for(int i = 0; i < dirs.length; i++) {
			jarTempFile = cacheFile(
				Util.makeTempFile(dirs[i], ji.originalName + "." + ji.root + dirExt));
			if( jarTempFile != null && jarTempFile.exists()) {
				break;
			}
			jarTempFile = null;
		}
		if( jarTempFile == null || justCache) {
			return;
		}

		BigJar jf = new BigJar(ji.jar);
		InputStream in = new FileInputStream(jarTempFile);
		BufferedReader rdr = new BufferedReader(
			new InputStreamReader(in), Math.max(1, in.available()));
		String line;
		while((line = rdr.readLine()) != null) {
			// strip off volume specifier
			line = Util.replace( line, "\\", "/");
			// Lines without ':/' are skipped.
			int colon;
			if( ( colon = line.indexOf(":/")) == -1) {
				continue;
			}
			line = line.substring(colon + 2);
			// Paths that are not entries in the jar are skipped.
			BigJarEntry je = jf.getEntry(line);
			if( je == null) {
				continue;
			}
			InputStream jin = null;
			try {
				jin = jf.getInputStream(je);
			} catch( IOException ioe) {
				System.out.println("cannot extract " + line);
			}
			if( jin == null) {
				continue;
			}
			File dstFile = Util.makeTempFile( dstPath, dstDir, line);
			// Files already extracted are not copied again.
			if( !dstFile.exists()) {
				Util.copyFile(jf.getInputStream(je), dstFile);
			}
			jin .close();
		}
		rdr.close();
		in.close();
	}
	//-----------------------------------------------------
	/**
	 * extractSimulator pull fledge and JVM from all modules that contain them.
	 * @param file
	 * @return false if we didn't find enough to create a JVM-fledge simulator.
	 */
	public boolean extractSimulator(File file) {
		// Handles the bundle entries that provide the simulator executable (with its .dat file)
		// and the JVM library (with its .pdb file). Root '.' means the jar path is the file
		// itself; any other root names entries inside the jar. Returns true only when one of each
		// kind was handled.
		boolean haveFledge = false, haveJVM = false;
		try {
			for(int i = 0; i < debugFiles.size(); i++) {
				JarInfo ji = (JarInfo)debugFiles.elementAt(i);
				String dstpath = file.getPath();

				switch( ji.type) {
				case JarInfo.FLEDGE:
					// With root '.', the sibling data file's name comes from replacing .exe with
					// .dat.
					if( ji.root.equals(".")) {
						String exe = ji.jar;
						String dat = exe.replace(".exe", ".dat");
						if( DebugLog.want_debug()) {
							DebugLog.log("Copying fledge from: " + exe);
						}
						Util.copyFile(exe, dstpath + File.separator + "fledge.exe");
						Util.copyFile(dat, dstpath + File.separator + "fledge.dat");
					} else {
						// An executable entry missing from the jar, or a failed copy, leaves that
						// kind unset.
						BigJar jf = new BigJar(ji.jar);
						BigJarEntry je = jf.getEntry(ji.root + "fledge.exe");
	
						if( je == null) {
							break;
						}
	
						if( DebugLog.want_debug()) {
							DebugLog.log("Extracting fledge from: " + ji.jar);
						}
	
						InputStream jin = jf.getInputStream(je);
						try {
							Util.copyFile(jf.getInputStream(je), 
											new File(dstpath + File.separator + "fledge.exe"));
						} catch( IOException ieo) {
							break;
						}
						jin.close();
						je = jf.getEntry(ji.root + "fledge.dat");
						if( je == null) {
							break;
						}
						jin = jf.getInputStream(je);
						try {
							Util.copyFile(jf.getInputStream(je), 
											new File(dstpath + File.separator + "fledge.dat"));
						} catch( IOException ioe) {
							break;
						}
						jin.close();
					}
					haveFledge = true;
					break;
				case JarInfo.JVM:
					// With root '.', the symbol file's name comes from replacing .dll with .pdb.
					if( ji.root.equals(".")) {
						String dll = ji.jar ;
						String pdb = dll.replace(".dll", ".pdb");
						if( DebugLog.want_debug()) {
							DebugLog.log("Copying JVM from: " + dll);
						}
						Util.copyFile(dll, file.getPath() + File.separator +"JvmFledgeSimulator.dll");
						if( DebugLog.want_debug()) {
							DebugLog.log("Copying JVM from: " + pdb);
						}
						Util.copyFile(pdb, file.getPath() + File.separator +"JvmFledgeSimulator.pdb");
					} else {
						if( DebugLog.want_debug()) {
							DebugLog.log("Extracting JVM from: " + ji.jar);
						}
	
						// Inside a jar, each of the two JVM files is copied only if present; the
						// kind counts as handled either way.
						BigJar jf = new BigJar(ji.jar);
						BigJarEntry je;
						InputStream jin;
	
						je = jf.getEntry(ji.root + "JvmFledgeSimulator.dll");
						if( je != null) {
							jin = jf.getInputStream(je);
							Util.copyFile(jf.getInputStream(je), 
												new File(dstpath + File.separator + "JvmFledgeSimulator.dll"));
							jin.close();
						}
						
						je = jf.getEntry(ji.root + "JvmFledgeSimulator.pdb");
						if( je != null) {
							jin = jf.getInputStream(je);
							Util.copyFile(jf.getInputStream(je), 
												new File(dstpath + File.separator + "JvmFledgeSimulator.pdb"));
							jin.close();
						}
					}
					haveJVM = true;
					break;
				}
			}
		} catch( IOException ieo) {
		}

		return haveFledge && haveJVM;
	}

	// --------------------- add build bundle info
	
	void addBuildBundle(String fileName) throws IDEError  {
		// Parses a bundle text file line by line. '#' lines are comments, and '! search first'
		// marks every later line to be placed first. Other lines read 'type,jar,root'. The jar
		// path goes through cacheFile, and a null result skips the line; the root gets forward
		// slashes. Known types become JarInfo entries; unknown types are ignored. Missing tokens
		// or files are reported to host.error.
		if( fileName == null) {
			// no bundle
			return;
		}
	
		// A null from cacheFile means only mirrored files are allowed and none exists, so the
		// bundle is skipped.
		File f = cacheFile(new File(fileName));
		if( f == null) {
			return;
		}
		if( !f.exists()) {
			host.error("ErrorFileNotFound", f);
			return;
		}
		try {
			FileInputStream in = new FileInputStream(f);
			BufferedReader rdr = new BufferedReader(
				new InputStreamReader(in), Math.max(1, in.available()));
			String line;
			boolean searchFirst = false;
			for(;(line = rdr.readLine()) != null;) {
				if( line.startsWith("! search first")) {
					// insert subsequent jars at top of list
					searchFirst = true;
					continue;
				}
				if( line.startsWith("#")) {
					// comment
					continue;
				}
				JarInfo ji = new JarInfo();
				ji.searchFirst = searchFirst;
	
				StringTokenizer tok = new StringTokenizer(line, ",");
				String type, jarFile;
				File newJarFile;
				if( !tok.hasMoreTokens()) {
					host.error("ErrorCorruptPropertyFile", f);
				}
				type = tok.nextToken();

				if( !tok.hasMoreTokens()) {
					host.error("ErrorCorruptPropertyFile", f);
				}
				jarFile = tok.nextToken();
				ji.originalName = jarFile;
				// jar keeps the cached or mirrored path; originalName keeps the path as written.
				if( ( newJarFile = cacheFile(new File(jarFile))) == null) {
					continue;
				}
				ji.jar = newJarFile.getPath();
				// Lowercased here, so sibling paths below are derived from the lowercased name:
				// 'X.EXE' leads to 'x.dat'.
				jarFile = jarFile.toLowerCase();
				if( !tok.hasMoreTokens()) {
					host.error("ErrorCorruptPropertyFile", f);
				}
				ji.root = Util.replace( tok.nextToken(), "\\", "/");

				if( type.compareToIgnoreCase("Debug") == 0) {
					ji.type = JarInfo.DEBUG;
				} else if( type.compareToIgnoreCase("Source") == 0) {
					ji.type = JarInfo.SOURCE;
				} else if( type.compareToIgnoreCase("Fledge") == 0) {
					// The sibling file is cached alongside the executable.
					cacheFile( new File( jarFile.substring(0, jarFile.length() - 4) + ".dat"));
					ji.type = JarInfo.FLEDGE;
				} else if( type.compareToIgnoreCase("JvmFledgeSimulator") == 0) {
					cacheFile( new File( jarFile.substring(0, jarFile.length() - 4) + ".pdb"));
					ji.type = JarInfo.JVM;
				} else if( type.compareToIgnoreCase( "Special") == 0) {
					ji.type = JarInfo.SPECIAL;
				} else if( type.compareToIgnoreCase( "NativeSource") == 0) {
					ji.type = JarInfo.NATIVESOURCE;
				} else if( type.compareToIgnoreCase( "Jars") == 0) {
					ji.type = JarInfo.JARS;
				} else {
					continue;
				}
				File f2 = new File( ji.jar);
				if( !f2 .exists()) {
					host.error( "ErrorFileNotFound", f2);
				}
				debugFiles.add(ji);
				// Cached debug file streams are dropped because a new bundle may bring changed
				// files.
				CachedInputStream.clear();	// file may have changed in size.
			}
			in.close();
			rdr.close();
		} catch(IOException e) {
			host.error(new IDEError(e));
		}
	}
	//-----------------------------------------------------
	/**
	 *  initialize Jar file lists from the build bundle entries
	 */
	public void setJarFiles() {		
		// Rebuilds three lists from the bundle entries: Debug goes to debugJars, Source to
		// sourceJars and Jars to breakpointList. Search-first entries are inserted at the front,
		// so later search-first lines end up ahead of earlier ones.
		debugJars = new Vector();
		breakpointList = new Vector();
		sourceJars = new Vector();
		for(int i = 0; i < debugFiles.size(); i++) {
			JarInfo ji = (JarInfo)debugFiles.elementAt(i);
			Vector addTo = null;
			if( ji.type == JarInfo.DEBUG) {
				addTo = debugJars;
			} else if( ji.type == JarInfo.SOURCE) {
				addTo = sourceJars;
			} else if( ji.type == JarInfo.JARS) {
				addTo = breakpointList;
			}
			if( addTo != null) {
				DebugJar adj = new DebugJar(ji.jar, ji.root, ji.originalName);
				adj.setExtensions( new String[]{".debug", ".java", ".jar"});
				if( ji.searchFirst) {
					addTo.insertElementAt(adj, 0);
				} else {
					addTo .addElement(adj);
				}
			}
		}
	}
	
	//-----------------------------------------------------
	/**
	 * getDebugTime
	 * @param name
	 * @return time, or 0 if the file can't be read
	 */
	int getDebugTime(String name) {
		// Reads a debug file's timestamp; 0 on any failure.
		try {
			FileInputStream fin = new FileInputStream(name);
			Module dm = new Module(new DataInputStream(fin));
			int time = dm.getTimeStamp();
			fin.close();
			return time;
		} catch( Throwable th) {
		}
		return 0;
	}



/**
 * Base implementation of the debugger API.
 *
 * <p>The DebugAPIHost supplies the environment (bundle directories,
 * temporary paths, profiling settings and messages) for the link to the VM.
 */

  /**
   * Return the first line of the text file containing bundle information.<p>
   * The needed information is the name of the bundle file,
   * and it is usually just one line long.
   * @return null if any error is encountered, otherwise the name of
   *         the bundle file.
   */
  String readBundleInfo(File f) {
    // Returns the first line or null on an IO error.
    try {
      FileInputStream in = new FileInputStream(f);
      BufferedReader rdr = new BufferedReader(
          new InputStreamReader(in), Math.max(1, in.available()));
      String line = rdr.readLine();
      in.close();
      return line;
    }
    catch (IOException ioe) {
      // Problem, we'll treat it as if we didn't find the file
    }
    return null;
  }

  /**
   * Looks up the bundle file recorded for a module with the given
   * timestamp in the given bundle directory.
   * @return the bundle file, or null if none is found
   */
  File getBundleFileFromCodFile(File bundleDirectory, String moduleName, int moduleTimeStamp) throws IDEError {
    // The index file is <dir>/ByHash/<hash & 1023>/<module>/<hex stamp>.txt. The mask keeps
    // negative hash codes in 0..1023, and stamp 0x1A2B becomes '1a2b.txt', since toHexString is
    // lowercase. Its first line names the bundle, which is <dir>/<name>.txt if a cached copy
    // exists, else <dir>/<name>.err. Returns null offline or when nothing is found.
    if (host.getInRIMMode() && DebugLog.want_modules()) {
      DebugLog.log(moduleName + ":" + Integer.toHexString(moduleTimeStamp));
    }
    if (host.isWorkOffline()) {
      return null;
    }

    // We look in [dir]\ByHash\[mod.hash]\[modulename]\[hexstamp].txt
    // for the name of the related bundle
    String hash = "ByHash" + File.separator + (moduleName.hashCode() & 1023);
    File timeStampFile = new File(bundleDirectory.getPath() + File.separator +
                                  hash + File.separator +
                                  moduleName + File.separator +
                                  Integer.toHexString(moduleTimeStamp) + ".txt");
    File extraInfo = cacheFile(timeStampFile);
    boolean exists = (extraInfo != null && extraInfo.exists());
    if (!exists) {
      return null;
    }
    String info = readBundleInfo(extraInfo);
    if (info == null) {
      return null;
    }
    // The bundle file is [dir]\[info].txt
    File bundleFile = new File(bundleDirectory.getPath() + File.separator +
                               info + ".txt");
    File cachedBundleFile = cacheFile(bundleFile);
    if (cachedBundleFile != null && cachedBundleFile.exists()) {
      // The .txt result is the original path, not the cached copy.
      return bundleFile;
    }

    // Otherwise fall back to a matching .err file, if there is one
    bundleFile = new File(bundleDirectory.getPath() + File.separator +
                          info + ".err");
    if (bundleFile.exists()) {
      return bundleFile;
    }
    return null;
  }

  /**
   * Iterate through the shared bundle directories to find the bundles
   * holding the code being run and add them.
   */
  void addExtraBundleInfo(int[] modules) throws IDEError {

    // For every shared bundle directory and every module without a dash in its name, it collects
    // the bundle recorded for the module's timestamp. Modules whose code-path debug file already
    // carries the right timestamp are skipped. Each distinct bundle path is then added once, in
    // the order found, and announced.
    Vector extra = new Vector();
    // Scan debug code to see what bundle files need to be loaded (if any)
    String[] dirs = host.getSharedBundleDirectories();
    for (int i = 0; i < dirs.length; i++) {

      File bundleDirectory = new File(dirs[i]);
      if (modules != null) {
        for (int j = 0; j < modules.length; j++) {
          String moduleName = getModuleName(modules[j]);

          // Ignore modules with dashes in them
          if (moduleName.indexOf('-') == -1) {
            int moduleTimeStamp = getModuleTime(modules[j]);

            // If the debuginfo we need is on the code path, no bundle
            // is needed for this module
            File debugFile = findDebugFileInCodePath(moduleName);
            if (debugFile != null) {
              // A matching timestamp means the module needs no bundle.
              int debugTimeStamp = Module.peekTimeStamp(debugFile);
              if (debugTimeStamp == moduleTimeStamp) {
                continue;
              }
            }

            File bundleFile = getBundleFileFromCodFile(bundleDirectory,
                                                       moduleName,
                                                       moduleTimeStamp);
            if (bundleFile != null) {
              if (!extra.contains(bundleFile.getPath())) {
                extra.addElement(bundleFile.getPath());
              }
            }
          } // module name has no dashes
        } // for modules...
      }
    }
    for (int j = 0; j < extra.size(); j++) {
      addBuildBundle((String) extra.elementAt(j));
      if (DebugLog.want_debug()) {
        DebugLog.log("Bundle: " + (String) extra.elementAt(j));
      }
      host.printDebugMessage("Bundle: '" + (String) extra.elementAt(j) + "'\n");
    }
  }

  /**
   * Finds the bundle that holds both the "net_rim_cldc" and the
   * "net_rim_os" modules with the given timestamps, adds it as a build
   * bundle and returns it.
   * @return the bundle file, or null if none is found
   */
  public File setBuildBundle(int cldcTime, int osTime) throws IDEError {
    // Both core modules must map to the same bundle file within one directory; the first such
    // directory wins.
    String[] dirs = host.getSharedBundleDirectories();
    for (int i = 0; i < dirs.length; i++) {
      File bundleDirectory = new File(dirs[i]);
      File cldcBundle = getBundleFileFromCodFile(bundleDirectory,
                                                 "net_rim_cldc",
                                                 cldcTime);
      if (cldcBundle != null) {
        File osBundle = getBundleFileFromCodFile(bundleDirectory,
                                                 "net_rim_os",
                                                 osTime);
        if (osBundle != null && cldcBundle.equals(osBundle)) {
          addBuildBundle(cldcBundle.getPath());
          if (DebugLog.want_debug()) {
            DebugLog.log("Bundle: " + cldcBundle.getPath());
          }
          return cldcBundle;
        }
      }
    }
    return null; // no bundle found
  }

  /**
   * Get a vector of DebugJar objects.
   * @see DebugJar
   */
  public Vector getSourceJars() {
    // Returns the live vector.
    return sourceJars;
  }

  /**
   * Return true if there are any source jars
   */
  public boolean haveSourceJars() {
    return sourceJars.size() != 0;
  }

  /**
   * Return true if the File object passed refers to a file
   * extracted from a source Jar.
   * @see DebugJar
   */
  public boolean isSourceFromJar(File f) {
    // Files extracted from jars live under the host's temp path, so a canonical path starting
    // there counts.
    return Util.getCanonicalFile(f).getPath()
        .startsWith(host.getTempPath());
  }

  /**
   * Returns an array of the temporary directories that the source jars
   * are extracted into
   */
  public File[] getSourcePath() {
    // One temp folder per source jar, derived from the jar's file name.
    File[] f = new File[sourceJars.size()];
    for (int i = 0; i < sourceJars.size(); i++) {
      DebugJar jar = (DebugJar) sourceJars.elementAt(i);
      f[i] = Util.getCanonicalFile(Util.makeTempFile(host.getTempPath(), jar.getFileName()));
    }
    return f;
  }

  /**
   * Returns the name of the unpacked source jar file, caching it if necessary
   * @return null if the file doesn't exist in the jar
   */
  public File findInJar(DebugJar jar, String builtFileName) {
    // Entry names use forward slashes. The entry is extracted once to a temp path built from the
    // jar path and entry name. A failed copy still returns that path, which may not exist.
    String jarEntryName = Util.replace(builtFileName, "\\", "/");
    File jarFile = new File(jar.getFileName());
    BigJarEntry je = jar.find(jarEntryName);
    if (je == null) {
      return null;
    }
    // it is there
    File outputFile = Util.makeTempFile(host.getTempPath(),
                                        jarFile.getPath(),
                                        jarEntryName);
    if (outputFile.exists()) {
      return outputFile;
    }

    // not extracted yet, copy it out of the jar
    try {
      Util.copyFile(jar.getInputStream(je), outputFile);
    }
    catch (IOException ieo) {
      // something went wrong... abort
    }

    return outputFile;
  }

  /**
   * Look for the source of a class in the given source jar, or in any
   * source jar if preferredJar is null
   */
  File findInPreferredJar(DebugClass cls, String preferredJar) {

    // For each candidate jar it slides over every occurrence of the jar root in the recorded
    // source path and tries the remainder as an entry; root 'src\' in 'C:\build\src\a\B.java'
    // tries 'a\B.java'. Then it tries the package path plus the bare file name. Roots are
    // converted back to backslashes to match recorded paths.
    String fileName = cls.getFileName();

    String nameOnly = (new File(fileName)).getName();

    String packagePath = Util.replace(cls.getPackageName(), ".", "\\");

    for (int i = 0; i < sourceJars.size(); i++) {
      DebugJar jar = (DebugJar) sourceJars.elementAt(i);
      if (preferredJar == null || preferredJar.equals(jar.getFileName())) {
        // get the jar file root and skip on name until found.
        String root = Util.replace(jar.getRoot(), "/", "\\");

        // Try the recorded full path name, wacking off leading part
        // until one works
        int pos = -1;
        while (true) {
          pos = fileName.indexOf(root, pos + 1);
          if (pos == -1) {
            break;
          }
          String jarEntryName = fileName.substring(
              pos + root.length());
          File f = findInJar(jar, jarEntryName);
          if (f != null) {
            return f;
          }
        }

        // Didn't work, try using the package plus the unqualified
        // file i.e. "net\rim\whatever" and "foo.mmm"
        File f = findInJar(jar,
                           packagePath + "\\" + nameOnly);
        if (f != null) {
          return f;
        }
      }
    }
    return null;
  }

  /**
   * Get the java class associated with a debug class
   */
  public File findInJar(DebugClass cls) {
    // Do we have registered source for the compiled module this came from?
    // This table is indexed on Module
    String preferredJar = null;
    // Only classes whose Module came from a debug jar have a preferred jar; that jar is tried
    // first, then every source jar.
    try {
      Module dm = getDebugModule(cls.getModuleId());
      preferredJar = (String) _debugJarAssociations.get(dm);
    }
    catch (IDEError idee) {
      // ignored, treated as no associated jar
    }
    // No jar? Then we won't find the source here
    if (preferredJar == null) {
      return null;
    }

    File f = findInPreferredJar(cls, preferredJar);
    if (f != null) {
      return f;
    }
    return findInPreferredJar(cls, null);
  }

  /**
   * Return the cached profile data
   */
  ProfileData cachedProfileData() {
    // Profile data kept in the per-stop cache, so any cache reload drops it.
    return (ProfileData) _cache.profileData;
  }


  /**
   * Load the profile data from the VM, writing it to out as it goes
   */
  public void dumpProfileData(PrintStream out) throws IDEError {
    // Writes the profile as tagged text to out while loading it from the VM, replacing the cached
    // data.
    loadProfileData(out);
  }

  /**
   * Return the profileData if it exists, generating it first if can
   * If not, and can't then currentProfile will remain null
   * see publicly accessible refreshProfileData()
   */
  public ProfileData getProfileData() throws IDEError {

    // If there is no current data, then refresh from VM
    if (currentProfile == null) {

      // The VM is asked again only when the cache has lost its profile; a null currentProfile
      // alone reuses the cached data.
      if (_cache.profileData == null) {
        loadProfileData( (PrintStream) null);
      }
      currentProfile = cachedProfileData();
    }
    return currentProfile;
  }

  /**
   * Escapes only angle brackets, for the tagged text dump.
   */
  String escape(String str) {
    str = Util.replace(str, "<", "&lt;");
    return Util.replace(str, ">", "&gt;");
  }

  /**
   * Get the profile data from the running program
   */
  private synchronized void loadProfileData(PrintStream out) throws IDEError {
    // Request 48 gives ticks and counts for RAM GC, full GC and idle, which seed a new
    // ProfileData. Sampling profiles (11 and 12 on 1.37+) are read as a stream of section and ip
    // pairs; other kinds are read per loaded module as flat and call data. The data is summarized
    // at the end. Errors print a trace, and the closing tag is always written.
    try {
      cmd(48);
      long gcRamTicks = longReply();
      int gcRamCount = getInt();
      long gcFullTicks = getLong();
      int gcFullCount = getInt();
      long idleTicks = getLong();
      int idleCount = getInt();
      _cache.profileData = new ProfileData(this,
                                           new ProfileSimpleItem(gcRamTicks,
          gcRamCount, Resources.get("ProfileGCRam")),
                                           new ProfileSimpleItem(gcFullTicks,
          gcFullCount, Resources.get("ProfileGCFull")),
                                           new ProfileSimpleItem(idleTicks,
          idleCount, Resources.get("ProfileIdle")));
      int profileWhat = host.getProfileWhat();
      if (out != null) {
        out.println("<profile\n" + "    gcRamTicks=\"" + gcRamTicks + "\"" +
                    "\n    gcRamCount=\"" + gcRamCount + "\"" +
                    "\n    gcFullTicks=\"" + gcFullTicks + "\"" +
                    "\n    gcFullCount=\"" + gcFullCount + "\"" +
                    "\n    idleTicks=\"" + idleTicks + "\"" +
                    "\n    idleCount=\"" + idleCount + "\"" + ">");
      }
      if (profileWhat == 11 || profileWhat == 12) {
        // sampling profiles
        if (versionCheck(1, 37)) {
          cmd(145);
          final int total = intReply();
          // Section values at or below maxSection begin a new sample; larger ones are trace frames
          // of that sample, offset by maxSection.
          int maxSection = getUnsignedShort();
          int[] sections = new int[total];
          int[] offsets = new int[total];
          int index = 0;
          // Within one sample, each method appears in traces at most once.
          Hashtable recursionCheck = new Hashtable();
          // The stream arrives in chunks. A zero section ends a chunk, and the first value of the
          // next reply either continues the stream or, when also zero, ends it.
          int cs = unsignedShortReply();
          boolean first = true;
          // Collect up call stacks and put them in one list
          while (cs != 0) {
            boolean trace;
            if (cs <= maxSection) {
              trace = false;
              // A new sample starts with an empty call stack
              recursionCheck = new Hashtable();
              if (out != null) {
                if (!first) {
                  out.println("</sample>");
                }
                first = false;
              }
            }
            else {
              trace = true;
            }
            int ip = getUnsignedShort();

            int realCS = cs;
            if (realCS >= maxSection) {
              realCS -= maxSection;
            }

            DebugMethod method = getDebugMethod(new DebugAddress(realCS, ip));
            // A frame is recorded when its method is unknown or not yet seen in this sample's
            // traces.
            if (method == null || recursionCheck.get(method) == null) {
              sections[index] = cs;
              offsets[index] = ip;

              if (out != null) {
                out.print(trace ? "  <trace " : "<sample ");
                if (method == null) {
                  out.print("cs=\"" + cs + "\" ip=\"" + ip + "\"");
                }
                else {
                  int line = getLine(method, ip);
                  out.print("method=\"" + escape(method.getFullName()) +
                            "\" line=\"" + line + "\" ip=\"" +
                            ip + "\"");
                }
                out.println(trace ? "/>" : ">");
              }
              index++;
              if (method != null && cs >= maxSection) {
                // Enforce no recursion on traces
                recursionCheck.put(method, method);
              }
            }
            cs = getUnsignedShort();
            if (cs == 0) {
              cs = unsignedShortReply();
            }
          }
          if (out != null) {
            if (!first) {
              out.println("</sample>");
            }
          }
          // On to the rendering!
          Hashtable ht = new Hashtable();
          for (int i = 0; i < index; i++) {
            int moduleNum = sections[i];
            int ticks = 1;
            if (moduleNum > maxSection) {
              ticks = 0; // trace entries are not counted as samples
              moduleNum -= maxSection;
            }
            if (getDebugModule(moduleNum) != null) {
              int ip = offsets[i];
              Integer key = FlatInfo.key(moduleNum, ip);
              FlatInfo fi = (FlatInfo) ht.get(key);
              if (fi == null) {
                fi = new FlatInfo();
                fi.cs = moduleNum;
                fi.ip = ip;
                ht.put(key, fi);
              }
              fi.ticks += ticks;
            }
          }
          for (Enumeration e = ht.keys(); e.hasMoreElements(); ) {
            FlatInfo fi = (FlatInfo) ht.get(e.nextElement());
            cachedProfileData().addFlat(fi.cs, fi.ip, fi.ticks, fi.count);
          }
          // Call data: each trace entry counts once for its own site and once for the edge from
          // the entry before it, when that entry is also a trace frame. The loop starts at 1
          // because an edge needs a predecessor.
          ht = new Hashtable();
          for (int i = 1; i < index; i++) { // START AT 1!!!!
            int moduleNum = sections[i];
            if (moduleNum < maxSection) {
              continue;
            }
            moduleNum -= maxSection;
            if (getDebugModule(moduleNum) != null) {
              int ip = offsets[i];
              int prevIp = offsets[i - 1];
              Long key = CallInfo.key(moduleNum, ip, 0, 0);
              CallInfo ci = (CallInfo) ht.get(key);
              if (ci == null) {
                ci = new CallInfo();
                ci.cs = moduleNum;
                ci.ip = ip;
                ht.put(key, ci);
              }
              ci.ticks++;
              int prevModuleNum = sections[i - 1];
              if (prevModuleNum < maxSection) {
                continue;
              }
              prevModuleNum -= maxSection;
              if (getDebugModule(prevModuleNum) != null) {
                key = CallInfo.key(moduleNum, ip, prevModuleNum, prevIp);
                ci = (CallInfo) ht.get(key);
                if (ci == null) {
                  ci = new CallInfo();
                  ci.cs = moduleNum;
                  ci.ip = ip;
                  ci.prevCs = prevModuleNum;
                  ci.prevIp = prevIp;
                  ht.put(key, ci);
                }
                ci.ticks++;
              }
            }
          }
          for (Enumeration e = ht.keys(); e.hasMoreElements(); ) {
            CallInfo ci = (CallInfo) ht.get(e.nextElement());
            cachedProfileData().addCall(ci.cs, ci.ip, ci.prevCs, ci.prevIp,
                                        ci.ticks, ci.count);
          }
        }
      }
      else {
        // Flat data per loaded module. Before 1.19, request 49 sends each (ip, ticks, count)
        // record in its own reply. From 1.19, request 113 batches records, and a zero ip ends a
        // batch; a zero in a new reply ends all.
        int[] modules = getModules();
        for (int i = 0; i < modules.length; i++) {
          int moduleNum = modules[i];
          Module module = getDebugModule(moduleNum);
          if (module != null) {
            int ip;
            long ticks;
            int count;
            if (!versionCheck(1, 19)) {
              cmd(49, moduleNum);
              ip = intReply();
              while (ip != 0) {
                ticks = getLong();
                count = getInt();
                cachedProfileData().addFlat(moduleNum, ip, ticks, count);
                ip = intReply();
              }
            }
            else {
              cmd(113, moduleNum);
              // Version 1.19 and up send the data in batches
              ip = intReply();
              while (ip != 0) {
                ticks = getLong();
                count = getInt();
                cachedProfileData().addFlat(moduleNum, ip, ticks, count);

                DebugMethod method = getDebugMethod(new DebugAddress(
                    moduleNum, ip));
                if (method != null && out != null) {
                  out.println("<flat method=\""
                              + escape(method.getFullName())
                              + "\" line=\"" + getLine(method, ip)
                              + "\" ip=\"" + ip + "\" ticks=\""
                              + ticks + "\" count=\"" + count + "\"/>");
                }
                ip = getInt();
                if (ip == 0) {
                  ip = intReply();
                }
              } // while ip != 0
            }
          } // not null
        } // for each module

        // Call data per loaded module (request 50, or 114 with batches from 1.19). A section and
        // offset of 0 and 0 mark the site's cumulative totals rather than a call edge. Edges into
        // modules without debug info are dropped.
        for (int i = 0; i < modules.length; i++) {
          int moduleNum = modules[i];
          Module module = getDebugModule(moduleNum);
          if (module != null) {
            if (!versionCheck(1, 19)) {
              cmd(50, moduleNum);

              for (; ; ) {
                int ip = intReply();
                if (ip == 0) {
                  break;
                }
                int section = getInt();
                int offset = getInt();

                long ticks = getLong();
                int count = getInt();

                if (section != 0 || offset != 0) {
                  // Not including profile or other modules that aren't loaded
                  module = getDebugModule(section);
                  if (module == null) {
                    continue;
                  }
                }

                cachedProfileData().addCall(moduleNum, ip, section, offset, ticks,
                                            count);
              }
            }
            else {
              cmd(114, moduleNum);
              // Version 1.19 and up send the data in batches
              Hashtable ht = new Hashtable();

              int nextIp = intReply();
              while (nextIp != 0) {
                int ip = nextIp;
                int section = getInt();
                int offset = getInt();
                long ticks = getLong();
                int count = getInt();
                nextIp = getInt();
                // Batched like the flat data: a zero ip continues in a new reply, and a zero there
                // ends the list.
                if (nextIp == 0) {
                  nextIp = intReply();
                }
                if (section != 0 || offset != 0) {
                  // Not including profile or other modules that aren't loaded
                  module = getDebugModule(section);
                  if (module == null) {
                    continue;
                  }
                }

                if (out != null) {
                  DebugMethod from = getDebugMethod(new DebugAddress(moduleNum,
                      ip));
                  if (from != null) {
                    if (section == 0 || offset == 0) {
                      out.println("<cumulative ticks=\"" + ticks +
                                  "\" count = \"" + count + "\" method=\""
                                  + escape(from.getFullName())
                                  +
                                  "\" line=\"" + getLine(from, ip) + "\" ip=\"" +
                                  ip + "\"/>");
                    }
                    else {
                      DebugMethod to = getDebugMethod(new DebugAddress(section,
                          offset));
                      if (to != null) {
                        out.println("<call ticks=\"" + ticks + "\" count = \""
                                    + count + "\">");

                        out.println("  <from method=\"" + escape(from.getFullName())
                                    +
                                    "\" line=\"" + getLine(from, ip) + "\" ip=\"" +
                                    ip + "\"/>");
                        out.println("  <to method=\"" + escape(to.getFullName())
                                    +
                                    "\" line=\"" + getLine(to, offset) + "\" ip=\"" +
                                    offset + "\"/>");
                        out.println("</call>");
                      }
                    } // section
                  } // from != null
                } // out != null
                cachedProfileData().addCall(moduleNum, ip, section, offset, ticks,
                                            count);

              } // while (ip != 0)
            } // version 1.19+
          } // not null
        } // for each module
      } // not samples

      cachedProfileData().summarize();
    }
    catch (Throwable th) {
      th.printStackTrace();
    }
    finally {
      if (out != null) {
        out.println("</profile>");
      }
    }
  }

  /**
   * Refresh the profile data from the running program
   */
  public void refreshProfileData() throws IDEError {
    // Clear profile data and generate a fresh copy
    currentProfile = null;
    // Reloads from the VM only if the cache has no profile; otherwise the cached data is shown
    // again.
    getProfileData();
  }

  /**
   * Mark the current profile data as out of date
   */
  public void programRanForAWhile() {
    // Marks the shown profile stale, so the next getProfileData rebuilds it.
    currentProfile = null;
  }

  /**
   * Check if the command makes sense right now
   */
  public boolean canRefreshProfileData() {
    // True when nothing is shown or the shown data is not the cached data.
    return currentProfile == null || currentProfile != _cache.profileData;
  }

  /**
   * Check if the command makes sense right now
   */
  public boolean canClearProfileData() {
    // Always while running; otherwise when something is shown other than the snapshot taken at the
    // last clear.
    if (isRunning()) {
      return true;
    }
    return currentProfile != null &&
        currentProfile != profileData;
  }

  /**
   * Resets the counters with 52, loads fresh data and keeps it as the baseline that
   * canClearProfileData compares with.
   */
  public synchronized void clearProfile() throws IDEError {
    cmd(52);
    noReply();
    _cache.profileData = null;
    currentProfile = null;
    getProfileData();
    this.profileData = currentProfile;
  }

  /**
   * Kinds the VM cannot handle become 0: 8 before 1.14, 9 before 1.24, 10 before 1.35, 11 and 12
   * before 1.37. Sampling kinds get a reply in which zero means failure, and from 1.41 they also
   * send 158 with 1. Every other kind reports success.
   */
  public synchronized boolean setProfileType(int type) throws IDEError {
    if (type == 8 && !versionCheck(1, 14)) {
      type = 0;
    }
    if (type == 9 && !versionCheck(1, 24)) {
      type = 0;
    }
    if (type == 10 && !versionCheck(1, 35)) {
      type = 0;
    }
    if ( (type == 11 || type == 12) &&
        !versionCheck(1, 37)) {
      type = 0;
    }

    cmd(51, type);
    boolean ok;
    if (type == 11 || type == 12) {
      int v = intReply();
      ok = (v != 0);

      if (versionCheck(1, 41)) {
        cmd(158, 1);
        noReply();
      }
    }
    else {
      noReply();
      ok = true;
    }
    return ok;
  }

  /**
   * Debug dump helpers: sayln lines indented by _indent.
   */
  protected void dumpField(DebugField f) {
    sayln(f.getFullName());
    _indent++;
    sayln("Offset: " + f.getOffset());
    sayln("Attribute: " + attributeText(f.getAttributes()));
    _indent--;
  }

  protected void dumpLine(LineNumber l) {
    sayln("offset=" + Util.hex(l.getOffset())
          + " line=" + l.getLine());
  }

  protected void dumpScope(AddressRange s) {
    sayln("Scope: " + Util.hex(s.getStart()) + ":" +
          Util.hex(s.getEnd()));
  }

  protected void dumpLocal(DebugVariable l) {
    sayln(l.getLocalNum() + ": " + l + " type=" + l.getType());
    _indent++;
    dumpScope(l.getScope());
    _indent--;
  }

  protected void dumpMethod(DebugMethod m) {
    dumpField(m);
    dumpScope(m.getScope());
    Object[] lines = m.getLines();
    if (lines.length != 0) {
      sayln("Lines:");
      _indent++;
      for (int i = 0; i < lines.length; i++) {
        dumpLine((LineNumber) lines[i]);
      }
      _indent--;
    }

    if (m.getNumLocals() != 0) {
      sayln("Locals:");
      _indent++;
      for (int i = 0; i < m.getNumLocals(); i++) {
        dumpLocal(m.getLocal(i));
      }
      _indent--;
    }
  }



  private static final int DEBUG_STATE_THIRD = 3;

  static class CallInfo {
    int cs;
    long ticks;
    int ip;
    int prevCs;
    int prevIp;
    int count;

    /**
     * Packs four 16-bit values into a long, from high to low: cs, ip, section, offset. Higher bits
     * are dropped, so ip 0x10005 and ip 5 share a key.
     */
    static Long key(int cs, int ip, int section, int offset) {
      long key = 0;
      key += cs & 0xffff;
      key <<= 16;
      key += ip & 0xffff;
      key <<= 16;
      key += section & 0xffff;
      key <<= 16;
      key += offset & 0xffff;
      return new Long(key);
    }
  }

  static class FlatInfo {
    public int cs;
    public int ip;
    public long ticks;
    public int count;

    /**
     * cs in the high 16 bits and ip in the low 16: (3, 0x20) gives 0x30020.
     */
    static Integer key(int cs, int ip) {
      return new Integer( (cs << 16) + (ip & 0xffff));
    }
  }


    /**
     * Fields of placeholder classes read before java.lang.Object had a placeholder; fillInType
     * sets their type once Object is registered.
     */
    private Vector pendingFields = new Vector(); // Pending for cyclic classes
    /**
     * Same order as memStatsColumnOrder; the getters below use these arrays.
     */
    private static int[] columnOrder = {3, 1, 0, 2};
    private static String[] memStatsColumnLabels = {Resources.get("MemStatsAllocated"), Resources.get("MemStatsObjectSize"),
                Resources.get("MemStatsFree"), Resources.get("MemStatsObjectCount")};
    private static String[] memStatsRowLabels = {Resources.get("MemStatsRAM"), Resources.get("MemStatsTransient"),
                Resources.get("MemStatsPersist"), Resources.get("MemStatsObjects"), Resources.get("MemStatsCode"),
                Resources.get("MemStatsFlash")};

    /**
     * The identity hash lets duplicate instances of one class name be told apart in the dump.
     */
    protected void dumpClassType(DebugClass cls) {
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

    protected void dumpType(Type type) {
        if (type instanceof DebugClass) {
            dumpClassType((DebugClass)type);
        }
    }

    protected void dumpModule(Module m) {
        sayln("Module: " + m);
        _indent++;
        for (int i = 0; i < m.getNumTypes(); i++) {
            dumpType(m.getType(i));
        }
        _indent--;
    }

    /**
     * Dumps every loaded module through the Util output; errors print a trace.
     */
    protected void dumpAll() throws IDEError {
        try {
            say("-----");
            int[] modules = getModules();
            for (int i = 0; i < modules.length; i++) {
                Module dm = getDebugModule(modules[i]);
                if (dm != null) {
                    dumpModule(dm);
                }
            }
            say("-----");
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    /**
     * Runs dumpAll on a separate Dumper thread.
     */
    public void dump() {
        Dumper d = new Dumper();
        d.start();
    }

    boolean getInRIMMode() {
        return host.getInRIMMode();
    }

    /**
     * Display column 0 is ObjectCount, 1 ObjectSize, 2 Allocated and 3 Free.
     */
    public static String GetMemStatsColumnName(int col) {
        return memStatsColumnLabels[columnOrder[col]];
    }

    public static String GetMemStatsRowNameHeading() {
        return Resources.get("MemStatsName");
    }

    /**
     * Display row 0 is Objects, then RAM, Flash, Transient, Persist and Code.
     */
    public static String GetMemStatsRowName(int row) {
        return memStatsRowLabels[memStatsRowOrder[row]];
    }

    public synchronized int[][] getMemStats() throws IDEError {
        if (_cache.memStats == null) {
            // request the memory statistics table from the target
            cmd(46);
            // Request 46 is acknowledged with noReply, then five rows of four ints are read from
            // that same reply; row 5 is computed.
            int[][] values = new int[6][4];
            noReply();
            for (int i = 0; i < 5; ++i) {
                for (int j = 0; j < 4; ++j) {
                    values[i][j] = getInt();
                }
            }
            _cache.memStats = values;
            //synthesise some values
            values[5][2] = values[1][2];
            // Flash sums Transient, Persist and Code in three columns and copies Transient's free
            // value. Example: allocated 10, 20 and 30 give 60.
            values[5][0] = values[1][0] + values[2][0] + values[4][0];
            values[5][3] = values[1][3] + values[2][3] + values[4][3];
            values[5][1] = values[1][1] + values[2][1] + values[4][1];
        }
        //note row and column ordering
        int[][] stats = new int[6][4];
        // Reordered into display order in a new array on every call, so callers may change it.
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 4; j++) {
                stats[i][j] = _cache.memStats[memStatsRowOrder[i]][columnOrder[j]];
            }
        }
        return stats;
    }

    /**
     * Both checks throw a silent error with the not-paused message.
     */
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

    /**
     * Throws ErrorNotRunning when no run is outstanding.
     */
    public void mustBeRunning() throws IDEError {
        if (!isRunning()) {
            Util.throwError("ErrorNotRunning");
        }
    }

    /**
     * One dimension returns the base type. Otherwise an array type one dimension shallower is
     * built with size 0, named from the base type with one '[]' per remaining dimension: int with
     * 3 dimensions gives 'int[][]' with nesting 2.
     */
    static Type arrayElementType(DerivedType at) {
        Type baseType = at.getBaseType();
        int dims = at.getNesting();
        if (dims == 1) {
            return baseType;
        } else {
            String name = baseType.getName();
            for (int i = 1; i < dims; ++i) {
                name = name + "[]";
            }
            while (baseType instanceof DerivedType) {
                baseType = ((DerivedType)baseType).getBaseType();
            }
            return new DerivedType(name, 8, 0, baseType, dims - 1);
        }
    }

    /**
     * Not supported here; it always throws.
     */
    protected void setWatchBreak(int ref, int field, int len) throws IDEError {
        throw new IDEError("not supported");
    }

    /**
     * A cap of 0 sends nothing and succeeds; other caps need 1.34 (request 143).
     */
    boolean invokeMethodSetHeapCap(int cap) throws IDEError {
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

    /**
     * These return the live tables, not copies.
     */
    public Hashtable getJarsAndSource() {
        return _jarsAndSource;
    }

    public Vector getAllDebugFiles() {
        return _allDebugFiles;
    }

    /**
     * Before 1.39 the answer is always 2; otherwise request 147.
     */
    public int getInterruptReason() throws IDEError {
        if (!versionCheck(1, 39)) {
            // older targets cannot report the reason
            return 2;
        }
        cmd(147);
        return intReply();
    }

    /**
     * Needs 1.45; request 165 gives a length and one byte per char.
     */
    public String getSampleDumpName() throws IDEError {
        if (versionCheck(1, 45)) {
            cmd(165);
            int size = intReply();
            char[] c = new char[size];
            for (int i = 0; i < size; i++) {
                c[i] = (char) getByte();
            }
            return new String(c);
        } else {
            return null;
        }
    }

    /**
     * Lowercases the type. 'usb...' gives a USB transport with the whole string, and 'remote...' a
     * remote transport with what follows 'remote'. Anything else gives a socket transport.
     */
    public static Transport getTransport(String commType) {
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
        /**
         * Errors are printed and the thread ends.
         */
        public void run() {
            try {
                dumpAll();
            } catch (Throwable t) {
                say("Dumper error:" + t.toString());
                t.printStackTrace();
            }
        }
    }



    static class CopyTask implements ProgressRunnable {
        /**
         * File copy run through runWithProgress by forceCacheFile.
         */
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

        /**
         * Copies in 128 KiB blocks and reports blocks done against available()/bufferSize, which
         * is 0 for files smaller than one block. A stop or an IO error sets error; a stop also
         * deletes the destination.
         */
        public void run(ProgressCallback progress) throws IDEError {
            try {
                int bufferSize = 131072;
                byte[] buffer = new byte[bufferSize];
                FileInputStream src = new FileInputStream(sourcePath);
                FileOutputStream dst = new FileOutputStream(destinationPath);
                int maxBlocks = src.available() / bufferSize;
                int blocks = 0;
                // stop is checked between blocks, so a copy ends within one block of being
                // stopped.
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
         * Marks the copy failed as well as stopped.
         */
        public void stop() {
            stopped = true;
            error = true;
        }

        boolean failed() {
            return error;
        }
    }




    class DebugUnknownType extends DebugClass {
        private int moduleId;
        private int classIndex;
        private String fullName;
        private String shortName;
        private String packageName;
        private Vector fields = new Vector();
        private Vector methods = new Vector();
        private DebugClass superType;
        private int size;

        public void finalize() throws Throwable {
            super.finalize();
        }

        /**
         * Id 7 marks it as a class type, like the ids readObjectType uses.
         */
        DebugUnknownType(int module, int clsIndex) throws IDEError {
            setId(7);
            moduleId = module;
            classIndex = clsIndex;
        }

        /**
         * Request 175 reply order: full name; field and method counts; per field a type id, offset
         * and name; per method ip, size, attributes and name; then instance size, a base offset
         * and the superclass module and index. Each field and method record starts with intReply,
         * so a turnaround runs before each record.
         */
        void fillInType() throws IDEError {
            if (!versionCheck(1, 54)) {
                return;
            }
            // Full class name
            cmd(175, moduleId, classIndex);
            fullName = stringReply();
            // The package is everything before the last dot: 'a.b.C' gives 'a.b' and 'C'.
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
                    // The first placeholder with a name is registered, so classes with debug info
                    // keep their entry. When the name is java.lang.Object, fields waiting for it
                    // get it as their type.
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
                Type fieldType = null;
                // Primitive fields use the base type for their id, and every reference kind
                // becomes java.lang.Object. Other ids leave the type null and queue the field.
                switch (type) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 11:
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
                // Size 4 is fixed for every field here.
                DebugField field = new DebugField(fieldName, fieldType, 4, offset);
                field.setClassType(this);
                fields.addElement(field);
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
                // Methods get a void return type and scope [ip, ip + size - 1]: ip 100 with size
                // 10 gives 100..109.
                DebugMethod method = new DebugMethod(methodName, _baseTypes[10],
                                attributes, ip, new AddressRange(ip, ip + methodSize - 1));
                method.setClassType(this);
                methods.addElement(method);
            }
            // Instance size
            size = getInt();
            // Offsets arrive from the start of the object; the base offset is subtracted so they
            // become class-relative like debug info: offset 20 with base 16 gives 4.
            int baseOffset = getInt();
            // Fields offsets must be calulculated from the beginning of the instance
            for (int i = fields.size() - 1; i >= 0; --i) {
                DebugField field = (DebugField)fields.elementAt(i);
                field.setOffset((field.getOffset() - baseOffset));
            }
            int superModule = getInt();
            int superClass = getInt();
            // (0, 0) means no superclass. Otherwise loaded debug info is tried first, then a new
            // placeholder, which the surrounding fillInUnknownTypes loop fills too.
            if (superModule == 0 && superClass == 0) {
                superType = null;
            } else {
                // checking ahead of time may prevent unnecesary requests
                superType = getClassType(superModule, superClass);
                if (superType == null) {
                    superType = getUnknownTypeNoDebugRequest(superModule, superClass);
                }
            }
        }

        // Pacakge name
        @Override
        public String getPackageName() {
            // The name getters fall back to 'unknown' until fillInType has run; getName returns
            // null then.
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
        public void addInterface(DebugClass interfase) {}

        // Super class type
        @Override
        public DebugClass getSuper() {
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
        public DebugClass getInterface(int interfaceNum) {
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
            // Before filling, the name is 'unknown(<module name or handle>,<index>)', using the
            // module name from _unknownModules when there is one.
            if (fullName != null) {
                return fullName;
            }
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
        /**
         * Step kind (OVER, INTO or OUT) and the method and line at the start, which the loop
         * compares against.
         */
        protected DebugNotifier _notifier;
        protected int _mode;
        protected DebugMethod _method;
        protected int _line;
        /**
         * Instance counted in ObjectCounter only while run executes.
         */
        private Running runningMarker = new Running();

        static final int OVER = 0;
        static final int INTO = 1;
        static final int OUT = 2;

        public void finalize() throws Throwable {
            ObjectCounter.remove(this);
            super.finalize();
        }

        /**
         * Runs on the caller's thread: selects frame 0, records the start method and line, and
         * counts the step in _running, so isRunning is true for the whole source step.
         */
        SourceStepThread(DebugNotifier notifier, int mode) throws IDEError {
            ObjectCounter.add(this);
            setDaemon(true);
            setFrame(0);
            _mode = mode;
            _notifier = notifier;
            _method = _where.getMethod();
            _line = _where.getLine();
            ++_running;
        }

        /**
         * Repeats single bytecode steps of the chosen kind, waiting on its own notifier for each
         * stop. It stops once the location is a real line that differs from the start, or at a
         * breakpoint elsewhere. After one second it reports programRanForAWhile once through the
         * caller's notifier. At the end it decrements _running and tells the caller the program
         * stopped.
         */
        public void run() {
            try {
                ObjectCounter.add(runningMarker);
                long startTime = System.currentTimeMillis();
                StepThreadNotifier stepThreadNotifier = new StepThreadNotifier();
                while (true) {
                    if (System.currentTimeMillis() - startTime > 1000) {
                        stepThreadNotifier.programRanForAWhile();
                    }
                    try {
                        // The lock is held across starting the step, so the stop notification
                        // cannot come before wait.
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
                        // An error during a step is reported and ends the source step.
                        host.error(x);
                        break;
                    }
                    DebugMethod newMethod = getWhereMethod();
                    int newLine = getWhereLine();
                    // It can happen we end up at lineno zero
                    if (newMethod == null || newLine == 0) {
                        // Locations without a method or line keep the step going.
                        continue;
                    }
                    // Ensure the line numbers change and the data word is not an line number
                    switch (_status) {
                    // At a breakpoint the step ends if the method or line changed, and always when
                    // stepping into; otherwise stepping goes on.
                    case 133: // breakpoint
                        if (_method != newMethod || _line != newLine || _mode == INTO) {
                            break;
                        }
                        continue;

                    // A step stop goes on while still on the same line, or on VMs before 1.9 while
                    // at an opcode currOpcodeIsEnter lists. Any other status ends the step.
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
                // Synchronized on the caller's notifier while reporting the stop.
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
            /**
             * Ensures programRanForAWhile reaches the caller at most once per source step.
             */
            protected boolean _programRanForAWhileCalled;

            public void finalize() throws Throwable {
                ObjectCounter.remove(this);
                super.finalize();
            }

            StepThreadNotifier() {
                ObjectCounter.add(this);
            }

            /**
             * Wakes the step loop waiting on this notifier.
             */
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

        /**
         * Marker type for ObjectCounter.
         */
        class Running {}

    }


    /**
     * Notifier for stepOneInstruction; programStopped wakes the waiting caller, and long-run
     * reports are ignored.
     */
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

        public void programRanForAWhile() {
        }

    }



	/**
	 * The same host object as host; NotifyThread reads this one.
	 */
	private DebugAPIHost _host;

	private Vector _entries = new Vector<>();
	private ProfileData _profileData;

	protected class NotifyThread extends Thread implements Runnable
	{
		/**
		 * Instance counted in ObjectCounter while the thread runs.
		 */
		private Running _runningMarker = new Running();

		public void finalize() throws Throwable {
			ObjectCounter.remove(this);
			super.finalize();
		}

		NotifyThread() {
			ObjectCounter.add(this);
			setDaemon(true);
		}

		/***************************************************************************
		 * Thread run()
		 **************************************************************************/
		public void run() {
			// Signals init from inside its monitor, then sleeps until setNotifier wakes it. With a
			// notifier set, it reads events under the BaseDebugAPI lock. Unwanted events are
			// resumed with request 6 and the next event read. A wanted event selects frame 0 and
			// reloads caches, and unless the host continues from it, temporary breaks are cleared
			// and the loop ends. A null notifier ends the thread.
			synchronized( this ) {
				try {
					ObjectCounter.add(_runningMarker);
					// Releases init, which waits for this notify before continuing.
					notify();
					try {
						while( true ) {
							wait();
							if( _notifier == null ) {
								return;
							}
							// Holding the API lock keeps other requests off the stream while
							// events are read and answered.
							synchronized( BaseDebugAPI.this ) {

								events: while( true ) {
									// 'break' inside the switch means the event is unwanted and is
									// resumed unless a break was lost. 'break checkIgnore' means
									// wanted, unless the host ignores all debug events. 'break
									// notifyOwner' (status 137) reports without either check.
									_status = byteReply();
									notifyOwner: {
										checkIgnore: {
											switch( _status ) {

												// An exception event. The thrown object and whether
												// it is caught come from 116 (with the catch site,
												// 1.20+) or 43. Uncaught exceptions, or any
												// exception when getBreakOnAnyException is set,
												// stop. Caught ones stop only when the host asks for
												// that class.
												case 131: {
													if( _host.getIgnoreAllExceptions() ) {
														break;
													}
													_exceptionCatchAddress = null;
													if( versionCheck(1, 20) ) {
														cmd(116);
														_object = intReply();
														_exceptionCaught = (getByte() != 0);
														if( _exceptionCaught ) {
															int cs = getInt();
															int ip = getInt();
															_exceptionCatchAddress = new DebugAddress(cs, ip);
														}
													} else {
														cmd(43);
														_object = intReply();
														_exceptionCaught = (getByte() != 0);
													}
													if( !_exceptionCaught || _host.getBreakOnAnyException() ) {
														break checkIgnore;
													}
													clearObjectTypeCache();
													Type t = getObjectType(_object);
													if( t instanceof DebugClass
															&& _host.getBreakOnException(((DebugClass)t).getFullName()) ) {
														break checkIgnore;
													}
													break;
												}

												// A new-object event, judged by getBreakOnAnyNew or
												// by getBreakOnNew for the object's class.
												case 135: {
													cmd(44);
													_object = intReply();
													if( _host.getBreakOnAnyNew() ) {
														break checkIgnore;
													}
													clearObjectTypeCache();
													Object type = getObjectType(_object);
													if( !(type instanceof DebugClass)
															|| !_host.getBreakOnNew(((DebugClass)type).getFullName()) ) {
														break;
													}
													break checkIgnore;
												}

												case 137:
													break notifyOwner;

												// Output from the program: strings are drained with
												// 64 (172 with timestamps from 1.51) and printed
												// until an empty one. Then the program is resumed
												// and the next event read.
												case 141: {
													int stringCmd = versionCheck(1, 51) ? 172 : 64;
													while( true ) {
														cmd(stringCmd);
														String str = stringReply();
														long time = 0;
														if( stringCmd == 172 ) {
															time = getLong();
														}
														if( str.length() == 0 ) {
															cmd(6);
															noReply();
															continue events;
														}
														_host.printDebugMessage(str, time);
													}
												}

												// Stops before GC only when the host asks; otherwise
												// it resumes at once.
												case 142:
													if( _host.getBreakBeforeGC() ) {
														break checkIgnore;
													}
													cmd(6);
													noReply();
													continue;

												// Stops after GC only when the host asks; otherwise
												// it resumes at once.
												case 143:
													if( _host.getBreakAfterGC() ) {
														break checkIgnore;
													}
													cmd(6);
													noReply();
													continue;

												// Reflection questions are answered by doReflection,
												// then the program resumes.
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
												// Field watch events: the object and field number
												// come from 125, and the event is always wanted.
												case 157:
												case 158:
													cmd(125);
													_object = intReply();
													_fieldNum = getInt();
													break checkIgnore;

												default:
													break checkIgnore;
											}

											// Unwanted event: resume unless a break was lost
											if( !_breakLost ) {
												cmd(6);
												noReply();
												continue;
											}
										}

										// Handle ignore flags..
										if( _host.getIgnoreAllDebugEvents() ) {
											cmd(6);
											noReply();
											continue;
										}
									}

									// Notify owner
									_frame = 0;
									loadCache();

									if( !_host.continueFromBreak(_status) ) {
										_lastTempBreak = _tempBreak;
										if( _tempBreak != null ) {
											for( int i = 0; i < _tempBreak.size(); i++ ) {
												DebugAddress addr = (DebugAddress)_tempBreak.elementAt(i);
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
							synchronized( _longRunTimerSync ) {
								DebugNotifier notifier = _notifier;
								_notifier = null;
								_running--;
								notifier.programStopped();
								stopLongRunTimer();
							}
						}
					}
					catch( IDEError e ) {
					}
					catch( Throwable e ) {
						_host.logError(e);
						return;
					}
				}
				finally {
					ObjectCounter.remove(_runningMarker);
				}
				return;
			}
		}

		class Running
		{
		}
	}

	/**
	 * Orders DebugClass values by full name.
	 */

	protected static class LineCompare implements Comparator
	{
		public void finalize() throws Throwable {
			ObjectCounter.remove(this);
			super.finalize();
		}

		LineCompare() {
			ObjectCounter.add(this);
		}

		public int compare(Object o1, Object o2) {
			return ((LineNumber)o1).getOffset() - ((LineNumber)o2).getOffset();
		}
	}

	protected static class MethodCompare implements Comparator
	{
		public void finalize() throws Throwable {
			ObjectCounter.remove(this);
			super.finalize();
		}

		MethodCompare() {
			ObjectCounter.add(this);
		}

		/**
		 * Either argument may be a DebugMethod or a bare AddressRange, so a scope can serve as a
		 * search key. Both are ordered by scope start.
		 */
		public int compare(Object o1, Object o2) {
			AddressRange s1;
			if( o1 instanceof DebugMethod ) {
				s1 = ((DebugMethod)o1).getScope();
			} else {
				s1 = (AddressRange)o1;
			}
			AddressRange s2;
			if( o2 instanceof DebugMethod ) {
				s2 = ((DebugMethod)o2).getScope();
			} else {
				s2 = (AddressRange)o2;
			}
			return s1.getStart() - s2.getStart();
		}
	}

	/**
	 * Caches file contents in memory as input streams.
	 */
	static class CachedInputStream extends InputStream
	{
		static Hashtable _cache = new Hashtable();
		static String _cachePath;
		byte[] _b;
		int _i;
		long _time;
		boolean _isOpen;

		public static CachedInputStream get(File f) throws IOException {
			CachedInputStream ci = (CachedInputStream)_cache.get(f);
			if( (ci == null) || (f.lastModified() != ci._time) || ci._isOpen ) {
				// Clear cache if we are changing source directory
				String path = f.getParent();
				if( (_cachePath != null) && !_cachePath.equals(path) ) {
					_cache.clear();
				}
				_cachePath = path;
				ci = new CachedInputStream(f);
			} else {
				ci._i = 0;
			}

			_cache.put(f, ci);
			return ci;
		}

		static void clear() {
			_cache.clear();
		}

		private CachedInputStream(File f) throws IOException {
			FileInputStream fin = new FileInputStream(f);
			int read;
			int avail = fin.available();
			_time = f.lastModified();
			_b = new byte[avail];
			int i = 0;
			do {
				read = fin.read(_b, i, avail);
				avail -= read;
				i += read;
			} while( avail != 0 );
			fin.close();
			_isOpen = true;
		}

		public int available() {
			return _b.length - _i;
		}

		public void close() {
			// Don't actually close stream, just remember it's closed.
			_isOpen = false;
		}

		public void mark(int readlimit) {
		}

		public boolean markSupported() {
			return false;
		}

		public int read() {
			if( _i < _b.length ) {
				return _b[_i++] & 0xFF;
			}
			return -1;
		}

		public int read(byte[] b) {
			return read(b, 0, b.length);
		}

		public int read(byte[] b, int off, int len) {
			if( len > available() ) {
				len = available();
			}
			System.arraycopy(_b, _i, b, off, len);
			_i += len;
			return len;
		}

		public void reset() {
		}

		public long skip(long n) {
			if( n > available() ) {
				n = available();
			}
			_i += (int)n;
			return n;
		}
	}

	/**
	 * DebugModuleInfo holds an input stream and a reference to a Module.
	 */
	static class DebugModuleInfo
	{
		public Module dm;
		public InputStream bin;
		public boolean found;
		public int timeStamp;

		public void finalize() throws Throwable {
			ObjectCounter.remove(this);
			super.finalize();
		}

		DebugModuleInfo() {
			ObjectCounter.add(this);
		}
	}

	protected class LocationInfo
	{
		protected int _thread;
		protected DebugAddress _where;
		protected DebugMethod _method;
		protected int _line;

		public void finalize() throws Throwable {
			ObjectCounter.remove(this);
			super.finalize();
		}

		LocationInfo(int thread, DebugAddress where) {
			ObjectCounter.add(this);
			_thread = thread;
			_where = where;
			_method = getDebugMethod(_where);

			if( _method == null ) {
				try {
					// No method known for this address: ask the target for the class and
					// method offset, and take the lowest-index method at that offset.
					if( versionCheck(1, 54) ) {
						int module = where.getModule();
						int ip = where.getIP();
						cmd(176, module, ip);
						int clsIndex = intReply();
						int mip = getInt();
						DebugUnknownType dut = getUnknownType(module, clsIndex);
						for( int i = dut.getNumMethods() - 1; i >= 0; i-- ) {
							DebugMethod method = dut.getMethod(i);
							if( method.getOffset() == mip ) {
								_method = method;
							}
						}
					}
				}
				catch( IDEError idee ) {
				}

				_line = 0;
			} else {
				_line = BaseDebugAPI.this.getLine(_method, where.getIP());
				if( _line == -1 ) {
					_line = 0;
				}
			}
		}

		DebugAddress getWhere() {
			return _where;
		}

		DebugMethod getMethod() {
			return _method;
		}

		int getLine() {
			return _line;
		}

		int getThread() {
			return _thread;
		}
	}


	protected static class CachedInfo
	{
		DebugMethod localInfoMethod;
		int localInfoIP;
		Vector localInfo;
		Hashtable localValues = new Hashtable();
		int[][] memStats;

		int numFrames = -1;
		int[] frameModule;
		int[] frameIP;

		int currentThread = -1;
		Integer[][] frameLocals;
		Integer[][] frameStack;

		int[] threads;
		int[] threadState;
		int[] threadFlags;
		long[] threadRecentCPU;
		long[] threadTotalCPU;
		int[] threadStateInfo;
		boolean[] threadDeadlocked;
		int[] threadProcess;

		int[] processes;
		long[] processRecentCPU;
		long[] processTotalCPU;
		int[] processHeapSize;
		int[] processHeapHighWater;
		long[] processTotalAllocations;
		int[] processObjects;

		int[] modules;
		String[] moduleNames;
		int[] moduleTimes;

		Hashtable objectInfo = new Hashtable();
		Hashtable monitors = new Hashtable();

		Hashtable statics = new Hashtable();
		Hashtable fields = new Hashtable();
		Hashtable arrays = new Hashtable();
		Hashtable nextLock = new Hashtable();
		Hashtable recursiveObjectSizes = new Hashtable();

		Hashtable validRefs = new Hashtable();
		Hashtable nextRefInGroup = new Hashtable();
		Hashtable numValidRefs = new Hashtable();
		Hashtable rootInfo = null;

		Hashtable objectOwners = new Hashtable();
		Hashtable objectOwnCount = new Hashtable();
		Hashtable objectWaiters = new Hashtable();
		Hashtable objectSynchers = new Hashtable();

		Hashtable classObjectType = new Hashtable();
		Hashtable classObject = new Hashtable();
		Hashtable cheapStringValues = new Hashtable();
		Hashtable fullStringValues = new Hashtable();
		Hashtable bulkLoadedObjects = new Hashtable();

		Hashtable codeReferences = new Hashtable();
		Hashtable opcodes = new Hashtable();

		CachedEventLogInfo eventLogInfo = new CachedEventLogInfo();

		Hashtable arrayAsString = new Hashtable();
		Hashtable arrayAsBytes = new Hashtable();

		DebugValue returnValue;
		DebugMethod returnMethod;

		Object profileData;

		public void finalize() throws Throwable {
			ObjectCounter.remove(this);
			super.finalize();
		}

		CachedInfo() {
			ObjectCounter.add(this);
		}
	}

	/**
	 * Information about an object on the target.
	 */
	static class ObjectInfo
	{
		public Type objectType;
		public static int noValue() {
			return Integer.MAX_VALUE;
		}
		public int objectSize = noValue();
		public Type stringType;

		int refInfo;
		int refInfoEx;
		int module = noValue();
		int ip;
		int pid;

		public ObjectInfo() {
			refInfo = noValue();
			refInfoEx = noValue();
		}
	}

	protected static class CachedEventLogInfo
	{
		int handle;
		long GUID;
		String Name;
		int EventType;
		long Time;
		int Severity;
		byte[] Data;

		public void finalize() throws Throwable {
			ObjectCounter.remove(this);
			super.finalize();
		}

		CachedEventLogInfo() {
			ObjectCounter.add(this);
		}
	}

	protected static class MyDataInputStream
	{
		DataInputStream _din;
		private Transport transport;

		public void finalize() throws Throwable {
			ObjectCounter.remove(this);
			super.finalize();
		}

		public MyDataInputStream(Transport transport) {
			this.transport = transport;
			ObjectCounter.add(this);
		}
		int readByte() throws IOException {
			int i = transport.readByte();
			return (i & 0xFF);
		}

		int readChar() throws IOException {
			int i = readByte();
			i <<= 8;
			i += readByte();
			return (i & 0xFFFF);
		}

		int readInt() throws IOException {
			int i = readChar();
			i <<= 16;
			i += readChar();
			return i;
		}

		long readLong() throws IOException {
			long l = readInt();
			l <<= 32;
			l += ((long)readInt() & 0xffffffffL);
			return l;
		}

		short readShort() throws IOException {
			int s = readChar();
			return (short)s;
		}

		String readUTF() throws IOException {
			int len = readChar();
			StringBuffer s = new StringBuffer(len);
			while( --len >= 0 ) {
				s.append((char)readByte());
			}
			String str = s.toString();
			return str;
		}
	}

	protected static class MyDataOutputStream
	{
		private Transport transport;

		public void finalize() throws Throwable {
			ObjectCounter.remove(this);
			super.finalize();
		}

		public MyDataOutputStream(Transport transport) {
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

	/**
	 * Holds information about a jar and its root.
	 */
}
