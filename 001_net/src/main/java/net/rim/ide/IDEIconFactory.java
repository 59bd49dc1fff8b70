/*
 * Builds small Swing icons for an IDE tree: a package folder, markers for incomplete or problem
 * nodes, class and interface badges, and member protection markers. Each icon is painted pixel by
 * pixel with Graphics lines and rectangles. Every getter looks up a string key in one shared
 * Hashtable while holding that table's lock, and creates and stores an icon only when the key is
 * missing, so equal inputs return the same instance. Class icons pair a type badge in a left slot
 * with a protection icon in a right slot, and the protection icon comes through the same cache.
 * Fill colors are darkened in quarter steps by shade to give a raised look.
 */
package net.rim.ide;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.util.Hashtable;

import javax.swing.Icon;

/**
 * This class produces Icons for class members.
 */

class IDEIconFactory
{
    /**
     * Shared by every getter and by the CompositeMemberIcon constructor. Every read and write
     * happens inside a synchronized block on this table, so the check and the put are one atomic
     * step. Keys are either a fixed word ("incomplete", "bad", "package") or a prefix followed by
     * hex attribute bits and "true"/"false".
     */
    private static Hashtable iconCache = new Hashtable();

    /**
     * Returns an Icon to use for indicating a class/package that is
     * incomplete. Uses instance caching.
     */
    static Icon getIncompleteIcon()
    {
        // The lock covers both the lookup and the put, so two threads cannot each build and store
        // their own "incomplete" icon; the later one would replace the instance the first caller
        // already received.
        synchronized (iconCache) {
            Icon result = (Icon) iconCache.get("incomplete");
            if (result == null) {
                result = new IncompleteIcon();
                iconCache.put("incomplete", result);
            }
            return result;
        }
    }

    /**
     * Returns an Icon to use for indicating a class/package that has problems.
     * Uses instance caching.
     */
    static Icon getBadIcon()
    {
        synchronized (iconCache) {
            Icon result = (Icon) iconCache.get("bad");
            if (result == null) {
                result = new BadIcon();
                iconCache.put("bad", result);
            }
            return result;
        }
    }

    /**
     * Returns an Icon to use for indicating a package. Uses instance caching.
     */
    static Icon getPackageIcon()
    {
        synchronized (iconCache) {
            Icon result = (Icon) iconCache.get("package");
            if (result == null) {
                result = new PackageFolderIcon();
                iconCache.put("package", result);
            }
            return result;
        }
    }

    /**
     * Returns an Icon to use for a class or interface. Uses instance caching.
     *
     * @param attributes
     * a mask of class attributes
     * @param isInterface
     * <code>true</code> if the node is an interface
     * @param open
     * <code>true</code> if the node should be drawn open
     */
    static Icon getClassIcon(int attributes, boolean isInterface, boolean open)
    {
        if (isInterface)
        {
            // The "iface" prefix is always paired with type 2 and "cls" with type 1, so the prefix
            // alone keeps class and interface entries apart even though the type is not part of
            // the key.
            return createIcon("iface", 2, attributes, open);
        }
        else
        {
            return createIcon("cls", 1, attributes, open);
        }
    }

    /**
     * Returns an Icon to use for indicating a class member's protection. This
     * method takes the attributes of a method or a field to determine the icon.
     * Uses instance caching.
     *
     * @param attributes the protection level of class members
     */
    static Icon getProtectedIcon(int attributes)
    {
        // All three protection getters pass open=true, so they share cache entries:
        // getProtectedFieldIcon(5) and getProtectedMethodIcon(5) both resolve key "prot5true" and
        // return the same instance.
        return createProtectedIcon(attributes, true);
    }

    /**
     * Returns an Icon to use for indicating a field's protection. This method
     * takes the attributes of a field to determine the icon. Uses instance
     * caching.
     *
     * @param attributes
     * the protection level of a field
     */
    static Icon getProtectedFieldIcon(int attributes)
    {
        return createProtectedIcon(attributes, true);
    }

    /**
     * Returns an Icon to use for indicating a method's protection. This method
     * takes the attributes of a method to determine the icon. Uses instance
     * caching.
     * @param attributes
     * the protection level of a method
     */
    static Icon getProtectedMethodIcon(int attributes)
    {
        return createProtectedIcon(attributes, true);
    }

    /**
     * Only the low three attribute bits reach the cache keys and icon choice: bits 0-1 pick the
     * protection look and bit 2 picks a square or round badge. Attributes that differ only above
     * bit 2 therefore share one icon.
     */
    private static final int ATTRIBUTE_MASK = 0x7;
    /**
     * Type codes handed to CompositeMemberIcon to choose its left-hand badge.
     */
    private static final int TYPE_CLASS = 1;
    private static final int TYPE_INTERFACE = 2;
    private static final int TYPE_GREEN = 3;
    private static final int TYPE_RED = 4;
    private static final int TYPE_BLUE = 5;

    private static Icon createIcon(String key, int type, int attributes,
        boolean open)
    {
        synchronized (iconCache) {
            // The key is built from the masked bits and the open flag; for example,
            // createIcon("cls", 1, 0x0D, false) gives 0x0D & 7 = 5, so the key is "cls5false".
            key = (key
                + Integer.toHexString(attributes & ATTRIBUTE_MASK)
                + Boolean.toString(open));
            Icon result = (Icon) iconCache.get(key);
            if (result != null) {
                return result;
            }
            // The constructor calls createProtectedIcon, which locks iconCache again; Java
            // monitors are reentrant, so the same thread continues without blocking.
            result = new CompositeMemberIcon(type, attributes, open);
            iconCache.put(key, result);
            return result;
        }
    }

    private static Icon createProtectedIcon(int attributes, boolean open)
    {
        synchronized (iconCache) {
            // The key includes the masked bits even when open is false, though the closed branch
            // below ignores those bits.
            String key = (
                "prot"
                + Integer.toHexString(attributes & ATTRIBUTE_MASK)
                + Boolean.toString(open));
            Icon result = (Icon) iconCache.get(key);
            if (result != null) {
                return result;
            }

            // A closed request always yields a red LockIcon, whatever the protection bits are.
            if (!open) {
                result = new LockIcon(Color.red);
            } else {
                // the low two bits hold the protection level
                switch (attributes & 3) {
                    // Values 0 and 2 both give a grey decor drawn closed; for example, attributes
                    // 6 gives 6 & 3 = 2. Only value 1 draws it open, and 3 gets red.
                    case 0:
                    case 2:
                        result = new ProtectedDecorIcon(Color.lightGray, false);
                        break;
                    case 1:
                        result = new ProtectedDecorIcon(Color.lightGray, true);
                        break;
                    default:
                        result = new ProtectedDecorIcon(Color.red, false);
                        break;
                }
            }
            iconCache.put(key, result);
            return result;
        }
    }

    /**
     * Outline and highlight colors used by every painter in this class.
     */
    private static Color OUTLINE_COLOR = Color.black;
    private static Color HIGHLIGHT_COLOR = Color.white;

    /**
     * Scales each RGB channel by i/4 using integer division. For yellow (255,255,0), i=3 gives
     * (191,191,0) and i=1 gives (63,63,0). The result is always opaque, and this class only calls
     * it with i of 1 to 3, so channels stay within 0-255.
     */
    private static Color shade(Color c, int i)
    {
        return new Color(c.getRed() * i / 4, c.getGreen()
            * i
            / 4, c.getBlue()
            * i
            / 4);
    }

    /**
     * 7x7 round badge: a black outline, one white highlight pixel at (2,2), the base color at the
     * upper left, and progressively darker shades toward the lower right.
     */
    private static class CircleBadgeIcon implements Icon
    {
        private Color color;

        CircleBadgeIcon(Color color)
        {
            this.color = color;
        }

        public int getIconHeight()
        {
            return 7;
        }

        public int getIconWidth()
        {
            return 7;
        }

        /**
         * Draws at fixed coordinates 0..6, so the caller must translate the Graphics to the icon's
         * origin first.
         */
        protected void paintCircle(Color color, Graphics g)
        {
            g.setColor(IDEIconFactory.HIGHLIGHT_COLOR);
            g.drawLine(2, 2, 2, 2);
            g.setColor(IDEIconFactory.OUTLINE_COLOR);
            g.drawLine(2, 0, 0, 2);
            g.drawLine(4, 0, 6, 2);
            g.drawLine(0, 4, 2, 6);
            g.drawLine(4, 6, 6, 4);
            g.drawLine(3, 0, 3, 0);
            g.drawLine(0, 3, 0, 3);
            g.drawLine(3, 6, 3, 6);
            g.drawLine(6, 3, 6, 3);
            g.setColor(color);
            g.drawLine(1, 2, 2, 3);
            g.drawLine(2, 1, 3, 2);
            g.drawLine(3, 3, 3, 3);
            g.setColor(IDEIconFactory.shade(color, 3));
            g.drawLine(1, 3, 1, 4);
            g.drawLine(2, 4, 3, 4);
            g.drawLine(3, 1, 4, 1);
            g.drawLine(4, 2, 4, 3);
            g.setColor(IDEIconFactory.shade(color, 2));
            g.drawLine(4, 4, 4, 4);
            g.setColor(IDEIconFactory.shade(color, 1));
            g.drawLine(5, 2, 5, 4);
            g.drawLine(2, 5, 4, 5);
        }

        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            // The translate here is undone after painting, which restores the caller's Graphics
            // origin; without this, later painting on the same Graphics would be offset.
            g.translate(x, y);
            paintCircle(color, g);
            g.translate(-x, -y);
        }
    }

    /**
     * 7x7 square badge with the same lighting scheme as the round one.
     */
    private static class SmallBadgeIcon implements Icon
    {

        SmallBadgeIcon(Color color)
        {
            this.color = color;
        }

        /**
         * Leaves color unset; ClassTypeIcon uses this constructor and passes its own colors
         * straight to paintSmallBadge.
         */
        protected SmallBadgeIcon()
        {
        }

        public int getIconHeight()
        {
            return 7;
        }

        public int getIconWidth()
        {
            return 7;
        }

        protected void paintSmallBadge(Color color, Graphics g)
        {
            g.setColor(IDEIconFactory.HIGHLIGHT_COLOR);
            g.drawLine(1, 2, 3, 2);
            g.setColor(IDEIconFactory.OUTLINE_COLOR);
            g.drawLine(0, 2, 0, 6);
            g.drawLine(1, 6, 4, 6);
            g.drawLine(5, 5, 5, 5);
            g.drawLine(6, 4, 6, 1);
            g.drawLine(6, 0, 2, 0);
            g.drawLine(1, 1, 1, 1);
            g.setColor(color);
            g.drawLine(2, 1, 4, 1);
            g.setColor(IDEIconFactory.shade(color, 3));
            g.fillRect(1, 3, 3, 3);
            g.drawLine(4, 2, 5, 1);
            g.setColor(IDEIconFactory.shade(color, 2));
            g.drawLine(4, 3, 4, 5);
            g.setColor(IDEIconFactory.shade(color, 1));
            g.drawLine(5, 2, 5, 4);
        }

        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            g.translate(x, y);
            paintSmallBadge(color, g);
            g.translate(-x, -y);
        }

        private Color color;
    }

    /**
     * 11x11 class or interface badge made of two overlapping square badges plus a third block at
     * the lower left. It is in color for classes and all light grey for interfaces.
     */
    private static class ClassTypeIcon extends SmallBadgeIcon
    {
        ClassTypeIcon(boolean inColor)
        {
            colorful = inColor;
        }

        public int getIconHeight()
        {
            return 11;
        }

        public int getIconWidth()
        {
            return 11;
        }

        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            Color c1, c2, c3;
            if (colorful)
            {
                c1 = Color.yellow;
                c2 = Color.blue;
                c3 = Color.red;
            }
            else
            {
                c1 = c2 = c3 = Color.lightGray;
            }

            // The back badge is painted first at offset (4,4), then the front badge at (0,0), so
            // the front one covers their overlap. This order is what gives the stacked look.
            g.translate(x, y);
            g.translate(4, 4);
            paintSmallBadge(c3, g);
            g.translate(-4, -4);
            paintSmallBadge(c1, g);
            // The third block fills x 1..3, y 7..9 in a darker c2 and has its own outline on the
            // left and bottom edges.
            g.setColor(IDEIconFactory.OUTLINE_COLOR);
            g.drawLine(0, 6, 0, 10);
            g.drawLine(0, 10, 3, 10);
            g.setColor(IDEIconFactory.shade(c2, 3));
            g.fillRect(1, 7, 3, 3);
            g.translate(-x, -y);
        }

        private boolean colorful;
    }

    /**
     * 9x9 protection marker. The body is drawn at offset (2,3) and covers x 2..8, y 3..8. The
     * details cover y 0..2 and x 0..4 when open, or x 3..7 when not open.
     */
    private static class ProtectedDecorIcon implements Icon
    {
        private Color color;
        private boolean open;

        ProtectedDecorIcon(Color color, boolean open)
        {
            this.color = color;
            this.open = open;
        }

        public int getIconHeight()
        {
            return 9;
        }

        public int getIconWidth()
        {
            return 9;
        }

        protected void paintBody(Color c, Graphics g)
        {
            g.setColor(c);
            g.fillRect(1, 1, 5, 4);
            g.setColor(IDEIconFactory.OUTLINE_COLOR);
            g.drawLine(1, 5, 6, 5);
            g.drawLine(6, 5, 6, 1);
            g.drawLine(2, 2, 4, 2);
            g.drawLine(3, 3, 3, 3);
            g.setColor(IDEIconFactory.shade(c, 3));
            g.drawLine(0, 1, 0, 5);
            g.drawLine(1, 0, 5, 0);
        }

        protected void paintDetails(Color c, Graphics g)
        {
            g.setColor(IDEIconFactory.OUTLINE_COLOR);
            g.drawLine(0, 1, 0, 2);
            g.setColor(IDEIconFactory.shade(c, 3));
            g.drawLine(1, 0, 3, 0);
            g.drawLine(4, 1, 4, 2);
            g.setColor(IDEIconFactory.shade(c, 1));
            g.drawLine(1, 2, 1, 2);
            g.drawLine(1, 1, 3, 1);
            g.drawLine(3, 2, 3, 2);
        }

        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            g.translate(x, y);
            g.translate(2, 3);
            paintBody(color, g);
            g.translate(-2, -3);
            // When not open, the details move 3 pixels right to sit above the body; when open they
            // stay at the left edge. The shift is undone afterwards so the final translate(-x, -y)
            // restores the origin.
            if (!open)
            {
                g.translate(3, 0);
            }
            paintDetails(color, g);
            if (!open)
            {
                g.translate(-3, 0);
            }
            g.translate(-x, -y);
        }
    }

    /**
     * 7x11 icon: a filled 5x4 head with a narrow stem below it, outlined in black. It is used for
     * every closed protection request.
     */
    private static class LockIcon implements Icon
    {
        private Color color;

        LockIcon(Color color)
        {
            this.color = color;
        }

        public int getIconHeight()
        {
            return 11;
        }

        public int getIconWidth()
        {
            return 7;
        }

        protected void paintLock(Color c, Graphics g)
        {
            g.setColor(c);
            g.fillRect(1, 1, 5, 4);
            g.fillRect(3, 5, 2, 5);
            g.setColor(IDEIconFactory.OUTLINE_COLOR);
            g.drawLine(1, 0, 5, 0);
            g.drawLine(3, 2, 3, 2);
            g.drawLine(0, 1, 0, 3);
            g.drawLine(6, 1, 6, 3);
            g.drawLine(1, 4, 1, 4);
            g.drawLine(2, 5, 2, 9);
            g.drawLine(3, 10, 5, 8);
            g.drawLine(4, 7, 5, 6);
            g.drawLine(4, 5, 5, 4);
        }

        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            g.translate(x, y);
            paintLock(color, g);
            g.translate(-x, -y);
        }
    }

    /**
     * Lays out two fixed 13x15 slots side by side, 26x15 in total: a type badge on the left and a
     * protection icon on the right.
     */
    private static class CompositeMemberIcon implements Icon
    {
        private Icon leftIcon;
        private Icon rightIcon;

        CompositeMemberIcon(int type, int attributes, boolean open)
        {
            switch (type)
            {
                case TYPE_CLASS:
                    leftIcon = new ClassTypeIcon(true);
                    break;
                case TYPE_INTERFACE:
                    leftIcon = new ClassTypeIcon(false);
                    break;
                case TYPE_GREEN:
                case TYPE_RED:
                case TYPE_BLUE:
                {
                    Color color = null;
                    switch (type) {
                        case TYPE_GREEN:
                            color = Color.green;
                            break;
                        case TYPE_RED:
                            color = Color.red;
                            break;
                        case TYPE_BLUE:
                            color = Color.blue;
                            break;
                    }
                    // Bit 2 of the attributes selects the square badge over the round one for the
                    // colored types.
                    if ((attributes & 4) != 0) {
                        leftIcon = new SmallBadgeIcon(color);
                    }
                    else {
                        leftIcon = new CircleBadgeIcon(color);
                    }
                    break;
                }
            }
            // Taken from the cache, so the right-hand icon is shared with other composites that
            // have the same protection bits and open flag.
            rightIcon = createProtectedIcon(attributes, open);
        }

        public int getIconHeight()
        {
            return SLOT_HEIGHT;
        }

        public int getIconWidth()
        {
            return SLOT_WIDTH * 2;
        }

        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            // Each icon is centered in its slot. An 11x11 ClassTypeIcon lands at (x+1, y+2); a 9x9
            // protection decor lands at (x+13+2, y+3); a 7x11 lock lands at (x+16, y+2). Integer
            // division rounds odd leftover space toward the left and top.
            leftIcon.paintIcon(c,g,x + (SLOT_WIDTH-leftIcon.getIconWidth())/2,
                y + (SLOT_HEIGHT-leftIcon.getIconHeight())/2);
            rightIcon.paintIcon(c,g,x + SLOT_WIDTH +(SLOT_WIDTH-rightIcon.getIconWidth())/2,
                y + (SLOT_HEIGHT-rightIcon.getIconHeight())/2);
        }

        private static final int SLOT_WIDTH = 13;
        private static final int SLOT_HEIGHT = 15;
    }

    /**
     * 13x11 folder, painted in layers: the highlight, the base yellow, three darker shades, and
     * finally the black outline.
     */
    private static class PackageFolderIcon implements Icon
    {
        private static final Color FOLDER_COLOR = Color.yellow;

        public int getIconHeight()
        {
            return 11;
        }

        public int getIconWidth()
        {
            return 13;
        }

        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            g.translate(x, y);
            g.setColor(IDEIconFactory.HIGHLIGHT_COLOR);
            g.drawLine(1, 6, 7, 6);
            g.setColor(FOLDER_COLOR);
            g.drawLine(4, 3, 10, 3);
            g.drawLine(2, 5, 8, 5);
            g.setColor(IDEIconFactory.shade(FOLDER_COLOR, 1));
            g.drawLine(11, 4, 11, 6);
            g.drawLine(9, 6, 9, 8);
            g.setColor(IDEIconFactory.shade(FOLDER_COLOR, 2));
            g.drawLine(11, 3, 8, 6);
            g.drawLine(8, 7, 8, 9);
            g.setColor(IDEIconFactory.shade(FOLDER_COLOR, 3));
            g.fillRect(1, 7, 7, 3);
            // The outline is drawn last so it overwrites any fill pixels it crosses.
            g.setColor(IDEIconFactory.OUTLINE_COLOR);
            g.drawLine(0, 10, 7, 10);
            g.drawLine(8, 10, 12, 6);
            g.drawLine(12, 5, 12, 2);
            g.drawLine(11, 2, 2, 2);
            g.drawLine(0, 9, 0, 6);
            g.drawLine(1, 5, 3, 3);
            g.drawLine(2, 4, 10, 4);
            g.drawLine(10, 5, 10, 7);
            g.drawLine(4, 10, 4, 6);
            g.drawLine(5, 5, 5, 1);
            g.drawLine(7, 3, 7, 1);
            g.drawLine(9, 3, 10, 1);
            g.drawLine(2, 1, 2, 0);
            g.drawLine(3, 0, 4, 0);
            g.drawLine(8, 0, 10, 0);
            g.translate(-x, -y);
        }
    }

    /**
     * Draws three raised 3x3 light grey squares along the bottom (y 7..9) at x 0, 4 and 8, with
     * one-pixel gaps between them.
     */
    private static class IncompleteIcon implements Icon
    {
        IncompleteIcon()
        {
        }

        public int getIconHeight()
        {
            return 11;
        }

        public int getIconWidth()
        {
            return 11;
        }

        public void paintIcon(Component css, Graphics g, int x, int y)
        {
            g.translate(x, y);
            g.setColor(Color.lightGray);
            g.fill3DRect(0, 7, 3, 3, true);
            g.fill3DRect(4, 7, 3, 3, true);
            g.fill3DRect(8, 7, 3, 3, true);
            g.translate(-x, -y);
        }
    }

    /**
     * 11x11 cross: two red diagonals, each edged by black diagonals one and two pixels to either
     * side, plus black corner dots.
     */
    private static class BadIcon implements Icon
    {
        BadIcon()
        {
        }

        public int getIconHeight()
        {
            return 11;
        }

        public int getIconWidth()
        {
            return 11;
        }

        public void paintIcon(Component css, Graphics g, int x, int y)
        {
            g.translate(x, y);
            g.setColor(OUTLINE_COLOR);
            g.drawLine(0, 0, 0, 0);
            g.drawLine(0, 10, 0, 10);
            g.drawLine(10, 0, 10, 0);
            g.drawLine(10, 10, 10, 10);
            g.drawLine(0, 1, 9, 10);
            g.drawLine(0, 2, 8, 10);
            g.drawLine(1, 0, 10, 9);
            g.drawLine(2, 0, 10, 8);
            g.drawLine(0, 9, 9, 0);
            g.drawLine(0, 8, 8, 0);
            g.drawLine(1, 10, 10, 1);
            g.drawLine(2, 10, 10, 2);
            // The red lines are drawn after the black ones so they stay on top where the strokes
            // meet in the middle.
            g.setColor(Color.red);
            g.drawLine(1, 1, 9, 9);
            g.drawLine(1, 9, 9, 1);
            g.translate(-x, -y);
        }
    }
}
