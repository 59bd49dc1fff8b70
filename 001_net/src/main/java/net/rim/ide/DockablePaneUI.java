package net.rim.ide;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicToolBarUI;

/**
 * Delegate of a DockablePane: docks the pane on the side of its DockingTarget named by its
 * constraint, or shows it in a window of its own while the constraint is FLOATING. Dragging the
 * pane's handle floats it; dropping it on a side of the target docks it there. A small X in the
 * top right corner closes it.
 */
public class DockablePaneUI extends BasicToolBarUI {
  /**
   * Side in pixels of the square close box.
   */
  private static final int X_SIZE = 9;

  private DockablePane pane;
  private JDialog floatingWindow;
  private Point floatingLocation = new Point(100, 100);
  private boolean shown;
  private MouseAdapter closeListener;
  private boolean dropping;

  public static ComponentUI createUI(JComponent c) {
    return new DockablePaneUI();
  }

  public void installUI(JComponent c) {
    pane = (DockablePane) c;
    super.installUI(c);
    closeListener = new MouseAdapter() {
      public void mouseReleased(MouseEvent e) {
        // Fires on release only, and only inside the box.
        if (getCloseBox().contains(e.getPoint())) {
          pane.fireDockablePaneClosing();
        }
      }
    };
    pane.addMouseListener(closeListener);
  }

  public void uninstallUI(JComponent c) {
    pane.removeMouseListener(closeListener);
    super.uninstallUI(c);
  }

  /**
   * Locations set while the pane sits in a side of the target are layout positions, not screen
   * positions, and are not kept; a drop sets a screen position.
   */
  public void setFloatingLocation(int x, int y) {
    // dropping is true only inside floatAt, around its call here.
    if (dropping || pane.getParent() == null || isFloating()) {
      floatingLocation = new Point(x, y);
    }
  }

  public boolean isFloating() {
    return DockablePane.FLOATING.equals(pane.getConstraint());
  }

  void setVisible(boolean v) {
    // shown keeps the pane from being added twice or removed when it was never added.
    if (v == shown) {
      return;
    }
    shown = v;
    DockingTarget target = pane.getDockingTarget();
    if (isFloating()) {
      if (v) {
        JDialog w = getFloatingWindow();
        w.getContentPane().add(pane);
        // The window is at least 100 by 80, so a pane of size 0 by 0 still gets a 100 by 80
        // window.
        w.setBounds(floatingLocation.x, floatingLocation.y, Math.max(pane.getWidth(), 100),
            Math.max(pane.getHeight(), 80));
        target.addFloatingComponent(pane);
        w.setVisible(true);
      } else {
        target.removeFloatingComponent(pane);
        // There is no window if the pane was never shown floating.
        if (floatingWindow != null) {
          floatingWindow.setVisible(false);
          floatingWindow.getContentPane().remove(pane);
        }
      }
    } else if (v) {
      target.add(pane, pane.getConstraint());
    } else {
      target.remove(pane);
    }
    target.revalidate();
    target.repaint();
  }

  /**
   * Floats the pane at the floating location, or docks it: on the side of the target that p (in
   * the target's coordinates) falls on, else on the side it was last docked on.
   */
  public void setFloating(boolean b, Point p) {
    if (b == isFloating()) {
      return;
    }
    // A hidden pane takes the new constraint but stays hidden.
    boolean wasShown = shown;
    // Hide under the old constraint: setVisible removes the pane from the window or the side that
    // isFloating names, so changing the constraint first would remove it from the wrong place.
    setVisible(false);
    if (b) {
      pane.setConstraint(DockablePane.FLOATING);
    } else {
      DockingTarget target = pane.getDockingTarget();
      // With p null, or a point on no side, the pane docks on the side it was last docked on.
      String side = p == null ? null : target.getDockingSide(p, new Point(), pane.getSize(), null);
      if (side == null) {
        side = pane.getLastDockedConstraint();
      } else {
        // The drop index is set only when a side was hit.
        pane.setIndex(target.getDropIndex(side, p));
      }
      pane.setConstraint(side);
    }
    setVisible(wasShown);
  }

  public boolean canDock(Component c, Point p) {
    // p is in c's coordinates and must be converted to the target's before the side test.
    return p != null && pane.getDockingTarget().getDockingSide(SwingUtilities.convertPoint(c, p, pane.getDockingTarget()),
        new Point(), pane.getSize(), null) != null;
  }

  /**
   * The pane moves only when the drag ends, in floatAt.
   */
  protected void dragTo(Point position, Point origin) {
  }

  /**
   * A drop on a side of the target docks the pane there; anywhere else it floats with its
   * window's corner at the drop point.
   */
  protected void floatAt(Point position, Point origin) {
    DockingTarget target = pane.getDockingTarget();
    // The drag origin plus the position relative to it gives the drop point on the screen.
    Point global = new Point(origin.x + position.x, origin.y + position.y);
    Point p = new Point(global);
    SwingUtilities.convertPointFromScreen(p, target);
    if (target.getDockingSide(p, new Point(), pane.getSize(), null) != null) {
      if (isFloating()) {
        setFloating(false, p);
      } else {
        // Moving between sides: hide under the old side before the constraint changes, as in
        // setFloating.
        setVisible(false);
        pane.setConstraint(target.getDockingSide(p, new Point(), pane.getSize(), null));
        pane.setIndex(target.getDropIndex(pane.getConstraint(), p));
        setVisible(true);
      }
    } else {
      // Lets setFloatingLocation keep the screen point while the pane is still docked; finally
      // clears the flag even if the call throws.
      dropping = true;
      try {
        setFloatingLocation(global.x, global.y);
      } finally {
        dropping = false;
      }
      if (isFloating()) {
        // Already floating: only the window moves.
        floatingWindow.setLocation(global);
      } else {
        setFloating(true, null);
      }
    }
  }

  void dispose() {
    setVisible(false);
    if (floatingWindow != null) {
      floatingWindow.dispose();
      floatingWindow = null;
    }
  }

  // In the handle area: the top right corner of a vertical pane, the top left of a horizontal one.
  private Rectangle getCloseBox() {
    if (pane.getOrientation() == JToolBar.HORIZONTAL) {
      return new Rectangle(2, 3, X_SIZE, X_SIZE);
    }
    // Width 120 gives a box at x 107, 4 pixels in from the right edge.
    return new Rectangle(pane.getWidth() - X_SIZE - 4, 3, X_SIZE, X_SIZE);
  }

  void paintX(Graphics g) {
    Rectangle r = getCloseBox();
    g.setColor(Color.darkGray);
    g.drawRect(r.x, r.y, r.width, r.height);
    // The diagonals are inset 2 pixels from the box's edges.
    g.drawLine(r.x + 2, r.y + 2, r.x + r.width - 2, r.y + r.height - 2);
    g.drawLine(r.x + 2, r.y + r.height - 2, r.x + r.width - 2, r.y + 2);
  }

  private JDialog getFloatingWindow() {
    if (floatingWindow == null) {
      Window owner = SwingUtilities.getWindowAncestor(pane.getDockingTarget());
      // The dialog is owned by the IDE frame when there is one, else it has no owner.
      floatingWindow = owner instanceof JFrame ? new JDialog((JFrame) owner) : new JDialog();
      floatingWindow.setTitle(pane.getName());
      // Closing the window does not hide it; the close goes to the pane's listeners, who decide,
      // so shown stays in step.
      floatingWindow.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
      floatingWindow.addWindowListener(new WindowAdapter() {
        public void windowClosing(WindowEvent e) {
          pane.fireDockablePaneClosing();
        }
      });
      ((Container) floatingWindow.getContentPane()).setLayout(new java.awt.BorderLayout());
    }
    return floatingWindow;
  }
}
