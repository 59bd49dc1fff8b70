/*
 * Provides a toolbar-based pane that can dock on one side of a DockingTarget or float. It keeps
 * its current side and its last docked side, plus a position index that DockingTarget.add reads
 * through getLastIndex. Floating state, painting of the extra border mark, visibility and disposal
 * are handed to the DockablePaneUI returned by getUI(). A mouse listener installed over the whole
 * component tree hides the active popup on press and calls activate() on a single-click release.
 * getPanel, activate and setSelected are empty hooks for subclasses.
 */
package net.rim.ide;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.JToolBar;
import javax.swing.event.MouseInputListener;

public class DockablePane extends JToolBar implements Dockable {

  /**
   * Live-instance count: the constructor adds one and finalize subtracts one.
   */
  static private ObjectCounter instanceCounter = new ObjectCounter("DockablePane");

  public void finalize() throws Throwable {
    instanceCounter.add(-1);
    super.finalize();
  }

  public final static String NORTH = "North";

  public final static String SOUTH = "South";

  public final static String EAST = "East";

  public final static String WEST = "West";

  public final static String FLOATING = "Floating";

  private DockingTarget dockingTarget;

  private String constraint = NORTH;

  /**
   * Only ever updated from docked sides, never Floating, so it records where a floating pane was
   * last docked.
   */
  private String lastDockedConstraint = NORTH;

  private Vector listeners;

  private int index;

  private ActivationListener activationListener;

  private javax.swing.ImageIcon icon;

  protected IDE ide;

  public DockablePane(IDE ide, String displayName, DockingTarget dt) {
    super(displayName);
    instanceCounter.add(1);
    setLayout(new BorderLayout());
    this.ide = ide;
    dockingTarget = dt;
    listeners = new Vector();
    activationListener = new ActivationListener();
  }

  javax.swing.ImageIcon getIcon() {
    return icon;
  }

  void setIcon(javax.swing.ImageIcon icon0) {
    icon = icon0;
  }

  public String getUIClassID() {
    return "DockablePaneUI";
  }

  /**
   * Recurses depth-first, attaching the listener to the children before the component itself. A
   * null component, such as the default getPanel() result, is skipped.
   */
  private void addActivationListeners(java.awt.Component component) {
    if (component == null) {
      return;
    }
    if (component instanceof Container) {
      Container container = (Container) component;
      java.awt.Component[] components = container.getComponents();
      // Then add listeners to children components:
      for (int i = 0; i < components.length; i++) {
        addActivationListeners(components[i]);
      }
    }
    component.addMouseListener(activationListener);
  }

  /** Adds the activation mouse listener to this pane, its panel
       and all their child components.
       */
  public void installComponentListeners() {
    addActivationListeners(this);
    addActivationListeners(getPanel());
  }

  /**
   * The base pane has no content panel. Subclasses that have one override this so
   * installComponentListeners reaches it.
   */
  public JPanel getPanel() {
    return null;
  }

  public void activate() {
  }

  public void setSelected(boolean selected) {
  }

  public DockingTarget getDockingTarget() {
    return dockingTarget;
  }

  public Dimension getDockingSize() {
    return getSize();
  }

  public class ActivationListener implements MouseInputListener {
    public void mouseClicked(MouseEvent event) {
    }

    public void mousePressed(MouseEvent event) {
      ide.getWindowManager().hideActivePopup();
    }

    public void mouseReleased(MouseEvent event) {
      // Only a single-click release activates the pane. For a double click, the second release has
      // click count 2 and is ignored.
      if (event.getClickCount() == 1) {
        activate();
      }
    }

    public void mouseEntered(MouseEvent event) {
    }

    public void mouseExited(MouseEvent event) {
    }

    public void mouseDragged(MouseEvent event) {
    }

    public void mouseMoved(MouseEvent event) {
    }
  }

  public void setBounds(int x, int y, int w, int h) {
    super.setBounds(x, y, w, h);
    // Only a position with both x and y nonzero is passed to the UI as the floating location.
    // Every call then makes the docking target save its divider locations.
    if ((x != 0) && (y != 0)) {
      ((DockablePaneUI) getUI()).setFloatingLocation(x, y);
    }
    dockingTarget.revalidateAll();
  }

  /**
       * Returns true if the docking pane is currently floating.
       */
  public boolean isFloating() {
    return ((DockablePaneUI) getUI()).isFloating();
  }

  /**
   * Only asks the docking target to save divider locations. The requested width and height are not
   * applied here.
   */
  public void setSize(int w, int h) {
    dockingTarget.revalidateAll();
  }

  /**
   * Strings other than the five side constants are ignored, leaving the constraint unchanged. A
   * null argument throws NullPointerException.
   */
  public void setConstraint(String constraint0) {
    if ((!constraint0.equals(NORTH)) && (!constraint0.equals(SOUTH)) && (!constraint0.equals(EAST)) && (!constraint0.equals(WEST))
        && (!constraint0.equals(FLOATING))) {
      return;
    }
    constraint = constraint0;
    if (!constraint.equals(FLOATING)) {
      lastDockedConstraint = constraint;
    }
  }

  public String getConstraint() {
    return constraint;
  }

  String getLastDockedConstraint() {
    return lastDockedConstraint;
  }

  public void setIndex(int index0) {
    index = index0;
  }

  /**
   * Returns the value from setIndex. DockingTarget.add uses it as the insert position within a
   * side's split pane.
   */
  public int getLastIndex() {
    return index;
  }

  public void dispose() {
    ((DockablePaneUI) getUI()).dispose();
  }

  public void addDockablePaneListener(DockablePaneListener listener) {
    listeners.addElement(listener);
  }

  public void removeDockablePaneListener(DockablePaneListener listener) {
    listeners.removeElement(listener);
  }

  public void fireDockablePaneClosing() {
    DockablePaneEvent event = new DockablePaneEvent(this);
    // Listeners are notified in the order they were added.
    for (int i = 0; i < listeners.size(); i++) {
      DockablePaneListener listener = (DockablePaneListener) listeners.elementAt(i);
      listener.dockablePaneClosing(event);
    }
  }

  protected void paintBorder(java.awt.Graphics graphics) {
    // The normal toolbar border is painted first, then the UI draws its paintX mark over it.
    super.paintBorder(graphics);
    ((DockablePaneUI) getUI()).paintX(graphics);
  }

  /** Delegates visibility to the UI. */
  public void setVisible(boolean v) {
    ((DockablePaneUI) getUI()).setVisible(v);
  }

}
