/*
 * Action listener that forwards each button press to browse on the search controls it was built
 * with.
 */
package net.rim.ide;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

        class FindReplaceClosure14 implements ActionListener {
            private final FindReplace.SearchControls controls;

            FindReplaceClosure14(FindReplace.SearchControls controls) {
                this.controls = controls;
            }

            public void actionPerformed(ActionEvent e) {
                controls.browse();
            }
        }
