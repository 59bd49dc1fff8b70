/*
 * Shows the Java browser's package tree in a workspace window, with a status label and a filter
 * field above it. Each edit to the filter selects and scrolls to the path the browser finds for
 * the text. While loading, the label shows the loading text and the filter is disabled. After
 * hideTreeView, the first onReset that sees loading finished restores the saved expansion and
 * current line, then shows the tree. Double-click and the popup menu open definitions and sync the
 * files view. The popup actions read the shared fields currentNode, currentClassName, helpKey and
 * popupOwner when they run, so a later buildPopupMenu call changes what earlier actions act on.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.BorderLayout;
import java.awt.Rectangle;
import java.util.Hashtable;

import javax.swing.JTree;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

class WorkspacePackagesContents extends TreeContents
{
  /** True for this window's own tree. */
  boolean isTree( JTree other )
  {
    return isOwnTree( other );
  }

  void setFilesContents( WorkspaceFilesContents filesContents )
  {
    this.filesContents = filesContents;
  }

  void setupDefaults()
  {
  }

  void restoreCurrentLine()
  {
    // Without a files view or workspace file, the empty string is what gets matched.
    String currentLine = "";
    if( null != filesContents && null != filesContents.getWorkspaceFile() )
    {
      // Concatenating the File uses its path, so the key is the workspace path followed by
      // "PackagesCurrentLine".
      currentLine = ide.getSettings().getString( filesContents.getWorkspaceFile()+"PackagesCurrentLine" );
      // The rows expanded when the line was saved (saveState) open again on the way to it.
      restoreState( filesContents.getWorkspaceFile().getPath() );
    }
    selectMatchingRow( currentLine );
  }
  
  void onReset()
  {
    boolean loading = browser.isLoading();
    // Restoring happens once per hide: hidden is cleared here, so later resets only refresh the
    // label and filter.
    if( !loading && hidden )
    {
      browser.finishLoading();
      restoreCurrentLine();
      tree.setVisible( true );
      hidden = false;
    }
    // The chosen key also names the tooltip, through the "Hint" suffix that applyLabelText
    // appends.
    applyLabelText( loading ? "WorkspaceLoading" : "WorkspacePackage" );
    // Filtering is blocked until the model has finished loading.
    filterField.setEnabled( !loading );
    // The label text may change width, so the box is laid out again.
    topBox.doLayout();
  }

  private void applyLabelText( String to )
  {
    statusLabel.setText( ide.getResourceString( to ) );
    filterField.setToolTipText( ide.getResourceString( to+"Hint" ) );
    statusLabel.setToolTipText( ide.getResourceString( to+"Hint" ) );
  }
 
  public void finalize()
  throws Throwable
  {
    super.finalize();
  }

  WorkspacePackagesContents( IDE ide )
  {
    super( null, ide );
    
    this.browser = ide.getJavaBrowser();

    tree.setLargeModel( true );
    super.setModel( browser.getModel() );
    tree.setCellRenderer( browser.getCellRenderer( (TreeCellRenderer)null ) );
    // A toggle click count of 0 stops clicks from expanding or collapsing rows in JTree.
    tree.setToggleClickCount( 0 );
    tree.addTreeExpansionListener( this.browser );

    filterField = new JTextField();
    // Every insert, remove or attribute change in the field reruns filterTree.
    filterField.getDocument().addDocumentListener( new DocumentListener()
    {
      public void changedUpdate( DocumentEvent event )
      {
        filterTree();
      }

      public void insertUpdate( DocumentEvent event )
      {
        filterTree();
      }

      public void removeUpdate( DocumentEvent event )
      {
        filterTree();
      }
    } );
    statusLabel = new JLabel();
    topBox = new Box( BoxLayout.X_AXIS );
    topBox.add( statusLabel );
    topBox.add( filterField );
    // This must come after statusLabel, filterField and topBox exist, since onReset dereferences
    // all three. It sets the initial label and enabled state.
    onReset();
    setupDefaults();

    panel.setLayout( new BorderLayout() );
    panel.add( topBox, BorderLayout.NORTH );
    panel.add( treeScroll, BorderLayout.CENTER );
  }

  /**
   * Setting hidden makes the next onReset after loading finishes restore the saved line.
   */
  void hideTreeView()
  {
    hidden = true;
    tree.setVisible( false );
  }

  void onDoubleClick( TreePath path ) throws IDEError
  {
    TreeNode node = (TreeNode)path.getLastPathComponent();
    browser.showDefinition( node );
    // filesContents must have been set through setFilesContents before this runs.
    filesContents.selectSimilar( node );
  }

  void openSelected() throws IDEError
  {
    onPopupSelect();
  }

  void onPopupSelect() throws IDEError
  {
    TreePath path = tree.getSelectionPath();
    // With nothing selected, the popup command does nothing.
    if( path == null )
      return;
    onDoubleClick( path );
  }

  String getPathTooltip( TreePath path )
  {
    return browser.getLabel( (TreeNode)path.getLastPathComponent() );
  }

  String getPathCopyText( TreePath path )
  {
    return browser.getCopyText( (TreeNode)path.getLastPathComponent() );
  }

  private void filterTree()
  {
    TreePath path = browser.findPath( filterField.getText() );
    // When no path matches, the current selection and scroll position stay as they were.
    if( path != null )
    {
      tree.expandPath( path );
      tree.setSelectionPath( path );
      Rectangle bounds = tree.getPathBounds( path );
      tree.scrollRectToVisible( bounds );
    }
  }

  void saveState( String workspaceName )
  {
    // The "Packages" suffix keeps this view's saved state apart from other state stored under the
    // same workspace name.
    super.saveState( workspaceName + "Packages" );
  }

  void restoreState( String workspaceName )
  {
    super.restoreState( workspaceName + "Packages" );
  }

  JPopupMenu createPopupMenu( TreePath path ) throws IDEError
  {
    // This window owns its own menu; buildPopupMenu also takes another TreeContents as owner.
    return buildPopupMenu( path, this );
  }

  JPopupMenu buildPopupMenu( TreePath path, TreeContents forWindow ) throws IDEError
  {
    currentNode = path == null
                ? null
                : (TreeNode)path.getLastPathComponent();
    // A null path gives no menu at all.
    if( currentNode == null )
      return null;
    // Collapse-all and switch-view act on popupOwner, which may be a different window from this
    // one.
    popupOwner = forWindow;
    Hashtable popupMap = new Hashtable();
    popupMap.put( "PopupBrowserCollapseAll", new WindowContents.PopupAction()//$NON-NLS-1$
    {
      void execute() throws IDEError
      {
        WorkspacePackagesContents.this.popupOwner.collapseAll();
      }
    } );
    popupMap.put( "PopupBrowserShowDefinition", new WindowContents.PopupAction()//$NON-NLS-1$
    {
      void execute() throws IDEError
      {
        WorkspacePackagesContents.this.browser.showDefinition( currentNode );
      }
    } );
    helpKey = browser.getHelpKey( currentNode );
    if( !ide.hasHelpFor( helpKey ) )
      helpKey = "";//$NON-NLS-1$
    popupMap.put( "PopupBrowserHelp", new WindowContents.PopupAction()//$NON-NLS-1$
    {
      void execute() throws IDEError
      {
        WorkspacePackagesContents.this.ide.showHelpFor( WorkspacePackagesContents.this.helpKey );
      }
    } );
    popupMap.put( "PopupBrowserCopyQualified", new WindowContents.PopupAction()//$NON-NLS-1$
    {
      void execute() throws IDEError
      {
        String toCopy = browser.getCopyText( currentNode );
        if( toCopy == null )
          return;
        ide.setClipboardText( toCopy );
      }
    } );
    popupMap.put( "PopupBrowserSwitchView", new WindowContents.PopupAction()//$NON-NLS-1$
    {
      void execute() throws IDEError
      {
        WorkspacePackagesContents.this.ide.requireWorkspace().transferNode( popupOwner, currentNode );
      }
    } );
    popupMap.put( "PopupBrowserBreakOnNew", new WindowContents.PopupAction()//$NON-NLS-1$
    {
      void execute() throws IDEError
      {
        // Toggles the setting for the class held in currentClassName when the action runs.
        if( ide.isBreakOnNew( currentClassName ) )
          ide.removeBreakOnNew( currentClassName );
        else
          ide.addBreakOnNew( currentClassName );
      }
    } );
    popupMap.put( "PopupBrowserBreakOnException", new WindowContents.PopupAction()//$NON-NLS-1$
    {
      void execute() throws IDEError
      {
        if( ide.isBreakOnThrow( currentClassName ) )
          ide.removeBreakOnThrow( currentClassName );
        else
          ide.addBreakOnThrow( currentClassName );
      }
    } );
    Hashtable menuParms = new Hashtable();
    // The switch label names the other view: "WorkspaceFiles" when this window owns the menu, else
    // "WorkspacePackages".
    String otherView = ide.getResourceString( forWindow == this ? "WorkspaceFiles" : "WorkspacePackages" );
    menuParms.put( "PopupBrowserCollapseAll", new Boolean( true ) );//$NON-NLS-1$
    menuParms.put( "PopupBrowserShowDefinition", new Boolean( browser.hasDefinition( currentNode ) ) );//$NON-NLS-1$
    menuParms.put( "PopupBrowserHelp", helpKey );//$NON-NLS-1$
    menuParms.put( "PopupBrowserCopyQualified", new Boolean( browser.getCopyText( currentNode ) != null ) );//$NON-NLS-1$
    // Single-view nodes get an empty string instead of the other view's name.
    menuParms.put( "PopupBrowserSwitchView", browser.isSingleView( currentNode ) ? "" : otherView );//$NON-NLS-1$
    // Only class nodes carry a class name for the break entries, and only they update
    // currentClassName.
    if( currentNode instanceof JavaBrowser.ClassTreeNode )
    {
      BrowseClass bc = ((JavaBrowser.ClassTreeNode)currentNode).getBrowseClass();
      currentClassName = bc.getQualifiedName();
      String className = bc.getClassName();
      menuParms.put( "PopupBrowserBreakOnNew", className );//$NON-NLS-1$
      menuParms.put( "PopupBrowserBreakOnException", browser.canBreakOnThrow( bc ) ? className : "" );//$NON-NLS-1$
      // The current break states are written to the check settings before the menu is built at the
      // end.
      ide.getSettings().setBoolean( "PopupBrowserBreakOnNewCheck", ide.isBreakOnNew( currentClassName ) );//$NON-NLS-1$
      ide.getSettings().setBoolean( "PopupBrowserBreakOnExceptionCheck", ide.isBreakOnThrow( currentClassName ) );//$NON-NLS-1$
    }
    else
    {
      // For other nodes, currentClassName keeps whatever the last class node set.
      menuParms.put( "PopupBrowserBreakOnNew", new Boolean( false ) );//$NON-NLS-1$
      menuParms.put( "PopupBrowserBreakOnException", new Boolean( false ) );//$NON-NLS-1$
    }
    return ide.getMenu().createPopupMenu( "Browser", popupMap, menuParms );//$NON-NLS-1$
  }

  private JLabel statusLabel;
  private JavaBrowser browser;
  private JTextField filterField;
  private Box topBox;
  private WorkspaceFilesContents filesContents;
  /**
   * Set by hideTreeView and cleared by onReset after loading ends.
   */
  private boolean hidden;

  /**
   * Read by the popup actions at execute time, not when they are created.
   */
  TreeNode currentNode;
  String currentClassName;
  String helpKey;
  TreeContents popupOwner;
}
