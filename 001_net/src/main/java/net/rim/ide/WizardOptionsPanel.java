package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.ListModel;
import javax.swing.ListSelectionModel;

/**
 * Provides a wizard for users to create new files, projects
 * and workspaces in the IDE
 * 
 */
class WizardOptionsPanel extends OptionsPanel
{
    private static final String WIZARD_KEY_PREFIX = "DirectoryChooser.OptionWizard"; //$NON-NLS-1$
    static final String FILE_DIR_KEY = "file_dir"; //$NON-NLS-1$
    static final String PROJ_DIR_KEY = "proj_dir"; //$NON-NLS-1$
    static final String WRK_DIR_KEY = "wrk_dir"; //$NON-NLS-1$
    
    
    /** File name of workspace being created */
    JTextField wrkNameField;
    
    /** File name of file being created */
    JTextField fileNameField;
    
    /** File name of project being created */
    JTextField projectNameField; 
    
    /** Location for new workspace */
    JTextField wrkLocationField;
    
    /** Location for new project */
    JTextField projectLocationField;
    
    /** Location for new file */
    JTextField fileLocationField;
    
    /** Current IDE instance */
    IDE ide;
    
    
    /** Array of option lists, inclue file, project and workspace */
    private OptionListPane[] optionLists = new OptionListPane[3];

    /** Shown while a commit failed and the dialog stays open */
    private JPanel progressPanel = new JPanel();
    
    /**
     * Default Constructor 
     *
     * @param ide Current IDE instance
     */
    WizardOptionsPanel(IDE ide)
    {
        this.ide = ide;
        buildPages();
    }
    
    /** 
     * Call the UI lists to commit selected option 
     */
    void confirm()
    {
        boolean done = false;
        boolean hasRun = false;
        
        int index = getSelectedTab();
        
        // confirm indexes optionLists by the selected tab. The order filled in buildPages (file,
        // project, workspace) must therefore match the order of titles and contents.
        if (index >= 0 && index < optionLists.length) 
        {
            hasRun = true;
            
            OptionListPane uiList = optionLists[index];
            done = uiList.commitSelected();
        }
        
        // The dialog closes when there is no valid tab or the commit succeeded. On failure it
        // stays open with the progress panel shown.
        if ( !hasRun || done) {
            cancel();
        } else {
            setProgressVisible(true);
        }
        
    } // end of confirm()
    
    /** 
     * Build up the pages by initializing UI components. 
     */
    void buildPages()
    {
        String titles[];
        
        OptionListPane fileList;
        OptionListPane projectList;
        OptionListPane wrkList;
        
        JComponent[][] contents;
        boolean[] addFiller;
        
        titles = new String[] {
            "OptionsWizardTitleFiles", //$NON-NLS-1$
            "OptionsWizardTitleProject", //$NON-NLS-1$
            "OptionsWizardTitleWorkspace"  //$NON-NLS-1$
        };
        
        fileList = new OptionListPane(this, "fileList");    //$NON-NLS-1$
        projectList = new OptionListPane(this, "projectList");    //$NON-NLS-1$
        wrkList = new OptionListPane(this, "wrkList");    //$NON-NLS-1$
        
        // These indices must line up with the titles order above and the contents rows below.
        optionLists[0] = fileList;
        optionLists[1] = projectList;
        optionLists[2] = wrkList;
        
        WizardOptionItem newJavaFile = new FileOptionItem(ide, "OWNewJavaFile", "wizJava.gif", ".java"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        WizardOptionItem newTextFile = new FileOptionItem(ide, "OWNewTextFile", "wizText.gif", ".txt"); //$NON-NLS-1$ //$NON-NLS-2$
        WizardOptionItem newHtmlFile = new FileOptionItem(ide, "OWNewHtmlFile", "wizHtml.gif", ".html"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        WizardOptionItem newXmlFile = new FileOptionItem(ide, "OWNewXmlFile", "wizXml.gif", ".xml"); //$NON-NLS-1$ //$NON-NLS-2$
        // A null icon name gives the default icon. A null extension means no suffix is appended in
        // create.
        WizardOptionItem newUnknownFile = new FileOptionItem(ide, "OWNewUnknownFile", null, null); //$NON-NLS-1$
        
        fileList.addItem(newJavaFile);
        fileList.addItem(newTextFile);
        fileList.addItem(newHtmlFile);
        fileList.addItem(newXmlFile);
        fileList.addItem(newUnknownFile);
        fileList.addSidebarItem(ide.createLabel("OWFileNameLabel")); //$NON-NLS-1$
        fileNameField = new JTextField();
        fileList.addSidebarItem(fileNameField);
        fileList.addSidebarItem(ide.createLabel("OWLocationLabel")); //$NON-NLS-1$
        fileLocationField = WizardOptionsPanel.this.createLocationField(FILE_DIR_KEY);
        fileList.addSidebarItem(createLocationRow(fileLocationField, FILE_DIR_KEY));
        
        // The type number is passed unchanged to ide.createProject.
        WizardOptionItem newProj = new ProjectOptionItem(ide, "OWNewProject", "project.gif", -1, true); //$NON-NLS-1$ //$NON-NLS-2$
        WizardOptionItem newProjLib = new ProjectOptionItem(ide, "OWNewProjectLib", "project.gif", 2, true);        //$NON-NLS-1$ //$NON-NLS-2$
        WizardOptionItem newProjMidlet = new ProjectOptionItem(ide, "OWNewProjectMidlet", "project.gif", 1, true);         //$NON-NLS-1$ //$NON-NLS-2$
        WizardOptionItem newProjResource = new ProjectOptionItem(ide, "OWNewProjectResource", "project.gif", 2, false); //$NON-NLS-1$ //$NON-NLS-2$
        
        projectList.addItem(newProj);
        projectList.addItem(newProjLib);
        projectList.addItem(newProjMidlet);
        projectList.addItem(newProjResource);
        projectList.addSidebarItem(ide.createLabel("OWProjectNameLabel")); //$NON-NLS-1$
        projectNameField = new JTextField();
        projectList.addSidebarItem(projectNameField);
        projectList.addSidebarItem(ide.createLabel("OWLocationLabel")); //$NON-NLS-1$
        projectLocationField = WizardOptionsPanel.this.createLocationField(PROJ_DIR_KEY);
        projectList.addSidebarItem(createLocationRow(projectLocationField, PROJ_DIR_KEY));
        
        WizardOptionItem newWrk = new WizardOptionItem(ide, "OWNewWorkspace", "project.gif") { //$NON-NLS-1$ //$NON-NLS-2$
            public boolean create() throws IDEError {
                // The fields are read when create runs, so they reflect what the user typed on the
                // workspace page.
                String path = WizardOptionsPanel.this.wrkLocationField.getText();
                String fileName = WizardOptionsPanel.this.wrkNameField.getText();
                
                boolean valid = WizardOptionsPanel.this.validateAndSavePath(path, fileName, WRK_DIR_KEY);
                if (!valid) {
                    return false;
                }
                
                // The suffix check is case-sensitive, and the name is trimmed only when the suffix
                // is appended. "  ws " becomes "ws.jdw", while "ws.jdw " fails the check and
                // becomes "ws.jdw.jdw".
                if (!fileName.endsWith(".jdw")) { //$NON-NLS-1$
                    fileName = fileName.trim() + ".jdw"; //$NON-NLS-1$
                }
                
                // ide here is the field inherited from WizardOptionItem. It holds the same
                // instance as WizardOptionsPanel.this.ide.
                return ide.createWorkspace(path, fileName);
            }
        };
        wrkList.addItem(newWrk);
        wrkList.addSidebarItem(ide.createLabel("OWWrkNameLabel")); //$NON-NLS-1$
        wrkNameField = new JTextField();
        wrkList.addSidebarItem(wrkNameField);
        wrkList.addSidebarItem(ide.createLabel("OWLocationLabel")); //$NON-NLS-1$
        wrkLocationField = WizardOptionsPanel.this.createLocationField(WRK_DIR_KEY);
        wrkList.addSidebarItem(createLocationRow(wrkLocationField, WRK_DIR_KEY));
        
        contents = new JComponent[][] {
            {fileList.createPanel()}, 
            {projectList.createPanel()}, 
            {wrkList.createPanel()}             
        };
        
        // Disable additional filler
        addFiller = new boolean[] {
            false,
            false, 
            false
        };
        
        initDialogWithFiller(
                            ide,
                            "name", //$NON-NLS-1$
                            ide.getResourceString("TitleNewFile"), //$NON-NLS-1$
                            "help", //$NON-NLS-1$
                            titles,
                            contents,
                            addFiller );
        
    } // end of buildPages()
    
    /**
     * Internal method which executes validation before calling
     * the specific custom options.
     *
     * @param path The location to be validated
     * @param fileName The name to be validated
     * @param key The registry key used in saving path
     * @return Whether path/filename is valid
     */
    private boolean validateAndSavePath(String path, String fileName, String key)
    {
        // Only empty strings are rejected, and no trimming happens here. The path is saved as the
        // new default before creation is attempted, so it is kept even if creation then fails.
        if ( path.length()==0 || fileName.length()==0 ) {
            showError( ide.getResourceString("OWNotValidName") ); //$NON-NLS-1$
            return false;
        }
        ide.getSettings().setString(WIZARD_KEY_PREFIX+key, path); 
        
        return true;
    }
    
    // ------------------------------------
    // OPTION CELL RENDERER CLASS
    // ------------------------------------
    
    /**
     * The wizard's UI list cell renderers in order to display
     * icons besides item names.
     */
    static class OptionCellRenderer extends JLabel implements ListCellRenderer
    {
        /** Outer reference */
        private final WizardOptionsPanel owner;
        
        /**
         * Constructor.
         * @param owner Associated instance of WizardOptionsPanel
         */
        OptionCellRenderer(WizardOptionsPanel owner)
        {
            this.owner = owner;
        }
        
        /** @see javax.swing.ListCellRenderer#getListCellRendererComponent(JList, Object, int, boolean, boolean) */
        public Component getListCellRendererComponent
        (
           JList list, 
           Object value, 
           int index, 
           boolean isSelected, 
           boolean cellHasFocus 
        )
        {
            // The renderer is one reused label. Values that are not option items keep whatever
            // icon was set last.
            if (value instanceof WizardOptionItem) {
                WizardOptionItem entry = (WizardOptionItem) value;
                setIcon(entry.getIcon());
            }
            
            // A null list value would throw here.
            setText(value.toString());

	        if (isSelected) {
	            setBackground(list.getSelectionBackground());
	            setForeground(list.getSelectionForeground());
	        } else {
	            setBackground(list.getBackground());
	            setForeground(list.getForeground());
	        }

	        setEnabled(list.isEnabled());
	        setFont(list.getFont());
	        // A JLabel is not opaque by default, and without this the selection background would
	        // not be painted.
	        setOpaque(true);
            
            return this;
        }
        
    } // end of class OptionCellRenderer
    
    // ------------------------------------
    // OPTION LIST PANE CLASS
    // ------------------------------------
    
    /**
     * UI list pane for each tab.
     */
    private static class OptionListPane extends MouseAdapter
    {
        /** Outer reference */
        private final WizardOptionsPanel owner;
        
        /** Name of options */
        private String name;
        
        /** List items for displaying options */
        private Vector items;
        
        /** Sidebar items for displaying additional information */
        private Vector sidebarItems;
        
        /** The main JList of this option pane */
        private JList list;
        
        /** Currently selected index */
        private int selectedIndex;
        
        /**
         * Constructor.
         * Here we pass WizardOptionsPanel instance in order
         * to allow proper access to it.
         *
         * @param owner Enclosing instance
         * @param name The name of this pane
         */
        OptionListPane(WizardOptionsPanel owner, String name)
        {
            this.owner = owner;
            this.selectedIndex = 0;
            this.name = name;
            this.items = new Vector();
            this.sidebarItems = new Vector();
        }
        
        /**
         * Listen to clicking events on the list.
         * When user double-clicks on the list, confirm.
         * @see java.awt.event.MouseListener#mouseClicked(MouseEvent)
         */
        public void mouseClicked(MouseEvent e)
        {
            if (e.isConsumed()) return;
            
            // locationToIndex returns -1 on an empty list, and commitItem rejects that index.
            // Clicks beyond a double-click are consumed without changing the selection.
            switch (e.getClickCount()) {
            case 1:
                e.consume();
                selectedIndex = list.locationToIndex(e.getPoint());
                break;
            case 2:
                e.consume();
                selectedIndex = list.locationToIndex(e.getPoint());
                // A double-click commits the item under the pointer at once, without a separate
                // confirm step.
                owner.confirm();
                break;
            default:
                e.consume();
                break;
            }
        }
        
        /**
         * @see java.awt.event.MouseListener#mouseExited(MouseEvent)
         */
        public void mouseExited(MouseEvent e)
        {
            // This copies a selection made without the mouse, such as by keyboard, into
            // selectedIndex when the pointer leaves the list.
            int index = list.getSelectedIndex();
            
            if (index == -1) {
                // Nothing is selected in the list.
                return;
            } else if (index >= 0 && index < list.getModel().getSize()) {
                selectedIndex = index;
            }
        }
        
        /** 
         * Reset both items and sidebarItems to null values. 
         */
        void reset()
        {
            this.items = null;
            this.sidebarItems = null;
        }
        
        /** 
         * Convert vector to array of JComponents. 
         *
         * @param v Vector to convert
         * @return Resulting JComponent array
         */
        private JComponent[] toComponentArray(Vector v)
        {
            JComponent array[] = new JComponent[v.size()];
            
            // Every sidebar item must be a JComponent, or toArray throws ArrayStoreException.
            return (JComponent[]) v.toArray(array);
        }
        
        /**
         * Adds an object to the items list.
         *
         * @param opt WizardOptionItem instance to add
         */
        void addItem(Object opt)
        {
            items.add(opt);
        }
        
        /**
         * @param opt Component to add to the sidebar
         */
        void addSidebarItem(Object opt)
        {
            sidebarItems.add(opt);
        }
        
        /**
         * @return Panel holding the option list and the sidebar
         */
        private JComponent createPanel()
        {
            // The list gets a copy of items, so addItem calls after createPanel do not show up in
            // it.
            list = new JList((Vector)items.clone());
            list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            list.setCellRenderer(new OptionCellRenderer(owner));
            list.addMouseListener(this);
            
            // The first item starts selected, which matches the initial selectedIndex of 0.
            if (items.size() > 0) {
                //Select the default item
                list.setSelectedIndex(0);
            }
            
            JComponent opt = owner.createPanel(new JComponent[] { list } , true);
            opt.setBackground(Color.white);
            opt.setBorder(BorderFactory.createLoweredBevelBorder());
            
            JPanel optionHolder = OptionsPanel.createVerticalPanel();
            optionHolder.add(opt);
            
            
            //Create the sidebar portion
            JComponent sidebar = owner.createPanel(toComponentArray(sidebarItems), true);
            
            JPanel panel = new JPanel();
            panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
            panel.add(optionHolder);
            panel.add(sidebar);
            
            return panel;
        }
        
        /**
         * Commit current selected item.
         * @return Whether commit has done successfully
         */
        boolean commitSelected()
        {
            // This uses selectedIndex rather than the list's own selection, so it sees only what
            // the last click or mouseExited recorded.
            return commitItem(list, selectedIndex);
        }
        
        /**
         * Commit item specified by <code>index</code> in <code>list</code>.
         *
         * @param list JList instance
         * @param index The index of item to commit 
         * @return Whether the operation has completed successfully
         */
        private boolean commitItem(JList list, int index)
        {
            ListModel model = list.getModel();
            
            if (index >= 0 && index < model.getSize()) 
            {
                Object value = model.getElementAt(index);
                if (value == null) {
                    return false;
                }
                
                // Items must be WizardOptionItem instances. The cast sits before the try, so any
                // other type throws out of this method.
                WizardOptionItem option = (WizardOptionItem) value;
                
                try {
                    return option.create();
                } catch (Throwable ex) {
                    ex.printStackTrace();
                    owner.showError(ex.toString());
                }
            } else {
                owner.showError(owner.ide.getResourceString("OWIndexNotSelected")); //$NON-NLS-1$
            }
            
            return false;
        }
        
    } // end of class OptionListPane
    
    // ------------------------------------
    // FILE OPTION ITEM
    // ------------------------------------
    
    /**
     * Helper class to create new file
     */
    class FileOptionItem extends WizardOptionItem
    {
        String extension;
        
        /** 
         * Default constructor. 
         * @param ide Current IDE instance
         * @param key Resource key
         * @param iconName Icon name
         * @param extension extension
         */
        FileOptionItem(IDE ide, String key, String iconName, String extension)
        {
            super(ide, key, iconName);
            this.extension = extension;
        }
        
        /**
         * @see net.rim.ide.WizardOptionItem#create()
         */
        public boolean create() throws IDEError
        {
            String path = fileLocationField.getText();
            String fileName = fileNameField.getText();
            
            boolean valid = validateAndSavePath(path, fileName, FILE_DIR_KEY);
            if (!valid) {
                return false;
            }
            
            // Suffixes are appended case-sensitively, trimming only when appending. "Foo " becomes
            // "Foo.java", and "A.JAVA" becomes "A.JAVA.java".
            if (extension != null && !fileName.endsWith(extension)) {
                fileName = fileName.trim() + extension;
            }
            
            return ide.createFile(path, fileName);
                
        } // end method create()
        
    } // end of class FileOptionItem
    
    // ------------------------------------
    // PROJECT OPTION ITEM
    // ------------------------------------
    
    /**
     * Helper class to create new project.
     * 
     */
    class ProjectOptionItem extends WizardOptionItem
    {
        private int type = -1;
        private boolean withScreens;
        
        /**
         * Default constructor.
         *
         * @param ide IDE instance
         * @param key Resource key
         * @param iconName Icon Name
         * @param type Project type
         * @param withScreens Whether automatic screen creation is enabled
         */
        ProjectOptionItem(IDE ide, String key, String iconName, int type, boolean withScreens)
        {
            super(ide, key, iconName);
            this.type = type;
            this.withScreens = withScreens;
        }
        
        /**
         * Create a project in current workspace
         * @throws IDEError if IDE is unable to proceed
         * @return <code>true</code> if the operation completes successfully
         * @see net.rim.ide.WizardOptionItem#create()
         */
        public boolean create() throws IDEError
        {
            
            
            String path = projectLocationField.getText();
            String fileName = projectNameField.getText();
            
            boolean valid = validateAndSavePath(path, fileName, PROJ_DIR_KEY);
            if (!valid) return false;
            
            if (!fileName.endsWith(".jdp")) { //$NON-NLS-1$
                fileName = fileName.trim() + ".jdp"; //$NON-NLS-1$
            }
            
            // The progress panel is hidden before the project is created and is not shown again
            // here.
            setProgressVisible(false);
            boolean success = ide.createProject(path, fileName, type, withScreens);
            
            return success;
            
        } // end method create()
        
        
    } // end of class ProjectOptionItem
    
    class ProjectOptionItemAlt extends ProjectOptionItem 
    {
        /**
         * Constructor.
         * @param ide IDE instance
         * @param key Resource key
         * @param iconName Icon name
         * @param type Project type
         * @param withScreens Whether automatic screen creation is enabled
         */
        ProjectOptionItemAlt(IDE ide, String key, String iconName, int type, boolean withScreens)
        {
            super(ide, key, iconName, type, withScreens);
        }
        
        public boolean create() throws IDEError
        {
            boolean done = super.create();
            if (!done) return false;
            
            return true;
        }
        
    } // end of class ProjectOptionItemAlt
    
    /**
     * UI method which sets the progress visible/invisible.
     *
     * @param visible The progress visibility
     */
    void setProgressVisible(boolean visible)
    {
        // Nothing happens when the panel already has the requested visibility.
        if (visible == progressPanel.isVisible()) {
            return;
        }
        
        progressPanel.setVisible(visible);
    }
    
    /**
     * @param msg Message to show
     */
    void showError(String msg)
    {
        ide.showError(msg);
    }	
    
    /**
     * Create 'browse' button for choosing location.
     *
     * @param field JTextField in which location is displayed
     * @param key Key used to record and save path
     * @return The created browse button
     */
    private JButton createBrowseButton(final JTextField field, final Object key)
    {
        JButton button = ide.createButton("Browse"); //$NON-NLS-1$
        
        button.addActionListener(new ActionListener() {
                        public void actionPerformed(ActionEvent e)
                        {			
                            // The chooser key "OptionWizard"+key is separate from the settings key
                            // used to save paths in validateAndSavePath.
                            File f = ide.getFileChooser().chooseDirectory(ide.getMainFrame(),
                            "OptionWizard" + key, //$NON-NLS-1$
                            ide.getResourceString("TitleDirectoryChooser"), //$NON-NLS-1$
                            "ButtonOK"); //$NON-NLS-1$
                            
                            // Cancelling the chooser leaves the field unchanged.
                            if (f == null) {
                                return;
                            }						
                            if (field != null) {
                                field.setText(f.getPath());
                            }
                        }
                    });
        
        return button;
    }
    
    /**
     * Provide the default save locations for wizard options.
     * @param key Key of the saved location
     * @return Text field holding the location
     */
    private JTextField createLocationField(String key)
    {
        String txt = ide.getSettings().getString(WIZARD_KEY_PREFIX+key);			
        // An empty stored location falls back to the IDE install directory.
        if (txt.length() == 0) {
            txt = this.ide.getInstallDir();
        }			
        JTextField field = new JTextField();
        field.setText(txt);
        field.setAlignmentX(Component.LEFT_ALIGNMENT);
        field.setAlignmentY(Component.TOP_ALIGNMENT);
        return field;
    }
    
    /**
     * Create UI components, ie. button and textfield in a horizontal row.
     * @param field Text field holding the location
     * @param key Key used to record and save path
     * @return Panel holding the field and its browse button
     */
    private JComponent createLocationRow(JTextField field, String key)
    {
        JButton button = createBrowseButton(field, key);
        
        button.setAlignmentX(Component.LEFT_ALIGNMENT);
        button.setAlignmentY(Component.TOP_ALIGNMENT);
        
        //Create a horizontal row in which specify the location.
        JPanel panel = OptionsPanel.createHorizontalPanel(); 
        panel.add(field);
        panel.add(button);
        
        return panel;
    }
    
} // end of class WizardOptionsPanel
