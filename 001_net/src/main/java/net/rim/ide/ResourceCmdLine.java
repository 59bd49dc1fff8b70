/*
 * Runs resource-bundle checks and maintenance from command-line arguments instead of through the
 * editor window. The constructor stores the IDE, turns the arguments into flags and locale filters
 * with parseArgs, then calls processWorkspace. processWorkspace loads the workspace contents,
 * optionally prints the project names, and passes control to examineProjects. examineProjects
 * builds a ResourceExaminer for each matching bundle of the first project and applies the
 * requested operations in a fixed order. The static verbosity is shared by all logging, and fail,
 * -pl, -vk and -h all route to pause, which calls Util.exitNormally.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;

/**
* Processes -r .... command line for resource verificaion.
* <p>
* We doall our operations from here, rather than the ResourceEditor gui.
*/
class ResourceCmdLine {
    /**
     * Levels are ordered: logAtLevel prints a message only when its level is at most the current
     * verbosity, so DEBUG output needs -vvv.
     */
    static final int LEVEL_NONE = 0;
    static final int LEVEL_INFO = 1;
    static final int LEVEL_DEBUG = 2;

    /**
     * Static, so it is shared by all instances; only -vv or -vvv change it, and because options
     * are handled left to right, the last one given wins.
     */
    private static int verbosity = LEVEL_NONE;

    // private variables begin

    /**
     * process entire workspace?
     */
    private boolean allResources;
    /**
     * translate
     */
    private boolean translate;
    /**
     * hotkeys
     */
    private boolean hotkeys;
    /**
     * getKeyList
     */
    private boolean keyList;
    /**
     * print all hotkeys
     */
    private boolean printAllKeys;
    /**
     * list
     */
    private boolean list;
    /**
     * friendly
     */
    private boolean friendly;
    /**
     * validate
     */
    private boolean validate;
    /**
     * format
     */
    private boolean format;
    /**
     * process and list all projects!
     */
    private boolean processWorkspaceFlag;
    /**
     * length
     */
    private boolean length;
    /**
     * mark the string as translated in the rrc or rrh file
     */
    private boolean markTranslated;

    /**
     * mark the strings not translated in the rrc or rrh file
     */
    private boolean markUntranslated;

    /**
     * Set by -vk, which takes a value and triggers the key-usage search across every project.
     */
    private boolean validateKeys;

    /**
     * True only when the word after -vk equals "true" ignoring case; any other value leaves it
     * false.
     */
    private boolean strictChecking;

    /**
     * Passed to checkAllFiles as the pair (!fix, fix), so the translation check runs in exactly
     * one of its two modes.
     */
    private boolean fix;

    /**
     * name of the workspace
     */
    private String workspaceName = null;

    /**
     * individual resource name
     */
    private String resourceName = null;
    /**
     * Locale codes gathered from every -l option; repeated -l options add to the same list.
     */
    private Vector localeFilters = new Vector();

    /**
     * List of locales that are asserted to exist
     */
    private Vector existLocales = new Vector();
    /**
     * Create the asserted locales if they are missing
     */
    private boolean existCreate;

    /**
     * Supplies localized strings, preferences, resource-database access and windows for every
     * step.
     */
    private IDE ide;

    /**
     * the resource database
     */
    private File resourceDbFile;
    /**
     * The -update, -generate and -createdb flags each need -resourcedb to have set resourceDbFile.
     */
    private boolean update;
    private boolean generate;
    private boolean createDb;
    // private variables end

    ResourceCmdLine(IDE ide, String[] args) {
        // The whole command runs inside the constructor, so creating an instance performs the
        // work.
        this.ide = ide;
  
        // These DEBUG lines print only if the static verbosity was already raised, because
        // parseArgs has not run yet.
        logAtLevel("ResourceCmdLine started", LEVEL_DEBUG);
        logAtLevel(" ---- ", LEVEL_DEBUG);

        // Parsing must come first, because processWorkspace and examineProjects read every flag
        // that it sets.
        parseArgs(args);

        processWorkspace();
    }
    
    void showUsage() {
    	printLine(ide.getString("ResourceCmdLineUsage"));
    }
    
    void processWorkspace() {
        WorkspaceFilesContents wfc = null;
        WorkspaceProjectNode pn = null;

        // Any error while loading the workspace contents, including unchecked ones, is reported
        // through fail.
        try {
            wfc = WorkspaceContents.getFilesContents();
        } catch (Throwable t) {
		    fail(ide.getString("ResourceCmdLineNoWorkspace"));
        }

        Vector projectList = wfc.getProjects();

        // -pl prints the display name of each project and then goes to pause before any bundle is
        // examined.
        if (processWorkspaceFlag) {
			logAtLevel("Listing projects...", LEVEL_DEBUG);
            // list all projects in the workspace
            for (int i = 0; i < projectList.size(); i++) {
                pn = (WorkspaceProjectNode) projectList.elementAt(i);
				printLine(pn.getDisplayName());
            }

            pause();
        }

        examineProjects(projectList, wfc);
    }

    /**
     * args[0] is not read; args[1] is the workspace name and options start at index 2. Fewer than
     * two arguments goes to fail.
     */
    void parseArgs(String args[]) {
        if (args.length < 2) {
		    fail(ide.getString("ResourceCmdLineArgsTooShort"));
            return;
        }

        try {
            workspaceName = args[1];

            // The workspace name is stored in preferences before any option is handled.
            ide.getPreferences().setString("WorkspaceName", workspaceName);

            logAtLevel("workspace is: " + workspaceName, LEVEL_DEBUG);

            // Options that take a value consume it with ++i so it is not read again as an option.
            // A missing value, for example "-r" as the last argument, throws
            // ArrayIndexOutOfBoundsException, which is caught below and passed to fail.
            for (int i = 2; i < args.length; i++) {
                // Short forms are compared with equals and are case-sensitive, while long forms
                // ignore case.
                if (args[i].equals("-a") || args[i].equalsIgnoreCase("-all")) {
                    allResources = true;
                } else if (args[i].equals("-r") || args[i].equalsIgnoreCase("-resource")) {
                    // -r clears allResources, but a later -a sets it again and leaves resourceName
                    // in place.
                    allResources = false;
                    resourceName = args[++i];
                } else if (args[i].equals("-l") || args[i].equalsIgnoreCase("-locale")) {
                    String countryCodes = args[++i];
                    // For example, "en,fr" adds "en" and "fr". StringTokenizer skips empty tokens,
                    // so "en,,fr" gives the same two entries.
                    StringTokenizer st = new StringTokenizer(countryCodes, ",");

                    while (st.hasMoreTokens()) {
                        String cc = st.nextToken();
                        logAtLevel("examine cc-> " + cc, LEVEL_INFO);

                        localeFilters.add(cc);
                    }
                } else if (args[i].equals("-e") || args[i].equalsIgnoreCase("-exist") ||
                           args[i].equals("-ec") || args[i].equalsIgnoreCase("-existCreate")) {

                    // -ec reads a locale list exactly like -e and also asks for missing locales to
                    // be created.
                    if (args[i].equals("-ec") || args[i].equalsIgnoreCase("-existCreate")) {
                        existCreate = true;
                    }

                    String countryCodes = args[++i];
                    StringTokenizer st = new StringTokenizer(countryCodes, ",");

                    while (st.hasMoreTokens()) {
                        String cc = st.nextToken();
                        logAtLevel("exist cc-> " + cc, LEVEL_INFO);
						// The localized label for the root locale is stored as the empty string,
						// the form kept in existLocales for the root.
						if ( cc.equalsIgnoreCase(ide.getString("ResourceEditorContentsTabRoot")) ) {
							cc = "";
						}
                        existLocales.add(cc);
                    }
                } else if (args[i].equalsIgnoreCase("-fix")) {
                    fix = true;
                } else if (args[i].equalsIgnoreCase("-hotkeys")) {
                    hotkeys = true;
                } else if (args[i].equalsIgnoreCase("-resourcedb")) {
                    String rdbFile = args[++i];
                    resourceDbFile = new File(rdbFile);
                } else if (args[i].equalsIgnoreCase("-createdb")) {
                    createDb = true;
                } else if (args[i].equalsIgnoreCase("-debug")) {
                    // The value after -debug is handed, together with the install directory, to
                    // DebugLog.configure.
                    String s = ide.getInstallDir();

                    String propVal = args[++i];
                    DebugLog.configure(s, propVal);
                } else if (args[i].equalsIgnoreCase("-update") ) {
                    update = true;
                } else if (args[i].equalsIgnoreCase("-generate") ) {
                    generate = true;
                } else if (args[i].equalsIgnoreCase("-keylist")) {
                    keyList = true;
                } else if (args[i].equalsIgnoreCase("-printAllKeys")) {
                    // -printAllKeys also turns on the hotkey report, so it works without -hotkeys.
                    hotkeys = true;
                    printAllKeys = true;
                } else if (args[i].equals("-t") || args[i].equalsIgnoreCase("-translate")) {
                    translate = true;
                } else if (args[i].equals("-v") || args[i].equalsIgnoreCase("-validate")) {
                    validate = true;
                } else if (args[i].equalsIgnoreCase("-format")) {
                    format = true;
                } else if (args[i].equalsIgnoreCase("-markTranslated")) {
                    markTranslated = true;
                } else if (args[i].equalsIgnoreCase("-markUntranslated")) {
                    // updateVersions runs only under markTranslated, so -markUntranslated sets
                    // both flags, and the second flag selects the untranslated mode.
                    markTranslated = true;
					markUntranslated = true;
                } else if (args[i].equals("-list")) {
                    list = true;
                } else if (args[i].equals("-f") || args[i].equalsIgnoreCase("-friendly")) {
                    friendly = true;
                } else if (args[i].equalsIgnoreCase("-length")) {
                    length = true;
                } else if (args[i].equals("-pl") || args[i].equalsIgnoreCase("-projectList")) {
			        processWorkspaceFlag = true;
                } else if (args[i].equals("-vk") || args[i].equalsIgnoreCase("-validatekeys")) {
                    validateKeys = true;
                    // This local shadows the field, which is why the assignment below uses this.
                    String strictChecking = args[++i];

                    if (strictChecking.equalsIgnoreCase("true")) {
                        this.strictChecking = true;
                    }
                } else if (args[i].equals("-vv")) {
                    verbosity = LEVEL_INFO;
                    // The message prints because verbosity was raised on the line above.
                    logAtLevel("Setting verbose INFO", LEVEL_INFO);
                } else if (args[i].equals("-vvv")) {
                    verbosity = LEVEL_DEBUG;
                    logAtLevel("Setting verbose DEBUG", LEVEL_DEBUG);
                } else if (args[i].equals("-h") || args[i].equalsIgnoreCase("-help")) {
  			        // Help prints the usage text and then goes to pause.
  			        showUsage();
                    pause();
                } else {    // ERROR
					// An unknown option is reported, but parsing continues with the next argument.
					printLine(Util.format1(ide.getString("ResourceCmdLineUnknownCmd"), 
								 args[i]));
                }
            }
        } catch (ArrayIndexOutOfBoundsException ex) {
		    fail(ex.toString());
        }
    }

    /**
     * A null message skips printing, but pause is still reached.
     */
    void fail(String msg) {
        if (msg != null) {
            System.err.println(msg);
        }

        pause();
    }

    /**
     * For example, with verbosity INFO (1), INFO messages (1) print and DEBUG messages (2) do not.
     */
    static void logAtLevel(String msg, int level) {
        if (level <= verbosity) {
  			printLine(msg);
        }
    }

	static void logInfo(String msg) {
		logAtLevel(msg, LEVEL_INFO);
	}

    static void printLine(String msg) {
		Util.printlnObject(msg);
    }

    /**
     * Delegates to Util.exitNormally; fail, -pl, -vk and -h all end up here.
     */
    static void pause() {
        Util.exitNormally();
    }

    /**
     * An empty or null project list is reported through fail.
     */
    void examineProjects(Vector projectList, WorkspaceFilesContents wfc) {
        if (projectList == null || projectList.size() < 1) {
		    fail(ide.getString("ResourceCmdLineNoProjects"));
        }

        WorkspaceProjectNode pn = null;
		ResourceSet rs = null;

		// Validate Keys
		if (validateKeys) {
			logInfo(
				"Examining resource bundle:" + resourceName);

            ResourceExaminer ex = new ResourceExaminer(ide);
			int size = projectList.size();
			for (int i = 0; i < size; i++) {
				pn = (WorkspaceProjectNode) projectList.elementAt(i);
				logInfo("launching validateResourceKeysInProject:" +
					pn.getDisplayName());
				ex.searchBundleKeys(wfc, pn, resourceName,
					strictChecking);
			}
			ex.reportUnusedKeys();
			pause();
		}


        // Creating rdb is done first if asked
        if( createDb ) {
			if (resourceDbFile == null) {
				ide.error(
					"ErrorFileNotFound",
					resourceDbFile == null ? "" : resourceDbFile.toString()
				);
				return;
			}
            if( !resourceDbFile.exists() ) {
                try {
                    resourceDbFile.createNewFile();
                }
                catch (IOException ioe) {
                    ide.logError( ioe );
                }
            }
            
            ResourceDB rdb = ide.openResourceDB(resourceDbFile);
            RdbContents rc = (RdbContents) ide.getWindowManager().showContents("Rdb");
            
            // wait releases the rc monitor held by this block. The one-second timeout makes
            // isUpdating be checked again even without a notify, and interrupts are ignored.
            // setDirty(false) runs only after the update has finished.
            synchronized(rc) {
            	rc.setResourceDB(rdb);
            	rc.updateDatabase();
            	rc.setShowDialogs(false);
            	// wait on rc's monitor, which is the one held here
            	while(rc.isUpdating()) {
            		try { rc.wait(1000); }
					catch (InterruptedException ie) {}
            	}
            	rc.setDirty(false);
            }
        }
        
		// list basic information of each resource file
        pn = (WorkspaceProjectNode) projectList.elementAt(0);
        rs = pn.getResourceSet();
    
        // Each key maps to a TreeSet of files that together form one bundle.
        Enumeration enu = rs.keys();

        while (enu.hasMoreElements()) {
            String key = (String) enu.nextElement();

            logAtLevel("Inspecting: " + key, LEVEL_DEBUG);

            // if resource name is null, check them all; if it aint null, lets filter by the name
            if (resourceName != null) {
                // This first filter only checks the key's suffix. For example, resourceName "Foo"
                // passes key "MyFoo", but the exact base-name check further down skips the checks
                // for that bundle. Listing, update and generate have already run for it by then.
                if( !key.endsWith(resourceName)) {              
                    continue;
                }
            }

            TreeSet ts = (TreeSet) rs.get(key);
            IDEResourceBundle rb = new IDEResourceBundle(ide, ts);

            // Must run before the examiner is built from the bundle.
            if( generate )
                rb.prepareForGenerate();

            ResourceExaminer ex = new ResourceExaminer(ide, rb);

            // A bundle that fails to compile is reported and skipped; every later step needs the
            // compiled file.
            boolean compiled = ex.compile();
            logInfo("Compiled (" + compiled + ") " + key);
            if( !compiled ) {
                System.out.println("*****" + ide.getString("RCCouldNotCompile") + key);
                continue;
            }
            
            // The base name of the compiled file is used for output and for the exact name match.
            String friendlyName = ex.getBaseName(ex.getCompiledFile());

            // Filter the locales if applicable
            if (localeFilters.size() > 0) {
                logAtLevel("Filter Locale: <" + localeFilters.size() + "><" +
                           localeFilters.elementAt(0) + ">", LEVEL_INFO);
                // Filtering is applied to ex before any operation that follows.
                ex.filterLocales(localeFilters);
            }

            // If we need to assert the existence of locales, do so
            if (existLocales.size() > 0) {
                logInfo("verifying that the given locales exist:" + existLocales.size());
                ex.ensureLocaleFiles(existLocales, existCreate);
            }

            // -list and -friendly each end the work on the current bundle, and -list is checked
            // first.
            if (list) {
                try {
					ex.listPaths(); //print to std out
                } catch (Throwable t) {
				    fail(t.toString());
                }

                continue;
            }

            if (friendly) {
			    printLine(friendlyName);
                continue;
            }
            
            // A missing or absent database file raises an error and returns, which abandons all
            // remaining bundles.
            if( update ) {
                logInfo("Update from ResourceDB");
                
                if (resourceDbFile == null || !resourceDbFile.exists()) {
                    ide.error(
                        "ErrorFileNotFound",
                        resourceDbFile == null ? "" : resourceDbFile.toString()
                    );
                    return;
                }
                
                Vector rFiles = ex.getResourceFiles();
                
                IDEResourceBundle bundle = ex.getBundle();
            	ResourceFile origFile = bundle.getOriginalFile();
                
                ide.openResourceDB(resourceDbFile);
                
                int size = rFiles.size();
                logInfo("Update from ResourceDB:"+size);
                for( int i = 0; i < size; i++ ) {
                	ResourceFile rFile = (ResourceFile)rFiles.elementAt(i);
                	
                	logInfo("Update from ResourceDB fFile:"+rFile);
                    // Each file is compared against the bundle's original file. Only changed files
                    // are made writable, marked changed and saved; an IDEError is shown and the
                    // loop goes on.
                    boolean hasChanged = ide.updateResourceFile( rFile, origFile );
                    if( hasChanged ) {
	                    try {
		                    ResourceEditorContents.ensureWritable(rFile);
		                    rFile.setChanged(true);
		                    rFile.save(true);
	                    } catch (IDEError idee) {
	                        ide.showIdeError (idee);
	                    }
                    }
                }
            }
            // Needs the same database file as update, and it also returns at once if the file is
            // missing.
            if( generate ) {
                logInfo("Generate from resources");

                if (resourceDbFile == null || !resourceDbFile.exists()) {
                    ide.error(
                        "ErrorFileNotFound",
                        resourceDbFile == null ? "" : resourceDbFile.toString()
                    );
                    return;
                }
                
                ResourceFile rrhFile = ex.getCompiledFile();
                
                IDEResourceBundle bundle = ex.getBundle();
            	ResourceFile origFile = bundle.getOriginalFile();
                
                ide.openResourceDB(resourceDbFile);
                
                logInfo(" rrh:"+rrhFile.getFileName());
                
                Vector rFiles = ex.getResourceFiles();
                
                int size = rFiles.size();
                for( int i = 0; i < size; i++ ) {
                	ResourceFile rFile = (ResourceFile)rFiles.elementAt(i);
	                // Only files that report a change are made writable and saved.
	                boolean hasChanged = ide.generateResourceFile( rFile, origFile );
logInfo(" rrc:"+rFile.getFileName()+":"+hasChanged);
                    if( hasChanged ) {
                         try {
	                         ResourceEditorContents.ensureWritable(rFile);
	                         rFile.save(true);
                         } catch (IDEError idee) {
                             ide.showIdeError (idee);
                         }
                    }
                }
            }

            if (resourceName != null) {
                logAtLevel("Filter Resource <" + resourceName + ">, current name is <" +
                           friendlyName + ">", LEVEL_DEBUG);
                if (!friendlyName.equals(resourceName)) {
                    continue;
                }
            }

            if (translate) {
                logAtLevel("Determine Lines Needing Translation <" + friendlyName + ">",
                           LEVEL_INFO);
                // Without -fix this calls checkAllFiles(true, false); with -fix it calls
                // checkAllFiles(false, true).
                ex.checkAllFiles(!fix, fix);
            }

            if (validate) {
                logAtLevel("Validating Resources <" + friendlyName + ">", LEVEL_INFO);
                ex.checkRootKeys();
            }

            if (length) {
                logAtLevel("Comparing string lengths <" + friendlyName + ">", LEVEL_INFO);
                ex.checkStringLengths();
            }

            if (format) {
                logAtLevel("Validating formats <" + friendlyName + ">", LEVEL_INFO);
                ex.checkFormatting();
            }

            // InfoInDialog is forced to true while updateVersions runs. It is reset afterwards
            // only if it was false, since a true value is already what it was before.
            if (markTranslated) {
                logAtLevel("Marking translated <" + friendlyName + ">", LEVEL_INFO);
                // set this flag to show dialog boxes on errors
                boolean val = ide.getPreferences().getBoolean("InfoInDialog");
                ide.getPreferences().setBoolean("InfoInDialog", true);
				ex.updateVersions(markUntranslated);
                if (!val) {
                    ide.getPreferences().setBoolean("InfoInDialog", val);
                }
            }

            // keyList and printAllKeys choose the extra sections of the hotkey report.
            if (hotkeys) {
                logAtLevel("Validating HotKeys in Resource <" + friendlyName + ">",
                           LEVEL_INFO);
                logAtLevel("Printing key list <" + keyList + ">", LEVEL_INFO);
                logAtLevel("Printing all keys <" + printAllKeys + ">", LEVEL_INFO);
                ex.printHotkeyReport(keyList, printAllKeys);
            }
        }
    }
}
