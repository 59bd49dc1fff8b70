/*
 * Asks the user for a Java package name in a modal option-pane dialog, then writes one package
 * declaration line to the given output path and returns that file, or null on cancel. chooseFile
 * builds the prompt, text field and OK/Cancel buttons, shows the dialog, and reads the field once
 * it closes. An empty entry falls back to the line last saved under the KeyMapPackageDialogDefault
 * property, or to "package default;" if none is saved. The chosen line is saved back to that
 * property, so it becomes the fallback next time. updateDisplay widens the dialog while the typed
 * name outgrows it.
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

import net.rim.ide.core.ObjectCounter;
import net.rim.ide.core.Resources;

class NewKeyMapHeaderDialog extends NewDialog
{
    /**
     * Pairs with the ObjectCounter.add call in the constructor, so the registration is dropped
     * when the collector finalizes this dialog.
     */
    public void finalize() throws Throwable { ObjectCounter.remove(this); super.finalize(); }

    private String keyMapName;
    private String dialogTitle;
    private JLabel promptLabel;
    private JTextField packageField;
    private String initialPackage;
    private String outputPath;
    /**
     * Only the starting size; updateDisplay can widen the dialog past it but never shrinks it.
     */
    private final Dimension preferredSize = new Dimension(450,200);

    NewKeyMapHeaderDialog(IDE ide, String name, String title, String packageLine, String filePath)
    {
        super(ide); ObjectCounter.add(this); keyMapName = name; dialogTitle = title; initialPackage = packageLine; outputPath = filePath;
    }

    void updateDisplay()
    {
        // dynamically resize the dialog if the typed text does not fit
    	String res = packageField.getText();
    	FontMetrics fm = promptLabel.getFontMetrics(promptLabel.getFont());
    	int width = SwingUtilities.computeStringWidth(fm, res);
    	Dimension d = dialog.getSize();

    	// Grows only when text plus 100 pixels exceeds the current width, then leaves 100 pixels
    	// either side. Example: a 400-pixel name in a 450-wide dialog gives 500 > 450, so the
    	// width becomes 600.
    	if (width + 100 > d.width) {
    		d.width = 100 + width + 100;
    		dialog.setSize(d);
    	}
    }

    File chooseFile()
    {
        promptLabel = new JLabel(Resources.get("KeyMapPackageDialogLabel")); //$NON-NLS-1$
        packageField = new JTextField();
        packageField.setText(initialPackage);
        // Listeners are attached only after the initial text is set. updateDisplay() reads dialog,
        // which does not exist until chooseFile() creates it further down.
        addChangeListener(packageField);
        JLabel path = new JLabel(keyMapName);

        JButton ok = ide.makeButton("OK"); //$NON-NLS-1$
        ActionListener okPressed = new ActionListener() { public void actionPerformed(ActionEvent e) { accept(); } };
        ok.addActionListener(okPressed);
        // Pressing Enter in the field accepts, just like OK.
        packageField.addActionListener(okPressed);

        JButton cancel = ide.makeButton("Cancel"); //$NON-NLS-1$
        cancel.addActionListener(new ActionListener() { public void actionPerformed(ActionEvent e) { cancel(); } });

        Object[] array = { promptLabel,
                            packageField };

        JOptionPane pane = new JOptionPane(array,
                                           JOptionPane.PLAIN_MESSAGE,
                                           JOptionPane.OK_CANCEL_OPTION,
                                           null,
                                           new Object[]{ok, cancel},
                                           ok);

        dialog = pane.createDialog(ide.getFrame(), dialogTitle);
        dialog.setSize(preferredSize);
        // The dialog from createDialog is modal, so this returns only after accept() or cancel() has
        // set accepted and disposed it.
        dialog.setVisible(true);

        if (!accepted)
            return null;

        String packageLine;

        packageLine = packageField.getText();
        if (packageLine == null || packageLine.length() == 0)
        {
            // if they didn't specify a package, put them in the default package but tell them
            ide.infoDialog(Resources.get("KeyMapPackageDialogDefaultLine"));
            String defaultLine = ide.getProperties().getStringProperty("KeyMapPackageDialogDefault");
            if (defaultLine == null || defaultLine.length() == 0)
                defaultLine = "package default;"; //$NON-NLS-1$
            packageLine = defaultLine;
        } else {
            // The typed name is wrapped without checking it, so "com.foo" becomes "package
            // com.foo;".
            packageLine = "package " + packageLine + ";"; //$NON-NLS-1$ //$NON-NLS-2$
        }
        ide.getProperties().setProperty("KeyMapPackageDialogDefault", packageLine);
        File f = null;
        try {
            f = new File(outputPath);
            // Creates or truncates the file, which then holds just the package line in the
            // platform default charset.
            FileOutputStream fos = new FileOutputStream(f);
            fos.write(packageLine.getBytes());
            fos.close();
        } catch (IOException ioe) { /* silently eat */ }
        return f;
    }
}
