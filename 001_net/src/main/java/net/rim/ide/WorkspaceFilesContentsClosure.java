/*
 * Renders workspace tree rows by picking an icon, label text and font for each node type, with
 * read-only variants when the node's file can't be written. Files marked no-build are drawn in a
 * colour blended toward the tree background. Active projects, and project directories that hold
 * one somewhere below them, use the owner's label font instead of its tree font. The set of active
 * projects, the fonts and the icons are all read from the owner panel each time a row is drawn.
 */
package net.rim.ide;

import java.awt.Color;
import java.awt.Component;
import java.util.Enumeration;

import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

class WorkspaceFilesContentsClosure extends DefaultTreeCellRenderer {
    private final WorkspaceFilesContents owner;

    WorkspaceFilesContentsClosure(WorkspaceFilesContents owner) {
        this.owner = owner;
    }

    /**
     * Walks the children in order and stops at the first one that settles the answer. A file
     * child, or a directory not meant for projects, ends the search with false. A project
     * directory is searched recursively and gives true only if something below it does. A project
     * node found in the owner's active set gives true. Any other child is passed over, and running
     * out of children gives false.
     */
    private boolean hasActiveProject(WorkspaceTreeNode node) {
        Enumeration enumeration = node.children();
        WorkspaceTreeNode child;
        do {
            if (!enumeration.hasMoreElements()) {
                return false;
            }
            child = (WorkspaceTreeNode) enumeration.nextElement();
            if (child instanceof WorkspaceFileNode) {
                return false;
            }
            if (child instanceof WorkspaceDirectoryNode) {
                if (!((WorkspaceDirectoryNode) child).isForProjects()) {
                    return false;
                }
                if (hasActiveProject(child)) {
                    return true;
                }
            }
        } while (!(child instanceof WorkspaceProjectNode) || !this.owner.activeProjects.contains(child));
        return true;
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
        // The colour is reset on every call because the same renderer draws every row. Without
        // this reset, the dimmed colour from a no-build file would carry over to the rows drawn
        // after it.
        this.setTextNonSelectionColor(tree.getForeground());
        if (value instanceof WorkspaceFileNode) {
            WorkspaceFileNode fileNode = (WorkspaceFileNode) value;
            if (fileNode.isNoBuild()) {
                Color fore = tree.getForeground();
                Color back = tree.getBackground();
                // Mixes three parts foreground with two parts background in each channel. For
                // example, black text (0) on a white background (255) gives (0 + 510) / 5 = 102, a
                // mid grey. This runs before the superclass call so that the call picks up the new
                // non-selection colour.
                this.setTextNonSelectionColor(new Color((3 * fore.getRed() + 2 * back.getRed()) / 5, (3 * fore.getGreen() + 2 * back.getGreen()) / 5, (3 * fore.getBlue() + 2 * back.getBlue()) / 5));
            }
        }
        super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
        WorkspaceTreeNode node = null;
        if (value instanceof WorkspaceTreeNode) {
            node = (WorkspaceTreeNode) value;
            this.setFont(this.owner.activeProjects.contains(node) ? this.owner.labelFont : this.owner.treeFont);
        }
        // This default text is replaced in every branch below except the last one.
        this.setText(value.toString());
        if (value instanceof WorkspaceFileNode) {
            this.setIcon(node.getFile().canWrite() ? this.owner.fileIcon : this.owner.fileReadOnlyIcon);
            this.setText(((WorkspaceFileNode) value).getDisplayName());
        } else if (value instanceof WorkspaceDirectoryNode) {
            this.setIcon(((WorkspaceDirectoryNode) value).isForProjects() ? this.owner.projectDirectoryIcon : this.owner.directoryIcon);
            this.setText(((WorkspaceDirectoryNode) node).getDisplayName());
            // A project directory also gets the label font when an active project lies anywhere
            // beneath it.
            if (this.hasActiveProject(node)) {
                this.setFont(this.owner.labelFont);
            }
        } else if (value instanceof WorkspaceProjectNode) {
            this.setIcon(node.getFile().canWrite() ? this.owner.projectIcon : this.owner.projectReadOnlyIcon);
            this.setText(((WorkspaceProjectNode) node).getDisplayName());
        } else if (value instanceof WorkspaceNode) {
            this.setIcon(node.getFile().canWrite() ? this.owner.projectIcon : this.owner.projectReadOnlyIcon);
            this.setText(((WorkspaceNode) node).getDisplayName());
        } else {
            this.setIcon(null);
        }
        return this;
    }
}
