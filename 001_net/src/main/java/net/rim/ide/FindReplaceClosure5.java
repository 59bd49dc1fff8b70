/*
 * Action listener that forwards each button press to findNext on the find controls it was built
 * with.
 */
package net.rim.ide;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

        class FindReplaceClosure5 implements ActionListener {
            private final FindReplace.FindControls controls;

            FindReplaceClosure5(FindReplace.FindControls controls) {
                this.controls = controls;
            }

            public void actionPerformed(ActionEvent e) {
                controls.findNext();
            }
        }
