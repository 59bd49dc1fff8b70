package net.rim.ide.core;

import java.util.Hashtable;
import java.util.Vector;
import net.rim.tools.compiler.debug.DebugArrayType;
import net.rim.tools.compiler.debug.DebugMethod;
import net.rim.tools.compiler.debug.DebugType;

public class BaseDebugAPI
  implements VMConst {
  protected boolean _isDevice;
  protected String _namedProcess;
  protected String _unnamedProcess;
  protected Hashtable _processNames = new Hashtable();
  protected boolean _bulkObjectLoadStarted;
  private ProfileData profileData;
  // Before we go on the network, we see if the information is already
  // in our cache.
  protected CachedInfo _cache;

  static class CodeReferenceCache {
    // Everything is indexed by the code reference
    Hashtable nextCodeReference = new Hashtable();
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

  static class ObjectInfo {
    public DebugType objectType;
    public int objectSize = noValue();
    public DebugType stringType;
    int refInfo;
    int refInfoEx;
    int module = noValue();
    int ip;
    int pid;

    /**
     * Integer.MAX_VALUE marks a field not yet loaded. A real value equal to it would be fetched
     * again each time.
     */
    public static int noValue() {
      return Integer.MAX_VALUE;
    }

    public ObjectInfo() {
      refInfo = noValue();
      refInfoEx = noValue();
    }
  }

  protected byte[] byteArray(int size,
                             boolean maxMeansOverflow,
                             boolean maxEscaped) throws IDEError {
    byte[] ba = new byte[size];
    for (int i = 0; i < size; ++i) {
      int value = getByte();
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

  protected byte[] getByteArray() throws IDEError {
    return getByteArray(false);
  }

  protected byte[] getByteArray(boolean maxMeansOverflow) throws IDEError {
    int size = getInt();
    return byteArray(size, maxMeansOverflow);
  }

  /**
   * Ids 0 and 1 use the named template with the root label; every other id uses the unnamed
   * template.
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

  public synchronized byte[] getNativeProfileInfo() throws IDEError {
    // Older VMs get an empty array rather than null.
    if (!versionCheck(1, 41)) {
      return new byte[0];
    }
    cmd(159);
    return byteArrayReply(true);
  }

  ///////// Process information /////////
  protected void getProcessInfo() throws IDEError {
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
          // The name is requested by list index, not by process id.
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
    // Returns a copy so callers cannot alter the cached list.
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
      return _cache.processTotalCPU[_cache.processTotalCPU.length - 1];
    }
  }

  public synchronized long getRecentCPU() throws IDEError {
    if (!getProcessCPU()) {
      return 0;
    }
    else {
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
    // On old VMs, 0 is returned without caching anything, so each call checks the version again.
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
   * All per-thread arrays are parallel to _cache.threads by index. Each thread's commands are
   * issued in a fixed order, and each reply is read before the next command.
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
        // The status info is read from the same reply as the state byte, so it must come straight
        // after byteReply().
        int statusInfo = getInt();
        _cache.threadStateInfo[i] = statusInfo;
        // -1 marks "waits on nobody known", which ends the owner chain below. An owner thread that
        // is not in the list also leaves -1.
        threadDependsOn[i] = -1;
        // A nonzero status info is treated as an object whose owner is looked up. Zero means there
        // is nothing to chase.
        if (statusInfo != 0) {
          int ownerThread = getObjectOwner(statusInfo);
          if (ownerThread != 0) {
            // Find which thread has that owner
            for (int j = 0; j < threads.length; ++j) {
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
    // Returns a copy; the cached list is not exposed.
    int[] rc = new int[_cache.threads.length];
    System.arraycopy(_cache.threads, 0, rc, 0, rc.length);
    return rc;
  }

  /** Get the locks for thread 0 */
  synchronized int[] getLocks() throws IDEError {
    return getLocks(0);
  }

  /** Get the list of locks a particular thread holds. */
  synchronized int[] getLocks(int thread) throws IDEError {
    // Lock lists are cached per thread. The walk starts from object 0 and stops when nextLock
    // returns 0. The cached array itself is returned, so callers share it.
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
    // The ip is read even when module is 0, to consume the reply. returnMethod then stays null and
    // is asked for again on the next call.
    int ip = getInt();
    if (module != 0) {
      _cache.returnMethod = getDebugMethod(new DebugAddress(module, ip));
    }
  }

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
    return versionCheck(1, 30);
  }

  /**
   * Builds the cache key. refsFrom goes in the high 32 bits with zero low bits, and it overrides
   * refsTo, refLayer and recursive. For refsTo, the low bits are 1 (not recursive) or 2
   * (recursive), and refLayer sits from bit 2 up. For example, refsTo=5, recursive, refLayer=3
   * gives 0x50000000E. Both zero gives key 0.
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
      // The flag is set only when a load command is actually sent. A cache hit leaves it as it
      // was.
      _bulkObjectLoadStarted = true;
      int total = intReply();
      // The array is cached unfilled, with one slot more than the reported total.
      // bulkObjectLoadBatch writes refs into it at the index the caller passes.
      objects = new int[total + 1];
      _cache.bulkLoadedObjects.put(key, objects);
    }
    return objects;
  }

  /**
   * Ends the load on the VM and drops the cached array, so the next bulkObjectLoad sends the
   * command again.
   */
  synchronized void bulkObjectLoadCancelled(int refsTo,
                                            int refsFrom,
                                            int refLayer,
                                            boolean recursive) throws
      IDEError {
    bulkObjectLoadDone();
    _cache.bulkLoadedObjects.remove(bulkObjectLoadKey(refsTo,
        refsFrom, refLayer, recursive));
  }

  /**
   * The length is a single byte, so a cheap string holds at most 255 characters, each byte widened
   * to a char.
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
   * Fields must be read in exactly the wire order, which depends on version and _isDevice. A short
   * or long read would misalign every following object in the batch. Device replies carry no
   * module or ip, so those stay 0.
   */
  boolean readOneObject(int ref) throws IDEError {
    boolean refInfoEx = versionCheck(1, 12);
    int module = 0, ip = 0, pid = 0;
    Integer key = new Integer(ref);
    int size = getUnsignedShort();
    int bits = refInfoEx ? getInt() : getByte();
    DebugType type = readObjectType(getByte());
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
    // Bit 0x80 means a string type and a cheap string follow the header. Otherwise only
    // one-dimensional arrays of base types 2 and 3 carry a cheap string.
    if ( (bits & 0x80) != 0) {
      getObjectInfo(key).stringType = readObjectType(getByte());
      readCheapString(key);
    }
    else if (type instanceof DebugArrayType) {
      DebugArrayType at = (DebugArrayType)type;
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
    setObjectType(key, type);
    ObjectInfo oi = getObjectInfo(key);
    if (refInfoEx) {
      oi.refInfoEx = bits;
    }
    // refInfo keeps only the low 8 bits. The full value is kept only when refInfoEx was read as an
    // int.
    oi.refInfo = bits & 0xFF;
    oi.module = module;
    oi.ip = ip;
    oi.pid = pid;
    oi.objectSize = size;
    return true;
  }

  boolean hasRefInfoEx() {
    return versionCheck(1, 8);
  }

  synchronized int getRefInfoEx(int ref) throws IDEError {
    Integer key = new Integer(ref);
    int refInfo = getObjectInfo(key).refInfoEx;
    // Fetched from the VM only while still unloaded, then kept in the object info.
    if (refInfo == ObjectInfo.noValue()) {
      cmd(101, ref);
      refInfo = intReply();
      getObjectInfo(key).refInfoEx = refInfo;
    }
    return refInfo;
  }

  /**
   * Returns the next free index, or -1 when no load is running, the VM is too old, or the first
   * ref is 0. The reply is a 0-terminated list of refs, each followed by its object record.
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
   * The key is refTo in the high 32 bits plus 1 for recursive. A cache is created and stored on
   * the first request.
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
   * References are numbered from 1, and each one is chained from the previous key (refTo<<32 + n).
   * The chain starts at key refTo<<32. When the terminating 0 arrives, the last key is linked back
   * to that start, closing a loop. With refTo=3 and two references: 3<<32 → +1 → +2 → 3<<32.
   * Unknown reply kinds still take a number and a link but store no data.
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
    // These info values equal the reply kinds 4 and 8 they are stored for.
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
          // The offset comes after module and ip on the wire, so the address is built before it is
          // read.
          crCache.codeReferenceOffset.put(key, new Integer(getInt()));
          crCache.codeReferenceWhere.put(key, addr);
          break;
        default:
          break;
      }
      crCache.nextCodeReference.put(prevKey, nextKey);
      prevKey = nextKey;
    }
  }

  /**
   * The flag is cleared even on old VMs. fillInUnknownTypes runs only after the VM acknowledges
   * the end of the load.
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
    if (_cache.returnValue == null) {
      int type;
      // VMs older than 1.4 are not asked; type 10 is assumed.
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
      return 0;
    }
    // Key is the thread in the high 32 bits plus the previous lock object. For example, thread 2
    // after object 0x10 gives 0x200000010.
    Long l = new Long( ( (long)ref << 32) + obj);
    Integer i = (Integer)_cache.nextLock.get(l);
    if (i == null) {
      cmd(85, ref, obj);
      i = new Integer(intReply());
      _cache.nextLock.put(l, i);
    }
    return i.intValue();
  }
}
