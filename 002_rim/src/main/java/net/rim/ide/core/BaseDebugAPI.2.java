package net.rim.ide.core;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import net.rim.bigjar.BigJarEntry;
import net.rim.tools.compiler.debug.DebugClassType;
import net.rim.tools.compiler.debug.DebugMethod;
import net.rim.tools.compiler.debug.DebugModule;
import net.rim.tools.compiler.debug.DebugScope;
import net.rim.tools.compiler.debug.DebugType;

public class BaseDebugAPI implements VMConst {
    private DebugAPIHost host;
    
    // Streams opened for Debug Files.
    protected Vector _streams = new Vector();
    // Debug Modules opened.
    protected Vector _openDebugModules = new Vector();

    /** true if the debugged process is running on the device. */
    protected boolean _isDevice;

    /** the name of the simulator session */
    protected String _simulatorSessionName = null;

    /** cache of debug modules, indexed by module ID **/
    protected Vector _modules = new Vector();


    /** fast lookup for classes, indexed by full name **/
    protected Hashtable _classLookup = new Hashtable();
    /** class methods sorted by scope, ready for address lookup **/
    protected Hashtable _sortedMethods = new Hashtable();
    /** Debug Modules that have been resolved **/
    protected Hashtable _resolvedModules = new Hashtable();
    /** class arrays indexed by offset **/
    protected Hashtable _indexedClasses = new Hashtable();
    /** classes of each Debug Module **/
    protected Hashtable _moduleClasses = new Hashtable();
    /** Mappings of filenames to class type vectors **/
    protected Hashtable _fileClasses = new Hashtable();
    /** Mappings between Debug Modules and Debug Jars that contain them **/
    protected Hashtable _debugJarAssociations = new Hashtable();
    /** extracted JAR Files mapped to the folders that hold them **/
    protected Hashtable _jarsAndSource = new Hashtable();
    /** all debug files found by this Debug API in this session **/
    protected Vector _allDebugFiles = new Vector();

    /** the loaded classes, kept sorted. */
    protected Vector _sortedClasses;

    /** true if we should not sort classes... when a large quantity
     * of debuginfo is being loaded, it is better just to load it, and then
     * sort it all at the end.
     */
    protected boolean _dontSortClasses;

    /** true if sorting was skipped while _dontSortClasses was set */
    protected boolean _classesNeedSort;

    /** DebugJars searched for debug files in RIM mode. */
    private Vector debugJars = new Vector();
    
    /** Other DebugJars searched for module jar files. */
    private Vector breakpointList = new Vector();
    private ProfileData profileData;
    /** Simulator directory in which a debug file was last found. */
    private String lastSessionName;

    // Names of modules for which debug info was not found.
    private Vector breakpointAddresses = new Vector();
    private Hashtable moduleTimeStamps = new Hashtable();
    private boolean criticalInfoReported = false;
    // Set when missing debug info should be warned about.
    private boolean debugStarted;
    private Hashtable entryTable = new Hashtable();
    private static final int TYPE_2 = 2;
    private static final int TYPE_3 = 3;

    /**
     * Sorts methods on code address
     */
    protected static class MethodCompare implements Comparator {
        /**
         * Instances are counted from construction until finalization.
         */
        public void finalize() throws Throwable {
            ObjectCounter.remove(this);
            super.finalize();
        }

        MethodCompare() {
            ObjectCounter.add(this);
        }

        public int compare(Object o1, Object o2) {
            // if one of the objects is a DebugMethod it must be converted to a DebugScope
            final DebugScope s1 = o1 instanceof DebugMethod ? ((DebugMethod) o1).getScope() : (DebugScope) o1;
            final DebugScope s2 = o2 instanceof DebugMethod ? ((DebugMethod) o2).getScope() : (DebugScope) o2;
            return s1.getStart() - s2.getStart();
        }
    }

    protected void resolve(DebugModule dm, int module) {
        // skip modules we have already loaded.
        if (_resolvedModules.get(dm) != null) {
            return;
        }

        Vector moduleClasses = new Vector();
        int maxOffset = 0;
        int numClasses = 0;
        for (int i = 0; i < dm.getNumTypes(); i++) {
            DebugType t = dm.getType(i);
            if (t instanceof DebugClassType) {
                DebugClassType ct = (DebugClassType) t;
                // Only classes not yet claimed by a module are taken. A class type seen again
                // through another module keeps its first module ID and is not indexed twice.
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
        // The array is indexed directly by class offset, so it is sized to the largest offset plus
        // one. It has at least one slot even when the module has no classes. Negative offsets are
        // never stored.
        DebugClassType classes[] = new DebugClassType[maxOffset + 1];

        for (int i = 0; i < moduleClasses.size(); i++) {
            DebugClassType ct = (DebugClassType) moduleClasses.elementAt(i);
            // Classes with no fields, statics, methods or interfaces are still indexed by offset
            // but are kept out of name lookup, the sorted list and the per-file lists.
            if (ct.getNumFields() != 0 || ct.getNumStatics() != 0 || ct.getNumMethods() != 0 || ct.getNumInterfaces() != 0) {
                _classLookup.put(ct.getFullName(), ct);
                // _sortedClasses must already exist before any module is resolved.
                _sortedClasses.addElement(ct);

                final String fileName = ct.getFileName();
                Vector v = (Vector) _fileClasses.get(fileName);
                if (v == null) {
                    v = new Vector();
                    _fileClasses.put(fileName, v);
                }
                v.addElement(ct);
            }
            if (ct.getOffset() >= 0) {
                classes[ct.getOffset()] = ct;
            }
        }

        if (!_dontSortClasses) {
            sortClasses();
        } else {
            // sorting was disabled, we still need to do it later,
            // mark this point, so caller can decide when to sort.
            _classesNeedSort = true;
        }

        _resolvedModules.put(dm, dm);
        _indexedClasses.put(dm, classes);
        _moduleClasses.put(dm, moduleClasses);
        resolveSourceLocations(moduleClasses);
    }

    void renameTo(Hashtable classTable, DebugClassType ct, String newName) {
        // The rename is logged only for classes without the 0x2000 attribute, and only when debug
        // logging is on.
        if ((ct.getAttributes() & 0x2000) == 0 && DebugLog.want_debug()) {
            DebugLog.log(Util.subst(Resources.get("ErrorClassRenamed"), ct.getFullName(), newName));
        }

        ct.setName(newName);
        // If the new name equals a class name already in the table, those classes are renamed as
        // well by appending their own module name. A class already named a.B$foo in module baz
        // therefore becomes a.B$foo$baz.
        Hashtable modulesForClass = (Hashtable) classTable.get(ct.getPackageName() + "." + newName);
        if (modulesForClass == null) {
            return;
        }

        // Go through all the classes whose name collided
        for (Enumeration f = modulesForClass.keys(); f.hasMoreElements();) {
            String moduleName = (String) f.nextElement();
            Vector v = (Vector) modulesForClass.get(moduleName);
            for (int i = 0; i < v.size(); i++) {
                ct = (DebugClassType) v.elementAt(i);
                renameTo(classTable, ct, ct.getName() + "$" + moduleName);
            }
        }
    }

    void resolveDuplicateClasses(DebugModule[] debugModules, int[] modules) {
        // Class table
        Hashtable classTable = new Hashtable();

        for (int j = 0; j < debugModules.length; j++) {
            DebugModule dm = debugModules[j];
            if (dm == null) {
                continue;
            }
            for (int i = 0; i < dm.getNumTypes(); i++) {
                DebugType t = dm.getType(i);
                if (!(t instanceof DebugClassType)) {
                    continue;
                }

                // Build a hash table that has classes with collided names, so we can remap names.
                DebugClassType ct = (DebugClassType) t;
                final int attr = ct.getAttributes();
                if ((attr & 0x400) != 0) {
                    continue;
                }
                final String className = ct.getFullName();
                final String fileName = ct.getFileName();
                String moduleName = dm.getName();

                // Old style: filename.java(modulename)
                if ((attr & 0x2000) != 0 && fileName.endsWith(")")) {
                    int paren = fileName.lastIndexOf("(");
                    if (paren != -1) {
                        moduleName = fileName.substring(paren + 1);
                        moduleName = moduleName.substring(0, moduleName.length() - 1);
                    }
                }
                if (moduleName.endsWith(".cod")) {
                    moduleName = moduleName.substring(0, moduleName.length() - 4);
                }
                // Everything from the last dash is dropped, so "net_rim_foo-1" becomes
                // "net_rim_foo". All sibling parts then group under one module name.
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
            // A class counts as colliding only when it appears under more than one module name.
            // Several entries under one module name are left alone.
            if (modulesForClass.size() <= 1) {
                continue; // no collisions.  Go to next class.
            }

            // Go through all the classes whose name collided
            for (Enumeration f = modulesForClass.keys(); f.hasMoreElements();) {
                String moduleName = (String) f.nextElement();
                Vector v = (Vector) modulesForClass.get(moduleName);

                for (int i = 0; i < v.size(); i++) {
                    DebugClassType ct = (DebugClassType) v.elementAt(i);
                    // For example, a.B defined in modules foo and bar becomes a.B$foo and a.B$bar.
                    renameTo(classTable, ct, ct.getName() + '$' + moduleName);
                }
            }
        }
    }

    /**
     * Built once per module and cached. resolve must already have run for dm, since its class list
     * is read without a null check.
     */
    protected DebugMethod[] getSortedMethods(DebugModule dm) {
        DebugMethod[] ma = (DebugMethod[]) _sortedMethods.get(dm);
        if (ma != null) {
            return ma;
        }

        // Collect the methods of all classes in the module
        Vector methods = new Vector();
        Vector moduleClasses = (Vector) _moduleClasses.get(dm);
        for (int i = 0; i < moduleClasses.size(); i++) {
            DebugClassType ct = (DebugClassType) moduleClasses.elementAt(i);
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
        File f = null;

        // no point trying if we don't have the debugger package.
        if (!versionCheck(1, 1)) {
            return null;
        }

        // Try getting debug file from CODE_PATH directory
        String path = "";
        if (!_isDevice) {
            try {
                // Asks the debugger for the module's code path directory. On the device this is
                // skipped. On an IDEError the path stays empty and the other locations are used.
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
            // In RIM mode the file is looked for in the Debug folder one level above the home
            // path.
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
        throws DebugModule.Bogus, IDEError {

        // Reset first so a result from an earlier attempt with the same dmi never counts as found.
        // A null file leaves everything cleared.
        dmi.bin = null;
        dmi.dm = null;
        dmi.timeStamp = 0;
        dmi.found = false;

        if (f == null) {
            return;
        }

        InputStream bin = null;
        DebugModule dm = null;
        try {
            try {
                if (f.exists()) {
                    if (!haveBuildBundle()) {
                        bin = CachedInputStream.get(f);
                    } else {
                        bin = new BufferedInputStream(new FileInputStream(f));
                    }
                    dm = new DebugModule(new DataInputStream(bin), debugFileName, Win32Util.getLocker(), false);
                    dmi.timeStamp = dm.getTimeStamp();
                    // Only an exact timestamp match is accepted. On a mismatch, dmi.timeStamp
                    // keeps the file's stamp, which the prompt loop reports, and the finally block
                    // closes the file.
                    if (dmi.timeStamp == moduleTime) {
                        _openDebugModules.addElement(dm);
                        _streams.add(bin);
                        dmi.dm = dm;
                        dmi.bin = bin;
                        dmi.found = true;
                        _allDebugFiles.addElement(Util.getCanonicalFile(f));
                        // Ownership of the stream and module has passed to _streams and
                        // _openDebugModules. Clearing the locals keeps the finally block from
                        // closing them.
                        bin = null;
                        dm = null;
                        if (DebugLog.want_debug()) {
                            DebugLog.log("Found: " + f.getPath());
                        }
                    }
                }
            } catch (DebugModule.Bogus b) {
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

    boolean allowMissingDebugInfo(String name) {
        Vector v = host.getProperties().getStringVectorProperty("MissingDebugInfoAllowed");
        for (int i = 0; i < v.size(); i++) {
            // The match is a case-insensitive prefix test, so one entry can cover many modules.
            if (name.toLowerCase().startsWith(v.elementAt(i).toString().toLowerCase())) {
                return true;
            }
        }
        return false;
    }

    void checkIfCriticalDebugInfo(String name, boolean warn) throws IDEError {
        // The error for the two core modules is raised at most once per instance.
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
            breakpointAddresses.addElement(name);
        }

        if (warn) {
            debugStarted = true;
        }
    }

    static Vector getSimPackages(DebugAPIHost ide) {
        Vector v = new Vector();
        IDEBaseProperties properties = ide.getProperties();
        for (Enumeration e = properties.propertyNames(); e.hasMoreElements();) {
            String name = e.nextElement().toString();
            // Every property whose key starts with SimulatorDirectory is a candidate. Duplicates
            // after separator conversion are listed once.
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

    static class DebugModuleInfo {
        public InputStream bin;
        public DebugModule dm;
        public int timeStamp;
        public boolean found;

        public void finalize() throws Throwable {
            ObjectCounter.remove(this);
            super.finalize();
        }

        DebugModuleInfo() {
            ObjectCounter.add(this);
        }
    }

    /*
    * Ensures that the DebugModule is loaded and ready for use.
    *
    * @param      module  the index of the module to load
    * @return             the DebugModule or null on error
    */
    DebugModule loadDebugModule(int module) throws IDEError {
        if (module == 0) {
            host.logError(new Exception("module==0"));
            return null;
        }

        if (module >= _modules.size()) {
            // The vector grows with ten spare slots. New slots are null, which means not loaded
            // yet.
            _modules.setSize(module + 10);
        }
        DebugModule dm = (DebugModule) _modules.elementAt(module);
        final String dmName = dm == null ? "*none*" : dm.toString();
        if (dm != null) {
            return dm;
        }

        final String moduleName = getModuleName(module);

        try {
            if (DebugLog.want_debug()) {
                DebugLog.log("Debug Lookup: " + moduleName);
            }
            final String debugFileName = moduleName + ".debug";
            File f = null;
            final int moduleTime = getModuleTime(module);
            // The expected time is recorded even when no matching debug file is found.
            moduleTimeStamps.put(moduleName, new Integer(moduleTime));
            
            final DebugModuleInfo dmi = new DebugModuleInfo();

            if (host.getInRIMMode()) {
                // Check all the debug jars
                for (int i = 0; i < debugJars.size(); ++i) {
                    final DebugJar adj = (DebugJar) debugJars.elementAt(i);

                    // Extract the file to the temp dir
                    final File cachedDebug = Util.makeTempFile(host.getTempPath(), adj.getRoot() + File.separator + adj.getFileName(), debugFileName);
                    try {
                        // An extracted file is reused on later lookups. A stale copy is still
                        // rejected by the timestamp check in tryDebugFile.
                        if (!cachedDebug.exists()) {
                            BigJarEntry je = adj.find(debugFileName);
                            if (je != null) {
                                Util.copyFile(adj.getInputStream(je), cachedDebug);
                            }
                        }
                        tryDebugFile(dmi, cachedDebug, moduleTime, debugFileName);

                        if (dmi.found) {
                            if (host.needsDebugJarFiles()) {
                                // Try to find the module's jar through the debug jars
                                final String jarFileName = moduleName + ".jar";
                                BigJarEntry je = adj.find(jarFileName);     // First check current DebugJar
                                DebugJar jarJar = adj;
                                // The jar is looked for first in the DebugJar that supplied the
                                // debug file, then in the other DebugJars in order.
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
                            break;
                        }
                    } catch (DebugModule.Bogus b) {
                        throw b;
                    } catch (IOException ioe) {
                        // An I/O failure with one DebugJar is logged, and the next DebugJar is
                        // tried.
                        host.logError(ioe, cachedDebug.getPath());
                    }
                }
            }

            if (!dmi.found) {
                final Vector simPackages = getSimPackages(host);
                if (lastSessionName != null) {
                    // The simulator directory that last produced a match is tried first. It may
                    // then appear twice in the list.
                    simPackages.insertElementAt(lastSessionName, 0);
                }
                for (int i = 0; i < simPackages.size(); ++i) {
                    f = new File(simPackages.elementAt(i + 0) + File.separator + "Debug" + File.separator + debugFileName);
                    tryDebugFile(dmi, f, moduleTime, debugFileName);
                    if (dmi.found) {
                        lastSessionName = simPackages.elementAt(i + 0).toString();
                        break;
                    }
                }
            }
            
            // 2.) Search in the directories offered by the host
            if (!dmi.found) {
                int tryNum = 0;
                for (;;) {
                    // The host supplies candidates by increasing index until it returns null.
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
                f = new File(host.getDeviceDirectory() + System.getProperty("file.separator") + debugFileName);
                tryDebugFile(dmi, f, moduleTime, debugFileName);
            }

            // 4.) Try code path and with the exe / project we are debugging.
            if (!dmi.found) {
                f = findDebugFileInCodePath(moduleName);
                tryDebugFile(dmi, f, moduleTime, debugFileName);
            }

            // 5.) Search the directories listed in the "pathdebug" property for the simulator directory
            if (!dmi.found) {
                // The property key is "pathdebug" followed by the simulator directory with
                // separators normalised. A directory of "sim\dir" gives the key "pathdebugsim/dir"
                // where the separator is '/'.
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
                for (;;) {
                    // Modules on the allowed list return null right away, without being recorded
                    // as missing.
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

                    // A rejected file is reported with both timestamps, and the user is asked
                    // again until they cancel.
                    host.errorBadDebugInfo(f.getPath(), dmi.timeStamp, getModuleName(module), moduleTime);
                }
            }

            if (!dmi.found) {
                // The slot stays null, so a later call searches again.
                checkIfCriticalDebugInfo(moduleName, true);
                return null;
            }

            // everything is ok with the timestamp, set the element in the vector.
            _modules.setElementAt(dmi.dm, module);
            return dmi.dm;
        } catch (DebugModule.Bogus b) {
            // Malformed debug data also records the module, but without setting debugStarted.
            checkIfCriticalDebugInfo(moduleName, false);
            return null;
        }
    }

    /**
     * Returns the name of the simulator session, queried once and then cached.
     */
    public String getSimulatorSessionName() throws IDEError {
        if (_simulatorSessionName == null) {
            if (versionCheck(1, 1)) {
                cmd(111);
                _simulatorSessionName = stringReply();
            } else {
                // Older versions get an empty name. Because it is not null, the query is never
                // retried.
                _simulatorSessionName = "";
            }
        }
        return _simulatorSessionName;
    }

    public DebugModule getDebugModule(int module) throws IDEError {
        if (module == 0) {
            host.logError(new Exception("module==0"));
            return null;
        }
        // Only returns modules already loaded. Out-of-range or unloaded slots give null.
        if (module >= 0 && module < _modules.size()) {
            return (DebugModule) _modules.elementAt(module);
        }
        return null;
    }

    public DebugMethod getDebugMethod(DebugAddress where) {
        if (where == null) {
            return null;
        }
        final int ip = where.getIP();

        // get the module, get the debug method.
        DebugModule dm;
        try {
            dm = getDebugModule(where.getModule());
        } catch (IDEError e) {
            return null;
        }
        if (dm == null) {
            return null;
        }
        DebugMethod[] ma = getSortedMethods(dm);
        // The key is a one-byte scope starting at ip. The comparator looks only at start
        // addresses, so an exact hit means a method starts at ip.
        int index = Arrays.binarySearch(ma,
            new DebugScope(ip, ip + 1), new MethodCompare());
        if (index >= 0) {
            return ma[index];
        }
        // binarySearch returns -(insertion point) - 1 when no method starts exactly at ip, so
        // -index - 2 selects the method with the greatest start below ip. With starts 10, 50 and
        // 90 and ip 60, the search returns -3, and the index becomes 1, the method at 50. If ip
        // lies before the first start, the result is -1 and no method is returned.
        index = -index - 2;
        if (index < 0) {
            return null;
        }
        DebugMethod method = ma[index];
        DebugScope scope = method.getScope();
        // The nearest preceding method may end before ip, as when ip falls in a gap between
        // methods, so its scope must still contain ip.
        if (!scope.inScope(ip)) {
            return null;
        }
        return method;
    }

    Vector getClasses() {
        return _sortedClasses;
    }

    DebugClassType[] getResolvedClasses() {
        // Different sorted entries may resolve to the same class type. The table keeps each one
        // once, in no defined order.
        Hashtable ht = new Hashtable();

        for (int i = 0; i < _sortedClasses.size(); i++) {
            DebugType type = (DebugType) _sortedClasses.elementAt(i);
            if (type instanceof DebugClassType) {
                DebugClassType ct = resolveClassType((DebugClassType) type);
                ht.put(ct, ct);
            }
        }
        DebugClassType[] rc = new DebugClassType[ht.size()];
        Enumeration e = ht.keys();
        for (int i = 0; i < rc.length; i++) {
            rc[i] = (DebugClassType) e.nextElement();
        }
        return rc;
    }

    boolean isThrowable(DebugClassType cls) {
        if (cls == null) {
            return false;
        }
        // The superclass chain is followed until Throwable, Object or a missing superclass is
        // reached.
        if (cls.getFullName().equals("java.lang.Throwable")) {
            return true;
        } else if (cls.getFullName().equals("java.lang.Object")) {
            return false;
        }
        return isThrowable(getSuperClass(cls));
    }

    public void getClassNames(boolean justThrowable, Vector v) {
        for (int i = 0; i < _sortedClasses.size(); ++i) {
            DebugClassType cls = (DebugClassType) _sortedClasses.elementAt(i);
            // When justThrowable is false, every loaded class name is added in sorted order.
            if (!justThrowable || isThrowable(cls)) {
                v.addElement(((DebugClassType) _sortedClasses.elementAt(i)).getFullName());
            }
        }
    }
}
