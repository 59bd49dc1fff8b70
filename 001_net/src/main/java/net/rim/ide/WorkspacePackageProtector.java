/*
 * Records which key file protects each package and each fully qualified class of a project, in two
 * name-to-key-file tables that load and save move through the project properties.
 * showProtectDialog edits the entries of one key file. parsePackages scans the project's Java
 * sources on a PackageScanner thread behind a modal progress dialog, the results become a tree of
 * check boxes, and on confirmation setKey and removeUnlisted bring both tables in line with the
 * boxes. Any change invalidates the project and marks its jar stale. toEntries renders the tables
 * as "package:" and "class:" lines, and removeKeysFor drops every entry pointing at a given file.
 */
package net.rim.ide;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.UIManager;
import javax.swing.event.CellEditorListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;

class WorkspacePackageProtector {
  IDE ide;
  WorkspaceProjectNode project;
  /**
   * Package name to the relative path of its key file; classKeys does the same for names of the
   * form package.Class.
   */
  private Hashtable packageKeys;
  private Hashtable classKeys;

  WorkspacePackageProtector(WorkspaceProjectNode project, IDE ide) {
    this.project = project;
    this.ide = ide;
  }

  void load(IDEProperties properties) {
    this.packageKeys = properties.getHashtable("PackageProtection");
    this.classKeys = properties.getHashtable("ClassProtection");
  }

  void save(IDEProperties properties) {
    properties.setHashtable("PackageProtection", this.packageKeys);
    properties.setHashtable("ClassProtection", this.classKeys);
  }

  /**
   * Produces one "package:name=keyfile" line per package entry and then one "class:name=keyfile"
   * line per class entry, in hash table order. Dollar signs are always escaped in package names,
   * but in class names only when forMakefile is true. Example: "a.B$C" keyed to "k.key" gives
   * "class:a.B$C=k.key" when forMakefile is false, and the escaped form otherwise.
   */
  Vector toEntries(boolean forMakefile) {
    Vector entries = new Vector();
    Object[] keys = this.packageKeys.keySet().toArray();

    for(int i = 0; i < keys.length; ++i) {
      entries.addElement("package:" + Util.escapeDollars(keys[i].toString()) + "=" + this.packageKeys.get(keys[i]));
    }

    keys = this.classKeys.keySet().toArray();

    for(int i = 0; i < keys.length; ++i) {
      if (forMakefile) {
        entries.addElement("class:" + Util.escapeDollars(keys[i].toString()) + "=" + this.classKeys.get(keys[i]));
      } else {
        entries.addElement("class:" + keys[i].toString() + "=" + this.classKeys.get(keys[i]));
      }
    }

    return entries;
  }

  void removeKeysFor(WorkspaceFileNode node) {
    Object[] keys = this.packageKeys.keySet().toArray();
    // Matching is on the stored value, so every package and class protected by this file is
    // dropped, whatever its name; keys are copied to an array first so the table can shrink inside
    // the loop.
    String name = node.getRelativeName();

    for(int i = 0; i < keys.length; ++i) {
      String value = (String)this.packageKeys.get(keys[i]);
      if (value.equals(name)) {
        this.packageKeys.remove(keys[i]);
      }
    }

    keys = this.classKeys.keySet().toArray();

    for(int i = 0; i < keys.length; ++i) {
      String value = (String)this.classKeys.get(keys[i]);
      if (value.equals(name)) {
        this.classKeys.remove(keys[i]);
      }
    }

  }

  void applyChanges() {
    this.project.invalidate();
    this.project.markJarStale();
  }

  /**
   * Sets or clears one entry and reports whether the table changed. Example: with "a.b" mapped to
   * "x.key", passing "x.key" returns false, "y.key" replaces the value and returns true, and null
   * removes it and returns true; null for an absent name returns false.
   */
  boolean setKey(Hashtable table, String name, String keyFile) {
    if (keyFile == null) {
      if (table.get(name) == null) {
        return false;
      }

      table.remove(name);
    } else {
      Object old = table.get(name);
      if (old != null) {
        if (old.equals(keyFile)) {
          return false;
        }

        table.remove(name);
      }

      table.put(name, keyFile);
    }

    return true;
  }

  /**
   * Drops entries that belong to keyFile but whose names are missing from allValid, leaving other
   * key files' entries alone, and returns true if any were removed. Keys are gathered first and
   * removed afterwards because the table is being enumerated.
   */
  boolean removeUnlisted(Hashtable table, Hashtable allValid, String keyFile) {
    Enumeration keys = table.keys();
    Vector toRemove = new Vector();

    while(keys.hasMoreElements()) {
      Object key = keys.nextElement();
      if (allValid.get(key) == null && table.get(key).equals(keyFile)) {
        toRemove.add(key);
      }
    }

    for(int i = toRemove.size() - 1; i >= 0; --i) {
      table.remove(toRemove.elementAt(i));
    }

    return toRemove.size() != 0;
  }

  void showProtectDialog(WorkspaceFileNode file) {
    Vector packages = this.parsePackages(file);
    if (packages != null) {
      if (packages.size() != 0) {
        Vector allChecks = new Vector();
        Vector packageChecks = new Vector();
        Vector classChecks = new Vector();
        // classNames, classIsPublic, classIsNonPublic and classChecks grow together, one element
        // per listed class, so one index names the same class in each; CheckSelector and the apply
        // loop depend on this.
        Vector classNames = new Vector();
        Vector classIsPublic = new Vector();
        Vector classIsNonPublic = new Vector();
        // This relative path is the value stored in both tables for the key file being edited.
        String name = Util.relativePath(file.getFile(), this.project.getWorkspaceFile());
        Properties keyContents = new Properties();
        String keyName = null;
        String keyId = null;

        // The key file is read as a properties file only to label the tree root with its Name and
        // ID; any failure leaves the display name as the label.
        try {
          FileInputStream in = new FileInputStream(file.getFile());
          keyContents.load(in);
          in.close();
          keyName = keyContents.getProperty("Name");
          keyId = keyContents.getProperty("ID");
        } catch (Throwable ignored) {
          ;
        }

        String root = file.getDisplayName();
        if (keyName != null) {
          root = "Name=" + keyName;
        }

        if (keyId != null) {
          root = root + " ID=" + keyId;
        }

        DefaultMutableTreeNode topNode = new DefaultMutableTreeNode(root);

        int j;
        for(int i = 0; i < packages.size(); ++i) {
          PackageEntry pack = (PackageEntry)packages.elementAt(i);
          String packageName = pack.getPackageName();
          String key = (String)this.packageKeys.get(packageName);
          JCheckBox check = new JCheckBox(packageName, key != null && key.equals(name));
          DefaultMutableTreeNode packageNode = new DefaultMutableTreeNode(check);
          topNode.add(packageNode);
          packageChecks.addElement(check);
          allChecks.addElement(check);
          // A package keyed to another file is shown disabled with that file appended, and its
          // classes are not listed at all.
          if (key != null && !key.equals(name)) {
            check.setText(check.getText() + " (" + key + ")");
            check.setEnabled(false);
          } else {
            for(j = 0; j < pack.getClassCount(); ++j) {
              ClassEntry cls = pack.getClassEntry(j);
              String className = cls.getName();
              String fullName = packageName + "." + className;
              classNames.addElement(fullName);
              classIsPublic.addElement(new Boolean(cls.isPublic()));
              classIsNonPublic.addElement(new Boolean(!cls.isPublic()));
              key = (String)this.classKeys.get(fullName);
              JCheckBox classCheck = new JCheckBox(cls.toString(), key != null && key.equals(name));
              classChecks.addElement(classCheck);
              allChecks.addElement(classCheck);
              packageNode.add(new DefaultMutableTreeNode(classCheck));
              if (key != null && !key.equals(name)) {
                classCheck.setText(classCheck.getText() + " (" + key + ")");
                classCheck.setEnabled(false);
              }
            }
          }
        }

        if (packageChecks.size() == 0) {
          return;
        } else {
          JTree tree = new JTree(topNode);
          tree.setEditable(true);
          // The check boxes themselves are the nodes' user objects, so the renderer returns the
          // stored box, and only the root's String becomes a plain label.
          tree.setCellRenderer(new TreeCellRenderer() {
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
              DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
              Object userObject = node.getUserObject();
              if (userObject instanceof String) {
                return new JLabel((String)userObject);
              } else {
                JCheckBox check = (JCheckBox)node.getUserObject();
                check.setBackground(UIManager.getColor("Tree.textBackground"));
                return check;
              }
            }
          });
          // For a single mouse click the editor returns the same stored box, so the click reaches
          // the box itself; the checked state lives in the JCheckBox objects and is read from them
          // after the dialog closes.
          tree.setCellEditor(new TreeCellEditor() {
            public void addCellEditorListener(CellEditorListener listener) {
            }

            public void cancelCellEditing() {
            }

            public Object getCellEditorValue() {
              return this;
            }

            public boolean isCellEditable(EventObject event) {
              if (!(event instanceof MouseEvent)) {
                return false;
              } else {
                return ((MouseEvent)event).getClickCount() == 1;
              }
            }

            public void removeCellEditorListener(CellEditorListener listener) {
            }

            public boolean shouldSelectCell(EventObject event) {
              return true;
            }

            public boolean stopCellEditing() {
              return false;
            }

            public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {
              DefaultMutableTreeNode node = (DefaultMutableTreeNode)value;
              Object userObject = node.getUserObject();
              if (userObject instanceof String) {
                return new JLabel((String)userObject);
              } else {
                JCheckBox check = (JCheckBox)userObject;
                return check;
              }
            }
          });
          JPanel panel = new JPanel();
          panel.setLayout(new BorderLayout());
          JButton selectAllPackages = this.ide.createButton("ProtectAllPackages");
          JButton selectAllPublicClasses = this.ide.createButton("SelectAllPublicClasses");
          JButton selectAllPackageClasses = this.ide.createButton("SelectAllPackageClasses");
          JButton clearAll = this.ide.createButton("ClearAll");
          JToolBar buttons = new JToolBar();
          buttons.setFloatable(false);
          buttons.add(selectAllPackages);
          buttons.add(selectAllPublicClasses);
          buttons.add(selectAllPackageClasses);
          buttons.add(clearAll);
          // Each button sets a whole group: package classes use the non-public flags, public
          // classes use the public flags, and Clear All unchecks every box. Disabled boxes can
          // change too, but the apply loops skip them.
          selectAllPackageClasses.addActionListener(new CheckSelector(tree, classIsNonPublic, classChecks, true));
          selectAllPackages.addActionListener(new CheckSelector(tree, null, packageChecks, true));
          selectAllPublicClasses.addActionListener(new CheckSelector(tree, classIsPublic, classChecks, true));
          clearAll.addActionListener(new CheckSelector(tree, null, allChecks, false));
          panel.add(buttons, "North");
          panel.add(new JScrollPane(tree), "Center");
          // Cancelling the options dialog leaves both tables untouched.
          if (!this.ide.askOptions("ProjectPackages", panel, this.ide.getResourceString("TitleProtect"))) {
            return;
          } else {
            boolean change = false;
            Hashtable allPackages = new Hashtable();

            JCheckBox check;
            String text;
            // Each enabled box records its name in allPackages and sets or clears this file's key;
            // the box text is the bare package name, because only disabled boxes had a key
            // appended.
            for(j = 0; j < packageChecks.size(); ++j) {
              check = (JCheckBox)packageChecks.elementAt(j);
              if (check.isEnabled()) {
                text = check.getText();
                allPackages.put(text, text);
                if (this.setKey(this.packageKeys, text, check.isSelected() ? name : null)) {
                  change = true;
                }
              }
            }

            Hashtable allClasses = new Hashtable();

            for(j = 0; j < classChecks.size(); ++j) {
              check = (JCheckBox)classChecks.elementAt(j);
              if (check.isEnabled()) {
                // Class boxes may show a "public " prefix, so the qualified name is taken from the
                // parallel classNames vector instead of the box text.
                text = classNames.elementAt(j).toString();
                allClasses.put(text, text);
                if (this.setKey(this.classKeys, text, check.isSelected() ? name : null)) {
                  change = true;
                }
              }
            }

            // Entries still pointing at this file whose names were not listed as enabled boxes,
            // such as ones no longer found in the sources, are dropped.
            if (this.removeUnlisted(this.packageKeys, allPackages, name)) {
              change = true;
            }

            if (this.removeUnlisted(this.classKeys, allClasses, name)) {
              change = true;
            }

            if (change) {
              this.applyChanges();
            }

          }
        }
      }
    }
  }

  /**
   * Lists the package and package.Class names whose entries point at this file. Unlike the dialog,
   * it checks classes in every package, including packages keyed to another file, and its parsing
   * shows the same progress dialog.
   */
  Vector getKeyedNames(WorkspaceFileNode file) {
    Vector packages = this.parsePackages(file);
    String name = Util.relativePath(file.getFile(), this.project.getWorkspaceFile());
    Vector usingKey = new Vector();

    for(int i = 0; i < packages.size(); ++i) {
      PackageEntry pack = (PackageEntry)packages.elementAt(i);
      String packageName = pack.getPackageName();
      String key = (String)this.packageKeys.get(packageName);
      if (key != null && key.equals(name)) {
        usingKey.add(packageName);
      }

      for(int j = 0; j < pack.getClassCount(); ++j) {
        ClassEntry cls = pack.getClassEntry(j);
        String className = cls.getName();
        String fullName = packageName + "." + className;
        key = (String)this.classKeys.get(fullName);
        if (key != null && key.equals(name)) {
          usingKey.add(fullName);
        }
      }
    }

    return usingKey;
  }

  // Parses the project's Java sources on a worker thread while a progress dialog is shown.
  private Vector parsePackages(WorkspaceFileNode file) {
    JLabel label = new JLabel();
    // Message type 1 and option type -1 are the JOptionPane constants for an information message
    // with the default option type; the single option is the Cancel text without its mnemonic
    // marker.
    JOptionPane pane = new JOptionPane(label, 1, -1, null, new Object[]{Util.stripMnemonic(this.ide.getResourceString("ButtonCancel"))});
    JDialog dialog = pane.createDialog(this.ide.getMainFrame(), this.ide.getResourceString("TitleParsingFiles"));
    // The scanner starts before show, because show blocks on the modal dialog until the scanner
    // disposes it or the user cancels.
    WorkspacePackageProtector.PackageScanner scanner = new WorkspacePackageProtector.PackageScanner(this, label, dialog);
    scanner.start();
    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    Rectangle bounds = dialog.getBounds();
    // Keeps the dialog's y and height but makes it 500 pixels wide and centred horizontally; on a
    // 1280-pixel screen, x is (1280 - 500) / 2 = 390.
    Rectangle centered = new Rectangle((screenSize.width - 500) / 2, bounds.y, 500, bounds.height);
    dialog.setBounds(centered);
    this.ide.getWindowManager().registerDialog("ProtectPackagesDialog", dialog);
    this.ide.getContextHelp().attachHelp(dialog, "dialog", "ProtectPackages");
    dialog.show();
    // If the dialog closed before the scan finished, this returns whatever results holds at that
    // moment, which starts as an empty vector.
    return scanner.getResults();
  }

  class PackageEntry {
    private String packageName;
    private Vector classes;

    PackageEntry(String name) {
      this.packageName = name;
      this.classes = new Vector();
    }

    String getPackageName() {
      return this.packageName;
    }

    void addClass(ClassEntry cls) {
      this.classes.addElement(cls);
    }

    WorkspacePackageProtector.ClassEntry getClassEntry(int index) {
      return (WorkspacePackageProtector.ClassEntry)this.classes.elementAt(index);
    }

    int getClassCount() {
      return this.classes.size();
    }

    void sortClasses() {
      Util.sortVectorWithUnique(this.classes, false);
    }

    public String toString() {
      return this.packageName;
    }
  }

  class ClassEntry {
    String name;
    boolean publicFlag;

    ClassEntry(String name, boolean isPublic) {
      this.name = name;
      this.publicFlag = isPublic;
    }

    public String toString() {
      return (this.publicFlag ? "public " : "") + this.name;
    }

    String getName() {
      return this.name;
    }

    boolean isPublic() {
      return this.publicFlag;
    }
  }

  static class PackageScanner extends Thread {
    Vector results;
    JDialog dialog;
    JLabel progressLabel;
    private final WorkspacePackageProtector owner;

    PackageScanner(WorkspacePackageProtector owner, JLabel label, JDialog dialog) {
      this.owner = owner;
      this.dialog = dialog;
      this.progressLabel = label;
      this.results = new Vector();
    }

    public void run() {
      // Waits for the dialog to appear, so the dispose at the end cannot run before the blocking
      // show call; otherwise the dialog would stay open until cancelled.
      while(!this.dialog.isVisible()) {
        Util.sleep(10);
      }

      Hashtable packageHash = new Hashtable();

      // Each Java source is parsed in turn with its path shown in the progress label, and a file
      // that throws IOException is skipped. Sources with no package declaration add nothing.
      // Classes from files sharing a package collect in one PackageEntry, which is re-sorted after
      // each file.
      for(int j = 0; j < this.owner.project.getNumFiles(); ++j) {
        try {
          new Vector();
          WorkspaceFileNode fileNode = this.owner.project.getFileNode(j);
          if (fileNode.isJavaSource()) {
            String name = fileNode.getFullName();
            this.progressLabel.setText(name);
            File file = new File(name);
            FileReader fileReader = new FileReader(file);
            BufferedReader reader = new BufferedReader(fileReader);
            JavaParser parser = new JavaParser(file, reader, false);
            fileReader.close();
            String packageName = parser.getPackage();
            if (packageName != null && packageName.length() != 0) {
              WorkspacePackageProtector.PackageEntry pack = (WorkspacePackageProtector.PackageEntry)packageHash.get(packageName);
              if (pack == null) {
                pack = this.owner.new PackageEntry(packageName);
                packageHash.put(packageName, pack);
              }

              for(int k = 0; k < parser.getClassCount(); ++k) {
                pack.addClass(this.owner.new ClassEntry(parser.getClassName(k), parser.isClassPublic(k)));
              }

              pack.sortClasses();
            }
          }
        } catch (IOException ignored) {
          ;
        }
      }

      // Flattens and sorts the per-package entries; disposing the dialog then releases the waiting
      // show call in parsePackages.
      this.results = Util.flattenHashtable(packageHash);
      Util.sortVectorWithUnique(this.results, true);
      this.dialog.dispose();
    }

    Vector getResults() {
      return this.results;
    }
  }

  /**
   * Sets every box in checks to select or, when a filter is given, only those whose Boolean at the
   * same index is true. treeDidChange then repaints, since the boxes are drawn through the
   * renderer.
   */
  class CheckSelector implements ActionListener {
    JTree tree;
    Vector filter;
    Vector checks;
    boolean select;

    CheckSelector(JTree tree, Vector filter, Vector checks, boolean select) {
      this.filter = filter;
      this.checks = checks;
      this.select = select;
      this.tree = tree;
    }

    public void actionPerformed(ActionEvent event) {
      for(int i = 0; i < this.checks.size(); ++i) {
        if (this.filter == null || ((Boolean)this.filter.elementAt(i)).booleanValue()) {
          ((JCheckBox)this.checks.elementAt(i)).setSelected(this.select);
        }
      }

      this.tree.treeDidChange();
    }
  }
}
