package net.rim.ide.core;
import java.io.IOException;
import java.io.InputStream;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;

/**
 * Each nested class below registers with ObjectCounter when built and removes itself in finalize,
 * so the live count of each kind shows how many instances the collector has not yet reclaimed.
 */
public class BaseDebugAPI implements VMConst {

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

    /**
     * A line of 0 means unknown: it is used both when the address has no debug method and when
     * getLine returns -1.
     */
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
      setDaemon(true);
    }

    public void run() {
      // The monitor is held from notify() until wait() releases it. A starter woken by this notify
      // can therefore send its next notify only once this thread is already waiting, so that
      // notify cannot be lost.
      synchronized (this) {
        try {
          ObjectCounter.add(runningMarker);
          notify();
          try {
            while (true) {
              wait();
              if (_notifier == null) {
                return;
              }
              synchronized (BaseDebugAPI.this) {
                // Inside the switch, a plain break means the event is unwanted. "break
                // reportEvent" goes on to the ignore-all-events check. "break stopProgram" stops
                // the program without that check. "continue" reads the next reply.
                readReplies:
                while (true) {
                  _status = byteReply();
                  stopProgram: {
                    reportEvent: {
                      switch (_status) {
                      case 131: {
                        if (host.getIgnoreAllExceptions()) {
                          break;
                        }
                        _exceptionCatchAddress = null;
                        // A target passing versionCheck(1, 20) also reports where the exception is
                        // caught. Older targets leave _exceptionCatchAddress null.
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
                        // An uncaught exception always stops. A caught one stops only if
                        // any-exception breaking is on, or if its class is selected by name.
                        if (!_exceptionCaught || host.getBreakOnAnyException()) {
                          break reportEvent;
                        }
                        clearObjectTypeCache();
                        net.rim.debug.info.types.ObjectType t = getObjectType(_object);
                        if (t instanceof net.rim.debug.info.types.DebugClass
                            && host.getBreakOnException(((net.rim.debug.info.types.DebugClass) t).getClassName())) {
                          break reportEvent;
                        }
                        break;
                      }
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
                      case 137:
                        break stopProgram;
                      case 141:
                        // print the debug messages until an empty one arrives
                        while (true) {
                          cmd(64);
                          String str = stringReply();
                          if (str.length() == 0) {
                            cmd(6);
                            noReply();
                            // A plain continue would repeat this inner loop, so the label is
                            // needed to return to reading replies.
                            continue readReplies;
                          }
                          host.printDebugMessage(str);
                        }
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
                      case 157:
                      case 158:
                        cmd(125);
                        _object = intReply();
                        _fieldNum = getInt();
                        break reportEvent;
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
                    if (host.getIgnoreAllDebugEvents()) {
                      cmd(6);
                      noReply();
                      continue;
                    }
                  }
                  _frame = 0;
                  loadCache();
                  // If the host declines to continue, the temporary breakpoints are cleared from
                  // the target. The list stays in _lastTempBreak.
                  if (!host.continueFromBreak(_status)) {
                    // remove the temporary breakpoints
                    _lastTempBreak = _tempBreak;
                    if (_tempBreak != null) {
                      for (int i = 0; i < _tempBreak.size(); i++) {
                        DebugAddress addr = (DebugAddress) _tempBreak.elementAt(i);
                        cmd(34, addr.getModule(), addr.getIP());
                        noReply();
                      }
                      _tempBreak = null;
                    }
                    // Leaves readReplies, not a switch, so the stopped-program handling below
                    // runs.
                    break;
                  }
                  cmd(6);
                  noReply();
                }
              }
              // _notifier is cleared before programStopped is called, so the next wakeup sees null
              // unless a new run has set it again.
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
            host.logError(e);
            return;
          }
        } finally {
          ObjectCounter.remove(runningMarker);
        }
        return;
      }
    }
  }

  public static class BreakpointInfo {
    public int flags2;
    public int flags;
    public DebugAddress addr1;
    public DebugAddress addr2;
    public DebugAddress addr3;
    public DebugAddress addr4;    
  }

  /**
   * index counts only ConstantField entries, skipping other fields. Returns null when there are
   * fewer constants than index + 1.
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
   * Called for statuses 151 to 156 from the notification loop. An IDEError here is swallowed, so
   * the loop still lets the target go on afterwards.
   */
  protected void doReflection() {   
    try {
      cmd(105);

      int module = intReply();
      int clsIndex = getInt();
      int index = getInt();
      // The fourth value must still be read to consume the whole reply.
      getInt(); // never used currentClassType
     
      // find the class first. if for this module the emitter didn't dump
      // out the class type, oops.
      net.rim.debug.info.types.DebugClass ct = getClassType(module, clsIndex);
      // Without class info, each status still gets a placeholder reply. For 156 this is the same
      // 14 that is sent for string constants.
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

        // The high bit selects matching by getIndex over non-constant fields. Otherwise, instance
        // fields are matched by fieldOffset. For example, 0x80000003 looks up field index 3.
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
          // The long is sent low word first. For example, 0x100000002 is sent as 2, then 1.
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

  /**
   * debugModules runs parallel to modules. Duplicate classes are settled across all loaded modules
   * before any module is resolved.
   */
  void loadAllModulesWithProgress() throws IDEError {
    int[] modules = getModules();
    net.rim.debug.info.types.DebugModule[] debugModules = new net.rim.debug.info.types.DebugModule[modules.length];

    for (int i = 0; i < modules.length; i++) {
      int module = modules[i];
      debugModules[i] = loadDebugModule(module);

      // if we couldnt get a debug module for this one, save the name
      // of it in _unknownModules.
      if (debugModules[i] == null) {
        // Keyed by module number, so later lookups can still name a module that has no debug info.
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
  
  /**
   * Prints each cachedLookups entry with its time in hex.
   */
  void printAllModuleTimes() {
    Enumeration e = cachedLookups.keys();

    while (e.hasMoreElements()) {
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

    // Only critical modules added since the last call are reported, and pendingCount then moves
    // past them. A module with no cached time prints 0.
    if (criticalModules.size() > pendingCount) {
      for (int i = pendingCount; i < criticalModules.size(); i++) {
        String name = criticalModules.elementAt(i).toString();
        Integer time = (Integer)cachedLookups.get(name);

        if (time == null) {
          time = new Integer(0);
        }

        host.printDebugMessage(Util.subst(Resources.get("ErrorDebugInfoMissing"), name, Integer.toHexString(time.intValue()))+"\n");
      }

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
   * Uses the highest line number seen in any method of a source file as that file's line count.
   * Each entry is "maxLine,fileName" in Hashtable order, and the last entry is "total,total". For
   * example, A.java at 120 and B.java at 30 give "120,A.java", "30,B.java" and "150,total". Files
   * whose highest line is 0 are left out. On an error, the trace is printed and whatever was
   * gathered is returned.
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
    // Locking the notifier before stepping means its programStopped notify cannot come before
    // wait() is entered. An interrupt ends the wait early.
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
    // setWhere acts on the top frame, so the frame is reset first. Stepping through a
    // method-entering opcode first keeps the new IP in the current method.
    mustBePaused();
    setFrame(0);

    // if the current opcode enters a method, step over it first.
    if (currOpcodeIsEnter()) {
      stepOneInstruction();      
    }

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
    // The new IP must lie in the method already executing.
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
    // Called first so the frame cache is ready. A cached 0 means not yet fetched, so a real value
    // of 0 is asked for again each time.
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
    // Here _cache.lastLine holds the thread reply, with -1 meaning not yet read.
    if (_cache.lastLine == -1) {
      cmd(10);
      _cache.lastLine = intReply();
    }
    return _cache.lastLine;
  }

  // Reads everything into a structure.
  public synchronized BreakpointInfo getInterlacedSyncInfo() 
    throws IDEError {
    // The reply gives two flag words, then four IPs, then the four matching modules.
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
    return _frame > 0;
  }

  public synchronized boolean canUp() {
    try {
      // Errors count as no frame above.
      return (_frame + 1) < getNumFrames();
    } catch (IDEError e) {
      return false;
    }
  }
}
