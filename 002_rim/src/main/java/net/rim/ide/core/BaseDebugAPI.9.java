package net.rim.ide.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import net.rim.bigjar.BigJarEntry;
import net.rim.tools.compiler.debug.DebugClassType;
import net.rim.tools.compiler.debug.DebugField;
import net.rim.tools.compiler.debug.DebugLine;
import net.rim.tools.compiler.debug.DebugLocal;
import net.rim.tools.compiler.debug.DebugMethod;
import net.rim.tools.compiler.debug.DebugModule;
import net.rim.tools.compiler.debug.DebugScope;

/**
 * Base implementation of the debugger API.
 *
 * <p>The DebugAPIHost supplies the environment (bundle directories,
 * temporary paths, profiling settings and messages) for the link to the VM.
 */
public class BaseDebugAPI
    implements VMConst {

  /**
   * Return the first line of the text file containing bundle information.<p>
   * The needed information is the name of the bundle file,
   * and it is usually just one line long.
   * @return null if any error is encountered, otherwise the name of
   *         the bundle file.
   */
  String readBundleInfo(File f) {
    try {
      FileInputStream in = new FileInputStream(f);
      BufferedReader rdr = new BufferedReader(
          new InputStreamReader(in), Math.max(1, in.available()));
      // An empty file gives null here, which callers treat the same as a read error.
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
    if (host.getInRIMMode() && DebugLog.want_modules()) {
      DebugLog.log(moduleName + ":" + Integer.toHexString(moduleTimeStamp));
    }
    // Offline mode returns before any file access, so no bundle is found.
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
      // The path inside the bundle directory is returned, not the cached copy. Existence is
      // checked only through the cache.
      return bundleFile;
    }

    // Otherwise fall back to a matching .err file, if there is one
    bundleFile = new File(bundleDirectory.getPath() + File.separator +
                          info + ".err");
    // The .err file is checked directly, not through cacheFile().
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
              int debugTimeStamp = DebugModule.peekTimeStamp(debugFile);
              if (debugTimeStamp == moduleTimeStamp) {
                continue;
              }
            }

            File bundleFile = getBundleFileFromCodFile(bundleDirectory,
                                                       moduleName,
                                                       moduleTimeStamp);
            if (bundleFile != null) {
              // Bundles are deduplicated by path, so one found for several modules or directories
              // is added once, in order of first discovery.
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
        // Both modules must resolve to the same bundle, and the first directory where they do
        // wins.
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
    // This is a plain prefix test of the canonical path against the temp directory.
    return Util.getCanonicalFile(f).getPath()
        .startsWith(host.getTempPath());
  }

  /**
   * Returns an array of the temporary directories that the source jars
   * are extracted into
   */
  public File[] getSourcePath() {
    File[] f = new File[sourceJars.size()];
    for (int i = 0; i < sourceJars.size(); i++) {
      DebugJar jar = (DebugJar) sourceJars.elementAt(i);
      // There is one directory per source jar, in the same order as sourceJars.
      f[i] = Util.getCanonicalFile(Util.makeTempFile(host.getTempPath(), jar.getFileName()));
    }
    return f;
  }

  /**
   * Returns the name of the unpacked source jar file, caching it if necessary
   * @return null if the file doesn't exist in the jar
   */
  public File findInJar(DebugJar jar, String builtFileName) {
    // Jar entry names use forward slashes, while recorded file names use backslashes.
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
    // A file already extracted is reused without being compared to the jar entry.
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
  File findInPreferredJar(DebugClassType cls, String preferredJar) {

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
          // Each occurrence of root is tried in turn, and the rest of the path after it becomes
          // the entry name. With root "src\", "c:\work\src\net\rim\Foo.java" gives
          // "net\rim\Foo.java".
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
  public File findInJar(DebugClassType cls) {
    // Do we have registered source for the compiled module this came from?
    // This table is indexed on DebugModule
    String preferredJar = null;
    try {
      DebugModule dm = getDebugModule(cls.getModuleId());
      preferredJar = (String) _debugJarAssociations.get(dm);
    }
    catch (IDEError idee) {
      // ignored, treated as no associated jar
    }
    // No jar? Then we won't find the source here
    if (preferredJar == null) {
      return null;
    }

    // The associated jar is searched first. If that fails, every source jar is searched.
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
    return (ProfileData) _cache.profileData;
  }

  /**
   * This is the nesting depth used by the dump helpers.
   */
  int _indent;

  /**
   * Load the profile data from the VM, writing it to out as it goes
   */
  public void dumpProfileData(PrintStream out) throws IDEError {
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

      // The VM is queried only when the cache is empty; otherwise the cached data is reused.
      if (_cache.profileData == null) {
        loadProfileData( (PrintStream) null);
      }
      currentProfile = cachedProfileData();
    }
    return currentProfile;
  }

  String escape(String str) {
    str = Util.replace(str, "<", "&lt;");
    // Only angle brackets are replaced; other characters pass through unchanged.
    return Util.replace(str, ">", "&gt;");
  }

  /**
   * Get the profile data from the running program
   */
  private synchronized void loadProfileData(PrintStream out) throws IDEError {
    try {
      cmd(48);
      long gcRamTicks = longReply();
      int gcRamCount = getInt();
      long gcFullTicks = getLong();
      int gcFullCount = getInt();
      long idleTicks = getLong();
      int idleCount = getInt();
      // This must be set first, because every later step adds into cachedProfileData().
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
          int maxSection = getUnsignedShort();
          // Both arrays are sized by the count the VM sent. If more entries arrive, the
          // out-of-bounds error is caught below, leaving the profile partly filled and not
          // summarized.
          int[] sections = new int[total];
          int[] offsets = new int[total];
          int index = 0;
          // Holds methods already seen in the trace frames of the current sample. A repeat is
          // dropped, so a recursive method counts once per sample.
          Hashtable recursionCheck = new Hashtable();
          int cs = unsignedShortReply();
          boolean first = true;
          // Collect up call stacks and put them in one list
          while (cs != 0) {
            boolean trace;
            // A section number up to maxSection starts a new sample. Larger numbers are trace
            // frames that belong to the sample read before them.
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
            // Trace sections arrive offset by maxSection; subtracting it gives the module number
            // used for the lookup. With maxSection 200, cs 205 gives module 5.
            if (realCS >= maxSection) {
              realCS -= maxSection;
            }

            DebugMethod method = getDebugMethod(new DebugAddress(realCS, ip));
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
            // Zero ends the current batch. The next reply either continues the list or, if it is
            // also zero, ends it.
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
            // Trace entries still create a flat entry for their address, but they add no ticks.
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
          ht = new Hashtable();
          // Each entry is paired with the entry before it, so the loop has to start at 1.
          for (int i = 1; i < index; i++) { // START AT 1!!!!
            int moduleNum = sections[i];
            if (moduleNum < maxSection) {
              continue;
            }
            moduleNum -= maxSection;
            if (getDebugModule(moduleNum) != null) {
              int ip = offsets[i];
              int prevIp = offsets[i - 1];
              // A key with a zero caller counts every trace hit at this address, whatever the
              // caller.
              Long key = CallInfo.key(moduleNum, ip, 0, 0);
              CallInfo ci = (CallInfo) ht.get(key);
              if (ci == null) {
                ci = new CallInfo();
                ci.cs = moduleNum;
                ci.ip = ip;
                ht.put(key, ci);
              }
              ci.ticks++;
              // The edge is counted only when the previous entry is also a trace frame in a loaded
              // module.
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
        int[] modules = getModules();
        for (int i = 0; i < modules.length; i++) {
          int moduleNum = modules[i];
          DebugModule module = getDebugModule(moduleNum);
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

        for (int i = 0; i < modules.length; i++) {
          int moduleNum = modules[i];
          DebugModule module = getDebugModule(moduleNum);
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

                // A zero section and offset mark a record with no callee, and it is kept as is.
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
                // The next ip is read before the skip below, so that continue leaves the stream at
                // the start of the next record.
                nextIp = getInt();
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
      // Any failure, including a short or malformed reply, is printed and swallowed. The cache
      // keeps whatever was already added, and summarize() is skipped.
      th.printStackTrace();
    }
    finally {
      // The closing tag is written even when loading failed part way.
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
    getProfileData();
  }

  /**
   * Mark the current profile data as out of date
   */
  public void programRanForAWhile() {
    currentProfile = null;
  }

  /**
   * Check if the command makes sense right now
   */
  public boolean canRefreshProfileData() {
    // Refresh is offered while no profile is shown, or while the shown one is not the cached one.
    return currentProfile == null || currentProfile != _cache.profileData;
  }

  /**
   * Check if the command makes sense right now
   */
  public boolean canClearProfileData() {
    if (isRunning()) {
      return true;
    }
    // profileData is the baseline stored by clearProfile(). While the program is stopped, clearing
    // is offered only when the shown data differs from that baseline.
    return currentProfile != null &&
        currentProfile != profileData;
  }

  public synchronized void clearProfile() throws IDEError {
    cmd(52);
    noReply();
    _cache.profileData = null;
    currentProfile = null;
    // The data is reloaded right after the reset, and the result becomes the baseline that
    // canClearProfileData() compares against.
    getProfileData();
    this.profileData = currentProfile;
  }

  public synchronized boolean setProfileType(int type) throws IDEError {
    // Each type is lowered to 0 when the VM protocol is older than the version that introduced it.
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
    // Sampling types answer with an int, and zero means the VM refused the type.
    if (type == 11 || type == 12) {
      int v = intReply();
      ok = (v != 0);

      // Only protocol 1.41 and later accept command 158.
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

  protected void dumpField(DebugField f) {
    sayln(f.getFullName());
    // Detail lines are indented one level under the name, and the level is restored afterwards.
    _indent++;
    sayln("Offset: " + f.getOffset());
    sayln("Attribute: " + attributeText(f.getAttributes()));
    _indent--;
  }

  protected void dumpLine(DebugLine l) {
    sayln("offset=" + Util.hex(l.getOffset())
          + " line=" + l.getLine());
  }

  protected void dumpScope(DebugScope s) {
    sayln("Scope: " + Util.hex(s.getStart()) + ":" +
          Util.hex(s.getEnd()));
  }

  protected void dumpLocal(DebugLocal l) {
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
        dumpLine((DebugLine) lines[i]);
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

  protected CachedInfo _cache;

  private DebugAPIHost host;

  protected Hashtable _debugJarAssociations = new Hashtable();
  private Vector breakpointList = new Vector();
  private Vector sourceJars = new Vector();
  private ProfileData currentProfile, profileData;
  private Hashtable debugInfoCache = new Hashtable();
  private static final int DEBUG_STATE_SECOND = 2;
  private static final int DEBUG_STATE_THIRD = 3;

  static class CallInfo {
    int cs;
    long ticks;
    int ip;
    int prevCs;
    int prevIp;
    int count;

    /**
     * Packs four 16-bit values into one long, high to low, so each call edge gets a distinct key
     * while every value fits in 16 bits. For example cs 3, ip 0x10, section 0, offset 0 give
     * 0x0003001000000000.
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

    static Integer key(int cs, int ip) {
      // cs fills the high half and ip the low 16 bits, e.g. cs 2 and ip 5 give 0x20005 (131077).
      // cs is not masked, so only its low 16 bits keep it distinct from other keys.
      return new Integer( (cs << 16) + (ip & 0xffff));
    }
  }
}
