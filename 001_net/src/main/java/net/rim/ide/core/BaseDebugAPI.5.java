package net.rim.ide.core;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.rim.debug.info.model.DebugClass;
import net.rim.debug.info.model.DebugField;
import net.rim.debug.info.model.DebugLocal;
import net.rim.debug.info.model.DebugMethod;
import net.rim.debug.info.model.DebugModule;
import net.rim.debug.info.model.ObjectType;
import net.rim.debug.info.model.SourceLine;

/**
 * Debugger session over a Transport: numbered commands go out through _out, replies come back
 * through _in, and results are cached in _cache until fini() swaps in a new ProfileCache.
 */
public class BaseDebugAPI implements VMConst
{

  protected TransportWriter _out;
  protected InputReader     _in;
  protected Transport       _transport;
  protected DebugNotifier   _notifier;    // an external client object
  /**
   * A count, not a flag: setNotifier and the StepThread constructor add to it, and StepThread.run
   * takes its step back off. Any non-zero value makes getStatus() report 132.
   */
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
      // Big-endian, high half first: 0x12345678 goes out as 0x12, 0x34, 0x56, 0x78. Arguments are
      // shifted but not masked, so only their low eight bits carry the byte.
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
   * Until a stop replaces the starting status 136, isPaused() reports false even with nothing
   * running.
   */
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
        // A line of 0 means "unknown" to callers; StepThread keeps stepping whenever it sees it.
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

      // Orders entries by ascending position.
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
        // Dump failures are reported and printed rather than ending the program.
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
   * Returns -1 for a negative frame, 1 past the last frame, 0 on success. Both _where and _display
   * move to the new frame.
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
    // An empty hunk returns 0 without reading the reply or caching anything.
    if (hunk.length == 0) return 0;
    // The module goes in the high 32 bits and the ip in the low: module 3, ip 0x10 gives the key
    // 0x0000000300000010.
    Long key = new Long(((long)module << 32) + ip);

    // code bytes arrive as (byte, index) pairs, ended by a zero byte
    for (;;) {
      byte op = (byte)getByte();
      if (op == 0) break;
      int index = getInt();
      // Pairs with an index outside the hunk are read and dropped, so the reply is still consumed
      // to its end.
      if (index >= 0 && index < hunk.length) {
        hunk[index] = op;
      }
    }

    // Only the first byte becomes the opcode, taken unsigned so 0xFF caches as 255, not -1.
    Integer opcd = new Integer(hunk[0] & 0xFF);
    _cache.opcodes.put(key, opcd);

    return opcd;
  }

  int getOpcode(int module, int ip) throws IDEError {
    Long key = new Long(((long)module << 32) + ip);
    Integer opcode = (Integer)_cache.opcodes.get(key);
    
    if (opcode == null) {
      cmd(37, module, ip, 1);
      opcode = readOpcode(module, ip, byteArrayReply());
    }
    
    return opcode.intValue();
  }

  public boolean setDisplayLocation(DebugAddress where) {

    DebugMethod method = getDebugMethod(where);

    if (method == null) {
      return false; 
    }
    else {
      // Only the display moves; _where and the current frame stay put.
      _display = new FrameInfo(getThread(), where);

      return true;
    }

  }

  protected Thread getNotifyThread() {
    return _notifyThread;
  }

  protected void setNotifier(DebugNotifier notifier) {
    // Lock order is _longRunTimerSync, then _notifyThread. Every call, even with null, bumps
    // _running and wakes the event thread.
    synchronized (_longRunTimerSync) {
      _notifier = notifier;
      synchronized (_notifyThread) {
        _running++;
        _notifyThread.notify();
      }
      if (_notifier != null) {
        restartLongRunTimer();
      }
    }
  }

  public boolean isPaused() {
    return _running == 0 && _status != 136;
  }

  public boolean isRunning() {
    return _running != 0;
  }

  boolean initialized() {
    return _notifyThread != null;
  }

  static char nibble(int i) {
    // i must be 0..15.
    return "0123456789ABCDEF".charAt(i);
  }

  protected void printArray(String note, byte[] array) {
  }

  protected void login() throws IDEError {
    // Starts at 10; both login types may replace it from the target before the prompt.
    for (int attempts = 10; ;) {
      cmd(83);
            
      int failureCount = intReply();      
      int loginType = getInt();

      switch (loginType) {
        case 3:
          attempts = getInt();
          // A zero here means no password is needed.
          if (getInt() == 0) {
            return;
          } else {
            // fall through to password entry
          }
          break;

        case 2:
          // 0 means logged in. 2 fetches the attempt limit with command 142. Any other value keeps
          // the previous limit.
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
          Util.throwError("ErrorLoginNotAllowed");
      }

      // The remaining-tries figure is the limit minus the failures the target reported: limit 10
      // with 3 failures offers 7.
      byte[] password = host.promptForPassword(attempts,
                                               attempts - failureCount);
      printArray("password", password);

      cmd(82, password);

      int i = intReply();
      // A zero reply starts the exchange again, so the failure count is read fresh. Any non-zero
      // reply ends login.
      if (i != 0) {
        break;
      }
    }
  }

  public int getHWID() {
    // Stays 0 unless the target is 1.29 or newer.
    return this.debugIndex;
  }

  /* Return true if the debugger version is both the same as or greater
   * than the version passed in.  
   */
  public boolean versionCheck(int major, int minor) {
    // With target 1.36, (1,29) and (1,36) pass, (1,47) fails, and (0,99) passes on the major
    // number alone.
    if (_versionMajor == major) {
      return (_versionMinor >= minor);
    }
    else return (_versionMajor > major);
  }

  public void init() throws IDEError {

    try {
      _transport.init(host);
      _out = new TransportWriter(_transport);
      _in = new InputReader(_transport);

      _notifyThread = new EventThread();
      // Starting the thread while holding its monitor means a notify it sends under that monitor
      // cannot land before this wait begins.
      synchronized (_notifyThread) {
        _notifyThread.start();
        _notifyThread.wait();
      }
    } catch (Throwable e) {
      // A setup failure is only reported; login still runs next.
      host.comError(e);
    }

    login();

    cmd(1);
    
    _versionMajor = intReply();
    _versionMinor = getInt();

    switch (getInt()) {
    // 2 falls through, so a secure device is also a device. 3 marks a release simulator only.
    case 2:
      _isSecureDevice = true;
    case 1:
      _isDevice = true;
      break;
    case 3:
      _isReleaseSimulator = true;
    default:
    }
  
    // The device flags are already set when this throws.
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

    // Teardown order: streams, debug modules, transport, then the timer on the Swing event thread,
    // then a final wake of the event thread before its reference is dropped.
    for (int i = 0; i < _streams.size(); i++) {
      try {
        ((InputStream)_streams.elementAt(i)).close();
      } catch (IOException ioe) {
        // shouldn't happen, probably
      }
    }
    for (int i = 0; i < _openDebugModules.size(); i++) {
      ((DebugModule)_openDebugModules.elementAt(i)).close();
    }
    try {
      if (_transport != null) _transport.fini();
    } catch (Throwable _e) {
      // not much we can do in fini.
    }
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
    if (_notifyThread != null) {
      // Passing null wakes the event thread without restarting the long-run timer.
      setNotifier(null);
    }

        
    _transport = null;
    // A fresh cache, so the next session cannot see opcodes, sizes or locals from this one.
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

  protected synchronized void runCmd(DebugNotifier notifier, int req) throws IDEError {

    // One-shot: this run request is swallowed and reported as an immediate stop.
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
        // 9 is sent when profiling is off.
        wantProfileType = 9; 
      }
      
      if (_firstRun || wantProfileType != _profileType) {
        boolean profileSettingSuccessful = setProfileType(wantProfileType);
        // On failure _profileType keeps its old value, so the change is retried on the next run.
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

    // All settings reach the target before the run command resumes it.
    cmd(req);
    noReply();

    // The notifier is installed only after the target has accepted the run.
    setNotifier(notifier);

    _firstRun = false;
  }

  public void go(DebugNotifier notifier) throws IDEError {
    _runGeneration++;
    runCmd(notifier, 2);
  }

  public boolean enableBork() {
    return isPaused() && versionCheck(1, 47);
  }

  public void bork() throws IDEError {
    if (!versionCheck(1, 47)) {
      return;
    }
    cmd(166);

    noReply();
  }

  public Object getEntireArray(int ref) throws IDEError {
    // Targets older than 1.50 always give null.
    if (!versionCheck(1, 50)) {
      return null;
    }
    
    cmd(169, ref);
    
    int eType = byteReply();
    Object retval;
    
    // Codes are grouped by the element width each reader takes; an unknown code yields null.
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
           
    plantTempBreaks();

    _runGeneration++;
    runCmd(notifier, 6);
  }

  int recursiveObjectSize(int ref) throws IDEError {
    if (!versionCheck(1, 10))
      return 0;

    Integer key = new Integer(ref);
    Integer size = (Integer)_cache.sizes.get(key);

    if ((size == null)) {
      // Sent only before the first size query in a session; fini resets the cache, so a new
      // session sends it again.
      if (_cache.sizes.size() == 0 && versionCheck(1, 18)) {
        cmd(112);
        noReply();
      }

      cmd(103, ref);
      int ret = intReply();

      size = new Integer(ret);
      // Every answer is cached, 0 included, so each ref is queried once.
      _cache.sizes.put(key, size);
    }

    return size == null ? 0 : size.intValue();
  }

  protected void getObjNumberMask() throws IDEError {
    // Zero means "not fetched yet"; a mask of 0 from the target would be fetched again on every
    // call.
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

    // Only the masked bits count: with mask 0xFFFF, 0x00012345 and 0x00022345 are the same object.
    return (refa & _objNumberMask) == (refb & _objNumberMask);
  }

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

    /**
     * setFrame(0) captures the starting method and line to compare against. The _running increment
     * keeps isRunning() true for the whole step.
     */
    StepThread(DebugNotifier notifier, int mode) throws IDEError {
      ObjectCounter.add(this);
      setDaemon(true);
      setFrame(0);
      this.mode = mode;
      this.notifier = notifier;
      method = _where.getMethod();
      line = _where.getLine4();
      _running++;
    }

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
          // Passes the long-run notice to the caller at most once per step.
          if (ranLong) return;

          notifier.programRanForAWhile();
          ranLong = true;
          return;
        }
      }
    }

    public void run() {
      try      { ObjectCounter.add(token);
      long startTime=System.currentTimeMillis();
      StepNotifier stepThreadNotifier = new StepNotifier();
      for (;;) {

        // After one second of repeated steps, the caller is told the step is taking a while.
        if(System.currentTimeMillis() - startTime > 1000) {
          stepThreadNotifier.programRanForAWhile();
        }

        try {
          // The lock is held before the step is issued, so programStopped cannot notify before the
          // wait starts.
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
          host.error(x);
          break;
        }

        DebugMethod newMethod = getWhereMethod();
        int newLine = getWhereLine();

        // Positions without a method or line marker never end a step.
        if (newMethod == null || newLine == 0) {
          continue;
        }

        switch (_status) {
          case 133:
            // Stops once off the starting line, or at the first stop when stepping into.
            if (!(method == newMethod
                  && line == newLine)
                || mode == MODE_INTO) {
                  // stop
                  break;
                }
            continue;
          case 134:
            // Keeps going while on the starting line. Before 1.9 it also goes past an enter
            // opcode.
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

      // Reached after a step error too, so the caller is always told the step ended.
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
      // A type lookup failure still yields a name.
      name = "Unknown Type";
    }
    return name;
  }

  public int getObject() {
    return _object;
  }

  /**
   * Walks the class and then its superclasses, returning the first field whose offset equals
   * _fieldNum.
   */
  DebugField getFieldWatched() throws IDEError {
    ObjectType t = getObjectType(_object);

    if (!(t instanceof DebugClass)) {
      return null;
    }

    DebugClass ct = (DebugClass)t;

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
    // While anything is running, this reports 132 whatever _status holds.
    return _running != 0 ? 132
        : _status;
  }

  public int getThread() {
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
    // With no display frame this is -1, while getWhereLine gives 0.
    return _display == null ? -1 : _display.getLine4();
  }

  int readNumLocals(int numLocals) {
    // Slots start null and are filled one at a time by getLocal.
    _cache.locals[_frame] = new Integer[numLocals];

    return numLocals;
  }

  public synchronized int getNumLocals() throws IDEError {
    Integer locals[] = _cache.locals[_frame];
    if (locals == null) {
      cmd(17, _frame);
      return readNumLocals(intReply());
    } else {
      return locals.length;
    }
  }

  public synchronized int getLocal(int i) throws IDEError {
    // An index past the local count returns 0 without asking the target.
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
    // Slot i is the low word, taken unsigned, and slot i+1 the high word: 0x89ABCDEF and 0x1 give
    // 0x0000000189ABCDEF.
    return (long)getLocal(i) & 0xFFFFFFFFL | (long)getLocal(i + 1) << 32;
  }

  public synchronized void setLocal(DebugLocal local,
                                    DebugValue value) throws IDEError {
    setLocal(local.getIndex(), value);
  }

}
