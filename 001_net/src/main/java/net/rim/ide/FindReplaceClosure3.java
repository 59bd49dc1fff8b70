/*
 * Window listener that hands a close request on the find window to its closeWindow method.
 */
package net.rim.ide;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

        class FindReplaceClosure3 extends WindowAdapter {
            private final FindReplace.FindWindow window;

            FindReplaceClosure3(FindReplace.FindWindow window) {
                this.window = window;
            }

            public void windowClosing(WindowEvent e) {
                window.closeWindow();
            }
        }
