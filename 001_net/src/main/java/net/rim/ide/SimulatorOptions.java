/*
 * Builds and runs the simulator page of the options dialog, where named profiles each hold a
 * simulator command line, a working directory and launch checkboxes. buildPanels loads the
 * profiles and creates the profile controls, the command field and the checkboxes, then calls
 * applyUserCommand, which does the first full rebuild of the tabs from the command's options.
 * After that, edits to the command text only refresh each option's state, until endRebuild clears
 * rebuildingUi, which happens on a profile switch or new profile. The UI and command text are kept
 * in step in both directions: option changes rewrite the field through optionsChanged, and the
 * field's verifier feeds edits back through applyUserCommand. saveProfiles writes everything into
 * the IDE properties and each profile's own settings.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

class SimulatorOptions
{
    private IDE ide;
    private IDEProperties properties;
    private OptionsDialog optionsDialog;

    private SimulatorProfile currentProfile;
    /**
     * Maps each profile name to its SimulatorProfile; it is refilled by buildPanels and must hold
     * every name shown in profileCombo, because getSelectedProfile looks names up here.
     */
    private Hashtable profiles = new Hashtable();

    /**
     * Parsed form of the last command loaded by loadCommandLine; optionsChanged and the option
     * components read and change this object.
     */
    private SimulatorCommandLine commandLine;

    private JTextField commandField;
    private JTextField directoryField;

    private JLabel commandLabel;
    private JLabel directoryLabel;

    private TabManager tabManager;
    /**
     * The last command passed to applyUserCommand, used to skip a repeat call with the same text
     * for the same profile.
     */
    private String lastUserCommand;

    private JComboBox profileCombo;
    private JButton newProfileButton;
    private JButton deleteButton;

    private JCheckBox launchSimulatorBox;
    private JCheckBox eraseFileSystemBox;
    private JCheckBox eraseNvStoreBox;

    private JCheckBox minimizeOnLaunchBox;

    private JCheckBox launchIPProxyBox;

    private JButton editButton;
    private JButton browseButton;

    /**
     * While true, the command field's verifier returns without calling applyUserCommand, so
     * writing the field from code does not start a rebuild.
     */
    boolean suppressVerifier;
    private JTabbedPane tabbedPane;

    /**
     * Set by rebuildFromCommand and cleared only by endRebuild; while set, applyUserCommand
     * updates the states of the existing option components instead of rebuilding the tabs.
     */
    private boolean rebuildingUi;

    private static final String SESSION_OPTION = "/session";

    SimulatorOptions(IDE ide, OptionsDialog dialog)
    {
        this.ide = ide;
        this.optionsDialog = dialog;
        this.properties = ide.getProperties();
    }

    SimulatorCommandLine getSelectedOptions()
    {
        return this.commandLine;
    }

    void loadCommandLine(String cmdLine)
    {
        this.commandLine = new SimulatorCommandLine(cmdLine);
    }

    JTextField getCommandField()
    {
        return this.commandField;
    }

    JTextField getDirectoryField()
    {
        return this.directoryField;
    }

    JCheckBox getEraseFileSystemBox()
    {
        return this.eraseFileSystemBox;
    }

    JComboBox getProfileCombo()
    {
        return this.profileCombo;
    }



    /**
     * Expects a selected item in profileCombo, since its name is compared with equals. The default
     * profile always stores the value of DefaultSimulatorCommand, so edits made to its command
     * field are not kept.
     */
    void saveProfiles()
    {
        Vector list = new Vector( this.profiles.keySet() );
        this.properties.put( "SimulatorProfileNames", list );
        String currentProfileName = (String)this.profileCombo.getSelectedItem();
        this.properties.put("ActiveSimulatorProfile", currentProfileName);
        if( currentProfileName.equals( getDefaultProfileName() ))
        {
            this.properties.put("SimulatorCommand", this.properties.getString("DefaultSimulatorCommand"));
        }
        else
        {
            // For other profiles, a session option is added when none is given, and the field is
            // updated to match with the verifier muted, so that the UI shows exactly what is
            // stored.
            String cmd = applySessionOption( this.commandField.getText() );
            this.suppressVerifier = true;
            setCommandText( cmd );
            this.suppressVerifier = false;
            this.properties.put("SimulatorCommand", cmd);
        }

        // Copies the UI values into the selected profile before every profile's settings are
        // written.
        SimulatorProfile profile = getSelectedProfile();
        profile.loadFrom( this );
        for( Enumeration enu = this.profiles.elements(); enu.hasMoreElements(); )
        {
            profile = (SimulatorProfile)enu.nextElement();
            profile.save();
        }
        this.ide.getMainFrame().repaint();
    }

    void saveActiveTab()
    {
        // Saves the chosen tab so rebuildTabs can select it again, then reloads the selected
        // profile's stored settings.
        this.ide.getProperties().put( "OptionsSimulatorActiveTab", this.tabbedPane.getSelectedIndex() );
        getSelectedProfile().reload();
    }

    /**
     * Makes the next applyUserCommand with a new command or profile do a full rebuild instead of a
     * state update.
     */
    void endRebuild()
    {
        this.rebuildingUi = false;
    }

    /**
     * Returns null when nothing is selected or the name has no entry in profiles.
     */
    SimulatorProfile getSelectedProfile()
    {
        String currentSimProfile = (String)this.profileCombo.getSelectedItem();
        return getProfile( currentSimProfile );
    }

    SimulatorProfile getProfile( String name )
    {
        return (SimulatorProfile)this.profiles.get(name);
    }



    void setMinimizeOnLaunch( boolean min )
    {
        this.minimizeOnLaunchBox.setSelected( min );
    }

    boolean isMinimizeOnLaunch()
    {
        return this.minimizeOnLaunchBox.isSelected();
    }

    void setLaunchSimulator( boolean t )
    {
        this.launchSimulatorBox.setSelected( t );
    }

    boolean isLaunchSimulator()
    {
        return this.launchSimulatorBox.isSelected();
    }

    void setEraseFileSystem( boolean t )
    {
        this.eraseFileSystemBox.setSelected( t );
    }

    boolean isEraseFileSystem()
    {
        return this.eraseFileSystemBox.isSelected();
    }

    void setEraseNvStore( boolean t )
    {
        this.eraseNvStoreBox.setSelected( t );
    }

    boolean isEraseNvStore()
    {
        return this.eraseNvStoreBox.isSelected();
    }

    void setLaunchIPProxy( boolean t )
    {
        this.launchIPProxyBox.setSelected( t );
    }

    boolean isLaunchIPProxy()
    {
        return this.launchIPProxyBox.isSelected();
    }

    /**
     * Trims the text, so a command read back through getCommandText has no leading or trailing
     * spaces.
     */
    void setCommandText( String text )
    {
        this.commandField.setText( text.trim() );
    }

    String getCommandText()
    {
        return this.commandField.getText();
    }

    String getDirectoryText()
    {
        return this.directoryField.getText().trim();
    }

    void setDirectoryText( String text )
    {
        this.directoryField.setText( text.trim() );
    }

    static String getDefaultProfileName()
    {
        return IDE.instance.getString("DefaultProfileName");
    }

    /**
     * Collects components by tab title and turns them into one scrolling tab per title. categories
     * keeps the order in which titles were first seen, and clear does not empty it, so tabs keep
     * the same order across rebuilds.
     */
    class TabManager
    {
        JTabbedPane tabbedPane;
        Hashtable componentsByCategory = new Hashtable();
        Vector categories = new Vector();

        TabManager( JTabbedPane tabbedPane )
        {
            this.tabbedPane = tabbedPane;
        }

        void addOption( AvailableOption ao )
        {
            String category = ao.getCategory();
            JComponent c = ao.createComponent( SimulatorOptions.this.ide, SimulatorOptions.this );
            addComponent( category, c );
        }

        /**
         * A null category goes to the general tab. The same component is added to a category at
         * most once.
         */
        void addComponent( String category, JComponent c )
        {
            if( category == null )
            {
                category = SimulatorOptions.this.ide.getString("SimulatorGeneralOptionsTab");
            }

            // Components keep their own preferred sizes; layout is left to the panel built in
            // wrapInScrollPane.

            Vector v = (Vector)this.componentsByCategory.get( category );
            if( v == null )
            {
                if( !this.categories.contains( category ) )
                {
                    this.categories.addElement( category );
                }
                v = new Vector();
                this.componentsByCategory.put( category, v );
            }
            if( !v.contains( c ) )
            {
                v.add( c );
            }
        }

        /**
         * Records the selected tab before removing all tabs; an index of 0, or -1 when nothing is
         * selected, leaves the stored value as it was. The verifier is muted because removing
         * components can move focus out of the command field.
         */
        void clear()
        {
            SimulatorOptions.this.suppressVerifier = true;

            int index = this.tabbedPane.getSelectedIndex();
            if( index > 0 )
            {
                SimulatorOptions.this.ide.getProperties().put("OptionsSimulatorActiveTab", index);
            }
            this.tabbedPane.removeAll();

            this.componentsByCategory.clear();

            SimulatorOptions.this.suppressVerifier = false;
        }

        /**
         * Recreates one tab for each known title that has components and then selects the stored
         * tab only if it is within range. For example, a stored 3 with only two tabs keeps Swing's
         * default selection.
         */
        void rebuildTabs()
        {
            SimulatorOptions.this.suppressVerifier = true;

            int index = this.tabbedPane.getSelectedIndex();
            if( index > 0 )
            {
                SimulatorOptions.this.ide.getProperties().put("OptionsSimulatorActiveTab", index);
            }

            this.tabbedPane.removeAll();

            for( int i = 0; i < this.categories.size(); i++ )
            {
                addCategoryTab( this.categories.elementAt(i).toString() );
            }

            this.tabbedPane.validate();
            this.tabbedPane.repaint();

            int tab = SimulatorOptions.this.ide.getProperties().getInt("OptionsSimulatorActiveTab");
            int count = this.tabbedPane.getTabCount();
            if( tab >= 0 && tab < count )
            {
                this.tabbedPane.setSelectedIndex( tab );
            }

            SimulatorOptions.this.suppressVerifier = false;
        }

        private void addCategoryTab( String title )
        {
            insertCategoryTab( title, -1 );
        }

        private void insertCategoryTab( String title, int index )
        {
            Vector v = (Vector)this.componentsByCategory.get( title );
            // Titles left over from an earlier rebuild that have no components now get no tab.
            if( v == null || v.size() == 0 )
            {
                return;
            }

            JComponent[] c = new JComponent[ v.size() ];
            v.toArray(c);
            // An index of -1 appends the tab; any other index inserts it there and then sets its
            // title.
            if( index == -1 )
            {
                this.tabbedPane.add( title, SimulatorOptions.this.wrapInScrollPane( c ) );
            }
            else
            {
                this.tabbedPane.add( SimulatorOptions.this.wrapInScrollPane(c), index );
                this.tabbedPane.setTitleAt( index, title );
            }
        }
    }

    /**
     * Shared by every combo made by createProfileCombo; callers set it to change the selection
     * from code without saving and activating a profile.
     */
    private static boolean suppressActions = false;

    static void setSuppressActions( boolean b )
    {
        suppressActions = b;
    }

    /**
     * Builds a profile chooser that is separate from this page's profileCombo. Choosing a name
     * creates that profile and saves and activates it right away.
     */
    static JComboBox createProfileCombo()
    {
        Vector simProfilesList = getProfileNames();

        JComboBox cb = new JComboBox( simProfilesList );
        cb.setSelectedItem( IDE.instance.getProperties().getString("ActiveSimulatorProfile") );

        cb.addActionListener( new ActionListener() 
        {
            public void actionPerformed( ActionEvent e )
            {
                if( suppressActions )
                {
                    return;
                }
                JComboBox cb = (JComboBox)e.getSource();
                String selected = (String)cb.getSelectedItem();
                // An empty selection is reset to the stored active profile, and nothing is
                // activated.
                if( selected == null || selected.length() == 0 )
                {
                    cb.setSelectedItem( IDE.instance.getProperties().getString("ActiveSimulatorProfile") );
                    return;
                }
                SimulatorProfile profile = SimulatorProfile.create( selected );
                profile.saveAndActivate();
            }

        });

        return cb;
    }

    /**
     * Sorting is done on a clone, so the list kept in the properties is left in its stored order.
     * The default name is added after sorting when missing, so it comes last: stored names b and a
     * give a, b, then the default.
     */
    static Vector getProfileNames()
    {
        Vector simProfilesList = (Vector)IDE.instance.getProperties().getVector("SimulatorProfileNames").clone();
        Collections.sort( simProfilesList );
        if( simProfilesList.size() < 1 || !simProfilesList.contains( getDefaultProfileName() ) )
        {
            simProfilesList.add( getDefaultProfileName() );
        }
        return simProfilesList;
    }

    /**
     * Must run before any other method that uses the profile combo, the fields or the checkboxes,
     * because it creates them. Each listed name gets a fresh SimulatorProfile, and any profiles
     * held before are dropped.
     */
    JComponent[] buildPanels()
    {
        Vector simProfilesList = getProfileNames();
        SimulatorProfile profile;
        this.profiles.clear();
        for( int i = 0; i < simProfilesList.size(); i++ )
        {
            String profileName = (String)simProfilesList.elementAt(i);
            profile = SimulatorProfile.create(profileName);
            this.profiles.put(profileName, profile);
        }
        this.profileCombo = new JComboBox( simProfilesList );
        this.profileCombo.setSelectedItem( this.properties.getString("ActiveSimulatorProfile") );


        // On a switch to a different profile, the UI values are stored into the profile that was
        // shown, the new profile's values are applied, and endRebuild makes its command rebuild
        // the tabs in full. A selection that maps to the same profile object does nothing.
        this.profileCombo.addActionListener( new ActionListener() 
        {
            public void actionPerformed( ActionEvent e )
            {
                SimulatorProfile cProfile = SimulatorOptions.this.currentProfile;
                SimulatorProfile profile = SimulatorOptions.this.getSelectedProfile();
                if( profile == cProfile ) return;
                SimulatorOptions.this.endRebuild();
                if( cProfile != null )
                {
                    cProfile.setCommand( SimulatorOptions.this.commandField.getText() );
                    cProfile.setDirectory( SimulatorOptions.this.directoryField.getText().trim() );
                    cProfile.setMinimizeOnLaunch( SimulatorOptions.this.minimizeOnLaunchBox.isSelected() );
                    cProfile.setLaunchSimulator( SimulatorOptions.this.launchSimulatorBox.isSelected() );
                    cProfile.setEraseFileSystem( SimulatorOptions.this.eraseFileSystemBox.isSelected() );
                    cProfile.setEraseNvStore( SimulatorOptions.this.eraseNvStoreBox.isSelected() );
                    cProfile.setIpProxyLaunch( SimulatorOptions.this.launchIPProxyBox.isSelected() );
                }
                profile.applyTo( SimulatorOptions.this );
                SimulatorOptions.this.applyUserCommand( profile.getCommand() );
                SimulatorOptions.this.updateCurrentProfile();
                SimulatorOptions.this.ide.getMenu().updateSimulatorChoice();
            } 
        });

        this.newProfileButton = this.ide.createButton("NewProfile");
        this.newProfileButton.addActionListener( new ActionListener() 
        {
            public void actionPerformed( ActionEvent e )
            {
                // The name must be non-blank, differ from the default profile's name, and contain
                // only letters, digits and spaces. For example, QA-1 is rejected at the hyphen,
                // which is shown in the error message.
                String newProfile = SimulatorOptions.this.ide.askString("NewProfileDialogMsg", "");
                if( newProfile == null || newProfile.trim().length() == 0 )
                {
                    return;
                }
                if( newProfile.equals( getDefaultProfileName() ) )
                {
                    SimulatorOptions.this.ide.showErrorWithArg("ErrorProfileNameMayNotBe", newProfile);
                    return;
                }

                int len = newProfile.length();
                for( int i=0; i < len; i++ )
                {
                    char c = newProfile.charAt(i);
                    if( !Character.isLetterOrDigit(c) && c != ' ' ) 
                    { 
                        SimulatorOptions.this.ide.showErrorWithArg("ErrorProfileNameMayNotContain", String.valueOf(c));
                        return; 
                    }
                }
                SimulatorOptions.this.createProfile( newProfile );
            }
        });

        this.deleteButton = this.ide.createButton("DeleteProfile");
        this.deleteButton.addActionListener( new ActionListener() 
        {
            public void actionPerformed( ActionEvent e )
            {
                boolean doDelete = SimulatorOptions.this.ide.confirm("DeleteProfileConfirmMsg");
                if( !doDelete )
                {
                    return;
                }
                String name = (String)SimulatorOptions.this.profileCombo.getSelectedItem();
                // The default profile cannot be deleted; this is checked after the user confirms.
                if( name.equals( SimulatorOptions.getDefaultProfileName() ) )
                {
                    SimulatorOptions.this.ide.showErrorResource("NoDeleteProfileMsg");
                    return;
                }
                SimulatorOptions.this.deleteProfile( name );
            }
        });

        JPanel profileOptions = new JPanel();
        profileOptions.setLayout( new FlowLayout( FlowLayout.LEFT ) );
        profileOptions.add( new JLabel( this.ide.getString("ProfileLabel") ) );

        profileOptions.add( this.profileCombo );
        profileOptions.add( this.newProfileButton );
        profileOptions.add( this.deleteButton );

        String cmd = this.properties.getString("SimulatorCommand");
        this.commandField = new JTextField( cmd );
        // Swing calls the verifier when focus leaves the field, so typed command edits reach
        // applyUserCommand then; it always returns true, so focus is never held in the field.
        this.commandField.setInputVerifier( new InputVerifier()
        {
            public boolean verify( JComponent input )
            {
                String cmd = ((JTextField)input).getText();
                if( SimulatorOptions.this.suppressVerifier ) {  return true; }
                SimulatorOptions.this.applyUserCommand( cmd );
                return true;
            }
        });

        this.directoryField = new JTextField( this.properties.getString("SimulatorDirectory").trim() );

        this.minimizeOnLaunchBox = new JCheckBox(this.ide.getString("OptionsMinimizeOnLaunch"),
                                                 this.properties.getBoolean("MinimizeOnSimulatorLaunch"));
        this.launchSimulatorBox = new JCheckBox(this.ide.getString("OptionsLaunchSimulator"),
                                                this.properties.getBoolean("SimulatorLaunch"));
        this.eraseFileSystemBox = new JCheckBox(Util.stripMnemonic(this.ide.getString("MenuFileEraseFilesystem")),
                                                this.properties.getBoolean("EraseFileSystem"));
        this.eraseNvStoreBox = new JCheckBox(Util.stripMnemonic(this.ide.getString("MenuFileEraseNvStore")),
                                             this.properties.getBoolean("EraseNvStore"));

        // With only the default profile listed, deleting is disabled.
        this.deleteButton.setEnabled( this.profileCombo.getItemCount() > 1 );

        this.launchIPProxyBox = new JCheckBox(this.ide.getString("OptionsLaunchIPProxy"),
                                         this.properties.getBoolean("IPProxyLaunch"));

        this.tabbedPane = new JTabbedPane( JTabbedPane.TOP );
        this.tabManager = new TabManager( this.tabbedPane );
        // rebuildingUi is still false here, so this call does a full rebuild and fills the tabs
        // before the panel is shown.
        applyUserCommand( cmd );

        return new JComponent[]
        {
            profileOptions,
            OptionsPanel.createSeparator(),
            this.tabbedPane,
        };
    }

    /**
     * Each tab scrolls only vertically, so wide option rows are not given a horizontal scrollbar.
     */
    private JComponent wrapInScrollPane( JComponent[] c )
    {
        return new JScrollPane( new ScrollSavvyPanel( this.optionsDialog.createPanel(c, false) ),
                                        JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
                                        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER );
    }

    /**
     * Returns an empty array when no profile is selected or the profile has no options, so callers
     * can loop without null checks.
     */
    private AvailableOption[] getAvailableOptions()
    {
        AvailableOption[] allOptions = null;
        SimulatorProfile profile = getSelectedProfile();
        if( profile != null )
        {
            allOptions = profile.getOptions();
        }
        if( allOptions == null )
        {
            return new AvailableOption[0];
        }
        return allOptions;
    }

    /**
     * Keeps only the options whose flag does not match one of PARAM_PREFIXES; the labeled break
     * ends the prefix scan at the first match.
     */
    static AvailableOption[] filterOptions( AvailableOption[] options )
    {
        Vector optionList = new Vector();
        for( int i = 0; i < options.length; i++ )
        {
            boolean add = true;
            AvailableOption opt = options[i];
nextOption:
            for( int j = 0; j < PARAM_PREFIXES.length; j++ )
            {
                if( opt.startsWithFlag( PARAM_PREFIXES[j] ) )
                {
                    add = false;
                    break nextOption;
                }
            }
            if( add )
            {
                optionList.add( opt );
            }
        }
        AvailableOption[] filtered = new AvailableOption[ optionList.size() ];
        return (AvailableOption[])optionList.toArray( filtered );
    }

    String applySessionOption( String cmd )
    {
        SimulatorCommandLine line = new SimulatorCommandLine( cmd );
        ensureSessionOption( line );
        return line.toString();
    }

    /**
     * Drops every entry that starts with /session, so a copied command does not carry over the
     * source profile's session name.
     */
    static String removeSessionOption( String cmd )
    {
        SimulatorCommandLine line = new SimulatorCommandLine( cmd );
        line.removePrefixed( SESSION_OPTION );
        return line.toString();
    }

    // Adds a session option named after the selected profile when none is given
    void ensureSessionOption( SimulatorCommandLine simulatorLine )
    {
        getSelectedProfile();
        // An existing non-empty session value is kept. Otherwise the selected profile's name is
        // trimmed and its spaces become underscores: a profile named My Device gives
        // /session=My_Device.
        String session = simulatorLine.getFlagValue( "/session" );
        if( session == null || session.length() == 0 )
        {
            String name = (String)this.profileCombo.getSelectedItem();
            name = name.trim();
            name = name.replace( ' ', '_' );
            // Removes any /session entry without a value before adding the new one, so the command
            // ends up with exactly one.
            simulatorLine.removePrefixed( "/session" );
            simulatorLine.add( "/session=" + name );
        }
    }


    void applyUserCommand( String userCmd )
    {

        // A repeat of the same text for the same profile does nothing. This stops the verifier,
        // the edit button and a profile switch from repeating work.
        if( this.lastUserCommand != null && this.lastUserCommand.equals( userCmd ) &&
            this.currentProfile == getSelectedProfile() )
        {
            return;
        }

        this.lastUserCommand = userCmd;

        if( this.rebuildingUi )
        {
            updateOptionStates( userCmd );
        }
        else
        {
            rebuildFromCommand( userCmd );
        }

    }

    /**
     * Resets every available option and marks it selected if some user option matches its flag.
     * marked ensures each user option is used by at most one available option. An option that is
     * not multiple takes only the first match, while a multiple option takes every match that is
     * still free.
     */
    private void updateOptionStates( String userCmd )
    {
        loadCommandLine( userCmd );
        String[] options = getSelectedOptions().splitOptions();

        AvailableOption[] uiOptionsArray = getAvailableOptions();

        boolean isDefault = isDefaultProfile();
        int[] marked = new int[ options.length ];
nextAvailable:
        for( int i = 0; i < uiOptionsArray.length; i++ )
        {
            AvailableOption od = uiOptionsArray[i];
            od.setCurrentValue("");
            boolean isActive = false;
nextUser:
            for( int j = 0; j < options.length; j++ )
            {
                if( marked[j] == 1 )
                {
                    continue nextUser;
                }
                if( od.startsWithFlag( options[j] ) )
                {
                    isActive = true;
                    od.updateFlag( options[j] );
                    marked[j] = 1;
                    if( !od.isMultiple() ) break nextUser;
                }
            }
            od.setSelected(isActive);
            // Runs after the selection is set, and is told whether the default profile is shown.
            od.applyProfileState( isDefault );
        }

    }

    /**
     * Clears and refills all tabs: first the general checkboxes, then one component for each
     * available option, then the directory and command rows on the advanced tab. Option values are
     * taken from the command, and after the tabs are rebuilt updateOptionStates sets the final
     * states.
     */
    private void rebuildFromCommand( String userCmd )
    {
        this.rebuildingUi = true;

        this.tabManager.clear();

        loadCommandLine( userCmd );
        // The session option is added to the parsed line before the options are split, so the
        // selected profile's session name is among the options matched below.
        ensureSessionOption( getSelectedOptions() );

        String[] options = getSelectedOptions().splitOptions();

        AvailableOption[] uiOptionsArray = getAvailableOptions();

        String generalTab = this.ide.getString("SimulatorGeneralOptionsTab");
        this.tabManager.addComponent( generalTab, this.launchSimulatorBox );
        this.tabManager.addComponent( generalTab, this.eraseFileSystemBox );
        this.tabManager.addComponent( generalTab, this.eraseNvStoreBox );
        this.tabManager.addComponent( generalTab, this.minimizeOnLaunchBox );
        this.tabManager.addComponent( generalTab, this.launchIPProxyBox );

nextUserOption:
        for( int j = 0; j < options.length; j++ )
        {
            String cmd = options[j];
nextAvailableOption:
            for( int i = 0; i < uiOptionsArray.length; i++ )
            {
                AvailableOption od = uiOptionsArray[i];
                if( !od.startsWithFlag( cmd ) ) 
                {
                    continue;
                }
                // A user option that matches an option already selected and not multiple is
                // skipped, so the first occurrence wins.
                if( od.isSelected() && !od.isMultiple() )
                {
                    continue nextUserOption;
                }
                if( od.isFlag() )
                {
                    if( !od.isSelected() )
                    {
                        od.updateFlag( cmd );
                        od.setSelected(true);
                    }
                }
                else if( od.isPathOption() )
                {
                    // Path options take the text after the first equals sign as their value:
                    // /x=C:\sim gives C:\sim, and an option without an equals sign gives an empty
                    // value.
                    int eq = cmd.indexOf("=");
                    String userVal = "";
                    if( eq != -1 ) { userVal = cmd.substring( eq + 1, cmd.length() ); }
                    od.setCurrentValue(userVal);
                    od.setSelected(true);
                }
                else
                {
                    od.updateFlag( cmd );
                    od.setSelected(true);
                }
                // Each user option sets at most one available option, the first one whose flag
                // matches.
                continue nextUserOption;
            }
        }

        for( int i = 0; i < uiOptionsArray.length; i++ )
        {
            AvailableOption od = uiOptionsArray[i];
            JComponent c = od.createComponent( this.ide, this );
            // Options whose createComponent returns null get no place in any tab.
            if( c != null ) this.tabManager.addOption( od );
        }

        String advancedTab = this.ide.getString("SimulatorAdvancedOptionsTab");

        JPanel line = OptionsPanel.createHorizontalPanel();
        this.directoryLabel = new JLabel(this.ide.getString("OptionsSimulatorDirectory"));
        line.add( this.directoryLabel );
        line.add( OptionsPanel.createHorizontalGap() );
        line.add( this.directoryField );
        line.add( OptionsPanel.createHorizontalGap() );
        this.browseButton = this.ide.createButton("Browse");
        line.add( this.browseButton );
        this.browseButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                // The current field text, made canonical, is stored as the chooser's starting
                // directory before it opens. A null result means the user cancelled, so the field
                // is left unchanged.
                File f = Util.canonicalFile( new File( SimulatorOptions.this.directoryField.getText() ) );
                SimulatorOptions.this.ide.getProperties().put("DirectoryChooser.SimulatorDirectory", f.getPath());
                File newDirectory = SimulatorOptions.this.ide.getFileChooser().chooseDirectory(SimulatorOptions.this.browseButton, "SimulatorDirectory",
                                                                     SimulatorOptions.this.directoryLabel.getText(), "ButtonOK");
                if( newDirectory != null )
                {
                    SimulatorOptions.this.directoryField.setText( newDirectory.toString() );
                }
            }
        });
        this.tabManager.addComponent( advancedTab, line );

        line = OptionsPanel.createHorizontalPanel();
        this.commandLabel = new JLabel(this.ide.getString("OptionsSimulatorCommand"));
        line.add( this.commandLabel );
        line.add( OptionsPanel.createHorizontalGap() );
        line.add( this.commandField );
        line.add( OptionsPanel.createHorizontalGap() );
        this.editButton = this.ide.createButton("Edit");
        line.add( this.editButton );
        this.editButton.addActionListener( new ActionListener()
        {
            public void actionPerformed( ActionEvent e )
            {
                // The command is split into arguments for editing and joined again with
                // appendArgument; a null result from the dialog means cancel.
                Vector v = Util.splitArguments( SimulatorOptions.this.commandField.getText() );
                SimpleEditDialog dlg = new SimpleEditDialog( IDE.instance, SimulatorOptions.this.editButton, SimulatorOptions.this.commandLabel.getText(),
                                                                    "MultiEditDialog", v );
                v = dlg.editText();
                if( v == null )
                {
                    return;
                }
                StringBuffer sb = new StringBuffer();
                for( int i = 0; i < v.size(); i++ )
                {
                    Util.appendArgument( sb, v.elementAt(i).toString() );
                }
                SimulatorOptions.this.commandField.setText( sb.toString() );
                // Setting text from code does not make Swing run the input verifier, so it is
                // called here to apply the edited command.
                InputVerifier iv = SimulatorOptions.this.commandField.getInputVerifier();
                if( iv != null )
                {
                    iv.verify( SimulatorOptions.this.commandField );
                }
            }
        });

        this.newProfileButton = this.ide.createButton("NewProfile");
        this.tabManager.addComponent( advancedTab, line );

        // The default profile's command and directory cannot be edited, since saveProfiles uses
        // the default command for that profile.
        boolean notDefault = !isDefaultProfile();
        this.commandField.setEnabled( notDefault );
        this.commandLabel.setEnabled( notDefault );
        this.editButton.setEnabled( notDefault );
        this.directoryField.setEnabled( notDefault );
        this.directoryLabel.setEnabled( notDefault );
        this.browseButton.setEnabled( notDefault );

        this.tabManager.rebuildTabs();

        // Runs after the tabs exist so that the new components show the states taken from the
        // command.
        updateOptionStates( userCmd );
    }

    boolean isDefaultProfile()
    {
        return getSelectedProfile().toString().equals( this.getDefaultProfileName() );
    }

    /**
     * A command line whose options are the entries starting with a slash.
     */
    static class SimulatorCommandLine extends CommandLine
    {
        SimulatorCommandLine( String cmd )
        {
            super( cmd );
        }

        String[] splitOptions()
        {
            return findPrefixed("/");
        }

        /**
         * For an option that is not multiple, every entry with its flag is removed first. The
         * option's exact text is then removed and added back only if selected, so clearing an
         * option removes it and setting it leaves one copy.
         */
        void addOption( AvailableOption od )
        {
            if( !od.isMultiple() )
            {
                removePrefixed( od.getFlag() );
            }
            if( hasOption( od ) )
            {
                removeOption( od );
            }
            if( od.isSelected() )
            {
                appendOption( od );
            }
        }

        void appendOption( AvailableOption od )
        {
            add( od.toString() );
        }

        void removeOption( AvailableOption od )
        {
            removeExact( od.toString() );
        }

        boolean removeByFlag( String flag )
        {
            return removePrefixed( flag );
        }

        boolean hasOption( AvailableOption od )
        {
            return hasExactEntry( od.toString() );
        }
    }

    /**
     * Lets the profile record its session file from the line, then writes the line into the
     * command field with the verifier muted, so the change does not loop back into
     * applyUserCommand.
     */
    void optionsChanged()
    {
        SimulatorCommandLine simulatorLine = getSelectedOptions();
        SimulatorProfile.recordSessionFile( simulatorLine );
        String newLine = null;
        newLine = simulatorLine.toString();
        if( newLine == null )
        {
            newLine = "";
        }
        this.suppressVerifier = true;
        setCommandText( newLine );
        this.suppressVerifier = false;
    }

    // Options that are never shown in the options tabs
    private static final String[] PARAM_PREFIXES = new String[]
    {
        SESSION_OPTION + "=",
        "/config=",
        "/app-param=",
        "/title="
    };

    /**
     * The item is removed from the combo before the map, so the selection change to index 0 is
     * handled while the deleted profile can still be looked up. After that, the removed profile's
     * stored settings are deleted.
     */
    private void deleteProfile( String name )
    {
        this.profileCombo.removeItem( name );
        this.profileCombo.setSelectedIndex( 0 );

        SimulatorProfile profile = (SimulatorProfile)this.profiles.remove( name );
        if( profile == null )
        {
            Util.reportException( new IDEError( "Delete profile error: profile null" ) );
            return;
        }
        profile.deleteSettings();
        updateCurrentProfile();
    }

    /**
     * The profile is put into the map before the combo selects the name, because the combo's
     * listener looks up the selected name in profiles.
     */
    private void addProfile( String newProfileName, SimulatorProfile profile )
    {
        this.profiles.put( newProfileName, profile );
        this.profileCombo.addItem( newProfileName );
        this.profileCombo.setSelectedItem( newProfileName );
        updateCurrentProfile();
    }

    /**
     * Makes the selected profile the current one, which applyUserCommand compares against, and
     * applies its values to the UI. If the profile is missing, the error is reported and the rest
     * is skipped.
     */
    private void updateCurrentProfile()
    {
        SimulatorProfile profile = getSelectedProfile();
        this.currentProfile = profile;
        if( profile == null )
        {
            Util.reportException( new IDEError("Update profile error: profile null") );
            return;
        }
        profile.applyTo( this );
        this.deleteButton.setEnabled( this.profileCombo.getItemCount() > 1 );

    }

    /**
     * Null, empty or existing names are ignored. The new profile copies the values shown in the
     * UI, but its command has no session option, so ensureSessionOption later names the session
     * after the new profile.
     */
    void createProfile( String newProfileName )
    {
        if( newProfileName == null || newProfileName.length() == 0 || this.profiles.keySet().contains( newProfileName ) )
        {
            return;
        }

        getSelectedProfile();
        // Clears the rebuild state so that switching to the new profile rebuilds the tabs in full.
        endRebuild();

        SimulatorProfile profile = SimulatorProfile.create( newProfileName );
        String cmd = removeSessionOption( this.commandField.getText() );
        profile.setCommand( cmd );
        profile.setDirectory( this.directoryField.getText().trim() );
        profile.setMinimizeOnLaunch( isMinimizeOnLaunch() );
        profile.setLaunchSimulator( isLaunchSimulator() );
        profile.setEraseFileSystem( isEraseFileSystem() );
        profile.setEraseNvStore( isEraseNvStore() );
        profile.setIpProxyLaunch( isLaunchIPProxy() );
        addProfile( newProfileName, profile );
    }
}
