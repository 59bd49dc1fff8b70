package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.TreeSet;
import java.util.Vector;

import net.rim.sdk.alxbuilder.AlxBuilder;

/**
 *  This class represents a project in an open workspace
 **/
class WorkspaceProjectNode extends WorkspaceTreeNode
{
    /**
     * This is the largest combined count of source files and package-protection options that is
     * still passed on the compiler command line. Larger counts go through a response file.
     */
    final static int MAX_INDIRECT_FILES = 50;
    final static int NO_OVERRIDE = -1;

    // Project types
    static final int TYPE_PLAIN             = 0;
    static final int TYPE_MIDLET            = 1;
    static final int TYPE_LIBRARY           = 2;
    static final int TYPE_SERVICE           = 3;
    static final int TYPE_MIDLET_GRAPHICAL  = 4;
    static final int TYPE_OTHER             = 5;

    // all the information obtained from the file
    private int projectType;

    // Project properties loaded from the project file.
    private IDEProperties properties;

    private Vector files = new Vector(); //leaf files.

    //Derived paths of project and output files.
    private File codFile;
    private String outputBase;
    private File exportFile;

    //Derived internal state
    private boolean buildPending;
    private Vector dependencies = new Vector();
    private Hashtable dependsCache = new Hashtable();
    private Hashtable notDependsCache = new Hashtable();
    /**
     * When non-null, this project is an indirect entry built as part of that project. It is then
     * never built or cleaned itself.
     */
    private WorkspaceProjectNode entryFor; // Pointer to active entry if not null, this is an indirect entry
    private long lastModified;

    //Directory nodes of this project, keyed by directory file.
    private Hashtable directoryNodes = new Hashtable();
    private boolean listing;

    //Flags to control build and export behaviour.
    private boolean alwaysBuild;
    private boolean excludeFromBuildAll;
    private boolean runOnStartup;
    private boolean autoRestart;
    private boolean systemModule;
    private boolean noImport;
    private int ribbonPosition;
    private String nativeDefines;
    private String nativeJavaDefines;
    private String nativeJavaPackage;
    private String midletClass;
    private String preBuild;
    private String postBuild;
    private String cleanBuild;
    private String title;
    private String titleResourceBundle;
    private String titleResourceBundlePath;
    private String titleResourceBundleKey;
    private String titleResourceBundleDescription;
    private String titleResourceBundleName;
    private String outputFileName;
    private String version;
    private String vendor;
    private String description;
    private String onLoadOption;
    private Vector appIcons = new Vector();   // strings

    /**
     * This is replaced only when the project file stores non-empty Options.
     */
    private String options = "-quiet";

    //Build-time list of files to autodepend upon.
    private Vector defFiles = new Vector();
    private Vector imports = new Vector();
    private Vector alxImports = new Vector();

    /**
     * These are the indirect entries whose entryFor is this project. They are checked for
     * staleness and written as extra MIDlet entries in the jad.
     */
    private Vector dependents = new Vector();  // indirect entries that belong to this project

    //State flags and cached results.
    private boolean haveDefs;
    private boolean haveImports;
    private boolean haveAlxImports;
    private boolean fileExists;
    private boolean dirty;
    private boolean needsBuild;
    private boolean ideNotified, loading, resourcesGenerated, jarStale;
    private boolean upToDateChecked, upToDateResult;

    // The order this project will be loaded at startup
    private int startupTier;

    private IDE ide;
    private JavaBrowser javaBrowser;
    private File workspaceFile;
    private WorkspaceFilesContents filesContents;
    private IDEProperties workspaceProperties;
    private WorkspacePackageProtector packageProtector;

    /**
     *  Create and load a project
     **/
    WorkspaceProjectNode(File file, WorkspaceFilesContents filesContents, IDE ide)
    {
        super(file, Util.relativePath(file, filesContents.getWorkspaceFile()));

        workspaceFile = filesContents.getWorkspaceFile();
        this.ide = ide;
        packageProtector = new WorkspacePackageProtector(this, this.ide);
        this.filesContents = filesContents;
        javaBrowser = filesContents.getBrowser();
        workspaceProperties = filesContents.getProperties();
        stripJdpExtension();

        // projectType already starts at 0, which is TYPE_PLAIN, so this call returns at once.
        // updateOutputPaths and invalidate are not run, and codFile, outputBase and the string
        // fields stay null until loadFromFile runs. The setters that call equals on those strings
        // therefore assume a load has happened.
        setType(TYPE_PLAIN);
        lastModified = file.lastModified();
    }

    File getWorkspaceFile()
    {
        return workspaceFile;
    }

    String relativePathOf(File file)
    {
        return Util.relativePath(file, getFile());
    }

    boolean hasFileOnDisk()
    {
        return fileExists;
    }

    long getLastModified()
    {
        return lastModified;
    }

    void setLastModified(long when)
    {
        lastModified = when;
    }

    public WorkspaceProjectNode getEntryFor()
    {
        return entryFor;
    }

    WorkspaceProjectNode getDependency(int index)
    {
        return (WorkspaceProjectNode)dependencies.elementAt(index);
    }

    private void stripJdpExtension()
    {
        if (displayName.endsWith(".jdp"))
        {
            // Example: "Foo.jdp" is shown as "Foo". Names without that suffix are left as they
            // are.
            displayName = displayName.substring(0, displayName.length() - 4);
        }
    }

    /**
     *  Override to strip extensions
     **/
    void setDisplayName(String whatever)
    {
        super.setDisplayName(whatever);
        stripJdpExtension();
    }

    /**
     *  Return the path of the project COD file. The file need not
     *  exist.
     **/
    File getCodFile()
    {
        return codFile;
    }

    /**
     *  This method must be called whenever the dependency graph anywhere
     *  in the workspace changes. It simply clears any information in the
     *  internal dependency cache for each project.
     **/
    void resetCaches()
    {
        // Clearing is skipped while the project file is being loaded.
        if (loading)
            return;

        dependsCache = new Hashtable();
        notDependsCache = new Hashtable();
    }

    /**
     *  Return true if this project depends directly upon another
     **/
    boolean dependsDirectly(WorkspaceProjectNode project)
    {
        return dependencies.contains(project);
    }

    /**
     *  Return true if this project depends upon (directly or indirectly)
     *  the specified project.
     **/
    boolean dependsOn(WorkspaceProjectNode project)
    {
        // Results are cached in both directions per target project. resetCaches must clear these
        // caches whenever any dependency edge in the workspace changes, or stale answers are
        // returned.
        if (dependsCache.get(project) != null)
            return true;   // known, return true
        if (notDependsCache.get(project) != null)
            return false;   // known not, return false

        boolean rc = false;   // assume the worse
        if (dependsDirectly(project))
        {
            rc = true;
        }
        else
        {
            // Any project reachable through a dependency counts. The cache of each dependency is
            // reused through its own dependsOn call.
            for (int i = 0; i < dependencies.size(); ++i)
            {
                if (getDependency(i).dependsOn(project))
                {
                    rc = true;
                    break;
                }
            }
        }
        if (rc)
            // cache a positive result
            dependsCache.put(project, project);
        else
            // cache a negative result
            notDependsCache.put(project, project);
        return rc;
    }

    /**
     * get the dependencies of this project from the workspace if stored there, otherwise from the project
     */
    Vector getDependencies()
    {
        // has dependencies in workspace been checked ?
        if(workspaceProperties.getBoolean("DependenciesInWorkspace"))
        {
            // Example: a project shown as "MyApp" keeps its list under the workspace key
            // "MyAppDependsOn". The workspace list is used only when that key exists.
            String propertyname = getDisplayName() + "DependsOn";
            if(workspaceProperties.hasProperty(propertyname))
                return workspaceProperties.getVector(propertyname);
        }
        return properties.getVector("DependsOn");
    }

    /**
     * Generate dependency tree in a right to left dependency graph
     */
    public void generateDependencyTree( HashMap depTree )
    {
        // Each dependency is visited before this project is added, and visited entries are
        // skipped. A project shared by several dependents is therefore entered once.
        for( int i = dependencies.size() - 1; i >= 0 ; --i )
        {
            WorkspaceProjectNode pn = getDependency(i); 

            //Is it already in the tree ?
            if( depTree.containsKey(pn) == false )
            {
                pn.generateDependencyTree(depTree);
            }
        }

        if( ! depTree.containsKey( this )  )
        {
            depTree.put(this, null);
        }
    }

    String getEntryForName()
    {
        return properties.getString("EntryFor");
    }

    boolean isNeedsBuild()
    {
        return needsBuild;
    }

    void setNeedOfBuild(boolean needed)
    {
        needsBuild = needed;
    }

    void markBuildPending()
    {
        buildPending = true;
    }

    void clearBuildPending()
    {
        buildPending = false;
    }

    boolean isBuildPending()
    {
        return buildPending;
    }

    boolean checkFileExists()
    {
        return Util.hasBackup(file);
    }

    boolean getDirty()
    {
        return dirty;
    }

    /**
     *  Put back the project file saved by the first change, as it was when loaded.
     **/
    void restoreFromBackup()
    {
        Util.restore(file);
        lastModified = file.lastModified();
    }

    /**
     *  Drop the custom build of a file of this project; set one, with its output resolved
     *  against the project file. Either marks the project dirty when something changes.
     **/
    void clearCustomBuild(WorkspaceFileNode node)
    {
        if (node.getCustomBuildFile() == null && node.getCustomBuildCommand() == null)
            return;
        node.setCustomBuild(null, null);
        invalidate();
    }

    void setCustomBuild(WorkspaceFileNode node, String target, String command)
    {
        File newFile = new File(Util.absolutePath(target, file));
        if (newFile.equals(node.getCustomBuildFile()) && command.equals(node.getCustomBuildCommand()))
            return;
        node.setCustomBuild(newFile, command);
        invalidate();
    }

    /**
     *  Mark this project as 'dirty' and needs build. This method must be
     *  called whenever one of the setXxx methods is called which actually
     *  changes something - they will ensure that the project will be saved
     *  and built (if needed) next time a save or build operation occurs.
     **/
    void invalidate()
    {
        // While loading, no backup is created and the IDE is not asked to check the file out. The
        // flags below are still set, and loadFromFile clears dirty and needsBuild at its end.
        if (!loading)
        {
            if (!fileExists)
            {
                Util.backup(file);
            }

            // Tell the IDE once that this project file is being changed
            if (!ideNotified)
            {
                ide.checkoutFile(file);
                ideNotified = true;
            }
        }
        fileExists = true;
        dirty = true;
        needsBuild = true;

        // Mark owning project if this is indirect entry
        if (entryFor != null)
            entryFor.invalidate();
    }

    /**
     *  Request/break dependency of one project upon another.
     *  @param  other   the project that should (or should no longer) be a dependant.
     *  @param  grant   if true, nominate this project as a dependant of the specified
     *          other project. If false, no longer identify this other project
     *          as a dependant.
     *  @param  saveDependencies   true if this operation should be tracked and a file save
     *             be required
     **/
    void setDependency(WorkspaceProjectNode other, boolean grant, boolean saveDependencies)
    {
        if (grant)
        {
            // Granting is refused when the other project is already reachable, even indirectly, so
            // no edge is added that is implied by another. The dependency caches are not cleared
            // here.
            if (dependsOn(other))
                return;
            filesContents.clearDependsOnCaches();
            dependencies.addElement(other);
        }
        else
        {
            // Breaking is refused when the other project is not reachable at all. When it is
            // reachable only indirectly, remove finds no direct element.
            if (!dependsOn(other))
                return;
            filesContents.clearDependsOnCaches();
            dependencies.remove(other);
        }
        if(saveDependencies)
        {
            // Store project dependencies in workspace file ?
            if(workspaceProperties.getBoolean("DependenciesInWorkspace") )
            {
                filesContents.setDirty();
                storeDependencyList(workspaceProperties, getDisplayName() + "DependsOn", dependencies);
                // Mark this jdp as requiring a build
                setNeedOfBuild( true );
            } 
            else
                invalidate(); // save in jdp
        }

    }

    /**
     *  Set or clear the indirect entryfor record for this project. Return true if
     *  the value actually changed.
     **/
    boolean setEntryFor(WorkspaceProjectNode entry)
    {
        if (entryFor == entry)
            return false;

        entryFor = entry;

        // Clearing does not know the previous owner, so this project is removed from the
        // dependents list of every project.
        if (entry == null)
        {
            // Remove this file from all other project's dependent list
            for (int i = 0; i < filesContents.getProjectCount(); i++)
            {
                WorkspaceProjectNode project = filesContents.getProject(i);
                project.dependents.removeElement(this);
            }

            return true;
        }

        // Add file to specified project's dependent list
        if (!entry.dependents.contains(this))
            entry.dependents.addElement(this);

        return true;
    }

    /**
     *  Assign/clear the indirect entry for record of this project. If the value is actually
     *  changing and an entry is assigned, this project is deactivated.
     **/
    void assignEntryFor(WorkspaceProjectNode entry)
    {
        if (setEntryFor(entry))
        {
            invalidate();
            // An entry that becomes indirect is deactivated, because only its owner is built.
            if (entry != null)
                filesContents.removeActiveProject(this);
        }
    }

    /**
     *  Record the path of COD file and rebuild list of other paths when
     *  the project type or identifier changes.
     **/
    void updateOutputPaths()
    {
        // Example: a project file dir/proj.jdp with OutDir "out" and output name "App" gives base
        // dir/out/App, cod file dir/out/App.cod and export file dir/out/App.export.
        StringBuffer sb = new StringBuffer(file.getParent());
        sb.append(File.separator);
        String outDir = workspaceProperties.getString("OutDir");
        if (outDir.length() > 0)
        {
            sb.append(outDir);
            sb.append(File.separator);
        }
        sb.append(outputFileName);
        outputBase = sb.toString();
        codFile = new File(outputBase + ".cod");
        exportFile = new File(outputBase + ".export");
    }

    /**
     *  Change the project type for this project.
     **/
    void setType(int type)
    {
        if (projectType == type)
            return;
        projectType = type;
        updateOutputPaths();
        invalidate();
    }

    int getType()
    {
        return projectType;
    }

    /**
     * set the startup order of this module
     */
    void setStartupTier(int startupTier)
    {
        if (this.startupTier == startupTier)
            return;
        this.startupTier = startupTier;
        updateOutputPaths();
        invalidate();
    }

    /**
     * return the startup order of this module
     */
    int getStartupTier()
    {
        return startupTier;
    }

    /**
     *  Change listing flag
     **/
    void setListing(boolean flag)
    {
        if (listing == flag)
            return;
        listing = flag;
        invalidate();
    }

    boolean isListing()
    {
        return listing;
    }

    /**
     *  Change always rebuild flag
     **/
    void setAlwaysBuild(boolean flag)
    {
        if (alwaysBuild == flag)
            return;
        alwaysBuild = flag;
        invalidate();
    }

    boolean isAlwaysBuild()
    {
        return alwaysBuild;
    }

    /**
     *  Change "Exclude From 'Build All' " flag
     **/
    void setExcludeFromBuildAll(boolean flag)
    {
        if (excludeFromBuildAll == flag)
            return;
        excludeFromBuildAll = flag;
        invalidate();
    }

    boolean isExcludeFromBuildAll()
    {
        return excludeFromBuildAll;
    }

    /**
     *  Change running on startup attribute. This flag indicates
     *  that the project should be automatically launched.
     **/
    void setRunOnStartup(boolean flag)
    {
        if (runOnStartup == flag)
            return;
        runOnStartup = flag;
        invalidate();
    }

    boolean isRunOnStartup()
    {
        return runOnStartup;
    }

    void setAutoRestart(boolean flag)
    {
        if (autoRestart == flag)
            return;
        autoRestart = flag;
        invalidate();
    }

    boolean isAutoRestart()
    {
        return autoRestart;
    }

    void setRibbonPosition(int value)
    {
        // Only the low 8 bits are kept, so 256 becomes 0, 511 becomes 255 and -1 becomes 255. The
        // change check compares the masked value, so passing 256 while 0 is stored changes nothing
        // and does not invalidate the project.
        value &= 0xff;
        if (ribbonPosition == value)
            return;
        ribbonPosition = value;
        invalidate();
    }

    int getRibbonPosition()
    {
        return ribbonPosition;
    }

    /**
     *  Change system module flag
     **/
    void setSystemModule(boolean flag)
    {
        if (systemModule == flag)
            return;
        systemModule = flag;
        invalidate();
    }

    boolean isSystemModule()
    {
        return systemModule;
    }

    /* Change NoImport flag
     **/
    void setNoImport(boolean flag)
    {
        if (noImport == flag)
            return;
        noImport = flag;
        invalidate();
    }

    boolean isNoImport()
    {
        return noImport;
    }

    void setNativeDefines(String defs)
    {
        if (nativeDefines.equals(defs))
            return;
        nativeDefines = defs;
        invalidate();
    }

    String getNativeDefines()
    {
        return nativeDefines;
    }

    void setMidletClass(String value)
    {
        if (midletClass.equals(value))
            return;
        midletClass = value;
        invalidate();
    }

    String getMidletClass()
    {
        return midletClass;
    }

    void setPostBuild(String command)
    {
        if (postBuild.equals(command))
            return;
        postBuild = command;
        invalidate();
    }

    String getPostBuild()
    {
        return postBuild;
    }

    void setCleanBuild(String command)
    {
        if (cleanBuild.equals(command))
            return;
        cleanBuild = command;
        invalidate();
    }

    String getCleanBuild()
    {
        return cleanBuild;
    }

    void setPreBuild(String command)
    {
        if (preBuild.equals(command))
            return;
        preBuild = command;
        invalidate();
    }

    String getPreBuild()
    {
        return preBuild;
    }

    void setTitle(String value)
    {
        if (title.equals(value))
            return;
        title = value;
        invalidate();
    }

    String getTitle()
    {
        return title;
    }

    /**
     * specify a resourcebundle that is to be used for the Title as stored in the jar manifest for this app
     * @param resbundle name of bundle
     */
    void setTitleResourceBundle(String resbundle)
    {
        if (titleResourceBundle.equals(resbundle))
            return;
        titleResourceBundle = resbundle;
        invalidate();
    }

    /**
     * get the value of resourcebundle that is to be used for the title
     * @return the resourcebundle name for the title
     */
    String getTitleResourceBundle()
    {
        return titleResourceBundle;
    }

    /**
     * determine whether the project has a valid title resource bundle
     * that can be applied
     * @return true if there is a valid title resource bundle
     */
    boolean hasTitleResourceBundle()
    {
        return titleResourceBundle.length() > 0;
    }

    void setTitleResourceBundlePath(String path)
    {
        if (titleResourceBundlePath.equals(path))
            return;
        titleResourceBundlePath = path;
        invalidate();
    }

    /**
     * determine whether the project has a valid resource key
     * and the path to the resource bundle
     */
    boolean hasTitleResources()
    {
        return ((titleResourceBundlePath != null) &&
                (titleResourceBundlePath.length() > 0) &&
                (titleResourceBundleKey != null) &&
                (titleResourceBundleKey.length() > 0));
    }

    /**
     * get the relative path to the rrh file to be used for this app's title
     */
    private String getTitleResourceBundlePath()
    {
        return titleResourceBundlePath;
    }

    /**
     * figure out the absolute path from the workspace or project
     * path so that it can be opened.
     * prefer the project, then the workspace
     * return null if the file's path can't be resolved
     */
    String resolveTitleBundlePath()
    {
        // The path is first resolved against the project file and then against the workspace file.
        // null means neither location holds an existing file.
        String path = getTitleResourceBundlePath();
        if (path == null || path.length() == 0)
            return null;
        String relativePath = Util.resolvePath(path, getFile());
        String absPath = resolveExistingFile(relativePath);
        if (absPath == null)
        {
            // use the workspace
            relativePath = Util.resolvePath(path, filesContents.getWorkspaceFile());
            absPath = resolveExistingFile(relativePath);
            return absPath;
        }
        else
        {
            return absPath;
        }
    }

    private String resolveExistingFile(String path)
    {
        File f = Util.canonicalFile(new File(path));
        if (f.exists())
        {
            return f.getAbsolutePath();
        }
        else
        {
            return null;
        }
    }

    /**
     * get the resourcebundle name to be used for the title
     */
    String getTitleResourceBundleName()
    {
        return titleResourceBundleName;
    }

    void setTitleResourceBundleName(String path)
    {
        if (titleResourceBundleName.equals(path))
            return;
        titleResourceBundleName = path;
        invalidate();
    }

    /**
     * get the entry in the rrh file to be used
     * for the title
     */
    String getTitleResourceBundleKey()
    {
        return titleResourceBundleKey;
    }

    void setTitleResourceBundleKey(String key)
    {
        if (titleResourceBundleKey.equals(key))
            return;
        titleResourceBundleKey = key;
        invalidate();
    }

    /**
     * set the entry in the rrh file to be used for the Description
     */
    void setTitleResourceBundleDescription(String key)
    {
        if (titleResourceBundleDescription.equals(key))
            return;
        titleResourceBundleDescription = key;
        invalidate();
    }

    String getTitleResourceBundleDescription()
    {
        return titleResourceBundleDescription;
    }

    /**
     * get the id of the title key in the title resource header
     * @return the resource id, or 0 if it cannot be determined
     */
    int getNameResourceId() throws IDEError
    {
        // make sure that this app has title res info
        if( hasTitleResources() == false )
        {
            return 0;
        }
        String key = getTitleResourceBundleKey();
        String rrhPath = resolveTitleBundlePath();
        //  grab the hashtable of declarations from the rrh file
        Hashtable headerKey2Id = IDEResourceCompiler.readHeaderMapForProject(ide, this, rrhPath, getTitleResourceBundleName());
        if (headerKey2Id == null)
        {
            return 0;
        }
        Integer resourceId = (Integer) headerKey2Id.get(key);
        if (resourceId == null)
        {
            return 0;
        }
        return resourceId.intValue();
    }

    void setOutputFileName(String value)
    {
        String outDir = workspaceProperties.getString("OutDir");
        // With OutDir set, the paths are always recomputed and the project invalidated, even when
        // the name is unchanged.
        if (outputFileName.equals(value) && outDir.length() == 0)
            return;
        outputFileName = value;
        updateOutputPaths();
        invalidate();
    }

    String getOutputFileName()
    {
        return getOutputFileNameOrDefault(false);
    }

    /**
     * return the specified output file name for this project
     * @param useDisplayNameAsDefault if true and no output filename is specified, return the display name
     * @return either the output file name, or the display name
     */
    String getOutputFileNameOrDefault(boolean useDisplayNameAsDefault)
    {
        if(!useDisplayNameAsDefault)
            return outputFileName;
        if(outputFileName == null || outputFileName.length() == 0)
            return getDisplayName();
        else
            return outputFileName;
    }

    /**
     *  Return the full path and base name of the output file(s), without any
     *  extension.
     **/
    String getOutputBase()
    {
        return outputBase;
    }

    /**
     *  Override the default version value
     **/
    void setVersion(String value)
    {
        if (version.equals(value))
            return;
        version = value;
        invalidate();
    }

    String getVersion()
    {
        // A non-empty workspace VersionOverride always wins over the project's own version.
        String value = workspaceProperties.getString("VersionOverride");
        if (value.length() != 0)
               return value;
           return version;
    }

    /**
     *  Override default vendor value
     **/
    void setVendor(String value)
    {
        if (vendor.equals(value))
            return;
        vendor = value;
        invalidate();
    }

    String getVendor()
    {
        // A non-empty workspace VendorOverride always wins over the project's own vendor.
        String value = workspaceProperties.getString("VendorOverride");
        if (value.length() != 0)
            return value;
           return vendor;
    }

    /**
     *  Override default description
     **/
    void setDescription(String value)
    {
        if (description.equals(value))
            return;
        description = value;
        invalidate();
    }

    String getDescription()
    {
        return description;
    }

    /**
     *  Mark the resources of this project as already generated.
     **/
    void setResourcesGenerated()
    {
        resourcesGenerated = true;
    }

    boolean isResourcesGenerated()
    {
        return resourcesGenerated;
    }

    /**
     *  Mark the rapc generated and midlet jar files as stale for this
     *  project and the project it is an entry for.
     **/
    void markJarStale()
    {
        if (loading)
            return;
        jarStale = true;
        if (entryFor != null)
            entryFor.markJarStale();
    }

    /**
     * Connect or disconnect this file from this project
     * @param pathName The full path to the file relative (or absolute) to the project dir
     * @param connect  The ( =true ) new state for this file relevant to this project
     */
    void setAppIcon(String pathName, boolean connect)
    {
        // Adding a path that is already present, or removing one that is absent, changes nothing.
        // Any real change invalidates the project and marks its jar stale.
        if (connect == true)
        {
            if (appIcons.contains(pathName) == true)
            {
                return;
            }

            appIcons.addElement(pathName);
        }
        else
        {
            if (appIcons.contains(pathName) == false)
            {
                return;
            }

            appIcons.remove(pathName);
        }

        invalidate();
        markJarStale();
    }

    /**
     * Determine whether this project is connected to an icon
     * @param pathName The path of the image file
     * @return {@code true} if this project is connected to the icon, otherwise {@code false}.
     */
    boolean hasAppIcon(String pathName)
    {
        return appIcons.contains(pathName);
    }

    /**
     * Return the number of icons associated with the project
     * @return The number of icons
     */
    int getAppIconCount()
    {
        return appIcons.size();
    }

    /**
     * Return the pathname of the specified app icon.
     * @param index The index of the app icon.
     * @return The pathname of the app icon at index
     */
    String getAppIcon(int index)
    {
        try
        {
            // An out-of-range index gives "", so getPrimaryIcon on a project with no icons returns
            // "".
            return (String)appIcons.elementAt(index);
        }
        catch (Throwable th)
        {
            return "";
        }
    }

    /**
     * Return the pathname of the first app icon.  
     * @return The pathname of the first app icon if present, otherwise an empty string.
     */
    String getPrimaryIcon()
    {
        return getAppIcon(0);
    }

    void setOptions(String value)
    {
        if (options.equals(value))
            return;
        options = value;
        invalidate();
    }

    String getOptions()
    {
        return options;
    }

    /**
     *  Return the path where rapc will generate the resource file output
     *  for this project. The name is simply based on the output file name
     *  with an '.rapc' extension.
     **/
    String getRapcOutputPath()
    {
        // Unlike updateOutputPaths, this path ignores OutDir. Example: dir/proj.jdp with output
        // name "App" gives dir/App.rapc.
        StringBuffer sb = new StringBuffer(file.getParent());
        sb.append(File.separator);
        sb.append(outputFileName);
        sb.append(".rapc");
        return sb.toString();
    }

    /**
     * Connect or disconnect this file from this project as a don't-build file
     * @param node The file to be included in the project
     * @param dontBuild  The ( =true ) new state for this file relevant to this project
     */
    void setFileDontBuild(WorkspaceFileNode node, boolean dontBuild)
    {
        if (node.isNoBuild() == dontBuild)
            return;
        node.setNoBuild(dontBuild);
        invalidate();
    }

    /**
     * Connect or disconnect this file from this project as a don't-depend-on file
     * @param node The file to be included in the project
     * @param dontDepend The ( =true ) new state for this file relevant to this project
     */
    void setFileDontDepend(WorkspaceFileNode node, boolean dontDepend)
    {
        if (node.isNoDepend() == dontDepend)
            return;
        node.setNoDepend(dontDepend);
        invalidate();
    }

    /** Set the def files for this project
     **/
    void setDefFiles(Vector value)
    {
        // An unchanged list is ignored. New entries are stored resolved against the project file.
        if (!Util.vectorsDiffer(value, defFiles))
            return;

        defFiles = Util.resolvePaths(value, file);

        haveDefs = true;
        invalidate();
    }

    Vector getDefFiles()
    {
        return defFiles;
    }

    Vector getImports()
    {
        return imports;
    }

    /**
     * set the OTA imports of this project
     * @param newImports the vector of new imports
     */
    void setImports(Vector newImports)
    {
        if (!Util.vectorsDiffer(newImports, imports))
            return;

        imports = Util.resolvePaths(newImports, file);

        haveImports = true;
        invalidate();
    }

    Vector getAlxImports()
    {
        return alxImports;
    }

    /**
     * set the ALX imports of this project
     * @param newImports the vector of new imports
     */
    void setAlxImports(Vector newImports)
    {
        if (!Util.vectorsDiffer(newImports, alxImports))
            return;

        alxImports = Util.resolvePaths(newImports, file);

        haveAlxImports = true;
        invalidate();
    }

    boolean isPlatformWorkspace()
    {
        return workspaceProperties.getBoolean("PlatformWorkspace");
    }

    WorkspaceFileNode getFileNode(int index)
    {
        return (WorkspaceFileNode)files.elementAt(index);
    }

    void load() throws IDEError
    {
        // NO_OVERRIDE keeps the type read from the file.
        loadFromFile(NO_OVERRIDE);
    }

    /**
     *  Load from the associated file, optionally overriding the
     *  type loaded, if specified.
     **/
    void loadFromFile(int typeOverride) throws IDEError
    {
        try
        {
            // loading stays true until the end, so setType, setImports, setAlxImports, setDefFiles
            // and addFile only set flags and do not create backups or request checkouts.
            loading = true;

            properties = new IDEProperties(ide);
            properties.load(file);

            lastModified = file.lastModified();

            // change type to library if Library=true is found ...
            if (properties.getBoolean("Library"))
                setType(TYPE_LIBRARY);
            else
                setType(properties.getInt("Type"));

            //if caller passed an override, update property
            //and type
            if (typeOverride != NO_OVERRIDE)
            {
                properties.setInt("Type", typeOverride);
                setType(typeOverride);
            }

            packageProtector.load(properties);
            listing = properties.getBoolean("Listing");
            alwaysBuild = properties.getBoolean("AlwaysBuild");
            excludeFromBuildAll = properties.getBoolean("ExcludeFromBuildAll");
            runOnStartup = properties.getBoolean("RunOnStartup");
            autoRestart = properties.getBoolean("AutoRestart");
            ribbonPosition = properties.getInt("RibbonPosition");
            systemModule = properties.getBoolean("SystemModule");
            noImport = properties.getBoolean("NoImport");

            nativeDefines = properties.getString("NativeDefines");
            if (nativeDefines.length() != 0)
                nativeDefines = Util.resolvePath(nativeDefines, file);

            nativeJavaDefines = properties.getString("NativeJavaDefines");
            if (nativeJavaDefines.length() != 0)
                nativeJavaDefines = Util.resolvePath(nativeJavaDefines, file);

            nativeJavaPackage = properties.getString("NativeJavaPackage");

            midletClass = properties.getString("MidletClass");
            preBuild = properties.getString("PreBuild");
            postBuild = properties.getString("PostBuild");
            cleanBuild = properties.getString("CleanBuild");
            title = properties.getString("Title");
            titleResourceBundle = properties.getString("TitleResourceBundle");
            titleResourceBundlePath = properties.getString("TitleResourceBundlePath");
            titleResourceBundleName = properties.getString("TitleResourceBundleName");
            titleResourceBundleKey = properties.getString("TitleResourceBundleKey");
            titleResourceBundleDescription = properties.getString("TitleResourceBundleDescription");
            outputFileName = properties.getString("OutputFileName");
            // With no stored name, the display name is used, which already has its ".jdp" removed.
            if (outputFileName.length() == 0)
                outputFileName = displayName;
            version = properties.getString("Version");
            vendor = properties.getString("Vendor");
            description = properties.getString("Description");
            onLoadOption = properties.getString("OnLoadOption");

            //Convert from old to new icon format
            Vector appIcons = properties.getVector("Icons");
            // Icon16 is dropped, and a non-empty Icon28 is merged into Icons unless it is already
            // there. The converted keys sit only in memory and reach the file on the next save
            // that finds the project dirty.
            properties.remove("Icon16"); //Remove legacy icon
            String oldIcon28 = properties.getString("Icon28");
            if (oldIcon28.length() != 0)
            {
                if (appIcons.contains(oldIcon28) == false)
                {
                    appIcons.addElement(oldIcon28);
                }

                properties.remove("Icon28"); //Remove legacy format.
                properties.setVector("Icons", appIcons); //Store new format.
            }

            // Icon paths are kept resolved against the project file, and save turns them back into
            // relative paths.
            this.appIcons = Util.resolvePaths(appIcons, file);

            haveImports = properties.getBoolean("HaveImports");
            if (haveImports)
                setImports(properties.getVector("Imports"));
            else
                imports = new Vector(); // ensure if/when imports turned on, we start with nothing !

            haveAlxImports = properties.getBoolean("HaveAlxImports");
            if (haveAlxImports)
                setAlxImports(properties.getVector("AlxImports"));
            else
                alxImports = new Vector(); // ensure if/when imports turned on, we start with nothing !

            haveDefs = properties.getBoolean("HaveDefs");
            if (haveDefs)
                setDefFiles(properties.getVector("DefFiles"));
            else
                defFiles = new Vector(); // ensure if/when defs turned on, we start with nothing !

            // If no tier is specified, default to 7
            startupTier = properties.getIntWithDefault("StartupTier", 7);

            // The setType calls above ran before outputFileName was read, so the paths they
            // derived are recomputed here with the final output name.
            updateOutputPaths();
            String opt = properties.getString("Options");
            if (opt.length() != 0)
                options = opt;

            Vector files = properties.getVector("Files");
            Vector cantBuild = properties.getVector("DependencyFiles");
            Vector cantDepend = properties.getVector("BuildOnlyFiles");

            // Debug size information is skipped during simulator tests and imports.
            if (!ide.isSimTest() && !ide.isImporting())
            {
                //Load size information.
                File debugFile = new File(outputBase + ".debug");
                if (debugFile.exists())
                    javaBrowser.loadDebugInfo(debugFile);
            }

            for (int i = 0; i < files.size(); ++i)
            {
                String relative = files.elementAt(i).toString();
                String name = Util.resolvePath(relative, file);
                File f = new File(name);

                f = Util.canonicalFile(f);
                WorkspaceFileNode node = addFile(f);
                // The no-build and no-depend lists are matched against the same relative text
                // stored in Files, not against the resolved path.
                if (cantBuild.contains(relative))
                    node.setNoBuild(true);
                if (cantDepend.contains(relative))
                    node.setNoDepend(true);
                // A custom build, set in the file's properties, is kept under the file's relative
                // name: its output and its command.
                String target = (String)properties.getHashtable("CustomBuildFiles").get(relative);
                if (target != null)
                    node.setCustomBuild(new File(Util.absolutePath(target, file)), (String)properties.getHashtable("CustomBuildRules").get(relative));
            }

            // fileExists follows the backup file, which invalidate creates and a provisional save
            // deletes.
            fileExists = Util.hasBackup(file);
            dirty = false;
            lastModified = file.lastModified();
            loading = false;
            setNeedOfBuild(false);
        }
        catch (IOException e)
        {
            // loading is reset here and, for any other failure, in the finally block.
            loading = false;
            throw new IDEError(e);
        }
        finally
        {
            loading = false;
        }
    }

    /**
     * common write of dependency list to jdp or workspace
     */
    void storeDependencyList(IDEProperties props, String propertyName, Vector nodes)
    {
        // theVector = a Vector of Strings, only of the node names, that this project depends on
        // we sort on the display names, so that the order of the dependencies in the jdp is consistent.
        Vector theVector = new Vector();
        for (int i = 0; i < nodes.size(); ++i)
        {
            WorkspaceTreeNode node = (WorkspaceTreeNode)nodes.elementAt(i);
            theVector.addElement(node.getDisplayName());
        }
        // The names are sorted so that the stored order does not depend on the order in which
        // dependencies were added.
        Util.sortVector(theVector);
        props.setVector(propertyName, theVector);
    }

    /**
     *  Save properties to the associated file. If the file is write protected
     *  and this is not an explicit save, nothing is written.
     **/
    void save(boolean provisional)
        throws IDEError
    {
        // if we save any project, save any pending resx
        filesContents.saveActiveProjects();
        if (dirty)
        {
            // When the file is read-only and provisional is false, the save returns quietly with
            // dirty still set. When provisional is true, a checkout is tried, and the save fails
            // if the file is still read-only.
            if (!file.canWrite())
            {
                if (!provisional)
                    return;
                ide.checkoutFile(file);
                if (!file.canWrite())
                {
                    // The project is still write protected, bail out
                    ide.throwErrorWithArg("ErrorCantSave", file.getPath());
                }
            }
        }

        try
        {
            //Save property information in simple format
            if (dirty)
            {
                // Opening the stream empties the file at once, before any property is written.
                FileOutputStream out = new FileOutputStream(file);

                //Flush runtime information into properties
                filesContents.putRelativeNameVectorProperty(properties, "Files", files);
                Vector dontBuild = new Vector();

                //Store leaf nodes tagged as 'dont build'
                for (int i = 0; i < files.size(); ++i)
                {
                    WorkspaceFileNode f = getFileNode(i);
                    if (f.isNoBuild())
                        dontBuild.addElement(f);
                }
                filesContents.putRelativeNameVectorProperty(properties, "DependencyFiles", dontBuild);

                //Store leaf nodes tagged as 'dont depend'
                Vector dontDepend = new Vector();

                for (int i = 0; i < files.size(); ++i)
                {
                    WorkspaceFileNode f = getFileNode(i);
                    if (f.isNoDepend())
                        dontDepend.addElement(f);
                }
                filesContents.putRelativeNameVectorProperty(properties, "BuildOnlyFiles", dontDepend);

                // The Library key is only read by loadFromFile to select TYPE_LIBRARY. Type now
                // carries that information.
                properties.remove("Library"); // no longer needed ...
                packageProtector.save(properties);
                properties.setInt("Type", projectType);
                properties.setBoolean("Listing", listing);
                properties.setBoolean("AlwaysBuild", alwaysBuild);
                properties.setBoolean("ExcludeFromBuildAll", excludeFromBuildAll);
                properties.setBoolean("RunOnStartup", runOnStartup);
                properties.setBoolean("AutoRestart", autoRestart);
                properties.setInt("RibbonPosition", ribbonPosition);
                properties.setBoolean("SystemModule", systemModule);
                properties.setBoolean("NoImport", noImport);
                properties.setString("NativeDefines", Util.makeRelative(nativeDefines, file));
                properties.setString("NativeJavaDefines", Util.makeRelative(nativeJavaDefines, file));
                properties.setString("NativeJavaPackage", nativeJavaPackage);
                properties.setString("MidletClass", midletClass);
                properties.setString("PreBuild", preBuild);
                properties.setString("PostBuild", postBuild);
                properties.setString("CleanBuild", cleanBuild);
                properties.setString("Title", title);
                properties.setString("TitleResourceBundle", titleResourceBundle);
                properties.setString("TitleResourceBundleName", titleResourceBundleName);
                properties.setString("TitleResourceBundleKey", titleResourceBundleKey);
                properties.setString("TitleResourceBundleDescription", titleResourceBundleDescription);
                properties.setString("TitleResourceBundlePath", titleResourceBundlePath);
                properties.setString("OutputFileName", outputFileName);
                properties.setString("Version", version);
                properties.setString("Vendor", vendor);
                properties.setString("Description", description);
                properties.setString("OnLoadOption", onLoadOption);

                properties.setVector("Icons", Util.makeRelativePaths(appIcons,file));

                properties.setBoolean("HaveDefs", haveDefs);
                properties.setVector("DefFiles", Util.makeRelativePaths(defFiles, file));

                properties.setBoolean("HaveImports", haveImports);
                properties.setBoolean("HaveAlxImports", haveAlxImports);
                properties.setVector("Imports", Util.makeRelativePaths(imports, file));
                properties.setVector("AlxImports", Util.makeRelativePaths(alxImports, file));

                properties.setString("Options", options);
                properties.setString("EntryFor", entryFor == null ? "" : entryFor.getDisplayName());

                // has the dependencies been belted into the workspace ?
                if(!workspaceProperties.getBoolean("DependenciesInWorkspace"))
                    storeDependencyList(properties, "DependsOn", dependencies);

                properties.setInt("StartupTier", startupTier);
                Hashtable customBuildFiles = new Hashtable();
                Hashtable customBuildRules = new Hashtable();
                for (int i = 0; i < files.size(); ++i)
                {
                    WorkspaceFileNode node = getFileNode(i);
                    if (node.getCustomBuildFile() == null)
                        continue;
                    customBuildFiles.put(node.getRelativeName(), Util.relativePath(node.getCustomBuildFile(), file));
                    customBuildRules.put(node.getRelativeName(), node.getCustomBuildCommand());
                }
                properties.setHashtable("CustomBuildFiles", customBuildFiles);
                properties.setHashtable("CustomBuildRules", customBuildRules);
                //Save current state
                properties.store(out, "RIM Project file");
                out.close();
            }

            // lastModified is refreshed even when nothing was written, so callers comparing it see
            // the current file time.
            lastModified = file.lastModified();
            dirty = false;

            // Only a provisional save deletes the backup made by invalidate and clears fileExists.
            if (!provisional)
                return;   // bail out here if normal save operation

            Util.deleteBackup(file);
            fileExists = false;

        }
        catch (IOException e)
        {
            throw new IDEError(e);
        }
    }

    void touch()
    {
        Util.touch(file);
        lastModified = file.lastModified();
    }

    void resetUpToDate()
    {
        upToDateChecked = false;
    }

    boolean needsBuildCached()
    {
        // The result is computed once and kept until resetUpToDate is called.
        if (!upToDateChecked)
        {
            upToDateResult = computeNeedsBuild();
            upToDateChecked = true;
        }

        return upToDateResult;
    }

    private boolean isNamedFileStale(String fileName, long lastBuilt)
    {
        return isFileStale(new File(Util.expandVariables(fileName)), lastBuilt);
    }

    private boolean isFileStale(File f, long lastBuilt)
    {
        // A missing input counts as stale, so a build is forced and the missing file is reported.
        if (!f.exists())
        {
            ide.getInfoOutput().logMessage("InfoFileNotFound", this, f);
            return true;
        }

        if (f.lastModified() > lastBuilt)
        {
            ide.getInfoOutput().logMessage("InfoFileNewer", this, f);
            return true;
        }
        return false;
    }

    private boolean computeNeedsBuild()
    {
        //Indirect entries are never directly built
        if (entryFor != null)
            return false;

        if (needsBuild)
        {
            ide.getInfoOutput().logMessage("InfoProjectChanged", this, file);
            return true;
        }
        // A missing cod file always forces a build. Otherwise its modification time is the
        // reference for every check below.
        if (!codFile.exists())
        {
            ide.getInfoOutput().logMessage("InfoFileNotFound", this, codFile);
            return true;
        }

        long lastBuilt = codFile.lastModified();
        if (isFileStale(getFile(), lastBuilt))
            return true;

        for (int i = 0; i < defFiles.size(); ++i)
        {
            if (isNamedFileStale((String)defFiles.elementAt(i), lastBuilt))
                return true;
        }

        for (int i = 0; i < files.size(); ++i)
        {
            if (isFileStale(getFileNode(i).getFile(), lastBuilt))
                return true;
        }

        //Also need to check indirect entries
        for (int i = 0; i < dependents.size(); ++i)
        {
            WorkspaceProjectNode entry = (WorkspaceProjectNode)dependents.elementAt(i);

            if (isFileStale(entry.getFile(), lastBuilt))
                return true;

            for (int j = 0; j < entry.files.size(); ++j)
            {
                if (isFileStale(entry.getFileNode(j).getFile(), lastBuilt))
                    return true;
            }
        }

        //When inter-project dependencies are ignored, we take it that we are up to date.
        if (ide.isIgnoreInterProjectDependencies())
        {
            ide.getInfoOutput().logMessage("InfoDoesntNeedBuild", this, file);
            return false;
        }

        //Determine whether need to look at cached simulator libraries.
        boolean checkLibraries = !ide.isIgnoreImportedJars();

        //Examine imports list?
        if (checkLibraries)
        {
            for (int i = 0; i < imports.size(); ++i)
            {
                if (isNamedFileStale((String)imports.elementAt(i), lastBuilt))
                    return true;
            }

            //And now the cached libraries for the simulator
            Vector ofiles = workspaceProperties.getVector("Imports");
            if (ofiles.size() == 0)
                ofiles = ide.getSettings().getVector("RuntimeLibraries");

            for (int i = 0; i < ofiles.size(); ++i)
            {
                String filename = (String)ofiles.elementAt(i);
                if (!filename.equals("<none>"))
                {
                    if (isNamedFileStale(filename, lastBuilt))
                        return true;
                }
            }
        }

        //Also need to check projects this one depends upon.

        for (int i = 0; i < dependencies.size(); ++i)
        {
            WorkspaceProjectNode depend = getDependency(i);
            // A dependency that needs a build, or whose cod file is newer than this project's cod
            // file, makes this project need one too. The recursion uses each project's cached
            // result.
            if (depend.needsBuildCached())
            {
                ide.getInfoOutput().logMessage("InfoDependantNeedsBuild", this, depend);
                return true;
            }

            if (depend.codFile.lastModified() > lastBuilt)
            {
                ide.getInfoOutput().logMessage("InfoDependantNewer", this, depend);
                return true;
            }
        }

        ide.getInfoOutput().logMessage("InfoDoesntNeedBuild", this, file);
        return false;
    }

    void writeMakeDependency(PrintStream out, File f, File relativeTo)
    {
        out.print(Util.quote(Util.relativePath(f, relativeTo)));
    }

    void writeMakeContinuation(PrintStream out, File f, File relativeTo)
    {
        out.print("    ");
        writeMakeDependency(out, f, relativeTo);
        out.println(" \\");
    }

    void writeMakeErase(PrintStream out, String suffix, File relativeTo, boolean doContains)
    {
        String fn = outputBase + suffix;
        String erased = Util.quote(Util.makeRelative(fn, relativeTo));
        // With doContains false, an output that is also a file of the project is not erased.
        if (doContains || !containsFile(new File(fn)))
            out.println("\t@if exist " + erased + " erase " + erased + " > nul");
    }

    void writeMakeCleanRules(PrintStream out, File relativeTo)
    {
        for (int i = 0; i < Util.OUTPUT_SUFFIXES.length; ++i)
            writeMakeErase(out, Util.OUTPUT_SUFFIXES[i], relativeTo, true);

        for (int i = 0; i < Util.SIBLING_SUFFIXES.length; ++i)
            writeMakeErase(out, Util.siblingPattern("*") + Util.SIBLING_SUFFIXES[i], relativeTo, true);
    }

    void writeMakeRecipe(PrintStream out)
    {
        setupEnvironment();
        out.println("\t@" + filesContents.expandBuildStep(getCleanBuild()));
    }

    void writeMakeCopy(PrintStream out, String suffix, File relativeTo)
    {
        String src_fn = outputBase + suffix;
        String src = Util.quote(Util.makeRelative(src_fn, relativeTo));
        StringBuffer sb = new StringBuffer();
        sb.append(ide.getSettings().getString("SimulatorDirectory").trim());
        sb.append(File.separator);
        String outDir = workspaceProperties.getString("OutDir");
        if (outDir.length() > 0)
        {
            sb.append(outDir);
            sb.append(File.separator);
        }
        sb.append(outputFileName);
        sb.append(suffix);
        String dest = Util.quote(sb.toString());
        // The destination under the simulator directory, plus OutDir, is erased before the copy,
        // so a missing source leaves no old copy behind.
        out.println("\t@if exist " + dest + " erase " + dest + " > nul");
        out.println("\t@if exist " + src + " copy " + src + " " + dest + " > nul");
    }

    /**
     *  Return the Rapc output file for this project.
     **/
    File getRapcFile()
    {
        return new File(getRapcOutputPath());
    }

    /**
     *  Add in options to compute the attibutes word for an entry
     * @param entry     the entry module to provide the flag settings source
     * @param isLibrary true if this module represents a library
     */
    int computeFlags(WorkspaceProjectNode entry, boolean isLibrary)
    {
        // The flags word packs bit 0 for run on startup, bit 1 for a system module or library, bit
        // 2 for auto restart, and bits 5 to 7 for 7 minus the startup tier. Bits 3 and 4 are never
        // set here. Example: run on startup and auto restart with tier 7 give 1 + 4 + (0 << 5) =
        // 5. The same flags with tier 0 give 1 + 4 + (7 << 5) = 229. Because the tier is stored
        // inverted, the default tier 7 adds nothing.
        int flags = (entry.runOnStartup ? 1 : 0) + // bit zero RunOnStartup flag
            (entry.systemModule || isLibrary ? 2 : 0) + // bit one RIM_SYSTEM_MODULE
            (entry.autoRestart ? 4 : 0) + // bit two Automatically restart on unknown exception
            ((7 - entry.startupTier) << 5); // bit 5,6,7 Startup Order Value
        return flags;
    }

    /**
     * Write a single entry for the MIDP entries in a jad file
     */
    void writeMidletEntry(File relativeTo, PrintStream out, WorkspaceProjectNode entry, int index)
        throws IDEError
    {
        String ordinal = Integer.toString(index);
        out.print("MIDlet-");
        out.print(ordinal);
        out.print(": ");
        out.print(entry.getTitle());
        out.print(",");

        // Primary application icon: there may be other icons defined later.
        String icon = entry.getPrimaryIcon();
        if (icon.length() > 0)
        {
            // JAD paths use forward slashes whatever the platform separator is.
            out.print(Util.makeRelative(icon, relativeTo).replace('\\', '/'));
        }

        out.print(",");
        out.print(entry.getMidletClass());
        out.println();

        // Output additional icon metadata only when more than one icon defined.
        int count = entry.getAppIconCount();
        int realCount = 0;

        // Icon numbers keep the icon's position in the list, but the count includes only non-empty
        // names. Example: with icons "a", "" and "c", only RIM-MIDlet-Icon-n-2 is written, and
        // Icon-Count-n is 1.
        for (int i = 1; i < count; ++i)
        {
            icon = entry.getAppIcon(i);
            if (icon.length() > 0)
            {
                ++realCount;
                out.print("RIM-MIDlet-Icon-");
                out.print(ordinal);
                out.print("-");
                out.print(i);
                out.print(": ");
                out.print(Util.makeRelative(icon, relativeTo).replace('\\', '/'));
                out.println();
            }
        }
        if (realCount > 0)
        {
            out.print("RIM-MIDlet-Icon-Count-");
            out.print(ordinal);
            out.print(": ");
            out.print(realCount);
            out.println();
        }

        out.print("RIM-MIDlet-Flags-");
        out.print(ordinal);
        out.print(": ");
        out.print(Integer.toString(computeFlags(entry, false)));
        out.println();

        // output the Position attribute if it is set
        if (entry.ribbonPosition != 0)
        {
            out.print("RIM-MIDlet-Position-");
            out.print(ordinal);
            out.print(": ");
            out.print(Integer.toString(entry.ribbonPosition));
            out.println();
        }
        // output the MIDlet name attributes
        if (entry.getTitleResourceBundle() != null && entry.getTitleResourceBundle().length() != 0)
        {
            out.print("RIM-MIDlet-NameResourceBundle-");
            out.print(ordinal);
            out.print(": ");
            out.print(entry.getTitleResourceBundle());
            out.println();
            out.print("RIM-MIDlet-NameResourceId-");
            out.print(ordinal);
            out.print(": ");
            out.print(Integer.toString(entry.getNameResourceId()));
            out.println();
        }
    }

    /**
     *  Test if this project is marked as having a resource
     *  file more recent than the specified time.
     **/
    boolean isResourceStale(long mark)
    {
        // Only the project file and files flagged as resources are compared against the mark.
        // Either one marks the jar stale.
        if (getFile().lastModified() > mark)
        {
            markJarStale();
            return true;
        }

        for (int i = 0; i < files.size(); ++i)
        {
            WorkspaceFileNode file = getFileNode(i);
            if (file.getIsResource() && file.getFile().lastModified() > mark)
            {
                markJarStale();

                return true;
            }
        }
        return false;
    }

    /**
     *  Regenerate the jad data in the rapc file for this project if needed.
     **/
    void updateJad()
        throws IDEError
    {
        // When resources were already generated, for example from a MIDP jar in the project, no
        // jad data is produced.
        if (resourcesGenerated)
            return;

        try
        {
            File rapcFile = getRapcFile();

            // A missing rapc file always forces the jad to be regenerated.
            if (!rapcFile.exists())
                markJarStale();

            //Determine if we need to rebuild JAR/JAD file
            if (!jarStale)
            {
                long codGen = codFile.lastModified();

                //Verify no change in indirect entries
                for (int i = 0; i < dependents.size(); ++i)
                {
                    WorkspaceProjectNode entry = (WorkspaceProjectNode)dependents.elementAt(i);
                    if (entry.jarStale || !entry.getRapcFile().exists())
                    {
                        markJarStale();
                        break;
                    }
                    // isResourceStale on an indirect entry marks that entry stale and, through
                    // markJarStale, the project it belongs to. The loop stops at the first stale
                    // entry because this project is already marked.
                    if (entry.isResourceStale(codGen))
                        break;
                }

                // check this entry
                isResourceStale(codGen);
            }

            //If this is a MIDlet, delete any JAD file that is not part of the project.
            if (projectType == TYPE_MIDLET || projectType == TYPE_MIDLET_GRAPHICAL)
            {
                // A generated jad is deleted unless the project lists that exact file as a jad
                // file.
                File jad = new File(outputBase + ".jad");

                if (jad.exists())
                {
                    boolean delete = true;

                    for (int i = 0; i < files.size(); ++i)
                    {
                        WorkspaceFileNode node = (WorkspaceFileNode)files.elementAt(i);
                        if (node.isJad() && node.getFile().equals(jad))
                            delete = false;
                    }

                    if (delete)
                        jad.delete();
                }
            }

            //If no need to rebuild, we are done.
            if (!jarStale)
                return;

            // Mark jar as up-to-date
            jarStale = false;

            //Regenerate the JAD file.
            ByteArrayOutputStream bout = new ByteArrayOutputStream();
            PrintStream out = new PrintStream(bout);

            out.print("MIDlet-Name: ");
            out.println(getDisplayName());
            out.print("MIDlet-Version: ");
            if (getVersion().length() != 0)
            {
                out.println(getVersion());
            }
            else
                out.println("0.0");

            out.print("MIDlet-Vendor: ");
            if (getVendor().length() != 0)
            {
                out.println(getVendor());
            }
            else
                out.println("<unknown>");

            if (getDescription().length() != 0)
            {
                out.print("MIDlet-Description: ");
                out.println(getDescription());
            }

            out.print("MIDlet-Jar-URL: ");
            out.print(getDisplayName());
            out.println(".jar");

            out.println("MIDlet-Jar-Size: 0");
            out.println("MicroEdition-Profile: MIDP-2.0");
            out.println("MicroEdition-Configuration: CLDC-1.1");

            //Flag indicating this is a platform workspace
            if (isPlatformWorkspace())
                out.println("RIM-Platform: true");

            // Ordinal 1 is always this project. The indirect entries follow as 2, 3 and so on, in
            // the order of the dependents list.
            if (getType() != TYPE_LIBRARY)
            {
                writeMidletEntry(rapcFile, out, this, 1);
                for (int i = 0; i < dependents.size(); ++i)
                {
                    WorkspaceProjectNode entry = (WorkspaceProjectNode)dependents.elementAt(i);
                    writeMidletEntry(rapcFile, out, entry, i + 2);
                }
            }
            else
            {
                out.print("RIM-Library-Flags: ");
                out.print(Integer.toString(computeFlags(this, true)));
            } //endif

            out.close();
            byte[] newBytes = bout.toByteArray();

            //Avoid writing the same content if possible.
            if (rapcFile.exists())
            {
                int len = newBytes.length;
                // The files are compared byte by byte only when their lengths match. A different
                // length always leads to a rewrite.
                if (len == (int)rapcFile.length())
                {
                    byte[] oldBytes = new byte[len];
                    InputStream in = new FileInputStream(rapcFile);
                    try
                    {
                        int start = 0;
                        while (start < len)
                        {
                            start += in.read(oldBytes, start, len - start);
                        }
                    }
                    finally
                    {
                        in.close();
                    } //end try/finally

                    int i = 0;
                    while (i < len && newBytes[i] == oldBytes[i])
                    {
                        ++i;
                    } //end while

                    if (i == len)
                        return;
                } //end if
            } //end if
            FileOutputStream fout = new FileOutputStream(rapcFile);
            fout.write(newBytes);
            fout.close();

        }
        catch (IOException e)
        {
            throw new IDEError(e);
        }
    }

    boolean isSibling()
    {
        // Any occurrence of "-sibling" in the options, even inside another word, counts.
        return getOptions().indexOf("-sibling") != -1;
    }

    void runOnLoadCommand()
        throws IDEError
    {
        String cmd = getOnLoadOption();
        if (cmd == null || cmd.length() == 0)
            return;
        runCommandAndWait(cmd);
    }

    /**
     *  Get command to execute on load.
     **/
    String getOnLoadOption()
    {
        return onLoadOption;
    }

    /**
     *  Set command to execute on load.
     **/
    void setOnLoadOption(String cmd)
    {
        if (onLoadOption.equals(cmd))
            return;
        onLoadOption = cmd;
        invalidate();
    }

    /**
     * Output the build targets and rules for this project
     */
    void writeMakefileRules(File relativeTo, PrintStream out)
        throws IDEError
    {
        // update the jad for a J2ME application
        updateJad();
        setupEnvironment();
        try
        {
            String files_symbol = getDisplayName() + "_sources";
            String deps_symbol = getDisplayName() + "_dependencies";
            String codes_symbol = getDisplayName() + "_codfiles";

            int i;
            //Write source dependency items
            Vector applicationIconFiles = new Vector();

            out.println(files_symbol + " = \\");
            for (i = 0; i < files.size(); ++i)
            {
                WorkspaceFileNode node = getFileNode(i);

                // Application icons are listed as dependencies, not as sources
                if (node.isResourceFile())
                {
                    String imgPath = node.getFile().getPath();
                    if (hasAppIcon(imgPath))
                    {
                        applicationIconFiles.add(node);
                        continue;
                    }

                    boolean containedInDependent = false;
                    for (int j = 0; j < dependents.size(); ++j)
                    {
                        WorkspaceProjectNode entry = (WorkspaceProjectNode)dependents.elementAt(j);

                        if (entry.hasAppIcon(imgPath))
                        {
                            applicationIconFiles.add(node);
                            containedInDependent = true;
                            break;
                        }
                    }
                    if (containedInDependent)
                        continue;
                }
                // try writing out continuation if file isNOT ignored
                if (!node.isNoBuild() && !node.isNoDepend())
                    writeMakeContinuation(out, node.getFile(), relativeTo);
            }
            out.println();

            //Write other dependency items
            out.println(deps_symbol + " = \\");

            //Write main dependencies
            writeMakeContinuation(out, getFile(), relativeTo);
            writeMakeContinuation(out, getRapcFile(), relativeTo);

            for (i = 0; i < defFiles.size(); ++i)
                writeMakeContinuation(out, new File((String)defFiles.elementAt(i)), relativeTo);

            //Write dependencies the we don't build from
            for (i = 0; i < files.size(); ++i)
            {
                WorkspaceFileNode node = getFileNode(i);
                if (node.isNoBuild())
                    writeMakeContinuation(out, node.getFile(), relativeTo);
            }

            //Write application icons.
            for (i = 0; i < applicationIconFiles.size(); ++i)
            {
                WorkspaceFileNode node = (WorkspaceFileNode)applicationIconFiles.elementAt(i);
                writeMakeContinuation(out, node.getFile(), relativeTo);
            }

            //Write imported files
            Vector importFiles = workspaceProperties.getVector("Imports");
            if (importFiles.size() == 0)
                importFiles = ide.getSettings().getVector("RuntimeLibraries");

            String outDir = workspaceProperties.getString("OutDir");
            for (i = 0; i < importFiles.size(); ++i)
            {
                String filename = (String)importFiles.elementAt(i);
                if (!filename.equals("<none>"))
                {
                    filename = Util.expandVariables(filename);
                    if (outDir.length() > 0)
                    {
                        File f = new File(filename);
                        filename = f.getParent() + File.separator + outDir + File.separator + f.getName();
                    }
                    writeMakeContinuation(out, new File(filename), relativeTo);
                }
            }
            for (i = 0; i < imports.size(); ++i)
            {
                String filename = (String)imports.elementAt(i);
                if (outDir.length() > 0)
                {
                    File f = new File(filename);
                    filename = f.getParent() + File.separator + outDir + File.separator + f.getName();
                }
                writeMakeContinuation(out, new File(filename), relativeTo);
            }

            //Write cods of projects this project depends upon.
            for (i = 0; i < dependencies.size(); ++i)
            {
                WorkspaceProjectNode depend = getDependency(i);
                writeMakeContinuation(out, depend.codFile, relativeTo);
            }
            out.println();

            //Write rule to build cod file.
            writeMakeDependency(out, codFile, relativeTo);
            out.println(" : $(" + files_symbol + ") $(" + deps_symbol + ")");

            String dirOut = "";
            if (outDir.length() > 0)
            {
                String cwd = new File(outputBase).getParent();
                // "if not exist dir\nul" is the cmd.exe way to test that a directory exists before
                // mkdir.
                out.println("\t@if not exist " + cwd + File.separator + "nul" + " mkdir " + cwd);
                dirOut = outDir + " ";
            }

            writeMakeCleanRules(out, relativeTo);

            //Write command section of rule.
            out.println("\t@echo Building " + dirOut + displayName + " ...");
            if (preBuild.length() != 0)
            {
                out.println("\t@" + filesContents.expandBuildStep(preBuild));
            }

            String compile = Util.quote(ide.getSettings().getString("RapcCommand")) + " " + buildCompileCommand(relativeTo, true);

            //Generate options based on package protection
            Vector protOptions = packageProtector.toEntries(true);

            //If we are talking about a lot of files, put them in a file and use it as the command
            if (files.size() + protOptions.size() > MAX_INDIRECT_FILES)
            {
                String fn = files_symbol + ".files";
                // The first echo truncates the response file with ">" and every later echo appends
                // with ">>".
                String redir = "> ";
                for (i = 0; i < protOptions.size(); ++i)
                {
                    out.print("\t@echo ");
                    out.print(protOptions.elementAt(i).toString());
                    out.print(redir);
                    out.println(fn);
                    redir = ">> ";
                }
                for (i = 0; i < files.size(); ++i)
                {
                    WorkspaceFileNode node = getFileNode(i);
                    if (node.isNoBuild())
                        continue;
                    out.print("\t@echo ");
                    writeMakeDependency(out, node.getFile(), relativeTo);
                    out.print(redir);
                    out.println(fn);
                    redir = ">> ";
                }
                out.print("\t@");
                out.print(compile);
                out.print(" @");
                out.print(fn);
            }
            else
            {
                //Add in the package protection options at the end of compile
                for (i = 0; i < protOptions.size(); ++i)
                    compile += " " + protOptions.elementAt(i).toString();

                out.print("\t@" + compile);
                out.print(" $(" + files_symbol + ")");
                for (i = 0; i < files.size(); ++i)
                {
                    WorkspaceFileNode node = getFileNode(i);
                    if (node.isNoDepend())
                    {
                        out.print(" ");
                        writeMakeContinuation(out, node.getFile(), relativeTo);
                    }
                }
            }
            out.println();

            if (postBuild.length() != 0)
            {
                out.println("\t@" + filesContents.expandBuildStep(postBuild));
            }
            for (i = 0; i < Util.COPY_SUFFIXES.length; ++i)
                writeMakeCopy(out, Util.COPY_SUFFIXES[i], relativeTo);

            for (i = 0; i < Util.SIBLING_SUFFIXES.length; ++i)
                writeMakeCopy(out, Util.siblingPattern("*") + Util.SIBLING_SUFFIXES[i], relativeTo);

            out.println();
        }
        finally
        {
            Util.popVariables();
        }
    }

    /**
     *  Write one or more dependencies for the specified file
     **/
    void writeMakefileFiles(File relativeTo, PrintStream out)
        throws IDEError
    {
        //Write main item
        writeMakeDependency(out, getFile(), relativeTo);
        out.println();

        //Write dependencies of each source file.
        for (int i = 0; i < files.size(); ++i)
        {
            WorkspaceFileNode node = getFileNode(i);
            writeMakeDependency(out, node.getFile(), relativeTo);
            out.println();
        }
    }

    void clean()
    {
        cleanOutputs(false);
    }

    /**
     *  Remove COD files and other transient files associated
     *  with this project.
     **/
    void cleanOutputs(boolean inline)
    {
        //Check this is not an indirect entry.
        if (getEntryFor() != null)
            return;

        setupEnvironment();
        try
        {
            ide.getInfoOutput().logWithWord("InfoBuildClean", codFile.getPath());

            // When inline is true, as in build(), the project's clean command is not run and only
            // the output files are deleted.
            if (!inline && cleanBuild.length() != 0)
            {
                ide.runCommand(filesContents.expandBuildStep(cleanBuild));
            }
            markJarStale();
            codFile.delete();
            getRapcFile().delete();
            File relFile = new File(relativeName);
            String relPath = relFile.getParent();
            String wrkPath = workspaceFile.getParent();

            //need to avoid null here, otherwise buildPath will be "null\<whatever>"
            if (relPath != null)
                wrkPath = wrkPath + File.separator + relPath;

            for (int i = 0; i < Util.OUTPUT_SUFFIXES.length; ++i)
                ide.deleteOutputFile(outputFileName, wrkPath, Util.OUTPUT_SUFFIXES[i]);
        }
        finally
        {
            Util.popVariables();
        } //end try/finally
    }

    File getRapcCommandFile()
    {
        return filesContents.makeCanonicalFile(ide.getSettings().getString("RapcCommand"));
    }

    String buildCompileCommand(File relativeTo, boolean raw)
    {
        Vector imports = new Vector();

        //Write dependencies for any library projects this project depends upon
        for (int i = 0; i < filesContents.getProjectCount(); ++i)
        {
            WorkspaceProjectNode project = filesContents.getProject(i);
            // dependsOn follows indirect dependencies, so every library reachable through the
            // graph is imported as its jar, not only the direct ones.
            if (dependsOn(project) && project.getType() == TYPE_LIBRARY)
            {
                String fileName = project.outputBase + ".jar";
                imports.addElement(fileName);
            }
        }

        //Write imported files
        Vector importFiles = workspaceProperties.getVector("Imports");
        // An empty workspace Imports list falls back to the IDE RuntimeLibraries setting.
        // computeNeedsBuild and writeMakefileRules use the same fallback.
        if (importFiles.size() == 0)
            importFiles = ide.getSettings().getVector("RuntimeLibraries");

        String outDir = workspaceProperties.getString("OutDir");
        for (int i = 0; i < importFiles.size(); ++i)
        {
            String filename = (String)importFiles.elementAt(i);
            if (!filename.equals("<none>"))
            {
                filename = Util.expandVariables(filename);
                if (outDir.length() > 0)
                {
                    File f = new File(filename);
                    // With OutDir set, the output directory is inserted before the file name of
                    // each import. Example: lib/net.jar with OutDir "out" becomes lib/out/net.jar.
                    filename = f.getParent() + File.separator + outDir + File.separator + f.getName();
                }
                imports.addElement(filename);
            }
        }
        for (int i = 0; i < this.imports.size(); ++i)
        {
            String filename = (String)this.imports.elementAt(i);
            if (outDir.length() > 0)
            {
                File f = new File(filename);
                filename = f.getParent() + File.separator + outDir + File.separator + f.getName();
            }
            imports.addElement(filename);
        }

        //Generate base commandline
        String compile = "";
        if (workspaceProperties.getString("RapcOptions").length() != 0)
            compile += " " + workspaceProperties.getString("RapcOptions");
        if (options.length() != 0)
            compile += " " + Util.normalizeOptions(Util.expandVariables(options));
        if (imports.size() != 0)
            compile += " import=" + Util.joinPaths(Util.makeRelativePaths(imports, relativeTo));
        if (defFiles.size() != 0)
            compile += " def=" + Util.joinPaths(Util.makeRelativePaths(defFiles, relativeTo));
        if (ide.getExtraSettings())
            compile += " listing=" + Util.quote(Util.makeRelative(outputBase + ".lst", relativeTo));

        if (projectType == TYPE_LIBRARY)
            compile += " library=" + Util.quote(Util.makeRelative(outputBase, relativeTo));
        else
            compile += " codename=" + Util.quote(Util.makeRelative(outputBase, relativeTo));
        if (projectType == TYPE_MIDLET || projectType == TYPE_MIDLET_GRAPHICAL)
            compile += " -midlet";
        // When resources are already generated, for example because the project holds a MIDP jar,
        // the rapc file is not passed to the compiler.
        if (!resourcesGenerated)
            compile += " " + Util.quote(Util.makeRelative(getRapcOutputPath(), relativeTo));

        if (nativeDefines.length() != 0)
            compile += " nativedefines=" + Util.makeRelative(nativeDefines, relativeTo);
        if (nativeJavaDefines.length() != 0)
            compile += " nativejavadefines=" + Util.makeRelative(nativeJavaDefines, relativeTo);
        if (nativeJavaPackage.length() != 0)
            compile += " nativejavapackage=" + nativeJavaPackage;

        // The raw flag selects the makefile form, which is true in writeMakefileRules and false in
        // build().
        return Util.formatCommandLine(compile, raw);
    }

    /**
     *  Queue the given command.
     **/
    void runCommand(String cmd)
    {
        runCommandWith(cmd, null);
    }

    /**
     *  Queue the given command with an additional data item.
     **/
    void runCommandWith(String cmd, Object data)
    {
        runCommandWithArgs(cmd, data, null);
    }

    /**
     * Queue the given command with a pair of additional data items
     **/
    void runCommandWithArgs(String cmd, Object arg1, Object arg2)
    {
        filesContents.addCommand(cmd, arg1, arg2);
    }

    /**
     *  Queue an undeploy of this project
     **/
    void undeploy()
    {
        ide.getInfoOutput().logMessage("InfoBuildUnDeploy", codFile.getPath(), "");
        filesContents.addCommand("undeploy", outputFileName, file.getParent());
    }

    /**
     *  Queue a deploy of this project
     **/
    void deploy()
    {
        ide.getInfoOutput().logMessage("InfoBuildDeploy", codFile.getPath(), "");
        filesContents.addCommand("deploy", outputFileName, file.getParent());
    }

    void setVariable(String name, String value)
    {
        Util.setVariable(name, value);
        // The variable is set in this process and also queued as a "set" command, so queued
        // commands see it.
        runCommandWithArgs("set", name, value);
    }

    private String[] simulatorVariables =
    {
        "RIMSimulatorDir",
        "RIMProjectDir",
        "RIMWorkspaceDir",
        "RIMProjectName",
        "RIMWorkspaceName"
    };

    /**
     *  Get a specific simulator environment variable value. The list
     *  above lists the variables - the caller must specify a
     *  'variableIndex' matching the position of the entry in the list.
     **/
    String getSimulatorVariable(int variableIndex)
    {
        // Each index must match the position of its name in simulatorVariables.
        switch (variableIndex)
        {
            case 0:
                return ide.getSimulatorDirectory();

            case 1:
                return file.getParent();

            case 2:
                return workspaceFile.getParent();

            case 3:
                return file.getName();

            case 4:
                return workspaceFile.getName();
        }
        return null;
    }

    /**
     *  Reset the environment and record the simulator variables
     *  for this project.
     **/
    void setupEnvironment()
    {
        // The environment is reset first, so only this project's variables are present. Callers
        // undo it with Util.popVariables in a finally block.
        Util.pushVariables();

        //Environment for internal use
        for (int i = 0; i < simulatorVariables.length; ++i)
            Util.setVariable(simulatorVariables[i], getSimulatorVariable(i));
    }

    /**
     *  Queue commands setting all the simulator variables.
     **/
    void applyEnvironment()
    {
        for (int i = 0; i < simulatorVariables.length; ++i)
            setVariable(simulatorVariables[i], getSimulatorVariable(i));
    }

    void runCommandNoWait(String cmd)
    {
        runCommandInternal(null, cmd);
    }

    void runCommandAndWait(String cmd)
    {
        Object sync = new Object();
        runCommandInternal(sync, cmd);
    }

    /**
     * @param mutex  The object to wait on, or null to not wait.
     * @param cmd    The command to execute.
     */
    private void runCommandInternal(Object mutex, String cmd)
    {
        try
        {
            //Setup initial simulator environment
            filesContents.initBuildCommands();
            setupEnvironment();
            applyEnvironment();

            try
            {
                // Every queued command runs from the workspace directory.
                runCommandWith("cd", filesContents.getWorkspaceFile().getParent());

                runCommand(filesContents.expandBuildStep(cmd));
            }
            finally
            {
                Util.popVariables();
            } //end try/finally

            if (mutex != null)
            {
                synchronized (mutex)
                {
                    filesContents.runBuildCommands(mutex);
                    try
                    {
                        // startBuild is called while this thread holds the monitor of mutex. Any
                        // notify on it must also take that monitor, so it cannot slip in between
                        // startBuild and wait. An interrupt ends the wait, and the method then
                        // returns normally.
                        mutex.wait();
                    }
                    catch (InterruptedException ie)
                    {
                    }
                }
            }
            else
            {
                filesContents.runBuildCommands(null);
            } //end if/else
        }
        catch (IDEError idee)
        {
            ide.showIdeError(idee);
        } //end
    }

    /**
     *  Enqueue the build commands for this project and the projects it depends upon.
     **/
    void build()
        throws IDEError
    {
        //Redundnancy check.
        if (isBuildPending())
            return;

        //Don't attempt to build an indirect entry
        if (entryFor != null)
            return;

        //We need to build projects we depend upon first.
        for (int i = 0; i < dependencies.size(); ++i)
        {
            WorkspaceProjectNode depend = getDependency(i);
            depend.build();
        }

        //Now build this project if needed.
        markBuildPending();
        if (!needsBuildCached())
        {
            ide.getInfoOutput().logWithWord("InfoProjectUpToDate", getDisplayName());
            return;
        }

        //Setup initial simulator environment
        undeploy();
        cleanOutputs(true);
        runCommandWith("echo", Util.format1(ide.getResourceString("InfoStartBuild"), getDisplayName()));
        runCommandWith("cd", workspaceFile.getParent());
        setupEnvironment();
        try
        {
            applyEnvironment();

            if (!resourcesGenerated)
            {
                //Setup callback for tracking results
                runCommandWith("generateResources", this);
            }

            if (preBuild.length() != 0)
            {
                runCommand(filesContents.expandBuildStep(preBuild));
            }

            // A file's custom build runs when its output is missing or older than the file;
            // $srcfile and $dstfile stand for the two.
            for (int i = 0; i < files.size(); i++)
            {
                WorkspaceFileNode node = getFileNode(i);
                File target = node.getCustomBuildFile();
                if (target == null || (target.exists() && target.lastModified() >= node.getFile().lastModified()))
                    continue;
                String command = Util.replaceAll(node.getCustomBuildCommand(), "$srcfile", Util.quote(node.getFile().getPath()));
                runCommand(filesContents.expandBuildStep(Util.replaceAll(command, "$dstfile", Util.quote(target.getPath()))));
            }

            int n = files.size();

            for (int i = 0; i < n; i++)
            {

                WorkspaceFileNode node = getFileNode(i);

                if (node.isEcmascript())
                {
                    runCommandWith("ECMAScriptSyntaxCheck", node.getFile());
                }
            }

            String compile = getRapcCommandFile().getPath() + " " + buildCompileCommand(workspaceFile, false);
            Vector protOptions = packageProtector.toEntries(false);

            // This test mirrors the one in writeMakefileRules. Up to MAX_INDIRECT_FILES entries
            // are appended directly, and beyond that they are written to a file passed as "@name".
            if (files.size() + protOptions.size() <= MAX_INDIRECT_FILES)
            {
                for (int i = 0; i < protOptions.size(); ++i)
                    compile += " " + protOptions.elementAt(i).toString();

                for (int i = 0; i < n; ++i)
                {
                    WorkspaceFileNode node = getFileNode(i);
                    if (node.isNoBuild())
                        continue;
                    File[] fa = node.getFilesToBuild(getDisplayName());
                    for (int j = 0; j < fa.length; ++j)
                        compile += " " + Util.quote(fa[j].getPath());
                }
            }
            else
            {
                //Too many files for the command line, so pass them to the compiler in a file.
                String fn = getDisplayName() + "_sources.files";
                compile += " @" + fn;

                PrintStream sr = null;

                try
                {
                    // The response file is written now, while the compile command itself is only
                    // queued. The file is therefore in place before the queued command runs.
                    File outFile = new File(workspaceFile.getParent() + File.separator + fn);
                    sr = new PrintStream(new FileOutputStream(outFile));
                    for (int i = 0; i < protOptions.size(); ++i)
                        sr.println(protOptions.elementAt(i).toString());
                    for (int i = 0; i < files.size(); ++i)
                    {
                        WorkspaceFileNode fileNode = getFileNode(i);
                        if (fileNode.isNoBuild())
                            continue;
                        File[] fa = fileNode.getFilesToBuild(getDisplayName());
                        for (int j = 0; j < fa.length; ++j)
                            sr.println(Util.quote(fa[j].getPath()));
                    }
                }
                catch (IOException e)
                {
                    ide.showIdeError(new IDEError(e));
                }
            }
            runCommand(compile);

            if (postBuild.length() != 0)
            {
                runCommand(filesContents.expandBuildStep(postBuild));
            }
            runCommandWith("echo", Util.format1(ide.getResourceString("InfoDoneBuild"), getDisplayName()));

            //Setup callback for marking project done
            runCommandWith("notInNeedOfBuild", this);

            //Deploy
            deploy();
        }
        finally
        {
            Util.popVariables();
        } //end try/finally
    }

    /**
     *  Add the specified file from disk into the project. The result
     *  is added to the specified group of files already imported.
     **/
    WorkspaceFileNode addFile(File file)
        throws IDEError
    {
        // Throws exception if file doesn't exist
        Util.checkFileExists(ide, file);
        String path = file.getPath();
        WorkspaceFileNode node = filesContents.newFileNode(this,file);
        // Graphical MIDlet and service projects accept only resource files. Any other file raises
        // an error before the node is added to the list.
        if ((projectType == TYPE_MIDLET_GRAPHICAL ||
            projectType == TYPE_SERVICE) && !node.isResourceFile())
        {
            ide.throwError("ErrorEntryAddFile");
        }

        if (node.getIsResource())
            markJarStale();

        // Treat the resources as already generated
        if (node.isMidpJar())
            setResourcesGenerated();

        //If this is a Java file, update the browser.
        if (javaBrowser != null && file.getName().endsWith(".java"))
            javaBrowser.addNewFile(file, node);

        // Track language resources and resource headers
        if (node.getIsLanguageResource() || node.getIsResourceHeader())
            filesContents.addToResourceSet(node);

        //We want the file to appear somewhere in the project tree, see if
        //we want to create directory nodes to show the relative path.
        filesContents.addNodeToDirectory(directoryNodes, this, node, file, false);
        files.addElement(node);
        invalidate();
        return node;
    }

    /**
     *  Remove leaf file node from the project.
     **/
    void removeFile(WorkspaceFileNode node)
    {
        File file = node.getFile();

        if (node.getIsResource())
            markJarStale();

        // Removing the file also drops it as an application icon and removes its
        // package-protection keys, so no stale references stay behind.
        setAppIcon(file.getPath(), false);
        packageProtector.removeKeysFor(node);

        //If this is a Java file, update the browser.
        if (javaBrowser != null && file.getName().endsWith(".java"))
            javaBrowser.removeFile(file, node);

        // check for goodies to track in indexes
        if (node.getIsLanguageResource() || node.getIsResourceHeader())
            filesContents.removeFromResourceSet(node);

        files.remove(node);

        filesContents.removeNode(node);

        invalidate();
    }

    public ResourceSet getResourceSet()
    {
        return filesContents.getResourceSet();
    }

    /**
     *  Check if this project contains the specified local file.
     **/
    boolean containsFile(File file)
    {
        for (int i = 0; i < files.size(); ++i)
        {
            WorkspaceFileNode node = getFileNode(i);
            // File.equals compares path names, so callers must pass paths normalized the same way
            // loadFromFile does.
            if (node.getFile().equals(file))
                return true;
        }
        return false;
    }

    /**
     *  The node of a file of this project (path compared as in containsFile), or null.
     **/
    WorkspaceFileNode findFileNode(File file)
    {
        for (int i = 0; i < files.size(); ++i)
            if (getFileNode(i).getFile().equals(file))
                return getFileNode(i);
        return null;
    }

    /** The class the new-project wizard made for this project is its MIDlet class. */
    void setClassName(String className)
    {
        setMidletClass(className);
    }

    /**
     *  Return the number of leaf file nodes in this project.
     **/
    public int getNumFiles()
    {
        return files.size();
    }

    /**
     *  Return a vector of all the package names protected
     *  keyed to a particular file
     **/
    Vector getProtectedPackages(WorkspaceFileNode node)
    {
        return packageProtector.getKeyedNames(node);
    }

    /**
     *  Show a dialog allowing for package protection options in this project,
     *  associated with the file node provided.
     **/
    public void protectPackages(WorkspaceFileNode node)
    {
        packageProtector.showProtectDialog(node);
    }

    /**
     *  Remove directory node from this project.
     **/
    void removeDirectoryNode(WorkspaceDirectoryNode dir)
    {
        directoryNodes.remove(dir.getFile());
    }

    AlxBuilder.Application buildAlxInfo(HashMap shared)
    throws IDEError
    {
        // shared carries the vendor across the recursive calls for dependencies. A project with no
        // vendor takes the one last stored, and then the IDE default.
        if (shared == null)
        {
            shared = new HashMap();
        }

        IDEProperties ideprops = ide.getSettings();

        String outputName = getOutputFileNameOrDefault(true);

        if (outputName == null)
        {
            outputName = ideprops.getString("Alx.defaultOutputName");
        }

        // Only the last extension is removed. Example: "App.cod" gives "App" and "App" stays
        // "App".
        int end = (outputName.lastIndexOf('.') == -1) ? outputName.length() : outputName.lastIndexOf('.');

        String outputNamenoext = outputName.substring(0, end);

        HashMap requiredFilesList = new HashMap();

        requiredFilesList.put(outputName, null);

        ResourceSet rs = getResourceSet();

        Vector languages = new Vector();
        // get the .rrh
        String rrhPath = resolveTitleBundlePath();
        if(hasTitleResourceBundle() && hasTitleResources() && rrhPath != null)
        {
            String rrhKey = null;
            try
            {
                File rrhFile = new File(rrhPath);
                String rrhPathAbsolute = rrhFile.getCanonicalPath();
                rrhKey = rrhPathAbsolute.substring(0,rrhPathAbsolute.lastIndexOf('.'));
            }
            catch(IOException e)
            {
                return null;
            }

            // get all of the resources in the group that should have a title
            TreeSet resources = (TreeSet) rs.get(rrhKey);
            if(resources == null)
            {
                resources = new TreeSet();
            }

            IDEResourceBundle rb = new IDEResourceBundle(ide,resources);

            Vector v = new Vector(resources.size());

            IDEResourceCompiler.compileBundle(ide,rb,v);

            // get all of the "languages" for which this title has a name or description
            String titlekey = getTitleResourceBundleKey();
            String descriptionkey = getTitleResourceBundleDescription();

            for (int i = 0; i < v.size(); i++)
            {
                ResourceFile resourceFile = (ResourceFile) v.elementAt(i);
                String lang = resourceFile.resolveLocale().getISO3Language();
                String country = resourceFile.resolveLocale().getCountry();

                // Resource files without an ISO3 language are skipped.
                if(lang == null || lang.length() == 0) continue;

                ResourceLine l = resourceFile.getLine(titlekey);
                String titlevalue = l.getStringValueOf(false);

                l = resourceFile.getLine(descriptionkey);
                String descvalue = l.getStringValueOf(false);

                if( (titlevalue == null || titlevalue.length() == 0) &&
                    (descvalue == null || descvalue.length() == 0))
                {
                    continue;
                }

                languages.addElement(new AlxBuilder.Language(lang,country,titlevalue,descvalue));
            }
        }

        String rrhExtension = ideprops.getString("Alx.rrhextension");

        for (int i = 0; i < files.size(); i++)
        {
          WorkspaceFileNode fileNode = getFileNode(i);
          String name = fileNode.getFullName();

          if(name.endsWith(rrhExtension))
          {
            // get all of the files for this header, and put them in the xml doc
            TreeSet ts = (TreeSet) rs.get(name.substring(0,name.lastIndexOf('.')));
            Object[] array = ts.toArray();

            for (int j = 0; j < array.length; j++)
            {
              if (((String)array[j]).endsWith(rrhExtension) == false)
              {
                String dependentfilename = findProjectContaining((String) array[j]).getOutputFileNameOrDefault(true);
                requiredFilesList.put(dependentfilename, null);
              }
            }
          }
        }

        String vendor = getVendor();

        String key = "VENDOR";

        if(vendor == null || vendor.length() == 0)
        {
            vendor = (String) shared.get(key);

            if(vendor == null)
            {
                vendor = ideprops.getString("Alx.defaultCompanyName");
            }
        }

        shared.put(key,vendor);

        String copyright = "Copyright (c) " + Integer.toString(Calendar.getInstance().get(Calendar.YEAR)) + " " + vendor;

        String vmversion = "1.18";

        Vector dependencies = new Vector();

        for (int i = 0; i < this.dependencies.size(); i++)
        {
            WorkspaceProjectNode dependency = this.getDependency(i);

            // Each dependency gets its own Application built recursively, and they all share the
            // same map.
            dependencies.addElement(dependency.buildAlxInfo(shared));
        }

        Vector alxImports = new Vector();

        for (int i = 0; i < this.alxImports.size(); i++)
        {
            alxImports.addElement(new AlxBuilder.AlxImport((String) this.alxImports.elementAt(i)));
        }

        AlxBuilder.FileSet fs = new AlxBuilder.FileSet("",new Vector(requiredFilesList.keySet()),vmversion);

        return new AlxBuilder.Application(outputNamenoext,getTitle(),getDescription(),getVersion(),vendor,copyright,languages,fs,dependencies,alxImports);
    }

    WorkspaceProjectNode findProjectContaining(String filename)
    {
        for (int i = 0; i < filesContents.getProjectCount(); i++)
        {
            WorkspaceProjectNode p = filesContents.getProject(i);

            if(p.containsFile(new File(filename)))
            {
                return p;
            }
        }

        return null;
    }
}
