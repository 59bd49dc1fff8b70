/*
 * Asks for a file name and a directory, shows the joined path as it is typed, and returns the
 * resulting File, or null if not accepted. chooseFile builds the fields, restores the saved dialog
 * geometry, and blocks in show. It then saves the geometry and reads the fields. updateDisplay
 * widens the dialog as the path grows, and Browse fills both fields from a save chooser.
 */
package net.rim.ide;

import net.rim.ide.core.IDEError;

import java.awt.FontMetrics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

class NewProjectDialog extends NewDialog{
    private String projectName;
    private String directory;
    private String title;
    private String extension;
    private String initialDir;
    private JLabel pathLabel;
    private JTextField fileNameField, directoryField;
    /**
     * Screen width at construction time, used as the upper bound for the dialog width.
     */
    private int maxWidth;

     NewProjectDialog(IDE ide, String name, String dir, String title, String extension, String initialDir) {
         super(ide);
         this.projectName = name;
         this.directory = dir;
         this.title = title;
         this.extension = extension;
         this.initialDir = initialDir;

         maxWidth = Toolkit.getDefaultToolkit().getScreenSize().width;
    }

    void updateDisplay() {
        String res = directoryField.getText() + File.separator + fileNameField.getText();
        FontMetrics fm = pathLabel.getFontMetrics(pathLabel.getFont());
        int width = SwingUtilities.computeStringWidth(fm, res);
        // Growth is tested against the text width plus 100. When the dialog grows, another 100 is
        // added. Example: text 600, dialog 500 gives 700 > 500, so the new width is 800, capped at
        // the screen width.
        width += 100;
        
        Rectangle d = dialog.getBounds();

        if(width > d.width) { // the dialog only grows, never shrinks
            width += 100;
            if(width > maxWidth) width = maxWidth; // make sure it doesn't extend beyond the screen
            d.width = width;

            // make sure dialog stays onscreen
            if(width + d.x > maxWidth) d.x = maxWidth - width;
            dialog.setBounds(d);
        }

        pathLabel.setText(directoryField.getText() + File.separator + fileNameField.getText());
     }

    void browseForFile() {
        File f;
        try {
            f = ide.getFileChooser().chooseFile(Util.globPattern(extension), ide.getString("TitleChooseNewFile"), "source", null, JFileChooser.SAVE_DIALOG);
        } catch(IDEError e) {
            // On a chooser error the message is shown and both fields are left as they were.
            f = null;
            ide.showError(e);
        }
        if(f != null) {
            // Setting the fields fires their document listeners, which refresh pathLabel through
            // updateDisplay.
            directoryField.setText(f.getParent());
            fileNameField.setText(f.getName());
        }
    }

    File chooseFile() {
        pathLabel = new JLabel(initialDir+File.separator);
        fileNameField = new JTextField();
        directoryField = new JTextField(initialDir);
        addChangeListener(fileNameField);
        addChangeListener(directoryField);

        JLabel nameLabel = new JLabel(projectName);
        JLabel dirLabel = new JLabel(directory);

        JButton ok = ide.createButton("OK");
        ActionListener okPressed = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    accept();
                }
        };
        ok.addActionListener(okPressed);
        // Enter in either text field accepts the dialog, just like OK.
        directoryField.addActionListener(okPressed);
        fileNameField.addActionListener(okPressed);

        JButton cancel = ide.createButton("Cancel");
        cancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    cancel();
                }
        });

        // browse button
        JButton browse = ide.createButton("Browse");
        browse.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    browseForFile();
                }
        });

        Object fields[] = { pathLabel, nameLabel, fileNameField, dirLabel, directoryField };

        JOptionPane pane = new JOptionPane(fields, JOptionPane.PLAIN_MESSAGE, JOptionPane.CANCEL_OPTION, null, new Object[]{ok, cancel, browse}, ok);
        dialog = pane.createDialog(ide.getMainFrame(), title);
        // Geometry is restored before the blocking show and saved after it returns, so the user's
        // last size and position carry over.
        ide.getWindowManager().restoreDialog("NewProjectDialog", dialog);
        ide.getContextHelp().register(dialog, "dialog", "NewProject");
        dialog.show();
        ide.getWindowManager().saveDialog("NewProjectDialog", dialog);

        // accepted stays false unless OK or Enter ran accept, so closing the window also returns
        // null.
        if(accepted == false) return null;

        // append the extension when the name has none
        String fileName = fileNameField.getText();

        // The extension is added only when the name contains no dot. "app" gets it, while "app.v2"
        // is left as typed. An empty name becomes just the extension.
        if( fileName.indexOf(".") == -1 )
        	fileName += extension;

        return new File(directoryField.getText() + File.separator + fileName);
    }
}
