/*
 * Lays out a center component with up to four MultiSplitPanes, one for each side, indexed in SIDES
 * order. Adding a component with a side constraint inserts it into that side's split pane. The
 * split pane itself joins the border layout only when it gets its first component and leaves once
 * it is empty. During a drag, getDockingSide picks the side under a point and fills a preview
 * rectangle, while getDropIndex finds the insert position within that side. Floating components
 * are kept in a separate list and returned for the "Floating" constraint.
 */
package net.rim.ide;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

public class DockingTarget extends BorderSplitPanel {
  /**
   * The order fixes the index of panes[i]: indexes 0 and 3 (North, South) are horizontal strips,
   * and 1 and 2 (West, East) are vertical.
   */
  private static final String[] SIDES = { "North", "West", "East", "South" };

  public DockingTarget(IDE ide) {
    this.ide = ide;
    panes = new MultiSplitPane[4];
    panes[0] = new MultiSplitPane("North", ide, false);
    panes[1] = new MultiSplitPane("West", ide, true);
    panes[2] = new MultiSplitPane("East", ide, true);
    panes[3] = new MultiSplitPane("South", ide, false);
    floatingComponents = new Vector();
  }

  /**
   * Despite the name, this only saves the divider locations of all four side panes.
   */
  void revalidateAll() {
    panes[0].saveDividerLocations();
    panes[1].saveDividerLocations();
    panes[2].saveDividerLocations();
    panes[3].saveDividerLocations();
  }

  /**
   * Returns -1 for anything that is not a side, including "Center" and "Floating".
   */
  private int sideIndex(Object constraint) {
    for (int i = 0; i < SIDES.length; i++) {
      if (constraint.equals(SIDES[i])) {
        return i;
      }
    }
    return -1;
  }

  private int indexOfPane(Component comp) {
    for (int i = 0; i < panes.length; i++) {
      if (panes[i].contains(comp)) {
        return i;
      }
    }
    return -1;
  }

  public Component add(Component comp) {
    add(comp, "Center");
    return comp;
  }

  public void add(Component comp, Object constraint) {
    // A null or "Center" constraint replaces the tracked center component.
    if ((constraint == null) || constraint.equals("Center")) {
      centerComponent = comp;
      super.add(comp, constraint);
      return;
    }
    // An unknown constraint gives -1 here, and panes[-1] throws ArrayIndexOutOfBoundsException.
    int p = sideIndex(constraint);
    MultiSplitPane pane = panes[p];
    int index = 0;
    if (comp instanceof DockablePane) {
      ((DockablePane) comp).setOrientation((p == 0 || p == 3 ? 0 : 1));
      index = ((DockablePane) comp).getLastIndex();
    }

    pane.add(comp, index);
    // The split pane is added to the border layout only when it receives its first component.
    // Later adds reuse it.
    if (pane.getActualComponentCount() == 1) {
      super.add(pane, SIDES[p]);
    }
  }

  public void remove(Component comp) {
    int p = indexOfPane(comp);
    // A component in no side pane can only be the center one. Anything else, including floating
    // components, is ignored here.
    if (p == -1) {
      if (comp == centerComponent) {
        centerComponent = null;
        super.remove(comp);
      }
      return;
    }
    MultiSplitPane pane = panes[p];
    int old = pane.getActualComponentCount();
    pane.remove(comp);
    int n = pane.getActualComponentCount();
    // old != n makes sure something was actually removed before dropping the split pane once it is
    // empty.
    if (old != n && n == 0) {
      super.remove(pane);
    }
  }

  int getDropIndex(Object constraint, Point point) {
    int p = sideIndex(constraint);
    if (p == -1) {
      return 0;
    }
    if (panes[p].getActualComponentCount() == 0) {
      return 0;
    }

    // Moves the point into the side pane's coordinates through screen offsets. Example: this panel
    // at (100,50), pane at (100,300), point (20,260) gives (20,10).
    Point thisOnScreen = getLocationOnScreen();
    Point paneOnScreen = panes[p].getLocationOnScreen();
    Point pointOnPane = new Point(point.x + thisOnScreen.x - paneOnScreen.x, point.y + thisOnScreen.y - paneOnScreen.y);
    return panes[p].getDockingIndex(pointOnPane);
  }

  private static final int MIN_SIDE_SIZE = 40;

  private int sideSize(Object constraint) {
    for (int i = 0; i < SIDES.length; i++) {
      if (constraint.equals(SIDES[i])) {
        // Thickness is height for North and South and width for West and East. An empty side
        // returns -1.
        return panes[i].getComponentCount() > 0 ? ((i == 0 || i == 3) ? panes[i].getHeight() : panes[i].getWidth()) : -1;
      }
    }
    return -1;
  }

  /**
   * p is in this panel's coordinates. Sides are tested North, South, West, East. A later test runs
   * only while the last matched side is empty, so an occupied side keeps the match. An empty side
   * gets a 40-pixel hot zone. Example: height 600, South empty, p.y 570 > 560 gives South.
   */
  String getDockingSide(Point p, Point offset, Dimension dim, Rectangle dockingRect) {
    String result = null;
    if (contains(p)) {
      int dsn = sideSize("North");
      int dss = sideSize("South");
      int dsw = sideSize("West");
      int dse = sideSize("East");
      boolean noN = false;
      boolean noS = false;
      boolean noW = false;
      boolean noE = false;
      boolean emptySide = true;
      boolean horizontal = false;
      boolean bottomOrRight = false;
      if (dsn == -1) {
        noN = true;
        dsn = MIN_SIDE_SIZE;
      }
      if (dss == -1) {
        noS = true;
        dss = MIN_SIDE_SIZE;
      }
      if (dsw == -1) {
        noW = true;
        dsw = MIN_SIDE_SIZE;
      }
      if (dse == -1) {
        noE = true;
        dse = MIN_SIDE_SIZE;
      }
      if (emptySide && p.y < dsn) {
        result = "North";
        emptySide = noN;
        horizontal = true;
        bottomOrRight = false;
      }
      if (emptySide && p.y > getHeight() - dss) {
        result = "South";
        emptySide = noS;
        horizontal = true;
        bottomOrRight = true;
      }
      if (emptySide && p.x < dsw) {
        result = "West";
        emptySide = noW;
        horizontal = false;
        bottomOrRight = false;
      }
      if (emptySide && p.x > getWidth() - dse) {
        result = "East";
        emptySide = noE;
        horizontal = false;
        bottomOrRight = true;
      }
      if (result != null && dockingRect != null) {
        int x = 1;
        int y = 1;
        int w, h;
        if (horizontal) {
          int minU = 1;
          int maxU = getWidth() - 1;
          // On an empty side the preview spans the width inside 1-pixel margins. Its height is
          // dim.height, limited to between 40 and half the free height. Example: height 600, dsn
          // 100, dss 40 gives (600-100-40+40)/2 = 250, so a 300-pixel pane gets 250.
          if (emptySide) {
            x = minU;
            w = maxU - minU;
            h = Math.max(MIN_SIDE_SIZE, Math.min(dim.height, (getHeight() - dsn - dss + MIN_SIDE_SIZE) / 2));
          } else {
            // On an occupied side the preview keeps the side's thickness and the dragged width. x
            // follows the pointer minus the grab offset and is clamped into [1, width-1].
            h = bottomOrRight ? dss : dsn;
            w = dim.width;
            x = p.x - offset.x;
            if (x < minU) {
              x = minU;
            }
            if (x + w > maxU) {
              if (w > maxU - minU) {
                w = maxU - minU;
              }
              x = maxU - w;
            }
          }
          if (bottomOrRight) {
            y = getHeight() - h - 1;
          }
        } else {
          // West and East previews are limited to the center component's vertical span, so this
          // path needs a center component.
          int minV = centerComponent.getLocationOnScreen().y - getLocationOnScreen().y;
          int maxV = minV + centerComponent.getHeight();
          if (emptySide) {
            y = minV;
            h = maxV - minV;
            w = Math.max(MIN_SIDE_SIZE, Math.min(dim.width, (getWidth() - dsw - dse + MIN_SIDE_SIZE) / 2));
          } else {
            w = bottomOrRight ? dse : dsw;
            h = dim.height;
            y = p.y - offset.y;
            if (y < minV) {
              y = minV;
            }
            if (y + h > maxV) {
              if (h > maxV - minV) {
                h = maxV - minV;
              }
              y = maxV - h;
            }
          }
          if (bottomOrRight) {
            x = getWidth() - w - 1;
          }
        }
        // The result is written into the caller's rectangle.
        dockingRect.setBounds(x, y, w, h);
      }
    }
    return result;
  }

  void addFloatingComponent(Component comp) {
    // Duplicates are skipped.
    if (!floatingComponents.contains(comp)) {
      floatingComponents.add(comp);
    }
  }

  void removeFloatingComponent(Component comp) {
    floatingComponents.remove(comp);
  }

  private Component[] getFloatingComponents() {
    Component[] result = new Component[floatingComponents.size()];
    for (int i = 0; i < result.length; i++) {
      result[i] = (Component) floatingComponents.elementAt(i);
    }
    return result;
  }

  public Component[] getComponents(Object constraint) {
    if (constraint.equals("Floating")) {
      return getFloatingComponents();
    }
    int p = sideIndex(constraint);
    // Any constraint other than "Floating" or a side, such as "Center", gives null.
    if (p >= 0 && p < 4) {
      return panes[p].getComponents();
    }
    return null;
  }

  private MultiSplitPane[] panes;

  private Component centerComponent;

  private Component pendingComponent;

  private Vector floatingComponents;

  private IDE ide;
}
