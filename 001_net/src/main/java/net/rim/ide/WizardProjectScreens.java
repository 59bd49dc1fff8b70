package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.ButtonGroup;
import javax.swing.InputVerifier;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * Wizard screens for setting up a new project.
 */
class WizardProjectScreens extends WizardHelpScreens {

    /**
     * Supplies the type, display name and output file name, and receives every option when the
     * wizard finishes.
     */
    private WorkspaceProjectNode projectNode;

    /**
     * Resource keys of the screen titles.
     */
    private String[] titleKeys;

    /**
     * The components shown on each screen of the wizard.
     */
    private JComponent[][] screenRows;
    /**
     * Holds one flag per screen, parallel to screenRows; it is passed to initialize together with
     * titleKeys.
     */
    private boolean[] rowVisible;
    /**
     * Starts at KIND_EMPTY to match emptyRadio, which createControls selects, because that
     * setSelected fires no action event.
     */
    private int selectedKind = KIND_EMPTY;

    /**
     * Values stored in selectedKind; only KIND_TEMPLATE and KIND_EXAMPLE lead to a file being
     * copied.
     */
    private static final int KIND_EMPTY = 0;
    private static final int KIND_TEMPLATE = 1;
    private static final int KIND_EXAMPLE = 2;

    /**
     * Names of the sample sources opened through ide.openSample; each also serves as the default
     * file name when nameField is left empty.
     */
    private static final String sampleFileName = "MidletSample.java";
    private static final String templateFileName = "MidletTemplate.java";
    private static final String copyrightTag = "AUTO_COPYRIGHT_SUB_TAG";

    // Controls.
    private JRadioButton emptyRadio;
    private JRadioButton templateRadio;
    private JRadioButton exampleRadio;
    private JRadioButton commentsYesRadio;
    private JRadioButton commentsNoRadio;
    private JTextField nameField;

    private JCheckBox alwaysBuildBox;
    private JCheckBox excludeFromBuildAllBox;
    private JCheckBox runOnStartupBox;
    private JCheckBox systemModuleBox;
    private JLabel outputFileNameLabel;
    private JTextField outputFileNameField;


    /**
     * Set by configureForType to enable systemModuleBox; it stays false for type 2 and for unknown
     * types.
     */
    private boolean systemModuleAllowed;
    /**
     * Cleared only for types 1 and 4, which disables runOnStartupBox.
     */
    private boolean runOnStartupAllowed = true; 

    /**
     * Set only for type 3; it disables alwaysBuildBox.
     */
    private boolean libraryOnly;


    /**
     * Constructor.
     *
     * @param _ide A reference to the primary IDE object
     * @param node The project node that the wizard will be setting up
     */
    WizardProjectScreens(IDE _ide, WorkspaceProjectNode node) {
        super(_ide);

        // Any failure during setup is shown as an error message instead of being thrown, which can
        // leave the wizard partly built.
        try {
            projectNode = node;

            // Initalize the controls.
            createControls();

            // Set up the title key, and screens.
            configureForType();

            // Layout the wizard.
            setupLayout();

            // Initialize template mode.
            setTemplateMode(false);

        } catch (Throwable t) {
            ide.showError(t.toString());
        }
    }

    /**
     * Unknown project types leave the arrays null, so nothing is handed to initialize.
     */
    void setupLayout() {
        if ((titleKeys == null) || (screenRows == null) || (rowVisible == null)) {
            // Nothing to lay out for an unrecognized project type.
            return;
        }

        initialize(ide, "name", ide.getString("OWProjectTitle"), // wizard name
                "help", // dialog help topic
                titleKeys, screenRows, rowVisible);
    }

    /**
     * Checks run in this order: the superclass check, then verifyInputs, then the file copy. A
     * failed copy returns false before any setter runs, so the node's build options stay
     * unchanged.
     */
    boolean confirmFinish() throws IDEError {

        boolean complete = super.confirmFinish();
        if (!complete)
            return false;

        int type = projectNode.getType();

        if (!verifyInputs()) {
            return false;
        }

        switch (type) {
            // Only type 1 creates a source file; type 4 shows the same screens but falls to the
            // default branch here.
            case 1: // midlet project

                // Get the name of the midlet from the screens.
                String name = "";

                if (selectedKind == KIND_EXAMPLE)
                    name = getFileNameOrDefault(sampleFileName);
                else
                    name = getFileNameOrDefault(templateFileName);

                // Remove the .java extension if it was entered.
                String className = name;
                // Worked examples: "Hello.java" gives className "Hello", and "Hello" becomes the
                // file name "Hello.java" with className "Hello". The length check keeps a bare
                // ".java" from becoming an empty class name.
                if (name.endsWith(".java")) {
                    if (className.length() > 5) {
                        className = className.substring(0, className.length() - 5);
                    }
                } else {
                    name = name + ".java";
                }

                if ((selectedKind == KIND_EXAMPLE) || (selectedKind == KIND_TEMPLATE)) {
                    try {
                        // The new source file is placed in the same directory as the project file.
                        String projectDir = projectNode.getFile().getParent();
                        File f = new File(projectDir + File.separator + name);

                        // A package can only be read when the workspace already has a node for
                        // this file; otherwise the root package is used.
                        WorkspaceFileNode fileNode = projectNode.findFileNode(f);
                        String pakkage = null;
                        if (fileNode != null)
                            pakkage = ide.requireWorkspaceFiles().nameToPackage(fileNode);
                        if (pakkage == null) // default to the root package
                            pakkage = "";
                        // Strip any leading dots from the package.
                        while (pakkage.startsWith(".")) {
                            pakkage = pakkage.substring(1, pakkage.length());
                        }
                        // For example, package "com.x" and class "Hello" give "com.x.Hello"; an
                        // empty package leaves "Hello".
                        if (pakkage.length() > 0)
                            className = pakkage + "." + className;
                        // The class name is set before the copy, so it stays set even when the
                        // copy throws and false is returned.
                        projectNode.setClassName(className);

                        if (selectedKind == KIND_EXAMPLE) {
                            copyTemplate(sampleFileName, f, pakkage);
                        } else {
                            copyTemplate(templateFileName, f, pakkage);
                        }

                    } catch (Exception ioe) {
                        ioe.printStackTrace();
                        ide.showError(ioe.toString());
                        return false;
                    }

                }
                break;

            default:
                break;
        }

        // These options are applied for every project type, including an empty midlet and unknown
        // types.
        projectNode.setAlwaysBuild(alwaysBuildBox.isSelected());
        projectNode.setExcludeFromBuildAll(excludeFromBuildAllBox.isSelected());
        projectNode.setRunOnStartup(runOnStartupBox.isSelected());
        projectNode.setSystemModule(systemModuleBox.isSelected());
        projectNode.setOutputFileName(outputFileNameField.getText());

        return true;
    }

    /**
     * Types 0, 3 and 5 share the application title, type 2 uses the library title, and types 1 and
     * 4 get three midlet screens; each of these four paths sets titleKeys.
     */
    private void configureForType() {
        int type = projectNode.getType();

        switch (type) {
            case 0:
            case 5:
                titleKeys = new String[]{"OWApplicationTitle"};
                systemModuleAllowed = true;
                setDefaultLayout();
                break;

            case 1:
            case 4:
                // The titles line up by index with the three rows of screenRows below: choose a
                // kind, name and comments, then build options.
                titleKeys = new String[]{"OWProjectMidletTitleChoose", "OWProjectMidletTitleExample", "OWProjectMidletTitleGeneral"};

                JLabel creationText = ide.createLabel("OWWhatKindOfMidletQuestion");
                JPanel rbPanel = OptionsPanel.createVerticalPanel();
                rbPanel.add(emptyRadio);
                rbPanel.add(templateRadio);
                rbPanel.add(exampleRadio);

                screenRows =
                        new JComponent[][]{
                            {creationText,
                             rbPanel,
                            },
                            {ide.createLabel("OWEnterFileName"), nameField,
                             ide.createLabel("OWAddCommentsLabel"), commentsYesRadio, commentsNoRadio,
                            },
                            {outputFileNameLabel, outputFileNameField,
                             alwaysBuildBox, excludeFromBuildAllBox, runOnStartupBox, systemModuleBox
                            }
                        };
                rowVisible = new boolean[]{true, true, true};
                systemModuleAllowed = true;
                runOnStartupAllowed = false;
                break;

            case 2:
                titleKeys = new String[]{"OWLibraryTitle"};
                systemModuleAllowed = false;
                setDefaultLayout();
                break;

            case 3:
                titleKeys = new String[]{"OWApplicationTitle"};
                systemModuleAllowed = true;
                libraryOnly = true;
                setDefaultLayout();
                break;
            default:
                break;
        }

        // These calls run after the switch, so they also apply to unknown types, where only
        // systemModuleBox ends up disabled.
        alwaysBuildBox.setEnabled(!libraryOnly);
        runOnStartupBox.setEnabled(runOnStartupAllowed);
        systemModuleBox.setEnabled(systemModuleAllowed);
    }

    /**
     * A single screen holding just the output file name and the build checkboxes.
     */
    private void setDefaultLayout() {
        screenRows = new JComponent[][]{{outputFileNameLabel, outputFileNameField,
                                         alwaysBuildBox, excludeFromBuildAllBox, runOnStartupBox, systemModuleBox}};
        rowVisible = new boolean[]{true};

    }

    /**
     * Returns true before the controls exist, so copying keeps comments by default.
     */
    private boolean wantsComments() {
        if (commentsYesRadio == null) // not initialized or initing
            return true;

        return commentsYesRadio.isSelected();
    }

    /**
     * An empty or null entry falls back to the sample's own name, in which case copyAndRewrite
     * leaves the class name unchanged.
     */
    private String getFileNameOrDefault(String _default) {
        String name = nameField.getText();

        if ((name == null) || (name.length() == 0))
            name = _default;

        return name;
    }

    /**
     * Must run after projectNode is set, because the checkbox labels and the output field read it,
     * and before configureForType, which places these controls on screens.
     */
    private void createControls() {
        // Create the radio buttons.
        emptyRadio = createRadioButton("OWEmptyMidletProject");
        templateRadio = createRadioButton("OWTemplateMidletProject");
        exampleRadio = createRadioButton("OWExampleMidletProject");

        ActionListener rbListener =
                new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        // The listener is attached only to the three kind radios, so the final
                        // else means exampleRadio.
                        JRadioButton rb = (JRadioButton) e.getSource();
                        if (rb.isSelected()) {
                            if (rb == emptyRadio) {
                                selectedKind = KIND_EMPTY;
                                setTemplateMode(false);
                            } else if (rb == templateRadio) {
                                selectedKind = KIND_TEMPLATE;
                                setTemplateMode(true);
                            } else {
                                selectedKind = KIND_EXAMPLE;
                                setTemplateMode(true);
                            }
                        }
                    }
                };

        emptyRadio.addActionListener(rbListener);
        exampleRadio.addActionListener(rbListener);
        templateRadio.addActionListener(rbListener);

        // setSelected fires no action event, so the constructor's later setTemplateMode(false) is
        // what disables the name and comment controls.
        emptyRadio.setSelected(true);

        // The group makes the three kinds mutually exclusive; selecting one fires the listener for
        // that button only.
        ButtonGroup group = new ButtonGroup();
        group.add(emptyRadio);
        group.add(templateRadio);
        group.add(exampleRadio);

        // Create the comment radio buttons.
        commentsYesRadio = createRadioButton("OWAddCommentsYes");
        commentsNoRadio = createRadioButton("OWAddCommentsNo");

        commentsYesRadio.setSelected(true);

        ButtonGroup tGroup = new ButtonGroup();
        tGroup.add(commentsYesRadio);
        tGroup.add(commentsNoRadio);

        // Create the midlet name verifier.
        nameField = new JTextField();
        // Runs when focus leaves the field. An empty name is accepted so the default applies;
        // "hello" fails the uppercase rule, and "Hello.java" fails because '.' is not a Java
        // identifier part.
        nameField.setInputVerifier(
                new InputVerifier() {
                    public boolean verify(JComponent input) {
                        String text = ((JTextComponent) input).getText();
                        int len = text.length();
                        if (len == 0)
                            return true;
                        for (int i = 0; i < len; i++) {
                            char c = text.charAt(i);

                            // Must start with uppercase.
                            if ((i == 0) && (!Character.isUpperCase(c))) {
                                ide.showError(ide.getString("OWMustStartWithUpperCaseMsg"));
                                return false;
                            }

                            // Must be a valid Java identifier character.
                            if (!Character.isJavaIdentifierPart(c)) {
                                ide.showError(ide.getString("OWInvalidCharMsg"));
                                return false;
                            }
                        }
                        return true;
                    }
                }
        );

        // for build option panel
        alwaysBuildBox = new JCheckBox(Util.format1(ide.getString("ProjectCheckBoxAlwaysBuild"), (Object) (projectNode.getDisplayName() + ".lst")));
        excludeFromBuildAllBox =
                new JCheckBox(Util.format1(ide.getString("ProjectCheckBoxExcludeFromBuildAll"), (Object) (projectNode.getDisplayName() + ".lst")));
        runOnStartupBox = new JCheckBox(ide.getString("ProjectCheckBoxRunOnStartup"));
        systemModuleBox = new JCheckBox(ide.getString("ProjectCheckBoxSystemModule"));
        outputFileNameLabel = new JLabel(ide.getString("ProjectOutputFileNameLabel"));
        // Pre-filled from the node; confirmFinish writes the edited text back.
        outputFileNameField = new JTextField(projectNode.getOutputFileName());

    }

    /**
     * Applies the user's comment choice to the shared static copier.
     */
    void copyTemplate(String fileToLoad, File f, String pakkage) throws IOException {
        copyAndRewrite(ide, fileToLoad, f, pakkage, wantsComments());
    }

    /**
     * Reads the sample line by line and writes each possibly rewritten line to f, overwriting any
     * existing file.
     */
    static void copyAndRewrite(IDE ide, String fileToLoad, File f, String pakkage, boolean keepComments) throws IOException {
        String name = null;
        String line = null;
        String replace = null;

        if (pakkage == null) // assume root package
            pakkage = "";
        // Strip any leading dots from the package.
        while (pakkage.startsWith(".")) {
            pakkage = pakkage.substring(1, pakkage.length());
        }


        // The class is renamed only when the target file name differs from the sample's name.
        boolean changeName = !f.getName().equals(fileToLoad);

        if (changeName) {
            // Edit the import and class name to match the selected/entered name.
            int extLen = ".java".length();
            // Both names drop a five-character extension. For example, "MidletTemplate.java"
            // copied to "Hello.java" gives name "MidletTemplate" and replace "Hello".
            name = fileToLoad.substring(0, fileToLoad.length() - extLen);
            replace = f.getName().substring(0, f.getName().length() - extLen);
        }

        BufferedReader br = null;
        FileWriter fw = null;
        br = ide.openSample(fileToLoad);

        fw = new FileWriter(f);

        boolean noComments = !keepComments;
        boolean inComment = false;

        // Only the first line starting with "package" is rewritten; later ones pass through
        // unchanged.
        boolean changedPackage = false; // only change the first occurrence in the file

        boolean changeCopyright = true;
        String RIMCopyright = ide.getString("RIMCopyright");

        while ((line = br.readLine()) != null) {

            if (!changedPackage &&
                line.startsWith("package")) {
                // For the root package, the declaration is replaced by an empty line.
                line = (pakkage.length() > 0) ? "package " + pakkage + ";" : "";
                changedPackage = true;
            }

            if (noComments) {
                // Drop single-line comments.
                if (line.trim().startsWith("//")) {
                    continue;
                }

                // Drop block comments, including the lines that open and close them.
                if (line.trim().startsWith("/*")) {
                    inComment = line.indexOf("*/", line.indexOf("/*") + 2) == -1;
                    continue;
                }

                // A line containing a closer ends the block and is dropped along with it.
                if (line.indexOf("*/") != -1) {
                    inComment = false;
                    continue;
                }

                if (inComment) {
                    continue;
                }
            }

            // replaceAll changes every match on each line and treats name as a regular expression.
            if (changeName) {
                // Edit import and class name to match selected/entered name.
                line = line.replaceAll(name, replace);
            }

            // Only the first line that contains the tag is rewritten, though every occurrence on
            // that line is replaced.
            if (changeCopyright) {
                if (line.indexOf(copyrightTag) != -1) {
                    line = line.replaceAll(copyrightTag, RIMCopyright);
                    changeCopyright = false;
                }
            }

            // Each line ends with '\n' whatever the platform's separator.
            fw.write(line);
            fw.write('\n');
        }
        fw.flush(); // Ensure everything is written.
        fw.close(); // Close after written.
    }


    /** Called by the IDE after show(): true when the wizard was finished and the project set up. */
    boolean isComplete() throws IDEError {
        // This calls confirmFinish again, so every call repeats the file copy and the option
        // setters.
        return confirmFinish();
    }

    /** The file name and comment choices apply only to a template or example midlet. */
    private void setTemplateMode(boolean on) {
        // Enabling and disabling here follows the kind listener; the selections themselves are
        // kept.
        nameField.setEnabled(on);
        commentsYesRadio.setEnabled(on);
        commentsNoRadio.setEnabled(on);
    }

    /**
     * The button text comes from the IDE's resource strings by key.
     */
    private JRadioButton createRadioButton(String resId) {
        return new JRadioButton(ide.getString(resId));
    }
}
