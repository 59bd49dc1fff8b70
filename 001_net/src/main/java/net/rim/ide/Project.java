/*
 * Models one project of a workspace. load reads the project properties file into fields, setters
 * change them and call setDirty, and save writes them back, while a backup file marks unsaved
 * edits. Arrays of settable properties, gathered in propertyGroups, back an options dialog: init
 * copies field values in, and commit writes edits back through the setters. Build methods queue
 * command strings into a workspace vector in a fixed order (pre-build, rapc compile, post-build,
 * deploy), gated by timestamp checks against the .cod output and each dependency's cached
 * needs-build result. Other methods write the .rapc descriptor, compile options and ALX
 * descriptors.
 */
package net.rim.ide;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeSet;
import java.util.Vector;

import net.rim.ide.core.CommandLine;
import net.rim.ide.core.IDEBaseProperties;
import net.rim.ide.core.IDEError;
import net.rim.ide.core.IDEProperties;
import net.rim.ide.core.InvalidPropertyFileException;
import net.rim.ide.core.Resources;
import net.rim.ide.core.Util;
import net.rim.sdk.alxbuilder.AlxBuilder;

/**
 * State lives in typed fields, which the rest of the class uses, and in the properties object they
 * are loaded from and saved back into. Keys this class never writes, such as UserData and
 * Redirect, pass through that object unchanged from load to save.
 */
public class Project extends WorkspaceTreeNode implements ImplicitRuleHandler {
  /**
   * The code uses the literal 7 in the same role as this value: as the StartupTier default in
   * load, as the last label index of the startup tier property, and as the number that getFlags
   * subtracts the tier from.
   */
  public static final int MAX_STARTUP_TIER = 7;
  
  public static final int MIN_3RD_PARTY_TIER = 6;
  
  static final int DEFAULT = -1;
  
  /**
   * Type codes are kept in projectType and saved as the Type property. The rest of the class
   * compares against the literal values, so 2 means LIBRARY and 3 or 4 means an entry-point type.
   */
  public static final int CLDC_APPLICATION = 0;
  
  public static final int MIDLET = 1;
  
  public static final int LIBRARY = 2;
  
  public static final int CLDC_APPLICATION_ENTRY = 3;
  
  /**
   * Codes below this value are the non-entry types. isEntryType and addFile treat only 3 and 4 as
   * entry points.
   */
  static final int NUM_NON_ENTRY_PROJECT_TYPES = 3;
  
  public static final int MIDLET_ENTRY = 4;
  
  /**
   * Matches the five-slot typeToIndex table that TypeProperty.init builds.
   */
  public static final int NUM_PROJECT_TYPES = 5;
  
  /**
   * appendRapcCommand uses the literal 50 as this limit. When files, protection options and
   * imports add up to more than it, they go into an indirect argument file instead of onto the
   * command line.
   */
  static final int MAX_COMMAND_ELEMENTS = 50;
  
  /**
   * "-quiet" is also the initial value of rapcOptions. A project whose stored Options string is
   * empty keeps that default after load.
   */
  public static final String QUIET_RAPC_OPTION = "-quiet";
  
  public static final String NO_WARN_RAPC_OPTION = "-nowarn";
  
  public static final String TREAT_WARNINGS_AS_ERRORS_RAPC_OPTION = "-wx";
  
  public static final String DEPRECATION_RAPC_OPTION = "-deprecation";
  
  public static final String NO_CONVERT_PNG_RAPC_OPTION = "-noconvertpng";
  
  public static final String NO_MAIN_RAPC_OPTION = "-nomain";
  
  /**
   * The trailing "=" makes this a prefix switch whose argument follows directly. RapcArgProperty
   * and getAlias read and write it as prefix plus value.
   */
  public static final String ALIAS_RAPC_OPTION = "-alias=";
  
  /**
   * Changed only through setType, so the output path is recomputed and the project marked dirty
   * together with each change.
   */
  private int projectType;
  
  /**
   * Filled by load and kept for the project's lifetime. save puts values back into this same
   * object before storing it, so entries not managed by the fields survive a save.
   */
  private IDEBaseProperties properties;
  
  /**
   * WorkspaceFile nodes in the order they were added. That order is the order of file arguments in
   * the rapc command and the order of entries in the manifest output.
   */
  private Vector sourceFiles = new Vector();
  
  /**
   * outputBase is the output directory plus outputName with no extension. setOutputFile derives
   * outputFile (.cod) and exportFile (.export.xml) from it, and other code appends .jar, .lst,
   * .jad and more.
   */
  private File outputFile;
  
  private String outputName;
  
  private String outputBase;
  
  private File exportFile;
  
  /**
   * Set by addDependencyBuildCommands so that a project reached through several dependency paths
   * is queued only once. Nothing in this class clears it except clearVisited.
   */
  private boolean visited;
  
  /**
   * Direct dependencies only. dependsOn walks them transitively and memoizes positive answers in
   * dependsOnCache and negative ones in notDependsOnCache. Both maps use the target project as key
   * and value.
   */
  private Vector dependsDirectly = new Vector();
  
  private Hashtable dependsOnCache = new Hashtable();
  
  private Hashtable notDependsOnCache = new Hashtable();
  
  /**
   * The parent project of an entry-point project. The reverse link is the parent's entryProjects
   * list, and setEntryForButDontMarkDirty keeps the two in step.
   */
  private Project entryFor;
  
  /**
   * Timestamp of the project file as of the last load, save or backup restore.
   */
  private long lastModifiedTime;
  
  private String category;
  
  private boolean exported;
  
  private boolean listing;
  
  private boolean alwaysBuild;
  
  private boolean excludeFromBuildAll;
  
  private boolean runOnStartup;
  
  private boolean autoRestart;
  
  private boolean addOn;
  
  private boolean systemModule;
  
  /**
   * setRibbonPosition masks to the low eight bits, so this stays within 0 to 255.
   */
  private int ribbonPosition;
  
  private String nativeDefines;
  
  private String nativeJavaDefines;
  
  private String nativeJavaPackage;
  
  private String midletClass;
  
  private String preBuild;
  
  private String postBuild;
  
  private String cleanBuild;
  
  private String title;
  
  private String titleResourceBundleClassName;
  
  private String titleResourceBundlePath;
  
  private String titleResourceBundleName;
  
  private String titleResourceTitleKey;
  
  private String titleResourceDescriptionKey;
  
  private String version;
  
  private String vendor;
  
  private String description;
  
  private String runOnLoad;
  
  private Vector appIcons = new Vector();
  
  private Vector rolloverIcons = new Vector();
  
  private String rapcOptions = "-quiet";
  
  private Vector defStrings = new Vector();
  
  private Vector importStrings = new Vector();
  
  private Vector alxImportStrings = new Vector();
  
  /**
   * Entry-point projects whose entryFor is this project. They add MIDlet entries to this project's
   * .rapc descriptor and their files take part in this project's needs-build check.
   */
  private Vector entryProjects = new Vector();
  
  /**
   * Saved as HaveDefs, HaveImports and HaveAlxImports. On load the matching file list is read only
   * when its flag is true, and the setters turn a flag on once a list has actually changed.
   */
  private boolean haveDefs;
  
  private boolean haveImports;
  
  private boolean haveAlxImports;
  
  /**
   * dirty means unsaved edits exist and a backup was taken. differsFromDisk means the properties
   * must be rewritten on the next save. inNeedOfBuild makes calculateNeedsBuild report a change.
   * setDirty sets all three.
   */
  private boolean dirty;
  
  private boolean differsFromDisk;
  
  private boolean inNeedOfBuild;
  
  /**
   * True only while load runs. During that time setDirty, setResourcesDirty and
   * clearDependsOnCache do nothing, so restoring saved values neither creates a backup nor flags a
   * rebuild.
   */
  private boolean loading;
  
  /**
   * When true, generateResources rewrites the .rapc descriptor. Entry projects forward this flag
   * to their parent through setResourcesDirty.
   */
  private boolean resourcesDirty;
  
  /**
   * Set by addFile when a MIDlet jar is added. While it is true no .rapc descriptor is generated
   * or passed to rapc.
   */
  private boolean hasMidletJar;
  
  /**
   * Memo for cachedNeedsBuild. The result stays valid until clearNeedsBuildCache, which needsBuild
   * triggers for the whole workspace through the workspace.
   */
  private boolean needsBuildCached;
  
  private boolean needsBuildResult;
  
  private int startupTier;
  
  private Workspace workspace;
  
  /**
   * Maps a package or class name to the relative name of a file. getProtectionOptions turns each
   * entry into a rapc argument, and removeProtection drops the entries that point at a removed
   * file.
   */
  private Hashtable packageProtection;
  
  private Hashtable classProtection;
  
  /**
   * ImplicitBuildRule objects for this project. calcImplicitCommands tries them before the
   * workspace rules and the IDE defaults.
   */
  private Vector implicitRules;
  
  private String downloadUrl;
  
  private String subscribeUrl;
  
  private String localizedResourceUrl;
  
  private String helpUrl;
  
  private String introUrl;
  
  /**
   * Set by setRapcOptions when the workspace reports that the defines changed between the old and
   * new option strings. It stays set until clearDefinesDirty.
   */
  private boolean definesDirty;
  
  private boolean skipCompile;
  
  /**
   * Every property that mirrors part of the rapc option string. rapcOptionsProp.setString pushes
   * each new full string to all of them through applyOptions.
   */
  private Vector rapcSubProperties = new Vector();
  
  /**
   * Source root paths recorded by appendRapcCommand or handed over through setSourceRoots.
   * getIconRelativeName uses them to turn icon paths into root-relative names.
   */
  private Vector sourceRootList;
  
  /**
   * A dialog checkbox bound to one switch inside the shared rapc option string. With reverse set,
   * the box is checked when the switch is absent, as for "-quiet" in compileProps.
   */
  class RapcFlagProperty extends SettableBooleanProperty implements RapcOptionListener {
    private String label;
    
    private String switchName;
    
    private boolean reverse;
    
    void init() {
      applyOptions(Project.this.getRapcOptions());
    }
    
    public int getSemantics() {
      return 35;
    }
    
    /**
     * Calls super.setBoolean rather than the override below. The override would rewrite the option
     * string and broadcast again through rapcOptionsProp, which would call back into this method.
     */
    public void applyOptions(String options) {
      CommandLine cl = new CommandLine(options);
      boolean on = cl.doesStartWith(this.switchName);
      super.setBoolean(this.reverse ? !on : on);
    }
    
    /**
     * Every element beginning with the switch is removed before the switch is added once when
     * required, so repeated toggles never duplicate it. For example, unchecking the "-nowarn" box
     * turns "-quiet -nowarn" into "-quiet", and the broadcast then updates every sibling property.
     */
    public void setBoolean(boolean on) {
      super.setBoolean(on);
      CommandLine cl = new CommandLine(Project.this.rapcOptionsProp.getString());
      while (cl.doesStartWith(this.switchName))
        cl.removeMatchStartsWith(this.switchName); 
      if (this.reverse ? !on : on)
        cl.addUniqueFlags(this.switchName); 
      Project.this.rapcOptionsProp.setString(cl.toString());
    }
    
    /**
     * Commits the whole shared option string, so committing any one flag also saves edits made
     * through the other flags, args and defines.
     */
    public void commit() {
      Project.this.rapcOptionsProp.commit();
    }
    
    RapcFlagProperty(String resource, String theSwitch) {
      this(resource, theSwitch, false);
    }
    
    /**
     * Registers itself as a listener at construction. These objects are created by the
     * compileProps and rimProps initializers, which run after rapcSubProperties is assigned
     * because that field is declared earlier.
     */
    RapcFlagProperty(String resource, String theSwitch, boolean reverse) {
      Project.this.rapcSubProperties.addElement(this);
      this.label = Resources.get(resource);
      this.switchName = theSwitch;
      this.reverse = reverse;
    }
    
    public String getLabel() {
      return this.label;
    }
  }
  
  /**
   * A text field for a prefix switch such as "-alias=", whose value is written directly after the
   * prefix inside the shared rapc option string.
   */
  class RapcArgProperty extends SettableStringProperty implements RapcOptionListener {
    private String label;
    
    private String switchPrefix;
    
    void init() {
      applyOptions(Project.this.getRapcOptions());
    }
    
    /**
     * A missing switch shows as an empty field. super.setString is used so that applying options
     * does not rewrite them again.
     */
    public void applyOptions(String options) {
      CommandLine cl = new CommandLine(options);
      String arg = cl.getArg(this.switchPrefix);
      if (arg == null)
        arg = ""; 
      super.setString(arg);
    }
    
    /**
     * Strips every existing copy of the prefix and adds prefix plus text only when the text is
     * non-empty. With "-alias=" and text "lib", the option string gains "-alias=lib", and clearing
     * the field removes the switch.
     */
    public void setString(String s) {
      super.setString(s);
      CommandLine cl = new CommandLine(Project.this.rapcOptionsProp.getString());
      while (cl.doesStartWith(this.switchPrefix))
        cl.removeMatchStartsWith(this.switchPrefix); 
      if (s.length() != 0)
        cl.add(this.switchPrefix + s); 
      Project.this.rapcOptionsProp.setString(cl.toString());
    }
    
    public void commit() {
      Project.this.rapcOptionsProp.commit();
    }
    
    RapcArgProperty(String resource, String theSwitch) {
      Project.this.rapcSubProperties.addElement(this);
      this.label = Resources.get(resource);
      this.switchPrefix = theSwitch;
    }
    
    public int getSemantics() {
      return 35;
    }
    
    public String getLabel() {
      return this.label;
    }
  }
  
  /**
   * Edits the defines as a vector while keeping the rapc option string consistent.
   * Workspace.parseDefines reads the vector out of the string and Workspace.replaceDefines writes
   * it back.
   */
  class DefinesProperty extends SettableVectorProperty implements RapcOptionListener {
    public void applyOptions(String cmd) {
      super.setVector(Workspace.parseDefines(cmd));
    }
    
    /**
     * Joins the listener list only after its first setVector. A vector taken from the options is
     * therefore not pushed back into this property by that first write.
     */
    void init() {
      setVector(Project.this.getDefines());
      Project.this.rapcSubProperties.addElement(this);
    }
    
    /**
     * Skips the rewrite while the option string property holds null, which is the case until
     * rapcOptionsProp has been initialized.
     */
    public void setVector(Vector v) {
      super.setVector(v);
      if (Project.this.rapcOptionsProp.getString() == null)
        return; 
      Project.this.rapcOptionsProp.setString(Workspace.replaceDefines(v, Project.this.rapcOptionsProp.getString()));
    }
    
    /**
     * Writes through setDefines, which merges the vector into the project's committed option
     * string rather than the dialog's working copy.
     */
    public void commit() {
      Project.this.setDefines(getVector());
    }
    
    public int getSemantics() {
      return 35;
    }
    
    public String getLabel() {
      return Resources.get("ProjectDefines");
    }
  }
  
  /**
   * Holds the whole rapc option string for the dialog. Each setString fans out to every registered
   * flag, argument and defines property, so the controls always show the string currently being
   * edited.
   */
  private SettableStringProperty rapcOptionsProp = new SettableStringProperty() {
      void init() {
        setString(Project.this.getRapcOptions());
      }
      
      public void setString(String options) {
        super.setString(options);
        for (int i = 0; i < Project.this.rapcSubProperties.size(); i++)
          ((Project.RapcOptionListener)Project.this.rapcSubProperties.elementAt(i)).applyOptions(options); 
      }
      
      public void commit() {
        Project.this.setRapcOptions(getString());
      }
      
      public int getSemantics() {
        return 34;
      }
      
      public String getLabel() {
        return Resources.get("ProjectOptionsRapcAllLabel");
      }
    };
  
  /**
   * Chooses the parent project for an entry-point type. The candidates depend on the type
   * currently selected in typeProp, not the committed type.
   */
  class EntryForProperty extends SettableProjectProperty {
    /**
     * Entry types preselect their current parent. Any other type preselects the first candidate,
     * when there is one, so that switching to an entry type in the dialog starts with a valid
     * choice.
     */
    void init() {
      switch (Project.this.getType()) {
        case 3:
        case 4:
          setProject(Project.this.getEntryFor());
          break;
        default:
          Project[] projects = getProjects();
          if (projects.length != 0)
            setProject(projects[0]); 
          break;
      } 
    }
    
    /**
     * If the committed type is not an entry type, any previous parent link is cleared, which also
     * removes this project from the old parent's entry list.
     */
    public void commit() {
      if (Project.this.isEntryType()) {
        Project.this.setEntryFor(getProject());
      } else {
        Project.this.setEntryFor(null);
      } 
    }
    
    public String getLabel() {
      return Resources.get("ProjectComboEntryForLabel");
    }
    
    public boolean getEnabled() {
      return Project.this.isEntryType();
    }
    
    public Workspace getWorkspace() {
      return Project.this.workspace;
    }
    
    public int getSemantics() {
      return 18;
    }
    
    /**
     * Selected type 3 offers the other projects of type 0, type 4 offers those of type 1, and
     * other types offer none. As a side effect, a current choice that is not among the candidates
     * is replaced by the first candidate.
     */
    public Project[] getProjects() {
      Vector candidates = new Vector();
      int type = Project.this.typeProp.getSelectedType();
      for (int i = 0; i < Project.this.workspace.getNumProjects(); i++) {
        Project proj = Project.this.workspace.getProject(i);
        if (proj != Project.this)
          switch (type) {
            case 3:
              if (proj.getType() != 0)
                continue; 
              candidates.addElement(proj);
              break;
            case 4:
              if (proj.getType() != 1)
                continue; 
              candidates.addElement(proj);
              break;
          }  
      } 
      Project[] projects = new Project[candidates.size()];
      Project proj = getProject();
      boolean haveProj = false;
      for (int j = 0; j < candidates.size(); j++) {
        Project curr = (Project)candidates.elementAt(j);
        if (curr == proj)
          haveProj = true; 
        projects[j] = curr;
      } 
      if (!haveProj && projects.length != 0)
        setProject(projects[0]); 
      return projects;
    }
  }
  
  private EntryForProperty entryForProp = new EntryForProperty();
  
  /**
   * The project type combo. The integer value is an index into typeValues and typeLabels, and
   * typeToIndex maps a type code back to that index when the list omits some types.
   */
  class TypeProperty extends SettableIntegerProperty {
    private boolean dependenciesConfirmed;
    
    String[] typeLabels = new String[0];
    
    int[] typeValues;
    
    int[] typeToIndex;
    
    /**
     * A project that already has entry projects is locked to the base type that matches its first
     * entry. Otherwise the entry-point types are offered only when every file is an image (an
     * empty project qualifies) and another project of the matching base type exists.
     */
    void init() {
      this.typeToIndex = new int[5];
      this.typeToIndex[0] = 0;
      this.typeToIndex[1] = 1;
      this.typeToIndex[2] = 2;
      this.typeToIndex[3] = 3;
      this.typeToIndex[4] = 4;
      this.dependenciesConfirmed = false;
      if (Project.this.getNumEntries() == 0) {
        boolean canBeMidletEntry = true;
        boolean canBeCldcEntry = true;
        for (int i = 0; i < Project.this.getNumFiles(); i++) {
          if (!Project.this.getSourceFile(i).getIsImage()) {
            canBeMidletEntry = false;
            canBeCldcEntry = false;
            break;
          } 
        } 
        boolean haveMidlet = false;
        boolean haveCldcApplication = false;
        for (int j = 0; j < Project.this.workspace.getNumProjects(); j++) {
          Project proj = Project.this.workspace.getProject(j);
          if (proj != Project.this)
            switch (proj.getType()) {
              case 0:
                haveCldcApplication = true;
                break;
              case 1:
                haveMidlet = true;
                break;
            }  
        } 
        if (!haveMidlet)
          canBeMidletEntry = false; 
        if (!haveCldcApplication)
          canBeCldcEntry = false; 
        if (canBeCldcEntry && canBeMidletEntry) {
          this.typeLabels = new String[] { 
              Resources.get("ProjectTypeCLDC"), 
              Resources.get("ProjectTypeMIDlet"), 
              Resources.get("ProjectTypeLibrary"), 
              Resources.get("ProjectTypeCLDCEntryPoint"), 
              Resources.get("ProjectTypeMIDletEntryPoint") };
          this.typeValues = new int[] { 0, 1, 2, 3, 4 };
        } else if (!canBeCldcEntry && !canBeMidletEntry) {
          this.typeLabels = new String[] { 
              Resources.get("ProjectTypeCLDC"), 
              Resources.get("ProjectTypeMIDlet"), 
              Resources.get("ProjectTypeLibrary") };
          this.typeValues = new int[] { 0, 1, 2 };
        } else if (canBeCldcEntry) {
          this.typeLabels = new String[] { 
              Resources.get("ProjectTypeCLDC"), 
              Resources.get("ProjectTypeMIDlet"), 
              Resources.get("ProjectTypeLibrary"), 
              Resources.get("ProjectTypeCLDCEntryPoint") };
          this.typeValues = new int[] { 0, 1, 2, 3 };
        } else {
          // Only the MIDlet entry point is offered here. It sits at index 3 because type 3 is
          // missing from the list, which the typeToIndex remap below accounts for.
          this.typeLabels = new String[] { 
              Resources.get("ProjectTypeCLDC"), 
              Resources.get("ProjectTypeMIDlet"), 
              Resources.get("ProjectTypeLibrary"), 
              Resources.get("ProjectTypeMIDletEntryPoint") };
          this.typeValues = new int[] { 0, 1, 2, 4 };
          this.typeToIndex[4] = 3;
        } 
      } else {
        // Entry type 3 allows only type 0 and entry type 4 allows only type 1. In the MIDlet case
        // the single choice sits at index 0, hence the remap.
        switch (Project.this.getEntry(0).getType()) {
          case 3:
            this.typeLabels = new String[] { 
                Resources.get("ProjectTypeCLDC") };
            this.typeValues = new int[] { 0 };
            break;
          case 4:
            this.typeLabels = new String[] { 
                Resources.get("ProjectTypeMIDlet") };
            this.typeValues = new int[] { 1 };
            this.typeToIndex[1] = 0;
            break;
        } 
      } 
      // The index maps back to the current type, so for a library project typeValues[value] is 2
      // and the confirmation in setInteger does not appear during init.
      setInteger(this.typeToIndex[Project.this.getType()]);
    }
    
    /**
     * Any non-library type is removed from every other project's dependency list before the type
     * is applied, so no project keeps depending on a project that is no longer a library.
     */
    public void commit() {
      int type = getSelectedType();
      if (type != 2)
        for (int i = 0; i < Project.this.workspace.getNumProjects(); i++) {
          Project other = Project.this.workspace.getProject(i);
          if (other != Project.this)
            other.setDependency(Project.this, false); 
        }  
      Project.this.setType(type);
    }
    
    /**
     * Moving a library to another type asks once per init before dependencies would be dropped. A
     * "no" answer leaves the selection unchanged. Each accepted change clears the entry-for
     * choice, which getProjects then refills.
     */
    public void setInteger(int value) {
      if (Project.this.getType() == 2 && this.typeValues[value] != 2 && 
        !this.dependenciesConfirmed) {
        if (!Project.this.workspace.getIDE().askYesNo("QuestionRemoveDependencies"))
          return; 
        this.dependenciesConfirmed = true;
      } 
      Project.this.entryForProp.setProject(null);
      super.setInteger(value);
    }
    
    public String getLabel() {
      return Resources.get("ProjectType");
    }
    
    public int getSelectedType() {
      return this.typeValues[getInteger()];
    }
    
    public String[] getIntegerLabels() {
      return this.typeLabels;
    }
    
    public int getSemantics() {
      return 48;
    }
    
    public int getMaxIntegerValue() {
      return this.typeLabels.length;
    }
  }
  
  private TypeProperty typeProp = new TypeProperty();
  
  /**
   * These helpers read the dialog's selected type rather than projectType, so enabled states
   * update as soon as the combo changes, before commit.
   */
  private boolean isNotLibrary() {
    int type = this.typeProp.getSelectedType();
    return (type != 2);
  }
  
  private boolean isMidletType() {
    int type = this.typeProp.getSelectedType();
    return (type == 1 || type == 4);
  }
  
  private boolean isEntryType() {
    int type = this.typeProp.getSelectedType();
    return (type == 3 || type == 4);
  }
  
  /**
   * Kept in a field because the startup tier property reads its live checkbox value to decide
   * whether it is enabled.
   */
  private SettableBooleanProperty runOnStartupProp = new SettableBooleanProperty() {
      void init() {
        setBoolean(Project.this.getRunOnStartup());
      }
      
      public int getSemantics() {
        return 43;
      }
      
      public void commit() {
        Project.this.setRunOnStartup(getBoolean());
      }
      
      public String getLabel() {
        return Resources.get("ProjectCheckBoxRunOnStartup");
      }
      
      public boolean getEnabled() {
        return !Project.this.isMidletType();
      }
    };
  
  /**
   * The first element is a read-only label that shows the project file path. The remaining
   * elements copy fields in on init and out through the setters on commit.
   */
  private SettableProperty[] projectInfoProps = new SettableProperty[] { new SettableLabelProperty() {
        public String getLabel() {
          return Project.this.getFile().getPath();
        }
      }, new SettableStringProperty() {
        void init() {
          setString(Project.this.getTitle());
        }
        
        public void commit() {
          Project.this.setTitle(getString());
        }
        
        public String getLabel() {
          return Resources.get("ProjectTitleLabel");
        }
        
        public int getSemantics() {
          return 47;
        }
        
        public boolean getEnabled() {
          return Project.this.isNotLibrary();
        }
      }, new SettableStringProperty() {
        void init() {
          setString(Project.this.getVersion());
        }
        
        public void commit() {
          Project.this.setVersion(getString());
        }
        
        public String getLabel() {
          return Resources.get("ProjectVersionLabel");
        }
        
        public int getSemantics() {
          return 50;
        }
        
        public boolean getEnabled() {
          // Disabled for entry-point types and whenever the workspace supplies a non-empty version
          // override. The override takes precedence in getVersion in any case.
          return !Project.this.isEntryType() && Project.this.workspace.getVersionOverride().length() == 0;
        }
      }, new SettableStringProperty() {
        void init() {
          setString(Project.this.getVendor());
        }
        
        public void commit() {
          Project.this.setVendor(getString());
        }
        
        public String getLabel() {
          return Resources.get("ProjectVendorLabel");
        }
        
        public int getSemantics() {
          return 49;
        }
        
        public boolean getEnabled() {
          return !Project.this.isEntryType() && Project.this.workspace.getVersionOverride().length() == 0;
        }
      }, new SettableStringProperty() {
        void init() {
          setString(Project.this.getDescription());
        }
        
        public void commit() {
          Project.this.setDescription(getString());
        }
        
        public String getLabel() {
          return Resources.get("ProjectDescriptionLabel");
        }
        
        public int getSemantics() {
          return 16;
        }
        
        public boolean getEnabled() {
          return !Project.this.isEntryType();
        }
      }, new SettableBooleanProperty() {
        void init() {
          setBoolean(Project.this.getAlwaysBuild());
        }
        
        public void commit() {
          Project.this.setAlwaysBuild(getBoolean());
        }
        
        public String getLabel() {
          return Resources.get("ProjectCheckBoxAlwaysBuild");
        }
        
        public int getSemantics() {
          return 11;
        }
        
        public boolean getEnabled() {
          return !Project.this.isEntryType();
        }
      }, new SettableBooleanProperty() {
        void init() {
          setBoolean(Project.this.getExcludeFromBuildAll());
        }
        
        public void commit() {
          Project.this.setExcludeFromBuildAll(getBoolean());
        }
        
        public int getSemantics() {
          return 19;
        }
        
        public String getLabel() {
          return Resources.get("ProjectCheckBoxExcludeFromBuildAll");
        }
      } };
  
  /**
   * Both the MIDlet class and CLDC argument entries below read and write the midletClass field.
   * Each commits only while it is enabled, and the two enable conditions exclude each other, so at
   * most one of them writes and neither writes for a library.
   */
  private SettableProperty[] applicationProps = new SettableProperty[] { this.typeProp, this.entryForProp, new SettableStringProperty() {
        void init() {
          setString(getEnabled() ? Project.this.getMidletClass() : "");
        }
        
        public void commit() {
          if (getEnabled())
            Project.this.setMidletClass(getString()); 
        }
        
        public String getLabel() {
          return Resources.get("ProjectMidletClassLabel");
        }
        
        public int getSemantics() {
          return 28;
        }
        
        public boolean getEnabled() {
          return Project.this.isMidletType();
        }
      }, new SettableStringProperty() {
        void init() {
          setString(getEnabled() ? Project.this.getMidletClass() : "");
        }
        
        public void commit() {
          if (getEnabled())
            Project.this.setMidletClass(getString()); 
        }
        
        public String getLabel() {
          return Resources.get("ProjectCLDCArgsLabel");
        }
        
        public int getSemantics() {
          return 14;
        }
        
        public boolean getEnabled() {
          return (Project.this.isNotLibrary() && !Project.this.isMidletType());
        }
      }, new SettableIntegerProperty() {
        void init() {
          setInteger(Project.this.getRibbonPosition());
        }
        
        public void commit() {
          Project.this.setRibbonPosition(getInteger());
        }
        
        public String getLabel() {
          return Resources.get("ProjectRibbonPosition");
        }
        
        public String[] getIntegerLabels() {
          return null;
        }
        
        public int getMaxIntegerValue() {
          return 255;
        }
        
        public int getSemantics() {
          return 40;
        }
        
        public boolean getEnabled() {
          return Project.this.isNotLibrary();
        }
      }, new SettableBooleanProperty() {
        void init() {
          setBoolean(Project.this.getSystemModule());
        }
        
        public void commit() {
          Project.this.setSystemModule(getBoolean());
        }
        
        public String getLabel() {
          return Resources.get("ProjectCheckBoxSystemModule");
        }
        
        public int getSemantics() {
          return 46;
        }
        
        public boolean getEnabled() {
          return Project.this.isNotLibrary();
        }
      }, this.runOnStartupProp, new SettableIntegerProperty() {
        void init() {
          setInteger(Project.this.getStartupTier());
        }
        
        public void commit() {
          Project.this.setStartupTier(getInteger());
        }
        
        public String getLabel() {
          return Resources.get("ProjectStartupTier");
        }
        
        // Eight labels, read from the resources ProjectStartupTier0 through ProjectStartupTier7
        // and indexed by tier number.
        public String[] getIntegerLabels() {
          String[] labels = new String[8];
          for (int i = 0; i <= 7; i++)
            labels[i] = Resources.get("ProjectStartupTier" + i); 
          return labels;
        }
        
        public int getSemantics() {
          return 44;
        }
        
        // Follows the run-on-startup checkbox as it is being edited, so the tier becomes editable
        // as soon as that box is ticked for a non-MIDlet type.
        public boolean getEnabled() {
          return (Project.this.runOnStartupProp.getBoolean() && !Project.this.isMidletType());
        }
      } };
  
  /**
   * Output name, pre-build, post-build and clean commands, the skip-compile flag, and the jar and
   * ALX import lists. The three command fields report isRunnableCommand as true.
   */
  private SettableProperty[] buildProps = new SettableProperty[] { new SettableStringProperty() {
        void init() {
          setString(Project.this.getOutputFileName());
        }
        
        public void commit() {
          Project.this.setOutputFileName(getString());
        }
        
        public int getSemantics() {
          return 31;
        }
        
        public String getLabel() {
          return Resources.get("ProjectOutputFileNameLabel");
        }
      }, new SettableStringProperty() {
        void init() {
          setString(Project.this.getPreBuild());
        }
        
        public void commit() {
          Project.this.setPreBuild(getString());
        }
        
        public String getLabel() {
          return Resources.get("ProjectPreBuildLabel");
        }
        
        public int getSemantics() {
          return 33;
        }
        
        public boolean isRunnableCommand() {
          return true;
        }
      }, new SettableStringProperty() {
        void init() {
          setString(Project.this.getPostBuild());
        }
        
        public void commit() {
          Project.this.setPostBuild(getString());
        }
        
        public String getLabel() {
          return Resources.get("ProjectPostBuildLabel");
        }
        
        public int getSemantics() {
          return 32;
        }
        
        public boolean isRunnableCommand() {
          return true;
        }
      }, new SettableStringProperty() {
        void init() {
          setString(Project.this.getCleanBuild());
        }
        
        public void commit() {
          Project.this.setCleanBuild(getString());
        }
        
        public String getLabel() {
          return Resources.get("ProjectCleanBuildLabel");
        }
        
        public int getSemantics() {
          return 15;
        }
        
        public boolean isRunnableCommand() {
          return true;
        }
      }, new SettableBooleanProperty() {
        void init() {
          setBoolean(Project.this.getSkipCompile());
        }
        
        public void commit() {
          Project.this.setSkipCompile(getBoolean());
        }
        
        public int getSemantics() {
          return 70;
        }
        
        public String getLabel() {
          return Resources.get("ProjectCheckBoxSkipCompile");
        }
      }, new SettableFileVectorProperty() {
        void init() {
          setFileVector(Project.this.getImports());
        }
        
        public void commit() {
          Project.this.setImports(getFileVector());
        }
        
        public String getLabel() {
          return Resources.get("ProjectImportsLabel");
        }
        
        public int getSemantics() {
          return 24;
        }
        
        public String getDefaultExtension() {
          return ".jar";
        }
      }, new SettableFileVectorProperty() {
        void init() {
          setFileVector(Project.this.getAlxImports());
        }
        
        public void commit() {
          Project.this.setAlxImports(getFileVector());
        }
        
        public String getLabel() {
          return Resources.get("ProjectAlxImportsLabel");
        }
        
        public int getSemantics() {
          return 12;
        }
        
        public String getDefaultExtension() {
          return ".alx";
        }
      } };
  
  /**
   * Mirrors of single rapc switches plus the defines. All of them read from and write to the
   * shared string in rapcOptionsProp. The quiet flag is reversed, so its box is checked when
   * "-quiet" is absent.
   */
  private SettableProperty[] compileProps = new SettableProperty[] { 
      new RapcFlagProperty("ProjectOptionsQuiet", "-quiet", true), 
      new RapcFlagProperty("ProjectOptionsNoWarn", "-nowarn"), 
      new RapcFlagProperty("ProjectOptionsTreatWarningsAsErrors", "-wx"), 
      new RapcFlagProperty("ProjectOptionsDeprecation", "-deprecation"), 
      new RapcFlagProperty("ProjectOptionsNoConvertPng", "-noconvertpng"), 
      new RapcFlagProperty("ProjectOptionsNoMain", "-nomain"), 
      new DefinesProperty(), 
      new RapcArgProperty("ProjectOptionsAliasLabel", "-alias=") };
  
  private SettableProperty[] implicitRuleProps = new SettableProperty[] { 
      new SettableImplicitBuildRuleVectorProperty() {
        void init() {
          setImplicitBuildRuleVector(Project.this.getImplicitRules());
        }
        
        public void commit() {
          Project.this.setImplicitRules(getImplicitBuildRuleVector());
        }
        
        public int getSemantics() {
          return 23;
        }
        
        public String getLabel() {
          return Resources.get("WorkspaceOptionsEditRule");
        }
      } };
  
  /**
   * Settings shown only when the workspace reports getInRIMMode. classifySettableProperties tags
   * every element with classification 1, and the group's isRIMOnly lets getSettableProperties drop
   * it otherwise.
   */
  private SettableProperty[] rimProps = new SettableProperty[] { new SettableBooleanProperty() {
        void init() {
          setBoolean(Project.this.getAutoRestart());
        }
        
        public void commit() {
          Project.this.setAutoRestart(getBoolean());
        }
        
        public String getLabel() {
          return Resources.get("ProjectCheckBoxAutoRestart");
        }
        
        public int getSemantics() {
          return 13;
        }
        
        public boolean getEnabled() {
          return Project.this.isNotLibrary();
        }
      }, new SettableBooleanProperty() {
        void init() {
          setBoolean(Project.this.getAddOn());
        }
        
        public void commit() {
          Project.this.setAddOn(getBoolean());
        }
        
        public String getLabel() {
          return Resources.get("ProjectCheckBoxAddOn");
        }
        
        public int getSemantics() {
          return 26;
        }
        
        public boolean getEnabled() {
          return true;
        }
      }, new RapcFlagProperty("ProjectOptionsOptimize", "-O"), new RapcFlagProperty("ProjectOptionsOptimizePackage", "-optimizepackage"), new RapcFlagProperty("ProjectOptionsRapcWarning", "-warning"), new RapcFlagProperty("ProjectOptionsVerbose", "-verbose"), new RapcFlagProperty("ProjectCheckBoxNoImport", "-noimport"), new SettableBooleanProperty() {
        void init() {
          setBoolean(Project.this.getListing());
        }
        
        public void commit() {
          Project.this.setListing(getBoolean());
        }
        
        public int getSemantics() {
          return 20;
        }
        
        public String getLabel() {
          // The label names the listing file by substituting the display name plus ".lst" into the
          // resource text.
          return Util.subst(Resources.get("ProjectCheckBoxListing"), Project.this.getDisplayName() + ".lst");
        }
      }, new RapcArgProperty("ProjectOptionsVarSuppressLabel", "-nowx="), new SettableFileVectorProperty() {
        void init() {
          setFileVector(Project.this.getDefs());
        }
        
        public void commit() {
          Project.this.setDefs(getFileVector());
        }
        
        public String getLabel() {
          return Resources.get("ProjectDefFilesLabel");
        }
        
        public int getSemantics() {
          return 29;
        }
        
        public String getDefaultExtension() {
          return ".def";
        }
      }, new SettableStringProperty() {
        void init() {
          setString(Project.this.getNativeDefineString());
        }
        
        public void commit() {
          Project.this.setNativeDefineString(getString());
        }
        
        public int getSemantics() {
          return 30;
        }
        
        public String getLabel() {
          // The label shows the header name derived from the display name plus "natives.h".
          return Util.subst(Resources.get("ProjectNativeDefinesLabel"), Project.this.getDisplayName() + "natives.h");
        }
      }, this.rapcOptionsProp, new SettableStringProperty() {
        void init() {
          setString(Project.this.getRunOnLoad());
        }
        
        public void commit() {
          Project.this.setRunOnLoad(getString());
        }
        
        public String getLabel() {
          return Resources.get("ProjectOptionsOnLoadLabel");
        }
        
        public int getSemantics() {
          return 42;
        }
        
        public boolean isRunnableCommand() {
          return true;
        }
      }, new SettableStringProperty() {
        void init() {
          setString(Project.this.getDownloadUrl());
        }
        
        public void commit() {
          Project.this.setDownloadUrl(getString());
        }
        
        public int getSemantics() {
          return 17;
        }
        
        public String getLabel() {
          return Resources.get("ProjectDownloadUrlLabel");
        }
      }, new SettableStringProperty() {
        void init() {
          setString(Project.this.getSubscribeUrl());
        }
        
        public void commit() {
          Project.this.setSubscribeUrl(getString());
        }
        
        public int getSemantics() {
          return 45;
        }
        
        public String getLabel() {
          return Resources.get("ProjectSubscribeUrlLabel");
        }
      }, new SettableStringProperty() {
        void init() {
          setString(Project.this.getLocalizedResourceUrl());
        }
        
        public void commit() {
          Project.this.setLocalizedResourceUrl(getString());
        }
        
        public int getSemantics() {
          return 27;
        }
        
        public String getLabel() {
          return Resources.get("ProjectLocalizedResourceUrlLabel");
        }
      }, new SettableStringProperty() {
        void init() {
          setString(Project.this.getHelpUrl());
        }
        
        public void commit() {
          Project.this.setHelpUrl(getString());
        }
        
        public int getSemantics() {
          return 21;
        }
        
        public String getLabel() {
          return Resources.get("ProjectHelpUrlLabel");
        }
      }, new SettableStringProperty() {
        void init() {
          setString(Project.this.getIntroUrl());
        }
        
        public void commit() {
          Project.this.setIntroUrl(getString());
        }
        
        public int getSemantics() {
          return 25;
        }
        
        public String getLabel() {
          return Resources.get("ProjectIntroUrlLabel");
        }
      } };
  
  /**
   * Category choice and exported flag, also shown only in the RIM-only groups.
   */
  private SettableProperty[] manifestProps = new SettableProperty[] { new SettableChoiceProperty() {
        void init() {
          setChoice(Project.this.getCategory());
        }
        
        // The localized default label stands for "no category" and is stored as an empty string.
        public void commit() {
          String choice = getChoice();
          if (choice.equals(Resources.get("ProjectCategoryDefault")))
            choice = ""; 
          Project.this.setCategory(choice);
        }
        
        // Choices come from the IDE's ProjectCategories property. When that list is empty the only
        // choice is the default label, so the combo is never empty.
        public String[] getChoices() {
          Vector categories = Project.this.workspace.getIDE().getProperties().getStringVectorProperty("ProjectCategories");
          if (categories.size() == 0) {
            String[] array = new String[1];
            array[0] = Resources.get("ProjectCategoryDefault");
            return array;
          } 
          return Util.stringVectorToArray(categories);
        }
        
        public int getSemantics() {
          return 68;
        }
        
        public String getLabel() {
          return Resources.get("ProjectCategoryLabel");
        }
      }, new SettableBooleanProperty() {
        void init() {
          setBoolean(Project.this.getExported());
        }
        
        public void commit() {
          Project.this.setExported(getBoolean());
        }
        
        public int getSemantics() {
          return 66;
        }
        
        public String getLabel() {
          return Resources.get("ProjectCheckBoxExported");
        }
      } };
  
  /**
   * Index -1 means nothing is selected and yields an empty string instead of an array lookup.
   */
  private String getSelectedLabel(SettableIntegerProperty prop) {
    int bundleIndex = prop.getInteger();
    if (bundleIndex == -1)
      return ""; 
    return prop.getIntegerLabels()[bundleIndex];
  }
  
  /**
   * Parses the header of the bundle currently selected in titleResourceBundleProp into a key-to-id
   * table. When the header names a package, the bundle class name is updated as a side effect; for
   * example package "a.b" and bundle "Res" give "a.b.Res", which also marks the project dirty when
   * it changes.
   */
  private Hashtable loadTitleResourceKeys() {
    Hashtable headerKey2Id = new Hashtable();
    String title = getSelectedLabel(this.titleResourceBundleProp);
    String rrhPath = getResourcePath(title);
    String pakkage = Util.parseRRHFile(rrhPath, headerKey2Id);
    if (pakkage != null && pakkage.length() != 0)
      setTitleResourceBundleClassName(pakkage + "." + title); 
    return headerKey2Id;
  }
  
  /**
   * Switching title resources on or off. init checks the box when a bundle class name is stored.
   */
  private SettableProperty titleResourceEnabledProp = new SettableBooleanProperty() {
      void init() {
        setBoolean(Project.this.isTitleResourceBundleActive());
      }
      
      // When checked, stores the chosen bundle's path relative to the project file and its name.
      // The keys are stored only when the title key is non-empty and exists in the bundle header,
      // and the description key is taken along without its own check. Unchecking clears all five
      // stored values.
      public void commit() {
        if (getBoolean()) {
          String chosenResourceBundle = Project.this.getSelectedLabel(Project.this.titleResourceBundleProp);
          String path = Project.this.getResourcePath(chosenResourceBundle);
          if (path != null) {
            String relativePath = Util.makeRelative(path, Project.this.getFile());
            Project.this.setTitleResourceBundlePath(relativePath);
            Project.this.setTitleResourceBundleName(chosenResourceBundle);
          } 
          String key = Project.this.getSelectedLabel(Project.this.titleKeyProp);
          String desc = Project.this.getSelectedLabel(Project.this.descriptionKeyProp);
          if (key.length() != 0)
            if (Project.this.loadTitleResourceKeys().get(key) != null) {
              Project.this.setTitleResourceTitleKey(key);
              Project.this.setTitleResourceDescriptionKey(desc);
            }  
        } else {
          Project.this.setTitleResourceBundlePath("");
          Project.this.setTitleResourceBundleName("");
          Project.this.setTitleResourceBundleClassName("");
          Project.this.setTitleResourceTitleKey("");
          Project.this.setTitleResourceDescriptionKey("");
        } 
      }
      
      public String getLabel() {
        return Resources.get("ProjectTitleResourceCheckBox");
      }
      
      public int getSemantics() {
        return 36;
      }
      
      public boolean getEnabled() {
        return Project.this.isNotLibrary();
      }
    };
  
  /**
   * Bundle chooser. Index 0 is an empty entry and the remaining entries are the project's resource
   * names in sorted order; for example the names {B, A} give ["", "A", "B"].
   */
  private SettableIntegerProperty titleResourceBundleProp = new SettableIntegerProperty() {
      private String[] bundleNames;
      
      void init() {
        ResourceSet rs = Project.this.getWorkspace().getResourceSet();
        Vector names = rs.getResourceNames(Project.this);
        int size = names.size();
        String[] tmp = new String[size];
        this.bundleNames = new String[size + 1];
        names.toArray(tmp);
        Arrays.sort((Object[])tmp);
        this.bundleNames[0] = "";
        for (int i = 0; i < size; i++)
          this.bundleNames[i + 1] = tmp[i]; 
        // Starts at the empty entry and then moves to the stored bundle name if it appears in the
        // list.
        setInteger(0);
        String bundleName = Project.this.getTitleResourceBundleName();
        if (bundleName != null)
          for (int j = 0; j < this.bundleNames.length; j++) {
            if (bundleName.equals(this.bundleNames[j]))
              setInteger(j); 
          }  
      }
      
      public void commit() {
        Project.this.setTitleResourceBundleName(this.bundleNames[getInteger()]);
      }
      
      public String getLabel() {
        return Resources.get("ProjectTitleResourceBundleLabel");
      }
      
      public String[] getIntegerLabels() {
        return this.bundleNames;
      }
      
      public int getSemantics() {
        return 37;
      }
      
      public boolean getEnabled() {
        return Project.this.titleResourceEnabledProp.getBoolean();
      }
    };
  
  /**
   * Base for the title and description key choosers. The keys come from the header of the selected
   * bundle, and the label array is cached by bundle name so the header is parsed again only after
   * the selection changes.
   */
  abstract class ResourceKeyProperty extends SettableIntegerProperty {
    private String cachedTitle = "";
    
    private String[] cachedLabels = new String[] { "" };
    
    /**
     * getIntegerLabels fills the cache while the stored key is being located, and the cache is
     * then reset to an empty entry, so the next call parses the header again for the bundle
     * selected at that time.
     */
    public void init() {
      String[] labels = getIntegerLabels();
      String key = getResourceKey();
      setInteger(0);
      for (int i = 0; i < labels.length; i++) {
        if (key.equals(labels[i]))
          setInteger(i); 
      } 
      this.cachedTitle = "";
      this.cachedLabels = new String[1];
      this.cachedLabels[0] = "";
    }
    
    abstract String getResourceKey();
    
    /**
     * Empty because titleResourceEnabledProp.commit reads both key selections and stores them.
     */
    public void commit() {}
    
    public abstract String getLabel();
    
    /**
     * The labels start with an empty entry, followed by the bundle's keys sorted through
     * Util.stringSort. Index 0 therefore always means no key.
     */
    public String[] getIntegerLabels() {
      String title = Project.this.getSelectedLabel(Project.this.titleResourceBundleProp);
      if (title.equals(this.cachedTitle))
        return this.cachedLabels; 
      Hashtable headerKey2Id = Project.this.loadTitleResourceKeys();
      Enumeration keys = headerKey2Id.keys();
      Vector labelVector = new Vector();
      while (keys.hasMoreElements())
        labelVector.addElement(keys.nextElement()); 
      Util.stringSort(labelVector, false);
      String[] labels = new String[labelVector.size() + 1];
      for (int i = 0; i < labelVector.size(); i++)
        labels[i + 1] = (String)labelVector.elementAt(i); 
      labels[0] = "";
      this.cachedTitle = title;
      this.cachedLabels = labels;
      return labels;
    }
    
    public boolean getEnabled() {
      return Project.this.titleResourceEnabledProp.getBoolean();
    }
  }
  
  private ResourceKeyProperty titleKeyProp = new ResourceKeyProperty() {
      public String getResourceKey() {
        return Project.this.getTitleResourceTitleKey();
      }
      
      public int getSemantics() {
        return 39;
      }
      
      public String getLabel() {
        return Resources.get("ProjectTitleResourceIdLabel");
      }
    };
  
  private ResourceKeyProperty descriptionKeyProp = new ResourceKeyProperty() {
      public String getResourceKey() {
        return Project.this.getTitleResourceDescriptionKey();
      }
      
      public int getSemantics() {
        return 38;
      }
      
      public String getLabel() {
        return Resources.get("ProjectResourceDescriptionLabel");
      }
    };
  
  private SettableProperty[] resourceProps = new SettableProperty[] { this.titleResourceEnabledProp, this.titleResourceBundleProp, this.titleKeyProp, this.descriptionKeyProp, new SettableFileVectorProperty() {
        void init() {
          setFileVector(Project.this.getIcons());
        }
        
        public void commit() {
          Project.this.setIcons(getFileVector());
        }
        
        public String getLabel() {
          return Resources.get("ProjectIconFilesLabel");
        }
        
        public int getSemantics() {
          return 22;
        }
        
        // Semicolon-separated list of all image extensions.
        public String getDefaultExtension() {
          StringBuffer extensions = new StringBuffer();
          int i = 0;
          while (true) {
            extensions.append(Util.imageExtensions[i]);
            i++;
            if (i == Util.imageExtensions.length)
              return extensions.toString(); 
            extensions.append(";");
          } 
        }
      }, new SettableFileVectorProperty() {
        void init() {
          setFileVector(Project.this.getRolloverIcons());
        }
        
        public void commit() {
          Project.this.setRolloverIcons(getFileVector());
        }
        
        public String getLabel() {
          return Resources.get("ProjectRolloverIconFilesLabel");
        }
        
        public int getSemantics() {
          return 41;
        }
        
        // Like the icon field above, this relies on Util.imageExtensions having at least one
        // element, because the first extension is appended before the length test ends the loop.
        public String getDefaultExtension() {
          StringBuffer extensions = new StringBuffer();
          int i = 0;
          while (true) {
            extensions.append(Util.imageExtensions[i]);
            i++;
            if (i == Util.imageExtensions.length)
              return extensions.toString(); 
            extensions.append(";");
          } 
        }
      } };
  
  /**
   * The dialog groups, in display order. The last two report isRIMOnly as true and are removed
   * outside that mode.
   */
  private SettablePropertyGroup[] propertyGroups = new SettablePropertyGroup[] { 
      new SettablePropertyGroup() {
        public String getLabel() {
          return Resources.get("ProjectOptionsProperties");
        }
        
        public SettableProperty[] getProperties() {
          return Project.this.projectInfoProps;
        }
        
        public boolean isRIMOnly() {
          return false;
        }
      }, new SettablePropertyGroup() {
        public String getLabel() {
          return Resources.get("ProjectOptionsApplication");
        }
        
        public SettableProperty[] getProperties() {
          return Project.this.applicationProps;
        }
        
        public boolean isRIMOnly() {
          return false;
        }
      }, new SettablePropertyGroup() {
        public String getLabel() {
          return Resources.get("ProjectOptionsResources");
        }
        
        public SettableProperty[] getProperties() {
          return Project.this.resourceProps;
        }
        
        public boolean isRIMOnly() {
          return false;
        }
      }, new SettablePropertyGroup() {
        public String getLabel() {
          return Resources.get("ProjectOptionsCompile");
        }
        
        public SettableProperty[] getProperties() {
          return Project.this.compileProps;
        }
        
        public boolean isRIMOnly() {
          return false;
        }
      }, new SettablePropertyGroup() {
        public String getLabel() {
          return Resources.get("ProjectOptionsBuild");
        }
        
        public SettableProperty[] getProperties() {
          return Project.this.buildProps;
        }
        
        public boolean isRIMOnly() {
          return false;
        }
      }, new SettablePropertyGroup() {
        public String getLabel() {
          return Resources.get("ProjectOptionsImplicitRules");
        }
        
        public SettableProperty[] getProperties() {
          return Project.this.implicitRuleProps;
        }
        
        public boolean isRIMOnly() {
          return false;
        }
      }, new SettablePropertyGroup() {
        public String getLabel() {
          return Resources.get("ProjectOptionsRIM");
        }
        
        public SettableProperty[] getProperties() {
          return Project.this.rimProps;
        }
        
        public boolean isRIMOnly() {
          return true;
        }
      }, new SettablePropertyGroup() {
        public String getLabel() {
          return Resources.get("ProjectOptionsManifest");
        }
        
        public SettableProperty[] getProperties() {
          return Project.this.manifestProps;
        }
        
        public boolean isRIMOnly() {
          return true;
        }
      } };
  
  String getStringProperty(String key) {
    return this.properties.getStringProperty(key);
  }
  
  /**
   * Looks up one property by its semantics code across all groups, through
   * Workspace.getSettableProperty.
   */
  public SettableProperty getSettableProperty(int semantics) {
    return Workspace.getSettableProperty(this.propertyGroups, semantics);
  }
  
  /**
   * Runs init on every group each time the dialog asks, so fields edited since the last call are
   * loaded afresh.
   */
  public SettablePropertyGroup[] getSettableProperties() {
    SettablePropertyGroup.init(this.propertyGroups);
    if (!this.workspace.getInRIMMode())
      return SettablePropertyGroup.removeRIMOnlyElements(this.propertyGroups); 
    return this.propertyGroups;
  }
  
  /**
   * Loads the project file immediately. The package-private constructor can skip that step.
   */
  public Project(File file, Workspace workspace) throws IDEError {
    this(file, workspace, true);
  }
  
  public File getFile() {
    return super.getFile();
  }
  
  /**
   * Sets the changed flag, so the next calculateNeedsBuild reports that the project changed
   * regardless of timestamps.
   */
  public void forceBuild() {
    setInNeedOfBuild(true);
  }
  
  public String getDisplayName() {
    return super.getDisplayName();
  }
  
  /**
   * An explicit save also erases the backup and clears dirty. autoSave writes the file but keeps
   * both, so the project still counts as having unsaved edits.
   */
  public void save() throws IDEError {
    save(true);
  }
  
  public void autoSave() throws IDEError {
    save(false);
  }
  
  public boolean getDifferentFromFileOnDisk() {
    return this.differsFromDisk;
  }
  
  public void setDependency(Project other, boolean depends) {
    setDependency(other, depends, true);
  }
  
  public void setEntryFor(Project entryFor) {
    if (setEntryForButDontMarkDirty(entryFor))
      setDirty(); 
  }
  
  public Project getEntryFor() {
    return this.entryFor;
  }
  
  public int getNumFiles() {
    return this.sourceFiles.size();
  }
  
  public WorkspaceFile getSourceFile(int i) {
    return (WorkspaceFile)this.sourceFiles.elementAt(i);
  }
  
  /**
   * Returns null when the project rejects the file, which addFile(node, file) does for non-image
   * files in entry-point projects.
   */
  public WorkspaceFile addFile(File file) throws IDEError {
    WorkspaceFile.validateFileName(file);
    WorkspaceFile node = new WorkspaceFile(this, file);
    if (!addFile(node, file))
      return null; 
    return node;
  }
  
  /**
   * Unregisters resource files from the workspace resource set and takes the file out of both icon
   * lists before removing it, so the .rapc descriptor no longer names it.
   */
  public void removeFile(WorkspaceFile file) {
    if (file.getIsLanguageResource() || file.getIsResourceHeader())
      this.workspace.removeFromResourceSet(file); 
    if (file.getIsResource())
      setResourcesDirty(); 
    setIsAppIcon(file, false);
    setIsAppRolloverIcon(file, false);
    this.sourceFiles.remove(file);
    setDirty();
  }
  
  /**
   * The early return keeps an unchanged type from marking the project dirty.
   */
  public void setType(int type) {
    if (this.projectType == type)
      return; 
    this.projectType = type;
    setOutputFile();
    setDirty();
  }
  
  public int getType() {
    return this.projectType;
  }
  
  public Workspace getWorkspace() {
    return this.workspace;
  }
  
  public boolean getDirty() {
    return this.dirty;
  }
  
  public boolean dependsDirectlyOn(Project project) {
    return this.dependsDirectly.contains(project);
  }
  
  /**
   * Checks the direct dependencies first, then asks each direct dependency in turn, which reuses
   * that project's own caches. For A→B→C, A.dependsOn(C) finds no direct link, B.dependsOn(C)
   * returns true, and both A and B cache the answer. Caches are cleared through the workspace
   * whenever an edge changes.
   */
  public boolean dependsOn(Project project) {
    if (this.dependsOnCache.get(project) != null)
      return true; 
    if (this.notDependsOnCache.get(project) != null)
      return false; 
    boolean rc = false;
    if (!dependsDirectlyOn(project)) {
      for (int i = 0; i < this.dependsDirectly.size(); i++) {
        if (getDependsDirectlyOn(i).dependsOn(project)) {
          rc = true;
          break;
        } 
      } 
    } else {
      rc = true;
    } 
    if (rc) {
      this.dependsOnCache.put(project, project);
    } else {
      this.notDependsOnCache.put(project, project);
    } 
    return rc;
  }
  
  public File getOutputFile() {
    return this.outputFile;
  }
  
  public File getExportFile() {
    return this.exportFile;
  }
  
  public void setExcludeFromBuildAll(boolean excludeFromBuildAll) {
    if (this.excludeFromBuildAll == excludeFromBuildAll)
      return; 
    this.excludeFromBuildAll = excludeFromBuildAll;
    setDirty();
  }
  
  public boolean getExcludeFromBuildAll() {
    return this.excludeFromBuildAll;
  }
  
  public void setRunOnStartup(boolean runOnStartup) {
    if (this.runOnStartup == runOnStartup)
      return; 
    this.runOnStartup = runOnStartup;
    setDirty();
  }
  
  public boolean getRunOnStartup() {
    return this.runOnStartup;
  }
  
  public void setAutoRestart(boolean autoRestart) {
    if (this.autoRestart == autoRestart)
      return; 
    this.autoRestart = autoRestart;
    setDirty();
  }
  
  public boolean getAutoRestart() {
    return this.autoRestart;
  }
  
  public void setAddOn(boolean addOn) {
    if (this.addOn == addOn)
      return; 
    this.addOn = addOn;
    setDirty();
  }
  
  public boolean getAddOn() {
    return this.addOn;
  }
  
  public void setSkipCompile(boolean skipCompile) {
    if (this.skipCompile == skipCompile)
      return; 
    this.skipCompile = skipCompile;
    setDirty();
  }
  
  public boolean getSkipCompile() {
    return this.skipCompile;
  }
  
  /**
   * Keeps only the low eight bits, so 300 becomes 44 and -1 becomes 255.
   */
  public void setRibbonPosition(int ribbonPosition) {
    ribbonPosition &= 0xFF;
    if (this.ribbonPosition == ribbonPosition)
      return; 
    this.ribbonPosition = ribbonPosition;
    setDirty();
  }
  
  public int getRibbonPosition() {
    return this.ribbonPosition;
  }
  
  public void setSystemModule(boolean systemModule) {
    if (this.systemModule == systemModule)
      return; 
    this.systemModule = systemModule;
    setDirty();
  }
  
  public boolean getSystemModule() {
    return this.systemModule;
  }
  
  /**
   * Like the setters around it, this returns when the value is unchanged, so setDirty's backup,
   * workspace notice and rebuild flag fire only on real edits.
   */
  public void setMidletClass(String midletClass) {
    if (this.midletClass.equals(midletClass))
      return; 
    this.midletClass = midletClass;
    setDirty();
  }
  
  public String getMidletClass() {
    return this.midletClass;
  }
  
  public void setPostBuild(String postBuild) {
    if (this.postBuild.equals(postBuild))
      return; 
    this.postBuild = postBuild;
    setDirty();
  }
  
  public String getPostBuild() {
    return this.postBuild;
  }
  
  public void setCleanBuild(String cleanBuild) {
    if (this.cleanBuild.equals(cleanBuild))
      return; 
    this.cleanBuild = cleanBuild;
    setDirty();
  }
  
  public String getCleanBuild() {
    return this.cleanBuild;
  }
  
  public void setPreBuild(String preBuild) {
    if (this.preBuild.equals(preBuild))
      return; 
    this.preBuild = preBuild;
    setDirty();
  }
  
  public String getPreBuild() {
    return this.preBuild;
  }
  
  public void setTitle(String title) {
    if (this.title.equals(title))
      return; 
    this.title = title;
    setDirty();
  }
  
  public String getTitle() {
    return this.title;
  }
  
  /**
   * Also recalculates the output path, as setType does.
   */
  public void setStartupTier(int startupTier) {
    if (this.startupTier == startupTier)
      return; 
    this.startupTier = startupTier;
    setOutputFile();
    setDirty();
  }
  
  public int getStartupTier() {
    return this.startupTier;
  }
  
  public void setCategory(String category) {
    if (this.category.equals(category))
      return; 
    this.category = category;
    setDirty();
  }
  
  public String getCategory() {
    return this.category;
  }
  
  public void setExported(boolean exported) {
    if (this.exported == exported)
      return; 
    this.exported = exported;
    setDirty();
  }
  
  public boolean getExported() {
    return this.exported;
  }
  
  public void setListing(boolean listing) {
    if (this.listing == listing)
      return; 
    this.listing = listing;
    setDirty();
  }
  
  public boolean getListing() {
    return this.listing;
  }
  
  /**
   * Turning the flag on also makes this the workspace's active project when it is not already.
   */
  public void setAlwaysBuild(boolean alwaysBuild) {
    if (this.alwaysBuild == alwaysBuild)
      return; 
    this.alwaysBuild = alwaysBuild;
    if (alwaysBuild && !this.workspace.isActiveProject(this))
      this.workspace.setActiveProject(this); 
    setDirty();
  }
  
  public boolean getAlwaysBuild() {
    return this.alwaysBuild;
  }
  
  /**
   * With a workspace output directory set, the early return is skipped. The path is therefore
   * re-derived from the current directory and the project marked dirty even when the name is the
   * same.
   */
  public void setOutputFileName(String outputFileName) {
    String outDir = this.workspace.getOutDir();
    if (this.outputName.equals(outputFileName) && outDir == null)
      return; 
    this.outputName = outputFileName;
    setOutputFile();
    setDirty();
  }
  
  public String getOutputFileName() {
    return getOutputFileName(true);
  }
  
  public void setVersion(String version) {
    if (this.version.equals(version))
      return; 
    this.version = version;
    setDirty();
  }
  
  /**
   * A non-empty workspace override replaces the project's own version. getVendor applies the
   * vendor override the same way.
   */
  public String getVersion() {
    String version = this.workspace.getVersionOverride();
    if (version.length() != 0)
      return version; 
    return this.version;
  }
  
  public void setVendor(String vendor) {
    if (this.vendor.equals(vendor))
      return; 
    this.vendor = vendor;
    setDirty();
  }
  
  public String getVendor() {
    String vendor = this.workspace.getVendorOverride();
    if (vendor.length() != 0)
      return vendor; 
    return this.vendor;
  }
  
  public void setDescription(String description) {
    if (this.description.equals(description))
      return; 
    this.description = description;
    setDirty();
  }
  
  public String getDescription() {
    return this.description;
  }
  
  /**
   * The defines check compares the new string with the current one, so it runs before the field is
   * replaced.
   */
  public void setRapcOptions(String options) {
    if (this.rapcOptions.equals(options))
      return; 
    if (this.workspace.setDefinesDirty(options, getRapcOptions()))
      this.definesDirty = true; 
    this.rapcOptions = options;
    setDirty();
  }
  
  public String getRapcOptions() {
    return this.rapcOptions;
  }
  
  public int getNumEntries() {
    return this.entryProjects.size();
  }
  
  public Project getEntry(int i) {
    return (Project)this.entryProjects.elementAt(i);
  }
  
  /**
   * The stored import strings are converted to File objects relative to the project file.
   * setImports converts them back to strings before storing.
   */
  public Vector getImports() {
    return Util.stringToFileVector(getImportStrings(), this._file);
  }
  
  public void setImports(Vector v) {
    setImportStrings(Util.fileToStringVector(v, this._file));
  }
  
  public Vector getAlxImports() {
    return Util.stringToFileVector(getAlxImportStrings(), this._file);
  }
  
  public void setAlxImports(Vector v) {
    setAlxImportStrings(Util.fileToStringVector(v, this._file));
  }
  
  /**
   * Re-reads the file's timestamp after the backup is copied back.
   */
  public void restoreFromBackup() {
    Util.restoreFromBackup(this._file);
    this.lastModifiedTime = this._file.lastModified();
  }
  
  /**
   * Clears every project's cached result through the workspace before computing, so dependencies
   * are re-evaluated. Build command code calls cachedNeedsBuild instead, so each project is
   * evaluated at most once per pass.
   */
  public boolean needsBuild() throws IDEError {
    this.workspace.clearNeedsBuildCache();
    return cachedNeedsBuild();
  }
  
  boolean cachedNeedsBuild() throws IDEError {
    if (!this.needsBuildCached) {
      this.needsBuildResult = calculateNeedsBuild();
      this.needsBuildCached = true;
    } 
    return this.needsBuildResult;
  }
  
  /**
   * Returns a copy so callers can edit it freely. The setter stores the table it is given.
   */
  public Hashtable getClassProtection() {
    return (Hashtable)this.classProtection.clone();
  }
  
  public void setClassProtection(Hashtable classProtection) {
    this.classProtection = classProtection;
  }
  
  public Hashtable getPackageProtection() {
    return (Hashtable)this.packageProtection.clone();
  }
  
  public void setPackageProtection(Hashtable packageProtection) {
    this.packageProtection = packageProtection;
  }
  
  /**
   * Called by setDirty on every change made outside load. It does nothing here.
   */
  public void notifyDirty() {}
  
  public Vector getImplicitRules() {
    return (Vector)this.implicitRules.clone();
  }
  
  /**
   * Compares the string forms of the two rule lists, so a list with equal content does not mark
   * the project dirty.
   */
  public void setImplicitRules(Vector rules) {
    if (Util.stringVectorsDiffer(Workspace.implicitBuildRuleToStringVector(rules), 
        Workspace.implicitBuildRuleToStringVector(this.implicitRules))) {
      this.implicitRules = rules;
      setDirty();
    } 
  }
  
  public void setDefs(Vector v) {
    setDefStrings(Util.fileToStringVector(v, this._file));
  }
  
  public Vector getDefs() {
    return Util.stringToFileVector(getDefStrings(), this._file);
  }
  
  public Vector getIcons() {
    return Util.stringToFileVector(this.appIcons, this._file);
  }
  
  /**
   * Converts the wanted icons to names relative to the project file. Each project file found in
   * that list is flagged and crossed off, and a flagged file that is missing from it is unflagged.
   * Names left over are added as new files and flagged, and any IDEError from adding is ignored.
   * For example, wanting {a.png, n.png} where a.png and b.png are flagged keeps a.png, unflags
   * b.png and adds n.png.
   */
  public void setIcons(Vector icons) {
    icons = Util.fileToStringVector(icons, this._file);
    icons = Util.makeRelativeVector(icons, this._file);
    for (int j = 0; j < getNumFiles(); j++) {
      WorkspaceFile file = getSourceFile(j);
      String name = makeRelativeToName(file.getFile());
      boolean found = false;
      for (int k = 0; k < icons.size(); k++) {
        if (name.equals(icons.elementAt(k))) {
          icons.removeElementAt(k);
          found = true;
          break;
        } 
      } 
      if (getIsAppIcon(file) && !found) {
        if (!found)
          setIsAppIcon(file, false); 
      } else if (found) {
        setIsAppIcon(file, true);
      } 
    } 
    for (int i = 0; i < icons.size(); i++) {
      try {
        String name = Util.makeAbsolute(icons.elementAt(i).toString(), getFile());
        WorkspaceFile node = addFile(new File(name));
        setIsAppIcon(node, true);
      } catch (IDEError idee) {}
    } 
  }
  
  public Vector getRolloverIcons() {
    return Util.stringToFileVector(this.rolloverIcons, this._file);
  }
  
  public void setRolloverIcons(Vector rolloverIcons) {
    rolloverIcons = Util.fileToStringVector(rolloverIcons, this._file);
    rolloverIcons = Util.makeRelativeVector(rolloverIcons, this._file);
    for (int j = 0; j < getNumFiles(); j++) {
      WorkspaceFile file = getSourceFile(j);
      String name = makeRelativeToName(file.getFile());
      boolean found = false;
      for (int k = 0; k < rolloverIcons.size(); k++) {
        if (name.equals(rolloverIcons.elementAt(k))) {
          rolloverIcons.removeElementAt(k);
          found = true;
          break;
        } 
      } 
      if (getIsAppRolloverIcon(file) && !found) {
        if (!found)
          setIsAppRolloverIcon(file, false); 
      } else if (found) {
        setIsAppRolloverIcon(file, true);
      } 
    } 
    for (int i = 0; i < rolloverIcons.size(); i++) {
      try {
        String name = Util.makeAbsolute(rolloverIcons.elementAt(i).toString(), getFile());
        WorkspaceFile node = addFile(new File(name));
        setIsAppRolloverIcon(node, true);
      } catch (IDEError idee) {}
    } 
  }
  
  Vector getImportStrings() {
    return this.importStrings;
  }
  
  /**
   * Stored as absolute paths and compared with the current list before assignment, so an identical
   * list neither sets haveImports nor marks the project dirty.
   */
  void setImportStrings(Vector imports) {
    imports = Util.makeAbsoluteVector(imports, this._file);
    if (!Util.stringVectorsDiffer(imports, this.importStrings))
      return; 
    this.importStrings = imports;
    this.haveImports = true;
    setDirty();
  }
  
  Vector getAlxImportStrings() {
    return this.alxImportStrings;
  }
  
  void setAlxImportStrings(Vector alxImports) {
    alxImports = Util.makeAbsoluteVector(alxImports, this._file);
    if (!Util.stringVectorsDiffer(alxImports, this.alxImportStrings))
      return; 
    this.alxImportStrings = alxImports;
    this.haveAlxImports = true;
    setDirty();
  }
  
  String getDownloadUrl() {
    return this.downloadUrl;
  }
  
  void setDownloadUrl(String downloadUrl) {
    if (this.downloadUrl.equals(downloadUrl))
      return; 
    this.downloadUrl = downloadUrl;
    setDirty();
  }
  
  String getSubscribeUrl() {
    return this.subscribeUrl;
  }
  
  void setSubscribeUrl(String subscribeUrl) {
    if (this.subscribeUrl.equals(subscribeUrl))
      return; 
    this.subscribeUrl = subscribeUrl;
    setDirty();
  }
  
  String getLocalizedResourceUrl() {
    return this.localizedResourceUrl;
  }
  
  void setLocalizedResourceUrl(String localizedResourceUrl) {
    if (this.localizedResourceUrl.equals(localizedResourceUrl))
      return; 
    this.localizedResourceUrl = localizedResourceUrl;
    setDirty();
  }
  
  String getHelpUrl() {
    return this.helpUrl;
  }
  
  void setHelpUrl(String helpUrl) {
    if (this.helpUrl.equals(helpUrl))
      return; 
    this.helpUrl = helpUrl;
    setDirty();
  }
  
  String getIntroUrl() {
    return this.introUrl;
  }
  
  void setIntroUrl(String introUrl) {
    if (this.introUrl.equals(introUrl))
      return; 
    this.introUrl = introUrl;
    setDirty();
  }
  
  public String getRunOnLoad() {
    return this.runOnLoad;
  }
  
  public void setRunOnLoad(String cmd) {
    if (this.runOnLoad.equals(cmd))
      return; 
    this.runOnLoad = cmd;
    setDirty();
  }
  
  /**
   * Returns 0 when the stored path or key is empty, when the key is missing from the header, or
   * when its id is not an integer. Re-running init on the bundle property points the selection
   * back at the saved bundle name, so loadTitleResourceKeys parses the saved bundle rather than an
   * unsaved dialog choice.
   */
  public int getTitleResourceId() throws IDEError {
    if (!isResourceBundlePathAndNameValid())
      return 0; 
    String key = getTitleResourceTitleKey();
    getTitleResourceBundleAbsolutePath();
    this.titleResourceBundleProp.init();
    Hashtable headerKey2Id = loadTitleResourceKeys();
    if (headerKey2Id == null)
      return 0; 
    String resourceId = (String)headerKey2Id.get(key);
    if (resourceId == null)
      return 0; 
    try {
      return Integer.parseInt(resourceId);
    } catch (NumberFormatException nfe) {
      return 0;
    } 
  }
  
  public static void validateProjectName(File file) throws IDEError {
    WorkspaceFile.validateFileName(file);
  }
  
  /**
   * Builds a private command list and runs it at once. clean() only appends the same steps to the
   * workspace's shared list.
   */
  public int runCleanCommands(BuildHandler handler) {
    Vector buildCommands = new Vector();
    addCleanCommands(buildCommands);
    return this.workspace.runBuildCommands(buildCommands, handler);
  }
  
  public void clean() {
    addCleanCommands(this.workspace.getBuildCommands());
  }
  
  /**
   * Announces the clean, switches to the workspace directory, then adds the undeploy, clean
   * command and file erasures.
   */
  private void addCleanCommands(Vector buildCommands) {
    this.workspace.addCommand(buildCommands, "*internal*infoProjectClean", this);
    this.workspace.addCommand(buildCommands, "*internal*fileSetCwd", this.workspace.getFile().getParentFile());
    addCleanCommands(buildCommands, false);
  }
  
  /**
   * With preBuild true, getCleanCommand returns null and getCleanFilesToErase returns nothing, so
   * the only effect is marking resources dirty. With false, the project is undeployed, the clean
   * command runs, and the .cod and .rapc files are erased.
   */
  private void addCleanCommands(Vector buildCommands, boolean preBuild) {
    if (!preBuild)
      unDeploy(buildCommands); 
    String cleanCmd = getCleanCommand(preBuild);
    if (cleanCmd != null)
      this.workspace.addCommand(buildCommands, cleanCmd); 
    Vector files = getCleanFilesToErase(preBuild);
    for (int i = 0; i < files.size(); i++) {
      File file = (File)files.elementAt(i);
      this.workspace.addCommand(buildCommands, "*internal*fileErase", file);
    } 
    setResourcesDirty();
  }
  
  public void build() throws IDEError {
    calculateBuildCommands(this.workspace.getBuildCommands());
  }
  
  /**
   * Dependencies and this project's own steps come first, and a deploy command for this project is
   * appended last.
   */
  void calculateBuildCommands(Vector buildCommands) throws IDEError {
    addDependencyBuildCommands(buildCommands);
    this.workspace.addCommand(buildCommands, "*internal*projectDeploy", this);
  }
  
  public void unDeploy() {
    unDeploy(this.workspace.getBuildCommands());
  }
  
  /**
   * Post-order: dependencies are added before the project that needs them, and each project
   * appears once. For A→B, A→C and B→C the result is [C, B, A].
   */
  void addWithDependencies(Vector v) {
    for (int i = 0; i < getNumDependsDirectlyOn(); i++)
      getDependsDirectlyOn(i).addWithDependencies(v); 
    if (!v.contains(this))
      v.addElement(this); 
  }
  
  void unDeploy(Vector buildCommands) {
    this.workspace.addCommand(buildCommands, "*internal*projectUnDeploy", this);
  }
  
  public int runPreBuildCommands(BuildHandler handler, File classFiles) throws IDEError {
    Vector buildCommands = new Vector();
    calculatePreBuildCommands(buildCommands, classFiles);
    return this.workspace.runBuildCommands(buildCommands, handler);
  }
  
  /**
   * Runs when class files are supplied or a build is needed; otherwise only an up-to-date notice
   * is queued. Environment variables are pushed for command expansion and popped in the finally
   * block. Implicit rules are recomputed before the custom build loop, so every file has its
   * current target.
   */
  void calculatePreBuildCommands(Vector buildCommands, File classFiles) throws IDEError {
    if (classFiles != null || cachedNeedsBuild()) {
      addCleanCommands(buildCommands, true);
      this.workspace.addCommand(buildCommands, "*internal*infoProjectBuild", this);
      this.workspace.addCommand(buildCommands, "*internal*fileSetCwd", getWorkspaceFile().getParentFile());
      exportProjectEnvVars();
      try {
        addSetCommands(buildCommands);
        if (getPreBuild().length() != 0)
          this.workspace.addCommand(buildCommands, expandBuildStep(getPreBuild())); 
        calcImplicitCommands();
        for (int i = 0; i < getNumFiles(); i++) {
          WorkspaceFile node = getSourceFile(i);
          File implicit = node.getCustomBuildTarget();
          // A custom step runs only when its target is missing or older than its source. $srcfile
          // and $dstfile are replaced by quoted paths before environment variables are expanded.
          if (implicit != null && (
            !implicit.exists() || 
            node.getFile().lastModified() > implicit.lastModified())) {
            String command = Util.replace(node.getCustomBuildCommand(), "$srcfile", 
                Util.quoteFile(node.getFile().getPath()));
            command = Util.replace(command, "$dstfile", 
                Util.quoteFile(node.getCustomBuildTarget().getPath()));
            command = Util.replaceEnvVars(command);
            this.workspace.addCommand(buildCommands, command);
          } 
        } 
      } finally {
        Util.popEnvVars();
      } 
    } else {
      this.workspace.addCommand(buildCommands, "*internal*infoProjectUpToDate", this);
    } 
  }
  
  public int runRapcCommand(BuildHandler handler, File classFiles) throws IDEError {
    return runRapcCommand(handler, classFiles, null);
  }
  
  public int runRapcCommand(BuildHandler handler, File classFiles, Vector sourceRoots, Vector otherFiles) throws IDEError {
    Vector buildCommands = new Vector();
    calculateRapcCommand(buildCommands, classFiles, sourceRoots, otherFiles);
    return this.workspace.runBuildCommands(buildCommands, handler);
  }
  
  public int runRapcCommand(BuildHandler handler, File classFiles, Vector sourceRoots) throws IDEError {
    return runRapcCommand(handler, classFiles, sourceRoots, null);
  }
  
  /**
   * Appends the compiler path and the options, then the source roots: the first after
   * "-sourceroot=" and the rest joined with ";". They are also recorded in sourceRootList for icon
   * naming. Supplied class files replace the project's Java sources and resource headers, and
   * otherFiles replaces the project file list. Returns the indirect file, or null when everything
   * fits on the line.
   */
  File appendRapcCommand(StringBuffer sb, File classFiles, Vector sourceRoots, Vector otherFiles, boolean forMakefile) throws IDEError {
    sb.append(
        this.workspace.getCompiler().getPath() + " " + 
        getCompileOptionsAsString(getWorkspaceFile(), forMakefile));
    if (this.sourceRootList != null)
      this.sourceRootList.clear(); 
    if (sourceRoots != null && sourceRoots.size() != 0) {
      String sourceRoot = sourceRoots.elementAt(0).toString();
      sb.append(" -sourceroot=" + Util.quoteFile(sourceRoot));
      if (this.sourceRootList == null)
        this.sourceRootList = new Vector(); 
      this.sourceRootList.add(sourceRoot);
      for (int k = 1; k < sourceRoots.size(); k++) {
        sb.append(";" + Util.quoteFile(sourceRoot = sourceRoots.elementAt(k).toString()));
        this.sourceRootList.add(sourceRoot);
      } 
    } 
    Vector protOptions = getProtectionOptions(false);
    Vector imports = getCompileImports();
    File indirectFile = null;
    int n = getNumFiles();
    // Long command lines go through an indirect "@file" argument.
    if (n + protOptions.size() + imports.size() > 50) {
      String varFileFiles = getDisplayName() + "_build.files";
      sb.append(" @" + Util.quoteFile(varFileFiles));
      PrintStream indirect = null;
      try {
        indirectFile = new File(getWorkspaceFile().getParent() + File.separator + varFileFiles);
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        indirect = new PrintStream(bout, false, "UTF-8");
        int i;
        for (i = 0; i < imports.size(); i++)
          indirect.println("import=" + 
              Util.replaceEnvVars(Util.makeRelative((String)imports.elementAt(i), 
                  getWorkspaceFile()))); 
        for (i = 0; i < protOptions.size(); i++)
          indirect.println(protOptions.elementAt(i).toString()); 
        if (otherFiles == null) {
          for (i = 0; i < n; i++) {
            WorkspaceFile node = getSourceFile(i);
            if (!node.getDontBuild())
              if (classFiles == null || (!node.getIsJava() && 
                !node.getIsResourceHeader()))
                indirect.println(node.getTargetFile().getPath());  
          } 
        } else {
          for (i = 0; i < otherFiles.size(); i++)
            indirect.println(Util.getCanonicalFile((File)otherFiles.elementAt(i)).getPath()); 
        } 
        if (classFiles != null)
          indirect.println(classFiles.getPath()); 
        indirect.close();
        byte[] newBytes = bout.toByteArray();
        // The indirect file is rewritten only when its bytes would change, so an unchanged file
        // keeps its timestamp.
        if (!Util.isFileIdentical(indirectFile, newBytes)) {
          FileOutputStream fout = new FileOutputStream(indirectFile);
          fout.write(newBytes);
          fout.close();
        } 
      } catch (IOException e) {
        throw new IDEError(e);
      } 
    } else {
      // Imports share one "import=" argument, relative to the workspace file and with environment
      // variables replaced.
      if (imports.size() != 0)
        sb.append(" import=" + 
            Util.replaceEnvVars(
              Util.vectorToQuotedStrings(
                Util.makeRelativeVector(imports, getWorkspaceFile()))));
      int i;
      for (i = 0; i < protOptions.size(); i++)
        sb.append(" " + protOptions.elementAt(i).toString()); 
      if (otherFiles == null) {
        for (i = 0; i < n; i++) {
          WorkspaceFile node = getSourceFile(i);
          if ((classFiles == null || (!node.getIsJava() && 
            !node.getIsResourceHeader())) && 
            !node.getDontBuild())
            sb.append(" " + Util.quoteFile(node.getTargetFile().getPath())); 
        } 
      } else {
        for (i = 0; i < otherFiles.size(); i++)
          sb.append(" " + 
              Util.quoteFile(Util.getCanonicalFile((File)otherFiles.elementAt(i)).getPath())); 
      } 
      if (classFiles != null)
        sb.append(" " + Util.quoteFile(classFiles.getPath())); 
    } 
    return indirectFile;
  }
  
  /**
   * Adds nothing when the project is up to date and no class files were supplied, or when
   * compilation is switched off. When no MIDlet jar exists, the resource generation command is
   * queued ahead of the compile so the .rapc file passed to rapc is current.
   */
  void calculateRapcCommand(Vector buildCommands, File classFiles, Vector sourceRoots, Vector otherFiles) throws IDEError {
    if (classFiles == null && !cachedNeedsBuild())
      return; 
    if (getSkipCompile())
      return; 
    this.workspace.addCommand(buildCommands, "*internal*infoProjectRapcRan", this);
    this.workspace.addCommand(buildCommands, "*internal*fileSetCwd", getWorkspaceFile().getParentFile());
    exportProjectEnvVars();
    try {
      if (!this.hasMidletJar)
        this.workspace.addCommand(buildCommands, "*internal*projectGenerateResources", this); 
      addSetCommands(buildCommands);
      StringBuffer compile = new StringBuffer();
      appendRapcCommand(compile, classFiles, sourceRoots, otherFiles, false);
      this.workspace.addCommand(buildCommands, compile.toString());
    } finally {
      Util.popEnvVars();
    } 
  }
  
  public int runPostBuildCommands(BuildHandler handler, File classFiles) throws IDEError {
    Vector buildCommands = new Vector();
    calculatePostBuildCommands(buildCommands, classFiles);
    return this.workspace.runBuildCommands(buildCommands, handler);
  }
  
  /**
   * Uses the same gate as the compile step, so the post-build command and the built notice appear
   * only when this pass actually builds the project.
   */
  void calculatePostBuildCommands(Vector buildCommands, File classFiles) throws IDEError {
    if (classFiles == null && !cachedNeedsBuild())
      return; 
    this.workspace.addCommand(buildCommands, "*internal*fileSetCwd", getWorkspaceFile().getParentFile());
    exportProjectEnvVars();
    try {
      if (getPostBuild().length() != 0)
        this.workspace.addCommand(buildCommands, expandBuildStep(getPostBuild())); 
      this.workspace.addCommand(buildCommands, "*internal*infoProjectBuilt", this);
    } finally {
      Util.popEnvVars();
    } 
  }
  
  public int runDeployCommands(BuildHandler handler) {
    Vector buildCommands = new Vector();
    calculateDeployCommands(buildCommands);
    return this.workspace.runBuildCommands(buildCommands, handler);
  }
  
  /**
   * Undeploys before deploying, so a redeploy replaces what was there.
   */
  void calculateDeployCommands(Vector buildCommands) {
    unDeploy(buildCommands);
    this.workspace.addCommand(buildCommands, "*internal*fileSetCwd", getWorkspaceFile().getParentFile());
    this.workspace.addCommand(buildCommands, "*internal*projectDeploy", this);
  }
  
  /**
   * Entry-point projects build nothing themselves; their parent's needs-build check and .rapc
   * descriptor cover their files. The visited flag keeps a project reached through several
   * dependency paths from being queued twice, and dependencies are queued before this project's
   * own pre-build, compile, post-build and deploy steps.
   */
  private void addDependencyBuildCommands(Vector buildCommands) throws IDEError {
    if (getEntryFor() != null)
      return; 
    if (isVisited())
      return; 
    setVisited();
    for (int i = 0; i < getNumDependsDirectlyOn(); i++)
      getDependsDirectlyOn(i).calculateBuildCommands(buildCommands); 
    calculatePreBuildCommands(buildCommands, null);
    calculateRapcCommand(buildCommands, null, null, null);
    calculatePostBuildCommands(buildCommands, null);
    calculateDeployCommands(buildCommands);
  }
  
  public boolean isTitleResourceBundleActive() {
    return (this.titleResourceBundleClassName.length() > 0);
  }
  
  public void setTitleResourceBundleClassName(String titleResourceBundle) {
    if (this.titleResourceBundleClassName.equals(titleResourceBundle))
      return; 
    this.titleResourceBundleClassName = titleResourceBundle;
    setDirty();
  }
  
  public String getTitleResourceBundleClassName() {
    return this.titleResourceBundleClassName;
  }
  
  public void setTitleResourceBundlePath(String readableBundleName) {
    if (this.titleResourceBundlePath.equals(readableBundleName))
      return; 
    this.titleResourceBundlePath = readableBundleName;
    setDirty();
  }
  
  /**
   * Both the bundle path and the title key must be non-empty; getTitleResourceId returns 0
   * otherwise.
   */
  public boolean isResourceBundlePathAndNameValid() {
    return (this.titleResourceBundlePath != null && 
      this.titleResourceBundlePath.length() > 0 && 
      this.titleResourceTitleKey != null && 
      this.titleResourceTitleKey.length() > 0);
  }
  
  /**
   * The stored path is resolved against the project file first and then against the workspace
   * file. Null means neither location exists.
   */
  public String getTitleResourceBundleAbsolutePath() {
    String path = getTitleResourceBundlePath();
    if (path == null || path.length() == 0)
      return null; 
    String relativePath = Util.makeAbsolute(path, getFile());
    String absPath = canonicalExistingPath(relativePath);
    if (absPath == null) {
      relativePath = Util.makeAbsolute(path, this.workspace.getFile());
      absPath = canonicalExistingPath(relativePath);
      return absPath;
    } 
    return absPath;
  }
  
  public String getTitleResourceBundleName() {
    return this.titleResourceBundleName;
  }
  
  public void setTitleResourceBundleName(String name) {
    if (this.titleResourceBundleName.equals(name))
      return; 
    this.titleResourceBundleName = name;
    setDirty();
  }
  
  public String getTitleResourceTitleKey() {
    return this.titleResourceTitleKey;
  }
  
  public void setTitleResourceTitleKey(String key) {
    if (this.titleResourceTitleKey.equals(key))
      return; 
    this.titleResourceTitleKey = key;
    setDirty();
  }
  
  public void setTitleResourceDescriptionKey(String descKey) {
    if (this.titleResourceDescriptionKey.equals(descKey))
      return; 
    this.titleResourceDescriptionKey = descKey;
    setDirty();
  }
  
  public String getTitleResourceDescriptionKey() {
    return this.titleResourceDescriptionKey;
  }
  
  void setNativeDefineString(String nativeDefines) {
    if (this.nativeDefines.equals(nativeDefines))
      return; 
    this.nativeDefines = nativeDefines;
    setDirty();
  }
  
  String getNativeDefineString() {
    return this.nativeDefines;
  }
  
  Vector getDefStrings() {
    return this.defStrings;
  }
  
  void setDefStrings(Vector defs) {
    defs = Util.makeAbsoluteVector(defs, this._file);
    if (!Util.stringVectorsDiffer(defs, this.defStrings))
      return; 
    this.defStrings = defs;
    this.haveDefs = true;
    setDirty();
  }
  
  boolean getNoImport() {
    CommandLine cl = new CommandLine(getRapcOptions());
    return cl.doesStartWith("-noimport");
  }
  
  /**
   * Names are stored relative to the project file. A request that matches the current state
   * changes nothing; otherwise the project and its resources are marked dirty, because icons
   * appear in the .rapc descriptor.
   */
  void setIsAppIcon(WorkspaceFile appIcon, boolean on) {
    String name = makeRelativeToName(appIcon.getFile());
    if (on) {
      if (this.appIcons.contains(name))
        return; 
      this.appIcons.addElement(name);
    } else {
      if (!this.appIcons.contains(name))
        return; 
      this.appIcons.remove(name);
    } 
    setDirty();
    setResourcesDirty();
  }
  
  void setIsAppRolloverIcon(WorkspaceFile appRolloverIcon, boolean on) {
    String name = makeRelativeToName(appRolloverIcon.getFile());
    if (on) {
      if (this.rolloverIcons.contains(name))
        return; 
      this.rolloverIcons.addElement(name);
    } else {
      if (!this.rolloverIcons.contains(name))
        return; 
      this.rolloverIcons.remove(name);
    } 
    setDirty();
    setResourcesDirty();
  }
  
  boolean getIsAppIcon(WorkspaceFile node) {
    return this.appIcons.contains(makeRelativeToName(node.getFile()));
  }
  
  boolean getIsAppRolloverIcon(WorkspaceFile node) {
    return this.rolloverIcons.contains(makeRelativeToName(node.getFile()));
  }
  
  void clearCustomBuild(WorkspaceFile file) {
    if (file.getCustomBuildTarget() == null && file.getCustomBuildCommand() == null)
      return; 
    file.clearCustomBuildCommand();
    setDirty();
  }
  
  /**
   * The target is made absolute against the project file, and an identical target and command is a
   * no-op. The flag passed as true marks the command as explicit; getImplicitCommand passes false,
   * and save records only explicit commands.
   */
  void setCustomBuild(WorkspaceFile file, File targetFile, String command) {
    File newFile = new File(Util.makeAbsolute(targetFile.getPath(), this._file));
    File oldFile = file.getCustomBuildTarget();
    String oldCommand = file.getCustomBuildCommand();
    if (oldFile != null && newFile.equals(oldFile) && oldCommand != null && 
      oldCommand.equals(command))
      return; 
    file.setCustomBuildCommand(command, newFile, true, null);
    setDirty();
  }
  
  public String getTitleResourceBundlePath() {
    return this.titleResourceBundlePath;
  }
  
  String getResourcePath(String title) {
    ResourceSet rs = getWorkspace().getResourceSet();
    return rs.getResourcePath(this, title);
  }
  
  private String canonicalExistingPath(String path) {
    File canonical = Util.getCanonicalFile(new File(path));
    if (canonical.exists())
      return canonical.getAbsolutePath(); 
    return null;
  }
  
  int getNumAppIcons() {
    return this.appIcons.size();
  }
  
  int getNumAppRolloverIcons() {
    return this.rolloverIcons.size();
  }
  
  /**
   * Returns the icon path relative to the first source root that changes it, or the stored name
   * when none does. Any failure, such as an index past the end of the list, yields an empty
   * string, which addMidletEntries treats as no icon.
   */
  String getIconRelativeName(int index) {
    try {
      String appicon = (String)this.appIcons.elementAt(index);
      int nsr;
      if (this.sourceRootList == null || (nsr = this.sourceRootList.size()) <= 0)
        return appicon; 
      for (int i = 0; i < nsr; i++) {
        String relative = Util.deResolve(appicon, (String)this.sourceRootList.get(i));
        if (!relative.equals(appicon))
          return relative; 
      } 
      return appicon;
    } catch (Throwable t) {
      return "";
    } 
  }
  
  String getRolloverIconRelativeName(int index) {
    try {
      return (String)this.rolloverIcons.elementAt(index);
    } catch (Throwable t) {
      return "";
    } 
  }
  
  /**
   * Classification 1 is given to every element of the RIM-only and manifest arrays.
   */
  void classifySettableProperties() {
    for (int i = 0; i < this.rimProps.length; i++)
      this.rimProps[i].setClassification(1); 
    for (int j = 0; j < this.manifestProps.length; j++)
      this.manifestProps[j].setClassification(1); 
  }
  
  /**
   * Creates a project with an empty file and no workspace, so methods that reach the workspace
   * cannot be used on it.
   */
  Project() {
    super(new File(""), "");
    classifySettableProperties();
  }
  
  /**
   * A missing project file is created empty. projectType is already 0, so setType(0) returns at
   * once; the output path is first computed later, in load.
   */
  Project(File file, Workspace workspace, boolean doLoad) throws IDEError {
    super(file, Util.makeRelative(file, workspace.getFile()));
    classifySettableProperties();
    validateProjectName(file);
    try {
      if (!file.exists())
        file.createNewFile(); 
    } catch (IOException ioe) {
      throw new IDEError(ioe);
    } 
    this.workspace = workspace;
    stripJdpSuffix();
    setType(0);
    this.lastModifiedTime = file.lastModified();
    if (doLoad)
      load(); 
  }
  
  /**
   * The loading flag suppresses dirty tracking while saved values are applied. A legacy Library
   * flag forces type 2. Icon16 is dropped and Icon28 is merged into Icons. Each file-list entry is
   * made absolute, canonicalized and added, and then gets its per-file flags, which are keyed by
   * the same relative name. Both exception paths reset loading before rethrowing.
   */
  void load() throws IDEError {
    try {
      this.loading = true;
      this.properties = new IDEBaseProperties();
      this.properties.load(this._file);
      this.packageProtection = this.properties.getHashtableProperty("PackageProtection");
      this.classProtection = this.properties.getHashtableProperty("ClassProtection");
      this.lastModifiedTime = this._file.lastModified();
      // outputName has not been read yet, so the path that setType computes here is replaced by
      // the setOutputFile call made once the name and tier are loaded.
      if (this.properties.getBoolProperty("Library")) {
        setType(2);
      } else {
        setType(this.properties.getIntProperty("Type"));
      } 
      this.category = this.properties.getStringProperty("Category");
      this.exported = this.properties.getBoolProperty("Exported");
      this.listing = this.properties.getBoolProperty("Listing");
      this.alwaysBuild = this.properties.getBoolProperty("AlwaysBuild");
      this.excludeFromBuildAll = this.properties.getBoolProperty("ExcludeFromBuildAll");
      this.runOnStartup = this.properties.getBoolProperty("RunOnStartup");
      this.autoRestart = this.properties.getBoolProperty("AutoRestart");
      this.addOn = this.properties.getBoolProperty("AddOn");
      this.skipCompile = this.properties.getBoolProperty("SkipCompile");
      this.ribbonPosition = this.properties.getIntProperty("RibbonPosition");
      this.systemModule = this.properties.getBoolProperty("SystemModule");
      this.nativeDefines = this.properties.getStringProperty("NativeDefines");
      if (this.nativeDefines.length() != 0)
        this.nativeDefines = Util.makeAbsolute(this.nativeDefines, this._file); 
      this.nativeJavaDefines = this.properties.getStringProperty("NativeJavaDefines");
      if (this.nativeJavaDefines.length() != 0)
        this.nativeJavaDefines = Util.makeAbsolute(this.nativeJavaDefines, this._file); 
      this.nativeJavaPackage = this.properties.getStringProperty("NativeJavaPackage");
      this.midletClass = this.properties.getStringProperty("MidletClass");
      this.preBuild = this.properties.getStringProperty("PreBuild");
      this.postBuild = this.properties.getStringProperty("PostBuild");
      this.cleanBuild = this.properties.getStringProperty("CleanBuild");
      this.title = this.properties.getStringProperty("Title");
      this.titleResourceBundleClassName = this.properties.getStringProperty("TitleResourceBundle");
      this.titleResourceBundlePath = this.properties.getStringProperty("TitleResourceBundlePath");
      this.titleResourceBundleName = this.properties.getStringProperty("TitleResourceBundleName");
      this.titleResourceTitleKey = this.properties.getStringProperty("TitleResourceBundleKey");
      this.titleResourceDescriptionKey = this.properties.getStringProperty("TitleResourceBundleDescription");
      this.outputName = this.properties.getStringProperty("OutputFileName");
      if (this.outputName.length() == 0)
        this.outputName = this._displayName; 
      this.version = this.properties.getStringProperty("Version");
      this.vendor = this.properties.getStringProperty("Vendor");
      this.description = this.properties.getStringProperty("Description");
      this.runOnLoad = this.properties.getStringProperty("OnLoadOption");
      Vector loadedIcons = this.properties.getStringVectorProperty("Icons");
      this.properties.remove("Icon16");
      String oldIcon28 = this.properties.getStringProperty("Icon28");
      if (oldIcon28.length() != 0) {
        if (!loadedIcons.contains(oldIcon28))
          loadedIcons.addElement(oldIcon28); 
        this.properties.remove("Icon28");
        this.properties.putStringVectorProperty("Icons", loadedIcons);
      } 
      this.appIcons = Util.makeRelativeVector(loadedIcons, this._file);
      Vector appRolloverIcons = this.properties.getStringVectorProperty("RolloverIcons");
      this.rolloverIcons = Util.makeRelativeVector(appRolloverIcons, this._file);
      this.haveImports = this.properties.getBoolProperty("HaveImports");
      if (this.haveImports) {
        setImportStrings(this.properties.getStringVectorProperty("Imports"));
      } else {
        this.importStrings = new Vector();
      } 
      this.haveAlxImports = this.properties.getBoolProperty("HaveAlxImports");
      if (this.haveAlxImports) {
        setAlxImportStrings(this.properties.getStringVectorProperty("AlxImports"));
      } else {
        this.alxImportStrings = new Vector();
      } 
      this.haveDefs = this.properties.getBoolProperty("HaveDefs");
      if (this.haveDefs) {
        setDefStrings(this.properties.getStringVectorProperty("DefFiles"));
      } else {
        this.defStrings = new Vector();
      } 
      this.startupTier = this.properties.getIntProperty("StartupTier", 7);
      setOutputFile();
      String opt = this.properties.getStringProperty("Options");
      if (opt.length() != 0)
        this.rapcOptions = opt; 
      Vector files = this.properties.getStringVectorProperty("Files");
      Vector cantBuild = this.properties.getStringVectorProperty("DependencyFiles");
      Vector cantDepend = this.properties.getStringVectorProperty("BuildOnlyFiles");
      Vector isGenerated = this.properties.getStringVectorProperty("GeneratedFiles");
      Hashtable customBuildFiles = this.properties.getHashtableProperty("CustomBuildFiles");
      Hashtable customBuildRules = this.properties.getHashtableProperty("CustomBuildRules");
      this.implicitRules = Workspace.stringToImplicitBuildRuleVector(this.properties
          .getStringVectorProperty("ImplicitRules"));
      this.downloadUrl = this.properties.getStringProperty("DownloadURL");
      this.subscribeUrl = this.properties.getStringProperty("SubscribeURL");
      this.localizedResourceUrl = this.properties.getStringProperty("LocalizedResourceURL");
      this.helpUrl = this.properties.getStringProperty("HelpURL");
      this.introUrl = this.properties.getStringProperty("IntroURL");
      for (int i = 0; i < files.size(); i++) {
        String relativeName = files.elementAt(i).toString();
        String name = Util.makeAbsolute(relativeName, this._file);
        File file = new File(name);
        file = Util.getCanonicalFile(file);
        WorkspaceFile node = addFile(file);
        if (cantBuild.contains(relativeName))
          node.setDontBuild(true); 
        if (cantDepend.contains(relativeName))
          node.setDontDepend(true); 
        if (isGenerated.contains(relativeName))
          node.setIsGenerated(true); 
        String newFile = (String)customBuildFiles.get(relativeName);
        if (newFile != null) {
          newFile = Util.makeAbsolute(newFile, this._file);
          node.setCustomBuildCommand((String)customBuildRules.get(relativeName), new File(newFile), true, null);
        } 
      } 
      // A surviving backup means edits from an earlier session were never explicitly saved, so the
      // project starts out dirty.
      this.dirty = Util.hasBackup(this._file);
      this.differsFromDisk = false;
      this.lastModifiedTime = this._file.lastModified();
      this.loading = false;
      this.inNeedOfBuild = false;
    } catch (InvalidPropertyFileException ipfe) {
      this.loading = false;
      throw new IDEError(ipfe);
    } catch (IOException e) {
      this.loading = false;
      throw new IDEError(e);
    } 
  }
  
  /**
   * Writes the sorted relative names only when they differ from the stored list and reports
   * whether it wrote. save ignores the result.
   */
  static boolean putRelativeNameVectorProperty(IDEBaseProperties properties, String name, Vector nodes) {
    Vector v = new Vector();
    for (int i = 0; i < nodes.size(); i++)
      v.addElement(((WorkspaceTreeNode)nodes.elementAt(i)).getRelativeName()); 
    Util.stringSort(v);
    if (Util.stringVectorsDiffer(properties.getStringVectorProperty(name), v)) {
      properties.putStringVectorProperty(name, v);
      return true;
    } 
    return false;
  }
  
  /**
   * Does nothing unless something changed since the last write. The output stream is opened, which
   * truncates the file, before the properties are updated and stored. The legacy Library key is
   * removed because Type now carries that information. DependsOn is written only when dependencies
   * are not kept in the workspace file.
   */
  void save(boolean explicit) throws IDEError {
    try {
      if (this.differsFromDisk) {
        FileOutputStream out = new FileOutputStream(this._file);
        putRelativeNameVectorProperty(this.properties, "Files", this.sourceFiles);
        Vector dontBuild = new Vector();
        int i;
        for (i = 0; i < this.sourceFiles.size(); i++) {
          WorkspaceFile file = getSourceFile(i);
          if (file.getDontBuild())
            dontBuild.addElement(file); 
        } 
        putRelativeNameVectorProperty(this.properties, "DependencyFiles", dontBuild);
        Vector dontDepend = new Vector();
        for (i = 0; i < this.sourceFiles.size(); i++) {
          WorkspaceFile file = getSourceFile(i);
          if (file.getDontDepend())
            dontDepend.addElement(file); 
        } 
        Vector isGenerated = new Vector();
        for (i = 0; i < this.sourceFiles.size(); i++) {
          WorkspaceFile file = getSourceFile(i);
          if (file.getIsGenerated())
            isGenerated.addElement(file); 
        } 
        Hashtable customBuildFiles = new Hashtable();
        Hashtable customBuildRules = new Hashtable();
        for (i = 0; i < this.sourceFiles.size(); i++) {
          WorkspaceFile file = getSourceFile(i);
          if (file.getHasExplicitCustomBuildCommand()) {
            customBuildFiles.put(file.getRelativeName(), 
                Util.makeRelative(file.getCustomBuildTarget(), this._file));
            customBuildRules.put(file.getRelativeName(), file.getCustomBuildCommand());
          } 
        } 
        this.properties.putHashtableProperty("CustomBuildFiles", customBuildFiles);
        this.properties.putHashtableProperty("CustomBuildRules", customBuildRules);
        this.properties.putHashtableProperty("PackageProtection", this.packageProtection);
        this.properties.putHashtableProperty("ClassProtection", this.classProtection);
        putRelativeNameVectorProperty(this.properties, "BuildOnlyFiles", dontDepend);
        putRelativeNameVectorProperty(this.properties, "GeneratedFiles", isGenerated);
        this.properties.remove("Library");
        this.properties.putIntProperty("Type", this.projectType);
        this.properties.putStringProperty("Category", this.category);
        this.properties.putBoolProperty("Exported", this.exported);
        this.properties.putBoolProperty("Listing", this.listing);
        this.properties.putBoolProperty("AlwaysBuild", this.alwaysBuild);
        this.properties.putBoolProperty("ExcludeFromBuildAll", this.excludeFromBuildAll);
        this.properties.putBoolProperty("RunOnStartup", this.runOnStartup);
        this.properties.putBoolProperty("AutoRestart", this.autoRestart);
        this.properties.putBoolProperty("AddOn", this.addOn);
        this.properties.putBoolProperty("SkipCompile", this.skipCompile);
        this.properties.putIntProperty("RibbonPosition", this.ribbonPosition);
        this.properties.putBoolProperty("SystemModule", this.systemModule);
        this.properties.putStringProperty("NativeDefines", 
            Util.makeRelative(this.nativeDefines, this._file));
        this.properties.putStringProperty("NativeJavaDefines", 
            Util.makeRelative(this.nativeJavaDefines, this._file));
        this.properties.putStringProperty("NativeJavaPackage", this.nativeJavaPackage);
        this.properties.putStringProperty("MidletClass", this.midletClass);
        this.properties.putStringProperty("PreBuild", this.preBuild);
        this.properties.putStringProperty("PostBuild", this.postBuild);
        this.properties.putStringProperty("CleanBuild", this.cleanBuild);
        this.properties.putStringProperty("Title", this.title);
        this.properties.putStringProperty("TitleResourceBundle", this.titleResourceBundleClassName);
        this.properties.putStringProperty("TitleResourceBundleName", this.titleResourceBundleName);
        this.properties.putStringProperty("TitleResourceBundleKey", this.titleResourceTitleKey);
        this.properties.putStringProperty("TitleResourceBundleDescription", this.titleResourceDescriptionKey);
        this.properties.putStringProperty("TitleResourceBundlePath", this.titleResourceBundlePath);
        this.properties.putStringProperty("OutputFileName", this.outputName);
        this.properties.putStringProperty("Version", this.version);
        this.properties.putStringProperty("Vendor", this.vendor);
        this.properties.putStringProperty("Description", this.description);
        this.properties.putStringProperty("OnLoadOption", this.runOnLoad);
        this.properties.putStringVectorProperty("Icons", Util.makeRelativeVector(this.appIcons, this._file));
        this.properties.putStringVectorProperty("RolloverIcons", Util.makeRelativeVector(this.rolloverIcons, this._file));
        this.properties.putBoolProperty("HaveDefs", this.haveDefs);
        this.properties.putStringVectorProperty("DefFiles", Util.makeRelativeVector(this.defStrings, this._file));
        this.properties.putBoolProperty("HaveImports", this.haveImports);
        this.properties.putBoolProperty("HaveAlxImports", this.haveAlxImports);
        this.properties.putStringVectorProperty("Imports", Util.makeRelativeVector(this.importStrings, this._file));
        this.properties.putStringVectorProperty("AlxImports", Util.makeRelativeVector(this.alxImportStrings, this._file));
        this.properties.putStringProperty("Options", this.rapcOptions);
        this.properties.putStringProperty("EntryFor", (this.entryFor == null) ? "" : this.entryFor
            .getDisplayName());
        this.properties.putStringVectorProperty("ImplicitRules", Workspace.implicitBuildRuleToStringVector(this.implicitRules));
        this.properties.putStringProperty("DownloadURL", this.downloadUrl);
        this.properties.putStringProperty("SubscribeURL", this.subscribeUrl);
        this.properties.putStringProperty("LocalizedResourceURL", this.localizedResourceUrl);
        this.properties.putStringProperty("HelpURL", this.helpUrl);
        this.properties.putStringProperty("IntroURL", this.introUrl);
        if (!this.workspace.getDependenciesInWorkspace())
          putDisplayNameVectorProperty(this.properties, "DependsOn", this.dependsDirectly); 
        this.properties.putIntProperty("StartupTier", this.startupTier);
        this.properties.store(out, "RIM Project file");
        out.close();
        this.lastModifiedTime = this._file.lastModified();
        this.differsFromDisk = false;
      } 
      if (explicit) {
        Util.eraseBackup(this._file);
        this.dirty = false;
      } 
    } catch (IOException ioe) {
      throw new IDEError(ioe);
    } 
  }
  
  /**
   * Every project's dependsOn cache is cleared, since transitive answers anywhere in the workspace
   * may change. With dependencies kept in the workspace, the workspace is marked dirty and its
   * table rewritten, and this project is only flagged for rebuild; otherwise the project itself is
   * marked dirty.
   */
  void setDependency(Project other, boolean on, boolean markAsDirty) {
    if (on) {
      if (dependsDirectlyOn(other))
        return; 
      this.workspace.clearDependsOnCaches();
      this.dependsDirectly.addElement(other);
    } else {
      if (!dependsDirectlyOn(other))
        return; 
      this.workspace.clearDependsOnCaches();
      this.dependsDirectly.remove(other);
    } 
    if (markAsDirty)
      if (this.workspace.getDependenciesInWorkspace()) {
        this.workspace.setDirty();
        this.workspace.setDependsOn(getDisplayName(), getDisplayNameVectorProperty(this.dependsDirectly));
        setInNeedOfBuild(true);
      } else {
        setDirty();
      }  
  }
  
  IDEBaseProperties getProperties() {
    return this.properties;
  }
  
  Vector getDependsOnVector() {
    return getDisplayNameVectorProperty(this.dependsDirectly);
  }
  
  /**
   * Removes this project from every project's entry list before adding it to the new parent's, so
   * at most one parent lists it. Returns false when the parent is unchanged, which lets
   * setEntryFor skip setDirty.
   */
  boolean setEntryForButDontMarkDirty(Project entryFor) {
    if (this.entryFor == entryFor)
      return false; 
    this.entryFor = entryFor;
    for (int i = 0; i < this.workspace.getNumProjects(); i++)
      this.workspace.getProject(i).entryProjects.removeElement(this); 
    if (entryFor != null && !entryFor.entryProjects.contains(this))
      entryFor.entryProjects.addElement(this); 
    return true;
  }
  
  /**
   * Language resources and resource headers are registered with the workspace resource set before
   * the entry-point check, so a rejected file is still registered. An accepted resource marks the
   * descriptor dirty.
   */
  protected boolean addFile(WorkspaceFile node, File file) throws IDEError {
    if (node.getIsLanguageResource() || node.getIsResourceHeader())
      this.workspace.addToResourceSet(node); 
    file.getPath();
    // Entry-point projects may only hold images.
    if ((this.projectType == 4 || this.projectType == 3) && 
      !node.getIsImage())
      return false; 
    if (node.getIsResource())
      setResourcesDirty(); 
    if (node.getIsMIDletJar())
      this.hasMidletJar = true; 
    this.sourceFiles.addElement(node);
    setDirty();
    return true;
  }
  
  /**
   * The first change after a save creates the backup and notifies the workspace once; later
   * changes only set the flags. The change is forwarded to the parent of an entry project, which
   * then needs saving and rebuilding, since it builds on the entry's behalf.
   */
  void setDirty() {
    if (!this.loading) {
      notifyDirty();
      if (!this.dirty) {
        Util.createBackup(this._file);
        this.workspace.notifyDirty(this);
        this.dirty = true;
      } 
      this.differsFromDisk = true;
      this.inNeedOfBuild = true;
      if (this.entryFor != null)
        this.entryFor.setDirty(); 
    } 
  }
  
  /**
   * For example, "app.jdp" becomes "app". Other names are left as they are.
   */
  private void stripJdpSuffix() {
    if (this._displayName.endsWith(".jdp"))
      this._displayName = this._displayName.substring(0, this._displayName.length() - 4); 
  }
  
  void setDisplayName(String displayName) {
    super.setDisplayName(displayName);
    stripJdpSuffix();
  }
  
  /**
   * Forwarded to the parent because an entry project's data lives in the parent's .rapc
   * descriptor.
   */
  void setResourcesDirty() {
    if (this.loading)
      return; 
    this.resourcesDirty = true;
    if (this.entryFor != null)
      this.entryFor.setResourcesDirty(); 
  }
  
  private String getOutputDirectory() {
    String outDir = this.workspace.getOutDir();
    if (outDir == null)
      return this._file.getParent(); 
    return outDir;
  }
  
  /**
   * With no workspace output directory and a project file dir/app.jdp whose output name is "app",
   * outputBase is dir/app, the output is dir/app.cod and the export file is dir/app.export.xml.
   */
  void setOutputFile() {
    StringBuffer sb = new StringBuffer();
    sb.append(getOutputDirectory());
    sb.append(File.separator);
    sb.append(this.outputName);
    this.outputBase = sb.toString();
    this.outputFile = new File(this.outputBase + ".cod");
    this.exportFile = new File(this.outputBase + ".export.xml");
  }
  
  File getWorkspaceFile() {
    return this.workspace.getFile();
  }
  
  String makeRelativeToName(File file) {
    return Util.makeRelative(file, getFile());
  }
  
  public long getLastModified() {
    return this.lastModifiedTime;
  }
  
  public void setLastModified(long lastModified) {
    this.lastModifiedTime = lastModified;
  }
  
  public int getNumDependsDirectlyOn() {
    return this.dependsDirectly.size();
  }
  
  public Project getDependsDirectlyOn(int i) {
    return (Project)this.dependsDirectly.elementAt(i);
  }
  
  /**
   * Replaces both maps rather than emptying them. Nothing happens during load.
   */
  void clearDependsOnCache() {
    if (this.loading)
      return; 
    this.dependsOnCache = new Hashtable();
    this.notDependsOnCache = new Hashtable();
  }
  
  /**
   * The workspace table is used when dependencies are kept there and it has an entry for this
   * project; otherwise the project file's DependsOn list is used.
   */
  Vector getDependencyNames() {
    if (this.workspace.getDependenciesInWorkspace()) {
      Vector v = this.workspace.getDependsOn(getDisplayName());
      if (v != null)
        return v; 
    } 
    return this.properties.getStringVectorProperty("DependsOn");
  }
  
  /**
   * Adds this project and all of its transitive dependencies as keys of hm, visiting dependencies
   * first. containsKey stops a shared dependency from being walked again.
   */
  void generateDependencyTree(HashMap hm) {
    Project pn;
    for (int i = this.dependsDirectly.size() - 1; i >= 0; i--) {
      pn = getDependsDirectlyOn(i);
      if (!hm.containsKey(pn))
        pn.generateDependencyTree(hm); 
    } 
    if (!hm.containsKey(this))
      hm.put(this, null); 
  }
  
  String getEntryForName() {
    return this.properties.getStringProperty("EntryFor");
  }
  
  boolean isInNeedOfBuild() {
    return this.inNeedOfBuild;
  }
  
  void setInNeedOfBuild(boolean inNeedOfBuild) {
    this.inNeedOfBuild = inNeedOfBuild;
  }
  
  void setVisited() {
    this.visited = true;
  }
  
  void clearVisited() {
    this.visited = false;
  }
  
  boolean isVisited() {
    return this.visited;
  }
  
  String getOutputFileName(boolean useDisplayNameAsDefault) {
    if (useDisplayNameAsDefault && (this.outputName == null || this.outputName.length() == 0))
      return getDisplayName(); 
    return this.outputName;
  }
  
  String getOutputFilePath() {
    return this.outputBase;
  }
  
  /**
   * The .rapc path lies next to the project file and does not follow the workspace output
   * directory, unlike outputBase.
   */
  String getResources() {
    StringBuffer sb = new StringBuffer(this._file.getParent());
    sb.append(File.separator);
    sb.append(this.outputName);
    sb.append(".rapc");
    return sb.toString();
  }
  
  /**
   * A Redirect property, resolved against the project's directory, replaces the default
   * build-<name>.xml.
   */
  File getAntFile() {
    if (getProperties().containsKey("Redirect")) {
      File redirect = new File(this._file.getParent(), getProperties().getProperty("Redirect"));
      return Util.getCanonicalFile(redirect);
    } 
    File file = new File(this._file.getParent(), "build-" + getDisplayName() + ".xml");
    return Util.getCanonicalFile(file);
  }
  
  void clearNeedsBuildCache() {
    this.needsBuildCached = false;
  }
  
  /**
   * A missing file counts as newer, so a deleted input forces a rebuild. Each positive answer
   * reports its reason to the handler.
   */
  boolean checkFileNewer(BuildInfoHandler buildInfo, File file, long buildTime) {
    if (!file.exists()) {
      buildInfo.buildInfoLine("InfoFileNotFound", this, file);
      return true;
    } 
    if (file.lastModified() > buildTime) {
      buildInfo.buildInfoLine("InfoDependantNewer", this, file);
      return true;
    } 
    return false;
  }
  
  class NullBuildInfoHandler implements BuildInfoHandler {
    public void buildInfoLine(String res, Object word1, Object word2) {}
  }
  
  /**
   * Uses the IDE's settings for inter-project dependencies and imported jars, and a handler that
   * discards every message.
   */
  boolean calculateNeedsBuild() throws IDEError {
    return calculateNeedsBuild(this.workspace.getIDE().getIgnoreInterProjectDependencies(), this.workspace
        .getIDE().getIgnoreImportedJars(), new NullBuildInfoHandler());
  }
  
  /**
   * Checks in order and stops at the first hit: the changed flag, a missing output, then the
   * project file, def files, sources and their resource headers, and the entry projects and their
   * files, all compared against the .cod time. Imported jars and dependencies follow unless
   * ignored. For example, an output written at time 100 and a source modified at 120 returns true.
   */
  boolean calculateNeedsBuild(boolean ignoreInterProjectDependencies, boolean ignoreImportedJars, BuildInfoHandler buildInfo) throws IDEError {
    if (this.entryFor != null)
      return false; 
    if (this.inNeedOfBuild) {
      buildInfo.buildInfoLine("InfoProjectChanged", this, this._file);
      return true;
    } 
    if (!this.outputFile.exists()) {
      buildInfo.buildInfoLine("InfoFileNotFound", this, this.outputFile);
      return true;
    } 
    long buildTime = this.outputFile.lastModified();
    if (checkFileNewer(buildInfo, getFile(), buildTime))
      return true; 
    int i;
    for (i = 0; i < this.defStrings.size(); i++) {
      if (checkFileNewer(buildInfo, (String)this.defStrings.elementAt(i), buildTime))
        return true; 
    } 
    for (i = 0; i < this.sourceFiles.size(); i++) {
      WorkspaceFile node = getSourceFile(i);
      if (checkFileNewer(buildInfo, node.getFile(), buildTime))
        return true; 
      File rrhFile = node.getResourceHeader();
      if (rrhFile != null && 
        checkFileNewer(buildInfo, rrhFile, buildTime))
        return true; 
    } 
    for (i = 0; i < this.entryProjects.size(); i++) {
      Project entry = (Project)this.entryProjects.elementAt(i);
      if (checkFileNewer(buildInfo, entry.getFile(), buildTime))
        return true; 
      for (int j = 0; j < entry.sourceFiles.size(); j++) {
        if (checkFileNewer(buildInfo, entry.getSourceFile(j).getFile(), buildTime))
          return true; 
      } 
    } 
    if (!ignoreInterProjectDependencies) {
      if (!ignoreImportedJars) {
        for (i = 0; i < this.importStrings.size(); i++) {
          if (checkFileNewer(buildInfo, (String)this.importStrings.elementAt(i), buildTime))
            return true; 
        } 
        Vector workspaceImports = getWorkspace().getImportJars();
        for (i = 0; i < workspaceImports.size(); i++) {
          String workspaceImport = workspaceImports.elementAt(i).toString();
          if (checkFileNewer(buildInfo, workspaceImport, buildTime))
            return true; 
        } 
      } 
      // A dependency needs this project rebuilt when it needs a build itself or when its output is
      // newer than this project's output.
      for (i = 0; i < this.dependsDirectly.size(); i++) {
        Project project = getDependsDirectlyOn(i);
        if (project.cachedNeedsBuild()) {
          buildInfo.buildInfoLine("InfoDependantNeedsBuild", this, project);
          return true;
        } 
        if (project.outputFile.lastModified() > buildTime) {
          buildInfo.buildInfoLine("InfoDependantNewer", this, project);
          return true;
        } 
      } 
    } 
    buildInfo.buildInfoLine("InfoDoesntNeedBuild", this, this._file);
    return false;
  }
  
  /**
   * Environment variables in the name are replaced before the file is checked.
   */
  boolean checkFileNewer(BuildInfoHandler buildInfo, String name, long buildTime) {
    return checkFileNewer(buildInfo, new File(Util.replaceEnvVars(name)), buildTime);
  }
  
  /**
   * Emits a makefile line that erases outputBase plus the suffix if it exists. Unless
   * ignoreContains is set, the line is skipped when that file is itself part of the project.
   */
  void printErase(PrintStream out, String extra, File makefile, boolean ignoreContains) {
    String name = this.outputBase + extra;
    String relativeName = Util.quoteFile(Util.makeRelative(name, makefile));
    if (ignoreContains || !containsFile(new File(name)))
      out.println("\t@if exist " + relativeName + " erase " + relativeName + " > nul"); 
  }
  
  /**
   * Erases every output extension and every sibling-file pattern built from "*".
   */
  void printErase(PrintStream out, File makefile) {
    int i;
    for (i = 0; i < Util.eraseableFileExtensions.length; i++)
      printErase(out, Util.eraseableFileExtensions[i], makefile, true); 
    for (i = 0; i < Util.siblingFileExtensions.length; i++)
      printErase(out, 
          Util.makeSiblingExtension("*") + Util.siblingFileExtensions[i], 
          makefile, true); 
  }
  
  /**
   * The destination is erased before the copy, and the copy runs only when the source exists. Both
   * are makefile lines.
   */
  void printCopy(PrintStream out, String extra, String dstPath, File makefile) {
    String src = Util.quoteFile(Util.makeRelative(this.outputBase + extra, makefile));
    StringBuffer sb = new StringBuffer();
    sb.append(dstPath.trim());
    sb.append(File.separator);
    sb.append(this.outputName);
    sb.append(extra);
    String dst = Util.quoteFile(sb.toString());
    out.println("\t@if exist " + dst + " erase " + dst + " > nul");
    out.println("\t@if exist " + src + " copy " + src + " " + dst + " > nul");
  }
  
  public File getResourceFile() {
    return new File(getResources());
  }
  
  // Bit 0: run on startup, bit 1: system module, bit 2: auto restart, bits 5+: inverted startup tier.
  int getFlags(Project entry, boolean forceSystemModule) {
    // For example, run on startup, auto restart and tier 3 give 1 + 0 + 4 + (4 << 5) = 133.
    int flags = (entry.runOnStartup ? 1 : 0) + ((entry.systemModule || forceSystemModule) ? 2 : 0) + (
      entry.autoRestart ? 4 : 0) + (7 - entry.startupTier << 5);
    return flags;
  }
  
  void putDisplayNameVectorProperty(IDEBaseProperties properties, String name, Vector nodes) {
    properties.putStringVectorProperty(name, getDisplayNameVectorProperty(nodes));
  }
  
  /**
   * Sorted display names; the result feeds DependsOn and the workspace dependency table.
   */
  Vector getDisplayNameVectorProperty(Vector nodes) {
    Vector v = new Vector();
    for (int i = 0; i < nodes.size(); i++)
      v.addElement(((WorkspaceTreeNode)nodes.elementAt(i)).getDisplayName()); 
    Util.stringSort(v);
    return v;
  }
  
  /**
   * Files with an explicit command, a do-not-build flag or an existing target are skipped, so the
   * first rule set that assigns a target wins. Within one rule list the loop keeps going, so a
   * later matching rule replaces an earlier one. For example, a rule from ".x" to ".y" maps a.x to
   * a.y.
   */
  void getImplicitCommand(Vector rules, WorkspaceFile node) {
    if (node.getHasExplicitCustomBuildCommand())
      return; 
    if (node.getDontBuild())
      return; 
    if (node.getCustomBuildTarget() != null)
      return; 
    String srcFile = node.getFile().getPath();
    for (int i = 0; i < rules.size(); i++) {
      ImplicitBuildRule rule = (ImplicitBuildRule)rules.elementAt(i);
      String srcExtension = rule.getSrcExtension();
      if (srcFile.endsWith(srcExtension)) {
        String dstExtension = rule.getDstExtension();
        String dstFile = srcFile.substring(0, srcFile.length() - srcExtension.length()) + dstExtension;
        node.setCustomBuildCommand(rule.getCommand(), new File(dstFile), false, rule);
      } 
    } 
  }
  
  /**
   * The array order must match the case numbers in exportEnvVarValue, which supplies the value for
   * each index.
   */
  protected String[] _exportEnvVars = new String[] { "RIMSimulatorDir", "RIMProjectDir", "RIMWorkspaceDir", "RIMProjectName", "RIMWorkspaceName", "RIMOutputDir" };
  
  String exportEnvVarValue(int i) {
    switch (i) {
      case 0:
        return this.workspace.getDeployDirectory().getPath();
      case 1:
        return this._file.getParent();
      case 2:
        return this.workspace.getFile().getParent();
      case 3:
        return this._file.getName();
      case 4:
        return this.workspace.getFile().getName();
      case 5:
        return getOutputDirectory();
    } 
    return null;
  }
  
  /**
   * Each push must be matched by Util.popEnvVars, which every caller does in a finally block.
   */
  void exportProjectEnvVars() {
    Util.pushEnvVars();
    for (int i = 0; i < this._exportEnvVars.length; i++)
      Util.setEnvVar(this._exportEnvVars[i], exportEnvVarValue(i)); 
  }
  
  void calcImplicitCommands() {
    calcImplicitCommands(this.workspace.getDefaultImplicitRules());
  }
  
  /**
   * Implicit commands from the previous run are cleared first, keeping explicit ones. Rules are
   * then applied with precedence project, then workspace, then IDE defaults, since
   * getImplicitCommand skips files that already have a target.
   */
  void calcImplicitCommands(Vector ideRules) {
    int i;
    for (i = 0; i < this.sourceFiles.size(); i++) {
      WorkspaceFile node = getSourceFile(i);
      if (!node.getHasExplicitCustomBuildCommand())
        node.clearCustomBuildCommand(); 
    } 
    Vector rules = this.implicitRules;
    if (rules.size() != 0)
      for (i = 0; i < this.sourceFiles.size(); i++)
        getImplicitCommand(rules, getSourceFile(i));  
    rules = this.workspace.getImplicitRules();
    if (rules.size() != 0)
      for (i = 0; i < this.sourceFiles.size(); i++)
        getImplicitCommand(rules, getSourceFile(i));  
    if (ideRules.size() != 0)
      for (i = 0; i < this.sourceFiles.size(); i++)
        getImplicitCommand(ideRules, getSourceFile(i));  
  }
  
  /**
   * Writes makefile clean steps: the clean command, then an erase line for each custom build
   * target that is not the source file itself.
   */
  void printClean(PrintStream out) {
    exportProjectEnvVars();
    try {
      calcImplicitCommands();
      if (getCleanBuild().length() != 0)
        out.println("\t@" + expandBuildStep(getCleanBuild())); 
      for (int i = 0; i < this.sourceFiles.size(); i++) {
        WorkspaceFile node = getSourceFile(i);
        File target = node.getCustomBuildTarget();
        if (target != null && 
          !Util.sameFile(target, node.getFile())) {
          target = Util.getCanonicalFile(target);
          String dst = target.getPath();
          out.println("\t@if exist " + dst + " erase " + dst + " > nul");
        } 
      } 
    } finally {
      Util.popEnvVars();
    } 
  }
  
  static String expandBuildStep(String step) {
    return REUtil.expandSimpleWildCards(Util.replaceEnvVars(step));
  }
  
  /**
   * Writes "MIDlet-N: title,icon,class" and then the extra icon lines. Icon paths are made
   * relative and use forward slashes. Extra normal icons are numbered by list position, rollover
   * icons by running count. For example, three icons and one rollover give Icon-N-1, Icon-N-2,
   * Icon-N-3 marked focused, and a count of 3.
   */
  private void addMidletEntries(File relativeTo, Vector entries, Project entry, int index) throws IDEError {
    StringBuffer sb = new StringBuffer();
    sb.append("MIDlet-").append(index);
    sb.append(": ");
    sb.append(entry.getTitle());
    sb.append(',');
    String icon = entry.getIconRelativeName(0);
    if (icon.length() > 0)
      sb.append(Util.makeRelative(icon, relativeTo).replace('\\', '/')); 
    sb.append(',');
    sb.append(entry.getMidletClass());
    entries.addElement(sb.toString());
    int defaultNum = entry.getNumAppIcons();
    int count = 0;
    int i;
    for (i = 1; i < defaultNum; i++) {
      icon = entry.getIconRelativeName(i);
      if (icon.length() > 0) {
        count++;
        sb.setLength(0);
        sb.append("RIM-MIDlet-Icon-").append(index).append('-').append(i);
        sb.append(": ");
        sb.append(Util.makeRelative(icon, relativeTo).replace('\\', '/'));
        entries.addElement(sb.toString());
      } 
    } 
    int focusedNum = entry.getNumAppRolloverIcons();
    for (i = 0; i < focusedNum; i++) {
      icon = entry.getRolloverIconRelativeName(i);
      if (icon.length() > 0) {
        count++;
        sb.setLength(0);
        sb.append("RIM-MIDlet-Icon-").append(index).append('-').append(count);
        sb.append(": ");
        sb.append(Util.makeRelative(icon, relativeTo).replace('\\', '/'))
          .append(",focused");
        entries.addElement(sb.toString());
      } 
    } 
    // The count line and the flags line follow; the position and name-resource lines appear only
    // when set.
    if (count > 0) {
      sb.setLength(0);
      sb.append("RIM-MIDlet-Icon-Count-").append(index);
      sb.append(": ");
      sb.append(count);
      entries.addElement(sb.toString());
    } 
    sb.setLength(0);
    sb.append("RIM-MIDlet-Flags-").append(index);
    sb.append(": ");
    sb.append(getFlags(entry, false));
    entries.addElement(sb.toString());
    if (entry.ribbonPosition != 0) {
      sb.setLength(0);
      sb.append("RIM-MIDlet-Position-").append(index);
      sb.append(": ");
      sb.append(entry.ribbonPosition);
      entries.addElement(sb.toString());
    } 
    if (entry.getTitleResourceBundleClassName() != null && 
      entry.isTitleResourceBundleActive()) {
      sb.setLength(0);
      sb.append("RIM-MIDlet-NameResourceBundle-").append(index);
      sb.append(": ");
      sb.append(entry.getTitleResourceBundleClassName());
      entries.addElement(sb.toString());
      sb.setLength(0);
      sb.append("RIM-MIDlet-NameResourceId-").append(index);
      sb.append(": ");
      sb.append(entry.getTitleResourceId());
      entries.addElement(sb.toString());
    } 
  }
  
  /**
   * Marks resources dirty and returns true when the project file or any resource file is newer
   * than the given time.
   */
  boolean checkNewerResource(long resourceTime) {
    if (getFile().lastModified() > resourceTime) {
      setResourcesDirty();
      return true;
    } 
    for (int i = 0; i < this.sourceFiles.size(); i++) {
      WorkspaceFile file = getSourceFile(i);
      if (file.getIsResource() && 
        file.getFile().lastModified() > resourceTime) {
        setResourcesDirty();
        return true;
      } 
    } 
    return false;
  }
  
  /**
   * Writes one descriptor line per entry, in UTF-8, falling back to the platform default encoding.
   */
  public byte[] collectResourceInformation(File relativeTo) throws IDEError {
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
    PrintStream out;
    try {
      out = new PrintStream(bout, false, "UTF-8");
    } catch (UnsupportedEncodingException uee) {
      out = new PrintStream(bout);
    } 
    Vector entries = getResourceEntries(relativeTo);
    for (int i = 0; i < entries.size(); i++)
      out.println((String)entries.elementAt(i)); 
    out.close();
    return bout.toByteArray();
  }
  
  /**
   * Empty version and vendor become "0.0" and "<unknown>", and the jar size is always 0.
   * Applications list themselves as MIDlet 1 and their entry projects from 2 on; libraries instead
   * get a flags line with the system-module bit forced. Optional URL lines appear only when
   * non-empty.
   */
  protected Vector getResourceEntries(File relativeTo) throws IDEError {
    Vector entries = new Vector();
    entries.addElement("MIDlet-Name: " + getDisplayName());
    String version = getVersion();
    if (version.length() == 0)
      version = "0.0"; 
    entries.addElement("MIDlet-Version: " + version);
    String vendor = getVendor();
    if (getVendor().length() == 0)
      vendor = "<unknown>"; 
    entries.addElement("MIDlet-Vendor: " + vendor);
    if (getDescription().length() != 0)
      entries.addElement("MIDlet-Description: " + getDescription()); 
    entries.addElement("MIDlet-Jar-URL: " + getDisplayName() + ".jar");
    entries.addElement("MIDlet-Jar-Size: 0");
    entries.addElement("MicroEdition-Profile: MIDP-2.0");
    entries.addElement("MicroEdition-Configuration: CLDC-1.1");
    if (getAddOn())
      entries.addElement("RIM-Options: add-on"); 
    if (getType() != 2) {
      addMidletEntries(relativeTo, entries, this, 1);
      for (int i = 0; i < this.entryProjects.size(); i++) {
        Project entry = (Project)this.entryProjects.elementAt(i);
        addMidletEntries(relativeTo, entries, entry, i + 2);
      } 
    } else {
      entries.addElement("RIM-Library-Flags: " + getFlags(this, true));
    } 
    if (getDownloadUrl().length() > 0)
      entries.addElement("RIM-Download-URL: " + getDownloadUrl()); 
    if (getSubscribeUrl().length() > 0)
      entries.addElement("RIM-Subscribe-URL: " + getSubscribeUrl()); 
    if (getLocalizedResourceUrl().length() > 0)
      entries.addElement("RIM-Localized-Resource-URL: " + getLocalizedResourceUrl()); 
    if (getHelpUrl().length() > 0)
      entries.addElement("RIM-Help-URL: " + getHelpUrl()); 
    if (getIntroUrl().length() > 0)
      entries.addElement("RIM-Intro-URL: " + getIntroUrl()); 
    return entries;
  }
  
  /**
   * A missing descriptor forces regeneration. Otherwise the descriptor is rebuilt when any entry
   * is dirty or has no resource file, or when it or this project has resources newer than the
   * .cod. An entry's checkNewerResource also marks this project through entryFor. For MIDlet types
   * a stale .jad at the output path is deleted unless it is a project file.
   */
  void generateResources() throws IDEError {
    if (this.hasMidletJar)
      return; 
    try {
      File resourceFile = getResourceFile();
      if (!resourceFile.exists())
        setResourcesDirty(); 
      int j;
      if (!this.resourcesDirty) {
        long resourceTime = this.outputFile.lastModified();
        for (j = 0; j < this.entryProjects.size(); j++) {
          Project entry = (Project)this.entryProjects.elementAt(j);
          if (entry.resourcesDirty || !entry.getResourceFile().exists()) {
            setResourcesDirty();
            break;
          } 
          if (entry.checkNewerResource(resourceTime))
            break; 
        } 
        checkNewerResource(resourceTime);
      } 
      if (this.projectType == 1 || this.projectType == 4) {
        File jadFile = new File(this.outputBase + ".jad");
        if (jadFile.exists()) {
          boolean canDelete = true;
          for (j = 0; j < this.sourceFiles.size(); j++) {
            WorkspaceFile node = (WorkspaceFile)this.sourceFiles.elementAt(j);
            if (node.getIsJad() && 
              node.getFile().equals(jadFile))
              canDelete = false; 
          } 
          if (canDelete)
            jadFile.delete(); 
        } 
      } 
      if (!this.resourcesDirty)
        return; 
      // The flag is cleared before the write, and the file is rewritten only when its content
      // changes, so its timestamp moves only on a real change.
      this.resourcesDirty = false;
      byte[] newBytes = collectResourceInformation(resourceFile);
      if (!Util.isFileIdentical(resourceFile, newBytes)) {
        FileOutputStream fout = new FileOutputStream(resourceFile);
        fout.write(newBytes);
        fout.close();
      } 
    } catch (IOException ioe) {
      throw new IDEError(ioe);
    } 
  }
  
  /**
   * Prints the project file and then each source file through Util.printFile, one blank line after
   * each.
   */
  void generateManifest(File makefile, PrintStream out) throws IDEError {
    Util.printFile(out, getFile(), makefile);
    out.println();
    for (int i = 0; i < this.sourceFiles.size(); i++) {
      WorkspaceFile node = getSourceFile(i);
      Util.printFile(out, node.getFile(), makefile);
      out.println();
    } 
  }
  
  private String getFileNameOf(Object obj) {
    return (new File(obj.toString())).getName();
  }
  
  int getProtectionOptionsCount() {
    return this.packageProtection.size() + this.classProtection.size();
  }
  
  /**
   * Each entry becomes "package:NAME=file" or "class:NAME=file", using only the file name part of
   * the stored value. Package names always pass through Util.doubleDollar; class names do only for
   * makefiles. Entries whose file name is blank are left out.
   */
  public Vector getProtectionOptions(boolean forMakefile) {
    Vector v = new Vector();
    Object[] keys = this.packageProtection.keySet().toArray();
    int i;
    for (i = 0; i < keys.length; i++) {
      String keyName = getFileNameOf(this.packageProtection.get(keys[i]));
      if (keyName != null && keyName.trim().length() > 0)
        v.addElement("package:" + 
            Util.doubleDollar(keys[i].toString()) + "=" + keyName); 
    } 
    keys = this.classProtection.keySet().toArray();
    for (i = 0; i < keys.length; i++) {
      String keyName = getFileNameOf(this.classProtection.get(keys[i]));
      if (keyName != null && keyName.trim().length() > 0)
        if (forMakefile) {
          v.addElement("class:" + Util.doubleDollar(keys[i].toString()) + "=" + keyName);
        } else {
          v.addElement("class:" + keys[i].toString() + "=" + keyName);
        }  
    } 
    return v;
  }
  
  public Vector getDefines() {
    return Workspace.parseDefines(getRapcOptions());
  }
  
  public void setDefines(Vector v) {
    setRapcOptions(Workspace.replaceDefines(v, getRapcOptions()));
  }
  
  public void clearDefinesDirty() {
    this.definesDirty = false;
  }
  
  public boolean getDefinesDirty() {
    return this.definesDirty;
  }
  
  /**
   * Each option is quoted and followed by a space, then environment variables are replaced in a
   * makefile-aware way.
   */
  String getCompileOptionsAsString(File relativeTo, boolean forMakefile) {
    Vector v = getCompileOptions(relativeTo, forMakefile, false);
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < v.size(); i++) {
      sb.append(Util.quoteFile((String)v.elementAt(i)));
      sb.append(' ');
    } 
    return Util.replaceEnvVars(sb.toString(), forMakefile);
  }
  
  /**
   * Order: the JDK javac path (direct builds only), workspace options, project options, def files,
   * the listing and extra switches in RIM mode, library= or codename=, -midlet, the .rapc path
   * (not for Ant, not with a MIDlet jar), the native settings, and warnkey. Paths are made
   * relative, with "${antfile.dir}" prepended for Ant.
   */
  public Vector getCompileOptions(File relativeTo, boolean forMakefile, boolean forAntfile) {
    String relativePrefix = null;
    if (forAntfile)
      relativePrefix = "${antfile.dir}" + File.separator; 
    Vector options = new Vector();
    if (!forMakefile && !forAntfile) {
      String jdkHome = this.workspace.getIDE().getJDKHome();
      if (jdkHome != null)
        options.addElement("-javacompiler=" + jdkHome + "\\bin\\javac.exe"); 
    } 
    int i;
    CommandLine cl = new CommandLine(this.workspace.getRapcOptions());
    for (i = 0; i < cl.size(); i++)
      options.addElement(cl.elementAt(i)); 
    cl = new CommandLine(this.rapcOptions);
    for (i = 0; i < cl.size(); i++)
      options.addElement(cl.elementAt(i)); 
    if (this.defStrings.size() != 0)
      options.addElement("def=" + 
          Util.vectorToString(
            Util.makeRelativeVector(this.defStrings, relativeTo, relativePrefix))); 
    if (this.workspace.getInRIMMode()) {
      options.addElement("listing=" + 
          Util.makeRelative(this.outputBase + ".lst", relativeTo, relativePrefix));
      options.addElement("-noverifyerr");
      options.addElement("-rtninfo");
    } 
    if (this.projectType == 2) {
      options.addElement("library=" + 
          Util.makeRelative(this.outputBase, relativeTo, relativePrefix));
    } else {
      options.addElement("codename=" + 
          Util.makeRelative(this.outputBase, relativeTo, relativePrefix));
    } 
    if (this.projectType == 1 || this.projectType == 4)
      options.addElement("-midlet"); 
    if (!forAntfile && !this.hasMidletJar)
      options.addElement(Util.makeRelative(getResources(), relativeTo, relativePrefix)); 
    if (this.nativeDefines.length() != 0)
      options.addElement("nativedefines=" + 
          Util.makeRelative(this.nativeDefines, relativeTo, relativePrefix)); 
    if (this.nativeJavaDefines.length() != 0)
      options.addElement("nativejavadefines=" + 
          Util.makeRelative(this.nativeJavaDefines, relativeTo, relativePrefix)); 
    if (this.nativeJavaPackage.length() != 0)
      options.addElement("nativejavapackage=" + this.nativeJavaPackage); 
    // Every key id that is not allowed is listed in hex after "warnkey=0x" and joined with ";0x";
    // for example ids 51 and 16 give "warnkey=0x33;0x10". Nothing is added when all keys are
    // allowed.
    SigningKeys sk = SigningKeys.getSigningKeys();
    int[] keys = sk.getKeys();
    boolean firstKey = true;
    String keyString = "";
    for (int j = 0; j < keys.length; j++) {
      int id = keys[j];
      if (!sk.getAllowKey(id)) {
        if (firstKey) {
          keyString = keyString + "warnkey=0x";
          firstKey = false;
        } else {
          keyString = keyString + ";0x";
        } 
        keyString = keyString + Integer.toHexString(id);
      } 
    } 
    if (keyString.length() != 0)
      options.addElement(keyString); 
    return options;
  }
  
  /**
   * The .jar next to the output of each library project this project depends on, directly or
   * transitively, comes first, then the workspace jars with environment variables replaced, then
   * the project's own imports.
   */
  Vector getCompileImports() throws IDEError {
    Vector imports = new Vector();
    for (int i = 0; i < this.workspace.getNumProjects(); i++) {
      Project project = this.workspace.getProject(i);
      if (dependsOn(project))
        if (project.getType() == 2) {
          String fileName = project.outputBase + ".jar";
          imports.addElement(fileName);
        }  
    } 
    Vector workspaceImports = getWorkspace().getImportJars();
    for (int j = 0; j < workspaceImports.size(); j++) {
      String workspaceImport = workspaceImports.elementAt(j).toString();
      workspaceImport = Util.replaceEnvVars(workspaceImport);
      imports.addElement(workspaceImport);
    } 
    for (int k = 0; k < this.importStrings.size(); k++) {
      String projectImport = (String)this.importStrings.elementAt(k);
      imports.addElement(projectImport);
    } 
    return imports;
  }
  
  /**
   * Entry projects and the pre-build phase get no clean command. Variables are expanded inside a
   * push and pop pair.
   */
  String getCleanCommand(boolean preBuild) {
    String cmd = null;
    if (getEntryFor() != null)
      return cmd; 
    exportProjectEnvVars();
    try {
      if (!preBuild && this.cleanBuild.length() != 0)
        cmd = expandBuildStep(this.cleanBuild); 
    } finally {
      Util.popEnvVars();
    } 
    return cmd;
  }
  
  /**
   * Outside the pre-build phase, the files to erase are the .cod output and the .rapc descriptor;
   * entry projects erase nothing.
   */
  Vector getCleanFilesToErase(boolean preBuild) {
    Vector v = new Vector();
    if (getEntryFor() != null)
      return v; 
    exportProjectEnvVars();
    try {
      if (!preBuild) {
        v.addElement(this.outputFile);
        v.addElement(getResourceFile());
      } 
    } finally {
      Util.popEnvVars();
    } 
    return v;
  }
  
  boolean containsFile(File file) {
    for (int i = 0; i < this.sourceFiles.size(); i++) {
      WorkspaceFile node = getSourceFile(i);
      if (node.getFile().equals(file))
        return true; 
    } 
    return false;
  }
  
  /**
   * Iterates over a copied key array, so removing entries does not disturb the loop. Both tables
   * must hold String values.
   */
  void removeProtection(WorkspaceFile node) {
    Object[] keys = this.packageProtection.keySet().toArray();
    String name = node.getRelativeName();
    int i;
    for (i = 0; i < keys.length; i++) {
      String value = (String)this.packageProtection.get(keys[i]);
      if (value.equals(name))
        this.packageProtection.remove(keys[i]); 
    } 
    keys = this.classProtection.keySet().toArray();
    for (i = 0; i < keys.length; i++) {
      String value = (String)this.classProtection.get(keys[i]);
      if (value.equals(name))
        this.classProtection.remove(keys[i]); 
    } 
  }
  
  /**
   * Sets the variable in this process for later expansion and also queues the same assignment for
   * the command runner.
   */
  void setEnv(Vector buildCommands, String name, String value) {
    Util.setEnvVar(name, value);
    this.workspace.addCommand(buildCommands, "*internal*setEnvVar", name, value);
  }
  
  void addSetCommands(Vector buildCommands) {
    for (int i = 0; i < this._exportEnvVars.length; i++)
      setEnv(buildCommands, this._exportEnvVars[i], exportEnvVarValue(i)); 
  }
  
  /**
   * A root is the Java file's directory with its package path stripped from the end, compared
   * without regard to case. For example, a file in /src/a/b declaring package a.b gives /src, and
   * a file in the default package gives its own directory. Unreadable files are skipped and
   * mismatches printed.
   */
  public File[] getSourceRoots() {
    Hashtable rootSet = new Hashtable();
    for (int i = 0; i < getNumFiles(); i++) {
      WorkspaceFile node = getSourceFile(i);
      if (node.getIsJava()) {
        File file = Util.getCanonicalFile(new File(node.getFullName()));
        JavaParser parser;
        try {
          parser = new JavaParser(file, new FileReader(file), true);
        } catch (FileNotFoundException fnfe) {
          continue;
        } 
        String pakkage = parser.getPackage();
        String parent = file.getParent();
        pakkage = Util.replace(pakkage, ".", File.separator);
        if (pakkage.length() != 0)
          pakkage = File.separator + pakkage; 
        int lengthDelta = parent.length() - pakkage.length();
        if (lengthDelta > 0 && parent.substring(lengthDelta).equalsIgnoreCase(pakkage)) {
          String root = parent.substring(0, lengthDelta);
          rootSet.put(root, root);
          continue;
        } 
        System.out.println("file " + file + " not in package hierarchy!!!");
      } 
    } 
    Enumeration keys = rootSet.keys();
    int count = 0;
    while (keys.hasMoreElements()) {
      keys.nextElement();
      count++;
    } 
    File[] roots = new File[count];
    keys = rootSet.keys();
    int i = 0;
    while (keys.hasMoreElements())
      roots[i++] = new File(keys.nextElement().toString()); 
    return roots;
  }
  
  boolean checkExists() {
    return true;
  }
  
  /**
   * Returns the first workspace project listing the file, or null.
   */
  private Project findProjectContainingFile(String filename) {
    for (int i = 0; i < this.workspace.getNumProjects(); i++) {
      Project p = this.workspace.getProject(i);
      if (p.containsFile(new File(filename)))
        return p; 
    } 
    return null;
  }
  
  /**
   * The inherited map carries VENDOR down the recursion, so a dependency without a vendor takes
   * its parent's. Languages come from the title bundle's resource files that have a title or
   * description value. The required files are this output plus the outputs of projects holding the
   * non-header resources of each bundle used. Dependencies are built recursively.
   */
  AlxBuilder.Application generateAlx(HashMap inherited) throws IDEError {
    if (inherited == null)
      inherited = new HashMap(); 
    IDEProperties ideprops = this.workspace.getIDE().getProperties();
    String outputName = getOutputFileName();
    if (outputName == null)
      outputName = ideprops.getStringProperty("Alx.defaultOutputName"); 
    int end = (outputName.lastIndexOf('.') == -1) ? outputName.length() : outputName
      .lastIndexOf('.');
    String outputNamenoext = outputName.substring(0, end);
    HashMap requiredFilesList = new HashMap();
    requiredFilesList.put(outputName, null);
    ResourceSet rs = getWorkspace().getResourceSet();
    Vector languages = new Vector();
    if (isTitleResourceBundleActive() && 
      isResourceBundlePathAndNameValid() && getTitleResourceBundleAbsolutePath() != null) {
      String rrhPath = getTitleResourceBundleAbsolutePath();
      String rrhKey = null;
      try {
        File rrhFile = new File(rrhPath);
        String rrhPathAbsolute = rrhFile.getCanonicalPath();
        rrhKey = rrhPathAbsolute.substring(0, rrhPathAbsolute.lastIndexOf('.'));
      } catch (IOException e) {
        return null;
      } 
      TreeSet resources = (TreeSet)rs.get(rrhKey);
      if (resources == null)
        resources = new TreeSet(); 
      Iterator it = resources.iterator();
      String titlekey = getTitleResourceTitleKey();
      String descriptionkey = getTitleResourceDescriptionKey();
      while (it.hasNext()) {
        File file = new File(it.next().toString());
        Locale locale = Workspace.getResourceLocale(file);
        String lang = locale.getISO3Language();
        String country = locale.getCountry();
        if (lang != null && lang.length() != 0) {
          String titlevalue = Workspace.getResourceValue(file, titlekey);
          String descvalue = Workspace.getResourceValue(file, descriptionkey);
          if ((titlevalue != null && titlevalue.length() != 0) || 
            (descvalue != null && descvalue.length() != 0))
            languages.addElement(new AlxBuilder.Language(lang, country, titlevalue, descvalue)); 
        } 
      } 
    } 
    String rrhExtension = ideprops.getStringProperty("Alx.rrhextension");
    for (int i = 0; i < getNumFiles(); i++) {
      WorkspaceFile file = getSourceFile(i);
      String name = file.getFullName();
      if (name.endsWith(rrhExtension)) {
        TreeSet ts = (TreeSet)rs.get(name.substring(0, name.lastIndexOf('.')));
        Object[] array = ts.toArray();
        for (int j = 0; j < array.length; j++) {
          if (!((String)array[j]).endsWith(rrhExtension))
            requiredFilesList.put((findProjectContainingFile((String)array[j])).getOutputFileName(), null); 
        } 
      } 
    } 
    String vendor = getVendor();
    String key = "VENDOR";
    if (vendor == null || vendor.length() == 0) {
      vendor = (String)inherited.get(key);
      if (vendor == null)
        vendor = ideprops.getStringProperty("Alx.defaultCompanyName"); 
    } 
    inherited.put(key, vendor);
    String copyright = "Copyright (c) " + Integer.toString(Calendar.getInstance().get(1)) + " " + vendor;
    String vmversion = "1.50";
    Vector dependencies = new Vector();
    int j;
    for (j = 0; j < getNumDependsDirectlyOn(); j++)
      dependencies.addElement(getDependsDirectlyOn(j)
          .generateAlx(inherited)); 
    Vector alxImports = new Vector();
    Vector v = getAlxImportStrings();
    for (j = 0; j < v.size(); j++)
      alxImports.addElement(new AlxBuilder.AlxImport((String)v.elementAt(j))); 
    AlxBuilder.FileSet fs = new AlxBuilder.FileSet("", new Vector(requiredFilesList.keySet()), vmversion);
    return new AlxBuilder.Application(outputNamenoext, 
        getTitle(), getDescription(), getVersion(), vendor, copyright, languages, fs, dependencies, alxImports);
  }
  
  /**
   * Writes the descriptor next to the project file, named after the output name without its
   * extension.
   */
  public File generateAlx() throws IDEError {
    AlxBuilder.Application alx = generateAlx(null);
    String targetDir = getFile().getParent();
    String filename = getOutputFileName();
    int end = (filename.lastIndexOf('.') == -1) ? filename.length() : filename.lastIndexOf('.');
    filename = filename.substring(0, end);
    String alxName = targetDir + File.separator + filename;
    AlxBuilder.write(alxName, alx);
    return new File(alxName);
  }
  
  void runOneBuildCommand(String cmd) {}
  
  public void runBuildCommand(String cmd) {
    runBuildCommand(this.workspace.getBuildCommands(), cmd);
  }
  
  /**
   * Pushes the project variables, queues them as set commands, then queues a change to the
   * workspace directory and the expanded command.
   */
  void runBuildCommand(Vector buildCommands, String cmd) {
    exportProjectEnvVars();
    addSetCommands(buildCommands);
    try {
      getWorkspace().addCommand(buildCommands, "*internal*fileSetCwd", this.workspace
          .getFile().getParentFile());
      getWorkspace().addCommand(buildCommands, expandBuildStep(cmd));
    } finally {
      Util.popEnvVars();
    } 
  }
  
  /**
   * A null value is stored as an empty string, and the project is marked dirty.
   */
  public void setUserData(String data) {
    if (data == null)
      data = ""; 
    this.properties.putStringProperty("UserData", data);
    setDirty();
  }
  
  public String getUserData() {
    return this.properties.getStringProperty("UserData");
  }
  
  /**
   * Replaces the list that getIconRelativeName uses. The next appendRapcCommand call clears it and
   * refills it when source roots are passed.
   */
  public void setSourceRoots(Vector sourceRoots) {
    this.sourceRootList = sourceRoots;
  }
  
  public boolean getIsNoWarn() {
    return hasRapcOption("-nowarn");
  }
  
  public boolean getIsTreatWarnAsError() {
    return hasRapcOption("-wx");
  }
  
  public boolean getIsDeprecation() {
    return hasRapcOption("-deprecation");
  }
  
  public boolean getIsNoConvertPng() {
    return hasRapcOption("-noconvertpng");
  }
  
  public boolean getIsNoMainWarn() {
    return hasRapcOption("-nomain");
  }
  
  public String getAlias() {
    return getRapcArgument("-alias=");
  }
  
  private String getRapcArgument(String option) {
    CommandLine cl = new CommandLine(this.rapcOptions);
    return cl.getArg(option);
  }
  
  /**
   * The options are lowercased before the test, unlike getRapcArgument, so "-NoWarn" also counts
   * as "-nowarn".
   */
  private boolean hasRapcOption(String option) {
    CommandLine cl = new CommandLine(this.rapcOptions.toLowerCase());
    return cl.doesStartWith(option);
  }
  
  // Notified with the full rapc option string whenever it changes.
  interface RapcOptionListener {
    void applyOptions(String options);
  }
}
