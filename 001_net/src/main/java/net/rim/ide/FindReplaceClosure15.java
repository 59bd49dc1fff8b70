/*
 * Action listener that forwards each button press to dispose on the search controls it was built
 * with.
 */
package net.rim.ide;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

        class FindReplaceClosure15 implements ActionListener {
            private final FindReplace.SearchControls controls;

            FindReplaceClosure15(FindReplace.SearchControls controls) {
                this.controls = controls;
            }

            public void actionPerformed(ActionEvent e) {
                controls.dispose();
            }
        }
