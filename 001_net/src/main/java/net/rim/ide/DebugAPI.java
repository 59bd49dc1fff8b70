/*
 * Connects the IDE to a VM debugger over a byte-stream transport. Each request goes out as a
 * two-byte length, a one-byte request code and big-endian arguments. Replies come back as a status
 * short followed by typed values, read through matching request and reply helpers. Answers that
 * can change when the program runs are cached in a FrameCache, which is swapped for an empty one
 * at every stop, thread switch or write, so repeated reads between stops cost one round trip. A
 * ReaderThread wakes on each run or step command, reads VM events until one counts as a stop,
 * clears that run's run-to breaks and tells the DebugNotifier. Debug-info modules are loaded from
 * .debug files on demand and indexed by class name, source file and address; source lookup,
 * breakpoints, disassembly, coverage and profiling are built on these indexes. While the program
 * runs, breakpoint changes are queued as interrupt hooks instead of being sent to the VM.
 */
package net.rim.ide;

import net.rim.ide.core.VMConst;
import net.rim.ide.core.DebugNotifier;
import net.rim.ide.core.IDEError;
import net.rim.ide.core.VMDebugData;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.Timer;

import net.rim.dwarf.AddressRange;
import net.rim.dwarf.DebugClass;
import net.rim.dwarf.DebugField;
import net.rim.dwarf.DebugMethod;
import net.rim.dwarf.DebugStaticField;
import net.rim.dwarf.DebugVariable;
import net.rim.dwarf.DerivedType;
import net.rim.dwarf.LineNumber;
import net.rim.dwarf.PrimitiveType;
import net.rim.dwarf.Type;

/**
 * This object encapsulates the interface between the IDE and the debugger. It is responsible for
 * creating the threads for the interface connection and for scheduling execution of the
 * debugger.
 */
class DebugAPI extends net.rim.ide.core.BaseDebugAPI implements VMConst
{
  /**
   * Counts live instances of this class: the constructor adds one and finalize subtracts one.
   */
  private static ObjectCounter objectCounters = new ObjectCounter("DebugAPI");

  /**
   * Created in connect(). Every send and reply helper goes through these two, so connect() must
   * run before the first request.
   */
  private PacketWriter packetWriter;
  private PacketReader packetReader;

  /**
   * Writes values most significant part first. Wider writes are built from narrower ones:
   * writeLong makes two writeInt calls, each writeInt makes two writeShort calls, and each
   * writeShort makes two writeByte calls, so a long goes out as eight single-byte transport
   * writes.
   */
  private class PacketWriter {
    void flush() throws IOException {
      // readStatusReply calls this before it blocks on a reply, so a request that the transport
      // has buffered is actually sent before the IDE waits for the answer.
      transport.flush();
    }

    void writeByte(int i) throws IOException {
      transport.writeByte(i);
    }

    /**
     * The high half (i >> 16) goes first, then the low half; each writeShort in turn writes i >> 8
     * and then i.
     */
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

  /**
   * Reads big-endian values one byte at a time from the same transport that PacketWriter writes
   * to. Each byte is masked to 0..255, so sign extension from the transport cannot leak into the
   * wider values built from it.
   */
  private class PacketReader {
    DataInputStream input;

    /**
     * The mask turns a byte the transport returns as a negative int, such as -1, into 255.
     */
    int readUnsignedByte() throws IOException {
      int i = transport.readByte();
      return i & 0xFF;
    }

    /**
     * The first byte becomes the high byte, e.g. 0x12 then 0x34 gives 0x1234. The final mask keeps
     * the result within 0..65535.
     */
    int readUnsignedShort() throws IOException {
      int i = readUnsignedByte();
      i <<= 8;
      i += readUnsignedByte();
      return i & 0xFFFF;
    }

    /**
     * Shifting the high unsigned short left by 16 can set the sign bit, so the result is a proper
     * signed int. Example: bytes FF FF FF FE give 0xFFFF, which shifts to 0xFFFF0000 (-65536);
     * adding 0xFFFE gives -2.
     */
    int readInt() throws IOException {
      int i = readUnsignedShort();
      i <<= 16;
      i += readUnsignedShort();
      return i;
    }

    /**
     * The high int keeps its sign before the shift. The low int is masked with 0xFFFFFFFFL so that
     * a negative low half, such as 0x80000000, adds 2^31 instead of subtracting.
     */
    long readLong() throws IOException {
      long l = readInt();
      l <<= 32;
      l += readInt() & 0x0FFFFFFFFL;
      return l;
    }

    /**
     * Sign-extends the 16 bits: 0xFFFF becomes -1 and 0x7FFF stays 32767.
     */
    short readShort() throws IOException {
      int i = readUnsignedShort();
      return (short) i;
    }

    /**
     * The string has an unsigned-short length prefix, so it holds at most 65535 characters. Each
     * following byte becomes one char in the range 0..255, and a zero length gives an empty
     * string.
     */
    String readString() throws IOException {
      int len = readUnsignedShort();
      StringBuffer s = new StringBuffer(len);
      while (--len >= 0) {
        s.append((char) readUnsignedByte());
      }
      String str = s.toString();
      return str;
    }
  }

  /**
   * The last event code read from the debugger; 136 until an event has been read.
   */
  private int unusedCounter;
  /**
   * The opcode at the address of the selected frame.
   */
  private int currentOpcode;
  /**
   * Identifies the current frame the debugger is using. This is not necesarily the frame the thread
   * is actually in.
   */
  private int currentFrame;
  /**
   * Code breaks set for the current run. They are cleared in the debugger again when the program
   * stops.
   */
  private Vector pendingCodeBreaks;
  /**
   * Holds the run-to breaks of the run that last stopped. The reader thread moves
   * pendingCodeBreaks here at the stop, and runToBreakpoints queues them again so that a continue
   * keeps them.
   */
  private Vector activeCodeBreaks;
  private IDE ide;
  /**
   * Set through reportBreakpointFailure and reset at the start of reloadModules, which shows
   * ErrorBreakLost if it was set during loading. The reader thread also reads it: a 131 or 135
   * event that fails its checks resumes the program only while this flag is false.
   */
  private boolean breakOnExceptionRequested;
  /**
   * Set through markBreakpointPending. After loading, reloadModules shows InfoBreakMoved when this
   * is set, unless the lost-break error was shown instead.
   */
  private boolean breakMoved;
  /**
   * A one-shot, one-second timer started when a notifier is installed; if it fires before the
   * program stops, the notifier hears that the program ran for a while. It is also the lock under
   * which the notifier is installed, told and cleared.
   */
  private Timer notifyTimer;
  /**
   * The object handle read after the last exception event (request 43) or new-object event
   * (request 44).
   */
  private int currentObject;
  // Flag reported with the last exception event.
  private boolean currentExceptionFlag;
  /**
   * Work to run at the next interrupt of the running VM. Adding the first hook calls
   * transport.interrupt(), and runInterruptHooks runs and empties the queue. The same vector is
   * returned by getInterruptAndRunHookSyncObject.
   */
  private Vector interruptHooks = new Vector();
  /**
   * loadModule returns null straight away for any .debug file name stored here as a key.
   */
  private Hashtable missingDebugFiles = new Hashtable();
  /**
   * The state of the debugger is only valid if the state counter has increased since the last poll.
   * This allows one to tell if the debugger has been in a "stopped" state in between other
   * activitiies.
   */
  private int stateCounter;
  /**
   * True when connected to a device rather than the simulator.
   */
  private static byte[] password;
  /**
   * The profile handed out by getVMProfileData. It is the frame cache's profile at the time it was
   * fetched, so a frame-cache swap makes isProfileStale report true.
   */
  private ProfileData profileData;
  /**
   * The profile as of the last refreshProfile; hasProfileChanged compares the current profile with
   * it.
   */
  private ProfileData lastProfileData;

  /**
   * Filled by the first getDebuggerDirectory call: from request 111 on protocol 1.1 and later,
   * otherwise "".
   */
  private String debuggerDirectory = null;

  /**
   * Debug info modules, indexed by module handle.
   */

  /**
   * Classes by class name.
   */
  private WeakHashtable sourceFilesByClass = new WeakHashtable();
  /**
   * Indexes by the class file name. It contains a list of all classes generated from the same
   * source.
   */

  // The keys are modules loaded into the simulator. The values are the same modules
  // mapped to themselves, for quick retrieval.
  private Hashtable lineCodeCache = new Hashtable();

  // True if in the middle of loading modules.
  private boolean loadingModules;
  /**
   * Set when registerModule adds classes while reloadModules is loading; the class list is then
   * sorted once after all modules, instead of once per module.
   */
  private boolean sortNeeded;
  // Sources to refresh once the modules have been loaded.
  private Vector pendingSources = new Vector();
  /**
   * The user's code breaks and watch breaks. saveBreakPoints stores it in the settings and
   * replaces it with an empty vector; breakAt casts a code-break entry to SourceBreak.
   */
  private Vector breakList = new Vector();
  /**
   * breaksAt reuses this one vector on every call, so a caller that keeps the result sees it
   * change on the next call. getBreakResults empties it once the state counter has moved on or no
   * event has been read.
   */
  private Vector breakResultCache = new Vector();
  /**
   * The stateCounter value when breakResultCache was last filled.
   */
  private int lastBreaksEpoch;
  /**
   * The last value sent to the VM for each run setting. runWithMode sends a setting only when the
   * wanted value differs from this, or when settingsDirty is true. The constructor sets
   * settingsDirty, so the first run sends every setting.
   */
  private boolean wantStrings;
  private boolean breakOnException;
  private boolean breakOnNew;
  private boolean breakOnGC;
  private int profileWhat;
  private boolean settingsDirty;
  /**
   * Resource format strings read in the constructor, used by defaultProcessName and getProcesses
   * to build process names.
   */
  private String processNamedFormat;
  private String processUnnamedFormat;
  /**
   * The request code of the last request sent; every send helper sets it before writing.
   */
  private int lastRequest;
  /**
   * Zero means not loaded yet. loadRefMask fills it from request 104, or with 0xFFFF on protocols
   * before 1.11.
   */
  private int refMask;
  /**
   * Indexed by the type codes the VM sends. The constructor fills codes 1 to 6, 10, 11 and 12, so
   * codes 0, 7, 8 and 9 give null and a code above 12 throws.
   */
  private PrimitiveType[] primitiveTypes = new PrimitiveType[13];
  /**
   * Set by getReferences after request 95 and cleared by clearReferencesLoaded. Until it is set,
   * readReferencesInto returns -1 and loadCodeReferences returns without reading.
   */
  private boolean referencesLoaded;

  /**
   * Flushes first so that the request actually leaves before the IDE blocks on the reply, then
   * reads the 16-bit status. Most callers ignore the status. On any failure the error goes to
   * reportDebuggerError and, if that returns, 0 is given.
   */
  private short readStatusReply() throws IDEError {
    try {
      packetWriter.flush();
      return packetReader.readShort();
    } catch (Throwable x) {
      ide.reportDebuggerError(x);
      return 0;
    }
  }

  private void waitForReply() throws IDEError {
    readStatusReply();
  }

  /**
   * Each read*Reply helper reads one value with no status before it, logs the value when request
   * logging is on, and on any Throwable hands the error to reportDebuggerError and returns zero or
   * null. Use them for the values that follow the first one in a reply.
   */
  private int readByteReply() throws IDEError {
    try {
      int i = packetReader.readUnsignedByte() & 0xff;
      if (DebugLog.isRequestEnabled()) DebugLog.log("Reply: byte " + Util.toHex(i, 2));
      return i;
    } catch (Throwable e) {
      ide.reportDebuggerError(e);
      return 0;
    }
  }

  private int readCharReply() throws IDEError {
    try {
      int i = packetReader.readUnsignedShort() & 0xffff;
      if (DebugLog.isRequestEnabled()) DebugLog.log("Reply: char " + Util.toHex(i, 4));
      return i;
    } catch (Throwable e) {
      ide.reportDebuggerError(e);
      return 0;
    }
  }

  private int readShortReply() throws IDEError {
    try {
      int i = packetReader.readShort();
      if (DebugLog.isRequestEnabled()) DebugLog.log("Reply: short " + Util.toHex(i, 4));
      return i;
    } catch (Throwable e) {
      ide.reportDebuggerError(e);
      return 0;
    }
  }

  /**
   * readShort sign-extends, so the mask restores the unsigned value: a wire value of 0xFFFF gives
   * 65535 rather than -1.
   */
  private int readUnsignedShortReply() throws IDEError {
    try {
      int i = packetReader.readShort() & 0xffff;
      if (DebugLog.isRequestEnabled()) DebugLog.log("Reply: unsigned short " + Util.toHex(i, 4));
      return i;
    } catch (Throwable e) {
      ide.reportDebuggerError(e);
      return 0;
    }
  }

  /**
   * The int is assembled big-endian by PacketReader.readInt, so negative values arrive intact.
   */
  private int readIntReply() throws IDEError {
    try {
      int i = packetReader.readInt();
      if (DebugLog.isRequestEnabled()) DebugLog.log("Reply: int " + Util.toHex(i, 8));
      return i;
    } catch (Throwable e) {
      ide.reportDebuggerError(e);
      return 0;
    }
  }

  /**
   * The string uses the unsigned-short length prefix of PacketReader.readString. On failure this
   * returns null rather than "".
   */
  private String readStringReply() throws IDEError {
    try {
      String str = packetReader.readString();
      if (DebugLog.isRequestEnabled()) DebugLog.log("Reply: String " + str);
      return str;
    } catch (Throwable e) {
      ide.reportDebuggerError(e);
      return null;
    }
  }

  private long readLongReply() throws IDEError {
    try {
      long l = packetReader.readLong();
      if (DebugLog.isRequestEnabled()) DebugLog.log("Reply: long " + Util.toHex(l, 16));
      return l;
    } catch (Throwable e) {
      ide.reportDebuggerError(e);
      return 0L;
    }
  }

  /**
   * Each request* helper first consumes the status short and then reads the first value. Any
   * further values in the same reply are read with read*Reply, e.g. requestInt followed by
   * readIntReply in getExceptionInfo.
   */
  private int requestUnsignedShort() throws IDEError {
    readStatusReply();
    return readUnsignedShortReply();
  }

  private int requestByte() throws IDEError {
    readStatusReply();
    return readByteReply();
  }

  private int requestInt() throws IDEError {
    readStatusReply();
    return readIntReply();
  }

  private long requestLong() throws IDEError {
    readStatusReply();
    return readLongReply();
  }

  private String requestString() throws IDEError {
    readStatusReply();
    return readStringReply();
  }

  /**
   * The length field counts the bytes after itself: 1 for the code byte, 4 more per int and 8 more
   * per long. A bare request is therefore length 1 followed by the code.
   */
  private void sendRequest(int req) throws IDEError {
    lastRequest = req;
    try {
      packetWriter.writeShort(1);
      packetWriter.writeByte(req);
      // requestNames is indexed by the request code, so a code outside its range throws inside the
      // try and is reported as a debugger error.
      if (DebugLog.isRequestEnabled()) DebugLog.log(VMDebugData.requestNames[req]);
    } catch (Throwable e) {
      ide.reportDebuggerError(e);
    }
  }

  private void sendRequestWithInt(int req, int i) throws IDEError {
    lastRequest = req;
    try {
      packetWriter.writeShort(5);
      packetWriter.writeByte(req);
      packetWriter.writeInt(i);
      if (DebugLog.isRequestEnabled())
        DebugLog.log(VMDebugData.requestNames[req] + " " + Util.toHex(i, 8));
    } catch (Throwable e) {
      ide.reportDebuggerError(e);
    }
  }

  /**
   * The packet is the length 5 + n, the code, the int n and then n characters, each cast to a
   * single byte, so characters above 255 keep only their low 8 bits. Example: "abc" is sent as
   * length 8, the code, 3, then the bytes for a, b and c.
   */
  private void sendRequest(int req, String str) throws IDEError {
    lastRequest = req;
    try {
      int len = str.length();
      // With the cap of 1019, the payload after the length field stays at most 5 + 1019 = 1024
      // bytes.
      if (len > 1019) len = 1019; // Packet size limit
      packetWriter.writeShort(5 + len);
      packetWriter.writeByte(req);
      packetWriter.writeInt(len);
      for (int i = 0; i < len; i++)
        packetWriter.writeByte((byte) str.charAt(i));
      if (DebugLog.isRequestEnabled()) DebugLog.log(VMDebugData.requestNames[req] + " " + str);
    } catch (Throwable e) {
      ide.reportDebuggerError(e);
    }
  }

  /**
   * Same framing as the String form. Any bytes past 1019 are dropped, while the log line reports
   * the uncapped array length.
   */
  private void sendRequest(int req, byte[] str) throws IDEError {
    lastRequest = req;
    try {
      int len = str.length;
      if (len > 1019) len = 1019; // Packet size limit
      packetWriter.writeShort(5 + len);
      packetWriter.writeByte(req);
      packetWriter.writeInt(len);
      for (int i = 0; i < len; i++)
        packetWriter.writeByte(str[i]);
      // The bytes may be login credentials, so only their length is logged.
      if (DebugLog.isRequestEnabled())
        DebugLog.log(VMDebugData.requestNames[req] + " [" + str.length + " bytes]");
    } catch (Throwable e) {
      ide.reportDebuggerError(e);
    }
  }

  /**
   * The length is 9: one code byte and two ints.
   */
  private void sendRequestWithTwoInts(int req, int i, int j) throws IDEError {
    lastRequest = req;
    try {
      packetWriter.writeShort(9);
      packetWriter.writeByte(req);
      packetWriter.writeInt(i);
      packetWriter.writeInt(j);
      if (DebugLog.isRequestEnabled())
        DebugLog.log(VMDebugData.requestNames[req] + " " + Util.toHex(i, 8) + " "
            + Util.toHex(j, 8));
    } catch (Throwable e) {
      ide.reportDebuggerError(e);
    }
  }

  /**
   * The length is 9: one code byte and the eight bytes of the long.
   */
  private void sendRequest(int req, long l) throws IDEError {
    lastRequest = req;
    try {
      packetWriter.writeShort(9);
      packetWriter.writeByte(req);
      packetWriter.writeLong(l);
      if (DebugLog.isRequestEnabled())
        DebugLog.log(VMDebugData.requestNames[req] + " " + Util.toHex(l, 16));
    } catch (Throwable e) {
      ide.reportDebuggerError(e);
    }
  }

  /**
   * The length is 13: code, int and long (1 + 4 + 8).
   */
  private void sendRequest(int req, int i, long j) throws IDEError {
    lastRequest = req;
    try {
      packetWriter.writeShort(13);
      packetWriter.writeByte(req);
      packetWriter.writeInt(i);
      packetWriter.writeLong(j);
      if (DebugLog.isRequestEnabled())
        DebugLog.log(VMDebugData.requestNames[req] + " " + Util.toHex(i, 8) + " "
            + Util.toHex(j, 16));
    } catch (Throwable e) {
      ide.reportDebuggerError(e);
    }
  }

  /**
   * The length is 13: code and three ints (1 + 4 + 4 + 4).
   */
  private void sendRequest(int req, int i, int j, int k) throws IDEError {
    lastRequest = req;
    try {
      packetWriter.writeShort(13);
      packetWriter.writeByte(req);
      packetWriter.writeInt(i);
      packetWriter.writeInt(j);
      packetWriter.writeInt(k);
      if (DebugLog.isRequestEnabled())
        DebugLog.log(VMDebugData.requestNames[req] + " " + Util.toHex(i, 8) + " "
            + Util.toHex(j, 8) + " " + Util.toHex(k, 8));
    } catch (Throwable e) {
      ide.reportDebuggerError(e);
    }
  }

  /**
   * The length is 17: code, two ints and a long (1 + 4 + 4 + 8).
   */
  private void sendRequest(int req, int i, int j, long k) throws IDEError {
    lastRequest = req;
    try {
      packetWriter.writeShort(17);
      packetWriter.writeByte(req);
      packetWriter.writeInt(i);
      packetWriter.writeInt(j);
      packetWriter.writeLong(k);
      if (DebugLog.isRequestEnabled())
        DebugLog.log(VMDebugData.requestNames[req] + " " + Util.toHex(i, 8) + " "
            + Util.toHex(j, 8) + " " + Util.toHex(k, 16));
    } catch (Throwable e) {
      ide.reportDebuggerError(e);
    }
  }

  /**
   * Holds the fields of one handle's reply to request 73. loadHandle fills it and records the
   * handle, so that several getters asking about the same handle cost a single request.
   */
  private class ReferenceInfo {
    int handle;
    long time;
    String text;
    int intValue;
    long longValue;
    int secondIntValue;
    byte[] bytes;
  }

  /**
   * Holds everything read from the VM that may change when the program runs. swapFrameCache
   * replaces the whole cache with an empty one, and setThread copies back the tables that don't
   * depend on the selected thread. Each field's starting value (-1 or null) means "not read yet".
   */
  private class FrameCache {
    DebugMethod cachedMethod;
    int cachedIp;
    Vector cachedMatches;
    Hashtable localValues = new Hashtable();
    int[] memStats;
    /**
     * -1 until getFrameCount (request 12) or loadFrameCache reads the count; setFrameCount then
     * sizes the per-frame arrays.
     */
    int frameCount = -1;
    int[] frameModules;
    int[] frameIps;
    /**
     * -1 until loadFrameCache or getThreadIndex reads it; loadFrameCache returns early once it is
     * set, so the bulk load runs at most once per cache.
     */
    int currentThread = -1;
    /**
     * Indexed first by frame, then by slot. A null row means the local count of that frame is
     * unread; a null entry means that slot's value is unread.
     */
    Integer[][] localsByFrame;
    Integer[][] stackByFrame;
    int[] threadIds;
    int[] objectRefs;
    int[] threadStatuses;
    int[] threadStatusInfo;
    /**
     * True for threads that take part in a cycle of lock waits; loadThreads computes it.
     */
    boolean[] threadReachable;
    int[] threadUnused;
    int[] processIds;
    int[] processFlags;
    int[] processCounts;
    int[] processThreads;
    int[] moduleIds;
    String[] moduleNames;
    int[] moduleTimestamps;
    Hashtable staticValues = new Hashtable();
    Hashtable fieldValues = new Hashtable();
    Hashtable arrayValues = new Hashtable();
    Hashtable nextObjectIds = new Hashtable();
    Hashtable typesByObject = new Hashtable();
    Hashtable objectSizes = new Hashtable();
    Hashtable refCounts = new Hashtable();
    Hashtable staticTypeCache = new Hashtable();
    Hashtable referenceCounts = new Hashtable();
    Hashtable countsByRef = new Hashtable();
    Hashtable refCountsByKey = new Hashtable();
    Hashtable classRefInfo = new Hashtable();
    Hashtable refBits = new Hashtable();
    Hashtable lockOwners = new Hashtable();
    Hashtable objectRefsTo = new Hashtable();
    Hashtable objectRefsFrom = new Hashtable();
    Hashtable stringByKey = new Hashtable();
    Hashtable stringByRef = new Hashtable();
    Hashtable referenceArrays = new Hashtable();
    Hashtable codeRefCaches = new Hashtable(); // ref->ReferenceCache
    Hashtable opcodeCache = new Hashtable();
    ReferenceInfo handleInfo = new ReferenceInfo();
    Hashtable fieldStrings = new Hashtable();
    /**
     * The return value read by loadFrameCache or getResult; null until one of them runs.
     */
    DebugValue result;
    /**
     * The method at the location from request 91 or from loadFrameCache; stays null when the
     * reported module is 0.
     */
    DebugMethod cachedMethodAt;
    ProfileData profileData;
  }

  /**
   * Tables of code references for one target object and recursion flag, keyed by code-reference
   * number. loadCodeReferences fills them in bulk, or the codeRef* getters fill them one entry at
   * a time.
   */
  static class ReferenceCache {
    Hashtable nextCodeRefs = new Hashtable();
    Hashtable localRefs = new Hashtable();
    Hashtable whereRefs = new Hashtable();
    Hashtable refValues = new Hashtable();
    Hashtable threadRefs = new Hashtable();
    Hashtable offsetRefs = new Hashtable();
    Hashtable moduleRefs = new Hashtable();
    Hashtable infoKinds = new Hashtable();
  }

  /**
   * The constructor's swapFrameCache call sets this, so it is not null after construction.
   */
  private FrameCache frameCache;
  // Disassembled code ranges, keyed by module and range.
  private Hashtable disassemblyCache = new Hashtable();
  // Process names by process id.
  private Hashtable processNames = new Hashtable();
  /**
   * currentPosition is where the selected frame stopped; displayPosition starts equal to it and
   * can be moved by moveToAddress while currentPosition stays. refreshFrames sets both to null
   * when the thread has no frames.
   */
  private StackPosition currentPosition;
  private StackPosition displayPosition;
  /**
   * Sent as the answer to events 151, 152 and 155 when the class they ask about has no debug info.
   */
  private static final String NO_DEBUG_INFO_MESSAGE =
      "No_debug_info_available__Possible_cause__duplicate_class_definitions";

  /**
   * Returns the old cache so that a caller such as setThread can copy parts of it into the new
   * one.
   */
  FrameCache swapFrameCache() {
    FrameCache oldCache = frameCache;
    frameCache = new FrameCache();
    return oldCache;
  }

  /**
   * On protocol 1.8 and later, loads the stopped state with one request 100: thread, frame count,
   * up to 32 frames (module, ip and opcode hunk), frame 0's locals, the method location and the
   * result. The reads must follow the reply's order exactly. currentFrame is forced to 0 so the
   * local values land in frame 0's row.
   */
  private void loadFrameCache(FrameCache oldCache) throws IDEError {
    if (!isProtocolAtLeast(1, 8)) return;
    if (frameCache.currentThread != -1) return;
    sendRequest(100);
    int saveFrame = currentFrame;
    try {
      currentFrame = 0;
      // Thread:
      frameCache.currentThread = requestInt();
      // Frames:
      setFrameCount(readIntReply());
      int numFrames = frameCache.frameCount;
      // At most 32 frames are read here. Deeper frames keep 0 in frameModules and frameIps, which
      // getModuleIndex and getFrameOffset treat as unread and fetch one at a time.
      if (numFrames > 32) numFrames = 32;
      for (int i = 0; i < numFrames; i++) {
        int module = readIntReply();
        frameCache.frameModules[i] = module;
        int ip = readIntReply();
        frameCache.frameIps[i] = ip;
        // Each frame's hunk is followed in the reply by its patch list, which storeOpcodeBytes
        // consumes before the next frame is read.
        storeOpcodeBytes(module, ip, readByteArrayWithIntLength());
      }
      // Locals:
      int numLocals = readIntReply();
      // The local count has already been read from the reply. The values follow only when there is
      // at least one frame.
      if (frameCache.frameCount != 0) {
        allocLocals(numLocals);
        // The row is sized with the full count, but at most 32 values are read; slots beyond 32
        // stay null, and getLocalInt fetches them when asked.
        if (numLocals > 32) numLocals = 32;
        for (int i = 0; i < numLocals; i++) {
          Integer iv = new Integer(readIntReply());
          frameCache.localsByFrame[currentFrame][i] = iv;
        }
      }
      // Method:
      readFrameLocation(readIntReply());
      // Result:
      frameCache.result = readValue(readByteReply());
    } finally {
      // Restores the caller's frame even when a read fails partway through the reply.
      currentFrame = saveFrame;
    }
  }

  /**
   * Every refresh drops the whole frame cache. Until an event has been read (_status still 136)
   * nothing is reloaded, as there is no stopped frame to read.
   */
  private void refreshFrames() throws IDEError {
    FrameCache oldCache = swapFrameCache();
    clearCache();
    // With no event read yet (_status 136), the swapped-in cache stays empty and the positions
    // stay as they were.
    if (_status != 136) {
      loadFrameCache(oldCache);
      if (getFrameCount() == 0) { // a thread with no frame (a VM without application) has no position
        currentPosition = displayPosition = null;
        _where = _display = null; // nor has the base, which expressions ask (not an earlier stop's frame)
      } else
        selectFrame(currentFrame); // Reload position
    }
  }

  /**
   * A resolved stop location: thread, address, the method containing it, and its source line. The
   * line is 0 when there is no method or no line table. The lookups run once, in the constructor.
   */
  private class StackPosition {
    private int thread;
    private DebugAddress address;
    private DebugMethod method;
    private int line;

    StackPosition(int thread, DebugAddress where) {
      this.thread = thread;
      address = where;
      method = methodAt(address);
      if (method == null)
        line = 0;
      else {
        line = lineAt(method, where.getOffset());
        // lineAt gives -1 only when the method has no line table.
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

  /**
   * A deferred break change, run by runInterruptHooks while the VM is interrupted. A null address
   * means a watch break on (ref, field, length); otherwise it is a code break at the address. `on`
   * chooses between add and remove.
   */
  private class BreakHook implements ExecutionInterruptHook {
    private DebugAddress address;
    private int ref;
    private int field;
    private int length;
    private boolean on;

    BreakHook(DebugAddress where, boolean on) {
      address = where;
      this.on = on;
    }

    BreakHook(int ref, int field, int len, boolean on) {
      this.ref = ref;
      this.field = field;
      this.length = len;
      this.on = on;
    }

    public void onInterrupt() throws IDEError {
      if (address == null) {
        if (on)
          sendWatchAdd(ref, field, length);
        else
          sendWatchRemove(ref, field);
      } else {
        if (on)
          sendCodeBreakAdd(address);
        else
          sendCodeBreakRemove(address);
      }
    }
  }

  /** The session's link as the core's Transport, so the core requests go over the same connection. */
  private static class CoreTransport implements net.rim.ide.core.Transport {
    private final Transport link;

    CoreTransport(Transport link) {
      this.link = link;
    }

    /**
     * The core passes its host here, and the cast requires that host to be the IDE object.
     */
    public void init(net.rim.ide.core.DebugAPIHost host) throws IDEError {
      link.init((IDE) host);
    }

    /**
     * An IDEError from closing is dropped, so the core can call fini on a link that is already
     * down.
     */
    public void fini() {
      try {
        link.fini();
      } catch (IDEError e) { /* already down */
      }
    }

    public void interrupt() {
      link.interrupt();
    }

    public int readByte() throws IOException {
      return link.readByte();
    }

    public void writeByte(int b) throws IOException {
      link.writeByte(b);
    }

    public void flush() throws IOException {
      link.flush();
    }

    /**
     * Returns the static password, which is shared by every DebugAPI instance and updated by
     * setPassword and by each successful login.
     */
    public byte[] getPassword() {
      return password;
    }
  }

  public void finalize() throws Throwable {
    objectCounters.add(-1);
    super.finalize();
  }

  /**
   * The transport is wrapped in a CoreTransport so the base class talks over the same link, and it
   * is also kept in this.transport for the requests made here. The constructor only builds state;
   * no packet is exchanged until connect().
   */
  DebugAPI(IDE ide, Transport transport) {
    super(ide, new CoreTransport(transport));
    objectCounters.add(1);
    this.ide = ide;
    processNamedFormat = this.ide.getResourceString("ProcessNamed");
    processUnnamedFormat = this.ide.getResourceString("ProcessUnnamed");
    this.transport = transport;
    // Third argument is the size in bytes, e.g. long 8 and char 2. The void type takes its display
    // name from the resources.
    primitiveTypes[10] = new PrimitiveType(this.ide.getResourceString("NameVoidType"), 10, 0);
    primitiveTypes[1] = new PrimitiveType("boolean", 1, 1);
    primitiveTypes[2] = new PrimitiveType("byte", 2, 1);
    primitiveTypes[3] = new PrimitiveType("char", 3, 2);
    primitiveTypes[4] = new PrimitiveType("short", 4, 2);
    primitiveTypes[5] = new PrimitiveType("int", 5, 4);
    primitiveTypes[6] = new PrimitiveType("long", 6, 8);
    primitiveTypes[11] = new PrimitiveType("float", 11, 4);
    primitiveTypes[12] = new PrimitiveType("double", 12, 8);
    // Capacity 2000 with growth by 1000, the same growth sortClasses uses when it rebuilds the
    // vector.
    _sortedClasses = new Vector(2000, 1000);
    notifyTimer = new Timer(1000, new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        notifyProgramRanForAWhile();
      }
    });
    // One-shot: the "ran for a while" notice fires at most once per setNotifier call, one second
    // after it.
    notifyTimer.setRepeats(false);
    swapFrameCache();
    wantStrings = true;
    breakOnException = true;
    settingsDirty = true;
  }

  /**
   * Maps a class object to the registered object with the same name, so types read from different
   * modules resolve against one object. Unknown names return the argument unchanged, and null is
   * returned as null.
   */
  DebugClass canonicalClass(DebugClass type) {
    if (type == null) return type;
    DebugClass otherType = (DebugClass) _classLookup.get(type.getClassName());
    if (otherType != null) type = otherType;
    return type;
  }

  Type canonicalType(Type type) {
    if (type instanceof DebugClass)
      return canonicalClass((DebugClass) type);
    else
      return type;
  }

  /**
   * No bounds check: codes 0, 7, 8 and 9 give null, and codes above 12 throw
   * ArrayIndexOutOfBoundsException.
   */
  PrimitiveType primitiveType(int id) {
    return primitiveTypes[id];
  }

  /**
   * Finds a file based on a partial path. The name is tried as given first, then under each
   * directory of the simulator directory, the alternate debug directory and the "path" setting,
   * both as is and with the default extension appended.
   * 
   * @param name The partial path that is being searched.
   * @param defaultExtension Path settings extension i.e.: "path"+defaultExtension
   * @return the file or null
   */
  private File findOnPath(String name, String defaultExtension) {
    // The name is first tried as given, relative to the working directory.
    File f = new File(name);
    if (f.exists()) return f;
    // The setting name joins "path" and the extension, e.g. "pathdebug" for debug files and
    // "pathjava" for sources.
    Vector v = ide.getSettings().getList(("path" + defaultExtension));
    f = null;
    v.insertElementAt(ide.getSimulatorDirectory(), 0); // add the simulator directory to the front
                                                       // of search path
    v.insertElementAt(ide.getAlternateDebugDirectory(), 1);
    Util.sortVectorWithUnique(v, true);
    File rc = null;
    for (int i = 0; i < v.size(); i++) {
      // Each directory is tried with the name as given, then with '.' and the extension added;
      // e.g. "Foo" with "java" tries dir/Foo and then dir/Foo.java. The first file that exists
      // wins.
      String fileName = v.elementAt(i).toString() + File.separator + name;
      f = new File(fileName);
      if (f.exists()) {
        rc = f;
        break;
      }
      f = new File(fileName + '.' + defaultExtension);
      if (f.exists()) {
        rc = f;
        break;
      }
    }
    return rc;
  }

  /**
   * Finds the file for a given class package based on a partial path. Classes of system packages
   * are not searched. The path under the package directory is searched first, then the simple
   * name. If neither is found, the user is asked for the file, and the directory it was found in is
   * added to the search path setting.
   * 
   * @param clsName Used to query user for the file. Might be null.
   * @param pakkage the package of the class being searched, or "" if the class has no package
   *            associated with it.
   * @param name The partial path that is being searched.
   * @param defaultExtension "java" or other as suffix for setting
   * @return the file, or null if the file isn't found
   */
  private File findSourceFile(String clsName, String pakkage, String name, String defaultExtension) {
    // Package names that start with any system package are matched as prefixes, and their classes
    // get no file at all.
    Vector v = ide.getSystemPackages();
    for (int i = 0; i < v.size(); i++)
      if (pakkage.startsWith((String) v.elementAt(i))) return null;
    // The package becomes a relative directory with a trailing separator, e.g. "a.b" becomes
    // "a/b/" where "/" is the separator. An empty package stays "".
    pakkage = pakkage.replace('.', File.separatorChar);
    if (pakkage.length() != 0) pakkage += File.separator;
    File f;
    // Tries the package path, then the bare name, then asks the user. If the chosen file doesn't
    // exist or has no parent directory, the loop searches and asks again; if the user cancels, the
    // result is null.
    do {
      f = findOnPath(pakkage + name, defaultExtension);
      if (f != null) return f;
      f = findOnPath(name, defaultExtension);
      if (f != null) return f;
      f = ide.getFileChooser().findFile(clsName, name, defaultExtension);
      if (f == null)
        return null;
      else if (!f.exists() || f.getParent() == null) continue;
      name = f.getPath();
      v = ide.getSettings().getList(("path" + defaultExtension));
      // Works out the root directory to add to the search path. Example: a chosen file
      // /src/a/b/Foo.java with package path "a/b/" gives "/src/a/b/", then "/src/" once the
      // package path is cut, then "/src" once the trailing separator is dropped.
      String newPath = f.getParent() + File.separator;
      if (newPath.endsWith(pakkage))
        newPath = newPath.substring(0, newPath.length() - pakkage.length());
      newPath = newPath.substring(0, newPath.length() - 1);
      // The directory is added only once, and the setting is written back, so later lookups find
      // the file without asking.
      if (!v.contains(newPath)) v.addElement(newPath);
      ide.getSettings().setList(("path" + defaultExtension), v);
      name = name.substring(f.getParent().length() + 1);
      break;
    } while (true);
    return f;
  }

  /**
   * Rebuilds _sortedClasses in class-name order through an array sort, using the same growth step
   * as the constructor.
   */
  protected void sortClasses() {
    Object[] oa = _sortedClasses.toArray();
    Arrays.sort(oa, new ClassNameComparator());
    _sortedClasses = new Vector(oa.length, 1000);
    for (int i = 0; i < oa.length; i++) {
      _sortedClasses.addElement(oa[i]);
    }
  }

  /**
   * _resolvedModules prevents registering a module twice. A class counts only if it has fields,
   * statics, methods or nested types. An empty class still goes into the index array and
   * _fileClasses, but not into _classLookup or _sortedClasses.
   */
  private void registerModule(net.rim.dwarf.Module dm, int module) {
    if (_resolvedModules.get(dm) != null) return;
    Vector moduleClasses = new Vector();
    int maxOffset = 0;
    int numClasses = 0;
    DebugClass cls;
    // First pass: collect this module's classes that have content and that no other module has
    // already claimed.
    for (int i = 0; i < dm.getTypeCount(); i++) {
      Type t = dm.getType(i);
      if (t instanceof DebugClass) {
        cls = ((DebugClass) t);
        if (cls.getFieldCount() != 0 || cls.getStaticCount() != 0 || cls.getMethodCount() != 0
            || cls.getNestedCount() != 0) {
          // A duplicate is a class with content whose name is already registered to a class with
          // content. It is skipped either way; DebugIgnoreDuplicateClass only suppresses the
          // message that names both files and modules.
          DebugClass otherClass = (DebugClass) _classLookup.get(cls.getClassName());
          if (otherClass != null
              && (otherClass.getFieldCount() != 0 || otherClass.getStaticCount() != 0
                  || otherClass.getMethodCount() != 0 || otherClass.getNestedCount() != 0)) {
            if (ide.getSettings().getBoolean("DebugIgnoreDuplicateClass")) {
              continue;
            }
            try {
              ide.getErrorOutput().appendText(Util.format5(
                  ide.getResourceString("ErrorDuplicateClass"), cls.getClassName(),
                  otherClass.getFile(), getModuleName(otherClass.getModule()), cls.getFile(),
                  getModuleName(module)));
              ide.getErrorOutput().appendText("\n");
            } catch (IDEError idee) { /* */
            }
            continue;
          }
        }

        // A module value of 0 marks a class not yet owned; only those are claimed for this module.
        if (cls.getModule() == 0) {
          cls.setModule(module);
          moduleClasses.addElement(cls);
          // The largest class index sizes the index array. Example: indexes 0, 3 and 7 give an
          // array of 8, with nulls at the unused positions.
          int offset = cls.getIndex();
          if (offset > maxOffset) maxOffset = offset;
          numClasses++;
        }
      }
    }
    DebugClass[] classes = new DebugClass[maxOffset + 1];
    for (int i = 0; i < moduleClasses.size(); i++) {
      cls = (DebugClass) moduleClasses.elementAt(i);
      // Only classes with content are looked up by name or listed, so an empty class cannot hide a
      // full one of the same name.
      if (cls.getFieldCount() != 0 || cls.getStaticCount() != 0 || cls.getMethodCount() != 0
          || cls.getNestedCount() != 0) {
        _classLookup.put(cls.getClassName(), cls);
        _sortedClasses.addElement(cls);
      }
      // Classes with a negative index are not placed in the index array, which classAt reads.
      if (cls.getIndex() >= 0) classes[cls.getIndex()] = cls;
      // Groups classes by source file name; sourceFromSameFile and classesInFile read this
      // grouping.
      String fileName = cls.getFile();
      Vector v = (Vector) _fileClasses.get(fileName);
      if (v == null) {
        v = new Vector();
        _fileClasses.put(fileName, v);
      }
      v.addElement(cls);
    }
    // While reloadModules is loading, the sort waits and runs once at the end.
    if (!loadingModules)
      sortClasses();
    else
      sortNeeded = true;

    // The module counts as registered only after all its tables are built.
    _resolvedModules.put(dm, dm);
    _indexedClasses.put(dm, classes);
    _moduleClasses.put(dm, moduleClasses);
    // A source already open for a class is bound to the new debug class; once loading ends its
    // breakpoints are planted and it is refreshed.
    for (int i = 0; i < moduleClasses.size(); i++) {
      cls = (DebugClass) moduleClasses.elementAt(i);
      FileSource source = (FileSource) sourceFilesByClass.get(cls.getClassName());
      if (source != null
          && (cls.getFieldCount() != 0 || cls.getStaticCount() != 0 || cls.getMethodCount() != 0 || cls
              .getNestedCount() != 0)) {
        source.bindClass(cls);
        pendingSources.add(source);
      }
    }
  }

  /**
   * Builds each module's method array once, sorted by scope start so that methodAt can
   * binary-search it. Relies on registerModule having stored the module's class list.
   */
  private DebugMethod[] sortedMethods(net.rim.dwarf.Module dm) {
    DebugMethod[] ma = (DebugMethod[]) _sortedMethods.get(dm);
    if (ma != null) return ma;
    Vector methods = new Vector();
    Vector moduleClasses = (Vector) _moduleClasses.get(dm);
    for (int i = 0; i < moduleClasses.size(); i++) {
      DebugClass cls = (DebugClass) moduleClasses.elementAt(i);
      for (int j = 0; j < cls.getMethodCount(); j++) {
        methods.addElement(cls.getMethod(j));
      }
    }
    ma = new DebugMethod[methods.size()];
    for (int i = 0; i < ma.length; i++)
      ma[i] = (DebugMethod) methods.elementAt(i);

    // After the sort, methods with lower start addresses come first; the result is cached per
    // module.
    Arrays.sort(ma, new MethodComparator());
    _sortedMethods.put(dm, ma);
    return ma;
  }

  /*
   * Used to load the modules
   */
  net.rim.dwarf.Module loadModule(int module) throws IDEError {
    // Module handle 0 is not valid here: it is reported and null is returned.
    if (module == 0) {
      Util.reportException(new Exception("module==0"));
      return null;
    }
    // Grows the table with room for ten more handles, e.g. a handle of 5 with size 3 makes the
    // size 15.
    if (module >= _modules.size()) _modules.setSize(module + 10);
    net.rim.dwarf.Module dm = (net.rim.dwarf.Module) _modules.elementAt(module);
    String dmName = dm == null ? "*none*" : dm.toString();
    if (dm != null) return dm;

    // The file looked for is the module's name with ".debug" added.
    String moduleName = getModuleName(module);
    String debugFileName = moduleName + ".debug";

    if (missingDebugFiles.get(debugFileName) != null) {
      return null;
    }
    File debugFile = null;
    // On a device, the DeviceDirectory setting is looked in first.
    if (_isDevice) {
      String path = ide.getSettings().getString("DeviceDirectory") + System.getProperty("file.separator")
          + debugFileName;
      debugFile = new File(path);
      if (!debugFile.exists()) {
        debugFile = null;
      }
    }
    // Next, on protocol 1.1 and later, request 110 asks the VM for the directory. An empty answer
    // means it has none.
    if (debugFile == null && isProtocolAtLeast(1, 1)) {
      sendRequest(110, moduleName);
      String path = requestString();
      if (path.length() != 0) {
        debugFile = new File(path + File.separator + debugFileName);
        if (!debugFile.exists()) {
          debugFile = null;
        }
      }
    }
    // Last, the search path and then the user are tried; a null result leaves the module without
    // debug info.
    if (debugFile == null) {
      debugFile = findSourceFile(null, "", debugFileName, "debug");
    }
    if (debugFile == null) {
      return null;
    }
    // Both streams stay open, because the Module constructor is given a stream over them.
    try {
      FileInputStream in = new FileInputStream(debugFile);
      BufferedInputStream bin = new BufferedInputStream(in, 1024);
      dm = new net.rim.dwarf.Module(new DataInputStream(bin));
      // Both streams stay open in _streams until shutdown closes them.
      _streams.add(bin); // close streams when done
      _streams.addElement(in);
    } catch (IOException e) {
      Util.reportException(e);
      return null;
    }
    // The debug file must carry the module's own timestamp, or its addresses would not match the
    // loaded code. Unless DebugIgnoreBadDebugInfo is set, the user sees both times: an optional
    // dialog on the UI thread, a thrown error on any other thread.
    if (dm.getTimestamp() != getModuleTimestamp(module)) {
      // Let the user know that the file doesn't match
      if (ide.getSettings().getBoolean("DebugIgnoreBadDebugInfo"))
        return null;
      // Timestamps are seconds, so they are multiplied by 1000 for Date.
      Date d1 = new Date(dm.getTimestamp() * 1000L);
      Date d2 = new Date(getModuleTimestamp(module) * 1000L);
      if (ide.isOnUiThread())
        ide.showOptionalErrorWith4Args("DebugIgnoreBadDebugInfo", "ErrorInfoMismatch", debugFile.getPath(), d1,
            getModuleName(module), d2);
      else
        ide.throwErrorWithFourArgs("ErrorInfoMismatch", debugFile.getPath(), d1,
            getModuleName(module), d2);
      return null;
    }
    // The module is stored only after the timestamp check, so mismatched info never enters the
    // tables.
    _modules.setElementAt(dm, module);
    registerModule(dm, module);
    return dm;
  }

  /**
   * Cached after the first call; on protocol 1.1 and later that first call costs request 111.
   */
  String getDebuggerDirectory() throws IDEError {
    if (debuggerDirectory == null) {
      if (isProtocolAtLeast(1, 1)) {
        sendRequest(111);
        debuggerDirectory = requestString();
      } else {
        debuggerDirectory = "";
      }
    }
    return debuggerDirectory;
  }

  /**
   * Returns only modules that are already loaded and never loads one; a handle of 0 is reported,
   * and one outside the table gives null.
   */
  net.rim.dwarf.Module getLoadedModule(int module) throws IDEError {
    if (module == 0) {
      Util.reportException(new Exception("module==0"));
      return null;
    }
    if (module < 0 || module >= _modules.size()) return null;
    return (net.rim.dwarf.Module) _modules.elementAt(module);
  }

  /**
   * Orders by start address. It accepts a DebugMethod or a plain AddressRange, so a probe range
   * can be searched for in an array of methods.
   */
  private class MethodComparator implements Comparator {
    public int compare(Object o1, Object o2) {
      AddressRange r1;
      if (o1 instanceof DebugMethod)
        r1 = ((DebugMethod) o1).getScope();
      else
        r1 = (AddressRange) o1;
      AddressRange r2;
      if (o2 instanceof DebugMethod)
        r2 = ((DebugMethod) o2).getScope();
      else
        r2 = (AddressRange) o2;
      return r1.getStart() - r2.getStart();
    }
  }

  /**
   * Returns the method containing the given address.
   */
  DebugMethod methodAt(DebugAddress where) {
    // Finds the method whose scope contains the address, in the module's start-sorted method
    // array.
    if (where == null) return null;
    int ip = where.getOffset();
    net.rim.dwarf.Module dm;
    try {
      dm = getLoadedModule(where.getModule());
    } catch (IDEError e) {
      return null;
    }
    if (dm == null) return null;
    DebugMethod[] ma = sortedMethods(dm);
    // The probe range [ip, ip+1) matches exactly only a method that starts at ip.
    int index = Arrays.binarySearch(ma, new AddressRange(ip, ip + 1), new MethodComparator());
    if (index >= 0) {
      return ma[index];
    }
    // binarySearch returns -(insertion point) - 1, so this picks the last method starting before
    // ip. Example: starts 0x10, 0x40, 0x80 and ip 0x50 give -3, then index 1, the method at 0x40.
    // An ip before the first method gives -1 and null.
    index = -index - 2;
    if (index < 0) return null;
    DebugMethod method = ma[index];
    AddressRange scope = method.getScope();
    // An ip that falls in a gap between methods gives null.
    if (!scope.contains(ip)) return null;
    return method;
  }

  /**
   * Orders line entries by code offset; lineAt searches with it.
   */
  private class OffsetComparator implements Comparator {
    public int compare(Object o1, Object o2) {
      return ((LineNumber) o1).getOffset() - ((LineNumber) o2).getOffset();
    }
  }

  /**
   * Orders classes by full class name; sortClasses uses it.
   */
  private class ClassNameComparator implements Comparator {
    public int compare(Object o1, Object o2) {
      return ((DebugClass) o1).getClassName().compareTo(((DebugClass) o2).getClassName());
    }
  }

  Vector getClasses() {
    return _sortedClasses;
  }

  /**
   * @param cls A class (declared on debugging info) that might be a subclass of Throwable
   * @return true iff the class is a subclass of Throwable
   */
  boolean isThrowableClass(DebugClass cls) {
    // Walks the superclass chain through the canonical classes: Throwable gives true, Object or a
    // null superclass gives false.
    if (cls == null) return false;
    if (cls.getClassName().equals("java.lang.Throwable")) return true;
    if (cls.getClassName().equals("java.lang.Object")) return false;
    return isThrowableClass(canonicalClass(cls.getSuper()));
  }

  /**
   * Appends names in sorted order; with justThrowable set, only Throwable subclasses are added.
   */
  void addClassNames(boolean justThrowable, Vector v) {
    for (int i = 0; i < _sortedClasses.size(); i++) {
      DebugClass cls = (DebugClass) _sortedClasses.elementAt(i);
      if (!justThrowable || isThrowableClass(cls))
        v.addElement(((DebugClass) _sortedClasses.elementAt(i)).getClassName());
    }
  }

  /**
   * Returns the source line for a code offset: the line entry at that offset, or the last entry
   * before it. Assumes the line table is sorted by offset.
   */
  int lineAt(DebugMethod method, int ip) {
    Object[] la = method.getLines();
    if (la.length == 0) return -1;
    int index = Arrays.binarySearch(la, new LineNumber(ip, 0), new OffsetComparator());
    LineNumber dl;
    if (index >= 0) {
      dl = method.getLine(index);
    } else {
      // Example: entries at offsets 0, 8 and 20 with ip 12 give -3 from the search, then index 1,
      // the entry at 8. An ip before the first entry gives -1, which is clamped to the first
      // entry.
      index = -index - 2;
      if (index < 0) index = 0;
      dl = method.getLine(index);
    }
    return dl.getLineNumber();
  }

  /**
   * Fills placeholder lines up to the highest line number in the class's debug info, so that line
   * numbers still index into the source when the file is not found. Example: a highest line of 42
   * gives 42 placeholders, so getLine(41) works.
   */
  private void fillSourceLines(FileSource source, DebugClass cls, Vector v) {
    int maxLine = 0;
    for (int i = 0; i < cls.getMethodCount(); i++) {
      DebugMethod m = cls.getMethod(i);
      for (int j = 0; j < m.getLineCount(); j++) {
        LineNumber line = m.getLine(j);
        if (line.getLineNumber() > maxLine) maxLine = line.getLineNumber();
      }
    }
    String noSource = ide.getResourceString("SourceNotAvailable");
    for (int i = 0; i < maxLine; i++) {
      v.addElement(new SourceLine(source, noSource));
    }
  }

  DebugClass classNamed(String name) {
    return (DebugClass) _classLookup.get(name);
  }

  /**
   * Opens a file as a source, reusing one the IDE already has open. It then parses the file's
   * classes and registers the source under each class name.
   */
  FileSource sourceForFile(File f) throws IDEError {
    if (f == null) return null;
    if (!f.exists()) return null;
    // The canonical path lets the same file reached by different paths match an open source.
    f = Util.canonicalFile(f);
    FileSource source = ide.findFileSource2(f);
    Vector v;
    if (source == null) {
      v = new Vector();
      try {
        FileInputStream in = new FileInputStream(f);
        FileSource.readLines(ide, null, in, v);
        in.close();
      } catch (IOException e) {
        throw new IDEError(e);
      }
      // Before a connection exists (no reader thread), a new source is made here. With a session,
      // the loop below first looks for a source already bound to one of the file's classes.
      if (!hasReaderThread()) {
        source = new FileSource(ide, v, f);
      }
    } else {
      v = source.getLines();
    }
    int numClasses = 0;
    // Parses the lines for the package-qualified names of the classes the file declares.
    JavaParser info = new JavaParser(f, v, false);
    numClasses = info.getClassCount();
    // With no source yet, the first class that already has a source returns that source, and the
    // first class with debug info returns the result of sourceFor; otherwise a plain source is
    // made.
    if (source == null) {
      for (int i = 0; i < numClasses; i++) {
        String className = info.getPackageClassName(i);
        source = (FileSource) sourceFilesByClass.get(className);
        if (source != null) return source;
        DebugClass cls = classNamed(className);
        if (cls != null) return sourceFor(f, cls);
      }
      source = new FileSource(ide, v, f);
    }
    // Maps every class declared in the file to this source, so later lookups by class name find
    // it.
    for (int i = 0; i < info.getClassCount(); i++) {
      sourceFilesByClass.put(info.getPackageClassName(i), source);
    }
    return source;
  }

  /**
   * Returns the classes compiled from the same file, or null for a file with none recorded.
   */
  Vector classesInFile(DebugClass cls) {
    return (Vector) _fileClasses.get(cls.getFile());
  }

  /**
   * Attaches the class to the open source of a sibling class from the same file and package, and
   * maps the class to that source. If several siblings have sources, the last one in the list is
   * the one returned.
   */
  private FileSource sourceFromSameFile(DebugClass cls) {
    FileSource otherSource = null;
    String fileName = cls.getFile();
    Vector otherClasses = (Vector) _fileClasses.get(fileName);
    for (int i = 0; i < otherClasses.size(); i++) {
      DebugClass otherCls = (DebugClass) otherClasses.elementAt(i);
      if (otherCls.getPackage().equals(cls.getPackage())) {
        FileSource source = (FileSource) sourceFilesByClass.get(otherCls.getClassName());
        if (source != null) {
          sourceFilesByClass.put(cls.getClassName(), source);
          otherSource = source.attachClass(cls);
        }
      }
    }
    return otherSource;
  }

  /**
   * Returns the FileSource instance for the given class.
   */
  FileSource sourceOf(DebugClass cls) throws IDEError {
    return sourceFor(null, cls);
  }

  /**
   * Tries, in order: the class's cached source, a sibling's source, the given or recorded file,
   * that path with package directories added, then the search path and the user. If nothing is
   * found, it builds placeholder lines.
   */
  FileSource sourceFor(File f, DebugClass cls) throws IDEError {
    FileSource source = (FileSource) sourceFilesByClass.get(cls.getClassName());
    if (source != null) return source.attachClass(cls);
    // A sibling's source was found and the class is already attached to it.
    source = sourceFromSameFile(cls);
    if (source != null) return source;
    if (f == null) {
      f = new File(cls.getFile());
    }
    File found;
    if (f.exists()) {
      found = f;
    } else {
      // Example: /x/Foo.java with package a.b gives /x/a/b/Foo.java.
      File newFile = new File(f.getParent()
          + File.separator
          + Util.replaceAll(cls.getPackage(), ".", File.separator)
          + File.separator
          + f.getName());
      if (newFile.exists())
        found = newFile;
      else {
        // Without extra settings, the placeholder source gets a path that doesn't exist rather
        // than the recorded path.
        if (!ide.getExtraSettings()) {
          f = new File(File.separator + "NoSuchFile.java");
        }
        String name = newFile.getName();
        String parent = newFile.getParent();
        if (parent != null && name.indexOf(parent) == 0) name = name.substring(parent.length() + 1);
        // The user can be asked here, and the chosen directory is added to the java search path.
        found = findSourceFile(cls.getClassName(), cls.getPackage(), name, "java");
      }
    }
    if (found != null)
      source = ide.findFileSource2(found);
    // A file already open in the IDE is reused; otherwise a new source is read from disk or filled
    // with placeholders.
    if (source == null) {
      source = new FileSource(ide, new Vector(), found);
      // No file was found: the source holds placeholder lines and takes the fallback path as its
      // name.
      if (found == null) {
        fillSourceLines(source, cls, source.getLines());
        found = f;
      } else {
        try {
          FileInputStream in = new FileInputStream(found);
          FileSource.readLines(ide, source, in, source.getLines());
          in.close();
        } catch (IOException e) { /* */
        }
      }
      // The source is initialised with its canonical path, so later lookups through
      // findFileSource2 can match it.
      found = Util.canonicalFile(found);
      source.initLines(found.getPath());
    }
    // Cached by class name, so the next sourceOf for this class returns straight away.
    sourceFilesByClass.put(cls.getClassName(), source);
    return source.attachClass(cls);
  }

  /**
   * Returns a vector of the parameters and the local variables covering the given scope.
   */
  Vector localsCovering(DebugMethod m, int ip) {
    // Cache last result b/c often requested consecutively:
    if (frameCache.cachedMatches != null && frameCache.cachedMethod == m && frameCache.cachedIp == ip)
      return frameCache.cachedMatches;
    // A null method gives an empty list.
    Vector v = new Vector();
    if (m == null) return v;
    try {
      // When the VM reports no locals for the current frame, nothing is listed, even if the debug
      // info names some.
      if (getLocalCount() == 0) return v;
    } catch (IDEError e) {
      Util.reportException(e);
      return v;
    }
    for (int i = 0; i < m.getParameterCount(); i++)
      v.addElement(m.getParameterField(i));
    // Parameters are always listed; locals are listed only when ip lies within their scope, both
    // ends included.
    for (int i = 0; i < m.getLocalCount(); i++) {
      DebugVariable l = m.getLocal(i);
      if (ip >= l.getScope().getStart() && ip <= l.getScope().getEnd()) v.addElement(l);
    }
    frameCache.cachedMatches = v;
    frameCache.cachedIp = ip;
    frameCache.cachedMethod = m;
    return v;
  }

  /**
   * Returns the value of the given local.
   */
  DebugValue localValue(DebugVariable l) throws IDEError {
    // The key holds the frame in its high 32 bits and the variable's identity hash in the low
    // bits, so the same variable is cached separately per frame.
    Long key = new Long(((long) currentFrame << 32) + System.identityHashCode(l));
    DebugValue v = (DebugValue) frameCache.localValues.get(key);
    if (v == null) {
      Type t = canonicalType(l.getType());
      int i = l.getSlot();
      // long and double take two slots: getLocalLong reads slot i as the low word and slot i + 1
      // as the high word.
      switch (t.getTypeCode()) {
      case 6: // long
      case 12: // double
        v = new DebugValue(ide, t, getLocalLong(i));
        break;
      default:
        v = new DebugValue(ide, t, getLocalInt(i));
        break;
      }
      frameCache.localValues.put(key, v);
    }
    return v;
  }

  /**
   * Returns the value of the given field (static or constant).
   */
  DebugValue fieldValue(DebugField f) throws IDEError {
    // Reads a static field's value; a constant comes from the debug info, and any other static is
    // read from the VM by module and offset.
    Type t = canonicalType(f.getType());
    int i1 = f.getOffset();
    int module = canonicalClass(f.getOwner()).getModule();
    DebugValue v;
    // A DebugStaticField is a constant whose value is in the debug info, so no read of VM memory
    // is needed.
    if (f instanceof DebugStaticField) {
      DebugStaticField fc = (DebugStaticField) f;
      switch (t.getTypeCode()) {
      case 7: // reference
        // A String constant is turned into a VM string handle through request 42, on every call.
        // Any other reference constant raises ErrorStaticFinalClassNotSupported.
        if (((DebugClass) t).getClassName().equals("java.lang.String")) {
          v = new DebugValue(ide, t, getStringHandle(fc.getStringValue()));
        } else {
          ide.throwError("ErrorStaticFinalClassNotSupported");
          v = null;
        }
        break;
      default:
        v = new DebugValue(ide, t, fc.getValue());
        break;
      }
    } else {
      // Ordinary statics are read from the VM by module and offset, with long and double read as
      // 64 bits.
      switch (t.getTypeCode()) {
      case 6: // long
      case 12: // double
        v = new DebugValue(ide, t, getStaticLong(module, i1));
        break;
      default:
        v = new DebugValue(ide, t, getStaticInt(module, i1));
        break;
      }
    }
    return v;
  }

  /**
   * Called by the notify timer when the program has been running for a while.
   */
  private void notifyProgramRanForAWhile() {
    // Shares the lock with setNotifier and the stop handling, so the notifier cannot be cleared in
    // the middle of this call.
    synchronized (notifyTimer) {
      if (notifier != null) notifier.programRanForAWhile();
    }
  }

  void setBreakOnExceptionFlag() {
    breakOnExceptionRequested = true;
  }

  void setBreakMovedFlag() {
    breakMoved = true;
  }

  /**
   * This thread reads the events from the debugger while the program runs. It is started once a
   * connection has been established and waits until it is notified that the program runs.
   */
  private static class ReaderThread extends Thread implements Runnable {
    /**
     * The debugger whose events this thread reads; it also holds the lock that the event exchange
     * runs under.
     */
    private final DebugAPI owner;

    ReaderThread(DebugAPI owner) {
      this.owner = owner;
      // A daemon thread, so a reader still waiting does not keep the JVM alive.
      setDaemon(true);
    }

    /**
     * Read in events from the debugger while notifier is active. The thread ends when it is
     * notified with no notifier set.
     */
    public void run() {
      // Wakes connect(), which waits on this thread's monitor right after start(). connect holds
      // the monitor until it calls wait(), so this notify cannot arrive before the wait.
      synchronized (this) {
        notify();
        try {
          while (true) {
            // Each wait ends when setNotifier notifies; if the notifier is then null, the thread
            // ends.
            wait();
            if (owner.notifier == null) return; // Dead
            // Holding the debugger's lock through the whole event exchange keeps other
            // synchronized calls from mixing their requests into it.
            synchronized (owner) {
              // Read in the reason the debuggee has stopped
              events: while (true) {
                // Reads one event byte per pass. Inside the labeled block, "break checkBreak"
                // means stop here, a plain break out of the switch goes on to the flag test below,
                // and "continue" resumes the VM with request 6.
                owner._status = owner.requestByte();
                checkBreak: {
                  switch (owner._status) {
                  case 131: { // exception
                    owner.sendRequest(43);
                    owner.currentObject = owner.requestInt();
                    // A false flag, or break-on-any-exception, stops at once; otherwise the
                    // program stops only if the thrown class is on the break-on-throw list.
                    owner.currentExceptionFlag = owner.readByteReply() != 0;
                    if (!owner.currentExceptionFlag || owner.ide.getBreakOnAnyException())
                      break checkBreak;
                    // Objects may have changed type since the last lookup, so the type table is
                    // emptied before the class is looked up.
                    owner.clearTypeCache();
                    Object t = owner.getTypeForObject(owner.currentObject);
                    if (t instanceof DebugClass && owner.ide.isBreakOnThrow(((DebugClass) t).getClassName()))
                      break checkBreak;
                    break;
                  }
                  // New object: it stops on break-on-any-new, or when the new object's class is on
                  // the break-on-new list.
                  case 135: { // new object
                    owner.sendRequest(44);
                    owner.currentObject = owner.requestInt();
                    if (owner.ide.getBreakOnAnyNew()) break checkBreak;
                    owner.clearTypeCache();
                    Object type = owner.getTypeForObject(owner.currentObject);
                    if (!(type instanceof DebugClass)
                        || !owner.ide.isBreakOnNew(((DebugClass) type).getClassName()))
                      break;
                    break checkBreak;
                  }
                  // Event 137 skips every check and goes straight to stop handling.
                  case 137:
                    break events;
                  case 141: // internal output
                    // Drains output strings to the error output until an empty string comes, then
                    // resumes and reads the next event.
                    while (true) {
                      owner.sendRequest(64);
                      String str = owner.requestString();
                      if (str.length() == 0) {
                        owner.sendRequest(6);
                        owner.waitForReply();
                        continue events;
                      }
                      owner.ide.getErrorOutput().appendText(str);
                    }
                  case 142: // before GC
                    // Stops before GC only when the menu option is set; otherwise it resumes and
                    // reads on.
                    if (owner.ide.isMenuItemSet("MenuDebugBreakBeforeGC")) break checkBreak;
                    owner.sendRequest(6);
                    owner.waitForReply();
                    continue;
                  case 143: // after GC
                    // Same as the before-GC case, but with the after-GC menu option.
                    if (owner.ide.isMenuItemSet("MenuDebugBreakAfterGC")) break checkBreak;
                    owner.sendRequest(6);
                    owner.waitForReply();
                    continue;
                  // The VM asks for debug info about a class member. handleReferenceRequest
                  // answers, then the program resumes.
                  case 151:
                  case 152:
                  case 153:
                  case 154:
                  case 155:
                  case 156:
                    owner.handleReferenceRequest();
                    owner.sendRequest(6);
                    owner.waitForReply();
                    continue;
                  // Any other event code counts as a stop.
                  default:
                    break checkBreak;
                  }
                  // Reached by an exception or new-object event that failed its checks; such an
                  // event resumes the program unless breakOnExceptionRequested is set.
                  if (!owner.breakOnExceptionRequested) {
                    owner.sendRequest(6);
                    owner.waitForReply();
                    continue;
                  }
                }
                // In symbol-server mode every stop is answered with a resume, and the loop keeps
                // reading events.
                if (!owner.ide.getSymbolServerMode()) break;
                owner.sendRequest(6);
                owner.waitForReply();
              }
              // We've broken
              owner.currentFrame = 0;
              // Drops the old frame cache and loads the new stopped state.
              owner.refreshFrames(); // New position, grab cache
              // Run-to breaks last one run: they become the active set and are removed from the VM
              // with request 34, the same request sendCodeBreakRemove uses. runToBreakpoints
              // queues them again for the next continue.
              owner.activeCodeBreaks = owner.pendingCodeBreaks;
              if (owner.pendingCodeBreaks != null) {
                for (int addrIndex = 0; addrIndex < owner.pendingCodeBreaks.size(); addrIndex++) {
                  DebugAddress addr = (DebugAddress) owner.pendingCodeBreaks.elementAt(addrIndex);
                  owner.sendRequestWithTwoInts(34, addr.getModule(), addr.getOffset());
                  owner.waitForReply();
                }
                owner.pendingCodeBreaks = null;
              }
            }
            // The run count drops before programStopped, so isRunning is already false inside the
            // callback. The notifier is cleared first, so only this stop is reported to it.
            synchronized (owner.notifyTimer) {
              DebugNotifier notifier = owner.notifier;
              owner.notifier = null;
              owner.activeRunCount--;
              notifier.programStopped();
              owner.notifyTimer.stop();
            }
          }
        } catch (IDEError x) {
          return;
        } catch (Throwable x) {
          Util.reportException(x);
        }
        return;
      }
    }
  }

  /**
   * Counts only the constant statics (DebugStaticField). Example: statics [plain a, constant b,
   * constant c] with index 1 give c.
   */
  private DebugStaticField findFieldAt(DebugClass ct, int index) {
    int numFields = 0;
    for (int i1 = 0; i1 < ct.getStaticCount(); i1++) {
      DebugField f = ct.getStatic(i1);
      if (f instanceof DebugStaticField) {
        if (numFields == index) return (DebugStaticField) f;
        numFields++;
      }
    }
    return null;
  }

  /**
   * Answers a VM question about a class member. It reads the module, class index, member index and
   * one ignored int after request 105, then replies with request 106 (a string) or 107 (two ints),
   * depending on the event code.
   */
  private void handleReferenceRequest() {
    try {
      sendRequest(105);
      int module = requestInt();
      int clsIndex = readIntReply();
      int index = readIntReply();
      readIntReply();
      DebugClass ct = classAt(module, clsIndex);
      // With no debug info for the class, events 151, 152 and 155 get the no-debug-info text, 153
      // and 154 get two zeros, and 156 gets 13 and 0.
      if (ct == null) {
        switch (_status) {
        case 151:
        case 152:
        case 155:
          sendRequest(106, NO_DEBUG_INFO_MESSAGE);
          waitForReply();
          break;
        case 153:
          sendRequestWithTwoInts(107, 0, 0);
          waitForReply();
          break;
        case 154:
          sendRequestWithTwoInts(107, 0, 0);
          waitForReply();
          break;
        case 156:
          sendRequestWithTwoInts(107, 13, 0);
          waitForReply();
          break;
        default:
          break;
        }
        return;
      }
      switch (_status) {
      case 151:
        // A set high bit marks a static field looked up by its own offset; otherwise the index is
        // an instance offset, compared with fieldOffset, which counts the superclass sizes.
        // Example: 0x80000004 means the static at offset 4.
        if ((index & 0x80000000) != 0) {
          index = index & 0x7fffffff;
          for (int i1 = 0; i1 < ct.getStaticCount(); i1++) {
            DebugField f = ct.getStatic(i1);
            // Constant statics are skipped; only the other statics are matched against the offset.
            if (f instanceof DebugStaticField) continue;
            if (f.getOffset() == index) {
              sendRequest(106, f.getRef());
              waitForReply();
              // Only the first match is answered; if no member matches, nothing is sent.
              break;
            }
          }
        } else {
          for (int i1 = 0; i1 < ct.getFieldCount(); i1++) {
            DebugField f = ct.getField(i1);
            if (fieldOffset(f) == index) {
              sendRequest(106, f.getRef());
              waitForReply();
              break;
            }
          }
        }
        break;
      case 152:
        for (int i1 = 0; i1 < ct.getMethodCount(); i1++) {
          DebugMethod f = ct.getMethod(i1);
          if (f.getOffset() == index) {
            sendRequest(106, f.getRef());
            waitForReply();
            break;
          }
        }
        break;
      // Replies with the number of constant statics the class has.
      case 153: {
        int numFields = 0;
        for (int i1 = 0; i1 < ct.getStaticCount(); i1++) {
          DebugField f = ct.getStatic(i1);
          if (f instanceof DebugStaticField) {
            numFields++;
          }
        }
        sendRequestWithTwoInts(107, numFields, 0);
        waitForReply();
        break;
      }
      // A String constant is sent as a VM string handle; any other constant is sent as its 64-bit
      // value, low word first. Example: 0x0000000100000002 is sent as 2 and then 1.
      case 154: {
        DebugStaticField f = findFieldAt(ct, index);
        String s1 = f.getStringValue();
        if (s1 != null) {
          sendRequestWithTwoInts(107, getStringHandle(s1), 0);
        } else {
          sendRequestWithTwoInts(107, (int) f.getValue(), (int) (f.getValue() >> 32));
        }
        waitForReply();
        break;
      }
      case 155: {
        DebugStaticField f = findFieldAt(ct, index);
        sendRequest(106, f.getRef());
        waitForReply();
        break;
      }
      // Replies with 13 for a String constant; otherwise it sends the constant's type code.
      case 156: {
        DebugStaticField f = findFieldAt(ct, index);
        if (f.getStringValue() != null) {
          sendRequestWithTwoInts(107, 13, 0);
        } else {
          sendRequestWithTwoInts(107, f.getType().getTypeCode(), 0);
        }
        waitForReply();
        break;
      }
      default:
        break;
      }
    } catch (IDEError idee) { /* */
    }
  }

  /**
   * Updates the local list of modules and their debugging information.
   */
  void reloadModules() throws IDEError {
    // Cleared first, so only the problems found during this load are reported at the end.
    breakOnExceptionRequested = false;
    breakMoved = false;
    // Defers the class sort, so the list is sorted once however many modules register classes.
    loadingModules = true;
    sortNeeded = false;
    int[] modules = getModules();
    for (int i = 0; i < modules.length; i++) {
      loadModule(modules[i]);
    }
    loadingModules = false;
    if (sortNeeded) sortClasses();
    int size = pendingSources.size();
    // Sources bound to newly registered classes are marked loaded and redrawn, now that every
    // module's classes are known.
    for (int i = 0; i < size; i++) {
      ((FileSource) pendingSources.elementAt(i)).forceLoaded();
      ((FileSource) pendingSources.elementAt(i)).refreshLines();
    }
    pendingSources.clear();
    if (breakOnExceptionRequested)
      ide.showErrorResource("ErrorBreakLost");
    else if (breakMoved) ide.showInfoResource("InfoBreakMoved");
  }

  int getCurrentFrame() {
    return currentFrame;
  }

  /**
   * Drops only the memory statistics; getMemoryStats reads them again on the next call.
   */
  void clearStackCache() {
    frameCache.memStats = null;
  }

  /**
   * Read once per frame cache with request 46: the status, then one int per statistic.
   */
  synchronized int[] getMemoryStats() throws IDEError {
    if (frameCache.memStats == null) {
      sendRequest(46);
      int[] values = new int[MemStatsContents.getStatCount()];
      waitForReply();
      for (int i = 0; i < values.length; i++) {
        values[i] = readIntReply();
      }
      frameCache.memStats = values;
    }
    // Returns a copy, so the caller cannot change the cached values.
    int[] stats = new int[frameCache.memStats.length];
    System.arraycopy(frameCache.memStats, 0, stats, 0, stats.length);
    return stats;
  }

  /**
   * Moves the next instruction within the current method only (request 45 with the offset). The
   * position then changes, so frame 0 is reloaded.
   */
  synchronized void switchMethod(DebugAddress where) throws IDEError {
    checkNotSecure();
    DebugMethod method = methodAt(where);
    if (method != getCurrentMethod()) ide.throwError("ErrorCantSwitchMethods");
    sendRequestWithInt(45, where.getOffset());
    waitForReply();
    currentFrame = 0;
    refreshFrames();
  }

  /**
   * 0 marks an unread entry, so a frame is asked for with request 15 only once its entry is still
   * 0. getFrameCount ensures the arrays exist first.
   */
  private synchronized int getModuleIndex() throws IDEError {
    getFrameCount();
    if (frameCache.frameModules[currentFrame] == 0) {
      sendRequestWithInt(15, currentFrame);
      frameCache.frameModules[currentFrame] = requestInt();
    }
    return frameCache.frameModules[currentFrame];
  }

  /**
   * Same pattern as getModuleIndex, for the frame's ip (request 16).
   */
  private synchronized int getFrameOffset() throws IDEError {
    getFrameCount();
    if (frameCache.frameIps[currentFrame] == 0) {
      sendRequestWithInt(16, currentFrame);
      frameCache.frameIps[currentFrame] = requestInt();
    }
    return frameCache.frameIps[currentFrame];
  }

  /**
   * Asks request 10 only when neither loadFrameCache nor an earlier call has set the thread.
   */
  private synchronized int getThreadIndex() throws IDEError {
    if (frameCache.currentThread == -1) {
      sendRequest(10);
      frameCache.currentThread = requestInt();
    }
    return frameCache.currentThread;
  }

  static class ExceptionInfo {
    int code;
    int value;
    DebugAddress address1;
    DebugAddress address2;
    DebugAddress address3;
    DebugAddress address4;
  }

  /**
   * Reply order: code, value, four ips, then four modules; each address pairs module n with ip n.
   * getSyncInfo sends the same request 81.
   */
  synchronized ExceptionInfo getExceptionInfo() throws IDEError {
    sendRequest(81);
    ExceptionInfo info = new ExceptionInfo();
    info.code = requestInt();
    info.value = readIntReply();
    int ip1 = readIntReply();
    int ip2 = readIntReply();
    int ip3 = readIntReply();
    int ip4 = readIntReply();
    int mod1 = readIntReply();
    int mod2 = readIntReply();
    int mod3 = readIntReply();
    int mod4 = readIntReply();
    info.address1 = new DebugAddress(mod1, ip1);
    info.address2 = new DebugAddress(mod2, ip2);
    info.address3 = new DebugAddress(mod3, ip3);
    info.address4 = new DebugAddress(mod4, ip4);
    return info;
  }

  synchronized boolean hasCalleeFrame() {
    return currentFrame > 0;
  }

  /**
   * A read error counts as having no caller frame.
   */
  synchronized boolean hasCallerFrame() {
    try {
      return currentFrame + 1 < getFrameCount();
    } catch (IDEError e) {
      return false;
    }
  }

  /**
   * An out-of-range frame leaves the selection as it is and shows a top-of-stack or
   * bottom-of-stack status message.
   */
  synchronized void selectFrame(int frame) throws IDEError {
    if (frame < 0) {
      Util.reloadEditor();
      ide.getWindowManager().setStatusText(ide.getResourceString("StatusBottomOfStack"));
      return; // Bottom of stack
    }
    if (frame >= getFrameCount()) {
      Util.reloadEditor();
      ide.getWindowManager().setStatusText(ide.getResourceString("StatusTopOfStack"));
      return; // Top of stack
    }
    currentFrame = frame;
    int module = getModuleIndex();
    int ip = getFrameOffset();
    int thread = getThreadIndex();
    // Selecting a frame resets both the current and the displayed position to that frame's
    // location.
    currentPosition = displayPosition = new StackPosition(thread, new DebugAddress(module, ip));
    super.setFrame(frame);
    // Caches the opcode at the frame's address; isOpcodeInvoke reads it during line stepping.
    currentOpcode = getOpcode(module, ip);
  }

  /**
   * Reads the patches for a code hunk and caches the opcode at its start.
   */
  int storeOpcodeBytes(int module, int ip, byte[] hunk) throws IDEError {
    // Reads the patch list that follows a hunk: pairs of a nonzero byte and an index into the
    // hunk, ended by a zero byte. Patched bytes overwrite the hunk, and the opcode at the start is
    // cached. An empty hunk returns 0 without reading any patch.
    if (hunk.length == 0) return 0;
    Long key = new Long(((long) module << 32) + ip);
    while (true) {
      byte op = (byte) readByteReply();
      if (op == 0) {
        Integer opcode = new Integer(hunk[0] & 0xff);
        frameCache.opcodeCache.put(key, opcode);
        return opcode;
      }
      // Patch bytes replace hunk bytes in place; a 0 byte cannot be given as a patch, since 0 ends
      // the list.
      hunk[readIntReply()] = op;
    }
  }

  int getOpcode(int module, int ip) throws IDEError {
    // The key holds the module in the high 32 bits and the ip in the low bits.
    Long key = new Long(((long) module << 32) + ip);
    Integer opcode = (Integer) frameCache.opcodeCache.get(key);
    if (opcode == null) {
      // On a miss, request 37 fetches a one-byte hunk and its patches.
      sendRequest(37, module, ip, 1);
      return storeOpcodeBytes(module, ip, readByteArray());
    }
    return opcode;
  }

  /**
   * Moves only the displayed position; currentPosition stays where the program stopped. Addresses
   * outside every known method are refused.
   */
  boolean moveToAddress(DebugAddress where) {
    DebugMethod method = methodAt(where);
    if (method == null) {
      return false;
    } else {
      displayPosition = new StackPosition(getCurrentThread(), where);
      return true;
    }
  }

  private Thread getReaderThread() {
    return readerThread;
  }

  protected void setNotifier(DebugNotifier notifier) {
    // Lock order is notifyTimer, then readerThread, matching the stop handling. The run count
    // rises even for a null notifier, as at shutdown; the timer starts only when a notifier is
    // set.
    synchronized (notifyTimer) {
      this.notifier = notifier;
      synchronized (readerThread) {
        this.activeRunCount++;
        readerThread.notify(); // Read in events from the debugger
      }
      if (this.notifier != null) notifyTimer.start();
    }
  }

  /**
   * True if the debugger has stopped either due to hitting a break, an exception, or the end of the
   * debugee.
   */
  boolean isStoppedAtBreak() {
    return activeRunCount == 0 && _status != 136;
  }

  /**
   * True if the debugger is running either a step or run command
   */
  public boolean isRunning() {
    return activeRunCount != 0;
  }

  boolean hasReaderThread() {
    return readerThread != null;
  }

  void setPassword(byte[] pwd) {
    password = pwd;
  }

  /**
   * SHA digest of the password's bytes in the platform's default encoding; null when the algorithm
   * is missing.
   */
  static byte[] hashPassword(String password) {
    try {
      MessageDigest md = MessageDigest.getInstance("SHA");
      md.update(password.getBytes());
      return md.digest();
    } catch (NoSuchAlgorithmException nsae) {
      Util.reportException(new IDEError(nsae));
      return null;
    }
  }

  /**
   * Valid for 0..15 only.
   */
  static char hexDigit(int i) {
    return "0123456789ABCDEF".charAt(i);
  }

  private void logBytes(String note, byte[] array) {
  }

  /**
   * Loops until the VM accepts a password, the user gives up, or login is not needed. Request 83
   * returns the failure count and the login type: type 1 is challenge and response, type 2 sends
   * the password hash directly.
   */
  protected void login() throws IDEError {
    byte[] challenge = null;
    boolean firstTime = true;
    while (true) {
      sendRequest(83);
      int failureCount = requestInt();
      int loginType = readIntReply();
      switch (loginType) {
      case 0: // not allowed
        ide.throwError("ErrorLoginNotAllowed");
        break;
      case 1: // challenge/response
        challenge = readByteArrayWithIntLength();
        logBytes("challenge", challenge);
        if (challenge.length == 0) return; // Already logged in
        break;
      case 2: // password
        if (readIntReply() == 0) return; // Already logged in
        break;
      default:
        break;
      }
      byte[] password;
      // A stored password is tried only on the first pass; after that the user is asked.
      if (firstTime && DebugAPI.password != null) {
        password = DebugAPI.password;
        firstTime = false;
      } else {
        ide.updateDebugView();
        // Example: 9 earlier failures make this try 10, which asks for two confirmations first.
        int tryNumber = failureCount + 1;
        if (tryNumber == 10) {
          if (!ide.confirm("QuestionLastPasswordAttempt"))
            ide.throwError("ErrorCantConnectBadPassword");
          if (!ide.confirm("QuestionLastPasswordAreYouSure"))
            ide.throwError("ErrorCantConnectBadPassword");
        }
        String title;
        JTextField edit;
        // Tries 1 to 5 use a masked field; from try 6 on, a plain text field shows the attempt
        // number in its title.
        if (tryNumber <= 5) {
          title = ide.getResourceString("TitleEnterPassword");
          edit = new JPasswordField();
        } else {
          title = Util.format1(ide.getResourceString("TitleEnterPasswordAttempt"), (Object) Integer
              .toString(tryNumber));
          edit = new JTextField();
        }
        if (!ide.askWithHelp("PasswordDialog", edit, title))
          ide.throwError("ErrorCantConnectBadPassword");
        password = hashPassword(edit.getText());
      }
      logBytes("password", password);
      try {
        switch (loginType) {
        case 1: {
          // Type 1 answers with an HMAC-SHA1 of the challenge, keyed by the hashed password.
          HMAC_SHA1 hmac = new HMAC_SHA1(password);
          hmac.update(challenge);
          byte[] mac = hmac.doFinal();
          logBytes("mac", mac);
          sendRequest(82, mac);
          break;
        }
        case 2:
          sendRequest(82, password);
          break;
        default:
          break;
        }
        // A nonzero answer means accepted, and the password is stored statically for the next
        // connection.
        if (requestInt() != 0) {
          DebugAPI.password = password;
          return;
        }
      } catch (NoSuchAlgorithmException nsae) { /* */
      }
    }
  }

  /**
   * Example: with version 1.12, at least (1, 8) is true; with 2.0, any 1.x check is true.
   */
  private boolean isProtocolAtLeast(int major, int minor) {
    if (_versionMajor == major) return _versionMinor >= minor;
    return _versionMajor > major;
  }

  /**
   * Connects the IDE to the debugger, logs in and checks the protocol version.
   */
  void connect() throws IDEError {
    // Starts the reader thread and waits until it runs, so the thread is waiting before any run
    // command can notify it.
    try {
      transport.init(ide);
      packetWriter = new PacketWriter();
      packetReader = new PacketReader();
      _out = new MyDataOutputStream(_transport);
      _in = new MyDataInputStream(_transport);
      readerThread = new ReaderThread(this);
      synchronized (readerThread) {
        readerThread.start(); // Initialize the reading thread. It is dormant until needed.
        readerThread.wait();
      }
    } catch (Throwable e) {
      // Setup failures are reported; the login and version check follow regardless.
      ide.reportDebuggerError(e);
    }
    login();
    sendRequest(1);
    _versionMajor = requestInt();
    _versionMinor = readIntReply();
    // A nonzero code means a device, and 2 means a secure device.
    int devCode = readIntReply();
    _isDevice = devCode != 0;
    _isSecureDevice = devCode == 2;
    // Only major version 1 is accepted; the minor version sets which requests are used.
    if (_versionMajor != 1) ide.throwError("ErrorVersionIncompatible");
    // Stores the current breaks in the settings and clears them, then restores them from the
    // settings into this session.
    saveBreakPoints();
    loadBreakPoints();
    getDebuggerDirectory();
  }

  void checkNotSecure() throws IDEError {
    if (!_isSecureDevice) return;
    ide.throwError("ErrorCantModifySecure");
  }

  boolean isSimulator() {
    return !_isDevice;
  }

  boolean isSecureMode() {
    return _isSecureDevice;
  }

  void checkSimulatorOnly() throws IDEError {
    if (_isDevice) ide.throwError("ErrorOnlyInSimulator");
  }

  /**
   * Closes the open debug info streams and the connection.
   */
  void shutdown() {
    // Closes every debug-info stream that loadModule kept open.
    for (int i = 0; i < _streams.size(); i++) {
      try {
        ((InputStream) _streams.elementAt(i)).close();
      } catch (IOException ioe) { /* */
      }
    }
    saveBreakPoints();
    try {
      // Errors while closing the transport are ignored, so shutdown carries on.
      if (transport != null) transport.fini();
    } catch (Throwable e) { /* */
    }
    fini(); // the core's side of the session (its timer)
    // Wakes the reader with a null notifier, which ends that thread.
    if (readerThread != null) setNotifier(null);
    if (!hasReaderThread()) return;
  }

  /**
   * The transport that the debugger uses to communicate with the simulator or device.
   */
  private Transport transport;
  // Reads the events from the debugger.
  private ReaderThread readerThread;
  // The notifier told when the running program stops; null while nothing runs.
  private DebugNotifier notifier;
  /**
   * Counts runs in progress: setNotifier and the StepThread constructor add one, the stop handling
   * and the end of StepThread's run subtract one. Nonzero means running.
   */
  private int activeRunCount;

  /**
   * Sends each run setting only when it changed or settingsDirty is set, in this order: exceptions
   * (68), new objects (69), GC (84), profile type, strings (70); then the run request. The
   * notifier is installed only after the run request is answered, so the reader starts after it.
   */
  private synchronized void runWithMode(DebugNotifier notifier, int req) throws IDEError {
    boolean wantExceptions = ide.hasBreakOnThrow() || ide.getBreakOnAnyException();
    if (settingsDirty || wantExceptions != breakOnException) {
      sendRequestWithInt(68, wantExceptions ? 1 : 0);
      waitForReply();
      breakOnException = wantExceptions;
    }
    boolean wantNew = ide.hasBreakOnNew() || ide.getBreakOnAnyNew();
    if (settingsDirty || wantNew != breakOnNew) {
      sendRequestWithInt(69, wantNew ? 1 : 0);
      waitForReply();
      breakOnNew = wantNew;
    }
    boolean wantGC = ide.isMenuItemSet("MenuDebugBreakBeforeGC")
        || ide.isMenuItemSet("MenuDebugBreakAfterGC");
    if (settingsDirty || wantGC != breakOnGC) {
      sendRequestWithInt(84, wantGC ? 1 : 0);
      waitForReply();
      breakOnGC = wantGC;
    }
    // The profile type is sent through setProfileType in the base class.
    int wantProfileType = ide.getSettings().getInt("ProfilerProfileWhat");
    if (settingsDirty || wantProfileType != profileWhat) {
      setProfileWhat(wantProfileType);
      profileWhat = wantProfileType;
    }
    // Debug print strings
    boolean wantStringsNow = ide.isDebugPrintStrings();
    if (settingsDirty || wantStringsNow != wantStrings) {
      sendRequestWithInt(70, (wantStringsNow ? 1 : 0));
      waitForReply();
      wantStrings = wantStringsNow;
    }
    sendRequest(req);
    waitForReply();
    setNotifier(notifier);
    // Cleared only after a run was started, so a failure earlier leaves every setting to be sent
    // again.
    settingsDirty = false;
  }

  /**
   * Starts the program with request 2 and no queued run-to breaks.
   */
  void runStep(DebugNotifier notifier) throws IDEError {
    stateCounter++;
    runWithMode(notifier, 2);
  }

  /**
   * Queues the run-to breaks of the last run again before continuing with request 6.
   */
  void runToBreakpoints(DebugNotifier notifier) throws IDEError {
    if (activeCodeBreaks != null) {
      for (int i = 0; i < activeCodeBreaks.size(); i++)
        queueCodeBreak((DebugAddress) activeCodeBreaks.elementAt(i));
    }
    stateCounter++;
    runWithMode(notifier, 6);
  }

  /**
   * Returns 0 on protocols before 1.10. Each reference is asked once per frame cache with request
   * 103.
   */
  int refCount(int ref) throws IDEError {
    if (!isProtocolAtLeast(1, 10)) return 0;
    Integer key = new Integer(ref);
    Integer size = (Integer) frameCache.refCounts.get(key);
    if (size == null) {
      // Refresh the reference counts before the first query.
      if (frameCache.refCounts.size() == 0 && isProtocolAtLeast(1, 18)) {
        // On protocol 1.18 and later, request 112 is sent first, on a frame cache's first query.
        sendRequest(112);
        waitForReply();
      }
      sendRequestWithInt(103, ref);
      int ret = requestInt();
      size = new Integer(ret);
      frameCache.refCounts.put(key, size);
    }
    if (size == null) return 0;

    return size;
  }

  /**
   * Loads the mask once per session: from request 104, or 0xFFFF on older protocols.
   */
  private void loadRefMask() throws IDEError {
    if (refMask != 0) return;
    if (isProtocolAtLeast(1, 11)) {
      sendRequest(104);
      refMask = requestInt();
    } else {
      refMask = 0xFFFF;
    }
  }

  /**
   * Example: with mask 0xFFFF, ref 0x00120034 gives 0x0034.
   */
  int maskRef(int ref) throws IDEError {
    loadRefMask();
    return ref & refMask;
  }

  /**
   * Two references are the same when their masked values are equal.
   */
  boolean sameRef(int refa, int refb) throws IDEError {
    loadRefMask();
    return (refa & refMask) == (refb & refMask);
  }

  /**
   * Steps by source line: it issues instruction steps again and again on its own thread until the
   * position reaches a different line, waiting for each stop through a StepNotifier.
   */
  private static class StepThread extends Thread implements Runnable {
    private DebugNotifier notifier;
    private int mode;
    private DebugMethod method;
    private int line;
    static final int MODE_INTO = 0;
    static final int MODE_OVER = 1;
    static final int MODE_OUT = 2;
    private final DebugAPI owner;

    /**
     * Construct a step execution thread
     * 
     * @param owner this is a back-reference to the debugger
     * @param notifier this is the notifier that will be used to notify the user of the stepping
     *            completion.
     * @param mode this indicates the stepping behaviour (into, over, out)
     */
    StepThread(DebugAPI owner, DebugNotifier notifier, int mode) throws IDEError {
      this.owner = owner;
      setDaemon(true);
      this.mode = mode;
      this.notifier = notifier;
      // Needs a current position; the starting method and line are compared after each step.
      this.method = owner.currentPosition.getMethod();
      this.line = owner.currentPosition.getLine();
      owner.activeRunCount++; // Prevent events from acting
    }

    /**
     * programStopped wakes the step loop; programRanForAWhile is passed on to the user's notifier
     * at most once per step command.
     */
    class StepNotifier implements DebugNotifier {
      private boolean notifiedRanForAWhile;

      public void programStopped() {
        synchronized (this) {
          this.notify();
        }
      }

      public void programRanForAWhile() {
        synchronized (this) {
          if (notifiedRanForAWhile) return;
          notifier.programRanForAWhile();
          notifiedRanForAWhile = true;
        }
      }
    }

    public void run() {
      try {
        long startTime = System.currentTimeMillis();
        StepNotifier stepThreadNotifier = new StepNotifier();
        while (true) {
          // After one second, the user's notifier hears once that the step is taking a while.
          if ((System.currentTimeMillis() - startTime) > 1000L)
            stepThreadNotifier.programRanForAWhile();
          try {
            // The lock is taken before the step request is sent, so programStopped's notify cannot
            // come before this thread waits.
            synchronized (stepThreadNotifier) {
              switch (mode) {
              case MODE_INTO:
                owner.stepInto(stepThreadNotifier);
                break;
              case MODE_OVER:
                owner.stepOver(stepThreadNotifier);
                break;
              case MODE_OUT:
                owner.stepOut(stepThreadNotifier);
                break;
              default:
                break;
              }
              try {
                stepThreadNotifier.wait();
              } catch (InterruptedException ie) {
                Util.reportException(ie);
              }
            }
          } catch (IDEError x) {
            owner.ide.logError(x);
            break;
          }
          DebugMethod newMethod = owner.getCurrentMethod();
          int newLine = owner.getCurrentLine();
          // A stop without a method or line (code with no line info) keeps stepping.
          if (newMethod == null || newLine == 0) continue;
          switch (owner._status) {
          case 133:
            // Stops once the method or line changed; an over step stops after a single pass.
            if (method != newMethod || line != newLine || mode == MODE_OVER) break;
            continue;
          case 134:
            // Keep stepping on the same line, and with protocols before 1.9 also at invokes.
            if ((method != newMethod || line != newLine)
                && (owner.isProtocolAtLeast(1, 9) || !owner.isOpcodeInvoke())) break;
            continue;
          default:
            break;
          }
          // Any other status ends the stepping.
          break;
        }
        // Reports the stop to the user's notifier only after the last step, and undoes the run
        // count added by the constructor.
        synchronized (notifier) {
          owner.activeRunCount--;
          notifier.programStopped();
          return;
        }
      } catch (Throwable th) {
        Util.reportException(th);
      }
    }
  }

  boolean isOpcodeInvoke() {
    // Opcodes treated as invokes
    switch (currentOpcode) {
    case 14:
    case 15:
    case 16:
    case 17:
    case 221:
    case 252:
    case 254:
    case 255:
      return true;
    default:
      return false;
    }
  }

  /**
   * The line-level step commands start a StepThread. The instruction-level ones below run a single
   * request: 4 for over, 3 for into, 5 for out.
   */
  void stepOverLine(DebugNotifier notifier) throws IDEError {
    stateCounter++;
    new StepThread(this, notifier, StepThread.MODE_OVER).start();
  }

  void stepOver(DebugNotifier notifier) throws IDEError {
    stateCounter++;
    runWithMode(notifier, 4);
  }

  void startStepInto(DebugNotifier notifier) throws IDEError {
    stateCounter++;
    new StepThread(this, notifier, StepThread.MODE_INTO).start();
  }

  void stepInto(DebugNotifier notifier) throws IDEError {
    stateCounter++;
    runWithMode(notifier, 3);
  }

  void startStepOut(DebugNotifier notifier) throws IDEError {
    stateCounter++;
    new StepThread(this, notifier, StepThread.MODE_OUT).start();
  }

  void stepOut(DebugNotifier notifier) throws IDEError {
    stateCounter++;
    runWithMode(notifier, 5);
  }

  int getStateCounter() {
    return stateCounter;
  }

  /**
   * Gives "Unknown Type" if the type lookup fails.
   */
  String currentObjectTypeName() {
    try {
      Type t = getTypeForObject(currentObject);
      return t.getName();
    } catch (IDEError e) {
      return "Unknown Type";
    }
  }

  int getCurrentObject() {
    return currentObject;
  }

  boolean isExceptionBreak() {
    return currentExceptionFlag;
  }

  /**
   * While a run is active, the code reported is 132, whatever the last event was.
   */
  int getEventCode() {
    return activeRunCount != 0 ? 132 : _status;
  }

  protected int getCurrentThread() {
    if (currentPosition == null) return 0;
    return currentPosition.getThread();
  }

  DebugAddress getPositionAddress() {
    if (currentPosition == null) return null;
    return currentPosition.getAddress();
  }

  DebugMethod getCurrentMethod() {
    if (currentPosition == null) return null;
    return currentPosition.getMethod();
  }

  int getCurrentLine() {
    if (currentPosition == null) return 0;
    return currentPosition.getLine();
  }

  DebugAddress getCurrentAddress() {
    if (displayPosition == null) return null;
    return displayPosition.getAddress();
  }

  public DebugMethod getDisplayMethod() {
    if (displayPosition == null) return null;
    return displayPosition.getMethod();
  }

  DebugClass displayClass() {
    if (displayPosition == null) return null;
    if (displayPosition.getMethod() == null) return null;
    return canonicalClass(displayPosition.getMethod().getOwner());
  }

  public int getDisplayLine() {
    if (displayPosition == null) return -1;
    return displayPosition.getLine();
  }

  /**
   * Reads a little-endian char: bytes 0x34 and 0x12 give 0x1234. The packet protocol is
   * big-endian; this order applies only to code bytes.
   */
  private char readChar(byte[] b, int i) {
    char ch = (char) (b[i] & 0xff);
    ch += b[i + 1] << 8;
    return ch;
  }

  /**
   * Disassembles the whole scope of the method, from its start to its end address.
   */
  private Vector disassembleMethod(DebugMethod method) throws IDEError {
    AddressRange scope = method.getScope();
    return disassembleRange(canonicalClass(method.getOwner()).getModule(), scope.getStart(), scope
        .getEnd()
        - scope.getStart());
  }

  /**
   * Fetches code bytes with request 37 until the length is covered or an empty hunk comes,
   * patching each hunk, then joins them. Each instruction becomes a line of its name and hex
   * operand bytes. The result is cached per module and range.
   */
  private synchronized Vector disassembleRange(int module, int ip, int len) throws IDEError {
    Long key = keyOf(module, (ip << 16) + len);
    Vector v = (Vector) disassemblyCache.get(key);
    if (v != null) return v;
    v = new Vector();
    int got = 0;
    Vector hunks = new Vector();
    while (got < len) {
      sendRequest(37, module, ip + got, len - got);
      byte[] hunk = readByteArray();
      while (true) {
        byte op = (byte) readByteReply();
        if (op == 0) break;
        hunk[readIntReply()] = op;
      }
      // A hunk can be shorter than what was asked for; the next request continues after it.
      got += hunk.length;
      if (hunk.length == 0) break;
      hunks.addElement(hunk);
    }
    byte[] code = new byte[got];
    got = 0;
    for (int i = 0; i < hunks.size(); i++) {
      byte[] hunk = (byte[]) hunks.elementAt(i);
      System.arraycopy(hunk, 0, code, got, hunk.length);
      got += hunk.length;
    }
    int i = 0;
    if (got > 0 && code[0] == 16) len = readChar(code, 1) - 1;
    try {
      // If the last instruction is cut short, the decode error is swallowed and the lines decoded
      // so far are kept.
      while (i < got) {
        int insIP = ip + i;
        int opcode = code[i++] & 0xff;
        String line = VMDebugData.opcodeNames[opcode];
        // For a length of -1, the length comes from a count in the next two bytes. Example: opcode
        // 47 with a count of 3 has 6 + 2 * 3 = 12 operand bytes; opcode 163 with a count of 2 has
        // 2 + 4 * 2 + 2 = 12.
        int opLen = VMDebugData.opcodeLengths[opcode];
        // Variable length instructions
        if (opLen == -1)
          if (opcode == 47)
            opLen = 6 + 2 * readChar(code, i);
          else
            opLen = 2 + (opcode == 163 ? 4 : 6) * readChar(code, i) + 2;
        while (--opLen >= 0)
          line += (" " + Util.toHex((long) (code[i++] & 0xff), 2));
        DebugByteCodeLine dbcl = new DebugByteCodeLine(line, new DebugAddress(module, insIP));
        v.addElement(dbcl);
      }
    } catch (Throwable x) { /* */
    }
    disassemblyCache.put(key, v);
    return v;
  }

  /**
   * Cached per method for the session; disassembleRange has its own cache by range.
   */
  Vector getMethodCode(DebugMethod method) throws IDEError {
    Vector v = (Vector) lineCodeCache.get(method);
    if (v != null) return v;
    v = disassembleMethod(method);
    lineCodeCache.put(method, v);
    return v;
  }

  Vector disassemble(int module, int ip, int len) throws IDEError {
    return disassembleRange(module, ip, len);
  }

  /**
   * Sizes the current frame's row to the VM's count, with every slot unread.
   */
  int allocLocals(int numLocals) {
    frameCache.localsByFrame[currentFrame] = new Integer[numLocals];
    return numLocals;
  }

  /**
   * Returns the number of locals in the current frame.
   */
  synchronized int getLocalCount() throws IDEError {
    // Request 17 reads the count, once per frame per cache.
    Integer[] locals = frameCache.localsByFrame[currentFrame];
    if (locals == null) {
      sendRequestWithInt(17, currentFrame);
      return allocLocals(requestInt());
    } else {
      return locals.length;
    }
  }

  /**
   * Gets the i'th local in the current frame, caching it in the frame cache.
   */
  synchronized int getLocalInt(int i) throws IDEError {
    // The slot must be below the local count, or the array access throws.
    getLocalCount();
    Integer iv = frameCache.localsByFrame[currentFrame][i];
    if (iv == null) {
      sendRequestWithTwoInts(18, currentFrame, i);
      iv = new Integer(requestInt());
      frameCache.localsByFrame[currentFrame][i] = iv;
    }
    return iv;
  }

  synchronized long getLocalLong(int i) throws IDEError {
    // Example: slot i holding 1 and slot i + 1 holding 2 give 0x0000000200000001. The mask keeps a
    // negative low word from setting the high bits.
    return getLocalInt(i) & 0x0FFFFFFFFL | ((long) getLocalInt(i + 1)) << 32;
  }

  public synchronized void setLocal(DebugVariable l, DebugValue value) throws IDEError {
    setLocalValue(l.getSlot(), value);
  }

  /**
   * A wide value goes as a long (request 21), anything else as int bits (request 20). All frames
   * are reloaded afterwards, since the write may change other cached values.
   */
  synchronized void setLocalValue(int i, DebugValue value) throws IDEError {
    checkNotSecure();
    getLocalCount();
    if (value.isWide()) {
      sendRequest(21, currentFrame, i, value.getLongValue());
      waitForReply();
    } else {
      sendRequest(20, currentFrame, i, value.getIntBits());
      waitForReply();
    }
    refreshFrames();
  }

  /**
   * Example: module 3 and i 8 give 0x0000000300000008.
   */
  private Long keyOf(int module, int i) {
    return new Long(((long) module << 32) + i);
  }

  /**
   * Request 38 on a miss; getStaticLong uses request 39 with the same key in the same table.
   */
  synchronized int getStaticInt(int module, int i) throws IDEError {
    Long key = keyOf(module, i);
    Long l = (Long) frameCache.staticValues.get(key);
    if (l == null) {
      sendRequestWithTwoInts(38, module, i);
      l = new Long(requestInt());
      frameCache.staticValues.put(key, l);
    }
    return (int) l.longValue();
  }

  synchronized long getStaticLong(int module, int i) throws IDEError {
    Long key = keyOf(module, i);
    Long l = (Long) frameCache.staticValues.get(key);
    if (l == null) {
      sendRequestWithTwoInts(39, module, i);
      l = new Long(requestLong());
      frameCache.staticValues.put(key, l);
    }
    return l.longValue();
  }

  void setStaticValue(DebugField f, DebugValue value) throws IDEError {
    setStatic(canonicalClass(f.getOwner()).getModule(), f.getOffset(), value);
  }

  /**
   * The cached entry is dropped first, so the next read asks the VM.
   */
  synchronized void setStatic(int module, int i, DebugValue value) throws IDEError {
    checkNotSecure();
    Long key = keyOf(module, i);
    frameCache.staticValues.remove(key);
    if (value.isWide()) {
      sendRequest(41, module, i, value.getLongValue());
      waitForReply();
    } else {
      sendRequest(40, module, i, value.getIntBits());
      waitForReply();
    }
  }

  synchronized void setFieldValue(int ref, DebugField f, DebugValue value) throws IDEError {
    setFieldAt(ref, fieldOffset(f), value);
  }

  /**
   * Field writes go by object and offset: a wide value with request 30, otherwise request 29.
   */
  synchronized void setFieldAt(int ref, int offset, DebugValue value) throws IDEError {
    checkNotSecure();
    Long key = keyOf(ref, offset);
    frameCache.fieldValues.remove(key);
    if (value.isWide()) {
      sendRequest(30, ref, offset, value.getLongValue());
      waitForReply();
    } else {
      sendRequest(29, ref, offset, value.getIntBits());
      waitForReply();
    }
  }

  /**
   * Elements are always written as 64 bits with request 32, whatever the width.
   */
  synchronized void setArrayElement(int ref, int offset, DebugValue value) throws IDEError {
    checkNotSecure();
    Long key = keyOf(ref, offset);
    frameCache.arrayValues.remove(key);
    sendRequest(32, ref, offset, value.getLongValue());
    waitForReply();
  }

  synchronized void setLocalInt(int i, int value) throws IDEError {
    checkNotSecure();
    getLocalCount();
    sendRequest(20, currentFrame, i, value);
    waitForReply();
    refreshFrames();
  }

  synchronized int getStackCount() throws IDEError {
    Integer[] o = frameCache.stackByFrame[currentFrame];
    if (o == null) {
      sendRequestWithInt(22, currentFrame);
      frameCache.stackByFrame[currentFrame] = o = new Integer[requestInt()];
    }
    return o.length;
  }

  synchronized int getStackValue(int i) throws IDEError {
    getStackCount();
    Integer o = frameCache.stackByFrame[currentFrame][i];
    if (o == null) {
      sendRequestWithTwoInts(23, currentFrame, i);
      o = new Integer(requestInt());
      frameCache.stackByFrame[currentFrame][i] = o;
    }
    return o;
  }

  /**
   * The cache is updated with the written value instead of reading it back.
   */
  synchronized void setStackValue(int i, int value) throws IDEError {
    checkNotSecure();
    getStackCount();
    sendRequest(24, currentFrame, i, value);
    waitForReply();
    frameCache.stackByFrame[currentFrame][i] = new Integer(value);
  }

  /**
   * A run-to break: it is skipped where a user break already exists. It is sent with request 33,
   * listed as pending, and removed at the next stop.
   */
  synchronized void queueCodeBreak(DebugAddress where) throws IDEError {
    // If it was already there, forget it.
    if (hasCodeBreak(where)) return;

    // Add this to the pending table
    if (pendingCodeBreaks == null) pendingCodeBreaks = new Vector();
    pendingCodeBreaks.addElement(where);

    sendRequestWithTwoInts(33, where.getModule(), where.getOffset());
    waitForReply();
  }

  /**
   * Addresses on the same source line share one CodeBreak. The VM gets the address only while
   * stopped; while running, addAddressBreak has already queued a hook for it.
   */
  void addCodeBreak(DebugAddress where) throws IDEError {
    // If it was already there, forget it.
    if (hasCodeBreak(where)) return;
    SourceLine line = sourceLineAt(where);

    for (int i = 0; i < breakList.size(); i++) {
      Object o = breakList.elementAt(i);
      if (o instanceof CodeBreak) {
        CodeBreak cb = ((CodeBreak) o);
        if (cb.getLine() == line) {
          cb.addAddress(where);
          if (!isRunning()) sendCodeBreakAdd(where);
          return;
        }
      }
    }
    breakList.addElement(new CodeBreak(where, line));

    // While running, the break is set through an interrupt hook instead.
    if (!isRunning()) sendCodeBreakAdd(where);
  }

  /**
   * Request 33 plants a code break at the module and offset.
   */
  private synchronized void sendCodeBreakAdd(DebugAddress where) throws IDEError {
    sendRequestWithTwoInts(33, where.getModule(), where.getOffset());
    waitForReply();
  }

  void removeCodeBreak(DebugAddress where) throws IDEError {
    int index = indexOfCodeBreak(where);
    if (index == -1) return;
    CodeBreak cb = (CodeBreak) breakList.elementAt(index);
    breakList.remove(index);

    // The break goes with all its addresses. While running, they are cleared through interrupt
    // hooks instead.
    if (!isRunning())
      for (int i = 0; i < cb.addressCount(); i++)
        sendCodeBreakRemove(cb.addressAt(i));
  }

  /**
   * Request 34 removes the code break at the module and offset.
   */
  private synchronized void sendCodeBreakRemove(DebugAddress where) throws IDEError {
    sendRequestWithTwoInts(34, where.getModule(), where.getOffset());
    waitForReply();
  }

  /**
   * Request 35 watches len bytes at offset off of object ref; request 36 below removes the watch.
   */
  private synchronized void sendWatchAdd(int ref, int off, int len) throws IDEError {
    sendRequest(35, ref, off, len);
    waitForReply();
  }

  private synchronized void sendWatchRemove(int ref, int off) throws IDEError {
    sendRequestWithTwoInts(36, ref, off);
    waitForReply();
  }

  /**
   * Returns the source line of the specified address.
   */
  SourceLine sourceLineAt(DebugAddress where) throws IDEError {
    // Debug-info line numbers start at 1, while getLine takes a 0-based index; no method or no
    // line table gives null.
    DebugMethod method = methodAt(where);
    if (method == null) return null;
    DebugClass cls = canonicalClass(method.getOwner());
    FileSource fileSource = sourceFor(null, cls);
    int line = lineAt(method, where.getOffset());
    if (line == -1) return null;
    return fileSource.getLine(line - 1);
  }

  /**
   * Returns a vector of all breaks.
   */
  Vector getBreakList() {
    return breakList;
  }

  /**
   * Returns a vector of the break at the specified address and the watch breaks that were hit.
   */
  Vector breaksAt(DebugAddress where) {
    // Returns the code break at the address together with the watch breaks that fired. A watch
    // break that is no longer available, or whose check fails, is reported once and removed from
    // the list.
    Vector result = breakResultCache;
    result.clear();
    Break brk = breakAt(where);
    if (brk != null) result.addElement(brk);
    for (int i = 0; i < breakList.size(); i++) {
      brk = (Break) breakList.elementAt(i);
      if (brk instanceof WatchBreak) {
        WatchBreak wb = (WatchBreak) brk;
        try {
          if (wb.isAvailable()) {
            if (wb.hasValueChanged())
              result.addElement(wb);
          } else {
            result.addElement(wb);
            breakList.remove(i);
            // Steps back so the element that moved into this index is checked too.
            i -= 1;
          }
        } catch (IDEError e) {
          result.addElement(wb);
          breakList.remove(i);
          i -= 1;
        }
      }
    }
    // Records the state counter so getBreakResults knows these results belong to this stop.
    lastBreaksEpoch = stateCounter;
    return result;
  }

  Vector getBreakResults() {
    if (_status == 136 || lastBreaksEpoch != stateCounter) breakResultCache.clear();
    return breakResultCache;
  }

  /**
   * Copies enabled state, hit count and condition from the second argument into the first; the
   * enabled state changes through toggleBreak, so the VM side follows.
   */
  void copyBreakFrom(SourceBreak brk, SourceBreak to) throws IDEError {
    if (to == null) return;
    if (brk.isEnabled() != to.isEnabled()) toggleBreak(brk);
    brk.setHitCount(to.getHitCount());
    brk.setCondition(to.getCondition());
  }

  /**
   * Flips the break and carries the change to the VM: directly while stopped, through interrupt
   * hooks while running, for each address of a code break.
   */
  void toggleBreak(Break brk) throws IDEError {
    brk.setEnabled(!brk.isEnabled());
    if (brk instanceof CodeBreak) {
      CodeBreak cb = (CodeBreak) brk;
      for (int i = 0; i < cb.addressCount(); i++) {
        DebugAddress where = cb.addressAt(i);
        if (cb.isEnabled()) {
          if (isRunning())
            addCodeHook(where, true);
          else
            sendCodeBreakAdd(where);
        } else {
          if (isRunning())
            addCodeHook(where, false);
          else
            sendCodeBreakRemove(where);
        }
      }
    } else if (brk instanceof WatchBreak) {
      WatchBreak wb = (WatchBreak) brk;
      if (brk.isEnabled()) {
        if (isRunning())
          addWatchHook(wb.getRef(), wb.getIndex(), wb.getLength(), true);
        else
          sendWatchAdd(wb.getRef(), wb.getIndex(), wb.getLength());
      } else {
        if (isRunning())
          addWatchHook(wb.getRef(), wb.getIndex(), wb.getLength(), false);
        else
          sendWatchRemove(wb.getRef(), wb.getIndex());
      }
    }
  }

  /**
   * Stores the break list in the settings, clears the debugger's breakpoints and starts an empty
   * list.
   */
  void saveBreakPoints() {
    ide.getSettings().setList("BreakPoints", breakList);
    ide.getDebugger().clearBreakpoints();
    breakList = new Vector();
  }

  /**
   * Restores each stored break string through SourceBreak.restoreFromString.
   */
  void loadBreakPoints() {
    Vector breaks = ide.getSettings().getList("BreakPoints");
    for (int i = 0; i < breaks.size(); i++)
      SourceBreak.restoreFromString(ide, (String) breaks.elementAt(i));
  }

  /**
   * Toggles only the breaks whose state differs from the one asked for.
   */
  void setBreaksEnabled(boolean enabled) throws IDEError {
    for (int i = 0; i < breakList.size(); i++) {
      Break brk = (Break) breakList.elementAt(i);
      if ((enabled && !brk.isEnabled()) || (!enabled && brk.isEnabled())) toggleBreak(brk);
    }
  }

  void clearAllBreaks() throws IDEError {
    // Removes the first entry again and again until the list is empty.
    while (breakList.size() != 0) {
      Break brk = (Break) breakList.elementAt(0);
      removeBreak(brk);
    }
  }

  /**
   * Executes any interrupt hook objects that have been queued, and returns true if any were found
   * and the debugger reported event 138.
   */
  boolean runInterruptHooks() throws IDEError {
    boolean found = false;
    // Each hook runs once; the queue is emptied after all have run.
    for (int i = 0; i < interruptHooks.size(); i++) {
      ((ExecutionInterruptHook) interruptHooks.elementAt(i)).onInterrupt();
      found = true;
    }
    interruptHooks.clear();
    return found && _status == 138;
  }

  void interruptWithNoop() {
    addInterruptHook(new ExecutionInterruptHook() {
      public void onInterrupt() {
      }
    });
  }

  /**
   * Only the first queued hook interrupts the VM, so one interrupt serves every hook queued before
   * it is handled.
   */
  void addInterruptHook(ExecutionInterruptHook hook) {
    if (interruptHooks.size() == 0) transport.interrupt();
    interruptHooks.addElement(hook);
  }

  private void addCodeHook(DebugAddress where, boolean on) {
    addInterruptHook(new BreakHook(where, on));
  }

  private void addWatchHook(int ref, int field, int len, boolean on) {
    addInterruptHook(new BreakHook(ref, field, len, on));
  }

  void removeBreak(Break brk) throws IDEError {
    if (brk instanceof SourceBreak)
      removeSourceBreak(((SourceBreak) brk).getLine());
    else if (brk instanceof WatchBreak) {
      WatchBreak wb = (WatchBreak) brk;
      removeWatchBreak(wb.getRef(), wb.getIndex(), wb.getLength());
    }
  }

  void addBreak(Break brk) throws IDEError {
    if (brk instanceof SourceBreak)
      addSourceBreak(((SourceBreak) brk).getLine());
    else if (brk instanceof WatchBreak) {
      WatchBreak wb = (WatchBreak) brk;
      addWatchBreak(wb.getRef(), wb.getIndex(), wb.getLength());
    }
  }

  /**
   * Toggles a breakpoint at the specified line, either adding one if one doesn't exist, or removing
   * one if it does exist.
   */
  void toggleSourceLine(SourceLine line, boolean addRemove) throws IDEError {
    // In a loaded file, a line without code is an error. A line with addresses toggles each
    // address; a line of a file not yet loaded toggles a line breakpoint instead.
    if (line.getFile().isLoaded() && line.getAddressCount() == 0)
      ide.throwError("ErrorNoCodeAtCursor");
    if (line.getAddressCount() != 0) {
      for (int i = 0; i < line.getAddressCount(); i++)
        toggleAddress(line.getAddress(i), addRemove);
    } else
      setSourceBreak(line, addRemove);
  }

  /**
   * Adds a breakpoint at the specified line.
   */
  void addSourceBreak(SourceLine line) throws IDEError {
    // Same rules as toggleSourceLine, but this only adds.
    if (line.getFile().isLoaded() && line.getAddressCount() == 0)
      ide.throwError("ErrorNoCodeAtCursor");
    if (line.getAddressCount() != 0) {
      for (int i = 0; i < line.getAddressCount(); i++)
        addAddressBreak(line.getAddress(i));
    } else
      addBreakpoint(line);
  }

  /**
   * Removes a breakpoint at the specified line.
   */
  void removeSourceBreak(SourceLine line) throws IDEError {
    // Same rules as toggleSourceLine, but this only removes.
    if (line.getFile().isLoaded() && line.getAddressCount() == 0)
      ide.throwError("ErrorNoCodeAtCursor");
    if (line.getAddressCount() != 0) {
      for (int i = 0; i < line.getAddressCount(); i++)
        removeAddressBreak(line.getAddress(i));
    } else
      removeBreakpoint(line);
  }

  /**
   * With addRemove the break is added or removed; without it, an existing break is enabled or
   * disabled.
   */
  void setSourceBreak(SourceLine line, boolean addRemove) throws IDEError {
    // remove or add the line break into the user break list
    if (addRemove) {
      if (line.hasBreakpoint()) {
        removeBreakpoint(line);
      } else {
        addBreakpoint(line);
      }
    } else {
      SourceBreak brk = line.getBreakpoint();
      if (brk != null) toggleBreak(brk);
    }
  }

  /**
   * Returns null when the line already has a breakpoint.
   */
  SourceBreak addBreakpoint(SourceLine line) {
    SourceBreak p = new SourceBreak(line);
    if (line.hasBreakpoint()) return null;
    breakList.addElement(p);
    line.setBreakpoint(p);
    return p;
  }

  SourceBreak removeBreakpoint(SourceLine line) {
    SourceBreak p = new SourceBreak(line);
    if (!line.hasBreakpoint()) return null;
    breakList.remove(p);
    line.clearBreakpoint();
    return null;
  }

  /**
   * With addRemove the break at the address is added or removed; otherwise the break found there
   * is enabled or disabled.
   */
  void toggleAddress(DebugAddress where, boolean addRemove) throws IDEError {
    if (addRemove) {
      if (hasCodeBreak(where))
        removeAddressBreak(where);
      else
        addAddressBreak(where);
    } else {
      SourceBreak brk = breakAt(where);
      if (brk != null) toggleBreak(brk);
    }
  }

  /**
   * While running, the hook carries the change to the VM, and addCodeBreak only updates the list.
   */
  void addAddressBreak(DebugAddress where) throws IDEError {
    if (isRunning())
      addCodeHook(where, true);
    addCodeBreak(where);
  }

  void removeAddressBreak(DebugAddress where) throws IDEError {
    if (isRunning())
      addCodeHook(where, false);
    removeCodeBreak(where);
  }

  /**
   * Watch breaks are found by ref and field; the length is used only for the VM request.
   */
  void removeWatchBreak(int ref, int field, int len) throws IDEError {
    WatchBreak wb = findWatchBreak(ref, field);
    if (wb == null) return;
    breakList.remove(wb);

    if (isRunning())
      addWatchHook(ref, field, len, false);
    else
      sendWatchRemove(ref, field);
  }

  /**
   * A watch on a field that is already watched is ignored.
   */
  void addWatchBreak(int ref, int field, int len) throws IDEError {
    WatchBreak wb = findWatchBreak(ref, field);
    if (wb != null) return;
    breakList.addElement(new WatchBreak(this, ref, field, len));

    if (isRunning())
      addWatchHook(ref, field, len, true);
    else
      sendWatchAdd(ref, field, len);
  }

  /**
   * Casts the code-break entry found at the address to SourceBreak.
   */
  SourceBreak breakAt(DebugAddress where) {
    int index = indexOfCodeBreak(where);
    if (index == -1) return null;
    return (SourceBreak) breakList.elementAt(index);
  }

  SourceBreak findSourceBreak(SourceLine line) {
    for (int i = 0; i < breakList.size(); i++) {
      Break brk = (Break) breakList.elementAt(i);
      if (brk instanceof SourceBreak && ((SourceBreak) brk).getLine() == line)
        return (SourceBreak) brk;
    }
    return null;
  }

  WatchBreak findWatchBreak(int ref, int field) throws IDEError {
    for (int i = 0; i < breakList.size(); i++) {
      Break brk = (Break) breakList.elementAt(i);
      if (brk instanceof WatchBreak) {
        WatchBreak wb = (WatchBreak) brk;
        if (wb.getRef() == ref && wb.getIndex() == field) return wb;
      }
    }
    return null;
  }

  private int indexOfCodeBreak(DebugAddress where) {
    for (int i = 0; i < breakList.size(); i++) {
      Break brk = (Break) breakList.elementAt(i);
      if (brk instanceof CodeBreak && ((CodeBreak) brk).containsAddress(where)) return i;
    }
    return -1;
  }

  boolean hasCodeBreak(DebugAddress where) {
    return indexOfCodeBreak(where) != -1;
  }

  /**
   * Reads the status, a count, then that many ints. If allocation runs out of memory, the size is
   * reported and null is returned.
   */
  private int[] readIntArray() throws IDEError {
    int size = requestInt();
    try {
      int[] ia = new int[size];
      for (int i = 0; i < size; i++)
        ia[i] = readIntReply();
      return ia;
    } catch (OutOfMemoryError e) {
      System.gc();
      Util.reportThrowable(new Exception("Out of memory" + " Tried to allocate array of " + size));
    }
    return null;
  }

  private char[] readCharArray() throws IDEError {
    int size = requestInt();
    char[] ca = new char[size];
    for (int i = 0; i < size; i++)
      ca[i] = (char) readCharReply();
    return ca;
  }

  /**
   * Reads the status before the count; readByteArrayWithIntLength below reads only the count, for
   * use inside a reply.
   */
  private byte[] readByteArray() throws IDEError {
    int size = requestInt();
    byte[] ba = new byte[size];
    for (int i = 0; i < size; i++)
      ba[i] = (byte) readByteReply();
    return ba;
  }

  private byte[] readByteArrayWithIntLength() throws IDEError {
    int size = readIntReply();
    byte[] ba = new byte[size];
    for (int i = 0; i < size; i++)
      ba[i] = (byte) readByteReply();
    return ba;
  }

  /**
   * Loads every thread's state once per frame cache: request 8 lists the threads, request 14 gives
   * the status and lock info, request 13 the unused value. A thread whose lock has an owner
   * depends on that owner.
   */
  synchronized int[] loadThreads() throws IDEError {
    if (frameCache.threadIds == null) {
      sendRequest(8);
      int[] threads = readIntArray();
      frameCache.threadIds = threads;
      frameCache.threadStatuses = new int[threads.length];
      frameCache.threadStatusInfo = new int[threads.length];
      int[] threadDependsOn = new int[threads.length];
      frameCache.threadReachable = new boolean[threads.length];
      frameCache.threadUnused = new int[threads.length];
      for (int i = 0; i < threads.length; i++) {
        sendRequestWithInt(14, threads[i]);
        frameCache.threadStatuses[i] = requestByte();
        int statusInfo = readIntReply();
        frameCache.threadStatusInfo[i] = statusInfo;
        threadDependsOn[i] = -1;
        if (statusInfo != 0) {
          int ownerThread = getLockOwner(statusInfo);
          if (ownerThread != 0) {
            for (int j = 0; j < threads.length; j++)
              if (threads[j] == ownerThread) {
                threadDependsOn[i] = j;
                break;
              }
          }
        }
        sendRequestWithInt(13, threads[i]);
        frameCache.threadUnused[i] = requestInt();
      }
      // Mark the threads that are part of a cycle of lock dependencies.
      int maxCount = threads.length * 2 + 1;
      for (int i = 0; i < threads.length; i++) {
        int[] reachCount = new int[threads.length];
        int count = 0;
        reachCount[i]++;
        for (int j = threadDependsOn[i]; j != -1; j = threadDependsOn[j]) {
          reachCount[j]++;
          if (count++ > maxCount) break;
        }
        for (int k = 0; k < threads.length; k++)
          if (reachCount[k] > 1) frameCache.threadReachable[k] = true;
      }
    }
    // Returns a copy, so the caller cannot change the cached ids.
    int[] rc = new int[frameCache.threadIds.length];
    System.arraycopy(frameCache.threadIds, 0, rc, 0, rc.length); // return a copy to prevent
                                                                 // mutation
    return rc;
  }

  /**
   * Collects all of the objects in the vm.
   */
  synchronized int[] getObjectRefs() throws IDEError {
    // Walks the VM's object list from 0 with request 85 until it returns 0, then sorts the
    // handles.
    if (frameCache.objectRefs == null) {
      Vector v = new Vector();
      int obj = 0;
      while ((obj = nextObjectId(0, obj)) != 0) {
        v.addElement(new Integer(obj));
      }
      Util.sortVectorWithUnique(v, true);
      frameCache.objectRefs = new int[v.size()];
      for (int i = 0; i < v.size(); i++) {
        frameCache.objectRefs[i] = ((Integer) v.elementAt(i)).intValue();
      }
    }
    return frameCache.objectRefs;
  }

  synchronized boolean isThreadRecursive(int ref) throws IDEError {
    loadThreads();
    int[] threads = frameCache.threadIds;
    for (int i = 0; i < threads.length; i++) {
      if (threads[i] == ref) return frameCache.threadReachable[i];
    }
    return false;
  }

  synchronized int getThreadState(int ref) throws IDEError {
    loadThreads();
    int[] threads = frameCache.threadIds;
    for (int i = 0; i < threads.length; i++) {
      if (threads[i] == ref) return frameCache.threadStatuses[i];
    }
    return 0;
  }

  synchronized int getThreadStatus(int ref) throws IDEError {
    loadThreads();
    int[] threads = frameCache.threadIds;
    for (int i = 0; i < threads.length; i++) {
      if (threads[i] == ref) return frameCache.threadStatusInfo[i];
    }
    return 0;
  }

  /**
   * Reads the ip that follows the module; a module of 0 leaves cachedMethodAt unchanged.
   */
  private void readFrameLocation(int module) throws IDEError {
    int ip = readIntReply();
    if (module != 0) frameCache.cachedMethodAt = methodAt(new DebugAddress(module, ip));
  }

  /**
   * On protocol 1.4 and later, request 91 returns the location; before that, null.
   */
  synchronized DebugMethod getCurrentMethodCached() throws IDEError {
    if (frameCache.cachedMethodAt == null) {
      if (!isProtocolAtLeast(1, 4)) return null;
      sendRequest(91);
      readFrameLocation(requestInt());
    }
    return frameCache.cachedMethodAt;
  }

  /**
   * Key: refsFrom in the high word; or refsTo in the high word with 1 or 2 in the low word for
   * plain or recursive; or 0. The array returned has room for total + 1 entries, which
   * readReferencesInto fills.
   */
  synchronized int[] getReferences(int refsTo, int refsFrom, boolean recursive) throws IDEError {
    if (!isProtocolAtLeast(1, 6)) {
      return null;
    }
    long l;
    if (refsFrom != 0) {
      l = (long) refsFrom << 32;
    } else if (refsTo != 0) {
      l = ((long) refsTo << 32);
      l |= recursive ? 2L : 1L;
    } else {
      l = 0L;
    }
    Long key = new Long(l);
    int[] objects = (int[]) frameCache.referenceArrays.get(key);
    if (objects == null) {
      sendRequest(95, refsTo, refsFrom, recursive ? 1 : 0);
      referencesLoaded = true;
      int total = requestInt();
      objects = new int[total + 1];
      frameCache.referenceArrays.put(key, objects);
    }
    return objects;
  }

  /**
   * The length is one byte, so at most 255 bytes, decoded in the platform's default encoding.
   */
  void readString(Integer key) throws IDEError {
    int strLen = readByteReply();
    byte[] b = new byte[strLen];
    for (int i = 0; i < strLen; i++) {
      b[i] = (byte) readByteReply();
    }
    frameCache.stringByKey.put(key, new String(b));
  }

  /**
   * Reply layout: size (unsigned short), bits (an int on 1.12 and later, a byte before), type, and
   * on the simulator the module, ip and process. Bit 0x80 brings a static type and a string;
   * otherwise a one-dimensional byte or char array brings its contents. It gives true in every
   * case.
   */
  boolean readObjectInfo(int ref) throws IDEError {
    boolean refInfoEx = isProtocolAtLeast(1, 12);
    Integer key = new Integer(ref);
    int size = readUnsignedShortReply();
    int bits = refInfoEx ? readIntReply() : readByteReply();
    Type type = readType(readByteReply());
    int module = 0;
    int ip = 0;
    int pid = 0;
    if (!_isDevice) {
      module = readIntReply();
      ip = readIntReply();
      pid = readIntReply();
    }
    if ((bits & 0x80) != 0) {
      frameCache.staticTypeCache.put(key, readType(readByteReply()));
      readString(key);
    } else if (type instanceof DerivedType) {
      DerivedType at = (DerivedType) type;
      if (at.getNesting() == 1) {
        switch (at.getBaseType().getTypeCode()) {
        case 2: // byte
        case 3: // char
          readString(key); // Read string contents
          break;
        default:
          break;
        }
      }
    }
    frameCache.typesByObject.put(key, type);
    frameCache.classRefInfo.put(key, new ClassRefInfo(bits, module, ip, pid));
    if (refInfoEx) frameCache.refBits.put(key, new Integer(bits));
    frameCache.objectSizes.put(key, new Integer(size));
    return true;
  }

  /**
   * Caches the contents of the given array object as a string.
   */
  synchronized void cacheFieldString(Type type, int ref) throws IDEError {
    if (!(type instanceof DerivedType)) return;
    Integer key = new Integer(ref);
    if (frameCache.stringByRef.get(key) != null) return; // Already fetched
    DerivedType at = (DerivedType) type;
    String str = getStringContents(at, ref, 0, -1);
    frameCache.stringByRef.put(key, str);
    frameCache.stringByKey.put(key, str);
  }

  synchronized String getCachedString(int ref) {
    Integer key = new Integer(ref);
    return (String) frameCache.stringByKey.get(key);
  }

  boolean supportsPrefetch() {
    return isProtocolAtLeast(1, 8);
  }

  /**
   * Asked once per reference per cache with request 101, unless readObjectInfo has already stored
   * the bits.
   */
  synchronized int getRefInfo(int ref) throws IDEError {
    Integer key = new Integer(ref);
    Integer refInfo = (Integer) frameCache.refBits.get(key);
    if (refInfo == null) {
      sendRequestWithInt(101, ref);
      refInfo = new Integer(requestInt());
      frameCache.refBits.put(key, refInfo);
    }
    return refInfo;
  }

  /**
   * Request 96 returns the first reference; each reference is followed by its object info and then
   * the next reference, with 0 ending the list. The array needs room for them all; the next free
   * index is returned.
   */
  synchronized int readReferencesInto(int[] objects, int index) throws IDEError {
    if (!referencesLoaded) return -1;
    if (!isProtocolAtLeast(1, 6)) return -1;
    // Transfer:
    sendRequest(96);
    int ref = requestInt();
    if (ref == 0) return -1;
    while (true) {
      if (readObjectInfo(ref)) {
        objects[index++] = ref;
      }
      ref = readIntReply();
      if (ref == 0) return index;
    }
  }

  /**
   * Example: refTo 0x10 with the recursive flag gives the key 0x0000001000000001.
   */
  ReferenceCache referenceCacheFor(int refTo, boolean refToRecursive) {
    Long key = new Long(((long) refTo << 32) + (refToRecursive ? 1 : 0));
    ReferenceCache c = (ReferenceCache) frameCache.codeRefCaches.get(key);
    if (c == null) {
      c = new ReferenceCache();
      frameCache.codeRefCaches.put(key, c);
    }
    return c;
  }

  /**
   * Reads code references with request 98 until kind 0, numbering them 1, 2, 3 and so on. Each
   * entry links to the next, and the last links back to the start key (code reference 0), which
   * ends nextCodeRef's chain. Example with two: start to 1, 1 to 2, 2 to start.
   */
  synchronized void loadCodeReferences(int refTo, boolean refToRecursive) throws IDEError {
    if (!referencesLoaded) return;
    if (!isProtocolAtLeast(1, 6)) return;
    Integer infoStatic = new Integer(4);
    Integer infoFrame = new Integer(8);
    Long prevKey = new Long((long) refTo << 32);
    Long lastKey = prevKey;
    int codeRef = 1;
    ReferenceCache crCache = referenceCacheFor(refTo, refToRecursive);
    while (true) {
      Long nextKey = new Long(((long) refTo << 32) + codeRef);
      Integer key = new Integer(codeRef++);
      sendRequest(98);
      switch (requestByte()) {
      case 0: // no more references
        crCache.nextCodeRefs.put(prevKey, lastKey);
        return;

      // Kind 4 carries ref, thread, module and offset, in that order.
      case 4: { // static reference
        crCache.infoKinds.put(key, infoStatic);
        crCache.refValues.put(key, new Integer(readIntReply()));
        crCache.threadRefs.put(key, new Integer(readIntReply()));
        crCache.moduleRefs.put(key, new Integer(readIntReply()));
        crCache.offsetRefs.put(key, new Integer(readIntReply()));
        break;
      }

      // Kind 8 carries ref, thread, local, module, ip and offset, in that order.
      case 8: { // frame reference
        crCache.infoKinds.put(key, infoFrame);
        crCache.refValues.put(key, new Integer(readIntReply()));
        crCache.threadRefs.put(key, new Integer(readIntReply()));
        crCache.localRefs.put(key, new Integer(readIntReply()));
        int module = readIntReply();
        int ip = readIntReply();
        DebugAddress addr = new DebugAddress(module, ip);
        crCache.offsetRefs.put(key, new Integer(readIntReply()));
        crCache.whereRefs.put(key, addr);
        break;
      }

      // Any other kind still takes a number and a link, with no fields stored.
      default:
        break;
      }
      crCache.nextCodeRefs.put(prevKey, nextKey);
      prevKey = nextKey;
    }
  }

  synchronized void clearReferencesLoaded() throws IDEError {
    referencesLoaded = false;
    if (!isProtocolAtLeast(1, 6)) return;
    sendRequest(97);
    waitForReply();
  }

  /**
   * Before protocol 1.4, the result is taken as void with no request; readValue then makes a zero
   * value.
   */
  synchronized DebugValue getResult() throws IDEError {
    if (frameCache.result == null) {
      int type;
      if (!isProtocolAtLeast(1, 4)) {
        type = 10; // void
      } else {
        sendRequest(90);
        type = requestByte();
      }
      frameCache.result = readValue(type);
    }
    return frameCache.result;
  }

  /**
   * Key: ref in the high word and obj in the low word. Each step of the walk is asked once per
   * frame cache with request 85.
   */
  synchronized int nextObjectId(int ref, int obj) throws IDEError {
    if (!isProtocolAtLeast(1, 1)) return 0;
    Long l = new Long(((long) ref << 32) + obj);
    Integer i = (Integer) frameCache.nextObjectIds.get(l);
    if (i == null) {
      sendRequestWithTwoInts(85, ref, obj);
      i = new Integer(requestInt());
      frameCache.nextObjectIds.put(l, i);
    }
    return i;
  }

  /**
   * Before protocol 1.1, the answer is an empty array; either way it is cached per object.
   */
  synchronized int[] getRefsTo(int object) throws IDEError {
    Integer key = new Integer(object);
    int[] i = (int[]) frameCache.objectRefsTo.get(key);
    if (i == null) {
      if (!isProtocolAtLeast(1, 1)) {
        i = new int[0];
      } else {
        sendRequestWithInt(87, object);
        i = readIntArray();
      }
      frameCache.objectRefsTo.put(key, i);
    }
    return i;
  }

  synchronized int[] getRefsFrom(int object) throws IDEError {
    Integer key = new Integer(object);
    int[] i = (int[]) frameCache.objectRefsFrom.get(key);
    if (i == null) {
      if (!isProtocolAtLeast(1, 1)) {
        i = new int[0];
      } else {
        sendRequestWithInt(88, object);
        i = readIntArray();
      }
      frameCache.objectRefsFrom.put(key, i);
    }
    return i;
  }

  /**
   * Sizes every per-frame array to the count, with every entry unread.
   */
  private void setFrameCount(int frames) {
    frameCache.frameCount = frames;
    frameCache.localsByFrame = new Integer[frames][];
    frameCache.stackByFrame = new Integer[frames][];
    frameCache.frameIps = new int[frames];
    frameCache.frameModules = new int[frames];
  }

  synchronized int getFrameCount() throws IDEError {
    if (frameCache.frameCount == -1) {
      sendRequest(12);
      setFrameCount(requestInt());
    }
    return frameCache.frameCount;
  }

  /**
   * Switches the VM's thread (request 11), reloads the frames, then copies back the tables that
   * don't depend on the thread, so they are not read again.
   */
  synchronized void setThread(int thread) throws IDEError {
    sendRequestWithInt(11, thread);
    waitForReply();
    // Keep the caches that don't depend on the selected thread.
    FrameCache oldCache = frameCache;
    currentFrame = 0;
    refreshFrames();
    frameCache.moduleIds = oldCache.moduleIds;
    frameCache.moduleNames = oldCache.moduleNames;
    frameCache.moduleTimestamps = oldCache.moduleTimestamps;
    frameCache.fieldValues = oldCache.fieldValues;
    frameCache.arrayValues = oldCache.arrayValues;
    frameCache.typesByObject = oldCache.typesByObject;
    frameCache.objectSizes = oldCache.objectSizes;
    frameCache.refCounts = oldCache.refCounts;
    frameCache.staticTypeCache = oldCache.staticTypeCache;
    frameCache.fieldStrings = oldCache.fieldStrings;
    frameCache.nextObjectIds = oldCache.nextObjectIds;
    frameCache.lockOwners = oldCache.lockOwners;
    frameCache.objectRefsTo = oldCache.objectRefsTo;
    frameCache.objectRefsFrom = oldCache.objectRefsFrom;
    frameCache.handleInfo = oldCache.handleInfo;
    frameCache.referenceCounts = oldCache.referenceCounts;
    frameCache.countsByRef = oldCache.countsByRef;
    frameCache.refCountsByKey = oldCache.refCountsByKey;
    frameCache.classRefInfo = oldCache.classRefInfo;
    frameCache.refBits = oldCache.refBits;
    frameCache.stringByRef = oldCache.stringByRef;
    frameCache.stringByKey = oldCache.stringByKey;
    frameCache.referenceArrays = oldCache.referenceArrays;
    frameCache.codeRefCaches = oldCache.codeRefCaches;
    frameCache.opcodeCache = oldCache.opcodeCache;
    frameCache.profileData = oldCache.profileData;
  }

  /**
   * Process ids 0 and 1 use the named format with the root name; any other id uses the unnamed
   * format with its number.
   */
  private String defaultProcessName(int pid) {
    if (pid != 0 && pid != 1) {
      return Util.format1(processUnnamedFormat, (Object) Integer.toString(pid));
    }
    return Util.format2(processNamedFormat, ide.getResourceString("ProcessRoot"), Integer
        .toString(pid));
  }

  /**
   * Loads the process ids once per cache (request 7) and, on protocol 1.2 and later, each
   * process's name by index (request 86). Names are kept in processNames, outside the frame cache.
   * The threads (request 67) are loaded too, and the ids are returned as a copy.
   */
  public synchronized int[] getProcesses() throws IDEError {
    if (frameCache.processIds == null) {
      sendRequest(7);
      frameCache.processIds = readIntArray();

      // The process names might be available, build lookup table:
      for (int i = 0; i < frameCache.processIds.length; i++) {
        String pName = "";
        if (isProtocolAtLeast(1, 2)) {
          sendRequestWithInt(86, i);
          pName = requestString();
        }
        if (pName.length() == 0) {
          pName = defaultProcessName(frameCache.processIds[i]);
        } else {
          pName = Util.format2(processNamedFormat, pName, Integer.toString(
              frameCache.processIds[i]));
        }
        processNames.put(new Integer(frameCache.processIds[i]), pName);
      }
    }
    int[] rc = new int[frameCache.processIds.length];
    System.arraycopy(frameCache.processIds, 0, rc, 0, rc.length); // return a copy to prevent
                                                                  // mutation

    if (frameCache.processThreads == null) {
      sendRequest(67);
      frameCache.processThreads = readIntArray();
    }

    return rc;
  }

  /**
   * Gives -1 for an id the VM did not list.
   */
  private synchronized int findProcessIndex(int process) throws IDEError {
    getProcesses();
    for (int i = 0; i < frameCache.processIds.length; i++) {
      if (frameCache.processIds[i] == process) return i;
    }
    return -1;
  }

  /**
   * processThreads runs parallel to processIds, index for index.
   */
  synchronized int findProcessForThread(int ref) throws IDEError {
    getProcesses();
    for (int i = 0; i < frameCache.processThreads.length; i++) {
      if (frameCache.processThreads[i] == ref) return frameCache.processIds[i];
    }
    return -1;
  }

  public synchronized String getProcessName(int process) throws IDEError {
    String name = (String) processNames.get(new Integer(process));
    if (name != null) return name;
    return defaultProcessName(process);
  }

  /**
   * The flags (request 65) and counts (request 66) are loaded once per cache and looked up by the
   * process's index; an unknown id gives 0.
   */
  synchronized int getProcessFlags(int process) throws IDEError {
    if (frameCache.processFlags == null) {
      sendRequest(65);
      frameCache.processFlags = readIntArray();
    }
    int i = findProcessIndex(process);
    if (i == -1) return 0;
    return frameCache.processFlags[i];
  }

  synchronized int getProcessThread(int process) throws IDEError {
    getProcesses();
    int i = findProcessIndex(process);
    if (i == -1) return 0;
    return frameCache.processThreads[i];
  }

  synchronized int getProcessCount(int process) throws IDEError {
    if (frameCache.processCounts == null) {
      sendRequest(66);
      frameCache.processCounts = readIntArray();
    }
    int i = findProcessIndex(process);
    if (i == -1) return 0;
    return frameCache.processCounts[i];
  }

  /**
   * On protocol 1.15 and later, the list comes in blocks: request 109 from a start index returns
   * an array and the next start index, with 0 ending. Example: blocks of 100, 100 and 37 give 237
   * ids. Then request 25 gives each module's name and timestamp.
   */
  public synchronized int[] getModules() throws IDEError {
    if (frameCache.moduleIds == null) {
      int[] modules;
      if (isProtocolAtLeast(1, 15)) {
        // Load the module list in blocks:
        int startIndex = 0;
        Vector pieces = new Vector();
        do {
          sendRequestWithInt(109, startIndex);
          pieces.add(readIntArray());
          startIndex = readIntReply();
        } while (startIndex != 0);
        int numModules = 0;
        for (int i = 0; i < pieces.size(); i++) {
          numModules += ((int[]) pieces.elementAt(i)).length;
        }

        modules = new int[numModules];
        int index = 0;
        for (int i = 0; i < pieces.size(); i++) {
          int[] piece = (int[]) pieces.elementAt(i);
          System.arraycopy(piece, 0, modules, index, piece.length);
          index += piece.length;
        }
      } else {
        sendRequest(9);
        modules = readIntArray();
      }
      frameCache.moduleIds = modules;
      frameCache.moduleNames = new String[modules.length];
      frameCache.moduleTimestamps = new int[modules.length];
      for (int i = 0; i < modules.length; i++) {
        sendRequestWithInt(25, modules[i]);
        frameCache.moduleNames[i] = requestString();
        frameCache.moduleTimestamps[i] = readIntReply();
      }
    }

    // Returns the cached array itself, not a copy.
    return frameCache.moduleIds;
  }

  synchronized int getThreadUnused(int thread) throws IDEError {
    loadThreads();
    int[] threads = frameCache.threadIds;
    for (int i = 0; i < threads.length; i++) {
      if (threads[i] == thread) return frameCache.threadUnused[i];
    }
    return 0;
  }

  /**
   * Returns null for a module that is not loaded; an index outside the module's array throws.
   */
  DebugClass classAt(int module, int clsIndex) throws IDEError {
    net.rim.dwarf.Module dm = getLoadedModule(module);
    if (dm == null) return null;
    return ((DebugClass[]) _indexedClasses.get(dm))[clsIndex];
  }

  private DebugClass readClassType() throws IDEError {
    int module = readIntReply();
    int clsIndex = readIntReply();
    return classAt(module, clsIndex);
  }

  /**
   * Reads the size, dimensions and element kind; kind 7 means a class element. Example: int with
   * size 5 and 2 dimensions is named "int[5][]".
   */
  private DerivedType readArrayType() throws IDEError {
    int size = readIntReply();
    int dims = readByteReply();
    int type = readByteReply();
    Type baseType;
    if (type == 7) {
      baseType = readClassType();
    } else {
      baseType = primitiveType(type);
    }
    if (baseType == null) {
      return null;
    }
    String name = baseType.getName();
    name += ("[" + size + "]");
    for (int i = 1; i < dims; i++)
      name += "[]";
    return new DerivedType(name, 0, size, baseType, dims);
  }

  private PrimitiveType readPrimitiveType() throws IDEError {
    int type = readByteReply();
    return primitiveType(type);
  }

  /**
   * Reads a value of the width the type code gives. A reference or array reads a handle and looks
   * up its type, which is one more request on a cache miss. Void and any other code give a zero
   * value.
   */
  private DebugValue readValue(int type) throws IDEError {
    switch (type) {
    case 1: // boolean
    case 2: // byte
      return new DebugValue(ide, primitiveTypes[type], readByteReply());
    case 3: // char
      return new DebugValue(ide, primitiveTypes[type], readCharReply());
    case 4: // short
      return new DebugValue(ide, primitiveTypes[type], readShortReply());
    case 5: // int
    case 11: // float
      return new DebugValue(ide, primitiveTypes[type], readIntReply());
    case 6: // long
    case 12: // double
      return new DebugValue(ide, primitiveTypes[type], readLongReply());
    case 7: // reference
    case 8: { // array
      int ref = readIntReply();
      return new DebugValue(ide, getTypeForObject(ref), ref);
    }
    default:
      return new DebugValue(ide, primitiveTypes[type], 0L);
    }
  }

  /**
   * Unknown types, and class types whose module is not loaded, become void.
   */
  Type readType(int type) throws IDEError {
    Type o;
    switch (type) {
    case 7:
      o = readClassType();
      break;
    case 8:
      o = readArrayType();
      break;
    default:
      o = primitiveType(10);
      break;
    }
    if (o == null) o = primitiveType(10); // Use void when the type is unknown
    return o;
  }

  /**
   * A new table is made, so types read before this point are asked again.
   */
  private synchronized void clearTypeCache() {
    frameCache.typesByObject = new Hashtable();
  }

  synchronized Type getTypeForObject(int object) throws IDEError {
    Integer key = new Integer(object);
    Type o = (Type) frameCache.typesByObject.get(key);
    if (o == null) {
      sendRequestWithInt(26, object);
      o = readType(requestByte());
      frameCache.typesByObject.put(key, o);
    }
    return o;
  }

  /**
   * Request 94 returns the size as an unsigned short.
   */
  synchronized int objectSize(int object) throws IDEError {
    Integer key = new Integer(object);
    Integer size = (Integer) frameCache.objectSizes.get(key);
    if (size == null) {
      sendRequestWithInt(94, object);
      int ret = requestUnsignedShort();
      size = new Integer(ret);
      frameCache.objectSizes.put(key, size);
    }
    if (size == null) return 0;
    return size.intValue();
  }

  /**
   * Needs protocol 1.3 or later (request 89); before that it gives null.
   */
  synchronized Type getStaticType(int object) throws IDEError {
    if (!isProtocolAtLeast(1, 3)) return null;
    Integer key = new Integer(object);
    Type o = (Type) frameCache.staticTypeCache.get(key);
    if (o == null) {
      sendRequestWithInt(89, object);
      o = readType(requestByte());
      frameCache.staticTypeCache.put(key, o);
    }
    return o;
  }

  /**
   * Request 80; 0 means no owner, which loadThreads treats as no dependency.
   */
  synchronized int getLockOwner(int object) throws IDEError {
    Integer key = new Integer(object);
    Integer i = (Integer) frameCache.lockOwners.get(key);
    if (i == null) {
      sendRequestWithInt(80, object);
      i = new Integer(requestInt());
      frameCache.lockOwners.put(key, i);
    }
    return i.intValue();
  }

  /**
   * Request 31 returns a type byte and then the value; cached per array and index.
   */
  public synchronized DebugValue getArrayElement(int array, int index) throws IDEError {
    Long key = keyOf(array, index);
    DebugValue v = (DebugValue) frameCache.arrayValues.get(key);
    if (v == null) {
      sendRequestWithTwoInts(31, array, index);
      int type = requestByte();
      v = readValue(type);
      frameCache.arrayValues.put(key, v);
    }
    return v;
  }

  /**
   * Requests 27 and 28 share one cache, keyed by object and offset.
   */
  private synchronized DebugValue readInstanceValue(int req, int object, int index)
      throws IDEError {
    Long key = keyOf(object, index);
    DebugValue v = (DebugValue) frameCache.fieldValues.get(key);
    if (v == null) {
      sendRequestWithTwoInts(req, object, index);
      int type = requestByte();
      v = readValue(type);
      frameCache.fieldValues.put(key, v);
    }
    return v;
  }

  /**
   * The own offset plus the sizes of all superclasses. Example: offset 4 with superclass sizes 8
   * and 12 gives 24.
   */
  int fieldOffset(DebugField f) throws IDEError {
    int offset = f.getOffset();
    DebugClass svper = canonicalClass(f.getOwner().getSuper());
    for (; svper != null; svper = canonicalClass(svper.getSuper())) {
      offset += svper.getSize();
    }
    return offset;
  }

  /**
   * Eight-byte fields are read with request 28, all others with 27.
   */
  DebugValue readField(int object, DebugField f) throws IDEError {
    int offset = fieldOffset(f);
    if (f.getType().getSize() == 8)
      return readInstanceValue(28, object, offset);
    else
      return readInstanceValue(27, object, offset);
  }

  DebugValue readFieldAt(int object, int index) throws IDEError {
    return readInstanceValue(27, object, index);
  }

  /**
   * An unknown module gives a null name and a timestamp of 0.
   */
  synchronized String getModuleName(int module) throws IDEError {
    getModules();
    int[] modules = frameCache.moduleIds;
    for (int i = 0; i < modules.length; i++) {
      if (modules[i] == module) return frameCache.moduleNames[i];
    }
    return null;
  }

  synchronized int getModuleTimestamp(int module) throws IDEError {
    getModules();
    int[] modules = frameCache.moduleIds;
    for (int i = 0; i < modules.length; i++) {
      if (modules[i] == module) return frameCache.moduleTimestamps[i];
    }
    return 0;
  }

  /**
   * Only for java.lang.String: the contents are read from the object's static type. Any error or
   * unusable type gives null.
   */
  String stringFieldValue(DebugClass type, int ref) {
    try {
      if (!type.getClassName().equals("java.lang.String")) return null;
      Type fieldType = getStaticType(ref);
      if (fieldType == null) return null;
      if (!(fieldType instanceof DerivedType)) return null;
      return getStringContents(fieldType, ref, 0, -1);
    } catch (IDEError idee) {
      return null;
    }
  }

  /**
   * @return the contents of a one-dimensional byte or char array as a string, or null
   */
  synchronized String getStringContents(Type fieldType, int ref, int offset, int count)
      throws IDEError {
    // Key: ref in the high word, then 16 bits each of offset and count; a count of -1 is stored as
    // 0xffff.
    Long key = new Long(((long) ref << 32) + ((offset & 0xffff) << 16) + (count & 0xffff));
    String arrayAsString = (String) frameCache.fieldStrings.get(key);
    if (arrayAsString != null) return arrayAsString;

    DerivedType at = (DerivedType) fieldType;
    Type baseType = canonicalType(at.getBaseType());
    // If the array consists of non-character and non-byte elements then we are done.
    if (baseType.getTypeCode() != 2 && baseType.getTypeCode() != 3) return null;
    if (at.getNesting() != 1) return null;
    // A count of -1 means the whole array. A range past the end gives null.
    int size = at.getSize();

    if (count == -1) count = size;
    if (offset + count > size) return null;

    boolean wantWholeString = ide.getSettings().getBoolean("DebugShowWholeStrings");
    char[] ca;
    // With DebugShowWholeStrings on protocol 1.8 and later, request 102 is repeated until the
    // count is read, since each reply may be partial. Example: 250 chars in chunks of 100 take
    // three requests. Older protocols read element by element.
    if (wantWholeString) {
      if (isProtocolAtLeast(1, 8)) {
        Vector v = new Vector();
        while (count > 0) {
          sendRequest(102, ref, offset, count);
          ca = readCharArray();
          count -= ca.length;
          offset += ca.length;
          v.addElement(ca);
        }
        size = 0;
        for (int i = 0; i < v.size(); i++) {
          size += ((char[]) v.elementAt(i)).length;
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
          ca[i] = (char) v.getIntBits();
        }
      }
    } else if (!isProtocolAtLeast(1, 8)) { // Compatibility:
      DebugValue v;
      if (count > 100) count = 100;
      ca = new char[count];
      for (int i = 0; i < count; i++) {
        v = getArrayElement(ref, offset + i);
        ca[i] = (char) v.getIntBits();
      }
    } else {
      sendRequest(102, ref, offset, count);
      ca = readCharArray();
    }
    String str = new String(ca);
    frameCache.fieldStrings.put(key, str);
    return str;
  }

  /**
   * Makes a VM string with request 42; sendRequest keeps at most 1019 characters.
   */
  synchronized int getStringHandle(String str) throws IDEError {
    sendRequest(42, str);
    return requestInt();
  }

  /**
   * Only the IDE's list changes; runWithMode sends the new setting with the next run.
   */
  void setBreakOnThrow(String name, boolean on) {
    if (on) {
      ide.addBreakOnThrow(name);
    } else {
      ide.removeBreakOnThrow(name);
    }
  }

  void setBreakOnNew(String name, boolean on) {
    if (on) {
      ide.addBreakOnNew(name);
    } else {
      ide.removeBreakOnNew(name);
    }
  }

  /**
   * Returns the starting address of the first method in a class, or null if it has no methods.
   */
  DebugAddress classStartAddress(DebugClass cls) throws IDEError {
    // Uses the first method's offset, not the start of its scope.
    int module = cls.getModule();
    if (cls.getMethodCount() == 0) return null;
    int ip = cls.getMethod(0).getOffset();
    return new DebugAddress(module, ip);
  }

  /**
   * Returns the starting address of a method.
   */
  public DebugAddress methodAddress(DebugMethod method) throws IDEError {
    return new DebugAddress(canonicalClass(method.getOwner()).getModule(), method.getScope()
        .getStart());
  }

  void reloadProfile() throws IDEError {
    profileData = null;
    getVMProfileData();
  }

  /**
   * Drops the current profile, so that it is fetched again when next requested.
   */
  void resetProfile() {
    profileData = null;
  }

  /**
   * Returns true when no profile is held or it is not the one of the current frame cache.
   */
  boolean isProfileStale() {
    return profileData == null || profileData != frameCache.profileData;
  }

  /**
   * Loads the profile into the frame cache (simulator only) when that cache has none, then hands
   * out that object.
   */
  public ProfileData getVMProfileData() throws IDEError {
    if (profileData == null) {
      if (frameCache.profileData == null) {
        loadProfile();
      }
      profileData = frameCache.profileData;
    }
    return profileData;
  }

  /**
   * Returns true while running, or when the profile held differs from the last refreshed one.
   */
  boolean hasProfileChanged() {
    if (isRunning()) return true;
    return profileData != null && profileData != lastProfileData;
  }

  /**
   * Resets the profile on the device (request 52, as clearProfile sends), drops the cached copy
   * and loads the new state.
   */
  synchronized void refreshProfile() throws IDEError {
    sendRequest(52);
    waitForReply();
    frameCache.profileData = null;
    profileData = null;
    getVMProfileData();
    lastProfileData = profileData;
  }

  CoverageData getCoverage() {
    return coverageData;
  }

  void clearCoverage() {
    coverageData = null;
  }

  void dumpCoverage(PrintStream out) {
    loadCoverage().print(out);
  }

  /**
   * Errors are logged and give null.
   */
  CoverageData loadCoverage() {
    try {
      collectCoverage();
    } catch (IDEError e) {
      ide.logError((Throwable) e);
      coverageData = null;
    }
    return coverageData;
  }

  /**
   * Runs a CoverageTask under a progress window; simulator only.
   */
  void collectCoverage() throws IDEError {
    checkSimulatorOnly();
    new Progress(ide, ide.getResourceString("TitleCollectCoverage"), new CoverageTask(), true)
        .show();
  }

  private CoverageData coverageData;

  private class CoverageTask implements ProgressRunnable {
    boolean stopped;

    public void stop() {
      stopped = true;
      DebugAPI.this.coverageData = null;
    }

    /**
     * Holds the debugger's lock for the whole collection. For each loaded module, request 49 gives
     * entries of ip, ticks and count, ended by ip 0; only the ip is kept, as covered. Stop is
     * checked between modules, and the data is stored only after every module is read.
     */
    public void run(Progress progress) throws IDEError {
      synchronized (DebugAPI.this) {
        CoverageData coverageData = new CoverageData();
        int modules[] = getModules();
        int numModules = modules.length;
        for (int i = 0; i < numModules; i++) {
          if (stopped) {
            if (progress != null) progress.finish();
            return;
          }
          if (progress != null) progress.update(i, numModules);
          int moduleNum = modules[i];
          net.rim.dwarf.Module module = getLoadedModule(moduleNum);
          if (module == null) continue;
          coverageData.addModule(module);
          sendRequestWithInt(49, moduleNum);
          while (true) {
            int ip = requestInt();
            if (ip == 0) break;
            readLongReply();
            readIntReply();
            coverageData.markCovered(module, ip);
          }
        }
        DebugAPI.this.coverageData = coverageData;
        coverageData.computeTotals();
        if (progress != null) progress.finish();
      }
    }
  }

  /**
   * Request 48 gives the totals for RAM GC, full GC and idle time. Request 49 then gives each
   * loaded module's samples, and request 50 its edges. The method index is rebuilt at the end.
   */
  private synchronized void loadProfile() throws IDEError {
    checkSimulatorOnly();
    sendRequest(48);
    long gcRamTicks = requestLong();
    int gcRamCount = readIntReply();
    long gcFullTicks = readLongReply();
    int gcFullCount = readIntReply();
    long idleTicks = readLongReply();
    int idleCount = readIntReply();
    frameCache.profileData = new ProfileData(this, new ProfileItem(gcRamTicks, gcRamCount, null),
        new ProfileItem(gcFullTicks, gcFullCount, null), new ProfileItem(idleTicks, idleCount, null));
    int[] modules = getModules();
    for (int i = 0; i < modules.length; i++) {
      int moduleNum = modules[i];
      net.rim.dwarf.Module module = getLoadedModule(moduleNum);
      if (module == null) continue;
      sendRequestWithInt(49, moduleNum);
      while (true) {
        int ip = requestInt();
        if (ip == 0) break;
        long ticks = readLongReply();
        int count = readIntReply();
        frameCache.profileData.addSample(moduleNum, ip, ticks, count);
      }
    }
    for (int i = 0; i < modules.length; i++) {
      int moduleNum = modules[i];
      net.rim.dwarf.Module module = getLoadedModule(moduleNum);
      if (module == null) continue;
      sendRequestWithInt(50, moduleNum);
      while (true) {
        int ip = requestInt();
        if (ip == 0) break;
        int section = readIntReply();
        int offset = readIntReply();
        long ticks = readLongReply();
        int count = readIntReply();
        // An edge whose target section and offset are not both zero needs its target module
        // loaded; otherwise it is skipped.
        if (section != 0 || offset != 0) {
          module = getLoadedModule(section);
          if (module == null) continue;
        }
        frameCache.profileData.addEdge(moduleNum, ip, section, offset, ticks, count);
      }
    }
    frameCache.profileData.rebuildMethodIndex();
  }

  synchronized void setProfileWhat(int type) throws IDEError {
    setProfileType(type);
  }

  /**
   * Not allowed while stopped before a GC (event 142). Frames are reloaded after the collection.
   */
  synchronized void requestGC() throws IDEError {
    if (_status == 142)
      ide.throwError("ErrorGCNotAllowedBeforeGC");
    sendRequest(47);
    waitForReply();
    refreshFrames(); // Cause fresh information
  }

  /**
   * Needs protocol 1.7 or later (request 99); an empty path gives null.
   */
  synchronized int[] referencePath(int from, int to) throws IDEError {
    if (!isProtocolAtLeast(1, 7)) return null;
    sendRequestWithTwoInts(99, from, to);
    int length = requestInt();
    if (length == 0) return null;
    int[] path = new int[length];
    for (int i = 0; i < length; i++) {
      path[i] = readIntReply();
    }
    return path;
  }

  /**
   * Returns the number of references between one object and another.
   */
  synchronized int countReferences(int ref, int referencesTo, int referencesFrom)
      throws IDEError {
    // Key: ref in the high word, then 16 bits each of referencesFrom and referencesTo. Example:
    // ref 1, from 2 and to 3 give 0x0000000100020003.
    if (isProtocolAtLeast(1, 6)) ide.logError((Throwable) new IDEError("Deprecated"));
    Long l = new Long(((long) ref << 32) + ((referencesFrom & 0xffff) << 16)
        + (referencesTo & 0xffff));
    Integer i = (Integer) frameCache.referenceCounts.get(l);
    if (i == null) {
      sendRequest(53, ref, referencesTo, referencesFrom);
      i = new Integer(requestInt());
      frameCache.referenceCounts.put(l, i);
    }
    return i.intValue();
  }

  /**
   * Returns the reference count of an object.
   */
  synchronized int referenceCountFor(int ref) throws IDEError {
    if (isProtocolAtLeast(1, 6)) ide.logError((Throwable) new IDEError("Deprecated"));
    Integer iRef = new Integer(ref);
    Integer i = (Integer) frameCache.countsByRef.get(iRef);
    if (i == null) {
      sendRequestWithInt(58, ref);
      i = new Integer(requestInt());
      frameCache.countsByRef.put(iRef, i);
    }
    return i.intValue();
  }

  /**
   * Returns the number of objects.
   */
  synchronized int countRefs(int referencesTo, int referencesFrom) throws IDEError {
    if (isProtocolAtLeast(1, 6)) ide.logError((Throwable) new IDEError("Deprecated"));
    Integer key = new Integer(((referencesFrom & 0xffff) << 16) + (referencesTo & 0xffff));
    Integer i = (Integer) frameCache.refCountsByKey.get(key);
    if (i == null) {
      sendRequestWithTwoInts(54, referencesTo, referencesFrom);
      i = new Integer(requestInt());
      frameCache.refCountsByKey.put(key, i);
    }
    return i.intValue();
  }

  /**
   * Returns the next code reference in the chain of code references to an object.
   */
  synchronized int nextCodeRef(int codeRef, int referencesTo, boolean recursive) throws IDEError {
    // The key has the same form as loadCodeReferences uses, so both fill the same chain. The low
    // 32 bits of the stored value are the next code reference, with 0 ending the chain.
    Long key = new Long(((long) referencesTo << 32) + codeRef);
    Hashtable nextCodeRefCache = referenceCacheFor(referencesTo, recursive).nextCodeRefs;
    Long l = (Long) nextCodeRefCache.get(key);
    if (l == null) {
      if (isProtocolAtLeast(1, 6)) ide.logError((Throwable) new IDEError("Deprecated"));
      sendRequestWithTwoInts(59, codeRef, referencesTo);
      l = new Long(((long) referencesTo << 32) + requestInt());
      nextCodeRefCache.put(key, l);
    }
    return (int) l.longValue();
  }

  synchronized int codeRefLocal(int refTo, boolean recursive, int codeRef) throws IDEError {
    if (!isProtocolAtLeast(1, 5)) return -1;
    Integer key = new Integer(codeRef);
    Hashtable codeReferenceLocal = referenceCacheFor(refTo, recursive).localRefs;
    Integer i = (Integer) codeReferenceLocal.get(key);
    if (i == null) {
      if (isProtocolAtLeast(1, 6)) ide.logError((Throwable) new IDEError("Deprecated"));
      sendRequestWithInt(92, codeRef);
      i = new Integer(requestInt());
      codeReferenceLocal.put(key, i);
    }
    return i.intValue();
  }

  /**
   * Returns the location of a code reference.
   */
  synchronized DebugAddress codeRefAddress(int refTo, boolean recursive, int codeRef)
      throws IDEError {
    if (!isProtocolAtLeast(1, 5)) return null;
    Hashtable codeReferenceWhere = referenceCacheFor(refTo, recursive).whereRefs;
    Integer key = new Integer(codeRef);
    DebugAddress addr = (DebugAddress) codeReferenceWhere.get(key);
    if (addr == null) {
      if (isProtocolAtLeast(1, 6)) ide.logError((Throwable) new IDEError("Deprecated"));
      sendRequestWithInt(93, codeRef);
      int module = requestInt();
      int ip = readIntReply();
      addr = new DebugAddress(module, ip);
      codeReferenceWhere.put(key, addr);
    }
    return addr;
  }

  synchronized int codeRefThread(int refTo, boolean recursive, int codeRef) throws IDEError {
    Integer key = new Integer(codeRef);
    Hashtable codeReferenceThread = referenceCacheFor(refTo, recursive).threadRefs;
    Integer i = (Integer) codeReferenceThread.get(key);
    if (i == null) {
      if (isProtocolAtLeast(1, 6)) ide.logError((Throwable) new IDEError("Deprecated"));
      sendRequestWithInt(60, codeRef);
      i = new Integer(requestInt());
      codeReferenceThread.put(key, i);
    }
    return i.intValue();
  }

  /**
   * Answers only from the table loadCodeReferences fills; a miss logs and gives 0.
   */
  synchronized int codeRefRef(int refTo, boolean recursive, int codeRef) throws IDEError {
    if (!isProtocolAtLeast(1, 5)) return refTo;
    Integer key = new Integer(codeRef);
    Hashtable codeReferenceRef = referenceCacheFor(refTo, recursive).refValues;
    Integer i = (Integer) codeReferenceRef.get(key);
    if (i == null) {
      ide.logError((Throwable) new IDEError("Deprecated"));
      return 0;
    }
    return i.intValue();
  }

  synchronized int codeRefOffset(int refTo, boolean recursive, int codeRef) throws IDEError {
    Integer key = new Integer(codeRef);
    Hashtable codeReferenceOffset = referenceCacheFor(refTo, recursive).offsetRefs;
    Integer i = (Integer) codeReferenceOffset.get(key);
    if (i == null) {
      if (isProtocolAtLeast(1, 6)) ide.logError((Throwable) new IDEError("Deprecated"));
      sendRequestWithInt(61, codeRef);
      i = new Integer(requestInt());
      codeReferenceOffset.put(key, i);
    }
    return i.intValue();
  }

  synchronized int codeRefModule(int refTo, boolean recursive, int codeRef) throws IDEError {
    Integer key = new Integer(codeRef);
    Hashtable codeReferenceModule = referenceCacheFor(refTo, recursive).moduleRefs;
    Integer i = (Integer) codeReferenceModule.get(key);
    if (i == null) {
      if (isProtocolAtLeast(1, 6)) ide.logError((Throwable) new IDEError("Deprecated"));
      sendRequestWithInt(62, codeRef);
      i = new Integer(requestInt());
      codeReferenceModule.put(key, i);
    }
    return i.intValue();
  }

  /**
   * Returns the kind of a code reference.
   */
  synchronized int codeRefInfo(int refTo, boolean recursive, int codeRef) throws IDEError {
    Integer key = new Integer(codeRef);
    Hashtable codeReferenceInfo = referenceCacheFor(refTo, recursive).infoKinds;
    Integer i = (Integer) codeReferenceInfo.get(key);
    if (i == null) {
      if (isProtocolAtLeast(1, 6)) ide.logError((Throwable) new IDEError("Deprecated"));
      sendRequestWithInt(63, codeRef);
      i = new Integer(requestByte());
      codeReferenceInfo.put(key, i);
    }
    return i.intValue();
  }

  synchronized int getHandleValue(int handle) throws IDEError {
    sendRequestWithInt(71, handle);
    return requestInt();
  }

  synchronized int getRefCountTotal() throws IDEError {
    sendRequest(72);
    return requestInt();
  }

  /**
   * Reply order: time, text, int, long, second int, then bytes with an int length. Repeated calls
   * for the handle last loaded send nothing.
   */
  void loadHandle(int handle) throws IDEError {
    if (frameCache.handleInfo.handle == handle) return;
    sendRequestWithInt(73, handle);
    frameCache.handleInfo.handle = handle;
    frameCache.handleInfo.time = requestLong();
    frameCache.handleInfo.text = readStringReply();
    frameCache.handleInfo.intValue = readIntReply();
    frameCache.handleInfo.longValue = readLongReply();
    frameCache.handleInfo.secondIntValue = readIntReply();
    frameCache.handleInfo.bytes = readByteArrayWithIntLength();
  }

  synchronized long getHandleTime(int handle) throws IDEError {
    loadHandle(handle);
    return frameCache.handleInfo.time;
  }

  synchronized String getHandleString(int handle) throws IDEError {
    loadHandle(handle);
    return frameCache.handleInfo.text;
  }

  synchronized int getHandleInt(int handle) throws IDEError {
    loadHandle(handle);
    return frameCache.handleInfo.intValue;
  }

  synchronized long getHandleLong(int handle) throws IDEError {
    loadHandle(handle);
    return frameCache.handleInfo.longValue;
  }

  synchronized int getHandleSecondInt(int handle) throws IDEError {
    loadHandle(handle);
    return frameCache.handleInfo.secondIntValue;
  }

  synchronized byte[] getHandleBytes(int handle) throws IDEError {
    loadHandle(handle);
    return frameCache.handleInfo.bytes;
  }

  synchronized int getHandleFirstValue(int handle) throws IDEError {
    sendRequestWithInt(74, handle);
    return requestInt();
  }

  synchronized int getHandleSecondValue(int handle) throws IDEError {
    sendRequestWithInt(75, handle);
    return requestInt();
  }

  synchronized int getHandleThirdValue(int handle) throws IDEError {
    sendRequestWithInt(76, handle);
    return requestInt();
  }

  synchronized int getFrameField(int handle, int frame) throws IDEError {
    sendRequestWithTwoInts(77, handle, frame);
    return requestInt();
  }

  synchronized int getFieldValue(int handle, int frame) throws IDEError {
    sendRequestWithTwoInts(78, handle, frame);
    return requestInt();
  }

  synchronized String getHandleName(int handle) throws IDEError {
    sendRequestWithInt(79, handle);
    return requestString();
  }

  private static class ClassRefInfo {
    int bits;
    DebugAddress address;
    int pid;

    ClassRefInfo(int bits, int module, int ip, int pid) {
      this.bits = bits;
      this.address = new DebugAddress(module, ip);
      this.pid = pid;
    }
  }

  /**
   * Request 57 gives the bits. Bit 1 means the reference has a location (request 55) and a process
   * (request 56). readObjectInfo stores into the same table.
   */
  private ClassRefInfo getClassRefInfo(int ref) throws IDEError {
    Integer i = new Integer(ref);
    ClassRefInfo info = (ClassRefInfo) frameCache.classRefInfo.get(i);
    if (info == null) {
      sendRequestWithInt(57, ref);
      int bits = requestByte();
      int module = 0;
      int ip = 0;
      int pid = 0;
      if ((bits & 1) != 0) {
        sendRequestWithInt(55, ref);
        module = requestInt();
        ip = readIntReply();

        sendRequestWithInt(56, ref);
        pid = requestInt();
      }
      info = new ClassRefInfo(bits, module, ip, pid);
      frameCache.classRefInfo.put(i, info);
    }
    return info;
  }

  synchronized void requestRefresh() throws IDEError {
    if (!isProtocolAtLeast(1, 13)) return;
    sendRequest(108);
    waitForReply();
  }

  /**
   * Bit 1 means a module location, bit 2 a method.
   */
  synchronized boolean isRefWithModule(int ref) throws IDEError {
    return (getClassRefInfo(ref).bits & 1) != 0;
  }

  synchronized boolean isRefWithMethod(int ref) throws IDEError {
    return (getClassRefInfo(ref).bits & 2) != 0;
  }

  synchronized int getRefBits(int ref) throws IDEError {
    return getClassRefInfo(ref).bits;
  }

  synchronized DebugAddress getRefAddress(int ref) throws IDEError {
    return getClassRefInfo(ref).address;
  }

  /**
   * Devices report no process, so this gives 0 there.
   */
  synchronized int getRefPid(int ref) throws IDEError {
    if (_isDevice) return 0;
    return getClassRefInfo(ref).pid;
  }

  /*** DEBUGGER DUMPER *******************************************************************/
  int indentLevel;

  /**
   * Indents four spaces per level.
   */
  private void printIndented(Object x) {
    Util.printlnObject(Util.spaces(indentLevel * 4) + (x == null ? "null" : x.toString()));
  }

  private void printUnindented(Object x) {
    Util.printlnObject(x);
  }

  private void dumpIndentedBlank() {
    printIndented("");
  }

  private void dumpBlankLine() {
    printUnindented("");
  }

  /**
   * Builds the names of the set attribute bits, each followed by a space.
   */
  private String attributeString(int attributes) {
    String str = "";
    if ((attributes & 1) != 0) str += "NATIVE ";
    if ((attributes & 2) != 0) str += "STATIC ";
    if ((attributes & 4) != 0) str += "VIRTUAL ";
    if ((attributes & 4) != 0) str += "FIELD ";
    if ((attributes & 8) != 0) str += "METHOD ";
    if ((attributes & 0x10) != 0) str += "CONSTRUCTOR ";
    if ((attributes & 0x20) != 0) str += "FINAL ";
    if ((attributes & 0x40) != 0) str += "PUBLIC ";
    if ((attributes & 0x80) != 0) str += "PROTECTED ";
    if ((attributes & 0x100) != 0) str += "PRIVATE ";
    if ((attributes & 0x200) != 0) str += "LOCAL ";
    if ((attributes & 0x400) != 0) str += "INTERFACE ";
    if ((attributes & 0x800) != 0) str += "SYNCHRONIZED ";
    if ((attributes & 0x4000) != 0) str += "CLASSINIT ";
    return str;
  }

  protected void dumpField(DebugField f) {
    printIndented(f.getName());
    indentLevel += 1;
    printIndented("Offset: " + f.getOffset());
    printIndented("Attribute: " + attributeString(f.getAttributes()));
    indentLevel -= 1;
  }

  private void dumpLineNumber(LineNumber l) {
    printIndented("offset=" + Util.toHexWord(l.getOffset()) + " line=" + l.getLineNumber());
  }

  protected void dumpScope(AddressRange s) {
    printIndented("Scope: " + Util.toHexWord(s.getStart()) + ":" + Util.toHexWord(s.getEnd()));
  }

  protected void dumpLocal(DebugVariable l) {
    printIndented(l.getSlot() + ": " + l + " type=" + l.getType());
    indentLevel += 1;
    dumpScope(l.getScope());
    indentLevel -= 1;
  }

  /**
   * Prints the field part, the scope, then the line table and locals, each only when present.
   */
  protected void dumpMethod(DebugMethod m) {
    dumpField(m);
    dumpScope(m.getScope());

    Object[] lines = m.getLines();
    if (lines.length != 0) {
      printIndented("Lines:");
      indentLevel += 1;
      for (int i = 0; i < lines.length; i++) {
        dumpLineNumber((LineNumber) lines[i]);
      }
      indentLevel -= 1;
    }

    if (m.getLocalCount() != 0) {
      printIndented("Locals:");
      indentLevel += 1;
      for (int i = 0; i < m.getLocalCount(); i++) {
        dumpLocal(m.getLocal(i));
      }
      indentLevel -= 1;
    }
  }

  private void dumpClass(DebugClass cls) {
    printIndented("Class: " + cls.getClassName() + ":" + System.identityHashCode(cls));
    if (cls.getSuper() != null) printIndented("Super: " + cls.getSuper().getClassName());
    printIndented("File: " + cls.getFile());

    if (cls.getMethodCount() != 0) printIndented("Methods:");
    indentLevel += 1;
    for (int i = 0; i < cls.getMethodCount(); i++)
      dumpMethod(cls.getMethod(i));
    indentLevel -= 1;

    if (cls.getFieldCount() != 0) printIndented("Fields:");
    indentLevel += 1;
    for (int i = 0; i < cls.getFieldCount(); i++)
      dumpField(cls.getField(i));
    indentLevel -= 1;

    if (cls.getStaticCount() != 0) printIndented("Statics:");
    indentLevel += 1;
    for (int i = 0; i < cls.getStaticCount(); i++)
      dumpField(cls.getStatic(i));
    indentLevel -= 1;
  }

  protected void dumpType(Type type) {
    if (type instanceof DebugClass) dumpClass((DebugClass) type);
  }

  protected void dumpModule(net.rim.dwarf.Module m) {
    printIndented("Module: " + m);
    indentLevel += 1;
    for (int i = 0; i < m.getTypeCount(); i++)
      dumpType(m.getType(i));
    indentLevel -= 1;
  }

  /**
   * Prints only loaded modules, between dashed lines; any error prints its stack trace.
   */
  private void dumpModules() throws IDEError {
    try {
      printUnindented("-----");
      int[] modules = getModules();
      for (int i = 0; i < modules.length; ++i) {
        net.rim.dwarf.Module dm = getLoadedModule(modules[i]);
        if (dm != null) dumpModule(dm);
      }
      printUnindented("-----");
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }

  /**
   * Runs on its own thread; getModules is synchronized, so the dump waits while another thread
   * holds the debugger's lock.
   */
  void startDumper() {
    DumpThread d = new DumpThread(this);
    d.start(); // invoke run in a new thread
  }

  private static class DumpThread extends Thread {
    private final DebugAPI owner;

    private DumpThread(DebugAPI owner) {
      this.owner = owner;
    }

    public void run() {
      try {
        owner.dumpModules();
      } catch (Throwable t) {
        owner.printUnindented("Dumper error:" + t.toString());
        t.printStackTrace();
      }
    }
  }

  private void checkProfile() throws IDEError {
    if (frameCache.profileData != null) return;
  }

  // Names the Debugger and the IDE call, pointed at the members above.

  FileSource loadFileSource(File f) throws IDEError {
    return sourceForFile(f);
  }

  /** A new session: the caches of the last one go. */
  void beginSession() {
    // A new session starts with an empty frame cache and no cached disassembly.
    swapFrameCache();
    disassemblyCache.clear();
  }

  void refreshModules() throws IDEError {
    reloadModules();
  }

  /** Go (VM request 2). */
  void run(DebugNotifier notifier) throws IDEError {
    runStep(notifier);
  }

  /** Continue (VM request 6), with the run-to breaks of this run. */
  void resume(DebugNotifier notifier) throws IDEError {
    runToBreakpoints(notifier);
  }

  void stepIntoInstruction(DebugNotifier notifier) throws IDEError {
    stepInto(notifier);
  }

  void stepOverInstruction(DebugNotifier notifier) throws IDEError {
    stepOver(notifier);
  }

  void stepOutInstruction(DebugNotifier notifier) throws IDEError {
    stepOut(notifier);
  }

  public int getStatus() {
    return getEventCode();
  }

  boolean isCaught() {
    return isExceptionBreak();
  }

  String getStatusName() {
    return currentObjectTypeName();
  }

  /**
   * Paused means connected and not running.
   */
  public boolean isPaused() {
    return hasReaderThread() && !isRunning();
  }

  /** A stop has been asked for (an interrupt hook waits) and not yet seen. */
  boolean isStopPending() {
    return interruptHooks.size() != 0;
  }

  /**
   * Throws ErrorNotRunning when no connection has been made.
   */
  void checkSession() throws IDEError {
    if (!hasReaderThread()) ide.throwError("ErrorNotRunning");
  }

  public int getFrame() {
    return getCurrentFrame();
  }

  void refresh() throws IDEError {
    refreshFrames();
  }

  void setNextAddress(DebugAddress where) throws IDEError {
    switchMethod(where);
  }

  void addRunToBreak(DebugAddress where) throws IDEError {
    queueCodeBreak(where);
  }

  boolean hasBreakAt(DebugAddress where) {
    return hasCodeBreak(where);
  }

  SourceBreak getBreakAt(DebugAddress where) {
    return breakAt(where);
  }

  Vector getBreaksAt(DebugAddress where) {
    return breaksAt(where);
  }

  SourceBreak getSourceBreak(SourceLine line) {
    return findSourceBreak(line);
  }

  /** The source file of the method shown at the stop; null when it can't be found. */
  FileSource getCurrentSource() {
    DebugClass cls = displayClass();
    try {
      return cls == null ? null : sourceOf(cls);
    } catch (IDEError e) {
      return null;
    }
  }

  /** Shows the source line of an address in the editor; false if there is none. */
  boolean showAddress(DebugAddress where) throws IDEError {
    if (!moveToAddress(where)) return false;
    FileSource source = getCurrentSource();
    if (source == null) return false;
    // The editor takes a 0-based line, while debug lines start at 1.
    ide.getWindowManager().openFile(new File(source.getPath()), getDisplayLine() - 1);
    return true;
  }

  String getSessionName() throws IDEError {
    return getDebuggerDirectory();
  }

  /** After a stop that only served the queued interrupt hooks, the program runs on. */
  boolean shouldAutoResume() throws IDEError {
    return runInterruptHooks();
  }

  /** The two locks and four places of an interlaced synchronization (deadlock) stop. */
  static class SyncInfo {
    int lockA;
    int lockB;
    DebugAddress thisThreadAtA;
    DebugAddress thisThreadAtB;
    DebugAddress otherThreadAtA;
    DebugAddress otherThreadAtB;
  }

  /** Reply of 81: the two locks, four ips, then the four modules, address n = (module n, ip n). */
  synchronized SyncInfo getSyncInfo() throws IDEError {
    sendRequest(81);
    SyncInfo info = new SyncInfo();
    info.lockA = requestInt();
    info.lockB = readIntReply();
    int[] ips = new int[4];
    for (int i = 0; i < 4; i++)
      ips[i] = readIntReply();
    int[] modules = new int[4];
    for (int i = 0; i < 4; i++)
      modules[i] = readIntReply();
    info.thisThreadAtA = new DebugAddress(modules[0], ips[0]);
    info.thisThreadAtB = new DebugAddress(modules[1], ips[1]);
    info.otherThreadAtA = new DebugAddress(modules[2], ips[2]);
    info.otherThreadAtB = new DebugAddress(modules[3], ips[3]);
    return info;
  }

  /** Protocol 1.18 has no thread suspension: all threads stop when the VM is interrupted. */
  void suspendAll() throws IDEError {
    interruptWithNoop();
  }

  void setThreadsSuspended(boolean on) throws IDEError {
    // Only suspension is supported: false does nothing.
    if (on) suspendAll();
  }

  // Names the expression evaluator and the watch breaks call.

  PrimitiveType getPrimitiveType(int code) {
    return primitiveType(code);
  }

  public Type getObjectType(int ref) throws IDEError {
    return getTypeForObject(ref);
  }

  Type getType(int ref) throws IDEError {
    return getTypeForObject(ref);
  }

  /** An object is valid while the VM can tell its type. */
  boolean isValidObject(int ref) throws IDEError {
    // Zero is never valid, and an object whose type reads as void is taken as gone.
    return ref != 0 && getTypeForObject(ref) != primitiveType(10);
  }

  boolean isValid(int ref) throws IDEError {
    return isValidObject(ref);
  }

  DebugValue getLocalValue(DebugVariable l) throws IDEError {
    return localValue(l);
  }

  DebugValue getFieldValue(int ref, DebugField f) throws IDEError {
    return readField(ref, f);
  }

  DebugValue getStaticValue(DebugField f) throws IDEError {
    return fieldValue(f);
  }

  DebugValue readElement(int array, int index) throws IDEError {
    return getArrayElement(array, index);
  }

  DebugClass findClass(DebugClass cls) {
    return canonicalClass(cls);
  }

  DebugClass getClassType(DebugClass cls) {
    return canonicalClass(cls);
  }

  Type resolveType(Type type) {
    return canonicalType(type);
  }

  DebugClass lookupClass(String name) {
    return classNamed(name);
  }

  int newString(String str) throws IDEError {
    return getStringHandle(str);
  }

  DebugAddress getCurrentLocation() {
    return getCurrentAddress();
  }

  Vector getLocals(DebugMethod m, int ip) {
    return localsCovering(m, ip);
  }

  String getStringValue(DebugClass type, int ref) {
    return stringFieldValue(type, ref);
  }

  // Names the source files, the IDE and the window manager call.

  SourceBreak findBreakpoint(SourceLine line) {
    return findSourceBreak(line);
  }

  /** A breakpoint moves to the next line with code; the user is told after the modules load. */
  void markBreakpointPending() {
    setBreakMovedFlag();
  }

  /** A breakpoint found no line with code; the user is told after the modules load. */
  void reportBreakpointFailure() {
    setBreakOnExceptionFlag();
  }

  void setBreakpointAt(DebugAddress where) throws IDEError {
    addAddressBreak(where);
  }

  /** The breakpoint takes the state (enabled, hit count, condition) of the one it replaces. */
  void linkBreakpoints(SourceBreak brk, SourceBreak from) throws IDEError {
    copyBreakFrom(brk, from);
  }

  SourceBreak restoreBreakpoint(SourceLine line) {
    return addBreakpoint(line);
  }

  /** The break settings are sent again with the next run or continue. */
  void updateBreakSettings() {
    // Marks every run setting for sending again with the next run or continue.
    settingsDirty = true;
  }

  void reloadSymbols() throws IDEError {
    reloadModules();
  }

  /**
   * A read error counts as no caller frame.
   */
  boolean canMoveUp() {
    try {
      return getCurrentFrame() + 1 < getFrameCount();
    } catch (IDEError e) {
      return false;
    }
  }

  boolean canMoveDown() {
    return getCurrentFrame() > 0;
  }

  /** The memory statistics are read again on the next request. */
  void updateMemoryStats() {
    clearStackCache();
  }

  FileSource getSourceFor(DebugAddress where) throws IDEError {
    DebugMethod method = methodAt(where);
    // No method at the address gives null.
    return method == null ? null : sourceOf(canonicalClass(method.getOwner()));
  }

  /** One line per module of the profile: ticks, count, name (the -dump_profile output). */
  void printProfile(PrintStream out) throws IDEError {
    ProfileData data = getVMProfileData();
    if (data == null) return;
    // One line per child of the profile data.
    java.util.Enumeration e = data.getChildrenKeys();
    while (e.hasMoreElements()) {
      ProfileItem item = data.get(e.nextElement());
      out.println(item.getTicks() + "\t" + item.getCount() + "\t" + item.getName());
    }
  }

  /** Whether the VM reports recursive object sizes (request 103, protocol 1.10 on). */
  boolean supportsRecursiveSizes() {
    return isProtocolAtLeast(1, 10);
  }

  // Names the profile and remote control windows call.

  /** The source line of an address; null when there is none (the windows draw no source text). */
  SourceLine getSourceLine(DebugAddress where) {
    try {
      return sourceLineAt(where);
    } catch (IDEError e) {
      return null;
    }
  }

  /** A source extracted from a source jar lives in the IDE's temp folder. */
  public boolean isSourceFromJar(File f) {
    // Compares canonical paths, so different spellings of the temp folder path still match.
    return Util.canonicalFile(f).getPath().startsWith(ide.getTempPath());
  }

  /** Runs the hook while the program is interrupted (now, if it is stopped). */
  void interruptAndRunHook(final OnBreakpointHook hook) {
    // While stopped, the hook runs now and its errors are reported; while running, it is queued
    // and runs at the next interrupt.
    if (!hasReaderThread()) return; // no connection: nothing to interrupt or to ask
    if (!isRunning()) {
      try {
        hook.onBreakpoint();
      } catch (IDEError e) {
        ide.reportError(e);
      }
      return;
    }
    addInterruptHook(new ExecutionInterruptHook() {
      public void onInterrupt() throws IDEError {
        hook.onBreakpoint();
      }
    });
  }

  /** Runs the hook when the program is not running: now if stopped, else at an interrupt. */
  void executeOnIdle(OnBreakpointHook hook) {
    interruptAndRunHook(hook);
  }

  /** The lock the interrupt hooks are queued under. */
  Object getInterruptAndRunHookSyncObject() {
    return interruptHooks;
  }
}
