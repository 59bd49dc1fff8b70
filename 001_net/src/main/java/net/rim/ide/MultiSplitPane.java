/*
 * Lays out an ordered list of components in a row, or a column when vertical, by nesting
 * JSplitPanes. The first component is joined to the second, and each later component is joined to
 * the pane built so far. add and remove edit the components vector, renumber DockablePane indices
 * from 1 upward, and rebuild the whole tree. Divider positions are kept as fractions in the IDE
 * properties. saveDividerLocations writes them, and each rebuild reads them back.
 */
package net.rim.ide;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

class MultiSplitPane extends JPanel implements Dockable {
    /**
     * Ordered children. The only direct Swing child of this panel is root.
     */
    private Vector components;
    /**
     * dividers[i] separates components 0 through i from component i+1.
     */
    private JSplitPane[] dividers;
    private JComponent root;
    private boolean vertical;
    private String name;
    private IDE ide;

    MultiSplitPane(String name, IDE ide, boolean vertical) {
        super(new BorderLayout());
        this.name = name;
        this.ide = ide;

        components = new Vector();
        this.vertical = vertical;
    }

    /**
     * The key includes the divider count, so each layout size keeps its own positions. Example:
     * name "Bottom", i = 1, three dividers gives "DividerBottom_1_3". Must not be called while
     * dividers is null.
     */
    String dividerKey(int i) {
        return "Divider" + name + "_" + i + "_" + dividers.length;
    }

    void saveDividerLocations() {
        if(dividers == null)
            return;

        IDEProperties properties = ide.getProperties();
        for(int i = 0; i < dividers.length; i++) {
            JSplitPane pane = dividers[i];
            double dividerLocation;
            if(vertical) {
                // Fraction = first component's size / (pane size − divider size). Example: top
                // height 190, pane height 405, divider 5 gives 190 / 400 = 0.475.
                dividerLocation = pane.getTopComponent().getSize().getHeight() / (pane.getHeight() - pane.getDividerSize());
            } else {
                dividerLocation = pane.getLeftComponent().getSize().getWidth() / (pane.getWidth() - pane.getDividerSize());
            }
            properties.setDouble(dividerKey(i), dividerLocation);
        }
    }

    /**
     * Applies a fractional divider location later on the event thread. JSplitPane computes a
     * proportional location from the pane's current size, which a just-built pane may not have
     * yet.
     */
    static class DividerLocationSetter implements Runnable {
        JSplitPane pane;
        double location;
        DividerLocationSetter(JSplitPane pane, double dividerLocation) {
            this.pane = pane;
            location = dividerLocation;
        }

        public void run() {
            pane.setDividerLocation(location);
        }
    }

    private void rebuildSplitPanes() {
        if(root != null) {
            // super.remove is used because this class's remove(Component) only edits the vector.
            super.remove(root);
        }

        switch(components.size()) {
            case 0:
                dividers = new JSplitPane[0];
                root = null;
                break;
            case 1:
                dividers = new JSplitPane[0];
                root = (JComponent)components.elementAt(0);
                break;
            default:
                dividers = new JSplitPane[components.size() - 1];
                root = (JComponent)components.elementAt(0);

                // Zero preferred sizes keep children from driving the split positions, leaving
                // them to the fractions set below.
                Dimension d = new Dimension(0, 0);

                for(int i = 1; i < components.size(); i++) {
                    JComponent comp = (JComponent)components.elementAt(i);
                    root.setPreferredSize(d);
                    comp.setPreferredSize(d);
                    // For A, B, C this ends with root = split(split(A, B), C). dividers[0] sits
                    // between A and B, and dividers[1] sits between AB and C.
                    JSplitPane splitPane = new JSplitPane(vertical ? JSplitPane.VERTICAL_SPLIT : JSplitPane.HORIZONTAL_SPLIT, root, comp);
                    splitPane.setBorder(null);
                    splitPane.setDividerSize(5);
                    dividers[i - 1] = splitPane;
                    root = splitPane;
                }
                break;
        }

        setVisible(false);

        if(root != null) {
            // With BorderLayout, root goes in the center and fills the panel.
            super.add(root);
        }

        IDEProperties properties = ide.getProperties();
        for(int i = 0; i < dividers.length; i++) {
            JSplitPane pane = dividers[i];

            double dividerLocation = properties.getDouble(dividerKey(i));
            // A stored 0.0 counts as unset. The default (i+1)/(i+2) gives equal shares: 1/2 for
            // the first divider, 2/3 for the second.
            if(dividerLocation == 0.0)
                dividerLocation = (double)(i + 1) / (i + 2);

            // Any stored value outside 0 to 1 falls back to the middle.
            if(dividerLocation < 0.0 || dividerLocation > 1.0) {
                dividerLocation = 0.5;
            }

            // The resize weight equals the fraction, so extra space is shared in the same ratio as
            // the current split.
            pane.setResizeWeight(dividerLocation);
            SwingUtilities.invokeLater(new DividerLocationSetter(pane, dividerLocation));
        }

        setVisible(true);
    }

    /**
     * Keeps this panel's size along the split direction. Across it, the size becomes the largest
     * docking size among the children. Every child must be Dockable, and null entries are skipped.
     */
    public Dimension getDockingSize() {
        Dimension d = getSize();
        int max = 0;
        for(int i = 0; i < components.size(); i++) {
            Dockable comp = (Dockable)components.elementAt(i);
            if(comp == null)
                continue;
            Dimension ds = comp.getDockingSize();
            // go perpendicular to the split pane
            if(vertical) {
                if(ds.width > max)
                    max = ds.width;
            } else {
                if(ds.height > max)
                    max = ds.height;
            }
        }
        if(vertical) {
            d.width = max;
        } else {
            d.height = max;
        }
        return d;
    }

    /**
     * 0 appends at the end, any other value is treated
     * as 1-based index into components.  Consistent with
     * DockablePane.getIndex().
     */
    public Component add(Component c, int index) {
        int result;
        if(index == 0) {
            components.add(c);
            // Index examples: 0 appends, 1 inserts at the front, and anything above size + 1 is
            // clamped to append.
            result = components.size() - 1;;
        } else {
            index--;
            if(index > components.size()) {
                index = components.size();
            }
            components.insertElementAt(c, index);
            result = index;
        }

        // Components from the insertion point onward shifted by one, so their 1-based indices are
        // rewritten.
        for(int j = result; j < components.size(); j++) {
            Component comp = (Component)components.elementAt(j);
            if(comp instanceof DockablePane) {
                ((DockablePane)comp).setIndex(j + 1);
            }
        }

        rebuildSplitPanes();
        return c;
    }

    /**
     * Returns a 1-based position: the first component whose midpoint lies past p, or size + 1 if p
     * is past them all. Passed to add, size + 1 appends. Example: with two components and p before
     * the second's midpoint, it returns 2.
     */
    public int getDockingIndex(Point p) {
        int i;
        for(i = 0; i < components.size(); i++) {
            Component comp = (Component)components.elementAt(i);
            if(vertical) {
                if(p.y < comp.getY() + comp.getHeight() / 2)
                    break;
            } else {
                if(p.x < comp.getX() + comp.getWidth() / 2)
                    break;
            }
        }
        return i + 1;
    }

    public void remove(Component c) {
        int index = components.indexOf(c);
        // A component not in the list is ignored, and nothing is rebuilt.
        if(index == -1)
            return;
        components.remove(index);

        // reset indexes of later components
        for(int j = index; j < components.size(); j++) {
            Component comp = (Component)components.elementAt(j);
            if(comp instanceof DockablePane) {
                ((DockablePane)comp).setIndex(j + 1);
            }
        }

        rebuildSplitPanes();
    }

    public boolean contains(Component c) {
        return components.contains(c);
    }

    /**
     * Returns the listed components rather than the Swing children, which would be only root.
     */
    public Component[] getComponents() {
        Component[] result = new Component[components.size()];
        for(int i = 0; i < result.length; i++) {
            result[i] = (Component)components.elementAt(i);
        }
        return result;
    }

    public int getActualComponentCount() {
        return components.size();
    }
}
