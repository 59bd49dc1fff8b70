package net.rim.ide;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Key handler for Menu.MoreWindowsDialog. Enter opens the selected entry and then disposes the
 * dialog, Escape only disposes it, and other keys do nothing.
 */
class MenuClosure3 extends KeyAdapter {

    private final Menu.MoreWindowsDialog dialog;

    MenuClosure3(Menu.MoreWindowsDialog dialog) {
        this.dialog = dialog;
    }

    public void keyPressed(KeyEvent e) {
        switch(e.getKeyCode()) {
            case KeyEvent.VK_ENTER:
                dialog.openSelected();
                dialog.dispose();
                break;
            case KeyEvent.VK_ESCAPE:
                dialog.dispose();
        }
    }
}
