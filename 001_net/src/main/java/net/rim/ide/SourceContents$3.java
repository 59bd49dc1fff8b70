/*
 * Window listener that passes focus on to the owning SourceContents' focus component whenever the
 * window gains it.
 */
package net.rim.ide;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class SourceContents$3 extends WindowAdapter {
    private final SourceContents sourceContents;

    SourceContents$3( SourceContents sourceContents )
    {
        this.sourceContents = sourceContents;
    }

    public void windowGainedFocus( WindowEvent e )
    {
        // Hand the focus on to the focus component.
        sourceContents.focusComponent.grabFocus();
    }
}
