package net.rim.ide.core;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;

public class BaseDebugAPI implements VMConst {
  private DebugAPIHost host;
  protected Hashtable _jarsAndSource = new Hashtable();
  protected Vector _allDebugFiles = new Vector();

  private ProfileData currentProfile;
  private ProfileData clearedProfile;

  protected DebugCache _cache;

  /**
   * Dump methods raise this around nested output and must lower it again on the same path.
   */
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
      // Paired with the remove in finalize, so each frame is counted while it is live.
      ObjectCounter.add(this);
      this.thread = thread;
      address = where;
      method = BaseDebugAPI.this.getDebugMethod(address);
      if ( method == null ) {
        line = 0;
      } else {
        // getLine returning -1 and an unknown method both leave line 0. Callers therefore never
        // see -1.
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
      // The minor value is masked to 16 bits and the major value is shifted above it. For example,
      // major 3 and minor 0x1234 give 0x31234. The major value is not masked.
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

    /**
     * Packs four 16-bit fields into one long with the module highest. For example, module 2, ip
     * 0x10, section 0, offset 0 gives 0x0002001000000000. Each field is masked, so values above
     * 0xffff wrap into the same key.
     */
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
    str = Util.replace(str, "<" , "&lt;");
    return Util.replace(str, ">" , "&gt;");
  }

  private synchronized void readProfile (PrintStream out) throws IDEError {
    try {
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
      // Types 11 and 12 are the timeline types set by setProfileType. They use only the raw sample
      // stream, and only on VMs new enough to send it.
      if (profileWhat != 11 && profileWhat != 12) {
        int moduleNum;
        int[] modules = getModules();
        for (int i=0; i < modules.length; i++) {
          moduleNum = modules[i];
          net.rim.debug.model.types.DebugModule module = getDebugModule(moduleNum);
          if (module == null) continue;

          // VMs before 1.19 send one record per reply and end with a zero ip. Newer VMs pack
          // several records into each reply.
          if (!versionCheck (1, 19)) {
            cmd(49, moduleNum);

            int ip;
            long ticks;
            int count;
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
              // Same reply-chaining rule as the cumulative section: a zero read inside the current
              // reply means fetch the next reply. A zero first value in that reply ends the
              // module.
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
              // Callee module and ip both zero mark a record with no callee. Only a named callee
              // needs its module to be known.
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
              // The next ip is read before the callee check because the continue below skips the
              // rest of the body. Reading it afterwards would leave this record's tail unread and
              // shift the stream. A zero inside a reply means the records go on in the next reply,
              // and a zero at the start of a reply ends the list.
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

        // Both arrays are sized by the count from the first reply, and index counts only the
        // entries that are kept.
        int[] sections = new int[totalSamples];
        int[] offsets = new int[totalSamples];

        net.rim.debug.model.types.DebugMethod method;
        int moduleNum, ip, cs, realCS, line;
        boolean trace, first = true;
        int index = 0;

        recursionCheckHT = new Hashtable();

        cs = unsignedShortReply();
        // Section numbers up to maxSection start a new sample. Larger ones are trace entries
        // belonging to the current sample, with their section offset by maxSection.
        while (cs != 0) {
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
          // recursionCheckHT is reset for each sample, so a method already recorded as a trace
          // entry in this sample is dropped. That way a recursive frame is counted only once per
          // sample. Entries with an unknown method are always kept.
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
          // Sample entries add one tick. Trace entries add zero ticks but still create a flat
          // record, so the method appears with its count unchanged.
          ticks = 1;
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
        // This starts at 1 because each trace entry is paired with the entry just before it in the
        // stream.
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
              // Skipping here leaves the total above already counted for this entry.
              if (getDebugModule(prevModuleNum) == null) continue;

              // An edge is recorded only when the previous entry is also a trace entry. The
              // previous entry goes in the callee slot of addCall.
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
    currentProfile = null;
  }

  public boolean canRefreshProfileData() {
    // A refresh is allowed when no profile has been fetched, or when the cache holds a different
    // object than the one last fetched.
    return currentProfile == null || currentProfile != _cache.lockObject;
  }

  public boolean canClearProfileData() {
    if (isRunning()) return true;
    // Clearing is allowed while running, or when the fetched profile differs from the baseline
    // recorded right after the last clear.
    return (currentProfile != null && currentProfile != clearedProfile);
  }

  /**
   * The order matters. The VM is cleared first, then the cache is dropped, then an empty profile
   * is fetched and remembered as the cleared baseline. This makes canClearProfileData false until
   * new data arrives.
   */
  public synchronized void clearProfile() throws IDEError {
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
    cmd(51, type);
    boolean ok = true;
    // Timeline types get an int reply, and zero means the VM rejected the type.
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
    // The dump runs on its own thread, and errors are reported there instead of reaching the
    // caller.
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


  private static int memStatsRowOrder[] = {3, 0, 5, 1, 2, 4};
  private static int memStatsColumnOrder[] = {3, 1, 0, 2};
  private static String memStatsColumnNames[] = {
    Resources.get("MemStatsAllocated"), Resources.get("MemStatsObjectSize"),
    Resources.get("MemStatsFree"), Resources.get("MemStatsObjectCount")
  };

  public static String GetMemStatsColumnName(int col) {
    // col is a display index in 0..3, mapped through the same order as getMemStats.
    return memStatsColumnNames[memStatsColumnOrder[col]];
  }

  public static String GetMemStatsRowNameHeading() {
    return Resources.get("MemStatsName");
  }

  private static String memStatsRowNames[] = {Resources.get("MemStatsRAM"), Resources.get("MemStatsTransient"),
      Resources.get("MemStatsPersist"), Resources.get("MemStatsObjects"), Resources.get("MemStatsCode"), Resources.get("MemStatsFlash")};

  public static String GetMemStatsRowName(int row) {
    // row is a display index in 0..5, mapped through the same order as getMemStats.
    return memStatsRowNames[memStatsRowOrder[row]];
  }

  /**
   * get the system memory statistics, rows and columns in display order
   */
  public synchronized int[][] getMemStats() throws IDEError {
    if (_cache.memStats == null) {
      int values[][];

      cmd (46);
      // The VM sends five rows of four values. Row 5 is derived here from rows 1, 2 and 4, and its
      // free column copies row 1 alone.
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

    int retvals[][] = new int[6][4];
    for (int i=0; i < 6; i++) {
      for (int j=0; j < 4; j++) {
        // Maps display order to stored order. For example, display row 0 is stored row 3, and
        // display column 0 is stored column 3. A new array is returned each time, so callers never
        // touch the cache.
        retvals[i][j] = _cache.memStats[memStatsRowOrder[i]][memStatsColumnOrder[j]];
      }
    }
    return retvals;
  }

  public void mustBePaused() throws IDEError {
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

  /**
   * Returns the type one dimension lower. For example, an array of base int with 3 dimensions
   * gives the name "int[][]" with 2 dimensions. The base type is unwrapped to its innermost
   * non-array type.
   */
  static net.rim.debug.model.types.ObjectType arrayElementType(net.rim.debug.model.types.ArrayType arrayType) {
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

  /**
   * A zero cap needs no command and counts as success. VMs before 1.34 cannot set a cap, so false
   * is returned.
   */
  boolean invokeMethodSetHeapCap(int cap) throws IDEError {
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

  /**
   * VMs before 1.39 cannot report a reason, so 2 is returned for them.
   */
  public int getInterruptReason() throws IDEError {
    if (!versionCheck(1,39)) {
      return 2;
    }
    cmd(147);
    return intReply();
  }

  /**
   * Each byte becomes one char with no charset decoding. Returns null on VMs before 1.45.
   */
  public String getSampleDumpName() throws IDEError {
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

  /**
   * Matching ignores case. The "remote" prefix is stripped before the rest is passed on, and any
   * other value falls back to a socket transport.
   */
  public static Transport getTransport(String commType) {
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
