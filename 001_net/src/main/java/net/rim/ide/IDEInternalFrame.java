package net.rim.ide;

import java.awt.Container;
import java.beans.PropertyVetoException;

import javax.swing.ImageIcon;
import javax.swing.JInternalFrame;
import javax.swing.event.InternalFrameEvent;

/**
 * This class contains the window provided by the window manager.
 */

class IDEInternalFrame
    extends JInternalFrame
    implements IDEWindowContentHolder
{
    IDEInternalFrame(IDE ide, String name, String title)
    {
        // Title, then resizable, closable, maximizable and iconifiable, all enabled.
        super(title, true, true, true, true);

        // Paired with the decrement in finalize, so the counter tracks frames not yet finalized,
        // not frames still open.
        instanceCounter.add(1);

        this.ide = ide;
        frameName = name;

        // For a name "X" the image looked up is "wX.gif"; if none loads, the logo icon is used.
        String icon_path = "w" + name + ".gif";
        ImageIcon img = this.ide.loadImage(icon_path);

        if (img == null) {
            // fall back to the default IDE icon
            img = this.ide.getLogoIcon();
        }
        setFrameIcon(img);
    }

    public void finalize() throws Throwable
    {
        instanceCounter.add( - 1);
        super.finalize();
    }

    public String getNameOfFrame()
    {
        return frameName;
    }

    public void clearContents()
    {
        // No-op when no contents are set, so repeated calls are harmless.
        if (contents == null) {
            return;
        }

        Container container = getContentPane();
        container.remove(contents.getPanel());
        container.removeMouseListener(contents.getMouseListener());
        contents = null;
    }

    public void setContents(WindowContents contents)
    {
        // contents must be non-null, since it is dereferenced right after being stored. The
        // content pane's parent is then validated so the newly added panel is laid out.
        this.contents = contents;
        Container container = getContentPane();
        container.add(this.contents.getPanel());
        container.getParent().validate();
        if (contents.getMouseListener() != null) {
            container.addMouseListener(contents.getMouseListener());
        }
    }

    public WindowContents getContents()
    {
        return contents;
    }

    /**
     * Sets this frame to be either iconified or restored. A maximized frame
     * is restored to normal size before it is iconified.
     * @param b boolean
     * @throws PropertyVetoException if the change is vetoed
     */
    public void setIcon(boolean b) throws PropertyVetoException
    {
        // A maximized frame is restored first. A veto from setMaximum propagates, and the frame is
        // not iconified.
        if (b)
            setMaximum(false);

        super.setIcon(b);
    }

    /**
     * Sets the selection state of this internal frame.
     * A selected frame is made visible and, if iconified, restored
     * through the window manager first.
     */
    public void setSelected(boolean selected)
    {
        if (selected) {
            setVisible(true);
            // An iconified frame is restored through the window manager before selection is
            // requested.
            if(isIcon())
                ide.getWindowManager().setIconSafe(this,false);

            // Vetoes are swallowed, so the frame may silently stay in its previous state; this
            // override declares no exception.
            try {
                super.setSelected(true);
            }
            catch (PropertyVetoException pve) {
            }
            repaint();
        }
        else {
            try {
                super.setSelected(false);
            }
            catch (PropertyVetoException pve) {
            }
            repaint();
        }
    }

    /**
     * Fires InternalFrameEvent.INTERNAL_FRAME_CLOSING for this internal frame
     */
    public void fireClosing()
    {
        // Only notifies listeners; this call itself does not close or dispose the frame.
        fireInternalFrameEvent(InternalFrameEvent.INTERNAL_FRAME_CLOSING);
    }

    private String frameName;

    private WindowContents contents;

    private IDE ide;

    private static ObjectCounter instanceCounter = new ObjectCounter(
        "IDEInternalFrame");

}
