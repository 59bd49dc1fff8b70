package net.rim.ide;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.SwingUtilities;

import net.rim.ide.core.BaseDebugAPI;
import net.rim.ide.core.HeapDump;
import net.rim.ide.core.IDEError;
import net.rim.ide.core.JDWPExpressionResult;
import net.rim.ide.core.ObjectStatsContentsHelper;
import net.rim.ide.core.ObjectsContentsHelper;
import net.rim.ide.core.ProfileData;
import net.rim.ide.core.Resources;
import net.rim.ide.core.Util;
import net.rim.ide.core.VMConst;
import net.rim.sdk.StringToLong;

/**
 * Controls the debugger, the simulator and the UI.
 */
public class RIA extends JDWPUI implements VMConst {
    private String homePath;
    private String dllPath;
    private String jdeHome;
    private boolean stopped;
    private String launcherPath;
    private CommandOutput simulatorOutput;
    private String debugMessageBuffer = "";
    private RIADebugInfo debugInfo;
    private static String[] HomeFilesWindows = {
            "DefaultBuild.rc", "preverify.exe", "rapc.exe",
            "Runtime.rc", "SignatureTool.jar"
    };
    
    private static String[] HomeFilesOther = {
            "DefaultBuild.rc", "preverify", "rapc.jar",
            "Runtime.rc", "SignatureTool.jar"
    };
    
    boolean _startUIRC;
    boolean _stopUIRC;

    /**
     * Flag selecting the simulator profile types.
     */
    public static final int PROFILE_TYPE_SIMULATOR = 1;
    /**
     * Flag selecting the device profile types.
     */
    public static final int PROFILE_TYPE_DEVICE = 2;

    /**
     * Dimensions of the memstats matrix. See memStatsRowName(int) and
     * memStatsColumnName(int) for the labels.
     */
    public static final int MEMSTATS_NUM_COLUMNS = 4;
    public static final int MEMSTATS_NUM_ROWS = 6;

    /**
     * Sets the RIA instance that will be controlled.
     *
     * @param ria
     *            the RIA instance that will be controlled, or null if no RIA
     *            instance will be controlled.
     */
    public static void setCurrentDebugger(RIA ria) {
        SkyHook.TheIDE = ria;
    }

    /**
     * Returns the RIA instance that is currently controlled.
     *
     * @return the RIA instance that will be controlled, or null if no RIA
     *         instance will be controlled.
     */
    public static RIA getCurrentDebugger() {
        if ((SkyHook.TheIDE != null) && (SkyHook.TheIDE instanceof RIA))
            return (RIA) SkyHook.TheIDE;
        return null;
    }

    /**
     * Prepares this RIA instance for use; init() is called at the end.
     *
     * @param _homePath
     *            is the bin/ directory containing such executables as rapc and
     *            preverify.
     * @param _dllPath
     *            is the directory containing DLLs (may be null, then the home
     *            path is used).
     * @param jdkHome
     *            is the JDK home path.
     */
    public RIA(String _homePath, String _dllPath, String jdkHome) {
        homePath = _homePath;
        dllPath = _dllPath;
        jdeHome = jdkHome;
        super.setPaths(homePath, dllPath, jdeHome);
        super.init();
        this.debugInfo = new RIADebugInfo(this);
        this.debugInfo.startParsingDebugInfo();

        init();
    }

    /**
     * Prepares this RIA instance for use. This method is called by the
     * c'tor.
     */
    public void init() {
        Util.setEclipseStyle(true);
        if (dllPath == null)
            dllPath = homePath;
        File f = new File(homePath + File.separator + "launcher.exe");
        if (f.exists())
            launcherPath = f.getPath();

        Util.initEnvVars();

        Util.setEnvVar("RIM_BIN", homePath);

        if (getInRIMMode()) {
            // our best guess - better than nothing
            Util.setEnvVar("RIM_RUNTIME", homePath + File.separator
                             + ".." + File.separator
                             + "runtime");
            Util.setEnvVar("RIM_LYNX_DIR", homePath + File.separator + "..");
        }
        else {
            // our best guess - better than nothing
            Util.setEnvVar("RIM_RUNTIME", homePath + File.separator
                             + ".." + File.separator
                             + "lib");
        }

        // add env vars for the system properties
        Util.addSystemPropertiesToEnvVars();
    }

    /**
     * Sets the path to the DLL directory. This must be done before init() is
     * called.
     *
     * @param _dllPath
     *            new path
     */
    public void setDLLPath(String _dllPath) {
        this.dllPath = _dllPath;
    }

    /**
     * Sets the JDK home path. This must be done before init() is called.
     *
     * @param _jdkHome
     *            new home path
     */
    public void setJDKHome(String _jdkHome) {
        this.jdeHome = _jdkHome;
    }

    /**
     * Returns true if the provided string looks like a valid homePath.
     *
     * @param _homePath
     *            the proposed path, which should end in the bin/ directory that
     *            contains such executables as rapc and preverify.
     * @return whether this is a valid path
     */
    public static boolean validateHomePath(String _homePath) {
        String[] homePathFiles = (OSUtils.isWindows()) ? HomeFilesWindows : HomeFilesOther;
        for (int i = 0; i < homePathFiles.length; i++) {
            File f = new File(_homePath + File.separator + homePathFiles[i]);
            if (!f.exists())
                return false;
        }
        return true;
    }

    /**
     * Stops the simulator and the debugger. Does nothing if already stopped.
     *
     * @param save
     *            unused
     */
    public void stop(boolean save) {
        if (this.stopped)
            return;
        stopSimulator();
        super.stop();
        this.stopped = true;
    }

    /**
     * Save the IDE paths and simulator settings.
     */
    public void saveRIASettings() {
        saveSettings();
    }

    /**
     * Starts the UI on the Swing event dispatch thread.
     * {@link RIA#stopUI}
     *
     * @return true if successful, false otherwise
     */
    public boolean startUI() {
        try {
            Runnable r = new Runnable() {
                public void run() {
                    if (stopped)
                        _startUIRC = false;
                    else if (getFrame() != null)
                        _startUIRC = false;
                    else
                        _startUIRC = startUI(false);
                }
            };
            try {
                SwingUtilities.invokeAndWait(r);
            } catch (Error e) {
                // could not hand it to the event thread, run it directly
                r.run();
            }
            return _startUIRC;
        } catch (Throwable th) {
            return false;
        }
    }

    /**
     * Stops the UI on the Swing event dispatch thread.
     * <p>
     * If the boolean save is set to true, the IDE settings are saved.
     *
     * @param save
     *            whether to save the settings
     */
    public boolean stopUI(final boolean save) {
        try {
            Runnable r = new Runnable() {
                public void run() {
                    if (save)
                        saveSettings();
                    if (stopped) {
                        _stopUIRC = false;
                    } else if (getFrame() == null) {
                        _stopUIRC = false;
                    } else {
                        fini(save);
                        _stopUIRC = true;
                    }
                }
            };
            try {
                SwingUtilities.invokeAndWait(r);
            } catch (Error e) {
                // could not hand it to the event thread, run it directly
                r.run();
            }
            return _stopUIRC;
        } catch (Throwable th) {
            return false;
        }
    }

    /**
     * Returns true if the UI is open.
     */
    public boolean isUIOpen() {
        return getFrame() != null;
    }

    /**
     * Registers an object, which will be woken when the UI is closed.
     */
    public void setUICloseListener(Runnable closeUINotifier) {
        super.registerCloseUINotifier(closeUINotifier);
    }

    /**
     * Starts the Simulator. If false is returned, the Simulator already is
     * running.
     */
    public boolean startSimulator() {
        if (isSimulatorRunning())
            return false;

        return super.launchSimulator(true);
    }

    /**
     * Stops the Simulator. If false is returned, the Simulator wasn't running.
     */
    public boolean stopSimulator() {
        if (!isSimulatorRunning())
            return false;

        super.forceKillSimulator();
        return true;
    }

    /**
     * Registers an object, which will be woken up when the simulator is closed.
     */
    public void setSimulatorCloseListener(Runnable closeSimulatorNotifier) {
        super.registerCloseSimulatorNotifier(closeSimulatorNotifier);
    }

    /**
     * Registers an object, which will be woken up when the simulator is
     * started.
     */
    public void setSimulatorStartListener(Runnable startSimulatorNotifier) {
        super.registerStartSimulatorNotifier(startSimulatorNotifier);
    }

    /**
     * Returns true if the simulator is running.
     */
    public boolean isSimulatorRunning() {
        return super.isSimulatorRunning();
    }

    /**
     * Returns ProfileData for the current debug session.
     */
    public ProfileData profileGetData() throws IDEError {
        return super.getProfileData();
    }

    /**
     * Clears the profile data.
     */
    public void profileClearData() throws IDEError {
        super.clearProfileData();
    }

    /**
     * Returns if profiling is enabled.
     */
    public boolean profileGetEnabled() {
        return super.getProfileEnabled();
    }

    /**
     * Refreshes the profiling data.
     */
    public void profileRefreshData() throws IDEError {
        super.refreshProfileData();
    }

    /**
     * Enables/disables profiling.
     */
    public void profileSetEnabled(boolean enable) {
        super.setProfileEnabled(enable);
    }

    /**
     * Returns the objects contents helper.
     *
     * @see net.rim.ide.core.ObjectsContentsHelper
     */
    public ObjectsContentsHelper getObjectsContentsHelper() {
        return super.getObjectsContentsHelper();
    }

    /**
     * Clears the content returned from `getObjectsContentsHelper()`.
     */
    public void clearObjectsContents() {
        super.clearObjectsContents();
    }

    /**
     * Returns the object stats helper.
     *
     * @see net.rim.ide.core.ObjectStatsContentsHelper
     */
    public ObjectStatsContentsHelper getObjectStatsHelper() {
        return super.getObjectStatsHelper();
    }

    /**
     * Clears the content returned from `getObjectStatsHelper()`.
     */
    public void clearObjectStats() {
        super.clearObjectStats();
    }

    /**
     * Returns the profile types available for profiling.
     *
     * @see #profileGetTypes(int)
     */
    public ProfileType[] profileGetTypes() {
        return profileGetTypes(PROFILE_TYPE_SIMULATOR | PROFILE_TYPE_DEVICE);
    }

    /**
     * Returns the profile types available for profiling.
     *
     * @param profileTypes
     *            flag indicating the mode
     */
    public ProfileType[] profileGetTypes(int profileTypes) {
        Vector v = new Vector();
        if ((profileTypes & PROFILE_TYPE_SIMULATOR) != 0) {
            v.addElement(new ProfileType(0,
                                         Resources.get("ProfileTime")));
            v.addElement(new ProfileType(8,
                                         Resources.get("ProfileTimeWithNative")));
            v.addElement(new ProfileType(1,
                                         Resources.get("ProfileNumberOfAllocations")));
            v.addElement(new ProfileType(2,
                                         Resources.get("ProfileSizeOfAllocations")));
            v.addElement(new ProfileType(3,
                                         Resources.get("ProfileNumberOfCommits")));
            v.addElement(new ProfileType(4,
                                         Resources.get("ProfileSizeOfCommits")));
            v.addElement(new ProfileType(5,
                                         Resources.get("ProfileNumberOfMovesToRAM")));
            v.addElement(new ProfileType(6,
                                         Resources.get("ProfileSizeOfMovesToRAM")));
            v.addElement(new ProfileType(7,
                                         Resources.get("ProfileUserCount")));
        }
        if ((profileTypes & PROFILE_TYPE_DEVICE) != 0) {
            v.addElement(new ProfileType(11,
                                         Resources.get("ProfileSample")));
            v.addElement(new ProfileType(12,
                                         Resources.get("ProfileSampleAccurate")));
            v.addElement(new ProfileType(9,
                                         Resources.get("ProfileNothing")));
            if (getInRIMMode())
                v.addElement(new ProfileType(10,
                                             Resources.get("ProfilePageFaults")));
        }
        ProfileType[] pa = new ProfileType[v.size()];
        for (int i = 0; i < v.size(); i++)
            pa[i] = (ProfileType) v.elementAt(i);
        return pa;
    }

    /**
     * Sets the type of profiling to perform.
     */
    public void profileSetType(int what) {
        if (this._profileWhat != what) {
            // clear profile data, otherwise you will have some mixed profile
            // data things
            try {
                profileClearData();
            } catch (IDEError idee) {
                // ignore
            }
        }
        this._profileWhat = what;
    }

    /**
     * Returns the type of profiling to perform.
     */
    public int profileGetType() {
        return this._profileWhat;
    }

    /**
     * Sets the heap cap for "InvokeMethod" calls.
     */
    public void invokeMethodSetHeapCap(int cap) {
        this._invokeMethodHeapCap = cap;
    }

    /**
     * Returns the heap cap for "InvokeMethod" calls.
     */
    public int invokeMethodGetHeapCap() {
        return this._invokeMethodHeapCap;
    }

    /**
     * @return an array of the runtime library JAR files.
     */
    public File[] getAPIJars() {
        Vector runtimeLibraries = getProperties().getStringVectorProperty("RuntimeLibraries");
        File[] files = new File[runtimeLibraries.size()];
        for (int i = 0; i < runtimeLibraries.size(); i++) {
            files[i] = Workspace.makeCanonicalFile(runtimeLibraries.elementAt(i).toString());
        }
        return files;
    }

    /**
     * Returns the row name heading for memstats.
     *
     * @return row name heading for memstats
     */
    public static String memStatsRowNameHeading() {
        return BaseDebugAPI.GetMemStatsRowNameHeading();
    }

    /**
     * Returns the column name in the matrix of memstats data.
     */
    public static String memStatsColumnName(int col) {
        return BaseDebugAPI.GetMemStatsColumnName(col);
    }

    /**
     * Returns the row name in the matrix of memstats data.
     */
    public static String memStatsRowName(int col) {
        return BaseDebugAPI.GetMemStatsRowName(col);
    }

    /**
     * Returns the data of memstats, or null if the debugger is not paused.
     */
    public int[][] memStatsGetData() {
        if ((_debugAPI == null) || !_debugAPI.isPaused())
            return (int[][]) null;
        try {
            return _debugAPI.getMemStats();
        } catch (IDEError idee) {
            return (int[][]) null;
        }
    }

    /**
     * Provides access to the entries in Resources.
     */
    public static String getString(String key) {
        return Resources.get(key);
    }

    /**
     * Returns an array of the paths searched for source files. Outside RIM
     * mode this is empty.
     */
    public File[] getSourcePath() {
        if (!getInRIMMode()) {
            return new File[0];
        }
        if (_debugAPI != null) {
            // first try debugAPI
            File[] f = _debugAPI.getSourcePath();
            if ((f != null) && (f.length != 0))
                return f;
        }
        if (getInRIMMode()) {
            // fall back to paths relative to the home path
            return new File[] {
                    new File(homePath + File.separator + ".."
                                     + File.separator + "runtime"),
                    new File(homePath + File.separator + ".."
                                     + File.separator + ".."
                                     + File.separator + "JavaApplications")
            };
        }
        return new File[0];
    }

    /**
     * Lets the user choose a file from the source jars.
     */
    public File openFromJar() throws IDEError {
        return JarFileChooser.choose(_debugAPI, null);
    }

    /**
     * Returns whether the method openFromJar() is useful. It is useless if
     * there are no jars to choose.
     *
     * @return whether the user can open a file
     */
    public boolean canOpenFromJar() {
        if (this._debugAPI == null)
            return false;
        Vector sourceJars = this._debugAPI.getSourceJars();
        if (sourceJars == null)
            return false;
        return sourceJars.size() != 0;
    }

    /**
     * Registers a dialog callback.
     */
    public void setDialogCallback(Dialogs dialogs) {
        this._dialogs = dialogs;
    }

    /**
     * Erases the file system for the simulator.
     */
    public void eraseFileSystem() {
        SimulatorOption.eraseFileSystem(this);
    }

    /**
     * Erases the non-volatile storage for the simulator.
     */
    public void eraseNvStore() {
        SimulatorOption.eraseNvStore(this);
    }

    /**
     * Erases the SD card for the simulator.
     */
    public void eraseSDCard() {
        SimulatorOption.eraseSDCard(this);
    }

    public static long stringToLong(String s) {
        return StringToLong.hash(s);
    }

    /**
     * Returns the JDWP port to which this program will connect or listen.
     */
    public int getJDWPPort() {
        return super.getActualPort();
    }

    public static String getPackage(File f) {
        try {
            FileReader r = new FileReader(f);
            JavaParser parser = new JavaParser(f, r, true);
            String pakkage = parser.getPackage();
            try {
                r.close();
            } catch (IOException ioe) {
                // ignore
            }
            return pakkage;
        } catch (FileNotFoundException fnfe) {
            // ignore
        }
        return null;
    }

    /**
     * This provides simulator output data.
     */
    public interface CommandOutput extends Util.OutputMessage {
        public void addLine(String s);
    }

    /**
     * Registers a listener to be notified of simulator output, one line at a
     * time.
     */
    public void setSimulatorOutputCallback(CommandOutput out) {
        simulatorOutput = out;
    }

    /**
     * Set the simulator's IP proxy directory.
     */
    public void setMDSSimulatorPath(File mdsSimulatorPath) {
        SimulatorOption.putIPProxyDir(this,
                                      Workspace.makeCanonicalFile(mdsSimulatorPath.getPath()).getPath());
    }

    /**
     * Obtain the simulator's IP proxy directory.
     */
    public File getMDSSimulatorPath() {
        return Workspace.makeCanonicalFile(SimulatorOption.getIPProxyDir(this));
    }

    /**
     * Turn on/off logging to a log file.
     */
    public void setLogging(boolean on) {
        setLogFile(on);
    }

    /**
     * Get the types of debug attachments available.
     */
    public String[] getDebugAttachList() {
        return getAttachList();
    }

    /**
     * Get the device names available for debugging.
     */
    public String[] getDebugDeviceList() {
        return getDeviceList();
    }

    /**
     * Choose the type of debug attachment to use.
     */
    public boolean setDebugAttachTo(String name) {
        return setAttachTo(name);
    }

    /**
     * Get the current type of debug attachment in use.
     */
    public String getDebugAttachTo() {
        return getAttachSelection();
    }

    public static String getDebugAttachSimulator() {
        return DEBUG_NAME_SIMULATOR;
    }

    public static String getDebugAttachReuseSimulator() {
        return DEBUG_NAME_REUSE_SIMULATOR;
    }

    public static String getDebugAttachRunningSimulator() {
        return DEBUG_NAME_RUNNING_SIMULATOR;
    }

    public static String getDebugAttachFileSystem() {
        return DEBUG_NAME_FILESYSTEM;
    }

    public static String getDebugAttachRemote() {
        return DEBUG_NAME_REMOTE;
    }

    /**
     * @return true if the debugger is currently attached.
     */
    public boolean isDebuggerAttached() {
        return (this._debugAPI != null)
                       && (this._debugAPI.isRunning()
                                   || this._debugAPI.isPaused());
    }

    /**
     * @return true if the debugger is suspended at the present time.
     */
    public boolean isDebuggerSuspended() {
        return (this._debugAPI != null)
                       && this._debugAPI.isPaused();
    }

    /**
     * Evaluates an expression and returns the result.
     *
     * @param imports
     *            list of imports from current source (may be null)
     * @param thread
     *            thread of the eval
     * @param frame
     *            frame of the eval
     * @param s
     *            code
     * @return a JDWPExpressionResult object describing the result.
     */
    public JDWPExpressionResult evalExpression(Vector imports, int thread, int frame,
                                               String s) {
        JDWPExpressionResult result = new JDWPExpressionResult();

        super.evalExpression(imports, thread, frame, s, result);

        return result;
    }

    /**
     * Gets a list of classes that are internal.
     */
    public String[] getInternalClasses() {
        return debugInfo.getInternalClasses();
    }

    /**
     * Gets a list of classes that should be hidden.
     */
    public String[] getHiddenClasses() {
        return debugInfo.getHiddenClasses();
    }

    /**
     * Gets a list of methods that should be hidden.
     */
    public String[] getHiddenMethods() {
        return debugInfo.getHiddenMethods();
    }

    /**
     * Gets a list of fields that should be hidden.
     */
    public String[] getHiddenFields() {
        return debugInfo.getHiddenFields();
    }

    /**
     * Gets a list of class keys.
     */
    public int[] getKeys() {
        return debugInfo.getKeys();
    }

    /**
     * Gets the name for a given class key.
     */
    public String keyName(int key) {
        return debugInfo.keyName(key);
    }

    public Vector getClassesByKey(int key) {
        return debugInfo.getClassesByKey(key);
    }

    /**
     * @return the key of the given class.
     **/
    public int getKey(String s) {
        return debugInfo.getKey(s);
    }

    public boolean getAllowKey(int key) {
        return debugInfo.getAllowKey(key);
    }

    public SettablePropertyGroup getKeyProperties() {
        return debugInfo.getKeyProperties();
    }

    /**
     * Gets the jar to source mappings, first for the deployed jars, then for
     * the bundle jars.
     */
    public Hashtable[] getJarsAndSource() {
        Hashtable rc[] = {
                getDeployedJarsAndSource(),
                getBundleJarsAndSource()
        };
        return rc;
    }

    Hashtable getBundleJarsAndSource() {
        if (this._debugAPI != null) {
            Hashtable ht;
            // prefer the debug API's mapping when it has one
            ht = this._debugAPI.getJarsAndSource();
            if ((ht != null) && (ht.size() != 0))
                return ht;
        }
        return debugInfo.getJarsAndSource();
    }

    Hashtable getDeployedJarsAndSource() {
        Hashtable rc = new Hashtable();
        if (this._debugAPI != null) {
            Hashtable ht;
            ht = this._debugAPI.getJarsAndSource();
            if ((ht != null) && (ht.size() != 0)) {
                // get deployed file locations
                Hashtable deployedJarsAndSource = debugInfo.getJarsAndSource();
                // get list of all debug files
                Vector allDebugFiles = this._debugAPI.getAllDebugFiles();
                // keep the jars that have a matching .debug file
                for (Enumeration keys = deployedJarsAndSource.keys(); keys.hasMoreElements();) {
                    File f = (File) keys.nextElement();
                    String path = f.getPath();
                    if (path.endsWith(".jar")) {
                        path = path.substring(0, path.length() - ".jar".length());
                        path = path + ".debug";
                        if (allDebugFiles.contains(new File(path)))
                            rc.put(f, deployedJarsAndSource.get(f));
                    }
                }
            }
        }
        return rc;
    }

    public SimulatorProfiles getSimulatorProfiles() {
        return new SimulatorProfiles(this);
    }

    public boolean getIgnoreInterProjectDependencies() {
        return super.getIgnoreInterProjectDependencies();
    }

    public void setIgnoreInterProjectDependencies(boolean ignore) {
        super.setIgnoreInterProjectDependencies(ignore);
    }

    public boolean getIgnoreImportedJars() {
        return super.getIgnoreImportedJars();
    }

    public void setIgnoreImportedJars(boolean ignore) {
        super.setIgnoreImportedJars(ignore);
    }

    public boolean getDontPromptForMissingDebugFiles() {
        return super.getDontPromptForMissingDebugFiles();
    }

    public void setDontPromptForMissingDebugFiles(boolean prompt) {
        super.setDontPromptForMissingDebugFiles(prompt);
    }

    public boolean getDontTellAboutMissingDebugFiles() {
        return super.getDontTellAboutMissingDebugFiles();
    }

    public void setDontTellAboutMissingDebugFiles(boolean tell) {
        super.setDontTellAboutMissingDebugFiles(tell);
    }

    /**
     * @return Java version in the form "1.5".
     */
    public String getJavaVersionString(int major, int minor) {
        return major + "." + minor;
    }

    /**
     * @return Java source in the form "1.5".
     */
    public String getJavaSourceString() {
        return getJavaVersionString(getJavaSourceMajor(), getJavaSourceMinor());
    }

    public int getJavaSourceMajor() {
        return 1;
    }

    public int getJavaSourceMinor() {
        return 3;
    }

    /**
     * @return Java target in the form "1.5".
     */
    public String getJavaTargetString() {
        return getJavaVersionString(getJavaTargetMajor(), getJavaTargetMinor());
    }

    public int getJavaTargetMajor() {
        return 1;
    }

    public int getJavaTargetMinor() {
        return 1;
    }

    /**
     * Gets the debug mirror name being used.
     */
    public String getDebugMirrorName() {
        return super.getDebugMirrorName();
    }

    /**
     * Sets the debug mirror name.
     */
    public void setDebugMirrorName(String mirror) {
        super.setDebugMirrorName(mirror);
    }

    /**
     * Gets the names of debug mirrors.
     */
    public String[] getDebugMirrorNames() {
        return super.getDebugMirrorNames();
    }

    /**
     * @return true if the debugger is paused, so that process operations such
     *         as clearHeapHighWater() can be done.
     */
    public boolean canDoProcessOperations() throws IDEError {
        if ((this._debugAPI == null)
                    || !this._debugAPI.isPaused())
            return false;
        return true;
    }

    /**
     * Clears heap high water mark.
     *
     * @return true if the high water mark was cleared.
     */
    public boolean processClearHeapHighWater() throws IDEError {
        if (!canDoProcessOperations())
            return false;

        this._debugAPI.clearHeapHighWater();
        return true;
    }

    /**
     * Clears heap total allocations mark.
     *
     * @return true if the total allocations mark was cleared.
     */
    public boolean processClearTotalAllocations() throws IDEError {
        if (!canDoProcessOperations())
            return false;

        this._debugAPI.clearTotalAllocations();
        return true;
    }

    /**
     * Clears heap total cpu mark.
     *
     * @return true if the cpu mark was cleared.
     */
    public boolean processClearTotalCPU() throws IDEError {
        if (!canDoProcessOperations())
            return false;

        this._debugAPI.clearTotalCPU();
        return true;
    }

    /**
     * @return true if cod deletion is supported.
     */
    public boolean supportsCodFileDeletion() throws IDEError {
        if (!isDebuggerAttached())
            throw new IDEError("debugger not attached");

        // Requires an attached debugger, otherwise IDEError is thrown; support is decided by the
        // debug API's version check against 1.46.
        return this._debugAPI.versionCheck(1, 46);
    }

    /**
     * @return true if the simulator supports hotswap.
     */
    public boolean simulatorSupportsHotSwap() {
        return SimulatorOption.supportsHotSwap(this);
    }

    /**
     * @return true if the device supports hotswap.
     */
    public boolean deviceSupportsHotSwap(String deviceName) {
        return DeployFiles.deviceSupportsHotSwap(deviceName);
    }

    /**
     * Clears the deployed files so that you can start adding files again.
     */
    public void deployedFilesClear() {
        super.deployedFilesClear();
    }

    /**
     * Adds a file to the deployed files.
     */
    public void deployedFileAdd(File file) {
        super.deployedFileAdd(file);
    }

    /**
     * Deploys the set of files to the simulator.
     *
     * @return true for success, false for failure
     */
    public boolean deployFilesToSimulator() {
        return super.deployFilesToSimulator();
    }

    /**
     * Deploys the set of files to a device.
     *
     * @return true for success, false for failure
     */
    public boolean deployFilesToDevice(String device) {
        return super.deployFilesToDevice(device);
    }

    /**
     * Returns the JavaLoader options for the given destination.
     */
    public String getJavaLoaderOptions(String destination) {
        return super.getJavaLoaderOptions(destination);
    }

    /**
     * Sets the JavaLoader command.
     */
    public void setJavaLoaderCommand(String cmd) {
        super.setJavaLoaderCommand(cmd);
    }

    /**
     * Sets alternate bundle directories.
     */
    public void setAlternateBundleDirectories(String[] bundleDirectories) {
        super.setAlternateBundleDirectories(bundleDirectories);
    }

    /**
     * Returns true if we can dump the HPROF file.
     */
    public boolean canDumpHPROF() throws IDEError {
        if ((this._debugAPI == null)
                    || !this._debugAPI.isPaused())
            return false;
        return true;
    }

    /**
     * Dumps the heap to a HPROF file.
     */
    public void DumpHPROF(HeapDump.LoadProgressCallback callback, File file)
            throws IDEError {
        // Env vars are reset first and then RIM_BIN and RIM_RUNTIME are set, so these values take
        // precedence unless addSystemPropertiesToEnvVars later overrides them.
        HeapDump.dump(callback, this._debugAPI, file);
    }

    /**
     * Runs the simulator with a file system.
     *
     * @throws IDEError
     * @return a Process object representing the running simulator
     */
    public Process runSimulatorWithFileSystem() throws IDEError {
        // RIM_RUNTIME points to ../runtime in RIM mode and to ../lib otherwise; only RIM mode sets
        // RIM_LYNX_DIR.
        newDebugAPI();
        return UIUtil.runSimulatorWithFileSystem(this);
    }

    /**
     * Runs JavaDiag on a state dump.
     *
     * @throws IDEError
     * @return a Process object representing the running JavaDiag
     */
    public Process runJavaDiagOnStateDump() throws IDEError {
        return UIUtil.runJavaDiagOnStateDump(this);
    }

    /**
     * Dumps the profile data as XML to the specified PrintStream.
     *
     * @param fOutput
     *            the PrintStream that the XML will be dumped to.
     * @throws IDEError
     *             an error condition occurs while this function is executing.
     */
    public void profileDumpRawXML(PrintStream fOutput) throws IDEError {
        // Assumes a debug API exists; no null check is done here.
        this._debugAPI.dumpProfileData(fOutput);
    }

    /**
     * A profile type: its id and description.
     */
    public class ProfileType {
        private String description;
        private int id;

        ProfileType(int id, String description) {
            this.id = id;
            this.description = description;
        }

        public String getDescription() {
            return description;
        }

        public int getId() {
            return id;
        }
    }

    public interface Dialogs {
        /**
         * Every listed file must exist in the directory; the lists differ by platform, for example
         * preverify.exe versus preverify and rapc.exe versus rapc.jar.
         */
        public String password(String message, boolean showError);

        public File promptForDebugFile(String message);

        public boolean error(String message, boolean showCancel);
    }

    public interface DialogsEx extends Dialogs {
        public String prompt(String message, String title);

        public boolean askYesNo(String message);
    }

    public static class FatalError extends RuntimeException {
        public FatalError(String s) {
            super(s);
        }
    }

    /**
     * Runs a command, through launcher.exe when it is present.
     */
    public int runExternalCommand(String cmd, String[] envVars, File cwdir, CommandOutput out) {
        try {
            // When launcher.exe was found by init(), the command is wrapped as "<launcher>
            // [-j"<javaHome>" ] <cmd>"; the -j prefix is added only in RIM mode and must precede
            // the original command.
            if (launcherPath != null) {
                if (getInRIMMode()) {
                    cmd = "-j\"" + getJavaHome() + "\" " + cmd;
                }
                cmd = launcherPath + " " + cmd;
            }
            // if our env vars is set yet empty, use our own
            if ((envVars != null) && (envVars.length == 0)) {
                Properties p = Util.cloneEnvVars();
                envVars = (p == null) ? null : Util.propertiesToArray(p);
            }
            Process process = Runtime.getRuntime().exec(cmd, envVars, cwdir);
            return Util.waitForExternalCommand(process, null, out);
        } catch (Throwable e) {
            out.addLine(e.toString());
            return -1;
        }
    }

    /**
     * Buffers partial output across calls and forwards only complete lines, without the newline.
     * Example: "ab\ncd" sends "ab" and keeps "cd" until a later call supplies its '\n'. With no
     * output callback set, complete lines are still removed from the buffer and dropped.
     */
    void addDebugMessage(String message) {
        debugMessageBuffer += message;
        while (true) {
            int eol = debugMessageBuffer.indexOf('\n');
            if (eol == -1)
                break;
            if (simulatorOutput != null)
                simulatorOutput.addLine(debugMessageBuffer.substring(0, eol));
            // Dropping the consumed line and its '\n' is what ends the loop; a message with
            // several newlines yields one addLine per line, in order.
            debugMessageBuffer = debugMessageBuffer.substring(eol + 1);
        }
    }

    public int setNextStatement(int clsID, int methodID, long codeIndex)
            throws IDEError {
        return super.setNextStatement(clsID, methodID, codeIndex);
    }

    public boolean getInRIMMode() {
        return super.getInRIMMode();
    }
}
