/*
 * Builds and maintains a Swing tree of packages, classes and their constructors, methods and
 * fields from the results of a background Java parser, and answers name lookups for the editor.
 * Files reach the parser through seed, addNewFile, updateBrowseInfo or tree expansion. Each result
 * returns through ParseListener.parseDone, which finds or creates the package node, merges the
 * classes into it and then refreshes any workspace file nodes for that file. The shared
 * hashtables, above all nameToNode and fileToClasses, are the index that superclass resolution,
 * expression typing, method signatures and auto-complete read. setFileTreeModel must be called
 * before file nodes are added or parse results for them arrive, because those paths edit
 * fileTreeModel.
 */
package net.rim.ide;

import java.awt.Color;
import java.awt.Component;
import java.io.File;
import java.io.PrintStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import net.rim.ide.core.IDEError;
import net.rim.ide.core.ObjectCounter;
import net.rim.ide.core.Resources;
import net.rim.ide.core.Util;

class JavaBrowser implements TreeExpansionListener {
  /**
   * Keys are package long names or qualified class names; the empty string maps to the root.
   * getOrCreatePackageNode relies on that entry to end its recursion.
   */
  private Hashtable nameToNode; // Map from qualified names -> PackageNode or ClassNode
  /**
   * Rebuilt as a fresh Vector each time a file's parse result is merged, so it always holds that
   * file's top-level classes from its latest accepted result.
   */
  private Hashtable fileToClasses; // Map from File -> Vector of package-scope ClassNode
  /**
   * Presence of a key means debug-derived info has been accepted for that file; the value is the
   * file itself.
   */
  private Hashtable fileHaveDebugInfo; // Single file keys
  /**
   * Presence of a key means a source parse has been accepted for that file, which then blocks
   * later debug-derived results.
   */
  private Hashtable fileHaveParseInfo; // Single file keys
  private Hashtable fileToPackage; // Map from File -> PackageHolder
  /**
   * Filled by every ClassNode constructor; generatePossibleClassNames uses it as a fallback only
   * when the class has no imports.
   */
  private Hashtable knownPackages = new Hashtable(); // Map from String -> String
  private Hashtable fileToNodes; // Map from File -> Hashtable(value=key=pkgOrFileHolderNode)
  private MyTreeModel fileTreeModel;
  /**
   * Keys and values are the same File, so the contains check in seed, which tests values, works as
   * a key test.
   */
  private Hashtable seededFiles = new Hashtable(); // Map from "known" File -> File
  /**
   * Holds the modification time recorded when a source-only parse was last queued;
   * flushExpansionCache clears only this map.
   */
  private Hashtable lastParseTimeSource = new Hashtable(); // Map from File -> Long
  private Hashtable lastParseTimeDebugOK = new Hashtable(); // Map from File -> Long
  /**
   * Each Vector holds flat triples in this order: the superclass ClassNode, its TreeContents and
   * its MyTreeModel. Readers step by 3, and purgeHashVector is called with a stride of 3.
   */
  private Hashtable pendingSuperRefs = new Hashtable(); // Map from superclass name -> Vector(ClassNode, tree, model, ...)
  private ParseListener parseListener;
  private BackgroundJavaParser parser;
  private MyTreeModel treeModel;
  private IDE ide;

  private String constructorsLabel;
  private String methodsLabel;
  private String fieldsLabel;
  private String noPackageLabel;
  /**
   * Read once at construction; when true, parseIfNeeded does nothing, no placeholders are added to
   * file nodes and the root shows a disabled message.
   */
  private boolean browserDisabled;

  public void finalize() throws Throwable {
    ObjectCounter.remove(this);
    super.finalize();
  }

  /**
   * Labels are fetched from resources once here, so the group node constructors can use the fields
   * without further lookups.
   */
  JavaBrowser(IDE ide) {
    ObjectCounter.add(this);

    this.ide = ide;
    constructorsLabel = Resources.get("BrowseConstructors");
    methodsLabel = Resources.get("BrowseMethods");
    fieldsLabel = Resources.get("BrowseFields");
    noPackageLabel = Resources.get("WorkspaceNoPackage");

    parser = new BackgroundJavaParser();

    treeModel = new MyTreeModel(new MyDefaultMutableTreeNode());

    browserDisabled = ide.getProperties().getBoolProperty("DisableBrowser");

    parseListener = new ParseListener();

    nameToNode = new Hashtable();

    fileToClasses = new Hashtable();

    fileHaveParseInfo = new Hashtable();

    fileHaveDebugInfo = new Hashtable();

    fileToPackage = new Hashtable();

    fileToNodes = new Hashtable();

    String name = "";
    if (browserDisabled) {
      name = Resources.get("InfoBrowserDisabled");
    }
    // The root is a PackageNode whose label and long name are both the empty string, or the
    // disabled message when the browser is off.
    DefaultMutableTreeNode root = new PackageNode(name, name);
    // Registered under the empty name so that getOrCreatePackageNode, which recurses toward
    // shorter prefixes, stops at this root.
    nameToNode.put("", root);
    treeModel.setRoot(root);
  }

  void setFileTreeModel(MyTreeModel fileTreeModel) {
    this.fileTreeModel = fileTreeModel;
  }

  boolean isLoading() {
    return parser.isLoading();
  }

  boolean isLoadingOrHavePendingUIUpdates() {
    return parser.isLoadingOrHavePendingUIUpdates();
  }

  int pendingCount() {
    return parser.pendingCount();
  }

  void pause() {
    parser.pause();
  }

  void resume() {
    parser.resume();
  }

  MyTreeModel getTreeModel() {
    return treeModel;
  }

  TreeCellRenderer getTreeCellRenderer(TreeCellRenderer renderer) {
    return new BrowserCellRenderer(renderer);
  }

  /**
   * Queues a parse unless the browser is off, the IDE is in batch mode or the source comes from a
   * jar. Separate time maps are kept for debug-OK and source-only requests, so one kind never
   * suppresses the other.
   */
  private void parseIfNeeded(File file, boolean debugInfoOK, boolean forceParse) {
    if (browserDisabled) {
      return;
    }
    if (ide.inBatchMode() || ide.getDebugAPI().isSourceFromJar(file)) {
      return;
    }

    Hashtable lastParseTime = (debugInfoOK) ? lastParseTimeDebugOK : lastParseTimeSource;
    Long lastParsed = (Long) lastParseTime.get(file);
    long lastModified = file.lastModified();
    // Skips the parse when it is not forced and the file's lastModified equals the time last
    // recorded. For example, recorded 1000 and lastModified 1000 skips, while lastModified 1005
    // parses.
    if (!forceParse && lastParsed != null && lastModified == lastParsed.longValue()) {
      return;
    }
    // The time is recorded before the parse is queued, so a failing parse is not retried until the
    // file changes or a forced request arrives.
    lastParseTime.put(file, new Long(lastModified));

    parser.parseFile(file, debugInfoOK, forceParse, parseListener);
  }

  // Cause next time a node is opened, we will reparse.

  void flushExpansionCache() {
    lastParseTimeSource = new Hashtable();
  }

  void seed(File file) {
    // Reads the DisableBrowser property again here instead of the cached browserDisabled field.
    if (ide.getProperties().getBoolProperty("DisableBrowser")) {
      return;
    }

    // Each file is seeded at most once for the life of this browser.
    if (seededFiles.contains(file)) {
      return;
    }

    parser.seed(file, parseListener);
    seededFiles.put(file, file);
  }

  boolean isSeeding() {
    return parser.isSeeding();
  }

  /**
   * Queued through runWhenDone, so it runs once the parser has drained its work. By then a file
   * often already has info from a seed or an earlier parse, and the task then does nothing.
   */
  class FileParseTask implements Runnable {
    private File file;

    FileParseTask(File file) {
      this.file = file;
    }

    public void run() {
      // Skip files that already have browse info
      if (fileHaveParseInfo.get(file) != null) {
        return;
      }
      if (fileHaveDebugInfo.get(file) != null) {
        return;
      }

      // Runs only for files without any accepted info, and asks for a parse that may be served
      // from debug info.
      parseIfNeeded(file, true, false);
    }
  }

  void clearFileNodes() {
    fileToNodes = new Hashtable();
  }

  /**
   * Registers the workspace node for the file, clears its children and shows a single "..."
   * placeholder until parse results replace it. The parse task is queued even when node is null.
   */
  void addNewFile(File file, DefaultMutableTreeNode node) {
    if (node != null) {
      addFileNode(file, node);
      removeAllChildren(fileTreeModel, node);
      if (!browserDisabled) {
        insertSorted(fileTreeModel, node, new PlaceholderNode(file));
      }
    }
    parser.runWhenDone(new FileParseTask(file));
  }

  void removeFile(File file, DefaultMutableTreeNode node) {
    removeFileNode(file, node);
  }

  void updateBrowseInfo(File file) {
    if (Util.isJavaFile(file)) {
      parseIfNeeded(file, false, false);
    }
  }

  private void addFileNode(File file, DefaultMutableTreeNode node) {
    // fileToNodes maps a file to a set of nodes held as a Hashtable with each node as both key and
    // value, because one file can appear under several workspace nodes.
    Hashtable nodes = (Hashtable) fileToNodes.get(file);
    if (nodes == null) {
      nodes = new Hashtable();
      fileToNodes.put(file, nodes);
    }
    nodes.put(node, node);
  }

  private void removeFileNode(File file, DefaultMutableTreeNode node) {
    Hashtable nodes = (Hashtable) fileToNodes.get(file);
    if (nodes == null) {
      return;
    }
    nodes.remove(node);
    // The file's entry is dropped once its last node goes, so updateFileNodes and parseFailed find
    // nothing to touch for that file.
    if (nodes.isEmpty()) {
      fileToNodes.remove(file);
    }
  }

  /**
   * Orders children so EmptyNode comes first, PlaceholderNode last and package nodes before all
   * other nodes. The rest compare case-insensitively by label, so "apple" sorts before "Banana".
   */
  private int compareNodes(DefaultMutableTreeNode n1, DefaultMutableTreeNode n2) {
    if (n1 instanceof EmptyNode) {
      return -1;
    }
    if (n2 instanceof EmptyNode) {
      return 1;
    }
    if (n1 instanceof PlaceholderNode) {
      return 1;
    }
    if (n2 instanceof PlaceholderNode) {
      return -1;
    }
    if (n1 instanceof PackageNode) {
      if (!(n2 instanceof PackageNode)) {
        return -1;
      }
    } else if (n2 instanceof PackageNode) {
      return 1;
    }
    return n1.toString().compareToIgnoreCase(n2.toString());
  }

  private void removeAllChildren(MyTreeModel treeModel, DefaultMutableTreeNode parent) {
    // Always removes index 0 through the model, so listeners see each removal, until the parent
    // has no children.
    while (parent.getChildCount() > 0) {
      treeModel.removeNodeFromParent((DefaultMutableTreeNode) parent.getChildAt(0));
    }
  }

  /**
   * Binary search for the first position whose child does not compare lower than the new node. For
   * children A, C, D and new node B: mid 1 gives C, which is not lower, so high becomes 0; mid 0
   * gives A, which is lower, so low becomes 1 and B is inserted at 1. Equal labels put the new
   * node before existing ones.
   */
  private int insertSorted(MyTreeModel treeModel, DefaultMutableTreeNode parent, DefaultMutableTreeNode child) {
    // binary search
    int low = 0, high = parent.getChildCount() - 1;

    while (low <= high) {
      int mid = (low + high) / 2;
      if (compareNodes((DefaultMutableTreeNode) parent.getChildAt(mid), child) < 0) {
        low = mid + 1;
      } else {
        high = mid - 1;
      }
    }
    treeModel.insertNodeInto(child, parent, low);
    return low;
  }

  private PackageNode findPackageNode(String pkg) {
    Object existing = nameToNode.get(pkg);
    if (existing instanceof PackageNode) {
      return (PackageNode) existing;
    }
    return null;
  }

  /**
   * Creates any missing ancestors first. For "a.b.c" with only "a" known, the call creates "a.b"
   * under "a" and then "c" under it. Each new node is inserted sorted and indexed by its full
   * name.
   */
  private PackageNode getOrCreatePackageNode(String pkg) {
    PackageNode result = findPackageNode(pkg);
    if (result == null) {
      int index = pkg.lastIndexOf('.');
      String shortName;
      String parent;
      // A name without a dot is a top-level package whose parent is the root, found under the
      // empty key.
      if (index == -1) {
        shortName = pkg;
        parent = "";
      } else {
        shortName = pkg.substring(index + 1);
        parent = pkg.substring(0, index);
      }
      PackageNode parentNode = getOrCreatePackageNode(parent);

      // Add a new package node
      result = new PackageNode(shortName, pkg);
      insertSorted(treeModel, parentNode, result);
      nameToNode.put(pkg, result);
    }
    return result;
  }

  /**
   * Fills a class node lazily from its BrowseClass. It acts only when the node's single child is
   * the "..." placeholder, so repeated expansions add nothing twice.
   */
  private void addMemberFolders(TreeContents tree, MyTreeModel treeModel, ClassNode clsNode) {
    BrowseClass browseClass = clsNode.getBrowseClass();

    int numChildren = treeModel.getChildCount(clsNode);
    if (numChildren != 1) {
      return;
    } // Already added.

    Object placeholder = treeModel.getChild(clsNode, 0);
    if (!(placeholder instanceof PlaceholderNode)) {
      return;
    } // Already added.

    DefaultMutableTreeNode ctors = newConstructorsNode();
    // Folders go in after the placeholder at indexes 1 to 3; removing the placeholder then leaves
    // them at 0 to 2.
    treeModel.insertNodeInto(ctors, clsNode, 1);
    DefaultMutableTreeNode methods = newMethodsNode();
    treeModel.insertNodeInto(methods, clsNode, 2);
    DefaultMutableTreeNode fields = newFieldsNode();
    treeModel.insertNodeInto(fields, clsNode, 3);

    treeModel.removeNodeFromParent((PlaceholderNode) placeholder);

    // Iterating backwards and always inserting at index 0 leaves members in the BrowseClass order;
    // constructors and other methods are split by isConstructor.
    for (int i = browseClass.getMethodCount() - 1; i >= 0; i--) {
      BrowseMethod bm = browseClass.getMethod(i);
      MethodNode child = new MethodNode(bm);
      if (bm.isConstructor()) {
        treeModel.insertNodeInto(child, ctors, 0);
      } else {
        treeModel.insertNodeInto(child, methods, 0);
      }

    }

    // Fields use the same backward-insert pattern, so their order matches the BrowseClass field
    // order.
    for (int i = browseClass.getFieldCount() - 1; i >= 0; i--) {
      BrowseField bf = browseClass.getField(i);
      FieldNode child = new FieldNode(bf);
      treeModel.insertNodeInto(child, fields, 0);
    }
  }

  // Update hierarchy info for one class node.

  private void refreshClassMembers(TreeContents tree, MyTreeModel treeModel, ClassNode clsNode,
      JavaBrowseInfo browseInfo, BrowseClass browseClass) {
    // If the selected node is replaced below, the selection moves to its replacement.

    TreeNode selectedNode = tree.getSelectedNode();

    // A selected local under a method or constructor node is treated as that node.
    if (selectedNode instanceof FieldNode) {
      TreeNode parent = ((FieldNode) selectedNode).getParent();
      if (parent instanceof MethodNode || parent instanceof ConstructorNode) {
        selectedNode = parent;
      }
    }

    boolean adjustSelection = false;
    if (selectedNode != null) {
      // Only a selection inside this class node's subtree needs to be adjusted afterwards.
      TreeNode[] path = tree.getPathToRoot(selectedNode);
      for (int i = 0; i < path.length; i++) {
        if (path[i] == clsNode) {
          adjustSelection = true;
          break;
        }
      }
    }

    int numChildren = treeModel.getChildCount(clsNode);
    // Debug-derived info does not rebuild members here. The class only gets a "..." placeholder if
    // it has no children, and addMemberFolders fills it when the class is expanded and its source
    // file does not exist.
    if (browseInfo.isFromDebugInfo()) {
      if (numChildren == 0) {
        treeModel.insertNodeInto(new PlaceholderNode(), clsNode, 0);
      }
      return;
    }

    String className = browseClass.getShortName();

    // Record nodes that need to be removed at end
    Vector incompleteNodes = new Vector();
    // Placeholders are collected before the rebuild and removed at the end, so the class node is
    // not left without children partway through.
    Enumeration enumeration = clsNode.children();
    while (enumeration.hasMoreElements()) {
      Object child = enumeration.nextElement();
      if (!(child instanceof PlaceholderNode)) {
        continue;
      }
      incompleteNodes.addElement(child);
    }

    DefaultMutableTreeNode ctors = null;
    DefaultMutableTreeNode methods = null;
    DefaultMutableTreeNode fields = null;
    ClassNode superClassNode = null;

    // Existing group folders and any superclass node are found by type, so a refresh reuses them
    // and keeps their expansion state.
    for (int i = 0; i < numChildren; i++) {
      Object childNode = treeModel.getChild(clsNode, i);
      if (childNode instanceof ConstructorsNode) {
        ctors = (ConstructorsNode) childNode;
      } else if (childNode instanceof MethodsNode) {
        methods = (MethodsNode) childNode;
      } else if (childNode instanceof FieldsNode) {
        fields = (FieldsNode) childNode;
      } else if (childNode instanceof ClassNode) {
        superClassNode = (ClassNode) childNode;
      }
    }

    // The group folders start at index 1 when a superclass node occupies index 0, otherwise at 0.
    int index = 1;
    if (superClassNode == null) {
      // getSuperClass returns null for an unknown superclass or a loop, and then no "extends" node
      // is added.
      BrowseClass superBrowseClass = getSuperClass(browseClass);
      if (superBrowseClass != null) {

        // A ClassNode to hold the superclass-of-the-moment
        superClassNode = new ClassNode(superBrowseClass, browseClass);
        treeModel.insertNodeInto(new PlaceholderNode(), superClassNode, 0); // Placeholder

        // Insert the class node
        treeModel.insertNodeInto(superClassNode, clsNode, 0);

        // Keep a pending list so if superclass 'comes in' later, we can refresh our tree.
        // (3 items tuple for ptr, tree and model)
        String superName = superBrowseClass.getQualifiedName();
        // The node is registered under the superclass's qualified name. When that class is parsed
        // later, updateFileClasses refreshes this node with the new members.
        Vector v = (Vector) pendingSuperRefs.get(superName);
        if (v == null) {
          v = new Vector();
          pendingSuperRefs.put(superName, v);
        }
        v.addElement(superClassNode);
        v.addElement(tree);
        v.addElement(treeModel);
      } else {
        index = 0;
      }
    }

    if (ctors == null) {
      ctors = newConstructorsNode();
      treeModel.insertNodeInto(ctors, clsNode, index);
    }

    if (methods == null) {
      methods = newMethodsNode();
      treeModel.insertNodeInto(methods, clsNode, index + 1);
    }

    if (fields == null) {
      fields = newFieldsNode();
      treeModel.insertNodeInto(fields, clsNode, index + 2);
    }

    Vector v = browseInfo.getConstructors(className);
    int count = (v == null) ? 0 : v.size();
    PlaceholderNode dummy = new PlaceholderNode();
    // A group with nothing to show is removed from the class instead of being left empty.
    if (count > 0) {
      // A "..." node keeps the holder non-empty while its children are replaced
      treeModel.insertNodeInto(dummy, ctors, 0);
      // Remove all preexisting children
      int currIndex = 0;
      int selIndex = -1;
      // Children sit at index 1 after the dummy, so old children are taken from there. Their order
      // is counted, so a selected old child at position 2 maps to the new child at position 2.
      while (treeModel.getChildCount(ctors) > 1) {
        DefaultMutableTreeNode child = (DefaultMutableTreeNode) treeModel.getChild(ctors, 1);
        if (child == selectedNode) {
          selIndex = currIndex;
        }
        treeModel.removeNodeFromParent(child);
        currIndex++;
      }

      // New constructors are inserted in the order given by the browse info. Each constructor's
      // locals become FieldNode children, so a selected local can be mapped back to its
      // constructor above.
      for (int j = 0; j < count; j++) {
        BrowseMethod bm = (BrowseMethod) v.elementAt(j);
        DefaultMutableTreeNode child = new ConstructorNode(bm);
        if (j == selIndex) {
          selectedNode = child;
        }
        treeModel.insertNodeInto(child, ctors, j);

        int numLocals = bm.getLocalCount();
        if (numLocals > 0) {
          for (int k = 0; k < numLocals; k++) {
            treeModel.insertNodeInto(new FieldNode(bm.getLocal(k)), child, k);
          }
        }
      }
      // The same dummy node is removed here so that it can be reused by the methods and fields
      // groups.
      treeModel.removeNodeFromParent(dummy);
    } else {
      treeModel.removeNodeFromParent(ctors);
    }

    v = browseInfo.getMethods(className);
    count = (v == null) ? 0 : v.size();
    if (count > 0) {
      // Same replace-and-remap sequence as for constructors, applied to the methods group.
      treeModel.insertNodeInto(dummy, methods, 0);
      // Remove all preexisting children
      int currIndex = 0;
      int selIndex = -1;
      while (treeModel.getChildCount(methods) > 1) {
        DefaultMutableTreeNode child = (DefaultMutableTreeNode) treeModel.getChild(methods, 1);
        if (child == selectedNode) {
          selIndex = currIndex;
        }
        treeModel.removeNodeFromParent(child);
        currIndex++;
      }

      for (int j = 0; j < count; j++) {
        BrowseMethod bm = (BrowseMethod) v.elementAt(j);
        DefaultMutableTreeNode child = new MethodNode(bm);
        if (j == selIndex) {
          selectedNode = child;
        }

        treeModel.insertNodeInto(child, methods, j);

        int numLocals = bm.getLocalCount();
        if (numLocals > 0) {
          for (int k = 0; k < numLocals; k++) {
            treeModel.insertNodeInto(new FieldNode(bm.getLocal(k)), child, k);
          }
        }
      }
      treeModel.removeNodeFromParent(dummy);
    } else {
      treeModel.removeNodeFromParent(methods);
    }

    // Fields have no locals, so only the replace-and-remap step is repeated.
    v = browseInfo.getFields(className);
    count = (v == null) ? 0 : v.size();
    if (count > 0) {
      // Remove all preexisting children
      int currIndex = 0;
      int selIndex = -1;
      treeModel.insertNodeInto(dummy, fields, 0);
      while (treeModel.getChildCount(fields) > 1) {
        DefaultMutableTreeNode child = (DefaultMutableTreeNode) treeModel.getChild(fields, 1);
        if (child == selectedNode) {
          selIndex = currIndex;
        }
        treeModel.removeNodeFromParent(child);
        currIndex++;
      }

      for (int j = 0; j < count; j++) {
        DefaultMutableTreeNode child = new FieldNode((BrowseField) v.elementAt(j));
        if (j == selIndex) {
          selectedNode = child;
        }
        treeModel.insertNodeInto(child, fields, j);
      }
      treeModel.removeNodeFromParent(dummy);
    } else {
      treeModel.removeNodeFromParent(fields);
    }

    for (int i = 0; i < incompleteNodes.size(); i++) {
      treeModel.removeNodeFromParent((DefaultMutableTreeNode) incompleteNodes.elementAt(i)); // Destroy "...."
    }

    // Restore the selection to the replacement node, or else to the class node.
    if (adjustSelection) {
      // Searches the rebuilt subtree for the replacement node; if none was mapped, the old node is
      // gone and the class node itself is selected.
      Enumeration dfe = clsNode.depthFirstEnumeration();
      while (dfe.hasMoreElements()) {
        if (dfe.nextElement() == selectedNode) {
          tree.setSelectedNode(selectedNode);
          return;
        }
      }
      tree.setSelectedNode(clsNode);
    }

  }

  void updatePendingFileNodes() {
    parser.closeSeedFiles();
  }

  // 'file' is null when a workspace file node is updated
  private void updateFileClasses(TreeContents tree, MyTreeModel treeModel, File file, DefaultMutableTreeNode node,
      JavaBrowseInfo browseInfo) {
    // Existing class nodes are keyed by short name, so a reparse updates them in place and keeps
    // their expansion and children.
    int numChildren = treeModel.getChildCount(node);
    Hashtable existingClasses = new Hashtable();
    for (int i = 0; i < numChildren; i++) {
      Object child = treeModel.getChild(node, i);
      if (!(child instanceof ClassNode)) {
        continue;
      }
      existingClasses.put(((ClassNode) child).getBrowseClass().getShortName(), child);
    }

    int classCount = browseInfo.getClassCount();

    Vector fileClasses = null;
    String pkgName = null;
    // Only the packages tree passes a file. The file's class list is rebuilt, and each class is
    // indexed in nameToNode as the package name plus "." plus the node label; the root package
    // adds no dot.
    if (file != null) {
      fileClasses = new Vector();
      fileToClasses.put(file, fileClasses);
      pkgName = ((PackageNode) node).getLongName();
      if (pkgName.length() != 0) {
        pkgName += ".";
      }
    }

    for (int i = 0; i < classCount; i++) {
      ClassNode clsNode;

      BrowseClass browseClass = browseInfo.getClass(i);
      String name = browseClass.getShortName();
      clsNode = (ClassNode) existingClasses.get(name);
      if (clsNode != null) {
        // setBrowseClass carries the key id of the old BrowseClass over to the new one.
        clsNode.setBrowseClass(browseClass);
      } else {
        clsNode = new ClassNode(browseClass, null);
        insertSorted(treeModel, node, clsNode);
      }

      if (fileClasses != null) {
        fileClasses.addElement(clsNode);
        nameToNode.put(pkgName + clsNode.toString(), clsNode);
      }
      // The new node starts with no children, so the refresh builds its folders and any "extends"
      // node from this result.
      refreshClassMembers(tree, treeModel, clsNode, browseInfo, browseClass);

      // Check to see if any other files refer to this particular class as a superclass.

      Vector v = (Vector) pendingSuperRefs.get(browseClass.getQualifiedName());
      // Any superclass nodes waiting for this class are refreshed with this result, three entries
      // per waiting node.
      if (v != null) {
        for (int j = 0; j < v.size(); j += 3) {
          refreshClassMembers((TreeContents) v.elementAt(j + 1), (MyTreeModel) v.elementAt(j + 2),
              (ClassNode) v.elementAt(j + 0), browseInfo, browseClass);
        }
      }
    }
  }

  // Propagate info about file to the nodes that need to know

  private void updateFileNodes(File file, JavaBrowseInfo browseInfo) {
    // Debug-derived results never update workspace file nodes, so they keep whatever they showed
    // before.
    if (browseInfo.isFromDebugInfo()) {
      return;
    }
    Hashtable fileNodes = (Hashtable) fileToNodes.get(file);
    if (fileNodes != null) {
      for (Enumeration enumeration = fileNodes.keys(); enumeration.hasMoreElements();) {
        DefaultMutableTreeNode fileNode = (DefaultMutableTreeNode) enumeration.nextElement();
        updateFileNode(fileNode, browseInfo);
      }
    }
  }

  /**
   * Old placeholders are removed only after updateFileClasses has added the class nodes, so the
   * file node always has at least one child.
   */
  private void updateFileNode(DefaultMutableTreeNode fileNode, JavaBrowseInfo browseInfo) {
    // Remember existing "placeholder" nodes from last time
    Vector v = new Vector();
    for (Enumeration enumeration = fileNode.children(); enumeration.hasMoreElements();) {
      Object child = enumeration.nextElement();
      if (!(child instanceof PlaceholderNode)) {
        continue;
      }
      v.addElement(child);
    }

    // Main call to update the class hierarchy
    updateFileClasses(WorkspaceContents.getFilesContents(), fileTreeModel, null, fileNode, browseInfo);

    // Remove the placeholder nodes that were there before the update
    for (int i = 0; i < v.size(); i++) {
      fileTreeModel.removeNodeFromParent((DefaultMutableTreeNode) v.elementAt(i));
    }

  }

  /**
   * Queued for each class of an accepted source parse. If the superclass is only known from debug
   * info, its own file is reparsed from source.
   */
  private class SuperClassUpdateTask implements Runnable {
    BrowseClass browseClass;

    SuperClassUpdateTask(BrowseClass cls) {
      browseClass = cls;
    }

    // Reparse the superclass from source if it only has debug info
    public void run() {
      BrowseClass superCls = getSuperClass(browseClass);
      if (superCls == null) {
        return;
      }
      if (!superCls.getIsFromDebugInfo()) {
        return;
      }
      updateBrowseInfo(superCls.getFile());
    }
  }

  private class ParseListener implements BackgroundJavaParserListener {

    /**
     * Merges one parse result. A bad parse never replaces existing info, and debug info never
     * replaces a source parse. For example, a file with parse info that then receives a debug
     * result keeps the parse info. Any Throwable is logged, so the parser thread keeps running.
     */
    public void parseDone(JavaBrowseInfo browseInfo) {
      try {

        File file = browseInfo.getFile();

        // Determine if the old data (if any) was better.

        boolean haveParse = (fileHaveParseInfo.get(file) != null);
        boolean haveDebug = (fileHaveDebugInfo.get(file) != null);
        boolean isDebug = browseInfo.isFromDebugInfo();

        if (!browseInfo.isParseGood() && (haveParse || haveDebug)) {
          return;
        } // Keep around old stuff
        if (isDebug && haveParse) {
          return;
        } // Keep around old stuff

        if (isDebug) {
          fileHaveDebugInfo.put(file, file);
        } else {
          fileHaveParseInfo.put(file, file);
        }

        // A result without a package is filed under the no-package label instead of the root.
        String pkg = browseInfo.getPackage();
        if (pkg.length() == 0) {
          pkg = noPackageLabel;
        }

        PackageNode pkgNode = getOrCreatePackageNode(pkg);
        fileToPackage.put(file, pkgNode);

        // Superclass checks are queued only for source parses, and they run after the parser
        // finishes its current work.
        if (!isDebug) {
          for (int i = 0; i < browseInfo.getClassCount(); i++) {
            parser.runWhenDone(new SuperClassUpdateTask(browseInfo.getClass(i)));
          }
        }

        updateFileClasses(WorkspaceContents.getPackagesContents(), treeModel, file, pkgNode, browseInfo);

        updateFileNodes(file, browseInfo);
      } catch (Throwable th) {
        ide.logError(th);
      }
    }

    /**
     * Mark the file holder nodes for this file as empty.
     */

    public void parseFailed(final File file, Throwable error) {
      try {
        Hashtable fileNodes = (Hashtable) fileToNodes.get(file);
        if (fileNodes != null) {
          for (Enumeration enumeration = fileNodes.keys(); enumeration.hasMoreElements();) {
            DefaultMutableTreeNode fileNode = (DefaultMutableTreeNode) enumeration.nextElement();
            removeAllChildren(fileTreeModel, fileNode);
            insertSorted(fileTreeModel, fileNode, new EmptyNode());
          }
        }
      } catch (Throwable th) {
        ide.logError(th);
      }
    }
  }

  /**
   * Builds a detached package node; with the browser disabled, the name given is replaced by the
   * disabled message.
   */
  PackageNode emptyPackageNode(String name) {
    if (browserDisabled) {
      name = Resources.get("InfoBrowserDisabled");
    }
    return new PackageNode(name, name);
  }

  class PackageNode extends MyDefaultMutableTreeNode {
    private String longName;

    PackageNode(String name, String longName) {
      super(name);
      this.longName = longName;
    }

    String getLongName() {
      return longName;
    }

    /**
     * Package nodes always report themselves as non-leaf, so the tree draws them as expandable
     * even when empty.
     */
    public boolean isLeaf() {
      return false;
    }
  }

  // Note: this tree node can be for a class, method or field

  abstract class BrowseNode extends MyDefaultMutableTreeNode implements SimilarTreeNode, ElementNode {
    /**
     * Not final: ClassNode.setBrowseClass replaces it after a reparse.
     */
    protected BrowseItem browseItem;

    BrowseNode(BrowseItem item) {
      super(item);
      this.browseItem = item;
    }

    abstract BrowseNode copy();

    public DefaultMutableTreeNode copyNode() {
      return copy();
    }

    /**
     * Two ElementNodes match only when both are BrowseNodes and BrowseItem.same accepts the pair.
     */
    public boolean matches(ElementNode other) {
      return other instanceof BrowseNode && isSameAs((BrowseNode) other);
    }

    public boolean isSameAs(BrowseNode other) {
      return other.browseItem.same(this.browseItem);
    }

    // Direct pass-thrus of tree node's user object

    int getModifiers() {
      return browseItem.getModifiers();
    }

    String getLongName() {
      return browseItem.getLongName();
    }

    String getShortName2() {
      return browseItem.getShortName();
    }

    File getFile2() {
      return browseItem.getFile();
    }

    String getFileName() {
      return browseItem.getFileName();
    }

    int getLine2() {
      return browseItem.getLine();
    }

    boolean isFromDebugInfo() {
      return browseItem.getIsFromDebugInfo();
    }

    void clearDebugFlag() {
      browseItem.clearFromDebugInfo();
    }

    /**
     * Any Throwable from the item accessors makes this return false instead of failing.
     */
    public boolean isSimilarTo(Object other) {
      if (!(other instanceof BrowseNode)) {
        return false;
      }

      BrowseNode bn = (BrowseNode) other;

      try {
        return getFileName() == bn.getFileName() && getLongName() == bn.getLongName();
      } catch (Throwable t) {
        return false;
      }
    }
  }

  class ClassNode extends BrowseNode implements ClassTreeNode {

    /**
     * Set only for superclass nodes shown under a subclass; when present it replaces the item's
     * label in toString.
     */
    String extendsText;

    BrowseNode copy() {
      return new ClassNode(getBrowseClass(), null);
    }

    public BrowseClass getBrowseClass() {
      return (BrowseClass) browseItem;
    }

    void setBrowseClass(BrowseClass item) {
      // Keeps the signing key id when the item is swapped, so icons and expansion checks still use
      // the key recorded on the old item.
      if (browseItem != null && item != null) {
        item.setKeyId(getBrowseClass().getKeyId());
      }
      browseItem = item;
    }

    ClassNode(BrowseClass cls, BrowseClass subClass) {
      super(cls);

      // subClass is non-null only for the "extends" node added by refreshClassMembers. The label
      // uses the qualified name when the package check finds the packages different, and the short
      // name otherwise.
      if (subClass != null) {
        extendsText = "extends ";
        if (cls.getPackage() != subClass.getPackage()) {
          extendsText = extendsText + cls.getQualifiedName();
        } else {
          extendsText = extendsText + cls.getShortName();
        }
        extendsText = Util.intern(extendsText);
      }

      String pakkage = cls.getPackage();
      // Every class node created records its package, which feeds the fallback candidates in
      // generatePossibleClassNames.
      knownPackages.put(pakkage, pakkage);
    }

    public String toString() {
      if (extendsText != null) {
        return extendsText;
      }
      return super.toString();
    }

    boolean isInterface2() {
      return ((BrowseClass) browseItem).isInterface();
    }

    String getQualifiedName2() {
      return ((BrowseClass) browseItem).getQualifiedName();
    }

    public boolean isSimilarTo(Object other) {
      if (!super.isSimilarTo(other)) {
        return false;
      }
      if (!(other instanceof ClassNode)) {
        return false;
      }
      // Besides the BrowseNode checks, the "extends" labels must be the same object, so a
      // superclass node and a top-level node for one class are never similar.
      return ((ClassNode) other).extendsText == this.extendsText;
    }
  }

  ConstructorsNode newConstructorsNode() {
    return new ConstructorsNode();
  }

  class ConstructorsNode extends MyDefaultMutableTreeNode implements SimilarTreeNode, MethodGroupNode {
    ConstructorsNode() {
      super(constructorsLabel);
    }

    public boolean isSimilarTo(Object other) {
      if (!(other instanceof ConstructorsNode)) {
        return false;
      }
      // The parent is cast to BrowseNode, so a group folder must sit under a class node when this
      // is called. Two folders are similar when they are the same kind and their classes are
      // similar.
      return ((BrowseNode) getParent()).isSimilarTo(((DefaultMutableTreeNode) other).getParent());
    }
  }

  MethodsNode newMethodsNode() {
    return new MethodsNode();
  }

  class MethodsNode extends MyDefaultMutableTreeNode implements SimilarTreeNode, MethodGroupNode {
    MethodsNode() {
      super(methodsLabel);
    }

    public boolean isSimilarTo(Object other) {
      if (!(other instanceof MethodsNode)) {
        return false;
      }
      return ((BrowseNode) getParent()).isSimilarTo(((DefaultMutableTreeNode) other).getParent());
    }
  }

  FieldsNode newFieldsNode() {
    return new FieldsNode();
  }

  class FieldsNode extends MyDefaultMutableTreeNode implements SimilarTreeNode, FieldGroupNode {
    FieldsNode() {
      super(fieldsLabel);
    }

    public boolean isSimilarTo(Object other) {
      if (!(other instanceof FieldsNode)) {
        return false;
      }
      return ((BrowseNode) getParent()).isSimilarTo(((DefaultMutableTreeNode) other).getParent());
    }
  }

  class MessageNode extends MyDefaultMutableTreeNode implements SimilarTreeNode {
    MessageNode(String text) {
      super(text);
    }

    public boolean isSimilarTo(Object other) {
      // Message nodes are never similar to any node.
      return false;
    }
  }

  class ConstructorNode extends BrowseNode {

    BrowseMethod constructorItem;

    BrowseNode copy() {
      return new ConstructorNode(constructorItem);
    }

    ConstructorNode(BrowseMethod method) {
      super(method);
      this.constructorItem = method;
    }

    public String toString() {
      return constructorItem.getDisplayName();
    }
  }

  class MethodNode extends BrowseNode {

    BrowseMethod methodItem;

    BrowseNode copy() {
      return new MethodNode(methodItem);
    }

    MethodNode(BrowseMethod method) {
      super(method);
      this.methodItem = method;
    }

    public String toString() {
      return methodItem.getDisplayName();
    }
  }

  class FieldNode extends BrowseNode {
    BrowseNode copy() {
      return new FieldNode((BrowseField) browseItem);
    }

    FieldNode(BrowseField field) {
      super(field);
    }
  }

  /**
   * Returns null for any item that is not a class, method or field.
   */
  BrowseNode makeNode(BrowseItem item) {
    if (item instanceof BrowseClass) {
      return new ClassNode((BrowseClass) item, null);
    } else if (item instanceof BrowseMethod) {
      return new MethodNode((BrowseMethod) item);
    } else if (item instanceof BrowseField) {
      return new FieldNode((BrowseField) item);
    }

    return null;
  }

  class PlaceholderNode extends MyDefaultMutableTreeNode {
    /**
     * The done flag is only stored here through setDone and isDone.
     */
    private File file; // Non-null means is for a source file, not for a decl or package
    private boolean done;

    PlaceholderNode(File file) {
      super("...");
      this.file = file;
    }

    PlaceholderNode() {
      this(null);
    }

    File getFile3() {
      return file;
    }

    void setDone(boolean done) {
      this.done = done;
    }

    boolean isDone() {
      return done;
    }
  }

  class EmptyNode extends MyDefaultMutableTreeNode {
    EmptyNode() {
      super("");
    }
  }

  /**
   * Returns the long name for packages, the qualified name for classes and the empty string for
   * anything else.
   */
  static String getQualifiedNameOfNode(Object userObject) {
    if (userObject instanceof PackageNode) {
      PackageNode pn = (PackageNode) userObject;
      return pn.getLongName();
    } else if (userObject instanceof ClassNode) {
      ClassNode node = (ClassNode) userObject;
      return node.getQualifiedName2();
    }

    return "";
  }

  /**
   * A stock renderer kept only to read Swing's default selection colors.
   */
  static DefaultTreeCellRenderer _defaultRenderer = new DefaultTreeCellRenderer();

  /**
   * Wraps another renderer and applies the IDE colors and browse icons. Whatever the delegate
   * returns is cast to DefaultTreeCellRenderer, so the delegate must return one.
   */
  class BrowserCellRenderer extends DefaultTreeCellRenderer {
    private TreeCellRenderer delegate;

    BrowserCellRenderer(TreeCellRenderer delegate) {
      super();
      this.delegate = delegate;
      setOpenIcon(null);
      setClosedIcon(null);
      setLeafIcon(null);
    }

    public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
        boolean leaf, int row, boolean hasFocus) {
      DefaultTreeCellRenderer result;

      if (delegate != null) {
        result = (DefaultTreeCellRenderer) delegate.getTreeCellRendererComponent(tree, value, selected, expanded, leaf,
            row, hasFocus);
      } else {
        result = (DefaultTreeCellRenderer) super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf,
            row, hasFocus);
      }

      result.setBackgroundNonSelectionColor(ide.getBackgroundColor());
      result.setTextNonSelectionColor(ide.getPlainColor());
      // With a white background and black text the stock selection colors are used; any other
      // scheme shows a selection in inverted IDE colors.
      if (ide.getBackgroundColor().equals(Color.white) && ide.getPlainColor().equals(Color.black)) {
        // default look
        result.setTextSelectionColor(_defaultRenderer.getTextSelectionColor());
        result.setBackgroundSelectionColor(_defaultRenderer.getBackgroundSelectionColor());
      } else {
        result.setTextSelectionColor(ide.getBackgroundColor());
        result.setBackgroundSelectionColor(ide.getPlainColor());
      }

      if (value instanceof PackageNode) {
        result.setIcon(IDEIconFactory.getPackageIcon());
      } else if (value instanceof ClassNode) {
        ClassNode node = (ClassNode) value;
        // A class icon depends on its modifiers, whether it is an interface and whether the user
        // holds the signing key recorded on the class.
        result.setIcon(IDEIconFactory.getClassIcon(node.getModifiers(), node.isInterface2(), SigningKeys.getSigningKeys()
            .getAllowKey(((ClassNode) value).getBrowseClass().getKeyId())));
      } else if (value instanceof ConstructorNode) {
        BrowseNode node = (BrowseNode) value;
        result.setIcon(IDEIconFactory.getProtectedMethodIcon(node.getModifiers()));
      } else if (value instanceof MethodNode) {
        BrowseNode node = (BrowseNode) value;
        result.setIcon(IDEIconFactory.getProtectedMethodIcon(node.getModifiers()));
      } else if (value instanceof FieldNode) {
        BrowseNode node = (BrowseNode) value;
        result.setIcon(IDEIconFactory.getProtectedFieldIcon(node.getModifiers()));
      } else if (value instanceof PlaceholderNode) {
        result.setIcon(IDEIconFactory.getIncompleteIcon());
      }

      return result;
    }
  }

  /**
   * Walks up past Constructors, Methods and Fields folders, so an action on a folder applies to
   * its class node.
   */
  TreeNode skipHolderNodes(TreeNode node) {
    while (node instanceof ConstructorsNode || node instanceof FieldsNode || node instanceof MethodsNode) {
      node = ((DefaultMutableTreeNode) node).getParent();
    }
    return node;
  }

  /**
   * Opens the source at the item's line and returns the file; package, placeholder and other
   * non-browse nodes return null.
   */
  File handleDoubleClick(TreeNode node) throws IDEError {
    node = skipHolderNodes(node);

    if (node instanceof BrowseNode) {
      BrowseNode browseNode = (BrowseNode) node;
      File f = browseNode.getFile2();
      ide.getWindowManager().openSourceFile(f, browseNode.getLine2());
      return f;
    }
    return null;
  }

  String getToolTipText(TreeNode node) {
    if (node instanceof BrowseNode) {
      return ((BrowseNode) node).getLongName();
    } else if (node instanceof PackageNode) {
      return ((PackageNode) node).getLongName();
    }

    return "";
  }

  boolean isPackageNode(TreeNode node) {
    return node instanceof PackageNode;
  }

  String getClassOrPackageName(TreeNode node) {
    if (node instanceof PackageNode) {
      return ((PackageNode) node).getLongName();
    } else if (node instanceof ClassNode) {
      return ((ClassNode) node).getQualifiedName2();
    } else {
      return "";
    }
  }

  boolean hasDefinition(TreeNode node) {
    return skipHolderNodes(node) instanceof BrowseNode;
  }

  String getCopyText(TreeNode node) {
    if (node instanceof ClassNode) {
      return ((ClassNode) node).getQualifiedName2();
    } else if (node instanceof PackageNode) {
      return ((PackageNode) node).getLongName();
    } else {
      return node.toString();
    }
  }

  /**
   * The name must be a nameToNode key, meaning a package long name or a class name indexed with
   * its package.
   */
  TreePath getSearchPath(String name) {
    DefaultMutableTreeNode node = (DefaultMutableTreeNode) nameToNode.get(name);
    if (node != null) { // Expand search path in tree
      return new TreePath(node.getPath());
    }
    return null;
  }

  /**
   * Expanding a class whose signing key the user lacks shows a message node, and only in the
   * packages tree. If the class's source file is missing, members come from the stored
   * BrowseClass. Otherwise a forced reparse runs, even when the file is unchanged.
   */
  public void treeExpanded(TreeExpansionEvent event) {
    DefaultMutableTreeNode expanding = (DefaultMutableTreeNode) event.getPath().getLastPathComponent();

    if (expanding instanceof ClassNode) {
      ClassNode clsNode = (ClassNode) expanding;
      BrowseClass bc = clsNode.getBrowseClass();
      if (!SigningKeys.getSigningKeys().getAllowKey(bc.getKeyId())) {
        if (WorkspaceContents.getPackagesContents().isTree((JTree) event.getSource())) {
          String text = SigningKeys.getSigningKeys().keyName(bc.getKeyId());
          text = Util.subst(Resources.get("WorkspaceNoKey"), text);
          treeModel.insertNodeInto(new MessageNode(text), clsNode, 0);
          // The message is inserted at 0 and every other child is removed, so it ends up as the
          // only child.
          while (clsNode.getChildCount() > 1) {
            treeModel.removeNodeFromParent((DefaultMutableTreeNode) clsNode.getChildAt(1));
          }
        }
        return;
      }

      File file = ((ClassNode) expanding).getBrowseClass().getFile();
      if (!file.exists()) {
        if (WorkspaceContents.getPackagesContents().isTree((JTree) event.getSource())) {
          addMemberFolders(WorkspaceContents.getPackagesContents(), treeModel, (ClassNode) expanding);
        }
      } else {
        parseIfNeeded(((ClassNode) expanding).getBrowseClass().getFile(), false, true);
      }
    } else if (expanding instanceof WorkspaceFileNode) {
      parseIfNeeded(((WorkspaceFileNode) expanding).getFile(), false, true);
    }
  }

  public void treeCollapsed(TreeExpansionEvent event) {
  }

  // Make a vector of strings, of possible class scopes we should check for a class name.

  Vector generatePossibleClassNames(BrowseClass fromClass, String id) {
    Vector imports = fromClass.getImports();
    Vector v = new Vector();
    String pakkage = fromClass.getPackage();

    // Supply the package of the user file

    if (pakkage.length() == 0) {
      // A class without a package looks in the no-package label, matching how unpackaged classes
      // are registered.
      v.addElement(noPackageLabel + "." + id);
    } else {
      v.addElement(pakkage + id);
    }

    // Supply the raw name in case it's the fully qualified name

    v.addElement(id);

    // Supply the java language classes package

    v.addElement("java.lang." + id);

    // Supply all of the imports of the user file

    for (int i = 0; i < imports.size(); i++) {
      String imp = (String) imports.elementAt(i);

      // An import ending in "." + id names the class directly; an import ending in "." is treated
      // as a prefix.
      if (imp.endsWith("." + id)) {
        v.addElement(imp);
      } else if (imp.endsWith(".")) {
        String className = imp + id;
        v.addElement(className);
        int lastDot = className.lastIndexOf('.');
        String innerClass = className.substring(0, lastDot) + "$" + className.substring(lastDot + 1);

        v.addElement(innerClass);
      }
    }

    // Supply the current (inner) class's name

    v.addElement(fromClass.getQualifiedName() + "$" + id);

    // Supply all known packages

    if (imports.size() == 0) { // If the user imported something specific, do NOT allow others
      for (Enumeration e = knownPackages.elements(); e.hasMoreElements();) {
        v.addElement(e.nextElement() + id);
      }
    }

    return v;
  }

  // Return null if no superclass is known or the hierarchy loops back

  BrowseClass getSuperClass(BrowseClass fromClass) {
    BrowseClass sooper = resolveSuperClass(fromClass);

    if (sooper == null) {
      return null;
    }

    // Super classes can't refer back to themselves

    Hashtable seen = new Hashtable();
    for (BrowseClass curr = sooper; curr != null; curr = resolveSuperClass(curr)) {
      if (curr == fromClass) {
        return null;
      }
      if (seen.put(curr, curr) != null) {
        break;
      }
    }

    return sooper;
  }

  private BrowseClass resolveSuperClass(BrowseClass fromClass) {
    String superName = fromClass.getSuperClassName();
    BrowseClass sooper;

    if (superName == null) {
      return null;
    }

    // A name with no dot is looked up under the no-package label.
    if (superName.indexOf(".") == -1) {
      superName = noPackageLabel + "." + superName;
    }

    // Once resolved, the super name is looked up directly.

    if (fromClass.getSuperResolved()) {
      Object o = nameToNode.get(superName); // o can be null if source file deleted
      if (o == null) {
        return null;
      } else if (!(o instanceof ClassNode)) {
        return null;
      } else {
        sooper = ((ClassNode) o).getBrowseClass();
      }
    } else {
      sooper = getClassNode(fromClass, fromClass.getSuperClassName());
      if (sooper == null) {
        return null;
      } else {
        // Caches the resolved qualified name on fromClass, so later calls take the direct lookup
        // above.
        fromClass.resolveSuperClass(sooper.getQualifiedName());
      }
    }

    // A class that resolves to itself is treated as having no superclass.
    if (sooper == fromClass) {
      return null;
    }
    return sooper;
  }

  // Walks the class hierarchy, comparing full names of classes

  boolean isThrowable(BrowseClass cls) {
    String name = cls.getQualifiedName();
    if (name.equals("java.lang.Throwable")) {
      return true;
    }
    if (name.equals("java.lang.Object")) {
      return false;
    }
    BrowseClass sooper = getSuperClass(cls);
    if (sooper == null) {
      return false;
    } else {
      return isThrowable(sooper);
    }
  }

  // Because of interfaces, there can be more than one superclass;
  // So return a vector of supers.

  void getSuperNodes(BrowseClass fromClass, Vector nodes) {
    if (fromClass.isInterface()) {
      for (int i = 0; i < fromClass.getInterfaceCount(); ++i) {
        BrowseClass iface = getClassNode(fromClass, fromClass.getInterface(i));
        if (iface != null) {
          nodes.addElement(iface);
        }
      }
    } else {
      BrowseClass sooper = getSuperClass(fromClass);
      if (sooper == null) {
        return;
      } else {
        nodes.addElement(sooper);
      }
    }
  }

  // Try to get the appropriate node in the parsed tree represented by 'fromClass',
  // for the class with name 'id'.

  BrowseClass getClassNode(BrowseClass fromClass, String id) {
    // Returns the first candidate that names a ClassNode, so the candidate order sets precedence
    // when names clash.
    Vector possible = generatePossibleClassNames(fromClass, id);
    for (int i = 0; i < possible.size(); i++) {
      Object pos = possible.elementAt(i);
      if (pos == null) {
        continue;
      }
      Object o = nameToNode.get(pos.toString());

      if (o != null && o instanceof ClassNode) {
        BrowseClass bc = ((ClassNode) o).getBrowseClass();
        int key = bc.getKeyId();

        // Without the signing key, a stub class is returned with the same name, package and file
        // but no members of its own.
        if (SigningKeys.getSigningKeys().getAllowKey(key)) {
          return bc;
        }

        // The user lacks the signing key: return a stub class that only tells so.
        bc = new BrowseClass(bc.getImports(), bc.getModifiers(), bc.isInterface(), true, bc.getPackage(), bc
            .getShortName(), null, null, bc.getFile(), bc.getLine(), bc.getKeyId());

        // The two int fields carry the need-signing text, so auto-complete shows it as the class's
        // members.
        bc.addField(new BrowseField(bc, 1, "int", Util.subst(Resources.get("AutoCompleteNeedsSigning1"),
            SigningKeys.getSigningKeys().keyName(key)), bc.getFile(), 0));
        bc.addField(new BrowseField(bc, 1, "int", Resources.get("AutoCompleteNeedsSigning2"),
            bc.getFile(), 0));
        return bc;
      }
    }
    return null;
  }

  /**
   * Picks the class of the file whose scope holds the line, using the file's class list from its
   * last accepted parse. containsScope gets the current best, and each class it accepts replaces
   * it, so the last accepted class wins.
   */
  BrowseClass getClassNode(FileSource source, int line) {
    if (source == null) {
      return null;
    }
    if (source.getFile() == null) {
      return null;
    }
    Vector classes = (Vector) fileToClasses.get(source.getFile());
    if (classes == null) {
      return null;
    }

    BrowseClass best = null;

    for (int i = 0; i < classes.size(); i++) {
      BrowseClass bc = ((ClassNode) classes.elementAt(i)).getBrowseClass();
      if (bc.containsScope(line, best)) {
        best = bc;
      }
    }

    return best;
  }

  // Find the appropriate field entry for a class node

  BrowseItem getFieldNode(BrowseClass bc, String varName, int line) {
    // First check the method locals...
    if (line != 0) {
      BrowseMethod bm = null;
      for (int i = 0; i < bc.getMethodCount(); i++) {
        bm = bc.getMethod(i);
        if (bm.containsScope(line, null)) {
          for (int j = 0; j < bm.getLocalCount(); j++) {
            BrowseField bf = bm.getLocal(j);
            if (bf.getShortName().equals(varName)) {
              return bf;
            }
          }
          break;
        }
      }
    }

    // Then check the fields...
    for (int i = 0; i < bc.getFieldCount(); i++) {
      BrowseField bf = bc.getField(i);
      if (bf.getShortName().equals(varName)) {
        return bf;
      }
    }

    // Finally check the methods...
    for (int i = 0; i < bc.getMethodCount(); i++) {
      BrowseMethod bf = bc.getMethod(i);
      if (bf.getShortName().equals(varName)) {
        return bf;
      }
    }
    return null;
  }

  // Wrapper for finding method names

  class ExpressionInfo {
    public boolean isThisOrSuper;
    public boolean isStaticReference;
    public BrowseClass fromClass;

    public String arrayBrackets = "";
    public BrowseClass resultClass; // null if couldn't find result class
    public String unresolvedType;
    public BrowseItem fieldItem;
    public BrowseClass containingClass; // Contains 'fieldItem', and may be inherited

    /**
     * When unresolvedType is null, resultClass must be set, or this throws.
     */
    public String toString() {
      if (unresolvedType != null) {
        return unresolvedType + arrayBrackets;
      } else {
        return resultClass.getQualifiedName() + arrayBrackets;
      }
    }
  }

  /**
   * Strips trailing array brackets and records them on info: "int[][]" gives "int" with
   * arrayBrackets "[][]". The brackets are reset first, so only the last call counts.
   */
  String stripArray(String type, ExpressionInfo info) {
    info.arrayBrackets = "";
    while (type.endsWith("[]")) {
      info.arrayBrackets += "[]";
      type = type.substring(0, type.length() - 2);
    }
    return type;
  }

  String getClassOfExpression(Vector v, FileSource source, int line) {
    ExpressionInfo info = getExpressionInfo(v, source, line);
    if (info == null) {
      return null;
    }
    return info.toString();
  }

  // Returns null if can't find an object

  ExpressionInfo getExpressionInfo(Vector v, FileSource source, int line) {
    ExpressionInfo info = new ExpressionInfo();
    if (v.size() == 0) {
      return null;
    }

    // With no class at this line in the file's parse info, nothing can be typed.
    info.fromClass = getClassNode(source, line);
    if (info.fromClass == null) {
      return null;
    }
    BrowseClass fromClass = info.fromClass;
    info.containingClass = fromClass;
    BrowseClass currentClass = fromClass;
    int currentLine = line;

    // First check "local" fields.

    String fieldName = v.elementAt(0).toString();

    do {
      info.fieldItem = getFieldNode(currentClass, fieldName, currentLine);
      if (info.fieldItem != null) {
        break;
      }
      currentClass = getSuperClass(currentClass);
      currentLine = 0; // Superclasses have no locals at this line
    } while (currentClass != null);

    String type = null;
    int firstFieldIndex = 1;

    // If we are not in an interface AND we didn't find the variable OR we found it but
    // don't know its type: maybe it's simply the name of...

    if (!fromClass.isInterface() && (info.fieldItem == null || info.fieldItem.getType() == null)) {
      String first = v.elementAt(0).toString();

      // ...the current class?
      if (first.equals("this")) {
        info.isThisOrSuper = true;
        // A bare "this" or "super" resolves to the class itself or its superclass, with no member
        // walk.
        if (v.size() <= 1) {
          info.resultClass = fromClass;
          return info;
        }
        type = fromClass.getQualifiedName();
      }

      // ...or the super class?
      else if (first.equals("super")) {
        info.isThisOrSuper = true;
        BrowseClass superClass = getSuperClass(fromClass);
        if (superClass != null) {
          if (v.size() <= 1) {
            info.resultClass = superClass;
            return info;
          }
          type = superClass.getQualifiedName();
          fromClass = superClass;
        }
      }
    } else if (info.fieldItem != null) {
      type = info.fieldItem.getType();
    }

    // ...or maybe the name of a class?

    if (type == null) {
      String className = "";

      // Builds ever longer dotted prefixes until one resolves to a class. For ["java", "util",
      // "List", "size"], the prefixes tried are "java", then "java.util", then "java.util.List".
      // If "java.util.List" resolves, walking resumes at "size". If no prefix resolves, null is
      // returned.
      for (int i = 0;;) {
        className += v.elementAt(i++).toString();
        BrowseClass expressionClass = getClassNode(fromClass, className);
        if (expressionClass != null) {
          info.isStaticReference = true;
          info.resultClass = expressionClass;
          // An expression that is only a class name is a static reference and returns at once.
          if (i >= v.size()) {
            return info;
          }
          firstFieldIndex = i;
          type = className;
          break;
        }
        if (i >= v.size()) {
          return null;
        }
        className += ".";
      }
    }

    // Once a member is walked, the expression is no longer a static reference.
    info.isStaticReference = false;
    // An array-typed value cannot be navigated further, so the walk stops with null.
    if (type == null || type.endsWith("[]")) {
      return null;
    }

    // For each remaining field, get the type.

    for (int i = firstFieldIndex; i < v.size(); i++) {
      BrowseClass superClass = getClassNode(fromClass, stripArray(type, info));

      if (superClass == null) {
        return null;
      }

      Vector superClasses = new Vector();
      superClasses.addElement(superClass);

      // Breadth-first search up the class and interface hierarchy for the member. The depth
      // counter grows for each class dequeued without a match, so at most 50 are examined per
      // part.
      for (int depth = 0; depth < 50;) { // Avoid infinite loops
        if (superClasses.size() == 0) {
          return null;
        }
        superClass = (BrowseClass) superClasses.elementAt(0);
        superClasses.removeElementAt(0);
        info.containingClass = superClass;
        info.fieldItem = getFieldNode(superClass, v.elementAt(i).toString(), 0);

        if (info.fieldItem == null) { // Didn't find the field: try superclasses+superinterfaces
          getSuperNodes(superClass, superClasses);
          depth++;
        } else {
          type = info.fieldItem.getType();
          if (type == null) {
            return null;
          }
          // Later parts resolve their types relative to the class that declared this member.
          fromClass = superClass;
          break;
        }
      }
    }

    if (type == null) {
      return null;
    }

    // Done doing field navigation

    BrowseClass expressionClass = getClassNode(fromClass, stripArray(type, info));
    if (expressionClass != null) {
      info.resultClass = expressionClass;
    } else {
      info.unresolvedType = type;
      info.resultClass = null;
    }
    return info;
  }

  // true -- accessible from the call
  // Bit 0x400 marks constructors and bit 4 statics; the low two bits hold the access level.

  boolean accessCheck(boolean wantStatic, boolean wantConstructor, BrowseClass fromClass, BrowseClass toClass,
      BrowseItem field) {
    // Example: modifiers 5 has the static bit and access 1, so it passes for a static request from
    // any class but fails a non-static request. Access 3 requires the same class object, and any
    // other access value requires equal package strings.
    int modifiers = field.getModifiers();

    if (wantConstructor) {
      if ((modifiers & 0x400) == 0) {
        return false;
      }
    } else if ((modifiers & 0x400) != 0) {
      return false;
    }

    if (wantStatic) {
      if ((modifiers & 4) == 0) {
        return false;
      }
    } else if ((modifiers & 4) != 0) {
      return false;
    }

    int access = modifiers & 3;

    if (access == 1) {
      return true;
    }
    if (access == 3) {
      return fromClass == toClass;
    }
    return fromClass.getPackage().equals(toClass.getPackage());
  }

  /**
   * Result layout: the method name, then the declaring class's qualified name (or the empty
   * string), then the sorted parameter descriptors. A long name containing '(' contributes only
   * the part from '(' onward.
   */
  Vector getMethodDescriptors(Vector v, FileSource source, int line) {
    ExpressionInfo info = getExpressionInfo(v, source, line);

    if (info == null) {
      return null;
    }
    BrowseClass expressionClass = info.containingClass;
    if (expressionClass == null) {
      return null;
    }
    BrowseMethod bm;

    Vector choices;
    choices = new Vector();
    String methodName;

    // Without a member, only a static class reference or "this"/"super" is accepted. The class's
    // constructors are listed under its short name.
    if (info.fieldItem == null) { // no info on 'fieldItem'
      if (!info.isStaticReference && !info.isThisOrSuper) {
        return null;
      }
      // e.g., "zzz(" or "super(" => we only want constructors

      expressionClass = info.resultClass;
      methodName = expressionClass.getShortName();
      for (int i = expressionClass.getMethodCount() - 1; i >= 0; i--) {
        BrowseMethod otherMethod = expressionClass.getMethod(i);
        if (accessCheck(false, true, info.fromClass, expressionClass, otherMethod)) {
          String desc = otherMethod.getLongName();
          int paren = desc.indexOf('(');
          if (paren != -1) {
            desc = desc.substring(paren);
          }

          choices.addElement(desc);
        }
      }
    } else { // Found field to reference
      if (!(info.fieldItem instanceof BrowseMethod)) {
        return null;
      }
      bm = (BrowseMethod) info.fieldItem;
      methodName = bm.getShortName();

      // Force so we find static methods if we are static ref, etc.

      boolean wantStatic = ((bm.getModifiers() & 4) != 0);
      boolean wantCtor = ((bm.getModifiers() & 0x400) != 0);

      // Superclass overloads are searched to 50 levels when the IDE option is on, otherwise only
      // the class itself.
      int maxDepth = (ide.getAutoCompleteUseSuper()) ? 50 : 1;

      boolean useObject = ide.getProperties().getBoolProperty("AutoCompleteObject");

      Vector superClasses = new Vector();
      superClasses.addElement(expressionClass);
      for (int depth = 0; depth < maxDepth && superClasses.size() != 0; depth++) {
        expressionClass = (BrowseClass) superClasses.elementAt(0); // Get next level
        superClasses.removeElementAt(0);

        // java.lang.Object is skipped unless the AutoCompleteObject property is set. A skipped
        // class also queues no supers, so the walk ends there.
        if (useObject || !expressionClass.isJavaLangObject()) {
          for (int i = expressionClass.getMethodCount() - 1; i >= 0; i--) {
            BrowseMethod otherMethod = expressionClass.getMethod(i);
            if (otherMethod.getShortName().equals(methodName)
                && accessCheck(wantStatic, wantCtor, info.fromClass, expressionClass, otherMethod)) {
              String desc = otherMethod.getLongName();
              int paren = desc.indexOf('(');
              if (paren != -1) {
                desc = desc.substring(paren);
              }

              choices.addElement(desc);
            }
          }

          getSuperNodes(expressionClass, superClasses); // Look at super-super class next
        }
      }
    }

    Util.stringSort(choices, true);
    // must insert, since can't disturb sort
    choices.insertElementAt(info.containingClass == null ? "" : info.containingClass.getQualifiedName(), 0);
    choices.insertElementAt(methodName, 0);
    return choices;
  }

  // If 'allowForwardScan' is true, then examine the scope for the *next* method or field,
  // and return information on it.  Else return info on the previous object.

  private BrowseItem pickClosestItem(BrowseItem bi, BrowseItem best, int line, boolean allowForwardScan) {
    int itemLine = bi.getLine();
    if (allowForwardScan) {
      if (itemLine >= line && (best == null || itemLine < best.getLine())) {
        best = bi;
      }
    } else {
      if (itemLine <= line && (best == null || itemLine > best.getLine())) {
        best = bi;
      }
    }
    return best;
  }

  Vector getClassNodes(File f) {
    return (Vector) fileToClasses.get(f);
  }

  // If 'allowForwardScan' is true, then examine the scope for the *next* method or field,
  // and return information on it.  Else return info on the previous object.

  BrowseItem getClosestBrowseItem(FileSource source, int line, boolean allowForwardScan, boolean allowNonBlankLines) {
    BrowseItem best = null;

    if (source == null) {
      return null;
    }
    if (source.getFile() == null) {
      return null;
    }
    Vector classes = (Vector) fileToClasses.get(source.getFile());

    // Walk all the classes, methods and fields of the file

    if (classes != null) {
      // Class declarations are compared first, then the members of the class whose scope holds the
      // line. Only that class's members compete, not those of other classes in the file.
      for (int i = classes.size() - 1; i >= 0; i--) {
        best = pickClosestItem(((ClassNode) classes.elementAt(i)).getBrowseClass(), best, line, allowForwardScan);
      }
    }

    BrowseClass bc = getClassNode(source, line);
    if (bc != null) {
      for (int i = bc.getMethodCount() - 1; i >= 0; i--) {
        best = pickClosestItem(bc.getMethod(i), best, line, allowForwardScan);
      }
      for (int i = bc.getFieldCount() - 1; i >= 0; i--) {
        best = pickClosestItem(bc.getField(i), best, line, allowForwardScan);
      }
    }

    if (best == null) {
      return null;
    }
    if (!allowForwardScan) {
      return best;
    }

    int bestLine = best.getLine();
    if (bestLine == line) {
      return best;
    }
    // An item starting on this line or the one before is returned without any check.
    if (bestLine == line - 1) {
      return best;
    }

    // Only lines in between that are blank are allowed
    if (!allowNonBlankLines) {
      for (int i = line + 1; i < bestLine; i++) {
        if (source.getLine(i).getText().trim().length() != 0) {
          return null;
        }
      }
    }

    return best;
  }

  // 'expressionClass' is the class whose fields are to be collected
  // 'thisClass' is the class from which they are accessed

  private void collectMembers(BrowseClass expressionClass, BrowseClass thisClass, boolean wantStatic, Vector choices) {

    int maxDepth = (ide.getAutoCompleteUseSuper()) ? 50 : 1;

    boolean useObject = ide.getProperties().getBoolProperty("AutoCompleteObject");

    Vector superClasses = new Vector();
    superClasses.addElement(expressionClass);
    for (int depth = 0; depth < maxDepth && superClasses.size() != 0; depth++) {
      expressionClass = (BrowseClass) superClasses.elementAt(0); // Get next level
      superClasses.removeElementAt(0);

      if (useObject || !expressionClass.isJavaLangObject()) {
        for (int i = expressionClass.getFieldCount() - 1; i >= 0; i--) {
          BrowseField otherField = expressionClass.getField(i);
          if (accessCheck(wantStatic, false, thisClass, expressionClass, otherField)) {
            choices.addElement(otherField);
          }
        }

        for (int i = expressionClass.getMethodCount() - 1; i >= 0; i--) {
          BrowseMethod otherMethod = expressionClass.getMethod(i);
          if (accessCheck(wantStatic, false, thisClass, expressionClass, otherMethod)) {
            choices.addElement(otherMethod);
          }
        }

        getSuperNodes(expressionClass, superClasses); // Look at super-super class next
      }
    }
  }

  /**
   * Adds short names of indexed classes whose package string is a key of pakkages and whose
   * lowercased short name starts with wordSoFar. The prefix must already be lowercase.
   */
  private void collectMatchingClassNames(Hashtable pakkages, Vector choices, String wordSoFar) {
    Enumeration e = nameToNode.elements();
    while (e.hasMoreElements()) {
      Object obj = e.nextElement();
      if (!(obj instanceof ClassNode)) {
        continue;
      }

      BrowseClass cls = ((ClassNode) obj).getBrowseClass();
      if (pakkages.get(cls.getPackage()) == null) {
        continue;
      }

      String name = cls.getShortName();
      if (!name.toLowerCase().startsWith(wordSoFar)) {
        continue;
      }

      choices.addElement(name);
    }
  }

  /**
   * Finds the item before the line to pick the class and any enclosing method. Matches are its
   * members, then locals in scope at the line, then class names when the option is on. The result
   * starts with the class's short and qualified names.
   */
  Vector getAutoCompleteWords(String wordSoFar, FileSource source, int line) {
    BrowseItem item = getClosestBrowseItem(source, line, false, false);
    BrowseClass cls = null;
    BrowseMethod method = null;

    if (item instanceof BrowseField) {
      cls = ((BrowseField) item).getDefinedIn();
    } else if (item instanceof BrowseMethod) {
      method = (BrowseMethod) item;
      cls = method.getDefinedIn();
    } else if (item instanceof BrowseClass) {
      cls = (BrowseClass) item;
    }
    if (cls == null) {
      return null;
    }

    Vector words = new Vector();
    // Members are collected as non-static, so only instance fields and methods are offered.
    collectMembers(cls, cls, false, words);

    Vector choices = new Vector();
    wordSoFar = wordSoFar.toLowerCase();

    for (int i = 0; i < words.size(); i++) {
      String element = words.elementAt(i).toString();
      if (element.toLowerCase().startsWith(wordSoFar)) {
        choices.addElement(element);
      }
    }

    // Keep in reverse order

    if (method != null) {
      for (int i = method.getLocalCount() - 1; i >= 0; i--) {
        BrowseField local = method.getLocal(i);
        if (local.containsScope(line, null)) {
          String element = local.getShortName();
          if (element.toLowerCase().startsWith(wordSoFar)) {
            choices.addElement(element);
          }
        }
      }
    }

    if (ide.getAutoCompleteUseClass()) {
      Vector imports = cls.getImports();
      Hashtable pakkages = new Hashtable();
      // Packages are keys here because collectMatchingClassNames compares each class's package
      // string with the keys.
      pakkages.put(cls.getPackage(), cls.getPackage()); // More convenient to key on package instead of full class signature
      for (int i = 0; i < imports.size(); i++) {
        String element = imports.elementAt(i).toString();
        pakkages.put(element, element);
      }
      pakkages.put("java.lang.", "java.lang.");

      collectMatchingClassNames(pakkages, choices, wordSoFar);
    }

    choices.insertElementAt(cls.getQualifiedName(), 0);
    choices.insertElementAt(cls.getShortName(), 0);
    return choices;
  }

  /**
   * For a typed expression, returns its accessible members, sorted, after the class's short and
   * qualified names. Otherwise the parts are treated as a package name, and its subpackages and
   * classes are offered. Null is returned when that package has no node or nothing matches.
   */
  Vector getAutoCompleteFields(Vector v, FileSource source, int line) {
    ExpressionInfo info = getExpressionInfo(v, source, line);

    Vector choices = new Vector();

    if (info != null && info.resultClass != null) {
      collectMembers(info.resultClass, info.fromClass, info.isStaticReference, choices);

      Util.stringSort(choices, true);
      choices.insertElementAt(info.resultClass.getQualifiedName(), 0);
      choices.insertElementAt(info.resultClass.getShortName(), 0);

      return choices;
    }

    Enumeration e = fileToPackage.elements();
    TreeSet allPackages = new TreeSet();
    String longName = null;

    // Packages are taken from files that have been parsed and sorted in a TreeSet, so matching
    // names are adjacent.
    while (e.hasMoreElements()) {
      longName = ((PackageNode) (e.nextElement())).getLongName();

      if (!allPackages.contains(longName)) {
        allPackages.add(longName);
      }
    }

    String packageName = "";
    int i = 0;
    // Joins the parts with dots: ["net", "rim"] gives "net.rim". An empty vector throws here.
    for (;;) {
      packageName += v.elementAt(i++).toString();

      if (i >= v.size()) {
        break;
      }

      packageName += ".";
    }

    Iterator iter = allPackages.iterator();
    String pakkage;
    String startsWithCheck = packageName + ".";

    // The packages are sorted, so the matches are adjacent
    for (boolean hasMatched = false; iter.hasNext();) {
      pakkage = iter.next().toString();

      if (!pakkage.startsWith(startsWithCheck)) {
        if (hasMatched) {
          break;
        }
        continue;
      }

      hasMatched = true;

      String toAdd = pakkage.substring(packageName.length() + 1);
      int dot = toAdd.indexOf('.');
      if (dot != -1) {
        toAdd = toAdd.substring(0, dot);
      }
      if (!choices.contains(toAdd)) {
        choices.addElement(toAdd);
      }
    }

    // Get all the classes inside the packages

    PackageNode packageNode = findPackageNode(packageName);
    if (packageNode == null) {
      return null;
    }

    int numChildren = packageNode.getChildCount();
    Object child;
    for (i = numChildren - 1; i >= 0; i--) {
      child = packageNode.getChildAt(i);
      if (!(child instanceof ClassNode)) {
        continue;
      }
      choices.addElement(((ClassNode) child).getBrowseClass());
    }

    if (choices.size() == 0) {
      return null;
    }

    Util.stringSort(choices, true);
    // The package name is inserted twice so the header keeps the two-entry layout used by the
    // other auto-complete results.
    choices.insertElementAt(packageName, 0);
    choices.insertElementAt(packageName, 0);
    return choices;
  }

  /**
   * Describes the item at or before the line: a class by its short name, a constructor by its
   * display name, and other methods and fields as Class.member.
   */
  String getDescriptiveString(FileSource source, int line) {
    BrowseItem item = getClosestBrowseItem(source, line, false, false);
    if (item == null) {
      return null;
    }

    if (item instanceof BrowseClass) {
      return ((BrowseClass) item).getShortName();
    } else if (item instanceof BrowseMethod) {
      BrowseMethod bm = (BrowseMethod) item;
      if (bm.isConstructor()) {
        return bm.getDisplayName();
      } else {
        return bm.getDefinedIn().getShortName() + "." + bm.getDisplayName();
      }
    } else if (item instanceof BrowseField) {
      BrowseField bf = (BrowseField) item;
      return bf.getDefinedIn().getShortName() + "." + bf.getShortName();
    }
    return null;
  }

  /**
   * Adds qualified names of every indexed class, filtered to Throwable subclasses when asked.
   * Order follows the hashtable and is not sorted.
   */
  void getClassNames(boolean justThrowable, Vector v) {
    for (Enumeration e = nameToNode.elements(); e.hasMoreElements();) {
      Object obj = e.nextElement();
      if (!(obj instanceof ClassNode)) {
        continue;
      }
      BrowseClass bc = ((ClassNode) obj).getBrowseClass();
      if (justThrowable && !isThrowable(bc)) {
        continue;
      }
      v.addElement(bc.getQualifiedName());
    }
  }

  /**
   * Removes every entry whose key or value is in the purge set. Keys are gathered first so the
   * table is not changed while it is being enumerated.
   */
  void purgeHash(Hashtable ht, Hashtable toPurge) {
    Enumeration e = ht.keys();
    Vector keysToPurge = new Vector();
    while (e.hasMoreElements()) {
      Object obj = e.nextElement();
      if (toPurge.get(obj) != null || toPurge.get(ht.get(obj)) != null) {
        keysToPurge.add(obj);
      }
    }
    for (int i = 0; i < keysToPurge.size(); i++) {
      ht.remove(keysToPurge.elementAt(i));
    }
  }

  /**
   * Rebuilds each vector in groups of by. A group is dropped when its first element is in the
   * purge set. With by 3, a triple for a purged superclass node goes, together with its tree and
   * model.
   */
  void purgeHashVector(Hashtable ht, Hashtable toPurge, int by) {
    Vector keys = new Vector();
    for (Enumeration e = ht.keys(); e.hasMoreElements();) {
      keys.addElement(e.nextElement());
    }

    for (int i = 0; i < keys.size(); i++) {
      Object key = keys.elementAt(i);
      Vector oldVector = (Vector) ht.get(key);
      Vector newVector = new Vector();
      ht.put(key, newVector);

      for (int j = 0; j < oldVector.size(); j += by) {
        if (toPurge.get(oldVector.elementAt(j)) != null) {
          continue;
        }
        for (int k = 0; k < by; k++) {
          newVector.addElement(oldVector.elementAt(j + k));
        }
      }
    }
  }

  // Called when a node is deleted

  void purgeNodes(DefaultMutableTreeNode node) {
    if (node == null) {
      return;
    } // Case of empty tree

    Enumeration dfe = node.depthFirstEnumeration();
    Hashtable toPurge = new Hashtable();

    while (dfe.hasMoreElements()) {
      Object obj = dfe.nextElement();
      toPurge.put(obj, obj);
    }

    purgeHashVector(pendingSuperRefs, toPurge, 3);
    purgeHashVector(fileToClasses, toPurge, 1);
    // purgeHash matches on keys or values.
    purgeHash(nameToNode, toPurge);

    purgeHash(fileToPackage, toPurge);

    for (Enumeration e = fileToNodes.elements(); e.hasMoreElements();) {
      purgeHash((Hashtable) e.nextElement(), toPurge);
    }
  }

  /**
   * Reports how many vectors a table holds and their combined size; every value must be a Vector.
   */
  private String describeTable(String name, Hashtable t) {
    Enumeration e = t.elements();
    int numVectors = 0;
    int totalSize = 0;

    while (e.hasMoreElements()) {
      Vector v = (Vector) e.nextElement();
      ++numVectors;
      totalSize += v.size();
    }

    return name + ": " + "n=" + numVectors + " t=" + totalSize;
  }

  private String describeSize(String name, Hashtable t) {
    return name + ": " + t.size();
  }

  // Can use these diags for memory leaks

  void printMemoryDiags(PrintStream out) {
    out.println(describeTable("_fileToClasses: ", fileToClasses));
    out.println(describeTable("_superNodes", pendingSuperRefs));
    out.println(describeSize("_nameToNode", nameToNode));
    out.println(describeSize("_fileHaveDebugInfo", fileHaveDebugInfo));
    out.println(describeSize("_fileHaveParseInfo", fileHaveParseInfo));
    out.println(describeSize("_fileToPackage", fileToPackage));
    out.println(describeSize("_fileToNodes", fileToNodes));

    out.println(describeSize("_seededFiles", seededFiles));
    out.println(describeSize("_lastParseTimeFromSource", lastParseTimeSource));
    out.println(describeSize("_lastParseTimeDebugInfoOK", lastParseTimeDebugOK));
  }

  // Outline view nodes: the class, member and folder nodes above, seen through the names the
  // Outline window uses, plus its root.

  interface ElementNode {
    DefaultMutableTreeNode copyNode();

    boolean matches(ElementNode other);
  }

  interface ClassTreeNode extends ElementNode {
    BrowseClass getBrowseClass();
  }

  interface MethodGroupNode {
  }

  interface FieldGroupNode {
  }

  class ImportGroupNode extends MyDefaultMutableTreeNode {
  }

  class RootNode extends MyDefaultMutableTreeNode {
    private String sourceKey;

    RootNode(String sourceKey) {
      super(sourceKey);
      this.sourceKey = sourceKey;
    }

    String getSourceKey() {
      return sourceKey;
    }
  }

  RootNode createRootNode(String name) {
    return new RootNode(name);
  }

  /**
   * Detaches the root's children without going through a tree model, so no model events fire.
   */
  void releaseRoot(RootNode root) {
    root.removeAllChildren();
  }

  DefaultMutableTreeNode createImportGroup() {
    return new ImportGroupNode();
  }

  DefaultMutableTreeNode createFieldGroup() {
    return newFieldsNode();
  }

  DefaultMutableTreeNode createMethodGroup() {
    return newMethodsNode();
  }

  TreeCellRenderer createRenderer(TreeCellRenderer renderer) {
    return getTreeCellRenderer(renderer);
  }

  TreeCellRenderer getCellRenderer(TreeCellRenderer renderer) {
    return getTreeCellRenderer(renderer);
  }

  MyTreeModel getModel() {
    return getTreeModel();
  }

  String getTooltip(TreeNode node) {
    return getToolTipText(node);
  }

  /**
   * The label is the same text as the tooltip: the long name for browse and package nodes,
   * otherwise empty.
   */
  String getLabel(TreeNode node) {
    return getToolTipText(node);
  }

  String getHelpKey(TreeNode node) {
    return getClassOrPackageName(node);
  }

  boolean isSingleView(TreeNode node) {
    return isPackageNode(node);
  }

  TreePath findPath(String name) {
    return getSearchPath(name);
  }

  /**
   * gotoNode, showDefinition and selectNode all open the source of the node, or of its class for a
   * group folder.
   */
  void gotoNode(TreeNode node) throws IDEError {
    handleDoubleClick(node);
  }

  void showDefinition(TreeNode node) throws IDEError {
    handleDoubleClick(node);
  }

  void selectNode(TreeNode node) throws IDEError {
    handleDoubleClick(node);
  }

  BrowseNode findNode(BrowseItem item) {
    return makeNode(item);
  }

  /**
   * Returns a new node for the item, not one found in the tree.
   */
  TreeNode getTreeNode(BrowseItem item) {
    return makeNode(item);
  }

  /**
   * With a forward scan (the item declared after the line, for a javadoc) only blank lines may lie
   * between; otherwise the item the line belongs to is found.
   */
  BrowseItem findItem(FileSource source, int line, boolean allowForwardScan) {
    return getClosestBrowseItem(source, line, allowForwardScan, !allowForwardScan);
  }

  BrowseClass findClassAt(FileSource source, int line) {
    return getClassNode(source, line);
  }

  BrowseClass findClassInFile(BrowseClass fromClass, String id) {
    return getClassNode(fromClass, id);
  }

  BrowseItem findMember(BrowseClass bc, String name, int line) {
    return getFieldNode(bc, name, line);
  }

  BrowseClass getParentClass(BrowseClass cls) {
    return getSuperClass(cls);
  }

  boolean canBreakOnThrow(BrowseClass cls) {
    return isThrowable(cls);
  }

  void addClasses(boolean justThrowable, Vector v) {
    getClassNames(justThrowable, v);
  }

  String describeLine(FileSource source, int line) {
    return getDescriptiveString(source, line);
  }

  void fileOpened(File file) {
    updateBrowseInfo(file);
  }

  void addJavaFile(File file, WorkspaceFileNode node) {
    addNewFile(file, node);
  }

  void removeJavaFile(File file, WorkspaceFileNode node) {
    removeFile(file, node);
  }

  void loadDebugFile(File file) {
    seed(file);
  }

  void loadDebugInfo(File file) {
    seed(file);
  }

  void finishLoading() {
    updatePendingFileNodes();
  }

  void refreshTree() {
    treeModel.reload();
  }

  int getPendingCount() {
    return pendingCount();
  }

  void printStatistics(PrintStream out) {
    printMemoryDiags(out);
  }
}
