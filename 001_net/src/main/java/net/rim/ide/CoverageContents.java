/*
 * Shows collected code coverage as a tree in a debugger window, with Clear and Refresh buttons
 * above it. loadCoverage asks the debug API for coverage data while the target is stopped at a
 * break. It then replaces the tree model with one rooted at the totals summary, whose SummaryNode
 * builds the whole subtree of modules, classes and methods. Opening a class or method node, by
 * double-click or from the popup, shows the source at its address. The buttons and the open action
 * first make sure the debugger is stopped, and the buttons report errors through showIdeError.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import net.rim.dwarf.DebugClass;
import net.rim.dwarf.DebugMethod;

 class CoverageContents extends TreeContents {
   /**
    * Each node wraps one summary, and its constructor creates nodes for the summary's children
    * recursively, so a single call builds a full subtree.
    */
   static class SummaryNode extends DefaultMutableTreeNode {
     private final CoverageContents owner;
     SummaryNode(CoverageContents owner, CoverageSummaryData data) {
       super(data);
       this.owner = owner;
       owner.addSummaryChildren(this, data.getChildren());
     }

    public String toString() {
      Object o = getUserObject();
      return o == null ? "" : o.toString();
    }
  }

  void addSummaryChildren(DefaultMutableTreeNode node, Vector children) {
    if (children == null) {
      return;
    }
    for (int i = 0; i < children.size(); ++i) {
      node.add(new SummaryNode(this, (CoverageSummaryData)children.elementAt(i)));
    }
  }

  /**
   * Clear calls refreshProfile on the debug API before reloading, while Refresh only reloads the
   * current data.
   */
  void clearCoverage() throws IDEError {
    ide.getDebugger().ensureStopped();
    DebugAPI api = ide.getDebugAPI();
    api.refreshProfile();
    loadCoverage();
  }

  void refreshCoverage() throws IDEError {
    ide.getDebugger().ensureStopped();
    loadCoverage();
  }

  public void finalize() throws Throwable {
    super.finalize();
  }
	
  CoverageContents(Container frame, final IDE ide) {
    super(frame, ide);

    tree.setLargeModel(true);

    DefaultMutableTreeNode root = new DefaultMutableTreeNode();
    setModel(new MyTreeModel(root));

    // A toggle click count of zero keeps clicks from expanding or collapsing nodes.
    tree.setToggleClickCount(0);

    JButton clear = ide.createButton("Clear");
    ActionListener clearPressed = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try {
           clearCoverage();
        } catch (IDEError x) {
          ide.showIdeError(x);
        }
      }
    };
    clear.addActionListener(clearPressed);

    JButton refresh = ide.createButton("Refresh");
    ActionListener refreshPressed = new ActionListener() {
      public void actionPerformed(ActionEvent e) {
        try {
           refreshCoverage();
        } catch (IDEError x) {
          ide.showIdeError(x);
        }
      }
    };
    refresh.addActionListener(refreshPressed);

    Box box = new Box(BoxLayout.X_AXIS);
    box.add(clear);
    box.add(refresh);
	
    ide.addWindowComponent(this, clear);
    ide.addWindowComponent(this, refresh);

    panel.setLayout(new BorderLayout());
    panel.add(box, BorderLayout.NORTH);
    panel.add(treeScroll, BorderLayout.CENTER);

  }

  void onDoubleClick(TreePath path) throws IDEError {
    ide.getDebugger().ensureStopped();
    SummaryNode node = (SummaryNode)path.getLastPathComponent();
    CoverageSummaryData data = (CoverageSummaryData)node.getUserObject();
    if(data == null) {
      return;
    }
    Object key = data.getKey();
    DebugAPI api = ide.getDebugAPI();
    // Nothing opens unless the target is stopped at a break. A class opens at its start address
    // and a method at its own address.
    if(!api.isStoppedAtBreak()) {
      return;
    }
    if(key instanceof DebugClass) {
      ide.getDebugger().openSourceAt(api.classStartAddress((DebugClass)key));
    } else
    if(key instanceof DebugMethod) {
      ide.getDebugger().openSourceAt(api.methodAddress((DebugMethod)key));
    }
  }

  void onPopupSelect() throws IDEError {
    TreePath path = tree.getSelectionPath();
    if(path == null) {
      return;
    }
    onDoubleClick(path);
  }

  void loadCoverage() throws IDEError {
    DebugAPI api = ide.getDebugAPI();
    // If the target is not stopped at a break, or no coverage data comes back, the old tree stays
    // as it is.
    if(!api.isStoppedAtBreak()) {
      return;
    }
    CoverageData data = api.loadCoverage();
    if(data == null) {
      return;
    }

    setModel(new MyTreeModel(new SummaryNode(this, data.getTotals())));
    super.refresh();
    ide.getWindowManager().refreshDebugWindows();
  }

  void activateWindow() {
    // The windows are refreshed each time this window is activated; the collected coverage is kept.
    try {
      ide.getWindowManager().refreshDebugWindows();
    } catch (IDEError e) {
      ide.showIdeError(e);
    }
    super.activateWindow();
  }

}
