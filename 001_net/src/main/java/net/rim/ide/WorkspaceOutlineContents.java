/*
 * Shows an outline tree of the classes and members of the active source file, built by copying the
 * class nodes that the JavaBrowser holds for that file. onReset drives it. It uses
 * hasStructureChange to check whether the displayed tree still mirrors the browser's nodes, and
 * only when it does not does it rebuild the tree with copyChildren under a fresh root. The
 * selected path is remembered per source file in savedLines, so it can be restored when that
 * file's outline is rebuilt. Double clicks and the popup menu hand the chosen node to the browser
 * for navigation.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.BorderLayout;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

class WorkspaceOutlineContents extends TreeContents {
  private JavaBrowser browser;
  private boolean hidden;
  /**
   * Maps a root's source key to the key of the path selected when that root was replaced; this
   * class only adds to it.
   */
  private Hashtable savedLines = new Hashtable();
  private TreeNode pendingNode;
  private JLabel statusLabel;
  private String outlineTitle;
  private String loadingText;

  public void finalize() throws Throwable {
    super.finalize();
  }

  WorkspaceOutlineContents(IDE ide) {
    super(null, ide);
    this.browser = ide.getJavaBrowser();
    this.tree.setLargeModel(true);
    this.setModel(new MyTreeModel(this.browser.createRootNode("")));
    this.tree.setCellRenderer(this.browser.createRenderer((TreeCellRenderer)null));
    // A toggle count of zero stops clicks from expanding or collapsing nodes, so double clicks do
    // neither.
    this.tree.setToggleClickCount(0);
    this.tree.addTreeExpansionListener(this.browser);
    this.panel.setLayout(new BorderLayout());
    this.outlineTitle = this.ide.getResourceString("TitleOutline");
    this.loadingText = this.ide.getResourceString("WorkspaceLoading");
    this.statusLabel = new JLabel(this.outlineTitle);
    this.panel.add(this.statusLabel, "North");
    this.panel.add(this.treeScroll, "Center");
  }

  /**
   * Recursively rebuilds the children of one level under addTo at consecutive model indexes. Class
   * nodes are copied only when useClass is true, and every recursive call passes false, so classes
   * below the first level are left out. Element nodes copy themselves. Import, field and method
   * groups are recreated empty by the browser and then filled from their own children. Any other
   * node type is skipped without using up an index.
   */
  void copyChildren(DefaultMutableTreeNode addTo, Enumeration children, boolean useClass) {
    int index = 0;

    while(children.hasMoreElements()) {
      DefaultMutableTreeNode child = (DefaultMutableTreeNode)children.nextElement();
      if (!(child instanceof JavaBrowser.ClassTreeNode) || useClass) {
        DefaultMutableTreeNode copy;
        if (child instanceof JavaBrowser.ElementNode) {
          copy = ((JavaBrowser.ElementNode)child).copyNode();
        } else if (child instanceof JavaBrowser.ImportGroupNode) {
          copy = this.browser.createImportGroup();
        } else if (child instanceof JavaBrowser.FieldGroupNode) {
          copy = this.browser.createFieldGroup();
        } else {
          if (!(child instanceof JavaBrowser.MethodGroupNode)) {
            continue;
          }

          copy = this.browser.createMethodGroup();
        }

        this.model.insertNodeInto(copy, addTo, index++);
        this.copyChildren(copy, child.children(), false);
      }
    }

  }

  // Returns true when the existing tree below parent no longer matches the given nodes.
  boolean hasStructureChange(DefaultMutableTreeNode parent, Enumeration children, boolean useClass) {
    boolean anyChange = false;
    Enumeration otherChildren = parent.children();

    // Walks the new and existing children in step, skipping class nodes by the same rule as
    // copyChildren. An element must match its counterpart and have an unchanged subtree, while
    // groups are compared only by their children. Example: three new members against two existing
    // ones returns true at the third, when the existing side runs out.
    while(children.hasMoreElements()) {
      DefaultMutableTreeNode child = (DefaultMutableTreeNode)children.nextElement();
      if (child instanceof JavaBrowser.ClassTreeNode && !useClass) {
        continue;
      }

      if (!otherChildren.hasMoreElements()) {
        return true;
      }

      DefaultMutableTreeNode otherChild = (DefaultMutableTreeNode)otherChildren.nextElement();
      if (child instanceof JavaBrowser.ElementNode) {
        if (!(otherChild instanceof JavaBrowser.ElementNode)) {
          return true;
        }

        if (!((JavaBrowser.ElementNode)child).matches((JavaBrowser.ElementNode)otherChild)) {
          return true;
        }

        if (this.hasStructureChange(otherChild, child.children(), false)) {
          return true;
        }
      } else if (child instanceof JavaBrowser.ImportGroupNode) {
        if (this.hasStructureChange(otherChild, child.children(), false)) {
          return true;
        }
      } else if (child instanceof JavaBrowser.FieldGroupNode) {
        if (this.hasStructureChange(otherChild, child.children(), false)) {
          return true;
        }
      } else if (child instanceof JavaBrowser.MethodGroupNode && this.hasStructureChange(otherChild, child.children(), false)) {
        return true;
      }
    }

    // Existing nodes left over after the new ones are used up mean members were removed.
    if (otherChildren.hasMoreElements()) {
      return true;
    } else {
      return anyChange;
    }
  }

  void onReset() {
    // While the browser is still loading, the tree is hidden and the label shows the loading text.
    if (this.browser.isLoading()) {
      this.statusLabel.setText(this.loadingText);
      this.tree.setVisible(false);
    } else {
      this.statusLabel.setText(this.outlineTitle);
      SourceContents source = this.ide.getWindowManager().getActiveSource();
      // A missing link anywhere from the active window down to the browser's class nodes leaves
      // the current tree as it is.
      if (source == null) {
        return;
      }

      FileSource fileSource = source.getFileSource();
      if (fileSource == null) {
        return;
      }

      File file = fileSource.getFile();
      if (file == null) {
        return;
      }

      Vector classes = this.browser.getClassNodes(file);
      if (classes == null) {
        return;
      }

      JavaBrowser.RootNode oldRoot = (JavaBrowser.RootNode)this.model.getRoot();
      if (this.hasStructureChange(oldRoot, classes.elements(), true)) {
        // The selection is stored under the old root's key before the root is replaced, so a later
        // visit to that file can restore it.
        this.savedLines.put(oldRoot.getSourceKey(), this.getSelectedPathKey());
        this.tree.setVisible(false);
        JavaBrowser.RootNode root = this.browser.createRootNode(fileSource.getName());
        this.browser.releaseRoot(oldRoot);
        this.model.setRoot(root);
        this.copyChildren(root, classes.elements(), true);
        // The new root's key finds a selection saved on an earlier visit to the same file; if
        // there is none, an empty string goes to selectBestMatch.
        String currentLine = (String)this.savedLines.get(root.getSourceKey());
        if (currentLine == null) {
          currentLine = "";
        }

        this.selectBestMatch(currentLine, false);
      } else {
        // With no structural change the existing nodes are kept, so expansion and selection stay;
        // the tree is just made visible again, for example after loading ends.
        this.tree.setVisible(true);
      }

    }
  }

  void hideOutline() {
    this.hidden = true;
    this.tree.setVisible(false);
  }

  void onDoubleClick(TreePath path) throws IDEError {
    TreeNode node = (TreeNode)path.getLastPathComponent();
    this.browser.gotoNode(node);
  }

  /**
   * Runs the double-click navigation on the current selection, and does nothing when no row is
   * selected.
   */
  void onPopupSelect() throws IDEError {
    TreePath path = this.tree.getSelectionPath();
    if (path != null) {
      this.onDoubleClick(path);
    }
  }

  String getPathTooltip(TreePath path) {
    return this.browser.getTooltip((TreeNode)path.getLastPathComponent());
  }

  String getPathCopyText(TreePath path) {
    return this.browser.getCopyText((TreeNode)path.getLastPathComponent());
  }

  JPopupMenu createPopupMenu(TreePath path) throws IDEError {
    return WorkspaceContents.getPackagesContents().buildPopupMenu(path, this);
  }
}
