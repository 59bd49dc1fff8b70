/*
 * Reads the simulator's command-line option definitions from XML and turns them into groups of
 * editable settings. It also holds static helpers that launch the simulator, start and stop the IP
 * proxy and erase simulator dump files. getOptions creates a parser instance that, as a SAX
 * handler, collects Option records using a tag stack and per-tag text buffers. Each Option is then
 * resolved into its final switch text and asked for a SettableProperty bound to the profile's
 * CommandLine, and the properties are grouped by category. Each property edits the shared command
 * line by removing every occurrence of its switch, in short and long form, and adding the new one.
 * The IP proxy helpers share static flags that stop repeated launches and stop retries after a bad
 * path.
 */
package net.rim.ide;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Stack;
import java.util.Vector;

import net.rim.ide.core.DebugAPIHost;
import net.rim.ide.core.IDEError;
import net.rim.ide.core.IDEProperties;
import net.rim.ide.core.ObjectCounter;
import net.rim.ide.core.Resources;
import net.rim.ide.core.Util;
import net.rim.ide.core.Win32Util;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;
import org.xml.sax.helpers.XMLReaderFactory;

/**
 * A fresh instance serves as the SAX content and error handler for one readOptions call, and its
 * fields hold the parser state and the options found; all other members are static helpers that
 * need no instance.
 */
class SimulatorOption extends DefaultHandler
{
    // tags
    private static final String rootTag            = "command-line-option-definitions";
    /**
     * Of these names, name, type, extension, multiple and display-exact are read as attributes of
     * an option element, case as an attribute of description, and name as an attribute of value;
     * the others are compared against element names.
     */
    private static final String optionTag         = "option";
    private static final String categoryTag        = "category";
    private static final String descriptionTag     = "description";
    private static final String defaultTag         = "default";
    private static final String helpTag            = "help";
    private static final String valueTag           = "value";
    private static final String caseTag            = "case";
    private static final String typeTag            = "type";
    private static final String extensionTag       = "extension";
    private static final String nameTag            = "name";
    private static final String multipleTag        = "multiple";
    private static final String displayExactTag    = "display-exact";

    // valid commandline option types.
    final static int BOOL   = 1;
    /**
     * Codes stored in Option._type by setType; a type string other than the six known ones leaves
     * the code at 0, which hasUserConfigurableOption treats as not configurable.
     */
    final static int ENUM   = 2;
    final static int INT    = 3;
    final static int STRING = 4;
    final static int PATH   = 5;
    final static int FLOAT  = 6;

    /**
     * Text gathered for each currently open element, keyed by tag name, filled by characters and
     * discarded when the element ends.
     */
    private TagTable _tagTable;
    /**
     * Names of the open elements; the top entry decides which buffer incoming text goes to.
     */
    private Stack    _tagStack;

    /**
     * Option whose element is open; null outside any option, which is how a description is
     * recognised as a category title.
     */
    private Option   _currentOption;
    /**
     * Every option parsed across all files of one readOptions call, in document order.
     */
    private Vector   _optionList;
    /**
     * False until the root element opens; elements before it are only pushed on the stack.
     */
    private boolean  _inRootElement;
    /**
     * Title of the category being read; set when a description ends outside an option, and cleared
     * when the category element ends.
     */
    private String   _currentCategory;

    /**
     * Selects which description slot the next description text fills; a case attribute of false
     * switches to the false slot, and only the end of an option restores true.
     */
    private boolean  _descriptionTrue = true;


    /**
     * Removes the instance from ObjectCounter when it is collected, balancing the add in the
     * constructor.
     */
    public void finalize() throws Throwable {
        ObjectCounter.remove( this );
        super.finalize();
    }

    /**
     * Private, so instances come only from getOptions; each one is registered with ObjectCounter.
     */
    private SimulatorOption() { 
        ObjectCounter.add( this );
    }

    /**
     * Parses each named definition file in turn into one option list, then resolves every option
     * and drops those whose resolved command equals an entry of hide. Returns the survivors in
     * document order. A file found neither in the simulator directory nor as a classpath resource
     * is skipped without error. Any parse or I/O failure is logged and rethrown as IOException.
     */
    private Option[] readOptions(String simulatorDirectory, String[] files, String[] hide) throws IOException {
        init();
        try {
            // One reader with this object as its handler is reused for every file, so options and
            // category state accumulate across the files.
            XMLReader xr = XMLReaderFactory.createXMLReader();
            xr.setContentHandler(this);
            xr.setErrorHandler(this);
            for (int i = 0; i < files.length; i++) {
                InputStream is;
                File f = new File(new StringBuffer().append(simulatorDirectory).append(File.separator).append(files[i]).toString());
                // A copy in the simulator directory takes precedence over the bundled resource of
                // the same name under /resources/xml/.
                if (f.exists()) {
                    is = new FileInputStream(f);
                }
                else {
                    is = getClass().getResourceAsStream(new StringBuffer().append("/resources/xml/").append(files[i]).toString());
                }
                // getResourceAsStream gives null when the resource is absent, so such a file
                // contributes nothing.
                if (is != null) {
                    xr.parse(new InputSource(is));                    
                    is.close();
                }
            }
        }
        catch(Throwable t) {
            t.printStackTrace();
            SkyHook.TheIDE.logError(t);
            // Wrapping keeps the declared IOException contract; getOptions catches it and reports
            // the first file name.
            throw new IOException(t.toString());
        }
        finally {
            // Runs on success and on failure, dropping the stack and tag buffers; _optionList is
            // left intact for the post-processing below.
            done();
        }
        // Walks backwards so that removeElementAt does not shift the indexes still to be visited.
        // Resolving happens before the hide check, so hide entries are compared with the final
        // command text, including the leading slash and any trailing equals sign.
        for (int i = _optionList.size()-1; i >= 0; i--) {
            Option opt = (Option)_optionList.elementAt(i);
            opt.resolve();
            for (int j = 0; j < hide.length; j++) {
                if (opt.getCommand().equals(hide[j])) {
                    _optionList.removeElementAt(i);
                }
            }
        }
        // toArray fills the presized array, which gives a typed Option array.
        Option[] array = new Option[_optionList.size()];
        return (Option[])_optionList.toArray(array);
    }
    public void startDocument() { }
    /**
     * Fresh stack, buffers and list for a parse; called once per readOptions call, not once per
     * file.
     */
    public void init() {
        _tagStack    = new Stack();
        _tagTable    = new TagTable();
        _optionList  = new Vector();
        _inRootElement   = false;
    }
    public void endDocument() { }
    /**
     * Releases the parser buffers after parsing; the option list stays so readOptions can finish
     * with it.
     */
    public void done() {
        _tagStack    = null;
        _tagTable    = null;
        _inRootElement   = false;
    }
    /**
     * Pushes every element name so characters knows where text belongs. Nothing else happens until
     * the root element is seen. Inside the root, an option element starts a new Option that is
     * listed at once, inherits the open category and takes its attributes. A description element
     * reads its case flag, and a value element registers the display name given in its name
     * attribute.
     */
    public void startElement(String uri, String name, String qName, Attributes attr) {
        _tagStack.push(qName);
        // Elements outside the root are only pushed; the first root tag switches handling on.
        if (!_inRootElement) {
            _inRootElement = qName.equals(rootTag);
        }
        else if (qName.equals(optionTag)) {
            _currentOption = new Option();
            _optionList.add(_currentOption);
            // An option met after the category's description gets the category here; options that
            // came before the description get it from applyCategory when the category ends.
            if (_currentCategory != null) {
                _currentOption.setCategory(_currentCategory);
            }
            int count = attr.getLength();
            for (int i = 0; i < count; i++) {
                String qn = attr.getQName(i);
                String val = attr.getValue(i);
                // multiple and display-exact count as set only when their value equals true
                // ignoring case; unknown attributes are ignored.
                if (qn.equals(nameTag))       _currentOption.setCommand(val);
                else if (qn.equals(typeTag))  _currentOption.setType(val);
                else if (qn.equals(extensionTag))  _currentOption.setExtension(val);
                else if (qn.equals(multipleTag)) _currentOption.setMultiple(val.equalsIgnoreCase("true"));
                else if (qn.equals(displayExactTag)) _currentOption.displayExact(val.equalsIgnoreCase("true"));
            }    
        }
        else if (qName.equals(descriptionTag)) {
            int count = attr.getLength();
            for (int i = 0; i < count; i++) {
                String qn = attr.getQName(i);
                String val = attr.getValue(i);
                // Only an explicit case attribute changes the flag; a description without one
                // keeps the current setting until the option ends.
                if (qn.equals(caseTag)) _descriptionTrue = val.equalsIgnoreCase("true");
            }    
        }
        else if (qName.equals(valueTag)) {
            int count = attr.getLength();
            for (int i = 0; i < count; i++) {
                String qn = attr.getQName(i);
                String val = attr.getValue(i);
                // The name is added before the value element's text arrives, so addValue later
                // sees matching list sizes and does not add the value again as its own name.
                if (qn.equals(nameTag)) _currentOption.addValueName(val);
            }    
        }
    }
    
    /**
     * Takes the trimmed text collected for the closing element and hands it to the open option or
     * the category, then pops the tag and discards its buffer. A description that closes while no
     * option is open is a category title; it is handled on its own and the method returns early.
     */
    public void endElement(String uri, String name, String qName) {
        // val is null when the element had no character data.
        String val = _tagTable.getString(qName);
        if (_currentOption == null && qName.equals(descriptionTag)) {
            _currentCategory = val;
            _tagStack.pop();
            _tagTable.remove(qName);
            return; 
        }
        // Text directly inside the option element becomes its value; the option is then closed,
        // and the description slot is reset to true for the next option.
        if (qName.equals(optionTag)) {
            _currentOption.setValue(val);
            _currentOption = null;
            _descriptionTrue = true;
        }
        if (qName.equals(defaultTag)) {
            // A default of true selects the false description and the false form of a boolean
            // switch in resolve. For example, a default of true sets useTrueDescription to false,
            // so a bool option foo with both descriptions resolves to /foo=false.
            _currentOption.setUseTrueDescription(!val.equalsIgnoreCase("true"));
            _currentOption.setDefault(val);
        }
        // Description, help and value texts are taken only inside an option; outside one they are
        // dropped, apart from the category case handled above.
        if (_currentOption != null) {
                 if (qName.equals(descriptionTag)) _currentOption.setDescription(_descriptionTrue, val);
            else if (qName.equals(helpTag))        _currentOption.setHelp(val);
            else if (qName.equals(valueTag))       _currentOption.addValue(val);
        }
        // At the end of a category its title goes to every option still without one, then the
        // title is cleared so options in the next category do not inherit it.
        if (qName.equals(categoryTag) && _currentCategory != null) {
            applyCategory(_currentCategory);   
            _currentCategory = null;
        }
        // The pop and remove match the push in startElement, so the next text goes to the
        // enclosing element's buffer.
        _tagStack.pop();
        _tagTable.remove(qName);
    }

    /**
     * Gives the current category title to each listed option whose category is still null, while
     * options that already have one keep it. The value assigned is read from _currentCategory.
     */
    private void applyCategory(String desc) {
        int count = _optionList.size();
        for (int i = 0; i < count; i++) {
            Option o = (Option)_optionList.elementAt(i);
            if (o.getCategory() == null) {
                o.setCategory(_currentCategory);
            }
        }
    }
    
    /**
     * SAX may deliver an element's text in several pieces, so each piece is appended to the buffer
     * of the innermost open element.
     */
    public void characters(char[] ch, int start, int length) {
        _tagTable.append(_tagStack.peek(), ch, start, length);
    }

    /**
     * Path, string, int and float options take a typed value after the switch; bool, enumeration
     * and unknown types do not.
     */
    static boolean hasUserConfigurableOption(int type) {
        switch (type) {
            case PATH:
            case STRING:
            case INT:
            case FLOAT:
                return true;
            default:
                return false;
        }
    }

    /**
     * Builds the option pages for a profile. It reads the definition files the profile names,
     * groups each option's property by category and adds fixed settings to General and Advanced.
     * It returns the groups with General first, Advanced last and the other categories sorted
     * between them. After reporting an error it returns null when the definitions cannot be read.
     * The configuration must define options in both General and Advanced, because both groups are
     * fetched and extended unconditionally.
     */
    public static SettablePropertyGroup[] getOptions(DebugAPIHost ide, final SimulatorProfile profile) {
        // Called before the configuration path and profile data are read.
        profile.parseCmdLine();
        String[] fileName = profile.getConfigurationPath();
        SimulatorOption reader = new SimulatorOption();
        Option[] options;
        try {
            // Options listed in OPTIONS_NOT_TO_DISPLAY are removed by readOptions, matched against
            // their resolved command.
            options = reader.readOptions(profile.getData().directory, fileName, SimulatorProfile.OPTIONS_NOT_TO_DISPLAY);
        }
        catch (Throwable t) {
            // Only the first configuration file is named in the message, whichever file failed.
            ide.error("ErrorCouldNotFindSimConf", fileName[0]);
            return null;
        }
        final SimulatorProfile.Data data = profile.getData();
        // ht maps a category title to its properties in definition order; categories records each
        // title once, in first-seen order, before sorting.
        Hashtable ht = new Hashtable();
        Vector categories = new Vector();
        for (int i = 0; i < options.length; i++) {
            Option opt = options[i];
            String category = opt.getCategory();
            Vector v = (Vector)ht.get(category);
            if (v == null) {
                v = new Vector();
                ht.put(category, v);
                categories.addElement(category);
            }
            // Every property writes to the same data.cmdLine, so all pages edit one command line.
            // getProperty returns null for an option without display text, and that null is stored
            // as well.
            v.addElement(opt.getProperty(data.cmdLine, data.isDefault, data.directory));
        }

        Vector v = (Vector)ht.get("General");
        // Each insert at index 0 pushes the earlier ones down, so General ends up starting with
        // the settings labelled OptionsLaunchSimulator, OptionsReuseSimulator,
        // OptionsMinimizeOnLaunch and OptionsLaunchIPProxy, in that order, followed by the parsed
        // options. Like the other added settings, these are disabled for the default profile.
        v.insertElementAt(new SettableBooleanProperty () {
                public boolean getEnabled() {return !data.isDefault;}
                void init()        {}
                public void commit()      {}
                public void setBoolean (boolean b) {data.doLaunchIPProxy = b;}
                public boolean getBoolean  ()      {return data.doLaunchIPProxy;}
                public int     getSemantics() {return 56;}
                public String  getLabel    () {return Resources.get("OptionsLaunchIPProxy");}
            }, 0);
        v.insertElementAt(new SettableBooleanProperty () {
                public boolean getEnabled() {return !data.isDefault;}
                void init()        {}
                public void commit()      {}
                public void setBoolean (boolean b) {data.doMinimize = b;}
                public boolean getBoolean  ()      {return data.doMinimize;}
                public int     getSemantics() {return 57;}
                public String  getLabel    () {return Resources.get("OptionsMinimizeOnLaunch");}
            }, 0);
        v.insertElementAt(new SettableBooleanProperty () {
            // Reuse is offered only when the DLL resolved from the current command text and
            // directory reports hot-swap support, which is checked each time the enabled state is
            // queried.
            public boolean getEnabled() {return !data.isDefault && supportsHotSwap( data.cmdLine.toString(), data.directory );}
                void init()        {}
                public void commit()      {}
                public void setBoolean (boolean b) {data.reuse = b;}
                public boolean getBoolean  ()      {return data.reuse;}
                public int     getSemantics() {return 69;}
                public String  getLabel    () {return Resources.get("OptionsReuseSimulator");}
            }, 0);
        v.insertElementAt(new SettableBooleanProperty () {
                public boolean getEnabled() {return !data.isDefault;}
                void init()        {}
                public void commit()      {}
                public void setBoolean (boolean b) {data.doLaunch = b;}
                public boolean getBoolean  ()      {return data.doLaunch;}
                public int     getSemantics() {return 55;}
                public String  getLabel    () {return Resources.get("OptionsLaunchSimulator");}
            }, 0);

        // The same ordering applies in Advanced: the command string setting comes first, then the
        // simulator directory, then the parsed options.
        v = (Vector)ht.get("Advanced");
        v.insertElementAt(new SettableDirectoryProperty() {
                public boolean getEnabled() {return !data.isDefault;}
                public void  init          () {}
                public void  commit      () {}
                public void  setDirectory  (File f)  {data.directory = f.getPath();}
                public File  getDirectory  ()        {return new File(data.directory);}
                public int   getSemantics  ()        {return 54;}
                public String getLabel     ()        {return Resources.get("OptionsSimulatorDirectory");}
            }, 0);
        v.insertElementAt(new SettableStringProperty () {
                public boolean getEnabled() { return !data.isDefault; }
                public void init()                  {}
                public void commit()                {}
                // Replaces the whole command line with the typed text.
                public void setString(String s)     {data.cmdLine.reset(s);}
                public String getString()           {return data.cmdLine.toString();}
                public String getLabel()            {return Resources.get("OptionsSimulatorCommand");}
                public int getSemantics()           {return 53;}
                // While this flag is set, the option setters return at once and leave the command
                // line as this property set it.
                public void setBeingUpdated ( boolean beingUpdated )  {data.cmdLine.setBeingUpdated( beingUpdated );}
            }, 0);

        
        // Sorting first and then moving the two fixed titles leaves General at index 0, Advanced
        // at the end and every other title in sorted order. For example, titles Display, General,
        // Advanced and Network become General, Display, Network, Advanced.
        Util.stringSort(categories);
        categories.removeElement("General"); categories.insertElementAt("General",   0);
        categories.removeElement("Advanced");  categories.insertElementAt("Advanced", categories.size());
        SettablePropertyGroup[] group = new SettablePropertyGroup[categories.size()];
        for (int i = 0; i < categories.size(); i++) {
            String category = (String)categories.elementAt(i);
            // Each group copies its property vector into an array and is initialised before the
            // array is returned.
            group[i] = new MySettablePropertyGroup(category, (Vector)ht.get(category));
            group[i].init();
        }
        return group;
    }
    
    /**
     * Uses the global IDE held by SkyHook.
     */
    static Vector getSimulatorList() {
        return getSimulatorList(SkyHook.TheIDE);
    }
    
    /**
     * Returns the sorted suffixes that the properties report for SimulatorCommand, each one a
     * profile name, with the default profile name added when it is absent. The vector is cloned
     * before sorting, so the properties' own vector is not reordered. A null ide falls back to
     * SkyHook.TheIDE.
     */
    static Vector getSimulatorList(DebugAPIHost ide) {
        Vector simProfilesList = null;
        if (ide == null)
                simProfilesList = (Vector) SkyHook.TheIDE.getProperties().getPropertyNameSuffixes("SimulatorCommand").clone();
        else
            simProfilesList = (Vector) ide.getProperties().getPropertyNameSuffixes("SimulatorCommand").clone();
        Collections.sort(simProfilesList); 
        // The default name is appended after sorting, so it can sit out of alphabetical order.
        if ((simProfilesList.size() < 1) || !simProfilesList.contains(SimulatorProfiles.getDefaultProfileName()))
                simProfilesList.add(SimulatorProfiles.getDefaultProfileName());
        return simProfilesList;
    }

    /**
     * Returns SimulatorProfile's dump base name; a null result makes getDmpFileArray return null.
     */
    private static String getDmpFileName(DebugAPIHost ide) {
        IDEProperties properties = ide.getProperties();
        properties.getStringProperty("SimulatorCommand");
        return SimulatorProfile.getDmpFile();
    }

    /**
     * Deletes every dump file in the simulator directory whose name starts with the dump base
     * name, a hyphen and prefix. Nothing happens when there is no base name or the directory
     * cannot be listed, and failed deletes are ignored.
     */
    private static void eraseDmpFiles(DebugAPIHost ide, String prefix) {
        String[] toErase = getDmpFileArray(ide, prefix);
        if (toErase == null) {
            return;
        }
        for (int i = 0; i < toErase.length; i++) {
            File f = new File(new StringBuffer().append(getSimulatorPath(ide)).append(File.separator).append(toErase[i]).toString());
            if (f.exists()) f.delete();
        }
    }

    /**
     * Session name in lower case.
     */
    static String sessionName() {
        return SimulatorProfile.getSessionName().toLowerCase();
    }
    
    /**
     * True only when the profile resolves to a DLL and Win32Util reports non-zero hot-swap support
     * for it; when there is no DLL the result is false.
     */
    static boolean supportsHotSwap( DebugAPIHost host ) {
        String dll = SimulatorProfile.getDLLFile( host );
        if( dll == null )
            return false;
        else
            return (Win32Util.supportsHotSwap( dll ) != 0);
    }
    
    /**
     * Same test for an explicit command text and directory, as used while editing a profile.
     */
    static boolean supportsHotSwap( String cmd, String dir ) {
        String dll = SimulatorProfile.getDLLFile( cmd, dir );
        if( dll == null )
            return false;
        else
            return (Win32Util.supportsHotSwap( dll ) != 0);
    }
    
    /**
     * Erases the dump files with the fs prefix.
     */
    static void eraseFileSystem(DebugAPIHost ide) {
        eraseDmpFiles(ide, "fs");
    }
    
    /**
     * Erases both the sdcard and the mmc dump sets.
     */
    static void eraseSDCard(DebugAPIHost ide) {
        eraseDmpFiles(ide, "sdcard");
        eraseDmpFiles(ide, "mmc");
    }
    
    /**
     * Erases the dump sets with the nv, pw and as prefixes.
     */
    static void eraseNvStore(DebugAPIHost ide) {
        eraseDmpFiles(ide, "nv");
        eraseDmpFiles(ide, "pw");
        eraseDmpFiles(ide, "as");
    }

    /**
     * Expands environment variables in the SimulatorDirectory property and returns the canonical
     * path. That path is the working directory for launch and the folder searched for dump files.
     */
    static String getSimulatorPath(DebugAPIHost ide) {
        String path = Util.replaceEnvVars(ide.getProperties().getStringProperty("SimulatorDirectory"));
        return Util.getCanonicalFile(new File(path)).getPath();
    }

    /**
     * Launches without the reuse switch.
     */
    public static Process launch(boolean force, DebugAPIHost ide, String simCommand) throws IDEError {
        return launch( force, ide, simCommand, false );
    }

    /**
     * Starts the simulator command in the simulator directory and returns its process. Unless
     * force is true, the SimulatorLaunch property must be set; otherwise null is returned and
     * nothing starts. The IP proxy step runs first, and it does nothing while a proxy is recorded
     * as launched. Any throwable from these two steps becomes an IDEError carrying the ErrorInExec
     * text.
     */
    public static Process launch(boolean force, DebugAPIHost ide, String simCommand, boolean reuse) throws IDEError {
        IDEProperties properties = ide.getProperties();
        if (!force && !properties.getBoolProperty("SimulatorLaunch")) return null;
        Process p = null;
        File path = new File(getSimulatorPath(ide));
        
        // For example, a command X becomes X /JvmReuseSimulator.
        if( reuse )
            simCommand = simCommand + " /JvmReuseSimulator";
        
        try {
            launchIPProxy(ide);
            p = Runtime.getRuntime().exec(simCommand, null, path);
        }
        catch (Throwable e) {
            throw new IDEError(Util.subst(Resources.get("ErrorInExec"), e.toString()));
        }
        return p;
    }

    static void initDefaultSimCommand(DebugAPIHost ide) {
        IDEProperties properties = ide.getProperties();
        String defaultSimCmd = properties.getStringProperty("DefaultSimulatorCommand");
        String simCmd = properties.getStringProperty("SimulatorCommand");
        // Copies DefaultSimulatorCommand into SimulatorCommand only when the latter is empty, so
        // an existing command is kept.
        if (simCmd.length() == 0) properties.putStringProperty("SimulatorCommand", defaultSimCmd);
    }


    /**
     * Cleared after a missing setting, a bad directory or a missing command file, so later
     * launches return early instead of repeating the error; putIPProxyDir sets it again.
     */
    static boolean _ipproxyPathOK = true;
    
    /**
     * A non-empty NewIPProxyDir overrides IPProxyDir.
     */
    static String getIPProxyDir(DebugAPIHost ide) {
        String s = ide.getProperties().getStringProperty( "NewIPProxyDir");
        if ( s.length() != 0 ) {
            return s;
        } else {
            return ide.getProperties().getStringProperty( "IPProxyDir");
        }
    }

    /**
     * Storing a new directory re-enables launch attempts.
     */
    static void putIPProxyDir(DebugAPIHost ide, String s) {
        _ipproxyPathOK = true;
        ide.getProperties().putStringProperty("NewIPProxyDir", s);
    }

    /**
     * True while a proxy started by this class is recorded as running; it blocks a second launch
     * and decides whether shutdown does anything.
     */
    private static boolean ipProxyLaunched = false;
    
    /**
     * Starts the IP proxy only when IPProxyLaunch is set, no proxy is recorded as launched and no
     * earlier attempt marked the path bad. The launch command runs from the proxy directory, and
     * ipProxyLaunched records whether it started.
     */
    static void launchIPProxy( DebugAPIHost ide ) {
        if ( ipProxyLaunched) return;
        if(!_ipproxyPathOK) return;
        IDEProperties p = ide.getProperties();
        
        if( !p.getBoolProperty( "IPProxyLaunch" ) )  return;
        
        String ipproxyDir = getIPProxyDir( ide );
        String launchcommand = p.getStringProperty("IPProxyLaunchCommand");
        
        // Missing settings mark the path bad and report the error; later calls return early until
        // a new directory is stored.
        if ( null != launchcommand && null != ipproxyDir ) {
            ipProxyLaunched = runIPProxyCommand( ide, ipproxyDir, launchcommand );
        } else {
            _ipproxyPathOK = false;
            ide.error( Resources.get( "ErrorMissingIPProxySettings" ) );
        }
        return;
    }
    
    /**
     * Runs the shutdown command only for a proxy this class launched. The launched flag is cleared
     * when the shutdown command starts and kept when it fails to start.
     */
    static void shutdownIPProxy( DebugAPIHost ide ) {
        if ( !ipProxyLaunched ) return;
        if ( !_ipproxyPathOK ) return;
        IDEProperties p = ide.getProperties();

        String ipproxyDir = getIPProxyDir( ide );
        String shutdowncommand = p.getStringProperty( "IPProxyShutdownCommand" );

        if ( null != shutdowncommand && null != ipproxyDir ) {
            ipProxyLaunched = !runIPProxyCommand( ide, ipproxyDir, shutdowncommand );
        } else {
            _ipproxyPathOK = false;
            ide.error( Resources.get( "ErrorMissingIPProxySettings" ) );
        }
        return;
    }
    
    /**
     * Checks that ipproxyDir is a directory holding a file named command, then runs the command
     * through cmd /c with that directory as the working directory and returns true. A bad
     * directory or a missing file marks the path bad, reports the error and returns false. An
     * IOException from exec is reported and also gives false. The started process is handed to a
     * ProcessHandler and is not waited for here.
     */
    private static boolean runIPProxyCommand( DebugAPIHost ide, String ipproxyDir, String command ) {
        boolean retval = true;
        Runtime r = Runtime.getRuntime();
        try {
            File workingDir = new File( ipproxyDir );
            if(!workingDir.isDirectory() ) {
                _ipproxyPathOK = false;
                ide.error( "ErrorBadIPProxyDir", ipproxyDir );
                return false;
            }
            File commandFile = new File( ipproxyDir + File.separator + command );
            if( !commandFile.exists() ) {
                _ipproxyPathOK = false;
                ipproxyDir = ipproxyDir + File.separator + "bin";
                ide.error( "ErrorBadIPProxyCommand", commandFile.getPath() );
                return false;
            }
            // A successful check restores the flag in case it was cleared earlier.
            _ipproxyPathOK = true;
            // The handler's threads drain the proxy's output, since a child process can stall once
            // an unread output pipe fills.
            new ProcessHandler( r.exec( "cmd /c " + command, null, workingDir ) );    
        } 
        catch (IOException e) {
            ide.error(new IDEError(e));
            retval = false;
        }
        return retval;
    }

    /**
     * Lists dump files in the simulator directory named after the dump base name, a hyphen and
     * prefix and ending in .dmp, compared without regard to case. For base Sim and prefix nv,
     * names such as sim-nv.dmp or SIM-NV1.DMP match, while sim-nv.txt does not. Returns null when
     * there is no base name, and File.list also gives null when the directory cannot be read.
     */
    static String[] getDmpFileArray(DebugAPIHost ide, String prefix) {
        String fileName = getDmpFileName(ide);
        String deleteFile = null;
        if (fileName == null) {
            return null;
        }
        deleteFile = new StringBuffer().append(fileName).append("-").append(prefix).toString();
        // Lower-cased once here, while each listed name is lower-cased in accept, so the match
        // ignores case.
        final String prefixDelete = deleteFile.toLowerCase();
        File dir = new File(getSimulatorPath(ide));
        String[] toErase = dir.list(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    name = name.toLowerCase();
                    return (name.startsWith(prefixDelete) && name.endsWith(".dmp"));
                }
            });
        return toErase;
    }

    /**
     * Selects the Crimson SAX parser as the XMLReaderFactory driver when its class can be loaded.
     * If loading throws, the exception is swallowed and the default driver lookup stays in effect.
     * It must run before createXMLReader is called for the choice to apply.
     */
    public static void initXML() {
        try {
            Class c = Class.forName("org.apache.crimson.parser.XMLReaderImpl");
            if(c != null) {
                System.setProperty("org.xml.sax.driver","org.apache.crimson.parser.XMLReaderImpl");
            }
        } catch(Exception e) {
        }
    }

    /**
     * The ProcessHandler class drains the output of a started process
     * and waits for it to exit.
     */
    private static final class ProcessHandler
    
    {
        /**
         * Creates a new ProcessHandler
         *
         * @param p - the process to monitor.
         */
        public ProcessHandler( Process p )
        {
            // Monitoring starts in the constructor, so creating the handler is all a caller needs
            // to do.
            process = p;
            startThreads();
        }
        /**
         * Starts threads to handle output and wait for the process to exit.
         */
        private void startThreads()
        {
             // Reads and discards standard output byte by byte until end of stream or an
             // IOException; standard error is not read here.
             Thread io = new Thread() {
                 public void run() {
                     try {
                             // Both threads register the same Running marker with ObjectCounter
                             // while active and remove it in finally, so outstanding threads stay
                             // counted.
                             ObjectCounter.add( running );
                             InputStream i = process.getInputStream();
                             int input = 0;
                             while ( -1 != (input = i.read()) )
                             { }
                     }
                     catch (IOException e) {
                     } finally {
                        ObjectCounter.remove( running );
                     }
                 }
             };
             // Waits for the process to end, then interrupts and joins the reader so both threads
             // finish; if the watcher itself is interrupted it ends without joining.
             Thread exitWatch = new Thread() {
                 public void run() {
                     try {
                             ObjectCounter.add( running );
                             process.waitFor();
                             io.interrupt();
                             io.join();
                     }
                     catch (InterruptedException e) {
                     } finally {
                        ObjectCounter.remove( running );
                     }
                 }
             };
             io.start();
             exitWatch.start();
        }
        
        /**
         * Empty marker type whose single instance stands for this handler's threads in
         * ObjectCounter.
         */
        class Running {}
        
        // our process
        private Process process;
        // our objectcounter checker
        private Running running = new Running();
    }

    /**
     * One command-line switch from the definition files. Parsing sets its raw attributes and
     * texts; resolve then turns them into the final switch text, display text and choice lists;
     * getProperty builds a settings control bound to a CommandLine. resolve must run once before
     * getCommand or getProperty is used, because it prefixes and extends the command text and the
     * lists.
     */
    static class Option
    {
        /**
         * Placeholder placed first in every choice list, meaning the switch is left out;
         * USER_DEFINED_OPTION, an empty string, is placed last.
         */
        static final String NO_OPTION                 = Resources.get("NoneOptionText");
        static final String USER_DEFINED_OPTION       = "";

        /**
         * Text directly inside the option element.
         */
        String  _value;
        /**
         * Chosen by resolve from the two descriptions.
         */
        String  _displayText;
        String  _description;
        /**
         * Description from the element marked case=false.
         */
        String  _descriptionFalse;
        /**
         * Cleared when the default is true; it picks the false description and the =false switch
         * in resolve.
         */
        boolean _useTrueDescription = true;
        String  _help;
        /**
         * Switch used for writing and matching.
         */
        String  _cmd;
        /**
         * Form the switch had before the app-param shortening; equal to _cmd when no shortening
         * applies.
         */
        String  _altCmd;
        String  _category;
        /**
         * Parallel lists: _optionValues holds switch values and _optionValueNames their display
         * names at the same index.
         */
        Vector  _optionValues;
        Vector  _optionValueNames;
        /**
         * Decides between list controls and single-value controls in getProperty.
         */
        boolean _canBeMultiple;
        /**
         * When set, no equals sign is appended to the switch, even for typed options.
         */
        boolean _displayExact;

        int     _type;
        String  _sType;
        /**
         * For path options, an empty or null extension selects a directory chooser, otherwise a
         * file chooser with this default extension.
         */
        String  _extension;
        /**
         * For path options this is the chooser's initial directory; a relative path is resolved
         * against the profile directory.
         */
        String  _default;

        public void finalize() throws Throwable {
            ObjectCounter.remove( this );
            super.finalize();
        }
        
        Option() { ObjectCounter.add( this ); }

        /**
         * Builds an option directly without parsing; _type takes one of the codes above, and none
         * of the description or value state is set.
         */
        Option(int type, String extension, String cmd, boolean canBeMultiple) {
            ObjectCounter.add( this );
            _cmd = cmd;
            _extension = extension;
            _type = type;
            _canBeMultiple = canBeMultiple;
        }

        /**
         * Multi-line debugging summary; value, extension and the lists are not included.
         */
        public String toString() {
            return new StringBuffer()
                .append("    type=").append(_sType        ).append("\n")
                .append("    category=").append(_category     ).append("\n")
                .append("    description=").append(_description  ).append("\n")
                .append("    display=").append(_displayText  ).append("\n")
                .append("    help=").append(_help         ).append("\n")
                .append("    command=").append(_cmd          ).toString();
        }

        void setDefault(String value) {
            _default = value;
        }

        void setExtension(String extension) {
            _extension = extension;
        }

        /**
         * Maps the definition's type name to a code. Matching is exact and case-sensitive, so Bool
         * leaves the code unchanged.
         */
        void setType(String type) {
            _sType = type;

                 if (type.equals("path"))       _type = PATH;
            else if (type.equals("string"))     _type = STRING;
            else if (type.equals("int"))        _type = INT;
            else if (type.equals("bool"))       _type = BOOL;
            else if (type.equals("enumeration"))_type = ENUM;
            else if (type.equals("float"))      _type = FLOAT;
        }

        void setCommand(String cmd) {
            _cmd = cmd;
        }

        void setCategory(String cat) {
            _category = cat;
        }
        String getCategory() {
            return _category;
        }

        void displayExact(boolean b) {
            _displayExact = b;
        }

        void setMultiple(boolean b) {
            _canBeMultiple = b;
        }

        void setUseTrueDescription(boolean b) {
            _useTrueDescription = b;
        }

        /**
         * true stores the normal description, false stores the one for the case=false element.
         */
        void setDescription(boolean descType, String text) {
            if (descType) _description = text;
            else         _descriptionFalse = text;
        }
        
        /**
         * When both descriptions are present, a bool option is shown with one of them and written
         * with an explicit =true or =false.
         */
        private boolean hasBothDescriptions() {
            return (_descriptionFalse != null && _description != null);
        }

        void setHelp(String text) {
            _help = text;
        }

        /**
         * Created lazily on the first name.
         */
        void addValueName(String value) {
            if (_optionValueNames == null) {
                _optionValueNames = new Vector();
            }
            _optionValueNames.add(value);
        }

        /**
         * Keeps names aligned with values: if no name was given for this value, the value text
         * itself becomes the name. For example, a value 2 after a value 1 named Low gives names
         * [Low, 2] and values [1, 2].
         */
        void addValue(String value) {
            if (_optionValues == null) {
                _optionValues = new Vector();
            }
            _optionValues.add(value);
            if (_optionValueNames == null || _optionValueNames.size() != _optionValues.size()) {
                addValueName(value);
            }
        }

        /**
         * Turns the raw name into the final switch. For name foo, a typed or listed option becomes
         * /foo=, unless display-exact keeps it as /foo. A bool with both descriptions becomes
         * /foo=true or /foo=false according to _useTrueDescription, and other bools stay /foo. The
         * choice lists gain the none text in front and an empty entry at the end, and the display
         * text is picked.
         */
        void resolve() {
            _cmd = new StringBuffer().append("/").append(_cmd).toString();
            // Listed values count even for a non-typed option, so an enumeration also gets the
            // equals separator.
            if ((SimulatorOption.hasUserConfigurableOption(_type) || _optionValues != null) && !_displayExact) {
                _cmd = new StringBuffer().append(_cmd).append("=").toString();
            }
            if (_type == BOOL && hasBothDescriptions()) {
                if (_useTrueDescription) _cmd = new StringBuffer().append(_cmd).append("=true").toString();
                else                     _cmd = new StringBuffer().append(_cmd).append("=false").toString();
            }
            // Both lists grow by the same two entries, keeping their indexes aligned; names [Low,
            // 2] and values [1, 2] become [none, Low, 2, empty] and [none, 1, 2, empty].
            if (_optionValueNames != null) {
                _optionValueNames.insertElementAt(NO_OPTION,       0);
                _optionValueNames.insertElementAt(USER_DEFINED_OPTION,   _optionValueNames.size());
            }
            if (_optionValues     != null) {
                _optionValues.insertElementAt    (NO_OPTION,       0);
                _optionValues.insertElementAt    (USER_DEFINED_OPTION,   _optionValues.size());
            }
            _displayText = _description;
            // Uses the false description in exactly the case that writes =false, so the label and
            // the switch agree.
            if (_type == BOOL && hasBothDescriptions() && !_useTrueDescription) {
                _displayText = _descriptionFalse;
            }
            // Recorded before shortening, so CommandLine can match either form.
            _altCmd = _cmd;
            // "/app-param=JvmX" is shortened to "/JvmX"; the long form is kept as the alternate command
            if( _cmd.startsWith( "/app-param=Jvm" ) ) {
                // The prefix /app-param= is 11 characters long, so /app-param=JvmFoo= becomes
                // /JvmFoo=.
                _cmd = "/" + _cmd.substring( 11 );     
            }
        }

        void setValue(String val) {
            _value = val;
        }

        String getHelp() {
            return _help;
        }

        String getCommand() {
            return _cmd;
        }

        String getAltCommand() {
            return _altCmd;
        }

        boolean hasUserConfigurableOption() {
            return SimulatorOption.hasUserConfigurableOption(_type);
        }

        /**
         * After resolve, a declared list holds the two added entries plus at least one value, so
         * this is true whenever any value element was read.
         */
        boolean hasOptionValues() {
            return _optionValues != null && _optionValues.size() > 1;
        }

        /**
         * Builds the control for this option, bound to cmdLine, or returns null when there is no
         * display text. Non-typed options without values become a checkbox. Path options become a
         * file list, a directory chooser or a file chooser depending on multiple and extension;
         * other typed options become a string list or a text field; listed values become a choice.
         * Every setter returns first if the command line is being rewritten, then removes all
         * occurrences of both command forms before adding the new ones.
         */
        SettableProperty getProperty(final CommandLine cmdLine, final boolean isDefault, final String profileCWD) {
            if (_displayText == null || _displayText.length() == 0) return null;
            // The label is the display text with its mnemonic marker removed by
            // Util.stripMnemonic; typed controls append a colon to it.
            final String desc = Util.stripMnemonic(_displayText);
            SettableProperty prop = null;
            if (!hasUserConfigurableOption() && !hasOptionValues()) {
                prop = new SettableBooleanProperty() {
                        public boolean getEnabled() { return !isDefault; }
                        void init() {}
                        public void commit()         {}
                        public void setBoolean (boolean b) {
                            if( cmdLine.getBeingUpdated() ) return; 
                            // Removing first means unchecking leaves no copy of the switch behind.
                            cmdLine.removeAll( Option.this );
                            if (b) cmdLine.add(getCommand());
                        }
                        // Checked when either command form is present on the command line.
                        public boolean getBoolean() { return cmdLine.contains( Option.this );                 }
                        public String  getLabel  () { return desc;                                             }
                        public int     getSemantics() {return 7;        }
                        public String  getHelp() { return Option.this.getHelp();                                           }
                    };
            }
            else {
                if (hasUserConfigurableOption()) {
                    if (_type == PATH) {
                        if (_canBeMultiple) {
                            prop = new SettableFileVectorProperty() {
                                    public boolean getEnabled() { return !isDefault; }
                                    void init() {}
                                    public void setFileVector(Vector v) {
                                        if( cmdLine.getBeingUpdated() ) return; 
                                        cmdLine.removeAll( Option.this );
                                        for (int i = 0; i < v.size(); i++) {
                                            // One switch per file, with each path quoted by
                                            // Util.quoteFile after the command text.
                                            cmdLine.add(getCommand() + Util.quoteFile(v.elementAt(i).toString()));
                                        }
                                    }
                                    // Collects every value written with either form of the switch,
                                    // each one as a File.
                                    public Vector getFileVector() { 
                                        Vector v = new Vector();
                                        String[] values = cmdLine.getOptionValues( Option.this );
                                        for (int i = 0; i < values.length; i++) {
                                           v.addElement(new File(values[i]));
                                        }
                                        return v;
                                    }
                                    public void   commit()         {}
                                    public String  getLabel  () { return desc + ":";                           }
                                    public String getDefaultExtension() { return _extension;                   }
                                    public int     getSemantics() {return 7;        }
                                    public String  getHelp() { return Option.this.getHelp();                                           }
                                };
                        }
                        else if (_extension == null || _extension.length() == 0) {
                            prop = new SettableDirectoryProperty() {
                                    public boolean getEnabled() { return !isDefault; }
                                    void  init() {}
                                    public void  setDirectory(File f) {
                                        if( cmdLine.getBeingUpdated() ) return; 
                                        cmdLine.removeAll( Option.this );
                                        // An empty path only removes the switch.
                                        if( f.getPath().length() != 0 )
                                            cmdLine.add(getCommand() + Util.quoteFile(f.getPath()));
                                    }
                                    // When the switch is absent, this returns a File for the empty
                                    // string.
                                    public File getDirectory  () { 
                                        String value = cmdLine.getOptionValue( Option.this );
                                        return new File(value);
                                    }
                                    public void   commit()           {}
                                    public String  getLabel  ()   { return desc + ":";                           }
                                    public String getDefaultExtension() { return _extension;                     }
                                    public int     getSemantics() {return 7;        }
                                    public String  getHelp() { return Option.this.getHelp();                                           }
                                    // Initial folder for the chooser. Without a default it is the
                                    // profile directory, or null when that is unknown. An absolute
                                    // default is used as it is, and a relative default is joined
                                    // to the profile directory when known and then canonicalised,
                                    // keeping the uncanonicalised path if that fails. For example,
                                    // default data with profile directory /x gives /x/data.
                                    public File getDefaultDirectory() 
                                    {
                                        String path = _default;  // the path in the xml definition
                                        if ( path  == null )
                                        {
                                            if ( profileCWD != null ) 
                                            {
                                                return new File(profileCWD);
                                            } else {
                                                return null;
                                            }
                                        } 
                                        else 
                                        {
                                            File file = new File( path );
                                            if ( file.isAbsolute()  ) {
                                                return file;
                                            } else { // is relative path
                                                if ( profileCWD != null ){
                                                    file = new File( profileCWD, file.getPath() );
                                                }
                                                // normalize relative parts such as ".\"
                                                try {
                                                    file = file.getCanonicalFile();
                                                } catch (IOException ioe ) {};
                                                    
                                            }
                                            return file;
                                        }
                                    }       
                                };
                        }
                        else { 
                            // Used for path options that name an extension, which is passed to the
                            // chooser as the default.
                            prop = new SettableFileProperty() {
                                    public boolean getEnabled() { return !isDefault; }
                                    void init() {}
                                    public void setFile(File f) {
                                        if( cmdLine.getBeingUpdated() ) return; 
                                        cmdLine.removeAll( Option.this );
                                        if( f.getPath().length() != 0 )
                                            cmdLine.add(getCommand() + Util.quoteFile(f.getPath()));
                                    }
                                    public File getFile() { 
                                        String value = cmdLine.getOptionValue( Option.this );
                                        return new File(value);
                                    }
                                    public void   commit()           {}
                                    public String  getLabel  ()   { return desc + ":";                           }
                                    public String getDefaultExtension() { return _extension;                     }
                                    public int     getSemantics() {return 7;        }
                                    public String  getHelp() { return Option.this.getHelp();                                           }
                                };
                        }
                    }
                    else {
                        if (_canBeMultiple) {
                            // Non-path typed options that allow repeats; each entry is appended
                            // raw after the command, without quoting.
                            prop = new SettableVectorProperty() {
                                    public boolean getEnabled() { return !isDefault; }
                                    void init() {}
                                    public void setVector(Vector v) {
                                        if( cmdLine.getBeingUpdated() ) return; 
                                        cmdLine.removeAll( Option.this );
                                        for (int i = 0; i < v.size(); i++) {
                                            cmdLine.add(getCommand() + v.elementAt(i).toString());
                                        }
                                    }
                                    public Vector getVector() { 
                                        Vector v = new Vector();
                                        String[] values = cmdLine.getOptionValues( Option.this );
                                        for (int i = 0; i < values.length; i++) {
                                            v.addElement(values[i]);
                                        }
                                        return v;
                                    }
                                    public void   commit()         {}
                                    public String  getLabel  () { return desc + ":";                           }
                                    public int     getSemantics() {return 7;}
                                    public String  getHelp() { return Option.this.getHelp();                                           }
                                };
                        }
                        else {
                            // Single typed value: an empty string removes the switch, and a
                            // missing switch reads back as an empty string.
                            prop = new SettableStringProperty() {
                                    public boolean getEnabled() { return !isDefault; }
                                    void init() {}
                                    public void   setString(String s) { 
                                        if( cmdLine.getBeingUpdated() ) return; 
                                        cmdLine.removeAll( Option.this );
                                        if( s.length() != 0 )
                                            cmdLine.add(getCommand() + s);
                                    }
                                    public String getString()    { return cmdLine.getOptionValue( Option.this );   }
                                    public void   commit()         {}
                                    public String  getLabel  () { return desc + ":";                           }
                                    public int     getSemantics() {return 7;}
                                    public String  getHelp() { return Option.this.getHelp();                                           }
                                };
                        }
                    }
                }
                else if (hasOptionValues()) {
                    // Enumeration control over the display names.
                    prop = new SettableChoiceProperty() {
                            public boolean getEnabled() { return !isDefault; }
                            void init() {}
                            public void   setChoice (String c) {
                                if( cmdLine.getBeingUpdated() ) return; 
                                cmdLine.removeAll( Option.this );
                                // Choosing the none text or the empty entry leaves the switch
                                // removed.
                                if (c.equals("") || c.equals(NO_OPTION)) {
                                    return;
                                }
                                // A known name is mapped to the value at the same index, and any
                                // other text is written as typed. With names [none, Low, 2, empty]
                                // and values [none, 1, 2, empty], choosing Low for switch /level=
                                // writes /level=1.
                                int idx = _optionValueNames.indexOf(c);
                                if (idx >= 0) c = (String)_optionValues.elementAt(idx);
                                cmdLine.add(getCommand() + c);
                            }
                            public String getChoice()    {
                                String v = cmdLine.getOptionValue( Option.this );
                                // Reverse mapping: a value found in the list shows its name and
                                // anything else shows as it is. An absent switch reads as the
                                // empty string, which maps to the empty last entry.
                                int idx = _optionValues.indexOf(v);
                                return idx >= 0 ? (String)_optionValueNames.elementAt(idx) : v;
                            }
                            public void   commit()         {}
                            public String  getLabel  () { return desc + ":";                           }
                            public String[] getChoices() { return Util.stringVectorToArray(_optionValueNames); }
                            public int     getSemantics() {return 7;}
                            public String  getHelp   () { return Option.this.getHelp();                                           }
                        };
                }
            }
            return prop;
        }
    }

    /**
     * Fixed category page whose label and properties are set at construction; the array can
     * include null entries, and isRIMOnly is always false.
     */
    static class MySettablePropertyGroup extends SettablePropertyGroup
    {
        private String label;
        private SettableProperty[] properties;

        /**
         * Copies the vector into a typed array, so later changes to the vector are not seen.
         */
        MySettablePropertyGroup(String category, Vector properties) {
            label = category;
            this.properties = new SettableProperty[properties.size()];
            this.properties = (SettableProperty[])properties.toArray(this.properties);
        }

        public String              getLabel()      { return label; }
        public SettableProperty[]  getProperties() { return properties; }
        public boolean             isRIMOnly()     { return false; }
    }
    
    /**
     * Command line shared by all option controls of a profile; it adds a rewrite flag and lookups
     * that accept either form of an option's switch.
     */
    static class CommandLine extends net.rim.ide.core.CommandLine
    {
        /**
         * Set by the command string property while its text is applied; option setters check it
         * and return without editing.
         */
        boolean _beingUpdated = false;
        
        void setBeingUpdated ( boolean beingUpdated ) {
            _beingUpdated = beingUpdated;
        }
        
        boolean getBeingUpdated( ) { return _beingUpdated; }
        
        CommandLine(String cmd)
        {
            super(cmd);
        }

        /**
         * Values of every occurrence of the option, short form first and then long form. Each
         * match is cut after its command's length, so a match /foo=3 for /foo= gives 3.
         */
        String[] getOptionValues(Option o) {
            String cmd = o.getCommand();
            String[] options = startsWith(cmd);
            
            String altCmd = o.getAltCommand();
            String[] altOptions;
            
            // Reference comparison: resolve stores the same string object in both fields unless it
            // shortened the command, so the same object means there is no separate long form to
            // search.
            if( altCmd != cmd )
                altOptions = startsWith( altCmd );
            else
                altOptions = new String[0];

            int length = cmd.length();

            String[] values = new String[options.length + altOptions.length];
            
            for (int i = 0; i < options.length; i++) {
                values[i] = options[i].substring(length);
            }
            for (int i = 0; i < altOptions.length; i++) {
                values[i + options.length] = altOptions[i].substring(altCmd.length());
            }

            return values;
        }

        /**
         * Returns the first value under the short form, else the first under the long form, else
         * the empty string.
         */
        String getOptionValue(Option o) {
            String cmd = o.getCommand();
            String[] options = startsWith(cmd);
            
            if (options.length != 0)
                return options[0].substring(cmd.length());
            
            cmd = o.getAltCommand();
            options = startsWith( cmd );
            
            if (options.length != 0)
                return options[0].substring(cmd.length());
            
            return "";
        }

        /**
         * Clears both forms, so a switch written in its long form is replaced by the short form on
         * the next edit.
         */
        void removeAll(Option o)
        {
            removeMatchStartsWith(o.getCommand());
            removeMatchStartsWith(o.getAltCommand());
        }

        /**
         * Presence of either form counts.
         */
        boolean contains(Option o)
        {
            return (contains(o.getCommand()) || contains(o.getAltCommand()));
        }
    }

    /* Collects the character data of the XML elements being parsed, keyed by tag name.
     */
    static class TagTable extends Hashtable
    {
        /**
         * Appends a text piece to the buffer for tag, creating the buffer on first use; the last
         * two arguments are an offset and a count, as characters supplies them.
         */
        public void append(Object tag, char[] ch, int start, int end) {
            StringBuffer sb = (StringBuffer)get(tag);
            if (sb == null) {
                sb = new StringBuffer();
            }
            sb.append(ch, start, end);
            put(tag, sb);
        }

        /**
         * Trimmed accumulated text, or null when the element had no text; trimming drops the
         * indentation around element content.
         */
        public String getString(Object key) {
            StringBuffer sb = (StringBuffer)get(key);
            if (sb == null) return null;
            return sb.toString().trim();
        }
    }
}
