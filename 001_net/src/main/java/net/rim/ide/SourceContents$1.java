/*
 * Mouse listener for the owning SourceContents: when the primary button is released on a click
 * count of two or more, it activates the current selection and then refreshes it.
 */
package net.rim.ide;

import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class SourceContents$1 extends MouseAdapter {
    private final SourceContents sourceContents;

    SourceContents$1( SourceContents sourceContents )
    {
        this.sourceContents = sourceContents;
    }

    /* (non-Javadoc)
     * @see java.awt.event.MouseAdapter#mouseReleased(java.awt.event.MouseEvent)
     */
    public void mouseReleased( MouseEvent e )
    {
        final int modifiers = e.getModifiers();
        if( ( modifiers & InputEvent.BUTTON1_MASK ) != 0 && e.getClickCount() >= 2 ) {
            sourceContents.activateSelection();
            sourceContents.refreshSelection();
        }
    }
}
