/*
 * Builds the workspace's General Options page from the values held in the workspace's
 * IDEProperties: the version and vendor overrides, the dependencies flag, a resource-compression
 * flag read out of RapcOptions, and the list of imported JARs. The imports can be changed with
 * Add, Delete and Edit, and each change swaps in new list data. When confirm runs, it compares
 * every control with the value it started from. Only changed values are written back, and each
 * write marks the workspace contents dirty. A version or vendor change also invalidates every
 * project and rewrites the compression options.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Represents the General Options for the Workspace.
 */
class WorkspaceOptionsDialog extends OptionsPanel {
	/**
	 * Creates a WorkspaceOptionDialog for the given workspace.
	 */
	WorkspaceOptionsDialog(
		WorkspaceNode wrk,
		IDE ide,
		WorkspaceFilesContents filesContents) {
		workspaceNode = wrk;
		this.ide = ide;
		this.filesContents = filesContents;
		// Every read and write of a setting on this page goes through this properties object.
		ideProperties = this.filesContents.getProperties();

		wrk.getFile().getName();

		versionLabel = new JLabel(this.ide.getString("WorkspaceVersionOverride"));
		// The starting text is kept so that confirm can tell whether the field was edited.
		originalVersion = ideProperties.getStringProperty("VersionOverride");
		versionField = new JTextField(originalVersion);
		
		vendorLabel = new JLabel(this.ide.getString("WorkspaceVendorOverride"));
		originalVendor = ideProperties.getStringProperty("VendorOverride");
		vendorField = new JTextField(originalVendor);

		dependenciesCheckBox = new JCheckBox(this.ide.getString("WorkspaceDependenciesInWorkspace"), ideProperties.getBooleanProperty("DependenciesInWorkspace"));

		compressCheckBox = new JCheckBox(this.ide.getString("WorkspaceDependenciesCompressResources"));
		String rapcOptions = ideProperties.getStringProperty("RapcOptions");
		// There is no property of its own for compression; its state is inferred from the compiler
		// option string.
		compressCheckBox.setSelected(hasResourceCompress(rapcOptions));
		
		originalImports = ideProperties.getVectorProperty("Imports");
		JLabel importsLabel = new JLabel(this.ide.getString("WorkspaceImportsLabel"));
		// The list shows imports as paths relative to the workspace file. Confirm later compares
		// what the list shows with the stored Imports vector.
		currentImports = Util.relativePaths(originalImports, wrk.getFile());
		// The list keeps no watch on changes made to the vector itself, so after each change the
		// handlers call setListData to refresh what is shown.
		importsList = new JList(currentImports);
		importsList.setPreferredSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
		importsList.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
		importsList.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// Delete is enabled only while an entry is selected.
				deleteButton.setEnabled(importsList.getSelectedValue() != null);
			}
		});
		JScrollPane importScroll = new JScrollPane(importsList);
		importScroll.setPreferredSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
		importScroll.setMaximumSize(new Dimension(Short.MAX_VALUE, Short.MAX_VALUE));
		
		JPanel importButtons = new JPanel();
		addButton = this.ide.createButton("Add");
		importButtons.add(addButton);
		addButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				try {
					File[] files = WorkspaceOptionsDialog.this.ide.getFileChooser().chooseFiles(
						Util.globPattern(".jar"),
						WorkspaceOptionsDialog.this.ide.getString("TitleAddJarFile"),
						"importJar",
						null,
						0);
					
					// A null result from the chooser leaves the list as it was.
					if (files == null) return;
					
					for(int i = 0; i < files.length; i++) {
						currentImports.addElement(Util.relativePath(files[i], workspaceNode.getFile()));
					}

					importsList.setListData(currentImports);
				} catch(IDEError idee) {}
			}
		});
		deleteButton = this.ide.createButton("Delete");
		deleteButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Vector.remove(Object) takes out only the first equal entry, so when a path
				// appears twice, a single delete leaves one copy.
				currentImports.remove(importsList.getSelectedValue());
				importsList.setListData(currentImports);
			}
		});
		if(currentImports.size() == 0) {
			deleteButton.setEnabled(false);
		} else {
			// Selecting the first entry fires the selection listener, and that enables Delete.
			importsList.setSelectedIndex(0);
		}
		importButtons.add(deleteButton);
		JButton importsEditButton = this.ide.createButton("Edit");
		importsEditButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				SimpleEditDialog dlg = new SimpleEditDialog(
					WorkspaceOptionsDialog.this.ide,
					dialog,
					WorkspaceOptionsDialog.this.ide.getString("WorkspaceImportsLabel"),
					"WorkspaceImportsEditDialog",
					currentImports);
				Vector v = dlg.editText();
				if (v == null) return;
				// A non-null result replaces the whole list with the edited vector.
				currentImports = v;
				importsList.setListData(currentImports);
			}
		});
		importButtons.add(importsEditButton);

		JComponent[] options = null;
		// When compression isn't available the checkbox is hidden. It then keeps the state read
		// from RapcOptions, so on its own it never causes a rewrite in confirm.
		if(this.ide.isResourceCompressionAvailable()) {
			options = new JComponent[] {
				versionLabel,
				versionField,
				vendorLabel,
				vendorField,
				importsLabel,
				importScroll,
				importButtons,
				dependenciesCheckBox,
				compressCheckBox};
		} else {
			options = new JComponent[] {
				versionLabel,
				versionField,
				vendorLabel,
				vendorField,
				importsLabel,
				importScroll,
				importButtons,
				dependenciesCheckBox};
		}
		JComponent[][] contents = { options };
		String[] titles = { "WorkspaceGeneralProperties" };

		// The title fills the workspace's display name into the "WorkspaceProperties" string.
		initDialog(
			this.ide,
			"WorkspaceOptionsDialog",
			Util.format1(this.ide.getString("WorkspaceProperties"), (Object) wrk.getDisplayName()),
			"WorkspaceProperties",
			titles,
			contents);
	}
	/**
	 * The currently applied version number.
	 */
	String originalVersion;
	
	/**
	 * The version number for this workspace.
	 */
	JLabel versionLabel;
	JTextField versionField;

	/**
	 * The currently applied vendor field.
	 */
	String originalVendor;
	
	/**
	 * The vendor name for this workspace.
	 */
	JLabel vendorLabel;
	JTextField vendorField;
	
	/**
	 * Whether dependencies are kept in the workspace.
	 */
	JCheckBox dependenciesCheckBox;
	
	/**
	 * Should the resource compressor be enabled?
	 */
	JCheckBox compressCheckBox;
	
	JComponent[] contentComponents;
	/**
	 * The current workspace we are processing.
	 */
	WorkspaceNode workspaceNode;
	/**
	 * List of JAR files you wish to import.
	 */
	JList importsList;
	/**
	 * Button to add a JAR file to the import list
	 */
	JButton addButton;
	/**
	 * Button to remove JAR file from the import list
	 */
	JButton deleteButton;
	/**
	 * The original import list.
	 */
	Vector originalImports;
	/**
	 * The latest import list.
	 */
	Vector currentImports;
	/**
	 * The IDE.
	 */
	IDE ide;
	/**
	 * The workspace contents, marked dirty on changes.
	 */
	WorkspaceFilesContents filesContents;
	/**
	 * Where the IDE stores properties for this workspace.
	 */
	IDEProperties ideProperties;
	/**
	 * Saves the changed options.
	 */
	void confirm() {
		
		boolean oldDepends = ideProperties.getBooleanProperty("DependenciesInWorkspace");
		boolean newDepends = dependenciesCheckBox.isSelected();

		if(oldDepends != newDepends) {
			ideProperties.setBooleanProperty("DependenciesInWorkspace", newDepends);
			filesContents.setDirty();
		}

		String newVersion = versionField.getText();
		String newVendor = vendorField.getText();
		
		boolean projectsAreDirty = false;
		boolean versionChanged = false;
		
		// Version and vendor are written together whenever either one differs from its starting
		// value.
		if(! newVersion.equals(originalVersion) || ! newVendor.equals(originalVendor)) {
			ideProperties.setStringProperty("VersionOverride",versionField.getText());
			ideProperties.setStringProperty("VendorOverride",vendorField.getText());
			filesContents.setDirty();
			versionChanged = true;
			
			for(int i = 0;i<filesContents.getProjectCount();i++) {
				filesContents.getProject(i).invalidate();
			}
		}
		
		boolean doCompress = compressCheckBox.isSelected();
		String rapcOptions = ideProperties.getStringProperty("RapcOptions");
		boolean compressSet = hasResourceCompress(rapcOptions);
		// The options are rebuilt on a version change as well, because the -rv entry carries the
		// version number. All four compression prefixes are removed first so that no stale or
		// duplicate entry is left. For example, with the box checked and version "4.2.1", the
		// options end with "-rv=421" and then "-cr". With the box unchecked, both are removed.
		if(doCompress != compressSet || versionChanged) {
			CommandLine modify = new CommandLine(rapcOptions);
			
			modify.removePrefixed("-cr");
			modify.removePrefixed("-resource_compress");
			modify.removePrefixed("-rv");
			modify.removePrefixed("-resource_version");

            // When compressing, also pass the resource version.
            if(doCompress) {
				StringBuffer sb = new StringBuffer();	
				int ver = parseVersion(newVersion);
				// A version with no digits, or one whose digits parse to 0, leaves out -rv, but
				// -cr is still added.
				if(ver > 0) {
					sb.append('-');
					sb.append("rv");
					sb.append('=');
					sb.append(ver);
					modify.addEntry(sb.toString());	
				}
                modify.addEntry("-cr");	
            }
            
            ideProperties.setStringProperty("RapcOptions",modify.toString());
			filesContents.setDirty();
		}

		// Now compare the imports list.
		Vector imports = new Vector();
		// The list model is read here so that the comparison uses exactly what is shown, including
		// changes from Edit.
		ListModel model = importsList.getModel();
		for(int i = 0;i<model.getSize();i++) {
			imports.addElement(model.getElementAt(i));
		}
		if(Util.vectorsDiffer(imports, originalImports)) {
			ideProperties.setVectorProperty("Imports",imports);
			filesContents.setDirty();
		}

		// Cancel runs only after every changed value has been saved.
		cancel();
	}
	/**
	 * Convert text to version number from its digits.
	 * @return -1 if the text has no digits
	 */
	private static int parseVersion(String txt) {
		// Only the digits are kept, in their order, so "v1.2 beta3" becomes "123" and gives 123.
		// Digits that go past the int range, such as "12345678901", make parseInt throw. The trace
		// is printed and -1 is returned.
		if(txt == null) {
			return -1;
		}
		
		txt = txt.trim();
		int len = txt.length();
		StringBuffer sb = new StringBuffer();
		for(int i = 0; i < len; i++) {
			char c = txt.charAt(i);
			if(Character.isDigit(c)) {
				sb.append(c);
			}
		}
		txt = sb.toString();
		if(txt.length() == 0) {
			return -1;
		}
		
		int ver = -1;
		
		try {
			ver = Integer.parseInt(txt);			
		} catch(NumberFormatException nfe) {
			nfe.printStackTrace();
		}
		return ver;
	}
	
	private static boolean hasResourceCompress(String rapcOptions) {
		// "resource_compress" counts anywhere in the text, "-cr" only as an option of its own. A null
		// options string throws.
		return rapcOptions.indexOf("resource_compress") != -1 || new CommandLine(rapcOptions).hasExactEntry("-cr");
	}
}
