/*
 * Owns the main IDE frame and every tool, source and resource window inside it. Each window's
 * holder is kept in contentHolders, and open files are also kept in sourceContents (keyed by path)
 * and resourceContents (keyed by bundle name). createContents builds a window: it picks a docked
 * pane or a desktop internal frame from the name's IsDocking property, restores the saved bounds
 * and loads the contents class by name. Closing runs from requestClose through the holder's
 * closing event into closeHolder, which saves state and activates the most recent remaining
 * window. Layout, open flags, open files and bounds are stored in IDE properties under keys built
 * from the window name, so saveLayout and openFiles/restoreAll read back what was written. Debug
 * windows open only while debugging, and sources the debugger opened are tracked so closeUnused
 * can close them again.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyVetoException;
import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.InternalFrameAdapter;
import javax.swing.event.InternalFrameEvent;
import javax.swing.event.InternalFrameListener;

class WindowManager {
  private IDE ide;
  private JFrame frame;
  private JLayeredPane desktop;
  private JTextField messageField;
  private JTextField statusField;
  private FrameListener frameListener;
  private DockablePaneListener dockablePaneListener;
  /**
   * The contents that last went through activateInternal; set back to null once closeHolder finds
   * no window left to activate.
   */
  private WindowContents activeContents;
  /**
   * Every live holder, docked pane or internal frame, in creation order; findHolder searches it by
   * frame name and returns the first match.
   */
  private Vector contentHolders = new Vector();
  /**
   * Contents ordered most recently activated first; closeHolder and FrameListener.componentHidden
   * choose the next window to activate from the front of this list.
   */
  private Vector recentContents = new Vector();
  /**
   * Source windows keyed by the file path they were created with; closeHolder removes them by the
   * path of their file source.
   */
  private Hashtable sourceContents = new Hashtable();
  /**
   * Resource editor windows keyed by bundle name, as created through getResourceEditor and looked
   * up in openResourceByName.
   */
  private Hashtable resourceContents = new Hashtable();
  /**
   * Last known desktop size; createHolder clamps new frames to it and DesktopResizeListener uses
   * it as the old size when scaling. It is loaded lazily from the saved Desktop bounds.
   */
  private Dimension desktopSize;
  /**
   * Source window that showed the debugger's position on the last run; findDebugSource repaints
   * both it and the new one so the marker moves.
   */
  private WindowContents debugSource;
  /**
   * Names from the Windows resource; these are the tool windows reopened at startup and refreshed
   * after debugging.
   */
  private Vector windowNames;
  /**
   * Fixed list of debug view names refreshed together by refreshDebugWindowList; distinct from
   * debugWindows, which is read from the DebugWindows resource.
   */
  private Vector debugWindowNames;
  private Vector extraWindowNames;
  /**
   * Windows that canOpen allows only while debugging; getDebugWindowNames returns this list.
   */
  private Vector debugWindows;
  private DockingTarget dockingTarget;
  /**
   * The popup last shown by showPopup, so hideActivePopup can close it and the deferred focus
   * request can reach it.
   */
  private JPopupMenu popupMenu;
  private Box messageBox;
  /**
   * True only while openFiles runs; activate and activateInternal then skip their activation
   * callbacks for each of the many windows being opened.
   */
  boolean loadingFiles;
  /**
   * Frame width at the last title fit; updateTitleOnResize skips refitting while the width is
   * unchanged.
   */
  private int lastDesktopWidth;
  /**
   * Full, unshortened title of each window, so refreshTitle can refit it whenever the holder's
   * size changes.
   */
  private Hashtable titles = new Hashtable();
  private String baseTitle = "";
  /**
   * Source windows open when snapshotSources ran, used as a set (key and value are the same
   * object).
   */
  private Hashtable preDebugSources = new Hashtable();
  /**
   * Source windows the debugger opened since the snapshot; an explicit open by the user removes an
   * entry, so only windows left here can be closed by closeUnused.
   */
  private Hashtable debugOpenedSources = new Hashtable();
  /**
   * Components saved by pushFocus for popFocus; a plain Object stands in when nothing had focus,
   * so pushes and pops stay paired.
   */
  private Stack focusStack = new Stack();
  /**
   * True while MaximizeAllRunnable runs, so setMaximized ignores the maximize events that run
   * triggers itself.
   */
  boolean maximizing;
  /**
   * java.awt.Container's Class, loaded on first use by createContents to look up contents
   * constructors.
   */
  static Class containerClass;

  WindowManager(IDE ide) {
    this.ide = ide;
  }

  void initFrame() {
    // A batch run shows no window, so it builds no frame and needs no display.
    frame = ide.isBatchMode() ? null : new JFrame();
    if (frame != null) {
    // The close box does nothing by itself; MainWindowListener.windowClosing routes it to
    // ide.quitIDE instead.
    this.frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    this.frame.addWindowListener(new MainWindowListener(this));
    this.frame.setTitle("");
    }
    frameListener = new FrameListener(this);
    // Mirrors FrameListener.internalFrameClosing for docked panes: closeHolder returns null when
    // the contents refuse to close, and the pane then keeps its contents.
    dockablePaneListener = new DockablePaneListener() {
          public void dockablePaneClosing(DockablePaneEvent e) {
            IDEDockablePane pane = (IDEDockablePane) e.getSource();
            WindowContents contents = WindowManager.this.closeHolder((IDEWindowContentHolder) pane);
            if (contents != null) {
              pane.clearContents();
            }
          }
        };
    // The internal-frame desktop sits inside the docking target, with docked panes arranged around
    // it.
    desktop = new JLayeredPane();
    dockingTarget = new DockingTarget(ide);
    dockingTarget.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
    // In batch mode the docking target and desktop still exist but are attached to no frame.
    if (frame != null) frame.getContentPane().add(dockingTarget);
    dockingTarget.add(desktop);
  }

  /**
   * Reapplies the saved frame extended state (NORMAL when none is stored) and then restores
   * windows with programRan false. An IDEError from restoreAll is dropped. Needs a frame, so it
   * cannot run in batch mode.
   */
  void restoreLayout() {
    frame.setExtendedState(ide.getProperties().getIntOrDefault("FrameExtendedState", JFrame.NORMAL));

    try {
      restoreAll(false);
    }
    catch (IDEError idee) {
    }
  }

  /**
   * Must run before openFiles, showIfOpen and canOpen, which read these vectors. When extra
   * windows are hidden their list is empty, and getHiddenWindowNames returns them instead.
   */
  void loadWindowLists() {
    windowNames = splitNames("Windows");

    if (ide.hidesExtraWindows()) {
      extraWindowNames = new Vector();
    }
    else {
      extraWindowNames = splitNames("ExtraWindows");
    }

    debugWindows = splitNames("DebugWindows");
    debugWindowNames = new Vector();
    debugWindowNames.addElement("Watch");
    debugWindowNames.addElement("Locals");
    debugWindowNames.addElement("Threads");
    debugWindowNames.addElement("Locks");
    debugWindowNames.addElement("Processes");
    debugWindowNames.addElement("MachineLocals");
    debugWindowNames.addElement("Stack");
    debugWindowNames.addElement("Statics");
  }

  /**
   * Splits a resource string on whitespace, for example "Watch Locals" gives [Watch, Locals]; an
   * empty resource gives an empty vector.
   */
  private Vector splitNames(String name) {
    String windows = ide.getResourceString(name);
    Vector names = new Vector();
    StringTokenizer t = new StringTokenizer(windows);

    while (t.hasMoreTokens()) {
      names.addElement(t.nextToken());
    }

    return names;
  }

  private void showIfOpen(String name) {
    // Source windows are reopened from FilesOpen by openFiles, and debug windows by restoreAll
    // while debugging, so neither is opened here.
    if (!name.equals("Source") && ide.getProperties().getBoolean(name + "Open")) {
      if (!debugWindows.contains(name)) {
        WindowContents contents = showContents(name);

        // A window whose contents report canUndo false is still created, which restores its state,
        // but its frame is then hidden.
        if (!contents.canUndo()) {
          contents.getFrame().setVisible(false);
        }
      }
    }
  }

  /**
   * Reopens the saved session: tool windows first, then the edit file given to the IDE, then saved
   * files from back to front. It returns the edit file's window, or null when there is none.
   * loadingFiles stays set throughout so each open skips its activation callbacks.
   */
  WindowContents openFiles() {
    WindowContents newActive = null;
    loadingFiles = true;

    IDEProperties props = ide.getProperties();
    boolean onlyRecent = props.getBoolean("LoadOnlyRecentFiles");
    Vector zOrder = props.getVector("FilesZOrder");
    Hashtable lineHash = props.getHashtable("FilesOpen");

    // With no saved z-order, builds one from the FilesOpen keys and then the ResourceFilesOpen
    // keys, in hashtable order.
    if (zOrder.size() == 0) {
      Enumeration e = lineHash.keys();

      while (e.hasMoreElements()) {
        zOrder.addElement(e.nextElement());
      }

      Hashtable resourceFilesOpen = props.getHashtable("ResourceFilesOpen");
      e = resourceFilesOpen.keys();

      while (e.hasMoreElements()) {
        zOrder.addElement(e.nextElement());
      }
    }

    for (int i = 0; i < windowNames.size(); i++) {
      showIfOpen(windowNames.elementAt(i).toString());
    }

    if (ide.getEditFile() != null) {
      try {
        newActive = openFileOrResource(new File(ide.getEditFile()));
      }
      catch (IDEError e) {
        ide.reportError(e);
      }
    }

    int openFiles = zOrder.size();

    // 64 or more saved files prompts the user, and a yes limits loading to the most recent files.
    if (openFiles >= 64 && !onlyRecent) {
      if (ide.askDefaultYes(Util.format(ide.getResourceString("QuestionCleanupFiles"),
              (Object) Integer.toString(openFiles)), "AnswerTooManyFiles")) {
        onlyRecent = true;
      }
    }

    int endIndex = openFiles;

    // Only the first 10 z-order entries are kept; with 80 saved files only indices 9 down to 0 are
    // opened.
    if (onlyRecent && endIndex > 10) {
      endIndex = 10;
    }

    // Walks from back to front, so index 0, the frontmost window when saved, is opened last and
    // ends on top.
    for (int i = endIndex - 1; i >= 0; i--) {
      try {
        String key = (String) zOrder.elementAt(i);
        String lineNum = (String) lineHash.get(key);

        // A path with an entry in FilesOpen is a source file; a key missing from it came from
        // ResourceFilesOpen and is opened as a resource.
        if (lineNum != null) {
          // Entries marked "none" or "fake" are skipped, and a line that is not numeric becomes
          // -1, which opens the file without moving to a line.
          if (!lineNum.equals("none") && !lineNum.equals("fake")) {
            int line;

            try {
              line = Integer.parseInt(lineNum);
            }
            catch (NumberFormatException x) {
              line = -1;
            }
            // errorIfNotFound is false, so a saved file that no longer exists is skipped without
            // an error.
            openFileInternal(new File(key), line, false);
          }
        }
        else {
          openResourceByName(key, false);
        }
      }
      catch (IDEError e) {
        // An error on one file is reported and the loop goes on with the next.
        ide.reportError(e);
      }
    }

    loadingFiles = false;
    return newActive;
  }

  boolean isLoadingFiles() {
    return loadingFiles;
  }

  /**
   * True when, searching down from the frame's focus owner, a visible modal dialog, visible popup
   * or open menu is found.
   */
  boolean hasFocusedWindow() {
    Component c = frame.getFocusOwner();

    if (c == null) {
      return false;
    }

    return findActiveChild(c) != null;
  }

  /**
   * Same search started from the main frame; null in batch mode, where there is no frame.
   */
  Component getFocusedComponent() {
    Component c = getFrame();

    if (c == null) {
      return null;
    }

    return findActiveChild(c);
  }

  /**
   * Depth-first search returning the first visible modal dialog, visible popup menu, or menu whose
   * popup is showing. It checks the component itself, then its children, then for a window its
   * owned windows, and returns null when nothing matches.
   */
  Component findActiveChild(Component component) {
    if (component instanceof Dialog && ((Dialog) component).isModal() &&
        component.isVisible()) {
      return component;
    }

    if (component instanceof JPopupMenu && component.isVisible()) {
      return component;
    }

    if (component instanceof JMenu && ((JMenu) component).isPopupMenuVisible() &&
        component.isVisible()) {
      return component;
    }

    if (component instanceof Container) {
      Component[] owned = ((Container) component).getComponents();

      for (int i = 0; i < owned.length; i++) {
        Component subComponent = findActiveChild(owned[i]);

        if (subComponent != null && subComponent.isVisible()) {
          return subComponent;
        }
      }
    }

    if (component instanceof Window) {
      Window[] owned = ((Window) component).getOwnedWindows();

      for (int i = 0; i < owned.length; i++) {
        Component subComponent = findActiveChild(owned[i]);

        if (subComponent != null && subComponent.isVisible()) {
          return subComponent;
        }
      }

      return null;
    }

    return null;
  }

  Component getFocusOwnerComponent() {
    return findFocusOwner(frame);
  }

  /**
   * Depth-first search for the component reporting hasFocus: the component itself, then its
   * children, then a window's owned windows.
   */
  Component findFocusOwner(Component component) {
    if (component.hasFocus()) {
      return component;
    }

    if (component instanceof Container) {
      Component[] owned = ((Container) component).getComponents();

      for (int i = 0; i < owned.length; i++) {
        Component found = findFocusOwner(owned[i]);

        if (found != null) {
          return found;
        }
      }
    }

    if (component instanceof Window) {
      Window[] owned = ((Window) component).getOwnedWindows();

      for (int i = 0; i < owned.length; i++) {
        component = findFocusOwner(owned[i]);

        if (component != null) {
          return component;
        }
      }

      return null;
    }

    return null;
  }

  /**
   * Within a JLayeredPane layer a lower index is nearer the front, so the source with the smallest
   * desktop index wins. Any throwable while reading an index skips that window.
   */
  SourceContents getTopMostSource() {
    SourceContents topMostSource = null;
    int topMostIndex = Integer.MAX_VALUE;

    Enumeration e = sourceContents.elements();

    while (e.hasMoreElements()) {
      SourceContents s = (SourceContents) e.nextElement();

      try {
        int index = desktop.getIndexOf(s.getFrame());

        if (index < topMostIndex) {
          topMostIndex = index;
          topMostSource = s;
        }
      }
      catch (Throwable t) {
      }
    }

    return topMostSource;
  }

  /**
   * Builds the list stored as FilesZOrder: all source and resource windows sorted front first by
   * ZOrderComparator, then replaced by file path or bundle name.
   */
  Vector getOpenContentsList() {
    Vector v = new Vector();

    Enumeration e = sourceContents.elements();

    while (e.hasMoreElements()) {
      v.addElement(e.nextElement());
    }

    e = resourceContents.elements();

    while (e.hasMoreElements()) {
      v.addElement(e.nextElement());
    }

    Util.sortWith(v, new ZOrderComparator());

    int i;

    for (i = 0; i < v.size(); i++) {
      Object o = v.elementAt(i);

      if (o instanceof SourceContents) {
        v.setElementAt(((SourceContents) o).getFilePath(), i);
      }
      else if (o instanceof ResourceEditorContents) {
        v.setElementAt(((ResourceEditorContents) o).getBundleName(), i);
      }
      else {
        // Contents of any other type become an empty string, so the list always holds strings or
        // nulls.
        v.setElementAt("", i);
      }
    }

    i = 0;

    // i advances only when nothing is removed, because removal shifts the next element into slot
    // i; for [a, null, null, b] this leaves [a, b].
    while (i < v.size()) {
      if (v.elementAt(i) == null) {
        v.removeElementAt(i);
      }
      else {
        i++;
      }
    }

    return v;
  }

  /**
   * Null when no holder has that name; the lookup goes through findHolder, so it covers docked and
   * floating windows alike.
   */
  WindowContents getContentsByName(String name) {
    IDEWindowContentHolder frame = findHolder(name);

    if (frame == null) {
      return null;
    }

    return frame.getContents();
  }

  /**
   * Stores the full title so refreshTitle can refit it later; the holder shows the result of
   * Util.fitTitle for its frame.
   */
  void setContentsTitle(WindowContents c, String title) {
    titles.put(c, title);
    title = Util.fitTitle(c.getFrame(), title);
    ((IDEWindowContentHolder) c.getFrame()).setTitle(title);
  }

  void refreshTitle(WindowContents c) {
    String currentTitle = ((IDEWindowContentHolder) c.getFrame()).getTitle();
    String title = Util.fitTitle(c.getFrame(), (String) titles.get(c));

    // Only a non-null result that differs from the shown title is applied, which avoids a title
    // change on every resize or activation.
    if (title != null && !title.equals(currentTitle)) {
      ((IDEWindowContentHolder) c.getFrame()).setTitle(title);
    }
  }

  boolean isDocking(String name) {
    return ide.getProperties().getBoolean(name + "IsDocking");
  }

  /**
   * No-op when the flag is already set. Otherwise it stores the new flag, then closes the window
   * and reopens it so createHolder builds the other kind of holder. If the contents refuse to
   * close, closeHolder writes back the holder's real kind, and showContents only makes the old
   * window visible again.
   */
  void setDocking(String name, boolean isDocking) {
    if (isDocking == isDocking(name)) {
      return;
    }

    ide.getProperties().setBoolean(name + "IsDocking", isDocking);

    WindowContents contents = getContentsByName(name);

    if (contents != null) {
      requestClose(contents);
      showContents(name);
    }
  }

  WindowContents getActiveContents() {
    return activeContents;
  }

  /**
   * Extra windows are listed here only when the IDE hides them; otherwise they are already in
   * extraWindowNames and this is empty.
   */
  Vector getHiddenWindowNames() {
    return ide.hidesExtraWindows() ? splitNames("ExtraWindows") : new Vector();
  }

  /**
   * Same lookup as getContentsByName, under another name.
   */
  WindowContents getContents(String name) {
    return getContentsByName(name);
  }

  WindowContents openFile(File f) throws IDEError {
    return openFileOrResource(f);
  }

  void dockAllWindows() {
    setDockingAll(true);
  }

  void floatAllWindows() {
    setDockingAll(false);
  }

  /** Every open window other than a file window is rebuilt docked or as a desktop frame. */
  private void setDockingAll(boolean docking) {
    // Names are gathered first because setDocking closes and recreates holders, which changes
    // contentHolders while it runs.
    Vector names = new Vector();
    for (int i = 0; i < contentHolders.size(); i++) {
      WindowContents c = ((IDEWindowContentHolder) contentHolders.elementAt(i)).getContents();
      if (c != null && !(c instanceof SourceContents) && !(c instanceof ResourceEditorContents)) {
        names.addElement(getFrameName(contentHolders.elementAt(i)));
      }
    }
    for (int i = 0; i < names.size(); i++) {
      setDocking((String) names.elementAt(i), docking);
    }
  }

  // Names the options dialogs use.
  boolean isDocked(String name) {
    return isDocking(name);
  }

  void setDocked(String name, boolean docked) {
    setDocking(name, docked);
  }

  WindowContents getWindow(String name) {
    return getContentsByName(name);
  }

  Vector getWindows() {
    return getWindowNames();
  }

  Enumeration getSourceContents() {
    return getSourceEnumeration();
  }

  Enumeration getResourceEditors() {
    return getResourceEnumeration();
  }

  void refreshAccelerators() {
    refreshContents();
  }

  WindowContents openWindow(String name) {
    return showContents(name);
  }

  SourceContents openSourceFile(File f, int line) throws IDEError {
    return openFile(f, line);
  }

  /** The active window if it is a source window, else null. */
  SourceContents getActiveSource() {
    return activeContents instanceof SourceContents ? (SourceContents) activeContents : null;
  }

  // A dialog shown and closed by name keeps its place and size.
  void registerDialog(String name, JDialog dlg) {
    restoreDialog(name, dlg);
  }

  void unregisterDialog(String name, JDialog dlg) {
    saveDialog(name, dlg);
  }

  void bringToFront() {
    frame.toFront();
  }

  /**
   * Keeps the full text in baseTitle so updateTitleOnResize can refit it when the frame width
   * changes.
   */
  void setBaseTitle(String msg) {
    baseTitle = msg;
    msg = Util.fitTitle(frame, msg);
    frame.setTitle(msg);
  }

  /**
   * Called on frame activation and on internal-frame resizes; only the width changes the fit, so
   * an unchanged width returns at once.
   */
  void updateTitleOnResize() {
    int width = frame.getWidth();

    if (width == lastDesktopWidth) {
      return;
    }

    lastDesktopWidth = width;

    String msg = Util.fitTitle(frame, baseTitle);

    if (msg == null) {
      return;
    }

    if (frame.getTitle().equals(msg)) {
      return;
    }

    frame.setTitle(msg);
  }

  /**
   * Moving the caret to 0 makes a long message show its start rather than its end.
   */
  void setStatusText(String msg) {
    statusField.setText(msg);
    statusField.setCaretPosition(0);
  }

  /**
   * Before initLayout creates the fields, calls are ignored. A null or empty message hides the
   * message field, which leaves the row to the status field.
   */
  void setMessage(String msg, Color color) {
    if (messageField == null || messageBox == null) {
      return;
    }

    if (msg == null || msg.length() == 0) {
      messageField.setVisible(false);
      messageBox.doLayout();
    }
    else {
      messageField.setText(msg);
      messageField.setBackground(color);
      messageField.setVisible(true);
      messageBox.doLayout();
    }
  }

  void setWaitCursor() {
    frame.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
  }

  void setDefaultCursor() {
    frame.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
  }

  /**
   * Throws through ide.throwError when no window is active, for commands that need one.
   */
  void checkActive() throws IDEError {
    if (activeContents == null) {
      ide.throwError("ErrorNoActiveWindow");
    }
  }

  WindowContents getActive() {
    return activeContents;
  }

  /**
   * A contents is first mapped to its holder. The main frame is named "Frame" and the desktop
   * "Desktop", and these names become property prefixes such as FrameX or DesktopWidth when bounds
   * are saved.
   */
  String getFrameName(Object window) {
    if (window instanceof WindowContents) {
      window = ((WindowContents) window).getFrame();
    }

    if (window instanceof IDEWindowContentHolder) {
      return ((IDEWindowContentHolder) window).getNameOfFrame();
    }
    else if (window instanceof JFrame) {
      return "Frame";
    }
    else if (window instanceof JLayeredPane) {
      return "Desktop";
    }
    else {
      return null;
    }
  }

  JFrame getFrame() {
    return frame;
  }

  DockingTarget getDockingTarget() {
    return dockingTarget;
  }

  Enumeration getSourceEnumeration() {
    return sourceContents.elements();
  }

  Enumeration getResourceEnumeration() {
    return resourceContents.elements();
  }

  Vector getWindowNames() {
    return windowNames;
  }

  Vector getExtraWindowNames() {
    return extraWindowNames;
  }

  /**
   * Returns debugWindows, the DebugWindows resource list, not the fixed debugWindowNames list.
   */
  Vector getDebugWindowNames() {
    return debugWindows;
  }

  /**
   * Gathers visible, non-iconified internal frames for tiling, un-maximizing them when restore is
   * set. It returns the height to leave free at the bottom for icons: the largest distance from an
   * icon's top to the desktop bottom, and at least 32 when any visible frame is iconified.
   * Example: on a 600-high desktop an icon at y=570 gives 30, and an iconified frame raises it to
   * 32.
   */
  int collectFrames(Vector toTile, boolean restore) {
    int iconHeight = 0;
    Component[] frames = desktop.getComponents();
    Dimension dSize = desktop.getSize();

    for (int i = 0; i < frames.length; i++) {
      if (frames[i] instanceof JInternalFrame.JDesktopIcon) {
        int offset = dSize.height - frames[i].getY();

        if (offset > iconHeight) {
          iconHeight = offset;
        }
      }

      if (frames[i] instanceof IDEInternalFrame) {
        IDEInternalFrame frame = (IDEInternalFrame) frames[i];

        if (frame.isVisible()) {
          if (frame.isIcon()) {
            if (iconHeight < 32) {
              iconHeight = 32;
            }
          }
          else {
            if (restore) {
              try {
                frame.setMaximum(false);
              }
              catch (PropertyVetoException pve) {
                // Ignore
              }
            }

            toTile.addElement(frame);
          }
        }
      }
    }

    return iconHeight;
  }

  /**
   * Arranges frames in rows of near-equal counts. With 7 frames perfectRoot is 2 and 7 > 6, so
   * there are 3 lines and delta is 1: the first row gets 3 columns and the other two rows get 2
   * each. With 5 frames: 2 lines, delta 1, giving rows of 3 and 2. With no frames no line is laid
   * out.
   */
  void tileGrid() {
    Vector toTile = new Vector();
    int iconHeight = collectFrames(toTile, true);

    int perfectRoot = (int) Math.sqrt(toTile.size());

    int lines;
    int delta;

    if (toTile.size() > perfectRoot * perfectRoot + perfectRoot) {
      lines = perfectRoot + 1;
      delta = toTile.size() - lines * perfectRoot;
    }
    else {
      lines = perfectRoot;
      delta = toTile.size() - perfectRoot * perfectRoot;
    }

    Dimension dSize = desktop.getSize();
    int height = dSize.height - iconHeight;
    int index = 0;

    for (int i = 0; i < lines; i++) {
      // Rows while delta is still positive take one extra column; each row splits the full width
      // evenly, so on a 1000-wide desktop a 3-column row gets 333 pixels per frame.
      int columns = (delta > 0) ? (perfectRoot + 1) : perfectRoot;

      for (int j = 0; j < columns; j++) {
        ((IDEInternalFrame) toTile.elementAt(index)).setBounds((dSize.width / columns) * j,
            (height / lines) * i, dSize.width / columns, height / lines);
        index++;
      }

      delta--;
    }
  }

  /**
   * Stacks frames at full width; 4 frames on a 600-high desktop with 32 reserved for icons get 142
   * pixels each. The empty check comes before the division, which would otherwise divide by zero.
   */
  void tileVertical() throws IDEError {
    Vector toTile = new Vector();
    int iconHeight = collectFrames(toTile, true);
    Dimension dSize = desktop.getSize();
    int gap = 30;
    int width = dSize.width;
    if (toTile.size() == 0) {
      return;
    }
    int height = (dSize.height - iconHeight) / toTile.size();

    for (int i = 0; i < toTile.size(); i++) {
      ((IDEInternalFrame) toTile.elementAt(i)).setBounds(0, i * height, width, height);
    }
  }

  /**
   * Places frames side by side at the height above the icon row; the empty check guards the
   * division by the frame count.
   */
  void tileHorizontal() throws IDEError {
    Vector toTile = new Vector();
    int iconHeight = collectFrames(toTile, true);
    Dimension dSize = desktop.getSize();
    int gap = 30;
    if (toTile.size() == 0) {
      return;
    }
    int width = dSize.width / toTile.size();
    int height = dSize.height - iconHeight;

    for (int i = 0; i < toTile.size(); i++) {
      ((IDEInternalFrame) toTile.elementAt(i)).setBounds(i * width, 0, width, height);
    }
  }

  /**
   * Offsets each frame 30 pixels from the previous one and shrinks all of them by 30 per extra
   * frame, so the last one ends at the desktop corner. Example: 3 frames on 800x600 with no icons
   * are 740x540 at 0, 30 and 60.
   */
  void cascade() throws IDEError {
    Vector toCascade = new Vector();
    int iconHeight = collectFrames(toCascade, true);
    Dimension dSize = desktop.getSize();
    int gap = 30;
    int width = dSize.width - gap * (toCascade.size() - 1);
    int height = dSize.height - iconHeight - gap * (toCascade.size() - 1);

    for (int i = 0; i < toCascade.size(); i++) {
      ((IDEInternalFrame) toCascade.elementAt(i)).setBounds(i * gap, i * gap, width, height);
    }
  }

  /**
   * True when at least one source or resource window is open.
   */
  boolean hasOpenContents() {
    return sourceContents.elements().hasMoreElements() ||
           resourceContents.elements().hasMoreElements();
  }

  /**
   * Runs in two passes: if any window's canSave(true) refuses, the method returns before closing
   * anything; otherwise every window is asked to close. Windows are first copied into toClose
   * because closing removes them from the hashtables. The finally block resets the cursor, which
   * the caller may have set to wait.
   */
  void closeAll() throws IDEError {
    try {
      Vector toClose = new Vector();
      Enumeration e = sourceContents.elements();

      while (e.hasMoreElements()) {
        toClose.addElement(e.nextElement());
      }

      e = resourceContents.elements();

      while (e.hasMoreElements()) {
        toClose.addElement(e.nextElement());
      }

      for (int i = 0; i < toClose.size(); i++) {
        WindowContents contents = (WindowContents) toClose.elementAt(i);

        if (!contents.canSave(true)) {
          return;
        }
      }

      for (int i = 0; i < toClose.size(); i++) {
        requestClose((WindowContents) toClose.elementAt(i));
      }
    }
    finally {
      setDefaultCursor();
    }
  }

  void setOpenFlag(String name, boolean open) {
    // Outside a debug session a debug window's Open flag is left as it is, so closing debug
    // windows after a session keeps them marked for restoreAll to reopen next time.
    if (!debugWindows.contains(name) || ide.isDebugging()) {
      ide.getProperties().setBoolean(name + "Open", open);
    }
  }

  /**
   * Closes one holder's contents and returns them, or null when there are none or they refuse to
   * close. On success it saves the contents' state, drops the window from its map and
   * recentContents, disposes the holder and activates the next window.
   */
  private WindowContents closeHolder(IDEWindowContentHolder holder) {
    WindowContents contents = holder.getContents();

    if (contents == null) {
      return null;
    }

    String name = getFrameName(holder);

    if (!contents.canSave(false)) {
      // setDocking may already have stored the new docking flag before asking to close; on refusal
      // the flag is set back to the holder's real kind so it matches the window that stays open.
      boolean isActuallyDocking = contents.getFrame() instanceof IDEDockablePane;

      if (isDocking(name) != isActuallyDocking) {
        ide.getProperties().setBoolean(name + "IsDocking", isActuallyDocking);
      }

      return null;
    }

    contentHolders.remove(holder);

    contents.activateWindow();

    recentContents.remove(contents);
    contents.saveState(name);

    // Source and resource windows are forgotten by key and removed from the window menu; the
    // current file is cleared if it was this one.
    if (contents instanceof SourceContents) {
      String filePath = ((SourceContents) contents).getFileSource().getPath();
      sourceContents.remove(filePath);
      ide.getMenuManager().removeWindow(filePath);

      if (filePath.equals(ide.getCurrentFile())) {
        ide.setCurrentFile(null);
      }
    }
    else if (contents instanceof ResourceEditorContents) {
      String filePath = ((ResourceEditorContents) contents).getBundleName();
      resourceContents.remove(filePath);
      ide.getMenuManager().removeWindow(filePath);

      if (filePath.equals(ide.getCurrentFile())) {
        ide.setCurrentFile(null);
      }
    }
    else {
      // Tool windows save their bounds and clear their Open flag so they are not reopened at the
      // next start.
      saveWindow((Component) holder);
      setOpenFlag(name, false);
    }

    dockingTarget.updateLayout();
    ide.clearDebugView();
    holder.dispose();

    // Prefers the most recent window that is not a docked pane, falling back to the most recent of
    // any kind, or to no active window when none is left.
    for (int i = 0; i < recentContents.size(); i++) {
      WindowContents recentActive = (WindowContents) recentContents.elementAt(i);

      if (!(recentActive.getFrame() instanceof IDEDockablePane)) {
        activate(recentActive);
        return contents;
      }
    }

    if (recentContents.size() > 0) {
      activate((WindowContents) recentContents.elementAt(0));
    }
    else {
      activeContents = null;
    }

    return contents;
  }

  void refreshActive() {
    if (activeContents != null) {
      activeContents.onActivate();
    }
  }

  /**
   * activateInternal plus the contents' onActivate callback, which is skipped while openFiles is
   * loading. Returns false only for null contents.
   */
  boolean activate(WindowContents contents) {
    boolean rc = activateInternal(contents);

    if (rc &&!loadingFiles) {
      contents.onActivate();
    }

    return rc;
  }

  /**
   * Makes contents the active window and returns true; null returns false. Activating the window
   * that is already active returns true without doing anything else.
   */
  boolean activateInternal(WindowContents contents) {
    if (contents == null) {
      return false;
    }

    IDEWindowContentHolder holder = (IDEWindowContentHolder) contents.getFrame();
    // Contents are resolved through their holder, so whatever object the holder currently carries
    // becomes active.
    contents = holder.getContents();

    if (contents == activeContents) {
      return true;
    }

    // The previous window is deselected and any drag in it is ended before the new one is
    // selected.
    if (activeContents != null &&!loadingFiles) {
      ((IDEWindowContentHolder) activeContents.getFrame()).setSelected(false);
      activeContents.onDragEnd();
    }

    holder.setSelected(true);

    String name = getFrameName(holder);
    ide.logEvent("Window: " + name);

    // ActiveIDEWindow is recorded only outside debugging, so closeUnused can return to the window
    // that was active before the session.
    if (!ide.isDebugging()) {
      ide.getProperties().setString("ActiveIDEWindow", name);
    }

    activeContents = contents;

    // Moves the window to the front of recentContents, where it appears exactly once.
    recentContents.remove(activeContents);
    recentContents.insertElementAt(activeContents, 0);

    if (activeContents != null &&!loadingFiles) {
      activeContents.activate();
      activeContents.onChanged();
    }

    if (contents instanceof SourceContents) {
      ide.getMenuManager().addRecentFile(name);
    }
    else if (contents instanceof ResourceEditorContents) {
      ide.getMenuManager().addRecentFile(name);
    }

    refreshTitle(contents);

    if (ide.getMenuManager() != null) {
      ide.getMenuManager().updateToolButtonStates();
    }

    return true;
  }

  /**
   * Deferred with invokeLater, so activation happens after the current event has been handled.
   */
  void activateLater(WindowContents active) {
    if (active != null) {
      SwingUtilities.invokeLater(new ContentActivator(active));
    }
  }

  /**
   * An empty name is ignored; an unknown name queues a null activation, which activate turns into
   * a no-op.
   */
  void activateLaterByName(String active) {
    if (active.length() != 0) {
      SwingUtilities.invokeLater(new ContentActivator(getContentsByName(active)));
    }
  }

  /**
   * Returns the previous icon state, so callers can deiconify a frame, work on its real bounds,
   * then restore the state with a second call. A vetoed change is ignored.
   */
  boolean setIconSafe(JInternalFrame frame, boolean icon) {
    boolean wasIcon = frame.isIcon();

    try {
      if (wasIcon != icon) {
        frame.setIcon(icon);
      }
    }
    catch (PropertyVetoException pve) {
      // Ignore
    }

    return wasIcon;
  }

  /**
   * Maps a desktop icon to its internal frame; other components are returned unchanged.
   */
  private Component unwrapIcon(Component c) {
    if (!(c instanceof JInternalFrame.JDesktopIcon)) {
      return c;
    }

    return ((JInternalFrame.JDesktopIcon) c).getInternalFrame();
  }

  boolean areMaximized() {
    return ide.getProperties().getBoolean("WindowsAreMaximized");
  }

  /**
   * Ignored while MaximizeAllRunnable is running; otherwise a real change is stored and all frames
   * are maximized or restored later on the event thread.
   */
  void setMaximized(boolean value) {
    if (maximizing) {
      return;
    }

    if (value != areMaximized()) {
      ide.getProperties().setBoolean("WindowsAreMaximized", value);

      SwingUtilities.invokeLater(new MaximizeAllRunnable(value));
    }
  }

  /**
   * Builds the holder for a new window: a docked pane when the name's IsDocking flag is set,
   * otherwise an internal frame on the desktop's default layer. Either kind gets its saved bounds
   * and is added to contentHolders.
   */
  private IDEWindowContentHolder createHolder(String name, String title) {
    if (isDocking(name)) {
      IDEDockablePane pane = new IDEDockablePane(ide, name, title);

      contentHolders.addElement(pane);
      restoreBounds(pane);
      pane.setVisible(true);
      pane.addDockablePaneListener(dockablePaneListener);

      return pane;
    }
    else {
      IDEInternalFrame frame = new IDEInternalFrame(ide, name, title);

      desktop.add(frame, javax.swing.JLayeredPane.DEFAULT_LAYER);
      contentHolders.addElement(frame);
      restoreBounds(frame);

      Rectangle oldBounds = frame.getBounds();

      if (desktopSize == null) {
        desktopSize = loadBounds("Desktop").getSize();
      }

      // Keep the frame inside the visible desktop area
      Rectangle newBounds = oldBounds.intersection(new Rectangle(0, 0, desktopSize.width,
            desktopSize.height));

      // Example with an 800x600 desktop: saved bounds at 700,500 of size 400x400 are cut to
      // 100x100. Bounds fully outside, such as x=900, leave an empty rectangle and become
      // 10,10,780,580. A desktop smaller than 60x80 gets a fixed 40x60 frame.
      if (newBounds.isEmpty()) {
        if (desktopSize.width >= 60 && desktopSize.height >= 80) {
          newBounds.setBounds(10, 10, desktopSize.width - 20, desktopSize.height - 20);
        }
        else {
          newBounds.setBounds(0, 0, 40, 60);
        }
      }

      if (!newBounds.equals(oldBounds)) {
        frame.setBounds(newBounds);
      }

      frame.show();
      frame.addInternalFrameListener(frameListener);
      frame.addComponentListener(frameListener);
      // Closing does nothing by itself, so the close box goes through
      // FrameListener.internalFrameClosing and closeHolder, which can refuse.
      frame.setDefaultCloseOperation(IDEInternalFrame.DO_NOTHING_ON_CLOSE);
      // Removing the frame's UI action map drops the look-and-feel key bindings the frame would
      // otherwise add.
      SwingUtilities.replaceUIActionMap(frame, null);

      return frame;
    }
  }

  private IDEWindowContentHolder findHolder(String name) {
    for (int i = 0; i < contentHolders.size(); i++) {
      IDEWindowContentHolder f = (IDEWindowContentHolder) contentHolders.elementAt(i);

      if (f.getNameOfFrame().equals(name)) {
        return f;
      }
    }

    return null;
  }

  /**
   * Asks every window that has contents to repaint its panel; an IDEError from one window is
   * ignored and the loop goes on.
   */
  void saveAll() {
    for (int i = 0; i < contentHolders.size(); i++) {
      IDEWindowContentHolder f = (IDEWindowContentHolder) contentHolders.elementAt(i);

      try {
        WindowContents contents = f.getContents();

        if (contents != null) {
          contents.repaintPanel();
        }
      }
      catch (IDEError idee) {
      }
    }
  }

  /**
   * Only asks the holder to fire its closing event; whether the window really closes is decided in
   * closeHolder.
   */
  void requestClose(WindowContents contents) {
    ((IDEWindowContentHolder) contents.getFrame()).fireClosing();
  }

  /**
   * Windows from the DebugWindows list can be opened only while debugging; any other name can
   * always be opened.
   */
  boolean canOpen(String name) {
    if (ide.isDebugging()) {
      return true;
    }

    if (debugWindows.contains(name)) {
      return false;
    }

    return true;
  }

  /**
   * An existing window is made visible and told so; otherwise a new one is created, using the name
   * as the class name too.
   */
  WindowContents showContents(String name) {
    if (!canOpen(name)) {
      return null;
    }

    WindowContents contents = getContentsByName(name);

    if (contents != null) {
      contents.getFrame().setVisible(true);
      contents.onVisibilityChange(true);

      return contents;
    }

    return createContents(name, name);
  }

  /**
   * className chooses the contents class and its resources, while name keys the holder and its
   * properties; for source windows the name is the file path.
   */
  private WindowContents createContents(String className, String name) {
    String title = ide.getResourceString("Title" + className);
    IDEWindowContentHolder frame = createHolder(name, title);
    ide.getContextHelp().registerNamed((Component) frame, "window", className);

    WindowContents contents;

    try {
      if (className.equals("Source")) {
        contents = new SourceContents((Container) frame, ide, name);
      }
      else {
        // Other window types are found by the naming convention net.rim.ide.<name>Contents
        StringBuffer sb = new StringBuffer("net.rim.ide.");
        sb.append(className);
        sb.append("Contents");

        Class contentClass = Class.forName(sb.toString());

        Constructor constructor =
          contentClass.getDeclaredConstructor(new Class[] {
              (containerClass == null) ? (containerClass = loadClass("java.awt.Container"))
                                       : containerClass,
              ide.getClass()
            });
        contents = (WindowContents) constructor.newInstance(new Object[] { frame, ide });
      }
    }
    catch (Throwable e) {
      Util.logException(e);

      return null;
    }

    contents.setCurrentId("window." + className);
    // The holder gets its contents before restoreState and activation, because activateInternal
    // reads the contents back from the holder.
    frame.setContents(contents);
    contents.getPanel().setVisible(true);
    Font f = ide.getProperties().getFont(className);

    if (f == null) {
      f = ide.getDefaultFont(className);
    }

    contents.restoreState(name);
    contents.requestRefresh();
    activate(contents);

    // Source windows use the Source font and resource editors the ResourceEditor font, each
    // falling back to the IDE default; other windows use the font stored under their class name.
    if (contents instanceof SourceContents) {
      sourceContents.put(name, contents);
      f = ide.getProperties().getFont("Source");

      if (f == null) {
        contents.setFont(ide.getDefaultFont("Source"));
      }
      else {
        contents.setFont(f);
      }
    }
    else if (contents instanceof ResourceEditorContents) {
      resourceContents.put(name, contents);
      f = ide.getProperties().getFont("ResourceEditor");

      if (f == null) {
        contents.setFont(ide.getDefaultFont("ResourceEditor"));
      }
      else {
        contents.setFont(f);
      }
    }
    else {
      contents.setFont(f);
      // Marks a tool window open so it is reopened at the next start.
      setOpenFlag(name, true);
    }

    try {
      contents.repaintPanel();
    }
    catch (IDEError ide) {
    }

    // New internal frames follow the global maximized setting.
    if (frame instanceof IDEInternalFrame && areMaximized()) {
      try {
        ((IDEInternalFrame) frame).setMaximum(true);
      }
      catch (PropertyVetoException e) {
      }
    }

    refreshTitle(contents);

    return contents;
  }

  /**
   * Creates a source window keyed by the file path, loads the file at the given line and makes it
   * the current file. A failure is reported and returns null.
   */
  private SourceContents openSource(FileSource source, int line) {
    SourceContents contents = (SourceContents) createContents("Source", source.getPath());

    if (contents == null) {
      return null;
    }

    try {
      debugOpenedSources.remove(contents);
      contents.load(source, line, true);
      ide.setCurrentFile(source.getPath());
      contents.getFrame();

      return contents;
    }
    catch (IDEError e) {
      ide.reportError(e);

      return null;
    }
  }

  SourceContents openFile(File f, int line) throws IDEError {
    return openFileInternal(f, line, true);
  }

  /**
   * Paths are canonicalized first, so one file reached by different paths maps to one window key.
   * An open window is activated and moved to the line, where -1 means stay put. A file with a
   * debug address is opened through the debugger. A missing file gives null or an
   * ErrorFileNotFound error, depending on errorIfNotFound.
   */
  private SourceContents openFileInternal(File f, int line, boolean errorIfNotFound)
    throws IDEError {
    SourceContents source = null;

    try {
      f = Util.canonicalFile(f);
      ide.prepareOpen();

      // First see if file already has a window
      source = (SourceContents) sourceContents.get(f.getPath());

      if (source != null) {
        activate(source);

        if (line != -1) {
          source.gotoLine(line);
        }

        return source;
      }

      FileSource fileSource = ide.getFileSource(f);

      if (fileSource == null) {
        if (!errorIfNotFound) {
          return null;
        }

        ide.throwErrorWithArg("ErrorFileNotFound", f);
      }

      DebugAddress where = fileSource.getFirstAddress();

      if (where != null) {
        source = ide.getDebugger().openSourceAt(where);

        if (line != -1) {
          source.gotoLine(line);
        }

        return source;
      }

      source = openSource(fileSource, line);

      return source;
    }
    finally {
      // A file the user opens directly is removed from the debug-opened set, so closeUnused will
      // not close it after debugging.
      if (source != null) {
        debugOpenedSources.remove(source);
      }
    }
  }

  /**
   * Resource files go to the resource editor and return null. On any error the file is dropped
   * from the recent-file list and the error is rethrown wrapped.
   */
  WindowContents openFileOrResource(File f) throws IDEError {
    try {
      if (ide.isResourceFile(f)) {
        openResourceByName(f.getPath(), true);

        return null;
      }
      else {
        return openFile(f, -1);
      }
    }
    catch (IDEError idee) {
      ide.getMenuManager().removeRecentFile(f.getPath());
      throw new IDEError(idee);
    }
  }

  /**
   * Creates a resource editor when none exists for the path; returns null when the name belongs to
   * a window of another type.
   */
  ResourceEditorContents getResourceEditor(String rrhPath) {
    Object contents = getContentsByName(rrhPath);

    if (contents == null) {
      return (ResourceEditorContents) createContents("ResourceEditor", rrhPath);
    }
    else if (!(contents instanceof ResourceEditorContents)) {
      return null;
    }
    else {
      return (ResourceEditorContents) contents;
    }
  }

  private void openResourceFile(File f, boolean tryText) throws IDEError {
    if (f == null) {
      return;
    }

    String name = f.getName();

    // Only .rrh and .rrc files are opened, and by their bare file name rather than the full path.
    if (name.endsWith(".rrh") || name.endsWith(".rrc")) {
      openResourceByName(name, tryText);
    }
  }

  /**
   * Resolves the name through the workspace resource set. An unresolved name is dropped, or opened
   * as a plain text source if tryText is set and the user agrees. A resolved name activates its
   * existing editor, or else the workspace opens the header.
   */
  private void openResourceByName(String resourceName, boolean tryText)
    throws IDEError {
    if (resourceName == null) {
      return;
    }

    String fileName = resourceName;

    WorkspaceFilesContents wrk = ide.getWorkspaceFilesContents();

    if (wrk != null) {
      resourceName = wrk.getResourceSet().findResource(resourceName);
    }
    else {
      resourceName = null;
    }

    if (resourceName == null) {
      if (!tryText) {
        return;
      }

      if (!ide.confirm("QuestionResourceEditorOpenAsText")) {
        return;
      }

      openFile(new File(fileName), -1);

      return;
    }

    ResourceEditorContents ed = (ResourceEditorContents) resourceContents.get(resourceName);

    if (ed != null) {
      activate(ed);

      return;
    }

    if (wrk != null) {
      wrk.openHeader(resourceName);
    }
  }

  private Rectangle loadBounds(String name) {
    Rectangle bounds = new Rectangle();
    bounds.height = ide.getProperties().getInt(name + "Height");

    // A stored height of 0 means the window has no saved bounds, so the shared Source bounds are
    // used. Any width or height still 0 becomes 400; a new window with nothing saved gets
    // 0,0,400,400.
    if (bounds.height == 0) {
      name = "Source";
      bounds.height = ide.getProperties().getInt(name + "Height");
      bounds.x = ide.getProperties().getInt(name + "X");
      bounds.y = ide.getProperties().getInt(name + "Y");
      bounds.width = ide.getProperties().getInt(name + "Width");
    }
    else {
      bounds.x = ide.getProperties().getInt(name + "X");
      bounds.y = ide.getProperties().getInt(name + "Y");
      bounds.width = ide.getProperties().getInt(name + "Width");
    }

    if (bounds.width == 0) {
      bounds.width = 400;
    }

    if (bounds.height == 0) {
      bounds.height = 400;
    }

    return bounds;
  }

  private void restoreBounds(Component window) {
    String name = getFrameName(window);
    Rectangle bounds = loadBounds(name);
    window.setBounds(bounds);

    // Docked panes also get back their docking constraint and index.
    if (window instanceof IDEDockablePane) {
      IDEDockablePane pane = (IDEDockablePane) window;
      pane.setConstraint(ide.getProperties().getString(name + "DockingConstraint"));
      pane.setIndex(ide.getProperties().getInt(name + "DockingIndex"));
    }
  }

  private void saveBounds(String name, Rectangle bounds) {
    ide.getProperties().setInt(name + "X", bounds.x);
    ide.getProperties().setInt(name + "Y", bounds.y);
    ide.getProperties().setInt(name + "Width", bounds.width);
    ide.getProperties().setInt(name + "Height", bounds.height);
  }

  /**
   * Internal frames are briefly deiconified so their real bounds can be read, and maximized frames
   * save their normal bounds. Docked panes save the top-level window's screen location with the
   * pane size, plus constraint and index, but only while that window is showing. Other containers
   * save their plain bounds.
   */
  private void saveWindowState(Component window, String name) {
    Rectangle bounds = null;

    window = unwrapIcon(window);

    if (window instanceof IDEInternalFrame) {
      IDEInternalFrame frame = (IDEInternalFrame) window;
      boolean wasIcon = setIconSafe(frame, false);

      if (frame.isMaximum()) {
        bounds = frame.getNormalBounds();
      }
      else {
        bounds = frame.getBounds();
      }

      setIconSafe(frame, wasIcon);
    }
    else if (window instanceof IDEDockablePane) {
      IDEDockablePane pane = (IDEDockablePane) window;

      if (pane.getTopLevelAncestor().isShowing()) {
        bounds = new Rectangle(pane.getTopLevelAncestor().getLocationOnScreen(),
            pane.getSize());
        ide.getProperties().setString(name + "DockingConstraint", pane.getConstraint());
        ide.getProperties().setInt(name + "DockingIndex", pane.getLastIndex());
      }
    }
    else {
      bounds = ((Container) window).getBounds();
    }

    if (bounds != null) {
      saveBounds(name, bounds);
    }
  }

  private void saveWindow(Component window) {
    String name = getFrameName(window);
    saveWindowState(window, name);
  }

  /**
   * Writes each internal frame's bounds as a string keyed by path. Nothing is saved while windows
   * are maximized, and docked windows are skipped.
   */
  private void savePositions(Hashtable windows, Hashtable filePositions) {
    if (areMaximized()) {
      return;
    }

    Enumeration e = windows.keys();

    while (e.hasMoreElements()) {
      String filePath = e.nextElement().toString();
      WindowContents contents = (WindowContents) windows.get(filePath);

      IDEWindowContentHolder contentHolder = (IDEWindowContentHolder) contents.getFrame();

      if (!(contentHolder instanceof IDEInternalFrame)) {
        continue;
      }

      IDEInternalFrame frame = (IDEInternalFrame) contentHolder;
      Rectangle r = frame.getBounds();
      filePositions.put(filePath, Util.boundsToString(r));
    }
  }

  /**
   * Icons are unwrapped to their frames. Source windows save only their own state, while other
   * windows also save bounds and mark themselves open.
   */
  private void saveFrames(Component[] frames) {
    for (int i = 0; i < frames.length; i++) {
      Object c = unwrapIcon(frames[i]);

      if (c instanceof IDEWindowContentHolder) {
        IDEWindowContentHolder frame = (IDEWindowContentHolder) c;
        String name = getFrameName(frame);
        WindowContents contents = frame.getContents();

        if (contents != null) {
          contents.saveState(name);

          if (!(contents instanceof SourceContents)) {
            saveWindow((Component) frame);
            setOpenFlag(name, true);
          }
        }
      }
    }
  }

  void minimizeFrame() {
    frame.setExtendedState(JFrame.ICONIFIED);
  }

  void saveLayout(boolean explicit) {
    // Lets the docking target settle its layout first, so each docked pane is read from the region
    // it is in now.
    dockingTarget.updateLayout();
    saveFrames(desktop.getComponents());
    saveFrames(dockingTarget.getComponents("North"));
    saveFrames(dockingTarget.getComponents("West"));
    saveFrames(dockingTarget.getComponents("East"));
    saveFrames(dockingTarget.getComponents("South"));
    saveFrames(dockingTarget.getComponents("Floating"));

    // For an explicit save the frame is switched to NORMAL so its normal bounds are the ones
    // saved; the extended state is then put back and stored separately.
    if (explicit) {
      int bits = frame.getExtendedState();
      frame.setExtendedState(JFrame.NORMAL);
      saveWindow(frame);
      ide.getProperties().setInt("FrameExtendedState", bits);
      frame.setExtendedState(bits);
      saveWindow(desktop);
    }

    ide.getMenuManager().saveMenuState();
    // Each open file with its caret line, which openFiles reads back.
    Hashtable filesOpen = new Hashtable();
    Enumeration e = sourceContents.keys();

    while (e.hasMoreElements()) {
      Object filePath = e.nextElement();
      filesOpen.put(filePath, Integer.toString(((SourceContents) sourceContents.get(filePath)).getCaretLine()));
    }

    ide.getProperties().setHashtable("FilesOpen", filesOpen);
    ide.getProperties().setVector("FilesZOrder", getOpenContentsList());

    Hashtable filePositions = new Hashtable();
    savePositions(sourceContents, filePositions);
    savePositions(resourceContents, filePositions);
    ide.getProperties().setHashtable("FilePositions", filePositions);
  }

  /**
   * Sizes the frame from its saved Frame bounds, installs menu and toolbar at the top, and puts
   * the status and message fields in a row at the bottom. The message field stays hidden until
   * setMessage shows it.
   */
  void initLayout() {
    restoreBounds(frame);
    desktop.setVisible(true);
    desktop.addComponentListener(new DesktopResizeListener(this));

    JMenuBar menu = ide.getMenuManager().createMenuBar();
    menu.setVisible(true);
    frame.setJMenuBar(menu);

    JToolBar tool = ide.getMenuManager().createToolBar();
    ide.getContextHelp().register(tool, "toolbar");
    tool.setFloatable(false);
    tool.setVisible(true);
    frame.getContentPane().add(tool, "North");

    statusField = new JTextField();
    statusField.setEditable(false);
    statusField.setBorder(BorderFactory.createLoweredBevelBorder());

    messageField = new JTextField();
    messageField.setEditable(false);
    messageField.setBorder(BorderFactory.createLoweredBevelBorder());

    messageBox = new Box(BoxLayout.X_AXIS);
    messageBox.add(statusField);
    messageBox.add(messageField);
    messageField.setVisible(false);
    frame.getContentPane().add(messageBox, "South");
  }

  void restoreDialogLocation(String name, JDialog dlg) {
    if (name == null) {
      return;
    }

    int x = ide.getProperties().getInt(name + "X");
    int y = ide.getProperties().getInt(name + "Y");

    // A stored 0,0 counts as no saved location and centres the dialog on the frame, so a dialog
    // really saved at 0,0 is centred again.
    if (x == 0 && y == 0) {
      dlg.setLocationRelativeTo(frame);
    }
    else {
      dlg.setLocation(x, y);
    }
  }

  void saveDialogLocation(String name, JDialog dlg) {
    if (name == null) {
      return;
    }

    Point p = dlg.getLocation();
    ide.getProperties().setInt(name + "X", p.x);
    ide.getProperties().setInt(name + "Y", p.y);
  }

  /**
   * Makes the dialog resizable and restores its location the same way as restoreDialogLocation;
   * the size is applied only when both width and height were saved.
   */
  void restoreDialog(String name, JDialog dlg) {
    if (name == null) {
      return;
    }

    dlg.setResizable(true);

    int x = ide.getProperties().getInt(name + "X");
    int y = ide.getProperties().getInt(name + "Y");
    int width = ide.getProperties().getInt(name + "Width");
    int height = ide.getProperties().getInt(name + "Height");

    if (x == 0 && y == 0) {
      dlg.setLocationRelativeTo(frame);
    }
    else {
      dlg.setLocation(x, y);
    }

    if (width != 0 && height != 0) {
      dlg.setSize(width, height);
    }
  }

  void saveDialog(String name, JDialog dlg) {
    if (name == null) {
      return;
    }

    Rectangle r = dlg.getBounds();
    ide.getProperties().setInt(name + "X", r.x);
    ide.getProperties().setInt(name + "Y", r.y);
    ide.getProperties().setInt(name + "Width", r.width);
    ide.getProperties().setInt(name + "Height", r.height);
  }

  /**
   * True only when a visible popup was hidden; the reference is then cleared.
   */
  boolean hideActivePopup() {
    if (popupMenu == null) {
      return false;
    }

    if (!popupMenu.isVisible()) {
      return false;
    }

    popupMenu.setVisible(false);
    popupMenu = null;

    return true;
  }

  /**
   * Windows in internal frames show the popup relative to the desktop. The point is converted to
   * screen coordinates and kept on screen. Example: on a 1920x1080 screen with a 40-pixel bottom
   * inset, a 200x300 popup clicked at 1800,900 moves to 1720,740.
   */
  void showPopup(JPopupMenu popup, WindowContents contents, Component parent, int x, int y) {
    if (popup == null) {
      return;
    }

    Component frame = contents.getFrame();

    if (frame instanceof IDEInternalFrame) {
      frame = desktop;
    }

    Point p = new Point(x, y);
    SwingUtilities.convertPointToScreen(p, parent);

    Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
    GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
    GraphicsDevice gd = ge.getDefaultScreenDevice();
    Insets insets = Toolkit.getDefaultToolkit().getScreenInsets(gd.getDefaultConfiguration());
    // pack makes the preferred size reflect the popup's current items before it is used for
    // clamping.
    popup.pack(); // Get current size!
    Dimension popupSize = popup.getPreferredSize();

    screenSize.width -= insets.right;
    screenSize.height -= insets.bottom;

    if (p.x + popupSize.width >= screenSize.width) {
      p.x = screenSize.width - popupSize.width;
    }

    if (p.y + popupSize.height >= screenSize.height) {
      p.y = screenSize.height - popupSize.height;
    }

    if (p.x < insets.left) {
      p.x = insets.left;
    }

    if (p.y < insets.top) {
      p.y = insets.top;
    }

    popupMenu = popup;
    SwingUtilities.convertPointFromScreen(p, frame);
    popup.show(frame, p.x, p.y);
    // Focus is requested after the popup has appeared; it is skipped if the popup was hidden in
    // the meantime.
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        if (WindowManager.this.popupMenu != null) {
          WindowManager.this.popupMenu.requestFocus();
        }
      }
    });
  }

  /**
   * Records the source windows open now and empties the debug-opened set, so closeUnused closes
   * only sources opened after this point.
   */
  void snapshotSources() {
    preDebugSources = new Hashtable();
    debugOpenedSources = new Hashtable();

    Enumeration e = sourceContents.elements();

    while (e.hasMoreElements()) {
      SourceContents s = (SourceContents) e.nextElement();
      preDebugSources.put(s, s);
    }
  }

  /**
   * Closes all debug windows, ignoring any error. Unless a source was active, it returns to the
   * window stored in ActiveIDEWindow. Then it closes unmodified sources that the debugger opened
   * and that were not open at the snapshot. Both closing steps follow properties that default to
   * true.
   */
  void closeUnused() {
    WindowContents active = activeContents;

    for (int i = 0; i < debugWindows.size(); i++) {
      String name = debugWindows.elementAt(i).toString();
      WindowContents contents = getContentsByName(name);

      try {
        requestClose(contents);
      }
      catch (Throwable th) {
      }
    }

    if (!(active instanceof SourceContents)) {
      active = getContentsByName(ide.getProperties().getString("ActiveIDEWindow"));

      if (active != null) {
        activate(active);
      }
    }

    boolean activeToo = ide.getProperties().getBooleanOrDefault("DebugCloseActiveDebugOpenedSource", true);

    if (ide.getProperties().getBooleanOrDefault("DebugCloseDebugOpenedSource", true)) {
      Enumeration e = sourceContents.elements();

      while (e.hasMoreElements()) {
        SourceContents s = (SourceContents) e.nextElement();

        // With DebugCloseActiveDebugOpenedSource off, the active source stays open even if the
        // debugger opened it.
        if (!activeToo && s == active) {
          continue;
        }

        if (preDebugSources.get(s) == null) {
          if (debugOpenedSources.get(s) != null) {
            if (!s.isModified()) {
              try {
                requestClose(s);
              }
              catch (Throwable th) {
              }
            }
          }
        }
      }
    }

    refreshSources();
  }

  private void refreshSources() {
    Enumeration e = sourceContents.elements();

    while (e.hasMoreElements()) {
      ((SourceContents) e.nextElement()).updateDebugState();
    }
  }

  /**
   * Calls onStep on every named window that is open; errors are logged and the loop continues.
   */
  void reopenAll() {
    for (int i = 0; i < windowNames.size(); i++) {
      try {
        doWindow(windowNames.elementAt(i).toString());
      }
      catch (IDEError e) {
        Util.logException(e);
      }
    }
  }

  /**
   * Windows that are not open are skipped, as in doWindow and saveWindowContents below.
   */
  private void refreshWindow(String name) throws IDEError {
    WindowContents contents = getContentsByName(name);

    if (contents == null) {
      return;
    }

    contents.requestRefresh();
  }

  private void doWindow(String name) throws IDEError {
    WindowContents contents = getContentsByName(name);

    if (contents == null) {
      return;
    }

    contents.onStep();
  }

  void saveWindowContents(String name) throws IDEError {
    WindowContents contents = getContentsByName(name);

    if (contents == null) {
      return;
    }

    contents.repaintPanel();
  }

  /**
   * Refreshes the debugger's memory figures and then the MemStats and Objects windows; errors are
   * ignored.
   */
  void refreshMemStats() {
    try {
      ide.getDebugAPI().updateMemoryStats();
      refreshWindow("MemStats");
      refreshWindow("Objects");
    }
    catch (IDEError x) {
    }
  }

  private void refreshAllSources() throws IDEError {
    Enumeration e = sourceContents.elements();

    while (e.hasMoreElements()) {
      ((WindowContents) e.nextElement()).repaintPanel();
    }
  }

  void refreshDebugWindows() throws IDEError {
    refreshAllSources();
    saveWindowContents("ByteCode");
    refreshWindow("Breakpoints");
  }

  void refreshSourcesOnly() throws IDEError {
    refreshAllSources();
  }

  boolean isDebugWindow(String name) {
    return debugWindowNames.contains(name);
  }

  void refreshDebugWindowList() throws IDEError {
    for (int i = 0; i < debugWindowNames.size(); i++) {
      refreshWindow((String) debugWindowNames.elementAt(i));
    }
  }

  void refreshObjects() {
    ObjectsContents objects = (ObjectsContents) getContentsByName("Objects");

    if (objects == null) {
      return;
    }

    try {
      objects.refreshView();
    }
    catch (IDEError idee) {
      ide.reportError(idee);
    }
  }

  /**
   * Returns the source window for the debugger's current location, or null when there is no
   * current method or no source. Every window showing that file is moved to the line; with
   * programRan false every source window is also repainted.
   */
  SourceContents findDebugSource(boolean programRan) throws IDEError {
    DebugAPI debugAPI = ide.getDebugAPI();
    Object method = debugAPI.getCurrentMethod();

    if (method == null) {
      return null;
    }

    FileSource source = debugAPI.getSourceFor(debugAPI.getCurrentLocation());

    if (source == null) {
      return null;
    }

    SourceContents found = null;
    int line = debugAPI.getCurrentLine() - 1;

    Enumeration e = sourceContents.elements();

    while (e.hasMoreElements()) {
      SourceContents contents = (SourceContents) e.nextElement();

      if (contents.getFileSource() == source) {
        contents.gotoLine(line);
        found = contents;
      }

      if (!programRan) {
        contents.repaintPanel();
      }
    }

    // A source that is not open yet is opened and marked as debug-opened, which lets closeUnused
    // close it later.
    if (found == null) {
      found = openSource(source, line);

      if (found != null) {
        debugOpenedSources.put(found, found);
      }
    }

    // After the program ran, both the previous and new debug source are repainted so the position
    // marker moves.
    if (programRan) {
      if (debugSource != null) {
        debugSource.repaintPanel();
      }

      if (found != debugSource && found != null) {
        found.repaintPanel();
      }

      debugSource = found;
    }

    return found;
  }

  void refreshStatics() throws IDEError {
    refreshWindow("Statics");
    refreshWindow("ByteCode");
  }

  SourceContents findCurrentSource() throws IDEError {
    refreshStatics();

    return findDebugSource(false);
  }

  /**
   * Shows the frame, fixes the docking layout and activates the debugger's source unless the
   * ByteCode window is active. It then refreshes the debug and tool windows and, while debugging,
   * deiconifies the frame and opens the debug windows marked open.
   */
  void restoreAll(boolean programRan) throws IDEError {
    frame.setVisible(true);
    dockingTarget.setLayoutFixed();

    WindowContents active = findDebugSource(programRan);

    if (active != null &&!(getActiveContents() instanceof ByteCodeContents)) {
      activate(active);
    }

    refreshDebugWindowList();

    for (int i = 0; i < windowNames.size(); i++) {
      String name = windowNames.elementAt(i).toString();

      if (!isDebugWindow(name)) {
        refreshWindow(name);
      }
    }

    if (ide.isDebugging()) {
      int bits = frame.getExtendedState();

      if ((bits & JFrame.ICONIFIED) != 0) {
        // Clears only the iconified bit: ICONIFIED plus MAXIMIZED_BOTH (1|6=7) becomes 6, so a
        // maximized frame stays maximized.
        frame.setExtendedState(bits & ~JFrame.ICONIFIED);
      }

      for (int i = 0; i < debugWindows.size(); i++) {
        String name = debugWindows.elementAt(i).toString();
        WindowContents contents = getContentsByName(name);

        if (contents == null &&
            ide.getProperties().getBoolean(name + "Open")) {
          // createContents activates each new debug window, which is why the source is activated
          // again below.
          createContents(name, name);
        }
      }

      refreshSources();
    }

    if (active != null &&!(getActiveContents() instanceof ByteCodeContents)) {
      activate(active);
    }
  }

  /**
   * Deferred to the event thread, so the repaint of every source window happens after the current
   * work.
   */
  void repaintSources() {
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        Enumeration e = getSourceEnumeration();

        while (e.hasMoreElements()) {
          ((SourceContents) e.nextElement()).refreshDisplay();
        }
      }
    });
  }

  /**
   * Does nothing while a table is editing, which keeps focus in its cell editor, and nothing when
   * focus is already inside the window's frame, found by walking up the parents. Otherwise focus
   * is requested later.
   */
  void focusLater(WindowContents w, Component c) {
    if (c instanceof JTable && ((JTable) c).isEditing()) {
      return;
    }

    Component focusOwner = getKeyboardFocusOwner();
    Component windowFrame = w.getFrame();

    while (focusOwner != null) {
      if (windowFrame == focusOwner) {
        return;
      }

      focusOwner = focusOwner.getParent();
    }

    SwingUtilities.invokeLater(new FocusRequester(c));
  }

  void pushFocus() {
    Object c = getKeyboardFocusOwner();

    if (c == null) {
      c = new Object();
    }

    focusStack.push(c);
  }

  /**
   * Every pop needs an earlier pushFocus, since an empty Stack throws EmptyStackException; the
   * placeholder pushed for no focus owner restores nothing.
   */
  void popFocus() {
    Object c = focusStack.pop();

    if (!(c instanceof Component)) {
      return;
    }

    ((Component) c).requestFocus();
  }

  Component getKeyboardFocusOwner() {
    return KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
  }

  /**
   * Lets every open window reset itself, then resets WorkspaceContents as a whole.
   */
  void resetContents() {
    for (int i = 0; i < contentHolders.size(); i++) {
      WindowContents contents = ((IDEWindowContentHolder) contentHolders.elementAt(i)).getContents();

      if (contents != null) {
        contents.onReset();
      }
    }

    WorkspaceContents.resetAll();
  }

  /**
   * Makes every open window drop its cached accelerators; refreshAccelerators calls this after
   * keys change.
   */
  void refreshContents() {
    for (int i = 0; i < contentHolders.size(); i++) {
      WindowContents contents = ((IDEWindowContentHolder) contentHolders.elementAt(i)).getContents();

      if (contents != null) {
        contents.clearAcceleratorCache();
      }
    }
  }

  /**
   * Turns ClassNotFoundException into NoClassDefFoundError, so a missing class is an unchecked
   * error.
   */
  static Class loadClass(String x0) {
    try {
      return Class.forName(x0);
    }
    catch (ClassNotFoundException x1) {
      throw new NoClassDefFoundError(x1.getMessage());
    }
  }

  static class FocusRequester implements Runnable {
    private Component component;

    FocusRequester(Component c) {
      component = c;
    }

    public void run() {
      component.requestFocus();
    }
  }

  private static class DesktopResizeListener extends ComponentAdapter {
    private final WindowManager manager;

    private DesktopResizeListener(WindowManager manager) {
      this.manager = manager;
    }

    /**
     * Scales and rounds half up: 101 scaled by 0.5 is 50.5, which becomes 51.
     */
    private int scale(int oldSize, double adjust) {
      adjust *= (double) oldSize;

      int newSize = (int) adjust;
      adjust -= (double) newSize;

      if (adjust >= 0.5) {
        newSize++;
      }

      return newSize;
    }

    /**
     * Scales bounds in place; width and height are kept at least 1 so a frame never collapses to
     * nothing.
     */
    private Rectangle scaleBounds(Rectangle bounds, double xAdjust, double yAdjust) {
      bounds.x = scale(bounds.x, xAdjust);
      bounds.y = scale(bounds.y, yAdjust);
      bounds.width = scale(bounds.width, xAdjust);
      bounds.height = scale(bounds.height, yAdjust);

      if (bounds.width == 0) {
        bounds.width = 1;
      }

      if (bounds.height == 0) {
        bounds.height = 1;
      }

      return bounds;
    }

    /**
     * Scales every desktop frame, and the saved bounds of named floating windows, by the ratio of
     * new to old desktop size. Example: 800x600 to 1000x600 gives xAdjust 1.25, so a frame at
     * x=100 with width 400 moves to x=125 with width 500.
     */
    public void componentResized(ComponentEvent e) {
      // The first size comes from the saved Desktop bounds, or from the current size when
      // DesktopWidth was never saved.
      if (manager.desktopSize == null) {
        if (manager.ide.getProperties().getInt("DesktopWidth") == 0) {
          manager.desktopSize = manager.desktop.getSize();
        }
        else {
          manager.desktopSize = manager.loadBounds("Desktop").getSize();
        }
      }

      Dimension oldFrameSize = manager.desktopSize;
      manager.desktopSize = e.getComponent().getSize();

      // Sizes under 5 pixels are ignored and the old size is kept, so frames are not shrunk to
      // nothing by a collapsed desktop.
      if (manager.desktopSize.width < 5 || manager.desktopSize.height < 5) {
        manager.desktopSize = oldFrameSize;

        return;
      }

      double xAdjust = (double) manager.desktopSize.width / oldFrameSize.width;
      double yAdjust = (double) manager.desktopSize.height / oldFrameSize.height;

      Component[] frames = manager.desktop.getComponents();

      for (int i = 0; i < frames.length; i++) {
        JInternalFrame frame;

        if (frames[i] instanceof JInternalFrame.JDesktopIcon) {
          JInternalFrame.JDesktopIcon icon = (JInternalFrame.JDesktopIcon) frames[i];
          Rectangle bounds = icon.getBounds();
          // Icons keep their distance from the desktop bottom by moving with the height change.
          bounds.y += manager.desktopSize.height - oldFrameSize.height;
          icon.setBounds(bounds);
          frame = icon.getInternalFrame();
        }
        else if (frames[i] instanceof JInternalFrame) {
          frame = (JInternalFrame) frames[i];
        }
        else {
          continue;
        }

        // Maximized frames scale their normal bounds, so restoring them later fits the new
        // desktop.
        if (frame.isMaximum()) {
          Rectangle bounds = scaleBounds(frame.getNormalBounds(), xAdjust, yAdjust);
          frame.setNormalBounds(bounds);
        }
        else {
          boolean wasIcon = manager.setIconSafe(frame, false);
          Rectangle bounds = scaleBounds(frame.getBounds(), xAdjust, yAdjust);
          frame.setBounds(bounds);
          manager.setIconSafe(frame, wasIcon);
        }
      }

      for (int i = 0; i < manager.windowNames.size(); i++) {
        String name = manager.windowNames.elementAt(i).toString();

        // Saved bounds of closed floating windows are scaled too, so they reopen in the right
        // place; windows with no saved width and docked windows are left alone.
        if (manager.ide.getProperties().getInt(name + "Width") != 0) {
          if (!manager.isDocking(name)) {
            manager.saveBounds(name, this.scaleBounds(manager.loadBounds(name), xAdjust,
                yAdjust));
          }
        }
      }
    }

    public void componentShown(ComponentEvent e) {
      componentResized(e);
    }
  }

  /**
   * Maximizes or restores every internal frame on the event thread, then reactivates the frame
   * that was frontmost.
   */
  class MaximizeAllRunnable implements Runnable {
    boolean maximize;

    MaximizeAllRunnable(boolean value) {
      this.maximize = value;
    }

    public void run() {
      try {
        maximizing = true;

        Component[] frames = desktop.getComponents();
        Component topFrame = null;

        for (int i = 0; i < frames.length; i++) {
          // An index of 0 marks the frontmost component; entries that are not IDE internal frames
          // are set to null so the next loop skips them.
          int index = desktop.getIndexOf(frames[i]);

          if (!(frames[i] instanceof IDEInternalFrame)) {
            frames[i] = null;
          }

          if (index == 0) {
            topFrame = frames[i];
          }
        }

        for (int i = 0; i < frames.length; i++) {
          IDEInternalFrame frame = (IDEInternalFrame) frames[i];

          if (frame != null) {
            try {
              frame.setMaximum(maximize);
            }
            catch (PropertyVetoException e) {
            }
          }
        }

        if (topFrame != null) {
          WindowContents contents = ((IDEInternalFrame) topFrame).getContents();

          if (contents != null) {
            // Uses activateInternal, so the contents' onActivate callback is not called again.
            activateInternal(contents);
          }
        }
      }
      finally {
        // Reset in finally so a failure cannot leave setMaximized disabled.
        maximizing = false;
      }
    }
  }

  private static class MainWindowListener extends WindowAdapter {
    private final WindowManager manager;

    private MainWindowListener(WindowManager manager) {
      this.manager = manager;
    }

    /**
     * Closing the main window quits the IDE; the frame's own close operation does nothing.
     */
    public void windowClosing(WindowEvent e) {
      manager.ide.quitIDE();
    }

    /**
     * Activating the frame notifies the IDE and refits the title, in case the width changed while
     * it was inactive.
     */
    public void windowActivated(WindowEvent e) {
      manager.ide.onFrameActivated();
      manager.updateTitleOnResize();
    }
  }

  class ContentActivator implements Runnable {
    WindowContents contents;

    ContentActivator(WindowContents active) {
      this.contents = active;
    }

    public void run() {
      activate(contents);
    }
  }

  /**
   * Shared by every internal frame for both frame and component events; it sends closing,
   * activation, size and visibility changes back to the manager.
   */
  private static class FrameListener extends InternalFrameAdapter
                                     implements InternalFrameListener,
                                                ComponentListener {
    private final WindowManager manager;

    private FrameListener(WindowManager manager) {
      this.manager = manager;
    }

    public void internalFrameClosed(InternalFrameEvent e) {
      IDEInternalFrame frame = (IDEInternalFrame) e.getSource();
    }

    public void internalFrameIconified(InternalFrameEvent e) {
      IDEInternalFrame frame = (IDEInternalFrame) e.getSource();
    }

    public void onFrameDeactivated(InternalFrameEvent e) {
      IDEInternalFrame frame = (IDEInternalFrame) e.getSource();
    }

    public void internalFrameClosing(InternalFrameEvent e) {
      IDEInternalFrame frame = (IDEInternalFrame) e.getSource();
      // Contents are cleared from the frame and their title dropped only when closeHolder actually
      // closed them.
      WindowContents contents = manager.closeHolder((IDEWindowContentHolder) frame);

      if (contents == null) {
        return;
      }

      frame.clearContents();
      manager.titles.remove(contents);
    }

    public void internalFrameActivated(InternalFrameEvent e) {
      IDEInternalFrame frame = (IDEInternalFrame) e.getSource();
      WindowContents contents = frame.getContents();

      if (contents == null) {
        return;
      }

      // The maximized state is synced before activation; activateInternal is used so the callbacks
      // from activate are not triggered.
      syncMaximized(e);
      manager.activateInternal(contents);
      manager.refreshTitle(contents);
    }

    /**
     * Copies this frame's maximized state to the global setting. For a source frame it also saves
     * the frame's bounds as the shared Source bounds, which loadBounds gives new windows with
     * nothing saved.
     */
    public void syncMaximized(AWTEvent e) {
      IDEInternalFrame frame = (IDEInternalFrame) e.getSource();
      manager.setMaximized(frame.isMaximum());

      WindowContents contents = frame.getContents();

      if (!(contents instanceof SourceContents)) {
        return;
      }

      manager.saveWindowState(frame, "Source");
    }

    public void componentMoved(ComponentEvent e) {
      syncMaximized(e);
    }

    public void componentResized(ComponentEvent e) {
      syncMaximized(e);

      IDEInternalFrame frame = (IDEInternalFrame) e.getSource();
      WindowContents contents = frame.getContents();

      if (contents == null) {
        return;
      }

      manager.refreshTitle(contents);
      manager.updateTitleOnResize();
    }

    public void componentShown(ComponentEvent e) {
      syncMaximized(e);
    }

    /**
     * A hidden frame leaves the recent list, and if it was active the most recent other window is
     * activated.
     */
    public void componentHidden(ComponentEvent e) {
      IDEInternalFrame frame = (IDEInternalFrame) e.getSource();
      WindowContents contents = frame.getContents();

      if (contents == null) {
        return;
      }

      manager.recentContents.remove(contents);

      if (contents == manager.activeContents &&
          manager.recentContents.size() != 0) {
        manager.activate((WindowContents) manager.recentContents.elementAt(0));
      }
    }
  }

  /**
   * Orders by desktop index, front first, which is the order FilesZOrder is saved in.
   */
  class ZOrderComparator implements Comparator {
    public int compare(Object o1, Object o2) {
      WindowContents w1 = (WindowContents) o1;
      WindowContents w2 = (WindowContents) o2;
      int x1 = desktop.getIndexOf(w1.getFrame());
      int x2 = desktop.getIndexOf(w2.getFrame());

      return x1 - x2;
    }
  }
  /**
   * Delegates to the IDE to refresh the resource editors.
   */
  void refreshResourceEditors() throws IDEError { ide.refreshResourceEditors(); }

  /** Passes the IDE's event timer tick to every open window (WindowContents.updateOnTimer). */
  void updateOnTimer() {
    // Holders without contents are skipped.
    for (int i = 0; i < contentHolders.size(); i++) {
      WindowContents c = ((IDEWindowContentHolder) contentHolders.elementAt(i)).getContents();
      if (c != null) {
        c.updateOnTimer();
      }
    }
  }
}
