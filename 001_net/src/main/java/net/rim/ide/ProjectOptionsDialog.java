/*
 * Builds a tabbed property dialog that loads one workspace project's settings into Swing widgets
 * and, in confirm, writes them back through the project's setters. The constructor creates every
 * widget from the project's current values and groups the widgets into per-tab arrays for
 * initDialogTabs. It finishes by selecting the project type; updateForType then enables or
 * disables widget groups and fills the entry-point list. Compiler options exist in two forms kept
 * in step: individual check boxes and fields, and a free-text all-options field. buildOptions
 * turns the widgets into a command line, and applyOptions spreads a command line back onto the
 * widgets. Resource bundle names and the header keys of the chosen bundle are loaded into combos,
 * and the key map is kept so confirm can check the chosen key against it.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.BoxLayout;
import javax.swing.InputVerifier;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * All setup happens in the constructor; confirm is the step that copies widget state into the
 * edited project.
 */
class ProjectOptionsDialog extends OptionsPanel {

    //---- definitions
    //
    IDE ide;
    /**
     * Workspace-wide data: it supplies the resource set, the project list and the workspace
     * properties that loading, updateForType and confirm consult.
     */
    WorkspaceFilesContents filesContents;
    /**
     * The project being edited. confirm writes only to this node, while refreshFromProject reads
     * from the selected entry-point target instead.
     */
    WorkspaceProjectNode project;
    //---- build frame
    //
    JList importList;
    JButton importAddButton;
    JButton importDeleteButton;
    /**
     * Backing vector for importList, holding paths relative to the project file. Add, Delete and
     * Edit change it and then reset the list data from it; refreshFromProject replaces it
     * outright.
     */
    Vector importFiles;
    //---- build frame
    //
    JList alxList;
    JButton alxAddButton;
    JButton alxDeleteButton;
    /**
     * Same role as importFiles, for the .alx list and its buttons.
     */
    Vector alxFiles;
    JTextField defFilesField;
    //---- properties frame
    //
    JTextField vendorField;
    JLabel vendorLabel;
    JTextField descriptionField;
    JLabel descriptionLabel;
    JTextField versionField;
    JLabel versionLabel;
    JTextField titleField;
    JLabel titleLabel;
    JTextField onLoadField;
    //---- resource bundle frame
    //
    JCheckBox resourceCheckBox;
    /**
     * Maps the header keys of the selected bundle to their ids and is replaced by loadResourceIds.
     * confirm stores a title key only if the key is present here.
     */
    Hashtable resourceIds = new Hashtable();
    JLabel resourceBundleLabel;
    JComboBox resourceBundleCombo = new JComboBox();
    JLabel resourceIdLabel;
    JComboBox resourceIdCombo = new JComboBox();
    JLabel resourceDescriptionLabel;
    JComboBox resourceDescriptionCombo;
    //---- application frame
    //
    JLabel startupTierLabel;
    JComboBox startupTierCombo;
    JTextField outputFileField;
    JLabel outputFileLabel;
    JTextField postBuildField;
    JTextField preBuildField;
    JTextField cleanBuildField;
    JTextField nativeDefinesField;
    JTextField midletClassField;
    JLabel midletClassLabel;
    JCheckBox systemModuleCheck;
    JCheckBox noImportCheck;
    JCheckBox runOnStartupCheck;
    JCheckBox autoRestartCheck;
    JLabel ribbonPositionLabel;
    JCheckBox ribbonNoneCheck;
    WholeNumberField ribbonPositionField;
    JCheckBox alwaysBuildCheck;
    JCheckBox excludeFromBuildAllCheck;
    JCheckBox listingCheck;
    JComboBox projectTypeCombo;
    JComboBox entryCombo;
    /**
     * Projects offered in entryCombo, kept in the same order as the combo's items so that
     * getSelectedEntry can use a combo index as an index into this vector.
     */
    Vector entryCandidates;
    JLabel entryLabel;
    //---- components that need to be en/disabled
    //
    JComponent[] buildComponents;
    JComponent[] compileComponents;
    JComponent[] rimComponents;
    JComponent[] propertiesComponents;
    JComponent[] applicationComponents;
    JComponent[] resourceComponents;
    //---- compile frame
    //
    JTextField allOptionsField;
    /**
     * Set while onOptionChanged rebuilds the options, so a nested call returns at once instead of
     * recursing through the widgets being updated.
     */
    private boolean updating;
    JCheckBox noMainCheck;
    JCheckBox optimizeCheck;
    JCheckBox optimizePackageCheck;
    JCheckBox noWarnCheck;
    JCheckBox verboseCheck;
    JCheckBox quietCheck;
    JCheckBox varAsErrorCheck;
    JCheckBox deprecationCheck;
    JCheckBox warningCheck;
    JCheckBox noConvertPngCheck;
    JTextField aliasField;
    JTextField nowxField;
    JLabel aliasLabel;
    JLabel varSuppressLabel;

    //=== command-line manipulations ===================================================

    //
    // Break out check-box options from the commandline.
    //
    void applyOptions(String options) {
        // Parses the option string and mirrors each known flag onto its widget. The quiet box is
        // inverted: it is selected when -quiet is absent, and buildOptions emits -quiet only when
        // the box is cleared.
        CommandLine cl = new CommandLine(options);
        optimizeCheck.setSelected(cl.hasEntry("-O"));
        optimizePackageCheck.setSelected(cl.hasEntry("-optimizepackage"));

        noMainCheck.setSelected(cl.hasEntry("-nomain"));
        varAsErrorCheck.setSelected(cl.hasEntry("-wx"));
        deprecationCheck.setSelected(cl.hasEntry("-deprecation"));
        warningCheck.setSelected(cl.hasEntry("-warning"));

        noConvertPngCheck.setSelected(cl.hasEntry("-noconvertpng"));
        quietCheck.setSelected(!cl.hasEntry("-quiet"));
        verboseCheck.setSelected(cl.hasEntry("-verbose"));
        noWarnCheck.setSelected(cl.hasEntry("-noWarn"));
        noImportCheck.setSelected(cl.hasEntry("-noimport"));

        // -alias= and -nowx= carry values. A missing flag becomes an empty string, so the field is
        // cleared rather than keeping text from an earlier project.
        String arg = cl.getFlagValue("-alias=");
        if (arg == null) {
            arg = "";
        }

        aliasField.setText(arg.trim());

        arg = cl.getFlagValue("-nowx=");
        if (arg == null) {
            arg = "";
        }

        nowxField.setText(arg.trim());
        // The all-options field receives the whole parsed line, including flags already shown as
        // widgets, not just the leftovers.
        allOptionsField.setText(cl.toString());
    }

    //
    // Build the options.  Reassemble the text of the options by using the state of
    // the dialog box.
    //
    String getOptions() {
        // This is what confirm saves. It builds from the widgets plus the leftover free text,
        // never from the raw all-options text alone.
        return buildOptions(false);
    }

    String buildOptions(boolean isAllOptions) {
        CommandLine cl = new CommandLine("");

        // When the change came from the all-options field, its text is taken verbatim so that
        // applyOptions can push the typed flags back onto the boxes.
        if (isAllOptions) {
            // If reading from the all_options field, just return the text from that
            // field.
            return allOptionsField.getText();
        }

        // Each selected box adds its flag. The alias and nowx values are added only when non-empty
        // and are joined to their prefix with no space; for example, alias text abc becomes
        // -alias=abc.
        if (optimizeCheck.isSelected()) {
            cl.add("-O");
        }

        if (optimizePackageCheck.isSelected()) {
            cl.add("-optimizepackage");
        }

        if (noMainCheck.isSelected()) {
            cl.add("-nomain");
        }

        if ((aliasField.getText() != null) && (aliasField.getText().length() > 0)) {
            cl.add("-alias=" + aliasField.getText());
        }

        if ((nowxField.getText() != null) && (nowxField.getText().length() > 0)) {
            cl.add("-nowx=" + nowxField.getText());
        }

        if (verboseCheck.isSelected()) {
            cl.add("-verbose");
        }

        // This works the reverse of the other boxes: -quiet is added when quietCheck is cleared.
        if (!quietCheck.isSelected()) {
            cl.add("-quiet");
        }

        if (varAsErrorCheck.isSelected()) {
            cl.add("-wx");
        }

        if (noImportCheck.isSelected()) {
            cl.add("-noimport");
        }

        if (deprecationCheck.isSelected()) {
            cl.add("-deprecation");
        }

        if (warningCheck.isSelected()) {
            cl.add("-warning");
        }

        if (noConvertPngCheck.isSelected()) {
            cl.add("-noconvertpng");
        }

        if (noWarnCheck.isSelected()) {
            cl.add("-noWarn");
        }

        // A few RAPC options aren't yet represented as checkboxes.  Get their
        // values from the All Options field.
        //
        CommandLine allCmds = new CommandLine(allOptionsField.getText());
        // Every flag that a widget owns is stripped from the old free text before that text is
        // appended, so a flag just cleared on a box is not carried back in from the previous line.
        allCmds.removePrefixed("-O");
        allCmds.removePrefixed("-alias=");
        allCmds.removePrefixed("-nowx=");
        allCmds.removePrefixed("-verbose");
        allCmds.removePrefixed("-quiet");
        allCmds.removePrefixed("-wx");
        allCmds.removePrefixed("-noimport");
        allCmds.removePrefixed("-deprecation");
        allCmds.removePrefixed("-warning");
        allCmds.removePrefixed("-noconvertpng");
        allCmds.removePrefixed("-noWarn");
        allCmds.removePrefixed("-nomain");
        allCmds.removePrefixed("-optimizepackage");
        // Leftover free text goes after the widget flags, so options that have no widget survive
        // each rebuild.
        cl.addLine(allCmds.toString());
        return cl.toString();
    }

    void loadResourceBundles(WorkspaceProjectNode pn) {
        // A null argument falls back to the edited project; updateEntry passes null when no entry
        // target is selected.
        if (pn == null) {
            pn = project;
        }

        // Names are listed for pn, but the selection below uses the edited project's stored bundle
        // name. An entry target's list therefore preselects this project's bundle when a bundle of
        // that name exists there.
        ResourceSet rs = filesContents.getResourceSet();
        Vector names = rs.listNames(pn);

        int size = names.size();
        String[] resourceNames = new String[size];
        names.toArray(resourceNames);
        // The names are sorted so the combo lists them alphabetically after a blank first item,
        // which stands for no bundle.
        Arrays.sort(resourceNames);
        resourceBundleCombo.removeAllItems();
        resourceBundleCombo.addItem("");

        for (int i = 0; i < size; i++) {
            resourceBundleCombo.addItem(resourceNames[i]);
        }

        String bundleName = project.getTitleResourceBundleName();

        if (bundleName != null) {
            resourceBundleCombo.setSelectedItem(bundleName);
        } else {
            resourceBundleCombo.setSelectedItem("");
        }
    }

    //
    //Given the workspace project, which is from the main project editor,
    //and the title of the resource bundle, return either null,
    //or a string which represents the path to the database, or null if
    //none is defined
    //
    String getResourcePath(WorkspaceProjectNode project, String title) {
        // A legitimate error
        if (project == null) {
            return null;
        }

        // Delegates the title-to-path lookup to the workspace resource set. confirm treats a null
        // result as a reason to leave the stored bundle path unchanged.
        ResourceSet rs = filesContents.getResourceSet();
        return rs.findPath(project, title);
    }

    //
    //Handler for a resource bundle combo box being selected
    //
    void onBundleSelected(String title) {
        // Resolves the title against the edited project, not the entry target, then reloads both
        // key combos from that bundle's header.
        String rrhPath = getResourcePath(project, title);
        loadResourceIds(rrhPath, title);
    }

    //
    //Given the file name of the .rrh, and the bundle name for the selected bundle
    //(implied, but required for consistency)
    //
    void loadResourceIds(String rrhPath, String title) {
        // Starts from an empty map and clears both key combos first, so a skipped or failed load
        // leaves no stale keys on screen.
        Hashtable headerKey2Id = new Hashtable();
        resourceIdCombo.removeAllItems();
        resourceDescriptionCombo.removeAllItems();

        try {
            // A missing title, or a path that is empty or ends in a separator, names no header
            // file, so the method returns early. That return also skips the resourceIds assignment
            // at the end, so the previous map stays in place; an exception instead leaves
            // headerKey2Id as the map assigned.
            if ((title == null) || (rrhPath == null) || (rrhPath.length() == 0) ||
                    rrhPath.endsWith(File.separator)) {
                return;
            }

            //
            //There should really be a method defined to gather this info.
            //Or, RRH data should be cached off in an easy-to-access way,
            //such as Hashtable of hashtables.
            //
            headerKey2Id = IDEResourceCompiler.readHeaderMapForProject(ide, project, rrhPath,
                    title);

            int keyCount = headerKey2Id.size();

            //
            //Sort the resources and populate
            //
            Enumeration enu = headerKey2Id.keys();
            // Keys are copied into a TreeSet so both combos list them in sorted order with no
            // repeats.
            TreeSet ts = new TreeSet();

            while (enu.hasMoreElements()) {
                Object o = enu.nextElement();

                if (o != null) {
                    ts.add(o);
                }
            }

            // Both combos get the same key list after a blank entry, because the title key and the
            // description key are picked from one header.
            resourceIdCombo.addItem("");
            resourceDescriptionCombo.addItem("");

            for (Iterator i = ts.iterator(); i.hasNext();) {
                Object so = i.next();
                resourceIdCombo.addItem(so);
                resourceDescriptionCombo.addItem(so);
            }

            // A stored key wins. Otherwise APPLICATION_TITLE is proposed, and for the description
            // APPLICATION_DESCRIPTION.
            String key = project.getTitleResourceBundleKey();

            if ((key != null) && (!"".equals(key))) {
                resourceIdCombo.setSelectedItem(key);
            } else {
                resourceIdCombo.setSelectedItem("APPLICATION_TITLE");
            }

            String descName = project.getTitleResourceBundleDescription();

            if ((descName != null) && (!"".equals(descName))) {
                resourceDescriptionCombo.setSelectedItem(descName);
            } else {
                resourceDescriptionCombo.setSelectedItem("APPLICATION_DESCRIPTION");
            }
        } catch (Throwable t) {
        }

        //
        //Must make sure that if the code gets an exception,
        //it still does the stuff below
        //
        resourceIds = headerKey2Id;
    }

    /**
     * Maps a combo position to the stored project type code. The combo lists ECMAScript before the
     * two entry-point types, while the codes are 3 and 4 for entry points and 5 for ECMAScript.
     * For example, index 3 gives 5 and index 4 gives 3.
     */
    private int comboIndexToType(int selected) {
        switch (selected) {
            case 1: // J2ME Midlet
                return 1;
            case 2: // Library
                return 2;
            case 3: // ECMAScript
                return 5;
            case 4: // CLDC Entry point project
                return 3;
            case 5: // J2ME Midlet Entry point project
                return 4;
            default: // CLDC application
                return 0;
        }
    }

    /**
     * Inverse of comboIndexToType: type 5 maps back to index 3, types 3 and 4 map to indexes 4 and
     * 5, and any other code falls to index 0, the CLDC application entry.
     */
    private int typeToComboIndex(int selected) {
        switch (selected) {
            case 1: // J2ME Midlet
                return 1;
            case 2: // Library
                return 2;
            case 3: // CLDC Entry point project
                return 4;
            case 4: // J2ME Midlet Entry point project
                return 5;
            case 5: // ECMAScript
                return 3;
            default:
                return 0;
        }
    }

    /**
     * Runs through the shared verifier listener for each compile-option widget. It rebuilds the
     * command line from the widgets and applies the line back, so the boxes and the all-options
     * field agree.
     */
    private boolean onOptionChanged(Object source) {
        if (updating) {
            return true;
        }

        updating = true;

        // The RAPC command line option "-verbose" rules out "-quiet"
        if ((source == verboseCheck) && verboseCheck.isSelected()) {
            // Selecting verbose also selects quietCheck, which under its inverted meaning removes
            // -quiet from the line.
            quietCheck.setSelected(true);
        }

        // For example, ticking optimize while the all-options text is -foo builds a line holding
        // -O and -foo, and applyOptions then writes that line into the all-options field.
        String cmd = buildOptions(source == allOptionsField);
        applyOptions(cmd);
        updating = false;
        return true;
    }

    /**
     * Runs the field's current text, whether or not it has been confirmed, through the project's
     * command runner. The Run buttons therefore act before confirm saves the text.
     */
    private void runTextCommand(JTextField text) {
        project.runCommand(text.getText());
    }

    /**
     * Every widget that applyOptions and updateForType touch must exist before those calls run,
     * because both reach across tabs; the creation order below follows that need.
     */
    ProjectOptionsDialog(WorkspaceProjectNode project, IDE ide,
        WorkspaceFilesContents filesContents) {
        this.ide = ide;
        this.filesContents = filesContents;
        this.project = project;

        //==================================================================
        // properties page
        //
        ActionListener verifier = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    onOptionChanged(e.getSource());
                }
            };

        //
        // project type choice
        //
        Vector comboTypeItems = new Vector();
        // Combo positions 0 to 3 are fixed here, and comboIndexToType and typeToComboIndex depend
        // on this order.
        comboTypeItems.addElement(ide.getResourceString("ProjectTypeCLDC"));
        comboTypeItems.addElement(ide.getResourceString("ProjectTypeMIDlet"));
        comboTypeItems.addElement(ide.getResourceString("ProjectTypeLibrary"));
        comboTypeItems.addElement(ide.getResourceString("ProjectTypeECMAScript"));

        // entry point types are offered only when every file allows them
        for (int i = 0; ; i++) {
            // The two entry-point choices are added only if the loop runs past the last file
            // without meeting a non-resource file. A project with no files gets them on the first
            // check.
            if (i >= this.project.getNumFiles()) {
                comboTypeItems.addElement(ide.getResourceString("ProjectTypeCLDCEntryPoint"));
                comboTypeItems.addElement(ide.getResourceString(
                        "ProjectTypeMIDletEntryPoint"));
                break;
            }

            if (!this.project.getFileNode(i).isResourceFile()) {
                break;
            }
        }

        JLabel labelProjectType = new JLabel(ide.getResourceString("ProjectType"));
        projectTypeCombo = new JComboBox(comboTypeItems);
        projectTypeCombo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Changing the combo reconfigures the dialog for the matching type code.
                    updateForType(comboIndexToType(projectTypeCombo.getSelectedIndex()));
                }
            });
        entryLabel = new JLabel(ide.getResourceString("ProjectComboEntryForLabel"));
        entryCombo = new JComboBox();
        entryCandidates = new Vector();
        entryCombo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Choosing an entry target reloads the bundle names for it and copies its
                    // settings into the shared fields through refreshFromProject.
                    loadResourceBundles(getSelectedEntry());
                    refreshFromProject();
                }
            });

        //
        // the listing checkbox
        //
        listingCheck = new JCheckBox(Util.format1(ide.getResourceString(
                        "ProjectCheckBoxListing"), (project.getDisplayName() +
                    ".lst")));
        listingCheck.setSelected(project.isListing());


        //
        // the build checkbox
        //
        alwaysBuildCheck = new JCheckBox(Util.format1(ide.getResourceString(
                        "ProjectCheckBoxAlwaysBuild"), (project.getDisplayName() +
                    ".lst")));
        alwaysBuildCheck.setSelected(project.isAlwaysBuild());

        //
        // the build checkbox
        //
        excludeFromBuildAllCheck = new JCheckBox(Util.format1(ide.getResourceString(
                        "ProjectCheckBoxExcludeFromBuildAll"), (project.getDisplayName() +
                    ".lst")));
        excludeFromBuildAllCheck.setSelected(project.isExcludeFromBuildAll());

        // the run-at-startup checkbox
        //
        runOnStartupCheck = new JCheckBox(ide.getResourceString(
                    "ProjectCheckBoxRunOnStartup"));
        runOnStartupCheck.setSelected(project.isRunOnStartup());
        // The start-up tier widgets follow this box, so a tier can be changed only while
        // run-on-startup is selected.
        runOnStartupCheck.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    startupTierCombo.setEnabled(runOnStartupCheck.isSelected());
                    startupTierLabel.setEnabled(runOnStartupCheck.isSelected());
                }
            });

        autoRestartCheck = new JCheckBox(ide.getResourceString(
                    "ProjectCheckBoxAutoRestart"));
        autoRestartCheck.setSelected(project.isAutoRestart());

        //
        // the system module checkbox
        //
        systemModuleCheck = new JCheckBox(ide.getResourceString(
                    "ProjectCheckBoxSystemModule"));
        systemModuleCheck.setSelected(project.isSystemModule());

        //
        // the import checkbox: this is a not-import
        //
        noImportCheck = new JCheckBox(ide.getResourceString("ProjectCheckBoxNoImport"));
        // This initial state is overwritten later in the constructor, when applyOptions sets the
        // box from the -noimport flag in the project's option string. The verifier listener keeps
        // the box in step with the command line.
        noImportCheck.setSelected(project.isNoImport());
        noImportCheck.addActionListener(verifier);

        //
        // project native defines
        //
        JLabel nativeDefinesLabel = new JLabel(Util.format1(ide.getResourceString(
                        "ProjectNativeDefinesLabel"), (project.getDisplayName() +
                    "natives.h")));
        nativeDefinesField = new JTextField(project.getNativeDefines());

        // CLDC arguments / MIDlet class
        //
        midletClassLabel = new JLabel(ide.getResourceString("ProjectMidletClassLabel"));
        midletClassField = new JTextField(project.getMidletClass());

        //
        // pre-build commands
        //
        JLabel preBuildLabel = new JLabel(ide.getResourceString(
                    "ProjectPreBuildLabel"));
        preBuildField = new JTextField(project.getPreBuild());

        // Each Run button runs the text currently in the field beside it. The same pattern repeats
        // for the post-build, clean-build and on-load fields.
        JButton preBuildRun = ide.createButton("Run");
        preBuildRun.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    runTextCommand(preBuildField);
                }
            });

        JPanel preBuildPanel = OptionsPanel.createHorizontalPanel();
        preBuildPanel.add(preBuildField);
        preBuildPanel.add(preBuildRun);

        //
        // post-build commands
        //
        JLabel postBuildLabel = new JLabel(ide.getResourceString(
                    "ProjectPostBuildLabel"));
        postBuildField = new JTextField(project.getPostBuild());

        JButton postBuildRun = ide.createButton("Run");
        postBuildRun.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    runTextCommand(postBuildField);
                }
            });

        JPanel postBuildPanel = OptionsPanel.createHorizontalPanel();
        postBuildPanel.add(postBuildField);
        postBuildPanel.add(postBuildRun);

        //
        // clean-build commands
        //
        JLabel cleanBuildLabel = new JLabel(ide.getResourceString(
                    "ProjectCleanBuildLabel"));
        cleanBuildField = new JTextField(project.getCleanBuild());

        JButton cleanBuildRun = ide.createButton("Run");
        cleanBuildRun.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    runTextCommand(cleanBuildField);
                }
            });

        JPanel cleanBuildPanel = OptionsPanel.createHorizontalPanel();
        cleanBuildPanel.add(cleanBuildField);
        cleanBuildPanel.add(cleanBuildRun);

        //
        // the application title
        //
        titleLabel = new JLabel(ide.getResourceString("ProjectTitleLabel"));
        titleField = new JTextField(project.getTitle());

        //
        // output file name
        //
        outputFileLabel = new JLabel(ide.getResourceString("ProjectOutputFileNameLabel"));
        outputFileField = new JTextField(project.getOutputFileName());

        //
        // application version and vendor
        //
        versionLabel = new JLabel(ide.getResourceString("ProjectVersionLabel"));
        versionField = new JTextField(project.getVersion());
        vendorLabel = new JLabel(ide.getResourceString("ProjectVendorLabel"));
        vendorField = new JTextField(project.getVendor());
        descriptionLabel = new JLabel(ide.getResourceString("ProjectDescriptionLabel"));
        descriptionField = new JTextField(project.getDescription());

        //
        // defs file field
        //
        JLabel defsLabel = new JLabel(ide.getResourceString("ProjectDefFilesLabel"));
        // Definition files are shown as one joined string of paths relative to the project file;
        // confirm splits the text again with splitSemicolons.
        defFilesField = new JTextField(Util.joinElements(
                    Util.relativePaths(project.getDefFiles(), project.getFile())));

        //
        // imports list
        //
        JLabel importsLabel = new JLabel(ide.getResourceString("ProjectImportsLabel"));
        importFiles = Util.relativePaths(project.getImports(), project.getFile());

        importList = new JList(importFiles);
        // Large preferred and maximum sizes let the list and its scroll pane grow into whatever
        // room the panel gives them.
        importList.setPreferredSize(new Dimension(0x7fff, 0x7fff));
        importList.setMaximumSize(new Dimension(0x7fff, 0x7fff));
        importList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    importDeleteButton.setEnabled(importList.getSelectedValue() != null);
                }
            });

        JScrollPane importScroll = new JScrollPane(importList);
        importScroll.setPreferredSize(new Dimension(0x7fff, 0x7fff));
        importScroll.setMaximumSize(new Dimension(0x7fff, 0x7fff));

        JPanel importPanel = OptionsPanel.createHorizontalPanel();
        JPanel importButtons = OptionsPanel.createVerticalPanel();
        importPanel.add(importScroll);

        importAddButton = ide.createButton("Add");
        importButtons.add(importAddButton);
        importAddButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    //
                    // add-new action
                    //
                    try {
                        // The chooser is filtered by a .jar glob. A null result means nothing was
                        // chosen and the list stays as it is; an IDEError from the chooser is
                        // ignored.
                        File[] files = ide.getFileChooser()
                                          .chooseFiles(Util.globPattern(
                                                ".jar"),
                                ide.getResourceString("TitleAddJarFile"), "importJar",
                                null, 0);

                        if (files == null) {
                            return;
                        }

                        for (int i = 0; i < files.length; i++) {
                            // Paths are stored relative to the project file, in the same form the
                            // initial getImports list was converted to.
                            importFiles.addElement(Util.relativePath(files[i], project.getFile()));
                        }

                        importList.setListData(importFiles);
                    } catch (IDEError idee) {
                    }
                }
            });

        importDeleteButton = ide.createButton("Delete");
        importDeleteButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    //
                    // delete selected
                    //
                    importFiles.remove(importList.getSelectedValue());
                    importList.setListData(importFiles);
                }
            });

        // An empty list starts with Delete disabled. Otherwise the first entry is selected, so
        // Delete has a target from the start.
        if (importFiles.size() == 0) {
            importDeleteButton.setEnabled(false);
        } else {
            importList.setSelectedIndex(0);
        }

        importButtons.add(importDeleteButton);

        JButton importsEditButton = ide.createButton("Edit");
        importsEditButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    //
                    // edit imports
                    //
                    SimpleEditDialog dlg = new SimpleEditDialog(ide, dialog,
                            ide.getResourceString("ProjectImportsLabel"),
                            "ProjectImportsEditDialog", importFiles);
                    // editText returns null when the edit is abandoned. Otherwise its vector
                    // replaces importFiles entirely.
                    Vector v = dlg.editText();

                    if (v == null) {
                        return;
                    }

                    importFiles = v;
                    importList.setListData(importFiles);
                }
            });
        importButtons.add(importsEditButton);


        importPanel.add(importButtons);
        //
        // alx imports list
        //
        JLabel alxLabel = new JLabel(ide.getResourceString("ProjectAlxImportsLabel"));
        // The .alx list below repeats the import list's Add, Delete and Edit wiring over alxFiles,
        // with a .alx filter.
        alxFiles = Util.relativePaths(project.getAlxImports(), project.getFile());

        alxList = new JList(alxFiles);
        alxList.setPreferredSize(new Dimension(0x7fff, 0x7fff));
        alxList.setMaximumSize(new Dimension(0x7fff, 0x7fff));
        alxList.addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    alxDeleteButton.setEnabled(alxList.getSelectedValue() != null);
                }
            });

        JScrollPane alxScroll = new JScrollPane(alxList);
        alxScroll.setPreferredSize(new Dimension(0x7fff, 0x7fff));
        alxScroll.setMaximumSize(new Dimension(0x7fff, 0x7fff));

        JPanel alxPanel = OptionsPanel.createHorizontalPanel();
        JPanel alxButtons = OptionsPanel.createVerticalPanel();
        alxPanel.add(alxScroll);

        alxAddButton = ide.createButton("Add");
        alxButtons.add(alxAddButton);
        alxAddButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    //
                    // add-new action
                    //
                    try {
                        File[] files = ide.getFileChooser()
                                          .chooseFiles(Util.globPattern(
                                                ".alx"),
                                ide.getResourceString("TitleAddAlxFile"), "importAlx",
                                null, 0);

                        if (files == null) {
                            return;
                        }

                        for (int i = 0; i < files.length; i++) {
                            alxFiles.addElement(Util.relativePath(files[i], project.getFile()));
                        }

                        alxList.setListData(alxFiles);
                    } catch (IDEError idee) {
                    }
                }
            });

        alxDeleteButton = ide.createButton("Delete");
        alxDeleteButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    //
                    // delete selected
                    //
                    alxFiles.remove(alxList.getSelectedValue());
                    alxList.setListData(alxFiles);
                }
            });

        if (alxFiles.size() == 0) {
            alxDeleteButton.setEnabled(false);
        } else {
            alxList.setSelectedIndex(0);
        }

        alxButtons.add(alxDeleteButton);

        JButton alxEditButton = ide.createButton("Edit");
        alxEditButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    //
                    // edit imports
                    //
                    SimpleEditDialog dlg = new SimpleEditDialog(ide, dialog,
                            ide.getResourceString("ProjectAlxImportsLabel"),
                            "ProjectAlxImportsEditDialog", alxFiles);
                    Vector v = dlg.editText();

                    if (v == null) {
                        return;
                    }

                    alxFiles = v;
                    alxList.setListData(alxFiles);
                }
            });
        alxButtons.add(alxEditButton);

        alxPanel.add(alxButtons);

        //==================================================================
        // compile page
        //
        //
        // parameter alias fields
        //
        aliasLabel = new JLabel(ide.getResourceString("ProjectOptionsAliasLabel"));
        aliasField = new JTextField();
        // Focus can leave the alias field only while Util.isAlphaNumeric accepts its text, with
        // underscore as the extra allowed character.
        aliasField.setInputVerifier(new InputVerifier() {
                //
                // Input verifier for Alias field, enforces a set of
                // allowed characters
                //
                public boolean verify(javax.swing.JComponent input) {
                    return Util.isAlphaNumeric(((JTextField) input).getText(), "_");
                }
            });
        // Pressing Enter in the alias field runs onOptionChanged, which puts the new value into
        // the command line.
        aliasField.addActionListener(verifier);

        //
        // quiet option checkbox
        //
        quietCheck = new JCheckBox(ide.getResourceString("ProjectOptionsQuiet"));
        // This box and each option box below share the verifier listener, so every click rebuilds
        // and re-applies the command line.
        quietCheck.addActionListener(verifier);

        //
        // noWarn option checkbox
        //
        noWarnCheck = new JCheckBox(ide.getResourceString("ProjectOptionsNoWarn"));
        noWarnCheck.addActionListener(verifier);

        //
        // deprecation option checkbox
        //
        deprecationCheck = new JCheckBox(ide.getResourceString(
                    "ProjectOptionsDeprecation"));
        deprecationCheck.addActionListener(verifier);

        //
        // warning option checkbox
        //
        warningCheck = new JCheckBox(ide.getResourceString("ProjectOptionsRapcWarning"));
        warningCheck.addActionListener(verifier);

        //
        // no convert for png files
        //
        noConvertPngCheck = new JCheckBox(ide.getResourceString(
                    "ProjectOptionsNoConvertPng"));
        noConvertPngCheck.addActionListener(verifier);

        //
        // verbose option checkbox
        //
        verboseCheck = new JCheckBox(ide.getResourceString("ProjectOptionsVerbose"));
        verboseCheck.addActionListener(verifier);

        //
        // optimize option checkbox
        //
        optimizeCheck = new JCheckBox(ide.getResourceString("ProjectOptionsOptimize"));
        optimizeCheck.addActionListener(verifier);

        optimizePackageCheck = new JCheckBox(ide.getResourceString(
                    "ProjectOptionsOptimizePackage"));
        optimizePackageCheck.addActionListener(verifier);

        //
        // no main option checkbox
        //
        noMainCheck = new JCheckBox(ide.getResourceString("ProjectOptionsNoMain"));
        noMainCheck.addActionListener(verifier);

        //
        // rapc all options input field
        //
        JLabel rapcAllLabel = new JLabel(ide.getResourceString(
                    "ProjectOptionsRapcAllLabel"));
        allOptionsField = new JTextField();
        // Any text is accepted, and no listener is attached here. Typed flags are not spread onto
        // the boxes at once, but buildOptions appends whatever the field holds beyond the boxes'
        // own flags the next time the line is built.
        allOptionsField.setInputVerifier(new InputVerifier() {
                // accepts any text
                public boolean verify(javax.swing.JComponent input) {
                    return true;
                }
            });

        // "on-load" field and Run button.
        JLabel onLoadLabel = new JLabel(ide.getResourceString(
                    "ProjectOptionsOnLoadLabel"));
        onLoadField = new JTextField(project.getOnLoadOption());

        JButton onLoadRun = ide.createButton("Run");
        onLoadRun.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    runTextCommand(onLoadField);
                }
            });

        JPanel onLoadPanel = OptionsPanel.createHorizontalPanel();
        onLoadPanel.add(onLoadField);
        onLoadPanel.add(onLoadRun);

        //
        // The RAPC option to treat variable suppression as an error
        //
        varAsErrorCheck = new JCheckBox(ide.getResourceString(
                    "ProjectOptionsTreatWarningsAsErrors"));
        varAsErrorCheck.addActionListener(verifier);

        //
        // The RAPC option to suppress variable suppression (qualified using a space
        // delimited list)
        //
        varSuppressLabel = new JLabel(ide.getResourceString(
                    "ProjectOptionsVarSuppressLabel"));
        nowxField = new JTextField();
        // Accepts letters, digits and spaces, so the field can hold a space-delimited list.
        nowxField.setInputVerifier(new InputVerifier() {
                //
                // Input verifier for No-wx field, enforces a set of
                // allowed characters
                //
                public boolean verify(javax.swing.JComponent input) {
                    return Util.isAlphaNumericWithSpaces(((JTextField) input).getText());
                }
            });
        nowxField.addActionListener(verifier);
        // This call comes only now because applyOptions sets every option box, the alias and nowx
        // fields and the all-options field, all of which are created above.
        applyOptions(project.getOptions());

        //==================================================================
        // RIM page
        //
        ribbonPositionLabel = new JLabel(ide.getResourceString("ProjectRibbonPosition"));
        ribbonNoneCheck = new JCheckBox(ide.getResourceString(
                    "ProjectCheckBoxRibbonPositionNone"));
        ribbonPositionField = new WholeNumberField(project.getRibbonPosition(), 10);
        // The listener is registered before setSelected, so a stored position of 0, which stands
        // for no ribbon position, disables the number field at once.
        ribbonNoneCheck.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    ribbonPositionField.setEnabled(!ribbonNoneCheck.isSelected());
                }
            });
        ribbonNoneCheck.setSelected(project.getRibbonPosition() == 0);

        JPanel ribbonPositionBox = new JPanel();
        ribbonPositionBox.setLayout(new BoxLayout(ribbonPositionBox, BoxLayout.X_AXIS));
        ribbonPositionBox.add(ribbonNoneCheck);
        ribbonPositionBox.add(ribbonPositionField);

        //
        // start-up tier selection
        //
        startupTierLabel = new JLabel(ide.getResourceString("ProjectStartupTier"));

        Vector startupTierItems = new Vector();

        // Eight tier labels, ProjectStartupTier0 to ProjectStartupTier7, are created, and the
        // combo index is the tier number itself.
        for (int i = 0; i < 8; i++) {
            startupTierItems.addElement(ide.getResourceString("ProjectStartupTier" + i));
        }

        int tier = project.getStartupTier();
        startupTierCombo = new JComboBox(startupTierItems);
        startupTierCombo.setSelectedIndex(tier);

        // Without extra settings, tiers below 6 are shown but locked; confirm also raises such
        // tiers to 6.
        if (!ide.getExtraSettings()) {
            if (tier < 6) {
                startupTierCombo.setEnabled(false);
            } else {
                startupTierCombo.setEnabled(true);
            }
        }

        //
        // application title bundle
        //
        resourceCheckBox = new JCheckBox(ide.getResourceString(
                    "ProjectTitleResourceCheckBox"));
        resourceBundleLabel = new JLabel(ide.getResourceString(
                    "ProjectTitleResourceBundleLabel"));
        resourceDescriptionLabel = new JLabel(ide.getResourceString(
                    "ProjectResourceDescriptionLabel"));
        resourceIdLabel = new JLabel(ide.getResourceString(
                    "ProjectTitleResourceIdLabel"));

        resourceDescriptionCombo = new JComboBox();

        //--- this is the place to set up selections ...
        loadResourceBundles(project);

        // A further blank item is placed at index 0 and selected, so the combo starts on a blank
        // entry before the stored bundle's keys are loaded just below.
        resourceBundleCombo.insertItemAt("", 0);
        resourceBundleCombo.setSelectedIndex(0);

        //
        //Path of the .rrh, bundle name
        //
        String rrhPath = project.resolveTitleBundlePath();
        String bundleName = project.getTitleResourceBundleName();

        // Keys come from the project's stored bundle path rather than from findPath, so the saved
        // key selection is restored before any combo event.
        loadResourceIds(rrhPath, bundleName);

        //
        //Add listener to the combo
        //
        resourceBundleCombo.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // This listener is attached only after the initial fill, so that fill does not
                    // call onBundleSelected. Later selection changes made by loadResourceBundles
                    // do reach it.
                    JComboBox combo = (JComboBox) e.getSource();
                    String title = (String) combo.getSelectedItem();

                    // A null item can arrive while the combo is being emptied, and it is ignored.
                    if (title == null) {
                        return;
                    }

                    onBundleSelected(title);
                }
            });

        resourceCheckBox.addChangeListener(new ChangeListener() {
                public void stateChanged(ChangeEvent e) {
                    boolean enabled = resourceCheckBox.isSelected();
                    resourceBundleLabel.setEnabled(enabled);
                    resourceDescriptionLabel.setEnabled(enabled);
                    resourceBundleCombo.setEnabled(enabled);
                    resourceIdLabel.setEnabled(enabled);
                    resourceIdCombo.setEnabled(enabled);
                    resourceDescriptionCombo.setEnabled(enabled);
                }
            });
        // The listener is added before setSelected. updateForType at the end of the constructor
        // also sets the same enable states from this box.
        resourceCheckBox.setSelected(project.hasTitleResourceBundle());

        //============================= Panels & Tabs ================================
        // component groups
        //
        propertiesComponents = new JComponent[] {
                titleLabel, titleField, versionLabel, versionField, vendorLabel,
                vendorField, descriptionLabel, descriptionField, alwaysBuildCheck,
                excludeFromBuildAllCheck
            };

        applicationComponents = new JComponent[] {
                labelProjectType, projectTypeCombo, entryLabel, entryCombo,
                midletClassLabel, midletClassField, OptionsPanel.createSeparator(),
                ribbonPositionLabel, ribbonPositionBox, systemModuleCheck,
                runOnStartupCheck, startupTierLabel, startupTierCombo
            };

        resourceComponents = new JComponent[] {
                resourceCheckBox, resourceBundleLabel, resourceBundleCombo,
                resourceIdLabel, resourceIdCombo, resourceDescriptionLabel,
                resourceDescriptionCombo
            };

        compileComponents = new JComponent[] {
                quietCheck, noWarnCheck, deprecationCheck, noConvertPngCheck,
                noMainCheck, aliasLabel, aliasField
            };

        // The build and RIM groups are disabled in a loop by updateForType for entry-point types,
        // so any widget added to either array is switched off with them.
        buildComponents = new JComponent[] {
                outputFileLabel, outputFileField, preBuildLabel, preBuildPanel,
                postBuildLabel, postBuildPanel, cleanBuildLabel, cleanBuildPanel,
                importsLabel, importPanel, alxLabel, alxPanel
            };

        rimComponents = new JComponent[] {
                autoRestartCheck, optimizeCheck, optimizePackageCheck, warningCheck,
                verboseCheck, noImportCheck, listingCheck,
                OptionsPanel.createSeparator(), varAsErrorCheck, varSuppressLabel,
                nowxField, OptionsPanel.createSeparator(), defsLabel, defFilesField,
                OptionsPanel.createSeparator(), nativeDefinesLabel, nativeDefinesField,
                OptionsPanel.createSeparator(), rapcAllLabel, allOptionsField,
                onLoadLabel, onLoadPanel
            };

        //============================= Establish pages, tabs ======================
        //
        String[] titles = {
                "ProjectOptionsProperties", "ProjectOptionsApplication",
                "ProjectOptionsResources", "ProjectOptionsCompile",
                "ProjectOptionsBuild", "ProjectOptionsRIM"
            };
        // The rows line up with titles: one array per tab, in the same order.
        JComponent[][] contents = {
                propertiesComponents, applicationComponents, resourceComponents,
                compileComponents, buildComponents, rimComponents
            };

        // RIM is the last tab in both arrays, so lowering the count by one hides it without
        // reordering anything.
        int panels = titles.length;

        if (!ide.getExtraSettings()) {
            --panels; // hide the 'RIM' tab
        }

        // One flag per tab, in the same order, passed to initDialogTabs along with the titles and
        // contents.
        boolean[] filler = {
                true, true, true, true, false, true
            };
        initDialogTabs(ide, "ProjectPropertiesDialog",
            Util.format1(ide.getResourceString("TitleProjectProperties"),
                project.getDisplayName()), "ProjectProperties", titles, contents, filler,
            panels);

        //===================================== Final setup ==========================
        //
        // update the combo and enable/disable the elements as per the current type
        //
        projectTypeCombo.setSelectedIndex(typeToComboIndex(project.getType()));
        updateForType(project.getType());
    }

    //
    // Update the components from the project, used when a new project is selected
    //
    void refreshFromProject() {
        // Copies settings from the selected entry target, not from the edited project; the local
        // variable hides the field. With no target, the method returns and changes nothing.
        WorkspaceProjectNode project = getSelectedEntry();

        if (project == null) {
            return;
        }

        versionField.setText(project.getVersion());
        vendorField.setText(project.getVendor());
        descriptionField.setText(project.getDescription());
        // This also resets the option boxes and the all-options field from the target's option
        // string.
        applyOptions(project.getOptions());
        onLoadField.setText(project.getOnLoadOption());
        preBuildField.setText(project.getPreBuild());
        postBuildField.setText(project.getPostBuild());
        cleanBuildField.setText(project.getCleanBuild());
        listingCheck.setSelected(project.isListing());
        alwaysBuildCheck.setSelected(project.isAlwaysBuild());
        excludeFromBuildAllCheck.setSelected(project.isExcludeFromBuildAll());

        defFilesField.setText(Util.joinElements(
                Util.relativePaths(project.getDefFiles(), project.getFile())));
        // Both path lists are rebuilt from the target, relative to the target's own file.
        importFiles = Util.relativePaths(project.getImports(), project.getFile());
        importList.setListData(importFiles);

        alxFiles = Util.relativePaths(project.getAlxImports(), project.getFile());
        alxList.setListData(alxFiles);

        nativeDefinesField.setText(project.getNativeDefines());
    }

    /**
     * Enables widgets by project type code. Codes 0, 3 and 5 are applications using the
     * CLDC-arguments label; 1 and 4 are MIDlet applications that may not run at startup; 2 is a
     * library. Any other code leaves isApplication false, as for a library, and does not relabel.
     * For example, type 4 unchecks run-on-startup, disables the build and RIM groups, and fills
     * the entry list with type-1 projects.
     */
    void updateForType(int type) {
        boolean isApplication = false;
        boolean canRunOnStartup = true;

        switch (type) {
            case 0: // CLDC application
            case 3: // CLDC entry point
            case 5: // ECMAScript
                isApplication = true;
                midletClassLabel.setText(ide.getResourceString("ProjectCLDCArgsLabel"));

                break;

            case 1: // J2ME Midlet
            case 4: // J2ME Midlet entry point
                isApplication = true;
                canRunOnStartup = false;
                midletClassLabel.setText(ide.getResourceString("ProjectMidletClassLabel"));

                break;

            case 2: // Library
                isApplication = false;

                break;
        }

        midletClassLabel.setEnabled(isApplication);
        midletClassField.setEnabled(isApplication);
        titleLabel.setEnabled(isApplication);
        titleField.setEnabled(isApplication);
        ribbonPositionLabel.setEnabled(isApplication);
        ribbonNoneCheck.setEnabled(isApplication);
        // The ribbon number field needs both an application type and a cleared none box.
        ribbonPositionField.setEnabled(isApplication && !ribbonNoneCheck.isSelected());
        resourceCheckBox.setEnabled(isApplication);
        systemModuleCheck.setEnabled(isApplication);
        // The no-import box works the other way round: it is usable only when the type is not an
        // application.
        noImportCheck.setEnabled(!isApplication);

        // The resource combos follow the resource box's checked state, not isApplication, so a box
        // left checked keeps its combos enabled even when the box itself is disabled.
        boolean isSelected = resourceCheckBox.isSelected();
        resourceBundleLabel.setEnabled(isSelected);
        resourceDescriptionLabel.setEnabled(isSelected);
        resourceBundleCombo.setEnabled(isSelected);
        resourceIdLabel.setEnabled(isSelected);
        resourceIdCombo.setEnabled(isSelected);
        resourceDescriptionCombo.setEnabled(isSelected);

        runOnStartupCheck.setEnabled(canRunOnStartup);

        // A MIDlet type clears any run-on-startup choice, so confirm stores false for it.
        if (!canRunOnStartup) {
            runOnStartupCheck.setSelected(false);
        }

        autoRestartCheck.setEnabled(isApplication);
        startupTierCombo.setEnabled(canRunOnStartup && runOnStartupCheck.isSelected());
        startupTierLabel.setEnabled(canRunOnStartup && runOnStartupCheck.isSelected());

        boolean isEntryPoint;

        // Only codes 3 and 4 count as entry points.
        switch (type) {
            case 3:
            case 4:
                isEntryPoint = true;
                break;
            default:
                isEntryPoint = false;
                break;
        }

        alwaysBuildCheck.setEnabled(!isEntryPoint);

        for (int i = 0; i < buildComponents.length; i++) {
            buildComponents[i].setEnabled(!isEntryPoint);
        }

        for (int i = 0; i < rimComponents.length; i++) {
            rimComponents[i].setEnabled(!isEntryPoint);
        }

        // A non-empty VersionOverride workspace property locks the version widgets whatever the
        // type; VendorOverride does the same for the vendor widgets below.
        if (filesContents.getProperties().getStringProperty("VersionOverride").length() != 0) {
            versionLabel.setEnabled(false);
            versionField.setEnabled(false);
        } else {
            versionLabel.setEnabled(!isEntryPoint);
            versionField.setEnabled(!isEntryPoint);
        }

        if (filesContents.getProperties().getStringProperty("VendorOverride").length() != 0) {
            vendorLabel.setEnabled(false);
            vendorField.setEnabled(false);
        } else {
            vendorLabel.setEnabled(!isEntryPoint);
            vendorField.setEnabled(!isEntryPoint);
        }

        descriptionLabel.setEnabled(!isEntryPoint);
        descriptionField.setEnabled(!isEntryPoint);
        // The entry list is rebuilt on every type change. Clearing both the combo and the vector
        // keeps the combo items and entryCandidates aligned by index.
        entryCombo.removeAllItems();
        entryCandidates.clear();

        entryCombo.setEnabled(isEntryPoint);
        entryLabel.setEnabled(isEntryPoint);

        switch (type) {
            case 3: // CLDC entry point: offer CLDC applications
                // Candidates exclude the edited project itself, so a project is never offered as
                // its own entry target.
                for (int ii = 0; ii < filesContents.getProjectCount(); ii++) {
                    WorkspaceProjectNode pn = filesContents.getProject(ii);

                    if ((pn.getType() == 0) &&
                            (this.project != pn)) {
                        entryCandidates.addElement(pn);
                    }
                }
                break;
            case 4: // J2ME Midlet entry point: offer J2ME Midlets
                for (int ii = 0; ii < filesContents.getProjectCount(); ii++) {
                    WorkspaceProjectNode pn = filesContents.getProject(ii);

                    if ((pn.getType() == 1) &&
                            (this.project != pn)) {
                        entryCandidates.addElement(pn);
                    }
                }
                break;
        }

        // Candidates are sorted case-insensitively by display name before the combo is filled from
        // the same vector, so combo positions match vector positions.
        Util.sortWith(entryCandidates,
            new Comparator() {
                public int compare(Object o1, Object o2) {
                    return ((WorkspaceProjectNode) o1).getDisplayName()
                                                      .compareToIgnoreCase(((WorkspaceProjectNode) o2).getDisplayName());
                }
            });

        for (int i = 0; i < entryCandidates.size(); i++) {
            entryCombo.addItem(((WorkspaceProjectNode) entryCandidates.elementAt(i))
                       .getDisplayName());
        }

        // Reselects the stored target once the list has been rebuilt.
        updateEntry();
    }

    /**
     * Selects the stored entry target by display name, or clears the selection when there is none.
     * It then reloads bundle names for the selected target or, when there is none, for the edited
     * project.
     */
    void updateEntry() {
        WorkspaceProjectNode entryFor = project.getEntryFor();
        entryCombo.setSelectedItem((entryFor == null) ? null : entryFor.getDisplayName());
        loadResourceBundles(getSelectedEntry());
    }

    /**
     * Turns the combo index into a project through entryCandidates. No selection gives index -1,
     * and any index outside the vector raises ArrayIndexOutOfBoundsException, which becomes null.
     */
    WorkspaceProjectNode getSelectedEntry() {
        try {
            return (WorkspaceProjectNode) entryCandidates.elementAt(entryCombo.getSelectedIndex());
        } catch (ArrayIndexOutOfBoundsException aiobe) {
        }

        return null;
    }

    /**
     * Validates the input, then writes every widget into the project in order. A MIDlet type with
     * an empty class field shows an error and returns before anything is written or cancel() runs.
     */
    void confirm() {
        // verify type specific info
        switch (comboIndexToType(projectTypeCombo.getSelectedIndex())) {
            case 1: // J2ME Midlet
            case 4: // J2ME Midlet entry point

                if (midletClassField.getText().length() == 0) {
                    ide.showErrorResource("ErrorMidletNoClass");

                    return;
                }

                break;
        }

        // parameters to project
        //
        project.setType(comboIndexToType(projectTypeCombo.getSelectedIndex()));
        project.setListing(listingCheck.isSelected());
        project.setAlwaysBuild(alwaysBuildCheck.isSelected());
        project.setExcludeFromBuildAll(excludeFromBuildAllCheck.isSelected());
        project.setRunOnStartup(runOnStartupCheck.isSelected());
        project.setAutoRestart(autoRestartCheck.isSelected());

        //
        // resource IDS
        //
        if (resourceCheckBox.isSelected()) {
            // The bundle path, stored relative to the project file, and the bundle name are set
            // only when findPath resolves the chosen title; otherwise the project's previous
            // bundle stays.
            String chosenResourceBundle = "";
            Object chosenBundle = resourceBundleCombo.getSelectedItem();

            if (chosenBundle != null) {
                chosenResourceBundle = chosenBundle.toString();
            }

            String path = getResourcePath(project, chosenResourceBundle);

            if (path != null) {
                String relativePath = Util.relativePathOf(path, project.getFile());
                project.setTitleResourceBundlePath(relativePath);
                project.setTitleResourceBundleName(chosenResourceBundle);
            }

            String key = "";
            String desc = "";

            Object chosenKey = resourceIdCombo.getSelectedItem();
            Object chosenDesc = resourceDescriptionCombo.getSelectedItem();

            if (chosenKey != null) {
                key = chosenKey.toString();
            }

            if (chosenDesc != null) {
                desc = chosenDesc.toString();
            }

            try {
                // The key and description are stored only if the key is in resourceIds, the map
                // from the last loadResourceIds. A key absent from that map leaves the previous
                // values unchanged.
                if (key.length() != 0) {
                    //
                    //This requires the id
                    //
                    Integer resourceId = (Integer) resourceIds.get(key);

                    if (resourceId != null) {
                        project.setTitleResourceBundleKey(key);
                        project.setTitleResourceBundleDescription(desc);
                    }
                }
            } catch (NumberFormatException nfe) {
            }
        } else {
            // Unticking the resource box clears every title-bundle setting.
            project.setTitleResourceBundlePath("");
            project.setTitleResourceBundleName("");
            project.setTitleResourceBundle("");
            project.setTitleResourceBundleKey("");
            project.setTitleResourceBundleDescription("");
        }

        // Position 0 is how "none" is stored, matching the constructor, which reads 0 as none.
        if (ribbonNoneCheck.isSelected()) {
            project.setRibbonPosition(0);
        } else {
            project.setRibbonPosition(ribbonPositionField.getValue());
        }

        project.setSystemModule(systemModuleCheck.isSelected());
        project.setNoImport(noImportCheck.isSelected());
        project.setDefFiles(Util.splitSemicolons(defFilesField.getText()));

        // The import and alx lists are copied element by element from the list models into fresh
        // vectors.
        Vector v = new Vector();
        ListModel model = importList.getModel();

        for (int i = 0; i < model.getSize(); i++) {
            v.addElement(model.getElementAt(i));
        }

        project.setImports(v);

        v = new Vector();
        model = alxList.getModel();

        for (int i = 0; i < model.getSize(); i++) {
            v.addElement(model.getElementAt(i));
        }

        project.setAlxImports(v);

        project.setNativeDefines(nativeDefinesField.getText());
        project.setMidletClass(midletClassField.getText());
        project.setPreBuild(preBuildField.getText());
        project.setPostBuild(postBuildField.getText());
        project.setCleanBuild(cleanBuildField.getText());
        project.setTitle(titleField.getText());
        project.setOutputFileName(outputFileField.getText());
        project.setVersion(versionField.getText());
        project.setOnLoadOption(onLoadField.getText());
        project.setVendor(vendorField.getText());
        project.setDescription(descriptionField.getText());
        // The saved option line is rebuilt from the widgets plus the leftover all-options text.
        project.setOptions(getOptions());
        // The entry link is cleared for every type and set again below only for the entry-point
        // types 3 and 4.
        project.assignEntryFor(null);

        // tier
        int tier = startupTierCombo.getSelectedIndex();

        // For example, tier 3 without extra settings is raised to 6; an error names the new tier,
        // and the combo moves to 6 before the tier is saved.
        if (!ide.getExtraSettings() && (tier < 6)) {
            tier = 6;
            ide.showErrorWithArg("ErrorRunLevelTooHigh", "" + tier);
            startupTierCombo.setSelectedIndex(tier);
        }

        project.setStartupTier(tier);

        switch (project.getType()) {
            case 3: // CLDC entry point
            case 4: // J2ME Midlet entry point
                project.assignEntryFor(getSelectedEntry());
                break;
        }

        // An always-build project is added to the workspace's active projects.
        if (project.isAlwaysBuild()) {
            filesContents.addActiveProject(project);
        }

        // If another project depends on this one, a non-library type is turned back into a library
        // (2) after an error naming the first such project; the loop stops at that first match.
        if (project.getType() != 2) {
            //
            // You may not make a library a non-library if any projects depend on
            // it.  ensure that they are all libraries.
            //
            for (int i = 0; i < filesContents.getProjectCount(); i++) {
                WorkspaceProjectNode other = filesContents.getProject(i);

                if (other.dependsOn(project)) {
                    ide.showErrorWith2Args("ErrorMustBeLibrary",
                        other.getDisplayName(), project.getDisplayName());
                    project.setType(2);

                    break;
                }
            }
        }

        // Reached only after every setter above has run.
        cancel();
    }
}
