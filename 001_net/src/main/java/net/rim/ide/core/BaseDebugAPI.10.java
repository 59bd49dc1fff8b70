package net.rim.ide.core;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import net.rim.jar.JarArchive;
import net.rim.jar.JarEntryInfo;
import net.rim.debug.file.model.DebugClass;
import net.rim.debug.file.model.DebugMethod;
import net.rim.debug.file.model.DebugModule;

/**
 * Provides facilities to support debug model implementation.
 */
public class BaseDebugAPI implements VMConst {
  /**
   * Interface for streaming output...
   */
  public interface ByteSink {
    /**
     * Write bytes.
     * @param b The bytes to write.
     * @param n The index of the first byte.
     * @param c The number of bytes to write.
     * @exception IOException on I/O error.
     */
    public void write(byte[] b, int n, int c) throws IOException;

    /**
     * Flush output should there be any.
     * @exception IOException on I/O error.
     */
    public void flush() throws IOException;
  }

  /**
   * size holds one of the *_TYPE constants below, and isArray marks an entry read after "! search
   * first".
   */
  static class BaseTypeInfo {
    int size;
    String jarName;
    String filePath;
    String rootPath;
    boolean isArray;

    public static final int BYTE_TYPE = 0;
    public static final int GOTO_TYPE = 1;
    public static final int CASE_TYPE = 2;
    public static final int CHAR_TYPE = 3;
    public static final int INT_TYPE_4 = 4;
    public static final int ELSE_TYPE = 5;
    public static final int INT_TYPE = 6;

    BaseTypeInfo() {
      ObjectCounter.add(this);
    }

    /**
     * @see java.lang.Object#finalize()
     */
    public void finalize() throws Throwable {
      ObjectCounter.remove(this);
      super.finalize();
    }
  }

  // debug file -> jar file
  protected Hashtable _debugJarAssociations = new Hashtable();
  private DebugAPIHost host;
  private String bundleName;
  private Vector debugJars = new Vector();
  private Vector pending = new Vector();
  private Vector bundleEntries = new Vector();
  private Vector debugUnits = new Vector();
  protected ProfileCache _cache;
  private ProfileData currentProfile; // Profile data taken from the cache

  public File cacheFile(File f) throws IDEError {
    File orig = f;
    f = resolveMirror(f);
    // Caching is forced only when a bundle is set, resolveMirror left the path unchanged and
    // CacheNonMirroredFiles is on. Otherwise caching depends on CacheNetworkFiles.
    if (
      bundleName != null
      && f.equals(orig)
      && host.getProperties().getBoolProperty("CacheNonMirroredFiles")
    ) {
      return cacheNetworkFile(f);
    }
    return cacheIfNetwork(f);
  }

  public void runWithProgress(DebugAPIHost host, String title, ProgressRunnable copyTask, String path) throws IDEError {
    ProgressCallback pc = new ProgressCallback() {
      public void setProgress(int complete, int total) {
      }

      public void setTitle(String title) {
      }

      public void done() {
      }
    };
    // The task runs on the calling thread and all progress updates are discarded.
    copyTask.run(pc);
  }

  private File cacheIfNetwork(File f) throws IDEError {
    if (!host.getProperties().getBoolProperty("CacheNetworkFiles")) return f;
    return cacheNetworkFile(f);
  }

  private File cacheNetworkFile(File f) throws IDEError {
    String cachePath = host.getNetworkCachePath();
    // Files already inside the cache are returned as they are, so they are never cached twice.
    if (f.getPath().startsWith(cachePath)) {
      return f;
    }
    File cached = Util.makeTempFile(cachePath, "netcache", f.getPath());
    if (!cached.exists()) {
      // A ".not_exists" marker records a missing source file. Once it exists, later calls skip
      // checking the source and return the cache path, which does not exist, so callers must test
      // exists().
      File cachedNotExists = Util.makeTempFile(cachePath, "netcache", f.getPath() + ".not_exists");
      try {
        if (!cachedNotExists.exists()) {
          // In test mode, every cache miss throws, so the source file is never read.
          if (host.getProperties().getBoolProperty("TestCacheNetworkFiles")) {
            throw new IDEError("Not in cache: " + f);
          }
          else if (!f.exists()) {
            // Record that the file is missing so it is not looked up again
            cachedNotExists.createNewFile();
          }
          else {
            /*
             * No cached version, so copy the file from the file system...
             */
            cached.getName();
            FileCopier copyTask = new FileCopier(f.getPath(), cached.getPath());
            runWithProgress(
              host, "Caching file", copyTask, f.getPath()
            );
            if (copyTask.isFailed()) {
              // The partial copy is removed so a later call does not take it as a complete cached
              // file.
              cached.delete();
              throw new IDEError("Caching cancelled");
            }
          }
        }
      }
      catch (IOException ioe) {
      }
    }
    return cached;
  }

  public boolean haveBuildBundle() {
    // A bundle counts only in RIM mode.
    return host.getInRIMMode() && bundleEntries.size() != 0;
  }

  public void clearBuildBundle() {
    bundleEntries = new Vector();
  }

  public void initBuildBundle() throws IDEError {
    int[] modules = getModules();
    for (int i = 0; i < modules.length; i++) {
      // Print strings are suppressed only for a net_rim_cldc module whose time is below this
      // threshold.
      if (
        getModuleName(modules[i]).equals("net_rim_cldc")
        && getModuleTime(modules[i]) < 1118761518
      ) {
        supressPrintStrings();
      }
    }
    // Clearing comes before adding so entries from an earlier bundle are dropped. setJarFiles runs
    // last so the lists reflect the new entries.
    clearBuildBundle();
    addExtraBundleInfo(modules);
    setJarFiles();
  }

  public void extractNativeSource(File path, boolean justCache) throws IDEError {
    extractBundles(path, BaseTypeInfo.ELSE_TYPE, ".natives", "src", justCache);
  }

  private void extractBundles(File path, int type, String dirExt, String dstDir, boolean justCache) throws IDEError {
    try {
      for (int i = 0; i < bundleEntries.size(); ++i) {
        BaseTypeInfo typeInfo = (BaseTypeInfo)bundleEntries.elementAt(i);
        String dstpath = path.getPath();
        // Only entries whose size equals the requested type are extracted.
        if (typeInfo.size == type) {
          extractFromJarInfo(dstpath, typeInfo, dirExt, dstDir, justCache);
        }
      }
    }
    catch (IOException ioe) {
    }
  }

  /**
   * Extracts the files named in the cached listing of a bundle entry.
   * @param typeInfo @see BaseTypeInfo
   * @param dirExt the extension of the cached listing file
   * @param justCache if <code>true</code> it will just cache the files and not extract
   */
  void extractFromJarInfo(String dstPath, BaseTypeInfo typeInfo, String dirExt, String dstDir, boolean justCache) throws IOException, IDEError {
    File jarTempFile
      = cacheFile(Util.makeTempFile(getSharedJarCacheDirectory(), typeInfo.jarName + "." + typeInfo.rootPath + dirExt));
    if (!jarTempFile.exists()) {
      return;
    }
    // With justCache set, only the listing file is cached.
    if (justCache) return;
    JarArchive jarArchive = new JarArchive(typeInfo.filePath);
    InputStream in = new FileInputStream(jarTempFile);
    // BufferedReader rejects a size of 0, which available() returns for an empty file.
    BufferedReader rdr = new BufferedReader(new InputStreamReader(in), Math.max(1, in.available()));
    // the names stored here always uses "/"...
    while (true) {
      String line = rdr.readLine();
      if (line == null) {
        break;
      }
      line = Util.replace(line, "\\", "/");
      // Only absolute path names, told apart by a colon, are used;
      // the part up to and including ":/" is stripped
      int colon = line.indexOf(":/");
      if (colon == -1) {
        continue;
      }
      // "C:/work/src/a.c" becomes "work/src/a.c", the jar entry name.
      line = line.substring(colon + 2);
      // Names with a ".." segment are skipped so the destination stays under dstPath/dstDir.
      if (hasParentSegment(line)) {
        continue;
      }
      JarEntryInfo entry = jarArchive.find(line);
      if (entry == null) {
        continue;
      }
      InputStream entryStream = null;
      try {
        entryStream = jarArchive.open(entry);
      }
      catch (IOException ioe) {
        System.out.println("cannot extract " + line);
      }
      if (entryStream == null) {
        continue;
      }
      File dstFile = Util.makeTempFile(dstPath, dstDir, line);
      // An existing destination file is kept, so the first extraction of a name wins.
      if (!dstFile.exists()) {
        // it does not exist but after this it will...
        Util.copyFile(jarArchive.open(entry), dstFile);
      }
      entryStream.close();
    }
    rdr.close();
    in.close();
  }

  /**
   * True only for an exact ".." segment: "a/../b" matches, "a..b/c" does not.
   */
  private static boolean hasParentSegment(String name) {
    String[] parts = name.split("/");
    for (int i = 0; i < parts.length; i++) {
      if (parts[i].equals("..")) {
        return true;
      }
    }
    return false;
  }

  public boolean extractSimulator(File path) {
    boolean haveFledge = false;
    boolean haveJVM = false;
    try {
      for (int i = 0; i < bundleEntries.size(); ++i) {
        BaseTypeInfo typeInfo = (BaseTypeInfo)bundleEntries.elementAt(i);
        String dstpath = path.getPath();
        switch (typeInfo.size) {
          case BaseTypeInfo.CASE_TYPE: {
            // A rootPath of "." marks a bare file: filePath is the executable itself, and every
            // ".exe" in the path is replaced to find the .dat.
            if (typeInfo.rootPath.equals(".")) {
              // Files not contained in a jar are copied directly.
              String exe = typeInfo.filePath;
              String dat = exe.replace(".exe", ".dat");
              if (DebugLog.want_debug()) {
                DebugLog.log("Copying fledge from: " + exe);
              }
              Util.copyFile(exe, dstpath + File.separator + "fledge.exe");
              Util.copyFile(dat, dstpath + File.separator + "fledge.dat");
            }
            else {
              JarArchive jarArchive = new JarArchive(typeInfo.filePath);
              JarEntryInfo entry = jarArchive.find(typeInfo.rootPath + "fledge.exe");
              if (entry == null) {
                break;
              }
              if (DebugLog.want_debug()) {
                DebugLog.log("Extracting fledge from: " + typeInfo.filePath);
              }
              InputStream entryStream = jarArchive.open(entry);
              try {
                Util.copyFile(jarArchive.open(entry), new File(dstpath + File.separator + "fledge.exe"));
              }
              catch (IOException ioe) {
                break;
              }
              entryStream.close();

              entry = jarArchive.find(typeInfo.rootPath + "fledge.dat");
              if (entry == null) {
                break;
              }
              entryStream = jarArchive.open(entry);
              try {
                Util.copyFile(jarArchive.open(entry), new File(dstpath + File.separator + "fledge.dat"));
              }
              catch (IOException ioe) {
                break;
              }
              entryStream.close();
            }
            // Reached only after both files were copied; a missing entry or a failed copy leaves
            // haveFledge unchanged.
            haveFledge = true;
          }
          break;
          case BaseTypeInfo.CHAR_TYPE: {
            if (typeInfo.rootPath.equals(".")) {
              // Files not contained in a jar are copied directly.
              String dll = typeInfo.filePath;
              String pdb = dll.replace(".dll", ".pdb");
              if (DebugLog.want_debug()) {
                DebugLog.log("Copying JVM from: " + dll);
              }
              Util.copyFile(dll, path.getPath() + File.separator + "JvmFledgeSimulator.dll");
              if (DebugLog.want_debug()) {
                DebugLog.log("Copying JVM from: " + pdb);
              }
              Util.copyFile(pdb, path.getPath() + File.separator + "JvmFledgeSimulator.pdb");
            }
            else {
              if (DebugLog.want_debug()) {
                DebugLog.log("Extracting JVM from: " + typeInfo.filePath);
              }
              InputStream entryStream;
              JarArchive jarArchive = new JarArchive(typeInfo.filePath);
              JarEntryInfo entry = jarArchive.find(typeInfo.rootPath + "JvmFledgeSimulator.dll");
              // It is okay if this is missing.
              if (entry != null) {
                entryStream = jarArchive.open(entry);
                Util.copyFile(jarArchive.open(entry), new File(dstpath + File.separator + "JvmFledgeSimulator.dll"));
                entryStream.close();
              }
              // Extract the simulator's .pdb file too if it's available
              entry = jarArchive.find(typeInfo.rootPath + "JvmFledgeSimulator.pdb");
              if (entry != null) {
                entryStream = jarArchive.open(entry);
                Util.copyFile(jarArchive.open(entry), new File(dstpath + File.separator + "JvmFledgeSimulator.pdb"));
                entryStream.close();
              }
            }
            // Set even when the jar holds neither file.
            haveJVM = true;
          }
          break;
          default:
            break;
        }
      }
    }
    catch (IOException ioe) {
    }
    // True only when both a Fledge entry and a JvmFledgeSimulator entry were handled.
    return haveFledge && haveJVM;
  }

  void addBuildBundle(String fileName) throws IDEError {
    if (fileName == null) {
      return;
    }
    File f = cacheFile(new File(fileName));
    if (!f.exists()) {
      host.error("ErrorFileNotFound", f);
      return;
    }
    try {
      FileInputStream in = new FileInputStream(f);
      BufferedReader rdr = new BufferedReader(new InputStreamReader(in), Math.max(1, in.available()));
      boolean searchFirst = false;
      while (true) {
        BaseTypeInfo typeInfo;
        String line = rdr.readLine();
        if (line == null) {
          break;
        }
        // a "! search first" line marks the entries after it
        // to be searched first
        if (line.startsWith("! search first")) {
          searchFirst = true;
          continue;
        }
        if (line.startsWith("#")) {
          continue;
        }
        typeInfo = new BaseTypeInfo();
        // searchFirst stays true for every later line in the file once a "! search first" line is
        // seen.
        typeInfo.isArray = searchFirst;
        // Each line has the form type,jarFile,rootPath. "Source,c:\b\src.jar,src\" gives rootPath
        // "src/". Tokens after the third are ignored.
        StringTokenizer tok = new StringTokenizer(line, ",");
        if (!tok.hasMoreTokens()) {
          host.error("ErrorCorruptPropertyFile", f);
        }
        String type = tok.nextToken();
        if (!tok.hasMoreTokens()) {
          host.error("ErrorCorruptPropertyFile", f);
        }
        String jarFile = tok.nextToken();
        typeInfo.jarName = jarFile;
        typeInfo.filePath = cacheFile(new File(jarFile)).getPath();
        jarFile = jarFile.toLowerCase();
        if (!tok.hasMoreTokens()) {
          host.error("ErrorCorruptPropertyFile", f);
        }
        // always using /, do not mix or we will not match...
        typeInfo.rootPath = Util.replace(tok.nextToken(), "\\", "/");
        if (type.compareToIgnoreCase("Debug") == 0) {
          typeInfo.size = BaseTypeInfo.BYTE_TYPE;
        }
        else if (type.compareToIgnoreCase("Source") == 0) {
          typeInfo.size = BaseTypeInfo.GOTO_TYPE;
        }
        else if (type.compareToIgnoreCase("Fledge") == 0) {
          // jarFile is lowercased here and its last four characters are dropped.
          // "c:\sim\fledge.exe" caches "c:\sim\fledge.dat" next to it. A name shorter than four
          // characters throws StringIndexOutOfBoundsException.
          cacheFile(new File(jarFile.substring(0, jarFile.length() - 4) + ".dat"));
          typeInfo.size = BaseTypeInfo.CASE_TYPE;
        }
        else if (type.compareToIgnoreCase("JvmFledgeSimulator") == 0) {
          // Same derivation as for Fledge: "jvm.dll" caches "jvm.pdb", so the companion file is
          // cached alongside the DLL.
          cacheFile(new File(jarFile.substring(0, jarFile.length() - 4) + ".pdb"));
          typeInfo.size = BaseTypeInfo.CHAR_TYPE;
        }
        else if (type.compareToIgnoreCase("Special") == 0) {
          typeInfo.size = BaseTypeInfo.INT_TYPE_4;
        }
        else if (type.compareToIgnoreCase("NativeSource") == 0) {
          typeInfo.size = BaseTypeInfo.ELSE_TYPE;
        }
        else if (type.compareToIgnoreCase("Jars") == 0) {
          typeInfo.size = BaseTypeInfo.INT_TYPE;
        }
        else {
          // Unknown types add no entry, though the jar named on the line has already been passed
          // to cacheFile.
          continue;
        }
        File f2 = new File(typeInfo.filePath);
        if (!f2.exists()) {
          host.error("ErrorFileNotFound", f2);
        }
        bundleEntries.add(typeInfo);
      }
    }
    catch (IOException e) {
      host.error(new IDEError(e));
    }
  }

  public void setJarFiles() {
    // The three lists are rebuilt from bundleEntries on each call, so repeated calls do not
    // duplicate jars.
    debugJars = new Vector();
    pending = new Vector();
    debugUnits = new Vector();
    for (int i = 0; i < bundleEntries.size(); ++i) {
      BaseTypeInfo typeInfo = (BaseTypeInfo)bundleEntries.elementAt(i);
      // Only Debug, Source and Jars entries become DebugJar objects. Fledge, JvmFledgeSimulator,
      // Special and NativeSource entries live only in bundleEntries.
      Vector addTo = null;
      if (typeInfo.size == BaseTypeInfo.BYTE_TYPE) {
        addTo = debugJars;
      }
      else if (typeInfo.size == BaseTypeInfo.GOTO_TYPE) {
        addTo = debugUnits;
      }
      else if (typeInfo.size == BaseTypeInfo.INT_TYPE) {
        addTo = pending;
      }
      if (addTo != null) {
        DebugJar adj = new DebugJar(typeInfo.filePath, typeInfo.rootPath, typeInfo.jarName);
        if (typeInfo.isArray) {
          // Search-first entries go to the front, so among several of them the last one read is
          // searched first.
          addTo.insertElementAt(adj, 0);
        }
        else {
          addTo.addElement(adj);
        }
      }
    }
  }

  int getDebugTime(String name) {
    try {
      FileInputStream fin = new FileInputStream(name);
      DebugModule dm = new DebugModule(new DataInputStream(fin));
      int time = dm.getTimeStamp();
      fin.close();
      return time;
    }
    catch (Throwable th) {
      // Any failure, including a missing or malformed file, yields 0.
      return 0;
    }
  }

  String readBundleInfo(File f) {
    try {
      FileInputStream in = new FileInputStream(f);
      BufferedReader rdr = new BufferedReader(new InputStreamReader(in), Math.max(1, in.available()));
      // read first line
      String line = rdr.readLine();
      // Only the first line is read.
      in.close();
      return line;
    }
    catch (IOException ioe) {
    }
    return null;
  }

  File getBundleFileFromCodFile(File bundleDirectory, String moduleName, int moduleTimeStamp) throws IDEError {
    if (host.getInRIMMode() && DebugLog.want_modules()) {
      DebugLog.log(moduleName + ":" + Integer.toHexString(moduleTimeStamp));
    }
    // Working offline, no bundle is looked up at all.
    if (host.isWorkOffline()) return null;
    // The bucket is the low 10 bits of the name's hash, 0 to 1023. The lookup path is
    // <bundleDirectory>/ByHash/<bucket>/<moduleName>/<hex time>.txt; time 0x1A2B gives "1a2b.txt",
    // and a negative time gives eight hex digits.
    String hash = "ByHash" + File.separator + (moduleName.hashCode() & 0x3ff);
    File timeStampFile = new File(
      bundleDirectory.getPath()
      + File.separator + hash
      + File.separator + moduleName
      + File.separator + Integer.toHexString(moduleTimeStamp) + ".txt"
    );
    File extraInfo = cacheFile(timeStampFile);
    boolean exists = extraInfo.exists();
    if (!exists) {
      return null;
    }
    String info = readBundleInfo(extraInfo);
    if (info == null) {
      return null;
    }
    // The first line of the timestamp file names the bundle. A .txt bundle is looked up through
    // the cache; the .err file is checked directly and only when the .txt is absent. The uncached
    // path is returned.
    File bundleFile = new File(bundleDirectory.getPath() + File.separator + info + ".txt");
    if (cacheFile(bundleFile).exists()) {
      return bundleFile;
    }
    bundleFile = new File(bundleDirectory.getPath() + File.separator + info + ".err");
    if (bundleFile.exists()) {
      return bundleFile;
    }
    return null;
  }

  void addExtraBundleInfo(int[] modules) throws IDEError {
    Vector extra = new Vector();
    File bundleDirectory = new File(getSharedBundleDirectory());
    if (modules != null) {
      for (int j = 0; j < modules.length; j++) {
        String moduleName = getModuleName(modules[j]);
        // Module names containing '-' are never looked up.
        if (moduleName.indexOf('-') != -1) continue;
        int moduleTimeStamp = getModuleTime(modules[j]);
        File debugFile = findDebugFileInCodePath(moduleName);
        if (debugFile != null) {
          int debugTimeStamp = DebugModule.readTimeStamp(debugFile);
          // A debug file in the code path that matches the module's time means no bundle is
          // needed.
          if (debugTimeStamp == moduleTimeStamp) {
            continue;
          }
        }
        File bundleFile = getBundleFileFromCodFile(bundleDirectory, moduleName, moduleTimeStamp);
        // Paths are deduplicated so a bundle shared by several modules is read once.
        if (bundleFile != null && !extra.contains(bundleFile.getPath())) {
          extra.addElement(bundleFile.getPath());
        }
      }
    }
    for (int j = 0; j < extra.size(); j++) {
      addBuildBundle((String) extra.elementAt(j));
      if (DebugLog.want_debug()) {
        DebugLog.log("Bundle: " + (String) extra.elementAt(j));
      }
      host.printDebugMessage("Bundle: '" + ((String) extra.elementAt(j)) + "'\n");
    }
  }

  public File setBuildBundle(int cldcTime, int osTime) throws IDEError {
    File bundleDirectory = new File(getSharedBundleDirectory());
    File cldcBundle = getBundleFileFromCodFile(
      bundleDirectory,
      "net_rim_cldc",
      cldcTime
    );
    if (cldcBundle == null) {
      return null;
    }
    File osBundle = getBundleFileFromCodFile(
      bundleDirectory,
      "net_rim_os",
      osTime
    );
    if (osBundle == null) {
      return null;
    }
    // Both modules must resolve to the same bundle; otherwise nothing is added.
    if (!cldcBundle.equals(osBundle)) {
      return null;
    }
    addBuildBundle(cldcBundle.getPath());
    if (DebugLog.want_debug()) {
      DebugLog.log("Bundle: " + cldcBundle.getPath());
    }
    return cldcBundle;
  }

  public Vector getSourceJars() {
    return debugUnits;
  }

  public boolean haveSourceJars() {
    return debugUnits.size() != 0;
  }

  public boolean isSourceFromJar(File f) {
    // A source counts as from a jar when its canonical path lies under the temp path.
    return Util.getCanonicalFile(f).getPath().startsWith(host.getTempPath());
  }

  public File[] getSourcePath() {
    File[] f = new File[debugUnits.size()];
    for (int i = 0; i < debugUnits.size(); ++i) {
      DebugJar jar = (DebugJar)debugUnits.elementAt(i);
      f[i] = Util.getCanonicalFile(Util.makeTempFile(host.getTempPath(), jar.getFileName()));
    }
    return f;
  }

  public File findInJar(DebugJar jar, String builtFileName) {
    String jarEntryName = Util.replace(builtFileName, "\\", "/");
    if (hasParentSegment(jarEntryName)) {
      return null;
    }
    File jarFile = new File(jar.getFileName());
    JarEntryInfo entry = jar.find(jarEntryName);
    if (entry == null) {
      return null;
    }
    File outputFile = Util.makeTempFile(host.getTempPath(), jarFile.getPath(), jarEntryName);
    // An existing extracted copy is reused without comparing it to the jar entry.
    if (outputFile.exists()) {
      return outputFile;
    }
    try {
      Util.copyFile(jar.getInputStream(entry), outputFile);
    }
    catch (IOException ioe) {
    }
    return outputFile;
  }

  File findInPreferredJar(String fileName, String preferredJar) {
    /*
     * Search the source jars in order; for each occurrence of a jar's
     * root in the file name, look up the rest of the name in that jar.
     */
    for (int i = 0; i < debugUnits.size(); ++i) {
      DebugJar jar = (DebugJar)debugUnits.elementAt(i);
      if (preferredJar != null && !preferredJar.equals(jar.getFileName())) {
        continue;
      }
      String root = jar.getRoot();
      // the file name uses \, so the root is matched with \ too
      root = Util.replace(root, "/", "\\");
      int pos = -1;
      while (true) {
        pos = fileName.indexOf(root, pos + 1);
        if (pos == -1) {
          break;
        }
        String jarEntryName = fileName.substring(pos + root.length());
        File f = findInJar(jar, jarEntryName);
        if (f != null) {
          return f;
        }
      }
    }
    return null;
  }

  public File findInJar(DebugClass cls) {
    String fileName = cls.getSourceName();
    String preferredJar = null;
    try {
      DebugModule dm = getDebugModule(cls.getModule());
      preferredJar = (String)_debugJarAssociations.get(dm);
    }
    catch (IDEError idee) {
    }
    // Without a module-to-jar association nothing is searched. With one, the preferred jar is
    // tried first, then every source jar.
    if (preferredJar == null) {
      return null;
    }
    File f = findInPreferredJar(fileName, preferredJar);
    if (f != null) {
      return f;
    }
    return findInPreferredJar(fileName, null);
  }

  ProfileData cachedProfileData() {
    return (ProfileData) _cache.lockObject;
  }

  public void dumpProfileData(PrintStream out) throws IDEError {
    readProfile(out);
  }

  public ProfileData getProfileData() throws IDEError {
    // The profile is taken from the cache once and reused on later calls.
    if (currentProfile == null) {
      if (_cache.lockObject == null) {
        readProfile((PrintStream) null);
      }
      currentProfile = cachedProfileData();
    }
    return currentProfile;
  }

  static class FlatSample {
    public int major;
    public int minor;
    public long longValue;
    public int count;

    // Packs two values into one key: major in the high 16 bits, minor in the low 16 bits.
    static Integer pack(int major, int minor) {
      // Worked example: major 3 and minor 7 give 0x00030007 = 196615. Minor is masked to its low
      // 16 bits, so -1 becomes 0xFFFF; major bits above 16 are shifted out, so majors over 0xFFFF
      // collide.
      return new Integer((major << 16) + (minor & 0xFFFF));
    }
  }

  static class CacheTables {
    Hashtable entries = new Hashtable();
    Hashtable mappings = new Hashtable();
    Hashtable addresses2 = new Hashtable();
    Hashtable lookups = new Hashtable();
    Hashtable values = new Hashtable();
    Hashtable references = new Hashtable();
    Hashtable indexes = new Hashtable();
    Hashtable addresses = new Hashtable();

    CacheTables() {
      ObjectCounter.add(this);
    }

    /**
     * @see java.lang.Object#finalize()
     */
    public void finalize() throws Throwable {
      ObjectCounter.remove(this);
      super.finalize();
    }

  }

  /**
   * A thread's position: its address, the method there and the source line.
   */
  protected class ThreadLocation {
    protected int thread;
    protected DebugAddress address;
    protected DebugMethod method;
    protected int line;

    /**
     * @see java.lang.Object#finalize()
     */
    public void finalize() throws Throwable {
      ObjectCounter.remove(this);
      super.finalize();
    }

    ThreadLocation(int thread, DebugAddress where) {
      ObjectCounter.add(this);
      this.thread = thread;
      address = where;
      method = BaseDebugAPI.this.getDebugMethod(address);
      // A line of 0 means unknown: either no method or no line at this IP.
      if (method == null) {
        line = 0;
      }
      else {
        line = BaseDebugAPI.this.getLine(method, where.getIP());
        // an unknown line is stored as 0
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

    int getLineNumber() {
      return line;
    }

    int getThread() {
      return thread;
    }
  }
}
