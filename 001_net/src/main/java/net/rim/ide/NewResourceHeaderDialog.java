/*
 * Asks for a package name, writes a single package declaration line to filePath, and returns that
 * File. It returns null on cancel or on an I/O error. The written line is also stored in the
 * ResourcePackageDialogDefault property, and a later empty entry writes that stored line instead.
 */
package net.rim.ide;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

class NewResourceHeaderDialog extends NewDialog{
    private String name;
    private String title;
    private JLabel packageLabel;
    private JTextField packageField;
    private String defaultPackageLine;
    /**
     * Target file, whose existing contents are replaced when the dialog is accepted.
     */
    private String filePath;

    NewResourceHeaderDialog(IDE ide, String name, String title, String packageLine, String filePath) {
        super(ide);
        this.name = name;
        this.title = title;
        this.defaultPackageLine = packageLine;
        this.filePath = filePath;
    }
    void updateDisplay() {
        String res = packageField.getText();
        FontMetrics fm = packageLabel.getFontMetrics(packageLabel.getFont());
        int width = SwingUtilities.computeStringWidth( fm, res );
        Dimension d = dialog.getSize();
        
        // Example: text width 450 in a 500-wide dialog gives 550 > 500, so the width becomes 650.
        if(width + 100 > d.width) { // the dialog only grows, never shrinks
            d.width = width + 200;
            dialog.setSize(d);
        }
     }

    File chooseFile() {
        packageLabel = new JLabel(ide.getString("ResourcePackageDialogLabel"));
        packageField = new JTextField();
        packageField.setText(defaultPackageLine);
        addChangeListener(packageField);

        new JLabel(name);

        JButton ok = ide.createButton("OK");
        ActionListener okPressed = new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    accept();
                }
        };
        ok.addActionListener(okPressed);
        packageField.addActionListener(okPressed);

        JButton cancel = ide.createButton("Cancel");
        cancel.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    cancel();
                }
        });

        Object fields[] = { packageLabel, packageField };

        JOptionPane pane = new JOptionPane(fields, JOptionPane.PLAIN_MESSAGE, JOptionPane.CANCEL_OPTION, null, new Object[]{ok, cancel}, ok);
        dialog = pane.createDialog(ide.getMainFrame(), title);
        // Only the location is restored before the blocking show and saved after it.
        ide.getWindowManager().restoreDialogLocation("NewResourceHeaderDialog", dialog);
        ide.getContextHelp().setHelpTopic(dialog, "dialog", "NewResourceHeader");
        dialog.show();
        ide.getWindowManager().saveDialogLocation("NewResourceHeaderDialog", dialog);

        if(accepted == false) return null;

		String packageLine = packageField.getText();

		// For empty input the user is told the default is used. The stored line is taken if
		// present, otherwise "package default;".
		if( packageLine == null || packageLine.length() == 0 ) {
			ide.showMessage( ide.getString("ResourcePackageDialogDefaultLine") );
			String defaultLine = ide.getProperties().getString("ResourcePackageDialogDefault");

			if( defaultLine == null || defaultLine.length() == 0 )
				defaultLine = "package default;";

			packageLine = defaultLine;
		} else {
			// The stored default is saved in full "package x;" form, and a later empty entry reuses
			// that whole string as is; only a typed name gets the "package ...;" wrapper.
			packageLine = "package " + packageLine + ";";
		}

		// Stored after every accepted dialog, including a fallback, so the next empty entry
		// repeats the last written line.
		ide.getProperties().setProperty("ResourcePackageDialogDefault", packageLine);

		File f = null;

        // An I/O failure is reported to the user and no File is returned.
        try
        {
			f = new File(filePath);
			// Written with the platform default charset, as one line with no trailing newline.
			FileOutputStream fos = new FileOutputStream( f );
			fos.write(packageLine.getBytes());
			fos.close();
		}
		catch(IOException ioe) {
			// The exception text is shown to the user, and null tells the caller no file was
			// produced.
			ide.showMessage( ioe.toString() );
			return null;
		}

		return f;
    }
}
