/*
 * Base for modal creation dialogs. A subclass builds and shows dialog in chooseFile, and OK or
 * Cancel call accept or cancel. Those set accepted and dispose the dialog, so chooseFile can read
 * accepted once show returns. Text fields passed to addChangeListener call updateDisplay on every
 * insert, removal or attribute change.
 */
package net.rim.ide;

import java.io.File;

import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

abstract class NewDialog {
    protected JDialog dialog;
    protected boolean accepted;
    protected IDE ide;


    abstract void updateDisplay();
    abstract File chooseFile();

    NewDialog(IDE ide) {
        this.ide = ide;
    }

    protected void addChangeListener(JTextField edit) {
        edit.getDocument().addDocumentListener(
          new DocumentListener() {
            public void changedUpdate(DocumentEvent e) {
                updateDisplay();
            }
            public void insertUpdate(DocumentEvent e) {
                updateDisplay();
            }
            public void removeUpdate(DocumentEvent e) {
                updateDisplay();
            }
        }
        );
    }

    void accept() {
        accepted = true;
        dialog.dispose();
    }

    void cancel() {
        accepted = false;
        dialog.dispose();
    }
}
