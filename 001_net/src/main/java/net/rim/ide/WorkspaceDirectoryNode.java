package net.rim.ide;

import java.io.File;

/**
 * The tree node that represents a directory on the file system.
 */
class WorkspaceDirectoryNode extends WorkspaceTreeNode {
  private boolean forProjects;

  /**
   * Construct the node.
   * @param file the directory on the file system
   */
  WorkspaceDirectoryNode(File file, String relativeName, boolean forProjects) {
    super(file, relativeName);
    // file is set by the superclass constructor, which has already run here.
    displayName = file.getName();
    this.forProjects = forProjects;
  }

  boolean isForProjects() {
    return forProjects;
  }
}
