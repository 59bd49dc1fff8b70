package net.rim.ide;

import java.io.File;

/**
 * The class WorkspaceNode represents a workspace node in a tree of workspace nodes.
 */
class WorkspaceNode extends WorkspaceTreeNode
{
  WorkspaceNode(File file, String name)
  {
    super(file, name);
  }

  /**
   * Builds a node that has only a name and no file.
   */
  WorkspaceNode(String name)
  {
    super(name);
  }
}
