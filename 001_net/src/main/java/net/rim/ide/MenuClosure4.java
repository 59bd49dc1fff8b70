package net.rim.ide;

import java.awt.event.InputEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Mouse handler for Menu.MoreWindowsDialog. On a release with button 1 in the modifiers and a
 * click count of two or more, it opens the selected entry and disposes the dialog.
 */
class MenuClosure4 extends MouseAdapter {
    private final Menu.MoreWindowsDialog dialog;

    MenuClosure4(Menu.MoreWindowsDialog dialog) {
        this.dialog = dialog;
    }

    public void mouseReleased(MouseEvent e) {
        if((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0 && e.getClickCount() >= 2) {
            dialog.openSelected();
            dialog.dispose();
        }
    }
}
