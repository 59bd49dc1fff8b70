package net.rim.ide;

import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * The tree model of the IDE's tree windows (workspace, browser, outline, coverage).
 */
class MyTreeModel extends DefaultTreeModel {
  MyTreeModel(TreeNode root) {
    // The root is used as given; asksAllowsChildren stays false.
    super(root);
  }
}
