/*
 * Action listener that forwards each button press to cancelReplace on the replace controls it was
 * built with.
 */
package net.rim.ide;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

        class FindReplaceClosure11 implements ActionListener {
            private final FindReplace.ReplaceControls controls;

            FindReplaceClosure11(FindReplace.ReplaceControls controls) {
                this.controls = controls;
            }

            public void actionPerformed(ActionEvent e) {
                controls.cancelReplace();
            }
        }
