/*
 * Builds the IDE options dialog and writes the user's choices back to the IDE. The constructor
 * copies current values from the IDE and its settings into Swing controls. It wires listeners that
 * keep dependent controls consistent and that edit a pending font map. It then lays the controls
 * out in thirteen titled panels and passes them to initDialogTabs. confirm() pushes every
 * control's value into the settings or IDE setters, redisplays open windows with new colors and
 * fonts, and then calls cancel(). cancel() records which sub-tab of each tabbed pane was showing
 * so that the next dialog reopens on it, then defers to OptionsPanel.cancel().
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import net.rim.dwarf.KeyedNamed;

/**
 * The dialog in which the user sets the IDE options.
 */
class OptionsDialog extends OptionsPanel {
	/**
	 * The IDE whose settings are shown; the constructor's listeners and confirm() read and write
	 * through it.
	 */
	IDE ide;
	/**
	 * Fixed list behind communicationCombo; confirm() maps the combo's selected index back to the
	 * string at the same position, so the two must keep the same order.
	 */
	private Vector communicationTypes;
	JComboBox communicationCombo;
	/**
	 * Builds the first panel and saves its own profiles and active tab when confirm() and cancel()
	 * call into it.
	 */
	SimulatorOptions simulatorOptions;
	/**
	 * Supplies the shortcut panel; confirm() asks it to apply the edited accelerators.
	 */
	ShortCutOptions shortCutOptions;

	JCheckBox printStringsCheckBox;
	JCheckBox defaultHexCheckBox;
	JCheckBox expandArraysCheckBox;
	JCheckBox showSuperCheckBox;
	JCheckBox showWholeStringsCheckBox;
	JCheckBox displayArrayAsStringCheckBox;
	JCheckBox enableEditCheckBox;
	JCheckBox dontPromptMissingSourceCheckBox;
	JCheckBox closeDebugOpenedSourceCheckBox;
	JCheckBox closeActiveDebugOpenedSourceCheckBox;
	JCheckBox dontPromptMissingDebugInfoCheckBox;
	JCheckBox ignoreDuplicateClassCheckBox;
	JCheckBox ignoreBadDebugInfoCheckBox;
	JTextField signingHostField;
	JTextField signingPortField;
	/**
	 * Parallel to ide.getKeyList() by index; confirm() pairs keyCheckBoxes[i] with the key at
	 * position i, so the key list must not change while the dialog is open.
	 */
	JCheckBox[] keyCheckBoxes;

	JTextField deviceDirectoryField;

	JCheckBox rcsEnableCheckBox;
	JTextField rcsCheckOutCommandField;
	JCheckBox rcsMakeWritableCheckBox;
	JCheckBox rcsQuietCheckoutCheckBox;
	JTextField rcsIfCheckoutFailsCommandField;
	JCheckBox rcsBackgroundCheckBox;
	JTextField rcsRevertCommandField;
	JTextField rcsAddFileCommandField;

	JCheckBox autoSaveCheckBox;
	JCheckBox autoLoadCheckBox;
	JCheckBox workspaceBareProjectsCheckBox;
	JCheckBox workspaceFlatProjectsCheckBox;
	JCheckBox loadOnlyRecentFilesCheckBox;
	JCheckBox promptOnTooManyFilesCheckBox;
	JSlider autoSaveIntervalSlider;

	JButton editorMacrosButton;
	JButton javadocButton;
	JButton newJavaFileTemplateButton;

	JCheckBox askSearchWrapCheckBox;
	JCheckBox autoCompleteCheckBox;
	JCheckBox autoCompleteSuperCheckBox;
	JCheckBox autoCompleteClassCheckBox;
	JCheckBox autoCompleteObjectCheckBox;

	JCheckBox loadDebugInfoOnStartupCheckBox;
	JCheckBox modalClassLoadCheckBox;
	JCheckBox disableBrowserCheckBox;

	JCheckBox escapeClosesOutputCheckBox;

	JTextField tabSizeField;

	/**
	 * Lists ISO language codes; its selection is stored as the original locale in confirm().
	 */
	JComboBox localeCombo;
	JLabel localeLabel;
	JLabel localeNameLabel;
	JList allLocalesList;
	JList userLocalesList;
	/**
	 * Backs userLocalesList; the add button keeps it in sorted order and confirm() copies it out
	 * in that order.
	 */
	DefaultListModel userLocalesModel;
	JButton addIsoCodeButton;
	JButton removeIsoCodeButton;

	JTextField indentSizeField;

	JButton plainColorButton;
	JButton backgroundColorButton;
	JButton keywordColorButton;
	JButton javadocColorButton;
	JButton xmlColorButton;
	JButton numberColorButton;
	JButton literalColorButton;
	JButton braceMatchColorButton;
	JButton commentColorButton;

	JButton resourceEmptyButton;
	JButton resourceSelectionLineButton;
	JButton resourceShouldExistButton;
	JButton resourceNeedsTranslatingButton;

	JCheckBox dockingUseFrameCheckBox;
	JCheckBox beepWhenBuildDoneCheckBox;
	JCheckBox infoInDialogCheckBox;
	JCheckBox ignoreInterProjectCheckBox;
	JCheckBox ignoreImportedJarsCheckBox;
	/**
	 * One checkbox per non-hidden window, sorted by label; each carries its window name via
	 * setName, so confirm() relies on getName() rather than on position.
	 */
	JComponent[] dockingCheckBoxes;
	/**
	 * One checkbox per toolbar button in toolbar order, plus a final slot for the simulator
	 * drop-down; confirm() relies on that layout.
	 */
	JComponent[] toolbarCheckBoxes;

	/**
	 * Tab size when the dialog opened; confirm() compares the IDE's new tab size against it to
	 * decide whether open source windows need updating.
	 */
	int tabSize;
	/**
	 * The settings store read by the constructor and written by confirm().
	 */
	IDEProperties properties;

	/**
	 * Window names from the window manager; used for the docking checkboxes, the title map and the
	 * initial font map.
	 */
	Vector windowNames;
	/**
	 * Maps the localized title shown in fontWindowCombo to the internal window name that keys
	 * windowFonts and the settings.
	 */
	Hashtable titleToWindowName;
	TreeMap fontMap;
	/**
	 * Keyed by window name. A value may be null when the settings hold no font, in which case
	 * getWindowFont falls back to the IDE's font.
	 */
	HashMap windowFonts; // Store the user's choices about fonts.
	JComboBox fontFamilyCombo;
	JComboBox fontWindowCombo;
	/**
	 * Read-only preview; applyFontChoice sets its font to the current choice.
	 */
	JTextPane fontExamplePane;
	JCheckBox boldCheckBox;
	JCheckBox italicCheckBox;
	JComboBox fontSizeCombo;
	JButton fontDefaultButton;

	/**
	 * The five sub-tabbed panes whose selected index is restored on open and saved in cancel().
	 */
	JTabbedPane workspaceTabs;
	JTabbedPane rcsTabs;
	JTabbedPane editTabs;
	JTabbedPane colorTabs;
	JTabbedPane debugTabs;

	private static final int TAB_INDEX_0 = 0;
	private static final int TAB_INDEX_1 = 1;
	private static final int TAB_INDEX_2 = 2;

	/**
	 * Create the options dialog with all the goin's
	 */
	OptionsDialog (final IDE ide) {
		// Create simulator options
		simulatorOptions = new SimulatorOptions(ide,this);
		// Create the short cuts options
		shortCutOptions = new ShortCutOptions(ide,this);

		// Both helper objects were given ide directly above, so assigning the field here does not
		// affect them.
		this.ide = ide;
		// Most controls below read their initial state from this settings object; some use IDE
		// getters instead.
		properties = ide.getSettings();

		// Must be read before the docking, title-map and font sections below, which all iterate
		// it.
		windowNames = ide.getWindowManager().getWindowNames();

		// First the communication option.
		communicationTypes = new Vector();
		// Position in this list is the combo index; "tcp/ip" at index 0 is the fallback choice.
		communicationTypes.addElement("tcp/ip");
		communicationTypes.addElement("com1");
		communicationTypes.addElement("com2");
		communicationTypes.addElement("com3");
		communicationTypes.addElement("com4");
		communicationTypes.addElement("com5");
		communicationTypes.addElement("com6");
		communicationTypes.addElement("com7");
		communicationTypes.addElement("com8");
		communicationTypes.addElement("com9");
		JLabel communicationLabel = new JLabel(ide.getResourceString("OptionsCommunication"));
		communicationCombo = new JComboBox(communicationTypes);
		// A stored value that is not in the list gives -1, which falls back to index 0; e.g. an
		// absent setting or "com12" selects "tcp/ip".
		int index = communicationTypes.indexOf(properties.getString("CommunicationType"));
		if (index == -1) {
			index = 0;
		}
		communicationCombo.setSelectedIndex(index);
		// Disabled while debugging; confirm() likewise skips writing CommunicationType in that
		// case, so the value cannot change under a running session.
		if (ide.isDebugSessionRunning()) {
			communicationCombo.setEnabled(false);
		}

		// Next the debug options.
		printStringsCheckBox = new JCheckBox(ide.getResourceString("OptionsDebugPrintStrings"), ide.isDebugPrintStrings());
		defaultHexCheckBox = new JCheckBox(ide.getResourceString("OptionsDebugDefaultHex"), properties.getBoolean("DebugDefaultHex"));
		expandArraysCheckBox = new JCheckBox(ide.getResourceString("OptionsDebugExpandArrays"), properties.getBoolean("DebugExpandArrays"));
		showSuperCheckBox = new JCheckBox(ide.getResourceString("OptionsDebugShowSuper"), properties.getBoolean("DebugShowSuper"));
		showWholeStringsCheckBox =
			new JCheckBox(ide.getResourceString("OptionsDebugShowWholeStrings"), properties.getBoolean("DebugShowWholeStrings"));
		// The setting is stored negated: the box is ticked when DebugDontDisplayArrayAsString is
		// false, and confirm() writes the inverse back.
		displayArrayAsStringCheckBox =
			new JCheckBox(
				ide.getResourceString("OptionsDebugDisplayArrayAsString"),
				!properties.getBoolean("DebugDontDisplayArrayAsString"));
		// Only a tick needs confirming; if the user declines the question, the tick is undone.
		// Unticking never asks.
		showWholeStringsCheckBox.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent ae) {
				// Make sure that the user wants to have this option selected.
				if (showWholeStringsCheckBox.isSelected() && !ide.confirm("QuestionDebugShowWholeStrings")) {
					showWholeStringsCheckBox.setSelected(false);
				}
			}
		});
		enableEditCheckBox = new JCheckBox(ide.getResourceString("OptionsDebugEnableEdit"), properties.getBoolean("DebugEnableEdit"));
		// Same pattern as above: a tick is kept only if the user confirms the question.
		enableEditCheckBox.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent ae) {
				// Make sure that the user wants to have this option selected.
				if (enableEditCheckBox.isSelected() && !ide.confirm("QuestionDebugEnableEdit")) {
					enableEditCheckBox.setSelected(false);
				}
			}
		});
		dontPromptMissingSourceCheckBox =
			new JCheckBox(ide.getResourceString("OptionsDebugDontPromptForMissingSource"), properties
				.getBoolean("DebugDontPromptForMissingSource"));
		closeActiveDebugOpenedSourceCheckBox =
			new JCheckBox(ide.getResourceString("OptionsDebugCloseActiveDebugOpenedSource"), properties
				.getBoolean("DebugCloseActiveDebugOpenedSource"));
		// Defaults to ticked when the setting has never been stored.
		closeDebugOpenedSourceCheckBox =
			new JCheckBox(ide.getResourceString("OptionsDebugCloseDebugOpenedSource"), properties.getBoolean(
				"DebugCloseDebugOpenedSource",
				true));
		// The active-source option only makes sense while this one is on, so its enabled state
		// follows each click here.
		closeDebugOpenedSourceCheckBox.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent ae) {
				closeActiveDebugOpenedSourceCheckBox.setEnabled(closeDebugOpenedSourceCheckBox.isSelected());
			}
		});
		dontPromptMissingDebugInfoCheckBox =
			new JCheckBox(ide.getResourceString("OptionsDebugDontPromptForMissingDebugInfo"), properties
				.getBoolean("DebugDontPromptForMissingDebugInfo"));
		ignoreDuplicateClassCheckBox =
			new JCheckBox(ide.getResourceString("OptionsDebugIgnoreDuplicateClass"), properties.getBoolean("DebugIgnoreDuplicateClass"));
		ignoreBadDebugInfoCheckBox =
			new JCheckBox(ide.getResourceString("OptionsDebugIgnoreBadDebugInfo"), properties.getBoolean("DebugIgnoreBadDebugInfo"));

		deviceDirectoryField = new JTextField(properties.getString("DeviceDirectory"));
		// Lets the user pick the device debug-file directory instead of typing it.
		final JButton browseDirButton = ide.createButton("Browse");
		browseDirButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent ae) {
				File f =
					ide.getFileChooser().chooseDirectory(
						ide.getMainFrame(),
						"DeviceDebugFiles",
						ide.getResourceString("TitleDirectoryChooser"),
						"ButtonOK");
				// A cancelled chooser (null) or a non-directory leaves the field unchanged.
				if (f == null || !f.isDirectory()) {
					return;
				}
				// The path is made canonical; if getCanonicalPath throws, the listener gives up
				// and the field keeps its old text.
				f = Util.canonicalFile(f);
				String path = "";
				try {
					path = f.getCanonicalPath();
				} catch (final IOException ioe) {
					return;
				}
				// Got the directory.
				deviceDirectoryField.setText(path);
			}
		});
		final JLabel deviceDebugFileLocation = new JLabel(ide.getResourceString("OptionsDeviceDebugFilesLabel"));

		// Next the source control options
		rcsEnableCheckBox = new JCheckBox(ide.getResourceString("OptionsRCSEnable"), properties.getBoolean("RCSEnable"));
		// Checkout command label and text field.
		final JLabel rcsCheckOutCommandLabel = new JLabel(ide.getResourceString("OptionsRCSCheckOutCommand"));
		rcsCheckOutCommandField = new JTextField(properties.getString("RCSCheckOutCommand"));
		// Initial state comes from an IDE getter, not directly from properties; confirm() writes
		// the RCSMakeWritableIfCheckoutFails setting.
		rcsMakeWritableCheckBox =
			new JCheckBox(ide.getResourceString("OptionsRCSMakeWritableIfCheckoutFails"), ide.isMakeWritableIfCheckoutFails());
		rcsQuietCheckoutCheckBox = new JCheckBox(ide.getResourceString("OptionsRCSQuietCheckout"), properties.getBoolean("RCSQuietCheckout"));
		final JLabel labelRunCmdIfCheckoutFails = new JLabel(ide.getResourceString("OptionsRCSRunCmdIfCheckoutFails"));
		rcsIfCheckoutFailsCommandField = new JTextField(properties.getString("RCSIfCheckoutFailsCommand"));
		rcsBackgroundCheckBox = new JCheckBox(ide.getResourceString("OptionsRCSBackground"), properties.getBoolean("RCSBackground"));
		final JLabel rcsRevertCommandLabel = new JLabel(ide.getResourceString("OptionsRCSRevertCommand"));
		rcsRevertCommandField = new JTextField(properties.getString("RCSRevertCommand"));
		final JLabel rcsAddFileCommandLabel = new JLabel(ide.getResourceString("OptionsRCSAddFileCommand"));
		rcsAddFileCommandField = new JTextField(properties.getString("RCSAddFileCommand"));

		// Next the workspace options.

		autoLoadCheckBox = new JCheckBox(ide.getResourceString("OptionsCheckAutoLoad"), !properties.getBoolean("AutoLoadDisabled"));
		// Flat display only applies when bare projects are off, so the flat box is disabled
		// whenever the bare box is ticked.
		workspaceBareProjectsCheckBox =
			new JCheckBox(ide.getResourceString("OptionsCheckWorkspaceBareProjects"), properties
				.getBoolean("WorkspaceDisplayBareProjects"));
		workspaceFlatProjectsCheckBox =
			new JCheckBox(ide.getResourceString("OptionsCheckWorkspaceFlatProjects"), properties
				.getBoolean("WorkspaceDisplayFlatProjects"));
		workspaceBareProjectsCheckBox.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent ae) {
				workspaceFlatProjectsCheckBox.setEnabled(!workspaceBareProjectsCheckBox.isSelected());
			}
		});
		// The listener only reacts to clicks, so the enabled state is synced once here for the
		// initial values.
		workspaceFlatProjectsCheckBox.setEnabled(!workspaceBareProjectsCheckBox.isSelected());
		loadOnlyRecentFilesCheckBox =
			new JCheckBox(ide.getResourceString("OptionsCheckLoadOnlyRecentFiles"), properties.getBoolean("LoadOnlyRecentFiles"));
		// Ticked only when AnswerTooManyFiles is 0; confirm() writes 0 when ticked and -1
		// otherwise.
		promptOnTooManyFilesCheckBox =
			new JCheckBox(ide.getResourceString("OptionsCheckPromptOnTooManyFiles"), properties.getInt("AnswerTooManyFiles") == 0);
		// Stored negated as AutoSaveDisabled, like the auto-load box.
		autoSaveCheckBox = new JCheckBox(ide.getResourceString("OptionsCheckAutoSave"), !properties.getBoolean("AutoSaveDisabled"));
		final JLabel autoSaveLabel = new JLabel(ide.getResourceString("OptionsAutoSaveInterval"));
		// A stored value of 0, which includes an absent setting, is raised to 1, the slider's
		// minimum; other values are passed to the slider as they are.
		int interval = properties.getInt("AutoSaveInterval");
		if (interval == 0) {
			interval = 1;
		} // Since 1 is the smallest allowed interval.
		// Range 1 to 10, starting at the stored interval.
		autoSaveIntervalSlider = new JSlider(1, 10, interval);
		// Ticks one unit apart with snapping, so the slider only yields whole values from 1 to 10.
		autoSaveIntervalSlider.setMajorTickSpacing(1);
		autoSaveIntervalSlider.setPaintTicks(true);
		autoSaveIntervalSlider.setPaintLabels(true);
		autoSaveIntervalSlider.setSnapToTicks(true);

		// Initial values for this and the next three boxes come from IDE getters; confirm() writes
		// them back under BeepWhenBuildDone, InfoInDialog, IgnoreInterProjectDependencies and
		// IgnoreImportedJars.
		beepWhenBuildDoneCheckBox = new JCheckBox(ide.getResourceString("OptionsBeepWhenBuildDone"), ide.isBeepWhenBuildDone());

		infoInDialogCheckBox = new JCheckBox(ide.getResourceString("OptionsInfoInDialog"), ide.isInfoInDialog());

		ignoreInterProjectCheckBox =
			new JCheckBox(ide.getResourceString("OptionsIgnoreInterProjectDependencies"), ide.isIgnoreInterProjectDependencies());

		ignoreImportedJarsCheckBox = new JCheckBox(ide.getResourceString("OptionsIgnoreImportedJars"), ide.isIgnoreImportedJars());

		// Opens a separate macro dialog; nothing from it passes through this dialog's confirm().
		editorMacrosButton = ide.createButton("EditorMacros");
		editorMacrosButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent ae) {
				//call up a new dialog
				new EditorMacroDialog(ide).buildAndShow();
			}
		});

		// The Javadoc settings are edited in their own modal dialog and saved to the settings as
		// soon as that dialog is accepted, whether or not the options dialog is later confirmed or
		// cancelled.
		javadocButton = ide.createButton("Javadoc");
		javadocButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent ae) {
				//call up a new dialog
				final IDEProperties props = ide.getSettings();

				// The enable box shows the inverse of JavadocDisabled and is written back
				// inverted.
				final JCheckBox enable = new JCheckBox(ide.getResourceString("ConfigJavadocEnable"), !props.getBoolean("JavadocDisabled"));
				final JLabel labelClass = new JLabel(ide.getResourceString("ConfigJavadocClassTextDescription"));
				final JLabel labelField = new JLabel(ide.getResourceString("ConfigJavadocFieldTextDescription"));
				final JLabel labelMethod = new JLabel(ide.getResourceString("ConfigJavadocMethodTextDescription"));
				final JTextArea textClass = new JTextArea(props.getString("JavadocAdditionalClassText"));
				final JTextArea textField = new JTextArea(props.getString("JavadocAdditionalFieldText"));
				final JTextArea textMethod = new JTextArea(props.getString("JavadocAdditionalMethodText"));

				// The panel order is class, method, field, so the labels and text areas are added
				// in pairs in that order.
				final JPanel panel = OptionsPanel.createVerticalPanel();
				panel.add(enable);
				panel.add(labelClass);
				panel.add(new JScrollPane(textClass));
				panel.add(labelMethod);
				panel.add(new JScrollPane(textMethod));
				panel.add(labelField);
				panel.add(new JScrollPane(textField));

				final String title = ide.getResourceString("TitleConfigJavadoc");

				//Show the panel for the user
				if (!ide.showDialog("JavadocConfigDialog", new Object[] {panel}, title)) {
					// showDialog returning false means the user backed out, so the settings are
					// left untouched.
					return;
				}

				//Store the settings in the properties
				props.setBoolean("JavadocDisabled", !enable.isSelected());
				// The free text of all three areas is stored as entered, including an empty
				// string.
				props.setString("JavadocAdditionalClassText", textClass.getText());
				props.setString("JavadocAdditionalMethodText", textMethod.getText());
				props.setString("JavadocAdditionalFieldText", textField.getText());
			}
		});

		// Like the Javadoc button, this saves the template immediately when its dialog is
		// accepted, independent of the options dialog.
		newJavaFileTemplateButton = ide.createButton("NewJavaFileTemplate");
		newJavaFileTemplateButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent ae) {
				final JTextArea text = new JTextArea(ide.getNewJavaFileTemplate());
				// Returns without saving when the template dialog is not accepted.
				if (!ide.showDialog("NewJavaFileTemplate", new Object[] {new JScrollPane(text)}, ide.getResourceString("TitleNewJavaFileTemplate"))) {
					return; // Cancelled
				}
				ide.setNewJavaFileTemplate(text.getText());
			}
		});

		// Next the editor options
		askSearchWrapCheckBox = new JCheckBox(ide.getResourceString("OptionsAskSearchWrap"), properties.getBoolean("AskSearchWrap"));
		// Auto-complete state is read through IDE getters and written back through IDE setters in
		// confirm(); only AutoCompleteObject goes straight to properties.
		autoCompleteCheckBox = new JCheckBox(ide.getResourceString("OptionsAutoComplete"), ide.getAutoCompleteEnabled());

		autoCompleteSuperCheckBox = new JCheckBox(ide.getResourceString("OptionsAutoCompleteSuper"), ide.getAutoCompleteUseSuper());

		autoCompleteClassCheckBox = new JCheckBox(ide.getResourceString("OptionsAutoCompleteClass"), ide.getAutoCompleteUseClass());
		autoCompleteObjectCheckBox =
			new JCheckBox(ide.getResourceString("OptionsAutoCompleteObject"), properties.getBoolean("AutoCompleteObject"));

		// Read-only explanatory text for the browser options, sized to stay between 100 and 200
		// pixels high.
		final JTextPane loadDebugInfoOnStartupPane = new JTextPane();
		loadDebugInfoOnStartupPane.setText(ide.getResourceString("OptionsLoadDebugInfoOnStartupDescription"));
		loadDebugInfoOnStartupPane.setEditable(false);
		final JScrollPane loadDebugInfoOnStartupDescription = new JScrollPane(loadDebugInfoOnStartupPane);
		loadDebugInfoOnStartupDescription.setMinimumSize(new Dimension(20, 100));
		loadDebugInfoOnStartupDescription.setMaximumSize(new Dimension(500, 200));
		loadDebugInfoOnStartupDescription.setPreferredSize(new Dimension(450, 100));

		loadDebugInfoOnStartupCheckBox =
			new JCheckBox(ide.getResourceString("OptionsLoadDebugInfoOnStartup"), ide.isLoadDebugInfoOnStartup());
		modalClassLoadCheckBox = new JCheckBox(ide.getResourceString("OptionsModalClassLoad"), ide.isModalClassLoad());
		disableBrowserCheckBox = new JCheckBox(ide.getResourceString("OptionsDisableBrowser"), properties.getBoolean("DisableBrowser"));
		// Loading debug info on startup depends on the browser, so disabling the browser greys out
		// that box.
		disableBrowserCheckBox.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(final java.awt.event.ActionEvent ae) {
				final JCheckBox cb = (JCheckBox) ae.getSource();
				loadDebugInfoOnStartupCheckBox.setEnabled(!cb.isSelected());
			}
		});
		// Syncs the dependent box for the initial state, since the listener only fires on clicks.
		loadDebugInfoOnStartupCheckBox.setEnabled(!disableBrowserCheckBox.isSelected());
		escapeClosesOutputCheckBox = new JCheckBox(ide.getResourceString("OptionsEscapeClosesOutput"), ide.isEscapeClosesOutput());

		final JLabel tabSizeLabel = new JLabel(ide.getResourceString("OptionsTabSize"));
		// Kept in the tabSize field so confirm() can tell whether the tab size changed.
		tabSize = ide.getTabSize();
		// Tab and indent sizes are edited as free text; confirm() passes the text unparsed to the
		// IDE setters.
		tabSizeField = new JTextField(Integer.toString(tabSize));

		final JLabel indentSizeLabel = new JLabel(ide.getResourceString("OptionsIndentSize"));
		indentSizeField = new JTextField(Integer.toString(ide.getIndentSize()));

		final JLabel resourceLabel = new JLabel(ide.getResourceString("OptionsResourceOrigLocale"));

		final JPanel localePanel = new JPanel();
		localePanel.setLayout(new BoxLayout(localePanel, BoxLayout.X_AXIS));
		localeLabel = new JLabel();
		// The items are two-letter ISO language codes; a stored locale that is not in the list
		// leaves the combo's default selection in place.
		localeCombo = new JComboBox(Locale.getISOLanguages());
		localeCombo.setSelectedItem(ide.getOriginalLocale());
		// Shows the language's display name for the stored code, followed by two spaces of padding
		// before the combo.
		localeLabel.setText(new StringBuffer().append(new Locale(ide.getOriginalLocale()).getDisplayLanguage()).append("  ").toString());
		// Keeps localeLabel showing the display name of whichever code is selected.
		localeCombo.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent ae) {
				final String isoCode = localeCombo.getSelectedItem().toString();
				localeLabel.setText(new StringBuffer().append(new Locale(isoCode).getDisplayLanguage()).append("  ").toString());
			}
		});

		// Setup both the JLists for all available ISO locales and the chosen locales into which the
		// user can populate via the ISO code combobox.
		allLocalesList = new JList(Locale.getISOLanguages());
		allLocalesList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		allLocalesList.setLayoutOrientation(JList.VERTICAL);
		// Left-hand list of every ISO language code; selecting one shows its language name below
		// it.
		allLocalesList.setVisibleRowCount(-1);

		allLocalesList.addListSelectionListener(new javax.swing.event.ListSelectionListener() {
			@Override
			public void valueChanged(final javax.swing.event.ListSelectionEvent e) {
				// With no selection the name label is blanked to spaces rather than emptied, so it
				// keeps its height.
				final Object o = allLocalesList.getSelectedValue();
				if (o == null) {
					localeNameLabel.setText("  ");
					return;
				}
				// Make sure the newly selected item is shown.
				final int index = allLocalesList.getSelectedIndex();
				// Scrolls the list so that the first selected row stays in view.
				allLocalesList.ensureIndexIsVisible(index);
				final String isoCode = o.toString();

				localeNameLabel.setText(new StringBuffer().append(new Locale(isoCode).getDisplayLanguage()).append("  ").toString());
			}
		});
		final JScrollPane allScroller = new JScrollPane(allLocalesList);
		allScroller.setPreferredSize(new Dimension(250, 280));

		// Add the list and the label showing the language of the selected ISO code.
		final JPanel allPanel = createVerticalPanel();
		localeNameLabel = new JLabel();
		// Starts by showing the name of the original locale, although nothing is selected in the
		// list yet.
		localeNameLabel.setText(new StringBuffer().append(new Locale(ide.getOriginalLocale()).getDisplayLanguage()).append("  ").toString());
		allPanel.add(allScroller);
		allPanel.add(localeNameLabel);

		userLocalesModel = new DefaultListModel();
		// Locales already chosen for translation fill the right-hand list.
		final Vector lang = ide.getLocalesToTranslate();
		// A TreeSet sorts the codes and drops duplicates; e.g. [fr, de, fr] becomes de, fr in the
		// model.
		final TreeSet defLocales = new TreeSet(lang);
		Iterator iter = defLocales.iterator();
		while (iter.hasNext()) {
			final String isoCode = (String) iter.next();
			userLocalesModel.addElement(isoCode);
		}
		userLocalesList = new JList(userLocalesModel);
		userLocalesList.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		userLocalesList.setLayoutOrientation(JList.VERTICAL);
		userLocalesList.setVisibleRowCount(-1);

		// Add the user list component to the UI.
		final JScrollPane userScroller = new JScrollPane(userLocalesList);
		userScroller.setPreferredSize(new Dimension(250, 280));

		// Add the add and remove buttons
		final JPanel buttonPanel = createVerticalPanel();
		addIsoCodeButton = ide.createButton("AddISOCode");
		// Copies the selected code from the left list into the right list, keeping the right list
		// sorted.
		addIsoCodeButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent ae) {
				// getSelectedValue gives only the first selected code even if the user selected a
				// range, so one code is added per click.
				final Object o = allLocalesList.getSelectedValue();
				if (o == null) {
					return;
				}
				// Returns if nothing is selected or the code is already present, so the right list
				// never holds duplicates.
				if (userLocalesModel.contains(o)) {
					return;
				}
				final String isoCode = o.toString();
				// The model is rebuilt from a sorted copy with one extra slot; e.g. [de, fr] plus
				// "en" gives [de, fr, en], sorted to [de, en, fr].
				final String[] items = new String[userLocalesModel.getSize() + 1];
				userLocalesModel.copyInto(items);
				items[items.length - 1] = isoCode;
				Arrays.sort(items);
				userLocalesModel.removeAllElements();
				for (int i = 0; i < items.length; i++) {
					userLocalesModel.addElement(items[i]);
				}

				// Make sure the user can see the added item - because it's sorted it might not
				// be directly apparent it has been added. Also the selection is set to this new item.
				final int index = userLocalesModel.indexOf(isoCode);
				// Selects and scrolls to the new code; in the example above "en" ends up at index
				// 1.
				userLocalesList.setSelectedIndex(index);
				userLocalesList.ensureIndexIsVisible(index);
			}
		});
		removeIsoCodeButton = ide.createButton("RemoveISOCode");
		// Removes the first selected code from the right list and moves the selection to a
		// neighbouring entry.
		removeIsoCodeButton.addActionListener(new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(java.awt.event.ActionEvent ae) {
				final Object o = userLocalesList.getSelectedValue();
				if (o == null) {
					return;
				}
				final String isoCode = o.toString();

				// The index is taken and decremented before removal. In [de, en, fr], removing fr
				// at 2 selects en at 1. Removing en at 1 gives 0, which falls through to selecting
				// de at 0. Removing de at 0 gives -1 and selects the new first entry.
				int index = userLocalesList.getSelectedIndex();
				--index;
				userLocalesModel.removeElement(isoCode);
				// After removing we want to move the user's selection to the previous element.
				if (index > 0) {
					userLocalesList.setSelectedIndex(index);
				} else if (userLocalesModel.size() > 0) {
					// The fallback only runs while at least one code remains; an emptied list is
					// left without a selection.
					userLocalesList.setSelectedIndex(0);
				}
			}
		});
		buttonPanel.add(addIsoCodeButton);
		buttonPanel.add(Box.createRigidArea(new Dimension(25, 30)));
		buttonPanel.add(removeIsoCodeButton);

		// The left list, the add and remove buttons, and the right list sit side by side in one
		// row.
		final JPanel selectLocales = new JPanel();
		selectLocales.setLayout(new BoxLayout(selectLocales, BoxLayout.X_AXIS));
		selectLocales.add(allPanel);
		selectLocales.add(buttonPanel);
		selectLocales.add(userScroller);

		final JLabel selectLocalesLabel = ide.createLabel("ResourcesChooseLocalesToTranslate");

		localePanel.add(localeLabel);
		localePanel.add(localeCombo);

		// Each editor color button shows its token color as foreground on the shared editor
		// background; confirm() reads the colors back from the buttons.
		final Color background = ide.getBackgroundColor();
		final Color plain = ide.getPlainColor();
		plainColorButton = new JButton(ide.getResourceString("OptionsButtonPlain"));
		plainColorButton.setBackground(background);
		plainColorButton.setForeground(plain);
		// One listener is shared by all nine editor color buttons. The chooser starts from the
		// clicked button's foreground, and a cancelled chooser returns null and changes nothing.
		class ColorChooserListener implements java.awt.event.ActionListener {
			@Override
			public void actionPerformed(final java.awt.event.ActionEvent ae) {
				final JButton button = (JButton) ae.getSource();
				final Color c =
					JColorChooser.showDialog(ide.getMainFrame(), ide.getResourceString("OptionsPickColor"), button.getForeground());
				if (c == null) {
					return; // Cancelled
				}
				// The background color applies to every editor button at once, so all nine get the
				// new background.
				if (button == backgroundColorButton) {
					plainColorButton.setBackground(c);
					backgroundColorButton.setBackground(c);
					keywordColorButton.setBackground(c);
					javadocColorButton.setBackground(c);
					xmlColorButton.setBackground(c);
					numberColorButton.setBackground(c);
					literalColorButton.setBackground(c);
					braceMatchColorButton.setBackground(c);
					commentColorButton.setBackground(c);
				} else if (button == plainColorButton) {
					// The plain color is shown as the text color of the plain and background
					// buttons and of the four resource buttons; confirm() later reads it back as
					// the plain color and the caret color.
					plainColorButton.setForeground(c);
					backgroundColorButton.setForeground(c);
					resourceEmptyButton.setForeground(c);
					resourceSelectionLineButton.setForeground(c);
					resourceShouldExistButton.setForeground(c);
					resourceNeedsTranslatingButton.setForeground(c);
				} else {
					// Any other editor button records only its own token color in its foreground.
					button.setForeground(c);
				}
			}
		}
		// The listener refers to the button fields, which are all assigned before any click can
		// occur.
		plainColorButton.addActionListener(new ColorChooserListener());

		backgroundColorButton = new JButton(ide.getResourceString("OptionsButtonBackground"));
		backgroundColorButton.setBackground(background);
		backgroundColorButton.setForeground(plain);
		backgroundColorButton.addActionListener(new ColorChooserListener());

		keywordColorButton = new JButton(ide.getResourceString("OptionsButtonKeyword"));
		keywordColorButton.setBackground(background);
		keywordColorButton.setForeground(ide.getKeywordColor());
		keywordColorButton.addActionListener(new ColorChooserListener());

		javadocColorButton = new JButton(ide.getResourceString("OptionsButtonJavadoc"));
		javadocColorButton.setBackground(background);
		javadocColorButton.setForeground(ide.getJavadocColor());
		javadocColorButton.addActionListener(new ColorChooserListener());

		xmlColorButton = new JButton(ide.getResourceString("OptionsButtonXml"));
		xmlColorButton.setBackground(background);
		xmlColorButton.setForeground(ide.getXmlColor());
		xmlColorButton.addActionListener(new ColorChooserListener());

		numberColorButton = new JButton(ide.getResourceString("OptionsButtonNumber"));
		numberColorButton.setBackground(background);
		numberColorButton.setForeground(ide.getNumberColor());
		numberColorButton.addActionListener(new ColorChooserListener());

		literalColorButton = new JButton(ide.getResourceString("OptionsButtonLiteral"));
		literalColorButton.setBackground(background);
		literalColorButton.setForeground(ide.getLiteralColor());
		literalColorButton.addActionListener(new ColorChooserListener());

		braceMatchColorButton = new JButton(ide.getResourceString("OptionsButtonBraceMatch"));
		braceMatchColorButton.setBackground(background);
		braceMatchColorButton.setForeground(ide.getBracesMatchColor());
		braceMatchColorButton.addActionListener(new ColorChooserListener());

		commentColorButton = new JButton(ide.getResourceString("OptionsButtonComment"));
		commentColorButton.setBackground(background);
		commentColorButton.setForeground(ide.getCommentColor());
		commentColorButton.addActionListener(new ColorChooserListener());

		// The four resource buttons hold their colors as backgrounds rather than foregrounds, and
		// confirm() reads getBackground() for them.
		resourceEmptyButton = new JButton(ide.getResourceString("OptionsButtonResourceEmpty"));
		resourceEmptyButton.setBackground(ide.getResourceEmptyColor());
		// Sets the clicked resource button's background to the chosen color; a cancelled chooser
		// leaves it unchanged.
		class ResourceColorListener implements java.awt.event.ActionListener {
			@Override
			public void actionPerformed(final java.awt.event.ActionEvent ae) {
				final JButton button = (JButton) ae.getSource();
				final Color c =
					JColorChooser.showDialog(ide.getMainFrame(), ide.getResourceString("OptionsPickColor"), button.getForeground());
				if (c == null) {
					return; // Cancelled
				}
				button.setBackground(c);
			}
		}
		resourceEmptyButton.addActionListener(new ResourceColorListener());

		resourceSelectionLineButton = new JButton(ide.getResourceString("OptionsButtonResourceSelectionLine"));
		resourceSelectionLineButton.setBackground(ide.getResourceSelectionColor());
		resourceSelectionLineButton.addActionListener(new ResourceColorListener());

		resourceShouldExistButton = new JButton(ide.getResourceString("OptionsButtonResourceShouldExist"));
		resourceShouldExistButton.setBackground(ide.getResourceShouldExistColor());
		resourceShouldExistButton.addActionListener(new ResourceColorListener());

		resourceNeedsTranslatingButton = new JButton(ide.getResourceString("OptionsButtonResourceNeedsTranslating"));
		resourceNeedsTranslatingButton.setBackground(ide.getResourceNeedsTranslatingColor());
		resourceNeedsTranslatingButton.addActionListener(new ResourceColorListener());

		// Docking section: one checkbox per visible window, initially ticked if the window manager
		// reports it docked.
		dockingUseFrameCheckBox = new JCheckBox(ide.getResourceString("OptionsDockingWindowsUseFrame"), properties.getBoolean("DockingWindowsUseFrame"));
		final JLabel dockingLabel = new JLabel(ide.getResourceString("OptionsDockingLabel"));
		final Vector vDockingChecks = new Vector();
		final int numWindows = windowNames.size();
		for (int i = 0; i < numWindows; i++) {
			final String name = windowNames.elementAt(i).toString();
			// Windows the manager reports as hidden get no checkbox, so confirm() never changes
			// their docking.
			if (ide.getWindowManager().getHiddenWindowNames().contains(name)) {
				continue;
			}
			// The label is the resource string "Title" followed by the window name; the name
			// itself is stored with setName for confirm().
			final JCheckBox c = new JCheckBox(ide.getResourceString(new StringBuffer().append("Title").append(name).toString()), ide.getWindowManager().isDocked(name));
			c.setName(name);
			vDockingChecks.addElement(c);
		}
		final int numberChecks = vDockingChecks.size();
		// Copied into an array so it can be sorted and kept as a field for confirm().
		dockingCheckBoxes = new JComponent[numberChecks];
		for (int i = 0; i < numberChecks; i++) {
			dockingCheckBoxes[i] = (JComponent) vDockingChecks.elementAt(i);
		}
		// Sorted by visible label text, so the on-screen order is alphabetical rather than
		// window-manager order.
		java.util.Arrays.sort(dockingCheckBoxes, 0, numberChecks, new java.util.Comparator() {
			@Override
			public int compare(final Object o1, final Object o2) {
				return ((JCheckBox) o1).getText().compareTo(((JCheckBox) o2).getText());
			}

			@Override
			public boolean equals(final Object obj) {
				return false;
			}
		});
		// The sorted boxes are stacked vertically inside a scroll pane.
		final Box dockingPane = new Box(BoxLayout.Y_AXIS);
		for (int i = 0; i < numberChecks; i++) {
			dockingPane.add(dockingCheckBoxes[i]);
		}
		final JScrollPane dockingScrollPane = new JScrollPane(new ScrollSavvyPanel(dockingPane));

		final JLabel fontDefaultLabel = new JLabel(ide.getResourceString("OptionsFontDefaultLabel"));

		// Shared by the window combo, the family combo, the bold and italic boxes, the size combo
		// and the default button. Each event records the selected window title in the settings
		// right away, so it persists even if the dialog is cancelled.
		final ActionListener fontChange = new java.awt.event.ActionListener() {
			@Override
			public void actionPerformed(final java.awt.event.ActionEvent ae) {
				Font font = null;
				final String choice = fontWindowCombo.getSelectedItem().toString();
				properties.setString("FontWindowLastSelected", choice);
				// The window name keys windowFonts; it comes from the title map built below, which
				// exists before any event can fire.
				final String windowName = (String) titleToWindowName.get(choice);
				boolean setDefaults = false;
				// Switching windows loads that window's current choice into the controls before
				// the choice is re-applied below.
				if (ae.getSource() == fontWindowCombo) {
					font = getWindowFont(windowName);
					showFont(font);
				} else if (ae.getSource() == fontDefaultButton) {
					// Resetting to defaults needs confirmation; declining returns before anything
					// changes.
					if (!ide.confirm("QuestionEnsureFontSetDefault")) {
						return;
					}
					setDefaults = true;
					// Clearing drops the pending font choices of every window, not just the
					// selected one, so getWindowFont falls back to the IDE font.
					windowFonts.clear();
					showFont(getWindowFont(windowName));
				}
				// Every path that reaches here stores a font for the selected window; with
				// setDefaults the IDE's font is stored instead of one built from the controls.
				applyFontChoice(setDefaults);
			}
		};

		// Built before the window combo, which lists this map's keys.
		titleToWindowName = new Hashtable();
		for (int i = 0; i < windowNames.size(); i++) {
			final String wName = (String) windowNames.elementAt(i);
			final String title = ide.getResourceString(new StringBuffer().append("Title").append(wName).toString());
			// Windows without a title resource are left out, so their fonts cannot be picked in
			// the combo.
			if (title == null || title.length() == 0) {
				continue;
			}
			titleToWindowName.put(title, wName);
		}
		// The resource editor and source windows are added explicitly under their own titles; a
		// later put overwrites an earlier one with the same title.
		titleToWindowName.put(ide.getResourceString("TitleResourceEditorSimple"), "ResourceEditor");
		titleToWindowName.put(ide.getResourceString("TitleSource"), "Source");

		windowFonts = new HashMap();
		// Start from the fonts currently stored in the settings.
		windowFonts.put("Source", ide.getSettings().getFont("Source"));
		// Each entry may be null when the settings hold no font for that window.
		windowFonts.put("ResourceEditor", ide.getSettings().getFont("ResourceEditor"));
		// Every window name gets an entry, including hidden ones, so confirm() visits each of
		// them.
		for (int i = 0; i < numWindows; i++) {
			final String name = windowNames.elementAt(i).toString();
			windowFonts.put(name, ide.getSettings().getFont(name));
		}
		final GraphicsEnvironment g = GraphicsEnvironment.getLocalGraphicsEnvironment();
		// All installed font families; showFont matches a font to one of these ignoring case.
		final String[] allNames = g.getAvailableFontFamilyNames();
		final Vector fontList = new Vector(allNames.length);
		for (int i = 0; i < allNames.length; i++) {
			fontList.add(allNames[i]);
		}
		fontFamilyCombo = new JComboBox(fontList);
		fontFamilyCombo.addActionListener(fontChange);

		// The combo lists window titles in alphabetical order.
		final Vector v = new Vector(titleToWindowName.keySet());
		Collections.sort(v);
		fontWindowCombo = new JComboBox(v);
		fontWindowCombo.addActionListener(fontChange);
		boldCheckBox = ide.createCheckBox("OptionFontBold");
		boldCheckBox.addActionListener(fontChange);
		italicCheckBox = ide.createCheckBox("OptionFontItalic");
		italicCheckBox.addActionListener(fontChange);
		// Sizes from 8 to 24 as strings; applyFontChoice parses the selected string, and showFont
		// selects String.valueOf(size), so a font size outside this range leaves the size
		// selection as it was.
		fontSizeCombo = new JComboBox(new String[] { "8", "9", "10", "11", "12", "13", "14", "15", "16", "17", "18", "19", "20", "21", "22", "23", "24" });
		fontSizeCombo.addActionListener(fontChange);
		fontDefaultButton = ide.createButton("FontDefault");
		fontDefaultButton.addActionListener(fontChange);

		final JPanel fl = new JPanel();
		fl.setLayout(new FlowLayout(FlowLayout.LEFT));
		fl.add(fontSizeCombo);
		fl.add(new JLabel(ide.getResourceString("OptionFontSize")));
		final JPanel fontOptionPanel = new JPanel();
		fontOptionPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		fontOptionPanel.add(boldCheckBox);
		fontOptionPanel.add(italicCheckBox);
		fontOptionPanel.add(fl);
		fontOptionPanel.add(fontDefaultButton);
		// Sample text shown in the selected font; the fontExamplePane check in applyFontChoice
		// covers events that fire before it is created.
		fontExamplePane = new JTextPane();
		fontExamplePane.setText(ide.getResourceString("OptionsFontTestLines"));
		fontExamplePane.setEditable(false);
		final JScrollPane exampleFontPane = new JScrollPane(fontExamplePane);
		exampleFontPane.setMinimumSize(new Dimension(20, 100));
		exampleFontPane.setMaximumSize(new Dimension(500, 200));
		exampleFontPane.setPreferredSize(new Dimension(450, 100));

		// Call the actionListener (fontChange) so that the default font choices are displayed for the selected window.
		String windowSelected = properties.getString("FontWindowLastSelected");
		// With no remembered title the first entry is selected; otherwise the remembered title, if
		// still present, is reselected.
		if (windowSelected == null) {
			fontWindowCombo.setSelectedIndex(0);
		} else {
			fontWindowCombo.setSelectedItem(windowSelected);
		}
		// Makes sure the preview and the map entry match the controls even when the selection
		// above fires no event.
		refreshFontPreview();

		// Next the toolbar options - all toolbar items are displayed with a checkbox indicating whether
		// or not to display them.
		final Box toolbarPane = new Box(BoxLayout.Y_AXIS);
		final JLabel toolbarLabel = new JLabel(ide.getResourceString("OptionsToolbar"));
		// Toolbar section: each toolbar button gets a checkbox showing whether it is visible,
		// labelled by its tooltip and shown beside its icon.
		final Vector buttons = ide.getMenu().getToolbarButtons();
		// One extra slot at the end is reserved for the simulator drop-down checkbox added after
		// the loop.
		toolbarCheckBoxes = new JComponent[buttons.size() + 1];
		for (int i = 0; i < buttons.size(); i++) {
			final JButton button = (JButton) buttons.elementAt(i);
			final String name = button.getToolTipText();
			final JCheckBox check = new JCheckBox(name, button.isVisible());
			final JLabel label = new JLabel(button.getIcon());
			// The index matches the button's index in the toolbar list, which confirm() relies on.
			toolbarCheckBoxes[i] = check;
			final JPanel p = new JPanel();
			p.setLayout(new FlowLayout(FlowLayout.LEFT));
			p.add(label);
			p.add(check);
			toolbarPane.add(p);
		}
		// Now add the choose emulator combobox to the panes.
		final boolean visible = ide.getMenu().getSimulatorChoice().isVisible();
		final JCheckBox check = new JCheckBox(ide.getResourceString("SimulatorDropDownName"), visible);
		final JPanel p = new JPanel();
		p.setLayout(new FlowLayout(FlowLayout.LEFT));
		p.add(new JLabel(ide.getNoneIcon()));
		p.add(check);
		toolbarPane.add(p);
		toolbarCheckBoxes[toolbarCheckBoxes.length - 1] = check;
		final JScrollPane toolbarScrollPane = new JScrollPane(new ScrollSavvyPanel(toolbarPane));

		// Resource keys for the thirteen panel titles; they line up by index with contents and
		// addFiller below.
		final String[] titles =
			new String[] {
				"OptionsSimulatorBorder",
				"OptionsDebugBorder",
				"OptionsSourceControlBorder",
				"OptionsWorkspaceBorder",
				"OptionsEditorBorder",
				"OptionsColorsBorder",
				"OptionsFontsBorder",
				"OptionsNotificationsBorder",
				"OptionsDockingBorder",
				"OptionsToolbarBorder",
				"OptionsShortCutBorder",
				"OptionsSigningBorder",
				"OptionsRIMBorder" };

		// Two columns of editor color buttons placed side by side.
		final JPanel b1 = OptionsPanel.createVerticalPanel();
		final JPanel b2 = OptionsPanel.createVerticalPanel();
		final JPanel colorButtonPanel = OptionsPanel.createHorizontalPanel();
		b1.add(plainColorButton);
		b1.add(backgroundColorButton);
		b1.add(keywordColorButton);
		b1.add(numberColorButton);
		b1.add(literalColorButton);
		b2.add(commentColorButton);
		b2.add(javadocColorButton);
		b2.add(xmlColorButton);
		b2.add(braceMatchColorButton);
		colorButtonPanel.add(b1);
		colorButtonPanel.add(b2);

		final JPanel editButtonPanel = OptionsPanel.createHorizontalPanel();
		editButtonPanel.add(editorMacrosButton);
		editButtonPanel.add(javadocButton);
		editButtonPanel.add(newJavaFileTemplateButton);

		// Make a tabbed pane for the debug tab
		// Debug: the 1st tab has source related options
		// Debug: the 2nd tab has display related options
		// Debug: the 3rd tab has warnings related options
		// Debug: the 4th tab has other options
		debugTabs = new JTabbedPane(SwingConstants.TOP);
		// Each sub-tab is built from a list of components by createPanel; the order in each list
		// is the order on screen.
		debugTabs.add(
			ide.getResourceString("DebugSourceOptionsTab"),
			createPanel(new JComponent[] { enableEditCheckBox, closeDebugOpenedSourceCheckBox, closeActiveDebugOpenedSourceCheckBox }, true));
		debugTabs.add(ide.getResourceString("DebugDisplayOptionsTab"), createPanel(new JComponent[] {
			defaultHexCheckBox,
			expandArraysCheckBox,
			showSuperCheckBox,
			displayArrayAsStringCheckBox,
			showWholeStringsCheckBox,
			printStringsCheckBox, }, true));
		debugTabs.add(
			ide.getResourceString("DebugWarningsOptionsTab"),
			createPanel(new JComponent[] {
				dontPromptMissingSourceCheckBox,
				dontPromptMissingDebugInfoCheckBox,
				ignoreDuplicateClassCheckBox,
				ignoreBadDebugInfoCheckBox, }, true));
		debugTabs.add(
			ide.getResourceString("DebugOtherOptionsTab"),
			createPanel(new JComponent[] {
				communicationLabel,
				communicationCombo,
				OptionsPanel.createSeparator(),
				deviceDebugFileLocation,
				deviceDirectoryField,
				browseDirButton, }, true));

		// Make a tabbed pane for the workspace tab
		// Workspace: the 1st tab has load related options
		// Workspace: the 2nd tab has display related options
		// Workspace: the 3rd tab has autosave related options
		// Workspace: the 4th tab has browser related options		
		workspaceTabs = new JTabbedPane(SwingConstants.TOP);
		// The workspace sub-tabs, built the same way; the browser tab also holds the read-only
		// description pane.
		workspaceTabs.add(
			ide.getResourceString("WorkspaceLoadOptionsTab"),
			createPanel(new JComponent[] { autoLoadCheckBox, loadOnlyRecentFilesCheckBox, promptOnTooManyFilesCheckBox }, true));
		workspaceTabs.add(
			ide.getResourceString("WorkspaceDisplayOptionsTab"),
			createPanel(new JComponent[] { workspaceBareProjectsCheckBox, workspaceFlatProjectsCheckBox }, true));
		workspaceTabs.add(
			ide.getResourceString("WorkspaceAutosaveOptionsTab"),
			createPanel(new JComponent[] { autoSaveCheckBox, autoSaveLabel, autoSaveIntervalSlider }, true));
		workspaceTabs.add(ide.getResourceString("WorkspaceBrowserOptionsTab"), createPanel(new JComponent[] {
			disableBrowserCheckBox,
			OptionsPanel.createSeparator(),
			loadDebugInfoOnStartupDescription,
			loadDebugInfoOnStartupCheckBox,
			modalClassLoadCheckBox }, true));

		// Make a tabbed pane for the source control tab
		// RCS:  the 1st tab has the settings for the checkout command
		// RCS:  the 2nd tab has the settings for the file add command
		// RCS:  the 3rd tab has the settings for the revert command
		rcsTabs = new JTabbedPane(SwingConstants.TOP);
		// Source-control sub-tabs; the enable and background boxes sit above this pane rather than
		// inside it.
		rcsTabs.add(ide.getResourceString("RCSCheckoutOptionsTab"), createPanel(new JComponent[] {
			rcsCheckOutCommandLabel,
			rcsCheckOutCommandField,
			rcsQuietCheckoutCheckBox,
			rcsMakeWritableCheckBox,
			labelRunCmdIfCheckoutFails,
			rcsIfCheckoutFailsCommandField, }, true));
		rcsTabs.add(
			ide.getResourceString("RCSAddFileOptionsTab"),
			createPanel(new JComponent[] { rcsAddFileCommandLabel, rcsAddFileCommandField }, true));
		rcsTabs.add(
			ide.getResourceString("RCSRevertOptionsTab"),
			createPanel(new JComponent[] { rcsRevertCommandLabel, rcsRevertCommandField }, true));

		// Make a tabbed pane for the edit tab
		// Edit:  the 1st tab has setting for the general options
		// Edit:  the 2nd tab has settings for the auto completion options
		// Edit:  the 3rd tab has settings for tab related options
		// Edit:  the 4th tab has settings for resource related options
		editTabs = new JTabbedPane(SwingConstants.TOP);
		// Editor sub-tabs; the last one holds the original-locale combo and the two locale lists.
		editTabs.add(
			ide.getResourceString("EditGeneralOptionsTab"),
			createPanel(new JComponent[] { askSearchWrapCheckBox, escapeClosesOutputCheckBox }, true));
		editTabs.add(ide.getResourceString("EditAutoCompleteOptionsTab"), createPanel(new JComponent[] {
			autoCompleteCheckBox,
			autoCompleteSuperCheckBox,
			autoCompleteClassCheckBox,
			autoCompleteObjectCheckBox }, true));
		editTabs.add(
			ide.getResourceString("EditTabsOptionsTab"),
			createPanel(new JComponent[] { tabSizeLabel, tabSizeField, indentSizeLabel, indentSizeField }, true));
		editTabs.add(
			ide.getResourceString("EditResourceTab"),
			createPanel(new JComponent[] { resourceLabel, localePanel, selectLocalesLabel, selectLocales }, true));

		// Make a tabbed pane for the color tab
		// Color:  the 1st tab has setting for the source editor colors
		// Color:  the 2nd tab has settings for the resource editor colors
		colorTabs = new JTabbedPane(SwingConstants.TOP);
		// Editor colors on one sub-tab, resource editor colors on the other.
		colorTabs.add(
			ide.getResourceString("ColorEditorOptionsTab"),
			createPanel(new JComponent[] { colorButtonPanel }, true));
		colorTabs.add(ide.getResourceString("ColorResourceEditorOptionsTab"), createPanel(new JComponent[] {
			resourceEmptyButton,
			resourceShouldExistButton,
			resourceNeedsTranslatingButton,
			resourceSelectionLineButton, }, true));

		// Signing proxy host and port are kept as raw text and written back unchanged.
		signingHostField = new JTextField(properties.getString("SigningProxyHost"));
		signingPortField = new JTextField(properties.getString("SigningProxyPort"));
		// Builds one checkbox per signing key, ticked when browsing is allowed for that key id.
		final Vector keys = ide.getKeyList();
		keyCheckBoxes = new JCheckBox[keys.size()];
		for (int i = 0; i < keys.size(); i++) {
			final KeyedNamed key = (KeyedNamed) keys.elementAt(i);
			keyCheckBoxes[i] = new JCheckBox(key.getName(), ide.isBrowsingAllowed(key.getKeyId()));
		}
		final JPanel signingPanel = OptionsPanel.createVerticalPanel();
		signingPanel.add(new JLabel(ide.getResourceString("OptionsSigningHost")));
		signingPanel.add(OptionsPanel.createVerticalGap());
		signingPanel.add(signingHostField);
		signingPanel.add(OptionsPanel.createVerticalGap());
		signingPanel.add(new JLabel(ide.getResourceString("OptionsSigningPort")));
		signingPanel.add(OptionsPanel.createVerticalGap());
		signingPanel.add(signingPortField);
		signingPanel.add(OptionsPanel.createVerticalGap());
		signingPanel.add(new JLabel(ide.getResourceString("OptionsSigningKeys")));
		// The key checkboxes are shown only if the browser is enabled in the stored settings when
		// the dialog opens; confirm() still writes every key's checkbox value either way.
		if (!ide.getSettings().getBoolean("DisableBrowser")) {
			for (int i = 0; i < keyCheckBoxes.length; i++) {
				signingPanel.add(OptionsPanel.createVerticalGap());
				signingPanel.add(keyCheckBoxes[i]);
			}
		} else {
			signingPanel.add(OptionsPanel.createVerticalGap());
			signingPanel.add(new JLabel(ide.getResourceString("InfoBrowserDisabled")));
		}
		final JScrollPane signingScrollPanel = new JScrollPane(new ScrollSavvyPanel(signingPanel));

		// One component list per panel, in the same order as titles; the first and the shortcut
		// entry come from the helper objects.
		final JComponent[][] contents =
			new JComponent[][] {
				simulatorOptions.buildPanels(),
				new JComponent[] { debugTabs },
				new JComponent[] { rcsEnableCheckBox, rcsBackgroundCheckBox, rcsTabs },
				new JComponent[] { workspaceTabs },
				new JComponent[] { editButtonPanel, editTabs },
				new JComponent[] { colorTabs },
				new JComponent[] {
					fontDefaultLabel,
					fontWindowCombo,
					fontFamilyCombo,
					fontOptionPanel,
					exampleFontPane },
				new JComponent[] { beepWhenBuildDoneCheckBox, infoInDialogCheckBox },
				new JComponent[] { dockingLabel, dockingUseFrameCheckBox, dockingScrollPane },
				new JComponent[] { toolbarLabel, toolbarScrollPane },
				shortCutOptions.buildPanel(),
				new JComponent[] { signingScrollPanel },
				new JComponent[] { ignoreInterProjectCheckBox, ignoreImportedJarsCheckBox },

		};

		// Per-panel flags passed to initDialogTabs, one per title and in the same order.
		final boolean[] addFiller = new boolean[] { false, true, true, true, true, true, true, true, false, false, true, false, true };

		// Leave out the last panel unless the extra settings are enabled.
		int panels = titles.length;
		// The last panel holds the two dependency options; when getExtraSettings() is false the
		// panel count drops from thirteen to twelve.
		if (!ide.getExtraSettings()) {
			panels--;
		}
		// Reopens each sub-tabbed pane on the tab saved by cancel(); JTabbedPane throws if a
		// stored index is outside the pane's tab range.
		workspaceTabs.setSelectedIndex(ide.getSettings().getInt("OptionsWorkspaceActiveTab"));
		rcsTabs.setSelectedIndex(ide.getSettings().getInt("OptionsRCSActiveTab"));
		editTabs.setSelectedIndex(ide.getSettings().getInt("OptionsEditActiveTab"));
		colorTabs.setSelectedIndex(ide.getSettings().getInt("OptionsColorActiveTab"));
		debugTabs.setSelectedIndex(ide.getSettings().getInt("OptionsDebugActiveTab"));

		// Hands the titles, contents, filler flags and panel count to the base class, which builds
		// and shows the dialog.
		initDialogTabs(ide, "IDEOptionsDialog", ide.getResourceString("TitleOptions"), "Options", titles, contents, addFiller, panels);
	}

	// Returns the font chosen by the user for this window
	Font getWindowFont(final String windowName) {
		// The user's pending choice wins; if there is none or it is null, the IDE's current font
		// for that window is returned.
		Font font = (Font) windowFonts.get(windowName);
		if (font == null) {
			font = ide.getWindowFont(windowName);
		}
		return font;
	}

	// Shows the family, bold, italic and size for the specified font.
	void showFont(final Font font) {
		// find the index of the font family
		final int index = findFamilyIndex(font);
		// If the font's family is not installed, none of the controls are touched, including style
		// and size.
		if (index == -1) {
			return;
		}

		fontFamilyCombo.setSelectedIndex(index);
		italicCheckBox.setSelected(font.isItalic());
		boldCheckBox.setSelected(font.isBold());
		// Combo selections made here can fire the shared font listener, which re-applies the
		// controls as they stand at that moment.
		fontSizeCombo.setSelectedItem(String.valueOf(font.getSize()));
	}

	/**
	 * Linear scan of the family combo comparing names without regard to case; returns the first
	 * match, or -1 if none matches.
	 */
	private int findFamilyIndex(final Font font) {
		final String familyName = font.getFamily();
		final int count = fontFamilyCombo.getItemCount();
		for (int i = 0; i < count; i++) {
			final String fromList = (String) fontFamilyCombo.getItemAt(i);
			if (fromList.equalsIgnoreCase(familyName)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Refresh the font example.
	 */
	void refreshFontPreview() {
		// Stores and previews a font built from the current controls for the selected window.
		applyFontChoice(false);
	}

	/**
	 * Reads the selected window title and the family, style and size controls, builds the font and
	 * stores it under the window's name. For example, title "Source" with family Monospaced, bold,
	 * size "12" stores a 12-point bold Monospaced font under "Source". Any exception, such as an
	 * empty combo giving a null selection, is passed to Util.reportException instead of
	 * propagating to the listener.
	 */
	void applyFontChoice(final boolean setDefaultFont) {
		try {
			final String choice = fontWindowCombo.getSelectedItem().toString();

			final String fontName = fontFamilyCombo.getSelectedItem().toString();
			final boolean isItalic = italicCheckBox.isSelected();
			final boolean isBold = boldCheckBox.isSelected();
			// The size combo only holds numeric strings, so parsing succeeds for its items.
			final int size = Integer.parseInt((String) fontSizeCombo.getSelectedItem());
			Font font = null;
			if (setDefaultFont) {
				// For a reset the controls are ignored and the IDE's own font for the window is
				// stored.
				font = ide.getWindowFont((String) titleToWindowName.get(choice));
			} else {
				font = ide.createFont(fontName, isBold, isItalic, size);
			}
			// The entry replaces any earlier choice for the same window, so only the last choice
			// per window reaches confirm().
			windowFonts.put(titleToWindowName.get(choice), font);
			// Display the choice to the user in the example pane so they can
			// preview if they like it.
			if (fontExamplePane != null) {
				// The preview follows whatever was just stored, including a reset font.
				fontExamplePane.setFont(font);
			}
		} catch (final Throwable t) {
			Util.reportException(t);
		}
	}

	/*
	 * Apply all changes, including any changes just made to profiles.
	 */
	void confirm() {
		// Applies everything in a fixed order: simulator profiles, shortcuts, debugger, source
		// control, workspace and editor settings, colors, fonts, notifications, docking, toolbar
		// and signing. It then calls cancel() so the sub-tab selection is saved on both paths.
		simulatorOptions.saveProfiles();

		shortCutOptions.applyAccelerators();

		//If a debug session is running then some options should not be applied. This prevents a user from making a change
		//to a running session.
		if (!ide.isDebugSessionRunning()) {
			// An unselected combo (-1) writes the first entry, "tcp/ip".
			int index = communicationCombo.getSelectedIndex();
			if (index == -1) {
				index = 0;
			}
			// The debugger is told to reload only when the communication type may have been
			// written.
			properties.setString("CommunicationType", (String) communicationTypes.elementAt(index));
			// The communication type has potentially been updated - tell the debugger to
			// reread the settings.
			ide.getDebugger().reloadSettings();
		}

		// Each debug checkbox is written directly to its setting key.
		properties.setBoolean("DebugPrintStrings", printStringsCheckBox.isSelected());
		properties.setBoolean("DebugDefaultHex", defaultHexCheckBox.isSelected());
		properties.setBoolean("DebugExpandArrays", expandArraysCheckBox.isSelected());
		properties.setBoolean("DebugShowSuper", showSuperCheckBox.isSelected());
		properties.setBoolean("DebugShowWholeStrings", showWholeStringsCheckBox.isSelected());
		// Written inverted, matching how the constructor read it.
		properties.setBoolean("DebugDontDisplayArrayAsString", !displayArrayAsStringCheckBox.isSelected());
		properties.setBoolean("DebugEnableEdit", enableEditCheckBox.isSelected());
		properties.setBoolean("DebugDontPromptForMissingSource", dontPromptMissingSourceCheckBox.isSelected());
		properties.setBoolean("DebugCloseDebugOpenedSource", closeDebugOpenedSourceCheckBox.isSelected());
		properties.setBoolean("DebugCloseActiveDebugOpenedSource", closeActiveDebugOpenedSourceCheckBox.isSelected());
		properties.setBoolean("DebugDontPromptForMissingDebugInfo", dontPromptMissingDebugInfoCheckBox.isSelected());
		properties.setBoolean("DebugIgnoreDuplicateClass", ignoreDuplicateClassCheckBox.isSelected());
		properties.setBoolean("DebugIgnoreBadDebugInfo", ignoreBadDebugInfoCheckBox.isSelected());
		// The text is written as typed; the browse button fills it with a canonical path, but
		// typed text is not checked.
		properties.setString("DeviceDirectory", deviceDirectoryField.getText());

		// Source-control commands and flags are written as entered, the enable flag last.
		properties.setString("RCSCheckOutCommand", rcsCheckOutCommandField.getText());
		properties.setBoolean("RCSMakeWritableIfCheckoutFails", rcsMakeWritableCheckBox.isSelected());
		properties.setBoolean("RCSQuietCheckout", rcsQuietCheckoutCheckBox.isSelected());
		properties.setString("RCSIfCheckoutFailsCommand", rcsIfCheckoutFailsCommandField.getText());
		properties.setBoolean("RCSBackground", rcsBackgroundCheckBox.isSelected());
		properties.setString("RCSRevertCommand", rcsRevertCommandField.getText());
		properties.setString("RCSAddFileCommand", rcsAddFileCommandField.getText());
		properties.setBoolean("RCSEnable", rcsEnableCheckBox.isSelected());

		// Auto-load and auto-save are stored as their negated Disabled keys.
		properties.setBoolean("AutoLoadDisabled", !autoLoadCheckBox.isSelected());
		properties.setBoolean("WorkspaceDisplayFlatProjects", workspaceFlatProjectsCheckBox.isSelected());
		properties.setBoolean("WorkspaceDisplayBareProjects", workspaceBareProjectsCheckBox.isSelected());
		properties.setBoolean("LoadOnlyRecentFiles", loadOnlyRecentFilesCheckBox.isSelected());
		// 0 means ask the user; -1 is written when the box is unticked.
		properties.setInt("AnswerTooManyFiles", promptOnTooManyFilesCheckBox.isSelected() ? 0 : -1);
		properties.setBoolean("AutoSaveDisabled", !autoSaveCheckBox.isSelected());
		// The slider value is always between 1 and 10.
		properties.setInt("AutoSaveInterval", autoSaveIntervalSlider.getValue());

		properties.setBoolean("AskSearchWrap", askSearchWrapCheckBox.isSelected());
		// These three go through IDE setters, the rest through properties.
		ide.setAutoCompleteEnabled(autoCompleteCheckBox.isSelected());
		ide.setAutoCompleteUseSuper(autoCompleteSuperCheckBox.isSelected());
		ide.setAutoCompleteUseClass(autoCompleteClassCheckBox.isSelected());
		properties.setBoolean("AutoCompleteObject", autoCompleteObjectCheckBox.isSelected());
		properties.setBoolean("LoadDebugInfoOnStartup", loadDebugInfoOnStartupCheckBox.isSelected());
		properties.setBoolean("ModalClassLoad", modalClassLoadCheckBox.isSelected());
		properties.setBoolean("DisableBrowser", disableBrowserCheckBox.isSelected());
		properties.setBoolean("EscapeClosesOutput", escapeClosesOutputCheckBox.isSelected());
		properties.setBoolean("DockingWindowsUseFrame", dockingUseFrameCheckBox.isSelected());
		// Both sizes are passed as raw text; parsing them is left to the IDE setters.
		ide.setIndentSize(indentSizeField.getText());
		ide.setTabSize(tabSizeField.getText());
		// Update all source contents if the tab size has changed.
		if (ide.getTabSize() != tabSize) {
			// Reached only when the tab size differs from the value taken at open time; each open
			// source window then recomputes its tab layout.
			Enumeration e = ide.getWindowManager().getSourceContents();
			while (e.hasMoreElements()) {
				final SourceContents contents = (SourceContents) e.nextElement();
				contents.updateTabSize();
			}
		}
		// The original locale is the code selected in the combo.
		ide.setOriginalLocale(localeCombo.getSelectedItem().toString());
		final int lsize = userLocalesModel.size();
		// Copies the right-hand list in its sorted order.
		final Vector isoList = new Vector();
		for (int i = 0; i < lsize; i++) {
			isoList.add((String) userLocalesModel.elementAt(i));
		}
		ide.setLocalesToTranslate(isoList);
		// The background comes from the background button, and the caret takes the plain text
		// color.
		final Color background = backgroundColorButton.getBackground();
		final Color caret = plainColorButton.getForeground();
		// Each setter is called unconditionally, so every color is saved; a true result from any
		// of them triggers the redisplay below.
		boolean colorChanged = false;
		if (ide.setPlainColor(plainColorButton.getForeground())) {
			colorChanged = true;
		}
		if (ide.setBackgroundColor(background)) {
			colorChanged = true;
		}
		if (ide.setKeywordColor(keywordColorButton.getForeground())) {
			colorChanged = true;
		}
		if (ide.setJavadocColor(javadocColorButton.getForeground())) {
			colorChanged = true;
		}
		if (ide.setXmlColor(xmlColorButton.getForeground())) {
			colorChanged = true;
		}
		if (ide.setNumberColor(numberColorButton.getForeground())) {
			colorChanged = true;
		}
		if (ide.setLiteralColor(literalColorButton.getForeground())) {
			colorChanged = true;
		}
		if (ide.setBracesMatchColor(braceMatchColorButton.getForeground())) {
			colorChanged = true;
		}
		if (ide.setCommentColor(commentColorButton.getForeground())) {
			colorChanged = true;
		}
		// Resource colors are read from the button backgrounds, where ResourceColorListener stores
		// them.
		if (ide.setResourceEmptyColor(resourceEmptyButton.getBackground())) {
			colorChanged = true;
		}
		if (ide.setResourceSelectionColor(resourceSelectionLineButton.getBackground())) {
			colorChanged = true;
		}
		if (ide.setResourceShouldExistColor(resourceShouldExistButton.getBackground())) {
			colorChanged = true;
		}
		if (ide.setResourceNeedsTranslatingColor(resourceNeedsTranslatingButton.getBackground())) {
			colorChanged = true;
		}
		if (colorChanged) {
			// Redisplay everything with the new colors.
			Enumeration e = ide.getWindowManager().getSourceContents();
			// An IDEError from one window is swallowed so the remaining windows are still updated.
			while (e.hasMoreElements()) {
				final SourceContents contents = (SourceContents) e.nextElement();
				try {
					contents.setColors(background, caret);
					contents.redraw();
				} catch (final IDEError idee) {
				}
			}
			// Resource editors reload to pick up the new resource colors.
			e = ide.getWindowManager().getResourceEditors();
			while (e.hasMoreElements()) {
				final ResourceEditorContents rec = (ResourceEditorContents) e.nextElement();
				try {
					rec.reloadAll();
				} catch (final IDEError idee) {
				}
			}
		}
		// Now refresh any opened resource editors.
		try {
			// Runs whether or not a color changed; an IDEError is ignored.
			ide.getWindowManager().refreshResourceEditors();
		} catch (final IDEError idee) {
		}
		// Now set the fonts - only store the font in the map if it differs from
		// the default font (which the ide otherwise stores using the window
		// name).
		Iterator iter = windowFonts.keySet().iterator();
		// Visits every window name with a pending font entry, including "Source" and
		// "ResourceEditor".
		while (iter.hasNext()) {
			final String windowName = (String) iter.next();
			// A null entry resolves to the IDE's font, which then matches the default and clears
			// the stored setting.
			final Font newFont = getWindowFont(windowName);
			if (newFont.equals(ide.getWindowFont(windowName))) {
				// A choice equal to the IDE's default is stored as null, so the window keeps
				// following the default.
				ide.getSettings().setFont(windowName, (Font) null);
			} else {
				ide.getSettings().setFont(windowName, newFont);
			}
			// Windows that are not open are skipped once their setting has been written.
			final WindowContents wc = ide.getWindowManager().getWindow(windowName);
			if (wc == null) {
				continue;
			}
			// After the font is set, the window's saved state is restored and it is repainted;
			// repaint errors are ignored.
			wc.setFont(newFont);
			wc.restoreState(windowName);
			try {
				wc.repaintPanel();
			} catch (final IDEError ide) {
			}
		}
		// Change all resource editors
		Font newFont = (Font) windowFonts.get("ResourceEditor");
		// Every open resource editor gets the "ResourceEditor" font and reloads.
		Enumeration enu = ide.getWindowManager().getResourceEditors();
		while (enu.hasMoreElements()) {
			final ResourceEditorContents rec = (ResourceEditorContents) enu.nextElement();
			rec.setResourceFont(newFont);
			try {
				rec.reloadAll();
			} catch (final IDEError ide) {
			}
		}
		// Change all source windows.
		newFont = (Font) windowFonts.get("Source");
		// Every open source window gets the "Source" font and redraws; an IDEError stops only that
		// window's redraw.
		enu = ide.getWindowManager().getSourceContents();
		while (enu.hasMoreElements()) {
			final SourceContents sc = (SourceContents) enu.nextElement();
			sc.setSourceFont(newFont);
			try {
				sc.redraw();
			} catch (final IDEError ide) {
			}
		}

		properties.setBoolean("BeepWhenBuildDone", beepWhenBuildDoneCheckBox.isSelected());
		properties.setBoolean("InfoInDialog", infoInDialogCheckBox.isSelected());
		properties.setBoolean("IgnoreInterProjectDependencies", ignoreInterProjectCheckBox.isSelected());
		properties.setBoolean("IgnoreImportedJars", ignoreImportedJarsCheckBox.isSelected());

		for (int i = 0; i < dockingCheckBoxes.length; i++) {
			// Every entry is a checkbox; its name, set in the constructor, identifies the window
			// to dock or undock.
			if (dockingCheckBoxes[i] instanceof JCheckBox) {
				final JCheckBox cb = (JCheckBox) dockingCheckBoxes[i];
				ide.getWindowManager().setDocked(cb.getName(), cb.isSelected());
			}
		}

		// Button i is paired with toolbarCheckBoxes[i]; both come from the same toolbar list,
		// which must not change while the dialog is open.
		final Vector buttons = ide.getMenu().getToolbarButtons();
		for (int i = 0; i < buttons.size(); i++) {
			((JButton) buttons.elementAt(i)).setVisible(((JCheckBox) toolbarCheckBoxes[i]).isSelected());
		}
		// The final slot is the simulator drop-down, stored as a setting and applied by
		// updateSimulatorChoice.
		final boolean selected = ((JCheckBox) toolbarCheckBoxes[toolbarCheckBoxes.length - 1]).isSelected();
		ide.getSettings().setBoolean("ToolDropDownMenuSimulatorChoiceShow", selected);
		ide.getMenu().updateToolbarButtons();
		ide.getMenu().updateSimulatorChoice();

		// Host and port are stored as text without validation.
		properties.setString("SigningProxyHost", signingHostField.getText());
		properties.setString("SigningProxyPort", signingPortField.getText());
		final Vector keys = ide.getKeyList();
		// Pairs each key with its checkbox by index, as built in the constructor.
		for (int i = 0; i < keyCheckBoxes.length; i++) {
			final KeyedNamed key = (KeyedNamed) keys.elementAt(i);
			ide.setBrowsingAllowed(key.getKeyId(), keyCheckBoxes[i].isSelected());
		}
		// Now dispose of the dialog
		cancel();
	}

	/**
	 * Called by confirm() and on dismissal: saves the simulator tab and the five sub-tab indexes
	 * that the constructor restores next time, then defers to OptionsPanel.cancel().
	 */
	void cancel() {
		simulatorOptions.saveActiveTab();
		// Store the active sub-tabs in this tabbed pane.
		ide.getSettings().setInt("OptionsWorkspaceActiveTab", workspaceTabs.getSelectedIndex());
		ide.getSettings().setInt("OptionsRCSActiveTab", rcsTabs.getSelectedIndex());
		ide.getSettings().setInt("OptionsEditActiveTab", editTabs.getSelectedIndex());
		ide.getSettings().setInt("OptionsColorActiveTab", colorTabs.getSelectedIndex());
		ide.getSettings().setInt("OptionsDebugActiveTab", debugTabs.getSelectedIndex());
		super.cancel();
	}
}
