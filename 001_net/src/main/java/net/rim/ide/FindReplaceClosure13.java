/*
 * Action listener that forwards each button press to startSearch on the search controls it was
 * built with.
 */
package net.rim.ide;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

        class FindReplaceClosure13 implements ActionListener {
            private final FindReplace.SearchControls controls;

            FindReplaceClosure13(FindReplace.SearchControls controls) {
                this.controls = controls;
            }

            public void actionPerformed(ActionEvent e) {
                controls.startSearch();
            }
        }
