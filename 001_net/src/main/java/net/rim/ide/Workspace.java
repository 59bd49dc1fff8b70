package net.rim.ide;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import net.rim.ide.core.CommandLine;
import net.rim.ide.core.DebugAPIHost;
import net.rim.ide.core.IDEBaseProperties;
import net.rim.ide.core.IDEError;
import net.rim.ide.core.InvalidPropertyFileException;
import net.rim.ide.core.Resources;
import net.rim.ide.core.Util;
import net.rim.sdk.util.LocaleUtil;

/**
 * <i>Workspace</i> contains a list of projects loaded from disk and handles
 * some aspects of building them.
 * 
 */
public class Workspace extends WorkspaceTreeNode implements ImplicitRuleHandler {
  /**
   * interface for classes that want to be notified any time the workspace or
   * project goes dirty
   */
  public interface DirtyNotifier {
    /**
     * Called when the workspace goes dirty
     * 
     * @param ws
     *          The workspace
     */
    public void workspaceDirtied(Workspace ws);

    /**
     * Called when a project goes dirty
     * 
     * @param proj
     *          The project
     */
    public void projectDirtied(Project proj);
  }

  private Vector projects = new Vector();

  /** Property list for workspace items (not project items). */
  private IDEBaseProperties properties = new IDEBaseProperties();

  private String baseName;

  private boolean loading;

  private boolean dirty;

  /** Set when the workspace file differs from the file on disk. */
  private boolean differsFromDisk;

  private long lastModifiedTime;

  private Hashtable projectsByName = new Hashtable();

  /** Canonical paths of the runtime libraries. */
  private Vector runtimeLibraryPaths;

  private File homeDir;

  private File compilerFile;

  /**
   * Collection of Strings naming build configurations available for this
   * workspace.
   */
  private Vector buildConfigs;

  /**
   * Collection of active and explicit projects in build.
   */
  private Vector activeProjects = new Vector();

  /**
   * Collection of active projects and their dependencies in build.
   */
  private Vector activeClosure = new Vector();

  private ResourceSet resourceSet = new ResourceSet();

  private Vector buildCommands = null;

  private boolean rimMode;

  private boolean resourcesCompressed;

  private String versionOverride;

  private String vendorOverride;

  private boolean dependenciesInWorkspace;

  /**
   * List of Strings that can be loaded as File objects.
   */
  private Vector importEntries;

  private Vector manifestImportEntries;

  /**
   * Collection of ImplicitBuildRule objects applied at the workspace level.
   */
  private Vector implicitRules;

  /**
   * Loaded from global properties
   * 
   * Collection of ImplicitBuildRule objects applied by default.
   */
  private Vector defaultImplicitRules;

  /** Vector of File objects */
  private Vector projectsNotFound = new Vector();

  private boolean definesDirty;

  private DebugAPIHost ide;

  public void addDirtyNotifier(DirtyNotifier notifier) {
    if (notifier == null) {
      throw new IllegalArgumentException("null notifier");
    }
    dirtyNotifiers.addElement(notifier);
  }

  public boolean removeDirtyNotifier(DirtyNotifier notifier) {
    return dirtyNotifiers.removeElement(notifier);
  }

  void notifyDirty(Workspace ws) {
    for (int i = 0; i < dirtyNotifiers.size(); i++) {
      ((DirtyNotifier) dirtyNotifiers.elementAt(i)).workspaceDirtied(ws);
    }
  }

  void notifyDirty(Project proj) {
    for (int i = 0; i < dirtyNotifiers.size(); i++) {
      ((DirtyNotifier) dirtyNotifiers.elementAt(i)).projectDirtied(proj);
    }
  }

  private SettableProperty generalProperties[] = {
      new SettableLabelProperty() {
        public String getLabel() {
          return Workspace.this.getFile().getPath();
        }
      },
      new SettableStringProperty() {
        void init() {
          setString(getVersionOverride());
        }

        public void commit() {
          setVersionOverride(getString());
        }

        public int getSemantics() {
          return 64;
        }

        public String getLabel() {
          return Resources.get("WorkspaceVersionOverride");
        }
      },
      new SettableStringProperty() {
        void init() {
          setString(getVendorOverride());
        }

        public void commit() {
          setVendorOverride(getString());
        }

        public int getSemantics() {
          return 65;
        }

        public String getLabel() {
          return Resources.get("WorkspaceVendorOverride");
        }
      },
      new SettableFileVectorProperty() {
        void init() {
          setFileVector(getImportVector());
        }

        public void commit() {
          setImportVector(getFileVector());
        }

        public String getLabel() {
          return Resources.get("WorkspaceImportsLabel");
        }

        public int getSemantics() {
          return 62;
        }

        public String getDefaultExtension() {
          return ".jar";
        }
      },
      new SettableVectorProperty() {
        void init() {
          setVector(getDefines());
        }

        public void commit() {
          setDefines(getVector());
        }

        public int getSemantics() {
          return 59;
        }

        public String getLabel() {
          return Resources.get("WorkspaceDefines");
        }
      },
      new SettableBooleanProperty() {
        void init() {
          setBoolean(getDependenciesInWorkspace());
        }

        public void commit() {
          setDependenciesInWorkspace(getBoolean());
        }

        public int getSemantics() {
          return 60;
        }

        public String getLabel() {
          return Resources.get("WorkspaceDependenciesInWorkspace");
        }
      },
      new SettableBooleanProperty() {
        void init() {
          setBoolean(getResourcesCompressed());
        }

        public void commit() {
          setResourcesCompressed(getBoolean());
        }

        public int getSemantics() {
          return 63;
        }

        public String getLabel() {
          return Resources.get("WorkspaceDependenciesCompressResources");
        }
      },
  };

  private SettableProperty rimProperties[] = {
      new SettableFileVectorProperty() {
        void init() {
          setFileVector(Util.stringToFileVector(manifestImportEntries,
              Workspace.this._file));
        }

        public void commit() {
          setManifestImports(Util.fileToStringVector(getFileVector(),
              Workspace.this._file));
        }

        public String getLabel() {
          return Resources.get("WorkspaceManifestImportsLabel");
        }

        public int getSemantics() {
          return 67;
        }

        public String getDefaultExtension() {
          return ".manifest.xml";
        }
      },
  };

  private SettableProperty implicitRuleProperties[] = {
      new SettableImplicitBuildRuleVectorProperty() {
        void init() {
          setImplicitBuildRuleVector(getImplicitRules());
        }

        public void commit() {
          setImplicitRules(getImplicitBuildRuleVector());
        }

        public int getSemantics() {
          return 61;
        }

        public String getLabel() {
          return Resources.get("WorkspaceOptionsEditRule");
        }
      }, };

  private SettablePropertyGroup propertyGroups[] = {
      new SettablePropertyGroup() {
        public String getLabel() {
          return Resources.get("WorkspaceGeneralProperties");
        }

        public SettableProperty[] getProperties() {
          return generalProperties;
        }

        public boolean isRIMOnly() {
          return false;
        }
      },
      new SettablePropertyGroup() {
        public String getLabel() {
          return Resources.get("WorkspaceImplicitRules");
        }

        public SettableProperty[] getProperties() {
          return implicitRuleProperties;
        }

        public boolean isRIMOnly() {
          return false;
        }
      },
      new SettablePropertyGroup() {
        public String getLabel() {
          return Resources.get("WorkspaceRIMProperties");
        }

        public SettableProperty[] getProperties() {
          return rimProperties;
        }

        public boolean isRIMOnly() {
          return true;
        }
      }, };

  /** result code from runBuildCommands */
  public static final int BUILD_OK = 0;

  /** result code from runBuildCommands */
  public static final int BUILD_STOPPED = -1;

  private Vector dirtyNotifiers = new Vector();

  /**
   * The first match wins, so each semantic number must be unique across all groups.
   */
  static SettableProperty getSettableProperty(
      SettablePropertyGroup propertyGroups[], int semantic) {
    int j;
    SettablePropertyGroup.init(propertyGroups);
    for (int i = 0; i < propertyGroups.length; i++) {
      SettableProperty tmpProperties[] = propertyGroups[i].getProperties();
      for (j = 0; j < tmpProperties.length; j++) {
        SettableProperty prop = tmpProperties[j];
        if (prop.getSemantics() == semantic) {
          return prop;
        }
      }
    }
    return null;
  }

  public SettableProperty getSettableProperty(int semantic) {
    return getSettableProperty(propertyGroups, semantic);
  }

  /**
   * Return a list of all SettableProperty objects associated with this object.
   * 
   * @return Property list.
   */
  public SettablePropertyGroup[] getSettableProperties() {
    SettablePropertyGroup.init(propertyGroups);
    // The RIM-only group is hidden outside RIM mode.
    if (!getInRIMMode())
      return SettablePropertyGroup.removeRIMOnlyElements(propertyGroups);
    return propertyGroups;
  }

  /**
   * Expand environment variables in a file name and return the canonical file.
   * 
   * @param fileName
   *          The file name.
   * @return The canonical file.
   */
  static File makeCanonicalFile(String fileName) {
    File f = new File(Util.replaceEnvVars(fileName));
    return Util.getCanonicalFile(f);
  }

  void classifySettableProperties() {
    for (int i = 0; i < rimProperties.length; i++) {
      rimProperties[i].setClassification(1);
    }
  }

  /**
   * Load a workspace from disk, attaching the given IDE.
   * 
   * @param f
   *          The workspace file on disk.
   * @param ide
   *          The IDE to attach
   * @exception IDEError
   *              If parsing problem.
   */
  public Workspace(File f, DebugAPIHost ide) throws IDEError,
      InvalidPropertyFileException {
    this(f, true, ide);
  }

  /**
   * Load a workspace from disk.
   * 
   * @param f
   *          The workspace file on disk.
   * @exception IDEError
   *              If parsing problem.
   */
  public Workspace(File f) throws IDEError, InvalidPropertyFileException {
    this(f, true, null);
    classifySettableProperties();
  }

  /**
   * Creates a new Workspace object with the given name.
   */
  Workspace(String s) {
    super(s);
    classifySettableProperties();
    ide = SkyHook.TheIDE;
  }
  /**
   * Load a workspace from disk
   * 
   * @param f
   *          The workspace file on disk.
   * @exception IDEError
   *              If parsing problem.
   */
  Workspace(File f, boolean doLoad, DebugAPIHost ide) throws IDEError,
      InvalidPropertyFileException {
    // The file is created if missing, so the property load below reads an empty file instead of
    // failing.
    super(f, Util.makeRelative(f, f));
    if (ide == null) {
      this.ide = SkyHook.TheIDE;
    } else {
      this.ide = ide;
    }
    classifySettableProperties();

    projectsNotFound = new Vector();
    try {
      if (!f.exists()) {
        f.createNewFile();
      }
    } catch (IOException ioe) {
      throw new IDEError(ioe);
    }
    baseName = f.getName();
    // "foo.jdw" gives "foo"; baseName keys the Private active list and names the manifest.
    if (baseName.endsWith(".jdw"))
      baseName = baseName.substring(0, baseName.length() - 4);
    runtimeLibraryPaths = new Vector();
    Vector runtimeLibraries = this.ide.getProperties().getStringVectorProperty(
        "RuntimeLibraries");
    for (int i = 0; i < runtimeLibraries.size(); i++) {
      runtimeLibraryPaths.addElement(makeCanonicalFile(
          runtimeLibraries.elementAt(i).toString()).getPath());
    }
    defaultImplicitRules = new Vector();
    Util.addVector(defaultImplicitRules,
        stringToImplicitBuildRuleVector(this.ide.getProperties()
            .getStringVectorProperty("ImplicitRules")));
    homeDir = Util.getCanonicalFile(new File(this.ide.getHomePath()));
    compilerFile = makeCanonicalFile(this.ide.getProperties()
        .getStringProperty("RapcCommand"));
    rimMode = this.ide.getInRIMMode();
    // With doLoad false, the fields filled from properties (imports, configurations, rules) stay
    // null.
    if (!doLoad) {
      return;
    }
    // Suppresses setDirty during loading; it is reset in finally even if a project fails to load.
    loading = true;
    try {
      loadProperties();

      Vector projectNames = getProjectNames();
      int numProjects = projectNames.size();
      for (int i = 0; i < numProjects; i++) {
        String projName = projectNames.elementAt(i).toString();
        String name = Util.makeAbsolute(projName, _file);
        f = new File(name);
        f = Util.getCanonicalFile(f);
        // Missing project files are collected rather than thrown; see getProjectsNotFound and
        // loadFoundProject.
        if (!f.exists()) {
          projectsNotFound.addElement(f);
        } else {
          loadProject(new Project(f, this));
        }
      }
      // Dependencies are linked only after every project is loaded, since a project may name one
      // listed after it.
      loadDependencies();
      // Load the active projects in "Release" state.
      loadActiveProjects("Release");
    } finally {
      loading = false;
    }
  }

  public DebugAPIHost getIDE() {
    return ide;
  }

  public File[] getProjectsNotFound() {
    File[] f = new File[projectsNotFound.size()];
    for (int i = 0; i < f.length; i++) {
      f[i] = (File) projectsNotFound.elementAt(i);
    }
    return f;
  }

  public void loadFoundProject(File f) throws IDEError {
    if (!f.exists()) {
      throw new IDEError(f + " not found");
    }
    Project proj = new Project(f, this);
    loadProject(proj);
    setDependencies(proj);
    clearDependsOnCaches();
  }

  public File getFile() {
    return super.getFile();
  }

  public String getDisplayName() {
    return super.getDisplayName();
  }

  public boolean getDirty() {
    return dirty;
  }

  public boolean getDifferentFromFileOnDisk() {
    return differsFromDisk;
  }

  public int getNumProjects() {
    return projects.size();
  }

  public Project getProject(int i) {
    return (Project) projects.elementAt(i);
  }

  public void addProject(Project proj) throws IDEError {
    projects.add(proj);
    projectsByName.put(proj.getDisplayName(), proj);
    setDependencies(proj);
    setDirty();
  }

  /**
   * The project is also dropped from every stored configuration list. buildConfigs never holds
   * "Private", so the per-user list is left as it is.
   */
  public void removeProject(Project proj) {
    if (projects.contains(proj)) {
      projectsByName.remove(proj.getDisplayName());
      projects.remove(proj);
      setDirty();

      removeActiveProject(proj);
      // Also remove active project from other build configs.
      for (int i = 0; i < buildConfigs.size(); i++) {
        String config = (String) buildConfigs.elementAt(i);
        Vector configProjects = getActiveProjects(config);
        if (configProjects != null) {
          configProjects.remove(proj);
          saveActiveProjects(configProjects, config);
        }
      }

    }
  }

  public String getVersionOverride() {
    return versionOverride;
  }

  /**
   * The version affects every project's resources, so all of them are marked for rebuild. A null
   * argument throws.
   */
  public void setVersionOverride(String version) {
    if (!version.equals(versionOverride)) {
      versionOverride = version;
      adjustRapcOptions();
      for (int i = 0; i < getNumProjects(); i++) {
        getProject(i).setResourcesDirty();
      }
      setDirty();
    }
  }

  public String getVendorOverride() {
    return vendorOverride;
  }

  public void setVendorOverride(String vendor) {
    if (!vendor.equals(vendorOverride)) {
      vendorOverride = vendor;
      adjustRapcOptions();
      for (int i = 0; i < getNumProjects(); i++) {
        getProject(i).setResourcesDirty();
      }
      setDirty();
    }
  }

  /**
   * Matches by base name only: "a/foo.jdp" and "b/foo.jdp" both match a project named foo.
   */
  public boolean containsProject(File f) {
    String name = f.getName();
    if (name.endsWith(".jdp")) {
      name = name.substring(0, name.length() - 4);
    }
    return projectsByName.get(name) != null;
  }

  public void autoSave() throws IDEError {
    save(false);
  }

  public void save() throws IDEError {
    save(true);
  }

  public void restoreFromBackup() {
    Util.restoreFromBackup(_file);
    lastModifiedTime = _file.lastModified();

    for (int i = 0; i < getNumProjects(); i++) {
      getProject(i).restoreFromBackup();
    }
  }

  /**
   * Clean this workspace
   * 
   * @param handler
   *          Handler to use for running clean.
   */
  public void cleanAll(BuildHandler handler) throws IDEError {
    for (int i = getNumProjects() - 1; i >= 0; i--) {
      getProject(i).clean();
    }
    runBuildCommands(handler);
  }

  /**
   * Do an incremental build of all projects.
   * 
   */
  public void buildAll() throws IDEError {
    Project project;
    // Excluded projects outside the active set are undeployed first; commands are then queued for
    // the rest.
    clearNeedsBuildCache();

    for (int i = 0; i < getNumProjects(); i++) {
      project = getProject(i);
      if (project.getExcludeFromBuildAll()
          && !isInActiveSet(project)) {
        project.unDeploy();
      }
    }
    for (int i = 0; i < getNumProjects(); i++) {
      project = getProject(i);
      // Only build included projects
      if (!project.getExcludeFromBuildAll()
          || isInActiveSet(project)) {
        project.calculateBuildCommands(getBuildCommands());
      }
    }
  }

  /**
   * Do an incremental build of all active projects plus sub projects.
   * 
   */
  public void buildActive() throws IDEError {
    Project project;
    clearNeedsBuildCache();

    for (int i = 0; i < getNumProjects(); i++) {
      project = getProject(i);
      if (!isInActiveSet(project)) {
        project.unDeploy();
      }
    }
    for (int i = 0; i < getNumProjects(); i++) {
      project = getProject(i);
      if (isInActiveSet(project)) {
        project.calculateBuildCommands(getBuildCommands());
      }
    }
  }

  /**
   * Clear the project needs-build caches in preparation for a build.
   */
  public void initBuildCommands() {
    clearNeedsBuildCache();
  }

  /**
   * Handle build commands generated by builds.
   * 
   * @param handler
   *          Build handler to display status.
   * @return BUILD_OK on success, otherwise a non-zero result code.
   */
  public int runBuildCommands(BuildHandler handler) {
    markProjectsUnVisited();
    int rc = runBuildCommands(buildCommands, handler);
    // The queue is used once; getBuildCommands creates a fresh Vector for the next build.
    buildCommands = null;
    return rc;
  }

  int runBuildCommands(Vector buildCommands, BuildHandler handler) {
    int rc = BUILD_OK;
    int numCommands = 0;
    boolean deploy = false;
    if (buildCommands != null) {
      numCommands = buildCommands.size();
    }
    handler.startBuild();
    try {
      handler.buildStarted();
      for (int i = 0; i < numCommands; i++) {
        if (handler.stopBuilding()) {
          rc = BUILD_STOPPED;
          break;
        }
        Object cmd[] = (Object[]) buildCommands.elementAt(i);
        String cmdName = (String) cmd[0];
        // Compared by reference, not with equals(). String literals are interned, so this matches
        // only when the command was queued with this same literal.
        if (cmdName == "*internal*projectDeploy")
          deploy = true;
        rc = handler.runCommand(cmdName, cmd[1], cmd[2]);
        if (rc == BUILD_OK) {
          continue;
        } else if (rc == BUILD_STOPPED) {
          // A command that itself returns BUILD_STOPPED is reported as Integer.MAX_VALUE. That way
          // BUILD_STOPPED from this method always means the handler asked to stop between
          // commands. Any other non-zero code also ends the loop.
          rc = Integer.MAX_VALUE;
        }
        break;
      }
      // The workspace manifest is regenerated whenever a deploy command was reached, even if that
      // command or a later one failed. A manifest error replaces the result with 1.
      if (deploy)
        try {
          generateXMLManifest();
        } catch (IDEError ex) {
          handler.errorUnexpectedThrowable("*internal*workspaceXMLManifest",
              ex);
          rc = 1;
        }
      // buildStopped is skipped when an exception escapes, but doneBuild below always runs, so
      // startBuild and doneBuild stay paired.
      handler.buildStopped();
    } finally {
      handler.doneBuild();
    }
    return rc;
  }

  /**
   * Get the build configurations available for this workspace.
   * 
   * @return Vector of Strings.
   */
  public Vector getBuildConfigurations() {
    // Returns an empty list until properties are loaded. Otherwise "Private" comes first, followed
    // by the stored configurations.
    Vector v = new Vector();
    if (buildConfigs == null)
      return v;
    v.addElement("Private");
    Util.addVector(v, buildConfigs);
    return v;
  }

  /**
   * Add a new build configuration.
   * 
   * @param name
   *          Name of the build config.
   */
  public void addBuildConfig(String name) {
    if (buildConfigs.contains(name))
      return;
    buildConfigs.addElement(name);
    setDirty();
  }

  /**
   * Remove a new build configuration.
   * 
   * @param name
   *          Name of the build config.
   */
  public void removeBuildConfig(String name) {
    if (!buildConfigs.contains(name))
      return;
    buildConfigs.remove(name);
    setDirty();
  }

  /**
   * Load the active projects by looking at the properties file.
   */
  public void loadActiveProjects(String config) {
    loadActiveProjects(getActiveProjectNames(config));
  }

  /**
   * Return the set of projects that are active in the given build configuraton.
   * 
   * @param config
   *          The build configuration name.
   * @return Vector of Project objects.
   */
  public Vector getActiveProjects(String config) {
    Vector v = new Vector();
    loadActiveProjectsInto(v, getActiveProjectNames(config));
    return v;
  }

  /**
   * Return the active projects in the given build configuration together with
   * their dependencies, in build order.
   * 
   * @param config
   *          The build configuration name.
   * @return Vector of Project objects.
   */
  public Vector getActiveProjectsAndDependenciesInBuildOrder(String config) {
    Vector active = new Vector();
    // Loads into a fresh list, so the workspace's own active set is untouched.
    loadActiveProjectsInto(active, getActiveProjectNames(config));
    Vector v = new Vector();
    for (int i = 0; i < active.size(); i++) {
      ((Project) active.elementAt(i)).addWithDependencies(v);
    }
    return v;
  }

  /**
   * Return the set of projects that are active in the given build configuraton.
   * 
   * @param config
   *          The build configuration name.
   * @return Vector of String objects.
   */
  Vector getActiveProjectNames(String config) {
    // "Private" is per-user and lives in the IDE properties, keyed by the workspace base name,
    // e.g. "fooActiveProjects" for foo.jdw. Other configurations live in the workspace file, e.g.
    // "DebugActiveProjects".
    if (config.equals("Private")) {
      return ide.getProperties().getStringVectorProperty(
          baseName + "ActiveProjects");
    } else {
      return properties.getStringVectorProperty(config + "ActiveProjects");
    }
  }

  /**
   * Save the active project list to the properties file.
   */
  public void saveActiveProjects(String config) {
    saveActiveProjectsFor(activeProjects, config);
  }

  private void saveActiveProjectsFor(Vector active, String config) {
    if (config == null || config.length() == 0)
      return;
    // Writing the Private list never dirties the workspace. Other configurations dirty it only
    // when the put reports a change.
    if (config.equals("Private")) {
      Project.putRelativeNameVectorProperty(ide.getProperties(), baseName
          + "ActiveProjects", active);
    } else {
      if (Project.putRelativeNameVectorProperty(properties, config
          + "ActiveProjects", active)) {
        setDirty();
      }
    }
  }

  /**
   * Save a vector of active projects.
   * 
   * @param active
   *          Vector of active projects.
   * @param config
   *          Build configuration to save in.
   */
  public void saveActiveProjects(Vector active, String config) {
    saveActiveProjectsFor(active, config);
  }

  /**
   * Determine whether the given project is in the set of active projects.
   * 
   * @param proj
   *          The project to check.
   * @return True if the project is currently considered active (see
   *         setActiveProject)
   */
  public boolean isActiveProject(Project proj) {
    return activeProjects.contains(proj);
  }

  /**
   * Determine whether the given project is in the set of active projects or a
   * dependency thereof.
   * 
   * @param proj
   *          The project to check.
   * @return True if the project is currently in the active set.
   */
  public boolean isInActiveSet(Project proj) {
    return activeClosure.contains(proj);
  }

  /**
   * Set the given project as active.
   * 
   * @param project
   *          The project to make active.
   */
  public void setActiveProject(Project project) {
    setActiveProject(project, "");
  }

  /**
   * Set the given project as active.
   * 
   * @param project
   *          The project to make active.
   * @param config
   *          Build configuration to work with.
   */
  public void setActiveProject(Project project, String config) {
    if (!activeProjects.contains(project)) {
      activeProjects.addElement(project);
      calculateClosedActiveSet();
      // The one-argument overload passes "", which is not "Private", so it always dirties the
      // workspace.
      if (!config.equals("Private")) {
        setDirty();
      }
    }
  }

  /**
   * Clear the given project as active.
   * 
   * @param proj
   *          The project to check.
   */
  public void removeActiveProject(Project proj) {
    removeActiveProject(proj, "");
  }

  public void removeActiveProject(Project proj, String config) {
    if (activeProjects.contains(proj)) {
      activeProjects.remove(proj);
      calculateClosedActiveSet();

      if (!config.equals("Private")) {
        setDirty();
      }
    }
  }

  public Vector getProjectsInBuildOrder() {
    Vector v = new Vector();
    for (int i = 0; i < getNumProjects(); i++) {
      getProject(i).addWithDependencies(v);
    }
    return v;
  }

  void setActiveProjects(Vector v) {
    activeProjects.clear();
    Util.addVector(activeProjects, v);
    calculateClosedActiveSet();
    setDirty();
  }

  /**
   * activeClosure grows while it is walked, so dependencies of added dependencies are visited too,
   * giving the transitive closure. Example: A is active, A depends on B and B on C, which gives
   * [A, B, C]. Each project appears once.
   */
  void calculateClosedActiveSet() {
    activeClosure = new Vector();
    for (int i = 0; i < activeProjects.size(); i++) {
      activeClosure.addElement(activeProjects.elementAt(i));
    }
    for (int i = 0; i < activeClosure.size(); i++) {
      Project proj = (Project) activeClosure.elementAt(i);
      for (int j = 0; j < getNumProjects(); j++) {
        Project other = getProject(j);
        if (proj.dependsDirectlyOn(other)) {
          if (!activeClosure.contains(other)) {
            activeClosure.addElement(other);
          }
        }
      }
    }
  }

  public Vector getActiveProjects() {
    // Returns a copy; changes to it do not affect the active set.
    Vector v = new Vector();
    Util.addVector(v, activeProjects);
    return v;
  }

  private void loadActiveProject(Vector relativeNameVector, Project project) {
    loadActiveProjectInto(activeProjects, relativeNameVector, project);
  }

  void loadActiveProjectInto(Vector active, Vector relativeNameVector,
      Project project) {
    // Entry projects are never active, even when marked always-build.
    if (project.getEntryFor() != null) {
      // If the project is an internal entry project, it's not an
      // active project.
      return;
    }
    // Always-build projects are active whatever the saved names say.
    if (project.getAlwaysBuild()
        || relativeNameVector.contains(project.getRelativeName())) {
      active.add(project);
    }
  }

  void loadActiveProjects(Vector relativeNameVector) {
    loadActiveProjectsInto(activeProjects, relativeNameVector);
    calculateClosedActiveSet();
  }

  void loadActiveProjectsInto(Vector active, Vector relativeNameVector) {
    // Cleared first, so the result reflects only the given names.
    active.clear();
    for (int i = 0; i < getNumProjects(); i++) {
      loadActiveProjectInto(active, relativeNameVector, getProject(i));
    }
  }

  /**
   * Get the whether dependencies are loaded to within this workspace.
   */
  public boolean getDependenciesInWorkspace() {
    return dependenciesInWorkspace;
  }

  /**
   * Set the dependencies to be within this workspace.
   */
  public void setDependenciesInWorkspace(boolean inws) {
    // Each project's DependsOn list moves between the project file and the workspace file, stored
    // there as "<name>DependsOn". Both files become dirty.
    if (inws != dependenciesInWorkspace) {
      dependenciesInWorkspace = inws;
      for (int i = 0; i < getNumProjects(); i++) {
        Project p = getProject(i);
        if (inws) {
          setDependsOn(p.getDisplayName(), p.getDependsOnVector());
          p.getProperties().remove("DependsOn");
        } else {
          p.getProperties().putStringVectorProperty("DependsOn",
              p.getDependsOnVector());
          properties.remove(p.getDisplayName() + "DependsOn");
        }
        p.setDirty();
      }
      setDirty();
    }
  }

  /**
   * Remove an import jar library from this workspace.
   * 
   * @param f
   *          The file.
   */
  public boolean removeImport(File f) {
    String name = Util.makeRelative(f, getFile());
    if (!importEntries.remove(name)) {
      return false;
    }
    setDirty();
    return true;
  }

  /**
   * Add an import jar library to this workspace.
   * 
   * @param f
   *          The file.
   */
  public boolean addImport(File f) {
    String name = Util.makeRelative(f, getFile());
    return addImport(name);
  }

  boolean addImport(String name) {
    if (importEntries.contains(name)) {
      return false;
    }
    importEntries.addElement(name);
    setDirty();
    return true;
  }

  void addRuntimeLibs(Vector newV) {
    for (int i = 0; i < runtimeLibraryPaths.size(); i++) {
      newV.addElement(Util.getCanonicalFile(new File(runtimeLibraryPaths.elementAt(i).toString())));
    }
  }

  /**
   * Replace the import list and clear the manifest imports.
   * 
   * @param v
   *          Vector of Strings.
   */
  void overrideImports(Vector v) {
    // Keeps the caller's Vector itself, so later changes to it show through.
    importEntries = v;
    manifestImportEntries.clear();
  }

  /**
   * Map a list of import Files to the list to be presented to the user. This
   * involves replacing the <runtime> variable and removing <none>.
   * 
   * @param v
   *          What to map, Vector of Files.
   * @return The mapped list.
   */
  Vector mapImportVectorToFileVector(Vector v) {
    Vector newV = new Vector();
    if (v.size() == 0) {
      addRuntimeLibs(newV);
    } else {
      for (int i = 0; i < v.size(); i++) {
        if (v.elementAt(i).toString().equals("<none>")) {
          continue;
        } else if (v.elementAt(i).toString().equals("<runtime>")) {
          addRuntimeLibs(newV);
        } else {
          newV.addElement(v.elementAt(i));
        }
      }
    }
    return newV;
  }

  /**
   * Get the list of import jar libraries for this workspace.
   * 
   * @return Vector of File objects.
   */
  public Vector getImportVector() {
    int numImports = importEntries.size();
    Vector v = new Vector(numImports);
    for (int i = 0; i < numImports; i++) {
      String fileName = importEntries.elementAt(i).toString();
      // Markers stay bare Files so mapImportVectorToFileVector can recognise them.
      if (fileName.equals("<none>") || fileName.equals("<runtime>")) {
        v.addElement(new File(fileName));
      } else {
        v.addElement(new File(Util.makeAbsolute((String) importEntries
            .elementAt(i), getFile())));
      }
    }
    return mapImportVectorToFileVector(v);
  }

  /**
   * Map a list of Files from the user into a list of import Files. This
   * involves substituting <runtime> if all runtime libraries are in the list,
   * or using <none> for an empty list.
   * 
   * @param v
   *          What to map, Vector of Files.
   * @return The mapped list.
   */
  Vector mapFileVectorToImportVector(Vector v) {
    Vector newV = new Vector();
    if (v.size() == 0) {
      newV.addElement(new File("<none>"));
      return newV;
    }
    Vector imports = new Vector();
    for (int i = 0; i < v.size(); i++) {
      imports.addElement(Util.getCanonicalFile((File) v.elementAt(i)));
    }
    Vector runtimeLibs = new Vector();
    for (int i = 0; i < runtimeLibraryPaths.size(); i++) {
      runtimeLibs.addElement(Util.getCanonicalFile(new File(
          runtimeLibraryPaths.elementAt(i).toString())));
    }
    for (int i = 0; i < imports.size(); i++) {
      if (runtimeLibs.removeElement(imports.elementAt(i))) {
        continue;
      }
    }
    if (runtimeLibs.size() != 0) {
      // Returns the caller's Files as given, not the canonical copies.
      Util.addVector(newV, v);
      return newV;
    }
    for (int i = 0; i < runtimeLibraryPaths.size(); i++) {
      imports.removeElement(Util.getCanonicalFile(new File(
          runtimeLibraryPaths.elementAt(i).toString())));
    }
    imports.addElement(new File("<runtime>"));
    return imports;
  }

  /**
   * Set the list of import jar libraries for this workspace.
   * 
   * @param v
   *          Vector of File or String objects for the jar libraries.
   */
  public void setImportVector(Vector v) {
    v = mapFileVectorToImportVector(v);
    for (int i = v.size() - 1; i >= 0; i--) {
      v.setElementAt(Util.makeRelative(v.elementAt(i).toString(), getFile()), i);
    }
    // Rewritten only on a real change. addImport drops duplicate names, so duplicates from the
    // caller collapse.
    if (Util.stringVectorsDiffer(v, importEntries)) {
      importEntries.removeAllElements();
      for (int i = 0; i < v.size(); i++)
        addImport((String) v.elementAt(i));
      setDirty();
    }
  }

  /**
   * Get the list of manifest imports
   * 
   * @return File objects for the manifests.
   */
  public Vector getManifestImports() {
    Vector v = new Vector();
    for (int i = 0; i < manifestImportEntries.size(); i++) {
      // Environment variables are expanded and relative entries are resolved against the workspace
      // directory.
      File f = new File(Util.replaceEnvVars((String) manifestImportEntries.elementAt(i)));
      if (!f.isAbsolute())
        f = new File(getFile().getParent(), f.toString());
      v.addElement(f);
    }
    return v;
  }

  /**
   * Set the list of manifest imports
   * 
   * @param manifestImports
   *          Paths of the manifests.
   */
  private void setManifestImports(Vector manifestImports) {
    // Make paths relative if possible
    manifestImports = Util.makeRelativeVector(manifestImports, _file);
    if (!Util.stringVectorsDiffer(manifestImports, manifestImportEntries))
      return;
    manifestImportEntries = manifestImports;
    setDirty();
  }

  /**
   * Obtain file list of import jar libraries and any exports from imported
   * manifests
   */
  public Vector getImportJars() throws IDEError {
    // An unreadable manifest fails the whole call here, while getImportDependencies only logs it
    // and skips it.
    Vector v = new Vector(getImportVector());

    // Determine all the contained jars in the imported manifests.
    Vector manifestImports = getManifestImports();
    for (int i = 0; i < manifestImports.size(); i++) {
      File f = (File) manifestImports.elementAt(i);
      try {
        WorkspaceXMLManifest manifest = new WorkspaceXMLManifest(f);
        v.addAll(manifest.getExports());
      } catch (Exception ex) {
        throw new IDEError("Error: could not load imported manifest " + f + "\n");
      }
    }
    return v;
  }

  /**
   * Obtain file list of import jar libraries and any dependencies from
   * imported manifests
   */
  public Vector getImportDependencies(boolean ant) {
    Vector v = new Vector(getImportVector());

    // Determine all the dependency jars in the imported manifests.
    Vector manifestImports = getManifestImports();
    for (int i = 0; i < manifestImports.size(); i++) {
      File f = (File) manifestImports.elementAt(i);
      try {
        WorkspaceXMLManifest manifest = new WorkspaceXMLManifest(f);
        v.addAll(manifest.getDependencies(ant));
      } catch (Exception ex) {
        ide.printDebugMessage("Error: could not load imported manifest " + f
            + "\n");
      }
    }
    return v;
  }

  /**
   * Notification that the workspace is now dirty.
   */
  public void notifyDirty() {
  }

  /**
   * Get the implicit rules applied to this workspace.
   */
  public Vector getImplicitRules() {
    // Shallow copy: the Vector is new but the rule objects are shared.
    return (Vector) implicitRules.clone();
  }

  /**
   * Set the implicit rules applied to this workspace.
   */
  public void setImplicitRules(Vector rules) {
    // Rules are compared by their string form; the given Vector itself is kept, not a copy.
    if (Util.stringVectorsDiffer(implicitBuildRuleToStringVector(rules),
        implicitBuildRuleToStringVector(implicitRules))) {
      implicitRules = rules;
      setDirty();
    }
  }

  /**
   * Set the whether to compress rapc resources.
   */
  public void setResourcesCompressed(boolean doCompress) {
    if (doCompress != resourcesCompressed) {
      resourcesCompressed = doCompress;
      adjustRapcOptions();
      setDirty();
    }
  }

  /**
   * Get whether to compress rapc resources.
   */
  public boolean getResourcesCompressed() {
    // Read back from the option text rather than the field. It is true when "resource_compress"
    // appears anywhere in that text or "-cr" is one of its options.
    String rapcOptions = getRapcOptions();
    if (rapcOptions.indexOf("resource_compress") != -1)
      return true;
    StringTokenizer t = new StringTokenizer(rapcOptions, " ");
    while (t.hasMoreTokens()) {
      if (t.nextToken().equals("-cr"))
        return true;
    }
    return false;
  }

  /**
   * Existing compression and resource version flags are stripped first, so repeated calls never
   * stack them. Example: compressed with versionOverride "4.2.1" adds -rv=421 and -cr to the
   * remaining options.
   */
  void adjustRapcOptions() {
    CommandLine cl = new CommandLine(getRapcOptions());
    cl.removeMatchStartsWith("-cr");
    cl.removeMatchStartsWith("-resource_compress");
    cl.removeMatchStartsWith("-rv");
    cl.removeMatchStartsWith("-resource_version");
    if (resourcesCompressed) {
      StringBuffer sb = new StringBuffer();
      int ver = parseRapcVersion(versionOverride);
      if (ver > 0) {
        sb.append('-');
        sb.append("rv");
        sb.append('=');
        sb.append(ver);
        cl.addUniqueFlags(sb.toString());
      }
      cl.addUniqueFlags("-cr");
    }
    setRapcOptions(cl.toString());
  }

  /**
   * Convert a version string to a Rapc version number.
   * 
   * @param txt
   *          The version string.
   * @return The version as an int (e.g., 400).
   */
  private static int parseRapcVersion(String txt) {
    // Only digits are kept, so "4.2.1" gives 421 and "v4.5 beta" gives 45. Null, no digits, or
    // more digits than an int can hold all give -1.
    if (txt == null) {
      return -1;
    }
    txt = txt.trim();
    int len = txt.length();
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < len; i++) {
      char c = txt.charAt(i);
      if (Character.isDigit(c)) {
        sb.append(c);
      }
    }
    txt = sb.toString();
    if (txt.length() == 0) {
      return -1;
    }
    int ver = -1;
    try {
      ver = Integer.parseInt(txt);
    } catch (NumberFormatException nfe) {
    }
    return ver;
  }

  boolean getInRIMMode() {
    return rimMode;
  }

  File getHomeDir() {
    return homeDir;
  }

  File getCompiler() {
    return compilerFile;
  }

  boolean getIsLoading() {
    return loading;
  }

  void setLoading(boolean loading) {
    this.loading = loading;
  }

  /**
   * Nothing is marked dirty while loading. The backup is taken only on the first clean-to-dirty
   * change, so it holds the file as it was before the first edit. differsFromDisk is set on every
   * change so the next autosave writes again.
   */
  void setDirty() {
    if (!loading) {
      notifyDirty();
      if (!dirty) {
        notifyDirty(this);
        Util.createBackup(getFile());
        dirty = true;
      }
      differsFromDisk = true;
    }
  }

  public long getLastModified() {
    return lastModifiedTime;
  }

  public void setLastModified(long lastModified) {
    lastModifiedTime = lastModified;
  }

  boolean loadProject(Project proj) throws IDEError {
    projects.add(proj);
    projectsByName.put(proj.getDisplayName(), proj);
    setDirty();
    return true;
  }

  Vector getDefaultImplicitRules() {
    return defaultImplicitRules;
  }

  /**
   * The defines comparison has to read the old options before they are overwritten below. It is
   * symmetric, so argument order does not matter.
   */
  void setRapcOptions(String options) {
    if (options.equals(properties.getStringProperty("RapcOptions"))) {
      return;
    }
    if (setDefinesDirty(options, getRapcOptions())) {
      definesDirty = true;
    }
    properties.putStringProperty("RapcOptions", options);
    setDirty();
  }

  String getRapcOptions() {
    return properties.getStringProperty("RapcOptions");
  }

  void setOutDir(String outDir) {
    properties.putStringProperty("OutDir", outDir);
    for (int i = 0; i < getNumProjects(); i++) {
      getProject(i).setOutputFile();
    }
  }

  void loadDependencies() throws IDEError {
    for (int i = 0; i < getNumProjects(); i++) {
      setDependencies(getProject(i));
    }
    clearDependsOnCaches();
  }

  /**
   * Unknown names are ignored. A named project whose type is not 2 marks this project dirty
   * instead of becoming a dependency.
   */
  void setDependencies(Project project) throws IDEError {
    Vector v = project.getDependencyNames();
    for (int j = 0; j < v.size(); j++) {
      Project other = (Project) projectsByName.get((String) v.elementAt(j));
      if (other != null) {
        if (other.getType() != 2) {
          project.setDirty();
        } else {
          project.setDependency(other, true, false);
        }
      }
    }
    Project entryFor = (Project) projectsByName.get(project.getEntryForName());
    if (entryFor == null) {
      return;
    }
    // The entry-for link comes from saved data, so restoring it does not dirty the project.
    project.setEntryForButDontMarkDirty(entryFor);
  }

  void clearDependsOnCaches() {
    for (int i = 0; i < getNumProjects(); i++) {
      getProject(i).clearDependsOnCache();
    }
  }

  Vector getProjectNames() {
    return properties.getStringVectorProperty("Projects");
  }

  void loadProperties() throws IDEError, InvalidPropertyFileException {
    try {
      properties.load(_file);
    } catch (IOException ioe) {
      throw new IDEError(ioe);
    }
    // A leftover backup means the last session ended without an explicit save, so the workspace
    // opens dirty.
    dirty = Util.hasBackup(_file);
    differsFromDisk = false;
    lastModifiedTime = _file.lastModified();
    buildConfigs = properties.getStringVectorProperty("BuildConfigurations");
    versionOverride = properties.getStringProperty("VersionOverride");
    // Derived from the RapcOptions just loaded, not read from a stored flag.
    resourcesCompressed = getResourcesCompressed();
    vendorOverride = properties.getStringProperty("VendorOverride");
    dependenciesInWorkspace = properties.getBoolProperty("DependenciesInWorkspace");
    importEntries = properties.getStringVectorProperty("Imports");
    manifestImportEntries = properties.getStringVectorProperty("ManifestImports");
    implicitRules = stringToImplicitBuildRuleVector(properties.getStringVectorProperty("ImplicitRules"));
    // A workspace with no saved configurations gets Debug and Release. "Private" is never stored
    // here; getBuildConfigurations adds it.
    if (buildConfigs.size() == 0) {
      buildConfigs = new Vector();
      buildConfigs.addElement("Debug");
      buildConfigs.addElement("Release");
    }
  }

  void setDependsOn(String name, Vector dependsOn) {
    properties.putStringVectorProperty(name + "DependsOn", dependsOn);
  }

  /**
   * Returns null when absent, so callers can tell unset from empty.
   */
  Vector getDependsOn(String name) {
    name += "DependsOn";
    if (!properties.propertyExists(name))
      return null;
    return properties.getStringVectorProperty(name);
  }

  /**
   * An autosave writes the file but keeps the backup and the dirty flag; only an explicit save
   * erases the backup and clears dirty. Most fields reach the properties only here, because their
   * setters change just the fields.
   */
  void save(boolean explicit) throws IDEError {
    try {
      if (differsFromDisk) {
        FileOutputStream out = new FileOutputStream(_file);
        if (buildConfigs != null) {
          properties.putStringVectorProperty("BuildConfigurations", buildConfigs);
        }
        Project.putRelativeNameVectorProperty(properties, "Projects", projects);
        properties.putStringProperty("VersionOverride", versionOverride);
        properties.putStringProperty("VendorOverride", vendorOverride);
        properties.putBoolProperty("DependenciesInWorkspace", dependenciesInWorkspace);
        properties.putStringVectorProperty("Imports", importEntries);
        properties.putStringVectorProperty("ManifestImports", manifestImportEntries);
        properties.putStringVectorProperty("ImplicitRules", implicitBuildRuleToStringVector(implicitRules));
        properties.store(out, "RIM Workspace file");
        out.close();
        lastModifiedTime = _file.lastModified();
        differsFromDisk = false;
      }
      if (explicit) {
        Util.eraseBackup(_file);
        dirty = false;
      }
    } catch (IOException ioe) {
      throw new IDEError(ioe);
    }
  }

  public String getOutDir() {
    // An empty OutDir gives null; a relative one resolves against the workspace directory.
    String outDir = properties.getStringProperty("OutDir");
    if (outDir.length() == 0) {
      return null;
    }

    File outDirFile = new File(outDir);

    if (!outDirFile.isAbsolute()) {
      File parentFile = getFile().getParentFile();
      outDirFile = new File(parentFile, outDirFile.getPath());
    }
    return outDirFile.getPath();
  }

  void markProjectsUnVisited() {
    for (int i = 0; i < getNumProjects(); i++) {
      getProject(i).clearVisited();
    }
  }

  void clearNeedsBuildCache() {
    // Also clears the visited marks, so a build starts from a clean walk.
    markProjectsUnVisited();
    for (int i = 0; i < getNumProjects(); i++) {
      getProject(i).clearNeedsBuildCache();
    }
  }

  ResourceSet getResourceSet() {
    return resourceSet;
  }

  void removeFromResourceSet(WorkspaceFile node) {
    resourceSet.remove(node);
  }

  void addToResourceSet(WorkspaceFile node) {
    resourceSet.add(node);
  }

  Vector getBuildCommands() {
    if (buildCommands == null) {
      buildCommands = new Vector();
    }
    return buildCommands;
  }

  static void addCommand(Vector buildCommands, String cmd) {
    addCommand(buildCommands, cmd, null);
  }

  static void addCommand(Vector buildCommands, String cmd, Object arg) {
    addCommand(buildCommands, cmd, arg, null);
  }

  static void addCommand(Vector buildCommands, String cmd, Object arg1,
      Object arg2) {
    // Each command is {name, arg1, arg2}, read back in runBuildCommands.
    buildCommands.addElement(new Object[] { cmd, arg1, arg2 });
  }

  boolean checkExists() {
    boolean ok = true;
    // Checks every project without stopping at the first failure.
    for (int i = 0; i < getNumProjects(); i++) {
      if (!getProject(i).checkExists()) {
        ok = false;
      }
    }
    if (ok) {
      System.out.println("Workspace OK: " + this);
    } else {
      System.out.println("Errors in workspace: " + this);
    }
    return ok;
  }

  static Vector stringToImplicitBuildRuleVector(Vector v) {
    Vector rules = new Vector();
    // Rules are stored flat as triples of source extension, destination extension and command. A
    // length not divisible by three throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < v.size(); i += 3) {
      rules.addElement(new ImplicitBuildRule(v.elementAt(i).toString(), v.elementAt(
          i + 1).toString(), v.elementAt(i + 2).toString()));
    }
    return rules;
  }

  static Vector implicitBuildRuleToStringVector(Vector rules) {
    // Inverse of stringToImplicitBuildRuleVector; the field order must match it.
    Vector v = new Vector();
    for (int i = 0; i < rules.size(); i++) {
      ImplicitBuildRule rule = (ImplicitBuildRule) rules.elementAt(i);
      v.addElement(rule.getSrcExtension());
      v.addElement(rule.getDstExtension());
      v.addElement(rule.getCommand());
    }
    return v;
  }

  /**
   * The text between the first underscore and the first dot is taken as the locale:
   * "Strings_fr_CA.rrc" gives "fr_CA". Without an underscore no locale text is extracted.
   */
  public static Locale getResourceLocale(File f) {
    if (f == null)
      return null;
    String name = f.getName();
    if (name == null)
      return null;
    int ubar = name.indexOf('_');
    int length = name.length();
    String localeText = "";
    if (ubar != -1 || ubar + 1 > length) {
      int ext = name.indexOf('.');
      if (ext != -1) {
        length = ext;
      }
      localeText = name.substring(ubar + 1, length);
    }
    return LocaleUtil.getLocale(localeText);
  }

  /**
   * Lines are split on '#', '=' and '"'. For KEY#0="Hello"; the tokens are KEY, 0, Hello and ;, so
   * the third token is the value. Returns null when the key is absent or reading fails.
   */
  public static String getResourceValue(File f, String key) {
    try {
      FileInputStream in = new FileInputStream(f);
      // The buffer size is at least 1 because BufferedReader rejects sizes of zero or less.
      BufferedReader rdr = new BufferedReader(new InputStreamReader(in), Math.max(
          1, in.available()));
      String value = null;
      while (true) {
        String line = rdr.readLine();
        if (line == null)
          break;
        StringTokenizer tok = new StringTokenizer(line, "#=\"");
        if (tok.hasMoreTokens() && tok.nextToken().equals(key)) {
          if (tok.hasMoreTokens()) {
            tok.nextToken();
            if (tok.hasMoreTokens()) {
              value = tok.nextToken();
              break;
            }
          }
        }
      }
      rdr.close();
      in.close();
      return value;
    } catch (IOException ioe) {
      return null;
    }
  }

  /**
   * Never exceeds commonLength, so repeated calls can only shrink the prefix. Any empty input
   * gives 0.
   */
  private int commonPrefixLength(int commonLength, String a, String b) {
    if (commonLength == 0)
      return 0;
    int lenA = a.length();
    if (lenA == 0)
      return 0;
    int lenB = b.length();
    if (lenB == 0)
      return 0;
    int i = 0;
    for (; i < lenA && i < lenB && i < commonLength; i++) {
      if (a.charAt(i) != b.charAt(i))
        break;
    }
    return i;
  }

  /**
   * Obtain the root directory of all source files in the workspace.
   * 
   * @return Root directory, which may be an ancestor of the workspace and/or
   *         project directories.
   */
  public File getRootDirectory() {
    // The prefix is by characters, not path segments: "/src/app" and "/src/apple" share
    // "/src/app", and "/src/a" with "/src/b" gives "/src/".
    String s = getCanonicalFile().getParentFile().getPath();
    int commonLength = s.length();
    for (int i = 0; i < getNumProjects(); i++) {
      Project project = getProject(i);
      commonLength = commonPrefixLength(commonLength, s, project.getCanonicalFile().getParentFile().getPath());
      for (int j = 0; j < project.getNumFiles(); j++) {
        commonLength = commonPrefixLength(commonLength, s, project.getSourceFile(
            j).getCanonicalFile().getParentFile().getPath());
      }
    }
    return new File(s.substring(0, commonLength));
  }

  /** Suitable choice strings for source files */
  public static String[] getSourceFileChoices() {
    return new String[] { Util.wildCard(".java"), Util.wildCard(".png"),
        Util.wildCard(".gif"), Util.wildCard(".jpg"), Util.wildCard(".key"),
        Util.wildCard(".rrc"), Util.wildCard(".rrh"), Util.wildCard(".rcmap"),
        Util.wildCard(".rhmap") };
  }

  /** Marker text for a null define */
  public static String getDefineOptNull() {
    // Looked up once, then cached.
    if (cachedDefineOptNull == null) {
      cachedDefineOptNull = Resources.get("WorkspaceDefineOptNull");
    }
    return cachedDefineOptNull;
  }

  private static String cachedDefineOptNull = null;

  /**
   * Get the list of defines present in the rapc options
   * 
   * @return Vector of Strings, each containing a defined property.
   */
  public Vector getDefines() {
    return parseDefines(getRapcOptions());
  }

  /**
   * Set the list of defines present in the rapc options.
   * 
   * @param v
   *          Vector of strings, each containing a define.
   */
  public void setDefines(Vector v) {
    setRapcOptions(replaceDefines(v, getRapcOptions()));
  }

  /**
   * Return whether a set of options would change the defines properties
   * compared to an existing set of options.
   * 
   * @param oldOptions
   *          The options to compare
   * @param newOptions
   *          The replacement options
   * @return true if the defines are different
   */
  boolean setDefinesDirty(String oldOptions, String newOptions) {
    // Both lists come sorted from parseDefines, so the element-wise compare ignores the original
    // order.
    Vector oldDefines = parseDefines(oldOptions);
    Vector newDefines = parseDefines(newOptions);
    int defineSize = oldDefines.size();
    if (defineSize != newDefines.size())
      return true;
    for (int i = 0; i < defineSize; i++) {
      if (!oldDefines.elementAt(i).equals(newDefines.elementAt(i)))
        return true;
    }
    return false;
  }

  /**
   * Clear the defines dirty flag.
   */
  public void clearDefinesDirty() {
    definesDirty = false;
  }

  /**
   * Return whether the defines property has been modified since the last time
   * it was cleared
   * 
   * @return true if the defines property has been modified.
   */
  public boolean getDefinesDirty() {
    return definesDirty;
  }

  /**
   * Replace any current define options, if any, with ones specified by the
   * passed Vector. If the Vector holds only the null define marker, a bare
   * "-define" option is written; otherwise "-define=" followed by the
   * defines.
   * 
   * @param v
   *          Vector of Strings, each containing a defined property.
   * @param options
   *          option string to be modified
   * @return The modified option string.
   */
  public static String replaceDefines(Vector v, String options) {
    // Every existing define token is dropped, and each other token is kept followed by a space.
    // Null markers are removed from v itself. A null or empty v leaves no define option at all.
    StringBuffer newOptions = new StringBuffer();
    StringTokenizer t = new StringTokenizer(options, " ");
    String defineOptNull = getDefineOptNull();

    while (t.hasMoreTokens()) {
      String tok = t.nextToken();
      if (!tok.equals(DEFINEOPT) && !tok.startsWith(DEFINEOPTEQUALS)) {
        newOptions.append(tok);
        newOptions.append(" ");
      }
    }
    if (v != null && v.size() != 0) {
      boolean haveNullDefine = false;
      while (v.contains(defineOptNull)) {
        v.removeElement(defineOptNull);
        haveNullDefine = true;
      }
      if (v.size() == 0 && haveNullDefine) {
        newOptions.append(DEFINEOPT);
      } else {
        newOptions.append(DEFINEOPTEQUALS);
        newOptions.append(Util.vectorToString(v));
      }
    }
    return newOptions.toString();
  }

  /**
   * All "-define=" tokens are merged. A bare "-define" yields the null-define marker only when
   * there are no named defines. The result is sorted so comparisons ignore order.
   */
  static Vector parseDefines(String options) {
    Vector v = new Vector();
    StringTokenizer t = new StringTokenizer(options, " ");
    boolean haveNullDefine = false;
    String defineOptNull = getDefineOptNull();

    while (t.hasMoreTokens()) {
      String tok = t.nextToken();
      if (tok.startsWith(DEFINEOPTEQUALS)) {
        tok = tok.substring(DEFINEOPTEQUALS.length());
        Util.addVector(v, Util.stringToVector(tok));
      } else if (tok.equals(DEFINEOPT)) {
        haveNullDefine = true;
      }
    }
    if (v.size() == 0 && haveNullDefine) {
      v.addElement(defineOptNull);
    }
    Util.stringSort(v, true);
    return v;
  }

  static final String DEFINEOPT = "-define";

  static final String DEFINEOPTEQUALS = "-define=";

  public void setUserData(String data) {
    if (data == null)
      data = "";
    properties.putStringProperty("UserData", data);
    setDirty();
  }

  public String getUserData() {
    return properties.getStringProperty("UserData");
  }

  /**
   * Get the probable XMLManifest for this workspace
   */
  File getXMLManifestFile() {
    // Example: foo.jdw gives foo.manifest.xml in the output directory, or beside the workspace
    // when no output directory is set. Null outside RIM mode.
    if (rimMode) {
      // foo.jdw => foo.manifest.xml
      String outDir = getOutDir();
      if (outDir == null)
        outDir = getFile().getParent();
      return new File(outDir, baseName + ".manifest.xml");
    }
    return null;
  }

  /**
   * Update the XML manifest file associated with this workspace if needed.
   */
  void generateXMLManifest() throws IDEError {
    if (rimMode) {
      try {
        File manifestFile = getXMLManifestFile();
        File parent = manifestFile.getParentFile();
        if (parent != null) {
          parent.mkdirs();
        }

        WorkspaceXMLManifest manifest = new WorkspaceXMLManifest(manifestFile,
            this, baseName);
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        manifest.write(bout);
        bout.close();
        byte[] newBytes = bout.toByteArray();
        // Written only when the content changed, so an unchanged manifest keeps its timestamp.
        if (!Util.isFileIdentical(manifestFile, newBytes)) {
          FileOutputStream fout = new FileOutputStream(manifestFile);
          fout.write(newBytes);
          fout.close();
        }
      } catch (IOException ex) {
        throw new IDEError(ex);
      }
    }
  }

  /**
   * Returns the simulator directory used for deployment.
   * 
   * @return Deploy directory
   */
  File getDeployDirectory() {
    return Util.getCanonicalFile(new File(SimulatorOption.getSimulatorPath(ide)));
  }
}
