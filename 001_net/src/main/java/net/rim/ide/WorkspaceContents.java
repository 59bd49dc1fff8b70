package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.Container;

import javax.swing.tree.TreeNode;

/**
 * Tabbed contents holding the workspace files, packages and outline panes.
 */
class WorkspaceContents extends TabbedContents {
  /* Storage for files, packages and outline content panels */
  private static WorkspaceFilesContents filesContents;
  private static WorkspacePackagesContents packagesContents;
  private static WorkspaceOutlineContents outlineContents;
  /* true if the workspace's trees are visible */
  private boolean treeVisible;

  

  static final int FILES_TAB_INDEX = 8;

  static final int PACKAGES_TAB_INDEX = 6;

  /**
   * Initialize the workspace contents.
   * @param ide the IDE instance
   */
  public static void init(IDE ide) {
    // create the workspace panes
    if (filesContents == null)
      filesContents = new WorkspaceFilesContents(ide);
    // The packages pane gets the files pane here; the constructor gives the files pane the
    // packages pane, so init must run before any WorkspaceContents is constructed.
    if (packagesContents == null) {
      packagesContents = new WorkspacePackagesContents(ide);
      packagesContents.setFilesContents(filesContents);
    }
    if (outlineContents == null)
      outlineContents = new WorkspaceOutlineContents(ide);
  }

  /**
   * Only delegates to the superclass.
   */
  public void finalize() throws Throwable {
    super.finalize();
  }

  /**
   * Construct the contents.
   * @param frame the containing component
   * @param ide the IDE instance
   */
  public WorkspaceContents(Container frame, IDE ide) {
    // The panes are static and shared by every instance; this uses them without null checks, so
    // init must have been called first.
    super(frame, ide);
    // add all the pages
    addTab("WorkspaceFiles", filesContents);
    // In batch mode only the files tab is added, but the files pane is still handed the packages
    // pane below.
    if (!ide.isBatchMode()) {
      addTab("WorkspacePackages", packagesContents);
      packagesContents.setFrame(frame);
      addTab("WorkspaceOutline", outlineContents);
      outlineContents.setFrame(frame);
    }

    // start out with the files panel visible
    setSelectedContents(filesContents);
    filesContents.setFrame(frame);
    filesContents.setPackages(packagesContents);
  }

  /**
   * Collapses the tree of the selected pane.
   */
  void refreshOwnTree() {
    ((TreeContents) getSelectedContents()).collapseAll();
  }

  /**
   * Hides the tree view of the packages pane.
   */
  void refreshPackages() {
    if(packagesContents != null)
      packagesContents.hideTreeView();
  }

  /**
   * Each tick of the IDE's event timer refreshes the panes: the loading labels, the packages tree
   * once loading ends, and the outline of the active source.
   */
  void updateOnTimer() {
    resetAll();
  }

  static void resetAll() {
    // Each pane is null-checked because resetAll may run when init never created it.
    if(filesContents != null)
      filesContents.updateOnTimer();
    if (packagesContents != null)
      packagesContents.onReset();
    if (outlineContents != null)
      outlineContents.onReset();
  }

  /**
   * Show a source definition. Return true if the declaration could
   * be found.
   * @param id the symbol for which definitions are to be found
   * @param source the source file to look into first
   * @param line the line in the source File to locate the definition of.
   * @param show whether to show the file or not
   */
  boolean showDeclaration(String id, FileSource source, int line, boolean show) {
    
    try {
      BrowseItem bi = null;
      JavaBrowser browser = ide.getJavaBrowser();
      BrowseClass bc = browser.findClassAt(source, line);
      // Can't find the class for the source.
      if (bc == null) {
        return false;
      }

      // Look for the definition in the current or parent classes.
      BrowseClass currentClass = bc;
      // Searches the class at the given line, then each parent class in turn. After the first
      // class, line is reset to 0, so ancestors are searched without a line position. True means
      // found, whether or not it was shown.
      do {
        bi = browser.findMember(currentClass, id, line);
        if (bi != null) {
          if (show) {
            showBrowseItem(bi);
          }
          return true;
        }
        currentClass = browser.getParentClass(currentClass);
        line = 0;
      } while (currentClass != null);

      // Look for the definition in the current file.
      bc = browser.findClassInFile(bc, id);
      if (bc == null) {
        return false;
      }
      // Show the class if we can.
      if (show) {
        showBrowseItem(bc);
      }
    } catch (IDEError idee) {
      return false;
    }
    return true;
  }

  /**
   * Transfers selected node to WorkspaceFiles or WorkspacePackages.
   */
  void transferNode(TreeContents forWindow, TreeNode selectedNode) {
    // A node from the packages pane goes to the files pane; from any other pane it goes to the
    // packages pane.
    boolean forFilesPane = forWindow == packagesContents;
    TreeContents to = forFilesPane ? (TreeContents)filesContents :
      (TreeContents)packagesContents;

    // The tab changes only if the target pane managed to select a matching node.
    if (!to.selectSimilar(selectedNode) ) {
      return;
    }

    // we need to be on the other tab now, and the node is selected.
    setSelectedContents(to);
    activateWindow();
  }

  void showBrowseItem(BrowseItem item) throws IDEError {
    showNode(ide.getJavaBrowser().getTreeNode(item));
  }

  /**
   * Selects the node in the files and packages panes and in the browser.
   */
  void showNode(final TreeNode node) throws IDEError {
    filesContents.selectSimilar(node);
    packagesContents.selectSimilar(node);
    ide.getJavaBrowser().selectNode(node);
  }

  // Accessors

  WindowContents getSelectedView() {
    return getSelectedContents();
  }

  static WorkspaceFilesContents getFilesContents() {
    return filesContents;
  }

  static WorkspacePackagesContents getPackagesContents() {
    return packagesContents;
  }

  static WorkspaceOutlineContents getOutlineContents() {
    return outlineContents;
  }

  void setTreeVisible( boolean visible ) {
    treeVisible = visible;
  }

  boolean isTreeVisible() {
    return treeVisible;
  }

  void selectTab(String name) {
    super.selectTab( name );
    // Restore the tree visibility from the settings
    treeVisible = !ide.getSettings().getBoolean("WorkspaceHidden");
  }

  void unselectTab(String name) {
    ide.getSettings().setBoolean("WorkspaceHidden",
      !treeVisible);
    super.unselectTab(name);
  }
}
