package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Font;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/** A base class for windows which contain trees (with root nodes). */
class TreeContents extends WindowContents implements TreeWillExpandListener {
	/**
	 * keyed on the pathKey() of each expanded path; the value is the key again.
	 */
	protected Hashtable expansions = new Hashtable();
	/**
	 * These are parallel lists built by flatten: nodes[i] is shown with indents[i] in front of it.
	 */
	private Vector nodes, indents;
	/**
	 * Index into nodes. It is set by canScroll, canSearch and canAdvance.
	 */
	private int cursor;

	protected JScrollPane treeScroll;

   	protected ContentsTree tree;
   	protected MyTreeModel model;

	void collapseAll() {
		//don't draw collapses
		tree.setVisible(false);
		int count = tree.getRowCount() - 1;
		// Goes bottom up so collapsing a row never shifts the rows still to be visited. It stops
		// at row 1, leaving row 0 (the root) open.
		for (int i = count; i > 0; i--)
			tree.collapseRow(i);
		tree.setVisible(true);
	}

	void onActivate() {
		ide.getWindowManager().focusLater(this, tree);
	}

	/**
	 * set the font (for all fonts on this window)
	 * @param   f  the font
	 */
	void setFont(Font f) {
		if (f == null) return;
		super.setFont(f);
		if (tree != null)
			tree.setFont(f);
	}

    /**
     * Tooltip text for the given path; empty by default.
     */
	String getPathTooltip(TreePath path) {
		return "";
	}

    /**
     * Text copied for the given path; empty by default.
     */
	String getPathCopyText(TreePath path) {
		return "";
	}

    /**
     * Gets the key of a path: its components joined by "::".
     */
	private String pathKey(TreePath path) {
		Object[] o = path.getPath();
		int length = o.length;
		// With components "A" and "B" the key is "A::B".
		if (length == 0) return "::";        // so special case this here
		StringBuffer sb = new StringBuffer();
		int i = 0;
		while (true) {
			sb.append(o[i].toString());
			if (++i >= length) break;
			sb.append("::");
		}
		return sb.toString();
	}

    /**
     * Select a row in the tree which matches in the current line.
     */
	void selectMatchingRow(String currentLine) {
		selectBestMatch(currentLine, true);
	}

    /**
     * Select the best match row in the tree, given the currentLine text,
     * re-expanding the remembered expansions on the way.
     */
	void selectBestMatch(String currentLine, boolean makeVisible) {
		Vector v = new Vector();
		boolean change = false;
		int count = tree.getRowCount();
		int bestPathMatchLength = 0;
		TreePath bestPathMatch = null;
		int oldCount;
		// Expanding can reveal rows whose keys were also remembered. So this repeats until the row
		// count stops changing.
		do {
			for (int i = 0; i < count; i++) {
				TreePath path = tree.getPathForRow(i);
				// Only collapsed rows are matched and expanded. The matching row is the one whose
				// key is the longest prefix of currentLine, and the first found wins a tie.
				if (path != null && !tree.isExpanded(path)) {
					String pathName = pathKey(path);
					if (currentLine.startsWith(pathName)) {
						if (pathName.length() > bestPathMatchLength) {
							bestPathMatchLength = pathName.length();
							bestPathMatch = path;
						}
					}
					// Hashtable.contains tests values. This works because each value equals its
					// key.
					if (expansions.contains(pathName)) {
						v.addElement(path);
					}
				}
			}

			// Expansion waits until the scan is done, because expanding shifts the row numbers
			// being scanned.
			for (int i = 0; i < v.size(); i++) {
				tree.expandPath((TreePath) v.elementAt(i));
			}

			v = new Vector();
			oldCount = count;
			count = tree.getRowCount();
		}
		while (count != oldCount);

		if (bestPathMatch != null) {
			// The row is looked up again because the expansions have shifted the rows.
			int row = tree.getRowForPath(bestPathMatch);
			if (makeVisible) {
				tree.scrollRowToVisible(row);
			}
			tree.setSelectionRow(row);
		}

		// Leaves the tree visible whatever state it was in before.
		tree.setVisible(true);
	}

    /**
     * answer the string key of the selected path using pathKey()
     */
	String getSelectedPathKey() {
		int row = tree.getMinSelectionRow();
		// -1 means nothing is selected.
		if (row == -1) return "";
		TreePath path = tree.getPathForRow(row);
		if (path == null) return "";
		return pathKey(path);
	}

    /**
     * called when a node's value changes
     */
	void onNodeValueChanged(DefaultMutableTreeNode node, String newValue) {
	}

	class ModelChangeListener implements TreeModelListener {
		MyTreeModel model;

      ModelChangeListener(MyTreeModel model) {
			this.model = model;
		}

		/**
		 * report the changed node (the first changed child, if any)
		 */
		public void treeNodesChanged(TreeModelEvent e) {
			DefaultMutableTreeNode node = (DefaultMutableTreeNode) e.getTreePath().getLastPathComponent();
			try {
				// Changes to the root come with no child indices. The exception is then swallowed
				// and the parent node itself is reported. Only the first changed child is
				// reported.
				int index = e.getChildIndices()[0];
				node = (DefaultMutableTreeNode) node.getChildAt(index);
			}
			catch (NullPointerException x) {}
			onNodeValueChanged(node, node.getUserObject().toString());
		}

		public void treeNodesInserted(TreeModelEvent e) {}

		public void treeNodesRemoved(TreeModelEvent e) {}

		public void treeStructureChanged(TreeModelEvent e) {}

	}

    /**
     * Sets the Model attribute of the TreeContents object
     */
	void setModel(MyTreeModel model) {
		this.model = model;
		tree.setModel(this.model);
		// Each call adds another listener.
		this.model.addTreeModelListener(new ModelChangeListener(this.model));
	}

    /**
     * Remembers which paths are expanded.
     */
	class ExpansionTracker implements TreeExpansionListener {
		public void treeExpanded(TreeExpansionEvent event) {
			String s = pathKey(event.getPath());
			expansions.put(s, s);
		}

		public void treeCollapsed(TreeExpansionEvent event) {
			String s = pathKey(event.getPath());
			expansions.remove(s);
		}
	}

	static class ContentsTree extends JTree {
		private final TreeContents owner;
		
          ContentsTree(TreeContents owner) {
		      // An empty vector gives an empty model until setModel is called.
		      super(new Vector());
              this.owner = owner;
			  // Use a DefaultTreeSelectionModel to prevent
			  // tree nodes from being multi-selected.
			  DefaultTreeSelectionModel selModel = new DefaultTreeSelectionModel();
			  selModel.setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
			  setSelectionModel(selModel);
			  addTreeExpansionListener(owner.new ExpansionTracker());
			  InputMap im = SwingUtilities.getUIInputMap(this, JComponent.WHEN_FOCUSED);
			  // Traverse to remove all mappings of the F2 key.
			  while (im != null) {
				  im.remove(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0, false));
				  im = im.getParent();
			  }
          }

          protected void processKeyEvent(KeyEvent e) {
   	  	    // The owner sees every key first. The tree's default handling runs only on keys the
   	  	    // owner left unconsumed.
   	  	    owner.handleKeyEvent(e);
   	  	    if (!e.isConsumed()) super.processKeyEvent(e);
          }

		/**
		 * show a tooltip
		 */
		public String getToolTipText(MouseEvent e) {
			TreePath path = owner.tree.getPathForLocation(e.getX(), e.getY());
			if (path == null) return "";
			return owner.getPathTooltip(path);
		}

		public boolean isEditable() {
			// No node can be edited in place, whatever the model allows.
			return false;
		}
    }

    /**
     * A popup menu which should be shown if the user right clicks on the node 'path'. If the user is not 'allowed' to right click on this node, answer null.
     */
	JPopupMenu createPopupMenu(TreePath path)
		throws IDEError {
		return null;
	}

    /**
     * called when a tree path was double clicked
     */
	void onDoubleClick(TreePath p)
		throws IDEError {
	}

    /**
     * called when a tree path was single clicked
     */
	void onSingleClick(TreePath path) throws IDEError {
	}

    /**
     * Handles the Enter key without modifiers.
     */
	class EnterKeyHandler implements KeyListener {
		private boolean isEnterKey(KeyEvent e) {
			if (e.getKeyCode() != KeyEvent.VK_ENTER) return false;
			int modifiers = e.getModifiers();
			// The Meta key is not checked.
			if ((modifiers & KeyEvent.CTRL_MASK) != 0) return false;
			if ((modifiers & KeyEvent.ALT_MASK) != 0) return false;
			if ((modifiers & KeyEvent.SHIFT_MASK) != 0) return false;
			return true;
		}

		public void keyPressed(KeyEvent e) {
			if (isEnterKey(e)) {
				try {
					onPopupSelect();
				}
				catch (IDEError idee) {
					ide.showIdeError(idee);
				}
				// Consumed even when onPopupSelect throws, so the tree never also acts on this
				// Enter.
				e.consume();
			}
		}

		public void keyReleased(KeyEvent e) {
			if (isEnterKey(e)) e.consume();
		}

		public void keyTyped(KeyEvent e) {
			if (isEnterKey(e)) e.consume();
		}
	}

    /**
     * true if the user can select this node. The default is to allow the user to select any node.
     */
	boolean isSelectable(TreePath path) {
		return true;
	}

    /**
     * true if we can drop a resource at p, i.e. if the node there is selectable
     */
	boolean acceptsDropAt(Point p) {
		// A point over no row passes null to isSelectable.
		return isSelectable(tree.getPathForLocation(p.x, p.y));
	}

    /**
     * get the popup menu for the selected path
     * @return     the menu, or null if nothing is selected.
     */
	JPopupMenu getPopupMenu() throws IDEError {
		TreePath path = tree.getSelectionPath();
		if (path == null) return null;
		return createPopupMenu(path);
	}

    /**
     * show the popup menu for the selected path just below it
     */
	void onFocusLost() throws IDEError {
		TreePath path = tree.getSelectionPath();
		if (path == null) return;
		Rectangle r = tree.getPathBounds(path);
		// A path that is not laid out has no bounds, so the popup goes to the tree's top-left
		// corner.
		if (r == null) r = new Rectangle();
		JPopupMenu popup = createPopupMenu(path);
		ide.getWindowManager().showPopup(popup, this, tree, r.x, r.y + r.height);
	}

	static class MouseHandler extends MouseAdapter {
		private final TreeContents owner;
        MouseHandler(TreeContents owner) {
			this.owner = owner;
		}

    	/**
     	* Invoked when a mouse button has been pressed on a component.
     	*/
    	public void mousePressed(MouseEvent e) {
        	owner.ide.getWindowManager().activate(owner);
        	Point p = e.getPoint();
        	TreePath path = owner.tree.getPathForLocation(e.getX(), e.getY());
        	// The selection made on press is the one the right-button popup uses on release. A
        	// press over empty space keeps the old selection.
        	if (path != null)
            	owner.tree.setSelectionPath(path);
    	}

		/**
		 * Invoked when a mouse button has been released on a component.
		 */
		public void mouseReleased(MouseEvent e) {
			try {
				Point p = e.getPoint();
				int modifiers = e.getModifiers();
				if ((modifiers & InputEvent.BUTTON3_MASK) != 0) {
					// Uses the selection, not the pointer location, so the path may be null.
					JPopupMenu popup = owner.createPopupMenu(owner.tree.getSelectionPath());
					owner.ide.getWindowManager().showPopup(popup,
						owner, owner.tree, e.getX(), e.getY());
				}
				else if ((modifiers & InputEvent.BUTTON1_MASK) != 0) {
					TreePath path = owner.tree.getPathForLocation(e.getX(), e.getY());
					if (path == null) return;

					// The first release of a double click has already run onSingleClick.
					if (e.getClickCount() >= 2)
						owner.onDoubleClick(path);
					else
						owner.onSingleClick(path);

				}
			}
			catch (IDEError x) {
				owner.ide.showIdeError(x);
			}
		}
	}

	/**
	 * Create a contents pane.  The generally is not called directly, but instead
	 * some subclass is instantiated instead.
	 */
	TreeContents(Container frame, IDE ide) {
	super(frame, ide);

		// create the tree window
		tree = new ContentsTree(this);
		// A non-null tooltip registers the tree with the tooltip manager, so getToolTipText is
		// consulted for each position.
		tree.setToolTipText("");

		tree.setRootVisible(true);

		// create the scrolling pane ...
		treeScroll = new JScrollPane(tree);
		treeScroll.setVisible(true);

		// add this to the main panel
		panel.setLayout(new CardLayout());
		// With a CardLayout, "Centre" is only a card name. The scroll pane fills the panel.
		panel.add(treeScroll, "Centre");

		// hook up all the listeners ...
		mouseListener = new MouseHandler(this);
		tree.addMouseListener(mouseListener);
		tree.addKeyListener(new EnterKeyHandler());
		tree.addTreeWillExpandListener(this);
	}

	void onStep()
		throws IDEError {
	}

	void refresh()
		throws IDEError {
	}

    /**
     * save the contents of the expansions hashtable under 'key' in the IDE settings
     * object.
     */
	void saveState(String key) {
		// For example, key "Locals" is stored as "LocalsExpansions". restoreState reads the same
		// name.
		ide.getSettings().putTable(key + "Expansions", expansions);
		super.saveState(key);
	}

    /**
     * restore the contents of the expansions hashtable under 'key' from the IDE settings
     * object.
     */
	void restoreState(String key) {
		super.restoreState(key);
		expansions = ide.getSettings().getTable(key + "Expansions");
	}

	boolean canClose2()
		throws IDEError {
		return true;
	}

    /**
     * called when Enter is pressed on the tree
     */
	void onPopupSelect()
		throws IDEError {
	}

  	boolean canRename() {
		return tree.getSelectionPath() != null;
  	}

  	/**
  	 * answer the selected tree node, if any, else null
  	 *
  	 * @return     The SelectedNode value
  	 */
  	TreeNode getSelectedNode() {
		TreePath p = getSelectedPath();
		if (p == null) return null;
		return (TreeNode)p.getLastPathComponent();
  	}

  	/**
  	 *Gets the SelectedPath attribute of the Contents object
  	 *
  	 * @return   The SelectedPath value
     */
  	TreePath getSelectedPath()
  		{ return tree.getSelectionPath(); }


  	/**
     * scroll to and select the tree node
     */
	void setSelectedNode(TreeNode n) {
		selectNode(n);
	}

	void selectNode(TreeNode n) {
		TreePath p = new TreePath(getPathToRoot(n));
		// Ancestors are not expanded here. A node under a collapsed parent gives row -1.
		int i = tree.getRowForPath(p);
		tree.scrollRowToVisible(i);
		tree.setSelectionRow(i);
	}

  	/**
     * answer the path of nodes leading to the root
     */
	TreeNode[] getPathToRoot(TreeNode n) {
		return model.getPathToRoot(n);
	}

  	/**
     * copy the text of the selected path to the clipboard
     */
	void onFocusGained() {
		TreePath p = tree.getSelectionPath();
		if (p == null) return;
		String s = getPathCopyText(p);
		if (s == null || s.length() == 0) {
			DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode) p.getLastPathComponent();
			if (dmtn == null) return;
			s = dmtn.toString();
		}
		if (s == null) return;
		ide.setClipboardText(s);
  	}

  	boolean canMove(int i) {
   		return true;
  	}

  	/**
     * answer the current selection text; none by default.
     *
     * @return     The SelectedText value
     */
  	String getSelectedText() {
  		return null;
  	}

    /**
     * answer the TreePath instance for this node
     */
    protected TreePath getTreePath(TreeNode n){
		return new TreePath(model.getPathToRoot(n));
    }

  	/**
     * show and select this node
     */
  	void revealNode(TreeNode n) {
    	TreePath path = getTreePath(n);
		// Expands the ancestors first so the node has a row.
		tree.makeVisible(path);
		int row = tree.getRowForPath(path);
		if (row != -1) {
            tree.setSelectionRow(row);

			// scroll so that the row is shown
			Rectangle rect = tree.getPathBounds(path);
        	tree.scrollRectToVisible(rect);
        }
    }

  	/**
     * reveal the node at the current cursor
     */
  	void onSelectRange(int pos, int bol, int len) {
		// pos, bol and len are ignored. The node comes from the current cursor.
		revealNode((TreeNode) nodes.elementAt(cursor));
  	}


    /**
     * add the node and all its descendants to the flat node list, with indents
     */
  	void flatten(Object parent, int indent) {
    	nodes.addElement(parent);
    	// Four spaces per depth level. For example, depth 2 gives 8 spaces.
    	indents.addElement(Util.spaces(4 * indent));

    	for (int i = 0; i < model.getChildCount(parent); i++)
      		flatten(model.getChild(parent, i), indent + 1);
  	}


    /**
     * answer the flattened list of all nodes
     */
  	Vector getNodes() {
    	// Rebuilds the list on every call. The direction value is ignored.
    	canScroll(1);
    	return nodes;
  	}

  	/**
     * rebuild the flat node list and put the cursor on the selected node
     *
  	 * @return   always false
     */
  	boolean canScroll(int direction) {
    	nodes = new Vector();
    	indents = new Vector();
    	flatten(model.getRoot(), 0);
    	// The cursor stays on the root when nothing is selected or the selection is not in the
    	// list.
    	cursor = 0;
    	Object selection = model.getRoot();

    	int row = tree.getMinSelectionRow();
    	if (row != -1) {
			selection = tree.getPathForRow(row).getLastPathComponent();
		}

    	for (int i = 0; i < nodes.size(); i++) {
      		// Nodes are compared by identity.
      		if (nodes.elementAt(i) == selection) cursor = i;
		}
    	return false;
  	}

  	void onDeselect() {
    	nodes = new Vector();
  	}

  	void onCaretMove(int caret) {
  	}


  	/**
     * index of focused text
     *
   	 * @return    The SelectionIndex value
     */
  	int getSelectionIndex() {
    	return 0;
  	}

  	/**
     * put the cursor on the first or last node, depending on direction
     *
  	 * @return   always true
     */
  	boolean canSearch(int direction) {
    	if (direction > 0) {
      		cursor = 0;
    	}
    	else {
      		cursor = nodes.size() - 1;
      		// An empty list still leaves the cursor at 0.
      		if (cursor < 0) cursor = 0;
    	}
    	return true;
  	}


  	/**
     * move the cursor by direction if it stays inside the node list
     *
  	 * @return   whether the cursor moved
     */
  	boolean canAdvance(int direction) {
    	int n = cursor + direction;
    	// The cursor never wraps. A step past either end leaves it unchanged.
    	if (n >= nodes.size() || n < 0) return false;
    	cursor = n;
    	return true;
  	}


  	/**
     * answer the indented text of the node at the cursor
     */
  	String getDirectionLabel(int ignore) {
    	// For example, a node at depth 1 shows as four spaces followed by its text.
    	return indents.elementAt(cursor).toString() + nodes.elementAt(cursor).toString();
  	}

  	/**
     * each node's label is a line of its own
     */
  	boolean hasLineEnd(int direction) {
    	return true;
  	}

    /**
     * return true if selected a node to this window
     * @param  selection  a node to try to select in this window if possible.
     */
  	boolean selectSimilar(Object selection) {
		if (!(selection instanceof SimilarTreeNode)) return false;
		SimilarTreeNode sn = (SimilarTreeNode) selection;
		// Rebuilt first so the search sees the current model. The first similar node in preorder
		// wins.
		getNodes();
		for (int i = 0; i < nodes.size(); i++) {
			Object n = nodes.elementAt(i);
			if (sn.isSimilarTo(n)) {
				revealNode((TreeNode) n);
				return true;
			}
		}
		return false;
  	}

  	/**
     * called before expansion; never vetoes
     */
	public void treeWillExpand(TreeExpansionEvent e) throws ExpandVetoException {
	}

  	/**
     * called before collapse; never vetoes
     */
	public void treeWillCollapse(TreeExpansionEvent e) throws ExpandVetoException {
	}

	/**
	 * Is this Tree ours?
	 */
	boolean isOwnTree(JTree anotherTree) {
		return anotherTree == tree;
	}
}
