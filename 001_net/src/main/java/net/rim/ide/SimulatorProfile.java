/*
 * Holds one named simulator launch profile (command, working directory and launch flags) and moves
 * it between the IDE's property store and a SimulatorOptions form. In the store, each setting is
 * keyed by a base name followed by the profile name. Values load lazily: applyTo, saveProfile and
 * saveAndActivate call reload first unless the loaded flag is set, while loadFrom sets the flag
 * and takes its values from the form instead. It also supplies the command-line options the
 * simulator offers, parsed once per configuration file set and cached for all profiles.
 */
package net.rim.ide;

import java.util.Hashtable;

class SimulatorProfile {
    protected IDE ide;
    protected IDEProperties properties;
    private String profileName;
    private String command;
    private String directory;
    private boolean minimizeOnLaunch;
    private boolean launchSimulator;
    private boolean eraseFileSystem;
    private boolean eraseNvStore;
    private boolean ipProxyLaunch;
    /**
     * Maps a configuration file array to its parsed options. getConfigurationPath only returns one
     * of two static arrays, and arrays hash by identity, so the cache holds at most two entries.
     */
    private static Hashtable optionsCache = new Hashtable( 2 );
    /**
     * Set by reload and loadFrom. While it is false, applyTo, saveProfile and saveAndActivate
     * reload first, but the plain getters do not.
     */
    private boolean loaded;

    protected SimulatorProfile( IDE ide, String name )
    {
        this.ide = ide;
        this.properties = ide.getSettings();
        profileName = name;
    }

    private static final String[] internalConfigFiles = new String[] {
            "vm-external.xml", "vm-internal.xml", "fledge-options-internal.xml" };
    private static final String[] externalConfigFiles = new String[] {
            "vm-external.xml", "fledge-options-external.xml" };

    /**
     * Chooses the three-file internal list when the IDE's extra settings are on, otherwise the
     * two-file external list. The same static array comes back each time, which getOptions relies
     * on as its cache key.
     */
    public String[] getConfigurationPath()
    {
        if( ide.getExtraSettings() ) {
            return internalConfigFiles;
        } else {
            return externalConfigFiles;
        }
    }



    //
    // Fledge Options

    /** Return the command-line simulator options that we offer. */
    public AvailableOption[] getOptions()
    {
        // Get the current path to configuration files.
        final String[] fileName = getConfigurationPath();

        // Keep track of the options vectors we create so that we only create and normalize
        // each vector once, reusing it for subsequent requests.
        final AvailableOption[] available = (AvailableOption[])optionsCache.get( fileName );
        // A cached array is shared by every caller, so selections left by an earlier request are
        // cleared before it is handed out again.
        if( available != null ) {
            int i;
            for( i = 0; i < available.length; i++ ) {
                available[ i ].setSelected( false );
            }
            return available;
        }

        try {

            final SimulatorXMLReader reader = new SimulatorXMLReader();
            AvailableOption[] result = reader.readOptions(fileName);

            // Parse errors are caught and reported inside readOptions, which still returns the
            // options collected before the failure; that list is filtered and cached like a full
            // one.
            if( result != null ) {
                result = SimulatorOptions.filterOptions( result );
                optionsCache.put( fileName, result );
            }
            return result;

        } catch( final Throwable exception ) {
            // The message names only the first file of the list. This path caches nothing, so the
            // next call tries again.
            ide.showErrorWithArg( "ErrorCouldNotFindSimConf", fileName[0] );
            return null;
        }
    }

    static void updateCurrentModel()
    {
        final String cmd = IDE.instance.getSettings().getString( "SimulatorCommand" );
        recordSessionFile( new SimulatorOptions.SimulatorCommandLine( cmd ) );
    }

    /**
     * Copies the value of the /session= flag into CurrentDmpFileToDelete; a command line without
     * that flag leaves the stored setting unchanged.
     */
    static void recordSessionFile( final SimulatorOptions.SimulatorCommandLine simulatorLine )
    {
        final IDE ide = IDE.instance;
        final String modelNumber = simulatorLine.getFlagValue( "/session=" );
        if( modelNumber != null ) {
            ide.getSettings().setString( "CurrentDmpFileToDelete", modelNumber );
        }
    }

    static SimulatorProfile create( String name )
    {
        final IDE ide = IDE.instance;
        SimulatorProfile p = null;
        p = new SimulatorProfile( ide, name );
        return p;
    }

    void setCommand( final String cmd )
    {
        this.command = cmd;
    }

    String getCommand()
    {
        return command;
    }

    void setDirectory( final String dir )
    {
        this.directory = dir;
    }

    String getDirectory()
    {
        return directory;
    }

    boolean isMinimizeOnLaunch()
    {
        return minimizeOnLaunch;
    }

    void setMinimizeOnLaunch( boolean value )
    {
        minimizeOnLaunch = value;
    }

    void setLaunchSimulator( boolean value )
    {
        launchSimulator = value;
    }

    boolean isLaunchSimulator()
    {
        return launchSimulator;
    }

    void setIpProxyLaunch( boolean value )
    {
        ipProxyLaunch = value;
    }

    boolean isIpProxyLaunch()
    {
        return ipProxyLaunch;
    }

    void setEraseFileSystem( boolean value )
    {
        eraseFileSystem = value;
    }

    boolean isEraseFileSystem()
    {
        return eraseFileSystem;
    }

    void setEraseNvStore( boolean value )
    {
        eraseNvStore = value;
    }

    boolean isEraseNvStore()
    {
        return eraseNvStore;
    }

    public String toString()
    {
        return profileName;
    }

    /**
     * The default profile, recognised by the DefaultProfileName resource, always takes the default
     * command; any other profile falls back to it only when its stored command is empty. For a
     * profile named Lab the keys read are SimulatorDirectoryLab, SimulatorCommandLab and so on.
     */
    void reload()
    {
        loaded = true;
        directory = properties.getString( "SimulatorDirectory" + profileName );
        directory.trim();

        if( profileName.equals( ide.getResourceString( "DefaultProfileName" ) ) ) {
            applyDefaults();
        } else {
            command = properties.getString( "SimulatorCommand" + profileName );
            if( command.length() == 0 ) {
                applyDefaults();
            }
        }

        minimizeOnLaunch = properties.getBoolean( "MinimizeOnSimulatorLaunch" + profileName );

        //by default the simulator is launched.
        launchSimulator = properties.getBooleanOrDefault( "SimulatorLaunch" + profileName, true );
        eraseFileSystem = properties.getBoolean( "EraseFileSystem" + profileName );
        eraseNvStore = properties.getBoolean( "EraseNvStore" + profileName );
        ipProxyLaunch = properties.getBoolean( "IPProxyLaunch" + profileName );
    }

    /**
     * Replaces the command unconditionally but keeps a non-blank directory, so a per-profile
     * directory read in reload survives the fallback.
     */
    void applyDefaults()
    {
        command = properties.getString( "DefaultSimulatorCommand" );
        if( directory == null || directory.trim().length() == 0 ) {
            directory = properties.getString( "SimulatorDirectory" );
        }
    }

    void applyTo( SimulatorOptions options )
    {
        if( !loaded ) {
            reload();
        }
        options.setCommandText( command );
        options.setDirectoryText( directory.trim() );
        options.setMinimizeOnLaunch( minimizeOnLaunch );
        options.setLaunchSimulator( launchSimulator );
        options.setEraseFileSystem( eraseFileSystem );
        options.setEraseNvStore( eraseNvStore );
        options.setLaunchIPProxy( ipProxyLaunch );
    }

    void save()
    {
        saveProfile( profileName );
    }

    /* Saves current options, keyed by a profileName 
     */
    private void saveProfile( String profileName )
    {
        if( !loaded ) {
            reload();
        }

        // The profile named by SimulatorOptions.getDefaultProfileName does not store its own
        // command; every other name writes all seven keys.
        if( !profileName.equals( SimulatorOptions.getDefaultProfileName() ) ) {
            properties.setString( "SimulatorCommand" + profileName, command );
        }
        properties.setString( "SimulatorDirectory" + profileName, directory );
        properties.setBoolean( "MinimizeOnSimulatorLaunch" + profileName, minimizeOnLaunch );
        properties.setBoolean( "SimulatorLaunch" + profileName, launchSimulator );
        properties.setBoolean( "EraseFileSystem" + profileName, eraseFileSystem );
        properties.setBoolean( "EraseNvStore" + profileName, eraseNvStore );
        properties.setBoolean( "IPProxyLaunch" + profileName, ipProxyLaunch );
    }

    /** Removes the settings stored for this profile from the properties. */
    void deleteSettings()
    {
        // Removes the same seven per-profile keys that saveProfile writes. The
        // ActiveSimulatorProfile setting is left as it is, even if it names this profile.
        properties.removeKey( "SimulatorCommand" + profileName );
        properties.removeKey( "SimulatorDirectory" + profileName );
        properties.removeKey( "MinimizeOnSimulatorLaunch" + profileName );
        properties.removeKey( "SimulatorLaunch" + profileName );
        properties.removeKey( "EraseFileSystem" + profileName );
        properties.removeKey( "EraseNvStore" + profileName );
        properties.removeKey( "IPProxyLaunch" + profileName );
    }

    void loadFrom( SimulatorOptions options )
    {
        // Marked loaded before saving, so saveAndActivate does not replace the form's values with
        // stored ones through reload.
        loaded = true;
        this.command = options.getCommandText();
        this.directory = options.getDirectoryText();
        minimizeOnLaunch = options.isMinimizeOnLaunch();
        launchSimulator = options.isLaunchSimulator();
        eraseFileSystem = options.isEraseFileSystem();
        eraseNvStore = options.isEraseNvStore();
        ipProxyLaunch = options.isLaunchIPProxy();
        saveAndActivate();
        onLoaded();
    }

    /**
     * Writes the profile twice, then records it as the active profile. The first save uses the
     * empty name, which fills unsuffixed keys such as SimulatorDirectory, the key applyDefaults
     * reads; the second uses the profile's own name.
     */
    void saveAndActivate()
    {
        if( !loaded ) {
            reload();
        }
        //we save the profile under the default name, 
        saveProfile( "" );
        //then we save to the particular profile persistor.
        saveProfile( profileName );
        //now we set this to be the last used profile.
        IDE.instance.getSettings().setString( "ActiveSimulatorProfile", profileName );
    }

    /**
     * Does nothing here. loadFrom calls it last, after the values are saved and the profile
     * activated, and a subclass in the package may override it.
     */
    void onLoaded()
    {

    }
}
