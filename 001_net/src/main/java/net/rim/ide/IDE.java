/*
 * Central controller of the IDE. main creates one IDE object; startIDE reads the class path, OS
 * environment and settings files, then parses the command line. From there it takes one of three
 * paths: a batch run that writes dependency, makefile, manifest or resource output and exits; a
 * hand-off of the -edit, -search and -line requests to an IDE that is already running; or a full
 * start that builds the frame, debugger, Java browser, workspace and timers. Callers reach most
 * features through paired canX and doX methods, many of which only delegate to WindowManager,
 * WorkspaceContents, Debugger or Bookmarks. Shared state includes the three settings objects, the
 * open-file and resource-file tables, five output panes, and the build environment and working
 * directory that dispatchCommand uses for external commands. Errors go through reportError,
 * showError and logError, which choose between a beep, the status line, a dialog, the console or a
 * crash log depending on the error type and on batch mode.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;
import net.rim.ide.core.DebugAPIHost;
import net.rim.ide.core.VMConst;

import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.PatternMatcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.lang.reflect.Constructor;
import java.net.SocketException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;
import java.util.WeakHashMap;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;

import net.rim.dwarf.KeyedNamed;

/**
* The IDE object is the central object for the entire IDE.
*/
class IDE implements VMConst, DebugAPIHost
{
	/**
	 * Five panes, filled in the constructor. Index 0 is the primary output, which receives build
	 * and info messages, echoed commands and process output. Index 1 is the secondary pane that
	 * printDebugMessage writes to. getOutput clamps any other index into the range 0..4.
	 */
	OutputMessages[] outputMessages;
	
	// Only one debugger
	Debugger debugger = new Debugger(this);

	/**
	 * Created along with the IDE itself. startIDE loads the saved bookmarks once the menu exists,
	 * and saveSettings writes them back.
	 */
	Bookmarks bookmarks = new Bookmarks(this);
	/**
	 * Null until startIDE builds it after the main frame. hasDiagnostics tests for null;
	 * selectInTree, createJavadoc and printDiagnostics need it to be set.
	 */
	JavaBrowser javaBrowser;
	/**
	 * Owns every window and tracks the active contents that most of the commands below act on.
	 */
	WindowManager windowManager = new WindowManager(this);
	/**
	 * The icons come from /resources/images on the class path. loadImage returns null for a
	 * missing image, so any of these fields may be null. getLineIcon compares against noneIcon by
	 * identity, not by equality.
	 */
	private ImageIcon bookmarkIcon = loadImage("bookmark.gif");

	private ImageIcon noneIcon = loadImage("none.gif");
	private ImageIcon plusIcon = loadImage("plus.gif");
	private ImageIcon minusIcon = loadImage("minus.gif");
	private ImageIcon logoIcon = loadImage("rimlogo.gif");
	private ImageIcon ascendingIcon = loadImage("ascending.gif");
	private ImageIcon descendingIcon = loadImage("descending.gif");

	/**
	 * Maps macro trigger text to expansion text. startIDE replaces this empty table with the
	 * EditorMacros map from settings. findMacroKey matches a key as a suffix of the text before
	 * the caret, and saveSettings stores the table back.
	 */
	Hashtable editorMacros = new Hashtable();
	
	/**
	 * Open FileSources keyed by the path string given to registerFileSource. findFileSource2 looks
	 * up by canonical path, so a source is found only when it was registered under that same
	 * canonical string.
	 */
	private WeakHashtable openFiles = new WeakHashtable();
	/**
	 * ResourceFiles keyed by path, with the same lookup rule as openFiles. findResourceFile
	 * canonicalises the path before looking it up; unregisterResourceFile removes by the raw
	 * string it is given.
	 */
	private Hashtable resourceFiles = new Hashtable();
	
	private String frameTitle; // For single instance check
	/**
	 * Built in startIDE after the debugger is initialised. isMenuItemChecked, setMenuItem and the
	 * timer tick all use it, so they depend on startIDE having got that far.
	 */
	private Menu menu;
	/**
	 * While startIDE works it out, this holds the class-path entry of the IDE jar; afterwards it
	 * holds that entry's parent directory. Every settings file, launcher.exe, debug.html and the
	 * help redirect page are resolved against it.
	 */
	private String installDir;
	/**
	 * setActiveName compares a new name with this one and refreshes the debugger's target info
	 * only when the name changes.
	 */
	private String activeName;
	/**
	 * Set only when launcher.exe exists in the install directory. While it is null, startProcess
	 * runs commands directly, runLauncherCommand returns -1 and playSound does nothing.
	 */
	private String launcherPath;

	/**
	 * The four batch switches. isBatchMode is true when any of them is set, which turns dialogs
	 * into console output and makes startIDE write its files and exit.
	 */
	private boolean makefileMode;
	private boolean manifestMode;
	private boolean dependenciesMode;
	private boolean resourceMode;

	/**
	 * The undecorated splash window. showSplash builds it, showSplashWindow shows it through the
	 * event queue, and finishStartup hides it and drops the reference.
	 */
	private JFrame splashFrame = null;

	ChooseFiles fileChooser = new ChooseFiles(this);

	/**
	 * Fires once a minute. autoSaveCounter counts those ticks against the AutoSaveInterval
	 * setting; see autoSave.
	 */
	private javax.swing.Timer autoSaveTimer;
	private int autoSaveCounter;

	/**
	 * One Apache ORO Perl5 matcher shared by all searches. getMatch returns the result of the most
	 * recent contains call, so each search reads the match immediately after matching.
	 */
	private PatternMatcher searcher = new org.apache.oro.text.regex.Perl5Matcher();
	
	/**
	 * Created near the end of startIDE. isFindInFilesRunning and isFindInFilesSearching check it
	 * for null because they can be called before it exists.
	 */
	private FindReplace findReplace;

	/**
	 * Set by -edit, -search or -regexp, and -line. lineNumber -1 means no line was given.
	 * searchRegexp records which of -search and -regexp came last.
	 */
	private String editFile;
	private String searchString;
	private int lineNumber = -1;
	private boolean searchRegexp;

	/**
	 * Set by -test: the class name under net.rim.ide, and the single String argument passed to its
	 * constructor.
	 */
	private String testName;
	private String testArg;

	private InstanceCommunication instanceComm;

	/**
	 * Only set and read through setQuitInProgress and isQuitInProgress here. confirmClose clears
	 * it on every return.
	 */
	private boolean quitInProgress = false;
	/**
	 * The thread that ran main. isOnUiThread treats it as a UI thread as well as the event
	 * dispatch thread, because startIDE builds windows on it.
	 */
	private static Thread mainThread;
	/**
	 * One megabyte kept allocated from the start. On an OutOfMemoryError, writeCrashLog drops it
	 * so there is room to build the report.
	 */
	private static byte[] memoryReserve;

	/**
	 * The 1.2-second timer that calls onTimerTick. It is set up in startIDE once the menu and
	 * layout exist.
	 */
	private Timer eventTimer;

	ContextSensitiveHelp contextHelp = new ContextSensitiveHelp(this);
	/**
	 * True from the moment startIDE's proxy launch command starts until stopIPProxy starts the
	 * shutdown command. It prevents a second launch.
	 */
	private boolean ipProxyRunning = false;

	/**
	 * A window remembered between setPendingWindow and clearPendingWindow. This class only stores
	 * it for other callers.
	 */
	private WindowContents pendingWindow;
	/**
	 * Set while the event-thread body of saveAllAsync reloads files. A second queued run that
	 * starts in the meantime returns at once.
	 */
	boolean refreshing;
	
	static {
		// Loads the native USB library once, when the class is loaded. A failure only sets
		// usbLibMissing, which startIDE later turns into an optional error dialog.
		try {
			System.loadLibrary("RIMUsbJni");
		} catch (UnsatisfiedLinkError x) {
			usbLibMissing = true;
		}
	};

	/**
	 * Declared after the static block that assigns it. Because the field has no initializer, the
	 * value stored by the block is kept.
	 */
	private static boolean usbLibMissing;
	
	static void allocateMemoryReserve() {
		 // 1024 * 1024 = 1,048,576 bytes. main calls this first; releaseMemoryReserve drops the
		 // array again.
		 memoryReserve = new byte[1024 * 1024];
	}
	
	public static void main(String[] args) {
		// The SAX driver property is set before anything can create an XML reader, so readers
		// built through XMLReaderFactory use the Crimson parser.
		System.setProperty("org.xml.sax.driver","org.apache.crimson.parser.XMLReaderImpl");
		mainThread = Thread.currentThread();
		allocateMemoryReserve();
		// The singleton is stored before startIDE runs. Static helpers that go through instance,
		// such as useDockingFrames, isDebugDefaultHex and ExceptionReporter, can then find it even
		// while startup is still in progress.
		instance = new IDE();

		// Names the class that AWT uses for exceptions thrown on the event thread. It is set after
		// the IDE object exists.
		System.setProperty("sun.awt.exception.handler","net.rim.ide.AwtExceptionHandler");
		try {
			// A Throwable escaping startIDE is handed to Util.reportThrowable, so main does not
			// end with a bare stack trace.
			instance.startIDE(args);
		} catch (Throwable x) {
			Util.reportThrowable(x);
		}
	}
	
	public static IDE launchIDE(String args[]){
		// Runs the whole main startup and returns the singleton it created. In -test runs,
		// runTestCase calls System.exit before this method returns.
		main(args);
		return instance;
	}
	
	
	IDE() {
		// One OutputMessages object per pane index 0..4. The array length is what getOutput clamps
		// to and what clearOutputs loops over.
		outputMessages = new OutputMessages[5];
		for (int i=0; i<outputMessages.length; i++) {
			outputMessages[i] = new OutputMessages(this);
		}
		// Each UI is registered twice: once from UI class ID to class name, and once from class
		// name to Class object. UIDefaults.getUIClass looks the name up and uses a Class stored
		// under it directly, instead of loading the class by name.
		UIManager.put("IDEXmlViewUI","net.rim.ide.IDEXmlViewUI");
		UIManager.put("net.rim.ide.IDEXmlViewUI",IDEXmlViewUI.class);

		UIManager.put("IDEJavaViewUI","net.rim.ide.IDEJavaViewUI");
		UIManager.put("net.rim.ide.IDEJavaViewUI",IDEJavaViewUI.class);

		UIManager.put("DockablePaneUI","net.rim.ide.DockablePaneUI");
		UIManager.put("net.rim.ide.DockablePaneUI",DockablePaneUI.class);
		
	}

	private boolean tryCommunicateWithInstance() {
		// Creates an InstanceCommunication that listens for later launches of the IDE. If
		// startListening fails with a SocketException, this returns true. startIDE treats that as
		// another IDE already running and uses this object to send it the command-line requests.
		instanceComm = new InstanceCommunication(this);
		boolean result = false;
		try {
			instanceComm.startListening();
		} catch (SocketException x) {
			result = true;
		}
		return result;
	}

	/**
	 * Imports the OS environment by running "cmd /c set" ("env" where there is no cmd). Each line is split at its first '=', so
	 * values may contain '='. Example: "A=x=y" sets A to "x=y". Lines without '=' are skipped, and
	 * a failed start leaves the variables unchanged.
	 */
	private void loadEnvironment() {
		Vector output = new Vector();
		// This runs before launcherPath is set, so the command is not wrapped by the launcher.
		// useEnv false lets the child inherit the JVM's environment, and its lines are collected
		// in output instead of going to the output pane.
		Process p = startProcess(File.separatorChar == '\\' ? "cmd /c set" : "env",false,false);
		if (p != null) {
			waitForProcessOutput(p,output);
			for (int i=0; i<output.size(); i++) {
				String s = (String)output.elementAt(i);
				int eq = s.indexOf("=");
				if (eq != -1) {
					String name = s.substring(0,eq);
					String value = s.substring(eq+1);
					Util.setVariable(name,value);
				}
			}
		}
	}

	private boolean openDebugFiles(File[] files) {
		// A null array, which File.listFiles returns for a missing directory, loads nothing.
		if (files == null) {
			return false;
		}
		boolean rc = false;
		for (int i=0; i<files.length; i++) {
			// Only names ending in the lower-case .debug suffix are loaded. The result is true if
			// at least one file was loaded.
			if (files[i].getName().endsWith(".debug")) {
				javaBrowser.loadDebugFile(files[i]);
				rc = true;
			}
		}
		return rc;
	}

	private void startIDE(String[] args) throws IDEError {
		try {
			// The install directory is the parent of the IDE jar on the class path. Example:
			// "lib\x.jar;C:\sdk\bin\IDE.jar" selects the second entry, giving "C:\sdk\bin". A class
			// folder holding the IDE is itself the install directory. If no entry matches, the
			// whole class path string is used.
			installDir = System.getProperty("java.class.path");
			// With no class path, the working directory stands in for the jar, so its parent
			// directory becomes the install directory.
			if (installDir == null) {
				installDir = ".";
			} else {
				StringTokenizer t = new StringTokenizer(installDir,File.pathSeparator);
				while (t.hasMoreTokens()) {
					String tok = t.nextToken();
					// Both substrings are matched case-sensitively and anywhere in the entry, so
					// an entry such as lib/myIDEtools.jar also matches. The first matching entry
					// wins.
					if (tok.indexOf("IDE") != -1 && tok.indexOf(".jar") != -1) {
						installDir = tok;
						break;
					}
					if (new File(tok, "net/rim/ide/IDE.class").exists()) {
						// The IDE.jar name here is only a placeholder, so that the getParent call
						// below yields the class folder itself.
						installDir = new File(tok, "IDE.jar").getPath();
						break;
					}
				}
			}
			// The OS environment is read before RIM_RUNTIME is tested, so a value defined in the
			// environment is kept.
			loadEnvironment();
			File home = new File(installDir);
			// The canonical form resolves "." and relative entries before the parent is taken.
			// Example: a canonical C:\sdk\bin\IDE.jar leaves installDir as C:\sdk\bin.
			home = Util.canonicalFile(home);
			installDir = home.getParent();
			String runtime = Util.getVariable("RIM_RUNTIME");
			if (runtime == null) {
				// The default is installDir\..\lib. For installDir C:\sdk\bin that is
				// C:\sdk\bin\..\lib, left unnormalised.
				Util.setVariable("RIM_RUNTIME",installDir+File.separator+".."+File.separator+"lib");
			}

			// Copy all of the JVM environment variables
			Properties systemProperties = System.getProperties();
			// JVM properties are copied after the OS environment into the same variable table, so
			// a property wins over an environment variable with the same name.
			Enumeration enu = systemProperties.propertyNames();
			while (enu.hasMoreElements()) {
				String key = (String) enu.nextElement();
				if (key == null) {
					continue;
				}
				Util.setVariable(key, System.getProperty(key));
			}

			// Resources are loaded before the settings and before argument parsing, because both
			// report errors through resource strings.
			loadResources();
			// Three property sets. settings is the live set that every getter reads.
			// defaultSettings holds the shipped defaults. userSettings is created here, but
			// loadAllSettings fills only the other two.
			settings = new IDEProperties(this);
			userSettings = new IDEProperties(this);
			defaultSettings = new IDEProperties(this);
			loadAllSettings();
			// DefaultSimulatorCommand is refreshed from the defaults on every start, and an empty
			// SimulatorCommand falls back to it.
			String defaultSimCmd = defaultSettings.getString("DefaultSimulatorCommand");
			settings.setString("DefaultSimulatorCommand",defaultSimCmd);
			String simCmd = settings.getString("SimulatorCommand");
			if (simCmd.length() == 0) {
				settings.setString("SimulatorCommand",defaultSimCmd);
			}
			// Read once here. This flag decides crash-log sharing, which keys are suppressed,
			// whether startDumper runs and whether the launcher gets the -j option.
			extraSettings = settings.getBoolean("ExtraSettings");
			windowManager.loadWindowLists();

			String targetTitle = null;
			String versionOverride = null;
			String rapcOptions = null;
			String outDir = null;
			String workspaceName = null;
			String deviceDirectory = null;
			String simulatorDirectory = null;
						
			try {
				// Options that take a value read it with args[++i]. A missing value throws
				// ArrayIndexOutOfBoundsException, which the catch below turns into a command-line
				// error.
				for (int i = 0; i < args.length; i++) {
					if (args[i].equals("-target")) {
						targetTitle = args[++i];
					} else if (args[i].equals("-disallowBuildWhileRunning")) {
						disallowBuildWhileRunning = true;
					} else if (args[i].equals("-nobrowse")) {
						noBrowse = true;
					} else if (args[i].equals("-nolog")) {
						noLog = true;
					} else if (args[i].equals("-version")) {
						versionOverride = args[++i];
					} else if (args[i].equals("-rapcoptions")) {
						rapcOptions = args[++i];
					} else if (args[i].equals("-outdir")) {
						outDir = args[++i];
					} else if (args[i].equals("-makefile")) {
						makefileMode = true;
					} else if (args[i].equals("-dependencies")) {
						dependenciesMode = true;
					} else if (args[i].equals("-manifest")) {
						manifestMode = true;
					} else if (args[i].equals("-debug_build")) {
						// Turns on the primary output pane; the other options leave it as it is.
						getPrimaryOutput().setEnabled(true);
					} else if (args[i].equals("-debug")) {
						DebugLog.configure(installDir, args[++i]);
					} else if (args[i].equals("-edit")) {
						editFile = args[++i];
					} else if (args[i].equals("-search")) {
						// -search and -regexp share searchString. Whichever is given last sets
						// both the text and searchRegexp.
						searchString = args[++i];
						searchRegexp = false;
					} else if (args[i].equals("-line")) {
						lineNumber = Integer.parseInt(args[++i]);
					} else if (args[i].equals("-regexp")) {
						searchString = args[++i];
						searchRegexp = true;
					} else if (args[i].equals("-resource")) {
						// -resource takes the next argument as the workspace and stops parsing.
						// ResourceCmdLine is later given the whole args array and reads the rest
						// itself.
						resourceMode = true;
						workspaceName = args[++i];
						break;
					} else if (args[i].equals("-dump_coverage")) {
						// Runs against the simulator: onTimerTick attaches over tcp/ip while
						// simulatorMode is set. setupDumpCoverage replaces the settings loaded
						// above with the shipped ones and keeps saveSettings from writing
						// Settings.rc.
						simulatorMode = true;

						setupDumpCoverage();
						disableBrowser();
						dumpOnExit = true;
						dumpRequested = true;
					} else if (args[i].equals("-simulator_directory")) {
						simulatorDirectory = args[++i];
					} else if (args[i].equals("-symbol_server")) {
						// Either target enables symbol server mode; the only difference is which
						// flag onTimerTick acts on. Any other word is a command-line error.
						String what = args[++i];
						if (what.equals("simulator")) {
							enableSymbolServerMode();
							simulatorMode = true;
						} else if (what.equals("device")) {
							enableSymbolServerMode();
							deviceMode = true;
						} else {
							showErrorResource("ErrorOnCommandLine");
						}
					} else if (args[i].equals("-test")) {
						// -test reads two values: the test class name and its argument.
						testName = args[++i];
						testArg = args[++i];
					} else if (args[i].equals("-device_directory")) {
						deviceDirectory = args[++i];
					} else {
						// A bare word is the workspace name. A second bare word sets
						// dependenciesMode first, so showErrorResource takes its batch path: it
						// prints the error and calls Util.exitWithError instead of opening a
						// dialog.
						if (workspaceName != null) {
							dependenciesMode = true;
							showErrorResource("ErrorMultipleNamesOnCommandLine");
						}
						workspaceName = args[i];
					}
				}
			} catch (ArrayIndexOutOfBoundsException ae) {
				// The same batch switch is used for a missing option value, so the error reaches
				// the console.
				dependenciesMode = true;
				showErrorResource("ErrorOnCommandLine");
			}
			
			// Applied after parsing, so it also overrides settings that -dump_coverage or
			// -symbol_server reloaded during parsing.
			if (noBrowse)
			{
				disableBrowser();
			}
			
			// Directory options overwrite the stored settings, so they are kept whenever
			// saveSettings later writes Settings.rc.
			if (deviceDirectory != null) {
				settings.setString("DeviceDirectory", deviceDirectory);
			}
			if (simulatorDirectory != null) {
				settings.setString("SimulatorDirectory", simulatorDirectory);
			}

			
			// Batch runs skip the single-instance check and the splash screen.
			if (!isBatchMode()) {
				if (tryCommunicateWithInstance()) {
					// With -disallowBuildWhileRunning the run only probes. It ends with an error
					// when another IDE holds the socket, and normally otherwise; see the else
					// branch.
					if (disallowBuildWhileRunning) {
						Util.printlnObject("An IDE is running. Please close the IDE before rebuilding it.");
						Util.exitWithError();
					}
					boolean quit = false;
					// The file path is made canonical for the running IDE. If that fails, the path
					// is sent as given.
					if (editFile != null) {
						File f = new File(editFile);
						try {
							f = f.getCanonicalFile();
						} catch (Throwable x) {
						}
						instanceComm.sendOpenFile(f.getPath());
						quit = true;
					}
					if (searchString != null) {
						instanceComm.sendSearch(searchString, searchRegexp);
						quit = true;
					}
					if (lineNumber != -1) {
						instanceComm.sendGotoLine(lineNumber);
						quit = true;
					}
					// If anything was forwarded, this process quits. Otherwise it carries on as a
					// second IDE whose frame title is AltTitleFrame plus the current time in
					// milliseconds, which keeps the titles distinct.
					if (quit) {
						Util.exitNormally();
					}
					frameTitle = getResourceString("AltTitleFrame")+" "+System.currentTimeMillis();
					sentToRunningInstance = true;
				} else {
					if (disallowBuildWhileRunning) {
						Util.exitNormally();
					}
				}
				// The splash frame is built now on this thread, and showing it is queued to the
				// event thread. That queued task runs ahead of the finishStartup task queued
				// later, so the splash appears before finishStartup hides it.
				showSplash();
				SwingUtilities.invokeLater(new Runnable() {
				    public void run() { 
				        showSplashWindow(); 
				    } 
				});
				
			}

			// Stored in settings before the frame and the workspace are initialised below.
			if (workspaceName != null) {
				settings.setString("WorkspaceName", workspaceName);
			}
			
			windowManager.initFrame();

			// Load Java browser information
			javaBrowser = new JavaBrowser(this);			
			// Initialize the workspace
			WorkspaceContents.init(this);

			// Batch path: runs user.js, shows the workspace view, writes the requested files, then
			// calls Util.exitNormally. The debugger and the timers are never started.
			if (isBatchMode()) {
				runUserScript();
				windowManager.showContents("Workspace");
				WorkspaceFilesContents wrkFiles = WorkspaceContents.getFilesContents();
				// Resource mode compiles through ResourceCmdLine and exits before the
				// workspace-name check.
				if(resourceMode)
				{
					new ResourceCmdLine(this, args);
					Util.exitNormally();
				}
				if (workspaceName == null) {
					showErrorResource("ErrorNoWorkSpace");
					Util.exitWithError();
				}
				if (versionOverride != null) {
					wrkFiles.setVersionOverride(versionOverride);
				}
				if (rapcOptions != null) {
					wrkFiles.setRapcOptions(rapcOptions);
				}
				if (outDir != null) {
					wrkFiles.setOutputDirectory(outDir);
				}
				try {
					// The dependency file is written on every batch run; the makefile and manifest
					// only with their options. A failure goes through showError, which in batch
					// mode prints it.
					wrkFiles.writeDependencyFile();
					
					if (makefileMode) {
						wrkFiles.writeMakefile();
					}
					if (manifestMode) {
						wrkFiles.writeManifest();
					}
				} catch (Throwable t) {
					showError(t);
				}
				Util.exitNormally();
			}

			// Checked after the batch path, so batch runs are not stopped by this check.
			if (!Util.isJavaVersionAtLeast(1, 4)) {
				String msg = Util.format2(getResourceString("ErrorPleaseUseJDK")
					, System.getProperty("java.version").toString()
					, "1.4");
				JOptionPane.showMessageDialog(getMainFrame(), msg, 
					getResourceString("TitleErrorDialog"),JOptionPane.ERROR_MESSAGE);
				Util.exitNormally();
			}

			// The stored communication type is applied before init. The debug target title
			// defaults to the SimulatorTitle resource when -target is not given.
			getDebugger().applyCommType();
			if (targetTitle == null) {
				targetTitle = getResourceString("SimulatorTitle");
			}
			getDebugger().init(targetTitle);

			File f = new File(installDir + File.separator + "launcher.exe");
			if (f.exists()) {
				launcherPath = f.getPath();
			}

			menu = new Menu(this);

			// -dump_coverage turns on break-on-startup. isBreakOnStartup also reports it through
			// dumpRequested.
			if (dumpRequested) {
				setMenuItem("MenuDebugBreakOnStartup", true);			
			}
			// Macros and break lists now come from settings; saveSettings writes the same keys
			// back.
			editorMacros = getSettings().getMap("EditorMacros");
			bookmarks.loadBookmarks();
			windowManager.initLayout();
			breakOnThrow = getSettings().getNameSet("BreakOnThrow");
			breakOnNew = getSettings().getNameSet("BreakOnNew");

			// Each tick runs onTimerTick on the event thread. Any Throwable it lets out is treated
			// as fatal: handleFatalError writes a fatal crash log and calls Util.exitWithError.
			eventTimer = new Timer(1200, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					try {
						onTimerTick();
					} catch (Throwable x) {
						handleFatalError(x);
					}
				}
			});
			// Coalescing merges ticks that queue up while the event thread is busy into a single
			// call.
			eventTimer.setCoalesce(true);
			eventTimer.start();

			// The stored active window name is read before openFiles, which can change the active
			// window. It is used only when openFiles returns no window to activate.
			String active = settings.getString("ActiveIDEWindow");
			// Load the standard IDE windows
			WindowContents newActive = windowManager.openFiles();
			clearDebugView();
			updateDebugView();

			if (newActive != null) {
				windowManager.activateLater(newActive);
			} else {
				windowManager.activateLaterByName(active);
			}

			// Fires every 60,000 ms and queues autoSave with invokeLater, so the save runs after
			// events already waiting on the event thread.
			autoSaveTimer = new javax.swing.Timer(60000, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							autoSave();
						}
					});
				}
			});
			autoSaveTimer.setRepeats(true);
			autoSaveTimer.setCoalesce(true);
			autoSaveTimer.start();

			// findReplace must exist before user.js runs and before finishStartup searches for the
			// -search text.
			findReplace = new FindReplace(this);
			// user.js runs once the windows and the workspace exist, so its ide calls work there.
			runUserScript();

			// Run this in the event thread
			SwingUtilities.invokeLater(new Runnable(){
				// finishStartup runs on the event thread after the queued showSplashWindow. It can
				// then wait for class loading and hide the splash.
				public void run() {
					finishStartup();
				}
			});
			// runTestCase ends the process with System.exit on every path, so nothing below runs
			// in -test runs.
			if (testName != null) {
				runTestCase();
			}

			windowManager.restoreLayout();

			// The missing-USB notice is shown unless MissingUSBLibraryPrompt is set or this is a
			// batch run. It also honours its DontTell setting through showOptionalError.
			if (usbLibMissing && !getSettings().getBoolean("MissingUSBLibraryPrompt") && !isBatchMode()) {
				showOptionalError("DontTellMissingUSBLibraryPrompt", "ErrorUSBLibraryNotPresent");
			}

			// Debug files from the simulator directory and from the alternate debug directory are
			// both tried. The package tree is hidden and the browser refreshed only if at least
			// one file was loaded from either.
			if (isLoadDebugInfoOnStartup()) {
				boolean seeded = false;
				if (openDebugFiles((new File(Util.expandVariables(getSimulatorDirectory()))).listFiles())) {
					seeded = true;
				}
				if (openDebugFiles((new File(Util.expandVariables(getAlternateDebugDirectory()))).listFiles())) {
					seeded = true;
				}
				if (seeded) {
					WorkspaceContents.getPackagesContents().hideTreeView();
					javaBrowser.refreshTree();
				}
			}

			// Without extra settings the error-suppression depth starts at 1, so logError returns
			// before writing a crash log for non-fatal errors.
			if (!extraSettings) {
				startDumper();
			}
			
		} catch (Throwable x) {
			// Every startup failure is reported here instead of reaching main.
			Util.reportThrowable(x);
		}			
	}

	boolean getExtraSettings() {
		return extraSettings;
	}
	
	private void runTestCase() {
		// Loads net.rim.ide.<testName> and builds it through its (String) constructor with
		// testArg. It then runs setIDE, setUp, runTest and tearDown in that order.
		try {
			Class testClass = Class.forName("net.rim.ide." + testName);
			Constructor c = testClass.getDeclaredConstructor(
				new Class[] { String.class });
			IDETest test = (IDETest)c.newInstance(new Object[] {testArg});
			if (test == null) {
				return;
			}
			test.setIDE(this);
			test.setUp();
			test.runTest();
			test.tearDown();
		} catch (Throwable oops) {
			// Exit code 1 for any Throwable from loading or running the test, 0 when the test
			// completes.
			System.exit(1);
		}
		System.exit(0);
	}
	
	void runPrefsScript(File prefs) {
		runScript(prefs);
	}

	void runScript(File script) {
		// Runs the script in a new ECMAScript interpreter. An IOException is shown as an error;
		// other exceptions go to the caller.
		try {
			ECMAScript ecma = new ECMAScript(this);
			ecma.execute(script,false);
		} catch (IOException ioe) {
		    showError(ioe.toString());
		}
	}

	void assertSwingThread() {
		// Only logs, so the call carries on even off the UI thread. The logged exception carries
		// the caller's stack trace.
		if (!isOnUiThread()) {
			Exception e = new Exception("Internal error: UI call on non-swing thread");
			e.fillInStackTrace();
			logError(e);
		}
	}

	void scheduleWindowRefresh() {
		// Queues a repaint of all source windows to the event thread, so callers on any thread can
		// use it.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				windowManager.repaintSources();
			}
		});
	}
	
	void clearDebugView() {
		// Both wrap debugger calls and report IDEErrors instead of throwing. startIDE calls
		// clearDebugView and then updateDebugView after opening files.
		try { getDebugger().refreshView(); } catch (IDEError e) { reportError(e); }
	}

	void updateDebugView() {
		try { getDebugger().selectTopFrame(); } catch (IDEError e) { reportError(e); }
	}

	private void showSplash() {
		// An undecorated frame with a lowered bevel inside a raised one, centred on screen.
		// Example: on a 1920x1080 screen, a 400x300 splash lands at (760, 390).
		splashFrame = new JFrame();
		splashFrame.setUndecorated(true);
		JPanel about = createSplashPanel();
		
		JPanel panel = new JPanel();
		
		panel.setBorder(BorderFactory.createCompoundBorder(
			BorderFactory.createRaisedBevelBorder(), 
			BorderFactory.createLoweredBevelBorder()));
		panel.setLayout(new BorderLayout(0, 0));
		panel.add(about);
		splashFrame.getContentPane().add(panel);
		splashFrame.pack();
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		splashFrame.setLocation(screenSize.width/2 - splashFrame.getSize().width/2,
			screenSize.height/2 - splashFrame.getSize().height/2);
	}

	/**
	* Show the splash window.
	*/
	private void showSplashWindow() {
		// The listener gives focus back to the IDE's focused component whenever the splash is
		// activated.
		splashFrame.show();
		splashFrame.addWindowListener(new ActivationListener(this));
	}	
	
	/**
	* Wait for class information, hide the splash and apply the
	* search and line given on the command line.
	*/
	private void finishStartup() {
		// If the browser is still loading, loadClassInfo blocks in a modal progress dialog before
		// the splash is hidden, unless ModalClassLoad is off.
		if (javaBrowser.isLoading()) {
			loadClassInfo();
		}
		// The reference is dropped after hiding; this class never uses splashFrame again.
		splashFrame.setVisible(false);
		splashFrame = null;

		// Queued once more, so the line jump and the search run after the window changes at the
		// end of this method.
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// The line jump comes first, so the search starts there and its match stays selected.
				if (lineNumber != -1) {
					try {
						gotoLineNumber(lineNumber);
					} catch (IDEError e) {
						reportError(e);
					}
				}
				if (searchString != null) {
					searchFor(searchString,searchRegexp);
				}
			}
		});

		// Without a -symbol_server or -dump_coverage target, unused windows are closed. With one
		// of them, the saved layout is restored instead.
		if (!deviceMode && !simulatorMode) {
			getWindowManager().closeUnused();
		}
		else {
			getWindowManager().restoreLayout();
		}
	}

	/**
	* @return true if we were able to find the browse node for this line
	* (and show it when asked).
	*/
	boolean selectInTree(TreeContents which, FileSource source, int line, boolean show) throws IDEError {
		// Finds the browse item at the source line, then its tree node; if either is missing, the
		// result is false. With show false the method only checks.
		BrowseItem item = javaBrowser.findItem(source, line,false);
		if (item == null) {
			return false;
		}
		JavaBrowser.BrowseNode node = javaBrowser.findNode(item);
		if (node == null) {
			return false;
		}
		if (show) {
			// Shows the Workspace view, switches it to the given tree, selects a matching node
			// through selectSimilar and activates the workspace window.
			windowManager.showContents("Workspace");
			WorkspaceContents wrk = requireWorkspace();
			wrk.setSelectedContents(which);
			which.selectSimilar(node);
			windowManager.activate(wrk);
		}
		return true;
	}

	boolean showSource(String id, FileSource source, int line) throws IDEError {
		// showSource and locateSource differ only in the show flag passed to showDeclaration.
		return showSourceInWorkspace(id, source, line, true);
	}

	boolean locateSource(String id, FileSource source, int line) throws IDEError {
		return showSourceInWorkspace(id, source, line, false);
	}

	private boolean showSourceInWorkspace(String id, FileSource source, int line, boolean show) throws IDEError {
		return requireWorkspace().showDeclaration(id, source, line, show);
	}

	boolean getAutoCompleteEnabled() {
		// AutoCompleteEnabled and AutoCompleteUseSuper default to true when unset.
		// AutoCompleteUseClass uses plain getBoolean instead.
		return settings.getBooleanOrDefault("AutoCompleteEnabled", true);
	}

	void setAutoCompleteEnabled(boolean on) {
		settings.setBoolean("AutoCompleteEnabled", on);
	}

	boolean getAutoCompleteUseSuper() {
		return settings.getBooleanOrDefault("AutoCompleteUseSuper", true);
	}

	void setAutoCompleteUseSuper(boolean on) {
		settings.setBoolean("AutoCompleteUseSuper", on);
	}

	boolean getAutoCompleteUseClass() {
		return settings.getBoolean("AutoCompleteUseClass");
	}

	void setAutoCompleteUseClass(boolean on) {
		settings.setBoolean("AutoCompleteUseClass", on);
	}

	//-----------------------------------------------------------
	// Manage open workspaces
	//-----------------------------------------------------------
	boolean hasWorkspaceFiles() {
		// False both when no workspace is open and when the workspace has no files.
		WorkspaceFilesContents wrk = getWorkspaceFilesContents();
		if (wrk == null) {
			return false;
		}
		return wrk.hasFiles();
	}

	FileEnumeration getProjectFiles(WorkspaceProjectNode node) {
		// Null without a workspace, so callers must check the result.
		WorkspaceFilesContents wrk = getWorkspaceFilesContents();
		if (wrk == null) {
			return null;
		}
		return wrk.getFileEnumeration(node);
	}

	WorkspaceFilesContents requireWorkspaceFiles() throws IDEError {
		WorkspaceFilesContents wrk = getWorkspaceFilesContents();
		// throwError always throws, so the return is reached only when a workspace exists.
		if (wrk == null) {
			throwError("ErrorNoWorkspace");
		}
		return wrk;
	}

	WorkspaceContents requireWorkspace() throws IDEError {
		// Looks the Workspace window up by name, whereas the file contents come from the static
		// WorkspaceContents.
		WorkspaceContents wrk =
			(WorkspaceContents)windowManager.getContentsByName("Workspace");
		if (wrk == null) {
			throwError("ErrorNoWorkspace");
		}
		return wrk;
	}

	Vector getProjects() {
		// Null without a workspace, not an empty vector.
		WorkspaceFilesContents wrk = getWorkspaceFilesContents();
		if (wrk == null) {
			return null;
		}
		return wrk.getProjectList();
	}

	String getObjectName(Object o) {
		// An empty string without a workspace.
		WorkspaceFilesContents wrk = getWorkspaceFilesContents();
		if (wrk == null) {
			return "";
		} else {
			return wrk.getDisplayNameOf(o);
		}
	}

	private void autoSave() {
		// Runs a garbage collection on every tick, even when auto-save is off.
		System.gc();
		if (settings.getBoolean("AutoSaveDisabled")) {
			return;
		}
		// The counter rises once per minute. Example: with AutoSaveInterval 5 the save happens on
		// the fifth tick; an interval of 0 or 1 saves on every tick.
		if (++autoSaveCounter < settings.getInt("AutoSaveInterval")) {
			return;
		}
		// A focused window postpones the save without resetting the counter, so the save happens
		// on the first later tick with no focused window.
		if (windowManager.hasFocusedWindow()) {
			return;
		}
		autoSaveCounter = 0;
		// saveLayout re-lays the docked panes, which drops the focus; it goes back where it was.
		windowManager.pushFocus();
		try {
			// Layout and settings are saved along with the files. Any IDEError stops the rest and
			// is reported, and the finally restores focus.
			saveAllContents(false);
			windowManager.saveLayout(false);
			saveSettings();
		} catch (IDEError e) {
			reportError(e);
		} finally {
			windowManager.popFocus();
		}
	}

	void saveAll() throws IDEError {
		// saveAll passes explicit false; saveAllExplicit and saveAllFiles pass true. That flag is
		// handed down to every save call.
		saveAllContents(false);
	}

	private void saveAllExplicit() throws IDEError {
		saveAllContents(true);
	}

	private void saveAllContents(boolean explicit) throws IDEError {
		// Saves in a set order: source windows, resource editors, registered file sources, then
		// the workspace. An IDEError from any save stops the remaining ones.
		Enumeration e = windowManager.getSourceEnumeration();
		while (e.hasMoreElements()) {
			((SourceContents)e.nextElement()).saveSource(explicit);
		}
		e = windowManager.getResourceEnumeration();
		while (e.hasMoreElements()) {
			((ResourceEditorContents)e.nextElement()).saveQuietly(explicit);
		}
		// File sources in openFiles are saved if changed, whether or not a window above already
		// saved them.
		e = openFiles.values();
		while (e.hasMoreElements()) {
			((FileSource)e.nextElement()).saveIfChanged(explicit);
		}		
		WorkspaceFilesContents workspace = getWorkspaceFilesContents();
		if (workspace != null) {
			workspace.saveWorkspace(explicit);
		}
	}

	private boolean hasWorkspaceChanges() {
		// Any failure while asking counts as no changes.
		if (!hasWorkspaceFiles()) {
			return false;
		}
		try {
			return requireWorkspaceFiles().isModified();
		} catch (Throwable t) {
			return false;
		}
	}
	
	//-----------------------------------------------------------
	// Open workspace
	//-----------------------------------------------------------
	Object openWorkspaceFile(File f) throws IDEError {
		// Returns the workspace files contents after loading them.
		loadWorkspace(f);
		return getWorkspaceFilesContents();
	}

	// Pop up a window and load all class information
	void loadClassInfo() {
		// With ModalClassLoad off, class info keeps loading in the background and nothing waits
		// for it.
		if (!isModalClassLoad()) {
			return;
		}
		try {
			// The progress dialog runs LoadWaitTask until the browser finishes; an IDEError from
			// the dialog is ignored.
			new Progress(this, getResourceString("TitleLoadingClassInfo")
				,new LoadWaitTask(), false).show();
		} catch (IDEError x) {
		}
	}

	// Waits while the Java browser is still loading
	class LoadWaitTask implements ProgressRunnable {
		/**
		 * Polls every 500 ms. maxPending keeps the largest pending count seen, and progress is
		 * shown as max minus current. Example: pending 40 and then 25 shows 15 of 40.
		 */
		public void run(Progress progress) throws IDEError {
			int maxPending = -1;
			for (;;) {
				if (!javaBrowser.isLoading()) {
					break;
				}
				int pending = javaBrowser.getPendingCount();
				if (pending > maxPending) {
					maxPending = pending;
				}
				progress.update(maxPending-pending, maxPending);
				Util.sleep(500);
			}
		}
		
		/**
		 * Nothing to stop: the loop in run ends once the browser stops loading.
		 */
		public void stop() {
		}
	}

	private void loadWorkspace(File f) throws IDEError {
		// The Workspace view is shown first, then the workspace opens, then class info is awaited
		// as in loadClassInfo.
		windowManager.showContents("Workspace");
		WorkspaceContents.getFilesContents().openWorkspace(f);
		loadClassInfo();
	}

	boolean createNewFile(File f) {
		// A missing parent directory is created only after a confirmation whose default is No.
		// Refusing returns false.
		File parent = f.getParentFile();
		if (!parent.exists()) {
			if (!confirmDefaultNoWithArg("QuestionCreateDirectory", parent.getPath())) {
				return false;
			}
			parent.mkdirs();
		}
		// An existing file is deleted after a confirmation, also default No, and then recreated
		// empty. Declining keeps the file and returns false.
		if (f.exists()) {
			if (!confirmWithArg("QuestionOverWriteFile", f.getPath())) {
				return false;
			}
			f.delete();
		}
		try {
			// False if createNewFile finds the file already exists. An IOException is reported and
			// also gives false.
			return f.createNewFile();
		} catch (IOException x) {
			reportError(new IDEError(x));
			return false;
		}		
	}

	File promptNewFile(String resName
	                   , String resDir
	                   , String resTitle
					   , String nameCreateIn
					   , String extension
					   , String initialDir
					   ) throws IDEError {
		// The dialog title is the resTitle resource formatted with nameCreateIn.
		NewProjectDialog newProject = new NewProjectDialog(this,getResourceString(resName)
														   ,getResourceString(resDir)
														   , Util.format1(getResourceString(resTitle)
														   , (Object)nameCreateIn)
														   , extension, initialDir);
		File f = newProject.chooseFile();
		// Null when the dialog is cancelled. Otherwise the name must pass
		// Util.checkJavaIdentifierName, which may throw.
		if (f == null) {
			return f;
		}
		Util.checkJavaIdentifierName(this, f);
		return f;
	}

	// Check the workspace and project files for updates. This is done in
	// the event thread
	void saveAllAsync() {
		// Nothing is reloaded while a debug session runs.
		if (isDebugSessionRunning()) {
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				// This body runs on the event thread. refreshing stops a second queued run from
				// going ahead while one is in progress.
				if(refreshing) {
					return;
				}
				refreshing = true;
				// Reloads changed source windows, refreshes resource editors, lets open file
				// sources check the disk, refreshes the workspace from disk, and then saves the
				// Workspace window. Each reload error is reported and the loop carries on.
				Enumeration e = windowManager.getSourceEnumeration();
				while (e.hasMoreElements()) {
					try {
						((SourceContents)e.nextElement()).reloadIfChanged();
					} catch (IDEError x) {
						reportError(x);
					}
				}
				e = windowManager.getResourceEnumeration();
				while (e.hasMoreElements()) {
					try {
						((ResourceEditorContents)e.nextElement()).refreshFiles();
					} catch (IDEError x) {
						reportError(x);
					}
				}
				e = openFiles.values();
				while (e.hasMoreElements()) {
					((FileSource)e.nextElement()).checkForChanges();
				}
				WorkspaceFilesContents wrkFiles = WorkspaceContents.getFilesContents();
				if (wrkFiles != null) {
					wrkFiles.refreshFromDisk();
				}
				refreshing = false;
				try {
					windowManager.saveWindowContents("Workspace");
				} catch (IDEError x) {
					reportError(x);
				}
			}
		});
	}	

	WorkspaceFilesContents getWorkspaceFilesContents() {
		return WorkspaceContents.getFilesContents();
	}

	WorkspacePackagesContents getPackagesContents() {
		return WorkspaceContents.getPackagesContents();
	}

	private boolean confirmClose(boolean quitting) {
		try {
			WorkspaceFilesContents wrk = getWorkspaceFilesContents();
			// The workspace is asked first through canSave(true); a false answer cancels the
			// close.
			if (wrk != null && !wrk.canSave(true)) {
			return false;
			}

			// Editor windows are checked only when quitting. Opening, closing or creating a
			// workspace asks the workspace alone.
			if (quitting) {
				Enumeration e = windowManager.getSourceEnumeration();
				while (e.hasMoreElements()) {
					SourceContents contents = (SourceContents)e.nextElement();
					if (!contents.canSave(true)) {
						return false;
					}
				}
				e = windowManager.getResourceEnumeration();
				while (e.hasMoreElements()) {
					ResourceEditorContents contents = (ResourceEditorContents)e.nextElement();
					if (!contents.canSave(true)) {
						return false;
					}
				}

				return true;
			}
			return true;
		} finally {
			// quitInProgress is cleared on every return from this method.
			quitInProgress = false;
		}
	}

	void removeWindowComponent(WindowContents windowClosing) {
		// controlComponents and componentOwners are parallel vectors: index i of one belongs to
		// index i of the other. The index advances only when nothing was removed, because a
		// removal shifts later elements down.
		int i = 0;
		while (i < componentOwners.size()) {
			WindowContents window = (WindowContents)componentOwners.elementAt(i);
			if (window == windowClosing) {
				componentOwners.removeElementAt(i);
				controlComponents.removeElementAt(i);
			} else {
				i++;
			}
		}
	}

	void addWindowComponent(WindowContents forWindow, JComponent component) {
		// Both vectors grow together, which keeps their indexes in step.
		controlComponents.addElement(component);
		componentOwners.addElement(forWindow);
	}

	//----------------------------------------------------------
	//   Timer
	//----------------------------------------------------------
	private void onTimerTick() {
		// For -dump_coverage and the -symbol_server simulator target: attach over tcp/ip. The flag
		// clears only on success, so a failed attach is retried on every tick.
		if (simulatorMode) {
			try {
				setDebugDevice("tcp/ip");
				simulatorMode = false;
			} catch (IDEError idee) {
				reportError(idee);
			}
		}
		if (deviceMode) {
			// A non-null result from rebuildAttachMenu names the device to attach. Success clears
			// deviceMode; a failure leaves it set for the next tick.
			String device = menu.rebuildAttachMenu();
			if (device != null) {
				try {
					setDebugDevice(device);
					deviceMode = false;
				} catch (IDEError idee) {
					reportError(idee);
				}
			}
		}
		// While a window has focus, the control and tool-button updates are skipped. The timer
		// repeats on its own, so an early return only skips the restart.
		if (windowManager.hasFocusedWindow()) {
			return;
		}
		for (int i=0; i<controlComponents.size(); i++) {
			JComponent comp = (JComponent)controlComponents.elementAt(i);
			// Controls registered through addWindowComponent are enabled only while the debugger
			// is stopped at a break.
			boolean enabled = getDebugAPI().isStoppedAtBreak();
			if (comp instanceof AbstractButton) {
				((AbstractButton)comp).setEnabled(enabled);
			} else if (comp instanceof JTextField) {
				((JTextField)comp).setEnabled(enabled);
			} else if (comp instanceof JComboBox) {
				((JComboBox)comp).setEnabled(enabled);
			} else {
				// unknown component.
				logError(new Exception());
			}
		}
		windowManager.updateTitleOnResize();
		menu.updateToolButtonStates();
		windowManager.updateOnTimer();
		// restart resets the delay, so the next tick comes a full 1.2 s after this one finishes.
		eventTimer.restart();
	}
	
	///////////////////////////////////////////////////////
	// File Enumeration Methods
	///////////////////////////////////////////////////////

	FileSource findFileSource(File f) throws IDEError {
		// Delegates to the debug API's loadFileSource.
		return getDebugAPI().loadFileSource(f);
	}

	Enumeration getOpenFiles() {
		return openFiles.values();
	}

	void registerFileSource(File f, FileSource source) {
		// Registering also tells the Java browser and each of the five output panes that the file
		// was loaded.
		openFiles.put(f.getPath(), source);
		javaBrowser.fileOpened(f);
		for (int i=0; i<outputMessages.length; i++) {
			outputMessages[i].onFileLoaded(f,source);
		}
	}

	FileSource findFileSource2(File f) {
		// A canonical path lookup; see openFiles.
		f = Util.canonicalFile(f);
		return (FileSource)openFiles.get(f.getPath());
	}

	void registerResourceFile(File f, ResourceFile rFile) {
		resourceFiles.put(f.getPath(), rFile);
	}
	
	void unregisterResourceFile(String path) {
		resourceFiles.remove(path);
	}

	ResourceFile findResourceFile(File f) {
		f = Util.canonicalFile(f);
		return (ResourceFile)resourceFiles.get(f.getPath());
	}
	
	void promptResourceName(File f, String name) {
		// Null names and .rrc files get no prompt. Any other name, such as an .rrh header, is
		// offered a package name.
		if((name == null) || (name.endsWith(".rrc")))
			return;

		// Builds a default package from the path. Example: C:\proj\res\My.rrh with file name
		// My.rrh. The drive is cut off, giving \proj\res\My.rrh. Separators and spaces become
		// dots, giving .proj.res.My.rrh (16 chars). The last 6 chars are cut, giving .proj.res.
		// Finally the trailing and leading dots go, leaving proj.res.
		String origName = name;
		// Remove the drive prefix
		if(name.indexOf(':') != -1)
			name = name.substring(name.indexOf(":")+1, name.length());
		name = name.replace('\\', '.');
		name = name.replace('/', '.');
		name = name.replace(' ', '.');
		// remove is the length of the path before the file name. When it is 0 or 1 there is no
		// directory part, and the name stays whole.
		int remove = name.length() - f.getName().length();
		if(remove > 1)
			name = name.substring(0, remove);
		if((name.endsWith(".")) && (name.length() > 1))
			name = name.substring(0, name.length() - 1);
		if(name.startsWith("."))
			name = name.substring(1, name.length());

		// The dialog gets both the suggested package and the original path.
		NewResourceHeaderDialog nrh = new NewResourceHeaderDialog(this, "ResourceName"
				, getResourceString("ResourcePackageAddTitle"), name, origName);
		f = nrh.chooseFile();		
	}

	void openResourceEditorAt(String file, TreeSet keys, File at) throws IDEError {
		// Nothing happens without a file name, or when the window manager has no editor for it.
		if(file == null) return;
		ResourceFile resourceFile = null;
		
		
		ResourceEditorContents editor = windowManager.getResourceEditor(file);
		if(editor == null) return;

		// The editor is loaded with a bundle over the given keys and titled with the workspace's
		// title for the file. requireWorkspaceFiles throws if no workspace is open.
		IDEResourceBundle resourceBundle = new IDEResourceBundle(this, keys);
		editor.loadBundle(resourceBundle);
		editor.setEditorName(requireWorkspaceFiles().getResourceSet().getTitle(file));
		// When at is given, the tab for that single file in the set is selected.
		if(at != null)
			editor.selectTabForFile(at);
		windowManager.activate(editor);	
		// Uses the ResourceEditor font from settings, or else the default window font for it.
		// Errors while applying sort, font and repaint are ignored.
		Font font = getSettings().getFont("ResourceEditor");

		if (font == null) {
			font = getWindowFont("ResourceEditor");
		}
		try {
			editor.setSortColumn(0);
			editor.setEditorFont(font);
			editor.repaintPanel();
		} catch (IDEError x) {
		}
	}
	
	IDEResourceBundle getResourceBundle(String rrh) {
		// The key set is looked up by the name as given; only the bundle's name gets .rrh
		// appended. Example: Res finds the set stored under Res and names the bundle Res.rrh.
		Hashtable rs = getResourceSets();
		TreeSet ts = (TreeSet) rs.get(rrh);
		if(ts == null) return null;
		if(!rrh.endsWith(".rrh"))
			rrh = rrh + ".rrh";
		IDEResourceBundle bundle = new IDEResourceBundle(this, ts, rrh);
		return bundle;
	}
	
	ResourceFile compileResourceByPath(String rrh, Vector targets) {
		
		IDEResourceBundle bundle = getResourceBundle(rrh);
		ResourceFile rsrc = compileResourceBundle(bundle, targets);
		return rsrc;
	}
	
	ResourceFile compileResourceBundle(IDEResourceBundle rrcBundle, Vector targets) {
		// Any failure prints its stack trace, shows ResourceCmdLineNoWorkspace and returns null.
		ResourceFile rFile = null;
		try {
			rFile = IDEResourceCompiler.compileBundle(this, rrcBundle, targets); 
		} catch (Throwable x) {
			x.printStackTrace();
			showErrorResource("ResourceCmdLineNoWorkspace");
			return null;
		}
		return rFile;
	}
	
	Hashtable getResourceSets() {
		WorkspaceFilesContents wrkFiles = getWorkspaceFilesContents();
		WorkspaceProjectNode pn = null;
		// Uses the resource set of the first non-null project, and null when there is none. Any
		// failure, such as having no workspace, prints the trace, shows an error and gives null.
		try {
			Vector projects = getProjects();
			for (int i=0; i<projects.size(); i++) {
				pn = (WorkspaceProjectNode)projects.elementAt(i);
				if (pn != null) { break; }
			}
			if (pn == null) { return null; }
			return pn.getResourceSet();
		} catch (Throwable x) {
			x.printStackTrace();
			showErrorResource("ResourceCmdLineNoWorkspace");
		}
		return null;
	}
	
	void refreshResourceEditors() {
		// Rebuilds the toolbar of every open resource editor.
		Enumeration e = windowManager.getResourceEnumeration();
		while (e.hasMoreElements()) {
			ResourceEditorContents editor = (ResourceEditorContents)e.nextElement();
			editor.rebuildToolbar();
		}
	}
	
	void openResourceEditor(String rFile, TreeSet keys) throws IDEError {
		openResourceEditorAt(rFile, keys, (File)null);
	}
	
	void openResourceDbWindow(File f) {
		// The database is read and made active before the Rdb window shows it. A repaint error is
		// ignored.
		ResourceDB resdb = openResourceDB(f);
		
		RdbContents rdb = (RdbContents)windowManager.showContents("Rdb");		
		rdb.setDatabase(resdb);
		windowManager.activate(rdb);
		try{
			rdb.repaintPanel();
		} catch(IDEError ide) {}
		rdb.showFirstRow();
	}
	
	public ResourceDB openResourceDB(File file) {
		ResourceDB rdb = null;

		String rdbFilename = "";
		try {
			// On success the database also becomes resourceDB, which updateResourceFile and
			// generateResourceFile use. On failure the trace is printed, null is returned and
			// resourceDB keeps its earlier value.
			rdbFilename = file.getCanonicalPath();
			rdb = IDEResourceCompiler.readDatabase(this, rdbFilename);
			resourceDB = rdb;
		} catch(Throwable t) {
			t.printStackTrace();
		}
		return rdb;
	}
	
	public boolean updateResourceFile(ResourceFile rFile, ResourceFile oFile) {
		// Without an active database, only an info message is shown and false is returned.
		// Otherwise the merge result is returned.
		if(resourceDB == null)
			showInfoResource("ResourceDBNoneActive");
		else
			return resourceDB.merge(rFile, oFile);
		return false;
	}
	
	public boolean generateResourceFile(ResourceFile rFile, ResourceFile oFile) {
		// Same rule as updateResourceFile, with overwriteFile in place of merge.
		if(resourceDB == null)
			showInfoResource("ResourceDBNoneActive");
		else
			return resourceDB.overwriteFile(rFile, oFile);
		return false;
	}
	
	void setBuildConfiguration(String name) {
		WorkspaceFilesContents wrk;
		wrk = getWorkspaceFilesContents();
		// The key is the workspace name followed by BuildConfiguration, so Demo gives
		// DemoBuildConfiguration. With no workspace the key is plain BuildConfiguration and the
		// target info is not refreshed.
		settings.setString(((wrk == null) ? "" : wrk.getName()) + "BuildConfiguration", name);
		if (wrk == null) {
			return;
		}

		getDebugger().updateTargetInfo(false);
	}

	/**
	* Sets the build configuration and has the workspace reload it.
	*/
	void applyBuildConfiguration(String configuration) {
		setBuildConfiguration(configuration);

		WorkspaceFilesContents wrk = getWorkspaceFilesContents();
		wrk.reloadConfiguration();
	}

	String getBuildConfiguration(String workspaceName) {
		// Reads the key that setBuildConfiguration writes, with null standing for no workspace. An
		// empty value gives Release.
		if (workspaceName == null) {
			workspaceName = "";
		}
		String config = settings.getString(workspaceName + "BuildConfiguration");
		if (config.length() == 0) {
			return "Release";
		} else {
			return config;
		}
	}

	/**
	 * Outputs found in the simulator directory by an undeploy pass. copyBuildOutput takes back
	 * each file it copies or skips, and eraseCondemnedFiles deletes whatever is left.
	 * resetBuildState starts a new list.
	 */
	private Vector condemnedFiles = new Vector();

	void condemnOldFiles(String projectName, String dstPath, String extension) {
		// Walks projectName + sibling + extension in dstPath. It tries the bare name first, then
		// suffixes from Util.optionFlag of "1", "2" and so on, and stops at the first missing
		// file. Each file found is listed and logged.
		String sibling = "";
		int i = 0;
		while (true) {
			StringBuffer sb = new StringBuffer(dstPath);
			sb.append(File.separator);
			sb.append(projectName);
			sb.append(sibling);
			sb.append(extension);
			File f = new File(sb.toString());
			if (!f.exists()) {
				break;
			}
			condemnedFiles.addElement(f);
			getPrimaryOutput().logMessage("InfoBuildCondemn", f.getPath(), "");
			i++;
			sibling = Util.optionFlag(Integer.toString(i));			
		}
	}
	
	/**
	* Copy a build output file and its numbered siblings to the simulator
	* directory, skipping files whose modification times already match.
	*/
	int copyBuildOutput(String projectName, String srcPath, String extension, boolean erase) {
		// The destination is the simulator directory with variables expanded.
		String dstPath = Util.expandVariables(getSimulatorDirectory());
		// An undeploy only marks existing outputs for erasing. Nothing is copied, and 0 is
		// returned.
		if (erase) {
			condemnOldFiles(projectName, dstPath, extension);
			return 0;
		}

		int rc = 0;
		int i = 0;
		String sibling = "";
		// The same sibling walk as condemnOldFiles, but over srcPath, ending at the first missing
		// source file.
		while (true) {
			String name = projectName + sibling + extension;
			
			File srcFile = new File(srcPath + File.separator
											+ name);
			if (!srcFile.exists()) {
				break;
			}
			File dstFile = new File(dstPath + File.separator + name);
			// Copies when the timestamps differ. File.lastModified is 0 for a missing destination,
			// so a new file is copied unless its source time is also 0. The first failed copy
			// stops the walk and returns 1.
			if (srcFile.lastModified() != dstFile.lastModified()) {
				getPrimaryOutput().logMessage("InfoBuildCopy", srcFile.getPath()
					+":"+srcFile.lastModified(), dstFile.getPath()
					+":"+dstFile.lastModified());

				rc = copyFile(srcFile, dstFile);
				if (rc != 0) {
					break;
				}
			} else {
				getPrimaryOutput().logMessage("InfoBuildSkipCopy", srcFile.getPath()
					+":"+srcFile.lastModified(), dstFile.getPath()
					+":"+dstFile.lastModified());
			}

			// Uncondemn it since we did not erase it
			getPrimaryOutput().logMessage("InfoBuildUnCondemn", dstFile.getPath(), "");
			// Every occurrence of the destination is removed from the condemned list, since
			// repeated undeploy passes can list the same file more than once.
			while (condemnedFiles.remove(dstFile)) {
				continue;
			}
			i++;
			sibling = Util.optionFlag(Integer.toString(i));			
		}
		return rc;
	}

	int copyAllBuildFiles(String projectName, String srcPath, boolean erase) {
		// Deploys each extension in Util.BUILD_OUTPUT_EXTENSIONS in order. Returns the first
		// non-zero result, or 0 if there is none.
		for (int i=0; i<Util.BUILD_OUTPUT_EXTENSIONS.length; i++) {
			int rc = copyBuildOutput(projectName, srcPath
				, Util.BUILD_OUTPUT_EXTENSIONS[i], erase);
			if (rc != 0) {
				return rc;
			}
		}
		return 0;
	}

	int copyFile(File srcFile, File dstFile) {
		// Returns 0 on success, and 1 when the copy throws an IOException, which goes to the
		// primary output.
		try {
			Util.copyFileContents(srcFile, dstFile);
			return 0;
		} catch (IOException e) {
			getPrimaryOutput().addLine(e);
			return 1;
		}
	}

	int runCommand(String cmd) {
		// Both go through dispatchCommand, so the built-in command words work here too.
		return dispatchCommand(cmd, null, null);
	}

	int runCommandWithArg(String cmd, Object arg1) {
		return dispatchCommand(cmd, arg1, null);
	}

	void resetBuildState() {
		// Before a build: the working directory goes back to the IDE's own, the environment is
		// copied afresh from Util's variables, and the condemned list is emptied.
		workingDir = null;
		environment = Util.copyVariables();
		condemnedFiles = new Vector();
	}

	/**
	* Call this if no command failed, to remove any files that
	* are no longer needed.
	*/
	void eraseCondemnedFiles() {
		// Deletes each condemned file, logging it first; a failed delete is not reported. The list
		// itself is left for resetBuildState to replace.
		for (int i=0; i<condemnedFiles.size(); i++) {
			File f = (File)condemnedFiles.elementAt(i);
			getPrimaryOutput().logMessage("InfoBuildErase", f.getPath(), "");
			f.delete();
		}
	}

	/**
	* A command that the user can cancel from the progress dialog.
	*/
	private class CommandTask implements ProgressRunnable {
		private String command;
		private int exitCode;
		private Process process;
		/**
		 * lock guards process between run and stop, which may be called from another thread. stop
		 * destroys the process and clears the field.
		 */
		Object lock = new Object();

		CommandTask(String cmd) {
			command = cmd;
			// Stays -1 until the process ends, and also when the process could not be started.
			exitCode = -1;
		}

		public void stop() {
			synchronized (lock) {
				// There is nothing to stop before the process starts or after it has been stopped.
				if (process == null) {
					return;
				}
				process.destroy();
				process = null;
			}
		}
		
		public void run(Progress progress) throws IDEError {
			synchronized (lock) {
				// cancellable true adds the launcher's -c option when the launcher is present.
				process = startProcess(command, true, false);
			}
			// waitForProcess returns -1 for a null process, so a failed start ends the task with
			// -1.
			exitCode = waitForProcess(process);
			// Then tells the progress dialog that the work is over.
			progress.finish();
		}

		public int getExitCode() {
			return exitCode;
		}
	}

	int runCommandWithProgress(String cmd) {
		// Shows a cancellable progress dialog while the command runs, and returns its exit code,
		// or -1 if it never finished.
		CommandTask task = new CommandTask(cmd);
		try {
			new Progress(this, cmd, task, true).show();
		} catch (IDEError e1) {
			reportError(e1);
		}
		return task.getExitCode();
	}

	/**
	* @return -1 on failure, return code from launcher on success.
	*/
	int runLauncherCommand(String name) {
		// Returns -1 without a name, without a launcher, or when exec throws. Otherwise returns
		// the exit code of launcher -s name.
		if (name == null) {
			return -1;
		}
		if (launcherPath == null) {
			return -1;
		}
		try {
			Process runningProcess = Runtime.getRuntime().exec(launcherPath+" -s "
				+Util.quoteIfSpaces(name));
			if (runningProcess == null) {
				return -1;
			}
			// Polls every 100 ms: exitValue throws IllegalThreadStateException while the process
			// is still running.
			for (;;) {
				try {
					int rc = runningProcess.exitValue();
					runningProcess = null;
					return rc;
				} catch (IllegalThreadStateException itse) {
					Util.sleep(100);
				}
			}
		} catch (Throwable e) {
			return -1;
		}
	}

	private void playSound(String name) {
		// Without a launcher no sound plays. Otherwise the launcher is started with -tone name and
		// not waited on; any failure is ignored.
		if (launcherPath == null) {
			return;
		}
		try {
			Runtime.getRuntime().exec(launcherPath+" -tone "+name, null, null);
		} catch (Throwable x) {
			// ignore
		}
	}

	void playAsteriskSound() {
		playSound("asterisk");
	}
	
	void playExclamationSound() {
		playSound("exclam");
	}
	
	private Process startProcess(String cmd, boolean cancellable, boolean useEnv) {
		// The command is echoed to the primary output before any launcher prefix is added.
		getPrimaryOutput().addLine(cmd);
		try {
			// With a launcher, the command becomes: launcher [-j"JavaHome"] [-c] cmd. Example: cmd
			// make, cancellable, extra settings and JavaHome C:\jdk give the launcher path
			// followed by -j"C:\jdk" -c make.
			if (launcherPath != null) {
				if (cancellable) {
					cmd = "-c "+cmd;
				}
				if (extraSettings) {
					cmd = "-j\""+getJavaHome()+"\" "+cmd;
				}
				cmd = launcherPath+" "+cmd;
			}
			// With useEnv the build environment is passed, after first being copied from Util's
			// variables if it is still empty. Without useEnv, null lets the child inherit the
			// JVM's environment.
			if (useEnv && environment.size() == 0) {
				environment = Util.copyVariables();				
			}
			// Util.splitArguments splits the line into arguments. The command runs in workingDir,
			// which means the IDE's current directory when it is null.
			Vector argv = Util.splitArguments(cmd);
			return Runtime.getRuntime().exec((String[])argv.toArray(new String[argv.size()])
				, useEnv ? Util.propertiesToLines(environment) : null
				, workingDir
				);
		} catch (Throwable e) {
			// A failed start is logged, echoed and returns null, which the wait methods turn into
			// -1.
			logError(e);
			getPrimaryOutput().addLine(e.toString());
			return null;
		}
	}

	private int waitForProcess(Process runningProcess) {
		return waitForProcessOutput(runningProcess, null);
	}

	private int waitForProcessOutput(Process runningProcess, Vector output) {
		// A null process, from a failed start, gives -1.
		if (runningProcess == null) {
			return -1;
		}
		try {
			// Both streams are drained on their own threads while the process runs, so it cannot
			// stall on a full pipe. With a vector, both append lines to it, so stdout and stderr
			// lines may interleave in any order. Without one, the lines go to the primary output.
			StreamPump stdOut = new StreamPump(this, runningProcess.getInputStream(), output);
			StreamPump stdErr = new StreamPump(this, runningProcess.getErrorStream(), output);
			stdOut.start();
			stdErr.start();
			// Waits for both pumps to reach end of stream, then polls exitValue every 100 ms until
			// the process has ended.
			stdOut.awaitDone();
			stdErr.awaitDone();
			for (;;) {
				try {
					int rc = runningProcess.exitValue();
					return rc;
				} catch (IllegalThreadStateException itse) {
					Util.sleep(100);
				}
			}
		} catch (Throwable e) {
			// Any failure while waiting is echoed and gives -1.
			getPrimaryOutput().addLine(e.toString());
			return -1;
		}
	}

	int dispatchCommand(String cmd, Object arg1, Object arg2) {
		// cd, set, echo, deploy, undeploy and copy are handled inside the IDE and compared against
		// the whole cmd string. Anything else is run as an external command with the build
		// environment and working directory, and its exit code is returned.
		if (cmd.equals("cd")) {
			// cd only changes the directory that later external commands start in.
			workingDir = new File(arg1.toString());
			return 0;
		} else if (cmd.equals("set")) {
			// set adds a variable to the build environment; resetBuildState replaces the whole
			// set.
			environment.setProperty(arg1.toString(), arg2.toString());
			return 0;
		} else if (cmd.equals("echo")) {
			getPrimaryOutput().addLine(arg1);
			return 0;
		} else if (cmd.equals("deploy")) {
			// deploy copies the project's build outputs from arg2 to the simulator directory;
			// undeploy only marks existing outputs for erasing.
			return copyAllBuildFiles(arg1.toString(), arg2.toString(), false);
		} else if (cmd.equals("undeploy")) {
			return copyAllBuildFiles(arg1.toString(), arg2.toString(), true);
		} else if (cmd.equals("copy")) {
			return copyFile(new File(arg1.toString()), new File(arg2.toString()));
		} else {
			return waitForProcess(startProcess(cmd, false, true));
		}
	}

	int runCommandCapture(String cmd, Vector output) {
		// Works like an external command in dispatchCommand, but the lines go into output instead
		// of the output pane.
		return waitForProcessOutput(startProcess(cmd, false, true), output);
	}

	///////////////////////
	// Revision control commands
	///////////////////////
	private boolean runFileCommand(String which, File f) {
		return runRcsCommand(which, f, false, false);
	}

	private boolean runRcsCommand(String which, File f, boolean isCheckout, boolean wasReadWrite) {
		// The command template comes from the setting named by which. A missing or empty template
		// means nothing runs, and the result is false.
		String cmd = settings.getString(which);
		if (cmd == null) {
			return false;
		}
		if (cmd.length() == 0) {
			return false;
		}
		// The file path, quoted when it contains spaces, is formatted into the template as its
		// only argument.
		cmd = Util.format1(cmd, (Object)Util.quoteIfSpaces(f.getPath()));
		// In the background, the started process is handed to RcsCommandThread and true is
		// returned at once; only a failed start gives false. The thread deals with the result
		// later.
		if (settings.getBoolean("RCSBackground")) {
			Process p = startProcess(cmd, false, false);
			if (p == null) {
				return false;
			}
			new RcsCommandThread(this, cmd, p, f, isCheckout, wasReadWrite).start();
			return true;
		} else {
			// In the foreground, a cancellable progress dialog waits. Exit code 0 queues a reload
			// of changed files and gives true.
			if (runCommandWithProgress(cmd) == 0) {
				saveAllAsync();
				return true;
			}
			return false;
		}
	}
	
	private boolean isRcsCommandEnabled(String command) {
		// A command counts as available only when RCS is enabled and its setting is non-empty.
		if (!settings.getBoolean("RCSEnable")) {
			return false;
		}
		command = settings.getString(command);
		return (command != null) && (command.length() != 0);
	}
	
	// Version control
	boolean hasRcsRevertCommand() {
		return isRcsCommandEnabled("RCSRevertCommand");
	}
	
	boolean revertFile(File f) {
		// Reverting needs RCS enabled. A failed revert command shows ErrorRCSFailed.
		if (!settings.getBoolean("RCSEnable")) {
			return false;
		}
		if (runFileCommand("RCSRevertCommand", f)) {
			return true;
		}
		showErrorWithArg("ErrorRCSFailed", f.getName());
		return false;
	}
	
	boolean hasRcsAddCommand() {
		return isRcsCommandEnabled("RCSAddFileCommand");
	}
	
	boolean addFileToRcs(File f) {
		// Adds the file through RCSAddFileCommand when RCS is enabled.
		if (!settings.getBoolean("RCSEnable")) {
			return false;
		}
		return runFileCommand("RCSAddFileCommand", f);
	}
	
	/**
	 * Uses the OS attrib command (chmod where there is no attrib) through runCommand, so it runs
	 * with the build environment and working directory.
	 */
	private boolean makeWritable(File f) {
		// Success means exit code 0.
		return runCommand((File.separatorChar == '\\' ? "attrib -r " : "chmod u+w ")+f.getPath()) == 0;
	}
	
	private boolean makeReadOnly(File f) {
		// The reverse of makeWritable: attrib +r on Windows, or chmod a-w elsewhere, which clears
		// write permission for all users.
		return runCommand((File.separatorChar == '\\' ? "attrib +r " : "chmod a-w ")+f.getPath()) == 0;
	}
	
	boolean hasRcsCheckoutCommand() {
		return isRcsCommandEnabled("RCSCheckOutCommand");
	}
	
	void handleCheckoutFailure(File f, boolean wasReadWrite) {
		// The optional RCSIfCheckoutFailsCommand hook runs first.
		runFileCommand("RCSIfCheckoutFailsCommand", f);
		// A file that was writable before the checkout is left as it is. So is any file when
		// RCSMakeWritableIfCheckoutFails is on (default true), because checkoutFile then made it
		// writable beforehand.
		if (wasReadWrite) {
			return;
		}
		if (isMakeWritableIfCheckoutFails()) {
			return;
		}
		// Otherwise the user chooses, with No as the default, between forcing the file writable
		// and setting it read-only.
		if (confirmDefaultNoWithArg("QuestionRCSFailedForceReadWrite", f.getName())) {
			makeWritable(f);
		} else {
			makeReadOnly(f);			
		}
	}
	
	boolean checkoutFile(File f) {
		if (!settings.getBoolean("RCSEnable")) {
			return false;
		}
		// Writability is recorded before anything changes it, for use by handleCheckoutFailure.
		boolean wasReadWrite = f.canWrite();
		// if we're going to check out in the background, we need to make sure the file is
		// writable while doing so.
		if (settings.getBoolean("RCSBackground") || isMakeWritableIfCheckoutFails()) {
			makeWritable(f);
		}
		// Failure means a false result, or a file that is still read-only afterwards. In
		// background mode, runRcsCommand returns true once the command starts and the file was
		// made writable above, so failures are left to RcsCommandThread.
		if (!runRcsCommand("RCSCheckOutCommand", f, true, wasReadWrite) || !f.canWrite()) {
			handleCheckoutFailure(f, wasReadWrite);
		}
		try {
			// The Workspace window is saved whatever the outcome.
			windowManager.saveWindowContents("Workspace");
		} catch (IDEError e) {
			reportError(e);
		}		
		// Returns true whenever RCS is enabled; the outcome shows in the file's writability.
		return true;
	}
	
	// Offer to add an existing writable file to revision control.
	// A missing or read-only file is considered to have succeeded.
	boolean addFileIfNeeded(File f) {
		// Only an existing writable file goes on. With RCS enabled and the user agreeing (default
		// No), it is added.
		if (!f.exists()) {
			return true;
		}
		if (!f.canWrite()) {
			return true;
		}
		if (!settings.getBoolean("RCSEnable")) {
			return false;
		}
		if (!confirmDefaultNoWithArg("QuestionRCSAddFile", f.getName())) {
			return false;
		}
		return addFileToRcs(f);
	}
	// Use RCS as appropriate to change read-only files to read-write
	// Return true if the file was unchanged or was made writable
	// Return false if the file stays read only
	boolean ensureWritable(File f) {
		// Order of checks: missing or writable files pass. Without RCS, the user may force the
		// file writable (default No). With RCS, a checkout runs, asked for unless RCSQuietCheckout
		// is set. Each refusal shows InfoCantSave and returns false.
		if (!f.exists()) {
			return true;
		}
		if (f.canWrite()) {
			return true;
		}
		if (!settings.getBoolean("RCSEnable")) {
			if (!confirmDefaultNoWithArg("QuestionForceReadWrite", f.getName())) {
				showInfo("InfoCantSave", f.getName());
				return false;
			}
			return makeWritable(f);
		}
		if (settings.getBoolean("RCSQuietCheckout")
			|| confirmDefaultNoWithArg("QuestionRCSCheckOut", f.getName())) {
			return checkoutFile(f);
			
		}
		showInfo("InfoCantSave", f.getName());
		return false;
	}


	//------------------------------------------------
	// Active window commands
	//------------------------------------------------
	private WindowContents getSelectedSource() throws IDEError {
		// Any active window is returned, whether or not it is a source; only having no active
		// window throws ErrorSelectSource.
		if (windowManager.getActiveContents() instanceof SourceContents) {
			return (SourceContents)windowManager.getActiveContents();
		} else if (windowManager.getActiveContents() instanceof WindowContents) {
			return windowManager.getActiveContents();
		} else {
			throwError("ErrorSelectSource");
			return null;
		}
	}

	private void saveActive() throws IDEError {
		// Cuts the active window's selection and refreshes the window; cut() calls this. Without
		// an active window nothing happens.
		if (windowManager.getActiveContents() == null) {
			return;
		}
		windowManager.getActiveContents().cut();
		windowManager.refreshActive();
	}

	private void closeActiveContents() throws IDEError {
		// Copies the active window's selection; copy() calls this.
		if (windowManager.getActiveContents() == null) {
			return;
		}
		windowManager.getActiveContents().copy();
		windowManager.refreshActive();
	}

	private void clearActiveContents() throws IDEError {
		// Pastes into the active window; paste() calls this.
		if (windowManager.getActiveContents() == null) {
			return;
		}
		windowManager.getActiveContents().paste();
		windowManager.refreshActive();		
	}

	private void undoSourceEdit() throws IDEError {
		((SourceContents)getSelectedSource()).undo();
		// Refreshes the active window after the undo.
		windowManager.refreshActive();
	}

	private void redoSourceEdit() throws IDEError {
		((SourceContents)getSelectedSource()).redo();
		windowManager.refreshActive();
	}

	//------------------------------------------------
	// Searching
	//------------------------------------------------
	/**
	* Search with no prompting or popping up a dialog. Called with the string
	* to search for and whether it is a regexp.
	*/
	public void searchFor(String searchText, boolean isRegularExpression) {
		// Sets plain or regular-expression search text, then searches forward from the caret with
		// wrapping, as Find Next does. Errors are reported, not thrown.
		try {
			if (isRegularExpression) {
				setRegexpText(searchText);
			} else {
				setSearchText(searchText);
			}
			searchNext();
			updateDebugView();
		} catch (IDEError e) {
			reportError(e);
		}
	}

	private void searchInDirection(int direction, boolean reportFailure, boolean allowWrap) throws IDEError {
		windowManager.checkActive();
		// getPattern compiles the current search text and may throw for a bad expression, before
		// the window is touched.
		org.apache.oro.text.regex.Pattern pattern = findReplace.getPattern();

		WindowContents active = windowManager.getActiveContents();
		// Painting stays off while the search moves through the window. It is turned back on where
		// a match is selected or where the search ends.
		active.setPaintDisabled(true);
		// Indicate whether we have wrapped the search or not
		boolean wrap = false;
		// When wrapping, start from the beginning, and find the first match
		boolean top = false;
		// Only allow the first iteration to start from current position.
		boolean supressMove = active.canScroll(direction);

		// lastpos is the caret position to return to when nothing is selected.
		try {
			// Start loop
			int lastpos = active.getSelectionIndex();
			// Each pass takes one unit of text from getDirectionLabel and matches against it. The
			// labelled block ends a sweep when the window cannot move further, or, after a wrap,
			// cannot restart from the top. The code after the block then decides whether to wrap
			// once.
			for (;;) {
				checkLoop: {
					// Clear selection, and move the caret
					if (!supressMove) {
						// After a wrap, canSearch(direction) restarts from the start of the window
						// in that direction; later passes step with canAdvance.
						if (top) {
							if (active.canSearch(direction)) {
								top = false;
							}
							else
								break checkLoop;
						} else if (!active.canAdvance(direction)) {
							break checkLoop;
						}
					}
					// From here on, every pass moves before it reads.
					supressMove = false;
					String str = active.getDirectionLabel(direction);
					org.apache.oro.text.regex.PatternMatcherInput input = new org.apache.oro.text.regex.PatternMatcherInput(str);
					MatchResult match = null;
					// Backward searches keep the last match in the text, forward searches the
					// first. Example: searching ab in ab xab selects offset 4 backward and offset
					// 0 forward.
					if (direction <= 0) {
						// Find the match that matches end of text
						while (searcher.contains(input, pattern)) {
							match = searcher.getMatch();
						}
					}
					else {
						if (searcher.contains(input, pattern)) {
							match = searcher.getMatch();
						}
					}
					// No match in this unit, so the search moves on to the next one.
					if(match == null) continue;		
					// A match found before wrapping is selected at once. The status line is
					// cleared unless AskSearchWrap is on.
					if (!wrap) {
						if (!settings.getBoolean("AskSearchWrap")) {
							windowManager.setStatusText("");
						}
						active.repaintPanel();
						active.setPaintDisabled(false);
						active.onSelectRange(direction, match.beginOffset(0), match.length());
						return;
					} else if (!settings.getBoolean("AskSearchWrap")) {
						windowManager.setStatusText(getResourceString("InfoSearchWrapped"));
						active.repaintPanel();
						active.setPaintDisabled(false);
						active.onSelectRange(direction, match.beginOffset(0), match.length());
						return;
					} else if (confirmYes("QuestionSearchWrapped")) {
						active.repaintPanel();
						active.setPaintDisabled(false);
						active.onSelectRange(direction, match.beginOffset(0), match.length());
						return;
					} else {
						// Refusing the wrapped match ends the search without a not-found error.
						reportFailure = false;
					}
				}
				// Only one wrap is allowed. The first end reached restarts the sweep from the top
				// if wrapping is allowed; the second end stops it.
				if (allowWrap && !wrap) {
					wrap = true;
					top = true;
				} else {
					break;
				}
			}
			// Nothing was selected: the caret goes back to where it was, and not-found is thrown
			// if it is still to be reported.
			active.repaintPanel();
			active.onCaretMove(lastpos);
			active.setPaintDisabled(false);
			if (reportFailure) {
				 throwError("ErrorSearchStringNotFound");
			}
		} finally {
			// onDeselect runs on every exit, including after a match was selected and on
			// exceptions.
			active.onDeselect();
		}
	}

	private boolean searchQuietly(int direction) {
		// No wrapping here. A not-found or any other IDEError becomes false instead of a message.
		try {
			searchInDirection(direction, true, false);
		} catch (IDEError e) {
			return false;
		}
		return true;
	}

	private boolean searchNextQuietly() {
		return searchQuietly(1);
	}

	private boolean searchPreviousQuietly() {
		return searchQuietly(-1);
	}

	boolean canFindNext() {
		// Find Next is possible once FindReplace has search text.
		return findReplace.hasSearchText();
	}

	void searchProject(String name) throws IDEError {
		// The multi-file searches seed the search text from the active selection, then show the
		// search window. An empty project name searches the whole workspace.
		primeSearchText();
		showFindReplaceDialog(findReplace.findInProject(name));
	}

	void searchFolder(String pathName) throws IDEError {
		primeSearchText();
		showFindReplaceDialog(findReplace.findInFolder(pathName));
	}

	void searchFileInFolder(String pathName, String pattern) throws IDEError {
		primeSearchText();
		showFindReplaceDialog(findReplace.findInFiles(pathName, pattern));
	}

	void searchWorkspace() throws IDEError {
		primeSearchText();
		showFindReplaceDialog(findReplace.findInProject(""));
	}

	//-----------------------------------------------------------
	// Output navigation
	//-----------------------------------------------------------
	boolean canCopySelection() {
		// Uses the pane selected in the Output window when it has entries, and the primary output
		// otherwise. copySelection steps to the next error in that pane, and cutSelection to the
		// previous one.
		if (getOutputFromActive().hasOutputs()) {
			return true;
		}
		return getPrimaryOutput().hasOutputs();
	}

	void copySelection() throws IDEError {
		if (getOutputFromActive().hasOutputs()) {
			getOutputFromActive().nextError();
		} else {
			getPrimaryOutput().nextError();
		}
	}

	boolean hasSelectionToCopy() {
		return canCopySelection();
	}

	void cutSelection() throws IDEError {
		if (getOutputFromActive().hasOutputs()) {
			getOutputFromActive().previousError();
		} else {
			getPrimaryOutput().previousError();
		}
	}

	boolean hasActiveContent() {
		// True when a source window has a selected word, or when the active workspace has files.
		// For other windows, true when any source window exists.
		if (windowManager.getActiveContents() == null) {
			return false;
		} else if (windowManager.getActiveContents() instanceof SourceContents) {
			return ((SourceContents)windowManager.getActiveContents()).getSelectedWord() != null;
		} else if (windowManager.getActiveContents() instanceof WorkspaceContents) {
			return hasWorkspaceFiles();
		}				
		return windowManager.getTopMostSource() != null;
	}

	void openActiveItem() throws IDEError {
		// In the workspace, opens the selection of its current view. From a source window, selects
		// the caret line's item in the files tree. Otherwise brings the top-most source window
		// forward.
		if (windowManager.getActiveContents() instanceof WorkspaceContents) {
			WorkspaceContents wrk = requireWorkspace();
			WindowContents selected = wrk.getSelectedView();
			if (selected instanceof WorkspaceFilesContents) {
				((WorkspaceFilesContents)selected).openSelection();
			} else if (selected instanceof WorkspacePackagesContents) {
				((WorkspacePackagesContents)selected).openSelected();
			}
		} else if (windowManager.getActiveContents() instanceof SourceContents) {
			SourceContents source = windowManager.getTopMostSource();
			selectInTree(WorkspaceContents.getFilesContents(), source.getFileSource()
				, source.getCaretLine(), true);
		} else {
			windowManager.activate(windowManager.getTopMostSource());
		}
	}

	void showOptions() throws IDEError {
		new OptionsDialog(this).showDialog();
	}

	void selectSourceWindow() {
		windowManager.activate(windowManager.getTopMostSource());		
	}

	//------------------------------------------------
	// Bookmarks
	//------------------------------------------------
	void toggleBookmark() {
		// Each bookmark command hands off to Bookmarks. gotoPreviousBookmark shows the bookmark
		// menu, and removeBookmark selects the next bookmark.
		bookmarks.toggleBookmark();
	}

	void gotoNextBookmark() throws IDEError {
		bookmarks.selectNextBookmark();
	}

	boolean canGotoNextBookmark() {
		return bookmarks.hasBookmarks();
	}

	boolean canGotoPreviousBookmark() {
		return bookmarks.hasSourceAtCaret();
	}

	void gotoPreviousBookmark() throws IDEError {
		bookmarks.showBookmarkMenu();
	}

	boolean canAddBookmark() {
		return bookmarks.hasSourceAtCaret();
	}

	void removeBookmark() throws IDEError {
		bookmarks.selectNextBookmark();
	}

	boolean hasBookmarks() {
		// Reports whether a last location is stored, which is the location gotoBookmarkIfAny
		// returns to.
		return bookmarks.hasLastLocation();
	}

	void gotoBookmarkIfAny() throws IDEError {
		if (bookmarks.hasLastLocation()) {
			bookmarks.goToLastLocation();
		}
	}

	boolean canFind() {
		return windowManager.getActiveContents() != null;
	}

	void showFindDialog() throws IDEError {
		// The active selection, if any, becomes the search text before the dialog opens.
		windowManager.checkActive();
		String str = windowManager.getActiveContents().getSelectedText();
		if (str != null) {
			findReplace.setSearchText(str);
		}
		// The dialog reopens after a bad pattern is reported, and cancelling returns. The active
		// window gets focus back after each close.
		while (true) {
			FindReplace.SearchDialog dlg = findReplace.createFindDialog();
			boolean confirmed = dlg.showDialog();
			windowManager.getActiveContents().activate();
			if (!confirmed) {
				return;
			}
			try {
				findReplace.getPattern();
			} catch (IDEError e) {
				reportError(e);
				continue;
			}
			// A valid pattern starts a forward search with wrapping that reports not-found.
			searchInDirection(1, true, true);
			return;
		}
	}

	boolean isEditorActive() {
		return windowManager.getActiveContents() instanceof EditorContents;
	}

	void gotoLine() throws IDEError {
		windowManager.checkActive();
		WindowContents activeContents = windowManager.getActiveContents();
		if (!(activeContents instanceof EditorContents)) {
			return;
		}
		EditorContents editorContents = (EditorContents)activeContents;
		int currentLine = editorContents.getCaretLine();
		String line = askString("QuestionGotoLine", Integer.toString(currentLine + 1));
		if (line == null) {
			return;
		}
		int lineNumber;
		try {
			// A non-number or a value below 1 throws ErrorBadLineNumber; throwErrorWithArg never
			// returns normally.
			lineNumber = Integer.parseInt(line);
		} catch (Throwable x) {
			throwErrorWithArg("ErrorBadLineNumber", line);
			return;
		}
		if (lineNumber < 1) {
			throwErrorWithArg("ErrorBadLineNumber", line);
		}
		((EditorContents)activeContents).gotoLine(lineNumber - 1);
		activeContents.repaintPanel();
		activeContents.activate();
	}

	void gotoLineNumber(int line) throws IDEError {
		// Used for -line, which is 1-based. Does nothing unless an editor window is active.
		windowManager.checkActive();
		WindowContents activeContents = windowManager.getActiveContents();
		if (!(activeContents instanceof EditorContents)) {
			return;
		}
		((EditorContents)activeContents).gotoLine(line - 1);
	}

	boolean canSearchNext() {
		return windowManager.getActiveContents() != null;
	}

	void searchNext() throws IDEError {
		// Both search the whole window with one wrap and report not-found.
		windowManager.checkActive();
		searchInDirection(1, true, true);
	}

	boolean canSearchPrevious() {
		return windowManager.getActiveContents() != null;
	}

	void searchPrevious() throws IDEError {
		windowManager.checkActive();
		searchInDirection(-1, true, true);
	}

	// Use the active selection as the search text
	void primeSearchText() {
		// No change when nothing is active or nothing is selected.
		if (windowManager.getActiveContents() != null) {
			String str = windowManager.getActiveContents().getSelectedText();
			if (str != null) {
				findReplace.setSearchText(str);
			}
		}
	}

	void setSearchText(String str) {
		findReplace.setSearchText(str);
	}

	void setRegexpText(String str) {
		findReplace.setRegexpText(str);
	}

	void searchOpenFiles() throws IDEError {
		primeSearchText();
		showFindReplaceDialog(findReplace.findInOpenFiles());
	}

	void showFindReplaceDialog(FindReplace.FileSearch fif) throws IDEError {
		// Null means no search was built. Otherwise all files are saved before the search window
		// opens.
		if (fif == null) {
			return;
		}
		saveAll();
		fif.setVisible(true);
	}

	boolean canReplace() {
		// Replace needs an active, editable window.
		return windowManager.getActiveContents() != null && windowManager.getActiveContents().isEditable();
	}

	void showReplaceDialog() throws IDEError {
		windowManager.checkActive();
		if (!canReplace()) {
			return;
		}
		// ensureWritable may check the file out or ask to force it writable; a refusal ends the
		// command.
		if (!windowManager.getActiveContents().ensureWritable()) {
			return;
		}
		String str = windowManager.getActiveContents().getSelectedText();
		if (str != null) {
			findReplace.setSearchText(str);
		}
		// Each target method asks the window manager for the active window at the moment it is
		// called, so the dialog acts on whichever window is active then.
		FindReplace.SearchDialog dlg = findReplace.createReplaceDialog(new FindReplace.ReplaceTarget() {
			public void findNext(boolean reportFailure, boolean allowWrap) throws IDEError {
				searchInDirection(1, reportFailure, allowWrap);
			}

			public String getSelection() {
				return windowManager.getActiveContents().getSelectedText();
			}

			public void replaceSelection(String replacement) {
				windowManager.getActiveContents().replaceSelection(replacement);
			}

			// rewind uses canSearch(1), the same call searchInDirection uses to restart at the
			// top, and then scrolls to the caret.
			public void rewind() {
				windowManager.getActiveContents().canSearch(1);
				windowManager.getActiveContents().scrollToCaret();
			}

			public void beginReplace() {
				windowManager.getActiveContents().beginEdit();
			}

			// Errors from ending the edit are ignored.
			public void endReplace() {
				try {
					windowManager.getActiveContents().endEdit();
				} catch (IDEError e) {
				}
			}
		});
		dlg.showDialog();
	}

	boolean canCut() {
		return windowManager.getActiveContents() != null && windowManager.getActiveContents().canCut();
	}

	void cut() throws IDEError {
		saveActive();
	}

	boolean canCopy() {
		return windowManager.getActiveContents() != null && windowManager.getActiveContents().canCopy();
	}

	void copy() throws IDEError {
		closeActiveContents();
	}

	boolean canPaste() {
		// Paste also needs non-empty clipboard text; getClipboardText gives an empty string on any
		// failure.
		return windowManager.getActiveContents() != null && windowManager.getActiveContents().canPaste()
			&& getClipboardText().length() != 0;
	}

	void paste() throws IDEError {
		clearActiveContents();
	}

	boolean canUndo() {
		return windowManager.getActiveContents() != null && windowManager.getActiveContents().canUndo();
	}

	void undo() throws IDEError {
		undoSourceEdit();
	}

	boolean canRedo() {
		return windowManager.getActiveContents() != null && windowManager.getActiveContents().canRedo();
	}

	void redo() throws IDEError {
		redoSourceEdit();
	}

	SourceContents openSourceLine(SourceLine source) throws IDEError {
		// A line for which the debugger knows a source opens through the debugger. Otherwise the
		// file at the line's location path opens at that line.
		if (source.getSource(0) != null) {
			return getDebugger().openSource(source.getSource(0));
		}
		File f = new File(source.getLocation().getPath());
		return windowManager.openFile(f, source.getLine());
	}

	//------------------------------------------------
	// Debugger commands
	//------------------------------------------------
	boolean canSetDebugDevice(String type) {
		// The device can change only when no session is running.
		if (isDebugSessionRunning()) {
			return false;
		}
		return true;
	}

	void setDebugDevice(String type) throws IDEError {
		// Ignored during a session. Otherwise the comm type is set, auto attach is turned on and
		// the attach starts.
		if (isDebugSessionRunning()) {
			return;
		}
		getDebugger().setCommType(type);
		debugger.setAutoAttach(true);
		getDebugger().attach();
	}

	boolean canToggleBreakpoint() {
		// Source windows always allow breakpoints; byte code views allow them only while stopped
		// at a break.
		if (windowManager.getActiveContents() == null) {
			return false;
		}
		if (windowManager.getActiveContents() instanceof SourceContents) {
			return true;
		}
		if (windowManager.getActiveContents() instanceof ByteCodeContents) {
			return getDebugAPI().isStoppedAtBreak();
		}
		return false;
	}

	void toggleBreakpoint() throws IDEError {
		getDebugger().toggleBreakpoint();
	}

	boolean hasBreakpointAtCaret() {
		// An IDEError while looking counts as no breakpoint.
		try {
			return getBreakpointState() != 0;
		} catch (IDEError idee) {
			return false;
		}
	}

	void toggleBreakpointEnabled() throws IDEError {
		getDebugger().toggleBreakpointEnabled();
	}

	// 0: no breakpoint, 1: disabled, 2: enabled
	int getBreakpointState() throws IDEError {
		SourceBreak brk = getDebugger().getBreakAtCaret();
		if (brk == null) {
			return 0;
		}
		if (brk.isEnabled()) {
			return 2;
		}
		return 1;
	}

	boolean canDeleteAllBreakpoints() {
		return true;
	}

	void deleteAllBreakpoints() throws IDEError {
		getDebugger().deleteAllBreakpoints();
	}

	boolean canDisableAllBreakpoints() {
		return true;
	}

	void disableAllBreakpoints() throws IDEError {
		getDebugger().disableAllBreakpoints();
	}

	boolean canEnableAllBreakpoints() {
		return true;
	}

	void enableAllBreakpoints() throws IDEError {
		getDebugger().enableAllBreakpoints();
	}

	void editBreakpoint() throws IDEError {
	}

	boolean isBreakOnStartup() {
		// -dump_coverage forces this on regardless of the menu item.
		return dumpRequested || isMenuItemChecked("MenuDebugBreakOnStartup");
	}

	boolean canSetBreakOnStartup() {
		return !isDebugSessionRunning();
	}

	void applyBreakSettings() throws IDEError {
		// Break settings are pushed only while the VM is running.
		if (getDebugAPI().isRunning()) {
			getDebugAPI().updateBreakSettings();
		}
	}

	boolean canEditBreakOnException() {
		// The per-class list is editable only while the matching break-on-any item is unchecked;
		// canEditBreakOnNew follows the same rule.
		return !isMenuItemChecked("MenuDebugBreakOnAnyException");
	}

	void editBreakOnException() throws IDEError {
		// Dialog failures are printed, and the settings are applied either way.
		try {
			new BreakOnDialog(this, true).showDialog();
		} catch (Throwable x) {
			x.printStackTrace();
		}
		applyBreakSettings();
	}

	boolean canEditBreakOnNew() {
		return !isMenuItemChecked("MenuDebugBreakOnAnyNew");
	}

	void editBreakOnNew() throws IDEError {
		try {
			new BreakOnDialog(this, false).showDialog();
		} catch (Throwable x) {
			x.printStackTrace();
		}
		applyBreakSettings();
	}

	boolean canStepInto() {
		return getDebugAPI().isStoppedAtBreak();
	}

	void stepInto() throws IDEError {
		getDebugger().stepInto();
	}

	boolean canPause() {
		return getDebugAPI().isRunning();
	}

	void pause() throws IDEError {
		getDebugger().pause();
	}

	boolean canGo() {
		// Go starts a session when none is running, or continues from a break.
		return !isDebugSessionRunning() || getDebugAPI().isStoppedAtBreak();
	}

	void go() throws IDEError {
		getDebugger().go();
	}

	void goIgnoringDependencies() throws IDEError {
		// Sets IgnoreInterProjectDependencies for this call only. The finally restores the
		// previous value even if go throws.
		boolean ignoreIPDs = settings.getBoolean("IgnoreInterProjectDependencies");
		try {
			settings.setBoolean("IgnoreInterProjectDependencies", true);
			go();
		} finally {
			settings.setBoolean("IgnoreInterProjectDependencies", ignoreIPDs);
		}
	}

	boolean canStop() {
		return isDebugSessionRunning();
	}

	boolean canLoadDebugInfo() {
		return isDebugSessionRunning();
	}

	void loadDebugInfo() {
		// Refreshes the debugger's debug files and reloads symbols. On failure the error is
		// reported and the user is told the program must be paused.
		try {
			getDebugger().refreshDebugInfo();
			getDebugAPI().reloadSymbols();
		} catch (IDEError idee) {
			reportError(idee);
			showInfo("DebugInfoMustBePaused", idee.toString());
		}
	}

	void stopDebugging() throws IDEError {
		getDebugger().stop();
	}

	boolean canStepOver() {
		return getDebugAPI().isStoppedAtBreak();
	}

	void stepOver() throws IDEError {
		getDebugger().stepOver();
	}

	boolean canStepOut() {
		return getDebugAPI().isStoppedAtBreak();
	}

	void stepOut() throws IDEError {
		getDebugger().stepOut();
	}

	boolean canRunToCursor() {
		return getDebugAPI().isStoppedAtBreak();
	}

	void runToCursor() throws IDEError {
		getDebugger().runToCursor();
	}

	boolean canSetExecutionPoint() {
		return getDebugAPI().isStoppedAtBreak();
	}

	void setExecutionPoint() throws IDEError {
		getDebugger().setExecutionPoint();
	}

	boolean canMoveUpStack() {
		return getDebugAPI().isStoppedAtBreak() && getDebugAPI().canMoveUp();
	}

	void moveUpStack() throws IDEError {
		getDebugger().moveUpStack();
	}

	boolean canMoveDownStack() {
		return getDebugAPI().isStoppedAtBreak() && getDebugAPI().canMoveDown();
	}

	void moveDownStack() throws IDEError {
		getDebugger().moveDownStack();
	}

	boolean canShowCallStack() {
		return getDebugAPI().isStoppedAtBreak();
	}

	void showCallStack() throws IDEError {
		getDebugger().showCallStack();
	}

	boolean canShowThreads() {
		return getDebugAPI().isStoppedAtBreak();
	}

	void showThreads() throws IDEError {
		getDebugger().showThreads();
	}

	boolean canShowWatches() {
		return getDebugAPI().isStoppedAtBreak();
	}

	void showWatches() throws IDEError {
		getDebugger().showWatches();
	}

	//------------------------------------------------
	// Build commands
	//------------------------------------------------
	private void writeMakefileForWorkspace() throws IDEError {
		WorkspaceFilesContents wrk = getWorkspaceFilesContents();
		if (wrk == null) {
			showErrorResource("ErrorNoWorkspace");
		} else {
			wrk.writeMakefile();
		}
	}

	private void stopCurrentBuild() throws IDEError {
		WorkspaceFilesContents wrk = getWorkspaceFilesContents();
		// Stopping needs a running build; otherwise ErrorNotBuilding is thrown.
		if (wrk == null || !wrk.isBuilding()) {
			throwError("ErrorNotBuilding");
		}
		requireWorkspaceFiles().stopBuild();
	}

	boolean canBuild() {
		// Builds are allowed only with a workspace that is not already building.
		WorkspaceFilesContents wrk = getWorkspaceFilesContents();
		return wrk != null && !wrk.isBuilding();
	}

	boolean canRun() {
		return canGo();
	}

	void runOrContinue() throws IDEError {
		// Launches a new session when none is running; otherwise continues the current one.
		if (!isDebugSessionRunning()) {
			getDebugger().launch(true);
		} else {
			go();
		}
	}

	boolean updateConfigurationMenu() {
		// The menu lists the workspace's configurations, or none, with the current one taken from
		// getBuildConfiguration. The result is true in every case.
		WorkspaceFilesContents wrk = getWorkspaceFilesContents();
		Vector v;
		if (wrk == null) {
			v = new Vector();
		} else {
			v = wrk.getConfigurations();
		}
		menu.rebuildConfigMenu(v, getBuildConfiguration(wrk == null ? null : wrk.getName()));
		return true;
	}

	void selectConfiguration(String name) {
		applyBuildConfiguration(name);
	}

	boolean canEditConfigurations() {
		return hasWorkspaceFiles();
	}

	void editConfigurations() {
		new ConfigEditDialog(this).showDialog();
	}

	boolean canGenerateMakefile() {
		return canBuild();
	}

	void generateMakefile() throws IDEError {
		writeMakefileForWorkspace();
	}

	boolean canSign(boolean all, boolean selected) {
		getWorkspaceFilesContents();
		File sigFile = new File(settings.getString("SigToolHome"));
		// canBuild is evaluated first and needs a workspace, so allSignFilesExist, which reads the
		// workspace, runs only when one is open. The SigToolHome path must also exist.
		return canBuild() && sigFile.exists() && allSignFilesExist(all, selected);
	}

	boolean allSignFilesExist(boolean all, boolean selected) {
		// False as soon as one signable file is missing.
		String[] files = getWorkspaceFilesContents().getSignableFiles(all, selected);
		for (int i = 0; i < files.length; i++) {
			if (!new File(files[i]).exists()) {
				return false;
			}
		}
		return true;
	}

	void runSignatureTool(boolean all, boolean selected) throws IDEError {
		File f = null;
		try {
			// Writes the signable file paths to a temporary file, one per line, then starts the
			// signing command with the options and that file.
			String[] files = getWorkspaceFilesContents().getSignableFiles(all, selected);
			f = File.createTempFile("RIMSigTool", null);
			FileWriter fw = new FileWriter(f);
			for (int i = 0; i < files.length; i++) {
				fw.write(files[i]);
				fw.write('\n');
			}
			fw.close();
			// The options are the quoted SigToolHome, followed by -Dhttp.proxyHost and
			// -Dhttp.proxyPort when those settings are non-empty. Example: host gw and port 8080
			// add -Dhttp.proxyHost=gw -Dhttp.proxyPort=8080.
			String options = Util.quoteIfSpaces(settings.getString("SigToolHome"));
			String host = settings.getString("SigningProxyHost");
			if (host.length() != 0) {
				options = options + " -Dhttp.proxyHost=" + host;
			}
			String port = settings.getString("SigningProxyPort");
			if (port.length() != 0) {
				options = options + " -Dhttp.proxyPort=" + port;
			}
			String file = Util.quoteIfSpaces(f.getCanonicalPath());
			// SigToolCommand is a template that takes the options and the list file. The process
			// starts with the build environment and is not waited on. Any failure is reported.
			String cmd = Util.format2(settings.getString("SigToolCommand"), options, file);
			startProcess(cmd, false, true);
		} catch (Throwable ioe) {
			reportError(new IDEError(ioe));
		}
	}

	boolean isBuilding() {
		WorkspaceFilesContents wrk = getWorkspaceFilesContents();
		return wrk != null && wrk.isBuilding();
	}

	void stopBuild() throws IDEError {
		stopCurrentBuild();
	}

	boolean canBuildAll() {
		return canBuild();
	}

	void buildAll() throws IDEError {
		// A running session must be stopped first. Declining, or a stop that returns false,
		// cancels the build.
		if (isDebugSessionRunning()) {
			if (!confirmYes("QuestionStopDebugger")) {
				return;
			}
			if (!getDebugger().stop()) {
				return;
			}
		}
		requireWorkspaceFiles().buildAll();
	}

	void buildAllIgnoringDependencies() throws IDEError {
		// Same temporary switch as goIgnoringDependencies: the finally restores the old value
		// whatever buildAll does.
		boolean ignoreIPDs = settings.getBoolean("IgnoreInterProjectDependencies");
		try {
			settings.setBoolean("IgnoreInterProjectDependencies", true);
			buildAll();
		} finally {
			settings.setBoolean("IgnoreInterProjectDependencies", ignoreIPDs);
		}
	}

	boolean canBuildSelected() {
		// Selected builds, rebuilds, clean and update are refused during a session instead of
		// asking the user.
		return canBuild() && !isDebugSessionRunning();
	}

	void buildSelected() throws IDEError {
		requireWorkspaceFiles().buildSelected();
	}

	boolean canRebuildAll() {
		return canBuild();
	}

	void rebuildAll() throws IDEError {
		if (isDebugSessionRunning()) {
			if (!confirmYes("QuestionStopDebugger")) {
				return;
			}
			if (!getDebugger().stop()) {
				return;
			}
		}
		requireWorkspaceFiles().rebuildAll();
	}

	boolean canRebuildSelected() {
		return canBuild() && !isDebugSessionRunning();
	}

	void rebuildSelected() throws IDEError {
		requireWorkspaceFiles().rebuildSelected();
	}

	boolean canCleanAll() {
		return canBuild() && !isDebugSessionRunning();
	}

	void cleanAll() throws IDEError {
		requireWorkspaceFiles().cleanAll();
	}

	boolean canUpdateAll() {
		return canBuild() && !isDebugSessionRunning();
	}

	void updateAll() throws IDEError {
		requireWorkspaceFiles().updateAll();
	}

	boolean canAddFile() {
		return hasWorkspaceFiles();
	}

	void addFile() throws IDEError {
		requireWorkspaceFiles().addFile();
	}

	boolean canSaveWorkspaceChanges() {
		return hasWorkspaceChanges();
	}

	void saveWorkspaceChanges() throws IDEError {
		requireWorkspaceFiles().saveChanges();
	}

	boolean canRevertWorkspaceChanges() {
		return hasWorkspaceChanges();
	}

	void revertWorkspaceChanges() throws IDEError {
		requireWorkspaceFiles().revertChanges();
	}

	boolean canAddNewProject() {
		return hasWorkspaceFiles();
	}

	void addNewProject() throws IDEError {
		requireWorkspaceFiles().addNewProject();
	}

	boolean canAddExistingProject() {
		return hasWorkspaceFiles();
	}

	void addExistingProject() throws IDEError {
		requireWorkspaceFiles().addExistingProject();
	}

	boolean canSetActiveProjects() {
		return hasWorkspaceFiles();
	}

	void setActiveProjects() throws IDEError {
		requireWorkspaceFiles().setActiveProjects();
	}

	boolean canShowWorkspaceProperties() {
		return hasWorkspaceFiles();
	}

	void showWorkspaceProperties() throws IDEError {
		requireWorkspaceFiles().showProperties();
	}

	void quitIDE() {
		// commandLock guards runningCommands, which RcsCommandThread changes. Background RCS
		// commands that are still running need a confirmation.
		synchronized (commandLock) {
			if (runningCommands != 0 && !confirmYes("QuestionSourceControlRunning")) {
				return;
			}
		}
		// confirmClose(true) asks the workspace and every editor; any refusal cancels the quit.
		if (!confirmClose(true)) {
			return;
		}
		try {
			// Layout, debugger shutdown, settings and cleanup run in this order. Any failure is
			// logged, and Util.exitNormally is called regardless.
			windowManager.saveLayout(true);
			if (getDebugAPI() != null) {
				getDebugAPI().shutdown();
			}
			saveSettings();
			getDebugger().cleanup();
		} catch (Throwable e) {
			logError(e);
		}
		Util.exitNormally();
	}

	//------------------------------------------------
	// File commands
	//------------------------------------------------
	void openFileByName(String name) throws IDEError {
		if (name == null) {
			return;
		}
		windowManager.openFile(new File(name));
	}

	boolean canSave() {
		// Only source windows and resource editor windows can be saved.
		return windowManager.getActiveContents() != null
			&& (windowManager.getActiveContents() instanceof SourceContents
				|| windowManager.getActiveContents() instanceof ResourceEditorContents);
	}

	void saveActiveFile() throws IDEError {
		// getSelectedSource throws when no window is active; other window types are left alone.
		WindowContents wc = getSelectedSource();
		if (wc instanceof SourceContents) {
			((SourceContents)wc).saveSource(true);
		}
		if (wc instanceof ResourceEditorContents) {
			((ResourceEditorContents)wc).saveQuietly(true);
		}
	}

	boolean canSaveAs() {
		return windowManager.getActiveContents() instanceof SourceContents;
	}

	void saveAs() throws IDEError {
		WindowContents source = getSelectedSource();
		// Once the new file has been created empty, the source writes itself there, the old window
		// closes and the new file opens.
		File f = fileChooser.chooseFile(null, getResourceString("TitleSaveAs"), "saveAs", null, 2);
		if (f == null) {
			return;
		}
		if (!createNewFile(f)) {
			return;
		}
		if (source instanceof SourceContents) {
			((SourceContents)source).saveAs(f);
		}
		windowManager.requestClose(source);
		windowManager.openFile(f);
	}

	void saveAllFiles() throws IDEError {
		saveAllContents(true);
	}

	boolean canRunWizard() {
		return true;
	}

	void runWizard() throws IDEError {
		new WizardOptionsPanel(this).showDialog();
	}

	private boolean createAndOpenFile(File f) throws IDEError {
		if (f == null) {
			return false;
		}
		if (createNewFile(f)) {
			// The folder is remembered as NewFileDirectory for the next new file.
			settings.setString("NewFileDirectory", f.getParent());
			// Resource files get a package prompt. Java files are added to the workspace with a
			// package from nameToPackage and a class name equal to the file name without .java, so
			// Foo.java gives Foo.
			if (isResourceFile(f)) {
				promptResourceName(f, f.getPath());
			}
			if (f.getPath().endsWith(".java")) {
				String name = f.getName();
				String className = name.substring(0, name.length() - 5);
				requireWorkspaceFiles().addJavaFile(f, requireWorkspaceFiles().nameToPackage(f), className);
			}
			WindowContents wc = windowManager.openFile(f);
			// True when a window opened.
			return wc != null;
		}
		return false;
	}

	void openFileDialog() throws IDEError {
		File[] files = fileChooser.chooseFiles(Util.fileFilterFor(".java"), getResourceString("TitleOpenFile"), "source", null, 0);
		// Cancel gives null. Several files open one by one. A single .jdw file may open as a
		// workspace after a confirmation whose default is No.
		if (files == null) {
			return;
		}
		if (files.length != 1) {
			for (int i = 0; i < files.length; i++) {
				windowManager.openFile(files[i]);
			}
			return;
		}
		File f = files[0];
		String name = f.getPath();
		if (name.endsWith(".jdw") && confirmDefaultNoWithArg("QuestionOpenWorkspace", f.getName())) {
			loadWorkspace(f);
			return;
		}
		windowManager.openFile(f);
	}

	boolean canClose() {
		return windowManager.getActiveContents() instanceof SourceContents
			|| windowManager.getActiveContents() instanceof ResourceEditorContents;
	}

	void closeActive() throws IDEError {
		if (windowManager.getActiveContents() instanceof SourceContents
			|| windowManager.getActiveContents() instanceof ResourceEditorContents) {
			windowManager.requestClose(windowManager.getActiveContents());
		}
	}

	boolean canCloseAll() {
		return windowManager.hasOpenContents();
	}

	void closeAll() throws IDEError {
		windowManager.closeAll();
	}

	boolean hasWorkspace() {
		return windowManager.getContentsByName("Workspace") != null;
	}

	void saveWorkspace() throws IDEError {
		WorkspaceFilesContents workspace = getWorkspaceFilesContents();
		if (workspace != null) {
			workspace.saveWorkspace(true);
		}
	}

	private void deleteDumpFiles(String prefix) {
		// Nothing is deleted when no current model is known.
		String fileName = getDumpFileModel();
		String deleteFile = null;
		if (fileName == null) {
			return;
		}
		deleteFile = fileName + "-" + prefix;
		// Deletes files in the simulator directory whose names, ignoring case, start with
		// model-prefix and end with .dmp. Example: model m1 and prefix fs match m1-fs.dmp and
		// M1-FS2.DMP.
		final String prefixDelete = deleteFile.toLowerCase();
		File dir = new File(getSimulatorDirectory());
		String[] toErase = dir.list(new FilenameFilter() {
			public boolean accept(File dir, String name) {
				name = name.toLowerCase();
				return name.startsWith(prefixDelete) && name.endsWith(".dmp");
			}
		});
		// list returns null for a missing or unreadable directory.
		if (toErase == null) {
			return;
		}
		for (int i = 0; i < toErase.length; i++) {
			File f = new File(getSimulatorDirectory() + File.separator + toErase[i]);
			if (f.exists()) {
				f.delete();
			}
		}
	}

	void setPendingWindow(WindowContents source) {
		pendingWindow = source;
	}

	void clearPendingWindow() {
		pendingWindow = null;
	}

	WindowContents getPendingWindow() {
		return pendingWindow;
	}

	boolean canEraseFileSystem() {
		return !isDebugSessionRunning();
	}

	private String getDumpFileModel() {
		// The remembered model is kept while SimulatorCommand still contains it. Otherwise it is
		// cleared and SimulatorProfile.updateCurrentModel is asked to store the current one; an
		// empty result means no model, and null is returned.
		String model = settings.getString("CurrentDmpFileToDelete");
		String simulatorCmdLine = settings.getString("SimulatorCommand");
		if (model.length() != 0 && simulatorCmdLine.indexOf(model) != -1) {
			return model;
		}
		settings.setString("CurrentDmpFileToDelete", "");
		SimulatorProfile.updateCurrentModel();
		model = settings.getString("CurrentDmpFileToDelete");
		if (model.length() != 0) {
			return model;
		}
		return null;
	}

	String getFledgeControllerCommand() {
		return settings.getString("FledgeControllerCommand");
	}

	void eraseFileSystem() throws IDEError {
		// The file system uses the fs dumps; eraseNonVolatile uses nv, pw and as; eraseSDCard uses
		// sdcard and mmc.
		deleteDumpFiles("fs");
	}

	boolean canEraseNonVolatile() {
		return !isDebugSessionRunning();
	}

	void eraseNonVolatile() throws IDEError {
		deleteDumpFiles("nv");
		deleteDumpFiles("pw");
		deleteDumpFiles("as");
	}

	void eraseSDCard() throws IDEError {
		deleteDumpFiles("sdcard");
		deleteDumpFiles("mmc");
	}

	void openWorkspaceDialog() throws IDEError {
		// Each workspace switch must first pass confirmClose(false), which checks only the
		// workspace.
		if (!confirmClose(false)) {
			return;
		}
		File f = fileChooser.chooseFile("*.jdw", getResourceString("TitleOpenWorkspace"), "workspace", null, 0);
		if (f == null) {
			return;
		}
		loadWorkspace(f);
	}

	boolean canCloseWorkspace() {
		return windowManager.getContentsByName("Workspace") != null;
	}

	void closeWorkspace() throws IDEError {
		if (!confirmClose(false)) {
			return;
		}
		WorkspaceFilesContents workspace = getWorkspaceFilesContents();
		if (workspace != null) {
			workspace.closeWorkspace();
		}
	}

	void openWorkspaceByName(String name) throws IDEError {
		if (!confirmClose(false)) {
			return;
		}
		loadWorkspace(new File(name));
	}

	void newWorkspace() throws IDEError {
		if (!confirmClose(false)) {
			return;
		}
		String directory = settings.getString("NewWorkspaceDirectory");
		// An empty NewWorkspaceDirectory starts the dialog in the install directory, and the
		// chosen folder is remembered.
		if (directory.length() == 0) {
			directory = installDir;
		}
		File f = promptNewFile("WorkspaceName", "WorkspaceDirectory", "TitleCreateWorkspace", "", ".jdw", directory);
		if (f != null && createNewFile(f)) {
			settings.setString("NewWorkspaceDirectory", f.getParent());
			loadWorkspace(f);
		}
	}

	boolean createFile(String path, String fileName) throws IDEError {
		// Both parts are needed. validateFileName may throw before the file is created.
		if (path != null && fileName != null) {
			File f = new File(path + File.separator + fileName);
			Util.validateFileName(this, f);
			return createAndOpenFile(f);
		}
		return false;
	}

	boolean createProject(String path, String fileName, int type, boolean useProjectScreens) throws IDEError {
		if (path != null && fileName != null) {
			boolean complete = false;
			try {
				File f = new File(path + File.separator + fileName);
				Util.validateFileName(this, f);
				requireWorkspaceFiles().prepareNewProject();
				// A project file already in the workspace throws ErrorDuplicateProject.
				boolean projectAlreadyExists = requireWorkspaceFiles().containsProject(f);
				if (projectAlreadyExists) {
					throwErrorWithArg("ErrorDuplicateProject", fileName);
				}
				WorkspaceProjectNode node = requireWorkspaceFiles().createProject(f, type);
				if (node == null) {
					return false;
				}
				// One of two wizards completes the new project. If the wizard is not finished, the
				// project is removed from the workspace and deleted.
				if (useProjectScreens) {
					WizardProjectScreens wps = new WizardProjectScreens(this, node);
					wps.show();
					complete = wps.isComplete();
				} else {
					WizardResourceScreens wrs = new WizardResourceScreens(this, node);
					wrs.show();
					complete = wrs.isComplete();
				}
				if (!complete) {
					requireWorkspaceFiles().removeProject(node);
					requireWorkspaceFiles().deleteProject(node);
				}
			} finally {
				// The workspace view refreshes on every exit from this method, including a throw.
				requireWorkspace().refresh();
			}
			return complete;
		}
		return false;
	}

	boolean createWorkspace(String path, String fileName) throws IDEError {
		if (!confirmClose(false)) {
			return false;
		}
		// Same confirmation and bookkeeping as newWorkspace, except that the path is given instead
		// of asked for.
		File f = new File(path + File.separator + fileName);
		if (f != null && createNewFile(f)) {
			settings.setString("NewWorkspaceDirectory", f.getParent());
			loadWorkspace(f);
			return true;
		}
		return false;
	}

	JPanel createSplashPanel() {
		// The splash image on a white vertical panel; showAbout reuses it.
		JPanel vert = OptionsPanel.createVerticalPanel();
		JLabel label = new JLabel(loadImage("Splash.jpg"));
		vert.add(label);
		vert.setBackground(Color.white);
		return vert;
	}

	//------------------------------------------------
	// Help
	//------------------------------------------------
	String getHelpFile(String className) {
		if (className == null) {
			return null;
		}
		// Maps a class name to a page under the directory of HelpFileAPI. Example:
		// java.lang.String with HelpFileAPI C:\docs\api\index.html tries
		// C:\docs\api\java\lang\String.html, then
		// C:\docs\api\java\lang\String\package-summary.html, and otherwise gives null.
		String file = Util.replaceAll(className, ".", File.separator);
		String path = new File(getSettings().getString("HelpFileAPI")).getParent();
		String html = path + File.separator + file + ".html";
		if (new File(html).exists()) {
			return html;
		}
		html = path + File.separator + file + File.separator + "package-summary.html";
		if (new File(html).exists()) {
			return html;
		}
		return null;
	}

	boolean hasHelpFor(String className) {
		return getHelpFile(className) != null;
	}

	boolean showHelpFor(String className) throws IDEError {
		return showHelpForMember(className, null);
	}

	String findHelpAnchor(String html, String methodOrField) throws IDEError {
		try {
			Vector v = new Vector();
			IDEFile.readLines(this, null, new FileInputStream(html), v);
			// Looks for a line starting with the anchor prefix and the member name. The next
			// character must be a quote or '(', so get does not match getAll.
			String start = "<A NAME=\"" + methodOrField;
			for (int i = 0; i < v.size(); i++) {
				String line = v.elementAt(i).toString();
				int startLen = start.length();
				if (line.startsWith(start) && line.length() > startLen) {
					char ch = line.charAt(startLen);
					if (ch == '"' || ch == '(') {
						// 9 is the length of the <A NAME=" prefix, so tag starts at the anchor
						// name. Example: <A NAME="get(int)"> gives get(int).
						String tag = line.substring(9);
						int close = tag.indexOf('"');
						if (close != -1) {
							return tag.substring(0, close);
						}
					}
				}
			}
			// Null when no line matches or the file cannot be read.
			return null;
		} catch (IOException ioe) {
		}
		return null;
	}

	boolean showHelpForMember(String className, String methodOrField) throws IDEError {
		String html = getHelpFile(className);
		if (html == null) {
			return false;
		}
		String href = findHelpAnchor(html, methodOrField);
		if (href != null) {
			html = html + "#" + href;
		}
		showHelpPage("file:///" + html);
		return true;
	}

	void showHelpPage(String name) {
		try {
			// Writes lastHelpVisited.html into the install directory as a page that redirects at
			// once to name, then asks the launcher to open it. If writing fails, the launcher is
			// asked to open name directly. If the launcher cannot open what it was given, the Help
			// window shows name instead.
			String redirect = "lastHelpVisited.html";
			File f = new File(installDir + File.separator + redirect);
			PrintStream out = new PrintStream(new FileOutputStream(f));
			out.println("<html>\n<head>\n<title>HTML REDIRECT</title>");
			out.println("<meta HTTP-EQUIV=\"REFRESH\" CONTENT=\"0;URL=" + name + "\">");
			out.println("</head>\n</html>");
			out.close();
			if (runLauncherCommand(redirect) == 0) {
				return;
			}
		} catch (IOException ioe) {
			if (runLauncherCommand(name) == 0) {
				return;
			}
		}
		WindowContents help = windowManager.showContents("Help");
		// Without a Help window, no help is shown.
		if (help == null) {
			return;
		}
		((HelpContents)help).showUrl(name);
		windowManager.activate(help);
	}

	// Runs user.js of the ECMAScriptDir setting, if there is one.
	private void runUserScript() {
		String scripts = settings.getString("ECMAScriptDir");
		if (scripts != null && scripts.length() != 0) {
			File scriptDir = new File(scripts);
			if (scriptDir.exists() && scriptDir.isDirectory()) {
				File userPrefs = new File(scripts + File.separator + "user.js");
				if (userPrefs.exists()) {
					runPrefsScript(userPrefs);
				}
			}
		}
	}

	void showAbout() throws IDEError {
		// The splash panel, with a lowered bevel, inside a plain message dialog.
		JPanel about = createSplashPanel();
		about.setBorder(new BevelBorder(BevelBorder.LOWERED));
		JOptionPane.showMessageDialog(getMainFrame(), about, getResourceString("TitleInfoAbout"), JOptionPane.PLAIN_MESSAGE);
	}

	void showContextHelp() throws IDEError {
		getContextHelp().show();
	}

	void showApiHelp() throws IDEError {
		showHelpPage(getSettings().getString("HelpFileAPI"));
	}

	void showContextHelpForActive() throws IDEError {
		WindowContents active = windowManager.getActiveContents();
		// A source window shows help for the word at the caret when it can; otherwise general
		// context help opens.
		if (active instanceof SourceContents && ((SourceContents)active).showHelpAtCaret()) {
			return;
		}
		getContextHelp().show();
	}

	//------------------------------------------------
	// Windows
	//------------------------------------------------
	private Vector getEditorWindows() {
		// Source windows first, then resource editors. nextWindow and previousWindow cycle through
		// this order.
		Vector v = new Vector();
		Enumeration e = windowManager.getSourceEnumeration();
		while (e.hasMoreElements()) {
			v.addElement(e.nextElement());
		}
		e = windowManager.getResourceEnumeration();
		while (e.hasMoreElements()) {
			v.addElement(e.nextElement());
		}
		return v;
	}

	void dumpWindowToFile(Object obj, File f) throws IDEError {
		PrintStream out;
		// Writes the window's text to f with the same walk as copyWindowToClipboard. It starts at
		// the top with canSearch(1), prints each unit with tabs expanded, adds a line end where
		// hasLineEnd says so, advances until canAdvance fails, and then puts the caret back.
		try {
			out = new PrintStream(new FileOutputStream(f));
		} catch (FileNotFoundException x) {
			throw new IDEError(x);
		}
		WindowContents window = (WindowContents)obj;
		window.canScroll(1);
		try {
			window.setPaintDisabled(true);
			int lastpos = window.getSelectionIndex();
			if (window.canSearch(1)) {
				do {
					String str = Util.expandTabs(window.getDirectionLabel(1));
					out.print(str);
					if (window.hasLineEnd(1)) {
						out.println();
					}
				} while (window.canAdvance(1));
			}
			window.onCaretMove(lastpos);
			window.setPaintDisabled(false);
		} finally {
			window.onDeselect();
		}
		out.close();
	}

	synchronized String getClipboardText() {
		try {
			// Any failure, such as the clipboard holding no string, gives an empty string.
			return Toolkit.getDefaultToolkit().getSystemClipboard().getContents(null)
				.getTransferData(DataFlavor.stringFlavor).toString();
		} catch (Throwable t) {
			return "";
		}
	}

	void setClipboardText(String str) {
		Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
		// The selection is also its own owner, since StringSelection implements ClipboardOwner.
		StringSelection contents = new StringSelection(str);
		clipboard.setContents(contents, contents);
	}

	void copyToClipboard(StringBuffer buffer) {
		setClipboardText(buffer.toString());
	}

	boolean hasEditorWindows() {
		Vector v = getEditorWindows();
		return v.size() != 0;
	}

	boolean canSwitchWindows() {
		return hasEditorWindows();
	}

	void nextWindow() throws IDEError {
		Vector v = getEditorWindows();
		if (v.size() == 0) {
			return;
		}
		// An active window that is not in the list gives index -1, so nextWindow goes to the first
		// window and previousWindow to the last.
		int index = v.indexOf(windowManager.getActiveContents());
		index++;
		if (index >= v.size()) {
			index = 0;
		}
		windowManager.activate((WindowContents)v.elementAt(index));
	}

	void previousWindow() throws IDEError {
		Vector v = getEditorWindows();
		if (v.size() == 0) {
			return;
		}
		int index = v.indexOf(windowManager.getActiveContents());
		if (--index < 0) {
			index = v.size() - 1;
		}
		windowManager.activate((WindowContents)v.elementAt(index));
	}

	boolean canCloseWindow() {
		return windowManager.getActiveContents() != null;
	}

	void closeActiveWindow() throws IDEError {
		windowManager.checkActive();
		windowManager.requestClose(windowManager.getActiveContents());
	}

	boolean hasOutputWindow() {
		WindowContents outputContents = windowManager.getContentsByName("Output");
		return outputContents != null;
	}

	void closeOutputWindow() throws IDEError {
		WindowContents outputContents = windowManager.getContentsByName("Output");
		if (outputContents != null) {
			windowManager.requestClose(outputContents);
		}
	}

	boolean canClearActive() {
		return windowManager.getActiveContents() != null;
	}

	void clearActive() throws IDEError {
		windowManager.getActiveContents().clear();
	}

	boolean hasOpenWindows() {
		Vector v = new Vector();
		windowManager.collectFrames(v, false);
		return v.size() != 0;
	}

	void dockAllWindows() throws IDEError {
		windowManager.dockAllWindows();
	}

	boolean canFloatAllWindows() {
		return hasOpenWindows();
	}

	void floatAllWindows() throws IDEError {
		windowManager.floatAllWindows();
	}

	boolean canTileWindows() {
		return hasOpenWindows();
	}

	void tileWindows() throws IDEError {
		windowManager.tileGrid();
	}

	boolean canCascadeWindows() {
		return hasOpenWindows();
	}

	void cascadeWindows() throws IDEError {
		windowManager.cascade();
	}

	boolean canDumpWindow() {
		return windowManager.getActiveContents() != null;
	}

	void dumpWindow() throws IDEError {
		windowManager.checkActive();
		File f = fileChooser.chooseFile("*.txt", getResourceString("TitleWindowDump"), "windowDump", null, 2);
		if (f == null) {
			return;
		}
		if (f.exists() && !confirmDefaultNoWithArg("QuestionOverWriteFile", f.getPath())) {
			return;
		}
		dumpWindowToFile(windowManager.getActiveContents(), f);
	}

	boolean canCopyWindow() {
		return windowManager.getActiveContents() != null;
	}

	void copyWindowToClipboard() throws IDEError {
		windowManager.checkActive();
		StringBuffer buffer = new StringBuffer();
		WindowContents active = windowManager.getActiveContents();
		active.canScroll(1);
		try {
			active.setPaintDisabled(true);
			int lastpos = active.getSelectionIndex();
			if (active.canSearch(1)) {
				do {
					String str = Util.expandTabs(active.getDirectionLabel(1));
					buffer.append(str);
					if (active.hasLineEnd(1)) {
						buffer.append("\n");
					}
				} while (active.canAdvance(1));
			}
			active.onCaretMove(lastpos);
			active.setPaintDisabled(false);
		} finally {
			active.onDeselect();
		}
		copyToClipboard(buffer);
	}

	//------------------------------------------------
	// Errors and messages
	//------------------------------------------------
	void throwErrorWith4Args(String res, Object word1, Object word2, Object word3, Object word4) throws IDEError {
		// Every throw helper always throws an IDEError with the formatted resource text. A missing
		// resource gives null text.
		throw new IDEError(Util.format4(getResourceString(res), word1, word2, word3, word4));
	}

	void throwErrorWith3Args(String res, Object word1, Object word2, Object word3) throws IDEError {
		throw new IDEError(Util.format3(getResourceString(res), word1, word2, word3));
	}

	void throwErrorWith2Args(String res, Object word1, Object word2) throws IDEError {
		throw new IDEError(Util.format2(getResourceString(res), word1, word2));
	}

	void throwErrorWithArg(String res, Object word) throws IDEError {
		throw new IDEError(Util.format1(getResourceString(res), word));
	}

	void throwError(String res) throws IDEError {
		throw new IDEError(getResourceString(res));
	}

	static void releaseMemoryReserve() {
		// Lets the reserve be collected; writeCrashLog calls this on an OutOfMemoryError.
		memoryReserve = null;
	}

	void startDumper() {
		// A depth counter: while it is non-zero, logError writes no crash log. startIDE raises it
		// once when extra settings are off.
		errorSuppressDepth++;
	}

	void stopDumper() {
		errorSuppressDepth--;
	}

	public void logError(Throwable e) {
		// Out-of-memory errors go to handleFatalError first. Communication errors are never
		// logged. Nothing is written while errorSuppressDepth is non-zero or while
		// IDECrashLog.controlFile is missing.
		if (e instanceof OutOfMemoryError) {
			handleFatalError(e);
		}
		if (e instanceof IDECommunicationError) {
			return;
		}
		if (errorSuppressDepth != 0) {
			return;
		}
		if (!IDECrashLog.controlFile.exists()) {
			return;
		}
		// A non-fatal log writes no debug.html, so writeCrashLog returns null, and
		// runLauncherCommand returns -1 without running anything.
		runLauncherCommand(writeCrashLog(false, "IDE Logged Error.\n", e));
	}

	void handleFatalError(Throwable e) {
		// The fatal log writes debug.html, the launcher is asked to open it, and then
		// Util.exitWithError is called.
		runLauncherCommand(writeCrashLog(true, "IDE Fatal Error.\n", e));
		Util.exitWithError();
	}

	void showError(Object msg) {
		showErrorOptional(msg, null);
	}

	private void showErrorOptional(Object msg, String dontTellOption) {
		assertSwingThread();
		// Checks in order. A set dont-tell setting, or the debugger's quiet mode, drops the
		// message. A batch run prints the message (with a stack trace when it is null) and calls
		// Util.exitWithError. Otherwise the IDE comes to the front and beeps, and MessageDialog
		// shows the message with the dont-tell option.
		if (dontTellOption != null && getSettings().getBoolean(dontTellOption)) {
			return;
		}
		if (getDebugger().isQuietMode()) {
			return;
		}
		if (isBatchMode()) {
			Util.printlnObject("Error: " + (msg == null ? "null" : msg.toString()));
			if (msg == null) {
				new Throwable().printStackTrace();
			}
			Util.exitWithError();
		}
		windowManager.bringToFront();
		playExclamationSound();
		new MessageDialog(this, msg, dontTellOption, "TitleErrorDialog", 0).showDialog();
	}

	void showMessage(Object msg) {
		showMessageOptional(msg, null);
	}

	void showMessageOptional(Object msg, String dontTellOption) {
		// Messages from other threads are dropped, not queued.
		if (!isOnUiThread()) {
			return;
		}
		if (dontTellOption != null && getSettings().getBoolean(dontTellOption)) {
			return;
		}
		showInfoDialogOptional(msg, dontTellOption);
	}

	void showInfoDialog(Object msg) {
		showInfoDialogOptional(msg, (String)null);
	}

	private void showInfoDialogOptional(Object msg, String dontTellOption) {
		// A batch run has no one to close a dialog, so the message is printed.
		if (isBatchMode()) {
			Util.printlnObject(msg);
			return;
		}
		new MessageDialog(this, msg, dontTellOption, "TitleFrame", 1).showDialog();
	}

	void showErrorResource(String msg) {
		showError(getResourceString(msg));
	}

	void showErrorWithArg(String msg, Object word1) {
		showError(Util.format1(getResourceString(msg), word1));
	}

	void showErrorWith2Args(String msg, Object word1, Object word2) {
		showError(Util.format2(getResourceString(msg), word1, word2));
	}

	void showErrorWith3Args(String msg, Object word1, Object word2, Object word3) {
		showError(Util.format3(getResourceString(msg), word1, word2, word3));
	}

	void showErrorWith4Args(String msg, Object word1, Object word2, Object word3, Object word4) {
		showError(Util.format4(getResourceString(msg), word1, word2, word3, word4));
	}

	void showOptionalError(String dontTellOption, String msg) {
		showErrorOptional(getResourceString(msg), dontTellOption);
	}

	void showOptionalErrorWithArg(String dontTellOption, String msg, Object word1) {
		showErrorOptional(Util.format1(getResourceString(msg), word1), dontTellOption);
	}

	void showOptionalErrorWith2Args(String dontTellOption, String msg, Object word1, Object word2) {
		showErrorOptional(Util.format2(getResourceString(msg), word1, word2), dontTellOption);
	}

	void showOptionalErrorWith3Args(String dontTellOption, String msg, Object word1, Object word2, Object word3) {
		showErrorOptional(Util.format3(getResourceString(msg), word1, word2, word3), dontTellOption);
	}

	void showOptionalErrorWith4Args(String dontTellOption, String msg, Object word1, Object word2, Object word3, Object word4) {
		showErrorOptional(Util.format4(getResourceString(msg), word1, word2, word3, word4), dontTellOption);
	}

	private void showStatus(String msg, String dontTellOption) {
		// A batch run prints the text. With InfoInDialog set, info goes into a dialog; otherwise
		// it goes to the status line.
		if (isBatchMode()) {
			Util.printlnObject(msg);
		} else if (isInfoInDialog()) {
			showMessageOptional(msg, dontTellOption);
		} else {
			windowManager.setStatusText(msg);
		}
	}

	void showInfoResource(String msg) {
		showStatus(getResourceString(msg), null);
	}

	void showInfo(String msg, Object word1) {
		showStatus(Util.format1(getResourceString(msg), word1), null);
	}

	/**
	 * Silent errors only beep, communication errors go to the status line, and all others open an
	 * error dialog. Calls from other threads are moved onto the event thread; a communication error
	 * always is, so it follows the debugger's reset (Debugger.handleCommError), which clears the line.
	 */
	void reportError(IDEError e) {
		String msg = e.toString();
		if (e instanceof IDESilentError) {
			Util.beep();
		} else if (e instanceof IDECommunicationError) {
			SwingUtilities.invokeLater(new StringMessageTask(msg));
		} else if (isOnUiThread()) {
			new ErrorMessageTask(msg).run();
		} else {
			SwingUtilities.invokeLater(new ErrorMessageTask(msg));
		}
	}

	//------------------------------------------------
	// Questions
	//------------------------------------------------
	String askStringResource(String res) {
		return askString(res, "");
	}

	boolean confirmWithArg(String res, Object word1) {
		// confirmWithArg and confirmDefaultNoWithArg behave alike: the default is No, and the
		// result is true only for Yes.
		return askDefaultNo(Util.format1(getResourceString(res), word1), null);
	}

	boolean confirmDefaultNoWithArg(String res, Object word1) {
		return askDefaultNo(Util.format1(getResourceString(res), word1), null);
	}

	int askWithArg(String res, Object word1) {
		return askWithArgYesToAll(res, word1, false);
	}

	int askWithArgYesToAll(String res, Object word1, boolean yesToAll) {
		// Button set 3 adds Yes to All, while set 2 is plain Yes/No. The result is the index
		// AskDialog returns.
		return askYesNo((Object)Util.format1(getResourceString(res), word1), "", yesToAll);
	}

	boolean confirmYes(String res) {
		return askDefaultYes(getResourceString(res), null);
	}

	int askYesNo(Object msg, String title, boolean yesToAll) {
		assertSwingThread();
		AskDialog ask = new AskDialog(this, null, msg, title, yesToAll ? 3 : 2, null);
		return ask.show();
	}

	boolean askDefaultNo(Object msg, String answerSetting) {
		return ask(msg, answerSetting, 1);
	}

	boolean askDefaultYes(Object msg, String answerSetting) {
		return ask(msg, answerSetting, 0);
	}

	boolean ask(Object msg, String answerSetting, int defawlt) {
		// True only for answer 0. defawlt 0 makes Yes the default and 1 makes No the default.
		// answerSetting is passed on to AskDialog.
		assertSwingThread();
		AskDialog ask = new AskDialog(this, null, msg, "", 0, answerSetting, defawlt);
		return ask.show() == 0;
	}

	boolean askOptions(String helpID, Object options, String title) {
		assertSwingThread();
		AskDialog ask = new AskDialog(this, helpID, options, title, 1, null);
		return ask.showDialog(true) == 0;
	}

	String askString(String res, String initialValue) {
		return askStringWithParent(getMainFrame(), res, initialValue == null ? "" : initialValue);
	}

	String askStringWithParent(Component parent, String res, String initialValue) {
		assertSwingThread();
		// The resource text is the dialog title. Cancelling gives null.
		Object value = JOptionPane.showInputDialog(parent, null, getResourceString(res), JOptionPane.QUESTION_MESSAGE, null, null, initialValue);
		if (value == null) {
			return null;
		}
		return value.toString();
	}

	void reportNumberTooBig(String str, boolean isLong) throws IDEError {
		// Goes through the static instance rather than this object; failNumberTooLarge makes the
		// same choice through this.
		if (isLong) {
			instance.throwErrorWithArg("ErrorNumberTooBigForLong", str);
		} else {
			instance.throwErrorWithArg("ErrorNumberTooBigForInteger", str);
		}
	}

	//------------------------------------------------
	// Components and resources
	//------------------------------------------------
	JButton createButton(String name) {
		// The label comes from the Button+name resource, with its mnemonic marker removed and used
		// as the mnemonic. Each click is added to the event log that crash logs include.
		String text = getResourceString("Button" + name);
		JButton button = new JButton(Util.stripMnemonic(text));
		button.setMnemonic(Util.getMnemonic(text));
		button.addActionListener(new ButtonClickLogger(name));
		return button;
	}

	JLabel createLabel(String resId) {
		return new JLabel(getResourceString(resId));
	}

	JCheckBox createCheckBox(String name) {
		String text = getResourceString("CheckBox" + name);
		JCheckBox checkBox = new JCheckBox(Util.stripMnemonic(text));
		checkBox.setMnemonic(Util.getMnemonic(text));
		return checkBox;
	}

	ImageIcon loadImage(String filename) {
		try {
			String path = "/resources/images/" + filename;
			// A missing image gives a null URL, the ImageIcon constructor then throws, and null is
			// returned.
			return new ImageIcon(getClass().getResource(path));
		} catch (Throwable t) {
			return null;
		}
	}

	BufferedReader openSample(String filename) {
		try {
			String path = "/resources/samples/" + filename;
			// Null when the sample is missing.
			InputStreamReader isr = new InputStreamReader(getClass().getResourceAsStream(path));
			return new BufferedReader(isr);
		} catch (Throwable t) {
			return null;
		}
	}

	boolean isSymbolServerMode() {
		return symbolServerMode;
	}

	private void collectKeys(Hashtable h, Vector v) {
		Enumeration e = h.keys();
		while (e.hasMoreElements()) {
			v.addElement(e.nextElement());
		}
	}

	boolean hasBreakOnThrow() {
		// breakOnThrow and breakOnNew map each class name to itself, and presence means break.
		// startIDE loads them from settings, and saveSettings stores them.
		return breakOnThrow.size() != 0;
	}

	boolean isBreakOnThrow(String name) {
		return breakOnThrow.get(name) != null;
	}

	void addBreakOnThrow(String name) {
		breakOnThrow.put(name, name);
	}

	void removeBreakOnThrow(String name) {
		if (breakOnThrow.get(name) != null) {
			breakOnThrow.remove(name);
		}
	}

	void getBreakOnThrowNames(Vector v) {
		collectKeys(breakOnThrow, v);
	}

	boolean hasBreakOnNew() {
		return breakOnNew.size() != 0;
	}

	boolean isBreakOnNew(String name) {
		return breakOnNew.get(name) != null;
	}

	void addBreakOnNew(String name) {
		breakOnNew.put(name, name);
	}

	void removeBreakOnNew(String name) {
		if (breakOnNew.get(name) != null) {
			breakOnNew.remove(name);
		}
	}

	void getBreakOnNewNames(Vector v) {
		collectKeys(breakOnNew, v);
	}

	void reportDebugException(Throwable x) throws IDEError {
		getDebugger().showException(x);
	}

	String getFrameTitle() {
		return frameTitle;
	}

	OutputMessages getPrimaryOutput() {
		return outputMessages[0];
	}

	OutputMessages getSecondaryOutput() {
		return outputMessages[1];
	}

	int getOutputIndex() {
		OutputContents outputContents = (OutputContents)windowManager.getContentsByName("Output");
		if (outputContents == null) {
			return 0;
		}
		return outputContents.getOutputIndex();
	}

	void setOutputIndex(int i) {
		OutputContents outputContents = (OutputContents)windowManager.getContentsByName("Output");
		if (outputContents == null) {
			return;
		}
		outputContents.setOutputIndex(i);
	}

	void showOutputWindow() {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				getWindowManager().showContents("Output");
				setOutputIndex(0);
			}
		});
	}

	void clearOutputs() {
		for (int i = 0; i < outputMessages.length; i++) {
			// With five panes this resets only indexes 0 and 1; panes 2 to 4 keep their text.
			if (i < 2 || i > 4) {
				outputMessages[i].resetOutput();
			}
		}
	}

	OutputMessages getOutput(int index) {
		// Out-of-range indexes are clamped: -3 gives pane 0, and 9 gives pane 4.
		if (index < 0) {
			index = 0;
		}
		if (index >= outputMessages.length) {
			index = outputMessages.length - 1;
		}
		return outputMessages[index];
	}

	OutputMessages getOutputFromActive() {
		return getOutput(getOutputIndex());
	}

	WindowManager getWindowManager() {
		return windowManager;
	}

	String getEditFile() {
		return editFile;
	}

	static boolean useDockingFrames() {
		return instance.getSettings().getBoolean("DockingWindowsUseFrame");
	}

	void setQuitInProgress(boolean yta) {
		quitInProgress = yta;
	}

	boolean isQuitInProgress() {
		return quitInProgress;
	}

	//------------------------------------------------
	// Colors
	//------------------------------------------------
	boolean setKeywordColor(Color c) {
		// Each setter reports whether the colour changed, updates the cache and stores the colour
		// in settings. It compares against the cached value that the matching getter loads.
		boolean change = !keywordColor.equals(c);
		keywordColor = c;
		settings.setColor("ColorKeyword", c);
		return change;
	}

	Color getErrorColor() {
		if (errorColor == null) {
			// Each colour getter loads its value from settings once and caches it, so later
			// changes reach it only through the setter. A missing value uses the given default,
			// for example (255, 20, 20) for ColorError.
			errorColor = settings.getColorOrRgb("ColorError", 255, 20, 20);
		}
		return errorColor;
	}

	Color getKeywordColor() {
		if (keywordColor == null) {
			keywordColor = settings.getColorOrRgb("ColorKeyword", 0, 51, 255);
		}
		return keywordColor;
	}

	boolean setJavadocColor(Color c) {
		boolean change = !javadocColor.equals(c);
		javadocColor = c;
		settings.setColor("ColorJavadoc", c);
		return change;
	}

	Color getJavadocColor() {
		if (javadocColor == null) {
			javadocColor = settings.getColorOrRgb("ColorJavadoc", 0, 125, 0);
		}
		return javadocColor;
	}

	boolean setXmlColor(Color c) {
		boolean change = !xmlColor.equals(c);
		xmlColor = c;
		settings.setColor("ColorXml", c);
		return change;
	}

	Color getXmlColor() {
		if (xmlColor == null) {
			xmlColor = settings.getColorOrRgb("ColorXml", 0, 51, 255);
		}
		return xmlColor;
	}

	boolean setBackgroundColor(Color c) {
		boolean change = !backgroundColor.equals(c);
		backgroundColor = c;
		settings.setColor("ColorBackground", c);
		return change;
	}

	Color getBackgroundColor() {
		if (backgroundColor == null) {
			backgroundColor = settings.getColorOrDefault("ColorBackground", Color.white);
		}
		return backgroundColor;
	}

	boolean setPlainColor(Color c) {
		boolean change = !plainColor.equals(c);
		plainColor = c;
		settings.setColor("ColorPlain", c);
		return change;
	}

	Color getPlainColor() {
		if (plainColor == null) {
			plainColor = settings.getColorOrDefault("ColorPlain", Color.black);
		}
		return plainColor;
	}

	boolean setNumberColor(Color c) {
		boolean change = !numberColor.equals(c);
		numberColor = c;
		settings.setColor("ColorNumber", c);
		return change;
	}

	Color getNumberColor() {
		if (numberColor == null) {
			numberColor = settings.getColorOrRgb("ColorNumber", 204, 102, 0);
		}
		return numberColor;
	}

	boolean setLiteralColor(Color c) {
		boolean change = !literalColor.equals(c);
		literalColor = c;
		settings.setColor("ColorLiteral", c);
		return change;
	}

	Color getLiteralColor() {
		if (literalColor == null) {
			literalColor = settings.getColorOrRgb("ColorLiteral", 255, 0, 0);
		}
		return literalColor;
	}

	boolean setBracesMatchColor(Color c) {
		boolean change = !bracesMatchColor.equals(c);
		bracesMatchColor = c;
		settings.setColor("ColorBracesMatch", c);
		return change;
	}

	Color getBracesMatchColor() {
		if (bracesMatchColor == null) {
			bracesMatchColor = settings.getColorOrRgb("ColorBracesMatch", 0, 0, 0);
		}
		return bracesMatchColor;
	}

	boolean setCommentColor(Color c) {
		boolean change = !commentColor.equals(c);
		commentColor = c;
		settings.setColor("ColorComment", c);
		return change;
	}

	Color getCommentColor() {
		if (commentColor == null) {
			commentColor = settings.getColorOrRgb("ColorComment", 0, 125, 0);
		}
		return commentColor;
	}

	boolean setResourceEmptyColor(Color c) {
		boolean change = !resourceEmptyColor.equals(c);
		resourceEmptyColor = c;
		settings.setColor("ColorResourceEmpty", c);
		return change;
	}

	Color getResourceEmptyColor() {
		if (resourceEmptyColor == null) {
			resourceEmptyColor = settings.getColorOrDefault("ColorResourceEmpty", Color.lightGray);
		}
		return resourceEmptyColor;
	}

	boolean setResourceSelectionColor(Color c) {
		boolean change = !resourceSelectionColor.equals(c);
		resourceSelectionColor = c;
		settings.setColor("ColorResourceSelectionLine", c);
		return change;
	}

	Color getResourceSelectionColor() {
		if (resourceSelectionColor == null) {
			resourceSelectionColor = settings.getColorOrDefault("ColorResourceSelectionLine", new Color(153, 153, 255));
		}
		return resourceSelectionColor;
	}

	boolean setResourceShouldExistColor(Color c) {
		boolean change = !resourceShouldExistColor.equals(c);
		resourceShouldExistColor = c;
		settings.setColor("ColorResourceShouldExist", c);
		return change;
	}

	Color getResourceShouldExistColor() {
		if (resourceShouldExistColor == null) {
			resourceShouldExistColor = settings.getColorOrDefault("ColorResourceShouldExist", Color.yellow);
		}
		return resourceShouldExistColor;
	}

	boolean setResourceNeedsTranslatingColor(Color c) {
		boolean change = !resourceNeedsTranslatingColor.equals(c);
		resourceNeedsTranslatingColor = c;
		settings.setColor("ColorResourceNeedsTranslating", c);
		return change;
	}

	Color getResourceNeedsTranslatingColor() {
		if (resourceNeedsTranslatingColor == null) {
			resourceNeedsTranslatingColor = settings.getColorOrDefault("ColorResourceNeedsTranslating", Color.pink);
		}
		return resourceNeedsTranslatingColor;
	}

	//------------------------------------------------
	// Editor settings
	//------------------------------------------------
	Font getWindowFont(String windowName) {
		// Defaults only: the window's own font, otherwise IDEDefault, otherwise null.
		Font f = getDefaultSettings().getFont(windowName);
		if (f == null) {
			f = getDefaultSettings().getFont("IDEDefault");
		}
		return f;
	}

	Font createFont(String fontName, boolean isBold, boolean isItalic, int size) {
		// A null name or a size below 1 resets both the name and the size, and the font is built
		// at size 12.
		if (fontName == null || size < 1) {
			fontName = "";
			size = 12;
		}
		int style = Font.PLAIN;
		// Bold and italic together combine as BOLD | ITALIC.
		if (isBold && isItalic) {
			style = Font.BOLD | Font.ITALIC;
		} else if (isBold) {
			style = Font.BOLD;
		} else if (isItalic) {
			style = Font.ITALIC;
		}
		return new Font(fontName, style, size);
	}

	int getSyntaxBackScanSize() {
		int bs = settings.getInt("SyntaxBackScanSize");
		// A value of 0 becomes 5000 and is stored back.
		if (bs == 0) {
			bs = 5000;
			settings.setInt("SyntaxBackScanSize", bs);
		}
		return bs;
	}

	void setIndentSize(String size) {
		int iSize;
		try {
			// A non-number counts as 0. Values of 0 or below show an error and keep the old
			// setting; setTabSize applies the same rule.
			iSize = Integer.parseInt(size);
		} catch (NumberFormatException x) {
			iSize = 0;
		}
		if (iSize <= 0) {
			showErrorResource("ErrorBadIndentSize");
		} else {
			settings.setInt("EditorIndent", iSize);
		}
	}

	int getIndentSize() {
		// Defaults are 4 for the indent and 8 for the tab size.
		int indent = settings.getIntOrDefault("EditorIndent", 4);
		return indent;
	}

	void setTabSize(String size) {
		int iSize;
		try {
			iSize = Integer.parseInt(size);
		} catch (NumberFormatException x) {
			iSize = 0;
		}
		if (iSize <= 0) {
			showErrorResource("ErrorBadTabSize");
		} else {
			settings.setInt("EditorTabSize", iSize);
		}
	}

	int getTabSize() {
		return settings.getIntOrDefault("EditorTabSize", 8);
	}

	String getOriginalLocale() {
		String isoCode = settings.getString("DefaultOriginalLocale");
		// An empty setting gives en.
		if (isoCode.length() == 0) {
			return "en";
		}
		return isoCode;
	}

	void setOriginalLocale(String isoCode) {
		// Only two-character codes are stored. Anything else, null included, shows
		// ErrorInvalidLocaleCode.
		if (isoCode != null && isoCode.length() == 2) {
			settings.setString("DefaultOriginalLocale", isoCode);
		} else {
			showErrorWithArg("ErrorInvalidLocaleCode", isoCode);
		}
	}

	void setLocalesToTranslate(Vector isoCodes) {
		settings.setList("DefaultLocalesToTranslate", isoCodes);
	}

	Vector getLocalesToTranslate() {
		return settings.getList("DefaultLocalesToTranslate");
	}

	boolean isBeepWhenBuildDone() {
		return settings.getBooleanOrDefault("BeepWhenBuildDone", true);
	}

	boolean isMakeWritableIfCheckoutFails() {
		return settings.getBooleanOrDefault("RCSMakeWritableIfCheckoutFails", true);
	}

	boolean isInfoInDialog() {
		return settings.getBoolean("InfoInDialog");
	}

	boolean isIgnoreInterProjectDependencies() {
		return settings.getBoolean("IgnoreInterProjectDependencies");
	}

	boolean isIgnoreImportedJars() {
		return settings.getBoolean("IgnoreImportedJars");
	}

	boolean isDebugPrintStrings() {
		return getSettings().getBooleanOrDefault("DebugPrintStrings", true);
	}

	static boolean isDebugDefaultHex() {
		return instance.getSettings().getBoolean("DebugDefaultHex");
	}

	void setDebugDefaultHex(boolean hex) {
		getSettings().setBoolean("DebugDefaultHex", hex);
	}

	boolean isMenuItemChecked(String s) {
		return menu.isChecked(s);
	}

	void setMenuItem(String s, boolean on) {
		menu.setChecked(s, on);
	}

	DebugAPI getDebugAPI() {
		return getDebugger().getDebugAPI();
	}

	ImageIcon getNoneIcon() {
		return noneIcon;
	}

	ImageIcon getAscendingIcon() {
		return ascendingIcon;
	}

	ImageIcon getDescendingIcon() {
		return descendingIcon;
	}

	ImageIcon getLineIcon(SourceLine line) {
		// The debugger's icon for the line wins unless it is noneIcon itself; a bookmark comes
		// next.
		ImageIcon image = getDebugger().getLineIcon(line);
		if (image != noneIcon) {
			return image;
		}
		if (bookmarks.isBookmarked(line)) {
			return bookmarkIcon;
		}
		return noneIcon;
	}

	ImageIcon getPlusIcon() {
		return plusIcon;
	}

	ImageIcon getMinusIcon() {
		return minusIcon;
	}

	String getActiveName() {
		return activeName;
	}

	void setActiveName(String name) {
		// A null name never counts as unchanged, so setting null refreshes the target info every
		// time.
		if (name != null && activeName != null && name.equals(activeName)) {
			return;
		}
		activeName = name;
		getDebugger().updateTargetInfo(false);
	}

	boolean isResourceFile(File f) {
		if (f == null) {
			return false;
		}
		return isResourceFileName(f.getName());
	}

	boolean isResourceFileName(String s) {
		// Both .rrh and .rrc names count as resource files, since isResourceEditingEnabled always
		// returns true.
		if (s != null && (s.endsWith(".rrh") || s.endsWith(".rrc")) && isResourceEditingEnabled()) {
			return true;
		}
		return false;
	}

	boolean isResourceEditingEnabled() {
		return true;
	}

	Menu getMenu() {
		return menu;
	}

	boolean isDebugSessionRunning() {
		// A session counts as running while the VM runs or while it is stopped at a break.
		return getDebugAPI() != null && (getDebugAPI().isRunning() || getDebugAPI().isStoppedAtBreak());
	}

	String getInstallDir() {
		return installDir;
	}

	String getSimulatorDirectory() {
		// Variables are expanded, then the path is made canonical; getAlternateDebugDirectory does
		// the same.
		String path = Util.expandVariables(settings.getString("SimulatorDirectory"));
		return Util.canonicalFile(new File(path)).getPath();
	}

	String getAlternateDebugDirectory() {
		String path = Util.expandVariables(settings.getString("AlternateDebugDirectory"));
		return Util.canonicalFile(new File(path)).getPath();
	}

	String getJavaHome() {
		return Util.expandVariables(settings.getString("JavaHome"));
	}

	ContextSensitiveHelp getContextHelp() {
		return contextHelp;
	}

	ChooseFiles getFileChooser() {
		return fileChooser;
	}

	Debugger getDebugger() {
		return debugger;
	}

	DockingTarget getDockingTarget() {
		return windowManager.getDockingTarget();
	}

	ImageIcon getLogoIcon() {
		return logoIcon;
	}

	boolean isBatchMode() {
		return makefileMode || manifestMode || dependenciesMode || resourceMode;
	}

	Vector getSystemPackages() {
		return settings.getList("SystemPackages");
	}

	IDEProperties getSettings() {
		return settings;
	}

	IDEProperties getUserSettings() {
		return userSettings;
	}

	IDEProperties getDefaultSettings() {
		return defaultSettings;
	}

	JFrame getMainFrame() {
		return windowManager.getFrame();
	}

	boolean isOnUiThread() {
		// The main thread counts as a UI thread too.
		return Thread.currentThread() == mainThread || SwingUtilities.isEventDispatchThread();
	}

	boolean isEscapeClosesOutput() {
		return settings.getBooleanOrDefault("EscapeClosesOutput", true);
	}

	String getResourceString(String res) {
		try {
			// A key found missing is cached with a sentinel, so later lookups return null at once
			// instead of throwing again. The cache is weak, so an entry may disappear once its key
			// string is collected, which only costs another lookup.
			if (missingKeys.get(res) != null) {
				return null;
			}
			return messages.getString(res);
		} catch (MissingResourceException e) {
			missingKeys.put(res, missingSentinel);
			return null;
		}
	}

	// Names the other classes call for the members above
	public IDEProperties getProperties() { return getSettings(); }
	IDEProperties getPreferences() { return getSettings(); }
	String getString(String res) { return getResourceString(res); }
	String getResource(String res) { return getResourceString(res); }
	void error(IDEError e) { reportError(e); }
	void showIdeError(IDEError e) { reportError(e); }
	/**
	 * Falls back to the raw text when res is not a resource key.
	 */
	public void error(String res) { showError(getResourceString(res) != null ? getResourceString(res) : res); }
	public void error(String res, Object word1) { showErrorWithArg(res, word1); }
	void error(String res, Object word1, Object word2) { showErrorWith2Args(res, word1, word2); }
	public void errorDialog(Object msg) { showError(msg); }
	void infoDialog(Object msg) { showInfoDialog(msg); }
	JButton makeButton(String name) { return createButton(name); }
	JCheckBox makeCheckBox(String name) { return createCheckBox(name); }
	JFrame getFrame() { return getMainFrame(); }
	Menu getMenuManager() { return getMenu(); }
	ContextSensitiveHelp getHelp() { return getContextHelp(); }
	ImageIcon loadIcon(String filename) { return loadImage(filename); }
	ImageIcon createImageIcon(String filename) { return loadImage(filename); }
	ImageIcon getIcon(String filename) { return loadImage(filename); }
	boolean isDebugging() { return isDebugSessionRunning(); }
	boolean inBatchMode() { return isBatchMode(); }
	JavaBrowser getBrowser() { return getJavaBrowser(); }
	boolean confirm(String res) { return confirmYes(res); }
	boolean confirm(String res, Object word1) { return confirmWithArg(res, word1); }
	WindowManager getViews() { return getWindowManager(); }
	void updateBreakOptions() throws IDEError { applyBreakSettings(); }
	boolean isFindInFilesRunning() { return findReplace != null && findReplace.isSearching(); }
	OutputMessages getInfoOutput() { return getPrimaryOutput(); }
	OutputMessages getOutput() { return getPrimaryOutput(); }
	OutputMessages getBuildMessages() { return getPrimaryOutput(); }
	OutputMessages getBuildOutput() { return getPrimaryOutput(); }
	OutputMessages getErrorOutput() { return getSecondaryOutput(); }
	Font getDefaultFont(String windowName) { return getWindowFont(windowName); }
	FileSource getFileSource(File f) throws IDEError { return findFileSource(f); }
	boolean hidesExtraWindows() { return !getExtraSettings(); }

	// Path of the source file opened last, until its window closes
	private String currentFile;

	String getCurrentFile() { return currentFile; }
	void setCurrentFile(String path) { currentFile = path; }

	// Nothing has to be made ready before a file window opens in this version.
	void prepareOpen() {
	}

	void onFrameActivated() {
		// Gives focus back to the window manager's focused component, as the splash's
		// ActivationListener does.
		Component c = windowManager.getFocusedComponent();
		if (c != null) {
			c.requestFocus();
		}
	}
	boolean isDebugMode() { return isDebugSessionRunning(); }
	void dumpState(PrintStream out) { printDiagnostics(out); }
	void reportInternalError(RuntimeException e) { logError(e); }
	Menu getMenuBuilder() { return getMenu(); }
	void activateContents(WindowContents contents) { windowManager.activate(contents); }

	void onEscape() throws IDEError {
		if (isEscapeClosesOutput()) {
			closeOutputWindow();
		}
	}

	boolean hasDiagnostics() {
		return javaBrowser != null;
	}

	void showDiagnostics() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// printDiagnostics is captured into a string and shown in an info dialog.
		PrintStream out = new PrintStream(bytes);
		printDiagnostics(out);
		out.flush();
		showInfoDialog(bytes.toString());
	}

	// The window a drag started in, so a drop can let it transform the text
	private WindowContents dragOrigin;

	WindowContents getDragOrigin() { return dragOrigin; }
	void setDragOrigin(WindowContents contents) { dragOrigin = contents; }
	void clearDragOrigin() { dragOrigin = null; }

	private void loadResources() {
		// Loads the resource bundle for the default locale; the frame title comes from it.
		messages = ResourceBundle.getBundle("net.rim.ide.Resources");
		frameTitle = getResourceString("TitleFrame");
	}

	boolean loadSettingsFile(String name) {
		try {
			// Loads into the live settings from the install directory; an IOException gives false.
			File f = new File(installDir + File.separator + name);
			settings.load(f);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	void setupDumpCoverage() {
		// Replaces the settings loaded at startup with a fresh set from DefaultBuild.rc and
		// Runtime.rc only, skipping the user's Settings.rc. settingsLoaded then keeps saveSettings
		// from writing Settings.rc.
		settings = new IDEProperties(this);
		loadSettingsFile(defaultBuildFile);
		loadSettingsFile(runtimeFile);
		settingsLoaded = true;
	}

	void disableBrowser() {
		settings.setBoolean("DisableBrowser", true);
	}

	void enableSymbolServerMode() {
		// Symbol server mode shares the coverage setup: fresh settings, no browser, and a quit on
		// request.
		setupDumpCoverage();
		disableBrowser();
		dumpOnExit = true;
		symbolServerMode = true;
	}

	boolean loadDefaultSettingsFile(String name) {
		try {
			File f = new File(installDir + File.separator + name);
			defaultSettings.load(f);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	private void loadAllSettings() {
		// Defaults come from DefaultBuild, DefaultWindow and Runtime. The live settings load
		// DefaultBuild, then Settings.rc, and Runtime.rc last.
		loadDefaultSettingsFile(defaultBuildFile);
		loadDefaultSettingsFile(defaultWindowFile);
		loadDefaultSettingsFile(runtimeFile);
		loadSettingsFile(defaultBuildFile);
		File f = new File(installDir + File.separator + settingsFile);
		// A missing or unreadable Settings.rc is created by Util.createSettingsFile and read
		// again. If that also fails, DefaultWindow.rc is loaded in its place.
		if (!loadSettingsFile(settingsFile)) {
			Util.createSettingsFile(f);
			if (!loadSettingsFile(settingsFile)) {
				loadSettingsFile(defaultWindowFile);
			}
		}
		loadSettingsFile(runtimeFile);
	}

	private void saveSettings() {
		try {
			// Bookmarks, break lists and macros are put into settings first, even when the file is
			// not written.
			bookmarks.saveBookmarks();
			getSettings().setNameSet("BreakOnThrow", breakOnThrow);
			getSettings().setNameSet("BreakOnNew", breakOnNew);
			getSettings().setMap("EditorMacros", editorMacros);
			StringBuffer sb = new StringBuffer(installDir);
			sb.append(File.separator);
			sb.append(settingsFile);
			// The file is written only when setupDumpCoverage did not run, with beginSafeWrite and
			// endSafeWrite around the write. An IOException is reported.
			if (!settingsLoaded) {
				File f = new File(sb.toString());
				Util.beginSafeWrite(f);
				FileOutputStream out = new FileOutputStream(f);
				settings.store(out, "Settings file");
				out.flush();
				out.close();
				Util.endSafeWrite(f);
			}
		} catch (IOException e) {
			reportError(new IDEError(e));
		}
	}

	//------------------------------------------------
	// IP proxy
	//------------------------------------------------
	void startIPProxy() {
		// Launches only once, and only with IPProxyLaunch set: runs IPProxyLaunchCommand in
		// IPProxyDir. ipProxyRunning records whether the command started.
		if (ipProxyRunning) {
			return;
		}
		IDEProperties p = getSettings();
		if (!p.getBoolean("IPProxyLaunch")) {
			return;
		}
		String ipproxyDir = p.getString("IPProxyDir");
		String launchcommand = p.getString("IPProxyLaunchCommand");
		if (null != launchcommand && null != ipproxyDir) {
			ipProxyRunning = runIPProxyCommand(ipproxyDir, launchcommand);
			return;
		}
		showErrorResource("ErrorMissingIPProxySettings");
	}

	void stopIPProxy() {
		// Does nothing unless the proxy was started. A shutdown command that starts clears
		// ipProxyRunning.
		if (!ipProxyRunning) {
			return;
		}
		IDEProperties p = getSettings();
		String ipproxyDir = p.getString("IPProxyDir");
		String shutdowncommand = p.getString("IPProxyShutdownCommand");
		if (null != shutdowncommand && null != ipproxyDir) {
			ipProxyRunning = !runIPProxyCommand(ipproxyDir, shutdowncommand);
			return;
		}
		showErrorResource("ErrorMissingIPProxySettings");
	}

	private boolean runIPProxyCommand(String ipproxyDir, String command) {
		boolean retval = true;
		Runtime r = Runtime.getRuntime();
		try {
			File workingDir = new File(ipproxyDir);
			// A directory that does not exist shows ErrorBadIPProxyDir and gives false.
			if (!workingDir.isDirectory()) {
				showErrorWithArg("ErrorBadIPProxyDir", ipproxyDir);
				return false;
			}
			// The command runs under cmd /c in that directory, and ProcessWatcher watches its
			// output and exit. The result only says whether the command started.
			new ProcessWatcher(r.exec("cmd /c " + command, null, workingDir));
		} catch (IOException e) {
			reportError(new IDEError(e));
			retval = false;
		}
		return retval;
	}

	//------------------------------------------------
	// Javadoc and macros
	//------------------------------------------------
	String createJavadoc(FileSource source, int line, boolean atEOL) {
		String desc = getResourceString("SourceJavadocDescription");
		BrowseItem bi = javaBrowser.findItem(source, line, true);
		String javadoc = "/**\n * " + desc;
		String extra = null;
		if (bi != null) {
			// Classes, fields and methods each add their Javadoc*AdditionalText setting, one *
			// line per line of that setting.
			if (bi instanceof BrowseClass) {
				extra = getSettings().getString("JavadocAdditionalClassText");
			} else if (bi instanceof BrowseField) {
				extra = getSettings().getString("JavadocAdditionalFieldText");
			} else if (bi instanceof BrowseMethod) {
				BrowseMethod bm = (BrowseMethod)bi;
				int len = bm.getParameterCount();
				javadoc = "/**\n * " + desc;
				for (int i = 0; i < len; i++) {
					BrowseField l = bm.getParameter(i);
					// Parameters without names get no @param line, and constructors and void
					// methods get no @return.
					if (l.hasName()) {
						javadoc = javadoc + "\n * @param " + l.getName() + " " + desc;
					}
				}
				if (!bm.isConstructor() && !bm.getReturnType().equals("void")) {
					javadoc = javadoc + "\n * @return " + desc;
				}
				extra = getSettings().getString("JavadocAdditionalMethodText");
			}
		}
		if (extra != null && extra.length() != 0) {
			Vector v = Util.split(extra, "\n");
			for (int i = 0; i < v.size(); i++) {
				javadoc = javadoc + "\n * " + v.elementAt(i);
			}
		}
		// The placeholder becomes the search text, so selectJavadocPlaceholder can find and select
		// it.
		findReplace.setSearchText(desc);
		javadoc = javadoc + "\n */";
		if (!atEOL) {
			javadoc = javadoc + "\n";
		}
		return javadoc;
	}

	String findMacroKey(String bol) {
		if (bol.endsWith("/**")) {
			if (getSettings().getBoolean("JavadocDisabled")) {
				return null;
			}
			return "/**";
		}
		// Macros can be turned off with EnableMacros, which defaults to on. When keys end alike,
		// such as ab and b, which one matches first depends on the Hashtable's order.
		if (!getSettings().getBooleanOrDefault("EnableMacros", true)) {
			return null;
		}
		Enumeration e = editorMacros.keys();
		while (e.hasMoreElements()) {
			String s = e.nextElement().toString();
			if (bol.endsWith(s)) {
				return s;
			}
		}
		return null;
	}

	String expandMacro(String key, FileSource source, int line, boolean atEOL) {
		// A javadoc expansion is prefixed with the two characters backslash and dollar, and its
		// source is remembered for selectJavadocPlaceholder. Any other key clears that source and
		// returns the macro's text.
		if (key.equals("/**")) {
			String javadoc = createJavadoc(source, line, atEOL);
			if (javadoc == null) {
				return null;
			}
			javadocSource = source;
			return "\\$" + javadoc;
		}
		javadocSource = null;
		return editorMacros.get(key).toString();
	}

	// Select the description placeholder in a newly inserted javadoc
	void selectJavadocPlaceholder() {
		// Acts only after a javadoc expansion. The work is queued so the insert finishes first;
		// then the source is saved if changed, and a forward search selects the placeholder.
		if (javadocSource == null) {
			return;
		}
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				try {
					IDE.javadocSource.saveIfChanged(false);
					IDE.javadocSource = null;
					searchInDirection(1, true, true);
				} catch (IDEError idee) {
				}
			}
		});
	}

	Hashtable getMacros() {
		// getMacros reads the map from settings. setMacros stores a map and then reads it back
		// into editorMacros.
		return getSettings().getMap("EditorMacros");
	}

	void setMacros(Hashtable macros) {
		getSettings().setMap("EditorMacros", macros);
		editorMacros = getMacros();
	}

	void setNewJavaFileTemplate(String template) {
		getSettings().setString("NewJavaFileTemplate", template);
	}

	String getNewJavaFileTemplate() {
		String name = "NewJavaFileTemplate";
		String template = getSettings().getString(name);
		// An empty template is replaced by a minimal one with $package and $class placeholders,
		// and that template is stored.
		if (template == null || template.length() == 0) {
			template = "package $package;\n\nclass $class\n{\n}";
			getSettings().setString(name, template);
		}
		return template;
	}

	boolean isAutoLoadEnabled() {
		// A process that forwarded its requests to a running IDE does not auto-load, and batch
		// runs always do. Otherwise AutoLoadDisabled decides.
		if (sentToRunningInstance) {
			return false;
		}
		if (isBatchMode()) {
			return true;
		}
		return !getSettings().getBoolean("AutoLoadDisabled");
	}

	boolean isModalClassLoad() {
		return getSettings().getBooleanOrDefault("ModalClassLoad", true);
	}

	boolean isLoadDebugInfoOnStartup() {
		return getSettings().getBooleanOrDefault("LoadDebugInfoOnStartup", true);
	}

	Bookmarks getBookmarks() {
		return bookmarks;
	}

	JavaBrowser getJavaBrowser() {
		return javaBrowser;
	}
	
	void refreshBookmarks() {
		WindowContents bookmarksWindow = windowManager.getContentsByName("Bookmarks");
		if (bookmarksWindow != null)
			bookmarksWindow.requestRefresh();
		try
		{
			windowManager.refreshSourcesOnly();//update the bookmark highlight for the opened file
		}catch(IDEError e){
			reportError(e);
		}
	}
	
	JComboBox getBookmarkComboBox() {
		return bookmarks.createComboBox();
	}

	JComboBox getSimulatorOptionsCombo() {
		return SimulatorOptions.createProfileCombo();
	}
	
	void addBookmark(Bookmark mark) {
		bookmarks.selectBookmark(mark);
	}

	void addBookmarkLine(SourceLine line) {
		bookmarks.selectBookmarkForLine(line);
	}

	void flushDebugOutput() {
		getDebugAPI().resetProfile();
	}

	void exitIfDumpRequested() {
		// For -dump_coverage, on the event thread: prints the profile to standard output, asks for
		// a refresh, and calls System.exit(0), also after an IDEError.
		if (dumpRequested) {
			SwingUtilities.invokeLater(new Runnable(){
				public void run()  {
					try {
						getDebugAPI().printProfile(System.out);
						getDebugAPI().requestRefresh();
					} catch (IDEError idee) {
						
					}
					System.exit(0);
				}
			});
		}
	}

	void quitIfRequested() {
		if (dumpOnExit) {
			quitIDE();
		}
	}

	void printDiagnostics(PrintStream out) {
		// Sorts and prints the object counters, then the browser statistics and memory sizes in
		// whole megabytes by integer division. Example: 268,435,456 bytes prints 256Mb.
		long mb = 1024*1024;
		Runtime rt = Runtime.getRuntime();
		Util.sortVector(objectCounters);
		synchronized(objectCounters) {
			for (int i=0; i<objectCounters.size(); i++) {
				out.println(((ObjectCounter)objectCounters.elementAt(i)).describe());
			}
		}
		javaBrowser.printStatistics(out);
		out.println("MaxMemory: "+(rt.maxMemory()/mb)+"Mb");
		out.println("FreeMemory: "+(rt.freeMemory()/mb)+"Mb");
		out.println("TotalMemory: "+(rt.totalMemory()/mb)+"Mb");
	}

	private long hashStackTrace(String s) {
		// Hashes a trace so that traces differing only in line numbers match. Tokens are split at
		// whitespace, ':' and brackets, and single-character tokens and integers are dropped.
		// Example: at a.B.c(B.java:42) keeps at, a.B.c and B.java, and hashes ata.B.cB.java.
		StringTokenizer t = new StringTokenizer(s," \t\r\n:()");
		StringBuffer sb = new StringBuffer();
		while (t.hasMoreTokens()) {
			String tok = t.nextToken();
			// Ignore single-character tokens
			if (tok.length() == 1) {
				continue;
			}
			try {
				Integer.parseInt(tok);
			} catch (NumberFormatException nfe) {
				sb.append(tok);
			}
		}
		return net.rim.sdk.StringHash.hash(sb.toString());		
	}

	static void registerCounter(ObjectCounter counter) {
		// objectCounters is shared between threads and guarded by its own monitor, here and in
		// printDiagnostics.
		synchronized(objectCounters) {
			objectCounters.add(counter);
		}
	}

	boolean isIgnoredError(String error) {
		// True when the text contains any of the ignored substrings.
		for (int i=ignoredErrorMessages.length-1; i>=0; i--) {
			if (error.indexOf(ignoredErrorMessages[i]) != -1) {
				return true;
			}
		}
		return false;
	}
	
	/**
	* Print tracebacks from exceptions and optionally copy them to the crash log share
	*/
	String writeCrashLog(boolean fatal, String type, Throwable e) {
		File netLog = null;
		String netDir = null;
		String file = null;
		JDialog dlg = null;
		
		// On out of memory, the reserve is released and a collection runs at top priority to free
		// room for the report; the thread's priority is then restored.
		if (e instanceof OutOfMemoryError) {
			int prio = Thread.currentThread().getPriority();
			try {
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
				releaseMemoryReserve();
				System.gc();
			} finally {
				Thread.currentThread().setPriority(prio);
			}
		}

		try {
			ByteArrayOutputStream bo = new ByteArrayOutputStream();
			PrintStream bout = new PrintStream(bo);
			bout.println(type);
			bout.println();

			try {
				// The shared crash folder is tried only with extra settings and without -nolog. If
				// the folder cannot be seen, the report asks the user to send it in and netDir is
				// cleared.
				if (extraSettings && !noLog) {
					netDir = "\\\\fileserver.example\\document\\IDECrashLogs";
					if (!(new File(netDir)).exists()) {
						bout.println("Please report this error!");
						netDir = null;
					}
				}
			} catch (Throwable x) {
				// not fatal
			}
			// Suggests a heap size of total memory, rounded up to whole megabytes, plus 32.
			// Example: 200.5 MB in total suggests -Xmx233M.
			if (e instanceof OutOfMemoryError) {
				long totalMemory = Runtime.getRuntime().totalMemory();
				int meg = 1024 * 1024;
				totalMemory = (totalMemory + meg - 1) / meg;
				bout.println("Out of memory: Try using -Xmx"+(totalMemory + 32)+"M");
				bout.println();
			}

			e.printStackTrace(bout);

			// Don't popup dialog if we suppress this error
			String traceBack = bo.toString();
			// Traces matching ignoredErrorMessages produce nothing, not even the wait dialog.
			if (isIgnoredError(traceBack)) {
				return null;
			}

			// A wait dialog covering the main frame stays up while the report is gathered; the
			// finally disposes of it.
			dlg = new JDialog();
			dlg.setTitle("Exception being reported. Please wait");
			dlg.setBounds(getMainFrame().getBounds());
			dlg.show();

			try {
				bout.println();
				printDiagnostics(bout);
			} catch (Throwable ignore) {
			}
			

			bout.println();
			bout.println("time");
			bout.println("    "+new Date(System.currentTimeMillis()).toString());
			bout.println();
			// The top-most source, line and column are added when available; any failure there is
			// skipped.
			try {
				SourceContents source = windowManager.getTopMostSource();
				bout.println("Active source: "+source.getFileSource().getName());
				bout.println("Active line: "+source.getCaretLine());
				bout.println("Active column: "+source.getCaretColumn());
			} catch (Throwable ignore) {
			}
			bout.println();
			bout.println("Java version");
			bout.println("    "+System.getProperty("java.version").toString());

			bout.println();
			bout.println("p4 info");
			// The output of two external commands, run through runCommandCapture with the build
			// environment, goes into the report. Both look at a folder derived from the simulator
			// directory.
			String simPath = Util.expandVariables(getSimulatorDirectory())+"\\..\\ide";
			simPath = Util.canonicalFile(new File(simPath)).getPath();
			Vector p4logs = new Vector();
			runCommandCapture("p4.exe info", p4logs);
			runCommandCapture("p4.exe have "+simPath+"\\net\\rim\\ide\\..."
				, p4logs);
			for (int i=0; i<p4logs.size(); i++) {
				bout.println("    "+p4logs.elementAt(i).toString());
			}

			bout.println();
			bout.println("Event log");
			// Adds up to the last 300 logged events, then the settings.
			for (int i=0; i<eventLog.size(); i++) {
				bout.println("    "+eventLog.elementAt(i).toString());
			}

			bout.println();
			settings.store(bout, "Settings file");

			if(netDir != null) {
				// Shared copies are named after the hex hash of the trace. If that name is taken,
				// the copy goes to a Duplicates folder as hash-i.log with the first free i. If
				// that i is above 100, no copy is written.
				long hash = hashStackTrace(traceBack);
				netLog = new File(netDir+"\\"+Long.toHexString(hash)+".log");
				if (netLog.exists()) {
					netDir += File.separator + "Duplicates";
					for (int i = 0; ; i++) {
						netLog = new File(netDir + File.separator
															+Long.toHexString(hash)+"-"+i+".log");
						if (!netLog.exists()) {
							if (i > 100) {
								netLog = null;
							}
							break;
						}
					}
				}
				if (netLog != null) {
					PrintStream nout = new PrintStream(new FileOutputStream(netLog));
					bo.writeTo(nout);
					nout.close();
				}
			}

			// The report always goes to standard output. A fatal one is also written as debug.html
			// in the install directory, whose path is returned. Any failure inside is swallowed,
			// and null is returned for non-fatal reports.
			bo.writeTo(System.out);
			System.out.println();

			if (fatal) {
				file = installDir + File.separator + "debug.html";
				PrintStream fout = new PrintStream(new FileOutputStream(file));
				fout.println("<html><head>");
				fout.println("</head>");
				fout.println("<pre>");
				fout.println();
				bo.writeTo(fout);
				fout.println("</pre>");
				fout.println("</html>");
				fout.close();
			}

			bout.close();
		} catch (Throwable ignore) {
		} finally {
			if(dlg != null){
				dlg.dispose();
			}
		}
		
		return file;
	}

	void logEvent(Object event) {
		// Keeps only the newest 300 entries, dropping from the front.
		if (event == null) {
			event = "null";
		}
		eventLog.addElement(event.toString());
		while (eventLog.size() > 300) {
			eventLog.removeElementAt(0);
		}
	}

	/**
	* @param key - a Key type
	* @return the setting used to remember if browsing is allowed
	*/
	String getBrowseKey(int key) {
		// The setting name is AllowBrowsingForKey followed by the key as 8 hex digits from
		// Util.toHex.
		return "AllowBrowsingForKey"+Util.toHex((long)key, 8);
	}

	boolean isBrowsingAllowed(int key) {
		// Keys 0 and -1 are always allowed. With extra settings, a key with no stored setting is
		// allowed; otherwise the stored boolean decides.
		if (key == 0) {
			return true;
		} else if (key == -1) {
			return true;
		}
		String keyStr = getBrowseKey(key);
		if (extraSettings && !settings.containsKey(keyStr)) {
			return true;
		} else {
			return getSettings().getBoolean(keyStr);
		}
	}

	void setBrowsingAllowed(int key, boolean allow) {
		getSettings().setBoolean(getBrowseKey(key), allow);
	}

	private Vector keyList = new Vector();

	void addKeyItem(Object key) {
		// Suppressed keys, and keys already in the list (compared with equals), are skipped. The
		// key must be a KeyedNamed.
		if (isSuppressedKey(((KeyedNamed)key).getKeyId())) {
			return;
		}
		if (keyList.indexOf(key) != -1) {
			return;
		}
		keyList.addElement(key);
	}

	Vector getKeyList() {
		return keyList;
	}

	String getKeyName(int keyId) {
		// Searches backward from the newest entry. An unknown id gives the UnknownKey text.
		for (int i=keyList.size()-1; i>=0; i--) {
			KeyedNamed key = (KeyedNamed)keyList.elementAt(i);
			if (key.getKeyId() == keyId) {
				return key.getName();
			}
		}
		return getResourceString("UnknownKey");
	}

	boolean isSuppressedKey(int keyId) {
		// Two specific key ids are hidden unless extra settings are on.
		if (extraSettings) {
			return false;
		}
		switch (keyId) {
			case 855638016:
			case 1380141312:
				return true;
		}
		return false;
	}

	//--------------------------------------------------------------------
	// Static data
	//--------------------------------------------------------------------
	static IDE instance;

	/**
	 * Shared by all IDE objects; registerCounter adds to it under the vector's own lock.
	 */
	static Vector objectCounters = new Vector();

	/**
	 * Watches a started process from two threads. One reads its standard output a byte at a time
	 * until a read throws. The other checks every two minutes whether the process has exited, and
	 * ends when it has.
	 */
	static final class ProcessWatcher {
		Process process;

		public ProcessWatcher(Process p) {
			process = p;
			watchProcess();
		}

		private void watchProcess() {
			Thread io = new Thread() {
				public void run() {
					while (true) {
						try {
							process.getInputStream().read();
						} catch (Throwable t) {
							return;
						}
					}
				}
			};

			Thread exitWatch = new Thread() {
				public void run() {
					while (true) {
						try {
							process.exitValue();
							return;
						} catch (IllegalThreadStateException itse) {
						}
						Util.sleep(120*1000); // sleep 2 minutes
					}
				}
			};
			io.start();
			exitWatch.start();
		}
	}

	//---------------------------------------------------------
	// Instance Data
	//---------------------------------------------------------
	// For single instance check
	private boolean sentToRunningInstance;
	
	/**
	 * The count of background RCS commands. RcsCommandThread changes it and quitIDE reads it,
	 * always under commandLock.
	 */
	private Object commandLock = new Object();
	private int runningCommands = 0;
	/**
	 * Replaced in startIDE by the name sets stored in settings.
	 */
	private Hashtable breakOnThrow = new Hashtable();
	private Hashtable breakOnNew = new Hashtable();
	
	/**
	 * simulatorMode and deviceMode ask onTimerTick to attach. dumpOnExit makes quitIfRequested
	 * quit. dumpRequested drives break-on-startup and exitIfDumpRequested. settingsLoaded keeps
	 * saveSettings from writing Settings.rc.
	 */
	private boolean simulatorMode;
	private boolean deviceMode;
	private boolean dumpOnExit;
	private boolean dumpRequested;
	private boolean symbolServerMode;
	private boolean settingsLoaded;

	private boolean disallowBuildWhileRunning;
	private Vector eventLog = new Vector();

	/**
	 * Raised by startDumper and lowered by stopDumper. While non-zero, logError writes no crash
	 * logs.
	 */
	private int errorSuppressDepth;

	/**
	 * The ExtraSettings setting, read once at startup.
	 */
	private boolean extraSettings;
	private boolean noLog;
	private boolean noBrowse;
	
	class StringMessageTask implements Runnable {
		Object message;
		StringMessageTask(Object msg) {
			message = msg;
		}
		/**
		 * Shows the status text, with the window manager's focus saved before and restored after.
		 */
		public void run() {
			windowManager.pushFocus();
			try {
				showStatus(message.toString(), null);
			} finally {
				windowManager.popFocus();
			}
		}
	}

	class ErrorMessageTask implements Runnable {
		Object message;
		ErrorMessageTask(Object msg) {
			message = msg;
		}
		/**
		 * The error dialog would take focus, so focus is pushed before it and popped after it.
		 */
		public void run() {
			windowManager.pushFocus();
			try {
				showError(message);
			} finally {
				windowManager.popFocus();
			}
		}
	}

	class ButtonClickLogger implements ActionListener {
		private String name;

		ButtonClickLogger(String name) {
			this.name = name;
		}

		/**
		 * Records the click in the event log that crash reports include.
		 */
		public void actionPerformed(ActionEvent e) {
			logEvent("Button click: " + name);
		}
	}

	static class RcsCommandThread extends Thread implements Runnable {
		String command;
		File file;
		boolean checkout;
		boolean readWrite;
		Process process;
		final IDE ide;

		RcsCommandThread(IDE ide, String cmd, Process process, File f, boolean isCheckout
			, boolean wasReadWrite) {
			this.ide = ide;
			this.command = cmd;
			this.process = process;
			this.file = f;
			this.checkout = isCheckout;
			this.readWrite = wasReadWrite;
		}

		public void run() {
			// The first background command to start shows the output window; the count is kept
			// under commandLock.
			synchronized(ide.commandLock) {
				if (ide.runningCommands == 0) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							ide.showOutputWindow();
						}
					});
				}
				++ide.runningCommands;
			}
			// Waits off the event thread while the output goes to the primary pane.
			int rc = ide.waitForProcess(process);
			synchronized(ide.commandLock) {
				--ide.runningCommands;
				// The last command to finish schedules a repaint of the source windows.
				if (ide.runningCommands == 0) {
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							ide.scheduleWindowRefresh();
						}
					});
				}
			}			
			// A non-zero exit, or a checkout that left the file read-only, runs the failure
			// handling and shows the output on the event thread. Success reloads changed files.
			if (rc != 0 || checkout && !file.canWrite()) {
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						if (checkout) {
							ide.handleCheckoutFailure(file, readWrite);
						}
						ide.showOutputWindow();
					}
				});
			} else {
				ide.saveAllAsync();
			}
		}
	}

	private static class StreamPump extends Thread {
		InputStream in;
		boolean done;
		Vector output;
		private final IDE ide;

		StreamPump(IDE ide, InputStream in, Vector output) {
			this.ide = ide;
			this.in = in;
			done = false;
			this.output = output;
		}

		public void run() {
			// The monitor is held for the whole read, so awaitDone either finds done already set
			// or waits for the notify at the end.
			synchronized (this) {
				BufferedReader rdr = new BufferedReader(new InputStreamReader(in));
				try {
					while (true) {
						String line = rdr.readLine();
						if (line == null) {
							break;
						}
						// With a vector, every line is collected into it; otherwise each line is
						// added to the primary output.
						if (output != null) {
							output.addElement(line);
							continue;
						}
						ide.getPrimaryOutput().addLine(line);
					}
				} catch (Throwable t) {
				}
				// Read errors end the pump quietly; done and notify happen in every case.
				done = true;
				notify();
			}
		}

		synchronized void awaitDone() {
			// Returns at once if the pump has finished. Otherwise it waits once for the notify,
			// returning early if interrupted.
			if (done) {
				return;
			}
			try {
				wait();
			} catch (InterruptedException x) {
			}
		}
	}

	private interface Condition {
		boolean isMet();
	}

	private static class ActivationListener extends WindowAdapter {
		private final IDE ide;

		private ActivationListener(IDE ide) {
			this.ide = ide;
		}

		public void windowActivated(WindowEvent e) {
			// When the watched window is activated, focus passes to the IDE's focused component,
			// if there is one.
			Component c = ide.windowManager.getFocusedComponent();
			if (c == null) {
				return;
			}
			c.requestFocus();
		}
	}

	// Components enabled only while the debugger is stopped at a break
	private Vector controlComponents = new Vector();
	/**
	 * componentOwners[i] is the window that registered controlComponents[i].
	 */
	private Vector componentOwners = new Vector();

	/**
	 * The database opened last by openResourceDB; null until then.
	 */
	ResourceDB resourceDB;

	/**
	 * Set by the cd command. resetBuildState sets it back to null, which means the IDE's own
	 * directory.
	 */
	private File workingDir;

	/**
	 * The environment for external commands. It is filled from Util's variables on first use or by
	 * resetBuildState, and changed by the set command.
	 */
	private Properties environment = new Properties();
	/**
	 * Colour caches, each null until its getter first reads settings.
	 */
	private Color plainColor;
	private Color backgroundColor;
	private Color errorColor;

	private Color keywordColor;
	private Color javadocColor;
	private Color xmlColor;
	private Color numberColor;
	private Color literalColor;
	private Color bracesMatchColor;
	private Color commentColor;
	
	private Color resourceEmptyColor;
	private Color resourceShouldExistColor;
	private Color resourceNeedsTranslatingColor;
	private Color resourceSelectionColor;

	/**
	 * File names in the install directory. Runtime.rc, DefaultWindow.rc, Settings.rc and
	 * DefaultBuild.rc are the ones loadAllSettings reads.
	 */
	private String internalApiFile = "InternalAPI.rc";
	private String runtimeFile = "Runtime.rc";
	private String defaultWindowFile = "DefaultWindow.rc";
	private String settingsFile = "Settings.rc";

	private IDEProperties settings;
	private IDEProperties userSettings;
	private IDEProperties defaultSettings;

	private String defaultBuildFile = "DefaultBuild.rc";

	private ResourceBundle messages;

	/**
	 * Missing resource keys, each mapped to missingSentinel; see getResourceString.
	 */
	private WeakHashMap missingKeys = new WeakHashMap();
	private final static Object missingSentinel = new Object();

	/**
	 * The source of the last javadoc expansion. It is cleared when selectJavadocPlaceholder uses
	 * it or when another macro expands.
	 */
	static FileSource javadocSource;

	/**
	 * Substrings of stack traces that writeCrashLog drops without reporting.
	 */
	static final String ignoredErrorMessages[] =  {
	 "javax.swing.RepaintManager.paintDirtyRegions",
	 "javax.swing.plaf.basic.BasicToolBarUI.navigateFocusedComp",
	 "java.lang.IllegalStateException: cannot open system clipboard",
	 "javax.swing.JTree.getNextMatch",
	 "sun.awt.datatransfer.ClipboardTransferable",
	 "javax.swing.ToolTipManager.mouseExited",
	 "sun.awt.windows.WWindowPeer.displayChanged",
	};

	void throwError(String res, Object word) throws IDEError { throwErrorWithArg(res, word); }

	/**
	 * The IDE's exception reporter: Util hands it the exceptions to log and the "nothing to do
	 * here" signal, which is a beep.
	 */
	static final ExceptionReporter ep = new ExceptionReporter();

	static class ExceptionReporter {
		/**
		 * Prints each exception, and logs it through the IDE once instance exists.
		 */
		void reportException(Throwable t) {
			t.printStackTrace();
			if (instance != null) {
				instance.logError(t);
			}
		}

		void reportThrowable(Throwable t) {
			reportException(t);
		}

		void reloadEditor() {
			// The nothing-to-do signal is a beep.
			Util.beep();
		}

		// An editor session keeps no state of its own to start afresh.
		void newEditorSession() {
		}
	}

	//------------------------------------------------
	// Debug session hooks called by Debugger, DebugAPI and the transports (added by debugcore)
	//------------------------------------------------
	Debugger getDebugSession() {
		return getDebugger();
	}

	/** A failure talking to the VM: the debugger resets its UI and reports it. */
	void reportDebuggerError(Throwable th) throws IDEError {
		// Hands a VM communication failure to Debugger.handleCommError.
		getDebugger().handleCommError(th);
	}

	boolean isMenuItemSet(String s) {
		return isMenuItemChecked(s);
	}

	/** The output holding the build errors that mark source lines. */
	OutputMessages getBuildErrors() {
		return getPrimaryOutput();
	}

	boolean getSymbolServerMode() {
		return isSymbolServerMode();
	}

	boolean askWithHelp(String helpID, JTextField edit, String title) {
		return askOptions(helpID, edit, title);
	}

	void throwErrorWithFourArgs(String res, Object w1, Object w2, Object w3, Object w4) throws IDEError {
		throw new IDEError(Util.format4(getResourceString(res), w1, w2, w3, w4));
	}

	String getAppName() {
		return getFrameTitle();
	}

	/** The name of the open workspace file, or null. */
	String getProjectName() {
		WorkspaceFilesContents w = getWorkspaceFilesContents();
		// The name of the workspace file, without its directory.
		if (w == null || w.getWorkspaceFile() == null) return null;
		return w.getWorkspaceFile().getName();
	}

	/** The IDE program: the launcher in the install directory. */
	String getIdeExecutable() {
		// The install directory plus ide.exe; this method does not check that the file exists.
		return getInstallDir() + File.separator + "ide.exe";
	}

	/** Adds the directory of a source file to the search path for sources. */
	void addSourcePath(File f) {
		String dir = f.getParent();
		// Files with no parent directory are ignored.
		if (dir == null) return;
		Vector v = getSettings().getList("pathjava");
		// The directory joins the pathjava list only once, and the list is stored back after the
		// addition.
		if (!v.contains(dir)) {
			v.addElement(dir);
			getSettings().setList("pathjava", v);
		}
	}

	/** Files are saved before the program runs. */
	void beforeRun() throws IDEError {
		// Everything is saved, with the explicit flag off, before the program runs.
		saveAll();
	}

	/** How the editor follows the debugger: 1 = the editor shows the current stop. */
	void setSyncMode(int mode) {
		getSettings().setInt("DebugSyncMode", mode);
	}

	void sessionStarted() {
		// Session start and end only repaint the main frame.
		refreshActions();
	}

	void endSession() {
		refreshActions();
	}

	/** Source lines lose the code addresses of the ended session. */
	void clearDebugState() {
		getDebugger().flushFileSources();
	}

	/** A program that ran a while has stopped: the IDE comes to the front. */
	void onProgramStopped() {
		getWindowManager().bringToFront();
	}

	/** The menus work out their state when opened; the frame (tool bar) is redrawn. */
	void refreshActions() {
		getMainFrame().repaint();
	}

	String describeWorkspace(String title) {
		WorkspaceFilesContents w = getWorkspaceFilesContents();
		// The full path of the workspace file, or title when no workspace is open.
		if (w == null || w.getWorkspaceFile() == null) return title;
		return w.getWorkspaceFile().getPath();
	}

	// The name a project (node) is shown under; FindReplace and the scripting layer use it.
	String getProjectName(Object project) {
		return WorkspaceContents.getFilesContents().getProjectName(project);
	}

	// Errors and traces of the expression evaluator (added by debugcore)
	void fail(String res) throws IDEError {
		throwError(res);
	}

	void failWith(String res, Object word) throws IDEError {
		throwErrorWithArg(res, word);
	}

	void failWithBoth(String res, Object word1, Object word2) throws IDEError {
		throwErrorWith2Args(res, word1, word2);
	}

	void failNumberTooLarge(String literal, boolean isLong) throws IDEError {
		// Makes the same choice as reportNumberTooBig, but through this object.
		throwErrorWithArg(isLong ? "ErrorNumberTooBigForLong" : "ErrorNumberTooBigForInteger", literal);
	}

	void trace(Object x) {
		// Traces go to Util.printlnObject.
		Util.printlnObject(x);
	}

	//------------------------------------------------
	// Members the workspace code calls (added by the workspace helper)
	//------------------------------------------------

	boolean isFindInFilesSearching() {
		return findReplace != null && findReplace.isSearching();
	}

	/** True in a -test run. */
	boolean isSimTest() {
		return testName != null;
	}

	/** A batch run loads a workspace only to write files from it. */
	boolean isImporting() {
		return isBatchMode();
	}

	/**
	 * Deletes a build output in dir, name + extension, and its numbered siblings (name-1 + extension,
	 * ...), stopping at the first that does not exist.
	 */
	void deleteOutputFile(String name, String dir, String extension) {
		String sibling = "";
		// The first pass tries the bare name. Pass i then sets the suffix that Util.optionFlag
		// gives for i, for use in the next pass. Each file found is logged and deleted.
		for (int i = 1; ; i++) {
			File f = new File(dir + File.separator + name + sibling + extension);
			if (!f.exists()) {
				break;
			}
			getPrimaryOutput().logMessage("InfoBuildErase", f.getPath(), "");
			f.delete();
			sibling = Util.optionFlag(Integer.toString(i));
		}
	}

	/** The debugger's quiet mode turns off questions as well as error reports. */
	boolean promptsAllowed() {
		// Quiet mode blocks questions as well as errors.
		return !getDebugger().isQuietMode();
	}

	/**
	 * Separate from errorSuppressDepth: this counter only feeds isErrorSuppressed, and each begin
	 * needs a matching end.
	 */
	private int errorSuppression;

	/**
	 * Between these calls (a file chooser is open) the errors the event thread throws are not
	 * reported; see isErrorSuppressed.
	 */
	void beginErrorSuppression() {
		errorSuppression++;
	}

	void endErrorSuppression() {
		errorSuppression--;
	}

	boolean isErrorSuppressed() {
		return errorSuppression > 0;
	}

	/** Resource compression (rapc -cr) is offered with the IDE's extra settings. */
	boolean isResourceCompressionAvailable() {
		return getExtraSettings();
	}

	//------------------------------------------------
	// DebugAPIHost (added by debugcore): what the debugger core and its helpers need from the IDE.
	// getProperties, error(String), error(String, Object), errorDialog and logError(Throwable) are
	// above; they must be public for `implements DebugAPIHost`.
	//------------------------------------------------
	private net.rim.ide.core.BaseDebugAPI baseDebugAPI;

	/** The core debugger API, for the helpers that work without a connection (bundles, extraction). */
	public net.rim.ide.core.BaseDebugAPI getBaseDebugAPI() {
		// A running session's API comes first. Without one, a BaseDebugAPI is built once with the
		// transport for CommunicationType and cached; the cached object stays even if that setting
		// changes later.
		if (getDebugAPI() != null) return getDebugAPI(); // the debug session (DebugAPI is a BaseDebugAPI)
		if (baseDebugAPI == null) {
			baseDebugAPI = new net.rim.ide.core.BaseDebugAPI(this,
					net.rim.ide.core.BaseDebugAPI.getTransport(getSettings().getString("CommunicationType")));
		}
		return baseDebugAPI;
	}

	public net.rim.ide.core.DebugExpression getExpression(String text, net.rim.dwarf.Type type) throws IDEError {
		// Builds an expression over the given text and type, with no frame or session object.
		return new net.rim.ide.core.DebugExpression(null, this, text, type);
	}

	public String getHomePath() {
		return getInstallDir();
	}

	/** The folder of the files taken out of jars (Util.makeTempFile creates it), not the whole system temp folder. */
	public String getTempPath() {
		return new File(System.getProperty("java.io.tmpdir"), "ide").getPath();
	}

	public String getDeviceDirectory() {
		return Util.expandVariables(getSettings().getString("DeviceDirectory"));
	}

	public String getNetworkCachePath() {
		return Util.expandVariables(getSettings().getString("NetworkCachePath"));
	}

	public String[] getSharedBundleDirectories() {
		return toStrings(getSettings().getList("SharedBundleDirectories"));
	}

	public String[] getSharedJarCacheDirectories() {
		return toStrings(getSettings().getList("SharedJarCacheDirectories"));
	}

	private static String[] toStrings(Vector v) {
		// Each list element becomes its string; an empty list gives an empty array.
		String[] a = new String[v.size()];
		for (int i = 0; i < a.length; i++) {
			a[i] = v.elementAt(i).toString();
		}
		return a;
	}

	public String getDebugMirrorName() {
		return getSettings().getString("DebugMirrorName");
	}

	public boolean getEnforceMirror() {
		return getSettings().getBoolean("EnforceMirror");
	}

	public boolean getInRIMMode() {
		return getSettings().getBoolean("RIMMode");
	}

	public boolean getDefaultHex() {
		return isDebugDefaultHex();
	}

	public boolean isWorkOffline() {
		return getSettings().getBoolean("WorkOffline");
	}

	/** Debug files come from the debug jars of the bundles in RIM mode. */
	public boolean needsDebugJarFiles() {
		return getInRIMMode();
	}

	public boolean getBreakOnException() {
		return hasBreakOnThrow();
	}

	public boolean getBreakOnException(String className) {
		return isBreakOnThrow(className);
	}

	public boolean getBreakOnAnyException() {
		return isMenuItemChecked("MenuDebugBreakOnAnyException");
	}

	public boolean getBreakOnNew() {
		return hasBreakOnNew();
	}

	public boolean getBreakOnNew(String className) {
		return isBreakOnNew(className);
	}

	public boolean getBreakOnAnyNew() {
		return isMenuItemChecked("MenuDebugBreakOnAnyNew");
	}

	public boolean getBreakBeforeGC() {
		return isMenuItemChecked("MenuDebugBreakBeforeGC");
	}

	public boolean getBreakAfterGC() {
		return isMenuItemChecked("MenuDebugBreakAfterGC");
	}

	public boolean getIgnoreAllExceptions() {
		return getSettings().getBoolean("DebugIgnoreAllExceptions");
	}

	public boolean getIgnoreAllDebugEvents() {
		return getSettings().getBoolean("DebugIgnoreAllDebugEvents");
	}

	public boolean getIgnoreAllDebugInfoEvents() {
		return getSettings().getBoolean("DebugIgnoreBadDebugInfo");
	}

	public boolean getDebugPrintStrings() {
		return isDebugPrintStrings();
	}

	public boolean getShowWholeStrings() {
		return getSettings().getBoolean("DebugShowWholeStrings");
	}

	public boolean getProfileEnabled() {
		// Profiling counts as on whenever ProfilerProfileWhat is non-zero.
		return getSettings().getInt("ProfilerProfileWhat") != 0;
	}

	public int getProfileWhat() {
		return getSettings().getInt("ProfilerProfileWhat");
	}

	/** A conditional or counted break whose condition does not hold lets the program run on. */
	public boolean continueFromBreak(int status) {
		// True only for status 133, and only when the debugger says the break lets the program
		// continue.
		return status == 133 && getDebugger().shouldContinueAtBreak();
	}

	public void breakMoved() {
		showInfoResource("InfoBreakMoved");
	}

	public void breakLost() {
		showErrorResource("ErrorBreakLost");
	}

	/** A debug file in the simulator or the alternate debug directory, or null. */
	public File findDebugFile(String debugFileName, int tryNumber) {
		// The simulator directory is tried first, then the alternate debug directory. The result
		// is null if neither has the file.
		File f = new File(getSimulatorDirectory(), debugFileName);
		if (f.exists()) return f;
		f = new File(getAlternateDebugDirectory(), debugFileName);
		return f.exists() ? f : null;
	}

	public File promptForDebugFile(String debugFileName) {
		return getFileChooser().findFile(null, debugFileName, "debug");
	}

	/** Asks for the device password; its SHA-1 hash goes to the device. */
	public byte[] promptForPassword(int maxAttempts, int attemptsLeft) throws IDEError {
		javax.swing.JPasswordField edit = new javax.swing.JPasswordField();
		// The title counts attempts from 1. Example: with 3 allowed, 3 left shows attempt 1 and 1
		// left shows attempt 3.
		String title = Util.format1(getResourceString("TitleEnterPasswordAttempt"),
				Integer.toString(maxAttempts - attemptsLeft + 1));
		// Cancelling throws ErrorCantConnectBadPassword instead of returning.
		if (!askWithHelp("PasswordDialog", edit, title)) {
			throwError("ErrorCantConnectBadPassword");
		}
		return DebugAPI.hashPassword(new String(edit.getPassword()));
	}

	public void printDebugMessage(String message) {
		// Debug messages go to the secondary output.
		getErrorOutput().appendText(message);
	}

	public void printDebugMessage(String message, long time) {
		getErrorOutput().appendText(message);
	}

	public void comError(Throwable t) throws IDEError {
		getDebugger().handleCommError(t);
	}

	public void error(Throwable t) {
		// Throwables that are not IDEErrors are wrapped first.
		reportError(t instanceof IDEError ? (IDEError) t : new IDEError(t));
	}

	public void errorDontTell(String dontTellSetting, String resource) {
		showOptionalError(dontTellSetting, resource);
	}

	public void errorBadDebugInfo(String path, int debugTime, String moduleName, int moduleTime) throws IDEError {
		// The times are in seconds. Multiplying by 1000L makes the product a long; in int
		// arithmetic it would overflow for any time above about 2,147,483 seconds.
		throwErrorWithFourArgs("ErrorInfoMismatch", path, new java.util.Date(debugTime * 1000L), moduleName,
				new java.util.Date(moduleTime * 1000L));
	}

	public void fatal(Throwable t) {
		// Logged for the crash log first, then shown to the user.
		logError(t);
		reportError(new IDEError(t));
	}

	public void logError(Throwable t, String detail) {
		// Wrapped as an IDEError whose message is the detail, a colon and the throwable, before
		// logging.
		logError(new IDEError(detail + ": " + t));
	}

	/** Shows components in an OK/Cancel dialog titled title; true when OK is chosen. */
	boolean showDialog(String helpId, Object[] components, String title) {
		// Uses a standard confirm dialog with the components as its message.
		return JOptionPane.showConfirmDialog(getMainFrame(), components, title, JOptionPane.OK_CANCEL_OPTION,
			JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION;
	}

	/** Whether the Process Stats window updates while the program runs (setting ProcessStatsLiveUpdate). */
	boolean getLiveProcessStatsUpdate() {
		return getSettings().getBoolean("ProcessStatsLiveUpdate");
	}

	boolean wantLiveProcessStatsUpdate() {
		return getLiveProcessStatsUpdate();
	}

	void setLiveProcessStatsUpdate(boolean on) {
		getSettings().setBoolean("ProcessStatsLiveUpdate", on);
	}

	// Key map editor colours (KeyMapContents): the key code column, and a key the bundle does not use.
	// Read from Settings.rc like the other Color* settings; no Options button sets them.
	Color getColorKeyMapKeyCode() { return settings.getColorOrDefault("ColorKeyMapKeyCode", getBackgroundColor()); }
	/**
	 * The key-map colours default to the current background and error colours.
	 */
	Color getColorKeyMapUnused() { return settings.getColorOrDefault("ColorKeyMapUnused", getErrorColor()); }
}
