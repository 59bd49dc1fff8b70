package net.rim.ide.core;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;

import net.rim.archive.ArchiveEntry;
import net.rim.debug.info.model.ClassType;
import net.rim.debug.info.model.CodeRange;
import net.rim.debug.info.model.ConstantField;
import net.rim.debug.info.model.DebugMethod;
import net.rim.debug.info.model.DebugModule;
import net.rim.debug.info.model.DebugType;
import net.rim.debug.info.model.FieldInfo;
import net.rim.debug.info.model.LineEntry;
import net.rim.debug.info.model.LocalVariable;

public class BaseDebugAPI implements VMConst
{
  protected   DebugNotifier _notifier;
  protected   int _frame;  // frame we are "looking inside"

  private     DebugAPIHost host;

  protected   DebugCache _cache;

  protected   class FrameInfo
  {
    protected   int thread;
    protected   DebugAddress address;
    protected   DebugMethod method;
    protected   int line;

    public void finalize() throws Throwable {
      ObjectCounter.remove(this);
      super.finalize();
    }

    /**
     * Line stays 0 when the address has no known method or no line information.
     */
    FrameInfo(int thread, DebugAddress where)
    {
      // Paired with the remove in finalize, so ObjectCounter tracks live instances.
      ObjectCounter.add(this);
      this.thread = thread;
      address = where;
      method = getDebugMethod(address);
      if (method == null)
        line = 0;
      else {
        line = getLine(method, where.getIP());
        if (line==-1)
          line=0;  // no line information for this ip
      }
    }

    DebugAddress getAddress() { return address; }

    DebugMethod getMethod() { return method; }

    int getLineNumber() { return line;}

    int getThread() {
      return thread;
    }
  }

  protected   boolean _breakLost;

  // flag for the case of breaking onto a location but doing a
  // step over, where the IP had to change.
  protected   boolean _breakMoved;

  protected   Object _longRunTimerSync;

  protected   Vector _streams = new Vector();

  static class ClassFileEntry
  {
    public InputStream stream; 
    public DebugModule module;
    public int index;
    public boolean loaded;

    public void finalize() throws Throwable {
      ObjectCounter.remove(this);
      super.finalize();
    }

    ClassFileEntry()
    {
      ObjectCounter.add(this);
    }
  }

  public static class IconData
  {
    public ImageIcon icon;
    public byte[] data;
    public int size;
  }

  protected   Vector _openDebugModules = new Vector();

  protected   Hashtable _classLookup = new Hashtable();
  protected   Hashtable _debugJarAssociations = new Hashtable();
  protected   Hashtable _jarsAndSource = new Hashtable();
  protected   Vector _allDebugFiles = new Vector();

  private     Vector debugJars = new Vector();
  private     Vector pending = new Vector();
  private     String lastSimPackage;
  private     Vector criticalModules = new Vector();
  private     Hashtable cachedLookups = new Hashtable();
  private     boolean criticalMissing;
  private     boolean criticalWarned;

  void tryDebugFile(ClassFileEntry entry, File debugFile, int moduleTime, String debugFileName) throws DebugModule.BadDebugFileException, IDEError
  {
    // Reset first, so a failed or skipped attempt never leaves a previous attempt's result in
    // entry.
    entry.stream = null;
    entry.module = null;
    entry.index = 0;
    entry.loaded = false;

    if (debugFile == null)
      return;

    InputStream bin = null;
    DebugModule dm = null;

    try {
      if (debugFile.exists()) {
        bin = CachedFileStream.getCachedStream(debugFile);
        dm = new DebugModule(new DataInputStream(bin), debugFileName, Win32Util.getLocker(), false);
        // Set before the timestamp check so callers can report the mismatching timestamp (see
        // errorBadDebugInfo).
        entry.index = dm.getTimestamp();

        // A file is accepted only if its timestamp equals the module's; otherwise it is closed and
        // entry stays unloaded.
        if (entry.index == moduleTime) {
          _openDebugModules.addElement(dm);

          _streams.add(bin);

          entry.module = dm;
          entry.stream = bin;
          entry.loaded = true;
          _allDebugFiles.addElement(Util.getCanonicalFile(debugFile));

          // Ownership has passed to entry and _openDebugModules; nulling these keeps the finally
          // block from closing them.
          bin = null;
          dm = null;

          if (DebugLog.want_debug())
            DebugLog.log("Found: " + debugFile.getPath());
        } 
      }

    } catch(DebugModule.BadDebugFileException ex) {
      // A bad debug file aborts the whole search in loadDebugModule. Any other failure is only
      // reported, and the next location is tried.
      throw ex;
    } catch (Throwable err) {
      if (debugFile != null)
        host.printDebugMessage(Util.subst(Resources.get("ErrorCorruptDebugFile"),debugFile.getPath()) + "\n");
    } finally {
      if (dm != null)
        dm.close();

      try {
        if (bin != null)
          bin.close();
      } catch (IOException ioe) {
      }
    }      
  }

  boolean allowMissingDebugInfo(String name) {
    Vector v = host.getProperties().getStringVectorProperty("MissingDebugInfoAllowed");

    for (int i=0;i<v.size();i++) {
      // Case-insensitive prefix match against each configured entry.
      if (name.toLowerCase().startsWith(v.elementAt(i).toString().toLowerCase())) 
        return(true);
    }

    return(false);
  }
  
  protected   boolean _isDevice;
  protected   String _simulatorSessionName = null;
  
  void checkIfCriticalDebugInfo(String name, boolean warn) throws IDEError
  {
    // Only these two names raise an error and set criticalMissing. Every name is recorded in
    // criticalModules once.
    if (name.equals("net_rim_cldc") || name.equals("net_rim_os")) {
      if (host.getInRIMMode()) {
        host.error("ErrorCriticalDebugInfoNotFoundRIMMode", name);
      } else {
        host.error("ErrorCriticalDebugInfoNotFound", name);
      }
        
      criticalMissing = true;
    }

    if (!criticalModules.contains(name))
      criticalModules.addElement(name);

    if (warn)
      criticalWarned = true;
  }
  
  static Vector getSimPackages(DebugAPIHost ide) {
    Vector v = new Vector();
    IDEBaseProperties properties = ide.getProperties();
    
    Enumeration e = properties.propertyNames();
    while (e.hasMoreElements()) {
      // Any property whose name begins with SimulatorDirectory counts; duplicate directories are
      // listed once.
      String name=e.nextElement().toString();
      if (!name.startsWith("SimulatorDirectory"))
        continue;
      
      String simulatorDirectory = properties.getStringProperty(name);
      if (!v.contains(simulatorDirectory))
        v.addElement(simulatorDirectory);
    }
    
    return(v);
  }

  protected   Vector _modules = new Vector();
  /**
   * Locations are searched in a fixed order: debug jars (RIM mode only), simulator Debug
   * directories, the IDE, the device directory, the code path, the pathdebug property, then
   * prompting. Only a successful load is stored in _modules, so failures are searched again on the
   * next call.
   */
  DebugModule loadDebugModule(int module) throws IDEError
  {
    if (module==0) {
      host.logError(new Exception("module==0"));
      return(null);
    }

    // Grows with headroom so nearby higher module numbers do not resize again.
    if (module >= _modules.size())
      _modules.setSize(module+10);

    DebugModule dm = (DebugModule)_modules.elementAt(module);
    String dmName = (dm==null)?"*none*":dm.toString();

    if (dm != null) {
      return(dm);
    }

    String moduleName = getModuleName(module);

    try {

      if (DebugLog.want_debug())
        DebugLog.log("Debug Lookup: " + moduleName);

      // look for a debug file whose timestamp matches the module's

      String debugFileName = moduleName+".debug";
      
      File debugFile = null;
      int moduleTime = getModuleTime(module);
      cachedLookups.put(moduleName, new Integer(moduleTime));

      ClassFileEntry entry = new ClassFileEntry();

      if (host.getInRIMMode()) {
        // see if we can find it in a debug jar ..

        for (int i=0;i<debugJars.size();i++) {
        	DebugJar jar = (DebugJar)debugJars.elementAt(i);
        	
        	// use either the cached debug file from zip, or make a temp file for it.
        	File cachedDebug = Util.makeTempFile(host.getTempPath(), jar.getRoot() + File.separator + jar.getFileName(), debugFileName);

        	try {
        		if (!cachedDebug.exists()) {
        			// cache it to disk from zip.

        			ArchiveEntry jarEntry = jar.find(debugFileName);
        			if (jarEntry != null) {
        				Util.copyFile(jar.getInputStream(jarEntry), cachedDebug);
        			}
        		}

        		tryDebugFile(entry, cachedDebug, moduleTime, debugFileName);

        		if (entry.loaded) {
        			// also cache the module's jar file and remember its source directory

        			if (host.needsDebugJarFiles()) {
        				String jarFileName = moduleName+".jar";
        				File cachedJar = Util.makeTempFile(host.getTempPath(), jar.getFileName(), jarFileName);

        				ArchiveEntry jarEntry = jar.find(jarFileName);
        				DebugJar jarJar = jar;

        				// The module's jar is looked for in the same debug jar first, then in the
        				// pending jars. jarJar is only used when an entry was found.
        				if (jarEntry == null) {
        					// try the other jars ...
        					for (int j=0;j<pending.size();j++) {
        						jarJar = (DebugJar)pending.elementAt(j);

        						jarEntry = jarJar.find(jarFileName);

        						if (jarEntry != null)
        							break;
        					}
        				}

        				if (jarEntry != null) {
        					if (!cachedJar.exists()) {
        						Util.copyFile(jarJar.getInputStream(jarEntry), cachedJar);
        					}

        					// Maps the canonical temp jar to its directory.
        					_jarsAndSource.put(Util.getCanonicalFile(cachedJar), cachedJar.getParentFile());
        				}
        			}

        			_debugJarAssociations.put(entry.module, jar.getFileName());
        			break;
        		}
        	} catch(DebugModule.BadDebugFileException ex) {
        		throw ex;
        	} catch (IOException ioe) {
        		// An unreadable jar is logged and the next jar is tried.
        		host.logError(ioe,cachedDebug.getPath());
        	}
        }
      }

      if (!entry.loaded) {
        // see if we can find it in the Debug directory of a simulator
        Vector simPackages = getSimPackages(host);

        if (lastSimPackage != null) 
          simPackages.insertElementAt(lastSimPackage,0);    // try the last successful directory first

        for (int i=0;i<simPackages.size();i++) {
          debugFile = new File(simPackages.elementAt(i)+File.separator+"Debug"+
            File.separator+debugFileName);

          tryDebugFile(entry, debugFile, moduleTime, debugFileName);

          if (entry.loaded) {
            lastSimPackage = simPackages.elementAt(i).toString();
            break;
          }
        }
      }
      
      if (!entry.loaded) {

        // now try and get a debug file from the IDE ..
        int tryNum = 0;

        // findDebugFile is asked for successive candidates until it returns null.
        while (true) {
          debugFile = host.findDebugFile(debugFileName,tryNum);

          if (debugFile == null)
            break;

          tryDebugFile(entry, debugFile, moduleTime, debugFileName);

          if (entry.loaded)
            break;

          tryNum++;
        }
      }

      if (_isDevice && !entry.loaded) {
         debugFile = new File(host.getDeviceDirectory()+System.getProperty("file.separator")+debugFileName);
         tryDebugFile(entry, debugFile, moduleTime, debugFileName);
      }
      
      if (!entry.loaded) {
        debugFile = findDebugFileInCodePath(moduleName);
        tryDebugFile(entry, debugFile, moduleTime, debugFileName);
      }
      
      if (!entry.loaded) {

        String searchPath = "pathdebug" + host.getProperties().getStringProperty("SimulatorDirectory");
        Vector v = host.getProperties().getStringVectorProperty(searchPath);

        for (int i=0;i<v.size();i++) {
          debugFile = new File(v.elementAt(i)+File.separator+debugFileName);
          tryDebugFile(entry, debugFile, moduleTime, debugFileName);
          if (entry.loaded)
            break;
        }
      }

      if (!entry.loaded) {
        while (true) {
          // Modules allowed to lack debug info return null here, without prompting and without
          // being recorded in criticalModules.
          if (allowMissingDebugInfo(debugFileName))
            return(null);
          
          debugFile = host.promptForDebugFile(debugFileName);

          if (debugFile == null)
            break;

          tryDebugFile(entry, debugFile, moduleTime, debugFileName);

          if (entry.loaded)
            break;

          // Reached only when the user picked a file whose timestamp did not match; the prompt
          // repeats until cancelled.
          host.errorBadDebugInfo(debugFile.getPath(), entry.index, getModuleName(module), moduleTime);
        }
      }

      if (!entry.loaded) {
        checkIfCriticalDebugInfo(moduleName, true);
        return(null);
      }

      _modules.setElementAt(entry.module, module);
      return(entry.module);
      
    } catch (DebugModule.BadDebugFileException ex) {
      // Recorded without setting criticalWarned.
      checkIfCriticalDebugInfo(moduleName, false);
      return(null);  
    }
  }
  
  public String getSimulatorSessionName() throws IDEError {
    // Cached after the first call. When versionCheck(1,1) fails, the empty string is cached, so
    // the target is never queried.
    if (_simulatorSessionName==null) {
      if (versionCheck(1,1)) {
        cmd(111);
        _simulatorSessionName = stringReply();
      } else {
        _simulatorSessionName = "";
      }
    }
    return(_simulatorSessionName);
  }

  public DebugModule getDebugModule(int module) throws IDEError
  {
    if (module==0) {
      host.logError(new Exception("module==0"));
      return(null);
    }

    // Only returns modules already loaded; it never searches for a debug file.
    if ((module < 0) || (module >= _modules.size()))
      return(null);

    return((DebugModule)_modules.elementAt(module));
  }
  

  protected static class MethodComparator implements Comparator
  {
    public void finalize() throws Throwable {
      ObjectCounter.remove(this);
      super.finalize();
    }

    MethodComparator()
    {
      ObjectCounter.add(this);
    }

    public int compare(Object o1, Object o2)
    {
      CodeRange s1;

      // Accepts either a DebugMethod or a bare CodeRange, so a range built from an ip can serve as
      // the search key. Only start offsets are compared.
      if (o1 instanceof DebugMethod)
        s1 = ((DebugMethod)o1).getScope();
      else
        s1 = (CodeRange)o1;

      CodeRange s2;

      if (o2 instanceof DebugMethod)
        s2 = ((DebugMethod)o2).getScope();
      else
        s2 = (CodeRange)o2;

      return s1.getStart() - s2.getStart();
    }
  }

  protected   Vector _sortedClasses;

  public DebugMethod getDebugMethod(DebugAddress where)
  {
    if (where == null)
      return(null);

    int ip = where.getIP();

    DebugModule dm;

    try {
      dm = getDebugModule(where.getModule());
    } catch(IDEError e) {
      return(null);
    }

    if (dm == null)
      return(null);
    
    // Binary search only works if the methods are ordered by scope start, which MethodComparator
    // compares.
    DebugMethod[] methods = getSortedMethods(dm);
    int index = Arrays.binarySearch(methods,
      new CodeRange(ip, ip + 1), new MethodComparator());

    if (index >= 0) 
      return methods[index];

    // binarySearch returned -(insertion point) - 1, so this yields the last method starting before
    // ip. With starts 0, 100, 200 and ip 150 the result is -3, giving index 1 (the method at 100).
    // The result is -1 when ip precedes every method.
    index = -index - 2;
    if (index < 0)
      return null;

    // the ip must lie inside the preceding method's scope
    DebugMethod method = methods[index];
    CodeRange scope = method.getScope();

    // The preceding method may end before ip, leaving ip in a gap between methods, so the scope
    // must still be checked.
    if (!scope.contains(ip)) 
      return null;

    return method;
  }

  protected static class LineEntryComparator implements Comparator
  {
    public void finalize() throws Throwable {
      ObjectCounter.remove(this);
      super.finalize();
    }

    LineEntryComparator()
    {
      ObjectCounter.add(this);
    }

    public int compare(Object o1, Object o2)
    {
      return ((LineEntry)o1).getOffset() -
             ((LineEntry)o2).getOffset();
    }
  }

  protected static class ClassNameComparator implements Comparator
  {
    public void finalize() throws Throwable {
      ObjectCounter.remove(this);
      super.finalize();
    }

    ClassNameComparator()
    {
      ObjectCounter.add(this);
    }

    public int compare(Object o1, Object o2)
    {
      return ((ClassType)o1).getName()
        .compareTo(((ClassType)o2).getName());
    }
  }

  Vector getClasses() {
    return(_sortedClasses);
  }

  // return array of resolved classes

  ClassType[] getResolvedClasses() {
    // The Hashtable drops duplicates when several classes resolve to the same class. The array
    // order is unspecified, and non-ClassType entries are skipped.
    Hashtable ht = new Hashtable();

    for (int i = 0; i < _sortedClasses.size(); i++) {
      DebugType type = (DebugType)_sortedClasses.elementAt(i);

      if (type instanceof ClassType) {
        ClassType ct = (ClassType)type;
        ClassType rc = resolveClass(ct);

        ht.put(rc,rc);
      }
    }

    ClassType[] rc = new ClassType[ht.size()];
    Enumeration e1 = ht.keys();

    for (int i=0;i<rc.length;i++) {
      rc[i] = (ClassType)e1.nextElement();
    }

    return(rc);
  }

  boolean isThrowable(ClassType cls)
  {
    if (cls == null)
      return(false);

    if (cls.getName().equals("java.lang.Throwable"))
      return(true);

    if (cls.getName().equals("java.lang.Object"))
      return(false);

    // Walks superclasses until it reaches Throwable, Object or a null superclass.
    return(isThrowable(getSuperClass(cls)));
  }

  public void getClassNames(boolean justThrowable, Vector v) {
    for (int i = 0; i < _sortedClasses.size(); i++) {
      ClassType cls = (ClassType)_sortedClasses.elementAt(i);

      if (!justThrowable || isThrowable(cls))
        v.addElement(((ClassType)_sortedClasses.elementAt(i)).getName());
    }
  }

  public int getLine(DebugMethod method, int ip)
  {
    // a method may have no line entries
    Object[] lines = method.getLines();
    // -1 means no line table. FrameInfo turns it into line 0.
    if (lines.length == 0) 
      return -1;

    int index = Arrays.binarySearch(lines,
      new LineEntry(ip, 0), new LineEntryComparator());

    LineEntry entry;
    if (index >= 0) 
      entry = method.getLineEntry(index);
    else {
      // Same insertion-point arithmetic as getDebugMethod. An ip before the first entry is clamped
      // to index 0 and reports the first entry's line rather than failing.
      index = -index - 2;
      if (index < 0) {
        index = 0;
      }

      entry = method.getLineEntry(index);
    }

    return entry.getLine();
  }

  public ClassType findClass(String name)
  {
    return((ClassType)_classLookup.get(name));
  }

  LocalVariable getThis() {
    Vector v = getLocalInfo(getWhereMethod(), getWhere().getIP());

    for (int i=0;i<v.size();i++) {
      LocalVariable local = (LocalVariable)(LocalVariable)v.elementAt(i);

      if (local.getName().equals("this"))
        return(local);
    }

    return(null);
  }

  Vector getLocalInfo(DebugMethod method, int ip)
  {
    // Single-entry cache keyed by method and ip (kept in depth). Empty results for a null method
    // or zero locals are returned without being cached.
    if ((_cache.entries != null) &&
      _cache.owner == method &&
      _cache.depth == ip) {
      return(_cache.entries);
    }

    Vector v = new Vector();

    if (method == null)
      return(v);

    try {
      if (getNumLocals() == 0)
        return(v);
    } catch (IDEError e) {
      host.logError(e);
      return(v);
    }

    for (int i = 0; i < method.getLocalCount(); i++) {
      LocalVariable local = method.getLocal(i);

      // A local is live when ip lies in its range, both ends inclusive.
      if (ip >= local.getRange().getStart() &&
          ip <= local.getRange().getEnd()) {
        v.addElement(local);
      }
    }

    _cache.entries = v;
    _cache.depth = ip;
    _cache.owner = method;
    return v;
  }
  
  DebugValue localValue(LocalVariable local) throws IDEError
  {
    // Frame number in the high 32 bits and the local's identity hash in the low bits. Cached
    // values are therefore per frame and per local object.
    Long key=new Long(((long)_frame<<32)+System.identityHashCode(local));

    DebugValue v = (DebugValue)_cache.classesByName.get(key);
    
    if (v==null) {
      DebugType t = getType(local);

      int i=local.getSlot();

      // Type codes 6 and 12 are read as 64-bit values; everything else as a 32-bit int.
      switch(t.getTypeCode()) {
        case 6:
        case 12:
          v = new DebugValue(host, t, (long)getLongLocal(i));
          break;

        default:
          v = new DebugValue(host, t, (int)getLocal(i));
      }
      
      _cache.classesByName.put(key,v);
    }

    return(v);
  }

  DebugValue staticValue(FieldInfo field) throws IDEError
  {
    DebugType t = getType(field);
    DebugValue v;

    int staticIndex = field.getIndex();
    int module = getClassType(field).getModule();

    if (field instanceof ConstantField) {
      // constant field: a String value has to be created on the target

      ConstantField instanceField = (ConstantField)field;
      switch(t.getTypeCode()) {
        case 7:
          {
            int ref=0;
            
            // Only a non-null String constant is created on the target. Other type-7 constants, or
            // a null string, give reference 0.
            if (((ClassType)t).getName().equals("java.lang.String")) {
              String s = instanceField.getStringValue();
              if (s!=null)
                ref = newString(s);
            }
            
            v = new DebugValue(host, t, ref);

            break;
          }

        default:
          v = new DebugValue(host, t, instanceField.getIntValue()); 
      }

    } else {
      switch(t.getTypeCode()) {
        case 6:
        case 12:
          v = new DebugValue(host, t, (long)getLongStatic(module, staticIndex));
          break;

        default:
          v = new DebugValue(host, t, getStatic(module, staticIndex));
      }
    }

    return(v);
  }
  
  DebugValue[] allStaticValues(FieldInfo field) throws IDEError
  {
    DebugType t = getType(field);
    int module = getClassType(field).getModule();
    int staticIndex = field.getIndex();

    DebugValue[] values;

    switch(t.getTypeCode()) {
    case 6:
    case 12:
      // Commands 171 and 170 return one value per element of the reply, with 64-bit values for
      // codes 6 and 12.
      cmd(171, module, staticIndex);
      long[] statics = longArrayReply(true);
      values = new DebugValue[statics.length];
      
      for (int i=0;i<statics.length;i++)
        values[i] = new DebugValue(host, t, statics[i]);

      break;

    default:
      cmd(170, module, staticIndex);  
        int[] statics2 = intArrayReply(true);
      values = new DebugValue[statics2.length];

      for (int i=0;i<statics2.length;i++)
        values[i] = new DebugValue(host, t, statics2[i]);
        
      break;
    }

    return(values);
  }

  public interface ByteSink
  {
    void write(byte[] data, int offset, int length) throws IOException;
    void flush() throws IOException;
  }

  // tells the notifier that the program has been running for a while

  protected   void LongRunTimerFired() {
    // _longRunTimerSync must be set before the timer first fires, or this throws.
    synchronized (_longRunTimerSync) {
      if (_notifier != null)
        _notifier.programRanForAWhile();
    }
  }

  public void setBreakLost()
  {
    // Only ever set to true here.
    _breakLost = true;
  }

  public boolean getBreakLost() { return _breakLost; }

  public void setBreakMoved()
  {
    // Only ever set to true here.
    _breakMoved = true;
  }

}
