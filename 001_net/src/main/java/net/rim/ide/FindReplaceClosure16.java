/*
 * List cell renderer for the search controls that keeps the default look but swaps in the IDE's
 * display text for each value. The default renderer builds the component first. When
 * getDisplayText gives null, or the component is not a JLabel, the default text stays unchanged.
 * Both branches return the same component, so the only difference is the label text.
 */
package net.rim.ide;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;

        class FindReplaceClosure16 extends DefaultListCellRenderer {
            private final FindReplace.SearchControls controls;

            FindReplaceClosure16(FindReplace.SearchControls controls) {
                this.controls = controls;
            }

            public Component getListCellRendererComponent(JList list,
                                                     Object value,
                                                     int index,
                                                     boolean isSelected,
                                                     boolean cellHasFocus) {
                Component c = super.getListCellRendererComponent(list,
                                                                 value,
                                                                 index,
                                                                 isSelected,
                                                                 cellHasFocus);
                String s = controls.findReplace.ide.getDisplayText(value);
                if (s != null && c instanceof JLabel) {
                    ((JLabel) c).setText(s);
                } else {
                    return c;
                }
                return c;
            }
        }
