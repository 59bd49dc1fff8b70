package net.rim.ide.core;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.rim.debug.info.types.ArrayType;
import net.rim.debug.info.types.DebugClass;
import net.rim.debug.info.types.DebugField;
import net.rim.debug.info.types.DebugLocal;
import net.rim.debug.info.types.DebugMethod;
import net.rim.debug.info.types.DebugModule;
import net.rim.debug.info.types.MethodSignature;
import net.rim.debug.info.types.ObjectType;
import net.rim.debug.info.types.PrimitiveType;
import net.rim.debug.info.types.SourceLine;

public class BaseDebugAPI implements VMConst {

  static class BaseTypeInfo
  {
    public static final int BYTE_TYPE = 0;
    public static final int GOTO_TYPE = 1;
    public static final int CASE_TYPE = 2;
    public static final int CHAR_TYPE = 3;
    public static final int INT_TYPE_4 = 4;
    public static final int ELSE_TYPE = 5;
    public static final int INT_TYPE = 6;

    int size;
    String jarName;
    String filePath;
    String rootPath;
    boolean isArray;

    public void finalize() throws Throwable
    {
      ObjectCounter.remove(this);
      super.finalize();
    }

    BaseTypeInfo()
    {
      ObjectCounter.add(this);
    }
  }


  protected Transport _transport;

  /**
   * 0x88 is also the status that loadCache treats as having nothing to fetch.
   */
  protected int _status = 0x88;
  protected int _frame;

  private DebugAPIHost host;

  protected Timer _longRunTimer;
  protected boolean _longRunTimerStopped;
  protected Object _longRunTimerSync;
  ActionListener _longRunTimerListener;
  protected int _longRunTimerCount;

  protected boolean _isDevice;

  protected Hashtable _classLookup = new Hashtable();
  protected Hashtable _sortedMethods = new Hashtable();
  protected Hashtable _resolvedModules = new Hashtable();
  protected Hashtable _indexedClasses = new Hashtable();
  protected Hashtable _moduleClasses = new Hashtable();
  protected Hashtable _fileClasses = new Hashtable();
  protected Vector _sortedClasses;
  protected boolean _dontSortClasses;
  protected boolean _classesNeedSort;

  protected String _namedProcess;
  protected String _unnamedProcess;

  protected boolean _printStrings;
  protected boolean _supressPrintStrings;
  protected boolean _catchExceptions;

  protected boolean _firstRun;

  protected PrimitiveType[] _baseTypes = new PrimitiveType[14];

  protected ProfileCache _cache;

  protected static class CacheEntry
  {
    public void finalize() throws Throwable
    {
      ObjectCounter.remove(this);
      super.finalize();
    }

    CacheEntry()
    {
      ObjectCounter.add(this);
    }


    int flags2;
    long timestamp;
    String name;
    int flags;
    long address;
    int count;
    byte[] data;
  }

  ProfileCache clearCache()
  {
    ProfileCache oldCache = _cache;
    _cache = new ProfileCache();
    return oldCache;
  }

  // Orders methods (or bare signatures used as search keys) by signature offset.
  protected static class MethodComparator
    implements Comparator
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


    public int compare(Object o1, Object o2)
    {
      MethodSignature s1;
      if (o1 instanceof DebugMethod) {
        s1 = ((DebugMethod)o1).getSignature();
      }
      else {
        s1 = (MethodSignature)o1;
      }

      MethodSignature s2;
      if (o2 instanceof DebugMethod) {
        s2 = ((DebugMethod)o2).getSignature();
      }
      else {
        s2 = (MethodSignature)o2;
      }

      return s1.getOffset() - 
        s2.getOffset();
    }

  }

  protected static class LineEntryComparator
    implements Comparator
  {
    public void finalize() throws Throwable
    {
      ObjectCounter.remove(this);
      super.finalize();
    }

    LineEntryComparator()
    {
      ObjectCounter.add(this);
    }

    public int compare(Object o1, Object o2) {
      SourceLine le1 = (SourceLine)o1;
      SourceLine le2 = (SourceLine)o2;
      return le1.getOffset() - le2.getOffset();
    }
  }

  protected static class ClassNameComparator
    implements Comparator
  {
    public void finalize() throws Throwable
    {
      ObjectCounter.remove(this);
      super.finalize();
    }

    ClassNameComparator()
    {
      ObjectCounter.add(this);
    }

    public int compare(Object o1, Object o2) {
      DebugClass ct1 = (DebugClass)o1;
      DebugClass ct2 = (DebugClass)o2;
      return ct1.getName().compareTo(
        ct2.getName());
    }
  }

  public static class IconData
  {
    public ImageIcon icon;
    public byte[] data;
    public int size;
  }

  public static abstract interface ByteSink
  {
    public abstract void write(byte[] buffer, int offset, int length)
      throws IOException;

    public abstract void flush()
      throws IOException;
  }

  protected static final String noDebugInfo = 
    "No_debug_info_available__Possible_cause__duplicate_class_definitions";

  int _indent;

  protected void bulkLoadTraceInfo(ProfileCache oldCache) throws IDEError
  {
    if (!versionCheck(1, 8)) {
      return;
    }

    // A cache whose lastLine is no longer -1 already holds this trace, so it is fetched once per
    // cache.
    if (_cache.lastLine != -1)
      return;
    int numLocals;
    int module;
    int ip;
    cmd(100);
    int saveFrame = this._frame;
    try {
      // While reading, _frame is forced to 0 so the local values below go into the frame-0 row of
      // the cache; the finally block restores it even when a read throws.
      this._frame = 0;
      // The reads below must follow the reply layout of command 100 exactly: line, frame count,
      // then module, ip and byte array for each frame, then the local count and locals, then the
      // return location, and last a value tagged by a byte.
      _cache.lastLine = intReply();

      numLocals = getInt();
      readNumFrames(numLocals);
      numLocals = _cache.lastIndex;
      // Only the first 32 frames are stored in the cache arrays, which are indexed by i.
      if (numLocals > 32) numLocals = 32;
      for (int i = 0; i < numLocals; ++i)
      {
        module = getInt();
        _cache.frameModules[i] = module;
        ip = getInt();
        _cache.frameIps[i] = ip;
        readOpcode(module, ip, getByteArray());
      }
      numLocals = getInt();

      // Locals are read only when at least one frame was recorded.
      if (_cache.lastIndex != 0) {
        readNumLocals(numLocals);
        if (numLocals > 32)
          numLocals = 32;
        for (int i = 0; i < numLocals; ++i) {
          Integer iv = new Integer(getInt());
          _cache.localValues[_frame][i] = iv;
        }
      }
      readReturnLocation(getInt());

      _cache.debugValue = getValue(
        getByte());
    }
    finally {
      _frame = saveFrame;
    }
  }

  protected void loadCache() throws IDEError
  {
    ProfileCache oldCache = clearCache();
    // 136 is the same value _status starts with (0x88); in that state only a fresh cache is
    // installed and nothing is fetched.
    if (_status != 136) {
      bulkLoadTraceInfo(oldCache);
      getNumFrames();
      setFrame(_frame);
    }
  }

  protected class FrameInfo
  {
    protected int thread;
    protected DebugAddress address;
    protected DebugMethod method;
    protected int line;

    public void finalize() throws Throwable
    {
      ObjectCounter.remove(this);
      super.finalize();
    }

    FrameInfo(int thread, DebugAddress where)
    {
      ObjectCounter.add(this);
      this.thread = thread;
      address = where;
      method = BaseDebugAPI.this.getDebugMethod(address);

      // Line 0 stands for "unknown", both when no method maps to the address and when getLine
      // returns -1, so callers never see -1.
      if (method == null)
        line = 0;
      else
      {
        line = BaseDebugAPI.this.getLine(method, where.getIP());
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

  public void finalize() throws Throwable
  {
    ObjectCounter.remove(this);
    super.finalize();
  }

  // The timer ticks every second; the second tick after a restart reports a long run.
  private void initLongRunTimer()
  {
    // The lock object is created before anything is scheduled, because clearRunState and
    // restartLongRunTimer synchronize on it and must not see null.
    _longRunTimerSync = new Object();
    _longRunTimerListener = new ActionListener()
    {
	public void actionPerformed(ActionEvent e) {
		synchronized(_longRunTimerSync) {
			if(_longRunTimerStopped) {
				return;	
			}
			
			// The first tick after a restart only raises the count to 1; the second one, about 2
			// seconds in, fires. After firing, the timer stays silent until restartLongRunTimer
			// runs again.
			if( ++_longRunTimerCount <= 1) {
				return;
			}
			
			_longRunTimerCount = 0;
			_longRunTimerStopped = true;
			LongRunTimerFired();
		}
	}
    };
    // The Swing timer is built on the event thread, so _longRunTimer stays null until this
    // runnable runs.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        synchronized (_longRunTimerSync) {
          _longRunTimer = new Timer(1000, _longRunTimerListener);
          _longRunTimer.setRepeats(true);
          _longRunTimer.start();

          restartLongRunTimer();
        }
      }
    });
  }

  private void clearRunState() {
    synchronized (_longRunTimerSync) {
      _longRunTimerStopped = true;
      _longRunTimerCount = 0;
    }
  }

  private void restartLongRunTimer() {
    synchronized (_longRunTimerSync) {
      _longRunTimerStopped = false;
      _longRunTimerCount = 0;
    }
  }

  public BaseDebugAPI(DebugAPIHost ide, Transport transport) {
    ObjectCounter.add(this);

    host = ide;
    _transport = transport;
    _namedProcess = Resources.get("ProcessNamed");
    _unnamedProcess = Resources.get("ProcessUnnamed");
    // Slots are indexed by type id; ids 0, 7, 8, 9 and 13 stay null, so getBaseType returns null
    // for them, and ids above 13 throw.
    this._baseTypes[10] = new PrimitiveType(
      "void", 10, 0);
    this._baseTypes[1] = new PrimitiveType("boolean", 1, 
      1);
    this._baseTypes[2] = new PrimitiveType("byte", 2, 1);
    this._baseTypes[3] = new PrimitiveType("char", 3, 2);
    this._baseTypes[4] = new PrimitiveType("short", 4, 
      2);
    this._baseTypes[5] = new PrimitiveType("int", 5, 4);
    this._baseTypes[6] = new PrimitiveType("long", 6, 8);
    this._baseTypes[11] = new PrimitiveType("float", 11, 
      4);
    this._baseTypes[12] = new PrimitiveType("double", 12, 
      8);

    _sortedClasses = new Vector(2000, 1000);

    initLongRunTimer();

    // This leaves _cache non-null from construction on.
    clearCache();

    _printStrings = true;
    _catchExceptions = true;

    _firstRun = true;
  }

  void supressPrintStrings()
  {
    _supressPrintStrings = true;
  }

  public DebugClass getSuperClass(DebugClass ct)
  {
    return resolveClass(ct.getSuperClass());
  }

  public DebugClass getClassType(DebugField field)
  {
    return resolveClass(field.getClassType());
  }

  // Maps a class to the resolved class registered under the same name, if any.
  private DebugClass resolveClass(DebugClass type)
  {
    if (type == null) {
      return type;
    }

    DebugClass otherType = 
      (DebugClass)_classLookup.get(type.getName());
    if (otherType != null) {
      type = otherType;
    }

    return type;
  }

  public ObjectType getType(DebugLocal l)
  {
    return resolveType(l.getType());
  }

  public ObjectType getType(DebugField f)
  {
    return resolveType(f.getType());
  }

  ObjectType getParameterType(DebugMethod m, int i)
  {
    return resolveType(m.getParameterType(i));
  }

  public ObjectType getBaseType(ArrayType a)
  {
    return resolveType(a.getBaseType());
  }

  private ObjectType resolveType(ObjectType type)
  {
    if ((type instanceof DebugClass))
      return resolveClass((DebugClass)type);
      return type;
  }

  public PrimitiveType getBaseType(int id) {
    return this._baseTypes[id];
  }

  protected void sortClasses()
  {
    Object[] oa = _sortedClasses.toArray();

    Arrays.sort(oa, new ClassNameComparator());

    _sortedClasses = new Vector(oa.length, 1000);

    for (int i = 0; i < oa.length; ++i)
      _sortedClasses.addElement(oa[i]);
  }

  protected void resolveSourceLocations(Vector moduleClasses)
  {
  }

  protected void resolve(DebugModule dm, int module) {
    // Each module is resolved at most once; later calls return at once.
    if (_resolvedModules.get(dm) != null) {
      return;
    }

    Vector moduleClasses = new Vector();

    int maxOffset = 0;
    int numClasses = 0;

    for (int i = 0; i < dm.getTypeCount(); ++i) {
      ObjectType t = dm.getType(i);

      if (!(t instanceof DebugClass)) {
        continue;
      }
      DebugClass ct = (DebugClass)t;

      // A class that already carries a nonzero module belongs to an earlier module and is skipped;
      // setModule then claims the remaining ones for this module.
      if (ct.getModule() != 0) {
        continue;
      }
      ct.setModule(module);

      moduleClasses.addElement(ct);
      int offset = ct.getIndex();
      if (offset > maxOffset) {
        maxOffset = offset;
      }
      ++numClasses;
    }

    // The array has one slot per index up to the highest one seen, e.g. indexes 0, 3 and 7 give
    // length 8 with empty slots null; with no classes the length is 1.
    DebugClass[] classes = new DebugClass[maxOffset + 
      1];

    for (int i = 0; i < moduleClasses.size(); ++i) {
      DebugClass ct = (DebugClass)moduleClasses
        .elementAt(i);
      // Classes with no fields, static fields, methods or interfaces stay out of the lookup,
      // sorted and per-file tables but still get their indexed slot. A later class with the same
      // name replaces the earlier one in _classLookup.
      if ((ct.getFieldCount() != 0) || 
        (ct.getStaticFieldCount() != 0) || 
        (ct.getMethodCount() != 0) || (ct.getInterfaceCount() != 0))
      {
        _classLookup.put(ct.getName(), ct);
        _sortedClasses.addElement(ct);

        String fileName = ct.getFileName();
        Vector v = (Vector)_fileClasses.get(fileName);
        if (v == null) {
          v = new Vector();
          _fileClasses.put(fileName, v);
        }

        v.addElement(ct);
      }

      // Classes with a negative index are not stored in the indexed array.
      if (ct.getIndex() >= 0) {
        classes[ct.getIndex()] = ct;
      }
    }
    if (!_dontSortClasses) {
      sortClasses();
    }
    else
    {
      // While sorting is deferred, this flag records that _sortedClasses is not in name order.
      _classesNeedSort = true;
    }
    _resolvedModules.put(dm, dm);
    _indexedClasses.put(dm, classes);
    _moduleClasses.put(dm, moduleClasses);

    resolveSourceLocations(moduleClasses);
  }

  // Renames the class, then renames in turn every class whose name the new one now collides with.
  void renameTo(Hashtable classTable, DebugClass ct, String newName)
  {
    if (((ct.getAttributes() & 0x2000) == 0) && 
      (DebugLog.want_debug())) {
      DebugLog.log(
        Util.subst(Resources.get("ErrorClassRenamed"), 
        ct.getName(), newName));
    }

    ct.setName(newName);

    // If the new name now matches another class name in the table, every class under that name is
    // renamed in turn, which may cascade further.
    Hashtable modulesForClass = (Hashtable)classTable.get(ct.getPackageName() + 
      "." + 
      newName);
    if (modulesForClass == null)
      return;
    Enumeration f = modulesForClass.keys();
    while (f.hasMoreElements()) {
      String moduleName = (String)f.nextElement();
      Vector v = (Vector)modulesForClass.get(moduleName);
      for (int i = 0; i < v.size(); ++i) {
        ct = (DebugClass)v.elementAt(i);
        renameTo(classTable, ct, 
          ct.getSimpleName() + "$" + 
          moduleName);
      }
    }
  }

  // Classes defined in more than one module get the module name appended to their name.
  void resolveDuplicateClasses(DebugModule[] debugModules, int[] modules)
  {
    Hashtable classTable = new Hashtable();

    for (int j = 0; j < debugModules.length; ++j) {
      DebugModule dm = debugModules[j];

      if (dm == null) {
        continue;
      }

      for (int i = 0; i < dm.getTypeCount(); ++i) {
        ObjectType t = dm.getType(i);
        if ((t instanceof DebugClass)) {
          DebugClass ct = (DebugClass)t;
          int attr = ct.getAttributes();
          // Classes with the 0x400 attribute bit never count as duplicates and are never renamed.
          if ((attr & 0x400) != 0) {
            continue;
          }
          String className = ct.getName();
          String fileName = ct.getFileName();
          String moduleName = dm.getName();

          // For these classes the module name comes from the parentheses at the end of the file
          // name, e.g. "Foo.java(mod)" gives "mod".
          if(((attr & 0x2000) != 0)&&(fileName.endsWith(")"))) {
        	  int paren = fileName.lastIndexOf("(");
        	  if(paren != -1) {
        		  moduleName = fileName.substring(paren+1);
        		  moduleName = moduleName.substring(0, moduleName.length()-1);
        	  }
          }
          
          // The suffix is normalized so that "app-1.cod" and "app.cod" both become "app".
          if(moduleName.endsWith(".cod")) {
        	  moduleName = moduleName.substring(0,moduleName.length()-4);
          }
          int dash = moduleName.lastIndexOf("-");
  		  if(dash != -1) {
  			  moduleName = moduleName.substring(0, dash);
  		  }
          
          Hashtable modulesForClass = (Hashtable)classTable
            .get(className);
          if (modulesForClass == null) {
            modulesForClass = new Hashtable();
            classTable.put(className, 
              modulesForClass);
          }

          Vector v = (Vector)modulesForClass
            .get(moduleName);
          if (v == null) {
            v = new Vector();
            modulesForClass.put(moduleName, v);
          }
          v.addElement(ct);
        }
      }
    }
    Enumeration e = classTable.keys();
    while (e.hasMoreElements()) {
      String className = (String)e.nextElement();

      Hashtable modulesForClass = (Hashtable)classTable
        .get(className);

      // Only names found in more than one module are renamed, e.g. a class B in modules x and y
      // becomes B$x and B$y. Duplicates within one module are left alone.
      if (modulesForClass.size() <= 1) {
        continue;
      }

      Enumeration f = modulesForClass.keys();

      while (f.hasMoreElements()) {
        String moduleName = (String)f.nextElement();
        Vector v = (Vector)modulesForClass
          .get(moduleName);
        for (int i = 0; i < v.size(); ++i) {
          DebugClass ct = (DebugClass)v.elementAt(i);
          renameTo(classTable, ct, 
            ct.getSimpleName() + "$" + 
            moduleName);
        }
      }
    }
  }

  protected DebugMethod[] getSortedMethods(DebugModule dm)
  {
    DebugMethod[] ma = (DebugMethod[])_sortedMethods.get(dm);
    if (ma != null) {
      return ma;
    }
    Vector methods = new Vector();

    // Requires resolve to have run for this module; otherwise there is no entry here.
    Vector moduleClasses = (Vector)_moduleClasses.get(dm);
    for (int i = 0; i < moduleClasses.size(); ++i) {
      DebugClass ct = (DebugClass)moduleClasses
        .elementAt(i);
      for (int j = 0; j < ct.getMethodCount(); ++j) {
        methods.addElement(ct.getMethod(j));
      }
    }
    ma = new DebugMethod[methods.size()];
    for (int i = 0; i < ma.length; ++i) {
      ma[i] = (DebugMethod)methods.elementAt(i);
    }

    // The array is sorted by signature offset and cached per module, so it is built only once.
    Arrays.sort(ma, new MethodComparator());
    _sortedMethods.put(dm, ma);
    return ma;
  }

  File findDebugFileInCodePath(String moduleName)
  {
    File f = null;
    if (!versionCheck(1, 1))
      return null;
    String path = "";

    // The code path is asked for only when not on a device; an IDEError is ignored and the lookup
    // falls through to the next location.
    if (!_isDevice) {
      try {
        cmd(110, moduleName);
        path = stringReply();
      }
      catch (IDEError idee) {
      }
    }
    if (path.length() != 0) {
      f = new File(path + File.separator + moduleName + 
        ".debug");
      if (f.exists()) {
        return f;
      }
    }
    // In RIM mode the file is also looked for in "../Debug" next to the host's home path.
    if (host.getInRIMMode()) {
      f = new File(host.getHomePath() + File.separator +
        ".." + File.separator + "Debug" + 
        File.separator + moduleName + ".debug");
      if (f.exists()) {
        return f;
      }
    }
    return null;
  }

  static class ClassFileEntry
  {
    public void finalize() throws Throwable
    {
      ObjectCounter.remove(this);
      super.finalize();
    }

    ClassFileEntry()
    {
      ObjectCounter.add(this);
    }


    public InputStream stream;
    public DebugModule module;
    public int index;
    public boolean loaded;
  }

  // Reads a whole file into memory; the copy is reused while the file is unchanged
  // and not open, and the cache is dropped when a file from another directory is read.
  static class CachedFileStream extends InputStream
  {
    static Hashtable cache = new Hashtable();
    static String lastDirectory;
    byte[] bytes;
    int position;
    long lastModified;
    boolean open;

    public static CachedFileStream getCachedStream(File file) throws IOException
    {
      CachedFileStream cached = 
        (CachedFileStream)cache.get(file);

      // A cached copy is reused only if the file has not changed and the copy was closed, so two
      // open readers never share one position.
      if ((cached == null) || 
        (file.lastModified() != cached.lastModified) || 
        (cached.open))
      {
        String path = file.getParent();
        if ((lastDirectory != null) && 
          (!lastDirectory.equals(path)))
        {
          // The cache only ever holds files from a single directory.
          cache.clear();
        }
        lastDirectory = path;

        cached = new CachedFileStream(file);
      }
      else {
        cached.position = 0;
      }
      cache.put(file, cached);
      return cached;
    }

    private CachedFileStream(File file)
      throws IOException
    {
      FileInputStream fin = new FileInputStream(file);
      // available() is taken as the whole file size, and the loop keeps reading until that many
      // bytes are in.
      int avail = fin.available();

      lastModified = file.lastModified();
      bytes = new byte[avail];

      int i = 0;
      do {
        int read = fin.read(bytes, i, avail);
        avail -= read;
        i += read;
      }
      while (avail != 0);

      fin.close();
      // A new stream counts as open until close() is called, which blocks reuse until then.
      open = true;
    }

    public int available()
    {
      return bytes.length - position;
    }

    public void close()
    {
      open = false;
    }

    public void mark(int readlimit)
    {
    }

    public boolean markSupported()
    {
      return false;
    }

    public int read()
    {
      if (position < bytes.length) {
        return bytes[(position++)] & 0xFF;
      }
      return -1;
    }

    public int read(byte[] b)
    {
      return read(b, 0, b.length);
    }

    public int read(byte[] b, int off, int len)
    {
      // Reads are clamped to the bytes left; at the end of the data this returns 0, not -1.
      if (len > available())
      {
        len = available();
      }
      System.arraycopy(bytes, position, b, off, len);
      position += len;

      return len;
    }

    public void reset() {
    }

    public long skip(long n) {
      // Skips are clamped to the bytes left.
      if (n > available()) {
        n = available();
      }
      position += (int)n;
      return n;
    }
  }
}
